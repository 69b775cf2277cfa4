package unnamed;
import javax.microedition.lcdui.Image;

// Key handling during a race, the end-of-race bookkeeping and the menu command dispatch of the
// race and menu flow, plus two lookups over the challenge table.
public class GameScreen {
    private static final String[] TRACK_RESOURCES = {"la", "la_spr", "santafe", "santafe_spr", "batonrouge", "batonrouge_spr",
            "miami", "miami_spr"};
    public static final int[] sharedValues;
    public static final boolean[] ownedItems;
    public static final int[][] careerTable;
    public static final int[][] secondaryTable;
    public static final int[][] positionTable;
    public static final int[][] pathTable;
    public static final int[][] layoutTable;
    public static final int[][] challengeTable;
    private static GameScreen cachedScreen;
    private static int lastRaceType;
    private static GameScreen[] screens;
    private static int[] workValues;
    private static int[] indexBuffer;
    private static int[] rowBuffer;
    private static int[] columnBuffer;
    public static boolean optionEnabled;
    public static int messageHeight;
    public static int raceFlags;
    public static int selectedRace;
    public static boolean choiceAvailable;
    public static boolean statusFlag;
    public static boolean specialStarted;
    public static boolean freeCamera;
    public static GameScreen activeScreen;
    public static int selectedChallenge;
    public static Image image;
    public static int messageX;
    public static int counter;
    public static int money;
    public static int challengeStart;
    public static GameScreen[] careerRaces;
    public static boolean careerStarted;
    public static int raceState;
    public static boolean raceStarted;
    public static int currentItem;
    public static GameScreen[] challenges;
    public static int messageWidth;
    public static int finishTime;
    public static int messageY;
    public static int[] values;
    public static int rating;
    public static int extraValue;
    public static int gameMode;
    public static int nextCareerRace;
    public static int selectedItem;
    public static int chosenIndex;
    public static int lastCareerRace;
    public static int purchasedOption;
    public static int raceStartTime;
    public static int sectionStart;
    public static int viewMode;
    public static int cameraX;
    public static int cameraY;
    private short spriteId;
    private byte[] rawData;
    private boolean enabledFlag;
    private GameScreen[] children;
    private byte[] stateData;
    public int startRating;
    public int groupId;
    public Vehicle vehicle;
    public boolean completed;
    public int menuKind;
    public int bestResult;
    public short shortId;
    public int endReason;
    public short[] frames;
    public byte[] extraData;
    public int chosenSetting;
    public int pendingOption;
    public int highlightedItem;
    public int activeValue;
    public int menuItem;
    public int boostedSpeed;
    public int nitroCount;
    public boolean nitroActive;
    public boolean nitroFinished;
    public int nitroStartTime;
    public int prizeMoney;
    public Entity[] traffic;
    public Entity[] rivals;
    public int extraIndex;
    public int menuSelection;
    public int[] prices;

    public void handleKeys() {
        // States 12, 13 and 14 are the endings set by endRace. Key 1 leaves the race. Key 2 moves
        // on to state 15, except after a win in mode 2, where it is ignored. Both return, so key 1
        // never also reaches the pause toggle below.
        if (raceState == 12 || raceState == 13 || raceState == 14) {
            if (Engine.wasPressed(1)) {
                leaveRace(false);
                return;
            }
            if (Engine.wasPressed(2)) {
                if (gameMode == 2 && raceState == 12) {
                    return;
                }
                raceState = 15;
                return;
            }
        }
        // State 9 shows scrollable text. Key 6 scrolls down while the offset is below textHeight -
        // 98, and key 5 scrolls up while it is above 0. Key 1 sets the started flag for the mode
        // (career, special race type 2, or other race) and moves to state 10.
        if (raceState == 9) {
            if (Engine.wasPressed(6) && Engine.scrollEnabled && Engine.textHeight - 100 + 2 > Engine.scrollOffset) {
                Engine.scrollOffset++;
            }
            if (Engine.wasPressed(5) && Engine.scrollEnabled && Engine.scrollOffset > 0) {
                Engine.scrollOffset--;
            }
            if (Engine.wasPressed(1)) {
                Engine.playSound(42, 1000);
                Engine.clearKeys();
                if (gameMode != 1) {
                    if (getRaceType() == 2) {
                        specialStarted = true;
                    } else {
                        raceStarted = true;
                    }
                } else {
                    careerStarted = true;
                }
                raceState = 10;
                return;
            }
        }
        // Key 1 resumes the game if it is paused. Otherwise it only requests a pause, which takes
        // effect elsewhere.
        if (Engine.wasPressed(1)) {
            if (Engine.isPaused()) {
                Engine.playSound(42, 1000);
                Engine.clearKeys();
                Engine.setRunning(true);
            } else {
                Engine.pauseRequested = true;
            }
        }
        // Driving input is read only in state 11, or in state 1 with view mode 3.
        if (raceState == 11 || (raceState == 1 && viewMode == 3)) {
            int delta = Engine.frameTime();
            if (!freeCamera) {
                if (Engine.isDown(6)) {
                    vehicle.accelerate(delta);
                }
                if (Engine.isHeld(3)) {
                    vehicle.steerLeft(delta);
                }
                if (Engine.isHeld(4)) {
                    vehicle.steerRight(delta);
                }
                if (Engine.isDown(5)) {
                    vehicle.brake(delta, true);
                }
                if (Engine.wasPressed(7)) {
                    // Nitro: uses one charge and raises the speed by 40%, or 50% with flag 0x80.
                    GameScreen car = vehicle;
                    boolean fired;
                    // A boost needs a charge left and no boost already running. The sound plays
                    // only when one fires. Example: activeValue 200 gives boostedSpeed 280, or 300
                    // with flag 0x80.
                    if (car.nitroCount >= 1 && !car.nitroActive) {
                        car.nitroCount--;
                        car.nitroActive = true;
                        car.nitroFinished = false;
                        car.nitroStartTime = Engine.currentTime();
                        int boostPercent = (raceFlags & 0x80) != 0 ? 50 : 40;
                        fired = true;
                        car.boostedSpeed = car.activeValue * (100 + boostPercent) / 100;
                    } else {
                        fired = false;
                    }
                    if (fired) {
                        Engine.playEffect(4, 66, false);
                    }
                }
            } else {
                // Free camera: the keys move the view instead of the car.
                int step = 5 * delta / 50;
                // The step is delta / 10 in whole units. A 50 ms frame moves 5, and a frame under
                // 10 ms does not move the camera. Key 6 raises Y and key 5 lowers it, mirroring
                // accelerate and brake.
                if (Engine.isDown(6)) {
                    cameraY += step;
                }
                if (Engine.isHeld(3)) {
                    cameraX -= step;
                }
                if (Engine.isHeld(4)) {
                    cameraX += step;
                }
                if (Engine.isDown(5)) {
                    cameraY -= step;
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
            Engine.playSound(34, gameMode != 2 ? 71 : 1000);
            // The time bonus applies only with flag 0x80 clear. The low four bits of raceFlags
            // hold the level 1 to 5, which indexes parTimes. Example: level 1, finished in 100000,
            // upgrade levels summing to 3, gives (120000 - 100000) * 6 / 100 = 1200 points.
            if ((raceFlags & 0x80) == 0) {
                // Par times per level; finishing under par adds to the score.
                int[] parTimes = {120000, 240000, 480000, 960000, 1920000};
                int level = (raceFlags & 0xf) - 1;
                int elapsed = Engine.currentTime() - raceStartTime;
                if (elapsed <= parTimes[level]) {
                    Engine.score = (parTimes[level] - elapsed) * (9 - (Engine.player.vehicle.engineLevel
                            + Engine.player.vehicle.handlingLevel + Engine.player.vehicle.armorLevel)) / 100 + Engine.score;
                }
            }
            GameScreen racer = currentRacer();
            // Career mode only records the race. Mode 2 marks it completed, pays the prize and
            // caps rating at 75. Mode 3 marks it completed.
            if (gameMode != 1) {
                if (gameMode != 2) {
                    if (gameMode == 3) {
                        racer.completed = true;
                    }
                } else {
                    racer.completed = true;
                    money += racer.prizeMoney;
                    if (rating > 75) {
                        rating = 75;
                    }
                }
            } else {
                lastCareerRace = nextCareerRace;
            }
            raceState = state;
        } else if (state == 13 || state == 14) {
            Engine.playSound(34, 71);
            raceState = state;
        }
        finishTime = Engine.currentTime();
        Engine.showMessage(Engine.text(messageId), messageX, messageY + (messageHeight >> 2), messageWidth, 7000);
        // Race types 0 and 1 leave the field as it is. Every other type parks the rivals, and type
        // 4 also parks the traffic.
        boolean simpleRace = getRaceType() == 1 || getRaceType() == 0;
        if (!simpleRace) {
            if (rivals != null) {
                for (int k = 0; k < rivals.length; k++) {
                    rivals[k].state = 1;
                    rivals[k].place(-15, -1, 0, false);
                }
            }
            if (getRaceType() == 4 && traffic != null) {
                for (int k = 0; k < traffic.length; k++) {
                    traffic[k].state = 1;
                    traffic[k].place(-15, -1, 0, false);
                }
            }
        }
    }

    /**
     * The checks are separate ifs, not else-ifs, so one call can run several blocks. 506 and 511
     * rewrite the command to 555, 563 turns into 562, and 524 and 545 call this method again.
     */
    public void handleCommand(int command) {
        if (command == 501) {
            Engine.setMode(6);
        }
        if (command == 502) {
            Engine.setScreen(3);
            Engine.menuOpen = false;
        }
        if (command == 504) {
            Engine.setScreen(0);
            Engine.refreshMenu();
        }
        if (command == 503) {
            Engine.player.startGame();
            Engine.setScreen(0);
        }
        if (command == 548 || command == 549) {
            // Only 549, and only in state 12 or 13, leaves the race. Both commands then go to
            // state 10.
            if (command == 549 && raceState == 13 || command == 549 && raceState == 12) {
                Engine.setScreen(0);
                Engine.player.leaveRace(false);
            }
            setState(10);
        }
        if (command == 505) {
            selectedRace = sectionStart;
            rating = Engine.player.startRating;
            Engine.setRunning(true);
            GameScreen player = Engine.player;
            // activeValue still holds the previous command here, because it is overwritten only at
            // the end of this method.
            player.leaveRace(this.activeValue == 548 || menuKind == 5);
        }
        // 511 turns sound off and 506 turns it on. Both are then handled as 555.
        if (command == 506 || command == 511) {
            Engine.soundEnabled = false;
            if (command == 506) {
                Engine.soundEnabled = true;
                Engine.playEffect(0, 1, true);
            }
            command = 555;
            Engine.storage.save();
        }
        // On first run this goes to state 531 with the option enabled. Otherwise it connects when
        // Services.state is nonzero, and returns to state 0 when it is zero.
        if (command == 555) {
            if (!Engine.firstRun) {
                if (Services.state != 0) {
                    Services.connect();
                } else {
                    setState(0);
                }
            } else {
                optionEnabled = true;
                setState(531);
            }
        }
        if (command == 507) {
            // menuSelection must be 0 to 4 to pick one of these codes. With no profile slot (-1)
            // the mode changes, otherwise state 2 follows.
            String[] languages = {"EN", "DE", "ES", "FR", "IT"};
            Engine.language = languages[menuSelection];
            Engine.loadLanguage(Engine.language, Engine.textTable);
            Services.setLanguage(Engine.settings, languages[menuSelection]);
            Engine.storage.save();
            if (Engine.profileSlot == -1) {
                Engine.setMode(7);
            } else {
                setState(2);
            }
        }
        if (command == 508) {
            Engine.settings.apply(Engine.defaultSettings);
            setState(0);
            Engine.refreshMenu();
            Engine.settingsReset = true;
        }
        if (command == 531) {
            int lastDone = 0;
            gameMode = 1;
            // Last completed unlock entry before the first one not completed yet.
            for (int row = 0; row < careerTable.length; row++) {
                // Column 0 holds the row kind (0 is an entry, 3 a section marker). Column 2 is -1
                // for an unlock entry and 0 for a race, and column 3 indexes careerRaces. lastDone
                // stays 0 when no unlock entry is completed.
                if (careerTable[row][0] == 0 && careerTable[row][2] == -1) {
                    if (!careerRaces[careerTable[row][3]].completed) {
                        break;
                    }
                    lastDone = row;
                }
            }
            // Section marker after it, else the nearest one at or before it.
            int marker = lastDone;
            while (marker < careerTable.length && careerTable[marker][0] != 3) {
                marker++;
            }
            if (marker >= careerTable.length) {
                marker = lastDone;
                // This can end at -1 when no marker precedes lastDone, which makes first 0.
                while (marker >= 0 && careerTable[marker][0] != 3) {
                    marker--;
                }
            }
            int first = marker + 1;
            int last = first;
            // last is the final row of the unbroken run of race rows after the marker. When the
            // run is empty, last stays equal to first.
            for (int row = first; row < careerTable.length && careerTable[row][0] == 0 && careerTable[row][2] == 0; row++) {
                last = row;
            }
            // Resume after the last finished career race when that lies inside the run. Example:
            // first 5, last 9, lastCareerRace 6 gives nextCareerRace 7.
            if (lastCareerRace + 1 > first && lastCareerRace + 1 <= last) {
                first = lastCareerRace + 1;
            }
            nextCareerRace = first;
            // The player and mode are created only when getLoadState() is 0. Otherwise the command
            // changes nothing else.
            if (getLoadState() == 0) {
                Engine.player = new GameScreen(1, getTrackId());
                Engine.showBriefing = true;
                Engine.setMode(2);
            }
        }
        if (command == 530) {
            gameMode = 2;
            setState(selectedRace == 0 && sectionStart == 0 ? 526 : 18);
        }
        if (command == 550) {
            if (Engine.showHelp) {
                setState(34);
                Engine.showHelp = false;
            } else {
                setState(37);
            }
        }
        // This commits the pending option bought at the price of the selected item, sets rating to
        // 0, and clears the pending option to -1.
        if (command == 542) {
            money -= prices[selectedItem];
            rating *= 0;
            purchasedOption = pendingOption;
            Engine.selectedOption = pendingOption;
            pendingOption = -1;
            Engine.storage.save();
            setState(37);
        }
        if (command == 543) {
            pendingOption = menuItem;
            // The price comes from selectedItem, not menuItem. State 39 is used when money is
            // short, 38 otherwise.
            setState(prices[selectedItem] > money ? 39 : 38);
        }
        if (command == 540) {
            Engine.prevPage();
            setState(36);
        }
        if (command == 541) {
            Engine.nextPage();
            setState(35);
        }
        if (command == 538) {
            highlightedItem = menuItem;
            // Only an owned item can be made current. Choosing it clears purchasedOption to -1.
            if (ownedItems[highlightedItem]) {
                selectedItem = highlightedItem;
                currentItem = highlightedItem;
                purchasedOption = -1;
                Engine.storage.save();
                setState(36);
            }
        }
        if (command == 513) {
            if (Engine.firstRun) {
                gameMode = 2;
                selectedRace = findNextSlot(0, true);
            }
            // When both apply, this second lookup overrides the first-run choice.
            if (menuKind == 0) {
                gameMode = 2;
                selectedRace = findNextSlot(menuItem, true);
            }
            if (getLoadState() == 0) {
                Engine.player = new GameScreen(2, getTrackId());
                Engine.setMode(2);
            }
        }
        if (command == 523 || command == 525 || command == 526 || command == 528 || command == 529) {
            gameMode = 2;
            int race;
            if (command == 523) {
                // First race of the section not completed yet.
                race = -1;
                for (int row = sectionStart + 1; row < careerTable.length; row++) {
                    // Scanning stops at the next section marker, so race stays -1 when every race
                    // in the section is completed.
                    if (careerTable[row][0] == 0 && careerTable[row][2] == 0) {
                        if (!careerRaces[careerTable[row][3]].completed) {
                            race = row;
                            break;
                        }
                    } else if (careerTable[row][0] == 3) {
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
                int wanted = menuSelection + 1;
                int count = 0;
                for (int row = sectionStart + 1; row < careerTable.length; row++) {
                    if (careerTable[row][0] == 0 && careerTable[row][2] == 0) {
                        if (++count == wanted) {
                            race = row;
                            break;
                        }
                    } else if (careerTable[row][0] == 3) {
                        break;
                    }
                }
            } else {
                race = getNthSectionIndex(menuSelection + 1);
            }
            selectedRace = race;
            if (getLoadState() == 0) {
                Engine.player = new GameScreen(2, getTrackId());
                lastRaceType = getRaceType();
                // The type is kept for command 546. The briefing shows for every type except 0 and
                // 1.
                Engine.showBriefing = lastRaceType != 1 && lastRaceType != 0;
                Engine.setMode(2);
            } else if (getLoadState() != 1 && getLoadState() == 2) {
                setState(19);
            }
        }
        if (command == 524) {
            chosenIndex = menuSelection;
            if (choiceAvailable) {
                setState(21);
            } else {
                handleCommand(525);
            }
        }
        if (command == 545) {
            if (raceState == 12) {
                if (gameMode == 1) {
                    setState(28);
                } else if (gameMode == 3) {
                    setState(32);
                } else {
                    int raceType = getRaceType();
                    if (raceType == 2) {
                        setState(26);
                    } else if (raceType == 0 || raceType == 1) {
                        handleCommand(546);
                    } else {
                        // State 27 is used only for the section start of the player's level, when
                        // the race count is not 15.
                        setState(selectedRace == findSectionStart(getPlayerLevel()) && getRaceCount() != 15 ? 27 : 546);
                    }
                }
            } else if (raceState == 13) {
                setState(gameMode != 3 ? 29 : 33);
            } else if (raceState == 14) {
                setState(currentRacer() != null && currentRacer().endReason == 6 ? 31 : 30);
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
                    if (raceState == 12) {
                        if (nextLevelIndex() == -1) {
                            if (lastRaceType != 3 && lastRaceType != 5 && lastRaceType != 4 && lastRaceType != 6) {
                                setState(18);
                            } else if (choiceAvailable) {
                                setState(21);
                            } else if (findNextRace() != -1) {
                                setState(525);
                            } else {
                                setState(18);
                            }
                        } else {
                            selectedRace = nextLevelIndex();
                            setState(19);
                        }
                    } else if (selectedRace == 0 && sectionStart == 0) {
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
                        wanted = menuSelection + 1;
                        break;
                    case 535:
                        category = 3;
                        wanted = menuSelection + 1;
                        break;
                    default:
                        break lookup;
                }
                int found = -1;
                int count = 0;
                for (int row = challengeStart + 1; row < challengeTable.length; row++) {
                    if (challengeTable[row][0] == 0 && challengeTable[row][2] == category) {
                        if (++count == wanted) {
                            found = row;
                            break;
                        }
                    } else if (challengeTable[row][0] == 3) {
                        break;
                    }
                }
                selectedChallenge = found;
            }
            if (getLoadState() == 0) {
                Engine.player = new GameScreen(3, getTrackId());
                Engine.showBriefing = true;
                Engine.setMode(2);
            }
        }
        // Only best results are cleared here; completion flags stay.
        if (command == 547) {
            for (int k = 0; k < challenges.length; k++) {
                if (challenges[k] != null) {
                    challenges[k].bestResult = 0;
                }
            }
            Engine.storage.save();
            setState(25);
        }
        if (command == 509) {
            // Reset all progress.
            for (int k = 0; k < careerRaces.length; k++) {
                if (careerRaces[k] != null) {
                    careerRaces[k].completed = false;
                }
            }
            selectedRace = 0;
            sectionStart = 0;
            money = 0;
            rating = 0;
            viewMode = 0;
            currentItem = 0;
            selectedItem = 0;
            // -1 means no option has been bought.
            purchasedOption = -1;
            for (int k = 0; k < ownedItems.length; k++) {
                ownedItems[k] = false;
            }
            for (int k = 0; k < challenges.length; k++) {
                challenges[k].completed = false;
                challenges[k].bestResult = 0;
            }
            selectedChallenge = 0;
            challengeStart = 0;
            choiceAvailable = false;
            Engine.storage.save();
            setState(0);
        }
        if (command == 552) {
            Services.browse();
        }
        if (command == 557) {
            Services.cancel();
        }
        if (command == 556) {
            optionEnabled = true;
            setState(0);
        }
        if (command == 553) {
            optionEnabled = false;
            setState(0);
        }
        if (command == 554) {
            chosenSetting = menuSelection;
            Services.select(chosenSetting);
        }
        if (command == 559) {
            Services.refresh();
        }
        if (command == 560) {
            Services.submit();
        }
        if (command == 564) {
            setState(Services.state == 2 ? 48 : 55);
        }
        if (command == 561) {
            Services.download();
        }
        int next;
        // 563 commits the pending service index, saves, and then returns like 562.
        if (command == 563) {
            Services.activeIndex = Services.pendingIndex;
            Services.dirty = true;
            next = 562;
            Engine.storage.save();
        } else {
            next = command;
        }
        if (next == 562) {
            setState(Engine.returnState);
        }
        if (next == 565) {
            Engine.setScreen(0);
        }
        if (next == 522) {
            setState(Engine.backState);
        }
        // This records the rewritten command, so 506 and 511 are stored as 555. The 505 branch
        // reads this value on a later call.
        this.activeValue = command;
    }

    /**
     * nth counts from 1 among the entries of the given category after challengeStart. The search
     * stops at the next section marker, and the result is false when no such entry exists.
     */
    public static boolean isChallengeDone(int nth, int category) {
        int count = 0;
        for (int row = challengeStart + 1; row < challengeTable.length; row++) {
            if (challengeTable[row][0] == 0 && challengeTable[row][2] == category) {
                if (++count == nth) {
                    return challenges[challengeTable[row][3]].completed;
                }
            } else if (challengeTable[row][0] == 3) {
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
        for (int row = challengeStart + 1; row < challengeTable.length; row++) {
            if (challengeTable[row][0] == 0 && challengeTable[row][2] == category) {
                if (++count == nth) {
                    return challenges[challengeTable[row][3]].bestResult;
                }
            } else if (challengeTable[row][0] == 3) {
                return -1;
            }
        }
        return -1;
    }
}
