/*
 * Opens each of Help's four topics from page 3 and goes back, checking the message each page
 * shows, then leaves to the main menu.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class HelpTest {
    /** J17, J18: Help lists four topics, each opens its text page and goes back; About shows name, vendor and version. */
    @Test
    public void helpTopicsOpenAndAboutNamesTheMidlet() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN");
        Phone.toMainMenu(Phone.RIGHT_SOFT);
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.FIRE);
        Phone.waitForPage(3);
        // Each pair is the page a topic opens and the message id that page must show.
        int[][] topics = {{15, 297}, {7, 96}, {8, 97}, {9, 98}};
        for (int i = 0; i < topics.length; i++) {
            // Pressing DOWN i times reaches topic i because page 3 reopens with the focus on its
            // first item.
            for (int k = 0; k < i; k++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            Phone.waitForPage(topics[i][0]);
            GameScreen page = GameCanvas.currentScreen;
            assertEquals(topics[i][1], page.getMessageId(-1));
            if (topics[i][0] == 8) {
                // Name, vendor and version match the lines Phone.boot writes into the JAD.
                assertArrayEquals(new String[] {"Game", "Developer", "1.0.0", "EN97"}, page.cellLabels);
            }
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitForPage(3);
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage(0);
    }
}
