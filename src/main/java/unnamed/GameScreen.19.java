package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
    /**
     * Names in base and "_spr" pairs, four cities in order.
     */
    /** Screen width. */
    /** Screen height. */
    /** Horizontal scaling factor. */
    /** Vertical scaling factor. */


    /**
     * Runs one frame: timers, race simulation, the bonus gauge, the outcome for the current
     * gameState, the intro script, the replay, and finally the minimap drawn into background2.
     */
    public void update() {
        altitude = 0;
        // Timers keep running in every state except 9, 12, 13 and 14.
        if (gameState != 12 && gameState != 13 && gameState != 14 && gameState != 9) {
            GameCanvas.expireTimers();
        }
        // Simulation runs only in states 11 to 14 and only while no dialog lock is held. The owner
        // moves first, then the lap, NPCs and ranks, so the camera follows positions already
        // updated this frame.
        if ((gameState == 11 || gameState == 12 || gameState == 13 || gameState == 14) && !GameCanvas.isDialogLocked()) {
            int dt = GameCanvas.getFrameDelta();
            clearFocus();
            owner.updateFrame(dt);
            setLap(dt);
            updateNpcs(owner, dt);
            updateRanks();
            GameScreen focus;
            // The camera follows cellOwner whenever it is set, and falls back to the owner
            // otherwise.
            if (this.linked == null) {
                focus = this.owner;
            } else {
                focus = this.linked;
            }
            updateCamera(focus, false);
            if (this.arrowCopy != null) {
                this.arrowCopy.advanceFrame(false);
            }
            updateEntities();
        }
        // The bonus gauge (bulletCount, 0 to 100) fills only in modes 1 and 2, and only while
        // getActiveValue() has bit 0x80 set. Values 129 to 132 pick the refill interval. Any other
        // flagged value gets interval 0, which adds one point on every frame.
        if ((GameScreen.gameMode == 1 || GameScreen.gameMode == 2) && !this.accelerating) {
            int execItem = getActiveValue();
            if ((execItem & 0x80) != 0) {
                int now = GameCanvas.getGameTime();
                // A bestTime2 of -1 means the gauge timer has not started. The first such frame
                // only stamps the current time, and counting begins on the next one.
                if (this.bestTime2 != -1) {
                    int scale;
                    int interval;
                    int amount;
                    switch (execItem) {
                        case 129:
                            interval = 5000;
                            amount = 1;
                            scale = 1;
                            break;
                        case 130:
                            amount = 2;
                            interval = 4000;
                            scale = 2;
                            break;
                        case 131:
                            amount = 2;
                            interval = 3000;
                            scale = 2;
                            break;
                        case 132:
                            amount = 1;
                            scale = 1;
                            interval = 2000;
                            break;
                        default:
                            scale = 0;
                            interval = 0;
                            amount = 0;
                            break;
                    }
                    // Worked example for 130: one point every 4000 ms, plus 2 per frame while the
                    // owner is escaped and 2 more per frame while it is caught.
                    if (now - this.bestTime2 >= interval) {
                        bulletCount++;
                        this.bestTime2 = now;
                    }
                    if (this.owner.escaped) {
                        bulletCount += amount;
                    }
                    if (this.owner.caught) {
                        bulletCount += scale;
                    }
                    if (GameScreen.bulletCount > 100) {
                        bulletCount = 100;
                    }
                    // busy makes this fire once when the gauge first reaches 100. Nothing in this
                    // method clears busy, so it stays set until changed elsewhere.
                    if (!GameScreen.busy && GameScreen.bulletCount == 100) {
                        GameCanvas.playSound(5, 65, false);
                        // The cellTimer terms cancel, so this evaluates to currentRacer().cursor.
                        // The clamp below keeps it at no more than that.
                        this.cellTimer = (GameScreen.currentRacer().cursor - this.cellTimer) + this.cellTimer;
                        if (this.cellTimer > GameScreen.currentRacer().cursor) {
                            this.cellTimer = GameScreen.currentRacer().cursor;
                        }
                        GameScreen.busy = true;
                        if (currentLevelCode() == 2) {
                            this.escaped = true;
                        }
                    }
                } else {
                    this.bestTime2 = now;
                }
            }
        }
        // Every break out of this labelled block ends the per-state outcome handling for this
        // frame, but execution still continues to the intro script, replay and minimap code below.
        handled: {
            if (GameScreen.gameState != 9) {
                if (GameScreen.gameState != 10) {
                    if (GameScreen.gameState == 11) {
                        if (!GameCanvas.isDialogLocked() && GameScreen.gameState == 11) {
                            // Mode 1 goes straight to the shared per-level handling after the
                            // switch. Mode 2 handles levels 0 and 1 itself and sends the rest
                            // there. Mode 3 handles only level 11. Any other mode does nothing.
                            switch (GameScreen.gameMode) {
                                case 1:
                                    break;
                                case 2: {
                                    int level = currentLevelCode();
                                    if (level != 0) {
                                        if (level == 1) {
                                            if (this.opponents != null) {
                                                boolean foundFinished = false;
                                                int length = this.opponents.length;
                                                boolean allAtGoal = true;
                                                for (int i = 0; i < length; ++i) {
                                                    if (this.opponents[i].finished) {
                                                        foundFinished = true;
                                                    }
                                                    if (!this.opponents[i].atGoal) {
                                                        allAtGoal = false;
                                                    }
                                                }
                                                int state;
                                                int mode;
                                                // actionPending forces the ending with the same
                                                // result as meeting the goal. The same test appears
                                                // in each level branch below.
                                                if (!allAtGoal && !this.actionPending) {
                                                    if (!foundFinished && !this.active4) {
                                                        break handled;
                                                    }
                                                    state = 83;
                                                    mode = 13;
                                                } else {
                                                    mode = 12;
                                                    state = 82;
                                                }
                                                renderScreen(mode, state);
                                            }
                                            break handled;
                                        }
                                        break;
                                    }
                                    // Level 0 of mode 2: when the owner finishes, the next section
                                    // is sought and the gauge is emptied before the result is
                                    // shown.
                                    if (!this.owner.finished && !this.actionPending) {
                                        if (!this.owner.atGoal && !this.active4) {
                                            break handled;
                                        }
                                        syncFrame();
                                        renderScreen(14, 84);
                                        break handled;
                                    }
                                    seekNextSection(false);
                                    bulletCount = 0;
                                    renderScreen(12, 85);
                                    break handled;
                                }
                                case 3: {
                                    int level = currentLevelCode();
                                    GameScreen car = GameScreen.currentRacer();
                                    if (level == 11) {
                                        if (this.opponents != null) {
                                            boolean foundFinished = false;
                                            int length = this.opponents.length;
                                            boolean allAtGoal = true;
                                            for (int i = 0; i < length; ++i) {
                                                if (this.opponents[i].finished) {
                                                    foundFinished = true;
                                                }
                                                if (!this.opponents[i].atGoal) {
                                                    allAtGoal = false;
                                                }
                                            }
                                            if (!allAtGoal && !this.actionPending) {
                                                if (foundFinished || this.active4) {
                                                    renderScreen(13, 52);
                                                }
                                            } else {
                                                // lastTime and lastAction must capture the run time
                                                // and the previous record before bestTime2 is
                                                // overwritten below.
                                                int time = GameCanvas.getGameTime() - GameScreen.startTime;
                                                GameScreen.lastTime = time;
                                                GameScreen.lastAction = car.bestTime2;
                                                int mode;
                                                int state;
                                                // A bestTime2 of 0 means no record yet, so the first
                                                // finish always takes the record branch and stores
                                                // its time. A run only counts as slower when there
                                                // is a recorded time it does not beat.
                                                if (time >= car.bestTime2 && car.bestTime2 != 0 && !this.actionPending) {
                                                    mode = 13;
                                                    state = 52;
                                                } else {
                                                    car.bestTime2 = time;
                                                    state = 51;
                                                    mode = 12;
                                                }
                                                renderScreen(mode, state);
                                            }
                                        }
                                        break handled;
                                    }
                                    break;
                                }
                                default:
                                    break handled;
                            }
                            int level = currentLevelCode();
                            int state;
                            int mode;
                            // Breaking out of this block with mode and state set sends them to the
                            // single renderScreen call after it.
                            resolved: {
                                if (level != 2) {
                                    if (level == 5) {
                                        int time = GameCanvas.getGameTime() - GameScreen.startTime;
                                        if (!this.owner.blocked && !this.actionPending) {
                                            if (time <= currentRacer().cellValue && !this.active4) {
                                                break handled;
                                            }
                                            if (getPlayerSpeed() == 2) {
                                                state = 84;
                                                mode = 14;
                                                syncFrame();
                                            } else {
                                                state = 325;
                                                mode = 13;
                                            }
                                        } else {
                                            state = 86;
                                            mode = 12;
                                        }
                                        renderScreen(mode, state);
                                        break handled;
                                    }
                                    if (level != 6) {
                                        if (level == 3) {
                                            if (this.opponents != null) {
                                                boolean allAtGoal = true;
                                                for (int idx = 0; idx < this.opponents.length; ++idx) {
                                                    if (!this.opponents[idx].atGoal) {
                                                        allAtGoal = false;
                                                        break;
                                                    }
                                                }
                                                // There is no break after this render, so the checks
                                                // below can call renderScreen again in the same
                                                // frame.
                                                if (allAtGoal || this.actionPending) {
                                                    renderScreen(12, 86);
                                                }
                                                GameScreen car = GameScreen.currentRacer();
                                                // The current racer's tileHeight selects the win
                                                // rule for this level. With 2, the level ends once
                                                // every opponent is in state 1. With 1, it ends when
                                                // elapsed time exceeds cellValue. Any other value
                                                // never ends here.
                                                if (car.tileHeight == 2) {
                                                    boolean allStopped = true;
                                                    for (int idx = 0; idx < this.opponents.length; ++idx) {
                                                        if (this.opponents[idx].state != 1) {
                                                            allStopped = false;
                                                            break;
                                                        }
                                                    }
                                                    if (allStopped || this.active4) {
                                                        if (getPlayerSpeed() == 2) {
                                                            state = 84;
                                                            syncFrame();
                                                            mode = 14;
                                                        } else {
                                                            state = 83;
                                                            mode = 13;
                                                        }
                                                        renderScreen(mode, state);
                                                    }
                                                } else if (car.tileHeight == 1 && (GameCanvas.getGameTime() - GameScreen.startTime > currentRacer().cellValue || this.active4)) {
                                                    if (getPlayerSpeed() == 2) {
                                                        mode = 14;
                                                        state = 84;
                                                        syncFrame();
                                                    } else {
                                                        state = 325;
                                                        mode = 13;
                                                    }
                                                    renderScreen(mode, state);
                                                }
                                            }
                                            break handled;
                                        }
                                        if (level == 4) {
                                            GameScreen car = GameScreen.currentRacer();
                                            // The current racer's accum selects the rule. With 2,
                                            // owner.failed ends the level with 12/86. With 1,
                                            // running past cellValue ends it with 12/86. Any other
                                            // value stops here. In both variants, reaching the
                                            // goal gives 13/83, or 14/84 at player speed 2.
                                            if (car.accum != 2) {
                                                if (car.accum != 1) {
                                                    break handled;
                                                }
                                                if (GameCanvas.getGameTime() - GameScreen.startTime > currentRacer().cellValue || this.actionPending) {
                                                    state = 86;
                                                    mode = 12;
                                                } else {
                                                    if (!this.owner.atGoal && !this.active4) break handled;
                                                    if (getPlayerSpeed() != 2) {
                                                        state = 83;
                                                        mode = 13;
                                                    } else {
                                                        mode = 14;
                                                        state = 84;
                                                        syncFrame();
                                                    }
                                                }
                                            } else if (this.owner.failed || this.actionPending) {
                                                mode = 12;
                                                state = 86;
                                            } else {
                                                if (!this.owner.atGoal && !this.active4) break handled;
                                                if (getPlayerSpeed() != 2) {
                                                    state = 83;
                                                    mode = 13;
                                                } else {
                                                    mode = 14;
                                                    state = 84;
                                                    syncFrame();
                                                }
                                            }
                                            renderScreen(mode, state);
                                            break handled;
                                        }
                                        if (level != 8) {
                                            if (level != 10) {
                                                if (level != 9) {
                                                    break handled;
                                                }
                                                int time = GameCanvas.getGameTime() - GameScreen.startTime;
                                                // Elapsed times at which the next auxiliary unit is released
                                                int[] releaseTimes = { 0, 30000, 60000 };
                                                int length = releaseTimes.length;
                                                // Clamp to the shorter array so that fewer than
                                                // three auxiliary units never index past auxUnits.
                                                // auxUnits itself must be non-null in this level.
                                                if (this.auxUnits.length < length) {
                                                    length = this.auxUnits.length;
                                                }
                                                for (int idx = 0; idx < length; idx++) {
                                                    if (!this.auxUnits[idx].canAdvance() && time >= releaseTimes[idx]) {
                                                        this.auxUnits[idx].triggered = true;
                                                        break;
                                                    }
                                                }
                                                if (this.owner.atGoal || this.actionPending) {
                                                    GameScreen car = GameScreen.currentRacer();
                                                    GameScreen.lastTime = time;
                                                    GameScreen.lastAction = car.bestTime2;
                                                    // In this level the comparison runs the other way
                                                    // from levels 8, 10 and 11: a time at or below the
                                                    // record takes the 13/52 branch, and a larger time
                                                    // is stored as the new record.
                                                    if (time <= car.bestTime2 && car.bestTime2 != 0 && !this.actionPending) {
                                                        renderScreen(13, 52);
                                                    } else {
                                                        renderScreen(12, 51);
                                                        car.bestTime2 = time;
                                                    }
                                                    break handled;
                                                }
                                                if (!this.active4) break handled;
                                            } else {
                                                // A frameIndex of -1 on the owner ends this level.
                                                // Its alarmLevel, not elapsed time, is the value
                                                // compared with and stored as the record.
                                                if (this.owner.frameIndex == -1 || this.actionPending) {
                                                    GameScreen car = GameScreen.currentRacer();
                                                    GameScreen.lastTime = this.owner.alarmLevel;
                                                    GameScreen.lastAction = car.bestTime2;
                                                    if (this.owner.alarmLevel >= car.bestTime2 && car.bestTime2 != 0 && !this.actionPending) {
                                                        renderScreen(13, 52);
                                                        break handled;
                                                    }
                                                    renderScreen(12, 51);
                                                    car.bestTime2 = this.owner.alarmLevel;
                                                    break handled;
                                                }
                                                if (!this.active4) break handled;
                                            }
                                        } else {
                                            if (this.owner.blocked || this.actionPending) {
                                                GameScreen car = GameScreen.currentRacer();
                                                int time = GameCanvas.getGameTime() - GameScreen.startTime;
                                                GameScreen.lastTime = time;
                                                GameScreen.lastAction = car.bestTime2;
                                                if (time >= car.bestTime2 && car.bestTime2 != 0 && !this.actionPending) {
                                                    renderScreen(13, 52);
                                                    break handled;
                                                }
                                                renderScreen(12, 51);
                                                car.bestTime2 = time;
                                                break handled;
                                            }
                                            if (!this.active4) break handled;
                                        }
                                        // Shared result for levels 8, 9 and 10 when active4 ends
                                        // the run without a finish.
                                        state = 52;
                                        mode = 13;
                                    } else {
                                        // While the owner is inactive, the first active opponent
                                        // (or any opponent, when active4 is set) ends the level
                                        // with state 83. An active owner gives 12/86.
                                        if (!this.owner.active && !this.actionPending) {
                                            if (this.opponents != null) {
                                                int idx = 0;
                                                while (idx < this.opponents.length) {
                                                    if (!this.opponents[idx].active && !this.active4) {
                                                        idx++;
                                                        continue;
                                                    }
                                                    if (getPlayerSpeed() == 2) {
                                                        state = 83;
                                                        mode = 14;
                                                        syncFrame();
                                                        break resolved;
                                                    }
                                                    state = 83;
                                                    mode = 13;
                                                    break resolved;
                                                }
                                            }
                                            break handled;
                                        }
                                        mode = 12;
                                        state = 86;
                                    }
                                } else if (this.owner.frameIndex != -1 && !this.actionPending) {
                                    if (!this.active4) {
                                        if (!this.owner.atGoal) {
                                            break handled;
                                        }
                                        mode = 14;
                                        state = 84;
                                        syncFrame();
                                    } else {
                                        state = 83;
                                        mode = 13;
                                    }
                                } else if (this.owner.brakeInput != 1 && !this.actionPending) {
                                    mode = 13;
                                    state = 83;
                                } else {
                                    mode = 12;
                                    state = 82;
                                }
                            }
                            renderScreen(mode, state);
                        }
                    } else if (GameScreen.gameState != 12) {
                        if (GameScreen.gameState != 13 && GameScreen.gameState != 14) {
                            if (GameScreen.gameState == 15) {
                                updateEnding();
                            }
                        } else {
                            this.owner.applyDrag(GameCanvas.getFrameDelta());
                        }
                    } else {
                        GameScreen.paused = false;
                        if (currentLevelCode() != 0) {
                            this.owner.applyDrag(GameCanvas.getFrameDelta());
                        }
                    }
                } else {
                    // Each countdown frame, level 2 steps the owner along the current racer's
                    // route and puts every opponent on the same route, so all start aligned.
                    if (currentLevelCode() == 2) {
                        int routeIndex = GameScreen.currentRacer().routeId;
                        this.owner.stepPath(routeIndex);
                        for (int i = 0; i < this.opponents.length; ++i) {
                            this.opponents[i].setRoute(routeIndex);
                        }
                        updateRanks();
                    }
                    if (this.arrowCopy != null) {
                        this.arrowCopy.advanceFrame(false);
                    }
                    if (GameCanvas.isDialogActive()) {
                        break handled;
                    }
                    // animIndex counts down one step per frame with no dialog active. Levels other
                    // than 2, 8, 9 and 10 jump straight to 0, so only the final text is shown.
                    // Once it drops below 0, the race state 11 begins.
                    GameScreen.animIndex--;
                    if (GameScreen.animIndex >= 0) {
                        int level = currentLevelCode();
                        if (level != 2 && level != 8 && level != 9 && level != 10) {
                            GameScreen.animIndex = 0;
                        }
                        // Margins are one sixteenth of the width on each side. For a width of 240
                        // this gives x2 = 15 and len = 210.
                        int x2 = screenWidth >> 4;
                        int len = screenWidth - (x2 << 1);
                        int y2 = GameScreen.ammo + (screenHeight >> 4);
                        String str;
                        if (GameScreen.animIndex > 0) {
                            str = "" + GameScreen.animIndex;
                            // The sound argument is the count plus one with bit 0x40 set. A count
                            // of 3 gives 0x44.
                            GameCanvas.playSound(1, GameScreen.animIndex + 1 | 0x40, false);
                        } else {
                            str = GameCanvas.getText(326);
                            GameCanvas.playSound(2, 65, false);
                        }
                        GameCanvas.showTextLines(str, x2, y2, len, 1000);
                    } else {
                        GameScreen.gameState = 11;
                        refreshStamp();
                    }
                }
            } else {
                int level = currentLevelCode();
                // The briefing text is shown only while the mode's or level's flag (canMove,
                // paused2, muted) is unset. Otherwise play moves straight to the countdown in
                // state 10.
                if (GameScreen.gameMode == 1 && !GameScreen.canMove || GameScreen.gameMode == 2 && level == 2 && !GameScreen.paused2 || GameScreen.gameMode == 2 && (level == 3 || level == 5 || level == 4 || level == 6) && !GameScreen.muted) {
                    if (GameCanvas.isDialogActive()) {
                        break handled;
                    }
                    GameCanvas.setTopBottomIds(34, 1000);
                    String msg = GameCanvas.getText(308);
                    int width = screenWidth - 10;
                    // Wrapped text is stacked with 3 px between lines, and the trailing gap is
                    // removed. For 3 lines at lineHeight 12 this gives 3*15-3 = 42, centred in the
                    // space above bottomY.
                    int textHeight = GameCanvas.wrapText(msg, 5, 5 + width).length * (GameCanvas.lineHeight + 3) - 3;
                    int y = (GameCanvas.bottomY - textHeight) / 2;
                    if (msg != null) {
                        GameCanvas.showTextLines(msg, 5, y, width, 1000);
                    }
                } else {
                    GameScreen.gameState = 10;
                }
            }
        }
        // State 1 runs a scripted intro whose step is held in counter. Steps 2, 5 and 7 walk
        // LEVEL_DATA rows through cursor2, and the other steps wait for an event in play.
        if (GameScreen.gameState == 1) {
            int dt = GameCanvas.getFrameDelta();
            clearFocus();
            switch (GameScreen.counter) {
                case 0: {
                    GameScreen.counter = 2;
                    GameScreen.cursor2 = 0;
                    break;
                }
                // Once the dialog closes, the owner and every opponent are put back on their start
                // points and the script returns to step 2. cursor2 is reset to 0.
                case 1: {
                    if (!GameCanvas.isDialogActive()) {
                        clearCheckpointState();
                        GameScreen.counter = 2;
                        GameScreen.cursor2 = 0;
                        this.owner.resetMarks();
                        placeOnPath(this.owner, GameScreen.currentRacer().tileWidth);
                        this.owner.resetFlags();
                        this.owner.detachFrom(this.opponents[0], 2);
                        if (this.opponents != null) {
                            GameCanvas.showToast(1000);
                            for (int i = 0; i < this.opponents.length; ++i) {
                                this.opponents[i].reset();
                                this.opponents[i].finished = false;
                                placeOnPath(this.opponents[i], GameScreen.currentRacer().bufferS[i]);
                            }
                        }
                    } else {
                        this.owner.applyDrag(dt);
                    }
                    this.owner.updateFrame(dt);
                    setLap(dt);
                    updateNpcs(owner, dt);
                    updateCamera(this.owner, false);
                    break;
                }
                case 2:
                case 5:
                case 7: {
                    if ((!GameCanvas.isDialogActive()) && (!GameCanvas.isToastActive())) {
                        // Each LEVEL_DATA row is a pair. A first value of 0 marks a control row
                        // that advances the script step, and any other pair is shown with
                        // drawPortraitStrip. The next row is read only after the dialog and toast
                        // have closed.
                        int idx1 = LEVEL_DATA[GameScreen.cursor2][0];
                        int idx2 = LEVEL_DATA[GameScreen.cursor2][1];
                        if (idx1 == 0) {
                            if (GameScreen.counter == 2) {
                                this.owner.resetFlags();
                                this.owner.isPassed(0);
                                this.owner.animating = false;
                                GameScreen.counter = 3;
                            }
                            if (GameScreen.counter == 7) {
                                if (this.auxUnits != null && this.auxUnits.length > 2) {
                                    this.auxUnits[1].playFrame(-1, -1, 0, false);
                                    this.auxUnits[2].playFrame(-1, -1, 0, false);
                                }
                                placeOnPath(this.owner, 89);
                                // flags is set around each updateView call and read by those
                                // calls, so the order matters. The value 70 is left in flags
                                // afterwards.
                                GameScreen.flags = 258;
                                GameScreen.current2.updateView(false, true);
                                GameScreen.flags = 4;
                                GameScreen.current2.updateView(true, true);
                                GameScreen.flags = 70;
                                this.owner.detachFrom(this.opponents[0], 0);
                                this.owner.resetFlags();
                                GameScreen.counter = 8;
                            }
                            // This check comes after the counter == 7 check, so the step it sets
                            // takes effect at the next control row, not this one. With fewer than
                            // three auxiliary units, the animated step 6 is skipped.
                            if (GameScreen.counter == 5) {
                                GameScreen.counter = 7;
                                if (this.auxUnits != null && this.auxUnits.length > 2) {
                                    GameScreen.counter = 6;
                                    followTrack(52, 0);
                                    this.owner.resetMarks();
                                    placeOnPath(this.owner, 12);
                                    this.auxUnits[1].playFrame(-1, 13, 0, false);
                                    this.auxUnits[2].playFrame(-1, 14, 0, false);
                                    this.opponents[0].playFrame(-1, -1, 0, false);
                                }
                            }
                        } else {
                            drawPortraitStrip(idx1, idx2);
                        }
                        GameScreen.cursor2++;
                    }
                    this.owner.updateAnimation();
                    if (this.auxUnits != null && this.auxUnits.length > 2) {
                        this.auxUnits[1].updateAnimation();
                        this.auxUnits[2].updateAnimation();
                    }
                    this.opponents[0].updateAnimation();
                    updateEntities();
                    break;
                }
                case 3: {
                    this.owner.updateFrame(dt);
                    setLap(dt);
                    updateNpcs(owner, dt);
                    updateCamera(this.owner, false);
                    updateEntities();
                    // If the owner finishes, the script continues with step 4, where the first
                    // opponent runs off, or with step 5 when there are no opponents. If an
                    // opponent finishes first, a portrait strip is shown and step 1 restarts the
                    // section.
                    if (this.owner.finished) {
                        GameScreen.counter = 5;
                        if (this.opponents != null && this.opponents.length > 0) {
                            GameScreen.counter = 4;
                            followTrack(51, 0);
                            placeOnPath(this.opponents[0], 11);
                            this.opponents[0].playFrame(-1, 11, 0, false);
                            this.opponents[0].setTimer(3600);
                        }
                        break;
                    }
                    if (this.opponents != null) {
                        for (int i = 0; i < this.opponents.length; ++i) {
                            if (this.opponents[i].finished) {
                                drawPortraitStrip(67, 2);
                                GameScreen.counter = 1;
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    if (this.opponents != null) {
                        this.owner.applyDrag(dt);
                        // The timer is renewed every frame, so the first opponent keeps running
                        // until it has escaped.
                        this.opponents[0].setTimer(3600);
                        this.opponents[0].applyDrag(dt);
                        this.owner.updateFrame(dt);
                        setLap(dt);
                        updateEntities();
                        if (!this.opponents[0].escaped) {
                            break;
                        }
                    }
                    GameCanvas.showToast(1000);
                    GameScreen.counter = 5;
                    break;
                }
                case 6: {
                    this.owner.animating = true;
                    this.opponents[0].setTimer(0);
                    this.opponents[0].animating = false;
                    this.owner.updateFrame(dt);
                    setLap(dt);
                    updateEntities();
                    // Step 6 ends once both auxiliary units are below altitude 10.
                    if (this.auxUnits[1].altitude < 10 && this.auxUnits[2].altitude < 10) {
                        GameCanvas.showToast(1000);
                        GameScreen.counter = 7;
                    }
                    break;
                }
                case 8: {
                    // Once the replay is done, counter is set to 9, so a later return to state 1
                    // goes straight to the race through the default branch.
                    if (updateReplay()) {
                        GameScreen.gameState = 11;
                        GameScreen.counter = 9;
                        GameScreen.paused = true;
                        this.owner.finished = false;
                    }
                    break;
                }
                default: {
                    GameScreen.gameState = 11;
                    this.owner.finished = false;
                }
            }
            // actionPending cuts the intro short and starts the race in state 11.
            if (this.actionPending) {
                GameScreen.gameState = 11;
            }
        }

        if (gameState == 5) {
            clearFocus();
            updateNpcs(this.owner, 0);
            if (updateReplay()) {
                gameState = 11;
            }
        }
        GameScreen activeScreen = this.owner;
        GameScreen[] auxiliaryActors = this.auxUnits;
        GameScreen[] aiActors = this.opponents;
        // The minimap is drawn only when a map holder and its background image both exist.
        if (current2 == null || background2 == null) {
            return;
        }

        // Minimap: bonus gauge frame, then the tiles and markers around the player
        boolean blink = (GameCanvas.getGameTime() & 256) == 0;
        int fillState = 0;
        // The gauge shows a partial fill only below 100 and outside level 9. Otherwise the whole
        // inside is filled, and it blinks in modes 1 and 2.
        if (bulletCount < 100) {
            if (currentLevelCode() != 9) {
                fillState = 0;
            } else {
                fillState = 1;
            }
        } else {
            fillState = 1;
        }
        Graphics array = background2.getGraphics();
        int offgetX = array.getTranslateX();
        int offgetY = array.getTranslateY();

        // This undoes any translation, so the 38x38 gauge frame is drawn from the image origin.
        array.translate(-offgetX, -offgetY);
        array.setColor(0xf0f0f0);

        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;

        if (fillState == 0) {
            // The filled part grows up from the bottom. At bulletCount 50, p = 19, so the upper 19
            // rows stay light grey and the lower 19 turn red in modes 1 and 2.
            int p = 38 * bulletCount / 100;
            array.fillRect(0, 0, 38, 38 - p);
            if (gameMode == 1 || gameMode == 2)
                array.setColor(0xff0000);
            x1 = 0;
            y1 = 38-p;
            x2 = 38;
            y2 = p;
        } else {
            if (blink && ((gameMode == 1) || (gameMode == 2)))
                array.setColor(0xff0000);
            x1 = 1;
            y1 = 1;
            x2 = 36;
            y2 = 36;
        }
        array.fillRect(x1, y1, x2, y2);
        array.setColor(0x000000);
        array.drawRect(0, 0, 37, 37);
        // A world position divided by the scale and then by the tile size gives a tile index.
        // Starting the window 16 tiles before the owner centres a 32x32 tile view on it. With
        // centre 800, scale 1 and tile size 16, the owner is on tile 50 and the window covers
        // tiles 34 to 65.
        int ownerTileX = activeScreen.getCenterY() / scaleX / current2.tileWidth;
        int mapOriginX = ownerTileX - 16;
        int ownerTileY = activeScreen.getCenterX() / scaleY / current2.tileHeight;
        int mapOriginY = ownerTileY - 16;
        GameScreen map = current2;
        short tileW = map.blockDepth;

        // The tile window sits 3 px inside the gauge frame, at one pixel per tile.
        array.translate(3, 3);
        array.setColor(0xc0c0c0);
        array.fillRect(0, 0, 32, 32);
        array.setColor(0x404040);
        for(int r = 0; r < 32; ++r) {
            int mapY = mapOriginY + r;
            // Rows and columns outside the map are left in the background grey.
            if (mapY >= 0 && mapY < map.lapNumber) {
                int rowOffset = mapY * map.mapPixelW;
                int mapX = mapOriginX;
                for(int c = 0; c < 32; ++c) {
                    if (mapX >= 0 && mapX < map.mapPixelW) {
                        // The tile number is masked with alpha before ability is looked up. Bit 1
                        // of a tile's ability marks it dark on the minimap.
                        int tileIndex = map.tileData[rowOffset + mapX] & map.alpha;
                        if ((map.ability[tileIndex] & 1) != 0)
                            array.fillRect(c, r, 1, 1);
                    }
                    mapX++;
                }
            }
        }
        array.setColor(0xff4020);
        // This offset is always 16,16, so the owner's marker stays at the centre of the window.
        array.fillRect(ownerTileX - mapOriginX, ownerTileY - mapOriginY, 2, 2);

        int idx2;
        // portraitId bits choose the markers: 1 is the next checkpoint, 2 the auxiliary units, 4
        // the opponents that can advance, and 8 the first opponent, drawn blinking.
        if ((portraitId & 1) != 0) {
            idx2 = findRouteOffset(currentRacer().routeId);
            if (idx2 != -1) {
                int passed = 0;
                if (activeScreen.checkpointPassed != null)
                  for(; passed < activeScreen.checkpointPassed.length && activeScreen.checkpointPassed[passed]; ++passed);
                if (passed < routeWaypointCount(idx2)) {
                  // A route's waypoints follow two header entries. Waypoint n's x is at idx2 + 2 +
                  // 2n and its y at the next entry, and only their low 14 bits are used as tile
                  // coordinates.
                  int px = (GameScreen.current2.pathData[idx2 + (passed * 2) + 2] & 0x3fff) - mapOriginX;
                  int py = (GameScreen.current2.pathData[idx2 + (passed * 2) + 3] & 0x3fff) - mapOriginY;
                  array.setColor(0xffff40);
                  drawPoint(array, px, py, blink);
                }
            }
        }

        // Auxiliary units appear only when the gauge is full or in level 9.
        if ((portraitId & 2) != 0 && fillState != 0 && auxiliaryActors != null) {
            for(int idx = 0; idx < auxiliaryActors.length; ++idx) {
                // The marker colour alternates every 512 ms, following bit 9 of the game time.
                array.setColor((GameCanvas.getGameTime() >> 9 & 1) == 0 ? 0x4080ff : 0xff4020);

                int px = auxiliaryActors[idx].getPosX() / scaleX / current2.tileWidth - mapOriginX;
                int py = auxiliaryActors[idx].getPosY() / scaleY / current2.tileHeight - mapOriginY;
                drawPoint(array, px, py, false);
            }
        }

        int px;
        int py;
        if ((portraitId & 4) != 0 && aiActors != null) {
            array.setColor(0x40ff40);
            for(int idx3 = 0; idx3 < aiActors.length; ++idx3) {
                if (aiActors[idx3].canAdvance()) {
                    px = aiActors[idx3].getPosX() / scaleX / current2.tileWidth - mapOriginX;
                    py = aiActors[idx3].getPosY() / scaleY / current2.tileHeight - mapOriginY;
                    drawPoint(array, px, py, false);
                }
            }
        }
        if ((portraitId & 8) != 0 && aiActors.length != 0) {
            px = aiActors[0].getPosX() / scaleX / current2.tileWidth - mapOriginX;
            py = aiActors[0].getPosY() / scaleY / current2.tileHeight - mapOriginY;
            array.setColor(0x40ff40);
            drawPoint(array, px, py, blink);
        }
    }
}
