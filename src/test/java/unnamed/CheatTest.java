package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;

/** Job 17: with Enable-Cheats: ON, typed codes unlock all missions and show all achievements, and toggle off. */
public class CheatTest {
    private static final int ALL_ACHIEVEMENTS = 0xfff << 16;

    @Test
    public void unlockAllAndShowAllAchievements() throws IOException {
        File jad = new File("target/cheats.jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Program\nMIDlet-Version: 1.0.0\nEnable-Cheats: ON\n");
        out.close();
        GameRunner.start(jad.getPath());
        assertTrue("main menu", GameRunner.toMainMenu(GameRunner.SOFT_LEFT));

        type("1234");
        assertEquals(7, GameMain.bestWorld);
        assertEquals(14, GameMain.bestStage);
        assertEquals(18, GameMain.maxLives);
        GameRunner.choose(1);
        assertTrue("mode select", GameRunner.waitForScreen(15, 2000));
        GameRunner.press(GameRunner.RIGHT);
        assertEquals("the second campaign is open", 1, GameMenu.selectedIndex);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertTrue(GameRunner.waitForScreen(0, 2000));

        type("4321");
        assertEquals(ALL_ACHIEVEMENTS, WorldScene.getActiveFlags() & ALL_ACHIEVEMENTS);
        type("4321");
        assertEquals("typed again, the code is off", 0, WorldScene.getActiveFlags());
    }

    private static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            GameRunner.press(digits.charAt(i));
        }
    }
}
