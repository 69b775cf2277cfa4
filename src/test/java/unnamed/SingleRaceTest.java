package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SingleRaceTest {
    /** J6: main menu item 2 (531) loads a single race on a city map (modes 2-3), shows its briefing
     * (mode 4), runs it (mode 0) and, once it is over, goes back to the main menu. */
    @Test
    public void aSingleRaceLoadsBriefsRunsAndReturnsToTheMenu() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN");
        Phone.toMainMenu(Phone.RIGHT_SOFT);
        Phone.choose(531);
        assertTrue("loading", GameCanvas.gameMode == 2 || GameCanvas.gameMode == 3);
        Phone.waitForMode(4);
        assertEquals(100, GameCanvas.progress);
        assertEquals("single race", 1, GameScreen.gameMode);
        assertTrue("a city map", (GameScreen.mapFlags & 0x80) != 0);
        assertTrue("its tiles", GameScreen.currentMap.tileWidth > 0 && GameScreen.findActiveSection(99) != -1);
        GameScreen race = GameCanvas.race;
        assertNotNull("the player's car", race.playerCar);
        assertTrue("the opponents", race.opponents.length > 0);

        Phone.startRace();
        assertEquals(0, GameCanvas.gameMode);
        Phone.endRace("9464");
        Phone.waitForPage(28);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(0);
        assertNull(GameCanvas.race);
    }
}
