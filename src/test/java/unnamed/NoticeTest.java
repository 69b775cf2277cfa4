package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class NoticeTest {
    /** J26: after a won career race of kind 0 or 1, the next page asked for is first replaced, once,
     * by the notice page 13 (text 70); its left soft (522) then opens the page that was asked for. */
    @Test
    public void theNoticeShowsOnceBeforeThePageAskedFor() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN");
        Phone.toMainMenu(Phone.RIGHT_SOFT);
        Phone.choose(530);
        Phone.waitForMode(0);
        assertEquals(0, GameCanvas.race.currentLevelCode());
        Phone.code("9464");
        Phone.waitFor("the won race", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gameState == 12;
            }
        });
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(13);
        assertEquals(70, GameCanvas.currentScreen.getMessageId(-1));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(19);
        assertFalse("only once", GameCanvas.needRedraw);
    }
}
