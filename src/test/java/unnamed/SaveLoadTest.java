/*
 * Plays with a file-backed record store under a fresh user.home, sets the language, sound, career
 * progress, cars and money, then quits the MIDlet. It next runs the nested AfterRestart test in a
 * second JVM on the same home directory. The outer test passes only if that process exits with 0,
 * and its merged output becomes the failure message. AfterRestart checks that each saved value
 * came back, then cycles every language through Options and checks each one is saved.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SaveLoadTest {
    /**
     * J27: quit the MIDlet and start it again (a new JVM, as a phone starts it afresh): sound,
     * language, career progress, money and cars saved in the record store ISOGAME are read back.
     */
    @Test
    public void whatWasSavedComesBackAfterARestart() throws Exception {
        // A new temporary home keeps the file store empty at the start and lets the child JVM find
        // the same files; it has to be set before boot.
        File home = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        Phone.store = "file";
        Phone.boot("UNITYFORCELANGUAGE: DE");
        Phone.toMainMenu(Phone.LEFT_SOFT);
        Phone.code("6736");
        Phone.code("2277");
        Phone.code("2274");
        // Entering Options and leaving it with RIGHT_SOFT saves the progress set by the codes
        // above.
        Phone.choose(2);
        Phone.waitForPage(2);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage(0);
        // RIGHT_SOFT on the main menu opens the exit page 6 and LEFT_SOFT confirms it. The join
        // waits up to 5 s for the game thread, so the save is complete before it is read.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPage(6);
        Phone.press(Phone.LEFT_SOFT);
        GameCanvas.gameThread.join(5000);
        byte[] saved = Phone.savedRecord();
        // Byte 0 is the sound flag and bytes 1 and 2 hold the language letters.
        assertEquals(1, saved[0]);
        assertEquals('D', saved[1]);
        assertEquals('E', saved[2]);

        // The child runs on the same java binary and class path with the same user.home. The money
        // earned here is passed as the property "money" so the child can compare against it, and
        // JUnitCore runs only AfterRestart.
        Process restart = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-Djava.awt.headless=true", "-Dmoney=" + GameScreen.money,
                "-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore",
                AfterRestart.class.getName()).redirectErrorStream(true).start();
        InputStream in = restart.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is drained fully before waitFor, so the child cannot block on a full pipe; it
        // also serves as the assertion message.
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        assertEquals(out.toString(), 0, restart.waitFor());
    }

    /** Run by the restart, without the forced language. */
    public static class AfterRestart {
        @Test
        public void theSaveIsReadBack() throws Exception {
            Phone.store = "file";
            // No forced language, so the language can come only from the save.
            Phone.boot();
            // On a first start, boot shows language page 11; mode 7, the splash, shows that the
            // saved language was found.
            assertEquals("the splash, not the language page", 7, GameCanvas.gameMode);
            assertEquals("DE", GameCanvas.language);
            assertEquals("DE41", GameCanvas.getText(41));
            assertTrue(GameCanvas.soundEnabled);
            assertEquals(Integer.getInteger("money").intValue(), GameScreen.money);
            // Each stage row whose first value is 0 must have its career race, indexed by row[3],
            // marked done.
            for (int[] row : GameScreen.stageTable) {
                assertTrue(row[0] != 0 || GameScreen.careerRaces[row[3]].active4);
            }
            for (boolean owned : GameScreen.ownedCars) {
                assertTrue(owned);
            }
            // J3 from Options: each language reloads its texts and is saved.
            Phone.toMainMenu(Phone.LEFT_SOFT);
            Phone.choose(2);
            Phone.waitForPage(2);
            // The order must match the list on page 11: language i is reached by pressing DOWN i
            // times from the top entry before FIRE.
            String[] languages = {"EN", "DE", "ES", "FR", "IT"};
            for (int i = 0; i < languages.length; i++) {
                Phone.press(Phone.FIRE);
                Phone.waitForPage(11);
                for (int k = 0; k < i; k++) {
                    Phone.press(Phone.DOWN);
                }
                Phone.press(Phone.FIRE);
                Phone.waitForPage(2);
                assertEquals(languages[i] + "41", GameCanvas.getText(41));
                // Bytes 1 and 2 of the save hold the language code just chosen.
                assertEquals(languages[i], new String(Phone.savedRecord(), 1, 2));
            }
        }
    }
}
