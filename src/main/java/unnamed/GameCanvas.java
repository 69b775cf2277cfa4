/*
 * Runs the whole game from one Canvas. A thread in run loads resources and the save record, then
 * loops at about one frame per 20 ms, routing by gameMode between splash screens, the menu screen
 * held in currentScreen, the race object, and loading modes 2 to 5 that swap between them. Key
 * callbacks on the system thread only set flags in keyPressed, keyRepeated and keyReleased,
 * indexed through keyIndexPairs, and the loop reads and clears them. Static state shared with the
 * rest of the game includes a bitmap font drawn by charSet lookup, texts decoded from a
 * per-language .bin file, one timed dialog box, a scrolling ticker, a single media Player and six
 * sprite slots. gameTime advances only while timerRunning, so dialog expiry, toast expiry and the
 * scroll pause with it.
 */
package unnamed;

import com.iplay.ff42d.FF42D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

// The main game canvas, handling rendering, input, and game loop

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Flat pairs of key code and key index, read two at a time by keyToIndex. Several codes share
     * an index: both -3 and 52 map to 3. The key flag arrays are sized to half the table length,
     * twelve, but only indices 0 to 7 are ever written.
     */
    public static final short keyIndexPairs[] = {-6, 1, -7, 2, -3, 3, -4, 4, -1, 5, -2, 6, 52, 3, 54, 4, 50, 5, 56, 6, 53, 7, -5, 7};
    public String splashNames[];
    public int splashColors[];
    private static boolean cheatMode;
    private static String charSet;
    /**
     * Sprite sheet whose frame number is a char's position in charSet; run sets it to the menu
     * font.
     */
    private static GameScreen font;
    private static byte textData[];
    private static short keyMapping[];
    private static short textOffsets[];
    private static int textCount;
    private static short textLengths[];
    private static int textRanges[];
    /**
     * Extra pixels added after each drawn glyph but not after a space; run sets it to 1.
     */
    private static int charSpacing;
    /**
     * Level, priority % 64, of the sound that last created the player. While that player is
     * started, playSound drops any sound with a higher level.
     */
    private static int soundPriority;
    /**
     * Index into soundData of the sound the player holds, or -1 when there is none.
     */
    private static int currentSound = -1;
    private static int audioCount;
    private static RecordStore saveStore;
    /**
     * gameTime value after which the toast ends; 0 means no toast.
     */
    private static int toastExpiry;
    /**
     * gameTime value after which the dialog ends; 0 means no dialog. dialogLocked keeps it showing
     * past this time.
     */
    private static int dialogExpiry;
    private static boolean dialogLocked;
    private static String dialogLines[];
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogTextX;
    private static int dialogTextY;
    private static int dialogTextWidth;
    /**
     * Frame of GameScreen.portraits drawn in the dialog, or -1 for none.
     */
    private static int dialogIcon;
    private static int dialogIconX;
    private static int dialogIconY;
    /**
     * Index of the first scrollText char that drawScroll shows; updateScroll steps it.
     */
    private static int scrollPos;
    private static int scrollX;
    private static int scrollY;
    private static int scrollWidth;
    public static FF42D midlet;
    public static boolean pendingSkip;
    public static int slotDirections[];
    public static GameScreen particles;
    public static int leftLabelId;
    public static int rightLabelId;
    public static int frameCount;
    public static long startTime;
    /**
     * Milliseconds taken by the last frame, clamped to 150 by run. getFrameDelta returns this
     * start value until the first frame of run ends.
     */
    public static long frameDelta;
    public static long lastFrameTime;
    /**
     * Sum of frameDelta over the frames where timerRunning was true. Every expiry and the splash
     * and scroll timing use it.
     */
    public static long gameTime;
    public static boolean timerRunning;
    public static Thread gameThread;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static Image splashImage;
    public static Image logoImage;
    /**
     * -1 before the first splash, then 0 to 2; run moves to the menu when it reaches 3.
     */
    public static int splashIndex;
    public static boolean returnToMenu;
    public static int cheatScore;
    public static byte soundData[][];
    public static int bottomY;
    public static Player player;
    public static int textStartTime;
    public static String scrollText;
    public static boolean saveError;
    public static int pendingMode;
    public static int pendingSubmode;
    public static boolean needRedraw;
    public static boolean musicOn;
    public static int lastPalette;

    /**
     * Six sprite slots kept as parallel arrays indexed by slot number. A slot is free when its
     * slotSheets entry is -1, which initSlots sets for all six.
     */
    public static int slotSheets[];
    public static int slotPalettes[];
    public static GameScreen slotSprites[];
    public static int slotFrameCount[];
    public static int slotAnimated[];
    public static int slotWidth[];
    public static int slotHeight[];
    public static int slotBearingCos[][];
    public static int slotPointX[][];
    public static int slotPointY[][];

    public static int dialogScroll;
    public static boolean dialogPaged;
    public static int dialogLineCount;
    public static boolean reservedFlag;
    public static int key2Code;
    public static int key3Code;
    public static int key4Code;
    public static int key5Code;
    public static int key6Code;
    public static int key7Code;
    public static int key8Code;
    public static int key9Code;
    public static int tabCount;
    public static int groupCount;
    public static int itemCount;
    public static int menuTextCategories[];
    public static int raceTextCategories[];
    public static boolean langFromSystem;
    public static boolean langDefaulted;
    public static GameScreen race;
    public static GameScreen menuFont;
    public static GameCanvas instance;
    public static int lineHeight;
    public static int lastTextWidth;
    public static int textX;
    public static boolean overlayActive;
    public static boolean resumePending;
    public static boolean hiddenFlag;
    public static boolean wasHidden;
    public static boolean cheatsOn;
    public static Image titleImage;
    public static GameScreen currentScreen;
    public static boolean soundEnabled;

    /**
     * One entry per key index: the time of the last press, then flags set by the key callbacks.
     * takeKey, consumeKey, clearKeys or the end of each frame in run clear the flags.
     */
    public static long[] keyTimes;
    public static boolean[] keyPressed;
    public static boolean[] keyRepeated;
    public static boolean[] keyReleased;
    public static boolean repeatEvents;
    public static int progress;
    public static int gameMode;
    public static int nextState;
    public static String language;
    public static String version;
    public static String catalogUrl;
    public static boolean demoMode;
    /**
     * Holds the raw code for a digit key but the mapped index for any other key.
     */
    public static int lastDigit;
    public static int lastKeyChar;
    public static int key0Code;
    public static int key1Code;

    /**
     * Counts store-full failures in saveGame, so that only the first one sets saveError.
     */
    private int saveFailCount;
    public int fps;
    public long fpsAccumTime;
    public long lastFpsTime;
    public int lastFpsFrame;
    public int splashStart;
    /**
     * Ring of the last five key codes. keyBufferPos is the next slot to write, so it also points
     * at the oldest entry, which run checks for a code.
     */
    public int keyBuffer[];
    public int keyBufferPos;

    /**
     * leftLabelId and rightLabelId of 1000 mean no soft key label. key0Code to key9Code take the
     * standard Canvas key codes 48 to 57.
     */
    static
    {
        charSet = null;
        font = null;
        charSpacing = 0;
        lineHeight = 0;
        textData = null;
        textOffsets = null;
        textLengths = null;
        reservedFlag = false;
        leftLabelId = 1000;
        rightLabelId = 1000;
        frameCount = 0;
        startTime = System.currentTimeMillis();
        frameDelta = 10000000L;
        lastFrameTime = 0L;
        gameTime = 0L;
        timerRunning = true;
        midlet = null;
        splashImage = null;
        logoImage = null;
        splashIndex = -1;
        pendingSkip = false;
        returnToMenu = false;
        overlayActive = false;
        resumePending = false;
        hiddenFlag = false;
        wasHidden = false;
        cheatsOn = true;
        soundEnabled = false;
        progress = 0;
        gameMode = 7;
        language = "EN";
        version = "0.0.0";
        catalogUrl = "";
        cheatMode = false;
        lastDigit = -999;
        lastKeyChar = -999;
        key0Code = 48;
        key1Code = 49;
        key2Code = 50;
        key3Code = 51;
        key4Code = 52;
        key5Code = 53;
        key6Code = 54;
        key7Code = 55;
        key8Code = 56;
        key9Code = 57;
        menuTextCategories = (new int[] {
            1, 3, 4, 0, 5, 6
        });
        raceTextCategories = (new int[] {
            1, 2, 3, 7, 6
        });
        langFromSystem = false;
        langDefaulted = false;
        saveStore = null;
        toastExpiry = 0;
        dialogExpiry = 0;
        dialogLocked = false;
        textStartTime = 0;
        scrollPos = 0;
        musicOn = true;
        dialogScroll = 0;
        dialogPaged = false;
        dialogLineCount = 0;
    }


    // --- Misc ---

    public static final int getElapsedMillis() {
        // Wall-clock milliseconds since the class loaded, unlike getGameTime, which stops while
        // timerRunning is false.
        return (int)(System.currentTimeMillis() - startTime);
    }
    public static final int getFrameDelta() {
        // Cast to int. Until the first frame of run ends, this returns the start value 10000000.
        return (int) frameDelta;
    }
    public static final int getGameTime() {
        return (int) gameTime;
    }
    public static final int getFrameCount() {
        return frameCount;
    }


    public static int getCheatScore() {
        return cheatScore;
    }
    public static boolean isDialogLocked() {
        return dialogLocked;
    }



    /**
     * Reads a JAD or manifest attribute. midlet must already be set, which the display constructor
     * does.
     */
    public static String readAppProperty(String propName) {
        return midlet.getAppProperty(propName);
    }

    /**
     * True for a press or an auto-repeat, and clears neither flag, unlike takeKey and consumeKey.
     */
    public static boolean isKeyActive(int idx) {
        if (!keyPressed[idx] && !keyRepeated[idx]) {
            return false;
        }
        return true;
    }
    public static boolean isToastActive() {
        if (toastExpiry != 0) {
            return true;
        }
        return false;
    }

    public static boolean isDialogActive() {
        if (dialogExpiry == 0) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Returns false only when the microedition.platform property starts with the one prefix tested
     * here. It returns true when the property is missing.
     */
    public static boolean isNotNokia() {
        String platform = System.getProperty("microedition.platform");
        if (platform != null && platform.startsWith("Nokia6600/3")) {
            return false;
        }
        return true;
    }

    /**
     * After trimming, only an exact Y or y gives true and N or n gives false. Any other value,
     * such as yes, or a missing property keeps defaultValue.
     */
    public static boolean readBoolProperty(String propName, boolean defaultValue) {
        boolean accept = defaultValue;
        String value;
        value = midlet.getAppProperty(propName);
        if (value != null) {
            value = value.trim();
            if (value.equals("Y") || value.equals("y")) {
                accept = true;
            }
            if (value.equals("N") || value.equals("n")) {
                accept = false;
            }
        }
        return accept;
    }

    /**
     * Labels are text ids, and 1000 means none. The right label is right-aligned 2 pixels from the
     * edge using measureStringWidth, and both sit on the bottomY baseline that run computes.
     */
    public static void drawSoftKeyLabels(Graphics target) {
        if (leftLabelId != 1000) {
            drawText(target, getText(leftLabelId), 2, bottomY);
        }
        if (rightLabelId != 1000) {
            String rightLabel = getText(rightLabelId);
            drawText(target, rightLabel, (screenWidth - measureStringWidth(rightLabel)) - 2, bottomY);
        }
    }

    public static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public void commandAction(Command command, Displayable displayable)
    {
    }

    /**
     * Unmapped codes land in index 0. run clears all three flags of a released key only at the end
     * of the frame, so a press and release within one frame is still seen once.
     */
    public void keyReleased(int keyCode)
    {
        byte index = keyToIndex(keyCode);
        keyReleased[index] = true;
    }
    public void keyRepeated(int keyCode)
    {
        byte index = keyToIndex(keyCode);

        keyRepeated[index] = true;
    }







    // --- Toast / Dialog ---

    public static void showToast(int duration) {
        // The expiry is in gameTime, so a toast does not count down while the timer is stopped. A
        // sum of exactly 0 leaves no toast, because isToastActive tests against 0.
        toastExpiry = (int) gameTime + duration;
    }

    /**
     * Drops the slot arrays so they can be collected. initSlots must run again before findSlot,
     * allocSlot or copySlot.
     */
    public static void releaseSlotData() {
        slotSheets = null;
        slotPalettes = null;
        slotSprites = null;
        slotDirections = null;
        slotFrameCount = null;
        slotWidth = null;
        slotHeight = null;
        slotPointY = slotPointX = slotBearingCos = null;
    }

    public static void clearScroll() {
        scrollPos = 0;
        textStartTime = 0;
        scrollText = null;
    }



    /**
     * Also unlocks the dialog and resets paging, unlike the expiry in expireTimers, which leaves a
     * locked dialog in place.
     */
    public static void clearDialog() {
        dialogScroll = 0;
        dialogExpiry = 0;
        dialogLines = null;
        dialogIcon = -1;
        dialogLocked = false;
    }

    /**
     * A locked dialog never expires here. An expiry equal to gameTime still counts as active until
     * the next tick.
     */
    public static void expireTimers() {
        if (dialogExpiry != 0 && !dialogLocked && dialogExpiry < (int) gameTime) {
            dialogExpiry = 0;
            dialogLines = null;
            dialogIcon = -1;
        }
        if (toastExpiry != 0 && toastExpiry < (int) gameTime) {
            toastExpiry = 0;
        }
    }

    /**
     * Errors from close, including a null player, are ignored. player and currentSound are cleared
     * either way, so the next playSound builds a new Player.
     */
    public static final void closePlayer() {
        try {
            player.close();
        } catch (Exception ex) {}
        player = null;
        currentSound = -1;
    }
    /**
     * Rewinds to 0 so that a later start of the same Player plays from the beginning. If stop or
     * the rewind fails, the reference is dropped without close.
     */
    public static final void stopPlayer() {
        if (player != null) {
            try {
                player.stop();
                player.setMediaTime(0L);
            } catch (Exception ex) {
                player = null;
                return;
            }
        }
    }

    /**
     * Only mode 0 takes the race's label ids; every other mode clears both labels to 1000.
     */
    public static void setMode(int mode) {
        int leftId = 1000;
        int rightId = 1000;
        if (mode == 0) {
            leftId = GameScreen.getRaceLeftLabelId();
            rightId = GameScreen.getRaceRightLabelId();
        }
        gameMode = mode;
        setSoftKeyLabels(leftId, rightId);
    }


    /**
     * Restarts the timer, releases the current screen and clears the overlay flag. Mode 0 also
     * restores the race's soft key labels.
     */
    public static void leaveMode(int mode) {
        returnToMenu = false;
        timerRunning = true;

        setMode(mode);
        if (currentScreen != null) {
            currentScreen.releaseView();
        }
        if (mode == 0)
            race.restoreSoftKeyLabels();

        // Dropping the reference before gc lets the old screen be collected.
        currentScreen = null;
        System.gc();

        overlayActive = false;
    }
    /**
     * Opens a menu page over a stopped game. The timer halts, overlayActive keeps showNotify from
     * restarting it, and a new GameScreen in mode 1 shows page.
     */
    public static void startMode(int page) {
        timerRunning = false;
        overlayActive = true;
        returnToMenu = false;

        currentScreen = new GameScreen(false, false, false, false, false, false);

        setMode(1);
        currentScreen.setState(page);
    }


    /**
     * The boolean constructors chain down to the four-argument one, which has an empty body, so
     * they do no setup.
     */
    public GameCanvas(boolean flag, boolean flag1, boolean flag2) {
        this(false, false);
    }
    public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3) {
    }


    // --- Key input ---





    public static final void setRunning(boolean val) {
        timerRunning = val;
    }

    public static void setDialogLocked(boolean locked) {
        dialogLocked = locked;
    }

    /**
     * Sets the loading bar percentage without repainting; setProgressAndRepaint paints at once.
     */
    public static void setProgress(int val) {
        progress = val;
        System.gc();
    }

    /**
     * serviceRepaints blocks until paint has run, so the bar is drawn even while the calling
     * thread keeps loading.
     */
    public final void setProgressAndRepaint(int val) {
        progress = val;
        repaint();
        serviceRepaints();
    }

    public GameCanvas(boolean flag)
    {
        this(false, false, false, false);
    }


    public static void setSoftKeyLabels(int leftId, int rightId) {
        leftLabelId = leftId;
        rightLabelId = rightId;
    }


    public GameCanvas(boolean flag, boolean flag1)
    {
        this(false);
    }

    /**
     * Passes on to the three-argument display constructor, where all setup happens.
     */
    public GameCanvas(Display display, FF42D midletRef)
    {
        this(display, midletRef, false);
    }

    public GameCanvas()
    {
        this(false, false, false);
    }


    /**
     * Sets up instance state, publishes instance and midlet for the static methods, sizes the key
     * arrays from the key table and makes this canvas current. It does not start the game thread;
     * startThread does that.
     */
    public GameCanvas(Display display, FF42D midletRef, boolean flag) {
        this();
        fps = 0;
        fpsAccumTime = 0L;
        lastFpsTime = 0L;
        lastFpsFrame = 0;
        splashNames = new String[] {"splash1.png", "splash2.png", "splash3.png"};
        splashColors = new int[] {0xffffff, 0xffffff, 0x000000};
        splashStart = -1;
        keyBuffer = new int[5];
        keyBufferPos = 0;

        instance = this;
        midlet = midletRef;

        keyMapping = keyIndexPairs;
        tabCount = 3;
        groupCount = 6;
        itemCount = 5;
        // Half the pair table length gives twelve entries, enough for every index keyToIndex
        // returns.
        keyTimes = new long[keyMapping.length/2];
        keyPressed = new boolean[keyMapping.length/2];
        keyReleased = new boolean[keyMapping.length/2];
        keyRepeated = new boolean[keyMapping.length/2];

        display.setCurrent(this);
    }


    /**
     * Called on the system event thread. It only stores data that run reads on the game thread.
     */
    public void keyPressed(int keyCode)
    {
        if(keyCode >= 48 && keyCode <= 57)
            lastDigit = keyCode;
        // Writes into the five-entry ring and wraps to 0 after slot 4. run looks for a code
        // starting at keyBufferPos, the oldest entry.
        keyBuffer[keyBufferPos] = keyCode;
        keyBufferPos++;
        if(keyBufferPos == 5)
            keyBufferPos = 0;
        byte index = keyToIndex(keyCode);

        // For a non-digit key, lastDigit holds the mapped index instead of a code.
        if(keyCode < 48 || keyCode > 57)
            lastDigit = index;
        keyTimes[index] = System.currentTimeMillis();
        keyPressed[index] = true;
    }

    /**
     * Sums the advances from drawChar and removes one charSpacing for the last glyph. With glyph
     * widths 5 and 6 and spacing 1, AB gives 6 + 7 - 1 = 12. An empty string gives -charSpacing.
     */
    public static int measureString(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += drawChar(null, text.charAt(i), 0, 0);
        }
        return width - charSpacing;
    }

    /**
     * Unlike measureString, it keeps the trailing spacing. It also looks up a no-break space in
     * charSet, where that char is absent, so the char adds 0 here but the full space advance in
     * drawChar.
     */
    public static final int measureStringWidth(String text) {
        int width = 0;
        int index = text.length();
        while (index-- > 0) {
            char ch = text.charAt(index);
            if (ch != ' ') {
                // Chars missing from charSet add nothing to the width and are not drawn.
                int glyph = charSet.indexOf(ch);
                if (glyph != -1) {
                    width += font.frameWidth(glyph) + charSpacing;
                }
            } else {
                width += font.frameWidth(0);
            }
        }
        return width;
    }

    /**
     * Also serves as the measuring routine: with a null Graphics it only returns the advance.
     * Space and no-break space advance by the frameWidth of frame 0 with no spacing. A char
     * missing from charSet advances 0.
     */
    public static final int drawChar(Graphics g, char ch, int x, int y) {
        if (ch != ' ' && ch != '\u00a0') {
            int glyph = charSet.indexOf(ch);
            if (glyph != -1) {
                int advance = font.frameWidth(glyph) + charSpacing;
                if (g != null) {
                    font.drawSpriteAt(g, glyph, x, y, false);
                }
                return advance;
            }
            return 0;
        }
        return font.frameWidth(0);
    }

    /**
     * Bit 1 of anchor centres the text on centerX and ignores x; bit 8 then moves it left by the
     * full width. For a 40-pixel string and centerX 88, anchor 1 gives 68 and anchor 9 gives 28.
     * lastTextWidth and textX keep the last result.
     */
    public static final int drawTextAligned(Graphics g, String text, int x, int y, int anchor) {
        lastTextWidth = measureStringWidth(text);
        textX = x;
        if ((anchor & 1) != 0) {
            textX = centerX - lastTextWidth / 2;
        }
        if ((anchor & 8) != 0) {
            textX -= measureStringWidth(text);
        }
        drawText(g, text, textX, y);
        return textX;
    }

    public static final void drawText(Graphics g, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            x += drawChar(g, text.charAt(i), x, y);
        }
    }

    /**
     * Measures count chars from start with drawChar, keeping the final spacing; wrapText and
     * drawScroll use it on char arrays. start + count must stay within the array.
     */
    public static int measureChars(char chars[], int start, int count) {
        int width = 0;
        for (int i = start; i < start + count; i++) {
            width += drawChar(null, chars[i], 0, 0);
        }
        return width;
    }

    /**
     * Returns 0 to count - 1 in order. With shuffle set, it makes count swaps of two positions
     * picked with Rand.nextInt, and both picks may be the same position.
     */
    public static int[] shuffledIndices(int count, boolean shuffle) {
        int indices[] = new int[count];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = i;
        }
        if (shuffle) {
            for (int i = 0; i < indices.length; i++) {
                int first = Rand.nextInt(indices.length);
                int second = Rand.nextInt(indices.length);
                int swap = indices[first];
                indices[first] = indices[second];
                indices[second] = swap;
            }
        }
        return indices;
    }

    /**
     * Minutes are not capped at 59 and can run past two digits. For 75430 ms with both flags,
     * hundredths is 7543 % 100 = 43 and seconds is 75, giving 01:15:43. millis * 100 stays within
     * int only up to 21474836 ms.
     */
    public static String formatTime(int millis, boolean showMinutes, boolean showHundredths) {
        int hundredths = millis * 100 / 1000 % 100;
        int totalSeconds = millis / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        String text = "";
        if (showMinutes) {
            if (minutes < 10) {
                text = (new StringBuffer()).append("").append("0").toString();
            }
            text = (new StringBuffer()).append(text).append(minutes).append(":").toString();
        }
        if (seconds < 10) {
            text = (new StringBuffer()).append(text).append("0").toString();
        }
        String result = (new StringBuffer()).append(text).append(seconds).toString();
        if (showHundredths) {
            String withHundredths = (new StringBuffer()).append(result).append(":").toString();
            if (hundredths < 10) {
                withHundredths = (new StringBuffer()).append(withHundredths).append("0").toString();
            }
            return (new StringBuffer()).append(withHundredths).append(hundredths).toString();
        }
        return result;
    }

    /**
     * Draws the box set up by showTextLines, showCenteredText or showTextBox. It draws nothing
     * when neither an expiry nor the lock is set, or when there are no lines.
     */
    public static void drawDialog(Graphics g)
    {
        if(dialogExpiry == 0 && !dialogLocked)
            return;
        dialogPaged = false;
        if(dialogLines == null)
            return;
        int x;
        int y;
        int width;
        int height;

        // Moves the box onto the screen and keeps those changes in the dialog fields. A box above
        // the top is pushed down to 0. One that runs past bottomY is lifted by the overflow only
        // if its new top is still greater than 0; otherwise it is left as it is.
        if(dialogY < 0)
        {
            int offset = -dialogY;
            dialogY = 0;
            dialogTextY += offset;
            dialogIconY += offset;
        } else
        if(dialogY + dialogHeight > bottomY)
        {
            int offset = (dialogY + dialogHeight) - bottomY;
            if(dialogY - offset > 0)
            {
                dialogY -= offset;
                dialogTextY -= offset;
                dialogIconY -= offset;
            }
        }
        // Fewer than 100 lines draw as a box: a white fill, then black inset by 2 pixels, which
        // leaves a white border. 100 lines or more switch to a full-screen page.
        if(dialogLines.length < 100)
        {
            g.setColor(0xffffff);
            g.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);
            g.setColor(0);
            x = dialogX + 2;
            y = dialogY + 2;
            width = dialogWidth - 4;
            height = dialogHeight - 4;
        } else
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            x = 2;
            y = 2;
            width = screenWidth - 4;
            height = screenHeight - 4;
        }
        g.fillRect(x, y, width, height);
        if(GameScreen.portraits != null && dialogIcon >= 0)
            GameScreen.portraits.drawSpriteAt(g, dialogIcon, dialogIconX, dialogIconY, false);
        // In paged mode, one line height is left for the scroll arrows and at most 98 lines from
        // dialogScroll are drawn. dialogPaged and dialogLineCount tell callers that paging is on.
        int lineY = dialogTextY;
        if(dialogLines.length >= 100)
        {
            dialogLineCount = dialogLines.length;
            dialogPaged = true;
            GameScreen.drawScrollArrows(g, lineY + 6, screenHeight - 12, screenWidth / 2);
            lineY += lineHeight + 3;
        }
        for(int k = dialogScroll; k < dialogLines.length && (k < (98 + dialogScroll) || !dialogPaged); k++)
        {
            // Each line is centred in dialogTextWidth: with a width of 100, a 60-pixel line starts
            // 20 pixels in.
            int lineX = dialogTextX + ((dialogTextWidth - measureStringWidth(dialogLines[k])) >> 1);
            drawText(g, dialogLines[k], lineX, lineY);
            lineY += lineHeight + 3;
        }
    }
    /**
     * Draws by gameMode: 8 is the first loading screen, 0 the race, 1 the current menu screen, 7
     * the splash, and 3 to 5 the loading screen with a label. race and currentScreen must be set
     * whenever their mode is active.
     */
    public void paint(Graphics g) {
        if(gameMode == 8)
            drawLoading(g, 0xffffff, 0, 0xbb9900, false);
        if(gameMode == 0)
            race.draw(g);
        if(gameMode == 1)
            currentScreen.drawPage(g);
        // splashIndex -1 covers the first frame of mode 7, before run loads splash 0.
        if(gameMode == 7 && splashIndex >= 0) {
            g.setColor(splashColors[splashIndex]);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if(splashImage != null) {
                g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, 0);
                if(logoImage != null) {
                    // The logo goes at the splash image's top-left corner, clamped to the screen
                    // origin.
                    int logoX = (screenWidth - splashImage.getWidth()) / 2;
                    int logoY = (screenHeight - splashImage.getHeight()) / 2;
                    if(logoX < 0) logoX = 0;
                    if(logoY < 0) logoY = 0;
                    g.drawImage(logoImage, logoX, logoY, 0);
                }
                // The third splash adds text 23, wrapped with a margin of one eighth of the width
                // on each side.
                if(splashIndex == 2) {
                    int wrapWidth = screenWidth / 8;
                    String credits[] = wrapLines(getText(23), wrapWidth, screenWidth);
                    GameScreen.drawStringRows(g, credits, wrapWidth, 3 * screenHeight / 4, 1);
                }
            }
        }
        if(gameMode == 3 || gameMode == 4 || gameMode == 5)
            drawLoading(g, 0, 0xffffff, 0xbb9900, true);

        // The code that toggles cheatMode in run shows the frame rate here; 0x24 is the BOTTOM and
        // LEFT anchor.
        if(cheatMode)
        {
            g.setColor(0xff00);
            g.drawString(Integer.toString(fps), 0, screenHeight * 4 / 5, 0x24);
        }
    }

    /**
     * Except in mode 4, it draws a frame and a bar sized from the screen, with their heights
     * rounded down to even numbers. On 176 by 208 the frame is 140 by 8 at 17,187, and the bar is
     * 137 by 4 at 19,189, so progress 50 fills 68 pixels.
     */
    public final void drawLoading(Graphics g, int backColor, int frameColor, int barColor, boolean showLabel) {
        if(gameMode != 4) {
            int frameWidth = 8 * screenWidth / 10;
            int frameHeight = 4 * screenHeight / 100;
            if(frameHeight % 2 != 0)
                frameHeight--;
            int frameY = 9 * screenHeight / 10;
            int frameX = screenWidth / 10;
            int barWidth = 78 * screenWidth / 100;
            int barHeight = 2 * screenHeight / 100;
            if(barHeight % 2 != 0)
                barHeight--;
            int barX = (screenWidth - barWidth) / 2;
            int barY = (frameY + frameHeight / 2) - barHeight / 2;
            g.setColor(backColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if(splashImage != null)
                g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, 0);
            if(showLabel)
            {
                String loadText = getText(41);


                // The label sits one and a half line heights above the frame, centred through
                // anchor bit 1.
                drawTextAligned(g, loadText, screenWidth >> 1, frameY - (lineHeight * 3 >> 1), 1);
            }
            g.setColor(frameColor);
            g.fillRect(frameX, frameY, frameWidth, frameHeight);
            g.setColor(barColor);
            g.fillRect(barX, barY, (progress * barWidth) / 100, barHeight);
        } else {
            g.setColor(backColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawSoftKeyLabels(g);
        }
        // In modes 3 and 4, the race name is drawn on top. For some GameScreen modes and level
        // codes, a portrait and wrapped text follow.
        if(gameMode == 3 || gameMode == 4) {
            int playMode = GameScreen.gameMode;
            int raceKind = GameScreen.currentLevelCode();
            int nameId = GameScreen.getRaceNameId();
            if(nameId != -1)
                drawTextAligned(g, getText(nameId), 0, screenHeight / 40, 1);
            // The && binds first, so this reads as playMode 1, or playMode 2 with level code 2.
            if(playMode == 1 || playMode == 2 && raceKind == 2) {
                int portrait = GameScreen.getCurrentSpeed();
                GameScreen.portraits.drawSpriteAt(g, portrait, centerX, bottomY / 4, false);
                String loadingLines[] = wrapText(getText(309), 0, screenWidth);
                int loadingLineY = bottomY / 2;
                for(int loadingLinesIdx = 0; loadingLinesIdx < loadingLines.length; loadingLinesIdx++) {
                    drawTextAligned(g, loadingLines[loadingLinesIdx], 0, loadingLineY, 1);
                    loadingLineY += lineHeight + 3;
                }
            } else
            if(playMode == 2 && (raceKind == 3 || raceKind == 5 || raceKind == 4 || raceKind == 6)) {
                int portrait = GameScreen.getCurrentSpeed();
                GameScreen.portraits.drawSpriteAt(g, portrait, centerX, bottomY / 4, false);
                String loadingLines[] = wrapText(GameScreen.getStatusMessage(), 0, screenWidth);
                int loadingLineY = bottomY / 2;
                for(int loadingLinesIdx = 0; loadingLinesIdx < loadingLines.length; loadingLinesIdx++) {
                    drawTextAligned(g, loadingLines[loadingLinesIdx], 0, loadingLineY, 1);
                    loadingLineY += lineHeight + 3;
                }
            } else
            if(playMode == 3) {
                String loadingLines[] = wrapText(GameScreen.getStatusMessage(), 0, screenWidth);
                // The mode 3 text block is centred above bottomY. With 3 lines and lineHeight 10,
                // the block is 36 high and starts at (bottomY - 36) / 2.
                int totalLoadingTextHeight = (lineHeight + 3) * loadingLines.length - 3;
                int loadingLineY = (bottomY - totalLoadingTextHeight) / 2;
                for(int loadingLinesIdx = 0; loadingLinesIdx < loadingLines.length; loadingLinesIdx++) {
                    drawTextAligned(g, loadingLines[loadingLinesIdx], 0, loadingLineY, 1);
                    loadingLineY += lineHeight + 3;
                }
            }
        }

    }



    /**
     * Sound stays disabled after the canvas is hidden, and the flag is saved with the game. The
     * timer stops, and race mode 0 or mode 3 marks returnToMenu so the run loop takes the resume
     * path.
     */
    public void hideNotify() {
        soundEnabled = false;
        stopPlayer();
        closePlayer();
        if(!hiddenFlag) {
            stopPlayer();
            closePlayer();
            hiddenFlag = true;
        }

        if(gameMode == 0 || gameMode == 3)
            returnToMenu = true;
        timerRunning = false;
    }

    /**
     * A page opened with startMode keeps the timer stopped. Keys are cleared so that presses made
     * while the canvas was hidden do not act.
     */
    public void showNotify()
    {
        if(!overlayActive)
            timerRunning = true;
        clearKeys();
    }

    /**
     * Starts run once; later calls do nothing while gameThread is set.
     */
    public final void startThread()
    {
        if(gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Leaves keyReleased and keyTimes as they are.
     */
    public static void clearKeys()
    {
        for(int i = 0; i < keyPressed.length; i++)
        {
            keyPressed[i] = false;
            keyRepeated[i] = false;
        }

    }

    /**
     * Reports only a fresh press. An auto-repeat is cleared but returns false; use consumeKey to
     * accept repeats too.
     */
    public static boolean takeKey(int keyIndex)
    {
        boolean pressed = keyPressed[keyIndex];
        keyPressed[keyIndex] = false;
        keyRepeated[keyIndex] = false;
        return pressed;
    }

    /**
     * True for a press or a repeat. It then clears both flags so the same event is not seen twice.
     */
    public static boolean consumeKey(int keyIndex) {
        boolean pressedOnce = false;

        if (keyPressed[keyIndex]) {
            pressedOnce = true;
        } else if (keyRepeated[keyIndex]) {
            pressedOnce = true;
        }
        keyPressed[keyIndex] = false;
        keyRepeated[keyIndex] = false;
        return pressedOnce;
    }

    /**
     * Records i in pendingMode and clears needRedraw. When DemoConfig.mode is non-zero,
     * GameScreen.demoMode is off and cheatScore is above DemoConfig.scoreLimit, it returns one of
     * two fixed values, chosen by DemoConfig.useAltMode, instead of i.
     */
    public static int mapMode(int i) {
        pendingMode = i;
        needRedraw = false;
        if((DemoConfig.mode != 0) && !GameScreen.demoMode && (cheatScore > DemoConfig.scoreLimit)) {
            byte cheatAvailable = 1;
            if (cheatAvailable != 0) {
                if (DemoConfig.useAltMode) {
                    return 56;
                } else {
                    return 0x231;
                }
            }
        }
        return i;
    }

    /**
     * Scans the even positions of keyMapping for the code and returns the index after it, so 54
     * gives 4. Codes not in the table give 0, which no listed key uses, so all unlisted keys share
     * index 0.
     */
    private static final byte keyToIndex(int keyCode) {
        for (int i = 0; i < keyMapping.length; i += 2) {
            if (keyCode == keyMapping[i]) {
                return (byte) keyMapping[i + 1];
            }
        }
        return 0;
    }


    /**
     * Transform 2 is the MIDP mirror transform and anchor 0x14 is TOP and LEFT, so x and y are the
     * drawn top-left corner either way.
     */
    public static void drawImageRegion(Graphics g, Image img, int x, int y, boolean flipH) {
        if (flipH) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, x, y, 0x14);
        } else {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, 0x14);
        }
    }


    /**
     * Searches all six slots for a matching type and variant and returns -1 when none match.
     * initSlots must have run.
     */
    public static int findSlot(int type, int variant) {
        for (int i = 0; i < 6; i++) {
            if (slotSheets[i] == type && slotPalettes[i] == variant) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Claims the first slot whose sheet is -1 and records type and variant, leaving the sprite
     * data for the caller to fill. Returns -1 when all six are taken.
     */
    public static int allocSlot(int type, int variant) {
        for (int i = 0; i < 6; i++) {
            if (slotSheets[i] == -1) {
                slotSheets[i] = type;
                slotPalettes[i] = variant;
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes slot i share another slot's sprite data by reference; the arrays are not copied. Slot
     * i's key is blanked first so that findFreeSlot cannot return i itself, then restored.
     */
    public static void copySlot(int i) {
        int originalSlotId = slotSheets[i];
        int originalSlotKey = slotPalettes[i];
        slotSheets[i] = -1;
        slotPalettes[i] = -1;
        int sourceSlot = findFreeSlot(originalSlotId);
        slotSheets[i] = originalSlotId;
        slotPalettes[i] = originalSlotKey;
        slotSprites[i] = slotSprites[sourceSlot];
        slotDirections[i] = slotDirections[sourceSlot];
        slotFrameCount[i] = slotFrameCount[sourceSlot];
        slotAnimated[i] = slotAnimated[sourceSlot];
        slotWidth[i] = slotWidth[sourceSlot];
        slotHeight[i] = slotHeight[sourceSlot];
        slotBearingCos[i] = slotBearingCos[sourceSlot];
        slotPointX[i] = slotPointX[sourceSlot];
        slotPointY[i] = slotPointY[sourceSlot];
    }

   /**
    * Creates all six slots empty: sheet and palette -1, counts and sizes 0, and no sprite or point
    * arrays.
    */
   public static void initSlots() {
        slotSheets = new int[6];
        slotPalettes = new int[6];
        slotSprites = new GameScreen[6];
        slotDirections = new int[6];
        slotFrameCount = new int[6];
        slotAnimated = new int[6];
        slotWidth = new int[6];
        slotHeight = new int[6];
        slotBearingCos = new int[6][];
        slotPointX = new int[6][];
        slotPointY = new int[6][];

        for (int i = 0; i < 6; i++) {
            slotSheets[i] = -1;
            slotPalettes[i] = -1;
            slotSprites[i] = null;
            slotDirections[i] = 0;
            slotFrameCount[i] = 0;
            slotAnimated[i] = 0;
            slotWidth[i] = 0;
            slotHeight[i] = 0;
            slotBearingCos[i] = null;
            slotPointX[i] = null;
            slotPointY[i] = null;
        }
    }

    /**
     * Searches type 6 as type 1. It returns the first slot with that sheet, else the first slot
     * whose sheet is 0, else slot 0, so the result is never -1.
     */
    public static int findFreeSlot(int type) {
        if (type == 6) type = 1;
        for (int j = 0; j < 6; j++) {
            if (slotSheets[j] == type) return j;
        }
        for (int j = 0; j < 6; j++) {
            if (slotSheets[j] == 0) return j;
        }
        return 0;
    }

    /**
     * Expects the dialog box to be set up already. The icon sits 5 + offsetX and 5 + offsetY
     * inside it. If the icon is taller, the box grows and the text moves down by half the growth.
     * For example, offsetY = 4 and frameWidth 30 give 44, so a 30-high box becomes 44 and its text
     * moves down 7.
     */
    public static void setDialogIcon(int icon, int offsetX, int offsetY) {
        dialogIcon = icon;
        int iconLeft = dialogX + 5 + offsetX;
        int iconTop = dialogY + 5 + offsetY;
        dialogIconX = iconLeft + GameScreen.portraits.camX / 2;
        dialogIconY = iconTop + GameScreen.portraits.activeIndex / 2;
        int neededHeight = offsetY + GameScreen.portraits.frameWidth(icon) + 10;
        if(neededHeight > dialogHeight) {
            dialogTextY = dialogTextY + (neededHeight - dialogHeight) / 2;
            dialogHeight = neededHeight;
        }
        dialogScroll = 0;
    }

    /**
     * The box is the text area grown by 5 pixels on every side. Its height counts lineHeight + 3
     * per line minus the last gap, so 3 lines at lineHeight 10 give 36 + 10 = 46.
     */
    public static void showTextLines(String text, int x, int y, int textWidth, int duration) {
        dialogLines = wrapText(text, x, x + textWidth);
        if(dialogLines != null) {
            dialogX = x - 5;
            dialogWidth = textWidth + 10;
            dialogY = y - 5;
            dialogTextX = x;
            dialogTextY = y;
            dialogTextWidth = textWidth;
            dialogHeight = (dialogLines.length * (lineHeight + 3) - 3) + 10;
            // The expiry counts in gameTime from now; drawDialog and expireTimers read it.
            dialogExpiry = (int) gameTime + duration;
            dialogScroll = 0;
        }
    }

    /**
     * Centres the box horizontally on midX and vertically on midY, with width textWidth + 10.
     */
    public static void showCenteredText(String text, int midX, int midY, int textWidth, int duration) {
        // The block's top is midY minus half its height. For 2 lines at lineHeight 10 (23 high)
        // and midY 100, the text starts at 89 and the box at 84.
        int left = midX - (textWidth >> 1);
        dialogLines = wrapText(text, left, left + textWidth);
        if(dialogLines != null) {
            int textHeight = dialogLines.length * (lineHeight + 3) - 3;
            dialogX = left - 5;
            int top = midY - (textHeight >> 1);
            dialogY = top - 5;
            dialogWidth = textWidth + 10;
            dialogHeight = textHeight + 10;
            dialogTextX = left;
            dialogTextY = top;
            dialogTextWidth = textWidth;
            dialogExpiry = (int) gameTime + duration;
            dialogScroll = 0;
        }
    }

    /**
     * The caller gives the box, which is widened by 5 on each side, and the text starts at
     * offsetX, offsetY inside it. If the wrapped text needs more room the height grows, but the
     * width does not. dialogScroll is left as it was.
     */
    public static void showTextBox(String text, int boxX, int boxY, int boxWidth, int boxHeight, int offsetX, int offsetY, int textWidth, int duration) {
        dialogLines = wrapText(text, 0, textWidth);
        if(dialogLines != null) {
            dialogX = boxX - 5;
            dialogY = boxY - 5;
            dialogWidth = boxWidth + 10;
            dialogHeight = boxHeight + 10;
            dialogTextX = boxX + offsetX;
            dialogTextY = boxY + offsetY;
            dialogTextWidth = textWidth;
            // neededHeight includes offsetY and 10 pixels of padding: offsetY 4 with 3 lines at
            // lineHeight 10 needs 4 + 36 + 10 = 50.
            int neededHeight = offsetY + dialogLines.length * (lineHeight + 3) - 3 + 10;
            if(neededHeight > dialogHeight)
                dialogHeight = neededHeight;
            dialogExpiry = (int) gameTime + duration;
        }
    }

    /**
     * Breaks text into lines measured with measureChars. Breaks are tried at each space, at a
     * newline and at the last char, and a newline always ends the line and is dropped. Empty text
     * gives one empty line. With every char and space 6 wide and a limit of 20, AB CD becomes AB
     * and CD.
     */
    public static String[] wrapText(String text, int leftMargin, int availableWidth)
    {
        char chars[];
        char segments[][];
        int lineStart = 0;
        chars = text.toCharArray();
        int charCount = chars.length;
        Vector lines = new Vector(10);
        // Both margins come off the available width: margin 10 and width 176 leave 156.
        int maxWidth = (availableWidth - leftMargin) - leftMargin;
        if(chars.length == 0)
        {
            lines.addElement(chars);
        } else
        {
            int lastSpace = -1;
            StringBuffer buf = new StringBuffer();
            for(int i = 0; i < charCount; i++)
            {
                char ch = chars[i];
                boolean lineBreak = false;
                if(ch == '\n')
                    lineBreak = true;
                if(!lineBreak)
                    buf.append(ch);
                // Width is checked only at these points, so each word is measured as a whole
                // together with the text before it on the line.
                if(ch == ' ' || i == charCount - 1 || ch == '\n')
                {
                    int substringWidth = measureChars(chars, lineStart, (i + 1) - lineStart);
                    if(substringWidth > maxWidth)
                    {
                        // No earlier space on this line means the first word alone is too wide.
                        if(lastSpace == -1)
                        {
                            // A single word is cut at a soft hyphen, which becomes '-', or where
                            // its width first reaches maxWidth. i moves back so the next line
                            // starts right after the cut. Soft hyphens are not in charSet, so they
                            // measure and draw as 0 wide.
                            if(ch != ' ')
                            {
                                // cut at a soft hyphen or where the line gets too wide
                                for(int k = 0; k < i - lineStart; k++)
                                {
                                    if(buf.charAt(k) == '\u00ad')
                                    {
                                        buf.setCharAt(k, '-');
                                        buf.delete(k + 1, (i - lineStart) + 1);
                                        i = lineStart + k;
                                    } else
                                    if(measureChars(chars, lineStart, k) >= maxWidth)
                                    {
                                        buf.delete(k, (i - lineStart) + 1);
                                        i = (lineStart + k) - 1;
                                    }
                                }

                            } else
                            {
                                // A too-wide word that ends at this space just loses the space and
                                // becomes its own line.
                                buf.deleteCharAt(buf.length() - 1);
                            }
                        } else
                        {
                            // Otherwise the line ends before the last space that fit, and the loop
                            // restarts after that space.
                            buf.delete(lastSpace - lineStart, (i - lineStart) + 1);
                            i = lastSpace;
                        }
                        lineBreak = true;
                    } else
                    if(i != charCount - 1 && ch != '\n')
                    {
                        // The text still fits, so this space becomes the next break point.
                        lastSpace = i;
                    } else
                    {
                        lineBreak = true;
                    }
                }
                if(lineBreak)
                {
                    // A break copies the buffer out as one line and starts the next line after i.
                    lineStart = i + 1;
                    int lineLength = buf.length();
                    char lineChars[] = new char[lineLength];
                    buf.getChars(0, lineLength, lineChars, 0);
                    buf = new StringBuffer();
                    lastSpace = -1;
                    lines.addElement(lineChars);
                }
            }

        }
        segments = new char[lines.size()][];
        for(int j = 0; j < lines.size(); j++)
            segments[j] = (char[])lines.elementAt(j);

        String result[] = new String[segments.length];
        for(int j = 0; j < segments.length; j++)
            result[j] = new String(segments[j]);
        return result;
    }

    /**
     * Unlike wrapText, it works from running widths, drops a single trailing space from each line,
     * skips empty lines and returns null for empty text. It runs twice: the first pass, with lines
     * null, only counts, and the second fills an array of that size.
     */
    public static final String[] wrapLines(String text, int leftMargin, int availableWidth)
    {
        String lines[] = null;
        int maxWidth = availableWidth - leftMargin * 2;
        int lineCount = 0;
        if(text.length() == 0)
            return null;
        // the first pass counts the lines, the second one fills them in
        do
        {
            int lineEnd = 0;
            int lineStart = 0;
            int widthAtSpace = 0;
            int afterSpace = 0;
            int currentWidth = 0;
            if(lineCount != 0)
                lines = new String[lineCount];
            lineCount = 0;
            boolean isNewParagraph = false;
            int next;
            for(int pos = 0; pos < text.length(); pos = next + 1)
            {
                char ch = text.charAt(pos);
                // A char is added while the width so far is under maxWidth, so a line can end up
                // one advance wider than maxWidth.
                if(currentWidth < maxWidth)
                {
                    if(ch == ' ')
                    {
                        afterSpace = pos + 1;
                        widthAtSpace = currentWidth;
                        currentWidth += drawChar(null, ch, 0, 0);
                        next = pos;
                    } else
                    if(ch == '\n')
                    {
                        lineEnd = pos + 1;
                        next = pos;
                        isNewParagraph = true;
                    } else
                    {
                        currentWidth += drawChar(null, ch, 0, 0);
                        next = pos;
                    }
                } else
                if(widthAtSpace != 0)
                {
                    next = afterSpace - 1;
                    currentWidth = widthAtSpace - font.frameWidth(0);
                    lineEnd = afterSpace;
                    isNewParagraph = true;
                } else
                {
                    // Over the limit with no space: the line ends before the current char, which
                    // starts the next line.
                    next = pos - 1;
                    lineEnd = pos;
                    isNewParagraph = true;
                }
                // Reaching the last char always closes the final line.
                if(next == text.length() - 1)
                {
                    isNewParagraph = true;
                    lineEnd = next + 1;
                }
                if(isNewParagraph)
                {
                    int lineWidth = 0;
                    int trimmedEnd;
                    // A line that ends in a space has that one space trimmed.
                    if(lineEnd != 0)
                    {
                        if(text.charAt(lineEnd - 1) != ' ')
                            trimmedEnd = lineEnd;
                        else
                            trimmedEnd = lineEnd - 1;
                    } else
                    {
                        trimmedEnd = lineEnd;
                    }
                    if(lineStart < trimmedEnd)
                    {
                        String line = "";
                        for(; lineStart < trimmedEnd; lineStart++)
                        {
                            char c = text.charAt(lineStart);
                            line = (new StringBuffer()).append(line).append(c).toString();
                            lineWidth += drawChar(null, c, lineWidth + leftMargin, 0);
                        }

                        if(lines != null)
                            lines[lineCount] = line;
                        lineCount++;
                    }
                    isNewParagraph = false;
                    currentWidth = 0;
                    widthAtSpace = 0;
                    lineStart = lineEnd;
                    lineEnd = trimmedEnd;
                }
            }
        } while(lines == null);
        return lines;
    }

    public static void startScroll(String text, int x, int y, int width) {
        // Six leading spaces form the gap between repeats of the ticker; the scroll starts from
        // the current gameTime.
        scrollText = (new StringBuffer()).append("      ").append(text).toString();
        if(scrollText != null) {
            scrollX = x;
            scrollY = y;
            scrollWidth = width;
            scrollPos = 0;
            textStartTime = (int) gameTime;
        }
    }

    /**
     * Steps one char per 200 ms of gameTime, so 1000 ms after the start the text shows from char
     * 5. Past the end it restarts at 0 with a new start time. startScroll must have set scrollText
     * first.
     */
    public static void updateScroll() {
        scrollPos = ((int) gameTime - textStartTime) / 200;
        if(scrollPos >= scrollText.length()) {
            scrollPos = 0;
            textStartTime = (int) gameTime;
        }
    }

    /**
     * Draws the longest run from scrollPos that fits scrollWidth. If the whole tail fit, it fills
     * the rest of the width from the start of the text, so the ticker appears to loop.
     */
    public static void drawScroll(Graphics g)
    {
        int runWidth = 0;
        int runLength = 0;
        if(scrollText != null)
        {
            char chars[] = scrollText.toCharArray();
            int i = scrollPos;
            // i runs up to scrollText.length(). When the loop ends on width, runWidth holds that
            // too-wide value and the wrap part below is skipped.
            do
            {
                if(i > scrollText.length())
                    break;
                runWidth = measureChars(chars, scrollPos, i - scrollPos);
                if(runWidth > scrollWidth)
                    break;
                runLength = i - scrollPos;
                i++;
            } while(true);
            if(runLength > 0)
            {
                drawText(g, new String(chars, scrollPos, runLength), scrollX, scrollY);
            }
            // wrap around to the start of the text
            if(runWidth < scrollWidth)
            {
                // Takes the longest prefix whose width plus runWidth still fits, and draws it
                // right after the run.
                int prefixLength = 0;
                for(int j = 0; j <= scrollText.length(); j++)
                {
                    int prefixWidth = measureChars(chars, 0, j);
                    if(prefixWidth + runWidth <= scrollWidth)
                    {
                        prefixLength = j;
                        continue;
                    }
                    break;
                }

                if(prefixLength > 0)
                {
                    drawText(g, new String(chars, 0, prefixLength), scrollX + runWidth, scrollY);
                }
            }
        }
    }

    /**
     * Reads a PNG into a buffer with two spare bytes at the front, splices the palette from
     * paletteName over its PLTE data and decodes the result; any failure gives null. The palette
     * file holds an int length, one skipped int, then length bytes of entries and four more bytes.
     * Its length must match the image's palette data, because the bytes are copied in place
     * without resizing the chunk.
     */
    public static final Image loadImageWithPalette(String resourceName, String paletteName)
    {
        byte imageBytes[];
        try
        {
            int endDetectCount = -1;
            // Bytes start at index 2; indexes 0 and 1 later hold the total count, low byte first.
            int bytesRead = 2;
            int capacity = 4096;
            byte rawData[] = new byte[capacity];
            DataInputStream rawStream = null;
            try
            {
                rawStream = new DataInputStream(openResource(resourceName));
                // read until four bytes past the IEND marker
                while(endDetectCount != 0)
                {
                    rawData[bytesRead] = rawStream.readByte();
                    bytesRead++;
                    // The buffer grows by 1024 bytes whenever it fills.
                    if(bytesRead == capacity && endDetectCount != 1)
                    {
                        byte tempData[] = new byte[capacity + 1024];
                        System.arraycopy(rawData, 0, tempData, 0, bytesRead);
                        capacity += 1024;
                        rawData = tempData;
                    }
                    // Setting 5 and taking 1 off in the same pass leaves exactly four more reads,
                    // which in the PNG chunk layout are the IEND chunk's CRC.
                    if(bytesRead > 4 && rawData[bytesRead - 1] == 68 && rawData[bytesRead - 2] == 78 && rawData[bytesRead - 3] == 69 && rawData[bytesRead - 4] == 73)
                        endDetectCount = 5;
                    if(endDetectCount > 0)
                        endDetectCount--;
                }
            }
            catch(Exception e) { }
            try
            {
                rawStream.close();
            }
            catch(Exception e) { }

            // Trims the buffer to the bytes read; the count includes the two spare bytes.
            if(bytesRead != capacity)
            {
                imageBytes = new byte[bytesRead];
                System.arraycopy(rawData, 0, imageBytes, 0, bytesRead);
            } else
            {
                imageBytes = rawData;
            }
            // The count is kept in two bytes, so the image file must stay under 65534 bytes.
            imageBytes[0] = (byte)(bytesRead & 0xff);
            imageBytes[1] = (byte)(bytesRead >> 8);
            System.gc();
        }
        catch(Throwable e)
        {
            return null;
        }
        DataInputStream paletteStream = null;
        int paletteLength;
        byte paletteBytes[];
        try
        {
            paletteStream = new DataInputStream(openResource(paletteName));
            paletteLength = paletteStream.readInt();
            paletteStream.readInt();
            // The four extra bytes are copied after the entries, where PNG keeps the chunk CRC, so
            // they replace the PLTE chunk's CRC as well.
            paletteBytes = new byte[paletteLength + 4];
            for(int i = 0; i < paletteLength + 4; i++)
                paletteBytes[i] = paletteStream.readByte();
        }
        catch(Throwable e)
        {
            try
            {
                paletteStream.close();
            }
            catch(Throwable closeError) { }
            return null;
        }
        try
        {
            paletteStream.close();
            // copy the palette into the PLTE chunk
            int plteIndex;
            // Finds the first PLTE tag; the palette data starts right after it.
            for(plteIndex = 0; imageBytes[plteIndex] != 80 || imageBytes[plteIndex + 1] != 76 || imageBytes[plteIndex + 2] != 84 || imageBytes[plteIndex + 3] != 69; plteIndex++);
            int dst = plteIndex + 4;
            for(int i = 0; i < paletteLength; i++) {
                imageBytes[dst] = paletteBytes[i];
                dst++;
            }
            imageBytes[dst] = paletteBytes[paletteLength];
            imageBytes[dst + 1] = paletteBytes[paletteLength + 1];
            imageBytes[dst + 2] = paletteBytes[paletteLength + 2];
            imageBytes[dst + 3] = paletteBytes[paletteLength + 3];
            // Rebuilds the count from bytes 0 and 1 and drops the two spare bytes, so createImage
            // sees only the PNG data.
            int dataLength = (imageBytes[1] << 8 & 0xff00) + (imageBytes[0] & 0xff) - 2;
            System.gc();
            return Image.createImage(imageBytes, 2, dataLength);
        }
        catch(Throwable e) { }
        return null;
    }

    /**
     * Loads <dataFile>.bin. Only texts whose index falls in one of the category ranges listed in
     * categories keep their bytes. Every other text keeps its slot but gets length 0, so
     * getText returns "" for it.
     */
    public static final void loadTextData(String dataFile, int categories[])
    {
        textData = null;
        textOffsets = null;
        textLengths = null;
        textCount = 0;
        short dataLength = 0;
        int bufferSize = 4096;
        System.gc();
        byte data[] = null;
        DataInputStream in = null;
        try {
            in = openResource((new StringBuffer()).append(dataFile).append(".bin").toString());
            // File layout: a short range count, then that many int pairs, each a first text index
            // and an end index one past the last. A short text count follows, then for each text a
            // short byte length and its bytes.
            textRanges = new int[in.readShort() * 2];
            for(int i = 0; i < textRanges.length; i++)
                textRanges[i] = in.readInt();

            data = new byte[4096];
            textCount = in.readShort();
            textOffsets = new short[textCount];
            textLengths = new short[textCount];
            for(int k = 0; k < textCount; k++) {
                short curTextLength = in.readShort();
                // Grows the buffer by 2048 bytes when the next text would fill it.
                if(dataLength + curTextLength >= bufferSize) {
                    bufferSize += 2048;
                    byte tempBuffer[] = new byte[bufferSize];
                    System.arraycopy(data, 0, tempBuffer, 0, dataLength);
                    data = tempBuffer;
                }
                boolean valid = false;
                // Offsets point into the packed buffer, so a skipped text's offset equals that of
                // the next kept text.
                textOffsets[k] = dataLength;
                // only texts of the requested categories are kept
                for(int q = 0; q < categories.length; q++) {
                    int category = categories[q];
                    // Categories beyond the file's range count are ignored. With ranges 0 to 40
                    // and 40 to 90, category 1 keeps texts 40 to 89.
                    if(category < textRanges.length / 2) {
                        int min = textRanges[category * 2];
                        int max = textRanges[category * 2 + 1];
                        if(k >= min && k < max) {
                            valid = true;
                            break;
                        }
                    }
                }
                textLengths[k] = curTextLength;
                // The bytes of skipped texts are still read, so the stream stays in step.
                for(int j = 0; j < curTextLength; j++) {
                    byte textByte = in.readByte();
                    if(valid) {
                        data[dataLength] = textByte;
                        dataLength++;
                    }
                }

                if(!valid)
                    textLengths[k] = 0;
            }
        }
        catch(Throwable e) { }
        // A read error leaves the texts loaded so far, and textData is still built from them.
        try {
            in.close();
        }
        catch(Throwable e) { }
        // Copies only the used part of the buffer, so textData is exactly as long as the kept
        // bytes.
        textData = new byte[dataLength];
        System.arraycopy(data, 0, textData, 0, dataLength);
    }

    /**
     * Returns true only when player.start was reached. It does nothing for an index at or past
     * audioCount, while soundEnabled is false, or when that sound's data failed to load.
     */
    public static final boolean playSound(int sound, int priority, boolean loop) {
        if (sound < audioCount) {
            boolean play = true;
            // Only priority modulo 64 is kept as the level.
            int level = priority % 64;
            if (!soundEnabled) {
                play = false;
            }
            if (play) {
                if (soundData[sound] == null) {
                    play = false;
                }
                // A sound with a higher level than the one currently playing is dropped instead of
                // interrupting it.
                if (level > soundPriority && player != null && Player.STARTED == player.getState()) {
                    play = false;
                }
                // Sound 0 that is already playing is left alone instead of restarting.
                if (currentSound == sound && sound == 0 && player != null && player.getState() == Player.STARTED) {
                    play = false;
                }
                if (play) {
                    try {
                        if (player != null) {
                            stopPlayer();
                        }
                        // The same sound reuses the existing player, which stopPlayer has just
                        // rewound to 0. Any other sound gets a new player, and the old one is closed.
                        if (player == null || currentSound != sound) {
                            if (player != null) {
                                player.close();
                            }
                            ByteArrayInputStream stream = new ByteArrayInputStream(soundData[sound]);
                            String contentType;
                            // Sound 0 is played as MIDI and every other sound as AMR; the name
                            // list in run puts title at 0.
                            if (sound == 0) {
                                contentType = "audio/midi";
                            } else {
                                contentType = "audio/amr";
                            }
                            Player created;
                            try {
                                created = Manager.createPlayer(stream, contentType);
                            } catch (Exception e) {
                                created = null;
                            }
                            // If createPlayer failed, player is null here, realize throws, and the
                            // catch returns false; the next call tries to build a player again.
                            player = created;
                            currentSound = sound;
                            soundPriority = level;
                            player.realize();
                            if (loop) {
                                // A loop count of -1 repeats until stopped.
                                player.setLoopCount(-1);
                            }
                            ((VolumeControl) player.getControl("VolumeControl")).setLevel(25);
                        }
                        player.start();
                        return play;
                    } catch (Exception e) {
                        play = false;
                    }
                }
            }
            return play;
        }
        return false;
    }

    /**
     * Ids above 1000 first go through currentScreen.resolveMessage, and a result of 999 returns
     * GameScreen.customText. Ids out of range, and texts cut by loadTextData, give an empty
     * string. Text 97 gets the MIDlet name, vendor and version in front of it, one per line.
     */
    public static final String getText(int id) {
        if (id > 1000 && currentScreen != null) {
            id = currentScreen.resolveMessage(id);
            if (id == 999) {
                return GameScreen.customText;
            }
        }
        try {
            short length = textLengths[id];
            int pos = textOffsets[id];
            int end = pos + length;
            char chars[] = new char[length];
            int count = 0;
            // decode UTF-8 sequences of up to three bytes
            while (pos < end) {
                // For the two-byte sequence C3 A9, high is 3 << 6 = 192 and the last byte adds
                // 0x29, giving 233. Lead bytes of 224 and above take two more bytes.
                int ch = textData[pos] & 0xff;
                pos++;
                if (ch >= 128) {
                    int high;
                    int last;
                    if (ch >= 224) {
                        high = (ch & 0xf) << 12 | (textData[pos] & 0x3f) << 6;
                        last = pos + 1;
                    } else {
                        last = pos;
                        high = (ch & 0x1f) << 6;
                    }
                    pos = last + 1;
                    ch = high | textData[last] & 0x3f;
                }
                // chars is sized by byte count, which is never less than the char count, and count
                // trims the result.
                chars[count] = (char) ch;
                count++;
            }
            String text = new String(chars, 0, count);
            if (id == 97) {
                return (new StringBuffer()).append(readAppProperty("MIDlet-Name")).append("\n").append(readAppProperty("MIDlet-Vendor")).append("\n")
                        .append(version).append("\n").append(text).toString();
            }
            return text;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Writes one record in a fixed order that the load in run reads back field by field, so
     * adding, removing or reordering a field here needs the same change there. Record 1 is
     * replaced when the store already has a record; otherwise a record is added.
     */
    public final void saveGame() {
        try {
            if (saveStore == null) {
                saveStore = RecordStore.openRecordStore("ISOGAME", true);
            }
            if (saveStore != null) {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                dataStream.writeBoolean(soundEnabled);
                char langChar2;
                if (language != null && language.length() >= 2) {
                    // The language is stored as two bytes, or two zero bytes when unset; the load
                    // treats a zero byte as no language.
                    dataStream.writeByte(language.charAt(0));
                    langChar2 = language.charAt(1);
                } else {
                    dataStream.writeByte(0);
                    langChar2 = '\0';
                }
                dataStream.writeByte(langChar2);
                dataStream.writeInt(GameScreen.currentRound);
                // Null entries in careerRaces write nothing. Loading therefore expects the same
                // entries to be null as when the save was written.
                for (int i = 0; i < GameScreen.careerRaces.length; i++) {
                    if (GameScreen.careerRaces[i] != null) {
                        dataStream.writeBoolean(GameScreen.careerRaces[i].active4);
                    }
                }
                dataStream.writeInt(GameScreen.currentIndex);
                dataStream.writeInt(GameScreen.startIndex);
                dataStream.writeInt(GameScreen.money);
                dataStream.writeInt(GameScreen.heat);
                dataStream.writeInt(GameScreen.currentCar);
                dataStream.writeInt(GameScreen.carPreset);
                dataStream.writeInt(GameScreen.currentPaint);
                for (int i = 0; i < GameScreen.challenges.length; i++) {
                    dataStream.writeBoolean(GameScreen.challenges[i].active4);
                    dataStream.writeInt(GameScreen.challenges[i].bestTime2);
                }
                dataStream.writeInt(GameScreen.challengeRow);
                dataStream.writeInt(GameScreen.challengeSetStart);
                for (int i = 0; i < GameScreen.ownedCars.length; i++) {
                    dataStream.writeBoolean(GameScreen.ownedCars[i]);
                }
                dataStream.writeBoolean(musicOn);
                dataStream.writeInt(DemoConfig.savedCounter);
                dataStream.writeBoolean(DemoConfig.savedFlag);
                dataStream.writeInt(DemoConfig.scoreLimit);
                dataStream.flush();
                byte bytes[] = byteStream.toByteArray();
                dataStream.close();
                if (saveStore.getNumRecords() != 0) {
                    saveStore.setRecord(1, bytes, 0, bytes.length);
                } else {
                    saveStore.addRecord(bytes, 0, bytes.length);
                }
            }
        } catch (RecordStoreFullException e) {
            // Only the first store-full failure sets saveError; later failures are just counted.
            if (saveFailCount == 0) {
                saveError = true;
            }
            saveFailCount++;
        } catch (Throwable e) {}
        // The store is closed and its reference dropped after every save, failed or not, so the
        // next save opens it again.
        try {
            saveStore.closeRecordStore();
        } catch (Throwable e) {}
        saveStore = null;
        System.gc();
    }

/**
 * Loads from the resource root through SlicedInputStream; any error or Throwable gives null.
 */
public static Image loadImage(String imageFile) {
        System.gc();
        try {
            return SlicedInputStream.loadImage("/" + imageFile);
        } catch (Throwable e) {
            return null;
        }
    }

/**
 * Opens and closes the stream to test whether the resource exists; a null stream or any Throwable
 * gives false.
 */
public static boolean resourceExists(String resourcePath) {
    try {
        InputStream is = SlicedInputStream.openResourceStream(resourcePath.getClass(), "/" + resourcePath);
        if (is != null) {
            is.close();
            return true;
        }
    } catch (Throwable e) {
        return false;
    }
    return false;
}

/**
 * Returns null if the resource is missing or opening fails, so callers that read from it at once
 * fall into their own catch blocks.
 */
public static DataInputStream openResource(String path) {
    try {
        InputStream is = SlicedInputStream.openResourceStream(path.getClass(), "/" + path);
        if (is != null) {
            return new DataInputStream(is);
        }
    } catch (Throwable e) {
        return null;
    }
    return null;
}


/**
 * Loads everything in steps that move the loading bar from 0 to 100, then loops until
 * FF42D.exitRequested is set. Each pass reads cheat codes, runs the current gameMode, clears
 * released keys, paints, and sleeps to fill about 20 ms.
 */
public final void run()
{
    DemoConfig.init(midlet);
    setFullScreenMode(true);
    setMode(8);
    screenWidth = getWidth();
    screenHeight = getHeight();
    // The size read from the canvas is replaced by 176 by 208; app properties can override it
    // below.
    screenWidth = 176;
    screenHeight = 208;
    setProgressAndRepaint(0);
    splashImage = loadImage(splashNames[0]);
    setProgressAndRepaint(5);
    GameScreen.initPresets();
    timerRunning = true;
    String appVersion = midlet.getAppProperty("MIDlet-Version");
    if(appVersion != null)
        version = appVersion.trim();
    cheatsOn = readBoolProperty("CheatsOn", true);
    repeatEvents = hasRepeatEvents();
    screenWidth = getWidth();
    screenHeight = getHeight();
    screenWidth = 176;
    screenHeight = 208;
    centerX = screenWidth >> 1;
    centerY = screenHeight >> 1;
    // The forced sizes are read after centerX and centerY are computed, so those keep the values
    // from 176 by 208.
    String forcedWidthText = midlet.getAppProperty("FORCEDSCREENWIDTH");
    if(forcedWidthText != null)
        screenWidth = Integer.parseInt(forcedWidthText.trim());
    String forcedHeightText = midlet.getAppProperty("FORCEDSCREENHEIGHT");
    if(forcedHeightText != null)
        screenHeight = Integer.parseInt(forcedHeightText.trim());

    catalogUrl = midlet.getAppProperty("UNITYGAMECATALOGURL");
    demoMode = readBoolProperty("UNITYDEMOMODE", false);
    language = null;
    Rand.init();
    boolean hasSaveData;
    try
    {
        // Opens the store without creating it, so a first run throws and lands in the catch with
        // hasSaveData false.
        if(saveStore == null)
            saveStore = RecordStore.openRecordStore("ISOGAME", false);
        if(saveStore != null)
        {
            // Fields come back in the exact order saveGame wrote them, and null careerRaces
            // entries are skipped in both.
            byte data[] = saveStore.getRecord(1);
            DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data));
            soundEnabled = dataStream.readBoolean();

            char langChar1 = (char)dataStream.readByte();
            char langChar2 = (char)dataStream.readByte();
            String lang = null;
            // A zero in either byte leaves language null, so it is chosen below.
            if(langChar1 != 0 && langChar2 != 0)
                lang = (new StringBuffer()).append("").append(langChar1).append(langChar2).toString();
            language = lang;

            GameScreen.currentRound = dataStream.readInt();
            for(int i = 0; i < GameScreen.careerRaces.length; i++)
                if(GameScreen.careerRaces[i] != null)
                    GameScreen.careerRaces[i].active4 = dataStream.readBoolean();

            GameScreen.currentIndex = dataStream.readInt();
            GameScreen.startIndex = dataStream.readInt();
            GameScreen.money = dataStream.readInt();
            GameScreen.heat = dataStream.readInt();
            GameScreen.currentCar = dataStream.readInt();
            GameScreen.carPreset = dataStream.readInt();
            GameScreen.currentPaint = dataStream.readInt();

            if(GameScreen.currentPaint != -1)
                lastPalette = GameScreen.currentPaint;
            for(int i = 0; i < GameScreen.challenges.length; i++)
            {
                GameScreen.challenges[i].active4 = dataStream.readBoolean();
                GameScreen.challenges[i].bestTime2 = dataStream.readInt();
            }

            GameScreen.challengeRow = dataStream.readInt();
            GameScreen.challengeSetStart = dataStream.readInt();
            for(int i = 0; i < GameScreen.ownedCars.length; i++)
                GameScreen.ownedCars[i] = dataStream.readBoolean();

            musicOn = dataStream.readBoolean();
            DemoConfig.savedCounter = dataStream.readInt();
            DemoConfig.savedFlag = dataStream.readBoolean();
            DemoConfig.scoreLimit = dataStream.readInt();
            dataStream.close();

            saveStore.closeRecordStore();
            saveStore = null;
            hasSaveData = true;
            System.gc();
        } else
        {
            hasSaveData = false;
        }
    }
    catch(Exception e)
    {
        hasSaveData = false;
    }
    setProgressAndRepaint(20);

    // DemoConfig.forceEnglish forces EN unless DemoConfig.mode is 2. Otherwise the forced-language
    // property wins, then the saved language. With neither, the language is EN and langDefaulted
    // is set.
    if(DemoConfig.forceEnglish && DemoConfig.mode != 2)
    {
        langDefaulted = false;
        language = "EN";
        langFromSystem = false;
    } else
    {
        String forcedLanguage = midlet.getAppProperty("UNITYFORCELANGUAGE");
        if(forcedLanguage == null)
        {
            langFromSystem = true;
            if(language == null)
            {
                langDefaulted = true;
                forcedLanguage = "EN";
                language = forcedLanguage;
            }
        } else
        {
            language = forcedLanguage;
        }
    }
    DemoConfig.setLanguage(midlet, language);
    setProgressAndRepaint(40);
    // Only the menu text categories are loaded here; mode 2 loads the race ones.
    loadTextData(language, menuTextCategories);
    GameScreen fontSheet;
    try
    {
        fontSheet = new GameScreen(false, false, false, false, false, false, false, false, false, false);
        fontSheet.image = loadImage("menufont.png");
        fontSheet.loadFrames("menufont.dat");

        fontSheet.shiftFrameOffsets(fontSheet.adjustOffset(0, 0, false), fontSheet.addOffset(0, 0));
        fontSheet.enabled = false;
    }
    catch(Throwable e)
    {
        fontSheet = null;
    }

    menuFont = fontSheet;
    setProgressAndRepaint(60);
    // Frame n of the font is the glyph for char n of this string. Its first char is the digit 0,
    // whose frame also gives the space advance and lineHeight.
    charSet = "0123456789'\",()/\\?\u00bf.:!\u00a1+-#%$@\u00a9\u00baABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df\u00c2\u00ca\u00ce\u00d4\u00db\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c4\u00cb\u00cf\u00d6\u00dc\u00d1\u00c7\u00e7abcdefghijklmnopqrstuvwxyz\u00e2\u00ea\u00ee\u00f4\u00fb\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e4\u00eb\u00ef\u00f6\u00fc\u00f1_;\u00ab\u00bb\u201e\u00ae\u2019\u201d\u00a3&\u20ac\u201c";
    font = fontSheet;
    charSpacing = 1;
    lineHeight = fontSheet.frameWidth(0);
    currentScreen = new GameScreen(false, false, false, false, false, false);
    setProgressAndRepaint(80);
    currentScreen.loadAssets();

    // Resource names of the sounds, in the index order that playSound uses.
    String soundNames[] = {
        "title", "start", "go", "select", "nitro", "siren"
    };
    audioCount = soundNames.length;
    soundData = new byte[audioCount][];
    for(int sound = 0; sound < soundNames.length; sound++)
    {
        // Sounds fill the bar from 80 to 100: with six sounds, sound 3 gives 80 + 50 * 20 / 100 =
        // 90.
        setProgressAndRepaint(80 + ((100 * sound) / soundNames.length) * 20 / 100);
        byte bytes[] = null;
        DataInputStream dataInputStream = null;
        try
        {
            short blockSize = 1024;
            String filePath = "/" + soundNames[sound];
            InputStream inputStream = SlicedInputStream.openResourceStream(filePath.getClass(), filePath);
            dataInputStream = new DataInputStream(inputStream);
            Vector bufferList = new Vector();
            byte block[] = new byte[blockSize];

            int bytesRead = 0;
            int currentBufferLength = 0;
            // Reads into 1024-byte blocks, parks each full block in bufferList, then joins them;
            // the first pass adds 0 and only starts the read. A missing resource gives a null
            // stream, an exception, and null data for that sound.
            do
            {
                currentBufferLength += bytesRead;
                if(currentBufferLength == blockSize)
                {
                    currentBufferLength = 0;
                    bufferList.addElement(block);
                    block = new byte[blockSize];
                }
            } while((bytesRead = dataInputStream.read(block, currentBufferLength, blockSize - currentBufferLength)) != -1);
            int bufferCount = bufferList.size();
            // The total is the full blocks plus the partly filled last one: 2 full blocks and 300
            // bytes give 2348.
            bytes = new byte[bufferCount * blockSize + currentBufferLength];
            for(int j = 0; j < bufferCount; j++)
                System.arraycopy((byte[])bufferList.elementAt(j), 0, bytes, j * blockSize, blockSize);

            if(currentBufferLength > 0)
                System.arraycopy(block, 0, bytes, bufferCount * blockSize, currentBufferLength);
        }
        catch(Exception e)
        {
            bytes = null;
        }
        try
        {
            dataInputStream.close();
        }
        catch(Exception e) { }
        soundData[sound] = bytes;
    }

    setProgressAndRepaint(100);
    // With no saved or forced language, the menu opens at state 11 and the splashes are skipped.
    // Otherwise a first run writes a save and the splashes start.
    if(langDefaulted)
    {
        setMode(1);
        currentScreen.setState(11);
    } else
    {
        if(!hasSaveData)
            saveGame();
        setMode(7);
    }
    dialogExpiry = 0;
    dialogLines = null;
    dialogIcon = -1;
    // The particle sheet is loaded once and handed to GameScreen.initPool.
    particles = new GameScreen(false, false, false, false, false, false, false, false, false, false);
    particles.loadSprites("particles.ani", "particles.png", "particles.dat");
    particles.shiftFrameOffsets(particles.camX / 2, particles.activeIndex / 2);
    GameScreen.initPool(particles);
    // Soft key labels sit 2 pixels above one line height from the bottom.
    bottomY = (screenHeight - lineHeight) - 2;
    while(!FF42D.exitRequested)
    {
        long frameStart = System.currentTimeMillis();
        // wasHidden and hiddenFlag are cleared once the canvas is visible again and no return to
        // the menu is pending.
        if(wasHidden && isShown() && !returnToMenu)
        {
            hiddenFlag = false;
            wasHidden = false;
        }
        int codeIdx = keyBufferPos;
        // a '#' followed by four digits enters a code
        checkCode:
        if(keyBuffer[codeIdx] == 35)
        {
            // keyBufferPos points at the oldest of the five codes, so the four after it wrap round
            // the ring: from position 3, the digits are read from 4, 0, 1 and 2. Any non-digit
            // clears the '#' and cancels the check.
            int pos = codeIdx;
            int enteredCode = 0;
            for(int i = 1; i < 5; i++)
            {
                if(pos + i == 5)
                    pos -= 5;
                int digit = keyBuffer[pos + i] - 48;
                if(digit < 0 || digit > 9)
                {
                    keyBuffer[codeIdx] = 0;
                    break checkCode;
                }
                enteredCode = enteredCode * 10 + digit;
            }

            // Code 2005 toggles the frame rate display even when cheats are off. The other codes
            // need cheatsOn, and each entered code is also passed to race when one exists.
            if(enteredCode == 2005)
                cheatMode = !cheatMode;
            if(cheatsOn)
            {
                if(enteredCode == 6736)
                {
                    GameScreen.cheatActive = true;
                    GameScreen.completeAllRaces();
                }
                if(enteredCode == 9473)
                {
                      DemoConfig.applyCheat9473();
                }
                if(enteredCode == 2277)
                    GameScreen.unlockAllCars();
                if(enteredCode == 2274)
                    GameScreen.addCheatMoney();
                if(enteredCode == 7668)
                    cheatScore += 1000;
                if(enteredCode == 9376)
                    cheatScore = 0;
                if(race != null)
                    race.applyCheatCode(enteredCode);
            }
            // Clearing the '#' stops the same entry from firing again on the next pass.
            keyBuffer[codeIdx] = 0;
        }
        // Dispatches by mode: 1 runs menu input; 0 runs the race, or once the canvas was hidden
        // saves the race's labels and opens page 4; 6 ends the app; 7 steps the splashes.
        if(gameMode != 1)
        {
            if(gameMode != 0)
            {
                if(gameMode != 6)
                {
                    if(gameMode == 7)
                    {
                        int splashTime;
                        // Splash 2 lasts 10000 ms of gameTime and the others 3000, unless a key is
                        // pressed first; index -1 advances at once to 0.
                        if(splashIndex == 2)
                            splashTime = 10000;
                        else
                            splashTime = 3000;
                        boolean keyHit = false;
                        for(int i = 0; i < keyPressed.length; i++)
                            if(keyPressed[i])
                            {
                                keyPressed[i] = false;
                                keyHit = true;
                            }
                        // end splash screen
                        if(keyHit || splashIndex == -1 || splashStart != -1 && (int)gameTime - splashStart > splashTime)
                        {
                            splashIndex++;
                            if(splashIndex == 3)
                            {
                                splashImage = null;
                                logoImage = null;
                                System.gc();
                                setMode(1);
                                currentScreen.setState(1);
                            } else
                            {
                                splashImage = loadImage(splashNames[splashIndex]);
                                // Only the third splash has a logo.
                                logoImage = splashIndex != 2 ? null : loadImage("logo.png");
                                splashStart = (int)gameTime;
                            }
                        }
                    }
                } else
                {
                    stopPlayer();
                    midlet.destroyApp(true);
                }
            } else
            if(returnToMenu)
            {
                stopPlayer();
                race.saveSoftKeyLabels();
                startMode(4);
            } else
            {
                race.handleKeys();
                race.update();
            }
        } else
        {
            currentScreen.handleMenuInput();
        }
        // Mode 2 reloads only the raceTextCategories text categories, then moves on to mode 3.
        if(gameMode == 2)
        {
            race.routeId = 0;
            setMode(3);
            loadTextData(language, raceTextCategories);
        }
        if(gameMode == 3)
        {
            if(currentScreen != null)
            {
                currentScreen.releaseView();
                currentScreen = null;
                System.gc();
            }
            // Mode 3 releases the current screen and waits for race.loadNextStep. If the
            // canvas was hidden, it enters mode 5 through startMode instead.
            if(!returnToMenu)
            {
                // loadNextStep returns true when loading is done. The race then starts at once, or
                // with pendingSkip set it waits in mode 4 with label 34 on the left.
                if(race.loadNextStep())
                    if(pendingSkip)
                    {
                        setMode(4);
                        setSoftKeyLabels(34, 1000);
                    }
                    else
                        setMode(0);
            } else
            {
                stopPlayer();
                startMode(5);
                resumePending = true;
            }
        }
        // In mode 4, a fresh press of key index 1 starts the race and resets its start time.
        if(gameMode == 4 && takeKey(1))
        {
            setMode(0);
            GameScreen.resetStartTime();
        }
        // Mode 5 drops the race. When releaseAll returns true, it builds a new current
        // screen and reloads the menuTextCategories texts.
        if(gameMode == 5)
        {
            overlayActive = false;
            boolean released = race.releaseAll();
            race = null;
            if(released)
            {
                setMode(1);
                currentScreen = new GameScreen(false, false, false, false, false, false);
                currentScreen.loadAssets();
                loadTextData(language, menuTextCategories);
                currentScreen.setState(nextState);
            }
        }

        // Keys released during the frame lose all their flags only now, after the mode logic has
        // seen them.
        for(int i = 0; i < keyPressed.length; i++)
            if(keyReleased[i])
            {
                keyPressed[i] = false;
                keyReleased[i] = false;
                keyRepeated[i] = false;
            }

        repaint();
        serviceRepaints();
        frameCount++;
        // fpsAccumTime sums frameDelta before clamping. Each time more than 1000 ms has passed,
        // fps becomes frames times 1000 over that time, so 48 frames in 1020 ms give 47.
        int dtms = (int)(fpsAccumTime - lastFpsTime);
        if(dtms > 1000)
        {
            fps = (frameCount - lastFpsFrame) * 1000 / dtms;
            lastFpsTime = fpsAccumTime;
            lastFpsFrame = frameCount;
        }
        // Sleeps for the rest of a 20 ms frame; slower frames do not sleep.
        long sleepTime = 20 - (System.currentTimeMillis() - frameStart);
        if(sleepTime > 0L)
            try
            {
                Thread.sleep(sleepTime);
            }
            catch(InterruptedException e) { }
        // On the first pass lastFrameTime is 0, so frameDelta keeps its earlier value.
        if(lastFrameTime != 0L)
            frameDelta = System.currentTimeMillis() - lastFrameTime;
        fpsAccumTime += frameDelta;
        // Clamping to 150 ms keeps one long frame from moving gameTime far ahead; fpsAccumTime has
        // already taken the raw value.
        if(frameDelta > 150L)
            frameDelta = 150L;
        // gameTime advances only while timerRunning, which hideNotify and startMode clear.
        if(timerRunning)
            gameTime += frameDelta;
        lastFrameTime = System.currentTimeMillis();
    }
    // Leaving the loop tells the platform that the MIDlet is finished.
    midlet.notifyDestroyed();
}
}
