package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The placeholder sprite banks have the animation steps the battle code reads: a unit fires when its
// attack animation reaches the table's hit frame (Unit state 7), its death reaches step 1 (Unit state 3),
// smoke trails start a puff at step 0-4 (Entity.trailTo) and the bomb blast flashes the screen at steps 3 and 9.
public class AnimationStepsTest {
    // Unit kinds 0-14 -> bank (Unit.loadFromTable); carriers 1 and 3 fire from their turret animations 72-79.
    private static final int[] UNIT_SLOTS = {9, 10, 17, 21, 16, 18, 19, 20, 22, 28, 31, 33, 34, 35, 38};

    @Test
    public void battleAnimationsHaveTheStepsTheCodeReads() {
        GameRunner.start();
        assertTrue(GameRunner.waitForState(3, 120000));
        for (int slot = 0; slot < 48; slot++) {
            // 0x400 is the needed bit; it is set on all 48 banks before the stages are loaded.
            ObjectTable.slots[slot].flags |= 0x401;
        }
        // Steps GameMain.stage through 1..8 so that every stage's banks are loaded.
        for (GameMain.stage = 1; GameMain.stage <= 8; GameMain.stage++) {
            ObjectTable.loadLevel();
        }
        WorldScene.loadTables();
        for (int kind = 0; kind < 15; kind++) {
            Sprite bank = ObjectTable.slots[UNIT_SLOTS[kind]];
            boolean carrier = kind == 1 || kind == 3;
            boolean vehicle = carrier || kind == 8 || kind == 11 || kind == 13 || kind == 14;
            int hit = WorldScene.getNpcValue(kind, 21);
            for (int direction = 0; direction < 8; direction++) {
                // One animation per direction: 24..31, or 72..79 for carriers.
                int attack = (carrier ? 72 : 24) + direction;
                // The hit frame is a step index, so the attack needs more steps than that index.
                assertTrue("kind " + kind + " anim " + attack, bank.frameCount(attack) > hit);
                int death = (vehicle ? 32 : 56) + direction;
                assertTrue("kind " + kind + " anim " + death, bank.frameCount(death) > 1);
            }
        }
        assertTrue(ObjectTable.slots[23].frameCount(0) >= 10 && ObjectTable.slots[23].frameCount(1) >= 10);
        assertTrue(ObjectTable.slots[41].frameCount(0) > 9);
        // map tiles 0-5 (grass, dirt, rock, water, bridge, cliff; MapInfo draws the legend frame) differ in colour
        Sprite tiles = ObjectTable.slots[44];
        int[] rgb = new int[6];
        for (int f = 0; f < 6; f++) {
            ((GameImage) tiles.extra).image.getRGB(rgb, f, 1, tiles.frameTable[f][0] + 16, tiles.frameTable[f][1] + 16, 1, 1);
            for (int g = 0; g < f; g++) {
                assertTrue("tile frames " + g + " and " + f, rgb[g] != rgb[f]);
            }
        }
    }
}
