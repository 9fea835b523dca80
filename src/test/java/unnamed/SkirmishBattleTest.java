package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A skirmish with the chosen sides (own Syndicate against the Alliance) starts with those factions and
 * the ambient tune, a fight switches to the battle tune, and a win without support powers earns the skirmish
 * achievement (bit 25, "Conqueror"), shown once, then the main menu.
 */
public class SkirmishBattleTest {
    @Test
    public void skirmishWithChosenSidesWinsTheSkirmishAchievement() {
        GameRunner.startWithCheats();
        assertTrue("main menu", GameRunner.toMainMenu(GameRunner.SOFT_LEFT));
        assertTrue("battle", GameRunner.toSkirmish(0, 1, 0));
        assertEquals("first skirmish map", 15, WorldScene.currentRegion);
        assertTrue(WorldScene.forcedSides);
        // Team 0 plays side 1 and team 1 plays side 0.
        assertEquals("own side", 1, WorldScene.sideA);
        assertEquals("opponent", 0, WorldScene.sideB);
        int[] bases = new int[2];
        // The test treats slots 64..159 as buildings.
        for (int i = 64; i < 160; i++) {
            Building building = (Building) WorldScene.entities[i];
            // Only teams 0 and 1 are counted.
            if (WorldScene.entityActive[i] == 1 && building.team < 2) {
                // Because of the side swap, a building of team t is expected to hold 1 - t in
                // veteranLevel.
                assertEquals("buildings of the chosen factions", 1 - building.team, building.veteranLevel);
                bases[building.team]++;
            }
        }
        assertTrue("both bases", bases[0] > 0 && bases[1] > 0);
        assertTrue("ambient music", GameRunner.waitForTune(29, 3000));
        // skirmish maps start without units: a rifleman of each side, face to face
        WorldScene.spawnUnit(9, 144, 224, 0, 4, (byte) 1);
        WorldScene.spawnUnit(0, 164, 224, 1, 4, (byte) 0);
        assertTrue("a fight: battle music", GameRunner.waitForTune(30, 5000));

        // With cheats on, this input has to end the battle, since the results screen is expected
        // within 5 s.
        GameRunner.type("2345");
        assertTrue("results", GameRunner.waitForState(7, 5000) && GameRunner.waitForScreen(4, 2000));
        // Exactly this bit must be set and no other flag.
        assertEquals("skirmish won without powers", 1 << 25, WorldScene.getActiveFlags());
        assertTrue("kept", (GameMain.bestTotal & 1 << 25) != 0);
        GameRunner.press(GameRunner.FIRE);
        // State 11 with screen 12 shows the new achievement. The right soft key then leads to the
        // main menu.
        assertTrue("new achievement", GameRunner.waitForState(11, 2000) && GameRunner.waitForScreen(12, 2000));
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertTrue("main menu", GameRunner.waitForState(4, 2000) && GameRunner.waitForScreen(0, 2000));
    }
}
