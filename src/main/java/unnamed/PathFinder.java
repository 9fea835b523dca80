package unnamed;

/**
 * Grid path finder over the 8-px cell grid of MapInfo (a cell is walkable when
 * its terrain code is <= 4, and not 3 while WorldScene.skipCollision).
 * Routes are computed at once (breadth-first search, 8 directions, no corner
 * cutting) and kept under a handle until the unit collects them with fillRoute.
 * A route is a list of cells (x, y bytes), destination first, start excluded;
 * only the corner points are kept and points that can be skipped on a straight
 * walkable line are dropped. At most 32 points fit; a longer route is cut so
 * that it still begins at the start (the unit then asks again from there).
 */
final class PathFinder {
    static final int READY = 2;
    static final int FAILED = -1;
    static final int MAX_POINTS = 32;

    private static final int SLOTS = 8;
    // per handle slot: status (0 free), generation, age, point count, points
    private static int[] status = new int[SLOTS];
    private static int[] generation = new int[SLOTS];
    private static int[] age = new int[SLOTS];
    private static int[] count = new int[SLOTS];
    private static byte[][] points = new byte[SLOTS][MAX_POINTS * 2];
    private static int clock;

    // search buffers, sized to the map: direction+1 we came from (0 unvisited)
    private static byte[] came;
    private static short[] queue;
    // scratch for the unsimplified route, cell indexes from destination to start
    private static short[] trail;
    private static short[] corners;
    private static int[] picked = new int[MAX_POINTS];

    static final int[] DX = {0, 1, 1, 1, 0, -1, -1, -1};
    static final int[] DY = {-1, -1, 0, 1, 1, 1, 0, -1};

    private PathFinder() {
    }

    /** Starts a route between two points in px; returns a handle, or -1. */
    static int requestRoute(int fromX, int fromY, int toX, int toY) {
        if (MapInfo.tiles == null || MapInfo.columns <= 0 || MapInfo.rows <= 0) {
            return -1;
        }
        int sx = fromX >> 3;
        int sy = fromY >> 3;
        int gx = toX >> 3;
        int gy = toY >> 3;
        if (!inside(sx, sy) || !inside(gx, gy)) {
            return -1;
        }
        // a goal on a building (an attack, repair or sabotage order) or on rock: the nearest open cell straight
        // out from it on one of its four sides, of those the one nearest the start
        int best = -1;
        for (int r = 1; r <= 8 && best < 0 && !walkable(gx, gy); r++) {
            for (int d = 0; d < 8; d += 2) {
                int nx = gx + DX[d] * r;
                int ny = gy + DY[d] * r;
                if (walkable(nx, ny) && (best < 0 || Math.abs(nx - sx) + Math.abs(ny - sy) < best)) {
                    best = Math.abs(nx - sx) + Math.abs(ny - sy);
                    toX = nx;
                    toY = ny;
                }
            }
        }
        if (best >= 0) {
            gx = toX;
            gy = toY;
        }
        int slot = freeSlot();
        generation[slot] = generation[slot] + 1 & 0x7ff;
        age[slot] = ++clock;
        count[slot] = 0;
        status[slot] = search(sx, sy, gx, gy, slot) ? READY : FAILED;
        return generation[slot] << 4 | slot;
    }

    /** Drops a pending request (if still valid) and starts a new one. */
    static int rerouteRequest(int handle, int fromX, int fromY, int toX, int toY) {
        int slot = slotOf(handle);
        if (slot >= 0) {
            status[slot] = 0;
        }
        return requestRoute(fromX, fromY, toX, toY);
    }

    /** 2 = route ready, -1 = failed or unknown handle (there is no pending state). */
    static int pollStatus(int handle) {
        int slot = slotOf(handle);
        if (slot < 0) {
            return FAILED;
        }
        return status[slot];
    }

    /**
     * Copies the route into out (cell pairs, destination at out[0..1]) and frees
     * the handle. Returns the index of the first waypoint to walk, -1 if none.
     */
    static int fillRoute(int handle, byte[] out) {
        int slot = slotOf(handle);
        if (slot < 0 || status[slot] != READY) {
            return -1;
        }
        status[slot] = 0;
        int n = count[slot];
        System.arraycopy(points[slot], 0, out, 0, n << 1);
        return n > 0 ? (n - 1) << 1 : -1;
    }

    static boolean walkable(int cx, int cy) {
        if (!inside(cx, cy)) {
            return false;
        }
        int t = MapInfo.tiles[cy * MapInfo.columns + cx] & 127;
        return t <= 4 && !(t == 3 && WorldScene.skipCollision);
    }

    private static boolean inside(int cx, int cy) {
        return cx >= 0 && cy >= 0 && cx < MapInfo.columns && cy < MapInfo.rows && cx < 128 && cy < 128;
    }

    private static int slotOf(int handle) {
        if (handle < 0) {
            return -1;
        }
        int slot = handle & 15;
        if (slot >= SLOTS || status[slot] == 0 || generation[slot] != handle >> 4) {
            return -1;
        }
        return slot;
    }

    // A free slot, else the oldest one (handles may be abandoned by their units).
    private static int freeSlot() {
        int oldest = 0;
        for (int i = 0; i < SLOTS; i++) {
            if (status[i] == 0) {
                return i;
            }
            if (age[i] < age[oldest]) {
                oldest = i;
            }
        }
        return oldest;
    }

    private static boolean search(int sx, int sy, int gx, int gy, int slot) {
        int w = MapInfo.columns;
        int size = w * MapInfo.rows;
        if (came == null || came.length < size) {
            came = null;
            queue = null;
            trail = null;
            corners = null;
            came = new byte[size];
            queue = new short[size];
            trail = new short[size];
            corners = new short[size];
        }
        if (!walkable(gx, gy)) {
            return false;
        }
        int start = sy * w + sx;
        int goal = gy * w + gx;
        if (start == goal) {
            return true;
        }
        for (int i = 0; i < size; i++) {
            came[i] = 0;
        }
        came[start] = 9;
        int head = 0;
        int tail = 0;
        queue[tail++] = (short) start;
        boolean found = false;
        while (head < tail && !found) {
            int cell = queue[head++];
            int cx = cell % w;
            int cy = cell / w;
            for (int d = 0; d < 8; d++) {
                int nx = cx + DX[d];
                int ny = cy + DY[d];
                if (!walkable(nx, ny) || came[ny * w + nx] != 0) {
                    continue;
                }
                // diagonal steps may not cut a blocked corner
                if ((d & 1) != 0 && (!walkable(cx + DX[d], cy) || !walkable(cx, cy + DY[d]))) {
                    continue;
                }
                int next = ny * w + nx;
                came[next] = (byte) (d + 1);
                if (next == goal) {
                    found = true;
                    break;
                }
                queue[tail++] = (short) next;
            }
        }
        if (!found) {
            return false;
        }
        // walk back from the goal to the start
        int len = 0;
        int cell = goal;
        while (cell != start) {
            trail[len++] = (short) cell;
            int d = came[cell] - 1;
            cell = (cell / w - DY[d]) * w + cell % w - DX[d];
        }
        trail[len++] = (short) start;
        // keep the destination and the cells where the direction changes
        int n = 0;
        corners[n++] = trail[0];
        for (int i = 1; i < len - 1; i++) {
            if (trail[i - 1] - trail[i] != trail[i] - trail[i + 1]) {
                corners[n++] = trail[i];
            }
        }
        // from the start side, jump to the farthest corner on a walkable line
        byte[] route = points[slot];
        int m = 0;
        int from = start;
        int i = n - 1;
        while (i >= 0 && m < MAX_POINTS) {
            int j = 0;
            while (j < i && !clearLine(from, corners[j], w)) {
                j++;
            }
            picked[m++] = corners[j];
            from = corners[j];
            i = j - 1;
        }
        // store destination first (the last picked point is the farthest reached)
        for (int k = 0; k < m; k++) {
            int c = picked[m - 1 - k];
            route[k << 1] = (byte) (c % w);
            route[(k << 1) + 1] = (byte) (c / w);
        }
        count[slot] = m;
        return true;
    }

    // True when every cell the straight line between two cell centres touches is walkable.
    private static boolean clearLine(int a, int b, int w) {
        int x0 = a % w;
        int y0 = a / w;
        int x1 = b % w;
        int y1 = b / w;
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int stepX = x0 < x1 ? 1 : -1;
        int stepY = y0 < y1 ? 1 : -1;
        int err = dx - dy;
        while (x0 != x1 || y0 != y1) {
            int e2 = err << 1;
            if (e2 > -dy && e2 < dx) {
                // a diagonal step: both side cells must be free too
                if (!walkable(x0 + stepX, y0) || !walkable(x0, y0 + stepY)) {
                    return false;
                }
            }
            if (e2 > -dy) {
                err -= dy;
                x0 += stepX;
            }
            if (e2 < dx) {
                err += dx;
                y0 += stepY;
            }
            if (!walkable(x0, y0)) {
                return false;
            }
        }
        return true;
    }
}
