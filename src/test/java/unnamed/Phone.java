package unnamed;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertTrue;

/** Boots the game's MIDlet in MicroEmulator, headless, in this JVM, and presses its keys. */
public final class Phone {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5;

    public interface Condition {
        boolean holds();
    }

    /** The record store of the next boot: "memory" (empty at each boot) or "file" (kept under user.home). */
    public static String store = "memory";

    /** The game's save as stored: record 1 of the record store ISOGAME. */
    public static byte[] savedRecord() throws Exception {
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("ISOGAME", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** On a start with a language: skips the splash screens, answers the sound prompt with the given
     * soft key and declines the online offer (page 46), which leaves the main menu. */
    public static void toMainMenu(int soundKey) throws InterruptedException {
        toOnlineOffer(soundKey);
        press(DOWN, FIRE);
        waitForPage(0);
    }

    /** From boot past the splash and the sound prompt to the online sign-in offer (page 46). */
    public static void toOnlineOffer(int soundKey) throws InterruptedException {
        while (GameCanvas.gameMode == 7) {
            press(FIRE);
        }
        waitForPage(1);
        press(soundKey);
        waitForPage(46);
    }

    private static int steering;

    /** Holds the given steering key (LEFT, RIGHT or 0) down. */
    public static void steer(int key) {
        if (key != steering) {
            if (steering != 0) {
                GameCanvas.instance.keyReleased(steering);
            }
            if (key != 0) {
                GameCanvas.instance.keyPressed(key);
            }
            steering = key;
        }
    }

    /** Starts the MIDlet with the given app properties ("Name: value") and waits until its loop runs. */
    public static void boot(String... properties) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Game\nMIDlet-Vendor: Developer\nMIDlet-Version: 1.0.0\n");
        for (String p : properties) {
            out.write(p + "\n");
        }
        out.close();
        org.microemu.app.Headless.main(new String[] {"--rms", store, "--appclassloader", "system",
                "com.iplay.ff42d.FF42D", "--propertiesjad", jad.getAbsolutePath()});
        waitFor("the game loop", new Condition() {
            public boolean holds() {
                // gameMode starts as 7 before run() begins; bottomY is set last, just before the loop.
                return (GameCanvas.gameMode == 1 || GameCanvas.gameMode == 7) && GameCanvas.bottomY != 0;
            }
        });
    }

    public static void waitFor(String what, Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    public static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            GameCanvas.instance.keyPressed(key);
            Thread.sleep(150);
            GameCanvas.instance.keyReleased(key);
            Thread.sleep(150);
        }
    }

    /** On a menu page: moves the focus to the item that leads to the given page or command, and selects it. */
    public static void choose(int target) throws InterruptedException {
        GameScreen menu = GameCanvas.currentScreen;
        for (int i = 0; menu.getItemCommand(-1, menu.cursor) != target; i++) {
            assertTrue("no item leads to " + target, i < 12);
            press(menu.hasPageFlag(-1, 4096) ? RIGHT : DOWN);
        }
        press(FIRE);
    }

    /** Enters a cheat code: '#' and four digits. */
    public static void code(String digits) throws InterruptedException {
        press('#', digits.charAt(0), digits.charAt(1), digits.charAt(2), digits.charAt(3));
    }

    /** Once a race is loading: waits for it and passes its briefing and opening text. */
    public static void startRace() throws InterruptedException {
        for (int i = 0; GameCanvas.gameMode != 0 || GameScreen.gameState == 9; i++) {
            assertTrue("the race did not start", i < 100);
            if (GameCanvas.gameMode == 4 || GameCanvas.gameMode == 0) {
                press(LEFT_SOFT);
            } else {
                Thread.sleep(200);
            }
        }
    }

    /** Starts the loading race, enters the race code (9464 win, 3384 lose), and leaves the race with
     * the left soft key when it has ended; waits for the menus. */
    public static void endRace(String raceCode) throws InterruptedException {
        startRace();
        code(raceCode);
        waitFor("the end of the race", new Condition() {
            public boolean holds() {
                return GameScreen.gameState >= 12 && GameScreen.gameState <= 14;
            }
        });
        press(LEFT_SOFT);
        waitForMode(1);
    }

    public static int page() {
        return GameCanvas.currentScreen.contactCount;
    }

    public static void waitForPage(final int page) throws InterruptedException {
        waitFor("page " + page, new Condition() {
            public boolean holds() {
                return GameCanvas.gameMode == 1 && GameCanvas.currentScreen != null && page() == page;
            }
        });
    }

    public static void waitForMode(final int mode) throws InterruptedException {
        waitFor("mode " + mode, new Condition() {
            public boolean holds() {
                return GameCanvas.gameMode == mode;
            }
        });
    }
}
