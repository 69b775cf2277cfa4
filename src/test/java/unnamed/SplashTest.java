package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class SplashTest {
    /** J2: the first splash ends by itself after 3 s, a key skips each of the others, then the sound prompt. */
    @Test
    public void splashScreensEndByTimeOrByAKey() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN");
        Phone.waitFor("splash 1", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.splashIndex == 0;
            }
        });
        assertNotNull(GameCanvas.splashImage);
        Thread.sleep(2000);
        assertEquals(0, GameCanvas.splashIndex);
        Phone.waitFor("splash 2 after 3 s", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.splashIndex == 1;
            }
        });
        Phone.press(Phone.FIRE);
        assertEquals("the credits", 2, GameCanvas.splashIndex);
        assertNotNull(GameCanvas.logoImage);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage(1);
    }
}
