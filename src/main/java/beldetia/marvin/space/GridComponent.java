/*
 * Renders a 3D scalar grid as a point cloud: each node whose value lies outside the band between
 * the lower and upper cutoffs is drawn as a 2-pixel point colored by the palette. The points are
 * compiled into a GL display list and replayed on each draw. setPalette, the cutoff setters and
 * the Surface.Palette property clear the updated flag, so the next draw rebuilds the list. The
 * palette comes from the molecular surface component when one is given; otherwise draw builds one
 * on first use.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.grid.Grid;
import beldetia.marvin.space.util.Palette;
import beldetia.marvin.util.ColorPaletteUtil;

import javax.media.opengl.GL;

public class GridComponent extends GraphicComponent {
    Palette palette = null;
    /**
     * Both cutoffs default to 0.0, so every node with a nonzero value is drawn.
     */
    private double lowerCutoff = 0.0;
    private double upperCutoff = 0.0;
    private boolean updated = false;
    private Grid grid;
    private MolecularSurfaceComponent msc;
    /**
     * -1 means no display list is allocated yet; once generated, the same list id is recompiled on
     * every rebuild.
     */
    int dlist = -1;

/**
 * Creates a new instance of GridComponent
 */
    public GridComponent(Grid grid) {
        this(null, grid);
    }

    public GridComponent(MolecularSurfaceComponent msc, Grid grid) {
        super();
        this.msc = msc;
        this.grid = grid;
        if (msc != null) {
            palette = msc.getPalette();
        }
        setBoundingBox();
    }

    private void setBoundingBox() {
        boundingBox.clear();

        // The end of each axis is start + size * step; for example, start 0, size 10 and step 0.5
        // give 5.0.
        float endX = grid.getStartX() + grid.getSizeX() * grid.getStepX();
        float endY = grid.getStartY() + grid.getSizeY() * grid.getStepY();
        float endZ = grid.getStartZ() + grid.getSizeZ() * grid.getStepZ();
        boundingBox.set(grid.getStartX(), grid.getStartY(),
                        grid.getStartZ(), endX, endY, endZ);
        boundingBox.ready();
    }

    public void setDrawProperty(String key, String value) throws Exception {
        // With a surface component the value is ignored and its palette is read again; without one
        // the current palette is refilled from the built-in palette named by value.
        if (key.equals("Surface.Palette")) {
            if (msc != null) {
                setPalette(msc.getPalette());
            } else {
                palette.clear();
                palette.putColors(ColorPaletteUtil.getBuiltInPalette(value));
                updated = false;
            }
        } else if (key.startsWith("Palette.")) {
            // The value is parsed before the key is checked, so any Palette.* key with a
            // non-numeric value throws NumberFormatException, while numeric values for keys other
            // than Lower and Upper are ignored.
            double dValue = Double.parseDouble(value);
            if (key.equalsIgnoreCase("Palette.Lower")) {
                setLowerCutoffValue(dValue);
            } else if (key.equalsIgnoreCase("Palette.Upper")) {
                setUpperCutoffValue(dValue);
            }
        }
    }

    public void draw() {

        if (!visible) {
            return;
        }
        if (palette == null) {
            // Scans every node, starting from node (0, 0, 0), for the grid's minimum value, which
            // seeds the palette built below.
            float min = grid.get(0, 0, 0);
            float max = grid.get(0, 0, 0);
            for (int k = 0; k < grid.getSizeZ(); k++) {
                for (int j = 0; j < grid.getSizeY(); j++) {
                    for (int i = 0; i < grid.getSizeX(); i++) {
                        if (grid.get(i, j, k) < min) {
                            min = grid.get(i, j, k);
                        }
                        if (grid.get(i, j, k) > max) {
                            max = grid.get(i, j, k);
                        }
                    }
                }
            }

            palette = new Palette(min, 1.0);
            palette.clear();
            palette.putColors(ColorPaletteUtil.getBuiltInPalette(1));
        }

        // The display list is rebuilt only after a palette or cutoff change, or on the first draw.
        if (!updated) {
            generateDisplayList();
            updated = true;
        }

        gl.glCallList(dlist);
        if (isSelected()) {
            boundingBox.draw(gl);
        }
    }

    private void generateDisplayList() {

        if (dlist == -1) {
            dlist = gl.glGenLists(1);
        }

        gl.glNewList(dlist, GL.GL_COMPILE);
        gl.glDisable(GL.GL_LIGHTING);
        gl.glPointSize(2.0f);
        gl.glBegin(GL.GL_POINTS);

        for (int k = 0; k < grid.getSizeZ(); k++) {
            for (int j = grid.getSizeY() - 1; j >= 0; j--) {
                for (int i = 0; i < grid.getSizeX(); i++) {
                    // Keeps only values strictly outside the band; with lower -0.5 and upper 0.5,
                    // 0.3 is skipped while 0.7 and -0.6 are drawn.
                    if ((grid.get(i, j, k) > upperCutoff) 
                        || (grid.get(i, j, k) < lowerCutoff)) {

                        gl.glColor3bv(palette.getByteColor(grid.get(i, j, k)),
                                      0);
                        gl.glVertex3fv(grid.getCoordinates(i, j, k), 0);
                    }
                }
            }
        }

        gl.glEnd();
        // Lighting is re-enabled inside the list, so every replay leaves lighting on.
        gl.glEnable(GL.GL_LIGHTING);
        gl.glEndList();
    }

    public void setPalette(Palette palette) {
        this.palette = palette;
        updated = false;
    }

    public void setLowerCutoffValue(double lowerCutoff) throws Exception {
        this.lowerCutoff = lowerCutoff;
        updated = false;
    }

    public void setUpperCutoffValue(double upperCutoff) throws Exception {
        this.upperCutoff = upperCutoff;
        updated = false;
    }
}
