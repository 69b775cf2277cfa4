package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen
   {
    /**
     * Names come in pairs: a location name followed by its "_spr" name.
     */
    private static final String[] locationFiles = {"la", "la_spr", "santafe", "santafe_spr", "batonrouge", "batonrouge_spr",
            "miami", "miami_spr"};
    public static final int[] variants;
    public static final boolean[] variantLocked;
    public static final int defaultLevel;
    private static int locationCount;
    private static GameScreen[] screenPool;
    private static int[] tempValues;
    private static int[] tempIndices;
    private static int[] rowOffsets;
    private static int[] columnOffsets;
    public static GameScreen[] smokeSprites;
    public static GameScreen smokeSprite;
    public static int previewSection;
    public static boolean initialized;
    public static GameScreen activeScreen;
    public static int tickCount;
    public static int displayMode;
    public static int resultCode;
    public static boolean changed;
    public static int menuOpenTime;
    public static int updateCount;
    public static GameScreen[] entities;
    public static int originY;
    public static int[] values;
    public static int originX;
    public static int selectionIndex;
    public static int currentVariant;
    public static int currentSection;
    public static int stateFlags;
    public static int lastCommand;
    private Image background;
    private short anchorX;
    private int[][] leftSkid;
    private int[][] pairsB;
    private boolean[] fadingOut;
    private int[] fadeStage;
    private int gateCount;
    private boolean skidding;
    private byte[] cellData;
    private byte[] cellStates;
    public int menuX;
    public boolean highlighted;
    public Image image;
    public int builtMenu;
    public int contactCount;
    public int optionCount;
    public int[][] skidColors;
    public boolean smokeVisible;
    public byte[] cellMasks;
    public int cellWeight;
    public int speed;
    public int selectedLocation;
    public int maxItemWidth;
    public int selectedVariant;
    public int optionIndex;
    public int boostedHp;
    public int rowsPerPage;
    public int itemSpacing;
    public int itemCount;
    public int scrollOffset;
    public String[] cellLabels;
    public int focusedItem;
    public boolean offscreen;
    public boolean showTrack;
    public int[] bodyPoints;
    public int startX;
    public int startY;
    public int targetX;
    public int targetY;
    public int lastSkidTick;
    public int lifetime;

    /**
     * Рисует следы шин, дым и сам спрайт, если он виден на экране.
     */
    public void paintWithEffects(Graphics graphics)
       {
        // The position is taken before the effects are drawn and is used only for the sprite at
        // the end.
        int[] screenPos = toScreen(getPositionX(), getPositionY());
        if( showTrack && skidding )
           {
            int i = 0;
            // The clip is reset to the full screen so skid lines are not cut by an earlier clip.
            GameCanvas.setClip(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Only the pairs (0,1), (2,3) … (18,19) are joined, so the ring needs at least 20
            // entries. A pair is drawn only while its even slot is flagged in fadingOut.
            for( ; i < 19; i += 2 )
               {
                if( fadingOut[i] )
                   {
                    graphics.setColor(skidColors[i][0], skidColors[i][1], skidColors[i][2]);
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
            if( skidding && GameCanvas.getTick() - lastSkidTick < 3 )
               {
                // The skid points form a 20-slot ring. gateCount is one past the newest slot, so a
                // gateCount of 0 wraps to slot 19.
                int previous = gateCount - 1;
                if( previous < 0 )
                   {
                    previous += 20;
                   }
                int[] bodyPoints = this.bodyPoints;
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
        if( smokeSprite != null && smokeSprites != null && smokeVisible )
           {
            int rearX = this.bodyPoints[6];
            int rearY = this.bodyPoints[7];
            int frontX = this.bodyPoints[4];
            int frontY = this.bodyPoints[5];
            int[] direction = new int[2];
            direction[0] = this.bodyPoints[0] - this.bodyPoints[6];
            direction[1] = this.bodyPoints[1] - this.bodyPoints[7];
            VectorMath.normalize(direction);
            // Smoke spawns at two points: one quarter and three quarters of the way from the point
            // at indices 6/7 toward the point at 4/5. With rearX 100 and frontX 20 these are 80
            // and 40. Integer division truncates toward zero.
            int smokeX1 = toScreenX(rearX - (rearX - frontX) / 4);
            int smokeY1 = toScreenY(rearY - (rearY - frontY) / 4);
            int smokeX2 = toScreenX(rearX - (rearX - frontX) * 3 / 4);
            int smokeY2 = toScreenY(rearY - (rearY - frontY) * 3 / 4);
            for( int k = 0; k < smokeSprites.length; k++ )
               {
                // Each puff k sits k half-frames behind the spawn point, against the direction.
                // Dividing by 256 takes the normalized direction as fixed point with 256 as one
                // unit. With a 16-pixel frame and k = 2 the offset is 16 pixels along the
                // direction. The same sprite object is placed and drawn twice per k.
                smokeSprites[k].setPosition(smokeX1 - direction[0] * (k * smokeSprite.getFrameWidth(1) / 2) / 256, smokeY1 - direction[1] * (k * smokeSprite.getFrameHeight(1) / 2) / 256);
                smokeSprites[k].drawFrame(graphics);
                smokeSprites[k].setPosition(smokeX2 - direction[0] * (k * smokeSprite.getFrameWidth(1) / 2) / 256, smokeY2 - direction[1] * (k * smokeSprite.getFrameHeight(1) / 2) / 256);
                smokeSprites[k].drawFrame(graphics);
               }
           }
        // offscreen is updated on every paint. The sprite itself is drawn only when visible.
        if( isVisible() )
           {
            offscreen = false;
            drawSprite(graphics, screenPos[0], screenPos[1]);
            return;
           }
        offscreen = true;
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
                message += "\n\n" + GameCanvas.getText(getFrameY(HighScores.mode != 2 ? 55 : 48, speed)) + "\n\n" + GameCanvas.getText(152);
               }
            if( contactCount== 59 )
               {
                message += "\n\n";
                
                // Menu 59 lists the score entries separated by commas, or shows text 146 when
                // there are none.
                int count = HighScores.entries.size();
                if(count == 0 )
                   {
                    message += ""+GameCanvas.getText(146);
                   }
                else
                   {
                    for( int k = 0; k < count; k++ )
                       {
                        message += ""+HighScores.entries.elementAt(k);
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
            if( itemCount > 0 && !hasFrameFlag(-1, 32) )
               {
                boolean upPressed;
                int downKey;
                // Flag 4096 moves focus with keys 3/4 instead of 5/6. Flag 32 or an empty menu
                // disables focus movement.
                if( !hasFrameFlag(-1, 4096) )
                   {
                    upPressed = GameCanvas.isKeyPressed(5);
                    downKey = 6;
                   }
                else
                   {
                    upPressed = GameCanvas.isKeyPressed(3);
                    downKey = 4;
                   }
                boolean downPressed = GameCanvas.isKeyPressed(downKey);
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
                    this.focusedItem--;
                    if( this.focusedItem < 0 )
                       {
                        if( wrap == 0 )
                           {
                            newFocus = 0;
                           }
                        else
                           {
                            newFocus = itemCount - 1;
                           }
                        this.focusedItem = newFocus;
                       }
                   }
                else if( !reversed && downPressed || reversed && upPressed )
                   {
                    this.focusedItem++;
                    // This assumes focus was within 0..itemCount-1 before the step.
                    if( this.focusedItem == itemCount )
                       {
                        if( wrap != 0 )
                           {
                            newFocus = 0;
                           }
                        else
                           {
                            newFocus = itemCount - 1;
                           }
                        this.focusedItem = newFocus;
                       }
                   }
               }
            // On a toggle item only command 551 reacts, flipping sound. Other toggle items take no
            // select action here.
            if( getPointCount(-1) > 0 && isToggleItem(this.focusedItem) )
               {
                // пункт 551 включает и выключает звук
                if( (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(7)) && getFrameX(-1, this.focusedItem) == 551 )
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
                        if( GameCanvas.soundPlayer != null )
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
                    if( GameCanvas.isKeyPressed(7) || GameCanvas.isKeyPressed(1) )
                       {
                        item = this.focusedItem;
                        setState(getFrameX(-1, item));
                       }
                   }
                else if( GameCanvas.isKeyPressed(1) )
                   {
                    item = -1;
                    setState(getFrameX(-1, item));
                   }
               }
            if( GameCanvas.isKeyPressed(2) )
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
                if( GameCanvas.isKeyPressed(3) && 0 == 0 )
                   {
                    // step records this call's option change: -1 or +1, or +1 when both keys are
                    // pressed. The menu updates below react only to a nonzero step. Options wrap
                    // at both ends.
                    step = -1;
                    optionIndex--;
                    if( optionIndex < 0 )
                       {
                        optionIndex = optionCount - 1;
                       }
                   }
                if( GameCanvas.isKeyPressed(4) && 0 == 0 )
                   {
                    optionIndex++;
                    step = 1;
                    if( optionIndex >= optionCount )
                       {
                        optionIndex = 0;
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
                        if( GameCanvas.keyRepeatEnabled )
                           {
                            scrollUp = GameCanvas.isKeyRepeated(5);
                            scrollDown = GameCanvas.isKeyRepeated(6);
                           }
                        else
                           {
                            scrollUp = GameCanvas.isKeyDown(5);
                            scrollDown = GameCanvas.isKeyDown(6);
                           }
                       }
                    else
                       {
                        scrollUp = GameCanvas.isKeyPressed(5);
                        scrollDown = GameCanvas.isKeyPressed(6);
                       }
                    if( scrollUp )
                       {
                        scrollOffset--;
                        if( scrollOffset < 0 )
                           {
                            scrollOffset = 0;
                           }
                       }
                    if( scrollDown )
                       {
                        scrollOffset++;
                        if( scrollOffset >= boostedHp )
                           {
                            scrollOffset = boostedHp - 1;
                           }
                       }
                   }
               }
            if( GameCanvas.updatePhase == 1 )
               {
                if( HighScores.mode != 0 && contactCount == 45 )
                   {
                    if( HighScores.alternateInput && GameCanvas.getElapsedMillis() > HighScores.inputDeadline )
                       {
                        HighScores.inputTimedOut = true;
                        HighScores.inputResult = -1;
                       }
                    // blinkCounter cycles through ten values and resets once it exceeds 8.
                    if( HighScores.blinkCounter++ > 8 )
                       {
                        HighScores.blinkCounter = 0;
                       }
                    // The switch key flips between primary and alternate input, except in mode 2.
                    // lastKeyCode is cleared below so one press toggles once.
                    if( HighScores.mode != 2 && (GameCanvas.lastKeyCode == GameCanvas.switchKeyCode || GameCanvas.lastKeyCode == GameCanvas.altSwitchKeyCode) )
                       {
                        boolean alternate;
                        if( !HighScores.alternateInput )
                           {
                            alternate = true;
                           }
                        else
                           {
                            alternate = false;
                           }
                        HighScores.alternateInput = alternate;
                       }
                    StringBuffer text;
                    if( HighScores.alternateInput )
                       {
                        text = HighScores.alternateText;
                       }
                    else
                       {
                        text = HighScores.primaryText;
                       }
                    HighScores.showText(text);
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
                        if( GameCanvas.textBox == null )
                           {
                            String text = GameCanvas.getText(getFrameLimit(-1));
                            int textY;
                            if( image != null )
                               {
                                // The text is centred between the image's midline and bottomY.
                                // With topY 20, an image 100 high and bottomY 170, that is y = 120
                                // less half the font height.
                                int imageCenter = GameCanvas.topY + image.getHeight() / 2;
                                textY = imageCenter + (GameCanvas.bottomY - imageCenter) / 2;
                               }
                            else
                               {
                                textY = GameCanvas.screenHeight / 2;
                               }
                            GameCanvas.drawText(text, 0, textY - GameCanvas.fontHeight / 2, GameCanvas.screenWidth);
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
                    selectedLocation = optionIndex;
                    updateLocationPreview(optionIndex);
                   }
                if( contactCount == 36 && step != 0 )
                   {
                    selectedVariant = optionIndex;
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
                        command = GameCanvas.mapMenu(command);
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
                scrollOffset = 0;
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
                    builtMenu = 4;
                    buildPauseMenu();
                   }
                if( menu == 18 )
                   {
                    previewSection = currentSection;
                    builtMenu = 18;
                    buildSectionMenu();
                   }
                else if( menu == 20 )
                   {
                    builtMenu = 20;
                    buildControlsMenu();
                   }
                else if( menu == 21 )
                   {
                    builtMenu = 21;
                    buildHelpMenu();
                   }
                else if( menu == 22 )
                   {
                    builtMenu = 22;
                    buildRecordsMenu();
                   }
                else if( menu == 23 )
                   {
                    builtMenu = 23;
                    buildAboutMenu();
                   }
                else if( menu == 24 )
                   {
                    builtMenu = 24;
                    buildSettingsMenu();
                   }
                else if( menu == 25 )
                   {
                    builtMenu = 25;
                    buildGalleryMenu();
                   }
                if( menu == 19 )
                   {
                    if( background != null )
                       {
                        setMenuRange(background.getHeight(), GameCanvas.screenHeight * 17 / 20);
                       }
                    GameCanvas.initPreview();
                    builtMenu = 19;
                    buildLevelPreview();
                   }
                if( (menu == 28 || menu == 26 || menu == 27 || menu == 29 || menu == 30 || menu == 31) && background != null )
                   {
                    setMenuRange(background.getHeight(), GameCanvas.screenHeight * 17 / 20);
                   }
                if( menu == 0 )
                   {
                    optionIndex = 0;
                    builtMenu = 0;
                    buildMainMenu();
                   }
                // This timestamp drives the 10-second auto-advance of menu 1.
                menuOpenTime = GameCanvas.getElapsedMillis();
                focusedItem = 0;
                // The current menu is set here, before the -1 lookups that follow. Those read item
                // count, soft keys and flags for the menu being opened. The builders above run
                // before this assignment.
                contactCount = menu;
                itemCount = getPointCount(-1);
                GameCanvas.setSoftKeys(getFrameY(-1, -1), getFrameY(-1, -2));
                if( 0 == 0 )
                   {
                    // Option cycling is off unless a menu sets optionCount; menus 37 and 36 do so
                    // below.
                    optionIndex = 0;
                    optionCount = 0;
                   }
                // ширина самого длинного пункта нужна для выравнивания меню по центру
                if( hasFrameFlag(-1, 1024) )
                   {
                    int k = 0;
                    maxItemWidth = 0;
                    int count = getPointCount(menu);
                    for( ; k < count; k++ )
                       {
                        int width = GameCanvas.textWidth(GameCanvas.getText(getFrameY(menu, k)));
                        if( width > maxItemWidth )
                           {
                            maxItemWidth = width;
                           }
                       }
                   }
                if( menu == 55 || menu == 48 )
                   {
                    menuX = (GameCanvas.screenWidth - maxItemWidth) / 2;
                    if( menu == 55 && HighScores.mode == 3 )
                       {
                        focusedItem = 5;
                       }
                   }
                if( menu == 44 )
                   {
                    // Menu 44 pages the score list. With fontHeight 14 a row is 34 pixels. A
                    // 320-pixel screen gives a 213-pixel list, so 6 rows per page, and 20 entries
                    // need 4 pages.
                    HighScores.rowHeight = (3 + GameCanvas.fontHeight) * 2;
                    HighScores.listHeight = GameCanvas.screenHeight * 2 / 3;
                    rowsPerPage = HighScores.listHeight / HighScores.rowHeight;
                    boostedHp = HighScores.entryCount / rowsPerPage;
                    if( HighScores.entryCount % rowsPerPage != 0 )
                       {
                        boostedHp++;
                       }
                    String text = GameCanvas.getText(125) + " " + HighScores.player.rank;
                    // A rank below 1 means there is no rank to show, so the alternative text is
                    // used.
                    if( HighScores.player.rank < 1 )
                       {
                        text = GameCanvas.getText(126);
                       }
                    cellLabels = GameCanvas.wrapText(text, 5, GameCanvas.screenWidth);
                   }
                if( contactCount == 37 )
                   {
                    optionCount = locationCount;
                    int location;
                    // -1 means nothing has been chosen yet, so the option starts at the global
                    // current value.
                    if( this.selectedLocation != -1 )
                       {
                        location = this.selectedLocation;
                       }
                    else
                       {
                        location = GameCanvas.currentLocation;
                       }
                    optionIndex = location;
                    updateLocationPreview(optionIndex);
                   }
                if( contactCount == 36 )
                   {
                    optionCount = variants.length;
                    int variant;
                    if( selectedVariant == -1 )
                       {
                        variant = GameScreen.currentVariant;
                       }
                    else
                       {
                        variant = selectedVariant;
                       }
                    optionIndex = variant;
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
