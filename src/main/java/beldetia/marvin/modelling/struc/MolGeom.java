/*
 * Static geometry and numeric helpers for molecules whose 3D positions are held as double[][]
 * arrays, one {x, y, z} row per atom in the molecule's atom order. getCoordniates copies positions
 * out of a Molecule and putCoordinates writes them back; in between, the rotation, projection,
 * dihedral and centering routines change those rows in place and return the same array. rotate
 * chains the three steps: copy out, rigidRotate, write back. The class keeps no state, so callers
 * own every buffer passed in. It also holds MRV file read/write wrappers, simple statistics and
 * console dump helpers.
 */
package beldetia.marvin.modelling.struc;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.BitSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Has no fields; every method except printBtab and printCtab is static, so the class serves as a
 * namespace.
 */
public class MolGeom {

    /**
     * @param x 0 - infinite
     */
    public static double scale(double x, double cutoff) {

        // Negative distances get the full weight 1.0; distances at or above cutoff fall through
        // every branch and return 0.0.
        if (x < 0) {
            return 1.0;
        }

        double v = 0.0;
        // k is the cubic term that all three pieces share; each piece adds its own lower-order
        // terms to it.
        double k = 16.0 / (3.0 * cutoff * cutoff * cutoff) * x * x * x;

        // Three cubic pieces join at cutoff/4 and 3·cutoff/4, so the weight falls smoothly from 1
        // to 0. With cutoff = 4: x = 1 gives 1 − 1/12 ≈ 0.917 from both the first and the middle
        // formula; x = 2 gives 0.5; x = 3 gives about 0.083 from both the middle and the last
        // formula; x = 4 gives 0.
        if (x >= 0.0 && x < cutoff / 4.0) {

            v = 1.0 - k;
        } else if (x >= cutoff / 4.0 && x < 0.75 * cutoff) {

            v = k - (8.0 / (cutoff * cutoff) * x * x) + (2.0 / cutoff * x)
                    + (5.0 / 6.0);
        } else if (x >= 0.75 * cutoff && x < cutoff) {

            v = -k + ((16.0 / (cutoff * cutoff)) * x * x) - (16.0 / cutoff * x)
                    + (16.0 / 3.0);
        }
        // Rounding can push the last piece slightly below zero near cutoff; any negative value is
        // clamped to 0, and a message is printed only when it is below −1e-12.
        if (v < 0.0) {
            if (v < -1E-012) {
                System.err.println("[INFO] scale < 0 scale=");
            }
            v = 0.0;
        }
        return v;
    }

    /**
     * rotate part of a molecule around a bond axis
     */
    public static Molecule rotate(Molecule mol, int from, int to, double rad) {

        // Works on a copy of the positions, so nothing in mol changes until putCoordinates runs.
        double[][] newCrd = getCoordniates(mol);
        // Every atom except the two axis atoms is rotated, so the whole rest of the molecule
        // turns, not only one side of the bond. from and to must be distinct, valid indices, or
        // the array sized atomCount − 2 is overfilled.
        int[] rotInd = new int[mol.getAtomCount() - 2];
        int c = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (i != from && i != to) {
                rotInd[c++] = i;
            }
        }

        // The scratch axis buffer is allocated fresh. putCoordinates then updates mol in place,
        // and the same object is returned.
        rigidRotate(newCrd, rotInd, rad, from, to, new double[3]);
        putCoordinates(mol, newCrd);
        return (mol);
    }

    /**
     * dv/dx of scale
     */
    public static double scaleGrad(double x, double cutoff) {

        // Analytic derivative of scale, piece by piece: the x³ term 16/(3c³)·x³ differentiates to
        // k = 16/c³·x², and k·cutoff/x equals 16x/c². With cutoff 4 and x = 2: k = 1, so v = 1 − 2
        // + 0.5 = −0.5.
        double v = 0.0;
        double k = 16.0 / (cutoff * cutoff * cutoff) * x * x;

        if (x < 0.0) {
            v = 0;
        } else if (x >= 0.0 && x < cutoff / 4.0) {
            v = -k;
        } else if (x >= cutoff / 4.0 && x < 0.75 * cutoff) {
            v = k - (k * cutoff / x) + (2.0 / cutoff);
        } else if (x >= 0.75 * cutoff && x < cutoff) {
            v = -k + (2 * k * cutoff / x) - (16.0 / cutoff);
        }

        // scale never increases with x, so any positive result (rounding near a piece boundary) is
        // clamped to 0. x ≥ cutoff and x < 0 both give 0.
        if (v > 0.0) {
            v = 0;
        }

        return v;
    }

    public static void addHydrogens3D(Molecule mol) throws GradientOptimization.GradientOptimizationException {

        // Dreiding is the force field that the gradient optimiser minimises.
        Dreiding mm = new Dreiding();
        int count = 0;
        // After explicit hydrogens are added, the atoms with atomic number 1 are counted, then
        // collected in a second pass.
        mol.hydrogenize(true);
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getAtno() == 1) {
                count++;
            }
        }
        // With no hydrogens there is nothing to place, so the method returns without building or
        // running an optimiser.
        if (count == 0) {
            return;
        }
        int[] Hs = new int[count];
        int c = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getAtno() == 1) {
                Hs[c++] = i;
            }
        }
        // The force field receives the molecule together with the hydrogen indices.
        mm.init(mol, Hs);
        GradientOptimization go = new GradientOptimization(mm);
        // The run counts as converged once the gradient RMS falls below 0.001.
        go.setGradientRMSLimit(0.001);
        go.run();
        // If the run does not converge, an UnsupportedOperationException is thrown in place of a
        // checked optimisation exception.
        if (go.isOptimizationConverged()) {
            mm.getMoleculeWithLastUsedCoordinates();
        } else {
            throw new UnsupportedOperationException("Optimization was not converged");
        }
    }

    public static double distance(MolAtom froma, MolAtom toa) {
        // Straight-line distance from the atoms' x/y/z fields, in the molecule's coordinate units.
        double dx = froma.getX() - toa.getX();
        double dy = froma.getY() - toa.getY();
        double dz = froma.getZ() - toa.getZ();

        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public static double exp(double val) {
        // Approximates e^val. A linear function of val is truncated to a long and shifted into the
        // upper 32 bits of an IEEE double, with the low word zero. The result is coarse, and val
        // must stay small enough that the long fits the exponent field.
        final long tmp = (long) (1512775 * val + 1072632447);
        return Double.longBitsToDouble(tmp << 32);
    }

    public static void writeMol(Molecule mol, String fname) {
        // Writes one molecule in MRV format. Every failure is only printed as a stack trace and
        // "done" is still printed, so callers get no error signal.
        System.err.println("write file:" + fname);
        try {
            FileOutputStream myprintStream = new FileOutputStream(fname);

            MolExporter exporter = new MolExporter(myprintStream, "mrv");
            exporter.write(mol);
            exporter.close();

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (MolExportException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.err.println("done");
    }

    public static Molecule[] readMols(String fname) {
        try {
            // Reads until read() returns null and keeps a clone of each molecule. On IOException
            // it logs and returns null rather than an empty array, so callers must check for null.
            MolImporter mi = new MolImporter(fname);
            Molecule mol = null;
            Vector mols = new Vector();
            while ((mol = mi.read()) != null) {
                mols.add(mol.cloneMolecule());
            }
            mi.close();

            // Copies the raw Vector into a typed array, keeping the file's order.
            Molecule[] ret = new Molecule[mols.size()];

            for (int i = 0; i < mols.size(); i++) {
                ret[i] = (Molecule) mols.elementAt(i);
            }
            return ret;

        } catch (IOException ex) {
            Logger.getLogger(MolGeom.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    public static void writeMol(Vector<Molecule> vec, String fname) {
        // Writes every molecule of the vector into one MRV file through one exporter. It prints no
        // progress lines, and errors are only printed.
        try {
            FileOutputStream myprintStream;

            myprintStream = new FileOutputStream(fname);


            MolExporter exporter = new MolExporter(myprintStream, "mrv");
            for (Molecule mol : vec) {
                exporter.write(mol);
            }
            exporter.close();

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (MolExportException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    public static void writeMol(Molecule[] mols, String fname) {
        // Array counterpart of the Vector overload, with start and "done" lines on stderr.
        System.err.println("write file:" + fname);
        try {
            FileOutputStream myprintStream = new FileOutputStream(fname);


            MolExporter exporter = new MolExporter(myprintStream, "mrv");
            for (Molecule mol : mols) {
                exporter.write(mol);
            }
            exporter.close();

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (MolExportException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.err.println("done");
    }

    public static double getRMSD(double[][] mol1, double[][] mol2, int[][] ind) {

        double val = 0;

        for (int i = 0; i < ind.length; i++) {
            val += MolGeom.getDistSq(mol1[ind[i][0]], mol2[ind[i][1]]);
        }

        return Math.sqrt(val / (ind.length * 3));
    }

    public static double getRMSD(double[][] mol1, double[][] mol2) {

        // Matches atoms by position in the array (i with i), so both arrays must be in the same
        // atom order.
        if (mol1.length != mol2.length) {
            throw new UnsupportedOperationException("crd arrays length mismatch");
        }

        int[][] ind = new int[mol1.length][2];
        for (int i = 0; i < ind.length; i++) {
            ind[i][0] = i;
            ind[i][1] = i;
        }


        return getRMSD(mol1, mol2, ind);

    }

    public static Molecule[] breakMol(Molecule mol) {

        // Works on a clone, so the caller's molecule is left untouched. The clone's own class is
        // passed, and each fragment is cast to Molecule.
        Molecule mmm = mol.cloneMolecule();
        MoleculeGraph[] mgs = mmm.findFrags(mmm.getClass());

        Molecule[] ret = new Molecule[mgs.length];

        for (int i = 0; i < ret.length; i++) {
            ret[i] = (Molecule) mgs[i];
        }


        return ret;



    }

    public static int myPow(int x, int ex) {
        // Repeated multiplication, ex times: ex ≤ 0 returns 1, and int overflow wraps silently.
        int a = 1;
        for (int i = 0; i < ex; i++) {
            a *= x;
        }
        return a;
    }

    public static double myPow(double x, int ex) {
        // Same loop for doubles; negative exponents are not supported and give 1.
        double a = 1;
        for (int i = 0; i < ex; i++) {
            a *= x;
        }
        return a;
    }

    public static double stDev(double avg, double[] vals) {
        // Population standard deviation (divides by n, not n − 1) about a mean supplied by the
        // caller. {1, 3} with avg 2 gives sqrt(2/2) = 1. An empty array gives NaN.
        double sum = 0;
        for (int i = 0; i < vals.length; i++) {
            double x = vals[i] - avg;
            sum += x * x;

        }

        sum /= vals.length;

        return Math.sqrt(sum);

    }

    public static double skewness(double avg, double stDev, double[] vals) {
        // Third central moment divided by n·σ³. A zero stDev gives an infinite or NaN result.
        double sum = 0;
        for (int i = 0; i < vals.length; i++) {
            double g = vals[i] - avg;

            sum += g * g * g;


        }
        sum *= (1.0 / (vals.length * stDev * stDev * stDev));
        return sum;
    }

    public static double kurtosis(double avg, double stDev, double[] vals) {
        // Fourth central moment over n·σ⁴, minus 3, so a normal distribution scores about 0
        // (excess kurtosis).
        double sum = 0;
        for (int i = 0; i < vals.length; i++) {
            double g = vals[i] - avg;

            sum += g * g * g * g;


        }
        sum *= (1.0 / (vals.length * stDev * stDev * stDev * stDev));
        return sum - 3;
    }

    public static double average(double[] vals) {
        // Arithmetic mean; an empty array gives NaN.
        double sum = 0;
        for (int i = 0; i < vals.length; i++) {
            sum += vals[i];
        }

        sum /= vals.length;

        return sum;
    }

    public static double[] getCenter(double[][] crd) {
        // Unweighted centroid of the rows (every atom counts equally, whatever its mass). An empty
        // array gives NaN components.
        double cx = 0;
        double cy = 0;
        double cz = 0;

        for (int i = 0; i < crd.length; i++) {
            cx += crd[i][0];
            cy += crd[i][1];
            cz += crd[i][2];

        }
        cx /= crd.length;
        cy /= crd.length;
        cz /= crd.length;

        return new double[]{cx, cy, cz};

    }

    public static void centerTheseMolecules(Vector<Molecule> mols) {
        System.err.println("centerTheseMolecules");
        // All molecules are moved by one shared offset, so their positions relative to each other
        // are kept.
        double[][][] crds = new double[mols.size()][][];
        int tot = 0;
        for (int i = 0; i < mols.size(); i++) {
            crds[i] = getCoordniates(mols.get(i));
            tot += crds[i].length;
        }

        double[][] crds2 = new double[tot][];

        int k = 0;
        for (int i = 0; i < crds.length; i++) {
            for (int j = 0; j < crds[i].length; j++) {
                // crds2 holds the same row arrays as crds, not copies, so shifting a row of crds2
                // also shifts the matching row in crds.
                crds2[k++] = crds[i][j];
            }
        }

        double[] ce = getCenter(crds2);

        for (int j = 0; j < crds2.length; j++) {
            // minusVec may write into its own first argument, because each component is read
            // before it is written.
            minusVec(crds2[j], ce, crds2[j]);
        }

        // write the centered coordinates back to the molecules

        for (int i = 0; i < mols.size(); i++) {
            // Writing crds[i] back applies the shared shift to each molecule's atoms.
            putCoordinates(mols.get(i), crds[i]);
        }
    }

    public static double[][] center(double[][] crd) {
        // Centroid subtraction done in place; the returned array is the argument itself.
        double cx = 0;
        double cy = 0;
        double cz = 0;

        for (int i = 0; i < crd.length; i++) {
            cx += crd[i][0];
            cy += crd[i][1];
            cz += crd[i][2];

        }
        cx /= crd.length;
        cy /= crd.length;
        cz /= crd.length;

        for (int i = 0; i < crd.length; i++) {
            crd[i][0] -= cx;
            crd[i][1] -= cy;
            crd[i][2] -= cz;
        }
        return crd;
    }

    public static double[][] getCoordniates(Molecule mol) {
        // Allocates an atomCount × 3 array and fills it.
        return getCoordniates(mol, new double[mol.getAtomCount()][3]);
    }

    public static double[][] getCoordniates(Molecule mol, double[][] coord) {
        // coord must have at least atomCount rows of length 3. Passing a reused buffer avoids
        // allocation in tight loops.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            coord[i][0] = mol.getAtom(i).getX();
            coord[i][1] = mol.getAtom(i).getY();
            coord[i][2] = mol.getAtom(i).getZ();

        }
        return coord;
    }

    public static Molecule putCoordinates(Molecule mol, double[][] coord) {
        // Row i goes to atom i, so coord must have at least atomCount rows in the molecule's
        // current atom order.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setX(coord[i][0]);
            mol.getAtom(i).setY(coord[i][1]);
            mol.getAtom(i).setZ(coord[i][2]);
        }
        return mol;
    }

    public static double getDistSq(double[] fCoord, double[] sCoord) {
        // Squared distance, used where only comparisons or sums are needed, which skips the sqrt.
        double dx = (fCoord[0] - sCoord[0]);
        double dy = (fCoord[1] - sCoord[1]);
        double dz = (fCoord[2] - sCoord[2]);
        return (dx * dx + dy * dy + dz * dz);
    }

    public static double getLength(double[] fCoord, double[] sCoord) {
        // Euclidean distance between two coordinate rows.
        double sq = getDistSq(fCoord, sCoord);

        return Math.sqrt(sq);
    }

    protected void printBtab(int[][] btab) {
        // Each row lists one atom's table entries; the 1-based column index is printed for every
        // entry that is not −1.
        System.err.println("BTAB");
        for (int i = 0; i < btab.length; i++) {
            int[] r = btab[i];
            System.err.print((i + 1) + ". ");
            for (int j = 0; j < r.length; j++) {
                if (r[j] != -1) {
                    System.err.print((j + 1) + " ");
                }
            }
            System.err.println("");
        }
    }

    /**
     * @param ctab contains the neighbors of the atoms. Not the bonds..
     */
    public void printCtab(int[][] ctab) {
        // Unlike printBtab, entries are neighbour indices themselves, shifted to 1-based, and
        // output goes to stdout.
        System.out.println("CTAB:");
        int init = 1;
        for (int i = 0; i < ctab.length; i++) {
            int[] c = ctab[i];
            System.out.print((i + init) + ". ");
            for (int j = 0; j < c.length; j++) {
                System.out.print((c[j] + init) + " ");
            }
            System.out.println("");
        }
    }

    public static double dihedralDifference(double rad1, double rad2) {

        // Wraps the difference into [−π, π]. rad1 = 3, rad2 = −3 gives 6 → 6 − 2π ≈ −0.283, the
        // short way round.
        double diff = rad1 - rad2;

        while (diff > Math.PI) {
            diff -= 2 * Math.PI;
        }
        while (diff < -Math.PI) {
            diff += 2 * Math.PI;
        }

        return diff;
    }

    public static double limitStep(double val) {
        // Whenever |val| exceeds π, Math.PI itself is returned and both values are printed in
        // degrees.
        double limit = Math.PI;
        if (Math.abs(val) > limit) {
            System.out.println("wanted: " + forHumans(val) + " returning: " + forHumans(limit));
            val = limit;
        }
        return val;
    }

    public static double doubleEquals(double a, double b) {
        // Returns the relative difference, measured against the smaller magnitude. When either
        // value is 0 it returns the absolute difference. 100 vs 101 gives 1/100 = 0.01.
        double diff = Math.abs(a - b);
        double m = Math.min(Math.abs(a), Math.abs(b));

        if (m == 0) {
            return diff;
        } else {

            return diff / m;
        }
    }

    public static boolean doubleEquals(double[][] a, double[][] b) {
        // Same shape is required; any element whose relative difference exceeds 0.01 (1%) makes
        // the arrays unequal. 100 vs 101 is exactly 0.01 and still counts as equal.
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < b.length; i++) {
            if (a[i].length != b[i].length) {
                return false;
            }
            for (int j = 0; j < b[i].length; j++) {
                if (doubleEquals(a[i][j], b[i][j]) > 0.01) {
                    return false;
                }
            }
        }

        return true;
    }

    public static void getVector3D(double[] a, double[] b, double[] result) {
        // Cross product a × b. result must not be a or b, because later components read inputs
        // that result[0] has already overwritten.
        result[0] = a[1] * b[2] - a[2] * b[1];
        result[1] = a[2] * b[0] - a[0] * b[2];
        result[2] = a[0] * b[1] - a[1] * b[0];
    }

    public static double dot3D(double[] a, double[] b) {
        return (a[0] * b[0] + a[1] * b[1] + a[2] * b[2]);
    }

    public static double[] minusVec(double[] a, double[] b, double[] result) {
        // Safe when result is a or b, because each component reads only its own index before
        // writing it.
        result[0] = a[0] - b[0];
        result[1] = a[1] - b[1];
        result[2] = a[2] - b[2];
        return result;
    }

    public static double[] plusVec(double[] a, double[] b, double[] result) {
        result[0] = a[0] + b[0];
        result[1] = a[1] + b[1];
        result[2] = a[2] + b[2];
        return result;
    }

    public static void cpVec(double[] a, double[] b) {
        // Copies from a into b (note the direction); b must be at least as long as a.
        for (int i = 0; i < a.length; i++) {
            b[i] = a[i];
        }
    }

    public static void mul(double[] a, double x) {
        // Scales a in place.
        for (int i = 0; i < a.length; i++) {
            a[i] *= x;
        }
    }

    public static double getLength(double[] a) {
        return Math.sqrt(V.dot(a));
    }

    public static double[] substr(double[] a, double[] b) {
        // Subtracts b from a in place and returns a.
        for (int i = 0; i < a.length; i++) {
            a[i] -= b[i];
        }
        return a;
    }

    protected static boolean ifzero(double a) {
        // True only inside the open interval (−1e-10, 1e-10).
        double eps = 1.0E-10;
        if (-eps < a && eps > a) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * util function to calculate dihedrals
     */
    protected static double getDihedralMy(int first, int middle, int middle2, int last, double[][] crds) {
        // Builds unit vectors middle→first, middle→middle2 and middle2→last. Coincident atoms make
        // a length zero, and the scaling then gives NaN.
        double[] veci = new double[3];
        double[] vecl = new double[3];
        double[] vecm = new double[3];
        double[] veciNew = new double[3];
        double[] veclNew = new double[3];

        cpVec(crds[first], veci);
        cpVec(crds[middle2], vecm);
        cpVec(crds[last], vecl);

        substr(veci, crds[middle]);
        substr(vecm, crds[middle]);
        substr(vecl, crds[middle2]);

        // normalise vectors
        mul(veci, 1 / getLength(veci));
        mul(vecm, 1 / getLength(vecm));
        mul(vecl, 1 / getLength(vecl));

        // The middle bond vecm is passed third, because getDihedByVecMy takes the rotation axis
        // last.
        return getDihedByVecMy(veci, vecl, vecm, veciNew, veclNew, new double[3]);
    }

    public static String forHumans(double val) {
        DecimalFormat df = new DecimalFormat("000.000");
        return df.format(Math.toDegrees(val));
    }

    /**
     * needs normalised vectors..
     */
    private static double getDihedByVecMy(double[] rl1, double[] rl2, double[] rl3, double[] fr, double[] rl, double[] temp) {
        // fr and rl are the normals of the two planes, each formed with the axis rl3.
        getVector3D(rl1, rl3, fr);
        getVector3D(rl2, rl3, rl);
        // For unit vectors these dot products are bond-angle cosines, clamped to [−1, 1]. sa and
        // sb are then the squared sines, so rsa and rsb equal the lengths of fr and rl.
        double sinfr2 = Math.max(-1.0, Math.min(1.0, V.dot(rl1, rl3)));
        double cosfr2 = Math.max(-1.0, Math.min(1.0, V.dot(rl2, rl3) * -1));
        double sa = 1 - sinfr2 * sinfr2;
        double sb = 1 - cosfr2 * cosfr2;
        double rsa = Math.sqrt(sa);
        double rsb = Math.sqrt(sb);
        // A linear bond angle (sine ≈ 0) prints a message and ends the whole process with
        // System.exit(0) instead of returning to the caller.
        if (ifzero(rsa) || ifzero(rsb)) {
            try {
                throw new Exception("linear bondangle!");
            } catch (Exception ex) {
                System.err.println(ex.getMessage());
                System.exit(0);
            }
        }
        // Cosine of the dihedral as the normalised dot product of the two plane normals, clamped
        // before acos.
        double s = Math.min(1.0, Math.max(-1.0, (V.dot(fr, rl)) / (rsa * rsb)));
        // acos gives only 0..π, so the sign comes from rl3 · (rl × fr): a negative value gives a
        // positive angle.
        getVector3D(rl, fr, temp);
        double last = V.dot(rl3, temp);

        double sign = 0.0;

        if (last < 0) {
            sign = 1.0;
        } else {
            sign = -1.0;
        }
        return Math.acos(s) * (sign);
    }

    public static double[] getDihedrals(int[][] quartets, double[][] crds, boolean normalise) throws LinearBondAngleException {
        // One dihedral per {a, b, c, d} row. The first linear angle aborts the whole batch with
        // the exception.
        double[] ret = new double[quartets.length];
        for (int i = 0; i < quartets.length; i++) {
            ret[i] = getDihedral(quartets[i][0], quartets[i][1], quartets[i][2], quartets[i][3], crds, normalise);
        }
        return ret;
    }

    public static boolean ifLinear(double val) {
        // True when |val| is within 1e-10 of 1, which for unit vectors means parallel or
        // antiparallel.
        if (ifzero((1 - Math.abs(val)))) {
            return true;
        } else {
            return false;
        }
    }

    public static double getDihedral(int first, int middle, int middle2, int last, double[][] crds, boolean normalise) throws LinearBondAngleException {

        double[] veci = new double[3];
        double[] vecl = new double[3];
        double[] vecm = new double[3];
        double[] vecil = new double[3];
        double[] veclil = new double[3];

        // Bond vectors b1 = middle − first, b2 = middle2 − middle and b3 = last − middle2, built
        // into fresh buffers so crds is untouched.
        cpVec(crds[middle], veci);
        cpVec(crds[middle2], vecm);
        cpVec(crds[last], vecl);

        substr(veci, crds[first]);
        substr(vecm, crds[middle]);
        substr(vecl, crds[middle2]);

        // normalise also enables the linearity check downstream. Without unit vectors the dot
        // products are not cosines, so that check is skipped.
        if (normalise) {
            mul(veci, 1 / getLength(veci));
            mul(vecm, 1 / getLength(vecm));
            mul(vecl, 1 / getLength(vecl));
        }

        return getDihedByVec(veci, vecm, vecl, vecil, veclil, normalise);
    }

    public static double getDihedByVec(double[] rl1, double[] rl2, double[] rl3, double[] fr, double[] rl, boolean diag) throws LinearBondAngleException {
        // Only in this mode are c21 and c12 bond-angle cosines; either one at ±1 means the
        // dihedral is undefined.
        if (diag) {
            double c21 = V.dot(rl1, rl2);
            double c12 = V.dot(rl2, rl3);

            if (ifLinear(c21)) {
                throw new LinearBondAngleException("Linear bondangle found, cannot calculate dihedral. Send bug report with molecule.");

            }

            if (ifLinear(c12)) {
                throw new LinearBondAngleException("Linear bondangle found, cannot calculate dihedral. Send bug report with molecule.");

            }
        }

        // atan2(|b2|·b1·(b2×b3), (b1×b2)·(b2×b3)) gives a signed angle in (−π, π]. Points (1,0,0),
        // (0,0,0), (0,1,0), (−1,1,0) give atan2(0, −1) = π (trans); with last at (1,1,0) they give
        // atan2(0, 1) = 0 (cis).
        getVector3D(rl2, rl3, rl);
        getVector3D(rl1, rl2, fr);
        return Math.atan2(getLength(rl2) * V.dot(rl1, rl), (V.dot(fr, rl)));
    }

    /**
     * creates a 3 times longer double array. if out == null a new double[] is
     * produced.. otherwise values are gets into out double array from atom
     * coordinates.
     */
    public static double[] arrayCopy3D(double[][] crds, double[] out) {
        // Flattens row-major as x0, y0, z0, x1, and so on; two atoms give six entries. A supplied
        // out must hold at least 3·rows values.
        if (out == null) {
            out = new double[crds.length * 3];
        }
        int c = 0;
        for (int i = 0; i < crds.length; i++) {
            out[c++] = crds[i][0];
            out[c++] = crds[i][1];
            out[c++] = crds[i][2];
        }
        return out;
    }

    /**
     * creates a 3 times shorter double array. out should be in the double[][]
     * format, but if it's a null pointer, a new array will be created.
     */
    public static double[][] arrayCopy3D(double[] crds, double[][] out) {
        // Integer division drops one or two trailing values when the length is not a multiple of
        // 3. With a supplied out, out.length rows are read, so crds needs 3·out.length entries.
        if (out == null) {
            out = new double[crds.length / 3][3];
        }
        int c = 0;
        for (int i = 0; i < out.length; i++) {
            out[i][0] = crds[c++];
            out[i][1] = crds[c++];
            out[i][2] = crds[c++];
        }
        return out;
    }

    /**
     * rotating part of a molecule around axis set by atoms 'from' and 'to' given
     * crds is the whole coordinate set, from and to gives the axis, and rotInd
     * is array of those indices that are to be rotated.
     */
    public static double[][] rigidRotate(double[][] crds, int[] rotInd, double rad, int from, int to, double[] axisTemp) {
        // a and b alias rows of crds, not copies.
        double[] a = crds[from];

        double[] b = crds[to];
        double[] x = axisTemp;
        x[0] = b[0] - a[0];
        x[1] = b[1] - a[1];
        x[2] = b[2] - a[2];
        // axisTemp (length ≥ 3) is overwritten with the unit axis. If from and to sit at the same
        // position the length is 0 and every result becomes NaN.
        mul(x, 1.0 / getLength(x));
        double cosT = cos(rad);
        double sinT = sin(rad);
        // mcosT is the (1 − cos θ) factor of the axis-angle matrix R = cos θ·I + sin θ·[x]× + (1 −
        // cos θ)·x·xᵀ.
        double mcosT = (1 - cosT);

        for (int i = 0; i < rotInd.length; i++) {

            int ind = rotInd[i];
            // Each point is taken relative to the from atom, rotated, then shifted back, so the
            // axis passes through from.
            double x1 = (crds[ind][0] - a[0]);
            double x2 = (crds[ind][1] - a[1]);
            double x3 = (crds[ind][2] - a[2]);

            // Right-hand rotation about from→to. With the axis along +z and rad = π/2, the offset
            // (1,0,0) becomes (0,1,0).
            crds[ind][0] = (cosT + mcosT * x[0] * x[0]) * x1 + (mcosT * x[0] * x[1] - x[2] * sinT) * x2 + (mcosT * x[0] * x[2] + x[1] * sinT) * x3;
            crds[ind][1] = (mcosT * x[0] * x[1] + x[2] * sinT) * x1 + (cosT + mcosT * x[1] * x[1]) * x2 + (mcosT * x[1] * x[2] - x[0] * sinT) * x3;
            crds[ind][2] = (mcosT * x[0] * x[2] - x[1] * sinT) * x1 + (mcosT * x[1] * x[2] + x[0] * sinT) * x2 + (cosT + mcosT * x[2] * x[2]) * x3;

            crds[ind][0] += a[0];
            crds[ind][1] += a[1];
            crds[ind][2] += a[2];

        }

        return crds;
    }

    public static double[][] rigidRotateQ(double[][] crds, int[] rotInd, double rad, int from, int to, double[] axisTemp) {
        double[] a = crds[from];

        double[] b = crds[to];
        double[] x = axisTemp;
        x[0] = b[0] - a[0];
        x[1] = b[1] - a[1];
        x[2] = b[2] - a[2];
        // Quaternion form of rigidRotate: q = (cos(rad/2), sin(rad/2)·unit axis). The axis buffer
        // is scaled to length sin(rad/2) in one step.
        double s = sin(rad / 2.0);
        double real = cos(rad / 2.0);
        mul(x, s / getLength(x));
        for (int i = 0; i < rotInd.length; i++) {
            double i1 = crds[rotInd[i]][0] - a[0];
            double i2 = crds[rotInd[i]][1] - a[1];
            double i3 = crds[rotInd[i]][2] - a[2];

            // div and r1..r3 form the product q·(0, p): div is its scalar part −v·p, and r is w·p
            // + v×p.
            double div = -x[0] * i1 - x[1] * i2 - x[2] * i3;
            double r1 = real * i1 + x[1] * i3 - x[2] * i2;
            double r2 = real * i2 + x[2] * i1 - x[0] * i3;
            double r3 = real * i3 + x[0] * i2 - x[1] * i1;

            // Multiplying by the conjugate, (div, r)·(w, −v), gives −div·v + w·r − r×v; adding a
            // back yields the same point as rigidRotate, up to rounding.
            crds[rotInd[i]][0] = -div * x[0] + real * r1 - r2 * x[2] + r3 * x[1] + a[0];
            crds[rotInd[i]][1] = -div * x[1] + real * r2 - r3 * x[0] + r1 * x[2] + a[1];
            crds[rotInd[i]][2] = -div * x[2] + real * r3 - r1 * x[1] + r2 * x[0] + a[2];

        }
        return crds;
    }

    /**
     * rotates the coordinates around the axis (ax, ay, az) through the center
     * (cx, cy, cz)
     *
     * @param crd is the whole set of coordinates
     * @param rad is the angle of rotation
     * @supposes (ax, ay, az) is a unit vector.. many calculation derive from it
     */
    public static double[][] rot(double[][] crd, double rad, double cx, double cy, double cz, double ax, double ay, double az) {


        // Same quaternion sandwich as rigidRotateQ, but about an arbitrary centre and applied to
        // every row. A non-unit axis makes q non-unit, which also scales the points.
        double s = sin(rad / 2.0);
        double real = cos(rad / 2.0);

        double x = ax * s;
        double y = ay * s;
        double z = az * s;

        for (int i = 0; i < crd.length; i++) {
            double a = crd[i][0] - cx;
            double b = crd[i][1] - cy;
            double c = crd[i][2] - cz;

            double div = -x * a - y * b - z * c;
            double r1 = real * a + y * c - z * b;
            double r2 = real * b + z * a - x * c;
            double r3 = real * c + x * b - y * a;

            crd[i][0] = -div * x + real * r1 - r2 * z + r3 * y + cx;
            crd[i][1] = -div * y + real * r2 - r3 * x + r1 * z + cy;
            crd[i][2] = -div * z + real * r3 - r1 * y + r2 * x + cz;
        }
        return crd;
    }

    /**
     * rotates the coordinates by the angles xa, ya, za using a quaternion,
     * around the center (cx, cy, cz)
     *
     * @param crd is the whole set of coordinates
     */
    public static double[][] rotQ(double[][] crd, double xa, double ya, double za, double cx, double cy, double cz) {



        // Half-angle sines and cosines of the three angles feed the quaternion components below.
        double cxa = cos(xa / 2.0);
        double sxa = sin(xa / 2.0);
        double cya = cos(ya / 2.0);
        double sya = sin(ya / 2.0);
        double cza = cos(za / 2.0);
        double sza = sin(za / 2.0);


        // The components w, x, y and z are combined from those products and then applied with the
        // same sandwich as rot, about the given centre.
        double w = cxa * cya * cza + sxa * sya * sza;
        double x = sxa * sya * sza - cxa * sya * sza;
        double y = cxa * sya * cza + sxa * cya * sza;
        double z = cxa * cya * sza - sxa * sya * cza;


        for (int i = 0; i < crd.length; i++) {
            double a = crd[i][0] - cx;
            double b = crd[i][1] - cy;
            double c = crd[i][2] - cz;



            double div = -x * a - y * b - z * c;
            double r1 = w * a + y * c - z * b;
            double r2 = w * b + z * a - x * c;
            double r3 = w * c + x * b - y * a;



            crd[i][0] = -div * x + w * r1 - r2 * z + r3 * y + cx;
            crd[i][1] = -div * y + w * r2 - r3 * x + r1 * z + cy;
            crd[i][2] = -div * z + w * r3 - r1 * y + r2 * x + cz;
        }
        return crd;
    }

    /**
     * rotates the coordinates by the Euler angles xa, ya, za around the center
     * (cx, cy, cz)
     *
     * @param crd is the whole set of coordinates
     */
    public static double[][] rotEuler(double[][] crd, double xa, double ya, double za, double cx, double cy, double cz) {



        // The matrix equals Rz(za)·Ry(ya)·Rx(xa), so each point turns about x first, then y, then
        // z, all about the centre.
        double cxa = cos(xa);
        double sxa = sin(xa);
        double cya = cos(ya);
        double sya = sin(ya);
        double cza = cos(za);
        double sza = sin(za);

        double rot[][] = new double[3][3];
        rot[0][0] = cya * cza;
        rot[0][1] = cza * sxa * sya - cxa * sza;
        rot[0][2] = cxa * cza * sya + sxa * sza;
        rot[1][0] = cya * sza;
        rot[1][1] = cxa * cza + sxa * sya * sza;
        rot[1][2] = cxa * sya * sza - cza * sxa;
        rot[2][0] = -sya;
        rot[2][1] = cya * sxa;
        rot[2][2] = cxa * cya;

        for (int i = 0; i < crd.length; i++) {
            double a = crd[i][0] - cx;
            double b = crd[i][1] - cy;
            double c = crd[i][2] - cz;



            // Offsets are read into a, b, c before the row is overwritten, so each component uses
            // the original position.
            crd[i][0] = rot[0][0] * a + rot[0][1] * b + rot[0][2] * c + cx;
            crd[i][1] = rot[1][0] * a + rot[1][1] * b + rot[1][2] * c + cy;
            crd[i][2] = rot[2][0] * a + rot[2][1] * b + rot[2][2] * c + cz;
        }
        return crd;
    }

    /**
     * rotates the coordinates by the Euler angles xa, ya, za (through the
     * corresponding quaternion) around the center (cx, cy, cz)
     *
     * @param crd is the whole set of coordinates
     */
    public static double[][] griewank(double[][] crd, double xa, double ya, double za, double cx, double cy, double cz) {


        // Quaternion components built from half angles: cxa acts as w, sxa as x, cya as y and sya
        // as z. w² + z² = cos²(ya/2) and x² + y² = sin²(ya/2), so the quaternion always has unit
        // length.
        double cxa = cos(ya / 2.0) * cos((xa + za) / 2);
        double sxa = sin(ya / 2.0) * cos((xa - za) / 2);
        double cya = sin(ya / 2.0) * sin((xa - za) / 2);
        double sya = cos(ya / 2.0) * sin((xa + za) / 2);

        double xx = sxa * sxa;
        double yy = cya * cya;
        double zz = sya * sya;
        double ww = cxa * cxa;

        double xy = sxa * cya;
        double xz = sxa * sya;
        double xw = sxa * cxa;

        double yz = cya * sya;
        double yw = cya * cxa;

        double zw = sya * cxa;


        double rot[][] = new double[3][3];
        // The entries use the squared and cross products with +zw in row 0 column 1, which is the
        // transpose of the common quaternion-to-matrix layout.
        rot[0][0] = xx - yy - zz + ww;
        rot[0][1] = 2.0 * (xy + zw);
        rot[0][2] = 2.0 * (xz - yw);
        rot[1][0] = 2.0 * (xy - zw);
        rot[1][1] = -xx + yy - zz + ww;
        rot[1][2] = 2.0 * (yz + xw);
        rot[2][0] = 2.0 * (xz + yw);
        rot[2][1] = 2.0 * (yz - xw);
        rot[2][2] = -xx - yy + zz + ww;

        for (int i = 0; i < crd.length; i++) {
            double a = crd[i][0] - cx;
            double b = crd[i][1] - cy;
            double c = crd[i][2] - cz;



            crd[i][0] = rot[0][0] * a + rot[0][1] * b + rot[0][2] * c + cx;
            crd[i][1] = rot[1][0] * a + rot[1][1] * b + rot[1][2] * c + cy;
            crd[i][2] = rot[2][0] * a + rot[2][1] * b + rot[2][2] * c + cz;
        }
        return crd;
    }

    /**
     * helps to return the actual 3d representation of a 'non-dimensional'
     * vector... the plane is represented by its normal. there are strict
     * assumption about the length of the normal = 1 and the order of elements
     * must agree with the 'normal', note there the plane normal means: [ A x +B
     * y + C z = d ] Only d=0 is supported, since any other value can be scaled
     * to zero. Additionally the plane is normalised as [ (A x +B y + C z)/
     * -L(A,B,C) = 0 ]
     *
     * tests: MolGeom.parallelToPlane(new double[]{0,1,0}, new double[3],new
     * double[]{1/Math.sqrt(3),1/Math.sqrt(3),1/Math.sqrt(3)});
     */
    public static double[] parallelToPlane(double[] vec, double[] ret, double[] plane) {
        // Only unit normals are accepted, within 1e-5 on the squared length; otherwise the squared
        // length is printed and an exception is thrown.
        if (Math.abs(plane[0] * plane[0] + plane[1] * plane[1] + plane[2] * plane[2] - 1) > 0.00001) {
            System.err.println("L: " + (plane[0] * plane[0] + plane[1] * plane[1] + plane[2] * plane[2]));
            throw new UnsupportedOperationException("Plane`s normal must have unit length.");
        }

        // Builds the symmetric matrix P = I − n·nᵀ, which removes the normal component. With vec
        // (0,1,0) and n = (1,1,1)/√3 the result is (−1/3, 2/3, −1/3).
        double MatOrd00 = 1.0 - plane[0] * plane[0];
        double MatOrd01 = 0.0 - plane[0] * plane[1];
        double MatOrd02 = 0.0 - plane[0] * plane[2];

        double MatOrd11 = 1.0 - plane[1] * plane[1];
        double MatOrd12 = 0.0 - plane[1] * plane[2];

        double MatOrd22 = 1.0 - plane[2] * plane[2];

        // ret must not be vec, because later rows read vec components that earlier rows would
        // already have overwritten.
        ret[0] = vec[0] * MatOrd00 + vec[1] * MatOrd01 + vec[2] * MatOrd02;
        ret[1] = vec[0] * MatOrd01 + vec[1] * MatOrd11 + vec[2] * MatOrd12;
        ret[2] = vec[0] * MatOrd02 + vec[1] * MatOrd12 + vec[2] * MatOrd22;

        return ret;

    }

    /**
     * helps to return the actual 3d representation of a 'non-dimensional'
     * vector... the plane is represented by its normal (a, b, c), which need
     * not have unit length. note there the plane normal means: [ A x +B
     * y + C z = d ] Only d=0 is supported, since any other value can be scaled
     * to zero.
     *
     * The projection is done by using projection matrix P=(Pij)
     *
     * Pij = delta(i, j) - (N(i) * N(j))/ L(N)^2
     *
     * where N(i) is the i. element of the normal of the plane
     */
    public static double[] parallelToPlaneUnnormalized(double[] vec, double[] ret, double a, double b, double c) {
        // L is the squared length of the normal. A zero normal divides by zero and gives NaN.
        double L = (a * a + b * b + c * c);

        // Each diagonal entry is 1 − nᵢ²/L written as a sum of the other squares. For the normal
        // (0,0,2): L = 4, MatOrd00 = 1, MatOrd22 = 0, so only z is removed.
        double MatOrd00 = (b * b + c * c) / L;
        double MatOrd01 = -a * b / L;
        double MatOrd02 = -a * c / L;

        double MatOrd11 = (a * a + c * c) / L;
        double MatOrd12 = -b * c / L;

        double MatOrd22 = (a * a + b * b) / L;

        ret[0] = vec[0] * MatOrd00 + vec[1] * MatOrd01 + vec[2] * MatOrd02;
        ret[1] = vec[0] * MatOrd01 + vec[1] * MatOrd11 + vec[2] * MatOrd12;
        ret[2] = vec[0] * MatOrd02 + vec[1] * MatOrd12 + vec[2] * MatOrd22;

        return ret;

    }

    public static void normalize(double[] a) {
        // A zero vector gives NaN components.
        mul(a, 1.0 / getLength(a));
    }

    /**
     * the plane is given by the normal projection of a vector is: P=(Pij) Pij =
     * (N(i) * N(j))
     */
    public static double[] perpendicularToPlane(double[] vec, double[] ret, double[] plane) {
        // Same unit-normal check as parallelToPlane, but without the diagnostic print.
        if (Math.abs(plane[0] * plane[0] + plane[1] * plane[1] + plane[2] * plane[2] - 1) > 0.00001) {
            throw new UnsupportedOperationException("Plane`s normal must have unit length.");
        }

        // n·nᵀ·v equals (n·v)·n. With vec (0,1,0) and n = (1,1,1)/√3 it gives (1/3, 1/3, 1/3),
        // which adds to the parallelToPlane result to recover vec.
        double MatOrd00 = plane[0] * plane[0];
        double MatOrd01 = plane[0] * plane[1];
        double MatOrd02 = plane[0] * plane[2];

        double MatOrd11 = plane[1] * plane[1];
        double MatOrd12 = plane[1] * plane[2];

        double MatOrd22 = plane[2] * plane[2];

        ret[0] = vec[0] * MatOrd00 + vec[1] * MatOrd01 + vec[2] * MatOrd02;
        ret[1] = vec[0] * MatOrd01 + vec[1] * MatOrd11 + vec[2] * MatOrd12;
        ret[2] = vec[0] * MatOrd02 + vec[1] * MatOrd12 + vec[2] * MatOrd22;

        return ret;

    }

    /**
     * rotates the coordinates by the angle p around the axis given by the
     * spherical angles t and f, about the center (cx, cy, cz)
     *
     * @param crd is the whole set of coordinates
     */
    public static double[][] adrians(double[][] crd, double p, double t, double f, double cx, double cy, double cz) {



        double cxa = cos(t / 2.0) * cos((p + f) / 2.0);
        double sxa = sin(t / 2.0) * cos((p - f) / 2.0);
        double cya = sin(t / 2.0) * sin((p - f) / 2.0);
        double sya = cos(t / 2.0) * sin((p + f) / 2.0);

        // Quaternion with real part cos(p/2) and vector sin(p/2)·(cos t, sin t·cos f, sin t·sin
        // f). That direction always has unit length, so the rotation axis needs no normalising.
        double real = cos(p / 2.0);
        double qx = sin(p / 2.0) * cos(t);
        double qy = sin(p / 2.0) * sin(t) * cos(f);
        double qz = sin(p / 2.0) * sin(t) * sin(f);

        double rot[][] = new double[3][3];
        // Matrix from the quaternion with the same sign layout as griewank, applied about the
        // centre (cx, cy, cz).
        rot[0][0] = qx * qx - qy * qy - qz * qz + real * real;
        rot[0][1] = 2.0 * (qx * qy + qz * real);
        rot[0][2] = 2.0 * (qx * qz - qy * real);
        rot[1][0] = 2.0 * (qx * qy - qz * real);
        rot[1][1] = -qx * qx + qy * qy - qz * qz + real * real;
        rot[1][2] = 2.0 * (qy * qz + qx * real);
        rot[2][0] = 2.0 * (qx * qz + qy * real);
        rot[2][1] = 2.0 * (qy * qz - qx * real);
        rot[2][2] = -qx * qx - qy * qy + qz * qz + real * real;


        for (int s = 0; s < crd.length; s++) {
            double i1 = crd[s][0] - cx;
            double i2 = crd[s][1] - cy;
            double i3 = crd[s][2] - cz;


            crd[s][0] = rot[0][0] * i1 + rot[0][1] * i2 + rot[0][2] * i3 + cx;
            crd[s][1] = rot[1][0] * i1 + rot[1][1] * i2 + rot[1][2] * i3 + cy;
            crd[s][2] = rot[2][0] * i1 + rot[2][1] * i2 + rot[2][2] * i3 + cz;
        }
        return crd;
    }

    public static void wr(double[] v) {
        // Prints a brace list ending in "},". An empty array throws ArrayIndexOutOfBoundsException
        // on the final element.
        System.err.print("{");
        for (int i = 0; i < v.length - 1; i++) {
            System.err.print(v[i] + ",");
        }

        System.err.println(v[v.length - 1] + " },");
    }

    public static void wrl(double[] v) {
        // One indexed line per element on stdout, with 0-based labels.
        for (int i = 0; i < v.length; i++) {
            System.out.println(i + ". " + v[i]);
        }
    }

    public static void wr(int[] r) {
        // Space-separated values on one stderr line.
        for (int i = 0; i < r.length; i++) {
            System.err.print((r[i] + 0) + " ");
        }
        System.err.println("");
    }

    public static void wr(short[] r) {
        for (int i = 0; i < r.length; i++) {
            System.err.print((r[i]) + " ");
        }
        System.err.println("");
    }

    public static void wr(float[] r) {
        // Each value is printed with three decimals.
        NumberFormat nf = new DecimalFormat("0.000");
        for (int i = 0; i < r.length; i++) {
            System.err.print((nf.format(r[i])) + " ");
        }
        System.err.println("");
    }

    public static void wr(int[][] a) {
        // Rows are labelled 0-based here, while wr(float[][]) labels them 1-based.
        for (int i = 0; i < a.length; i++) {
            System.err.print(i + ". ");
            wr(a[i]);
        }
    }

    public static void wr(float[][] a) {

        int init = 1;
        // Rows are labelled 1-based.
        for (int i = 0; i < a.length; i++) {
            System.err.print((i + init) + ". ");
            wr(a[i]);
        }
    }

    public static void wr(double[][] a) {

        int init = 1;
        // Each row is printed as one brace line, without row labels.
        for (int i = 0; i < a.length; i++) {
            wr(a[i]);
        }
    }

    public static void wr(BitSet a) {

        // BitSet.length() is one past the highest set bit, so every set bit is visited.
        for (int i = 0; i < a.length(); i++) {

            if (a.get(i)) {
                System.err.print(i + " ");
            }
        }
        System.err.println("");
    }

    public static double[][] arrayCopy(double[][] a) {

        // Deep copy: each new row gets its source row's length, so ragged arrays are kept.
        double[][] b = new double[a.length][];
        for (int i = 0; i < a.length; i++) {
            b[i] = new double[a[i].length];
        }
        arrayCopy(a, b);
        return b;
    }

    public static double[][] arrayCopy(double[][] a, double[][] b) {
        // b must already have rows at least as long as those of a.
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < a[i].length; j++) {
                b[i][j] = a[i][j];
            }
        }
        return b;
    }

    public static int[][] arrayCopy(int[][] a) {
        // Deep copy; each row is a new array.
        int[][] b = new int[a.length][];

        for (int i = 0; i < a.length; i++) {
            b[i] = arrayCopy(a[i]);
        }

        return b;
    }

    public static int[] arrayCopy(int[] a) {
        // Element-wise copy into a new int array of the same length.
        int[] b = new int[a.length];

        for (int i = 0; i < a.length; i++) {
            b[i] = a[i];
        }

        return b;
    }

    public static short[] arrayCopy(short[] a) {
        // Element-wise copy into a new short array of the same length.
        short[] b = new short[a.length];

        for (int i = 0; i < a.length; i++) {
            b[i] = a[i];
        }

        return b;
    }

    public static double[] arrayCopy(double[] a) {
        // Element-wise copy into a new double array of the same length.
        double[] b = new double[a.length];

        for (int i = 0; i < a.length; i++) {
            b[i] = a[i];
        }

        return b;
    }

    public static float[] arrayCopy(float[] a) {
        // Element-wise copy into a new float array of the same length.
        float[] b = new float[a.length];

        for (int i = 0; i < a.length; i++) {
            b[i] = a[i];
        }

        return b;
    }

    public static void arrayCopy(double[] a, double[] b) {
        // Copies into an existing b, which must be at least as long as a.
        for (int i = 0; i < a.length; i++) {
            b[i] = a[i];
        }
    }

    public static double cos(double a) {
        // Clamped cosine, used by the rotation helpers.
        return Math.max(-1.0, Math.min(1.0, Math.cos(a)));
    }

    public static double sin(double a) {
        // Clamped sine, used by the rotation helpers.
        return Math.max(-1.0, Math.min(1.0, Math.sin(a)));
    }

    public static double getAngle(int from, int middle, int to, double[][] crds) {
        // Allocates both scratch vectors; use the other overload in loops to reuse buffers.
        return getAngle(from, middle, to, crds, new double[3], new double[3]);
    }

    public static double getAngle(int from, int middle, int to, double[][] crds, double[] v1, double[] v2) {
        // Bond angle at middle in radians, between 0 and π. from (1,0,0), middle at the origin and
        // to (0,1,0) give π/2. An atom at the same position as middle gives NaN.
        minusVec(crds[from], crds[middle], v1);
        minusVec(crds[to], crds[middle], v2);
        mul(v1, 1 / getLength(v1));
        mul(v2, 1 / getLength(v2));
        return Math.acos(V.dot(v1, v2));
    }

    /**
     * Checked exception thrown by getDihedByVec (and through it getDihedral and getDihedrals) when
     * normalise is on and a bond angle is linear.
     */
    public static class LinearBondAngleException extends Exception {

        public LinearBondAngleException() {
        }

        public LinearBondAngleException(String msg) {
            super(msg);
        }
    }
}
