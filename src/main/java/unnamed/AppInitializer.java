package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Bitmap-font text, game strings and languages, images, stream helpers and
// the save record. All text drawing uses the font set by useSprite and the
// graphics set by drawBackground.
public final class AppInitializer {
    /**
     * Same bit values as the javax.microedition.lcdui.Graphics anchors, so a Graphics anchor can
     * be passed unchanged. LEFT and TOP need no shift and are never tested.
     */
    static final int HCENTER = 1, VCENTER = 2, LEFT = 4, RIGHT = 8, TOP = 16, BOTTOM = 32, BASELINE = 64;

    // Record store holding the save (record 1).
    private static final String SAVE_STORE = "ProgramSave";

    static MIDlet midlet;

    // A bitmap font: glyph sheet plus per-glyph regions.
    static final class Font {
        GameImage sheet;
        int ascent, descent, leading, spaceAdvance;
        char[] codes;
        // per glyph: x, y, w, h, xoff, yoff, advance
        short[] glyphs;
        // glyph index + 1 for codes below 256, 0 = missing
        short[] ascii = new short[256];

        int find(char c) {
            if (c < 256) {
                // The table holds index + 1 so that its zero default means missing; a missing code
                // then gives -1.
                return ascii[c] - 1;
            }
            // Codes from 256 up are searched from the end, so with duplicate codes the last glyph
            // wins, as it does in the ascii table.
            for (int i = codes.length - 1; i >= 0; i--) {
                if (codes[i] == c) {
                    return i;
                }
            }
            return -1;
        }

        int advance(char c) {
            int i = find(c);
            // A code without a glyph still takes up spaceAdvance.
            return i < 0 ? spaceAdvance : glyphs[i * 7 + 6];
        }
    }

    private static Font font;
    private static GraphicsWrapper target;

    // Language table from the text header.
    private static int languageCount;
    private static char[][] languageNames, languagePrompts;
    // per language: chunk ids and the resource entries holding them
    private static int[][] chunkIds, chunkEntries;
    private static int language;

    // Resident text chunks: Object[] { Integer chunkId, Integer firstId, char[][] strings }.
    private static Vector chunks = new Vector();

    private AppInitializer() {
    }

    public static void init(MIDlet m) {
        midlet = m;
    }

    // ---- fonts ----

    /*
     * Font metrics blob (entries 9, 10, 11), little-endian:
     *   u16 glyphCount, u8 ascent, u8 descent, s8 leading, u8 spaceAdvance
     *   glyphCount x { u16 charCode, u16 x, u16 y, u8 w, u8 h, s8 xoff, s8 yoff, u8 advance }
     * x/y/w/h is the glyph's region in the sheet; it is drawn at
     * (penX + xoff, lineTop + yoff); the pen then moves by advance. The line
     * height is ascent + descent + leading; codes not in the font advance by
     * spaceAdvance and draw nothing.
     */
    static Object loadFont(GameImage glyphSheet, byte[] metrics) {
        Font f = new Font();
        f.sheet = glyphSheet;
        int n = 0;
        // With no blob, or one under 6 bytes, the font has no glyphs and zero metrics. The glyph
        // count is clamped to the records present: 28 bytes give (28 - 6) / 11 = 2 glyphs even if
        // the header says 5.
        if (metrics != null && metrics.length >= 6) {
            n = u16(metrics, 0);
            f.ascent = metrics[2] & 0xff;
            f.descent = metrics[3] & 0xff;
            // Not masked: leading is signed, so a negative value packs lines tighter.
            f.leading = metrics[4];
            f.spaceAdvance = metrics[5] & 0xff;
            n = Math.min(n, (metrics.length - 6) / 11);
        }
        f.codes = new char[n];
        f.glyphs = new short[n * 7];
        for (int i = 0, p = 6; i < n; i++, p += 11) {
            char c = (char) u16(metrics, p);
            f.codes[i] = c;
            f.glyphs[i * 7] = (short) u16(metrics, p + 2);
            f.glyphs[i * 7 + 1] = (short) u16(metrics, p + 4);
            f.glyphs[i * 7 + 2] = (short) (metrics[p + 6] & 0xff);
            f.glyphs[i * 7 + 3] = (short) (metrics[p + 7] & 0xff);
            // xoff and yoff stay signed, like leading.
            f.glyphs[i * 7 + 4] = metrics[p + 8];
            f.glyphs[i * 7 + 5] = metrics[p + 9];
            f.glyphs[i * 7 + 6] = (short) (metrics[p + 10] & 0xff);
            if (c < 256) {
                // A later duplicate code overwrites an earlier one.
                f.ascii[c] = (short) (i + 1);
            }
        }
        return f;
    }

    // Makes a loadFont result the current font.
    static void useSprite(Object f) {
        font = (Font) f;
    }

    // Sets the leading (signed extra line spacing) of the current font.
    static void setStyle(int leading) {
        if (font != null) {
            font.leading = leading;
        }
    }

    static int lineHeight() {
        return font == null ? 0 : font.ascent + font.descent + font.leading;
    }

    static int measureWidth(Label s) {
        return width(s.chars, 0, s.count);
    }

    private static int width(char[] c, int from, int to) {
        int w = 0;
        if (font != null) {
            for (int i = from; i < to; i++) {
                w += font.advance(c[i]);
            }
        }
        return w;
    }

    // ---- drawing ----

    // Sets the graphics all text is drawn on (called first in every render).
    static void drawBackground(GraphicsWrapper g) {
        target = g;
    }

    static void drawLabel(Label s, int x, int y, int anchor) {
        drawChars(s.chars, 0, s.count, x, y, anchor);
    }

    // Draws chars [from, to) with the current font; VCENTER is ignored.
    private static void drawChars(char[] c, int from, int to, int x, int y, int anchor) {
        Font f = font;
        // Draws nothing until useSprite and drawBackground have both run.
        if (f == null || f.sheet == null || target == null) {
            return;
        }
        if ((anchor & RIGHT) != 0) {
            x -= width(c, from, to);
        } else if ((anchor & HCENTER) != 0) {
            x -= width(c, from, to) / 2;
        }
        // With BASELINE, y is the baseline and the line top is ascent above it. BOTTOM takes off
        // the whole line height, leading included.
        if ((anchor & BASELINE) != 0) {
            y -= f.ascent;
        } else if ((anchor & BOTTOM) != 0) {
            y -= lineHeight();
        }
        for (int i = from; i < to; i++) {
            int g = f.find(c[i]);
            if (g < 0) {
                x += f.spaceAdvance;
                continue;
            }
            short[] m = f.glyphs;
            int k = g * 7;
            // Zero-size glyphs, such as a space, only move the pen.
            if (m[k + 2] > 0 && m[k + 3] > 0) {
                target.drawRegion(f.sheet, m[k], m[k + 1], m[k + 2], m[k + 3], 0, x + m[k + 4], y + m[k + 5], 0);
            }
            x += m[k + 6];
        }
    }

    /*
     * Splits s into lines no wider than maxWidth. Result (filled into offs, grown
     * if too short): offs[0] = N lines, offs[1] = 0, offs[2..N] = start index of
     * lines 2..N, offs[N+1] = length, offs[N+2] = newline. A newline char forces
     * a break (the next line starts after it); an overflowing line breaks after
     * its last space, or before the overflowing char if it has none.
     */
    static short[] wrapText(Label s, short[] offs, int maxWidth, short newline) {
        if (offs == null) {
            offs = new short[16];
        }
        // n counts lines. offs[1] is always 0, so breaks go into offs[2] onward. Empty text gives
        // {1, 0, 0, newline}.
        int n = 1;
        int lineStart = 0;
        int lastSpace = -1;
        int w = 0;
        int len = s.count;
        for (int i = 0; i < len; i++) {
            char c = s.chars[i];
            int next = -1;
            if (c == newline) {
                next = i + 1;
            } else {
                w += font == null ? 0 : font.advance(c);
                // i > lineStart keeps at least one char on every line, so a glyph wider than
                // maxWidth still advances instead of producing an empty line.
                if (w > maxWidth && i > lineStart) {
                    if (c == ' ') {
                        // An overflowing space ends its line and stays at its end; drawLines does
                        // not draw it.
                        next = i + 1;
                    } else if (lastSpace >= lineStart) {
                        next = lastSpace + 1;
                    } else {
                        next = i;
                    }
                } else if (c == ' ') {
                    lastSpace = i;
                }
            }
            if (next >= 0) {
                // Keeps room for the entry written below and for the two trailing entries.
                if (n + 3 > offs.length) {
                    short[] grown = new short[offs.length * 2];
                    System.arraycopy(offs, 0, grown, 0, offs.length);
                    offs = grown;
                }
                offs[++n] = (short) next;
                lineStart = next;
                lastSpace = -1;
                // The new line's width so far is that of the chars carried past the break, up to
                // i. Example: with advance 4 and maxWidth 10, "ab cd" overflows at the space (12 >
                // 10) and breaks after it (w = 0), giving {2, 0, 3, 5, newline}.
                w = width(s.chars, next, i + 1);
            }
        }
        if (n + 3 > offs.length) {
            short[] grown = new short[n + 3];
            System.arraycopy(offs, 0, grown, 0, offs.length);
            offs = grown;
        }
        offs[0] = (short) n;
        offs[1] = 0;
        // Offsets and the newline char are stored as shorts, so positions above 32767 do not fit.
        offs[n + 1] = (short) len;
        offs[n + 2] = newline;
        return offs;
    }

    /*
     * Draws lines first..first+count-1 of a wrapText result, one lineHeight
     * apart; VCENTER/BOTTOM place the whole block. A trailing space or
     * newline char of each line is not drawn.
     */
    static void drawLines(Label s, short[] offs, int first, int count, int x, int y, int anchor) {
        int lh = lineHeight();
        // There is no leading after the last line. With ascent 8, descent 2 and leading 2, 3 lines
        // make a block of 3 * 12 - 2 = 34 px.
        int block = count * lh - (font == null ? 0 : font.leading);
        if ((anchor & VCENTER) != 0) {
            y -= block / 2;
        } else if ((anchor & BOTTOM) != 0) {
            y -= block;
        }
        // The block is already placed, so each line is drawn from its top.
        anchor = (anchor & ~(VCENTER | BOTTOM | BASELINE)) | TOP;
        // This is the newline char that wrapText stored after the end offset.
        int newline = offs[offs[0] + 2];
        // Stops at the last wrapped line when count asks for more.
        for (int line = first; line < first + count && line <= offs[0]; line++) {
            int from = offs[line];
            int to = offs[line + 1];
            if (to > from && (s.charAt(to - 1) == ' ' || s.charAt(to - 1) == newline)) {
                to--;
            }
            // Clamped in case the label got shorter after it was wrapped.
            drawChars(s.chars, from, Math.min(to, s.count), x, y, anchor);
            y += lh;
        }
    }

    // ---- strings and languages ----

    /*
     * Text header (entry 16), little-endian:
     *   u8 languageCount
     *   languageCount x {
     *     string name, string prompt      (string = u16 byteLength + UTF-8 bytes)
     *     u8 chunkCount, chunkCount x { u8 chunkId, u16 resourceEntry }
     *   }
     * name is the language's own name (language menu row), prompt is the
     * question shown in that language. Returns the number of languages.
     */
    static int parseConfig(byte[] header) {
        languageCount = 0;
        if (header == null || header.length == 0) {
            return 0;
        }
        int n = header[0] & 0xff;
        languageNames = new char[n][];
        languagePrompts = new char[n][];
        chunkIds = new int[n][];
        chunkEntries = new int[n][];
        // A one-element array lets readString advance the shared position.
        int[] pos = { 1 };
        // An index past the end, from a truncated header, ends parsing; the arrays stay sized for
        // the declared count.
        try {
            for (int l = 0; l < n; l++) {
                languageNames[l] = readString(header, pos);
                languagePrompts[l] = readString(header, pos);
                int count = header[pos[0]++] & 0xff;
                chunkIds[l] = new int[count];
                chunkEntries[l] = new int[count];
                for (int i = 0; i < count; i++) {
                    chunkIds[l][i] = header[pos[0]] & 0xff;
                    chunkEntries[l][i] = u16(header, pos[0] + 1);
                    pos[0] += 3;
                }
                // A language counts only once its chunk list has been read in full, so a truncated
                // header keeps the languages before it.
                languageCount = l + 1;
            }
        } catch (RuntimeException truncated) {
        }
        return languageCount;
    }

    // Saved language if valid, 0 with a single language, else -1 (ask the player).
    static int findLevel(int saved) {
        // With zero or one language nothing is asked and language 0 is used.
        if (languageCount <= 1) {
            return 0;
        }
        return saved >= 0 && saved < languageCount ? saved : -1;
    }

    // Sets the current language and re-reads the resident chunks in it.
    static void selectLevel(int lang) {
        // The resident chunks are already in this language.
        if (lang == language) {
            return;
        }
        language = lang;
        // Starts from a fresh Vector because setMode returns early for a chunk that is already
        // resident. Chunks missing from the new language are dropped.
        Vector old = chunks;
        chunks = new Vector();
        for (int i = 0; i < old.size(); i++) {
            setMode(((Integer) ((Object[]) old.elementAt(i))[0]).intValue());
        }
    }

    static int getDefaultIndex() {
        return language;
    }

    // Fills out with the language's own name (col 0) or prompt (col 1).
    static Label setRowText(int lang, int col, Label out) {
        if (out == null) {
            out = new Label();
        }
        char[] c = null;
        if (lang >= 0 && lang < languageCount) {
            c = col == 0 ? languageNames[lang] : col == 1 ? languagePrompts[lang] : null;
        }
        if (c == null) {
            c = new char[0];
        }
        out.set(c, 0, c.length);
        return out;
    }

    /*
     * Makes text chunk `chunk` resident in the current language (no-op if it
     * is). A chunk entry, little-endian:
     *   u16 firstStringId, u16 count, count x string (u16 byteLength + UTF-8)
     * String ids share one space across chunks; a loaded chunk replaces any
     * resident chunk whose id range overlaps its own.
     */
    static void setMode(int chunk) {
        for (int i = 0; i < chunks.size(); i++) {
            if (((Integer) ((Object[]) chunks.elementAt(i))[0]).intValue() == chunk) {
                return;
            }
        }
        // Without a valid language (e.g. -1 from findLevel), nothing is loaded.
        if (language < 0 || language >= languageCount) {
            return;
        }
        int entry = -1;
        // There is no break, so if a chunk id is listed twice the last entry is used.
        for (int i = 0; i < chunkIds[language].length; i++) {
            if (chunkIds[language][i] == chunk) {
                entry = chunkEntries[language][i];
            }
        }
        if (entry < 0) {
            return;
        }
        // A failed read or a short entry leaves the resident chunks unchanged.
        try {
            byte[] data = GameMain.readBytes(entry);
            int first = u16(data, 0);
            int count = u16(data, 2);
            char[][] strings = new char[count][];
            int[] pos = { 4 };
            for (int i = 0; i < count; i++) {
                strings[i] = readString(data, pos);
            }
            for (int i = chunks.size() - 1; i >= 0; i--) {
                Object[] c = (Object[]) chunks.elementAt(i);
                int f = ((Integer) c[1]).intValue();
                // The ranges are half-open, [first, first + count). A resident 100..149 is
                // replaced by a new chunk starting at 140 with 20 strings, but not by one starting
                // at 150.
                if (f < first + count && first < f + ((char[][]) c[2]).length) {
                    chunks.removeElementAt(i);
                }
            }
            chunks.addElement(new Object[] { new Integer(chunk), new Integer(first), strings });
        } catch (Exception unreadable) {
        }
    }

    // Copies string `id` into out (a new Label if null); empty if not resident.
    static Label loadLabel(int id, Label out) {
        if (out == null) {
            out = new Label();
        }
        // Overlapping chunks are evicted on load, so at most one chunk holds a given id.
        for (int i = 0; i < chunks.size(); i++) {
            Object[] c = (Object[]) chunks.elementAt(i);
            int k = id - ((Integer) c[1]).intValue();
            char[][] strings = (char[][]) c[2];
            if (k >= 0 && k < strings.length) {
                out.set(strings[k], 0, strings[k].length);
                return out;
            }
        }
        // The old chars are kept; only the length drops to 0.
        out.count = 0;
        return out;
    }

    // Reads u16 byteLength + UTF-8 bytes at pos[0] and advances pos[0].
    private static char[] readString(byte[] b, int[] pos) {
        int p = pos[0];
        int end = p + 2 + u16(b, p);
        // Thrown so that callers' catches treat a string running past the data as truncation.
        if (end > b.length) {
            throw new ArrayIndexOutOfBoundsException(end);
        }
        // The byte length is an upper bound on the char count; multi-byte sequences make the text
        // shorter, and the result is trimmed below.
        char[] out = new char[end - p - 2];
        int n = 0;
        for (p += 2; p < end; n++) {
            int c = b[p++] & 0xff;
            // Only 1-, 2- and 3-byte UTF-8 sequences are decoded, so every value fits in a char;
            // continuation bytes are not checked.
            if (c >= 0xe0) {
                c = (c & 0x0f) << 12 | (b[p] & 0x3f) << 6 | (b[p + 1] & 0x3f);
                p += 2;
            } else if (c >= 0xc0) {
                c = (c & 0x1f) << 6 | (b[p++] & 0x3f);
            }
            out[n] = (char) c;
        }
        // Always moves to the declared end, whatever the decoding consumed.
        pos[0] = end;
        if (n == out.length) {
            return out;
        }
        char[] exact = new char[n];
        System.arraycopy(out, 0, exact, 0, n);
        return exact;
    }

    private static int u16(byte[] b, int p) {
        // Little-endian: the bytes 0x34, 0x12 give 0x1234.
        return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8;
    }

    // ---- images ----

    static GameImage createImage(int w, int h) {
        return new GameImage(Image.createImage(w, h));
    }

    // Reads a whole PNG from the stream (up to its end).
    static GameImage readImage(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // Stops at end of stream (-1) or at a read of 0, so the stream must hold nothing after the
        // PNG.
        while ((n = in.read(buf, 0, buf.length)) > 0) {
            out.write(buf, 0, n);
        }
        byte[] png = out.toByteArray();
        return readImage(png, 0, png.length);
    }

    static GameImage readImage(byte[] b, int off, int len) {
        return new GameImage(Image.createImage(b, off, len));
    }

    // ---- streams ----

    // Skips exactly n bytes (or up to the end of the stream).
    static void skipBytes(InputStream in, int n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            // skip may return 0 before the end; reading one byte tells a stall apart from the end.
            if (s <= 0) {
                if (in.read() < 0) {
                    return;
                }
                s = 1;
            }
            n -= (int) s;
        }
    }

    // Reads until len bytes or the end; returns the count, or -1 at the end.
    static int readBytes(InputStream in, byte[] b, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = in.read(b, off + total, len - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        // Returns -1 only when nothing could be read. A short count means the end came first; len
        // 0 gives 0.
        return total == 0 && len > 0 ? -1 : total;
    }

    static long skipLong(InputStream in, long n) throws IOException {
        return in.skip(n);
    }

    // ---- save record ----

    // True when there is a saved record `slot`.
    static boolean hasSave(int slot) {
        return readSave(slot) != null;
    }

    static byte[] readSave(int slot) {
        RecordStore rs = null;
        try {
            // Opens without creating. No store, no record or any other failure gives null.
            rs = RecordStore.openRecordStore(SAVE_STORE, false);
            return rs.getRecord(slot);
        } catch (Exception none) {
            return null;
        } finally {
            close(rs);
        }
    }

    static void writeSave(int slot, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(SAVE_STORE, true);
            // In an empty store the new record gets id 1 whatever slot says. Otherwise slot must
            // already exist, and a failed write is dropped silently.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(slot, data, 0, data.length);
            }
        } catch (Exception ignored) {
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }
}
