package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class SubmitScoreTest {
    /** J22: two players sign in with name and password typed on the digit keys and submit their
     * scores; the table lists both back, best first, with the last one's rank. */
    @Test
    public void submittedScoresAreListedBackRanked() throws Exception {
        Phone.boot("UNITYFORCELANGUAGE: EN");
        Phone.toOnlineOffer(Phone.RIGHT_SOFT);
        Phone.choose(45);
        // B (2 twice), O (6 three times), B; 0 switches to the password: P.
        Phone.press('2', '2', '6', '6', '6', '2', '2', '0', '7');
        assertEquals("BOB", DemoConfig.primaryText.toString());
        assertEquals("P", DemoConfig.alternateText.toString());
        submit(1000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage(43);
        Phone.choose(557);
        Phone.waitForPage(46);
        Phone.choose(45);
        Phone.press('1', '3');
        submit(2000);
        GameScreen table = DemoConfig.player;
        assertEquals(2, DemoConfig.entryCount);
        assertArrayEquals(new String[] {"D", "BOB"}, new String[] {table.names[0], table.names[1]});
        assertArrayEquals(new int[] {2000, 1000}, new int[] {table.bufferT[0], table.bufferT[1]});
        assertEquals(GameCanvas.getText(125) + " 1", GameCanvas.currentScreen.cellLabels[0]);
    }

    /** Signs in (552), goes online from the main menu, earns 1000 points (cheat) and submits (560). */
    private static void submit(int score) throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(47);
        Phone.choose(553);
        Phone.waitForPage(0);
        Phone.code("7668");
        assertEquals(score, GameCanvas.cheatScore);
        Phone.choose(43);
        Phone.waitForPage(43);
        Phone.choose(560);
        Phone.waitForPage(44);
    }
}
