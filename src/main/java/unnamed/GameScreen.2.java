package unnamed;

public class GameScreen
{

    public GameScreen()
    {
        this(false);
        active2 = true;
        baseVector = readIntArray(13,
                "");
        cellRowsB = new int[] { 0x10000 /*65536*/, 0 };
        cellRowsC = readIntArray(13,
                "");
        cellRowsD = readIntArray(13,
                "");
        facing = readIntArray(13,
                "");
        cellOrder = readIntArray(13,
                "");
        bounds = new int[12];
        barPercents = new int[12];
        buttonY = -1;
    }
}
