package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {

	public static int getActiveProperty(int x) {
		// -1 and a missing current2 both give 0.
		return current2 != null ? x == -1 ? 0 : current2.getPathLength(x) : 0;
	}

	public static boolean removeFromActive(GameScreen obj) {
		// Vector.removeElement drops only the first occurrence. A null list gives false.
		return entities != null ? entities.removeElement(obj) : false;
	}

	public static int findActiveSection(int x) {
		return current2 != null ? current2.findSectionByType(x) : -1;
	}

	public boolean hasRaceFlag(int x) {
		return getFrameX(-1, x) == 551;
	}

	public final boolean isWithinRadius(int dx, int dy, int radius) {
		// Squares are compared to avoid a square root. radius above 46340 overflows int.
		return distanceSquared(dx, dy) <= radius * radius;
	}

	public final boolean isFacing(int x, int y, int[] dir) {
		int[] v = { getCenterY() - x, getCenterX() - y };
		FixedMath.normalize(v);
		return FixedMath.dot(dir, v) > 0;
	}

	public final boolean isApproaching(GameScreen other) {
		if (other != null) {
			int[] v = { getCenterY() - other.getCenterY(),
					getCenterX() - other.getCenterX() };
			FixedMath.normalize(v);
			if (FixedMath.dot(other.facing, v) > 0)
				return true;
		}
		return false;
	}

	public final boolean isBehindAt(GameScreen other, int range) {
		int[] offset = computeGrid(other);
		// Manhattan distance. The sign of range is ignored.
		return FixedMath.abs(offset[0]) + FixedMath.abs(offset[1]) < FixedMath
				.abs(range);
	}

	public boolean addContact(int[] col, int len, int pri) {
		boolean ok = false;
		// There is room for 5 entries. When full, nothing is stored and false is returned.
		if (frameIndex2 < 5) {
			colorTable[frameIndex2] = col;
			barPercents[frameIndex2] = len;
			bufferS[frameIndex2] = pri;
			frameIndex2++;
			ok = true;
		}
		return ok;
	}

	public void finishCell() {
		// A row holds 5 header slots (0 start, 1 end, 2 duration, 3 limit, 4 flags) followed by
		// the points. Only the first 5 + cellSlot entries of cellOrder are copied.
		cellPairs[frameIndex2] = new int[5 + cellSlot];
		System.arraycopy(cellOrder, 0, cellPairs[frameIndex2], 0,
				cellPairs[frameIndex2].length);
		// frameIndex2 is the next free row in cellPairs. addContact uses the same counter against
		// its limit of 5.
		frameIndex2++;
		cellSlot = 0;
	}

	// Points are packed as x + y * 10000.
	public void addSegment(int x, int y) {
		// Example: addSegment(49, 40) stores 400049. Both coordinates must stay in 0..9999, or the
		// division and remainder used to unpack them mix the two.
		cellOrder[5 + cellSlot] = x + y * 10000;
		cellSlot++;
	}

	public void setStartPoint(int x, int y) {
		cellOrder[0] = x + y * 10000;
	}

	public void setEndPoint(int x, int y) {
		cellOrder[1] = x + y * 10000;
	}

	public static void drawCenteredNumber(Graphics g, int delta, int side,
			int range) {
		if (activeMap == null)
			return;
		// -1 selects half the screen width as the row position.
		if (range == -1)
			range = GameCanvas.screenWidth >> 1;
		int y = range - (activeMap.frameHeight(1) >> 1);
		if (delta != -1) {
			int o = 0;
			int x = delta - (activeMap.frameWidth(1) >> 1) + o;
			activeMap.drawSpriteAt(g, 1, y, x, false);
		}
		if (side != -1) {
			int o = 0;
			int x = side - (activeMap.frameWidth(2) >> 1) + o;
			activeMap.drawSpriteAt(g, 2, y, x, false);
		}
	}

	public static void drawSideNumbers(Graphics g, int side, int range) {
		if (activeMap == null)
			return;
		// -1 selects half the screen height. The second sprite mirrors the first across the screen
		// width.
		if (range == -1)
			range = GameCanvas.screenHeight >> 1;
		int x = range - (activeMap.frameWidth(0) >> 1);
		activeMap.drawSpriteAt(g, 3, side, x, false);
		activeMap.drawSpriteAt(g,
				0,
				GameCanvas.screenWidth - side - activeMap.frameHeight(0),
				x, false);
	}

	public void drawCurrentFrame(Graphics g) {
		if (cellTier >= 0) {
			if (frameIndex2 < 0) {
				frameIndex2 = 0;
			}
			int frame = getFrameIndex();
			if (frame >= 0) {
				buttonSheet.drawSpriteAt(g, frame, contactCount, tileHeight, false);
			}
		}
	}

	/**
	 * This returns the /10000 part, which is the second argument given to setStartPoint or
	 * addSegment. For 400049 it returns 40, while getFrameY returns 49.
	 */
	public int getFrameX(int x, int y) {
		if (x == -1) {
			x = contactCount;
		}
		int offset;
		if (y == -1) {
			offset = 0;
		} else if (y == -2) {
			offset = 1;
		} else if (y >= cellPairs[x].length - 5) {
			offset = 0;
		} else {
			offset = 5 + y;
		}
		return cellPairs[x][offset] / 10000;
	}

	public int getFrameY(int x, int y) {
		if (x == -1) {
			x = contactCount;
		}
		int offset;
		if (y == -1) {
			offset = 0;
		} else if (y == -2) {
			offset = 1;
		} else {
			offset = 5 + y;
		}
		return cellPairs[x][offset] % 10000;
	}

	public boolean hasFrameFlag(int x, int y) {
		if (x == -1) {
			x = contactCount;
		}
		return (cellPairs[x][4] & y) != 0;
	}

	public int getPointCount(int x) {
		if (x == -1) {
			x = contactCount;
		}
		return cellPairs[x].length - 5;
	}

	public int getFrameDuration(int x) {
		if (x == -1) {
			x = contactCount;
		}
		return cellPairs[x][2];
	}

	public int getFrameLimit(int x) {
		if (x == -1) {
			x = contactCount;
		}
		return cellPairs[x][3];
	}

	public int getPathLength(int x) {
		// -2 reports frameIndex2 instead of reading pathData.
		return x == -2 ? frameIndex2 : pathData[x + 1] & 255;
	}

	public int findSectionByType(int x) {
		int result;
		// -2 is passed through unchanged. Otherwise the result is the first block whose header has
		// a flagMask bit and whose next word's high byte equals x, or -1.
		if (x == -2) {
			result = -2;
		} else {
			int i = 0;
			do {
				if (i >= blockCount) {
					result = -1;
					break;
				}
				if (((pathData[rowOffsets[i]] & flagMask) != 0)
						&& (((pathData[rowOffsets[i] + 1] >> 8) & 255) == x)) {
					result = rowOffsets[i];
					break;
				}
				i++;
			} while (true);
		}
		return result;
	}

	/**
	 * cellData starts with flipFlags big-endian 16-bit offsets, one per script, and an offset of 0
	 * means no script. Each script holds a 16-bit count and then opcodes. A non-negative opcode
	 * has its low 4 bits cleared on the next byte. It gets bit 4 set when the frameData record (9
	 * bytes each, flag at byte 1) lacks flagMask.
	 */
	public void decodeScript() {
		if (cellData != null) {
			for (int i = 0; i < flipFlags; i++) {
				int offset = ((cellData[i << 1] & 255) << 8)
						| (cellData[(i << 1) + 1] & 255);
				if (offset > 0) {
					short scriptLen = (short) ((cellData[offset] & 255) << 8);
					scriptLen |= (short) (cellData[(offset + 1)] & 255);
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
	private final void copyPath(int[] src, int[] dst) {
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
		// 65536 * facing / 256 equals facing * 256. cellRowsB must be set before advance(), which
		// derives facing from cellRowsB - baseVector.
		cellRowsB[0] = baseVector[0] + 65536 * facing[0] / 256;
		cellRowsB[1] = baseVector[1] + 65536 * facing[1] / 256;
		cellRowsC[0] = 0;
		cellRowsC[1] = 0;
		cellRowsD[0] = cellRowsC[0];
		cellRowsD[1] = cellRowsC[1];
		speed = 0;
		altitude = 0;
		animating = false;
		advance();
		updateCorners();
	}

	public final void advance() {
		// facing becomes the normalized direction from baseVector to cellRowsB.
		FixedMath.copy(facing, cellRowsB);
		FixedMath.subtract(facing, baseVector);
		FixedMath.normalize(facing);
		// cellOrder[0] and [1] get the side axis (facing turned a quarter). They are also the
		// slots setStartPoint and setEndPoint write, so building a shape and steering overwrite
		// each other.
		cellOrder[0] = facing[1];
		cellOrder[1] = -facing[0];
		refreshAxes();
		tileHeight = computeTileHeight();
		updateCorners();
	}

	public void buildBasicShape() {
		setStartPoint(49, 40);
		setEndPoint(35, 22);
		setCellInfo(getNodeTime(), 1013, 256 * 256 / 8);
		finishCell();
	}

	public void buildLightsShape() {
		setStartPoint(34, 0);
		setEndPoint(35, 22);
		setCellInfo(getNodeTime(), -1, 256 * 256 / 8);
		addSegment(1010, 535);
		if (isNextCleared(1, 3)) {
			addSegment(1011, 535);
		}
		if (isNextCleared(2, 3)) {
			addSegment(1012, 535);
		}
		finishCell();
	}

	public void buildMultiShape() {
		setStartPoint(34, 0);
		setEndPoint(35, 22);
		setCellInfo(getNodeTime(), -1, 256 * 256 / 8);
		int i = 1;
		while (i <= countCheckpointsAhead()) {
			addSegment(getNextCheckpointId(i), 534);
			i++;
		}
		finishCell();
	}

	public void buildGroupedShape() {
		setStartPoint(34, 0);
		setEndPoint(35, 18);
		setCellInfo(getMapTimeAlt(), -1, 256 * 256 / 8);
		int i = 1;
		while (i <= countSectionsInLap()) {
			addSegment(166, 529);
			i++;
		}
		finishCell();
	}

	public static void initPool(GameScreen template) {
		int i = 0;
		// instances and activeSlots must hold at least 20 entries. -1 marks a slot as unassigned.
		while (i < 20) {
			instances[i] = new GameScreen(template);
			activeSlots[i] = -1;
			i++;
		}
	}

	public final void resetMarks() {
		// Only screens with active3 keep marks, and pairsA, pairsB and fadingOut need 20 rows.
		if (active3) {
			anchorY2 = GameCanvas.getGameTime();
			doorCount = GameCanvas.getGameTime();
			gateCount = 0;
			for (int i = 0; i < 20; i++) {
				leftSkid[i][0] = -1;
				pairsB[i][0] = -1;
				leftSkid[i][1] = -1;
				pairsB[i][1] = -1;
				fadingOut[i] = false;
			}
			dirty = false;
		}
	}

	public void releaseResources() {
		owner = null;
		if (auxUnits != null) {
			for (int i = 0; i < auxUnits.length; i++) {
				auxUnits[i] = null;
			}
			auxUnits = null;
		}
		if (opponents != null) {
			opponents = null;
		}
		if (cellSprites != null) {
			for (int i = 0; i < cellSprites.length; i++) {
				cellSprites[i] = null;
			}
			cellSprites = null;
		}
		// entities is static, so this clears the list for every screen.
		entities = null;
	}

	public boolean releaseAll() {
		parent = null;
		activeScreen = null;
		if (allSprites != null) {
			for (int i = 0; i < allSprites.length; i++) {
				allSprites[i] = null;
			}
			allSprites = null;
		}
		current2 = null;
		background2 = null;
		releaseResources();
		GameCanvas.releaseSlotData();
		// Every static image and sprite reference is cleared first so the collector can reclaim
		// them.
		System.gc();
		return true;
	}

	private static boolean seekSection(int sectionIndex) {
		for (int i = 0; i < stageTable.length; i++) {
			// Column 0 is the row type in stageTable and lapLayout. Type 3 starts a section, and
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
	 * x is 1-based: 1 asks for the first matching checkpoint after currentIndex2.
	 */
	public static int getNextCheckpointId(int x) {
		int i = currentIndex2 + 1;
		int j = 0;
		while (i < lapLayout.length) {
			if (lapLayout[i][0] == 0 && lapLayout[i][2] == 2) {
				j++;
				if (j == x) {
					return lapLayout[i][4];
				}
			} else if (lapLayout[i][0] == 3) {
				return -1;
			}
			i++;
		}
		return -1;
	}

	public static int getNthSectionIndex(int x) {
		int i = startIndex + 1;
		int j = 0;
		while (i < stageTable.length) {
			if (stageTable[i][0] == 0 && stageTable[i][2] == highestUnlocked) {
				j++;
				if (j == x) {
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
	public static boolean seekPreviousCheckpoint() {
		int i;
		for (i = currentIndex2 - 1; i >= 0; i--) {
			if (lapLayout[i][0] == 3) {
				currentIndex2 = i;
				return true;
			}
		}
		for (i = lapLayout.length - 1; i >= 0; i--) {
			if (lapLayout[i][0] == 3) {
				currentIndex2 = i;
				return true;
			}
		}
		return false;
	}

	public static boolean seekNextCheckpoint() {
		for (int i = currentIndex2 + 1; i < lapLayout.length; i++) {
			if (lapLayout[i][0] == 3) {
				currentIndex2 = i;
				return true;
			}
		}
		for (int i = 0; i < lapLayout.length; i++) {
			if (lapLayout[i][0] == 3) {
				currentIndex2 = i;
				return true;
			}
		}
		return false;
	}

	public static int countCheckpointsAhead() {
		int i = currentIndex2 + 1;
		int j = 0;
		while (i < lapLayout.length) {
			if (lapLayout[i][0] == 0 && lapLayout[i][2] == 2) {
				j++;
			} else if (lapLayout[i][0] == 3) {
				return j;
			}
			i++;
		}
		return j;
	}

	public static int getLastLapNumber() {
		int i = startIndex + 1;
		int j = 0;
		while (i < stageTable.length) {
			if (stageTable[i][0] == 0 && stageTable[i][2] >= 1) {
				j = stageTable[i][2];
			} else if (stageTable[i][0] == 3) {
				return j;
			}
			i++;
		}
		return j;
	}

	public static int countSectionsInLap() {
		int i = 0;
		int j = startIndex + 1;
		while (j < stageTable.length) {
			if (stageTable[j][0] == 0 && stageTable[j][2] == highestUnlocked) {
				i++;
			} else if (stageTable[j][0] == 3) {
				return i;
			}
			j++;
		}
		return i;
	}

	public static int getFinishedPercent() {
		int i = 0;
		int j = 0;
		int k = startIndex + 1;
		while (k < stageTable.length) {
			if (stageTable[k][0] == 0 && stageTable[k][2] == 0) {
				j++;
				if (adjacentCities[stageTable[k][3]].active4) {
					i++;
				}
			} else if (stageTable[k][0] == 3) {
				// Integer percent, truncated: 2 of 3 finished gives 66. -1 means the section has
				// no lap-0 rows.
				return j != 0 ? 100 * i / j : -1;
			}
			k++;
		}
		return j != 0 ? 100 * i / j : -1;
	}

	public static int getLapFinishedPercent(int x) {
		int i = -1;
		// Laps beyond the last one in the section give -1.
		if (x <= getLastLapNumber()) {
			int j = 0;
			int k = 0;
			int l = startIndex + 1;
			while (l < stageTable.length) {
				if (stageTable[l][0] == 0 && stageTable[l][2] == x) {
					k++;
					int m = stageTable[l][3];
					if (adjacentCities[m].active4) {
						j++;
					}
				} else if (stageTable[l][0] == 3) {
					return 100 * j / k;
				}
				l++;
			}
			i = 100 * j / k;
		}
		return i;
	}

	public static int findSectionStart(int x) {
		int i = getNthSectionIndex(x);
		int j = -1;
		// Walks back over the unbroken run of type-2 rows with column 1 equal to 3, and returns
		// the earliest of them. When getNthSectionIndex gives -1, the loop does not run and -1 is
		// returned.
		for (int k = i - 1; k >= 0
				&& stageTable[k][0] == 2
				&& stageTable[k][1] == 3; k--) {
			j = k;
		}
		return j != -1 ? j : i;
	}

	private static void setPair(int x, int y) {
		spawn("dust", x, y, 0, 0, 0, 0, 0);
	}

	private static void spawnDustPuff(int x, int y) {
		spawn("dust", x, y, 0, 0, 0, 0, 0);
	}

	private static void spawnSparks(int x, int y) {
		spawn("sparks", x, y, 0, 0, 0, 0, 0);
	}

	private final void spawnTyreSmoke(int x, int y) {
		int tone = 0;
		// tone is 1 for every mode except 1.
		if (mode != 1) {
			tone++;
		}
		spawn("tyresmoke", x, y, 0, 0, 0, tone, 0);
	}

	public void shiftParticles(int dx, int dy) {
		for (int i = 0; i < actorLinks.length; i++) {
			// The short cast wraps values beyond +-32767. cellTable must be at least as long as
			// actorLinks.
			actorLinks[i] = (short) (actorLinks[i] - dx);
			cellTable[i] = (short) (cellTable[i] - dy);
		}
	}

	public final void clampSpeed(int x) {
		int max = cellWeight;
		if (x < -max) {
			x = -max;
		} else if (x > max) {
			x = max;
		}
		speed = x;
	}

	public final void applyBrake(int x) {
		// Braking while moving forward flips the speed's sign instead of subtracting. For example,
		// speed 30 becomes -30 and is then clamped to +-cellWeight.
		int dir = speed <= 0 ? 0 : 1;
		if (dir == 0) {
			speed -= baseValue * x / 25;
		} else {
			speed = -speed;
		}
		clampSpeed(speed);
	}

	public final void applyThrottle(int x) {
		// Throttle while reversing flips the sign the same way. Otherwise speed grows by baseValue
		// * x / 25, for example 50 * 25 / 25 = 50.
		int dir = speed >= 0 ? 0 : 1;
		if (dir == 0) {
			speed += baseValue * x / 25;
		} else {
			speed = -speed;
		}
		clampSpeed(speed);
	}

	public final void applyForce(int[] dir, int scaleX, int scaleY) {
		int[] v = new int[2];
		FixedMath.copy(v, dir);
		FixedMath.rotate(v, cellPenalty);
		// The rotated direction is projected onto (scaleX, scaleY) and shifted down 9 bits before
		// altitude is added.
		int dot = (v[0] * scaleX + v[1] * scaleY) >> 9;
		dot += altitude;
		isPassed(dot);
		// Whatever isPassed did, altitude under 500 ends the animation and is floored at 0.
		if (altitude < 500) {
			if (altitude < 0) {
				altitude = 0;
			}
			animating = false;
			updateAltitude();
		}
	}

	public final void applyFriction(int[] dir, int scaleX, int scaleY) {
		int[] v = new int[2];
		FixedMath.copy(v, dir);
		FixedMath.normalize(v);
		int dot = v[0] * scaleX + v[1] * scaleY;
		// This is a factor where 256 means 1. A projection of 0 keeps the value equal to altitude,
		// and -65536 drives it to 0.
		dot = 256 + dot / 256;
		dot = dot * altitude / 256;
		isPassed(dot);
		if (altitude < 500) {
			if (altitude < 0) {
				altitude = 0;
			}
			animating = false;
		}
	}

	public final void applyBounce(int[] dir, int scaleX, int scaleY) {
		if ((dir[0] != 0 || dir[1] != 0) && altitude >= 50) {
			int[] v = new int[2];
			FixedMath.copy(v, dir);
			FixedMath.normalize(v);
			int dot = v[0] * scaleX + v[1] * scaleY;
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
				FixedMath.scale(v, 23);
				int x2 = (v[0] >> 8) + 16;
				int y2 = (v[1] >> 8) + 16;
				// Clamping keeps the dot's centre inside 0..31, and the -2 centres the 5x5 arc on
				// it.
				g.fillArc(
						FixedMath.clamp(x2, 0, 31) - 2,
						FixedMath.clamp(y2, 0, 31) - 2, 5, 5, 0, 360);
			}
		} else {
			g.fillRect(x, y, 2, 2);
		}
	}

	public void leaveRace(boolean failed) {
		if (gameMode == 1) {
			bulletCount = alpha;
		}
		GameCanvas.clearDialog();
		GameCanvas.nextScreen = !failed ? 545 : 0;
		resetSlots();
		boolean dailyMode = currentLevelCode() == 1 || currentLevelCode() == 0;
		if (gameState == 12 && dailyMode) {
			GameCanvas.needRedraw = true;
		}
		GameCanvas.instance.reset();
		GameCanvas.setMode(5);
		GameCanvas.playSound(0, 1, true);
	}

	public void resetFlags() {
		atGoal = false;
		finished = false;

		count = 0;
		frameIndex = 0;
		brakeInput = 0;

		hasMinimap = false;
		lapsDone = 1;
		blocked = false;
		checkpointPassed = null;

		dead = false;
		failed = false;
		alarmLevel = 0;
	}
}
