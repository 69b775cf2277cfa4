package unnamed;

import java.nio.ByteBuffer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GarageTest {
    /** J8: city menu, garage, choose a car: a car not owned is not taken; an owned one is, and saved. */
    @Test
    public void anOwnedCarIsChosenAndSaved() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN");
        Phone.toMainMenu(Phone.RIGHT_SOFT);
        Phone.code("6736");
        Phone.choose(530);
        Phone.waitForPage(18);
        Phone.choose(527);
        Phone.waitForPage(35);
        Phone.choose(540);
        Phone.waitForPage(36);
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.LEFT_SOFT);
        assertEquals("car 2 is not owned yet", 0, GameScreen.currentCar);
        Phone.code("2277");
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, GameScreen.currentCar);
        // The car in the save: after sound, language, round, 40 career races, race, city, money, heat.
        assertEquals(2, ByteBuffer.wrap(Phone.savedRecord()).getInt(63));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage(35);
    }
}
