/*
 * Holds level state as public statics shared with other classes. Besides the palette builder, it
 * reads three-short cue records and seven-short object records from levelData.
 */
package unnamed;

public final class LevelData {
    public static int[] tempBuffer;
    public static int[] colorTable;
    public static int tileCount;
    public static int[] indexTable;
    public static byte[] mapData;
    public static int[][] paletteTable;
    public static short rowStride;
    public static short[] levelData;
    public static int scrollX;
    public static int scrollY;
    public static int ambientColor;
    public static int baseAmbientColor;

    /**
     * Fills all 256 entries of paletteTable[paletteIndex] with linear ramps packed 9 bits apart (r
     * << 18, g << 9, b); e.g. maxR 255 at i 128 gives r 128.
     */
    static void buildPalette(int paletteIndex, int maxR, int maxG, int maxB) {
        for (int i = 0; i < 256; i++) {
            int r = (maxR * i) / 255;
            int g = (maxG * i) / 255;
            int b = (maxB * i) / 255;
            paletteTable[paletteIndex][i] = (r << 18) | (g << 9) | b;
        }
    }

    static void playCue(int cueIndex, boolean inDialogue) {
        // The three shorts after cueIndex go to slot 3's layout, and the resulting Sprite.bounds
        // are then applied to the map.
        short tile = levelData[cueIndex + 1];
        short cy = levelData[cueIndex + 2];
        short cx = levelData[cueIndex + 3];
        ObjectTable.slots[3].layout(tile, cy, cx, 0);
        MapInfo.applyBounds(Sprite.bounds);
    }

    // ==================== Monster pool ====================
    static int findFreeSlot() {
        // Records are 7 shorts long, so slot 72 starts at 504; slots 72 to 287 are searched.
        int off = 72 * 7;  // slot 72 start
        for (int i=72;i<288;i++){
            // A record whose field 5 is zero or negative counts as free, and its offset, not its
            // slot number, is returned; e.g. a free slot 73 gives 511.
            if(levelData[off+5]<=0) return off;
            off+=7;
        }
        return -1;
    }
}
