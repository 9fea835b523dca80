/*
 * Walks the exit prompt twice from the main menu. Row 7 opens the confirm screen (13), the right
 * soft key returns to the menu with the game still in state 4, and the left soft key ends the
 * MIDlet. Record 1 of the in-memory store is checked empty first and filled after.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.ea.sdk.SDKMIDlet;

/** Exit asks first; No goes back, Yes saves the progress and ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitConfirmsSavesAndEnds() {
        assertTrue("main menu", GameRunner.toMainMenu(GameRunner.SOFT_LEFT));
        assertNull("nothing saved yet", AppInitializer.readSave(1));
        GameRunner.choose(7);
        assertTrue("exit confirm", GameRunner.waitForScreen(13, 2000));
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertTrue("No goes back", GameRunner.waitForScreen(0, 2000));
        assertEquals(4, GameMain.gameState);

        GameRunner.choose(7);
        assertTrue(GameRunner.waitForScreen(13, 2000));
        GameRunner.press(GameRunner.SOFT_LEFT);
        // Polls up to 100 × 20 ms for the MIDlet's context to go away.
        for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(SDKMIDlet.instance) != null; i++) {
            GameRunner.sleep(20);
        }
        assertNull("the MIDlet ended", MIDletBridge.getMIDletContext(SDKMIDlet.instance));
        assertNotNull("progress saved", AppInitializer.readSave(1));
    }
}
