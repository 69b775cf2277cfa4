/*
 * Boots with CheatsOn, opens the exit prompt (page 6) and types codes there, asserting what each
 * changes, then starts a race and checks the heat code.
 */
package unnamed;

import java.lang.reflect.Field;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CheatCodeTest {
    /** J28: '#' and four digits, at any place in the ring of the last five keys, run the code. */
    @Test
    public void codesDoWhatTheirCodeDoes() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN", "CheatsOn: Y");
        Phone.toMainMenu(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage(6);
        // The private cheatMode flag is read by reflection; the local name follows what code 2005
        // shows.
        Field frameCounter = GameCanvas.class.getDeclaredField("cheatMode");
        frameCounter.setAccessible(true);
        Phone.press('#', '2', '0', '0', '5');
        assertTrue("2005 shows the frame counter", frameCounter.getBoolean(null));
        // The leading '1' shifts where '#' lands in the five-key ring, so each code is read from
        // another start slot.
        Phone.press('1', '#', '2', '2', '7', '4');
        assertEquals("2274 adds money", 1000, GameScreen.money);
        Phone.press('1', '#', '2', '2', '7', '7');
        for (boolean owned : GameScreen.ownedCars) {
            assertTrue("2277 gives every car", owned);
        }
        Phone.press('1', '#', '6', '7', '3', '6');
        assertTrue(GameScreen.cheatActive);
        // A stage row passes if its first column is nonzero or the career race its fourth column
        // indexes is active.
        for (int[] row : GameScreen.stageTable) {
            assertTrue("6736 completes the career", row[0] != 0 || GameScreen.careerRaces[row[3]].active4);
        }
        Phone.press('1', '#', '7', '6', '6', '8');
        assertEquals("7668 raises the trial counter", 1000, GameCanvas.cheatScore);
        // 9376 resets the trial counter that 7668 raised.
        Phone.press('#', '9', '3', '7', '6');
        assertEquals(0, GameCanvas.cheatScore);
        Phone.press('#', '2', '0', '0', '5');
        assertTrue("2005 again hides it", !frameCounter.getBoolean(null));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage(0);
        Phone.press(Phone.FIRE);
        Phone.waitForMode(4);
        Phone.press('#', '2', '6', '7', '7');
        assertEquals("2677 in a race fills the police heat", 100, GameScreen.heat);
    }
}
