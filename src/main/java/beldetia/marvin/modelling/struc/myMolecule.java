package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.forcefield.MMFF94Exception;
import beldetia.marvin.modelling.mm.DefaultForceField;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modules.Opt3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Array form of a molecule for the 3D clean: the topology as index tables, the coordinates,
 * the rings, bond and atom descriptor flags, and the Dreiding equilibrium geometry
 * (bond lengths in Angstroms, bond angles in degrees).
 * <p>
 * Bond descriptors ({@link #bdesc}): 1 single, 2 double, 4 triple, 8 aromatic, 16 other,
 * or'ed with {@link #B_R_INRING} and {@link #B_R_INSMALLRING}.
 * Atom flags ({@link #atomFlag}): {@link #A_ONLYSINGLE} for atoms with single bonds only,
 * and the class in bits 0x3000: {@link #A_CHAIN}, {@link #A_RING}, {@link #A_LINKER}.
 */
public class myMolecule implements myMoleculeConstants, Opt3D.MolCT, Serializable {

    /** Atom has single bonds only. */
    public static final int A_ONLYSINGLE = 0x10;
    /** Chain atom: in no ring, and on no path between rings. */
    public static final int A_CHAIN = 0x1000;
    /** Ring atom. */
    public static final int A_RING = 0x2000;
    /** Chain atom on a path between two rings. */
    public static final int A_LINKER = 0x3000;

    /** Rings up to this size are small. */
    private static final int SMALL_RING_SIZE = 6;

    /** Atom and bond counts. */
    public int a;
    public int b;
    /** Number of atoms, the same as {@link #a}. */
    public int atomCount;
    /** Atomic numbers. */
    public int[] anum;
    /** Coordinates, x y z per atom. */
    public double[][] coord;
    /** Neighbours of each atom. */
    public int[][] ctab;
    /** Bond indexes of each atom, in the order of {@link #ctab}. */
    public int[][] blist;
    /** Bond index of two atoms, or -1. */
    public int[][] bonds;
    /** Atoms of the bonds: bat[0][bond] and bat[1][bond]. */
    public int[][] bat;
    /** Bond descriptors. */
    public int[] bdesc;
    /** Equilibrium bond lengths. */
    public double[] blen;
    /** Atom flags. */
    public int[] atomFlag;
    /** Graph invariants: equal for topologically equivalent atoms. */
    public int[] grinv;
    /** Smallest set of smallest rings. */
    public int[][] SSSR;
    /** Number of rings of each atom. */
    public int[] rings;
    /** Ring flags, {@link #R_AROMATIC}. */
    public int[] ringflags;
    /** Rings of each atom, as indexes into {@link #SSSR}. */
    public int[][] atomToRing;
    /** For atom i and its k-th ring: the next and the previous atom in that ring. */
    public int[][] atomToRingNextP;
    public int[][] atomToRingPrevP;
    /** Rings of each bond. */
    public int[][] bondToRing;
    /** The central atom of an acyclic molecule, or -1. */
    public int chainCenterCandidate = -1;

    private final Molecule original;
    private final debugPrintout debug;
    private final CleanSettings cleanSettings;
    private int[] bondOrders;
    private int[] hybrid;
    private int[][] ssp;

    /** The molecule with its coordinates. */
    public myMolecule(Molecule m, CleanSettings cs) {
        this(m, null, cs);
    }

    /**
     * The molecule (or selection) with its coordinates.
     * @param db debug log, may be null
     * @param cs clean settings, may be null
     */
    public myMolecule(MoleculeGraph m, debugPrintout db, CleanSettings cs) {
        Molecule copy = new Molecule();
        m.clonecopy(copy);
        original = copy;
        debug = db;
        cleanSettings = cs;
        build(null);
    }

    /**
     * The part of a molecule made of the given atoms.
     * @param atoms atom indexes in the parent
     * @param coords coordinates of the atoms, or null to take the parent's
     * @param parent the whole molecule
     * @param db debug log, may be null
     */
    public myMolecule(int[] atoms, double[][] coords, myMolecule parent, debugPrintout db) {
        Molecule copy = new Molecule();
        parent.original.clonecopy(atoms, copy);
        original = copy;
        debug = db;
        cleanSettings = parent.cleanSettings;
        double[][] c = new double[atoms.length][];
        for (int i = 0; i < atoms.length; i++) {
            c[i] = (coords != null ? coords[i] : parent.coord[atoms[i]]).clone();
        }
        build(c);
    }

    private void build(double[][] c) {
        Molecule m = original;
        a = m.getAtomCount();
        b = m.getBondCount();
        atomCount = a;
        anum = new int[a];
        coord = new double[a][];
        for (int i = 0; i < a; i++) {
            MolAtom at = m.getAtom(i);
            anum[i] = at.getAtno();
            coord[i] = c != null ? c[i] : new double[] {at.getX(), at.getY(), at.getZ()};
        }
        bat = new int[2][b];
        bondOrders = new int[b];
        bonds = new int[a][a];
        for (int i = 0; i < a; i++) Arrays.fill(bonds[i], -1);
        int[] deg = new int[a];
        for (int i = 0; i < b; i++) {
            MolBond bd = m.getBond(i);
            bat[0][i] = m.indexOf(bd.getAtom1());
            bat[1][i] = m.indexOf(bd.getAtom2());
            bondOrders[i] = bd.getType();
            bonds[bat[0][i]][bat[1][i]] = i;
            bonds[bat[1][i]][bat[0][i]] = i;
            deg[bat[0][i]]++;
            deg[bat[1][i]]++;
        }
        ctab = new int[a][];
        blist = new int[a][];
        for (int i = 0; i < a; i++) {
            ctab[i] = new int[deg[i]];
            blist[i] = new int[deg[i]];
            deg[i] = 0;
        }
        for (int i = 0; i < b; i++) {
            int x = bat[0][i];
            int y = bat[1][i];
            ctab[x][deg[x]] = y;
            blist[x][deg[x]++] = i;
            ctab[y][deg[y]] = x;
            blist[y][deg[y]++] = i;
        }
        grinv = new int[a];
        if (a > 0) m.getGrinv(grinv);
        buildRings();
        buildDescriptors();
        buildChainCenter();
        fillDreidingDescriptors();
    }

    private void buildRings() {
        SSSR = a > 0 ? original.getSSSR() : new int[0][];
        if (SSSR == null) SSSR = new int[0][];
        List<List<Integer>> atr = new ArrayList<List<Integer>>();
        List<List<Integer>> btr = new ArrayList<List<Integer>>();
        for (int i = 0; i < a; i++) atr.add(new ArrayList<Integer>());
        for (int i = 0; i < b; i++) btr.add(new ArrayList<Integer>());
        ringflags = new int[SSSR.length];
        for (int r = 0; r < SSSR.length; r++) {
            boolean arom = true;
            for (int k = 0; k < SSSR[r].length; k++) {
                int x = SSSR[r][k];
                int y = SSSR[r][(k + 1) % SSSR[r].length];
                atr.get(x).add(r);
                int bd = bonds[x][y];
                if (bd >= 0) {
                    btr.get(bd).add(r);
                    if (bondOrders[bd] != 4) arom = false;
                }
            }
            if (arom) ringflags[r] |= R_AROMATIC;
        }
        atomToRing = new int[a][];
        atomToRingNextP = new int[a][];
        atomToRingPrevP = new int[a][];
        rings = new int[a];
        for (int i = 0; i < a; i++) {
            List<Integer> l = atr.get(i);
            atomToRing[i] = new int[l.size()];
            atomToRingNextP[i] = new int[l.size()];
            atomToRingPrevP[i] = new int[l.size()];
            rings[i] = l.size();
            for (int k = 0; k < l.size(); k++) {
                int r = l.get(k);
                int[] ring = SSSR[r];
                int p = 0;
                while (ring[p] != i) p++;
                atomToRing[i][k] = r;
                atomToRingNextP[i][k] = ring[(p + 1) % ring.length];
                atomToRingPrevP[i][k] = ring[(p + ring.length - 1) % ring.length];
            }
        }
        bondToRing = new int[b][];
        for (int i = 0; i < b; i++) {
            List<Integer> l = btr.get(i);
            bondToRing[i] = new int[l.size()];
            for (int k = 0; k < l.size(); k++) bondToRing[i][k] = l.get(k);
        }
    }

    private void buildDescriptors() {
        bdesc = new int[b];
        for (int i = 0; i < b; i++) {
            int t = bondOrders[i];
            bdesc[i] = t == 1 ? 1 : t == 2 ? 2 : t == 3 ? 4 : t == 4 ? 8 : 16;
            if (bondToRing[i].length > 0) {
                bdesc[i] |= B_R_INRING;
                for (int k = 0; k < bondToRing[i].length; k++) {
                    if (SSSR[bondToRing[i][k]].length <= SMALL_RING_SIZE) bdesc[i] |= B_R_INSMALLRING;
                }
            }
        }
        // chain atoms between rings: on a path of non-ring atoms joining two ring atoms
        boolean[] linker = new boolean[a];
        for (int i = 0; i < a; i++) {
            if (rings[i] > 0 || linker[i]) continue;
            // collect the connected non-ring component and count its ring neighbours
            List<Integer> comp = new ArrayList<Integer>();
            boolean[] seen = new boolean[a];
            comp.add(i);
            seen[i] = true;
            int ringContacts = 0;
            for (int q = 0; q < comp.size(); q++) {
                int x = comp.get(q);
                for (int k = 0; k < ctab[x].length; k++) {
                    int y = ctab[x][k];
                    if (seen[y]) continue;
                    seen[y] = true;
                    if (rings[y] > 0) ringContacts++;
                    else comp.add(y);
                }
            }
            if (ringContacts < 2) continue;
            // an atom of the component links rings if removing it separates ring contacts:
            // here, if at least two of its branches reach a ring atom
            for (int q = 0; q < comp.size(); q++) {
                int x = comp.get(q);
                int branches = 0;
                for (int k = 0; k < ctab[x].length; k++) {
                    if (reachesRing(ctab[x][k], x)) branches++;
                }
                if (branches >= 2) linker[x] = true;
            }
        }
        atomFlag = new int[a];
        for (int i = 0; i < a; i++) {
            boolean single = true;
            for (int k = 0; k < blist[i].length; k++) {
                if (bondOrders[blist[i][k]] != 1) single = false;
            }
            if (single) atomFlag[i] |= A_ONLYSINGLE;
            if (rings[i] > 0) atomFlag[i] |= A_RING;
            else if (linker[i]) atomFlag[i] |= A_LINKER;
            else atomFlag[i] |= A_CHAIN;
        }
    }

    /** Whether a ring atom can be reached from start without passing through 'from'. */
    private boolean reachesRing(int start, int from) {
        boolean[] seen = new boolean[a];
        seen[from] = true;
        List<Integer> q = new ArrayList<Integer>();
        q.add(start);
        seen[start] = true;
        for (int p = 0; p < q.size(); p++) {
            int x = q.get(p);
            if (rings[x] > 0) return true;
            for (int k = 0; k < ctab[x].length; k++) {
                int y = ctab[x][k];
                if (!seen[y]) {
                    seen[y] = true;
                    q.add(y);
                }
            }
        }
        return false;
    }

    /** For an acyclic molecule: the heavy atom of the smallest eccentricity. */
    private void buildChainCenter() {
        chainCenterCandidate = -1;
        if (SSSR.length > 0 || a == 0) return;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < a; i++) {
            if (anum[i] == 1 && a > 1) continue;
            int[] dist = new int[a];
            Arrays.fill(dist, -1);
            dist[i] = 0;
            int[] q = new int[a];
            int qe = 0;
            q[qe++] = i;
            int ecc = 0;
            for (int p = 0; p < qe; p++) {
                int x = q[p];
                ecc = Math.max(ecc, dist[x]);
                for (int k = 0; k < ctab[x].length; k++) {
                    int y = ctab[x][k];
                    if (dist[y] < 0) {
                        dist[y] = dist[x] + 1;
                        q[qe++] = y;
                    }
                }
            }
            if (ecc < best) {
                best = ecc;
                chainCenterCandidate = i;
            }
        }
    }

    // ------------------------------------------------------------------ Dreiding geometry

    /**
     * Sets the hybridizations, the equilibrium bond lengths and the ligand position
     * descriptors from the topology.
     */
    public void fillDreidingDescriptors() {
        hybrid = new int[a];
        for (int i = 0; i < a; i++) {
            int doubles = 0;
            boolean triple = false;
            boolean arom = false;
            for (int k = 0; k < blist[i].length; k++) {
                int t = bondOrders[blist[i][k]];
                if (t == 2) doubles++;
                if (t == 3) triple = true;
                if (t == 4) arom = true;
            }
            hybrid[i] = triple || doubles >= 2 ? 1 : doubles == 1 || arom ? 2 : 3;
        }
        blen = new double[b];
        for (int i = 0; i < b; i++) blen[i] = getBlen(bat[0][i], bat[1][i]);
        buildSSp();
    }

    /** Whether the atom is sp2 (or aromatic) by its bonds. */
    public boolean isHybSP2(int i) {
        return hybrid[i] == 2;
    }

    /** Whether the atom is sp3: it has no multiple bond. */
    public boolean isHybSP3(int i) {
        return hybrid[i] == 3;
    }

    /** Dreiding bonding radius of an atom by element and hybridization. */
    private double radius(int i) {
        int h = hybrid[i];
        switch (anum[i]) {
            case 1: return 0.33;
            case 5: return h == 3 ? 0.88 : 0.79;
            case 6: return h == 3 ? 0.77 : h == 2 ? (isAromaticAtom(i) ? 0.70 : 0.67) : 0.602;
            case 7: return h == 3 ? 0.702 : h == 2 ? (isAromaticAtom(i) ? 0.65 : 0.615) : 0.556;
            case 8: return h == 3 ? 0.66 : h == 2 ? (isAromaticAtom(i) ? 0.66 : 0.56) : 0.528;
            case 9: return 0.611;
            case 13: return 1.047;
            case 14: return 0.937;
            case 15: return 0.89;
            case 16: return 1.04;
            case 17: return 0.997;
            case 31: return 1.21;
            case 32: return 1.21;
            case 33: return 1.21;
            case 34: return 1.21;
            case 35: return 1.167;
            case 49: return 1.39;
            case 50: return 1.373;
            case 51: return 1.432;
            case 52: return 1.28;
            case 53: return 1.36;
            default: return 1.5;
        }
    }

    private boolean isAromaticAtom(int i) {
        for (int k = 0; k < blist[i].length; k++) {
            if (bondOrders[blist[i][k]] == 4) return true;
        }
        return false;
    }

    /** Equilibrium length of a bond of the two atoms: the sum of radii less 0.01. */
    public double getBlen(int i, int j) {
        return radius(i) + radius(j) - 0.01;
    }

    /**
     * Equilibrium angle i-j-k in degrees: the inner angle of the smallest ring holding the
     * three atoms in a row if the ring is small (up to 4 atoms) or planar (an sp2 centre in a
     * ring of up to 6), about 105 degrees in saturated five-membered rings, else the angle of
     * the centre's element and hybridization.
     */
    public double getBangl(int i, int j, int k) {
        int n = 0;
        for (int r = 0; r < atomToRing[j].length; r++) {
            int[] ring = SSSR[atomToRing[j][r]];
            int next = atomToRingNextP[j][r];
            int prev = atomToRingPrevP[j][r];
            if ((next == i && prev == k) || (next == k && prev == i)) {
                if (n == 0 || ring.length < n) n = ring.length;
            }
        }
        // small rings force their inner angle; planar (sp2) rings up to six members too
        if (n > 0 && (n <= 4 || (n <= 6 && hybrid[j] != 3))) return 180.0 * (n - 2) / n;
        if (n == 5) return 105.0;
        if (hybrid[j] == 1) return 180.0;
        if (hybrid[j] == 2) return 120.0;
        switch (anum[j]) {
            case 7: return 106.7;
            case 8: return 104.51;
            case 15: return 93.3;
            case 16: return 92.1;
            case 33: return 92.1;
            case 34: return 90.6;
            default: return 109.471;
        }
    }

    /**
     * Equilibrium angle i-j-k in degrees, looking only at placed atoms: if all three atoms are
     * placed, their current angle; else {@link #getBangl(int, int, int)}.
     */
    public double getBangl(int i, int j, int k, StereoCriteriaList.coordinateQuery loc) {
        if (loc != null && loc.isPlaced(i) && loc.isPlaced(j) && loc.isPlaced(k)) {
            double[] ci = loc.get(i);
            double[] cj = loc.get(j);
            double[] ck = loc.get(k);
            double[] u = {ci[0] - cj[0], ci[1] - cj[1], ci[2] - cj[2]};
            double[] v = {ck[0] - cj[0], ck[1] - cj[1], ck[2] - cj[2]};
            double lu = Math.sqrt(u[0] * u[0] + u[1] * u[1] + u[2] * u[2]);
            double lv = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
            if (lu > 0 && lv > 0) {
                double c = (u[0] * v[0] + u[1] * v[1] + u[2] * v[2]) / (lu * lv);
                return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, c))));
            }
        }
        return getBangl(i, j, k);
    }

    // ------------------------------------------------------------------ ligand positions

    /*
     * Ligand position descriptors ("SSp info"): the ligands of a centre are given directions
     * of an octahedral frame (+x -x +y -y +z -z). The descriptor of a ligand holds one bit of
     * its axis (the 1D part, bits 0-2) and two bits of the coordinate planes holding that
     * axis (the 2D part, bits 3-5). Opposite ligands share the 1D bit, ligands in a common
     * plane share a 2D bit.
     */
    private static final int[][] SLOTS = {
        {}, {0}, {0, 1}, {0, 2, 4}, {0, 1, 2, 3}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4, 5}};

    private void buildSSp() {
        ssp = new int[a][];
        for (int i = 0; i < a; i++) {
            int n = ctab[i].length;
            ssp[i] = new int[n];
            for (int k = 0; k < n; k++) {
                int slot = n < SLOTS.length ? SLOTS[n][k] : k % 6;
                int axis = slot / 2;
                // the planes holding an axis are the two that do not have it as normal
                int planes = 7 & ~(1 << axis);
                ssp[i][k] = (1 << axis) | (planes << 3);
            }
        }
    }

    /** Descriptor of the ligand's position around the centre, below {@link #getSSpUnusedBase()}. */
    public int getSSpInfo(int centre, int ligand) {
        for (int k = 0; k < ctab[centre].length; k++) {
            if (ctab[centre][k] == ligand) return ssp[centre][k];
        }
        return 0;
    }

    /** Mask of the axis (1D) part of the descriptors. */
    public int getSSp1DMask() {
        return 0x07;
    }

    /** Mask of the plane (2D) part of the descriptors. */
    public int getSSp2DMask() {
        return 0x38;
    }

    /** Lowest bit of the plane part. */
    public int getSSp2DBase() {
        return 0x08;
    }

    /** The first value above every descriptor. */
    public int getSSpUnusedBase() {
        return 0x40;
    }

    /** Number of common bits of two descriptors within the mask. */
    public int calculateOverlap(int v1, int v2, int mask) {
        return Integer.bitCount(v1 & v2 & mask);
    }

    /** Whether any bit of the mask is set in the value. */
    public static boolean isSet(int value, int mask) {
        return (value & mask) != 0;
    }

    // ------------------------------------------------------------------ topology access

    public int[] getAtomNumbers() {
        return anum;
    }

    public int[] getBAtom1() {
        return bat[0];
    }

    public int[] getBAtom2() {
        return bat[1];
    }

    public int[][] getBList() {
        return blist;
    }

    /**
     * Bond order codes of the bonds of each atom, in the order of {@link #ctab}; codes as
     * in {@link #getBondOrder(int)}.
     */
    public int[][] getBOlist() {
        int[][] r = new int[a][];
        for (int i = 0; i < a; i++) {
            r[i] = new int[blist[i].length];
            for (int k = 0; k < r[i].length; k++) r[i][k] = getBondOrder(blist[i][k]);
        }
        return r;
    }

    /** Bond order codes of all bonds; codes as in {@link #getBondOrder(int)}. */
    public int[] getBondOrders() {
        int[] r = new int[b];
        for (int i = 0; i < b; i++) r[i] = getBondOrder(i);
        return r;
    }

    /**
     * The bond order code of the builders: twice the bond order, so 2 for single, 3 for
     * aromatic, 4 for double and 6 for triple bonds.
     */
    public int getBondOrder(int bond) {
        switch (bondOrders[bond]) {
            case 2: return 4;
            case 3: return 6;
            case 4: return 3;
            default: return 2;
        }
    }

    public int[][] getCtab() {
        return ctab;
    }

    public boolean isSingle(int i, int j) {
        return bonds[i][j] >= 0 && bondOrders[bonds[i][j]] == 1;
    }

    public boolean isDouble(int i, int j) {
        return bonds[i][j] >= 0 && bondOrders[bonds[i][j]] == 2;
    }

    public int getBond(int a1, int a2) {
        return bonds[a1][a2];
    }

    // ------------------------------------------------------------------ coordinate exchange

    private double[] atomCoordinateScratch;
    private double[][] atomLocalCoordinateScratch;
    private int[] atomNumberScratch;
    private double[][] localDerivateScratch;

    /** The metric of the (3D, Euclidean) coordinates. */
    public double[] getMetric() {
        return new double[] {1, 1, 1};
    }

    public double[] getAtomCoordinateScratch() {
        if (atomCoordinateScratch == null) atomCoordinateScratch = new double[3];
        return atomCoordinateScratch;
    }

    public double[][] getAtomLocalCoordinateScratch() {
        if (atomLocalCoordinateScratch == null) atomLocalCoordinateScratch = new double[4][3];
        return atomLocalCoordinateScratch;
    }

    public int[] getAtomNumberScratch() {
        if (atomNumberScratch == null) atomNumberScratch = new int[4];
        return atomNumberScratch;
    }

    public double[][] getLocalDerivateScratch() {
        if (localDerivateScratch == null) localDerivateScratch = new double[4][3];
        return localDerivateScratch;
    }

    public void askCoordinates(int atom) {
        askCoordinates(atom, getAtomCoordinateScratch());
    }

    public void askCoordinates(int atom, double[] v) {
        for (int k = 0; k < v.length; k++) v[k] = k < coord[atom].length ? coord[atom][k] : 0;
    }

    public void setCoordinates(int atom) {
        double[] s = getAtomCoordinateScratch();
        for (int k = 0; k < 3 && k < coord[atom].length; k++) coord[atom][k] = s[k];
    }

    /** The coordinates themselves are the local ones in 3D. */
    public void askLocalCoordinates(int pack) {
        int[] an = getAtomNumberScratch();
        double[][] l = getAtomLocalCoordinateScratch();
        for (int t = 0; t < pack && t < l.length; t++) askCoordinates(an[t], l[t]);
    }

    /** Nothing to map back: the local coordinates are the coordinates. */
    public void derivateUpdatedNotification() {
    }

    /** A copy of the molecule with the current coordinates. */
    public Molecule getOriginalMolCopy() {
        Molecule m = original.cloneMolecule();
        for (int i = 0; i < a; i++) m.getAtom(i).setXYZ(coord[i][0], coord[i][1], coord[i][2]);
        return m;
    }

    /** The molecule with the coordinates of the given array form. */
    public static Molecule constructMolecule(myMolecule m) {
        return m.getOriginalMolCopy();
    }

    // ------------------------------------------------------------------ force fields

    /** The default force field, built for the molecule with its current coordinates. */
    public ForceField getForceField(CleanSettings cs) {
        ForceField ff = DefaultForceField.getDefaultForceField();
        if (ff == null) ff = new beldetia.marvin.modelling.mm.Dreiding();
        ff.init(getOriginalMolCopy());
        return ff;
    }

    /**
     * The MMFF94 force field of the molecule.
     * @throws MMFF94Exception if the molecule cannot be typed: the default force field
     * choice must be MMFF94 and it must yield a force field
     */
    public ForceField getMMFF() throws MMFF94Exception {
        ForceField ff = DefaultForceField.getDefaultForceFieldType() == DefaultForceField.FORCEFIELD_MMFF94
            ? DefaultForceField.getDefaultForceField() : null;
        if (ff == null) throw new MMFF94Exception("No MMFF94 force field for this molecule.");
        ff.init(getOriginalMolCopy());
        return ff;
    }

    // ------------------------------------------------------------------ debug output

    private debugPrintout out() {
        return debug != null ? debug : CleanArgs.getDebug();
    }

    /** The molecule in MDL molfile form with the given coordinates. */
    private String toMolfile(String title, double[][] c) {
        return Printouts.molfile(original, null, c, title);
    }

    /**
     * Shows a molecule in the debug log.
     * @param m the molecule
     * @param d the log
     * @param c coordinates to show, or null for the molecule's own
     * @param button the button label
     * @param title the title of the viewer
     * @param name base name of the structure file, or null for a new one
     */
    public void writeMoleculeApplet(Molecule m, debugPrintout d, double[][] c, String button,
                                    String title, String name) {
        if (d == null || !d.getWillPrint()) return;
        String f = Printouts.storeStructure(Printouts.molfile(m, null, c, title), name, ".mol");
        Printouts.placeApplet(new String[] {f}, title, null, null, 1, button, d);
    }

    /** Shows the molecule with its current coordinates in the debug log. */
    public void placeApplet(String title) {
        place3DApplet(title, coord);
    }

    /** Shows the molecule in the debug log, with a note. */
    public void placeApplet(String title, String note) {
        placeApplets(title, new String[] {note});
    }

    /** Shows the molecule in the debug log once for each note. */
    public void placeApplets(String title, String[] notes) {
        placeApplets(title, notes, null);
    }

    /** Shows the molecule in the debug log once for each note, with the given labels. */
    public void placeApplets(String title, String[] notes, String[] labels) {
        debugPrintout d = out();
        if (d == null || !d.getWillPrint()) return;
        String[] files = new String[notes.length];
        String f = Printouts.storeStructure(toMolfile(title, coord), null, ".mol");
        Arrays.fill(files, f);
        Printouts.placeApplet(files, title, notes, labels, files.length, "Show molecule", d);
    }

    /** Shows the molecule in the debug log with the given coordinates. */
    public void place3DApplet(String title, double[][] c) {
        place3DApplets(title, new double[][][] {c}, null, null);
    }

    /** Shows the molecule once for each coordinate set. */
    public void place3DApplets(String title, double[][][] c, String[] notes) {
        place3DApplets(title, c, notes, null);
    }

    /** Shows the molecule once for each coordinate set, with notes and labels. */
    public void place3DApplets(String title, double[][][] c, String[] notes, String[] labels) {
        debugPrintout d = out();
        if (d == null || !d.getWillPrint()) return;
        String[] files = new String[c.length];
        for (int i = 0; i < c.length; i++) {
            files[i] = Printouts.storeStructure(toMolfile(title + " " + i, c[i]), null, ".mol");
        }
        Printouts.placeApplet(files, title, notes, labels, files.length, "Show conformers", d);
    }

    /** Prints the tables of the molecule into the debug log. */
    public void printout(debugPrintout d) {
        if (d == null || !d.getWillPrint()) return;
        d.println("Atoms: " + a + " bonds: " + b + " rings: " + SSSR.length
            + " chain centre: " + chainCenterCandidate);
        d.Tstart();
        d.Trow();
        d.TprintBC("#");
        d.TprintBC("Z");
        d.TprintBC("flag");
        d.TprintBC("grinv");
        d.TprintBC("rings");
        d.TprintBC("neighbours");
        d.TprintBC("coordinates");
        for (int i = 0; i < a; i++) {
            d.Trow();
            d.TprintC("" + i);
            d.TprintC("" + anum[i]);
            d.TprintC(Integer.toHexString(atomFlag[i]));
            d.TprintC("" + grinv[i]);
            d.TprintC(Arrays.toString(atomToRing[i]));
            d.TprintC(Arrays.toString(ctab[i]));
            d.Tprint(debugPrintout.formatNumber(coord[i][0]) + " "
                + debugPrintout.formatNumber(coord[i][1]) + " "
                + (coord[i].length > 2 ? debugPrintout.formatNumber(coord[i][2]) : ""));
        }
        d.Tstop();
        d.Tstart();
        d.Trow();
        d.TprintBC("bond");
        d.TprintBC("atoms");
        d.TprintBC("desc");
        d.TprintBC("length");
        for (int i = 0; i < b; i++) {
            d.Trow();
            d.TprintC("" + i);
            d.TprintC(bat[0][i] + "-" + bat[1][i]);
            d.TprintC(Integer.toHexString(bdesc[i]));
            d.TprintC(debugPrintout.formatNumber(blen[i]));
        }
        d.Tstop();
    }
}
