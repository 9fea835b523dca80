package unnamed;

// Level trigger zones, waypoints and AI spawn points (filled by
// WorldScene.loadRegion, arrays allocated by GameMain), plus the zone
// occupancy of units and the zone actions.
final class Triggers {
    // 18 ints per zone: [0..3] x1, y1, x2, y2 (px, x2/y2 exclusive); [4] id;
    // [5] mode: 0 = stopped, 1 = player units (team 0), 2 = enemy units
    // (team 1), 3 = any team (script ops 126 test it, 142 set it);
    // [6] 1 while the zone is occupied after firing (re-arms when empty);
    // [7] action (see fire); [8], [9] s8 offset in cells (action 3);
    // [10] target script id; [11] fires left, 0 = unlimited (the zone stops,
    // mode 0, after its last fire); [12..16] arg1, arg3..arg6; [17] arg2.
    static int[] zones;
    static int zoneCount;

    // 5 shorts per waypoint: id, x, y, next id, wait.
    static short[] points;
    static int pointCount;

    // 5 shorts per spawn point: id, x, y, kind, cooldown (frames). A spot is
    // taken while the building the AI put on it stands (Building.spawnRef is
    // the spot's offset); its cooldown runs once the building has gone.
    static short[] spawns;
    static int spawnCount;

    // Occupancy per unit slot (0..63): bit z set = inside zone z, with the
    // unit's id and team when it was counted.
    private static final int SLOTS = 64;
    private static int[] memberMask = new int[SLOTS];
    private static int[] memberId = new int[SLOTS];
    private static byte[] memberTeam = new byte[SLOTS];

    private Triggers() {
    }

    // Offset of the waypoint with this id, or -1.
    static int findIndex(int id) {
        for (int i = 0; i < pointCount; i++) {
            if (points[i * 5] == id) {
                return i * 5;
            }
        }
        return -1;
    }

    // Offset of the free spawn point of this kind nearest (x, y), only idle
    // ones (cooldown 0) when idleOnly; -1 if none.
    static int findSlot(int kind, int x, int y, boolean idleOnly) {
        int best = -1;
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < spawnCount; i++) {
            int o = i * 5;
            if (spawns[o + 3] != kind || (idleOnly && spawns[o + 4] != 0) || isTaken(o)) {
                continue;
            }
            int d = Math.abs(spawns[o + 1] - x) + Math.abs(spawns[o + 2] - y);
            if (d < bestDist) {
                bestDist = d;
                best = o;
            }
        }
        return best;
    }

    // Updates the zones the unit counts in, from its current position; a
    // unit with health <= 0 is in no zone. The old position is not needed
    // (the last counted state is kept per slot), so repeated calls are safe.
    static void notifyMove(Unit u, int oldX, int oldY) {
        int slot = u.idLow;
        if (slot < 0 || slot >= SLOTS) {
            return;
        }
        int mask = 0;
        if (u.health > 0) {
            mask = zonesAt(u.posX, u.posY);
        }
        memberMask[slot] = mask;
        memberId[slot] = u.getId();
        memberTeam[slot] = u.team;
    }

    // Bit mask of the zones containing (x, y).
    private static int zonesAt(int x, int y) {
        int mask = 0;
        for (int i = 0; i < zoneCount && i < 32; i++) {
            int o = i * 18;
            if (x >= zones[o] && y >= zones[o + 1] && x < zones[o + 2] && y < zones[o + 3]) {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    // Number of live units of team (-1 = any) counted in zone index z.
    static int countIn(int z, int team) {
        int n = 0;
        for (int s = 0; s < SLOTS; s++) {
            if ((memberMask[s] & 1 << z) != 0 && isCurrent(s) && (team < 0 || memberTeam[s] == team)) {
                n++;
            }
        }
        return n;
    }

    // A slot's record is valid while that same unit is still active.
    private static boolean isCurrent(int s) {
        Entity e;
        if (WorldScene.entityActive == null || WorldScene.entityActive[s] != 1
                || (e = WorldScene.entities[s]) == null || e.getId() != memberId[s]) {
            memberMask[s] = 0;
            return false;
        }
        return true;
    }

    // A building stands on the spot at offset o.
    static boolean isTaken(int o) {
        for (int i = 64; i < 160; i++) {
            if (WorldScene.entityActive[i] == 1 && ((Building) WorldScene.entities[i]).spawnRef == o) {
                return true;
            }
        }
        return false;
    }

    // Per frame: spawn point cooldowns, of the spots whose building has gone.
    static void update() {
        for (int i = 0; i < spawnCount; i++) {
            int o = i * 5 + 4;
            if (spawns[o] > 0 && !isTaken(o - 4)) {
                spawns[o]--;
            }
        }
    }

    // Per frame after the entities moved: fires each running zone once when
    // units of its team enter it; it re-arms when they have all left.
    static void check() {
        for (int i = 0; i < zoneCount && i < 32; i++) {
            int o = i * 18;
            int mode = zones[o + 5];
            if (mode < 1 || mode > 3) {
                continue;
            }
            int team = mode == 3 ? -1 : mode - 1;
            int count = countIn(i, team);
            if (count == 0) {
                zones[o + 6] = 0;
                continue;
            }
            if (zones[o + 6] != 0) {
                continue;
            }
            zones[o + 6] = 1;
            fire(i, team);
            if (zones[o + 11] > 0 && --zones[o + 11] == 0) {
                zones[o + 5] = 0;
            }
        }
    }

    // Zone actions ([7]): 0 none (occupancy only); 1 start script [10] with
    // (arg1, arg2, arg3, arg4); 2 start script [10] with (tag, team, x, y)
    // of the first unit inside; 3 move every unit of the zone's team inside
    // by the offset ([8], [9]) in 8-px cells (to the nearest free cell).
    private static void fire(int z, int team) {
        int o = z * 18;
        int action = zones[o + 7];
        if ((action == 1 || action == 2) && ScriptEngine.slots == null) {
            return; // no mission scripts loaded
        }
        switch (action) {
            case 1:
                ScriptEngine.startScript(zones[o + 10], zones[o + 12], zones[o + 17], zones[o + 13], zones[o + 14]);
                break;
            case 2:
                for (int s = 0; s < SLOTS; s++) {
                    if ((memberMask[s] & 1 << z) != 0 && isCurrent(s) && (team < 0 || memberTeam[s] == team)) {
                        Entity e = WorldScene.entities[s];
                        ScriptEngine.startScript(zones[o + 10], e.tick, memberTeam[s], e.posX, e.posY);
                        break;
                    }
                }
                break;
            case 3:
                for (int s = 0; s < SLOTS; s++) {
                    if ((memberMask[s] & 1 << z) != 0 && isCurrent(s) && (team < 0 || memberTeam[s] == team)) {
                        Unit u = (Unit) WorldScene.entities[s];
                        int cx = (u.posX >> 3) + zones[o + 8];
                        int cy = (u.posY >> 3) + zones[o + 9];
                        if (MapInfo.findFreeCell(cx, cy, 4)) {
                            // setPosition updates the occupancy
                            u.setPosition((MapInfo.foundX << 3) + 4, (MapInfo.foundY << 3) + 4);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
