/*
 * Checks text measuring, line wrapping and wrapped drawing against a tiny font built before each
 * test. The wrap helper fills a 20-slot offset array through AppInitializer.wrapText, and head
 * trims it to its used part. The last test draws through a Graphics subclass that logs each
 * glyph's letter and position.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class TextWrapTest {
    /**
     * 124 is the code of '|', which forces a line break; wrapText also stores it after the final
     * end offset.
     */
    private static final short BAR = 124;

    // Font: 'a'..'z' 5 px wide at x = 10 * index, space advance 3; ascent 8, descent 2.
    @Before
    public void useTinyFont() {
        // A 6-byte header, with the glyph count in byte 0, is followed by one 11-byte record per
        // glyph.
        byte[] m = new byte[6 + 26 * 11];
        m[0] = 26;
        m[2] = 8;
        m[3] = 2;
        m[5] = 3;
        for (int i = 0; i < 26; i++) {
            int p = 6 + i * 11;
            m[p] = (byte) ('a' + i);
            m[p + 2] = (byte) (i * 10);
            m[p + 6] = 5;
            m[p + 7] = 10;
            m[p + 10] = 5;
        }
        AppInitializer.useSprite(AppInitializer.loadFont(new GameImage(null), m));
    }

    private static short[] wrap(String s, int max) {
        short[] offs = new short[20];
        assertEquals(offs, AppInitializer.wrapText(new Label(s), offs, max, BAR));
        return offs;
    }

    /**
     * The used part holds the line count a[0], that many line starts, the end offset and the
     * trailing bar value, so it is a[0] + 3 entries long.
     */
    private static short[] head(short[] a) {
        short[] r = new short[a[0] + 3];
        System.arraycopy(a, 0, r, 0, r.length);
        return r;
    }

    @Test
    public void measuresAndKeepsShortTextOnOneLine() {
        assertEquals(5 + 5 + 3 + 5, AppInitializer.measureWidth(new Label("ab c")));
        assertEquals(10, AppInitializer.lineHeight());
        assertArrayEquals(new short[] { 1, 0, 4, BAR }, head(wrap("ab c", 100)));
    }

    @Test
    public void barForcesBreak() {
        assertArrayEquals(new short[] { 2, 0, 3, 5, BAR }, head(wrap("ab|cd", 100)));
    }

    @Test
    public void breaksAfterLastSpaceWhenTooWide() {
        // "aaa bbb ccc": the third word passes 40 px, so line 2 starts after the second space
        assertArrayEquals(new short[] { 2, 0, 8, 11, BAR }, head(wrap("aaa bbb ccc", 40)));
    }

    @Test
    public void breaksInsideWordWithoutSpace() {
        assertArrayEquals(new short[] { 2, 0, 4, 6, BAR }, head(wrap("abcdef", 20)));
    }

    // Records the x of every glyph drawn.
    static final class Recorder extends Graphics {
        StringBuffer log = new StringBuffer();

        /**
         * Glyph x is 10 times the letter index, so sx / 10 gives back the letter.
         */
        public void drawRegion(Image src, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
            log.append((char) ('a' + sx / 10)).append('@').append(x).append(',').append(y).append(' ');
        }
    }

    @Test
    public void drawsWrappedLinesWithoutTrailingSpace() {
        Recorder r = new Recorder();
        GraphicsWrapper g = new GraphicsWrapper();
        g.setGraphics(r);
        AppInitializer.drawBackground(g);
        Label s = new Label("ab cd|e");
        short[] offs = AppInitializer.wrapText(s, new short[20], 12, BAR);
        // lines "ab ", "cd|", "e", right-aligned at x 50, starting at y 0
        AppInitializer.drawLines(s, offs, 1, offs[0], 50, 0, 8 | 16);
        // Anchor 8 | 16 is RIGHT | TOP in MIDP Graphics. Two-glyph lines start at 50 - 10 = 40,
        // the lone 'e' starts at 45, and lines step down by the 10 px line height.
        assertEquals("a@40,0 b@45,0 c@40,10 d@45,10 e@45,20 ", r.log.toString());
    }
}
