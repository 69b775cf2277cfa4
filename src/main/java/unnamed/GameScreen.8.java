package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Level screen: loads map, tile, trigger and sprite data, and keeps the race
 * bookkeeping for the player and the opponents.
 */
public class GameScreen {
    // ── Shared tables and state ──────────────────────────────────────────────
    // ── Level data: dimensions & geometry ────────────────────────────────────
    /** Push-out vector computed by {@link #resolveCollision}. */
    // ── Entity state ─────────────────────────────────────────────────────────

    /**
     * Loads a level's tile set (.dat/.png/.tff), map (.map), triggers (.trg)
     * and sprite set from the given resource base names.
     */
    public void load(
            String mapBasePath,
            String frameBasePath,
            String animBasePath,
            int mapId) {
        // stepPath later compares laps against this value when setupSprite copies it into
        // lastIndex on level code 2.
        this.flagMask = mapId;
        this.alpha = 255;

        // Frame geometry and cell heights.
        int frameCount = 0;
        try {
            DataInputStream dis = GameCanvas.openResource(frameBasePath + ".dat");
            try {
                this.tileWidth = dis.readByte();
                this.tileHeight = dis.readByte();
                frameCount = dis.readShort();
                this.ability = new byte[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    this.ability[i] = dis.readByte();
                }
                int cellCount = dis.readShort();
                this.cellHeights = null;
                if (cellCount > 0) {
                    this.cellHeights = new short[cellCount];
                    for (int i = 0; i < cellCount; i++) {
                        // A signed byte times 4, so 5 becomes 20 and negative bytes give negative
                        // heights.
                        this.cellHeights[i] = (short) (dis.readByte() << 2);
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
                this.mapPixelW = dis.readShort();
                this.lapNumber = dis.readShort();
                this.blockCount = dis.readShort();
                this.bounceCount = dis.readShort();
                this.blockWidth = (short) (dis.readByte() & 0xff);
                this.blockHeight = (short) (dis.readByte() & 0xff);
                this.blockDepth = (short) (dis.readByte() & 0xff);
                this.anchorX = (short) (dis.readByte() & 0xff);

                // a single cell per block unless bit 0 of the flags is set
                this.active4 = (this.blockHeight & 1) != 0;
                if (!this.active4) {
                    this.blockDepth = 1;
                    this.anchorX = 1;
                }
                // Acts as a mask only when anchorX is a power of two. In single-cell mode both
                // rowMask and blockMaxX are 0.
                this.rowMask = (short) (this.anchorX - 1);
                this.blockMaxX = (short) (this.blockDepth - 1);
                this.anchorY = (short) FixedMath.bitsFor(this.blockDepth);
                this.boxHalfW = (short) (dis.readByte() & 0xff);
                this.boxHalfH = (short) (dis.readByte() & 0xff);
                // A boxHalfW of 0 throws ArithmeticException; the catch below then skips the rest
                // of the map file. Example: 40 * 2 / 8 = 10.
                this.flipFlags = (short) (this.mapPixelW * this.blockDepth / this.boxHalfW);
                this.cellShift = (short) FixedMath.bitsFor(this.boxHalfW);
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
                this.cursor = this.mapPixelW * this.blockDepth * this.tileWidth;
                this.bestTime2 = this.lapNumber * this.anchorX * this.tileHeight;
                this.bufferT = new int[this.blockWidth];
                // Layer blocks follow the mapPixelW * lapNumber grid bytes. With 40 x 30 the first
                // starts at 1200, and each block adds blockDepth * anchorX, e.g. 4. With 3 layers
                // idx ends at 1212, the tileData length.
                int idx = this.mapPixelW * this.lapNumber;
                for (int i = 0; i < this.blockWidth; i++) {
                    this.bufferT[i] = idx;
                    idx += this.blockDepth * this.anchorX;
                }

                // tile data
                this.tileData = new byte[idx];
                for (int i = 0; i < idx; i++) {
                    this.tileData[i] = dis.readByte();
                }

                // variable-length records; rowOffsets indexes into pathData
                int entryCount = dis.readShort();
                this.rowOffsets = new short[this.blockCount];
                this.pathData = new short[entryCount];
                for (int i = 0; i < entryCount; i++) {
                    this.pathData[i] = dis.readShort();
                }
                short off = 0;
                for (int i = 0; i < this.blockCount; i++) {
                    this.rowOffsets[i] = (short) off;
                    // Each record is two shorts, then two shorts per pair; the pair count is the
                    // low byte of the record's second short. With a count of 3, the next record
                    // starts 8 shorts later. Offsets are kept as shorts and wrap past 32767.
                    off += 2 + ((this.pathData[off + 1] & 0xff) << 1);
                }

                // records of five shorts per entry; actorLinks indexes into cellTable
                int shapeCount = dis.readShort();
                this.actorLinks = new short[this.bounceCount];
                this.cellTable = new short[shapeCount];
                for (int i = 0; i < shapeCount; i++) {
                    this.cellTable[i] = dis.readShort();
                }
                off = 0;
                for (int i = 0; i < this.bounceCount; i++) {
                    this.actorLinks[i] = (short) off;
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
            this.fontImage = GameCanvas.loadImage(atlasPath);
            // The whole atlas is copied first, so rows not listed in the .tff keep their original
            // pixels.
            g.drawImage(this.fontImage, 0, 0, 0);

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
                                g.drawImage(this.fontImage,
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
                // Only reached after the .tff has been read; if the steps above throw, image stays
                // the unprocessed atlas.
                this.fontImage = baked;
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
                Image spriteImg = GameCanvas.loadImage(animBasePath + ".png");
                String spriteDat = animBasePath + ".dat";
                this.parent.fontImage = spriteImg;
                this.parent.loadFrames(spriteDat);
                this.parent.shiftParticles(0, 0);
            }
            decodeScript();
            // The three arrays need at least 64 entries; otherwise the throw lands in the catch
            // and parent becomes null. Each slot links to the one below it and slot 0 ends the
            // chain with -1; cellValue 63 is the top.
            for (int i = 0; i < 64; i++) {
                this.cellSizes[i] = 0;
                this.cellData2[i] = (byte) (i - 1);
                this.children2[i] = null;
            }
            this.cellValue = 63;
            this.currentRow = -1;
            this.bonus = -1;
            this.cellTier = -1;
            this.cellSlot = -1;
        } catch (Throwable err) {
            this.parent = null;
        }

        // bestScore is the waypoint radius used by stepPath; tileWidth 16 gives 96, and 48 for the
        // cell sizes.
        bestScore = this.tileWidth * 6;
        cellW = this.tileWidth * 3;
        cellH = this.tileWidth * 3;
    }

    /**
     * Checks a position against the map bounds; when outside, computes the push-out
     * vector and, if the velocity points out of the map, bounces it.
     *
     * @return 0 when above the map without the wrap flag, 2 after a bounce, else 1
     */
    private final int resolveCollision(int[] vel, int[] inPos) {
        // The first array is treated as a position and the second as a velocity; the position is
        // divided by the scale to get map units.
        int sx = vel[0] / scaleX;
        int sy = vel[1] / scaleY;
        int halfW = this.cellTarget.cursor * scaleX;
        int halfH = this.cellTarget.bestTime2 * scaleY;
        int normalX = 0;
        int normalY = 0;
        int penX = 0;
        int penY = 0;

        // Vertical axis; above the map is only handled when flag 0x80 is set.
        if (sy < 0) {
            if ((flags2 & 0x80) == 0) {
                // Returns before pushOutX and pushOutY are written, so they keep their previous
                // values.
                return 0;
            }
            normalY = 256;
            penY = vel[1];
        } else if (sy > this.cellTarget.bestTime2 - 1) {
            normalY = -256;
            penY = vel[1] - halfH;
        }

        // Horizontal axis, left and right walls.
        if (sx < 0) {
            normalX = 256;
            penX = vel[0];
        } else if (sx > this.cellTarget.cursor - 1) {
            normalX = -256;
            penX = vel[0] - halfW;
        }

        // Push back along the normal — Q8 fixed point.
        int proj = -(penX >> 8) * normalX - (penY >> 8) * normalY;
        this.adjustX = ((proj + 1638) * normalX) / 256;
        this.adjustY = ((proj + 1638) * normalY) / 256;

        this.computeSlope();

        // Bounce only when the velocity heads out of the map.
        int vn = (normalX * inPos[0] + normalY * inPos[1]) / 256;
        if (vn < 0) {
            clampVelocity(inPos, normalX, normalY);
            reflectVelocity(inPos, vn, normalX, normalY);
            dampVelocity(inPos, normalX, normalY);
            return 2;
        }
        return 1;
    }

    /**
     * Places the auxiliary unit of the given slot, picks its animation and frame,
     * registers it and raises the attack counters.
     *
     * @return {@code true} always
     */
    public boolean spawnAttack(boolean teamRed, int layer, int width, int spawnX, int spawnY, int zLayer) {
        // Claim the slot and place it relative to the owner.
        GameScreen slot = this.auxUnits[layer];
        slot.place(spawnX, spawnY, this.owner.facing[0], this.owner.facing[1]);
        int targetId = -1;
        if (teamRed) {
            if (findActiveSection(zLayer) != -1)
                targetId = zLayer;
        }
        // -11 is the default; accelSpeed is read before this call increments it, so the first
        // spawn uses -11.
        int animAside = -11;

        boolean mirror = false;
        if (teamRed) {
            if (width == 15 || width == 12) {
                animAside = -12;
            } else if (width == 16 || width == 13) {
                animAside = -13;
            }
            if (width == 40) {
                mirror = true;
                animAside = -11;
            } else if (width == 41) {
                mirror = true;
                animAside = -12;
            }
        } else if ((flags2 & 0x80) != 0) {
            mirror = true;
            switch (this.accelSpeed) {
                case 1:
                    animAside = -12;
                    break;
                case 2:
                    animAside = -11;
                    break;
                default:
                    break;
            }
        } else {
            switch (this.accelSpeed) {
                case 1:
                    animAside = -12;
                    break;
                case 2:
                    animAside = -13;
                    break;
                default:
                    break;
            }
        }
        GameScreen unit = currentRacer();
        int suitId = unit.activeIndex;
        // The animation picks the suit: -11 uses activeIndex, -12 uses anchorY2 and -13 uses
        // boostedHp.
        switch (animAside) {
            case -12:
                suitId = unit.anchorY2;
                break;
            case -13:
                suitId = unit.boostedHp;
                break;
            default:
                break;
        }
        slot.setFrame(suitId);
        slot.setAction(animAside, targetId, 0, mirror);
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
     * Creates the owner's controller, picks its animation set for the current game
     * mode, places it on the track and applies the per-level flags.
     */
    public void setupSprite(GameScreen source) {
        this.owner = new GameScreen();
        cachedPreset = bonus2;
        if ((flags2 & 0x80) != 0) {
            // With flag 0x80 set, the preset index is offset by 6.
            cachedPreset += 6;
        }
        if (gameMode == 2) {
            if (source.camX != -1) {
                if (source.camX < GameScreen.flags3.length) {
                    // first use of this set unlocks it and makes it current
                    if (!GameScreen.flags3[source.camX]) {
                        GameScreen.flags3[source.camX] = true;
                        curAnim = source.camX;
                        curFrame = -1;
                        bonus2 = source.alpha;
                        cachedPreset = source.alpha;
                        if ((flags2 & 0x80) != 0) {
                            cachedPreset += 6;
                        }
                    }
                    this.owner.loadFrame(curAnim, curFrame, cachedPreset);
                } else {
                    cachedPreset = source.alpha;
                    this.owner.loadFrame(source.camX, -1, source.alpha);
                }
            } else {
                this.owner.loadFrame(curAnim, curFrame, cachedPreset);
            }
        } else if (gameMode == 1 || gameMode == 3) {
            if (gameMode == 3 && currentLevelCode() == 11) {
                cachedPreset = 2;
                this.owner.loadFrame(4, -1, 2);
            } else {
                // The low four bits of flags2 select the row starting from 1; a value of 0 gives
                // index -1 and throws.
                int n = (flags2 & 0xF) - 1;
                cachedPreset = GameScreen.animTimings[n][2];
                this.owner.loadFrame(GameScreen.animTimings[n][0], GameScreen.animTimings[n][1],
                        GameScreen.animTimings[n][2]);
            }
        }
        placeOnPath(this.owner, source.tileWidth);
        addEntity(this.owner);
        switch (currentLevelCode()) {
            case 0:
                this.owner.atEnd = true;
                return;
            case 2:
                this.owner.braking = true;
                this.owner.lastIndex = source.flagMask;
                break;
            case 4:
                if (currentRacer().accum == 2) {
                    this.owner.closed = true;
                    return;
                }
                break;
            case 5:
            case 8:
                this.owner.chasing = true;
                return;
            case 6:
                this.owner.dead = true;
                return;
            case 10:
                this.owner.braking = true;
                // Level code 10 caps the race at 3 laps, while code 2 uses the map id.
                this.owner.lastIndex = 3;
                return;
            default:
                break;
        }
    }

    /**
     * When the level code is 2, recomputes the race position of the owner and of
     * every opponent from laps done, waypoint index and {@code brakeInput}.
     */
    public void updateRanks() {
        if (currentLevelCode() == 2) {
            int plFrame = this.owner.frameIndex;
            int plBand = this.owner.brakeInput;
            // A finished owner (frameIndex -1) keeps its last rank; line 608 does the same for
            // each finished opponent.
            if (plFrame >= 0) {
                this.owner.minimapScale = 1;
                for (int i = 0; i < this.opponents.length; ++i) {
                    // Rank is 1 plus the number of racers ahead. An opponent is ahead with more
                    // laps done. On equal laps it is also ahead with a higher waypoint index, with
                    // a negative index, or with a smaller brakeInput (squared distance) at the
                    // same index. Equal distances leave neither ahead.
                    if (this.owner.lapsDone >= this.opponents[i].lapsDone) {
                        if (this.owner.lapsDone != this.opponents[i].lapsDone) {
                            continue;
                        }
                        int aiFrame = this.opponents[i].frameIndex;
                        if (aiFrame >= 0 && plFrame >= aiFrame
                                && (aiFrame != plFrame || this.opponents[i].brakeInput >= plBand)) {
                            continue;
                        }
                    }
                    this.owner.minimapScale++;
                }
            }
            for (int i = 0; i < this.opponents.length; ++i) {
                int aiFrame = this.opponents[i].frameIndex;
                if (aiFrame >= 0) {
                    this.opponents[i].minimapScale = 1;
                    if (this.opponents[i].lapsDone < this.owner.lapsDone
                            || this.opponents[i].lapsDone == this.owner.lapsDone
                            && (plFrame < 0 || aiFrame < plFrame
                            || plFrame == aiFrame && plBand < this.opponents[i].brakeInput)) {
                        this.opponents[i].minimapScale++;
                    }
                    for (int j = 0; j < this.opponents.length; ++j) {
                        if (i != j) {
                            if (this.opponents[i].lapsDone >= this.opponents[j].lapsDone) {
                                if (this.opponents[i].lapsDone != this.opponents[j].lapsDone) {
                                    continue;
                                }
                                int otherFrame = this.opponents[j].frameIndex;
                                if (otherFrame >= 0 && aiFrame >= otherFrame
                                        && (otherFrame != aiFrame
                                        || this.opponents[j].brakeInput >= this.opponents[i].brakeInput)) {
                                    continue;
                                }
                            }
                            this.opponents[i].minimapScale++;
                        }
                    }
                }
            }
        }
    }

    public final void stepPath(int viewportColumns){
        int section=findActiveSection(viewportColumns);
        if(section==-1){return;}
        boolean advanced=false;
        if(this.frameIndex>=0&&isWithinRadius(viewportColumns,this.frameIndex,bestScore)){
            int len=getActiveProperty(findActiveSection(viewportColumns));
            // Passing the last waypoint starts the next lap at index 0. Once lapsDone reaches
            // lastIndex, frameIndex becomes -1, and the check above stops any further advance.
            if(++this.frameIndex>=len){
                int nw;
                if(this.lapsDone>=this.lastIndex)
                    nw=-1;
                else{
                    this.lapsDone++;
                    nw=0;
                }
                this.frameIndex=nw;
                if(currentLevelCode()==10){
                    int time=GameCanvas.getGameTime()-startTime;
                    // alarmLevel holds the best lap time; 0 means none recorded yet, so the first
                    // lap always sets it.
                    if(time<this.alarmLevel||this.alarmLevel==0){
                        this.alarmLevel=time;
                    }
                    refreshStamp();
                }
            }
            advanced=true;
        }
        int waypoint=this.frameIndex;
        if(waypoint>=0){
            // The squared distance to the next waypoint breaks ties between racers on the same lap
            // and waypoint in updateRanks.
            this.brakeInput=distanceSquared(viewportColumns,waypoint);
        }
        boolean back;
        if(!advanced){
            // count follows the nearest waypoint; it only moves once the racer leaves its radius.
            // It tries the previous index before the next one.
            if(isWithinRadius(viewportColumns,this.count,bestScore)){
                return;
            }
            int prev;
            int next;
            // the first and the last index step one further
            if(this.count==0){
                prev=prevIndex(viewportColumns,this.count)-1;
                next=nextIndex(viewportColumns,this.count);
            }else if(this.count!=getActiveProperty(section)-1){
                prev=prevIndex(viewportColumns,this.count);
                next=nextIndex(viewportColumns,this.count);
            }else{
                prev=prevIndex(viewportColumns,this.count);
                next=nextIndex(viewportColumns,this.count)+1;
            }
            if(isWithinRadius(viewportColumns,prev,bestScore)){
                this.count=prev;
                back=true;
            }else if(isWithinRadius(viewportColumns,next,bestScore)){
                this.count=next;
                back=false;
            }else{
                return;
            }
        }else{
            this.count=prevIndex(viewportColumns,waypoint);
            back=false;
        }
        // hasMinimap is true only when count just moved backward along the path.
        this.hasMinimap=back;
    }

            public final void updateAnimation(){
            int x1=this.bounds[10];
            int y1=this.bounds[11];
            int x2=this.bounds[8];
            int y2=this.bounds[9];
            if(!this.active3){
                return;
            }
            int gameTime=GameCanvas.getGameTime();
            //step colour fades
            if(gameTime-this.doorCount>200){
                this.doorCount=GameCanvas.getGameTime();
                for(int i=0;i<20;i++){
                    if(this.fadingOut[i]){
                        switch(this.fadeStage[i]){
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
            if(this.animating2){
                if(!this.drawn){
                    // Updated on every call, even when the 200-unit throttle returns early.
                    this.bonusA=GameCanvas.getFrameCount();
                    if(GameCanvas.getGameTime()-this.anchorY2<=200){
                        return;
                    }
                    this.anchorY2=GameCanvas.getGameTime();
                    // Without dirty, the previous points are reset to the current ones, so both
                    // segments have zero length.
                    if(!this.dirty){
                        this.bufferS[0]=x1;
                        this.bufferT[0]=y1;
                        this.bufferS[1]=x2;
                        this.bufferT[1]=y2;
                    }
                    if((this.accum&7)!=0){
                        setSegment(this.bufferS[0],this.bufferT[0],x1,y1,0,this.accum&7);
                        setSegment(this.bufferS[1],this.bufferT[1],x2,y2,1,this.accum&7);
                        this.gateCount+=2;
                        // Steps by 2 through 0..18; 18 + 2 exceeds 18 and wraps to 0.
                        if(this.gateCount>18){
                            this.gateCount=0;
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
}
