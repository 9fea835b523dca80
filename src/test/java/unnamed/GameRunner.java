package unnamed;

import javax.microedition.lcdui.Display;

import com.ea.sdk.SDKMIDlet;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless device (as org.microemu.app.Headless does,
 * with the MIDlet classes on the system class loader so tests can read the game's state), and presses keys through
 * the game's canvas the way the phone delivers them.
 */
final class GameRunner {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static GameCanvas canvas;

    private GameRunner() {
    }

    static synchronized GameCanvas start() {
        if (canvas == null) {
            org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320",
                    "com.ea.sdk.SDKMIDlet" });
            for (int i = 0; i < 500 && (SDKMIDlet.instance == null || canvas == null); i++) {
                sleep(20);
                if (SDKMIDlet.instance != null) {
                    canvas = (GameCanvas) Display.getDisplay(SDKMIDlet.instance).getCurrent();
                }
            }
        }
        return canvas;
    }

    /** Waits up to `millis` for the game to reach `state`; returns whether it did. */
    static boolean waitForState(int state, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (GameMain.gameState != state && System.currentTimeMillis() < end) {
            sleep(20);
        }
        return GameMain.gameState == state;
    }

    static boolean waitForScreen(int screen, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (GameMenu.screenId != screen && System.currentTimeMillis() < end) {
            sleep(20);
        }
        return GameMenu.screenId == screen;
    }

    /** A press held for three frames, then released, then three frames for the game to act. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        sleep(220);
        canvas.keyReleased(keyCode);
        sleep(220);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
