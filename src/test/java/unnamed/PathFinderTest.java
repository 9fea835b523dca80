package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PathFinderTest {
    private static final int W = 12;
    private static final int H = 10;

    @Before
    public void setUp() {
        // This flag is static and shared with other tests, so it is reset here to keep earlier
        // tests from changing the outcome.
        WorldScene.skipCollision = false;
        MapInfo.columns = W;
        MapInfo.rows = H;
        MapInfo.tiles = new byte[W * H];
        for (int i = 0; i < W * H; i++) {
            MapInfo.tiles[i] = 1;
        }
        // a wall at column 5, rows 0..7: the way round is through rows 8..9
        for (int y = 0; y < 8; y++) {
            MapInfo.tiles[y * W + 5] = 12;
        }
    }

    /**
     * Gives the centre pixel of an 8-pixel cell: cell 1 is 12, cell 10 is 84.
     */
    private static int px(int cell) {
        return (cell << 3) + 4;
    }

    @Test
    public void routeGoesRoundTheWall() {
        int h = PathFinder.requestRoute(px(1), px(1), px(10), px(1));
        assertTrue(h >= 0);
        // The route is ready right after the request, with no frames run.
        assertEquals(PathFinder.READY, PathFinder.pollStatus(h));
        byte[] out = new byte[64];
        // The returned index is that of the last point pair. out[0..1] holds the destination, so
        // the walk below runs from index down to 0.
        int index = PathFinder.fillRoute(h, out);
        assertTrue(index >= 0);
        assertEquals(10, out[0]);
        assertEquals(1, out[1]);
        // walk from the start through every waypoint, cell by cell, to the destination
        int x = 1;
        int y = 1;
        boolean passedBelow = false;
        for (int i = index; i >= 0; i -= 2) {
            int tx = out[i];
            int ty = out[i + 1];
            while (x != tx || y != ty) {
                int dx = tx - x;
                int dy = ty - y;
                // Each step moves at most one cell on each axis, so every cell on the line gets
                // checked.
                int steps = Math.max(Math.abs(dx), Math.abs(dy));
                // the straight line between waypoints, sampled per cell
                int nx = x + Math.round((float) dx / steps);
                int ny = y + Math.round((float) dy / steps);
                x = nx;
                y = ny;
                // A terrainAt value above 4 counts as blocked here.
                assertTrue("blocked cell " + x + "," + y, MapInfo.terrainAt(px(x), px(y)) <= 4);
                if (x == 5) {
                    passedBelow = y >= 8;
                }
            }
        }
        assertTrue(passedBelow);
        // Once fillRoute has run, polling the same handle gives FAILED.
        assertEquals(PathFinder.FAILED, PathFinder.pollStatus(h));
    }

    @Test
    public void unreachableGoalFails() {
        // close the gap below the wall too
        MapInfo.tiles[8 * W + 5] = 12;
        MapInfo.tiles[9 * W + 5] = 12;
        int h = PathFinder.requestRoute(px(1), px(1), px(10), px(1));
        // A negative handle means the request was refused at once, which also passes.
        if (h >= 0) {
            assertEquals(PathFinder.FAILED, PathFinder.pollStatus(h));
            assertEquals(-1, PathFinder.fillRoute(h, new byte[64]));
        }
    }

    @Test
    public void longRouteIsCutToThirtyTwoPoints() {
        MapInfo.columns = 100;
        MapInfo.rows = 100;
        MapInfo.tiles = new byte[100 * 100];
        // a zigzag corridor: walls on every other column with alternating gaps
        for (int x = 1; x < 99; x += 2) {
            for (int y = 0; y < 100; y++) {
                // An even x/2 puts the gap in the bottom row and an odd one in the top row, so the
                // route snakes past 49 walls.
                boolean gap = (x / 2) % 2 == 0 ? y == 99 : y == 0;
                MapInfo.tiles[y * 100 + x] = (byte) (gap ? 1 : 12);
            }
        }
        int h = PathFinder.requestRoute(px(0), px(0), px(99), px(50));
        assertEquals(PathFinder.READY, PathFinder.pollStatus(h));
        byte[] out = new byte[64];
        int index = PathFinder.fillRoute(h, out);
        // 62 is the index of the last of 32 pairs, which fill the 64-byte buffer.
        assertEquals(62, index);
        // the cut route still starts next to the start: its last point is in the first corridor
        assertEquals(0, out[index]);
    }
}
