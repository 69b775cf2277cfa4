package unnamed;
import java.util.Vector;

public class GameScreen
{





    public boolean handleEvent(int group, int idx, int op, int itemId, int actionId, int turnOrder)
    {
        // Groups 11 to 16, 40 and 41 force an attack, but only when a free aux slot exists.
        boolean forceAction = group == 14 || group == 15 || group == 16 || group == 11 || group == 12 || group == 13 || group == 40 || group == 41;
        boolean hasSpecialMove = accelSpeed < cellTimer;
        // Flag bit 2 opens the aux-unit path. Bit 4 below opens the cell-sprite path, and
        // resetState2 sets both bits.
        boolean canHackOrCloak = (flags & 2) != 0;
        boolean isRandomActionOpen = auxUnits != null && canHackOrCloak;
        int channel = -1;
        if (isRandomActionOpen)
        {
            for (int n = 0; n < auxUnits.length; n++)
            {
                if (!auxUnits[n].isActive())
                {
                    channel = n;
                    break;
                }
            }
        }

        // The attack path needs a free aux slot plus either a forced group or accelSpeed below
        // cellTimer. Anything else falls through to the cell-sprite path below.
        if (!forceAction && !hasSpecialMove || channel == -1)
        {
            if (!forceAction && idx != 0 && op != 0)
            {

                boolean clickedContentList = false;

                channel = -1;
                boolean isSubActionOpen = cellSprites != null && (flags & 4) != 0;
                // Cell sprites are only spawned while altitude is below 6. setLap raises altitude
                // once per active actor update.
                if (cellSprites != null && altitude < 6)
                {
                    for (int n = 0; n < cellSprites.length; n++)
                    {
                        if (!cellSprites[n].isActive())
                        {
                            channel = n;
                            break;
                        }
                    }
                }

                if (channel != -1 && isSubActionOpen)
                {
                    int offsetIndex = -1;
                    boolean isNeutral = findActiveSection(itemId) != -1;

                    // An id of 0 or one with no active section is normalised to -1. With group 9
                    // or 10 that makes the sprite's position come from idx/op.
                    if (itemId == 0 || !isNeutral)
                    {
                        itemId = -1;
                    }
                    // Group 9 maps to offsetIndex -2 and dir 1, group 10 to -3 and dir -1. Other
                    // groups keep -1, so no motion is set and no setState(3) is applied.
                    if (group == 9)
                    {
                        offsetIndex = -2;
                    }
                    else if (group == 10)
                    {
                        offsetIndex = -3;
                    }

                    if (channel != -1)
                    {
                        cellSprites[channel].side = turnOrder;
                        if (offsetIndex != -1)
                        {
                            int dir = 0;
                            switch (offsetIndex)
                            {
                                case - 3:
                                    dir = -1;
                                    break;
                                case - 2:
                                    dir = 1;

                            }
                            if (itemId == -1)
                            {
                                cellSprites[channel].setMotion(idx, op, 0, dir);
                                cellSprites[channel].x = idx;
                                // With dir 1 the sprite starts 196608 below its current y. With
                                // dir -1 it starts 196608 above, for example getY() 0 gives
                                // -196608.
                                cellSprites[channel].y = 196608 * dir + cellSprites[channel].getY();
                            }
                        }
                        cellSprites[channel].start(offsetIndex, itemId, actionId, false);
                        if (offsetIndex != -1)
                        {
                            cellSprites[channel].setState(3);
                        }
                        clickedContentList = true;
                        registerMap(cellSprites[channel]);
                    }
                }

                if ((flags2 & 0x80) == 0)
                {
                    // keep the previous anchor unless it lies inside the bounds
                    boolean hasAnchor = anchorX2 != -1 && anchorYAlt != -1;
                    if (hasAnchor)
                    {
                        if (inBounds(anchorX2, anchorYAlt, 15))
                        {
                            // This early return also leaves anchorX2/anchorYAlt at their old
                            // values, so idx/op are not recorded.
                            return clickedContentList;
                        }
                        // An out-of-bounds previous anchor becomes the pending target that setLap
                        // steers toward.
                        activeIndex = anchorX2;
                        anchorY2 = anchorYAlt;
                    }
                    anchorX2 = idx;
                    anchorYAlt = op;
                }

                return clickedContentList;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return spawnAttack(forceAction, channel, group, idx, op, itemId);
        }
    }

    public void setLap(int delta)
    {
        if (auxUnits != null)
        {
            for (int n = 0; n < auxUnits.length; n++)
            {
                if (auxUnits[n].isActive())
                {
                    if ((flags2 & 0x80) == 0)
                    {
                        // Only units farther than 1966080 from the owner are redirected.
                        if (!auxUnits[n].isNear(owner, 1966080))
                        {
                            int dx = owner.getX() - activeIndex;
                            int dy = owner.getY() - anchorY2;
                            GameScreen ct = auxUnits[n];

                            // The target is used once and then zeroed, so at most one far unit per
                            // call receives it. A zero or negative coordinate counts as no target.
                            if (activeIndex > 0 && anchorY2 > 0 && !inBounds(activeIndex, anchorY2, 15))
                            {
                                ct.setMotion(activeIndex, anchorY2, dx, dy);
                                activeIndex = 0;
                                anchorY2 = 0;
                            }
                        }
                    }
                    auxUnits[n].update(delta);
                    ++this.altitude;
                }
                else if (auxUnits[n].waiting && this.canAdvance())
                {
                    auxUnits[n].waiting = false;
                }

            }
        }


        if (escaped && canAdvance())
        {
            escaped = false;
        }

        if (opponents != null)
        {
            for (int n = 0; n < opponents.length; n++)
            {
                if (opponents[n].isActive())
                {
                    opponents[n].update(delta);
                    ++this.altitude;
                }
            }
        }
    }

    /**
     * alpha keeps the bullet count from before the mode adjustment. Mode 1 then empties it, and
     * mode 2 on level code 2 adds 15.
     */
    private void resetState2()
    {
        alpha = bulletCount;
        if (gameMode == 1)
        {
            bulletCount = 0;
        }
        else if (gameMode == 2 && currentLevelCode() == 2)
        {
            bulletCount += 15;
        }
        busy = false;
        GameCanvas.stopPlayer();
        resetSlots();
        GameCanvas.clearDialog();
        GameCanvas.clearScroll();
        this.owner.reset();
        if (opponents != null)
        {
            for (int n = 0; n < opponents.length; n++)
            {
                opponents[n].reset();
            }
        }
        focusOn(owner, true);
        gameState = 11;
        boolean isPlay = (flags2 & 0x80) != 0;
        // This full reset sets gameState to 1. It needs opponents to be non-null with at least one
        // element, because opponents[0] is attached.
        if (gameMode == 2 && !isPlay && currentIndex == 0)
        {
            moveIndex = -1;
            stepCount = 0;
            frameCounter = 0;
            lifeCount = 0;
            bufferCount = 0;
            gameState = 1;
            counter = 0;
            owner.attach(opponents[0], 2);
            cursor2 = 0;
        }
        if (isPlay)
        {
            animIndex = 4;
            gameState = 9;
            flags = 8;
            flags |= 2;
            GameScreen.current2.updateView(true, true);
            // In play mode flags start at 0x0A. They become 0x0E unless the current racer is on
            // row 2, so the final value is 0x3E or 0x3A.
            if (currentRacer().currentRow != 2)
            {
                flags |= 4;
            }
        }
        else if (gameState != 1)
        {
            // Each updateView call runs with the flags value set just before it. Flags end at
            // 0x46, or 0x76 after line 316.
            flags = 0x102;
            GameScreen.current2.updateView(false, true);
            flags = 4;
            GameScreen.current2.updateView(true, true);
            flags = 0x46;
        }
        else
        {
            flags = 0;
        }
        GameCanvas.clearKeys();
        refreshStamp();
        bestTime2 = -1;
        // Bits 0x30 are added in every branch, so the fresh-start case ends at 0x30.
        flags |= 0x30;
        GameScreen.current2.frameIndex2 = 0;
        GameScreen.current2.activeIndex = 0;
    }
}
