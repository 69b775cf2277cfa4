package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RaceResultTest {
    private static void waitForState(final int state) throws InterruptedException {
        Phone.waitFor("race state " + state, new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gameState == state;
            }
        });
    }

    /** J13: a lost single race shows its end message with "leave" (34) and "retry" (71); retry (state
     * 15) starts the race again; a win leads to page 28, a loss to page 29, and both continue (546)
     * to the main menu. */
    @Test
    public void aRaceEndsIsRetriedAndContinuesToItsResultPage() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN");
        Phone.toMainMenu(Phone.RIGHT_SOFT);
        Phone.choose(531);
        Phone.startRace();
        Phone.code("3384");
        waitForState(13);
        assertEquals(34, GameCanvas.leftLabelId);
        assertEquals(71, GameCanvas.rightLabelId);
        int started = GameScreen.startTime;
        Phone.press(Phone.RIGHT_SOFT);
        waitForState(11);
        assertTrue("the race starts again", GameScreen.startTime > started);
        assertEquals(0, GameCanvas.gameMode);

        Phone.code("9464");
        waitForState(12);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(28);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(0);

        Phone.choose(531);
        Phone.endRace("3384");
        Phone.waitForPage(29);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(0);
    }
}
