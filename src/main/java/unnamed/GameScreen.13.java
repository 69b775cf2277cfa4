package unnamed;
import java.util.Vector;

public class GameScreen
{
    /* 00 */
    /* 01 */
    /* 02 */
    /* 03 */
    /* 04 */
    /* 05 */
    /* 06 */
    /* 07 */
    /* 08 */
    /* 09 */
    /* 10 */
    /* 11 */
    /* 12 */
    /* 13 */
    /* 14 */

	/**
	 * Advances one frame in order: boost timing, axle forces and integration, then terrain lookup,
	 * sprite, polygon, tile and entity contacts, then effects and route state. Later steps read
	 * flags set by earlier ones.
	 */
	public void updateFrame(int dungeonTag) {
		cellPenalty = 65;
		if (animating) {
			applyForce(dungeonTag, false);
		}

		if (mode == 1) {
			boolean on = (flags2 & 0x80) != 0;
			boolean activation = activated || accelerating;
			if (activation) {
				if (!activated) {
					int time = on ? 700 : 2400;

					int timePassed = GameCanvas.getGameTime() - cellSlot;

					if (timePassed <= time) {
						int changeInZ = GameCanvas.getFrameDelta() * (boostedHp - anchorYAlt) / time;
						altitude -= changeInZ;

						isPassed(altitude);
					} else {
						accelerating = false;
						boostedHp = anchorYAlt;
					}
				} else {
					int time = on ? 900 : 1800;

					int timePassed = GameCanvas.getGameTime() - cellSlot;

					if (timePassed <= time) {
						applyForce(GameCanvas.getFrameDelta(), false);
					} else {
						finishMove();
					}
				}
			} else {
				boostedHp = anchorYAlt;
			}
		}

		// sideways slip: angle between the front and rear axle velocities
		int slow;
		// Slip is only measured above altitude 200, so slow driving never sets animating2 here.
		if (altitude > 200) {
			int[] axis1 = new int[2];
			FixedMath.copy(axis1, cellRowsD);
			FixedMath.normalize(axis1);
			int[] axis2 = new int[2];
			FixedMath.copy(axis2, cellRowsC);
			FixedMath.normalize(axis2);
			int dot = FixedMath.dot(axis1, axis2);

			// Angle between the axles as a slip amount. With 65536 meaning aligned axes, a dot of
			// 57344 gives 8192 >> 8 = 32, exactly the threshold below.
			slow = (65536 - dot) >> 8;
		} else {
			slow = 0;
		}

		if (slow > 32) {
			animating2 = true;
		}

		int val = altitude * cellPenalty;

		int angleIndex = speed / 256;

		int[] dir = new int[2];

		dir[0] = FixedMath.sin(angleIndex);
		dir[1] = FixedMath.cos(angleIndex);

		FixedMath.scale(dir, val / 256);

		int[] impulse = dir;
		int[] o = new int[2];
		o[0] = FixedMath.dot(cellRowsD, cellOrder) / 256;
		o[1] = FixedMath.dot(cellRowsD, facing) / 256;

		int ox = impulse[0] - o[0];
		int oy = impulse[1] - o[1];

		// At low speed, with no recent contact in mode 1, the lateral part is doubled. The front
		// uses a 2048 threshold and the rear 4096.
		if (mode == 1 && activeIndex == 0 && Math.abs(speed) < 2048) {
			ox <<= 1;
		}

		ox *= cellMinY;
		oy *= cellMinX;
		int[] delta1 = new int[] { ox, oy };

		int val2 = altitude * cellPenalty;

		int[] velocity2 = new int[2];
		velocity2[0] = 0;
		velocity2[1] = val2;

		int[] origin2 = new int[2];
		origin2[0] = FixedMath.dot(cellRowsC, cellOrder) / 256;
		origin2[1] = FixedMath.dot(cellRowsC, facing) / 256;

		int dx2 = velocity2[0] - origin2[0];
		int dy2 = velocity2[1] - origin2[1];

		if (mode == 1) {
			if (activeIndex == 0) {
				if (Math.abs(speed) < 4096) {
					dx2 <<= 1;
				}
			}
		}

		dx2 *= cellMaxY;
		dy2 *= cellMaxX;

		int[] delta2 = new int[] { dx2, dy2 };

		// temp keeps the front axle's original y delta. Each axle's y then becomes the sum of
		// both, so the front must be summed before the rear reads it; reordering these lines would
		// double-count.
		int temp = delta1[1];
		delta1[1] += delta2[1];

		delta2[1] += temp;

		int[] acceleration1 = new int[2];
		computeAcceleration(delta1, acceleration1);
		int[] acceleration2 = new int[2];
		computeAcceleration(delta2, acceleration2);

		int dt = GameCanvas.getFrameDelta();

		// Cleared every frame so a push only ever comes from this frame's sprite overlap.
		adjustX = 0;
		adjustY = 0;

		// Velocities change before positions use them, with acceleration applied at 1/16.
		cellRowsD[0] += (acceleration1[0] >> 4);
		cellRowsD[1] += (acceleration1[1] >> 4);
		cellRowsC[0] += (acceleration2[0] >> 4);
		cellRowsC[1] += (acceleration2[1] >> 4);

		// Position moves by velocity * dt / 1000. For example, a velocity of 5000 with dt 20 moves
		// 100.
		cellRowsB[0] += cellRowsD[0] * dt / 1000;
		cellRowsB[1] += cellRowsD[1] * dt / 1000;
		baseVector[0] += cellRowsC[0] * dt / 1000;
		baseVector[1] += cellRowsC[1] * dt / 1000;

		advance();

		// terrain type under the current position
		if (!drawn) {
			int worldX = bonusA;
			int worldY = bonusB;

			int mapX = worldX / scaleX;
			int mapY = worldY / scaleY;

			int v;

			if (GameScreen.current2.active4) {
				GameScreen level = GameScreen.current2;
				short w = level.blockDepth;

				if (mapX >= 0 && mapY >= 0 && mapX < level.cursor
						&& mapY < level.bestTime2) {

					// Block layout: the tile coordinate splits into block and in-block parts by
					// mask and shift. For example, with anchorY 3 and blockMaxX 7, tileX 21 gives
					// colInBlock 5 and blockCol 2. tileData holds the block map at blockIndex and
					// the block rows at bufferT offsets.
					int tileX = mapX / level.tileWidth;
					int tileY = mapY / level.tileHeight;

					int colInBlock = tileX & level.blockMaxX;
					int blockCol = tileX >> level.anchorY;

					int rowOffset = (tileY & level.rowMask) * level.blockDepth;

					int blockRow = tileY >> level.anchorY;

					int blockIndex = blockRow * level.mapPixelW + blockCol;

					byte tileRef = level.tileData[blockIndex];

					int tileIndex = level.tileData[level.bufferT[tileRef] + rowOffset + colInBlock] & level.alpha;

					v = level.ability[tileIndex];
				} else {
					// Outside the map the value is 128. Bits 0x01 and 0x06 are clear there, so it
					// causes neither skid marks nor surface effects.
					v = 128;
				}
			} else {
				GameScreen level = GameScreen.current2;
				short w = level.blockDepth;

				if (mapX >= 0 && mapY >= 0 && mapX < level.cursor && mapY < level.bestTime2) {
					int idx = mapX / level.tileWidth + mapY / level.tileHeight * level.mapPixelW;

					int tileIndex = level.tileData[idx] & level.alpha;

					v = level.ability[tileIndex];
				} else {
					v = 128;
				}
			}
			cellTier = v;

			active4 = false;
			// These rear-axle scales are reset after this frame already used them at the dx2/dy2
			// step, so they take effect next frame.
			cellMaxX = 6;
			cellMaxY = 8;

			// Bit 0x02 picks spray and 0x04 dust for the smoke effect below. Either bit also
			// forces skidding while moving.
			if ((cellTier & 0x06) != 0) {
				active4 = true;

				if (altitude > 0) {
					animating2 = true;
				}
			}
		}
		contactCount = -1;
		escaped = false;
		int locX = bonusA;
		int locY = bonusB;
		int refX = cellGridZ;
		int refY = bestTime;

		int targetDist = 20 * scaleX;

		// The sprite walk starts at currentRow and follows cellData2 links until -1.
		cellTarget.cellSlot = cellTarget.currentRow;

		boolean hit = false;
		int checkIndex = cellTarget.cellSlot;

		// walk the level's sprite chain and resolve overlap with solid ones
		while (true) {
			if (checkIndex != -1) {
				boolean intersects = false;

				GameScreen results = cellTarget;
				if (results.cellData != null) {
					int spriteIndex = checkIndex;
					if (spriteIndex != -1) {

						int pixelX = toScreenX(locX) + results.camX;
						int pixelY = toScreenY(locY) + results.baseY - frameIndex3;

						byte flags = results.cellMasks[spriteIndex];

						if ((flags & 0x10) != 0) {
							short dataOffset = results.cellSizes[spriteIndex];
							short px = results.cellCosts[spriteIndex];
							short py = results.cellLinks[spriteIndex];

							int radius = results.frameData[dataOffset + 2] + 10;

							int dx = px - pixelX;
							int dy = py - pixelY;

							if (radius * radius - (dx * dx + dy * dy) > 0) {
								// Bit 0x40 marks that this sprite's one-time trigger has fired, so
								// the label child is created or cleared only on the first overlap.
								// Flag 0x08 then drops bits 0x30, making the sprite non-solid
								// afterwards.
								if ((results.frameData[dataOffset + 3] & 0x40) != 0
										&& (results.cellMasks[spriteIndex] & 0x40) == 0) {
									byte labelIdx = results.frameData[dataOffset + 8];

									if (labelIdx != -1) {
										if (results.children2[spriteIndex] == null) {
											results.children2[spriteIndex] = new GameScreen(results.parent);
										}
										results.children2[spriteIndex].setPosition(px, py);
										results.children2[spriteIndex].selectByName(results.cellLabels[labelIdx]);
									} else {
										results.children2[spriteIndex] = null;
									}
									results.cellMasks[spriteIndex] |= 0x40;

									if ((flags & 0x08) != 0) {
										results.cellMasks[spriteIndex] &= ~0x30;
									}
								}
								intersects = true;
							}
						}
					}
				}
				if (intersects) {
					short dataOffset = cellTarget.cellSizes[checkIndex];

					// Bit 0x20 means push out. Other overlapping sprites only call isPassed with
					// half the altitude.
					if ((cellTarget.cellMasks[checkIndex] & 0x20) != 0) {
						byte size = cellTarget.frameData[dataOffset + 2];
						short px = cellTarget.cellCosts[checkIndex];
						short py = cellTarget.cellLinks[checkIndex];

						int radius = size * scaleX;
						int centerX = px * scaleX;
						int centerY = py * scaleY;

						// Shift binds looser than +, so this squares half of (targetDist +
						// radius), not targetDist plus half the radius.
						int extra = FixedMath.square(targetDist + radius >> 1)
								- FixedMath.lengthSquared(locX - centerX, locY - centerY);

						if (extra > 0) {
							int[] normal = new int[2];
							normal[0] = refX - centerX;
							normal[1] = refY - centerY;

							FixedMath.normalize(normal);

							int offset = FixedMath.sqrt(extra);

							int[] toCenter = { locX - centerX, locY - centerY };

							// A negative product means the reference point and the current
							// position lie on opposite sides of the centre, so the push is
							// lengthened by radius >> 9.
							if (normal[0] * toCenter[0] + normal[1] * toCenter[1] < 0) {
								offset += radius >> 9;
							}
							int push = offset + 1638;

							adjustX = push * normal[0] >> 8;
							adjustY = push * normal[1] >> 8;

							int dot = normal[0] * cellRowsD[0] + normal[1] * cellRowsD[1] >> 8;
							// Velocity is changed and a hit reported only when moving into the
							// sprite. Moving away keeps just the positional push and ends the walk
							// without a hit.
							if (dot <= 0) {
								resetState();
								setRange(cellRowsD, dot, normal[0], normal[1]);
								applyFriction(cellRowsD, normal[0], normal[1]);
								hit = true;
								break;
							}
							hit = false;
							break;
						}
					} else {
						isPassed(altitude >> 1);
					}
				}

				if (cellTarget.cellSlot != -1) {
					cellTarget.cellSlot = cellTarget.cellData2[cellTarget.cellSlot];
				}
				checkIndex = cellTarget.cellSlot;
			} else {
				hit = false;
				break;
			}
		}
		escaped = hit;

		if (escaped) {
			advanceCorners();
		}

		// Polygon edges are tried corner by corner in the same 0, 1, 3, 2 order, stopping at the
		// first edge that reports a hit.
		if (cellTarget.bounceCount > 0) {
			boolean m = false;

			int[] normal = new int[2];

			int[] originPoint = new int[2];

			int[] boundsVec2 = new int[2];

			normal[0] = bounds[0];
			normal[1] = bounds[1];

			originPoint[0] = barPercents[0];
			originPoint[1] = barPercents[1];

			boundsVec2[0] = bounds[6];
			boundsVec2[1] = bounds[7];

			int polyIdx = cellTarget.pickSprite(normal[0], normal[1]);
			if (polyIdx != -1) {
				int e0 = collideEdge(polyIdx, normal, originPoint, boundsVec2, cellRowsD, 0);
				if (e0 != 0) {
					m = true;
				}
			}

			if (!m) {
				normal[0] = bounds[2];
				normal[1] = bounds[3];

				originPoint[0] = barPercents[2];
				originPoint[1] = barPercents[3];

				boundsVec2[0] = bounds[4];
				boundsVec2[1] = bounds[5];

				polyIdx = cellTarget.pickSprite(normal[0], normal[1]);

				if (polyIdx != -1) {
					int e1 = collideEdge(polyIdx, normal, originPoint, boundsVec2, cellRowsD, 1);
					if (e1 != 0) {
						m = true;
					}
				}
			}

			if (!m) {
				normal[0] = bounds[6];
				normal[1] = bounds[7];

				originPoint[0] = barPercents[6];
				originPoint[1] = barPercents[7];

				boundsVec2[0] = bounds[0];
				boundsVec2[1] = bounds[1];

				polyIdx = cellTarget.pickSprite(normal[0], normal[1]);
				if (polyIdx != -1) {
					int e3 = collideEdge(polyIdx, normal, originPoint, boundsVec2, cellRowsD, 3);
					if (e3 != 0) {
						m = true;
					}
				}
			}

			if (!m) {
				normal[0] = bounds[4];
				normal[1] = bounds[5];
				originPoint[0] = barPercents[4];
				originPoint[1] = barPercents[5];

				boundsVec2[0] = bounds[2];
				boundsVec2[1] = bounds[3];

				polyIdx = cellTarget.pickSprite(normal[0], normal[1]);
				if (polyIdx != -1) {
					int e2 = collideEdge(polyIdx, normal, originPoint, boundsVec2, cellRowsD, 2);
					if (e2 != 0) {
						m = true;
					}
				}
			}

			if (m) {
				escaped = true;
				advanceCorners();
			}
		}

		int[] from = new int[2];
		int[] to = new int[2];
		int[] velocity = new int[2];

		from[0] = bonusA;
		from[1] = bonusB;

		to[0] = bounds[0];
		to[1] = bounds[1];

		velocity[0] = barPercents[0];
		velocity[1] = barPercents[1];

		boolean c = false;

		// probe the four corners against the tile map; stop at the first hit
		probe: {
			int[] candidates = collectTiles(to[0], to[1], velocity[0], velocity[1]);

			for (int t = 0; t < candidates.length; t += 3) {
				int tileIdx = candidates[t];

				if (tileIdx == -1 && mode == 1) {
					if (resolveCollision(to, cellRowsD) != 0) {
						c = true;
						break probe;
					}
				} else if ((cellTarget.getTileByte(tileIdx) & 0x80) != 0
						&& collideBox(tileIdx, candidates[t + 1], candidates[t + 2], to, cellRowsD) == 2) {
					contactCount = 0;
					c = true;
					break probe;
				}
			}

			to[0] = bounds[2];
			to[1] = bounds[3];
			velocity[0] = barPercents[2];
			velocity[1] = barPercents[3];

			candidates = collectTiles(to[0], to[1], velocity[0], velocity[1]);

			for (int t = 0; t < candidates.length; t += 3) {
				int tileIdx = candidates[t];
				if (tileIdx == -1 && mode == 1) {
					if (resolveCollision(to, cellRowsD) != 0) {
						c = true;
						break probe;
					}
				} else if ((cellTarget.getTileByte(tileIdx) & 0x80) != 0
						&& collideBox(tileIdx, candidates[t + 1], candidates[t + 2], to, cellRowsD) == 2) {
					contactCount = 1;
					c = true;
					break probe;
				}
			}

			to[0] = bounds[6];
			to[1] = bounds[7];
			velocity[0] = barPercents[6];
			velocity[1] = barPercents[7];

			candidates = collectTiles(to[0], to[1], velocity[0], velocity[1]);

			for (int t = 0; t < candidates.length; t += 3) {
				int tileIdx = candidates[t];
				if (tileIdx == -1 && mode == 1) {
					if (resolveCollision(to, cellRowsD) != 0) {
						c = true;
						break probe;
					}
				} else if ((cellTarget.getTileByte(tileIdx) & 0x80) != 0
						&& collideBox(tileIdx, candidates[t + 1], candidates[t + 2], to, cellRowsD) == 2) {
					c = true;
					contactCount = 3;
					break probe;
				}
			}

			to[0] = bounds[4];
			to[1] = bounds[5];
			velocity[0] = barPercents[4];
			velocity[1] = barPercents[5];

			candidates = collectTiles(to[0], to[1], velocity[0], velocity[1]);

			for (int t = 0; t < candidates.length; t += 3) {
				int tileIdx = candidates[t];
				if (tileIdx == -1 && mode == 1) {
					if (resolveCollision(to, cellRowsD) != 0) {
						c = true;
						break probe;
					}
				} else if ((cellTarget.getTileByte(tileIdx) & 0x80) != 0
						&& collideBox(tileIdx, candidates[t + 1], candidates[t + 2], to, cellRowsD) == 2) {
					c = true;
					contactCount = 2;
					break probe;
				}
			}
		}

		if (c) {
			escaped = true;
			advanceCorners();
		}

		actionPending = false;

		// push apart from the first overlapping entity
		if (!drawn) {
			bonus = 0;
			flagMask = -1;
			currentRow = -1;

			if (entities != null) {
				int entityCount = entities.size();

				int locXD = bonusA;
				int locYD = bonusB;

				int refXD = cellGridZ;
				int refYD = bestTime;

				int targetDistD = 20 * scaleX;

				for (int n1 = 0; n1 < entityCount; n1++) {
					GameScreen entity = (GameScreen) entities.elementAt(n1);

					if (!equals(entity) && entity.active2 && (entity.facing[0] != 0 || entity.facing[1] != 0)) {

						int otherLocX = entity.bonusA;
						int otherLocY = entity.bonusB;

						int dy = locYD - otherLocY;
						int dx = locXD - otherLocX;

						// Coarse box reject, so distant entities are never squared.
						if (FixedMath.abs(dx) <= 524288 && FixedMath.abs(dy) <= 524288) {
							int separatingDistance = FixedMath.square(targetDistD) - FixedMath.lengthSquared(dx, dy);

							if (separatingDistance > 0) {
								flagMask = n1;

								int[] direction = new int[2];
								currentRow = 0;
								direction[0] = refXD - otherLocX;
								direction[1] = refYD - otherLocY;

								FixedMath.normalize(direction);

								int separationScale = FixedMath.sqrt(separatingDistance) >> 1;

								int[] centerDelta = new int[2];
								centerDelta[0] = locXD - otherLocX;
								centerDelta[1] = locYD - otherLocY;

								if (direction[0] * centerDelta[0] + direction[1] * centerDelta[1] < 0) {
									separationScale += targetDistD >> 10;
								}

								int correctedVx = direction[0] * separationScale;
								int correctedVy = direction[1] * separationScale;
								int entityVx;
								int entityVy;

								// A mode 1 body stays put and the other takes twice the push. When
								// neither is mode 1, each takes the halved push, so together they
								// separate by the full amount.
								if (mode != 1) {
									if (entity.mode != 1) {
										entityVy = correctedVy;
										entityVx = correctedVx;
									} else {
										correctedVx *= 2;
										entityVy = 0;
										entityVx = 0;
										correctedVy *= 2;
									}
								} else {
									entityVy = correctedVy * 2;
									correctedVy = 0;
									entityVx = correctedVx * 2;
									correctedVx = 0;
								}

								cellRowsB[0] += correctedVx;
								cellRowsB[1] += correctedVy;
								baseVector[0] += correctedVx;
								baseVector[1] += correctedVy;
								entity.cellRowsB[0] -= entityVx;
								entity.cellRowsB[1] -= entityVy;
								entity.baseVector[0] -= entityVx;
								entity.baseVector[1] -= entityVy;

								int[] midpoint = new int[2];
								midpoint[0] = (entity.cellRowsD[0] + entity.cellRowsC[0]) / 2;
								midpoint[1] = (entity.cellRowsD[1] + entity.cellRowsC[1]) / 2;

								int[] contactAxle;
								if (direction[0] * facing[0] + direction[1] * facing[1] < 0) {
									contactAxle = cellRowsD;
									bonus = 1;
								} else {
									bonus = 2;
									contactAxle = cellRowsC;
								}

								int[] collisionImpulse = new int[2];
								collisionImpulse[0] = contactAxle[0] - midpoint[0];
								collisionImpulse[1] = contactAxle[1] - midpoint[1];

								int separatingSpeed = (collisionImpulse[0] * direction[0] + collisionImpulse[1] * direction[1]) / 256;

								// Equal weights use 100, giving a fixed impulse of 150 along the
								// direction. Otherwise this body's weight acts as the percentage.
								int scale = cellValue == entity.cellValue ? 100 : cellValue;
								collisionImpulse[0] += direction[0] * 150 * scale / 100;
								collisionImpulse[1] += direction[1] * 150 * scale / 100;

								applyImpulse(collisionImpulse, direction[0], direction[1]);
								entity.applyImpulse(collisionImpulse, -direction[0], -direction[1]);

								setRange(collisionImpulse, separatingSpeed, direction[0], direction[1]);
								setRange(collisionImpulse, separatingSpeed, -direction[0], -direction[1]);

								break;
							}
						}
					}
				}
			}

			caught = flagMask != -1;
			if (caught) {
				GameScreen entity = (GameScreen) entities.elementAt(flagMask);
				// Order matters: the entity copies this state first, then this copies back from
				// the updated entity.
				entity.copyFrom(this);
				copyFrom(entity);

				if (entity == GameCanvas.menuScreen.owner) {
					actionPending = true;
				}
				advanceCorners();
			}
		} else {
			caught = false;
		}

		// Any contact sets activeIndex to 6. It then drops by one per frame, and while it is
		// nonzero the low-speed lateral doubling stays off.
		if (escaped || caught) {
			activeIndex = 6;
		} else {
			if (activeIndex > 0) {
				activeIndex--;
			}
		}

		// Friction pulls speed toward zero without crossing it. For example, speed 100 with
		// friction 150 would give -50; the sign change clamps it to 0.
		int friction = dt * cellDensity / 256;

		int speed2 = speed - FixedMath.sign(speed) * friction;
		if (speed2 * speed < 0) {
			speed2 = 0;
		}
		speed = speed2;

		int lfX = bounds[10];
		int lfY = bounds[11];
		int rfX = bounds[8];
		int rfY = bounds[9];

		if (emitsSmoke) {
			// Smoke is rate limited to one burst per 100 since the stored time.
			if ((cellTier & 0x06) != 0 && altitude > 200 && GameCanvas.getGameTime() - bestTime2 > 100) {
				bestTime2 = GameCanvas.getGameTime();
				if ((cellTier & 0x02) != 0) {
					spawnSpray(lfX, lfY);
					spawnSpray(rfX, rfY);
				} else {
					spawnDustPuff(lfX, lfY);
					spawnDustPuff(rfX, rfY);
				}
			}
		}

		if (debug) {
			if (animating2 && !drawn && (cellTier & 1) != 0) {
				// buttonY of -1 means no skid is running. Marks appear only after 600 of
				// continuous skidding.
				if (buttonY != -1) {
					if (GameCanvas.getGameTime() - buttonY > 600) {
						spawnSkidMark(lfX, lfY);
						spawnSkidMark(rfX, rfY);
					}
				} else {
					buttonY = GameCanvas.getGameTime();
				}
			} else {
				buttonY = -1;
			}
		}

		if (hasHoodSmoke) {
			// A negative bonusC turns hood smoke off.
			if (bonusC >= 0 && GameCanvas.getGameTime() - camX > bonusC) {
				camX = GameCanvas.getGameTime();
				spawn("hoodsmoke", baseVector[0] + 49152 * facing[0] / 256, baseVector[1] + 49152 * facing[1] / 256, 8192, 8192, 0, 0, 0);
			}
		}

		if (isCellBurning) {
			if (escaped) {
				switch (contactCount) {
					case 0:
						spawnSparks(bounds[0], bounds[1]);
						break;
					case 1:
						spawnSparks(bounds[2], bounds[3]);
						break;
					case 2:
						spawnSparks(bounds[4], bounds[5]);
						break;
					case 3:
						spawnSparks(bounds[6], bounds[7]);
						break;
					default:
						break;
				}
			}

			if (caught) {
				switch (currentRow) {
					case 0:
						spawnSparks(bounds[0], bounds[1]);
						break;
					case 1:
						spawnSparks(bounds[2], bounds[3]);
						break;
					case 2:
						spawnSparks(bounds[4], bounds[5]);
						break;
					case 3:
						spawnSparks(bounds[6], bounds[7]);
						break;
					default:
						break;
				}

				switch (bonus) {
					case 1:
						spawnSparks(bounds[0], bounds[1]);
						spawnSparks(bounds[2], bounds[3]);
						break;
					case 2:
						spawnSparks(bounds[6], bounds[7]);
						spawnSparks(bounds[4], bounds[5]);
						break;
					default:
						break;
				}
			}
		}

		if (allSprites != null) {
			if (activated || accelerating) {
				enabled = true;

				for (int i = 0; i < allSprites.length; i++) {
					allSprites[i].advanceFrame(false);
				}
			} else {
				enabled = false;
			}
		}

		updateAnimation();

		// Per-frame flags are cleared only after the effects above have read them.
		animating2 = false;
		airborne = false;
		isActive = false;

		if (frameIndex2 < GameCanvas.getGameTime()) {
			atGoal = false;
		}

		// In gameState 1 the route and checkpoint logic below is skipped entirely.
		if (gameState == 1) {
			markReached(88, 0);
			return;
		}

		if (atEnd) {
			markReached(98, gear);
		} else if (braking) {
			stepPath(currentRacer().routeId);
		} else if (chasing) {
			int locationIdx = currentRacer().routeId;

			int setInCache = findActiveSection(locationIdx);

			if (setInCache != -1) {
				if (checkpointPassed == null) {
					// Allocated only once per object and not cleared here, so a later section
					// reuses the earlier flags and length.
					checkpointPassed = new boolean[GameScreen.current2.getPathLength(setInCache)];

					for (int i = 0; i < checkpointPassed.length; i++) {
						checkpointPassed[i] = false;
					}
				}

				boolean completed = true;
				GameScreen racer = currentRacer();
				// The racer's contactCount picks the rule. 1 checks only the first checkpoint. 2,
				// or currentRow 8, checks the next unpassed one in order. 3 checks all and blocks
				// only when every one is passed. Anything else leaves blocked unchanged.
				if (racer.contactCount == 1) {
					if (isWithinRadius(locationIdx, 0, bestScore)) {
						checkpointPassed[0] = true;
					} else {
						return;
					}
				} else if (racer.contactCount == 2 || racer.currentRow == 8) {
					// checkpoints must be passed in order: only the next one is tested
					for (int i = 0; i < checkpointPassed.length; i++) {
						if (!checkpointPassed[i]) {
							if (isWithinRadius(locationIdx, i, bestScore)) {
								checkpointPassed[i] = true;
								if (i == checkpointPassed.length - 1) {
									blocked = true;
								}
							}
							// Only the first unpassed checkpoint is tried per frame, whether or
							// not it was reached.
							return;
						}
					}
					return;
				} else if (racer.contactCount == 3) {
					for (int i = 0; i < checkpointPassed.length; i++) {
						if (!checkpointPassed[i]) {
							if (isWithinRadius(locationIdx, i, bestScore)) {
								checkpointPassed[i] = true;
							} else {
								completed = false;
							}
						}
					}
				} else {
					return;
				}

				// In the contactCount 1 path completed stays true, so blocked is set as soon as
				// the first checkpoint passes.
				blocked = completed;
			}
		} else if (dead) {
			int locationId = currentRacer().routeId;
			if (findActiveSection(locationId) != -1 && isWithinRadius(locationId, 0, cellW)) {
				active = true;
			}
		} else if (closed) {
			int locationId = currentRacer().routeId;
			if (findActiveSection(locationId) != -1 && isWithinRadius(locationId, 0, cellW)) {
				failed = true;
			}
		}
	}
}
