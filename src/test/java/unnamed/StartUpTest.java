package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartUpTest {
    /** J1: start-up loading reads the texts, the font, the menu art and the sprite sets, and opens the first page. */
    @Test
    public void loadingEndsOnTheLanguagePageOfAFirstStart() throws Exception {
        Phone.boot();
        Phone.waitForPage(11);
        assertEquals("EN", GameCanvas.language);
        assertEquals("EN41", GameCanvas.getText(41));
        assertEquals(7, GameCanvas.lineHeight);
        assertTrue("a sprite set that loads reports success", new GameScreen(false, false, false, false, false,
                false, false, false, false, false).loadSprites("particles.ani", "particles.png", "particles.dat"));
    }
}
