/*
 * Runs up to eight guided prompt slots, each a row of eleven ints in the shared slots array, that
 * wait for a player action and draw a blinking hint until it happens. An add method claims the
 * lowest free row through findFreeSlot, fills in the type, cancel key and per-type values, and may
 * create a marker entity and switch Hud tabs or sub-states. tick advances each active slot's blink
 * counter, posts its message ids through ListMenu once, checks that type's completion test and
 * clears the row when it passes. render reads the same rows to draw cursor arrows, list highlights
 * or screen hints, while cancelTasks frees rows by cancel key. initSlots must run before any other
 * method, since all of them index slots directly, and every add method does nothing while
 * GameMain.sfxOn is false.
 */
package unnamed;

public final class TaskSlots {
    // Per slot: [0] active flag, [1] task type, [2] cancel key, [3]/[4] target position,
    // [5] blink counter, [6..10] task-specific values.
    static int[][] slots;
    /**
     * One Label shared by every text hint in render; each draw first reloads it through
     * AppInitializer.loadLabel, so its previous text never carries over.
     */
    private static Label label;

    static {
        TaskSlots.label = new Label("");
    }

    /**
     * Allocates eight rows of eleven ints, all zero. Until this runs, slots is null and every
     * other method here would throw.
     */
    static void initSlots() {
        // Replacing the array drops every row, so any marker entity ids held in the old rows are
        // no longer reachable from here.
        TaskSlots.slots = new int[8][];
        for (int slot = 0; slot < 8; slot++) {
            TaskSlots.slots[slot] = new int[11];
            // New int arrays are already zero, so these two writes only restate the free-slot
            // rule: a row is free when [0] is 0, and its cancel key [2] goes back to 0.
            TaskSlots.slots[slot][0] = 0;
            TaskSlots.slots[slot][2] = 0;
        }
    }

    /**
     * Frees all eight rows in place, clearing only the active flag and cancel key. Every other
     * field keeps its old value until an add method claims the row and overwrites the fields it
     * sets.
     */
    static void resetSlots() {
        for (int slot = 0; slot < 8; slot++) {
            TaskSlots.slots[slot][0] = 0;
            TaskSlots.slots[slot][2] = 0;
        }
    }

    /**
     * Runs one update step for every active slot in index order. A slot that completes is cleared
     * in the same call, so render on the next frame no longer draws its hint.
     */
    static void tick() {
        // Cleared first so that after the loop it is true only if some active type 3 or type 5
        // slot ran in this call, because those two cases set it again.
        Hud.infoShown = false;
        for (int slot = 0; slot < 8; slot++) {
            if (TaskSlots.slots[slot][0] == 1) {
                final int type = TaskSlots.slots[slot][1];
                switch (type) {
                    // Cursor task. [7] starts at 1 in addCursorTask, and render sets it to 0 once
                    // any of the four arrow keys is held. From then on [5] grows by one per tick.
                    // The task ends when [5] passes the limit in [6]. With [6] = 30, the slot
                    // clears on the 31st counted tick and resumes the cursor that addCursorTask
                    // paused.
                    case 0: {
                        if (TaskSlots.slots[slot][7] == 0) {
                            ++TaskSlots.slots[slot][5];
                        }
                        if (TaskSlots.slots[slot][5] > TaskSlots.slots[slot][6]) {
                            TaskSlots.slots[slot][0] = 0;
                            TaskSlots.slots[slot][2] = 0;
                            CursorController.paused = false;
                        }
                        break;
                    }
                    // Move task: done when a player unit comes near the target point in [3]/[4].
                    case 1: {
                        // [5] cycles 0,1,2,3. render shows its alternate frame only when [5] > 2,
                        // so the hint changes frame on one tick in four.
                        ++TaskSlots.slots[slot][5];
                        if (TaskSlots.slots[slot][5] >= 4) {
                            TaskSlots.slots[slot][5] = 0;
                        }
                        // [9] holds a message id to post once. It is set to -1 whether or not it
                        // was posted, so a message that arrives during a scene transition
                        // (transitionState not 0) is dropped, not delayed.
                        if (TaskSlots.slots[slot][9] >= 0) {
                            if (WorldScene.transitionState == 0) {
                                ListMenu.enqueue(TaskSlots.slots[slot][9], -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            TaskSlots.slots[slot][9] = -1;
                        }
                        // Entity slots 0..63 are read as Units and only team 0 counts. The test is
                        // Manhattan distance under 32. For a target at (100,100), a unit at
                        // (120,110) gives 20 + 10 = 30, which ends the task, while one at
                        // (120,112) gives 32 and does not.
                        for (int index = 0; index < 64; index++) {
                            if (WorldScene.entityActive[index] == 1) {
                                final Unit unit = (Unit) WorldScene.entities[index];
                                if (unit.team == 0) {
                                    final int dx = TaskSlots.slots[slot][3] - unit.posX;
                                    final int dy = TaskSlots.slots[slot][4] - unit.posY;
                                    if (Math.abs(dx) + Math.abs(dy) < 32) {
                                        TaskSlots.slots[slot][0] = 0;
                                        TaskSlots.slots[slot][2] = 0;
                                        // -1 in [7] means no marker entity was allocated, so there
                                        // is nothing to remove.
                                        if (TaskSlots.slots[slot][7] != -1) {
                                            final Entity marker = WorldScene.findEntityById(TaskSlots.slots[slot][7]);
                                            WorldScene.removeEntity(marker);
                                        }
                                        // Leaves the unit scan once the slot is cleared, so the
                                        // marker is removed only once.
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // Target task. It ends on any of three events: the confirm action (action type
                    // 4 with that key pressed and no action pending), the tracked entity
                    // disappearing, or the tracked entity dying. The message in [9] is posted
                    // before the blink counter moves, the reverse of the order in cases 1, 3 and
                    // 5, though the result is the same.
                    case 2: {
                        if (TaskSlots.slots[slot][9] >= 0) {
                            if (WorldScene.transitionState == 0) {
                                ListMenu.enqueue(TaskSlots.slots[slot][9], -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            TaskSlots.slots[slot][9] = -1;
                        }
                        ++TaskSlots.slots[slot][5];
                        if (TaskSlots.slots[slot][5] >= 4) {
                            TaskSlots.slots[slot][5] = 0;
                        }
                        boolean b = false;
                        if (CursorController.resolveActionType() == 4 && GameCanvas.isPressed(4112) && !CursorController.actionPending) {
                            b = true;
                        }
                        // A positive [10] is the entity id that addTargetTask found from a tag.
                        // Zero or less means the task only marks the fixed point in [3]/[4] and
                        // only the confirm action can end it.
                        if (TaskSlots.slots[slot][10] > 0) {
                            final Entity target;
                            if ((target = WorldScene.findEntityById(TaskSlots.slots[slot][10])) == null) {
                                b = true;
                            } else {
                                final Entity entity;
                                // Each tick the marker is moved to 16 pixels above the target,
                                // matching the offset used when the marker was placed, so it
                                // follows a moving target.
                                if ((entity = WorldScene.findEntityById(TaskSlots.slots[slot][7])) != null) {
                                    entity.posX = target.posX;
                                    entity.posY = target.posY - 16;
                                }
                                // Death is judged by the entity's state. A unit (state 5) counts
                                // as dead at health 0 or below, and a building (state 6) only
                                // below 0. Other states never end the task here.
                                switch (target.state) {
                                    case 5:
                                        if (((Unit) target).health <= 0) {
                                            b = true;
                                        }
                                        break;
                                    case 6:
                                        if (((Building) target).health < 0) {
                                            b = true;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        if (b) {
                            TaskSlots.slots[slot][0] = 0;
                            TaskSlots.slots[slot][2] = 0;
                            if (TaskSlots.slots[slot][7] != -1) {
                                final Entity marker = WorldScene.findEntityById(TaskSlots.slots[slot][7]);
                                WorldScene.removeEntity(marker);
                            }
                        }
                        break;
                    }
                    // Build task. It ends when the player has more buildings of type [6] than the
                    // baseline count stored in [7] when the task was added.
                    case 3: {
                        Hud.infoShown = true;
                        ++TaskSlots.slots[slot][5];
                        if (TaskSlots.slots[slot][5] >= 4) {
                            TaskSlots.slots[slot][5] = 0;
                        }
                        if (TaskSlots.slots[slot][9] >= 0) {
                            if (WorldScene.transitionState == 0) {
                                ListMenu.enqueue(TaskSlots.slots[slot][9], -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            TaskSlots.slots[slot][9] = -1;
                        }
                        // Second message, posted once when the Hud is on screen 2, sub-state 2,
                        // and its pendingKind equals the wanted type. Like [9], it is dropped
                        // during a transition.
                        if (TaskSlots.slots[slot][10] >= 0 && Hud.screen == 2 && Hud.subState == 2 && Hud.pendingKind == TaskSlots.slots[slot][6]) {
                            if (WorldScene.transitionState == 0) {
                                ListMenu.enqueue(TaskSlots.slots[slot][10], -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            TaskSlots.slots[slot][10] = -1;
                        }
                        int count = 0;
                        // Entity slots 64..159 are read as Buildings. If 2 team-0 buildings of the
                        // type existed when the task began ([7] = 2), the task ends on the first
                        // tick that counts 3.
                        for (int index = 64; index < 160; index++) {
                            final Building building;
                            if (WorldScene.entityActive[index] == 1 && (building = (Building) WorldScene.entities[index]).unitType == TaskSlots.slots[slot][6] && building.team == 0) {
                                ++count;
                            }
                        }
                        if (count > TaskSlots.slots[slot][7]) {
                            TaskSlots.slots[slot][0] = 0;
                            TaskSlots.slots[slot][2] = 0;
                        }
                        break;
                    }
                    // Group task. The counter wraps at 2 instead of 4, and each wrap flips
                    // Hud.showHighlight, so the highlight blinks on and off every two ticks.
                    case 4: {
                        ++TaskSlots.slots[slot][5];
                        if (TaskSlots.slots[slot][5] >= 2) {
                            TaskSlots.slots[slot][5] = 0;
                            Hud.showHighlight = !Hud.showHighlight;
                        }
                        if (TaskSlots.slots[slot][9] >= 0) {
                            if (WorldScene.transitionState == 0) {
                                ListMenu.enqueue(TaskSlots.slots[slot][9], -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            TaskSlots.slots[slot][9] = -1;
                        }
                        // Ends when the scene's selected target equals the id in [8].
                        // showHighlight is forced back to true so the blink is never left in its
                        // off phase.
                        if (WorldScene.selectedTarget == TaskSlots.slots[slot][8]) {
                            TaskSlots.slots[slot][0] = 0;
                            TaskSlots.slots[slot][2] = 0;
                            Hud.showHighlight = true;
                        }
                        break;
                    }
                    // Train task. It works like the build task, but counts units in slots 0..63
                    // and triggers its second message from the unit list.
                    case 5: {
                        Hud.infoShown = true;
                        ++TaskSlots.slots[slot][5];
                        if (TaskSlots.slots[slot][5] >= 4) {
                            TaskSlots.slots[slot][5] = 0;
                        }
                        if (TaskSlots.slots[slot][9] >= 0) {
                            if (WorldScene.transitionState == 0) {
                                ListMenu.enqueue(TaskSlots.slots[slot][9], -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            TaskSlots.slots[slot][9] = -1;
                        }
                        // The second message needs sub-state 1 and the item under tab 1's cursor
                        // to equal the wanted type exactly. The -50 variant that render accepts is
                        // not accepted here.
                        if (TaskSlots.slots[slot][10] >= 0 && Hud.screen == 2 && Hud.subState == 1 && Hud.tabItems[1][Hud.tabCursor[1]] == TaskSlots.slots[slot][6]) {
                            if (WorldScene.transitionState == 0) {
                                ListMenu.enqueue(TaskSlots.slots[slot][10], -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            TaskSlots.slots[slot][10] = -1;
                        }
                        int count = 0;
                        for (int index = 0; index < 64; index++) {
                            final Unit unit;
                            if (WorldScene.entityActive[index] == 1 && (unit = (Unit) WorldScene.entities[index]).unitType == TaskSlots.slots[slot][6] && unit.team == 0) {
                                ++count;
                            }
                        }
                        // Example: with one team-0 unit of type [6] at the start ([7] = 1), the
                        // task ends when a second one exists.
                        if (count > TaskSlots.slots[slot][7]) {
                            TaskSlots.slots[slot][0] = 0;
                            TaskSlots.slots[slot][2] = 0;
                        }
                        break;
                    }
                    // Select task. It ends as soon as any team-0 unit of type [6] is moving, so
                    // there is no baseline count here.
                    case 6: {
                        if (TaskSlots.slots[slot][9] >= 0) {
                            if (WorldScene.transitionState == 0) {
                                ListMenu.enqueue(TaskSlots.slots[slot][9], -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            TaskSlots.slots[slot][9] = -1;
                        }
                        ++TaskSlots.slots[slot][5];
                        if (TaskSlots.slots[slot][5] >= 4) {
                            TaskSlots.slots[slot][5] = 0;
                        }
                        int count = 0;
                        for (int index = 0; index < 64; index++) {
                            final Unit unit;
                            if (WorldScene.entityActive[index] == 1 && (unit = (Unit) WorldScene.entities[index]).unitType == TaskSlots.slots[slot][6] && unit.team == 0 && unit.isMoving) {
                                ++count;
                            }
                        }
                        if (count > 0) {
                            TaskSlots.slots[slot][0] = 0;
                            TaskSlots.slots[slot][2] = 0;
                        }
                        break;
                    }
                    // Power task, with up to three messages. [9] is posted at once. [10] is posted
                    // when the Hud enters sub-state 3 on the wanted action kind. [8] is posted
                    // when it enters sub-state 4.
                    case 7: {
                        ++TaskSlots.slots[slot][5];
                        if (TaskSlots.slots[slot][5] >= 4) {
                            TaskSlots.slots[slot][5] = 0;
                        }
                        if (TaskSlots.slots[slot][9] >= 0) {
                            if (WorldScene.transitionState == 0) {
                                ListMenu.enqueue(TaskSlots.slots[slot][9], -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            TaskSlots.slots[slot][9] = -1;
                        }
                        if (TaskSlots.slots[slot][10] >= 0 && Hud.screen == 2 && Hud.subState == 3 && Hud.actionKind == TaskSlots.slots[slot][6]) {
                            if (WorldScene.transitionState == 0) {
                                ListMenu.enqueue(TaskSlots.slots[slot][10], -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            TaskSlots.slots[slot][10] = -1;
                            // For action kind 4 the slot stays active after the sub-state 3
                            // message, so the sub-state 4 check below can post [8] and end it. Any
                            // other kind ends here.
                            if (Hud.actionKind != 4) {
                                TaskSlots.slots[slot][0] = 0;
                                TaskSlots.slots[slot][2] = 0;
                            }
                        }
                        if (TaskSlots.slots[slot][8] >= 0 && Hud.screen == 2 && Hud.subState == 4 && Hud.actionKind == TaskSlots.slots[slot][6]) {
                            if (WorldScene.transitionState == 0) {
                                ListMenu.enqueue(TaskSlots.slots[slot][8], -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            TaskSlots.slots[slot][8] = -1;
                            TaskSlots.slots[slot][0] = 0;
                            TaskSlots.slots[slot][2] = 0;
                        }
                        break;
                    }
                    // Produce task. [6] holds the producer's entity id and [7] its marker id, both
                    // set by addProduceTask.
                    case 8: {
                        ++TaskSlots.slots[slot][5];
                        if (TaskSlots.slots[slot][5] >= 4) {
                            TaskSlots.slots[slot][5] = 0;
                        }
                        if (TaskSlots.slots[slot][9] >= 0) {
                            if (WorldScene.transitionState == 0) {
                                ListMenu.enqueue(TaskSlots.slots[slot][9], -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                            }
                            TaskSlots.slots[slot][9] = -1;
                        }
                        final Entity producer;
                        // If the producer no longer exists, the marker is removed and the slot is
                        // freed without posting [10].
                        if ((producer = WorldScene.findEntityById(TaskSlots.slots[slot][6])) == null) {
                            WorldScene.removeEntityById(TaskSlots.slots[slot][7]);
                            TaskSlots.slots[slot][0] = 0;
                            TaskSlots.slots[slot][2] = 0;
                        } else if (producer.hasCarried()) {
                            if (TaskSlots.slots[slot][10] >= 0) {
                                if (WorldScene.transitionState == 0) {
                                    ListMenu.enqueue(TaskSlots.slots[slot][10], -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                                }
                                TaskSlots.slots[slot][10] = -1;
                            }
                            WorldScene.removeEntityById(TaskSlots.slots[slot][7]);
                            TaskSlots.slots[slot][0] = 0;
                            TaskSlots.slots[slot][2] = 0;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws the hint for every active slot. It is drawing only, except for case 0, where holding
     * an arrow key writes [7] and so starts tick's counter. World positions become screen
     * positions by subtracting ViewportScroller and adding GameMain.barHeight to y.
     */
    static void render(final GraphicsWrapper graphicsWrapper) {
        for (int slot = 0; slot < 8; slot++) {
            if (TaskSlots.slots[slot][0] == 1) {
                final int type = TaskSlots.slots[slot][1];
                switch (type) {
                    case 0: {
                        // Cursor position in screen space. The four arrows below sit 32 pixels
                        // above, left, right and below it.
                        final int x = 0 + CursorController.cursorX - ViewportScroller.x;
                        final int y = GameMain.barHeight + CursorController.cursorY - ViewportScroller.y;
                        final Sprite sprite = ObjectTable.slots[11];
                        // Each direction key draws its pressed frame when held and its idle frame
                        // otherwise. Holding any of them clears [7].
                        if (GameCanvas.isHeld(513)) {
                            TaskSlots.slots[slot][7] = 0;
                            sprite.draw(32, x, y - 32, 0);
                        } else {
                            sprite.draw(31, x, y - 32, 0);
                        }
                        if (GameCanvas.isHeld(2052)) {
                            TaskSlots.slots[slot][7] = 0;
                            sprite.draw(38, x - 32, y, 0);
                        } else {
                            sprite.draw(37, x - 32, y, 0);
                        }
                        if (GameCanvas.isHeld(8200)) {
                            TaskSlots.slots[slot][7] = 0;
                            sprite.draw(34, x + 32, y, 0);
                        } else {
                            sprite.draw(33, x + 32, y, 0);
                        }
                        if (GameCanvas.isHeld(32770)) {
                            TaskSlots.slots[slot][7] = 0;
                            sprite.draw(36, x, y + 32, 0);
                            // The break ends this case after the last arrow, so the idle frame
                            // below is drawn only when that key is not held.
                            break;
                        }
                        sprite.draw(35, x, y + 32, 0);
                        break;
                    }
                    case 1: {
                        final int dx = TaskSlots.slots[slot][3] - CursorController.cursorX;
                        final int dy = TaskSlots.slots[slot][4] - CursorController.cursorY;
                        // The hint appears only while the cursor is within Manhattan distance 16
                        // of the target and the Hud is on screen 1. Frame 40 shows when [5] is 3,
                        // frame 39 otherwise.
                        if (Math.abs(dx) + Math.abs(dy) < 16) {
                            final Sprite sprite = ObjectTable.slots[11];
                            final int x = 0 + CursorController.cursorX - ViewportScroller.x;
                            final int y = GameMain.barHeight + CursorController.cursorY - ViewportScroller.y;
                            if (Hud.screen == 1) {
                                if (TaskSlots.slots[slot][5] > 2) {
                                    sprite.draw(40, x, y + 24, 0);
                                    break;
                                }
                                sprite.draw(39, x, y + 24, 0);
                            }
                        }
                        break;
                    }
                    case 2: {
                        final int dx = TaskSlots.slots[slot][3] - CursorController.cursorX;
                        final int dy = TaskSlots.slots[slot][4] - CursorController.cursorY;
                        // Same as case 1, with one more condition: the cursor must also resolve to
                        // action type 4, the action that tick treats as confirming this task.
                        if (CursorController.resolveActionType() == 4 && Math.abs(dx) + Math.abs(dy) < 16) {
                            final Sprite sprite = ObjectTable.slots[11];
                            final int x = 0 + CursorController.cursorX - ViewportScroller.x;
                            final int y = GameMain.barHeight + CursorController.cursorY - ViewportScroller.y;
                            if (Hud.screen == 1) {
                                if (TaskSlots.slots[slot][5] > 2) {
                                    sprite.draw(40, x, y + 24, 0);
                                    break;
                                }
                                sprite.draw(39, x, y + 24, 0);
                            }
                        }
                        break;
                    }
                    // On screen 2 this highlights the wanted entry in tab 0's list. On screen 1 it
                    // shows a blinking hint with two text labels at the bottom centre.
                    case 3: {
                        if (Hud.screen == 2) {
                            // Skipped while sub-state 2 or 5 is shown, and when another tab is
                            // open.
                            if (Hud.subState != 2 && Hud.tab == 0 && Hud.subState != 5) {
                                final byte pos = Hud.tabCursor[0];
                                final byte first = Hud.tabScroll[0];
                                final byte[] ids = Hud.tabItems[0];
                                int rowY = 100;
                                final byte last = Hud.tabCounts[0];
                                boolean found = false;
                                // An entry matches if its id equals [6] or equals [6] + 50. Rows
                                // are 39 pixels apart from y = 100, so a cursor at pos 5 with
                                // first = 3 gives 100 + 2 * 39 = 178.
                                if (pos != -1 && (ids[pos] == TaskSlots.slots[slot][6] || ids[pos] - 50 == TaskSlots.slots[slot][6])) {
                                    final int selectedY = 100 + (pos - first) * 39;
                                    found = true;
                                    // The sub-state test here always passes, because the enclosing
                                    // check already excludes sub-states 2 and 5. The blink test
                                    // repeats the one inside drawLeftMarker.
                                    if (TaskSlots.slots[slot][5] > 0 && Hud.subState != 2 && Hud.subState != 5) {
                                        drawLeftMarker(slot, selectedY, graphicsWrapper);
                                    }
                                } else {
                                    // If the cursor is not on the wanted entry, the visible rows
                                    // first .. first+cellSize-1 are scanned, and only the first
                                    // match gets the right-hand box.
                                    for (int row = first; row < first + GameMain.cellSize; row++) {
                                        if ((ids[row] == TaskSlots.slots[slot][6] || ids[row] - 50 == TaskSlots.slots[slot][6]) && !found) {
                                            found = true;
                                            if (TaskSlots.slots[slot][5] > 0 && Hud.subState != 2 && Hud.subState != 5) {
                                                drawRightMarker(slot, rowY, graphicsWrapper);
                                            }
                                        }
                                        rowY += 39;
                                    }
                                }
                                // When the entry is not visible, the wanted id is compared with
                                // the first visible id to point up, and with the first id below
                                // the window to point down. The down case is checked only when
                                // more rows exist past the window.
                                if (!found && TaskSlots.slots[slot][6] < ids[first] && TaskSlots.slots[slot][5] > 0) {
                                    drawTopMarker(slot, graphicsWrapper);
                                }
                                if (!found && first + GameMain.cellSize < last && TaskSlots.slots[slot][6] >= ids[first + GameMain.cellSize] && TaskSlots.slots[slot][5] > 0) {
                                    drawBottomMarker(slot, graphicsWrapper);
                                }
                            }
                            break;
                        }
                        // Screen 1 hint: frame 41 while [5] > 2, else 42, drawn at the bottom
                        // centre. Labels 95 and 107 are loaded into the shared label and drawn at
                        // two heights.
                        if (Hud.screen == 1) {
                            final Sprite sprite = ObjectTable.slots[11];
                            final int frame;
                            if (TaskSlots.slots[slot][5] > 2) {
                                frame = 41;
                            } else {
                                frame = 42;
                            }
                            AppInitializer.useSprite(GameMain.sprites[4]);
                            sprite.draw(frame, GameMain.screenWidth >> 1, GameMain.screenHeight - AppInitializer.lineHeight() - 12, 0);
                            AppInitializer.loadLabel(95, TaskSlots.label);
                            AppInitializer.drawLabel(TaskSlots.label, GameMain.screenWidth >> 1, GameMain.screenHeight - 50 - 12, 33);
                            AppInitializer.loadLabel(107, TaskSlots.label);
                            AppInitializer.drawLabel(TaskSlots.label, GameMain.screenWidth >> 1, GameMain.screenHeight - 12, 33);
                        }
                        break;
                    }
                    // Train hint. Like case 3 but on tab 1, and it also boxes a training option
                    // while sub-state 1 is open.
                    case 5: {
                        if (Hud.screen == 2) {
                            if (Hud.subState != 1 && Hud.subState != 2 && Hud.tab == 1) {
                                final byte pos = Hud.tabCursor[1];
                                final byte first = Hud.tabScroll[1];
                                final byte[] ids = Hud.tabItems[1];
                                int rowY = 100;
                                boolean found = false;
                                // Unlike case 3, a match here calls the marker routines whatever
                                // [5] is, so their own [5] > 0 test is the only blink gate.
                                if (pos != -1 && (ids[pos] == TaskSlots.slots[slot][6] || ids[pos] - 50 == TaskSlots.slots[slot][6])) {
                                    found = true;
                                    drawLeftMarker(slot, 100 + (pos - first) * 39, graphicsWrapper);
                                } else {
                                    for (int row = first; row < first + GameMain.cellSize; row++) {
                                        if ((ids[row] == TaskSlots.slots[slot][6] || ids[row] - 50 == TaskSlots.slots[slot][6]) && !found) {
                                            found = true;
                                            drawRightMarker(slot, rowY, graphicsWrapper);
                                        }
                                        rowY += 39;
                                    }
                                }
                                int wantedRow = 0;
                                // Linear scan for the wanted entry's row index over the tab's item
                                // count. If nothing matches, wantedRow ends equal to tabCounts[1].
                                while (wantedRow < Hud.tabCounts[1] && ids[wantedRow] != TaskSlots.slots[slot][6] && ids[wantedRow] - 50 != TaskSlots.slots[slot][6]) {
                                    wantedRow++;
                                }
                                // Position-based hints: a row above the window draws the top box,
                                // and a row at or past first + cellSize draws the bottom box.
                                if (!found && wantedRow < first && TaskSlots.slots[slot][5] > 0) {
                                    drawTopMarker(slot, graphicsWrapper);
                                }
                                if (!found && wantedRow >= first + GameMain.cellSize && TaskSlots.slots[slot][5] > 0) {
                                    drawBottomMarker(slot, graphicsWrapper);
                                }
                            }
                            if (Hud.subState == 1) {
                                final int option = TaskSlots.slots[slot][8];
                                final int unitType = TaskSlots.slots[slot][6];
                                // Boxes option [8] only when it is positive and the item under the
                                // current tab's cursor is exactly the wanted type.
                                if (option > 0 && unitType == Hud.tabItems[Hud.tab][Hud.tabCursor[Hud.tab]]) {
                                    final byte pos = Hud.tabCursor[Hud.tab];
                                    final byte first = Hud.tabScroll[Hud.tab];
                                    final int hintX = GameMain.hintX;
                                    // Option rows start 8 pixels above the item's row centre and
                                    // are 16 pixels apart. Option 1 uses 100 + (pos - first) * 39
                                    // - 8, and option 2 adds 16.
                                    int optionY = 100 + (pos - first) * 39 - 16 + 8;
                                    int index = 1;
                                    // Only options 1 and 2 can be boxed. Any other [8] value
                                    // leaves the loop without drawing.
                                    while (index < 3) {
                                        if (index == option) {
                                            if (TaskSlots.slots[slot][5] > 0) {
                                                graphicsWrapper.setColor(16776960);
                                                // When Hud.focusIndex is this option, the larger
                                                // 46x20 box is drawn in place of the 36x16 one.
                                                if (Hud.focusIndex == option) {
                                                    graphicsWrapper.drawRect(hintX - 23, optionY - 10, 46, 20);
                                                    break;
                                                }
                                                graphicsWrapper.drawRect(hintX - 18, optionY - 8, 36, 16);
                                            }
                                            break;
                                        }
                                        index++;
                                        optionY += 16;
                                    }
                                }
                            }
                            break;
                        }
                        if (Hud.screen == 1) {
                            final Sprite sprite = ObjectTable.slots[11];
                            final int frame;
                            if (TaskSlots.slots[slot][5] > 2) {
                                frame = 43;
                            } else {
                                frame = 44;
                            }
                            AppInitializer.useSprite(GameMain.sprites[4]);
                            sprite.draw(frame, GameMain.screenWidth >> 1, GameMain.screenHeight - AppInitializer.lineHeight(), 0);
                            AppInitializer.loadLabel(95, TaskSlots.label);
                            AppInitializer.drawLabel(TaskSlots.label, GameMain.screenWidth >> 1, GameMain.screenHeight - 50, 33);
                            AppInitializer.loadLabel(106, TaskSlots.label);
                            AppInitializer.drawLabel(TaskSlots.label, GameMain.screenWidth >> 1, GameMain.screenHeight, 33);
                        }
                        break;
                    }
                    // Select hint. Every idle team-0 unit of the wanted type gets a blinking
                    // marker above it. A cursor hint is added when the cursor's target is such a
                    // unit.
                    case 6: {
                        // Only the low 16 bits of targetId are used as a slot index. The 0..63
                        // range check below keeps the Unit cast to unit slots.
                        final int targetIndex = CursorController.targetId & 0xFFFF;
                        final Sprite markerSprite = ObjectTable.slots[13];
                        for (int index = 0; index < 64; index++) {
                            final Unit unit;
                            if (WorldScene.entityActive[index] == 1 && (unit = (Unit) WorldScene.entities[index]).unitType == TaskSlots.slots[slot][6] && unit.team == 0 && !unit.isMoving) {
                                // Only units that are not moving are marked, matching tick, which
                                // ends the task once one of them moves.
                                final int x = 0 + ((Entity) unit).posX - ViewportScroller.x;
                                final int y = GameMain.barHeight + unit.posY - ViewportScroller.y;
                                if (Hud.screen == 1) {
                                    if (TaskSlots.slots[slot][5] > 2) {
                                        markerSprite.draw(19, x, y - 24, 0);
                                    } else {
                                        markerSprite.draw(20, x, y - 24, 0);
                                    }
                                }
                            }
                        }
                        final Unit target;
                        if (targetIndex >= 0 && targetIndex < 64 && (target = (Unit) WorldScene.findEntityById(CursorController.targetId)) != null && target.unitType == TaskSlots.slots[slot][6]) {
                            final Sprite sprite = ObjectTable.slots[11];
                            final int x = 0 + CursorController.cursorX - ViewportScroller.x;
                            final int y = GameMain.barHeight + CursorController.cursorY - ViewportScroller.y;
                            if (Hud.screen == 1) {
                                if (TaskSlots.slots[slot][5] > 2) {
                                    sprite.draw(40, x, y + 24, 0);
                                    break;
                                }
                                sprite.draw(39, x, y + 24, 0);
                            }
                        }
                        break;
                    }
                    // Power hint on tab 2's list. Its top and bottom scroll boxes compare [6]
                    // directly with the scroll position first, so here [6] is read as a row index,
                    // not found by a scan as in case 5.
                    case 7: {
                        if (Hud.screen == 2) {
                            // Hidden while sub-state 3 or 4 is open, the two sub-states whose
                            // messages tick posts for this task.
                            if (Hud.subState != 3 && Hud.subState != 4 && Hud.tab == 2) {
                                final byte pos = Hud.tabCursor[2];
                                final byte first = Hud.tabScroll[2];
                                final byte[] ids = Hud.tabItems[2];
                                int rowY = 100;
                                boolean found = false;
                                final int unitType = TaskSlots.slots[slot][6];
                                if (pos != -1 && (ids[pos] == TaskSlots.slots[slot][6] || ids[pos] - 50 == TaskSlots.slots[slot][6])) {
                                    final int selectedY = 100 + (pos - first) * 39;
                                    found = true;
                                    drawLeftMarker(slot, selectedY, graphicsWrapper);
                                } else {
                                    for (int row = first; row < first + GameMain.cellSize; row++) {
                                        if ((ids[row] == unitType || ids[row] - 50 == unitType) && !found) {
                                            found = true;
                                            drawRightMarker(slot, rowY, graphicsWrapper);
                                        }
                                        rowY += 39;
                                    }
                                }
                                if (!found && unitType < first && TaskSlots.slots[slot][5] > 0) {
                                    drawTopMarker(slot, graphicsWrapper);
                                }
                                if (!found && unitType >= first + GameMain.cellSize && TaskSlots.slots[slot][5] > 0) {
                                    drawBottomMarker(slot, graphicsWrapper);
                                }
                            }
                            break;
                        }
                        // Screen 1 hint: frame 78 while [5] > 2, else 79, at the bottom centre of
                        // the screen.
                        if (Hud.screen == 1) {
                            final Sprite sprite = ObjectTable.slots[11];
                            if (TaskSlots.slots[slot][5] > 2) {
                                sprite.draw(78, GameMain.screenWidth >> 1, GameMain.screenHeight, 0);
                                break;
                            }
                            sprite.draw(79, GameMain.screenWidth >> 1, GameMain.screenHeight, 0);
                        }
                        break;
                    }
                    case 8: {
                        // Shown only while the cursor targets this producer's id and resolves to
                        // action type 5. The hint sits 11 pixels below the cursor instead of 24.
                        if (CursorController.targetId == TaskSlots.slots[slot][6] && CursorController.resolveActionType() == 5) {
                            final Sprite sprite = ObjectTable.slots[11];
                            final int x = 0 + CursorController.cursorX - ViewportScroller.x;
                            final int y = GameMain.barHeight + CursorController.cursorY - ViewportScroller.y;
                            if (Hud.screen == 1) {
                                if (TaskSlots.slots[slot][5] > 2) {
                                    sprite.draw(40, x, y + 11, 0);
                                    break;
                                }
                                sprite.draw(39, x, y + 11, 0);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Frees every slot whose cancel key equals n, in any state. Because free rows keep key 0, n =
     * 0 also matches all idle rows (clearing them again does nothing) and any task added with key
     * 0.
     */
    static void cancelTasks(final int n) {
        int n2 = 0;
        while (n2 < 8) {
            if (TaskSlots.slots[n2][2] == n) {
                TaskSlots.slots[n2][0] = 0;
                TaskSlots.slots[n2][2] = 0;
                // Marker entities are removed here only for types 1 and 2, the types that tick
                // also cleans up on completion.
                switch (TaskSlots.slots[n2][1]) {
                    case 1:
                    case 2: {
                        if (TaskSlots.slots[n2][7] != -1) {
                            WorldScene.removeEntity(WorldScene.findEntityById(TaskSlots.slots[n2][7]));
                            break;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            ++n2;
        }
    }

    /**
     * Returns the lowest index whose active flag is 0, or -1 when all eight are busy. Each add
     * method then returns without doing anything.
     */
    private static int findFreeSlot() {
        int i = 0;
        int n = -1;
        while (i < 8) {
            if (TaskSlots.slots[i][0] == 0) {
                n = i;
                break;
            }
            ++i;
        }
        return n;
    }

    /**
     * n is the cancel key and n2 the tick limit stored in [6]. Setting [7] = 1 holds the counter
     * until render sees an arrow key held. The cursor controller stays paused until tick finishes
     * this slot.
     */
    static void addCursorTask(final int n, final int n2) {
        if (!GameMain.sfxOn) {
            return;
        }
        final int freeSlot;
        if ((freeSlot = findFreeSlot()) >= 0) {
            TaskSlots.slots[freeSlot][0] = 1;
            TaskSlots.slots[freeSlot][2] = n;
            TaskSlots.slots[freeSlot][1] = 0;
            TaskSlots.slots[freeSlot][5] = 0;
            TaskSlots.slots[freeSlot][6] = n2;
            TaskSlots.slots[freeSlot][7] = 1;
            CursorController.paused = true;
        }
    }

    /**
     * n is the cancel key, (n2, n3) the target point and n4 the message id. A type 2 entity is
     * created there as a marker, and its id goes in [7], or -1 if none could be allocated.
     */
    static void addMoveTask(final int n, final int n2, final int n3, final int n4) {
        if (!GameMain.sfxOn) {
            return;
        }
        final int freeSlot;
        if ((freeSlot = findFreeSlot()) >= 0) {
            TaskSlots.slots[freeSlot][0] = 1;
            TaskSlots.slots[freeSlot][2] = n;
            TaskSlots.slots[freeSlot][1] = 1;
            TaskSlots.slots[freeSlot][5] = 0;
            TaskSlots.slots[freeSlot][3] = n2;
            TaskSlots.slots[freeSlot][4] = n3;
            TaskSlots.slots[freeSlot][9] = n4;
            final Entity allocateEntity;
            if ((allocateEntity = WorldScene.allocateEntity(2)) != null) {
                allocateEntity.setup(n2, n3, 13, 0, 0, 2, -1, 0);
                TaskSlots.slots[freeSlot][7] = allocateEntity.getId();
            } else {
                TaskSlots.slots[freeSlot][7] = -1;
            }
        }
    }

    /**
     * n5 > 0 names a tag whose entity is followed. Its current position replaces (n2, n3), and its
     * entity id replaces the tag in [10]. If no entity has the tag, the claimed row is released at
     * once.
     */
    static void addTargetTask(final int n, final int n2, final int n3, final int n4, final int n5) {
        if (!GameMain.sfxOn) {
            return;
        }
        final int freeSlot;
        if ((freeSlot = findFreeSlot()) >= 0) {
            TaskSlots.slots[freeSlot][0] = 1;
            TaskSlots.slots[freeSlot][2] = n;
            TaskSlots.slots[freeSlot][1] = 2;
            TaskSlots.slots[freeSlot][10] = n5;
            TaskSlots.slots[freeSlot][3] = n2;
            TaskSlots.slots[freeSlot][4] = n3;
            if (n5 > 0) {
                Entity entity;
                if ((entity = WorldScene.findEntityByTag(-1, n5)) == null) {
                    TaskSlots.slots[freeSlot][0] = 0;
                    TaskSlots.slots[freeSlot][2] = 0;
                    // Returns with the row freed but with the type, [10] and position already
                    // written. Those stale values stay until the row is claimed again.
                    return;
                }
                TaskSlots.slots[freeSlot][3] = entity.posX;
                TaskSlots.slots[freeSlot][4] = entity.posY;
                TaskSlots.slots[freeSlot][10] = entity.getId();
            }
            TaskSlots.slots[freeSlot][9] = n4;
            TaskSlots.slots[freeSlot][5] = 0;
            final Entity allocateEntity;
            if ((allocateEntity = WorldScene.allocateEntity(2)) != null) {
                // The marker is placed 16 pixels above the resolved point, the same offset tick
                // keeps when it follows the target.
                allocateEntity.setup(TaskSlots.slots[freeSlot][3], TaskSlots.slots[freeSlot][4] - 16, 14, 6, 0, 4, -1, 0);
                TaskSlots.slots[freeSlot][7] = allocateEntity.getId();
            } else {
                TaskSlots.slots[freeSlot][7] = -1;
            }
        }
    }

    /**
     * n2 is the selection target that ends the task, and n3 the message. [5] is not reset here, so
     * the first highlight flip can come one tick early.
     */
    static void addGroupTask(final int n, final int n2, final int n3) {
        if (!GameMain.sfxOn) {
            return;
        }
        final int freeSlot;
        if ((freeSlot = findFreeSlot()) >= 0) {
            TaskSlots.slots[freeSlot][0] = 1;
            TaskSlots.slots[freeSlot][2] = n;
            TaskSlots.slots[freeSlot][1] = 4;
            TaskSlots.slots[freeSlot][8] = n2;
            TaskSlots.slots[freeSlot][9] = n3;
        }
    }

    /**
     * Records the current number of team-0 buildings of type n2 in [7] as the baseline that tick
     * compares against. It also opens tab 0 and returns screen 2 to sub-state 0 so the list is
     * visible.
     */
    static void addBuildTask(final int n, final int n2, final int n3, final int n4) {
        if (!GameMain.sfxOn) {
            return;
        }
        final int freeSlot;
        if ((freeSlot = findFreeSlot()) >= 0) {
            TaskSlots.slots[freeSlot][0] = 1;
            TaskSlots.slots[freeSlot][2] = n;
            TaskSlots.slots[freeSlot][1] = 3;
            TaskSlots.slots[freeSlot][5] = 0;
            TaskSlots.slots[freeSlot][6] = n2;
            TaskSlots.slots[freeSlot][9] = n3;
            TaskSlots.slots[freeSlot][10] = n4;
            int i = 64;
            int n5 = 0;
            while (i < 160) {
                if (WorldScene.entityActive[i] == 1) {
                    final Building building;
                    if ((building = (Building) WorldScene.entities[i]).unitType == n2) {
                        if (building.team == 0) {
                            ++n5;
                        }
                    }
                }
                ++i;
            }
            TaskSlots.slots[freeSlot][7] = n5;
            Hud.tab = 0;
            if (Hud.screen == 2 && Hud.subState != 0) {
                Hud.setSubState(0);
            }
        }
    }

    /**
     * Same pattern as addBuildTask for units in slots 0..63. n3 is the option to box in [8], and
     * it becomes Hud.focusIndex when positive. Tab 1 is opened, and sub-state 1 or 5 on screen 2
     * is reset to 0.
     */
    static void addTrainTask(final int n, final int n2, final int n3, final int n4, final int n5) {
        if (!GameMain.sfxOn) {
            return;
        }
        final int freeSlot;
        if ((freeSlot = findFreeSlot()) >= 0) {
            TaskSlots.slots[freeSlot][0] = 1;
            TaskSlots.slots[freeSlot][2] = n;
            TaskSlots.slots[freeSlot][1] = 5;
            TaskSlots.slots[freeSlot][5] = 0;
            TaskSlots.slots[freeSlot][6] = n2;
            TaskSlots.slots[freeSlot][8] = n3;
            TaskSlots.slots[freeSlot][9] = n4;
            TaskSlots.slots[freeSlot][10] = n5;
            int i = 0;
            int n6 = 0;
            while (i < 64) {
                if (WorldScene.entityActive[i] == 1) {
                    final Unit unit;
                    if ((unit = (Unit) WorldScene.entities[i]).unitType == n2) {
                        if (unit.team == 0) {
                            ++n6;
                        }
                    }
                }
                ++i;
            }
            TaskSlots.slots[freeSlot][7] = n6;
            Hud.tab = 1;
            if (TaskSlots.slots[freeSlot][8] > 0) {
                Hud.focusIndex = TaskSlots.slots[freeSlot][8];
            }
            if (Hud.screen == 2 && Hud.subState == 1) {
                Hud.setSubState(0);
            }
            if (Hud.screen == 2 && Hud.subState == 5) {
                Hud.setSubState(0);
            }
        }
    }

    /**
     * n2 is the unit type whose movement ends the task, and n3 the message in [9].
     */
    static void addSelectTask(final int n, final int n2, final int n3) {
        if (!GameMain.sfxOn) {
            return;
        }
        final int freeSlot;
        if ((freeSlot = findFreeSlot()) >= 0) {
            TaskSlots.slots[freeSlot][0] = 1;
            TaskSlots.slots[freeSlot][2] = n;
            TaskSlots.slots[freeSlot][1] = 6;
            TaskSlots.slots[freeSlot][5] = 0;
            TaskSlots.slots[freeSlot][6] = n2;
            TaskSlots.slots[freeSlot][9] = n3;
        }
    }

    /**
     * n2 is the action kind, and n3, n4 and n5 the messages for start, sub-state 3 and sub-state
     * 4. Tab 2 is opened, and an open sub-state 3 or 4 is closed so the player must re-enter it.
     */
    static void addPowerTask(final int n, final int n2, final int n3, final int n4, final int n5) {
        if (!GameMain.sfxOn) {
            return;
        }
        final int freeSlot;
        if ((freeSlot = findFreeSlot()) >= 0) {
            TaskSlots.slots[freeSlot][0] = 1;
            TaskSlots.slots[freeSlot][2] = n;
            TaskSlots.slots[freeSlot][1] = 7;
            TaskSlots.slots[freeSlot][5] = 0;
            TaskSlots.slots[freeSlot][6] = n2;
            TaskSlots.slots[freeSlot][9] = n3;
            TaskSlots.slots[freeSlot][10] = n4;
            TaskSlots.slots[freeSlot][8] = n5;
            Hud.tab = 2;
            if (Hud.screen == 2 && (Hud.subState == 3 || Hud.subState == 4)) {
                Hud.setSubState(0);
            }
        }
    }

    /**
     * The producer is looked up by tag n2 before anything is written. If none exists, the method
     * returns and leaves the free row untouched.
     */
    static void addProduceTask(final int n, final int n2, final int n3, final int n4) {
        if (!GameMain.sfxOn) {
            return;
        }
        final int freeSlot;
        if ((freeSlot = findFreeSlot()) >= 0) {
            final Entity entity;
            if ((entity = WorldScene.findEntityByTag(-1, n2)) == null) {
                return;
            }
            TaskSlots.slots[freeSlot][0] = 1;
            TaskSlots.slots[freeSlot][2] = n;
            TaskSlots.slots[freeSlot][1] = 8;
            TaskSlots.slots[freeSlot][5] = 0;
            TaskSlots.slots[freeSlot][6] = entity.getId();
            TaskSlots.slots[freeSlot][9] = n3;
            TaskSlots.slots[freeSlot][10] = n4;
            final Entity allocateEntity;
            if ((allocateEntity = WorldScene.allocateEntity(2)) != null) {
                final int[] computeBounds = entity.computeBounds();
                // Addition binds tighter than the shift, so x is the average of bounds elements 0
                // and 2. Bounds 40 and 80 give x = 60, with y taken from element 1.
                allocateEntity.setup(computeBounds[0] + computeBounds[2] >> 1, computeBounds[1], 13, 1, 0, 5, -1, 0);
                TaskSlots.slots[freeSlot][7] = allocateEntity.getId();
            } else {
                TaskSlots.slots[freeSlot][7] = -1;
            }
        }
    }

    /**
     * Draws a 42x39 box, one row's 39-pixel pitch high, 29 pixels left of sidePanelX, for the row
     * whose centre y is n2. It draws only while the slot's blink counter is above 0.
     */
    private static void drawLeftMarker(final int n, final int n2, final GraphicsWrapper graphicsWrapper) {
        if (TaskSlots.slots[n][5] > 0) {
            graphicsWrapper.setColor(16776960);
            graphicsWrapper.drawRect(GameMain.sidePanelX - 29, n2 - 21, 42, 39);
        }
    }

    /**
     * Same box and blink rule as drawLeftMarker, moved 13 pixels right, used when the match is a
     * visible row other than the cursor's.
     */
    private static void drawRightMarker(final int n, final int n2, final GraphicsWrapper graphicsWrapper) {
        if (TaskSlots.slots[n][5] > 0) {
            graphicsWrapper.setColor(16776960);
            graphicsWrapper.drawRect(GameMain.sidePanelX - 16, n2 - 21, 42, 39);
        }
    }

    /**
     * Small 28x8 box at the fixed height 71, used to point at an entry scrolled off the top of the
     * list.
     */
    private static void drawTopMarker(final int n, final GraphicsWrapper graphicsWrapper) {
        if (TaskSlots.slots[n][5] > 0) {
            graphicsWrapper.setColor(16776960);
            graphicsWrapper.drawRect(GameMain.sidePanelX - 11, 71, 28, 8);
        }
    }

    /**
     * Counterpart of drawTopMarker, drawn at GameMain.gridRight used as a y coordinate, for an
     * entry below the visible rows.
     */
    private static void drawBottomMarker(final int n, final GraphicsWrapper graphicsWrapper) {
        if (TaskSlots.slots[n][5] > 0) {
            graphicsWrapper.setColor(16776960);
            graphicsWrapper.drawRect(GameMain.sidePanelX - 11, GameMain.gridRight, 28, 8);
        }
    }
}
