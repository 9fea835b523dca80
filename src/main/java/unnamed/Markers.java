package unnamed;

import java.io.IOException;

// Animated background markers (level record 116): sprite animations that
// belong to the map background (water, flags, beacons). They are drawn into
// the MapInfo back-buffer, so each frame change marks their area dirty.
final class Markers {
    static final int MAX = 32;

    // 6 shorts per marker: x, y, sprite slot, animation, step, ticks left.
    static short[] data = new short[MAX * 6];
    static int count;

    private Markers() {
    }

    static void reset() {
        count = 0;
    }

    // Record 116 after its type byte, 6 bytes:
    //   s16 x, s16 y (world px), u8 ObjectTable slot, u8 animation.
    static void read(PackedResourceStream in) throws IOException {
        short x = in.readShort();
        short y = in.readShort();
        int slot = in.read() & 0xff;
        int anim = in.read() & 0xff;
        if (count < MAX && slot < ObjectTable.slots.length) {
            int o = count * 6;
            data[o] = x;
            data[o + 1] = y;
            data[o + 2] = (short) slot;
            data[o + 3] = (short) anim;
            data[o + 4] = 0;
            data[o + 5] = 0;
            count++;
        }
    }

    // Flags the markers' sprite banks for loading (after
    // ObjectTable.updateSlots, which flags the level's other banks).
    static void markSlots() {
        for (int i = 0; i < count; i++) {
            Sprite s = ObjectTable.slots[data[i * 6 + 2]];
            if (s != null) {
                s.flags |= 1025;
            }
        }
    }

    // Per frame: advances each marker's animation; a new step marks the old
    // and new frame areas for background redraw. Ticks left: 0 = not
    // started, -1 = resting on a step of duration 0.
    static void update() {
        for (int i = 0; i < count; i++) {
            int o = i * 6;
            Sprite s = ObjectTable.slots[data[o + 2]];
            int anim = data[o + 3];
            int n;
            if (!usable(s, anim) || (n = s.frameCount(anim)) <= 1 || data[o + 5] < 0) {
                continue;
            }
            if (data[o + 5] == 0) {
                data[o + 5] = ticks(s, anim, data[o + 4]);
                continue;
            }
            if (--data[o + 5] > 0) {
                continue;
            }
            markDirty(s, o);
            int step = data[o + 4] + 1;
            if (step >= n) {
                step = 0;
            }
            data[o + 4] = (short) step;
            data[o + 5] = ticks(s, anim, step);
            markDirty(s, o);
        }
    }

    // The bank is loaded and has the animation.
    private static boolean usable(Sprite s, int anim) {
        return s != null && (s.flags & 0x800) != 0 && s.auxTable != null && anim < s.auxTable.length;
    }

    private static short ticks(Sprite s, int anim, int step) {
        int d = s.frameDuration(anim, step);
        return (short) (d > 0 ? d : -1);
    }

    private static void markDirty(Sprite s, int o) {
        int frame = s.frameOffset(data[o + 3], data[o + 4]);
        MapInfo.applyBounds(s.layout(frame, data[o], data[o + 1], 0));
    }

    // Draws the markers into the back-buffer (Sprite.beginFrame already set
    // to it); buffer origin is the camera.
    static void draw() {
        for (int i = 0; i < count; i++) {
            int o = i * 6;
            Sprite s = ObjectTable.slots[data[o + 2]];
            if (usable(s, data[o + 3]) && s.frameCount(data[o + 3]) > 0) {
                s.drawFrame(data[o + 3], data[o + 4], data[o] - ViewportScroller.x, data[o + 1] - ViewportScroller.y, 0);
            }
        }
    }
}
