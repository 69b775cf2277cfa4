/*
 * Follows the intro of the first career race by polling static game state. watch polls a condition
 * every 20 ms for up to 30 s and meanwhile records each dialog box seen, as its first line, a
 * slash and the portrait value, in the set shown. Later asserts can then check texts that were on
 * screen only briefly. step builds conditions on gameState 1 with a given introStep. UP is held to
 * drive the intro sprint and again to win the race.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TutorialTest {
    /**
     * JUnit 4 makes a new instance for each test method, so this set starts empty in each test and
     * collects across all watch calls within it.
     */
    private final Set<String> shown = new HashSet<String>();

    /**
     * Reads a private static field of GameCanvas by name; get(null) works because the fields are
     * static.
     */
    private static Object canvasField(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Waits, noting each text box shown (first line and portrait), until the condition holds. */
    private void watch(String what, Phone.Condition c) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!c.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // A null array means no box is showing. Entries look like EN312/0: the English text
            // 312 with portrait 0.
            String[] lines = (String[]) canvasField("dialogLines");
            if (lines != null) {
                shown.add(lines[0] + "/" + canvasField("dialogIcon"));
            }
            Thread.sleep(20);
        }
    }

    /**
     * The parameter is final so the anonymous Condition can capture it.
     */
    private static Phone.Condition step(final int step) {
        return new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gameState == 1 && GameScreen.introStep == step;
            }
        };
    }

    /** J16: the first career race runs the intro on the tutorial map: portrait texts, the player
     * drives to the line ahead of the rival, more texts, the camera flies along section 80 showing
     * its texts, then the race starts and can be won. */
    @Test
    public void firstCareerRaceRunsTheIntroThenTheRace() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN");
        Phone.toMainMenu(Phone.RIGHT_SOFT);
        Phone.choose(530);
        // Mode 0 means the race screen is running; gameMode 2 with index 0 is the first career
        // race.
        Phone.waitForMode(0);
        assertEquals(2, GameScreen.gameMode);
        assertEquals(0, GameScreen.currentIndex);
        watch("the driving step", step(3));
        assertTrue(shown.toString(), shown.contains("EN312/0") && shown.contains("EN313/1"));

        // UP is held until introStep reaches at least 4. Checking for exactly 4 afterwards shows
        // the intro took the player-came-first step.
        GameCanvas.instance.keyPressed(Phone.UP);
        watch("the player at the line", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.introStep >= 4;
            }
        });
        GameCanvas.instance.keyReleased(Phone.UP);
        assertEquals("the player came first", 4, GameScreen.introStep);
        watch("the fly-through", step(8));
        assertTrue(shown.toString(), shown.contains("EN314/0") && shown.contains("EN315/1"));
        // The camera's baseY is noted here; a later change in it shows the fly-through is moving.
        final int camY = GameScreen.currentMap.baseY;
        watch("the camera moving", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.currentMap.baseY != camY;
            }
        });
        watch("the race", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gameState == 11;
            }
        });
        assertTrue(shown.toString(), shown.contains("EN317/1"));

        // Holding UP from the start of the race is enough to reach the win state 12.
        GameCanvas.instance.keyPressed(Phone.UP);
        watch("the win", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gameState == 12;
            }
        });
    }
}
