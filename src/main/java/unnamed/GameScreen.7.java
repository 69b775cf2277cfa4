package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {

    static {
        // A scale of 1 leaves point offsets in source pixels.
        scaleX = 1;
        scaleY = 1;
    }

    public final void loadSpriteSet(int index, int palette, int frame) {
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
            if (key[0] == 0 || GameCanvas.resourceExists(districtNames[key[0]] + ".png")) {
                break;
            }
            key[0] = colorTable[key[0]][0];
            palette = colorTable[key[0]][1];
        }
        // Cached sprites are keyed by both sheet index and palette, so one sheet can be cached
        // once per palette.
        int spriteSlot = GameCanvas.findSlot(key[0], key[1]);
        if (spriteSlot == -1) {
            spriteSlot = GameCanvas.allocSlot(key[0], key[1]);
            if (spriteSlot != -1) {
                String paletteFile = null;
                String baseName = districtNames[key[0]];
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
                        GameCanvas.slotSprites[spriteSlot].fontImage = sheet;
                        GameCanvas.slotSprites[spriteSlot].loadFrames(frameFile);
                        width = GameCanvas.slotSprites[spriteSlot].camX;
                        height = GameCanvas.slotSprites[spriteSlot].activeIndex;
                        GameCanvas.slotX[spriteSlot] = width;
                        GameCanvas.slotY[spriteSlot] = height;
                        // After loadFrames, camX and activeIndex hold the frame width and height,
                        // anchorY2 the frame count and alpha the cell count. The anchor is the
                        // centre, so a width of 33 gives 16.
                        GameCanvas.slotSprites[spriteSlot].setAnchor(width >> 1, height >> 1);
                        frames = GameCanvas.slotSprites[spriteSlot].anchorY2;
                        int cells = GameCanvas.slotSprites[spriteSlot].alpha;
                        GameCanvas.slotFlags[spriteSlot] = frames;
                        GameCanvas.slotData[spriteSlot] = frames;
                        if (cells > frames) {
                            GameCanvas.slotTimers[spriteSlot] = 1;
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
                                GameCanvas.pointsX[spriteSlot] = xs;
                                GameCanvas.pointsY[spriteSlot] = ys;
                            } finally {
                                stream.close();
                            }
                            loaded = true;
                        } catch (Throwable e) {
                        }
                        if (loaded) {
                            int half = GameCanvas.slotData[spriteSlot] / 2;
                            GameCanvas.slotA[spriteSlot] = new int[half];
                            // Bearings start half a sector past zero and step one sector at a
                            // time. For 8 directions the sector is 45, so start is (45 + 1) / 2 =
                            // 23 and the angles are 23, 68, 113, 158. Only half the circle is
                            // stored.
                            int start = (360 / GameCanvas.slotData[spriteSlot] + 1) / 2;
                            for (int k = 0; k < half; k++) {
                                int angle = start + k * 360 / GameCanvas.slotData[spriteSlot];
                                GameCanvas.slotA[spriteSlot][k] = FixedMath.angleValue(angle);
                            }
                        } else {
                            GameCanvas.slotSprites[spriteSlot] = null;
                            GameCanvas.pointsX[spriteSlot] = null;
                            GameCanvas.pointsY[spriteSlot] = null;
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
        cellSlot = spriteSlot;
        setFrame(frame);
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
            instances[free].setPosition(x, y);
            instances[free].setAnimation(name);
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
                        int x = instances[i].posX;
                        int y = instances[i].posY;
                        instances[i].setPosition(toScreenX(x), toScreenY(y));
                        instances[i].paint(graphics);
                        instances[i].setPosition(x, y);
                    }
                } else {
                    instances[i].paint(graphics);
                }
            }
        }
    }

    public static void updateEffects() {
        int elapsed = GameCanvas.getFrameDelta();
        for (int i = 0; i < 20; i++) {
            if (activeSlots[i] != -1) {
                GameScreen sprite = instances[i];
                sprite.animate(false);
                int x = sprite.posX;
                int y = sprite.posY;
                // Velocities are per second and elapsed is in milliseconds, so 120 over 50 ms
                // gives 6 pixels. With integer division, 10 over 50 ms gives 0, so slow effects
                // can stall on short frames.
                int newX = x + effectVelX[i] * elapsed / 1000;
                int newY = y + effectVelY[i] * elapsed / 1000;
                if (effectModes[i] == 1) {
                    // The new vertical speed takes effect only on the next update, because newY
                    // was already computed.
                    effectVelY[i] += effectAccel[activeSlots[i]] * elapsed / 1000;
                    sprite.setPosition(newX, newY);
                    boolean offScreen;
                    // The screen edges count as on screen. A mode 1 effect is freed once it leaves
                    // the screen or its animation ends.
                    if (newX >= 0 && newX <= GameCanvas.screenWidth && newY >= 0 && newY <= GameCanvas.screenHeight) {
                        offScreen = false;
                    } else {
                        offScreen = true;
                    }
                    if (instances[i].currentFrame() != null && !offScreen) {
                        continue;
                    }
                } else {
                    // Effects in modes other than 0 and 1 neither move nor expire here.
                    if (effectModes[i] != 0) {
                        continue;
                    }
                    sprite.setPosition(newX, newY);
                    if (instances[i].currentFrame() != null) {
                        continue;
                    }
                }
                activeSlots[i] = -1;
            }
        }
    }

    /**
     * A step row has column 0 equal to 0 and column 2 equal to -1. skip is how many such rows to
     * pass. With -1 the search starts at anchorStep and returns the first step row found there or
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
        int first = startStepOf(1);
        int last = missionStep(missionCount());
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
            if (progressOf(highestUnlocked) == 100) {
                return first;
            }
            for (int m = 1; m <= missionCount(); m++) {
                if (!adjacentCities[stageTable[missionStep(m)][3]].completed) {
                    return startStepOf(m);
                }
            }
        }
        return -1;
    }

    public static boolean noStepsLeft() {
        boolean none = false;
        // If prepare fails, this reports that no steps are left. restore runs only after prepare
        // succeeded.
        if (prepare(false)) {
            int lead = -1;
            int step = startIndex + 1;
            while (true) {
                if (step < stageTable.length) {
                    if (stageTable[step][0] == 0 && stageTable[step][2] == -1) {
                        if (!adjacentCities[stageTable[step][3]].completed) {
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
            restore(false);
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
            auxUnits[0].setPosition(source.bufferT[0], source.bufferT[1], 0);
            for (int i = 0; i < auxUnits.length; i++) {
                if (i != 0) {
                    // Every unit after the first starts as a copy of the first, which was just
                    // placed at the source's first two bufferT values.
                    auxUnits[i].copyFrom(auxUnits[0], 0);
                }
                if (getType() == 0) {
                    auxUnits[i].enabled = true;
                }
            }
            if (getType() == 9) {
                int angle = angleFor(player().currentRow);
                emit(true, 0, 40, offsetX(angle, 0), offsetY(angle, 0), 0);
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
                this.districtNames = new String[count];
                this.bufferT = new int[count];
                this.cellLabels = new String[count];
            }

            // anchorY2 takes the new count before the entries are read, so after a failed read it
            // can count entries that were never filled.
            this.anchorY2 = count;

            for (int i = 0; i < this.anchorY2; ++i) {
                this.bufferS[i] = stream.readInt();
                this.districtNames[i] = stream.readUTF();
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
            this.fontImage = GameCanvas.loadImage(imageFile);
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

                            String label = stream.readUTF();
                            sprite.cellLabels[labelIndex] = label;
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

        return false;
    }

}
