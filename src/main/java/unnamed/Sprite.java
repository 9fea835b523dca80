package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

// One loaded sprite bank: frames cut from one image (1..6 palette variants of
// one PNG, or one "extra" sheet), animations as (frame, duration) step lists.
// Frames are placed relative to a pivot; bounds are {left, top, right, bottom}.
public final class Sprite {
    // Bounds filled by layout(); draw calls never touch it.
    static int[] bounds = new int[4];

    // Target of every draw, set once per frame by beginFrame().
    private static GraphicsWrapper graphics;

    // Scratch rectangle of the draw calls.
    private static final int[] rect = new int[4];

    // Game transform (bit0 mirror X, bit1 mirror Y, bit2 rotate 90 degrees
    // clockwise, mirrors applied first) -> MIDP Sprite.TRANS_* value.
    private static final int[] TRANSFORMS = {0, 2, 1, 3, 5, 7, 4, 6};

    // Static bits from ObjectTable plus runtime bits (0x400 needed, 0x800 loaded).
    int flags;

    // One image per loaded palette variant (ObjectTable fills it).
    GameImage[] images;

    // The single sheet of a 0x100 bank (readExtra), until clear() cuts it.
    Object extra;

    // GameImage[] with one image per frame, built by clear().
    Object data;

    // Per frame: {srcX, srcY, width, height, offsetX, offsetY}.
    short[][] frameTable;

    // Per animation: {frame0, duration0, frame1, duration1, ...}.
    short[][] auxTable;

    // Selected palette variant (index into images).
    private int palette;

    // The slot number is not needed: the bank does not depend on it.
    Sprite(int flags, int slot) {
        this.flags = flags;
    }

    static void beginFrame(GraphicsWrapper g) {
        graphics = g;
    }

    // Descriptor, all values little-endian 16-bit:
    //   u16 frameCount
    //   frameCount x { s16 srcX, s16 srcY, u16 width, u16 height,
    //                  s16 offsetX, s16 offsetY }
    //     (region in the image; offset = top-left corner of the frame relative
    //      to the pivot, so 0,0 is a top-left pivot; width or height 0 = empty)
    //   u16 animCount
    //   animCount x { u16 stepCount, stepCount x { u16 frame, u16 duration } }
    //     (duration in ticks, 0 = the step does not advance)
    void readFrom(PackedResourceStream in) throws IOException {
        // Masked to read the count as unsigned, 0..65535.
        int count = in.readShort() & 0xFFFF;
        frameTable = new short[count][6];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 6; j++) {
                frameTable[i][j] = in.readShort();
            }
        }
        // Reset so the descriptor's animations get ids from 0; tail animations are appended after
        // them.
        auxTable = null;
        readAnims(in);
        // The loaded bit is set only once both tables are read.
        flags |= 0x800;
    }

    // Flag 0x100: the graphics are one PNG resource (may have alpha) in place
    // of the PNG + palette set.
    void readExtra(PackedResourceStream in) throws IOException {
        extra = AppInitializer.readImage(in);
    }

    // Flag 0x80: a tail resource with more animations, same layout as the
    // animation part of the descriptor (u16 animCount, ...); they get the ids
    // after the descriptor's animations.
    void readTail(PackedResourceStream in) throws IOException {
        readAnims(in);
    }

    private void readAnims(PackedResourceStream in) throws IOException {
        int count = in.readShort() & 0xFFFF;
        // The animations already read keep their ids; the new ones follow.
        int first = auxTable == null ? 0 : auxTable.length;
        short[][] anims = new short[first + count][];
        if (first > 0) {
            System.arraycopy(auxTable, 0, anims, 0, first);
        }
        for (int i = first; i < anims.length; i++) {
            // Two shorts per step, frame then duration, so 3 steps take 6 entries.
            short[] steps = new short[(in.readShort() & 0xFFFF) << 1];
            for (int j = 0; j < steps.length; j++) {
                steps[j] = in.readShort();
            }
            anims[i] = steps;
        }
        auxTable = anims;
    }

    // Flag 0x40 (banks read with readExtra): cuts every frame out of the
    // sheet into its own image and drops the sheet. The bank stays drawable.
    void clear() {
        Image sheet = ((GameImage) extra).image;
        GameImage[] cut = new GameImage[frameTable.length];
        for (int i = 0; i < cut.length; i++) {
            short[] f = frameTable[i];
            // An empty frame gets no image; blit returns before it would look one up.
            if (f[2] > 0 && f[3] > 0) {
                cut[i] = new GameImage(Image.createImage(sheet, f[0], f[1], f[2], f[3], 0));
            }
        }
        data = cut;
        // From now on data is used first in blit, and the sheet can be collected.
        extra = null;
    }

    // Unloads the bank; readFrom and the images must be loaded again.
    void dispose() {
        images = null;
        extra = null;
        data = null;
        frameTable = null;
        auxTable = null;
        palette = 0;
        // Clears only the loaded bit; the static bits from ObjectTable stay.
        flags &= ~0x800;
    }

    // Selects the palette variant used by later draws.
    void setFrame(int palette) {
        this.palette = palette;
    }

    // Draws frame with its pivot at (x, y); flags & 7 is the transform.
    void draw(int frame, int x, int y, int flags) {
        place(frame, x, y, flags, rect);
        blit(frame, flags, rect[0], rect[1]);
    }

    // Draws the frame shown at step of anim.
    void drawFrame(int anim, int step, int x, int y, int flags) {
        draw(frameOffset(anim, step), x, y, flags);
    }

    // Draws frame with its bounds placed by MIDP anchor bits at (x, y); an
    // axis without anchor bits keeps the pivot at x (or y).
    void drawFlipped(int frame, int x, int y, int flags, int anchor) {
        place(frame, 0, 0, flags, rect);
        // Size of the transformed frame, taken from its bounds placed at the origin.
        int w = rect[2] - rect[0];
        int h = rect[3] - rect[1];
        if ((anchor & AppInitializer.HCENTER) != 0) {
            // Odd widths round toward the left: w = 15 moves x by 7.
            x -= w >> 1;
        } else if ((anchor & AppInitializer.RIGHT) != 0) {
            x -= w;
        } else if ((anchor & AppInitializer.LEFT) == 0) {
            // Neither LEFT nor centre/right: rect[0] is the left edge relative to the pivot, so
            // the pivot stays at x.
            x += rect[0];
        }
        if ((anchor & AppInitializer.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & AppInitializer.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & AppInitializer.TOP) == 0) {
            y += rect[1];
        }
        blit(frame, flags, x, y);
    }

    // Fills and returns Sprite.bounds for frame placed at (x, y).
    int[] layout(int frame, int x, int y, int flags) {
        place(frame, x, y, flags, bounds);
        return bounds;
    }

    // Number of steps of anim.
    int frameCount(int anim) {
        return auxTable[anim].length >> 1;
    }

    // Duration in ticks of step of anim.
    int frameDuration(int anim, int step) {
        return auxTable[anim][(step << 1) + 1];
    }

    // Frame id shown at step of anim.
    int frameOffset(int anim, int step) {
        return auxTable[anim][step << 1];
    }

    // Bounds of frame, transformed around its pivot, with the pivot at (x, y).
    private void place(int frame, int x, int y, int flags, int[] r) {
        short[] f = frameTable[frame];
        int left = f[4];
        int top = f[5];
        int right = left + f[2];
        int bottom = top + f[3];
        int v;
        if ((flags & 1) != 0) {
            v = left;
            // Mirror about the pivot: left -3, width 10 (right 7) becomes left -7, right 3.
            left = -right;
            right = -v;
        }
        if ((flags & 2) != 0) {
            v = top;
            top = -bottom;
            bottom = -v;
        }
        if ((flags & 4) != 0) {
            // Clockwise quarter turn with y downward maps (x, y) to (-y, x), so the new left is
            // -bottom and the new top is the old left.
            v = left;
            left = -bottom;
            bottom = right;
            right = -top;
            top = v;
        }
        r[0] = x + left;
        r[1] = y + top;
        r[2] = x + right;
        r[3] = y + bottom;
    }

    // Draws frame with its transformed top-left corner at (x, y).
    private void blit(int frame, int flags, int x, int y) {
        short[] f = frameTable[frame];
        // Zero or negative size means an empty frame; nothing is drawn, and no image is needed.
        if (f[2] <= 0 || f[3] <= 0) {
            return;
        }
        GameImage image;
        int sx = f[0];
        int sy = f[1];
        if (data != null) {
            image = ((GameImage[]) data)[frame];
            // Cut images hold only the frame, so the source region starts at 0,0.
            sx = 0;
            sy = 0;
        } else if (images != null) {
            // a faction bank with one palette resource (slots 19, 23) has no variant 1
            // to load when both sides are the same faction: it draws in variant 0
            image = images[palette < images.length ? palette : 0];
        } else {
            image = (GameImage) extra;
        }
        // 20 = TOP | LEFT
        graphics.drawRegion(image, sx, sy, f[2], f[3], TRANSFORMS[flags & 7], x, y, 20);
    }
}
