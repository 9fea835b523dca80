package unnamed;

import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Shared helpers: random numbers, rectangles, sorting, table reading,
// directions, the screen fade, a second (flash) overlay level and the
// translucent fills and number texts drawn with the current font.
final class Background {
    // Directions 0..7: 0 = up, clockwise (matches Entity.directionOf).
    static final int[] dirX = {0, 1, 1, 1, 0, -1, -1, -1};
    /**
     * Screen y grows downward, so up is -1.
     */
    static final int[] dirY = {-1, -1, 0, 1, 1, 1, 0, -1};

    static int[] viewRect = new int[4];
    static int[] probeBox = new int[4];

    // Row buffer for drawShade; GameMain allocates it.
    static int[] pixelBuffer;

    // Scratch label for texts loaded by the HUD.
    static Label scratchLabel = new Label();

    // Screen fade (drawn last, over everything). fadeLevel 0 = clear,
    // fadeMax = black.
    static boolean pending, fading;
    static int fadeSpeed, fadeLevel, fadeMax = 255;

    // Second level: a white flash over the play area (meteor impact).
    static boolean overlayPending, overlayRising;
    static int overlaySpeed, overlayLevel;

    // Layer the screen fade covers, set by script ops 147/148 ("switch to
    // layer 1/3"): 3 = the whole screen, 1 = the play area only (the HUD
    // bar stays visible).
    static int layer = 3;

    private static Random rng = new Random();

    private Background() {
    }

    // ---- random numbers ----

    static void setSeed(long seed) {
        rng.setSeed(seed);
    }

    // Raw non-negative int.
    static int random() {
        // The unsigned shift clears the sign bit, giving 0..2^31-1.
        return rng.nextInt() >>> 1;
    }

    // 0..n-1 (0 when n <= 0).
    static int nextInt(int n) {
        // Random.nextInt(n) throws for n <= 0.
        if (n <= 0) {
            return 0;
        }
        return rng.nextInt(n);
    }

    // lo..hi inclusive.
    static int randomRange(int lo, int hi) {
        // The bounds may be given in either order.
        if (hi < lo) {
            int t = lo;
            lo = hi;
            hi = t;
        }
        return lo + nextInt(hi - lo + 1);
    }

    // ---- rectangles {x1, y1, x2, y2} ----

    static int[] buildRect(int[] r, int x, int y, int w, int h) {
        if (r == null) {
            r = new int[4];
        }
        r[0] = x;
        r[1] = y;
        // x2 and y2 are exclusive, matching inBounds.
        r[2] = x + w;
        r[3] = y + h;
        return r;
    }

    static boolean inBounds(int[] r, int x, int y) {
        return x >= r[0] && y >= r[1] && x < r[2] && y < r[3];
    }

    static boolean overlapsRect(int[] a, int[] b) {
        // The tests are strict, so rectangles that only share an edge do not overlap.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    // Copies src into dst (reallocated when too short); returns dst.
    static int[] resize(int[] dst, int[] src) {
        if (dst == null || dst.length < src.length) {
            dst = new int[src.length];
        }
        System.arraycopy(src, 0, dst, 0, src.length);
        return dst;
    }

    // ---- arrays and tables ----

    // Sorts keys[0..last] ascending, moving values along (stable).
    static void sort(int[] keys, int[] values, int last) {
        // Insertion sort. last is the last index, not the count. The strict keys[j] > k keeps
        // equal keys in their order.
        for (int i = 1; i <= last; i++) {
            int k = keys[i];
            int v = values[i];
            int j = i - 1;
            while (j >= 0 && keys[j] > k) {
                keys[j + 1] = keys[j];
                values[j + 1] = values[j];
                j--;
            }
            keys[j + 1] = k;
            values[j + 1] = v;
        }
    }

    static void fill(short[] a, short v) {
        for (int i = a.length - 1; i >= 0; i--) {
            a[i] = v;
        }
    }

    // Reads count little-endian s16 values into dst[off..]; allocates
    // dst when null.
    static short[] readShorts(PackedResourceStream in, int count, short[] dst, int off) throws IOException {
        if (dst == null || dst.length < off + count) {
            short[] n = new short[off + count];
            // Growing keeps the values already in dst.
            if (dst != null) {
                System.arraycopy(dst, 0, n, 0, dst.length);
            }
            dst = n;
        }
        for (int i = 0; i < count; i++) {
            dst[off + i] = in.readShort();
        }
        return dst;
    }

    // ---- directions ----

    // 16-way direction of (dx, dy) (0 = up, 4 = right, 8 = down, 12 = left),
    // tilted on screen by the vertical speed dz (px per step, up > 0);
    // 16 when there is no direction.
    static int sweep(int dx, int dy, int dz) {
        int x = dx;
        int y = dy;
        if (dz != 0) {
            // ground direction scaled to 8 px per step, then lifted by dz
            int len = Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) : Math.abs(dy);
            if (len > 0) {
                // Example: (3, -1) becomes (8, -2). With dz 6, y becomes -8, giving direction 2.
                x = dx * 8 / len;
                y = dy * 8 / len;
            } else {
                x = 0;
                y = 0;
            }
            // Up on screen is negative y.
            y -= dz;
        }
        if (x == 0 && y == 0) {
            return 16;
        }
        int ax = Math.abs(x) << 8;
        int ay = Math.abs(y);
        // sector k from the vertical axis, borders at 11.25, 33.75, 56.25, 78.75 degrees
        int k;
        // ax is |x| * 256, so each test is |x| / |y| < tan(border) * 256, and tan(11.25 degrees) *
        // 256 is about 51. Example: (1, -1) gives 256 < 1 * 383, sector 2, the up-right diagonal.
        if (ax < ay * 51) {
            k = 0;
        } else if (ax < ay * 171) {
            k = 1;
        } else if (ax < ay * 383) {
            k = 2;
        } else if (ax < ay * 1287) {
            k = 3;
        } else {
            k = 4;
        }
        // y == 0 counts as the upper half: a pure horizontal gives k = 4, so 4 or 12.
        if (y <= 0) {
            // The & 15 maps straight up on the left side (k = 0) to 0, not 16.
            return x >= 0 ? k : (16 - k) & 15;
        }
        return x >= 0 ? 8 - k : 8 + k;
    }

    // Initial vertical speed so that "h += v; v -= g" returns to 0 after
    // steps steps; 0 without gravity.
    static int arcVelocity(int steps, int gravity) {
        if (gravity == 0 || steps <= 1) {
            return 0;
        }
        // Solves steps * v = gravity * steps * (steps - 1) / 2. Example: steps 5 and gravity 4
        // give 8, and heights 8, 12, 12, 8, 0. The result is exact only when gravity * (steps - 1)
        // is even.
        return gravity * (steps - 1) / 2;
    }

    // ---- screen fade ----

    // out = fade to black; restart = start from the opposite end.
    static void startFade(boolean out, int speed, boolean restart) {
        fading = out;
        fadeSpeed = speed;
        pending = restart;
    }

    static void stepFade() {
        if (pending) {
            // The jump to the starting end happens at the next step, not in startFade.
            fadeLevel = fading ? 0 : fadeMax;
            pending = false;
        }
        fadeLevel = stepLevel(fadeLevel, fading, fadeSpeed, fadeMax);
    }

    // One step of a fade level towards max (rising) or 0, clamped.
    private static int stepLevel(int level, boolean rising, int speed, int max) {
        level += rising ? speed : -speed;
        return level > max ? max : level < 0 ? 0 : level;
    }

    // Black with alpha from fadeLevel over the screen (layer 3) or the
    // play area (layer 1).
    static void drawFade(GraphicsWrapper g) {
        if (fadeLevel <= 0) {
            return;
        }
        int top = layer == 1 ? GameMain.barHeight : 0;
        int h = layer == 1 ? GameMain.playHeight : GameMain.screenHeight;
        // A fadeLevel at or above fadeMax is drawn opaque, which also skips the division when
        // fadeMax is 0.
        int alpha = fadeLevel >= fadeMax ? 255 : fadeLevel * 255 / fadeMax;
        if (alpha >= 255) {
            // The clip is left on the covered area, not restored.
            g.setClip(0, top, GameMain.screenWidth, h);
            g.setColor(0);
            g.fillRect(0, top, GameMain.screenWidth, h);
            return;
        }
        drawShade(g, alpha << 24, 0, top, GameMain.screenWidth, h);
    }

    // ---- flash overlay (second level, same contract as startFade) ----

    static void startFlash(boolean out, int speed, boolean restart) {
        overlayRising = out;
        overlaySpeed = speed;
        overlayPending = restart;
    }

    // Per-frame step of the overlay level (0..255).
    static void stepFlash() {
        if (overlayPending) {
            overlayLevel = overlayRising ? 0 : 255;
            overlayPending = false;
        }
        overlayLevel = stepLevel(overlayLevel, overlayRising, overlaySpeed, 255);
    }

    // White tint over the play area with alpha from the overlay level
    // (at most half opaque so the battle stays visible).
    static void drawFlash(GraphicsWrapper g) {
        if (overlayLevel <= 0) {
            return;
        }
        // Half the level becomes the alpha: level 255 gives 127.
        drawShade(g, (overlayLevel >> 1) << 24 | 0xFFFFFF, 0, GameMain.barHeight, GameMain.playWidth,
                GameMain.playHeight);
    }

    // Zeroes the fade and the overlay; the fade covers the whole screen.
    static void reset() {
        layer = 3;
        pending = false;
        fading = false;
        fadeSpeed = 0;
        fadeLevel = 0;
        clearFlash();
    }

    // Zeroes the overlay level only (the level load keeps its fade).
    static void clearFlash() {
        overlayPending = false;
        overlayRising = false;
        overlaySpeed = 0;
        overlayLevel = 0;
    }

    // ---- drawing ----

    // Translucent fill of (x, y, w, h) with the colour argb (alpha in the
    // top byte). The pixels go through pixelBuffer into a cached 64x16
    // ARGB tile that is drawn over the rect: drawing an image blends on
    // every MIDP 2.0 device, Graphics.drawRGB does not on all of them.
    static void drawShade(GraphicsWrapper g, int argb, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        GameImage tile = shadeTile(argb);
        Graphics gr = g.g;
        int cx = gr.getClipX();
        int cy = gr.getClipY();
        int cw = gr.getClipWidth();
        int ch = gr.getClipHeight();
        // Intersects with the current clip so that tiles overrunning the rect are cut; the old
        // clip is restored after.
        gr.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += SHADE_H) {
            for (int tx = x; tx < x + w; tx += SHADE_W) {
                g.drawImage(tile, tx, ty, 0);
            }
        }
        gr.setClip(cx, cy, cw, ch);
    }

    private static final int SHADE_W = 64, SHADE_H = 16;
    private static int[] shadeColors = new int[4];
    private static GameImage[] shadeTiles = new GameImage[4];
    private static int shadeNext;

    // The tile of one colour; the last four colours are kept.
    private static GameImage shadeTile(int argb) {
        for (int i = 0; i < 4; i++) {
            if (shadeTiles[i] != null && shadeColors[i] == argb) {
                return shadeTiles[i];
            }
        }
        if (pixelBuffer == null || pixelBuffer.length < SHADE_W * SHADE_H) {
            pixelBuffer = new int[SHADE_W * SHADE_H];
        }
        for (int i = SHADE_W * SHADE_H - 1; i >= 0; i--) {
            pixelBuffer[i] = argb;
        }
        GameImage tile = new GameImage(Image.createRGBImage(pixelBuffer, SHADE_W, SHADE_H, true));
        shadeColors[shadeNext] = argb;
        shadeTiles[shadeNext] = tile;
        // Round robin over four slots: a fifth colour replaces the oldest tile.
        shadeNext = shadeNext + 1 & 3;
        return tile;
    }

    // Jagged beam between two world points given in px << 6; step is the
    // segment length in px, jitter the sideways offset in 1/64 px. flag adds
    // a second glow line on the other side of the core.
    static void drawBeam(GraphicsWrapper g, int x1, int y1, int x2, int y2, int step, int jitter, boolean flag,
            int coreColor, int glowColor) {
        int ox = -ViewportScroller.x;
        int oy = GameMain.barHeight - ViewportScroller.y;
        int dx = x2 - x1;
        int dy = y2 - y1;
        // len is in whole px along the major axis. Example: 100 px with step 16 gives n = 7
        // segments.
        int len = (Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) : Math.abs(dy)) >> 6;
        int n = step > 0 ? len / step + 1 : 1;
        int px = (x1 >> 6) + ox;
        int py = (y1 >> 6) + oy;
        // sideways unit vector (major axis swap)
        boolean horizontal = Math.abs(dx) > Math.abs(dy);
        for (int i = 1; i <= n; i++) {
            int qx = x1 + dx * i / n;
            int qy = y1 + dy * i / n;
            // The last point gets no jitter, so the beam ends exactly at (x2, y2); the start point
            // is never jittered either.
            if (i < n && jitter > 0) {
                int off = randomRange(-jitter, jitter);
                if (horizontal) {
                    qy += off;
                } else {
                    qx += off;
                }
            }
            int sx = (qx >> 6) + ox;
            int sy = (qy >> 6) + oy;
            g.setColor(glowColor);
            if (horizontal) {
                // The glow runs 1 px beside the core, across the major axis; the core is drawn
                // last, over it.
                g.drawLine(px, py + 1, sx, sy + 1);
                if (flag) {
                    g.drawLine(px, py - 1, sx, sy - 1);
                }
            } else {
                g.drawLine(px + 1, py, sx + 1, sy);
                if (flag) {
                    g.drawLine(px - 1, py, sx - 1, sy);
                }
            }
            g.setColor(coreColor);
            g.drawLine(px, py, sx, sy);
            px = sx;
            py = sy;
        }
    }

    // Draws value with the current font.
    static void drawNumber(int value, int x, int y, int anchor) {
        AppInitializer.drawLabel(new Label(String.valueOf(value)), x, y, anchor);
    }

    // Draws "a<sep>b" with the current font; b is zero-padded to padDigits
    // digits ("m:ss" with padDigits 2).
    static void drawFraction(int a, int b, String sep, int x, int y, int anchor, int padDigits) {
        String tail = String.valueOf(b);
        // Example: a 3, b 5, sep ":" and padDigits 2 give "3:05".
        while (tail.length() < padDigits) {
            tail = "0" + tail;
        }
        AppInitializer.drawLabel(new Label(a + sep + tail), x, y, anchor);
    }

    // Replaces the placeholder '%' + index digit (e.g. "%0") in l with n;
    // without a placeholder the number is appended. Returns a new Label.
    static Label withNumber(Label l, int n, int index) {
        int len = l.length();
        // index must be 0..9 to give a digit char; only the first placeholder is replaced.
        char mark = (char) ('0' + index);
        for (int i = 0; i + 1 < len; i++) {
            if (l.charAt(i) == '%' && l.charAt(i + 1) == mark) {
                String s = l.toString();
                return new Label(s.substring(0, i) + n + s.substring(i + 2));
            }
        }
        return l.appendNumber(n);
    }

    // Power for the stats bar of script op 166 (Hud.drawHeader), in eighths:
    // the bar fills (v << 3) >> 6 = one segment per 8 power used and then
    // runs on (spare << 3) >> 3 = one segment per spare power unit, so a
    // base with power to spare shows a bar as long as its margin.
    static long scaleValue(int v) {
        // Widened to long so that large powers do not overflow int. Example: 16 gives 128.
        return (long) v << 3;
    }

    // Script ops 147/148: the layer later fades cover (1 or 3).
    static void setLayer(int n) {
        layer = n;
    }
}
