/*
 * Wins challenge 13 to give it a best time and checks that the records text contains that time. It
 * then answers yes on page 40 to reset, and checks the challenge in memory and its bytes in the
 * save record.
 */
package unnamed;

import java.nio.ByteBuffer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RecordsTest {
    /** J11: the records page lists a challenge's best time; reset, yes clears the best times (the
     * challenges stay done) and saves. */
    @Test
    public void recordsAreListedAndReset() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN");
        Phone.toMainMenu(Phone.RIGHT_SOFT);
        Phone.code("6736");
        Phone.choose(22);
        Phone.waitForPage(22);
        Phone.choose(533);
        Phone.endRace("9464");
        Phone.waitForPage(32);
        // Read after the win, so the formatted best time is the one the records page must list.
        GameScreen challenge = GameScreen.challenges[13];
        String best = GameCanvas.formatTime(challenge.bestTime2, true, true);
        Phone.choose(22);
        Phone.waitForPage(22);
        Phone.choose(25);
        Phone.waitForPage(25);
        assertTrue(GameCanvas.getText(1013).contains(best));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(40);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(25);
        assertEquals(0, challenge.bestTime2);
        assertTrue(challenge.active4);
        // Each challenge takes 5 bytes from offset 75: a done flag, then the best time as an int.
        // Challenge 13 starts at 75 + 65 = 140, so the flag must stay 1 and the time must read 0.
        ByteBuffer save = ByteBuffer.wrap(Phone.savedRecord());
        assertEquals(1, save.get(75 + 13 * 5));
        assertEquals(0, save.getInt(75 + 13 * 5 + 1));
    }
}
