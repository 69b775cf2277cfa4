package unnamed;

/**
 * Static fields hold state shared by every instance, such as sectionTable, sectionIndex and the
 * two preset tables. Each add*Items method sets the start point, end point and force, adds its
 * segments, then calls saveFrame last.
 */
public class GameScreen {

   /**
    * Segment 45 is always the last one added, after the optional mode 2 segment.
    */
   public void addMenuItems() {
      this.setStartPoint(34, 0);
      this.setEndPoint(35, 504);
      this.applyForce(43, -1, 0);
      this.addSegment(44, 504);
      this.addSegment(46, 17);
      this.addSegment(31, 2);
      this.addSegment(89, 3);
      if (gameMode == 2) {
         // Segment 298 is skipped only when bit 7 is clear and the low nibble is exactly 1. For
         // example, modeFlags 0x01 skips it, while 0x81 and 0x02 both add it.
         boolean highBitSet = (flags2 & 128) != 0;
         boolean lowNibbleOne = (flags2 & 15) == 1;
         if (highBitSet || !lowNibbleOne) {
            this.addSegment(298, 549);
         }
      }

      this.addSegment(45, 548);
      this.saveFrame();
   }

   public void addBattleItems() {
      // Computed before any segment is added. The null check comes first, so isReady is never
      // reached while DemoConfig.current is null.
      boolean showExtra = DemoConfig.flagEnabled && !demoMode;
      this.setStartPoint(34, 0);
      this.setEndPoint(32, 6);
      this.applyForce(-1, -1, 4100);
      this.addSegment(2, 531);
      this.addSegment(87, 530);
      this.addSegment(88, 22);
      this.addSegment(31, 2);
      if (DemoConfig.current != null && DemoConfig.isReady()) {
         this.addSegment(3, 12);
      }

      this.addSegment(89, 3);
      if (showExtra) {
         this.addSegment(1001, 43);
      }

      // This closing segment repeats the pair given to setEndPoint at the top.
      this.addSegment(32, 6);
      this.saveFrame();
   }

   public void addStatusItems() {
      // Level types outside 1..6 call no setStartPoint, so the frame keeps whatever start point it
      // already had.
      switch(currentLevelType()) {
      case 3:
         this.setStartPoint(34, 525);
         break;
      case 1:
      case 5:
         this.setStartPoint(34, 526);
         break;
      case 2:
      case 4:
      case 6:
         this.setStartPoint(34, 546);
      }

      this.setEndPoint(1000, 500);
      // The second argument is column 2 of the selected row only when that row has type 2;
      // otherwise it is -1. selectedRow must be a valid row index.
      this.applyForce(-1, stageTable[currentIndex][0] == 2 ? stageTable[currentIndex][2] : -1, 0);
      this.saveFrame();
   }

   public void addAttackItems() {
      this.setStartPoint(34, 0);
      this.setEndPoint(35, 0);
      int mapTime = getMapTimeAlt();
      this.applyForce(mapTime, -1, 8192);
      if (canAdvance()) {
         // Uses 20 once the finished percent reaches 100, and 523 below that.
         this.addSegment(1007, getFinishedPercent() >= 100 ? 20 : 523);
         this.addSegment(1008, 524);
         // Segment 1009 needs lap 1 fully finished and a last lap number of exactly 2.
         if (getLapFinishedPercent(1) == 100 && getLastLapNumber() == 2) {
            this.addSegment(1009, 524);
         }

         this.addSegment(167, 527);
         // The time segment is added only while progressValue has not fallen below currentTime().
         // A map time of 58 selects 18 instead of 168.
         if (counter2 >= currentTime()) {
            if (mapTime == 58) {
               this.addSegment(18, 526);
            } else {
               this.addSegment(168, 526);
            }
         }
      } else {
         this.addSegment(19, 500);
         // In this fallback branch the start point set at the top is replaced by (1000, 500).
         this.setStartPoint(1000, 500);
      }

      this.saveFrame();
   }

   public void addSkillItems() {
      this.setStartPoint(34, 0);
      this.setEndPoint(35, 18);
      int entry = 1;

      // Each pass recounts the free rows after sectionIndex, i.e. rows with column 0 equal to 0
      // and column 2 equal to 0, stopping at the first row of type 3. The loop ends once entry
      // passes that count. With no free rows, it only applies the force and saves.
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
            // Unlike the other builders, the force is applied after the segments here, just before
            // the frame is saved.
            this.applyForce(getMapTimeAlt(), -1, 8192);
            this.saveFrame();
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
         this.addSegment(segmentId, 528);
      }
   }

   public void addTurnItems() {
      this.setStartPoint(34, 0);
      this.setEndPoint(35, 0);
      int nodeTime = getNodeTime();
      this.applyForce(nodeTime, -1, 8192);
      // seekSection moves the shared sectionIndex. It is saved here and restored straight after
      // each lookup, so callers see it unchanged when this method returns.
      int savedIndex = startIndex;
      seekSection(getNodeTime());
      boolean advance = canAdvance();
      startIndex = savedIndex;
      if (advance) {
         savedIndex = startIndex;
         seekSection(nodeTime);
         boolean noOptions = true;
         // Both the lap check and canAdvance above run while sectionIndex points at the node's
         // section. Moving this line after the restore would test a different section.
         boolean lapDone = getLapFinishedPercent(getLastLapNumber()) == 100;
         startIndex = savedIndex;
         if (lapDone) {
            this.addSegment(156, 532);
            this.addSegment(155, 533);
            this.addSegment(154, 23);
            noOptions = false;
         }

         boolean hasActive = false;
         savedIndex = startIndex;
         seekSection(nodeTime);

         // This scan has no type 3 stop row. It looks at every row after the node's section up to
         // the end of the table.
         for(int row = startIndex + 1; row < stageTable.length; ++row) {
            // Column 3 indexes mainPresets, so initPresets must have run and the value must be in
            // 0..39 for matching rows.
            if (stageTable[row][0] == 0 && stageTable[row][2] == -1 && adjacentCities[stageTable[row][3]].active) {
               hasActive = true;
               break;
            }
         }

         startIndex = savedIndex;
         if (hasActive) {
            noOptions = false;
            this.addSegment(12, 24);
         }

         // Segment 13 is added only when the lap or active-preset branch added something.
         // Otherwise the method falls back to segment 19 and resets the start point, the same
         // fallback as the branch below.
         if (!noOptions) {
            this.addSegment(13, 25);
         } else {
            this.addSegment(19, 500);
            this.setStartPoint(1000, 500);
         }
      } else {
         this.addSegment(19, 500);
         this.setStartPoint(1000, 500);
      }

      this.saveFrame();
   }

   public static void initPresets() {
      // Each table is built only on the first call, while it is still null, so repeated calls are
      // harmless. Setting a table to null rebuilds it from these values.
      if (adjacentCities == null) {
         // All 40 slots, 0..39, are filled below. The size and the highest index must change
         // together.
         adjacentCities = new GameScreen[40];
         int[] firstPair = new int[]{2, -1};
         // This single array is passed to presets 0 to 3 and to every setViewport call in this
         // block. Any change made to it is seen through every one of those references.
         int[] viewportPair = new int[]{4, -1};
         adjacentCities[0] = new GameScreen(0, 5, 99, 3);
         adjacentCities[0].setCursor(0, 0);
         adjacentCities[0].addContact(firstPair, 1, 2);
         adjacentCities[0].setOrigin(2, 0);
         adjacentCities[0].setTileBuffer(viewportPair, 0, 1, 2);
         adjacentCities[1] = new GameScreen(0, 5, 99, 3);
         adjacentCities[1].setCursor(1, 1);
         adjacentCities[1].setTileBuffer(viewportPair, 0, 1, 2);
         adjacentCities[2] = new GameScreen(0, 5, 99, 3);
         adjacentCities[2].setCursor(6, 1);
         adjacentCities[2].setTileBuffer(viewportPair, 3, 4, 5);
         adjacentCities[3] = new GameScreen(0, 5, 99, 3);
         adjacentCities[3].setCursor(3, 3);
         adjacentCities[3].setTileBuffer(viewportPair, 6, 7, 8);
         adjacentCities[4] = new GameScreen(1, 3, 99, 3);
         adjacentCities[4].setCursor(4, 2);
         adjacentCities[4].addContact(singlePattern, 0, 160);
         adjacentCities[4].cellDensity = 20;
         setViewport(viewportPair, 12, 13);
         // Presets 5, 6, 10-12, 20-22 and 31-34 use the same three contact slots, 101 to 103, and
         // differ in their pattern set, second constructor argument and hitbox value.
         adjacentCities[5] = new GameScreen(2, 3, 99, 1);
         adjacentCities[5].addContact(stagePatternsA[0], 1, 101);
         adjacentCities[5].addContact(stagePatternsA[1], 2, 102);
         adjacentCities[5].addContact(stagePatternsA[2], 3, 103);
         adjacentCities[5].setHitbox(100, 3, 200);
         adjacentCities[6] = new GameScreen(2, 5, 99, 1);
         adjacentCities[6].addContact(stagePatternsA[0], 1, 101);
         adjacentCities[6].addContact(stagePatternsA[1], 2, 102);
         adjacentCities[6].addContact(stagePatternsA[2], 3, 103);
         adjacentCities[6].setHitbox(100, 3, 250);
         adjacentCities[7] = new GameScreen(6, 97, 121, 1);
         adjacentCities[7].setOrigin(120, 0);
         adjacentCities[7].addContact(extraPatterns[0], 13, 122);
         adjacentCities[7].addContact(extraPatterns[0], 14, 123);
         adjacentCities[8] = new GameScreen(5, 97, 126, 2);
         adjacentCities[8].setBounds(2, 125, 90000, 0);
         adjacentCities[9] = new GameScreen(3, 97, 130, 2);
         adjacentCities[9].addContact(extraPatterns[1], 15, 132);
         adjacentCities[9].setBounds2(1, 6, 120000, 175);
         setViewport(viewportPair, 14, 15);
         adjacentCities[10] = new GameScreen(2, 3, 99, 1);
         adjacentCities[10].addContact(stagePatternsB[0], 4, 101);
         adjacentCities[10].addContact(stagePatternsB[1], 5, 102);
         adjacentCities[10].addContact(stagePatternsB[2], 6, 103);
         adjacentCities[10].setHitbox(100, 3, 1000);
         adjacentCities[11] = new GameScreen(2, 5, 99, 1);
         adjacentCities[11].addContact(stagePatternsB[0], 4, 101);
         adjacentCities[11].addContact(stagePatternsB[1], 5, 102);
         adjacentCities[11].addContact(stagePatternsB[2], 6, 103);
         adjacentCities[11].setHitbox(100, 3, 1200);
         adjacentCities[12] = new GameScreen(2, 9, 99, 1);
         adjacentCities[12].addContact(stagePatternsB[0], 4, 101);
         adjacentCities[12].addContact(stagePatternsB[1], 5, 102);
         adjacentCities[12].addContact(stagePatternsB[2], 6, 103);
         adjacentCities[12].setHitbox(100, 3, 1300);
         adjacentCities[13] = new GameScreen(5, 97, 126, 2);
         adjacentCities[13].setBounds(1, 125, 31000, 0);
         adjacentCities[14] = new GameScreen(6, 97, 121, 2);
         adjacentCities[14].setOrigin(120, 0);
         adjacentCities[14].addContact(extraPatterns[2], 16, 122);
         adjacentCities[15] = new GameScreen(4, 97, 135, 2);
         adjacentCities[15].addContact(extraPatterns[2], 17, 136);
         adjacentCities[15].setAreaBounds(1, -1, 80000, 1000);
         adjacentCities[16] = new GameScreen(5, 161, 126, 2);
         adjacentCities[16].setBounds(1, 125, 30000, 0);
         adjacentCities[17] = new GameScreen(6, 161, 121, 2);
         adjacentCities[17].setOrigin(120, 0);
         adjacentCities[17].addContact(extraPatterns[3], 18, 122);
         adjacentCities[17].addContact(extraPatterns[3], 18, 123);
         adjacentCities[18] = new GameScreen(3, 161, 130, 2);
         adjacentCities[18].addContact(extraPatterns[3], 19, 132);
         adjacentCities[18].setBounds2(1, 9, 85000, 0);
         adjacentCities[18].setCursor(6, 7);
         adjacentCities[19] = new GameScreen(5, 161, 133, 2);
         adjacentCities[19].setBounds(1, 134, 27000, 1200);
         adjacentCities[19].setCursor(6, 7);
         setViewport(viewportPair, 16, 17);
         adjacentCities[20] = new GameScreen(2, 3, 99, 1);
         adjacentCities[20].setCursor(2, 2);
         adjacentCities[20].addContact(stagePatternsC[0], 7, 101);
         adjacentCities[20].addContact(stagePatternsC[1], 8, 102);
         adjacentCities[20].addContact(stagePatternsC[2], 9, 103);
         adjacentCities[20].setHitbox(100, 3, 5000);
         adjacentCities[21] = new GameScreen(2, 5, 99, 1);
         adjacentCities[21].addContact(stagePatternsC[0], 7, 101);
         adjacentCities[21].addContact(stagePatternsC[1], 8, 102);
         adjacentCities[21].addContact(stagePatternsC[2], 9, 103);
         adjacentCities[21].setHitbox(100, 3, 5200);
         adjacentCities[22] = new GameScreen(2, 9, 99, 1);
         adjacentCities[22].addContact(stagePatternsC[0], 7, 101);
         adjacentCities[22].addContact(stagePatternsC[1], 8, 102);
         adjacentCities[22].addContact(stagePatternsC[2], 9, 103);
         adjacentCities[22].setHitbox(100, 3, 5300);
         adjacentCities[23] = new GameScreen(5, 97, 126, 2);
         adjacentCities[23].setCursor(2, 2);
         adjacentCities[23].setBounds(1, 125, 28000, 0);
         adjacentCities[24] = new GameScreen(4, 97, 135, 2);
         adjacentCities[24].addContact(extraPatterns[3], 20, 136);
         adjacentCities[24].setAreaBounds(1, -1, 120000, 0);
         adjacentCities[25] = new GameScreen(6, 97, 121, 2);
         adjacentCities[25].setOrigin(120, 4500);
         adjacentCities[25].addContact(extraPatterns[3], 21, 122);
         adjacentCities[25].addContact(extraPatterns[3], 21, 123);
         adjacentCities[25].addContact(extraPatterns[3], 21, 124);
         adjacentCities[26] = new GameScreen(5, 161, 126, 2);
         adjacentCities[26].setBounds(1, 125, 30000, 0);
         adjacentCities[27] = new GameScreen(4, 161, 135, 2);
         adjacentCities[27].addContact(extraPatterns[5], 22, 136);
         adjacentCities[27].setAreaBounds(1, -1, 90000, 0);
         adjacentCities[28] = new GameScreen(3, 161, 130, 2);
         adjacentCities[28].addContact(extraPatterns[5], 23, 132);
         adjacentCities[28].setBounds2(1, 11, 140000, 0);
         adjacentCities[28].setCursor(6, 7);
         adjacentCities[29] = new GameScreen(5, 161, 133, 2);
         adjacentCities[29].setBounds(1, 134, 28000, 0);
         adjacentCities[30] = new GameScreen(3, 161, 137, 2);
         adjacentCities[30].addContact(extraPatterns[5], 24, 139);
         adjacentCities[30].setBounds2(1, 11, 130000, 5500);
         setViewport(viewportPair, 18, 19);
         adjacentCities[31] = new GameScreen(2, 3, 99, 1);
         adjacentCities[31].setCursor(3, 3);
         adjacentCities[31].addContact(stagePatternsD[0], 10, 101);
         adjacentCities[31].addContact(stagePatternsD[1], 11, 102);
         adjacentCities[31].addContact(stagePatternsD[2], 12, 103);
         adjacentCities[31].setHitbox(100, 3, 6000);
         adjacentCities[32] = new GameScreen(2, 5, 99, 1);
         adjacentCities[32].addContact(stagePatternsD[0], 10, 101);
         adjacentCities[32].addContact(stagePatternsD[1], 11, 102);
         adjacentCities[32].addContact(stagePatternsD[2], 12, 103);
         adjacentCities[32].setHitbox(100, 3, 6000);
         adjacentCities[33] = new GameScreen(2, 9, 99, 1);
         adjacentCities[33].addContact(stagePatternsD[0], 10, 101);
         adjacentCities[33].addContact(stagePatternsD[1], 11, 102);
         adjacentCities[33].addContact(stagePatternsD[2], 12, 103);
         adjacentCities[33].setHitbox(100, 3, 6000);
         adjacentCities[34] = new GameScreen(2, 17, 99, 1);
         adjacentCities[34].addContact(stagePatternsD[0], 10, 101);
         adjacentCities[34].addContact(stagePatternsD[1], 11, 102);
         adjacentCities[34].addContact(stagePatternsD[2], 12, 103);
         adjacentCities[34].setHitbox(100, 3, 6000);
         adjacentCities[35] = new GameScreen(5, 97, 126, 2);
         adjacentCities[35].setCursor(3, 3);
         adjacentCities[35].setBounds(1, 125, 30000, 0);
         adjacentCities[36] = new GameScreen(3, 97, 130, 2);
         adjacentCities[36].addContact(extraPatterns[1], 25, 132);
         adjacentCities[36].setBounds2(1, 13, 180000, 0);
         adjacentCities[37] = new GameScreen(4, 97, 135, 2);
         adjacentCities[37].addContact(extraPatterns[6], 26, 136);
         adjacentCities[37].setAreaBounds(1, -1, 90000, 0);
         adjacentCities[38] = new GameScreen(5, 97, 133, 2);
         adjacentCities[38].setBounds(1, 134, 35000, 0);
         adjacentCities[39] = new GameScreen(6, 97, 121, 2);
         adjacentCities[39].setOrigin(120, 90000);
         adjacentCities[39].addContact(extraPatterns[1], 27, 122);
         adjacentCities[39].addContact(extraPatterns[6], 28, 123);
         adjacentCities[39].addContact(extraPatterns[7], 29, 124);
      }

      if (cityRefs == null) {
         // All 32 slots, 0..31, are filled below. Slots 0..11 form four groups of three holding
         // one, two and three contacts, with amounts 6, 10, 15 and 15.
         cityRefs = new GameScreen[32];
         // This is a separate array from the one used for mainPresets, but within this block every
         // setViewport call shares it.
         int[] viewportPair = new int[]{4, -1};
         cityRefs[0] = new GameScreen(11, 3, 99, 3);
         cityRefs[0].setCursor(4, 2);
         cityRefs[0].addContact(presetPatternsA[0], 33, 160);
         cityRefs[0].cellDensity = 6;
         cityRefs[1] = new GameScreen(11, 3, 99, 3);
         cityRefs[1].setCursor(4, 2);
         cityRefs[1].addContact(presetPatternsA[0], 33, 160);
         cityRefs[1].addContact(presetPatternsA[1], 34, 161);
         cityRefs[1].cellDensity = 6;
         cityRefs[2] = new GameScreen(11, 3, 99, 3);
         cityRefs[2].setCursor(4, 2);
         cityRefs[2].addContact(presetPatternsA[0], 33, 160);
         cityRefs[2].addContact(presetPatternsA[1], 34, 161);
         cityRefs[2].addContact(presetPatternsA[2], 35, 162);
         cityRefs[2].cellDensity = 6;
         cityRefs[3] = new GameScreen(11, 3, 99, 3);
         cityRefs[3].setCursor(4, 2);
         cityRefs[3].addContact(presetPatternsB[0], 36, 160);
         cityRefs[3].cellDensity = 10;
         cityRefs[4] = new GameScreen(11, 3, 99, 3);
         cityRefs[4].setCursor(4, 2);
         cityRefs[4].addContact(presetPatternsB[0], 36, 160);
         cityRefs[4].addContact(presetPatternsB[1], 37, 161);
         cityRefs[4].cellDensity = 10;
         cityRefs[5] = new GameScreen(11, 3, 99, 3);
         cityRefs[5].setCursor(4, 2);
         cityRefs[5].addContact(presetPatternsB[0], 36, 160);
         cityRefs[5].addContact(presetPatternsB[1], 37, 161);
         cityRefs[5].addContact(presetPatternsB[2], 38, 162);
         cityRefs[5].cellDensity = 10;
         cityRefs[6] = new GameScreen(11, 3, 99, 3);
         cityRefs[6].setCursor(4, 2);
         cityRefs[6].addContact(presetPatternsC[0], 39, 160);
         cityRefs[6].cellDensity = 15;
         cityRefs[7] = new GameScreen(11, 3, 99, 3);
         cityRefs[7].setCursor(4, 2);
         cityRefs[7].addContact(presetPatternsC[0], 39, 160);
         cityRefs[7].addContact(presetPatternsC[1], 40, 161);
         cityRefs[7].cellDensity = 15;
         cityRefs[8] = new GameScreen(11, 3, 99, 3);
         cityRefs[8].setCursor(4, 2);
         cityRefs[8].addContact(presetPatternsC[0], 39, 160);
         cityRefs[8].addContact(presetPatternsC[1], 40, 161);
         cityRefs[8].addContact(presetPatternsC[2], 41, 162);
         cityRefs[8].cellDensity = 15;
         cityRefs[9] = new GameScreen(11, 3, 99, 3);
         cityRefs[9].setCursor(4, 2);
         cityRefs[9].addContact(presetPatternsD[0], 42, 160);
         cityRefs[9].cellDensity = 15;
         cityRefs[10] = new GameScreen(11, 3, 99, 3);
         cityRefs[10].setCursor(4, 2);
         cityRefs[10].addContact(presetPatternsD[0], 42, 160);
         cityRefs[10].addContact(presetPatternsD[1], 43, 161);
         cityRefs[10].cellDensity = 15;
         cityRefs[11] = new GameScreen(11, 3, 99, 3);
         cityRefs[11].setCursor(4, 2);
         cityRefs[11].addContact(presetPatternsD[1], 42, 160);
         cityRefs[11].addContact(presetPatternsD[1], 43, 161);
         cityRefs[11].addContact(presetPatternsD[2], 44, 162);
         cityRefs[11].cellDensity = 15;
         setViewport(viewportPair, 20, -1);
         cityRefs[12] = new GameScreen(8, 161, 155, 0);
         cityRefs[12].baseValue = 156;
         cityRefs[13] = new GameScreen(9, 161, 151, 3);
         cityRefs[13].setRowIndex(152);
         cityRefs[14] = new GameScreen(10, 3, 101, 0);
         cityRefs[14].baseValue = 100;
         cityRefs[15] = new GameScreen(10, 5, 101, 0);
         cityRefs[15].baseValue = 100;
         setViewport(viewportPair, 21, -1);
         cityRefs[16] = new GameScreen(8, 161, 155, 0);
         cityRefs[16].baseValue = 156;
         cityRefs[17] = new GameScreen(9, 161, 151, 3);
         cityRefs[17].setRowIndex(152);
         cityRefs[18] = new GameScreen(10, 3, 101, 0);
         cityRefs[18].baseValue = 100;
         cityRefs[19] = new GameScreen(10, 5, 101, 0);
         cityRefs[19].baseValue = 100;
         cityRefs[20] = new GameScreen(10, 5, 101, 0);
         cityRefs[20].baseValue = 100;
         setViewport(viewportPair, 22, -1);
         cityRefs[21] = new GameScreen(8, 161, 155, 0);
         cityRefs[21].baseValue = 156;
         cityRefs[22] = new GameScreen(9, 161, 151, 3);
         cityRefs[22].setRowIndex(152);
         cityRefs[23] = new GameScreen(10, 3, 101, 0);
         cityRefs[23].baseValue = 100;
         cityRefs[24] = new GameScreen(10, 5, 101, 0);
         cityRefs[24].baseValue = 100;
         cityRefs[25] = new GameScreen(10, 5, 101, 0);
         cityRefs[25].baseValue = 100;
         setViewport(viewportPair, 23, -1);
         cityRefs[26] = new GameScreen(8, 161, 155, 0);
         cityRefs[26].baseValue = 156;
         cityRefs[27] = new GameScreen(9, 161, 151, 3);
         cityRefs[27].setRowIndex(152);
         cityRefs[28] = new GameScreen(10, 3, 101, 0);
         cityRefs[28].baseValue = 100;
         cityRefs[29] = new GameScreen(10, 5, 101, 0);
         cityRefs[29].baseValue = 100;
         cityRefs[30] = new GameScreen(10, 5, 101, 0);
         cityRefs[30].baseValue = 100;
         cityRefs[31] = new GameScreen(10, 5, 101, 0);
         cityRefs[31].baseValue = 100;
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
}
