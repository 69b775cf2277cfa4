package unnamed;
import javax.microedition.lcdui.Image;

// Key handling during a race, the end-of-race bookkeeping and the menu command dispatch of the
// race and menu flow, plus two lookups over the challenge table.
public class GameScreen {

    public void handleKeys() {
        // States 12, 13 and 14 are the endings set by endRace. Key 1 leaves the race. Key 2 moves
        // on to state 15, except after a win in mode 2, where it is ignored. Both return, so key 1
        // never also reaches the pause toggle below.
        if (gameState == 12 || gameState == 13 || gameState == 14) {
            if (GameCanvas.takeKey(1)) {
                leaveRace(false);
                return;
            }
            if (GameCanvas.takeKey(2)) {
                if (gameMode == 2 && gameState == 12) {
                    return;
                }
                gameState = 15;
                return;
            }
        }
        // State 9 shows scrollable text. Key 6 scrolls down while the offset is below textHeight -
        // 98, and key 5 scrolls up while it is above 0. Key 1 sets the started flag for the mode
        // (career, special race type 2, or other race) and moves to state 10.
        if (gameState == 9) {
            if (GameCanvas.takeKey(6) && GameCanvas.dialogPaged && GameCanvas.dialogLineCount - 100 + 2 > GameCanvas.dialogScroll) {
                GameCanvas.dialogScroll++;
            }
            if (GameCanvas.takeKey(5) && GameCanvas.dialogPaged && GameCanvas.dialogScroll > 0) {
                GameCanvas.dialogScroll--;
            }
            if (GameCanvas.takeKey(1)) {
                GameCanvas.playSound(42, 1000);
                GameCanvas.clearKeys();
                if (gameMode != 1) {
                    if (getRaceType() == 2) {
                        paused2 = true;
                    } else {
                        muted = true;
                    }
                } else {
                    canMove = true;
                }
                gameState = 10;
                return;
            }
        }
        // Key 1 resumes the game if it is paused. Otherwise it only requests a pause, which takes
        // effect elsewhere.
        if (GameCanvas.takeKey(1)) {
            if (GameCanvas.isPaused()) {
                GameCanvas.playSound(42, 1000);
                GameCanvas.clearKeys();
                GameCanvas.setRunning(true);
            } else {
                GameCanvas.returnToMenu = true;
            }
        }
        // Driving input is read only in state 11, or in state 1 with view mode 3.
        if (gameState == 11 || (gameState == 1 && highestUnlocked == 3)) {
            int delta = GameCanvas.getFrameDelta();
            if (!cameraFrozen) {
                if (GameCanvas.isKeyActive(6)) {
                    owner.accelerate(delta);
                }
                if (GameCanvas.wasKeyHeld(3)) {
                    owner.steerLeft(delta);
                }
                if (GameCanvas.wasKeyHeld(4)) {
                    owner.steerRight(delta);
                }
                if (GameCanvas.isKeyActive(5)) {
                    owner.brake(delta, true);
                }
                if (GameCanvas.takeKey(7)) {
                    // Nitro: uses one charge and raises the speed by 40%, or 50% with flag 0x80.
                    GameScreen car = owner;
                    boolean fired;
                    // A boost needs a charge left and no boost already running. The sound plays
                    // only when one fires. Example: activeValue 200 gives boostedSpeed 280, or 300
                    // with flag 0x80.
                    if (car.cellPenalty >= 1 && !car.activated) {
                        car.cellPenalty--;
                        car.activated = true;
                        car.accelerating = false;
                        car.cellSlot = GameCanvas.getGameTime();
                        int boostPercent = (flags2 & 0x80) != 0 ? 50 : 40;
                        fired = true;
                        car.speed = car.accelSpeed * (100 + boostPercent) / 100;
                    } else {
                        fired = false;
                    }
                    if (fired) {
                        GameCanvas.playSound(4, 66, false);
                    }
                }
            } else {
                // Free camera: the keys move the view instead of the car.
                int step = 5 * delta / 50;
                // The step is delta / 10 in whole units. A 50 ms frame moves 5, and a frame under
                // 10 ms does not move the camera. Key 6 raises Y and key 5 lowers it, mirroring
                // accelerate and brake.
                if (GameCanvas.isKeyActive(6)) {
                    panY += step;
                }
                if (GameCanvas.wasKeyHeld(3)) {
                    panX -= step;
                }
                if (GameCanvas.wasKeyHeld(4)) {
                    panX += step;
                }
                if (GameCanvas.isKeyActive(5)) {
                    panY -= step;
                }
            }
        }
    }

    /**
     * State 12 is a win, and 13 and 14 are the other endings. For any other value raceState is
     * kept, but the finish time, message and rival parking below still happen.
     */
    private void endRace(int state, int messageId) {
        if (state == 12) {
            GameCanvas.playSound(34, gameMode != 2 ? 71 : 1000);
            // The time bonus applies only with flag 0x80 clear. The low four bits of raceFlags
            // hold the level 1 to 5, which indexes parTimes. Example: level 1, finished in 100000,
            // upgrade levels summing to 3, gives (120000 - 100000) * 6 / 100 = 1200 points.
            if ((flags2 & 0x80) == 0) {
                // Par times per level; finishing under par adds to the score.
                int[] parTimes = {120000, 240000, 480000, 960000, 1920000};
                int level = (flags2 & 0xf) - 1;
                int elapsed = GameCanvas.getGameTime() - startTime;
                if (elapsed <= parTimes[level]) {
                    GameCanvas.score = (parTimes[level] - elapsed) * (9 - (GameCanvas.menuScreen.owner.engineLevel
                            + GameCanvas.menuScreen.owner.handlingLevel + GameCanvas.menuScreen.owner.armorLevel)) / 100 + GameCanvas.score;
                }
            }
            GameScreen racer = currentRacer();
            // Career mode only records the race. Mode 2 marks it completed, pays the prize and
            // caps rating at 75. Mode 3 marks it completed.
            if (gameMode != 1) {
                if (gameMode != 2) {
                    if (gameMode == 3) {
                        racer.active4 = true;
                    }
                } else {
                    racer.active4 = true;
                    counter2 += racer.cellTier;
                    if (bulletCount > 75) {
                        bulletCount = 75;
                    }
                }
            } else {
                lastCareerRace = levelSlot;
            }
            gameState = state;
        } else if (state == 13 || state == 14) {
            GameCanvas.playSound(34, 71);
            gameState = state;
        }
        centerX = GameCanvas.getGameTime();
        GameCanvas.showCenteredText(GameCanvas.getText(messageId), messageX, ammo + (screenHeight >> 2), baseX, 7000);
        // Race types 0 and 1 leave the field as it is. Every other type parks the rivals, and type
        // 4 also parks the traffic.
        boolean simpleRace = getRaceType() == 1 || getRaceType() == 0;
        if (!simpleRace) {
            if (cellSprites != null) {
                for (int k = 0; k < cellSprites.length; k++) {
                    cellSprites[k].state = 1;
                    cellSprites[k].place(-15, -1, 0, false);
                }
            }
            if (getRaceType() == 4 && opponents != null) {
                for (int k = 0; k < opponents.length; k++) {
                    opponents[k].state = 1;
                    opponents[k].place(-15, -1, 0, false);
                }
            }
        }
    }

    /**
     * The checks are separate ifs, not else-ifs, so one call can run several blocks. 506 and 511
     * rewrite the command to 555, 563 turns into 562, and 524 and 545 call this method again.
     */
    public void runCommand(int command) {
        if (command == 501) {
            GameCanvas.setMode(6);
        }
        if (command == 502) {
            GameCanvas.leaveMode(3);
            GameCanvas.menuOpen = false;
        }
        if (command == 504) {
            GameCanvas.leaveMode(0);
            GameCanvas.refreshMenu();
        }
        if (command == 503) {
            GameCanvas.menuScreen.startGame();
            GameCanvas.leaveMode(0);
        }
        if (command == 548 || command == 549) {
            // Only 549, and only in state 12 or 13, leaves the race. Both commands then go to
            // state 10.
            if (command == 549 && gameState == 13 || command == 549 && gameState == 12) {
                GameCanvas.leaveMode(0);
                GameCanvas.menuScreen.leaveRace(false);
            }
            setState(10);
        }
        if (command == 505) {
            currentIndex = startIndex;
            bulletCount = GameCanvas.menuScreen.alpha;
            GameCanvas.setRunning(true);
            GameScreen player = GameCanvas.menuScreen;
            // activeValue still holds the previous command here, because it is overwritten only at
            // the end of this method.
            player.leaveRace(this.accelSpeed == 548 || flagMask == 5);
        }
        // 511 turns sound off and 506 turns it on. Both are then handled as 555.
        if (command == 506 || command == 511) {
            GameCanvas.soundEnabled = false;
            if (command == 506) {
                GameCanvas.soundEnabled = true;
                GameCanvas.playSound(0, 1, true);
            }
            command = 555;
            GameCanvas.storage.save();
        }
        // On first run this goes to state 531 with the option enabled. Otherwise it connects when
        // DemoConfig.mode is nonzero, and returns to state 0 when it is zero.
        if (command == 555) {
            if (!GameCanvas.firstRun) {
                if (DemoConfig.mode != 0) {
                    DemoConfig.connect();
                } else {
                    setState(0);
                }
            } else {
                demoMode = true;
                setState(531);
            }
        }
        if (command == 507) {
            // menuSelection must be 0 to 4 to pick one of these codes. With no profile slot (-1)
            // the mode changes, otherwise state 2 follows.
            String[] languages = {"EN", "DE", "ES", "FR", "IT"};
            GameCanvas.language = languages[mode];
            GameCanvas.loadLanguage(GameCanvas.language, GameCanvas.textTable);
            DemoConfig.setLanguage(GameCanvas.midlet, languages[mode]);
            GameCanvas.storage.save();
            if (GameCanvas.profileSlot == -1) {
                GameCanvas.setMode(7);
            } else {
                setState(2);
            }
        }
        if (command == 508) {
            GameCanvas.midlet.apply(GameCanvas.defaultSettings);
            setState(0);
            GameCanvas.refreshMenu();
            GameCanvas.settingsReset = true;
        }
        if (command == 531) {
            int lastDone = 0;
            gameMode = 1;
            // Last completed unlock entry before the first one not completed yet.
            for (int row = 0; row < stageTable.length; row++) {
                // Column 0 holds the row kind (0 is an entry, 3 a section marker). Column 2 is -1
                // for an unlock entry and 0 for a race, and column 3 indexes careerRaces. lastDone
                // stays 0 when no unlock entry is completed.
                if (stageTable[row][0] == 0 && stageTable[row][2] == -1) {
                    if (!adjacentCities[stageTable[row][3]].active4) {
                        break;
                    }
                    lastDone = row;
                }
            }
            // Section marker after it, else the nearest one at or before it.
            int marker = lastDone;
            while (marker < stageTable.length && stageTable[marker][0] != 3) {
                marker++;
            }
            if (marker >= stageTable.length) {
                marker = lastDone;
                // This can end at -1 when no marker precedes lastDone, which makes first 0.
                while (marker >= 0 && stageTable[marker][0] != 3) {
                    marker--;
                }
            }
            int first = marker + 1;
            int last = first;
            // last is the final row of the unbroken run of race rows after the marker. When the
            // run is empty, last stays equal to first.
            for (int row = first; row < stageTable.length && stageTable[row][0] == 0 && stageTable[row][2] == 0; row++) {
                last = row;
            }
            // Resume after the last finished career race when that lies inside the run. Example:
            // first 5, last 9, lastCareerRace 6 gives nextCareerRace 7.
            if (lastCareerRace + 1 > first && lastCareerRace + 1 <= last) {
                first = lastCareerRace + 1;
            }
            levelSlot = first;
            // The player and mode are created only when getLoadState() is 0. Otherwise the command
            // changes nothing else.
            if (getLoadState() == 0) {
                GameCanvas.menuScreen = new GameScreen(1, getTrackId());
                GameCanvas.pendingSkip = true;
                GameCanvas.setMode(2);
            }
        }
        if (command == 530) {
            gameMode = 2;
            setState(currentIndex == 0 && startIndex == 0 ? 526 : 18);
        }
        if (command == 550) {
            if (GameCanvas.showHelp) {
                setState(34);
                GameCanvas.showHelp = false;
            } else {
                setState(37);
            }
        }
        // This commits the pending option bought at the price of the selected item, sets rating to
        // 0, and clears the pending option to -1.
        if (command == 542) {
            counter2 -= baseVector[curAnim];
            bulletCount *= 0;
            curFrame = cellDensity;
            GameCanvas.selectedOption = cellDensity;
            cellDensity = -1;
            GameCanvas.storage.save();
            setState(37);
        }
        if (command == 543) {
            cellDensity = cellTimer;
            // The price comes from selectedItem, not menuItem. State 39 is used when money is
            // short, 38 otherwise.
            setState(baseVector[curAnim] > counter2 ? 39 : 38);
        }
        if (command == 540) {
            GameCanvas.prevPage();
            setState(36);
        }
        if (command == 541) {
            GameCanvas.nextPage();
            setState(35);
        }
        if (command == 538) {
            cellWeight = cellTimer;
            // Only an owned item can be made current. Choosing it clears purchasedOption to -1.
            if (flags3[cellWeight]) {
                curAnim = cellWeight;
                bonus2 = cellWeight;
                curFrame = -1;
                GameCanvas.storage.save();
                setState(36);
            }
        }
        if (command == 513) {
            if (GameCanvas.firstRun) {
                gameMode = 2;
                currentIndex = findNextSlot(0, true);
            }
            // When both apply, this second lookup overrides the first-run choice.
            if (flagMask == 0) {
                gameMode = 2;
                currentIndex = findNextSlot(cellTimer, true);
            }
            if (getLoadState() == 0) {
                GameCanvas.menuScreen = new GameScreen(2, getTrackId());
                GameCanvas.setMode(2);
            }
        }
        if (command == 523 || command == 525 || command == 526 || command == 528 || command == 529) {
            gameMode = 2;
            int race;
            if (command == 523) {
                // First race of the section not completed yet.
                race = -1;
                for (int row = startIndex + 1; row < stageTable.length; row++) {
                    // Scanning stops at the next section marker, so race stays -1 when every race
                    // in the section is completed.
                    if (stageTable[row][0] == 0 && stageTable[row][2] == 0) {
                        if (!adjacentCities[stageTable[row][3]].active4) {
                            race = row;
                            break;
                        }
                    } else if (stageTable[row][0] == 3) {
                        break;
                    }
                }
            } else if (command == 526) {
                race = findNextSlot(-1, false);
            } else if (command == 525) {
                race = findNextRace();
            } else if (command == 528) {
                // The selected race of the section.
                race = -1;
                // menuSelection counts from 0, so a selection of 2 picks the third race row of the
                // section.
                int wanted = mode + 1;
                int count = 0;
                for (int row = startIndex + 1; row < stageTable.length; row++) {
                    if (stageTable[row][0] == 0 && stageTable[row][2] == 0) {
                        if (++count == wanted) {
                            race = row;
                            break;
                        }
                    } else if (stageTable[row][0] == 3) {
                        break;
                    }
                }
            } else {
                race = getNthSectionIndex(mode + 1);
            }
            currentIndex = race;
            if (getLoadState() == 0) {
                GameCanvas.menuScreen = new GameScreen(2, getTrackId());
                lastRaceType = getRaceType();
                // The type is kept for command 546. The briefing shows for every type except 0 and
                // 1.
                GameCanvas.pendingSkip = lastRaceType != 1 && lastRaceType != 0;
                GameCanvas.setMode(2);
            } else if (getLoadState() != 1 && getLoadState() == 2) {
                setState(19);
            }
        }
        if (command == 524) {
            chosenIndex = mode;
            if (cheatActive) {
                setState(21);
            } else {
                runCommand(525);
            }
        }
        if (command == 545) {
            if (gameState == 12) {
                if (gameMode == 1) {
                    setState(28);
                } else if (gameMode == 3) {
                    setState(32);
                } else {
                    int raceType = getRaceType();
                    if (raceType == 2) {
                        setState(26);
                    } else if (raceType == 0 || raceType == 1) {
                        runCommand(546);
                    } else {
                        // State 27 is used only for the section start of the player's level, when
                        // the race count is not 15.
                        setState(currentIndex == findSectionStart(getPlayerLevel()) && getRaceCount() != 15 ? 27 : 546);
                    }
                }
            } else if (gameState == 13) {
                setState(gameMode != 3 ? 29 : 33);
            } else if (gameState == 14) {
                setState(currentRacer() != null && currentRacer().camX == 6 ? 31 : 30);
            } else {
                switch (gameMode) {
                    case 1:
                        setState(0);
                        break;
                    case 2:
                        setState(18);
                        break;
                    case 3:
                        setState(22);
                        break;
                    default:
                        break;
                }
            }
        }
        // After a mode 2 win, a following level is offered first (state 19). Failing that, types 3
        // to 6 offer the choice screen, then the next race, then state 18.
        if (command == 546) {
            switch (gameMode) {
                case 1:
                    setState(0);
                    break;
                case 2:
                    if (gameState == 12) {
                        if (nextLevelIndex() == -1) {
                            if (lastRaceType != 3 && lastRaceType != 5 && lastRaceType != 4 && lastRaceType != 6) {
                                setState(18);
                            } else if (cheatActive) {
                                setState(21);
                            } else if (findNextRace() != -1) {
                                setState(525);
                            } else {
                                setState(18);
                            }
                        } else {
                            currentIndex = nextLevelIndex();
                            setState(19);
                        }
                    } else if (currentIndex == 0 && startIndex == 0) {
                        setState(0);
                    } else {
                        setState(18);
                    }
                    break;
                case 3:
                    setState(22);
                    break;
                default:
                    break;
            }
        }
        if (command == 527) {
            setState(35);
        }
        // Categories 0 and 1 always take their first entry. 536 skips the lookup and keeps the
        // previous selectedChallenge, but still sets mode 3 and loads.
        if (command == 532 || command == 533 || command == 534 || command == 535 || command == 536) {
            gameMode = 3;
            lookup: {
                int category;
                int wanted;
                switch (command) {
                    case 532:
                        category = 0;
                        wanted = 1;
                        break;
                    case 533:
                        wanted = 1;
                        category = 1;
                        break;
                    case 534:
                        category = 2;
                        wanted = mode + 1;
                        break;
                    case 535:
                        category = 3;
                        wanted = mode + 1;
                        break;
                    default:
                        break lookup;
                }
                int found = -1;
                int count = 0;
                for (int row = currentIndex2 + 1; row < lapLayout.length; row++) {
                    if (lapLayout[row][0] == 0 && lapLayout[row][2] == category) {
                        if (++count == wanted) {
                            found = row;
                            break;
                        }
                    } else if (lapLayout[row][0] == 3) {
                        break;
                    }
                }
                mapIndex = found;
            }
            if (getLoadState() == 0) {
                GameCanvas.menuScreen = new GameScreen(3, getTrackId());
                GameCanvas.pendingSkip = true;
                GameCanvas.setMode(2);
            }
        }
        // Only best results are cleared here; completion flags stay.
        if (command == 547) {
            for (int k = 0; k < cityRefs.length; k++) {
                if (cityRefs[k] != null) {
                    cityRefs[k].bestTime2 = 0;
                }
            }
            GameCanvas.storage.save();
            setState(25);
        }
        if (command == 509) {
            // Reset all progress.
            for (int k = 0; k < adjacentCities.length; k++) {
                if (adjacentCities[k] != null) {
                    adjacentCities[k].active4 = false;
                }
            }
            currentIndex = 0;
            startIndex = 0;
            counter2 = 0;
            bulletCount = 0;
            highestUnlocked = 0;
            bonus2 = 0;
            curAnim = 0;
            // -1 means no option has been bought.
            curFrame = -1;
            for (int k = 0; k < flags3.length; k++) {
                flags3[k] = false;
            }
            for (int k = 0; k < cityRefs.length; k++) {
                cityRefs[k].active4 = false;
                cityRefs[k].bestTime2 = 0;
            }
            mapIndex = 0;
            currentIndex2 = 0;
            cheatActive = false;
            GameCanvas.storage.save();
            setState(0);
        }
        if (command == 552) {
            DemoConfig.browse();
        }
        if (command == 557) {
            DemoConfig.cancel();
        }
        if (command == 556) {
            demoMode = true;
            setState(0);
        }
        if (command == 553) {
            demoMode = false;
            setState(0);
        }
        if (command == 554) {
            baseValue = mode;
            DemoConfig.select(baseValue);
        }
        if (command == 559) {
            DemoConfig.refresh();
        }
        if (command == 560) {
            DemoConfig.submit();
        }
        if (command == 564) {
            setState(DemoConfig.mode == 2 ? 48 : 55);
        }
        if (command == 561) {
            DemoConfig.download();
        }
        int next;
        // 563 commits the pending service index, saves, and then returns like 562.
        if (command == 563) {
            DemoConfig.activeIndex = DemoConfig.pendingIndex;
            DemoConfig.dirty = true;
            next = 562;
            GameCanvas.storage.save();
        } else {
            next = command;
        }
        if (next == 562) {
            setState(GameCanvas.pendingMode);
        }
        if (next == 565) {
            GameCanvas.leaveMode(0);
        }
        if (next == 522) {
            setState(GameCanvas.backState);
        }
        // This records the rewritten command, so 506 and 511 are stored as 555. The 505 branch
        // reads this value on a later call.
        this.accelSpeed = command;
    }

    /**
     * nth counts from 1 among the entries of the given category after challengeStart. The search
     * stops at the next section marker, and the result is false when no such entry exists.
     */
    public static boolean isChallengeDone(int nth, int category) {
        int count = 0;
        for (int row = currentIndex2 + 1; row < lapLayout.length; row++) {
            if (lapLayout[row][0] == 0 && lapLayout[row][2] == category) {
                if (++count == nth) {
                    return cityRefs[lapLayout[row][3]].active4;
                }
            } else if (lapLayout[row][0] == 3) {
                return false;
            }
        }
        return false;
    }

    /**
     * This uses the same search as isChallengeDone and returns -1 when no entry is found.
     */
    public static int getChallengeResult(int nth, int category) {
        int count = 0;
        for (int row = currentIndex2 + 1; row < lapLayout.length; row++) {
            if (lapLayout[row][0] == 0 && lapLayout[row][2] == category) {
                if (++count == nth) {
                    return cityRefs[lapLayout[row][3]].bestTime2;
                }
            } else if (lapLayout[row][0] == 3) {
                return -1;
            }
        }
        return -1;
    }
}
