/*
 * Runs the in-game HUD as a screen state machine. update() is called once per tick: it counts down
 * power timers and the cooldown, slides the letterbox bars, then handles input for the current
 * screen (0–5) and, on screen 2, for its subState (0–5). renderScreen() draws the layers for the
 * same screen and subState. Most transitions go through setScreen and setSubState, which run enter
 * and leave actions such as saving scroll, cancelling a teleport, rebuilding tabs and loading the
 * placement footprint. rebuildTabs fills three tab lists from bit masks, and stepPhase drives the
 * minimap frame animation that drawPhaseFrame draws. All state is static and shared between these
 * methods.
 */
package unnamed;

/**
 * ゲームのHUD描画と、画面ごとの入力処理をまとめたクラス。
 */
public final class Hud {

    // ========================================
    // 共通状態
    // ========================================
    public static int screen = 0;          // 現在の画面
    public static int selectedCount;
    /**
     * Step within screen 2. 0 browses the tab list, 1 picks a focus slot and trains, 2 places a
     * building with a footprint preview, 3 aims an action at the cursor, 4 picks a teleport
     * destination, and 5 picks an entity on the map. Change it through setSubState so the leave
     * and enter actions run.
     */
    public static int subState;
    public static int pendingDepth;
    /**
     * Current tab, 0 to 2. The tab keys, moveFocus and setScreen(2) choose it; it indexes
     * tabItems, tabCursor and tabScroll.
     */
    public static int tab = 1;
    /**
     * Slot chosen in subState 1. The left and right keys keep it between 1 and 2, but a matching
     * TaskSlots entry overrides it each tick.
     */
    public static int focusIndex = 1;
    /**
     * Ticks that key 32 has been held on screen 1. Above 16 it opens screen 3. A non-zero value at
     * release cycles the selected target instead.
     */
    static short holdCounter = 0;
    /**
     * Counts up to 6 while key 32 is up and drops to 0 on a press. A press that arrives while it
     * is still below 6 counts as a double press. For example, press (0), release for 3 ticks (3),
     * press again: 3 < 6, so the camera centres.
     */
    private static short repeatDelay;
    /**
     * Set by a double press so that the hold and release that follow neither open screen 3 nor
     * cycle the target. Every release of key 32 clears it.
     */
    private static boolean suppressNext = false;
    /**
     * WorldScene.selectedTarget as it was when screen 3 opened. Both the cancel and the confirm
     * paths put it back.
     */
    private static int savedSelection;
    public static boolean showHighlight;
    public static boolean infoShown = false;
    /**
     * Building kind being placed in subState 2. Kind 2 follows its own rules: it snaps to a nearby
     * pickup, needs tile 6 and checks block flag bit 8.
     */
    public static int pendingKind;
    /**
     * Footprint cells from WorldScene.collisionMap, row-major, previewCols wide and previewRows
     * tall. canPlaceAt tests cells equal to 12, and the preview fills cells above 4. It stays null
     * until setSubState(2) loads it.
     */
    private static byte[] previewMask = null;
    /**
     * Offset added to a world position before it is divided into 8-pixel cells, so the footprint
     * lines up with its anchor. Loaded with the mask in setSubState(2).
     */
    private static int previewOffsetX;
    private static int previewOffsetY;
    private static int previewCols;
    private static int previewRows;
    /**
     * Runs 0..7 and steps once per stepPhase. Values below 4 select the blink colour, and its low
     * bit adds to the unit ping spin.
     */
    private static int frameCounter = 0;
    /**
     * Ticks spent in the current animPhase. Each phase resets it to 0 when it moves on.
     */
    public static int phaseTicks = 0;
    /**
     * Minimap frame phase, 0 to 4. stepPhase advances it and drawPhaseFrame picks what to draw
     * from it.
     */
    public static int animPhase = 0;

    // ============================
    // 入力・カーソル状態
    // ============================
    public static int hoverIndex = -1;
    /**
     * Viewport position captured on entering screen 2. Leaving subState 1 scrolls back here.
     */
    private static int savedScrollX = 0;
    private static int savedScrollY = 0;
    /**
     * Set to 14 whenever the focus changes in subState 1. It is decremented every tick, and the
     * camera follows the focus slot only on the tick it reaches exactly 0, so each change causes
     * one follow about 14 ticks later.
     */
    private static int moveCooldown = 0;
    /**
     * Counted down each update except on screen 4. The header shows it divided by 14.
     */
    public static int cooldownTicks = 0;
    /**
     * Signed run of same-direction tab swipes. A change of direction restarts it at ±1, and
     * reaching magnitude 2 switches the tab and clears it.
     */
    private static byte swipeAccum = 0;
    /**
     * True when the kind-2 preview has snapped to a pickup. Both the placement position and the
     * footprint drawing then use previewX/previewY instead of the cursor.
     */
    private static boolean hasPreview = false;
    private static int previewX;
    private static int previewY;
    /**
     * Animation state for the directional cursor icon of action 1. animTimer counts down the
     * current frame's duration.
     */
    private static int animId;
    private static int animFrame;
    private static int animTimer;

    // ========================================
    // 演出・エフェクト
    // ========================================
    public static int resetCount = 0;
    public static int hudTop = 0;
    /**
     * Vertical offset of the minimap frame sprite: 0 when shown, down to -28 when tucked away.
     */
    private static int slideOffset = 0;
    public static boolean showStats = false;
    public static boolean helpShown = false;

    // ============================
    // Tabs / Panels
    // ============================
    public static byte[][] tabItems = new byte[3][12];
    /**
     * Number of valid entries in each row of tabItems. Each row holds up to 12 kinds in display
     * order; a value of 50 or more is a locked kind plus 50, and 12 in tab 0 is a special entry.
     */
    static byte[] tabCounts = new byte[3];
    /**
     * Bit k set means kind k may be listed in that tab. rebuildTabs reads it, and addTabMask and
     * removeTabMask edit it.
     */
    private static int[] tabMasks = new int[3];
    /**
     * Selected row per tab, or -1 when the tab is empty. tabScroll holds the first visible row.
     */
    public static byte[] tabCursor = new byte[3];
    public static byte[] tabScroll = new byte[3];

    /**
     * Candidate kinds indexed [tab][sideA][i], in display order. tabLimits says how many entries
     * of each list rebuildTabs examines.
     */
    private static byte[][][] tabKinds =
            { { { 1, 2, 3, 4, 8, 6, 7, 5, 9 }, { 1, 2, 3, 4, 8, 6, 7, 5, 9 } }, { { 0, 7, 4, 2, 1, 3, 8 }, { 9, 12, 4,
            10, 14, 11, 13 } }, { { 1, 2, 0 }, { 3, 4, 5 } } };
    /**
     * Indexed tab*2 + sideA. For example, tab 1 on side 0 reads index 2, so the first 7 kinds are
     * examined.
     */
    public static byte[] tabLimits = { 9, 9, 7, 7, 3, 3 };

    // ============================
    // アイテムタイマー
    // ============================
    public static int[] itemTimers;
    /**
     * Power chosen in tab 2 for subState 3. It picks the cast call and the targeting ring.
     */
    public static int actionKind;
    public static int actionParam;
    public static int barSlide;
    /**
     * Target of the letterbox bars: true slides barSlide toward 48, false toward 0.
     */
    private static boolean menuOpen;
    private static int lastTimerLimit = 0;

    /**
     * Text for the tab 2 info panel: A is the title, B is the cost or requirement line, and C is
     * an extra line drawn only for tab 1.
     */
    private static Label labelA = new Label("");
    private static Label labelB = new Label("");
    private static Label labelC = new Label("");
    /**
     * Label id last loaded into labelA, so the panel skips reloading while the cursor rests. -1
     * forces a load.
     */
    static int cachedLabelId = -1;

    /**
     * Restores the HUD defaults. It must run before update, rebuildTabs or drawTimers, because
     * only this method allocates itemTimers.
     */
    public static void reset() {
        resetTabs();
        slideOffset = 0;
        screen = 0;
        holdCounter = 0;
        // Starting at 6 means the first press of key 32 is not taken as a double press.
        repeatDelay = 6;
        suppressNext = false;
        showHighlight = true;
        frameCounter = 0;
        phaseTicks = 0;
        // One timer per power kind 0..5, counted in ticks. -1 means the power is not available, 0
        // means ready. rebuildTabs starts a timer when a power appears.
        itemTimers = new int[6];
        for (int i = 0; i < 6; i++) {
            itemTimers[i] = -1;
        }
        cooldownTicks = 0;
        barSlide = 0;
        menuOpen = false;
    }

    /**
     * Clears every tab's cursor, scroll and count, and reseeds the masks from WorldScene's hidden
     * bits. tabItems keeps stale bytes until rebuildTabs refills it.
     */
    public static void resetTabs() {
        for (int i = 0; i < 3; i++) {
            tabMasks[i] = 0;
            tabCursor[i] = 0;
            tabScroll[i] = 0;
            tabCounts[i] = 0;
        }
        swipeAccum = 0;
        // Inverts the low 16 hidden bits, so every kind that is not hidden is allowed, and every
        // bit above 15 also ends up set. For example, hiddenStructures 0b100 leaves only bit 2
        // clear.
        tabMasks[0] = ~(WorldScene.hiddenStructures & 65535);
        tabMasks[1] = ~(WorldScene.hiddenUnits & 65535);
        tabMasks[2] = ~(WorldScene.hiddenPowers & 65535);
        barSlide = 0;
        menuOpen = false;
        // Starts in phase 4 with the frame tucked away until stepPhase sees the unlock condition.
        animPhase = 0x4;
        resetCount = 0;
        showStats = true;
        helpShown = false;
    }

    /**
     * Per-tick HUD logic. Timers and the bar slide come first and run on every screen; then the
     * switch handles input for the current screen only.
     */
    public static void update() {
        if (lastTimerLimit != WorldScene.timerLimitA) {
            lastTimerLimit = WorldScene.timerLimitA;
        }
        // Power timers run only while canSpawnUnit(0) holds and the screen is below 4, so the list
        // menu and screen 5 pause them.
        for (int i = 0; i < 6; i++) {
            if (itemTimers[i] > 0 && WorldScene.canSpawnUnit(0) && screen < 0x4) {
                itemTimers[i]--;
            }
        }
        if (cooldownTicks > 0 && screen != 0x4) {
            cooldownTicks--;
        }
        // The bars move 6 px per tick and are clamped, so opening from 0 to 48 takes 8 ticks.
        if (menuOpen) {
            if (barSlide < 48) {
                barSlide += 6;
            }
            if (barSlide > 48) {
                barSlide = 48;
            }
        } else {
            if (barSlide > 0) {
                barSlide -= 6;
            }
            if (barSlide < 0) {
                barSlide = 0;
            }
        }
        switch (screen) {
            // Screen 0 lasts one tick and then moves to the normal play screen.
            case 0:
                stepPhase();
                setScreen(1, true);
                break;
            case 1:
                stepPhase();
                int keyMask = 393344;
                // Double press of key 32: centre the camera on the selected target's entity and
                // raise suppressNext; a single press only restarts the repeat count.
                if (GameCanvas.isPressed(32)) {
                    holdCounter = 0;
                    if (repeatDelay < 6) {
                        Entity sel;
                        // getTargetSlot returns -1 for an empty slot. The entity found is cast to
                        // Unit.
                        if (WorldScene.getTargetSlot(WorldScene.selectedTarget) != -1
                                && (sel = (Unit)WorldScene.findEntityById(WorldScene.getTargetSlot(WorldScene.selectedTarget))) != null) {
                            // Puts the entity in the middle of the view, then clamps to the map.
                            // For example, with an entity at x 40 and playWidth 176, camX is 40 -
                            // 88 = -48, which is clamped to 0.
                            int camX = sel.posX - (GameMain.playWidth >> 1);
                            int camY = sel.posY - (GameMain.playHeight >> 1);
                            if (camX < 0) {
                                camX = 0;
                            }
                            if (camX > MapInfo.pixelWidth - GameMain.playWidth) {
                                camX = MapInfo.pixelWidth - GameMain.playWidth;
                            }
                            if (camY < 0) {
                                camY = 0;
                            }
                            if (camY > MapInfo.pixelHeight - GameMain.playHeight) {
                                camY = MapInfo.pixelHeight - GameMain.playHeight;
                            }
                            ViewportScroller.setTarget(camX, camY);
                        }
                        suppressNext = true;
                        repeatDelay = 6;
                    } else {
                        repeatDelay = 0;
                    }
                }
                if (GameCanvas.isHeld(32)) {
                    // A long hold opens the target chooser only when CursorController reports a
                    // changed selection and help is not shown. Resetting the counter stops it
                    // reopening on the next tick.
                    if (!suppressNext && ++holdCounter > 16) {
                        if (CursorController.selectionChanged && !helpShown) {
                            holdCounter = 0;
                            setScreen(3, true);
                        }
                    }
                } else if (++repeatDelay > 6) {
                    repeatDelay = 6;
                }
                // A short press-release (holdCounter > 0, no suppress) moves selectedTarget
                // through 1 and 2, wrapping 3 back to 1, until it lands on a slot with a target.
                if (GameCanvas.wasReleased(32)) {
                    if (!suppressNext && holdCounter > 0 && hasOtherSide()) {
                        do {
                            if (++WorldScene.selectedTarget >= 3) {
                                WorldScene.selectedTarget = 1;
                            }
                        } while (WorldScene.getTargetSlot(WorldScene.selectedTarget) == -1);
                        CursorController.updateSelection();
                    }
                    // Every release clears the suppress flag and the hold count, ready for the
                    // next press.
                    suppressNext = false;
                    holdCounter = 0;
                }
                CursorController.update();
                // The tab menu opens only if some tab lists a value above zero; locked entries
                // (50+) count, and kind 0 alone does not. Tab 1 is checked first, then 0, then 2.
                if (GameCanvas.isPressed(keyMask)) {
                    int k;
                    int n = 0;
                    byte[] items = tabItems[1];
                    int count = tabCounts[1];
                    for (k = 0; k < count; k++) {
                        if (items[k] > 0) {
                            n = 1;
                            break;
                        }
                    }
                    if (n == 0) {
                        byte[] kinds2 = tabItems[0];
                        byte count2 = tabCounts[0];
                        for (k = 0; k < count2; k++) {
                            if (kinds2[k] > 0) {
                                n = 1;
                                break;
                            }
                        }
                    }
                    if (n == 0) {
                        byte[] kinds2 = tabItems[2];
                        byte count2 = tabCounts[2];
                        for (k = 0; k < count2; k++) {
                            if (kinds2[k] > 0) {
                                n = 1;
                                break;
                            }
                        }
                    }
                    if (n != 0) {
                        setScreen(2, true);
                        return;
                    }
                    return;
                }
                return;
            case 2:
                stepPhase();
                // The tab keys switch to their tab and back to the list. Pressing the key of the
                // tab already open closes the menu instead.
                if (GameCanvas.isPressed(393344)) {
                    if (GameCanvas.isPressed(128)) {
                        if (tab != 0) {
                            tab = 0;
                            // setSubState(0) returns early when subState is already 0, so
                            // switching tabs from the list does not rebuild them.
                            setSubState(0);
                            return;
                        }
                        ViewportScroller.setMode(0);
                        setScreen(1, true);
                        return;
                    }
                    if (GameCanvas.isPressed(GameCanvas.STAR)) {
                        if (tab != 1) {
                            tab = 1;
                            setSubState(0);
                            return;
                        }
                        ViewportScroller.setMode(0);
                        setScreen(1, true);
                        return;
                    }
                    if (GameCanvas.isPressed(GameCanvas.POUND)) {
                        if (tab != 2) {
                            tab = 2;
                            setSubState(0);
                            return;
                        }
                        ViewportScroller.setMode(0);
                        setScreen(1, true);
                        return;
                    }
                    return;
                }
                // Tab swiping and the close key apply only in subStates 0 and 1; the map modes use
                // these keys for the cursor.
                if (subState != 5 && subState != 2 && subState != 3 && subState != 4) {
                    // isHeld is true every tick of a hold, and moveFocus switches after two
                    // same-direction calls, so a held key changes tab every second tick.
                    if (GameCanvas.isHeld(2052)) {
                        moveFocus(-1);
                        setSubState(0);
                    } else if (GameCanvas.isHeld(8200)) {
                        moveFocus(1);
                        setSubState(0);
                    } else {
                        swipeAccum = 0;
                    }
                    if (GameCanvas.wasReleased(32)) {
                        ViewportScroller.setMode(0);
                        setScreen(1, true);
                        return;
                    }
                }
                byte[] kinds = tabItems[tab];
                switch (subState) {
                    case 0:
                        // Up and down release move the list cursor with wrap-around. clearKeys(1)
                        // keeps the same release from being read again.
                        if (GameCanvas.wasReleased(513)) {
                            GameCanvas.clearKeys(1);
                            moveTabCursor(tab, -1);
                            return;
                        }
                        if (GameCanvas.wasReleased(32770)) {
                            GameCanvas.clearKeys(1);
                            moveTabCursor(tab, 1);
                            return;
                        }
                        if (GameCanvas.wasReleased(4112)) {
                            GameCanvas.clearKeys(1);
                            // An empty tab (cursor -1) or a locked entry (50 or more) ignores the
                            // confirm key.
                            if (tabCursor[tab] == -1 || kinds[tabCursor[tab]] >= 50) {
                                return;
                            }
                            // Tab 0: when sessionCountB is at its limit, only the special kind 12
                            // is accepted. Kind 12 opens the entity picker (subState 5); other
                            // kinds need their stat 15 cost within timerLimitA and then enter
                            // placement.
                            if (tab == 0) {
                                if (WorldScene.sessionCountB == WorldScene.sessionLimitB
                                        && kinds[tabCursor[tab]] != 12) {
                                    return;
                                }
                                if (kinds[tabCursor[tab]] == 12) {
                                    setSubState(5);
                                    return;
                                }
                                byte kind = tabItems[tab][tabCursor[tab]];
                                int cost = WorldScene.getStatValue(WorldScene.sideA, kind, 15);
                                boolean placeError = false;
                                if (cost > WorldScene.timerLimitA) {
                                    return;
                                }
                                pendingKind = kind;
                                setSubState(2);
                                return;
                            }
                            // Tab 1 opens the slot chooser only below the session A limit and when
                            // canSpawnUnit(0) allows it.
                            if (tab == 1) {
                                if (WorldScene.sessionCountA == WorldScene.sessionLimitA
                                        || !WorldScene.canSpawnUnit(0)) {
                                    return;
                                }
                                setSubState(1);
                                return;
                            }
                            // Tab 2 fires only when the power's timer is exactly 0. The list value
                            // indexes itemTimers directly, so power kinds must stay within 0..5.
                            if (tab == 2 && itemTimers[kinds[tabCursor[tab]]] == 0
                                    && WorldScene.canSpawnUnit(0)) {
                                actionKind = tabItems[tab][tabCursor[tab]];
                                setSubState(3);
                                return;
                            }
                        }
                        break;
                    case 1:
                        int resolvedTaskMask;
                        // The camera follows the focus slot once, on the tick moveCooldown reaches
                        // 0.
                        if (--moveCooldown == 0 && (resolvedTaskMask = WorldScene.getTargetSlot(focusIndex)) != -1) {
                            ViewportScroller.followIndex(resolvedTaskMask);
                        }
                        // Scans the 8 task slots. The last active slot (field 0 == 1) with code 5,
                        // field 6 equal to the selected item and a positive field 8 gives taskId,
                        // which then wins over the player's focus choice.
                        int taskId = -1;
                        int i = 0;
                        while (i < 8) {
                            if (TaskSlots.slots[i][0] == 1) {
                                int code = TaskSlots.slots[i][1];
                                boolean hasSlots2 = false;
                                if (code == 5) {
                                    int tx = TaskSlots.slots[i][8];
                                    if (!hasSlots2 && TaskSlots.slots[i][6] == tabItems[tab][tabCursor[tab]]
                                            && tx > 0) {
                                        taskId = tx;
                                    }
                                }
                                i++;
                            } else {
                                i++;
                            }
                        }
                        if (taskId >= 0) {
                            focusIndex = taskId;
                        }
                        // Moves the focus toward slot 1 and rearms the camera follow. break leaves
                        // the outer switch, which then returns.
                        if (GameCanvas.wasReleased(513)) {
                            if (focusIndex > 1) {
                                focusIndex--;
                            }
                            moveCooldown = 14;
                            if (taskId >= 0) {
                                focusIndex = taskId;
                                break;
                            } else {
                                break;
                            }
                        } else {
                            if (GameCanvas.wasReleased(32770)) {
                                if (focusIndex < 2) {
                                    focusIndex++;
                                }
                                if (taskId >= 0) {
                                    focusIndex = taskId;
                                }
                                moveCooldown = 14;
                                return;
                            } else if (GameCanvas.wasReleased(4112)) {
                                byte kind2;
                                if (taskId >= 0) {
                                    focusIndex = taskId;
                                }
                                if (WorldScene.getNpcValue(kind2 = tabItems[tab][tabCursor[tab]], 10) <= WorldScene.timerLimitA
                                        && WorldScene.sessionCountA < WorldScene.sessionLimitA) {
                                    Building mob = WorldScene.findBuildingWithSlot(kind2, 0);
                                    if (mob != null && WorldScene.cooldowns[mob.team][mob.unitType] <= 0) {
                                        mob.trainUnit(kind2);
                                    }
                                }
                                setSubState(0);
                                GameCanvas.clearKeys(1);
                                return;
                            } else {
                                break;
                            }
                        }
                    case 2:
                        // Each tick, kind 2 snaps its preview to the nearest pickup within 64 of
                        // the cursor, one pixel below it. The snap is dropped if the footprint
                        // does not fit there.
                        if (pendingKind == 2) {
                            Entity safe;
                            if ((safe = WorldScene.findNearestPickup(CursorController.cursorX, CursorController.cursorY, 64)) != null) {
                                hasPreview = true;
                                previewX = safe.posX;
                                previewY = safe.posY + 1;
                                if (!canPlaceAt(previewX, previewY)) {
                                    hasPreview = false;
                                }
                            } else {
                                hasPreview = false;
                            }
                        }
                        if (GameCanvas.wasReleased(32)) {
                            setSubState(0);
                            return;
                        }
                        // Confirm re-checks the cost, the session B limit and cooldowns[0][0] at
                        // the moment of placement, not when the kind was chosen.
                        if (GameCanvas.wasReleased(4112)) {
                            int cost = WorldScene.getStatValue(WorldScene.sideA, pendingKind, 15);
                            boolean placeOk = false;
                            if (cost <= WorldScene.timerLimitA
                                    && WorldScene.sessionCountB < WorldScene.sessionLimitB
                                    && WorldScene.cooldowns[0][0] <= 0) {
                                int tx = CursorController.cursorX;
                                int ty = CursorController.cursorY;
                                if (hasPreview) {
                                    tx = previewX;
                                    ty = previewY;
                                }
                                // The labelled block lets a missing pickup skip both spawning and
                                // placeOk.
                                placement:
                                if (canPlaceAt(tx, ty)) {
                                    Building spawned;
                                    if (pendingKind == 2) {
                                        Entity safe;
                                        if ((safe = WorldScene.findNearestPickup(tx, ty, 64)) == null) {
                                            break placement;
                                        }
                                        tx = safe.posX;
                                        ty = safe.posY + 1;
                                    }
                                    // The cost is taken from the spawned building's team, looked
                                    // up with spawned.veteranLevel as the first argument, and that
                                    // team's stat counter is bumped.
                                    if ((spawned = WorldScene.spawnBuilding(pendingKind, tx, ty, 0, WorldScene.sideA)) != null) {
                                        if (spawned.team == 0) {
                                            WorldScene.timerLimitA -= WorldScene.getStatValue(spawned.veteranLevel, pendingKind, 15);
                                            WorldScene.statCounters[0]++;
                                        } else if (spawned.team == 1) {
                                            WorldScene.timerLimitB -= WorldScene.getStatValue(spawned.veteranLevel, pendingKind, 15);
                                            WorldScene.statCounters[1]++;
                                        }
                                    }
                                    placeOk = true;
                                }
                            }
                            if (placeOk) {
                                setSubState(0);
                            }
                            // Keys are cleared either way, so a failed placement stays in subState
                            // 2 for another try.
                            GameCanvas.clearKeys(1);
                        }
                        CursorController.moveCursor();
                        return;
                    case 3:
                        if (GameCanvas.wasReleased(32)) {
                            setSubState(0);
                            return;
                        }
                        if (GameCanvas.wasReleased(4112)) {
                            // A resolveActionType of 2 blocks casting at the cursor; break leads
                            // to the shared return.
                            if (CursorController.resolveActionType() == 2) {
                                break;
                            }
                            boolean useAction = false;
                            switch (actionKind) {
                                case 0:
                                    WorldScene.castOrbitalStrike(0, CursorController.cursorX, CursorController.cursorY);
                                    break;
                                case 1:
                                    WorldScene.castStrike(0, CursorController.cursorX, CursorController.cursorY);
                                    break;
                                case 2:
                                    WorldScene.castShield(0, CursorController.cursorX, CursorController.cursorY);
                                    break;
                                case 3:
                                    WorldScene.castBlast(0, CursorController.cursorX, CursorController.cursorY);
                                    break;
                                case 4:
                                    // Teleport is the one two-step action: it stays in screen 2
                                    // and moves to subState 4 to pick a destination, while every
                                    // other action goes back to screen 1.
                                    WorldScene.beginTeleport(CursorController.cursorX, CursorController.cursorY);
                                    useAction = true;
                                    setSubState(4);
                                    break;
                                case 5:
                                    WorldScene.castStorm(0, CursorController.cursorX, CursorController.cursorY);
                                    break;
                            }
                            GameCanvas.clearKeys(2);
                            if (!useAction) {
                                setScreen(1, true);
                            }
                        }
                        CursorController.moveCursor();
                        return;
                    case 4:
                        // Cancel returns to the list and cancels the pending teleport.
                        if (GameCanvas.wasReleased(32)) {
                            setSubState(0);
                            switch (actionKind) {
                                case 4:
                                    WorldScene.cancelTeleport();
                                    break;
                            }
                            return;
                        }
                        if (GameCanvas.wasReleased(4112)) {
                            switch (actionKind) {
                                case 4:
                                    // The destination is set only when resolveActionType is not 2.
                                    // Either way setScreen(1) follows, and it applies its own
                                    // teleport check against WorldScene.movePhase.
                                    if (CursorController.resolveActionType() != 2) {
                                        WorldScene.setTeleportTarget(CursorController.cursorX, CursorController.cursorY);
                                        GameMenu2.countTeleport();
                                        break;
                                    }
                                    break;
                            }
                            setScreen(1, true);
                        }
                        CursorController.moveCursor();
                        return;
                    case 5:
                        if (GameCanvas.wasReleased(32)) {
                            setSubState(0);
                            return;
                        }
                        Entity sel;
                        // Picks the entity under the cursor (CursorController.targetId). It must
                        // be in state 6, be a Building with a non-zero unitType and belong to team
                        // 0; it is then set to stage 4. The picker stays open.
                        if (GameCanvas.wasReleased(4112)
                                && (sel = WorldScene.findEntityById(CursorController.targetId)) != null
                                && sel.state == 6) {
                            Building sp = (Building)sel;
                            if (sp.unitType != 0 && sp.team == 0) {
                                sp.setStage(4);
                            }
                        }
                        CursorController.moveCursor();
                        CursorController.findTarget();
                        break;
                }
                return;
            // Screen 3 is the target chooser: left/right keeps selectedTarget in 1..2, cancel
            // restores the saved target, and confirm commits first and then restores it.
            case 3:
                stepPhase();
                if (GameCanvas.isPressed(32)) {
                    WorldScene.selectedTarget = savedSelection;
                    setScreen(1, true);
                    GameCanvas.clearKeys(1);
                    return;
                }
                if (GameCanvas.isPressed(513)) {
                    if (WorldScene.selectedTarget > 1) {
                        WorldScene.selectedTarget--;
                        return;
                    }
                    return;
                }
                if (GameCanvas.isPressed(32770)) {
                    if (WorldScene.selectedTarget < 2) {
                        WorldScene.selectedTarget++;
                        return;
                    }
                    return;
                }
                if (GameCanvas.wasReleased(4112)) {
                    // commitSelection runs while selectedTarget still holds the chosen slot; it is
                    // restored right after.
                    CursorController.commitSelection();
                    WorldScene.selectedTarget = savedSelection;
                    setScreen(1, true);
                    GameCanvas.clearKeys(1);
                    return;
                }
                return;
            case 0x4:
                stepPhase();
                ListMenu.update();
                break;
            case 0x5:
                // Soft-left asks for the transition only when it is allowed, no transition is
                // running and the fade has finished.
                if (GameCanvas.isPressed(GameCanvas.SOFT_LEFT) && WorldScene.canTransition && WorldScene.transitionState == 0) {
                    if (Background.fadeLevel <= 0) {
                        WorldScene.requestTransition();
                        break;
                    }
                } else {
                    break;
                }
                break;
        }
    }

    /**
     * Steps the frame animation without any input handling, for callers that do not run update.
     */
    public static void animate() {
        stepPhase();
    }

    public static void drawOverlayLayer(GraphicsWrapper g) {
        drawPhaseFrame(g);
    }

    /**
     * Draws the HUD for the current screen in back-to-front order, then always finishes with the
     * right-hand framed panel for label 7.
     */
    public static void renderScreen(GraphicsWrapper g) {
        switch (screen) {
            case 0:
                TaskSlots.render(g);
                break;
            case 1:
                GraphicsWrapper gfx = g;
                // Screen 1 order: cursor, header, minimap, resources, and the left panel when
                // another target slot is filled. A hint arrow appears while tab 1 lists entries
                // and infoShown is false. TaskSlots and the letterbox bars come last so they cover
                // the rest.
                Sprite sp = ObjectTable.slots[11];
                CursorController.render(gfx);
                drawHeader(gfx);
                drawPhaseFrame(gfx);
                drawResources();
                AppInitializer.useSprite(GameMain.sprites[4]);
                if (hasOtherSide()) {
                    drawTextPanel(AppInitializer.loadLabel(9, GameMain.labelText), true, 4, true, showHighlight, 0);
                }
                byte[] kinds = tabItems[1];
                byte c2 = tabCounts[1];
                boolean hasSlots2 = false;
                for (int k = 0; k < c2; k++) {
                    if (kinds[k] > 0) {
                        hasSlots2 = true;
                        break;
                    }
                }
                if (hasSlots2) {
                    if (!infoShown) {
                        sp.drawFlipped(60, 0 + (GameMain.playWidth >> 1) - 4,
                                GameMain.barHeight + GameMain.playHeight, 0, 32);
                    }
                }
                drawTimers();
                TaskSlots.render(g);
                drawBarOverlay(g);
                break;
            case 2:
                GraphicsWrapper gfx2 = g;
                Sprite sp2 = ObjectTable.slots[11];
                switch (subState) {
                    // Draws the list with arrows and an info panel beside the selected row.
                    // Nothing is drawn when the tab is empty (cursor -1).
                    case 0: {
                        sp2.draw(3, GameMain.screenWidth, 0, 0);
                        drawBarIcon(tab);
                        drawTabItems(gfx2, tab, true);
                        int tabNow = tab;
                        Sprite panelSprite = ObjectTable.slots[11];
                        byte kindA = tabCursor[tabNow];
                        byte j = tabScroll[tabNow];
                        byte[] items = tabItems[tabNow];
                        int sprID = 0;
                        if (kindA == -1) {
                            break;
                        }
                        // Rows are 39 px apart starting at y 100, relative to the scroll. For
                        // example, cursor 3 with scroll 1 gives 178.
                        int y = 100 + (kindA - j) * 39;
                        int numARI = 0;
                        int numB = 0;
                        // Strips the lock offset, so a locked 53 and an unlocked 3 both give kind
                        // 3.
                        int codeKnd = items[kindA] < 50 ? items[kindA] : items[kindA] - 50;

                        // Tab 1 picks, by kind, the label id that is loaded into labelC as the
                        // third panel line.
                        if (tabNow == 0x1) {
                            switch (codeKnd) {
                                case 0x0:
                                case 0x7:
                                case 0xa:
                                case 0xc:
                                    sprID = 0x60;
                                    break;
                                case 0x1:
                                    sprID = 0x66;
                                    break;
                                case 0x2:
                                case 0x9:
                                    sprID = 0x61;
                                    break;
                                case 0x3:
                                    sprID = 0x65;
                                    break;
                                case 0x4:
                                    sprID = 0x6c;
                                    break;
                                case 0x8:
                                case 0xb:
                                    sprID = 0x62;
                                    break;
                                case 0xd:
                                    sprID = 0x64;
                                    break;
                                case 0xe:
                                    sprID = 0x63;
                                    break;
                            }
                        }

                        // Locked entry: labelA is the kind's name, and labelB starts with label 73
                        // followed by each requirement still unmet.
                        if (items[kindA] >= 50) {
                            // 未解放の項目: 必要条件の一覧を作る
                            int numCAM = 0;
                            int numLL = 0;

                            switch (tabNow) {
                                case 0x0:
                                    numARI = 40 + WorldScene.sideA * 10;
                                    numCAM = WorldScene.getStatValue(WorldScene.sideA, codeKnd, 3);
                                    break;
                                case 0x1:
                                    numARI = 25;
                                    numCAM = WorldScene.getNpcValue(codeKnd, 24);
                                    break;
                                case 0x2:
                                    numARI = 63;
                                    numCAM = WorldScene.getAnimValue(codeKnd, 1);
                                    break;
                            }

                            // labelA is reloaded only when the label id changes; labelB is rebuilt
                            // every frame.
                            if (cachedLabelId != numARI + codeKnd) {
                                AppInitializer.loadLabel(numARI + codeKnd, labelA);
                                cachedLabelId = numARI + codeKnd;
                            }

                            labelB = AppInitializer.loadLabel(73, labelB);

                            // Bit n of the requirement mask names bucket (6, n). Each set bit
                            // whose bucket is still 0 adds label 40 + sideA*10 + n. For example,
                            // mask 0b101 with bucket 0 empty and bucket 2 filled adds only the
                            // name for n = 0.
                            for (; numCAM != 0; numCAM >>= 1) {
                                if ((numCAM & 1) != 0 && WorldScene.getBucket(6, numLL, 0) == 0) {
                                    labelB = labelB.withText(" ").append(AppInitializer.loadLabel(40 + WorldScene.sideA * 10 + numLL, GameMain.labelText));
                                }

                                ++numLL;
                            }

                            AppInitializer.useSprite(GameMain.sprites[5]);
                            AppInitializer.loadLabel(sprID, labelC);
                        } else {
                            // Tab 2 panel: a single title line, sized and drawn here, after which
                            // the case ends.
                            if (tabNow == 0x2) {
                                int maxWidth = GameMain.sidePanelX - 30 - 13;

                                if (cachedLabelId != codeKnd + 63) {
                                    AppInitializer.loadLabel(codeKnd + 63, labelA);
                                    cachedLabelId = codeKnd + 63;
                                }

                                // While at least 14 ticks remain on the timer the title uses
                                // sprites[5]; once ready it uses sprites[4].
                                if (itemTimers[codeKnd] / 14 != 0) {
                                    AppInitializer.useSprite(GameMain.sprites[5]);
                                } else {
                                    AppInitializer.useSprite(GameMain.sprites[4]);
                                }

                                // The panel is a head piece, midCount 16-px middles and a tail, 51
                                // + 16*midCount wide. For example, text 80 px wide gives extra 39,
                                // so midCount is 3 and the width 99, right-aligned to sidePanelX -
                                // 30.
                                int extra = AppInitializer.measureWidth(labelA) + 10 - 25 - 26;

                                if (extra < 0) {
                                    extra = 0;
                                }

                                int midCount = extra / 16 + 1;
                                int panelWidth = 51 + (midCount << 4);
                                int panelX = GameMain.sidePanelX - 30 - panelWidth;
                                int textY = y - AppInitializer.lineHeight() / 2;
                                int partX = panelX + 25;

                                // The head starts 25 px into the panel, middles follow every 16
                                // px, and the tail steps back 8 so it meets the last middle.
                                panelSprite.draw(57, partX, y, 0);
                                partX += 8;

                                for (int part = 0; part < midCount; ++part) {
                                    panelSprite.draw(58, partX, y, 0);
                                    partX += 16;
                                }

                                partX -= 8;
                                panelSprite.draw(59, partX, y, 0);

                                // A title wider than maxWidth is wrapped into GameMenu.textLines
                                // and drawn as lines from half a line higher.
                                if (AppInitializer.measureWidth(labelA) >= maxWidth) {
                                    AppInitializer.wrapText(labelA, GameMenu.textLines, maxWidth, (short) 124);
                                    AppInitializer.drawLines(labelA, GameMenu.textLines, 1, GameMenu.textLines[0],
                                            panelX + panelWidth / 2, textY - AppInitializer.lineHeight() / 2, 1);
                                } else {
                                    AppInitializer.drawLabel(labelA, panelX + panelWidth / 2, textY, 1);
                                }

                                AppInitializer.useSprite(GameMain.sprites[4]);
                                break;
                            }

                            // Tab 0 kind 12 shows only a title (label 75 - codeKnd) and sets numB
                            // to -1 to drop the cost line. Other tab 0 kinds show name and stat 15
                            // cost; tab 1 shows name and getNpcValue field 10.
                            if (tabNow == 0x0) {
                                if (items[kindA] == 12) {
                                    numARI = 75 - codeKnd;
                                    numB = -1;
                                } else {
                                    numARI = 40 + WorldScene.sideA * 10;
                                    numB = WorldScene.getStatValue(WorldScene.sideA, codeKnd, 15);
                                }
                            } else if (tabNow == 0x1) {
                                numARI = 25;
                                numB = WorldScene.getNpcValue(codeKnd, 10);
                            }

                            // Both labels and labelC are rebuilt only when the item changes.
                            // labelB is label 74 with numB appended.
                            if (cachedLabelId != numARI + codeKnd) {
                                AppInitializer.loadLabel(numARI + codeKnd, labelA);
                                AppInitializer.loadLabel(0x4a, labelB);
                                labelB = Background.withNumber(labelB, numB, 0x0);
                                cachedLabelId = numARI + codeKnd;

                                if (tabNow == 1) {
                                    AppInitializer.loadLabel(sprID, labelC);
                                }
                            }

                            // Affordable entries use sprites[4] and others sprites[5]; tab 0
                            // ignores canSpawnUnit.
                            if (numB <= WorldScene.timerLimitA && (WorldScene.canSpawnUnit(0) || tabNow == 0)) {
                                AppInitializer.useSprite(GameMain.sprites[4]);
                            } else {
                                AppInitializer.useSprite(GameMain.sprites[5]);
                            }
                        }

                        // Sizes the panel to its widest line, capped at sidePanelX - 55, with the
                        // same head/middle/tail formula as tab 2.
                        int widthA = AppInitializer.measureWidth(labelA);
                        int widthB = AppInitializer.measureWidth(labelB);
                        int widthC = AppInitializer.measureWidth(labelC);
                        int widest = widthA > widthB ? widthA : widthB;

                        if (tabNow == 1) {
                            widest = widest > widthC ? widest : widthC;
                        }

                        if (widest > GameMain.sidePanelX - 30 - 25) {
                            widest = GameMain.sidePanelX - 30 - 25;
                        }

                        int extra = widest + 10 - 25 - 26;

                        if (extra < 0) {
                            extra = 0;
                        }

                        int midCount = extra / 16 + 1;
                        int panelWidth = 51 + (midCount << 4);
                        int panelX = GameMain.sidePanelX - 30 - panelWidth;
                        int textY;

                        // A title-only panel centres one line on the row; otherwise text starts a
                        // full line higher to make room for the cost line.
                        if (numB < 0) {
                            textY = y - AppInitializer.lineHeight() / 2;
                        } else {
                            textY = y - AppInitializer.lineHeight();
                        }

                        int headPart = 57;
                        int midPart = 58;
                        int tailPart = 59;
                        int limit = GameMain.sidePanelX - 30 - 13;

                        // 長い行があるときは大きい枠を使う
                        if (widthA > limit || widthB > limit || widthC > limit) {
                            headPart = 97;
                            midPart = 98;
                            tailPart = 99;

                            // When two or more lines are too long, the tallest frame set (100–102)
                            // is used instead.
                            if ((widthA > limit && widthB > limit) || (widthA > limit && widthC > limit)
                                    || (widthB > limit && widthC > limit)) {
                                headPart = 100;
                                midPart = 101;
                                tailPart = 102;
                            }
                        }

                        int partX = panelX + 25;
                        panelSprite.draw(headPart, partX, y, 0);
                        partX += 8;

                        for (int part = 0; part < midCount; ++part) {
                            panelSprite.draw(midPart, partX, y, 0);
                            partX += 16;
                        }

                        partX -= 8;
                        panelSprite.draw(tailPart, partX, y, 0);

                        int lineStep = 1;
                        int lineH = AppInitializer.lineHeight();

                        // Tab 1 has three lines: the block shifts up half a line, labelC goes one
                        // line below the title and labelB two lines below.
                        if (tabNow == 1) {
                            textY -= lineH >> 1;
                            lineStep = 2;
                        }

                        if ((widthA > limit && widthB > limit) || (widthA > limit && widthC > limit)
                                || (widthB > limit && widthC > limit)) {
                            textY -= lineH;
                        }

                        // A wrapped title takes two lines, so the following lines move down one
                        // line.
                        if (widthA > limit) {
                            AppInitializer.wrapText(labelA, GameMenu.textLines, limit, (short) 124);

                            if (tabNow != 1) {
                                textY -= lineH >> 1;
                            }

                            AppInitializer.drawLines(labelA, GameMenu.textLines, 1, GameMenu.textLines[0],
                                    panelX + panelWidth / 2, textY, 1);

                            textY += lineH;
                        } else {
                            AppInitializer.drawLabel(labelA, panelX + panelWidth / 2, textY, 1);
                        }

                        // A title-only panel (numB -1) stops here.
                        if (numB < 0) {
                            break;
                        }

                        // When labelC is also long, labelB moves down a line so the wrapped C fits
                        // between them; textY is restored afterwards.
                        if (widthB > limit) {
                            AppInitializer.wrapText(labelB, GameMenu.textLines, limit, (short) 124);

                            if (widthC > limit) {
                                textY += lineH;
                            }

                            AppInitializer.drawLines(labelB, GameMenu.textLines, 1, GameMenu.textLines[0],
                                    panelX + panelWidth / 2, textY + lineStep * lineH, 1);

                            if (widthC > limit) {
                                textY -= lineH;
                            }
                        } else {
                            if (widthC > limit) {
                                textY += lineH;
                            }

                            AppInitializer.drawLabel(labelB, panelX + panelWidth / 2, textY + lineStep * lineH, 1);

                            if (widthC > limit) {
                                textY -= lineH;
                            }
                        }

                        if (tabNow == 1) {
                            if (widthC > limit) {
                                AppInitializer.wrapText(labelC, GameMenu.textLines, limit, (short) 124);
                                AppInitializer.drawLines(labelC, GameMenu.textLines, 1, GameMenu.textLines[0],
                                        panelX + panelWidth / 2, textY + lineH, 1);
                            } else {
                                AppInitializer.drawLabel(labelC, panelX + panelWidth / 2, textY + lineH, 1);
                            }
                        }

                        AppInitializer.useSprite(GameMain.sprites[4]);
                        break;
                    }
                    // Slot chooser: the list without arrows, plus the two-slot column beside the
                    // selected row with focusIndex highlighted.
                    case 1: {
                        sp2.draw(3, GameMain.screenWidth, 0, 0);
                        drawBarIcon(tab);
                        drawTabItems(gfx2, tab, false);
                        GraphicsWrapper gfx3 = gfx2;
                        int y = 100 + (tabCursor[tab] - tabScroll[tab]) * 39;
                        drawPanelTabs(GameMain.hintX, y, focusIndex, gfx3);
                        break;
                    }
                    // Outlines every placeable tile region. Kind 2 targets tile 6 inside blocks
                    // whose flag bit 8 is set; other kinds target tile 1. The border row and
                    // column are skipped so the neighbour reads stay inside the map.
                    case 2: {
                        GraphicsWrapper outlineGfx = gfx2;
                        g.setColor(65280);
                        int targetTile = 1;
                        if (pendingKind == 2) {
                            targetTile = 6;
                        }

                        for (int row = 1; row < MapInfo.rows - 1; ++row) {
                            for (int col = 1; col < MapInfo.columns - 1; ++col) {
                                // Flags are kept per 4x4 tile block, two bytes each, and the
                                // second byte is read. For example, row 9, col 5 is block (2, 1),
                                // so the index is (2*tileColumns + 1)*2 + 1.
                                byte flags = MapInfo.tileFlags[(row / 4 * MapInfo.tileColumns + col / 4 << 1) + 1];
                                if ((MapInfo.tiles[row * MapInfo.columns + col] & 127) == targetTile
                                        && ((flags & 8) != 0 || pendingKind != 2)) {
                                    // An edge is drawn on each side whose neighbour is neither the
                                    // target tile nor tile 12. The first such edge also shades the
                                    // 8-px cell, so each cell is shaded at most once.
                                    boolean firstEdge = true;
                                    int t;
                                    if ((t = MapInfo.tiles[row * MapInfo.columns + (col - 1)] & 127)
                                            != targetTile
                                            && t != 12) {
                                        outlineGfx.drawLine((col << 3) - ViewportScroller.x, (row << 3)
                                                - ViewportScroller.y + GameMain.barHeight, (col << 3)
                                                - ViewportScroller.x, (row + 1 << 3) - ViewportScroller.y
                                                + GameMain.barHeight);
                                        Background.drawShade(outlineGfx, 1711328256, (col << 3)
                                                - ViewportScroller.x, (row << 3) - ViewportScroller.y
                                                + GameMain.barHeight, 8, 8);
                                        firstEdge = false;
                                    }

                                    if ((t = MapInfo.tiles[row * MapInfo.columns + (col + 1)] & 127) != targetTile
                                            && t != 12) {
                                        outlineGfx.drawLine((col + 1 << 3) - ViewportScroller.x, (row << 3)
                                                - ViewportScroller.y + GameMain.barHeight, (col + 1 << 3)
                                                - ViewportScroller.x, (row + 1 << 3) - ViewportScroller.y
                                                + GameMain.barHeight);
                                        if (firstEdge) {
                                            Background.drawShade(outlineGfx, 1711328256, (col << 3)
                                                    - ViewportScroller.x, (row << 3)
                                                    - ViewportScroller.y + GameMain.barHeight, 8, 8);
                                            firstEdge = false;
                                        }
                                    }

                                    if ((t = MapInfo.tiles[(row - 1) * MapInfo.columns + col] & 127)
                                            != targetTile
                                            && t != 12) {
                                        outlineGfx.drawLine((col << 3) - ViewportScroller.x, (row << 3)
                                                - ViewportScroller.y + GameMain.barHeight, (col + 1 << 3)
                                                - ViewportScroller.x, (row << 3) - ViewportScroller.y
                                                + GameMain.barHeight);
                                        if (firstEdge) {
                                            Background.drawShade(outlineGfx, 1711328256, (col << 3)
                                                    - ViewportScroller.x, (row << 3)
                                                    - ViewportScroller.y + GameMain.barHeight, 8, 8);
                                            firstEdge = false;
                                        }
                                    }

                                    if ((t = MapInfo.tiles[(row + 1) * MapInfo.columns + col] & 127)
                                            != targetTile
                                            && t != 12) {
                                        outlineGfx.drawLine((col << 3) - ViewportScroller.x, (row + 1 << 3)
                                                - ViewportScroller.y + GameMain.barHeight, (col + 1 << 3)
                                                - ViewportScroller.x, (row + 1 << 3) - ViewportScroller.y
                                                + GameMain.barHeight);
                                        if (firstEdge) {
                                            Background.drawShade(outlineGfx, 1711328256, (col << 3)
                                                    - ViewportScroller.x, (row << 3)
                                                    - ViewportScroller.y + GameMain.barHeight, 8, 8);
                                        }
                                    }
                                }
                            }
                        }

                        GraphicsWrapper maskGfx = gfx2;
                        int px = CursorController.cursorX;
                        int py = CursorController.cursorY;
                        if (hasPreview) {
                            px = previewX;
                            py = previewY;
                        }

                        // Footprint anchor in 8-px cells, found the same way as in canPlaceAt so
                        // the drawing matches the test. The colour shows whether the spot passes.
                        int cellX = (px + previewOffsetX) / 8;
                        int cellY = (py + previewOffsetY) / 8;
                        int baseX = cellX << 3;
                        int rowY = cellY << 3;
                        int cnt = 0;
                        int idx = 0;
                        int color = 65280;
                        if (!canPlaceAt(px, py)) {
                            color = 16711680;
                        }

                        maskGfx.setColor(color);

                        for (int rowLN = 0; rowLN < previewRows; ++rowLN) {
                            int xCellLN = baseX;

                            for (int cellLN = 0; cellLN < previewCols; ++cellLN) {
                                // Each footprint cell above 4 fills a 3x3 block of cells around
                                // it, which matches the neighbour margin canPlaceAt checks.
                                if (previewMask[idx] > 4) {
                                    for (int mi = xCellLN - 8; mi <= xCellLN + 8; mi += 8) {
                                        for (int mj = rowY - 8; mj <= rowY + 8; mj += 8) {
                                            maskGfx.fillRect(mi - ViewportScroller.x, mj - ViewportScroller.y
                                                    + GameMain.barHeight, 8, 8);
                                        }
                                    }
                                }

                                xCellLN += 8;
                                ++idx;
                            }

                            rowY += 8;
                        }

                        // Range ring for kinds 5 and 6, centred on the cursor in screen
                        // coordinates.
                        drawTileMarker(gfx2, pendingKind, CursorController.cursorX - ViewportScroller.x,
                                CursorController.cursorY - ViewportScroller.y + GameMain.barHeight);
                        drawTimers();
                        // The snap is cleared after drawing; for kind 2, update recomputes it each
                        // tick.
                        hasPreview = false;
                        break;
                    }
                    case 3:
                        drawTargetCursor(gfx2, 3);
                        drawTimers();
                        break;
                    case 4:
                        drawTargetCursor(gfx2, 4);
                        break;
                    case 5:
                        drawTargetCursor(gfx2, 5);
                }
                // Every subState of screen 2 ends with the header, minimap, resources, panel label
                // 4 and TaskSlots.
                drawHeader(gfx2);
                drawPhaseFrame(gfx2);
                drawResources();
                drawTextPanel(AppInitializer.loadLabel(4, Background.scratchLabel), true, 4, true, showHighlight, 0);
                TaskSlots.render(g);
                break;
            case 3:
                GraphicsWrapper gfx4 = g;
                int hudY = GameMain.barHeight;
                // Screen 3 puts the chooser at the cursor, clamped to 32..playWidth-32 across and
                // 96..playHeight-64 down.
                int lx = 0 + CursorController.cursorX - ViewportScroller.x;
                int ly = hudY + CursorController.cursorY - ViewportScroller.y;
                if (lx < 32) {
                    lx = 32;
                }
                if (lx > GameMain.playWidth - 32) {
                    lx = GameMain.playWidth - 32;
                }
                if (ly < 96) {
                    ly = 96;
                }
                if (ly > GameMain.playHeight - 64) {
                    ly = GameMain.playHeight - 64;
                }
                drawPanelTabs(lx, ly, WorldScene.selectedTarget, gfx4);
                TaskSlots.render(g);
                drawTextPanel(AppInitializer.loadLabel(4, Background.scratchLabel), true, 4, true, true, 0);
                break;
            case 0x4:
                // While the menu bars are open, the header, minimap and resources are hidden
                // behind the list menu.
                if (!menuOpen) {
                    drawHeader(g);
                    drawPhaseFrame(g);
                    drawResources();
                }
                TaskSlots.render(g);
                drawBarOverlay(g);
                ListMenu.render(g);
                break;
            case 0x5:
                TaskSlots.render(g);
                drawBarOverlay(g);
                if (WorldScene.canTransition && WorldScene.transitionState == 0) {
                    if (Background.fadeLevel <= 0) {
                        drawTextPanel(AppInitializer.loadLabel(12, Background.scratchLabel), true, 4, true, true, 0);
                    }
                }
        }
        drawTextPanel(AppInitializer.loadLabel(7, Background.scratchLabel), false, 4, true, true, 0);
    }

    /**
     * Does nothing when the screen is unchanged. Enter actions run before screen is assigned, so
     * the leave check at the top still sees the old screen and subState.
     */
    public static void setScreen(int x, boolean instant) {
        if (screen == x) {
            return;
        }

        // Leaving screen 2 while a teleport destination is pending cancels it, but only while
        // WorldScene.movePhase is 0.
        if (screen == 2 && subState == 4 && actionKind == 4 && WorldScene.movePhase == 0) {
            WorldScene.cancelTeleport();
        }

        switch (x) {
            case 1:
                menuOpen = false;
                WorldScene.pausedFlag = 0;
                break;
            case 2:
                savedScrollX = ViewportScroller.x;
                savedScrollY = ViewportScroller.y;

                // Entering by a tab key opens that tab. These are the same keys update checked
                // this tick, so they are still reported as pressed.
                if (GameCanvas.isPressed(128)) {
                    tab = 0;
                    setSubState(0);
                } else if (GameCanvas.isPressed(GameCanvas.STAR)) {
                    tab = 1;
                    setSubState(0);
                } else if (GameCanvas.isPressed(GameCanvas.POUND)) {
                    tab = 2;
                    setSubState(0);
                }

                // Rebuilds all lists and puts each cursor on its first entry. Assigning subState
                // directly skips setSubState's leave actions.
                rebuildTabs();

                for (int i = 0; i < 3; ++i) {
                    clearTab(i);
                }

                subState = 0;
                menuOpen = false;
                break;
            case 3:
                menuOpen = false;
                savedSelection = WorldScene.selectedTarget;

                // The chooser offers only slots 1 and 2, so target 0 is moved to 1 while it is
                // open.
                if (WorldScene.selectedTarget == 0) {
                    WorldScene.selectedTarget = 1;
                }

                break;
            case 4:
                CursorController.dragging = false;
                break;
            case 5:
                CursorController.dragging = false;
                menuOpen = true;
                break;
        }

        screen = x;
    }

    /**
     * Allows extra kinds in tab x and rebuilds at once so the list and power timers follow.
     */
    public static void addTabMask(int x, int bits) {
        tabMasks[x] |= bits;
        rebuildTabs();
    }

    public static void removeTabMask(int x, int bits) {
        tabMasks[x] &= ~bits;
        rebuildTabs();
    }

    /**
     * Refills each tab from tabKinds for the current side. A kind is listed when its mask bit is
     * set and its requirement mask is non-zero; kinds with mask 0 are left out entirely. An unmet
     * requirement stores the kind plus 50.
     */
    public static void rebuildTabs() {
        for (int i = 0; i < 3; ++i) {
            byte[] arr = tabItems[i];
            int kmk = tabMasks[i];
            int actualKS = 0;
            byte lim = tabLimits[(i << 1) + WorldScene.sideA];

            for (int mi = 0; mi < lim; ++mi) {
                byte sp;
                sp = (byte) (tabKinds[i][WorldScene.sideA][mi]);

                if ((kmk & 1 << sp) != 0) {
                    int cst = 0;
                    int csl = 0;

                    switch (i) {
                        case 0x0:
                            cst = WorldScene.getStatValue(WorldScene.sideA, sp, 3);
                            break;
                        case 0x1:
                            cst = WorldScene.getNpcValue(sp, 24);
                            break;
                        case 0x2:
                            cst = WorldScene.getAnimValue(sp, 1);
                            break;
                    }

                    if (cst == 0) {
                        continue;
                    }

                    boolean fil = true;

                    // Bit n requires bucket (6, n) to be non-zero. For example, requirement 0b110
                    // with bucket 1 filled and bucket 2 empty stores the kind + 50 as locked.
                    while (cst != 0) {
                        if ((cst & 1) != 0 && WorldScene.getBucket(6, csl, 0) == 0) {
                            fil = false;
                            break;
                        }

                        ++csl;
                        cst >>= 1;
                    }

                    if (fil) {
                        arr[actualKS++] = sp;
                    } else {
                        arr[actualKS++] = (byte) (sp + 50);
                    }
                }
            }

            // Mask bit 12 appends the special entry 12 at the end of tab 0.
            if (i == 0x0 && (kmk & 4096) != 0) {
                arr[actualKS++] = 12;
            }

            tabCounts[i] = (byte) actualKS;

            // Keeps power timers in step with tab 2. b is the last entry equal to kind a; with no
            // such entry, or a locked one, the timer is -1. A power newly present starts at 14 *
            // getAnimValue(a, 0) ticks, and running timers are kept.
            if (i == 0x2) {
                for (int a = 0; a < 6; ++a) {
                    int b = -1;

                    for (int c = 0; c < actualKS; ++c) {
                        if (a == arr[c] || a == arr[c] + 50) {
                            b = c;
                        }
                    }

                    if (b == -1) {
                        itemTimers[a] = -1;
                    } else if (arr[b] >= 50) {
                        itemTimers[a] = -1;
                    } else if (itemTimers[a] == -1) {
                        itemTimers[a] = 14 * WorldScene.getAnimValue(a, 0x0);
                    }
                }
            }
        }
    }

    /**
     * Parks the cursor at -1 and steps forward, so it lands on row 0. An empty tab returns early
     * and keeps -1.
     */
    public static void clearTab(int x) {
        tabCursor[x] = -1;
        tabScroll[x] = 0;
        moveTabCursor(x, 1);
    }

    /**
     * Moves the cursor with wrap-around and scrolls so it stays inside the cellSize visible rows.
     * For example, 5 entries, cellSize 3, cursor 2 moving to 3: 3 >= 0 + 3, so scroll becomes 1.
     */
    private static void moveTabCursor(int x, int delta) {
        byte newCSR = tabCursor[x];
        int actualPOS = 0;
        newCSR += (byte) delta;

        // An empty tab keeps its cursor, since the new value is never stored.
        if (tabCounts[x] == 0) {
            return;
        }

        if (newCSR < 0) {
            newCSR = (byte) (tabCounts[x] - 1);
        } else if (newCSR >= tabCounts[x]) {
            newCSR = 0;
        }

        if (newCSR < tabScroll[x]) {
            tabScroll[x] = newCSR;
        } else if (newCSR >= tabScroll[x] + GameMain.cellSize) {
            tabScroll[x] = (byte) (newCSR - GameMain.cellSize + 1);
        }

        tabCursor[x] = newCSR;
    }

    /**
     * Switches the tab after two same-direction steps, wrapping 0..2. For example, starting at 0,
     * two +1 calls give 1 then 2, so the tab advances and the run resets; a -1 in between restarts
     * the run at -1.
     */
    private static void moveFocus(int x) {
        int newTab = tab;

        if (x > 0) {
            if (swipeAccum < 0) {
                swipeAccum = (byte) (x);
                return;
            }
        } else if (swipeAccum > 0) {
            swipeAccum = (byte) (x);
            return;
        }

        swipeAccum += x;

        if (Math.abs(swipeAccum) < 2) {
            return;
        }

        newTab += x;

        if (newTab < 0) {
            newTab = 2;
        }

        if (newTab >= 3) {
            newTab = 0;
        }

        tab = newTab;
        swipeAccum = 0;
    }

    /**
     * Advances the minimap frame. Phase 0 opens for 4 ticks, then 2 shows static for 20 ticks.
     * From there it goes to 1, the live minimap, while unitCapA > unitCountA and bucket (6, 8) is
     * set, or otherwise to 3, a 6-tick close. Phase 4 then waits tucked away until the condition
     * holds again.
     */
    private static void stepPhase() {
        ++frameCounter;
        frameCounter %= 8;

        switch (animPhase) {
            case 0:
                ++phaseTicks;

                if (slideOffset < -7) {
                    slideOffset -= -7;
                } else {
                    slideOffset = 0;
                }

                if (phaseTicks == 4) {
                    animPhase = 2;
                    phaseTicks = 0;
                }

                break;
            case 1:
                slideOffset = 0;

                if (WorldScene.unitCapA > WorldScene.unitCountA && WorldScene.getBucket(6, 8, 0) != 0) {
                    break;
                }

                animPhase = 2;
                phaseTicks = 0;
                break;
            case 2:
                slideOffset = 0;
                ++phaseTicks;

                if (phaseTicks == 20) {
                    if (WorldScene.unitCapA > WorldScene.unitCountA && WorldScene.getBucket(6, 8, 0) > 0) {
                        animPhase = 1;
                    } else {
                        animPhase = 3;
                    }

                    phaseTicks = 0;
                }

                break;
            case 3:
                ++phaseTicks;

                // The frame slides up 4 px per tick during the close, reaching -24 after 6 ticks;
                // phase 4 then pins it at -28.
                if (slideOffset > -32) {
                    slideOffset -= 4;
                } else {
                    slideOffset = -28;
                }

                if (phaseTicks == 6) {
                    animPhase = 4;
                    phaseTicks = 0;
                }

                break;
            case 4:
                slideOffset = -28;

                if (WorldScene.unitCapA > WorldScene.unitCountA && WorldScene.getBucket(6, 8, 0) > 0) {
                    animPhase = 0;
                    phaseTicks = 0;
                }
        }
    }

    /**
     * Draws the frame at slideOffset and an overlay chosen by animPhase: growing boxes in 0,
     * static in 2, closing lines in 3, nothing in 4. In phase 1 it draws the live minimap, which
     * maps the world into a 78x55 area at (3, 4).
     */
    private static void drawPhaseFrame(GraphicsWrapper x) {
        Sprite frameSprite = ObjectTable.slots[11];
        Sprite spare = null;
        frameSprite.draw(0, 0, slideOffset, 0);

        int actualALY;
        int actualARI;

        // Friendly and enemy colours swap with sideA.
        if (WorldScene.sideA == 0) {
            actualALY = 16711680;
            actualARI = 255;
        } else {
            actualALY = 255;
            actualARI = 16711680;
        }

        if (animPhase == 0) {
            x.setColor(4194304);
            byte nm;
            int n;

            switch (phaseTicks) {
                case 0:
                    nm = 0;
                    n = 0;
                    x.drawLine(40, 31, 42, 29);
                    x.drawLine(41, 31, 42, 30);
                    x.drawLine(40, 31, 42, 33);
                    x.drawLine(41, 31, 42, 32);
                    x.drawLine(44, 31, 42, 29);
                    x.drawLine(43, 31, 42, 30);
                    x.drawLine(44, 31, 42, 33);
                    x.drawLine(43, 31, 42, 32);
                    x.drawLine(42, 31, 42, 31);
                    break;
                case 1:
                    nm = 0;
                    n = 0;
                    x.drawRect(30, 22, 0x13, 0xd);
                    break;
                case 2:
                    nm = 0;
                    n = 0;
                    x.drawRect(22, 17, 0x27, 0x1b);
                    break;
                case 3:
                    nm = 0;
                    n = 0;
                    x.drawRect(12, 10, 0x39, 0x27);
            }

            return;
        } else if (animPhase == 3) {
            x.setColor(14671839);
            byte nm;
            int n;

            switch (phaseTicks) {
                case 0:
                    nm = 0;
                    n = 0;
                    x.drawLine(3, 10, 81, 10);
                    x.drawLine(3, 9, 81, 9);
                    x.drawLine(3, 46, 81, 46);
                    x.drawLine(3, 45, 81, 45);
                    break;
                case 1:
                    nm = 0;
                    n = 0;
                    x.drawLine(3, 22, 81, 22);
                    x.drawLine(3, 21, 81, 21);
                    x.drawLine(3, 34, 81, 34);
                    x.drawLine(3, 33, 81, 33);
                    break;
                case 2:
                    nm = 0;
                    n = 0;
                    x.drawLine(3, 31, 81, 31);
                    break;
                case 3:
                    nm = 0;
                    n = 0;
                    x.drawLine(22, 31, 61, 31);
                case 4:
                case 5:
                    nm = 0;
                    n = 0;
                    x.drawLine(40, 31, 42, 29);
                    x.drawLine(41, 31, 42, 30);
                    x.drawLine(40, 31, 42, 33);
                    x.drawLine(41, 31, 42, 32);
                    x.drawLine(44, 31, 42, 29);
                    x.drawLine(43, 31, 42, 30);
                    x.drawLine(44, 31, 42, 33);
                    x.drawLine(43, 31, 42, 32);
                    x.drawLine(42, 31, 42, 31);
            }

            return;
        } else if (animPhase == 2) {
            // 砂嵐風のノイズ線（ループ条件の乱数は毎回引き直す）
            for (int q = 0; q < Background.nextInt(20); ++q) {
                // Each noise band is 1 to 4 rows around a random y. Each row starts with a
                // random-length head, then alternates colour (XOR with white) in random 2–6 px
                // runs until x 81.
                int baseY = Background.randomRange(6, 59);

                for (int m = 0; m < Background.randomRange(1, 4); ++m) {
                    int y = baseY + m - 2;
                    GraphicsWrapper g = x;
                    int step = 0;
                    int headLen = Background.nextInt(6);
                    int r = Background.nextInt(2);
                    int dif;

                    if (r == 1) {
                        dif = 14671839;
                    } else {
                        dif = 2105376;
                    }

                    g.setColor(dif);
                    g.drawLine(3, y, 3 + headLen, y);
                    int z = dif ^ 16777215;
                    int px;

                    for (px = headLen + 3; px < 81; px += step) {
                        step = Background.randomRange(2, 6);
                        g.setColor(z);
                        g.drawLine(px, y, px + step, y);
                        z ^= 16777215;
                    }

                    int tail = px - step;
                    g.drawLine(tail, y, tail + (81 - tail), y);
                }
            }

            return;
        } else if (animPhase == 4) {
            return;
        }

        int o;
        int actualDX;
        int actualDY;
        int actualXP;
        int actualYP;
        Unit actualPole;

        // Units live in entity slots 0..63. Dead ones, ones with flag 16, and enemies hidden by
        // fog that are not marked canMove are skipped.
        for (o = 0; o < 64; ++o) {
            if (WorldScene.entityActive[o] != 1 || (actualPole = (Unit) WorldScene.entities[o]).health <= 0 || (actualPole.flags & 16) != 0) {
                continue;
            }

            if (GameMain.fogEnabled && actualPole.team != 0 && !actualPole.canMove) {
                continue;
            }

            // World to minimap scale. For example, posX 256 on a 512-px map gives 3 + 39 = 42.
            actualXP = 3 + (actualPole.posX * 78 / MapInfo.pixelWidth);
            actualYP = 4 + (actualPole.posY * 55 / MapInfo.pixelHeight);

            if (actualPole.team == 0) {
                if (actualPole.isMoving) {
                    x.setColor(16777215);
                } else {
                    x.setColor(actualALY);
                }

                // Hit ping: drawing also ticks hitTimer and spinAngle, so this runs once per frame
                // drawn. A unit inside the view is marked underAttack and gets no rings;
                // off-screen units get growing rings and a blinking dot.
                if (actualPole.hitTimer >= 0) {
                    --actualPole.hitTimer;
                    actualPole.spinAngle += 2 + (frameCounter & 1);
                    actualPole.spinAngle %= 24;

                    if (actualPole.posX > ViewportScroller.x && actualPole.posX < ViewportScroller.x + GameMain.playWidth
                            && actualPole.posY > ViewportScroller.y && actualPole.posY < ViewportScroller.y + GameMain.playHeight) {
                        actualPole.underAttack = true;
                    }

                    if (!actualPole.underAttack) {
                        x.setColor(actualALY);
                        int zd = actualPole.spinAngle;

                        for (int odd = 0, sad = 2; odd < 4; ++odd) {
                            int d = zd / 2;

                            // Ring thickness grows with spinAngle and the ring index. For example,
                            // spinAngle 12 gives 1 line in the first ring (sad 2) and 4 in the
                            // last (sad 8).
                            for (int pr = 0; pr < sad * actualPole.spinAngle / 24; ++pr) {
                                x.drawLine(actualXP - d / 2, actualYP - d + pr, actualXP + d / 2, actualYP - d + pr);
                                x.drawLine(actualXP - d / 2, actualYP + d + pr, actualXP + d / 2, actualYP + d + pr);
                                x.drawLine(actualXP - d + pr, actualYP - d / 2, actualXP - d + pr, actualYP + d / 2);
                                x.drawLine(actualXP + d + pr, actualYP - d / 2, actualXP + d + pr, actualYP + d / 2);
                            }

                            zd += actualPole.spinAngle;
                            sad += 2;
                        }
                    }

                    if (frameCounter < 4) {
                        x.setColor(16777215);
                    } else {
                        x.setColor(actualALY);
                    }
                }

                // When the ping runs out the spin and the on-screen mark are cleared for the next
                // hit.
                if (actualPole.hitTimer == -1) {
                    actualPole.spinAngle = 0;
                    actualPole.underAttack = false;
                }
            } else if (actualPole.team == 1) {
                x.setColor(actualARI);
            } else {
                x.setColor(10526880);
            }

            x.fillRect(actualXP, actualYP, 2, 2);
        }

        // Buildings use slots 64..159, with the same filters and ping as units but single-line
        // rings and 3x3 dots.
        for (o = 64; o < 160; ++o) {
            if (WorldScene.entityActive[o] != 1) {
                continue;
            }

            Building uea = (Building) WorldScene.entities[o];

            if (uea.health <= 0 || (uea.flags & 16) != 0) {
                continue;
            }

            if (GameMain.fogEnabled && uea.team != 0 && !uea.canMove) {
                continue;
            }

            actualXP = 3 + (uea.posX * 78 / MapInfo.pixelWidth);
            actualYP = 4 + (uea.posY * 55 / MapInfo.pixelHeight);

            if (uea.team == 0) {
                x.setColor(actualALY);

                if (uea.reloadTicks >= 0) {
                    --uea.reloadTicks;
                    uea.spinAngle += frameCounter % 2;
                    uea.spinAngle %= 24;

                    if (uea.posX > ViewportScroller.x && uea.posX < ViewportScroller.x + GameMain.playWidth && uea.posY > ViewportScroller.y && uea.posY < ViewportScroller.y + GameMain.playHeight) {
                        uea.wasHit = true;
                    }

                    if (!uea.wasHit) {
                        int zd = uea.spinAngle;

                        for (int odd = 0; odd < 4; ++odd) {
                            int d = zd / 2;
                            x.drawLine(actualXP - d / 2, actualYP - d, actualXP + d / 2, actualYP - d);
                            x.drawLine(actualXP - d / 2, actualYP + d, actualXP + d / 2, actualYP + d);
                            x.drawLine(actualXP - d, actualYP - d / 2, actualXP - d, actualYP + d / 2);
                            x.drawLine(actualXP + d, actualYP - d / 2, actualXP + d, actualYP + d / 2);
                            zd += uea.spinAngle;
                        }
                    }

                    if (frameCounter < 4) {
                        x.setColor(16777215);
                    } else {
                        x.setColor(actualALY);
                    }
                }

                if (uea.reloadTicks == -1) {
                    uea.spinAngle = 0;
                    uea.wasHit = false;
                }
            } else if (uea.team == 1) {
                x.setColor(actualARI);
            } else {
                x.setColor(10526880);
            }

            x.fillRect(actualXP, actualYP, 3, 3);
        }

        x.setColor(65280);

        // The visible viewport is outlined on the minimap with the same scale.
        actualDX = 3 + (ViewportScroller.x * 78 / MapInfo.pixelWidth);
        actualDY = 4 + (ViewportScroller.y * 55 / MapInfo.pixelHeight);

        x.drawRect(actualDX, actualDY, GameMain.playWidth * 78 / MapInfo.pixelWidth - 1,
                     GameMain.playHeight * 55 / MapInfo.pixelHeight);
    }

    /**
     * Draws the top bar. Tile sprite 1 repeats every 78 px from x 117 with its last argument
     * alternating 1, 0, 1…, then comes the centre box with timerLimitA, the cooldown, and
     * optionally the reset count and unit bar.
     */
    private static void drawHeader(GraphicsWrapper g) {
        Sprite spriteA = ObjectTable.slots[11];
        int actualGP = 78;
        int actualX = 60;
        int actualROW = 0;
        int actualComp = 1;
        // Tile count for the bar width. For example, screenWidth 240 gives (240 - 138)/78 + 1 = 2
        // tiles.
        int timesRendered = (GameMain.screenWidth - actualX - actualGP) / actualGP + 1;
        int actualXD = actualGP + 39;

        for (int pol = 1; pol <= timesRendered; ++pol) {
            spriteA.draw(1, actualXD, actualROW, actualComp);

            if (actualComp == 0) {
                actualComp = 1;
            } else {
                actualComp = 0;
            }

            actualXD += actualGP;
        }

        spriteA.draw(96, (GameMain.screenWidth >> 1) - 28, 0, 0);
        AppInitializer.useSprite(GameMain.sprites[4]);
        Background.drawNumber(WorldScene.timerLimitA, (GameMain.screenWidth >> 1) - 5, 1, 0);

        if (cooldownTicks > 0) {
            // The cooldown is shown in 14-tick units, matching the other timers.
            Background.drawNumber(cooldownTicks / 14, (GameMain.screenWidth >> 1) - 28, 28, 0);
        }

        if (WorldScene.skipCollision) {
            AppInitializer.loadLabel(76, GameMain.labelText);
            GameMain.labelText = GameMain.labelText.appendNumber(resetCount);
            AppInitializer.drawLabel(GameMain.labelText, 90, 35, 0);
        }

        if (showStats) {
            int u = WorldScene.unitCountA;
            Sprite bar = ObjectTable.slots[11];
            // Filled segments are the scaled count >> 6. The cap segment is filled plus (scaled
            // cap - scaled count) >> 3; both are clamped to 20, and 5 px per segment is drawn from
            // centre - 10. A positive cooldowns[0][1] zeroes the cap.
            int actualLCNA = (int) Background.scaleValue(u);
            int actualLCNB = (int) Background.scaleValue(WorldScene.unitCapA);

            if (WorldScene.cooldowns[0][1] > 0) {
                actualLCNB = 0;
            }

            int actualJCNA = actualLCNA >> 6;
            int actualJCNB = actualJCNA + (actualLCNB - actualLCNA >> 3);

            int actualDeArred, actualDeSoon2;

            if (actualJCNA > 20) {
                actualJCNA = 20;
            }

            if (actualJCNB > 20) {
                actualJCNB = 20;
            }

            actualDeArred = actualJCNB;

            if (actualJCNB < actualJCNA) {
                actualDeArred = actualJCNA;
            }

            int actualDeCSR = (GameMain.screenWidth >> 1) - 10;
            int actualDeSoon2D = 0;
            int endX = actualDeCSR;
            actualDeSoon2 = actualDeCSR;

            // Segments below the count use sprite 28; the segment at the count gets 30 with 27 on
            // top, and later ones get 30. endX records the first segment at or beyond the cap.
            for (int i = 0; i < actualDeArred; ++i) {
                if (i < actualJCNA) {
                    bar.draw(28, actualDeCSR, 22, 0);

                    if (WorldScene.unitCountA >= WorldScene.unitCapA) {
                        actualDeSoon2 = actualDeCSR;
                    }
                } else if (i == actualJCNA) {
                    bar.draw(30, actualDeCSR, 22, 0);
                    bar.draw(27, actualDeCSR, 22, 0);
                } else {
                    bar.draw(30, actualDeCSR, 22, 0);
                }

                if (i >= actualJCNB && actualDeSoon2D == 0) {
                    endX = actualDeCSR;
                    actualDeSoon2D = 1;
                }

                actualDeCSR += 5;
            }

            if (actualDeSoon2D == 0) {
                endX = actualDeCSR - 5;
            }

            // At or over the cap, the end piece goes where the last filled segment was; otherwise
            // a cap marker goes at endX.
            if (WorldScene.unitCountA >= WorldScene.unitCapA) {
                bar.draw(28, actualDeSoon2, 22, 0);
            } else {
                bar.draw(30, endX, 22, 0);

                if (actualJCNA == actualDeArred) {
                    bar.draw(27, endX, 22, 0);
                }
            }
        }
    }

    /**
     * リソース表示
     */
    private static void drawResources() {
        // Draws the two session counters as count/limit. A counter at its limit switches to
        // sprites[5] on every third tick to blink, then restores sprites[4] for the text drawn
        // after it.
        Sprite sprite = ObjectTable.slots[11];
        sprite.draw(2, GameMain.screenWidth, 0, 0);
        sprite.draw(80, GameMain.screenWidth - 44, 5, 0);
        sprite.draw(81, GameMain.screenWidth - 44, 21, 0);

        if (WorldScene.sessionCountA >= WorldScene.sessionLimitA && GameMain.tickCount % 3 == 0) {
            AppInitializer.useSprite(GameMain.sprites[5]);
        }

        Background.drawFraction(WorldScene.sessionCountA, WorldScene.sessionLimitA, "/", GameMain.screenWidth - 32, 3, 0, 0);

        if (WorldScene.sessionCountA >= WorldScene.sessionLimitA && GameMain.tickCount % 3 == 0) {
            AppInitializer.useSprite(GameMain.sprites[4]);
        }

        if (WorldScene.sessionCountB >= WorldScene.sessionLimitB && GameMain.tickCount % 3 == 0) {
            AppInitializer.useSprite(GameMain.sprites[5]);
        }

        Background.drawFraction(WorldScene.sessionCountB, WorldScene.sessionLimitB, "/", GameMain.screenWidth - 32, 19, 0, 0);

        if (WorldScene.sessionCountB >= WorldScene.sessionLimitB && GameMain.tickCount % 3 == 0) {
            AppInitializer.useSprite(GameMain.sprites[4]);
        }
    }

    /**
     * Runs the leave action of the old subState, then the enter action of the new one, then stores
     * it. When entering 1 is refused for cost, the leave action has already run and subState keeps
     * its old value.
     */
    public static void setSubState(int x) {
        if (subState == x) {
            return;
        }

        if (subState == 2) {
            ViewportScroller.setMode(0);
        } else if (subState == 1) {
            // Leaving the slot chooser scrolls back to where screen 2 was opened.
            ViewportScroller.setTarget(savedScrollX, savedScrollY);
        } else if (subState == 4 && actionKind == 4) {
            WorldScene.cancelTeleport();
        }

        switch (x) {
            case 0:
                rebuildTabs();
                break;
            case 1:
                // The selected kind's cost (getNpcValue field 10) must be within timerLimitA.
                if (WorldScene.getNpcValue(tabItems[tab][tabCursor[tab]], 10) > WorldScene.timerLimitA) {
                    return;
                }

                moveCooldown = 14;
                break;
            case 2:
                // Placement starts with the cursor in the middle of the view. The footprint is
                // looked up at pendingKind + 10 on side 1 and at pendingKind on side 0.
                CursorController.cursorX = ViewportScroller.x + (GameMain.playWidth >> 1);
                CursorController.cursorY = ViewportScroller.y + (GameMain.playHeight >> 1);
                ViewportScroller.setMode(2);

                int addOP = 0;

                if (WorldScene.sideA == 1) {
                    addOP = 10;
                }

                previewMask = WorldScene.collisionMap(addOP + pendingKind);
                previewOffsetX = WorldScene.mapSize(addOP + pendingKind, 0);
                previewOffsetY = WorldScene.mapSize(addOP + pendingKind, 1);
                previewCols = WorldScene.mapSize(addOP + pendingKind, 2);
                previewRows = WorldScene.mapSize(addOP + pendingKind, 3);
        }

        subState = x;
    }

    /**
     * Draws the range ring for kinds 5 and 6 at screen point (t2, t3). For example, radius 40
     * gives size 30 and a 75-px box offset by 37, so the ring is centred on the point;
     * skipCollision doubles the radius.
     */
    public static void drawTileMarker(GraphicsWrapper g, int t, int t2, int t3) {
        if (t != 6 && t != 5) {
            return;
        }

        int radius = WorldScene.getStatValue(WorldScene.sideA, t, 10);

        if (WorldScene.skipCollision) {
            radius <<= 1;
        }

        int size = radius * 3 >> 2;
        g.setColor(65280);
        g.drawCircle(t2 - (size + (size >> 2)), t3 - (size + (size >> 2)), (size >> 1) + (size << 1),
                (size >> 1) + (size << 1));
    }

    /**
     * Draws the tab bar background, then the icon for tab var (frame 9 + var) over it.
     */
    private static void drawBarIcon(int var) {
        Sprite ico = ObjectTable.slots[11];
        ico.draw(8, GameMain.sidePanelX, 53, 0);
        ico.draw(var + 9, GameMain.sidePanelX, 53, 0);
    }

    /**
     * Draws the visible window of a tab's list. Other rows go at rowStartX, and locked ones are
     * shaded. The selected row is drawn last at buttonX2 so it stands out, and the scroll arrows
     * are drawn only when showArrows is set. cellLN is the first sprite frame for the tab.
     */
    private static void drawTabItems(GraphicsWrapper g, int x, boolean showArrows) {
        Sprite arrows = ObjectTable.slots[11];
        Sprite actualSPR = null; // 使わない
        Sprite ap = ObjectTable.slots[13];
        Sprite ap2;

        if (WorldScene.sideA == 0) {
            ap2 = ObjectTable.slots[29];
        } else {
            ap2 = ObjectTable.slots[30];
        }

        byte cursor = tabCursor[x];
        byte scroll = tabScroll[x];
        byte[] arrayNUM = tabItems[x];
        byte total = tabCounts[x];
        int y = 100;
        int cellLN = 0;

        if (x == 0) {
            cellLN = 16;
        } else if (x == 1) {
            cellLN = 1;
        } else if (x == 2) {
            cellLN = 26;
        }

        // Rows past the end still advance y so the spacing stays fixed.
        for (int m = scroll; m < scroll + GameMain.cellSize; ++m) {
            if (m >= total) {
                y += 39;
                continue;
            }

            if (m != cursor) {
                if (arrayNUM[m] == 12 && x == 0) {
                    ap.draw(54, GameMain.rowStartX, y, 0);
                } else if (arrayNUM[m] >= 50) {
                    ap2.draw(cellLN + arrayNUM[m] - 50, GameMain.rowStartX, y, 0);
                    Background.drawShade(g, -1073741824, GameMain.rowStartX - 19, y - 19, 38, 38);
                } else {
                    ap2.draw(cellLN + arrayNUM[m], GameMain.rowStartX, y, 0);
                }
            }

            y += 39;
        }

        if (cursor != -1) {
            y = 100 + (cursor - scroll) * 39;

            if (arrayNUM[cursor] == 12 && x == 0) {
                ap.draw(54, GameMain.buttonX2, y, 0);
            } else if (arrayNUM[cursor] >= 50) {
                ap2.draw(cellLN + arrayNUM[cursor] - 50, GameMain.buttonX2, y, 0);
                Background.drawShade(g, -1073741824, GameMain.buttonX2 - 19, y - 19, 38, 38);
            } else {
                ap2.draw(cellLN + arrayNUM[cursor], GameMain.buttonX2, y, 0);
            }
        }

        if (!showArrows) {
            return;
        }

        arrows.draw(13, GameMain.buttonX1, 79, 0);
        arrows.draw(14, GameMain.buttonX1, GameMain.gridRight, 0);
    }

    /**
     * 縦に並ぶ小タブを描画し、選択中のものを強調する
     */
    private static void drawPanelTabs(int x, int y, int var, GraphicsWrapper g) {
        // Stacks slots 1 and 2 16 px apart, centred on y. Unselected slots use frame 18 + 2m with
        // a shade, the selected slot uses the next frame, and arrows sit 12 px above and below.
        Sprite sprite = ObjectTable.slots[11];
        int minus = y - 16 + 8;
        int plus = minus;

        for (int m = 1; m < 3; ++m) {
            if (m != var) {
                sprite.draw(18 + (m << 1), x, plus, 0);
                Background.drawShade(g, -1728053248, x - 13, plus - 6, 26, 12);
            }

            plus += 16;
        }

        sprite.draw(18 + (var << 1) + 1, x, minus + (var - 1 << 4), 0);
        sprite.draw(13, x, minus - 12, 0);
        sprite.draw(14, x, plus - 16 + 12, 0);
    }

    /**
     * Always draws the cursor. The action ring or icon follows only in subState 3 and only when
     * resolveActionType is not 2.
     */
    private static void drawTargetCursor(GraphicsWrapper g, int cid) {
        CursorController.render(g);
        if (CursorController.resolveActionType() == 2) {
            return;
        }

        if (cid != 3) {
            return;
        }

        switch (actionKind) {
            case 0:
                g.setColor(16711680);
                int sz = WorldScene.getAnimValue(0, 4) * 3 >> 2;
                g.drawCircle(0 + CursorController.cursorX - ViewportScroller.x - sz, GameMain.barHeight
                        + CursorController.cursorY - ViewportScroller.y - sz, sz << 1, sz << 1);
                break;
            case 1:
                // Action 1 chooses one of 16 directions from Background.sweep around a base point
                // and folds those above 8 into 0..8 with a mirror flag. For example, 13 becomes 3
                // mirrored, so icon 25 is used.
                int baseX = CursorController.cursorX / (MapInfo.pixelWidth >> 1) * MapInfo.pixelWidth;
                int baseY = CursorController.cursorY / (MapInfo.pixelHeight >> 1) * MapInfo.pixelHeight;
                int dif = Background.sweep(CursorController.cursorX - baseX, CursorController.cursorY - baseY, 0);
                boolean s = false;
                boolean flp = false;
                Sprite ap = ObjectTable.slots[13];

                switch (dif) {
                    case 0:
                        if (CursorController.cursorX > baseX) {
                            dif = 15;
                        } else {
                            dif = 1;
                        }

                        break;
                    case 4:
                        if (CursorController.cursorY > baseY) {
                            dif = 3;
                        } else {
                            dif = 5;
                        }

                        break;
                    case 8:
                        if (CursorController.cursorX >= baseX) {
                            dif = 9;
                        } else {
                            dif = 7;
                        }

                        break;
                    case 12:
                        if (CursorController.cursorY > baseY) {
                            dif = 13;
                        } else {
                            dif = 11;
                        }
                }

                if (dif > 8) {
                    dif = 16 - dif;
                    s = true;
                }

                int icn = dif + 22;

                // A new icon restarts at frame 0. Otherwise the frame timer counts down and the
                // animation loops through its frames.
                if (animId != icn) {
                    animId = icn;
                    animFrame = 0;
                    animTimer = ap.frameDuration(animId, animFrame);
                } else {
                    --animTimer;
                }

                if (animTimer <= 0) {
                    ++animFrame;

                    if (animFrame >= ap.frameCount(animId)) {
                        animFrame = 0;
                    }

                    animTimer = ap.frameDuration(animId, animFrame);
                }

                ap.drawFrame(animId, animFrame, CursorController.cursorX - ViewportScroller.x, CursorController.cursorY
                        - ViewportScroller.y + GameMain.barHeight, s ? 1 : 0);
                break;
            case 2:
                int siz = WorldScene.getAnimValue(2, 4);
                g.setColor(16711680);
                g.drawCircle(0 + CursorController.cursorX - ViewportScroller.x - siz, GameMain.barHeight
                        + CursorController.cursorY - ViewportScroller.y - siz, siz << 1, siz << 1);
                break;
            case 3:
                g.setColor(16711680);
                g.drawCircle(0 + CursorController.cursorX - ViewportScroller.x - 60, GameMain.barHeight
                        + CursorController.cursorY - ViewportScroller.y - 60, 120, 120);
                break;
            case 4:
                int size = WorldScene.getAnimValue(4, 3);
                g.setColor(16777215);
                g.drawCircle(0 + CursorController.cursorX - ViewportScroller.x - size, GameMain.barHeight
                        + CursorController.cursorY - ViewportScroller.y - size, size << 1, size << 1);
                break;
            case 5:
                g.setColor(16711680);
                int szs = WorldScene.getAnimValue(5, 4) * 3 >> 2;
                g.drawCircle(0 + CursorController.cursorX - ViewportScroller.x - szs, GameMain.barHeight
                        + CursorController.cursorY - ViewportScroller.y - szs, szs << 1, szs * 3 / 2);
                break;
        }
    }

    /**
     * Tests the footprint at world point (x, y) against the tile map using the data loaded by
     * setSubState(2). Kind 2 needs every cell marked 12 on tile 6 in a block with flag bit 8.
     * Other kinds need each marked cell and its 8 neighbours on tile 1. A footprint with no marked
     * cells passes.
     */
    private static boolean canPlaceAt(int x, int y) {
        x = (x + previewOffsetX) / 8;
        y = (y + previewOffsetY) / 8;
        int idx = 0;
        int still = 0;

        if (pendingKind == 2) {
            for (int m = 0; m < previewRows; ++m) {
                for (int j = 0; j < previewCols; ++j) {
                    if (previewMask[idx] == 12) {
                        int x0 = x + j;
                        int y0 = y + m;

                        if (MapInfo.getTile(x0, y0) != 6) {
                            return false;
                        }

                        byte tf = MapInfo.tileFlags[(y0 / 4 * MapInfo.tileColumns + x0 / 4 << 1) + 1];
                        still = 0;

                        if ((tf & 8) == 0 && pendingKind == 2) {
                            return false;
                        }
                    }

                    ++idx;
                }
            }
        } else {
            for (int m = 0; m < previewRows; ++m) {
                for (int j = 0; j < previewCols; ++j) {
                    if (previewMask[idx] == 12) {
                        for (int q = -1; q <= 1; ++q) {
                            for (int q2 = -1; q2 <= 1; ++q2) {
                                if (MapInfo.getTile(x + j + q, y + m + q2) != 1) {
                                    return false;
                                }
                            }
                        }
                    }

                    ++idx;
                }
            }
        }

        return true;
    }

    /**
     * Draws an icon and an m:ss countdown for each unlocked power, 29 px apart from x 163. Ticks
     * are divided by 14 for seconds; for example, 1260 ticks is 90, shown as 1:30. During the last
     * 70 ticks the text alternates style every 5 ticks.
     */
    private static void drawTimers() {
        int actualMD = 163;
        int ava = 29;
        Sprite var;

        if (WorldScene.sideA == 0) {
            var = ObjectTable.slots[29];
        } else {
            var = ObjectTable.slots[30];
        }

        byte[] arr = tabItems[2];
        byte total = tabCounts[2];

        for (int m = 0; m < total; ++m) {
            byte t2;

            if ((t2 = arr[m]) >= 50) {
                continue;
            }

            if (itemTimers[t2] == 0) {
                itemTimers[t2] += 10;
            }

            int sw = itemTimers[t2] % 10;

            if (itemTimers[t2] <= 70 && sw < 5) {
                AppInitializer.useSprite(GameMain.sprites[5]);
            } else {
                AppInitializer.useSprite(GameMain.sprites[4]);
            }

            var.draw(t2 + 32, actualMD, 50, 0);

            int sws = itemTimers[t2] / 14;
            Background.drawFraction(sws / 60, sws % 60, ":", actualMD - 8, 65, 0, 2);

            actualMD += ava;

            AppInitializer.useSprite(GameMain.sprites[4]);
        }
    }

    /**
     * True when any slot 0..2 other than the selected one has a target.
     */
    private static boolean hasOtherSide() {
        for (int m = 0; m < 3; ++m) {
            if (m != WorldScene.selectedTarget && WorldScene.getTargetSlot(m) != -1) {
                return true;
            }
        }

        return false;
    }

    static void enableMenu() {
        menuOpen = true;
    }

    static void disableMenu() {
        menuOpen = false;
    }

    /**
     * Letterbox bars: barSlide pixels tall at the top and at the bottom of the screen.
     */
    private static void drawBarOverlay(GraphicsWrapper gr) {
        if (barSlide <= 0) {
            return;
        }

        gr.setColor(0);
        gr.fillRect(0, 0, GameMain.playWidth, barSlide);
        gr.fillRect(0, GameMain.screenHeight - barSlide, GameMain.playWidth, barSlide);
    }

    /**
     * Draws a soft-key label at a bottom corner. A framed panel grows in 9-px pieces past a 33-px
     * base until the text fits; for example, 50 px of text gives 3 pieces. The left panel builds
     * rightward from x 0 and the right one leftward from screenWidth - 18; highlighted picks the
     * frame set.
     */
    static void drawTextPanel(Label b, boolean leftAligned, int mode, boolean framed, boolean highlighted, int offsetY) {
        AppInitializer.useSprite(GameMain.sprites[4]);

        int y;

        if (framed) {
            AppInitializer.setStyle(0);

            int tw = AppInitializer.measureWidth(b);
            int sz = 33;
            int lines = 1;

            while (tw + 1 > sz) {
                sz += 9;
                ++lines;
            }

            Sprite spr = ObjectTable.slots[11];

            if (leftAligned) {
                int resa = 45;
                int resb = 47;
                int resc = 46;

                if (!highlighted) {
                    resa = 48;
                    resb = 50;
                    resc = 49;
                }

                y = 0;
                int m = GameMain.screenHeight;
                spr.drawFlipped(resa, y, m, 0, 32);

                y += 18;

                for (int e = 0; e < lines; ++e) {
                    spr.drawFlipped(resc, y, m, 0, 32);
                    y += 9;
                }

                spr.drawFlipped(resb, y, m, 0, 32);

                AppInitializer.drawLabel(b, 1, GameMain.screenHeight + offsetY + 1, 36);
            } else {
                int resa = 53;
                int resb = 51;
                int resc = 52;

                if (!highlighted) {
                    resa = 56;
                    resb = 54;
                    resc = 55;
                }

                y = GameMain.screenWidth - 18;
                int m = GameMain.screenHeight;

                spr.drawFlipped(resa, y, m, 0, 32);
                y -= 5;

                for (int o = 0; o < lines; ++o) {
                    spr.drawFlipped(resc, y, m, 0, 32);
                    y -= 9;
                }

                y -= 4;
                spr.drawFlipped(resb, y, m, 0, 32);

                AppInitializer.drawLabel(b, GameMain.screenWidth - 1, GameMain.screenHeight + offsetY + 1, 40);
            }
        } else if (leftAligned) {
            AppInitializer.drawLabel(b, 1, GameMain.screenHeight - 1 + offsetY, 36);
        } else {
            AppInitializer.drawLabel(b, GameMain.screenWidth - 1, GameMain.screenHeight + offsetY, 40);
        }
    }
}
