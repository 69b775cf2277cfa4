package unnamed;

public class GameScreen {

   /**
    * Every field below is reset to a default first, so any mode or id that skips a table keeps
    * these values rather than those of an earlier call.
    */
   public final void applyPreset(int id) {
      this.cellMinX = 6;
      this.cellMinY = 8;
      this.cellMaxX = 6;
      this.cellMaxY = 8;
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
      if(this.mode == 3) {
         this.anchorYAlt = 2000;
         this.speed = 200;
         int value;
         // In mode 3, tileWidth depends on bit 0x80 of the shared static flags2.
         if((flags2 & 0x80) == 0) {
            value = 21845;
         } else {
            value = 65536;
         }
         this.tileWidth = value;
      }

      int mode = this.mode;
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
            this.cellMinX = row[8];
            this.cellMinY = row[9];
            this.cellMaxX = row[10];
            this.cellMaxY = row[11];
         }
         this.baseValue = row[0];
         this.cellDensity = row[1];
         this.cellWeight = row[2];
         this.anchorX2 = row[4];
         this.cellTimer = row[5];
         this.speed = row[6];
         this.anchorYAlt = row[7];
         int value;
         // tileWidth is 65536 in mode 4 and row[8] in modes 2 and 5. Mode 1 leaves it unchanged.
         if(this.mode != 2 && this.mode != 5) {
            if(this.mode == 4) {
               value = 65536;
               this.tileWidth = value;
            }
         } else {
            value = row[8];
            this.tileWidth = value;
         }
      }

      if(this.mode == 4) {
         // This second lookup uses id, not cachedPreset, and has only 24 rows, so mode 4 needs id
         // in 0 to 23. It also writes static Bone fields shared by every instance.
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
         // Adding limitBonus before anchorYStart and accelSpeed are taken means both include it.
         this.anchorYAlt += Bone.limitBonus;
         this.boostedHp = this.anchorYAlt;
      }

      // This runs for every mode, so anchorYStart always equals the final anchorYAlt.
      this.boostedHp = this.anchorYAlt;
      int percent;
      int limit;
      // Both branches take anchorYAlt as the limit; only the percentage depends on bit 0x80.
      if((flags2 & 0x80) != 0) {
         percent = 150;
         limit = this.anchorYAlt;
      } else {
         percent = 140;
         limit = this.anchorYAlt;
      }

      // Integer division truncates. For example, 3600 * 140 / 100 = 5040, or 5400 when the bit is
      // set.
      this.cellTier = limit * percent / 100;
      // When emitsSmoke is false, cx keeps whatever value it already had.
      if(this.emitsSmoke) {
         this.gear = -1;
      }

      if(this.hasHoodSmoke) {
         this.bonusC = -1;
         this.count = -1;
      }

      // Each call with active3 set allocates fresh 20-slot arrays, which drops all earlier skid
      // and fade state.
      if(this.active3) {
         this.anchorY2 = GameCanvas.getGameTime();
         this.doorCount = GameCanvas.getGameTime();
         this.bufferS = new int[2];
         this.bufferT = new int[2];
         this.leftSkid = new int[20][2];
         this.pairsB = new int[20][2];
         this.colorTable = new int[20][3];
         this.fadeStage = new int[20];
         int index = 0;
         this.fadingOut = new boolean[20];
         this.gateCount = 0;

         // Both coordinates of every slot start at -1. colorTable and fadeStage keep Java's
         // default zeros.
         for(; index < 20; ++index) {
            this.leftSkid[index][0] = -1;
            this.pairsB[index][0] = -1;
            this.leftSkid[index][1] = -1;
            this.pairsB[index][1] = -1;
            this.fadingOut[index] = false;
         }

         this.dirty = false;
      }

      this.enabled = false;
   }

}
