package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;

public final class PackedResourceStream extends InputStream {
	private static boolean loaded = false;

	private InputStream stream;

	private int pos = 0;

	private int offset;

	private int length;

	private int entryIndex;

	private int variant;

	private String path;

	/**
	 * Filled once by loadIndex. version is the byte width of most index values, and headerSize is
	 * the number of optional columns per resource.
	 */
	private static int entryCount, version, headerSize, tableCount;

	private static int[] entryOffsets, tableOffsets;

	private static int[][] entryTable, tableEntries;

	private static boolean[][] entryFlags;

	private static InputStream cachedStream = null;

	/**
	 * The single cached underlying stream's file number, absolute byte position and variant.
	 */
	private static int cachedEntry = -1, cachedPos = -1, cachedVariant = -1;

	/**
	 * Assembles byteCount bytes, lowest first. Example: bytes 0x34 then 0x12 with a count of 2
	 * give 0x1234.
	 */
	private static int readLittleEndian(InputStream input, int byteCount)
			throws IOException {
		int result = 0;
		int bits = byteCount << 3;
		for (int shift = 0; shift < bits; shift += 8)
			result |= (input.read() & 0xFF) << shift;

		return result;
	}

	/**
	 * Layout: a file count, the value width and the column count; then, per file, the highest
	 * resource number it holds (as findEntry reads it), headerSize + 1 values and one skipped
	 * value; then, per resource, a bitmask of present columns, its start offset and one value per
	 * set bit. A read failure stops parsing, yet loaded is still set, so the index is never read
	 * again.
	 */
	private static void loadIndex() {
		InputStream resourceAsStream = SDKMIDlet.instance
				.getClass().getResourceAsStream("/index");
		try {

			// Leading byte is not used
			readLittleEndian(resourceAsStream, 1);

			entryCount = readLittleEndian(resourceAsStream, 2);

			version = readLittleEndian(resourceAsStream, 1);

			headerSize = readLittleEndian(resourceAsStream, 1);

			entryOffsets = new int[entryCount];
			entryTable = new int[entryCount][headerSize + 1];
			for (int entry = 0; entry < entryCount; entry++) {
				entryOffsets[entry] = readLittleEndian(resourceAsStream, 2);

				for (int column = 0; column < headerSize + 1; column++)
					entryTable[entry][column] = readLittleEndian(
							resourceAsStream, version);
				readLittleEndian(resourceAsStream, version);
			}

			tableCount = readLittleEndian(resourceAsStream, 2);
			// The mask width rounds up: 9 columns need 2 bytes.
			int flagBytes = headerSize / 8;
			if (headerSize % 8 > 0)
				flagBytes++;
			entryFlags = new boolean[tableCount][headerSize];
			tableOffsets = new int[tableCount];
			tableEntries = new int[tableCount][];

			for (int table = 0; table < tableCount; table++) {
				int flagBits = readLittleEndian(resourceAsStream, flagBytes);
				int count = 0;
				for (int bit = 0; bit < headerSize; bit++) {
					entryFlags[table][bit] = (flagBits & 0x1 << bit) != 0;
					if (entryFlags[table][bit])
						count++;
				}
				tableOffsets[table] = readLittleEndian(resourceAsStream,
						version);
				tableEntries[table] = new int[count];
				int index = 0;
				for (int k = 0; k < headerSize; k++)
					if (entryFlags[table][k])
						tableEntries[table][index++] = readLittleEndian(
								resourceAsStream, version);
			}
		} catch (IOException ioexception) {
		}
		try {
			resourceAsStream.close();
		} catch (IOException ioexception) {
		}
		loaded = true;
	}

	/**
	 * Picks the file j with entryOffsets[j - 1] < index <= entryOffsets[j], falling back to file
	 * 0; with {4, 9}, resource 6 lands in file 1 and resource 3 in file 0. A file's last resource
	 * runs to that file's first table value; any other resource runs to the next resource's
	 * offset. Variant is always 0.
	 */
	private static int[] findEntry(int index) {
		int tableOffset = tableOffsets[index];
		int found = 0;
		for (int j = 0; j < entryCount; j++) {
			if (entryOffsets[j] < index)
				continue;

			if (j > 0 && entryOffsets[j - 1] < index) {
				found = j;
				break;
			}
		}

		int size = 0;
		if (index == entryOffsets[found])
			size = entryTable[found][0] - tableOffset;
		else if (++index < tableCount)
			size = tableOffsets[index] - tableOffset;

		return new int[] { found, tableOffset, size, 0 };
	}

	public static void closeCached() {
		if (cachedStream != null) {
			try {
				cachedStream.close();
			} catch (IOException ex) {
			}
			cachedStream = null;
		}
	}

	/**
	 * Reads a whole resource into a new array, returning null on an IOException. Closing hands the
	 * stream to the cache, so a following read from the same file continues from there.
	 */
	public static byte[] readBytes(int index) {
		try {

			PackedResourceStream current = new PackedResourceStream(index);
			byte[] bytes = new byte[current.length];
			current.read(bytes);
			current.close();
			return bytes;
		} catch (IOException ioexception) {
			return null;
		}
	}

	public static GameImage readObject(int index) {
		try {

			PackedResourceStream current = new PackedResourceStream(index);
			GameImage image = AppInitializer.readImage(current);
			current.close();
			return image;
		} catch (Throwable ex) {
			return null;
		}
	}

	public static GameImage readObjectAt(int index, int subIndex) {
		return readObjects(index, new int[] { subIndex })[0];
	}

	private static final byte[] signature = { 80, 76, 84, 69 };

	/**
	 * Decodes one image per requested palette. A -1 entry decodes the stored bytes unchanged, and
	 * only the first such entry is filled; any other value names a palette resource that is
	 * spliced into the same array before decoding. Because the array is changed in place, each
	 * splice overwrites the previous one.
	 */
	public static final GameImage[] readObjects(int index, int[] subIndices) {
		try {

			PackedResourceStream current = new PackedResourceStream(index);
			byte[] bytes = new byte[current.length];
			current.read(bytes);
			current.close();

			GameImage[] images = new GameImage[subIndices.length];
			for (int k = 0; k < images.length; k++) {
				if (subIndices[k] == -1) {
					images[k] = AppInitializer.readImage(bytes, 0, bytes.length);
					break;
				}
			}
			for (int k = 0; k < images.length; k++) {
				if (subIndices[k] != -1) {
					PackedResourceStream sub = new PackedResourceStream(
							subIndices[k]);
					byte[] subBytes = new byte[sub.length];
					sub.read(subBytes);
					sub.close();

					// Find the PLTE chunk and splice the replacement palette over it
					int at = 0;
					while (at < bytes.length - 4
							&& (bytes[at] != signature[0]
									|| bytes[at + 1] != signature[1]
									|| bytes[at + 2] != signature[2] || bytes[at + 3] != signature[3]))
						at++;
					// Backing up 4 bytes lands on the chunk's length field, so the spliced bytes
					// start there and overwrite exactly subBytes.length bytes.
					at -= 4;

					System.arraycopy(subBytes, 0, bytes, at, subBytes.length);

					images[k] = AppInitializer.readImage(bytes, 0, bytes.length);
				}
			}

			return images;
		} catch (IOException ioexception) {
			return null;
		}
	}

	public PackedResourceStream(int index) throws IOException {
		if (!loaded)
			loadIndex();

		int[] entry = findEntry(index);

		entryIndex = entry[0];

		offset = entry[1];

		length = entry[2];

		variant = entry[3];

		path = new StringBuffer().append("/df").append(entryIndex).append("_")
				.append(variant).toString();
		// Reuse the cached stream when it is positioned before the wanted data
		if (cachedStream != null && entryIndex == cachedEntry
				&& cachedVariant == variant && cachedPos <= offset) {
			stream = cachedStream;
			cachedStream = null;
			// The cache slot is cleared so that no other instance shares this stream while it is
			// in use.
			AppInitializer.skipBytes(stream, offset - cachedPos);
		} else {
			stream = SDKMIDlet.instance.getClass()
					.getResourceAsStream(path);

			if (offset > 0)
				AppInitializer.skipBytes(stream, offset);
		}
		pos = 0;
	}

	/**
	 * Does not close the underlying stream; it parks it in the cache at offset + pos, closing any
	 * different stream cached before. A later constructor may take over and move that stream, so
	 * the instance should not be read after close.
	 */
	public final void close() throws IOException {

		if (cachedStream != null && cachedStream != stream)
			cachedStream.close();

		cachedStream = stream;
		cachedEntry = entryIndex;
		cachedPos = offset + pos;
		cachedVariant = variant;
	}

	public final int read() throws IOException {
		if (pos >= length)
			return -1;

		pos++;
		return stream.read();
	}

	public final int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	/**
	 * Requests are cut at the resource's end, so reading never passes into the next resource.
	 */
	public final int read(byte[] buffer, int off, int count) throws IOException {
		if (pos >= length)
			return -1;

		if (pos + count > length)
			count = length - pos;

		int bytesRead = AppInitializer.readBytes(stream, buffer,
				off, count);
		if (bytesRead != -1)
			pos += bytesRead;

		return bytesRead;
	}

	public final short readShort() throws IOException {
		// Little-endian: the first byte read is the low one.
		return (short) ((read() & 0xFF) | (read() & 0xFF) << 8);
	}

	public final int readInt() throws IOException {
		return read() | read() << 8 | read() << 16 | read() << 24;
	}

	public final int available() {
		return length - pos;
	}

	public final long skip(long n) throws IOException {
		if (n > length - pos)
			n = length - pos;
		long skipped = AppInitializer.skipLong(stream, n);
		if (skipped > 0L)
			pos = (int) (pos + skipped);
		return skipped;
	}

	/**
	 * Reopens the file and skips back to the resource start; unlike close, this leaves the cache
	 * untouched.
	 */
	public final void reset() throws IOException {
		stream.close();
		stream = SDKMIDlet.instance.getClass()
				.getResourceAsStream(path);

		AppInitializer.skipBytes(stream, offset);
		pos = 0;
	}
}
