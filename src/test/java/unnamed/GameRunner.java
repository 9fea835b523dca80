package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ea.sdk.SDKMIDlet;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless device (as org.microemu.app.Headless does,
 * with the MIDlet classes on the system class loader so tests can read the game's state, the record store in memory
 * and the application properties of the built JAD), and presses keys through the game's canvas the way the phone
 * delivers them.
 */
final class GameRunner {
    /**
     * Negative codes for the soft and navigation keys. Digits, '*' and '#' are pressed as their
     * character codes.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static GameCanvas canvas;

    private GameRunner() {
    }

    static GameCanvas start() {
        return start("target/program.jad");
    }

    /** Starts the game with the application properties of the JAD file `jad`. */
    static synchronized GameCanvas start(String jad) {
        // Boots only once. Later calls return the first canvas whatever JAD they name, so the
        // first caller's JAD holds for the whole JVM.
        if (canvas == null) {
            // The system class loader lets the tests share the game's static state. The record
            // store is kept in memory, on a 240 × 320 screen.
            org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
                    "--propertiesjad", jad, "--resizableDevice", "240", "320", "com.ea.sdk.SDKMIDlet" });
            // Up to 10 s (500 × 20 ms) for the MIDlet and its canvas. canvas stays null if none
            // showed.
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
        // Booting may take up to 2 minutes before state 3.
        if (!waitForState(3, 120000)) {
            return false;
        }
        press(softKey);
        // Up to 60 FIRE presses while still in state 3 to skip the title.
        for (int i = 0; i < 60 && GameMain.gameState == 3; i++) {
            press(FIRE);
        }
        return waitForState(4, 10000) && waitForScreen(0, 2000);
    }

    /** Starts the game with a JAD that carries Enable-Cheats: ON (written next to the built one). */
    static GameCanvas startWithCheats() {
        try {
            // Written again on every call, so the file always holds exactly these three
            // properties.
            java.io.FileWriter out = new java.io.FileWriter("target/cheats.jad");
            out.write("MIDlet-Name: Program\nMIDlet-Version: 1.0.0\nEnable-Cheats: ON\n");
            out.close();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return start("target/cheats.jad");
    }

    /** Cheats `mask` (bit k: GameMain.isCheatActive(k)) on and the rest off, as their codes typed would set them. */
    static void setCheats(int mask) {
        try {
            // cheatsEnabled is forced on, so the mask applies even when the game was started
            // without the cheat JAD.
            field(GameMain.class, "cheatsEnabled").setBoolean(null, true);
            field(GameMain.class, "cheatMask").setInt(null, mask);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Types a digit code (a cheat) key by key. */
    static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            // The char widens to its code: '1' becomes 49.
            press(digits.charAt(i));
        }
    }

    /**
     * From the main menu: Play, campaign `campaign` (0 = A, 1 = B) in the mode select, row `row` of its mission
     * select; returns whether that mission's briefing (screen 8) shows.
     */
    static boolean toBriefing(int campaign, int row) {
        choose(1);
        if (!waitForScreen(15, 2000)) {
            return false;
        }
        for (int i = 0; i < 3 && GameMenu.selectedIndex != campaign; i++) {
            press(RIGHT);
        }
        press(FIRE);
        if (!waitForScreen(6, 2000)) {
            return false;
        }
        for (int i = 0; i < 16 && GameMenu.selectedIndex != row; i++) {
            press(DOWN);
        }
        press(FIRE);
        return waitForScreen(8, 2000);
    }

    /** From the main menu into the battle of mission row `row` of campaign `campaign`, the briefing skipped. */
    static boolean toBattle(int campaign, int row) {
        if (!toBriefing(campaign, row)) {
            return false;
        }
        press(SOFT_LEFT);
        return waitForState(5, 60000);
    }

    /**
     * From the main menu into a skirmish: Play, skirmish, map row `map`, own side `own` and opponent `opponent`
     * (0 Alliance, 1 Syndicate, 2 random); returns whether the battle runs.
     */
    static boolean toSkirmish(int map, int own, int opponent) {
        choose(1);
        if (!waitForScreen(15, 2000)) {
            return false;
        }
        for (int i = 0; i < 3 && GameMenu.selectedIndex != 2; i++) {
            press(LEFT);
        }
        press(FIRE);
        if (!waitForScreen(9, 2000)) {
            return false;
        }
        // The map is chosen with DOWN, the sides with RIGHT, and each step is confirmed with FIRE.
        int[] choices = { map, own, opponent };
        for (int step = 0; step < 3; step++) {
            for (int i = 0; i < 6 && GameMenu.selectedIndex != choices[step]; i++) {
                press(step == 0 ? DOWN : RIGHT);
            }
            press(FIRE);
        }
        return waitForState(5, 60000);
    }

    /** Waits for each of the next `messages` radio messages (Hud screen 4, with any queued behind it); reads it. */
    static void readRadio(int messages) {
        for (int m = 0; m < messages; m++) {
            // Each message gets 30 s to appear.
            long end = System.currentTimeMillis() + 30000;
            while (Hud.screen != 4 && System.currentTimeMillis() < end) {
                sleep(20);
            }
            if (Hud.screen != 4) {
                throw new AssertionError("no radio message");
            }
            // Up to 20 presses, since messages queued behind it keep screen 4 showing.
            for (int i = 0; i < 20 && Hud.screen == 4; i++) {
                press(FIRE);
            }
            if (Hud.screen != 1) {
                throw new AssertionError("the radio message stays");
            }
        }
    }

    /** From the main menu into the default skirmish (first map, Alliance against Syndicate), the cursor showing. */
    static void toDefaultSkirmish() {
        if (!toMainMenu(SOFT_RIGHT) || !toSkirmish(0, 0, 1)) {
            throw new AssertionError("skirmish");
        }
        for (int i = 0; i < 100 && Hud.screen != 1; i++) {
            sleep(50);
        }
        if (Hud.screen != 1) {
            throw new AssertionError("battle cursor");
        }
    }

    /** The first of the player's units in the battle, or null. */
    static Unit ownUnit() {
        for (int i = 0; i < 64; i++) {
            if (WorldScene.entityActive[i] == 1 && ((Unit) WorldScene.entities[i]).team == 0) {
                return (Unit) WorldScene.entities[i];
            }
        }
        return null;
    }

    /** The text the current screen draws, read back glyph by glyph from the fonts' sheets. */
    static String shownText() {
        final StringBuffer shown = new StringBuffer();
        final java.lang.reflect.Field font = field(AppInitializer.class, "font");
        // Only drawRegion records. A glyph is found by its x and y on the current font's sheet, 7
        // ints per glyph, and the rest of the drawing is ignored.
        Graphics recorder = new Graphics() {
            public void drawRegion(Image image, int x, int y, int w, int h, int transform, int dx, int dy, int anchor) {
                AppInitializer.Font f;
                try {
                    f = (AppInitializer.Font) font.get(null);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
                for (int g = 0; f != null && g < f.codes.length; g++) {
                    if (f.sheet.image == image && f.glyphs[g * 7] == x && f.glyphs[g * 7 + 1] == y) {
                        shown.append(f.codes[g]);
                    }
                }
            }

            public void setClip(int x, int y, int w, int h) {
            }

            public void setColor(int rgb) {
            }

            public void fillRect(int x, int y, int w, int h) {
            }
        };
        // Pausing holds the MIDlet's own frames so this paint does not run alongside them. The 300
        // ms let a running frame finish, and the previous value is restored after.
        boolean held = SDKMIDlet.instance.paused;
        SDKMIDlet.instance.paused = true;
        sleep(300);
        canvas.paint(recorder);
        SDKMIDlet.instance.paused = held;
        return shown.toString();
    }

    /** All bytes of a stream, closed after. */
    static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1;) {
            out.write(c);
        }
        in.close();
        return out.toByteArray();
    }

    /** Puts the battle cursor on a map point and waits a frame for the game to see what is under it. */
    static void aim(int x, int y) {
        CursorController.cursorX = x;
        CursorController.cursorY = y;
        sleep(200);
    }

    /** Moves down the current menu to row `index` and selects it. */
    static void choose(int index) {
        // Up to 12 presses. FIRE selects whatever row is reached even if it is not `index`.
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
            // Restores the interrupt flag that the catch cleared.
            Thread.currentThread().interrupt();
        }
    }

    /** From the main menu, holds the MIDlet's frame loop once: from then on the test thread runs the frames. */
    static GameCanvas holdFrames() {
        GameCanvas game = start();
        // If the frames are already held, the game is left where it is; otherwise it first goes to
        // the main menu and waits 600 ms for the loop to stop.
        if (!SDKMIDlet.instance.paused) {
            if (!toMainMenu(SOFT_RIGHT)) {
                throw new AssertionError("main menu");
            }
            SDKMIDlet.instance.paused = true;
            sleep(600);
        }
        return game;
    }

    /** One frame of the game, run by the test thread. */
    static void frame() {
        canvas.prepareFrame();
        GameMain.update(GameCanvas.nowMillis());
        canvas.repaint();
        // Waits for the paint to finish, so the frame is complete on return.
        canvas.serviceRepaints();
    }

    /** Runs n frames of the battle; radio messages are read and dismissed with fire as they come. */
    static void run(int n) {
        for (int i = 0; i < n && GameMain.gameState == 5; i++) {
            // While a radio message shows, FIRE is held over every eighth frame only, so each
            // press spans one frame.
            boolean radio = Hud.screen == 4 && i % 8 == 0;
            if (radio) {
                canvas.keyPressed(FIRE);
            }
            frame();
            if (radio) {
                canvas.keyReleased(FIRE);
            }
        }
    }

    /** The mission of `region` loaded (loadRegion), its opening radio messages read, god mode on. */
    static void toMission(int region) {
        loadRegion(region);
        run(100);
        // Bit 3 is god mode; every other cheat is turned off.
        setCheats(1 << 3);
    }

    /** Selects `units` only, aims at `target` and fires, with the frames held; returns the action the cursor took. */
    static int order(Entity target, Unit units) {
        // isMoving serves as the selection mark here: it is cleared on every active unit, then set
        // on `units` alone.
        for (int i = 0; i < 64; i++) {
            if (WorldScene.entityActive[i] == 1) {
                ((Unit) WorldScene.entities[i]).isMoving = false;
            }
        }
        units.isMoving = true;
        // Revealed so the fog does not hide the target, and scrolled so it sits at 120, 140 in the
        // view, clamped at 0.
        WorldScene.revealCircle(target.posX, target.posY, 64);
        ViewportScroller.x = Math.max(0, target.posX - 120);
        ViewportScroller.y = Math.max(0, target.posY - 140);
        CursorController.cursorX = target.posX;
        CursorController.cursorY = target.posY;
        // Eight frames for the cursor to see what is under it before the action is read.
        run(8);
        int action = CursorController.resolveActionType();
        key(FIRE);
        return action;
    }

    /** Takes every free effect slot (entities 160-415), as a busy battle does; returns them for release. */
    static java.util.Vector takeEffectSlots() {
        java.util.Vector taken = new java.util.Vector();
        // Allocates until none is left, so every free effect slot is held.
        for (Entity effect; (effect = WorldScene.allocateEntity(2)) != null;) {
            taken.addElement(effect);
        }
        return taken;
    }

    /** Frees the effect slots that takeEffectSlots took. */
    static void releaseEffectSlots(java.util.Vector taken) {
        for (int i = 0; i < taken.size(); i++) {
            WorldScene.removeEntity((Entity) taken.elementAt(i));
        }
    }

    /** A key pressed for a frame, then released, with the frames held. */
    static void key(int code) {
        canvas.keyPressed(code);
        run(1);
        canvas.keyReleased(code);
        run(2);
    }

    /** What the mission select does for a campaign mission (screen 6, the briefing), then loading, frames held. */
    static void loadRegion(int region) {
        holdFrames();
        // Cleared as the mission select would, so a skirmish run earlier does not carry over.
        WorldScene.forcedSides = false;
        WorldScene.skipCollision = false;
        WorldScene.currentRegion = region;
        AppInitializer.setMode(WorldScene.skillValue(region, 16));
        ScriptEngine.release();
        ScriptEngine.init(region);
        ScriptEngine.loadScripts(region);
        GameMain.setState(8);
        // Up to 400 held frames for loading to reach the battle.
        for (int i = 0; i < 400 && GameMain.gameState != 5; i++) {
            frame();
        }
        if (GameMain.gameState != 5) {
            throw new AssertionError("battle of region " + region);
        }
    }
}
