package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.sdk.SDKMIDlet;

/**
 * On one running battle: harvesting pays, and the rules the fights rest on (damage type against armour,
 * god mode, a side's power balance, ranks from kills). The rule tests freeze the entities (WorldScene.pausedFlag)
 * while they hit and count, so nothing else moves meanwhile.
 */
public class BattleRulesTest {
    // Unit kinds with armour classes 0..3 (table 21 column 7): rifleman, gunship, tank, artillery.
    private static final int RIFLEMAN = 0, GUNSHIP = 12, TANK = 2, ARTILLERY = 8;

    @BeforeClass
    public static void boot() {
        assertTrue("in a battle", toBattle());
    }

    @After
    public void resume() {
        // Every test shares one battle, so cheats and the entity freeze are reset after each.
        GameRunner.setCheats(0);
        WorldScene.pausedFlag = 0;
    }

    /** The battle from the menus: Play, the first mode, then Select through the mission screens. */
    private static boolean toBattle() {
        if (!GameRunner.toMainMenu(GameRunner.SOFT_RIGHT)) {
            return false;
        }
        GameRunner.choose(1);
        GameRunner.waitForScreen(15, 2000);
        // At most 6 presses, each followed by a wait of up to 1.5 s for state 5.
        for (int i = 0; i < 6 && GameMain.gameState != 5; i++) {
            GameRunner.press(GameRunner.FIRE);
            GameRunner.waitForState(5, 1500);
        }
        return GameRunner.waitForState(5, 60000) && waitFrames(5);
    }

    private static boolean waitFrames(int frames) {
        int end = WorldScene.frameCounter + frames;
        // At most 3000 sleeps of 20 ms, about 60 s.
        for (int i = 0; i < 3000 && WorldScene.frameCounter < end; i++) {
            GameRunner.sleep(20);
        }
        return WorldScene.frameCounter >= end;
    }

    private static void freeze() {
        WorldScene.pausedFlag = 1;
        // Gives the game thread time to act on the flag before the test goes on.
        GameRunner.sleep(300);
    }

    private static int ore(Entity field) {
        try {
            // Entity.slots is private; its entry 0 is read as the ore left in the field.
            return ((int[]) GameRunner.field(Entity.class, "slots").get(field))[0];
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static int unitInt(Unit unit, String name) {
        try {
            return GameRunner.field(Unit.class, name).getInt(unit);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Building building(int kind, int team) {
        for (int i = 64; i < 160; i++) {
            Building b;
            if (WorldScene.entityActive[i] == 1 && (b = (Building) WorldScene.entities[i]).unitType == kind && b.team == team) {
                return b;
            }
        }
        return null;
    }

    /** A refinery set on an ore field earns credits as the battle runs, and the field shrinks by as much. */
    @Test
    public void refineryOnOreRaisesCredits() {
        Entity field = null;
        // Entity slots 160..415 are searched for one in state 10, read as an ore field.
        for (int i = 160; i < 416 && field == null; i++) {
            if (WorldScene.entityActive[i] == 1 && WorldScene.entities[i].state == 10) {
                field = WorldScene.entities[i];
            }
        }
        assertNotNull("the map has an ore field", field);
        freeze();
        Building refinery = WorldScene.spawnBuilding(2, field.posX, field.posY, 0, WorldScene.sideA);
        assertEquals(field.getId(), refinery.focusId);
        // timerLimitA is read as side A's credits here.
        int credits = WorldScene.timerLimitA;
        int left = ore(field);
        WorldScene.pausedFlag = 0;
        assertTrue(waitFrames(300));
        int earned = WorldScene.timerLimitA - credits;
        assertTrue("credits rise: " + earned, earned >= 500);
        // The field may differ from the credits earned by up to 100.
        assertEquals("the ore field gives what was earned", left - earned, ore(field), 100);
    }

    /**
     * Each damage type (weapon table column 1) against each armour class, for 8 points of damage (Unit.damageTable,
     * out of 64); a hit of at least the flee threshold (table 21 column 23) makes infantry flee and takes 30 % off.
     */
    @Test
    public void damageTypeAgainstArmour() {
        freeze();
        Unit shooter = WorldScene.spawnUnit(TANK, 40, 40, 0, 4, (byte) 0);
        int[] kinds = { RIFLEMAN, GUNSHIP, TANK, ARTILLERY };
        // Rows are damage types, columns armour classes: 8 means the full 64/64, and 2 means 16/64
        // of the 8 points.
        int[][] loss = { { 8, 4, 2, 2 }, { 4, 8, 4, 8 }, { 2, 8, 4, 2 }, { 8, 8, 8, 8 } };
        for (int type = 0; type < 4; type++) {
            for (int armour = 0; armour < 4; armour++) {
                Unit target = WorldScene.spawnUnit(kinds[armour], 60 + 16 * armour, 60 + 16 * type, 1, 0, (byte) 0);
                int before = target.health;
                target.onHit(8, type, shooter.getId());
                assertEquals("type " + type + " on armour " + armour, loss[type][armour], before - target.health);
                // Kills the target so it does not stay around for the next pair.
                target.onHit(5000, 3, shooter.getId());
            }
        }
        Unit runner = WorldScene.spawnUnit(RIFLEMAN, 60, 120, 1, 0, (byte) 0);
        runner.onHit(64, 0, shooter.getId());
        // 64 damage less 30 % is 44.8, kept as 44, so 100 - 44.
        assertEquals(100 - 44, runner.health);
        assertEquals(64, runner.fleeTimer);
        // type 4 kills infantry and light vehicles at once and does not hurt the heavy ones
        int[] killed = { RIFLEMAN, GUNSHIP, TANK };
        for (int i = 0; i < killed.length; i++) {
            Unit target = WorldScene.spawnUnit(killed[i], 60, 140, 1, 0, (byte) 0);
            target.onHit(1, 4, shooter.getId());
            assertEquals(0, target.health);
        }
        Unit heavy = WorldScene.spawnUnit(ARTILLERY, 80, 140, 1, 0, (byte) 0);
        heavy.onHit(64, 4, shooter.getId());
        // 600 is the artillery's unhurt health.
        assertEquals(600, heavy.health);
        // a shot that lands after its shooter is gone still kills
        Unit gone = WorldScene.spawnUnit(RIFLEMAN, 40, 80, 0, 4, (byte) 0);
        Unit victim = WorldScene.spawnUnit(RIFLEMAN, 60, 80, 1, 0, (byte) 0);
        gone.onHit(5000, 3, victim.getId());
        WorldScene.pausedFlag = 0;
        // Unfreezes for up to 100 frames, until the dead shooter's slot is freed.
        for (int i = 0; i < 100 && WorldScene.entityActive[gone.idLow] == 1; i++) {
            waitFrames(1);
        }
        freeze();
        victim.onHit(5000, 3, gone.getId());
        assertEquals("dying", 3, victim.mode);
        Unit craft = WorldScene.spawnUnit(11, 80, 80, 1, 0, (byte) 0);
        craft.onHit(64, 3, gone.getId());
        // Type 3 takes the full 64 off the craft's 300.
        assertEquals("a tesla craft takes it too", 300 - 64, craft.health);
        // buildings take armour class 3
        Building hq = building(0, 1);
        int before = hq.health;
        hq.onHit(64, 2, shooter.getId());
        // Type 2 on armour class 3 keeps 2 of 8, so 64 * 2 / 8 = 16.
        assertEquals(16, before - hq.health);
        // god mode (cheat 1337): the player's units and buildings take no damage, the enemy's do
        GameRunner.setCheats(1 << 3);
        Building own = building(0, 0);
        before = own.health;
        int unitBefore = shooter.health;
        int enemyBefore = heavy.health;
        own.onHit(640, 3, heavy.getId());
        shooter.onHit(640, 3, heavy.getId());
        heavy.onHit(64, 3, shooter.getId());
        assertEquals(before, own.health);
        assertEquals(unitBefore, shooter.health);
        assertEquals(enemyBefore - 64, heavy.health);
    }

    /** Every effect slot taken: joined tesla turrets hold their fire, artillery dies; one slot left: a bolt hits. */
    @Test
    public void shotsWithTheEffectSlotsFull() {
        // Paused so the game thread does not run while the slots are taken.
        SDKMIDlet.instance.paused = true;
        GameRunner.sleep(300);
        Building first = WorldScene.spawnBuilding(5, 200, 600, 1, 1);
        Building second = WorldScene.spawnBuilding(5, 260, 600, 1, 1);
        java.util.Vector taken = GameRunner.takeEffectSlots();
        try {
            // A bolt between the two joined turrets while every effect slot is in use.
            first.spawnProjectile(1, 16, 30, second.getId(), first.posX, first.posY);
            Unit artillery = WorldScene.spawnUnit(ARTILLERY, 260, 640, 0, 0, (byte) 0);
            artillery.onHit(5000, 3, first.getId());
            assertEquals("dying", 3, artillery.mode);
            // Frees one slot for the bolt that should hit.
            WorldScene.removeEntity((Entity) taken.lastElement());
            taken.removeElementAt(taken.size() - 1);
            Unit target = WorldScene.spawnUnit(TANK, 200, 640, 0, 0, (byte) 0);
            first.spawnProjectile(1, 17, 40, target.getId(), first.posX, first.posY);
            assertTrue("the bolt hits", target.health < 300);
        } finally {
            // Released and destroyed in finally, so a failed check does not leave the later tests
            // short of slots.
            GameRunner.releaseEffectSlots(taken);
            first.destroy(false);
            second.destroy(false);
            SDKMIDlet.instance.paused = false;
        }
    }

    /** Power plants produce, other buildings use; short of power nothing trains and turrets stand offline. */
    @Test
    public void powerBalanceOfBuildings() {
        freeze();
        int produced = WorldScene.unitCapA;
        int used = WorldScene.unitCountA;
        Building plant = WorldScene.spawnBuilding(1, 40, 600, 0, WorldScene.sideA);
        // A power plant produces 10; a turret uses 3.
        assertEquals(produced + 10, WorldScene.unitCapA);
        Building turret = WorldScene.spawnBuilding(5, 80, 600, 0, WorldScene.sideA);
        assertEquals(used + 3, WorldScene.unitCountA);
        assertTrue(WorldScene.canSpawnUnit(0));
        plant.destroy(false);
        assertEquals(produced, WorldScene.unitCapA);
        // Destroys every power plant of team 0.
        for (Building other; (other = building(1, 0)) != null;) {
            other.destroy(false);
        }
        assertEquals(0, WorldScene.unitCapA);
        assertFalse("short of power", WorldScene.canSpawnUnit(0));
        turret.updateState();
        assertEquals(Building.ANIM_OFFLINE, turret.animFrame);
        turret.destroy(false);
        assertEquals(used, WorldScene.unitCountA);
        // Puts a plant back so the later tests still have power.
        WorldScene.spawnBuilding(1, 40, 600, 0, WorldScene.sideA);
    }

    /**
     * A kill earns the victim's cost; at table 21 column 12 the unit ranks up (at most twice), hitting harder and
     * faster, and an elite unit regenerates.
     */
    @Test
    public void veterancyAfterKills() {
        freeze();
        Unit tank = WorldScene.spawnUnit(TANK, 40, 200, 0, 4, (byte) 0);
        assertEquals(30, unitInt(tank, "baseDamage"));
        // Entry k is the rank after k + 1 kills: rank 1 after 4, rank 2 after 8, never more than
        // 2.
        int[] ranks = { 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2 };
        for (int kill = 0; kill < ranks.length; kill++) {
            Unit victim = WorldScene.spawnUnit(RIFLEMAN, 60, 200, 1, 0, (byte) 0);
            victim.onHit(1000, 0, tank.getId());
            assertEquals("rank after " + (kill + 1) + " kills", ranks[kill], tank.veteranLevel);
            WorldScene.pausedFlag = 0;
            // Lets one frame run before the next kill.
            waitFrames(1);
            freeze();
        }
        // Two ranks of 25 % of the base 30 add 15, giving 45.
        assertEquals("25 % more damage a rank", 45, unitInt(tank, "baseDamage"));
        assertEquals("10 % shorter reload a rank", 22, unitInt(tank, "maxDelay"));
        // from rank 2 (column 16) it heals twice column 15 every column 17 x 14 ticks
        tank.onHit(64, 3, tank.getId());
        // A tank starts with 300, so a 64-point hit leaves 236.
        assertEquals(236, tank.health);
        WorldScene.pausedFlag = 0;
        waitFrames(40);
        // After 40 frames at rank 2, it has healed 10 points.
        assertEquals(246, tank.health);
    }
}
