package unnamed;

import org.junit.Test;

public class OnlineCheckTest {
    /** J23: on a start that is not the first, the answer to the sound prompt (555) checks in with the
     * online service, which offers to sign in (page 46) before the main menu. */
    @Test
    public void theSoundAnswerLeadsToTheOnlineSignInOffer() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN");
        Phone.toOnlineOffer(Phone.RIGHT_SOFT);
        Phone.choose(45);
        Phone.waitForPage(45);
    }
}
