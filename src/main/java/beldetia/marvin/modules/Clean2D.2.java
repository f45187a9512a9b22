package beldetia.marvin.modules;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.BondTable;
import beldetia.util.IntVector;
import java.util.BitSet;

/**
 * The Clean2D class is a cleaner 2D implementation.
 * <p/>
 * <p>It converts the molecule graph representation to a 2D geometry.
 * Changes the <tt>Molecule</tt> object. Does not remove H atoms
 * or aromatize the molecule!
 */

public class Clean2D extends MarvinModule implements StereoConstants {

    /**
     * Every fragment cleaned by this instance reads the settings and limits below; cleanFragment
     * rewrites partialClean and the shared tables on each call.
     */
    private String[] template_local = null;
    private long timeStart = 0L;
    private long timeStart_structure = 0L;

    //	Time limits.
    //	timeLimit should be set for overall period
    /**
     * Maximum time for clean in milliseconds including all molecules.
     */
    private long timeLimit = 10000L;
    /**
     * Maximum time for clean in milliseconds for one molecule.
     */
    private long timeLimit_structure = 5000L;

    private IntVector[] MoleculeInvariants = null;
    private IntVector[] CageMolInv = new IntVector[Clean2D.CAGETEMPLATEFILES.length];

    private int Debug = 0;
    private static int Error = 0;	//0 = no error to report, 1 = warning only!
    private int molCount = 0;

    /**
     * A partial optimization class. Takes care of the partial
     * optimization of structures.
     */
    private PartialOptimization opt = new PartialOptimization();

    private boolean removeCTEither = false;
    private boolean partialClean = false;
    private int[] fixedAtoms = null;

    //when set, the molecule is not reoriented after cleaning
    private boolean use_2D_Alignment = false;
    private boolean addHydrogensToChiralAtoms = false;
    private boolean addExplicitHToCageSystem = false;
    private boolean setParities = true;
    private boolean useStereoFromFlags = false;
    private boolean wedgeClean = false;
    private boolean forceTemplates = false;

    int levelAheadLimit = Integer.MAX_VALUE;
    int stepLimit = 4999;
    int[][] cssr;
    int[][] ctab;
    BondTable btab;
    int[] fragID;
    double[][] intang;
    BitSet[] ringBitset;
    boolean[] isRingBond;
    int[][] atomInRing;
    int[][] commRingAtomNu;
    double coll_dist_sq = 0.5929;

    int cleanFragment(MoleculeGraph molecule, int[] fragmentFlags) {
        timeStart_structure = System.currentTimeMillis();
        // A one-element array so that calcInitialGeometry and calcRingCoordinates can change the
        // flag, and the change is seen at the alignment step near the end.
        boolean[] performAlignment = new boolean[1];
        performAlignment[0] = !use_2D_Alignment;

        int natom = molecule.getAtomCount();		//number of atoms in molecule
        // With fewer than two atoms there is nothing to lay out, so fragmentFlags is left
        // untouched and 0 is returned.
        if (natom < 2) {
            return (0);	//OK
        }
        cssr = molecule.getCSSR();
        ctab = molecule.getCtab();
        btab = molecule.getBondTable();
        DPoint3 origFragCenter = null;
        //Save the fragment's center if the molecule is not 0D
        boolean notStructure0D = isMoleculeNot0Dimension(molecule);
        if (notStructure0D) {
            origFragCenter = molecule.calcCenter();
        }

        //Save stereo info to the stereobit so that we don't get a different structure at the end.
        int[] stereoFlags = null;
        // Stereo is recorded before any coordinate or Z value changes, because it is restored from
        // these flags afterwards. With useStereoFromFlags set, stereoFlags stays null.
        if (!useStereoFromFlags) {
            stereoFlags = storeStereoInFlags(molecule, cssr,
                    btab, notStructure0D, partialClean, addHydrogensToChiralAtoms);
        }

        // Z values act as markers later: 5.0 for a removed terminal H and 2.0 for an atom that has
        // been placed. Zeroing them first stops stale Z values from being read as markers.
        setZ(molecule, 0.0);

        //Check if there are any fixed atoms
        int[] fix = getAndSetFixedIdxes(molecule);
        // If every atom is fixed there is nothing to move. The result is 0 and no flags are copied
        // back.
        if (fix != null && fix.length == natom) {
            setZ(molecule, 0.0);
            return (0);
        }

        boolean singleFixed = (fix != null && fix.length == 1);
        DPoint3 singleFixedLoc = null;
        if (singleFixed) {
            MolAtom atom = molecule.getAtom(fix[0]);
            singleFixedLoc = atom.getLocation();
            atom.setZ(0.0); //Remember this atom for later use!
        }
        // Partial clean needs at least two fixed atoms. A single fixed atom only has its location
        // remembered above.
        partialClean = (fix != null && fix.length > 1);
        //Debug
        if (Debug > 0) {
            System.err.println("The fragment needs partialClean " +
                    partialClean);
        }
        // if fixed points are in more than one fragment error return
        if (getFragCount(molecule, fix) > 1) {
            if (Debug > 0) {
                System.err.println("The fixed indexes are located in " +
                        "more than one fragment");
            }
            setZ(molecule, 0.0);
            // Return codes are 0 for success, 2 when the fixed atoms span several fragments, and 3
            // when the geometry calculation fails.
            return (2); //error: return
        }

        // no alignment at partial clean
        if (partialClean) {
            // Under partial clean the fixed atoms must keep their positions, so the result is
            // never reoriented.
            performAlignment[0] = false;
        }

        //work on a copy without the terminal hydrogens
        MoleculeGraph clone = molecule;
        // Partial clean works on the molecule itself with its hydrogens. Otherwise the
        // hydrogen-free copy has its own atom and bond indices, so all three tables must be taken
        // from it.
        if (!partialClean) {
            clone = removeTerminalHydrogens(molecule);
            ctab = clone.getCtab();
            btab = clone.getBondTable();
            cssr = clone.getCSSR();
        }

        // Carefully remove CT flags from small rings.
        if (!CleanUtil.removeCTflagFromSmallRings(clone)) {
            //there was TRANS flag on at least one ring bond
            System.err.println("Warning: TRANS ring bond in ring smaller" +
                    " than size 8. Stereo property is removed. ");
        }

        int bcount = clone.getBondCount();
        int atomCount = clone.getAtomCount();

        // Holds x and y for each atom, so 10 atoms take 20 entries. It is used to restore the
        // input if fixed atoms collide.
        double[] savedCoords = new double[atomCount * 2];
        saveCoordinates(clone, savedCoords);

        int[] atomFlags = new int[atomCount]; //flags
        int ringcount = cssr.length; //number of rings in the molecule

        // Indexed by bond. Each entry holds the size of the smallest ring that contains the bond.
        int[] ringsize = new int[bcount];
        ringBitset = new BitSet[ringcount];
        atomInRing = new int[atomCount][];
        commRingAtomNu = new int[ringcount][ringcount];
        isRingBond = new boolean[bcount];
        setupRingInfo(cssr, clone, ringsize, ringBitset, atomFlags, atomInRing, commRingAtomNu, btab, isRingBond);

        clone.setDim(2);

        //reset the intang and fragID
        intang = new double[bcount][bcount];//max # of bonds in molecule
        // The slot after the last atom is not an atom; it is the fragment counter.
        fragID = new int[clone.getAtomCount() + 1];
        fragID[fragID.length - 1]++; //first fragment ID=1

        boolean OK =
                calcInitialGeometry(clone, performAlignment, stepLimit, savedCoords, atomFlags);

        //place the explicit hydrogens on the original molecule
        if (!clone.equals(molecule)) {
            if (Debug > 2) {
                System.err.println("EXPLICIT H in the molecule" +
                        " (atomcount " + molecule.getAtomCount() + ")");
            }

            // Coordinates are copied back to the full molecule, so every table is rebuilt for its
            // indices, which include the hydrogens.
            setBondFlags(stereoFlags, molecule);
            setNonHCoordinates(clone, molecule);
            ctab = molecule.getCtab();
            btab = molecule.getBondTable();
            cssr = molecule.getCSSR();

            //number of rings in the molecule
            ringcount = cssr.length;
            bcount = molecule.getBondCount();
            natom = molecule.getAtomCount();
            atomInRing = new int[natom][];

            int[] newFragID = new int[natom + 1];

            transformAtomFlagsAndIDs(fragmentFlags, atomFlags,
                    newFragID, fragID, molecule);
            atomFlags = fragmentFlags;	//update the array
            fragID = newFragID;

            isRingBond = new boolean[bcount];
            // A terminal H cannot be in a ring, so the ring count and ringBitset are unchanged.
            // Only atomInRing and isRingBond are rebuilt here, and the atom flags have already
            // been mapped.
            setupRingInfo(cssr, molecule, null, ringBitset, null, atomInRing, (int[][]) null, btab, isRingBond);

            //reset the intang
            intang = new double[bcount][bcount];//max # of bonds in molecule

            generateInternalAngleForFixedLigands(molecule,
                    ctab, btab, intang);
            arrangeHydrogens(molecule, ctab, btab, intang,
                    atomInRing, isRingBond, cssr,
                    ringBitset, opt);
        }

        // addExpHtoCage appends atoms at the end, so existing indices stay valid. Only atomInRing
        // needs extending, with an empty ring list for each new atom.
        if (addExplicitHToCageSystem) {
            //add explicit hydrogens to non H-bondable fixed cage
            // systems
            addExpHtoCage(molecule, atomFlags, ctab);
            ctab = molecule.getCtab();
            btab = molecule.getBondTable();
            bcount = molecule.getBondCount();

            //reset the intang
            intang = new double[bcount][bcount];

            natom = molecule.getAtomCount();
            int[][] atomInRings = new int[natom][];
            System.arraycopy(atomInRing, 0, atomInRings, 0, atomInRing.length);
            for (int i = atomInRing.length; i < natom; i++) {
                atomInRings[i] = new int[0];
            }
            atomInRing = atomInRings;

            generateInternalAngleForFixedLigands(molecule, ctab, btab, intang);
            arrangeHydrogens(molecule, ctab, btab, intang, atomInRing, isRingBond, cssr, null, opt);

        }


        setZ(molecule, 0.0);

        if (!OK) {
            if (Error == 1 || Debug > 0) {
                System.err.println("Geometry calculation failure");
                if (Debug > 0) {
                    saveMoleculeToFile(clone, false,
                            "clean_fail_" +
                                    molCount + ".mrv");
                }
            }

            // Flags are copied back even on failure, so the caller sees how far the layout got.
            System.arraycopy(atomFlags, 0, fragmentFlags, 0,
                    atomFlags.length);
            return (3);
        }
        if (performAlignment[0]) {
            orientMolecule(molecule, ctab, btab, atomFlags, fragID, cssr, atomInRing);
        }
        if (!partialClean) {
            //move the fragment back to its original center
            translateToCenter(origFragCenter, molecule);
        }
        if (setParities) {
            molecule.setDim(2);
            if (!setParityFromFlags(molecule, !wedgeClean)
                    &&
                    Error == 1) {
                System.err.println("setParity error");
            }
        }
        if (!removeCTEither) {
            CleanUtil.setCTWigglyBond(molecule);
        }
        if (singleFixed) {
            CTransform3D mat = new CTransform3D();
            MolAtom atom = molecule.getAtom(fix[0]);
            DPoint3 dp = atom.getLocation();
            mat.setTranslation(dp.x - singleFixedLoc.x, dp.y - singleFixedLoc.y, 0.0);
            molecule.transform(mat);
        }

        //Copy the results to the fragment
        System.arraycopy(atomFlags, 0, fragmentFlags, 0,
                atomFlags.length);
        return (0);
    }


    static MoleculeGraph removeTerminalHydrogens(MoleculeGraph mg) {
        boolean modified = false;
        Molecule copy = new Molecule();
        mg.clonecopy(copy);
        // removeAtom is passed this value for every hydrogen removed.
        int disconn = -35;
        int[] bc = new int[copy.getAtomCount()];
        // Bond counts are taken before any removal. In an H–H pair both start with one bond, but
        // after the first is removed the second has none and is kept, so the copy is never left
        // empty.
        for (int i = bc.length - 1; i >= 0; i--) {
            bc[i] = copy.getAtom(i).getBondCount();
        }
        // Removal runs from the highest index down, so lower indices stay the same in the copy and
        // in mg, and mg.getAtom(i) is the atom just removed.
        for (int i = bc.length - 1; i >= 0; i--) {
            MolAtom atom = copy.getAtom(i);
            if (atom.getAtno() == 1 && bc[i] == 1 && atom.getBondCount() == 1) {
                int flag = 0;
                MolBond cbond = null;
                MolAtom ligand = atom.getLigand(0);
                int bcount = ligand.getBondCount();
                for (int j = 0; j < bcount; j++) {
                    MolBond b = ligand.getBond(j);
                    if (b.getType() == 2) {
                        // 0x1c0 is 448, the same mask passed to setFlags below.
                        flag = b.getFlags() & 0x1c0;
                        // When the removed H is an end atom of the cis/trans reference, the
                        // direction is swapped: (64 & 0xc0) ^ 0xc0 = 128 and (128 & 0xc0) ^ 0xc0 =
                        // 64.
                        if ((flag == 128 ||
                                flag == 64)
                                && (b.getCTAtom1() == atom || b.getCTAtom4() == atom)) {
                            //swap the direction flags of the bond
                            flag = ((flag & 0x00c0) ^ 0x00c0);
                        }
                        cbond = b;
                    }
                }
                copy.removeAtom(i, disconn);
                modified = true;
                // A Z of 5.0 marks the atom as removed. setNonHCoordinates skips these atoms when
                // copying coordinates back.
                mg.getAtom(i).setZ(5.0);

                if (cbond != null && flag != 0) {
                    cbond.setFlags(flag, 448);
                }
            }
        }

        // If nothing was removed the same object is returned, so clone.equals(molecule) in
        // cleanFragment is true and the copy-back is skipped.
        if (modified) {
            return copy;
        } else {
            return mg;
        }
    }

    static void addExpHtoCage(MoleculeGraph molecule, int[] atomFlags,
                              int[][] ctab) {

        // natom is read once, so hydrogens added in the loop are never visited and atomFlags need
        // only cover the original atoms.
        int natom = molecule.getAtomCount();
        for (int i = 0; i < natom; i++) {
            if ((atomFlags[i] & 0x2000) != 0) {
                MolAtom atom = molecule.getAtom(i);
                int[] connectedatomsIdx = ctab[i];
                int numberOfH_Bond = 0;
                for (int iligand : connectedatomsIdx) {
                    if ((atomFlags[iligand] & 1) == 0) {
                        numberOfH_Bond = 1;
                        break;
                    }
                }
                int type = atom.getFlags() & 7;
                // One H is added only when every ligand carries ring flag bit 1, the type bits are
                // neither 0 nor 7, and implicit H remain. At most one H is added per atom, placed
                // at the origin.
                if (type != 0 && type != 7
                        && numberOfH_Bond == 0
                        && atom.getImplicitHcount() > 0) {
                    MolAtom hatom = new MolAtom(1, 0.0, 0.0, 0.0);
                    molecule.add(hatom);
                    molecule.add(new MolBond(atom, hatom, 1));
                }
            }
        }
    }


    static MolAtom[] addAtoms(MolAtom[] atoms,
                              MoleculeGraph mg, int from) {
        int natom = mg.getAtomCount();
        MolAtom[] newatoms = new MolAtom[natom];
        // atoms must not be longer than mg's atom count. Entries from atoms.length up to from stay
        // null.
        System.arraycopy(atoms, 0, newatoms, 0, atoms.length);
        for (int i = from; i < natom; i++) {
            newatoms[i] = mg.getAtom(i);
        }
        return newatoms;
    }

    static void setNonHCoordinates(MoleculeGraph source, MoleculeGraph dest) {
        int natom = dest.getAtomCount();
        int k = 0;
        // Atoms are copied in order, skipping those marked with Z 5.0. This works because source
        // keeps the relative order of dest's other atoms.
        for (int i = 0; i < natom; i++) {
            MolAtom a = dest.getAtom(i);
            if (a.getZ() == 5.0) {
                continue;
            }
            a.setLocation(source.getAtom(k++).getLocation());

        }
    }

    static void setupRingInfo(int[][] cssr,
                              MoleculeGraph molecule,
                              int[] ringsize,
                              BitSet[] ringBitset,
                              int[] atomFlags,
                              int[][] atomInRing,
                              int[][] commRingAtomNu,
                              BondTable btab,
                              boolean[] isRingBond) {
        // Aromaticity is tested on a clone so the input molecule is not aromatized.
        MoleculeGraph arom = (MoleculeGraph) molecule.clone();
        arom.aromatize();

        // The caller sizes atomInRing to the atom count, isRingBond to the bond count and
        // ringBitset to the ring count. ringsize, atomFlags and commRingAtomNu may be null to skip
        // their parts.
        int natom = molecule.getAtomCount();
        int[] natomInRing = new int[atomInRing.length];
        for (int i = atomInRing.length - 1; i >= 0; i--) {
            // Each row first has room for every ring and is trimmed to the real count below.
            atomInRing[i] = new int[cssr.length];
        }

        for (int i = cssr.length - 1; i >= 0; i--) {
            int[] ring = cssr[i];
            BitSet bs = null;
            if (ringBitset != null) {
                bs = new BitSet(natom);
            }
            for (int j = ring.length - 1; j >= 0; j--) {
                int a = ring[j];
                if (ringBitset != null) {
                    bs.set(a);
                }
                if (atomFlags != null) {
                    atomFlags[a] |= 1;
                    if (isAromatic(arom.getAtom(a))) {
                        atomFlags[a] |= 256;
                    }
                }
                atomInRing[a][natomInRing[a]++] = i;
            }
            if (ringBitset != null) {
                ringBitset[i] = bs;
            }
        }
        for (int i = atomInRing.length - 1; i >= 0; i--) {
            int[] iring = new int[natomInRing[i]];
            System.arraycopy(atomInRing[i], 0, iring, 0, iring.length);
            atomInRing[i] = iring;
        }

        // The table is symmetric and counts shared atoms: two fused six-rings share 2. The
        // diagonal is never written.
        if (ringBitset != null && commRingAtomNu != null) {
            for (int i = cssr.length - 1; i >= 0; i--) {
                BitSet bs1 = ringBitset[i];
                for (int j = i - 1; j >= 0; j--) {
                    BitSet bs = (BitSet) ringBitset[j].clone();
                    bs.and(bs1);
                    int n = bs.cardinality();
                    commRingAtomNu[i][j] = n;
                    commRingAtomNu[j][i] = n;
                }
            }
        }

        for (int i = cssr.length - 1; i >= 0; i--) {
            int[] a = cssr[i];
            int l = a.length;
            for (int j = l - 1; j >= 0; j--) {
                // The modulo closes the ring: in a six-ring, j = 5 pairs the last atom with the
                // first.
                int idx = btab.getBondIndex(a[j], a[(j + 1) % l]);
                isRingBond[idx] = true;
                if (ringsize != null) {
                    // 0 means the bond has no ring size yet. A bond in both a 5-ring and a 6-ring
                    // keeps 5.
                    if (ringsize[idx] == 0 || ringsize[idx] > l) {
                        ringsize[idx] = l;
                    }
                }
            }
        }
    }

    /**
     * Calculates the initial 2D coordinates of the molecule.
     */
    boolean calcInitialGeometry(MoleculeGraph molecule, boolean[] performAlignment,
                                int steps,
                                double[] savedCoords,
                                int[] atomFlags) {
        int natom = molecule.getAtomCount();
        molecule.getBondCount();
        if (natom < 2) {
            // Reached when hydrogen removal leaves one atom. Z 2.0 marks an atom as placed.
            molecule.getAtom(0).setZ(2.0);
            return (true);
        }

        // Only the default limit is scaled, roughly halving as the atom count doubles: 150 atoms
        // give 1249 steps, and 400 or more give 100.
        if (steps == 4999) {
            if (natom < 50) {
                steps = 4999;
            } else if (natom < 100) {
                steps = 2499;
            } else if (natom < 200) {
                steps = 1249;
            } else if (natom < 400) {
                steps = 624;
            } else {
                steps = 100;
            }
        }

        if (fixedAtoms != null && fixedAtoms.length > 0
                && !setFixFlag(molecule, atomFlags, Debug)) {
            //restore the original coordinates
            if (Debug > 1) {
                System.err.println("Collision of fixed atoms!");
            }
            // On collision the input coordinates are restored before returning failure.
            restoreCoordinates(molecule, savedCoords);

            return false;		//collision occured
        }

        // mark the terminal atoms
        setTerminalAtoms(molecule, atomFlags, fragID);

        //this should be called before setAtomTypes
        int[][] treeFirstLinks = new int[natom][natom]; //i<-j
        int[][] treeLastLinks = new int[natom][natom]; //j->i
        int[] lastFirstAtom = setLongestChain(atomFlags, btab, treeFirstLinks, treeLastLinks);
        setAtomTypes(molecule, atomFlags, ctab, fragID, Debug);

        // mark the degenerate atoms
        setDegenerateFlags(molecule, ctab, atomFlags);

        boolean OK = true;

        if (cssr.length > 0) {
            if (partialClean) {
                setZ(molecule, 0.0);

                OK = fixPartialRingCoordinates(
                        molecule, ctab, btab, atomFlags,
                        intang, atomInRing,
                        commRingAtomNu, cssr, ringBitset,
                        isRingBond, fragID,
                        MoleculeInvariants,
                        CageMolInv, forceTemplates,
                        template_local,
                        opt, Debug);

                fixFixedAtoms(molecule, atomFlags);
            } else {
                OK =
                        calcRingCoordinates(molecule, ctab, btab, atomFlags,
                                intang, atomInRing,
                                commRingAtomNu,
                                cssr, ringBitset,
                                isRingBond,
                                fragID,
                                MoleculeInvariants,
                                CageMolInv,
                                forceTemplates,
                                template_local,
                                Debug, opt,
                                performAlignment,
                                timeStart, timeLimit, timeStart_structure, timeLimit_structure);
            }
        }

        // Hitting the time limit here returns before any chain atom gets coordinates.
        if (timeLimit(timeStart, timeLimit, timeStart_structure, timeLimit_structure)) {
            return false;
        }

        if (Debug > 5) {
            printAtomFlags(atomFlags, fragID);
        }
        if (OK) {

            //after the coordinates of ring atoms are given
            //we must generate coordinates for e.g: *=C=C=C=*
            //put the double bonded atoms between the ends
            //in one line with the whole chain
            setStereoAtomIntAng(molecule, atomFlags, ctab, btab,
                    intang, fragID, atomInRing, Debug);

            //the longest chain should be fixed up for double bonds
            //run this part after setStereoAtomIntAng!!!
            fixLongestChainInternalAngleToTrans(lastFirstAtom, molecule,
                    atomFlags, ctab, btab, intang, Debug);

            fixChainInternalAngles(molecule, atomFlags,
                    ctab, btab, intang, fragID, Debug);

            fixIntAngForRestAtoms(molecule,
                    atomFlags, ctab, btab, intang, fragID, Debug);

            if (partialClean) {
                generateInternalAngleForFixedLigands(molecule, ctab, btab, intang);

                generateIntangAtPartialClean(molecule, ctab, btab, intang,
                        atomInRing, cssr, ringBitset,
                        atomFlags, isRingBond);
            }

            if (timeLimit(timeStart, timeLimit, timeStart_structure, timeLimit_structure)) {

                if (Debug > 0) {
                    System.err.println("Time limit reached. Set coordinates without backtrack.");
                }

                // With zero steps and no trees, coordinates are still produced from the angles,
                // but the result is reported as a failure.
                generateCoordinates(molecule, atomFlags,
                        ctab, btab, intang, fragID,
                        partialClean, 0,
                        0, opt,
                        0, 0, 0, 0,
                        0.0,
                        (int[][]) null, (int[][]) null, Debug);

                return false;
            }


            generateCoordinates(molecule, atomFlags, ctab, btab, intang, fragID,
                    partialClean,
                    levelAheadLimit, steps,
                    opt,
                    timeStart, timeLimit, timeStart_structure, timeLimit_structure,
                    coll_dist_sq, treeFirstLinks, treeLastLinks, Debug);


            if (steps > 0) {
                correctCoordsForOptimization(molecule, atomFlags, 0.2635111111111111);
            }

            if (steps > 0) {
                if (checkMolCollapsion(molecule, atomFlags)) {

                    if (Debug > 0) {
                        System.err.println("Collapsion after coordinate generation. Set coordinates without backtrack.");
                    }

                    generateCoordinates(molecule, atomFlags,
                            ctab, btab, intang, fragID,
                            partialClean, 0,
                            0, opt,
                            0, 0, 0, 0,
                            0.0,
                            (int[][]) null, (int[][]) null, Debug);

                    return false;
                }
            }

            return (true);	//generation was ok

        }

        return (false);

    }

    static void generateInternalAngleForFixedLigands(MoleculeGraph molecule,
                                                     int[][] ctab, BondTable btab, double[][] intang) {
        int natom = molecule.getAtomCount();
        for (int i = 0; i < natom; i++) {
            // Only placed atoms, marked with Z 2.0, have usable coordinates to turn into angles.
            if (molecule.getAtom(i).getZ() == 2.0) {
                coordinate2IntAng(i, ctab[i], btab, molecule, intang);
            }
        }
    }

    static void generateIntangAtPartialClean(MoleculeGraph molecule,
                                             int[][] ctab, BondTable btab,
                                             double[][] intang,
                                             int[][] atomInRing,
                                             int[][] cssr,
                                             BitSet[] ringBitset,
                                             int[] atomFlags,
                                             boolean[] isRingBond) {
        int natom = molecule.getAtomCount();
        for (int i = natom - 1; i >= 0; i--) {
            int[] connectedAtomIndexes = ctab[i];
            if ((atomFlags[i] & 0x200) != 0) {
                if ((atomFlags[i] & 0x8000) == 0 &&
                        hasNonfixedLigand(molecule, connectedAtomIndexes)) {
                    generateIntAngForLigands(i, ctab, btab, molecule, intang,
                            atomInRing, cssr,
                            ringBitset, atomFlags,
                            false, isRingBond);
                }
            }
        }
    }

    static boolean fixPartialRingCoordinates(MoleculeGraph molecule,
                                             int[][] ctab, BondTable btab,
                                             int[] atomFlags,
                                             double[][] intang,
                                             int[][] atomInRing,
                                             int[][] commRingAtomNu,
                                             int[][] cssr,
                                             BitSet[] ringBitset,
                                             boolean[] isRingBond,
                                             int[] fragID,
                                             IntVector[] MoleculeInvariants,
                                             IntVector[] CageMolInv,
                                             boolean forceTemplates,
                                             String[] template_local,
                                             PartialOptimization opt, int Debug) {
        //expand the ring bitset by connecting systems one by one
        int ringcount = cssr.length;
        int atomCount = molecule.getAtomCount();
        // ring starts with every ring set, and ring systems are taken from it one per loop pass.
        BitSet systemRingBitset = new BitSet(ringcount);
        BitSet ring = new BitSet(ringcount);
        for (int i = ringBitset.length - 1; i >= 0; i--) {
            ring.set(i);
        }

        while (locateRingSystem(systemRingBitset, ring, commRingAtomNu)) {
            if (Debug > 0) {
                System.err.println("Partial clean Ring System " +
                        systemRingBitset.toString() + "  " +
                        ring.toString());
            }

            assignFragIdToRingSystem(systemRingBitset, cssr, fragID);

            BitSet ringConnectedBonds = new BitSet(molecule.getBondCount());
            int degradeds[] = partialCleanRingDegradation(ringBitset,
                    systemRingBitset,
                    ringConnectedBonds,
                    cssr,
                    atomFlags, molecule);

            BitSet atomBitset = new BitSet(molecule.getAtomCount());

            boolean hasfixedA =
                    hasAtomFixedPartialClean(systemRingBitset, cssr, atomFlags);

            boolean OK = true;

            if (hasfixedA) {
                OK = setRootSystemFromPartialInfo(
                        molecule,
                        ringBitset,
                        systemRingBitset,
                        intang,
                        cssr,
                        btab,
                        atomBitset,
                        atomInRing,
                        ringConnectedBonds,
                        MoleculeInvariants,
                        CageMolInv,
                        forceTemplates,
                        template_local, Debug,
                        opt,
                        atomFlags,
                        isRingBond);
            } else {
                // coord holds x, y pairs in ascending index order of atomBitset. Each atom gets Z
                // 2.0 to mark it as placed.
                double[] coord = setRingSystem(molecule,
                        ringBitset,
                        systemRingBitset,
                        atomBitset,
                        cssr,
                        btab,
                        ringConnectedBonds,
                        MoleculeInvariants,
                        CageMolInv,
                        forceTemplates,
                        template_local,
                        atomFlags,
                        Debug, opt, null);
                if (coord == null) {
                    // Returning here leaves the systems placed in earlier passes where they are.
                    return false;
                }
                int idx = 0;
                for (int i = atomBitset.nextSetBit(0); i >= 0; i = atomBitset.nextSetBit(i + 1)) {
                    MolAtom a = molecule.getAtom(i);
                    a.setXYZ(coord[idx], coord[idx + 1], 2.0);
                    idx += 2;
                }
            }

            if (!OK) {
                return (false);
            }

            BitSet rbs = new BitSet(ringcount);
            for (int i = degradeds.length - 1; i >= 0; i--) {
                int aD = degradeds[i];
                rbs.clear();
                rbs.set(aD);
                BitSet abs = new BitSet(atomCount);
                double[] coord = setRingSystem(
                        molecule, ringBitset, rbs, abs,
                        cssr, btab, ringConnectedBonds,
                        MoleculeInvariants,
                        CageMolInv, forceTemplates,
                        template_local,
                        atomFlags,
                        Debug, opt, null);

                if (coord == null) {
                    return false;
                }
                connectToFixedSystem(coord, molecule, abs, atomBitset, Debug);
                // Degraded rings are added to the system, so the angle steps below cover them too.
                systemRingBitset.or(rbs);
            }
            ringCoordsToIntang(molecule, systemRingBitset, cssr,
                    ctab, btab, intang);
            generateIntAngForRingLigands(molecule, systemRingBitset, cssr, atomFlags,
                    ctab, btab, intang, atomInRing, ringBitset, isRingBond);
            setZToIntAngle(molecule, systemRingBitset, cssr);
            // Cleared so that the next pass starts a new system.
            systemRingBitset.clear();
        }
        return (true);
    }
}
