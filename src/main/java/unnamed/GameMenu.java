/*
 * Runs the game's front-end and overlay screens as one static state machine keyed by screenId.
 * setScreen prepares the fields a screen needs, update polls key masks once per frame and either
 * moves on through closeScreen followed by setScreen or hands control back with GameMain.setState,
 * and draw renders whatever screenId names. All state is static and shared, including the
 * selection index, the setup choices, the scroll offsets, the particle table and the scratch label
 * fontHint that most drawing reloads before use. init must run before anything else, and draw
 * feeds values such as contentHeight back to the next frame's update.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

/**
 * Every member is static, so the class holds no per-instance state; outside code drives it by
 * calling init, then setScreen, update and draw.
 */
public final class GameMenu {

    /**
     * The screen currently shown. closeScreen sets it to -1, and both update and draw reach their
     * default return for -1 or for any id without a case, so nothing runs until setScreen picks a
     * new screen.
     */
    public static int screenId;
    /**
     * The highlighted row of the current list. On the setup screens 9 and 16 it instead holds the
     * value picked in the active step, which the end of every update copies into firstChoice,
     * secondChoice or thirdChoice. closeScreen zeroes it and most setScreen cases set it again.
     */
    public static int selectedIndex;
    // First row drawn by drawList
    public static int scrollOffset = 0;
    // Growth of the bars on the result screen, capped at 60
    public static int scrollY = 0;
    /**
     * The row count of screen 1, which init parses from resource 16. The up and down keys wrap
     * with it, and selectLevel receives an index from 0 to itemCount - 1. A value of 0 would make
     * the modulo in update throw ArithmeticException.
     */
    public static int itemCount;

    private static int mainMenuSize;
    private static int pauseMenuSize;
    private static int settingsMenuSize;
    /**
     * The number of choices in the active setup step, and every wrap on screens 9 and 16 divides
     * by it. init seeds it from INFO_TEXT_LABELS, and screen 9 replaces that with the region count
     * maxLives - 14. Each setup step then swaps in the length of HINT_TEXT_SPRITES or
     * BONUS_MODE_LABELS.
     */
    private static int listSize;
    /**
     * The wrap size for screen 11, equal to the length of EVENT_MENU_LABELS, so the selection
     * cycles between rows 0 and 1.
     */
    private static int eventMenuSize;

    /**
     * The vertical offset in pixels of the scrolling text on screens 14 and 17. drawScrollText
     * draws the first line at 40 - textScroll. setScreen zeroes it for both screens.
     */
    private static int textScroll = 40;
    /**
     * The scroll offset of screen 12, moved in steps of 10 pixels. Every y on that screen is first
     * computed unscrolled and then has eventScroll subtracted.
     */
    private static int eventScroll = 0;
    /**
     * The scroll offset of the statistics on screens 4 and 5, subtracted from every row that
     * drawStats places. setScreen 4 and 5 reset it to 0.
     */
    private static int resultScroll = 0;
    /**
     * A bit mask that gates screen 11's rows: bit n unlocks row n of EVENT_MENU_LABELS. The start
     * value -4 has bits 0 and 1 clear and every higher bit set. Choosing id 339 on the main menu
     * sets bit 0, and also bit 1 when bestTotal's low 16 bits are non-zero. The progress reset
     * zeroes it. draw passes it to drawList as enabledMask, so rows with a clear bit get the lock
     * icon.
     */
    private static int cardState = -4;

    // Selections made on the match setup screens
    private static int firstChoice;
    /**
     * The team index chosen in step 1 of screens 9 and 16. It indexes TEAM_ICON_FRAMES and
     * HINT_TEXT_SPRITES, so it stays in 0..2. It is put back into selectedIndex whenever the flow
     * re-enters step 1, whether moving forward from step 0 or back from step 2.
     */
    private static int secondChoice;
    /**
     * The team index of step 2 on screen 9, with the same range as secondChoice. It starts at 1 so
     * that the two sides begin on different teams.
     */
    private static int thirdChoice;
    /**
     * The current step of the setup screens: 0 picks the region or bonus mode, 1 the first side,
     * and 2 the second side (screen 9 only). Mask 4144 advances it and mask 524352 steps it back.
     * Drawing uses it to choose the shaded area and which arrow pair reacts to keys.
     */
    private static int setupStep = 0;

    // 20 particles, 6 ints each: state, frame, x, y, speed, timer
    private static int[] particles = new int[120];
    /**
     * The number of frames before updateParticles may spawn a new particle at the right edge. It
     * is decremented on every call, including the call that has just spawned one. It keeps going
     * negative while all slots are busy, so a spawn happens on the first call that finds a free
     * slot.
     */
    private static int spawnCooldown = 0;
    /**
     * Only spawnParticles reads this flag; the periodic spawn in updateParticles does not check
     * it.
     */
    private static boolean particlesEnabled = true;

    /**
     * Selects the list that screen 6 shows: 0 uses HELP_MENU_LABELS and regions 0..7, and 1 uses
     * GALAXY_INFO_LABELS and regions 8..14. Screen 15 writes 2 here before it opens screen 9.
     */
    private static short tabIndex = 0;
    /**
     * The height in pixels of the scrollable content laid out by the last draw, written by
     * drawStats, drawScrollText and screen 12. update compares it with the current scroll offset
     * to decide whether another 10-pixel step is allowed. The limit therefore always comes from
     * the previous frame's drawing.
     */
    private static int contentHeight = 0;

    // Arrow frames for up, down, left, right
    public static int[] arrowFrames = new int[4];

    /**
     * The main menu's text ids in row order; update dispatches on the id rather than the row. Row
     * 0 is hidden while GameMain.maxStars is negative, and row 2 (id 333) is hidden while
     * menuController is not ready. draw clears mask bits 0 and 2 to match, so moving either entry
     * means changing both places.
     */
    private static final int[] MAIN_MENU_LABELS = {335, 331, 333, 336, 339, 337, 338, 3};
    /**
     * The rows of screen 15. Row 1 (id 370) is skipped by the left and right keys while
     * GameMain.bestStage is negative, and draw shows a lock icon for it then.
     */
    private static final int[] MODE_LABELS = {369, 370, 334};
    /**
     * The rows of screen 6 tab 0. update maps ids 346 through 353 to regions 0 through 7, and only
     * the first bestWorld + 1 rows are reachable.
     */
    private static final int[] HELP_MENU_LABELS = {346, 347, 348, 349, 350, 351, 352, 353};
    /**
     * The rows of screen 6 tab 1, mapped to regions 8 through 14. The number of reachable rows is
     * bestStage - 7.
     */
    private static final int[] GALAXY_INFO_LABELS = {354, 355, 356, 357, 358, 359, 360};
    /**
     * The options rows. Screen 7 draws them by position, and for positions 0, 1 and 3 it shows id
     * + 1 when the setting is off, so each of those ids needs its off text at the next id. Ids 332
     * and 383 are hidden while GameMain.gameState is 6.
     */
    private static final int[] OPTIONS_LABELS = {377, 375, 332, 381, 383};
    /**
     * The rows of screen 11. update needs bit 0 of cardState to act on 385 and bit 1 to act on
     * 386.
     */
    private static final int[] EVENT_MENU_LABELS = {385, 386};
    /**
     * The pause rows. The row at skippedPauseItem is neither drawn nor reachable with up and down,
     * and the box height in draw counts one row fewer because of it.
     */
    private static final int[] PAUSE_MENU_LABELS = {340, 343, 336, 337, 341, 342};
    /**
     * The index into PAUSE_MENU_LABELS that screen 3 leaves out; setScreen, update and draw all
     * test against it.
     */
    private static int skippedPauseItem = 1;
    /**
     * The team names for the side choices on screens 9 and 16, indexed by secondChoice and
     * thirdChoice. Their count becomes listSize for the side steps, which gives three teams.
     */
    private static final int[] HINT_TEXT_SPRITES = {369, 370, 371};
    /**
     * The region descriptions shown on screen 9, indexed by firstChoice.
     */
    private static final int[] INFO_TEXT_LABELS = {362, 363, 364, 365};
    /**
     * The two choices of screen 16's first step: row 0 leads to region 20 and row 1 to region 19.
     */
    private static final int[] BONUS_MODE_LABELS = {465, 466};
    /**
     * The label holders for the pause box, sized by init to PAUSE_MENU_LABELS. Screen 3 setup
     * first loads the options labels into slots 0..4 to measure them, then overwrites every slot
     * except skippedPauseItem with pause labels. That one slot keeps an options label, which draw
     * never shows.
     */
    private static Label[] items;
    /**
     * The box width for screen 3 and for the in-game forms of screens 1 and 7. It is the widest
     * options or pause label plus 32 pixels, measured in setScreen 3 while sprite 0 is in use.
     */
    private static int width;
    /**
     * The titles of the five statistic pairs that drawStats shows; its loop runs exactly five
     * times, once per entry.
     */
    private static final int[] EVENT_OPTIONS_MENU = {390, 391, 392, 393, 394};
    /**
     * Entry 7 of allMenuIds, so drawList shows it when it is given list index 7.
     */
    public static final int[] spriteIds = {421, 422, 425, 426, 428, 429, 431, 432};
    /**
     * Entry 8 of allMenuIds, so drawList shows it when it is given list index 8.
     */
    private static int[] WEAPON_TITLE_LABS = {433, 434, 437, 438, 440, 441, 443, 444};
    /**
     * The names of the twelve bonus entries on screen 12; entry n belongs to bit n + 16 of
     * WorldScene.getActiveFlags. setScreen measures these same names to set up the marquee.
     */
    public static final int[] EVENT_STATE_LABELS = {397, 398, 399, 400, 401, 402, 403, 404, 405, 406, 407, 408};
    /**
     * The descriptions paired by index with EVENT_STATE_LABELS; each is wrapped under its bonus
     * name on screen 12.
     */
    public static final int[] STAGE_INFO_LABELS = {409, 410, 411, 412, 413, 414, 415, 416, 417, 418, 419, 420};
    /**
     * The frames of sprite slot 42 for team indexes 0, 1 and 2, drawn under the side choices on
     * screens 9 and 16.
     */
    private static final int[] TEAM_ICON_FRAMES = {1, 8, 31};

    /**
     * init creates it. Screen 2 renders it and forwards input to it while it is active, and the
     * main menu hides id 333 until isReady reports true.
     */
    public static TableBase menuController = null;
    public static boolean isBusy;
    /**
     * A scratch label shared by nearly every draw path. loadLabel refills it, so any text read
     * from it belongs to the last id loaded. For that reason screens 18, 19 and 21 reload their
     * message every frame. setScreen 12 leaves it holding the last bonus name it measured.
     */
    private static Label fontHint;

    // Viewport state saved while the bridge screen is shown
    private static int savedOffsetX;
    private static int savedOffsetY;
    private static int savedStartX;
    private static int savedStartY;
    private static int savedMode;
    private static int savedVelocityX;
    private static int savedLimitX;
    private static int savedLimitY;
    private static int savedZoom;

    /**
     * The heading of screen 12 with the count of set low event bits appended, for example " (3)".
     * setScreen 12 builds it once.
     */
    private static Label itemTotalLabel;
    /**
     * The heading of screen 12's bonus section, carrying the count of set bits 16..27.
     */
    private static Label hintLabel;

    /**
     * A wrap buffer shared by the drawing code. Element 0 holds the line count, and drawLines
     * reads the line data from index 1 up to that count. Screens 19 and 21 fill it in setScreen
     * and draw it unchanged every frame, so any draw path that rewraps it in between replaces
     * their text.
     */
    public static short[] textLines = new short[128];
    /**
     * The text id of the message on screen 18, or -1 when there is none. setScreen resets it to -1
     * first, and update leaves screen 18 at once while it stays -1.
     */
    private static int messageId;
    /**
     * The wrapped layout of the screen 18 message, in the same format as textLines, made once by
     * setScreen 18. closeScreen zeroes its 20 entries.
     */
    static short[] bridgeText = new short[20];
    /**
     * A cut-down copy of bridgeText that update rebuilds every frame so that only the revealed
     * characters are drawn. draw passes it to drawLines in place of the full layout.
     */
    private static short[] blinkCounter = new short[20];
    /**
     * The number of characters of the screen 18 message revealed so far; setScreen 18 zeroes it.
     */
    private static short typedChars;
    /**
     * True when at least one bonus name on screen 12 is wider than its clip box; only then does
     * update move blinkScrollX.
     */
    private static boolean isBlinking;
    /**
     * The marquee offset for bonus names that are too wide. setScreen starts it at the largest
     * overflow among them, and update then counts it down to -14 and restarts it at 30. draw
     * treats negative values as 0, so the name rests at its start for those frames.
     */
    private static int blinkScrollX;

    /**
     * The list table for drawList, which takes the position in this array as listIndex. Callers
     * pass 0 (main menu), 2 (screen 11), and 11 and 12 (the screen 6 tabs). drawList special-cases
     * 11 and 12, so inserting or reordering entries shifts every caller.
     */
    private static int[][] allMenuIds = {MAIN_MENU_LABELS, OPTIONS_LABELS, EVENT_MENU_LABELS, PAUSE_MENU_LABELS,
            HINT_TEXT_SPRITES, INFO_TEXT_LABELS, EVENT_OPTIONS_MENU, spriteIds, WEAPON_TITLE_LABS,
            EVENT_STATE_LABELS, STAGE_INFO_LABELS, HELP_MENU_LABELS, GALAXY_INFO_LABELS};

    /**
     * This must run once before any screen opens. It caches the list lengths, allocates the pause
     * label holders, parses screen 1's row count from resource 16, and builds menuController at
     * full screen size from resource 17.
     */
    public static void init() {
        mainMenuSize = MAIN_MENU_LABELS.length;
        // Sized by the pause list (six entries) rather than the options list (five), because
        // setScreen 3 writes both lists into these slots.
        items = new Label[pauseMenuSize = PAUSE_MENU_LABELS.length];
        settingsMenuSize = OPTIONS_LABELS.length;
        eventMenuSize = EVENT_MENU_LABELS.length;
        listSize = INFO_TEXT_LABELS.length;
        fontHint = new Label("");
        isBusy = false;
        byte[] menuConfig = GameMain.readBytes(16);
        itemCount = AppInitializer.parseConfig(menuConfig);
        // The controller is built after the row count is parsed, then given its rows from resource
        // 17 and, below, its five fonts.
        menuController = new CodeLookupTable(GameMain.screenWidth, GameMain.screenHeight);
        menuController.setRows(GameMain.readBytes(17));
        // Font slot 2 gets sprites[5]; slots 0, 1, 3 and 4 all get sprites[4].
        Object[] fonts = new Object[5];
        fonts[0] = GameMain.sprites[4];
        fonts[2] = GameMain.sprites[5];
        fonts[3] = GameMain.sprites[4];
        fonts[4] = GameMain.sprites[4];
        fonts[1] = GameMain.sprites[4];
        menuController.setFonts(fonts);
    }

    /**
     * Prepares the fields one screen needs and makes that screen current. Every call clears
     * messageId first. Most cases return early, but 6 and 15 reach the shared tail, which resets
     * the arrow sprite, the selection and screenId. Some cases redirect: 12 goes to 9 when no
     * flags are set during a forced-sides match, and 18 goes to 4 outside regions 7 and 14.
     */
    public static void setScreen(int screen) {
        messageId = -1;
        switch (screen) {
            case 0:
                // Row 1 is the default because row 0 is hidden without a save; with a save, the
                // cursor still starts on row 1.
                ObjectTable.initStage();
                selectedIndex = 1;
                screenId = screen;
                return;
            case 1:
                selectedIndex = AppInitializer.getDefaultIndex();
                screenId = screen;
                return;
            case 2:
                {
                    // Disposes the sprite in slot 46 before the controller runs; the other screens
                    // draw slot 46 as their backdrop.
                    ObjectTable.slots[46].dispose();
                    AppInitializer.setMode(21);
                    menuController.clear();
                    selectedIndex = 0;
                    screenId = screen;
                    return;
                }
            case 3:
                // Measures every options label and every shown pause label and keeps the widest.
                // For example, a widest label of 118 pixels gives a box 150 pixels wide after the
                // 32 pixels of padding.
                width = 0;
                AppInitializer.useSprite(GameMain.sprites[0]);
                for (int n = 0; n < OPTIONS_LABELS.length; n++) {
                    items[n] = AppInitializer.loadLabel(OPTIONS_LABELS[n], items[n]);
                    int labelWidth;
                    if ((labelWidth = AppInitializer.measureWidth(items[n])) > width) {
                        width = labelWidth;
                    }
                }
                for (int n = 0; n < pauseMenuSize; n++) {
                    if (n != skippedPauseItem) {
                        items[n] = AppInitializer.loadLabel(PAUSE_MENU_LABELS[n], items[n]);
                        int labelWidth;
                        if ((labelWidth = AppInitializer.measureWidth(items[n])) > width) {
                            width = labelWidth;
                        }
                    }
                }
                width += 32;
                selectedIndex = 0;
                screenId = screen;
                return;
            case 4:
                ObjectTable.slots[11].setFrame(0);
                selectedIndex = 0;
                screenId = screen;
                // Starts the statistics at the top. The bar growth counter scrollY is not touched
                // here.
                resultScroll = 0;
                return;
            case 5:
                ObjectTable.slots[11].setFrame(0);
                selectedIndex = 0;
                screenId = screen;
                resultScroll = 0;
                return;
            case 6:
                break;
            case 7:
                selectedIndex = 0;
                screenId = screen;
                return;
            case 8:
                screenId = screen;
                return;
            case 9:
                ObjectTable.slots[11].setFrame(0);
                setupStep = 0;
                // Screen 9's first step offers regions 15 through maxLives, and the confirming key
                // sets currentRegion to selectedIndex + 15. For example, maxLives 17 gives three
                // rows, for regions 15, 16 and 17.
                listSize = GameMain.maxLives - 15 + 1;
                selectedIndex = 0;
                firstChoice = 0;
                secondChoice = 0;
                thirdChoice = 1;
                screenId = screen;
                return;
            case 10:
                // Saves nine ViewportScroller fields so closeScreen can put them back. It then
                // stops scrolling, removes the bar, gives the play area 200 pixels of height and
                // recalculates the layout.
                savedOffsetX = ViewportScroller.offsetX;
                savedOffsetY = ViewportScroller.offsetY;
                savedStartX = ViewportScroller.x;
                savedStartY = ViewportScroller.y;
                savedMode = ViewportScroller.mode;
                savedVelocityX = ViewportScroller.currentSpeed;
                savedLimitX = ViewportScroller.targetX;
                savedLimitY = ViewportScroller.targetY;
                savedZoom = ViewportScroller.maxSpeed;
                ViewportScroller.mode = 0;
                ViewportScroller.resetSpeed();
                GameMain.barHeight = 0;
                GameMain.playHeight = 200;
                GameMain.recalcLayout();
                selectedIndex = 0;
                screenId = screen;
                return;
            case 11:
                ObjectTable.slots[11].setFrame(0);
                selectedIndex = 0;
                screenId = screen;
                return;
            case 12:
                {
                    ObjectTable.slots[11].setFrame(0);
                    // The low 15 bits count as events and bits 16..27 as bonuses. For example,
                    // flags 0x00030005 give eventCount 2 (bits 0 and 2) and bonusCount 2 (bits 16
                    // and 17).
                    int eventFlags = WorldScene.getActiveFlags();
                    int eventCount = 0;
                    int bonusCount = 0;
                    if (eventFlags != 0) {
                        for (int bit = 0; bit < 15; bit++) {
                            if ((eventFlags & 1 << bit) != 0) {
                                eventCount++;
                            }
                        }
                        for (int bit = 0; bit < 12; bit++) {
                            if ((eventFlags & 1 << bit + 16) != 0) {
                                bonusCount++;
                            }
                        }
                    } else if (WorldScene.forcedSides) {
                        setScreen(9);
                        return;
                    }
                    // Both headings are built once here; draw only wraps and shows them.
                    itemTotalLabel = AppInitializer.loadLabel(389, fontHint).withText(" (" + eventCount + ")");
                    hintLabel = AppInitializer.loadLabel(385, fontHint).withText(" (" + bonusCount + ")");
                    eventScroll = 0;
                    selectedIndex = 0;
                    screenId = screen;
                    isBlinking = false;
                    blinkScrollX = 0;
                    // Names wider than the clip area scroll back and forth
                    for (int bit = 0; bit < 12; bit++) {
                        if ((eventFlags & 1 << bit + 16) != 0) {
                            AppInitializer.useSprite(GameMain.sprites[5]);
                            int nameWidth = AppInitializer.measureWidth(
                                    fontHint = AppInitializer.loadLabel(EVENT_STATE_LABELS[bit], fontHint));
                            // The clip width is 140 pixels in portrait and 190 when the screen is
                            // wider than it is tall; draw uses the same rule. For example, a
                            // 220-pixel name in portrait overflows by 80, so blinkScrollX starts
                            // at 80 unless a wider name needs more.
                            int clipWidth = 140;
                            if (GameMain.screenHeight < GameMain.screenWidth) {
                                clipWidth = 190;
                            }
                            if (nameWidth > clipWidth) {
                                isBlinking = true;
                                if (blinkScrollX < nameWidth - clipWidth) {
                                    blinkScrollX = nameWidth - clipWidth;
                                }
                            }
                        }
                    }
                    return;
                }
            case 13:
                ObjectTable.slots[11].setFrame(0);
                screenId = screen;
                selectedIndex = 0;
                return;
            case 14:
                textScroll = 0;
                screenId = screen;
                return;
            case 15:
                ObjectTable.slots[11].setFrame(0);
                selectedIndex = 0;
                screenId = screen;
                break;
            case 16:
                ObjectTable.slots[11].setFrame(0);
                setupStep = 0;
                listSize = BONUS_MODE_LABELS.length;
                selectedIndex = 0;
                secondChoice = 0;
                thirdChoice = 1;
                screenId = screen;
                return;
            case 17:
                textScroll = 0;
                screenId = screen;
                return;
            case 18:
                ObjectTable.slots[11].setFrame(0);
                // Only regions 7 and 14 carry a message, ids 93 and 94, which is wrapped into
                // bridgeText at 200 pixels. Any other region goes straight to the results screen
                // 4.
                if (WorldScene.currentRegion == 7) {
                    messageId = 93;
                    AppInitializer.loadLabel(93, fontHint);
                    AppInitializer.wrapText(fontHint, bridgeText, 200, (short) 124);
                    screenId = screen;
                    typedChars = 0;
                    return;
                }
                if (WorldScene.currentRegion == 14) {
                    messageId = 94;
                    AppInitializer.loadLabel(94, fontHint);
                    AppInitializer.wrapText(fontHint, bridgeText, 200, (short) 124);
                    screenId = screen;
                    typedChars = 0;
                    return;
                }
                setScreen(4);
                return;
            case 19:
                {
                    screenId = screen;
                    // Wraps text 467 into textLines now; screen 19's draw reuses this layout every
                    // frame without wrapping it again.
                    AppInitializer.wrapText(fontHint = AppInitializer.loadLabel(467, fontHint), textLines,
                            GameMain.screenWidth - 5, (short) 124);
                    return;
                }
            case 20:
                screenId = screen;
                return;
            case 21:
                {
                    screenId = screen;
                    // Works like screen 19 but with text 341, which screen 21 draws from
                    // textLines.
                    AppInitializer.wrapText(fontHint = AppInitializer.loadLabel(341, fontHint), textLines,
                            GameMain.screenWidth - 5, (short) 124);
                    return;
                }
            default:
                return;
        }
        // The shared tail, reached only by cases 6 and 15.
        ObjectTable.slots[11].setFrame(0);
        selectedIndex = 0;
        screenId = screen;
    }

    /**
     * Undoes what the current screen changed outside this class and marks no screen as current.
     * Leaving screen 10 without this call would keep the play area and scroller in that screen's
     * layout. Leaving 18 without it would let the next message start from stale line data.
     */
    public static void closeScreen() {
        switch (screenId) {
            case 10:
                // This runs before the saved fields are written back, so the saved scroller values
                // are the last ones set.
                GameMain.updateScreenSize(true);
                ViewportScroller.offsetX = savedOffsetX;
                ViewportScroller.offsetY = savedOffsetY;
                ViewportScroller.x = savedStartX;
                ViewportScroller.y = savedStartY;
                ViewportScroller.mode = savedMode;
                ViewportScroller.currentSpeed = savedVelocityX;
                ViewportScroller.targetX = savedLimitX;
                ViewportScroller.targetY = savedLimitY;
                ViewportScroller.maxSpeed = savedZoom;
                break;
            case 18:
                for (int n = 0; n < 20; n++) {
                    bridgeText[n] = 0;
                    blinkCounter[n] = 0;
                }
                break;
            default:
                break;
        }
        screenId = -1;
        selectedIndex = 0;
    }

    /**
     * Handles one frame of input for screenId. Each screen tests its key masks in an if-else
     * chain, so a frame acts on at most one of them. Transitions either pair closeScreen with
     * setScreen or call GameMain.setState when control leaves the menus. Lists wrap the selection
     * at both ends.
     */
    public static void update() {
        switch (screenId) {
            case 0:
                updateParticles();
                if (GameCanvas.isPressed(4144)) {
                    // Dispatch is by text id, so reordering MAIN_MENU_LABELS keeps each action
                    // tied to its label.
                    switch (MAIN_MENU_LABELS[selectedIndex]) {
                        case 3:
                            closeScreen();
                            setScreen(13);
                            break;
                        case 331:
                            closeScreen();
                            setScreen(15);
                            return;
                        case 333:
                            if (GameMain.musicOn) {
                                GameMain.devicePlayer.stop();
                            }
                            closeScreen();
                            setScreen(2);
                            return;
                        case 335:
                            // Id 335 acts only when maxStars names a region from 0 to 14. It makes
                            // that region current and applies its music mode when
                            // skillValue(region, 16) is not -1. It then loads ListMenu from
                            // skillValue(region, 10) and opens screen 8. Otherwise the key does
                            // nothing.
                            if (GameMain.maxStars >= 0 && GameMain.maxStars < 15) {
                                closeScreen();
                                WorldScene.forcedSides = false;
                                WorldScene.skipCollision = false;
                                int musicId;
                                if ((musicId = WorldScene.skillValue(WorldScene.currentRegion = GameMain.maxStars,
                                        16)) != -1) {
                                    AppInitializer.setMode(musicId);
                                }
                                ListMenu.load(WorldScene.skillValue(WorldScene.currentRegion, 10), true);
                                setScreen(8);
                                return;
                            }
                            break;
                        case 336:
                            closeScreen();
                            setScreen(7);
                            return;
                        case 337:
                            closeScreen();
                            setScreen(17);
                            return;
                        case 338:
                            closeScreen();
                            setScreen(14);
                            return;
                        case 339:
                            // Bit 0 always unlocks screen 11's first row; bit 1 is set only when
                            // the low 16 bits of bestTotal are non-zero.
                            cardState |= 1;
                            if ((GameMain.bestTotal & 0xffff) != 0) {
                                cardState |= 2;
                            }
                            closeScreen();
                            setScreen(11);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                if (GameCanvas.isPressed(524288)) {
                    closeScreen();
                    setScreen(13);
                    return;
                }
                // Without a save the first entry is skipped; entry 333 only shows when ready
                if (GameCanvas.isPressed(513)) {
                    // Each clause decrements only when its own maxStars test holds, so exactly one
                    // decrement happens. Without a save, the lowest reachable row is 1: from row 1
                    // the index drops to 0, which is below 1, so it wraps to 7. With a save, it
                    // wraps from 0 to 7.
                    if (GameMain.maxStars < 0 && --selectedIndex < 1
                            || GameMain.maxStars >= 0 && --selectedIndex < 0) {
                        selectedIndex = mainMenuSize - 1;
                    }
                    // Takes a second step past id 333 (row 2) while the controller is not ready.
                    // Moving up from row 3 lands on row 2 and continues to row 1.
                    if (!menuController.isReady() && MAIN_MENU_LABELS[selectedIndex] == 333
                            && (GameMain.maxStars < 0 && --selectedIndex < 1
                                    || GameMain.maxStars >= 0 && --selectedIndex < 0)) {
                        selectedIndex = mainMenuSize - 1;
                        return;
                    }
                } else if (GameCanvas.isPressed(32770)) {
                    // Without a save, moving down from the last row adds 2 so that row 0 is
                    // jumped: (7 + 2) % 8 gives row 1.
                    if (GameMain.maxStars < 0 && selectedIndex + 1 == mainMenuSize) {
                        selectedIndex = (selectedIndex + 2) % mainMenuSize;
                    } else {
                        selectedIndex = (selectedIndex + 1) % mainMenuSize;
                    }
                    // Skips id 333 the same way going down: from row 1 the index lands on 2 and
                    // moves on to 3.
                    if (!menuController.isReady() && MAIN_MENU_LABELS[selectedIndex] == 333) {
                        if (GameMain.maxStars < 0 && selectedIndex + 1 == mainMenuSize) {
                            selectedIndex = (selectedIndex + 2) % mainMenuSize;
                            return;
                        }
                        selectedIndex = (selectedIndex + 1) % mainMenuSize;
                    }
                }
                return;
            case 1:
                if (GameMain.gameState != 6) {
                    updateParticles();
                }
                if (GameCanvas.isPressed(4144)) {
                    // Applies the chosen row at once and saves it while the screen stays open.
                    // Clearing Hud.cachedLabelId makes the HUD reload its text.
                    AppInitializer.selectLevel(selectedIndex);
                    Hud.cachedLabelId = -1;
                    GameMain.selectedLevel = selectedIndex;
                    GameMain.saveProgress();
                    return;
                }
                // Mask 524352 returns to the options screen 7, which is the screen that opens
                // screen 1.
                if (GameCanvas.isPressed(524352)) {
                    closeScreen();
                    setScreen(7);
                    return;
                }
                if (GameCanvas.isPressed(513)) {
                    if (--selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                        return;
                    }
                } else if (GameCanvas.isPressed(32770)) {
                    selectedIndex = (selectedIndex + 1) % itemCount;
                }
                return;
            case 2:
                // While the controller is active it owns the input. Once it becomes inactive, the
                // main menu returns and music track 28 starts if music is on.
                if (menuController.isActive()) {
                    menuController.handleInput();
                    return;
                }
                closeScreen();
                setScreen(0);
                if (GameMain.musicOn) {
                    GameMain.devicePlayer.play(28);
                }
                return;
            case 3:
                if (GameCanvas.isPressed(4144)) {
                    switch (PAUSE_MENU_LABELS[selectedIndex]) {
                        case 336:
                            closeScreen();
                            setScreen(7);
                            return;
                        case 337:
                            closeScreen();
                            setScreen(17);
                            return;
                        case 340:
                            GameMain.setState(5);
                            return;
                        case 341:
                            closeScreen();
                            setScreen(21);
                            return;
                        case 342:
                            closeScreen();
                            setScreen(19);
                            break;
                        case 343:
                            closeScreen();
                            setScreen(10);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                // Leaving the pause menu with mask 524352 while music is on zeroes countdownC and
                // lets WorldScene update the music before GameMain moves to state 5.
                if (GameCanvas.isPressed(524352)) {
                    if (GameMain.musicOn) {
                        GameMain.countdownC = 0;
                        WorldScene.updateMusic();
                    }
                    GameMain.setState(5);
                    return;
                }
                if (GameCanvas.isPressed(513)) {
                    // Adding size - 1 before the modulo keeps the index non-negative. With six
                    // rows and row 1 skipped, moving up from row 2 gives 1 and then steps on to 0.
                    // Moving down from row 0 gives 1 and then 2.
                    if ((selectedIndex = (selectedIndex + pauseMenuSize - 1) % pauseMenuSize) == skippedPauseItem) {
                        selectedIndex = (selectedIndex + pauseMenuSize - 1) % pauseMenuSize;
                        return;
                    }
                } else if (GameCanvas.isPressed(32770)
                        && (selectedIndex = (selectedIndex + 1) % pauseMenuSize) == skippedPauseItem) {
                    selectedIndex = (selectedIndex + 1) % pauseMenuSize;
                }
                return;
            case 4:
                {
                    // When event flags are set, mask 4144 or 524288 leads to GameMain state 11,
                    // which is the only way out. Scrolling still works through the held keys
                    // below.
                    int eventFlags = WorldScene.getActiveFlags();
                    if (eventFlags != 0) {
                        if (GameCanvas.isPressed(4144) || GameCanvas.isPressed(524288)) {
                            GameMain.setState(11);
                            return;
                        }
                        if (GameCanvas.isHeld(32770)) {
                            // Scrolls 10 pixels per frame while the key is held, as long as the
                            // content drawn last frame still extends below the screen.
                            if (contentHeight - resultScroll > GameMain.screenHeight) {
                                resultScroll += 10;
                                return;
                            }
                        } else if (GameCanvas.isHeld(513) && resultScroll > 0) {
                            resultScroll -= 10;
                            return;
                        }
                    } else if (GameCanvas.isHeld(32770)) {
                        if (contentHeight - resultScroll > GameMain.screenHeight) {
                            resultScroll += 10;
                            return;
                        }
                    } else if (GameCanvas.isHeld(513)) {
                        if (resultScroll > 0) {
                            resultScroll -= 10;
                            return;
                        }
                    } else if (GameCanvas.isPressed(4144)) {
                        // Continuing is offered only when maxStars names a region other than the
                        // current one and the match was not a forced-sides one. draw shows panel
                        // 335 under the same test.
                        if (GameMain.maxStars >= 0 && GameMain.maxStars != WorldScene.currentRegion
                                && !WorldScene.forcedSides) {
                            closeScreen();
                            WorldScene.forcedSides = false;
                            int musicId;
                            if ((musicId = WorldScene.skillValue(WorldScene.currentRegion = GameMain.maxStars,
                                    16)) != -1) {
                                AppInitializer.setMode(musicId);
                            }
                            // The music restarts in three steps: stop, set loop count -1, then
                            // play track 28.
                            if (GameMain.musicOn) {
                                GameMain.devicePlayer.stop();
                                GameMain.devicePlayer.setLoopCount2(-1);
                                GameMain.devicePlayer.play(28);
                            }
                            ListMenu.load(WorldScene.skillValue(WorldScene.currentRegion, 10), true);
                            GameMain.setState(4);
                            setScreen(8);
                            return;
                        }
                    } else if (GameCanvas.isPressed(524352)) {
                        // Goes back to the main menu, with GameMain in state 4 and track 28
                        // restarted when music is on.
                        closeScreen();
                        GameMain.setState(4);
                        setScreen(0);
                        if (GameMain.musicOn) {
                            GameMain.devicePlayer.setLoopCount2(-1);
                            GameMain.devicePlayer.play(28);
                        }
                    }
                    return;
                }
            case 5:
                // Mask 4144 closes the screen and moves GameMain to state 8. Scrolling has lower
                // priority than both this mask and 524352.
                if (GameCanvas.isPressed(4144)) {
                    closeScreen();
                    GameMain.setState(8);
                    return;
                }
                if (GameCanvas.isPressed(524352)) {
                    closeScreen();
                    GameMain.setState(4);
                    setScreen(0);
                    if (GameMain.musicOn) {
                        GameMain.devicePlayer.setLoopCount2(-1);
                        GameMain.devicePlayer.play(28);
                        return;
                    }
                } else if (GameCanvas.isHeld(32770)) {
                    if (contentHeight - resultScroll > GameMain.screenHeight) {
                        resultScroll += 10;
                        return;
                    }
                } else if (GameCanvas.isHeld(513) && resultScroll > 0) {
                    resultScroll -= 10;
                }
                return;
            case 6:
                if (GameCanvas.isPressed(4144)) {
                    // Clears the forced-sides and skip-collision flags so the chosen campaign
                    // region plays as a normal match.
                    WorldScene.forcedSides = false;
                    WorldScene.skipCollision = false;
                    if (tabIndex == 0) {
                        switch (HELP_MENU_LABELS[selectedIndex]) {
                            // Id 346 starts region 0 and also resets GameMenu2's per-campaign
                            // counters and flags, saving them right away.
                            case 346:
                                WorldScene.currentRegion = 0;
                                GameMenu2.flawlessRegions = 0;
                                GameMenu2.noMissionLost = true;
                                GameMenu2.grandCampaignRegions = 0;
                                GameMenu2.allSitesHeld = true;
                                GameMenu2.shadowOpsRegions = 0;
                                GameMenu2.noSpyFought = true;
                                GameMain.saveProgress();
                                break;
                            case 347:
                                WorldScene.currentRegion = 1;
                                break;
                            case 348:
                                WorldScene.currentRegion = 2;
                                break;
                            case 349:
                                WorldScene.currentRegion = 3;
                                break;
                            case 350:
                                WorldScene.currentRegion = 4;
                                break;
                            case 351:
                                WorldScene.currentRegion = 5;
                                break;
                            case 352:
                                WorldScene.currentRegion = 6;
                                break;
                            case 353:
                                WorldScene.currentRegion = 7;
                                break;
                            default:
                                break;
                        }
                    } else if (tabIndex == 1) {
                        switch (GALAXY_INFO_LABELS[selectedIndex]) {
                            case 354:
                                WorldScene.currentRegion = 8;
                                break;
                            case 355:
                                WorldScene.currentRegion = 9;
                                break;
                            case 356:
                                WorldScene.currentRegion = 10;
                                break;
                            case 357:
                                WorldScene.currentRegion = 11;
                                break;
                            case 358:
                                WorldScene.currentRegion = 12;
                                break;
                            case 359:
                                WorldScene.currentRegion = 13;
                                break;
                            case 360:
                                WorldScene.currentRegion = 14;
                                break;
                            default:
                                break;
                        }
                    }
                    // Once the region is set, the same music and ListMenu loading runs for both
                    // tabs. ListMenu.load receives false here, while the main menu and the result
                    // screens pass true.
                    int musicId;
                    if ((musicId = WorldScene.skillValue(WorldScene.currentRegion, 16)) != -1) {
                        AppInitializer.setMode(musicId);
                    }
                    ListMenu.load(WorldScene.skillValue(WorldScene.currentRegion, 10), false);
                    setScreen(8);
                    return;
                }
                if (GameCanvas.isPressed(524352)) {
                    closeScreen();
                    setScreen(15);
                    return;
                }
                // Moving up wraps to the last unlocked row: bestWorld on tab 0 and bestStage - 8
                // on tab 1. Moving down wraps modulo the unlocked count. For example, bestStage 10
                // gives three rows, 0..2, which map to regions 8..10.
                if (GameCanvas.isPressed(513)) {
                    if (--selectedIndex < 0) {
                        if (tabIndex == 0) {
                            selectedIndex = GameMain.bestWorld;
                            return;
                        }
                        if (tabIndex == 1) {
                            selectedIndex = GameMain.bestStage - 7 - 1;
                            return;
                        }
                    }
                } else if (GameCanvas.isPressed(32770)) {
                    if (tabIndex == 0) {
                        selectedIndex = (selectedIndex + 1) % (GameMain.bestWorld + 1);
                        return;
                    }
                    if (tabIndex == 1) {
                        selectedIndex = (selectedIndex + 1) % (GameMain.bestStage - 7);
                    }
                }
                return;
            case 7:
                if (GameMain.gameState != 6) {
                    updateParticles();
                }
                if (GameCanvas.isPressed(4144)) {
                    switch (OPTIONS_LABELS[selectedIndex]) {
                        case 332:
                            closeScreen();
                            setScreen(1);
                            return;
                        case 375:
                            // Vibration toggles and is saved. Turning it on calls onFinished(100)
                            // on the device player, and clearKeys(3) runs after either toggle.
                            GameMain.vibrateOn = !GameMain.vibrateOn;
                            GameMain.saveProgress();
                            if (GameMain.vibrateOn) {
                                GameMain.devicePlayer.onFinished(100);
                            }
                            GameCanvas.clearKeys(3);
                            return;
                        case 377:
                            // The assignment inside the test flips musicOn and then checks the new
                            // value. When turned on, the player is enabled and restarted with loop
                            // count -1: track 30 in game after a failure, 29 in game otherwise, or
                            // 28 in the menus. When turned off, the player only stops.
                            if (GameMain.musicOn = !GameMain.musicOn) {
                                GameMain.devicePlayer.setEnabled(GameMain.musicOn);
                                if (GameMain.gameState == 6) {
                                    if (GameMain.failedFlag) {
                                        GameMain.devicePlayer.setLoopCount2(-1);
                                        GameMain.devicePlayer.play(30);
                                    } else {
                                        GameMain.devicePlayer.setLoopCount2(-1);
                                        GameMain.devicePlayer.play(29);
                                    }
                                } else {
                                    GameMain.devicePlayer.setLoopCount2(-1);
                                    GameMain.devicePlayer.play(28);
                                }
                            } else {
                                GameMain.devicePlayer.stop();
                            }
                            GameCanvas.clearKeys(3);
                            return;
                        case 379:
                            // Toggles sound effects, saves, and unpauses CursorController. It then
                            // ends each of the 8 task slots whose field 0 is 1 by zeroing fields 0
                            // and 2. For kinds 1 and 2 it also removes the entity whose id is in
                            // field 7, unless that id is -1.
                            GameMain.sfxOn = !GameMain.sfxOn;
                            GameMain.saveProgress();
                            CursorController.paused = false;
                            for (int channel = 0; channel < 8; channel++) {
                                if (TaskSlots.slots[channel][0] == 1) {
                                    TaskSlots.slots[channel][0] = 0;
                                    TaskSlots.slots[channel][2] = 0;
                                    switch (TaskSlots.slots[channel][1]) {
                                        case 1:
                                        case 2:
                                            if (TaskSlots.slots[channel][7] != -1) {
                                                WorldScene.removeEntity(WorldScene.findEntityById(TaskSlots.slots[channel][7]));
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            return;
                        case 381:
                            GameMain.orderLinesOn = !GameMain.orderLinesOn;
                            GameMain.saveProgress();
                            return;
                        case 383:
                            // The reset confirmation opens only outside the game, which matches
                            // the row being hidden in game.
                            if (GameMain.gameState != 6) {
                                closeScreen();
                                setScreen(20);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (GameCanvas.isPressed(524352)) {
                    // Goes back to the pause menu in game, otherwise to the main menu.
                    closeScreen();
                    if (GameMain.gameState == 6) {
                        setScreen(3);
                        return;
                    }
                    setScreen(0);
                    return;
                }
                // In game, entries 332 and 383 are hidden
                if (GameCanvas.isPressed(513)) {
                    // In game, moving up from row 0 wraps to row 4 (id 383) and steps once more to
                    // row 3. A single extra step is enough because the two hidden ids are not next
                    // to each other.
                    if (--selectedIndex < 0) {
                        selectedIndex = settingsMenuSize - 1;
                    }
                    if (GameMain.gameState == 6
                            && (OPTIONS_LABELS[selectedIndex] == 332 || OPTIONS_LABELS[selectedIndex] == 383)
                            && --selectedIndex < 0) {
                        selectedIndex = settingsMenuSize - 1;
                        return;
                    }
                } else if (GameCanvas.isPressed(32770)) {
                    // Moving down in game: from row 1 the index reaches row 2 (id 332) and skips
                    // to 3; from row 3 it reaches row 4 (id 383) and wraps to 0.
                    selectedIndex = (selectedIndex + 1) % settingsMenuSize;
                    if (GameMain.gameState == 6
                            && (OPTIONS_LABELS[selectedIndex] == 332 || OPTIONS_LABELS[selectedIndex] == 383)) {
                        selectedIndex = (selectedIndex + 1) % settingsMenuSize;
                    }
                }
                return;
            case 8:
                ListMenu.update();
                return;
            case 9:
                updateParticles();
                if (GameCanvas.isPressed(4144)) {
                    // Mask 4144 advances the setup. Step 0 turns the row into region selectedIndex
                    // + 15 and switches to the three team choices. Step 1 stores side A. Step 2
                    // stores side B, marks a forced-sides match with collision checks on, resets
                    // noPowerUsed and moves GameMain to state 8. The next step's remembered choice
                    // is put back into selectedIndex.
                    switch (setupStep) {
                        case 0:
                            WorldScene.currentRegion = selectedIndex + 15;
                            listSize = HINT_TEXT_SPRITES.length;
                            setupStep++;
                            selectedIndex = secondChoice;
                            break;
                        case 1:
                            WorldScene.forcedSideA = selectedIndex;
                            setupStep++;
                            selectedIndex = thirdChoice;
                            break;
                        case 2:
                            WorldScene.forcedSideB = selectedIndex;
                            WorldScene.forcedSides = true;
                            WorldScene.skipCollision = false;
                            GameMenu2.noPowerUsed = true;
                            GameMain.setState(8);
                            break;
                        default:
                            break;
                    }
                } else if (GameCanvas.isPressed(524352)) {
                    // Mask 524352 walks one step back, restoring that step's remembered choice
                    // and, for step 0, its list size. From step 0 it returns to screen 15.
                    switch (setupStep) {
                        case 0:
                            closeScreen();
                            setScreen(15);
                            break;
                        case 1:
                            selectedIndex = firstChoice;
                            listSize = GameMain.maxLives - 15 + 1;
                            setupStep--;
                            break;
                        case 2:
                            selectedIndex = secondChoice;
                            setupStep--;
                            break;
                        default:
                            break;
                    }
                } else if (GameCanvas.isPressed(513)) {
                    if (setupStep == 0 && --selectedIndex < 0) {
                        selectedIndex = listSize - 1;
                    }
                } else if (GameCanvas.isPressed(32770)) {
                    if (setupStep == 0) {
                        selectedIndex = (selectedIndex + 1) % listSize;
                    }
                } else if (GameCanvas.isPressed(2052)) {
                    if (setupStep != 0 && --selectedIndex < 0) {
                        selectedIndex = listSize - 1;
                    }
                } else if (GameCanvas.isPressed(8200) && setupStep != 0) {
                    selectedIndex = (selectedIndex + 1) % listSize;
                }
                // Runs every frame, so the active step's choice is always stored and survives
                // moving back and forth between steps.
                switch (setupStep) {
                    case 0:
                        firstChoice = selectedIndex;
                        return;
                    case 1:
                        secondChoice = selectedIndex;
                        return;
                    case 2:
                        thirdChoice = selectedIndex;
                        break;
                    default:
                        break;
                }
                return;
            case 10:
                // Mask 524352 returns to the pause menu only when 4144 is not pressed in the same
                // frame. The scroller, tiles and HUD still tick this frame, after closeScreen has
                // restored the saved viewport.
                if (!GameCanvas.isPressed(4144) && GameCanvas.isPressed(524352)) {
                    closeScreen();
                    setScreen(3);
                }
                ViewportScroller.update();
                MapInfo.updateTiles();
                MapInfo.updateScroll();
                Hud.update();
                return;
            case 11:
                updateParticles();
                if (GameCanvas.isPressed(4144)) {
                    // Ids 385 and 386 open GameMenu2 with debugMode set to true or false, once
                    // their cardState bit is set. initSelection runs before GameMain.setState(9),
                    // and GameMenu2.state is written last, to 2 or 0.
                    switch (EVENT_MENU_LABELS[selectedIndex]) {
                        case 385:
                            if ((cardState & 1) != 0) {
                                GameMenu2.debugMode = true;
                                GameMenu2.initSelection();
                                GameMain.setState(9);
                                GameMenu2.state = 2;
                                return;
                            }
                            break;
                        case 386:
                            if ((cardState & 2) != 0) {
                                GameMenu2.debugMode = false;
                                GameMenu2.initSelection();
                                GameMain.setState(9);
                                GameMenu2.state = 0;
                                return;
                            }
                            break;
                        case 387:
                            closeScreen();
                            setScreen(16);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (GameCanvas.isPressed(524352)) {
                    closeScreen();
                    setScreen(0);
                    return;
                }
                if (GameCanvas.isPressed(513)) {
                    if (--selectedIndex < 0) {
                        selectedIndex = eventMenuSize - 1;
                        return;
                    }
                } else if (GameCanvas.isPressed(32770)) {
                    selectedIndex = (selectedIndex + 1) % eventMenuSize;
                }
                return;
            case 12:
                if (GameCanvas.isPressed(4144)) {
                    // Uses the same continue rule and sequence as the results screen 4.
                    if (GameMain.maxStars >= 0 && GameMain.maxStars != WorldScene.currentRegion
                            && !WorldScene.forcedSides) {
                        closeScreen();
                        WorldScene.forcedSides = false;
                        int musicId;
                        if ((musicId = WorldScene.skillValue(WorldScene.currentRegion = GameMain.maxStars,
                                16)) != -1) {
                            AppInitializer.setMode(musicId);
                        }
                        if (GameMain.musicOn) {
                            GameMain.devicePlayer.stop();
                            GameMain.devicePlayer.setLoopCount2(-1);
                            GameMain.devicePlayer.play(28);
                        }
                        ListMenu.load(WorldScene.skillValue(WorldScene.currentRegion, 10), true);
                        GameMain.setState(4);
                        setScreen(8);
                    }
                } else if (GameCanvas.isHeld(32770)) {
                    // The 15 subtracted here matches the black bar that draw paints along the
                    // bottom of screen 12.
                    if (contentHeight - eventScroll - 15 > GameMain.screenHeight) {
                        eventScroll += 10;
                    }
                } else if (GameCanvas.isHeld(513)) {
                    if (eventScroll > 0) {
                        eventScroll -= 10;
                    }
                } else if (GameCanvas.isPressed(524352)) {
                    closeScreen();
                    GameMain.setState(4);
                    setScreen(0);
                    if (GameMain.musicOn) {
                        GameMain.devicePlayer.setLoopCount2(-1);
                        GameMain.devicePlayer.play(28);
                    }
                }
                // Each marquee tick moves one pixel per frame, from the start value down to -14,
                // then jumps back to 30. draw clamps negative values to 0, so the name stays still
                // for 14 frames between sweeps.
                if (isBlinking) {
                    if (blinkScrollX > -14) {
                        blinkScrollX--;
                        return;
                    }
                    blinkScrollX = 30;
                }
                return;
            case 13:
                updateParticles();
                // Mask 32 saves progress and stops the MIDlet; mask 524352 returns to the main
                // menu.
                if (GameCanvas.isPressed(32)) {
                    GameMain.saveProgress();
                    SDKMIDlet.stopRunning();
                    return;
                }
                if (GameCanvas.isPressed(524352)) {
                    closeScreen();
                    setScreen(0);
                    return;
                }
                break;
            case 14:
            case 17:
                if (GameCanvas.isHeld(32770)) {
                    // Scrolling down stops once the remaining text fits in the screen minus 55
                    // pixels, the 35-pixel header plus 20. The exit mask is tested with isHeld, so
                    // holding it leaves at once.
                    if (contentHeight - textScroll > GameMain.screenHeight - 35 - 20) {
                        textScroll += 10;
                        return;
                    }
                } else if (GameCanvas.isHeld(513)) {
                    if (textScroll > 0) {
                        textScroll -= 10;
                        return;
                    }
                } else if (GameCanvas.isHeld(524352)) {
                    closeScreen();
                    if (GameMain.gameState == 6) {
                        setScreen(3);
                        return;
                    }
                    setScreen(0);
                }
                return;
            case 15:
                if (GameCanvas.isPressed(4144)) {
                    // Id 334 opens the match setup with tabIndex 2; ids 369 and 370 open screen 6
                    // on tab 0 or tab 1.
                    switch (MODE_LABELS[selectedIndex]) {
                        case 334:
                            tabIndex = 2;
                            closeScreen();
                            setScreen(9);
                            break;
                        case 369:
                            tabIndex = 0;
                            closeScreen();
                            setScreen(6);
                            return;
                        case 370:
                            tabIndex = 1;
                            closeScreen();
                            setScreen(6);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                // Mode 370 is skipped while it is still locked
                if (GameCanvas.isPressed(2052)) {
                    if (--selectedIndex < 0) {
                        selectedIndex = MODE_LABELS.length - 1;
                    }
                    // For example, with bestStage negative, moving left from row 2 lands on row 1
                    // (id 370) and steps on to row 0. Moving right from row 0 lands on row 1 and
                    // goes on to row 2.
                    if (GameMain.bestStage < 0 && MODE_LABELS[selectedIndex] == 370 && --selectedIndex < 0) {
                        selectedIndex = MODE_LABELS.length - 1;
                        return;
                    }
                } else if (GameCanvas.isPressed(8200)) {
                    selectedIndex = (selectedIndex + 1) % MODE_LABELS.length;
                    if (GameMain.bestStage < 0 && MODE_LABELS[selectedIndex] == 370) {
                        selectedIndex = (selectedIndex + 1) % MODE_LABELS.length;
                        return;
                    }
                } else if (GameCanvas.isPressed(524352)) {
                    // Sets screenId to 0 directly rather than calling setScreen(0), so
                    // ObjectTable.initStage does not run and selectedIndex keeps its value from
                    // this screen.
                    GameMain.setState(4);
                    screenId = 0;
                }
                return;
            case 16:
                updateParticles();
                if (GameCanvas.isPressed(4144)) {
                    switch (setupStep) {
                        case 0:
                            // Row 0 picks region 20 and row 1 picks region 19; the first
                            // assignment covers any other row.
                            WorldScene.currentRegion = 20;
                            if (selectedIndex == 0) {
                                WorldScene.currentRegion = 20;
                            }
                            if (selectedIndex == 1) {
                                WorldScene.currentRegion = 19;
                            }
                            listSize = HINT_TEXT_SPRITES.length;
                            setupStep++;
                            selectedIndex = secondChoice;
                            break;
                        case 1:
                            {
                                // Side B becomes the other of teams 0 and 1: side A 0 gives B 1,
                                // while side A 1 or 2 gives B 0. Unlike screen 9, this match sets
                                // skipCollision.
                                WorldScene.forcedSideB = (WorldScene.forcedSideA = selectedIndex) == 0 ? 1 : 0;
                                WorldScene.forcedSides = true;
                                WorldScene.skipCollision = true;
                                int musicId;
                                if ((musicId = WorldScene.skillValue(WorldScene.currentRegion, 16)) != -1) {
                                    AppInitializer.setMode(musicId);
                                }
                                // The scripts for the chosen region are released, initialised and
                                // loaded, in that order, before GameMain enters state 8.
                                ScriptEngine.release();
                                ScriptEngine.init(WorldScene.currentRegion);
                                ScriptEngine.loadScripts(WorldScene.currentRegion);
                                GameMain.setState(8);
                                break;
                            }
                        default:
                            break;
                    }
                } else if (GameCanvas.isPressed(524352)) {
                    // Going back from step 1 restores the bonus choice and its two-row list; going
                    // back from step 0 returns to screen 11.
                    switch (setupStep) {
                        case 0:
                            closeScreen();
                            setScreen(11);
                            break;
                        case 1:
                            selectedIndex = firstChoice;
                            listSize = BONUS_MODE_LABELS.length;
                            setupStep--;
                            break;
                        default:
                            break;
                    }
                } else if (GameCanvas.isPressed(513)) {
                    if (setupStep == 0 && --selectedIndex < 0) {
                        selectedIndex = listSize - 1;
                    }
                } else if (GameCanvas.isPressed(32770)) {
                    if (setupStep == 0) {
                        selectedIndex = (selectedIndex + 1) % listSize;
                    }
                } else if (GameCanvas.isPressed(2052)) {
                    if (setupStep != 0 && --selectedIndex < 0) {
                        selectedIndex = listSize - 1;
                    }
                } else if (GameCanvas.isPressed(8200) && setupStep != 0) {
                    selectedIndex = (selectedIndex + 1) % listSize;
                }
                switch (setupStep) {
                    case 0:
                        firstChoice = selectedIndex;
                        return;
                    case 1:
                        secondChoice = selectedIndex;
                        break;
                    default:
                        break;
                }
                return;
            case 18:
                {
                    updateParticles();
                    // When there is no message, or mask 4144 is pressed, the message ends: the
                    // results screen 4 opens and maxStars becomes -1.
                    if (messageId == -1 || GameCanvas.isPressed(4144)) {
                        closeScreen();
                        setScreen(4);
                        GameMain.maxStars = -1;
                        return;
                    }
                    // The message is reloaded into the shared fontHint every frame before its
                    // length and characters are read.
                    AppInitializer.loadLabel(messageId, fontHint);
                    // Reveal the message one word at a time
                    if (typedChars < fontHint.length()) {
                        // Each frame reveals one more character and then skips any spaces that
                        // follow, so a gap between words costs no frame of its own.
                        typedChars++;
                        while (fontHint.charAt(typedChars) == ' ') {
                            typedChars++;
                        }
                    }
                    // Rebuilds the cut-down line table. Every line end of bridgeText already
                    // passed by typedChars is copied and counted in entry 0, and the entry after
                    // them gets typedChars. For example, bridgeText {2, 30, 55} with typedChars 40
                    // gives entry 0 = 1, entry 1 = 30 and entry 2 = 40.
                    blinkCounter[0] = 0;
                    int line;
                    for (line = 1; typedChars > bridgeText[line] && line < bridgeText[0] + 1; line++) {
                        blinkCounter[0] = (short) line;
                        blinkCounter[line] = bridgeText[line];
                    }
                    blinkCounter[line] = typedChars;
                    return;
                }
            case 19:
                // Mask 32 moves GameMain to state 4; mask 524352 returns to the pause menu.
                if (GameCanvas.isPressed(32)) {
                    GameMain.setState(4);
                    return;
                }
                if (GameCanvas.isPressed(524352)) {
                    closeScreen();
                    setScreen(3);
                }
                return;
            case 20:
                updateParticles();
                if (GameCanvas.isPressed(32)) {
                    // Reset all progress
                    GameMain.bestWorld = 0;
                    // Progress returns to its starting values. bestStage -1 locks screen 15's row
                    // 1, maxLives 15 leaves one setup region, maxStars -1 hides the main menu's
                    // first row, and cardState 0 locks both rows of screen 11.
                    GameMain.bestStage = -1;
                    GameMain.maxLives = 15;
                    GameMain.maxStars = -1;
                    GameMain.bestTotal = 0;
                    cardState = 0;
                    GameMenu2.flawlessRegions = 0;
                    GameMenu2.shadowOpsRegions = 0;
                    GameMenu2.grandCampaignRegions = 0;
                    GameMenu2.pressCount = 0;
                    GameMenu2.successCount = 0;
                    GameMenu2.failCount = 0;
                    GameMenu2.loopCount = 0;
                    GameMenu2.chainCount = 0;
                    GameMenu2.noMissionLost = true;
                    GameMenu2.shotCount = 0;
                    GameMenu2.dirty = false;
                    GameMenu2.blockCount = 0;
                    GameMenu2.goalCount = 0;
                    GameMenu2.noPowerUsed = true;
                    GameMenu2.noSpyFought = true;
                    GameMenu2.allSitesHeld = true;
                    // Progress is saved before the screen closes, and then the options screen
                    // returns.
                    GameMain.saveProgress();
                    closeScreen();
                    setScreen(7);
                    return;
                }
                if (GameCanvas.isPressed(524352)) {
                    closeScreen();
                    setScreen(7);
                    return;
                }
                break;
            case 21:
                // Mask 32 resets the world and moves GameMain to state 8; mask 524352 returns to
                // the pause menu.
                if (GameCanvas.isPressed(32)) {
                    WorldScene.resetWorld();
                    GameMain.setState(8);
                    return;
                }
                if (GameCanvas.isPressed(524352)) {
                    closeScreen();
                    setScreen(3);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Renders the current screen. Several cases also change shared state while painting. The main
     * menu sets WorldScene.sideA to 0, drawStats grows scrollY, screens 4, 5, 12, 14 and 17 record
     * contentHeight, and many cases rewrite fontHint, textLines and arrowFrames.
     */
    public static void draw(GraphicsWrapper graphics) {
        switch (screenId) {
            case 0:
                {
                    // These masks mirror the main menu's navigation: bit 0 is cleared without a
                    // save, and bit 2 (id 333) while the controller is not ready. On screen 0,
                    // drawList skips rows whose bit is clear without leaving a gap.
                    int visibleMask = -1;
                    if (GameMain.maxStars < 0) {
                        visibleMask = -2;
                    }
                    if (!menuController.isReady()) {
                        visibleMask &= ~4;
                    }
                    // With anchor 17, drawList places x at screenWidth / 2 + margin, so this
                    // margin puts the list at screenWidth - 80, the same x as the arrows. For
                    // example, a width of 240 gives margin 40 and x 160. Passing 16 rows resets
                    // scrollOffset, and the returned height places the lower arrow.
                    int listHeight = drawList(true, true, (byte) 17, (short) ((GameMain.screenWidth >> 1) - 80),
                            GameMain.labelY, 0, -1, visibleMask, 8, 4, 4, 16);
                    Hud.drawTextPanel(AppInitializer.loadLabel(6, fontHint), true, 4, false, false, 0);
                    Sprite arrows = ObjectTable.slots[11];
                    updateArrows();
                    // WorldScene.sideA is reset to 0 on every frame of the main menu; drawStats
                    // reads it to place badges and markers.
                    WorldScene.sideA = 0;
                    arrows.draw(arrowFrames[0], GameMain.screenWidth - 80, GameMain.labelY - 3, 0);
                    arrows.draw(arrowFrames[1], GameMain.screenWidth - 80, GameMain.labelY + listHeight + 6, 0);
                    return;
                }
            case 1:
                {
                    if (GameMain.gameState != 6) {
                        drawBackground(true);
                        drawParticles(true);
                    } else {
                        // In game the list sits in a box over a shade. The box is (2 times 5 + 1)
                        // line heights tall, based on OPTIONS_LABELS, for example 132 pixels with
                        // 12-pixel lines, and its width comes from setScreen 3.
                        Background.drawShade(graphics, Integer.MIN_VALUE, 0, 0, GameMain.screenWidth,
                                GameMain.screenHeight);
                        int optionCount = OPTIONS_LABELS.length;
                        int boxHeight = ((optionCount << 1) + 1) * AppInitializer.lineHeight();
                        int boxX = GameMain.screenWidth - width >> 1;
                        int boxY = GameMain.screenHeight - boxHeight >> 1;
                        graphics.setColor(2097152);
                        graphics.fillRect(boxX, boxY, width, boxHeight);
                        graphics.setColor(10485760);
                        graphics.drawRect(boxX, boxY, width, boxHeight);
                    }
                    AppInitializer.useSprite(GameMain.sprites[4]);
                    int lineHeight = AppInitializer.lineHeight();
                    // Rows are centred vertically. With a height of 320, a line height of 12 and
                    // four rows, the first row goes at 160 - 24 = 136.
                    int y = (GameMain.screenHeight >> 1) - (lineHeight * itemCount >> 1);
                    for (int row = 0; row < itemCount; row++) {
                        // Loads the row's text into fontHint before it is drawn, with the
                        // highlight sprite for the selected row.
                        AppInitializer.setRowText(row, 0, fontHint);
                        if (row == selectedIndex) {
                            AppInitializer.useSprite(GameMain.sprites[1]);
                            AppInitializer.drawLabel(fontHint, GameMain.screenWidth >> 1, y, 17);
                            AppInitializer.useSprite(GameMain.sprites[4]);
                        } else {
                            AppInitializer.drawLabel(fontHint, GameMain.screenWidth >> 1, y, 1);
                        }
                        y += lineHeight;
                    }
                    if (GameMain.gameState != 6) {
                        Hud.drawTextPanel(AppInitializer.loadLabel(6, fontHint), true, 4, false, false, 0);
                        Hud.drawTextPanel(AppInitializer.loadLabel(4, fontHint), false, 4, false, false, 0);
                        return;
                    }
                    // In game, the panels use GameMain.labelText and pass true for both trailing
                    // flags, as the other in-game overlays do.
                    Hud.drawTextPanel(AppInitializer.loadLabel(6, GameMain.labelText), true, 4, true, true, 0);
                    Hud.drawTextPanel(AppInitializer.loadLabel(4, GameMain.labelText), false, 4, true, true, 0);
                    return;
                }
            case 2:
                menuController.render(graphics);
                return;
            case 3:
                {
                    fillScreen(graphics, Integer.MIN_VALUE);
                    // The box height counts pauseMenuSize - 1 rows because one row is skipped: 15
                    // + 5 times (lineHeight + 15), for example 150 pixels with 12-pixel lines.
                    int boxHeight = 15 + (pauseMenuSize - 1) * (AppInitializer.lineHeight() + 15);
                    int boxX = GameMain.screenWidth - width >> 1;
                    int y = GameMain.screenHeight - boxHeight >> 1;
                    graphics.setColor(2097152);
                    graphics.fillRect(boxX, y, width, boxHeight);
                    graphics.setColor(10485760);
                    graphics.drawRect(boxX, y, width, boxHeight);
                    int centerX = GameMain.screenWidth >> 1;
                    y += 15;
                    // Rows step down by lineHeight + 15, starting 15 pixels below the box top; the
                    // skipped row takes no space.
                    for (int row = 0; row < pauseMenuSize; row++) {
                        if (row != skippedPauseItem) {
                            if (row == selectedIndex) {
                                AppInitializer.useSprite(GameMain.sprites[1]);
                            } else {
                                AppInitializer.useSprite(GameMain.sprites[4]);
                            }
                            AppInitializer.drawLabel(items[row], centerX, y, 1);
                            y += AppInitializer.lineHeight() + 15;
                        }
                    }
                    Hud.drawTextPanel(AppInitializer.loadLabel(6, GameMain.labelText), true, 4, true, true, 0);
                    Hud.drawTextPanel(AppInitializer.loadLabel(4, GameMain.labelText), false, 4, true, true, 0);
                    fontHint = AppInitializer.loadLabel(468, fontHint);
                    AppInitializer.useSprite(GameMain.sprites[7]);
                    // Title 468 sits at one eighth of the screen height, drawn in sprite 7.
                    AppInitializer.drawLabel(fontHint, GameMain.screenWidth >> 1, GameMain.screenHeight >> 3, 1);
                    return;
                }
            case 4:
                {
                    drawStats(graphics);
                    AppInitializer.drawLabel(fontHint = AppInitializer.loadLabel(344, fontHint),
                            GameMain.screenWidth >> 1, 35, 1);
                    int eventFlags = WorldScene.getActiveFlags();
                    // With event flags set, only panel 5 is shown, because mask 4144 then leads to
                    // state 11. Otherwise panel 335 appears under update's continue test, and
                    // panel 3 is always shown.
                    if (eventFlags != 0) {
                        Hud.drawTextPanel(AppInitializer.loadLabel(5, fontHint), true, 4, false, false, 0);
                        return;
                    }
                    if (GameMain.maxStars >= 0 && GameMain.maxStars != WorldScene.currentRegion
                            && !WorldScene.forcedSides) {
                        Hud.drawTextPanel(AppInitializer.loadLabel(335, fontHint), true, 4, false, false, 0);
                    }
                    Hud.drawTextPanel(AppInitializer.loadLabel(3, fontHint), false, 4, false, false, 0);
                    return;
                }
            case 5:
                {
                    drawStats(graphics);
                    AppInitializer.drawLabel(fontHint = AppInitializer.loadLabel(345, fontHint),
                            GameMain.screenWidth >> 1, 35, 1);
                    Hud.drawTextPanel(AppInitializer.loadLabel(341, fontHint), true, 4, false, false, 0);
                    Hud.drawTextPanel(AppInitializer.loadLabel(3, fontHint), false, 4, false, false, 0);
                    return;
                }
            case 6:
                {
                    int titleId = 369;
                    int portraitFrame = 0;
                    int teamFrame = 1;
                    int dividerFrame = 2;
                    Sprite teamIcons = ObjectTable.slots[42];
                    Sprite portraits = ObjectTable.slots[40];
                    Sprite badge = ObjectTable.slots[43];
                    drawBackground(false);
                    Background.drawShade(graphics, -1526726656, 0, 0, GameMain.screenWidth,
                            GameMain.screenHeight);
                    // Tabs 0 and 1 each pick their own portrait, title, team icon, divider frame
                    // and badge frame. Any other tab keeps the tab-0 values set above.
                    if (tabIndex == 0) {
                        portraitFrame = 0;
                        titleId = 369;
                        teamFrame = 1;
                        dividerFrame = 2;
                        badge.setFrame(0);
                    } else if (tabIndex == 1) {
                        portraitFrame = 4;
                        titleId = 370;
                        teamFrame = 8;
                        dividerFrame = 7;
                        badge.setFrame(2);
                    }
                    fontHint = AppInitializer.loadLabel(titleId, fontHint);
                    AppInitializer.useSprite(GameMain.sprites[7]);
                    AppInitializer.drawLabel(fontHint, GameMain.screenWidth - 40, GameMain.labelY, 8);
                    portraits.setFrame(0);
                    int[] portraitBounds = portraits.layout(portraitFrame, 0, 0, 0);
                    // The portrait's bottom is placed 30 pixels above the screen bottom by
                    // subtracting element 3 of its layout bounds.
                    portraits.draw(portraitFrame, 15, GameMain.screenHeight - 30 - portraitBounds[3], 0);
                    drawDivider(90, 21, 0, GameMain.screenHeight - 30, dividerFrame);
                    int[] badgeBounds = badge.layout(0, 0, 0, 0);
                    badge.draw(0, GameMain.screenWidth - 40 - badgeBounds[2], GameMain.labelY - 15 - badgeBounds[3],
                            0);
                    // The team icon is centred on the badge by adding half of the badge's bounds
                    // elements 2 and 3.
                    teamIcons.draw(teamFrame, GameMain.screenWidth - 40 - (badgeBounds[2] >> 1),
                            GameMain.labelY - 15 - (badgeBounds[3] >> 1), 0);
                    drawDivider(80 + badgeBounds[2], 21, GameMain.screenWidth - 80 - badgeBounds[2],
                            GameMain.labelY - 5, dividerFrame);
                    if (tabIndex == 0) {
                        // For these lists, drawList overrides the row cap to 8 or 7 and treats the
                        // value passed here as the first locked row. For example, bestWorld 2
                        // passes 3, so rows 3..7 are drawn with font 6 unless selected.
                        drawList(false, false, (byte) 24, (short) 40, GameMain.labelY + 20, 11, -1, -1, 1, 6, 4,
                                GameMain.bestWorld + 1);
                    } else if (tabIndex == 1) {
                        drawList(false, false, (byte) 24, (short) 40, GameMain.labelY + 20, 12, -1, -1, 2, 6, 4,
                                GameMain.bestStage - 7);
                    }
                    Hud.drawTextPanel(AppInitializer.loadLabel(6, fontHint), true, 4, false, false, 0);
                    Hud.drawTextPanel(AppInitializer.loadLabel(4, fontHint), false, 4, false, false, 0);
                    return;
                }
            case 7:
                {
                    int y = GameMain.screenHeight >> 1;
                    int x = GameMain.screenWidth - 20;
                    int anchor = 24;
                    if (GameMain.gameState != 6) {
                        drawBackground(true);
                        drawParticles(true);
                    } else {
                        fillScreen(graphics, Integer.MIN_VALUE);
                        // In game only three rows are shown, giving 15 + 3 times (lineHeight + 15)
                        // pixels, which is 96 with 12-pixel lines. One more line height is added
                        // when selectedLevel is above 0.
                        int boxHeight = 15 + (OPTIONS_LABELS.length - 2) * (AppInitializer.lineHeight() + 15);
                        if (GameMain.selectedLevel > 0) {
                            boxHeight += AppInitializer.lineHeight();
                        }
                        int boxX = GameMain.screenWidth - width >> 1;
                        y = GameMain.screenHeight - boxHeight >> 1;
                        anchor = 1;
                        graphics.setColor(2097152);
                        graphics.fillRect(boxX, y, width, boxHeight);
                        graphics.setColor(10485760);
                        graphics.drawRect(boxX, y, width, boxHeight);
                        x = GameMain.screenWidth >> 1;
                        y += 15;
                    }
                    // Each row is drawn at a fixed position, and row n uses the highlight font
                    // when selectedIndex is n.
                    if (selectedIndex == 0) {
                        AppInitializer.useSprite(GameMain.sprites[1]);
                    } else {
                        AppInitializer.useSprite(GameMain.sprites[4]);
                    }
                    // Id + 1 holds the off text, so the row shows the setting's current state.
                    if (GameMain.musicOn) {
                        AppInitializer.loadLabel(OPTIONS_LABELS[0], fontHint);
                    } else {
                        AppInitializer.loadLabel(OPTIONS_LABELS[0] + 1, fontHint);
                    }
                    AppInitializer.drawLabel(fontHint, x, y, anchor);
                    // In game, rows are spaced by an extra 15 pixels, matching the box height
                    // above.
                    if (GameMain.gameState == 6) {
                        y += 15 + AppInitializer.lineHeight();
                    } else {
                        y += AppInitializer.lineHeight();
                    }
                    if (selectedIndex == 1) {
                        AppInitializer.useSprite(GameMain.sprites[1]);
                    } else {
                        AppInitializer.useSprite(GameMain.sprites[4]);
                    }
                    if (GameMain.vibrateOn) {
                        AppInitializer.loadLabel(OPTIONS_LABELS[1], fontHint);
                    } else {
                        AppInitializer.loadLabel(OPTIONS_LABELS[1] + 1, fontHint);
                    }
                    AppInitializer.drawLabel(fontHint, x, y, anchor);
                    if (GameMain.gameState == 6) {
                        y += 15 + AppInitializer.lineHeight();
                    } else {
                        y += AppInitializer.lineHeight();
                    }
                    // Row 2 (id 332) is drawn only outside the game, which matches the skip in
                    // update.
                    if (GameMain.gameState != 6) {
                        if (selectedIndex == 2) {
                            AppInitializer.useSprite(GameMain.sprites[1]);
                        } else {
                            AppInitializer.useSprite(GameMain.sprites[4]);
                        }
                        AppInitializer.loadLabel(OPTIONS_LABELS[2], fontHint);
                        AppInitializer.drawLabel(fontHint, x, y, anchor);
                        if (GameMain.gameState == 6) {
                            y += 15 + AppInitializer.lineHeight();
                        } else {
                            y += AppInitializer.lineHeight();
                        }
                    }
                    if (selectedIndex == 3) {
                        AppInitializer.useSprite(GameMain.sprites[1]);
                    } else {
                        AppInitializer.useSprite(GameMain.sprites[4]);
                    }
                    if (GameMain.orderLinesOn) {
                        AppInitializer.loadLabel(OPTIONS_LABELS[3], fontHint);
                    } else {
                        AppInitializer.loadLabel(OPTIONS_LABELS[3] + 1, fontHint);
                    }
                    // Outside the game, the row is right-aligned at x = screenWidth - 20 and
                    // wrapped to x pixels. In game it is centred and wrapped to the full width.
                    int wrapWidth = x;
                    if (GameMain.gameState == 6) {
                        wrapWidth = GameMain.screenWidth;
                    }
                    if ((textLines = AppInitializer.wrapText(fontHint, textLines, wrapWidth, (short) 124))[0] > 1) {
                        AppInitializer.drawLines(fontHint, textLines, 1, textLines[0], x, y, anchor);
                    } else {
                        AppInitializer.drawLabel(fontHint, x, y, anchor);
                    }
                    // Advances y by every wrapped line of the row.
                    if (GameMain.gameState == 6) {
                        y += (15 + AppInitializer.lineHeight()) * textLines[0];
                    } else {
                        y += AppInitializer.lineHeight() * textLines[0];
                    }
                    if (GameMain.gameState != 6) {
                        if (selectedIndex == 4) {
                            AppInitializer.useSprite(GameMain.sprites[1]);
                        } else {
                            AppInitializer.useSprite(GameMain.sprites[4]);
                        }
                        AppInitializer.loadLabel(OPTIONS_LABELS[4], fontHint);
                        AppInitializer.drawLabel(fontHint, x, y, anchor);
                    }
                    if (GameMain.gameState != 6) {
                        Hud.drawTextPanel(AppInitializer.loadLabel(6, fontHint), true, 4, false, false, 0);
                        Hud.drawTextPanel(AppInitializer.loadLabel(4, fontHint), false, 4, false, false, 0);
                    } else {
                        // In game, the select panel is hidden while row 4 is highlighted.
                        if (selectedIndex != 4) {
                            Hud.drawTextPanel(AppInitializer.loadLabel(6, GameMain.labelText), true, 4, true, true, 0);
                        }
                        Hud.drawTextPanel(AppInitializer.loadLabel(4, GameMain.labelText), false, 4, true, true, 0);
                    }
                    if (GameMain.gameState != 6) {
                        fontHint = AppInitializer.loadLabel(336, fontHint);
                        AppInitializer.useSprite(GameMain.sprites[7]);
                        AppInitializer.drawLabel(fontHint, GameMain.screenWidth >> 1, GameMain.screenHeight >> 2, 1);
                        return;
                    }
                    fontHint = AppInitializer.loadLabel(336, fontHint);
                    AppInitializer.useSprite(GameMain.sprites[7]);
                    AppInitializer.drawLabel(fontHint, GameMain.screenWidth >> 1, GameMain.screenHeight >> 3, 1);
                    return;
                }
            case 8:
                {
                    Sprite backdrop = ObjectTable.slots[46];
                    backdrop.draw(0, 0, 0, 0);
                    ListMenu.render(graphics);
                    return;
                }
            case 9:
                {
                    Sprite badge = ObjectTable.slots[43];
                    Sprite teamIcons = ObjectTable.slots[42];
                    Sprite backdrop = ObjectTable.slots[46];
                    Sprite arrows = ObjectTable.slots[11];
                    // All arrows start unlit. updateArrows lights each pair below only when its
                    // step is active, so keys give feedback only where they act.
                    resetArrows();
                    backdrop.draw(0, 0, 0, 0);
                    Hud.drawTextPanel(AppInitializer.loadLabel(6, fontHint), true, 4, false, false, 0);
                    Hud.drawTextPanel(AppInitializer.loadLabel(4, fontHint), false, 4, false, false, 0);
                    badge.setFrame(4);
                    badge.draw(0, 2, 2, 0);
                    teamIcons.draw(31, 32, 32, 0);
                    fontHint = AppInitializer.loadLabel(334, fontHint);
                    AppInitializer.useSprite(GameMain.sprites[7]);
                    AppInitializer.drawLabel(fontHint, (GameMain.screenWidth >> 1) + 30, 20, 17);
                    int highlightX = 0;
                    int highlightY = 0;
                    int highlightWidth = 0;
                    int highlightHeight = 0;
                    // Shades the active step's area. Step 0 shades the 90-pixel band above the
                    // centre on the right, step 1 the left half below the centre, and step 2 the
                    // right half below the centre.
                    switch (setupStep) {
                        case 0:
                            highlightX = GameMain.screenWidth >> 1;
                            highlightY = (GameMain.screenHeight >> 1) - 90;
                            highlightWidth = GameMain.screenWidth >> 1;
                            highlightHeight = 90;
                            break;
                        case 1:
                            highlightX = 0;
                            highlightY = GameMain.screenHeight >> 1;
                            highlightWidth = GameMain.screenWidth >> 1;
                            highlightHeight = 87;
                            break;
                        case 2:
                            highlightX = GameMain.screenWidth >> 1;
                            highlightY = GameMain.screenHeight >> 1;
                            highlightWidth = GameMain.screenWidth >> 1;
                            highlightHeight = 87;
                            break;
                        default:
                            break;
                    }
                    Background.drawShade(graphics, Integer.MIN_VALUE, highlightX, highlightY, highlightWidth,
                            highlightHeight);
                    drawDivider((GameMain.screenWidth >> 1) + 40, 21, (GameMain.screenWidth >> 1) - 40,
                            (GameMain.screenHeight >> 1) - 90, 2);
                    drawDivider(GameMain.screenWidth, 21, 0, GameMain.screenHeight >> 1, 2);
                    drawDivider(GameMain.screenWidth, 21, 0, (GameMain.screenHeight >> 1) + 90 - 4, 2);
                    AppInitializer.useSprite(GameMain.sprites[4]);
                    fontHint = AppInitializer.loadLabel(374, fontHint);
                    int wrapWidth = GameMain.screenWidth >> 1;
                    // Text that wraps to more than one line is drawn as lines; a single line goes
                    // through drawLabel at the same spot.
                    if ((textLines = AppInitializer.wrapText(fontHint, textLines, wrapWidth, (short) 124))[0] > 1) {
                        AppInitializer.drawLines(fontHint, textLines, 1, textLines[0],
                                (GameMain.screenWidth >> 1) - (GameMain.screenWidth >> 1 >> 1),
                                (GameMain.screenHeight >> 1) - 60 + 10, 1);
                    } else {
                        AppInitializer.drawLabel(fontHint,
                                (GameMain.screenWidth >> 1) - (GameMain.screenWidth >> 1 >> 1),
                                (GameMain.screenHeight >> 1) - 60 + 10, 1);
                    }
                    if (setupStep == 0) {
                        updateArrows();
                    } else {
                        resetArrows();
                    }
                    arrows.draw(arrowFrames[0], (GameMain.screenWidth >> 1) + 60, (GameMain.screenHeight >> 1) - 60, 0);
                    arrows.draw(arrowFrames[1], (GameMain.screenWidth >> 1) + 60, (GameMain.screenHeight >> 1) - 22, 0);
                    AppInitializer.useSprite(GameMain.sprites[4]);
                    // The region description follows firstChoice, which update stores every frame
                    // while step 0 is active.
                    fontHint = AppInitializer.loadLabel(INFO_TEXT_LABELS[firstChoice], fontHint);
                    int infoWrapWidth = GameMain.screenWidth >> 1;
                    if ((textLines = AppInitializer.wrapText(fontHint, textLines, infoWrapWidth, (short) 124))[0] > 1) {
                        AppInitializer.drawLines(fontHint, textLines, 1, textLines[0],
                                (GameMain.screenWidth >> 1) + (GameMain.screenWidth >> 1 >> 1),
                                (GameMain.screenHeight >> 1) - 60 + 10 - (AppInitializer.lineHeight() >> 1), 1);
                    } else {
                        AppInitializer.drawLabel(fontHint,
                                (GameMain.screenWidth >> 1) + (GameMain.screenWidth >> 1 >> 1),
                                (GameMain.screenHeight >> 1) - 60 + 10, 1);
                    }
                    AppInitializer.useSprite(GameMain.sprites[4]);
                    fontHint = AppInitializer.loadLabel(372, fontHint);
                    int playerWrapWidth = GameMain.screenWidth >> 1;
                    if ((textLines = AppInitializer.wrapText(fontHint, textLines, playerWrapWidth, (short) 124))[0] > 1) {
                        AppInitializer.drawLines(fontHint, textLines, 1, textLines[0],
                                (GameMain.screenWidth >> 1) - (GameMain.screenWidth >> 2),
                                (GameMain.screenHeight >> 1) + 5, 1);
                    } else {
                        AppInitializer.drawLabel(fontHint, (GameMain.screenWidth >> 1) - (GameMain.screenWidth >> 2),
                                (GameMain.screenHeight >> 1) + 5 + (AppInitializer.lineHeight() >> 1), 1);
                    }
                    teamIcons.draw(TEAM_ICON_FRAMES[secondChoice], (GameMain.screenWidth >> 1) - 60,
                            (GameMain.screenHeight >> 1) + 60 - 10, 0);
                    if (setupStep == 1) {
                        updateArrows();
                    } else {
                        resetArrows();
                    }
                    arrows.draw(arrowFrames[2], (GameMain.screenWidth >> 1) - 60 - 30,
                            (GameMain.screenHeight >> 1) + 60 - 5, 0);
                    arrows.draw(arrowFrames[3], (GameMain.screenWidth >> 1) - 60 + 30,
                            (GameMain.screenHeight >> 1) + 60 - 5, 0);
                    AppInitializer.useSprite(GameMain.sprites[4]);
                    AppInitializer.drawLabel(fontHint = AppInitializer.loadLabel(HINT_TEXT_SPRITES[secondChoice], fontHint),
                            (GameMain.screenWidth >> 1) - 60, (GameMain.screenHeight >> 1) + 85, 33);
                    AppInitializer.useSprite(GameMain.sprites[4]);
                    fontHint = AppInitializer.loadLabel(373, fontHint);
                    int opponentWrapWidth = GameMain.screenWidth >> 1;
                    if ((textLines = AppInitializer.wrapText(fontHint, textLines, opponentWrapWidth, (short) 124))[0] > 1) {
                        AppInitializer.drawLines(fontHint, textLines, 1, textLines[0],
                                (GameMain.screenWidth >> 1) + (GameMain.screenWidth >> 2),
                                (GameMain.screenHeight >> 1) + 5, 1);
                    } else {
                        AppInitializer.drawLabel(fontHint, (GameMain.screenWidth >> 1) + (GameMain.screenWidth >> 2),
                                (GameMain.screenHeight >> 1) + 5 + (AppInitializer.lineHeight() >> 1), 1);
                    }
                    teamIcons.draw(TEAM_ICON_FRAMES[thirdChoice], (GameMain.screenWidth >> 1) + 60,
                            (GameMain.screenHeight >> 1) + 60 - 10, 0);
                    if (setupStep == 2) {
                        updateArrows();
                    } else {
                        resetArrows();
                    }
                    arrows.draw(arrowFrames[2], (GameMain.screenWidth >> 1) + 60 - 30,
                            (GameMain.screenHeight >> 1) + 60 - 5, 0);
                    arrows.draw(arrowFrames[3], (GameMain.screenWidth >> 1) + 60 + 30,
                            (GameMain.screenHeight >> 1) + 60 - 5, 0);
                    AppInitializer.useSprite(GameMain.sprites[4]);
                    AppInitializer.drawLabel(fontHint = AppInitializer.loadLabel(HINT_TEXT_SPRITES[thirdChoice], fontHint),
                            (GameMain.screenWidth >> 1) + 60, (GameMain.screenHeight >> 1) + 85, 33);
                    return;
                }
            case 10:
                {
                    Sprite frame = ObjectTable.slots[42];
                    Sprite tiles = ObjectTable.slots[11];
                    int screenWidth = GameMain.screenWidth;
                    // The frame fills the bottom 140 pixels. Its inside is tiled with frame 83
                    // every 18 pixels across and every 44 pixels down.
                    int top = GameMain.screenHeight - 140;
                    for (int x = 0; x < GameMain.screenWidth; x += 18) {
                        for (int y = top + 23; y < GameMain.screenHeight; y += 44) {
                            tiles.draw(83, x, y, 0);
                        }
                    }
                    // The corner pieces are drawn first. Each edge is then tiled under a clip, so
                    // partial tiles stop short of the corners.
                    frame.draw(33, 0, GameMain.screenHeight - 18, 0);
                    frame.draw(34, 0, top, 0);
                    frame.draw(35, GameMain.screenWidth - 17, top, 0);
                    frame.draw(36, GameMain.screenWidth - 17, GameMain.screenHeight - 18, 0);
                    graphics.setClip(0, top + 16, 17, GameMain.screenHeight - 18 - top - 16);
                    for (int y = top + 16; y < GameMain.screenHeight - 16; y += 23) {
                        frame.draw(38, 0, y, 0);
                    }
                    graphics.setClip(screenWidth - 17, top + 16, 17, GameMain.screenHeight - 18 - top - 16);
                    for (int y = top + 16; y < GameMain.screenHeight - 16; y += 23) {
                        frame.draw(38, GameMain.screenWidth - 1, y, 1);
                    }
                    graphics.setClip(16, top, screenWidth - 32, 23);
                    for (int x = 16; x < GameMain.screenWidth - 16; x += 23) {
                        frame.draw(37, x, top + 5, 2);
                    }
                    graphics.setClip(16, GameMain.screenHeight - 23, screenWidth - 32, 23);
                    for (int x = 16; x < GameMain.screenWidth - 16; x += 23) {
                        frame.draw(37, x, GameMain.screenHeight - 7, 0);
                    }
                    // The clip is reset to the full screen before the HUD draws.
                    graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                    Hud.drawTextPanel(fontHint = AppInitializer.loadLabel(4, fontHint), false, 4, true, false, 0);
                    Hud.renderScreen(graphics);
                    return;
                }
            case 11:
                {
                    drawBackground(true);
                    drawParticles(true);
                    AppInitializer.useSprite(GameMain.sprites[4]);
                    Sprite icons = ObjectTable.slots[45];
                    int y = (GameMain.screenHeight >> 1) + AppInitializer.lineHeight();
                    // Draws one icon row per screen 11 entry: icon 14 always, plus icon 15 when
                    // the selected row is unlocked. The last row never gets the highlight font.
                    for (int row = 0; row < allMenuIds[2].length; row++) {
                        int iconX = GameMain.screenWidth - 40 + 8;
                        if (row == selectedIndex) {
                            if (row != allMenuIds[2].length - 1) {
                                AppInitializer.useSprite(GameMain.sprites[1]);
                            }
                            if ((cardState & 1 << row) != 0) {
                                icons.draw(15, iconX, y + (AppInitializer.lineHeight() >> 1), 0);
                            }
                        } else {
                            AppInitializer.useSprite(GameMain.sprites[4]);
                        }
                        icons.draw(14, iconX, y + (AppInitializer.lineHeight() >> 1), 0);
                        y += AppInitializer.lineHeight();
                    }
                    // Using cardState as enabledMask puts lock icon 13 beside rows whose bit is
                    // clear. The select panel below follows the same bit.
                    drawList(false, false, (byte) 24, (short) 40,
                            (GameMain.screenHeight >> 1) + AppInitializer.lineHeight(), 2, -1, cardState, 1, 4, 4, 16);
                    if ((cardState & 1 << selectedIndex) != 0) {
                        Hud.drawTextPanel(AppInitializer.loadLabel(6, fontHint), true, 4, false, false, 0);
                    }
                    Hud.drawTextPanel(AppInitializer.loadLabel(4, fontHint), false, 4, false, false, 0);
                    drawDivider((GameMain.screenWidth >> 1) - 40, 21, GameMain.screenWidth >> 1,
                            GameMain.screenHeight >> 1, 2);
                    // The second divider sits at the centre plus lineHeight times (rows + 2), one
                    // line height past the list's end, because the list starts one line below the
                    // centre.
                    drawDivider((GameMain.screenWidth >> 1) - 40, 21, GameMain.screenWidth >> 1,
                            (GameMain.screenHeight >> 1) + AppInitializer.lineHeight() * (allMenuIds[2].length + 2), 2);
                    fontHint = AppInitializer.loadLabel(339, fontHint);
                    AppInitializer.useSprite(GameMain.sprites[7]);
                    AppInitializer.drawLabel(fontHint, GameMain.screenWidth >> 1, GameMain.screenHeight >> 2, 1);
                    return;
                }
            case 12:
                {
                    Sprite teamIcons = ObjectTable.slots[42];
                    Sprite arrows = ObjectTable.slots[11];
                    int eventFlags;
                    if ((eventFlags = WorldScene.getActiveFlags()) != 0) {
                        AppInitializer.useSprite(GameMain.sprites[1]);
                        int y;
                        // All y values are computed unscrolled and eventScroll is subtracted only
                        // when drawing, so contentHeight below holds the full height.
                        if ((textLines = AppInitializer.wrapText(itemTotalLabel, textLines, GameMain.screenWidth,
                                (short) 124))[0] > 0) {
                            AppInitializer.drawLines(itemTotalLabel, textLines, 1, textLines[0],
                                    GameMain.screenWidth >> 1, 20 - eventScroll, 17);
                            y = 20 + AppInitializer.lineHeight() * textLines[0];
                        } else {
                            AppInitializer.drawLabel(itemTotalLabel, GameMain.screenWidth >> 1, 20 - eventScroll, 17);
                            y = 20 + AppInitializer.lineHeight();
                        }
                        drawDivider(AppInitializer.measureWidth(itemTotalLabel), 21,
                                (GameMain.screenWidth >> 1) - (AppInitializer.measureWidth(itemTotalLabel) >> 1),
                                y - eventScroll, 2);
                        y += 10;
                        AppInitializer.useSprite(GameMain.sprites[4]);
                        int textIndex = 0;
                        // Each set low bit adds text 445 + textIndex followed by icon 31. y
                        // advances by the text height plus 10, then by the icon height plus 10.
                        for (int bit = 0; bit < 15; bit++) {
                            if ((eventFlags & 1 << bit) != 0) {
                                if ((textLines = AppInitializer.wrapText(
                                        fontHint = AppInitializer.loadLabel(textIndex + 445, fontHint), textLines,
                                        GameMain.screenWidth, (short) 124))[0] > 1) {
                                    AppInitializer.drawLines(fontHint, textLines, 1, textLines[0],
                                            GameMain.screenWidth >> 1, y - eventScroll, 17);
                                } else {
                                    AppInitializer.drawLabel(fontHint, GameMain.screenWidth >> 1, y - eventScroll, 17);
                                }
                                y += AppInitializer.lineHeight() * textLines[0] + 10;
                                teamIcons.draw(31, GameMain.screenWidth >> 1, y - eventScroll, 0);
                                y += teamIcons.layout(31, 0, 0, 0)[3] + 10;
                            }
                            // Bits 7, 13 and 14 share the text of the next bit
                            if (bit != 7 && bit != 13 && bit != 14) {
                                textIndex++;
                            }
                        }
                        // The bonus section appears only when a bit at position 16 or above is
                        // set.
                        if (eventFlags >> 16 != 0) {
                            AppInitializer.useSprite(GameMain.sprites[1]);
                            y += AppInitializer.lineHeight() + AppInitializer.lineHeight();
                            AppInitializer.drawLabel(hintLabel, GameMain.screenWidth >> 1, y - eventScroll, 17);
                            y += AppInitializer.lineHeight();
                            drawDivider(AppInitializer.measureWidth(hintLabel), 21,
                                    (GameMain.screenWidth >> 1) - (AppInitializer.measureWidth(hintLabel) >> 1),
                                    y - eventScroll, 2);
                            y += 30;
                            AppInitializer.useSprite(GameMain.sprites[4]);
                            Label description = new Label();
                            short[] descriptionLines = new short[128];
                            // Each bonus row is eight line heights plus 20, for example 116 pixels
                            // with 12-pixel lines, and portrait adds another 20.
                            int rowHeight = (AppInitializer.lineHeight() << 3) + 20;
                            for (int item = 0; item <= 12; item++) {
                                if ((eventFlags & 1 << item + 16) != 0) {
                                    GameMenu2.drawItemRow(graphics, true, y - eventScroll - 10, rowHeight);
                                    teamIcons.draw(3, 34, y - eventScroll + 15, 0);
                                    AppInitializer.useSprite(GameMain.sprites[5]);
                                    int nameWidth = AppInitializer.measureWidth(
                                            fontHint = AppInitializer.loadLabel(EVENT_STATE_LABELS[item], fontHint));
                                    int clipWidth = 140;
                                    if (GameMain.screenHeight < GameMain.screenWidth) {
                                        clipWidth = 190;
                                    }
                                    // Names that are too wide are clipped to a box at x 49. With
                                    // the marquee at 0, the name moves left by half its width
                                    // minus half the clip width: a 220-pixel name in a 140-pixel
                                    // box shifts by 110 - 70 = 40. Otherwise it is drawn
                                    // blinkScrollX pixels right of the centre.
                                    if (nameWidth > clipWidth) {
                                        graphics.setClip(49, y - eventScroll, clipWidth, AppInitializer.lineHeight());
                                        int scroll = 0;
                                        if (blinkScrollX >= 0) {
                                            scroll = blinkScrollX;
                                        }
                                        if (nameWidth >> 1 > (clipWidth >> 1) + scroll) {
                                            if (scroll == 0) {
                                                AppInitializer.drawLabel(fontHint,
                                                        (GameMain.screenWidth >> 1) - ((nameWidth >> 1) - (clipWidth >> 1)),
                                                        y - eventScroll, 17);
                                            } else {
                                                AppInitializer.drawLabel(fontHint, (GameMain.screenWidth >> 1) + scroll,
                                                        y - eventScroll, 17);
                                            }
                                        } else {
                                            AppInitializer.drawLabel(fontHint, (GameMain.screenWidth >> 1) + scroll,
                                                    y - eventScroll, 17);
                                        }
                                        // The clip goes back to the band between the 15-pixel
                                        // bars, not to the full screen.
                                        graphics.setClip(0, 15, GameMain.screenWidth, GameMain.screenHeight - 30);
                                    } else {
                                        AppInitializer.drawLabel(fontHint, GameMain.screenWidth >> 1, y - eventScroll, 17);
                                    }
                                    AppInitializer.useSprite(GameMain.sprites[4]);
                                    int wrapWidth;
                                    // Descriptions wrap to the clip width in portrait and to
                                    // screenWidth - 120 in landscape, starting at x 70.
                                    if (GameMain.screenHeight > GameMain.screenWidth) {
                                        wrapWidth = clipWidth;
                                    } else {
                                        wrapWidth = GameMain.screenWidth - 80 - 40;
                                    }
                                    AppInitializer.wrapText(description = AppInitializer.loadLabel(STAGE_INFO_LABELS[item],
                                            description), descriptionLines, wrapWidth, (short) 124);
                                    AppInitializer.drawLines(description, descriptionLines, 1, descriptionLines[0], 70,
                                            y - eventScroll + AppInitializer.lineHeight(), 20);
                                    AppInitializer.useSprite(GameMain.sprites[0]);
                                    // The row for item 12 does not advance y.
                                    if (item != 12) {
                                        if (GameMain.screenHeight > GameMain.screenWidth) {
                                            y += rowHeight + 20;
                                        } else {
                                            y += rowHeight;
                                        }
                                    }
                                }
                            }
                        }
                        if (GameMain.screenHeight < GameMain.screenWidth) {
                            y += 15;
                        }
                        // Stores the height for update's scroll limit. Black 15-pixel bars are
                        // then painted over the top and bottom, so scrolled content does not show
                        // under the panels.
                        contentHeight = y;
                        graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, GameMain.screenWidth, 15);
                        graphics.fillRect(0, GameMain.screenHeight - 15, GameMain.screenWidth, 15);
                        if (GameMain.maxStars >= 0 && GameMain.maxStars != WorldScene.currentRegion
                                && !WorldScene.forcedSides) {
                            Hud.drawTextPanel(AppInitializer.loadLabel(335, fontHint), true, 4, false, false, 0);
                        }
                        Hud.drawTextPanel(AppInitializer.loadLabel(3, fontHint), false, 4, false, false, 0);
                        // The down arrow shows while content remains below, and the up arrow while
                        // the screen is scrolled. Each uses its lit frame while its key is held.
                        if (contentHeight - eventScroll - 15 > GameMain.screenHeight) {
                            int arrowFrame;
                            if (GameCanvas.isHeld(32770)) {
                                arrowFrame = 93;
                            } else {
                                arrowFrame = 14;
                            }
                            arrows.draw(arrowFrame, GameMain.screenWidth >> 1, GameMain.screenHeight - 7, 0);
                        }
                        if (eventScroll > 0) {
                            int arrowFrame;
                            if (GameCanvas.isHeld(513)) {
                                arrowFrame = 92;
                            } else {
                                arrowFrame = 13;
                            }
                            arrows.draw(arrowFrame, GameMain.screenWidth >> 1, 7, 0);
                        }
                    }
                    return;
                }
            case 13:
                drawBackground(true);
                drawParticles(true);
                // The quit confirmation centres text 16, with panels 13 and 14.
                fontHint = AppInitializer.loadLabel(16, fontHint);
                AppInitializer.useSprite(GameMain.sprites[0]);
                AppInitializer.drawLabel(fontHint, GameMain.screenWidth >> 1, GameMain.screenHeight >> 1, 1);
                Hud.drawTextPanel(AppInitializer.loadLabel(13, fontHint), true, 4, false, false, 0);
                Hud.drawTextPanel(AppInitializer.loadLabel(14, fontHint), false, 4, false, false, 0);
                return;
            case 14:
                // Screen 14 appends the MIDlet-Version property; screen 17 does not.
                drawScrollText(graphics, 330, 338, true);
                return;
            case 15:
                {
                    int titleId = 334;
                    drawBackground(false);
                    Background.drawShade(graphics, -1728053248, 0, 0, GameMain.screenWidth,
                            GameMain.screenHeight);
                    Hud.drawTextPanel(AppInitializer.loadLabel(4, GameMain.labelText), false, 4, false, false, 0);
                    Hud.drawTextPanel(AppInitializer.loadLabel(6, fontHint), true, 4, false, false, 0);
                    Sprite badge = ObjectTable.slots[43];
                    Sprite teamIcons = ObjectTable.slots[42];
                    Sprite arrows = ObjectTable.slots[11];
                    Sprite icons = ObjectTable.slots[45];
                    drawDivider(80, 21, (GameMain.screenWidth >> 1) - 40, (GameMain.screenHeight >> 1) - 70, 2);
                    drawDivider(GameMain.screenWidth - 80, 21, 40, (GameMain.screenHeight >> 1) + 30, 2);
                    // The selected mode gets the lit badge frame (0, 2 or 4) and team icon (1, 8
                    // or 31). The others get badge frames 1, 3 or 5 and icons 23, 27 or 32. The
                    // title follows the selection: 369 for row 0, 370 for row 1 and 334 otherwise.
                    int firstFrame;
                    if (selectedIndex != 0) {
                        badge.setFrame(1);
                        firstFrame = 23;
                    } else {
                        badge.setFrame(0);
                        titleId = 369;
                        firstFrame = 1;
                    }
                    badge.draw(0, (GameMain.screenWidth >> 1) - 60 - 30 - 10, (GameMain.screenHeight >> 1) - 50, 0);
                    teamIcons.draw(firstFrame, (GameMain.screenWidth >> 1) - 60 - 10,
                            (GameMain.screenHeight >> 1) - 50 + 30, 0);
                    int secondFrame;
                    if (selectedIndex != 1) {
                        badge.setFrame(3);
                        secondFrame = 27;
                    } else {
                        badge.setFrame(2);
                        titleId = 370;
                        secondFrame = 8;
                    }
                    badge.draw(0, (GameMain.screenWidth >> 1) - 30, (GameMain.screenHeight >> 1) - 50, 0);
                    teamIcons.draw(secondFrame, GameMain.screenWidth >> 1, (GameMain.screenHeight >> 1) - 50 + 30, 0);
                    // Lock icon while the bonus mode is not unlocked
                    if (GameMain.bestStage < 0) {
                        icons.draw(13, (GameMain.screenWidth >> 1) + 30, (GameMain.screenHeight >> 1) - 50 + 60, 0);
                    }
                    int thirdFrame;
                    if (selectedIndex != 2) {
                        badge.setFrame(5);
                        thirdFrame = 32;
                    } else {
                        badge.setFrame(4);
                        thirdFrame = 31;
                    }
                    badge.draw(0, (GameMain.screenWidth >> 1) + 30 + 10, (GameMain.screenHeight >> 1) - 50, 0);
                    teamIcons.draw(thirdFrame, (GameMain.screenWidth >> 1) + 60 + 10,
                            (GameMain.screenHeight >> 1) - 50 + 30, 0);
                    badge.setFrame(0);
                    fontHint = AppInitializer.loadLabel(titleId, fontHint);
                    AppInitializer.useSprite(GameMain.sprites[7]);
                    AppInitializer.drawLabel(fontHint, GameMain.screenWidth >> 1, (GameMain.screenHeight >> 1) - 50 - 50, 1);
                    updateArrows();
                    // The side arrows flank the title, 5 pixels outside half of its measured
                    // width.
                    arrows.draw(arrowFrames[2], (GameMain.screenWidth >> 1) - (AppInitializer.measureWidth(fontHint) >> 1) - 5,
                            (GameMain.screenHeight >> 1) - 50 - 50 + 14, 0);
                    arrows.draw(arrowFrames[3], (GameMain.screenWidth >> 1) + (AppInitializer.measureWidth(fontHint) >> 1) + 5,
                            (GameMain.screenHeight >> 1) - 50 - 50 + 14, 0);
                    fontHint = AppInitializer.loadLabel(331, fontHint);
                    AppInitializer.useSprite(GameMain.sprites[7]);
                    AppInitializer.drawLabel(fontHint, GameMain.screenWidth >> 1, 24, 1);
                    return;
                }
            case 16:
                {
                    Sprite badge = ObjectTable.slots[43];
                    Sprite teamIcons = ObjectTable.slots[42];
                    Sprite backdrop = ObjectTable.slots[46];
                    Sprite arrows = ObjectTable.slots[11];
                    resetArrows();
                    backdrop.draw(0, 0, 0, 0);
                    Hud.drawTextPanel(AppInitializer.loadLabel(6, fontHint), true, 4, false, false, 0);
                    Hud.drawTextPanel(AppInitializer.loadLabel(4, fontHint), false, 4, false, false, 0);
                    badge.setFrame(4);
                    badge.draw(0, 2, 2, 0);
                    teamIcons.draw(31, 32, 32, 0);
                    fontHint = AppInitializer.loadLabel(387, fontHint);
                    AppInitializer.useSprite(GameMain.sprites[0]);
                    AppInitializer.drawLabel(fontHint, (GameMain.screenWidth >> 1) + 30, 20, 17);
                    int highlightX = 0;
                    int highlightY = 0;
                    int highlightWidth = 0;
                    int highlightHeight = 0;
                    // Screen 16 has only two steps, so only two areas can be shaded.
                    switch (setupStep) {
                        case 0:
                            highlightX = GameMain.screenWidth >> 1;
                            highlightY = (GameMain.screenHeight >> 1) - 90;
                            highlightWidth = GameMain.screenWidth >> 1;
                            highlightHeight = 90;
                            break;
                        case 1:
                            highlightX = 0;
                            highlightY = GameMain.screenHeight >> 1;
                            highlightWidth = GameMain.screenWidth >> 1;
                            highlightHeight = 88;
                            break;
                        default:
                            break;
                    }
                    Background.drawShade(graphics, Integer.MIN_VALUE, highlightX, highlightY, highlightWidth,
                            highlightHeight);
                    drawDivider((GameMain.screenWidth >> 1) + 40, 21, (GameMain.screenWidth >> 1) - 40,
                            (GameMain.screenHeight >> 1) - 90, 2);
                    drawDivider(GameMain.screenWidth, 21, 0, GameMain.screenHeight >> 1, 2);
                    drawDivider(GameMain.screenWidth, 21, 0, (GameMain.screenHeight >> 1) + 90 - 4, 2);
                    AppInitializer.useSprite(GameMain.sprites[4]);
                    AppInitializer.drawLabel(fontHint = AppInitializer.loadLabel(374, fontHint),
                            (GameMain.screenWidth >> 1) - 20, (GameMain.screenHeight >> 1) - 60 + 10, 8);
                    if (setupStep == 0) {
                        updateArrows();
                    } else {
                        resetArrows();
                    }
                    arrows.draw(arrowFrames[0], (GameMain.screenWidth >> 1) + 60, (GameMain.screenHeight >> 1) - 60 + 10, 0);
                    arrows.draw(arrowFrames[1], (GameMain.screenWidth >> 1) + 60, (GameMain.screenHeight >> 1) - 22 - 10, 0);
                    AppInitializer.useSprite(GameMain.sprites[0]);
                    AppInitializer.drawLabel(fontHint = AppInitializer.loadLabel(BONUS_MODE_LABELS[firstChoice], fontHint),
                            (GameMain.screenWidth >> 1) + 60, (GameMain.screenHeight >> 1) - 60 + 10, 1);
                    AppInitializer.useSprite(GameMain.sprites[4]);
                    AppInitializer.drawLabel(fontHint = AppInitializer.loadLabel(372, fontHint),
                            (GameMain.screenWidth >> 1) - 60, (GameMain.screenHeight >> 1) + 5, 1);
                    teamIcons.draw(TEAM_ICON_FRAMES[secondChoice], (GameMain.screenWidth >> 1) - 60,
                            (GameMain.screenHeight >> 1) + 60 - 10, 0);
                    if (setupStep == 1) {
                        updateArrows();
                    } else {
                        resetArrows();
                    }
                    arrows.draw(arrowFrames[2], (GameMain.screenWidth >> 1) - 60 - 30,
                            (GameMain.screenHeight >> 1) + 60 - 5, 0);
                    arrows.draw(arrowFrames[3], (GameMain.screenWidth >> 1) - 60 + 30,
                            (GameMain.screenHeight >> 1) + 60 - 5, 0);
                    AppInitializer.useSprite(GameMain.sprites[4]);
                    AppInitializer.drawLabel(fontHint = AppInitializer.loadLabel(HINT_TEXT_SPRITES[secondChoice], fontHint),
                            (GameMain.screenWidth >> 1) - 60, (GameMain.screenHeight >> 1) + 85, 33);
                    return;
                }
            case 17:
                drawScrollText(graphics, 329, 337, false);
                return;
            case 18:
                {
                    drawBackground(true);
                    drawParticles(true);
                    // Draws only the revealed part of the message, using the cut-down table that
                    // update builds.
                    AppInitializer.loadLabel(messageId, fontHint);
                    AppInitializer.drawLines(fontHint, blinkCounter, 1, blinkCounter[0], GameMain.screenWidth >> 1,
                            GameMain.screenHeight >> 1, 3);
                    Hud.drawTextPanel(AppInitializer.loadLabel(5, fontHint), true, 4, false, false, 0);
                    return;
                }
            case 19:
                fillScreen(graphics, -671088640);
                fontHint = AppInitializer.loadLabel(467, fontHint);
                AppInitializer.useSprite(GameMain.sprites[7]);
                // setScreen 19 filled textLines, and nothing here wraps it again.
                AppInitializer.drawLines(fontHint, textLines, 1, textLines[0], GameMain.screenWidth >> 1,
                        GameMain.screenHeight >> 1, 3);
                Hud.drawTextPanel(AppInitializer.loadLabel(13, fontHint), true, 4, true, true, 0);
                Hud.drawTextPanel(AppInitializer.loadLabel(14, fontHint), false, 4, true, true, 0);
                return;
            case 20:
                drawBackground(true);
                drawParticles(true);
                fontHint = AppInitializer.loadLabel(384, fontHint);
                AppInitializer.useSprite(GameMain.sprites[4]);
                // This screen rewraps text 384 to the full width on every frame.
                textLines = AppInitializer.wrapText(fontHint, textLines, GameMain.screenWidth, (short) 124);
                AppInitializer.drawLines(fontHint, textLines, 1, textLines[0], GameMain.screenWidth >> 1,
                        GameMain.screenHeight >> 1, 3);
                Hud.drawTextPanel(AppInitializer.loadLabel(13, fontHint), true, 4, false, false, 0);
                Hud.drawTextPanel(AppInitializer.loadLabel(14, fontHint), false, 4, false, false, 0);
                return;
            case 21:
                fillScreen(graphics, -671088640);
                fontHint = AppInitializer.loadLabel(341, fontHint);
                AppInitializer.useSprite(GameMain.sprites[7]);
                AppInitializer.drawLines(fontHint, textLines, 1, textLines[0], GameMain.screenWidth >> 1,
                        GameMain.screenHeight >> 1, 3);
                Hud.drawTextPanel(AppInitializer.loadLabel(13, fontHint), true, 4, true, true, 0);
                Hud.drawTextPanel(AppInitializer.loadLabel(14, fontHint), false, 4, true, true, 0);
                return;
            default:
                return;
        }
    }

    /**
     * Seeds Background's generator from the clock and places 1 to 3 particles. Each gets its own
     * band of the first 160 pixels across, so they spread out: two particles get bands 0..80 and
     * 80..160. A particle that finds no free slot is dropped.
     */
    public static void spawnParticles() {
        if (!particlesEnabled) {
            return;
        }
        Background.setSeed(System.currentTimeMillis());
        int count = Background.randomRange(1, 3);
        int band = 160 / count;
        for (int n = 0; n < count; n++) {
            int slot;
            if ((slot = findFreeSlot()) != -1) {
                int type = Background.nextInt(3);
                // Each slot uses six ints: state 1, frame type + 4, x, y between 70 and 170, speed
                // 1, and a trail timer between 5 and 55.
                particles[slot * 6] = 1;
                particles[slot * 6 + 1] = type + 4;
                particles[slot * 6 + 2] = Background.randomRange(n * band, (n + 1) * band);
                particles[slot * 6 + 3] = Background.randomRange(70, 170);
                particles[slot * 6 + 5] = Background.randomRange(5, 55);
                particles[slot * 6 + 4] = 1;
            }
        }
    }

    /**
     * Advances all 20 slots by one frame, then may spawn one new particle at the right edge. State
     * 1 particles drift left and drop trails, state 2 trails fall until their limit, and state 3
     * entries count down. Any slot that reaches its end returns to state 0, which findFreeSlot
     * treats as free.
     */
    public static void updateParticles() {
        for (int p = 0; p < 20; p++) {
            switch (particles[p * 6]) {
                case 1:
                    particles[p * 6 + 2] -= particles[p * 6 + 4];
                    // The trail timer runs only once x is 160 or less.
                    if (particles[p * 6 + 2] <= 160) {
                        particles[p * 6 + 5]--;
                    }
                    // Once visible and its timer runs out, the particle leaves a trail
                    if (particles[p * 6 + 5] <= 0 && particles[p * 6 + 2] <= 160) {
                        // A trail starts at the particle's position, offset by type: (37, 32),
                        // (25, 23) or (21, 19). It uses frame type + 7, falls 3 pixels per frame,
                        // and ends once y reaches 305 to 320, while the parent's timer restarts at
                        // 5 to 55. If the trail's slot index is higher than the parent's, it also
                        // moves within this same call.
                        int type = particles[p * 6 + 1] - 4;
                        int trailSlot;
                        if ((trailSlot = findFreeSlot()) >= 0) {
                            particles[trailSlot * 6] = 2;
                            particles[trailSlot * 6 + 1] = type + 7;
                            particles[trailSlot * 6 + 2] = particles[p * 6 + 2];
                            particles[trailSlot * 6 + 3] = particles[p * 6 + 3];
                            switch (type) {
                                case 0:
                                    particles[trailSlot * 6 + 2] += 37;
                                    particles[trailSlot * 6 + 3] += 32;
                                    break;
                                case 1:
                                    particles[trailSlot * 6 + 2] += 25;
                                    particles[trailSlot * 6 + 3] += 23;
                                    break;
                                case 2:
                                    particles[trailSlot * 6 + 2] += 21;
                                    particles[trailSlot * 6 + 3] += 19;
                                    break;
                                default:
                                    break;
                            }
                            particles[trailSlot * 6 + 5] = Background.randomRange(305, 320);
                            particles[trailSlot * 6 + 4] = 3;
                            particles[p * 6 + 5] = Background.randomRange(5, 55);
                        }
                    }
                    // The slot is freed once the particle is 90 pixels past the left edge.
                    if (particles[p * 6 + 2] < -90) {
                        particles[p * 6] = 0;
                    }
                    break;
                case 2:
                    // Trails move down by their speed and free their slot once y reaches the limit
                    // stored in element 5.
                    particles[p * 6 + 3] += particles[p * 6 + 4];
                    if (particles[p * 6 + 3] >= particles[p * 6 + 5]) {
                        particles[p * 6] = 0;
                    }
                    break;
                case 3:
                    // State 3 counts element 5 down and frees the slot at 0.
                    particles[p * 6 + 5]--;
                    if (particles[p * 6 + 5] <= 0) {
                        particles[p * 6] = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        int freeSlot;
        if (spawnCooldown <= 0 && (freeSlot = findFreeSlot()) != -1) {
            int type = Background.nextInt(3);
            particles[freeSlot * 6] = 1;
            particles[freeSlot * 6 + 1] = type + 4;
            // New particles start at the right edge of the play width, and the next one waits 100
            // to 160 frames.
            particles[freeSlot * 6 + 2] = GameMain.playWidth;
            particles[freeSlot * 6 + 3] = Background.randomRange(70, 170);
            particles[freeSlot * 6 + 5] = Background.randomRange(5, 55);
            particles[freeSlot * 6 + 4] = 1;
            spawnCooldown = Background.randomRange(100, 160);
        }
        spawnCooldown--;
    }

    /**
     * Draws frame 0 of slot 46 at the origin and, when asked, frame 16 of slot 45 over it.
     */
    public static void drawBackground(boolean drawOverlay) {
        ObjectTable.slots[46].draw(0, 0, 0, 0);
        if (drawOverlay) {
            ObjectTable.slots[45].draw(16, 0, 0, 0);
        }
    }

    /**
     * The logo frame follows selectedLevel: 17 for level 1, 20 for level 3, and 0 for any other
     * value. Then every slot with a non-zero state is drawn with its frame at its x and y.
     */
    public static void drawParticles(boolean drawLogo) {
        Sprite icons = ObjectTable.slots[45];
        if (drawLogo) {
            int logoFrame = 0;
            if (GameMain.selectedLevel == 1) {
                logoFrame = 17;
            }
            if (GameMain.selectedLevel == 3) {
                logoFrame = 20;
            }
            if (GameMain.selectedLevel == 2) {
                logoFrame = 0;
            }
            icons.draw(logoFrame, 58, 12, 0);
        }
        for (int p = 0; p < 20; p++) {
            if (particles[p * 6] > 0) {
                icons.draw(particles[p * 6 + 1], particles[p * 6 + 2], particles[p * 6 + 3], 0);
            }
        }
    }

    /**
     * Returns the lowest slot whose state is 0, or -1 when all 20 are in use.
     */
    private static int findFreeSlot() {
        for (int p = 0; p < 20; p++) {
            if (particles[p * 6] == 0) {
                return p;
            }
        }
        return -1;
    }

    /**
     * Draws the five statistic pairs from WorldScene.statCounters as pairs of bars, each pair
     * scaled against its larger value, plus both side badges and the win markers. It also grows
     * scrollY and records contentHeight for update's scrolling.
     */
    private static void drawStats(GraphicsWrapper graphics) {
        Sprite teamIcons = ObjectTable.slots[42];
        Sprite badge = ObjectTable.slots[43];
        Sprite arrows = ObjectTable.slots[11];
        int secondWins = 0;
        int firstWins = 0;
        AppInitializer.useSprite(GameMain.sprites[4]);
        int lineHeight;
        int headerHeight = (lineHeight = AppInitializer.lineHeight()) + 5;
        int[] badgeBounds = badge.layout(0, 0, 0, 0);
        int y = headerHeight + badgeBounds[3];
        // Grows by one per draw up to 60, so bars extend one pixel per frame until they reach full
        // length; nothing here resets it.
        if (scrollY < 60) {
            scrollY++;
        }
        // Rows are clipped to the band from y 76 to 6 pixels above the bottom, below the badges.
        graphics.setClip(0, 76, GameMain.screenWidth, GameMain.screenHeight - 70 - 6);
        for (int stat = 0; stat < 5; stat++) {
            int firstIndex;
            int secondIndex;
            // Pair number stat uses counters 2 times stat and 2 times stat + 1. sideA 1 keeps that
            // order, and any other value swaps them.
            if (WorldScene.sideA == 1) {
                firstIndex = stat << 1;
                secondIndex = (stat << 1) + 1;
            } else {
                firstIndex = (stat << 1) + 1;
                secondIndex = stat << 1;
            }
            AppInitializer.drawLabel(fontHint = AppInitializer.loadLabel(EVENT_OPTIONS_MENU[stat], fontHint),
                    GameMain.screenWidth >> 1, y - resultScroll, 17);
            int rowY = y + lineHeight;
            int maxValue;
            // The larger value counts as a win for its entry, and a tie counts for neither. A
            // maximum of zero becomes 1, so the scaling below never divides by zero.
            if (WorldScene.statCounters[firstIndex] > WorldScene.statCounters[secondIndex]) {
                maxValue = WorldScene.statCounters[firstIndex];
                firstWins++;
            } else {
                maxValue = WorldScene.statCounters[secondIndex];
                if (WorldScene.statCounters[firstIndex] < WorldScene.statCounters[secondIndex]) {
                    secondWins++;
                }
            }
            if (maxValue == 0) {
                maxValue = 1;
            }
            int barY = rowY + 3 - resultScroll;
            graphics.setColor(16711680);
            graphics.drawRect(GameMain.barX, barY, 60, 7);
            // Each bar is value times 60 / max, capped by scrollY. For example, 30 against 45
            // gives lengths 40 and 60 once scrollY reaches them.
            int barLength = WorldScene.statCounters[secondIndex] * 60 / maxValue;
            if (scrollY < WorldScene.statCounters[secondIndex] * 60 / maxValue) {
                barLength = scrollY;
            }
            graphics.fillRect(GameMain.barX, barY, barLength, 7);
            // Marker 76 goes beside the larger bar, either left of the bar or right of the number
            // depending on sideA.
            if (WorldScene.statCounters[firstIndex] < WorldScene.statCounters[secondIndex]) {
                if (WorldScene.sideA == 0) {
                    arrows.draw(76, GameMain.barX - 10, barY + 4, 0);
                } else {
                    arrows.draw(76, GameMain.valueX + 25, barY + 4, 0);
                }
            }
            Background.drawNumber(WorldScene.statCounters[secondIndex], GameMain.valueX, rowY - resultScroll, 0);
            int secondRowY = rowY + lineHeight;
            int secondBarY = secondRowY + 3 - resultScroll;
            graphics.setColor(255);
            graphics.drawRect(GameMain.barX, secondBarY, 60, 7);
            int secondBarLength = WorldScene.statCounters[firstIndex] * 60 / maxValue;
            if (scrollY < WorldScene.statCounters[firstIndex] * 60 / maxValue) {
                secondBarLength = scrollY;
            }
            graphics.fillRect(GameMain.barX, secondBarY, secondBarLength, 7);
            if (WorldScene.statCounters[firstIndex] > WorldScene.statCounters[secondIndex]) {
                if (WorldScene.sideA == 0) {
                    arrows.draw(76, GameMain.valueX + 25, secondBarY + 4, 0);
                } else {
                    arrows.draw(76, GameMain.barX - 10, secondBarY + 4, 0);
                }
            }
            Background.drawNumber(WorldScene.statCounters[firstIndex], GameMain.valueX, secondRowY - resultScroll, 0);
            y = secondRowY + lineHeight;
        }
        graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        // The unscrolled height of the rows, which update uses as the scroll limit.
        contentHeight = y;
        drawDivider(GameMain.screenWidth, 21, 0, 70, 2);
        if (WorldScene.sideA == 0) {
            badge.setFrame(0);
        } else {
            badge.setFrame(2);
        }
        badge.draw(0, 4, 5, 0);
        if (WorldScene.sideA == 0) {
            teamIcons.draw(1, 10 + (badgeBounds[2] >> 1) - 6, 5 + (badgeBounds[3] >> 1), 0);
        } else {
            teamIcons.draw(8, 10 + (badgeBounds[2] >> 1) - 6, 5 + (badgeBounds[3] >> 1), 0);
        }
        if (WorldScene.sideB == 0) {
            badge.setFrame(0);
        } else {
            badge.setFrame(2);
        }
        badge.draw(0, GameMain.screenWidth - 10 - badgeBounds[2] + 6, 5, 0);
        if (WorldScene.sideB == 1) {
            teamIcons.draw(8, GameMain.screenWidth - 10 - (badgeBounds[2] >> 1) + 6, 5 + (badgeBounds[3] >> 1), 0);
        } else {
            teamIcons.draw(1, GameMain.screenWidth - 10 - (badgeBounds[2] >> 1) + 6, 5 + (badgeBounds[3] >> 1), 0);
        }
        for (int win = 0; win < secondWins; win++) {
            // This test reduces to sideA != 0: when sideA is non-zero, either sideB is non-zero or
            // it differs from sideA. Markers step 12 pixels apart, at 22, 34 and 46 from one edge.
            if (WorldScene.sideA != 0 && (WorldScene.sideA != WorldScene.sideB || WorldScene.sideB != 0)) {
                arrows.draw(76, GameMain.screenWidth - ((win + 1) * 12 + 10), badgeBounds[3], 0);
            } else {
                arrows.draw(76, (win + 1) * 12 + 10, badgeBounds[3], 0);
            }
        }
        for (int win = 0; win < firstWins; win++) {
            // This test reduces to sideA 0 with sideB 0 or 1; in that case the firstWins markers
            // run from the right edge.
            if (WorldScene.sideB == 1 && WorldScene.sideA == 0
                    || WorldScene.sideA == WorldScene.sideB && WorldScene.sideA == 0) {
                arrows.draw(76, GameMain.screenWidth - ((win + 1) * 12 + 10), badgeBounds[3], 0);
            } else {
                arrows.draw(76, (win + 1) * 12 + 10, badgeBounds[3], 0);
            }
        }
        if (contentHeight - resultScroll > GameMain.screenHeight) {
            int arrowFrame;
            if (GameCanvas.isHeld(32770)) {
                arrowFrame = 93;
            } else {
                arrowFrame = 14;
            }
            arrows.draw(arrowFrame, GameMain.screenWidth >> 1, GameMain.screenHeight - 8, 0);
        }
        if (resultScroll > 0) {
            int arrowFrame;
            if (GameCanvas.isHeld(513)) {
                arrowFrame = 92;
            } else {
                arrowFrame = 13;
            }
            arrows.draw(arrowFrame, GameMain.screenWidth >> 1, 70, 0);
        }
    }

    /**
     * Draws a scrolling text page. The body textId is wrapped to 200 pixels in portrait or 280 in
     * landscape and shown in the band from y 35 to 18 pixels above the bottom, offset by
     * textScroll, with the title titleId on top. It stores contentHeight as the line count times
     * the line height and shows arrows while more text lies above or below.
     */
    private static void drawScrollText(GraphicsWrapper graphics, int textId, int titleId, boolean appendVersion) {
        Label text = new Label();
        Sprite arrows = ObjectTable.slots[11];
        short[] lines = new short[128];
        int wrapWidth;
        if (GameMain.screenHeight > GameMain.screenWidth) {
            wrapWidth = 200;
        } else {
            wrapWidth = 280;
        }
        // In game, a shade and a filled band take the place of the dividers drawn outside the
        // game.
        if (GameMain.gameState == 6) {
            Background.drawShade(graphics, Integer.MIN_VALUE, 0, 0, GameMain.screenWidth, GameMain.screenHeight);
            graphics.setColor(2097152);
            graphics.fillRect(0, 35, GameMain.screenWidth, GameMain.screenHeight - 35 - 18);
        }
        AppInitializer.useSprite(GameMain.sprites[4]);
        Label body = AppInitializer.loadLabel(textId, text);
        if (appendVersion) {
            String version;
            // The version comes from the MIDlet-Version property and falls back to an empty string
            // if reading it throws.
            try {
                version = SDKMIDlet.readProperty("MIDlet-Version").trim();
            } catch (Exception ex) {
                version = "";
            }
            body = body.withText(version);
        }
        AppInitializer.wrapText(body, lines, wrapWidth, (short) 124);
        short lineCount = lines[0];
        graphics.setClip(0, 35, GameMain.screenWidth, GameMain.screenHeight - 35 - 18);
        AppInitializer.drawLines(body, lines, 1, lineCount, 20, 40 - textScroll, 20);
        graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        contentHeight = lineCount * AppInitializer.lineHeight();
        fontHint = AppInitializer.loadLabel(titleId, fontHint);
        AppInitializer.useSprite(GameMain.sprites[7]);
        AppInitializer.drawLabel(fontHint, GameMain.screenWidth >> 1, 8, 17);
        if (GameMain.gameState != 6) {
            drawDivider(GameMain.screenWidth, 21, 0, 35, 2);
            drawDivider(GameMain.screenWidth, 21, 0, GameMain.screenHeight - 18, 2);
        } else {
            graphics.setColor(10485760);
            graphics.drawLine(0, 35, GameMain.screenWidth, 35);
            graphics.drawLine(0, GameMain.screenHeight - 18, GameMain.screenWidth, GameMain.screenHeight - 18);
        }
        if (contentHeight - textScroll > GameMain.screenHeight - 20 - 18) {
            int arrowFrame;
            if (GameCanvas.isHeld(32770)) {
                arrowFrame = 93;
            } else {
                arrowFrame = 14;
            }
            // The arrow x is measured from the title before fontHint is reloaded with text 4;
            // swapping these lines would measure the wrong text.
            int arrowX = (GameMain.screenWidth >> 1) - (AppInitializer.measureWidth(fontHint) >> 1) - 20;
            fontHint = AppInitializer.loadLabel(4, fontHint);
            arrows.draw(arrowFrame, arrowX, GameMain.screenHeight - 18 + 4, 0);
        }
        if (textScroll > 0) {
            int arrowFrame;
            if (GameCanvas.isHeld(513)) {
                arrowFrame = 92;
            } else {
                arrowFrame = 13;
            }
            // The title is reloaded here because fontHint may hold text 4 by this point.
            fontHint = AppInitializer.loadLabel(titleId, fontHint);
            arrows.draw(arrowFrame, (GameMain.screenWidth >> 1) - (AppInitializer.measureWidth(fontHint) >> 1) - 20, 31,
                    0);
        }
        if (GameMain.gameState != 6) {
            Hud.drawTextPanel(AppInitializer.loadLabel(4, fontHint), false, 4, false, false, 0);
            return;
        }
        Hud.drawTextPanel(AppInitializer.loadLabel(4, fontHint), false, 4, true, true, 0);
    }

    /**
     * Sets the four arrow frames to 13..16, then replaces each with its lit frame 92..95 while its
     * key is held. Callers draw index 0 above, 1 below, 2 to the left and 3 to the right.
     */
    public static void updateArrows() {
        arrowFrames[0] = 13;
        arrowFrames[1] = 14;
        arrowFrames[2] = 15;
        arrowFrames[3] = 16;
        if (GameCanvas.isHeld(513)) {
            arrowFrames[0] = 92;
        }
        if (GameCanvas.isHeld(32770)) {
            arrowFrames[1] = 93;
        }
        if (GameCanvas.isHeld(2052)) {
            arrowFrames[2] = 94;
        }
        if (GameCanvas.isHeld(8200)) {
            arrowFrames[3] = 95;
        }
    }

    /**
     * Unlit frames only, so arrows drawn afterwards ignore held keys.
     */
    private static void resetArrows() {
        arrowFrames[0] = 13;
        arrowFrames[1] = 14;
        arrowFrames[2] = 15;
        arrowFrames[3] = 16;
    }

    // Draws a list from allMenuIds and returns its height
    public static int drawList(boolean drawBg, boolean drawStars, byte anchor, short margin, int top, int listIndex,
            int shownMask, int enabledMask, int selectedFont, int neighbourFont, int gap, int maxRows) {
        // shownMask picks the rows to consider and enabledMask the rows that count as unlocked.
        // selectedFont and neighbourFont are sprite indexes for the selected row and the rows next
        // to it; other rows use sprites[4]. drawBg and drawStars draw the backdrop and particles
        // first.
        int length = allMenuIds[listIndex].length;
        int y = top;
        int x = margin;
        int markerX = margin - 8;
        // maxRows caps the rows drawn. Lists 11 and 12 get fixed caps of 8 and 7 and keep the
        // passed value as lockedFrom, the first row drawn in neighbourFont.
        int lockedFrom = maxRows;
        if (listIndex == 11) {
            maxRows = 8;
        } else if (listIndex == 12) {
            maxRows = 7;
        }
        // Anchor 24 right-aligns at screenWidth - margin, anchor 17 centres at screenWidth / 2 +
        // margin, and any other anchor uses margin itself as x.
        if (anchor == 24) {
            x = GameMain.screenWidth - margin;
        } else if (anchor == 17) {
            x = (GameMain.screenWidth >> 1) + margin;
        }
        if (drawBg) {
            drawBackground(true);
        }
        if (drawStars) {
            drawParticles(true);
        }
        // A cap of 16 rows means the whole list, starting from row 0; other callers keep the
        // current scrollOffset.
        if (maxRows == 16) {
            scrollOffset = 0;
        }
        Sprite icons = ObjectTable.slots[45];
        int row = scrollOffset;
        int drawn = 0;
        for (; row < length && drawn < maxRows; row++) {
            // Rows outside shownMask are skipped and do not count toward maxRows.
            if ((shownMask & 1 << row) != 0) {
                drawn++;
                int rowHeight;
                if (row == selectedIndex) {
                    AppInitializer.useSprite(GameMain.sprites[selectedFont]);
                    rowHeight = AppInitializer.lineHeight();
                } else if (row != selectedIndex - 1 && row != selectedIndex + 1) {
                    AppInitializer.useSprite(GameMain.sprites[4]);
                    rowHeight = AppInitializer.lineHeight();
                } else {
                    AppInitializer.useSprite(GameMain.sprites[neighbourFont]);
                    rowHeight = AppInitializer.lineHeight();
                }
                AppInitializer.loadLabel(allMenuIds[listIndex][row], fontHint);
                // Only the selected row is wrapped, and its height becomes its line count times
                // the line height. With anchor 17 it wraps to twice the distance to the right
                // edge, because (screenWidth - x) << 1 subtracts before shifting. For example, a
                // width of 240 and x 160 give 160.
                if (row == selectedIndex) {
                    int wrapWidth = GameMain.screenWidth - margin;
                    if (anchor == 17) {
                        wrapWidth = GameMain.screenWidth - x << 1;
                    }
                    textLines = AppInitializer.wrapText(fontHint, textLines, wrapWidth, (short) 124);
                    rowHeight = AppInitializer.lineHeight() * textLines[0];
                }
                // There are three drawing modes. On screen 0, disabled rows are left out with no
                // space. Lists 11 and 12 draw every row, with locked rows in neighbourFont. Other
                // lists draw every row, with a lock icon beside disabled ones.
                if (screenId == 0) {
                    if ((enabledMask & 1 << row) != 0) {
                        if (row == selectedIndex) {
                            if (textLines[0] > 1) {
                                AppInitializer.drawLines(fontHint, textLines, 1, textLines[0], x, y, anchor);
                            } else {
                                AppInitializer.drawLabel(fontHint, x, y, anchor);
                            }
                        } else {
                            AppInitializer.drawLabel(fontHint, x, y, anchor);
                        }
                        y += rowHeight;
                    }
                } else if (listIndex != 11 && listIndex != 12) {
                    if (row == selectedIndex) {
                        if (textLines[0] > 1) {
                            AppInitializer.drawLines(fontHint, textLines, 1, textLines[0], x, y, anchor);
                        } else {
                            AppInitializer.drawLabel(fontHint, x, y, anchor);
                        }
                    } else {
                        AppInitializer.drawLabel(fontHint, x, y, anchor);
                    }
                    // Lock icon beside disabled rows
                    if ((enabledMask & 1 << row) == 0) {
                        // The lock sits 8 pixels left of left-anchored text, 8 pixels right of
                        // right-anchored text, or 16 pixels past the right end of centred text.
                        if (anchor == 20) {
                            markerX = x - 8;
                        } else if (anchor == 24) {
                            markerX = x + 8;
                        } else if (anchor == 17) {
                            markerX = x + (AppInitializer.measureWidth(fontHint) >> 1) + 16;
                        }
                        icons.draw(13, markerX, y + (AppInitializer.lineHeight() >> 1), 0);
                    }
                    y += rowHeight;
                } else {
                    if (row == selectedIndex) {
                        if (textLines[0] > 1) {
                            AppInitializer.drawLines(fontHint, textLines, 1, textLines[0], x, y, anchor);
                        } else {
                            AppInitializer.drawLabel(fontHint, x, y, anchor);
                        }
                    } else {
                        if (row < lockedFrom) {
                            AppInitializer.useSprite(GameMain.sprites[4]);
                        } else {
                            AppInitializer.useSprite(GameMain.sprites[neighbourFont]);
                        }
                        AppInitializer.drawLabel(fontHint, x, y, anchor);
                    }
                    y += rowHeight;
                }
            }
        }
        // Returns the height used, which on screen 0 excludes hidden rows.
        return y - top;
    }

    /**
     * Tiles the given frame of slot 42 in 21-pixel steps from x while a whole tile fits, then
     * draws one tile ending exactly at x + length, overlapping the previous one. For example,
     * length 50 at x 0 draws tiles at 0 and 21, then the closing tile at 29.
     */
    public static void drawDivider(int length, int tileWidth, int x, int y, int frame) {
        Sprite dividers = ObjectTable.slots[42];
        for (int tileX = x; tileX + 21 < length + x; tileX += 21) {
            dividers.draw(frame, tileX, y, 0);
        }
        dividers.draw(frame, length + x - 21, y, 0);
    }

    /**
     * Shades the whole screen with the given colour.
     */
    private static void fillScreen(GraphicsWrapper graphics, int color) {
        Background.drawShade(graphics, color, 0, 0, GameMain.screenWidth, GameMain.screenHeight);
    }
}
