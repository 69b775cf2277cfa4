package unnamed;

import com.iplay.ff42d.FF42D;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ExitTest {
    /** J20: right soft on the main menu asks; yes (left soft) ends the game loop and the MIDlet. */
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN");
        Phone.toMainMenu(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage(6);
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof FF42D);
        Phone.press(Phone.LEFT_SOFT);
        GameCanvas.gameThread.join(5000);
        assertFalse("the game loop has ended", GameCanvas.gameThread.isAlive());
        assertTrue(FF42D.exitRequested);
        assertFalse("the phone shows its launcher", org.microemu.MIDletBridge.getCurrentMIDlet() instanceof FF42D);
    }
}
