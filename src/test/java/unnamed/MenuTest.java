package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.sdk.SDKMIDlet;

/**
 * On one running game: the main menu, options, help and about, the extras viewers, and pausing when the
 * phone hides the game. Each test starts and ends on the main menu.
 */
public class MenuTest {
    // Rows of the main menu (GameMenu.MAIN_MENU_LABELS): Continue, Play, More games, Options, Extras, Help, About, Exit.
    private static final int PLAY = 1, OPTIONS = 3, EXTRAS = 4, HELP = 5, ABOUT = 6, EXIT = 7;

    @BeforeClass
    public static void boot() {
        // The game is booted once for the whole class. The tests share it, so each one must leave
        // the game on the main menu, as backAtMainMenu checks.
        assertTrue("main menu", GameRunner.toMainMenu(GameRunner.SOFT_LEFT));
    }

    @After
    public void backAtMainMenu() {
        // Main menu means game state 4 and screen 0. Each wait may take up to 3000 ms.
        assertTrue("back at the main menu", GameRunner.waitForState(4, 3000) && GameRunner.waitForScreen(0, 3000));
    }

    /** Without a last mission and without the ad service the menu skips Continue and More games. */
    @Test
    public void mainMenuListsItsItemsAndOpensPlay() {
        assertEquals(PLAY, GameMenu.selectedIndex);
        // Down from Play skips Continue and More games, then wraps from Exit back to Play.
        int[] expected = { OPTIONS, EXTRAS, HELP, ABOUT, EXIT, PLAY };
        for (int i = 0; i < expected.length; i++) {
            GameRunner.press(GameRunner.DOWN);
            assertEquals(expected[i], GameMenu.selectedIndex);
        }
        GameRunner.press(GameRunner.UP);
        assertEquals("up from the first item wraps to Exit", EXIT, GameMenu.selectedIndex);
        GameRunner.choose(PLAY);
        assertTrue("mode select", GameRunner.waitForScreen(15, 2000));
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertTrue(GameRunner.waitForScreen(0, 2000));
        // Cheat codes are typed digits; without Enable-Cheats: ON they unlock nothing.
        for (int digit = 1; digit <= 4; digit++) {
            // The digits are pressed on the main menu. bestStage staying at -1 shows that nothing
            // was unlocked.
            GameRunner.press('0' + digit);
        }
        assertEquals(-1, GameMain.bestStage);
    }

    /** Language list, order lines, and reset progress behind its confirm screen. */
    @Test
    public void optionsLanguageOrderLinesAndReset() {
        GameRunner.choose(OPTIONS);
        assertTrue("options", GameRunner.waitForScreen(7, 2000));
        GameRunner.choose(2);
        assertTrue("language list", GameRunner.waitForScreen(1, 2000));
        // -1 can never be a language, so a 0 afterwards shows that FIRE set it.
        GameMain.selectedLevel = -1;
        GameRunner.press(GameRunner.FIRE);
        assertEquals("English chosen", 0, GameMain.selectedLevel);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertTrue(GameRunner.waitForScreen(7, 2000));

        boolean orderLines = GameMain.orderLinesOn;
        // Choosing row 3 toggles order lines. FIRE on the same row toggles them back, so later
        // tests see the setting unchanged.
        GameRunner.choose(3);
        assertEquals(!orderLines, GameMain.orderLinesOn);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(orderLines, GameMain.orderLinesOn);

        // Progress is set to non-default values so that the reset shows. SOFT_RIGHT (No) keeps
        // them, and SOFT_LEFT (Yes) clears them to world 0 and stage -1.
        GameMain.bestWorld = 3;
        GameMain.bestStage = 9;
        GameRunner.choose(4);
        assertTrue("reset confirm", GameRunner.waitForScreen(20, 2000));
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertTrue(GameRunner.waitForScreen(7, 2000));
        assertEquals("No keeps progress", 9, GameMain.bestStage);
        GameRunner.choose(4);
        assertTrue(GameRunner.waitForScreen(20, 2000));
        GameRunner.press(GameRunner.SOFT_LEFT);
        assertTrue(GameRunner.waitForScreen(7, 2000));
        assertEquals(0, GameMain.bestWorld);
        assertEquals(-1, GameMain.bestStage);
        // This leaves options for the main menu that backAtMainMenu expects.
        GameRunner.press(GameRunner.SOFT_RIGHT);
    }

    /** Help scrolls down and back up; about is one page and shows the MIDlet-Version of the JAD. */
    @Test
    public void helpScrollsAndAboutShowsTheVersion() {
        GameRunner.choose(HELP);
        assertTrue("help", GameRunner.waitForScreen(17, 2000));
        GameRunner.hold(GameRunner.DOWN, 600);
        int scrolled = GameRunner.staticInt(GameMenu.class, "textScroll");
        assertTrue("help scrolls", scrolled > 0);
        // Up is held longer than the 600 ms of Down, so the scroll can come all the way back to 0.
        GameRunner.hold(GameRunner.UP, 1500);
        assertEquals(0, GameRunner.staticInt(GameMenu.class, "textScroll"));
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertTrue(GameRunner.waitForScreen(0, 2000));

        GameRunner.choose(ABOUT);
        assertTrue("about", GameRunner.waitForScreen(14, 2000));
        GameRunner.hold(GameRunner.DOWN, 600);
        assertEquals("about fits on one page", 0, GameRunner.staticInt(GameMenu.class, "textScroll"));
        assertTrue("the version shows", GameRunner.shownText().contains("Version1.0.0"));
        GameRunner.press(GameRunner.SOFT_RIGHT);
    }

    /** The achievement list always opens; the medal list only once a medal is earned, with its detail page. */
    @Test
    public void extrasOpensAchievementsAndEarnedMedals() {
        GameRunner.choose(EXTRAS);
        assertTrue("extras", GameRunner.waitForScreen(11, 2000));
        GameRunner.choose(0);
        // Opening a viewer can take up to 10000 ms.
        assertTrue("achievement viewer", GameRunner.waitForState(10, 10000));
        assertEquals(2, GameMenu2.state);
        GameRunner.press(GameRunner.DOWN);
        assertEquals("next achievement", 1, GameMenu.selectedIndex);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertTrue(GameRunner.waitForState(4, 2000));
        assertEquals(11, GameMenu.screenId);
        GameRunner.choose(1);
        // With no medal earned, choosing row 1 leaves the extras screen open and the game state at
        // 4.
        assertEquals("no medal yet: medals stay shut", 11, GameMenu.screenId);
        assertEquals(4, GameMain.gameState);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertTrue(GameRunner.waitForScreen(0, 2000));

        // bit 1 marks the second medal. The finally block clears it even if an assert fails, so
        // the other tests see no medal.
        GameMain.bestTotal = 1 << 1; // the second medal earned
        try {
            GameRunner.choose(EXTRAS);
            assertTrue(GameRunner.waitForScreen(11, 2000));
            GameRunner.choose(1);
            assertTrue("medal viewer", GameRunner.waitForState(10, 10000));
            assertEquals(0, GameMenu2.state);
            assertEquals("the earned medal is selected", 1, GameMenu.selectedIndex);
            GameRunner.press(GameRunner.FIRE);
            assertEquals("medal detail", 1, GameMenu2.state);
            GameRunner.press(GameRunner.SOFT_RIGHT);
            assertEquals(0, GameMenu2.state);
            GameRunner.press(GameRunner.SOFT_RIGHT);
            assertTrue(GameRunner.waitForState(4, 2000));
            GameRunner.press(GameRunner.SOFT_RIGHT);
        } finally {
            GameMain.bestTotal = 0;
        }
    }

    /** The phone hiding the game pauses it and stops the music; showing it again restarts the menu tune. */
    @Test
    public void hideNotifyPausesAndShowNotifyResumes() {
        // The menu tune must be playing first, so that its stop can be seen.
        assertTrue("menu tune", GameRunner.waitForTune(28, 15000));
        GameCanvas canvas = GameRunner.start();
        canvas.hideNotify();
        assertTrue(SDKMIDlet.instance.paused);
        assertTrue("music stopped", GameRunner.waitForTune(-1, 1000));
        GameRunner.press(GameRunner.DOWN);
        // While paused, the press must not move the selection off Play.
        assertEquals("no input while paused", PLAY, GameMenu.selectedIndex);
        canvas.showNotify();
        assertFalse(SDKMIDlet.instance.paused);
        assertTrue("music restarts", GameRunner.waitForTune(28, 2000));
        GameRunner.press(GameRunner.DOWN);
        assertEquals(OPTIONS, GameMenu.selectedIndex);
        // Up puts the selection back on Play, where the other tests expect to start.
        GameRunner.press(GameRunner.UP);
    }
}
