/*
 * Skips the splash screens with FIRE, then leaves the sound prompt alone: at 9 s it is still on
 * page 1, and it then moves to page 46 with sound off and 0 saved. From the main menu it opens
 * Options and toggles sound three times, checking the music player's state each time, then leaves
 * Options to save the flag.
 */
package unnamed;

import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SoundTest {
    /** J4: the sound prompt answers itself after 10 s, keeping sound off; Options turns it on, which
     * starts the title music and is saved, and off again, which stops it. */
    @Test
    public void soundPromptTimesOutAndOptionsToggleIsSaved() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN");
        while (GameCanvas.gameMode == 7) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitForPage(1);
        // 9 s is below the 10 s timeout, so the prompt must still be showing.
        Thread.sleep(9000);
        assertEquals(1, Phone.page());
        Phone.waitForPage(46);
        assertFalse(GameCanvas.soundEnabled);
        assertEquals(0, Phone.savedRecord()[0]);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForPage(0);
        // Three RIGHT presses and FIRE reach Options, page 2, from the main menu.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        Phone.waitForPage(2);
        assertNull(GameCanvas.player);
        Phone.press(Phone.FIRE);
        assertTrue(GameCanvas.soundEnabled);
        Phone.waitFor("the title music", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.player != null && GameCanvas.player.getState() == Player.STARTED;
            }
        });
        Phone.press(Phone.FIRE);
        assertFalse(GameCanvas.soundEnabled);
        // Turning sound off leaves the player PREFETCHED rather than closed, so the next FIRE can
        // restart it.
        assertEquals(Player.PREFETCHED, GameCanvas.player.getState());
        Phone.press(Phone.FIRE);
        assertEquals(Player.STARTED, GameCanvas.player.getState());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage(0);
        // Leaving Options saves the flag, which is 1 after the third toggle turned sound on.
        assertEquals(1, Phone.savedRecord()[0]);
    }
}
