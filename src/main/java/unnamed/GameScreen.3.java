package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {

    // 根据朝向重新计算前端点, 并把受力与运动按朝向分解
    private void updateAxes() {
        // Facing is fixed point with 256 as one, so the front point lands facing*256 units from
        // the rear point; facing (256, 0) puts it 65536 units ahead along x.
        FixedMath.copy(cellRowsB, facing);
        FixedMath.multiply(cellRowsB, 65536);
        FixedMath.divide(cellRowsB, 256);
        FixedMath.add(cellRowsB, baseVector);
        // Only the force's component along the facing is kept; its sideways part is dropped.
        int forceAlong = FixedMath.dot(cellRowsC, facing) / 256;
        int[] forceProjection = new int[2];
        FixedMath.copy(forceProjection, facing);
        FixedMath.multiply(forceProjection, forceAlong);
        FixedMath.divide(forceProjection, 256);
        int motionAlong = FixedMath.dot(cellRowsD, facing) / 256;
        int[] motionProjection = new int[2];
        FixedMath.copy(motionProjection, facing);
        FixedMath.multiply(motionProjection, motionAlong);
        FixedMath.divide(motionProjection, 256);
        // The sideways part of motion must be taken before motion is overwritten below. The result
        // keeps the old sideways motion and replaces the forward motion with the forward force.
        int[] lateral = new int[2];
        FixedMath.copy(lateral, cellRowsD);
        FixedMath.subtract(lateral, motionProjection);
        FixedMath.copy(cellRowsD, forceProjection);
        FixedMath.add(cellRowsD, lateral);
    }

    public static void setSharedBuffer(int[] sharedBuffer, int sharedIndex, int sharedOffset) {
        GameScreen.sharedBuffer = sharedBuffer;
        GameScreen.sharedIndex = sharedIndex;
        GameScreen.sharedOffset = sharedOffset;
    }

    public void releaseView() {
        GameCanvas.currentDialog = null;
        activeCity = null;
        popup = null;
    }

    private void storePhase() {
        bulletCount = alpha;
    }

    public static void advanceClock() {
        counter2 += 1000;
    }

    public static void refreshStamp() {
        startTime = GameCanvas.getGameTime();
    }

    public static int getBaseLevel() {
        return 42;
    }

    public static int getMaxLevel() {
        return 1000;
    }

    public static int getSpeedValue() {
        return getPlayerSpeed();
    }

    public final int getCenterY() {
        // The shift applies to the sum, giving the midpoint rounded toward negative infinity.
        return cellRowsB[1] + baseVector[1] >> 1;
    }

    public final int getCenterX() {
        return cellRowsB[0] + baseVector[0] >> 1;
    }

    public static int getPresetValue() {
        return stageTable[level][2];
    }

    public static int getPresetAlt() {
        return stageTable[level][1];
    }

    public static int getLapValue() {
        return lapLayout[currentIndex2][1];
    }

    private final int frameDataX(int index) {
        // Each cell frame owns six consecutive entries in the slot tables.
        return GameCanvas.slotFrameX[mode][tileHeight * 6 + index];
    }

    private final int frameDataY(int index) {
        return GameCanvas.slotFrameY[mode][tileHeight * 6 + index];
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
        return toPixelY(tileYOf(section, point));
    }

    public static int getPointX(int section, int point) {
        return toPixelX(tileXOf(section, point));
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

    // 每个路点的高两位拼成一个值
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
        return value + cellHeights[index];
    }

    public int tileIdAt(int px, int py) {
        if (px >= 0 && py >= 0 && px < cursor && py < bestTime2) {
            // Row-major lookup. The mask turns the signed byte into 0..255, which leaves -1 free
            // to mean out of range.
            int cell = px / tileWidth + py / tileHeight * mapPixelW;
            return tileData[cell] & 0xff;
        }
        return -1;
    }

    // 地图按块存储: 先查块号, 再在块内取格子
    public int tileValueAt(int px, int py) {
        if (px >= 0 && py >= 0 && px < cursor && py < bestTime2) {
            int column = px / tileWidth;
            int row = py / tileHeight;
            // blockShift and the masks apply to columns and rows alike. With shift 2, masks 3 and
            // blockWidth 4, column 9 row 6 gives innerX 1, blockX 2, inner row offset 8 and block
            // index tilesPerRow + 2.
            int innerX = column & blockMaxX;
            int blockX = column >> anchorY;
            int innerRowOffset = (row & rowMask) * blockDepth;
            int blockIndex = (row >> anchorY) * mapPixelW + blockX;
            // The first part of tiles holds one block number per block, and tileBuffer maps that
            // number to where the block's cells start in the same array.
            byte block = tileData[blockIndex];
            return tileData[bufferT[block] + innerRowOffset + innerX] & 0xff;
        }
        return -1;
    }

    private static void notifyView(GameScreen screen) {
        // Only screens configured after a shared buffer is set receive it. This overwrites their
        // tileBuffer, siblingIndex and startOffset, and sets maxValue to -1.
        if (sharedBuffer != null) {
            screen.setTileBuffer(sharedBuffer, sharedIndex, sharedOffset, -1);
        }
    }

    public static void registerMap(GameScreen map) {
        if (entities == null) {
            entities = new Vector();
        }
        // Keeps each map once; contains compares with equals.
        if (!entities.contains(map)) {
            entities.addElement(map);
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

    private void showPopup() {
        // Dropping the old popup and collecting before allocating lets the old popup's memory be
        // reclaimed first.
        popup = null;
        System.gc();
        popup = new GameScreen();
        int textId = 1000;
        popup.start(speed, -1, -1);
        // 296 replaces the default 1000 only when this value's flag is set and it was not the last
        // one shown.
        if (flags3[speed] && curAnim != speed) {
            textId = 296;
        }
        GameCanvas.setTopBottomIds(textId, 35);
    }

    public static void applyProgress() {
        if (currentIndex == 0) {
            refreshProgress(false);
        }
        // Type 0 rows unlock the city named in column 3. If several rows are type 3, the last in
        // table order sets current.
        for (int i = 0; i < stageTable.length; i++) {
            if (stageTable[i][0] != 0) {
                if (stageTable[i][0] == 3) {
                    counter2 = stageTable[i][2];
                }
            } else {
                adjacentCities[stageTable[i][3]].active4 = true;
            }
        }
        for (int i = 0; i < lapLayout.length; i++) {
            if (lapLayout[i][0] == 0) {
                cityRefs[lapLayout[i][3]].active4 = true;
            }
        }
    }

    public static void clearSlots() {
        // Assumes activeSlots holds at least 20 entries; -1 marks a free slot.
        for (int i = 0; i < 20; i++) {
            activeSlots[i] = -1;
        }
    }

    public static void setAllScreenFlags() {
        for (int i = 0; i < flags3.length; i++) {
            flags3[i] = true;
        }
    }

    // 从当前链接之后找下一个可用的精灵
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
                if (sprites[index].isAvailable()) {
                    linked = sprites[index];
                    return;
                }
            }
        } else {
            linked = null;
        }
    }

    public void updateTransform(int count) {
        if (count > 0) {
            int row;
            int[][] table;
            // Bit 0x80 of flags2 picks enemyTable. The low nibble is a 1-based row, so it must be
            // at least 1.
            if ((flags2 & 0x80) == 0) {
                row = (flags2 & 0xf) - 1;
                table = WAYPOINT_DATA;
            } else {
                row = (flags2 & 0xf) - 1;
                table = enemyTable;
            }
            int index = 0;
            int[] coords = table[row];
            cellSprites = new GameScreen[count];
            // The first coords.length/2 sprites start at their own coordinate pair, and each later
            // sprite follows sprite 2*pair, which is always created before it. With 3 pairs,
            // sprites 3, 4 and 5 follow 0, 2 and 4.
            for (; index < cellSprites.length; index++) {
                cellSprites[index] = new GameScreen(3);
                int pairs = coords.length / 2;
                int pair = index % pairs;
                if (index < pairs) {
                    cellSprites[index].start(coords[2 * pair], coords[2 * pair + 1], -1);
                } else {
                    cellSprites[index].follow(cellSprites[2 * pair], -1);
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
        for (int index = pointCount(-2) - 1; index >= 0; index--) {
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
        // slotA is scanned until an entry is at or below the heading, capped at half the slot
        // count. A negative x facing mirrors the index, so with 16 slots, index 3 becomes 13.
        // Index 0 is never mirrored.
        int heading = -facing[1];
        int half = GameCanvas.slotData[mode] / 2;
        int index = 0;
        while (true) {
            if (index >= half) {
                index = half;
                break;
            }
            if (GameCanvas.slotA[mode][index] <= heading) {
                break;
            }
            index++;
        }
        if (facing[0] < 0 && index > 0) {
            return GameCanvas.slotData[mode] - index;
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
        if (current2 != null) {
            current2.reset(true, false);
        }
    }

    public final void checkPassed(int sectionId, int point) {
        int section = findActiveSection(sectionId);
        // Once the centre's y reaches the point's y or goes below it, passed is set, and nothing
        // here clears it.
        if (section != -1 && getCenterY() <= tileYOf(section, point)) {
            atEnd = true;
        }
    }

    public void setMenuRange(int startOffset, int kind) {
        this.anchorY2 = startOffset;
        this.currentRow = kind;
        baseValue = this.currentRow - this.anchorY2;
        // The row pitch of lineHeight + 3 matches drawStringRows, so cellWeight counts the rows
        // that fit in kind - startOffset.
        cellDensity = GameCanvas.lineHeight + 3;
        cellWeight = baseValue / cellDensity;
    }

    public void setRange(int rangeStart, int cellHeight) {
        this.contactCount = rangeStart;
        this.tileHeight = cellHeight;
    }

    public void setCursor(int topTextId, int phase) {
        this.camX = topTextId;
        this.alpha = phase;
    }

    public final void setLink(GameScreen linked, int linkPercent) {
        this.linkPercent = linkPercent;
        this.linked = linked;
    }

    public boolean setTileBuffer(int[] tileBuffer, int siblingIndex, int startOffset, int maxValue) {
        this.bufferT = tileBuffer;
        this.activeIndex = siblingIndex;
        this.anchorY2 = startOffset;
        this.cellPenalty = maxValue;
        return true;
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9) {
        current2 = new GameScreen(false, false, false, false, false, false, false, false);
    }

    public GameScreen(int gameMode, int flags) {
        this(false, false, false, false);
        camX = 42;
        bonus = 1000;
        cachedPreset = -1;
        GameScreen.gameMode = gameMode;
        flags2 = flags;
        // This instance is discarded; it is built only for its constructor, which replaces the
        // static activeMap.
        new GameScreen(false, false, false, false, false, false, false, false, false);
    }

    public static void enterSegment(int first, int second) {
        setSegment(first, second);
        GameCanvas.setBusy(true);
        GameCanvas.setTopBottomIds(34, 1000);
        GameCanvas.setDialogLocked(false);
    }

    public void setTimestamp(int timestamp) {
        this.cellSlot = timestamp;
        notifyView(this);
    }

    public final void setAnimOffset(int delay) {
        alarmLevel = GameCanvas.getGameTime() + delay;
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

    public GameScreen(GameScreen parentMap) {
        this.buttonSheet = parentMap;
        activeIndex = -1;
        alarmLevel = -1;
        bestTime2 = -1;
        anchorY2 = -1;
        currentRow = -1;
        cursor = -1;
        alpha = -1;
    }

    public GameScreen(boolean flag1, boolean flag2) {
        cellPairs = (int[][]) null;
        cellOrder = new int[25];
        cursor = -1;
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8) {
        // Room for 64 frames, and points holds pointCapacity x,y pairs.
        frameData = new byte[64];
        cellLayers = new byte[64];
        cellSizes = new short[64];
        cellCosts = new short[64];
        cellLinks = new short[64];
        cellIndex = new short[64];
        cellMasks = new byte[64];
        children2 = new GameScreen[64];
        enabled = true;
        accum = 10;
        cellOrder = new int[accum * 2];
        bounds = new int[80];
        barPercents = new int[10];
    }

    public GameScreen(int kind, int activeIndex, int width, int extent) {
        tileWidth = 99;
        camX = -1;
        this.currentRow = kind;
        this.mode = activeIndex;
        tileWidth = width;
        if (this.currentRow == 2) {
            flagMask = 1;
        }
        this.cursor = extent;
        colorTable = new int[5][];
        barPercents = new int[5];
        bufferS = new int[5];
    }

    public void configureCell(int cellHeight, int spacing, int alignment, int bottomTextId) {
        this.tileHeight = cellHeight;
        this.cellTier = spacing;
        this.cellValue = alignment;
        this.bonus = bottomTextId;
        notifyView(this);
    }

    public void configureCapacity(int pointCapacity, int style, int alignment, int bottomTextId) {
        this.accum = pointCapacity;
        this.anchorX2 = style;
        this.cellValue = alignment;
        this.bonus = bottomTextId;
        notifyView(this);
    }

    public void configureRange(int rangeStart, int style, int alignment, int bottomTextId) {
        this.contactCount = rangeStart;
        this.anchorX2 = style;
        this.cellValue = alignment;
        this.bonus = bottomTextId;
        notifyView(this);
    }

    public void configureStyle(int style, int mode, int bottomTextId) {
        this.anchorX2 = style;
        this.flagMask = mode;
        this.bonus = bottomTextId;
        notifyView(this);
    }

    public void configureText(int style, int bottomTextId) {
        this.anchorX2 = style;
        this.bonus = bottomTextId;
        notifyView(this);
    }

    public void saveCursor() {
        camX = GameCanvas.topTextId;
        bonus = GameCanvas.bottomTextId;
    }

    public void restoreCursor() {
        GameCanvas.setTopBottomIds(camX, bonus);
        GameCanvas.releaseSlotData();
    }

    private void resetState() {
        activated = false;
        accelerating = false;
        cellPenalty = cellTimer;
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
        isActive = true;
        applyValue(amount);
        if (speed < 0) {
            // Negative results of applyValue are floored at 0.
            speed = 0;
        }
    }

    public final void drawTile(Graphics graphics, int x, int y) {
        GameScreen sprite = GameCanvas.slotSprites[mode];
        if (sprite != null) {
            int frame = this.tileHeight;
            sprite.drawSpriteAt(graphics, frame, x, y, false);
            if (cursor > 0 && GameCanvas.slotTimers[mode] > 0) {
                // While the slot timer runs, a second frame offset by flags times extent is drawn
                // over the first.
                sprite.drawSpriteAt(graphics, frame + GameCanvas.slotFlags[mode] * cursor, x, y, false);
            }
        }
    }

    public final void updateAnimFrame(boolean animated) {
        int variant;
        if (animated && GameCanvas.slotTimers[mode] > 0) {
            // The shift binds after the addition, (phase + time) >> 9. The variant flips between 1
            // and 2 every 512 time units, and phase staggers it per screen.
            variant = (alpha + GameCanvas.getGameTime() >> 9 & 1) + 1;
        } else {
            variant = 0;
        }
        // extent holds the frame variant here; drawTile multiplies it by the slot's flag value.
        cursor = variant;
    }

    // 限制在下限与上限之间, 返回是否被截断
    public final boolean setValue(int value) {
        this.speed = value;
        // A value at or below minValue is set to minValue and reported as clamped.
        if (this.speed > accelSpeed) {
            int limit = this.cellPenalty;
            if (linked != null) {
                // A linked screen caps the value at a percentage of its own value: linked 200 at
                // 50 percent gives 100, and unlocked then trims that to 99.
                limit = linked.speed * linkPercent / 100;
            }
            if (active4) {
                limit = limit * 99 / 100;
            }
            if (this.speed > limit) {
                this.speed = limit;
                return true;
            }
            return false;
        }
        this.speed = accelSpeed;
        return true;
    }

    private int currentFrame() {
        int index;
        if (alarmLevel < 0) {
            index = 0;
        } else {
            // A negative endTime selects entry 0 of the sibling's buffer. A sibling is required,
            // so siblingIndex must be 0 or more.
            index = alarmLevel;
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
            return adjacentCities[city];
        }
        if (gameMode == 2 && getActiveState() == 0) {
            int city = stageTable[currentIndex][3];
            return adjacentCities[city];
        }
        if (gameMode == 3 && getActiveState() == 0) {
            int city = lapLayout[mapIndex][3];
            return cityRefs[city];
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
        if (gameMode == 3 && mapIndex >= 0 && mapIndex < lapLayout.length) {
            return lapLayout[mapIndex][0];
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
            return lapLayout[mapIndex][1];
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
                        return lapLayout[mapIndex][4];
                    }
                    return getLapValue();
                }
                return -1;
            }
            if (code == 2) {
                return stageTable[currentIndex][4];
            }
            return getPresetAlt();
        }
        return stageTable[levelSlot][4];
    }

    // 状态 3 随时间在 0 与 2 之间交替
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
        if (point + 1 >= pointCount(findActiveSection(sectionId))) {
            return 0;
        }
        return point + 1;
    }

    public static int previousPoint(int sectionId, int point) {
        int count = pointCount(findActiveSection(sectionId));
        if (point - 1 < 0) {
            return count - 1;
        }
        return point - 1;
    }

    public static int tileYOf(int section, int point) {
        if (section != -2) {
            return current2.waypointY(section, point) * scaleY;
        }
        // Section -2 reads the raw points list as stored, with no scaling. Waypoints are
        // multiplied by the scale.
        return current2.cellOrder[point * 2 + 1];
    }

    public static int tileXOf(int section, int point) {
        if (section != -2) {
            return current2.waypointX(section, point) * scaleX;
        }
        return current2.cellOrder[point * 2];
    }

    public static boolean alignToSection(GameScreen target, int sectionId) {
        GameScreen map = current2;
        int section = map.sectionFor(sectionId);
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
        // The left edge is 0 but the top edge is screenTop; margin widens every side.
        int pixelX = toPixelX(x);
        int pixelY = toPixelY(y);
        if (pixelX + margin >= 0 && pixelX - margin < GameCanvas.viewWidth && pixelY + margin >= ammo
                && pixelY - margin < GameCanvas.viewHeight) {
            return true;
        }
        return false;
    }

    public final boolean isOnScreen() {
        int[] screenPos = projectPoint(getCenterX(), getCenterY());
        int halfWidth = GameCanvas.slotX[mode];
        int halfHeight = GameCanvas.slotY[mode];
        if (screenPos[0] + halfWidth >= 0 && screenPos[0] - halfWidth <= screenWidth
                && screenPos[1] + halfHeight >= ammo && screenPos[1] - halfHeight <= barBottom) {
            return true;
        }
        return false;
    }

    public boolean isBefore(int time) {
        if (time < alarmLevel) {
            return true;
        }
        return false;
    }

    public int getTileByte(int index) {
        if (index >= 0) {
            // phase serves as an index mask here, so it works as 2^n - 1. Negative indices give 0.
            return cellData[index & alpha];
        }
        return 0;
    }

    public GameScreen getSibling() {
        if (activeIndex >= 0) {
            return buttonSheet.getChild(activeIndex);
        }
        return null;
    }
}
