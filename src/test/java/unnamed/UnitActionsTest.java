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
        GameRunner.toMission(3);
        Entity bunker = WorldScene.findEntityByTag(11, 51);
        Unit rifleman = (Unit) WorldScene.findEntityByTag(5, 11);
        // Each order is checked both by the value resolveActionType gives and by its effect on the
        // entities.
        assertEquals(CursorController.ACT_DEPLOY, GameRunner.order(bunker, rifleman));
        GameRunner.run(150);
        // A unit inside a bunker holds the bunker's id in lockedTarget. params[4] counts the units
        // inside, 2 for the enemy bunker below.
        assertEquals(bunker.getId(), rifleman.lockedTarget);
        assertEquals(1, bunker.params[4]);
        // Ordering the occupied bunker with the unit of tag 14 sends the rifleman out again.
        assertEquals(CursorController.ACT_SMASH, GameRunner.order(bunker, (Unit) WorldScene.findEntityByTag(5, 14)));
        assertEquals(-1, rifleman.lockedTarget);
        assertEquals(0, bunker.params[4]);

        Entity enemyBunker = WorldScene.findEntityByTag(11, 53);
        assertEquals("the map's riders are in it", 2, enemyBunker.params[4]);
        Unit buster = WorldScene.spawnUnit(10, enemyBunker.posX + 64, enemyBunker.posY, 0, 0, (byte) 0);
        assertEquals(CursorController.ACT_GATHER, GameRunner.order(enemyBunker, buster));
        GameRunner.run(100);
        assertEquals(0, enemyBunker.params[4]);
        // The unit of tag 35 must be out of the bunker, with lockedTarget -1.
        assertEquals(-1, ((Unit) WorldScene.findEntityByTag(5, 35)).lockedTarget);
    }

    /**
     * An engineer repairs an own building or takes a free derrick and is used up; a spy sabotages an enemy
     * building's production and stays; a demolisher blows one up.
     */
    @Test
    public void engineersSpiesAndDemolishersActOnBuildings() {
        GameRunner.toMission(3);
        Building barracks = (Building) WorldScene.findEntityByTag(6, 3);
        // Takes 300 off. The check below expects maxHealth - 100, which means 200 comes back if
        // the barracks started full.
        barracks.health -= 300;
        Unit engineer = (Unit) WorldScene.findEntityByTag(5, 15);
        // Serves as the engineer count, which drops by one once the engineer is used up.
        int engineers = WorldScene.getBucket(5, 4, 0);
        assertEquals(CursorController.ACT_STOP_HEAL, GameRunner.order(barracks, engineer));
        GameRunner.run(100);
        assertEquals(barracks.maxHealth - 100, barracks.health);
        assertEquals("used up", 0, WorldScene.entityActive[engineer.idLow]);
        assertEquals(engineers - 1, WorldScene.getBucket(5, 4, 0));
        Entity derrick = WorldScene.findEntityByTag(13, 52);
        assertEquals(CursorController.ACT_DEPLOY, GameRunner.order(derrick, WorldScene.spawnUnit(4, derrick.posX + 64, derrick.posY, 0, 0, (byte) 0)));
        GameRunner.run(100);
        // params[1] of 0 marks the derrick as the player's.
        assertEquals("the player's", 0, derrick.params[1]);

        Building enemyBarracks = (Building) WorldScene.findEntityByTag(6, 23);
        Unit spy = (Unit) WorldScene.findEntityByTag(5, 17);
        spy.setPosition(enemyBarracks.posX + 64, enemyBarracks.posY + 32);
        // Cleared so that the first rise shows the sabotage. The loop runs single frames until
        // then, at most 100.
        WorldScene.cooldowns[1][3] = 0;
        assertEquals(CursorController.ACT_REPAIR, GameRunner.order(enemyBarracks, spy));
        for (int i = 0; i < 100 && WorldScene.cooldowns[1][3] == 0; i++) {
            GameRunner.run(1);
        }
        assertTrue("production stopped", WorldScene.cooldowns[1][3] > 50);
        // The spy stays active, unlike the engineer.
        assertEquals(1, WorldScene.entityActive[spy.idLow]);
        Building factory = (Building) WorldScene.findEntityByTag(6, 27);
        assertEquals(CursorController.ACT_RELOAD, GameRunner.order(factory, WorldScene.spawnUnit(6, factory.posX + 64, factory.posY + 24, 0, 0, (byte) 0)));
        GameRunner.run(100);
        assertEquals(0, factory.health);
    }

    /** Riflemen fired on an enemy unit, then on an enemy building out of range, walk to the building to attack it. */
    @Test
    public void aSecondAttackOrderOntoABuildingIsTaken() {
        GameRunner.toMission(3);
        Unit rifleman = (Unit) WorldScene.findEntityByTag(5, 12);
        Entity enemy = WorldScene.findEntityByTag(5, 31);
        // 100 px to the left, so the first order is an attack on a unit.
        enemy.setPosition(rifleman.posX - 100, rifleman.posY);
        assertEquals(CursorController.ACT_ATTACK, GameRunner.order(enemy, rifleman));
        GameRunner.run(10);
        Building factory = (Building) WorldScene.findEntityByTag(6, 27);
        // The Manhattan distance before the second order. After 60 frames the rifleman must be
        // more than 60 closer.
        int far = Math.abs(factory.posX - rifleman.posX) + Math.abs(factory.posY - rifleman.posY);
        assertEquals(CursorController.ACT_ATTACK, GameRunner.order(factory, rifleman));
        GameRunner.run(60);
        // orderType 3 with the factory as target means the second order replaced the first.
        assertEquals(3, rifleman.orderType);
        assertEquals(factory.getId(), rifleman.targetId);
        assertTrue("on its way", Math.abs(factory.posX - rifleman.posX) + Math.abs(factory.posY - rifleman.posY) < far - 60);
    }

    /** At the region's unit or building limit the panel trains or places nothing; one below, it does. */
    @Test
    public void capsStopTrainingAndBuilding() {
        GameRunner.toMission(3);
        // Each limit equals its current count, so no more units (A) or buildings (B) are allowed.
        WorldScene.sessionLimitA = WorldScene.sessionCountA;
        WorldScene.sessionLimitB = WorldScene.sessionCountB;
        // '*' then Fire tries to train a unit. A subState of 0 means nothing started.
        GameRunner.key('*');
        GameRunner.key(GameRunner.FIRE);
        assertEquals("no unit past the limit", 0, Hud.subState);
        GameRunner.key('0');
        GameRunner.key(GameRunner.FIRE);
        assertEquals("no building past the limit", 0, Hud.subState);
        // With one more building allowed, Fire now enters placing, subState 2.
        WorldScene.sessionLimitB++;
        GameRunner.key(GameRunner.FIRE);
        assertEquals("placing", 2, Hud.subState);
        // Leaves placing before trying to train again.
        GameRunner.key(GameRunner.SOFT_LEFT);
        WorldScene.sessionLimitA++;
        GameRunner.key('*');
        GameRunner.key(GameRunner.FIRE);
        // The second Fire trains, and the count then meets the raised limit.
        GameRunner.key(GameRunner.FIRE);
        assertEquals("trained", WorldScene.sessionLimitA, WorldScene.sessionCountA);
    }
}
