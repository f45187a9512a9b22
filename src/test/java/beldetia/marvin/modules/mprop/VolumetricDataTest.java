package beldetia.marvin.modules.mprop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import beldetia.formats.MolFormatException;

import org.junit.Test;

/**
 * The grid of a cube file as the cube reader hands it over (the text without the atom lines):
 * units, axis order, value order, and a truncated grid.
 */
public class VolumetricDataTest {

    private static final String CUBE = "title\n comment\n  1.0  0.0  -2.0\n"
        + "  -2  0.5 0.0 0.0\n  -2  0.0 0.5 0.0\n  -3  0.0 0.0 0.25\n"
        + " 1 2 3\n 4 5 6\n 7 8 9\n 10 11 12\n";

    @Test
    public void readsGridInCubeOrder() throws Exception {
        VolumetricData v = new VolumetricData(CUBE, null);
        assertEquals("title", v.comment1);
        // negative counts: lengths are in Angstroms already
        assertEquals(-2.0, v.origo[2], 1e-6);
        assertEquals(0.5, v.step[0], 1e-6);
        assertEquals(0.25, v.step[2], 1e-6);
        // sizes in the order of the grid indexes: third axis first
        assertEquals(3, v.size[0]);
        assertEquals(2, v.size[2]);
        // the first axis runs slowest, the third fastest
        assertEquals(1, v.grid[0][0][0], 0);
        assertEquals(3, v.grid[2][0][0], 0);
        assertEquals(4, v.grid[0][1][0], 0);
        assertEquals(7, v.grid[0][0][1], 0);
        assertEquals(12, v.grid[2][1][1], 0);
    }

    @Test
    public void bohrAreConvertedAndTruncatedGridFails() throws Exception {
        VolumetricData v = new VolumetricData(CUBE.replace("  -2  ", "  2  ").replace("  -3  ", "  3  "), null);
        assertEquals(0.5 * 0.5291772, v.step[0], 1e-6);
        assertEquals(-2.0 * 0.5291772, v.origo[2], 1e-6);
        try {
            new VolumetricData(CUBE.substring(0, CUBE.lastIndexOf(" 10")), null);
            fail("truncated grid accepted");
        } catch (MolFormatException e) {
            // expected
        }
    }
}
