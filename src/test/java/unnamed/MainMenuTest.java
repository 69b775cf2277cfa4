/*
 * Checks the main-menu carousel: its six item text ids, wrapping moves, the pages its items open,
 * the exit prompt, and a race started with FIRE.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MainMenuTest {
    /** J5: LEFT/RIGHT move round the carousel; FIRE opens each item's page, right soft asks to exit, item 2 starts a race. */
    @Test
    public void carouselMovesAndEachItemOpensItsPage() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN");
        Phone.toMainMenu(Phone.RIGHT_SOFT);
        GameScreen menu = GameCanvas.currentScreen;
        int[] items = {2, 87, 88, 31, 89, 32};
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], menu.getItemTextId(-1, i));
        }
        // From item 0, LEFT wraps to item 5; the two RIGHT presses then go 5, 0, 1.
        Phone.press(Phone.LEFT);
        assertEquals("wraps to the last item", 5, menu.cursor);
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(1, menu.cursor);
        for (int page : new int[] {22, 2, 3, 6}) {
            // choose steers the focus itself, so each pass works whatever the cursor position is.
            Phone.choose(page);
            Phone.waitForPage(page);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitForPage(0);
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage(6);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage(0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the race loading", new Phone.Condition() {
            public boolean holds() {
                // A loading race means the canvas has left menu mode 1 while GameScreen.gameMode
                // reads 1.
                return GameCanvas.gameMode != 1 && GameScreen.gameMode == 1;
            }
        });
    }
}
