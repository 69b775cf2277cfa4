package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen
   {
    /**
     * Names come in pairs: a location name followed by its "_spr" name.
     */

    /**
     * Рисует следы шин, дым и сам спрайт, если он виден на экране.
     */
    public void paintWithEffects(Graphics graphics)
       {
        // The position is taken before the effects are drawn and is used only for the sprite at
        // the end.
        int[] screenPos = toScreen(getPositionX(), getPositionY());
        if( active2 && dirty )
           {
            int i = 0;
            // The clip is reset to the full screen so skid lines are not cut by an earlier clip.
            GameCanvas.setClipRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Only the pairs (0,1), (2,3) … (18,19) are joined, so the ring needs at least 20
            // entries. A pair is drawn only while its even slot is flagged in fadingOut.
            for( ; i < 19; i += 2 )
               {
                if( fadingOut[i] )
                   {
                    graphics.setColor(colorTable[i][0], colorTable[i][1], colorTable[i][2]);
                    for( int wheel = 0; wheel < 2; wheel++ )
                       {
                        if( fadingOut[i] )
                           {
                            graphics.drawLine(toScreenX(leftSkid[i][wheel]), toScreenY(pairsB[i][wheel]), toScreenX(leftSkid[i + 1][wheel]), toScreenY(pairsB[i + 1][wheel]));
                           }
                       }
                   }
               }
            // последний отрезок следа тянется от колёс до предыдущей точки
            if( dirty && GameCanvas.getFrameCount() - bonusC < 3 )
               {
                // The skid points form a 20-slot ring. gateCount is one past the newest slot, so a
                // gateCount of 0 wraps to slot 19.
                int previous = gateCount - 1;
                if( previous < 0 )
                   {
                    previous += 20;
                   }
                int[] bodyPoints = this.baseVector;
                int fromX1 = toScreenX(bodyPoints[10]);
                int fromY1 = toScreenY(bodyPoints[11]);
                int fromX2 = toScreenX(bodyPoints[8]);
                int fromY2 = toScreenY(bodyPoints[9]);
                int toX1 = toScreenX(leftSkid[previous][0]);
                int toY1 = toScreenY(pairsB[previous][0]);
                int toX2 = toScreenX(leftSkid[previous][1]);
                int toY2 = toScreenY(pairsB[previous][1]);
                int blue;
                int red;
                int green;
                // Only fade stages 1, 2 and 4 have a colour. Any other stage draws no link.
                switch( fadeStage[previous] )
                   {
                    case 1:
                        blue = 0;
                        red = 0;
                        green = 0;
                        graphics.setColor(red, green, blue);
                        graphics.drawLine(fromX1, fromY1, toX1, toY1);
                        graphics.drawLine(fromX2, fromY2, toX2, toY2);
                        break;
                    case 2:
                        blue = 121;
                        green = 150;
                        red = 162;
                        graphics.setColor(red, green, blue);
                        graphics.drawLine(fromX1, fromY1, toX1, toY1);
                        graphics.drawLine(fromX2, fromY2, toX2, toY2);
                        break;
                    case 4:
                        green = 180;
                        blue = 100;
                        red = 255;
                        graphics.setColor(red, green, blue);
                        graphics.drawLine(fromX1, fromY1, toX1, toY1);
                        graphics.drawLine(fromX2, fromY2, toX2, toY2);
                        break;
                    default:
                        break;
                   }
               }
           }
        if( activeScreen != null && allSprites != null && enabled )
           {
            int rearX = this.baseVector[6];
            int rearY = this.baseVector[7];
            int frontX = this.baseVector[4];
            int frontY = this.baseVector[5];
            int[] direction = new int[2];
            direction[0] = this.baseVector[0] - this.baseVector[6];
            direction[1] = this.baseVector[1] - this.baseVector[7];
            FixedMath.normalize(direction);
            // Smoke spawns at two points: one quarter and three quarters of the way from the point
            // at indices 6/7 toward the point at 4/5. With rearX 100 and frontX 20 these are 80
            // and 40. Integer division truncates toward zero.
            int smokeX1 = toScreenX(rearX - (rearX - frontX) / 4);
            int smokeY1 = toScreenY(rearY - (rearY - frontY) / 4);
            int smokeX2 = toScreenX(rearX - (rearX - frontX) * 3 / 4);
            int smokeY2 = toScreenY(rearY - (rearY - frontY) * 3 / 4);
            for( int k = 0; k < allSprites.length; k++ )
               {
                // Each puff k sits k half-frames behind the spawn point, against the direction.
                // Dividing by 256 takes the normalized direction as fixed point with 256 as one
                // unit. With a 16-pixel frame and k = 2 the offset is 16 pixels along the
                // direction. The same sprite object is placed and drawn twice per k.
                allSprites[k].setPosition(smokeX1 - direction[0] * (k * activeScreen.getFrameWidth(1) / 2) / 256, smokeY1 - direction[1] * (k * activeScreen.getFrameHeight(1) / 2) / 256);
                allSprites[k].drawFrame(graphics);
                allSprites[k].setPosition(smokeX2 - direction[0] * (k * activeScreen.getFrameWidth(1) / 2) / 256, smokeY2 - direction[1] * (k * activeScreen.getFrameHeight(1) / 2) / 256);
                allSprites[k].drawFrame(graphics);
               }
           }
        // offscreen is updated on every paint. The sprite itself is drawn only when visible.
        if( isVisible() )
           {
            airborne = false;
            drawSprite(graphics, screenPos[0], screenPos[1]);
            return;
           }
        airborne = true;
       }

    /**
     * Собирает текст текущего меню и разбивает его на строки.
     */
    public synchronized void buildMessage()
       {
        // Labels are cleared first so that a missing or empty text leaves no stale lines. An empty
        // text returns here with boostedHp unchanged.
        cellLabels = null;

        String message = GameCanvas.getText( getFrameLimit(-1) );
        if( message != null )
           {
            if( message.length() == 0 )
               {
                return;
               }
            if( contactCount == 49)
               {
                // The appended text is item `speed` of menu 48 in HighScores mode 2, or of menu 55
                // otherwise.
                message += "\n\n" + GameCanvas.getText(getFrameY(DemoConfig.mode != 2 ? 55 : 48, speed)) + "\n\n" + GameCanvas.getText(152);
               }
            if( contactCount== 59 )
               {
                message += "\n\n";
                
                // Menu 59 lists the score entries separated by commas, or shows text 146 when
                // there are none.
                int count = DemoConfig.entries.size();
                if(count == 0 )
                   {
                    message += ""+GameCanvas.getText(146);
                   }
                else
                   {
                    for( int k = 0; k < count; k++ )
                       {
                        message += ""+DemoConfig.entries.elementAt(k);
                        if( k < count - 1 )
                           {
                            message += ",";
                           }
                       }
                   }
               }
            if( contactCount == 53 || contactCount == 57)
               {
                GameCanvas.screenWidth -= 0;
               }
            cellLabels = GameCanvas.wrapText(message, 5, GameCanvas.screenWidth);
            if( contactCount == 53 || contactCount == 57)
               {
                GameCanvas.screenWidth += 0;
               }
            // boostedHp is the number of scroll positions: 1, plus one per line beyond the visible
            // cellWeight. With 12 lines and cellWeight 8 it is 5, giving offsets 0–4.
            // handleMenuInput clamps scrollOffset to it.
            this.boostedHp = 1;
            if( cellLabels.length > cellWeight)
               {
                this.boostedHp = cellLabels.length - cellWeight + 1;
               }
           }
       }

    /**
     * Обрабатывает нажатия клавиш в текущем меню.
     */
    public void handleMenuInput()
       {
        int step = 0;
        if( contactCount != -1 )
           {
            if( cellTier > 0 && !hasFrameFlag(-1, 32) )
               {
                boolean upPressed;
                int downKey;
                // Flag 4096 moves focus with keys 3/4 instead of 5/6. Flag 32 or an empty menu
                // disables focus movement.
                if( !hasFrameFlag(-1, 4096) )
                   {
                    upPressed = GameCanvas.takeKey(5);
                    downKey = 6;
                   }
                else
                   {
                    upPressed = GameCanvas.takeKey(3);
                    downKey = 4;
                   }
                boolean downPressed = GameCanvas.takeKey(downKey);
                boolean reversed = hasFrameFlag(-1, 8);
                int wrap;
                if( hasFrameFlag(-1, 16) )
                   {
                    wrap = 0;
                   }
                else
                   {
                    wrap = 1;
                   }
                int newFocus;
                // Flag 8 swaps the meaning of the two keys. Flag 16 clamps focus at the ends
                // instead of wrapping, so pressing up on item 0 stays on 0.
                if( !reversed && upPressed || reversed && downPressed )
                   {
                    this.linkPercent--;
                    if( this.linkPercent < 0 )
                       {
                        if( wrap == 0 )
                           {
                            newFocus = 0;
                           }
                        else
                           {
                            newFocus = cellTier - 1;
                           }
                        this.linkPercent = newFocus;
                       }
                   }
                else if( !reversed && downPressed || reversed && upPressed )
                   {
                    this.linkPercent++;
                    // This assumes focus was within 0..itemCount-1 before the step.
                    if( this.linkPercent == cellTier )
                       {
                        if( wrap != 0 )
                           {
                            newFocus = 0;
                           }
                        else
                           {
                            newFocus = cellTier - 1;
                           }
                        this.linkPercent = newFocus;
                       }
                   }
               }
            // On a toggle item only command 551 reacts, flipping sound. Other toggle items take no
            // select action here.
            if( getPointCount(-1) > 0 && isToggleItem(this.linkPercent) )
               {
                // пункт 551 включает и выключает звук
                if( (GameCanvas.takeKey(1) || GameCanvas.takeKey(7)) && getFrameX(-1, this.linkPercent) == 551 )
                   {
                    boolean enabled;
                    if( GameCanvas.soundEnabled )
                       {
                        enabled = false;
                       }
                    else
                       {
                        enabled = true;
                       }
                    GameCanvas.soundEnabled = enabled;
                    if( GameCanvas.soundEnabled )
                       {
                        // With a player, the menu sound is tried first, and sound 0,1 is played if
                        // that fails.
                        if( GameCanvas.player != null )
                           {
                            if( !GameCanvas.playSound(3, 66, false) )
                               {
                                GameCanvas.playSound(0, 1, false);
                               }
                           }
                        else
                           {
                            GameCanvas.playSound(0, 1, true);
                           }
                       }
                    else
                       {
                        GameCanvas.stopSound();
                       }
                   }
               }
            else
               {
                int item;
                // Flags 256 and 2048 limit selection to key 1 and pass item -1 instead of the
                // focused item.
                if( !hasFrameFlag(-1, 256) && !hasFrameFlag(-1, 2048) )
                   {
                    if( GameCanvas.takeKey(7) || GameCanvas.takeKey(1) )
                       {
                        item = this.linkPercent;
                        setState(getFrameX(-1, item));
                       }
                   }
                else if( GameCanvas.takeKey(1) )
                   {
                    item = -1;
                    setState(getFrameX(-1, item));
                   }
               }
            if( GameCanvas.takeKey(2) )
               {
                // Leaving menu 2 with key 2 resumes the game before following item -2.
                if( contactCount == 2 )
                   {
                    GameCanvas.game.resume();
                   }
                if( 0 == 0 )
                   {
                    setState(getFrameX(-1, -2));
                   }
               }
            // Flag 2048 disables option cycling and text scrolling.
            if( !hasFrameFlag(-1, 2048) )
               {
                if( GameCanvas.takeKey(3) && 0 == 0 )
                   {
                    // step records this call's option change: -1 or +1, or +1 when both keys are
                    // pressed. The menu updates below react only to a nonzero step. Options wrap
                    // at both ends.
                    step = -1;
                    altitude--;
                    if( altitude < 0 )
                       {
                        altitude = bestTime2 - 1;
                       }
                   }
                if( GameCanvas.takeKey(4) && 0 == 0 )
                   {
                    altitude++;
                    step = 1;
                    if( altitude >= bestTime2 )
                       {
                        altitude = 0;
                       }
                   }
                if( 0 == 0 )
                   {
                    boolean scrollUp;
                    boolean scrollDown;
                    // Flag 64 scrolls once per press. Otherwise a held key scrolls, by key repeat
                    // when that is enabled, else on every call.
                    if( !hasFrameFlag(-1, 64) )
                       {
                        if( GameCanvas.repeatEvents )
                           {
                            scrollUp = GameCanvas.consumeKey(5);
                            scrollDown = GameCanvas.consumeKey(6);
                           }
                        else
                           {
                            scrollUp = GameCanvas.isKeyActive(5);
                            scrollDown = GameCanvas.isKeyActive(6);
                           }
                       }
                    else
                       {
                        scrollUp = GameCanvas.takeKey(5);
                        scrollDown = GameCanvas.takeKey(6);
                       }
                    if( scrollUp )
                       {
                        accum--;
                        if( accum < 0 )
                           {
                            accum = 0;
                           }
                       }
                    if( scrollDown )
                       {
                        accum++;
                        if( accum >= boostedHp )
                           {
                            accum = boostedHp - 1;
                           }
                       }
                   }
               }
            if( GameCanvas.updatePhase == 1 )
               {
                if( DemoConfig.mode != 0 && contactCount == 45 )
                   {
                    if( DemoConfig.alternateInput && GameCanvas.getElapsedMillis() > DemoConfig.inputDeadline )
                       {
                        DemoConfig.inputTimedOut = true;
                        DemoConfig.inputResult = -1;
                       }
                    // blinkCounter cycles through ten values and resets once it exceeds 8.
                    if( DemoConfig.blinkCounter++ > 8 )
                       {
                        DemoConfig.blinkCounter = 0;
                       }
                    // The switch key flips between primary and alternate input, except in mode 2.
                    // lastKeyCode is cleared below so one press toggles once.
                    if( DemoConfig.mode != 2 && (GameCanvas.lastKeyCode == GameCanvas.switchKeyCode || GameCanvas.lastKeyCode == GameCanvas.altSwitchKeyCode) )
                       {
                        boolean alternate;
                        if( !DemoConfig.alternateInput )
                           {
                            alternate = true;
                           }
                        else
                           {
                            alternate = false;
                           }
                        DemoConfig.alternateInput = alternate;
                       }
                    StringBuffer text;
                    if( DemoConfig.alternateInput )
                       {
                        text = DemoConfig.alternateText;
                       }
                    else
                       {
                        text = DemoConfig.primaryText;
                       }
                    DemoConfig.showText(text);
                    GameCanvas.lastKeyCode = GameCanvas.noKeyCode;
                   }
                // меню 1 закрывается само через 10 секунд
                if( contactCount == 1 && GameCanvas.getElapsedMillis() - menuOpenTime > 10000 )
                   {
                    int next;
                    if( !GameCanvas.soundEnabled )
                       {
                        next = 511;
                       }
                    else
                       {
                        next = 506;
                       }
                    setState(next);
                   }
                // A step of 0 seeks nothing. The menu is rebuilt only when a section was actually
                // found.
                if( contactCount == 18 && (step <= 0 ? step < 0 && seekPreviousSection(true) : seekNextSection(true)) )
                   {
                    setState(18);
                   }
                if( contactCount == 19 )
                   {
                    int levelType = currentLevelType();
                    if( levelType == 5 || levelType == 6 )
                       {
                        if( GameCanvas.scrollText == null )
                           {
                            String text = GameCanvas.getText(getFrameLimit(-1));
                            int textY;
                            if( fontImage != null )
                               {
                                // The text is centred between the image's midline and bottomY.
                                // With topY 20, an image 100 high and bottomY 170, that is y = 120
                                // less half the font height.
                                int imageCenter = GameCanvas.topY + fontImage.getHeight() / 2;
                                textY = imageCenter + (GameCanvas.bottomY - imageCenter) / 2;
                               }
                            else
                               {
                                textY = GameCanvas.screenHeight / 2;
                               }
                            GameCanvas.drawText(text, 0, textY - GameCanvas.lineHeight / 2, GameCanvas.screenWidth);
                           }
                        else
                           {
                            GameCanvas.drawTextBox();
                           }
                       }
                   }
                if( contactCount == 22 && (step <= 0 ? step < 0 && selectPreviousEntry() : selectNextEntry()) )
                   {
                    setState(22);
                   }
                if( contactCount == 25 && (step <= 0 ? step < 0 && selectPreviousEntry() : selectNextEntry()) )
                   {
                    setState(25);
                   }
                // A changed option becomes the selection at once and refreshes the preview.
                if( contactCount == 37 && step != 0 )
                   {
                    cellPenalty = altitude;
                    updateLocationPreview(altitude);
                   }
                if( contactCount == 36 && step != 0 )
                   {
                    anchorYAlt = altitude;
                    updateVariantPreview();
                   }
               }
           }
       }

    /**
     * Переходит в меню с указанным номером; номера от 500 выполняются как команды.
     * @param command номер меню или команды
     */
    public void setState(int command)
       {
        // Command 500 is ignored entirely and plays no sound.
        if( command != 500 )
           {
            if( command < 500 )
               {
                // While a redirect is pending, the first menu request is stored as redirectTarget
                // and menu 13 opens instead. The flag is cleared, so this happens once. Mapping
                // applies only when no redirect is pending.
                if( !GameCanvas.redirectPending )
                   {
                    if( GameCanvas.menuMapping && !GameCanvas.gameRunning )
                       {
                        command = GameCanvas.mapMode(command);
                       }
                   }
                else
                   {
                    GameCanvas.redirectTarget = command;
                    GameCanvas.redirectPending = false;
                    command = 13;
                   }
               }
            // command is tested again because the branch above may have replaced it.
            if( command < 500 )
               {
                accum = 0;
                int menu;
                // Menu 0 becomes the pause menu (4) while a game is running, or menu 5 if that
                // game is paused.
                if( command == 0 )
                   {
                    if( GameCanvas.gameRunning )
                       {
                        if( GameCanvas.gamePaused )
                           {
                            menu = 5;
                           }
                        else
                           {
                            menu = 4;
                           }
                       }
                    else
                       {
                        menu = command;
                       }
                   }
                else
                   {
                    menu = command;
                   }
                // The default menu area spans 15% to 85% of the screen height, 48 to 272 on a
                // 320-pixel screen. Menus 19 and 26–31 start below the background image instead
                // when there is one.
                setMenuRange(GameCanvas.screenHeight * 3 / 20, GameCanvas.screenHeight * 17 / 20);
                if( menu == 4 )
                   {
                    lastIndex = 4;
                    buildPauseMenu();
                   }
                if( menu == 18 )
                   {
                    currentIndex = startIndex;
                    lastIndex = 18;
                    buildSectionMenu();
                   }
                else if( menu == 20 )
                   {
                    lastIndex = 20;
                    buildControlsMenu();
                   }
                else if( menu == 21 )
                   {
                    lastIndex = 21;
                    buildHelpMenu();
                   }
                else if( menu == 22 )
                   {
                    lastIndex = 22;
                    buildRecordsMenu();
                   }
                else if( menu == 23 )
                   {
                    lastIndex = 23;
                    buildAboutMenu();
                   }
                else if( menu == 24 )
                   {
                    lastIndex = 24;
                    buildSettingsMenu();
                   }
                else if( menu == 25 )
                   {
                    lastIndex = 25;
                    buildGalleryMenu();
                   }
                if( menu == 19 )
                   {
                    if( background != null )
                       {
                        setMenuRange(background.getHeight(), GameCanvas.screenHeight * 17 / 20);
                       }
                    GameCanvas.initPreview();
                    lastIndex = 19;
                    buildLevelPreview();
                   }
                if( (menu == 28 || menu == 26 || menu == 27 || menu == 29 || menu == 30 || menu == 31) && background != null )
                   {
                    setMenuRange(background.getHeight(), GameCanvas.screenHeight * 17 / 20);
                   }
                if( menu == 0 )
                   {
                    altitude = 0;
                    lastIndex = 0;
                    buildMainMenu();
                   }
                // This timestamp drives the 10-second auto-advance of menu 1.
                menuOpenTime = GameCanvas.getElapsedMillis();
                linkPercent = 0;
                // The current menu is set here, before the -1 lookups that follow. Those read item
                // count, soft keys and flags for the menu being opened. The builders above run
                // before this assignment.
                contactCount = menu;
                cellTier = getPointCount(-1);
                GameCanvas.setTopBottomIds(getFrameY(-1, -1), getFrameY(-1, -2));
                if( 0 == 0 )
                   {
                    // Option cycling is off unless a menu sets optionCount; menus 37 and 36 do so
                    // below.
                    altitude = 0;
                    bestTime2 = 0;
                   }
                // ширина самого длинного пункта нужна для выравнивания меню по центру
                if( hasFrameFlag(-1, 1024) )
                   {
                    int k = 0;
                    anchorX2 = 0;
                    int count = getPointCount(menu);
                    for( ; k < count; k++ )
                       {
                        int width = GameCanvas.measureStringWidth(GameCanvas.getText(getFrameY(menu, k)));
                        if( width > anchorX2 )
                           {
                            anchorX2 = width;
                           }
                       }
                   }
                if( menu == 55 || menu == 48 )
                   {
                    alpha = (GameCanvas.screenWidth - anchorX2) / 2;
                    if( menu == 55 && DemoConfig.mode == 3 )
                       {
                        linkPercent = 5;
                       }
                   }
                if( menu == 44 )
                   {
                    // Menu 44 pages the score list. With fontHeight 14 a row is 34 pixels. A
                    // 320-pixel screen gives a 213-pixel list, so 6 rows per page, and 20 entries
                    // need 4 pages.
                    DemoConfig.rowHeight = (3 + GameCanvas.lineHeight) * 2;
                    DemoConfig.listHeight = GameCanvas.screenHeight * 2 / 3;
                    routeId = DemoConfig.listHeight / DemoConfig.rowHeight;
                    boostedHp = DemoConfig.entryCount / routeId;
                    if( DemoConfig.entryCount % routeId != 0 )
                       {
                        boostedHp++;
                       }
                    String text = GameCanvas.getText(125) + " " + DemoConfig.player.rank;
                    // A rank below 1 means there is no rank to show, so the alternative text is
                    // used.
                    if( DemoConfig.player.rank < 1 )
                       {
                        text = GameCanvas.getText(126);
                       }
                    cellLabels = GameCanvas.wrapText(text, 5, GameCanvas.screenWidth);
                   }
                if( contactCount == 37 )
                   {
                    bestTime2 = locationCount;
                    int location;
                    // -1 means nothing has been chosen yet, so the option starts at the global
                    // current value.
                    if( this.cellPenalty != -1 )
                       {
                        location = this.cellPenalty;
                       }
                    else
                       {
                        location = GameCanvas.currentLocation;
                       }
                    altitude = location;
                    updateLocationPreview(altitude);
                   }
                if( contactCount == 36 )
                   {
                    bestTime2 = angleTable.length;
                    int variant;
                    if( anchorYAlt == -1 )
                       {
                        variant = GameScreen.curAnim;
                       }
                    else
                       {
                        variant = anchorYAlt;
                       }
                    altitude = variant;
                    updateVariantPreview();
                   }
                // Menus with a message text are rewrapped last, which also resets the scroll page
                // count.
                if( getFrameLimit(-1) != -1 )
                   {
                    buildMessage();
                   }
                // A pending refresh is turned into one full repaint on either path.
                if( GameCanvas.pendingRefresh )
                   {
                    GameCanvas.fullRepaint = true;
                    GameCanvas.pendingRefresh = false;
                   }
               }
            else
               {
                if( GameCanvas.pendingRefresh )
                   {
                    GameCanvas.fullRepaint = true;
                    GameCanvas.pendingRefresh = false;
                   }
                runCommand(command);
               }
            // Every handled command except 1 plays the menu sound.
            if( command != 1 )
               {
                GameCanvas.playSound(3, 66, false);
               }
           }
       }
   }
