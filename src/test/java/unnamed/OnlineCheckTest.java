package unnamed;

import org.junit.Test;

public class OnlineCheckTest {
    /** J23: on a start that is not the first, the answer to the sound prompt (555) checks in with the
     * online service, which offers to sign in (page 46) before the main menu. */
    @Test
    public void theSoundAnswerLeadsToTheOnlineSignInOffer() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN");
        while (GameCanvas.gameMode == 7) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitForPage(1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage(46);
        Phone.choose(45);
        Phone.waitForPage(45);
    }
}
