package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options and progress go to the record store and are read back when the game starts again. */
public class SaveTest {
    @Test
    public void progressIsReadBackAtTheNextStart() {
        // The left soft key answers the sound prompt with yes.
        assertTrue("main menu", GameRunner.toMainMenu(GameRunner.SOFT_LEFT));
        GameMain.bestWorld = 4;
        GameMain.bestStage = 9;
        GameMain.bestTotal = 5;
        // Item 3 of the main menu opens the options screen, 7.
        GameRunner.choose(3);
        assertTrue("options", GameRunner.waitForScreen(7, 2000));
        GameRunner.choose(1); // vibration off: saved at once
        GameRunner.sleep(300);
        assertFalse(GameMain.vibrateOn);
        GameRunner.choose(3); // order lines off
        assertFalse(GameMain.orderLinesOn);
        GameRunner.press(GameRunner.SOFT_RIGHT);

        // Wrong values go into memory, so the checks after the restart pass only if the saved
        // values are read back.
        GameMain.bestWorld = 0;
        GameMain.bestStage = -1;
        GameMain.bestTotal = 0;
        GameMain.vibrateOn = true;
        GameMain.orderLinesOn = true;
        restart();
        assertTrue("the game starts again", GameRunner.waitForState(3, 120000));
        assertEquals(4, GameMain.bestWorld);
        assertEquals(9, GameMain.bestStage);
        assertEquals(5, GameMain.bestTotal);
        assertFalse(GameMain.vibrateOn);
        assertFalse(GameMain.orderLinesOn);
    }

    /** Starts the game over as a new run of the MIDlet would: the save reader begins at offset 0. */
    private static void restart() {
        try {
            GameRunner.field(GameMain.class, "saveOffset").setInt(null, 0);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        GameMain.goToTitle();
    }
}
