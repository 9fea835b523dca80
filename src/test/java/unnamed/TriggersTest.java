/*
 * Tests zone occupancy counting and zone firing in Triggers, using one team-0 unit on an open 16 x
 * 16 map. setUp rebuilds the shared static entity, zone and map tables before each test. addZone
 * appends 18-int zone records. moveTo sets the unit's new position and passes the old one to
 * Triggers.notifyMove, which is how occupancy gets updated here.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class TriggersTest {
    private Unit unit;

    @Before
    public void setUp() {
        WorldScene.entities = new Entity[416];
        WorldScene.entityActive = new byte[416];
        unit = new Unit(0);
        WorldScene.entities[0] = unit;
        WorldScene.entityActive[0] = 1;
        unit.health = 10;
        unit.team = 0;
        // 576 ints hold 32 zone records of 18 ints each.
        Triggers.zones = new int[576];
        Triggers.zoneCount = 0;
        // 16 x 16 open cells (128 x 128 px)
        MapInfo.setTiles(4, 4, new byte[32], -1);
        MapInfo.tiles = new byte[256];
        for (int i = 0; i < 256; i++) {
            MapInfo.tiles[i] = 1;
        }
        MapInfo.columns = 16;
        MapInfo.rows = 16;
    }

    // Zone (0,0)-(64,64) for team 0 with the given action, offset and repeat.
    private static void addZone(int action, int offsetX, int repeat) {
        // Each zone takes 18 consecutive ints; fields not written stay 0, and (64,64) is the far
        // corner of the zone.
        int o = Triggers.zoneCount * 18;
        Triggers.zones[o + 2] = 64;
        Triggers.zones[o + 3] = 64;
        Triggers.zones[o + 4] = 7;
        Triggers.zones[o + 5] = 1;
        Triggers.zones[o + 7] = action;
        Triggers.zones[o + 8] = offsetX;
        Triggers.zones[o + 10] = -1;
        Triggers.zones[o + 11] = repeat;
        Triggers.zoneCount++;
    }

    private void moveTo(int x, int y) {
        int ox = unit.posX;
        int oy = unit.posY;
        unit.posX = x;
        unit.posY = y;
        Triggers.notifyMove(unit, ox, oy);
    }

    @Test
    public void countsUnitsInsideOnly() {
        addZone(0, 0, 1);
        moveTo(100, 100);
        assertEquals(0, Triggers.countIn(0, 0));
        moveTo(20, 20);
        assertEquals(1, Triggers.countIn(0, 0));
        assertEquals(0, Triggers.countIn(0, 1));
        // Moving inside the zone again leaves the count at 1 rather than counting the unit twice.
        moveTo(20, 20);
        moveTo(30, 20);
        assertEquals(1, Triggers.countIn(0, -1));
        moveTo(80, 20);
        assertEquals(0, Triggers.countIn(0, 0));
        moveTo(20, 20);
        // A dead unit drops out of the count once notifyMove runs for it, even at the same
        // position.
        unit.health = 0;
        Triggers.notifyMove(unit, 20, 20);
        assertEquals(0, Triggers.countIn(0, 0));
    }

    @Test
    public void removedUnitIsNotCounted() {
        addZone(0, 0, 1);
        moveTo(20, 20);
        // An inactive slot is not counted, even without a notifyMove call.
        WorldScene.entityActive[0] = 0;
        assertEquals(0, Triggers.countIn(0, 0));
    }

    @Test
    public void firesOncePerRepeat() {
        // action 3 moves the unit 8 cells right, out of the zone
        addZone(3, 8, 2);
        moveTo(20, 20);
        Triggers.check();
        // 84 = 20 + 8 cells of 8 px each, since 16 cells span 128 px.
        assertEquals(84, unit.posX);
        Triggers.check();
        assertEquals(84, unit.posX);
        moveTo(20, 20);
        Triggers.check();
        assertEquals(84, unit.posX);
        // After the second firing with repeat 2, state [5] goes to 0.
        assertEquals(0, Triggers.zones[5]);
        // spent: the zone is stopped and fires no more
        moveTo(20, 20);
        Triggers.check();
        assertEquals(20, unit.posX);
    }

    @Test
    public void firesOncePerEntry() {
        // action 0 only tracks occupancy; state [6] marks the fired entry
        addZone(0, 0, 0);
        moveTo(20, 20);
        Triggers.check();
        assertEquals(1, Triggers.zones[6]);
        Triggers.check();
        assertEquals(1, Triggers.zones[6]);
        moveTo(100, 20);
        Triggers.check();
        assertEquals(0, Triggers.zones[6]);
        // With repeat 0 the zone is not spent: leaving clears [6] while [5] stays 1.
        assertEquals(1, Triggers.zones[5]);
    }
}
