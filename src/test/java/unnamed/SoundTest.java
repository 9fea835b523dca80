/*
 * Boots to the main menu answering the sound prompt with the right soft key, checks no tune plays,
 * then in Options toggles music on and off with FIRE and flips vibration by choosing its row.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** "Sound on?" answered no keeps the menu silent; Options turns the menu tune on and off, and vibration. */
public class SoundTest {
    @Test
    public void soundPromptNoThenMusicAndVibrationOptions() {
        assertTrue("main menu", GameRunner.toMainMenu(GameRunner.SOFT_RIGHT));
        assertFalse("right soft key: sound off", GameMain.musicOn);
        GameRunner.sleep(1000);
        // Tune -1 is what the test expects both on the silent menu and after music is switched
        // off.
        assertTrue("silent menu", GameRunner.waitForTune(-1, 0));

        GameRunner.choose(3);
        assertTrue("options", GameRunner.waitForScreen(7, 2000));
        GameRunner.press(GameRunner.FIRE);
        assertTrue(GameMain.musicOn);
        assertTrue("menu tune", GameRunner.waitForTune(28, 2000));
        GameRunner.sleep(300);
        GameRunner.press(GameRunner.FIRE);
        assertFalse(GameMain.musicOn);
        assertTrue("music stops", GameRunner.waitForTune(-1, 2000));
        GameRunner.sleep(300);

        // Saving the old flag lets the check pass whichever way vibration started.
        boolean vibration = GameMain.vibrateOn;
        GameRunner.choose(1);
        assertTrue(vibration != GameMain.vibrateOn);
    }
}
