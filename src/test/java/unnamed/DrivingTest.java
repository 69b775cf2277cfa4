package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DrivingTest {
    /** J12: countdown, UP accelerates, LEFT steers, FIRE fires the nitro, the opponents drive their
     * routes, the heat rises; the player drives three laps of the lap race (route 100) with the
     * keys and wins it: state 12 when the last lap is done in first place. */
    @Test
    public void thePlayerDrivesThreeLapsAndWins() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN");
        Phone.toMainMenu(Phone.RIGHT_SOFT);
        Phone.choose(531);
        Phone.startRace();
        assertEquals("countdown", 10, GameScreen.gameState);
        assertEquals("lap race", 2, GameScreen.currentLevelCode());
        GameScreen race = GameCanvas.race;
        GameScreen car = race.playerCar;
        int startY = car.getCenterY();
        int rivalY = race.opponents[0].getCenterY();
        Phone.waitFor("the start", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gameState == 11;
            }
        });

        GameCanvas.instance.keyPressed(Phone.UP);
        Thread.sleep(1000);
        assertTrue("speed", car.altitude > 0);
        assertTrue("north, up the road", car.getCenterY() < startY);
        assertEquals("straight on", 0, car.facing[0]);
        Phone.steer(Phone.LEFT);
        Thread.sleep(200);
        assertTrue("turned left", car.facing[0] < 0);
        Phone.steer(0);
        Phone.press(Phone.FIRE);
        assertTrue("nitro", car.activated && car.boostedHp > car.anchorYAlt);
        assertTrue("the opponents drive", race.opponents[0].getCenterY() < rivalY);

        // Steer for the next waypoint of the lap route until the race is over.
        int section = GameScreen.findActiveSection(100);
        boolean secondLap = false;
        for (long end = System.currentTimeMillis() + 40000; GameScreen.gameState == 11; ) {
            assertTrue("the race did not end", System.currentTimeMillis() < end);
            int point = Math.max(car.waypointIndex, 0);
            long dx = GameScreen.tileXOf(section, point) - car.getCenterX();
            long dy = GameScreen.tileYOf(section, point) - car.getCenterY();
            double side = (car.facing[0] * dy - car.facing[1] * dx) / (Math.sqrt(dx * dx + dy * dy) + 1);
            Phone.steer(side < -40 ? Phone.LEFT : side > 40 ? Phone.RIGHT : 0);
            secondLap |= car.lapsDone == 2;
            Thread.sleep(30);
        }
        Phone.steer(0);
        GameCanvas.instance.keyReleased(Phone.UP);
        assertTrue("laps are counted", secondLap);
        assertEquals("won", 12, GameScreen.gameState);
        assertEquals("first place", 1, car.rank);
        assertEquals(3, car.lapsDone);
        assertTrue("the heat rose", GameScreen.heat > 0);
    }
}
