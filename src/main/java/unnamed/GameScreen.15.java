package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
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

    public void drawShadow(Graphics graphics) {
        // This is a local copy of the cursor because scrolling moves the highlight row without
        // changing this.cursor.
        int cursorPos = this.cursor;
        // This defaults to mid-screen. It is replaced only when the title image is drawn, and it
        // is used to center the item list.
        int centerY1  = GameCanvas.screenHeight >> 1;  // reused by the title-image branch below
        int firstItem = 0;
        // This is the title image's y position. Without a title it becomes screenHeight / 8, for
        // example 20 on a 160-pixel screen.
        int itemY     = 1;

        // A contactCount of -1 draws nothing, not even the black clear.
        if (this.contactCount != -1) {
            boolean drawBackground = false;

            // Determine if the title image should be drawn for current state
            if (GameCanvas.titleImage != null
                    && (hasFrameFlag(-1, 4)
                        || (this.cellValue > 0 && this.contactCount < 42
                            && !hasFrameFlag(-1, 8192)))) {
                drawBackground = true;
            }

            int lineY = this.camX * 2 + GameCanvas.lineHeight;
            if (drawBackground) {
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
            boolean drawCursor = this.contactCount != 19 && this.contactCount != 28
                    && this.contactCount != 26 && this.contactCount != 27
                    && this.contactCount != 29 && this.contactCount != 30
                    && this.contactCount != 31 && centerImage != null;

            if (drawCursor) {
                int imgX = GameCanvas.centerX - centerImage.getWidth()  / 2;
                int imgY = GameCanvas.centerY - centerImage.getHeight() / 2;
                graphics.drawImage(centerImage, imgX, imgY, 0);

                if (this.contactCount == 0) {
                    // Draw the frame of the selected entry over the center image
                    int[] levelActionIds = { 2, 31, 3, 88, 89, 1001, 87, 32 };
                    for (int l = 0; l < levelActionIds.length; l++) {
                        // The selected entry's id is looked up in levelActionIds, and its position
                        // there picks the buttonSheet frame. An id not in the table draws no
                        // frame.
                        if (getFrameY(-1, this.cursor) == levelActionIds[l]) {
                            buttonSheet.drawSpriteAt(graphics, l, imgX, imgY, false);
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
                drawSideNumbers(graphics, GameCanvas.screenWidth / 20 - 7, GameCanvas.screenHeight / 4 - 0);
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
                    // ── APTITUDE MENU ─────────────────────────────────────────
                    int col1 = topLineY + GameCanvas.lineHeight / 2;

                    // Dollar amounts at top and bottom
                    GameCanvas.drawTextAligned(graphics,
                        "$" + baseVector[curAnim], GameCanvas.screenWidth, col1, -1 & 8);
                    GameCanvas.drawTextAligned(graphics,
                        "$" + counter2, GameCanvas.screenWidth, bottomTextY, -1 & 8);

                    // Vehicle sprite centered between top and bottom rules
                    int spriteX = topLineY
                                + (screenBottom - topLineY - activeCity.frameWidth(0)) / 2;
                    int spriteY = GameCanvas.centerX - activeCity.frameHeight(0) / 2;
                    activeCity.drawSpriteAt(graphics, 0, spriteY, spriteX, false);

                    // Level number to the left of sprite
                    drawSideNumbers(graphics, spriteY / 2,
                        topLineY + (screenBottom - topLineY) / 2);

                    // Aptitude name at the top left
                    GameCanvas.drawText(graphics,
                        GameCanvas.getText(angleTable[curAnim]),
                        GameCanvas.lineHeight / 2, col1);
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
                    // Text 19 stands in for the name when the vehicle's flags3 entry is false.
                    int labelTextHint = 19;
                    if (flags3[selectedVehicle]) {
                        labelTextHint = angleTable[selectedVehicle];
                    }
                    GameCanvas.drawText(graphics, GameCanvas.getText(labelTextHint),
                        GameCanvas.screenWidth * 3 / 10, labelY);
                    popup.drawTile(graphics,
                        GameCanvas.screenWidth * 2 / 10,
                        skyPanelY + skyBorderH / 2);

                    drawSideNumbers(graphics, 5,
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
                            int thumbNibW = barMaxW - 3;    // width available for fill
                            int barH      = GameCanvas.lineHeight;  // bar height

                            // White border outline
                            graphics.setColor(0xFFFFFF);
                            graphics.drawRect(statBarLeft, barTopY, barMaxW, barH);

                            // Fill color (base layer): barColors[(si-1)*2+1], full width
                            graphics.setColor(barColors[(si - 1) * 2 + 1]);
                            graphics.fillRect(statBarLeft + 2, barTopY + 2,
                                thumbNibW, barH - 3);

                            // Fill color (overlay layer): barColors[(si-1)*2], proportional
                            int fillW = thumbNibW *
                                barPercents[selectedVehicle * 3 + (si - 1)] / 100;
                            graphics.setColor(barColors[(si - 1) * 2]);
                            graphics.fillRect(statBarLeft + 2, barTopY + 2,
                                fillW, barH - 3);

                        } else if (flags3[selectedVehicle]) {
                            // The selected marker appears only when the shown vehicle is the one
                            // at curAnim.
                            if (selectedVehicle != curAnim) {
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
            if (drawBackground) {
                graphics.drawImage(GameCanvas.titleImage,
                    (GameCanvas.screenWidth - GameCanvas.titleImage.getWidth()) / 2, itemY, 0);
                itemY   += GameCanvas.titleImage.getHeight();
                // List centering is recomputed as the midpoint between the bottom of the title and
                // 90% of the screen height. With itemY 41 and a height of 160, that is 41 + (144 -
                // 41) / 2 = 92.
                centerY1 = itemY + (GameCanvas.screenHeight * 9 / 10 - itemY) / 2;
            } else if (getFrameDuration(-1) != -1) {
                GameCanvas.drawTextAligned(graphics, GameCanvas.getText(getFrameDuration(-1)), 0, this.camX, -1 & 1);
            }

            boolean skipSpecialOverlays = false;

            // Draw special overlay icons (flags, aptitude sprites, etc.)
            int leftSprite  = -1;
            int rightSprite = -1;
            boolean drawFlags = false;
            switch (this.contactCount) {
                case 18:
                    if (canAdvance()) {
                        GameCanvas.drawTextAligned(graphics,
                            "$" + counter2 + "/" + "$" + currentTime(), 0, itemY, -1 & 1);
                    }
                    break;
                case 19:
                    int levelType = currentLevelType();
                    if (levelType != 1 && levelType != 2 && levelType != 3 && levelType != 4) {
                        if (fontImage != null) {
                            int imgX2 = GameCanvas.centerX - fontImage.getWidth()  / 2;
                            int imgY2 = GameCanvas.centerY - fontImage.getHeight() / 2;
                            graphics.drawImage(fontImage, imgX2, imgY2, 0);
                        }
                        // Setting this skips the item list and highlight, which would otherwise
                        // draw over the scrolled text.
                        skipSpecialOverlays = true;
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
                    leftSprite  = getSecondaryOption();
                    // A right sprite of 15 draws only the left flag. Both the second flag and
                    // sprite 11 between them are skipped.
                    rightSprite = 15;
                    drawFlags = true;
                    break;
                case 29:
                    leftSprite  = getPrimaryOption();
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
                // half of hud.activeIndex.
                if (background == null) {
                    flagY = hud.activeIndex / 2;
                } else {
                    graphics.drawImage(background, GameCanvas.centerX, 0, 17);
                    flagY = background.getHeight() / 2;
                }
                int hudCenterX = hud.camX / 2;
                // A left sprite of 0 swaps the sides: sprite 0 goes on the left, and the other
                // sprite moves to the right edge.
                if (leftSprite != 0) {
                    hud.drawSpriteAt(graphics, leftSprite, GameCanvas.screenWidth - hudCenterX, flagY, false);
                    if (rightSprite != 15) {
                        hud.drawSpriteAt(graphics, rightSprite, hudCenterX, flagY, false);
                    }
                } else {
                    hud.drawSpriteAt(graphics, leftSprite, hudCenterX, flagY, false);
                    if (rightSprite != 15) {
                        hud.drawSpriteAt(graphics, rightSprite, GameCanvas.screenWidth - hudCenterX, flagY, false);
                    }
                }
                if (rightSprite != 15) {
                    hud.drawSpriteAt(graphics, 11, GameCanvas.centerX, flagY, false);
                }
            }

            if (DemoConfig.mode != 0) {
                if (this.contactCount == 45) {
                    // The return value of drawChar is taken as the width of 'W'. Ten of them size
                    // the box for the 10-character limit below.
                    int textWidth = GameCanvas.drawChar((Graphics) null, 'W', 0, 0) * 10;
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
                    // Only the field being entered gets a box and cursor: the name while entering
                    // is true, and the password otherwise.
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

                    // Password input box (only if menuMode != 2)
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
                    int safeRight = GameCanvas.centerX;
                    int rowStep   = DemoConfig.rowHeight;
                    // The subtraction happens before the shift, so this centers routeId rows. With
                    // a height of 208, 5 rows and a step of 32, the result is (208 - 160) / 2 =
                    // 24.
                    int currentY  = (GameCanvas.screenHeight - this.routeId * rowStep >> 1) + 0;

                    // With no scores, only the wrapped text 123 is shown at mid-screen.
                    if (DemoConfig.entryCount < 1) {
                        int textY = GameCanvas.screenHeight >> 1;
                        drawLabels(graphics,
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
                            drawCenteredNumber(graphics, upHintY, downHintY, -1);
                        }

                        // Header lines
                        drawLabels(graphics, this.cellLabels, 5, this.camX, -1 & 1);

                        // bonus is the page number and routeId the rows per page. The slice is
                        // capped at 10 entries and at anchorY2, so with 4 rows on page 2 only
                        // entries 8 and 9 remain.
                        int startIdx = this.routeId * this.bonus;
                        int endIdx   = startIdx + this.routeId;
                        if (endIdx > 10) endIdx = 10;
                        if (endIdx > DemoConfig.player.anchorY2) endIdx = DemoConfig.player.anchorY2;

                        for (int i = startIdx; i < endIdx; i++) {
                            int indent    = 10;
                            int posRightX = safeRight;
                            // Position number column
                            GameCanvas.drawTextAligned(graphics,
                                "" + (i + 1) + ". ", indent, currentY, 0 | 4);
                            // Player name (truncated)
                            GameCanvas.drawTextAligned(graphics,
                                buildKey(DemoConfig.player.districtNames[i],
                                         this.cellPenalty * 5 / 8) + ":",
                                posRightX, currentY, -1 & 1);
                            // Each score entry takes two half rows, the name and then the score.
                            currentY += rowStep / 2;
                            // Score
                            GameCanvas.drawTextAligned(graphics,
                                "" + DemoConfig.player.bufferT[i],
                                posRightX, currentY, -1 & 1);
                            currentY += rowStep / 2;
                        }
                    }
                }
            }

            if (!skipSpecialOverlays) {
                if (this.cellValue != 0) {
                    // The last item has no gap below it, so 5 is subtracted. With 4 items and a
                    // step of 17, the height is 63.
                    int listHeight = this.cellValue * verticalStep - 5;
                    // Frame flag 4096 turns off both list clipping and the highlight bars.
                    if (!hasFrameFlag(-1, 4096)) {
                        int maxVisible = GameCanvas.screenHeight * 6 / 10;
                        if (listHeight > maxVisible) {
                            // On a 160-pixel screen maxVisible is 96. With a step of 17 that fits
                            // 5 items and a height of 80.
                            int maxItems = maxVisible / verticalStep;
                            listHeight = maxItems * verticalStep - 5;
                            // Scroll-down arrow indicator
                            if (this.cursor != this.cellValue - 1) {
                                drawCenteredNumber(graphics, -1, GameCanvas.screenHeight * 9 / 10, -1);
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
                                drawCenteredNumber(graphics, GameCanvas.screenHeight * 35 / 40 + 0, -1, -1);
                            }
                            itemCount = maxItems;
                        }
                    }
                    itemY = centerY1 - listHeight / 2;
                }

                // A frame limit other than -1 means drawMenu draws first, and the list starts one
                // step below the y it returns.
                if (getFrameLimit(-1) != -1) {
                    itemY = verticalStep + drawMenu(graphics);
                }

                if (itemCount != 0) {
                    // This is one pixel less than verticalStep, so the two bars frame the selected
                    // row just inside its step.
                    int stepHeight = GameCanvas.lineHeight + 4;
                    if (!hasFrameFlag(-1, 4096)) {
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
                        String frameName = GameCanvas.getText(getFrameY(-1, firstItem));
                        int    yOffset;

                        if (hasRaceFlag(firstItem)) {
                            String displayName = GameCanvas.getText(getFrameY(-1, firstItem));
                            // The entry with frame x 551 gets text 38 appended when sound is on
                            // and text 37 when it is off.
                            if (getFrameX(-1, firstItem) == 551) {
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
            GameCanvas.drawTopBottomText(graphics);
        }
    }
}
