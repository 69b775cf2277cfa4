package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
    private static final String[] cityNames = {"la", "la_spr", "santafe", "santafe_spr", "batonrouge", "batonrouge_spr", "miami", "miami_spr"};
    private static final int[] replayTextIds = {317};
    private static final String[] assetNames = {"LAtut", "LAtut", "LAint_spr", "LAint", "LAint", "LAint_spr", "SFint", "SFint", "LAint_spr", "BRint", "BRint", "LAint_spr", "FCint", "FCint", "LAint_spr"};
    // The game's own tables were hidden; these plain placeholder values only let each job run.
    private static final int[][] introScript = {{312, 1}, {313, -2}, {0, 0}, {314, 1}, {0, 0}, {315, -2}, {0, 0}};
    public static final int[] carNameIds = {0, 1, 2, 3, 4, 5};
    public static final boolean[] ownedCars = new boolean[6];
    public static final int[][] challengeRivalsB = {{0, -1, 0}, {0, -1, 0}, {0, -1, 0}};
    public static final int[][] challengeRivalsC = {{0, -1, 0}, {0, -1, 0}, {0, -1, 0}};
    public static final int[][] challengeRivalsD = {{0, -1, 0}, {0, -1, 0}, {0, -1, 0}};
    public static final int[][] mapPlayerCars = {{0, -1, 0}, {0, -1, 0}, {0, -1, 0}, {0, -1, 0}, {0, -1, 0}, {0, -1, 0}, {0, -1, 0}, {0, -1, 0}, {0, -1, 0}};
    // Rows: {0 race, map flags, group (-1 step, 0 free, n round n), preset, name, portrait} |
    // {2 scene, subtype, text, portraits} | {3 city, title, money to go on}. Placeholders too.
    public static final int[][] stageTable = {
            {0, 1, -1, 0, 170, 0}, {2, 2, 200, 0x10, 0, 0},
            {3, 55, 400, 0, 0, 0}, {0, 129, 0, 5, 171, 1}, {0, 129, 0, 6, 172, 1}, {2, 3, 201, 0x21, 0, 0},
            {0, 129, 1, 8, 173, 2}, {0, 129, 1, 9, 174, 2}, {2, 4, 202, 0x32, 0, 0}, {2, 1, 203, 0x43, 0, 0},
            {0, 2, -1, 1, 175, 3},
            {3, 56, 2000, 0, 0, 0}, {0, 130, 0, 10, 176, 4}, {0, 130, 1, 7, 177, 5}, {0, 130, 1, 15, 178, 5},
            {0, 130, 2, 13, 179, 5}, {0, 130, 2, 19, 180, 5}, {2, 5, 204, 0, 0, 0}, {0, 3, -1, 2, 181, 6},
            {3, 57, 10000, 0, 0, 0}, {0, 131, 0, 20, 182, 7}, {0, 131, 1, 25, 183, 7}, {0, 4, -1, 3, 184, 8},
            {3, 58, 20000, 0, 0, 0}, {0, 132, 0, 31, 185, 9}, {0, 132, 1, 39, 186, 9}, {0, 5, -1, 4, 187, 10},
            {2, 6, 205, 0, 0, 0}};
    public static final int[][] careerRivalsA = {{0, -1, 0}, {0, -1, 0}, {0, -1, 0}};
    public static final int[][] careerRivalsB = {{0, -1, 0}, {0, -1, 0}, {0, -1, 0}};
    public static final int[][] careerRivalsC = {{0, -1, 0}, {0, -1, 0}, {0, -1, 0}};
    public static final int[][] careerRivalsD = {{0, -1, 0}, {0, -1, 0}, {0, -1, 0}};
    public static final int[][] careerRivals = {{0, -1, 0}, {0, -1, 0}, {0, -1, 0}, {0, -1, 0}, {0, -1, 0}, {0, -1, 0}, {0, -1, 0}, {0, -1, 0}};
    public static final int[] careerRival = {0, -1, 0};
    public static final int[][] trafficCars = {{0, -1}, {0, -1}, {0, -1}, {0, -1}, {0, -1}};
    public static final int[][] cityTrafficCars = {{0, -1}, {0, -1}, {0, -1}, {0, -1}};
    // Rows: {3 city, title} | {0 challenge, map flags, category 0..3, preset, name}. Placeholders.
    public static final int[][] challengeTable = {
            {3, 55, 0, 0, 0}, {0, 129, 0, 12, 0}, {0, 129, 1, 13, 0}, {0, 129, 2, 14, 190}, {0, 129, 2, 15, 191},
            {0, 129, 3, 0, 0}, {0, 129, 3, 1, 0}, {0, 129, 3, 2, 0},
            {3, 56, 0, 0, 0}, {0, 130, 0, 16, 0}, {0, 130, 1, 17, 0}, {0, 130, 2, 18, 192}, {0, 130, 3, 3, 0},
            {3, 57, 0, 0, 0}, {0, 131, 0, 21, 0}, {0, 131, 1, 22, 0}, {0, 131, 2, 23, 193}, {0, 131, 3, 6, 0},
            {3, 58, 0, 0, 0}, {0, 132, 0, 26, 0}, {0, 132, 1, 27, 0}, {0, 132, 2, 28, 194}, {0, 132, 3, 9, 0}};
    public static final int[][] challengeRivalsA = {{0, -1, 0}, {0, -1, 0}, {0, -1, 0}};
    public static final int TRAIL_MAX_GAP = 262144;
    public static final int TRAIL_MIN_GAP = 65536;
    public int[] facing;
    private static GameScreen resprayPreview;
    private static GameScreen carPreview;
    private static int paintCount;
    private static int lastRaceType;
    private static GameScreen[] effectSprites = new GameScreen[20];
    private static int[] effectVelX = new int[20];
    private static int[] activeSlots = new int[20];
    private static GameScreen arrowSheet;
    private static String[] effectNames = new String[20];
    private static int[] effectModes = new int[20];
    private static int[] effectAccel = new int[20];
    private static int[] effectPriorities = new int[20];
    private static int[] effectVelY = new int[20];
    private static int replayMessage;
    private static int moveIndex = -1;
    private static int stepCount;
    private static int replayX;
    private static int camLagY;
    private static int replayY;
    private static int camLagX;
    public static int screenWidth;
    // Set by the first run and by 556 (skip the online service), cleared by 553; hides item 1001.
    public static boolean optionEnabled;
    // Read only by GameCanvas.mapMode: a page asked for while it is true passes the trial gate.
    // The game never sets it; the online module does, just to show its own answer page (57).
    public static boolean demoMode;
    public static int screenHeight;
    public static int cellW;
    public static int cellH;
    public static boolean heatMaxed;
    public static GameScreen[] nitroSprites;
    public static int flags;
    public static int mapFlags;
    public static GameScreen nitroSheet;
    public static GameScreen portraits;
    public static int currentIndex;
    public static boolean cheatActive;
    public static boolean paused;
    public static boolean lapRaceBriefed;
    public static boolean cameraFrozen;
    public static GameScreen currentMap;
    public static int challengeRow;
    public static Image minimapImage;
    public static int messageX;
    public static int introRow;
    public static int money;
    public static int challengeSetStart;
    public static GameScreen[] careerRaces;
    public static boolean singleRaceBriefed;
    public static int gameState;
    public static boolean careerRaceBriefed;
    public static int halfViewWidth;
    public static int menuOpenTime;
    public static int carPreset;
    public static GameScreen[] challenges;
    public static int viewBottom;
    public static String customText;
    public static int messageWidth;
    public static int raceEndTime;
    public static int viewTop;
    public static int[] sharedBuffer;
    public static int halfViewHeight;
    public static int heat;
    public static int previousBest;
    public static int gameMode;
    public static int levelSlot;
    public static int currentCar;
    public static Vector entities;
    public static int dashHeight;
    public static int chosenIndex;
    public static int lastCareerRace;
    public static int currentPaint;
    public static int centerY;
    public static int startTime;
    public static int cachedPreset;
    public static int waypointRadius;
    public static int countdown;
    public static int lastTime;
    public static int introStep;
    public static int level;
    public static int scaleX = 1;
    public static int fixedScaleX;
    public static int scaleY = 1;
    public static int sharedIndex;
    public static int sharedOffset;
    public static int minimapY;
    public static int fixedScaleY;
    public static int minimapMarkers;
    public static int cameraX;
    public static int minimapX;
    public static int startIndex;
    public static int currentRound;
    public static int panX;
    public static int panY;
    public static int cameraY;
    private Image background;
    private Image centerImage;
    private GameScreen spriteSheet;
    private short gridColumns;
    private short gridRows;
    private short blockDefCount;
    private short headerFlags;
    private short blockColumns;
    private short blockRows;
    private short blockShift;
    private short columnMask;
    private short rowMask;
    private short cellColumns;
    private short cellTilesX;
    private short cellTilesY;
    private short cellShift;
    private byte[] tileData;
    private boolean skidding;
    private int adjustX;
    private int adjustY;
    private int[][] skidX;
    private int[][] skidY;
    private boolean[] fadingOut;
    private GameScreen[] children;
    private int[] skidKind;
    private int skidSlot;
    private int lastFadeTime;
    private boolean marksLaid;
    private GameScreen arrowCopy;
    private short[] sectionOffsets;
    private short[] pathData;
    private byte[] cellData;
    private byte[] tileFlags;
    private short frameCount;
    private short nameCount;
    public int alpha;
    public int tileWidth;
    public boolean checksFinishLine;
    public boolean finished;
    public int gear;
    public boolean countsLaps;
    public int nearestWaypoint;
    public int waypointIndex;
    public int waypointDistance;
    public GameScreen parent;
    public Image image;
    public boolean goingBackward;
    public int lapCount;
    public int lapsDone;
    public int collected;
    public boolean checksCheckpoints;
    public boolean checkpointsDone;
    public boolean[] checkpointPassed;
    public boolean dead;
    public boolean active;
    public boolean closed;
    public boolean failed;
    public int bestLapTime;
    public boolean atGoal;
    public boolean collidable;
    public GameScreen playerCar;
    public String[] names;
    public int frameIndex2;
    public boolean active4;
    public int flagMask;
    public String label;
    public int currentRow;
    public int contactCount;
    public int bestTime2;
    public short blockCount;
    public int camX;
    public short polygonCount;
    public int[][] colorTable;
    public short[] tileNormals;
    public short[] cellTable;
    public int anchorY2;
    public byte[] frameData;
    public byte[] nextSlot;
    public int[] bufferS;
    public byte[] prevSlot;
    public int[] bufferT;
    public short[] cellSizes;
    public boolean enabled;
    public short[] cellCosts;
    public short[] cellLinks;
    public short[] cellIndex;
    public byte[] cellMasks;
    public GameScreen[] slotAnims;
    public int[] cellOrder;
    public boolean animating;
    public int baseValue;
    public int cellDensity;
    public int cellWeight;
    public int accelSpeed;
    public int cellTimer;
    public int speed;
    public int cellPenalty;
    // Characters a line on the online pages 44 and 47 (not cellPenalty: the menu keeps its
    // respray choice there); the online module sets it.
    public int onlineWidth;
    public int anchorX2;
    public int anchorYAlt;
    public int altitude;
    public int boostedHp;
    public int routeId;
    public boolean activated;
    public boolean accelerating;
    public int cellSlot;
    public int cellTier;
    public int accum;
    public boolean escaped;
    public boolean caught;
    public int activeIndex;
    public boolean forceWin;
    public int cellValue;
    public int bonus;
    public String[] cellLabels;
    public GameScreen[] opponents;
    public int[][] cellPairs;
    public GameScreen[] traffic;
    public boolean speedForced;
    public short[] actorLinks;
    public GameScreen[] auxUnits;
    public int linkPercent;
    public GameScreen linked;
    public boolean offscreen;
    public int carType;
    public int baseY;
    public GameScreen trackMap;
    public boolean isCar;
    public int tileHeight;
    public int cursor;
    public boolean drawn;
    public boolean emitsSmoke;
    public boolean hasTyreSmoke;
    public boolean hasHoodSmoke;
    public boolean hasSparks;
    public boolean hasSkidMarks;
    public int frontGripAlong;
    public int frontGripAcross;
    public int rearGripAlong;
    public int rearGripAcross;
    public int[] baseVector;
    public int[] frontPoint;
    public int[] rearVelocity;
    public int[] frontVelocity;
    public int[] bounds;
    public int[] barPercents;
    public int bonusA;
    public int bonusB;
    public int prevMidX;
    public int prevMidY;
    public int bonusC;
    public int skidStartTime;
    public int splitTime;

    public int posX;
    public int posY;
    // Start phase of a new car's sprite animation, so cars do not blink in step (updateAnimFrame).
    static class AngleTable {
        static int next() {
            return Rand.nextInt(1024);
        }
    }
    // Police settings of the current preset, written by applyPreset.
    static class Bone {
        static int limitBonus, limitBonus2, timeLimit, timeStep, scaleFactor;
    }
    // GameCanvas sprite slot of the car's sheet, set by loadSpriteSet.
    public int spriteSlot;
    // Race position, 1 for the leader; updateRanks recomputes it.
    public int rank;
    // Index of the route point the actor drives to.
    public int targetPoint;
    public int behaviour;
    public boolean mirrored;
    // Index of the state byte, in the map's cellData, of the cell that spawned this traffic actor.
    public int spawnCell;
    // Point a traffic car spawned without a route drives to (behaviours -2 and -3).
    public int destX;
    public int destY;
    public boolean waiting;
    /** Actor state, set by setMode; parked actors are put in state 1. */
    public int state;
    /** Set on an auxiliary unit to release it into the race. */
    public boolean triggered;
    /** An opponent with useLimit keeps within limit. */
    public boolean useLimit;
    public int limit;
    /** Dashboard status icons of the player's car, 0 to 2, or 3 to blink. */
    public int firstIconState;
    public int secondIconState;
    public int thirdIconState;


    public GameScreen()
    {
        this(false);
        isCar = true;
        baseVector = new int[2];
        frontPoint = new int[] { 0x10000 /*65536*/, 0 };
        rearVelocity = new int[2];
        frontVelocity = new int[2];
        facing = new int[2];
        cellOrder = new int[2];
        bounds = new int[12];
        barPercents = new int[12];
        skidStartTime = -1;
    }


    // Recomputes the front point from the facing, and splits forces and motion along the facing
    private void updateAxes() {
        // Facing is fixed point with 256 as one, so the front point lands facing*256 units from
        // the rear point; facing (256, 0) puts it 65536 units ahead along x.
        FixedMath.copy(frontPoint, facing);
        FixedMath.multiply(frontPoint, 65536);
        FixedMath.divide(frontPoint, 256);
        FixedMath.add(frontPoint, baseVector);
        // Only the force's component along the facing is kept; its sideways part is dropped.
        int forceAlong = FixedMath.dot(rearVelocity, facing) / 256;
        int[] forceProjection = new int[2];
        FixedMath.copy(forceProjection, facing);
        FixedMath.multiply(forceProjection, forceAlong);
        FixedMath.divide(forceProjection, 256);
        int motionAlong = FixedMath.dot(frontVelocity, facing) / 256;
        int[] motionProjection = new int[2];
        FixedMath.copy(motionProjection, facing);
        FixedMath.multiply(motionProjection, motionAlong);
        FixedMath.divide(motionProjection, 256);
        // The sideways part of motion must be taken before motion is overwritten below. The result
        // keeps the old sideways motion and replaces the forward motion with the forward force.
        int[] lateral = new int[2];
        FixedMath.copy(lateral, frontVelocity);
        FixedMath.subtract(lateral, motionProjection);
        FixedMath.copy(frontVelocity, forceProjection);
        FixedMath.add(frontVelocity, lateral);
    }


    public static void setSharedBuffer(int[] sharedBuffer, int sharedIndex, int sharedOffset) {
        GameScreen.sharedBuffer = sharedBuffer;
        GameScreen.sharedIndex = sharedIndex;
        GameScreen.sharedOffset = sharedOffset;
    }


    public void releaseView() {
        GameCanvas.titleImage = null;
        resprayPreview = null;
        carPreview = null;
    }


    private void storePhase() {
        heat = alpha;
    }


    public static void addCheatMoney() {
        money += 1000;
    }


    public static void resetStartTime() {
        startTime = GameCanvas.getGameTime();
    }


    public static int getRaceLeftLabelId() {
        return 42;
    }


    public static int getRaceRightLabelId() {
        return 1000;
    }


    public final int getCenterY() {
        // The shift applies to the sum, giving the midpoint rounded toward negative infinity.
        return frontPoint[1] + baseVector[1] >> 1;
    }


    public final int getCenterX() {
        return frontPoint[0] + baseVector[0] >> 1;
    }


    public static int getSectionPrice() {
        return stageTable[startIndex][2];
    }


    public static int getSectionTitleId() {
        return stageTable[startIndex][1];
    }


    public static int getChallengeSetTitleId() {
        return challengeTable[challengeSetStart][1];
    }


    private final int frameDataX(int index) {
        // Each cell frame owns six consecutive entries in the slot tables.
        return GameCanvas.slotPointX[spriteSlot][tileHeight * 6 + index];
    }


    private final int frameDataY(int index) {
        return GameCanvas.slotPointY[spriteSlot][tileHeight * 6 + index];
    }


    public GameScreen getChild(int index) {
        return children[index];
    }


    public int frameHeight(int index) {
        return cellCosts[index];
    }


    public int frameWidth(int index) {
        return cellSizes[index];
    }


    public static int getPointY(int section, int point) {
        return toScreenY(tileYOf(section, point));
    }


    public static int getPointX(int section, int point) {
        return toScreenX(tileXOf(section, point));
    }


    public final int distanceSquared(int sectionId, int point) {
        int section = findActiveSection(sectionId);
        // Coordinates are divided by the scale before squaring, which keeps the sum smaller.
        int pointX = tileXOf(section, point) / scaleX;
        int pointY = tileYOf(section, point) / scaleY;
        int centerX = getCenterX() / scaleX;
        int centerY = getCenterY() / scaleY;
        return (centerX - pointX) * (centerX - pointX) + (centerY - pointY) * (centerY - pointY);
    }


    // The top two bits of each waypoint are joined into one value
    public int heightAt(int section, int point) {
        // Each point uses two shorts after a two-entry section header. The low 14 bits are a tile
        // coordinate. The top two bits of X give bits 0-1 and those of Y give bits 2-3 of a value
        // from 0 to 15, so X 0x8005 and Y 0x4003 give 2 | 4 = 6.
        int base = section + point * 2 + 2;
        return (pathData[base] & 0xc000) >> 14 | (pathData[base + 1] & 0xc000) >> 12;
    }


    public int waypointX(int section, int point) {
        // Returns the tile's centre pixel: tile 3 with tileWidth 16 gives 3*16 + 8 = 56.
        return (pathData[section + point * 2 + 2] & 0x3fff) * tileWidth + (tileWidth >> 1);
    }


    public int waypointY(int section, int point) {
        return (pathData[section + point * 2 + 3] & 0x3fff) * tileHeight + (tileHeight >> 1);
    }


    public int addOffset(int value, int index) {
        return value + cellTable[index];
    }


    public int tileIdAt(int px, int py) {
        if (px >= 0 && py >= 0 && px < cursor && py < bestTime2) {
            // Row-major lookup. The mask turns the signed byte into 0..255, which leaves -1 free
            // to mean out of range.
            int cell = px / tileWidth + py / tileHeight * gridColumns;
            return tileData[cell] & 0xff;
        }
        return -1;
    }


    // The map is stored in blocks: first the block number, then the tile inside the block
    public int tileValueAt(int px, int py) {
        if (px >= 0 && py >= 0 && px < cursor && py < bestTime2) {
            int column = px / tileWidth;
            int row = py / tileHeight;
            // blockShift and the masks apply to columns and rows alike. With shift 2, masks 3 and
            // blockColumns 4, column 9 row 6 gives innerX 1, blockX 2, inner row offset 8 and block
            // index gridColumns + 2.
            int innerX = column & columnMask;
            int blockX = column >> blockShift;
            int innerRowOffset = (row & rowMask) * blockColumns;
            int blockIndex = (row >> blockShift) * gridColumns + blockX;
            // The first part of tileData holds one block number per block, and bufferT maps that
            // number to where the block's cells start in the same array.
            byte block = tileData[blockIndex];
            return tileData[bufferT[block & 0xff] + innerRowOffset + innerX] & 0xff;
        }
        return -1;
    }


    private static void applySharedBuffer(GameScreen screen) {
        // Only screens configured after a shared buffer is set receive it. This overwrites their
        // tileBuffer, siblingIndex and startOffset, and sets maxValue to -1.
        if (sharedBuffer != null) {
            screen.setTileBuffer(sharedBuffer, sharedIndex, sharedOffset, -1);
        }
    }


    public static void addEntity(GameScreen actor) {
        if (entities == null) {
            entities = new Vector();
        }
        // Keeps each actor once; contains compares with equals.
        if (!entities.contains(actor)) {
            entities.addElement(actor);
        }
    }


    public static String truncate(String text, int maxLength) {
        if (text.length() > maxLength) {
            StringBuffer buffer = new StringBuffer(text);
            // The result is maxLength + 1 characters long, so 10 characters with maxLength 6
            // become 4 characters plus "...". A maxLength below 2 makes setLength throw.
            buffer.setLength(maxLength - 2);
            buffer.append("...");
            return buffer.toString();
        }
        return text;
    }


    private void showCarPreview() {
        // Dropping the old carPreview and collecting before allocating lets the old carPreview's memory be
        // reclaimed first.
        carPreview = null;
        System.gc();
        carPreview = new GameScreen(1);
        int textId = 1000;
        carPreview.loadSpriteSet(altitude, -1, -1);
        // 296 replaces the default 1000 only when this value's flag is set and it was not the last
        // one shown.
        if (ownedCars[altitude] && currentCar != altitude) {
            textId = 296;
        }
        GameCanvas.setSoftKeyLabels(textId, 35);
    }


    public static void completeAllRaces() {
        if (currentIndex == 0) {
            seekNextSection(false);
        }
        // Type 0 rows unlock the city named in column 3. If several rows are type 3, the last in
        // table order sets money.
        for (int i = 0; i < stageTable.length; i++) {
            if (stageTable[i][0] != 0) {
                if (stageTable[i][0] == 3) {
                    money = stageTable[i][2];
                }
            } else {
                careerRaces[stageTable[i][3]].active4 = true;
            }
        }
        for (int i = 0; i < challengeTable.length; i++) {
            if (challengeTable[i][0] == 0) {
                challenges[challengeTable[i][3]].active4 = true;
            }
        }
    }


    public static void clearSlots() {
        // Assumes activeSlots holds at least 20 entries; -1 marks a free slot.
        for (int i = 0; i < 20; i++) {
            activeSlots[i] = -1;
        }
    }


    public static void unlockAllCars() {
        for (int i = 0; i < ownedCars.length; i++) {
            ownedCars[i] = true;
        }
    }


    // Finds the next free sprite after the current link
    private void selectNext(GameScreen[] sprites) {
        if (sprites != null) {
            int index = 0;
            // If linked is not in sprites, the search starts again at 0. If linked is the last
            // entry, nothing is picked and linked ends null. Every entry must be non-null.
            if (linked != null) {
                for (int i = 0; i < sprites.length; i++) {
                    if (sprites[i] == linked) {
                        index = i + 1;
                    }
                }
            }
            linked = null;
            for (; index < sprites.length; index++) {
                if (sprites[index].isActive()) {
                    linked = sprites[index];
                    return;
                }
            }
        } else {
            linked = null;
        }
    }


    public void loadTraffic(int count) {
        if (count > 0) {
            int row;
            int[][] table;
            // Bit 0x80 of mapFlags picks cityTrafficCars. The low nibble is a 1-based row, so it must be
            // at least 1.
            if ((mapFlags & 0x80) == 0) {
                row = (mapFlags & 0xf) - 1;
                table = trafficCars;
            } else {
                row = (mapFlags & 0xf) - 1;
                table = cityTrafficCars;
            }
            int index = 0;
            int[] coords = table[row];
            traffic = new GameScreen[count];
            // The first coords.length/2 sprites load their own sheet and palette pair, and each
            // later sprite shares the sprite of sprite 2*pair, which is always created before it.
            // With 3 pairs, sprites 3, 4 and 5 follow 0, 2 and 4.
            for (; index < traffic.length; index++) {
                traffic[index] = new GameScreen(3);
                int pairs = coords.length / 2;
                int pair = index % pairs;
                if (index < pairs) {
                    traffic[index].loadSpriteSet(coords[2 * pair], coords[2 * pair + 1], -1);
                } else {
                    traffic[index].copySpriteSet(traffic[2 * pair], -1);
                }
            }
        }
    }


    public static int drawStringRows(Graphics graphics, String[] lines, int x, int y, int anchor) {
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] != null) {
                    GameCanvas.drawTextAligned(graphics, lines[i], x, y, anchor);
                    // Null lines are skipped without advancing y. The returned y is one pitch
                    // below the last drawn line.
                    y = y + GameCanvas.lineHeight + 3;
                }
            }
        }
        return y;
    }


    public boolean findOpenTile() {
        // Scans the free point list from the end and reacts only to the first point found more
        // than 15 pixels outside the view.
        for (int index = getSectionLength(-2) - 1; index >= 0; index--) {
            int px = tileXOf(-2, index);
            int py = tileYOf(-2, index);
            if (!inBounds(px, py, 15)) {
                handleEvent(40, px, py, 0, 0, 0);
                return true;
            }
        }
        return false;
    }


    public int adjustOffset(int offset, int index, boolean reversed) {
        if (enabled) {
            if (reversed) {
                // Reversed placement also subtracts the frame's width, so the frame ends at the
                // offset.
                return offset - actorLinks[index] - cellSizes[index];
            }
            return offset + actorLinks[index];
        }
        return offset;
    }


    public final int directionIndex() {
        // slotBearingCos is scanned until an entry is at or below the heading, capped at half the slot
        // count. A negative x facing mirrors the index, so with 16 slots, index 3 becomes 13.
        // Index 0 is never mirrored.
        int heading = -facing[1];
        int half = GameCanvas.slotDirections[spriteSlot] / 2;
        int index = 0;
        while (true) {
            if (index >= half) {
                index = half;
                break;
            }
            if (GameCanvas.slotBearingCos[spriteSlot][index] <= heading) {
                break;
            }
            index++;
        }
        if (facing[0] < 0 && index > 0) {
            return GameCanvas.slotDirections[spriteSlot] - index;
        }
        return index;
    }


    public static int nextStageIndex() {
        // Yields the next stage only if it exists, is type 2 and has subtype 2, 4 or 6; otherwise
        // -1.
        if (currentIndex != stageTable.length - 1 && stageTable[currentIndex + 1][0] == 2
                && (stageTable[currentIndex + 1][1] == 2 || stageTable[currentIndex + 1][1] == 4
                        || stageTable[currentIndex + 1][1] == 6)) {
            return currentIndex + 1;
        }
        return -1;
    }


    public static int currentStageType() {
        if (stageTable[currentIndex][0] == 2) {
            return stageTable[currentIndex][1];
        }
        return -1;
    }


    public static int currentLevelCode() {
        if (getActiveState() == 0) {
            return currentRacer().currentRow;
        }
        return -1;
    }


    public static void refreshMap() {
        if (currentMap != null) {
            currentMap.updateView(true, false);
        }
    }


    public final void checkPassed(int sectionId, int point) {
        int section = findActiveSection(sectionId);
        // Once the centre's y reaches the point's y or goes below it, finished is set, and nothing
        // here clears it.
        if (section != -1 && getCenterY() <= tileYOf(section, point)) {
            finished = true;
        }
    }


    public void setMenuRange(int startOffset, int endOffset) {
        this.anchorY2 = startOffset;
        this.currentRow = endOffset;
        baseValue = this.currentRow - this.anchorY2;
        // The row pitch of lineHeight + 3 matches drawStringRows, so cellWeight counts the rows
        // that fit in endOffset - startOffset.
        cellDensity = GameCanvas.lineHeight + 3;
        cellWeight = baseValue / cellDensity;
    }


    public void setPosition(int drawX, int drawY) {
        this.contactCount = drawX;
        this.tileHeight = drawY;
    }


    public void setCar(int car, int preset) {
        this.camX = car;
        this.alpha = preset;
    }


    public final void setLink(GameScreen linked, int linkPercent) {
        this.linkPercent = linkPercent;
        this.linked = linked;
    }


    public boolean setTileBuffer(int[] tileBuffer, int siblingIndex, int startOffset, int maxValue) {
        this.bufferT = tileBuffer;
        this.activeIndex = siblingIndex;
        this.anchorY2 = startOffset;
        this.boostedHp = maxValue;
        return true;
    }


    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9) {
        currentMap = new GameScreen(false, false, false, false, false, false, false, false);
    }


    public GameScreen(int gameMode, int flags) {
        this(false);
        camX = 42;
        bonus = 1000;
        cachedPreset = -1;
        GameScreen.gameMode = gameMode;
        mapFlags = flags;
        // This instance is discarded; it is built only for its constructor, which replaces the
        // static currentMap.
        new GameScreen(false, false, false, false, false, false, false, false, false);
    }


    public static void enterSegment(int textId, int side) {
        drawPortraitStrip(textId, side);
        GameCanvas.setRunning(true);
        GameCanvas.setSoftKeyLabels(34, 1000);
        GameCanvas.setDialogLocked(false);
    }


    public void setTimestamp(int timestamp) {
        this.cellSlot = timestamp;
        applySharedBuffer(this);
    }


    public final void setAnimOffset(int delay) {
        frameIndex2 = GameCanvas.getGameTime() + delay;
        closed = true;
    }


    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10) {
        enabled = true;
        active4 = true;
    }


    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {}


    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11) {}


    public GameScreen(boolean flag1) {}


    public GameScreen(String label) {
        this.label = label;
        anchorY2 = 100;
    }


    public GameScreen(GameScreen sheet) {
        this.spriteSheet = sheet;
        activeIndex = -1;
        frameIndex2 = -1;
        bestTime2 = -1;
        anchorY2 = -1;
        currentRow = -1;
        cursor = -1;
        alpha = -1;
    }


    public GameScreen(boolean flag1, boolean flag2) {
        cellPairs = null;
        cellOrder = new int[25];
        cursor = -1;
    }


    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8) {
        // Room for 64 frames, and cellOrder holds accum x,y pairs.
        nextSlot = new byte[64];
        prevSlot = new byte[64];
        cellSizes = new short[64];
        cellCosts = new short[64];
        cellLinks = new short[64];
        cellIndex = new short[64];
        cellMasks = new byte[64];
        slotAnims = new GameScreen[64];
        enabled = true;
        accum = 10;
        cellOrder = new int[accum * 2];
        bounds = new int[80];
        barPercents = new int[10];
    }


    public GameScreen(int kind, int mapMask, int startSection, int extent) {
        tileWidth = 99;
        camX = -1;
        this.currentRow = kind;
        this.baseY = mapMask;
        tileWidth = startSection;
        if (this.currentRow == 2) {
            flagMask = 1;
        }
        this.cursor = extent;
        colorTable = new int[5][];
        barPercents = new int[5];
        bufferS = new int[5];
    }


    public void configureCell(int cellHeight, int opponentLimit, int timeLimit, int prize) {
        this.tileHeight = cellHeight;
        this.cellTier = opponentLimit;
        this.cellValue = timeLimit;
        this.bonus = prize;
        applySharedBuffer(this);
    }


    public void configureCapacity(int pointCapacity, int route, int timeLimit, int prize) {
        this.accum = pointCapacity;
        this.routeId = route;
        this.cellValue = timeLimit;
        this.bonus = prize;
        applySharedBuffer(this);
    }


    public void configureRange(int checkpointRule, int route, int timeLimit, int prize) {
        this.contactCount = checkpointRule;
        this.routeId = route;
        this.cellValue = timeLimit;
        this.bonus = prize;
        applySharedBuffer(this);
    }


    public void configureStyle(int route, int laps, int prize) {
        this.routeId = route;
        this.flagMask = laps;
        this.bonus = prize;
        applySharedBuffer(this);
    }


    public void configureText(int route, int prize) {
        this.routeId = route;
        this.bonus = prize;
        applySharedBuffer(this);
    }


    public void saveSoftKeyLabels() {
        camX = GameCanvas.leftLabelId;
        bonus = GameCanvas.rightLabelId;
    }


    public void restoreSoftKeyLabels() {
        GameCanvas.setSoftKeyLabels(camX, bonus);
    }


    private void resetState() {
        activated = false;
        accelerating = false;
        boostedHp = anchorYAlt;
    }


    private void finishMove() {
        if (activated) {
            activated = false;
            accelerating = true;
            // Release happens once per pending move and records the time.
            cellSlot = GameCanvas.getGameTime();
        }
    }


    public final void activate(int amount) {
        speedForced = true;
        setValue(amount);
        if (altitude < 0) {
            // Negative results of setValue are floored at 0.
            altitude = 0;
        }
    }


    public final void drawTile(Graphics graphics, int x, int y) {
        GameScreen sprite = GameCanvas.slotSprites[spriteSlot];
        if (sprite != null) {
            int frame = this.tileHeight;
            sprite.drawSpriteAt(graphics, frame, x, y, false);
            if (cursor > 0 && GameCanvas.slotAnimated[spriteSlot] > 0) {
                // While the slot is animated, a second frame offset by slotFrameCount times cursor is
                // drawn over the first.
                sprite.drawSpriteAt(graphics, frame + GameCanvas.slotFrameCount[spriteSlot] * cursor, x, y, false);
            }
        }
    }


    public final void updateAnimFrame(boolean animated) {
        int variant;
        if (animated && GameCanvas.slotAnimated[spriteSlot] > 0) {
            // The shift binds after the addition, (alpha + time) >> 9. The variant flips between 1
            // and 2 every 512 time units, and alpha staggers it per screen.
            variant = (alpha + GameCanvas.getGameTime() >> 9 & 1) + 1;
        } else {
            variant = 0;
        }
        // cursor holds the frame variant here; drawTile multiplies it by the slot's flag value.
        cursor = variant;
    }


    // Clamps between the lower and upper limit; returns whether it was clamped
    public final boolean setValue(int value) {
        this.altitude = value;
        // A value at or below anchorX2 is set to anchorX2 and reported as clamped.
        if (this.altitude > anchorX2) {
            int limit = this.boostedHp;
            if (linked != null) {
                // A linked screen caps the value at a percentage of its own value: linked 200 at
                // 50 percent gives 100, and active4 then trims that to 99.
                limit = linked.altitude * linkPercent / 100;
            }
            if (active4) {
                limit = limit * 99 / 100;
            }
            if (this.altitude > limit) {
                this.altitude = limit;
                return true;
            }
            return false;
        }
        this.altitude = anchorX2;
        return true;
    }


    private int currentFrame() {
        int index;
        if (frameIndex2 < 0) {
            index = 0;
        } else {
            // A negative frameIndex2 selects entry 0 of the sibling's buffer. A sibling is
            // required, so activeIndex must be 0 or more.
            index = frameIndex2;
        }
        return getSibling().bufferT[index];
    }


    public static int getPlayerSpeed() {
        int[][] table;
        int index;
        if (gameMode != 1) {
            table = stageTable;
            index = currentIndex;
        } else {
            table = stageTable;
            index = levelSlot;
        }
        // Column 5 packs two 4-bit speeds: 0x37 yields 3 here and 7 from getCurrentSpeed. Mode 1
        // reads row levelSlot, and other modes read currentIndex.
        return (table[index][5] & 0xf0) >> 4;
    }


    public static int getCurrentSpeed() {
        int[][] table;
        int index;
        if (gameMode == 1) {
            table = stageTable;
            index = levelSlot;
        } else {
            table = stageTable;
            index = currentIndex;
        }
        return table[index][5] & 0xf;
    }


    public static GameScreen currentRacer() {
        if (gameMode == 1 && getActiveState() == 0) {
            int city = stageTable[levelSlot][3];
            return careerRaces[city];
        }
        if (gameMode == 2 && getActiveState() == 0) {
            int city = stageTable[currentIndex][3];
            return careerRaces[city];
        }
        if (gameMode == 3 && getActiveState() == 0) {
            int city = challengeTable[challengeRow][3];
            return challenges[city];
        }
        return null;
    }


    public static int getActiveState() {
        // Returns -1 for any other mode or when that mode's index is out of range. currentRacer
        // and getActiveValue only answer for state 0.
        if (gameMode == 1 && levelSlot >= 0 && levelSlot < stageTable.length) {
            return stageTable[levelSlot][0];
        }
        if (gameMode == 2 && currentIndex >= 0 && currentIndex < stageTable.length) {
            return stageTable[currentIndex][0];
        }
        if (gameMode == 3 && challengeRow >= 0 && challengeRow < challengeTable.length) {
            return challengeTable[challengeRow][0];
        }
        return -1;
    }


    public static int getActiveValue() {
        if (gameMode == 1 && getActiveState() == 0) {
            return stageTable[levelSlot][1];
        }
        if (gameMode == 2 && getActiveState() == 0) {
            return stageTable[currentIndex][1];
        }
        if (gameMode == 3 && getActiveState() == 0) {
            return challengeTable[challengeRow][1];
        }
        return -1;
    }


    public static int getActiveTime() {
        int code = currentLevelCode();
        // Mode 1 always uses column 4. Mode 2 uses it only for level code 2 and mode 3 only for
        // code 10; otherwise both fall back to column 1 of their row.
        if (gameMode != 1) {
            if (gameMode != 2) {
                if (gameMode == 3) {
                    if (code == 10) {
                        return challengeTable[challengeRow][4];
                    }
                    return getChallengeSetTitleId();
                }
                return -1;
            }
            if (code == 2) {
                return stageTable[currentIndex][4];
            }
            return getSectionTitleId();
        }
        return stageTable[levelSlot][4];
    }


    // State 3 alternates between 0 and 2 over time
    private static int normalizeState(int state) {
        if (state == 3) {
            // Parsed as (time % 333) * 2 < 333, so state 3 reads 0 for the first half of each
            // 333-unit period and 2 for the second. Time 100 gives 0 and time 200 gives 2.
            if (GameCanvas.getGameTime() % 333 * 2 < 333) {
                return 0;
            }
            return 2;
        }
        return state;
    }


    public static int nextPoint(int sectionId, int point) {
        // Both walkers wrap: stepping past the last point gives 0, and stepping before 0 gives the
        // last point.
        if (point + 1 >= getSectionLength(findActiveSection(sectionId))) {
            return 0;
        }
        return point + 1;
    }


    public static int previousPoint(int sectionId, int point) {
        int count = getSectionLength(findActiveSection(sectionId));
        if (point - 1 < 0) {
            return count - 1;
        }
        return point - 1;
    }


    public static int tileYOf(int section, int point) {
        if (section != -2) {
            return currentMap.waypointY(section, point) * scaleY;
        }
        // Section -2 reads the raw points list as stored, with no scaling. Waypoints are
        // multiplied by the scale.
        return currentMap.cellOrder[point * 2 + 1];
    }


    public static int tileXOf(int section, int point) {
        if (section != -2) {
            return currentMap.waypointX(section, point) * scaleX;
        }
        return currentMap.cellOrder[point * 2];
    }


    public static boolean alignToSection(GameScreen target, int sectionId) {
        GameScreen map = currentMap;
        int section = map.findSectionByType(sectionId);
        if (section != -1) {
            int startX = map.waypointX(section, 0);
            // The section needs at least two points. The heading runs from point 0 to point 1 and
            // is normalized before placing.
            int startY = map.waypointY(section, 0);
            int deltaX = map.waypointX(section, 1) - startX;
            int deltaY = map.waypointY(section, 1) - startY;
            int[] direction = {deltaX, deltaY};
            FixedMath.normalize(direction);
            target.placeAt(startX * scaleX, startY * scaleY, direction[0], direction[1]);
        }
        if (section != -1) {
            return true;
        }
        return false;
    }


    public static boolean inBounds(int x, int y, int margin) {
        // The left edge is 0 but the top edge is viewTop; margin widens every side.
        int pixelX = toScreenX(x);
        int pixelY = toScreenY(y);
        if (pixelX + margin >= 0 && pixelX - margin < GameCanvas.screenWidth && pixelY + margin >= viewTop
                && pixelY - margin < GameCanvas.screenHeight) {
            return true;
        }
        return false;
    }


    public final boolean isOnScreen() {
        int[] screenPos = projectPoint(getCenterX(), getCenterY());
        int halfWidth = GameCanvas.slotWidth[spriteSlot];
        int halfHeight = GameCanvas.slotHeight[spriteSlot];
        if (screenPos[0] + halfWidth >= 0 && screenPos[0] - halfWidth <= screenWidth
                && screenPos[1] + halfHeight >= viewTop && screenPos[1] - halfHeight <= viewBottom) {
            return true;
        }
        return false;
    }


    public boolean isBefore(int time) {
        if (time < frameIndex2) {
            return true;
        }
        return false;
    }


    public int getTileByte(int index) {
        if (index >= 0) {
            // alpha serves as an index mask here, so it works as 2^n - 1. Negative indices give 0.
            return tileFlags[index & alpha];
        }
        return 0;
    }


    public GameScreen getSibling() {
        if (activeIndex >= 0) {
            return spriteSheet.getChild(activeIndex);
        }
        return null;
    }


	public static int getSectionLength(int section) {
		// -1 and a missing currentMap both give 0.
		return currentMap != null ? section == -1 ? 0 : currentMap.getPathLength(section) : 0;
	}


	public static boolean removeEntity(GameScreen actor) {
		// Vector.removeElement drops only the first occurrence. A null list gives false.
		return entities != null ? entities.removeElement(actor) : false;
	}


	public static int findActiveSection(int sectionId) {
		return currentMap != null ? currentMap.findSectionByType(sectionId) : -1;
	}


	public boolean isSoundToggle(int item) {
		return getItemCommand(-1, item) == 551;
	}


	public final boolean isWithinRadius(int sectionId, int point, int radius) {
		// Squares are compared to avoid a square root. radius above 46340 overflows int.
		return distanceSquared(sectionId, point) <= radius * radius;
	}


	public final boolean isFacing(int x, int y, int[] dir) {
		int[] v = { getCenterX() - x, getCenterY() - y };
		FixedMath.normalize(v);
		return FixedMath.dot(dir, v) > 0;
	}


	public final boolean isAheadOf(GameScreen other) {
		if (other != null) {
			int[] v = { getCenterX() - other.getCenterX(),
					getCenterY() - other.getCenterY() };
			FixedMath.normalize(v);
			if (FixedMath.dot(other.facing, v) > 0)
				return true;
		}
		return false;
	}


	public final boolean isWithinDistance(GameScreen other, int range) {
		int[] offset = offsetTo(other);
		// Manhattan distance. The sign of range is ignored.
		return FixedMath.abs(offset[0]) + FixedMath.abs(offset[1]) < FixedMath
				.abs(range);
	}


	public boolean addOpponent(int[] car, int preset, int route) {
		boolean ok = false;
		// There is room for 5 entries. When full, nothing is stored and false is returned.
		if (frameIndex2 < 5) {
			colorTable[frameIndex2] = car;
			barPercents[frameIndex2] = preset;
			bufferS[frameIndex2] = route;
			frameIndex2++;
			ok = true;
		}
		return ok;
	}


	public void finishPage() {
		// A row holds 5 header slots (0 start, 1 end, 2 duration, 3 limit, 4 flags) followed by
		// the points. Only the first 5 + cellSlot entries of cellOrder are copied.
		cellPairs[frameIndex2] = new int[5 + cellSlot];
		System.arraycopy(cellOrder, 0, cellPairs[frameIndex2], 0,
				cellPairs[frameIndex2].length);
		// frameIndex2 is the next free row in cellPairs. addOpponent uses the same counter against
		// its limit of 5.
		frameIndex2++;
		cellSlot = 0;
	}


	// Points are packed as textId + command * 10000.
	public void addItem(int textId, int command) {
		// Example: addItem(49, 40) stores 400049. Both values must stay in 0..9999, or the
		// division and remainder used to unpack them mix the two.
		cellOrder[5 + cellSlot] = textId + command * 10000;
		cellSlot++;
	}


	public void setLeftSoftKey(int textId, int command) {
		cellOrder[0] = textId + command * 10000;
	}


	public void setRightSoftKey(int textId, int command) {
		cellOrder[1] = textId + command * 10000;
	}


	public static void drawScrollArrows(Graphics g, int upY, int downY,
			int midX) {
		if (arrowSheet == null)
			return;
		// -1 selects half the screen width as the row position.
		if (midX == -1)
			midX = GameCanvas.screenWidth >> 1;
		int left = midX - (arrowSheet.frameWidth(1) >> 1);
		if (upY != -1) {
			int top = upY - (arrowSheet.frameHeight(1) >> 1);
			arrowSheet.drawSpriteAt(g, 1, left, top, false);
		}
		if (downY != -1) {
			int top = downY - (arrowSheet.frameHeight(2) >> 1);
			arrowSheet.drawSpriteAt(g, 2, left, top, false);
		}
	}


	public static void drawSideArrows(Graphics g, int inset, int midY) {
		if (arrowSheet == null)
			return;
		// -1 selects half the screen height. The second sprite mirrors the first across the screen
		// width.
		if (midY == -1)
			midY = GameCanvas.screenHeight >> 1;
		int top = midY - (arrowSheet.frameHeight(0) >> 1);
		arrowSheet.drawSpriteAt(g, 3, inset, top, false);
		arrowSheet.drawSpriteAt(g,
				0,
				GameCanvas.screenWidth - inset - arrowSheet.frameWidth(0),
				top, false);
	}


	public void drawCurrentFrame(Graphics g) {
		if (activeIndex >= 0) {
			if (frameIndex2 < 0) {
				frameIndex2 = 0;
			}
			int frame = currentFrame();
			if (frame >= 0) {
				spriteSheet.drawSpriteAt(g, frame, contactCount, tileHeight, false);
			}
		}
	}


	/**
	 * This returns the /10000 part, which is the second argument given to setLeftSoftKey or
	 * addItem. For 400049 it returns 40, while getItemTextId returns 49.
	 */
	public int getItemCommand(int page, int item) {
		if (page == -1) {
			page = contactCount;
		}
		int offset;
		if (item == -1) {
			offset = 0;
		} else if (item == -2) {
			offset = 1;
		} else if (item >= cellPairs[page].length - 5) {
			offset = 0;
		} else {
			offset = 5 + item;
		}
		return cellPairs[page][offset] / 10000;
	}


	public int getItemTextId(int page, int item) {
		if (page == -1) {
			page = contactCount;
		}
		int offset;
		if (item == -1) {
			offset = 0;
		} else if (item == -2) {
			offset = 1;
		} else {
			offset = 5 + item;
		}
		return cellPairs[page][offset] % 10000;
	}


	public boolean hasPageFlag(int page, int mask) {
		if (page == -1) {
			page = contactCount;
		}
		return (cellPairs[page][4] & mask) != 0;
	}


	public int getItemCount(int page) {
		if (page == -1) {
			page = contactCount;
		}
		return cellPairs[page].length - 5;
	}


	public int getTitleId(int page) {
		if (page == -1) {
			page = contactCount;
		}
		return cellPairs[page][2];
	}


	public int getMessageId(int page) {
		if (page == -1) {
			page = contactCount;
		}
		return cellPairs[page][3];
	}


	public int getPathLength(int section) {
		// -2 reports frameIndex2 instead of reading pathData.
		return section == -2 ? frameIndex2 : pathData[section + 1] & 255;
	}


	public int findSectionByType(int sectionId) {
		int result;
		// -2 is passed through unchanged. Otherwise the result is the first block whose header has
		// a flagMask bit and whose next word's high byte equals sectionId, or -1.
		if (sectionId == -2) {
			result = -2;
		} else {
			int i = 0;
			do {
				if (i >= blockCount) {
					result = -1;
					break;
				}
				if (((pathData[sectionOffsets[i]] & flagMask) != 0)
						&& (((pathData[sectionOffsets[i] + 1] >> 8) & 255) == sectionId)) {
					result = sectionOffsets[i];
					break;
				}
				i++;
			} while (true);
		}
		return result;
	}


	/**
	 * cellData starts with cellColumns big-endian 16-bit offsets, one per script, and an offset of 0
	 * means no script. Each script holds a 16-bit count and then opcodes. A non-negative opcode
	 * has its low 4 bits cleared on the next byte. It gets bit 4 set when the frameData record (9
	 * bytes each, flag at byte 1) lacks flagMask.
	 */
	public void decodeScript() {
		if (cellData != null) {
			for (int i = 0; i < cellColumns; i++) {
				int offset = ((cellData[i << 1] & 255) << 8)
						| (cellData[(i << 1) + 1] & 255);
				if (offset > 0) {
					short scriptLen = (short) ((cellData[offset] & 255) << 8);
					scriptLen |= (short) (cellData[offset + 1] & 255);
					offset += 2;
					// Negative opcodes are skipped without counting.
					while (scriptLen > 0) {
						byte opcode = cellData[offset];
						offset++;
						if (opcode < 0) {
						} else if ((opcode & 8) == 0) {
							cellData[offset] &= -16;
							int flag = frameData[1 + (cellData[offset + 1] & 255)
									* 9];
							if ((flag & flagMask) == 0) {
								cellData[offset] |= 4;
							}
							offset += 2;
							scriptLen--;
						} else {
							cellData[offset] &= -16;
							int flag = frameData[1 + (cellData[offset + 1] & 255)
									* 9];
							if ((flag & flagMask) == 0) {
								cellData[offset] |= 4;
							}
							offset += 5;
							scriptLen--;
						}
					}
				}
			}
		}
	}


	/**
	 * dst = facing * src[1] / 256 + sideAxis * src[0] / 256, with 256 as the unit weight. For
	 * example, src = {256, 0} yields exactly the side axis.
	 */
	private final void localToWorld(int[] src, int[] dst) {
		dst[0] = facing[0];
		dst[1] = facing[1];
		dst[0] = dst[0] * src[1] / 256;
		dst[1] = dst[1] * src[1] / 256;
		int[] tmp = { cellOrder[0], cellOrder[1] };
		tmp[0] = tmp[0] * src[0] / 256;
		tmp[1] = tmp[1] * src[0] / 256;
		dst[0] += tmp[0];
		dst[1] += tmp[1];
	}


	public final void placeAt(int x, int y, int dirX, int dirY) {
		facing[0] = dirX;
		facing[1] = dirY;
		FixedMath.normalize(facing);
		baseVector[0] = x;
		baseVector[1] = y;
		// 65536 * facing / 256 equals facing * 256. frontPoint must be set before advance(), which
		// derives facing from frontPoint - baseVector.
		frontPoint[0] = baseVector[0] + 65536 * facing[0] / 256;
		frontPoint[1] = baseVector[1] + 65536 * facing[1] / 256;
		rearVelocity[0] = 0;
		rearVelocity[1] = 0;
		frontVelocity[0] = rearVelocity[0];
		frontVelocity[1] = rearVelocity[1];
		speed = 0;
		altitude = 0;
		animating = false;
		advance();
		updateCorners();
	}


	public final void advance() {
		// facing becomes the normalized direction from baseVector to frontPoint.
		FixedMath.copy(facing, frontPoint);
		FixedMath.subtract(facing, baseVector);
		FixedMath.normalize(facing);
		// cellOrder[0] and [1] get the side axis (facing turned a quarter). They are also the
		// slots setLeftSoftKey and setRightSoftKey write, so building a shape and steering overwrite
		// each other.
		cellOrder[0] = facing[1];
		cellOrder[1] = -facing[0];
		updateAxes();
		tileHeight = directionIndex();
		updateCorners();
	}


	public void buildChallengeTimesPage() {
		setLeftSoftKey(49, 40);
		setRightSoftKey(35, 22);
		setPageHeader(getChallengeSetTitleId(), 1013, 256 * 256 / 8);
		finishPage();
	}


	public void buildChallengeLevelsPage() {
		setLeftSoftKey(34, 0);
		setRightSoftKey(35, 22);
		setPageHeader(getChallengeSetTitleId(), -1, 256 * 256 / 8);
		addItem(1010, 535);
		if (isChallengeDone(1, 3)) {
			addItem(1011, 535);
		}
		if (isChallengeDone(2, 3)) {
			addItem(1012, 535);
		}
		finishPage();
	}


	public void buildChallengeListPage() {
		setLeftSoftKey(34, 0);
		setRightSoftKey(35, 22);
		setPageHeader(getChallengeSetTitleId(), -1, 256 * 256 / 8);
		int i = 1;
		while (i <= countListedChallenges()) {
			addItem(getListedChallengeTextId(i), 534);
			i++;
		}
		finishPage();
	}


	public void buildRoundRacesPage() {
		setLeftSoftKey(34, 0);
		setRightSoftKey(35, 18);
		setPageHeader(getSectionTitleId(), -1, 256 * 256 / 8);
		int i = 1;
		while (i <= countRoundRaces()) {
			addItem(166, 529);
			i++;
		}
		finishPage();
	}


	public static void initPool(GameScreen template) {
		int i = 0;
		// effectSprites and activeSlots must hold at least 20 entries. -1 marks a slot as unassigned.
		while (i < 20) {
			effectSprites[i] = new GameScreen(template);
			activeSlots[i] = -1;
			i++;
		}
	}


	public final void resetMarks() {
		// Only screens with hasSkidMarks keep marks, and skidX, skidY and fadingOut need 20 rows.
		if (hasSkidMarks) {
			anchorY2 = GameCanvas.getGameTime();
			lastFadeTime = GameCanvas.getGameTime();
			skidSlot = 0;
			for (int i = 0; i < 20; i++) {
				skidX[i][0] = -1;
				skidY[i][0] = -1;
				skidX[i][1] = -1;
				skidY[i][1] = -1;
				fadingOut[i] = false;
			}
			marksLaid = false;
		}
	}


	public void releaseResources() {
		playerCar = null;
		if (auxUnits != null) {
			for (int i = 0; i < auxUnits.length; i++) {
				auxUnits[i] = null;
			}
			auxUnits = null;
		}
		if (opponents != null) {
			opponents = null;
		}
		if (traffic != null) {
			for (int i = 0; i < traffic.length; i++) {
				traffic[i] = null;
			}
			traffic = null;
		}
		// entities is static, so this clears the list for every screen.
		entities = null;
	}


	public boolean releaseAll() {
		parent = null;
		nitroSheet = null;
		if (nitroSprites != null) {
			for (int i = 0; i < nitroSprites.length; i++) {
				nitroSprites[i] = null;
			}
			nitroSprites = null;
		}
		currentMap = null;
		minimapImage = null;
		releaseResources();
		GameCanvas.releaseSlotData();
		// Every static image and sprite reference is cleared first so the collector can reclaim
		// them.
		System.gc();
		return true;
	}


	private static boolean seekSection(int sectionIndex) {
		for (int i = 0; i < stageTable.length; i++) {
			// Column 0 is the row type in stageTable and challengeTable. Type 3 starts a section, and
			// every per-section scan below stops at the next type-3 row.
			if (stageTable[i][0] == 3 && stageTable[i][1] == sectionIndex) {
				startIndex = i;
				return true;
			}
		}
		return false;
	}


	/**
	 * This returns false only when no earlier type-3 row exists and wrap is false, or when the
	 * table has no type-3 row.
	 */
	public static boolean seekPreviousSection(boolean wrap) {
		int i = startIndex - 1;
		do {
			if (i < 0) {
				if (wrap) {
					for (i = stageTable.length - 1; i >= 0; i--) {
						if (stageTable[i][0] == 3) {
							startIndex = i;
							return true;
						}
					}
				}
				return false;
			}
			if (stageTable[i][0] == 3) {
				startIndex = i;
				return true;
			}
			i--;
		} while (true);
	}


	public static boolean seekNextSection(boolean wrap) {
		int i = startIndex + 1;
		do {
			if (i >= stageTable.length) {
				if (wrap) {
					for (i = 0; i < stageTable.length; i++) {
						if (stageTable[i][0] == 3) {
							startIndex = i;
							return true;
						}
					}
				}
				return false;
			}
			if (stageTable[i][0] == 3) {
				startIndex = i;
				return true;
			}
			i++;
		} while (true);
	}


	/**
	 * n is 1-based: 1 asks for the first matching checkpoint after challengeSetStart.
	 */
	public static int getListedChallengeTextId(int n) {
		int i = challengeSetStart + 1;
		int found = 0;
		while (i < challengeTable.length) {
			if (challengeTable[i][0] == 0 && challengeTable[i][2] == 2) {
				found++;
				if (found == n) {
					return challengeTable[i][4];
				}
			} else if (challengeTable[i][0] == 3) {
				return -1;
			}
			i++;
		}
		return -1;
	}


	public static int getRoundRaceRow(int n) {
		int i = startIndex + 1;
		int found = 0;
		while (i < stageTable.length) {
			if (stageTable[i][0] == 0 && stageTable[i][2] == currentRound) {
				found++;
				if (found == n) {
					return i;
				}
			} else if (stageTable[i][0] == 3) {
				return -1;
			}
			i++;
		}
		return -1;
	}


	/**
	 * This always wraps. If the current row is the only type-3 row, it is selected again.
	 */
	public static boolean seekPreviousChallengeSet() {
		int i;
		for (i = challengeSetStart - 1; i >= 0; i--) {
			if (challengeTable[i][0] == 3) {
				challengeSetStart = i;
				return true;
			}
		}
		for (i = challengeTable.length - 1; i >= 0; i--) {
			if (challengeTable[i][0] == 3) {
				challengeSetStart = i;
				return true;
			}
		}
		return false;
	}


	public static boolean seekNextChallengeSet() {
		for (int i = challengeSetStart + 1; i < challengeTable.length; i++) {
			if (challengeTable[i][0] == 3) {
				challengeSetStart = i;
				return true;
			}
		}
		for (int i = 0; i < challengeTable.length; i++) {
			if (challengeTable[i][0] == 3) {
				challengeSetStart = i;
				return true;
			}
		}
		return false;
	}


	public static int countListedChallenges() {
		int i = challengeSetStart + 1;
		int count = 0;
		while (i < challengeTable.length) {
			if (challengeTable[i][0] == 0 && challengeTable[i][2] == 2) {
				count++;
			} else if (challengeTable[i][0] == 3) {
				return count;
			}
			i++;
		}
		return count;
	}


	public static int getLastRound() {
		int i = startIndex + 1;
		int round = 0;
		while (i < stageTable.length) {
			if (stageTable[i][0] == 0 && stageTable[i][2] >= 1) {
				round = stageTable[i][2];
			} else if (stageTable[i][0] == 3) {
				return round;
			}
			i++;
		}
		return round;
	}


	public static int countRoundRaces() {
		int count = 0;
		int j = startIndex + 1;
		while (j < stageTable.length) {
			if (stageTable[j][0] == 0 && stageTable[j][2] == currentRound) {
				count++;
			} else if (stageTable[j][0] == 3) {
				return count;
			}
			j++;
		}
		return count;
	}


	public static int getFinishedPercent() {
		int done = 0;
		int total = 0;
		int k = startIndex + 1;
		while (k < stageTable.length) {
			if (stageTable[k][0] == 0 && stageTable[k][2] == 0) {
				total++;
				if (careerRaces[stageTable[k][3]].active4) {
					done++;
				}
			} else if (stageTable[k][0] == 3) {
				// Integer percent, truncated: 2 of 3 finished gives 66. -1 means the section has
				// no lap-0 rows.
				return total != 0 ? 100 * done / total : -1;
			}
			k++;
		}
		return total != 0 ? 100 * done / total : -1;
	}


	public static int getRoundFinishedPercent(int round) {
		int percent = -1;
		// Laps beyond the last one in the section, or with no rows, give -1.
		if (round <= getLastRound()) {
			int done = 0;
			int total = 0;
			int l = startIndex + 1;
			while (l < stageTable.length) {
				if (stageTable[l][0] == 0 && stageTable[l][2] == round) {
					total++;
					if (careerRaces[stageTable[l][3]].active4) {
						done++;
					}
				} else if (stageTable[l][0] == 3) {
					return total != 0 ? 100 * done / total : -1;
				}
				l++;
			}
			percent = total != 0 ? 100 * done / total : -1;
		}
		return percent;
	}


	public static int findRoundRaceStart(int n) {
		int race = getRoundRaceRow(n);
		int first = -1;
		// Walks back over the unbroken run of type-2 rows with column 1 equal to 3, and returns
		// the earliest of them. When getRoundRaceRow gives -1, the loop does not run and -1 is
		// returned.
		for (int k = race - 1; k >= 0
				&& stageTable[k][0] == 2
				&& stageTable[k][1] == 3; k--) {
			first = k;
		}
		return first != -1 ? first : race;
	}


	private static void spawnDustPuff(int x, int y) {
		spawnEffect("dust", x, y, 0, 0, 0, 0, 0);
	}


	private static void spawnSparks(int x, int y) {
		spawnEffect("sparks", x, y, 0, 0, 0, 0, 0);
	}


	private final void spawnTyreSmoke(int x, int y) {
		int tone = 0;
		// tone is 1 for every mode except 1.
		if (carType != 1) {
			tone++;
		}
		spawnEffect("tyresmoke", x, y, 0, 0, 0, tone, 0);
	}


	public void shiftFrameOffsets(int dx, int dy) {
		for (int i = 0; i < actorLinks.length; i++) {
			// The short cast wraps values beyond +-32767. cellTable must be at least as long as
			// actorLinks.
			actorLinks[i] = (short) (actorLinks[i] - dx);
			cellTable[i] = (short) (cellTable[i] - dy);
		}
	}


	public final void setSteering(int angle) {
		int max = cellWeight;
		if (angle < -max) {
			angle = -max;
		} else if (angle > max) {
			angle = max;
		}
		speed = angle;
	}


	public final void steerRight(int delta) {
		// Steering right while turned left flips the speed's sign instead of subtracting. For
		// example, speed 30 becomes -30 and is then clamped to +-cellWeight.
		int dir = speed <= 0 ? 0 : 1;
		if (dir == 0) {
			speed -= baseValue * delta / 25;
		} else {
			speed = -speed;
		}
		setSteering(speed);
	}


	public final void steerLeft(int delta) {
		// Steering left while turned right flips the sign the same way. Otherwise speed grows by
		// baseValue * delta / 25, for example 50 * 25 / 25 = 50.
		int dir = speed >= 0 ? 0 : 1;
		if (dir == 0) {
			speed += baseValue * delta / 25;
		} else {
			speed = -speed;
		}
		setSteering(speed);
	}


	public final void applyForce(int[] impulse, int dirX, int dirY) {
		int[] v = new int[2];
		FixedMath.copy(v, impulse);
		FixedMath.rotate(v, cellPenalty);
		// The rotated direction is projected onto (dirX, dirY) and shifted down 9 bits before
		// altitude is added.
		int dot = (v[0] * dirX + v[1] * dirY) >> 9;
		dot += altitude;
		setValue(dot);
		// Whatever setValue did, altitude under 500 ends the animation and is floored at 0.
		if (altitude < 500) {
			if (altitude < 0) {
				altitude = 0;
			}
			animating = false;
			finishMove();
		}
	}


	public final void applyFriction(int[] velocity, int normalX, int normalY) {
		int[] v = new int[2];
		FixedMath.copy(v, velocity);
		FixedMath.normalize(v);
		int dot = v[0] * normalX + v[1] * normalY;
		// This is a factor where 256 means 1. A projection of 0 keeps the value equal to altitude,
		// and -65536 drives it to 0.
		dot = 256 + dot / 256;
		dot = dot * altitude / 256;
		setValue(dot);
		if (altitude < 500) {
			if (altitude < 0) {
				altitude = 0;
			}
			animating = false;
		}
	}


	public final void applyBounce(int[] velocity, int normalX, int normalY) {
		if ((velocity[0] != 0 || velocity[1] != 0) && altitude >= 50) {
			int[] v = new int[2];
			FixedMath.copy(v, velocity);
			FixedMath.normalize(v);
			int dot = v[0] * normalX + v[1] * normalY;
			dot >>= 8;
			// A projected push of 180 or more after the shift leaves the facing unchanged. Pushes
			// are also ignored for a zero direction or altitude under 50.
			if (dot < 180) {
				v[0] = v[0] * dot >> 9;
				v[1] = v[1] * dot >> 9;
				facing[0] += v[0];
				facing[1] += v[1];
				FixedMath.normalize(facing);
			}
		}
	}


	private static void drawPoint(Graphics g, int x, int y, boolean edge) {
		// The grid is 32x32 pixels centred at (16,16). Off-grid points are drawn only when edge is
		// true.
		if (x < 0 || y < 0 || x > 31 || y > 31) {
			// Off-grid points are projected onto the border.
			if (edge) {
				int[] v = { x - 16, y - 16 };
				FixedMath.normalize(v);
				FixedMath.multiply(v, 23);
				int borderX = (v[0] >> 8) + 16;
				int borderY = (v[1] >> 8) + 16;
				// Clamping keeps the dot's centre inside 0..31, and the -2 centres the 5x5 arc on
				// it.
				g.fillArc(
						FixedMath.clamp(borderX, 0, 31) - 2,
						FixedMath.clamp(borderY, 0, 31) - 2, 5, 5, 0, 360);
			}
		} else {
			g.fillRect(x, y, 2, 2);
		}
	}


	public void leaveRace(boolean failed) {
		if (gameMode == 1) {
			heat = alpha;
		}
		GameCanvas.clearDialog();
		GameCanvas.nextState = !failed ? 545 : 0;
		clearSlots();
		boolean dailyMode = currentLevelCode() == 1 || currentLevelCode() == 0;
		if (gameState == 12 && dailyMode) {
			GameCanvas.needRedraw = true;
		}
		GameCanvas.instance.saveGame();
		GameCanvas.setMode(5);
		GameCanvas.playSound(0, 1, true);
	}


	public void resetFlags() {
		atGoal = false;
		finished = false;

		nearestWaypoint = 0;
		waypointIndex = 0;
		waypointDistance = 0;

		goingBackward = false;
		lapsDone = 1;
		checkpointsDone = false;
		checkpointPassed = null;

		active = false;
		failed = false;
		bestLapTime = 0;
	}

    
    public GameScreen(int carType, boolean emitsSmoke, boolean hasTyreSmoke, boolean hasHoodSmoke, boolean hasSparks, boolean hasSkidMarks)
    {
        this();
        this.alpha = AngleTable.next();
        
        // Placeholder sheet names and palette suffixes (the game's own were hidden).
        this.names = new String[]{ "car0", "car1", "car2", "car3", "car4", "car5", "car6" };
        String[] districtDescs = { "", "", "", "", "", "", "" };
        this.cellLabels = new String[]{ "a", "b", "c", "d", "e", "f" };
        
        // Seven rows of int data
        this.cellPairs = new int[][]
        {
            {0, -1}, {0, -1}, {0, -1}, {0, -1}, {0, -1}, {0, -1}, {0, -1}
        };
        
        this.trackMap = currentMap;
        
        // Store the car kind and its effects
        this.carType = carType;
        this.emitsSmoke = emitsSmoke;
        this.hasTyreSmoke = hasTyreSmoke;
        this.hasHoodSmoke = hasHoodSmoke;
        this.hasSparks = hasSparks;
        this.hasSkidMarks = hasSkidMarks;
        
        // Init transient state
        this.atGoal = false;
        this.frameIndex2 = -1;
        
        // Reset per-run counters
        this.checksFinishLine = false;
        this.finished = false;
        this.countsLaps = false;
        this.nearestWaypoint = 0;
        this.waypointIndex = 0;
        this.waypointDistance = 0;
        this.goingBackward = false;
        
        this.lapCount = -1;
        this.lapsDone = 1;
        this.checksCheckpoints = false;
        this.checkpointsDone = false;
        this.checkpointPassed = null;
        this.dead = false;
        this.active = false;
        this.closed = false;
        
        this.failed = false;
        this.bestLapTime = 0;
        
        this.cellValue = this.carType == 1 ? 100 : 300;
    }


    /**
     * This writes endpoints into rows skidSlot and skidSlot + 1 of column idx, so those arrays
     * need skidSlot + 2 rows. Types other than 2 or 4 get black, and fadingOut is set only when
     * not offscreen.
     */
    private final void setSegment(int x0, int y0, int x1, int y1, int idx, int type) {
        marksLaid = true;
        skidX[skidSlot][idx] = x0;
        skidY[skidSlot][idx] = y0;
        skidX[skidSlot + 1][idx] = x1;
        skidY[skidSlot + 1][idx] = y1;
        skidKind[skidSlot] = type;
        switch (type) {
            case 2:
                colorTable[skidSlot][0] = 162;
                colorTable[skidSlot][1] = 150;
                colorTable[skidSlot][2] = 121;
                break;
            case 4:
                colorTable[skidSlot][0] = 255;
                colorTable[skidSlot][1] = 180;
                colorTable[skidSlot][2] = 100;
                break;
            default:
                colorTable[skidSlot][0] = 0;
                colorTable[skidSlot][1] = 0;
                colorTable[skidSlot][2] = 0;
                break;
        }

        fadingOut[skidSlot] = !offscreen;
    }


    // Reads a length-prefixed array of chars; values above 32767 encode negatives.
    public static int[] readIntArray(int off, String data) {
        // The first char is the count, and the values follow from off + 1.
        int count = data.charAt(off);
        int[] r = new int[count];
        int j = off + 1;
        for (int i = 0; i < count; i++) {
            int v = data.charAt(j++);
            // For example, char 32768 reads as -1 and char 65535 reads as -32768.
            r[i] = v > 32767 ? 32767 - v : v;
        }
        return r;
    }


    // Samples the tiles along the line between two points; each entry is (tile, x, y).
    public static int[] collectTiles(int x1, int y1, int x2, int y2) {
        // Positions are divided by scaleX/scaleY from loadNextStep. With scaleX 1024, x1 = 204800
        // gives cx1 = 200.
        int cx1 = x1 / scaleX;
        int cy1 = y1 / scaleY;
        int cx2 = x2 / scaleX;
        int cy2 = y2 / scaleY;
        int dy = cy1 - cy2;
        int dx = cx1 - cx2;
        int absDx = FixedMath.abs(dx);
        int absDy = FixedMath.abs(dy);
        int[] out;
        // When both deltas are under half a tile, this returns a single sample at the first point.
        if (absDx < currentMap.tileWidth / 2 && absDy < currentMap.tileHeight / 2) {
            out = new int[3];
            out[0] = !currentMap.active4 ? currentMap.tileIdAt(cx1, cy1) : currentMap.tileValueAt(cx1, cy1);
            out[1] = cx1;
            out[2] = cy1;
        } else if (absDx < absDy) {
            // A walk spanning absDy 100 with tileHeight 32 takes 100/32 + 2 = 5 samples. Here
            // absDy > absDx, so dy is nonzero.
            int steps = absDy / currentMap.tileHeight + 2;
            out = new int[steps * 3];
            for (int i = 0; i < steps; i++) {
                out[i * 3] = !currentMap.active4 ? currentMap.tileIdAt(cx2, cy2) : currentMap.tileValueAt(cx2, cy2);
                out[i * 3 + 1] = cx2;
                out[i * 3 + 2] = cy2;
                cy2 += dy > 0 ? currentMap.tileHeight : -currentMap.tileHeight;
                cx2 += dx * currentMap.tileHeight / absDy;
            }
        } else {
            int steps = absDx / currentMap.tileWidth + 2;
            out = new int[steps * 3];
            for (int i = 0; i < steps; i++) {
                out[i * 3] = !currentMap.active4 ? currentMap.tileIdAt(cx2, cy2) : currentMap.tileValueAt(cx2, cy2);
                out[i * 3 + 1] = cx2;
                out[i * 3 + 2] = cy2;
                cx2 += dx > 0 ? currentMap.tileWidth : -currentMap.tileWidth;
                cy2 += dy * currentMap.tileWidth / absDx;
            }
        }
        return out;
    }


    // Shows a text box with a portrait on the left (side > 0) or right (side < 0); side 0 shows centered text.
    private static void drawPortraitStrip(int textId, int side) {
        // side 1 or -1 maps to portrait frame 0 (pid = |side| - 1).
        int s = side >= 0 ? side : -side;
        // At width 240, pad is 7 and tw is 226.
        int pad = screenWidth >> 5;
        int tw = screenWidth - (pad << 1);
        int ty = viewTop + (screenHeight >> 4) - 0;
        int pid = s - 1;
        // Without portraits, text is centered even when side is nonzero.
        if (portraits == null || side == 0) {
            GameCanvas.showCenteredText(
                    GameCanvas.getText(textId), messageX, viewTop + (screenHeight >> 2), messageWidth, 2000);
            return;
        }
        int fw = portraits.frameHeight(pid) + 1;
        // A negative side puts the portrait at the right end of the text width. Otherwise the text
        // is shifted right by the portrait width.
        int px = side < 0 ? tw - fw : 0;
        GameCanvas.showTextBox(GameCanvas.getText(textId), pad, ty, tw, 1, side < 0 ? 0 : fw, 0, tw - fw, 2000);
        GameCanvas.setDialogIcon(pid, px, 0);
    }


    public int findNearestTrailPoint(GameScreen car) {
        int bestDist = FixedMath.sqrt(FixedMath.sqrt(655360));
        int bestIdx = -1;

        // This scans backward from frameIndex2 - 1 and stops at the first distance rise, so it
        // returns the nearest local minimum from the end. The result is -1 when nothing beats the
        // start value.
        for (int i = frameIndex2 - 1; i >= 0; --i) {
            int dx = cellOrder[i * 2] - car.getCenterX();
            int dy = cellOrder[i * 2 + 1] - car.getCenterY();
            int dist = FixedMath.hypot(dx, dy);
            if (bestDist >= dist) {
                bestDist = dist;
                bestIdx = i;
            } else {
                break;
            }
        }
        return bestIdx;
    }


    public void tickActor(GameScreen actor) {
        boolean looping = false;
        if (activeIndex != 0) {
            looping = true;
            actor.targetPoint -= activeIndex;
        }
        if (actor.targetPoint < 0) {
            actor.targetPoint = 0;
            if (!actor.isIdle()) {
                // last cell before the first one that is in bounds
                int lastOut = -1;
                // lastOut stays -1 when cell 0 is already in bounds or there are no cells.
                for (int i = 0; i < frameIndex2; ++i) {
                    if (inBounds(cellOrder[i * 2], cellOrder[i * 2 + 1], 15)) {
                        break;
                    }
                    lastOut = i;
                }
                if (lastOut != -1) actor.setTarget(-2, lastOut);
            }
        }
        if (looping) {
            if (actor.targetPoint == -1) actor.targetPoint = 0;
            actor.setRoute(-2, actor.targetPoint);
        }
    }


    public boolean selectByName(String name) {
        int selId = -1;
        GameScreen src = spriteSheet;
        for (int i = 0, n = src.children.length; i < n; ++i) {
            if (src.children[i].label.equals(name)) {
                selId = i;
                break;
            }
        }
        if (selId >= 0) {
            if (selId != activeIndex) {
                activeIndex = selId;
                // Setting frameIndex2 and alpha to -1 makes the next advanceFrame fire at once and
                // step to frame 0. Picking the index already playing keeps its position.
                frameIndex2 = -1;
                camX = 0;
                cursor = -1;
                anchorY2 = -1;
                currentRow = -1;
                alpha = -1;
            }
            return true;
        }
        return false;
    }


    // Steps the current animation when its frame time is up; returns true when it ended or holds its last frame.
    public boolean advanceFrame(boolean realTime) {
        if (activeIndex < 0) return false;

        int now = realTime ? GameCanvas.getElapsedMillis() : GameCanvas.getGameTime();
        // alpha holds the time the next frame is due, and sub.anchorY2 is the frame length.
        if (now < alpha) return false;

        GameScreen sub = spriteSheet.getChild(activeIndex);
        alpha = now + sub.anchorY2;
        int mode = sub.alpha;
        int frames = sub.bufferT.length;
        ++frameIndex2;
        ++camX;

        boolean done = frameIndex2 >= frames;
        boolean reached = cursor != -1 && camX >= cursor;
        if (!done && !reached) return false;

        // anchorY2 -1 means nothing is queued. Mode 0, or reaching the cursor limit, returns to
        // bestTime2. Mode 1 loops. Mode 2 steps back and holds the last frame.
        if (anchorY2 == -1) {
            if (mode == 0 || reached) {
                activeIndex = bestTime2;
                frameIndex2 = 0;
                camX = 0;
                cursor = -1;
                return true;
            }
            if (mode == 1) {
                frameIndex2 = 0;
                return false;
            }
            if (mode == 2) {
                frameIndex2--;
                return true;
            }
        } else {
            // This switches to the queued animation, with currentRow as its frame limit. camX
            // starts at 1 because frame 0 counts.
            activeIndex = anchorY2;
            frameIndex2 = 0;
            camX = 1;
            cursor = currentRow;
            anchorY2 = -1;
            currentRow = -1;
        }
        return false;
    }


    public final void applyForce(int force, boolean cornered) {
        if (speedForced) return;
        boolean hard = animating && cornered;
        if (accelerating || hard) return;
        if (carType == 1 || carType == 4) animating = true;
        // For example, accelSpeed 50 and force 10 add 50*10/25 = 20.
        altitude += accelSpeed * force / 25;
        if (!setValue(altitude)) skidding = true;
    }


    public final void applyDrag(int delta) {
        resetState();
        // ratio is 256 at altitude 1000 and 128 at altitude anchorYAlt, so anchorYAlt must differ
        // from 1000. With anchorYAlt 3000 and altitude 2000, ratio is 128 + 1000*128/2000 = 192.
        int ratio = 128 + (anchorYAlt - altitude) * 128 / (anchorYAlt - 1000);
        altitude -= cellTimer * delta / 25 * ratio / 128;
        setValue(altitude);
        animating = false;
        // Below 200, altitude snaps to 0 and motion stops.
        if (altitude < 200) {
            altitude = 0;
            skidding = false;
            return;
        }
        skidding = true;
    }


    public final void applyDamping(int delta) {
        int numer;
        int denom;
        if (altitude >= 0) {
            int ratio = 128 + (anchorYAlt - altitude) * 128 / (anchorYAlt - 1000);
            // Dividing by 256 instead of 128 makes this half of applyDrag's step for the same
            // inputs.
            numer = ratio * (cellTimer * delta / 25);
            denom = 256;
        } else {
            // Below zero the pull is fixed: delta 25 removes 160.
            numer = delta * 160;
            denom = 25;
        }
        altitude -= numer / denom;
        setValue(altitude);
        if (altitude > 200) skidding = true;
        finishMove();
        animating = false;
    }


    public void applyCheatCode(int code) {
        // Each code is tested on its own. Toggles flip on every call.
        if (code == 9464) forceWin = true;
        if (code == 3384) active4 = true;
        if (code == 6272) caught = !caught;
        if (code == 2677) heat = 100;
        if (code == 3739) accelerating = !accelerating;
        if (code == 4278 && playerCar != null) playerCar.enabled = !playerCar.enabled;
        if (code == 6226) cameraFrozen = !cameraFrozen;
        if (code == 7226) selectNext(opponents);
        if (code == 9999) selectNext(auxUnits);
        if (code == 7777) selectNext(traffic);
    }


    public void restartRace() {
        GameCanvas.clearDialog();
        forceWin = false;
        active4 = false;
        accelSpeed = 0;
        cellTimer = 0;
        releaseResources();
        currentMap.decodeScript();
        GameScreen race = currentRacer();
        setupSprite(race);
        attachUnits(race);
        loadOpponents(race);
        if (gameMode == 2 || (gameMode == 3 && currentLevelCode() == 11)) {
            loadTraffic(6);
        }
        GameCanvas.setSoftKeyLabels(42, 1000);
        heat = alpha;
        resetRace();
        if (gameState == 1) introStep = 1;
        camX = 42;
        bonus = 1000;
    }


    public void loadAssets() {
        // Arrows are optional: a failed load leaves arrowSheet null. The portraits load has no catch, so
        // its failures propagate.
        if (arrowSheet == null) {
            try {
                Image img = GameCanvas.loadImage("arrows.png");
                arrowSheet = new GameScreen(false, false, false, false, false, false, false, false, false, false);
                arrowSheet.image = img;
                arrowSheet.loadFrames("arrows.dat");
                arrowSheet.shiftFrameOffsets(0, 0);
                arrowSheet.enabled = false;
            } catch (Throwable e) {
                arrowSheet = null;
            }
        }
        if (GameCanvas.titleImage == null) GameCanvas.titleImage = GameCanvas.loadImage("logo.png");
        if (portraits == null) {
            portraits = new GameScreen(false, false, false, false, false, false, false, false, false, false);
            portraits.image = GameCanvas.loadImage("portraits.png");
            portraits.loadFrames("portraits.dat");
            portraits.shiftFrameOffsets(portraits.camX / 2, portraits.activeIndex / 2);
        }
        // resprayPreview is rebuilt on every call. A failure leaves it null.
        try {
            resprayPreview = new GameScreen(false, false, false, false, false, false, false, false, false, false);
            loadPreview(GameCanvas.lastPalette);
            resprayPreview.loadFrames("bs.dat");
        } catch (Throwable e) {
            resprayPreview = null;
        }
        // centerImage and spriteSheet are cleared together. selectByName needs spriteSheet
        // non-null.
        try {
            centerImage = GameCanvas.loadImage("mback.png");
            spriteSheet = new GameScreen(false, false, false, false, false, false, false, false, false, false);
            spriteSheet.image = GameCanvas.loadImage("msel.png");
            spriteSheet.loadFrames("msel.dat");
        } catch (Throwable e) {
            centerImage = null;
            spriteSheet = null;
        }
        background = GameCanvas.loadImage("portraitsbackground.png");
        image = GameCanvas.loadImage("newscaster.png");
    }


    // Runs one loading step per call; returns true once loading is complete.
    public boolean loadNextStep() {
        // Collecting before and after each step frees memory between heavy loads.
        System.gc();
        GameScreen race = currentRacer();
        boolean done = false;

        switch (routeId) {
            case 0:
                GameCanvas.setProgress(0);
                break;

            case 1:
                GameCanvas.setProgress(5);
                break;

            case 2:
                GameCanvas.setProgress(15);
                break;

            case 3: {
                int flags = mapFlags;
                int flagMask = getActiveState() == 0 ? currentRacer().baseY : -1;

                // Bit 0x80 picks a city map and the low four bits hold a 1-based index. For
                // example, flags 0x82 gives ci 2 ("santafe") and flags 0x03 gives ai 6 ("SFint").
                // A low nibble of 0 gives a negative index and throws.
                if ((flags & 0x80) != 0) {
                    int ci = ((flags & 0x0F) - 1) * 2;
                    currentMap.load(cityNames[ci], cityNames[ci], "iso_spr", flagMask);
                    fixedScaleY = fixedScaleX = 32768;
                } else {
                    int ai = ((flags & 0x0F) - 1) * 3;
                    currentMap.load(assetNames[ai], "Int", "int_spr", flagMask);
                    fixedScaleX = 65536;
                    fixedScaleY = 65536;
                }
                camLagX = 0;
                camLagY = 0;
                // This must follow load, because tileWidth and tileHeight come from the loaded
                // map. With fixedScaleX 65536 and tileWidth 64, scaleX is 1024.
                scaleX = fixedScaleX / currentMap.tileWidth;
                scaleY = fixedScaleY / currentMap.tileHeight;
                GameCanvas.setProgress(20);
                break;
            }
            case 5:
                GameCanvas.initSlots();
                setupSprite(race);
                GameCanvas.setProgress(40);
                break;

            case 7: {
                parent = new GameScreen(false, false, false, false, false, false, false, false, false, false);
                parent.image = GameCanvas.loadImage("dash.png");
                parent.loadFrames("dash.dat");

                if ((mapFlags & 0x80) != 0) {
                    spriteSheet = new GameScreen(false, false, false, false, false, false, false, false, false, false);
                    spriteSheet.loadSprites("arrowsign.ani", "arrowsign.png", "arrowsign.dat");
                    spriteSheet.shiftFrameOffsets(spriteSheet.camX / 2, spriteSheet.activeIndex);
                    // The copy is built from spriteSheet and shows its "arrow" animation.
                    arrowCopy = new GameScreen(spriteSheet);
                    arrowCopy.selectByName("arrow");
                }
                GameCanvas.setProgress(50);
                break;
            }
            case 9:
                attachUnits(race);
                GameCanvas.setProgress(60);
                break;

            case 11:
                // race is checked here before loading opponents.
                if ((gameMode == 1 || gameMode == 2 || gameMode == 3) && race != null) {
                    loadOpponents(race);
                }
                GameCanvas.setProgress(70);
                break;

            case 13:
                if (gameMode == 2 || (gameMode == 3 && currentLevelCode() != 10)) {
                    loadTraffic(6);
                }
                GameCanvas.setProgress(80);
                break;

            case 15: {
                try {
                    nitroSheet = new GameScreen(false, false, false, false, false, false, false, false, false, false);
                    nitroSheet.loadSprites("nitro.ani", "nitro.png", "nitro.dat");
                    nitroSheet.shiftFrameOffsets(nitroSheet.camX / 2, nitroSheet.activeIndex / 2);

                    // Each copy selects one child of the nitro sheet by label. On any failure,
                    // both nitroSheet and nitroSprites become null.
                    int n = nitroSheet.children.length;
                    nitroSprites = new GameScreen[n];
                    for (int i = 0; i < n; ++i) {
                        nitroSprites[i] = new GameScreen(nitroSheet);
                        nitroSprites[i].selectByName(nitroSheet.getChild(i).label);
                    }
                } catch (Throwable e) {
                    nitroSheet = null;
                    nitroSprites = null;
                }
                // dashHeight comes from the dash sheet built at step 7, so that step must run
                // first.
                dashHeight = parent.frameWidth(16);
                screenWidth = GameCanvas.screenWidth;
                // The play area excludes the dash strip. At 240x320 with a 40-pixel dash:
                // screenHeight 280, halfViewWidth 120, halfViewHeight 140, viewBottom 320, centerY 180,
                // messageWidth 210.
                screenHeight = GameCanvas.screenHeight - 0 - dashHeight;
                halfViewWidth = screenWidth >> 1;
                halfViewHeight = screenHeight >> 1;
                viewTop = dashHeight;
                viewBottom = viewTop + screenHeight;
                messageX = 0 + halfViewWidth;
                centerY = viewTop + halfViewHeight;
                messageWidth = screenWidth - (screenWidth >> 3);
                GameCanvas.setProgress(90);
                break;
            }
            case 17: {
                if (currentMap != null) {
                    // For currentRow 4 with other accum values, the previous minimapMarkers is kept.
                    switch (race.currentRow) {
                        case 0x2: minimapMarkers = 0x6; break;
                        case 0x3: minimapMarkers = 0xa; break;
                        case 0x4: {
                            switch (race.accum) {
                                case 0x1: minimapMarkers = 0xa; break;
                                case 0x2: minimapMarkers = 0xb; break;
                                default: break;
                            }
                            break;
                        }
                        case 0x5: minimapMarkers = 0x3; break;
                        case 0x6: minimapMarkers = 0x7; break;
                        case 0x8: minimapMarkers = 0x1; break;
                        case 0x9: minimapMarkers = 0x2; break;
                        default: minimapMarkers = 0;
                    }
                    if (minimapMarkers != 0) {
                        minimapImage = Image.createImage(38, 38);
                        // This places a 38x38 box inset by width/38 from the right. At width 240,
                        // 240 - 6 - 38 = 196.
                        minimapX = 0 + (screenWidth - (screenWidth / 38)) - 38;
                        minimapY = viewBottom - (screenHeight / 38) - 38 + 0;
                    }
                }

                resetRace();
                GameCanvas.setProgress(100);
                break;
            }
            case 19:
                done = true;
                break;
        }

        System.gc();
        // routeId goes up by one per call, so steps with no case (4, 6, 8, ...) just pass. Loading
        // takes 20 calls, and only the call at routeId 19 returns true.
        routeId++;
        return done;
    }


    static {
        // A scale of 1 leaves point offsets in source pixels.
        scaleX = 1;
        scaleY = 1;
    }


    public final void loadSpriteSet(int index, int palette, int preset) {
        // Sheet 6 always uses palette 5, whatever the caller asked for.
        if (index == 6) {
            palette = 5;
        }
        int[] key = new int[2];
        key[0] = index;
        // walk to a parent sheet until one whose image exists
        while (true) {
            key[1] = palette;
            // Index 0 ends the walk even when its image is missing, so the loop cannot pass the
            // root sheet.
            if (key[0] == 0 || GameCanvas.resourceExists(names[key[0]] + ".png")) {
                break;
            }
            palette = cellPairs[key[0]][1];
            key[0] = cellPairs[key[0]][0];
        }
        // Cached sprites are keyed by both sheet index and palette, so one sheet can be cached
        // once per palette.
        int spriteSlot = GameCanvas.findSlot(key[0], key[1]);
        if (spriteSlot == -1) {
            spriteSlot = GameCanvas.allocSlot(key[0], key[1]);
            if (spriteSlot != -1) {
                String paletteFile = null;
                String baseName = names[key[0]];
                int paletteIndex = key[1];
                // A palette index of -1 means the plain .png is loaded without a palette file.
                if (paletteIndex != -1) {
                    paletteFile = baseName + cellLabels[paletteIndex] + ".pal";
                }
                String imageFile = baseName + ".png";
                String frameFile = baseName + ".dat";
                String pointFile = baseName + ".dtm";
                Image sheet;
                if (paletteFile != null) {
                    sheet = GameCanvas.loadImageWithPalette(imageFile, paletteFile);
                } else {
                    sheet = GameCanvas.loadImage(imageFile);
                }
                boolean loaded = false;
                if (sheet != null) {
                    int width = 0;
                    int height = 0;
                    int frames = 0;
                    try {
                        GameCanvas.slotSprites[spriteSlot] = new GameScreen(false, false, false, false, false, false, false, false, false, false);
                        GameCanvas.slotSprites[spriteSlot].image = sheet;
                        GameCanvas.slotSprites[spriteSlot].loadFrames(frameFile);
                        width = GameCanvas.slotSprites[spriteSlot].camX;
                        height = GameCanvas.slotSprites[spriteSlot].activeIndex;
                        GameCanvas.slotWidth[spriteSlot] = width;
                        GameCanvas.slotHeight[spriteSlot] = height;
                        // After loadFrames, camX and activeIndex hold the frame width and height,
                        // anchorY2 the frame count and alpha the cell count. The anchor is the
                        // centre, so a width of 33 gives 16.
                        GameCanvas.slotSprites[spriteSlot].shiftFrameOffsets(width >> 1, height >> 1);
                        frames = GameCanvas.slotSprites[spriteSlot].anchorY2;
                        int cells = GameCanvas.slotSprites[spriteSlot].alpha;
                        GameCanvas.slotFrameCount[spriteSlot] = frames;
                        GameCanvas.slotDirections[spriteSlot] = frames;
                        if (cells > frames) {
                            GameCanvas.slotAnimated[spriteSlot] = 1;
                        }
                        loaded = true;
                    } catch (Throwable e) {
                        GameCanvas.slotSprites[spriteSlot] = null;
                    }
                    if (loaded) {
                        loaded = false;
                        try {
                            DataInputStream stream = GameCanvas.openResource(pointFile);
                            try {
                                int declared = stream.readByte() & 0xff;
                                int used;
                                // The count in the point file is capped at the frame count from
                                // the .dat, so extra point records are never read.
                                if (declared > frames) {
                                    used = frames;
                                } else {
                                    used = declared;
                                }
                                // Each frame owns six point slots, indexed f * 6 + p. Frames past
                                // the declared count keep zeros.
                                int[] xs = new int[frames * 6];
                                int[] ys = new int[frames * 6];
                                for (int f = 0; f < used; f++) {
                                    int pointCount = stream.readByte() & 0xff;
                                    for (int p = 0; p < pointCount; p++) {
                                        xs[f * 6 + p] = stream.readByte() & 0xff;
                                        ys[f * 6 + p] = stream.readByte() & 0xff;
                                    }
                                }
                                // points become relative to the sprite centre
                                for (int k = 0; k < frames * 6; k++) {
                                    // Point slots a frame never fills stay 0, so they end up at
                                    // minus half the size. With width 32 and height 24, a stored
                                    // point (20, 5) becomes (4, -7) before scaling.
                                    int dx = xs[k] - (width >> 1);
                                    int dy = ys[k] - (height >> 1);
                                    xs[k] = dx * scaleX;
                                    ys[k] = dy * scaleY;
                                }
                                GameCanvas.slotPointX[spriteSlot] = xs;
                                GameCanvas.slotPointY[spriteSlot] = ys;
                            } finally {
                                stream.close();
                            }
                            loaded = true;
                        } catch (Throwable e) {
                        }
                        if (loaded) {
                            int half = GameCanvas.slotDirections[spriteSlot] / 2;
                            GameCanvas.slotBearingCos[spriteSlot] = new int[half];
                            // Bearings start half a sector past zero and step one sector at a
                            // time. For 8 directions the sector is 45, so start is (45 + 1) / 2 =
                            // 23 and the angles are 23, 68, 113, 158. Only half the circle is
                            // stored.
                            int start = (360 / GameCanvas.slotDirections[spriteSlot] + 1) / 2;
                            for (int k = 0; k < half; k++) {
                                int angle = start + k * 360 / GameCanvas.slotDirections[spriteSlot];
                                GameCanvas.slotBearingCos[spriteSlot][k] = FixedMath.cos(angle);
                            }
                        } else {
                            GameCanvas.slotSprites[spriteSlot] = null;
                            GameCanvas.slotPointX[spriteSlot] = null;
                            GameCanvas.slotPointY[spriteSlot] = null;
                        }
                    }
                }
                if (!loaded) {
                    GameCanvas.copySlot(spriteSlot);
                }
            } else {
                // When no slot can be allocated, the slot found for the sheet index alone is used,
                // whatever palette it holds.
                spriteSlot = GameCanvas.findFreeSlot(key[0]);
            }
        }
        this.spriteSlot = spriteSlot;
        applyPreset(preset);
    }


    public static boolean spawnEffect(String name, int x, int y, int velX, int velY, int accel, int priority, int effectMode) {
        int free = -1;
        for (int i = 0; i < 20; i++) {
            if (activeSlots[i] == -1) {
                free = i;
                break;
            }
        }
        // with no free slot, replace one of lower priority
        if (free == -1) {
            // A full pool evicts the first slot whose priority number is larger than the new one,
            // so smaller numbers win. If every slot holds an equal or smaller number, nothing
            // spawns and false is returned.
            for (int i = 0; i < 20; i++) {
                if (effectPriorities[i] > priority) {
                    free = i;
                    break;
                }
            }
        }
        if (free != -1) {
            activeSlots[free] = 0;
            effectNames[free] = name;
            effectVelX[free] = velX;
            effectVelY[free] = velY;
            effectPriorities[free] = priority;
            effectModes[free] = effectMode;
            // The position is set before the animation so the new animation starts at the spawn
            // point.
            effectSprites[free].setPosition(x, y);
            effectSprites[free].selectByName(name);
            effectAccel[free] = accel;
            return true;
        }
        return false;
    }


    public static void drawEffects(Graphics graphics, String name) {
        for (int i = 0; i < 20; i++) {
            if (activeSlots[i] != -1 && effectNames[i].equals(name)) {
                // Mode 1 effects are already in screen coordinates. Modes other than 0 and 1 are
                // never drawn.
                if (effectModes[i] != 1) {
                    if (effectModes[i] == 0) {
                        // Mode 0 effects live in world coordinates. They are moved to screen space
                        // only for painting and then put back, so updateEffects keeps moving them
                        // in world space.
                        int x = effectSprites[i].contactCount;
                        int y = effectSprites[i].tileHeight;
                        effectSprites[i].setPosition(toScreenX(x), toScreenY(y));
                        effectSprites[i].drawCurrentFrame(graphics);
                        effectSprites[i].setPosition(x, y);
                    }
                } else {
                    effectSprites[i].drawCurrentFrame(graphics);
                }
            }
        }
    }


    public static void updateEffects() {
        int elapsed = GameCanvas.getFrameDelta();
        for (int i = 0; i < 20; i++) {
            if (activeSlots[i] != -1) {
                GameScreen sprite = effectSprites[i];
                sprite.advanceFrame(false);
                int x = sprite.contactCount;
                int y = sprite.tileHeight;
                // Velocities are per second and elapsed is in milliseconds, so 120 over 50 ms
                // gives 6 pixels. With integer division, 10 over 50 ms gives 0, so slow effects
                // can stall on short frames.
                int newX = x + effectVelX[i] * elapsed / 1000;
                int newY = y + effectVelY[i] * elapsed / 1000;
                if (effectModes[i] == 1) {
                    // The new vertical speed takes effect only on the next update, because newY
                    // was already computed.
                    effectVelY[i] += effectAccel[i] * elapsed / 1000;
                    sprite.setPosition(newX, newY);
                    boolean offScreen;
                    // The screen edges count as on screen. A mode 1 effect is freed once it leaves
                    // the screen or its animation ends.
                    if (newX >= 0 && newX <= GameCanvas.screenWidth && newY >= 0 && newY <= GameCanvas.screenHeight) {
                        offScreen = false;
                    } else {
                        offScreen = true;
                    }
                    if (effectSprites[i].getSibling() != null && !offScreen) {
                        continue;
                    }
                } else {
                    // Effects in modes other than 0 and 1 neither move nor expire here.
                    if (effectModes[i] != 0) {
                        continue;
                    }
                    sprite.setPosition(newX, newY);
                    if (effectSprites[i].getSibling() != null) {
                        continue;
                    }
                }
                activeSlots[i] = -1;
            }
        }
    }


    /**
     * A step row has column 0 equal to 0 and column 2 equal to -1. skip is how many such rows to
     * pass. With -1 the search starts at startIndex and returns the first step row found there or
     * later. Returns -1 if there is none.
     */
    public static int findStep(int skip, boolean ignoreLead) {
        int step = 0;
        if (skip == -1) {
            step = startIndex;
        }
        for (; step < stageTable.length; step++) {
            if (stageTable[step][0] == 0 && stageTable[step][2] == -1) {
                if (skip <= 0) {
                    int lead = -1;
                    if (!ignoreLead) {
                        // This walks back over the unbroken run of type-2 rows with subtype 1 or 5
                        // just before the step. lead ends at the earliest row of that run, so that
                        // run is played first.
                        for (int j = step - 1; j >= 0 && stageTable[j][0] == 2 && (stageTable[j][1] == 1 || stageTable[j][1] == 5); j--) {
                            lead = j;
                        }
                    }
                    if (lead != -1) {
                        // If play is already inside the run, it advances one row instead of
                        // restarting the run.
                        if (currentIndex >= lead && currentIndex < step) {
                            return currentIndex + 1;
                        }
                        return lead;
                    }
                    return step;
                }
                skip--;
            }
        }
        return -1;
    }


    /**
     * Returns the row to play next in the current city, or -1 when play is on the final row, on
     * the end of the range, or when every mission is complete.
     */
    public static int nextUnfinishedStep() {
        int first = findRoundRaceStart(1);
        int last = getRoundRaceRow(countRoundRaces());
        int step = last + 1;
        int end = -1;
        // The range is stretched over the type-2, subtype-4 rows that directly follow the last
        // mission.
        while (step < stageTable.length && stageTable[step][0] == 2 && stageTable[step][1] == 4) {
            end = step;
            step++;
        }
        if (end == -1) {
            end = last;
        }
        if (currentIndex != stageTable.length - 1 && currentIndex != end) {
            if (currentIndex >= first && currentIndex < end) {
                return currentIndex + 1;
            }
            // A fully completed city starts over at its first step.
            if (getRoundFinishedPercent(currentRound) == 100) {
                return first;
            }
            for (int m = 1; m <= countRoundRaces(); m++) {
                if (!careerRaces[stageTable[getRoundRaceRow(m)][3]].active4) {
                    return findRoundRaceStart(m);
                }
            }
        }
        return -1;
    }


    public static boolean noStepsLeft() {
        boolean none = false;
        // If seekNextSection fails, this reports that no steps are left. seekPreviousSection runs
        // only after seekNextSection succeeded.
        if (seekNextSection(false)) {
            int lead = -1;
            int step = startIndex + 1;
            while (true) {
                if (step < stageTable.length) {
                    if (stageTable[step][0] == 0 && stageTable[step][2] == -1) {
                        if (!careerRaces[stageTable[step][3]].active4) {
                            for (int j = step - 1; j >= 0 && stageTable[j][0] == 2 && (stageTable[j][1] == 1 || stageTable[j][1] == 5); j--) {
                                lead = j;
                            }
                            if (lead != -1) {
                                if (currentIndex >= lead && currentIndex < step) {
                                    step = currentIndex + 1;
                                } else {
                                    step = lead;
                                }
                            }
                            break;
                        }
                        step++;
                        continue;
                    }
                    // A type-3 row ends the scan, as does the end of the table. Both mean no
                    // unfinished step remains.
                    if (stageTable[step][0] != 3) {
                        step++;
                        continue;
                    }
                }
                step = -1;
                break;
            }
            if (step == -1) {
                none = true;
            }
            seekPreviousSection(false);
            return none;
        }
        return true;
    }


    public void attachUnits(GameScreen source) {
        // The three units are created only when the source carries bufferT data. Otherwise any
        // earlier units are reused.
        if (source.bufferT != null) {
            auxUnits = new GameScreen[3];
            for (int i = 0; i < auxUnits.length; i++) {
                auxUnits[i] = new GameScreen(4);
            }
        }
        if (auxUnits != null) {
            // bufferT holds {sheet, palette}, as the other car patterns do.
            if (source.bufferT != null) {
                auxUnits[0].loadSpriteSet(source.bufferT[0], source.bufferT[1], 0);
            }
            for (int i = 0; i < auxUnits.length; i++) {
                if (i != 0) {
                    // Every unit after the first takes the sprite set the first just loaded.
                    auxUnits[i].copySpriteSet(auxUnits[0], 0);
                }
                if (currentLevelCode() == 0) {
                    auxUnits[i].enabled = true;
                }
            }
            if (currentLevelCode() == 9) {
                int section = findActiveSection(currentRacer().currentRow);
                spawnUnit(true, 0, 40, tileXOf(section, 0), tileYOf(section, 0), 0);
            }
        }
    }


    public int readHeader(DataInputStream stream) {
        int count;
        try {
            stream.readUTF();
            stream.readInt();
            this.alpha = stream.readInt();
            stream.readInt();
            count = stream.readInt();
            // The arrays are replaced only when the count grows. A smaller count reuses them, and
            // entries past count keep their old contents.
            if (count > this.anchorY2) {
                this.bufferS = new int[count];
                this.names = new String[count];
                this.bufferT = new int[count];
                this.cellLabels = new String[count];
            }

            // anchorY2 takes the new count before the entries are read, so after a failed read it
            // can count entries that were never filled.
            this.anchorY2 = count;

            for (int i = 0; i < this.anchorY2; ++i) {
                this.bufferS[i] = stream.readInt();
                this.names[i] = stream.readUTF();
                this.bufferT[i] = stream.readInt();
                this.cellLabels[i] = null;
                this.cellLabels[i] = stream.readUTF();
            }
        } catch (IOException e) {
            // The stream is closed in every case. -1 tells the caller the header could not be
            // read.
            count = -1;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
        return count;
    }


    public void loadFrames(String name) {
        // If the file cannot be opened, every frame field stays as it was.
        DataInputStream stream;
        try {
            stream = GameCanvas.openResource(name);
        } catch (Throwable e) {
            return;
        }

        // read or close failures leave the frame data as far as it got
        try {
            try {
                this.alpha = stream.readShort();
                this.anchorY2 = stream.readShort();
                // Width and height are unsigned bytes, 0 to 255. Each cell record after this
                // 6-byte header takes 10 bytes.
                this.camX = stream.readByte() & 255;
                this.activeIndex = stream.readByte() & 255;
                this.actorLinks = new short[this.alpha];
                this.cellTable = new short[this.alpha];
                this.cellSizes = new short[this.alpha];
                this.cellCosts = new short[this.alpha];
                this.cellLinks = new short[this.alpha];
                this.cellIndex = new short[this.alpha];

                for (int i = 0; i < this.alpha; ++i) {
                    this.actorLinks[i] = stream.readShort();
                    this.cellTable[i] = stream.readShort();
                    this.cellSizes[i] = (short) (stream.readByte() & 255);
                    this.cellCosts[i] = (short) (stream.readByte() & 255);
                    this.cellLinks[i] = stream.readShort();
                    this.cellIndex[i] = stream.readShort();
                }
            } finally {
                stream.close();
            }
        } catch (Throwable e) {
        }
    }


    public boolean loadSprites(String listFile, String imageFile, String frameFile) {
        try {
            this.loadFrames(frameFile);
            this.image = GameCanvas.loadImage(imageFile);
        } catch (Throwable e) {
            return false;
        }

        DataInputStream stream;
        try {
            stream = GameCanvas.openResource(listFile);
        } catch (Throwable e) {
            return false;
        }

        try {
            try {
                // The child count is a signed byte. Counts over 127 come out negative, the array
                // allocation throws, and false is returned.
                byte childCount = stream.readByte();
                this.children = new GameScreen[childCount];

                for (int i = 0; i < childCount; ++i) {
                    String name = stream.readUTF();
                    GameScreen sprite = new GameScreen(name);
                    sprite.anchorY2 = stream.readShort();
                    sprite.alpha = stream.readShort();
                    int frameCount = stream.readByte();
                    // This maps the signed byte back to 0 to 255, so -56 becomes 200.
                    if (frameCount < 0) {
                        frameCount += 256;
                    }

                    sprite.bufferT = new int[frameCount];

                    for (int j = 0; j < frameCount; ++j) {
                        int value = stream.readByte();
                        if (value < 0) {
                            value += 256;
                        }

                        sprite.bufferT[j] = value;
                    }

                    int labelCount = stream.readByte();
                    if (labelCount < 0) {
                        labelCount += 256;
                    }

                    if (labelCount > 0) {
                        int j = 0;
                        // Labels are sparse and indexed by frame. A label index at or past the
                        // frame count throws, and the whole list fails.
                        sprite.cellLabels = new String[frameCount];

                        while (j < labelCount) {
                            int labelIndex = stream.readByte();
                            if (labelIndex < 0) {
                                labelIndex += 256;
                            }

                            sprite.cellLabels[labelIndex] = stream.readUTF();
                            ++j;
                        }
                    }

                    this.children[i] = sprite;
                }
            } finally {
                stream.close();
            }
        } catch (Throwable e) {
            return false;
        }

        return true;
    }


    /**
     * Loads a level's tile set (.dat/.png/.tff), map (.map), triggers (.trg)
     * and sprite set from the given resource base names.
     */
    public void load(
            String mapBasePath,
            String frameBasePath,
            String animBasePath,
            int flagMask) {
        // stepPath later compares laps against this value when setupSprite copies it into
        // lapCount on level code 2.
        this.flagMask = flagMask;
        this.alpha = 255;

        // Frame geometry and cell heights.
        int frameCount = 0;
        try {
            DataInputStream dis = GameCanvas.openResource(frameBasePath + ".dat");
            try {
                this.tileWidth = dis.readByte();
                this.tileHeight = dis.readByte();
                frameCount = dis.readShort();
                this.tileFlags = new byte[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    this.tileFlags[i] = dis.readByte();
                }
                int cellCount = dis.readShort();
                this.tileNormals = null;
                if (cellCount > 0) {
                    this.tileNormals = new short[cellCount];
                    for (int i = 0; i < cellCount; i++) {
                        // A signed byte times 4, so 5 becomes 20 and negative bytes give negative
                        // heights.
                        this.tileNormals[i] = (short) (dis.readByte() << 2);
                    }
                }
            } finally {
                dis.close();
            }
        } catch (Throwable err) {
        }

        // A collection runs between files so the previous read's buffers can be reclaimed before
        // the next large allocation.
        System.gc();

        // Map header, palette, tile data, row and link tables.
        try {
            DataInputStream dis = GameCanvas.openResource(mapBasePath + ".map");
            try {
                this.gridColumns = dis.readShort();
                this.gridRows = dis.readShort();
                this.blockCount = dis.readShort();
                this.polygonCount = dis.readShort();
                this.blockDefCount = (short) (dis.readByte() & 0xff);
                this.headerFlags = (short) (dis.readByte() & 0xff);
                this.blockColumns = (short) (dis.readByte() & 0xff);
                this.blockRows = (short) (dis.readByte() & 0xff);

                // a single cell per block unless bit 0 of the flags is set
                this.active4 = (this.headerFlags & 1) != 0;
                if (!this.active4) {
                    this.blockColumns = 1;
                    this.blockRows = 1;
                }
                // Acts as a mask only when blockRows is a power of two. In single-cell mode both
                // rowMask and columnMask are 0.
                this.rowMask = (short) (this.blockRows - 1);
                this.columnMask = (short) (this.blockColumns - 1);
                this.blockShift = (short) FixedMath.bitsFor(this.blockColumns);
                this.cellTilesX = (short) (dis.readByte() & 0xff);
                this.cellTilesY = (short) (dis.readByte() & 0xff);
                // A cellTilesX of 0 throws ArithmeticException; the catch below then skips the rest
                // of the map file. Example: 40 * 2 / 8 = 10.
                this.cellColumns = (short) (this.gridColumns * this.blockColumns / this.cellTilesX);
                this.cellShift = (short) FixedMath.bitsFor(this.cellTilesX);
                // The byte is unused but must be read to keep the stream aligned.
                dis.readByte();

                // color swatch (RGB triples)
                int paletteCount = dis.readByte() & 0xFF;
                this.bufferS = new int[paletteCount];
                for (int i = 0; i < paletteCount; i++) {
                    int r = dis.readByte() & 0xFF;
                    int g = dis.readByte() & 0xFF;
                    int b = dis.readByte() & 0xFF;
                    // Packs to 0xRRGGBB; the fields do not overlap, so + acts like |. Example:
                    // 255, 128, 0 gives 0xFF8000.
                    this.bufferS[i] = (r << 16) + (g << 8) + b;
                }

                // pixel extents and per-layer start offsets into the tile data
                this.cursor = this.gridColumns * this.blockColumns * this.tileWidth;
                this.bestTime2 = this.gridRows * this.blockRows * this.tileHeight;
                this.bufferT = new int[this.blockDefCount];
                // Layer blocks follow the gridColumns * gridRows grid bytes. With 40 x 30 the first
                // starts at 1200, and each block adds blockColumns * blockRows, e.g. 4. With 3 layers
                // idx ends at 1212, the tileData length.
                int idx = this.gridColumns * this.gridRows;
                for (int i = 0; i < this.blockDefCount; i++) {
                    this.bufferT[i] = idx;
                    idx += this.blockColumns * this.blockRows;
                }

                // tile data
                this.tileData = new byte[idx];
                for (int i = 0; i < idx; i++) {
                    this.tileData[i] = dis.readByte();
                }

                // variable-length records; sectionOffsets indexes into pathData
                int entryCount = dis.readShort();
                this.sectionOffsets = new short[this.blockCount];
                this.pathData = new short[entryCount];
                for (int i = 0; i < entryCount; i++) {
                    this.pathData[i] = dis.readShort();
                }
                short off = 0;
                for (int i = 0; i < this.blockCount; i++) {
                    this.sectionOffsets[i] = off;
                    // Each record is two shorts, then two shorts per pair; the pair count is the
                    // low byte of the record's second short. With a count of 3, the next record
                    // starts 8 shorts later. Offsets are kept as shorts and wrap past 32767.
                    off += 2 + ((this.pathData[off + 1] & 0xff) << 1);
                }

                // records of five shorts per entry; actorLinks indexes into cellTable
                int shapeCount = dis.readShort();
                this.actorLinks = new short[this.polygonCount];
                this.cellTable = new short[shapeCount];
                for (int i = 0; i < shapeCount; i++) {
                    this.cellTable[i] = dis.readShort();
                }
                off = 0;
                for (int i = 0; i < this.polygonCount; i++) {
                    this.actorLinks[i] = off;
                    // Each record is five shorts plus five per entry, counted by the low byte of
                    // its first short. A count of 2 puts the next record 15 shorts later.
                    off += 5 + ((this.cellTable[off] & 0xff) * 5);
                }
            } finally {
                dis.close();
            }
        } catch (Throwable err) {
        }

        System.gc();

        // Tile atlas; the .tff file lists rows whose columns are redrawn shifted.
        try {
            String atlasPath = frameBasePath + ".png";
            // One tile per frame, stacked vertically. If the .dat read failed, frameCount is 0 and
            // createImage throws, leaving image unset.
            Image baked = Image.createImage(this.tileWidth, frameCount * this.tileHeight);
            Graphics g = baked.getGraphics();
            this.image = GameCanvas.loadImage(atlasPath);
            // The whole atlas is copied first, so rows not listed in the .tff keep their original
            // pixels.
            g.drawImage(this.image, 0, 0, 0);

            DataInputStream dis = GameCanvas.openResource(frameBasePath + ".tff");
            try {
                if (dis != null) {
                    int totalBytes = dis.readShort();
                    if (totalBytes > 2) {
                        int rowIdx = dis.readShort();
                        // totalBytes counts the row-index short too, and the rest is split into
                        // 2-byte slots; 10 gives 4 slots.
                        int slotCount = (totalBytes >> 1) - 1;
                        byte[] maskOffsets = new byte[slotCount];
                        for (int i = 0; i < slotCount; i++) {
                            dis.readByte(); // pad byte
                            maskOffsets[i] = dis.readByte();
                        }
                        for (int i = 0; i < slotCount; i++) {
                            int k = maskOffsets[i] & 0xff;
                            for (int px = 0; px < this.tileWidth; px++) {
                                // Each pass draws one pixel column clipped to a 1-wide strip. The
                                // image sits at x = 2*px - tileWidth + 1, so destination column px
                                // shows source column tileWidth-1-px, and row rowIdx shows tile k.
                                // The tile is mirrored horizontally; with tileWidth 16, px 0 draws
                                // at x -15, so source column 15 lands on column 0.
                                GameCanvas.setClipRect(g, px, rowIdx * this.tileHeight, 1, this.tileHeight);
                                g.drawImage(this.image,
                                        px - this.tileWidth + 1 + px,
                                        rowIdx * this.tileHeight - (k * this.tileHeight),
                                        0);
                            }
                            // Consecutive slots fill consecutive tile rows starting at the first
                            // row index.
                            rowIdx++;
                        }
                    }
                }
                // Only reached after the .tff has been read; if the steps above throw, image
                // stays the unprocessed atlas.
                this.image = baked;
            } finally {
                dis.close();
            }
        } catch (Throwable err) {
        }

        System.gc();

        // Trigger records, names and extra bytes.
        try {
            this.camX = 0;
            this.linkPercent = 0;
            DataInputStream dis = GameCanvas.openResource(mapBasePath + ".trg");
            try {
                this.frameCount = dis.readShort();
                // Trigger records are 9 bytes each.
                this.frameData = new byte[this.frameCount * 9];
                for (int i = 0; i < this.frameCount * 9; i++) {
                    this.frameData[i] = dis.readByte();
                }
                this.nameCount = dis.readShort();
                this.cellLabels = new String[this.nameCount];
                for (int i = 0; i < this.nameCount; i++) {
                    this.cellLabels[i] = dis.readUTF();
                }
                int auxBytes = dis.readShort();
                if (auxBytes > 0) {
                    this.cellData = new byte[auxBytes];
                    for (int i = 0; i < auxBytes; i++) {
                        this.cellData[i] = dis.readByte();
                    }
                } else {
                    this.cellData = null;
                }
            } finally {
                dis.close();
            }
        } catch (Throwable err) {
        }

        System.gc();

        // Sprite set.
        try {
            this.parent = new GameScreen(false, false, false, false, false, false, false, false, false, false);
            if (this.nameCount > 0) {
                this.parent.loadSprites(
                        animBasePath + ".ani",
                        animBasePath + ".png",
                        animBasePath + ".dat");
            } else {
                this.parent.image = GameCanvas.loadImage(animBasePath + ".png");
                this.parent.loadFrames(animBasePath + ".dat");
                this.parent.shiftFrameOffsets(0, 0);
            }
            decodeScript();
            // The three arrays need at least 64 entries; otherwise the throw lands in the catch
            // and parent becomes null. Each slot links to the one below it and slot 0 ends the
            // chain with -1; cellValue 63 is the top.
            for (int i = 0; i < 64; i++) {
                this.cellSizes[i] = 0;
                this.nextSlot[i] = (byte) (i - 1);
                this.slotAnims[i] = null;
            }
            this.cellValue = 63;
            this.currentRow = -1;
            this.bonus = -1;
            this.cellTier = -1;
            this.cellSlot = -1;
        } catch (Throwable err) {
            this.parent = null;
        }

        // waypointRadius is the waypoint radius used by stepPath; tileWidth 16 gives 96, and 48 for the
        // cell sizes.
        waypointRadius = this.tileWidth * 6;
        cellW = this.tileWidth * 3;
        cellH = this.tileWidth * 3;
    }


    /**
     * Checks a position against the map bounds; when outside, computes the push-out
     * vector and, if the velocity points out of the map, bounces it.
     *
     * @return 0 when above the map without the wrap flag, 2 after a bounce, else 1
     */
    private final int resolveCollision(int[] pos, int[] vel) {
        // The first array is treated as a position and the second as a velocity; the position is
        // divided by the scale to get map units.
        int sx = pos[0] / scaleX;
        int sy = pos[1] / scaleY;
        int halfW = this.trackMap.cursor * scaleX;
        int halfH = this.trackMap.bestTime2 * scaleY;
        int normalX = 0;
        int normalY = 0;
        int penX = 0;
        int penY = 0;

        // Vertical axis; above the map is only handled when flag 0x80 is set.
        if (sy < 0) {
            if ((mapFlags & 0x80) == 0) {
                // Returns before pushOutX and pushOutY are written, so they keep their previous
                // values.
                return 0;
            }
            normalY = 256;
            penY = pos[1];
        } else if (sy > this.trackMap.bestTime2 - 1) {
            normalY = -256;
            penY = pos[1] - halfH;
        }

        // Horizontal axis, left and right walls.
        if (sx < 0) {
            normalX = 256;
            penX = pos[0];
        } else if (sx > this.trackMap.cursor - 1) {
            normalX = -256;
            penX = pos[0] - halfW;
        }

        // Push back along the normal — Q8 fixed point.
        int proj = -(penX >> 8) * normalX - (penY >> 8) * normalY;
        this.adjustX = ((proj + 1638) * normalX) / 256;
        this.adjustY = ((proj + 1638) * normalY) / 256;

        this.advanceCorners();

        // Bounce only when the velocity heads out of the map.
        int vn = (normalX * vel[0] + normalY * vel[1]) / 256;
        if (vn < 0) {
            applyFriction(vel, normalX, normalY);
            reflectVelocity(vel, vn, normalX, normalY);
            applyBounce(vel, normalX, normalY);
            return 2;
        }
        return 1;
    }


    /**
     * Places the auxiliary unit of the given slot, picks its animation and frame,
     * registers it and raises the unit counters.
     *
     * @return {@code true} always
     */
    public boolean spawnUnit(boolean targeted, int unitIndex, int kind, int spawnX, int spawnY, int route) {
        // Claim the slot and place it relative to the player's car.
        GameScreen slot = this.auxUnits[unitIndex];
        slot.placeAt(spawnX, spawnY, this.playerCar.facing[0], this.playerCar.facing[1]);
        int targetId = -1;
        if (targeted) {
            if (findActiveSection(route) != -1)
                targetId = route;
        }
        // -11 is the default; accelSpeed is read before this call increments it, so the first
        // spawn uses -11.
        int action = -11;

        boolean mirror = false;
        if (targeted) {
            if (kind == 15 || kind == 12) {
                action = -12;
            } else if (kind == 16 || kind == 13) {
                action = -13;
            }
            if (kind == 40) {
                mirror = true;
                action = -11;
            } else if (kind == 41) {
                mirror = true;
                action = -12;
            }
        } else if ((mapFlags & 0x80) != 0) {
            mirror = true;
            switch (this.accelSpeed) {
                case 1:
                    action = -12;
                    break;
                case 2:
                    action = -11;
                    break;
                default:
                    break;
            }
        } else {
            switch (this.accelSpeed) {
                case 1:
                    action = -12;
                    break;
                case 2:
                    action = -13;
                    break;
                default:
                    break;
            }
        }
        GameScreen race = currentRacer();
        int presetId = race.activeIndex;
        // The action picks the preset: -11 uses activeIndex, -12 uses anchorY2 and -13 uses
        // boostedHp.
        switch (action) {
            case -12:
                presetId = race.anchorY2;
                break;
            case -13:
                presetId = race.boostedHp;
                break;
            default:
                break;
        }
        slot.applyPreset(presetId);
        slot.setAction(action, targetId, 0, mirror);
        slot.setMode(3);
        addEntity(slot);
        // accelSpeed saturates at 3, and cellTimer keeps the highest value reached.
        this.accelSpeed++;
        if (this.accelSpeed >= 3)
            this.accelSpeed = 3;
        if (this.cellTimer < this.accelSpeed)
            this.cellTimer = this.accelSpeed;
        return true;
    }


    /**
     * Creates the player's car, picks its animation set for the current game
     * mode, places it on the track and applies the per-level flags.
     */
    public void setupSprite(GameScreen source) {
        this.playerCar = new GameScreen(1);
        cachedPreset = carPreset;
        if ((mapFlags & 0x80) != 0) {
            // With flag 0x80 set, the preset index is offset by 6.
            cachedPreset += 6;
        }
        if (gameMode == 2) {
            if (source.camX != -1) {
                if (source.camX < GameScreen.ownedCars.length) {
                    // first use of this set unlocks it and makes it current
                    if (!GameScreen.ownedCars[source.camX]) {
                        GameScreen.ownedCars[source.camX] = true;
                        currentCar = source.camX;
                        currentPaint = -1;
                        carPreset = source.alpha;
                        cachedPreset = source.alpha;
                        if ((mapFlags & 0x80) != 0) {
                            cachedPreset += 6;
                        }
                    }
                    this.playerCar.loadSpriteSet(currentCar, currentPaint, cachedPreset);
                } else {
                    cachedPreset = source.alpha;
                    this.playerCar.loadSpriteSet(source.camX, -1, source.alpha);
                }
            } else {
                this.playerCar.loadSpriteSet(currentCar, currentPaint, cachedPreset);
            }
        } else if (gameMode == 1 || gameMode == 3) {
            if (gameMode == 3 && currentLevelCode() == 11) {
                cachedPreset = 2;
                this.playerCar.loadSpriteSet(4, -1, 2);
            } else {
                // The low four bits of mapFlags select the row starting from 1; a value of 0 gives
                // index -1 and throws.
                int n = (mapFlags & 0xF) - 1;
                cachedPreset = GameScreen.mapPlayerCars[n][2];
                this.playerCar.loadSpriteSet(GameScreen.mapPlayerCars[n][0], GameScreen.mapPlayerCars[n][1],
                        GameScreen.mapPlayerCars[n][2]);
            }
        }
        alignToSection(this.playerCar, source.tileWidth);
        addEntity(this.playerCar);
        switch (currentLevelCode()) {
            case 0:
                this.playerCar.checksFinishLine = true;
                return;
            case 2:
                this.playerCar.countsLaps = true;
                this.playerCar.lapCount = source.flagMask;
                break;
            case 4:
                if (currentRacer().accum == 2) {
                    this.playerCar.closed = true;
                    return;
                }
                break;
            case 5:
            case 8:
                this.playerCar.checksCheckpoints = true;
                return;
            case 6:
                this.playerCar.dead = true;
                return;
            case 10:
                this.playerCar.countsLaps = true;
                // Level code 10 caps the race at 3 laps, while code 2 uses the map's flagMask.
                this.playerCar.lapCount = 3;
                return;
            default:
                break;
        }
    }


    /**
     * When the level code is 2, recomputes the race position of the player's car and of
     * every opponent from laps done, waypoint index and {@code waypointDistance}.
     */
    public void updateRanks() {
        if (currentLevelCode() == 2) {
            int plFrame = this.playerCar.waypointIndex;
            int plBand = this.playerCar.waypointDistance;
            // A finished car (waypointIndex -1) keeps its last rank; the loop below does the same
            // for each finished opponent.
            if (plFrame >= 0) {
                this.playerCar.rank = 1;
                for (int i = 0; i < this.opponents.length; ++i) {
                    // Rank is 1 plus the number of racers ahead. An opponent is ahead with more
                    // laps done. On equal laps it is also ahead with a higher waypoint index, with
                    // a negative index, or with a smaller waypointDistance (squared distance) at the
                    // same index. Equal distances leave neither ahead.
                    if (this.playerCar.lapsDone >= this.opponents[i].lapsDone) {
                        if (this.playerCar.lapsDone != this.opponents[i].lapsDone) {
                            continue;
                        }
                        int aiFrame = this.opponents[i].waypointIndex;
                        if (aiFrame >= 0 && plFrame >= aiFrame
                                && (aiFrame != plFrame || this.opponents[i].waypointDistance >= plBand)) {
                            continue;
                        }
                    }
                    this.playerCar.rank++;
                }
            }
            for (int i = 0; i < this.opponents.length; ++i) {
                int aiFrame = this.opponents[i].waypointIndex;
                if (aiFrame >= 0) {
                    this.opponents[i].rank = 1;
                    if (this.opponents[i].lapsDone < this.playerCar.lapsDone
                            || this.opponents[i].lapsDone == this.playerCar.lapsDone
                            && (plFrame < 0 || aiFrame < plFrame
                            || plFrame == aiFrame && plBand < this.opponents[i].waypointDistance)) {
                        this.opponents[i].rank++;
                    }
                    for (int j = 0; j < this.opponents.length; ++j) {
                        if (i != j) {
                            if (this.opponents[i].lapsDone >= this.opponents[j].lapsDone) {
                                if (this.opponents[i].lapsDone != this.opponents[j].lapsDone) {
                                    continue;
                                }
                                int otherFrame = this.opponents[j].waypointIndex;
                                if (otherFrame >= 0 && aiFrame >= otherFrame
                                        && (otherFrame != aiFrame
                                        || this.opponents[j].waypointDistance >= this.opponents[i].waypointDistance)) {
                                    continue;
                                }
                            }
                            this.opponents[i].rank++;
                        }
                    }
                }
            }
        }
    }


    public final void stepPath(int route){
        int section=findActiveSection(route);
        if(section==-1){return;}
        boolean advanced=false;
        if(this.waypointIndex>=0&&isWithinRadius(route,this.waypointIndex,waypointRadius)){
            int len=getSectionLength(findActiveSection(route));
            // Passing the last waypoint starts the next lap at index 0. Once lapsDone reaches
            // lapCount, waypointIndex becomes -1, and the check above stops any further advance.
            if(++this.waypointIndex>=len){
                int nextWaypoint;
                if(this.lapsDone>=this.lapCount)
                    nextWaypoint=-1;
                else{
                    this.lapsDone++;
                    nextWaypoint=0;
                }
                this.waypointIndex=nextWaypoint;
                if(currentLevelCode()==10){
                    int time=GameCanvas.getGameTime()-startTime;
                    // bestLapTime holds the best lap time; 0 means none recorded yet, so the first
                    // lap always sets it.
                    if(time<this.bestLapTime||this.bestLapTime==0){
                        this.bestLapTime=time;
                    }
                    resetStartTime();
                }
            }
            advanced=true;
        }
        int waypoint=this.waypointIndex;
        if(waypoint>=0){
            // The squared distance to the next waypoint breaks ties between racers on the same lap
            // and waypoint in updateRanks.
            this.waypointDistance=distanceSquared(route,waypoint);
        }
        boolean back;
        if(!advanced){
            // nearestWaypoint follows the nearest waypoint; it only moves once the racer leaves its radius.
            // It tries the previous index before the next one.
            if(isWithinRadius(route,this.nearestWaypoint,waypointRadius)){
                return;
            }
            int prev;
            int next;
            // the first and the last index step one further
            if(this.nearestWaypoint==0){
                prev=previousPoint(route,this.nearestWaypoint)-1;
                next=nextPoint(route,this.nearestWaypoint);
            }else if(this.nearestWaypoint!=getSectionLength(section)-1){
                prev=previousPoint(route,this.nearestWaypoint);
                next=nextPoint(route,this.nearestWaypoint);
            }else{
                prev=previousPoint(route,this.nearestWaypoint);
                next=nextPoint(route,this.nearestWaypoint)+1;
            }
            if(isWithinRadius(route,prev,waypointRadius)){
                this.nearestWaypoint=prev;
                back=true;
            }else if(isWithinRadius(route,next,waypointRadius)){
                this.nearestWaypoint=next;
                back=false;
            }else{
                return;
            }
        }else{
            this.nearestWaypoint=previousPoint(route,waypoint);
            back=false;
        }
        // goingBackward is true only when nearestWaypoint just moved backward along the path.
        this.goingBackward=back;
    }


            public final void updateMarks(){
            int x1=this.bounds[10];
            int y1=this.bounds[11];
            int x2=this.bounds[8];
            int y2=this.bounds[9];
            if(!this.hasSkidMarks){
                return;
            }
            int gameTime=GameCanvas.getGameTime();
            //step colour fades
            if(gameTime-this.lastFadeTime>200){
                this.lastFadeTime=GameCanvas.getGameTime();
                for(int i=0;i<20;i++){
                    if(this.fadingOut[i]){
                        switch(this.skidKind[i]){
                            case 1:this.colorTable[i][0]+=10;
                                this.colorTable[i][1]+=10;
                                this.colorTable[i][2]+=10;
                                if(this.colorTable[i][0]<102){
                                    continue;
                                }
                                break;
                            case 2:this.colorTable[i][0]-=3;
                                this.colorTable[i][1]-=5;
                                this.colorTable[i][2]-=4;
                                if(this.colorTable[i][0]>=129){
                                    continue;
                                }
                                break;
                            case 4:this.colorTable[i][0]-=13;
                                this.colorTable[i][1]-=7;
                                this.colorTable[i][2]--;
                                if(this.colorTable[i][0]>=121){
                                    continue;
                                }
                                break;
                            default:
                                continue;
                        }
                        this.fadingOut[i]=false;
                    }
                }
            }
            if(this.skidding){
                if(!this.drawn){
                    // Updated on every call, even when the 200-unit throttle returns early.
                    this.bonusA=GameCanvas.getFrameCount();
                    if(GameCanvas.getGameTime()-this.anchorY2<=200){
                        return;
                    }
                    this.anchorY2=GameCanvas.getGameTime();
                    // Without marksLaid, the previous points are reset to the current ones, so both
                    // segments have zero length.
                    if(!this.marksLaid){
                        this.bufferS[0]=x1;
                        this.bufferT[0]=y1;
                        this.bufferS[1]=x2;
                        this.bufferT[1]=y2;
                    }
                    if((this.accum&7)!=0){
                        setSegment(this.bufferS[0],this.bufferT[0],x1,y1,0,this.accum&7);
                        setSegment(this.bufferS[1],this.bufferT[1],x2,y2,1,this.accum&7);
                        this.skidSlot+=2;
                        // Steps by 2 through 0..18; 18 + 2 exceeds 18 and wraps to 0.
                        if(this.skidSlot>18){
                            this.skidSlot=0;
                        }
                    }
                }
            }
            // The current bounds become the previous points for the next call; the throttled
            // return above skips this, so older points persist.
            this.bufferS[0]=x1;
            this.bufferT[0]=y1;
            this.bufferS[1]=x2;
            this.bufferT[1]=y2;
        }


   public final void updateCorners() {
      int x = getCenterX();
      int y = getCenterY();

      // Save the previous bounds before they are overwritten below; the previous midpoint in
      // prevMidX and prevMidY comes from this copy.
      for (int i = 0; i < 12; i++)
         this.barPercents[i] = this.bounds[i];

      for (int i = 0; i < 6; i++) {
         this.bounds[i * 2] = x + this.frameDataX(i);
         this.bounds[i * 2 + 1] = y + this.frameDataY(i);
      }

      x = this.bounds[0];
      y = this.bounds[1];
      // Subtraction binds tighter than shift, so this is x + ((bounds[4] - x) >> 1), the midpoint
      // of points 0 and 2 taken without adding the two. Example: 10 and 30 give 20; the shift
      // floors, so 0 and -3 give -2.
      int cx = x + (this.bounds[4] - x >> 1);
      int cy = y + (this.bounds[5] - y >> 1);

      this.bonusA = cx;
      this.bonusB = cy;
      x = this.barPercents[0];
      y = this.barPercents[1];
      cx = x + (this.barPercents[4] - x >> 1);
      cy = y + (this.barPercents[5] - y >> 1);

      this.prevMidX = cx;
      this.prevMidY = cy;
   }


   public final void advanceCorners() {
      this.frontPoint[0] += this.adjustX;
      this.frontPoint[1] += this.adjustY;
      this.baseVector[0] += this.adjustX;
      this.baseVector[1] += this.adjustY;

      // The pending adjustment is consumed here so it is applied only once.
      this.adjustX = 0;
      this.adjustY = 0;

      // Facing turned a quarter: facing (256, 0) gives (0, -256).
      this.cellOrder[0] = this.facing[1];
      this.cellOrder[1] = -this.facing[0];

      this.updateAxes();

      // Unlike updateCorners, the previous bounds are not saved, so prevMidX and prevMidY keep
      // their old values.
      this.tileHeight = this.directionIndex();
      int x = this.getCenterX();
      int y = this.getCenterY();

      for (int i = 0; i < 6; i++) {
         this.bounds[i * 2] = x + this.frameDataX(i);
         this.bounds[i * 2 + 1] = y + this.frameDataY(i);
      }

      x = this.bounds[0];
      y = this.bounds[1];
      int cx = x + (this.bounds[4] - x >> 1);
      int cy = y + (this.bounds[5] - y >> 1);

      this.bonusA = cx;
      this.bonusB = cy;
   }


   public void updateTrail(final GameScreen car) {
      int heading = GameScreen.angleOf(car.getCenterX(), car.getCenterY(), car.getCenterX(), car.getCenterY() + 65536, car.facing[0], car.facing[1]);
      int last = this.frameIndex2 - 1;
      boolean first = false;
      // frameIndex2 of 0 means an empty trail: compare against slot 0 and force the first point to
      // be recorded.
      if (last == -1) {
         last = 0;
         first = true;
      }
      int dx = car.getCenterX() - this.cellOrder[last * 2];
      int dy = car.getCenterY() - this.cellOrder[last * 2 + 1];

      int dist = FixedMath.hypot(dx, dy);

      // Reset on each call, so it reports a shift only for the call that made one.
      this.activeIndex = 0;
      // The first point is always recorded; later ones only after a turn or a long enough move.
      if (!first && !((Math.abs(this.contactCount - heading) > 14 || dist > TRAIL_MAX_GAP) && dist > TRAIL_MIN_GAP)) {
         return;
      }

      this.contactCount = heading;

      // Trail full: drop the oldest point by moving every pair down one slot, then write the new
      // point into the last of the accum slots.
      if (this.frameIndex2 == this.accum) {
         this.activeIndex++;
         for (int i = 0; i < this.accum * 2 - 2; i++) {
            this.cellOrder[i] = this.cellOrder[i + 2];
         }
         this.frameIndex2 = this.accum - 1;
         this.cellOrder[this.frameIndex2 * 2] = car.getCenterX();
         this.cellOrder[this.frameIndex2 * 2 + 1] = car.getCenterY();
      } else {
         this.cellOrder[this.frameIndex2 * 2] = car.getCenterX();
         this.cellOrder[this.frameIndex2 * 2 + 1] = car.getCenterY();
         this.frameIndex2++;
      }
   }


   public void drawSprite(final Graphics graphics, final int frame, int x, int y, final int anchor) {
      // A negative frame draws nothing.
      if (frame < 0) {
         return;
      }

      int sfx = this.cellLinks[frame];
      int sfy = this.cellIndex[frame];
      int width = this.cellSizes[frame];
      int height = this.cellCosts[frame];

      // anchor 1 centers the frame on the point, anchor 2 puts its bottom center there
      if (anchor == 1) {
         x -= width >> 1;
         y -= height >> 1;
      } else if (anchor == 2) {
         x -= width >> 1;
         y -= height;
      }

      // Skip frames lying wholly off screen.
      if (x + width < 0 || x > GameCanvas.screenWidth || y > GameCanvas.screenHeight || y + height < 0) {
         return;
      }

      // Clip to the frame's rectangle and draw the whole sheet shifted by the frame's offset in
      // it, so only that frame shows. 20 is TOP | LEFT.
      GameCanvas.setClipRect(graphics, x, y, width, height);

      graphics.drawImage(this.image, x - sfx, y - sfy, 20);

      // The clip is reset to the full screen only when active4 is set; otherwise the frame's clip
      // stays in force for later drawing.
      if (this.active4) {
         GameCanvas.setClipRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         return;
      }

   }


   public void drawSpriteAt(final Graphics graphics, final int frame, int x, int y, final boolean mirrored) {
      if (frame < 0) {
         return;
      }

      int sfx = this.cellLinks[frame];
      int sfy = this.cellIndex[frame];
      int width = this.cellSizes[frame];
      int height = this.cellCosts[frame];

      x = this.adjustOffset(x, frame, mirrored);
      y = this.addOffset(y, frame);

      if (x + width < 0 || x > GameCanvas.screenWidth || y > GameCanvas.screenHeight || y + height < 0) {
         return;
      }

      GameCanvas.setClipRect(graphics, x, y, width, height);

      if (mirrored) {
         int drawX = x + sfx;
         // With the sheet drawn flipped, a frame that starts sfx from the left edge ends up sfx
         // from the right, so this puts its left edge at x. Example: image 100 wide, sfx 20, frame
         // 10 wide and x 50 give drawX -20; the flipped frame starts 70 further on, at 50.
         drawX = drawX - this.image.getWidth() + width;
         GameCanvas.drawImageRegion(graphics, this.image, drawX, y - sfy, true);
      } else {
         graphics.drawImage(this.image, x - sfx, y - sfy, 20);
      }

      if (this.active4) {
         GameCanvas.setClipRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         return;
      }

   }


   public int drawTextRow(final Graphics graphics, final String text, int y, final int flag) {
      int align = 1;

      if (this.hasPageFlag(-1, 4096)) {
         // In this mode only the row whose flag equals cursor is drawn, in a band three lines
         // above the bottom; other rows return 0 and take no space.
         if (flag != this.cursor) return 0;
         int bandY = GameCanvas.screenHeight - GameCanvas.lineHeight * 3;
         int inset = GameCanvas.screenHeight / 60;

         graphics.setColor(11184810);
         // A grey edge one pixel beyond the black band on each side.
         graphics.fillRect(0, bandY - GameCanvas.lineHeight / 2 - 1, GameCanvas.screenWidth, GameCanvas.lineHeight + 2);
         graphics.setColor(0);
         graphics.fillRect(0, bandY - GameCanvas.lineHeight / 2, GameCanvas.screenWidth, GameCanvas.lineHeight);

         drawSideArrows(graphics, inset, bandY);
         y = bandY - GameCanvas.lineHeight / 2;
      }

      int x = 0;
      if (this.hasPageFlag(-1, 128)) {
         x = this.alpha;
         align = 4;
      }

      GameCanvas.drawTextAligned(graphics, text, x, y, align);
      // Height used by the row, including the gap before the next.
      return GameCanvas.lineHeight + 5;

   }


   public synchronized int drawMenu(final Graphics graphics) {
      if (this.cellLabels == null) {
         return 0;
      }

      int align = 1;
      if (this.hasPageFlag(-1, 2)) {
         align = 4;
      }

      // Only cellWeight labels fit. bonus is the first one shown and must not exceed length -
      // cellWeight, or the loop reads past the array.
      boolean scrolls = this.cellLabels.length > this.cellWeight;
      int rows = this.cellLabels.length;

      int offset = this.bonus;

      if (scrolls) {
         rows = this.cellWeight;
      }

      // Upper marker only when scrolled down from the top.
      if (scrolls && offset != 0) {
         drawScrollArrows(graphics, GameCanvas.screenHeight * 35 / 40, -1, -1);
      }

      // Center the visible rows in baseValue: with baseValue 200, cellDensity 20 and 5 rows they
      // start 50 below anchorY2. Rows then advance by lineHeight + 3, not by cellDensity.
      int y = this.anchorY2 + (this.baseValue - this.cellDensity * rows) / 2;

      for (int i = offset; i < offset + rows; i++)
         if (this.cellLabels[i] != null) {
            GameCanvas.drawTextAligned(graphics, this.cellLabels[i], 5, y, align);
            y += GameCanvas.lineHeight + 3;
         }


      // Lower marker until the last page is shown.
      if (scrolls && offset != this.cellLabels.length - this.cellWeight) {
         drawScrollArrows(graphics, -1, GameCanvas.screenHeight * 37 / 40, -1);
      }

      return y;
   }


   public void updateTraffic(final GameScreen player, final int dt) {

      boolean remain = false;
      GameScreen.resetAll();


      // Counts sprites kept this call; reset before the null check so it reads 0 when there are
      // none.
      this.contactCount = 0;

      if (this.traffic == null) {
         return;
      }

      // currentMap must be set; it is dereferenced for every active sprite.
      final GameScreen current = currentMap;

      for (int i = 0; i < this.traffic.length; i++) {
         remain = false;

         if (!this.traffic[i].isActive()) continue;

         int x = this.traffic[i].getCenterX() / scaleX;
         int y = this.traffic[i].getCenterY() / scaleY;

         boolean drop = false;

         if (current.cellData != null) {
            // Sprites more than twice a tile box beyond any screen edge are dropped from the
            // active set.
            int marginX = current.tileWidth * current.cellTilesX << 1;
            int marginY = current.tileHeight * current.cellTilesY << 1;

            x -= current.camX;
            y -= current.baseY;

            if (x < -marginX || x > marginX + GameCanvas.screenWidth || y < -marginY || y > marginY + GameCanvas.screenHeight) {
               drop = true;
            }
         }

         // With flag 64 set, sprites that are neither approaching player nor finished are
         // dropped too.
         if ((flags & 64) != 0 && !this.traffic[i].isAheadOf(player) && !this.traffic[i].finished) {
            drop = true;
         }

         if (drop) {
            int index = this.traffic[i].spawnCell;

            if (current.cellData != null) {
               // Clear bit 0 of the sprite's cell.
               current.cellData[index] &= -2;

               if (remain) {
                  current.cellData[index] |= 2;
               }
            }

            this.traffic[i].setAction(-1, -1, 0, false);
            removeEntity(this.traffic[i]);
         }

         if (drop) {
            continue;
         }

         this.contactCount++;
         // altitude is not reset here and keeps growing across calls.
         this.altitude++;

         // A dt of 0 keeps sprites without advancing their frames.
         if (dt != 0) {
            this.traffic[i].update(dt);
         }

      }

   }


   public static void updateCamera(final GameScreen focus, final boolean centered) {
      if (currentMap == null) {
         return;
      }

      if (cameraFrozen) {
         currentMap.camX = panX;
         currentMap.baseY = panY;

         return;
      }

      final int cornerX = screenWidth * 33 / 100;
      final int cornerY = screenHeight * 33 / 100;
      final int cenX = screenWidth * 50 / 100;
      final int cenY = screenHeight * 50 / 100;
      final int botX = screenWidth - cenX;
      final int botY = screenHeight - cenY;
      final int focusX = focus.getCenterX();
      final int focusY = focus.getCenterY();

      if (!centered) {
         int speed = focus.altitude;
         if (speed > 3000) {
            speed = 3000;
         }

         // Look ahead of the racer along its facing, growing with speed up to 3000. Example:
         // facing 256, speed 3000 and a 240-wide screen give cornerX 79, offset 20224, and 79
         // pixels after the shift by 8.
         final int xOffset = focus.facing[0] * speed * cornerX / 3000;
         final int yOffset = focus.facing[1] * speed * cornerY / 3000;

         int lagX = (xOffset >> 8);
         int lagY = (yOffset >> 8);

         // Close a quarter of the remaining gap per call so the look-ahead eases in rather than
         // jumping.
         camLagX += (lagX - camLagX) >> 2;
         camLagY += (lagY - camLagY) >> 2;

      } else {
         // The camera centers on the racer with no lag.
         camLagX = 0;
         camLagY = 0;
      }

      cameraX = focusX / scaleX + camLagX;
      cameraY = focusY / scaleY + camLagY;

      // Keep the view inside the map, cursor wide and bestTime2 high. The upper clamp runs last,
      // so on a map smaller than the screen it wins and camX goes negative.
      if (cameraX < cenX) cameraX = cenX;
      if (cameraX > currentMap.cursor - 1 - botX) cameraX = currentMap.cursor - 1 - botX;

      if (cameraY < cenY) cameraY = cenY;
      if (cameraY > currentMap.bestTime2 - 1 - botY) cameraY = currentMap.bestTime2 - 1 - botY;

      currentMap.camX = cameraX - cenX;
      currentMap.baseY = cameraY - cenY;
   }


   public static void followTrack(final int sectionType, final int point) {
      int section = currentMap.findSectionByType(sectionType);
      // Without such a section the camera stays where it is.
      if (section == -1) {
         return;
      }

      cameraX = currentMap.waypointX(section, point);
      cameraY = currentMap.waypointY(section, point);

      // Keep the view, a tile's size plus margins, inside the map; on a small map the upper clamp
      // wins.
      if (cameraX < halfViewWidth) cameraX = halfViewWidth;
      if (cameraX > currentMap.cursor - currentMap.tileWidth - 1 - halfViewWidth) cameraX = currentMap.cursor - currentMap.tileWidth - 1 - halfViewWidth;

      if (cameraY < halfViewHeight) cameraY = halfViewHeight;
      if (cameraY > currentMap.bestTime2 - currentMap.tileHeight - 1 - halfViewHeight) cameraY = currentMap.bestTime2 - currentMap.tileHeight - 1 - halfViewHeight;

      currentMap.camX = cameraX - halfViewWidth;
      currentMap.baseY = cameraY - halfViewHeight;
   }


   public static boolean updateReplay() {
      int dx;
      int reach = 0;

      if (currentMap == null) return false;

      // -1 means no replay in progress: find the type-80 section and start at its first point.
      // Without such a section the replay counts as done at once.
      if (moveIndex == -1) {
         moveIndex = currentMap.findSectionByType(80);
         if (moveIndex == -1) return true;

         stepCount = 0;
         replayMessage = 0;
         replayX = currentMap.waypointX(moveIndex, 0);
         replayY = currentMap.waypointY(moveIndex, 0);

      } else if (!GameCanvas.isDialogActive()) {
         // moveIndex is not reset when the path ends, so later calls keep returning true here.
         if (stepCount >= currentMap.getPathLength(moveIndex)) {
            return true;
         }

         int pointFlags = currentMap.heightAt(moveIndex, stepCount);

         // Bit 2 on a point snaps the camera to it.
         if ((pointFlags & 2) != 0) {
            replayX = currentMap.waypointX(moveIndex, stepCount);
            replayY = currentMap.waypointY(moveIndex, stepCount);
         }

         // Distance allowed this frame, 14 tile heights per second. Example: tileHeight 16 and a
         // 50 ms frame give 14*16*50/1000 = 11. A frame short enough to round this to 0 makes no
         // progress.
         reach = 14 * currentMap.tileHeight * GameCanvas.getFrameDelta() / 1000;

         dx = currentMap.waypointX(moveIndex, stepCount) - replayX;
         int dy = currentMap.waypointY(moveIndex, stepCount) - replayY;

         // Squared lengths avoid a square root; inside this radius the point is reached this
         // frame.
         if (dx * dx + dy * dy < reach * reach) {
            // Bit 1 snaps to the point and shows the next message; replayMessage advances once per
            // message shown.
            if ((pointFlags & 1) != 0) {
               replayX = currentMap.waypointX(moveIndex, stepCount);
               replayY = currentMap.waypointY(moveIndex, stepCount);

               int pad = screenWidth >> 5;
               int tw = screenWidth - (pad << 1);
               int ty = viewTop + (screenHeight >> 4);

               if (portraits != null) {
                  int fw = portraits.frameHeight(0) + 1;
                  GameCanvas.showTextBox(GameCanvas.getText(replayTextIds[replayMessage]), pad, ty, tw, 1, fw, 0, tw - fw, 2000);
                  GameCanvas.setDialogIcon(1, 0, 0);
               } else {
                  GameCanvas.showTextLines(GameCanvas.getText(replayTextIds[replayMessage]), pad, ty, tw, 2000);
               }

               replayMessage++;
            }

            stepCount++;
         } else {
            // move towards the next point by the distance allowed for this frame
            int[] dir = new int[2];
            dir[0] = dx;
            dir[1] = dy;

            FixedMath.normalize(dir);

            // Step towards the point by reach, scaling the clamped direction down by 8 bits.
            replayX += dir[0] * reach >> 8;
            replayY += dir[1] * reach >> 8;
         }
      }

      cameraX = replayX;
      cameraY = replayY;

      if (cameraX < halfViewWidth) cameraX = halfViewWidth;
      if (cameraX > currentMap.cursor - currentMap.tileWidth - 1 - halfViewWidth) cameraX = currentMap.cursor - currentMap.tileWidth - 1 - halfViewWidth;
      if (cameraY < halfViewHeight) cameraY = halfViewHeight;
      if (cameraY > currentMap.bestTime2 - currentMap.tileHeight - 1 - halfViewHeight) cameraY = currentMap.bestTime2 - currentMap.tileHeight - 1 - halfViewHeight;

      currentMap.camX = cameraX - halfViewWidth;
      currentMap.baseY = cameraY - halfViewHeight;

      return false;
   }


   public static String getStatusMessage() {
      final int levelCode = currentLevelCode();
      GameScreen race = currentRacer();
      String msg = null;

      // Codes 8 to 11 add the racer's best time. Codes not listed here, and code 5 with a
      // contactCount other than 1 or 2, give null.
      if (levelCode == 8) msg = GameCanvas.getText(301) + "\n" + GameCanvas.getText(53) + "\n" + GameCanvas.formatTime(race.bestTime2, true, true);
      else if (levelCode == 9) msg = GameCanvas.getText(302) + "\n" + GameCanvas.getText(53) + "\n" + GameCanvas.formatTime(race.bestTime2, true, true);
      else if (levelCode == 10) msg = GameCanvas.getText(300) + "\n" + GameCanvas.getText(53) + "\n" + GameCanvas.formatTime(race.bestTime2, true, true);
      else if (levelCode == 11) msg = GameCanvas.getText(54) + "\n" + GameCanvas.getText(53) + "\n" + GameCanvas.formatTime(race.bestTime2, true, true);
      else if (levelCode == 2) msg = GameCanvas.getText(308);
      else if (levelCode == 3) msg = GameCanvas.getText(303);
      else if (levelCode == 4) msg = GameCanvas.getText(304);
      else if (levelCode == 6) msg = GameCanvas.getText(305);
      else if (levelCode == 5) {
         if (race.contactCount == 1) msg = GameCanvas.getText(306);
         else if (race.contactCount == 2) msg = GameCanvas.getText(307);
      }

      return msg;
   }


   public int resolveMessage(int msgId) {
      StringBuffer text = null;

      switch (msgId) {
         case 1007:
            text = new StringBuffer()
               .append(GameCanvas.getText(164))
               .append(" (").append(getFinishedPercent()).append("%)");
            break;
         case 1008:
            text = new StringBuffer()
               .append(GameCanvas.getText(165))
               .append(" 1").append(" (").append(getRoundFinishedPercent(1)).append("%)");
            break;
         case 1009:
            text = new StringBuffer()
               .append(GameCanvas.getText(165))
               .append(" 2").append(" (").append(getRoundFinishedPercent(2)).append("%)");
            break;
         case 1010:
            text = new StringBuffer().append("1 ").append(GameCanvas.getText(16));
            break;
         case 1011:
            text = new StringBuffer().append("2 ").append(GameCanvas.getText(17));
            break;
         case 1012:
            text = new StringBuffer().append("3 ").append(GameCanvas.getText(17));
            break;
         case 1014:
         case 1016:
            text = new StringBuffer()
               .append(GameCanvas.getText(14)).append(" ").append(GameCanvas.formatTime(lastTime, true, true)).append("\n")
               .append(GameCanvas.getText(15)).append(" ").append(GameCanvas.formatTime(previousBest, true, true)).append("\n");
            break;
         case 1013:
            // French puts a non-breaking space before the colon. language must not be null.
            String sep = !GameCanvas.language.equals("FR") ? ": " : "\u00a0: ";

            customText = GameCanvas.getText(156) + "\n" +
               (GameCanvas.formatTime(getChallengeResult(1, 0), true, true)) + "\n";
            customText += "\n" + GameCanvas.getText(155) + "\n" +
               (GameCanvas.formatTime(getChallengeResult(1, 1), true, true)) + "\n";
            customText += "\n" + GameCanvas.getText(154) + "\n";

            // The count is evaluated again on each pass.
            for (int i = 1; i <= countListedChallenges(); i++)
               customText += GameCanvas.getText(getListedChallengeTextId(i)) + sep +
                  GameCanvas.formatTime(getChallengeResult(i, 2), true, true) + "\n";

            text = new StringBuffer().append(customText).append("\n").append(GameCanvas.getText(12)).append("\n")
               .append("1 ").append(GameCanvas.getText(16)).append(sep).append(GameCanvas.formatTime(getChallengeResult(1, 3), true, true)).append("\n")
               .append("2 ").append(GameCanvas.getText(17)).append(sep).append(GameCanvas.formatTime(getChallengeResult(2, 3), true, true)).append("\n")
               .append("3 ").append(GameCanvas.getText(17)).append(sep).append(GameCanvas.formatTime(getChallengeResult(3, 3), true, true)).append("\n");
            break;

         case 1017:
            text = new StringBuffer()
               .append(GameCanvas.getText(310))
               .append("\n").append(GameCanvas.getText(311))
               .append("\n").append("$").append(currentRacer().bonus);
            break;
         case 1018:
            int raceIndex = stageTable[getRoundRaceRow(countRoundRaces())][3];
            int prize = careerRaces[raceIndex].bonus;
            text = new StringBuffer()
               .append(GameCanvas.getText(310))
               .append("\n").append(GameCanvas.getText(311))
               .append("\n").append("$").append(prize);
            break;
         case 1019:
            int raceIndex2 = stageTable[getRoundRaceRow(countRoundRaces())][3];
            int prize2 = careerRaces[raceIndex2].bonus;
            text = new StringBuffer()
               .append(GameCanvas.getText(311))
               .append("\n").append("$").append(prize2);
            break;
      }

      // Each built text is returned as 999 with the text in customText; msgId then matches none of
      // the checks below.
      if (text != null) {
         msgId = 999;
         customText = text.toString();
      }

      if (msgId == 1020) {
         msgId = 999;
         customText = new StringBuffer()
            .append(GameCanvas.getText(111))
            .append(" ").append(truncate(DemoConfig.score, onlineWidth / 2))
            .toString();
      }

      // A difficulty other than 1, 2 or 3 leaves 1001 unchanged; the same holds for 1002.
      if (msgId == 1001) {
         if (DemoConfig.mode == 2) msgId = 100;
         if (DemoConfig.mode == 1) msgId = 127;
         if (DemoConfig.mode == 3) msgId = 128;
      }

      if (msgId == 1002) {
         if (DemoConfig.mode == 2) msgId = 115;
         if (DemoConfig.mode == 1) msgId = 147;
         if (DemoConfig.mode == 3) msgId = 148;
      }

      if (msgId == 1003) {
         msgId = 118;

         // Difficulty 1 uses text 118; others show messageBuffer.
         if (DemoConfig.mode != 1) {
            msgId = 999;
            customText = DemoConfig.messageBuffer.toString();
         }
      }

      if (msgId == 1004) {
         msgId = 129;

         if (DemoConfig.mode == 2) {
            msgId = 72;
         }
      }

      if (msgId == 1005) {
         // A null or empty textBuffer falls back to text 121.
         if (DemoConfig.textBuffer != null && DemoConfig.textBuffer.length() > 0) {
            msgId = 999;
            customText = DemoConfig.textBuffer.toString();
         } else {
            msgId = 121;
         }
      }

      return msgId;
   }


    public GameScreen(boolean first, boolean second, boolean third, boolean fourth, boolean fifth, boolean sixth) {
        this(false, false);
        this.background = null;
        this.cellPenalty = -1;
        this.anchorYAlt = -1;
        // Placeholder prices and stat bars (the game's own were hidden).
        this.baseVector = new int[] {500, 1000, 2000, 5000, 10000, 30000};
        this.barPercents = new int[] {50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50};
        this.cellPairs = new int[65][];
        beginPages();
        setLeftSoftKey(29, 506);
        setRightSoftKey(30, 511);
        setPageHeader(0, 1, 256);
        finishPage();
        setLeftSoftKey(33, 0);
        setRightSoftKey(35, 0);
        setPageHeader(31, -1, 0);
        if (!GameCanvas.overlayActive && GameCanvas.langFromSystem) {
            addItem(4, 11);
        }
        addItem(36, 551);
        if (!GameCanvas.overlayActive) {
            addItem(39, 14);
        }
        finishPage();
        setLeftSoftKey(34, 0);
        setRightSoftKey(35, 0);
        setPageHeader(89, -1, 0);
        addItem(90, 15);
        addItem(91, 7);
        addItem(92, 8);
        addItem(93, 9);
        finishPage();
        buildPausePage();
        setLeftSoftKey(34, 0);
        setRightSoftKey(1000, 500);
        setPageHeader(43, -1, 0);
        addItem(44, 502);
        addItem(31, 2);
        addItem(45, 505);
        finishPage();
        setLeftSoftKey(29, 501);
        setRightSoftKey(30, 0);
        setPageHeader(32, 40, 256);
        finishPage();
        setLeftSoftKey(34, 3);
        setRightSoftKey(1000, 500);
        setPageHeader(91, 96, 2);
        finishPage();
        setLeftSoftKey(34, 3);
        setRightSoftKey(1000, 500);
        setPageHeader(92, 97, 2);
        finishPage();
        setLeftSoftKey(34, 3);
        setRightSoftKey(1000, 500);
        setPageHeader(93, 98, 2);
        finishPage();
        setLeftSoftKey(29, 505);
        setRightSoftKey(30, 4);
        setPageHeader(32, 48, 256);
        finishPage();
        setLeftSoftKey(34, 0);
        setRightSoftKey(1000, 500);
        setPageHeader(4, -1, 0);
        addItem(5, 507);
        addItem(6, 507);
        addItem(7, 507);
        addItem(8, 507);
        addItem(9, 507);
        finishPage();
        setLeftSoftKey(29, 508);
        setRightSoftKey(30, 0);
        setPageHeader(3, 99, 256);
        finishPage();
        setLeftSoftKey(34, 522);
        setRightSoftKey(1000, 500);
        setPageHeader(-1, 70, 0);
        finishPage();
        setLeftSoftKey(29, 509);
        setRightSoftKey(30, 2);
        setPageHeader(39, 10, 256);
        finishPage();
        setLeftSoftKey(34, 3);
        setRightSoftKey(1000, 500);
        setPageHeader(90, 297, 2);
        finishPage();
        finishPage();
        setLeftSoftKey(29, 503);
        setRightSoftKey(30, 0);
        setPageHeader(46, 299, 2048);
        finishPage();
        buildChallengeListPage();
        buildScenePage();
        buildRaceListPage();
        buildRoundRacesPage();
        buildChallengesPage();
        buildCityPage();
        buildChallengeLevelsPage();
        buildChallengeTimesPage();
        setLeftSoftKey(34, 546);
        setRightSoftKey(1000, 500);
        setPageHeader(-1, 1017, 8192);
        finishPage();
        setLeftSoftKey(34, 546);
        setRightSoftKey(1000, 500);
        setPageHeader(-1, 1018, 8192);
        finishPage();
        setLeftSoftKey(34, 546);
        setRightSoftKey(1000, 500);
        setPageHeader(-1, 310, 8192);
        finishPage();
        setLeftSoftKey(34, 546);
        setRightSoftKey(1000, 500);
        setPageHeader(-1, 67, 8192);
        finishPage();
        setLeftSoftKey(34, 546);
        setRightSoftKey(1000, 500);
        setPageHeader(-1, 68, 8192);
        finishPage();
        setLeftSoftKey(34, 546);
        setRightSoftKey(1000, 500);
        setPageHeader(-1, 69, 8192);
        finishPage();
        setLeftSoftKey(34, 0);
        setRightSoftKey(1000, 500);
        setPageHeader(51, 1014, 8192);
        addItem(71, 536);
        addItem(88, 22);
        addItem(45, 0);
        finishPage();
        setLeftSoftKey(34, 0);
        setRightSoftKey(1000, 500);
        setPageHeader(52, 1016, 8192);
        addItem(71, 536);
        addItem(88, 22);
        addItem(45, 0);
        finishPage();
        setLeftSoftKey(34, 37);
        setRightSoftKey(1000, 500);
        setPageHeader(285, 288, 0);
        finishPage();
        setLeftSoftKey(34, 0);
        setRightSoftKey(35, 18);
        setPageHeader(-1, -1, 0);
        addItem(284, 540);
        addItem(285, 550);
        finishPage();
        setLeftSoftKey(34, 538);
        setRightSoftKey(35, 541);
        setPageHeader(-1, -1, 68);
        finishPage();
        setLeftSoftKey(34, 543);
        setRightSoftKey(35, 35);
        setPageHeader(-1, -1, 68);
        finishPage();
        setLeftSoftKey(29, 542);
        setRightSoftKey(30, 37);
        setPageHeader(-1, 289, 0);
        finishPage();
        setLeftSoftKey(34, 37);
        setRightSoftKey(1000, 500);
        setPageHeader(-1, 290, 0);
        finishPage();
        setLeftSoftKey(29, 547);
        setRightSoftKey(30, 25);
        setPageHeader(-1, 50, 0);
        finishPage();
        finishPage();
        setLeftSoftKey(34, 0);
        setRightSoftKey(35, 2);
        setPageHeader(-1, -1, 0);
        finishPage();
        // Extra segments depending on DemoConfig.mode
        boolean isModeOne = false;
        if (DemoConfig.mode == 1) {
            isModeOne = true;
        }
        boolean isModeThree = false;
        if (DemoConfig.mode == 3) {
            isModeThree = true;
        }
        setLeftSoftKey(34, 0);
        setRightSoftKey(35, 0);
        setPageHeader(1001, -1, 0);
        addItem(1004, 557);
        addItem(101, 564);
        if (isModeOne || isModeThree) {
            int segmentId = 132;
            if (isModeOne) {
                segmentId = 131;
            }
            addItem(segmentId, 559);
        }
        if (isModeOne) {
            addItem(133, 560);
        }
        finishPage();
        setLeftSoftKey(1000, 500);
        setRightSoftKey(35, 43);
        setPageHeader(-1, -1, 96);
        finishPage();
        setLeftSoftKey(33, 552);
        setRightSoftKey(35, 46);
        setPageHeader(113, -1, 256);
        finishPage();
        setLeftSoftKey(33, 0);
        setRightSoftKey(1000, 500);
        setPageHeader(109, -1, 0);
        addItem(1002, 45);
        addItem(112, 556);
        finishPage();
        setLeftSoftKey(33, 0);
        setRightSoftKey(1000, 500);
        setPageHeader(110, -1, 0);
        addItem(1020, 553);
        addItem(112, 556);
        finishPage();
        setLeftSoftKey(33, 0);
        setRightSoftKey(35, 43);
        setPageHeader(151, -1, 1152);
        addItem(106, 554);
        addItem(105, 554);
        addItem(104, 554);
        addItem(103, 554);
        addItem(102, 554);
        finishPage();
        setLeftSoftKey(34, 43);
        setRightSoftKey(35, 564);
        setPageHeader(151, 107, 0);
        finishPage();
        setLeftSoftKey(34, 0);
        setRightSoftKey(1000, 500);
        setPageHeader(1001, 118, 0);
        finishPage();
        setLeftSoftKey(34, 43);
        setRightSoftKey(1000, 500);
        setPageHeader(1001, 119, 0);
        finishPage();
        setLeftSoftKey(1000, 500);
        setRightSoftKey(1000, 500);
        setPageHeader(1001, 120, 0);
        finishPage();
        setLeftSoftKey(71, 45);
        setRightSoftKey(1000, 500);
        setPageHeader(1001, 1005, 0);
        finishPage();
        setLeftSoftKey(122, 556);
        setRightSoftKey(71, 45);
        setPageHeader(1001, 121, 0);
        finishPage();
        setLeftSoftKey(33, 0);
        setRightSoftKey(35, 43);
        setPageHeader(151, -1, 1152);
        addItem(143, 554);
        addItem(142, 554);
        addItem(141, 554);
        addItem(140, 554);
        addItem(139, 554);
        addItem(138, 554);
        addItem(137, 554);
        addItem(136, 554);
        addItem(135, 554);
        addItem(134, 554);
        finishPage();
        setLeftSoftKey(29, 561);
        setRightSoftKey(30, 562);
        setPageHeader(1001, 144, 0);
        finishPage();
        setLeftSoftKey(34, 562);
        setRightSoftKey(1000, 500);
        setPageHeader(1001, 1003, 0);
        finishPage();
        setLeftSoftKey(34, 563);
        setRightSoftKey(71, 561);
        setPageHeader(1001, 119, 0);
        finishPage();
        setLeftSoftKey(34, 43);
        setRightSoftKey(1000, 500);
        setPageHeader(1001, 145, 0);
        finishPage();
        setLeftSoftKey(122, 556);
        setRightSoftKey(71, 555);
        setPageHeader(1001, 149, 0);
        finishPage();
        setLeftSoftKey(34, 0);
        setRightSoftKey(1000, 500);
        setPageHeader(1001, 1005, 0);
        finishPage();
        setLeftSoftKey(34, 563);
        setRightSoftKey(1000, 500);
        setPageHeader(1001, 119, 0);
        finishPage();
    }


   /**
    * Segment 45 is always the last one added, after the optional mode 2 segment.
    */
   public void buildPausePage() {
      this.setLeftSoftKey(34, 0);
      this.setRightSoftKey(35, 504);
      this.setPageHeader(43, -1, 0);
      this.addItem(44, 504);
      this.addItem(46, 17);
      this.addItem(31, 2);
      this.addItem(89, 3);
      if (gameMode == 2) {
         // Segment 298 is skipped only when bit 7 is clear and the low nibble is exactly 1. For
         // example, mapFlags 0x01 skips it, while 0x81 and 0x02 both add it.
         boolean highBitSet = (mapFlags & 128) != 0;
         boolean lowNibbleOne = (mapFlags & 15) == 1;
         if (highBitSet || !lowNibbleOne) {
            this.addItem(298, 549);
         }
      }

      this.addItem(45, 548);
      this.finishPage();
   }


   public void buildMainMenuPage() {
      // Computed before any segment is added. The null check comes first, so isReady is never
      // reached while DemoConfig.current is null.
      boolean showExtra = DemoConfig.flagEnabled && !optionEnabled;
      this.setLeftSoftKey(34, 0);
      this.setRightSoftKey(32, 6);
      this.setPageHeader(-1, -1, 4100);
      this.addItem(2, 531);
      this.addItem(87, 530);
      this.addItem(88, 22);
      this.addItem(31, 2);
      if (DemoConfig.current != null && DemoConfig.isReady()) {
         this.addItem(3, 12);
      }

      this.addItem(89, 3);
      if (showExtra) {
         this.addItem(1001, 43);
      }

      // This closing segment repeats the pair given to setRightSoftKey at the top.
      this.addItem(32, 6);
      this.finishPage();
   }


   public void buildScenePage() {
      // Level types outside 1..6 call no setLeftSoftKey, so the frame keeps whatever start point it
      // already had.
      switch(currentStageType()) {
      case 3:
         this.setLeftSoftKey(34, 525);
         break;
      case 1:
      case 5:
         this.setLeftSoftKey(34, 526);
         break;
      case 2:
      case 4:
      case 6:
         this.setLeftSoftKey(34, 546);
      }

      this.setRightSoftKey(1000, 500);
      // The second argument is column 2 of the selected row only when that row has type 2;
      // otherwise it is -1. currentIndex must be a valid row index.
      this.setPageHeader(-1, stageTable[currentIndex][0] == 2 ? stageTable[currentIndex][2] : -1, 0);
      this.finishPage();
   }


   public void buildCityPage() {
      this.setLeftSoftKey(34, 0);
      this.setRightSoftKey(35, 0);
      int titleId = getSectionTitleId();
      this.setPageHeader(titleId, -1, 8192);
      if (canAdvance()) {
         // Uses 20 once the finished percent reaches 100, and 523 below that.
         this.addItem(1007, getFinishedPercent() >= 100 ? 20 : 523);
         this.addItem(1008, 524);
         // Segment 1009 needs lap 1 fully finished and a last lap number of exactly 2.
         if (getRoundFinishedPercent(1) == 100 && getLastRound() == 2) {
            this.addItem(1009, 524);
         }

         this.addItem(167, 527);
         // The time segment is added only while money has not fallen below getSectionPrice().
         // A title id of 58 selects 18 instead of 168.
         if (money >= getSectionPrice()) {
            if (titleId == 58) {
               this.addItem(18, 526);
            } else {
               this.addItem(168, 526);
            }
         }
      } else {
         this.addItem(19, 500);
         // In this fallback branch the start point set at the top is replaced by (1000, 500).
         this.setLeftSoftKey(1000, 500);
      }

      this.finishPage();
   }


   public void buildRaceListPage() {
      this.setLeftSoftKey(34, 0);
      this.setRightSoftKey(35, 18);
      int entry = 1;

      // Each pass recounts the free rows after startIndex, i.e. rows with column 0 equal to 0
      // and column 2 equal to 0, stopping at the first row of type 3. The loop ends once entry
      // passes that count. With no free rows, it only sets the header and saves.
      while(true) {
         // count free entries of the current section, which ends at a row of type 3
         int count = 0;
         for(int row = startIndex + 1; row < stageTable.length; ++row) {
            if (stageTable[row][0] == 0 && stageTable[row][2] == 0) {
               ++count;
            } else if (stageTable[row][0] == 3) {
               break;
            }
         }

         if (entry > count) {
            // Unlike the other builders, the header is set after the segments here, just before
            // the frame is saved.
            this.setPageHeader(getSectionTitleId(), -1, 8192);
            this.finishPage();
            return;
         }

         int segmentId = -1;
         int found = 0;

         // This uses the same test and the same stop row as the count above, so entry <= count
         // always finds a row and segmentId never stays -1.
         for(int row = startIndex + 1; row < stageTable.length; ++row) {
            if (stageTable[row][0] == 0 && stageTable[row][2] == 0) {
               ++found;
               if (found == entry) {
                  segmentId = stageTable[row][4];
                  break;
               }
            } else if (stageTable[row][0] == 3) {
               break;
            }
         }

         ++entry;
         this.addItem(segmentId, 528);
      }
   }


   public void buildChallengesPage() {
      this.setLeftSoftKey(34, 0);
      this.setRightSoftKey(35, 0);
      int titleId = getChallengeSetTitleId();
      this.setPageHeader(titleId, -1, 8192);
      // seekSection moves the shared startIndex. It is saved here and restored straight after
      // each lookup, so callers see it unchanged when this method returns.
      int savedIndex = startIndex;
      seekSection(getChallengeSetTitleId());
      boolean advance = canAdvance();
      startIndex = savedIndex;
      if (advance) {
         savedIndex = startIndex;
         seekSection(titleId);
         boolean noOptions = true;
         // Both the lap check and canAdvance above run while startIndex points at the set's
         // section. Moving this line after the restore would test a different section.
         boolean lapDone = getRoundFinishedPercent(getLastRound()) == 100;
         startIndex = savedIndex;
         if (lapDone) {
            this.addItem(156, 532);
            this.addItem(155, 533);
            this.addItem(154, 23);
            noOptions = false;
         }

         boolean hasActive = false;
         savedIndex = startIndex;
         seekSection(titleId);

         // This scan has no type 3 stop row. It looks at every row after the set's section up to
         // the end of the table.
         for(int row = startIndex + 1; row < stageTable.length; ++row) {
            // Column 3 indexes careerRaces, so initPresets must have run and the value must be in
            // 0..39 for matching rows.
            if (stageTable[row][0] == 0 && stageTable[row][2] == -1 && careerRaces[stageTable[row][3]].active4) {
               hasActive = true;
               break;
            }
         }

         startIndex = savedIndex;
         if (hasActive) {
            noOptions = false;
            this.addItem(12, 24);
         }

         // Segment 13 is added only when the lap or active-preset branch added something.
         // Otherwise the method falls back to segment 19 and resets the start point, the same
         // fallback as the branch below.
         if (!noOptions) {
            this.addItem(13, 25);
         } else {
            this.addItem(19, 500);
            this.setLeftSoftKey(1000, 500);
         }
      } else {
         this.addItem(19, 500);
         this.setLeftSoftKey(1000, 500);
      }

      this.finishPage();
   }


   public static void initPresets() {
      // Each table is built only on the first call, while it is still null, so repeated calls are
      // harmless. Setting a table to null rebuilds it from these values.
      if (careerRaces == null) {
         // All 40 slots, 0..39, are filled below. The size and the highest index must change
         // together.
         careerRaces = new GameScreen[40];
         int[] opponentPattern = new int[]{2, -1};
         // This single array is passed to presets 0 to 3 and to every setSharedBuffer call in this
         // block. Any change made to it is seen through every one of those references.
         int[] policePattern = new int[]{4, -1};
         careerRaces[0] = new GameScreen(0, 5, 99, 3);
         careerRaces[0].setCar(0, 0);
         careerRaces[0].addOpponent(opponentPattern, 1, 2);
         careerRaces[0].configureText(2, 0);
         careerRaces[0].setTileBuffer(policePattern, 0, 1, 2);
         careerRaces[1] = new GameScreen(0, 5, 99, 3);
         careerRaces[1].setCar(1, 1);
         careerRaces[1].setTileBuffer(policePattern, 0, 1, 2);
         careerRaces[2] = new GameScreen(0, 5, 99, 3);
         careerRaces[2].setCar(6, 1);
         careerRaces[2].setTileBuffer(policePattern, 3, 4, 5);
         careerRaces[3] = new GameScreen(0, 5, 99, 3);
         careerRaces[3].setCar(3, 3);
         careerRaces[3].setTileBuffer(policePattern, 6, 7, 8);
         careerRaces[4] = new GameScreen(1, 3, 99, 3);
         careerRaces[4].setCar(4, 2);
         careerRaces[4].addOpponent(careerRival, 0, 160);
         careerRaces[4].cellDensity = 20;
         setSharedBuffer(policePattern, 12, 13);
         // Presets 5, 6, 10-12, 20-22 and 31-34 use the same three contact slots, 101 to 103, and
         // differ in their pattern set, second constructor argument and hitbox value.
         careerRaces[5] = new GameScreen(2, 3, 99, 1);
         careerRaces[5].addOpponent(careerRivalsA[0], 1, 101);
         careerRaces[5].addOpponent(careerRivalsA[1], 2, 102);
         careerRaces[5].addOpponent(careerRivalsA[2], 3, 103);
         careerRaces[5].configureStyle(100, 3, 200);
         careerRaces[6] = new GameScreen(2, 5, 99, 1);
         careerRaces[6].addOpponent(careerRivalsA[0], 1, 101);
         careerRaces[6].addOpponent(careerRivalsA[1], 2, 102);
         careerRaces[6].addOpponent(careerRivalsA[2], 3, 103);
         careerRaces[6].configureStyle(100, 3, 250);
         careerRaces[7] = new GameScreen(6, 97, 121, 1);
         careerRaces[7].configureText(120, 0);
         careerRaces[7].addOpponent(careerRivals[0], 13, 122);
         careerRaces[7].addOpponent(careerRivals[0], 14, 123);
         careerRaces[8] = new GameScreen(5, 97, 126, 2);
         careerRaces[8].configureRange(2, 125, 90000, 0);
         careerRaces[9] = new GameScreen(3, 97, 130, 2);
         careerRaces[9].addOpponent(careerRivals[1], 15, 132);
         careerRaces[9].configureCell(1, 6, 120000, 175);
         setSharedBuffer(policePattern, 14, 15);
         careerRaces[10] = new GameScreen(2, 3, 99, 1);
         careerRaces[10].addOpponent(careerRivalsB[0], 4, 101);
         careerRaces[10].addOpponent(careerRivalsB[1], 5, 102);
         careerRaces[10].addOpponent(careerRivalsB[2], 6, 103);
         careerRaces[10].configureStyle(100, 3, 1000);
         careerRaces[11] = new GameScreen(2, 5, 99, 1);
         careerRaces[11].addOpponent(careerRivalsB[0], 4, 101);
         careerRaces[11].addOpponent(careerRivalsB[1], 5, 102);
         careerRaces[11].addOpponent(careerRivalsB[2], 6, 103);
         careerRaces[11].configureStyle(100, 3, 1200);
         careerRaces[12] = new GameScreen(2, 9, 99, 1);
         careerRaces[12].addOpponent(careerRivalsB[0], 4, 101);
         careerRaces[12].addOpponent(careerRivalsB[1], 5, 102);
         careerRaces[12].addOpponent(careerRivalsB[2], 6, 103);
         careerRaces[12].configureStyle(100, 3, 1300);
         careerRaces[13] = new GameScreen(5, 97, 126, 2);
         careerRaces[13].configureRange(1, 125, 31000, 0);
         careerRaces[14] = new GameScreen(6, 97, 121, 2);
         careerRaces[14].configureText(120, 0);
         careerRaces[14].addOpponent(careerRivals[2], 16, 122);
         careerRaces[15] = new GameScreen(4, 97, 135, 2);
         careerRaces[15].addOpponent(careerRivals[2], 17, 136);
         careerRaces[15].configureCapacity(1, -1, 80000, 1000);
         careerRaces[16] = new GameScreen(5, 161, 126, 2);
         careerRaces[16].configureRange(1, 125, 30000, 0);
         careerRaces[17] = new GameScreen(6, 161, 121, 2);
         careerRaces[17].configureText(120, 0);
         careerRaces[17].addOpponent(careerRivals[3], 18, 122);
         careerRaces[17].addOpponent(careerRivals[3], 18, 123);
         careerRaces[18] = new GameScreen(3, 161, 130, 2);
         careerRaces[18].addOpponent(careerRivals[3], 19, 132);
         careerRaces[18].configureCell(1, 9, 85000, 0);
         careerRaces[18].setCar(6, 7);
         careerRaces[19] = new GameScreen(5, 161, 133, 2);
         careerRaces[19].configureRange(1, 134, 27000, 1200);
         careerRaces[19].setCar(6, 7);
         setSharedBuffer(policePattern, 16, 17);
         careerRaces[20] = new GameScreen(2, 3, 99, 1);
         careerRaces[20].setCar(2, 2);
         careerRaces[20].addOpponent(careerRivalsC[0], 7, 101);
         careerRaces[20].addOpponent(careerRivalsC[1], 8, 102);
         careerRaces[20].addOpponent(careerRivalsC[2], 9, 103);
         careerRaces[20].configureStyle(100, 3, 5000);
         careerRaces[21] = new GameScreen(2, 5, 99, 1);
         careerRaces[21].addOpponent(careerRivalsC[0], 7, 101);
         careerRaces[21].addOpponent(careerRivalsC[1], 8, 102);
         careerRaces[21].addOpponent(careerRivalsC[2], 9, 103);
         careerRaces[21].configureStyle(100, 3, 5200);
         careerRaces[22] = new GameScreen(2, 9, 99, 1);
         careerRaces[22].addOpponent(careerRivalsC[0], 7, 101);
         careerRaces[22].addOpponent(careerRivalsC[1], 8, 102);
         careerRaces[22].addOpponent(careerRivalsC[2], 9, 103);
         careerRaces[22].configureStyle(100, 3, 5300);
         careerRaces[23] = new GameScreen(5, 97, 126, 2);
         careerRaces[23].setCar(2, 2);
         careerRaces[23].configureRange(1, 125, 28000, 0);
         careerRaces[24] = new GameScreen(4, 97, 135, 2);
         careerRaces[24].addOpponent(careerRivals[3], 20, 136);
         careerRaces[24].configureCapacity(1, -1, 120000, 0);
         careerRaces[25] = new GameScreen(6, 97, 121, 2);
         careerRaces[25].configureText(120, 4500);
         careerRaces[25].addOpponent(careerRivals[3], 21, 122);
         careerRaces[25].addOpponent(careerRivals[3], 21, 123);
         careerRaces[25].addOpponent(careerRivals[3], 21, 124);
         careerRaces[26] = new GameScreen(5, 161, 126, 2);
         careerRaces[26].configureRange(1, 125, 30000, 0);
         careerRaces[27] = new GameScreen(4, 161, 135, 2);
         careerRaces[27].addOpponent(careerRivals[5], 22, 136);
         careerRaces[27].configureCapacity(1, -1, 90000, 0);
         careerRaces[28] = new GameScreen(3, 161, 130, 2);
         careerRaces[28].addOpponent(careerRivals[5], 23, 132);
         careerRaces[28].configureCell(1, 11, 140000, 0);
         careerRaces[28].setCar(6, 7);
         careerRaces[29] = new GameScreen(5, 161, 133, 2);
         careerRaces[29].configureRange(1, 134, 28000, 0);
         careerRaces[30] = new GameScreen(3, 161, 137, 2);
         careerRaces[30].addOpponent(careerRivals[5], 24, 139);
         careerRaces[30].configureCell(1, 11, 130000, 5500);
         setSharedBuffer(policePattern, 18, 19);
         careerRaces[31] = new GameScreen(2, 3, 99, 1);
         careerRaces[31].setCar(3, 3);
         careerRaces[31].addOpponent(careerRivalsD[0], 10, 101);
         careerRaces[31].addOpponent(careerRivalsD[1], 11, 102);
         careerRaces[31].addOpponent(careerRivalsD[2], 12, 103);
         careerRaces[31].configureStyle(100, 3, 6000);
         careerRaces[32] = new GameScreen(2, 5, 99, 1);
         careerRaces[32].addOpponent(careerRivalsD[0], 10, 101);
         careerRaces[32].addOpponent(careerRivalsD[1], 11, 102);
         careerRaces[32].addOpponent(careerRivalsD[2], 12, 103);
         careerRaces[32].configureStyle(100, 3, 6000);
         careerRaces[33] = new GameScreen(2, 9, 99, 1);
         careerRaces[33].addOpponent(careerRivalsD[0], 10, 101);
         careerRaces[33].addOpponent(careerRivalsD[1], 11, 102);
         careerRaces[33].addOpponent(careerRivalsD[2], 12, 103);
         careerRaces[33].configureStyle(100, 3, 6000);
         careerRaces[34] = new GameScreen(2, 17, 99, 1);
         careerRaces[34].addOpponent(careerRivalsD[0], 10, 101);
         careerRaces[34].addOpponent(careerRivalsD[1], 11, 102);
         careerRaces[34].addOpponent(careerRivalsD[2], 12, 103);
         careerRaces[34].configureStyle(100, 3, 6000);
         careerRaces[35] = new GameScreen(5, 97, 126, 2);
         careerRaces[35].setCar(3, 3);
         careerRaces[35].configureRange(1, 125, 30000, 0);
         careerRaces[36] = new GameScreen(3, 97, 130, 2);
         careerRaces[36].addOpponent(careerRivals[1], 25, 132);
         careerRaces[36].configureCell(1, 13, 180000, 0);
         careerRaces[37] = new GameScreen(4, 97, 135, 2);
         careerRaces[37].addOpponent(careerRivals[6], 26, 136);
         careerRaces[37].configureCapacity(1, -1, 90000, 0);
         careerRaces[38] = new GameScreen(5, 97, 133, 2);
         careerRaces[38].configureRange(1, 134, 35000, 0);
         careerRaces[39] = new GameScreen(6, 97, 121, 2);
         careerRaces[39].configureText(120, 90000);
         careerRaces[39].addOpponent(careerRivals[1], 27, 122);
         careerRaces[39].addOpponent(careerRivals[6], 28, 123);
         careerRaces[39].addOpponent(careerRivals[7], 29, 124);
      }

      if (challenges == null) {
         // All 32 slots, 0..31, are filled below. Slots 0..11 form four groups of three holding
         // one, two and three contacts, with amounts 6, 10, 15 and 15.
         challenges = new GameScreen[32];
         // This is a separate array from the one used for careerRaces, but within this block every
         // setSharedBuffer call shares it.
         int[] policePattern = new int[]{4, -1};
         challenges[0] = new GameScreen(11, 3, 99, 3);
         challenges[0].setCar(4, 2);
         challenges[0].addOpponent(challengeRivalsA[0], 33, 160);
         challenges[0].cellDensity = 6;
         challenges[1] = new GameScreen(11, 3, 99, 3);
         challenges[1].setCar(4, 2);
         challenges[1].addOpponent(challengeRivalsA[0], 33, 160);
         challenges[1].addOpponent(challengeRivalsA[1], 34, 161);
         challenges[1].cellDensity = 6;
         challenges[2] = new GameScreen(11, 3, 99, 3);
         challenges[2].setCar(4, 2);
         challenges[2].addOpponent(challengeRivalsA[0], 33, 160);
         challenges[2].addOpponent(challengeRivalsA[1], 34, 161);
         challenges[2].addOpponent(challengeRivalsA[2], 35, 162);
         challenges[2].cellDensity = 6;
         challenges[3] = new GameScreen(11, 3, 99, 3);
         challenges[3].setCar(4, 2);
         challenges[3].addOpponent(challengeRivalsB[0], 36, 160);
         challenges[3].cellDensity = 10;
         challenges[4] = new GameScreen(11, 3, 99, 3);
         challenges[4].setCar(4, 2);
         challenges[4].addOpponent(challengeRivalsB[0], 36, 160);
         challenges[4].addOpponent(challengeRivalsB[1], 37, 161);
         challenges[4].cellDensity = 10;
         challenges[5] = new GameScreen(11, 3, 99, 3);
         challenges[5].setCar(4, 2);
         challenges[5].addOpponent(challengeRivalsB[0], 36, 160);
         challenges[5].addOpponent(challengeRivalsB[1], 37, 161);
         challenges[5].addOpponent(challengeRivalsB[2], 38, 162);
         challenges[5].cellDensity = 10;
         challenges[6] = new GameScreen(11, 3, 99, 3);
         challenges[6].setCar(4, 2);
         challenges[6].addOpponent(challengeRivalsC[0], 39, 160);
         challenges[6].cellDensity = 15;
         challenges[7] = new GameScreen(11, 3, 99, 3);
         challenges[7].setCar(4, 2);
         challenges[7].addOpponent(challengeRivalsC[0], 39, 160);
         challenges[7].addOpponent(challengeRivalsC[1], 40, 161);
         challenges[7].cellDensity = 15;
         challenges[8] = new GameScreen(11, 3, 99, 3);
         challenges[8].setCar(4, 2);
         challenges[8].addOpponent(challengeRivalsC[0], 39, 160);
         challenges[8].addOpponent(challengeRivalsC[1], 40, 161);
         challenges[8].addOpponent(challengeRivalsC[2], 41, 162);
         challenges[8].cellDensity = 15;
         challenges[9] = new GameScreen(11, 3, 99, 3);
         challenges[9].setCar(4, 2);
         challenges[9].addOpponent(challengeRivalsD[0], 42, 160);
         challenges[9].cellDensity = 15;
         challenges[10] = new GameScreen(11, 3, 99, 3);
         challenges[10].setCar(4, 2);
         challenges[10].addOpponent(challengeRivalsD[0], 42, 160);
         challenges[10].addOpponent(challengeRivalsD[1], 43, 161);
         challenges[10].cellDensity = 15;
         challenges[11] = new GameScreen(11, 3, 99, 3);
         challenges[11].setCar(4, 2);
         challenges[11].addOpponent(challengeRivalsD[1], 42, 160);
         challenges[11].addOpponent(challengeRivalsD[1], 43, 161);
         challenges[11].addOpponent(challengeRivalsD[2], 44, 162);
         challenges[11].cellDensity = 15;
         setSharedBuffer(policePattern, 20, -1);
         challenges[12] = new GameScreen(8, 161, 155, 0);
         challenges[12].baseValue = 156;
         challenges[13] = new GameScreen(9, 161, 151, 3);
         challenges[13].setTimestamp(152);
         challenges[14] = new GameScreen(10, 3, 101, 0);
         challenges[14].baseValue = 100;
         challenges[15] = new GameScreen(10, 5, 101, 0);
         challenges[15].baseValue = 100;
         setSharedBuffer(policePattern, 21, -1);
         challenges[16] = new GameScreen(8, 161, 155, 0);
         challenges[16].baseValue = 156;
         challenges[17] = new GameScreen(9, 161, 151, 3);
         challenges[17].setTimestamp(152);
         challenges[18] = new GameScreen(10, 3, 101, 0);
         challenges[18].baseValue = 100;
         challenges[19] = new GameScreen(10, 5, 101, 0);
         challenges[19].baseValue = 100;
         challenges[20] = new GameScreen(10, 5, 101, 0);
         challenges[20].baseValue = 100;
         setSharedBuffer(policePattern, 22, -1);
         challenges[21] = new GameScreen(8, 161, 155, 0);
         challenges[21].baseValue = 156;
         challenges[22] = new GameScreen(9, 161, 151, 3);
         challenges[22].setTimestamp(152);
         challenges[23] = new GameScreen(10, 3, 101, 0);
         challenges[23].baseValue = 100;
         challenges[24] = new GameScreen(10, 5, 101, 0);
         challenges[24].baseValue = 100;
         challenges[25] = new GameScreen(10, 5, 101, 0);
         challenges[25].baseValue = 100;
         setSharedBuffer(policePattern, 23, -1);
         challenges[26] = new GameScreen(8, 161, 155, 0);
         challenges[26].baseValue = 156;
         challenges[27] = new GameScreen(9, 161, 151, 3);
         challenges[27].setTimestamp(152);
         challenges[28] = new GameScreen(10, 3, 101, 0);
         challenges[28].baseValue = 100;
         challenges[29] = new GameScreen(10, 5, 101, 0);
         challenges[29].baseValue = 100;
         challenges[30] = new GameScreen(10, 5, 101, 0);
         challenges[30].baseValue = 100;
         challenges[31] = new GameScreen(10, 5, 101, 0);
         challenges[31].baseValue = 100;
      }
   }


   /**
    * The index must be 0..11; anything else throws ArrayIndexOutOfBoundsException. A fresh table
    * is built on every call, so a caller may change the returned row without affecting later
    * calls.
    */
   public static int[] getRow(int index) {
      // Row i and row i + 6 share columns 0-4 and 8-11 and differ only in columns 5-7. For
      // example, row 3 has 6000 in column 7 where row 9 has 4000.
      int[][] rows = new int[][]{
              {12800, 14080, 8960, 64, -1500, 120, 100, 4500, 6, 8, 6, 6},
              {14080, 15360, 9216, 64, -1500, 140, 120, 4800, 7, 8, 7, 8},
              {14080, 19200, 9728, 64, -1500, 220, 185, 5400, 8, 8, 7, 7},
              {15360, 25600, 10240, 64, -1500, 300, 250, 6000, 6, 8, 8, 5},
              {12800, 14080, 8960, 64, -1500, 300, 250, 6000, 6, 8, 6, 6},
              {11520, 14080, 7680, 64, -1500, 160, 120, 4800, 6, 8, 6, 8},
              {12800, 14080, 8960, 64, -1500, 110, 100, 3500, 6, 8, 6, 6},
              {14080, 15360, 9216, 64, -1500, 120, 140, 3650, 7, 8, 7, 8},
              {14080, 19200, 9728, 64, -1500, 200, 180, 3800, 8, 8, 7, 7},
              {15360, 25600, 10240, 64, -1500, 300, 250, 4000, 6, 8, 8, 5},
              {12800, 14080, 8960, 64, -1500, 300, 250, 4000, 6, 8, 6, 6},
              {11520, 14080, 7680, 64, -1500, 150, 100, 3450, 6, 8, 6, 8}
      };
      return rows[index];
   }


   /**
    * Every field below is reset to a default first, so any mode or id that skips a table keeps
    * these values rather than those of an earlier call.
    */
   public final void applyPreset(int id) {
      this.frontGripAlong = 6;
      this.frontGripAcross = 8;
      this.rearGripAlong = 6;
      this.rearGripAcross = 8;
      this.routeId = 0;
      this.accum = 0;
      this.activated = false;
      this.accelerating = false;
      this.accelSpeed = 50;
      this.baseValue = 12800;
      this.cellDensity = 14080;
      this.cellWeight = 8960;
      this.anchorX2 = -1500;
      this.cellTimer = 140;
      this.speed = 40;
      this.anchorYAlt = 3600;
      this.tileWidth = 21845;
      if(this.carType == 3) {
         this.anchorYAlt = 2000;
         this.speed = 200;
         // In mode 3, tileWidth depends on bit 0x80 of the shared static mapFlags.
         if((mapFlags & 0x80) == 0) {
            this.tileWidth = 21845;
         } else {
            this.tileWidth = 65536;
         }
      }

      int mode = this.carType;
      // Only modes 1, 2, 4 and 5 with an id other than -1 read a row here; all other modes keep
      // the defaults.
      if((mode == 4 || mode == 1 || mode == 2 || mode == 5) && id != -1) {
         int[] row = null;
         if(mode != 1) {
            if(mode != 4) {
               if(mode == 2 || mode == 5) {
                  // This table has 45 rows, so id must be 0 to 44. Column 3 is never read, and
                  // column 8 later becomes tileWidth.
                  row = (new int[][]{{12800, 14080, 8960, 64, -1500, 200, 160, 4770, 131072},
                        {12800, 14080, 8960, 64, -1500, 95, 160, 2750, 131072},
                        {12800, 14080, 8960, 64, -1500, 90, 160, 2650, 131072},
                        {12800, 14080, 8960, 64, -1500, 100, 160, 2700, 131072},
                        {12800, 14080, 8960, 64, -1500, 110, 140, 3170, 131072},
                        {12800, 14080, 8960, 64, -1500, 105, 140, 3150, 131072},
                        {12800, 14080, 8960, 64, -1500, 100, 140, 3100, 131072},
                        {12800, 14080, 8960, 64, -1500, 170, 180, 3500, 131072},
                        {12800, 14080, 8960, 64, -1500, 180, 180, 3450, 131072},
                        {12800, 14080, 8960, 64, -1500, 175, 180, 3550, 131072},
                        {12800, 14080, 8960, 64, -1500, 285, 200, 3500, 196608},
                        {12800, 14080, 8960, 64, -1500, 300, 200, 3550, 196608},
                        {12800, 14080, 8960, 64, -1500, 295, 200, 3600, 196608},
                        {12800, 14080, 8960, 64, -1500, 105, 70, 2700, 131072},
                        {12800, 14080, 8960, 64, -1500, 100, 70, 2650, 131072},
                        {12800, 14080, 8960, 64, -1500, 95, 160, 2750, 131072},
                        {12800, 14080, 8960, 64, -1500, 105, 70, 3200, 131072},
                        {12800, 14080, 8960, 64, -1500, 155, 160, 4300, 131072},
                        {12800, 14080, 8960, 64, -1500, 105, 70, 2600, 131072},
                        {12800, 14080, 8960, 64, -1500, 80, 70, 2950, 131072},
                        {12800, 14080, 8960, 64, -1500, 155, 160, 4800, 131072},
                        {12800, 14080, 8960, 64, -1500, 105, 70, 2600, 131072},
                        {12800, 14080, 8960, 64, -1500, 175, 200, 4900, 131072},
                        {12800, 14080, 8960, 64, -1500, 75, 70, 3150, 131072},
                        {12800, 14080, 8960, 64, -1500, 80, 70, 3280, 131072},
                        {12800, 14080, 8960, 64, -1500, 95, 70, 3400, 131072},
                        {12800, 14080, 8960, 64, -1500, 230, 200, 5300, 131072},
                        {12800, 14080, 8960, 64, -1500, 230, 250, 2800, 131072},
                        {12800, 14080, 8960, 64, -1500, 240, 250, 2800, 131072},
                        {12800, 14080, 8960, 64, -1500, 250, 250, 2850, 131072},
                        {12800, 14080, 8960, 64, -1500, 100, 70, 2700, 131072},
                        {12800, 14080, 8960, 64, -1500, 100, 70, 2600, 131072},
                        {12800, 14080, 8960, 64, -1500, 100, 70, 2650, 131072},
                        {12800, 14080, 8960, 64, -1500, 125, 160, 4000, 131072},
                        {12800, 14080, 8960, 64, -1500, 130, 160, 4100, 131072},
                        {12800, 14080, 8960, 64, -1500, 125, 160, 4250, 131072},
                        {12800, 14080, 8960, 64, -1500, 140, 140, 4600, 131072},
                        {12800, 14080, 8960, 64, -1500, 145, 140, 4600, 131072},
                        {12800, 14080, 8960, 64, -1500, 140, 140, 4550, 131072},
                        {12800, 14080, 8960, 64, -1500, 145, 180, 4650, 131072},
                        {12800, 14080, 8960, 64, -1500, 145, 180, 4600, 131072},
                        {12800, 14080, 8960, 64, -1500, 145, 180, 4550, 131072},
                        {12800, 14080, 8960, 64, -1500, 148, 200, 4700, 131072},
                        {12800, 14080, 8960, 64, -1500, 145, 200, 4675, 131072},
                        {12800, 14080, 8960, 64, -1500, 145, 200, 4650, 131072}})[id];
               }
            } else {
               // Mode 4 picks its row by the static cachedPreset, not by id.
               row = getRow(cachedPreset);
            }
         } else {
            // Mode 1 rows need at least 12 entries, because entries 8 to 11 hold the cell bounds.
            // tileWidth keeps its default in this mode.
            row = getRow(id);
            this.frontGripAlong = row[8];
            this.frontGripAcross = row[9];
            this.rearGripAlong = row[10];
            this.rearGripAcross = row[11];
         }
         this.baseValue = row[0];
         this.cellDensity = row[1];
         this.cellWeight = row[2];
         this.anchorX2 = row[4];
         this.cellTimer = row[5];
         this.speed = row[6];
         this.anchorYAlt = row[7];
         // tileWidth is 65536 in mode 4 and row[8] in modes 2 and 5. Mode 1 leaves it unchanged.
         if(this.carType != 2 && this.carType != 5) {
            if(this.carType == 4) {
               this.tileWidth = 65536;
            }
         } else {
            this.tileWidth = row[8];
         }
      }

      if(this.carType == 4 && id != -1) {
         // This second lookup uses id, not cachedPreset, and has only 24 rows, so mode 4 needs id
         // -1 (none) or 0 to 23. It also writes static Bone fields shared by every instance.
         int[] row = (new int[][]{{350, 500, 5000, 1000, 262144}, {300, 450, 5000, 1000, 196608},
               {600, 650, 5000, 1000, 196608}, {350, 500, 5000, 1000, 262144}, {400, 600, 5000, 1000, 262144},
               {600, 650, 5000, 1000, 196608}, {400, 500, 5000, 1000, 262144}, {450, 650, 5000, 1000, 262144},
               {750, 800, 5000, 1000, 196608}, {9000, 1400, 6000, 1000, 262144}, {1100, 1150, 6000, 1000, 262144},
               {1150, 1100, 6000, 1000, 262144}, {500, 600, 5000, 1000, 262144}, {550, 650, 5000, 1000, 196608},
               {550, 650, 4000, 1000, 262144}, {600, 750, 4000, 1000, 196608}, {550, 700, 5000, 1000, 262144},
               {600, 750, 5000, 1000, 196608}, {550, 750, 5000, 1000, 262144}, {600, 750, 5000, 1000, 196608},
               {900, 1100, 3000, 1000, 196608}, {1000, 1100, 3000, 1000, 196608}, {1300, 1400, 2000, 1000, 196608},
               {1600, 1700, 2000, 1000, 196608}})[id];
         Bone.limitBonus = row[0];
         Bone.limitBonus2 = row[1];
         Bone.timeLimit = row[2];
         Bone.timeStep = row[3];
         Bone.scaleFactor = row[4];
         // Adding limitBonus before boostedHp and cellTier are taken means both include it.
         this.anchorYAlt += Bone.limitBonus;
         this.boostedHp = this.anchorYAlt;
      }

      // This runs for every mode, so boostedHp always equals the final anchorYAlt.
      this.boostedHp = this.anchorYAlt;
      int percent;
      // Only the percentage depends on bit 0x80.
      if((mapFlags & 0x80) != 0) {
         percent = 150;
      } else {
         percent = 140;
      }

      // Integer division truncates. For example, 3600 * 140 / 100 = 5040, or 5400 when the bit is
      // set.
      this.cellTier = this.anchorYAlt * percent / 100;
      // The smoke timestamps updateFrame reads (bestTime2 dust, camX hood smoke) start at -1.
      if(this.emitsSmoke) {
         this.bestTime2 = -1;
      }

      if(this.hasHoodSmoke) {
         this.bonusC = -1;
         this.camX = -1;
      }

      // Each call with hasSkidMarks set allocates fresh 20-slot arrays, which drops all earlier skid
      // and fade state.
      if(this.hasSkidMarks) {
         this.anchorY2 = GameCanvas.getGameTime();
         this.lastFadeTime = GameCanvas.getGameTime();
         this.bufferS = new int[2];
         this.bufferT = new int[2];
         this.skidX = new int[20][2];
         this.skidY = new int[20][2];
         this.colorTable = new int[20][3];
         this.skidKind = new int[20];
         int index = 0;
         this.fadingOut = new boolean[20];
         this.skidSlot = 0;

         // Both coordinates of every slot start at -1. colorTable and skidKind keep Java's
         // default zeros.
         for(; index < 20; ++index) {
            this.skidX[index][0] = -1;
            this.skidY[index][0] = -1;
            this.skidX[index][1] = -1;
            this.skidY[index][1] = -1;
            this.fadingOut[index] = false;
         }

         this.marksLaid = false;
      }

      this.enabled = false;
   }


	/**
	 * Advances one frame in order: boost timing, axle forces and integration, then terrain lookup,
	 * sprite, polygon, tile and entity contacts, then effects and route state. Later steps read
	 * flags set by earlier ones.
	 */
	public void updateFrame(int delta) {
		cellPenalty = 65;
		if (animating) {
			applyForce(delta, false);
		}

		if (carType == 1) {
			boolean highBitSet = (mapFlags & 0x80) != 0;
			boolean boosting = activated || accelerating;
			if (boosting) {
				if (!activated) {
					int time = highBitSet ? 700 : 2400;

					int timePassed = GameCanvas.getGameTime() - cellSlot;

					if (timePassed <= time) {
						int drop = GameCanvas.getFrameDelta() * (boostedHp - anchorYAlt) / time;
						altitude -= drop;

						setValue(altitude);
					} else {
						accelerating = false;
						boostedHp = anchorYAlt;
					}
				} else {
					int time = highBitSet ? 900 : 1800;

					int timePassed = GameCanvas.getGameTime() - cellSlot;

					if (timePassed <= time) {
						applyForce(GameCanvas.getFrameDelta(), false);
					} else {
						finishMove();
					}
				}
			} else {
				boostedHp = anchorYAlt;
			}
		}

		// sideways slip: angle between the front and rear axle velocities
		int slip;
		// Slip is only measured above altitude 200, so slow driving never sets skidding here.
		if (altitude > 200) {
			int[] axis1 = new int[2];
			FixedMath.copy(axis1, frontVelocity);
			FixedMath.normalize(axis1);
			int[] axis2 = new int[2];
			FixedMath.copy(axis2, rearVelocity);
			FixedMath.normalize(axis2);
			int dot = FixedMath.dot(axis1, axis2);

			// Angle between the axles as a slip amount. With 65536 meaning aligned axes, a dot of
			// 57344 gives 8192 >> 8 = 32, exactly the threshold below.
			slip = (65536 - dot) >> 8;
		} else {
			slip = 0;
		}

		if (slip > 32) {
			skidding = true;
		}

		int drive1 = altitude * cellPenalty;

		int angleIndex = speed / 256;

		int[] dir = new int[2];

		dir[0] = FixedMath.sin(angleIndex);
		dir[1] = FixedMath.cos(angleIndex);

		FixedMath.multiply(dir, drive1 / 256);

		int[] localVel1 = new int[2];
		localVel1[0] = FixedMath.dot(frontVelocity, cellOrder) / 256;
		localVel1[1] = FixedMath.dot(frontVelocity, facing) / 256;

		int dx1 = dir[0] - localVel1[0];
		int dy1 = dir[1] - localVel1[1];

		// At low speed, with no recent contact in mode 1, the lateral part is doubled. The front
		// uses a 2048 threshold and the rear 4096.
		if (carType == 1 && activeIndex == 0 && Math.abs(speed) < 2048) {
			dx1 <<= 1;
		}

		dx1 *= frontGripAcross;
		dy1 *= frontGripAlong;
		int[] delta1 = new int[] { dx1, dy1 };

		int drive2 = altitude * cellPenalty;

		int[] velocity2 = new int[2];
		velocity2[0] = 0;
		velocity2[1] = drive2;

		int[] localVel2 = new int[2];
		localVel2[0] = FixedMath.dot(rearVelocity, cellOrder) / 256;
		localVel2[1] = FixedMath.dot(rearVelocity, facing) / 256;

		int dx2 = velocity2[0] - localVel2[0];
		int dy2 = velocity2[1] - localVel2[1];

		if (carType == 1) {
			if (activeIndex == 0) {
				if (Math.abs(speed) < 4096) {
					dx2 <<= 1;
				}
			}
		}

		dx2 *= rearGripAcross;
		dy2 *= rearGripAlong;

		int[] delta2 = new int[] { dx2, dy2 };

		// temp keeps the front axle's original y delta. Each axle's y then becomes the sum of
		// both, so the front must be summed before the rear reads it; reordering these lines would
		// double-count.
		int temp = delta1[1];
		delta1[1] += delta2[1];

		delta2[1] += temp;

		int[] acceleration1 = new int[2];
		localToWorld(delta1, acceleration1);
		int[] acceleration2 = new int[2];
		localToWorld(delta2, acceleration2);

		int dt = GameCanvas.getFrameDelta();

		// Cleared every frame so a push only ever comes from this frame's sprite overlap.
		adjustX = 0;
		adjustY = 0;

		// Velocities change before positions use them, with acceleration applied at 1/16.
		frontVelocity[0] += (acceleration1[0] >> 4);
		frontVelocity[1] += (acceleration1[1] >> 4);
		rearVelocity[0] += (acceleration2[0] >> 4);
		rearVelocity[1] += (acceleration2[1] >> 4);

		// Position moves by velocity * dt / 1000. For example, a velocity of 5000 with dt 20 moves
		// 100.
		frontPoint[0] += frontVelocity[0] * dt / 1000;
		frontPoint[1] += frontVelocity[1] * dt / 1000;
		baseVector[0] += rearVelocity[0] * dt / 1000;
		baseVector[1] += rearVelocity[1] * dt / 1000;

		advance();

		// terrain type under the current position
		if (!drawn) {
			int worldX = bonusA;
			int worldY = bonusB;

			int mapX = worldX / scaleX;
			int mapY = worldY / scaleY;

			int surface;

			if (GameScreen.currentMap.active4) {
				GameScreen level = GameScreen.currentMap;

				if (mapX >= 0 && mapY >= 0 && mapX < level.cursor
						&& mapY < level.bestTime2) {

					// Block layout: the tile coordinate splits into block and in-block parts by
					// mask and shift. For example, with blockShift 3 and columnMask 7, tileX 21 gives
					// colInBlock 5 and blockCol 2. tileData holds the block map at blockIndex and
					// the block rows at bufferT offsets.
					int tileX = mapX / level.tileWidth;
					int tileY = mapY / level.tileHeight;

					int colInBlock = tileX & level.columnMask;
					int blockCol = tileX >> level.blockShift;

					int rowOffset = (tileY & level.rowMask) * level.blockColumns;

					int blockRow = tileY >> level.blockShift;

					int blockIndex = blockRow * level.gridColumns + blockCol;

					byte tileRef = level.tileData[blockIndex];

					int tileIndex = level.tileData[level.bufferT[tileRef & 0xff] + rowOffset + colInBlock] & level.alpha;

					surface = level.tileFlags[tileIndex];
				} else {
					// Outside the map the value is 128. Bits 0x01 and 0x06 are clear there, so it
					// causes neither skid marks nor surface effects.
					surface = 128;
				}
			} else {
				GameScreen level = GameScreen.currentMap;

				if (mapX >= 0 && mapY >= 0 && mapX < level.cursor && mapY < level.bestTime2) {
					int idx = mapX / level.tileWidth + mapY / level.tileHeight * level.gridColumns;

					int tileIndex = level.tileData[idx] & level.alpha;

					surface = level.tileFlags[tileIndex];
				} else {
					surface = 128;
				}
			}
			cellTier = surface;

			active4 = false;
			// These rear-axle scales are reset after this frame already used them at the dx2/dy2
			// step, so they take effect next frame.
			rearGripAlong = 6;
			rearGripAcross = 8;

			// Bit 0x02 picks spray and 0x04 dust for the smoke effect below. Either bit also
			// forces skidding while moving.
			if ((cellTier & 0x06) != 0) {
				active4 = true;

				if (altitude > 0) {
					skidding = true;
				}
			}
		}
		contactCount = -1;
		escaped = false;
		int locX = bonusA;
		int locY = bonusB;
		int refX = prevMidX;
		int refY = prevMidY;

		int targetDist = 20 * scaleX;

		// The sprite walk starts at currentRow and follows nextSlot links until -1.
		trackMap.cellSlot = trackMap.currentRow;

		boolean hit = false;
		int checkIndex = trackMap.cellSlot;

		// walk the level's sprite chain and resolve overlap with solid ones
		while (true) {
			if (checkIndex != -1) {
				boolean intersects = false;

				GameScreen level = trackMap;
				if (level.cellData != null) {
					int spriteIndex = checkIndex;
					if (spriteIndex != -1) {

						int pixelX = toScreenX(locX) + level.camX;
						int pixelY = toScreenY(locY) + level.baseY - dashHeight;

						byte flags = level.cellMasks[spriteIndex];

						if ((flags & 0x10) != 0) {
							short dataOffset = level.cellSizes[spriteIndex];
							short px = level.cellCosts[spriteIndex];
							short py = level.cellLinks[spriteIndex];

							int radius = level.frameData[dataOffset + 2] + 10;

							int dx = px - pixelX;
							int dy = py - pixelY;

							if (radius * radius - (dx * dx + dy * dy) > 0) {
								// Bit 0x40 marks that this sprite's one-time trigger has fired, so
								// the label child is created or cleared only on the first overlap.
								// Flag 0x08 then drops bits 0x30, making the sprite non-solid
								// afterwards.
								if ((level.frameData[dataOffset + 3] & 0x40) != 0
										&& (level.cellMasks[spriteIndex] & 0x40) == 0) {
									byte labelIdx = level.frameData[dataOffset + 8];

									if (labelIdx != -1) {
										if (level.slotAnims[spriteIndex] == null) {
											level.slotAnims[spriteIndex] = new GameScreen(level.parent);
										}
										level.slotAnims[spriteIndex].setPosition(px, py);
										level.slotAnims[spriteIndex].selectByName(level.cellLabels[labelIdx]);
									} else {
										level.slotAnims[spriteIndex] = null;
									}
									level.cellMasks[spriteIndex] |= 0x40;

									if ((flags & 0x08) != 0) {
										level.cellMasks[spriteIndex] &= ~0x30;
									}
								}
								intersects = true;
							}
						}
					}
				}
				if (intersects) {
					short dataOffset = trackMap.cellSizes[checkIndex];

					// Bit 0x20 means push out. Other overlapping sprites only call setValue with
					// half the altitude.
					if ((trackMap.cellMasks[checkIndex] & 0x20) != 0) {
						byte size = trackMap.frameData[dataOffset + 2];
						short px = trackMap.cellCosts[checkIndex];
						short py = trackMap.cellLinks[checkIndex];

						int radius = size * scaleX;
						int centerX = px * scaleX;
						int centerY = py * scaleY;

						// Shift binds looser than +, so this squares half of (targetDist +
						// radius), not targetDist plus half the radius.
						int extra = FixedMath.square(targetDist + radius >> 1)
								- FixedMath.lengthSquared(locX - centerX, locY - centerY);

						if (extra > 0) {
							int[] normal = new int[2];
							normal[0] = refX - centerX;
							normal[1] = refY - centerY;

							FixedMath.normalize(normal);

							int offset = FixedMath.sqrt(extra);

							int[] toCenter = { locX - centerX, locY - centerY };

							// A negative product means the reference point and the current
							// position lie on opposite sides of the centre, so the push is
							// lengthened by radius >> 9.
							if (normal[0] * toCenter[0] + normal[1] * toCenter[1] < 0) {
								offset += radius >> 9;
							}
							int push = offset + 1638;

							adjustX = push * normal[0] >> 8;
							adjustY = push * normal[1] >> 8;

							int dot = normal[0] * frontVelocity[0] + normal[1] * frontVelocity[1] >> 8;
							// Velocity is changed and a hit reported only when moving into the
							// sprite. Moving away keeps just the positional push and ends the walk
							// without a hit.
							if (dot <= 0) {
								resetState();
								reflectVelocity(frontVelocity, dot, normal[0], normal[1]);
								applyFriction(frontVelocity, normal[0], normal[1]);
								hit = true;
								break;
							}
							hit = false;
							break;
						}
					} else {
						setValue(altitude >> 1);
					}
				}

				if (trackMap.cellSlot != -1) {
					trackMap.cellSlot = trackMap.nextSlot[trackMap.cellSlot];
				}
				checkIndex = trackMap.cellSlot;
			} else {
				hit = false;
				break;
			}
		}
		escaped = hit;

		if (escaped) {
			advanceCorners();
		}

		// Polygon edges are tried corner by corner in the same 0, 1, 3, 2 order, stopping at the
		// first edge that reports a hit.
		if (trackMap.polygonCount > 0) {
			boolean edgeHit = false;

			int[] corner = new int[2];

			int[] previous = new int[2];

			int[] pairedCorner = new int[2];

			corner[0] = bounds[0];
			corner[1] = bounds[1];

			previous[0] = barPercents[0];
			previous[1] = barPercents[1];

			pairedCorner[0] = bounds[6];
			pairedCorner[1] = bounds[7];

			int polyIdx = trackMap.findShapeAt(corner[0], corner[1]);
			if (polyIdx != -1) {
				if (collideEdge(polyIdx, corner, previous, pairedCorner, frontVelocity, 0) != 0) {
					edgeHit = true;
				}
			}

			if (!edgeHit) {
				corner[0] = bounds[2];
				corner[1] = bounds[3];

				previous[0] = barPercents[2];
				previous[1] = barPercents[3];

				pairedCorner[0] = bounds[4];
				pairedCorner[1] = bounds[5];

				polyIdx = trackMap.findShapeAt(corner[0], corner[1]);

				if (polyIdx != -1) {
					if (collideEdge(polyIdx, corner, previous, pairedCorner, frontVelocity, 1) != 0) {
						edgeHit = true;
					}
				}
			}

			if (!edgeHit) {
				corner[0] = bounds[6];
				corner[1] = bounds[7];

				previous[0] = barPercents[6];
				previous[1] = barPercents[7];

				pairedCorner[0] = bounds[0];
				pairedCorner[1] = bounds[1];

				polyIdx = trackMap.findShapeAt(corner[0], corner[1]);
				if (polyIdx != -1) {
					if (collideEdge(polyIdx, corner, previous, pairedCorner, frontVelocity, 3) != 0) {
						edgeHit = true;
					}
				}
			}

			if (!edgeHit) {
				corner[0] = bounds[4];
				corner[1] = bounds[5];
				previous[0] = barPercents[4];
				previous[1] = barPercents[5];

				pairedCorner[0] = bounds[2];
				pairedCorner[1] = bounds[3];

				polyIdx = trackMap.findShapeAt(corner[0], corner[1]);
				if (polyIdx != -1) {
					if (collideEdge(polyIdx, corner, previous, pairedCorner, frontVelocity, 2) != 0) {
						edgeHit = true;
					}
				}
			}

			if (edgeHit) {
				escaped = true;
				advanceCorners();
			}
		}

		int[] corner = new int[2];
		int[] previous = new int[2];

		corner[0] = bounds[0];
		corner[1] = bounds[1];

		previous[0] = barPercents[0];
		previous[1] = barPercents[1];

		boolean tileHit = false;

		// probe the four corners against the tile map; stop at the first hit
		probe: {
			int[] candidates = collectTiles(corner[0], corner[1], previous[0], previous[1]);

			for (int t = 0; t < candidates.length; t += 3) {
				int tileIdx = candidates[t];

				if (tileIdx == -1 && carType == 1) {
					if (resolveCollision(corner, frontVelocity) != 0) {
						tileHit = true;
						break probe;
					}
				} else if ((trackMap.getTileByte(tileIdx) & 0x80) != 0
						&& collideBox(tileIdx, candidates[t + 1], candidates[t + 2], corner, frontVelocity) == 2) {
					contactCount = 0;
					tileHit = true;
					break probe;
				}
			}

			corner[0] = bounds[2];
			corner[1] = bounds[3];
			previous[0] = barPercents[2];
			previous[1] = barPercents[3];

			candidates = collectTiles(corner[0], corner[1], previous[0], previous[1]);

			for (int t = 0; t < candidates.length; t += 3) {
				int tileIdx = candidates[t];
				if (tileIdx == -1 && carType == 1) {
					if (resolveCollision(corner, frontVelocity) != 0) {
						tileHit = true;
						break probe;
					}
				} else if ((trackMap.getTileByte(tileIdx) & 0x80) != 0
						&& collideBox(tileIdx, candidates[t + 1], candidates[t + 2], corner, frontVelocity) == 2) {
					contactCount = 1;
					tileHit = true;
					break probe;
				}
			}

			corner[0] = bounds[6];
			corner[1] = bounds[7];
			previous[0] = barPercents[6];
			previous[1] = barPercents[7];

			candidates = collectTiles(corner[0], corner[1], previous[0], previous[1]);

			for (int t = 0; t < candidates.length; t += 3) {
				int tileIdx = candidates[t];
				if (tileIdx == -1 && carType == 1) {
					if (resolveCollision(corner, frontVelocity) != 0) {
						tileHit = true;
						break probe;
					}
				} else if ((trackMap.getTileByte(tileIdx) & 0x80) != 0
						&& collideBox(tileIdx, candidates[t + 1], candidates[t + 2], corner, frontVelocity) == 2) {
					tileHit = true;
					contactCount = 3;
					break probe;
				}
			}

			corner[0] = bounds[4];
			corner[1] = bounds[5];
			previous[0] = barPercents[4];
			previous[1] = barPercents[5];

			candidates = collectTiles(corner[0], corner[1], previous[0], previous[1]);

			for (int t = 0; t < candidates.length; t += 3) {
				int tileIdx = candidates[t];
				if (tileIdx == -1 && carType == 1) {
					if (resolveCollision(corner, frontVelocity) != 0) {
						tileHit = true;
						break probe;
					}
				} else if ((trackMap.getTileByte(tileIdx) & 0x80) != 0
						&& collideBox(tileIdx, candidates[t + 1], candidates[t + 2], corner, frontVelocity) == 2) {
					tileHit = true;
					contactCount = 2;
					break probe;
				}
			}
		}

		if (tileHit) {
			escaped = true;
			advanceCorners();
		}

		forceWin = false;

		// push apart from the first overlapping entity
		if (!drawn) {
			bonus = 0;
			flagMask = -1;
			currentRow = -1;

			if (entities != null) {
				int entityCount = entities.size();

				int locXD = bonusA;
				int locYD = bonusB;

				int refXD = prevMidX;
				int refYD = prevMidY;

				int targetDistD = 20 * scaleX;

				for (int i = 0; i < entityCount; i++) {
					GameScreen entity = (GameScreen) entities.elementAt(i);

					if (!equals(entity) && entity.isCar && (entity.facing[0] != 0 || entity.facing[1] != 0)) {

						int otherLocX = entity.bonusA;
						int otherLocY = entity.bonusB;

						int dy = locYD - otherLocY;
						int dx = locXD - otherLocX;

						// Coarse box reject, so distant entities are never squared.
						if (FixedMath.abs(dx) <= 524288 && FixedMath.abs(dy) <= 524288) {
							int separatingDistance = FixedMath.square(targetDistD) - FixedMath.lengthSquared(dx, dy);

							if (separatingDistance > 0) {
								flagMask = i;

								int[] direction = new int[2];
								currentRow = 0;
								direction[0] = refXD - otherLocX;
								direction[1] = refYD - otherLocY;

								FixedMath.normalize(direction);

								int separationScale = FixedMath.sqrt(separatingDistance) >> 1;

								int[] centerDelta = new int[2];
								centerDelta[0] = locXD - otherLocX;
								centerDelta[1] = locYD - otherLocY;

								if (direction[0] * centerDelta[0] + direction[1] * centerDelta[1] < 0) {
									separationScale += targetDistD >> 10;
								}

								int correctedVx = direction[0] * separationScale;
								int correctedVy = direction[1] * separationScale;
								int entityVx;
								int entityVy;

								// A mode 1 body stays put and the other takes twice the push. When
								// neither is mode 1, each takes the halved push, so together they
								// separate by the full amount.
								if (carType != 1) {
									if (entity.carType != 1) {
										entityVy = correctedVy;
										entityVx = correctedVx;
									} else {
										correctedVx *= 2;
										entityVy = 0;
										entityVx = 0;
										correctedVy *= 2;
									}
								} else {
									entityVy = correctedVy * 2;
									correctedVy = 0;
									entityVx = correctedVx * 2;
									correctedVx = 0;
								}

								frontPoint[0] += correctedVx;
								frontPoint[1] += correctedVy;
								baseVector[0] += correctedVx;
								baseVector[1] += correctedVy;
								entity.frontPoint[0] -= entityVx;
								entity.frontPoint[1] -= entityVy;
								entity.baseVector[0] -= entityVx;
								entity.baseVector[1] -= entityVy;

								int[] midpoint = new int[2];
								midpoint[0] = (entity.frontVelocity[0] + entity.rearVelocity[0]) / 2;
								midpoint[1] = (entity.frontVelocity[1] + entity.rearVelocity[1]) / 2;

								int[] contactAxle;
								if (direction[0] * facing[0] + direction[1] * facing[1] < 0) {
									contactAxle = frontVelocity;
									bonus = 1;
								} else {
									bonus = 2;
									contactAxle = rearVelocity;
								}

								int[] collisionImpulse = new int[2];
								collisionImpulse[0] = contactAxle[0] - midpoint[0];
								collisionImpulse[1] = contactAxle[1] - midpoint[1];

								int separatingSpeed = (collisionImpulse[0] * direction[0] + collisionImpulse[1] * direction[1]) / 256;

								// Equal weights use 100, giving a fixed impulse of 150 along the
								// direction. Otherwise this body's weight acts as the percentage.
								int scale = cellValue == entity.cellValue ? 100 : cellValue;
								collisionImpulse[0] += direction[0] * 150 * scale / 100;
								collisionImpulse[1] += direction[1] * 150 * scale / 100;

								applyForce(collisionImpulse, direction[0], direction[1]);
								entity.applyForce(collisionImpulse, -direction[0], -direction[1]);

								reflectVelocity(collisionImpulse, separatingSpeed, direction[0], direction[1]);
								reflectVelocity(collisionImpulse, separatingSpeed, -direction[0], -direction[1]);

								break;
							}
						}
					}
				}
			}

			caught = flagMask != -1;
			if (caught) {
				GameScreen entity = (GameScreen) entities.elementAt(flagMask);
				// Order matters: the entity copies this state first, then this copies back from
				// the updated entity.
				entity.copyCaught(this);
				copyCaught(entity);

				if (entity == GameCanvas.race.playerCar) {
					atGoal = true;
					// A police car (mode 4) touching the player has caught it: busted.
					if (carType == 4) entity.atGoal = true;
				}
				advanceCorners();
			}
		} else {
			caught = false;
		}

		// Any contact sets activeIndex to 6. It then drops by one per frame, and while it is
		// nonzero the low-speed lateral doubling stays off.
		if (escaped || caught) {
			activeIndex = 6;
		} else {
			if (activeIndex > 0) {
				activeIndex--;
			}
		}

		// Friction pulls speed toward zero without crossing it. For example, speed 100 with
		// friction 150 would give -50; the sign change clamps it to 0.
		int friction = dt * cellDensity / 256;

		int speed2 = speed - FixedMath.sign(speed) * friction;
		if (speed2 * speed < 0) {
			speed2 = 0;
		}
		speed = speed2;

		int lfX = bounds[10];
		int lfY = bounds[11];
		int rfX = bounds[8];
		int rfY = bounds[9];

		if (emitsSmoke) {
			// Smoke is rate limited to one burst per 100 since the stored time.
			if ((cellTier & 0x06) != 0 && altitude > 200 && GameCanvas.getGameTime() - bestTime2 > 100) {
				bestTime2 = GameCanvas.getGameTime();
				if ((cellTier & 0x02) != 0) {
					spawnDustPuff(lfX, lfY);
					spawnDustPuff(rfX, rfY);
				} else {
					spawnDustPuff(lfX, lfY);
					spawnDustPuff(rfX, rfY);
				}
			}
		}

		if (hasTyreSmoke) {
			if (skidding && !drawn && (cellTier & 1) != 0) {
				// skidStartTime of -1 means no skid is running. Marks appear only after 600 of
				// continuous skidding.
				if (skidStartTime != -1) {
					if (GameCanvas.getGameTime() - skidStartTime > 600) {
						spawnTyreSmoke(lfX, lfY);
						spawnTyreSmoke(rfX, rfY);
					}
				} else {
					skidStartTime = GameCanvas.getGameTime();
				}
			} else {
				skidStartTime = -1;
			}
		}

		if (hasHoodSmoke) {
			// A negative bonusC turns hood smoke off.
			if (bonusC >= 0 && GameCanvas.getGameTime() - camX > bonusC) {
				camX = GameCanvas.getGameTime();
				spawnEffect("hoodsmoke", baseVector[0] + 49152 * facing[0] / 256, baseVector[1] + 49152 * facing[1] / 256, 8192, 8192, 0, 0, 0);
			}
		}

		if (hasSparks) {
			if (escaped) {
				switch (contactCount) {
					case 0:
						spawnSparks(bounds[0], bounds[1]);
						break;
					case 1:
						spawnSparks(bounds[2], bounds[3]);
						break;
					case 2:
						spawnSparks(bounds[4], bounds[5]);
						break;
					case 3:
						spawnSparks(bounds[6], bounds[7]);
						break;
					default:
						break;
				}
			}

			if (caught) {
				switch (currentRow) {
					case 0:
						spawnSparks(bounds[0], bounds[1]);
						break;
					case 1:
						spawnSparks(bounds[2], bounds[3]);
						break;
					case 2:
						spawnSparks(bounds[4], bounds[5]);
						break;
					case 3:
						spawnSparks(bounds[6], bounds[7]);
						break;
					default:
						break;
				}

				switch (bonus) {
					case 1:
						spawnSparks(bounds[0], bounds[1]);
						spawnSparks(bounds[2], bounds[3]);
						break;
					case 2:
						spawnSparks(bounds[6], bounds[7]);
						spawnSparks(bounds[4], bounds[5]);
						break;
					default:
						break;
				}
			}
		}

		if (nitroSprites != null) {
			if (activated || accelerating) {
				enabled = true;

				for (int i = 0; i < nitroSprites.length; i++) {
					nitroSprites[i].advanceFrame(false);
				}
			} else {
				enabled = false;
			}
		}

		updateMarks();

		// Per-frame flags are cleared only after the effects above have read them.
		skidding = false;
		offscreen = false;
		speedForced = false;

		if (frameIndex2 < GameCanvas.getGameTime()) {
			collidable = false;
		}

		// In gameState 1 the route and checkpoint logic below is skipped entirely.
		if (gameState == 1) {
			checkPassed(88, 0);
			return;
		}

		if (checksFinishLine) {
			checkPassed(98, gear);
		} else if (countsLaps) {
			stepPath(currentRacer().routeId);
		} else if (checksCheckpoints) {
			int locationIdx = currentRacer().routeId;

			int activeSection = findActiveSection(locationIdx);

			if (activeSection != -1) {
				if (checkpointPassed == null) {
					// Allocated only once per object and not cleared here, so a later section
					// reuses the earlier flags and length.
					checkpointPassed = new boolean[GameScreen.currentMap.getPathLength(activeSection)];

					for (int i = 0; i < checkpointPassed.length; i++) {
						checkpointPassed[i] = false;
					}
				}

				boolean completed = true;
				GameScreen racer = currentRacer();
				// The racer's contactCount picks the rule. 1 checks only the first checkpoint. 2,
				// or currentRow 8, checks the next unpassed one in order. 3 checks all and blocks
				// only when every one is passed. Anything else leaves checkpointsDone unchanged.
				if (racer.contactCount == 1) {
					if (isWithinRadius(locationIdx, 0, waypointRadius)) {
						checkpointPassed[0] = true;
					} else {
						return;
					}
				} else if (racer.contactCount == 2 || racer.currentRow == 8) {
					// checkpoints must be passed in order: only the next one is tested
					for (int i = 0; i < checkpointPassed.length; i++) {
						if (!checkpointPassed[i]) {
							if (isWithinRadius(locationIdx, i, waypointRadius)) {
								checkpointPassed[i] = true;
								if (i == checkpointPassed.length - 1) {
									checkpointsDone = true;
								}
							}
							// Only the first unpassed checkpoint is tried per frame, whether or
							// not it was reached.
							return;
						}
					}
					return;
				} else if (racer.contactCount == 3) {
					for (int i = 0; i < checkpointPassed.length; i++) {
						if (!checkpointPassed[i]) {
							if (isWithinRadius(locationIdx, i, waypointRadius)) {
								checkpointPassed[i] = true;
							} else {
								completed = false;
							}
						}
					}
				} else {
					return;
				}

				// In the contactCount 1 path completed stays true, so checkpointsDone is set as soon as
				// the first checkpoint passes.
				checkpointsDone = completed;
			}
		} else if (dead) {
			int locationId = currentRacer().routeId;
			if (findActiveSection(locationId) != -1 && isWithinRadius(locationId, 0, cellW)) {
				active = true;
			}
		} else if (closed) {
			int locationId = currentRacer().routeId;
			if (findActiveSection(locationId) != -1 && isWithinRadius(locationId, 0, cellW)) {
				failed = true;
			}
		}
	}

    /**
     * Names come in pairs: a location name followed by its "_spr" name.
     */

    /**
     * Draws the tyre marks, the smoke and the sprite itself when it is on screen.
     */
    public void paintWithEffects(Graphics graphics)
       {
        // The position is taken before the effects are drawn and is used only for the sprite at
        // the end.
        int[] screenPos = projectPoint(getCenterX(), getCenterY());
        if( isCar && marksLaid )
           {
            int i = 0;
            // The clip is reset to the full screen so skid lines are not cut by an earlier clip.
            GameCanvas.setClipRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Only the pairs (0,1), (2,3) … (18,19) are joined, so the ring needs at least 20
            // entries. A pair is drawn only while its even slot is flagged in fadingOut.
            for( ; i < 19; i += 2 )
               {
                if( fadingOut[i] )
                   {
                    graphics.setColor(colorTable[i][0], colorTable[i][1], colorTable[i][2]);
                    for( int wheel = 0; wheel < 2; wheel++ )
                       {
                        if( fadingOut[i] )
                           {
                            graphics.drawLine(toScreenX(skidX[i][wheel]), toScreenY(skidY[i][wheel]), toScreenX(skidX[i + 1][wheel]), toScreenY(skidY[i + 1][wheel]));
                           }
                       }
                   }
               }
            // the last segment of the mark runs from the wheels to the previous point
            if( marksLaid && GameCanvas.getFrameCount() - bonusC < 3 )
               {
                // The skid points form a 20-slot ring. skidSlot is one past the newest slot, so a
                // skidSlot of 0 wraps to slot 19.
                int previous = skidSlot - 1;
                if( previous < 0 )
                   {
                    previous += 20;
                   }
                int[] bodyPoints = this.bounds;
                int fromX1 = toScreenX(bodyPoints[10]);
                int fromY1 = toScreenY(bodyPoints[11]);
                int fromX2 = toScreenX(bodyPoints[8]);
                int fromY2 = toScreenY(bodyPoints[9]);
                int toX1 = toScreenX(skidX[previous][0]);
                int toY1 = toScreenY(skidY[previous][0]);
                int toX2 = toScreenX(skidX[previous][1]);
                int toY2 = toScreenY(skidY[previous][1]);
                // Only fade stages 1, 2 and 4 have a colour. Any other stage draws no link.
                switch( skidKind[previous] )
                   {
                    case 1:
                        graphics.setColor(0, 0, 0);
                        graphics.drawLine(fromX1, fromY1, toX1, toY1);
                        graphics.drawLine(fromX2, fromY2, toX2, toY2);
                        break;
                    case 2:
                        graphics.setColor(162, 150, 121);
                        graphics.drawLine(fromX1, fromY1, toX1, toY1);
                        graphics.drawLine(fromX2, fromY2, toX2, toY2);
                        break;
                    case 4:
                        graphics.setColor(255, 180, 100);
                        graphics.drawLine(fromX1, fromY1, toX1, toY1);
                        graphics.drawLine(fromX2, fromY2, toX2, toY2);
                        break;
                    default:
                        break;
                   }
               }
           }
        if( nitroSheet != null && nitroSprites != null && enabled )
           {
            int rearX = this.bounds[6];
            int rearY = this.bounds[7];
            int frontX = this.bounds[4];
            int frontY = this.bounds[5];
            int[] direction = new int[2];
            direction[0] = this.bounds[0] - this.bounds[6];
            direction[1] = this.bounds[1] - this.bounds[7];
            FixedMath.normalize(direction);
            // Smoke spawns at two points: one quarter and three quarters of the way from the point
            // at indices 6/7 toward the point at 4/5. With rearX 100 and frontX 20 these are 80
            // and 40. Integer division truncates toward zero.
            int smokeX1 = toScreenX(rearX - (rearX - frontX) / 4);
            int smokeY1 = toScreenY(rearY - (rearY - frontY) / 4);
            int smokeX2 = toScreenX(rearX - (rearX - frontX) * 3 / 4);
            int smokeY2 = toScreenY(rearY - (rearY - frontY) * 3 / 4);
            for( int k = 0; k < nitroSprites.length; k++ )
               {
                // Each puff k sits k half-frames behind the spawn point, against the direction.
                // Dividing by 256 takes the normalized direction as fixed point with 256 as one
                // unit. With a 16-pixel frame and k = 2 the offset is 16 pixels along the
                // direction. The same sprite object is placed and drawn twice per k.
                nitroSprites[k].setPosition(smokeX1 - direction[0] * (k * nitroSheet.frameWidth(1) / 2) / 256, smokeY1 - direction[1] * (k * nitroSheet.frameHeight(1) / 2) / 256);
                nitroSprites[k].drawCurrentFrame(graphics);
                nitroSprites[k].setPosition(smokeX2 - direction[0] * (k * nitroSheet.frameWidth(1) / 2) / 256, smokeY2 - direction[1] * (k * nitroSheet.frameHeight(1) / 2) / 256);
                nitroSprites[k].drawCurrentFrame(graphics);
               }
           }
        // offscreen is updated on every paint. The sprite itself is drawn only when visible.
        if( isOnScreen() )
           {
            offscreen = false;
            drawTile(graphics, screenPos[0], screenPos[1]);
            return;
           }
        offscreen = true;
       }


    /**
     * Collects the text of the current menu and breaks it into lines.
     */
    public synchronized void buildMessage()
       {
        // Labels are cleared first so that a missing or empty text leaves no stale lines. An empty
        // text returns here with boostedHp unchanged.
        cellLabels = null;

        String message = GameCanvas.getText( getMessageId(-1) );
        if( message != null )
           {
            if( message.length() == 0 )
               {
                return;
               }
            if( contactCount == 49)
               {
                // The appended text is item `speed` of menu 48 in DemoConfig.mode 2, or of menu 55
                // otherwise.
                message += "\n\n" + GameCanvas.getText(getItemTextId(DemoConfig.mode != 2 ? 55 : 48, speed)) + "\n\n" + GameCanvas.getText(152);
               }
            if( contactCount== 59 )
               {
                message += "\n\n";
                
                // Menu 59 lists the score entries separated by commas, or shows text 146 when
                // there are none.
                int count = DemoConfig.entries.size();
                if(count == 0 )
                   {
                    message += GameCanvas.getText(146);
                   }
                else
                   {
                    for( int k = 0; k < count; k++ )
                       {
                        message += DemoConfig.entries.elementAt(k);
                        if( k < count - 1 )
                           {
                            message += ",";
                           }
                       }
                   }
               }
            if( contactCount == 53 || contactCount == 57)
               {
                GameCanvas.screenWidth -= 0;
               }
            cellLabels = GameCanvas.wrapText(message, 5, GameCanvas.screenWidth);
            if( contactCount == 53 || contactCount == 57)
               {
                GameCanvas.screenWidth += 0;
               }
            // boostedHp is the number of scroll positions: 1, plus one per line beyond the visible
            // cellWeight. With 12 lines and cellWeight 8 it is 5, giving offsets 0–4.
            // handleMenuInput clamps bonus to it.
            this.boostedHp = 1;
            if( cellLabels.length > cellWeight)
               {
                this.boostedHp = cellLabels.length - cellWeight + 1;
               }
           }
       }


    /**
     * Handles key presses in the current menu.
     */
    public void handleMenuInput()
       {
        int step = 0;
        if( contactCount != -1 )
           {
            if( cellValue > 0 && !hasPageFlag(-1, 32) )
               {
                boolean upPressed;
                int downKey;
                // Flag 4096 moves focus with keys 3/4 instead of 5/6. Flag 32 or an empty menu
                // disables focus movement.
                if( !hasPageFlag(-1, 4096) )
                   {
                    upPressed = GameCanvas.takeKey(5);
                    downKey = 6;
                   }
                else
                   {
                    upPressed = GameCanvas.takeKey(3);
                    downKey = 4;
                   }
                boolean downPressed = GameCanvas.takeKey(downKey);
                boolean reversed = hasPageFlag(-1, 8);
                int wrap;
                if( hasPageFlag(-1, 16) )
                   {
                    wrap = 0;
                   }
                else
                   {
                    wrap = 1;
                   }
                int newFocus;
                // Flag 8 swaps the meaning of the two keys. Flag 16 clamps focus at the ends
                // instead of wrapping, so pressing up on item 0 stays on 0.
                if( !reversed && upPressed || reversed && downPressed )
                   {
                    this.cursor--;
                    if( this.cursor < 0 )
                       {
                        if( wrap == 0 )
                           {
                            newFocus = 0;
                           }
                        else
                           {
                            newFocus = cellValue - 1;
                           }
                        this.cursor = newFocus;
                       }
                   }
                else if( !reversed && downPressed || reversed && upPressed )
                   {
                    this.cursor++;
                    // This assumes focus was within 0..cellValue-1 before the step.
                    if( this.cursor == cellValue )
                       {
                        if( wrap != 0 )
                           {
                            newFocus = 0;
                           }
                        else
                           {
                            newFocus = cellValue - 1;
                           }
                        this.cursor = newFocus;
                       }
                   }
               }
            // On a toggle item only command 551 reacts, flipping sound. Other toggle items take no
            // select action here.
            if( getItemCount(-1) > 0 && isSoundToggle(this.cursor) )
               {
                // item 551 turns the sound on and off
                if( (GameCanvas.takeKey(1) || GameCanvas.takeKey(7)) && getItemCommand(-1, this.cursor) == 551 )
                   {
                    boolean soundOn;
                    if( GameCanvas.soundEnabled )
                       {
                        soundOn = false;
                       }
                    else
                       {
                        soundOn = true;
                       }
                    GameCanvas.soundEnabled = soundOn;
                    if( GameCanvas.soundEnabled )
                       {
                        // With a player, the menu sound is tried first, and sound 0,1 is played if
                        // that fails.
                        if( GameCanvas.player != null )
                           {
                            if( !GameCanvas.playSound(3, 66, false) )
                               {
                                GameCanvas.playSound(0, 1, false);
                               }
                           }
                        else
                           {
                            GameCanvas.playSound(0, 1, true);
                           }
                       }
                    else
                       {
                        GameCanvas.stopPlayer();
                       }
                   }
               }
            else
               {
                int item;
                // Flags 256 and 2048 limit selection to key 1 and pass item -1 instead of the
                // focused item.
                if( !hasPageFlag(-1, 256) && !hasPageFlag(-1, 2048) )
                   {
                    if( GameCanvas.takeKey(7) || GameCanvas.takeKey(1) )
                       {
                        item = this.cursor;
                        setState(getItemCommand(-1, item));
                       }
                   }
                else if( GameCanvas.takeKey(1) )
                   {
                    item = -1;
                    setState(getItemCommand(-1, item));
                   }
               }
            if( GameCanvas.takeKey(2) )
               {
                // Leaving menu 2 with key 2 saves the game before following item -2.
                if( contactCount == 2 )
                   {
                    GameCanvas.instance.saveGame();
                   }
                if( 0 == 0 )
                   {
                    setState(getItemCommand(-1, -2));
                   }
               }
            // Flag 2048 disables option cycling and text scrolling.
            if( !hasPageFlag(-1, 2048) )
               {
                if( GameCanvas.takeKey(3) && 0 == 0 )
                   {
                    // step records this call's option change: -1 or +1, or +1 when both keys are
                    // pressed. The menu updates below react only to a nonzero step. Options wrap
                    // at both ends.
                    step = -1;
                    altitude--;
                    if( altitude < 0 )
                       {
                        altitude = bestTime2 - 1;
                       }
                   }
                if( GameCanvas.takeKey(4) && 0 == 0 )
                   {
                    altitude++;
                    step = 1;
                    if( altitude >= bestTime2 )
                       {
                        altitude = 0;
                       }
                   }
                if( 0 == 0 )
                   {
                    boolean scrollUp;
                    boolean scrollDown;
                    // Flag 64 scrolls once per press. Otherwise a held key scrolls, by key repeat
                    // when that is enabled, else on every call.
                    if( !hasPageFlag(-1, 64) )
                       {
                        if( GameCanvas.repeatEvents )
                           {
                            scrollUp = GameCanvas.consumeKey(5);
                            scrollDown = GameCanvas.consumeKey(6);
                           }
                        else
                           {
                            scrollUp = GameCanvas.isKeyActive(5);
                            scrollDown = GameCanvas.isKeyActive(6);
                           }
                       }
                    else
                       {
                        scrollUp = GameCanvas.takeKey(5);
                        scrollDown = GameCanvas.takeKey(6);
                       }
                    if( scrollUp )
                       {
                        bonus--;
                        if( bonus < 0 )
                           {
                            bonus = 0;
                           }
                       }
                    if( scrollDown )
                       {
                        bonus++;
                        if( bonus >= boostedHp )
                           {
                            bonus = boostedHp - 1;
                           }
                       }
                   }
               }
            if( GameCanvas.gameMode == 1 )
               {
                if( DemoConfig.mode != 0 && contactCount == 45 )
                   {
                    if( DemoConfig.alternateInput && GameCanvas.getElapsedMillis() > DemoConfig.inputDeadline )
                       {
                        DemoConfig.inputTimedOut = true;
                        DemoConfig.inputResult = -1;
                       }
                    // blinkCounter cycles through ten values and resets once it exceeds 8.
                    if( DemoConfig.blinkCounter++ > 8 )
                       {
                        DemoConfig.blinkCounter = 0;
                       }
                    // The switch key flips between primary and alternate input, except in mode 2.
                    // lastDigit is cleared below so one press toggles once.
                    if( DemoConfig.mode != 2 && (GameCanvas.lastDigit == GameCanvas.key0Code || GameCanvas.lastDigit == GameCanvas.key1Code) )
                       {
                        boolean alternate;
                        if( !DemoConfig.alternateInput )
                           {
                            alternate = true;
                           }
                        else
                           {
                            alternate = false;
                           }
                        DemoConfig.alternateInput = alternate;
                       }
                    StringBuffer text;
                    if( DemoConfig.alternateInput )
                       {
                        text = DemoConfig.alternateText;
                       }
                    else
                       {
                        text = DemoConfig.primaryText;
                       }
                    DemoConfig.showText(text);
                    GameCanvas.lastDigit = GameCanvas.lastKeyChar;
                   }
                // menu 1 closes by itself after 10 seconds
                if( contactCount == 1 && GameCanvas.getElapsedMillis() - menuOpenTime > 10000 )
                   {
                    int next;
                    if( !GameCanvas.soundEnabled )
                       {
                        next = 511;
                       }
                    else
                       {
                        next = 506;
                       }
                    setState(next);
                   }
                // A step of 0 seeks nothing. The menu is rebuilt only when a section was actually
                // found.
                if( contactCount == 18 && (step <= 0 ? step < 0 && seekPreviousSection(true) : seekNextSection(true)) )
                   {
                    setState(18);
                   }
                if( contactCount == 19 )
                   {
                    int levelType = currentStageType();
                    if( levelType == 5 || levelType == 6 )
                       {
                        if( GameCanvas.scrollText == null )
                           {
                            String text = GameCanvas.getText(getMessageId(-1));
                            int textY;
                            if( image != null )
                               {
                                // The text is centred between the image's midline and bottomY.
                                // drawPage centres the image on centerY, so with centerY 70 and
                                // bottomY 170 that is y = 120 less half the font height.
                                int imageCenter = GameCanvas.centerY;
                                textY = imageCenter + (GameCanvas.bottomY - imageCenter) / 2;
                               }
                            else
                               {
                                textY = GameCanvas.screenHeight / 2;
                               }
                            GameCanvas.startScroll(text, 0, textY - GameCanvas.lineHeight / 2, GameCanvas.screenWidth);
                           }
                        else
                           {
                            GameCanvas.updateScroll();
                           }
                       }
                   }
                if( contactCount == 22 && (step <= 0 ? step < 0 && seekPreviousChallengeSet() : seekNextChallengeSet()) )
                   {
                    setState(22);
                   }
                if( contactCount == 25 && (step <= 0 ? step < 0 && seekPreviousChallengeSet() : seekNextChallengeSet()) )
                   {
                    setState(25);
                   }
                // A changed option becomes the selection at once and refreshes the preview.
                if( contactCount == 37 && step != 0 )
                   {
                    cellPenalty = altitude;
                    loadPreview(altitude);
                   }
                if( contactCount == 36 && step != 0 )
                   {
                    anchorYAlt = altitude;
                    showCarPreview();
                   }
               }
           }
       }


    /**
     * Goes to the menu with the given number; numbers from 500 up run as commands.
     * @param command the menu or command number
     */
    public void setState(int command)
       {
        // Command 500 is ignored entirely and plays no sound.
        if( command != 500 )
           {
            if( command < 500 )
               {
                // While a redirect is pending, the first menu request is stored as pendingSubmode
                // and menu 13 opens instead. The flag is cleared, so this happens once. Mapping
                // applies only when no redirect is pending.
                if( !GameCanvas.needRedraw )
                   {
                    if( GameCanvas.demoMode && !GameCanvas.overlayActive )
                       {
                        command = GameCanvas.mapMode(command);
                       }
                   }
                else
                   {
                    GameCanvas.pendingSubmode = command;
                    GameCanvas.needRedraw = false;
                    command = 13;
                   }
               }
            // command is tested again because the branch above may have replaced it.
            if( command < 500 )
               {
                bonus = 0;
                int menu;
                // Menu 0 becomes the pause menu (4) while a game is running, or menu 5 if that
                // game is paused.
                if( command == 0 )
                   {
                    if( GameCanvas.overlayActive )
                       {
                        if( GameCanvas.resumePending )
                           {
                            menu = 5;
                           }
                        else
                           {
                            menu = 4;
                           }
                       }
                    else
                       {
                        menu = command;
                       }
                   }
                else
                   {
                    menu = command;
                   }
                // The default menu area spans 15% to 85% of the screen height, 48 to 272 on a
                // 320-pixel screen. Menus 19 and 26–31 start below the background image instead
                // when there is one.
                setMenuRange(GameCanvas.screenHeight * 3 / 20, GameCanvas.screenHeight * 17 / 20);
                if( menu == 4 )
                   {
                    frameIndex2 = 4;
                    buildPausePage();
                   }
                if( menu == 18 )
                   {
                    currentIndex = startIndex;
                    frameIndex2 = 18;
                    buildCityPage();
                   }
                else if( menu == 20 )
                   {
                    frameIndex2 = 20;
                    buildRaceListPage();
                   }
                else if( menu == 21 )
                   {
                    frameIndex2 = 21;
                    buildRoundRacesPage();
                   }
                else if( menu == 22 )
                   {
                    frameIndex2 = 22;
                    buildChallengesPage();
                   }
                else if( menu == 23 )
                   {
                    frameIndex2 = 23;
                    buildChallengeListPage();
                   }
                else if( menu == 24 )
                   {
                    frameIndex2 = 24;
                    buildChallengeLevelsPage();
                   }
                else if( menu == 25 )
                   {
                    frameIndex2 = 25;
                    buildChallengeTimesPage();
                   }
                if( menu == 19 )
                   {
                    if( background != null )
                       {
                        setMenuRange(background.getHeight(), GameCanvas.screenHeight * 17 / 20);
                       }
                    GameCanvas.clearScroll();
                    frameIndex2 = 19;
                    buildScenePage();
                   }
                if( (menu == 28 || menu == 26 || menu == 27 || menu == 29 || menu == 30 || menu == 31) && background != null )
                   {
                    setMenuRange(background.getHeight(), GameCanvas.screenHeight * 17 / 20);
                   }
                if( menu == 0 )
                   {
                    altitude = 0;
                    frameIndex2 = 0;
                    buildMainMenuPage();
                   }
                // This timestamp drives the 10-second auto-advance of menu 1.
                menuOpenTime = GameCanvas.getElapsedMillis();
                cursor = 0;
                // The current menu is set here, before the -1 lookups that follow. Those read item
                // count, soft keys and flags for the menu being opened. The builders above run
                // before this assignment.
                contactCount = menu;
                cellValue = getItemCount(-1);
                GameCanvas.setSoftKeyLabels(getItemTextId(-1, -1), getItemTextId(-1, -2));
                if( 0 == 0 )
                   {
                    // Option cycling is off unless a menu sets bestTime2; menus 37 and 36 do so
                    // below.
                    altitude = 0;
                    bestTime2 = 0;
                   }
                // the width of the longest item is needed to centre the menu
                if( hasPageFlag(-1, 1024) )
                   {
                    int k = 0;
                    anchorX2 = 0;
                    int count = getItemCount(menu);
                    for( ; k < count; k++ )
                       {
                        int width = GameCanvas.measureStringWidth(GameCanvas.getText(getItemTextId(menu, k)));
                        if( width > anchorX2 )
                           {
                            anchorX2 = width;
                           }
                       }
                   }
                if( menu == 55 || menu == 48 )
                   {
                    alpha = (GameCanvas.screenWidth - anchorX2) / 2;
                    if( menu == 55 && DemoConfig.mode == 3 )
                       {
                        cursor = 5;
                       }
                   }
                if( menu == 44 )
                   {
                    // Menu 44 pages the score list. With lineHeight 14 a row is 34 pixels. A
                    // 320-pixel screen gives a 213-pixel list, so 6 rows per page, and 20 entries
                    // need 4 pages.
                    DemoConfig.rowHeight = (3 + GameCanvas.lineHeight) * 2;
                    DemoConfig.listHeight = GameCanvas.screenHeight * 2 / 3;
                    routeId = DemoConfig.listHeight / DemoConfig.rowHeight;
                    boostedHp = DemoConfig.entryCount / routeId;
                    if( DemoConfig.entryCount % routeId != 0 )
                       {
                        boostedHp++;
                       }
                    String text = GameCanvas.getText(125) + " " + DemoConfig.player.alpha;
                    // A rank below 1 means there is no rank to show, so the alternative text is
                    // used.
                    if( DemoConfig.player.alpha < 1 )
                       {
                        text = GameCanvas.getText(126);
                       }
                    cellLabels = GameCanvas.wrapText(text, 5, GameCanvas.screenWidth);
                   }
                if( contactCount == 37 )
                   {
                    bestTime2 = paintCount;
                    int location;
                    // -1 means nothing has been chosen yet, so the option starts at the global
                    // current value.
                    if( this.cellPenalty != -1 )
                       {
                        location = this.cellPenalty;
                       }
                    else
                       {
                        location = GameCanvas.lastPalette;
                       }
                    altitude = location;
                    loadPreview(altitude);
                   }
                if( contactCount == 36 )
                   {
                    bestTime2 = carNameIds.length;
                    int variant;
                    if( anchorYAlt == -1 )
                       {
                        variant = GameScreen.currentCar;
                       }
                    else
                       {
                        variant = anchorYAlt;
                       }
                    altitude = variant;
                    showCarPreview();
                   }
                // Menus with a message text are rewrapped last, which also resets the scroll page
                // count.
                if( getMessageId(-1) != -1 )
                   {
                    buildMessage();
                   }
                // A save error arms the redirect to menu 13 on either path.
                if( GameCanvas.saveError )
                   {
                    GameCanvas.needRedraw = true;
                    GameCanvas.saveError = false;
                   }
               }
            else
               {
                if( GameCanvas.saveError )
                   {
                    GameCanvas.needRedraw = true;
                    GameCanvas.saveError = false;
                   }
                runCommand(command);
               }
            // Every handled command except 1 plays the menu sound.
            if( command != 1 )
               {
                GameCanvas.playSound(3, 66, false);
               }
           }
       }

    /**
     * Names come in pairs: each base name is followed by the same name with _spr.
     */
    // sprite drawn on the aptitude screen
    // sprite drawn beside the label on the battle map
    // HUD elements sprite
    // banner image drawn at the top center
    // image drawn at screen center
    // currently selected menu item index

    // =========================================================================
    //  RENDERING
    // =========================================================================

    public void drawPage(Graphics graphics) {
        // This is a local copy of the cursor because scrolling moves the highlight row without
        // changing this.cursor.
        int cursorPos = this.cursor;
        // This defaults to mid-screen. It is replaced only when the title image is drawn, and it
        // is used to center the item list.
        int listCenterY = GameCanvas.screenHeight >> 1;  // reused by the title-image branch below
        int firstItem = 0;
        // This is the title image's y position. Without a title it becomes screenHeight / 8, for
        // example 20 on a 160-pixel screen.
        int itemY     = 1;

        // A contactCount of -1 draws nothing, not even the black clear.
        if (this.contactCount != -1) {
            boolean drawTitle = false;

            // Determine if the title image should be drawn for current state
            if (GameCanvas.titleImage != null
                    && (hasPageFlag(-1, 4)
                        || (this.cellValue > 0 && this.contactCount < 42
                            && !hasPageFlag(-1, 8192)))) {
                drawTitle = true;
            }

            int lineY = this.camX * 2 + GameCanvas.lineHeight;
            if (drawTitle) {
                // The rule sits at 110% of the title image height plus one. A 40-pixel title puts
                // it at 45.
                lineY = GameCanvas.titleImage.getHeight() * 110 / 100 + 1;
            } else {
                itemY = GameCanvas.screenHeight / 8 + 0;
            }

            // Clear screen to black
            graphics.setColor(0);
            // The screen is cleared before anything else so every later draw layers on top.
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            // Screens that show the center image
            boolean drawCenterImage = this.contactCount != 19 && this.contactCount != 28
                    && this.contactCount != 26 && this.contactCount != 27
                    && this.contactCount != 29 && this.contactCount != 30
                    && this.contactCount != 31 && centerImage != null;

            if (drawCenterImage) {
                int imgX = GameCanvas.centerX - centerImage.getWidth()  / 2;
                int imgY = GameCanvas.centerY - centerImage.getHeight() / 2;
                graphics.drawImage(centerImage, imgX, imgY, 0);

                if (this.contactCount == 0) {
                    // Draw the frame of the selected entry over the center image
                    int[] levelActionIds = { 2, 31, 3, 88, 89, 1001, 87, 32 };
                    for (int l = 0; l < levelActionIds.length; l++) {
                        // The selected entry's id is looked up in levelActionIds, and its position
                        // there picks the spriteSheet frame. An id not in the table draws no
                        // frame.
                        if (getItemTextId(-1, this.cursor) == levelActionIds[l]) {
                            spriteSheet.drawSpriteAt(graphics, l, imgX, imgY, false);
                            break;
                        }
                    }
                }
            }

            // Side number overlays
            if (this.contactCount == 18
                    || this.contactCount == 22
                    || this.contactCount == 41
                    || this.contactCount == 25) {
                drawSideArrows(graphics, GameCanvas.screenWidth / 20 - 7, GameCanvas.screenHeight / 4 - 0);
            }

            // =====================================================================
            //  BATTLEMAP / APTITUDEMENU SCREEN
            // =====================================================================
            if (this.contactCount == 36
                    || this.contactCount == 37) {
                int topLineY     = lineY;
                int screenBottom = GameCanvas.screenHeight - GameCanvas.lineHeight * 3 / 2;

                // Mark top and bottom boundaries with white horizontal rules
                graphics.setColor(0xFFFFFF);
                graphics.drawLine(0, topLineY,       GameCanvas.screenWidth, topLineY);
                graphics.drawLine(0, screenBottom - 0, GameCanvas.screenWidth, screenBottom - 0);
                int bottomTextY = screenBottom - GameCanvas.lineHeight * 3 / 2;

                if (this.contactCount == 37) {
                    // ── Respray page ──────────────────────────────────────────
                    int topTextY = topLineY + GameCanvas.lineHeight / 2;

                    // Dollar amounts at top and bottom
                    GameCanvas.drawTextAligned(graphics,
                        "$" + baseVector[currentCar], GameCanvas.screenWidth, topTextY, -1 & 8);
                    GameCanvas.drawTextAligned(graphics,
                        "$" + money, GameCanvas.screenWidth, bottomTextY, -1 & 8);

                    // Vehicle sprite centered between top and bottom rules
                    int spriteY = topLineY
                                + (screenBottom - topLineY - resprayPreview.frameWidth(0)) / 2;
                    int spriteX = GameCanvas.centerX - resprayPreview.frameHeight(0) / 2;
                    resprayPreview.drawSpriteAt(graphics, 0, spriteX, spriteY, false);

                    // Level number to the left of sprite
                    drawSideArrows(graphics, spriteX / 2,
                        topLineY + (screenBottom - topLineY) / 2);

                    // Aptitude name at the top left
                    GameCanvas.drawText(graphics,
                        GameCanvas.getText(carNameIds[currentCar]),
                        GameCanvas.lineHeight / 2, topTextY);
                }

                if (this.contactCount == 36) {
                    // Stats area starts 1px below top rule
                    topLineY += 1;

                    int selectedVehicle = this.altitude;
                    graphics.setColor(0);
                    int statsAreaH      = bottomTextY - topLineY;

                    // Sky panel (upper area)
                    int skyPanelY = topLineY + statsAreaH * 8 / 100;
                    int skyPanelH = statsAreaH * 28 / 100;
                    graphics.fillRect(0, skyPanelY, GameCanvas.screenWidth, skyPanelH);
                    int skyBorderH = statsAreaH * 23 / 100;

                    // Ground panel (lower area)
                    int groundPanelY = topLineY + statsAreaH * 40 / 100;
                    int groundPanelH = bottomTextY - groundPanelY;
                    graphics.fillRect(0, groundPanelY, GameCanvas.screenWidth, groundPanelH);

                    // Fill of the sky panel
                    graphics.setColor(5073016);
                    graphics.fillRect(0, skyPanelY, GameCanvas.screenWidth, skyBorderH);

                    // Fill of the ground panel
                    int landH = statsAreaH * 57 / 100;
                    // On screens 128 pixels tall or less, the ground fill runs down to one pixel
                    // above the bottom rule instead of 57%.
                    if (GameCanvas.screenHeight <= 128) {
                        landH = screenBottom - 1 - groundPanelY;
                    }
                    graphics.setColor(3099226);
                    graphics.fillRect(0, groundPanelY, GameCanvas.screenWidth, landH);

                    // ---- Name label in sky panel ----
                    int labelY = skyPanelY + skyBorderH / 2 - GameCanvas.lineHeight / 2;
                    // Text 19 stands in for the name when the vehicle's ownedCars entry is false.
                    int labelTextId = 19;
                    if (ownedCars[selectedVehicle]) {
                        labelTextId = carNameIds[selectedVehicle];
                    }
                    GameCanvas.drawText(graphics, GameCanvas.getText(labelTextId),
                        GameCanvas.screenWidth * 3 / 10, labelY);
                    carPreview.drawTile(graphics,
                        GameCanvas.screenWidth * 2 / 10,
                        skyPanelY + skyBorderH / 2);

                    drawSideArrows(graphics, 5,
                        skyPanelY + skyBorderH / 2);

                    // ---- Stats labels in ground panel ----
                    // Each bar uses two colors: a background and a proportional fill
                    int[] statTextIds = new int[] { 294, 293, 291, 292 };
                    // These are pairs per bar: the even index is the proportional overlay and the
                    // odd index the full-width base.
                    int[] barColors = new int[] {
                        14614569, 9830424,   // bar 1
                        6261445,  3294101,   // bar 2
                        7914608,  29988      // bar 3
                    };

                    // Measure widest stat label to position bars consistently
                    int maxLabelW = 0;
                    for (int s = 0; s < statTextIds.length; s++) {
                        int w = GameCanvas.measureString(GameCanvas.getText(statTextIds[s]));
                        if (maxLabelW < w) maxLabelW = w;
                    }
                    int statBarLeft = maxLabelW + GameCanvas.lineHeight * 2; // x where bars start

                    for (int si = 0; si < statTextIds.length; si++) {
                        String statLabel = GameCanvas.getText(statTextIds[si]);
                        // The rows divide landH into fifths. With landH 100 they fall at 20, 40,
                        // 60 and 80.
                        int ly = groundPanelY + landH * (si + 1) / (statTextIds.length + 1);

                        if (si != 0) {
                            // Draw stat label text (left-aligned, vertically centered on ly)
                            GameCanvas.drawText(graphics, statLabel,
                                GameCanvas.lineHeight / 2,
                                ly + 0 - GameCanvas.lineHeight / 2);

                            // Draw stat bar (white border + colored fill)
                            int barTopY   = ly + 0 - GameCanvas.lineHeight / 2;
                            int barMaxW   = GameCanvas.screenWidth * 19 / 20 - statBarLeft;
                            // The fill is inset 2 pixels inside the outline and is 3 pixels
                            // narrower and shorter than the border.
                            int fillMaxW = barMaxW - 3;    // width available for fill
                            int barH      = GameCanvas.lineHeight;  // bar height

                            // White border outline
                            graphics.setColor(0xFFFFFF);
                            graphics.drawRect(statBarLeft, barTopY, barMaxW, barH);

                            // Fill color (base layer): barColors[(si-1)*2+1], full width
                            graphics.setColor(barColors[(si - 1) * 2 + 1]);
                            graphics.fillRect(statBarLeft + 2, barTopY + 2,
                                fillMaxW, barH - 3);

                            // Fill color (overlay layer): barColors[(si-1)*2], proportional
                            int fillW = fillMaxW *
                                barPercents[selectedVehicle * 3 + (si - 1)] / 100;
                            graphics.setColor(barColors[(si - 1) * 2]);
                            graphics.fillRect(statBarLeft + 2, barTopY + 2,
                                fillW, barH - 3);

                        } else if (ownedCars[selectedVehicle]) {
                            // The selected marker appears only when the shown vehicle is the one
                            // at currentCar.
                            if (selectedVehicle != currentCar) {
                            } else {
                                // "Selected" marker (text 295)
                                GameCanvas.drawTextAligned(graphics,
                                    GameCanvas.getText(295),
                                    GameCanvas.screenWidth / 2,
                                    ly - GameCanvas.lineHeight / 2, 1);
                            }
                        }
                    }
                }
            }

            // Layout constants for this frame
            int   itemCount    = this.cellValue;
            int   verticalStep = GameCanvas.lineHeight + 5;

            // Draw title image / frame caption
            if (drawTitle) {
                graphics.drawImage(GameCanvas.titleImage,
                    (GameCanvas.screenWidth - GameCanvas.titleImage.getWidth()) / 2, itemY, 0);
                itemY   += GameCanvas.titleImage.getHeight();
                // List centering is recomputed as the midpoint between the bottom of the title and
                // 90% of the screen height. With itemY 41 and a height of 160, that is 41 + (144 -
                // 41) / 2 = 92.
                listCenterY = itemY + (GameCanvas.screenHeight * 9 / 10 - itemY) / 2;
            } else if (getTitleId(-1) != -1) {
                GameCanvas.drawTextAligned(graphics, GameCanvas.getText(getTitleId(-1)), 0, this.camX, -1 & 1);
            }

            boolean skipItemList = false;

            // Draw special overlay icons (flags, aptitude sprites, etc.)
            int leftSprite  = -1;
            int rightSprite = -1;
            boolean drawFlags = false;
            switch (this.contactCount) {
                case 18:
                    if (canAdvance()) {
                        GameCanvas.drawTextAligned(graphics,
                            "$" + money + "/" + "$" + getSectionPrice(), 0, itemY, -1 & 1);
                    }
                    break;
                case 19:
                    int levelType = currentStageType();
                    if (levelType != 1 && levelType != 2 && levelType != 3 && levelType != 4) {
                        if (image != null) {
                            int imgX2 = GameCanvas.centerX - image.getWidth()  / 2;
                            int imgY2 = GameCanvas.centerY - image.getHeight() / 2;
                            graphics.drawImage(image, imgX2, imgY2, 0);
                        }
                        // Setting this skips the item list and highlight, which would otherwise
                        // draw over the scrolled text.
                        skipItemList = true;
                        GameCanvas.drawScroll(graphics);
                        break;
                    }
                    // This only applies when column 0 of the stage row is 2. Then the low nibble
                    // of column 3 picks the left sprite and the high nibble the right one, so 0x3A
                    // gives left 10 and right 3. Any other row gives -1 for both.
                    leftSprite  = stageTable[currentIndex][0] == 2 ? stageTable[currentIndex][3] & 0xF : -1;
                    rightSprite = stageTable[currentIndex][0] == 2 ? (stageTable[currentIndex][3] & 0xF0) >> 4 : -1;
                    drawFlags = true;
                    break;
                case 26:
                case 27:
                case 28:
                    leftSprite  = getCurrentSpeed();
                    // A right sprite of 15 draws only the left flag. Both the second flag and
                    // sprite 11 between them are skipped.
                    rightSprite = 15;
                    drawFlags = true;
                    break;
                case 29:
                    leftSprite  = getPlayerSpeed();
                    rightSprite = 15;
                    drawFlags = true;
                    break;
                case 30:
                case 31:
                    leftSprite  = 2;
                    rightSprite = 15;
                    drawFlags = true;
                    break;
                default:
                    break;
            }

            if (drawFlags) {
                int flagY;
                // Flags are centered vertically on the banner when there is one, and otherwise at
                // half of portraits.activeIndex.
                if (background == null) {
                    flagY = portraits.activeIndex / 2;
                } else {
                    graphics.drawImage(background, GameCanvas.centerX, 0, 17);
                    flagY = background.getHeight() / 2;
                }
                int hudCenterX = portraits.camX / 2;
                // A left sprite of 0 swaps the sides: sprite 0 goes on the left, and the other
                // sprite moves to the right edge.
                if (leftSprite != 0) {
                    portraits.drawSpriteAt(graphics, leftSprite, GameCanvas.screenWidth - hudCenterX, flagY, false);
                    if (rightSprite != 15) {
                        portraits.drawSpriteAt(graphics, rightSprite, hudCenterX, flagY, false);
                    }
                } else {
                    portraits.drawSpriteAt(graphics, leftSprite, hudCenterX, flagY, false);
                    if (rightSprite != 15) {
                        portraits.drawSpriteAt(graphics, rightSprite, GameCanvas.screenWidth - hudCenterX, flagY, false);
                    }
                }
                if (rightSprite != 15) {
                    portraits.drawSpriteAt(graphics, 11, GameCanvas.centerX, flagY, false);
                }
            }

            if (DemoConfig.mode != 0) {
                if (this.contactCount == 45) {
                    // The return value of drawChar is taken as the width of 'W'. Ten of them size
                    // the box for the 10-character limit below.
                    int textWidth = GameCanvas.drawChar(null, 'W', 0, 0) * 10;
                    int boxX      = (GameCanvas.screenWidth - textWidth) / 2;
                    int boxW      = textWidth;
                    int boxH      = GameCanvas.lineHeight * 16 / 8;
                    int headingOffset = GameCanvas.lineHeight * 6 / 2;
                    int boxY      = GameCanvas.screenHeight / 2 - headingOffset;
                    int textPadY  = (boxH - GameCanvas.lineHeight) / 2;
                    String playerName     = DemoConfig.primaryText.toString();
                    String playerPassword = DemoConfig.alternateText.toString();
                    String nameLabel      = GameCanvas.getText(114);
                    String passLabel      = GameCanvas.getText(117);

                    // Name heading
                    GameCanvas.drawTextAligned(graphics,
                        nameLabel, this.activeIndex, boxY, -1 & 1);

                    // Name input box
                    int nameTextY = boxY + GameCanvas.lineHeight * 3 / 2;
                    // Only the field being entered gets a box and cursor: the name while
                    // alternateInput is false, and the password otherwise.
                    if (!DemoConfig.alternateInput) {
                        graphics.setColor(0);
                        graphics.drawRect(boxX, nameTextY, boxW, boxH);
                        // Cursor appended to name display
                        if (playerName.length() < 10) {
                            playerName += (DemoConfig.blinkCounter >= 8) ? " " : "_";
                        }
                    }
                    GameCanvas.drawTextAligned(graphics, playerName,
                        this.activeIndex, nameTextY + textPadY, -1 & 1);

                    // Password input box (only if DemoConfig.mode != 2)
                    if (DemoConfig.mode != 2) {
                        int passLabelY = nameTextY + GameCanvas.lineHeight * 3;
                        GameCanvas.drawTextAligned(graphics,
                            passLabel, this.activeIndex, passLabelY, -1 & 1);
                        int passTextY = passLabelY + GameCanvas.lineHeight * 3 / 2;

                        if (DemoConfig.alternateInput) {
                            graphics.setColor(0);
                            graphics.drawRect(boxX, passTextY, boxW, boxH);
                            // Cursor appended to password display
                            if (playerPassword.length() < 10) {
                                playerPassword += (DemoConfig.blinkCounter < 8) ? "_" : " ";
                            }
                        }
                        GameCanvas.drawTextAligned(graphics, playerPassword,
                            this.activeIndex, passTextY + textPadY, -1 & 1);
                    }
                }

                // ── High score list ────────────────────────────────────────────────────────
                if (this.contactCount == 44) {
                    int midX = GameCanvas.centerX;
                    int rowStep   = DemoConfig.rowHeight;
                    // The subtraction happens before the shift, so this centers routeId rows. With
                    // a height of 208, 5 rows and a step of 32, the result is (208 - 160) / 2 =
                    // 24.
                    int currentY  = (GameCanvas.screenHeight - this.routeId * rowStep >> 1) + 0;

                    // With no scores, only the wrapped text 123 is shown at mid-screen.
                    if (DemoConfig.entryCount < 1) {
                        int textY = GameCanvas.screenHeight >> 1;
                        drawStringRows(graphics,
                            GameCanvas.wrapLines(GameCanvas.getText(123), 5, GameCanvas.screenWidth),
                            5, textY, -1 & 1);
                    } else {
                        // Page arrows when the list is longer than one page
                        if (DemoConfig.entryCount > this.routeId) {
                            int upHintY   = GameCanvas.screenHeight * 35 / 40;
                            int downHintY = GameCanvas.screenHeight * 37 / 40;
                            // -1 hides an arrow: the up arrow on the first page and the down arrow
                            // on the last page (boostedHp - 1).
                            if (this.bonus == 0) upHintY = -1;
                            if (this.bonus == this.boostedHp - 1) downHintY = -1;
                            drawScrollArrows(graphics, upHintY, downHintY, -1);
                        }

                        // Header lines
                        drawStringRows(graphics, this.cellLabels, 5, this.camX, -1 & 1);

                        // bonus is the page number and routeId the rows per page. The slice is
                        // capped at 10 entries and at anchorY2, so with 4 rows on page 2 only
                        // entries 8 and 9 remain.
                        int startIdx = this.routeId * this.bonus;
                        int endIdx   = startIdx + this.routeId;
                        if (endIdx > 10) endIdx = 10;
                        if (endIdx > DemoConfig.player.anchorY2) endIdx = DemoConfig.player.anchorY2;

                        for (int i = startIdx; i < endIdx; i++) {
                            int indent = 10;
                            // Position number column
                            GameCanvas.drawTextAligned(graphics,
                                "" + (i + 1) + ". ", indent, currentY, 0 | 4);
                            // Player name (truncated)
                            GameCanvas.drawTextAligned(graphics,
                                truncate(DemoConfig.player.names[i],
                                         this.onlineWidth * 5 / 8) + ":",
                                midX, currentY, -1 & 1);
                            // Each score entry takes two half rows, the name and then the score.
                            currentY += rowStep / 2;
                            // Score
                            GameCanvas.drawTextAligned(graphics,
                                "" + DemoConfig.player.bufferT[i],
                                midX, currentY, -1 & 1);
                            currentY += rowStep / 2;
                        }
                    }
                }
            }

            if (!skipItemList) {
                if (this.cellValue != 0) {
                    // The last item has no gap below it, so 5 is subtracted. With 4 items and a
                    // step of 17, the height is 63.
                    int listHeight = this.cellValue * verticalStep - 5;
                    // Frame flag 4096 turns off both list clipping and the highlight bars.
                    if (!hasPageFlag(-1, 4096)) {
                        int maxVisible = GameCanvas.screenHeight * 6 / 10;
                        if (listHeight > maxVisible) {
                            // On a 160-pixel screen maxVisible is 96. With a step of 17 that fits
                            // 5 items and a height of 80.
                            int maxItems = maxVisible / verticalStep;
                            listHeight = maxItems * verticalStep - 5;
                            // Scroll-down arrow indicator
                            if (this.cursor != this.cellValue - 1) {
                                drawScrollArrows(graphics, -1, GameCanvas.screenHeight * 9 / 10, -1);
                            }
                            // Scroll-up arrow indicator
                            if (this.cursor >= maxItems) {
                                // When the cursor is past the last visible row, the window slides
                                // so the cursor sits on the bottom visible row. For example,
                                // cursor 7 with maxItems 5 gives firstItem 3 and cursorPos 4, and
                                // maxItems becomes 8, so items 3 to 7 are drawn.
                                firstItem = this.cursor - maxItems + 1;
                                cursorPos = maxItems - 1;
                                // From here maxItems is an exclusive end index rather than a
                                // count, which is why it is copied into itemCount for the loop
                                // below.
                                maxItems += firstItem;
                                drawScrollArrows(graphics, GameCanvas.screenHeight * 35 / 40 + 0, -1, -1);
                            }
                            itemCount = maxItems;
                        }
                    }
                    itemY = listCenterY - listHeight / 2;
                }

                // A frame limit other than -1 means drawMenu draws first, and the list starts one
                // step below the y it returns.
                if (getMessageId(-1) != -1) {
                    itemY = verticalStep + drawMenu(graphics);
                }

                if (itemCount != 0) {
                    // This is one pixel less than verticalStep, so the two bars frame the selected
                    // row just inside its step.
                    int stepHeight = GameCanvas.lineHeight + 4;
                    if (!hasPageFlag(-1, 4096)) {
                        // Cursor highlight rectangle
                        int selectorH = GameCanvas.lineHeight / 4;
                        graphics.setColor(0xFFFFFF);
                        int rectY = itemY + -2 + cursorPos * verticalStep;
                        // The bars start at x -1 and are one pixel wider than the screen so they
                        // reach both edges.
                        graphics.fillRect(-1, rectY - 1, GameCanvas.screenWidth + 1, selectorH);
                        graphics.fillRect(-1, rectY - 1 + stepHeight, GameCanvas.screenWidth + 1, selectorH);
                    }

                    // The loop reuses firstItem as its counter, so a scrolled list starts at the
                    // first visible entry rather than at 0.
                    for (; firstItem < itemCount; firstItem++) {
                        String frameName = GameCanvas.getText(getItemTextId(-1, firstItem));
                        int    yOffset;

                        if (isSoundToggle(firstItem)) {
                            String displayName = GameCanvas.getText(getItemTextId(-1, firstItem));
                            // The entry with frame x 551 gets text 38 appended when sound is on
                            // and text 37 when it is off.
                            if (getItemCommand(-1, firstItem) == 551) {
                                displayName += " " + GameCanvas.getText(GameCanvas.soundEnabled ? 38 : 37);
                            }
                            yOffset = drawTextRow(graphics, displayName, itemY, firstItem);
                        } else {
                            yOffset = drawTextRow(graphics, frameName, itemY, firstItem);
                        }
                        // drawTextRow returns the height to advance for the next row.
                        itemY += yOffset;
                    }
                }
            }

            // This is drawn last so it stays above everything else.
            GameCanvas.drawSoftKeyLabels(graphics);
        }
    }


    /**
     * Draws one frame in layers: the tile map, route markers, effects and actors, the upper map
     * layer, the dashboard, timers and counters, and finally dialogs.
     */
    public void draw(Graphics g) {
        g.setColor(0);

        if (currentMap != null) {
            GameScreen map = currentMap;
            if (map.image != null) {
                if (!map.active4) {
                    // Plain tile map: one byte per tile, the tile image strip is indexed vertically
                    int firstCol = map.camX / map.tileWidth;
                    // One extra column covers the partly visible tile on the right. The clamp
                    // keeps reads inside the map, which is gridColumns tiles wide and gridRows
                    // tiles high.
                    int lastCol = firstCol + screenWidth / map.tileWidth + 1;
                    if (lastCol > map.gridColumns - 1) {
                        lastCol = map.gridColumns - 1;
                    }
                    int row = map.baseY / map.tileHeight;
                    int lastRow = row + screenHeight / map.tileHeight + 1;
                    if (lastRow > map.gridRows - 1) {
                        lastRow = map.gridRows - 1;
                    }
                    // This offset is zero or negative, so the first column starts partly off
                    // screen. For example, tileWidth 16 and camX 40 give firstCol 2 and startX -8.
                    int startX = 0 - map.camX % map.tileWidth;
                    int drawY = viewTop - map.baseY % map.tileHeight;
                    while (row <= lastRow) {
                        int col = firstCol;
                        int rowOffset = row * map.gridColumns;
                        int drawX = startX;
                        while (col <= lastCol) {
                            int tile = map.tileData[rowOffset + col] & 0xff;
                            GameCanvas.setClipRect(g, drawX, drawY, map.tileWidth, map.tileHeight);
                            // The tile image is one vertical strip. Clipping to a single cell and
                            // shifting the strip up by tile * tileHeight shows only that tile.
                            // Anchor 20 is TOP | LEFT.
                            g.drawImage(map.image, drawX, drawY - tile * map.tileHeight, 20);
                            col++;
                            drawX += map.tileWidth;
                        }
                        row++;
                        drawY += map.tileHeight;
                    }
                } else {
                    // Block map: the map holds block indices, each block is a small grid of tiles
                    int firstCol = map.camX / map.tileWidth;
                    int lastCol = firstCol + screenWidth / map.tileWidth + 1;
                    // In a block map the width in tiles is gridColumns * blockColumns and the height
                    // is gridRows * blockRows.
                    if (lastCol > map.gridColumns * map.blockColumns - 1) {
                        lastCol = map.gridColumns * map.blockColumns - 1;
                    }
                    int row = map.baseY / map.tileHeight;
                    int lastRow = row + screenHeight / map.tileHeight + 1;
                    if (lastRow > map.gridRows * map.blockRows - 1) {
                        lastRow = map.gridRows * map.blockRows - 1;
                    }
                    int startX = 0 - map.camX % map.tileWidth;
                    int drawY = viewTop - map.baseY % map.tileHeight;
                    for (; row <= lastRow; row++) {
                        int drawX = startX;
                        int blockRowOffset = (row >> map.blockShift) * map.gridColumns;
                        // blockColumns is the width of one block in tiles, so this is the offset of
                        // the tile row inside the block's grid.
                        int tileRowOffset = (row & map.rowMask) * map.blockColumns;
                        for (int col = firstCol; col <= lastCol; col++) {
                            byte block = map.tileData[blockRowOffset + (col >> map.blockShift)];
                            // Each block covers a square of tiles: rows and columns are both
                            // shifted by blockShift, and columnMask and rowMask pick the tile inside
                            // the block. For example, with blockShift 2, columnMask 3 and blockColumns
                            // 4, column 9 falls in block column 2 at tile column 1. bufferT[block],
                            // the block number read as 0 to 255, gives where that block's tile
                            // grid starts in tileData.
                            int tile = map.tileData[map.bufferT[block & 0xff] + tileRowOffset
                                    + (col & map.columnMask)] & 0xff;
                            GameCanvas.setClipRect(g, drawX, drawY, map.tileWidth, map.tileHeight);
                            g.drawImage(map.image, drawX, drawY - tile * map.tileHeight, 20);
                            drawX += map.tileWidth;
                        }
                        drawY += map.tileHeight;
                    }
                }
            }
            // The tile loops leave the clip set to the last cell, so it is reset to the full
            // screen before the layer is painted.
            GameCanvas.setClipRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            map.paintLayer(g, 0);
        }

        int levelCode = currentLevelCode();
        if (levelCode == 5 || levelCode == 8) {
            GameScreen racer = currentRacer();
            int section = currentMap.findSectionByType(racer.routeId);
            if (section != -1 && spriteSheet != null) {
                int pointCount = currentMap.getPathLength(section);
                g.setColor(0xFF0000);
                switch (racer.contactCount) {
                    case 1:
                        // Mode 1 only ever marks waypoint 0, and only until it is checked.
                        if (playerCar.checkpointPassed != null && !playerCar.checkpointPassed[0]) {
                            int x = getPointX(section, 0);
                            int y = getPointY(section, 0);
                            spriteSheet.drawSpriteAt(g, 0, x, y, false);
                            arrowCopy.setPosition(x, y);
                            arrowCopy.drawCurrentFrame(g);
                        }
                        break;
                    case 2:
                        // playerCar.checkpointPassed must have at least pointCount entries, because the
                        // path length, not the array length, bounds these loops.
                        if (playerCar.checkpointPassed != null) {
                            // Only the first unchecked waypoint is marked
                            for (int i = 0; i < pointCount; i++) {
                                if (!playerCar.checkpointPassed[i]) {
                                    int x = getPointX(section, i);
                                    int y = getPointY(section, i);
                                    spriteSheet.drawSpriteAt(g, 0, x, y, false);
                                    arrowCopy.setPosition(x, y);
                                    arrowCopy.drawCurrentFrame(g);
                                    break;
                                }
                            }
                        }
                        break;
                    case 3:
                        if (playerCar.checkpointPassed != null) {
                            // Unlike modes 2 and the default, mode 3 marks every unchecked
                            // waypoint, not only the first.
                            for (int i = 0; i < pointCount; i++) {
                                if (!playerCar.checkpointPassed[i]) {
                                    int x = getPointX(section, i);
                                    int y = getPointY(section, i);
                                    spriteSheet.drawSpriteAt(g, 0, x, y, false);
                                    arrowCopy.setPosition(x, y);
                                    arrowCopy.drawCurrentFrame(g);
                                }
                            }
                        }
                        break;
                    default:
                        if (playerCar.checkpointPassed != null) {
                            for (int i = 0; i < pointCount; i++) {
                                if (!playerCar.checkpointPassed[i]) {
                                    int x = getPointX(section, i);
                                    int y = getPointY(section, i);
                                    spriteSheet.drawSpriteAt(g, 0, x, y, false);
                                    arrowCopy.setPosition(x, y);
                                    arrowCopy.drawCurrentFrame(g);
                                    break;
                                }
                            }
                        }
                        break;
                }
            }
        }
        // Mode 6 marks every point of the route, whether or not it has been checked.
        if (spriteSheet != null && currentLevelCode() == 6) {
            GameScreen racer = currentRacer();
            int section = currentMap.findSectionByType(racer.routeId);
            if (section != -1) {
                int pointCount = currentMap.getPathLength(section);
                g.setColor(0xFF0000);
                for (int i = 0; i < pointCount; i++) {
                    int x = getPointX(section, i);
                    int y = getPointY(section, i);
                    spriteSheet.drawSpriteAt(g, 0, x, y, false);
                    arrowCopy.setPosition(x, y);
                    arrowCopy.drawCurrentFrame(g);
                }
            }
        }

        // Mode 3 with tileHeight 2 marks each opponent's final path point.
        if (currentLevelCode() == 3 && currentRacer().tileHeight == 2) {
            for (int i = 0; i < opponents.length; i++) {
                int section = currentMap.findSectionByType(opponents[i].routeId);
                if (section != -1 && spriteSheet != null) {
                    int pointCount = currentMap.getPathLength(section);
                    g.setColor(0xFF0000);
                    int x = getPointX(section, pointCount - 1);
                    int y = getPointY(section, pointCount - 1);
                    spriteSheet.drawSpriteAt(g, 0, x, y, false);
                    arrowCopy.setPosition(x, y);
                    arrowCopy.drawCurrentFrame(g);
                }
            }
        }

        if (spriteSheet != null && currentLevelCode() == 4) {
            GameScreen racer = currentRacer();
            // Mode 4 marks the first route point only while accum is 2.
            if (currentRacer().accum == 2) {
                int section = currentMap.findSectionByType(racer.routeId);
                if (section != -1) {
                    g.setColor(0xFF0000);
                    int x = getPointX(section, 0);
                    int y = getPointY(section, 0);
                    spriteSheet.drawSpriteAt(g, 0, x, y, false);
                    arrowCopy.setPosition(x, y);
                    arrowCopy.drawCurrentFrame(g);
                }
            }
        }

        // Dust and tyre smoke are drawn before the cars so they appear underneath. Sparks and hood
        // smoke come after the player and appear on top.
        drawEffects(g, "dust");
        drawEffects(g, "tyresmoke");

        if (traffic != null) {
            for (int i = 0; i < traffic.length; i++) {
                if (traffic[i].isOnScreen()) {
                    traffic[i].paintWithEffects(g);
                }
            }
        }
        if (auxUnits != null) {
            for (int i = 0; i < auxUnits.length; i++) {
                if (auxUnits[i].isOnScreen()) {
                    auxUnits[i].paintWithEffects(g);
                }
            }
        }
        if (opponents != null) {
            for (int i = 0; i < opponents.length; i++) {
                if (opponents[i].isOnScreen()) {
                    opponents[i].paintWithEffects(g);
                }
            }
        }

        GameScreen map = currentMap;
        if (gameState == 5 && GameCanvas.race.auxUnits != null && GameCanvas.race.auxUnits[0] != null) {
            // barPercents holds x,y pairs here, so it needs 2 * routeId entries.
            for (int i = 0; i < map.routeId; i++) {
                int pair = 2 * i;
                int x = toScreenX(map.barPercents[pair + 0]);
                int y = toScreenY(map.barPercents[pair + 1]);
                GameCanvas.race.auxUnits[0].drawTile(g, x, y);
            }
        }
        playerCar.paintWithEffects(g);

        if (gameState == 10 && arrowCopy != null) {
            arrowCopy.setPosition(toScreenX(playerCar.getCenterX()), toScreenY(playerCar.getCenterY()));
            arrowCopy.drawCurrentFrame(g);
        }

        drawEffects(g, "sparks");
        drawEffects(g, "hoodsmoke");

        boolean showOverlay = gameState == 11 || gameState == 10;
        if (currentMap != null) {
            GameCanvas.setClipRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Layer 2 is painted after every actor, so it covers them. The overlay image is then
            // drawn over it in states 10 and 11.
            currentMap.paintLayer(g, 2);
            if (showOverlay && minimapImage != null) {
                g.drawImage(minimapImage, minimapX, minimapY, 0);
            }
        }

        int shownRpm = playerCar.altitude;
        // Negative rpm is clamped so the needle never turns past its zero stop.
        if (shownRpm < 0) {
            shownRpm = 0;
        }
        if (parent != null) {
            g.setColor(0);
            // The black strip dashHeight pixels high is filled first so the dial and panel are
            // drawn on a cleared top bar.
            g.fillRect(0, 0, GameCanvas.screenWidth, dashHeight);

            int dialExtent = parent.frameWidth(0);
            int dialSpan = parent.frameHeight(0);
            int panelExtent = parent.frameWidth(16);
            int panelSpan = parent.frameHeight(16);
            int dialLeft = (GameCanvas.screenWidth - panelSpan) / 2;
            int needleLength = dialExtent / 2;

            parent.drawSpriteAt(g, 0, dialLeft - dialSpan / 2 - parent.actorLinks[0], 0 - parent.cellTable[0], false);

            // Rev counter: needle angle runs from 225 degrees down by 265 degrees at full revs
            int pivotX = dialLeft - parent.actorLinks[0] / 2;
            // Needle angle goes from 225 degrees at 0 rpm down to -40 degrees at anchorYAlt, and
            // anchorYAlt must not be zero. For example, rpm 3000 with anchorYAlt 6000 gives 225 -
            // 132 = 93 degrees.
            int needleAngle = 225 - shownRpm * 265 / playerCar.anchorYAlt;
            // Trig values are scaled by 256. Screen y grows downward, so sin is subtracted. These
            // first two lines mark the 225 and -40 end stops of the scale.
            int endX = FixedMath.cos(225) * needleLength / 256 + pivotX;
            int pivotY = panelExtent / 2;
            int endY = pivotY - FixedMath.sin(225) * needleLength / 256;
            g.setColor(255);
            g.drawLine(pivotX, pivotY, endX, endY);

            endX = FixedMath.cos(-40) * needleLength / 256 + pivotX;
            endY = pivotY - FixedMath.sin(-40) * needleLength / 256;
            g.setColor(0xFF0000);
            g.drawLine(pivotX, pivotY, endX, endY);

            endX = FixedMath.cos(needleAngle) * needleLength / 256 + pivotX;
            endY = pivotY - FixedMath.sin(needleAngle) * needleLength / 256;
            g.setColor(0xFFFFFF);
            g.drawLine(pivotX, pivotY, endX, endY);

            int panelX = GameCanvas.screenWidth - panelSpan / 2 - panelSpan / 2;
            parent.drawSpriteAt(g, 16, panelX, panelExtent / 2 - panelExtent / 2, false);

            // Five status icons spread over the right part of the panel
            int iconArea = 90 * panelSpan / 100;
            int iconLeft = GameCanvas.screenWidth - iconArea;
            int iconWidth = parent.frameHeight(1);
            int iconHeight = parent.frameWidth(1);
            // Five icons leave six equal gaps. For example, iconArea 90 and iconWidth 12 give a
            // gap of 5.
            int gap = (iconArea - 5 * iconWidth) / 6;
            int iconX = iconLeft + gap + iconWidth / 2;
            int iconY = 40 * panelExtent / 100;
            int gearFrame;
            // Gears 1 to 3 map to frames 2 to 4, and any other gear value shows frame 1.
            if (playerCar.gear == 3) {
                gearFrame = 4;
            } else if (playerCar.gear == 2) {
                gearFrame = 3;
            } else if (playerCar.gear == 1) {
                gearFrame = 2;
            } else {
                gearFrame = 1;
            }
            int nextX = iconX + (gap + iconWidth);
            parent.drawSpriteAt(g, gearFrame, iconX - iconWidth / 2, iconY - iconHeight / 2, false);

            int driveFrame;
            if (playerCar.gear > 0) {
                driveFrame = 6;
            } else {
                driveFrame = 5;
            }
            parent.drawSpriteAt(g, driveFrame, nextX - iconWidth / 2, iconY - iconHeight / 2, false);

            // Status icon bases are three frames apart (7, 10, 13). A normalizeState result above
            // 2 would therefore show the next icon's frames.
            int firstFrame = 7 + normalizeState(playerCar.firstIconState);
            nextX += gap + iconWidth;
            parent.drawSpriteAt(g, firstFrame, nextX - iconWidth / 2, iconY - iconHeight / 2, false);

            int secondFrame = 10 + normalizeState(playerCar.secondIconState);
            nextX += gap + iconWidth;
            parent.drawSpriteAt(g, secondFrame, nextX - iconWidth / 2, iconY - iconHeight / 2, false);

            int thirdFrame = 13 + normalizeState(playerCar.thirdIconState);
            parent.drawSpriteAt(g, thirdFrame, nextX + (gap + iconWidth) - iconWidth / 2, iconY - iconHeight / 2,
                    false);

            // Progress bar between the start (98) and finish (99) sections
            int mode = currentLevelCode();
            if (gameState != 1 && (mode == 0 || mode == 1 || mode == 11)) {
                int finishSection = findActiveSection(99);
                int startSection = findActiveSection(98);
                if (finishSection != -1 && startSection != -1) {
                    int finishY = tileYOf(finishSection, 0);
                    int startY = tileYOf(startSection, 0);
                    int barX = screenWidth - 5;
                    int barTop = viewTop + 5;
                    int barEnd = viewBottom - 5;
                    int barLength = barEnd - barTop;
                    int markerX = barX - 2;

                    g.setColor(0);
                    g.drawLine(barX, barTop, barX, barEnd);
                    g.fillRect(markerX, barTop - 2, 5, 5);
                    g.fillRect(markerX, barEnd - 2, 5, 5);

                    if ((mode == 11 || mode == 1) && opponents != null) {
                        for (int i = 0; i < opponents.length; i++) {
                            if (!opponents[i].atGoal) {
                                // The long cast keeps 100 * distance from overflowing an int.
                                // Opponent percentages are not clamped, and finishY must differ
                                // from startY.
                                int percent = (int) ((long) 100 * (opponents[i].getCenterY() - startY) / (finishY - startY));
                                g.setColor(0xFF0000);
                                // The 5x5 marker is drawn 2 pixels up so its centre sits on the
                                // bar position.
                                int markerY = barTop + percent * barLength / 100 - 2;
                                g.fillRect(markerX, markerY, 5, 5);
                                g.setColor(0);
                                g.drawRect(markerX, markerY, 5, 5);
                            }
                        }
                    }

                    int playerY = playerCar.getCenterY();
                    int percent;
                    // For example, startY 200, finishY 1200 and playerY 700 give 50, so the marker
                    // sits halfway down the bar. Only positions before the start are clamped, to
                    // 0.
                    if (playerY > startY) {
                        percent = (int) ((long) 100 * (playerY - startY) / (finishY - startY));
                    } else {
                        percent = 0;
                    }
                    g.setColor(0xFFFFFF);
                    int markerY = barTop + percent * barLength / 100 - 2;
                    g.fillRect(markerX, markerY, 5, 5);
                    g.setColor(0);
                    g.drawRect(markerX, markerY, 5, 5);
                }
            }
        }

        int timeMode = currentLevelCode();
        GameScreen racer = currentRacer();
        int currentTime = GameCanvas.getGameTime() - startTime;
        // In states 9 and 10 the clock shows 0. In states 12 to 14 it stays fixed at raceEndTime minus
        // startTime instead of running.
        if (gameState == 10 || gameState == 9) {
            currentTime = 0;
        } else if (gameState == 12 || gameState == 13 || gameState == 14) {
            currentTime = raceEndTime - startTime;
        }

        if (timeMode == 5 || timeMode == 3 || timeMode == 4) {
            // The countdown is hidden in the same cases that mark a destination: mode 3 with
            // tileHeight 2 and mode 4 with accum 2.
            if ((timeMode != 3 || racer.tileHeight != 2) && (timeMode != 4 || racer.accum != 2)) {
                int remaining = racer.cellValue - currentTime;
                if (remaining < 0) {
                    remaining = 0;
                }
                GameCanvas.drawTextAligned(g, GameCanvas.formatTime(remaining, true, true), 0, viewTop, 4);
            }
        } else if (timeMode == 8 || timeMode == 10 || timeMode == 9 || timeMode == 11) {
            GameCanvas.drawTextAligned(g, GameCanvas.formatTime(currentTime, true, true), 0, viewTop, 4);
            if (timeMode == 10) {
                int best = racer.bestTime2;
                // A best time of 0 means none was recorded. The player's time replaces the racer's
                // time when it is non-zero and lower, or when the racer has none.
                if (best == 0 || playerCar.bestLapTime != 0 && playerCar.bestLapTime < best) {
                    best = playerCar.bestLapTime;
                }
                if (best != 0) {
                    GameCanvas.drawTextAligned(g, GameCanvas.formatTime(best, true, true), 0,
                            viewTop + GameCanvas.lineHeight * 6 / 4, 4);
                }
            }
        }

        int missionMode = currentLevelCode();
        if (missionMode == 2 || missionMode == 10) {
            GameCanvas.drawTextAligned(g, GameCanvas.getText(329) + " " + playerCar.lapsDone + "/" + playerCar.lapCount,
                    GameCanvas.screenWidth, viewTop, 8);
            if (missionMode == 2) {
                // The count includes the player as well as the opponents.
                int total = opponents.length + 1;
                GameCanvas.drawTextAligned(g, GameCanvas.getText(328) + " " + playerCar.rank + "/" + total,
                        GameCanvas.screenWidth, viewTop + GameCanvas.lineHeight * 6 / 4, 8);
            }
            if (playerCar.goingBackward) {
                int margin = GameCanvas.screenWidth / 20;
                drawStringRows(g, GameCanvas.wrapLines(GameCanvas.getText(327), margin, GameCanvas.screenWidth), 0,
                        centerY, 1);
            }
        }

        // Checkpoint counter "hit/total"
        int raceMode = currentLevelCode();
        if (raceMode == 5 || raceMode == 8) {
            GameScreen level = currentRacer();
            if (level.contactCount != 2) {
                if (level.contactCount != 3) {
                    if (playerCar.checkpointPassed != null) {
                        int hit = 0;
                        int length = playerCar.checkpointPassed.length;
                        for (int i = 0; i < length; i++) {
                            if (playerCar.checkpointPassed[i]) {
                                hit++;
                            }
                        }
                        GameCanvas.drawTextAligned(g, hit + "/" + length, GameCanvas.screenWidth, viewTop, 8);
                    }
                } else if (playerCar.checkpointPassed != null) {
                    int length = playerCar.checkpointPassed.length;
                    int hit = 0;
                    for (int i = 0; i < length; i++) {
                        if (playerCar.checkpointPassed[i]) {
                            hit++;
                        }
                    }
                    GameCanvas.drawTextAligned(g, hit + "/" + length, GameCanvas.screenWidth, viewTop, 8);
                }
            } else if (playerCar.checkpointPassed != null) {
                int length = playerCar.checkpointPassed.length;
                int hit = 0;
                for (int i = 0; i < length; i++) {
                    if (playerCar.checkpointPassed[i]) {
                        hit++;
                    }
                }
                GameCanvas.drawTextAligned(g, hit + "/" + length, GameCanvas.screenWidth, viewTop, 8);
            }
        }
        if (caught) {
            GameCanvas.drawText(g, cameraX + "," + cameraY, 0, GameCanvas.bottomY - GameCanvas.lineHeight - 2);
        }

        GameCanvas.drawDialog(g);
        GameCanvas.drawSoftKeyLabels(g);
    }


    /**
     * Builds opponents from the level's slots. A slot whose route type has no section is disabled
     * by writing -1 back into level.bufferS, so later calls skip it too.
     */
    public void loadOpponents(GameScreen level) {
        int valid = 0;

        for (int i = 0; i < level.frameIndex2; i++) {
            if (currentMap.findSectionByType(level.bufferS[i]) == -1) {
                // No path for this opponent: disable it
                level.bufferS[i] = -1;
            } else {
                valid++;
            }
        }

        // The array is sized to the valid slots only. With none it is empty rather than null, so
        // the draw loops still work.
        opponents = new GameScreen[valid];

        if (valid == 0) {
            return;
        }

        int k = 0;

        // Level data is read by the original slot i, while k only counts filled entries in
        // opponents.
        for (int i = 0; i < level.frameIndex2; i++) {
            if (level.bufferS[i] == -1) {
                continue;
            }

            // currentRow 2 selects actor type 2, and any other value selects type 5.
            if (level.currentRow == 2) {
                opponents[k] = new GameScreen(2);
            } else {
                opponents[k] = new GameScreen(5);
            }

            opponents[k].loadSpriteSet(level.colorTable[i][0], level.colorTable[i][1], level.barPercents[i]);

            addEntity(opponents[k]);

            alignToSection(opponents[k], level.bufferS[i]);

            switch (this.currentLevelCode()) {
                case 11:
                case 1:
                {
                    opponents[k].setAction(-1,
                            level.bufferS[i], 0, false);

                    opponents[k].setMode(0);

                    opponents[k].useLimit = true;
                    opponents[k].limit = level.cellTier;

                    opponents[k].checksFinishLine = true;
                }
                break;

                case 0:
                {
                    opponents[k].setAction(-1,
                            level.bufferS[i], 0, false);

                    opponents[k].setMode(1);

                    opponents[k].dead = true;

                }
                break;

                case 3:
                {
                    opponents[k].setAction(-1,
                            level.bufferS[i], 0, false);

                    // A tileHeight other than 1 or 2 leaves the actor's mode as the constructor
                    // set it.
                    if (level.tileHeight == 2) {
                        opponents[k].setMode(0);
                    } else if (level.tileHeight == 1)
                     {
                        opponents[k].setMode(1);
                    }
                    opponents[k].useLimit = true;
                    opponents[k].limit = level.cellTier;
                }
                break;

                // Mode 5 sets no route, only the racing flag.
                case 5:
                {
                    opponents[k].checksCheckpoints = true;
                }
                break;

                case 6:
                {
                    opponents[k].setAction(-1,
                            level.bufferS[i], 0, false);

                    opponents[k].setMode(1);

                    opponents[k].dead = true;
                }
                break;

                // Mode 4 ignores the slot's route type and uses fixed route arguments.
                case 4: {
                    opponents[k].setAction(-11, -1,
                            0, true);

                    opponents[k].setMode(3);
                    break;
                }

                case 2: {
                    opponents[k].setAction(-1, level.bufferS[i], 0,
                            false);

                    opponents[k].setMode(1);

                    opponents[k].countsLaps = true;
                    // The lap count comes from the current racer, not from the opponent's own slot.
                    opponents[k].lapCount = currentRacer().flagMask;
                    break;
                }

            }

            k++;
        }
    }

    /**
    * Head of the active slot list, or -1 when it is empty.
    */
    /**
    * Number of queued commands in bounds.
    */
    /**
    * Head of the free slot list.
    */

   // Takes a slot from the free list and links it into the active list, sorted by y, then x.
   private boolean insertSorted(int x, int y, int frameOffset, int dataIndex, int cellFlags) {
      if(this.cellData != null) {
         int slot = this.cellValue;
         // Slot links are bytes and slots range from 0 to 63; -1 ends both lists.
         if(slot >= 0 && slot < 64) {
            // The free list shares nextSlot with the active list.
            this.cellValue = this.nextSlot[slot];
            this.cellCosts[slot] = (short)x;
            this.cellLinks[slot] = (short)y;
            this.cellIndex[slot] = (short)dataIndex;
            this.cellSizes[slot] = (short)frameOffset;
            int mask = this.frameData[frameOffset + 3] & 63;
            byte label = this.frameData[frameOffset + 7];
            if(-1 != label) {
               this.slotAnims[slot] = new GameScreen(this.parent);
               this.slotAnims[slot].setPosition(x, y);
               this.slotAnims[slot].selectByName(this.cellLabels[label]);
            } else {
               this.slotAnims[slot] = null;
            }

            // Cell flag bit 8 becomes mask bit 64, which makes paintLayer use the alternate frame.
            if((cellFlags & 8) != 0) {
               mask |= 64;
            }

            this.cellMasks[slot] = (byte)mask;
            if(-1 != this.currentRow) {
               boolean searching = true;
               int previous = -1;

               int node;
               // The loop increment still runs after the insertion point is found, so node has
               // moved on; the check below relies on searching, not node, to tell an insert from
               // reaching the end.
               for(node = this.currentRow; -1 != node && searching; node = this.nextSlot[node]) {
                  if(this.cellLinks[node] > y || this.cellLinks[node] == y && this.cellCosts[node] > x) {
                     this.prevSlot[slot] = (byte)previous;
                     this.nextSlot[slot] = (byte)node;
                     if(-1 != previous) {
                        this.nextSlot[previous] = (byte)slot;
                     } else {
                        this.currentRow = slot;
                     }

                     if(-1 != node) {
                        this.prevSlot[node] = (byte)slot;
                     }

                     searching = false;
                  }

                  previous = node;
               }

               if(-1 != node || !searching) {
                  return true;
               }

               // append at the end of the list
               this.prevSlot[slot] = (byte)previous;
               if(-1 != previous) {
                  this.nextSlot[previous] = (byte)slot;
               } else {
                  this.currentRow = slot;
               }

               this.nextSlot[slot] = -1;
            } else {
               this.currentRow = slot;
               this.nextSlot[slot] = -1;
               this.prevSlot[slot] = -1;
            }

            return true;
         }
      }

      return false;
   }


   private void paintLayer(Graphics graphics, int layer) {
      if(this.cellData != null && this.parent != null) {
         // The list is sorted by y, then x, so lower entries are painted over higher ones.
         for(int slot = this.currentRow; -1 != slot; slot = this.nextSlot[slot]) {
            short frameOffset = this.cellSizes[slot];
            byte drawFlags = this.frameData[frameOffset + 4];
            // layer is compared with bit 1 of the draw flags, so only 0 and 2 draw anything.
            if((drawFlags & 2) == layer) {
               int x = this.cellCosts[slot] - this.camX;
               int y = this.cellLinks[slot] - this.baseY + dashHeight;
               byte frame;
               // Mask bit 64 selects the alternate frame. A frame of -1 draws the child animation
               // instead.
               if((this.cellMasks[slot] & 64) == 0) {
                  frame = this.frameData[frameOffset + 5];
               } else {
                  frame = this.frameData[frameOffset + 6];
               }

               if(-1 == frame) {
                  if(this.slotAnims[slot] != null) {
                     this.slotAnims[slot].setPosition(x, y);
                     int anchor;
                     GameScreen child;
                     if((drawFlags & 1) == 0) {
                        anchor = 1;
                        child = this.slotAnims[slot];
                     } else {
                        anchor = 2;
                        child = this.slotAnims[slot];
                     }

                     if(child.activeIndex >= 0) {
                        if(child.frameIndex2 < 0) {
                           child.frameIndex2 = 0;
                        }

                        int frameIndex = child.currentFrame();
                        if(frameIndex >= 0) {
                           child.spriteSheet.drawSprite(graphics, frameIndex, child.contactCount, child.tileHeight, anchor);
                        }
                     }
                  }
               } else if((drawFlags & 1) != 0) {
                  this.parent.drawSprite(graphics, frame, x, y, 2);
               } else {
                  this.parent.drawSprite(graphics, frame, x, y, 1);
               }
            }
         }
      }
   }


   public void updateView(boolean limitToView, boolean force) {
      if(this.cellData != null) {
         int slot = this.currentRow;
         int cellW = this.tileWidth * this.cellTilesX;
         int cellH = this.tileHeight * this.cellTilesY;
         int columns = this.gridColumns;
         int rows = this.gridRows;
         int marginY = cellH << 1;
         int marginX = cellW << 1;
         if(!this.active4) {
            columns /= this.cellTilesX;
            rows /= this.cellTilesY;
         }

         // release the slots that went too far off screen
         while(slot != -1) {
            int current = slot;
            // The next link is read first because releasing the slot overwrites nextSlot[current]
            // with the free-list link.
            slot = this.nextSlot[current];
            int screenX = this.cellCosts[current] - this.camX;
            int screenY = this.cellLinks[current] - this.baseY;
            // A slot is kept while within two blocks of any screen edge and released beyond that.
            if(screenX >= -marginX && screenX <= marginX + GameCanvas.screenWidth && screenY >= -marginY && screenY <= marginY + GameCanvas.screenHeight) {
               // When advanceFrame returns true and mask bits 4 and 64 are both set, the child
               // returns to the label animation and the alternate-frame bit is cleared.
               if(this.slotAnims[current] != null && this.slotAnims[current].advanceFrame(false) && (this.cellMasks[current] & 4) != 0 && (this.cellMasks[current] & 64) != 0) {
                  byte label = this.frameData[this.cellSizes[current] + 7];
                  if(-1 != label) {
                     this.slotAnims[current].selectByName(this.cellLabels[label]);
                  } else {
                     this.slotAnims[current] = null;
                  }

                  this.cellMasks[current] &= ~64;
               }
               continue;
            }

            if(this.cellData != null) {
               byte next = this.nextSlot[current];
               short dataIndex = this.cellIndex[current];
               // Clearing bit 0 of the state byte lets the column scan activate the cell again
               // once it is back in range.
               this.cellData[dataIndex] &= ~1;
               byte freeHead = (byte)this.cellValue;
               this.cellValue = current;
               this.nextSlot[current] = freeHead;
               byte previous = this.prevSlot[current];
               if(-1 != previous) {
                  this.nextSlot[previous] = next;
               } else {
                  this.currentRow = next;
               }

               if(-1 != next) {
                  this.prevSlot[next] = previous;
               }
            }
         }

         int lastRow = rows - 1;
         int column = 0;
         int firstRow = 0;
         int lastColumn = columns - 1;
         if(limitToView) {
            // One extra block is kept above and below the view. With cellH 64, baseY 200 and
            // screen height 320, firstRow is 2 and lastRow 10, before clamping to the map.
            firstRow = (this.baseY - cellH) / cellH;
            lastRow = (this.baseY + cellH + GameCanvas.screenHeight) / cellH + 1;
            // With scroll mode 0, every column is scanned.
            if(this.getScrollMode() != 0) {
               column = (this.camX - cellW) / cellW;
               lastColumn = (this.camX + cellW + GameCanvas.screenWidth) / cellW + 1;
            }

            if(column < 0) {
               column = 0;
            }

            if(firstRow < 0) {
               firstRow = 0;
            }

            if(lastColumn > columns - 1) {
               lastColumn = columns - 1;
            }

            if(lastRow > rows - 1) {
               lastRow = rows - 1;
            }

            // Only the first column and row are compared, since the last ones come from the same
            // camera position plus the screen size.
            if(this.bonus == column && this.cellTier == firstRow && !force) {
               return;
            }
         }

         this.bonus = column;
         this.cellTier = firstRow;

         // activate the cells of the visible columns
         for(; column <= lastColumn; ++column) {
            int offset = (this.cellData[column << 1] & 255) << 8 | this.cellData[(column << 1) + 1] & 255;
            if(offset > 0) {
               int countPos = offset + 1;
               // The count is read as a signed 16-bit value, so a high byte of 128 or more makes
               // it negative and the column yields nothing.
               int count = (short)((this.cellData[offset] & 255) << 8) | (short)(this.cellData[countPos] & 255);
               int pos = countPos + 1;
               int columnBase = column << this.cellShift;
               int row = 0;

               while(count > 0) {
                  byte header = this.cellData[pos];
                  int statePos = pos + 1;
                  boolean hasCommand = (header & 8) != 0;
                  if((header & 128) == 0) {
                     if(row >= firstRow) {
                        // A cell record is a header, a state byte, a frame byte, then three
                        // command bytes when header bit 3 is set. Row markers are one byte and do
                        // not count toward count.
                        pos = statePos + 1;
                        int state = this.cellData[statePos] & 255;
                        if((state & 7) == 0) {
                           int cellY = (row << this.cellShift) + (header >> 4 & 7);
                           int left = (columnBase + (header & 7)) * this.tileWidth;
                           int top = cellY * this.tileHeight;
                           int centerX = left + (this.tileWidth >> 1);
                           int centerY = top + (this.tileHeight >> 1);
                           // Frame entries are 9 bytes: frame byte 3 gives offset 27. Byte 3 holds
                           // mask bits, 4 draw flags, 5 and 6 the normal and alternate frame, and
                           // 7 the label, with -1 meaning none.
                           int frameOffset = (this.cellData[pos] & 255) * 9;
                           ++pos;
                           int newState = state | 1;
                           // Cells with nothing to draw take no slot. If their command is refused,
                           // the active bit is cleared so the cell is tried again.
                           if(this.frameData[frameOffset + 5] == -1 && this.frameData[frameOffset + 7] == -1) {
                              if(hasCommand && !this.dispatchCommand(this.cellData[pos] & 255, centerX, centerY, statePos)) {
                                 newState &= ~1;
                              }

                              this.cellData[statePos] = (byte)newState;
                           } else if(hasCommand) {
                              // The command is dispatched and the cell marked active only once a
                              // slot is obtained. With all 64 slots taken, the state stays
                              // unchanged and the cell is retried on a later update.
                              if(this.insertSorted(centerX, centerY, frameOffset, statePos, newState)) {
                                 this.dispatchCommand(this.cellData[pos] & 255, centerX, centerY, statePos);
                                 this.cellData[statePos] = (byte)newState;
                              }
                           } else if(this.insertSorted(centerX, centerY, frameOffset, statePos, newState)) {
                              this.cellData[statePos] = (byte)newState;
                           }
                        } else {
                           // Cells whose state already has a low bit set skip only their frame
                           // byte; pos is already past the state byte.
                           ++pos;
                        }
                     } else {
                        // Rows before firstRow skip the state and frame bytes unread.
                        pos = statePos + 2;
                     }

                     if(hasCommand) {
                        pos += 3;
                     }

                     --count;
                     continue;
                  }

                  // row marker
                  row = header & 127;
                  // Walking stops at the first row marker past lastRow, so a column's records must
                  // come in ascending row order.
                  if(row >= firstRow && row > lastRow) {
                     break;
                  }

                  pos = statePos;
               }
            }
         }

         // run the queued commands through the menu screen
         GameScreen menu = GameCanvas.race;
         byte[] data = this.cellData;
         int commandCount = this.anchorY2;
         int[] commands = this.bounds;
         GameScreen controller = GameCanvas.race.playerCar;
         int centerX = controller.getCenterX();
         int centerY = controller.getCenterY();
         int[] offsetVector = new int[2];
         int[] facingVector = controller.facing;
         boolean shuffle = false;
         // When more commands are queued than traffic has entries beyond contactCount, the
         // queue is visited in the order from shuffledIndices.
         if(menu.traffic != null && commandCount > menu.traffic.length - menu.contactCount) {
            shuffle = true;
         }

         int[] order = null;
         if(shuffle) {
            order = GameCanvas.shuffledIndices(commandCount, shuffle);
         }

         for(int n = 0; n < commandCount; ++n) {
            int entry;
            if(shuffle) {
               entry = order[n];
            } else {
               entry = n;
            }

            int base = entry * 4;
            int worldX = commands[base + 0] * scaleX;
            int worldY = commands[base + 1] * scaleY;
            int handled;
            handling: {
               // Flag bit 16 refuses points accepted by inBounds with 15. Flag bit 32 refuses
               // points behind the controller, where the normalized offset has a negative dot
               // product with its facing.
               if((flags & 16) != 0 && inBounds(worldX, worldY, 15)) {
                  handled = 0;
               } else {
                  if((flags & 32) != 0) {
                     offsetVector[0] = worldX - centerX;
                     offsetVector[1] = worldY - centerY;
                     FixedMath.normalize(offsetVector);
                     if(FixedMath.dot(facingVector, offsetVector) < 0) {
                        handled = 0;
                        break handling;
                     }
                  }

                  int dataPos = commands[base + 2];
                  // dataPos is the state byte, so +2 is the command id and +3 and +4 are its two
                  // parameters.
                  if(menu.handleEvent(data[dataPos + 2] & 255, worldX, worldY, data[dataPos + 3] & 255, data[dataPos + 4] & 255, dataPos)) {
                     handled = 1;
                  } else {
                     handled = 0;
                  }
               }
            }

            commands[base + 3] = handled;
         }

         // cells whose command was not handled become inactive again
         for(int n = 0; n < this.anchorY2; ++n) {
            int base = n * 4;
            // Refused commands clear the active bit so the cell is tried again.
            if(0 == this.bounds[base + 3]) {
               int dataPos = this.bounds[base + 2];
               this.cellData[dataPos] = (byte)(this.cellData[dataPos] & 255 & ~1);
            }
         }

         // Queue entries are four ints: x, y, state byte index and handled flag. addCommand caps
         // them at 20.
         this.anchorY2 = 0;
      }
   }


   public int findShapeAt(int x, int y) {
      int pointY = y >> 8;
      int gridX = x / fixedScaleX;
      int gridY = y / fixedScaleY;
      int pointX = x >> 8;

      for(int n = 0; n < this.polygonCount; ++n) {
         short shape = this.actorLinks[n];
         int edgeCount = this.cellTable[shape] & 255;
         int shapeMask = (this.cellTable[shape] & '\uff00') >> 8;
         // The header's low byte is the edge count and its high byte a mask that must share a bit
         // with flagMask. Shorts 1 to 4 are the bounding box in grid units. Shapes with fewer than
         // 2 edges are skipped.
         if(edgeCount >= 2 && (shapeMask & this.flagMask) != 0 && gridX <= this.cellTable[shape + 3] && gridY <= this.cellTable[shape + 4] && gridX >= this.cellTable[shape + 1] && gridY >= this.cellTable[shape + 2]) {
            int edge = shape + 5;

            // each edge holds x, y, fraction and the normal
            for(int e = 0; e < edgeCount; ++e) {
               short edgeX = this.cellTable[edge];
               short edgeY = this.cellTable[edge + 1];
               int fraction = this.cellTable[edge + 2] & '\uffff';
               // The fraction short packs the x fraction in its high byte and the y fraction in
               // its low byte.
               int startX = (edgeX * fixedScaleX >> 8) + ((fraction >> 8) * fixedScaleX >> 16);
               int startY = (edgeY * fixedScaleY >> 8) + ((fraction & 255) * fixedScaleY >> 16);
               short normalX = this.cellTable[edge + 3];
               short normalY = this.cellTable[edge + 4];
               edge += 5;
               // A point further along a normal than its edge start is outside, so normals point
               // outward and shapes must be convex. The result is the cellTable offset of the
               // first shape that holds the point, or -1.
               if(normalY * startY + normalX * startX >> 8 < normalY * pointY + normalX * pointX >> 8) {
                  shape = -1;
                  break;
               }
            }

            if(-1 != shape) {
               return shape;
            }
         }
      }

      return -1;
   }


   private final int collideEdge(int shape, int[] position, int[] previous, int[] fallback, int[] velocity, int contactValue) {
      int[] motion = new int[2];
      motion[0] = -(position[0] - previous[0]);
      motion[1] = -(position[1] - previous[1]);
      int fromX;
      // A move shorter than 65536 is measured from fallback. Otherwise fallback becomes previous,
      // so fromX and fromY always come from the same point.
      if(FixedMath.hypot(motion[0], motion[1]) < 65536) {
         motion[0] = -(position[0] - fallback[0]);
         motion[1] = -(position[1] - fallback[1]);
         fromX = fallback[0] >> 8;
      } else {
         fallback = previous;
         fromX = previous[0] >> 8;
      }

      int e = 0;
      int fromY = fallback[1] >> 8;
      int toX = position[0] >> 8;
      int toY = position[1] >> 8;
      int first = shape + 5;
      int edgeCount = this.trackMap.cellTable[shape] & 255;
      int edge = first;

      while(e < edgeCount) {
         short normalX = this.trackMap.cellTable[edge + 3];
         short normalY = this.trackMap.cellTable[edge + 4];
         // motion points backward, so a positive dot product means the move goes against the
         // outward normal. Edges the move leaves through are ignored.
         if(normalX * motion[0] + normalY * motion[1] >> 8 > 0) {
            short startGridX = this.trackMap.cellTable[edge + 0];
            short startGridY = this.trackMap.cellTable[edge + 1];
            int startFraction = this.trackMap.cellTable[edge + 2] & '\uffff';
            short endGridX;
            short endGridY;
            int endFraction;
            // The last edge closes back to the first vertex.
            if(e < edgeCount - 1) {
               endGridX = this.trackMap.cellTable[edge + 5];
               endGridY = this.trackMap.cellTable[edge + 6];
               endFraction = this.trackMap.cellTable[edge + 7] & '\uffff';
            } else {
               endGridX = this.trackMap.cellTable[first + 0];
               endGridY = this.trackMap.cellTable[first + 1];
               endFraction = this.trackMap.cellTable[first + 2] & '\uffff';
            }

            int startX = (startGridX * fixedScaleX >> 8) + ((startFraction >> 8) * fixedScaleX >> 16);
            int startY = (startGridY * fixedScaleY >> 8) + ((startFraction & 255) * fixedScaleY >> 16);
            int endX = (endGridX * fixedScaleX >> 8) + ((endFraction >> 8) * fixedScaleX >> 16);
            int endY = (endGridY * fixedScaleY >> 8) + ((endFraction & 255) * fixedScaleY >> 16);
            // Shifting by 8 puts both parameters on a 0 to 256 scale. Both must be in (0, 256] for
            // the segments to cross.
            int denominator = (endY - startY) * (toX - fromX) - (endX - startX) * (toY - fromY) >> 8;
            if(denominator != 0) {
               int moveT = ((endX - startX) * (fromY - startY) - (endY - startY) * (fromX - startX)) / denominator;
               if(moveT > 0 && moveT <= 256) {
                  int edgeT = ((toX - fromX) * (fromY - startY) - (toY - fromY) * (fromX - startX)) / denominator;
                  if(edgeT > 0 && edgeT <= 256) {
                     // push back to the crossing point plus a small offset along the normal
                     this.adjustX = -(toX - (fromX + (moveT * (toX - fromX) >> 8))) << 8;
                     this.adjustY = -(toY - (fromY + (moveT * (toY - fromY) >> 8))) << 8;
                     // With a normal component of 256, this adds 3276 along the normal.
                     this.adjustX += 1638 * normalX >> 7;
                     this.adjustY += 1638 * normalY >> 7;
                     this.advanceCorners();
                     int speed = normalX * velocity[0] + normalY * velocity[1] >> 8;
                     // Velocity changes only while it still points into the surface (returns 2).
                     // Pushed out but moving away returns 1, and no crossing returns 0. Only the
                     // first crossed edge is handled.
                     if(speed < 0) {
                        this.applyFriction(velocity, normalX, normalY);
                        reflectVelocity(velocity, speed, normalX, normalY);
                        this.applyBounce(velocity, normalX, normalY);
                        if(normalY > 0) {
                           this.contactCount = contactValue;
                        }

                        return 2;
                     }

                     return 1;
                  }
               }
            }
         }

         ++e;
         edge += 5;
      }

      return 0;
   }


   private final int collideBox(int tile, int x, int y, int[] position, int[] velocity) {
      if(this.trackMap.tileNormals != null) {
         // Each entry is four shorts: normal x and y, then offsets x and y.
         int entry = (tile & this.trackMap.alpha) * 4;
         short normalX = this.trackMap.tileNormals[entry + 0];
         short normalY = this.trackMap.tileNormals[entry + 1];
         int offsetX = this.trackMap.tileNormals[entry + 2];
         int offsetY = this.trackMap.tileNormals[entry + 3];
         // Integer division snaps the point to its tile origin.
         int cellX = x / this.trackMap.tileWidth * this.trackMap.tileWidth;
         int cellY = y / this.trackMap.tileHeight * this.trackMap.tileHeight;
         int worldX = cellX * scaleX;
         int worldY = cellY * scaleY;
         int localX = position[0] - worldX >> 8;
         int localY = position[1] - worldY >> 8;
         if(fixedScaleX == 32768) {
            offsetX >>= 1;
            offsetY >>= 1;
         }

         int depth = -((localX + offsetX) * normalX + (localY + offsetY) * normalY);
         // Zero or more means the point is on or inside the surface. The push adds 1638: depth 100
         // with normal x 256 gives adjustX 1738.
         if(depth >= 0) {
            this.adjustX = (depth + 1638) * normalX >> 8;
            this.adjustY = (depth + 1638) * normalY >> 8;
            this.advanceCorners();
            int speed = normalX * velocity[0] + normalY * velocity[1] >> 8;
            if(speed < 0) {
               this.applyFriction(velocity, normalX, normalY);
               reflectVelocity(velocity, speed, normalX, normalY);
               this.applyBounce(velocity, normalX, normalY);
               return 2;
            }

            return 1;
         }
      }

      return 0;
   }


   // Queues a command for the menu screen; at most 20 per update.
   private boolean addCommand(int command, int x, int y, int dataIndex) {
      // When flag bits 2 and 256 are both set, only commands 11, 12 and 13 are queued.
      boolean alwaysQueued = command == 11 || command == 12 || command == 13;
      boolean restricted = (flags & 258) == 258;
      if(!alwaysQueued && restricted || this.anchorY2 >= 20) {
         return false;
      }

      int base = this.anchorY2 * 4;
      this.bounds[base + 0] = x;
      this.bounds[base + 1] = y;
      this.bounds[base + 2] = dataIndex;
      this.bounds[base + 3] = 0;
      ++this.anchorY2;
      return true;
   }


   private boolean dispatchCommand(int command, int x, int y, int dataIndex) {
      boolean spawnCommand = command == 9 || command == 10 || command == 20 || command == 21 || command == 22 || command == 23;
      if(5 != gameState) {
         switch(command) {
         case 17:
            if(11 == gameState) {
               GameScreen menu = GameCanvas.race;
               if(menu.auxUnits != null) {
                  for(int n = 0; n < menu.auxUnits.length; ++n) {
                     if(menu.auxUnits[n].isActive()) {
                        menu.auxUnits[n].setAction(-14, -1, 0, false);
                        return true;
                     }
                  }
               }
               // If no aux unit can advance, this still returns true, which keeps the cell active.
               break;
            }

            return false;
         default:
            return this.addCommand(command, x, y, dataIndex);
         }
      } else {
         // In game state 5, command 18 records up to five scaled x, y route points in barPercents.
         // Later ones are refused, since 18 is not a spawn command.
         if(command != 18 || this.routeId >= 5) {
            if(spawnCommand) {
               return this.addCommand(command, x, y, dataIndex);
            }

            return false;
         }

         int base = 2 * this.routeId;
         this.barPercents[base + 0] = x * scaleX;
         this.barPercents[base + 1] = y * scaleY;
         ++this.routeId;
      }

      return true;
   }






    public boolean handleEvent(int command, int x, int y, int route, int point, int dataIndex)
    {
        // Commands 11 to 16, 40 and 41 force a unit spawn, but only when a free aux slot exists.
        boolean forceAction = command == 14 || command == 15 || command == 16 || command == 11 || command == 12 || command == 13 || command == 40 || command == 41;
        boolean hasSpecialMove = accelSpeed < cellTimer;
        // Flag bit 2 opens the aux-unit path. Bit 4 below opens the traffic path, and
        // resetRace sets both bits.
        boolean auxPathOpen = (flags & 2) != 0;
        boolean canUseAux = auxUnits != null && auxPathOpen;
        int freeSlot = -1;
        if (canUseAux)
        {
            for (int n = 0; n < auxUnits.length; n++)
            {
                if (!auxUnits[n].isActive())
                {
                    freeSlot = n;
                    break;
                }
            }
        }

        // The unit path needs a free aux slot plus either a forced command or accelSpeed below
        // cellTimer. Anything else falls through to the traffic path below.
        if (!forceAction && !hasSpecialMove || freeSlot == -1)
        {
            if (!forceAction && x != 0 && y != 0)
            {

                boolean spawned = false;

                freeSlot = -1;
                boolean spritePathOpen = traffic != null && (flags & 4) != 0;
                // Cell sprites are only spawned while altitude is below 6. updateUnits raises altitude
                // once per active actor update.
                if (traffic != null && altitude < 6)
                {
                    for (int n = 0; n < traffic.length; n++)
                    {
                        if (!traffic[n].isActive())
                        {
                            freeSlot = n;
                            break;
                        }
                    }
                }

                if (freeSlot != -1 && spritePathOpen)
                {
                    int behaviour = -1;
                    boolean hasSection = findActiveSection(route) != -1;

                    // An id of 0 or one with no active section is normalised to -1. With command 9
                    // or 10 that makes the sprite's position come from x/y.
                    if (route == 0 || !hasSection)
                    {
                        route = -1;
                    }
                    // Command 9 maps to behaviour -2 and dir 1, command 10 to -3 and dir -1. Other
                    // commands keep -1, so no motion is set and no setMode(3) is applied.
                    if (command == 9)
                    {
                        behaviour = -2;
                    }
                    else if (command == 10)
                    {
                        behaviour = -3;
                    }

                    if (freeSlot != -1)
                    {
                        traffic[freeSlot].spawnCell = dataIndex;
                        if (behaviour != -1)
                        {
                            int dir = 0;
                            switch (behaviour)
                            {
                                case - 3:
                                    dir = -1;
                                    break;
                                case - 2:
                                    dir = 1;

                            }
                            if (route == -1)
                            {
                                traffic[freeSlot].placeAt(x, y, 0, dir);
                                traffic[freeSlot].destX = x;
                                // With dir 1 the sprite starts 196608 below its current y. With
                                // dir -1 it starts 196608 above, for example getCenterY() 0 gives
                                // -196608.
                                traffic[freeSlot].destY = 196608 * dir + traffic[freeSlot].getCenterY();
                            }
                        }
                        traffic[freeSlot].setAction(behaviour, route, point, false);
                        if (behaviour != -1)
                        {
                            traffic[freeSlot].setMode(3);
                        }
                        spawned = true;
                        addEntity(traffic[freeSlot]);
                    }
                }

                if ((mapFlags & 0x80) == 0)
                {
                    // keep the previous anchor unless it lies inside the bounds
                    boolean hasAnchor = anchorX2 != -1 && anchorYAlt != -1;
                    if (hasAnchor)
                    {
                        if (inBounds(anchorX2, anchorYAlt, 15))
                        {
                            // This early return also leaves anchorX2/anchorYAlt at their old
                            // values, so x/y are not recorded.
                            return spawned;
                        }
                        // An out-of-bounds previous anchor becomes the pending target that updateUnits
                        // steers toward.
                        activeIndex = anchorX2;
                        anchorY2 = anchorYAlt;
                    }
                    anchorX2 = x;
                    anchorYAlt = y;
                }

                return spawned;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return spawnUnit(forceAction, freeSlot, command, x, y, route);
        }
    }


    public void updateUnits(int delta)
    {
        if (auxUnits != null)
        {
            for (int n = 0; n < auxUnits.length; n++)
            {
                if (auxUnits[n].isActive())
                {
                    if ((mapFlags & 0x80) == 0)
                    {
                        // Only units farther than 1966080 from the player's car are redirected.
                        if (!auxUnits[n].isWithinDistance(playerCar, 1966080))
                        {
                            int dx = playerCar.getCenterX() - activeIndex;
                            int dy = playerCar.getCenterY() - anchorY2;
                            GameScreen unit = auxUnits[n];

                            // The target is used once and then zeroed, so at most one far unit per
                            // call receives it. A zero or negative coordinate counts as no target.
                            if (activeIndex > 0 && anchorY2 > 0 && !inBounds(activeIndex, anchorY2, 15))
                            {
                                unit.placeAt(activeIndex, anchorY2, dx, dy);
                                activeIndex = 0;
                                anchorY2 = 0;
                            }
                        }
                    }
                    auxUnits[n].update(delta);
                    ++this.altitude;
                }
                else if (auxUnits[n].waiting && this.canAdvance())
                {
                    auxUnits[n].waiting = false;
                }

            }
        }


        if (escaped && canAdvance())
        {
            escaped = false;
        }

        if (opponents != null)
        {
            for (int n = 0; n < opponents.length; n++)
            {
                if (opponents[n].isActive())
                {
                    opponents[n].update(delta);
                    ++this.altitude;
                }
            }
        }
    }


    /**
     * alpha keeps the heat from before the mode adjustment. Mode 1 then empties it, and
     * mode 2 on level code 2 adds 15.
     */
    private void resetRace()
    {
        alpha = heat;
        if (gameMode == 1)
        {
            heat = 0;
        }
        else if (gameMode == 2 && currentLevelCode() == 2)
        {
            heat += 15;
        }
        heatMaxed = false;
        GameCanvas.stopPlayer();
        clearSlots();
        GameCanvas.clearDialog();
        GameCanvas.clearScroll();
        this.playerCar.reset();
        if (opponents != null)
        {
            for (int n = 0; n < opponents.length; n++)
            {
                opponents[n].reset();
            }
        }
        updateCamera(playerCar, true);
        gameState = 11;
        boolean isPlay = (mapFlags & 0x80) != 0;
        // This full reset sets gameState to 1. The intro script it starts needs opponents to be
        // non-null with at least one element, because it moves opponents[0].
        if (gameMode == 2 && !isPlay && currentIndex == 0)
        {
            moveIndex = -1;
            stepCount = 0;
            replayMessage = 0;
            replayX = 0;
            replayY = 0;
            gameState = 1;
            introStep = 0;
            introRow = 0;
        }
        if (isPlay)
        {
            countdown = 4;
            gameState = 9;
            flags = 8;
            flags |= 2;
            GameScreen.currentMap.updateView(true, true);
            // In play mode flags start at 0x0A. They become 0x0E unless the current racer is on
            // row 2, so the final value is 0x3E or 0x3A.
            if (currentRacer().currentRow != 2)
            {
                flags |= 4;
            }
        }
        else if (gameState != 1)
        {
            // Each updateView call runs with the flags value set just before it. Flags end at
            // 0x46, or 0x76 after flags |= 0x30 below.
            flags = 0x102;
            GameScreen.currentMap.updateView(false, true);
            flags = 4;
            GameScreen.currentMap.updateView(true, true);
            flags = 0x46;
        }
        else
        {
            flags = 0;
        }
        GameCanvas.clearKeys();
        resetStartTime();
        bestTime2 = -1;
        // Bits 0x30 are added in every branch, so the fresh-start case ends at 0x30.
        flags |= 0x30;
        GameScreen.currentMap.frameIndex2 = 0;
        GameScreen.currentMap.activeIndex = 0;
    }

    /**
     * Names in base and "_spr" pairs, four cities in order.
     */
    /** Screen width. */
    /** Screen height. */
    /** Horizontal scaling factor. */
    /** Vertical scaling factor. */


    /**
     * Runs one frame: timers, race simulation, the bonus gauge, the outcome for the current
     * gameState, the intro script, the replay, and finally the minimap drawn into minimapImage.
     */
    public void update() {
        altitude = 0;
        // Timers keep running in every state except 9, 12, 13 and 14.
        if (gameState != 12 && gameState != 13 && gameState != 14 && gameState != 9) {
            GameCanvas.expireTimers();
        }
        // Simulation runs only in states 11 to 14 and only while no dialog lock is held. The player's car
        // moves first, then the units, the traffic and the ranks, so the camera follows positions already
        // updated this frame.
        if ((gameState == 11 || gameState == 12 || gameState == 13 || gameState == 14) && !GameCanvas.isDialogLocked()) {
            int dt = GameCanvas.getFrameDelta();
            clearFocus();
            playerCar.updateFrame(dt);
            updateUnits(dt);
            updateTraffic(playerCar, dt);
            updateRanks();
            GameScreen focus;
            // The camera follows linked whenever it is set, and falls back to the player's car
            // otherwise.
            if (this.linked == null) {
                focus = this.playerCar;
            } else {
                focus = this.linked;
            }
            updateCamera(focus, false);
            if (this.arrowCopy != null) {
                this.arrowCopy.advanceFrame(false);
            }
            updateEntities();
        }
        // The bonus gauge (heat, 0 to 100) fills only in modes 1 and 2, and only while
        // getActiveValue() has bit 0x80 set. Values 129 to 132 pick the refill interval. Any other
        // flagged value gets interval 0, which adds one point on every frame.
        if ((GameScreen.gameMode == 1 || GameScreen.gameMode == 2) && !this.accelerating) {
            int levelFlags = getActiveValue();
            if ((levelFlags & 0x80) != 0) {
                int now = GameCanvas.getGameTime();
                // A bestTime2 of -1 means the gauge timer has not started. The first such frame
                // only stamps the current time, and counting begins on the next one.
                if (this.bestTime2 != -1) {
                    int caughtBonus;
                    int interval;
                    int escapedBonus;
                    switch (levelFlags) {
                        case 129:
                            interval = 5000;
                            escapedBonus = 1;
                            caughtBonus = 1;
                            break;
                        case 130:
                            escapedBonus = 2;
                            interval = 4000;
                            caughtBonus = 2;
                            break;
                        case 131:
                            escapedBonus = 2;
                            interval = 3000;
                            caughtBonus = 2;
                            break;
                        case 132:
                            escapedBonus = 1;
                            caughtBonus = 1;
                            interval = 2000;
                            break;
                        default:
                            caughtBonus = 0;
                            interval = 0;
                            escapedBonus = 0;
                            break;
                    }
                    // Worked example for 130: one point every 4000 ms, plus 2 per frame while the
                    // player's car is escaped and 2 more per frame while it is caught.
                    if (now - this.bestTime2 >= interval) {
                        heat++;
                        this.bestTime2 = now;
                    }
                    if (this.playerCar.escaped) {
                        heat += escapedBonus;
                    }
                    if (this.playerCar.caught) {
                        heat += caughtBonus;
                    }
                    if (GameScreen.heat > 100) {
                        heat = 100;
                    }
                    // heatMaxed makes this fire once when the gauge first reaches 100. Nothing in this
                    // method clears heatMaxed, so it stays set until changed elsewhere.
                    if (!GameScreen.heatMaxed && GameScreen.heat == 100) {
                        GameCanvas.playSound(5, 65, false);
                        // The cellTimer terms cancel, so this evaluates to currentRacer().cursor.
                        // The clamp below keeps it at no more than that.
                        this.cellTimer = (GameScreen.currentRacer().cursor - this.cellTimer) + this.cellTimer;
                        if (this.cellTimer > GameScreen.currentRacer().cursor) {
                            this.cellTimer = GameScreen.currentRacer().cursor;
                        }
                        GameScreen.heatMaxed = true;
                        if (currentLevelCode() == 2) {
                            this.escaped = true;
                        }
                    }
                } else {
                    this.bestTime2 = now;
                }
            }
        }
        // Every break out of this labelled block ends the per-state outcome handling for this
        // frame, but execution still continues to the intro script, replay and minimap code below.
        handled: {
            if (GameScreen.gameState != 9) {
                if (GameScreen.gameState != 10) {
                    if (GameScreen.gameState == 11) {
                        if (!GameCanvas.isDialogLocked() && GameScreen.gameState == 11) {
                            // Mode 1 goes straight to the shared per-level handling after the
                            // switch. Mode 2 handles levels 0 and 1 itself and sends the rest
                            // there. Mode 3 handles only level 11. Any other mode does nothing.
                            switch (GameScreen.gameMode) {
                                case 1:
                                    break;
                                case 2: {
                                    int level = currentLevelCode();
                                    if (level != 0) {
                                        if (level == 1) {
                                            if (this.opponents != null) {
                                                boolean foundFinished = false;
                                                int length = this.opponents.length;
                                                boolean allAtGoal = true;
                                                for (int i = 0; i < length; ++i) {
                                                    if (this.opponents[i].finished) {
                                                        foundFinished = true;
                                                    }
                                                    if (!this.opponents[i].atGoal) {
                                                        allAtGoal = false;
                                                    }
                                                }
                                                int messageId;
                                                int endState;
                                                // forceWin forces the ending with the same
                                                // result as meeting the goal. The same test appears
                                                // in each level branch below.
                                                if (!allAtGoal && !this.forceWin) {
                                                    if (!foundFinished && !this.active4) {
                                                        break handled;
                                                    }
                                                    messageId = 83;
                                                    endState = 13;
                                                } else {
                                                    endState = 12;
                                                    messageId = 82;
                                                }
                                                endRace(endState, messageId);
                                            }
                                            break handled;
                                        }
                                        break;
                                    }
                                    // Level 0 of mode 2: when the player's car finishes, the next section
                                    // is sought and the gauge is emptied before the result is
                                    // shown.
                                    if (!this.playerCar.finished && !this.forceWin) {
                                        if (!this.playerCar.atGoal && !this.active4) {
                                            break handled;
                                        }
                                        storePhase();
                                        endRace(14, 84);
                                        break handled;
                                    }
                                    seekNextSection(false);
                                    heat = 0;
                                    endRace(12, 85);
                                    break handled;
                                }
                                case 3: {
                                    int level = currentLevelCode();
                                    GameScreen car = GameScreen.currentRacer();
                                    if (level == 11) {
                                        if (this.opponents != null) {
                                            boolean foundFinished = false;
                                            int length = this.opponents.length;
                                            boolean allAtGoal = true;
                                            for (int i = 0; i < length; ++i) {
                                                if (this.opponents[i].finished) {
                                                    foundFinished = true;
                                                }
                                                if (!this.opponents[i].atGoal) {
                                                    allAtGoal = false;
                                                }
                                            }
                                            if (!allAtGoal && !this.forceWin) {
                                                if (foundFinished || this.active4) {
                                                    endRace(13, 52);
                                                }
                                            } else {
                                                // lastTime and previousBest must capture the run time
                                                // and the previous record before bestTime2 is
                                                // overwritten below.
                                                int time = GameCanvas.getGameTime() - GameScreen.startTime;
                                                GameScreen.lastTime = time;
                                                GameScreen.previousBest = car.bestTime2;
                                                int endState;
                                                int messageId;
                                                // A bestTime2 of 0 means no record yet, so the first
                                                // finish always takes the record branch and stores
                                                // its time. A run only counts as slower when there
                                                // is a recorded time it does not beat.
                                                if (time >= car.bestTime2 && car.bestTime2 != 0 && !this.forceWin) {
                                                    endState = 13;
                                                    messageId = 52;
                                                } else {
                                                    car.bestTime2 = time;
                                                    messageId = 51;
                                                    endState = 12;
                                                }
                                                endRace(endState, messageId);
                                            }
                                        }
                                        break handled;
                                    }
                                    break;
                                }
                                default:
                                    break handled;
                            }
                            int level = currentLevelCode();
                            int messageId;
                            int endState;
                            // Breaking out of this block with endState and messageId set sends them to
                            // the single endRace call after it.
                            resolved: {
                                if (level != 2) {
                                    if (level == 5) {
                                        int time = GameCanvas.getGameTime() - GameScreen.startTime;
                                        if (!this.playerCar.checkpointsDone && !this.forceWin) {
                                            if (time <= currentRacer().cellValue && !this.active4) {
                                                break handled;
                                            }
                                            if (getPlayerSpeed() == 2) {
                                                messageId = 84;
                                                endState = 14;
                                                storePhase();
                                            } else {
                                                messageId = 325;
                                                endState = 13;
                                            }
                                        } else {
                                            messageId = 86;
                                            endState = 12;
                                        }
                                        endRace(endState, messageId);
                                        break handled;
                                    }
                                    if (level != 6) {
                                        if (level == 3) {
                                            if (this.opponents != null) {
                                                boolean allAtGoal = true;
                                                for (int idx = 0; idx < this.opponents.length; ++idx) {
                                                    if (!this.opponents[idx].atGoal) {
                                                        allAtGoal = false;
                                                        break;
                                                    }
                                                }
                                                // There is no break after this render, so the checks
                                                // below can call endRace again in the same
                                                // frame.
                                                if (allAtGoal || this.forceWin) {
                                                    endRace(12, 86);
                                                }
                                                GameScreen car = GameScreen.currentRacer();
                                                // The current racer's tileHeight selects the win
                                                // rule for this level. With 2, the level ends once
                                                // every opponent is in state 1. With 1, it ends when
                                                // elapsed time exceeds cellValue. Any other value
                                                // never ends here.
                                                if (car.tileHeight == 2) {
                                                    boolean allStopped = true;
                                                    for (int idx = 0; idx < this.opponents.length; ++idx) {
                                                        if (this.opponents[idx].state != 1) {
                                                            allStopped = false;
                                                            break;
                                                        }
                                                    }
                                                    if (allStopped || this.active4) {
                                                        if (getPlayerSpeed() == 2) {
                                                            messageId = 84;
                                                            storePhase();
                                                            endState = 14;
                                                        } else {
                                                            messageId = 83;
                                                            endState = 13;
                                                        }
                                                        endRace(endState, messageId);
                                                    }
                                                } else if (car.tileHeight == 1 && (GameCanvas.getGameTime() - GameScreen.startTime > currentRacer().cellValue || this.active4)) {
                                                    if (getPlayerSpeed() == 2) {
                                                        endState = 14;
                                                        messageId = 84;
                                                        storePhase();
                                                    } else {
                                                        messageId = 325;
                                                        endState = 13;
                                                    }
                                                    endRace(endState, messageId);
                                                }
                                            }
                                            break handled;
                                        }
                                        if (level == 4) {
                                            GameScreen car = GameScreen.currentRacer();
                                            // The current racer's accum selects the rule. With 2,
                                            // playerCar.failed ends the level with 12/86. With 1,
                                            // running past cellValue ends it with 12/86. Any other
                                            // value stops here. In both variants, reaching the
                                            // goal gives 13/83, or 14/84 at player speed 2.
                                            if (car.accum != 2) {
                                                if (car.accum != 1) {
                                                    break handled;
                                                }
                                                if (GameCanvas.getGameTime() - GameScreen.startTime > currentRacer().cellValue || this.forceWin) {
                                                    messageId = 86;
                                                    endState = 12;
                                                } else {
                                                    if (!this.playerCar.atGoal && !this.active4) break handled;
                                                    if (getPlayerSpeed() != 2) {
                                                        messageId = 83;
                                                        endState = 13;
                                                    } else {
                                                        endState = 14;
                                                        messageId = 84;
                                                        storePhase();
                                                    }
                                                }
                                            } else if (this.playerCar.failed || this.forceWin) {
                                                endState = 12;
                                                messageId = 86;
                                            } else {
                                                if (!this.playerCar.atGoal && !this.active4) break handled;
                                                if (getPlayerSpeed() != 2) {
                                                    messageId = 83;
                                                    endState = 13;
                                                } else {
                                                    endState = 14;
                                                    messageId = 84;
                                                    storePhase();
                                                }
                                            }
                                            endRace(endState, messageId);
                                            break handled;
                                        }
                                        if (level != 8) {
                                            if (level != 10) {
                                                if (level != 9) {
                                                    break handled;
                                                }
                                                int time = GameCanvas.getGameTime() - GameScreen.startTime;
                                                // Elapsed times at which the next auxiliary unit is released
                                                int[] releaseTimes = { 0, 30000, 60000 };
                                                int length = releaseTimes.length;
                                                // Clamp to the shorter array so that fewer than
                                                // three auxiliary units never index past auxUnits.
                                                // auxUnits itself must be non-null in this level.
                                                if (this.auxUnits.length < length) {
                                                    length = this.auxUnits.length;
                                                }
                                                for (int idx = 0; idx < length; idx++) {
                                                    if (!this.auxUnits[idx].isActive() && time >= releaseTimes[idx]) {
                                                        this.auxUnits[idx].triggered = true;
                                                        break;
                                                    }
                                                }
                                                if (this.playerCar.atGoal || this.forceWin) {
                                                    GameScreen car = GameScreen.currentRacer();
                                                    GameScreen.lastTime = time;
                                                    GameScreen.previousBest = car.bestTime2;
                                                    // In this level the comparison runs the other way
                                                    // from levels 8, 10 and 11: a time at or below the
                                                    // record takes the 13/52 branch, and a larger time
                                                    // is stored as the new record.
                                                    if (time <= car.bestTime2 && car.bestTime2 != 0 && !this.forceWin) {
                                                        endRace(13, 52);
                                                    } else {
                                                        endRace(12, 51);
                                                        car.bestTime2 = time;
                                                    }
                                                    break handled;
                                                }
                                                if (!this.active4) break handled;
                                            } else {
                                                // A waypointIndex of -1 on the player's car ends this level.
                                                // Its bestLapTime, not elapsed time, is the value
                                                // compared with and stored as the record.
                                                if (this.playerCar.waypointIndex == -1 || this.forceWin) {
                                                    GameScreen car = GameScreen.currentRacer();
                                                    GameScreen.lastTime = this.playerCar.bestLapTime;
                                                    GameScreen.previousBest = car.bestTime2;
                                                    if (this.playerCar.bestLapTime >= car.bestTime2 && car.bestTime2 != 0 && !this.forceWin) {
                                                        endRace(13, 52);
                                                        break handled;
                                                    }
                                                    endRace(12, 51);
                                                    car.bestTime2 = this.playerCar.bestLapTime;
                                                    break handled;
                                                }
                                                if (!this.active4) break handled;
                                            }
                                        } else {
                                            if (this.playerCar.checkpointsDone || this.forceWin) {
                                                GameScreen car = GameScreen.currentRacer();
                                                int time = GameCanvas.getGameTime() - GameScreen.startTime;
                                                GameScreen.lastTime = time;
                                                GameScreen.previousBest = car.bestTime2;
                                                if (time >= car.bestTime2 && car.bestTime2 != 0 && !this.forceWin) {
                                                    endRace(13, 52);
                                                    break handled;
                                                }
                                                endRace(12, 51);
                                                car.bestTime2 = time;
                                                break handled;
                                            }
                                            if (!this.active4) break handled;
                                        }
                                        // Shared result for levels 8, 9 and 10 when active4 ends
                                        // the run without a finish.
                                        messageId = 52;
                                        endState = 13;
                                    } else {
                                        // While the player's car is inactive, the first active opponent
                                        // (or any opponent, when active4 is set) ends the level
                                        // with message 83. An active player's car gives 12/86.
                                        if (!this.playerCar.active && !this.forceWin) {
                                            if (this.opponents != null) {
                                                int idx = 0;
                                                while (idx < this.opponents.length) {
                                                    if (!this.opponents[idx].active && !this.active4) {
                                                        idx++;
                                                        continue;
                                                    }
                                                    if (getPlayerSpeed() == 2) {
                                                        messageId = 83;
                                                        endState = 14;
                                                        storePhase();
                                                        break resolved;
                                                    }
                                                    messageId = 83;
                                                    endState = 13;
                                                    break resolved;
                                                }
                                            }
                                            break handled;
                                        }
                                        endState = 12;
                                        messageId = 86;
                                    }
                                } else if (this.playerCar.waypointIndex != -1 && !this.forceWin) {
                                    if (!this.active4) {
                                        if (!this.playerCar.atGoal) {
                                            break handled;
                                        }
                                        endState = 14;
                                        messageId = 84;
                                        storePhase();
                                    } else {
                                        messageId = 83;
                                        endState = 13;
                                    }
                                } else if (this.playerCar.rank != 1 && !this.forceWin) {
                                    endState = 13;
                                    messageId = 83;
                                } else {
                                    endState = 12;
                                    messageId = 82;
                                }
                            }
                            endRace(endState, messageId);
                        }
                    } else if (GameScreen.gameState != 12) {
                        if (GameScreen.gameState != 13 && GameScreen.gameState != 14) {
                            if (GameScreen.gameState == 15) {
                                restartRace();
                            }
                        } else {
                            this.playerCar.applyDrag(GameCanvas.getFrameDelta());
                        }
                    } else {
                        GameScreen.paused = false;
                        if (currentLevelCode() != 0) {
                            this.playerCar.applyDrag(GameCanvas.getFrameDelta());
                        }
                    }
                } else {
                    // Each countdown frame, level 2 steps the player's car along the current racer's
                    // route and puts every opponent on the same route, so all start aligned.
                    if (currentLevelCode() == 2) {
                        int routeIndex = GameScreen.currentRacer().routeId;
                        this.playerCar.stepPath(routeIndex);
                        for (int i = 0; i < this.opponents.length; ++i) {
                            this.opponents[i].stepPath(routeIndex);
                        }
                        updateRanks();
                    }
                    if (this.arrowCopy != null) {
                        this.arrowCopy.advanceFrame(false);
                    }
                    if (GameCanvas.isDialogActive()) {
                        break handled;
                    }
                    // countdown counts down one step per frame with no dialog active. Levels other
                    // than 2, 8, 9 and 10 jump straight to 0, so only the final text is shown.
                    // Once it drops below 0, the race state 11 begins.
                    GameScreen.countdown--;
                    if (GameScreen.countdown >= 0) {
                        int level = currentLevelCode();
                        if (level != 2 && level != 8 && level != 9 && level != 10) {
                            GameScreen.countdown = 0;
                        }
                        // Margins are one sixteenth of the width on each side. For a width of 240
                        // this gives textX = 15 and textWidth = 210.
                        int textX = screenWidth >> 4;
                        int textWidth = screenWidth - (textX << 1);
                        int textY = GameScreen.viewTop + (screenHeight >> 4);
                        String text;
                        if (GameScreen.countdown > 0) {
                            text = "" + GameScreen.countdown;
                            // The sound argument is the count plus one with bit 0x40 set. A count
                            // of 3 gives 0x44.
                            GameCanvas.playSound(1, GameScreen.countdown + 1 | 0x40, false);
                        } else {
                            text = GameCanvas.getText(326);
                            GameCanvas.playSound(2, 65, false);
                        }
                        GameCanvas.showTextLines(text, textX, textY, textWidth, 1000);
                    } else {
                        GameScreen.gameState = 11;
                        resetStartTime();
                    }
                }
            } else {
                int level = currentLevelCode();
                // The briefing text is shown only while the mode's or level's flag (singleRaceBriefed,
                // lapRaceBriefed, careerRaceBriefed) is unset. Otherwise play moves straight to the countdown in
                // state 10.
                if (GameScreen.gameMode == 1 && !GameScreen.singleRaceBriefed || GameScreen.gameMode == 2 && level == 2 && !GameScreen.lapRaceBriefed || GameScreen.gameMode == 2 && (level == 3 || level == 5 || level == 4 || level == 6) && !GameScreen.careerRaceBriefed) {
                    if (GameCanvas.isDialogActive()) {
                        break handled;
                    }
                    GameCanvas.setSoftKeyLabels(34, 1000);
                    String msg = GameCanvas.getText(308);
                    int width = screenWidth - 10;
                    // Wrapped text is stacked with 3 px between lines, and the trailing gap is
                    // removed. For 3 lines at lineHeight 12 this gives 3*15-3 = 42, centred in the
                    // space above bottomY.
                    int textHeight = GameCanvas.wrapText(msg, 5, 5 + width).length * (GameCanvas.lineHeight + 3) - 3;
                    int y = (GameCanvas.bottomY - textHeight) / 2;
                    if (msg != null) {
                        GameCanvas.showTextLines(msg, 5, y, width, 1000);
                    }
                } else {
                    GameScreen.gameState = 10;
                }
            }
        }
        // State 1 runs a scripted intro whose step is held in introStep. Steps 2, 5 and 7 walk
        // introScript rows through introRow, and the other steps wait for an event in play.
        if (GameScreen.gameState == 1) {
            int dt = GameCanvas.getFrameDelta();
            clearFocus();
            switch (GameScreen.introStep) {
                case 0: {
                    GameScreen.introStep = 2;
                    GameScreen.introRow = 0;
                    break;
                }
                // Once the dialog closes, the player's car and every opponent are put back on their start
                // points and the script returns to step 2. introRow is reset to 0.
                case 1: {
                    if (!GameCanvas.isDialogActive()) {
                        resetReplay();
                        GameScreen.introStep = 2;
                        GameScreen.introRow = 0;
                        this.playerCar.resetMarks();
                        alignToSection(this.playerCar, GameScreen.currentRacer().tileWidth);
                        this.playerCar.resetFlags();
                        if (this.opponents != null) {
                            GameCanvas.showToast(1000);
                            for (int i = 0; i < this.opponents.length; ++i) {
                                this.opponents[i].reset();
                                this.opponents[i].finished = false;
                                alignToSection(this.opponents[i], GameScreen.currentRacer().bufferS[i]);
                            }
                        }
                    } else {
                        this.playerCar.applyDrag(dt);
                    }
                    this.playerCar.updateFrame(dt);
                    updateUnits(dt);
                    updateTraffic(playerCar, dt);
                    updateCamera(this.playerCar, false);
                    break;
                }
                case 2:
                case 5:
                case 7: {
                    if ((!GameCanvas.isDialogActive()) && (!GameCanvas.isToastActive())) {
                        // Each introScript row is a pair. A first value of 0 marks a control row
                        // that advances the script step, and any other pair is shown with
                        // drawPortraitStrip. The next row is read only after the dialog and toast
                        // have closed.
                        int textId = introScript[GameScreen.introRow][0];
                        int side = introScript[GameScreen.introRow][1];
                        if (textId == 0) {
                            if (GameScreen.introStep == 2) {
                                this.playerCar.resetFlags();
                                this.playerCar.setValue(0);
                                this.playerCar.animating = false;
                                GameScreen.introStep = 3;
                            }
                            if (GameScreen.introStep == 7) {
                                if (this.auxUnits != null && this.auxUnits.length > 2) {
                                    this.auxUnits[1].setAction(-1, -1, 0, false);
                                    this.auxUnits[2].setAction(-1, -1, 0, false);
                                }
                                alignToSection(this.playerCar, 89);
                                // flags is set around each updateView call and read by those
                                // calls, so the order matters. The value 70 is left in flags
                                // afterwards.
                                GameScreen.flags = 258;
                                GameScreen.currentMap.updateView(false, true);
                                GameScreen.flags = 4;
                                GameScreen.currentMap.updateView(true, true);
                                GameScreen.flags = 70;
                                this.playerCar.resetFlags();
                                GameScreen.introStep = 8;
                            }
                            // This check comes after the introStep == 7 check, so the step it sets
                            // takes effect at the next control row, not this one. With fewer than
                            // three auxiliary units, the animated step 6 is skipped.
                            if (GameScreen.introStep == 5) {
                                GameScreen.introStep = 7;
                                if (this.auxUnits != null && this.auxUnits.length > 2) {
                                    GameScreen.introStep = 6;
                                    followTrack(52, 0);
                                    this.playerCar.resetMarks();
                                    alignToSection(this.playerCar, 12);
                                    this.auxUnits[1].setAction(-1, 13, 0, false);
                                    this.auxUnits[2].setAction(-1, 14, 0, false);
                                    this.opponents[0].setAction(-1, -1, 0, false);
                                }
                            }
                        } else {
                            drawPortraitStrip(textId, side);
                        }
                        GameScreen.introRow++;
                    }
                    this.playerCar.updateMarks();
                    if (this.auxUnits != null && this.auxUnits.length > 2) {
                        this.auxUnits[1].updateMarks();
                        this.auxUnits[2].updateMarks();
                    }
                    this.opponents[0].updateMarks();
                    updateEntities();
                    break;
                }
                case 3: {
                    this.playerCar.updateFrame(dt);
                    updateUnits(dt);
                    updateTraffic(playerCar, dt);
                    updateCamera(this.playerCar, false);
                    updateEntities();
                    // If the player's car finishes, the script continues with step 4, where the first
                    // opponent runs off, or with step 5 when there are no opponents. If an
                    // opponent finishes first, a portrait strip is shown and step 1 restarts the
                    // section.
                    if (this.playerCar.finished) {
                        GameScreen.introStep = 5;
                        if (this.opponents != null && this.opponents.length > 0) {
                            GameScreen.introStep = 4;
                            followTrack(51, 0);
                            alignToSection(this.opponents[0], 11);
                            this.opponents[0].setAction(-1, 11, 0, false);
                            this.opponents[0].setSpeed(3600);
                        }
                        break;
                    }
                    if (this.opponents != null) {
                        for (int i = 0; i < this.opponents.length; ++i) {
                            if (this.opponents[i].finished) {
                                drawPortraitStrip(67, 2);
                                GameScreen.introStep = 1;
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    if (this.opponents != null) {
                        this.playerCar.applyDrag(dt);
                        // The speed is set again every frame, so the first opponent keeps running
                        // until it has escaped.
                        this.opponents[0].setSpeed(3600);
                        this.opponents[0].applyDrag(dt);
                        this.playerCar.updateFrame(dt);
                        updateUnits(dt);
                        updateEntities();
                        if (!this.opponents[0].escaped) {
                            break;
                        }
                    }
                    GameCanvas.showToast(1000);
                    GameScreen.introStep = 5;
                    break;
                }
                case 6: {
                    this.playerCar.animating = true;
                    this.opponents[0].setSpeed(0);
                    this.opponents[0].animating = false;
                    this.playerCar.updateFrame(dt);
                    updateUnits(dt);
                    updateEntities();
                    // Step 6 ends once both auxiliary units are below altitude 10.
                    if (this.auxUnits[1].altitude < 10 && this.auxUnits[2].altitude < 10) {
                        GameCanvas.showToast(1000);
                        GameScreen.introStep = 7;
                    }
                    break;
                }
                case 8: {
                    // Once the replay is done, introStep is set to 9, so a later return to state 1
                    // goes straight to the race through the default branch.
                    if (updateReplay()) {
                        GameScreen.gameState = 11;
                        GameScreen.introStep = 9;
                        GameScreen.paused = true;
                        this.playerCar.finished = false;
                    }
                    break;
                }
                default: {
                    GameScreen.gameState = 11;
                    this.playerCar.finished = false;
                }
            }
            // forceWin cuts the intro short and starts the race in state 11.
            if (this.forceWin) {
                GameScreen.gameState = 11;
            }
        }

        if (gameState == 5) {
            clearFocus();
            updateTraffic(this.playerCar, 0);
            if (updateReplay()) {
                gameState = 11;
            }
        }
        GameScreen player = this.playerCar;
        GameScreen[] auxiliaryActors = this.auxUnits;
        GameScreen[] aiActors = this.opponents;
        // The minimap is drawn only when a map holder and its background image both exist.
        if (currentMap == null || minimapImage == null) {
            return;
        }

        // Minimap: bonus gauge frame, then the tiles and markers around the player
        boolean blink = (GameCanvas.getGameTime() & 256) == 0;
        int fillState = 0;
        // The gauge shows a partial fill only below 100 and outside level 9. Otherwise the whole
        // inside is filled, and it blinks in modes 1 and 2.
        if (heat < 100) {
            if (currentLevelCode() != 9) {
                fillState = 0;
            } else {
                fillState = 1;
            }
        } else {
            fillState = 1;
        }
        Graphics g = minimapImage.getGraphics();
        int offsetX = g.getTranslateX();
        int offsetY = g.getTranslateY();

        // This undoes any translation, so the 38x38 gauge frame is drawn from the image origin.
        g.translate(-offsetX, -offsetY);
        g.setColor(0xf0f0f0);

        int fillX = 0;
        int fillY = 0;
        int fillW = 0;
        int fillH = 0;

        if (fillState == 0) {
            // The filled part grows up from the bottom. At heat 50, p = 19, so the upper 19
            // rows stay light grey and the lower 19 turn red in modes 1 and 2.
            int p = 38 * heat / 100;
            g.fillRect(0, 0, 38, 38 - p);
            if (gameMode == 1 || gameMode == 2)
                g.setColor(0xff0000);
            fillX = 0;
            fillY = 38-p;
            fillW = 38;
            fillH = p;
        } else {
            if (blink && ((gameMode == 1) || (gameMode == 2)))
                g.setColor(0xff0000);
            fillX = 1;
            fillY = 1;
            fillW = 36;
            fillH = 36;
        }
        g.fillRect(fillX, fillY, fillW, fillH);
        g.setColor(0x000000);
        g.drawRect(0, 0, 37, 37);
        // A world position divided by the scale and then by the tile size gives a tile index.
        // Starting the window 16 tiles before the player's car centres a 32x32 tile view on it. With
        // centre 800, scale 1 and tile size 16, the player's car is on tile 50 and the window covers
        // tiles 34 to 65.
        int ownerTileX = player.getCenterX() / scaleX / currentMap.tileWidth;
        int mapOriginX = ownerTileX - 16;
        int ownerTileY = player.getCenterY() / scaleY / currentMap.tileHeight;
        int mapOriginY = ownerTileY - 16;
        GameScreen map = currentMap;

        // The tile window sits 3 px inside the gauge frame, at one pixel per tile.
        g.translate(3, 3);
        g.setColor(0xc0c0c0);
        g.fillRect(0, 0, 32, 32);
        g.setColor(0x404040);
        for(int r = 0; r < 32; ++r) {
            int mapY = mapOriginY + r;
            // Rows and columns outside the map are left in the background grey.
            if (mapY >= 0 && mapY < map.gridRows) {
                int rowOffset = mapY * map.gridColumns;
                int mapX = mapOriginX;
                for(int c = 0; c < 32; ++c) {
                    if (mapX >= 0 && mapX < map.gridColumns) {
                        // The tile number is masked with alpha before tileFlags is looked up. Bit 1
                        // of a tile's tileFlags byte marks it dark on the minimap.
                        int tileIndex = map.tileData[rowOffset + mapX] & map.alpha;
                        if ((map.tileFlags[tileIndex] & 1) != 0)
                            g.fillRect(c, r, 1, 1);
                    }
                    mapX++;
                }
            }
        }
        g.setColor(0xff4020);
        // This offset is always 16,16, so the player's marker stays at the centre of the window.
        g.fillRect(ownerTileX - mapOriginX, ownerTileY - mapOriginY, 2, 2);

        int section;
        // minimapMarkers bits choose the markers: 1 is the next checkpoint, 2 the auxiliary units, 4
        // the opponents that can advance, and 8 the first opponent, drawn blinking.
        if ((minimapMarkers & 1) != 0) {
            section = findActiveSection(currentRacer().routeId);
            if (section != -1) {
                int passed = 0;
                if (player.checkpointPassed != null)
                  for(; passed < player.checkpointPassed.length && player.checkpointPassed[passed]; ++passed);
                if (passed < getSectionLength(section)) {
                  // A route's waypoints follow two header entries. Waypoint n's x is at idx2 + 2 +
                  // 2n and its y at the next entry, and only their low 14 bits are used as tile
                  // coordinates.
                  int px = (GameScreen.currentMap.pathData[section + (passed * 2) + 2] & 0x3fff) - mapOriginX;
                  int py = (GameScreen.currentMap.pathData[section + (passed * 2) + 3] & 0x3fff) - mapOriginY;
                  g.setColor(0xffff40);
                  drawPoint(g, px, py, blink);
                }
            }
        }

        // Auxiliary units appear only when the gauge is full or in level 9.
        if ((minimapMarkers & 2) != 0 && fillState != 0 && auxiliaryActors != null) {
            for(int idx = 0; idx < auxiliaryActors.length; ++idx) {
                // The marker colour alternates every 512 ms, following bit 9 of the game time.
                g.setColor((GameCanvas.getGameTime() >> 9 & 1) == 0 ? 0x4080ff : 0xff4020);

                int px = auxiliaryActors[idx].getCenterX() / scaleX / currentMap.tileWidth - mapOriginX;
                int py = auxiliaryActors[idx].getCenterY() / scaleY / currentMap.tileHeight - mapOriginY;
                drawPoint(g, px, py, false);
            }
        }

        int px;
        int py;
        if ((minimapMarkers & 4) != 0 && aiActors != null) {
            g.setColor(0x40ff40);
            for(int idx = 0; idx < aiActors.length; ++idx) {
                if (aiActors[idx].isActive()) {
                    px = aiActors[idx].getCenterX() / scaleX / currentMap.tileWidth - mapOriginX;
                    py = aiActors[idx].getCenterY() / scaleY / currentMap.tileHeight - mapOriginY;
                    drawPoint(g, px, py, false);
                }
            }
        }
        if ((minimapMarkers & 8) != 0 && aiActors != null && aiActors.length != 0) {
            px = aiActors[0].getCenterX() / scaleX / currentMap.tileWidth - mapOriginX;
            py = aiActors[0].getCenterY() / scaleY / currentMap.tileHeight - mapOriginY;
            g.setColor(0x40ff40);
            drawPoint(g, px, py, blink);
        }
    }


    public void handleKeys() {
        // States 12, 13 and 14 are the endings set by endRace. Key 1 leaves the race. Key 2 moves
        // on to state 15, except after a win in mode 2, where it is ignored. Both return, so key 1
        // never also reaches the pause toggle below.
        if (gameState == 12 || gameState == 13 || gameState == 14) {
            if (GameCanvas.takeKey(1)) {
                leaveRace(false);
                return;
            }
            if (GameCanvas.takeKey(2)) {
                if (gameMode == 2 && gameState == 12) {
                    return;
                }
                gameState = 15;
                return;
            }
        }
        // State 9 shows scrollable text. Key 6 scrolls down while the offset is below dialogLineCount -
        // 98, and key 5 scrolls up while it is above 0. Key 1 sets the started flag for the mode
        // (career, special race type 2, or other race) and moves to state 10.
        if (gameState == 9) {
            if (GameCanvas.takeKey(6) && GameCanvas.dialogPaged && GameCanvas.dialogLineCount - 100 + 2 > GameCanvas.dialogScroll) {
                GameCanvas.dialogScroll++;
            }
            if (GameCanvas.takeKey(5) && GameCanvas.dialogPaged && GameCanvas.dialogScroll > 0) {
                GameCanvas.dialogScroll--;
            }
            if (GameCanvas.takeKey(1)) {
                GameCanvas.setSoftKeyLabels(42, 1000);
                GameCanvas.clearKeys();
                if (gameMode != 1) {
                    if (currentLevelCode() == 2) {
                        lapRaceBriefed = true;
                    } else {
                        careerRaceBriefed = true;
                    }
                } else {
                    singleRaceBriefed = true;
                }
                gameState = 10;
                return;
            }
        }
        // Key 1 resumes the game if it is paused. Otherwise it only requests a pause, which takes
        // effect elsewhere.
        if (GameCanvas.takeKey(1)) {
            if (!GameCanvas.timerRunning) {
                GameCanvas.setSoftKeyLabels(42, 1000);
                GameCanvas.clearKeys();
                GameCanvas.setRunning(true);
            } else {
                GameCanvas.returnToMenu = true;
            }
        }
        // Driving input is read only in state 11, or in state 1 at the intro's driving step 3.
        if (gameState == 11 || (gameState == 1 && introStep == 3)) {
            int delta = GameCanvas.getFrameDelta();
            if (!cameraFrozen) {
                if (GameCanvas.isKeyActive(6)) {
                    playerCar.applyDamping(delta);
                }
                if (GameCanvas.isKeyActive(3)) {
                    playerCar.steerLeft(delta);
                }
                if (GameCanvas.isKeyActive(4)) {
                    playerCar.steerRight(delta);
                }
                if (GameCanvas.isKeyActive(5)) {
                    playerCar.applyForce(delta, true);
                }
                if (GameCanvas.takeKey(7)) {
                    // Nitro: uses one charge and raises the speed by 40%, or 50% with flag 0x80.
                    GameScreen car = playerCar;
                    boolean fired;
                    // A boost needs a charge left and no boost already running. The sound plays
                    // only when one fires. Example: anchorYAlt 200 gives boostedHp 280, or 300
                    // with flag 0x80.
                    if (car.cellPenalty >= 1 && !car.activated) {
                        car.cellPenalty--;
                        car.activated = true;
                        car.accelerating = false;
                        car.cellSlot = GameCanvas.getGameTime();
                        int boostPercent = (mapFlags & 0x80) != 0 ? 50 : 40;
                        fired = true;
                        car.boostedHp = car.anchorYAlt * (100 + boostPercent) / 100;
                    } else {
                        fired = false;
                    }
                    if (fired) {
                        GameCanvas.playSound(4, 66, false);
                    }
                }
            } else {
                // Free camera: the keys move the view instead of the car.
                int step = 5 * delta / 50;
                // The step is delta / 10 in whole units. A 50 ms frame moves 5, and a frame under
                // 10 ms does not move the camera. Key 6 raises Y and key 5 lowers it, mirroring
                // accelerate and brake.
                if (GameCanvas.isKeyActive(6)) {
                    panY += step;
                }
                if (GameCanvas.isKeyActive(3)) {
                    panX -= step;
                }
                if (GameCanvas.isKeyActive(4)) {
                    panX += step;
                }
                if (GameCanvas.isKeyActive(5)) {
                    panY -= step;
                }
            }
        }
    }


    /**
     * State 12 is a win, and 13 and 14 are the other endings. For any other value gameState is
     * kept, but the finish time, message and rival parking below still happen.
     */
    private void endRace(int state, int messageId) {
        if (state == 12) {
            GameCanvas.setSoftKeyLabels(34, gameMode != 2 ? 71 : 1000);
            // The time bonus applies only with flag 0x80 clear. The low four bits of mapFlags
            // hold the level 1 to 5, which indexes parTimes. Example: level 1, finished in 100000,
            // upgrade levels summing to 3, gives (120000 - 100000) * 6 / 100 = 1200 points.
            if ((mapFlags & 0x80) == 0) {
                // Par times per level; finishing under par adds to the score.
                int[] parTimes = {120000, 240000, 480000, 960000, 1920000};
                int level = (mapFlags & 0xf) - 1;
                int elapsed = GameCanvas.getGameTime() - startTime;
                if (elapsed <= parTimes[level]) {
                    GameCanvas.cheatScore = (parTimes[level] - elapsed) * (9 - (GameCanvas.race.playerCar.firstIconState
                            + GameCanvas.race.playerCar.secondIconState + GameCanvas.race.playerCar.thirdIconState)) / 100 + GameCanvas.cheatScore;
                }
            }
            GameScreen racer = currentRacer();
            // Career mode only records the race. Mode 2 marks it completed, pays the prize and
            // caps heat at 75. Mode 3 marks it completed.
            if (gameMode != 1) {
                if (gameMode != 2) {
                    if (gameMode == 3) {
                        racer.active4 = true;
                    }
                } else {
                    racer.active4 = true;
                    money += racer.bonus;
                    if (heat > 75) {
                        heat = 75;
                    }
                }
            } else {
                lastCareerRace = levelSlot;
            }
            gameState = state;
        } else if (state == 13 || state == 14) {
            GameCanvas.setSoftKeyLabels(34, 71);
            gameState = state;
        }
        raceEndTime = GameCanvas.getGameTime();
        GameCanvas.showCenteredText(GameCanvas.getText(messageId), messageX, viewTop + (screenHeight >> 2), messageWidth, 7000);
        // Race types 0 and 1 leave the field as it is. Every other type parks the rivals, and type
        // 4 also parks the traffic.
        boolean simpleRace = currentLevelCode() == 1 || currentLevelCode() == 0;
        if (!simpleRace) {
            if (traffic != null) {
                for (int k = 0; k < traffic.length; k++) {
                    traffic[k].state = 1;
                    traffic[k].setAction(-15, -1, 0, false);
                }
            }
            if (currentLevelCode() == 4 && opponents != null) {
                for (int k = 0; k < opponents.length; k++) {
                    opponents[k].state = 1;
                    opponents[k].setAction(-15, -1, 0, false);
                }
            }
        }
    }


    /**
     * The checks are separate ifs, not else-ifs, so one call can run several blocks. 506 and 511
     * rewrite the command to 555, 563 turns into 562, and 524 and 545 call this method again.
     */
    public void runCommand(int command) {
        if (command == 501) {
            GameCanvas.setMode(6);
        }
        if (command == 502) {
            GameCanvas.leaveMode(3);
            GameCanvas.resumePending = false;
        }
        if (command == 504) {
            GameCanvas.leaveMode(0);
            GameCanvas.clearKeys();
        }
        if (command == 503) {
            GameCanvas.race.restartRace();
            GameCanvas.leaveMode(0);
        }
        if (command == 548 || command == 549) {
            // Only 549, and only in state 12 or 13, leaves the race. Both commands then go to
            // state 10.
            if (command == 549 && gameState == 13 || command == 549 && gameState == 12) {
                GameCanvas.leaveMode(0);
                GameCanvas.race.leaveRace(false);
            }
            setState(10);
        }
        if (command == 505) {
            currentIndex = startIndex;
            heat = GameCanvas.race.alpha;
            GameCanvas.setRunning(true);
            // accelSpeed still holds the previous command here, because it is overwritten only at
            // the end of this method.
            GameCanvas.race.leaveRace(this.accelSpeed == 548 || flagMask == 5);
        }
        // 511 turns sound off and 506 turns it on. Both are then handled as 555.
        if (command == 506 || command == 511) {
            GameCanvas.soundEnabled = false;
            if (command == 506) {
                GameCanvas.soundEnabled = true;
                GameCanvas.playSound(0, 1, true);
            }
            command = 555;
            GameCanvas.instance.saveGame();
        }
        // On first run this goes to state 531 with the option enabled. Otherwise it connects when
        // DemoConfig.mode is nonzero, and returns to state 0 when it is zero.
        if (command == 555) {
            if (!GameCanvas.langDefaulted) {
                if (DemoConfig.mode != 0) {
                    DemoConfig.connect();
                } else {
                    setState(0);
                }
            } else {
                optionEnabled = true;
                setState(531);
            }
        }
        if (command == 507) {
            // cursor must be 0 to 4 to pick one of these codes. Before the splash (splashIndex -1)
            // the mode changes, otherwise state 2 follows.
            String[] languages = {"EN", "DE", "ES", "FR", "IT"};
            GameCanvas.language = languages[cursor];
            GameCanvas.loadTextData(GameCanvas.language, GameCanvas.menuTextCategories);
            DemoConfig.setLanguage(GameCanvas.midlet, languages[cursor]);
            GameCanvas.instance.saveGame();
            if (GameCanvas.splashIndex == -1) {
                GameCanvas.setMode(7);
            } else {
                setState(2);
            }
        }
        if (command == 508) {
            try {
                GameCanvas.midlet.platformRequest(GameCanvas.catalogUrl);
            } catch (Exception e) {
            }
            setState(0);
            GameCanvas.clearKeys();
            GameCanvas.wasHidden = true;
        }
        if (command == 531) {
            int lastDone = 0;
            gameMode = 1;
            // Last completed unlock entry before the first one not completed yet.
            for (int row = 0; row < stageTable.length; row++) {
                // Column 0 holds the row kind (0 is an entry, 3 a section marker). Column 2 is -1
                // for an unlock entry and 0 for a race, and column 3 indexes careerRaces. lastDone
                // stays 0 when no unlock entry is completed.
                if (stageTable[row][0] == 0 && stageTable[row][2] == -1) {
                    if (!careerRaces[stageTable[row][3]].active4) {
                        break;
                    }
                    lastDone = row;
                }
            }
            // Section marker after it, else the nearest one at or before it.
            int marker = lastDone;
            while (marker < stageTable.length && stageTable[marker][0] != 3) {
                marker++;
            }
            if (marker >= stageTable.length) {
                marker = lastDone;
                // This can end at -1 when no marker precedes lastDone, which makes first 0.
                while (marker >= 0 && stageTable[marker][0] != 3) {
                    marker--;
                }
            }
            int first = marker + 1;
            int last = first;
            // last is the final row of the unbroken run of race rows after the marker. When the
            // run is empty, last stays equal to first.
            for (int row = first; row < stageTable.length && stageTable[row][0] == 0 && stageTable[row][2] == 0; row++) {
                last = row;
            }
            // Resume after the last finished career race when that lies inside the run. Example:
            // first 5, last 9, lastCareerRace 6 gives levelSlot 7.
            if (lastCareerRace + 1 > first && lastCareerRace + 1 <= last) {
                first = lastCareerRace + 1;
            }
            levelSlot = first;
            // The player and mode are created only when getActiveState() is 0. Otherwise the command
            // changes nothing else.
            if (getActiveState() == 0) {
                GameCanvas.race = new GameScreen(1, getActiveValue());
                GameCanvas.pendingSkip = true;
                GameCanvas.setMode(2);
            }
        }
        if (command == 530) {
            gameMode = 2;
            setState(currentIndex == 0 && startIndex == 0 ? 526 : 18);
        }
        if (command == 550) {
            if (GameCanvas.musicOn) {
                setState(34);
                GameCanvas.musicOn = false;
            } else {
                setState(37);
            }
        }
        // This commits the pending option bought at the price of the selected item, sets heat to
        // 0, and clears the pending option to -1.
        if (command == 542) {
            money -= baseVector[currentCar];
            heat *= 0;
            currentPaint = cellPenalty;
            GameCanvas.lastPalette = cellPenalty;
            cellPenalty = -1;
            GameCanvas.instance.saveGame();
            setState(37);
        }
        if (command == 543) {
            cellPenalty = altitude;
            // The price comes from currentCar, not the option. State 39 is used when money is
            // short, 38 otherwise.
            setState(baseVector[currentCar] > money ? 39 : 38);
        }
        if (command == 540) {
            GameCanvas.initSlots();
            setState(36);
        }
        if (command == 541) {
            GameCanvas.releaseSlotData();
            setState(35);
        }
        if (command == 538) {
            anchorYAlt = altitude;
            // Only an owned item can be made current. Choosing it clears currentPaint to -1.
            if (ownedCars[anchorYAlt]) {
                currentCar = anchorYAlt;
                carPreset = anchorYAlt;
                currentPaint = -1;
                GameCanvas.instance.saveGame();
                setState(36);
            }
        }
        if (command == 513) {
            if (GameCanvas.langDefaulted) {
                gameMode = 2;
                currentIndex = findStep(0, true);
            }
            // When both apply, this second lookup overrides the first-run choice.
            if (flagMask == 0) {
                gameMode = 2;
                currentIndex = findStep(altitude, true);
            }
            if (getActiveState() == 0) {
                GameCanvas.race = new GameScreen(2, getActiveValue());
                GameCanvas.setMode(2);
            }
        }
        if (command == 523 || command == 525 || command == 526 || command == 528 || command == 529) {
            gameMode = 2;
            int race;
            if (command == 523) {
                // First race of the section not completed yet.
                race = -1;
                for (int row = startIndex + 1; row < stageTable.length; row++) {
                    // Scanning stops at the next section marker, so race stays -1 when every race
                    // in the section is completed.
                    if (stageTable[row][0] == 0 && stageTable[row][2] == 0) {
                        if (!careerRaces[stageTable[row][3]].active4) {
                            race = row;
                            break;
                        }
                    } else if (stageTable[row][0] == 3) {
                        break;
                    }
                }
            } else if (command == 526) {
                race = findStep(-1, false);
            } else if (command == 525) {
                race = nextUnfinishedStep();
            } else if (command == 528) {
                // The selected race of the section.
                race = -1;
                // cursor counts from 0, so a selection of 2 picks the third race row of the
                // section.
                int wanted = cursor + 1;
                int count = 0;
                for (int row = startIndex + 1; row < stageTable.length; row++) {
                    if (stageTable[row][0] == 0 && stageTable[row][2] == 0) {
                        if (++count == wanted) {
                            race = row;
                            break;
                        }
                    } else if (stageTable[row][0] == 3) {
                        break;
                    }
                }
            } else {
                race = getRoundRaceRow(cursor + 1);
            }
            currentIndex = race;
            if (getActiveState() == 0) {
                GameCanvas.race = new GameScreen(2, getActiveValue());
                lastRaceType = currentLevelCode();
                // The type is kept for command 546. The briefing shows for every type except 0 and
                // 1.
                GameCanvas.pendingSkip = lastRaceType != 1 && lastRaceType != 0;
                GameCanvas.setMode(2);
            } else if (getActiveState() != 1 && getActiveState() == 2) {
                setState(19);
            }
        }
        if (command == 524) {
            currentRound = cursor;
            if (cheatActive) {
                setState(21);
            } else {
                runCommand(525);
            }
        }
        if (command == 545) {
            if (gameState == 12) {
                if (gameMode == 1) {
                    setState(28);
                } else if (gameMode == 3) {
                    setState(32);
                } else {
                    int raceType = currentLevelCode();
                    if (raceType == 2) {
                        setState(26);
                    } else if (raceType == 0 || raceType == 1) {
                        runCommand(546);
                    } else {
                        // State 27 is used only for the section start of the player's level, when
                        // the race count is not 15.
                        setState(currentIndex == findRoundRaceStart(countRoundRaces()) && getCurrentSpeed() != 15 ? 27 : 546);
                    }
                }
            } else if (gameState == 13) {
                setState(gameMode != 3 ? 29 : 33);
            } else if (gameState == 14) {
                setState(currentRacer() != null && currentRacer().camX == 6 ? 31 : 30);
            } else {
                switch (gameMode) {
                    case 1:
                        setState(0);
                        break;
                    case 2:
                        setState(18);
                        break;
                    case 3:
                        setState(22);
                        break;
                    default:
                        break;
                }
            }
        }
        // After a mode 2 win, a following level is offered first (state 19). Failing that, types 3
        // to 6 offer the choice screen, then the next race, then state 18.
        if (command == 546) {
            switch (gameMode) {
                case 1:
                    setState(0);
                    break;
                case 2:
                    if (gameState == 12) {
                        if (nextStageIndex() == -1) {
                            if (lastRaceType != 3 && lastRaceType != 5 && lastRaceType != 4 && lastRaceType != 6) {
                                setState(18);
                            } else if (cheatActive) {
                                setState(21);
                            } else if (nextUnfinishedStep() != -1) {
                                setState(525);
                            } else {
                                setState(18);
                            }
                        } else {
                            currentIndex = nextStageIndex();
                            setState(19);
                        }
                    } else if (currentIndex == 0 && startIndex == 0) {
                        setState(0);
                    } else {
                        setState(18);
                    }
                    break;
                case 3:
                    setState(22);
                    break;
                default:
                    break;
            }
        }
        if (command == 527) {
            setState(35);
        }
        // Categories 0 and 1 always take their first entry. 536 skips the lookup and keeps the
        // previous challengeRow, but still sets mode 3 and loads.
        if (command == 532 || command == 533 || command == 534 || command == 535 || command == 536) {
            gameMode = 3;
            lookup: {
                int category;
                int wanted;
                switch (command) {
                    case 532:
                        category = 0;
                        wanted = 1;
                        break;
                    case 533:
                        wanted = 1;
                        category = 1;
                        break;
                    case 534:
                        category = 2;
                        wanted = cursor + 1;
                        break;
                    case 535:
                        category = 3;
                        wanted = cursor + 1;
                        break;
                    default:
                        break lookup;
                }
                int found = -1;
                int count = 0;
                for (int row = challengeSetStart + 1; row < challengeTable.length; row++) {
                    if (challengeTable[row][0] == 0 && challengeTable[row][2] == category) {
                        if (++count == wanted) {
                            found = row;
                            break;
                        }
                    } else if (challengeTable[row][0] == 3) {
                        break;
                    }
                }
                challengeRow = found;
            }
            if (getActiveState() == 0) {
                GameCanvas.race = new GameScreen(3, getActiveValue());
                GameCanvas.pendingSkip = true;
                GameCanvas.setMode(2);
            }
        }
        // Only best results are cleared here; completion flags stay.
        if (command == 547) {
            for (int k = 0; k < challenges.length; k++) {
                if (challenges[k] != null) {
                    challenges[k].bestTime2 = 0;
                }
            }
            GameCanvas.instance.saveGame();
            setState(25);
        }
        if (command == 509) {
            // Reset all progress.
            for (int k = 0; k < careerRaces.length; k++) {
                if (careerRaces[k] != null) {
                    careerRaces[k].active4 = false;
                }
            }
            currentIndex = 0;
            startIndex = 0;
            money = 0;
            heat = 0;
            currentRound = 0;
            carPreset = 0;
            currentCar = 0;
            // -1 means no option has been bought.
            currentPaint = -1;
            for (int k = 0; k < ownedCars.length; k++) {
                ownedCars[k] = false;
            }
            for (int k = 0; k < challenges.length; k++) {
                challenges[k].active4 = false;
                challenges[k].bestTime2 = 0;
            }
            challengeRow = 0;
            challengeSetStart = 0;
            cheatActive = false;
            GameCanvas.instance.saveGame();
            setState(0);
        }
        if (command == 552) {
            DemoConfig.browse();
        }
        if (command == 557) {
            DemoConfig.cancel();
        }
        if (command == 556) {
            optionEnabled = true;
            setState(0);
        }
        if (command == 553) {
            optionEnabled = false;
            setState(0);
        }
        if (command == 554) {
            speed = cursor;
            DemoConfig.select(speed);
        }
        if (command == 559) {
            DemoConfig.refresh();
        }
        if (command == 560) {
            DemoConfig.submit();
        }
        if (command == 564) {
            setState(DemoConfig.mode == 2 ? 48 : 55);
        }
        if (command == 561) {
            DemoConfig.download();
        }
        int next;
        // 563 commits the pending service index, saves, and then returns like 562.
        if (command == 563) {
            DemoConfig.savedCounter = DemoConfig.pendingIndex;
            DemoConfig.savedFlag = true;
            next = 562;
            GameCanvas.instance.saveGame();
        } else {
            next = command;
        }
        if (next == 562) {
            setState(GameCanvas.pendingMode);
        }
        if (next == 565) {
            GameCanvas.leaveMode(0);
        }
        if (next == 522) {
            setState(GameCanvas.pendingSubmode);
        }
        // This records the rewritten command, so 506 and 511 are stored as 555. The 505 branch
        // reads this value on a later call.
        this.accelSpeed = command;
    }


    /**
     * nth counts from 1 among the entries of the given category after challengeSetStart. The search
     * stops at the next section marker, and the result is false when no such entry exists.
     */
    public static boolean isChallengeDone(int nth, int category) {
        int count = 0;
        for (int row = challengeSetStart + 1; row < challengeTable.length; row++) {
            if (challengeTable[row][0] == 0 && challengeTable[row][2] == category) {
                if (++count == nth) {
                    return challenges[challengeTable[row][3]].active4;
                }
            } else if (challengeTable[row][0] == 3) {
                return false;
            }
        }
        return false;
    }


    /**
     * This uses the same search as isChallengeDone and returns -1 when no entry is found.
     */
    public static int getChallengeResult(int nth, int category) {
        int count = 0;
        for (int row = challengeSetStart + 1; row < challengeTable.length; row++) {
            if (challengeTable[row][0] == 0 && challengeTable[row][2] == category) {
                if (++count == nth) {
                    return challenges[challengeTable[row][3]].bestTime2;
                }
            } else if (challengeTable[row][0] == 3) {
                return -1;
            }
        }
        return -1;
    }


    // Header over the race loading and briefing screens: the race's name as the race lists show it
    // (column 4 of its row), -1 for none.
    public static int getRaceNameId() {
        if (getActiveState() != 0 || gameMode == 3) {
            return -1;
        }
        return stageTable[gameMode == 1 ? levelSlot : currentIndex][4];
    }


    // Cars: 1 player, 2 and 5 opponents, 3 traffic, 4 police. Traffic has no wheel effects,
    // sparks or skid marks; police get no skid arrays (the intro animates them unspawned).
    public GameScreen(int mode) {
        this(mode, mode != 3, mode != 3, mode != 3, mode != 3, mode != 3 && mode != 4);
    }


    public final void reset() {
        resetMarks();
        resetFlags();
    }


    // Takes the sprite set another car has loaded, then applies the preset as loadSpriteSet does.
    public final void copySpriteSet(GameScreen source, int frame) {
        spriteSlot = source.spriteSlot;
        applyPreset(frame);
    }


    public final int[] offsetTo(GameScreen other) {
        return new int[] { other.getCenterX() - getCenterX(), other.getCenterY() - getCenterY() };
    }


    public static int[] projectPoint(int x, int y) {
        return new int[] { toScreenX(x), toScreenY(y) };
    }


    // Header of the cell being built: title text, body text and flags, next to its two soft keys.
    public void setPageHeader(int titleId, int textId, int flags) {
        cellOrder[2] = titleId;
        cellOrder[3] = textId;
        cellOrder[4] = flags;
    }


    // World x to screen x: the view starts at currentMap.camX map pixels.
    public static int toScreenX(int x) {
        return x / scaleX - currentMap.camX;
    }


    // World y to screen y: the view starts at currentMap.baseY and is drawn below the dash strip.
    public static int toScreenY(int y) {
        return y / scaleY - currentMap.baseY + viewTop;
    }


    public final void setMode(int state) {
        this.state = state;
    }


    public final void setAction(int behaviour, int route, int point, boolean mirrored) {
        this.behaviour = behaviour;
        this.mirrored = mirrored;
        setRoute(route, point);
    }


    public boolean isIdle() {
        return !isActive();
    }


    // Puts the actor on a route point, facing the next one, and sends it there.
    public final void setTarget(int route, int point) {
        int section = findActiveSection(route);
        int next = nextPoint(route, point);
        int x = tileXOf(section, point);
        int y = tileYOf(section, point);
        placeAt(x, y, tileXOf(section, next) - x, tileYOf(section, next) - y);
        setRoute(route, next);
    }


    public final void setRoute(int route, int point) {
        routeId = route;
        targetPoint = point;
    }


    // Loads the respray preview picture in the given palette; -1 keeps its own colours.
    public void loadPreview(int palette) {
        Image img;
        if (palette == -1) {
            img = GameCanvas.loadImage("bs.png");
        } else {
            img = GameCanvas.loadImageWithPalette("bs.png", "bs" + palette + ".pal");
        }
        resprayPreview.image = img;
    }


    // Page 0, the main menu, is built by setState(0); the constructor builds pages from 1 on.
    public void beginPages() {
        frameIndex2 = 1;
    }


    // The city at startIndex is open once every unlock entry (type 0 row, column 2 == -1) before
    // its marker is completed.
    public static boolean canAdvance() {
        for (int row = 0; row < startIndex; row++) {
            if (stageTable[row][0] == 0 && stageTable[row][2] == -1 && !careerRaces[stageTable[row][3]].active4) {
                return false;
            }
        }
        return true;
    }


    // An actor is in play while it is in entities (addEntity puts it there, removeEntity
    // takes a traffic car out); a free slot is one that is not.
    public boolean isActive() {
        return entities != null && entities.contains(this);
    }


    // Heading of (dirX, dirY) in degrees, 0 to 359, counted from the direction (x0, y0) -> (x1, y1).
    public static int angleOf(int x0, int y0, int x1, int y1, int dirX, int dirY) {
        long refX = x1 - x0;
        long refY = y1 - y0;
        long along = refX * dirX + refY * dirY;
        long across = refX * dirY - refY * dirX;
        long a = Math.abs(along);
        long b = Math.abs(across);
        if (a == 0 && b == 0) {
            return 0;
        }
        // atan(t) for t in 0..1 is about 45t + 16t(1 - t) degrees, with t scaled by 256.
        int angle;
        if (b <= a) {
            long t = b * 256 / a;
            angle = (int) ((45 * t + 16 * t * (256 - t) / 256) / 256);
        } else {
            long t = a * 256 / b;
            angle = 90 - (int) ((45 * t + 16 * t * (256 - t) / 256) / 256);
        }
        if (along < 0) {
            angle = 180 - angle;
        }
        if (across < 0) {
            angle = 360 - angle;
        }
        return angle % 360;
    }


    // Called before the traffic actors update each frame; they share no per-frame state to clear.
    public static void resetAll() {
    }


    // Takes out the part of the velocity that runs into the surface: speed is that part (negative)
    // and (normalX, normalY) the surface normal of length 256.
    public final void reflectVelocity(int[] velocity, int speed, int normalX, int normalY) {
        velocity[0] -= speed * normalX >> 8;
        velocity[1] -= speed * normalY >> 8;
    }


    // Takes over the contact flag of the car it collided with.
    public final void copyCaught(GameScreen other) {
        caught = other.caught;
    }


    // 0 when the map is no wider than the screen, so it scrolls only vertically.
    public int getScrollMode() {
        return cursor > GameCanvas.screenWidth ? 1 : 0;
    }


    // Drives an actor for one frame after its command (setAction): along its route, to its lane
    // point, or after the player; without one it brakes. Then runs the car physics.
    public void update(int delta) {
        int section = findActiveSection(routeId);
        boolean drive = true;
        int targetX = destX;
        int targetY = destY;
        if (section != -1) {
            boolean backward = mirrored || behaviour == -3;
            if (targetPoint != -1 && isWithinRadius(routeId, targetPoint, waypointRadius)) {
                // A lap racer goes round again; any other actor stops at the end of its route.
                if (targetPoint == (backward ? 0 : getSectionLength(section) - 1) && !countsLaps) {
                    targetPoint = -1;
                } else if (backward) {
                    targetPoint = previousPoint(routeId, targetPoint);
                } else {
                    targetPoint = nextPoint(routeId, targetPoint);
                }
            }
            drive = targetPoint != -1;
            if (drive) {
                targetX = tileXOf(section, targetPoint);
                targetY = tileYOf(section, targetPoint);
            }
        } else if (behaviour <= -11 && behaviour >= -14) {
            GameScreen player = GameCanvas.race.playerCar;
            targetX = player.getCenterX();
            targetY = player.getCenterY();
        } else {
            drive = behaviour == -2 || behaviour == -3;
        }

        if (drive) {
            int[] to = { targetX - getCenterX(), targetY - getCenterY() };
            FixedMath.normalize(to);
            // speed is the steering angle in degrees * 256; sin(a) * 256 * 57 is about a * 256.
            int side = FixedMath.dot(to, cellOrder) >> 8;
            int turn = side * 57;
            if (FixedMath.dot(to, facing) < 0) {
                // A lane car keeps straight once past its point; the others turn round.
                if (section == -1 && (behaviour == -2 || behaviour == -3)) {
                    turn = 0;
                } else {
                    turn = side < 0 ? -cellWeight : cellWeight;
                }
            }
            setSteering(turn);
            applyForce(delta, false);
        } else {
            applyDrag(delta);
        }
        updateFrame(delta);
    }


    static {
        // Placeholder (no line fills it): the paints offered on the respray page, one per car
        // palette (the six palette suffixes of the car constructor).
        paintCount = 6;
    }


    // Sets the speed outright: the intro renews 3600 each frame so the rival runs on, and 0 stops it.
    public void setSpeed(int speed) {
        altitude = speed;
    }


    // Drops the camera focus once the followed actor has left play.
    private void clearFocus() {
        if (linked != null && !linked.isActive()) {
            linked = null;
        }
    }


    // Streams the map cells around the moved view and moves the effects.
    private void updateEntities() {
        currentMap.updateView(true, false);
        updateEffects();
    }


    // Rewinds the replay of the type-80 section, as the full reset in resetRace does.
    private static void resetReplay() {
        moveIndex = -1;
        stepCount = 0;
        replayMessage = 0;
        replayX = 0;
        replayY = 0;
    }
}
