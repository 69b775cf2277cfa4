package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class

    GameScreen

{

    /**
     * Draws one frame in layers: the tile map, route markers, effects and actors, the upper map
     * layer, the dashboard, timers and counters, and finally dialogs.
     */
    public void draw(Graphics rectHUD) {
        rectHUD.setColor(0);

        if (current2 != null) {
            GameScreen environment4 = current2;
            if (environment4.fontImage != null) {
                if (!environment4.active4) {
                    // Plain tile map: one byte per tile, the tile image strip is indexed vertically
                    int firstCol = environment4.camX / environment4.tileWidth;
                    // One extra column covers the partly visible tile on the right. The clamp
                    // keeps reads inside the map, which is mapPixelW tiles wide and lapNumber
                    // tiles high.
                    int lastCol = firstCol + screenWidth / environment4.tileWidth + 1;
                    if (lastCol > environment4.mapPixelW - 1) {
                        lastCol = environment4.mapPixelW - 1;
                    }
                    int row = environment4.baseY / environment4.tileHeight;
                    int lastRow = row + screenHeight / environment4.tileHeight + 1;
                    if (lastRow > environment4.lapNumber - 1) {
                        lastRow = environment4.lapNumber - 1;
                    }
                    // This offset is zero or negative, so the first column starts partly off
                    // screen. For example, tileWidth 16 and camX 40 give firstCol 2 and startX -8.
                    int startX = 0 - environment4.camX % environment4.tileWidth;
                    int drawY = ammo - environment4.baseY % environment4.tileHeight;
                    while (row <= lastRow) {
                        int col = firstCol;
                        int rowOffset = row * environment4.mapPixelW;
                        int drawX = startX;
                        while (col <= lastCol) {
                            int tile = environment4.tileData[rowOffset + col] & 0xff;
                            GameCanvas.setClipRect(rectHUD, drawX, drawY, environment4.tileWidth, environment4.tileHeight);
                            // The tile image is one vertical strip. Clipping to a single cell and
                            // shifting the strip up by tile * tileHeight shows only that tile.
                            // Anchor 20 is TOP | LEFT.
                            rectHUD.drawImage(environment4.fontImage, drawX, drawY - tile * environment4.tileHeight, 20);
                            col++;
                            drawX += environment4.tileWidth;
                        }
                        row++;
                        drawY += environment4.tileHeight;
                    }
                } else {
                    // Block map: the map holds block indices, each block is a small grid of tiles
                    int firstCol = environment4.camX / environment4.tileWidth;
                    int lastCol = firstCol + screenWidth / environment4.tileWidth + 1;
                    // In a block map the width in tiles is mapPixelW * blockDepth and the height
                    // is lapNumber * anchorX.
                    if (lastCol > environment4.mapPixelW * environment4.blockDepth - 1) {
                        lastCol = environment4.mapPixelW * environment4.blockDepth - 1;
                    }
                    int row = environment4.baseY / environment4.tileHeight;
                    int lastRow = row + screenHeight / environment4.tileHeight + 1;
                    if (lastRow > environment4.lapNumber * environment4.anchorX - 1) {
                        lastRow = environment4.lapNumber * environment4.anchorX - 1;
                    }
                    int startX = 0 - environment4.camX % environment4.tileWidth;
                    int drawY = ammo - environment4.baseY % environment4.tileHeight;
                    for (; row <= lastRow; row++) {
                        int drawX = startX;
                        int blockRowOffset = (row >> environment4.anchorY) * environment4.mapPixelW;
                        // blockDepth is the width of one block in tiles, so this is the offset of
                        // the tile row inside the block's grid.
                        int tileRowOffset = (row & environment4.rowMask) * environment4.blockDepth;
                        for (int col = firstCol; col <= lastCol; col++) {
                            byte block = environment4.tileData[blockRowOffset + (col >> environment4.anchorY)];
                            // Each block covers a square of tiles: rows and columns are both
                            // shifted by anchorY, and columnMask and rowMask pick the tile inside
                            // the block. For example, with anchorY 2, columnMask 3 and blockDepth
                            // 4, column 9 falls in block column 2 at tile column 1. bufferT[block]
                            // gives where that block's tile grid starts in tileData.
                            int tile = environment4.tileData[environment4.bufferT[block] + tileRowOffset
                                    + (col & environment4.blockMaxX)] & 0xff;
                            GameCanvas.setClipRect(rectHUD, drawX, drawY, environment4.tileWidth, environment4.tileHeight);
                            rectHUD.drawImage(environment4.fontImage, drawX, drawY - tile * environment4.tileHeight, 20);
                            drawX += environment4.tileWidth;
                        }
                        drawY += environment4.tileHeight;
                    }
                }
            }
            // The tile loops leave the clip set to the last cell, so it is reset to the full
            // screen before the layer is painted.
            GameCanvas.setClipRect(rectHUD, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            environment4.paintLayer(rectHUD, 0);
        }

        int levelCode = currentLevelCode();
        if (levelCode == 5 || levelCode == 8) {
            GameScreen racee = currentRacer();
            int section = current2.findSectionByType(racee.routeId);
            if (section != -1 && buttonSheet != null) {
                int pointCount = current2.getPathLength(section);
                rectHUD.setColor(0xFF0000);
                switch (racee.contactCount) {
                    case 1:
                        // Mode 1 only ever marks waypoint 0, and only until it is checked.
                        if (owner.checkpointPassed != null && !owner.checkpointPassed[0]) {
                            int x = getPointX(section, 0);
                            int y = getPointY(section, 0);
                            buttonSheet.drawSpriteAt(rectHUD, 0, x, y, false);
                            arrowCopy.setPosition(x, y);
                            arrowCopy.drawDebug(rectHUD);
                        }
                        break;
                    case 2:
                        // owner.checkpoints must have at least pointCount entries, because the
                        // path length, not the array length, bounds these loops.
                        if (owner.checkpointPassed != null) {
                            // Only the first unchecked waypoint is marked
                            for (int i = 0; i < pointCount; i++) {
                                if (!owner.checkpointPassed[i]) {
                                    int x = getPointX(section, i);
                                    int y = getPointY(section, i);
                                    buttonSheet.drawSpriteAt(rectHUD, 0, x, y, false);
                                    arrowCopy.setPosition(x, y);
                                    arrowCopy.drawDebug(rectHUD);
                                    break;
                                }
                            }
                        }
                        break;
                    case 3:
                        if (owner.checkpointPassed != null) {
                            // Unlike modes 2 and the default, mode 3 marks every unchecked
                            // waypoint, not only the first.
                            for (int i = 0; i < pointCount; i++) {
                                if (!owner.checkpointPassed[i]) {
                                    int x = getPointX(section, i);
                                    int y = getPointY(section, i);
                                    buttonSheet.drawSpriteAt(rectHUD, 0, x, y, false);
                                    arrowCopy.setPosition(x, y);
                                    arrowCopy.drawDebug(rectHUD);
                                }
                            }
                        }
                        break;
                    default:
                        if (owner.checkpointPassed != null) {
                            for (int i = 0; i < pointCount; i++) {
                                if (!owner.checkpointPassed[i]) {
                                    int x = getPointX(section, i);
                                    int y = getPointY(section, i);
                                    buttonSheet.drawSpriteAt(rectHUD, 0, x, y, false);
                                    arrowCopy.setPosition(x, y);
                                    arrowCopy.drawDebug(rectHUD);
                                    break;
                                }
                            }
                        }
                        break;
                }
            }
        }
        // Mode 6 marks every point of the route, whether or not it has been checked.
        if (buttonSheet != null && currentLevelCode() == 6) {
            GameScreen racee = currentRacer();
            int section = current2.findSectionByType(racee.routeId);
            if (section != -1) {
                int pointCount = current2.getPathLength(section);
                rectHUD.setColor(0xFF0000);
                for (int i = 0; i < pointCount; i++) {
                    int x = getPointX(section, i);
                    int y = getPointY(section, i);
                    buttonSheet.drawSpriteAt(rectHUD, 0, x, y, false);
                    arrowCopy.setPosition(x, y);
                    arrowCopy.drawDebug(rectHUD);
                }
            }
        }

        // Mode 3 with tileHeight 2 marks each opponent's final path point.
        if (currentLevelCode() == 3 && currentRacer().tileHeight == 2) {
            for (int i = 0; i < opponents.length; i++) {
                int section = current2.findSectionByType(opponents[i].routeId);
                if (section != -1 && buttonSheet != null) {
                    int pointCount = current2.getPathLength(section);
                    rectHUD.setColor(0xFF0000);
                    int x = getPointX(section, pointCount - 1);
                    int y = getPointY(section, pointCount - 1);
                    buttonSheet.drawSpriteAt(rectHUD, 0, x, y, false);
                    arrowCopy.setPosition(x, y);
                    arrowCopy.drawDebug(rectHUD);
                }
            }
        }

        if (buttonSheet != null && currentLevelCode() == 4) {
            GameScreen racee = currentRacer();
            // Mode 4 marks the first route point only while accum is 2.
            if (currentRacer().accum == 2) {
                int section = current2.findSectionByType(racee.routeId);
                if (section != -1) {
                    rectHUD.setColor(0xFF0000);
                    int x = getPointX(section, 0);
                    int y = getPointY(section, 0);
                    buttonSheet.drawSpriteAt(rectHUD, 0, x, y, false);
                    arrowCopy.setPosition(x, y);
                    arrowCopy.drawDebug(rectHUD);
                }
            }
        }

        // Dust and tyre smoke are drawn before the cars so they appear underneath. Sparks and hood
        // smoke come after the player and appear on top.
        drawGroup(rectHUD, "dust");
        drawGroup(rectHUD, "tyresmoke");

        if (cellSprites != null) {
            for (int i = 0; i < cellSprites.length; i++) {
                if (cellSprites[i].isVisible()) {
                    cellSprites[i].paint(rectHUD);
                }
            }
        }
        if (auxUnits != null) {
            for (int i = 0; i < auxUnits.length; i++) {
                if (auxUnits[i].isVisible()) {
                    auxUnits[i].paint(rectHUD);
                }
            }
        }
        if (opponents != null) {
            for (int i = 0; i < opponents.length; i++) {
                if (opponents[i].isVisible()) {
                    opponents[i].paint(rectHUD);
                }
            }
        }

        GameScreen map = current2;
        if (gameState == 5 && GameCanvas.menuScreen.auxUnits != null && GameCanvas.menuScreen.auxUnits[0] != null) {
            // barPercents holds x,y pairs here, so it needs 2 * routeId entries.
            for (int i = 0; i < map.routeId; i++) {
                int pair = 2 * i;
                int x = toScreenX(map.barPercents[pair + 0]);
                int y = toScreenY(map.barPercents[pair + 1]);
                GameCanvas.menuScreen.auxUnits[0].paintAt(rectHUD, x, y);
            }
        }
        owner.paint(rectHUD);

        if (gameState == 10 && arrowCopy != null) {
            arrowCopy.setPosition(toScreenX(owner.getX()), toScreenY(owner.getY()));
            arrowCopy.drawDebug(rectHUD);
        }

        drawGroup(rectHUD, "sparks");
        drawGroup(rectHUD, "hoodsmoke");

        boolean showOverlay = gameState == 11 || gameState == 10;
        if (current2 != null) {
            GameCanvas.setClipRect(rectHUD, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Layer 2 is painted after every actor, so it covers them. The overlay image is then
            // drawn over it in states 10 and 11.
            current2.paintLayer(rectHUD, 2);
            if (showOverlay && background2 != null) {
                rectHUD.drawImage(background2, overlayX, buttonCount, 0);
            }
        }

        int shownRpm = owner.baseValue;
        // Negative rpm is clamped so the needle never turns past its zero stop.
        if (shownRpm < 0) {
            shownRpm = 0;
        }
        if (parent != null) {
            rectHUD.setColor(0);
            // The black strip frameIndex3 pixels high is filled first so the dial and panel are
            // drawn on a cleared top bar.
            rectHUD.fillRect(0, 0, GameCanvas.screenWidth, frameIndex3);

            int dialExtent = parent.frameWidth(0);
            int dialSpan = parent.frameHeight(0);
            int panelExtent = parent.frameWidth(16);
            int panelSpan = parent.frameHeight(16);
            int dialLeft = (GameCanvas.screenWidth - panelSpan) / 2;
            int needleLength = dialExtent / 2;

            parent.drawSpriteAt(rectHUD, 0, dialLeft - dialSpan / 2 - parent.actorLinks[0], 0 - parent.cellTable[0], false);

            // Rev counter: needle angle runs from 225 degrees down by 265 degrees at full revs
            int pivotX = dialLeft - parent.actorLinks[0] / 2;
            // Needle angle goes from 225 degrees at 0 rpm down to -40 degrees at maxRpm, and
            // maxRpm must not be zero. For example, rpm 3000 with maxRpm 6000 gives 225 - 132 = 93
            // degrees.
            int needleAngle = 225 - shownRpm * 265 / owner.maxRpm;
            // Trig values are scaled by 256. Screen y grows downward, so sin is subtracted. These
            // first two lines mark the 225 and -40 end stops of the scale.
            int endX = FixedMath.cos(225) * needleLength / 256 + pivotX;
            int pivotY = panelExtent / 2;
            int endY = pivotY - FixedMath.sin(225) * needleLength / 256;
            rectHUD.setColor(255);
            rectHUD.drawLine(pivotX, pivotY, endX, endY);

            endX = FixedMath.cos(-40) * needleLength / 256 + pivotX;
            endY = pivotY - FixedMath.sin(-40) * needleLength / 256;
            rectHUD.setColor(0xFF0000);
            rectHUD.drawLine(pivotX, pivotY, endX, endY);

            endX = FixedMath.cos(needleAngle) * needleLength / 256 + pivotX;
            endY = pivotY - FixedMath.sin(needleAngle) * needleLength / 256;
            rectHUD.setColor(0xFFFFFF);
            rectHUD.drawLine(pivotX, pivotY, endX, endY);

            int panelX = GameCanvas.screenWidth - panelSpan / 2 - panelSpan / 2;
            parent.drawSpriteAt(rectHUD, 16, panelX, panelExtent / 2 - panelExtent / 2, false);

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
            if (owner.gear == 3) {
                gearFrame = 4;
            } else if (owner.gear == 2) {
                gearFrame = 3;
            } else if (owner.gear == 1) {
                gearFrame = 2;
            } else {
                gearFrame = 1;
            }
            int nextX = iconX + (gap + iconWidth);
            parent.drawSpriteAt(rectHUD, gearFrame, iconX - iconWidth / 2, iconY - iconHeight / 2, false);

            int driveFrame;
            if (owner.gear > 0) {
                driveFrame = 6;
            } else {
                driveFrame = 5;
            }
            parent.drawSpriteAt(rectHUD, driveFrame, nextX - iconWidth / 2, iconY - iconHeight / 2, false);

            // Status icon bases are three frames apart (7, 10, 13). A normalizeState result above
            // 2 would therefore show the next icon's frames.
            int firstFrame = 7 + normalizeState(owner.firstIconState);
            nextX += gap + iconWidth;
            parent.drawSpriteAt(rectHUD, firstFrame, nextX - iconWidth / 2, iconY - iconHeight / 2, false);

            int secondFrame = 10 + normalizeState(owner.secondIconState);
            nextX += gap + iconWidth;
            parent.drawSpriteAt(rectHUD, secondFrame, nextX - iconWidth / 2, iconY - iconHeight / 2, false);

            int thirdFrame = 13 + normalizeState(owner.thirdIconState);
            parent.drawSpriteAt(rectHUD, thirdFrame, nextX + (gap + iconWidth) - iconWidth / 2, iconY - iconHeight / 2,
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
                    int barTop = ammo + 5;
                    int barEnd = barBottom - 5;
                    int barLength = barEnd - barTop;
                    int markerX = barX - 2;

                    rectHUD.setColor(0);
                    rectHUD.drawLine(barX, barTop, barX, barEnd);
                    rectHUD.fillRect(markerX, barTop - 2, 5, 5);
                    rectHUD.fillRect(markerX, barEnd - 2, 5, 5);

                    if ((mode == 11 || mode == 1) && opponents != null) {
                        for (int i = 0; i < opponents.length; i++) {
                            if (!opponents[i].atGoal) {
                                // The long cast keeps 100 * distance from overflowing an int.
                                // Opponent percentages are not clamped, and finishY must differ
                                // from startY.
                                int percent = (int) ((long) 100 * (opponents[i].getY() - startY) / (finishY - startY));
                                rectHUD.setColor(0xFF0000);
                                // The 5x5 marker is drawn 2 pixels up so its centre sits on the
                                // bar position.
                                int markerY = barTop + percent * barLength / 100 - 2;
                                rectHUD.fillRect(markerX, markerY, 5, 5);
                                rectHUD.setColor(0);
                                rectHUD.drawRect(markerX, markerY, 5, 5);
                            }
                        }
                    }

                    int playerY = owner.getY();
                    int percent;
                    // For example, startY 200, finishY 1200 and playerY 700 give 50, so the marker
                    // sits halfway down the bar. Only positions before the start are clamped, to
                    // 0.
                    if (playerY > startY) {
                        percent = (int) ((long) 100 * (playerY - startY) / (finishY - startY));
                    } else {
                        percent = 0;
                    }
                    rectHUD.setColor(0xFFFFFF);
                    int markerY = barTop + percent * barLength / 100 - 2;
                    rectHUD.fillRect(markerX, markerY, 5, 5);
                    rectHUD.setColor(0);
                    rectHUD.drawRect(markerX, markerY, 5, 5);
                }
            }
        }

        int timeMode = currentLevelCode();
        GameScreen racee = currentRacer();
        int currentTime = GameCanvas.getGameTime() - startTime;
        // In states 9 and 10 the clock shows 0. In states 12 to 14 it stays fixed at centerX minus
        // startTime instead of running.
        if (gameState == 10 || gameState == 9) {
            currentTime = 0;
        } else if (gameState == 12 || gameState == 13 || gameState == 14) {
            currentTime = centerX - startTime;
        }

        if (timeMode == 5 || timeMode == 3 || timeMode == 4) {
            // The countdown is hidden in the same cases that mark a destination: mode 3 with
            // tileHeight 2 and mode 4 with accum 2.
            if ((timeMode != 3 || racee.tileHeight != 2) && (timeMode != 4 || racee.accum != 2)) {
                int remaining = racee.cellValue - currentTime;
                if (remaining < 0) {
                    remaining = 0;
                }
                GameCanvas.drawText(rectHUD, GameCanvas.formatTime(remaining, true, true), 0, ammo, 4);
            }
        } else if (timeMode == 8 || timeMode == 10 || timeMode == 9 || timeMode == 11) {
            GameCanvas.drawText(rectHUD, GameCanvas.formatTime(currentTime, true, true), 0, ammo, 4);
            if (timeMode == 10) {
                int best = racee.bestTime2;
                // A best time of 0 means none was recorded. The owner's time replaces the racer's
                // time when it is non-zero and lower, or when the racer has none.
                if (best == 0 || owner.alarmLevel != 0 && owner.alarmLevel < best) {
                    best = owner.alarmLevel;
                }
                if (best != 0) {
                    GameCanvas.drawText(rectHUD, GameCanvas.formatTime(best, true, true), 0,
                            ammo + GameCanvas.lineHeight * 6 / 4, 4);
                }
            }
        }

        int missionMode = currentLevelCode();
        if (missionMode == 2 || missionMode == 10) {
            GameCanvas.drawText(rectHUD, GameCanvas.getText(329) + " " + owner.collected + "/" + owner.lapsDone,
                    GameCanvas.screenWidth, ammo, 8);
            if (missionMode == 2) {
                // The count includes the player as well as the opponents.
                int total = opponents.length + 1;
                GameCanvas.drawText(rectHUD, GameCanvas.getText(328) + " " + owner.lastIndex + "/" + total,
                        GameCanvas.screenWidth, ammo + GameCanvas.lineHeight * 6 / 4, 8);
            }
            if (owner.hasMinimap) {
                int margin = GameCanvas.screenWidth / 20;
                drawAlignedText(rectHUD, GameCanvas.wrapLines(GameCanvas.getText(327), margin, GameCanvas.screenWidth), 0,
                        centerY, 1);
            }
        }

        // Checkpoint counter "hit/total"
        int raceMode = currentLevelCode();
        if (raceMode == 5 || raceMode == 8) {
            GameScreen level = currentRacer();
            if (level.contactCount != 2) {
                if (level.contactCount != 3) {
                    if (owner.checkpointPassed != null) {
                        int hit = 0;
                        int length = owner.checkpointPassed.length;
                        for (int i = 0; i < length; i++) {
                            if (owner.checkpointPassed[i]) {
                                hit++;
                            }
                        }
                        GameCanvas.drawText(rectHUD, hit + "/" + length, GameCanvas.screenWidth, ammo, 8);
                    }
                } else if (owner.checkpointPassed != null) {
                    int length = owner.checkpointPassed.length;
                    int hit = 0;
                    for (int i = 0; i < length; i++) {
                        if (owner.checkpointPassed[i]) {
                            hit++;
                        }
                    }
                    GameCanvas.drawText(rectHUD, hit + "/" + length, GameCanvas.screenWidth, ammo, 8);
                }
            } else if (owner.checkpointPassed != null) {
                int length = owner.checkpointPassed.length;
                int hit = 0;
                for (int i = 0; i < length; i++) {
                    if (owner.checkpointPassed[i]) {
                        hit++;
                    }
                }
                GameCanvas.drawText(rectHUD, hit + "/" + length, GameCanvas.screenWidth, ammo, 8);
            }
        }
        if (caught) {
            GameCanvas.drawTextAt(rectHUD, cameraX + "," + cameraY, 0, GameCanvas.bottomY - GameCanvas.lineHeight - 2);
        }

        GameCanvas.drawDialog(rectHUD);
        GameCanvas.drawTopBottomText(rectHUD);
    }

    /**
     * Builds opponents from the level's slots. A slot whose route type has no section is disabled
     * by writing -1 back into level.bufferS, so later calls skip it too.
     */
    public void loadOpponents(GameScreen level) {
        int valid;

        valid = 0;

        for (int i = 0; i < level.frameIndex2; i++) {
            if (current2.findSectionByType(level.bufferS[i]) == -1) {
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

            opponents[k].setStart(level.colorTable[i][0], level.colorTable[i][1], level.barPercents[i]);

            this.registerActor(opponents[k]);

            this.placeActor(opponents[k], level.bufferS[i]);

            int level2 = this.currentLevelCode();
            switch (level2) {
                case 11:
                case 1:
                {
                    opponents[k].setRoute(-1,
                            level.bufferS[i], 0, false);

                    opponents[k].setMode(0);

                    opponents[k].useLimit = true;
                    opponents[k].limit = level.cellTier;

                    opponents[k].atEnd = true;
                }
                break;

                case 0:
                {
                    opponents[k].setRoute(-1,
                            level.bufferS[i], 0, false);

                    opponents[k].setMode(1);

                    opponents[k].dead = true;

                }
                break;

                case 3:
                {
                    opponents[k].setRoute(-1,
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
                    opponents[k].chasing = true;
                }
                break;

                case 6:
                {
                    opponents[k].setRoute(-1,
                            level.bufferS[i], 0, false);

                    opponents[k].setMode(1);

                    opponents[k].dead = true;
                }
                break;

                // Mode 4 ignores the slot's route type and uses fixed route arguments.
                case 4: {
                    opponents[k].setRoute(-11, -1,
                            0, true);

                    opponents[k].setMode(3);
                    break;
                }

                case 2: {
                    opponents[k].setRoute(-1, level.bufferS[i], 0,
                            false);

                    opponents[k].setMode(1);

                    opponents[k].finished = true;
                    // The collector takes its target mask from the current racer, not from its own
                    // slot.
                    opponents[k].targetMask = currentRacer().flagMask;
                    break;
                }

            }

            k++;
        }
    }
}
