/*
 * Holds the 48 sprite banks and decides, per level or stage, which of them must be in memory.
 * updateSlots and applyStageFlags first clear each slot's image-selection bits 0..5 and needed bit
 * 1024, then set them for the banks the map, entities, tile commands, sides and fixed interface
 * use, and dispose loaded banks (bit 2048) that were not marked. loadLevel then walks the stage's
 * slot range in resource order, loading each needed but unloaded bank and stepping over the
 * resources of the others. loadStageData and initStage load fixed banks from fixed resource
 * indices outside that walk.
 */
package unnamed;

import java.io.IOException;

public final class ObjectTable {
    /**
     * Static per-slot resource layout flags, read only through this array by loadLevel: 256 = an
     * extra resource instead of images, 128 = one tail resource after the images, 64 = clear()
     * after loading; 8192 and 16384 tie a slot to side 0 or side 1 and are also given to the
     * Sprite constructor.
     */
    private static short[] flags = {8192, 320, 320, 256, 320, 256, 448, 0, 320, 8192, 8192, 0, 0, 0, 0, 0, 0, 8192, 0, 16384, 8192, 8192, 8192, 8192, 0, 0, 0, 16384, 16384, 0, 0, 16384, 8192, 16384, 16384, 16384, 0, 16384, 16384, 0, 0, 0, 0, 0, 256, 0, 0, 0};
    /**
     * Number of image resources per slot; 0 means the slot has no resources and loadLevel consumes
     * no index for it.
     */
    public static byte[] slotSizes = {2, 1, 1, 1, 1, 1, 1, 0, 1, 2, 2, 2, 1, 1, 1, 1, 2, 2, 2, 1, 2, 2, 2, 1, 1, 1, 0, 2, 2, 1, 1, 2, 2, 2, 2, 2, 1, 2, 2, 0, 2, 1, 1, 6, 1, 1, 1, 1};
    public static final byte[] marker = {44};
    private static final int FLAG_REUSE_TILE = 1;
    private static final int FLAG_UNLOADABLE = 64;
    private static final int FLAG_PACKED_LZ77 = 128;
    /**
     * Bank per slot, filled once by initSlots; other classes index it directly by slot number.
     */
    static Sprite[] slots = new Sprite[48];
    /**
     * Set by loadStageData from resource 149.
     */
    static GameImage pendingData;

    public static final void initSlots() {
        for (int slot = 0; slot < 48; slot++) {
            slots[slot] = new Sprite(flags[slot], slot);
        }
    }

    /**
     * Recomputes which banks the current level needs. 1025 marks a bank needed with image 0
     * selected, 1027 adds image 1, and 1087 selects all six images.
     */
    public static final void updateSlots() {
        Sprite s;
        for (int slot = 0; slot < 48; slot++) {
            if ((s = slots[slot]) != null) {
                s.flags &= ~1087;
            }
        }
        // The tileset slot comes from MapInfo, -1 when the map has none.
        if (MapInfo.spriteIndex >= 0) {
            slots[MapInfo.spriteIndex].flags |= 1025;
        }
        if (WorldScene.entities != null) {
            for (int slot = 0; slot < 416; slot++) {
                if (WorldScene.entityActive[slot] == 1) {
                    WorldScene.entities[slot].markVisible();
                }
            }
        }
        // Tile commands are 5 bytes each; byte 3 is the bank slot, and commands with bit 7 of byte
        // 0 set do not pull their bank in.
        for (int slot = 0; slot < WorldScene.tileCommandCount; slot += 5) {
            if ((WorldScene.tileCommands[slot] & 128) == 0) {
                byte slotIdx = WorldScene.tileCommands[slot + 3];
                slots[slotIdx].flags |= 1025;
            }
        }
        // Bit 1024 here can only come from the map, entities or tile commands marked above, so a
        // loaded slot 11 that none of them uses is disposed before the fixed 1027 below marks it
        // again.
        if ((slots[11].flags & 1024) == 0 && (slots[11].flags & 2048) != 0) {
            slots[11].dispose();
        }
        slots[11].flags |= 1027;
        if (WorldScene.sideA == 0) {
            slots[29].flags |= 1025;
        } else {
            slots[30].flags |= 1025;
        }
        slots[45].flags |= 1025;
        slots[46].flags |= 1025;
        slots[13].flags |= 1025;
        slots[2].flags |= 1025;
        slots[24].flags |= 1025;
        slots[12].flags |= 1025;
        slots[25].flags |= 1025;
        slots[36].flags |= 1025;
        slots[6].flags |= 1025;
        slots[40].flags |= 1027;
        slots[41].flags |= 1025;
        slots[42].flags |= 1025;
        slots[43].flags |= 1087;
        slots[15].flags |= 1025;
        slots[16].flags |= 1027;
        slots[18].flags |= 1027;
        slots[23].flags |= 1025;
        slots[3].flags |= 1025;
        // Selection value OR-ed into side banks: 1 picks image 0, 3 picks images 0 and 1 when both
        // sides are the same.
        int level = 1;
        if (WorldScene.sideA == WorldScene.sideB) {
            level = 3;
        }
        if (WorldScene.sideA == 0 || WorldScene.sideB == 0) {
            for (int slot = 0; slot < 48; slot++) {
                if (slots[slot] != null && (slots[slot].flags & 8192) != 0) {
                    int count = 0;
                    byte skipBytes = slotSizes[slot];
                    // Counts set selection bits among the first min(3, size) images; they were
                    // cleared at the start, so only bits set earlier in this pass count. Example:
                    // a size 2 bank marked 1027 above gives 2, which differs from level 1.
                    for (int i = 0; i < 3 && i < skipBytes; i++) {
                        if ((slots[slot].flags & 1 << i) != 0) {
                            count++;
                        }
                    }
                    // A loaded bank whose selection differs from level is disposed so it can be
                    // loaded again with the new images.
                    if (count != level && (slots[slot].flags & 2048) != 0) {
                        slots[slot].dispose();
                    }
                    slots[slot].flags |= 1024 | level;
                }
            }
            // Slot 18 keeps images 0 and 1 even when level is 1.
            slots[18].flags |= 3;
        }
        if (WorldScene.sideA == 1 || WorldScene.sideB == 1) {
            for (int slot = 0; slot < 48; slot++) {
                if (slots[slot] != null && (slots[slot].flags & 16384) != 0) {
                    int count = 0;
                    byte skipBytes = slotSizes[slot];
                    for (int i = 0; i < 3 && i < skipBytes; i++) {
                        if ((slots[slot].flags & 1 << i) != 0) {
                            count++;
                        }
                    }
                    if (count != level && (slots[slot].flags & 2048) != 0) {
                        slots[slot].dispose();
                    }
                    slots[slot].flags |= 1024 | level;
                }
            }
        }
        // Final sweep: every bank still loaded but not marked needed in this pass is dropped.
        for (int slot = 0; slot < 48; slot++) {
            if ((s = slots[slot]) != null && (s.flags & 1024) == 0 && (s.flags & 2048) != 0) {
                s.dispose();
            }
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Loads the needed banks of the current stage; it must run after updateSlots or
     * applyStageFlags, since it reads bit 1024 and bit 2048.
     */
    public static void loadLevel() {
        int slotIndex;
        int dataIndex;
        int endSlot;
        byte skipBytes;
        // Each stage owns a contiguous slot range whose resources start at a fixed index; other
        // stages return without loading.
        switch (GameMain.stage) {
            case 1:
                slotIndex = 0;
                dataIndex = 35;
                endSlot = 4;
                break;
            case 2:
                slotIndex = 5;
                dataIndex = 46;
                endSlot = 9;
                break;
            case 3:
                slotIndex = 10;
                dataIndex = 56;
                endSlot = 15;
                break;
            case 4:
                slotIndex = 16;
                dataIndex = 70;
                endSlot = 19;
                break;
            case 5:
                slotIndex = 20;
                dataIndex = 81;
                endSlot = 22;
                break;
            case 6:
                slotIndex = 23;
                dataIndex = 90;
                endSlot = 28;
                break;
            case 7:
                slotIndex = 29;
                dataIndex = 102;
                endSlot = 33;
                break;
            case 8:
                slotIndex = 34;
                dataIndex = 115;
                endSlot = 44;
                break;
            default:
                return;
        }
        while (slotIndex <= endSlot) {
            Sprite spr = slots[slotIndex];
            // Only a needed bank that is not yet loaded is read; a bank already loaded keeps its
            // data.
            boolean isDeferred = (spr.flags & 1024) != 0 && (spr.flags & 2048) == 0;
            if ((skipBytes = slotSizes[slotIndex]) == 0) {
                slotIndex++;
                continue;
            }
            // Skipped banks still advance dataIndex by header + images (+ tail). Example for stage
            // 4: slot 16 (size 2) moves 70 to 73, slot 17 (size 2) moves 73 to 76, so slot 18
            // starts at 76 as loadStageData expects.
            if (!isDeferred) {
                dataIndex++;
                dataIndex += skipBytes;
                if ((flags[slotIndex] & FLAG_PACKED_LZ77) != 0) {
                    dataIndex++;
                }
                slotIndex++;
                continue;
            }
            try {
                PackedResourceStream stream = new PackedResourceStream(dataIndex++);
                spr.readFrom(stream);
                stream.close();
            } catch (IOException e) { }
            Object tmpImg = null;
            Runtime.getRuntime().gc();
            // Every slot with flag 256 has size 1, so header plus extra uses the same two indices
            // the skip branch above steps over.
            if ((flags[slotIndex] & 256) != 0) {
                try {
                    PackedResourceStream stream = new PackedResourceStream(dataIndex++);
                    spr.readExtra(stream);
                    stream.close();
                } catch (IOException e) { }
                Runtime.getRuntime().gc();
            } else {
                // bitIndices has one entry per selected image: bit 0 is recorded as -1, bit i from
                // 1 up as the absolute index dataIndex + i, dataIndex already being past the
                // header.
                int bitCount = 0;
                for (int i = 0; i < 6 && i < skipBytes; i++) {
                    if ((spr.flags & 1 << i) != 0) {
                        bitCount++;
                    }
                }
                int[] bitIndices = new int[bitCount];
                int cur = 0;
                if ((spr.flags & FLAG_REUSE_TILE) != 0) {
                    cur++;
                    bitIndices[0] = -1;
                }
                for (int i = 1; i < 6 && i < skipBytes; i++) {
                    if ((spr.flags & 1 << i) != 0) {
                        bitIndices[cur++] = dataIndex + i;
                    }
                }
                // All size indices are consumed whatever was selected, keeping the tail and the
                // next slot aligned.
                spr.images = PackedResourceStream.readObjects(dataIndex, bitIndices);
                dataIndex += skipBytes;
            }
            // The tail resource follows the images and is read only for slots with flag 128.
            if ((flags[slotIndex] & FLAG_PACKED_LZ77) != 0) {
                try {
                    PackedResourceStream stream = new PackedResourceStream(dataIndex++);
                    slots[slotIndex].readTail(stream);
                    stream.close();
                } catch (IOException e) { }
                Runtime.getRuntime().gc();
            }
            // No entry of the static flags has bit 4096, so for flag 64 slots only clear() runs
            // here.
            if ((flags[slotIndex] & FLAG_UNLOADABLE) != 0) {
                slots[slotIndex].clear();
                if ((flags[slotIndex] & 4096) != 0) {
                    slots[slotIndex].extra = null;
                    if (slots[slotIndex].frameTable != null) {
                        for (int i = 0; i < slots[slotIndex].frameTable.length; i++) {
                            slots[slotIndex].frameTable[i] = null;
                        }
                    }
                    slots[slotIndex].frameTable = null;
                    slots[slotIndex].data = null;
                    if (slots[slotIndex].auxTable != null) {
                        for (int i = 0; i < slots[slotIndex].auxTable.length; i++) {
                            slots[slotIndex].auxTable[i] = null;
                        }
                    }
                    slots[slotIndex].auxTable = null;
                }
                Runtime.getRuntime().gc();
            }
            slotIndex++;
        }
        // Releases the stream cache after the whole range is read, then collects garbage.
        PackedResourceStream.closeCached();
        Runtime.getRuntime().gc();
    }

    /**
     * Rewinds slot 11 to frame 0 and loads slot 46 from resources 147 and 148 when it is not
     * loaded yet, marking it needed.
     */
    public static final void initStage() {
        slots[11].setFrame(0);
        if ((slots[46].flags & 2048) == 0) {
            try {
                PackedResourceStream stream = new PackedResourceStream(147);
                slots[46].readFrom(stream);
                slots[46].flags |= 1024;
                stream.close();
            } catch (IOException e) { }
            Runtime.getRuntime().gc();
            slots[46].images = new GameImage[1];
            slots[46].images[0] = PackedResourceStream.readObject(148);
        }
    }

    /**
     * Loads the fixed interface banks directly, without checking bits 1024 or 2048, from the same
     * indices loadLevel would use for slots 16 and 18.
     */
    public static void loadStageData() {
        // Selection lists for slots 16 and 18: image 0 at the base index passed to readObjects,
        // image 1 at base + 1 (72 = 71 + 1, 78 = 77 + 1).
        int[] bitIndices = {-1, 72};
        int[] bitIndices2 = {-1, 78};
        try {
            PackedResourceStream stream = new PackedResourceStream(145);
            slots[45].readFrom(stream);
            stream.close();
        } catch (IOException e) { }
        Object tmpImg = null;
        Runtime.getRuntime().gc();
        slots[45].images = new GameImage[1];
        slots[45].images[0] = PackedResourceStream.readObject(146);
        try {
            PackedResourceStream stream = new PackedResourceStream(147);
            slots[46].readFrom(stream);
            stream.close();
        } catch (IOException e) { }
        Runtime.getRuntime().gc();
        slots[46].images = new GameImage[1];
        slots[46].images[0] = PackedResourceStream.readObject(148);
        // Resource 149 is kept as a single image outside any slot.
        pendingData = PackedResourceStream.readObject(149);
        try {
            PackedResourceStream stream = new PackedResourceStream(150);
            slots[47].readFrom(stream);
            stream.close();
        } catch (IOException e) { }
        Runtime.getRuntime().gc();
        slots[47].images = new GameImage[1];
        slots[47].images[0] = PackedResourceStream.readObject(151);
        try {
            PackedResourceStream stream = new PackedResourceStream(70);
            slots[16].readFrom(stream);
            stream.close();
        } catch (IOException e) { }
        Runtime.getRuntime().gc();
        slots[16].images = PackedResourceStream.readObjects(71, bitIndices);
        try {
            PackedResourceStream stream = new PackedResourceStream(76);
            slots[18].readFrom(stream);
            stream.close();
        } catch (IOException e) { }
        Runtime.getRuntime().gc();
        slots[18].images = PackedResourceStream.readObjects(77, bitIndices2);
    }

    /**
     * Marks the banks every stage needs; unlike updateSlots it clears nothing, so it only adds to
     * the current marks.
     */
    public static final void setDefaultFlags() {
        slots[45].flags |= 1025;
        slots[46].flags |= 1025;
        slots[42].flags |= 1025;
        slots[11].flags |= 1027;
        slots[43].flags |= 1087;
        slots[16].flags |= 1027;
        slots[18].flags |= 1027;
    }

    /**
     * Same clear, mark and dispose pass as updateSlots, but for the stage screens, with no map,
     * entity or side banks.
     */
    public static final void applyStageFlags() {
        for (int slot = 0; slot < 48; slot++) {
            Sprite s;
            if ((s = slots[slot]) != null) {
                s.flags &= ~1087;
            }
        }
        // In debug mode these eight banks stay unmarked and are disposed below if loaded.
        if (!GameMenu2.debugMode) {
            slots[18].flags |= 1025;
            slots[9].flags |= 1025;
            slots[17].flags |= 1025;
            slots[20].flags |= 1025;
            slots[31].flags |= 1025;
            slots[19].flags |= 1025;
            slots[28].flags |= 1025;
            slots[34].flags |= 1025;
        }
        slots[40].flags |= 1027;
        slots[42].flags |= 1025;
        setDefaultFlags();
        Sprite s;
        // Disposes every loaded bank this pass left unmarked, then collects garbage.
        for (int slot = 0; slot < 48; slot++) {
            if ((s = slots[slot]) != null && (s.flags & 1024) == 0 && (s.flags & 2048) != 0) {
                s.dispose();
            }
        }
        Runtime.getRuntime().gc();
    }
}
