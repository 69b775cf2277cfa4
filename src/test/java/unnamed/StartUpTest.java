package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartUpTest {
    /** J1: start-up loading reads the texts, the font and the menu art, and opens the first page. */
    @Test
    public void loadingEndsOnTheLanguagePageOfAFirstStart() throws Exception {
        Phone.boot();
        Phone.waitForPage(11);
        assertEquals("EN", GameCanvas.language);
        assertEquals("EN41", GameCanvas.getText(41));
        assertEquals(7, GameCanvas.lineHeight);
    }
}
