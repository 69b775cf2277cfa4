package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RaceCollisionTest {
    private static boolean onMap(GameScreen car) {
        GameScreen map = GameScreen.currentMap;
        int x = car.getCenterX() / GameScreen.scaleX;
        int y = car.getCenterY() / GameScreen.scaleY;
        return x >= 0 && y >= 0 && x < map.cursor && y < map.bestTime2;
    }

    /** Collisions: driving flat out into the top edge of the map stops the car on the map, the
     * cars pushing each other at the start all stay on the map, and the tiles of a long move are
     * probed along its way. */
    @Test
    public void theMapEdgeStopsTheCarAndCarsStayOnTheMap() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN");
        Phone.toMainMenu(Phone.RIGHT_SOFT);
        Phone.choose(531);
        Phone.startRace();
        GameScreen race = GameCanvas.race;
        GameScreen car = race.playerCar;
        Phone.waitFor("the start", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gameState == 11;
            }
        });
        GameCanvas.instance.keyPressed(Phone.UP);
        for (int i = 0; i < 200; i++) {
            Thread.sleep(30);
            assertTrue("the player on the map", onMap(car));
            for (int k = 0; k < race.opponents.length; k++) {
                assertTrue("opponent " + k + " on the map", onMap(race.opponents[k]));
            }
        }
        int y = car.getCenterY();
        assertTrue("at the top edge", y / GameScreen.scaleY < GameScreen.currentMap.tileHeight);
        Thread.sleep(300);
        assertTrue("held there", Math.abs(car.getCenterY() - y) < GameScreen.scaleY * 4);

        // A move of several tiles is probed from the old corner (the second point) towards the new
        // one, leftwards and upwards as well.
        int tw = GameScreen.currentMap.tileWidth, th = GameScreen.currentMap.tileHeight;
        int[] left = GameScreen.collectTiles(2 * tw * GameScreen.scaleX, th * GameScreen.scaleY,
                6 * tw * GameScreen.scaleX, th * GameScreen.scaleY);
        assertEquals(6 * tw, left[1]);
        assertEquals("a tile to the left", 5 * tw, left[4]);
        int[] up = GameScreen.collectTiles(tw * GameScreen.scaleX, 2 * th * GameScreen.scaleY,
                tw * GameScreen.scaleX, 6 * th * GameScreen.scaleY);
        assertEquals("a tile up", 5 * th, up[5]);
    }
}
