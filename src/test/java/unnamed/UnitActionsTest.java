package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The orders the battle cursor gives by what is under it (CursorController.resolveActionType), played in Night Raid
 * (desert: a free bunker, an enemy bunker with two riflemen in it, a derrick, an engineer and a spy), with the
 * frames run by the test thread and god mode on, so the player's units get where they are sent.
 */
public class UnitActionsTest {
    /** Riflemen go into a free bunker and out again; a bunker buster turns the enemy out of theirs. */
    @Test
    public void bunkersAreEnteredLeftAndEmptied() {
        toBattle(3);
        Entity bunker = WorldScene.findEntityByTag(11, 51);
        Unit rifleman = (Unit) WorldScene.findEntityByTag(5, 11);
        assertEquals(CursorController.ACT_DEPLOY, order(bunker, rifleman));
        GameRunner.run(150);
        assertEquals(bunker.getId(), rifleman.lockedTarget);
        assertEquals(1, bunker.params[4]);
        assertEquals(CursorController.ACT_SMASH, order(bunker, (Unit) WorldScene.findEntityByTag(5, 14)));
        assertEquals(-1, rifleman.lockedTarget);
        assertEquals(0, bunker.params[4]);

        Entity enemyBunker = WorldScene.findEntityByTag(11, 53);
        assertEquals("the map's riders are in it", 2, enemyBunker.params[4]);
        Unit buster = WorldScene.spawnUnit(10, enemyBunker.posX + 64, enemyBunker.posY, 0, 0, (byte) 0);
        assertEquals(CursorController.ACT_GATHER, order(enemyBunker, buster));
        GameRunner.run(100);
        assertEquals(0, enemyBunker.params[4]);
        assertEquals(-1, ((Unit) WorldScene.findEntityByTag(5, 35)).lockedTarget);
    }

    /**
     * An engineer repairs an own building or takes a free derrick and is used up; a spy sabotages an enemy
     * building's production and stays; a demolisher blows one up.
     */
    @Test
    public void engineersSpiesAndDemolishersActOnBuildings() {
        toBattle(3);
        Building barracks = (Building) WorldScene.findEntityByTag(6, 3);
        barracks.health -= 300;
        Unit engineer = (Unit) WorldScene.findEntityByTag(5, 15);
        int engineers = WorldScene.getBucket(5, 4, 0);
        assertEquals(CursorController.ACT_STOP_HEAL, order(barracks, engineer));
        GameRunner.run(100);
        assertEquals(barracks.maxHealth - 100, barracks.health);
        assertEquals("used up", 0, WorldScene.entityActive[engineer.idLow]);
        assertEquals(engineers - 1, WorldScene.getBucket(5, 4, 0));
        Entity derrick = WorldScene.findEntityByTag(13, 52);
        assertEquals(CursorController.ACT_DEPLOY, order(derrick, WorldScene.spawnUnit(4, derrick.posX + 64, derrick.posY, 0, 0, (byte) 0)));
        GameRunner.run(100);
        assertEquals("the player's", 0, derrick.params[1]);

        Building enemyBarracks = (Building) WorldScene.findEntityByTag(6, 23);
        Unit spy = (Unit) WorldScene.findEntityByTag(5, 17);
        spy.setPosition(enemyBarracks.posX + 64, enemyBarracks.posY + 32);
        WorldScene.cooldowns[1][3] = 0;
        assertEquals(CursorController.ACT_REPAIR, order(enemyBarracks, spy));
        for (int i = 0; i < 100 && WorldScene.cooldowns[1][3] == 0; i++) {
            GameRunner.run(1);
        }
        assertTrue("production stopped", WorldScene.cooldowns[1][3] > 50);
        assertEquals(1, WorldScene.entityActive[spy.idLow]);
        Building factory = (Building) WorldScene.findEntityByTag(6, 27);
        assertEquals(CursorController.ACT_RELOAD, order(factory, WorldScene.spawnUnit(6, factory.posX + 64, factory.posY + 24, 0, 0, (byte) 0)));
        GameRunner.run(100);
        assertEquals(0, factory.health);
    }

    /** Riflemen fired on an enemy unit, then on an enemy building out of range, walk to the building to attack it. */
    @Test
    public void aSecondAttackOrderOntoABuildingIsTaken() {
        toBattle(3);
        Unit rifleman = (Unit) WorldScene.findEntityByTag(5, 12);
        Entity enemy = WorldScene.findEntityByTag(5, 31);
        enemy.setPosition(rifleman.posX - 100, rifleman.posY);
        assertEquals(CursorController.ACT_ATTACK, order(enemy, rifleman));
        GameRunner.run(10);
        Building factory = (Building) WorldScene.findEntityByTag(6, 27);
        int far = Math.abs(factory.posX - rifleman.posX) + Math.abs(factory.posY - rifleman.posY);
        assertEquals(CursorController.ACT_ATTACK, order(factory, rifleman));
        GameRunner.run(60);
        assertEquals(3, rifleman.orderType);
        assertEquals(factory.getId(), rifleman.targetId);
        assertTrue("on its way", Math.abs(factory.posX - rifleman.posX) + Math.abs(factory.posY - rifleman.posY) < far - 60);
    }

    /** At the region's unit or building limit the panel trains or places nothing; one below, it does. */
    @Test
    public void capsStopTrainingAndBuilding() {
        toBattle(3);
        WorldScene.sessionLimitA = WorldScene.sessionCountA;
        WorldScene.sessionLimitB = WorldScene.sessionCountB;
        key('*');
        key(GameRunner.FIRE);
        assertEquals("no unit past the limit", 0, Hud.subState);
        key('0');
        key(GameRunner.FIRE);
        assertEquals("no building past the limit", 0, Hud.subState);
        WorldScene.sessionLimitB++;
        key(GameRunner.FIRE);
        assertEquals("placing", 2, Hud.subState);
        key(GameRunner.SOFT_LEFT);
        WorldScene.sessionLimitA++;
        key('*');
        key(GameRunner.FIRE);
        key(GameRunner.FIRE);
        assertEquals("trained", WorldScene.sessionLimitA, WorldScene.sessionCountA);
    }

    /** Selects `units` only, aims at `target` and fires; returns the action the cursor took. */
    private static int order(Entity target, Unit units) {
        for (int i = 0; i < 64; i++) {
            if (WorldScene.entityActive[i] == 1) {
                ((Unit) WorldScene.entities[i]).isMoving = false;
            }
        }
        units.isMoving = true;
        WorldScene.revealCircle(target.posX, target.posY, 64);
        ViewportScroller.x = Math.max(0, target.posX - 120);
        ViewportScroller.y = Math.max(0, target.posY - 140);
        CursorController.cursorX = target.posX;
        CursorController.cursorY = target.posY;
        GameRunner.run(8);
        int action = CursorController.resolveActionType();
        key(GameRunner.FIRE);
        return action;
    }

    private static void key(int code) {
        GameRunner.start().keyPressed(code);
        GameRunner.run(1);
        GameRunner.start().keyReleased(code);
        GameRunner.run(2);
    }

    /** The mission loaded (GameRunner.loadRegion), the opening radio message read, god mode on. */
    private static void toBattle(int region) {
        GameRunner.loadRegion(region);
        GameRunner.run(100);
        GameRunner.setCheats(1 << 3);
    }
}
