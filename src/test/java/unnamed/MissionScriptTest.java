package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The missions and the enemy: a region loaded as the mission select loads it, then run frame by frame on
 * the test thread (the MIDlet's own frame loop held): a zone trigger starts its script, the mission scripts end
 * the battle won and lost through op 107, and the enemy AI sends an attack wave into the player's base.
 */
public class MissionScriptTest {
    @Test
    public void zoneTriggerStartsItsScriptAndTheWatcherEndsTheMissionWon() {
        GameRunner.loadRegion(0);
        int units = playerUnits();
        // a rifleman steps on the west bridge: zone 1 starts script 3, reinforcements roll in
        WorldScene.findEntityByTag(5, 11).setPosition(224, 384);
        // The 20 frames let zone 1 fire and script 3 bring in the reinforcements.
        GameRunner.run(20);
        assertEquals("three units came", units + 3, playerUnits());
        // the enemy Command Post falls: the watcher (script 2) ends the battle won
        ((Building) WorldScene.findEntityByTag(6, 21)).applyHit(30000, 0, -1);
        GameRunner.run(60);
        assertEquals("results", 7, GameMain.gameState);
        assertTrue("won", GameMain.victory);
    }

    @Test
    public void losingTheProtectedBuildingEndsTheMissionLost() {
        // Hold the Bridge: the player's Command Post must stand until the timer runs out
        GameRunner.loadRegion(2);
        GameRunner.run(200);
        assertTrue("the timer runs", Hud.cooldownTicks > 0);
        ((Building) WorldScene.findEntityByTag(6, 1)).applyHit(30000, 0, -1);
        GameRunner.run(60);
        assertEquals("results", 7, GameMain.gameState);
        assertFalse("lost", GameMain.victory);
    }

    @Test
    public void enemyBuildsOnFreeSpotsAndAttacksInWaves() {
        GameRunner.loadRegion(3);
        Entity hq = WorldScene.findEntityByTag(6, 1);
        Building built = null;
        Unit raider = null;
        // The loop ends once a raider is found. The 4000-frame cap fails the test instead of
        // hanging it.
        for (int frame = 0; frame < 4000 && raider == null; frame++) {
            GameRunner.run(1);
            // Going by the casts, slots 64 to 159 hold buildings and 0 to 63 hold units. Only the
            // first building with spawnRef >= 0 is kept.
            for (int i = 64; i < 160 && built == null; i++) {
                Building b = (Building) WorldScene.entities[i];
                if (WorldScene.entityActive[i] == 1 && b.spawnRef >= 0) {
                    built = b;
                }
            }
            for (int i = 0; i < 64; i++) {
                Unit u = (Unit) WorldScene.entities[i];
                Entity target;
                // A raider is an enemy unit in group 5 or 6 whose target is on the player's team.
                // It must also be within 400, in summed x and y distance, of the player's
                // headquarters.
                if (WorldScene.entityActive[i] == 1 && u.team == 1 && u.group >= 5 && u.group <= 6
                        && (target = WorldScene.findEntityById(u.targetId)) != null && team(target) == 0
                        && Math.abs(u.posX - hq.posX) + Math.abs(u.posY - hq.posY) < 400) {
                    raider = u;
                }
            }
        }
        assertNotNull("the enemy built on a spot", built);
        assertNotNull("a wave came into the player's base and took on the player's units", raider);
        // the spot stays taken while its building stands, and is free again once it has gone
        int spot = built.spawnRef;
        int kind = built.unitType;
        // While the building stands, findSlot must not hand back its spot. After destroy and 60
        // frames, the same call with true does.
        assertTrue("taken", Triggers.findSlot(kind, Triggers.spawns[spot + 1], Triggers.spawns[spot + 2], false) != spot);
        built.destroy(false);
        GameRunner.run(60);
        assertEquals(spot, Triggers.findSlot(kind, Triggers.spawns[spot + 1], Triggers.spawns[spot + 2], true));
    }

    /**
     * Script ops on a tag that no entity carries (set frame, set animation step, move, last frame) go by, the last
     * one false; a tutorial hint on a unit gets no marker while the effect slots are full, and a hint on a building
     * that is gone ends.
     */
    @Test
    public void scriptOpsAndTutorialHintsOnEntitiesThatAreGone() throws Exception {
        GameRunner.loadRegion(0);
        short[][] scripts = (short[][]) GameRunner.field(ScriptEngine.class, "scripts").get(null);
        int free = 0;
        // The first empty entry takes the injected script, so no script the region loaded is
        // replaced.
        while (scripts[free] != null) {
            free++;
        }
        scripts[free] = new short[] { 999, 10, 777, 3, 11, 777, 2, 12, 777, 10, 10, 17, 777, -1 };
        int handle = ScriptEngine.startScript(999, 0, 0, 0, 0);
        // Slot 4 is set to 1 beforehand so that a 0 afterwards shows the last-frame op wrote false
        // on tag 777, which no entity carries.
        ScriptEngine.slots[handle][4] = 1;
        for (int op = 0; op < 4; op++) {
            // Each of the four ops on the missing tag returns 1. The fifth step returns 0.
            assertEquals(1, ScriptEngine.step(handle));
        }
        assertEquals("not the last frame", 0, ScriptEngine.slots[handle][4]);
        assertEquals(0, ScriptEngine.step(handle));

        // With every effect slot held, the hint on unit 11 is added without a marker. The slots
        // are released straight after.
        java.util.Vector taken = GameRunner.takeEffectSlots();
        TaskSlots.addTargetTask(77, 0, 0, -1, 11);
        GameRunner.releaseEffectSlots(taken);
        TaskSlots.addProduceTask(78, 21, -1, -1);
        WorldScene.removeEntity(WorldScene.findEntityByTag(6, 21));
        TaskSlots.tick();
        for (int slot = 0; slot < 8; slot++) {
            assertFalse("the hint on the building is over", TaskSlots.slots[slot][0] == 1 && TaskSlots.slots[slot][2] == 78);
        }
        // This removes hint 77 so that it does not outlive the test.
        TaskSlots.cancelTasks(77);
    }

    private static int team(Entity e) {
        // State 5 is a unit and 6 a building. Anything else has no team and gives -1.
        return e.state == 5 ? ((Unit) e).team : e.state == 6 ? ((Building) e).team : -1;
    }

    private static int playerUnits() {
        int n = 0;
        for (int i = 0; i < 64; i++) {
            if (WorldScene.entityActive[i] == 1 && ((Unit) WorldScene.entities[i]).team == 0) {
                n++;
            }
        }
        return n;
    }
}
