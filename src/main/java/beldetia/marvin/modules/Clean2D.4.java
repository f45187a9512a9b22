package beldetia.marvin.modules;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import beldetia.util.BondTable;
import beldetia.util.IntVector;
import java.util.BitSet;

/**
 * Module that computes 2D coordinates for molecules.
 *
 */
public class Clean2D extends MarvinModule implements StereoConstants {
    int[][] ctab;

/**
 * Set the 2D coordinates of a cage mul-cycle (root ring system) with regard
 * of a small atom subset (fixed) in the system.
 *
 */
    static boolean setRootSystemFromPartialInfo(MoleculeGraph mol, BitSet[] ringAtomSets, BitSet ringSystems,
                                                double[][] intAng, int[][] ringAtoms, BondTable btab,
                                                BitSet sgroupAtomSets, int[][] rings, BitSet sssrCT,
                                                IntVector[] molRings, IntVector[] molRootCages, boolean rootCageRings,
                                                String[] cisTransRingTemplateNames,
                                                int verbosity, PartialOptimization pO, int[] cyclicAtomFlags,
                                                boolean[] rootTemplateNeedCorrection) {

        if (verbosity > 1) System.err.println("setRootSystemFromPartialInfo ");
        int n = mol.getAtomCount();
        int[][] ctab = null;

        int fixedseed = -1;
        int nfixed = 0;
        // Ring atoms are gathered into sgroupAtomSets. An atom is checked before being set, so a
        // fixed atom shared by several rings counts once. fixedseed is the last fixed atom met.
        for (int i = ringSystems.nextSetBit(0); i >= 0; i = ringSystems.nextSetBit(i+1)) {
            if (ringSystems.get(i)) {
                int[] atomSets = ringAtoms[i];
                for (int j = atomSets.length-1; j >= 0; j--) {
                    int atom = atomSets[j];
                    if (!sgroupAtomSets.get(atom)) {
                        // 0x200: fixed atom flag
                        if ((cyclicAtomFlags[atom] & 0x200) != 0) {
                            fixedseed = atom;
                            nfixed++;
                        }
                    }

                    sgroupAtomSets.set(atom);
                }

            }
        }
        int k = sgroupAtomSets.cardinality();
        // Every atom is already fixed; the atoms are only marked as placed with z = 2.0, and
        // coordinates are kept.
        if (k <= nfixed) {
            int[] prs = new int[nfixed];
            int j = 0;
            for (int i = sgroupAtomSets.length()-1; i >= 0; i--)
                if (sgroupAtomSets.get(i))
                    prs[j++] = i;
            setZ(prs, mol, 2.0);
            return true;
        }

        // With one fixed atom, the system is laid out freely, then moved and turned so the fixed
        // atom keeps its position.
        if (nfixed == 1) {
            if (ctab == null)
                ctab = mol.getCtab();
            MolAtom a = mol.getAtom(fixedseed);
            DPoint3 p = a.getLocation();
            double[] c = setRingSystem(mol, ringAtomSets, ringSystems, sgroupAtomSets, ringAtoms, btab, sssrCT,
                    molRings, molRootCages, rootCageRings,
                    cisTransRingTemplateNames, cyclicAtomFlags, verbosity, pO, null);

            if (c == null)
                return false;

            int j = 0;
            for (int i = sgroupAtomSets.nextSetBit(0); i >= 0; i = sgroupAtomSets.nextSetBit(i+1)) {
                // Java evaluates arguments left to right, so x and y are read in pairs. c is in
                // ascending atom index order, matching this walk.
                mol.getAtom(i).setXYZ(c[j++], c[j++], 2.0);
            }

            DPoint3 np = a.getLocation();
            CTransform3D tr = new CTransform3D();
            tr.setTranslation(p.x-np.x, p.y-np.y, 0);

            for (int i = 0; i < n; i++)
                if (sgroupAtomSets.get(i))
                    mol.getAtom(i).transform(tr, false);

            ringCoordsToIntang(mol, ringSystems, ringAtoms, ctab, btab, intAng);
            generateIntAngForLigands(fixedseed, ctab, btab, mol, intAng, rings, ringAtoms, ringAtomSets,
                    cyclicAtomFlags, false, rootTemplateNeedCorrection);

            int frseed = -1;
            double origa = 0;
            int first = -1;
            // frseed is the last neighbour already placed (z == 2.0); first is the last neighbour
            // not placed.
            for (int i : ctab[fixedseed]) {
                a = mol.getAtom(i);
                if (a.getZ() == 2.0) {
                    frseed = i;
                    origa = p.angle2D(a.getX(), a.getY());
                } else
                    first = i;
            }
            if (frseed >= 0 && first >= 0) {
                int b1 = btab.getBondIndex(frseed, fixedseed);
                int b2 = btab.getBondIndex(first, fixedseed);
                double a2 = intAng[b1][b2];
                a = mol.getAtom(first);
                double atoma = p.angle2D(a.getX(), a.getY());
                tr.setIdentity();
                // Rotate about the fixed atom by the gap between first's actual direction and
                // frseed's direction plus the stored interior angle a2.
                tr.setRotation(0, 0, 1., atoma - (origa + a2));
                tr.setRotationCenter(p);
                for (int i = 0; i < n; i++)
                    if (sgroupAtomSets.get(i))
                        mol.getAtom(i).transform(tr, false);
            }            
            return true;
        }

        // With several fixed atoms, starting coordinates are seeded, then optimized with the fixed
        // atoms pinned.
        generateNonFixedCordinates(ringSystems, mol, cyclicAtomFlags,
                ringAtoms, sgroupAtomSets);
        // atompack maps a molecule index to a packed index, or -1 outside the system.
        int[] atompack = new int[n];
        boolean[] fixedAtom = new boolean[k];
        double[] coord = new double[2*k];
        int j = 0;
        for (int i = 0; i < n; i++) {
            if (sgroupAtomSets.get(i)) {
                atompack[i] = j;
                MolAtom a = mol.getAtom(i);
                if ((cyclicAtomFlags[i] & 0x200) != 0)
                    fixedAtom[j] = true;
                coord[2*j] = a.getX();
                coord[2*j++ +1] = a.getY();
            } else {
                atompack[i] = -1;
            }
        }
        int lb = mol.getBondCount();
        int[] e1 = new int[lb];
        int[] e2 = new int[lb];
        int ka = 0;
        // Only bonds inside the system are kept, renumbered to packed indices; the arrays are then
        // trimmed to ka.
        for (int i = 0; i < lb; i++) {
            MolBond b = mol.getBond(i);
            int a1 = mol.indexOf(b.getAtom1());
            int a2 = mol.indexOf(b.getAtom2());

            if (sgroupAtomSets.get(a1) && sgroupAtomSets.get(a2)) {
                e1[ka] = atompack[a1];
                e2[ka++] = atompack[a2];
            }
        }
        int[] se1 = new int[ka];
        System.arraycopy(e1, 0, se1, 0, ka);
        e1 = se1;

        int[] se2 = new int[ka];
        System.arraycopy(e2, 0, se2, 0, ka);
        e2 = se2;

        int[] nit = new int[1];
        nit[0] = 0;
        double[] gr = new double[coord.length];
        pO.eP1 = e1;
        pO.eP2 = e2;
        pO.fixed = fixedAtom;
        pO.btab = mol.getBondTable();
        try {
            pO.frprmin(coord, null, 0.00001, nit, gr, System.currentTimeMillis());
        } catch (Exception e) {
            return false;
        }

        // Optimized coordinates are written only if every ring stays convex at its non-fixed
        // atoms. Otherwise the seeded coordinates remain and true is still returned.
        boolean convex = ringCoordsAreConvex(coord, atompack, ringSystems, ringAtoms, cyclicAtomFlags);
        int idx = 0;
        if (convex) {
            for (int i = 0; i < n; i++) {
                if (sgroupAtomSets.get(i)) {
                    mol.getAtom(i).setXYZ(coord[idx*2], coord[idx*2+1], 2.0);
                    if ((cyclicAtomFlags[i] & 0x200) == 0)
                        cyclicAtomFlags[i] |= 0x200;
                    idx++;
                }
            }
        }
        return true;
    }



    //tests whether each ring is convex at its non-fixed atoms, using the packed coordinates
    static boolean ringCoordsAreConvex(double[] coord, int[] atompack, BitSet ringSystems, int[][] ringAtoms,
                                       int[] cyclicAtomFlags) {
        for (int i = ringSystems.nextSetBit(0); i >= 0; i = ringSystems.nextSetBit(i+1)) {
            int[] atoms = ringAtoms[i];
            double[] ringCoord = new double[atoms.length*2];
            for (int j = atoms.length-1; j >= 0; j--) {
                // Every ring atom must be in the packed set; a -1 index would address outside
                // coord.
                int idx = atompack[atoms[j]];
                ringCoord[j*2] = coord[idx*2];
                ringCoord[j*2+1] = coord[idx*2+1];
            }

            for (int j = atoms.length-1; j >= 0; j--) {
                if ((cyclicAtomFlags[atoms[j]] & 0x200) == 0) {
                    if (!isConvex(j, ringCoord))
                        return false;
                }
            }

        }
        return true;
    }


    /**
     * Generate starting coordinates for the non-fixed atoms
     *
     */
    static void generateNonFixedCordinates(BitSet mulCyclesContinuousAtomIdx, MoleculeGraph mol,
                                           int[] cyclicAtomFlags, int[][] cyclicAtoms, BitSet root) {
        int nrc = mulCyclesContinuousAtomIdx.cardinality();
        // Only a single-ring system is seeded; with no ring, nextSetBit gives -1.
        if (nrc > 1) return;
        int lring = mulCyclesContinuousAtomIdx.nextSetBit(0);

        int[] atompack = cyclicAtoms[lring];
        lring = atompack.length;
        double[] rcoords = new double[lring*2];
        idealPolygon(rcoords);

        double[] res = new double[lring*2];
        int idx = 0;
        // Polygon points are reordered to root's ascending order. Each root atom must be in the
        // ring, and root may not outnumber it.
        for (int i = root.nextSetBit(0); i >= 0; i = root.nextSetBit(i+1)) {
            int aidx = indexOf(atompack, i);
            res[idx++] = rcoords[aidx*2];
            res[idx++] = rcoords[aidx*2+1];
        }
        rcoords = res;

        fitCoordinatesToAtoms(rcoords, atompack, mol, cyclicAtomFlags, root);

        idx = 0;
        for (int i = root.nextSetBit(0); i >= 0; i = root.nextSetBit(i+1)) {
            MolAtom a = mol.getAtom(i);

            // idx advances for every root atom so it stays aligned with rcoords, even where an
            // atom is skipped.
            if (a.getZ() != 2.0 && (cyclicAtomFlags[i] & 0x200) == 0)
                a.setXYZ(rcoords[idx*2], rcoords[idx*2+1], 2.0);
            idx++;
        }
    }


    /**
     * Fit the attached ligand atoms of the original ring system to the ideal
     * polygon coordinates
     *
     */
    static void fitCoordinatesToAtoms(double[] rcoords, int[] ringatoms, MoleculeGraph mol,
                                      int[] cyclicAtomFlags, BitSet root) {
        int n = ringatoms.length;
        BitSet fixed = new BitSet(cyclicAtomFlags.length);
        for (int i = 0; i < n; i++) {
            int idx = ringatoms[i];

            // Atoms already flagged fixed or placed (z == 2.0) anchor the fit; the first two
            // anchors are passed on.
            if ((cyclicAtomFlags[idx] & 0x200) != 0 || mol.getAtom(idx).getZ() == 2.0) {
                fixed.set(idx);
            }
        }
        int f = fixed.nextSetBit(0);
        attachWOB(f, fixed.nextSetBit(f+1), rcoords, root, fixed, true, mol, 0);
    }

    /**
     * Calculate the 2D coord for a multi-cycle (root ring system).
     * @param mol Molecule to modify
     * @param ringAtomSets the cyclicAtoms but represented in bit considering the
     * entire molecule size
     * @param ringSystems  BitSet containing the indexes of the rings
     * @param ringAtoms int[][] containing the atom idexes of the rings
     * @param btab complete Bond Information
     * @param trRings BitSet containg the bond that are cis/trans stereo
     * @param molRings alread cleared up Rings (Outrings)
     * @param molRootCages already cleared up Root Cycle
     * @param rootCageRings if false, a single ring is handled as a simple ring
     * @param linearTemplates String [] of template names
     * @param verb int representing the verbosity of the program
     * @param cyclicAtomFlags int[] containing the clean2d atom flags
     * @param sgroupAtomSets BitSet collecting the atom indexes of the multi cycle
     * @param pO optimization used for the coordinates
     * @param rootTemplateNeedCorrection set to false when a template was used, may be null
     * @return double [] containing the coord of the atoms
     */

    static double[] setRingSystem(MoleculeGraph mol, BitSet[] ringAtomSets, BitSet ringSystems, BitSet sgroupAtomSets,
                            int[][] ringAtoms, BondTable btab, BitSet trRings,
                            IntVector[] molRings, IntVector[] molRootCages, boolean rootCageRings,
                            String[] linearTemplates, int[] cyclicAtomFlags, int verb,
                            PartialOptimization pO, boolean[] rootTemplateNeedCorrection) {
        if (verb > 2) System.err.println("\tRings in system "+ringSystems.toString());

        // Only the distinction between one ring and more is kept.
        int numOfRootRings = ringSystems.cardinality();
        if (numOfRootRings == 1) {
            numOfRootRings = 1;
        }
        else {
            numOfRootRings = 0;
        }

        //if only one ring is there and it has a cis/trans stereo bond.... call it
        if (numOfRootRings == 1 && !rootCageRings) {
            if (verb > 2) System.err.println("\tTry one ring with cis trans ");

            int ric = ringSystems.nextSetBit(0);
            int[] prts = ringAtoms[ric];

            double[] res = singleRingCoordinate(mol, prts, trRings, btab, verb);


            sgroupAtomSets.or(ringAtomSets[ric]);
            // Reorder the polygon from ring order into ascending atom index order, the order
            // callers read coordinates in. This requires every atom of sgroupAtomSets to be in the
            // ring.
            double[] rc = new double[res.length];
            int idx = 0;
            for (int ia = sgroupAtomSets.nextSetBit(0); ia >= 0; ia = sgroupAtomSets.nextSetBit(ia+1)) {
                int aidx = indexOf(prts, ia);
                rc[2*idx] = res[2*aidx];
                rc[2*idx+1] = res[2*aidx+1];
                idx++;
            }
            return rc;
        }
        //else
        int nd = 0;
        int ns = 0;
        int n = mol.getAtomCount();
        // Atoms are tagged with z == 10.0 to select the system. ns counts only atoms not already
        // at 10.0, so plist and the later loop over z == 10.0 agree only if no other atom holds
        // 10.0 on entry.
        for (int i = ringSystems.nextSetBit(0); i >= 0; i = ringSystems.nextSetBit(i+1)) {
            int[] prts = ringAtoms[i];
            sgroupAtomSets.or(ringAtomSets[i]);
            for (int j = prts.length-1; j >= 0; j--) {
                int idx = prts[j];
                // z == 10.0 marks the atoms of the multi-cycle
                if (mol.getAtom(idx).getZ() != 10.0)  {
                    mol.getAtom(idx).setZ(10.0);
                    ns++;
                }
            }
        }

        //Create molecule with only multi-cycle atoms and connecting bonds
        SelectionMolecule selMol = new SelectionMolecule();
        int[] plist = new int[ns];
        BitSet frontera = new BitSet(ns);

        int idx = 0;
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);

            // plist[i] is read as the molecule index of tMol atom i. frontera marks, by the same
            // packed index, system atoms that have a neighbour outside the system.
            if (a.getZ() == 10.0) {
                selMol.add(a);
                if (isHeavy(a))
                    nd++;
                plist[idx] = i;
                for (int j = 0; j < a.getBondCount(); j++) {
                    if (a.getLigand(j).getZ() != 10.0) {
                        frontera.set(idx);
                        break;
                    }
                }
                idx++;
            }
        }
        int lb = mol.getBondCount();
        for (int i = 0; i < lb; i++) {
            MolBond b = mol.getBond(i);
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();

            if (a1.getZ() == 10.0 && a2.getZ() == 10.0)
                selMol.add(b);
        }

        //we create a Molecule from the selection molecule and we
        //calculate the coords of the mulcycle
        Molecule tMol = new Molecule();
        selMol.clonecopy(tMol);

        SSSWorkAround(tMol);
        //all the same paremeters are based on tMol
        tMol.setDim(0);
        lb = tMol.getBondCount();

        BitSet tr = new BitSet(lb);
        //check the bonds:
        for (int i = 0; i < lb; i++) {
            MolBond b = tMol.getBond(i);
            MolAtom a1 = b.getAtom1();
            int idx1 = tMol.indexOf(a1);
            MolAtom a2 = b.getAtom2();
            int idx2 = tMol.indexOf(a2);
            // l1 and l2 are a neighbour on each end other than the bond partner. Only double bonds
            // with both give a cis/trans reference.
            MolAtom l1 = a1.getBondCount()>1?(a1.getLigand(0) == a2 ? a1.getLigand(1) : a1.getLigand(0)):null;
            MolAtom l2 = a2.getBondCount()>1?(a2.getLigand(0) == a1 ? a2.getLigand(1) : a2.getLigand(0)):null;
            if (l1 != null && l2 != null && b.getType() == 2) {
                int cbond = btab.getBondIndex(plist[idx1], plist[idx2]);
                // 0xc0: cis/trans stereo flags of the bond
                if ((b.getFlags() & 0xc0) != 0) {
                    int il1 = tMol.indexOf(l1);
                    int il2 = tMol.indexOf(l2);
                    MolBond cb = mol.getBond(cbond);
                    b.setFlags(cb.transformCT(mol.getAtom(plist[il1]), mol.getAtom(plist[il2]), cb.getFlags()));
                } else {
                    if (trRings.get(cbond)) tr.set(i);
                }
            } else
                b.setFlags(b.getFlags() & ~0xc0);
        }

        // The multicenter layout is tried only when the system has atoms passing isHeavy and no
        // multicenter group exists yet.
        if (nd != 0 && !hasMulticentSGroup(sgroupAtomSets, (Molecule) mol)) {
            if (verb > 2) System.err.println("\tCONVERT to MULTICENTER");
            if (changeToAndCleanMulticenter(tMol, mol, ringAtomSets, plist, pO, verb)) {
                if (verb > 2) System.err.println("\tMULTICENTER clean successful");
                // 0x4000: centered cycle flag
                for (int i = sgroupAtomSets.nextSetBit(0); i >= 0; i = sgroupAtomSets.nextSetBit(i+1))
                    cyclicAtomFlags[i] |= 0x4000;
                return getMolCoordinates(tMol);
            } else {
                if (verb > 2) System.err.println("\tMULTICENTER clean fail or not necessary");
            }
        }

        // Bonds minus atoms plus one is the cycle rank of a connected graph; 10 atoms and 11 bonds
        // give 2. When the listed ring count differs, the system is treated as a cage. For
        // example, 8 atoms and 9 bonds give 2, so three listed rings take the cage path.
        int nr = tMol.getBondCount() - tMol.getAtomCount() + 1;

        boolean ortzo = ringSystems.cardinality() != nr;

        if (verb > 2) System.err.println("\tCAGE root system "+ortzo+" common bonds "+tr.toString());

        if (ortzo) {
            boolean[] fixed = new boolean[1];
            if (!setCoordinatesFromCageTemplates(tr, frontera, tMol, molRootCages, fixed, verb)) {
                if (verb > 1)
                    System.err.println("\tcage root template not found\n");
                setCoordinatesForCageRingSystem(tr, frontera, tMol, pO, verb);
            } else {
            	if (rootTemplateNeedCorrection != null) rootTemplateNeedCorrection[0] = false;
            }

            // 0x2000: cage system flag
            for (int i = sgroupAtomSets.nextSetBit(0); i >= 0; i = sgroupAtomSets.nextSetBit(i+1))
                cyclicAtomFlags[i] |= 0x2000;
            if (fixed[0]) {
                // 0x200000: root cage template flag
                for (int i = sgroupAtomSets.nextSetBit(0); i >= 0; i = sgroupAtomSets.nextSetBit(i+1))
                    cyclicAtomFlags[i] |= 0x200000;
            }
            return getMolCoordinates(tMol);
        }


        if (setCoordinatesFromTemplates(tr, null, tMol, molRings, linearTemplates, verb)) {
            if (verb > 0)
                System.err.println("\tCoordinate set from template");
            if (rootTemplateNeedCorrection != null) rootTemplateNeedCorrection[0] = false;
            return getMolCoordinates(tMol);
        }

        buildFromSimpleRings(tMol, tr, pO, verb);
        if (verb > 0) System.err.println("\tCoordinate set from simple rings");
        return getMolCoordinates(tMol);
    }


    static double[] getMolCoordinates(MoleculeGraph mol) {
        int n = mol.getAtomCount();
        double[] res = new double[n*2];
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            res[2*i] = a.getX();
            res[2*i+1] = a.getY();
        }
        return res;
    }



    /**
     * Set coordinates to the molecule for root cage based rings.
     * @param trRing contains bond with true double bond stereo
     * @param mol ring system molecule
     */

    static void setCoordinatesForCageRingSystem(BitSet trRing, BitSet frontera, MoleculeGraph mol, PartialOptimization pO, int verb) {
        if (verb > 1) System.err.println("setCoordinatesForCageRingSystem ");
        int[] rc = getLargestSet(trRing, frontera, mol);

        if (rc == null) {
            if (verb > 1) System.err.println("getLargestSet fail");
            // Fallback is the first SSSR ring.
            rc = mol.getSSSR()[0];
        }

        double[] coords = new double[rc.length*2];
        idealPolygon(coords);

        for (int i = 0; i < rc.length; i++) {
            mol.getAtom(rc[i]).setXYZ(coords[2*i], coords[2*i+1], 2.0);
        }

        int[][] allRings = mol.getSSSR();
        int nrings = allRings.length;
        int amount = mol.getAtomCount();

        //place the atoms of the other rings until every atom is fixed
        while (getFixedAtomCount(mol) != amount) {
            BitSet rootCages = getFixedIdxSet(mol);
            for (int i = 0; i < nrings; i++) {
                int[] ringAtomSubsets = convertContinuousAtomIndex(allRings[i], rootCages);

                if (ringAtomSubsets != null)
                    arrangeAtomsInLine(ringAtomSubsets, mol);
            }
        }
        if (checkMolCollapsion(mol)) {
            correctStructure(mol);
        }

        // Optimization runs only when bond lengths fail the check at 1.848.
        if (!bondLengthAcceptable(1.8479999999999999, mol)) {
            if (verb > 4) System.err.println("setCoordinatesForCageRingSystem optimalization");
            optimizeMolecule(mol, null, pO, 0, 0, verb);
        }

    }

    /**
     * Get the outring of the cage ring
     * @param bTr contains bond with true double bond stereo
     * @param fr frontier atoms of the ring system
     * @param mol ring system molecule
     */

    static int[] getLargestSet(BitSet bTr, BitSet fr,  MoleculeGraph mol) {
        int[][] ctab = mol.getCtab();

        int a = 0;
        // Start the search on the first stereo bond's atom, else on the first frontier atom, else
        // on atom 0.
        if (bTr != null && bTr.cardinality() > 0)
            a = mol.indexOf(mol.getBond(bTr.nextSetBit(0)).getAtom1());
        else
            if (fr != null && fr.cardinality() > 0)
                a = fr.nextSetBit(0);

        IntVector ret = new IntVector();
        BitSet visited = new BitSet();
        IntVector current = new IntVector();
        current.add(0);  //step count
        current.add(0);  //frontera
        if (getLargestRing(a, -1, ctab, current, visited, ret, fr, 10000)) {
            // Drop the frontier count so only the ring's atom indices remain.
            ret.remove(0);
            return ret.toArray();
        }
        return null;
    }

    /**
     * Depth-first search over simple paths from the start atom for the longest closed ring.
     * current holds [step count, frontier atom count, path atoms...]; ret holds [frontier count,
     * path atoms...] of the best ring so far. The step count is never decremented on backtracking,
     * so limit caps the whole search; passing it returns false all the way up. fr must not be null
     * here.
     */
    static boolean getLargestRing(int next, int prev, int[][] ctab, IntVector current, BitSet visited, IntVector ret, BitSet fr, int limit) {
        if (visited.get(next)) {
            // A ring closes when the search returns to the path start, current.get(2). Path
            // lengths compare as current.size()-1 against ret.size(), because ret lacks the step
            // slot. On a tie, the ring with more frontier atoms wins. For current [9, 1, 3, 5, 7,
            // 8] returning to 3, ret becomes [1, 3, 5, 7, 8], a four-atom ring.
            if (current.size() > 2 && current.get(2) == next && (((current.size()-1) > ret.size()) ||
                    ((current.size()-1) == ret.size() && ret.get(0) < current.get(1)))) {
                ret.clear();
                ret.addAll(current);
                ret.remove(0);
            }
            return true;
        }

        current.add(next);
        int d = current.get(0);
        if (d > limit) return false;
        current.set(0, ++d);
        visited.set(next);

        int f = current.get(1);
        if (fr.get(next)) {
            f++;
            current.set(1, f);
        }

        int[] conn = ctab[next];
        for (int i = 0; i < conn.length; i++) {
            if (conn[i] == prev) continue;
            if (!getLargestRing(conn[i], next, ctab, current,visited, ret, fr, limit)) return false;
        }
        // Undo this atom's path entry, visited mark and frontier count so sibling branches can
        // pass through it again.
        current.remove(current.size()-1);
        visited.clear(next);
        f = current.get(1);
        if (fr.get(next)) {
            f--;
            current.set(1, f);
        }
        return true;
    }



}
