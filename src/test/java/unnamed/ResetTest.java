package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ResetTest {
    /** J19: Options, reset, yes clears money and owned cars, saves, and returns to the main menu. */
    @Test
    public void resetFromOptionsClearsAndSavesTheProgress() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN");
        Phone.toMainMenu(Phone.RIGHT_SOFT);
        Phone.code("2274");
        Phone.code("2277");
        assertEquals("money from code 2274", 1000, GameScreen.money);
        assertTrue("all cars from code 2277", GameScreen.ownedCars[3]);
        Phone.choose(2);
        Phone.waitForPage(2);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage(0);
        assertEquals(1000, savedMoney());
        Phone.choose(2);
        Phone.waitForPage(2);
        Phone.choose(14);
        Phone.waitForPage(14);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(0);
        assertEquals(0, GameScreen.money);
        assertFalse(GameScreen.ownedCars[3]);
        assertEquals(0, savedMoney());
    }

    /** Money in the save: after the sound flag, the language, the highest unlocked city, one flag per
     * career race, the selected race and the city. */
    private static int savedMoney() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.savedRecord()));
        int races = 0;
        for (GameScreen race : GameScreen.careerRaces) {
            races += race == null ? 0 : 1;
        }
        in.skipBytes(1 + 2 + 4 + races + 4 + 4);
        return in.readInt();
    }
}
