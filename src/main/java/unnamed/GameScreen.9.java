package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
    /**
    * Pairs of a map resource and its _spr resource, four maps in all.
    */
    /**
    * Five triples; the third entry of each is LAint_spr.
    */
    /**
    * -1 until updateReplay finds its path section.
    */

   public final void updateCorners() {
      int x = getCenterY();
      int y = getCenterX();

      // Save the previous bounds before they are overwritten below; the previous midpoint in
      // cellGridZ and bestTime comes from this copy.
      for (int i = 0; i < 12; i++)
         this.barPercents[i] = this.bounds[i];

      for (int i = 0; i < 6; i++) {
         this.bounds[i * 2] = x + this.getFrameValue(i);
         this.bounds[i * 2 + 1] = y + this.getFrameAlt(i);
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

      this.cellGridZ = cx;
      this.bestTime = cy;
   }

   public final void advanceCorners() {
      this.cellRowsB[0] += this.adjustX;
      this.cellRowsB[1] += this.adjustY;
      this.baseVector[0] += this.adjustX;
      this.baseVector[1] += this.adjustY;

      // The pending adjustment is consumed here so it is applied only once.
      this.adjustX = 0;
      this.adjustY = 0;

      // Facing turned a quarter: facing (256, 0) gives (0, -256).
      this.cellOrder[0] = this.facing[1];
      this.cellOrder[1] = -this.facing[0];

      this.updateBase();

      // Unlike updateCorners, the previous bounds are not saved, so cellGridZ and bestTime keep
      // their old values.
      this.tileHeight = this.getPointCount();
      int x = this.getCenterY();
      int y = this.getCenterX();

      for (int i = 0; i < 6; i++) {
         this.bounds[i * 2] = x + this.getFrameValue(i);
         this.bounds[i * 2 + 1] = y + this.getFrameAlt(i);
      }

      x = this.bounds[0];
      y = this.bounds[1];
      int cx = x + (this.bounds[4] - x >> 1);
      int cy = y + (this.bounds[5] - y >> 1);

      this.bonusA = cx;
      this.bonusB = cy;
   }

   public void updateTrail(final GameScreen angle) {
      int i2 = GameScreen.angleOf(angle.getCenterY(), angle.getCenterX(), angle.getCenterY(), angle.getCenterY() + 65536, angle.facing[0], angle.facing[1]);
      int i3 = this.frameIndex2 - 1;
      boolean i4 = false;
      // frameIndex2 of 0 means an empty trail: compare against slot 0 and force the first point to
      // be recorded.
      if (i3 == -1) {
         i3 = 0;
         i4 = true;
      }
      int i = angle.getCenterY() - this.cellOrder[i3 * 2];
      int i1 = angle.getCenterX() - this.cellOrder[i3 * 2 + 1];

      int i5 = FixedMath.vectorLength(i, i1);

      // Reset on each call, so it reports a shift only for the call that made one.
      this.activeIndex = 0;
      // The first point is always recorded; later ones only after a turn or a long enough move.
      if (!i4 && !((Math.abs(this.contactCount - i2) > 14 || i5 > maxPages) && i5 > MAX_ITEMS)) {
         return;
      }

      this.contactCount = i2;

      // Trail full: drop the oldest point by moving every pair down one slot, then write the new
      // point into the last of the accum slots.
      if (this.frameIndex2 == this.accum) {
         this.activeIndex++;
         for (i = 0; i < this.accum * 2 - 2; i++) {
            this.cellOrder[i] = this.cellOrder[i + 2];
         }
         this.frameIndex2 = this.accum - 1;
         this.cellOrder[this.frameIndex2 * 2] = angle.getCenterY();
         this.cellOrder[this.frameIndex2 * 2 + 1] = angle.getCenterX();
      } else {
         this.cellOrder[this.frameIndex2 * 2] = angle.getCenterY();
         this.cellOrder[this.frameIndex2 * 2 + 1] = angle.getCenterX();
         this.frameIndex2++;
      }
   }

   public void drawSprite(final Graphics graphics, final int frame, int x, int y, final int anchor) {
      // A negative frame draws nothing.
      if (frame < 0) {
         return;
      }

      int sfx = this.cellLinks[frame];
      int i = this.cellIndex[frame];
      int i1 = this.cellSizes[frame];
      int i2 = this.cellCosts[frame];

      // anchor 1 centers the frame on the point, anchor 2 puts its bottom center there
      if (anchor == 1) {
         x -= i1 >> 1;
         y -= i2 >> 1;
      } else if (anchor == 2) {
         x -= i1 >> 1;
         y -= i2;
      }

      // Skip frames lying wholly off screen.
      if (x + i1 < 0 || x > GameCanvas.screenWidth || y > GameCanvas.screenHeight || y + i2 < 0) {
         return;
      }

      // Clip to the frame's rectangle and draw the whole sheet shifted by the frame's offset in
      // it, so only that frame shows. 20 is TOP | LEFT.
      GameCanvas.setClipRect(graphics, x, y, i1, i2);

      graphics.drawImage(this.fontImage, x - sfx, y - i, 20);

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
      int i2 = this.cellIndex[frame];
      int i3 = this.cellSizes[frame];
      int i4 = this.cellCosts[frame];

      x = this.adjustOffset(x, frame, mirrored);
      y = this.offsetIndex(y, frame);

      if (x + i3 < 0 || x > GameCanvas.screenWidth || y > GameCanvas.screenHeight || y + i4 < 0) {
         return;
      }

      GameCanvas.setClipRect(graphics, x, y, i3, i4);

      if (mirrored) {
         int drawX = x + sfx;
         // With the sheet drawn flipped, a frame that starts sfx from the left edge ends up sfx
         // from the right, so this puts its left edge at x. Example: image 100 wide, sfx 20, frame
         // 10 wide and x 50 give drawX -20; the flipped frame starts 70 further on, at 50.
         drawX = drawX - this.fontImage.getWidth() + i3;
         GameCanvas.drawImageRegion(graphics, this.fontImage, drawX, y - i2, true);
      } else {
         graphics.drawImage(this.fontImage, x - sfx, y - i2, 20);
      }

      if (this.active4) {
         GameCanvas.setClipRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         return;
      }

   }

   public int drawTextRow(final Graphics graphics, final String text, int y, final int flag) {
      int align = 1;

      if (this.hasFrameFlag(-1, 4096)) {
         // In this mode only the row whose flag equals cursor is drawn, in a band three lines
         // above the bottom; other rows return 0 and take no space.
         if (flag != this.cursor) return 0;
         int sheight = GameCanvas.screenHeight - GameCanvas.lineHeight * 3;
         int sheightd = GameCanvas.screenHeight / 60;

         graphics.setColor(11184810);
         // A grey edge one pixel beyond the black band on each side.
         graphics.fillRect(0, sheight - GameCanvas.lineHeight / 2 - 1, GameCanvas.screenWidth, GameCanvas.lineHeight + 2);
         graphics.setColor(0);
         graphics.fillRect(0, sheight - GameCanvas.lineHeight / 2, GameCanvas.screenWidth, GameCanvas.lineHeight);

         drawSideNumbers(graphics, sheightd, sheight);
         y = sheight - GameCanvas.lineHeight / 2;
      }

      int alpha = 0;
      if (this.hasFrameFlag(-1, 128)) {
         alpha = this.alpha;
         align = 4;
      }

      GameCanvas.drawTextAligned(graphics, text, alpha, y, align);
      // Height used by the row, including the gap before the next.
      return GameCanvas.lineHeight + 5;

   }

   public synchronized int drawMenu(final Graphics graphics) {
      if (this.cellLabels == null) {
         return 0;
      }

      int align = 1;
      if (this.hasFrameFlag(-1, 2)) {
         align = 4;
      }

      // Only cellWeight labels fit. bonus is the first one shown and must not exceed length -
      // cellWeight, or the loop reads past the array.
      boolean remain1 = this.cellLabels.length > this.cellWeight;
      int real = this.cellLabels.length;

      int offset = this.bonus;

      if (remain1) {
         real = this.cellWeight;
      }

      // Upper marker only when scrolled down from the top.
      if (remain1 && offset != 0) {
         drawCenteredNumber(graphics, GameCanvas.screenHeight * 35 / 40, -1, -1);
      }

      // Center the visible rows in baseValue: with baseValue 200, cellDensity 20 and 5 rows they
      // start 50 below anchorY2. Rows then advance by lineHeight + 3, not by cellDensity.
      int _y = this.anchorY2 + (this.baseValue - this.cellDensity * real) / 2;

      for (int i = offset; i < offset + real; i++)
         if (this.cellLabels[i] != null) {
            GameCanvas.drawTextAligned(graphics, this.cellLabels[i], 5, _y, align);
            _y += GameCanvas.lineHeight + 3;
         }


      // Lower marker until the last page is shown.
      if (remain1 && offset != this.cellLabels.length - this.cellWeight) {
         drawCenteredNumber(graphics, -1, GameCanvas.screenHeight * 37 / 40, -1);
      }

      return _y;
   }

   public void updateNpcs(final GameScreen currentObj, final int dt) {

      boolean remain = false;
      GameScreen.resetAll();


      // Counts sprites kept this call; reset before the null check so it reads 0 when there are
      // none.
      this.contactCount = 0;

      if (this.cellSprites == null) {
         return;
      }

      // current2 must be set; it is dereferenced for every active sprite.
      final GameScreen current = current2;

      for (int i = 0; i < this.cellSprites.length; i++) {
         remain = false;

         if (!this.cellSprites[i].isActive()) continue;

         int x = this.cellSprites[i].getCenterY() / scaleX;
         int y = this.cellSprites[i].getCenterX() / scaleY;

         boolean repass = false;

         if (current.cellData != null) {
            // Sprites more than twice a tile box beyond any screen edge are dropped from the
            // active set.
            int wc = current.tileWidth * current.boxHalfW << 1;
            int hc = current.tileHeight * current.boxHalfH << 1;

            x -= current.camX;
            y -= current.baseY;

            if (x < -wc || x > wc + GameCanvas.screenWidth || y < -hc || y > hc + GameCanvas.screenHeight) {
               repass = true;
            }
         }

         // With flag 64 set, sprites that are neither approaching currentObj nor finished are
         // dropped too.
         if ((flags & 64) != 0 && !this.cellSprites[i].isApproaching(currentObj) && !this.cellSprites[i].isFinished()) {
            repass = true;
         }

         if (repass) {
            int index = this.cellSprites[i].cellId;

            if (current.cellData != null) {
               // Clear bit 0 of the sprite's cell.
               current.cellData[index] &= -2;

               if (remain) {
                  current.cellData[index] |= 2;
               }
            }

            this.cellSprites[i].setTarget(-1, -1, 0, false);
            removeFromActive(this.cellSprites[i]);
         }

         if (repass) {
            continue;
         }

         this.contactCount++;
         // altitude is not reset here and keeps growing across calls.
         this.altitude++;

         // A dt of 0 keeps sprites without advancing their frames.
         if (dt != 0) {
            this.cellSprites[i].updateFrame(dt);
         }

      }

   }

   public static void updateCamera(final GameScreen currentObj, final boolean out) {
      if (current2 == null) {
         return;
      }

      if (cameraFrozen) {
         current2.camX = panX;
         current2.baseY = panY;

         return;
      }

      final int cornerX = screenWidth * 33 / 100;
      final int cornerY = screenHeight * 33 / 100;
      final int cenX = screenWidth * 50 / 100;
      final int cenY = screenHeight * 50 / 100;
      final int botX = screenWidth - cenX;
      final int botY = screenHeight - cenY;
      final int camxleft = currentObj.getCenterY();
      final int camxtop = currentObj.getCenterX();

      if (!out) {
         int speed = currentObj.altitude;
         if (speed > 3000) {
            speed = 3000;
         }

         // Look ahead of the racer along its facing, growing with speed up to 3000. Example:
         // facing 256, speed 3000 and a 240-wide screen give cornerX 79, offset 20224, and 79
         // pixels after the shift by 8.
         final int xOffset = currentObj.facing[0] * speed * cornerX / 3000;
         final int yOffset = currentObj.facing[1] * speed * cornerY / 3000;

         int camLagTmpX = (xOffset >> 8);
         int camLagTmpY = (yOffset >> 8);

         // Close a quarter of the remaining gap per call so the look-ahead eases in rather than
         // jumping.
         camLagX += (camLagTmpX - camLagX) >> 2;
         camLagY += (camLagTmpY - camLagY) >> 2;

      } else {
         // The camera centers on the racer with no lag.
         camLagX = 0;
         camLagY = 0;
      }

      cameraX = camxleft / scaleX + camLagX;
      cameraY = camxtop / scaleY + camLagY;

      // Keep the view inside the map, cursor wide and bestTime2 high. The upper clamp runs last,
      // so on a map smaller than the screen it wins and camX goes negative.
      if (cameraX < cenX) cameraX = cenX;
      if (cameraX > current2.cursor - 1 - botX) cameraX = current2.cursor - 1 - botX;

      if (cameraY < cenY) cameraY = cenY;
      if (cameraY > current2.bestTime2 - 1 - botY) cameraY = current2.bestTime2 - 1 - botY;

      current2.camX = cameraX - cenX;
      current2.baseY = cameraY - cenY;
   }

   public static void followTrack(final int movementNodeId, final int distanceTravelled) {
      int trackIndex = current2.findSectionByType(movementNodeId);
      // Without such a section the camera stays where it is.
      if (trackIndex == -1) {
         return;
      }

      cameraX = current2.distanceTo(trackIndex, distanceTravelled);
      cameraY = current2.countPoints(trackIndex, distanceTravelled);

      // Keep the view, a tile's size plus margins, inside the map; on a small map the upper clamp
      // wins.
      if (cameraX < edgeMargin) cameraX = edgeMargin;
      if (cameraX > current2.cursor - current2.tileWidth - 1 - edgeMargin) cameraX = current2.cursor - current2.tileWidth - 1 - edgeMargin;

      if (cameraY < cooldown) cameraY = cooldown;
      if (cameraY > current2.bestTime2 - current2.tileHeight - 1 - cooldown) cameraY = current2.bestTime2 - current2.tileHeight - 1 - cooldown;

      current2.camX = cameraX - edgeMargin;
      current2.baseY = cameraY - cooldown;
   }

   public static boolean updateReplay() {
      int posd;
      int reqd = 0;

      if (current2 == null) return false;

      // -1 means no replay in progress: find the type-80 section and start at its first point.
      // Without such a section the replay counts as done at once.
      if (moveIndex == -1) {
         moveIndex = current2.findSectionByType(80);
         if (moveIndex == -1) return true;

         stepCount = 0;
         frameCounter = 0;
         lifeCount = current2.distanceTo(moveIndex, 0);
         bufferCount = current2.countPoints(moveIndex, 0);

      } else if (!GameCanvas.isDialogActive()) {
         // moveIndex is not reset when the path ends, so later calls keep returning true here.
         if (stepCount >= current2.getPathLength(moveIndex)) {
            return true;
         }

         int flagsv = current2.heightAt(moveIndex, stepCount);

         // Bit 2 on a point snaps the camera to it.
         if ((flagsv & 2) != 0) {
            lifeCount = current2.distanceTo(moveIndex, stepCount);
            bufferCount = current2.countPoints(moveIndex, stepCount);
         }

         // Distance allowed this frame, 14 tile heights per second. Example: tileHeight 16 and a
         // 50 ms frame give 14*16*50/1000 = 11. A frame short enough to round this to 0 makes no
         // progress.
         reqd = 14 * current2.tileHeight * GameCanvas.getFrameDelta() / 1000;

         posd = current2.distanceTo(moveIndex, stepCount) - lifeCount;
         int poss = current2.countPoints(moveIndex, stepCount) - bufferCount;

         // Squared lengths avoid a square root; inside this radius the point is reached this
         // frame.
         if (posd * posd + poss * poss < reqd * reqd) {
            // Bit 1 snaps to the point and shows the next message; frameCounter advances once per
            // message shown.
            if ((flagsv & 1) != 0) {
               lifeCount = current2.distanceTo(moveIndex, stepCount);
               bufferCount = current2.countPoints(moveIndex, stepCount);

               int ldx = screenWidth >> 5;
               int ldw = screenWidth - (ldx << 1);
               int ldy = ammo + (screenHeight >> 4);

               if (hud != null) {
                  int ldh = hud.frameHeight(0) + 1;
                  GameCanvas.showTextBox(GameCanvas.getText(sizeTable[frameCounter]), ldx, ldy, ldw, 1, ldh, 0, ldw - ldh, 2000);
                  GameCanvas.showPopup(1, 0, 0);
               } else {
                  GameCanvas.showTextLines(GameCanvas.getText(sizeTable[frameCounter]), ldx, ldy, ldw, 2000);
               }

               frameCounter++;
            }

            stepCount++;
         } else {
            // move towards the next point by the distance allowed for this frame
            int[] dva = new int[2];
            dva[0] = posd;
            dva[1] = poss;

            FixedMath.clampVector(dva);

            // Step towards the point by reqd, scaling the clamped direction down by 8 bits.
            lifeCount += dva[0] * reqd >> 8;
            bufferCount += dva[1] * reqd >> 8;
         }
      }

      cameraX = lifeCount;
      cameraY = bufferCount;

      if (cameraX < edgeMargin) cameraX = edgeMargin;
      if (cameraX > current2.cursor - current2.tileWidth - 1 - edgeMargin) cameraX = current2.cursor - current2.tileWidth - 1 - edgeMargin;
      if (cameraY < cooldown) cameraY = cooldown;
      if (cameraY > current2.bestTime2 - current2.tileHeight - 1 - cooldown) cameraY = current2.bestTime2 - current2.tileHeight - 1 - cooldown;

      current2.camX = cameraX - edgeMargin;
      current2.baseY = cameraY - cooldown;

      return false;
   }

   public static String getStatusMessage() {
      final int current = currentLevelCode();
      GameScreen cobj = currentRacer();
      String msg = null;

      // Codes 8 to 11 add the racer's best time. Codes not listed here, and code 5 with a
      // contactCount other than 1 or 2, give null.
      if (current == 8) msg = GameCanvas.getText(301) + "\n" + GameCanvas.getText(53) + "\n" + GameCanvas.formatTime(cobj.bestTime2, true, true);
      else if (current == 9) msg = GameCanvas.getText(302) + "\n" + GameCanvas.getText(53) + "\n" + GameCanvas.formatTime(cobj.bestTime2, true, true);
      else if (current == 10) msg = GameCanvas.getText(300) + "\n" + GameCanvas.getText(53) + "\n" + GameCanvas.formatTime(cobj.bestTime2, true, true);
      else if (current == 11) msg = GameCanvas.getText(54) + "\n" + GameCanvas.getText(53) + "\n" + GameCanvas.formatTime(cobj.bestTime2, true, true);
      else if (current == 2) msg = GameCanvas.getText(308);
      else if (current == 3) msg = GameCanvas.getText(303);
      else if (current == 4) msg = GameCanvas.getText(304);
      else if (current == 6) msg = GameCanvas.getText(305);
      else if (current == 5) {
         if (cobj.contactCount == 1) msg = GameCanvas.getText(306);
         else if (cobj.contactCount == 2) msg = GameCanvas.getText(307);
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
               .append(" 1").append(" (").append(getLapFinishedPercent(1)).append("%)");
            break;
         case 1009:
            text = new StringBuffer()
               .append(GameCanvas.getText(165))
               .append(" 2").append(" (").append(getLapFinishedPercent(2)).append("%)");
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
               .append(GameCanvas.getText(15)).append(" ").append(GameCanvas.formatTime(lastAction, true, true)).append("\n");
            break;
         case 1013:
            // French puts a non-breaking space before the colon. language must not be null.
            String _sep = !GameCanvas.language.equals("FR") ? ": " : "\u00a0: ";

            customText = GameCanvas.getText(156) + "\n" +
               (GameCanvas.formatTime(distance(1, 0), true, true)) + "\n";
            customText += "\n" + GameCanvas.getText(155) + "\n" +
               (GameCanvas.formatTime(distance(1, 1), true, true)) + "\n";
            customText += "\n" + GameCanvas.getText(154) + "\n";

            // The count is evaluated again on each pass.
            for (int i = 1; i <= countCheckpointsAhead(); i++)
               customText += GameCanvas.getText(getNextCheckpointId(i)) + _sep +
                  GameCanvas.formatTime(distance(i, 2), true, true) + "\n";

            text = new StringBuffer().append(customText).append("\n").append(GameCanvas.getText(12)).append("\n")
               .append("1 ").append(GameCanvas.getText(16)).append(_sep).append(GameCanvas.formatTime(distance(1, 3), true, true)).append("\n")
               .append("2 ").append(GameCanvas.getText(17)).append(_sep).append(GameCanvas.formatTime(distance(2, 3), true, true)).append("\n")
               .append("3 ").append(GameCanvas.getText(17)).append(_sep).append(GameCanvas.formatTime(distance(3, 3), true, true)).append("\n");
            break;

         case 1017:
            text = new StringBuffer()
               .append(GameCanvas.getText(310))
               .append("\n").append(GameCanvas.getText(311))
               .append("\n").append("$").append(currentRacer().bonus);
            break;
         case 1018:
            int _i1 = stageTable[getNthSectionIndex(countSectionsInLap())][3];
            int _c1 = adjacentCities[_i1].bonus;
            text = new StringBuffer()
               .append(GameCanvas.getText(310))
               .append("\n").append(GameCanvas.getText(311))
               .append("\n").append("$").append(_c1);
            break;
         case 1019:
            int _i2 = stageTable[getNthSectionIndex(countSectionsInLap())][3];
            int _c2 = adjacentCities[_i2].bonus;
            text = new StringBuffer()
               .append(GameCanvas.getText(311))
               .append("\n").append("$").append(_c2);
            break;
      }

      // Each built text is returned as 999 with the text in cityLabel; msgId then matches none of
      // the checks below.
      if (text != null) {
         msgId = 999;
         customText = text.toString();
      }

      if (msgId == 1020) {
         msgId = 999;
         customText = new StringBuffer()
            .append(GameCanvas.getText(111))
            .append(" ").append(spawnDustPuff(DemoConfig.score, cellPenalty / 2))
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
}
