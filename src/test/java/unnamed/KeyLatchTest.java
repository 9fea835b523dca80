/*
 * Drives GameCanvas's static key state directly: keyDown and keyUp record raw events, and each
 * latch call turns them into the per-frame views isPressed, isHeld and wasReleased. A press is
 * seen on one latch only and stays held until a release is latched, and a release is seen once. A
 * down and an up inside one frame still yield all three. clearKeys(n) forgets the state and
 * refuses keyDown for the next n latches.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class KeyLatchTest {
    @Before
    public void reset() {
        GameCanvas.clearKeys(0);
        GameCanvas.latch();
    }

    @Test
    public void pressIsSeenOnceHeldWhileDownReleasedOnce() {
        GameCanvas.keyDown(GameCanvas.FIRE);
        GameCanvas.latch();
        assertTrue(GameCanvas.isPressed(0x1010));
        assertTrue(GameCanvas.isHeld(GameCanvas.FIRE));
        assertFalse(GameCanvas.isPressed(GameCanvas.UP));

        GameCanvas.latch();
        assertFalse(GameCanvas.isPressed(GameCanvas.FIRE));
        assertTrue(GameCanvas.isHeld(GameCanvas.FIRE));
        assertFalse(GameCanvas.wasReleased(GameCanvas.FIRE));

        GameCanvas.keyUp(GameCanvas.FIRE);
        GameCanvas.latch();
        assertTrue(GameCanvas.wasReleased(GameCanvas.FIRE));
        assertFalse(GameCanvas.isHeld(GameCanvas.FIRE));

        GameCanvas.latch();
        assertFalse(GameCanvas.wasReleased(GameCanvas.FIRE));
    }

    @Test
    public void tapWithinOneFrameCountsAsPressAndHeld() {
        GameCanvas.keyDown(GameCanvas.LEFT);
        GameCanvas.keyUp(GameCanvas.LEFT);
        GameCanvas.latch();
        assertTrue(GameCanvas.isPressed(GameCanvas.LEFT));
        assertTrue(GameCanvas.isHeld(GameCanvas.LEFT));
        assertTrue(GameCanvas.wasReleased(GameCanvas.LEFT));
    }

    @Test
    public void clearKeysForgetsStateAndBlocksFrames() {
        GameCanvas.keyDown(GameCanvas.SOFT_LEFT);
        GameCanvas.latch();
        GameCanvas.clearKeys(2);
        assertFalse(GameCanvas.isHeld(GameCanvas.SOFT_LEFT));
        assertFalse(GameCanvas.isPressed(GameCanvas.SOFT_LEFT));

        for (int frame = 0; frame < 2; frame++) {
            assertFalse(GameCanvas.keyDown(GameCanvas.DOWN));
            GameCanvas.latch();
            assertFalse(GameCanvas.isPressed(-1));
            assertFalse(GameCanvas.isHeld(-1));
        }
        // the key held through the clear gives no release
        GameCanvas.keyUp(GameCanvas.SOFT_LEFT);
        GameCanvas.latch();
        assertFalse(GameCanvas.wasReleased(-1));

        // After the two blocked latches, keyDown is accepted again.
        assertTrue(GameCanvas.keyDown(GameCanvas.DOWN));
        GameCanvas.latch();
        assertTrue(GameCanvas.isPressed(GameCanvas.DOWN));
    }
}
