/*
 * Boots the game from a JAD with cheats enabled and drives it by digit codes typed at the main
 * menu. One code must raise the progress fields and let the mode select move onto the second
 * campaign. The other, typed twice, must first set the achievement bits and then clear every
 * active flag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With Enable-Cheats: ON, typed codes unlock all missions and show all achievements, and toggle off. */
public class CheatTest {
    /**
     * Twelve bits, 16 through 27; masking lets other flag bits vary on the first check.
     */
    private static final int ALL_ACHIEVEMENTS = 0xfff << 16;

    @Test
    public void unlockAllAndShowAllAchievements() {
        GameRunner.startWithCheats();
        assertTrue("main menu", GameRunner.toMainMenu(GameRunner.SOFT_LEFT));

        GameRunner.type("1234");
        assertEquals(7, GameMain.bestWorld);
        assertEquals(14, GameMain.bestStage);
        assertEquals(18, GameMain.maxLives);
        GameRunner.choose(1);
        assertTrue("mode select", GameRunner.waitForScreen(15, 2000));
        GameRunner.press(GameRunner.RIGHT);
        assertEquals("the second campaign is open", 1, GameMenu.selectedIndex);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertTrue(GameRunner.waitForScreen(0, 2000));

        GameRunner.type("4321");
        assertEquals(ALL_ACHIEVEMENTS, WorldScene.getActiveFlags() & ALL_ACHIEVEMENTS);
        GameRunner.type("4321");
        assertEquals("typed again, the code is off", 0, WorldScene.getActiveFlags());
    }
}
