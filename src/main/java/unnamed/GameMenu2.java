/*
 * Runs a three-state menu screen and also tracks gameplay achievements. initSelection and tick
 * prepare the starting selection, update handles input and timers for the current state, and
 * render draws the shared backdrop and animated portrait before the state's own scene. The three
 * scenes are a list of unlocked entries, a status view with a vertically scrolling description,
 * and a one-row list whose overlong name scrolls sideways. The states share
 * GameMenu.selectedIndex, GameMenu.scrollOffset and the static text, scroll and animation fields
 * here. Unlocks are read from GameMain.bestTotal through collectFlags, and the count and mark
 * methods raise bestTotal and WorldScene.dirtyFlags bits once their thresholds are met.
 */
package unnamed;

public final class GameMenu2 {
    /**
     * Baseline y of the centred title label; a two-line item name in the status view starts
     * higher, at 25.
     */
    private static final int TITLE_Y = 31;

    /**
     * Pixels the description text moves per update while up or down is held in the status state.
     */
    private static final int PORTRAIT_SCROLL_STEP = 4;

    // ===== Text scroll =====
    private static final int ITEMLIST_VISIBLE_END = 2;  // slack added below the text area's bottom edge
    /**
     * Number of idle updates in the options state before an overlong selected name starts
     * scrolling sideways.
     */
    private static final int SCROLL_WAIT_TICKS = 14;
    /**
     * Once the name has scrolled fully, idleTicks jumps to this value and counts up by one per
     * update, so the scroll holds for 14 updates before reaching 0 triggers resetScroll and the
     * wait starts again.
     */
    private static final int SCROLL_PAUSE_END_TICK = -14;  // reset after full scroll

    // Menu states
    public static short state = 0;
    /**
     * Values held in state; render and parts of update switch on the same numbers written as
     * literals 0, 1 and 2.
     */
    static final int SELECT = 0;
    static final int STATUS = 1;
    static final int CONTROLS = 2;

    // ==================== State ====================
    private static int itemCount;

    /**
     * Label reused for titles, item names and option names; each draw reloads it before use, so
     * its content between frames has no meaning.
     */
    private static Label menuImage;
    /**
     * Label holding the wrapped description text: the item description in the status view or the
     * info text of an option row.
     */
    private static Label itemImage;
    /**
     * Line count written by wrapText into buffer[0], used as the count passed to drawLines.
     */
    private static int sliceLength;
    /**
     * Pixel height of the wrapped description (lines times line height); update and
     * drawSelectionScene compare itemlistY plus this value against the bottom of the text area.
     */
    private static int scrollExtent;
    /**
     * Holds FIRST_STATUS_ICON plus the first unlocked bit after initSelection, or -1 if nothing is
     * unlocked; on confirm it becomes the selected item's sprite id plus 12, the label id of its
     * description.
     */
    private static int selectedItemId;      // current item being viewed
    public static boolean debugMode = false;
    /**
     * Set by drawOptionsScene when the drawn option name is wider than its slot; update only
     * auto-scrolls while it is true, so it reflects the last rendered frame.
     */
    private static boolean overflowing = false;

    /**
     * Top y of the description text; 162 is its resting position and scrolling down lowers it in
     * steps of PORTRAIT_SCROLL_STEP.
     */
    private static int itemlistY = 162;
    /**
     * Output of wrapText; element 0 holds the line count and drawLines reads the wrapped lines
     * starting at index 1.
     */
    private static short[] buffer = new short[128];
    /**
     * Base added to the compacted bit index of the first unlocked entry to form selectedItemId.
     */
    private static final int FIRST_STATUS_ICON = 433;

    /**
     * Number of option rows, used to bound navigation and drawing in the options state.
     */
    private static int nameCount;

    public static int flawlessRegions;
    public static int grandCampaignRegions;
    public static int shadowOpsRegions;

    // Skipped flag slots are compacted out
    private static final int EVENT_COUNT = 15;

    /**
     * The low three bits are passed as drawing flags for the animated portrait, and
     * CURSOR_ANIM_FINISHED marks the update on which the animation wrapped; frames stop advancing
     * only while both 0x800 and 0x20 are set.
     */
    private static int focusFlags = 0;

    /**
     * Set in focusFlags on the update whose frame step wraps back to frame 0, and cleared on every
     * other active update.
     */
    private static final int CURSOR_ANIM_FINISHED = 0x20;
    /**
     * ObjectTable slot whose animation is drawn as the portrait, picked from the selected item's
     * sprite id by applySelectedItem.
     */
    private static int spriteIndex = 18;
    /**
     * Animation within the spriteIndex slot: 13 normally, 11 for sprite id 431.
     */
    private static int animationId = 13;
    private static int frameIndex = 0;

    // ==================== Class Init ====================
    public static void initSelection() {
        // Item count depends on list
        itemCount = GameMenu.spriteIds.length;

        // Each options row shows EVENT_STATE_LABELS[i], so the row count follows that array.
        nameCount = GameMenu.EVENT_STATE_LABELS.length;

        // Selection, list scroll and idle counter restart on every call, whatever the state.
        GameMenu.selectedIndex = 0;
        GameMenu.scrollOffset = 0;
        idleTicks = 0;

        // Only the select state needs an initial item; the loop picks the lowest set bit of the
        // compacted unlock mask, e.g. mask 0b100 gives 433 + 2 = 435.
        if (state == SELECT) {
            int mask = collectFlags();
            boolean found = false;
            for (int i2 = 0; i2 < itemCount; i2++) {
                if ((mask & (1 << i2)) != 0) {
                    selectedItemId = FIRST_STATUS_ICON + i2;
                    found = true;
                    break;
                }
            }
            // No entry unlocked, so selectedItemId is -1.
            if (!found)
                selectedItemId = -1;
            return;
        }
    }

    /**
     * Stage number at which tick stops loading and sets up the menu selection.
     */
    private static final int STEP_ABILITIES = 9;

    // ==================== Logic Steps ====================
    static void tick(int step) {
        // Step 0 resets GameMain.stage to 1 and applies stage flags, while steps 1 to 8 each load
        // the level and advance stage by one. A later step runs the selection setup only while
        // stage equals 9, and the stage++ at its end keeps it from running again.
        switch (step) {
            case 0:
                GameMain.stage = 1;
                ObjectTable.applyStageFlags();
                break;
            default:
                if (step <= STEP_ABILITIES - 1) {
                    ObjectTable.loadLevel();
                    GameMain.stage++;
                } else if (GameMain.stage == STEP_ABILITIES) {
                    // The setup depends on which menu state is active; the status state gets no
                    // setup here.
                    switch (state) {
                        case 0:
                            // Walks the compacted unlock mask from index 0, selects the first
                            // unlocked entry and loads its portrait animation, or sets
                            // selectedIndex to -1 when none of the itemCount bits is set.
                            boolean found = true;
                            GameMenu.selectedIndex = 0;
                            int status2 = collectFlags();
                            int index = 0;
                            while (true) {
                                if (index >= itemCount) {
                                    found = false;
                                } else if ((status2 & (1 << index)) != 0) {
                                    GameMenu.selectedIndex = index;
                                    applySelectedItem();
                                } else {
                                    index++;
                                    continue;
                                }
                                break;
                            }

                            if (!found)
                                GameMenu.selectedIndex = -1;
                            break;
                        // The options state starts on row 0 with the idle timer cleared.
                        case 2:
                            GameMenu.selectedIndex = 0;
                            idleTicks = 0;
                            break;
                    }

                    // Moving past 9 makes later calls skip this setup.
                    GameMain.stage++;
                }
        }

    }

    // ==================== View ====================
    private static void applySelectedItem() {
        // A locked entry leaves spriteIndex and the animation unchanged.
        int status = collectFlags();
        if ((status & (1 << GameMenu.selectedIndex)) == 0)
            return;

        // Resolve sprite index from item ID.
        switch (GameMenu.spriteIds[GameMenu.selectedIndex]) {
            // Maps the entry's sprite id to an ObjectTable slot; an id not listed keeps the
            // previous spriteIndex.
            case 0x1A5:  // 421
                spriteIndex = 18;
                break;
            case 0x1A6:  // 422
                spriteIndex = 9;
                break;
            case 0x1A9:  // 425
                spriteIndex = 17;
                break;
            case 0x1AA:  // 426
                spriteIndex = 20;
                break;
            case 0x1AC:  // 428
                spriteIndex = 31;
                break;
            case 0x1AD:  // 429
                spriteIndex = 19;
                break;
            case 0x1AF:  // 431
                spriteIndex = 28;
                break;
            case 0x1B0:  // 432
                spriteIndex = 34;
                break;
        }

        // spriteIndex must be set before setAnimation, which reads the first frame's duration from
        // that slot; entry 431 then switches to animation 11.
        setAnimation(13);
        if (GameMenu.spriteIds[GameMenu.selectedIndex] == 0x1AF) {
            setAnimation(11);

        }
    }

    // ==================== Controller ====================
    public static void update() {
        // Each branch handles at most one pressed key mask per update, checked in a fixed order.
        switch (state) {
            case SELECT:
                // Compacted unlock mask, computed once and used to skip locked entries when
                // moving.
                int status1 = collectFlags();
                // Pressing a key in mask 4144 opens the status view for the selected entry, with
                // the description reset to its top.
                if (GameCanvas.isPressed(4144)) {
                    itemlistY = 162;
                    if (GameMenu.selectedIndex == -1) {
                        return;
                    }
                    // Each case maps a sprite id to that id plus 12, e.g. 0x1A5 (421) gives 0x1B1
                    // (433); an unlisted id keeps the previous selectedItemId.
                    switch (GameMenu.spriteIds[GameMenu.selectedIndex]) {
                        case 0x1A5:  // 421
                            selectedItemId = 0x1B1;
                            break;
                        case 0x1A6:  // 422
                            selectedItemId = 0x1B2;
                            break;
                        case 0x1A9:  // 425
                            selectedItemId = 0x1B5;
                            break;
                        case 0x1AA:  // 426
                            selectedItemId = 0x1B6;
                            break;
                        case 0x1AC:  // 428
                            selectedItemId = 0x1B8;
                            break;
                        case 0x1AD:  // 429
                            selectedItemId = 0x1B9;
                            break;
                        case 0x1AF:  // 431
                            selectedItemId = 0x1BB;
                            break;
                        case 0x1B0:  // 432
                            selectedItemId = 0x1BC;
                            break;
                    }
                    state = STATUS;
                    // Same width drawSelectionScene uses, so scrollExtent matches what is drawn;
                    // e.g. a 240-pixel screen gives 240 - 62 = 178.
                    int textWidth3 = GameMain.screenWidth - 24 - 28 - 10;
                    itemImage = AppInitializer.loadLabel(selectedItemId, itemImage);
                    AppInitializer.wrapText(itemImage, buffer, textWidth3, (short) 124);
                    // scrollExtent is filled here so the status state's scroll limits are valid on
                    // the first update, before its first render.
                    sliceLength = buffer[0];
                    scrollExtent = sliceLength * AppInitializer.lineHeight();
                    return;
                }
                // Mask 524352 leaves this menu: GameMain goes to state 4 with GameMenu on screen
                // 11 and row 0.
                if (GameCanvas.isPressed(524352)) {
                    GameMain.setState(4);
                    GameMenu.screenId = 11;
                    GameMenu.selectedIndex = 0;
                    return;
                }
                // Moves up past locked entries, lowering scrollOffset when the selection goes
                // above it; e.g. with mask 0b0101 and index 2, it steps to 1 (locked) and then
                // stops at 0.
                if (GameCanvas.isPressed(513)) {
                    if (GameMenu.selectedIndex == -1) return;

                    int savedIndex = GameMenu.selectedIndex;
                    if (status1 != 0) {
                        do {

                            // At index 0 the loop makes no further change, and its condition then
                            // ends it.
                            if (GameMenu.selectedIndex != 0) if (--GameMenu.selectedIndex < GameMenu.scrollOffset)
                                --GameMenu.scrollOffset;

                        } while ((status1 & (1 << GameMenu.selectedIndex)) == 0 && GameMenu.selectedIndex > 0);
                    }
                    // Reaching 0 on a locked entry means nothing unlocked lies above, so the
                    // previous index is restored.
                    if (GameMenu.selectedIndex == 0 && (status1 & (1 << GameMenu.selectedIndex)) == 0) {
                        GameMenu.selectedIndex = savedIndex;
                        return;
                    }
                    applySelectedItem();
                } else {
                    // Mirror of the up move, bounded by itemCount - 1; if the last entry is
                    // locked, both index and offset are restored.
                    if (GameCanvas.isPressed(32770)) {
                        if (GameMenu.selectedIndex == -1) return;

                        int savedIndex = GameMenu.selectedIndex;
                        int savedOffset = GameMenu.scrollOffset;
                        if (status1 != 0) {
                            do {

                                if (GameMenu.selectedIndex < itemCount - 1) ++GameMenu.selectedIndex;

                            } while ((status1 & (1 << GameMenu.selectedIndex)) == 0 && GameMenu.selectedIndex < itemCount - 1);
                        }
                        if (GameMenu.selectedIndex == itemCount - 1 && (status1 & (1 << GameMenu.selectedIndex)) == 0) {
                            GameMenu.selectedIndex = savedIndex;
                            GameMenu.scrollOffset = savedOffset;
                            return;
                        }
                        applySelectedItem();
                    }
                }
                // The select state never falls through into the status handling.
                return;
            case 1:
                // Advances the portrait animation by counting down frameDelay; a frame duration of
                // 0 leaves frameDelay at 0, which stops further advancing.
                if (frameDelay != 0 && (focusFlags & 0x820) != 0x820) {

                    // Clearing here means the finished bit stays set only for the update on which
                    // the animation wrapped.
                    focusFlags &= ~CURSOR_ANIM_FINISHED;

                    if (--frameDelay <= 0) {
                        Sprite animSprite = ObjectTable.slots[spriteIndex];
                        if (++frameIndex >= animSprite.frameCount(animationId)) {
                            frameIndex = 0;
                            focusFlags |= CURSOR_ANIM_FINISHED;

                        }

                        // The new frame's own duration sets how long it stays, so frames may
                        // differ in length.
                        frameDelay = animSprite.frameDuration(animationId, frameIndex);
                    }
                }
                // Reapplying restarts the portrait animation before returning to the list.
                if (GameCanvas.isPressed(524352)) {
                    applySelectedItem();
                    state = SELECT;
                }
                // Scrolls down while the text bottom lies below screenHeight - 38; e.g. with
                // height 320, extent 200 and itemlistY 162, twenty steps of 4 bring itemlistY to
                // 82, where 82 + 200 = 282 stops it.
                if (itemlistY + scrollExtent > GameMain.screenHeight - 40 + ITEMLIST_VISIBLE_END &&
                        GameCanvas.isHeld(32770)) {
                    itemlistY = itemlistY - PORTRAIT_SCROLL_STEP;

                }
                // Scrolling up stops at the resting y of 162.
                if (itemlistY < 162 &&
                        GameCanvas.isHeld(513)) {
                    itemlistY = itemlistY + PORTRAIT_SCROLL_STEP;

                }
                break;
            case 2:
                // While a key in mask 4144 is pressed the whole options update is skipped,
                // including the idle count.
                if (!GameCanvas.isPressed(4144))

                {
                    // Leaves the menu the same way as the select state, after resetting the
                    // sideways scroll.
                    if (GameCanvas.isPressed(524352)) {
                        idleTicks = 0;
                        resetScroll();
                        GameMain.setState(4);
                        GameMenu.screenId = 11;
                        GameMenu.selectedIndex = 0;
                        return;
                    }
                    if (GameCanvas.isPressed(513)) {
                        idleTicks = 0;
                        if (GameMenu.selectedIndex == -1) return;


                        // Only one row is visible, so the offset follows the selection whenever it
                        // moves above it; resetScroll then measures the new row's name.
                        if (GameMenu.selectedIndex != 0 && --GameMenu.selectedIndex - GameMenu.scrollOffset < 0)
                            --GameMenu.scrollOffset;
                        resetScroll();
                        return;
                    }
                    if (GameCanvas.isPressed(32770)) {
                        idleTicks = 0;
                        if (GameMenu.selectedIndex == -1) return;


                        // With one visible row, the offset increases whenever the selection moves
                        // below it, stopping at the last row.
                        if (GameMenu.selectedIndex < nameCount - 1 && ++GameMenu.selectedIndex - GameMenu.scrollOffset >= 1)
                            ++GameMenu.scrollOffset;
                        resetScroll();
                        return;
                    }
                    // After 14 idle updates an overlong name moves 3 pixels per update; e.g.
                    // textScrollMax 60 takes 20 updates, then the hold pause starts.
                    if (idleTicks >= SCROLL_WAIT_TICKS && overflowing) {
                        if (textScroll < textScrollMax) {
                            textScroll += 3;
                        } else {
                            idleTicks = SCROLL_PAUSE_END_TICK;

                        }
                    }
                    // idleTicks only reaches 0 after the negative hold value, so this restarts the
                    // scroll from its start.
                    if (++idleTicks == 0) {
                        resetScroll();
                        return;
                    }
                    break;
                }
                break;
        }
    }

    // ==================== Render ====================
    public static void render(GraphicsWrapper g1) {
        // Draw order: background, full-screen shade, three dividers, portrait, the state's scene,
        // then the bottom text panel.
        GameMenu.drawBackground(true);
        Sprite bgSprite = ObjectTable.slots[46];
        Object resource = null;
        bgSprite.draw(0, 0, 0, 0);
        Background.drawShade(g1, Integer.MIN_VALUE, 0, 0, GameMain.screenWidth, GameMain.screenHeight);

        GameMenu.drawDivider(GameMain.screenWidth - 120, 21, 60, 20, 2);

        GameMenu.drawDivider(GameMain.screenWidth - 80, 21, 40, 60, 2);

        GameMenu.drawDivider(GameMain.screenWidth - 80, 21, 40, GameMain.screenHeight - 18, 2);

        // Slot 42 supplies both the portrait frame here and the row frames in the scenes.
        drawPortraitAndCursor(ObjectTable.slots[42]);

        Sprite armourSprite = ObjectTable.slots[42];
        // State 1 reads spriteIds[selectedIndex], which the update branches only enter with an
        // index other than -1.
        switch (state) {
            case 0:
                drawItemNames(armourSprite, g1);
                break;
            case 1:
                drawSelectionScene(armourSprite, g1);
                break;
            case 2:
                drawOptionsScene(armourSprite, g1);
                break;
        }

        // Drawn after the state's scene in every state.
        Hud.drawTextPanel(AppInitializer.loadLabel(4, menuImage), false, 4, false, false, 0);
    }

    private static void drawPortraitAndCursor(Sprite armourSprite) {
        // The portrait appears only in the select and status states.
        if (state == SELECT || state == STATUS) {
            int rushX = 0;
            if (state == SELECT) {
                // Left side in the list view; in the status view it moves to 20 pixels left of
                // centre.
                rushX = 30;

            } else {
                rushX = (GameMain.screenWidth >> 1) - 20;

            }
            int rushY = 0;
            // Tall screens use a fixed y; wide ones centre vertically, e.g. height 240 gives 120 -
            // 40 = 80.
            if (GameMain.screenHeight > GameMain.screenWidth) {
                rushY = 110;
            } else {
                rushY = (GameMain.screenHeight >> 1) - 35 - 5;
            }
            armourSprite.draw(0, rushX, rushY, 0);
            // The animation sits 20 pixels right and 7 down from the frame's origin in every
            // layout, e.g. 30 + 20 = 50 and 110 + 7 = 117.
            if (GameMenu.selectedIndex != -1) {
                int centerX = 0;
                if (state == SELECT) {
                    centerX = 50;

                } else {

                    centerX = GameMain.screenWidth >> 1;
                }
                int centerY = 0;
                if (GameMain.screenHeight > GameMain.screenWidth) {
                    centerY = 117;

                } else {
                    centerY = (GameMain.screenHeight >> 1) - 35 - 5 + 7;
                }
                Sprite cursorSprite;
                (cursorSprite = (ObjectTable.slots[spriteIndex])).setFrame(0);
                // Only the low three bits of focusFlags go to the draw call.
                cursorSprite.drawFrame(animationId, frameIndex, centerX, centerY, focusFlags & 7);
            }
        }
    }

    // ==================== State 0: Item Names ====================
    public static void drawItemNames(Sprite armourSprite, GraphicsWrapper g1) {
        // Title from label 386, centred at TITLE_Y with sprite font 1.
        menuImage = AppInitializer.loadLabel(386, menuImage);
        AppInitializer.useSprite(GameMain.sprites[1]);
        AppInitializer.drawLabel(menuImage, GameMain.screenWidth >> 1, TITLE_Y, 1);
        int mask = collectFlags();

        // mask tells the list which of the itemCount entries are unlocked.
        GameMenu.drawList(false, false, (byte) 17, (short) 10, GameMain.labelY + 20, 7,
                mask, -1, 1, 4, 4, itemCount);

        Hud.drawTextPanel(AppInitializer.loadLabel(8, menuImage), true, 4, false, false, 0);
    }

    // ==================== State 1: Selection ====================
    public static void drawSelectionScene(Sprite armourSprite, GraphicsWrapper g1) {
        // Item names at top
        menuImage = AppInitializer.loadLabel(GameMenu.spriteIds[GameMenu.selectedIndex], menuImage);
        // The item name is wrapped to the full screen width; when it needs more than one line it
        // starts at y 25 instead of TITLE_Y to fit.
        AppInitializer.useSprite(GameMain.sprites[1]);
        AppInitializer.wrapText(menuImage, buffer, GameMain.screenWidth, (short) 124);
        sliceLength = buffer[0];


        if (sliceLength > 1) {
            AppInitializer.drawLines(menuImage, buffer, 1, sliceLength, GameMain.screenWidth >> 1, 25, 1);
        } else {
            AppInitializer.drawLines(menuImage, buffer, 1, sliceLength, GameMain.screenWidth >> 1, TITLE_Y, 1);
        }

        // Scrollable description text
        menuImage = AppInitializer.loadLabel(GameMenu.spriteIds[GameMenu.selectedIndex], menuImage);
        AppInitializer.useSprite(GameMain.sprites[4]);
        int panelWidth = GameMain.screenWidth - 10;
        // Rewrapped every frame with the width update uses, so scrollExtent stays consistent with
        // both.
        int textWidth = GameMain.screenWidth - 24 - 28 - 10;
        AppInitializer.wrapText(itemImage = AppInitializer.loadLabel(selectedItemId, itemImage), buffer, textWidth, (short) 124);
        sliceLength = buffer[0];
        scrollExtent = sliceLength * AppInitializer.lineHeight();
        // Clips the description to the band from y 160 down to 40 pixels above the bottom, so text
        // scrolled above 160 is hidden.
        g1.setClip(5, 160, panelWidth, GameMain.screenHeight - 160 - 40);
        AppInitializer.drawLines(itemImage, buffer, 1, sliceLength, 40, itemlistY, 4);
        // The clip is restored so the arrows and later draws are not cut off.
        g1.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        // Add scroll indicators if text is clipped
        Sprite armourSprite2 = ObjectTable.slots[11];
        // Same test update uses before scrolling down, so this arrow shows exactly when more text
        // lies below; frame 93 while held, 14 otherwise.
        if (itemlistY + scrollExtent > GameMain.screenHeight - 40 + ITEMLIST_VISIBLE_END) {
            // down arrow
            int iconID = 0;
            if (GameCanvas.isHeld(32770)) {
                iconID = 93;

            } else {
                iconID = 14;
            }
            armourSprite2.draw(iconID, GameMain.screenWidth >> 1, GameMain.screenHeight - 40 + 10, 0);

        }
        // Shown whenever the text is scrolled away from its resting y of 162; frame 92 while held,
        // 13 otherwise.
        if (itemlistY < 162) {
            // up arrow
            int iconID = 0;
            if (GameCanvas.isHeld(513)) {
                iconID = 92;
            } else
                iconID = 13;
            armourSprite2.draw(iconID, GameMain.screenWidth >> 1, (GameMain.screenHeight >> 1) - 10, 0);

        }
    }

    // ==================== State 2: Options ====================
    public static void drawOptionsScene(Sprite armourSprite, GraphicsWrapper g1) {
        // Title from label 385, centred at TITLE_Y with sprite font 1.
        menuImage = AppInitializer.loadLabel(385, menuImage);
        AppInitializer.useSprite(GameMain.sprites[1]);
        AppInitializer.drawLabel(menuImage, GameMain.screenWidth >> 1, TITLE_Y, 1);

        int y = 85;
        int rowHeight;
        // Tall screens reserve nine text lines per row, wide ones four lines plus 10; the loop
        // adds 5 more.
        if (GameMain.screenHeight > GameMain.screenWidth) {
            rowHeight = AppInitializer.lineHeight() * 9;
        } else
            rowHeight = (AppInitializer.lineHeight() << 2) + 10;

        // The condition index - scrollOffset < 1 lets only the row at scrollOffset be drawn.
        for (int index = GameMenu.scrollOffset; index < nameCount && index - GameMenu.scrollOffset < 1; index++) {
            rowHeight += 5;
            if (GameMenu.selectedIndex == index) {
                drawItemRow(g1, true, y - 10, rowHeight);
            } else {
                drawItemRow(g1, false, y - 10, rowHeight);
            }
            // Bit index + 16 of GameMain.bestTotal chooses frame 3 or frame 24 for the row icon.
            if ((GameMain.bestTotal & (1 << (index + 16))) != 0) {

                armourSprite.draw(3, 34, y + 5, 0);
            } else {
                armourSprite.draw(24, 34, y + 5, 0);

            }

            AppInitializer.useSprite(GameMain.sprites[0]);
            menuImage = AppInitializer.loadLabel(GameMenu.EVENT_STATE_LABELS[index], menuImage);
            int width = AppInitializer.measureWidth(menuImage);
            // Slot width for the name: 140 on tall screens, 190 on wide ones, the same values
            // resetScroll uses.
            int maxWidth = 140;
            if (GameMain.screenHeight < GameMain.screenWidth) {
                maxWidth = 190;

            }

            // An overlong name is clipped to its slot, and only the selected row is shifted left
            // by textScroll.
            if (width > maxWidth) {
                overflowing = true;
                g1.setClip(70, y, maxWidth, AppInitializer.lineHeight());
                if (GameMenu.selectedIndex == index) {
                    // Scrolled text
                    AppInitializer.drawLabel(menuImage, 70 - textScroll, y, 20);
                } else {
                    AppInitializer.drawLabel(menuImage, 70, y, 20);

                }
                g1.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            } else {

                // Clears overflowing unless it is already set and the selection lies before this
                // row.
                if (!overflowing || GameMenu.selectedIndex >= index) {
                    overflowing = false;
                }
                AppInitializer.drawLabel(menuImage, 70, y, 20);
            }
            AppInitializer.useSprite(GameMain.sprites[4]);
            // The info text wraps to the same slot width as the name and is drawn one line below
            // it.
            int itemDesciptionWidth = GameMain.screenHeight > GameMain.screenWidth ? 140 : 190;
            AppInitializer.wrapText(itemImage = AppInitializer.loadLabel(GameMenu.STAGE_INFO_LABELS[index], itemImage), buffer, itemDesciptionWidth, (short) 124);
            sliceLength = buffer[0];
            AppInitializer.drawLines(itemImage, buffer, 1, sliceLength, 70, y + AppInitializer.lineHeight(), 20);
            AppInitializer.useSprite(GameMain.sprites[0]);
            if (GameMain.screenHeight > GameMain.screenWidth) {
                // Tall screens add 10 pixels between rows.
                y += rowHeight + 10;

            } else
                y += rowHeight;
        }
        Sprite armourSprite2 = ObjectTable.slots[11];
        // Arrows depend on selectedIndex rather than scrollOffset; up at y 70 when not on the
        // first row, down at y 280 when not on the last.
        GameMenu.updateArrows();
        if (GameMenu.selectedIndex > 0) {
            // up arrow
            armourSprite2.draw(GameMenu.arrowFrames[0], GameMain.screenWidth >> 1, 70, 0);

        }
        if (GameMenu.selectedIndex < nameCount - 1) {
            // down arrow
            armourSprite2.draw(GameMenu.arrowFrames[1], GameMain.screenWidth >> 1, 280, 0);

        }

    }

    /**
     * Draws a frame from x 24 to screenWidth - 24 with 17-pixel corners and 23-pixel edge tiles;
     * leftWall picks frames 5 and 4 for the selected row, 29 and 28 otherwise.
     */
    public static void drawItemRow(GraphicsWrapper g1, boolean leftWall, int y, int height) {
        Sprite armourSprite = ObjectTable.slots[42];
        // Last x at which a whole top or bottom tile still fits.
        int tileLimit = GameMain.screenWidth - 48 - 17;

        int leftSprite = 0, rightSprite = 0;
        if (leftWall) {

            leftSprite = 5;
            rightSprite = 4;

        } else {
            leftSprite = 29;
            rightSprite = 28;
        }

        // Corners
        armourSprite.draw(leftSprite, 41, y + 17, 3);
        // The last argument picks each corner's orientation (3, 2, 1, 0).
        armourSprite.draw(leftSprite, GameMain.screenWidth - 24 - 17, y + 17, 2);
        armourSprite.draw(leftSprite, 41, y + height - 17, 1);
        armourSprite.draw(leftSprite, GameMain.screenWidth - 24 - 17, y + height - 17, 0);

        // Top & bottom horizontal tiles
        int x;
        // Whole tiles every 23 pixels; e.g. a width of 240 gives tileLimit 175 and tiles at 41 to
        // 156, leaving x at 179.
        for (x = 41; x <= tileLimit; x += 23) {
            armourSprite.draw(rightSprite, x, y + 6, 2);
            armourSprite.draw(rightSprite, x, y + height - 6, 0);
        }
        // Clip the partial last tile to the remaining width
        g1.setClip(x, y, GameMain.screenWidth - x - 24 - 17, 6);
        // With x 179 on a 240 screen, the clip is 240 - 179 - 41 = 20 pixels wide, so the partial
        // tile ends where the right corner begins.
        armourSprite.draw(rightSprite, x, y + 6, 2);
        g1.setClip(x, y + height - 6, GameMain.screenWidth - x - 24 - 17, 6);
        armourSprite.draw(rightSprite, x, y + height - 6, 0);
        // The full-screen clip is restored before the side edges are drawn.
        g1.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);

        // Left & right vertical tiles
        int j;
        // Side tiles from 17 below the top while a whole tile fits above the bottom corner; e.g. y
        // 75 and height 90 draw at 92 and 115 and leave j at 138.
        for (j = y + 17; j < height + y - 17 - 23; j += 23) {
            armourSprite.draw(rightSprite, 30, j, 4);
            armourSprite.draw(rightSprite, GameMain.screenWidth - 24 - 6, j, 6);
        }

        // The remainder is clipped to height + y - 17 - j, 10 pixels in the example above.
        g1.setClip(24, j, 6, height + y - 17 - j);
        armourSprite.draw(rightSprite, 30, j, 4);
        g1.setClip(GameMain.screenWidth - 24 - 6, j, 6, height + y - 17 - j);
        armourSprite.draw(rightSprite, GameMain.screenWidth - 24 - 6, j, 6);
        g1.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
    }



    public static void resetScroll() {
        // Measures the selected option's name in sprite font 0, the font drawOptionsScene draws it
        // with.
        menuImage = AppInitializer.loadLabel(GameMenu.EVENT_STATE_LABELS[GameMenu.selectedIndex], menuImage);
        AppInitializer.useSprite(GameMain.sprites[0]);
        int width = AppInitializer.measureWidth(menuImage);
        int maxWidth = 140;
        if (GameMain.screenHeight < GameMain.screenWidth) {
            maxWidth = 190;
        }
        // Only an overlong name resets the scroll, to 0, with a limit equal to the excess width;
        // e.g. 200 against 140 gives 60.
        if (width > maxWidth) {
            textScroll = 0;
            textScrollMax = width - maxWidth;
        }
        // The idle count always restarts, so any scroll waits SCROLL_WAIT_TICKS updates first.
        idleTicks = 0;
    }

    /**
     * Pixels the selected name is shifted left, grown by 3 per update up to textScrollMax.
     */
    private static int textScroll = 0;
    private static int textScrollMax = 0;
    /**
     * Restarts the portrait animation at frame 0 with that frame's duration from the current
     * spriteIndex slot and clears the finished bit.
     */
    private static void setAnimation(int animation) {
        animationId = animation;

        frameIndex = 0;
        frameDelay = ObjectTable.slots[spriteIndex].frameDuration(animationId, frameIndex);

        focusFlags &= ~CURSOR_ANIM_FINISHED;
    }
    /**
     * Updates since the last navigation in the options state; negative during the hold after a
     * full scroll.
     */
    private static int idleTicks = 0;

    // ==================== Achievement Tracking ====================
    public static int pressCount = 0;
    public static int successCount = 0;
    public static int failCount = 0;
    public static int loopCount = 0;

    public static int chainCount = 0;
    /**
     * countSupportKill needs both ACH_SUCCESS unit calls and ACH_FAIL other calls, in any order.
     */
    private static final int ACH_SUCCESS = 25;

    private static final int ACH_FAIL = 10;

    public static boolean noMissionLost = true;
    /**
     * Each ACH_BIT value is set in GameMain.bestTotal once earned; the related method then returns
     * early, so its counter stops.
     */
    private static final int ACH_BIT_PRESSED = 0x10000;

    public static int shotCount = 0;
    /**
     * Set only by awardLastStand.
     */
    public static boolean dirty = false;
    private static final int ACH_BIT_RESULT = 0x20000;
    private static final int ACH_MAX_LOOP = 20;

    private static final int ACH_MAX_CHAIN = 3;
    public static boolean noSpyFought = true;

    public static boolean allSitesHeld = true;


    public static boolean noPowerUsed = true;

    private static final int ACH_MAX_SHOT = 30;

    /**
     * Zero halts the portrait animation until setAnimation sets a new duration.
     */
    private static int frameDelay = 0;  // frames until next advance

    public static int blockCount = 0;
    public static int goalCount = 0;
    private static final int ACH_MAX_BLOCK = 20;

    private static final int ACH_MAX_GOAL = 30;

    /**
     * Packs bits 0 to 14 of GameMain.bestTotal, skipping 2, 3, 6, 7, 10, 13 and 14, so bits 0, 1,
     * 4, 5, 8, 9, 11 and 12 become mask bits 0 to 7; e.g. bits 4 and 11 give 0b1000100 (68).
     */
    private static int collectFlags() {
        int mask = 0;
        int outBit = 0;
        // Compacts the flag bits, skipping unused slots
        for (int i2 = 0; i2 < EVENT_COUNT; i2++) {
            switch (i2) {
                case 2:
                case 3:
                case 6:
                case 7:
                case 10:
                case 13:
                case 14:
                    continue;
            }
            if ((GameMain.bestTotal & 1 << i2) != 0)
                mask |= 1 << outBit;
            // outBit only advances for kept bits, which keeps the mask contiguous.
            outBit++;
        }

        return mask;
    }

    /**
     * Each bit sits above the 0 to 14 range that collectFlags reads, so earning one never changes
     * the menu's unlock mask.
     */
    private static final int ACH_BIT_NO_ATTACK = 0x400000;

    private static final int ACH_BIT_MAX_LOOP = 0x40000;
    private static final int ACH_BIT_MAX_CHAIN = 0x80000;

    private static final int ACH_BIT_MAX_SHOT = 0x200000;
    private static final int ACH_BIT_MAX_BLOCK = 0x800000;
    private static final int ACH_BIT_MAX_GOAL = 0x1000000;
    private static final int ACH_BIT_UNDO = 0x2000000;
    private static final int ACH_BIT_REDO = 0x4000000;
    private static final int ACH_BIT_SAVE = 0x8000000;

    /**
     * Ignored while WorldScene.forcedSides is set; the tenth counted call sets the bit in both
     * bestTotal and WorldScene.dirtyFlags.
     */
    public static void countArtilleryHit() {
        if (WorldScene.forcedSides)
            return;
        if ((GameMain.bestTotal & ACH_BIT_PRESSED) != 0)
            return;
        pressCount++;
        if (pressCount >= 10) {
            GameMain.bestTotal |= ACH_BIT_PRESSED;
            WorldScene.dirtyFlags |= ACH_BIT_PRESSED;
        }
    }

    /**
     * Counts two tallies and awards once both thresholds are met, e.g. 25 unit calls and 10
     * others.
     */
    public static void countSupportKill(boolean isUnit) {
        if (WorldScene.forcedSides)
            return;
        if ((GameMain.bestTotal & ACH_BIT_RESULT) != 0)
            return;
        if (isUnit)
            successCount++;
        else
            failCount++;
        if (successCount >= ACH_SUCCESS && failCount >= ACH_FAIL) {
            GameMain.bestTotal |= ACH_BIT_RESULT;
            WorldScene.dirtyFlags |= ACH_BIT_RESULT;
        }
    }

    /**
     * Awards after ACH_MAX_LOOP (20) counted calls.
     */
    public static void countExplosionKill() {
        if (WorldScene.forcedSides)
            return;
        if ((GameMain.bestTotal & ACH_BIT_MAX_LOOP) != 0)
            return;
        loopCount++;
        if (loopCount >= ACH_MAX_LOOP) {
            GameMain.bestTotal |= ACH_BIT_MAX_LOOP;
            WorldScene.dirtyFlags |= ACH_BIT_MAX_LOOP;
        }
    }

    /**
     * Awards after ACH_MAX_CHAIN (3) counted calls.
     */
    public static void countTeleport() {
        if (WorldScene.forcedSides)
            return;
        if ((GameMain.bestTotal & ACH_BIT_MAX_CHAIN) != 0)
            return;
        chainCount++;
        if (chainCount >= ACH_MAX_CHAIN) {
            GameMain.bestTotal |= ACH_BIT_MAX_CHAIN;
            WorldScene.dirtyFlags |= ACH_BIT_MAX_CHAIN;
        }
    }

    /**
     * Clears the flag with no forcedSides or earned-bit check.
     */
    public static void markMissionLost() {
        noMissionLost = false;
    }

    /**
     * Awards after ACH_MAX_SHOT (30) counted calls.
     */
    public static void countTankKill() {
        if (WorldScene.forcedSides)
            return;
        if ((GameMain.bestTotal & ACH_BIT_MAX_SHOT) != 0)
            return;
        shotCount++;
        if (shotCount >= ACH_MAX_SHOT) {
            GameMain.bestTotal |= ACH_BIT_MAX_SHOT;
            WorldScene.dirtyFlags |= ACH_BIT_MAX_SHOT;
        }
    }

    /**
     * A single call awards the bit and sets dirty, unless forcedSides is set or the bit is already
     * earned.
     */
    public static void awardLastStand() {
        if (WorldScene.forcedSides)
            return;
        if ((GameMain.bestTotal & ACH_BIT_NO_ATTACK) != 0)
            return;
        dirty = true;
        GameMain.bestTotal |= ACH_BIT_NO_ATTACK;
        WorldScene.dirtyFlags |= ACH_BIT_NO_ATTACK;
    }

    /**
     * Awards after ACH_MAX_BLOCK (20) counted calls.
     */
    public static void countSabotage() {
        if (WorldScene.forcedSides)
            return;
        if ((GameMain.bestTotal & ACH_BIT_MAX_BLOCK) != 0)
            return;
        blockCount++;
        if (blockCount >= ACH_MAX_BLOCK) {
            GameMain.bestTotal |= ACH_BIT_MAX_BLOCK;
            WorldScene.dirtyFlags |= ACH_BIT_MAX_BLOCK;
        }
    }

    /**
     * Awards after ACH_MAX_GOAL (30) counted calls.
     */
    public static void countRunOver() {
        if (WorldScene.forcedSides)
            return;
        if ((GameMain.bestTotal & ACH_BIT_MAX_GOAL) != 0)
            return;
        goalCount++;
        if (goalCount >= ACH_MAX_GOAL) {
            GameMain.bestTotal |= ACH_BIT_MAX_GOAL;
            WorldScene.dirtyFlags |= ACH_BIT_MAX_GOAL;
        }
    }

    /**
     * Unlike the methods around it, this has no forcedSides check; it only clears the flag while
     * ACH_BIT_UNDO is unearned.
     */
    public static void markPowerUsed() {
        if ((GameMain.bestTotal & ACH_BIT_UNDO) != 0)
            return;
        noPowerUsed = false;
    }

    /**
     * Clears the flag only outside forcedSides and while ACH_BIT_REDO is unearned.
     */
    public static void markSpyFought() {
        if (WorldScene.forcedSides)
            return;
        if ((GameMain.bestTotal & ACH_BIT_REDO) != 0)
            return;
        noSpyFought = false;
    }

    /**
     * Clears the flag only outside forcedSides and while ACH_BIT_SAVE is unearned.
     */
    public static void markSiteLost() {
        if (WorldScene.forcedSides)
            return;
        if ((GameMain.bestTotal & ACH_BIT_SAVE) != 0)
            return;
        allSitesHeld = false;
    }

}
