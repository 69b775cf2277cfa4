package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InterruptTest {
    /** J15: the phone hides the game. In the menus sound goes off and time stops only while hidden;
     * hidden while a race loads, page 5 opens and continue (502) finishes the loading; hidden in the
     * race, page 4 opens, and time stays stopped after showNotify until the player resumes. */
    @Test
    public void hidingPausesLoadingAndRace() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN");
        Phone.toMainMenu(Phone.LEFT_SOFT);
        assertTrue(GameCanvas.soundEnabled);
        GameCanvas.instance.hideNotify();
        assertFalse("sound goes off", GameCanvas.soundEnabled);
        assertFalse(GameCanvas.timerRunning);
        GameCanvas.instance.showNotify();
        assertTrue(GameCanvas.timerRunning);

        Phone.choose(531);
        Phone.waitForMode(3);
        GameCanvas.instance.hideNotify();
        Phone.waitForPage(5);
        GameCanvas.instance.showNotify();
        assertFalse("time waits for the player", GameCanvas.timerRunning);
        Phone.choose(502);
        Phone.startRace();

        GameCanvas.instance.hideNotify();
        Phone.waitForPage(4);
        GameCanvas.instance.showNotify();
        Thread.sleep(200);
        assertFalse(GameCanvas.timerRunning);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMode(0);
        assertTrue(GameCanvas.timerRunning);
    }
}
