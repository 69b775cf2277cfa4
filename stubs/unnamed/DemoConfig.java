package unnamed;

import com.iplay.ff42d.FF42D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for an outside online / demo service module (trial limit, online high scores, game
 * catalogue) that the game was built against and that can't be had. It holds only the members the
 * game uses. Its server is a plain stand-in inside this class: names and scores sent during the
 * session are kept and listed back ranked. It sells nothing, so the full game is never bought and
 * the trial limit that GameCanvas.mapMode applies stays in force.
 */
public class DemoConfig {
    /** Service variant: 1 (name and password, 10 score tables, submit). Never 0, which would turn
     * the service and the trial limit off; the game also knows 2 and 3, which this one is not. */
    public static int mode;
    /** Trial limit on GameCanvas.cheatScore; saved with the game. */
    public static int scoreLimit;
    /** Ask on page 56 before the purchase rather than going straight to it (561). */
    public static boolean useAltMode;
    /** The module would force English in some deployments; the stand-in never does. */
    public static boolean forceEnglish;
    /** The committed purchase, saved with the game; the stand-in never stages one (pendingIndex). */
    public static int savedCounter;
    public static boolean savedFlag;
    public static int pendingIndex;
    public static boolean flagEnabled;
    /** The game catalogue address, null when none is configured. */
    public static String current;
    public static String score;
    public static StringBuffer messageBuffer;
    /** Server error text for pages 53 and 61; the stand-in sends none, so text 121 shows. */
    public static StringBuffer textBuffer;
    public static Vector entries = new Vector();
    public static int entryCount;
    public static int rowHeight;
    public static int listHeight;
    /** The score table shown on page 44, filled by its own readHeader. */
    public static GameScreen player;
    public static boolean alternateInput;
    public static StringBuffer primaryText = new StringBuffer();
    public static StringBuffer alternateText = new StringBuffer();
    public static int blinkCounter;
    public static int inputDeadline;
    public static boolean inputTimedOut;
    public static int inputResult;

    private static final String[] KEY_LETTERS = {"ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
    private static int lastKey = -1;
    private static String name;
    private static int table;
    private static final Hashtable passwords = new Hashtable();
    // The server's scores, best first: {Integer table, String name, Integer score}.
    private static final Vector rows = new Vector();

    public static void init(FF42D m) {
        mode = 1;
        scoreLimit = 5000;
        useAltMode = true;
        flagEnabled = true;
        current = m.getAppProperty("UNITYGAMECATALOGURL");
    }

    /** The stand-in's server sends no texts, so the language changes nothing. */
    public static void setLanguage(FF42D m, String lang) {
    }

    /** The outside module's own test code; the stand-in has none, and lifts no limit. */
    public static void applyCheat9473() {
    }

    /** The catalogue opens through platformRequest, which the game's own phone check rules out. */
    public static boolean isReady() {
        return GameCanvas.isNotNokia();
    }

    /** Start-up check: offers sign-in (page 46), or shows a signed-in player his score (47). */
    public static void connect() {
        if (name == null) {
            show(46);
        } else {
            score = String.valueOf(GameCanvas.getCheatScore());
            show(47);
        }
    }

    /** OK on page 45: signs in, registering a new name with its password. */
    public static void browse() {
        String entered = primaryText.toString();
        String password = alternateText.toString();
        String known = (String) passwords.get(entered);
        if (entered.length() == 0) {
            show(53);
        } else if (known != null && !known.equals(password)) {
            show(54);
        } else {
            passwords.put(entered, password);
            name = entered;
            connect();
        }
    }

    /** Signs out. */
    public static void cancel() {
        name = null;
        primaryText.setLength(0);
        alternateText.setLength(0);
        show(46);
    }

    /** Shows score table i of page 48 or 55. */
    public static void select(int i) {
        table = i;
        list();
    }

    /** Sends the player's score to the chosen table, keeping his best. */
    public static void submit() {
        if (name == null) {
            show(46);
            return;
        }
        int points = GameCanvas.getCheatScore();
        for (int i = rows.size() - 1; i >= 0; i--) {
            Object[] row = (Object[]) rows.elementAt(i);
            if (((Integer) row[0]).intValue() == table && row[1].equals(name)) {
                if (((Integer) row[2]).intValue() >= points) {
                    list();
                    return;
                }
                rows.removeElementAt(i);
            }
        }
        int at = 0;
        while (at < rows.size() && ((Integer) ((Object[]) rows.elementAt(at))[2]).intValue() >= points) {
            at++;
        }
        rows.insertElementAt(new Object[] {new Integer(table), name, new Integer(points)}, at);
        list();
    }

    /** Lists the player's own scores, best first, on page 59. */
    public static void refresh() {
        if (name == null) {
            show(46);
            return;
        }
        entries = new Vector();
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = (Object[]) rows.elementAt(i);
            if (row[1].equals(name)) {
                entries.addElement(row[2].toString());
            }
        }
        show(59);
    }

    /** Getting the full game: the stand-in sells nothing, so the answer is always "not bought". */
    public static void download() {
        // Page 57 (text 118 in mode 1) must pass the trial gate of GameCanvas.mapMode to show; the
        // gate closes again at once, and the page the player asked for stays in pendingMode.
        int wanted = GameCanvas.pendingMode;
        GameScreen.demoMode = true;
        show(57);
        GameScreen.demoMode = false;
        GameCanvas.pendingMode = wanted;
    }

    /** Page 45 calls this each frame with the field being typed: keys 2-9 type their letters. */
    public static void showText(StringBuffer text) {
        int key = GameCanvas.lastDigit;
        int now = GameCanvas.getElapsedMillis();
        int length = text.length();
        if (key == 3 && length > 0) {
            // LEFT deletes.
            text.setLength(length - 1);
            lastKey = -1;
        } else if (key >= '2' && key <= '9') {
            String letters = KEY_LETTERS[key - '2'];
            int at = length > 0 ? letters.indexOf(text.charAt(length - 1)) : -1;
            // The same key again before inputDeadline steps the last letter on.
            if (key == lastKey && now < inputDeadline && at >= 0) {
                text.setCharAt(length - 1, letters.charAt((at + 1) % letters.length()));
            } else if (length < 10) {
                text.append(letters.charAt(0));
            }
            lastKey = key;
            inputDeadline = now + 1000;
        }
    }

    private static void list() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Vector shown = new Vector();
        int rank = 0;
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = (Object[]) rows.elementAt(i);
            if (((Integer) row[0]).intValue() == table) {
                shown.addElement(row);
                if (row[1].equals(name)) {
                    rank = shown.size();
                }
            }
        }
        try {
            // The top ten as readHeader reads them: title, table, rank, 0, count, then the entries.
            int count = Math.min(shown.size(), 10);
            out.writeUTF("");
            out.writeInt(table);
            out.writeInt(rank);
            out.writeInt(0);
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                Object[] row = (Object[]) shown.elementAt(i);
                out.writeInt(i + 1);
                out.writeUTF((String) row[1]);
                out.writeInt(((Integer) row[2]).intValue());
                out.writeUTF("");
            }
        } catch (IOException e) {
        }
        if (player == null) {
            player = new GameScreen(false);
        }
        entryCount = player.readHeader(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        show(44);
    }

    private static void show(int page) {
        // 16 characters a line: a 10-character name (16 * 5 / 8) shows whole on page 44.
        GameCanvas.currentScreen.onlineWidth = 16;
        GameCanvas.currentScreen.setState(page);
    }
}
