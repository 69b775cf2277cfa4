package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CityMenuTest {
    /** The city page reads its own city's row (name, rounds), and a round item lists the races of
     * that round (with code 6736 the round's list page is offered). */
    @Test
    public void eachCityPageShowsItsOwnNameAndRounds() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN");
        Phone.toMainMenu(Phone.RIGHT_SOFT);
        Phone.code("6736");
        Phone.choose(530);
        Phone.waitForPage(18);
        assertEquals(55, GameCanvas.currentScreen.getTitleId(-1));
        Phone.press(Phone.RIGHT);
        assertEquals(56, GameCanvas.currentScreen.getTitleId(-1));
        assertEquals("races, round 1, round 2, garage, go on", 5, GameCanvas.currentScreen.getItemCount(-1));
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForPage(21);
        assertEquals(2, GameCanvas.currentScreen.getItemCount(-1));
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the race", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.gameMode != 1;
            }
        });
        assertEquals("the second race of round 2 in the second city", 16, GameScreen.currentIndex);
    }
}
