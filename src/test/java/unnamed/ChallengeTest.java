package unnamed;

import java.nio.ByteBuffer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ChallengeTest {
    /** J10: a challenge's first finish is its best time (page 32, saved); a slower run on Retry is
     * failed (page 33) and keeps the best. */
    @Test
    public void theBestTimeIsKeptAndCompared() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN");
        Phone.toMainMenu(Phone.RIGHT_SOFT);
        Phone.code("6736");
        Phone.choose(22);
        Phone.waitForPage(22);
        assertEquals("the two single challenges, the list, 1/2/3 and the records", 5,
                GameCanvas.currentScreen.getItemCount(-1));
        Phone.choose(532);
        Phone.endRace("9464");
        Phone.waitForPage(32);
        final GameScreen challenge = GameScreen.challenges[12];
        final int best = challenge.bestTime2;
        assertTrue(best > 0);
        // Per challenge the save holds its completion and best time, after 75 bytes of career data.
        assertEquals(best, ByteBuffer.wrap(Phone.savedRecord()).getInt(75 + 12 * 5 + 1));

        Phone.choose(536);
        Phone.startRace();
        Phone.waitFor("a run slower than the best", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gameState == 11 && GameCanvas.getGameTime() - GameScreen.startTime > best + 500;
            }
        });
        GameCanvas.race.playerCar.checkpointsDone = true; // the run is complete (as if driven round)
        Phone.waitFor("the end", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gameState == 13;
            }
        });
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(33);
        assertEquals(best, challenge.bestTime2);
        Phone.choose(22);
        Phone.waitForPage(22);
    }
}
