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
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "com.iplay.ff42d.FF42D", "--propertiesjad", jad.getAbsolutePath()});
        waitFor("the game loop", new Condition() {
            public boolean holds() {
                return GameCanvas.gameMode == 1 || GameCanvas.gameMode == 7;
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
