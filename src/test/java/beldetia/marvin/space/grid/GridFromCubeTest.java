package beldetia.marvin.space.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.InputStream;

import org.junit.Test;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.marvin.space.MSpaceEventHandler;
import beldetia.struc.Molecule;

/**
 * The grid of a Gaussian cube file as the 3D viewer reads it: a cube of 3 x 4 x 5 points
 * (first, second, third axis) whose value is 1 + 2i + 3j + 5k at index (i, j, k), so that
 * a mix-up of the axes, of the value order or of the units shows.
 */
public class GridFromCubeTest {

    private static final double BOHR = 0.5291772;

    private static VolumetricData read() throws Exception {
        InputStream in = GridFromCubeTest.class.getResourceAsStream("/beldetia/marvin/space/grid.cube");
        MolInputStream mis = new MolInputStream(in);
        // as MSpaceEventHandler.readMol imports a cube
        Molecule mol = new MolImporter(mis, "V").read();
        assertEquals(1, mol.getAtomCount());
        VolumetricData vd = (VolumetricData) (Object) mol.properties().get(MSpaceEventHandler.VDATA_PROPKEY);
        assertNotNull(vd);
        return vd;
    }

    private static float value(int i, int j, int k) {
        return 1 + 2 * i + 3 * j + 5 * k;
    }

    @Test
    public void axesStepsOriginAndValuesInAngstroms() throws Exception {
        Grid g = new Grid(read());
        assertEquals(3, g.getSizeX());
        assertEquals(4, g.getSizeY());
        assertEquals(5, g.getSizeZ());
        assertEquals(0.5 * BOHR, g.getStepX(), 1e-5);
        assertEquals(0.25 * BOHR, g.getStepY(), 1e-5);
        assertEquals(0.2 * BOHR, g.getStepZ(), 1e-5);
        assertEquals(1 * BOHR, g.getStartX(), 1e-5);
        assertEquals(2 * BOHR, g.getStartY(), 1e-5);
        assertEquals(3 * BOHR, g.getStartZ(), 1e-5);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 5; k++) {
                    assertEquals(value(i, j, k), g.get(i, j, k), 1e-4);
                    // the grid point's world coordinates give it back
                    assertEquals(value(i, j, k), g.get(g.getWorldX(i), g.getWorldY(j), g.getWorldZ(k)), 1e-4);
                }
            }
        }
    }

    @Test
    public void linearWeightingBetweenPointsAndTheSurfaceGridAgree() throws Exception {
        VolumetricData vd = read();
        Grid g = new Grid(vd);
        // the values are linear in the indexes, so the trilinear blend is exact
        float fi = 1.25f, fj = 2.5f, fk = 0.75f;
        float x = (float) ((1 + 0.5 * fi) * BOHR);
        float y = (float) ((2 + 0.25 * fj) * BOHR);
        float z = (float) ((3 + 0.2 * fk) * BOHR);
        assertEquals(1 + 2 * fi + 3 * fj + 5 * fk, g.getLinearWeighted(x, y, z), 1e-3);
        // the isosurface grid of the same data has the same geometry
        AtomGrid a = new AtomGrid(vd);
        assertEquals(g.getSizeX(), a.getSizeX());
        assertEquals(g.getSizeZ(), a.getSizeZ());
        assertEquals(g.getStartY(), a.getStartY(), 0);
        assertEquals(g.get(2, 3, 4), a.get(2, 3, 4), 0);
    }
}
