package beldetia.marvin.modules;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.util.BondTable;
import java.util.BitSet;

public class Clean2D extends MarvinModule implements StereoConstants {

    private static int Error = 0;

    /**
     * generate internal angle sets for the ligands of an atom
     */

    static void generateIntAngForLigands(int atom, int[][] ligands,
                                         BondTable table, MoleculeGraph g, double[][] intAng, int[][] atomRings,
                                         int[][] smallest_rings, BitSet[] arsBondSets, int[] af, boolean setUnsetH,
                                         boolean increasingHData[]) {
        MolAtom a = g.getAtom(atom);
        int[] ligandsPerAtom = ligands[atom];
        int l = ligandsPerAtom.length;
        int z2 = 0, notZ2 = 0, notZ2_fixed = 0;
        int[] z2_bonds = new int[l];
        int[] z2_ligands = new int[l];
        int pcAtPos1 = -1, triple = 0, ancerAt = -1;

        //is everything H ?
        boolean allH = true;

        for (int i = 0; i < l; i++) {

            int lig = ligandsPerAtom[i];
            MolAtom liga = g.getAtom(lig);

            if (liga.getZ() == 2) { //PC

                z2_bonds[z2] = table.getBondIndex(atom, lig);
                z2_ligands[z2] = lig;
                if (pcAtPos1 == -1) {
                    pcAtPos1 = i;
                }
                z2++;
                if (atomRings[lig].length == 0) {
                    notZ2_fixed++;
                }
            } else { //real
                if (liga.getAtno() != 1) {
                    allH = false;
                }
                notZ2++;
                ancerAt = lig;
            }
            setUnsetH = (!setUnsetH) ? true : allH;

            MolBond b = a.getBond(i);
            if (b.getType() == 3) {
                triple = 1;
            }
        }

        // Returning here skips both the 0x80 and 0x8000 marks.
        if (notZ2 == 0) {
            //no non PC ligands - stop calculation
            return;
        }

        int slots = 0, tmp;

        if (af != null) {
            // slots receives the updated flags, 0x80 included. Its 0x1 and 0x400 bits decide below
            // whether ring convexity is tested.
            slots = af[atom] |= 0x80;
        }

        // from here on notZ2 counts the real ligands plus one
        notZ2++;

        double angle;

        if (z2 == 0) {

            int set;
            // Fewer than three real ligands still use 120 degree steps. From three on, the turn is
            // shared evenly; e.g. four ligands give 90 degrees.
            if (notZ2 - 1 < 3) {
                angle = Math.PI * 2.0 / 3.0;    //120deg
            } else {
                angle = 2.0 * Math.PI / (double) (notZ2 - 1);
            }
            set = 0;

            // No fixed ligand exists, so ligand 0 is the reference and z2_bonds[0] holds its bond.
            z2_bonds[0] = table.getBondIndex(atom, ligandsPerAtom[set]);

            setUnsetIntang(atom, set, ligandsPerAtom, g, table, angle,
                    z2_bonds[0], intAng);
        } else if (z2 == 1) {

            // The fixed ligand and the real ones share the full turn evenly; e.g. two real ligands
            // give 360 / 3 = 120 degrees.
            angle = 2.0 * Math.PI / notZ2;

            // A single real ligand would sit opposite at 180 degrees. It is bent to 120 unless a
            // triple bond is present or the atom is an SgroupAtom.
            if (((notZ2 - 1) == 1) && (triple == 0) && !(a instanceof SgroupAtom)) {
                angle = Math.PI * 2 / 3.0;
            }

            setUnsetIntang(atom, pcAtPos1, ligandsPerAtom, g, table, angle,
                    z2_bonds[0], intAng);

            // A reference bond with any 0xc0 flag bit is checked against its stereo flags. If the
            // check fails, the ligands are laid out again with the negated angle.
            if (
                    ((g.getBond(z2_bonds[0]).getFlags() & 0xc0) != 0) &&
                            (!intAngCorrespondToStereo(z2_bonds[0], ligands, table, intAng, g))
                    ) {
                setUnsetIntang(atom, pcAtPos1, ligandsPerAtom, g, table, -angle, z2_bonds[0], intAng);
            }


        } else if (z2 == 2) {
            angle = intAng[z2_bonds[0]][z2_bonds[1]];

            boolean dir = true;
            double posAngle = 0.0;

            if (((slots & 0x1) != 0) && ((slots & 0x400) == 0)) {
                dir = isConvexInSmallestRing(atom, smallest_rings, atomRings[atom], g);
            }

            // A convex atom uses the reflex side. E.g. 120 degrees between the fixed bonds becomes
            // -240, and with two real ligands (notZ2 = 3) the step is -80 degrees.
            if (dir) {
                if (angle < 0.0) {
                    angle = Math.PI * 2.0 + angle;
                } else {
                    angle = -Math.PI * 2.0 + angle;
                }
            } else if (((notZ2 - 1) == 1) && (af[ancerAt] == 4)) {
                if (angle < 0.0) {
                    angle = Math.PI * 2.0 + angle;
                } else {
                    angle = -Math.PI * 2.0 + angle;
                }
            }

            angle /= (double) (notZ2);

            if (setUnsetH && ((notZ2 - 1) == 2)) {

                int k = 1;
                for (int i = 1; i < l; i++) {
                    int pos = (pcAtPos1 + i) % l;
                    int lig = ligandsPerAtom[pos];

                    MolAtom liga = g.getAtom(lig);
                    if (liga.getZ() != 2) {

                        int bond2 = table.getBondIndex(atom, lig);

                        double ang = 0.0;
                        if (k == 1) {
                            // The two real ligands get 1.15 and 1.85 steps instead of 1 and 2; the
                            // factors still add up to notZ2 = 3. E.g. a -80 degree step gives -92
                            // and -148 degrees.
                            ang = (double) (k++) * angle * 1.15;
                        } else {
                            ang = angle * 1.85;
                        }

                        intAng[z2_bonds[0]][bond2] = ang;
                        intAng[bond2][z2_bonds[0]] = -ang;
                    }
                }
                resolveIntAngFromReference(ligandsPerAtom[pcAtPos1], atom, table, ligandsPerAtom, intAng);

            } else {
                setUnsetIntang(atom, pcAtPos1, ligandsPerAtom, g, table, angle, z2_bonds[0], intAng);
            }

        } else if (z2 > 2) {

            int ringCount = atomRings[atom].length;
            if (ringCount == 0) {
                //not in ring

                if (setUnsetH) {
                    // The wedge bond, if any, becomes z2_bonds[0] and so the reference. pcAtPos1
                    // takes the returned position only when it is non-negative.
                    tmp = putWedgeBondToTheTop(a, z2_bonds, ligandsPerAtom, g);
                    if (tmp >= 0) {
                        pcAtPos1 = tmp;
                    }
                }
                setUnsetIntang(atom, pcAtPos1, ligandsPerAtom, g, table,
                        intAng[z2_bonds[0]][z2_bonds[1]] / (double) notZ2, z2_bonds[0], intAng);
            } else if ((af != null) && (((af[atom] & 0x10000)) == 0x10000)) {

                calcIntAngAroundSpiroAtom(atom, ligandsPerAtom, arsBondSets, table, intAng, g);

            } else {

                double ang;
                boolean dir;

                if (ringCount == 1) {

                    int cnt = 0;
                    boolean inter = false;
                    // Keeps at most three fixed bonds, in order: every bond not marked in
                    // increasingHData plus the first marked one. pcAtPos1 is the position of the
                    // first kept bond.
                    for (int i = 0; (i < z2) && (cnt < 3); i++) {

                        if (!increasingHData[z2_bonds[i]]) {
                            if (cnt == 0) {
                                pcAtPos1 = indexOf(ligandsPerAtom, z2_ligands[i]);
                            }
                            z2_bonds[cnt++] = z2_bonds[i];
                        } else if (!inter) {
                            inter = true;
                            if (cnt == 0) {
                                pcAtPos1 = indexOf(ligandsPerAtom, z2_ligands[i]);
                            }
                            z2_bonds[cnt++] = z2_bonds[i];
                        }
                    }

                    ang = intAng[z2_bonds[0]][z2_bonds[1]];
                    angle = ang;

                } else if (ringCount == 2) {

                    int[] af_atomRings = atomRings[atom];
                    int cnt = 0, inter = -1;

                    for (int i = 0; i < z2; i++) {
                        // Fixed ligands failing allContains are packed to the front; the last one
                        // passing is kept in inter for choosing a side.
                        if (!allContains(af_atomRings, atomRings[z2_ligands[i]])) {
                            if (cnt == 0) {
                                pcAtPos1 = indexOf(ligandsPerAtom, z2_ligands[i]);
                            }
                            z2_bonds[cnt++] = z2_bonds[i];
                        } else {
                            inter = z2_bonds[i];
                        }
                    }

                    ang = intAng[z2_bonds[0]][z2_bonds[1]];

                    dir = true;

                    // A straight angle has no convex side. The sign comes from the inter bond
                    // instead: -PI when it lies past PI on the positive turn.
                    if ((ang != Math.PI) && (ang != -Math.PI)) {
                        dir = isConvexInRings(atom, table, smallest_rings, atomRings[atom], g);
                    } else if (inter >= 0) {
                        if (convertToPos(intAng[z2_bonds[0]][inter]) > (Math.PI)) {
                            ang = -Math.PI;
                        } else {
                            ang = Math.PI;
                        }
                    }
                    if (dir) {
                        if (ang < 0.0) {
                            angle = Math.PI * 2.0 + ang;
                        } else {
                            angle = -Math.PI * 2.0 + ang;
                        }
                    } else {
                        angle = ang;
                    }
                } else {

                    double maxangle = 0.0;
                    double sameang = 0.0;
                    int rightlig = 0;
                    // With three or more rings, the widest pair of neighbouring fixed bonds
                    // becomes the reference. Each angle is first reduced modulo a full turn.
                    for (int i = 0; i < z2; i++) {
                        int nexts = (i + 1) % z2;
                        sameang = intAng[z2_bonds[i]][z2_bonds[nexts]] % (2 * Math.PI);

                        if (Math.abs(sameang) > Math.abs(maxangle)) {
                            maxangle = sameang;
                            pcAtPos1 = indexOf(ligandsPerAtom, z2_ligands[i]);
                            rightlig = z2_bonds[i];
                        }
                    }
                    z2_bonds[0] = rightlig;
                    ang = maxangle;

                    dir = true;
                    double[] pos = new double[2 * z2];
                    for (int i = 0; i < (z2); i++) {
                        MolAtom pa = g.getAtom(z2_ligands[i]);
                        pos[i * 2] = pa.getX();
                        pos[i * 2 + 1] = pa.getY();
                    }
                    // If the atom lies outside the polygon of its fixed ligands, the full turn is
                    // subtracted.
                    if (!inpoly(pos, new double[]{a.getX(), a.getY()})) {
                        dir = false;
                    }

                    if (dir) {
                        angle = maxangle;
                    } else {
                        //no real transform so ang -360
                        angle = -Math.PI * 2.0 + maxangle;
                    }
                }

                // With exactly one fixed ligand outside any ring, the raw angle between the fixed
                // bonds is used instead of the adjusted one.
                if (setUnsetH && (notZ2_fixed == 1)) {
                    angle = ang;
                }
                setUnsetIntang(atom, pcAtPos1, ligandsPerAtom, g, table, angle / (double) notZ2,
                        z2_bonds[0], intAng);
            }

        } else if (Error == 1) {
            System.err.println("not yet supported ");
        }

        if (af != null) {
            // 0x8000 marks that internal angles around this atom were generated.
            af[atom] |= 0x8000;
        }
    }

    /**
     * Swaps the first bond that starts at a and has a 0x30 flag bit into bonds[0]. Returns the
     * position in ligands of the second atom of the last bond examined; -1 comes only for an empty
     * array.
     */
    static int putWedgeBondToTheTop(MolAtom a, int[] bonds, int[] ligands,
                                    MoleculeGraph g) {
        int end = bonds.length;
        int top = 0, check;
        MolBond b = null;

        for (int i = 0; i < end; i++) {

            b = g.getBond(bonds[i]);
            if ((b.getAtom1() == a) && ((b.getFlags() & 0x30) != 0)) {

                check = bonds[0];
                bonds[0] = bonds[i];
                bonds[i] = check;
                break;
            }
        }
        if (b == null) {
            return -1;
        }
        return indexOf(ligands, g.indexOf(b.getAtom2()));
    }

    static boolean calcIntAngAroundSpiroAtom(int atom, int[] ligands, BitSet[] arsBondSets, BondTable table, double[][] intAng, MoleculeGraph g) {

        int bondcount = 0;
        MolAtom a = g.getAtom(atom);
        int[] tmpars = new int[a.getBondCount()];

        for (int i = 0; i < tmpars.length; i++) {
            if (a.getLigand(i).getZ() == 2) {
                tmpars[bondcount++] = i;
            }
        }

        // Positions of fixed (Z == 2) ligands are packed to the front of tmpars; posLigCount is
        // the number of remaining, free ligands.
        int posLigCount = tmpars.length - bondcount;

        int[] bPosLig = new int[bondcount];

        System.arraycopy(tmpars, 0, bPosLig, 0, bondcount);
        double[] intangs = DrawingUtil.bondAngles(a, bPosLig);

        double[] calangs = DrawingUtil.calcAngleDiffs(intangs, bPosLig, null);

        int diffRingCount = 0, compL = 0;
        compL = bPosLig.length;

        for (int i = 0; i < compL; i++) {

            // Bond position i of the atom is used as an index into ligands, so ligands must follow
            // the atom's bond order.
            int atipos = ligands[bPosLig[i]];
            int atiposp1 = ligands[bPosLig[(i + 1) % compL]];

            if (!inTheSameRing(atipos, atiposp1, arsBondSets)) {
                diffRingCount++;
            }
        }

        // With no pair of neighbouring fixed ligands in different rings there is no gap to fill
        // and nothing is written.
        if (diffRingCount <= 0) {
            return false;
        }

        int ringev = diffRingCount;
        int rings = diffRingCount;

        // Free ligands per gap, where a gap lies between neighbouring fixed ligands that are not
        // in the same ring; the division truncates.
        int atoms = posLigCount / diffRingCount;
        int atomsl = ligands.length;

        int starter = -1;
        int intep = 1;
        double datang = 0;
        int firstFixLigBond = -1;

        for (int i = 0; i < compL; i++) {

            int atipos = ligands[bPosLig[i]];
            int atiposp1 = ligands[bPosLig[(i + 1) % compL]];

            if (!inTheSameRing(atipos, atiposp1, arsBondSets)) {
                rings--;
                if (starter == -1) {
                    starter = indexOf(ligands, atipos);
                    firstFixLigBond = table.getBondIndex(atipos, atom);
                }
                if (rings == 0) {
                    // The last gap takes the remainder of the truncating division; e.g. 5 free
                    // ligands over 2 gaps gives 2 in the first gap and 5 - 1*2 = 3 in the last.
                    atoms = posLigCount - (ringev - 1) * atoms;
                }
                // Each gap is split into atoms + 1 equal steps so no free ligand lands on a fixed
                // one; e.g. a 90 degree gap holding 2 ligands gives 30 degree steps.
                double dang = calangs[i] / (atoms + 1);

                // intep continues over the rings
                for (int inti = 0; (intep < atomsl) && (inti < atoms); intep++) {

                    int second = ligands[(starter + intep) % atomsl];
                    if (g.getAtom(second).getZ() != 2) {
                        int bondatmatm = table.getBondIndex(atom, second);
                        inti++;

                        // datang is the sum of the gaps already passed since the first differing
                        // pair, so every angle here is measured from firstFixLigBond.
                        double ang = (double) inti * dang + datang;
                        intAng[firstFixLigBond][bondatmatm] = ang;
                        intAng[bondatmatm][firstFixLigBond] = -ang;
                    }
                }
            }

            if (starter >= 0) {
                datang = datang + calangs[i];
            }
        }

        resolveIntAngFromReference(ligands[starter], atom, table, ligands, intAng);

        return true;
    }

    /**
     * Returns true when the atom lies outside the polygon formed by the other atoms on the outline
     * of its rings.
     */
    static boolean isConvexInRings(int atom, BondTable table, int[][] sr, int[] atomRings, MoleculeGraph mg) {

        BitSet[] allars = new BitSet[atomRings.length];
        for (int i = atomRings.length - 1; i >= 0; i--) {
            allars[i] = generateRingBondSet(sr[atomRings[i]], table);
        }

        /*find bonds not in both of those rings*/
        BitSet bothrings = new BitSet();
        for (int i = allars.length - 1; i >= 0; i--) {
            bothrings.or(allars[i]);
        }

        BitSet inallringsbs = new BitSet();
        BitSet tmpbs = new BitSet();
        for (int i = allars.length - 1; i >= 0; i--) {
            tmpbs.clear();
            tmpbs.or(allars[i]);
            for (int j = allars.length - 1; j >= 0; j--) {
                tmpbs.and(allars[j]);
            }
            inallringsbs.or(tmpbs);
        }

        // Bonds shared by every ring are removed, which leaves the outline of the fused system.
        bothrings.andNot(inallringsbs);

        int[] bothringsatoms = convertBondToContinuousAtomIndex(bothrings, mg);

        // If atom is not on the outline, c stays 0 and the first outline atom is dropped instead.
        int l1 = bothringsatoms.length, c = 0;
        for (int i = 0; i < l1; i++) {
            if (bothringsatoms[i] == atom) {
                c = i;
                break;
            }
        }

        //remove atom from list of atoms
        int[] atom_in_loop = new int[l1 - 1];
        System.arraycopy(bothringsatoms, 0, atom_in_loop, 0, c);
        System.arraycopy(bothringsatoms, c + 1, atom_in_loop, c, l1 - 1 - c);

        double[] pos = new double[(l1 - 1) * 2];
        int cnt = 0;
        for (int i = 0; i < atom_in_loop.length; i++) {

            MolAtom pa = mg.getAtom(atom_in_loop[i]);

            pos[cnt++] = pa.getX();
            pos[cnt++] = pa.getY();
        }

        MolAtom atompos = mg.getAtom(atom);
        return (!inpoly(pos, new double[]{atompos.getX(), atompos.getY()}));

    }

    /**
     * Walks cyclically from pcAtPos1 + 1 and gives the k-th real ligand the angle k * angle from
     * z2_first_bond, storing the negated value for the reverse direction. Fixed ligands use up no
     * step; e.g. angle 120 with real ligands at positions 1 and 3 gives 120 and 240.
     */
    static void setUnsetIntang(int atom, int pcAtPos1, int[] ligandsPerAtom, MoleculeGraph g, BondTable table, double angle, int z2_first_bond, double[][] intAng) {
        int l = ligandsPerAtom.length;
        int k = 1;
        for (int i = 1; i < l; i++) {
            int pos = (pcAtPos1 + i) % l;
            int lig = ligandsPerAtom[pos];

            MolAtom liga = g.getAtom(lig);
            if (liga.getZ() != 2) {

                int bond2 = table.getBondIndex(atom, lig);

                double ang = (double) (k++) * angle;

                intAng[z2_first_bond][bond2] = ang;
                intAng[bond2][z2_first_bond] = -ang;
            }
        }
        resolveIntAngFromReference(ligandsPerAtom[pcAtPos1], atom, table, ligandsPerAtom, intAng);
    }

    /**
     * Scans from the end and keeps the first ring of greatest size met that way. A negative result
     * is minus that size and means the winner is the last entry; otherwise the ring index is
     * returned.
     */
    static int getLargestRingIdx(int[] smallest_rings, int[][] atomRings) {

        int rsi = -1, ringSize = -1, tmp;
        boolean minus = true;
        for (int i = smallest_rings.length - 1; i >= 0; i--) {
            tmp = atomRings[smallest_rings[i]].length;
            if (tmp > ringSize) {
                rsi = smallest_rings[i];
                ringSize = tmp;
                if ((minus) && (i < (smallest_rings.length - 1))) {
                    minus = false;
                }
            }
        }
        if (minus) {
            return -ringSize;
        } else {
            return rsi;
        }
    }

    /**
     * Restores Z = 2 on every atom that setFixFlag marked with 0x200.
     */
    static void fixFixedAtoms(MoleculeGraph g, int[] atomFlags) {
        int acnt = g.getAtomCount() - 1;
        for (int i = acnt; i >= 0; i--) {
            if ((atomFlags[i] & 0x200) != 0) {
                g.getAtom(i).setZ(2);
            }
        }
    }

    /**
     * Flags each Z == 2 atom as fixed with 0x200. Returns false on a NaN coordinate or when dist2
     * of two fixed atoms is below 0.0154; flags set before that point stay set.
     */
    static boolean setFixFlag(MoleculeGraph g, int[] atomFlags, int isPrint) {

        int acnt = g.getAtomCount() - 1;
        MolAtom a, b;

        for (int i = acnt; i >= 0; i--) {

            a = g.getAtom(i);
            if (a.getZ() == 2) {

                if ((Double.isNaN(a.getX())) || (Double.isNaN(a.getY()))) {
                    return false;
                }
                atomFlags[i] |= 0x200;
                if (isPrint > 1) {
                    System.err.println(i + " fixed at PC");
                }
                for (int j = i - 1; j >= 0; j--) {
                    b = g.getAtom(j);
                    if (b.getZ() == 2) {
                        if (dist2(a, b) < 0.0154) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * set terminal atom flags
     */

    static void setTerminalAtoms(MoleculeGraph g, int[] atomFlags, int[] atomTypes) {
        int acnt = g.getAtomCount();
        MolAtom a;
        // The last slot of atomTypes holds the next free type index. It is read here and written
        // back at the end.
        int c = atomTypes[atomTypes.length - 1];

        for (int i = acnt - 1; i >= 0; i--) {
            a = g.getAtom(i);
            // Terminal atoms have exactly one bond and no type bits (0x3f); each one gets flag 4
            // and its own type index.
            if (((atomFlags[i] & 0x3f) == 0) && (a.getBondCount() == 1)) {
                atomFlags[i] |= 4;
                atomTypes[i] |= (c++);
            }
            // Pseudo atoms aliased "attach" get 0x400000, which setLongestChain reads and then
            // clears.
            if ((a.isPseudo()) && ("attach".equals(a.getAliasstr()))) {
                atomFlags[i] |= 0x400000;
            }
        }
        atomTypes[atomTypes.length - 1] = c;
    }

    /**
     * set longest chain and give backbone atom a bit
     */

    final static int[] setLongestChain(int[] atomFlags, BondTable table, int[][] dm, int[][] pm) {

        distanceMatrix(table, dm, pm);

        int acnt = dm.length;
        int laa = -1, lab = -1;
        int mxdis = -1;

        BitSet pc = new BitSet(acnt);
        for (int i = 0; i < acnt; i++) {
            if ((atomFlags[i] & 0x400000) != 0) {
                laa = i;
                atomFlags[i] &= ~0x400000;
                pc.set(i);
            }
        }

        int cnt = pc.cardinality();
        if (cnt == 1) {
            for (int i = 0; i < acnt; i++) {
                if (dm[laa][i] > mxdis) {
                    mxdis = dm[laa][i];
                    lab = i;
                }
            }
        } else if (cnt > 1) {
            for (int i = pc.nextSetBit(0); i >= 0; i = pc.nextSetBit(i + 1)) {
                for (int j = pc.nextSetBit(i); j >= 0; j = pc.nextSetBit(j + 1)) {
                    if (dm[i][j] > mxdis) {
                        mxdis = dm[i][j];
                        laa = i;
                        lab = j;
                    }
                }
            }
        } else {
            for (int i = 0; i < acnt; i++) {
                for (int j = i + 1; j < acnt; j++) {
                    if (dm[i][j] > mxdis) {
                        mxdis = dm[i][j];
                        laa = i;
                        lab = j;
                    }
                }
            }
        }

        // A path of mxdis bonds has mxdis + 1 atoms.
        int[] longest = new int[mxdis + 1];
        cnt = 0;

        // pm[laa][x] is taken as the atom before x on the path from laa, so the walk runs from lab
        // back to laa.
        while ((pm[laa][lab] != -1) && (laa != lab)) {

            atomFlags[lab] |= 0x40000;
            longest[cnt++] = lab;
            lab = pm[laa][lab];
        }
        atomFlags[laa] |= 0x40000;
        longest[cnt++] = laa;

        return longest;
    }

    /**
     * set atom type flags and atom type indexes
     */

    static void setAtomTypes(MoleculeGraph g, int[] atomFlags, int[][] ligands, int[] atomTypes, int c) {

        if (c > 2) {
            System.err.println("Set Atom Types");
        }

        int acnt = g.getAtomCount();
        // Next free type index, read from the last slot.
        int c2 = atomTypes[atomTypes.length - 1], c3 = 0;
        int tmp = 0;
        int mstmpi = 4;

        for (int i = g.getBondCount() - 1; i >= 0; i--) {

            MolBond b = g.getBond(i);
            int t = b.getType();

            if ((t == 2) || (t == 3)) {

                MolAtom a1 = b.getAtom1();
                MolAtom a2 = b.getAtom2();

                int t1 = g.indexOf(a1);
                int t2 = g.indexOf(a2);

                // Double and triple bonds touching a terminal atom (flag 4) are skipped.
                if (((atomFlags[t1] & mstmpi) != 0) || ((atomFlags[t2] & mstmpi) != 0)) {
                    continue;
                }

                boolean hit = false;

                atomFlags[t1] |= 8;
                atomFlags[t2] |= 8;

                if ((atomTypes[t1] == 0) && ((atomFlags[t1] & 1) == 0)) {
                    atomTypes[t1] = c2;
                    hit = true;
                }

                if ((atomTypes[t2] == 0) && ((atomFlags[t2] & 1) == 0)) {
                    atomTypes[t2] = c2;
                    hit = true;
                }

                // Both ends of one bond share a single new type index.
                if (hit) {
                    c2++;
                }

                int f = b.getFlags() & 0xc0;
                // Only 64 or 128 alone count; both bits set together do not.
                if ((f == 128) || (f == 64)) {

                    c3++;
                    // The stereo bond number goes into bits 16 and up, e.g. c3 = 2 gives 0x20000,
                    // so type indexes stay distinct only below 65536.
                    int SLbindx = c3 << 16;

                    // Stereo Local Bond Index atom types
                    atomFlags[t1] |= 0x400;
                    atomTypes[t1] |= SLbindx;
                    atomFlags[t2] |= 0x400;
                    atomTypes[t2] |= SLbindx;

                    // 0x1000 marks the end without bit 1 when the other end has it.
                    if (((atomFlags[t1] & 1) == 0) && ((atomFlags[t2] & 1) != 0)) {
                        atomFlags[t1] |= 0x1000;
                    } else if (((atomFlags[t2] & 1) == 0) && ((atomFlags[t1] & 1) != 0)) {
                        atomFlags[t2] |= 0x1000;
                    }
                }
            }
        }

        int l1 = 0;
        for (int i = acnt - 1; i >= 0; i--) {
            // Around an atom with more than three ligands and no type bits, each ligand's last
            // non-terminal neighbour other than that atom gets 0x10.
            if ((l1 = ligands[i].length) > 3) {
                if ((atomFlags[i] & 0x3f) != 0) {
                    continue;
                }
                for (int j = 0; j < l1; j++) {

                    int[] ls = ligands[ligands[i][j]];

                    for (int k = ls.length - 1; k >= 0; k--) {

                        int lt = ls[k];
                        if ((lt != i) && ((atomFlags[lt] & 4) == 0)) {
                            atomFlags[lt] |= 0x10;
                            break;
                        }
                    }
                }
            }
        }

        int longest_len = 0;
        boolean[] cent = new boolean[acnt];
        // Each chain longer than three atoms gets flag 2 and one shared type index.
        while ((longest_len = getLongestChainSet(g, ligands, atomFlags, cent)) > 3) {
            int adder = 0;
            for (int j = acnt - 1; j >= 0; j--) {
                if (cent[j]) {
                    atomFlags[j] |= 2;

                    if (atomTypes[j] == 0) {
                        if ((atomFlags[j] & 1) == 0) {
                            atomTypes[j] = c2;
                            adder = 1;
                        }
                    }
                }
            }
            if (adder != 0) {
                c2++;
            }
        }

        for (int i = acnt - 1; i >= 0; i--) {

            if ((atomFlags[i] & 0x3f) == 2) {

                int[] af_ai = ligands[i];
                int cnt = 0;

                for (int j = af_ai.length - 1; (j >= 0) && (cnt < 2); j--) {
                    if ((atomFlags[af_ai[j]] & 2) != 0) {
                        cnt++;
                    }
                }

                // A chain atom with only one chain neighbour is a chain end and also gets 4.
                if (cnt == 1) {
                    atomFlags[i] |= 4;
                }
            }
        }

        //all other atoms get a consecutive sequence
        for (int i = acnt - 1; i >= 0; i--) {

            tmp = atomFlags[i];

            if ((tmp & 0x3f) == 0) {

                //check for unset
                int[] af_ai = ligands[i];
                int notset = 0;
                for (int j = af_ai.length - 1; j >= 0; j--) {
                    // Only neighbours with no flags at all count as unset.
                    if (atomFlags[af_ai[j]] == 0) {
                        notset++;
                    }
                }

                int adder = 0;
                if (notset == 0) {
                    //end of branch
                    atomFlags[i] |= 0x10;
                    // Unlike the branch below, this overwrites any existing type.
                    atomTypes[i] = c2;
                    adder = 1;
                } else {

                    atomFlags[i] |= 0x20;
                    if (atomTypes[i] == 0) {
                        atomTypes[i] = c2;
                        adder = 1;
                    }

                    for (int j = af_ai.length - 1; j >= 0; j--) {

                        int at = af_ai[j];
                        if (atomFlags[at] == 0) {
                            // The atom and its unflagged neighbours share one type. Neighbours not
                            // yet visited now carry 0x20 and are skipped later in this loop.
                            atomFlags[at] |= 0x20;
                            if (atomTypes[at] == 0) {
                                atomTypes[at] = c2;
                                adder = 1;
                            }
                        }
                    }
                }

                if (adder != 0) {
                    c2++;
                }
            }
        }

        atomTypes[atomTypes.length - 1] = c2;

    }


}
