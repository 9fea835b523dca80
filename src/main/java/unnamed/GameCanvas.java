package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ea.sdk.SDKMIDlet;

// The game's only screen: forwards paint to GameMain.render, turns key events
// into one bit per key, latches them once per frame, and gives the game clock.
public final class GameCanvas extends Canvas {
    // Key bits: directions, fire, soft keys, digits 0..9 (128 << d), '*', '#', clear.
    static final int UP = 0x1, DOWN = 0x2, LEFT = 0x4, RIGHT = 0x8, FIRE = 0x10;
    /**
     * Digit bits run 128 << 0 = 0x80 up to 128 << 9 = 0x10000, so STAR starts at the next free
     * bit, 0x20000.
     */
    static final int SOFT_LEFT = 0x20, SOFT_RIGHT = 0x40, STAR = 0x20000, POUND = 0x40000, CLEAR = 0x80000;

    // Physically down, and edges gathered by events since the last frame.
    private static int down, pendPressed, pendReleased;
    // Latched for the current frame.
    private static int pressed, held, released;
    // Frames during which key input is ignored.
    private static int block;

    public GameMain game;
    private GraphicsWrapper gfx;

    public GameCanvas() {
    }

    // Called once on the game thread before the frame loop.
    public void initCanvas() {
        gfx = new GraphicsWrapper();
        game = new GameMain(this);
        // Zero frames: input is read from the first frame on.
        clearKeys(0);
    }

    // Latches the key state for the frame about to run, then reports each new
    // press to the game on this (the game) thread. A report that clears the
    // keys (e.g. pausing) wipes the press before the frame sees it.
    public void prepareFrame() {
        latch();
        // Works on a copy, so the loop can clear bits of fresh while pressed stays what the frame
        // latched.
        int fresh = pressed;
        // Stops once no unreported bit is left, so it never walks past the highest pressed bit.
        for (int bit = 1; fresh != 0; bit <<= 1) {
            if ((fresh & bit) != 0) {
                fresh &= ~bit;
                // Re-read because an earlier onKeyPressed may have called clearKeys, which zeroes
                // pressed; later presses of the same frame are then dropped.
                if ((pressed & bit) != 0) {
                    GameMain.onKeyPressed(bit);
                }
            }
        }
    }

    protected void paint(Graphics g) {
        // A paint can arrive before initCanvas has created the game; nothing is drawn then.
        if (game == null) {
            return;
        }
        // An exception from rendering is dropped, so paint always returns normally.
        try {
            gfx.setGraphics(g);
            GameMain.render(gfx);
        } catch (Exception ignored) {
        }
    }

    protected void keyPressed(int keyCode) {
        keyDown(keyBit(keyCode));
    }

    protected void keyReleased(int keyCode) {
        keyUp(keyBit(keyCode));
    }

    protected void hideNotify() {
        SDKMIDlet.instance.pause();
    }

    protected void showNotify() {
        SDKMIDlet.instance.resume();
    }

    // Maps a key code to its bit, 0 for keys the game does not use.
    int keyBit(int keyCode) {
        int bit = fixedKeyBit(keyCode);
        if (bit != 0) {
            return bit;
        }
        // Stays 0 if getGameAction throws, and actionBit(0) gives 0, the unknown-key bit.
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception ignored) {
        }
        return actionBit(action);
    }

    // Bits of keys with device-independent codes: digits, '*', '#', soft keys, clear.
    static int fixedKeyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 128 << (keyCode - KEY_NUM0);
        }
        switch (keyCode) {
        case KEY_STAR:
            return STAR;
        case KEY_POUND:
            return POUND;
        case -6:
            return SOFT_LEFT;
        case -7:
            return SOFT_RIGHT;
        case -8:
            return CLEAR;
        }
        return 0;
    }

    // Bit of a Canvas game action.
    static int actionBit(int action) {
        switch (action) {
        case Canvas.UP:
            return UP;
        case Canvas.DOWN:
            return DOWN;
        case Canvas.LEFT:
            return LEFT;
        case Canvas.RIGHT:
            return RIGHT;
        case Canvas.FIRE:
            return FIRE;
        }
        return 0;
    }

    // Records a key going down; false if it is ignored (unknown key or input blocked).
    static synchronized boolean keyDown(int bit) {
        // A blocked press is not put in down, so keyUp drops its release as well.
        if (bit == 0 || block > 0) {
            return false;
        }
        down |= bit;
        pendPressed |= bit;
        return true;
    }

    // Records a key going up; a key cleared while down gives no release.
    static synchronized void keyUp(int bit) {
        if ((down & bit) != 0) {
            down &= ~bit;
            pendReleased |= bit;
        }
    }

    // Copies the pending edges into the current frame's state.
    static synchronized void latch() {
        // Each blocked frame uses up one count and shows no keys at all.
        if (block > 0) {
            block--;
            pressed = held = released = 0;
        } else {
            pressed = pendPressed;
            released = pendReleased;
            // Pressed is or-ed in, so a key pressed and released within one frame is still held
            // for that frame.
            held = down | pressed;
        }
        // Cleared on blocked frames too, so edges gathered during the block never reach a later
        // frame.
        pendPressed = pendReleased = 0;
    }

    // True if a key in mask went down since the previous frame.
    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    // True if a key in mask is down in this frame.
    public static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    // True if a key in mask went up since the previous frame.
    public static boolean wasReleased(int mask) {
        return (released & mask) != 0;
    }

    // Forgets all key state and ignores input for the next frames frames.
    public static synchronized void clearKeys(int frames) {
        // Down is cleared as well, so keys down at this moment give no release later.
        down = held = pressed = released = pendPressed = pendReleased = 0;
        block = frames;
    }

    // Game time in ms, without the time spent paused.
    public static long nowMillis() {
        // Subtracting the paused time keeps game time from jumping forward after a resume.
        return System.currentTimeMillis() - SDKMIDlet.instance.pausedDuration;
    }
}
