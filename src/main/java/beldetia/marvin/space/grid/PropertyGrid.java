/*
 * Holds a scalar property on the inherited grid, indexed grid[z][y][x], and turns it into colors
 * with its own Palette: values accumulate through add, then are read as colors by cell or by
 * nearest point, written onto surface vertices, or drawn as OpenGL points.
 */
package beldetia.marvin.space.grid;

import beldetia.marvin.space.SurfaceComponent;
import beldetia.marvin.space.util.Palette;

import javax.media.opengl.GL;

public class PropertyGrid extends Grid {
    public Palette pal;

    public PropertyGrid() {
        pal = new Palette();
    }

    public PropertyGrid(AtomGrid ag) {
        super(ag);
        pal = new Palette();
    }

    /**
     * Accumulates rather than overwrites; indices outside the grid on any axis are silently
     * ignored.
     */
    public void add(int x, int y, int z, float d) {
        if (0 <= x && x < sizeX && 0 <= y && y < sizeY && 0 <= z && z < sizeZ) {
            grid[z][y][x] += d;
        }
    }

    public float[] getColor(int x, int y, int z) {
        return pal.getColor(grid[z][y][x]);
    }

    /**
     * Rounds to the nearest cell: with startX -5 and stepX 0.5, x -3.8 gives 1.2 / 0.5 = 2.4, so
     * column 2. No bounds check is made here.
     */
    public float[] getColor(double x, double y, double z) {
        return this.getColor((int)Math.round((x - getStartX()) / stepX), (int)Math.round((y - getStartY()) / stepY), (int)Math.round((z - getStartZ()) / stepZ));
    }

    public void setPalette() {
    }

    /**
     * One putColor per vertex, in index order; values the palette's inside check rejects get the
     * surface's getColor3.
     */
    public void coloringSurface(SurfaceComponent sc) {
        double c;

        sc.coloring(true);

        for (int i = 0; i < sc.getVertexCount(); i++) {
            c = get(sc.getVertexX(i), sc.getVertexY(i), sc.getVertexZ(i));

            if (pal.inside(c)) {
                sc.putColor(pal.getByteColor(c));
            } else {
                sc.putColor(sc.getColor3());
            }
        }
    }

    public void coloringSurfaceWithAverage(SurfaceComponent sc) {
        double c;

        sc.coloring(true);

        for (int i = 0; i < sc.getVertexCount(); i++) {
            c = getAverage6(sc.getVertexX(i), sc.getVertexY(i), sc.getVertexZ(i));

            if (pal.inside(c)) {
                sc.putColor(pal.getByteColor(c));
            } else {
                sc.putColor(sc.getColor3());
            }
        }
    }

    /**
     * Lighting is switched off so the point colors show unshaded; colors come from the pal
     * argument, not the field.
     */
    public void drawGrid(GL gl, Palette pal) {
        gl.glDisable(GL.GL_LIGHTING);
        gl.glPointSize(2.0f);
        gl.glBegin(GL.GL_POINTS);

        for (int z = 0; z < sizeZ; z++) {
            for (int y = sizeY - 1; y >= 0; y--) {
                for (int x = 0; x < sizeX; x++) {
                    gl.glColor3fv(pal.getColor(grid[z][y][x]), 0);
                    gl.glVertex3fv(getCoordinates(x, y, z), 0);
                }
            }
        }

        gl.glEnd();
        gl.glEnable(GL.GL_LIGHTING);
    }
}
