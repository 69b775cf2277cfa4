package unnamed;

import java.lang.reflect.Field;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HeatPoliceTest {
    /** A career city race (kind 2): with the heat gauge full (race code 2677) the map's spawn points
     * release a police car, which chases the player and busts him (state 14, text 84). */
    @Test
    public void fullHeatReleasesAPoliceCarThatBustsThePlayer() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN");
        Phone.toMainMenu(Phone.RIGHT_SOFT);
        Phone.code("6736");
        Phone.choose(530);
        Phone.waitForPage(18);
        Phone.press(Phone.FIRE);
        Phone.waitForPage(20);
        Phone.press(Phone.FIRE);
        Phone.startRace();
        assertEquals("kind 2", 2, GameScreen.currentLevelCode());
        final GameScreen race = GameCanvas.race;
        Phone.waitFor("the start", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gameState == 11;
            }
        });
        assertFalse("no police yet", race.auxUnits[0].isActive());
        Phone.code("2677");
        GameCanvas.instance.keyPressed(Phone.UP);
        Thread.sleep(1500);
        GameCanvas.instance.keyReleased(Phone.UP);
        assertTrue("a police car", race.auxUnits[0].isActive());
        Phone.waitFor("the end of the race", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gameState >= 12 && GameScreen.gameState <= 14;
            }
        });
        assertTrue("the player is busted", race.playerCar.atGoal);
        assertEquals(14, GameScreen.gameState);
        Field text = GameCanvas.class.getDeclaredField("dialogLines");
        text.setAccessible(true);
        assertEquals("the busted text", GameCanvas.getText(84), ((String[]) text.get(null))[0]);
        // A police car given no preset (-1) keeps the default settings.
        race.auxUnits[0].applyPreset(-1);
    }
}
