package beldetia.marvin.modules.mprop;

import beldetia.formats.MolFormatException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MProp;

import java.util.Locale;
import java.util.StringTokenizer;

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
    /**
     * The three axes: as read from a cube file, the vector between neighbouring grid points
     * (its length is the step); the grid makers give unit directions.
     */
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
     * The grid of a cube file's text without its atom lines: the two comment lines, the
     * origin (the third line without the atom count), the three axis lines (point count and
     * step vector) and the values, the first axis slowest. Lengths are in Bohr, and are
     * converted to Angstroms; an axis line with a negative count is in Angstroms already.
     * @param s the text
     * @param pmon reports the reading of the values if not null
     * @throws MolFormatException if the text is not complete or a number is wrong
     */
    public VolumetricData(String s, MProgressMonitor pmon) throws MolFormatException {
        int nl1 = s.indexOf('\n');
        int nl2 = nl1 < 0 ? -1 : s.indexOf('\n', nl1 + 1);
        if (nl2 < 0) {
            throw new MolFormatException("Volumetric data: comment lines expected");
        }
        comment1 = s.substring(0, nl1);
        comment2 = s.substring(nl1 + 1, nl2);
        StringTokenizer st = new StringTokenizer(s.substring(nl2 + 1), " \t\r\n");
        try {
            double[] o = new double[3];
            for (int i = 0; i < 3; i++) o[i] = Double.parseDouble(st.nextToken());
            double unit = BOHR_TO_ANGSTROMS;
            for (int i = 0; i < 3; i++) {
                int n = Integer.parseInt(st.nextToken());
                if (n < 0) unit = 1;
                size[2 - i] = Math.abs(n);
                double len = 0;
                for (int j = 0; j < 3; j++) {
                    axes[i][j] = (float) (Double.parseDouble(st.nextToken())
                        * (n < 0 ? 1 : BOHR_TO_ANGSTROMS));
                    len += axes[i][j] * axes[i][j];
                }
                step[i] = (float) Math.sqrt(len);
            }
            for (int i = 0; i < 3; i++) origo[i] = (float) (o[i] * unit);
            grid = new float[size[0]][size[1]][size[2]];
            if (pmon != null) pmon.initProgressMonitor("Reading volumetric data", 0, size[2]);
            for (int x = 0; x < size[2]; x++) {
                for (int y = 0; y < size[1]; y++) {
                    for (int z = 0; z < size[0]; z++) {
                        grid[z][y][x] = Float.parseFloat(st.nextToken());
                    }
                }
                if (pmon != null) pmon.setProgressValue(x + 1);
            }
        } catch (java.util.NoSuchElementException e) {
            throw new MolFormatException("Volumetric data: premature end of the grid");
        } catch (NumberFormatException e) {
            throw new MolFormatException("Volumetric data: " + e.getMessage());
        }
    }

    /** 1 Bohr in Angstroms. */
    private static final double BOHR_TO_ANGSTROMS = 0.5291772;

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
