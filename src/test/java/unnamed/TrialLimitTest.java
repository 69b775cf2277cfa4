package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class TrialLimitTest {
    /** J25: in demo mode, past the score limit every page asked for turns into the "get the full
     * game?" page 56, also after the online offer was declined; getting it answers "not bought"
     * (page 57) and going back asks again. */
    @Test
    public void pastTheLimitEveryPageAsksToBuyAndBuyingAnswersUnpaid() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN", "UNITYDEMOMODE: Y");
        Phone.toMainMenu(Phone.RIGHT_SOFT);
        for (int i = 0; i < 6; i++) {
            Phone.code("7668");
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage(56);
        assertEquals("the exit page asked for", 6, GameCanvas.pendingMode);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(57);
        assertFalse(DemoConfig.savedFlag);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(56);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage(56);
        assertEquals(6, GameCanvas.pendingMode);
    }
}
