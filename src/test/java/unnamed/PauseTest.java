/*
 * Exercises the in-race pause page (4): frozen game time, resume, restart through page 17, quit
 * through page 10 to the main menu, then leave from a career race back to the city page.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PauseTest {
    /** J14: left soft in a race opens the pause page and stops game time; right soft resumes; restart
     * (17, 503) starts the race again; quit (548, 10, 505) returns to the main menu, and in a career
     * race leave (549, 10, 505) returns to the city menu. */
    @Test
    public void pauseResumeRestartQuitAndLeave() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN");
        Phone.toMainMenu(Phone.RIGHT_SOFT);
        Phone.choose(531);
        Phone.startRace();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(4);
        assertFalse(GameCanvas.timerRunning);
        // getGameTime must not advance while paused; otherwise the 300 ms sleep would change it.
        int frozen = GameCanvas.getGameTime();
        Thread.sleep(300);
        assertEquals("game time stands still", frozen, GameCanvas.getGameTime());

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMode(0);
        assertTrue(GameCanvas.timerRunning);
        // Kept to prove that the restart stamps a later start time.
        int started = GameScreen.startTime;

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(4);
        Phone.choose(17);
        Phone.waitForPage(17);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForMode(0);
        assertTrue("the race starts again", GameScreen.startTime > started);

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(4);
        Phone.choose(548);
        Phone.waitForPage(10);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(0);
        // Quitting clears the static race reference.
        assertNull(GameCanvas.race);

        // With code 6736 the career item opens the city page 18 directly instead of the tutorial
        // race.
        Phone.code("6736");
        Phone.choose(530);
        Phone.waitForPage(18);
        // The city's first race index, which leaving a race must restore as the selection.
        int sectionStart = GameScreen.startIndex;
        Phone.choose(20);
        Phone.waitForPage(20);
        Phone.press(Phone.FIRE);
        Phone.startRace();
        // Mode 2 marks a career race, the case where the pause page offers leave (549).
        assertEquals(2, GameScreen.gameMode);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(4);
        Phone.choose(549);
        Phone.waitForPage(10);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(18);
        assertEquals("the selected race is back at the city's start", sectionStart, GameScreen.currentIndex);
    }
}
