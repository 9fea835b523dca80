/*
 * Plays one campaign session over four tests that NAME_ASCENDING runs in letter order, each
 * starting where the previous one stopped: a ends in a battle, b in the retried mission 1, c at
 * the main menu. Progress is checked on GameMain fields (bestWorld, bestStage, bestTotal,
 * maxLives), on WorldScene.getActiveFlags for what the results announce and on
 * devicePlayer.currentId for the tune playing. The codes 2345 and 3456 end a battle as a win and a
 * loss, so the flows after a battle need no fighting. States and screens are awaited by number
 * through GameRunner, with up to 60 s for a battle to load.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The campaign, with its tunes and cheats, one game for the class, each test going on from where the last
 * one left: mode select, mission select, briefing and battle with its ambient tune; a win to the results, the new
 * medal and the next mission's briefing; a loss to a retry; cheats in battle; the pause menu's restart and quit; the
 * unlocks that missions 2 and 7 give and the campaign end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignBattleTest {
    /**
     * Turns every cheat off, then types `code` once: the codes toggle, and any code typed in a battle ends it while
     * 2345 or 3456 is on.
     */
    private static void cheat(String code) {
        // The codes toggle, so without the reset a code that is already on would be switched off.
        GameRunner.setCheats(0);
        GameRunner.type(code);
    }

    /**
     * Soft right opens the pause menu (state 6, screen 3), item 5 asks to quit (screen 19) and
     * soft left confirms, back to the main menu (state 4, screen 0).
     */
    private static void pauseAndQuit() {
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertTrue("pause", GameRunner.waitForState(6, 2000) && GameRunner.waitForScreen(3, 2000));
        GameRunner.choose(5);
        assertTrue("quit?", GameRunner.waitForScreen(19, 2000));
        GameRunner.press(GameRunner.SOFT_LEFT);
        assertTrue("main menu", GameRunner.waitForState(4, 2000) && GameRunner.waitForScreen(0, 2000));
    }

    @Test
    public void a_modeSelectMissionSelectBriefingToBattle() {
        GameRunner.startWithCheats();
        assertTrue(GameRunner.toMainMenu(GameRunner.SOFT_LEFT));
        GameRunner.choose(1);
        assertTrue("mode select", GameRunner.waitForScreen(15, 2000));
        // One press lands on entry 2, past the locked campaign B at entry 1.
        GameRunner.press(GameRunner.RIGHT);
        assertEquals("campaign B locked: skipped", 2, GameMenu.selectedIndex);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertTrue("Back: main menu", GameRunner.waitForScreen(0, 2000));

        assertTrue("briefing of mission 0", GameRunner.toBriefing(0, 0));
        assertEquals(0, WorldScene.currentRegion);
        // Label 600 holds the title of the current mission's briefing.
        assertEquals("First Steps", AppInitializer.loadLabel(600, null).toString());
        assertTrue("pages", GameRunner.staticInt(ListMenu.class, "count") > 1);
        assertTrue("the page shows its Next page key", GameRunner.shownText().contains("Nextpage"));
        // Fire turns the briefing page, so the list cursor moves to 1.
        GameRunner.press(GameRunner.FIRE);
        assertEquals("Next page", 1, GameRunner.staticInt(ListMenu.class, "cursor"));
        // Soft left skips the rest into loading (state 8), then the battle (state 5).
        GameRunner.press(GameRunner.SOFT_LEFT);
        assertTrue("Skip: loading", GameRunner.waitForState(8, 2000));
        assertTrue("battle", GameRunner.waitForState(5, 60000));
        assertEquals(0, WorldScene.currentRegion);
        assertTrue("ambient music", GameRunner.waitForTune(29, 3000));
        GameRunner.readRadio(1);
        // the tutorial's first task: move the cursor; then its next hint
        for (int i = 0; i < 40 && Hud.screen != 4; i++) {
            GameRunner.press(GameRunner.RIGHT);
        }
        GameRunner.readRadio(1);
    }

    @Test
    public void b_winShowsResultsAndNewMedalThenNextMissionLossRetries() {
        assertEquals(5, GameMain.gameState);
        cheat("2345");
        assertTrue("results", GameRunner.waitForState(7, 5000) && GameRunner.waitForScreen(4, 2000));
        assertEquals("mission 1 opens", 1, GameMain.bestWorld);
        // The low 16 bits of the active flags carry one announce bit per mission; bit 0 is mission
        // 0.
        assertEquals("medal of mission 0", 1, WorldScene.getActiveFlags() & 0xffff);
        // Tune 32 follows a win and tune 33 a loss.
        assertEquals("victory jingle", 32, GameMain.devicePlayer.currentId);
        GameRunner.press(GameRunner.FIRE);
        assertTrue("new medal", GameRunner.waitForState(11, 2000) && GameRunner.waitForScreen(12, 2000));
        GameRunner.press(GameRunner.FIRE);
        assertTrue("next briefing", GameRunner.waitForScreen(8, 2000));
        assertEquals(1, WorldScene.currentRegion);
        assertEquals("Ore Rush", AppInitializer.loadLabel(600, null).toString());
        GameRunner.press(GameRunner.SOFT_LEFT);
        assertTrue(GameRunner.waitForState(5, 60000));
        // The new battle starts with every active flag clear, while bit 0 of bestTotal keeps the
        // medal.
        assertEquals("a new battle announces nothing again", 0, WorldScene.getActiveFlags());
        assertEquals("the medal is kept", 1, GameMain.bestTotal & 1);
        GameRunner.readRadio(1);

        cheat("3456");
        assertTrue("defeat", GameRunner.waitForState(7, 5000) && GameRunner.waitForScreen(5, 2000));
        assertEquals("defeat jingle", 33, GameMain.devicePlayer.currentId);
        GameRunner.press(GameRunner.FIRE);
        // Fire on the defeat screen reloads the same mission (state 8, then battle, region still
        // 1).
        assertTrue("retry: loading", GameRunner.waitForState(8, 2000));
        assertTrue("retry: battle", GameRunner.waitForState(5, 60000));
        assertEquals(1, WorldScene.currentRegion);
        GameRunner.readRadio(1);
    }

    @Test
    public void c_cheatsThenPauseRestartsAndQuitsTheMission() {
        assertEquals(5, GameMain.gameState);
        // The map rectangle in px, 32 px per tile column and row.
        int[] map = { 0, 0, MapInfo.tileColumns * 32, MapInfo.tileRows * 32 };
        assertTrue("fog", WorldScene.visibilityOf(map) < 100);
        cheat("4567");
        assertEquals("whole map revealed", 100, WorldScene.visibilityOf(map));
        // Typed without cheat() so the second 1337 toggles god mode (cheat 3) back off.
        GameRunner.type("1337");
        assertTrue("god mode", GameMain.isCheatActive(3));
        GameRunner.type("1337");
        assertFalse("god mode off", GameMain.isCheatActive(3));

        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertTrue("pause", GameRunner.waitForState(6, 2000) && GameRunner.waitForScreen(3, 2000));
        // Pause menu item 4 asks to restart (screen 21); soft left confirms and reloads mission 1.
        GameRunner.choose(4);
        assertTrue("restart?", GameRunner.waitForScreen(21, 2000));
        GameRunner.press(GameRunner.SOFT_LEFT);
        assertTrue("reloads", GameRunner.waitForState(8, 2000));
        assertTrue(GameRunner.waitForState(5, 60000));
        assertEquals("the same mission", 1, WorldScene.currentRegion);
        GameRunner.readRadio(1);
        pauseAndQuit();
        // After the quit, main menu item 0 (Continue) opens the mission 1 briefing; Clear, then
        // soft right twice, step back through screens 6 and 15 to the main menu.
        GameRunner.choose(0);
        assertTrue("Continue: the mission's briefing", GameRunner.waitForScreen(8, 2000));
        assertEquals(1, WorldScene.currentRegion);
        GameRunner.press(GameRunner.CLEAR);
        assertTrue(GameRunner.waitForScreen(6, 2000));
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertTrue(GameRunner.waitForScreen(15, 2000));
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertTrue(GameRunner.waitForScreen(0, 2000));
    }

    @Test
    public void d_mission2OpensASkirmishMapMission7EndsTheCampaign() {
        cheat("1234");
        GameMain.bestStage = -1; // all of campaign A open; campaign B and the skirmish maps past the first locked
        // Winning mission 2 raises maxLives from 15 to 16 and sets announce bit 2, with bestStage
        // left at -1.
        GameMain.maxLives = 15;
        assertTrue(GameRunner.toBattle(0, 2));
        GameRunner.readRadio(2); // the opening message, then the objective after the letterbox scene
        cheat("2345");
        assertTrue("results", GameRunner.waitForState(7, 5000) && GameRunner.waitForScreen(4, 2000));
        assertEquals("second skirmish map", 16, GameMain.maxLives);
        assertEquals("announced", 1 << 2, WorldScene.getActiveFlags() & 0xffff);
        assertEquals(-1, GameMain.bestStage);
        GameRunner.press(GameRunner.FIRE);
        assertTrue("the new map shown", GameRunner.waitForScreen(12, 2000));
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertTrue("main menu", GameRunner.waitForState(4, 2000) && GameRunner.waitForScreen(0, 2000));

        assertTrue(GameRunner.toBattle(0, 7));
        assertEquals(7, WorldScene.currentRegion);
        GameRunner.readRadio(1);
        cheat("2345");
        // The last mission's win shows the end story (screen 18, message 93), whose typedChars
        // count grows while it is on screen; fire then shows the results, with bestStage set to 8.
        assertTrue("campaign end story", GameRunner.waitForState(7, 5000) && GameRunner.waitForScreen(18, 2000));
        assertEquals(93, GameRunner.staticInt(GameMenu.class, "messageId"));
        int typed = GameRunner.staticInt(GameMenu.class, "typedChars");
        GameRunner.sleep(500);
        assertTrue("typed word by word", GameRunner.staticInt(GameMenu.class, "typedChars") > typed);
        GameRunner.press(GameRunner.FIRE);
        assertTrue("results", GameRunner.waitForScreen(4, 2000));
        assertEquals("campaign B opens", 8, GameMain.bestStage);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertTrue("main menu", GameRunner.waitForState(4, 2000) && GameRunner.waitForScreen(0, 2000));
    }
}
