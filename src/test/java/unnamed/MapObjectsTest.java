package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The map objects of the level records (Entity states 7, 8 and 9), played in Black Gold (valley, region 9: barrels
 * beside the enemy's riflemen and tank, the east bridge's two segments and their control hut), loaded as the mission
 * select loads it, run frame by frame on the test thread with god mode on.
 */
public class MapObjectsTest {
    /** A shot sets a barrel off: the enemy units beside it die, its neighbour goes off in turn, achievement 411 counts. */
    @Test
    public void aShotBarrelKillsTheEnemyBesideItAndSetsOffItsNeighbour() {
        GameRunner.toMission(9);
        Entity barrel = WorldScene.findEntityByTag(7, 94);
        int shot = barrel.getId();
        int neighbour = WorldScene.findEntityByTag(7, 95).getId();
        int[] enemies = new int[3];
        for (int i = 0; i < 3; i++) {
            enemies[i] = WorldScene.findEntityByTag(5, 31 + i).getId();
        }
        // The count is read before the shot, so the end check counts only what this chain adds.
        int count = GameMenu2.loopCount;
        Unit tank = (Unit) WorldScene.findEntityByTag(5, 14);
        // The tank is put 64 below the barrel. The order must then come back as an attack, not
        // some other action.
        tank.setPosition(barrel.posX, barrel.posY + 64);
        assertEquals(CursorController.ACT_ATTACK, GameRunner.order(barrel, tank));
        // The loop ends early once the neighbour has gone off. The 300-frame cap fails the test
        // rather than hanging it.
        for (int i = 0; i < 300 && WorldScene.findEntityById(neighbour) != null; i++) {
            GameRunner.run(1);
        }
        assertNull("gone off", WorldScene.findEntityById(shot));
        assertNull("gone off in turn", WorldScene.findEntityById(neighbour));
        for (int i = 0; i < 3; i++) {
            Unit enemy = (Unit) WorldScene.findEntityById(enemies[i]);
            // A killed enemy may already have been removed or may still be listed with health at
            // or below 0. Both count.
            assertTrue("killed", enemy == null || enemy.health <= 0);
        }
        assertEquals(count + 3, GameMenu2.loopCount);
    }

    /** A barrel hit by the shell of a shooter that has gone since goes off all the same. */
    @Test
    public void aBarrelHitByTheShellOfAGoneShooterGoesOff() {
        GameRunner.toMission(9);
        int barrel = WorldScene.findEntityByTag(7, 94).getId();
        // Spawning and then removing the unit gives an id that no longer resolves. It is passed as
        // the shooter of the hit.
        Unit gone = WorldScene.spawnUnit(0, 40, 40, 0, 0, (byte) 0);
        WorldScene.removeEntity(gone);
        WorldScene.findEntityById(barrel).onHit(60, 0, gone.getId());
        for (int i = 0; i < 100 && WorldScene.findEntityById(barrel) != null; i++) {
            GameRunner.run(1);
        }
        assertNull("gone off", WorldScene.findEntityById(barrel));
    }

    /**
     * A teleport aimed in the frame the east bridge's strip was drawn into the map buffer (its segments and hut are
     * tile commands) takes the unit in its circle.
     */
    @Test
    public void aTeleportAfterTheBridgeStripIsDrawnTakesTheUnitInItsCircle() {
        GameRunner.toMission(9);
        Entity segment = WorldScene.findEntityByTag(8, 91);
        // The scroll is clamped at 0 so that a segment near the map edge does not give a negative
        // viewport. updateScroll draws the strip in this same frame, before the teleport is aimed.
        ViewportScroller.x = Math.max(0, segment.posX - 120);
        ViewportScroller.y = Math.max(0, segment.posY - 140);
        MapInfo.updateScroll();
        Unit engineer = WorldScene.spawnUnit(4, segment.posX, segment.posY + 48, 0, 0, (byte) 0);
        WorldScene.beginTeleport(engineer.posX, engineer.posY);
        assertTrue("taken along", engineer.teleporting);
        assertEquals(1, GameRunner.staticInt(WorldScene.class, "selectedCount"));
        // This leaves no teleport pending.
        WorldScene.cancelTeleport();
    }

    /** A heavy hit drops the bridge's segments, so routes go round; an Engineer sent to their hut restores them. */
    @Test
    public void aDroppedSegmentBlocksRoutesAndAnEngineerAtItsHutRestoresIt() {
        GameRunner.toMission(9);
        Entity segment = WorldScene.findEntityByTag(8, 91);
        Entity hut = WorldScene.findEntityByTag(9, 93);
        assertFalse("over the east bridge", goesWest());
        // The hit lands on the east bridge at x 576, the same x that the route in goesWest runs
        // along.
        WorldScene.hitArea(576, 368, 20, 60, 0, -1);
        assertEquals("down", 1, segment.mode);
        // Shifting by 3 turns pixel positions into the 8-pixel cells that walkable takes.
        assertFalse(PathFinder.walkable(segment.posX >> 3, segment.posY >> 3));
        assertTrue("round by the west bridge", goesWest());

        Unit engineer = WorldScene.spawnUnit(4, hut.posX - 64, hut.posY, 0, 0, (byte) 0);
        assertEquals("repair", CursorController.ACT_HEAL_START, GameRunner.order(hut, engineer));
        for (int i = 0; i < 200 && segment.mode == 1; i++) {
            GameRunner.run(1);
        }
        assertEquals("restored", 0, segment.mode);
        // The one repair also restores the second segment.
        assertEquals(0, WorldScene.findEntityByTag(8, 92).mode);
        assertNull("used up", WorldScene.findEntityById(engineer.getId()));
        assertFalse("over the east bridge again", goesWest());
    }

    /** Whether the route from the south to the north end of the east bridge runs by the west bridge. */
    private static boolean goesWest() {
        byte[] route = new byte[64];
        // fillRoute gives the last filled index, and a negative value when there is no route. Only
        // the even entries are checked against 40.
        int index = PathFinder.fillRoute(PathFinder.requestRoute(576, 440, 576, 330), route);
        assertTrue("a route", index >= 0);
        for (int i = 0; i <= index; i += 2) {
            if (route[i] < 40) {
                return true;
            }
        }
        return false;
    }
}
