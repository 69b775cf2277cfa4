/*
 * Wins a career race to earn a prize and police heat, pays a respray through pages 35, 34, 37 and
 * 38, and checks money, heat and paint both in memory and in the save record. It then switches car
 * after unlocking every car and checks that page 39 turns the respray down without taking any
 * money.
 */
package unnamed;

import java.nio.ByteBuffer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ResprayTest {
    /** J9: after a career race (some police heat), a respray costs the car's price, clears the heat
     * and is saved; with too little money for the car, page 39 says so. */
    @Test
    public void aResprayIsPaidClearsTheHeatAndIsSaved() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN");
        Phone.toMainMenu(Phone.RIGHT_SOFT);
        Phone.code("6736");
        Phone.choose(530);
        Phone.waitForPage(18);
        Phone.choose(20);
        Phone.waitForPage(20);
        Phone.press(Phone.FIRE);
        Phone.endRace("9464");
        Phone.waitForPage(26);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(18);
        assertEquals("money and the prize", 20200, GameScreen.money);
        assertTrue(GameScreen.heat > 0);
        Phone.choose(527);
        Phone.waitForPage(35);
        Phone.choose(550);
        Phone.waitForPage(34);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(37);
        Phone.press(Phone.RIGHT, Phone.LEFT_SOFT);
        Phone.waitForPage(38);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(37);
        // 20200 − 19700 = 500 was taken, which is the respray price of the current car.
        assertEquals(19700, GameScreen.money);
        assertEquals(0, GameScreen.heat);
        assertEquals(1, GameScreen.currentPaint);
        // Money, heat and paint are read as ints at offsets 55, 59 and 71 of the save, matching
        // the values just asserted in memory.
        ByteBuffer save = ByteBuffer.wrap(Phone.savedRecord());
        assertEquals(19700, save.getInt(55));
        assertEquals(0, save.getInt(59));
        assertEquals(1, save.getInt(71));

        Phone.code("2277");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage(35);
        Phone.choose(540);
        Phone.waitForPage(36);
        // LEFT moves to another car, LEFT_SOFT takes it and RIGHT_SOFT goes back to page 35,
        // leaving car 5 selected.
        Phone.press(Phone.LEFT, Phone.LEFT_SOFT, Phone.RIGHT_SOFT);
        Phone.waitForPage(35);
        assertEquals(5, GameScreen.currentCar);
        Phone.choose(550);
        Phone.waitForPage(37);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(39);
        // The money is unchanged, so reaching page 39 charged nothing.
        assertEquals(19700, GameScreen.money);
    }
}
