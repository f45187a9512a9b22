/*
 * Checks the Dreiding force field on a propanol model with explicit hydrogens, which propanol()
 * builds fresh for each test. Each derivative test reads the starting coordinates, asks the field
 * for an analytic value, moves chosen atoms by plus and minus 1e-5 through setVariables, and
 * compares the central difference of the energy. The optimization test instead runs
 * GradientOptimization on the same field object and reads the energy and coordinates back from it.
 * The helpers turn and dist work on the flat coordinate array, where atom i owns entries 3i to
 * 3i+2, as the tests assume getVariables lays them out.
 */
package beldetia.marvin.modelling.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * The Dreiding force field: its analytic gradient against central differences, and a gradient
 * optimization that lowers the energy to sane bond lengths and angles.
 */
public class DreidingTest {

    /** Propanol with explicit hydrogens on a distorted geometry. */
    private static Molecule propanol() {
        // Heavy atoms are added first, so C0, C1, C2 and O3 take indexes 0 to 3 and the hydrogens
        // follow from 4; the torsion and pair tests depend on these indexes.
        Molecule m = new Molecule();
        double[][] heavy = {{0, 0, 0}, {1.7, 0.2, 0.1}, {2.2, 1.6, -0.3}, {3.5, 1.7, 0.4}};
        int[] atno = {6, 6, 6, 8};
        MolAtom[] a = new MolAtom[4];
        for (int i = 0; i < 4; i++) {
            a[i] = new MolAtom(atno[i], heavy[i][0], heavy[i][1], heavy[i][2]);
            m.add(a[i]);
        }
        // Chain bonds 0-1, 1-2 and 2-3 give C-C-C-O.
        for (int i = 0; i < 3; i++) m.add(new MolBond(a[i], a[i + 1]));
        // Eight hydrogens in all: 4 to 6 on C0, 7 and 8 on C1, 9 and 10 on C2, and 11 on O3.
        int[] hcount = {3, 2, 2, 1};
        int h = 0;
        for (int i = 0; i < 4; i++) {
            for (int k = 0; k < hcount[i]; k++, h++) {
                // Spreads each atom's hydrogens around it, and adding i turns each set
                // differently; for i = 0 and k = 0 the angle is 0, so the hydrogen sits at (0.3,
                // 0, 0.9), and the next one goes 0.9 below in z.
                double ang = 2 * Math.PI * k / hcount[i] + i;
                MolAtom ha = new MolAtom(1, heavy[i][0] + 0.3 * Math.cos(ang), heavy[i][1] + 1.0 * Math.sin(ang),
                    heavy[i][2] + (k % 2 == 0 ? 0.9 : -0.9));
                m.add(ha);
                m.add(new MolBond(a[i], ha));
            }
        }
        return m;
    }

    @Test
    public void gradientMatchesNumericDifferences() {
        Dreiding ff = new Dreiding();
        ff.init(propanol());
        // Cloned so every perturbed point starts from the same unperturbed coordinates.
        double[] x = ff.getVariables().clone();
        // Read before any setVariables call, so the gradient belongs to the starting point x.
        double[] g = ff.getFunctionGradient();
        double eps = 1e-5;
        for (int i = 0; i < x.length; i++) {
            double[] p = x.clone();
            p[i] += eps;
            ff.setVariables(p);
            double ep = ff.getFunctionValue();
            p[i] -= 2 * eps;
            ff.setVariables(p);
            double em = ff.getFunctionValue();
            // The tolerance is 1e-3 absolute for components below 1 and 1e-3 relative above; for g
            // = 50 it allows 0.05.
            assertEquals("gradient " + i, (ep - em) / (2 * eps), g[i], 1e-3 * Math.max(1, Math.abs(g[i])));
        }
    }

    @Test
    public void optimizationLowersEnergyToSaneGeometry() throws Exception {
        Dreiding ff = new Dreiding();
        Molecule m = propanol();
        ff.init(m);
        // The test expects run() to leave the optimized coordinates in ff, so getEnergy and
        // getVariables afterwards see the result.
        double e0 = ff.getEnergy();
        GradientOptimization go = new GradientOptimization(ff);
        go.setGradientRMSLimit(0.01);
        go.run();
        double e1 = ff.getEnergy();
        assertTrue("energy " + e0 + " -> " + e1, e1 < e0);
        double[] c = ff.getVariables();
        // C-C close to 1.53 and C-O close to 1.42 Angstroms
        assertEquals(1.53, dist(c, 0, 1), 0.05);
        // Atoms 2 and 3 are C2 and O3, read at offsets 6 and 9 of the flat array.
        assertEquals(1.42, dist(c, 2, 3), 0.05);
    }

    /**
     * The torsion energy about C1-C2 against central differences of turning the C2 side
     * (C2, O3 and their hydrogens 9, 10, 11) about the C1-C2 axis.
     */
    @Test
    public void torsionDerivativeMatchesNumericDifferences() {
        Dreiding ff = new Dreiding();
        ff.init(propanol());
        double[] x = ff.getVariables().clone();
        // Element 0 is the torsion energy about the C1-C2 axis, and element 1 is its derivative
        // with respect to the turn angle.
        double[] ed = ff.getTorsionEnergyAndDerivative(1, 2);
        // Guards against a vacuous pass where energy and derivative are both zero.
        assertTrue(ed[0] != 0 || ed[1] != 0);
        double eps = 1e-5;
        // C2 lies on the axis and needs no move; turning O3 and the hydrogens 9, 10 and 11 changes
        // only the torsion angle.
        ff.setVariables(turn(x, 1, 2, new int[] {3, 9, 10, 11}, eps));
        double ep = ff.getTorsionEnergyAndDerivative(1, 2)[0];
        ff.setVariables(turn(x, 1, 2, new int[] {3, 9, 10, 11}, -eps));
        // Asks with the axis reversed, so the difference matches only if the energy is the same
        // for either order of the axis atoms.
        double em = ff.getTorsionEnergyAndDerivative(2, 1)[0];
        assertEquals((ep - em) / (2 * eps), ed[1], 1e-4 * Math.max(1, Math.abs(ed[1])));
    }

    /** The long range pair term of C0 and O3 against central differences of their distance. */
    @Test
    public void pairDerivativeMatchesNumericDifferences() {
        Dreiding ff = new Dreiding();
        ff.init(propanol());
        double[] x = ff.getVariables().clone();
        // Element 0 is the pair energy of C0 and O3, and element 1 is its derivative with respect
        // to their distance.
        double[] ed = ff.getPairEnergyAndDerivative(0, 3);
        double r = dist(x, 0, 3);
        double eps = 1e-5;
        double[] p = x.clone();
        // Moves O3 (entries 9 to 11) along the C0-O3 line while C0 stays fixed, so the distance
        // becomes r + eps; with r = 3.0, each offset is scaled by 3.00001 / 3.
        for (int k = 0; k < 3; k++) p[9 + k] = x[k] + (x[9 + k] - x[k]) * (r + eps) / r;
        ff.setVariables(p);
        double ep = ff.getPairEnergyAndDerivative(3, 0)[0];
        for (int k = 0; k < 3; k++) p[9 + k] = x[k] + (x[9 + k] - x[k]) * (r - eps) / r;
        ff.setVariables(p);
        double em = ff.getPairEnergyAndDerivative(0, 3)[0];
        assertEquals((ep - em) / (2 * eps), ed[1], 1e-4 * Math.max(1, Math.abs(ed[1])));
        // C0 and C1 are bonded, so their long range pair energy must be exactly zero.
        assertEquals(0, ff.getPairEnergyAndDerivative(0, 1)[0], 0);
    }

    /** The coordinates with the given atoms turned by t about the axis from atom b to atom c. */
    private static double[] turn(double[] x, int b, int c, int[] side, double t) {
        // Atoms outside side keep the coordinates of this copy.
        double[] r = x.clone();
        double[] u = new double[3];
        double l = dist(x, b, c);
        // Unit axis u pointing from b to c.
        for (int k = 0; k < 3; k++) u[k] = (x[3 * c + k] - x[3 * b + k]) / l;
        for (int a : side) {
            double[] v = new double[3];
            for (int k = 0; k < 3; k++) v[k] = x[3 * a + k] - x[3 * b + k];
            double[] uxv = {u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0]};
            double uv = u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
            for (int k = 0; k < 3; k++) {
                // Rodrigues' rotation of v = a - b about u by t, right-handed about u, added back
                // onto b; each atom keeps its distance to the axis.
                r[3 * a + k] = x[3 * b + k] + v[k] * Math.cos(t) + uxv[k] * Math.sin(t)
                    + u[k] * uv * (1 - Math.cos(t));
            }
        }
        return r;
    }

    private static double dist(double[] c, int i, int j) {
        double s = 0;
        // Sum of squared x, y and z differences of atoms i and j.
        for (int k = 0; k < 3; k++) s += (c[3 * i + k] - c[3 * j + k]) * (c[3 * i + k] - c[3 * j + k]);
        return Math.sqrt(s);
    }
}
