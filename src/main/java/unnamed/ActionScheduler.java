/*
 * Keeps 64 action slots, one per unit group, each a four-int row, and moves team-1 groups with
 * them. tick is called periodically. It lowers cooldowns on every call and runs the group logic on
 * every eighth call. That logic redirects idle units near hit allies when regroupPending is set,
 * then sends each group whose idle members match its member count on to its next waypoint in
 * Triggers.points. moveGroup sends each chosen member to the target plus a shrunk offset from the
 * group centre, and it records the slot as moving toward that waypoint.
 */
package unnamed;

/**
 * Group movement orders and the periodic tick that advances unit groups
 * along their waypoint chains.
 */
public final class ActionScheduler {
    /**
     * Counts calls since the last dispatch; it is reset by the dispatch and by resetSlots.
     */
    private static int tickCount;
    /**
     * Each row holds the member count in column 0 and a moving flag of 1 in column 1. Column 2
     * counts idle members seen in the current dispatch, and column 3 holds the waypoint id.
     */
    public static int[][] slots;
    public static int selectedSlot;
    public static boolean regroupPending;
    public static boolean autoSpawnEnabled;
    public static int[] cooldowns;

    /** Reset all action slot data. */
    static void resetSlots() {
        // Needs slots allocated with at least 64 rows of four entries; -1 in column 3 means no
        // waypoint.
        for (int i = 0; i < 64; i++) {
            slots[i][0] = 0;
            slots[i][1] = 0;
            slots[i][2] = 0;
            slots[i][3] = -1;
        }
        tickCount = 0;
        selectedSlot = -1;
    }

    /** Counts down cooldowns on every call; the group order dispatch runs on every eighth call. */
    static void tick() {
        tickCount++;

        // Cooldowns pause while canSpawnUnit(0) fails or Hud.screen is 4 or more.
        for (int i = 0; i < 6; i++)
            if (cooldowns[i] > 0 && WorldScene.canSpawnUnit(0) && Hud.screen < 4)
                cooldowns[i]--;

        // The count reaches 8 on every eighth call and is reset to 0 at the end of the dispatch.
        if (tickCount < 8) return;

        // Counters restart so column 2 counts only idle members found in this pass.
        for (int i = 0; i < 64; i++)
            if (slots[i][0] > 0 && slots[i][2] > 0)
                slots[i][2] = 0;

        if (regroupPending) {
            Building missileRef = null;
            Unit hitUnit = null;

            // Indexes 0–63 are cast to Unit and 64–159 to Building. Flags are cleared whether or
            // not the unit qualifies, and the last qualifying entity wins.
            for (int i = 0; i < 64; i++) {
                if (WorldScene.entityActive[i] != 1) continue;
                Unit unit = (Unit) WorldScene.entities[i];
                if (unit.team == 1 && unit.underAttack) {
                    // The stat table has 28 entries per unit type, and entry 11 must be above -1.
                    int base = unit.unitType * 28;
                    if (WorldScene.unitStatTable[base + 11] > -1) {
                        hitUnit = unit;
                    }
                    unit.underAttack = false;
                }
            }
            for (int i = 64; i < 160; i++) {
                if (WorldScene.entityActive[i] != 1) continue;
                Building m = (Building) WorldScene.entities[i];
                if (m.team == 1 && m.wasHit) {
                    if (WorldScene.getStatValue(m.veteranLevel, m.unitType, 11) > -1) {
                        missileRef = m;
                    }
                    m.wasHit = false;
                }
            }

            // Targets the midpoint between the hit building and the first team-0 unit aimed at it.
            // A building at (200,100) and an attacker at (300,140) give (250,120).
            if (missileRef != null) {
                int carrierId = missileRef.getId();
                int x = 0;
                int y = 0;
                for (int k = 0; k < 64; k++) {
                    if (WorldScene.entityActive[k] == 1) {
                        Unit unit = (Unit) WorldScene.entities[k];
                        if (unit.team == 0 && unit.targetId == carrierId) {
                            x = (unit.posX + missileRef.posX) >> 1;
                            y = (unit.posY + missileRef.posY) >> 1;
                            break;
                        }
                    }
                }
                // A zero coordinate is taken to mean no attacker was found.
                if (x != 0 && y != 0) {
                    for (int k = 0; k < 64; k++) {
                        if (WorldScene.entityActive[k] != 1) continue;
                        Unit unit = (Unit) WorldScene.entities[k];
                        if (unit.team != 1 || unit.orderType != 1 || unit.targetId >= 0
                                || (unit.flags & 0x4000) != 0 || unit.lockedTarget != -1) continue;
                        int dx = unit.posX - missileRef.posX;
                        int dy = unit.posY - missileRef.posY;
                        // Idle team-1 units within Manhattan distance 360 leave their group for
                        // slot 63, which keeps the member counts consistent. Slot 63 then moves
                        // with order filter 1.
                        if (Math.abs(dx) + Math.abs(dy) < 360) {
                            if (unit.group > 0 && slots[unit.group][0] > 0) {
                                slots[unit.group][0]--;
                            }
                            slots[63][0]++;
                            unit.group = 63;
                        }
                    }
                    moveGroup(63, -1, x, y, 1);
                }
            }

            if (hitUnit != null) {
                int carrierId = hitUnit.getId();
                // The order target is the attacker itself, or the target that attacker has locked.
                int order = -1;
                int x = 0;
                int y = 0;
                for (int k = 0; k < 64; k++) {
                    if (WorldScene.entityActive[k] == 1) {
                        Unit unit = (Unit) WorldScene.entities[k];
                        if (unit.team == 0 && unit.targetId == carrierId) {
                            if (unit.lockedTarget == -1) {
                                order = unit.getId();
                            } else {
                                order = unit.lockedTarget;
                            }
                            x = unit.posX;
                            y = unit.posY;
                            break;
                        }
                    }
                }
                if (x != 0 && y != 0) {
                    for (int k = 0; k < 64; k++) {
                        if (WorldScene.entityActive[k] != 1) continue;
                        Unit unit = (Unit) WorldScene.entities[k];
                        if (unit.team != 1 || unit.orderType != 1 || unit.targetId >= 0
                                || unit.lockedTarget != -1) continue;
                        int dx = unit.posX - hitUnit.posX;
                        int dy = unit.posY - hitUnit.posY;
                        // Only the first idle team-1 unit within distance 180 gets order 3.
                        if (Math.abs(dx) + Math.abs(dy) < 180) {
                            unit.setOrder(3, order, x, y);
                            unit.pathVisible = false;
                            break;
                        }
                    }
                }
            }
        }

        for (int i = 0; i < 64; i++) {
            if (WorldScene.entityActive[i] != 1) continue;
            Unit u = (Unit) WorldScene.entities[i];
            if (u.group <= 0 || u.team != 1) continue;
            // For a group of 3 where all members are idle, the third increment brings column 2 to
            // 3, which equals the count, so the group advances.
            if (slots[u.group][0] <= 0 || slots[u.group][1] != 1) continue;
            if (u.orderType != 1 || u.targetId >= 0) continue;
            slots[u.group][2]++;
            if (slots[u.group][2] < slots[u.group][0]) continue;
            if (slots[u.group][3] > 0) {
                // A Triggers.points row holds x at row+1, y at row+2 and the next waypoint id at
                // row+3. A missing row or a next id of 0 or less ends the route by clearing the
                // moving flag.
                int row = Triggers.findIndex(slots[u.group][3]);
                if (row != -1) {
                    short nextTarget = Triggers.points[row + 3];
                    if (nextTarget > 0) {
                        int nextRow = Triggers.findIndex(nextTarget);
                        if (nextRow != -1) {
                            moveGroup(u.group, nextTarget,
                                    Triggers.points[nextRow + 1],
                                    Triggers.points[nextRow + 2], -1);
                            u.pathVisible = false;
                        } else {
                            slots[u.group][1] = 0;
                        }
                    } else {
                        slots[u.group][1] = 0;
                    }
                } else {
                    slots[u.group][1] = 0;
                }
            } else {
                slots[u.group][1] = 0;
            }
        }

        // Steps the selected script slot only when its entry 2 equals 4.
        if (selectedSlot >= 0 && autoSpawnEnabled && ScriptEngine.slots[selectedSlot] != null
                && ScriptEngine.slots[selectedSlot][2] == 4) {
            ScriptEngine.step(selectedSlot);
        }

        tickCount = 0;
    }

    /**
     * Issues a move order with spread offsets for a group of units that share the same
     * action slot. Optionally filters by order type.
     */
    static void moveGroup(int slot, int itemId, int x, int y, int orderFilter) {
        // Slot 0 or below means the unit has no group.
        if (slot <= 0) return;

        // Coordinates from a found waypoint replace the given x and y; otherwise the given values
        // stay.
        if (itemId > 0) {
            int row = Triggers.findIndex(itemId);
            if (row != -1) {
                x = Triggers.points[row + 1];
                y = Triggers.points[row + 2];
            }
        }
        // Must run before the loop, which reads WorldScene.centerX and centerY as the group
        // centre.
        WorldScene.computeGroupCenter(slot, 1);

        for (int i = 0; i < 64; i++) {
            if (WorldScene.entityActive[i] != 1) continue;
            Unit u = (Unit) WorldScene.entities[i];
            if (u.group != slot || u.team != 1) continue;
            if ((u.flags & 0x400) != 0 || u.lockedTarget != -1) continue;
            if (orderFilter >= 0 && u.orderType != orderFilter) continue;

            int dx = u.posX - WorldScene.centerX;
            int dy = u.posY - WorldScene.centerY;

            // Halves the offset until its Manhattan length is 64 or less. For example, (100,-60)
            // becomes (50,-30) and then (25,-15).
            while (Math.abs(dx) + Math.abs(dy) > 64) {
                dx >>= 1;
                dy >>= 1;
            }

            u.setOrder(2, -1, dx + x, dy + y);
            // Runs only when a member is ordered, so a group with no eligible members keeps its
            // old state.
            slots[u.group][1] = 1;
            slots[u.group][3] = itemId;
        }
    }
}
