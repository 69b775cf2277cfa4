/*
 * Drives the player's car through the real key handlers until a kind-3 race ends. It boots, walks
 * the menus to the first city's second race and holds UP. Every 30 ms it steers toward the first
 * opponent not yet caught, until the race leaves state 11. It then checks every opponent's atGoal
 * flag and the state, and reads the private dialog lines by reflection to compare the win text.
 */
package unnamed;

import java.lang.reflect.Field;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RaceCatchTest {
    /** Race kind 3 (career preset 9): the player drives into each opponent; a touched opponent is
     * caught (atGoal), and when all are caught the race is won (state 12, text 86). */
    @Test
    public void catchingEveryOpponentWinsTheRace() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN");
        Phone.toMainMenu(Phone.RIGHT_SOFT);
        Phone.code("6736");
        Phone.choose(530);
        Phone.waitForPage(18);
        Phone.press(Phone.DOWN, Phone.FIRE); // round 1 of the first city
        Phone.waitForPage(21);
        Phone.press(Phone.DOWN, Phone.FIRE); // its second race
        Phone.startRace();
        assertEquals(7, GameScreen.currentIndex);
        assertEquals("kind 3", 3, GameScreen.currentLevelCode());
        GameScreen race = GameCanvas.race;
        GameScreen car = race.playerCar;
        assertTrue(race.opponents.length > 0);
        Phone.waitFor("the start", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gameState == 11;
            }
        });

        GameCanvas.instance.keyPressed(Phone.UP);
        // The loop has no step of its own: it runs while gameState stays 11 and fails after 30 s
        // of wall time, so a car that never reaches the opponents fails the test instead of
        // hanging it.
        for (long end = System.currentTimeMillis() + 30000; GameScreen.gameState == 11; ) {
            assertTrue("the race did not end", System.currentTimeMillis() < end);
            // Steer for the first opponent not yet caught.
            GameScreen target = race.opponents[0];
            // The scan moves on only while the current target is caught. Example with three
            // opponents where only [0] is caught: i=0 keeps [0], i=1 picks [1], which is not
            // caught, so it stops. If all are caught it ends on the last one.
            for (int i = 0; target.atGoal && i < race.opponents.length; i++) {
                target = race.opponents[i];
            }
            // Declared long so that dx * dx + dy * dy below is computed in long arithmetic and
            // cannot overflow int.
            long dx = target.getCenterX() - car.getCenterX();
            long dy = target.getCenterY() - car.getCenterY();
            // The cross product of the facing vector with the vector to the target, divided by the
            // distance, gives its sign by side; the +1 avoids dividing by zero when the centres
            // meet. Example with facing (100, 0): a target at dx 0, dy 300 gives 30000 / 301,
            // about 99.7, so the car steers RIGHT. A target straight ahead gives 0, inside the ±40
            // band where no key is held.
            double side = (car.facing[0] * dy - car.facing[1] * dx) / (Math.sqrt(dx * dx + dy * dy) + 1);
            Phone.steer(side < -40 ? Phone.LEFT : side > 40 ? Phone.RIGHT : 0);
            Thread.sleep(30);
        }
        // Both keys are released so none stays held once the race is over.
        Phone.steer(0);
        GameCanvas.instance.keyReleased(Phone.UP);
        for (int i = 0; i < race.opponents.length; i++) {
            assertTrue("opponent " + i + " caught", race.opponents[i].atGoal);
        }
        assertEquals("won", 12, GameScreen.gameState);
        // dialogLines is not public, so it is read by reflection; get(null) works because the
        // field is static.
        Field text = GameCanvas.class.getDeclaredField("dialogLines");
        text.setAccessible(true);
        assertEquals("the win text", GameCanvas.getText(86), ((String[]) text.get(null))[0]);
    }
}
