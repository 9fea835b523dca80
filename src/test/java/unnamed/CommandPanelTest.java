/*
 * Exercises the in-battle command panel in one skirmish shared by all tests, set up once with the
 * first slot value of each state-10 effect entity zeroed. Each test snapshots credits
 * (timerLimitA) and the unit or building count (sessionCountA, sessionCountB). It then opens a tab
 * by key, walks the cursor to an item and fires. Finally it checks Hud.subState, the counts and
 * the credit change against the game's own cost tables. close backs out to the map so the next
 * test starts at Hud screen 1. Entity slots are read by range: 0 to 63 as units, 64 to 159 as
 * buildings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The command panel (Hud screen 2) builds, trains, casts support powers and sells. */
public class CommandPanelTest {

    @Test
    public void buildsAFactoryAndTrainsATankFromIt() {
        // Both values are snapshots, so the checks hold whatever earlier tests built or spent.
        int credits = WorldScene.timerLimitA;
        int buildings = WorldScene.sessionCountB;
        openTab('0', 4);
        GameRunner.press(GameRunner.FIRE);
        assertEquals("placing the factory", 2, Hud.subState);
        int[] spot = freeSpot();
        GameRunner.aim(spot[0], spot[1]);
        GameRunner.press(GameRunner.FIRE);
        Building factory = buildingAt(4, spot[0], spot[1]);
        assertNotNull("the factory stands where it was placed", factory);
        assertEquals(buildings + 1, WorldScene.sessionCountB);
        // Stat 15 of the side's kind-4 entry is the price: with 5000 credits and a price of 2000,
        // 3000 must remain.
        assertEquals(credits - WorldScene.getStatValue(WorldScene.sideA, 4, 15), WorldScene.timerLimitA);

        credits = WorldScene.timerLimitA;
        int units = WorldScene.sessionCountA;
        openTab('*', 2);
        GameRunner.press(GameRunner.FIRE);
        assertEquals("choosing the tank's group", 1, Hud.subState);
        GameRunner.press(GameRunner.DOWN);
        // Read after one DOWN, so it is the group the cursor rests on when the tank is ordered.
        int group = Hud.focusIndex;
        GameRunner.press(GameRunner.FIRE);
        assertEquals(units + 1, WorldScene.sessionCountA);
        assertEquals(credits - WorldScene.getNpcValue(2, 10), WorldScene.timerLimitA);
        Unit tank = null;
        // Keeps the last own kind-2 unit within Manhattan distance 80 of the factory, a wider
        // radius than buildingAt's 24, so a tank beside the footprint counts.
        for (int i = 0; i < 64; i++) {
            Unit u = (Unit) WorldScene.entities[i];
            if (WorldScene.entityActive[i] == 1 && u.team == 0 && u.unitType == 2
                    && Math.abs(u.posX - factory.posX) + Math.abs(u.posY - factory.posY) < 80) {
                tank = u;
            }
        }
        assertNotNull("the tank comes out at the factory", tank);
        assertEquals("in the group picked in the panel", group, tank.group);
        close();
    }

    @Test
    public void aBlockedFootprintIsRefused() {
        int credits = WorldScene.timerLimitA;
        int buildings = WorldScene.sessionCountB;
        // A negative x drops the position test, giving the first own kind-0 building in slot
        // order.
        Building hq = buildingAt(0, -1, -1);
        openTab('0', 1);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(2, Hud.subState);
        GameRunner.aim(hq.posX, hq.posY);
        GameRunner.press(GameRunner.FIRE);
        // A refused spot keeps placing mode open instead of dropping back to subState 0.
        assertEquals("still placing", 2, Hud.subState);
        assertEquals(buildings, WorldScene.sessionCountB);
        assertEquals("nothing paid", credits, WorldScene.timerLimitA);
        close();
    }

    @Test
    public void aPowerIsOfferedOnlyOnceItsTechBuildingStandsAndNotDuringItsCooldown() {
        // Locked entries are stored as kind + 50, so % 50 yields the kind either way: 53 and 3
        // both give 3.
        int power = Hud.tabItems[2][0] % 50;
        int tech = 0;
        // Field 1 is a bit mask of building kinds; the loop stops at its lowest set bit, so mask
        // 12 gives tech 2.
        while ((WorldScene.getAnimValue(power, 1) & 1 << tech) == 0) {
            tech++;
        }
        openTab('#', power + 50);
        GameRunner.press(GameRunner.FIRE);
        assertEquals("locked before its tech building stands", 0, Hud.subState);
        close();

        // the tech building and a power plant to run it, as a script or the panel would put them
        int[] spot = freeSpot();
        assertNotNull(WorldScene.spawnBuilding(tech, spot[0], spot[1], 0, WorldScene.sideA));
        spot = freeSpot();
        assertNotNull(WorldScene.spawnBuilding(1, spot[0], spot[1], 0, WorldScene.sideA));
        openTab('#', power);
        // Delta 14 allows one step of slack: a field-0 value of 30 expects a timer between 406 and
        // 434.
        assertEquals("charging once offered", 14 * WorldScene.getAnimValue(power, 0), Hud.itemTimers[power], 14);
        GameRunner.press(GameRunner.FIRE);
        assertEquals("not while charging", 0, Hud.subState);

        // Shortens the charge to one tick so 300 ms of frames finish it instead of a full wait.
        Hud.itemTimers[power] = 1;
        GameRunner.sleep(300);
        GameRunner.press(GameRunner.FIRE);
        assertEquals("aiming once charged", 3, Hud.subState);
        Building hq = buildingAt(0, -1, -1);
        GameRunner.aim(hq.posX + 64, hq.posY - 64);
        GameRunner.press(GameRunner.FIRE);
        assertEquals("cast, back to the map", 1, Hud.screen);
        // Above 10 shows the cast restarted the timer rather than leaving it near the 1 set above.
        assertTrue("cooling down", Hud.itemTimers[power] > 10);
        openTab('#', power);
        GameRunner.press(GameRunner.FIRE);
        assertEquals("not offered during its cooldown", 0, Hud.subState);
        close();
    }

    @Test
    public void sellingABuildingRefundsHalfItsCost() {
        Building sold = null;
        // Takes the last own non-kind-0 building in slot order, leaving the kind-0 building
        // standing.
        for (int i = 64; i < 160; i++) {
            Building b = (Building) WorldScene.entities[i];
            if (WorldScene.entityActive[i] == 1 && b.team == 0 && b.unitType != 0) {
                sold = b;
            }
        }
        int credits = WorldScene.timerLimitA;
        int buildings = WorldScene.sessionCountB;
        openTab('0', 12);
        GameRunner.press(GameRunner.FIRE);
        assertEquals("selling", 5, Hud.subState);
        GameRunner.aim(sold.posX, sold.posY);
        GameRunner.press(GameRunner.FIRE);
        // idLow serves as the slot index; removal may lag the order, so this polls up to 100 × 50
        // ms = 5 s.
        for (int i = 0; i < 100 && WorldScene.entityActive[sold.idLow] == 1; i++) {
            GameRunner.sleep(50);
        }
        assertEquals(0, WorldScene.entityActive[sold.idLow]);
        assertEquals(buildings - 1, WorldScene.sessionCountB);
        // Half the price, rounded down by the shift: a price of 1501 refunds 750.
        assertEquals(credits + (WorldScene.getStatValue(WorldScene.sideA, sold.unitType, 15) >> 1), WorldScene.timerLimitA);
        close();
    }

    /** Opens the panel on a tab with its key and moves the tab's cursor onto `item` (kind, or kind + 50 if locked). */
    private static void openTab(char key, int item) {
        GameRunner.press(key);
        assertEquals("the panel is open", 2, Hud.screen);
        // At most 12 DOWN presses; an item further down, or absent, fails the next assertion.
        for (int i = 0; i < 12 && Hud.tabItems[Hud.tab][Hud.tabCursor[Hud.tab]] != item; i++) {
            GameRunner.press(GameRunner.DOWN);
        }
        assertEquals(item, Hud.tabItems[Hud.tab][Hud.tabCursor[Hud.tab]]);
    }

    /** Closes the panel: left soft ends placing, aiming or selling, then leaves the panel. */
    private static void close() {
        // Up to three presses, stopping as soon as the panel is gone, so one extra level of
        // placing, aiming or selling is backed out first.
        for (int i = 0; i < 3 && Hud.screen == 2; i++) {
            GameRunner.press(GameRunner.SOFT_LEFT);
        }
        assertEquals(1, Hud.screen);
    }

    /** A build spot the placement rule takes: build-zone cells (code 1) under the largest footprint and its margin. */
    private static int[] freeSpot() {
        // Scans an 8-pixel grid row by row and returns the first point whose 9 × 9 sample of cells
        // from -32 to +32 is all code 1; at (40, 40) it checks x and y from 8 to 72.
        for (int y = 8; y < MapInfo.pixelHeight; y += 8) {
            for (int x = 8; x < MapInfo.pixelWidth; x += 8) {
                boolean open = true;
                for (int dy = -32; dy <= 32 && open; dy += 8) {
                    for (int dx = -32; dx <= 32 && open; dx += 8) {
                        open = MapInfo.terrainAt(x + dx, y + dy) == 1;
                    }
                }
                if (open) {
                    return new int[] { x, y };
                }
            }
        }
        throw new AssertionError("no free build spot");
    }

    /**
     * First match in slot order: an active own building of `kind` within Manhattan distance 24 of
     * (x, y), or anywhere when x is negative; null if none.
     */
    private static Building buildingAt(int kind, int x, int y) {
        for (int i = 64; i < 160; i++) {
            Building b = (Building) WorldScene.entities[i];
            if (WorldScene.entityActive[i] == 1 && b.team == 0 && b.unitType == kind
                    && (x < 0 || Math.abs(b.posX - x) + Math.abs(b.posY - y) < 24)) {
                return b;
            }
        }
        return null;
    }

    /** Into the default skirmish with empty ore fields: credits then change only by what the panel takes and gives. */
    @BeforeClass
    public static void battle() {
        GameRunner.toDefaultSkirmish();
        // Slots 160 to 415 are effect slots; the first slot value of those in state 10 is set to 0
        // through reflection, since the field is private.
        for (int i = 160; i < 416; i++) {
            if (WorldScene.entityActive[i] == 1 && WorldScene.entities[i].state == 10) {
                try {
                    ((int[]) GameRunner.field(Entity.class, "slots").get(WorldScene.entities[i]))[0] = 0;
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // Lets the battle run a second before the first test reads anything.
        GameRunner.sleep(1000);
    }
}
