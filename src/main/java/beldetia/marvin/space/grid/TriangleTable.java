package beldetia.marvin.space.grid;

/**
 * Triangle table of the marching cubes algorithm, in the cube numbering of MarchingCubes.
 * <p>
 * Corners: 0 (0,0,0), 1 (1,0,0), 2 (1,1,0), 3 (0,1,0), 4 (0,0,1), 5 (1,0,1), 6 (1,1,1),
 * 7 (0,1,1); bit k of the cell index is set when corner k is inside the surface.
 * Edges: 0 (0-1), 1 (1-2), 2 (2-3), 3 (3-0), 4 (0-4), 5 (1-5), 6 (2-6), 7 (3-7), 8 (4-5),
 * 9 (5-6), 10 (6-7), 11 (7-4).
 * <p>
 * <code>triTable[cell]</code> lists the triangles of a cell as triples of edge numbers,
 * ended by -1. The table is built when the class is loaded: on each face of the cube the
 * edges cut by the surface are joined in pairs (a face with two inside corners on a
 * diagonal gets two segments that cut off the inside corners, so neighbouring cells agree
 * on their common face), the segments are chained into closed loops and each loop is split
 * into a fan of triangles. The triangles are oriented so that the normal
 * (p2 - p1) x (p3 - p1) points from the inside corners to the outside ones.
 */
public class TriangleTable {

    /** Corner pairs of the edges. */
    static final int[][] EDGE_CORNERS = {
        {0, 1}, {1, 2}, {2, 3}, {3, 0}, {0, 4}, {1, 5}, {2, 6}, {3, 7},
        {4, 5}, {5, 6}, {6, 7}, {7, 4}
    };

    /** Corner coordinates. */
    static final int[][] CORNERS = {
        {0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0},
        {0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}
    };

    /** Corners of the faces, counterclockwise as seen from outside the cube. */
    static final int[][] FACES = {
        {0, 3, 2, 1},   // z = 0
        {4, 5, 6, 7},   // z = 1
        {0, 1, 5, 4},   // y = 0
        {3, 7, 6, 2},   // y = 1
        {0, 4, 7, 3},   // x = 0
        {1, 2, 6, 5}    // x = 1
    };

    public static final int[][] triTable = new int[256][];

    static {
        for (int cell = 0; cell < 256; cell++) {
            triTable[cell] = triangulate(cell);
        }
    }

    private static int edge(int a, int b) {
        for (int e = 0; e < 12; e++) {
            if ((EDGE_CORNERS[e][0] == a && EDGE_CORNERS[e][1] == b)
                || (EDGE_CORNERS[e][0] == b && EDGE_CORNERS[e][1] == a)) {
                return e;
            }
        }
        return -1;
    }

    private static boolean inside(int cell, int corner) {
        return (cell & (1 << corner)) != 0;
    }

    /**
     * Builds the triangle list of one cell.
     */
    private static int[] triangulate(int cell) {
        // next[e]: the edge that follows edge e on the boundary loop
        int[] next = new int[12];
        for (int e = 0; e < 12; e++) {
            next[e] = -1;
        }
        for (int f = 0; f < FACES.length; f++) {
            int[] v = FACES[f];
            for (int k = 0; k < 4; k++) {
                int c = v[k];
                int prev = v[(k + 3) % 4];
                if (inside(cell, c) && !inside(cell, prev)) {
                    // walk the run of inside corners that starts at c
                    int m = k;
                    while (inside(cell, v[(m + 1) % 4])) {
                        m = (m + 1) % 4;
                    }
                    int from = edge(prev, c);
                    int to = edge(v[m], v[(m + 1) % 4]);
                    next[from] = to;
                }
            }
        }
        int[] result = new int[16];
        int n = 0;
        boolean[] used = new boolean[12];
        for (int e = 0; e < 12; e++) {
            if (next[e] < 0 || used[e]) {
                continue;
            }
            int[] loop = new int[12];
            int len = 0;
            int cur = e;
            while (!used[cur]) {
                used[cur] = true;
                loop[len++] = cur;
                cur = next[cur];
            }
            for (int t = 1; t + 1 < len; t++) {
                if (n + 4 > result.length) {
                    int[] r = new int[result.length + 16];
                    System.arraycopy(result, 0, r, 0, n);
                    result = r;
                }
                result[n++] = loop[0];
                result[n++] = loop[t];
                result[n++] = loop[t + 1];
            }
        }
        int[] r = new int[Math.max(n + 1, 16)];
        System.arraycopy(result, 0, r, 0, n);
        for (int i = n; i < r.length; i++) {
            r[i] = -1;
        }
        return r;
    }
}
