/*
 * Drives the default skirmish through GameRunner aims and key presses, then reads each unit's
 * isMoving flag, which these tests treat as "selected". The class setup spawns the one own
 * rifleman that the first two tests find again through GameRunner.ownUnit. The drag test removes
 * both units it adds, and the group test removes one and kills the other, so the field is back to
 * that rifleman afterwards. The drag test reads CursorController's private selection box by
 * reflection while it holds fire down through the canvas key events.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The in-battle cursor selects and orders the player's units (Hud screen 1, CursorController). */
public class BattleControlsTest {

    /** Into the default skirmish; its map starts without units: one rifleman of group 1 where the barracks trains. */
    @BeforeClass
    public static void battle() {
        GameRunner.toDefaultSkirmish();
        // Kind 0 at (144, 224) for team 0 with group byte 1; the assertion stops the class if
        // spawnUnit gives null.
        assertNotNull(WorldScene.spawnUnit(0, 144, 224, 0, 4, (byte) 1));
    }

    @Test
    public void fireSelectsAnOwnUnitAndFireOnTheGroundSendsItRoundABuilding() {
        Unit unit = GameRunner.ownUnit();
        assertNotNull(unit);
        GameRunner.aim(unit.posX, unit.posY);
        GameRunner.press(GameRunner.FIRE);
        assertTrue("fire on the unit selects it", unit.isMoving);
        assertTrue(CursorController.selectionChanged);
        // Slots 0..63 hold units here, so the cast holds for every active entry.
        for (int i = 0; i < 64; i++) {
            if (WorldScene.entityActive[i] == 1 && WorldScene.entities[i] != unit) {
                assertFalse("only the unit is selected", ((Unit) WorldScene.entities[i]).isMoving);
            }
        }

        // an own building with open ground on its far side, where fire means move
        Building building = null;
        int tx = 0;
        int ty = 0;
        // Building slots are 64..159; the loop ends at the first building that passes both checks
        // below.
        for (int b = 64; b < 160 && building == null; b++) {
            Building candidate = (Building) WorldScene.entities[b];
            if (WorldScene.entityActive[b] != 1 || candidate.team != 0) {
                continue;
            }
            int dx = candidate.posX - unit.posX;
            int dy = candidate.posY - unit.posY;
            int d = Math.abs(dx) + Math.abs(dy);
            // The target lies on the line from the unit through the building's centre, half the
            // hitbox width plus 24 px past it. For a 48 px wide building 100 px to the unit's
            // right, dx = 100, d = 100, reach = 48, so tx = posX + 48 and ty = posY.
            int reach = (candidate.hitBox[2] - candidate.hitBox[0] >> 1) + 24;
            tx = candidate.posX + dx * reach / d;
            ty = candidate.posY + dy * reach / d;
            if (d < 200) {
                GameRunner.aim(tx, ty);
                // Only a point where the cursor resolves to a move order, on terrain kinds 0..4,
                // is accepted.
                if (CursorController.resolveActionType() == CursorController.ACT_MOVE && MapInfo.terrainAt(tx, ty) <= 4) {
                    building = candidate;
                }
            }
        }
        assertNotNull("an own building near the unit", building);

        GameRunner.press(GameRunner.FIRE);
        long end = System.currentTimeMillis() + 30000;
        // Polls until the unit is within 16 px (Manhattan) of the target or 30 s pass; each poll
        // fails the test if the unit stands strictly inside the building's hitbox.
        while (Math.abs(unit.posX - tx) + Math.abs(unit.posY - ty) > 16 && System.currentTimeMillis() < end) {
            assertFalse("never inside the building", unit.posX > building.hitBox[0] && unit.posX < building.hitBox[2]
                    && unit.posY > building.hitBox[1] && unit.posY < building.hitBox[3]);
            GameRunner.sleep(30);
        }
        assertTrue("the unit reached " + tx + "," + ty + " (at " + unit.posX + "," + unit.posY + ")",
                Math.abs(unit.posX - tx) + Math.abs(unit.posY - ty) <= 16);
    }

    @Test
    public void theDragBoxSelectsOnlyOwnUnitsInsideIt() throws Exception {
        Unit own = GameRunner.ownUnit();
        assertNotNull(own);
        int x = own.posX;
        int y = own.posY;
        // The enemy stands inside the box the drag will draw, the far own unit 200 px outside it.
        Unit enemy = WorldScene.spawnUnit(0, x + 12, y + 12, 1, 4, (byte) 0);
        Unit far = WorldScene.spawnUnit(0, x + 200, y, 0, 4, (byte) 0);
        assertNotNull(enemy);
        assertNotNull(far);
        GameRunner.aim(x + 6, y + 6);
        int[] box = (int[]) GameRunner.field(CursorController.class, "selectionRect").get(null);
        // keyPressed rather than press, so fire stays held and the cursor drags until keyReleased
        // below.
        GameRunner.start().keyPressed(GameRunner.FIRE);
        long end = System.currentTimeMillis() + 5000;
        // Waits for the drag to begin and the box to grow to at least 80 px wide.
        while ((!CursorController.dragging || box[2] - box[0] < 80) && System.currentTimeMillis() < end) {
            GameRunner.sleep(10);
        }
        assertTrue("holding fire starts a drag box", CursorController.dragging);
        GameRunner.start().keyReleased(GameRunner.FIRE);
        GameRunner.sleep(300);
        assertTrue("the own unit inside the box", own.isMoving);
        assertFalse("the enemy unit inside the box", enemy.isMoving);
        assertFalse("the own unit outside the box", far.isMoving);
        WorldScene.removeEntity(enemy);
        WorldScene.removeEntity(far);
    }

    /** Units of group -1 (no group, as a map's group byte 255 or a script gives it) join a group and die unharmed. */
    @Test
    public void unitsOfGroupMinusOneJoinAGroupAndDie() {
        Unit loner = WorldScene.spawnUnit(0, 160, 240, 0, 4, (byte) -1);
        for (int i = 0; i < 64; i++) {
            if (WorldScene.entityActive[i] == 1) {
                ((Unit) WorldScene.entities[i]).isMoving = false;
            }
        }
        loner.isMoving = true;
        WorldScene.regroupSelected(2);
        assertEquals(2, loner.group);
        Unit other = WorldScene.spawnUnit(0, 176, 240, 0, 4, (byte) -1);
        // A 5000-point hit of type 3 kills the second loner; the test expects it to end in group
        // 0.
        other.onHit(5000, 3, loner.getId());
        assertEquals("out of its group", 0, other.group);
        WorldScene.removeEntity(loner);
    }
}
