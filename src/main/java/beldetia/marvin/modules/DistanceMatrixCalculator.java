/*
 * Derives target squared distances between atom pairs of a molecule from ideal geometry, storing
 * each with a type code in distM, and settles missing stereo parities along the way.
 * assignHybridizationStates labels atoms sp, sp2 or sp3 (codes 2, 3, 4) from their bond types.
 * getInitialCisPairs collects neighbour pairs that sit cis across non-single bonds. distanceMatrix
 * then fills distM in a fixed order: bonds, ring angles, per-atom angles, then dihedrals, because
 * setMetridM builds each angle and dihedral distance from 1-2 and 1-3 values already stored.
 * chkParity reads the static workMolecule clone that distanceMatrix sets.
 */
package beldetia.marvin.modules;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.SelectionMolecule;
import beldetia.util.BondTable;

import java.util.BitSet;

public class DistanceMatrixCalculator {
    /**
     * Ideal bond angles in radians; TETRAHEDRAL is about 109.47 degrees, and the bipyramidal and
     * octahedral sets are the angles between axial and equatorial positions.
     */
    static final double LINEAR = Math.PI;
    static final double TRIGONAL = 2 * Math.PI / 3;
    static final double TETRAHEDRAL = 1.9106119;
    static final double TRIGONAL_BIPYRAMIDAL_1 = Math.PI / 2;
    static final double TRIGONAL_BIPYRAMIDAL_2 = 2 * Math.PI / 3;
    static final double TRIGONAL_BIPYRAMIDAL_3 = Math.PI;
    static final double OCTAHEDRAL_1 = Math.PI / 2;
    static final double OCTAHEDRAL_2 = Math.PI;
    /**
     * Bond type codes as getType returns them in this class: 1 to 3 are bond orders and 4 is
     * aromatic; the ring walk in distanceMatrix counts 4, 6 and 7 as aromatic.
     */
    static final int AROMATIC = 4;
    static final int SINGLE_OR_AROMATIC = 6;
    static final int DOUBLE_OR_AROMATIC = 7;
    static final int SINGLE_OR_DOUBLE = 5;
    static final int SINGLE = 1;
    static final int DOUBLE = 2;
    static final int TRIPLE = 3;
    /**
     * Stereo codes; getInitialCisPairs compares getStereo2 against 128.
     */
    static final int CIS = 128;
    static final int TRANS = 64;
    /**
     * Parity codes kept in the low three bits of atom flags (mask 7); 4 also marks a parity that
     * chkParity could not determine.
     */
    static final int PARITY_EVEN = 2;
    static final int PARITY_ODD = 1;
    static final int PARITY_MASK = 7;
    static final int PARITY_UNSPEC = 4;
    /**
     * Type codes stored in distM[1] beside each value; 0 means unset, and under write modes 1 and
     * 2 a stored lower code is not replaced by a higher one.
     */
    static final int BOND_TYPE = 1;
    static final int BOND_ANGLE_TYPE = 2;
    static final int PLANAR_DIHEDRAL_TYPE = 3;
    static final int DIHEDRAL_TYPE = 4;
    /**
     * Write modes for setMetridM's type argument: 1 replaces only a strictly higher stored type, 2
     * also replaces an equal type, and 3 always writes.
     */
    static final int CONDITIONAL = 1;
    static final int OVERWRITESAME = 2;
    static final int UNCONDITIONAL = 3;
    static final double PI = Math.PI;
    /**
     * Aromatized clone made by distanceMatrix and shared by all calls; chkParity looks atoms up in
     * it, so chkParity needs distanceMatrix to have set it first.
     */
    static SelectionMolecule workMolecule = null;
    debugPrintout debug;

    /**
     * Converts radians to degrees for debug output; for example, 2π/3 gives 120.
     */
    public static double myToDegrees(double rad) {
        return rad * 180.0 / PI;
    }

    /**
     * Gives code 2 (sp), 3 (sp2) or 4 (sp3) to atoms whose state is still 0, in two passes: bonds
     * first, then atoms. Each assignment only fills a 0, so the first bond seen wins; an atom
     * reached first through an aromatic bond stays 3 even if a later bond is triple. States set
     * earlier by the caller are kept. Always returns true.
     */
    public static boolean assignHybridizationStates(SelectionMolecule mol) {
        int j;
        int b = mol.getBondCount();
        int a = mol.getAtomCount();
        int[][] ctab = mol.getCtab();

        for (j = 0; j < b; j++) {
            MolBond bt = mol.getBond(j);
            if (bt.getType() == 4) { // All bonds to atoms in aromatic rings have SP2
                MolAtom xa = bt.getAtom1();
                MolAtom ya = bt.getAtom2();
                if (xa.getHybridizationState() == 0) xa.setHybridizationState(3);
                if (ya.getHybridizationState() == 0) ya.setHybridizationState(3);
            }
            if (bt.getType() == 3) { // All bonds to atoms that have a triple bond have SP
                MolAtom xa = bt.getAtom1();
                MolAtom ya = bt.getAtom2();
                if (xa.getHybridizationState() == 0) xa.setHybridizationState(2);
                if (ya.getHybridizationState() == 0) ya.setHybridizationState(2);
            }
            if (bt.getType() == 2) { // All bonds to atoms that have a double don't have SP3
                MolAtom xa = bt.getAtom1();
                MolAtom ya = bt.getAtom2();
                if (xa.getHybridizationState() == 0) {
                    // A cumulated centre, such as the middle carbon of C=C=C, has exactly two
                    // double bonds and is linear, so it gets 2.
                    if (has2doubleBond(xa)) {
                        xa.setHybridizationState(2);
                    }
                    else {
                        xa.setHybridizationState(3);
                    }
                }
                if (ya.getHybridizationState() == 0) {
                    if (has2doubleBond(ya)) {
                        ya.setHybridizationState(2);    // >C=C=O has to be SP!
                    }
                    else {
                        ya.setHybridizationState(3);
                    }
                }
            }
        }
        // Second pass: an sp atom with more than two neighbours cannot be linear, so it is changed
        // to sp3, and any atom still unassigned defaults to sp3.
        for (j = 0; j < a; j++) {
            MolAtom xa = mol.getAtom(j);
            if (xa.getHybridizationState() == 2 && ctab[j].length > 2) {
                xa.setHybridizationState(4);
            }
            if (xa.getHybridizationState() == 0) {
                xa.setHybridizationState(4);
            }
        }
        return true;
    }

    /**
     * Counts the atom's bonds of type 2 and is true only for exactly two, so an atom with three
     * double bonds gives false.
     */
    public static boolean has2doubleBond(MolAtom ma) {
        int i;
        int multB = 0;
        for (i = 0; i < ma.getBondCount(); i++) {
            if (ma.getBond(i).getType() == 2) {
                multB++;
            }
        }
        return multB == 2;
    }

    /**
     * Writes each atom's even (2) or odd (1) parity from sub into its flags under mask 7; atoms
     * with any other parity keep their flags. debug may be null here.
     */
    public static void parityToAtomFlags(SelectionMolecule sub, debugPrintout debug) {
        int i;
        if (debug != null) {
            debug.incLevel("Set parity infos.");
        }
        for (i = 0; i < sub.getAtomCount(); i++) {
            if (sub.getParity(i) == 2) {
                sub.getAtom(i).setFlags(2, 7);
                if (debug != null) {
                    debug.println("Parity info: " + i + " EVEN");
                }
            }
            else if (sub.getParity(i) == 1) {
                if (debug != null) {
                    debug.println("Parity info: " + i + " ODD");
                }
                sub.getAtom(i).setFlags(1, 7);
            }
            else if (debug != null) {
                debug.println("Parity info: " + i + " " + sub.getParity(i));
            }
        }
    }
    /**
     * Returns one BitSet per atom, set symmetrically: allCisPairs[p] has q set when p and q are
     * neighbours on opposite ends of a non-single bond and getStereo2 reports them cis. Single
     * bonds are skipped. debug must not be null.
     */
    public static BitSet[] getInitialCisPairs(SelectionMolecule mol, debugPrintout debug) {
        debug.incLevel("Get C/T info");
        int a = mol.getAtomCount();
        int b = mol.getBondCount();
        int[][] ctab = mol.getCtab();
        int i;
        debug.println("Initialize BitSet array");
        BitSet[] allCisPairs = new BitSet[a];
        for (i = 0; i < a; i++) {
            allCisPairs[i] = new BitSet(a);
        }
        debug.println("Walk through bonds");
        for (i = 0; i < b; i++) {
            int x = mol.indexOf(mol.getBond(i).getAtom1());
            int y = mol.indexOf(mol.getBond(i).getAtom2());
            if (mol.getBond(i).getType() != 1) {
                for (int j = 0; j < ctab[x].length; j++) {
                    int xe = ctab[x][j];
                    for (int k = 0; k < ctab[y].length; k++) {
                        int ye = ctab[y][k];
                        // The bond partners appear in each other's ctab rows, so they are skipped
                        // and only real substituents form the four-atom chain.
                        if (!(xe == y || ye == x)) {
                            if (mol.getStereo2(xe, x, y, ye) == 128) {
                                debug.println(xe + "-" + x + "-" + y + "-" + ye + ": CIS");
                                allCisPairs[xe].set(ye);
                                allCisPairs[ye].set(xe);
                            }
                        }
                    }
                }
            }
        }
        debug.decLevel();
        return allCisPairs;
    }

    /**
     * Fills distM for sub's atoms and fills longCyclic, which needs one slot per atom. distM[0]
     * and distM[1] must be packed upper triangles, where row x holds at least atomCount-x-1
     * entries. allCisPairs comes from getInitialCisPairs. The work runs on an aromatized clone,
     * and at the end atom flags, including parities chosen here, are copied back to sub by index.
     */
    public static void distanceMatrix(double[][][] distM, BitSet[] allCisPairs, BitSet[] longCyclic, SelectionMolecule sub, debugPrintout debug) {
        workMolecule = (SelectionMolecule)sub.clone();
        workMolecule.aromatize(true);
        int i;
        int a = workMolecule.getAtomCount();
        int b = workMolecule.getBondCount();
        int[][] bytab = new int[a][];
        int[][] ctab = workMolecule.getCtab();
        BondTable.createBondTable(a);
        workMolecule.getBondTable();
        debug.println("<CENTER><B>Bond lengths</B></CENTER>");
        BitSet validBonds = new BitSet(b);
        // Stage 1: each bond stores its desired length squared as type 1. A bond is marked valid,
        // which later holds it planar, when it is not single or when it joins two sp2 atoms, such
        // as the central single bond of a conjugated diene.
        for (i = 0; i < b; i++) {
            double d = workMolecule.getDesiredLength(workMolecule.getBond(i));
            int[] xy = new int[]{workMolecule.indexOf(workMolecule.getBond(i).getAtom1()), workMolecule.indexOf(workMolecule.getBond(i).getAtom2())};
            debug.println(xy[0] + "-" + xy[1] + " (" + workMolecule.getBond(i).getType() + "): " + d);
            setMetridM(distM, xy, d, 1, 1, debug);
            boolean bothSp2 = workMolecule.getAtom(xy[0]).getHybridizationState() == 3 && workMolecule.getAtom(xy[1]).getHybridizationState() == 3;
            if (workMolecule.getBond(i).getType() != 1 || bothSp2) {
                validBonds.set(i);
            }
        }
        debug.println("<CENTER><B>Walk through the rings</B></CENTER>");
        // shortCyclicPairs marks atoms three steps apart around rings of 4 to 8 atoms, and later
        // also cis pairs across double bonds; the dihedral search pulls these pairs together.
        // longSomething records the same three-step pairs for rings of 9 or more atoms.
        BitSet[] shortCyclicPairs = new BitSet[a];
        for (i = 0; i < a; i++) {
            shortCyclicPairs[i] = new BitSet(a);
        }
        BitSet[] longSomething = new BitSet[a];
        for (i = 0; i < a; i++) {
            longSomething[i] = new BitSet(a);
        }
        BitSet onRings = new BitSet(b);
        int[][] rings = workMolecule.getSSSR();
        // A symmetric atom-pair lookup of bonds, used to turn each SSSR ring (given as atom
        // indices) into its bonds; bRings[q][p] joins ring atoms p and p+1, wrapping from the last
        // atom back to the first.
        MolBond[][] bondTable = new MolBond[workMolecule.getAtomCount()][workMolecule.getAtomCount()];
        int q;
        for (q = 0; q < workMolecule.getBondCount(); q++) {
            MolBond bond = workMolecule.getBond(q);
            bondTable[workMolecule.indexOf(bond.getAtom1())][workMolecule.indexOf(bond.getAtom2())] = bond;
            bondTable[workMolecule.indexOf(bond.getAtom2())][workMolecule.indexOf(bond.getAtom1())] = bond;
        }
        MolBond[][] bRings = new MolBond[rings.length][0];
        for (q = 0; q < bRings.length; q++) {
            bRings[q] = new MolBond[rings[q].length];
            for (int p = 0; p < bRings[q].length; p++) {
                bRings[q][p] = bondTable[rings[q][p]][rings[q][(p + 1) % bRings[q].length]];
            }
        }
        // Stage 2, per ring: decide whether every ring bond is aromatic-like (types 4, 6, 7) and
        // record the three-step atom pairs.
        for (q = 0; q < rings.length; q++) {
            i = rings[q].length;
            boolean kArom = true;
            int k;
            for (k = 0; k < i; k++) {
                kArom = kArom && (bRings[q][k].getType() == 4 || bRings[q][k].getType() == 6 || bRings[q][k].getType() == 7);
                // In a 6-ring, positions k and k+3 are opposite corners; in a 5-ring, k+3 wraps
                // round to two steps back.
                if (i > 3 && i < 9) {
                    int xToSave = rings[q][k];
                    int yToSave = rings[q][(k + 3) % i];
                    shortCyclicPairs[xToSave].set(yToSave);
                    shortCyclicPairs[yToSave].set(xToSave);
                } 
                if (i >= 9) {
                    int xToSave = rings[q][k];
                    int yToSave = rings[q][(k + 3) % i];
                    longSomething[xToSave].set(yToSave);
                    longSomething[yToSave].set(xToSave);
                }
            }
            // Aromatic rings and 3- or 4-membered rings are forced to a regular polygon. The
            // interior angle π - 2π/i is 120 degrees for i = 6, 90 for i = 4 and 60 for i = 3.
            // Their bonds become valid, and the angles are written as type 2 with mode 2, so the
            // later atom pass, which uses mode 1, cannot replace them.
            if (kArom || i < 5) {
                double d = Math.PI - (2.0D * Math.PI / i);
                for (k = 0; k < i; k++) {
                    validBonds.set(workMolecule.indexOf(bRings[q][k]));
                    if (kArom || i < 5) {
                        int[] xyz = new int[]{rings[q][(k + i - 1) % i], rings[q][k], rings[q][(k + 1) % i]};
                        debug.println(xyz[0] + "-" + xyz[1] + "-" + xyz[2] + ": " + myToDegrees(d));
                        setMetridM(distM, xyz, d, 2, 2, debug);
                    }
                }
            }
            String xx;
            if (kArom) {
                xx = q + " Ar ";
            }
            else {
                xx = q + "    ";
            }
            for (k = 0; k < i; k++) {
                xx = xx + " - " + rings[q][k] + " (" + bRings[q][k].getType() + ")";
            }
            debug.println(xx);
            // onRings marks ring bonds, which get different dihedral handling in stage 4.
            for (k = 0; k < i; k++) {
                onRings.set(workMolecule.indexOf(bRings[q][k]));
            }
        }
        debug.println("<CENTER><B>Walk through atoms to assign angles</B></CENTER>");
        // Stage 3: give every pair of neighbours around each atom a bond angle. It starts from the
        // hybridization angle, falls back to 90 degrees when the state has no angle, and uses 90
        // degrees as the base for five or six neighbours.
        for (i = 0; i < a; i++) {
            debug.println("<B>Atom: " + i + "</B>");
            int[] xyz = new int[]{0, i, 0};
            double d = getAngleFromHybridization(workMolecule.getAtom(i).getHybridizationState());
            int k;
            if (d == 0.0D) {
                debug.println("Default angle not found for center " + i);
                d = 1.5707963267948966D;
            }
            if (ctab[i].length == 5 || ctab[i].length == 6) {
                d = 1.5707963267948966D;
            }
            // Any neighbour pair that already has a stored value counts as fixed, and
            // getValueFromMetrids recovers its angle from distM. Example: one aromatic 5-ring
            // angle of 108 degrees leaves (360 - 108) / 2 = 126 degrees for each of the other two
            // angles.
            if (workMolecule.getAtom(i).getHybridizationState() == 3) {
                if (ctab[i].length == 3) {
                    // share the remaining full turn among the angles not fixed yet
                    double angleSum = 6.283185307179586D;
                    int cnt = 3;
                    for (k = 0; k < ctab[i].length; k++) {
                        xyz[0] = ctab[i][k];
                        for (int l = 0; l < k; l++) {
                            xyz[2] = ctab[i][l];
                            if (getTypeM(distM, xyz[0], xyz[2]) > 0.0D) {
                                double x = getValueFromMetrids(distM, xyz, 3, 2);
                                --cnt;
                                angleSum -= x;
                            }
                        }
                    }
                    d = angleSum / cnt;
                }
            }
            // Up to four neighbours: every pair gets the same angle with mode 1, so ring angles
            // (type 2) survive and only unset pairs or dihedral-typed pairs (3, 4) are written.
            if (ctab[i].length <= 4) {
                for (k = 0; k < ctab[i].length; k++) {
                    xyz[0] = ctab[i][k];
                    for (int l = 0; l < k; l++) {
                        xyz[2] = ctab[i][l];
                        debug.println(xyz[0] + "-" + xyz[1] + "-" + xyz[2] + ": " + workMolecule.getAtom(i).getHybridizationState() + " " + myToDegrees(d));
                        setMetridM(distM, xyz, d, 2, 1, debug);
                    }
                }
            }
            else {
                // Five or more neighbours need an angle for each pair, chosen from the neighbours'
                // positions in the ctab row.
                for (k = 0; k < ctab[i].length; k++) {
                    xyz[0] = ctab[i][k];
                    for (int l = 0; l < k; l++) {
                        boolean yytoThree = false;
                        // Octahedral: neighbours k and k-3 count as trans and are left unset, and
                        // all other pairs get 90 degrees.
                        if (ctab[i].length == 6) {
                            yytoThree = l + 3 == k;
                            d = 1.5707963267948966D;
                        }
                        // Trigonal bipyramid: neighbours 0 and 1 are treated as axial (180 degrees
                        // apart), pairs among neighbours 2 to 4 as equatorial (120 degrees), and
                        // mixed pairs get 90 degrees.
                        if (ctab[i].length == 5) {
                            if (l + k == 1) {
                                d = Math.PI;
                            }
                            else if (l > 1) {
                                d = 2.0943951023931953D;
                            }
                            else {
                                d = 1.5707963267948966D;
                            }
                        }
                        double degAsRad;
                        // More than six neighbours: each one is placed on a unit vector at azimuth
                        // 2πk/n, alternately 30 degrees above and below the equator. The angle is
                        // the arccosine of the dot product, clamped against rounding. Example n =
                        // 8, k = 1, l = 0: cosine 0.75·cos45° - 0.25 ≈ 0.28, which is about 73.7
                        // degrees.
                        if (ctab[i].length > 6) {
                            degAsRad = 0.5235987755982988D;
                            double yfix = (double)k / (double)ctab[i].length * 2.0D * 3.141592653589793D;
                            double xIn = Math.sin(yfix) * Math.cos(degAsRad);
                            double yIn = Math.cos(yfix) * Math.cos(degAsRad);
                            double zIn = (k % 2 == 0 ? 1.0D : -1.0D) * Math.sin(degAsRad);
                            yfix = (double)l / (double)ctab[i].length * 2.0D * 3.141592653589793D;
                            double xEx = Math.sin(yfix) * Math.cos(degAsRad);
                            double yEx = Math.cos(yfix) * Math.cos(degAsRad);
                            double zEx = (l % 2 == 0 ? 1.0D : -1.0D) * Math.sin(degAsRad);
                            double cosY = xIn * xEx + zIn * zEx + yIn * yEx;
                            if (cosY > 1.0D) {
                                cosY = 1.0D;
                            }
                            if (cosY < -1.0D) {
                                cosY = -1.0D;
                            }
                            d = Math.acos(cosY);
                        }
                        if (!yytoThree) {
                            xyz[2] = ctab[i][l];
                            debug.println(xyz[0] + "-" + xyz[1] + "-" + xyz[2] + ": " + workMolecule.getAtom(i).getHybridizationState() + " " + myToDegrees(d));
                            setMetridM(distM, xyz, d, 2, 1, debug);
                        }
                        else {
                            debug.println(k + " " + l + " ignored ");
                        }
                    }
                }
            }
        }
        debug.println("<CENTER><B>Walk through the bonds (dihedrals)</B></CENTER>");
        // Stage 4: for each bond, choose how the substituents on its two ends are turned about it,
        // and store the resulting 1-4 distances.
        for (i = 0; i < b; i++) {
            int k;
            debug.println("<B>Bond " + i + "</B>");
            int[] zxcv = new int[]{0, workMolecule.indexOf(workMolecule.getBond(i).getAtom1()), workMolecule.indexOf(workMolecule.getBond(i).getAtom2()), 0};
            // bn1 and bn2 count the substituent slots on each end: 1 for sp, 2 for sp2 and 3 for
            // sp3, or more if the atom has more other neighbours. Example: an sp3 carbon bonded
            // only to the bond partner and one other atom has bn 3, made of one real slot and two
            // empty ones.
            int bn1 = Math.max(getPeriodFromHybridization(workMolecule.getAtom(zxcv[1]).getHybridizationState()), ctab[zxcv[1]].length - 1);
            int bn2 = Math.max(getPeriodFromHybridization(workMolecule.getAtom(zxcv[2]).getHybridizationState()), ctab[zxcv[2]].length - 1);
            // Both ends need at least one other neighbour and a nonzero slot count, and ends with
            // four or more slots are skipped.
            if (bn1 * bn2 * (ctab[zxcv[1]].length - 1) * (ctab[zxcv[2]].length - 1) > 0 && bn1 < 4 && bn2 < 4) {
                debug.println("Dihedrals are processed for bond:" + zxcv[1] + "(" + bn1 + "," + (ctab[zxcv[1]].length - 1) + ")-" + zxcv[2] + "(" + bn2 + "," + (ctab[zxcv[2]].length - 1) + ")");
                int[] from = new int[bn1];
                int[] to = new int[bn2];
                int cnt = 0;
                // from and to list the real neighbours other than the bond partner, padded with -1
                // up to the slot count; -1 marks an empty slot in every later loop.
                for (k = 0; k < ctab[zxcv[1]].length; k++) {
                    if (ctab[zxcv[1]][k] != zxcv[2]) {
                        from[cnt] = ctab[zxcv[1]][k];
                        ++cnt;
                    }
                }
                for (k = ctab[zxcv[1]].length - 1; k < bn1; k++) {
                    from[k] = -1;
                }
                int cnt2 = 0;
                for (int l = 0; l < ctab[zxcv[2]].length; l++) {
                    if (ctab[zxcv[2]][l] != zxcv[1]) {
                        to[cnt2] = ctab[zxcv[2]][l];
                        ++cnt2;
                    }
                }
                for (k = ctab[zxcv[2]].length - 1; k < bn2; k++) {
                    to[k] = -1;
                }
                // Across a multiple bond, cis substituent pairs from getInitialCisPairs make the
                // bond valid and are treated like ring pairs, so the rotation search pulls them
                // close.
                if (workMolecule.getBond(i).getType() != 1) {
                    for (k = 0; k < ctab[zxcv[1]].length - 1; k++) {
                        for (int l = 0; l < ctab[zxcv[2]].length - 1; l++) {
                            if (allCisPairs[from[k]].get(to[l])) {
                                validBonds.set(i);
                                debug.println(from[k] + "-" + zxcv[1] + "-" + zxcv[2] + "-" + to[l] + ": CIS");
                                shortCyclicPairs[from[k]].set(to[l]);
                                shortCyclicPairs[to[l]].set(from[k]);
                            }
                        }
                    }
                    debug.println("Higher order bond:" + zxcv[1] + "(" + bn1 + "," + (ctab[zxcv[1]].length - 1) + ")-" + zxcv[2] + "(" + bn2 + "," + (ctab[zxcv[2]].length - 1) + ")");
                }
                // The default scan has 12 rotation steps of 30 degrees. With equal slot counts the
                // scan uses bn steps instead. A bond that is not valid then starts the second end
                // half a pitch off (staggered: 60 degrees for two sp3 ends), and its distances are
                // stored as type 4 rather than planar type 3.
                int rotStep = 12;
                double start = 0.0D;
                int defType = 3;
                // Slots on each end are spread evenly around the bond axis; for bn 3 they sit at
                // 0, 120 and 240 degrees.
                double pitch1 = 6.283185307179586D / bn1;
                double[] angles1 = new double[bn1];
                for (k = 0; k < bn1; k++) {
                    angles1[k] = k * pitch1;
                }
                double pitch2 = 6.283185307179586D / bn2;
                if (bn1 == bn2) {
                    rotStep = bn2;
                    if (!validBonds.get(i)) {
                        start = pitch2 / 2.0D;
                    }
                }
                if (!validBonds.get(i)) {
                    defType = 4;
                }
                double[] angles2 = new double[bn2];
                for (k = 0; k < bn2; k++) {
                    angles2[k] = start + k * pitch2;
                }
                // enumerate the orderings of the neighbours on both ends
                int[] myIdx1 = new int[bn1];
                // myIdx1 holds the current ordering of from-slots by position, and aiq counts how
                // many choices each position has tried. Each new position skips indices already
                // used by earlier positions. The walk backtracks when a position runs out of
                // choices or holds an empty slot. The outer loop ends once position 0 points at an
                // empty slot or has tried more than bn1 choices.
                int[] aiq = new int[bn1];
                int n1s = 0;
                boolean firstRound = true;
                // parSet records whether an end already carries an even or odd parity; if it does,
                // only orderings that match it are scored.
                boolean parSet1 = getParity(workMolecule.getAtom(zxcv[1])) == 2 || getParity(workMolecule.getAtom(zxcv[1])) == 1;
                int storedParity1 = 4;
                boolean parSet2 = getParity(workMolecule.getAtom(zxcv[2])) == 2 || getParity(workMolecule.getAtom(zxcv[2])) == 1;
                int storedParity2 = 4;
                // bestForkRot is the lowest score so far across all orderings and rotations of
                // this bond; firstRound makes the first scored rotation the starting best.
                double bestForkRot = 0.0D;
                while (aiq[0] <= bn1 && from[myIdx1[0]] >= 0) {
                    for (k = 0; k < n1s; k++) {
                        if (myIdx1[k] == myIdx1[n1s]) {
                            ++myIdx1[n1s];
                            k = -1;
                        }
                    }
                    ++aiq[n1s];
                    ++n1s;
                    // The first end's ordering is complete, so the second end's orderings are
                    // enumerated the same way.
                    if (n1s == bn1) {
                        int[] myIdx2 = new int[bn2];
                        int[] aiq2 = new int[bn2];
                        int n2s = 0;
                        while (aiq2[0] <= bn2 && to[myIdx2[0]] >= 0) {
                            for (k = 0; k < n2s; k++) {
                                if (myIdx2[k] == myIdx2[n2s]) {
                                    ++myIdx2[n2s];
                                    k = -1;
                                }
                            }
                            ++aiq2[n2s];
                            ++n2s;
                            if (n2s == bn2) {
                                debug.startPrint();
                                for (k = 0; k < bn1; k++) {
                                    debug.print(" " + from[myIdx1[k]]);
                                }
                                debug.print(" -");
                                for (k = 0; k < bn2; k++) {
                                    debug.print(" " + to[myIdx2[k]]);
                                }
                                debug.println();
                                boolean disopen = true;
                                // Only three-slot ends carry a parity; chkParity turns the current
                                // ordering plus the bond partner into a parity to compare against.
                                if (bn1 == 3) {
                                    disopen = !parSet1 || getParity(workMolecule.getAtom(zxcv[1])) == chkParity(false, zxcv[2], myIdx1, from);
                                }
                                if (disopen && bn2 == 3) {
                                    disopen = !parSet2 || getParity(workMolecule.getAtom(zxcv[2])) == chkParity(true, zxcv[1], myIdx2, to);
                                }
                                debug.print(" Parity check: " + zxcv[1] + ":" + getParity(workMolecule.getAtom(zxcv[1])) + "-" + chkParity(false, zxcv[2], myIdx1, from));
                                debug.println(" | " + zxcv[2] + ":" + getParity(workMolecule.getAtom(zxcv[2])) + "-" + chkParity(true, zxcv[1], myIdx2, to));
                                if (disopen) {
                                    // From here pitch2 is the rotation step; angles2 already holds
                                    // the slot angles.
                                    pitch2 = 6.283185307179586D / rotStep;
                                    double bestRot = 0.0D;
                                    // Each rotation is scored over every pair of real
                                    // substituents, using the 1-4 squared distance from the stored
                                    // lengths and angles. Ordinary pairs subtract it, which
                                    // favours far-apart substituents. Ring or cis pairs, and a
                                    // substituent shared by both ends as in a 3-ring, add ten
                                    // times it, which favours close ones. The lowest score wins.
                                    for (int l = 0; l < rotStep; l++) {
                                        double deltaErg = 0.0D;
                                        int p;
                                        for (p = 0; p < bn1; p++) {
                                            int fromAtom = from[myIdx1[p]];
                                            for (int q1 = 0; q1 < bn2; q1++) {
                                                int toAtom = to[myIdx2[q1]];
                                                if (fromAtom >= 0 && toAtom >= 0) {
                                                    zxcv[0] = fromAtom;
                                                    zxcv[3] = toAtom;
                                                    double dCalc = 0.0D;
                                                    if (onRings.get(i)) {
                                                        dCalc = getDihedralMetrid(distM, zxcv, angles1[p] - (angles2[q1] + l * pitch2));
                                                    }
                                                    else {
                                                        dCalc = getDihedralMetrid(distM, zxcv, angles1[p] - (angles2[q1] + l * pitch2));
                                                    }
                                                    if (!shortCyclicPairs[fromAtom].get(toAtom) && zxcv[0] != zxcv[3]) {
                                                        deltaErg -= dCalc;
                                                    }
                                                    else {
                                                        deltaErg += 10.0D * dCalc;
                                                    }
                                                }
                                            }
                                        }
                                        // Each new best records the parities of this ordering and
                                        // writes its dihedral distances, subject to setMetridM's
                                        // write rules.
                                        if (firstRound || deltaErg < bestForkRot) {
                                            firstRound = false;
                                            bestForkRot = deltaErg;
                                            bestRot = l * pitch2;
                                            if (bn1 == 3) {
                                                storedParity1 = chkParity(false, zxcv[2], myIdx1, from);
                                            }
                                            if (bn2 == 3) {
                                                storedParity2 = chkParity(true, zxcv[1], myIdx2, to);
                                            }
                                            // For a bond off rings, only the first real
                                            // substituent pair of the ordering is written, because
                                            // bedBug turns true after it. For a ring bond every
                                            // pair is visited, but only three-step ring pairs or
                                            // cis pairs are written, as type 3.
                                            boolean bedBug = false;
                                            for (p = 0; p < bn1; p++) {
                                                int fromAtom = from[myIdx1[p]];
                                                for (int q2 = 0; q2 < bn2; q2++) {
                                                    int toAtom = to[myIdx2[q2]];
                                                    if (fromAtom >= 0 && toAtom >= 0) {
                                                        zxcv[0] = fromAtom;
                                                        zxcv[3] = toAtom;
                                                        double dCalc = 0.0D;
                                                        // defDihed gives the dihedral angle for slots p and
                                                        // q2 at this rotation, wrapped only for ring bonds;
                                                        // setMetridM turns that angle into a squared
                                                        // distance.
                                                        dCalc = defDihed(onRings.get(i), angles1, angles2, p, q2, l * pitch2);
                                                        if (onRings.get(i)) {
                                                            debug.println("R " + myToDegrees(dCalc));
                                                        }
                                                        else {
                                                            debug.println("  " + myToDegrees(dCalc));
                                                        }
                                                        if (!bedBug) {
                                                            if (!shortCyclicPairs[fromAtom].get(toAtom) && !longSomething[fromAtom].get(toAtom)) {
                                                                if (!onRings.get(i)) {
                                                                    setMetridM(distM, zxcv, dCalc, defType, 2, debug);
                                                                }
                                                            }
                                                            else {
                                                                setMetridM(distM, zxcv, dCalc, 3, 2, debug);
                                                            }
                                                        }
                                                        if (!onRings.get(i)) {
                                                            bedBug = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (onRings.get(i)) {
                                        debug.println("R +/-" + Math.abs(myToDegrees(bestRot + angles2[0])) + " " + bestForkRot);
                                    }
                                    else {
                                        debug.println("     " + myToDegrees(bestRot + angles2[0]) + " " + bestForkRot);
                                    }
                                }
                                // Backtrack the second end's ordering: drop positions that have
                                // used up their choices or hold an empty slot, then advance the
                                // deepest remaining position.
                                --n2s;
                                while ((aiq2[n2s] == bn2 - n2s || to[myIdx2[n2s]] < 0) && n2s > 0) {
                                    aiq2[n2s] = 0;
                                    myIdx2[n2s] = 0;
                                    --n2s;
                                }
                                if (aiq2[n2s] < bn2 - n2s) {
                                    ++myIdx2[n2s];
                                }
                            }
                        }
                        // The same backtracking for the first end's ordering.
                        --n1s;
                        while ((aiq[n1s] == bn1 - n1s || from[myIdx1[n1s]] < 0) && n1s > 0) {
                            aiq[n1s] = 0;
                            myIdx1[n1s] = 0;
                            --n1s;
                        }
                        if (aiq[n1s] < bn1 - n1s) {
                            ++myIdx1[n1s];
                        }
                    }
                }
                // An end that had no parity gets the parity of the best ordering, unless chkParity
                // returned 4 (undetermined).
                if (!parSet1 && bn1 == 3 && storedParity1 != 4) {
                    workMolecule.getAtom(zxcv[1]).setFlags(storedParity1, 7);
                    debug.println("Set parity: " + zxcv[1] + " " + getParity(workMolecule.getAtom(zxcv[1])));
                }
                if (!parSet2 && bn2 == 3 && storedParity2 != 4) {
                    workMolecule.getAtom(zxcv[2]).setFlags(storedParity2, 7);
                    debug.println("Set parity: " + zxcv[2] + " " + getParity(workMolecule.getAtom(zxcv[2])));
                }
            }
        }
        // longCyclic[i] ends up holding i itself plus every atom that has any stored value paired
        // with i.
        for (i = 0; i < a; i++) {
            longCyclic[i] = new BitSet(a);
            longCyclic[i].set(i);
            for (int k = 0; k < a; k++) {
                if (getTypeM(distM, i, k) > 0.0D) {
                    longCyclic[i].set(k);
                }
            }
        }
        // Copies flags, including the parities set above, back to sub by atom index.
        for (i = 0; i < a; i++) {
            sub.getAtom(i).setFlags(workMolecule.getAtom(i).getFlags());
        }
    }

    /**
     * Returns the dihedral angle between slot p on one end and slot r on the other after the
     * second end is turned by forkShift. When longDihed is true the result is wrapped into -π..π;
     * for example, 0 - 240 degrees becomes 120.
     */
    public static double defDihed(boolean longDihed, double[] angles, double[] angles1, int p, int r, double forkShift) {
        double dist = 0.0D;
        double angle;
        if (longDihed) {
            angle = angles[p] - (angles1[r] + forkShift);
            while (angle > 3.141592653589793D) {
                angle -= 6.283185307179586D;
            }
            while (angle < -3.141592653589793D) {
                angle += 6.283185307179586D;
            }
            double altAngle = angles[p] - (angles1[r] + forkShift - 2.0D * angles1[0]);
            while (altAngle > 3.141592653589793D) {
                altAngle -= 6.283185307179586D;
            }
            while (altAngle < -3.141592653589793D) {
                altAngle += 6.283185307179586D;
            }
            dist = angle;
        }
        else {
            dist = angles[p] - (angles1[r] + forkShift);
        }
        return dist;
    }

    /**
     * Reads the parity code from the low three bits of the atom's flags.
     */
    public static int getParity(MolAtom p) {
        return p.getFlags() & 7;
    }

    /**
     * Computes the parity of the three slot atoms, taken in myIdx order, followed by mine. Empty
     * slots and hydrogens with mass number 0 rank as Integer.MAX_VALUE, and any tie returns 4.
     * Otherwise each entry's rank is its count of smaller entries, and every swap needed to sort
     * the ranks flips fromTwo; true gives 2 and false gives 1. Both arrays must have three
     * elements, otherwise the result is 4.
     */
    public static int chkParity(boolean fromTwo, int mine, int[] myIdx, int[] from) {
        int checkParity = -1;
        int gap = 4;
        if (myIdx.length == 3 && from.length == 3) {
            int[] parityIdx = new int[]{from[myIdx[0]], from[myIdx[1]], from[myIdx[2]], mine};
            int i;
            for (i = 0; i < 4; i++) {
                if (parityIdx[i] == -1) {
                    parityIdx[i] = Integer.MAX_VALUE;
                } else {
                    if (workMolecule.getAtom(parityIdx[i]).getAtno() == 1) {
                        if (workMolecule.getAtom(parityIdx[i]).getMassno() == 0) {
                            parityIdx[i] = Integer.MAX_VALUE;
                        }
                    }
                }
            }
            i = 4;
            // Example: entries 5, 9, 3, 7 give ranks 1, 3, 0, 2; sorting them takes three swaps,
            // so fromTwo goes from false to true and the result is 2.
            int[] pci = new int[]{0, 0, 0, 0};
            int j;
            for (int p = 0; p < i; p++) {
                for (j = 0; j < i; j++) {
                    if (p != j) {
                        if (parityIdx[p] == parityIdx[j]) {
                            return gap;
                        }

                        if (parityIdx[p] > parityIdx[j]) {
                            ++pci[p];
                        }
                    }
                }
            }

            // count the swaps needed to sort the ranks
            for (j = 0; j < i - 1; j++) {
                if (pci[j] != j) {
                    for (int m = j + 1; m < i; m++) {
                        if (pci[m] == j) {
                            fromTwo = !fromTwo;
                            int x = pci[j];
                            pci[j] = pci[m];
                            pci[m] = x;
                        }
                    }
                }
            }

            checkParity = fromTwo ? 2 : 1;
            return checkParity;
        }

        return gap;
    }

    /**
     * Marks center and its 1-2 and 1-3 neighbours in b and stores their squared distances. A bond
     * length squared is written as type 1 unless type 1 is already there. A 1-3 distance is
     * written as type 2 unless a bond or angle value exists. ix maps an atom pair to a bond index
     * for mol.getBond.
     */
    public static void getAtomsAtBondDist(double[][][] distM, int center, BitSet b, SelectionMolecule mol, int[][] bytab, int[][] ix, debugPrintout debug) {
        b.set(center);
        for (int n = 0; n < bytab[center].length; n++) {
            int neighbor = bytab[center][n];
            if (neighbor != center) {
                MolAtom xa = mol.getAtom(neighbor);
                double dXX = mol.getDesiredLength(mol.getBond(ix[center][neighbor]));
                if (getTypeM(distM, neighbor, center) != 1.0D) {
                    setDistM(distM, center, neighbor, dXX * dXX, 1);
                    b.set(neighbor);
                    debug.println(center + "-" + neighbor);
                }

                for (int n2 = 0; n2 < bytab[neighbor].length; n2++) {
                    int second = bytab[neighbor][n2];
                    mol.getAtom(second);
                    MolBond bt = mol.getBond(ix[neighbor][second]);
                    double theta = getAngleFromHybridization(xa.getHybridizationState());
                    double dYE = mol.getDesiredLength(bt);

                    // The 1-3 squared distance is dXX² + dYE² - 2·dXX·dYE·cosθ, written in
                    // coordinates. For sp3 with both bonds 1.54, cosθ = -1/3, giving about 6.32,
                    // which is a 2.52 distance. When second is center, getTypeM returns -1, so an
                    // atom is never paired with itself.
                    if (getTypeM(distM, second, center) == 0.0D || getTypeM(distM, second, center) > 2.0D) {
                        debug.println(center + "-" + neighbor + "-" + second);
                        double a = dYE * Math.sin(theta);
                        double bb = dYE * Math.cos(theta);
                        setDistM(distM, center, second, a * a + (dXX - bb) * (dXX - bb), 2);
                        b.set(second);
                    }
                }
            }
        }

    }

    /**
     * Ideal bond angle for hybridization codes 2, 3 and 4 (180, 120 and about 109.47 degrees); any
     * other code gives 0, which callers treat as not found.
     */
    static double getAngleFromHybridization(int hC) {
        if (hC == 2) {
            return Math.PI;
        }
        if (hC == 3) {
            return 2.0D * Math.PI / 3;
        }
        return hC == 4 ? 1.9106119D : 0.0D;
    }

    /**
     * Number of substituent slots around a bond axis for each code: sp 1, sp2 2, sp3 3, and 0
     * otherwise.
     */
    public static int getPeriodFromHybridization(int hC) {
        int period = 0;
        if (hC == 2) {
            period = 1;
        }
        else if (hC == 3) {
            period = 2;
        }
        else if (hC == 4) {
            period = 3;
        }
        return period;
    }

    /**
     * Only the angle case is handled (three atoms, valueType 2). It finds the angle at ix[1] by
     * the law of cosines from stored squared distances. Example: squared sides 1, 1 and 3 give cos
     * = -0.5, which is 120 degrees. Any other request returns 0.
     */
    public static double getValueFromMetrids(double[][][] distM, int[] ix, int parameterCount, int valueType) {
        double dGot = 0.0D;
        if (parameterCount == 3 && valueType == 2) {
            double a2X2 = getDistM(distM, ix[0], ix[1]);
            double b2X2 = getDistM(distM, ix[1], ix[2]);
            double cos = (a2X2 + b2X2 - getDistM(distM, ix[0], ix[2])) / (2.0D * Math.sqrt(a2X2 * b2X2));
            if (Math.abs(cos) > 1.0D) {
            }
            dGot = Math.acos(cos);
        }
        return dGot;
    }

    /**
     * Squared distance between the ends of a four-atom chain. The second atom sits at the origin
     * and the third on the x axis at node. The first atom sits at angle alpha and length b, and
     * the fourth at angle gamma and length a, turned by dihed about the axis. A dihed of 0 puts
     * both ends on the same side, giving the shortest distance, and π gives the longest.
     */
    public static double getDihedralDistance(double b, double node, double a, double alpha, double gamma, double dihed) {
        double dRel = node - b * Math.cos(alpha) - a * Math.cos(gamma);
        double y = a * Math.sin(gamma) * Math.cos(dihed) - b * Math.sin(alpha);
        double z = a * Math.sin(gamma) * Math.sin(dihed);
        return dRel * dRel + y * y + z * z;
    }

    /**
     * Same formula as getDihedralDistance.
     */
    public static double getDihedralMetrid(double b, double node, double a, double alpha, double gamma, double dihed) {
        double dRel = node - b * Math.cos(alpha) - a * Math.cos(gamma);
        double y = a * Math.sin(gamma) * Math.cos(dihed) - b * Math.sin(alpha);
        double z = a * Math.sin(gamma) * Math.sin(dihed);
        return dRel * dRel + y * y + z * z;
    }

    /**
     * Takes the three bond lengths as square roots of stored values and the two bond angles from
     * distM, so the 1-2 and 1-3 pairs of ix must already be stored.
     */
    public static double getDihedralMetrid(double[][][] distM, int[] ix, double dihed) {
        return getDihedralMetrid(Math.sqrt(getDistM(distM, ix[0], ix[1])), Math.sqrt(getDistM(distM, ix[1], ix[2])), Math.sqrt(getDistM(distM, ix[2], ix[3])), getValueFromMetrids(distM, new int[]{ix[0], ix[1], ix[2]}, 3, 2), getValueFromMetrids(distM, new int[]{ix[1], ix[2], ix[3]}, 3, 2), dihed);
    }

    /**
     * For an atom mine with exactly two neighbours, returns the neighbour that is not fork (the
     * first one if neither is fork); otherwise returns -1.
     */
    public static int locateDihedralAtom(int into, int fork, int mine, int[][] bytab) {
        int other = -1;
        if (bytab[mine].length == 2) {
            other = bytab[mine][0] == fork ? bytab[mine][1] : bytab[mine][0];
        }
        return other;
    }

    // distM[0] holds the upper-triangle values, distM[1] their types
    public static void setDistM(double[][][] distM, int x, int y, double dDist, int typeL) {
        // Writes straight into the packed triangle with no type check; for example, pair (5, 2)
        // lands at index [2][2] of both layers. x and y must differ.
        int xE = Math.min(x, y);
        int yE = Math.max(x, y);
        distM[0][xE][yE - xE - 1] = dDist;
        distM[1][xE][yE - xE - 1] = (double)typeL;
    }

    /**
     * Turns a target (typeL 1 for a bond length, 2 for a bond angle, 3 or 4 for a dihedral angle)
     * into the squared distance between ix's first and last atoms, using values already stored for
     * the inner pairs. It returns without writing when those atoms repeat. It writes when the pair
     * is unset or the mode allows; for example, a stored type 2 angle is kept under mode 1 for a
     * new type 2 value but replaced under mode 2.
     */
    public static void setMetridM(double[][][] distM, int[] ix, double alphY, int typeL, int type, debugPrintout debug) {
        int parameterCount = 2;
        double check = 0.0D;
        if (typeL == 1) {
            check = alphY * alphY;
        }
        if (typeL == 2) {
            parameterCount = 3;
            double xyLen = getDistM(distM, ix[0], ix[1]);
            double yzLen = getDistM(distM, ix[1], ix[2]);
            double distAlpha = xyLen + yzLen;
            // Law of cosines on stored squared lengths; lengths 1 and 1 with 120 degrees give 1 +
            // 1 + 1 = 3.
            check = distAlpha - 2.0D * Math.sqrt(xyLen * yzLen) * Math.cos(alphY);
        }

        if (typeL == 4 || typeL == 3) {
            parameterCount = 4;
            check = getDihedralMetrid(Math.sqrt(getDistM(distM, ix[0], ix[1])), Math.sqrt(getDistM(distM, ix[1], ix[2])), Math.sqrt(getDistM(distM, ix[2], ix[3])), getValueFromMetrids(distM, new int[]{ix[0], ix[1], ix[2]}, 3, 2), getValueFromMetrids(distM, new int[]{ix[1], ix[2], ix[3]}, 3, 2), alphY);
        }

        for (int j = 0; j < parameterCount; j++) {
            for (int k = 0; k < j; k++) {
                if (ix[j] == ix[k]) {
                    return;
                }
            }
        }

        int xE = Math.min(ix[0], ix[parameterCount - 1]);
        int yE = Math.max(ix[0], ix[parameterCount - 1]);
        debug.println("setMetridM: " + xE + " " + yE + " " + typeL + " " + check);
        double typeM = getTypeM(distM, xE, yE);
        if (typeM <= 0.0D || type == 3 || type == 1 && typeM > typeL || type == 2 && typeM >= typeL) {
            getValueFromMetrids(distM, ix, parameterCount, typeL);
            distM[0][xE][yE - xE - 1] = check;
            distM[1][xE][yE - xE - 1] = (double)typeL;
        }
        else {
            // The stored value stays as it is; a differing request is only logged.
            if (getDistM(distM, xE, yE) != check || (double)typeL != typeM) {
                debug.println("Setting the desired metrid was unsuccessful.");
            }
        }
    }

    /**
     * Squared distance of a pair in either order, read from the packed triangle; an atom with
     * itself gives 0.
     */
    public static double getDistM(double[][][] distM, int x, int y) {
        if (x == y) {
            return 0.0D;
        }
        return x < y ? distM[0][x][y - x - 1] : distM[0][y][x - y - 1];
    }

    /**
     * Type code of a pair in either order: 0 when unset and -1 for an atom with itself, so a check
     * for > 0 skips both.
     */
    public static double getTypeM(double[][][] distM, int x, int y) {
        if (x == y) {
            return -1.0D;
        }
        return x < y ? distM[1][x][y - x - 1] : distM[1][y][x - y - 1];
    }
}
