package beldetia.marvin.modules;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.util.Pinger;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;

/**
 * 3D optimizations of the clean: the distance geometry refinement of an embedded point
 * system ({@link #findMin(double[], double, long)}, {@link #gradMin(int, double[], double, long)}),
 * and the Dreiding energy of a molecule given as a connection table ({@link Dreiding},
 * {@link MMOptimization}).
 */
public class Opt3D {

    /** Whether the optimizers print debug output. */
    public static boolean dodebug = false;

    /** Hartree in kcal/mol: the Dreiding energies here are in Hartree. */
    private static final double KCAL_PER_HARTREE = 627.51;

    /**
     * A molecule given by its connection table, with coordinates that are read and written
     * atom by atom through scratch arrays.
     */
    public interface MolCT {
        int[] getAtomNumbers();

        int[] getBAtom1();

        int[] getBAtom2();

        /** Bond order codes: twice the bond order (2, 4, 6), 3 for aromatic. */
        int[] getBondOrders();

        int[][] getCtab();

        int[][] getBList();

        int[][] getBOlist();

        /** Bond index of the two atoms, or -1. */
        int getBond(int a1, int a2);

        /** The diagonal metric of the coordinate space. */
        double[] getMetric();

        /** Buffer of one atom's coordinates. */
        double[] getAtomCoordinateScratch();

        /** Buffer of the local 3D coordinates of up to four atoms. */
        double[][] getAtomLocalCoordinateScratch();

        /** Buffer of the atom numbers of {@link #askLocalCoordinates(int)}. */
        int[] getAtomNumberScratch();

        /** Buffer of the derivatives by the local coordinates. */
        double[][] getLocalDerivateScratch();

        /** Copies the atom's coordinates into the coordinate scratch. */
        void askCoordinates(int atom);

        /** Copies the atom's coordinates into v. */
        void askCoordinates(int atom, double[] v);

        /** Sets the atom's coordinates from the coordinate scratch. */
        void setCoordinates(int atom);

        /** Puts local coordinates of the first pack atoms of the number scratch into the local scratch. */
        void askLocalCoordinates(int pack);

        /** Told when the local derivative scratch was filled. */
        void derivateUpdatedNotification();

        void printout(debugPrintout p);
    }

    // ================================================================== distance geometry

    private final int n;
    private final int dims;
    private final int targetDim;
    private final double[][] dist;
    private final double[][] distmin;
    private final double[] metric;
    private final boolean[] active;
    private final debugPrintout debug;

    /**
     * Refinement of points in a space with a diagonal metric so that their squared distances
     * approach the given ones, while the dimensions beyond the target dimension shrink.
     *
     * @param mol the molecule of the points
     * @param dist target squared distances; zero where unknown
     * @param distmin lower bounds of the squared distances where no target is given
     * @param sets atom sets of the molecule (kept for the caller's bookkeeping)
     * @param placed flags of the atoms; -1 marks an atom left out
     * @param dims number of coordinates per point
     * @param metric metric of the coordinates (at least dims entries)
     * @param targetDim number of dimensions to keep
     * @param debug debug log, may be null
     */
    public Opt3D(SelectionMolecule mol, double[][] dist, double[][] distmin, BitSet[] sets,
                 int[] placed, int dims, double[] metric, int targetDim, debugPrintout debug) {
        this.n = dist.length;
        this.dims = dims;
        this.targetDim = Math.min(targetDim, dims);
        this.dist = dist;
        this.distmin = distmin;
        this.metric = new double[dims];
        for (int k = 0; k < dims; k++) this.metric[k] = metric != null && k < metric.length ? metric[k] : 1;
        this.active = new boolean[n];
        for (int i = 0; i < n; i++) active[i] = placed == null || i >= placed.length || placed[i] != -1;
        this.debug = debug;
    }

    /** Weight of the shrinking of the extra dimensions. */
    private static final double REDUCTION_WEIGHT = 1.0;

    private double value(double[] x, double[] g) {
        if (g != null) java.util.Arrays.fill(g, 0);
        double e = 0;
        for (int i = 0; i < n; i++) {
            if (!active[i]) continue;
            for (int j = i + 1; j < n; j++) {
                if (!active[j]) continue;
                double target = dist[i][j];
                double low = distmin != null ? distmin[i][j] : 0;
                double q = 0;
                for (int k = 0; k < dims; k++) {
                    double dd = x[i * dims + k] - x[j * dims + k];
                    q += metric[k] * dd * dd;
                }
                double r;
                if (target > 0) {
                    r = q - target;
                } else if (low > 0 && q < low) {
                    r = q - low;
                } else {
                    continue;
                }
                double w = 1.0 / Math.max(Math.abs(target > 0 ? target : low), 1e-3);
                e += w * r * r;
                if (g != null) {
                    for (int k = 0; k < dims; k++) {
                        double dd = x[i * dims + k] - x[j * dims + k];
                        double f = 4 * w * r * metric[k] * dd;
                        g[i * dims + k] += f;
                        g[j * dims + k] -= f;
                    }
                }
            }
        }
        for (int i = 0; i < n; i++) {
            if (!active[i]) continue;
            for (int k = targetDim; k < dims; k++) {
                double c = x[i * dims + k];
                e += REDUCTION_WEIGHT * c * c;
                if (g != null) g[i * dims + k] += 2 * REDUCTION_WEIGHT * c;
            }
        }
        return e;
    }

    /**
     * Minimizes by conjugate gradients (Polak-Ribiere) with a backtracking line search.
     * x is changed in place.
     */
    private void minimize(double[] x, double ftol, long start, int maxIter) {
        int len = x.length;
        double[] g = new double[len];
        double[] gNew = new double[len];
        double[] d = new double[len];
        double[] xt = new double[len];
        double f = value(x, g);
        for (int i = 0; i < len; i++) d[i] = -g[i];
        for (int it = 0; it < maxIter; it++) {
            double slope = 0;
            for (int i = 0; i < len; i++) slope += g[i] * d[i];
            if (slope >= 0) {
                for (int i = 0; i < len; i++) d[i] = -g[i];
                slope = 0;
                for (int i = 0; i < len; i++) slope += g[i] * d[i];
            }
            if (slope == 0) break;
            double step = 1;
            double dl = 0;
            for (int i = 0; i < len; i++) dl = Math.max(dl, Math.abs(d[i]));
            if (dl > 1) step = 1 / dl;
            double fNew;
            while (true) {
                for (int i = 0; i < len; i++) xt[i] = x[i] + step * d[i];
                fNew = value(xt, null);
                if (fNew <= f + 1e-4 * step * slope || step < 1e-12) break;
                step *= 0.5;
            }
            if (fNew > f) break;
            System.arraycopy(xt, 0, x, 0, len);
            value(x, gNew);
            double num = 0;
            double den = 0;
            for (int i = 0; i < len; i++) {
                num += gNew[i] * (gNew[i] - g[i]);
                den += g[i] * g[i];
            }
            double beta = den > 0 ? Math.max(0, num / den) : 0;
            for (int i = 0; i < len; i++) d[i] = -gNew[i] + beta * d[i];
            System.arraycopy(gNew, 0, g, 0, len);
            double old = f;
            f = fNew;
            if (2 * Math.abs(old - f) <= ftol * (Math.abs(old) + Math.abs(f) + 1e-10)) break;
            if (System.currentTimeMillis() - start > TIME_LIMIT) break;
        }
        if (debug != null && dodebug) debug.println("Distance geometry error: " + f);
    }

    /** Time limit of one minimization, in milliseconds. */
    private static final long TIME_LIMIT = 60000;

    private double[][] result(double[] x) {
        double[][] r = new double[n][targetDim];
        for (int i = 0; i < n; i++)
            for (int k = 0; k < targetDim; k++) r[i][k] = x[i * dims + k];
        return r;
    }

    /**
     * Refines the points (dims coordinates per point, in x, changed in place).
     * @param ftol relative tolerance of the error
     * @param start start time of the clean, in milliseconds
     * @return the points in the target dimensions
     */
    public double[][] findMin(double[] x, double ftol, long start) {
        minimize(x, ftol, start, 5000);
        return result(x);
    }

    /**
     * Refines the points as {@link #findMin(double[], double, long)}.
     * @param method optimization method flags (conjugate gradients are used)
     */
    public double[][] gradMin(int method, double[] x, double ftol, long start) {
        minimize(x, ftol, start, 5000);
        return result(x);
    }

    // ================================================================== Dreiding

    /**
     * The Dreiding energy (in Hartree) of a molecule given as a connection table, with the
     * coordinates (the first three of each atom) read through the table.
     */
    public static class Dreiding {
        private final MolCT mol;
        private final Molecule topology;
        private final beldetia.marvin.modelling.mm.Dreiding ff;
        private final debugPrintout debug;
        private double[] deriv;
        private boolean corrupted = false;
        private boolean disableHBond = false;

        public Dreiding(MolCT mol, debugPrintout debug) {
            this.mol = mol;
            this.debug = debug;
            topology = new Molecule();
            int[] anum = mol.getAtomNumbers();
            for (int i = 0; i < anum.length; i++) topology.add(new MolAtom(anum[i]));
            int[] b1 = mol.getBAtom1();
            int[] b2 = mol.getBAtom2();
            int[] bo = mol.getBondOrders();
            for (int i = 0; i < b1.length; i++) {
                MolBond b = new MolBond(topology.getAtom(b1[i]), topology.getAtom(b2[i]));
                b.setType(bo[i] == 3 ? MolBond.AROMATIC : bo[i] / 2);
                topology.add(b);
            }
            readCoordinates();
            ff = new beldetia.marvin.modelling.mm.Dreiding();
            ff.init(topology);
        }

        private double[] readCoordinates() {
            int na = topology.getAtomCount();
            double[] c = new double[3 * na];
            double[] v = new double[Math.max(3, mol.getMetric().length)];
            for (int i = 0; i < na; i++) {
                mol.askCoordinates(i, v);
                for (int k = 0; k < 3; k++) c[3 * i + k] = v[k];
                topology.getAtom(i).setXYZ(v[0], v[1], v[2]);
            }
            return c;
        }

        /** The energy at the table's coordinates. */
        public double getEnergy() {
            return getEnergy(false);
        }

        /** The energy at the table's coordinates; with derivatives for {@link #getDeriv()}. */
        public double getEnergy(boolean withDeriv) {
            ff.setCrd(readCoordinates());
            double e = ff.getEnergy() / KCAL_PER_HARTREE;
            if (withDeriv) {
                double[] g = ff.getForceFieldGradient();
                deriv = new double[g.length];
                for (int i = 0; i < g.length; i++) deriv[i] = g[i] / KCAL_PER_HARTREE;
            }
            if (Double.isNaN(e) || Double.isInfinite(e)) corrupted = true;
            if (dodebug && debug != null) debug.println("Dreiding energy: " + e);
            return e;
        }

        /** The derivatives of the last {@link #getEnergy(boolean)} with derivatives, per atom. */
        public double[][] getDeriv() {
            int na = topology.getAtomCount();
            double[][] r = new double[na][3];
            for (int i = 0; deriv != null && i < na; i++)
                for (int k = 0; k < 3; k++) r[i][k] = deriv[3 * i + k];
            return r;
        }

        public boolean getCorrupted() {
            return corrupted;
        }

        public void clearCorrupted() {
            corrupted = false;
        }

        /** Hydrogen bonds are not a term of this force field; the flag is kept for the caller. */
        public void setDisableHBond(boolean disable) {
            disableHBond = disable;
        }

        public MolCT getMol() {
            return mol;
        }

        /**
         * The molecule of the table with its current coordinates; with top, only its
         * topology (all atoms at the origin).
         */
        public Molecule getTopologyMol(boolean top) {
            readCoordinates();
            Molecule m = topology.cloneMolecule();
            if (top) {
                for (int i = 0; i < m.getAtomCount(); i++) m.getAtom(i).setXYZ(0, 0, 0);
            }
            return m;
        }

        public int[] getAnum() {
            return mol.getAtomNumbers();
        }

        public int[] getBAtom1() {
            return mol.getBAtom1();
        }

        public int[] getBAtom2() {
            return mol.getBAtom2();
        }

        public int[][] getBList() {
            return mol.getBList();
        }

        public int[][] getBOList() {
            return mol.getBOlist();
        }

        public int[] getBondOrders() {
            return mol.getBondOrders();
        }

        public int[][] getCTab() {
            return mol.getCtab();
        }
    }

    /**
     * The Dreiding energy as the function of an {@link Optimization}: the variables are the
     * coordinates (three per atom) of the table.
     */
    public static class MMOptimization implements Optimization.FunctionOptimization {
        /** The energy function. */
        public Dreiding MM;
        /** Debug log, may be null. */
        public debugPrintout debug;
        private final double[] var;
        private final double[] grad;
        private Pinger molUpdatePing = null;
        private Pinger functEvalPing = null;

        public MMOptimization(MolCT mol, debugPrintout debug) {
            this(new Dreiding(mol, debug), debug);
        }

        public MMOptimization(Dreiding dr, debugPrintout debug) {
            MM = dr;
            this.debug = debug;
            int na = dr.getAnum().length;
            var = new double[3 * na];
            grad = new double[3 * na];
            initVar();
        }

        /** Reads the variables from the table's coordinates. */
        public void initVar() {
            MolCT m = MM.getMol();
            double[] v = new double[Math.max(3, m.getMetric().length)];
            for (int i = 0; i < var.length / 3; i++) {
                m.askCoordinates(i, v);
                for (int k = 0; k < 3; k++) var[3 * i + k] = v[k];
            }
        }

        private void writeVar(double[] x) {
            MolCT m = MM.getMol();
            double[] s = m.getAtomCoordinateScratch();
            double[] v = new double[Math.max(3, m.getMetric().length)];
            for (int i = 0; i < x.length / 3; i++) {
                m.askCoordinates(i, v);
                for (int k = 0; k < 3; k++) v[k] = x[3 * i + k];
                System.arraycopy(v, 0, s, 0, Math.min(s.length, v.length));
                m.setCoordinates(i);
            }
        }

        public void setMolUpdatePing(Pinger p) {
            molUpdatePing = p;
        }

        public void setFunctEvalPing(Pinger p) {
            functEvalPing = p;
        }

        public int GetBlockSize() {
            return 3;
        }

        public debugPrintout getDebug() {
            return debug;
        }

        public double[] getVariablesScratch() {
            return var;
        }

        public double[] getGradientsScratch() {
            return grad;
        }

        /**
         * The energy at the variables; the table's coordinates are updated first if the
         * newVariables flag is set, and the gradient is filled if getGradient is.
         */
        public double GetFunction(BitSet flags) {
            if (flags.get(newVariables)) {
                writeVar(var);
                if (molUpdatePing != null) molUpdatePing.ping();
            }
            boolean g = flags.get(getGradient);
            double e = MM.getEnergy(g);
            if (g) {
                double[][] d = MM.getDeriv();
                for (int i = 0; i < d.length; i++)
                    for (int k = 0; k < 3; k++) grad[3 * i + k] = d[i][k];
            }
            if (functEvalPing != null) functEvalPing.ping();
            return e;
        }

        /** The energy at var + x * dir; the table's coordinates are set back afterwards. */
        public double GetXFunction(double x, double[] dir) {
            double[] t = new double[var.length];
            for (int i = 0; i < t.length; i++) t[i] = var[i] + x * dir[i];
            writeVar(t);
            double e = MM.getEnergy(false);
            writeVar(var);
            return e;
        }

        /** The derivative along dir at var + x * dir; the coordinates are set back afterwards. */
        public double GetDFunction(double x, double[] dir) {
            double[] t = new double[var.length];
            for (int i = 0; i < t.length; i++) t[i] = var[i] + x * dir[i];
            writeVar(t);
            MM.getEnergy(true);
            double[][] d = MM.getDeriv();
            writeVar(var);
            double s = 0;
            for (int i = 0; i < d.length; i++)
                for (int k = 0; k < 3; k++) s += d[i][k] * dir[3 * i + k];
            return s;
        }
    }
}
