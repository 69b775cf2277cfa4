package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class OnlineScoresTest {
    /** J21: a signed-in player finds "online" in the main menu and opens a score table (page 44, not
     * ranked yet: text 126) and his own scores (page 59). */
    @Test
    public void aSignedInPlayerOpensTheScoreTables() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN");
        Phone.toOnlineOffer(Phone.RIGHT_SOFT);
        Phone.choose(45);
        Phone.press('2', Phone.LEFT_SOFT);
        Phone.waitForPage(47);
        Phone.choose(553);
        Phone.waitForPage(0);
        Phone.choose(43);
        Phone.waitForPage(43);
        Phone.choose(564);
        Phone.waitForPage(55);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForPage(44);
        assertEquals(0, DemoConfig.entryCount);
        assertEquals(GameCanvas.getText(126), GameCanvas.currentScreen.cellLabels[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage(43);
        Phone.choose(559);
        Phone.waitForPage(59);
    }
}
