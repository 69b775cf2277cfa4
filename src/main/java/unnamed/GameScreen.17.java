package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameScreen {
    /**
    * Head of the active slot list, or -1 when it is empty.
    */
    /**
    * Number of queued commands in bounds.
    */
    /**
    * Head of the free slot list.
    */

   // Takes a slot from the free list and links it into the active list, sorted by y, then x.
   private boolean insertSorted(int x, int y, int frameOffset, int dataIndex, int cellFlags) {
      if(this.cellData != null) {
         int slot = this.cellValue;
         // Slot links are bytes and slots range from 0 to 63; -1 ends both lists.
         if(slot >= 0 && slot < 64) {
            // The free list shares cellData2 with the active list.
            this.cellValue = this.cellData2[slot];
            this.cellCosts[slot] = (short)x;
            this.cellLinks[slot] = (short)y;
            this.cellIndex[slot] = (short)dataIndex;
            this.cellSizes[slot] = (short)frameOffset;
            int mask = this.frameData[frameOffset + 3] & 63;
            byte label = this.frameData[frameOffset + 7];
            if(-1 != label) {
               this.children2[slot] = new GameScreen(this.parent);
               this.children2[slot].setPosition(x, y);
               this.children2[slot].selectByName(this.cellLabels[label]);
            } else {
               this.children2[slot] = null;
            }

            // Cell flag bit 8 becomes mask bit 64, which makes paintLayer use the alternate frame.
            if((cellFlags & 8) != 0) {
               mask |= 64;
            }

            this.cellMasks[slot] = (byte)mask;
            if(-1 != this.currentRow) {
               boolean searching = true;
               int previous = -1;

               int node;
               // The loop increment still runs after the insertion point is found, so node has
               // moved on; the check below relies on searching, not node, to tell an insert from
               // reaching the end.
               for(node = this.currentRow; -1 != node && searching; node = this.cellData2[node]) {
                  if(this.cellLinks[node] > y || this.cellLinks[node] == y && this.cellCosts[node] > x) {
                     this.cellLayers[slot] = (byte)previous;
                     this.cellData2[slot] = (byte)node;
                     if(-1 != previous) {
                        this.cellData2[previous] = (byte)slot;
                     } else {
                        this.currentRow = slot;
                     }

                     if(-1 != node) {
                        this.cellLayers[node] = (byte)slot;
                     }

                     searching = false;
                  }

                  previous = node;
               }

               if(-1 != node || !searching) {
                  return true;
               }

               // append at the end of the list
               this.cellLayers[slot] = (byte)previous;
               if(-1 != previous) {
                  this.cellData2[previous] = (byte)slot;
               } else {
                  this.currentRow = slot;
               }

               this.cellData2[slot] = -1;
            } else {
               this.currentRow = slot;
               this.cellData2[slot] = -1;
               this.cellLayers[slot] = -1;
            }

            return true;
         }
      }

      return false;
   }

   private void paintLayer(Graphics graphics, int layer) {
      if(this.cellData != null && this.parent != null) {
         // The list is sorted by y, then x, so lower entries are painted over higher ones.
         for(int slot = this.currentRow; -1 != slot; slot = this.cellData2[slot]) {
            short frameOffset = this.cellSizes[slot];
            byte drawFlags = this.frameData[frameOffset + 4];
            // layer is compared with bit 1 of the draw flags, so only 0 and 2 draw anything.
            if((drawFlags & 2) == layer) {
               int x = this.cellCosts[slot] - this.camX;
               int y = this.cellLinks[slot] - this.baseY + frameIndex3;
               byte frame;
               // Mask bit 64 selects the alternate frame. A frame of -1 draws the child animation
               // instead.
               if((this.cellMasks[slot] & 64) == 0) {
                  frame = this.frameData[frameOffset + 5];
               } else {
                  frame = this.frameData[frameOffset + 6];
               }

               if(-1 == frame) {
                  if(this.children2[slot] != null) {
                     this.children2[slot].setPosition(x, y);
                     int anchor;
                     GameScreen child;
                     if((drawFlags & 1) == 0) {
                        anchor = 1;
                        child = this.children2[slot];
                     } else {
                        anchor = 2;
                        child = this.children2[slot];
                     }

                     if(child.activeIndex >= 0) {
                        if(child.frameIndex2 < 0) {
                           child.frameIndex2 = 0;
                        }

                        int frameIndex = child.getFrameIndex();
                        if(frameIndex >= 0) {
                           child.buttonSheet.drawSprite(graphics, frameIndex, child.contactCount, child.tileHeight, anchor);
                        }
                     }
                  }
               } else if((drawFlags & 1) != 0) {
                  this.parent.drawSprite(graphics, frame, x, y, 2);
               } else {
                  this.parent.drawSprite(graphics, frame, x, y, 1);
               }
            }
         }
      }
   }

   public void updateView(boolean limitToView, boolean force) {
      if(this.cellData != null) {
         int slot = this.currentRow;
         int cellW = this.tileWidth * this.boxHalfW;
         int cellH = this.tileHeight * this.boxHalfH;
         int columns = this.mapPixelW;
         int rows = this.lapNumber;
         int marginY = cellH << 1;
         int marginX = cellW << 1;
         if(!this.active4) {
            columns /= this.boxHalfW;
            rows /= this.boxHalfH;
         }

         // release the slots that went too far off screen
         while(slot != -1) {
            int current = slot;
            // The next link is read first because releasing the slot overwrites cellData2[current]
            // with the free-list link.
            slot = this.cellData2[current];
            int screenX = this.cellCosts[current] - this.camX;
            int screenY = this.cellLinks[current] - this.baseY;
            // A slot is kept while within two blocks of any screen edge and released beyond that.
            if(screenX >= -marginX && screenX <= marginX + GameCanvas.screenWidth && screenY >= -marginY && screenY <= marginY + GameCanvas.screenHeight) {
               // When advanceFrame returns true and mask bits 4 and 64 are both set, the child
               // returns to the label animation and the alternate-frame bit is cleared.
               if(this.children2[current] != null && this.children2[current].advanceFrame(false) && (this.cellMasks[current] & 4) != 0 && (this.cellMasks[current] & 64) != 0) {
                  byte label = this.frameData[this.cellSizes[current] + 7];
                  if(-1 != label) {
                     this.children2[current].selectByName(this.cellLabels[label]);
                  } else {
                     this.children2[current] = null;
                  }

                  this.cellMasks[current] &= ~64;
               }
               continue;
            }

            if(this.cellData != null) {
               byte next = this.cellData2[current];
               short dataIndex = this.cellIndex[current];
               // Clearing bit 0 of the state byte lets the column scan activate the cell again
               // once it is back in range.
               this.cellData[dataIndex] &= ~1;
               byte freeHead = (byte)this.cellValue;
               this.cellValue = current;
               this.cellData2[current] = freeHead;
               byte previous = this.cellLayers[current];
               if(-1 != previous) {
                  this.cellData2[previous] = next;
               } else {
                  this.currentRow = next;
               }

               if(-1 != next) {
                  this.cellLayers[next] = previous;
               }
            }
         }

         int lastRow = rows - 1;
         int column = 0;
         int firstRow = 0;
         int lastColumn = columns - 1;
         if(limitToView) {
            // One extra block is kept above and below the view. With cellH 64, baseY 200 and
            // screen height 320, firstRow is 2 and lastRow 10, before clamping to the map.
            firstRow = (this.baseY - cellH) / cellH;
            lastRow = (this.baseY + cellH + GameCanvas.screenHeight) / cellH + 1;
            // With scroll mode 0, every column is scanned.
            if(this.getScrollMode() != 0) {
               column = (this.camX - cellW) / cellW;
               lastColumn = (this.camX + cellW + GameCanvas.screenWidth) / cellW + 1;
            }

            if(column < 0) {
               column = 0;
            }

            if(firstRow < 0) {
               firstRow = 0;
            }

            if(lastColumn > columns - 1) {
               lastColumn = columns - 1;
            }

            if(lastRow > rows - 1) {
               lastRow = rows - 1;
            }

            // Only the first column and row are compared, since the last ones come from the same
            // camera position plus the screen size.
            if(this.bonus == column && this.cellTier == firstRow && !force) {
               return;
            }
         }

         this.bonus = column;
         this.cellTier = firstRow;

         // activate the cells of the visible columns
         for(; column <= lastColumn; ++column) {
            int offset = (this.cellData[column << 1] & 255) << 8 | this.cellData[(column << 1) + 1] & 255;
            if(offset > 0) {
               int countPos = offset + 1;
               // The count is read as a signed 16-bit value, so a high byte of 128 or more makes
               // it negative and the column yields nothing.
               int count = (short)((this.cellData[offset] & 255) << 8) | (short)(this.cellData[countPos] & 255);
               int pos = countPos + 1;
               int columnBase = column << this.cellShift;
               int row = 0;

               while(count > 0) {
                  byte header = this.cellData[pos];
                  int statePos = pos + 1;
                  boolean hasCommand = (header & 8) != 0;
                  if((header & 128) == 0) {
                     if(row >= firstRow) {
                        // A cell record is a header, a state byte, a frame byte, then three
                        // command bytes when header bit 3 is set. Row markers are one byte and do
                        // not count toward count.
                        pos = statePos + 1;
                        int state = this.cellData[statePos] & 255;
                        if((state & 7) == 0) {
                           int cellY = (row << this.cellShift) + (header >> 4 & 7);
                           int left = (columnBase + (header & 7)) * this.tileWidth;
                           int top = cellY * this.tileHeight;
                           int centerX = left + (this.tileWidth >> 1);
                           int centerY = top + (this.tileHeight >> 1);
                           // Frame entries are 9 bytes: frame byte 3 gives offset 27. Byte 3 holds
                           // mask bits, 4 draw flags, 5 and 6 the normal and alternate frame, and
                           // 7 the label, with -1 meaning none.
                           int frameOffset = (this.cellData[pos] & 255) * 9;
                           ++pos;
                           int newState = state | 1;
                           // Cells with nothing to draw take no slot. If their command is refused,
                           // the active bit is cleared so the cell is tried again.
                           if(this.frameData[frameOffset + 5] == -1 && this.frameData[frameOffset + 7] == -1) {
                              if(hasCommand && !this.dispatchCommand(this.cellData[pos] & 255, centerX, centerY, statePos)) {
                                 newState &= ~1;
                              }

                              this.cellData[statePos] = (byte)newState;
                           } else if(hasCommand) {
                              // The command is dispatched and the cell marked active only once a
                              // slot is obtained. With all 64 slots taken, the state stays
                              // unchanged and the cell is retried on a later update.
                              if(this.insertSorted(centerX, centerY, frameOffset, statePos, newState)) {
                                 this.dispatchCommand(this.cellData[pos] & 255, centerX, centerY, statePos);
                                 this.cellData[statePos] = (byte)newState;
                              }
                           } else if(this.insertSorted(centerX, centerY, frameOffset, statePos, newState)) {
                              this.cellData[statePos] = (byte)newState;
                           }
                        } else {
                           // Cells whose state already has a low bit set skip only their frame
                           // byte; pos is already past the state byte.
                           ++pos;
                        }
                     } else {
                        // Rows before firstRow skip the state and frame bytes unread.
                        pos = statePos + 2;
                     }

                     if(hasCommand) {
                        pos += 3;
                     }

                     --count;
                     continue;
                  }

                  // row marker
                  row = header & 127;
                  // Walking stops at the first row marker past lastRow, so a column's records must
                  // come in ascending row order.
                  if(row >= firstRow && row > lastRow) {
                     break;
                  }

                  pos = statePos;
               }
            }
         }

         // run the queued commands through the menu screen
         GameScreen menu = GameCanvas.menuScreen;
         byte[] data = this.cellData;
         int commandCount = this.anchorY2;
         int[] commands = this.bounds;
         short depth = menu.blockDepth;
         GameScreen controller = GameCanvas.menuScreen.owner;
         int centerX = controller.getCenterX();
         int centerY = controller.getCenterY();
         int[] offsetVector = new int[2];
         int[] facingVector = controller.facing;
         boolean shuffle = false;
         // When more commands are queued than cellSprites has entries beyond contactCount, the
         // queue is visited in the order from shuffledIndices.
         if(menu.cellSprites != null && commandCount > menu.cellSprites.length - menu.contactCount) {
            shuffle = true;
         }

         int[] order = null;
         if(shuffle) {
            order = GameCanvas.shuffledIndices(commands.length / 4, shuffle);
         }

         for(int n = 0; n < commandCount; ++n) {
            int entry;
            if(shuffle) {
               entry = order[n];
            } else {
               entry = n;
            }

            int base = entry * 4;
            int worldX = commands[base + 0] * scaleX;
            int worldY = commands[base + 1] * scaleY;
            int handled;
            handling: {
               // Flag bit 16 refuses points accepted by inBounds with 15. Flag bit 32 refuses
               // points behind the controller, where the normalized offset has a negative dot
               // product with its facing.
               if((flags & 16) != 0 && inBounds(worldX, worldY, 15)) {
                  handled = 0;
               } else {
                  if((flags & 32) != 0) {
                     offsetVector[0] = worldX - centerX;
                     offsetVector[1] = worldY - centerY;
                     FixedMath.normalize(offsetVector);
                     if(FixedMath.dot(facingVector, offsetVector) < 0) {
                        handled = 0;
                        break handling;
                     }
                  }

                  int dataPos = commands[base + 2];
                  // dataPos is the state byte, so +2 is the command id and +3 and +4 are its two
                  // parameters.
                  if(menu.handleEvent(data[dataPos + 2] & 255, worldX, worldY, data[dataPos + 3] & 255, data[dataPos + 4] & 255, dataPos)) {
                     handled = 1;
                  } else {
                     handled = 0;
                  }
               }
            }

            commands[base + 3] = handled;
         }

         // cells whose command was not handled become inactive again
         for(int n = 0; n < this.anchorY2; ++n) {
            int base = n * 4;
            // Refused commands clear the active bit so the cell is tried again.
            if(0 == this.bounds[base + 3]) {
               int dataPos = this.bounds[base + 2];
               this.cellData[dataPos] = (byte)(this.cellData[dataPos] & 255 & ~1);
            }
         }

         // Queue entries are four ints: x, y, state byte index and handled flag. addCommand caps
         // them at 20.
         this.anchorY2 = 0;
      }
   }

   public int pickSprite(int x, int y) {
      int pointY = y >> 8;
      int gridX = x / fixedScaleX;
      int gridY = y / fixedScaleY;
      int pointX = x >> 8;

      for(int n = 0; n < this.bounceCount; ++n) {
         short shape = this.actorLinks[n];
         int edgeCount = this.cellTable[shape] & 255;
         int shapeMask = (this.cellTable[shape] & '\uff00') >> 8;
         // The header's low byte is the edge count and its high byte a mask that must share a bit
         // with flagMask. Shorts 1 to 4 are the bounding box in grid units. Shapes with fewer than
         // 2 edges are skipped.
         if(edgeCount >= 2 && (shapeMask & this.flagMask) != 0 && gridX <= this.cellTable[shape + 3] && gridY <= this.cellTable[shape + 4] && gridX >= this.cellTable[shape + 1] && gridY >= this.cellTable[shape + 2]) {
            int edge = shape + 5;

            // each edge holds x, y, fraction and the normal
            for(int e = 0; e < edgeCount; ++e) {
               short edgeX = this.cellTable[edge];
               short edgeY = this.cellTable[edge + 1];
               int fraction = this.cellTable[edge + 2] & '\uffff';
               // The fraction short packs the x fraction in its high byte and the y fraction in
               // its low byte.
               int startX = (edgeX * fixedScaleX >> 8) + ((fraction >> 8) * fixedScaleX >> 16);
               int startY = (edgeY * fixedScaleY >> 8) + ((fraction & 255) * fixedScaleY >> 16);
               short normalX = this.cellTable[edge + 3];
               short normalY = this.cellTable[edge + 4];
               edge += 5;
               // A point further along a normal than its edge start is outside, so normals point
               // outward and shapes must be convex. The result is the cellTable offset of the
               // first shape that holds the point, or -1.
               if(normalY * startY + normalX * startX >> 8 < normalY * pointY + normalX * pointX >> 8) {
                  shape = -1;
                  break;
               }
            }

            if(-1 != shape) {
               return shape;
            }
         }
      }

      return -1;
   }

   private final int collideEdge(int shape, int[] position, int[] previous, int[] fallback, int[] velocity, int contactValue) {
      int[] motion = new int[2];
      motion[0] = -(position[0] - previous[0]);
      motion[1] = -(position[1] - previous[1]);
      int fromX;
      // A move shorter than 65536 is measured from fallback. Otherwise fallback becomes previous,
      // so fromX and fromY always come from the same point.
      if(FixedMath.hypot(motion[0], motion[1]) < 65536) {
         motion[0] = -(position[0] - fallback[0]);
         motion[1] = -(position[1] - fallback[1]);
         fromX = fallback[0] >> 8;
      } else {
         fallback = previous;
         fromX = previous[0] >> 8;
      }

      int e = 0;
      int fromY = fallback[1] >> 8;
      int toX = position[0] >> 8;
      int toY = position[1] >> 8;
      int first = shape + 5;
      int edgeCount = this.cellTarget.cellTable[shape] & 255;
      int edge = first;

      while(e < edgeCount) {
         short normalX = this.cellTarget.cellTable[edge + 3];
         short normalY = this.cellTarget.cellTable[edge + 4];
         // motion points backward, so a positive dot product means the move goes against the
         // outward normal. Edges the move leaves through are ignored.
         if(normalX * motion[0] + normalY * motion[1] >> 8 > 0) {
            short startGridX = this.cellTarget.cellTable[edge + 0];
            short startGridY = this.cellTarget.cellTable[edge + 1];
            int startFraction = this.cellTarget.cellTable[edge + 2] & '\uffff';
            short endGridX;
            short endGridY;
            int endFraction;
            // The last edge closes back to the first vertex.
            if(e < edgeCount - 1) {
               endGridX = this.cellTarget.cellTable[edge + 5];
               endGridY = this.cellTarget.cellTable[edge + 6];
               endFraction = this.cellTarget.cellTable[edge + 7] & '\uffff';
            } else {
               endGridX = this.cellTarget.cellTable[first + 0];
               endGridY = this.cellTarget.cellTable[first + 1];
               endFraction = this.cellTarget.cellTable[first + 2] & '\uffff';
            }

            int startX = (startGridX * fixedScaleX >> 8) + ((startFraction >> 8) * fixedScaleX >> 16);
            int startY = (startGridY * fixedScaleY >> 8) + ((startFraction & 255) * fixedScaleY >> 16);
            int endX = (endGridX * fixedScaleX >> 8) + ((endFraction >> 8) * fixedScaleX >> 16);
            int endY = (endGridY * fixedScaleY >> 8) + ((endFraction & 255) * fixedScaleY >> 16);
            // Shifting by 8 puts both parameters on a 0 to 256 scale. Both must be in (0, 256] for
            // the segments to cross.
            int denominator = (endY - startY) * (toX - fromX) - (endX - startX) * (toY - fromY) >> 8;
            if(denominator != 0) {
               int moveT = ((endX - startX) * (fromY - startY) - (endY - startY) * (fromX - startX)) / denominator;
               if(moveT > 0 && moveT <= 256) {
                  int edgeT = ((toX - fromX) * (fromY - startY) - (toY - fromY) * (fromX - startX)) / denominator;
                  if(edgeT > 0 && edgeT <= 256) {
                     // push back to the crossing point plus a small offset along the normal
                     this.adjustX = -(toX - (fromX + (moveT * (toX - fromX) >> 8))) << 8;
                     this.adjustY = -(toY - (fromY + (moveT * (toY - fromY) >> 8))) << 8;
                     // With a normal component of 256, this adds 3276 along the normal.
                     this.adjustX += 1638 * normalX >> 7;
                     this.adjustY += 1638 * normalY >> 7;
                     this.applyAdjust();
                     int speed = normalX * velocity[0] + normalY * velocity[1] >> 8;
                     // Velocity changes only while it still points into the surface (returns 2).
                     // Pushed out but moving away returns 1, and no crossing returns 0. Only the
                     // first crossed edge is handled.
                     if(speed < 0) {
                        this.applyFriction(velocity, normalX, normalY);
                        setRange(velocity, speed, normalX, normalY);
                        this.applyBounce(velocity, normalX, normalY);
                        if(normalY > 0) {
                           this.contactCount = contactValue;
                        }

                        return 2;
                     }

                     return 1;
                  }
               }
            }
         }

         ++e;
         edge += 5;
      }

      return 0;
   }

   private final int collideBox(int tile, int x, int y, int[] position, int[] velocity) {
      if(this.cellTarget.cellHeights != null) {
         // Each entry is four shorts: normal x and y, then offsets x and y.
         int entry = (tile & this.cellTarget.alpha) * 4;
         short normalX = this.cellTarget.cellHeights[entry + 0];
         short normalY = this.cellTarget.cellHeights[entry + 1];
         int offsetX = this.cellTarget.cellHeights[entry + 2];
         int offsetY = this.cellTarget.cellHeights[entry + 3];
         // Integer division snaps the point to its tile origin.
         int cellX = x / this.cellTarget.tileWidth * this.cellTarget.tileWidth;
         int cellY = y / this.cellTarget.tileHeight * this.cellTarget.tileHeight;
         int worldX = cellX * scaleX;
         int worldY = cellY * scaleY;
         int localX = position[0] - worldX >> 8;
         int localY = position[1] - worldY >> 8;
         if(fixedScaleX == 32768) {
            offsetX >>= 1;
            offsetY >>= 1;
         }

         int depth = -((localX + offsetX) * normalX + (localY + offsetY) * normalY);
         // Zero or more means the point is on or inside the surface. The push adds 1638: depth 100
         // with normal x 256 gives adjustX 1738.
         if(depth >= 0) {
            this.adjustX = (depth + 1638) * normalX >> 8;
            this.adjustY = (depth + 1638) * normalY >> 8;
            this.applyAdjust();
            int speed = normalX * velocity[0] + normalY * velocity[1] >> 8;
            if(speed < 0) {
               this.applyFriction(velocity, normalX, normalY);
               setRange(velocity, speed, normalX, normalY);
               this.applyBounce(velocity, normalX, normalY);
               return 2;
            }

            return 1;
         }
      }

      return 0;
   }

   // Queues a command for the menu screen; at most 20 per update.
   private boolean addCommand(int command, int x, int y, int dataIndex) {
      // When flag bits 2 and 256 are both set, only commands 11, 12 and 13 are queued.
      boolean alwaysQueued = command == 11 || command == 12 || command == 13;
      boolean restricted = (flags & 258) == 258;
      if(!alwaysQueued && restricted || this.anchorY2 >= 20) {
         return false;
      }

      int base = this.anchorY2 * 4;
      this.bounds[base + 0] = x;
      this.bounds[base + 1] = y;
      this.bounds[base + 2] = dataIndex;
      this.bounds[base + 3] = 0;
      ++this.anchorY2;
      return true;
   }

   private boolean dispatchCommand(int command, int x, int y, int dataIndex) {
      boolean spawnCommand = command == 9 || command == 10 || command == 20 || command == 21 || command == 22 || command == 23;
      if(5 != gameState) {
         switch(command) {
         case 17:
            if(11 == gameState) {
               GameScreen menu = GameCanvas.menuScreen;
               if(menu.auxUnits != null) {
                  for(int n = 0; n < menu.auxUnits.length; ++n) {
                     if(menu.auxUnits[n].canAdvance()) {
                        menu.auxUnits[n].startAction(-14, -1, 0, false);
                        return true;
                     }
                  }
               }
               // If no aux unit can advance, this still returns true, which keeps the cell active.
               break;
            }

            return false;
         default:
            return this.addCommand(command, x, y, dataIndex);
         }
      } else {
         // In game state 5, command 18 records up to five scaled x, y route points in barPercents.
         // Later ones are refused, since 18 is not a spawn command.
         if(command != 18 || this.routeId >= 5) {
            if(spawnCommand) {
               return this.addCommand(command, x, y, dataIndex);
            }

            return false;
         }

         int base = 2 * this.routeId;
         this.barPercents[base + 0] = x * scaleX;
         this.barPercents[base + 1] = y * scaleY;
         ++this.routeId;
      }

      return true;
   }
}
