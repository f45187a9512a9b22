package beldetia.marvin.modelling.mm;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.BondTable;
import beldetia.util.ShortestPath;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Base of the molecular mechanics force fields. The energy is the sum of components built
 * from the molecule's topology by {@link #init(Molecule, int[])}:
 * bond stretches ({@link FFBond}), angle bends ({@link FFAngle}), torsions
 * ({@link FFDihedral}), inversions of three-coordinated centres ({@link FFInversion}) and
 * one long range pair term ({@link FFVector}) evaluated for every accepted atom pair.
 * Subclasses create the components with their own parameters and functional forms: each
 * component computes its energy <code>e</code> and the derivative <code>dE</code> of the
 * energy with respect to its internal coordinate (length, angle, dihedral or inversion
 * angle); this class applies the chain rule to get the cartesian gradient.
 * <p>
 * The variables are the cartesian coordinates, three per atom (x, y, z), in Angstroms.
 */
public abstract class ForceField implements GradientOptimization.FunctionToMinimize {

    /** The molecule the force field was built for. */
    protected Molecule mol;
    /** The force field atoms, one per molecule atom. */
    protected FFAtom[] atoms;
    /** Neighbour atom indexes of each atom. */
    protected int[][] ctab;
    /** Bond indexes of each atom, in the order of {@link #ctab}. */
    protected int[][] bondsOfAtom;
    /** Bond index table of the molecule. */
    protected BondTable btab;
    /** The bonded components: bonds, angles, dihedrals and inversions. */
    protected List<Object> ffComp = new ArrayList<Object>();
    /** Shortest paths of the molecule, made on demand by subclasses. */
    protected ShortestPath sp = null;
    /** Path buffer for {@link #sp}. */
    protected int[] path = null;
    /** The long range pair component. */
    protected FFVector vdw = null;
    /** Observer of the evaluation, may be null. */
    protected MMDiagnosticObserver diagnosticObserver;
    /** Whether the components compute derivatives. */
    protected boolean wishDerivates = true;
    /**
     * Component kinds switched off: 0 bonds, 1 angles, 2 dihedrals, 3 inversions,
     * 4 long range terms. Null means all on.
     */
    protected BitSet whatToCalc = null;
    /**
     * Long range cutoff as a multiple of the pair's equilibrium distance; zero or negative
     * means no cutoff.
     */
    protected double cutOffForVDW = 0;
    /** Energy summed during an evaluation. */
    protected double totalEnergy = 0;
    /** Energy of the last evaluation. */
    protected double lastEnergy = 0;
    /** Cartesian gradient, three entries per atom. */
    protected double[] gradient = new double[0];

    private double[] crd = new double[0];
    private boolean evaluated = false;
    private boolean corrupted = false;
    private SimpleCanceller canceller = null;
    private int[] vdwPair1 = new int[0];
    private int[] vdwPair2 = new int[0];
    private double[] vdwWeight = new double[0];
    private BitSet omitted = new BitSet();
    private boolean aromatize = true;

    protected ForceField(MMDiagnosticObserver dObs) {
        diagnosticObserver = dObs;
    }

    // ------------------------------------------------------------------ set up

    /**
     * Builds the force field for the molecule with its current coordinates.
     * @return true
     */
    public boolean init(Molecule m) {
        init(m, null);
        return true;
    }

    /**
     * Builds the force field for the molecule with its current coordinates, leaving out every
     * component that involves one of the given atoms.
     *
     * @param m the molecule
     * @param atoms2Omit atom indexes to leave out, may be null
     */
    public void init(Molecule m, int[] atoms2Omit) {
        if (aromatize) {
            m = m.cloneMolecule();
            m.aromatize();
        }
        mol = m;
        int n = m.getAtomCount();
        omitted = new BitSet(n);
        if (atoms2Omit != null) {
            for (int i = 0; i < atoms2Omit.length; i++) omitted.set(atoms2Omit[i]);
        }
        ctab = m.getCtab();
        btab = m.getBondTable();
        bondsOfAtom = new int[n][];
        for (int i = 0; i < n; i++) {
            bondsOfAtom[i] = new int[ctab[i].length];
            for (int j = 0; j < ctab[i].length; j++) {
                bondsOfAtom[i][j] = btab.getBondIndex(i, ctab[i][j]);
            }
        }
        crd = new double[3 * n];
        gradient = new double[3 * n];
        for (int i = 0; i < n; i++) {
            crd[3 * i] = m.getAtom(i).getX();
            crd[3 * i + 1] = m.getAtom(i).getY();
            crd[3 * i + 2] = m.getAtom(i).getZ();
        }
        evaluated = false;
        corrupted = false;
        ffComp.clear();

        atoms = new FFAtom[n];
        for (int i = 0; i < n; i++) atoms[i] = createFFAtom(i);

        // bonds
        int nb = m.getBondCount();
        FFBond[] bonds = new FFBond[nb];
        for (int b = 0; b < nb; b++) {
            MolBond bond = m.getBond(b);
            int i1 = m.indexOf(bond.getAtom1());
            int i2 = m.indexOf(bond.getAtom2());
            if (omitted.get(i1) || omitted.get(i2)) continue;
            bonds[b] = createFFBond(atoms[i1], atoms[i2], b, bond.getType());
            if (bonds[b] != null) ffComp.add(bonds[b]);
        }

        // angles, by centre: angleAt[i][j][k] is the angle of the j-th and k-th bonds of atom i
        FFAngle[][][] angleAt = new FFAngle[n][][];
        for (int i = 0; i < n; i++) {
            int l = bondsOfAtom[i].length;
            angleAt[i] = new FFAngle[l][l];
            if (omitted.get(i)) continue;
            for (int j = 0; j < l; j++) {
                for (int k = j + 1; k < l; k++) {
                    FFBond b1 = bonds[bondsOfAtom[i][j]];
                    FFBond b2 = bonds[bondsOfAtom[i][k]];
                    if (b1 == null || b2 == null) continue;
                    try {
                        FFAngle a = createFFAngle(b1, b2);
                        if (a != null) {
                            angleAt[i][j][k] = a;
                            angleAt[i][k][j] = a;
                            ffComp.add(a);
                        }
                    } catch (FFComponentException e) {
                        reportComponentError(e);
                    }
                }
            }
        }

        // dihedrals around each bond a2-a3
        List<FFDihedral> dihedrals = new ArrayList<FFDihedral>();
        for (int b = 0; b < nb; b++) {
            if (bonds[b] == null) continue;
            int a2 = bonds[b].getA1().getID();
            int a3 = bonds[b].getA2().getID();
            int p2 = indexOfBond(a2, b);
            int p3 = indexOfBond(a3, b);
            for (int j = 0; j < bondsOfAtom[a2].length; j++) {
                FFAngle first = angleAt[a2][p2][j];
                if (j == p2 || first == null) continue;
                for (int k = 0; k < bondsOfAtom[a3].length; k++) {
                    FFAngle second = angleAt[a3][p3][k];
                    if (k == p3 || second == null) continue;
                    try {
                        FFDihedral d = createFFDihedral(first, second);
                        if (d != null) {
                            dihedrals.add(d);
                            ffComp.add(d);
                        }
                    } catch (FFComponentException e) {
                        reportComponentError(e);
                    }
                }
            }
        }
        for (int i = 0; i < dihedrals.size(); i++) calcFactorForDihedral(dihedrals.get(i));

        // inversions of three-coordinated centres: each ligand out of the plane of the others
        for (int i = 0; i < n; i++) {
            if (omitted.get(i) || bondsOfAtom[i].length != 3) continue;
            FFAngle a01 = angleAt[i][0][1];
            FFAngle a12 = angleAt[i][1][2];
            FFAngle a02 = angleAt[i][0][2];
            if (a01 == null || a12 == null || a02 == null) continue;
            FFAngle[][] order = {{a01, a12, a02}, {a12, a02, a01}, {a02, a01, a12}};
            for (int k = 0; k < 3; k++) {
                try {
                    FFInversion inv = createFFInversion(order[k][0], order[k][1], order[k][2]);
                    if (inv != null) ffComp.add(inv);
                } catch (FFComponentException e) {
                    reportComponentError(e);
                }
            }
        }

        // long range pairs
        vdw = createFFLongRange();
        int np = 0;
        int[] p1 = new int[16];
        int[] p2 = new int[16];
        double[] w = new double[16];
        for (int i = 0; i < n && vdw != null; i++) {
            if (omitted.get(i)) continue;
            for (int j = i + 1; j < n; j++) {
                if (omitted.get(j) || !isAcceptableVdw(i, j)) continue;
                double wij = vdwWeightOf(i, j);
                if (wij == 0) continue;
                if (np == p1.length) {
                    p1 = java.util.Arrays.copyOf(p1, 2 * np);
                    p2 = java.util.Arrays.copyOf(p2, 2 * np);
                    w = java.util.Arrays.copyOf(w, 2 * np);
                }
                p1[np] = i;
                p2[np] = j;
                w[np] = wij;
                np++;
            }
        }
        vdwPair1 = java.util.Arrays.copyOf(p1, np);
        vdwPair2 = java.util.Arrays.copyOf(p2, np);
        vdwWeight = java.util.Arrays.copyOf(w, np);
    }

    /**
     * Whether the force field is built for an aromatized copy of the molecule (aromatic bonds
     * typed as resonant); on by default.
     */
    public void setAromatize(boolean aromatize) {
        this.aromatize = aromatize;
    }

    /** Types the atoms of the molecule: builds the force field for it. */
    public void calculateAtomTypes(Molecule m) {
        init(m);
    }

    private int indexOfBond(int atom, int bond) {
        for (int j = 0; j < bondsOfAtom[atom].length; j++) {
            if (bondsOfAtom[atom][j] == bond) return j;
        }
        return -1;
    }

    private void reportComponentError(FFComponentException e) {
        System.err.println("Force field component skipped: " + e.getMessage());
    }

    // ------------------------------------------------------------------ component factories

    /** Creates the force field atom of the given molecule atom. */
    protected FFAtom createFFAtom(int atomIndex) {
        return new FFAtom(atomIndex);
    }

    /**
     * Creates the bond stretch of two bonded atoms.
     * @param bs the bond index in the molecule
     * @param type the bond type (1, 2, 3, or 4 for aromatic)
     */
    protected abstract FFBond createFFBond(FFAtom a1, FFAtom a2, int bs, int type);

    /** Creates the bend of two bonds sharing an atom; null for none. */
    protected abstract FFAngle createFFAngle(FFBond b1, FFBond b2) throws FFComponentException;

    /**
     * Creates the torsion of two angles sharing their middle bond: the first centred on its
     * first atom, the second on its other atom; null for none.
     */
    protected abstract FFDihedral createFFDihedral(FFAngle a1, FFAngle a2) throws FFComponentException;

    /**
     * Creates an inversion of a three-coordinated centre: the plane of the first angle's outer
     * atoms, with the remaining ligand out of it; null for none.
     */
    protected abstract FFInversion createFFInversion(FFAngle a1, FFAngle a2, FFAngle a3)
        throws FFComponentException;

    /** Creates the long range pair component; null for none. */
    protected abstract FFVector createFFLongRange();

    /** Sets the parameters of a torsion that depend on all torsions made. */
    protected abstract void calcFactorForDihedral(FFDihedral d);

    /** The equilibrium length of a bond of the two atoms. */
    public abstract double getEqulibriumBondLength(int i, int j);

    /** Whether the two atoms get a long range term: any pair that is not bonded. */
    protected boolean isAcceptableVdw(int i, int j) {
        return i != j && btab.getBondIndex(i, j) == -1;
    }

    /** Weight of the long range term of two atoms. */
    protected double vdwWeightOf(int i, int j) {
        return 1.0;
    }

    // ------------------------------------------------------------------ helpers for typing

    /**
     * Hybridization of an atom from its bonds: 1 for a triple bond or two double bonds,
     * 2 for a double bond, 4 for an aromatic bond, else 3.
     */
    protected int getHybr(int i) {
        int doubles = 0;
        boolean aromatic = false;
        for (int j = 0; j < bondsOfAtom[i].length; j++) {
            int t = mol.getBond(bondsOfAtom[i][j]).getType();
            if (t == 3) return 1;
            if (t == 2) doubles++;
            if (t == 4) aromatic = true;
        }
        if (doubles >= 2) return 1;
        if (doubles == 1) return 2;
        if (aromatic) return 4;
        return 3;
    }

    /** Number of neighbours of atom i with the given atomic number. */
    protected int neighAt(int i, int atno) {
        int c = 0;
        for (int j = 0; j < ctab[i].length; j++) {
            if (mol.getAtom(ctab[i][j]).getAtno() == atno) c++;
        }
        return c;
    }

    /** Rounds a sine or cosine into [-1, 1]. */
    public static double cleanTrig(double x) {
        if (x > 1) return 1;
        if (x < -1) return -1;
        return x;
    }

    /**
     * Smooth switch from 1 down to 0 over [0, range]: 1 below 0, 0 above range, and
     * 1 - 3t^2 + 2t^3 in between (t = x / range).
     */
    public static double scale(double x, double range) {
        if (x <= 0) return 1;
        if (x >= range) return 0;
        double t = x / range;
        return 1 - 3 * t * t + 2 * t * t * t;
    }

    /** Derivative of {@link #scale(double, double)} by x. */
    public static double scaleGrad(double x, double range) {
        if (x <= 0 || x >= range) return 0;
        double t = x / range;
        return (-6 * t + 6 * t * t) / range;
    }

    // ------------------------------------------------------------------ evaluation

    /** Evaluates the energy, and the gradient if derivatives are wished. */
    protected void calcEnergy() {
        totalEnergy = 0;
        for (int i = 0; i < gradient.length; i++) gradient[i] = 0;
        for (int i = 0; i < ffComp.size(); i++) {
            Object c = ffComp.get(i);
            if (c instanceof FFBond) ((FFBond) c).flush();
        }
        for (int i = 0; i < ffComp.size(); i++) {
            FFComponent c = (FFComponent) ffComp.get(i);
            c.flush();
            c.calcFF();
        }
        if (vdw != null && (whatToCalc == null || !whatToCalc.get(4))) {
            for (int p = 0; p < vdwPair1.length; p++) {
                vdw.a1 = atoms[vdwPair1[p]];
                vdw.a2 = atoms[vdwPair2[p]];
                vdw.weight = vdwWeight[p];
                vdw.valuesFilled = false;
                vdw.calcFF();
            }
        }
        lastEnergy = totalEnergy;
        evaluated = true;
        if (Double.isNaN(totalEnergy) || Double.isInfinite(totalEnergy)) corrupted = true;
    }

    private void ensureEvaluated() {
        if (!evaluated) calcEnergy();
    }

    /** The energy at the current coordinates, in kcal/mol. */
    public double getEnergy() {
        ensureEvaluated();
        return lastEnergy;
    }

    /** The gradient of the energy at the current coordinates (the array is kept). */
    public double[] getForceFieldGradient() {
        boolean w = wishDerivates;
        if (!w) {
            wishDerivates = true;
            evaluated = false;
        }
        ensureEvaluated();
        wishDerivates = w;
        return gradient;
    }

    /**
     * The torsion energy about the bond of two atoms at the current coordinates: the sum of
     * the dihedral terms whose central atoms are the two, with its derivative by the
     * dihedral angle. Turning one side of the bond changes the angle of every such term by
     * the same amount, so the derivative is the sum of the terms' own derivatives.
     *
     * @param b one central atom
     * @param c the other central atom
     * @return {energy, derivative by the dihedral angle}; zeros if no term is about the bond
     */
    public double[] getTorsionEnergyAndDerivative(int b, int c) {
        boolean w = wishDerivates;
        if (!w) {
            wishDerivates = true;
            evaluated = false;
        }
        ensureEvaluated();
        wishDerivates = w;
        double e = 0;
        double d = 0;
        for (int i = 0; i < ffComp.size(); i++) {
            Object o = ffComp.get(i);
            if (!(o instanceof FFDihedral)) continue;
            FFDihedral t = (FFDihedral) o;
            int i2 = t.a2.getID();
            int i3 = t.a3.getID();
            if ((i2 == b && i3 == c) || (i2 == c && i3 == b)) {
                e += t.e;
                d += t.dE;
            }
        }
        return new double[] {e, d};
    }

    /**
     * The long range energy of two atoms at the current coordinates, with its derivative by
     * their distance.
     *
     * @return {energy, derivative by the distance}; zeros if the pair has no long range term
     */
    public double[] getPairEnergyAndDerivative(int i, int j) {
        if (vdw == null || (whatToCalc != null && whatToCalc.get(4))) return new double[2];
        int lo = Math.min(i, j);
        int hi = Math.max(i, j);
        for (int p = 0; p < vdwPair1.length; p++) {
            if (vdwPair1[p] != lo || vdwPair2[p] != hi) continue;
            boolean w = wishDerivates;
            wishDerivates = true;
            double total = totalEnergy;
            vdw.a1 = atoms[lo];
            vdw.a2 = atoms[hi];
            vdw.weight = vdwWeight[p];
            vdw.valuesFilled = false;
            // the evaluation adds to the running sums; the next full evaluation rebuilds them
            vdw.calcFF();
            totalEnergy = total;
            wishDerivates = w;
            evaluated = false;
            return new double[] {vdw.e, vdw.dE};
        }
        return new double[2];
    }

    /** Sets the coordinates, three per atom. */
    public void setCrd(double[] c) {
        if (c != crd) System.arraycopy(c, 0, crd, 0, crd.length);
        evaluated = false;
    }

    /** A copy of the molecule with the current coordinates. */
    public Molecule getMoleculeWithLastUsedCoordinates() {
        Molecule m = mol.cloneMolecule();
        for (int i = 0; i < m.getAtomCount(); i++) {
            m.getAtom(i).setXYZ(crd[3 * i], crd[3 * i + 1], crd[3 * i + 2]);
        }
        return m;
    }

    /** Forgets that an evaluation gave a value that is not a number. */
    public void clearForceFieldCorrupted() {
        corrupted = false;
    }

    public void setCanceller(SimpleCanceller c) {
        canceller = c;
    }

    // ------------------------------------------------------------------ FunctionToMinimize

    public boolean isCancelled() {
        return canceller != null && canceller.isCancelled();
    }

    /** The coordinates, three per atom; the array itself, to be passed back to setCrd. */
    public double[] getVariables() {
        return crd;
    }

    /** The energy; the largest double if an evaluation gave a value that is not a number. */
    public double getFunctionValue() {
        double e = getEnergy();
        return corrupted ? Double.MAX_VALUE : e;
    }

    /** A copy of the gradient of the energy. */
    public double[] getFunctionGradient() {
        return getForceFieldGradient().clone();
    }

    public boolean setVariables(double[] vars) {
        setCrd(vars);
        return true;
    }

    /** Prints the components with their energies to the standard error. */
    public void print() {
        ensureEvaluated();
        for (int i = 0; i < ffComp.size(); i++) System.err.println(ffComp.get(i));
        System.err.println("Energy: " + lastEnergy);
    }

    public void print(String verboseMessage) {
        System.err.println(verboseMessage);
    }

    // ------------------------------------------------------------------ vector helpers

    private static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {
            a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    // ================================================================== components

    /** Force field atom: the link of an atom to the coordinates and the gradient. */
    public class FFAtom {
        private final int id;

        public FFAtom(int atomIndex) {
            id = atomIndex;
        }

        /** Index of the atom in the molecule. */
        public int getID() {
            return id;
        }

        /** Offset of the atom's x in the coordinate and gradient arrays. */
        public int getPos() {
            return 3 * id;
        }

        /** Coordinate k (0: x, 1: y, 2: z). */
        public double getCoordinate(int k) {
            return crd[3 * id + k];
        }

        public double[] getCoordinates() {
            return new double[] {crd[3 * id], crd[3 * id + 1], crd[3 * id + 2]};
        }

        /** Adds to gradient component k. */
        public void addD(int k, double d) {
            gradient[3 * id + k] += d;
        }

        void addD(double[] d, double f) {
            gradient[3 * id] += d[0] * f;
            gradient[3 * id + 1] += d[1] * f;
            gradient[3 * id + 2] += d[2] * f;
        }

        public String toString() {
            return "Atom " + id;
        }
    }

    /**
     * A component of the energy: {@link #calc_E_dE()} gives the energy <code>e</code> and its
     * derivative <code>dE</code> by the component's internal coordinate.
     */
    public abstract class FFComponent {
        /** Energy of the component. */
        protected double e;
        /**
         * Derivative of the energy by the internal coordinate. It is 1 until calc_E_dE sets it,
         * so that a component leaving it unset gives the gradient of its internal coordinate.
         */
        protected double dE = 1;

        /** Computes e and dE from the current geometry. */
        protected abstract void calc_E_dE();

        /** Forgets the cached geometry. */
        public void flush() {
        }

        /** Computes the energy, adds it to the total and the gradient to the atoms. */
        public abstract void calcFF();

        public double getEnergy() {
            return e;
        }
    }

    /** Bond stretch; the internal coordinate is the bond length. */
    public abstract class FFBond extends FFComponent {
        protected FFAtom a1;
        protected FFAtom a2;
        /** a2 - a1 and its opposite. */
        protected double[] vec = new double[3];
        protected double[] ivec = new double[3];
        /** Unit vectors of vec and ivec. */
        protected double[] normalizedVec = new double[3];
        protected double[] inormalizedVec = new double[3];
        protected double length;
        /** Number of torsions around this bond. */
        public int dihedralCount = 0;
        private final int bondSeq;
        private final int type;
        private boolean geomValid = false;

        /**
         * @param bs the bond index in the molecule
         * @param type the bond type
         */
        public FFBond(FFAtom a1, FFAtom a2, int bs, int type) {
            this.a1 = a1;
            this.a2 = a2;
            this.bondSeq = bs;
            this.type = type;
        }

        public FFAtom getA1() {
            return a1;
        }

        public FFAtom getA2() {
            return a2;
        }

        /** The bond type: 1, 2, 3, or 4 for aromatic. */
        public int getType() {
            return type;
        }

        /** The bond index in the molecule. */
        public int getBondSeqInMol() {
            return bondSeq;
        }

        public int getDihedralCount() {
            return dihedralCount;
        }

        public double getLength() {
            ensureGeom();
            return length;
        }

        public void flush() {
            geomValid = false;
        }

        void ensureGeom() {
            if (!geomValid) calcGeom();
        }

        /** Computes the vectors and the length from the coordinates. */
        void calcGeom() {
            for (int k = 0; k < 3; k++) {
                vec[k] = a2.getCoordinate(k) - a1.getCoordinate(k);
                ivec[k] = -vec[k];
            }
            length = Math.sqrt(dot(vec, vec));
            double f = length > 0 ? 1 / length : 0;
            for (int k = 0; k < 3; k++) {
                normalizedVec[k] = vec[k] * f;
                inormalizedVec[k] = -normalizedVec[k];
            }
            geomValid = true;
        }

        /** The other atom of the bond. */
        FFAtom other(FFAtom a) {
            return a == a1 ? a2 : a1;
        }

        public void calcFF() {
            calcGeom();
            calc_E_dE();
            totalEnergy += e;
            if (wishDerivates && dE != 0) {
                a2.addD(normalizedVec, dE);
                a1.addD(normalizedVec, -dE);
            }
        }

        public String toString() {
            return "Bond " + a1.getID() + "-" + a2.getID() + " type " + type + " E=" + e;
        }
    }

    /**
     * Angle bend of two bonds sharing an atom; the internal coordinate is the angle in
     * radians. A2 is the shared atom, A1 and A3 the outer atoms of the first and second bond.
     */
    public abstract class FFAngle extends FFComponent {
        protected FFBond b1;
        protected FFBond b2;
        protected FFAtom a1;
        protected FFAtom a2;
        protected FFAtom a3;
        /** Vectors from A2 to A1 and to A3 (the bonds' arrays). */
        protected double[] v1;
        protected double[] v2;
        private double[] nv1;
        private double[] nv2;
        protected double[] v1Xv2 = new double[3];
        protected double angle;
        protected double angleCos;
        protected double angleCosSq;
        protected double angleSin;
        protected double angleSinSq;
        protected boolean angleCalculated = false;
        protected boolean angleCosCalculated = false;
        protected boolean angleCosSqCalculated = false;
        protected boolean angleSinCalculated = false;
        protected boolean angleSinSqCalculated = false;
        protected boolean v1Xv2Calculated = false;

        public FFAngle(FFBond b1, FFBond b2) throws FFComponentException {
            FFAtom c;
            if (b1.a1 == b2.a1 || b1.a1 == b2.a2) {
                c = b1.a1;
            } else if (b1.a2 == b2.a1 || b1.a2 == b2.a2) {
                c = b1.a2;
            } else {
                throw new FFComponentException("The bonds of an angle share no atom.");
            }
            this.b1 = b1;
            this.b2 = b2;
            a2 = c;
            a1 = b1.other(c);
            a3 = b2.other(c);
            if (b1.a1 == c) {
                v1 = b1.vec;
                nv1 = b1.normalizedVec;
            } else {
                v1 = b1.ivec;
                nv1 = b1.inormalizedVec;
            }
            if (b2.a1 == c) {
                v2 = b2.vec;
                nv2 = b2.normalizedVec;
            } else {
                v2 = b2.ivec;
                nv2 = b2.inormalizedVec;
            }
        }

        public FFBond getB1() {
            return b1;
        }

        public FFBond getB2() {
            return b2;
        }

        public FFAtom getA1() {
            return a1;
        }

        public FFAtom getA2() {
            return a2;
        }

        public FFAtom getA3() {
            return a3;
        }

        /** The equilibrium value of the internal coordinate. */
        public abstract double getEqulibriumAngle();

        public void flush() {
            angleCalculated = false;
            angleCosCalculated = false;
            angleCosSqCalculated = false;
            angleSinCalculated = false;
            angleSinSqCalculated = false;
            v1Xv2Calculated = false;
        }

        private void geom() {
            b1.ensureGeom();
            b2.ensureGeom();
        }

        public double[] getNormalizedV1() {
            geom();
            return nv1;
        }

        public double[] getNormalizedV2() {
            geom();
            return nv2;
        }

        /** Cosine of the angle of two unit vectors. */
        protected double myCos(double[] n1, double[] n2) {
            return cleanTrig(dot(n1, n2));
        }

        public double getAngleCos() {
            if (!angleCosCalculated) {
                angleCos = myCos(getNormalizedV1(), getNormalizedV2());
                angleCosCalculated = true;
            }
            return angleCos;
        }

        public double getAngleCosSq() {
            if (!angleCosSqCalculated) {
                angleCosSq = getAngleCos() * getAngleCos();
                angleCosSqCalculated = true;
            }
            return angleCosSq;
        }

        public double getAngleSinSq() {
            if (!angleSinSqCalculated) {
                angleSinSq = 1 - getAngleCosSq();
                angleSinSqCalculated = true;
            }
            return angleSinSq;
        }

        public double getAngleSin() {
            if (!angleSinCalculated) {
                angleSin = Math.sqrt(Math.max(0, getAngleSinSq()));
                angleSinCalculated = true;
            }
            return angleSin;
        }

        /** The angle in radians. */
        public double getAngle() {
            if (!angleCalculated) {
                angle = Math.acos(getAngleCos());
                angleCalculated = true;
            }
            return angle;
        }

        /** Cross product of the two bond vectors from the centre. */
        public double[] getV1Xv2() {
            if (!v1Xv2Calculated) {
                geom();
                double[] c = cross(v1, v2);
                System.arraycopy(c, 0, v1Xv2, 0, 3);
                v1Xv2Calculated = true;
            }
            return v1Xv2;
        }

        public void calcFF() {
            geom();
            calc_E_dE();
            totalEnergy += e;
            if (!wishDerivates || dE == 0) return;
            // d(theta)/dA1 = -(n2 - cos n1) / (|v1| sin), likewise for A3; A2 balances them
            double c = getAngleCos();
            double s = Math.max(getAngleSin(), 1e-8);
            double l1 = b1.length > 0 ? b1.length : 1e-8;
            double l2 = b2.length > 0 ? b2.length : 1e-8;
            double[] g1 = new double[3];
            double[] g3 = new double[3];
            for (int k = 0; k < 3; k++) {
                g1[k] = -(nv2[k] - c * nv1[k]) / (l1 * s);
                g3[k] = -(nv1[k] - c * nv2[k]) / (l2 * s);
            }
            a1.addD(g1, dE);
            a3.addD(g3, dE);
            a2.addD(g1, -dE);
            a2.addD(g3, -dE);
        }

        public String toString() {
            return "Angle " + a1.getID() + "-" + a2.getID() + "-" + a3.getID() + " E=" + e;
        }
    }

    /**
     * Torsion of four atoms a1-a2-a3-a4 around the bond a2-a3; the internal coordinate is the
     * dihedral angle psi in radians, in (-pi, pi].
     */
    public abstract class FFDihedral extends FFComponent {
        protected FFAtom a1;
        protected FFAtom a2;
        protected FFAtom a3;
        protected FFAtom a4;
        protected FFBond b1;
        protected FFBond b2;
        protected FFBond b3;
        /** The angle a1-a2-a3 and the angle a2-a3-a4. */
        protected FFAngle angle1;
        protected FFAngle angle2;
        /** Unit vector of the first bond, from a2 towards a1. */
        protected double[] v1;
        /** The dihedral angle. */
        protected double psi;

        /** A torsion whose atoms and bonds the subclass sets. */
        protected FFDihedral() {
        }

        /**
         * The torsion of the angle centred on a2 and the angle centred on a3, which share the
         * bond a2-a3.
         */
        public FFDihedral(FFAngle first, FFAngle second) throws FFComponentException {
            FFBond central = null;
            if (first.b1 == second.b1 || first.b1 == second.b2) central = first.b1;
            else if (first.b2 == second.b1 || first.b2 == second.b2) central = first.b2;
            if (central == null || first.a2 == second.a2) {
                throw new FFComponentException("The angles of a torsion share no bond.");
            }
            angle1 = first;
            angle2 = second;
            a2 = first.a2;
            a3 = second.a2;
            b2 = central;
            b1 = first.b1 == central ? first.b2 : first.b1;
            b3 = second.b1 == central ? second.b2 : second.b1;
            a1 = b1.other(a2);
            a4 = b3.other(a3);
            v1 = b1.a1 == a2 ? b1.normalizedVec : b1.inormalizedVec;
            b2.dihedralCount++;
        }

        public FFAtom getA1() {
            return a1;
        }

        public FFAtom getA2() {
            return a2;
        }

        public FFAtom getA3() {
            return a3;
        }

        public FFAtom getA4() {
            return a4;
        }

        public void calcFF() {
            double[] x1 = a1.getCoordinates();
            double[] x2 = a2.getCoordinates();
            double[] x3 = a3.getCoordinates();
            double[] x4 = a4.getCoordinates();
            double[] f = sub(x2, x1);
            double[] g = sub(x3, x2);
            double[] h = sub(x4, x3);
            double[] m = cross(f, g);
            double[] n = cross(g, h);
            double gl = Math.sqrt(dot(g, g));
            psi = Math.atan2(gl * dot(f, n), dot(m, n));
            calc_E_dE();
            totalEnergy += e;
            if (!wishDerivates || dE == 0) return;
            // gradient (Blondel and Karplus) with F = x1 - x2, G = x2 - x3, H = x4 - x3
            double[] bigF = sub(x1, x2);
            double[] bigG = sub(x2, x3);
            double[] bigH = sub(x4, x3);
            double[] bigA = cross(bigF, bigG);
            double[] bigB = cross(bigH, bigG);
            double aa = dot(bigA, bigA);
            double bb = dot(bigB, bigB);
            if (aa < 1e-16 || bb < 1e-16 || gl < 1e-8) return;
            double fg = dot(bigF, bigG);
            double hg = dot(bigH, bigG);
            double[] d1 = new double[3];
            double[] d2 = new double[3];
            double[] d3 = new double[3];
            double[] d4 = new double[3];
            for (int k = 0; k < 3; k++) {
                d1[k] = -gl / aa * bigA[k];
                d4[k] = gl / bb * bigB[k];
                d2[k] = gl / aa * bigA[k] + fg / (aa * gl) * bigA[k] - hg / (bb * gl) * bigB[k];
                d3[k] = -gl / bb * bigB[k] - fg / (aa * gl) * bigA[k] + hg / (bb * gl) * bigB[k];
            }
            a1.addD(d1, dE);
            a2.addD(d2, dE);
            a3.addD(d3, dE);
            a4.addD(d4, dE);
        }

        public String toString() {
            return "Dihedral " + a1.getID() + "-" + a2.getID() + "-" + a3.getID() + "-"
                + a4.getID() + " psi=" + psi + " E=" + e;
        }
    }

    /**
     * Inversion of a three-coordinated centre: the angle psi between the bond to the
     * out-of-plane ligand and the plane of the centre and the two other ligands.
     * A1 is the centre, A2 and A3 the plane ligands, A4 the out-of-plane ligand.
     */
    public abstract class FFInversion extends FFComponent {
        protected FFAngle angle1;
        protected FFAngle angle2;
        protected FFAngle angle3;
        protected FFAtom a1;
        protected FFAtom a2;
        protected FFAtom a3;
        protected FFAtom a4;
        /** Sine and cosine of psi; psi is in [-pi/2, pi/2]. */
        protected double invSin;
        protected double invCos;

        /**
         * @param plane the angle whose outer atoms span the plane with the centre
         * @param o1 an angle with the out-of-plane ligand
         * @param o2 the third angle at the centre
         */
        public FFInversion(FFAngle plane, FFAngle o1, FFAngle o2) throws FFComponentException {
            if (plane.a2 != o1.a2 || plane.a2 != o2.a2) {
                throw new FFComponentException("The angles of an inversion have different centres.");
            }
            angle1 = plane;
            angle2 = o1;
            angle3 = o2;
            a1 = plane.a2;
            a2 = plane.a1;
            a3 = plane.a3;
            a4 = (o1.a1 != a2 && o1.a1 != a3) ? o1.a1 : o1.a3;
            if (a4 == a2 || a4 == a3) {
                throw new FFComponentException("An inversion needs three different ligands.");
            }
        }

        public FFAtom getA1() {
            return a1;
        }

        public FFAtom getA2() {
            return a2;
        }

        public FFAtom getA3() {
            return a3;
        }

        public FFAtom getA4() {
            return a4;
        }

        public void calcFF() {
            double[] xi = a1.getCoordinates();
            double[] u = sub(a2.getCoordinates(), xi);
            double[] v = sub(a3.getCoordinates(), xi);
            double[] w = sub(a4.getCoordinates(), xi);
            double[] c = cross(u, v);
            double cl = Math.sqrt(dot(c, c));
            double wl = Math.sqrt(dot(w, w));
            if (cl < 1e-10 || wl < 1e-10) {
                invSin = 0;
                invCos = 1;
                e = 0;
                dE = 0;
                return;
            }
            double s = cleanTrig(dot(c, w) / (cl * wl));
            invSin = s;
            invCos = Math.sqrt(Math.max(0, 1 - s * s));
            calc_E_dE();
            totalEnergy += e;
            if (!wishDerivates || dE == 0) return;
            // psi = asin(s): d(psi) = ds / cos(psi)
            double f = dE / Math.max(invCos, 1e-8);
            double[] vw = cross(v, w);
            double[] wu = cross(w, u);
            double[] vc = cross(v, c);
            double[] cu = cross(c, u);
            double[] du = new double[3];
            double[] dv = new double[3];
            double[] dw = new double[3];
            for (int k = 0; k < 3; k++) {
                du[k] = vw[k] / (cl * wl) - s * vc[k] / (cl * cl);
                dv[k] = wu[k] / (cl * wl) - s * cu[k] / (cl * cl);
                dw[k] = c[k] / (cl * wl) - s * w[k] / (wl * wl);
            }
            a2.addD(du, f);
            a3.addD(dv, f);
            a4.addD(dw, f);
            a1.addD(du, -f);
            a1.addD(dv, -f);
            a1.addD(dw, -f);
        }

        public String toString() {
            return "Inversion " + a1.getID() + ": " + a2.getID() + "," + a3.getID() + " / "
                + a4.getID() + " sin=" + invSin + " E=" + e;
        }
    }

    /**
     * Long range term of an atom pair; the internal coordinate is the distance. The force
     * field sets the pair (a1, a2) and its weight before each evaluation.
     */
    public abstract class FFVector {
        protected FFAtom a1;
        protected FFAtom a2;
        /** a2 - a1 and its unit vector. */
        protected double[] vec = new double[3];
        protected double[] normalizedVec = new double[3];
        protected double length;
        protected double e;
        /** Derivative by the distance; 1 until set, as in {@link FFComponent#dE}. */
        protected double dE = 1;
        /** Weight of the pair's energy. */
        protected double weight = 1;
        /** Whether vec, normalizedVec and length hold the current pair's geometry. */
        protected boolean valuesFilled = false;

        public FFVector() {
        }

        /** Computes e and dE (by the distance) from the current geometry. */
        protected abstract void calc_E_dE();

        /** Computes the geometry of the pair unless filled. */
        protected boolean calcGeom() {
            if (valuesFilled) return true;
            for (int k = 0; k < 3; k++) vec[k] = a2.getCoordinate(k) - a1.getCoordinate(k);
            length = Math.sqrt(dot(vec, vec));
            double f = length > 0 ? 1 / length : 0;
            for (int k = 0; k < 3; k++) normalizedVec[k] = vec[k] * f;
            valuesFilled = true;
            return true;
        }

        /** Computes the pair's energy, adds it to the total and its gradient to the atoms. */
        public void calcFF() {
            valuesFilled = false;
            calcGeom();
            calc_E_dE();
            totalEnergy += e;
            if (wishDerivates && dE != 0) {
                a2.addD(normalizedVec, dE);
                a1.addD(normalizedVec, -dE);
            }
        }

        public String toString() {
            return "Pair " + (a1 == null ? "-" : "" + a1.getID()) + "-"
                + (a2 == null ? "-" : "" + a2.getID()) + " r=" + length;
        }
    }

    /** Thrown when a component cannot be built. */
    public static class FFComponentException extends Exception {
        public FFComponentException(String message) {
            super(message);
        }
    }
}
