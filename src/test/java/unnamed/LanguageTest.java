package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LanguageTest {
    /** J3: a first start without a save asks for the language; the choice reloads the texts and is saved. */
    @Test
    public void theLanguageChosenOnTheFirstStartIsLoadedAndSaved() throws Exception {
        Phone.boot();
        Phone.waitForPage(11);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("IT", GameCanvas.language);
        assertEquals("IT41", GameCanvas.getText(41));
        byte[] saved = Phone.savedRecord();
        assertEquals('I', saved[1]);
        assertEquals('T', saved[2]);
        assertEquals("the splash screens follow", 7, GameCanvas.gameMode);
    }
}
