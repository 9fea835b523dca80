package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the MIDlet boots (fonts, text, loading bar), asks "sound on?" and reaches the main menu. */
public class StartTest {
    @Test
    public void startReachesMainMenu() {
        GameRunner.start();
        assertTrue("sound prompt", GameRunner.waitForState(3, 120000));
        GameRunner.press(GameRunner.SOFT_LEFT);
        for (int i = 0; i < 60 && GameMain.gameState == 3; i++) {
            GameRunner.press(GameRunner.FIRE);
        }
        assertTrue("main menu", GameRunner.waitForState(4, 10000));
        assertEquals(0, GameMenu.screenId);
        assertTrue("left soft key turns sound on", GameMain.vibrateOn);
    }
}
