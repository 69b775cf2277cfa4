package unnamed;

import java.nio.ByteBuffer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CareerTest {
    /** J7: a fresh career opens with the tutorial race (interior map), which gives the first car,
     * then a story scene and the first city; a city race pays its prize; all of it is saved. */
    @Test
    public void theCareerRunsFromTheTutorialToAPaidCityRace() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN");
        Phone.toMainMenu(Phone.RIGHT_SOFT);
        Phone.choose(530);
        Phone.waitFor("the race", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.gameMode == 0;
            }
        });
        assertEquals(2, GameScreen.gameMode);
        assertEquals(0, GameScreen.currentIndex);
        assertEquals("map LAtut", 1, GameScreen.mapFlags);
        Phone.endRace("9464");
        Phone.waitForPage(13);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(19);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(18);
        assertEquals("the first city", 55, GameCanvas.currentScreen.getTitleId(-1));
        assertTrue("the tutorial's car", GameScreen.ownedCars[0]);

        Phone.choose(523);
        Phone.endRace("9464");
        Phone.waitForPage(26);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(18);
        assertEquals(200, GameScreen.money);
        // The save: sound, language, round, then one flag per career race (40), race, city, money.
        ByteBuffer save = ByteBuffer.wrap(Phone.savedRecord());
        assertEquals("tutorial done", 1, save.get(7));
        assertEquals("city race done", 1, save.get(7 + 5));
        assertEquals(200, save.getInt(55));
        assertEquals("car 0 owned", 1, save.get(243));
    }
}
