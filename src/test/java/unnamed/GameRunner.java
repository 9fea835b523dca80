package unnamed;

import javax.microedition.lcdui.Display;

import com.ea.sdk.SDKMIDlet;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless device (as org.microemu.app.Headless does,
 * with the MIDlet classes on the system class loader so tests can read the game's state, the record store in memory
 * and the application properties of the built JAD), and presses keys through the game's canvas the way the phone
 * delivers them.
 */
final class GameRunner {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static GameCanvas canvas;

    private GameRunner() {
    }

    static GameCanvas start() {
        return start("target/program.jad");
    }

    /** Starts the game with the application properties of the JAD file `jad`. */
    static synchronized GameCanvas start(String jad) {
        if (canvas == null) {
            org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
                    "--propertiesjad", jad, "--resizableDevice", "240", "320", "com.ea.sdk.SDKMIDlet" });
            for (int i = 0; i < 500 && (SDKMIDlet.instance == null || canvas == null); i++) {
                sleep(20);
                if (SDKMIDlet.instance != null) {
                    canvas = (GameCanvas) Display.getDisplay(SDKMIDlet.instance).getCurrent();
                }
            }
        }
        return canvas;
    }

    /**
     * Boots the game, answers the sound prompt with `softKey` (left = sound on, right = off) and skips the title
     * animation; returns whether the main menu shows.
     */
    static boolean toMainMenu(int softKey) {
        start();
        if (!waitForState(3, 120000)) {
            return false;
        }
        press(softKey);
        for (int i = 0; i < 60 && GameMain.gameState == 3; i++) {
            press(FIRE);
        }
        return waitForState(4, 10000) && waitForScreen(0, 2000);
    }

    /** Moves down the current menu to row `index` and selects it. */
    static void choose(int index) {
        for (int i = 0; i < 12 && GameMenu.selectedIndex != index; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Waits up to `millis` for the sound player to play tune `id` (-1: nothing); returns whether it does. */
    static boolean waitForTune(int id, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (GameMain.devicePlayer.currentId != id && System.currentTimeMillis() < end) {
            sleep(20);
        }
        return GameMain.devicePlayer.currentId == id;
    }

    /** Reads a private static int of the game (scroll positions the game keeps to itself). */
    static int staticInt(Class owner, String name) {
        try {
            return field(owner, name).getInt(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** A private static field of the game, made accessible. */
    static java.lang.reflect.Field field(Class owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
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
        hold(keyCode, 220);
    }

    /** A key held down for `millis`, then released. */
    static void hold(int keyCode, long millis) {
        canvas.keyPressed(keyCode);
        sleep(millis);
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
