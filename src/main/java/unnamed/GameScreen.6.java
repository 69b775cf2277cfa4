package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class GameScreen {

    /**
     * This writes endpoints into rows gateCount and gateCount + 1 of column idx, so those arrays
     * need gateCount + 2 rows. Types other than 2 or 4 get black, and fadingOut is set only when
     * not airborne.
     */
    private final void setSegment(int x0, int y0, int x1, int y1, int idx, int type) {
        dirty = true;
        leftSkid[gateCount][idx] = x0;
        pairsB[gateCount][idx] = y0;
        leftSkid[gateCount + 1][idx] = x1;
        pairsB[gateCount + 1][idx] = y1;
        fadeStage[gateCount] = type;
        switch (type) {
            case 2:
                colorTable[gateCount][0] = 162;
                colorTable[gateCount][1] = 150;
                colorTable[gateCount][2] = 121;
                break;
            case 4:
                colorTable[gateCount][0] = 255;
                colorTable[gateCount][1] = 180;
                colorTable[gateCount][2] = 100;
                break;
            default:
                colorTable[gateCount][0] = 0;
                colorTable[gateCount][1] = 0;
                colorTable[gateCount][2] = 0;
                break;
        }

        fadingOut[gateCount] = !airborne;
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
        // Positions are divided by scaleX/scaleY from updateState. With scaleX 1024, x1 = 204800
        // gives cx1 = 200.
        int cx1 = x1 / scaleX;
        int cy1 = y1 / scaleY;
        int cx2 = x2 / scaleX;
        int cy2 = y2 / scaleY;
        int h = cy1 - cy2;
        int w = cx1 - cx2;
        int az = FixedMath.abs(w);
        int bz = FixedMath.abs(h);
        int[] out;
        // When both deltas are under half a tile, this returns a single sample at the first point.
        if (az < current2.tileWidth / 2 && bz < current2.tileHeight / 2) {
            out = new int[3];
            out[0] = !current2.active4 ? current2.tileIdAt(cx1, cy1) : current2.tileValueAt(cx1, cy1);
            out[1] = cx1;
            out[2] = cy1;
        } else if (az < bz) {
            // A walk spanning bz 100 with tileHeight 32 takes 100/32 + 2 = 5 samples. Here bz >
            // az, so h is nonzero.
            int steps = bz / current2.tileHeight + 2;
            out = new int[steps * 3];
            for (int i = 0; i < steps; i++) {
                out[i * 3] = !current2.active4 ? current2.tileIdAt(cx2, cy2) : current2.tileValueAt(cx2, cy2);
                out[i * 3 + 1] = cx2;
                out[i * 3 + 2] = cy2;
                cy2 += current2.tileHeight;
                cx2 += w * current2.tileWidth / h;
            }
        } else {
            int steps = az / current2.tileWidth + 2;
            out = new int[steps * 3];
            for (int i = 0; i < steps; i++) {
                out[i * 3] = !current2.active4 ? current2.tileIdAt(cx2, cy2) : current2.tileValueAt(cx2, cy2);
                out[i * 3 + 1] = cx2;
                out[i * 3 + 2] = cy2;
                cx2 += current2.tileWidth;
                cy2 += h * current2.tileWidth / w;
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
        int ty = ammo + (screenHeight >> 4) - 0;
        int pid = s - 1;
        // Without hud, text is centered even when side is nonzero.
        if (hud == null || side == 0) {
            GameCanvas.showCenteredText(
                    GameCanvas.getText(textId), messageX, ammo + (screenHeight >> 2), baseX, 2000);
            return;
        }
        int fw = hud.frameHeight(pid) + 1;
        // A negative side puts the portrait at the right end of the text width. Otherwise the text
        // is shifted right by the portrait width.
        int px = side < 0 ? tw - fw : 0;
        GameCanvas.showTextBox(GameCanvas.getText(textId), pad, ty, tw, 1, side < 0 ? 0 : fw, 0, tw - fw, 2000);
        GameCanvas.showPopup(pid, px, 0);
    }

    public int findFrameAt(GameScreen cursor2) {
        int bestDist = FixedMath.sqrt(FixedMath.sqrt(655360));
        int bestIdx = -1;

        // This scans backward from frameIndex2 - 1 and stops at the first distance rise, so it
        // returns the nearest local minimum from the end. The result is -1 when nothing beats the
        // start value.
        for (int i = frameIndex2 - 1; i >= 0; --i) {
            int elx = cellOrder[i * 2] - cursor2.getCenterY();
            int nosePX = cursor2.getCenterX();
            int dist = (FixedMath.sqrt(cellOrder[i * 2 + 1] + elx - nosePX));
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
            actor.timer -= activeIndex;
        }
        if (actor.timer < 0) {
            actor.timer = 0;
            if (!actor.isIdle()) {
                // last cell before the first one that is in bounds
                int tid = -1;
                // tid stays -1 when cell 0 is already in bounds or there are no cells.
                for (int i = 0; i < frameIndex2; ++i) {
                    if (inBounds(cellOrder[i * 2], cellOrder[i * 2 + 1], 15)) {
                        break;
                    }
                    tid = i;
                }
                if (tid != -1) actor.setTarget(-2, tid);
            }
        }
        if (looping) {
            if (actor.timer == -1) actor.timer = 0;
            actor.setAnim(-2, actor.timer);
        }
    }

    public boolean selectByName(String name) {
        int selId = -1;
        GameScreen src = buttonSheet;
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

        GameScreen sub = buttonSheet.getChild(activeIndex);
        alpha = now + sub.anchorY2;
        int mode = sub.alpha;
        int tiles = sub.bufferT.length;
        ++frameIndex2;
        ++camX;

        boolean done = frameIndex2 >= tiles;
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
        if (isActive) return;
        boolean hard = animating && cornered;
        if (accelerating || hard) return;
        if (mode == 1 || mode == 4) animating = true;
        // For example, accelSpeed 50 and force 10 add 50*10/25 = 20.
        altitude += accelSpeed * force / 25;
        if (!isPassed(altitude)) animating2 = true;
    }

    public final void applyDrag(int delta) {
        resetState();
        // ratio is 256 at altitude 1000 and 128 at altitude anchorYAlt, so anchorYAlt must differ
        // from 1000. With anchorYAlt 3000 and altitude 2000, ratio is 128 + 1000*128/2000 = 192.
        int ratio = 128 + (anchorYAlt - altitude) * 128 / (anchorYAlt - 1000);
        altitude -= cellTimer * delta / 25 * ratio / 128;
        isPassed(altitude);
        animating = false;
        // Below 200, altitude snaps to 0 and motion stops.
        if (altitude < 200) {
            altitude = 0;
            animating2 = false;
            return;
        }
        animating2 = true;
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
        isPassed(altitude);
        if (altitude > 200) animating2 = true;
        finishMove();
        animating = false;
    }

    public void handleCommand(int code) {
        // Each code is tested on its own. Toggles flip on every call.
        if (code == 9464) actionPending = true;
        if (code == 3384) active4 = true;
        if (code == 6272) caught = !caught;
        if (code == 2677) bulletCount = 100;
        if (code == 3739) accelerating = !accelerating;
        if (code == 4278 && owner != null) owner.enabled = !owner.enabled;
        if (code == 6226) cameraFrozen = !cameraFrozen;
        if (code == 7226) pickFocusNode(opponents);
        if (code == 9999) pickFocusNode(auxUnits);
        if (code == 7777) pickFocusNode(cellSprites);
    }

    public void startGame() {
        GameCanvas.clearDialog();
        actionPending = false;
        active4 = false;
        accelSpeed = 0;
        cellTimer = 0;
        releaseResources();
        current2.decodeScript();
        GameScreen owner = currentRacer();
        setupSprite(owner);
        follow(owner);
        loadOpponents(owner);
        if (gameMode == 2 || (gameMode == 3 && currentLevelCode() == 11)) {
            updateTransform(6);
        }
        GameCanvas.setTopBottomIds(42, 1000);
        bulletCount = alpha;
        resetState2();
        if (gameState == 1) counter = 1;
        camX = 42;
        bonus = 1000;
    }

    public void loadAssets() {
        // Arrows are optional: a failed load leaves activeMap null. The hud load has no catch, so
        // its failures propagate.
        if (activeMap == null) {
            try {
                Image img = GameCanvas.loadImage("arrows.png");
                activeMap = new GameScreen(false, false, false, false, false, false, false, false, false, false);
                activeMap.fontImage = img;
                activeMap.loadFrames("arrows.dat");
                activeMap.shiftParticles(0, 0);
                activeMap.enabled = false;
            } catch (Throwable e) {
                activeMap = null;
            }
        }
        if (GameCanvas.loadingImage == null) GameCanvas.loadingImage = GameCanvas.loadImage("logo.png");
        if (hud == null) {
            hud = new GameScreen(false, false, false, false, false, false, false, false, false, false);
            hud.fontImage = GameCanvas.loadImage("portraits.png");
            hud.loadFrames("portraits.dat");
            hud.shiftParticles(hud.camX / 2, hud.activeIndex / 2);
        }
        // activeCity is rebuilt on every call. A failure leaves it null.
        try {
            activeCity = new GameScreen(false, false, false, false, false, false, false, false, false, false);
            initState(GameCanvas.lastMusic);
            activeCity.loadFrames("bs.dat");
        } catch (Throwable e) {
            activeCity = null;
        }
        // centerImage and buttonSheet are cleared together. selectByName needs buttonSheet
        // non-null.
        try {
            centerImage = GameCanvas.loadImage("mback.png");
            buttonSheet = new GameScreen(false, false, false, false, false, false, false, false, false, false);
            Image selImg = GameCanvas.loadImage("msel.png");
            buttonSheet.fontImage = selImg;
            buttonSheet.loadFrames("msel.dat");
        } catch (Throwable e) {
            centerImage = null;
            buttonSheet = null;
        }
        background = GameCanvas.loadImage("portraitsbackground.png");
        fontImage = GameCanvas.loadImage("newscaster.png");
    }

    // Runs one loading step per call; returns true once loading is complete.
    public boolean updateState() {
        // Collecting before and after each step frees memory between heavy loads.
        System.gc();
        GameScreen player = currentRacer();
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
                int flags = flags2;
                int pk = getActiveState() == 0 ? currentRacer().baseY : -1;

                // Bit 0x80 picks a city map and the low four bits hold a 1-based index. For
                // example, flags 0x82 gives ci 2 ("santafe") and flags 0x03 gives ai 6 ("SFint").
                // A low nibble of 0 gives a negative index and throws.
                if ((flags & 0x80) != 0) {
                    int ci = ((flags & 0x0F) - 1) * 2;
                    current2.load(cityNames[ci], cityNames[ci], "iso_spr", pk);
                    fixedScaleY = fixedScaleX = 32768;
                } else {
                    int ai = ((flags & 0x0F) - 1) * 3;
                    current2.load(assetNames[ai], "Int", "int_spr", pk);
                    fixedScaleX = 65536;
                    fixedScaleY = 65536;
                }
                camLagX = 0;
                camLagY = 0;
                // This must follow load, because tileWidth and tileHeight come from the loaded
                // map. With fixedScaleX 65536 and tileWidth 64, scaleX is 1024.
                scaleX = fixedScaleX / current2.tileWidth;
                scaleY = fixedScaleY / current2.tileHeight;
                GameCanvas.setProgress(20);
                break;
            }
            case 5:
                GameCanvas.initSlots();
                setupSprite(player);
                GameCanvas.setProgress(40);
                break;

            case 7: {
                parent = new GameScreen(false, false, false, false, false, false, false, false, false, false);
                parent.fontImage = GameCanvas.loadImage("dash.png");
                parent.loadFrames("dash.dat");

                if ((flags2 & 0x80) != 0) {
                    buttonSheet = new GameScreen(false, false, false, false, false, false, false, false, false, false);
                    buttonSheet.loadSprites("arrowsign.ani", "arrowsign.png", "arrowsign.dat");
                    buttonSheet.shiftParticles(buttonSheet.camX / 2, buttonSheet.activeIndex);
                    // The copy is built from buttonSheet and shows its "arrow" animation.
                    arrowCopy = new GameScreen(buttonSheet);
                    arrowCopy.selectByName("arrow");
                }
                GameCanvas.setProgress(50);
                break;
            }
            case 9:
                follow(player);
                GameCanvas.setProgress(60);
                break;

            case 11:
                // player is checked here before loading opponents.
                if ((gameMode == 1 || gameMode == 2 || gameMode == 3) && player != null) {
                    loadOpponents(player);
                }
                GameCanvas.setProgress(70);
                break;

            case 13:
                if (gameMode == 2 || (gameMode == 3 && currentLevelCode() != 10)) {
                    updateTransform(6);
                }
                GameCanvas.setProgress(80);
                break;

            case 15: {
                try {
                    activeScreen = new GameScreen(false, false, false, false, false, false, false, false, false, false);
                    activeScreen.loadSprites("nitro.ani", "nitro.png", "nitro.dat");
                    activeScreen.shiftParticles(activeScreen.camX / 2, activeScreen.activeIndex / 2);

                    // Each copy selects one child of the nitro sheet by label. On any failure,
                    // both activeScreen and allSprites become null.
                    int n = activeScreen.children.length;
                    allSprites = new GameScreen[n];
                    for (int i = 0; i < n; ++i) {
                        allSprites[i] = new GameScreen(activeScreen);
                        allSprites[i].selectByName(activeScreen.getChild(i).label);
                    }
                } catch (Throwable e) {
                    activeScreen = null;
                    allSprites = null;
                }
                // frameIndex3 comes from the dash sheet built at step 7, so that step must run
                // first.
                frameIndex3 = parent.frameWidth(16);
                screenWidth = GameCanvas.screenWidth;
                // The play area excludes the dash strip. At 240x320 with a 40-pixel dash:
                // screenHeight 280, edgeMargin 120, cooldown 140, barBottom 320, centerY 180,
                // baseX 210.
                screenHeight = GameCanvas.screenHeight - 0 - frameIndex3;
                edgeMargin = screenWidth >> 1;
                cooldown = screenHeight >> 1;
                ammo = frameIndex3;
                barBottom = ammo + screenHeight;
                messageX = 0 + edgeMargin;
                centerY = ammo + cooldown;
                baseX = screenWidth - (screenWidth >> 3);
                GameCanvas.setProgress(90);
                break;
            }
            case 17: {
                if (current2 != null) {
                    // For currentRow 4 with other accum values, the previous portraitId is kept.
                    switch (player.currentRow) {
                        case 0x2: portraitId = 0x6; break;
                        case 0x3: portraitId = 0xa; break;
                        case 0x4: {
                            switch (player.accum) {
                                case 0x1: portraitId = 0xa; break;
                                case 0x2: portraitId = 0xb; break;
                                default: break;
                            }
                            break;
                        }
                        case 0x5: portraitId = 0x3; break;
                        case 0x6: portraitId = 0x7; break;
                        case 0x8: portraitId = 0x1; break;
                        case 0x9: portraitId = 0x2; break;
                        default: portraitId = 0;
                    }
                    if (portraitId != 0) {
                        background2 = Image.createImage(38, 38);
                        // This places a 38x38 box inset by width/38 from the right. At width 240,
                        // 240 - 6 - 38 = 196.
                        overlayX = 0 + (screenWidth - (screenWidth / 38)) - 38;
                        buttonCount = barBottom - (screenHeight / 38) - 38 + 0;
                    }
                }

                resetState2();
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
}
