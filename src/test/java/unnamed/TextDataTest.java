package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import com.ea.sdk.SDKMIDlet;

// Reads the generated text data (tools/pack_text.py, built into target/classes)
// through the game's own readers: font metrics, text header and text chunks.
public class TextDataTest {
    public static class PackMIDlet extends SDKMIDlet {
    }

    /**
     * Reads from the classpath, the built target/classes, not from a temporary folder.
     */
    private static byte[] resource(int id) throws Exception {
        return GameRunner.readAll(TextDataTest.class.getResourceAsStream("/df" + id + "_0"));
    }

    @Test
    public void bodyFontMeasuresText() throws Exception {
        AppInitializer.useSprite(AppInitializer.loadFont(new GameImage(null), resource(10)));
        assertEquals(12, AppInitializer.lineHeight());
        // 'H' and 'i' are 4 and 1 pixels wide, plus one pixel each between glyphs
        assertEquals(5 + 2, AppInitializer.measureWidth(new Label("Hi")));
    }

    @Test
    public void headerAndChunksGiveStrings() throws Exception {
        // Drops any index cached by an earlier test. A new PackMIDlet from this class loader then
        // makes the stream read the built files.
        PackedResourceStream.closeCached();
        Field loaded = PackedResourceStream.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
        new PackMIDlet();
        assertEquals(1, AppInitializer.parseConfig(resource(16)));
        assertEquals("English", AppInitializer.setRowText(0, 0, null).toString());
        // The labels below are checked only after these modes are set.
        AppInitializer.setMode(1);
        AppInitializer.setMode(2);
        AppInitializer.setMode(20);
        assertEquals("Loading...", AppInitializer.loadLabel(17, null).toString());
        // The placeholder %0 comes back unformatted.
        assertEquals("Cost: %0", AppInitializer.loadLabel(74, null).toString());
        assertEquals("Options", AppInitializer.loadLabel(336, null).toString());
        // Modes 30 and 31 load different briefing chunks that both use id 600.
        AppInitializer.setMode(30);
        assertEquals("First Steps", AppInitializer.loadLabel(600, null).toString());
        AppInitializer.setMode(31);
        assertEquals("Ore Rush", AppInitializer.loadLabel(600, null).toString());
        // the menu text stays resident when a briefing chunk replaces another
        assertEquals("Options", AppInitializer.loadLabel(336, null).toString());
        assertTrue(AppInitializer.loadLabel(93, null).length() > 0);
    }
}
