package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet boots (fonts, text, loading bar), asks "sound on?" and reaches the main menu. */
public class StartTest {
    @Test
    public void startReachesMainMenu() {
        assertTrue("main menu", GameRunner.toMainMenu(GameRunner.SOFT_LEFT));
        // Screen 0 is the main menu, which the other tests also rely on.
        assertEquals(0, GameMenu.screenId);
        assertTrue("left soft key turns sound on", GameMain.musicOn);
    }
}
