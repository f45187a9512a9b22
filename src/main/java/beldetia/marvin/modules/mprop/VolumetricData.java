package beldetia.marvin.modules.mprop;

import beldetia.struc.MProp;

import java.util.Locale;

/**
 * Values on a regular 3D grid (a cube file's content), kept as a molecule property.
 * The grid is indexed grid[i0][i1][i2] with size {size[0], size[1], size[2]}; index i2 runs
 * along the first axis ({@link #axes}[0], step {@link #step}[0]), i1 along the second and i0
 * along the third, starting at {@link #origo}.
 */
public class VolumetricData extends MProp {

    /** Two comment lines (of a cube file). */
    public String comment1 = "";
    public String comment2 = "";
    /** Point of the first grid value. */
    public float[] origo = new float[3];
    /** Unit directions of the three axes. */
    public float[][] axes = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
    /** Grid spacing along the axes. */
    public float[] step = new float[3];
    /** Grid size, in the order of the grid indexes. */
    public int[] size = new int[3];
    /** The values. */
    public float[][][] grid = new float[0][0][0];

    /** An empty grid. */
    public VolumetricData() {
    }

    /**
     * A grid of the given values.
     * @param axes the three axis directions
     * @param step spacing along the axes
     * @param origo the point of the first value
     * @param grid the values
     */
    public VolumetricData(float[][] axes, float[] step, float[] origo, float[][][] grid) {
        this.axes = axes;
        this.step = step;
        this.origo = origo;
        this.grid = grid;
        size = new int[] {grid.length, grid.length > 0 ? grid[0].length : 0,
            grid.length > 0 && grid[0].length > 0 ? grid[0][0].length : 0};
    }

    /**
     * The values in cube file order: the first axis slowest, the third fastest, six values a
     * line, each run along the third axis on new lines.
     */
    public String convertGridToString() {
        StringBuffer sb = new StringBuffer();
        for (int x = 0; x < size[2]; x++) {
            for (int y = 0; y < size[1]; y++) {
                int c = 0;
                for (int z = 0; z < size[0]; z++) {
                    sb.append(String.format(Locale.US, " %12.5E", grid[z][y][x]));
                    if (++c % 6 == 0 && z < size[0] - 1) sb.append('\n');
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    public String convertToString(String format, int flags) {
        return convertGridToString();
    }

    public Object getPropValue() {
        return grid;
    }

    public String getPropType() {
        return "volumetric";
    }

    public String getPropXSDType() {
        return "string";
    }

    public MProp cloneProp() {
        float[][][] g = new float[grid.length][][];
        for (int i = 0; i < grid.length; i++) {
            g[i] = new float[grid[i].length][];
            for (int j = 0; j < grid[i].length; j++) g[i][j] = grid[i][j].clone();
        }
        VolumetricData r = new VolumetricData(axes, step.clone(), origo.clone(), g);
        r.comment1 = comment1;
        r.comment2 = comment2;
        r.size = size.clone();
        return r;
    }
}
