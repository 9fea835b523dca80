/*
 * Builds a two-file packed resource set in a temporary folder and checks how PackedResourceStream
 * finds and reads each entry. Before each test, writeIndex writes the data files and the index. It
 * then clears the stream's cached file and its loaded flag, and creates an IndexMIDlet defined by
 * DirLoader so the stream's lookups reach that folder. forgetIndex repeats the reset, so no test
 * sees another test's index. One test reads the index entries through the private findEntry by
 * reflection; the other reads whole resources and single values through the public calls.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ea.sdk.SDKMIDlet;

// Reads a small packed index written by the test: file 0 holds
// resources 0..2, file 1 holds resources 3..4.
public class PackedResourceStreamTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every byte across the five resources is different (1 to 21), so a wrong offset or size shows
     * up as wrong bytes.
     */
    private static final int[][] RESOURCES = {
        {1, 2, 3}, {4, 5, 6, 7, 8}, {9, 10}, {11, 12, 13, 14}, {15, 16, 17, 18, 19, 20, 21}
    };

    // The MIDlet whose class the stream asks for "/index" and "/df<e>_0".
    public static class IndexMIDlet extends SDKMIDlet {
    }

    // Serves resources from a directory and defines IndexMIDlet, so that
    // IndexMIDlet.class.getResourceAsStream finds the test's files.
    static final class DirLoader extends ClassLoader {
        private final File dir;

        DirLoader(File dir) {
            // The parent is the test's own loader, so define can fetch IndexMIDlet's class file
            // from it, and SDKMIDlet and other linked classes resolve through it.
            super(PackedResourceStreamTest.class.getClassLoader());
            this.dir = dir;
        }

        /**
         * A file in dir wins; any other name falls back to the parent's lookup.
         */
        public URL getResource(String name) {
            File f = new File(dir, name);
            if (f.isFile()) {
                try {
                    return f.toURI().toURL();
                } catch (MalformedURLException e) {
                    throw new IllegalStateException(e);
                }
            }
            return super.getResource(name);
        }

        Class define(String className) throws IOException {
            // The class is defined by this loader, not the parent, so its getResourceAsStream goes
            // through the getResource above.
            byte[] b = GameRunner.readAll(getParent().getResourceAsStream(className.replace('.', '/') + ".class"));
            return defineClass(className, b, 0, b.length);
        }
    }

    /**
     * Writes the low bytes of value, least significant first; le(out, 0x1234, 2) writes 0x34, then
     * 0x12.
     */
    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (i << 3) & 0xFF);
        }
    }

    private void write(String name, byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), name));
        out.write(bytes);
        out.close();
    }

    /**
     * Clears the private static flag by reflection, so the next stream reads the index again
     * instead of keeping the previous test's.
     */
    private static void setLoaded(boolean value) throws Exception {
        Field f = PackedResourceStream.class.getDeclaredField("loaded");
        f.setAccessible(true);
        f.setBoolean(null, value);
    }

    @Before
    public void writeIndex() throws Exception {
        int width = 2; // "version": bytes per offset/size field
        int variants = 1; // "headerSize"
        int[] lastOfFile = {2, 4};
        int[] fileOfRes = {0, 0, 0, 1, 1};
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        // Header: a zero byte, a two-byte file count, the field width and the variant count.
        le(index, 0, 1);
        le(index, lastOfFile.length, 2);
        le(index, width, 1);
        le(index, variants, 1);
        int first = 0;
        for (int e = 0; e < lastOfFile.length; e++) {
            ByteArrayOutputStream df = new ByteArrayOutputStream();
            for (int r = first; r <= lastOfFile[e]; r++) {
                for (int i = 0; i < RESOURCES[r].length; i++) {
                    df.write(RESOURCES[r][i]);
                }
            }
            write("df" + e + "_0", df.toByteArray());
            // Per file: the two-byte index of its last resource, then three width-sized fields of
            // which only the size is set: 10 bytes for df0 (3+5+2), 11 for df1 (4+7).
            le(index, lastOfFile[e], 2);
            le(index, df.size(), width); // size of the file
            le(index, 0, width); // variant 1 (unused)
            le(index, 0, width); // ignored
            first = lastOfFile[e] + 1;
        }
        // Per resource: a flag byte and an offset within its own file; odd r sets the flag and
        // adds a second, zero offset. Offsets come out as 0, 3, 8 for file 0 and 0, 4 for file 1.
        le(index, RESOURCES.length, 2);
        int offset = 0;
        for (int r = 0; r < RESOURCES.length; r++) {
            // Offsets restart when the file changes, which first happens at r = 3.
            if (r > 0 && fileOfRes[r] != fileOfRes[r - 1]) {
                offset = 0;
            }
            int mask = r & 1; // some entries carry a per-variant offset
            le(index, mask, 1);
            le(index, offset, width);
            if (mask != 0) {
                le(index, 0, width);
            }
            offset += RESOURCES[r].length;
        }
        write("index", index.toByteArray());

        PackedResourceStream.closeCached();
        setLoaded(false);
        new DirLoader(tmp.getRoot()).define(IndexMIDlet.class.getName())
                .getConstructor(new Class[0]).newInstance(new Object[0]);
    }

    @After
    public void forgetIndex() throws Exception {
        PackedResourceStream.closeCached();
        setLoaded(false);
    }

    private static int[] findEntry(int index) throws Exception {
        Method m = PackedResourceStream.class.getDeclaredMethod("findEntry", new Class[] {int.class});
        m.setAccessible(true);
        return (int[]) m.invoke(null, new Object[] {Integer.valueOf(index)});
    }

    @Test
    public void findsFileOffsetAndSizeOfEveryEntry() throws Exception {
        // Opening any stream loads the index; findEntry is then called directly.
        new PackedResourceStream(0).close(); // loads the index
        // Each row is {file, offset, size, 0}. A size is the gap to the next offset or, for a
        // file's last entry, to the file's size: entry 2 is 10 - 8 = 2, and entry 4 is 11 - 4 = 7.
        assertArrayEquals(new int[] {0, 0, 3, 0}, findEntry(0));
        assertArrayEquals(new int[] {0, 3, 5, 0}, findEntry(1));
        assertArrayEquals(new int[] {0, 8, 2, 0}, findEntry(2)); // last of file 0
        assertArrayEquals(new int[] {1, 0, 4, 0}, findEntry(3));
        assertArrayEquals(new int[] {1, 4, 7, 0}, findEntry(4)); // last of file 1
    }

    @Test
    public void readsTheBytesOfEachResource() throws Exception {
        for (int r = 0; r < RESOURCES.length; r++) {
            byte[] expected = new byte[RESOURCES[r].length];
            for (int i = 0; i < expected.length; i++) {
                expected[i] = (byte) RESOURCES[r][i];
            }
            assertArrayEquals("resource " + r, expected, PackedResourceStream.readBytes(r));
        }
        // Little-endian reads and available() on one resource.
        PackedResourceStream in = new PackedResourceStream(4);
        // Resource 4 is the bytes 15 to 21: one byte, a short and an int use all seven, after
        // which available() is 0 and read() returns -1.
        assertEquals(7, in.available());
        assertEquals(15, in.read());
        assertEquals((short) (16 | 17 << 8), in.readShort());
        assertEquals(18 | 19 << 8 | 20 << 16 | 21 << 24, in.readInt());
        assertEquals(0, in.available());
        assertEquals(-1, in.read());
        in.close();
    }
}
