/*
 * Keeps one level's world as static state and drives it: a pool of 416 entity slots split into
 * units (0–63), buildings (64–159) and other objects (160–415), per-owner counters, cooldowns,
 * trigger records, tile draw commands chained per 64-pixel bucket, and lookup tables read from
 * packed resources. loadRegion builds a level over successive calls: it parses the region's stream
 * at step 0, loads object sheets over steps 1 to 8, and starts scripts, camera and actions at step
 * 9. update then advances all systems each frame, and draw merges depth-sorted tile commands with
 * depth-sorted entities before overlaying fog from per-tile reveal bits. createEntities and
 * loadTables must run before any load, and resetSession must allocate the counter and cooldown
 * arrays before resetWorld or loadRegion use them.
 */
package unnamed;

import java.io.IOException;

public final class WorldScene {
    /**
     * Indexed by region 0 to 18; each entry names the packed stream that loadRegion step 0 parses
     * for tile objects, entities, trigger records and lights. The two arrays below are indexed the
     * same way and feed MapInfo.loadTiles and MapInfo.loadLayer.
     */
    private static short[] regionObjectIds = {154, 157, 175, 160, 163, 166, 169, 172, 178, 181, 184, 187, 190, 193, 196, 199, 202, 205, 208};
    private static short[] regionTileIds = {152, 155, 173, 158, 161, 164, 167, 170, 176, 179, 182, 185, 188, 191, 194, 197, 200, 203, 206};
    private static short[] regionCellIds = {153, 156, 174, 159, 162, 165, 168, 171, 177, 180, 183, 186, 189, 192, 195, 198, 201, 204, 207};
    /**
     * Stays -1 until step 9 of loadRegion records the loaded region, and is set back to -1 when
     * step 0 gets a region outside 0–18. finishRegion uses it as a bit index into the progress
     * masks.
     */
    public static int currentRegion = -1;
    /**
     * Each holds 0 or 1 for the running level, taken from skill table columns 0 and 1 or from the
     * forced values. sideA picks the collision map set in spawnBuilding and the frame of object
     * slot 11; sideB picks the objective script variant at step 9.
     */
    static int sideA;
    static int sideB;
    /**
     * Read only when forcedSides is set; a value of 2 makes loadRegion roll 0 or 1, any other
     * value is copied as is.
     */
    public static int forcedSideA;
    public static int forcedSideB;
    /**
     * When set, loadRegion takes sides from the forced values, reloads scripts at step 1 and
     * overwrites building veteran levels. Power casts report use to GameMenu2, and finishRegion
     * applies a separate reward rule.
     */
    public static boolean forcedSides;
    /**
     * When set, step 9 starts no objective script slot, update lets key 256 restart the message
     * script once owner 1 has no type-5 entities left, and destroyBuildings does nothing.
     */
    public static boolean skipCollision;
    /**
     * Per-level caps, counts, timers and session limits; loadRegion zeroes the counts and caps and
     * reads the limits from skill table columns 2 to 7. Among the methods here, only canSpawnUnit
     * reads the caps and counts.
     */
    static int unitCapA;
    static int unitCountA;
    static int timerLimitA;
    static int sessionCountA;
    static int sessionLimitA;
    static int sessionCountB;
    static int sessionLimitB;
    static int unitCapB;
    static int unitCountB;
    static int timerLimitB;
    static int sessionCountC;
    static int timerLimitC;
    static int sessionCountD;
    static int timerLimitD;
    /**
     * Masks with 0xffff, so a negative short from the skill table (columns 13 to 15) becomes a
     * 16-bit positive mask.
     */
    public static int hiddenStructures;
    public static int hiddenUnits;
    public static int hiddenPowers;
    /**
     * Group whose units are selected: 0 for none, or 1 and 2, the groups that can hold a leader in
     * targetSlots.
     */
    static int selectedTarget;
    /**
     * Leader handle per group, -1 when the group has none. Entries 1 and 2 are used; every writer
     * here skips group 0 and -1.
     */
    private static int[] targetSlots = new int[3];
    /**
     * Adds the difference between successive GameCanvas.nowMillis readings; lastFrameNanos holds
     * the previous reading.
     */
    static int elapsedMs;
    private static long lastFrameNanos;
    /**
     * Counts only unpaused ticks since the last load.
     */
    static int frameCounter;
    /**
     * Nonzero freezes music, entity updates, cooldowns and frameCounter. HUD, triggers, scripts
     * and scrolling keep running.
     */
    static int pausedFlag = 0;
    /**
     * Ten counters cleared per world; computeRatings derives entries 8 and 9 from entries 4 to 7.
     */
    public static int[] statCounters = new int[10];
    /**
     * Reward bits newly earned this session, set together with the same bits in
     * GameMain.bestTotal; getActiveFlags reports them.
     */
    public static int dirtyFlags = 0;
    public static boolean canTransition = false;
    /**
     * 0 means idle; update handles 1 as fading out, 2 as running the simulation loop without
     * drawing, and 3 as fading back in.
     */
    public static int transitionState = 0;
    public static boolean transitionPending = false;
    /**
     * Fixed pool filled once by createEntities; a slot is in use only while its entityActive byte
     * is 1, and the object stays in place when freed.
     */
    static Entity[] entities;
    static byte[] entityActive;
    /**
     * 84 counters: 3 owners times 28 per owner. Offsets 0–14 count type 5 by kind, 15–24 type 6 by
     * kind, and 25–27 type 13 by kind.
     */
    private static int[] bucketCounts;
    /**
     * Three sides of ten slots; each positive value drops by one per unpaused tick.
     */
    public static short[][] cooldowns;
    /**
     * Five-byte records: packed flags, x within the bucket, y within the bucket, sheet and frame.
     * tileCommandCount is the byte offset of the next free record.
     */
    static byte[] tileCommands = null;
    /**
     * The first 2×bucketTotal shorts hold a head and tail link per bucket. After them come
     * two-short links (next link, command offset), with tileLinkCount as the next free link.
     */
    private static short[] tileLinkHeads = null;
    private static int tileLinkCount = 0;
    static int tileCommandCount = 0;
    /**
     * Counts tile and entity records parsed; nothing here resets it.
     */
    private static int processedCount = 0;
    /**
     * Inclusive bucket range set by setVisibleBuckets and walked by collectTileCommands.
     */
    private static int minTileX;
    private static int minTileY;
    private static int maxTileX;
    private static int maxTileY;
    /**
     * Scratch pair for up to 320 entries, sorted together by Background.sort. draw and
     * drawBackgroundTiles use it for tile commands, beginTeleport for candidate units; each resets
     * sortCount before use.
     */
    private static int[] sortKeys = new int[320];
    private static int[] sortValues = new int[320];
    private static int sortCount = 0;
    /**
     * Scratch pair for the entities drawn this frame, sorted by the same depth key as tile
     * commands so the two lists can be merged.
     */
    private static int[] screenSortKeys = new int[320];
    private static int[] screenSortValues = new int[320];
    private static int screenCount = 0;
    /**
     * Filled by loadTables. Row widths as read by the getters: 20 for both stat tables, 8 for
     * levelTable, 28 for unitStatTable, 11 for equipTable and 17 for skillTable.
     */
    static short[] statTableB;
    static short[] statTableA;
    private static byte[] levelTable;
    static short[] unitStatTable;
    static byte[] animTable;
    static byte[] animFrameTable;
    private static short[] equipTable;
    private static short[] skillTable;
    /**
     * Output of loadSpriteOffset and loadEffectOffset, read by callers right after the call.
     */
    static int spriteX;
    static int spriteY;
    /**
     * Four shorts per collision map (offsetX, offsetY, width, height), for the 23 maps read by
     * loadCollisionMaps.
     */
    static short[] mapSizes = new short[92];
    private static byte[][] collisionMaps = new byte[23][];
    /**
     * tileSpriteData maps fog neighbour masks to quarter-tile picks in tileSprite; both are read
     * in loadTables.
     */
    private static byte[] tileSpriteData;
    private static GameImage tileSprite;
    /**
     * Output of computeGroupCenter; -1 when no unit matched.
     */
    static int centerX;
    static int centerY;
    /**
     * Number of units flagged by beginTeleport.
     */
    private static int selectedCount = 0;
    /**
     * Teleport progress: 0 after beginTeleport, 1 while waiting at the origin after
     * setTeleportTarget, and 2 while waiting after arrival. updateTeleport acts only while
     * moveActive is set.
     */
    static int movePhase = 0;
    private static int moveDelay = 0;
    private static int moveTargetX = 0;
    private static int moveTargetY = 0;
    private static boolean moveActive = false;

    /**
     * Starts a play session by allocating the bucket counters and cooldown arrays that resetWorld
     * and loadRegion later clear in place, and by clearing the transition flags. The
     * selectedTarget written here is replaced with 0 by loadRegion step 0.
     */
    static void resetSession() {
        MapInfo.reset();
        selectedTarget = 1;
        dirtyFlags = 0;
        bucketCounts = new int[84];
        cooldowns = new short[3][10];
        canTransition = false;
        transitionState = 0;
        transitionPending = false;
    }

    /**
     * Empties every shared world system before a level is parsed; loadRegion step 0 calls it
     * first. Setting tileCount to 0 lets light records refill from slot 0, so only the slots the
     * loader can never fill are set to defaults below.
     */
    static void resetWorld() {
        LevelData.tileCount = 0;
        LevelData.baseAmbientColor = 39398550;
        LevelData.ambientColor = 39398550;
        // Offset 504 is record 72 at seven shorts each; records 72 to 287 lie past the 72 that
        // case 102 can fill. Each gets 6 in field 1 and zeros in fields 0 and 2 to 5, and field 6
        // is left as it was.
        int offset = 504;
        for (int i = 72; i < 288; i++) {
            LevelData.levelData[offset] = 0;
            LevelData.levelData[offset + 1] = 6;
            LevelData.levelData[offset + 2] = 0;
            LevelData.levelData[offset + 3] = 0;
            LevelData.levelData[offset + 4] = 0;
            LevelData.levelData[offset + 5] = 0;
            offset += 7;
        }
        ActionScheduler.resetSlots();
        for (int side = 0; side < 3; side++) {
            for (int slot = 0; slot < 10; slot++) {
                cooldowns[side][slot] = 0;
            }
        }
        for (int i = 0; i < 10; i++) {
            statCounters[i] = 0;
        }
        MapInfo.resetTiles();
        MapInfo.resetLayers();
        Background.reset();
        Hud.reset();
        // Units and buildings are released only when active, but slots 160 to 415 are reset
        // whether active or not.
        for (int i = 0; i < 64; i++) {
            if (entityActive[i] == 1) {
                entityActive[i] = 0;
                Unit unit = (Unit) entities[i];
                unit.release();
            }
        }
        for (int i = 64; i < 160; i++) {
            if (entityActive[i] == 1) {
                entityActive[i] = 0;
                Building building = (Building) entities[i];
                building.release();
            }
        }
        for (int i = 160; i < 416; i++) {
            entityActive[i] = 0;
            entities[i].reset();
        }
        // Only the records in use are restored to their defaults (zeros, -1 placeholders, 1 in
        // fields 5 and 11) before each count returns to 0, so the loader writes from index 0
        // again.
        int zoneOffset = 0;
        for (int i = 0; i < Triggers.zoneCount; i++) {
            Triggers.zones[zoneOffset] = 0;
            Triggers.zones[zoneOffset + 1] = 0;
            Triggers.zones[zoneOffset + 2] = 0;
            Triggers.zones[zoneOffset + 3] = 0;
            Triggers.zones[zoneOffset + 4] = 0;
            Triggers.zones[zoneOffset + 5] = 1;
            Triggers.zones[zoneOffset + 6] = 0;
            Triggers.zones[zoneOffset + 7] = 0;
            Triggers.zones[zoneOffset + 8] = -1;
            Triggers.zones[zoneOffset + 9] = -1;
            Triggers.zones[zoneOffset + 10] = -1;
            Triggers.zones[zoneOffset + 11] = 1;
            Triggers.zones[zoneOffset + 12] = -1;
            Triggers.zones[zoneOffset + 13] = -1;
            Triggers.zones[zoneOffset + 14] = -1;
            Triggers.zones[zoneOffset + 15] = -1;
            Triggers.zones[zoneOffset + 16] = -1;
            Triggers.zones[zoneOffset + 17] = -1;
            zoneOffset += 18;
        }
        Triggers.zoneCount = 0;
        int pointOffset = 0;
        for (int i = 0; i < Triggers.pointCount; i++) {
            Triggers.points[pointOffset] = -1;
            Triggers.points[pointOffset + 1] = -1;
            Triggers.points[pointOffset + 2] = -1;
            Triggers.points[pointOffset + 3] = -1;
            Triggers.points[pointOffset + 4] = 0;
            pointOffset += 5;
        }
        Triggers.pointCount = 0;
        int spawnOffset = 0;
        for (int i = 0; i < Triggers.spawnCount; i++) {
            Triggers.spawns[spawnOffset] = -1;
            Triggers.spawns[spawnOffset + 1] = -1;
            Triggers.spawns[spawnOffset + 2] = -1;
            Triggers.spawns[spawnOffset + 3] = -1;
            Triggers.spawns[spawnOffset + 4] = 0;
            spawnOffset += 5;
        }
        Triggers.spawnCount = 0;
        ScriptEngine.clearStates();
        TaskSlots.resetSlots();
        Background.clearFlash();
    }

    /**
     * Counts every positive cooldown down by one; values at 0 or below stay unchanged.
     */
    private static void tickCooldowns() {
        for (int side = 0; side < 3; side++) {
            for (int slot = 0; slot < 10; slot++) {
                if (cooldowns[side][slot] > 0) {
                    cooldowns[side][slot]--;
                }
            }
        }
    }

    /**
     * Builds a region over repeated calls with rising step. Step 0 resets and parses the level
     * stream, steps 1 to 8 each load one part of ObjectTable and advance GameMain.stage, and step
     * 9 starts actions, scripts and the camera and sets stage 10. The transition flags are cleared
     * on every call. Steps 0 to 8 return early, so the random animation offsets at the end are
     * applied only for step 9 and above.
     */
    static void loadRegion(int region, int step) {
        System.gc();
        canTransition = false;
        transitionState = 0;
        transitionPending = false;
        if (step == 0) {
            if (region >= 0 && region < 19) {
                // Restarts the frame clock so the first update does not add the time spent loading
                // to elapsedMs.
                lastFrameNanos = GameCanvas.nowMillis();
                elapsedMs = 0;
                frameCounter = 0;
                resetWorld();
                GameMain.clearCheat(2);
                GameMain.clearCheat(1);
                GameMain.clearCheat(4);
                MapInfo.loadTiles(regionTileIds[region]);
                MapInfo.loadLayer(regionCellIds[region]);
                if (forcedSides) {
                    // a forced value of 2 picks a side at random
                    if (forcedSideA == 2) {
                        if (Background.random() % 2 == 0) {
                            sideA = 0;
                        } else {
                            sideA = 1;
                        }
                    } else {
                        sideA = forcedSideA;
                    }
                    if (forcedSideB == 2) {
                        if (Background.random() % 2 == 0) {
                            sideB = 0;
                        } else {
                            sideB = 1;
                        }
                    } else {
                        sideB = forcedSideB;
                    }
                } else {
                    // Without forcing, both sides come from the skill table row of the region,
                    // columns 0 and 1.
                    sideA = skillValue(region, 0);
                    sideB = skillValue(region, 1);
                }
                selectedTarget = 0;
                Hud.screen = 1;
                // Clears all 84 counters and the three leader slots before entities are read,
                // because spawning entities during the parse may count into them.
                for (int i = 0; i < 84; i++) {
                    bucketCounts[i] = 0;
                }
                for (int i = 0; i < 3; i++) {
                    targetSlots[i] = -1;
                }
                unitCapA = 0;
                unitCountA = 0;
                unitCapB = 0;
                unitCountB = 0;
                timerLimitA = skillValue(region, 2);
                timerLimitB = skillValue(region, 3);
                sessionCountA = 0;
                sessionCountB = 0;
                sessionCountC = 0;
                sessionCountD = 0;
                sessionLimitA = skillValue(region, 4);
                timerLimitC = skillValue(region, 5);
                sessionLimitB = skillValue(region, 6);
                timerLimitD = skillValue(region, 7);
                hiddenStructures = skillValue(region, 13) & 0xffff;
                hiddenUnits = skillValue(region, 14) & 0xffff;
                hiddenPowers = skillValue(region, 15) & 0xffff;
                Hud.resetTabs();
                Markers.reset();
                short levelId = regionObjectIds[region];
                try {
                    // The link array holds 2×bucketTotal head and tail shorts, then room for
                    // bucketTotal+1000 links of two shorts. For example, 80 buckets give 2320
                    // shorts, with heads at 0–159 and the first link at 160. Filling with -1 marks
                    // every bucket empty.
                    int bucketTotal = MapInfo.bucketColumns * MapInfo.bucketRows;
                    // Old arrays are dropped and collected before the new ones are allocated, so
                    // both copies are never held at once.
                    tileCommands = null;
                    tileLinkHeads = null;
                    System.gc();
                    // 5000 bytes hold 1000 five-byte tile commands.
                    tileCommands = new byte[5000];
                    Background.fill(tileLinkHeads = new short[(bucketTotal << 1) + 1000 << 1], (short) -1);
                    tileCommandCount = 0;
                    tileLinkCount = bucketTotal << 1;
                    PackedResourceStream in = null;
                    try {
                        in = new PackedResourceStream(levelId);
                        while (in.available() > 0) {
                            // Types 0, 8 and 9 become tile commands; every other type is handled
                            // by the switch below.
                            int type = in.read() & 0xff;
                            if (type == 0 || type == 8 || type == 9) {
                                // Type 0 is a plain tile: one short is skipped, then x, y, sheet,
                                // frame, flags and layer are read. Layers 0 to 2 get flag 0x40,
                                // which makes drawBackgroundTiles draw the tile and draw skip it.
                                if (type == 0) {
                                    in.readShort();
                                    short x = in.readShort();
                                    short y = in.readShort();
                                    int sheet = in.read();
                                    int frame = in.read();
                                    int flags = in.read() & 0xff;
                                    int layer;
                                    if ((layer = in.read() & 0xff) <= 2) {
                                        flags |= 0x40;
                                    }
                                    addTileCommand(x, y, sheet, frame, flags, layer);
                                } else {
                                    // Types 8 and 9 become entities that also leave a tile
                                    // command. Its sheet and frame bytes hold the high and low
                                    // byte of the entity slot, and flag 0x80 makes drawTileCommand
                                    // draw the entity. For example, slot 300 gives high 1, low 44.
                                    Entity entity;
                                    (entity = allocateEntity(type)).readFrom(in);
                                    short index;
                                    int high = (index = entity.idLow) >> 8 & 0xff;
                                    int low = index & 0xff;
                                    int flags = 128;
                                    // Entity flag 0x1000 keeps the entity out of the sorted entity
                                    // pass in draw, which skips flags 0x3000; it is drawn only
                                    // through its tile command.
                                    entity.flags |= 0x1000;
                                    // Entities on layers 0 to 2 in state 0, 8 or 9 also get 0x2000
                                    // and tile flags 192 (0x80 plus 0x40), so they are drawn with
                                    // the static background instead of in draw.
                                    if (entity.phase <= 2 && (entity.state == 0 || entity.state == 8 || entity.state == 9)) {
                                        entity.flags |= 0x2000;
                                        flags = 192;
                                    }
                                    addTileCommand(entity.posX, entity.posY, high, low, flags, entity.phase);
                                }
                                processedCount++;
                                continue;
                            }
                            switch (type) {
                                // Point record of five shorts. The fields are always read, even
                                // past the 96-record limit, so the stream stays aligned for the
                                // next record.
                                case 4: {
                                    short id = in.readShort();
                                    short x = in.readShort();
                                    short y = in.readShort();
                                    short param = in.readShort();
                                    short extra = in.readShort();
                                    if (Triggers.pointCount < 96) {
                                        int offset = Triggers.pointCount * 5;
                                        Triggers.points[offset] = id;
                                        Triggers.points[offset + 1] = x;
                                        Triggers.points[offset + 2] = y;
                                        Triggers.points[offset + 3] = param;
                                        Triggers.points[offset + 4] = extra;
                                        Triggers.pointCount++;
                                    }
                                    continue;
                                }
                                // Spawn record: three shorts and a one-byte kind, with field 4
                                // starting at 0. At most 32 are kept.
                                case 12: {
                                    short id = in.readShort();
                                    short x = in.readShort();
                                    short y = in.readShort();
                                    short kind = (short) in.read();
                                    if (Triggers.spawnCount < 32) {
                                        int offset = Triggers.spawnCount * 5;
                                        Triggers.spawns[offset] = id;
                                        Triggers.spawns[offset + 1] = x;
                                        Triggers.spawns[offset + 2] = y;
                                        Triggers.spawns[offset + 3] = kind;
                                        Triggers.spawns[offset + 4] = 0;
                                        Triggers.spawnCount++;
                                    }
                                    continue;
                                }
                                // One short is skipped before the scroll start and two after it;
                                // the last short is the ambient colour.
                                case 101: {
                                    in.readShort();
                                    LevelData.scrollX = in.readShort();
                                    LevelData.scrollY = in.readShort();
                                    in.readShort();
                                    in.readShort();
                                    // For example, colour 0x7FFF has 31 in every 5-bit field; each
                                    // becomes 248, giving 248<<18 | 248<<9 | 248.
                                    short color;
                                    // 15-bit colour expanded into three 9-bit channels
                                    LevelData.ambientColor = LevelData.baseAmbientColor = ((color = in.readShort()) >> 10 & 0x1f) << 3 << 18
                                            | (color >> 5 & 0x1f) << 3 << 9 | (color & 0x1f) << 3;
                                    continue;
                                }
                                // Light record: x, y, z, a skipped short, radius, then red, green,
                                // blue, intensity and falloff bytes. At most 72 are kept, stored
                                // as x, radius, y, z, colour index, intensity and falloff.
                                case 102: {
                                    short x = in.readShort();
                                    short y = in.readShort();
                                    short z = in.readShort();
                                    in.readShort();
                                    short radius = in.readShort();
                                    int red = in.read() & 0xff;
                                    int green = in.read() & 0xff;
                                    int blue = in.read() & 0xff;
                                    int intensity = in.read() & 0xff;
                                    int falloff = in.read() & 0xff;
                                    if (LevelData.tileCount < 72) {
                                        int color = red << 16 | green << 8 | blue;
                                        int slot;
                                        // Distinct light colours are shared in
                                        // LevelData.indexTable, with rowStride counting them; a
                                        // new colour is appended only while fewer than 24 are
                                        // stored.
                                        for (slot = 0; slot < LevelData.rowStride && LevelData.indexTable[slot] != color; slot++) {}
                                        if (slot == LevelData.rowStride && LevelData.rowStride < 24) {
                                            LevelData.indexTable[slot] = color;
                                            LevelData.rowStride++;
                                        }
                                        int found;
                                        // The second search finds the stored index; when the table
                                        // was full and the colour is new, the light falls back to
                                        // index 0.
                                        for (found = 0; found < LevelData.rowStride && LevelData.indexTable[found] != color; found++) {}
                                        int colorIndex;
                                        if (found == LevelData.rowStride) {
                                            colorIndex = 0;
                                        } else {
                                            colorIndex = found;
                                        }
                                        int offset = LevelData.tileCount * 7;
                                        LevelData.levelData[offset] = (short) x;
                                        LevelData.levelData[offset + 1] = (short) radius;
                                        LevelData.levelData[offset + 2] = (short) y;
                                        LevelData.levelData[offset + 3] = (short) z;
                                        LevelData.levelData[offset + 4] = (short) colorIndex;
                                        LevelData.levelData[offset + 5] = (short) intensity;
                                        LevelData.levelData[offset + 6] = (short) falloff;
                                        LevelData.tileCount++;
                                    }
                                    continue;
                                }
                                // Zone record. The rectangle is stored as corners (x, y) and
                                // (x+width, y+height), the offsets as signed bytes, and field 6
                                // starts at 0. The six arguments are stored in the order arg1,
                                // arg3, arg4, arg5, arg6, arg2. At most 32 are kept.
                                case 108: {
                                    short id = in.readShort();
                                    short x = in.readShort();
                                    short y = in.readShort();
                                    short width = in.readShort();
                                    short height = in.readShort();
                                    int mode = in.read();
                                    int action = in.read();
                                    byte offsetX = (byte) in.read();
                                    byte offsetY = (byte) in.read();
                                    short target = in.readShort();
                                    int repeat = in.read();
                                    short arg1 = in.readShort();
                                    short arg2 = in.readShort();
                                    short arg3 = in.readShort();
                                    short arg4 = in.readShort();
                                    short arg5 = in.readShort();
                                    short arg6 = in.readShort();
                                    if (Triggers.zoneCount < 32) {
                                        int offset = Triggers.zoneCount * 18;
                                        Triggers.zones[offset] = x;
                                        Triggers.zones[offset + 1] = y;
                                        Triggers.zones[offset + 2] = x + width;
                                        Triggers.zones[offset + 3] = y + height;
                                        Triggers.zones[offset + 4] = id;
                                        Triggers.zones[offset + 5] = mode;
                                        Triggers.zones[offset + 6] = 0;
                                        Triggers.zones[offset + 7] = action;
                                        Triggers.zones[offset + 8] = offsetX;
                                        Triggers.zones[offset + 9] = offsetY;
                                        Triggers.zones[offset + 10] = target;
                                        Triggers.zones[offset + 11] = repeat;
                                        Triggers.zones[offset + 12] = arg1;
                                        Triggers.zones[offset + 13] = arg3;
                                        Triggers.zones[offset + 14] = arg4;
                                        Triggers.zones[offset + 15] = arg5;
                                        Triggers.zones[offset + 16] = arg6;
                                        Triggers.zones[offset + 17] = arg2;
                                        Triggers.zoneCount++;
                                    }
                                    continue;
                                }
                                case 116:
                                    Markers.read(in);
                                    continue;
                                // Any other type becomes an entity of that type that reads its own
                                // fields from the stream.
                                default: {
                                    Entity entity = allocateEntity(type);
                                    entity.readFrom(in);
                                    continue;
                                }
                            }
                        }
                    } catch (Exception e) {}
                    // Reached when the loop ends or after an exception inside it, which the empty
                    // catch absorbs, so whatever was parsed so far is kept.
                    in.close();
                    PackedResourceStream.closeCached();
                    System.gc();
                } catch (Exception e) {}
                // Repeated outside the inner block so cached resources are closed and memory
                // reclaimed even when the outer block failed.
                PackedResourceStream.closeCached();
                System.gc();
                // With forced sides, each team's buildings take that side's value as veteran
                // level, overriding what the stream gave them.
                if (forcedSides) {
                    for (int i = 64; i < 160; i++) {
                        if (entityActive[i] == 1) {
                            Building building;
                            if ((building = (Building) entities[i]).team == 0) {
                                building.veteranLevel = (byte) sideA;
                            }
                            if (building.team == 1) {
                                building.veteranLevel = (byte) sideB;
                            }
                        }
                    }
                }
                // Every active entity prepares its action once the whole stream is read, so it can
                // see entities placed later in the stream.
                for (int i = 0; i < 416; i++) {
                    if (entityActive[i] == 1) {
                        entities[i].prepareAction();
                    }
                }
                GameMain.stage = 1;
                ObjectTable.updateSlots();
                Markers.markSlots();
                return;
            }
            currentRegion = -1;
            return;
        }
        // With forced sides, the scripts are released and reloaded once, at step 1.
        if (step == 1 && forcedSides) {
            ScriptEngine.release();
            ScriptEngine.init(currentRegion);
            ScriptEngine.loadScripts(currentRegion);
        }
        // Steps 1 to 8 each load one more part of ObjectTable and advance GameMain.stage, which
        // the caller presumably uses to pick the next step.
        if (step <= 8) {
            ObjectTable.loadLevel();
            GameMain.stage++;
            return;
        }
        // Final step: starts every active entity's action and resets the scheduler, scroller and
        // cursor. It then starts the region's script from skill column 8.
        if (step == 9) {
            ObjectTable.slots[11].setFrame(sideA);
            for (int i = 0; i < 416; i++) {
                if (entityActive[i] == 1) {
                    entities[i].startAction();
                }
            }
            ActionScheduler.regroupPending = true;
            ActionScheduler.autoSpawnEnabled = true;
            ViewportScroller.resetSpeed();
            CursorController.reset();
            ViewportScroller.setMode(0);
            ScriptEngine.startScript(skillValue(region, 8), 0, 0, 0, 0);
            // The objective script comes from skill column 9. With forced sides a roll picks a
            // variant: sideB 0 adds 0 or 1, and otherwise 2 or 3. For example, 40 with sideB 1 and
            // an even roll becomes 42.
            int objective = skillValue(region, 9);
            if (!skipCollision) {
                if (forcedSides) {
                    int roll = Background.random();
                    if (sideB == 0) {
                        if (roll % 2 != 0) {
                            objective++;
                        }
                    } else if (roll % 2 == 0) {
                        objective += 2;
                    } else {
                        objective += 3;
                    }
                }
                int rallyId;
                // A negative objective leaves no rally slot (-1). Otherwise a script slot is
                // allocated, its field 2 is set to 4, and the slot index becomes
                // ActionScheduler.selectedSlot.
                if (objective < 0) {
                    rallyId = -1;
                } else {
                    int index = ScriptEngine.allocSlot(objective, ScriptEngine.findScript(objective), 0, 0, 0, 0);
                    ScriptEngine.slots[index][2] = 4;
                    rallyId = index;
                }
                ActionScheduler.selectedSlot = rallyId;
            }
            // currentRegion takes the new region only here, after loading is complete.
            currentRegion = region;
            MapInfo.redrawPending = true;
            // A palette entry is built for each stored light colour (at most 24), then four fixed
            // colours fill entries 24 to 27.
            for (int i = 0; i < LevelData.rowStride; i++) {
                LevelData.buildPalette(i, LevelData.indexTable[i] >> 16 & 0xff, LevelData.indexTable[i] >> 8 & 0xff, LevelData.indexTable[i] & 0xff);
            }
            LevelData.indexTable[24] = 65280;
            LevelData.buildPalette(24, LevelData.indexTable[24] >> 16 & 0xff, LevelData.indexTable[24] >> 8 & 0xff, LevelData.indexTable[24] & 0xff);
            LevelData.indexTable[25] = 13421823;
            LevelData.buildPalette(25, LevelData.indexTable[25] >> 16 & 0xff, LevelData.indexTable[25] >> 8 & 0xff, LevelData.indexTable[25] & 0xff);
            LevelData.indexTable[26] = 16746496;
            LevelData.buildPalette(26, LevelData.indexTable[26] >> 16 & 0xff, LevelData.indexTable[26] >> 8 & 0xff, LevelData.indexTable[26] & 0xff);
            LevelData.indexTable[27] = 16746496;
            LevelData.buildPalette(27, LevelData.indexTable[27] >> 16 & 0xff, LevelData.indexTable[27] >> 8 & 0xff, LevelData.indexTable[27] & 0xff);
            // Selects group 1 if it has a leader, else group 2; with neither, selectedTarget stays
            // 0 from step 0.
            if (getTargetSlot(1) != -1) {
                selectedTarget = 1;
            } else if (getTargetSlot(2) != -1) {
                selectedTarget = 2;
            }
            Entity leader;
            if ((leader = findEntityById(getTargetSlot(selectedTarget))) != null) {
                // center the view on the selected group's leader
                int cameraX = leader.posX - (GameMain.playWidth >> 1);
                int cameraY = leader.posY - (GameMain.playHeight >> 1);
                // The camera is clamped to the map. For example, a leader at x 50 with playWidth
                // 240 gives -70, which becomes 0.
                if (cameraX < 0) {
                    cameraX = 0;
                }
                if (cameraX > MapInfo.pixelWidth - GameMain.playWidth) {
                    cameraX = MapInfo.pixelWidth - GameMain.playWidth;
                }
                if (cameraY < 0) {
                    cameraY = 0;
                }
                if (cameraY > MapInfo.pixelHeight - GameMain.playHeight) {
                    cameraY = MapInfo.pixelHeight - GameMain.playHeight;
                }
                ViewportScroller.setTarget(cameraX, cameraY);
                ViewportScroller.x = cameraX;
                ViewportScroller.y = cameraY;
                int offsetX = CursorController.cursorX - cameraX;
                int offsetY = CursorController.cursorY - cameraY;
                CursorController.cursorX = ViewportScroller.x + offsetX;
                CursorController.cursorY = ViewportScroller.y + offsetY;
                CursorController.clamp();
                GameCanvas.clearKeys(1);
            }
            GameMain.stage = 10;
        }
        // Hud.animPhase becomes 1 when owner 0 has at least one type-6 entity of kind 8, and 4
        // otherwise.
        if (getBucket(6, 8, 0) > 0) {
            Hud.animPhase = 1;
        } else {
            Hud.animPhase = 4;
        }
        // Gives every animated non-unit a random start frame within its sheet's frame count, so
        // animations do not all start on the same frame.
        for (int i = 64; i < 416; i++) {
            Sprite sheet;
            if (entityActive[i] == 1 && entities[i].animSet > 0
                    && (sheet = ObjectTable.slots[entities[i].animSet]).frameCount(entities[i].animFrame) > 0) {
                entities[i].animStep = (short) Background.nextInt(sheet.frameCount(entities[i].animFrame));
            }
        }
        System.gc();
    }

    /**
     * Drives the music state in GameMain and does nothing while the bar slides or a fade runs.
     * countdownC other than 21 jumps to full volume and 21, stamps both countdowns and sets
     * failedFlag. When completedFlag is set with countdownB at 0, the countdownB timer restarts.
     * Once 18 ticks have passed since countdownB, sound 30 starts looping if music is on.
     * Otherwise, while failedFlag holds, countdownA is refreshed, which postpones the 37-tick
     * timeout in updateMusic.
     */
    public static void startBattleMusic() {
        if (Hud.barSlide > 0) {
            return;
        }
        if (Background.fadeLevel > 0) {
            return;
        }
        if (GameMain.countdownC != 21) {
            GameMain.devicePlayer.setVolume(100);
            GameMain.countdownA = GameMain.tickCount;
            GameMain.countdownB = GameMain.tickCount;
            GameMain.failedFlag = true;
            GameMain.completedFlag = false;
            GameMain.countdownC = 21;
            return;
        }
        if (GameMain.completedFlag && GameMain.countdownB == 0) {
            GameMain.countdownB = GameMain.tickCount;
            GameMain.failedFlag = false;
            GameMain.completedFlag = false;
            return;
        }
        if (GameMain.countdownB > 0 && GameMain.tickCount - GameMain.countdownB >= 18) {
            GameMain.failedFlag = true;
            GameMain.completedFlag = false;
            GameMain.countdownA = GameMain.tickCount;
            if (GameMain.musicOn) {
                GameMain.devicePlayer.stop();
                GameMain.devicePlayer.setLoopCount2(-1);
                GameMain.devicePlayer.play(30);
            }
            GameMain.countdownB = 0;
            return;
        }
        if (GameMain.failedFlag) {
            GameMain.countdownA = GameMain.tickCount;
        }
    }

    /**
     * Runs once per unpaused tick when music is on: it detects combat, lets startBattleMusic
     * react, then steps the volume ramp kept in GameMain.countdownC.
     */
    static void updateMusic() {
        if (Hud.barSlide > 0) {
            return;
        }
        if (Background.fadeLevel > 0) {
            return;
        }
        boolean inCombat = false;
        // Combat means any active unit has a target, or any object is in state 110, 111, 115 or
        // 106, the types that castStrike, castBlast, castStorm and castOrbitalStrike allocate.
        for (int i = 0; i < 64; i++) {
            if (entityActive[i] == 1 && ((Unit) entities[i]).targetId != -1) {
                inCombat = true;
                break;
            }
        }
        if (!inCombat) {
            for (int i = 160; i < 416; i++) {
                if (entityActive[i] == 1 && (entities[i].state == 110 || entities[i].state == 111 || entities[i].state == 115
                        || entities[i].state == 106)) {
                    inCombat = true;
                    break;
                }
            }
        }
        if (inCombat) {
            startBattleMusic();
        }
        // Positive countdownC values 1 to 20 ramp the volume up by 5 per tick (1 gives 5, 20 gives
        // 100) until 21. Values -20 to -1 ramp it down from 100 to 5 until 0. At 21 the ramp
        // holds.
        if (GameMain.countdownC != 0 && (GameMain.countdownC < 0 || GameMain.countdownC == 21 || !GameMain.failedFlag)) {
            if (GameMain.countdownC != 21) {
                GameMain.devicePlayer.setVolume(5 * (GameMain.countdownC < 0 ? -GameMain.countdownC : GameMain.countdownC));
                GameMain.countdownC++;
                return;
            }
            if (GameMain.failedFlag) {
                // With failedFlag, more than 37 ticks since countdownA without combat starts the
                // fade-out from -20.
                if (GameMain.tickCount - GameMain.countdownA > 37 && !inCombat) {
                    GameMain.countdownC = -20;
                    return;
                }
            } else {
                if (inCombat) {
                    startBattleMusic();
                    return;
                }
                // Without failedFlag, exactly 18 ticks after countdownB marks completedFlag and
                // clears countdownB, which startBattleMusic checks.
                if (GameMain.tickCount - GameMain.countdownB == 18) {
                    GameMain.completedFlag = true;
                    GameMain.countdownB = 0;
                }
            }
            return;
        }
        // Reached at countdownC 0, or with failedFlag set during a ramp up: the volume drops to 0,
        // sound 29 loops if music is on, and the ramp restarts at 1.
        GameMain.devicePlayer.setVolume(0);
        GameMain.failedFlag = false;
        GameMain.completedFlag = true;
        GameMain.countdownA = 0;
        GameMain.devicePlayer.stop();
        if (GameMain.musicOn) {
            GameMain.devicePlayer.setLoopCount2(-1);
            GameMain.devicePlayer.play(29);
        }
        GameMain.countdownC++;
    }

    /**
     * Advances the world by one frame. While a transition runs, the states are handled here
     * instead of the normal frame.
     */
    static void update() {
        if (transitionState > 0) {
            switch (transitionState) {
                case 1:
                    // State 1 fades out; on reaching fadeMax, the next call enters state 2.
                    Background.stepFade();
                    if (Background.fadeLevel >= Background.fadeMax) {
                        transitionState = 2;
                        return;
                    }
                    break;
                case 2:
                    // State 2 runs the whole simulation in a loop without returning or drawing
                    // (draw skips state 2) until a trigger or script changes transitionState. An
                    // exception only ends that iteration.
                    while (transitionState == 2) {
                        try {
                            long now = GameCanvas.nowMillis();
                            elapsedMs = (int) (elapsedMs + (now - lastFrameNanos));
                            lastFrameNanos = now;
                            Hud.update();
                            TaskSlots.tick();
                            Triggers.update();
                            ActionScheduler.tick();
                            ViewportScroller.update();
                            if (pausedFlag == 0) {
                                updateEntities();
                                tickCooldowns();
                                frameCounter++;
                            }
                            Triggers.check();
                            ScriptEngine.stepAll();
                            // Once the state has changed, the map is refreshed and a fade is
                            // started for the way back.
                            if (transitionState != 2) {
                                MapInfo.updateTiles();
                                MapInfo.updateScroll();
                                Background.startFade(false, 20, true);
                            }
                            Markers.update();
                            updateTeleport();
                            Background.stepFlash();
                        } catch (Exception e) {}
                    }
                    break;
                case 3:
                    // State 3 fades in and returns to normal frames once fadeLevel reaches 0.
                    Background.stepFade();
                    if (Background.fadeLevel <= 0) {
                        transitionState = 0;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // With skipCollision, key 256 restarts the message script from skill column 9 (+1 when
        // sideB is 1), but only when owner 1 has no type-5 entity of kinds 0 to 14. Stopping first
        // keeps it from running twice.
        if (skipCollision && GameCanvas.isPressed(256)) {
            int remaining = 0;
            for (int i = 0; i < 15; i++) {
                remaining += getBucket(5, i, 1);
            }
            if (remaining == 0) {
                int message = skillValue(currentRegion, 9);
                if (sideB == 1) {
                    message++;
                }
                ScriptEngine.stopScriptsFor(message);
                ScriptEngine.startScript(message, 0, 0, 0, 0);
            }
        }
        long now = GameCanvas.nowMillis();
        elapsedMs = (int) (elapsedMs + (now - lastFrameNanos));
        lastFrameNanos = now;
        // Triggers.check runs after entities have moved, so it tests this frame's positions. Any
        // exception skips the rest of the frame.
        try {
            Hud.update();
            TaskSlots.tick();
            ActionScheduler.tick();
            Triggers.update();
            ViewportScroller.update();
            if (pausedFlag == 0) {
                if (GameMain.musicOn) {
                    updateMusic();
                }
                updateEntities();
                tickCooldowns();
                frameCounter++;
            }
            Triggers.check();
            ScriptEngine.stepAll();
            MapInfo.updateTiles();
            MapInfo.updateScroll();
            Markers.update();
            updateTeleport();
            Background.stepFlash();
            Background.stepFade();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Walks units, then buildings, then other objects in slot order; an entity freed by an earlier
     * update is skipped because its active byte is already 0.
     */
    private static void updateEntities() {
        for (int i = 0; i < 416; i++) {
            if (entityActive[i] == 1) {
                entities[i].update();
            }
        }
    }

    /**
     * Draws one frame: the map, then tile commands and entities merged in depth order, unit
     * labels, fog, hover overlay, HUD and fade. Nothing is drawn while a map redraw is pending or
     * the transition loop runs. Any exception ends the frame quietly.
     */
    static void draw(GraphicsWrapper g) {
        if (MapInfo.redrawPending) {
            return;
        }
        if (transitionState == 2) {
            return;
        }
        try {
            MapInfo.draw(g);
            // Clips to the play area below the top bar, so world drawing cannot cover the bar.
            g.setClip(0, GameMain.barHeight, GameMain.playWidth, GameMain.playHeight);
            Sprite.beginFrame(g);
            setVisibleBuckets(ViewportScroller.x, ViewportScroller.y, GameMain.playWidth, GameMain.playHeight);
            sortCount = 0;
            collectTileCommands(false);
            Background.sort(sortKeys, sortValues, sortCount - 1);
            screenCount = 0;
            // The entity rectangle uses the same margins as setVisibleBuckets (70 left, 53 top, 93
            // right, 100 bottom), so sprites reaching into view from just outside are included.
            Background.buildRect(Background.viewRect, ViewportScroller.x - 70, ViewportScroller.y - 53, GameMain.playWidth + 70 + 93, GameMain.playHeight + 53 + 100);
            for (int i = 0; i < 416; i++) {
                Entity entity;
                if (entityActive[i] == 1 && ((entity = entities[i]).flags & 0x3000) == 0 && Background.inBounds(Background.viewRect, entity.posX, entity.posY)) {
                    // sort key: layer, then y, then x
                    int key = (entity.phase & 7) << 24 | (entity.posY & 0xfff) << 12 | entity.posX & 0xfff;
                    screenSortKeys[screenCount] = key;
                    screenSortValues[screenCount] = i;
                    screenCount++;
                }
            }
            Background.sort(screenSortKeys, screenSortValues, screenCount - 1);
            int tileIndex = 0;
            int entityIndex = 0;
            boolean shadowsDrawn = false;
            // merge the sorted tile and entity lists
            while (sortCount > 0 && screenCount > 0) {
                // On equal keys the entity is drawn before the tile.
                if (sortKeys[tileIndex] < screenSortKeys[entityIndex]) {
                    drawTileCommand(g, sortValues[tileIndex], true);
                    tileIndex++;
                    sortCount--;
                    continue;
                }
                // All unit shadows are drawn once, just before the first unit, so every shadow
                // lies beneath every unit.
                if (!shadowsDrawn && entities[screenSortValues[entityIndex]].state == 5) {
                    for (int i = 0; i < 64; i++) {
                        Entity entity;
                        if (entityActive[i] == 1 && (entity = entities[i]).state == 5) {
                            ((Unit) entity).drawShadow();
                        }
                    }
                    shadowsDrawn = true;
                }
                entities[screenSortValues[entityIndex]].draw(g);
                entityIndex++;
                screenCount--;
            }
            while (sortCount > 0) {
                drawTileCommand(g, sortValues[tileIndex], true);
                tileIndex++;
                sortCount--;
            }
            while (screenCount > 0) {
                if (!shadowsDrawn && entities[screenSortValues[entityIndex]].state == 5) {
                    for (int i = 0; i < 64; i++) {
                        Entity entity;
                        if (entityActive[i] == 1 && (entity = entities[i]).state == 5) {
                            ((Unit) entity).drawShadow();
                        }
                    }
                    shadowsDrawn = true;
                }
                entities[screenSortValues[entityIndex]].draw(g);
                entityIndex++;
                screenCount--;
            }
            // Unit labels come after all sprites, so nothing covers them; they are drawn only when
            // order lines are on.
            for (int i = 0; i < 64; i++) {
                Entity entity;
                if (entityActive[i] == 1 && (entity = entities[i]).state == 5 && GameMain.orderLinesOn) {
                    ((Unit) entity).drawLabels(g);
                }
            }
            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            Background.drawFlash(g);
            // Fog works on 32-pixel tiles; the second byte of each tile's two-byte tileFlags entry
            // carries reveal bit 8.
            if (GameMain.fogEnabled) {
                int firstColumn = ViewportScroller.x / 32;
                int firstRow = ViewportScroller.y / 32;
                int lastColumn = (ViewportScroller.x + GameMain.playWidth) / 32;
                int lastRow = (ViewportScroller.y + GameMain.playHeight) / 32;
                if (firstColumn < 0) {
                    firstColumn = 0;
                }
                if (firstRow < 0) {
                    firstRow = 0;
                }
                if (lastColumn >= MapInfo.tileColumns) {
                    lastColumn = MapInfo.tileColumns - 1;
                }
                if (lastRow >= MapInfo.tileRows) {
                    lastRow = MapInfo.tileRows - 1;
                }
                int[] quarters = new int[4];
                int rowStride = MapInfo.tileColumns << 1;
                int row = firstRow;
                int drawY = (firstRow << 5) - ViewportScroller.y + GameMain.barHeight;
                while (row <= lastRow) {
                    int column = firstColumn;
                    int drawX = (firstColumn << 5) - ViewportScroller.x;
                    int cell = (row * MapInfo.tileColumns + firstColumn << 1) + 1;
                    while (column <= lastColumn) {
                        // bit mask of the eight unrevealed neighbours
                        int hidden = 0;
                        if (column <= 0) {
                            hidden = 41;
                        }
                        if (column >= MapInfo.tileColumns - 1) {
                            hidden |= 0x94;
                        }
                        if (row <= 0) {
                            hidden |= 7;
                        }
                        if (row >= MapInfo.tileRows - 1) {
                            hidden |= 0xe0;
                        }
                        if ((hidden & 1) == 0 && (MapInfo.tileFlags[cell - rowStride - 2] & 8) == 0) {
                            hidden |= 1;
                        }
                        if ((hidden & 2) == 0 && (MapInfo.tileFlags[cell - rowStride] & 8) == 0) {
                            hidden |= 2;
                        }
                        if ((hidden & 4) == 0 && (MapInfo.tileFlags[cell - rowStride + 2] & 8) == 0) {
                            hidden |= 4;
                        }
                        if ((hidden & 8) == 0 && (MapInfo.tileFlags[cell - 2] & 8) == 0) {
                            hidden |= 8;
                        }
                        if ((hidden & 0x10) == 0 && (MapInfo.tileFlags[cell + 2] & 8) == 0) {
                            hidden |= 0x10;
                        }
                        if ((hidden & 0x20) == 0 && (MapInfo.tileFlags[cell + rowStride - 2] & 8) == 0) {
                            hidden |= 0x20;
                        }
                        if ((hidden & 0x40) == 0 && (MapInfo.tileFlags[cell + rowStride] & 8) == 0) {
                            hidden |= 0x40;
                        }
                        if ((hidden & 0x80) == 0 && (MapInfo.tileFlags[cell + rowStride + 2] & 8) == 0) {
                            hidden |= 0x80;
                        }
                        boolean selfHidden = (MapInfo.tileFlags[cell] & 8) == 0;
                        if (hidden != 0 || selfHidden) {
                            // A hidden tile with all eight neighbours hidden takes the solid 32×32
                            // block at x 32 of the fog image.
                            if (hidden == 255 && selfHidden) {
                                g.drawRegion(tileSprite, 32, 0, 32, 32, 0, drawX, drawY, 0);
                            } else {
                                // Each quarter looks up its three neighbour bits in its own
                                // 256-byte table: NW uses 0xb (NW, N, W), NE 0x16, SW 0x68 and SE
                                // 0xd0. A hidden tile ORs in the other corner bits to select a
                                // separate set of entries.
                                if (selfHidden) {
                                    quarters[0] = tileSpriteData[hidden & 0xb | 0xd0] & 0xff;
                                    quarters[1] = tileSpriteData[256 + (hidden & 0x16 | 0x68)] & 0xff;
                                    quarters[2] = tileSpriteData[512 + (hidden & 0x68 | 0x16)] & 0xff;
                                    quarters[3] = tileSpriteData[768 + (hidden & 0xd0 | 0xb)] & 0xff;
                                } else {
                                    quarters[0] = tileSpriteData[hidden & 0xb] & 0xff;
                                    quarters[1] = tileSpriteData[256 + (hidden & 0x16)] & 0xff;
                                    quarters[2] = tileSpriteData[512 + (hidden & 0x68)] & 0xff;
                                    quarters[3] = tileSpriteData[768 + (hidden & 0xd0)] & 0xff;
                                }
                                // Each entry picks a 16×16 piece, with column in the low two bits
                                // and row above them; for example, 5 picks (16, 16). 0 draws
                                // nothing. Quarters 0 to 3 go to the top-left, top-right,
                                // bottom-left and bottom-right.
                                for (int quarter = 0; quarter < 4; quarter++) {
                                    if (quarters[quarter] != 0) {
                                        g.drawRegion(tileSprite, (quarters[quarter] & 3) << 4, quarters[quarter] >> 2 << 4, 16, 16, 0,
                                                drawX + ((quarter & 1) << 4), drawY + (quarter >> 1 << 4), 0);
                                    }
                                }
                            }
                        }
                        column++;
                        drawX += 32;
                        cell += 2;
                    }
                    row++;
                    drawY += 32;
                }
            }
            Entity hovered;
            if ((hovered = findEntityById(CursorController.targetId)) != null) {
                hovered.drawOverlay();
            }
            if (GameMenu.screenId != 10) {
                Hud.renderScreen(g);
            }
            // The fade is drawn last so it covers everything, the HUD included.
            Background.drawFade(g);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the static commands (flag 0x40) from the bucket range last set by setVisibleBuckets.
     * Keys are layer<<16 | command offset, so they sort by layer, then by load order. Drawing
     * passes no graphics and no bar offset.
     */
    static void drawBackgroundTiles() {
        sortCount = 0;
        collectTileCommands(true);
        Background.sort(sortKeys, sortValues, sortCount - 1);
        for (int i = 0; i < sortCount; i++) {
            drawTileCommand(null, sortValues[i], false);
        }
    }

    /**
     * Only owner 0 units are grouped. The first unit to join a group with no leader becomes the
     * leader, and joining the selected group marks the unit as selected through isMoving.
     */
    public static void assignGroup(Unit unit, int group) {
        if (unit.team != 0) {
            return;
        }
        unit.group = (byte) group;
        if (group != -1 && group != 0) {
            if (targetSlots[group] == -1) {
                targetSlots[group] = unit.getId();
            }
            if (selectedTarget == group) {
                unit.isMoving = true;
            }
        }
    }

    /**
     * A leader's slot is cleared and refilled only after the unit's group is set to 0, so
     * refreshGroupLeader cannot pick the leaving unit again.
     */
    public static void removeFromGroup(Unit unit) {
        if (unit.team != 0) {
            return;
        }
        byte released = -1;
        if (unit.group > 0 && targetSlots[unit.group] == unit.getId()) {
            released = unit.group;
            targetSlots[unit.group] = -1;
        }
        if (selectedTarget == unit.group) {
            unit.isMoving = false;
        }
        unit.group = 0;
        if (released != -1) {
            refreshGroupLeader(released);
        }
    }

    /**
     * Moves every unit marked isMoving into group. A leader that changes group gives up its slot,
     * and the released group then gets a new leader.
     */
    public static void regroupSelected(int group) {
        byte released = -1;
        for (int i = 0; i < 64; i++) {
            Unit unit;
            if (entityActive[i] == 1 && (unit = (Unit) entities[i]).isMoving) {
                if (group != unit.group && unit.group > 0 && unit.getId() == targetSlots[unit.group]) {
                    released = unit.group;
                    targetSlots[unit.group] = -1;
                }
                assignGroup(unit, group);
            }
        }
        if (released != -1) {
            refreshGroupLeader(released);
        }
    }

    /**
     * Marks as isMoving exactly the owner-0 units of the group without flag 0x400, and clears it
     * on every other active unit. selectedTarget changes even when no unit matched. Group 0 or -1
     * only clears the selection number.
     */
    public static boolean selectGroup(int group) {
        if (group != 0 && group != -1) {
            boolean any = false;
            for (int i = 0; i < 64; i++) {
                if (entityActive[i] == 1) {
                    Unit unit;
                    if ((unit = (Unit) entities[i]).group == group && unit.team == 0 && (unit.flags & 0x400) == 0) {
                        unit.isMoving = true;
                        any = true;
                    } else {
                        unit.isMoving = false;
                    }
                }
            }
            selectedTarget = group;
            return any;
        }
        selectedTarget = 0;
        return false;
    }

    static int getTargetSlot(int group) {
        if (group != -1 && group != 0) {
            return targetSlots[group];
        }
        return -1;
    }

    /**
     * Picks the first active, living owner-0 unit of the group in slot order; if none is left and
     * the group was selected, the selection is cleared.
     */
    private static void refreshGroupLeader(int group) {
        targetSlots[group] = -1;
        for (int i = 0; i < 64; i++) {
            Unit unit;
            if (entityActive[i] == 1 && (unit = (Unit) entities[i]).group == group && unit.team == 0 && unit.health > 0) {
                targetSlots[group] = unit.getId();
                break;
            }
        }
        if (targetSlots[group] == -1 && selectedTarget == group) {
            selectedTarget = 0;
        }
    }

    /**
     * Returns null when all 64 unit slots are taken. A unit starts with an order at its spawn
     * point and gains one veteran level when its owner has a type-13 kind-1 counter above 0.
     */
    static Unit spawnUnit(int kind, int x, int y, int owner, int direction, byte group) {
        Unit unit;
        if ((unit = (Unit) allocateEntity(5)) != null) {
            unit.unitType = (byte) kind;
            unit.team = (byte) owner;
            unit.posX = x;
            unit.posY = y;
            unit.direction = (byte) direction;
            unit.group = group;
            unit.veteranLevel = 0;
            if (getBucket(13, 1, owner) > 0) {
                unit.veteranLevel++;
            }
            unit.loadFromTable();
            unit.enterWorld();
            unit.setOrder(2, -1, x, y);
            // Owner-0 units spawned into group 1 or 2 either become the leader when there is none,
            // or are ordered to the leader's position.
            if ((group == 1 || group == 2) && owner == 0) {
                Unit leader;
                if ((leader = (Unit) findEntityById(getTargetSlot(group))) == null) {
                    targetSlots[group] = unit.getId();
                    leader = unit;
                }
                if (leader != unit) {
                    // follow the leader, or its next path cell if it is moving
                    int targetX = leader.posX;
                    int targetY = leader.posY;
                    // Path steps are in 8-pixel cells; for example, cell (12, 7) becomes (96, 56).
                    if (leader.pathIndex > 0) {
                        targetX = leader.pathSteps[0] << 3;
                        targetY = leader.pathSteps[1] << 3;
                    }
                    unit.setOrder(2, -1, targetX, targetY);
                }
            }
        }
        return unit;
    }

    /**
     * Returns null when all 96 building slots are taken. The collision map is kind for sideA 0 and
     * 10+kind for sideA 1.
     */
    static Building spawnBuilding(int kind, int x, int y, int owner, int variant) {
        Building building;
        if ((building = (Building) allocateEntity(6)) != null) {
            building.unitType = (byte) kind;
            building.setPosition(x, y);
            building.team = (byte) owner;
            building.veteranLevel = (byte) variant;
            building.initFootprint();
            building.initStats();
            int mapOffset = 0;
            if (sideA == 1) {
                mapOffset = 10;
            }
            byte[] map = collisionMaps[mapOffset + kind];
            int offsetX = mapSize(mapOffset + kind, 0);
            int offsetY = mapSize(mapOffset + kind, 1);
            int width = mapSize(mapOffset + kind, 2);
            int height = mapSize(mapOffset + kind, 3);
            // The footprint is placed on the 8-pixel cell grid; for example, x 200 with offsetX
            // -16 gives cellX 23.
            int cellX = (x + offsetX) / 8;
            int cellY = (y + offsetY) / 8;
            int index = 0;
            for (int row = 0; row < height; row++) {
                int column = 0;
                while (column < width) {
                    // push units out of blocking cells
                    if (map[index] == 12) {
                        // The + binds before <<, so this is (cellX+column)×8; a living unit whose
                        // position lies strictly within 8 pixels left of the cell to 16 right (the
                        // same vertically) is moved to a free cell.
                        int blockX = cellX + column << 3;
                        int blockY = cellY + row << 3;
                        for (int i = 0; i < 64; i++) {
                            Unit unit;
                            if (entityActive[i] == 1 && (unit = (Unit) entities[i]).health > 0 && unit.posX > blockX - 8
                                    && unit.posX < blockX + 8 + 8 && unit.posY > blockY - 8 && unit.posY < blockY + 8 + 8) {
                                unit.snapToFreeCell();
                            }
                        }
                    }
                    column++;
                    index++;
                }
            }
        }
        return building;
    }

    /**
     * Allocates a type-105 object from slots 160 to 415 and sets its label; returns null when none
     * is free.
     */
    static Entity spawnMarker(int type, int x, int y, int param) {
        Entity entity;
        if ((entity = allocateEntity(105)) != null) {
            entity.initLabel(x, y, param);
        }
        return entity;
    }

    /**
     * Returns the first active building of owner whose trainMask has bit slot set, or null.
     */
    static Building findBuildingWithSlot(int slot, int owner) {
        for (int i = 64; i < 160; i++) {
            Building building;
            if (entityActive[i] == 1 && (building = (Building) entities[i]).team == owner && (building.trainMask & 1 << slot) != 0) {
                return building;
            }
        }
        return null;
    }

    /**
     * Must run once before any load. The fixed split is what makes the Unit and Building casts
     * elsewhere hold for slots 0–63 and 64–159.
     */
    static void createEntities() {
        entityActive = new byte[416];
        entities = new Entity[416];
        for (int i = 0; i < 64; i++) {
            entities[i] = new Unit(i);
            entityActive[i] = 0;
        }
        for (int i = 64; i < 160; i++) {
            entities[i] = new Building(i);
            entityActive[i] = 0;
        }
        for (int i = 160; i < 416; i++) {
            entities[i] = new Entity(i);
            entityActive[i] = 0;
        }
    }

    static Entity getEntity(int index) {
        return entities[index];
    }

    static Entity findEntityById(int handle) {
        // Negative handles, such as -1 for none, never match.
        if (handle < 0) {
            return null;
        }
        // low 16 bits: slot, high bits: serial
        int index = handle & 0xffff;
        // For example, handle 0x00030005 names slot 5 and matches only while that slot's idHigh is
        // 3, so a handle kept after the slot was freed and reused finds nothing.
        if (entityActive[index] == 1 && entities[index].idHigh == handle >> 16) {
            return entities[index];
        }
        return null;
    }

    /**
     * Matches the tick field against tag. Type -1 searches all slots, 5 only units and 6 only
     * buildings; any other type searches only slots 160 to 415, without comparing the type.
     */
    static Entity findEntityByTag(int type, int tag) {
        if (tag == -1) {
            return null;
        }
        if (type == -1 || type == 5) {
            for (int i = 0; i < 64; i++) {
                if (entityActive[i] == 1 && entities[i].tick == tag) {
                    return entities[i];
                }
            }
        }
        if (type == -1 || type == 6) {
            for (int i = 64; i < 160; i++) {
                if (entityActive[i] == 1 && entities[i].tick == tag) {
                    return entities[i];
                }
            }
        }
        if (type == 5 || type == 6) {
            return null;
        }
        for (int i = 160; i < 416; i++) {
            if (entityActive[i] == 1 && entities[i].tick == tag) {
                return entities[i];
            }
        }
        return null;
    }

    static void removeEntityById(int handle) {
        removeEntity(findEntityById(handle));
    }

    /**
     * Clears the cursor target if it pointed here, and lowers the scheduler count of a grouped
     * owner-1 unit without going below 0. The slot keeps its state, which allocateEntity later
     * uses to prefer reuse.
     */
    static void removeEntity(Entity entity) {
        if (entity == null) {
            return;
        }
        int handle = entity.getId();
        short index = entity.idLow;
        if (CursorController.targetId == handle) {
            CursorController.targetId = -1;
        }
        Unit unit;
        if (entity.state == 5 && (unit = (Unit) entity).group > 0 && unit.team == 1) {
            byte group = unit.group;
            if (ActionScheduler.slots[group][0] > 0) {
                ActionScheduler.slots[group][0]--;
            }
        }
        entityActive[index] = 0;
        entity.releaseState();
    }

    /**
     * Units come from 0–63 and buildings from 64–159, taking the first free slot; returns null
     * when the range is full. Every allocation gets a new serial in idHigh, so older handles to
     * the slot stop matching.
     */
    static Entity allocateEntity(int type) {
        int slot = -1;
        if (type == 5) {
            for (int i = 0; i < 64; i++) {
                if (entityActive[i] == 0) {
                    slot = i;
                    break;
                }
            }
        } else if (type == 6) {
            for (int i = 64; i < 160; i++) {
                if (entityActive[i] == 0) {
                    slot = i;
                    break;
                }
            }
        } else {
            // prefer a free slot that last held the same type
            int firstFree = -1;
            for (int i = 160; i < 416; i++) {
                if (entityActive[i] == 0) {
                    if (firstFree == -1) {
                        firstFree = i;
                    }
                    if (entities[i].state == type) {
                        firstFree = i;
                        break;
                    }
                }
            }
            slot = firstFree;
        }
        if (slot < 0) {
            return null;
        }
        Entity entity;
        (entity = entities[slot]).idHigh = Entity.newId();
        entity.setState(type);
        entityActive[slot] = 1;
        return entity;
    }

    /**
     * Index is owner×28 plus the offset for the type. For example, addBucket(6, 3, 1) adds to
     * 28+18 = 46. Types other than 5, 6 and 13 are ignored here, and getBucket returns -1 for
     * them.
     */
    public static void addBucket(int type, int kind, int owner) {
        if (type == 6) {
            bucketCounts[owner * 28 + (kind + 15)]++;
            return;
        }
        if (type == 5) {
            bucketCounts[owner * 28 + kind]++;
            return;
        }
        if (type == 13) {
            bucketCounts[owner * 28 + (kind + 25)]++;
        }
    }

    public static void removeBucket(int type, int kind, int owner) {
        if (type == 6) {
            bucketCounts[owner * 28 + (kind + 15)]--;
            return;
        }
        if (type == 5) {
            bucketCounts[owner * 28 + kind]--;
            return;
        }
        if (type == 13) {
            bucketCounts[owner * 28 + (kind + 25)]--;
        }
    }

    public static int getBucket(int type, int kind, int owner) {
        if (type == 6) {
            return bucketCounts[owner * 28 + (kind + 15)];
        }
        if (type == 5) {
            return bucketCounts[owner * 28 + kind];
        }
        if (type == 13) {
            return bucketCounts[owner * 28 + (kind + 25)];
        }
        return -1;
    }

    /**
     * Mask 0xc7 keeps draw flags 0–2, static bit 0x40 and entity bit 0x80, and the layer goes in
     * bits 3–5. x and y are stored modulo 64 within their bucket. For example, (130, 70) with 10
     * bucket columns lands in bucket index 24 as (2, 6). Needs the arrays allocated by loadRegion
     * step 0.
     */
    static int addTileCommand(int x, int y, int sheet, int frame, int flags, int layer) {
        int packedFlags = flags & 0xc7 | (layer & 7) << 3;
        int command = tileCommandCount;
        tileCommands[command] = (byte) packedFlags;
        tileCommands[command + 1] = (byte) (x & 0x3f);
        tileCommands[command + 2] = (byte) (y & 0x3f);
        tileCommands[command + 3] = (byte) sheet;
        tileCommands[command + 4] = (byte) frame;
        tileCommandCount += 5;
        // each 64x64 bucket keeps head and tail of a linked list of commands
        int bucket = (y >> 6) * MapInfo.bucketColumns + (x >> 6) << 1;
        // The new link is appended at the bucket's tail, so each bucket keeps its commands in load
        // order. The return value is the new link's index.
        tileLinkHeads[tileLinkCount] = -1;
        tileLinkHeads[tileLinkCount + 1] = (short) command;
        short head = tileLinkHeads[bucket];
        short tail = tileLinkHeads[bucket + 1];
        if (head == -1) {
            tileLinkHeads[bucket] = (short) tileLinkCount;
        }
        if (tail != -1) {
            tileLinkHeads[tail] = (short) tileLinkCount;
        }
        tileLinkHeads[bucket + 1] = (short) tileLinkCount;
        return (tileLinkCount += 2) - 2;
    }

    /**
     * Turns the view rectangle plus the draw margins into an inclusive range of 64-pixel buckets,
     * clamped to the map.
     */
    static void setVisibleBuckets(int x, int y, int width, int height) {
        minTileX = x - 70 >> 6;
        minTileY = y - 53 >> 6;
        maxTileX = x + width + 93 >> 6;
        maxTileY = y + height + 100 >> 6;
        if (minTileX < 0) {
            minTileX = 0;
        }
        if (minTileY < 0) {
            minTileY = 0;
        }
        if (maxTileX >= MapInfo.bucketColumns) {
            maxTileX = MapInfo.bucketColumns - 1;
        }
        if (maxTileY >= MapInfo.bucketRows) {
            maxTileY = MapInfo.bucketRows - 1;
        }
    }

    /**
     * With staticOnly, collects just commands flagged 0x40; otherwise just the others, with keys
     * shaped like the entity keys in draw. The value packs bucket row, bucket column and command
     * offset, so drawTileCommand can rebuild the position.
     */
    private static void collectTileCommands(boolean staticOnly) {
        for (int bucketY = minTileY; bucketY <= maxTileY; bucketY++) {
            for (int bucketX = minTileX; bucketX <= maxTileX; bucketX++) {
                int bucket = bucketY * MapInfo.bucketColumns + bucketX << 1;
                short link = tileLinkHeads[bucket];
                while (link != -1) {
                    short command = tileLinkHeads[link + 1];
                    byte flags;
                    int layer = (flags = tileCommands[command]) >> 3 & 7;
                    int key;
                    if (staticOnly && (flags & 0x40) != 0) {
                        key = (layer & 7) << 16 | command;
                    } else {
                        if (staticOnly || (flags & 0x40) != 0) {
                            link = tileLinkHeads[link];
                            continue;
                        }
                        // Absolute pixel position is the bucket origin plus the stored offset; the
                        // stored bytes are below 64, so their sign never matters.
                        int pixelX = (bucketX << 6) + tileCommands[command + 1];
                        key = (layer & 7) << 24 | ((bucketY << 6) + tileCommands[command + 2] & 0xfff) << 12 | pixelX & 0xfff;
                    }
                    int value = (bucketY & 0xff) << 24 | (bucketX & 0xff) << 16 | command & 0xffff;
                    sortKeys[sortCount] = key;
                    sortValues[sortCount] = value;
                    sortCount++;
                    link = tileLinkHeads[link];
                }
            }
        }
    }

    /**
     * The bucket row comes from the top byte of value and the column from the next byte. On
     * screen, the bar height is added to y so the sprite lands below the bar.
     */
    private static void drawTileCommand(GraphicsWrapper g, int value, boolean onScreen) {
        int command = value & 0xffff;
        byte flags = tileCommands[command];
        byte sheet = tileCommands[command + 3];
        byte frame = tileCommands[command + 4];
        if ((flags & 0x80) == 0) {
            int top = value >>> 24 << 6;
            int drawX = (tileCommands[command + 1] & 0xff) + ((value >> 16 & 0xff) << 6) - ViewportScroller.x;
            int drawY = (tileCommands[command + 2] & 0xff) + top - ViewportScroller.y;
            if (onScreen) {
                drawY += GameMain.barHeight;
            }
            ObjectTable.slots[sheet].draw(frame, drawX, drawY, flags & 7);
            return;
        }
        // entity command: sheet and frame bytes hold the entity index
        entities[(sheet & 0xff) << 8 | frame & 0xff].draw(g);
    }

    /**
     * Reads the fog data and every table the getters below index. Sizes fit the row widths: 200
     * shorts for the stat tables, 420 = 15×28, 165 = 15×11, and 323 = 19 regions × 17. A read
     * failure leaves the remaining tables unread.
     */
    static void loadTables() {
        try {
            tileSpriteData = PackedResourceStream.readBytes(26);
            System.gc();
            tileSprite = PackedResourceStream.readObject(27);
            System.gc();
            PackedResourceStream statsA = new PackedResourceStream(18);
            statTableA = null;
            statTableA = Background.readShorts(statsA, 200, statTableA, 0);
            statsA.close();
            PackedResourceStream statsB = new PackedResourceStream(19);
            statTableB = null;
            statTableB = Background.readShorts(statsB, 200, statTableB, 0);
            statsB.close();
            levelTable = PackedResourceStream.readBytes(20);
            PackedResourceStream unitStats = new PackedResourceStream(21);
            unitStatTable = null;
            unitStatTable = Background.readShorts(unitStats, 420, unitStatTable, 0);
            unitStats.close();
            animTable = PackedResourceStream.readBytes(22);
            System.gc();
            animFrameTable = PackedResourceStream.readBytes(23);
            System.gc();
            PackedResourceStream equip = new PackedResourceStream(24);
            equipTable = null;
            equipTable = Background.readShorts(equip, 165, equipTable, 0);
            equip.close();
            PackedResourceStream skills = new PackedResourceStream(25);
            skillTable = null;
            skillTable = Background.readShorts(skills, 323, skillTable, 0);
            skills.close();
            PackedResourceStream.closeCached();
            System.gc();
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Row width 8 bytes.
     */
    public static int getLevelValue(int level, int column) {
        return levelTable[(level << 3) + column];
    }

    /**
     * Table 0 selects statTableA, any other value statTableB; 20 columns per row.
     */
    public static int getStatValue(int table, int row, int column) {
        return (table == 0 ? statTableA : statTableB)[row * 20 + column];
    }

    public static int getNpcValue(int kind, int column) {
        return unitStatTable[kind * 28 + column];
    }

    /**
     * Reads equipTable, 11 columns per row; the power cooldowns and teleport settings come from
     * here.
     */
    public static int getAnimValue(int row, int column) {
        return equipTable[row * 11 + column];
    }

    /**
     * Row is the region, 17 columns per row.
     */
    public static int skillValue(int row, int column) {
        return skillTable[row * 17 + column];
    }

    /**
     * animFrameTable rows are 16 bytes, an (x, y) pair for each of 8 directions. Type 5 uses row 6
     * for variant 0 and 19 otherwise, type 6 uses row 5, and other types use row 0. For example,
     * row 6, direction 3 reads bytes 102 and 103.
     */
    public static void loadSpriteOffset(int type, int variant, int direction) {
        int row = 0;
        switch (type) {
            case 5:
                if (variant == 0) {
                    row = 6;
                    break;
                }
                row = 19;
                break;
            case 6:
                row = 5;
                break;
            default:
                break;
        }
        spriteX = animFrameTable[(row << 4) + (direction << 1)];
        spriteY = animFrameTable[(row << 4) + (direction << 1) + 1];
    }

    /**
     * Same row layout; effect 4 and unlisted effects use row 0, and effect 8 picks row 10 or 11 at
     * random.
     */
    static void loadEffectOffset(int effect, int direction) {
        int row = 0;
        switch (effect) {
            case 0:
                row = 1;
                break;
            case 1:
                row = 2;
                break;
            case 2:
                row = 3;
                break;
            case 3:
                row = 4;
                break;
            case 5:
                row = 7;
                break;
            case 6:
                row = 8;
                break;
            case 7:
                row = 9;
                break;
            case 8:
                row = Background.nextInt(2) == 0 ? 10 : 11;
                break;
            case 9:
                row = 12;
                break;
            case 10:
                row = 13;
                break;
            case 11:
                row = 14;
                break;
            case 12:
                row = 15;
                break;
            case 13:
                row = 17;
                break;
            case 14:
                row = 18;
                break;
            default:
                break;
        }
        spriteX = animFrameTable[(row << 4) + (direction << 1)];
        spriteY = animFrameTable[(row << 4) + (direction << 1) + 1];
    }

    /**
     * Reads the 23 building collision maps from resources 349 to 371: a header of two shorts and
     * two bytes, then 4-bit cells. A map that fails to read leaves its entry as it was, and
     * loading continues with the next.
     */
    static void loadCollisionMaps() {
        for (int i = 0; i < 23; i++) {
            int index = i;
            int resourceId = i + 349;
            try {
                PackedResourceStream in;
                short offsetX = (in = new PackedResourceStream(resourceId)).readShort();
                short offsetY = in.readShort();
                int width = in.read() & 0xff;
                int height = in.read() & 0xff;
                int size = width * height;
                int sizeOffset = index << 2;
                mapSizes[sizeOffset] = (short) offsetX;
                mapSizes[sizeOffset + 1] = (short) offsetY;
                mapSizes[sizeOffset + 2] = (short) width;
                mapSizes[sizeOffset + 3] = (short) height;
                byte[] map = collisionMaps[index] = new byte[size];
                int rowOffset = 0;
                int packed = 0;
                int row = 0;
                // two 4-bit cells per byte, low nibble first
                while (row < height) {
                    // readNext resets each row, so every row starts on a fresh byte; with width 3,
                    // each row takes 2 bytes and the last high nibble is unused.
                    boolean readNext = true;
                    for (int column = 0; column < width; column++) {
                        if (readNext) {
                            packed = in.read();
                        }
                        readNext = !readNext;
                        map[rowOffset + column] = (byte) (packed & 0xf);
                        packed >>= 4;
                    }
                    row++;
                    rowOffset += width;
                }
                in.close();
                System.gc();
            } catch (Exception e) {
                new StringBuffer().append("Exception on LoadBuildingCollisionMap(").append(index).append("):").toString();
            }
        }
        PackedResourceStream.closeCached();
        System.gc();
    }

    static int mapSize(int map, int field) {
        return mapSizes[(map << 2) + field];
    }

    static byte[] collisionMap(int map) {
        return collisionMaps[map];
    }

    /**
     * Writes the map's nonzero cells into MapInfo at the 8-pixel cell under (x+offsetX,
     * y+offsetY); zero cells leave the map as it was.
     */
    static void stampCollision(int x, int y, int map) {
        int offsetX = mapSize(map, 0);
        int offsetY = mapSize(map, 1);
        int width = mapSize(map, 2);
        int height = mapSize(map, 3);
        byte[] cells = collisionMaps[map];
        int cellX = (x + offsetX) / 8;
        int cellY = (y + offsetY) / 8;
        int index = 0;
        for (int row = 0; row < height; row++) {
            int column = 0;
            while (column < width) {
                if (cells[index] != 0) {
                    MapInfo.setCell(cellX + column, cellY + row, cells[index]);
                }
                column++;
                index++;
            }
        }
    }

    /**
     * Same footprint as stampCollision, but each nonzero cell writes value instead of its own
     * code.
     */
    static void fillCollision(int x, int y, int map, int value) {
        int offsetX = mapSize(map, 0);
        int offsetY = mapSize(map, 1);
        int width = mapSize(map, 2);
        int height = mapSize(map, 3);
        byte[] cells = collisionMaps[map];
        int cellX = (x + offsetX) / 8;
        int cellY = (y + offsetY) / 8;
        int index = 0;
        for (int row = 0; row < height; row++) {
            int column = 0;
            while (column < width) {
                if (cells[index] != 0) {
                    MapInfo.setCell(cellX + column, cellY + row, value);
                }
                column++;
                index++;
            }
        }
    }

    /**
     * Works in 32-pixel tiles. A radius under 32 gives tileRadius 0 and reveals nothing. For
     * example, radius 100 gives 3 and reveals tiles whose squared tile offset is at most 9.
     */
    static void revealCircle(int x, int y, int radius) {
        int centerColumn = x / 32;
        int centerRow = y / 32;
        int tileRadius = radius / 32;
        int originColumn = centerColumn;
        int firstColumn = centerColumn - tileRadius;
        int firstRow = centerRow - tileRadius;
        int lastColumn = originColumn + tileRadius;
        int lastRow = centerRow + tileRadius;
        if (tileRadius > 0) {
            if (firstColumn < 0) {
                firstColumn = 0;
            }
            if (firstRow < 0) {
                firstRow = 0;
            }
            if (lastColumn >= MapInfo.tileColumns) {
                lastColumn = MapInfo.tileColumns - 1;
            }
            if (lastRow >= MapInfo.tileRows) {
                lastRow = MapInfo.tileRows - 1;
            }
            for (int row = firstRow; row <= lastRow; row++) {
                int column = firstColumn;
                int cell = (row * MapInfo.tileColumns + firstColumn << 1) + 1;
                while (column <= lastColumn) {
                    if ((column - originColumn) * (column - originColumn) + (row - centerRow) * (row - centerRow) <= tileRadius * tileRadius) {
                        MapInfo.tileFlags[cell] |= 8;
                    }
                    column++;
                    cell += 2;
                }
            }
        }
    }

    /**
     * Sets the reveal bit on every tile in the inclusive, clamped range.
     */
    static void revealTiles(int firstColumn, int firstRow, int lastColumn, int lastRow) {
        if (firstColumn < 0) {
            firstColumn = 0;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        if (lastColumn >= MapInfo.tileColumns) {
            lastColumn = MapInfo.tileColumns - 1;
        }
        if (lastRow >= MapInfo.tileRows) {
            lastRow = MapInfo.tileRows - 1;
        }
        for (int row = firstRow; row <= lastRow; row++) {
            int column = firstColumn;
            int cell = (row * MapInfo.tileColumns + firstColumn << 1) + 1;
            while (column <= lastColumn) {
                MapInfo.tileFlags[cell] |= 8;
                column++;
                cell += 2;
            }
        }
    }

    static void revealArea(int left, int top, int right, int bottom) {
        revealTiles(left / 32, top / 32, right / 32, bottom / 32);
    }

    /**
     * Points outside the map count as unrevealed.
     */
    static boolean isRevealed(int x, int y) {
        if (x >= 0 && y >= 0 && x < MapInfo.pixelWidth && y < MapInfo.pixelHeight) {
            if ((MapInfo.tileFlags[(y / 32 * MapInfo.tileColumns + x / 32 << 1) + 1] & 8) == 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * rect holds left, top, right and bottom. The rectangle is walked row by row in pieces cut at
     * 32-pixel grid lines, and each piece's area counts as revealed when its centre is. Returns
     * the percentage; an empty rectangle counts as 100.
     */
    static int visibilityOf(int[] rect) {
        int left = rect[0];
        int top = rect[1];
        int width = rect[2] - rect[0];
        int height = rect[3] - rect[1];
        int totalArea = 0;
        int revealedArea = 0;
        int firstColumn = left / 32;
        int firstRow = top / 32;
        int cellLeft = left;
        int cellTop = top;
        int cellRight = firstColumn + 1 << 5;
        int cellBottom = firstRow + 1 << 5;
        if (cellRight > left + width) {
            cellRight = left + width;
        }
        if (cellBottom > top + height) {
            cellBottom = top + height;
        }
        while (cellTop < top + height) {
            totalArea += (cellRight - cellLeft) * (cellBottom - cellTop);
            if (isRevealed((cellLeft + cellRight) / 2, (cellTop + cellBottom) / 2)) {
                revealedArea += (cellRight - cellLeft) * (cellBottom - cellTop);
            }
            if ((cellLeft = cellRight + 1) >= left + width) {
                cellLeft = left;
                if ((cellRight = firstColumn + 1 << 5) > left + width) {
                    cellRight = left + width;
                }
                cellTop = cellBottom + 1;
                cellBottom += 32;
                if (cellBottom > top + height) {
                    cellBottom = top + height;
                }
                continue;
            }
            cellRight += 32;
            if (cellRight > left + width) {
                cellRight = left + width;
            }
        }
        if (totalArea == 0) {
            return 100;
        }
        return revealedArea * 100 / totalArea;
    }

    /**
     * Destroys every active building of owner, unless skipCollision is set.
     */
    static void destroyBuildings(int owner) {
        for (int i = 64; i < 160; i++) {
            Building building;
            if (entityActive[i] == 1 && (building = (Building) entities[i]).team == owner && !skipCollision) {
                building.destroy(true);
            }
        }
    }

    /**
     * Records the end of a region: result 0 is a win. It updates progress and reward bits, saves
     * where needed, plays the end sound once and switches to GameMain state 7.
     */
    static void finishRegion(int result) {
        canTransition = false;
        transitionState = 0;
        transitionPending = false;
        GameMain.victory = result == 0;
        // With forced sides, a win sets bit 0x2000000 if no power was used; without forcing, a
        // loss marks the mission lost and saves.
        if (forcedSides && result == 0) {
            if (GameMenu2.noPowerUsed && (GameMain.bestTotal & 0x2000000) == 0) {
                GameMain.bestTotal |= 0x2000000;
                dirtyFlags |= 0x2000000;
            }
        } else if (!forcedSides && result == 1) {
            GameMenu2.markMissionLost();
            GameMain.saveProgress();
        }
        if (GameMain.victory && !forcedSides) {
            if (GameMenu2.noMissionLost) {
                GameMenu2.flawlessRegions |= 1 << currentRegion;
            }
            if (GameMenu2.allSitesHeld) {
                GameMenu2.grandCampaignRegions |= 1 << currentRegion;
            }
            if (GameMenu2.noSpyFought && (currentRegion == 0 || currentRegion == 3 || currentRegion == 7)) {
                GameMenu2.shadowOpsRegions |= 1 << currentRegion;
            }
            // allRegions ends as bits 0 to 14, 0x7fff.
            int allRegions = 0;
            for (int i = 0; i < 15; i++) {
                allRegions |= 1 << i;
            }
            // Regions 0 to 13 set their own progress bit, except 7 and 13, and raise maxStars to
            // region+1.
            if (currentRegion < 14) {
                if (currentRegion != 7 && currentRegion != 13 && currentRegion != 14 && (GameMain.bestTotal & 1 << currentRegion) == 0) {
                    GameMain.bestTotal |= 1 << currentRegion;
                    dirtyFlags |= 1 << currentRegion;
                }
                GameMain.maxStars = currentRegion + 1;
                switch (currentRegion) {
                    case 2:
                        if (GameMain.maxLives < 16) {
                            GameMain.maxLives = 16;
                        }
                        break;
                    case 3:
                        if (GameMain.bestStage < 8) {
                            GameMain.bestStage = 8;
                        }
                        break;
                    case 6:
                        if (GameMain.maxLives < 17) {
                            GameMain.maxLives = 17;
                        }
                        break;
                    case 7:
                        if (GameMenu2.noSpyFought && GameMenu2.shadowOpsRegions == 137 && (GameMain.bestTotal & 0x4000000) == 0) {
                            GameMain.bestTotal |= 0x4000000;
                            dirtyFlags |= 0x4000000;
                        }
                        break;
                    case 10:
                        if (GameMain.maxLives < 18) {
                            GameMain.maxLives = 18;
                        }
                        break;
                    default:
                        break;
                }
                // Regions 0 to 6 advance bestWorld, and 7 to 13 advance bestStage.
                if (currentRegion < 7) {
                    if (GameMain.bestWorld < GameMain.maxStars) {
                        GameMain.bestWorld = GameMain.maxStars;
                    }
                } else if (currentRegion < 14 && GameMain.bestStage < GameMain.maxStars) {
                    GameMain.bestStage = GameMain.maxStars;
                }
                GameMain.saveProgress();
            } else {
                // Any other region checks the type-13 kind-2 counters of owners 1 and 2, then sets
                // the grand reward bits when all 15 region bits are present.
                if (getBucket(13, 2, 2) != 0 || getBucket(13, 2, 1) != 0) {
                    GameMenu2.markSiteLost();
                }
                if (GameMenu2.noMissionLost && GameMenu2.flawlessRegions == allRegions && (GameMain.bestTotal & 0x100000) == 0) {
                    GameMain.bestTotal |= 0x100000;
                    dirtyFlags |= 0x100000;
                }
                if (GameMenu2.allSitesHeld && GameMenu2.grandCampaignRegions == allRegions && (GameMain.bestTotal & 0x8000000) == 0) {
                    GameMain.bestTotal |= 0x8000000;
                    dirtyFlags |= 0x8000000;
                }
                GameMain.saveProgress();
            }
        }
        boolean won = GameMain.victory;
        // The end sound plays once: 32 on a win, 33 on a loss.
        if (GameMain.musicOn) {
            GameMain.devicePlayer.stop();
            GameMain.devicePlayer.setLoopCount2(1);
            if (won) {
                GameMain.devicePlayer.play(32);
            } else {
                GameMain.devicePlayer.play(33);
            }
        }
        GameMain.setState(7);
    }

    /**
     * Averages positions of living units of owner: group -1 selects units marked isMoving, and any
     * other value selects that group. For example, units at x 10 and 21 give centerX 15 by integer
     * division.
     */
    static void computeGroupCenter(int group, int owner) {
        centerX = -1;
        centerY = -1;
        int count = 0;
        int sumX = 0;
        int sumY = 0;
        for (int i = 0; i < 64; i++) {
            Unit unit;
            if (entityActive[i] == 1 && (unit = (Unit) entities[i]).team == owner && unit.health > 0
                    && (group == -1 && unit.isMoving || group != -1 && unit.group == group)) {
                count++;
                sumX += unit.posX;
                sumY += unit.posY;
            }
        }
        if (count > 0) {
            centerX = sumX / count;
            centerY = sumY / count;
        }
    }

    /**
     * Returns the object in state 10 nearest to (x, y) by Manhattan distance below 64, or null; on
     * a tie the lower slot wins.
     */
    public static Entity findNearestPickup(int x, int y, int unused) {
        Entity nearest = null;
        int nearestDistance = 0;
        for (int i = 160; i < 416; i++) {
            Entity entity;
            int distance;
            if (entityActive[i] == 1 && (entity = entities[i]).state == 10
                    && (distance = Math.abs(x - entity.posX) + Math.abs(y - entity.posY)) < 64 && (nearest == null || distance < nearestDistance)) {
                nearest = entity;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * The cooldown is 14 times equip column 0 of the power row; for example, 30 gives 420. Owner
     * 0's HUD timer is set only when it is between 0 and 10; owner 1's scheduler cooldown is
     * always set.
     */
    private static void startPowerCooldown(int owner, int power) {
        if (owner == 0) {
            if (Hud.itemTimers[power] <= 10 && Hud.itemTimers[power] >= 0) {
                Hud.itemTimers[power] = 14 * getAnimValue(power, 0);
                return;
            }
        } else if (owner == 1) {
            ActionScheduler.cooldowns[power] = 14 * getAnimValue(power, 0);
        }
    }

    /**
     * Each cast reports power use for owner 0 under forced sides, allocates its effect object and
     * starts its cooldown even when no slot was free. Cooldown indices: orbital 0, strike 1,
     * shield 2, blast 3, teleport 4, storm 5.
     */
    static void castOrbitalStrike(int owner, int x, int y) {
        if (forcedSides && owner == 0) {
            GameMenu2.markPowerUsed();
        }
        Entity effect;
        if ((effect = allocateEntity(106)) != null) {
            effect.startOrbitalStrike(x, y);
        }
        startPowerCooldown(owner, 0);
    }

    static void castStrike(int owner, int x, int y) {
        if (forcedSides && owner == 0) {
            GameMenu2.markPowerUsed();
        }
        Entity effect;
        if ((effect = allocateEntity(110)) != null) {
            effect.startCarpetBombing(owner, x, y);
        }
        startPowerCooldown(owner, 1);
    }

    static void castBlast(int owner, int x, int y) {
        if (forcedSides && owner == 0) {
            GameMenu2.markPowerUsed();
        }
        Entity effect;
        if ((effect = allocateEntity(111)) != null) {
            effect.startRocketStrike(owner, x, y);
        }
        startPowerCooldown(owner, 3);
    }

    static void castShield(int owner, int x, int y) {
        if (forcedSides && owner == 0) {
            GameMenu2.markPowerUsed();
        }
        Entity effect;
        if ((effect = allocateEntity(112)) != null) {
            effect.chooseTargets(x, y);
        }
        startPowerCooldown(owner, 2);
    }

    static void castStorm(int owner, int x, int y) {
        if (forcedSides && owner == 0) {
            GameMenu2.markPowerUsed();
        }
        Entity effect;
        if ((effect = allocateEntity(115)) != null) {
            effect.startLightningStorm(x, y);
        }
        startPowerCooldown(owner, 5);
    }

    /**
     * Hits every active entity whose Manhattan distance from (x, y) is below range.
     */
    static void hitArea(int x, int y, int range, int damage, int kind, int source) {
        for (int i = 0; i < 416; i++) {
            Entity entity;
            if (entityActive[i] == 1 && Math.abs((entity = entities[i]).posX - x) + Math.abs(entity.posY - y) < range) {
                entity.onHit(damage, kind, source);
            }
        }
    }

    /**
     * Phase 0 waits for setTeleportTarget. Phase 1 counts down, then moves the flagged units, and
     * phase 2 counts down again before clearing their flags.
     */
    private static void updateTeleport() {
        if (!moveActive) {
            return;
        }
        switch (movePhase) {
            case 1:
                if (--moveDelay <= 0) {
                    movePhase = 2;
                    moveDelay = getAnimValue(4, 5);
                    // With no free cell within 7 of the target cell, the teleport is dropped and
                    // the flags are cleared.
                    if (!MapInfo.findFreeCell(moveTargetX / 8, moveTargetY / 8, 7)) {
                        moveActive = false;
                        for (int i = 0; i < 64; i++) {
                            Unit unit;
                            if (entityActive[i] == 1 && (unit = (Unit) entities[i]).teleporting) {
                                unit.teleporting = false;
                                unit.flags &= ~0x10;
                            }
                        }
                        return;
                    }
                    // The target moves to the centre of the found 8-pixel cell (+4).
                    moveTargetX = (MapInfo.foundX << 3) + 4;
                    moveTargetY = (MapInfo.foundY << 3) + 4;
                    for (int i = 0; i < 64; i++) {
                        Unit unit;
                        if (entityActive[i] == 1 && (unit = (Unit) entities[i]).teleporting) {
                            // Each unit is placed at the target, then moved to its suggested spot
                            // in params up to 30 times until avoidCollision succeeds.
                            int tries = 30;
                            unit.setPosition(moveTargetX, moveTargetY);
                            for (; tries > 0 && !unit.avoidCollision(); tries--) {
                                unit.setPosition(unit.params[0], unit.params[1]);
                            }
                            unit.setOrder(1, -1, -1, -1);
                            unit.revealFog();
                            unit.flags |= 0x10;
                            unit.resizePath();
                            Entity effect;
                            if ((effect = allocateEntity(2)) != null) {
                                effect.setup(unit.posX, unit.posY, 36, 8, 512, 6, -1, 0);
                            }
                        }
                    }
                    return;
                }
                break;
            case 2:
                if (--moveDelay <= 0) {
                    moveActive = false;
                    for (int i = 0; i < 64; i++) {
                        Unit unit;
                        if (entityActive[i] == 1 && (unit = (Unit) entities[i]).teleporting) {
                            unit.teleporting = false;
                            unit.flags &= ~0x10;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picks the units to teleport. Candidates are active units of owner 0, plus unit type 6 of any
     * owner, leaving out types 0, 1, 2, 3, 5, 7 and 8. They must lie within equip(4,3) pixels of
     * (x, y).
     */
    static void beginTeleport(int x, int y) {
        if (forcedSides) {
            GameMenu2.markPowerUsed();
        }
        moveActive = true;
        movePhase = 0;
        selectedCount = 0;
        sortCount = 0;
        int range = getAnimValue(4, 3);
        int rangeSquared = range * range;
        for (int i = 0; i < 64; i++) {
            if (entityActive[i] == 1) {
                Unit unit;
                (unit = (Unit) entities[i]).teleporting = false;
                if (unit.team == 0 || unit.unitType == 6) {
                    switch (unit.unitType) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                        case 7:
                        case 8:
                            break;
                        default: {
                            int dx = x - unit.posX;
                            int dy = y - unit.posY;
                            int distance;
                            if ((distance = dx * dx + dy * dy) <= rangeSquared) {
                                sortKeys[sortCount] = distance;
                                sortValues[sortCount] = unit.idLow;
                                sortCount++;
                            }
                            break;
                        }
                    }
                }
            }
        }
        // Keys are squared distances, so after sorting the first entries are the nearest; at most
        // equip(4,4) are flagged.
        Background.sort(sortKeys, sortValues, sortCount - 1);
        int limit = getAnimValue(4, 4);
        // the closest units up to the limit are taken along
        for (int i = 0; i < sortCount && i < limit; i++) {
            ((Unit) entities[sortValues[i]]).teleporting = true;
            selectedCount++;
        }
    }

    /**
     * Starts phase 1 with delay equip(4,5), places a departure effect on each flagged unit and
     * starts owner 0's teleport cooldown.
     */
    static void setTeleportTarget(int x, int y) {
        movePhase = 1;
        moveTargetX = x;
        moveTargetY = y;
        moveDelay = getAnimValue(4, 5);
        for (int i = 0; i < 64; i++) {
            if (entityActive[i] == 1) {
                Unit unit = (Unit) entities[i];
                Entity entity = unit;
                if (unit.teleporting) {
                    Entity effect;
                    if ((effect = allocateEntity(2)) != null) {
                        effect.setup(entity.posX, entity.posY, 36, 7, 512, 6, -1, 0);
                    }
                }
            }
        }
        startPowerCooldown(0, 4);
    }

    /**
     * Stops the teleport and clears every unit's teleport flag and flag 0x10.
     */
    static void cancelTeleport() {
        moveActive = false;
        for (int i = 0; i < 64; i++) {
            Unit unit;
            if (entityActive[i] == 1 && (unit = (Unit) entities[i]).teleporting) {
                unit.teleporting = false;
                unit.flags &= ~0x10;
            }
        }
    }

    /**
     * ratioA is ten times (counters 4+6) over (counters 5+7), and ratioB is the inverse. A zero
     * denominator counts as 1. A rating is 100 at ratio 10 or more, 0 at ratio 1 or less, and
     * ratio×10 otherwise. For example, 6 against 10 gives ratioA 6 (rating 60) and ratioB 16
     * (rating 100).
     */
    public static void computeRatings() {
        int ratioA;
        if (statCounters[5] + statCounters[7] != 0) {
            ratioA = (statCounters[4] + statCounters[6]) * 10 / (statCounters[5] + statCounters[7]);
        } else {
            ratioA = (statCounters[4] + statCounters[6]) * 10;
        }
        int ratioB;
        if (statCounters[4] + statCounters[6] != 0) {
            ratioB = (statCounters[5] + statCounters[7]) * 10 / (statCounters[4] + statCounters[6]);
        } else {
            ratioB = (statCounters[5] + statCounters[7]) * 10;
        }
        if (ratioA >= 10) {
            statCounters[8] = 100;
        } else if (ratioA * 10 <= 10) {
            statCounters[8] = 0;
        } else {
            statCounters[8] = ratioA * 100 / 10;
        }
        if (ratioB >= 10) {
            statCounters[9] = 100;
            return;
        }
        if (ratioB * 10 <= 10) {
            statCounters[9] = 0;
            return;
        }
        statCounters[9] = ratioB * 100 / 10;
    }

    /**
     * Sides 0 and 1 need a count below their cap and cooldown slot 1 at 0 or below; any other side
     * always may spawn.
     */
    public static boolean canSpawnUnit(int side) {
        if (side == 0) {
            if (unitCountA < unitCapA && cooldowns[0][1] <= 0) {
                return true;
            }
            return false;
        }
        if (side == 1) {
            if (unitCountB < unitCapB && cooldowns[1][1] <= 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * While GameMain cheat 5 is active, bits 16 to 27 are reported in addition to dirtyFlags.
     */
    public static int getActiveFlags() {
        if (GameMain.isCheatActive(5)) {
            int flags = 0;
            for (int i = 0; i < 12; i++) {
                flags |= 1 << i + 16;
            }
            return flags | dirtyFlags;
        }
        return dirtyFlags;
    }

    // After a building's footprint left the map: the units of this owner
    // drop targets that no longer exist (the removed building).
    static void clearUnitsOfType(int owner) {
        // findEntityById fails both for a freed slot and for a slot reused with a new serial, so
        // either case clears the target.
        for (int i = 0; i < 64; i++) {
            Unit unit;
            if (entityActive[i] == 1 && (unit = (Unit) entities[i]).team == owner && unit.targetId != -1
                    && findEntityById(unit.targetId) == null) {
                unit.targetId = -1;
            }
        }
    }

    /**
     * Starts only when a transition is allowed and none is running: fades out and enters state 1,
     * which update carries on into state 2.
     */
    public static void requestTransition() {
        if (canTransition && transitionState == 0) {
            Background.startFade(true, 20, true);
            transitionState = 1;
            transitionPending = true;
        }
    }
}
