package unnamed;

public class GameScreen
{
    public int[] facing;

    private static GameScreen[] instances;

    public int[] cellOrder;

    public boolean active2;

    public int[] baseVector;

    public int[] cellRowsB;

    public int[] cellRowsC;

    public int[] cellRowsD;

    public int[] bounds;

    public int[] barPercents;

    public int buttonY;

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
