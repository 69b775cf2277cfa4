package unnamed;

import java.lang.reflect.Field;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BustedTest {
    /** Race kind 9 (police challenge): the player waits at the start; the police car released at 0 s
     * drives into the player, who is caught (atGoal), and that ends the run (first run: a new
     * record, state 12, text 51). */
    @Test
    public void aPoliceCarTouchingThePlayerEndsThePoliceChallenge() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN");
        Phone.toMainMenu(Phone.RIGHT_SOFT);
        Phone.code("6736");
        Phone.choose(22);
        Phone.waitForPage(22);
        Phone.choose(533); // category 1, first entry
        Phone.startRace();
        assertEquals("kind 9", 9, GameScreen.currentLevelCode());
        final GameScreen race = GameCanvas.race;
        assertEquals("a police car", 4, race.auxUnits[0].carType);
        assertFalse(race.playerCar.atGoal);
        Phone.waitFor("the end of the run", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gameState >= 12 && GameScreen.gameState <= 14;
            }
        });
        assertTrue("the player is caught", race.playerCar.atGoal);
        assertTrue("by the police car", race.auxUnits[0].atGoal);
        assertEquals(12, GameScreen.gameState);
        Field text = GameCanvas.class.getDeclaredField("dialogLines");
        text.setAccessible(true);
        assertEquals("the record text", GameCanvas.getText(51), ((String[]) text.get(null))[0]);
    }
}
