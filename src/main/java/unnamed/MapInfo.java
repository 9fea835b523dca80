package unnamed;

// The level map: 32-px tile graphics with fog flags, the 8-px collision
// cell grid, and the background back-buffer (tiles plus static decals and
// entities) that is kept in camera space and scrolled with copyArea.
final class MapInfo {
    static final int TILE = 32;
    // Out-of-map terrain code: blocks everything up to limit 15.
    static final int OUTSIDE = 15;

    // Map size in px (= tileColumns * 32), and the cursor clamp (size - 1).
    static int pixelWidth, pixelHeight;
    static int maxX, maxY;

    // Cell grid (8 px): tiles[cy * columns + cx], terrain code in bits 0..6.
    static byte[] tiles;
    static int columns, rows;

    // Two bytes per 32-px tile: [2i] tile frame, [2i + 1] flags
    // (bits 0..2 draw transform, bit 3 = revealed).
    static byte[] tileFlags;
    static int tileColumns, tileRows;

    // 64-px buckets of the tile-command lists.
    static int bucketColumns, bucketRows;

    // Result of findFreeCell (cell coordinates).
    static int foundX, foundY;

    // ObjectTable slot of the tileset, -1 = none.
    static int spriteIndex = -1;

    // Background buffer, allocated by GameMain (play-area size).
    static GameImage mapImage;
    static GraphicsWrapper mapGraphics;
    static int imageWidth, imageHeight;
    static boolean redrawPending;

    // World position of the buffer's top-left pixel, and the view size the
    // buffer was last fully drawn for.
    private static int bufferX, bufferY, bufferW, bufferH;
    // Dirty world rect {x1, y1, x2, y2}; empty when x1 >= x2.
    private static int dirtyX1, dirtyY1, dirtyX2, dirtyY2;

    private MapInfo() {
    }

    // ---- terrain ----

    // Terrain code at world px, 15 outside the map.
    static int terrainAt(int px, int py) {
        if (px < 0 || py < 0) {
            return OUTSIDE;
        }
        return getTile(px >> 3, py >> 3);
    }

    // Terrain code of cell (cx, cy), 15 outside the map.
    static int getTile(int cx, int cy) {
        if (tiles == null || cx < 0 || cy < 0 || cx >= columns || cy >= rows) {
            return OUTSIDE;
        }
        return tiles[cy * columns + cx] & 127;
    }

    // Sets a cell's terrain code, keeping bit 7.
    static void setCell(int cx, int cy, int value) {
        if (tiles == null || cx < 0 || cy < 0 || cx >= columns || cy >= rows) {
            return;
        }
        int i = cy * columns + cx;
        tiles[i] = (byte) (tiles[i] & 0x80 | value & 127);
    }

    // Line of fire between two entities: false when a cell on the segment
    // between their positions has terrain above limit (16 = never blocked).
    // Cells with the code of either end cell do not block, so a building's
    // own footprint does not hide it from its attackers (or its targets).
    static boolean canReach(Entity from, Entity to, int limit) {
        int x0 = from.posX >> 3;
        int y0 = from.posY >> 3;
        int x1 = to.posX >> 3;
        int y1 = to.posY >> 3;
        int ownFrom = getTile(x0, y0);
        int ownTo = getTile(x1, y1);
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;
        // Bresenham walk over the cells between the two
        while (x0 != x1 || y0 != y1) {
            int e2 = err << 1;
            if (e2 > -dy) {
                err -= dy;
                x0 += sx;
            }
            if (e2 < dx) {
                err += dx;
                y0 += sy;
            }
            int t = getTile(x0, y0);
            if (t > limit && t != ownFrom && t != ownTo) {
                return false;
            }
        }
        return true;
    }

    // Searches rings of growing radius around (cx, cy) for a walkable cell
    // (terrain <= 4, and not 3 while WorldScene.skipCollision); sets
    // foundX/foundY.
    static boolean findFreeCell(int cx, int cy, int radius) {
        for (int r = 0; r <= radius; r++) {
            for (int dy = -r; dy <= r; dy++) {
                int step = (dy == -r || dy == r) ? 1 : r << 1;
                if (step == 0) {
                    step = 1;
                }
                for (int dx = -r; dx <= r; dx += step) {
                    if (isFree(cx + dx, cy + dy)) {
                        foundX = cx + dx;
                        foundY = cy + dy;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isFree(int cx, int cy) {
        int t = getTile(cx, cy);
        return t <= 4 && !(t == 3 && WorldScene.skipCollision);
    }

    // ---- loading ----

    static void reset() {
        resetTiles();
        resetLayers();
        redrawPending = false;
        dirtyX1 = dirtyX2 = 0;
    }

    static void resetTiles() {
        tileFlags = null;
        tileColumns = tileRows = 0;
        pixelWidth = pixelHeight = 0;
        maxX = maxY = 0;
        bucketColumns = bucketRows = 0;
        spriteIndex = -1;
    }

    static void resetLayers() {
        tiles = null;
        columns = rows = 0;
    }

    // Resource A (tile layer), bytes:
    //   u8 tileColumns, u8 tileRows (each at most 31, so cells stay <= 127),
    //   u8 tileset ObjectTable slot (255 = none),
    //   tileColumns * tileRows times { u8 frame, u8 flags } row by row
    //   (flags bits 0..2 = draw transform; bit 3 is the fog bit and is cleared).
    static void loadTiles(int resId) {
        resetTiles();
        PackedResourceStream in = null;
        try {
            in = new PackedResourceStream(resId);
            int cols = in.read() & 0xff;
            int rws = in.read() & 0xff;
            int slot = in.read() & 0xff;
            int keepCols = cols > 31 ? 31 : cols;
            int keepRows = rws > 31 ? 31 : rws;
            byte[] t = new byte[keepCols * keepRows << 1];
            for (int r = 0; r < rws; r++) {
                for (int c = 0; c < cols; c++) {
                    int frame = in.read();
                    int flags = in.read();
                    if (r < keepRows && c < keepCols) {
                        int i = r * keepCols + c << 1;
                        t[i] = (byte) frame;
                        t[i + 1] = (byte) (flags & ~8);
                    }
                }
            }
            setTiles(keepCols, keepRows, t, slot == 255 ? -1 : slot);
        } catch (Exception e) {
        }
        close(in);
    }

    // Installs a tile layer (also used by tests).
    static void setTiles(int cols, int rws, byte[] flags, int slot) {
        tileColumns = cols;
        tileRows = rws;
        tileFlags = flags;
        spriteIndex = slot;
        pixelWidth = cols * TILE;
        pixelHeight = rws * TILE;
        maxX = pixelWidth - 1;
        maxY = pixelHeight - 1;
        bucketColumns = pixelWidth + 63 >> 6;
        bucketRows = pixelHeight + 63 >> 6;
    }

    // Resource B (cell layer), bytes:
    //   u8 columns, u8 rows (each at most 127),
    //   then rows of 4-bit cells, two per byte, low nibble first, each row
    //   starting on a byte boundary (as the building collision maps).
    static void loadLayer(int resId) {
        resetLayers();
        PackedResourceStream in = null;
        try {
            in = new PackedResourceStream(resId);
            int cols = in.read() & 0xff;
            int rws = in.read() & 0xff;
            int keepCols = cols > 127 ? 127 : cols;
            int keepRows = rws > 127 ? 127 : rws;
            byte[] grid = new byte[keepCols * keepRows];
            int packed = 0;
            for (int r = 0; r < rws; r++) {
                for (int c = 0; c < cols; c++) {
                    if ((c & 1) == 0) {
                        packed = in.read();
                    }
                    if (r < keepRows && c < keepCols) {
                        grid[r * keepCols + c] = (byte) (packed & 0xf);
                    }
                    packed >>= 4;
                }
            }
            tiles = grid;
            columns = keepCols;
            rows = keepRows;
        } catch (Exception e) {
        }
        close(in);
    }

    private static void close(PackedResourceStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
        }
    }

    // ---- background buffer ----

    // Marks the world rect (x, y, w, h) for redraw.
    static void setView(int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (dirtyX1 >= dirtyX2) {
            dirtyX1 = x;
            dirtyY1 = y;
            dirtyX2 = x + w;
            dirtyY2 = y + h;
            return;
        }
        if (x < dirtyX1) {
            dirtyX1 = x;
        }
        if (y < dirtyY1) {
            dirtyY1 = y;
        }
        if (x + w > dirtyX2) {
            dirtyX2 = x + w;
        }
        if (y + h > dirtyY2) {
            dirtyY2 = y + h;
        }
    }

    // Marks the world rect r = {x1, y1, x2, y2} (Sprite.bounds) for redraw.
    static void applyBounds(int[] r) {
        setView(r[0], r[1], r[2] - r[0], r[3] - r[1]);
    }

    // Per frame: full redraw when redrawPending, else the dirty rect when
    // the buffer is still at the camera (a moved camera is left to
    // updateScroll).
    static void updateTiles() {
        if (mapGraphics == null) {
            return;
        }
        if (bufferW != viewWidth() || bufferH != viewHeight()) {
            // the play area was resized (GameMenu's map view)
            redrawPending = true;
        }
        if (redrawPending) {
            bufferX = ViewportScroller.x;
            bufferY = ViewportScroller.y;
            bufferW = viewWidth();
            bufferH = viewHeight();
            redraw(bufferX, bufferY, bufferW, bufferH);
            dirtyX1 = dirtyX2 = 0;
            redrawPending = false;
            return;
        }
        if (bufferX == ViewportScroller.x && bufferY == ViewportScroller.y) {
            flushDirty();
        }
    }

    // Per frame after updateTiles: moves the buffer to the camera, copying
    // what stays visible and redrawing the exposed strips.
    static void updateScroll() {
        if (mapGraphics == null) {
            return;
        }
        int nx = ViewportScroller.x;
        int ny = ViewportScroller.y;
        int dx = nx - bufferX;
        int dy = ny - bufferY;
        if (dx != 0 || dy != 0) {
            int w = viewWidth();
            int h = viewHeight();
            bufferX = nx;
            bufferY = ny;
            if (Math.abs(dx) >= w || Math.abs(dy) >= h) {
                redraw(nx, ny, w, h);
            } else {
                mapGraphics.setClip(0, 0, imageWidth, imageHeight);
                // copy the part still on screen to its new place
                int sx = dx > 0 ? dx : 0;
                int sy = dy > 0 ? dy : 0;
                mapGraphics.g.copyArea(sx, sy, w - Math.abs(dx), h - Math.abs(dy), sx - dx, sy - dy,
                        javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
                if (dx > 0) {
                    redraw(nx + w - dx, ny, dx, h);
                } else if (dx < 0) {
                    redraw(nx, ny, -dx, h);
                }
                if (dy > 0) {
                    redraw(nx, ny + h - dy, w, dy);
                } else if (dy < 0) {
                    redraw(nx, ny, w, -dy);
                }
            }
        }
        flushDirty();
    }

    // Draws the buffer at the top of the play area.
    static void draw(GraphicsWrapper g) {
        if (mapImage == null) {
            return;
        }
        g.setClip(0, GameMain.barHeight, viewWidth(), viewHeight());
        g.drawImage(mapImage, 0, GameMain.barHeight, 0);
    }

    private static int viewWidth() {
        return GameMain.playWidth < imageWidth ? GameMain.playWidth : imageWidth;
    }

    private static int viewHeight() {
        return GameMain.playHeight < imageHeight ? GameMain.playHeight : imageHeight;
    }

    // Redraws the dirty rect (clipped to the buffer) and clears it.
    private static void flushDirty() {
        if (dirtyX1 < dirtyX2 && dirtyY1 < dirtyY2) {
            redraw(dirtyX1, dirtyY1, dirtyX2 - dirtyX1, dirtyY2 - dirtyY1);
        }
        dirtyX1 = dirtyX2 = 0;
    }

    // Redraws world rect (x, y, w, h) into the buffer (buffer origin =
    // bufferX/bufferY, which equals the camera whenever this runs): black,
    // tiles, then the static tile commands and entities of WorldScene.
    private static void redraw(int x, int y, int w, int h) {
        int bx = x - bufferX;
        int by = y - bufferY;
        int vw = viewWidth();
        int vh = viewHeight();
        if (bx < 0) {
            w += bx;
            x -= bx;
            bx = 0;
        }
        if (by < 0) {
            h += by;
            y -= by;
            by = 0;
        }
        if (bx + w > vw) {
            w = vw - bx;
        }
        if (by + h > vh) {
            h = vh - by;
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        GraphicsWrapper g = mapGraphics;
        g.setClip(bx, by, w, h);
        g.setColor(0);
        g.fillRect(bx, by, w, h);
        Sprite.beginFrame(g);
        Sprite tileset = spriteIndex >= 0 && spriteIndex < ObjectTable.slots.length ? ObjectTable.slots[spriteIndex]
                : null;
        if (tileset != null && (tileset.flags & 0x800) != 0 && tileset.frameTable != null && tileFlags != null) {
            int frames = tileset.frameTable.length;
            int c0 = x / TILE;
            int r0 = y / TILE;
            int c1 = (x + w - 1) / TILE;
            int r1 = (y + h - 1) / TILE;
            if (c1 >= tileColumns) {
                c1 = tileColumns - 1;
            }
            if (r1 >= tileRows) {
                r1 = tileRows - 1;
            }
            for (int r = r0; r <= r1; r++) {
                for (int c = c0; c <= c1; c++) {
                    int i = r * tileColumns + c << 1;
                    if ((tileFlags[i] & 0xff) < frames) {
                        tileset.draw(tileFlags[i] & 0xff, c * TILE - bufferX, r * TILE - bufferY, tileFlags[i + 1] & 7);
                    }
                }
            }
        }
        if (WorldScene.tileCommands != null) {
            WorldScene.setVisibleBuckets(x, y, w, h);
            WorldScene.drawBackgroundTiles();
        }
        Markers.draw();
        g.setClip(0, 0, imageWidth, imageHeight);
        light(bx, by, w, h);
    }

    // ---- lighting (LevelData) ----

    // Light shapes of ObjectTable slot 3 as 0..255 values per pixel, by frame.
    private static int[][] shapes = new int[64][];
    private static Object shapeSource;

    // Lights buffer rect (bx, by, w, h): each pixel's channels are multiplied
    // by the light sum, the ambient colour plus every light overlapping it
    // (9-bit channels r << 18 | g << 9 | b, where 144 = unchanged), through
    // the 6-bit product table LevelData.mapData. Done in blocks of
    // LevelData.tempBuffer's size.
    private static void light(int bx, int by, int w, int h) {
        int[] pix = LevelData.tempBuffer;
        int[] sum = LevelData.colorTable;
        if (pix == null || sum == null || LevelData.mapData == null || LevelData.levelData == null || w <= 0) {
            return;
        }
        int rowsPerBlock = pix.length / w;
        for (int top = by; top < by + h; top += rowsPerBlock) {
            int rows = by + h - top < rowsPerBlock ? by + h - top : rowsPerBlock;
            int n = w * rows;
            mapImage.image.getRGB(pix, 0, w, bx, top, w, rows);
            int amb = LevelData.ambientColor;
            for (int i = 0; i < n; i++) {
                sum[i] = amb;
            }
            addLights(bx + bufferX, top + bufferY, w, rows);
            byte[] mul = LevelData.mapData;
            for (int i = 0; i < n; i++) {
                int p = pix[i];
                int l = sum[i];
                int lr = (l >> 18 & 511) >> 2;
                int lg = (l >> 9 & 511) >> 2;
                int lb = (l & 511) >> 2;
                int r = mul[(p >> 18 & 63) << 6 | (lr > 63 ? 63 : lr)] << 2;
                int gr = mul[(p >> 10 & 63) << 6 | (lg > 63 ? 63 : lg)] << 2;
                int b = mul[(p >> 2 & 63) << 6 | (lb > 63 ? 63 : lb)] << 2;
                pix[i] = 0xff000000 | r << 16 | gr << 8 | b;
            }
            mapGraphics.drawRgb(pix, w, bx, top, w, rows, false);
        }
    }

    // Adds the lights overlapping world rect (x, y, w, h) into colorTable.
    // Light record (7 shorts in LevelData.levelData): [1] shape frame,
    // [2] left, [3] top, [4] colour (LevelData.paletteTable row),
    // [5] intensity; level lights are the first tileCount, effect lights
    // slots 72..287.
    private static void addLights(int x, int y, int w, int h) {
        short[] d = LevelData.levelData;
        Sprite shapesBank = ObjectTable.slots[3];
        if (shapesBank == null || (shapesBank.flags & 0x800) == 0 || shapesBank.frameTable == null) {
            return;
        }
        for (int i = 0; i < 288; i++) {
            if (i >= LevelData.tileCount && i < 72) {
                continue;
            }
            int o = i * 7;
            int intensity = d[o + 5];
            int frame = d[o + 1];
            if (intensity <= 0 || frame < 0 || frame >= shapesBank.frameTable.length || frame >= shapes.length) {
                continue;
            }
            int[] shape = shape(shapesBank, frame);
            if (shape == null) {
                continue;
            }
            // the area LevelData.playCue marks dirty for this light
            int[] rect = shapesBank.layout(frame, d[o + 2], d[o + 3], 0);
            int sw = rect[2] - rect[0];
            int x0 = rect[0] > x ? rect[0] : x;
            int y0 = rect[1] > y ? rect[1] : y;
            int x1 = rect[2] < x + w ? rect[2] : x + w;
            int y1 = rect[3] < y + h ? rect[3] : y + h;
            int[] pal = LevelData.paletteTable[d[o + 4] & 31];
            for (int py = y0; py < y1; py++) {
                int si = (py - rect[1]) * sw + (x0 - rect[0]);
                int ti = (py - y) * w + (x0 - x);
                for (int px = x0; px < x1; px++, si++, ti++) {
                    int v = shape[si];
                    if (v != 0) {
                        int k = intensity * v / 255;
                        int c = pal[k > 255 ? 255 : k];
                        int t = LevelData.colorTable[ti];
                        int cr = (t >> 18 & 511) + (c >> 18 & 511);
                        int cg = (t >> 9 & 511) + (c >> 9 & 511);
                        int cb = (t & 511) + (c & 511);
                        LevelData.colorTable[ti] = (cr > 511 ? 511 : cr) << 18 | (cg > 511 ? 511 : cg) << 9
                                | (cb > 511 ? 511 : cb);
                    }
                }
            }
        }
    }

    // Shape values of a light frame: green channel times alpha, 0..255.
    private static int[] shape(Sprite bank, int frame) {
        Object source = bank.data != null ? bank.data : bank.images != null ? (Object) bank.images : bank.extra;
        if (source != shapeSource) {
            shapes = new int[64][];
            shapeSource = source;
        }
        if (shapes[frame] == null) {
            short[] f = bank.frameTable[frame];
            int fw = f[2];
            int fh = f[3];
            if (fw <= 0 || fh <= 0) {
                return null;
            }
            GameImage image;
            int sx = f[0];
            int sy = f[1];
            if (bank.data != null) {
                image = ((GameImage[]) bank.data)[frame];
                sx = 0;
                sy = 0;
            } else if (bank.images != null) {
                image = bank.images[0];
            } else {
                image = (GameImage) bank.extra;
            }
            if (image == null) {
                return null;
            }
            int[] v = new int[fw * fh];
            image.image.getRGB(v, 0, fw, sx, sy, fw, fh);
            for (int i = 0; i < v.length; i++) {
                int p = v[i];
                v[i] = (p >> 8 & 255) * (p >>> 24) / 255;
            }
            shapes[frame] = v;
        }
        return shapes[frame];
    }
}
