package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class CatalogTest {
    /** J24: with a catalogue address, main-menu item 3 asks (page 12) and "yes" (508) hands the
     * address to the phone (platformRequest), then returns to the main menu. */
    @Test
    public void theCatalogueItemHandsTheAddressToThePhone() throws Exception {
        final StringBuffer asked = new StringBuffer();
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                asked.append(text);
            }
        });
        Phone.boot("UNITYFORCELANGUAGE: EN", "UNITYGAMECATALOGURL: http://localhost/games");
        Phone.toMainMenu(Phone.RIGHT_SOFT);
        Phone.choose(12);
        Phone.waitForPage(12);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(0);
        Phone.waitFor("the platform request", new Phone.Condition() {
            public boolean holds() {
                return asked.indexOf("http://localhost/games") >= 0;
            }
        });
    }
}
