/*
 * Builds 3D coordinates for a fused fragment by superimposing coordinate sets of two overlapping
 * fragments on their shared atoms and merging them into the result's atom order. In the
 * incremental path, the first constructor maps the shared atoms and the parity centres.
 * invokeBuild then calls nextFuse repeatedly, which asks the two child build commands for more
 * conformers on demand, pairs each new set with the stored sets of the other fragment, filters
 * pairs by parity, fuses them with makeFuse or makeSingleAtomFuse, and keeps results close to the
 * best fit so far; invokeBuild passes the unreported results to the host command. The second
 * constructor feeds a batch path in which doFuse enumerates substitution variants through
 * FindSubstitutions, fits them with FuseFragments.simpleFit and stores every result in coords for
 * getCoords. Counters such as frg1CoordSize, frg1actualCoord and lastReportedFusedCoord persist
 * between invokeBuild calls, so each call continues where the previous one stopped.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.ConformerEquivalenceUtils;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.U;
import beldetia.math.discrete.PermutationIterator;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Vector;

/**
 * Fragment-fragment fusion.
 */
public class FragFragFuser {

    /* If true, do not store all results in coords[][][]
       but send them to the results whenever generated. */
    boolean dontStore = true;

    /* description of the results */
    double[][][] coords = null;

    /* description of the original input molecule */
    myMolecule molecule;

    /* descriptors of the input data */
    int[] frag1atoms, frag2atoms, resatoms, fuseatoms, anchors1, anchors2, anchors;

    /** converters from atom indeces in frags to atom indeces in result */
    int[] involved1, involved2;
    /**
     * Indexed [fragment][molecule atom]: row 0 gives the atom's position in frag1atoms, row 1 its
     * position in frag2atoms, and -1 where that fragment lacks the atom. With frag1atoms {3,5,7}
     * and frag2atoms {7,8,3}, row 0 holds 0 at atom 3, 1 at atom 5 and 2 at atom 7, while row 1
     * holds 0 at atom 7, 1 at atom 8 and 2 at atom 3.
     */
    int [][] involvedLists = null;
    /**
     * Fragment-local positions of the atoms both fragments share, in ascending molecule-atom
     * order: matchList[0][k] and matchList[1][k] name the same atom in frag1 and in frag2. For the
     * example above this gives {0,2} and {2,0}, because atoms 3 and 7 are shared. Only the first
     * constructor fills it.
     */
    int [][] matchList = null;

    /* present coordinate sets of frag1 */
    double[][][] coords1;

    /* present coordinate sets of frag2 */
    double[][][] coords2;

    /* fitting mode flag passed to FuseFragments.simpleFit() */
    boolean multiFit = false;

    /* vector of the coordinate set(s) of the 1st fragment */
    Vector frg1CoordsVec = new Vector();

    /* vector of the coordinate set(s) of the 2nd fragment */
    Vector frg2CoordsVec = new Vector();

    /* fused coordinate sets not reported yet */
    Vector fusedCoordsVec = new Vector();

    /* best fit quality found so far, -1 if none */
    double bestFit = -1;

    /* actual coordinate indeces of fragment1, this may be equal to ..CoordSize-1 */
    int frg1actualCoord = -1;

    /* number of frag1 coordinate sets taking part in the combinations;
       incremented step by step as new combinations are requested */
    int frg1CoordSize = 0;
    /**
     * Set once a frag1 build has failed while the stored frag1 list is not empty; it blocks
     * further frag1 builds, and nextFuse's main loop ends once this flag and frg2Failed are both
     * set.
     */
    boolean frg1Failed = false;

    /**
     * Records that the last frag1 build did not return 1, and frg1FailedEffort holds the effort
     * that was used; nextFuse clears both when a later call brings an effort that the stored one
     * is narrower than.
     */
    boolean frg1FailedFlag = false;
    BuildCommandBase.BuildEffort frg1FailedEffort = null;

    /**
     * Counterparts of the frag1 fields above for the second fragment, updated under the same
     * rules.
     */
    int frg2actualCoord = -1;
    int frg2CoordSize = 0;
    boolean frg2Failed = false;
    boolean frg2FailedFlag = false;
    BuildCommandBase.BuildEffort frg2FailedEffort = null;

    /**
     * Index pointing to the last generated fused structure in
     * the fuser's internal vector fusedCoordsVec.
     */
    int actualFusedCoord = 0;

    /** Index of the last fused structure that was reported to its owner
     * FragFragFuseBuildCommand. Starts at -1.
     */
    int lastReportedFusedCoord = -1;

    /* true while frag2 coordinates are iterated against the current frag1 coordinate */
    boolean frg1Requested = false;

    /* atoms whose parity must be kept consistent between the fused fragments */
    BitSet parityCenters = null;
    /**
     * Number of rows in matchParityDef; 0 turns off all parity computation and filtering in
     * nextFuse.
     */
    int nParities = 0;
    /**
     * One row per parity centre: column 0 is the centre's index into matchList, and columns 1 to 3
     * are matchList indices of up to three shared atoms bonded to it; columns that are not filled
     * stay 0.
     */
    int[][] matchParityDef = null;

    /**
     * Molecule copies taken in the first constructor; checkSingleAtomFuse compares their atom
     * counts and reads their bonds, and frg1Mol also drives the parity-centre search.
     */
    Molecule frg1Mol = null, frg2Mol = null, resMol = null;
    /* replaces several methods of this class where one-atomic fragments are involved */
    boolean singleAtomFuse = false;
    /**
     * Two rows [fragment][0: matched atom, 1: its neighbour] from checkSingleAtomFuse; nextFuse
     * uses them in place of involved1 and involved2 when singleAtomFuse is set.
     */
    int[][] singleAtomFusePositions = null;
    /**
     * Set by nextFuse when it stops early on the vector-size or memory limit; reset to false at
     * the start of each nextFuse call.
     */
    boolean partialSuccess = false;

    /**
     * A fused structure is rejected when its fitQuality exceeds fitLimitSc times bestFit; with
     * bestFit 0.02 the cut is 0.14. fitLimit is also the floor for bestFit, so the cut never drops
     * below 0.07.
     */
    double fitLimitSc = 7.0;
    double fitLimit = 0.0100;

    /**
     * The child commands that produce frag1 and frag2 conformers on demand through build() and
     * getMoreCoordinates(); hostcmd receives the fused results and reports cancellation.
     */
    BuildCommand frag1cmd = null;
    BuildCommand frag2cmd = null;

    FragFragFuseBuildCommand hostcmd = null;
    /**
     * The host command's getCommand() must return a BuildSequence.BuildFuse, or the cast throws
     * ClassCastException. Every atom index in the two fragment lists must be below molecule.a, the
     * row length of involvedLists.
     */
    public FragFragFuser(BuildCommand frag1cmd, BuildCommand frag2cmd,
                         FragFragFuseBuildCommand hostcmd,
                         BitSet parityCenters) {
        this.frag1cmd = frag1cmd;
        this.frag2cmd = frag2cmd;
        this.hostcmd = hostcmd;

        this.molecule = hostcmd.getOrigMol();

        frag1atoms = frag1cmd.getAtomList();
        frag2atoms = frag2cmd.getAtomList();
        resatoms = hostcmd.getAtomList();

        BuildSequence.BuildFuse command
                = (BuildSequence.BuildFuse)hostcmd.getCommand();
        fuseatoms = command.getFuseAtoms();
        anchors1 = command.getAnc1();
        anchors2 = command.getAnc2();
        anchors = command.getAnchAtoms();

        this.parityCenters = parityCenters;

        // The rows cover the whole molecule and start at -1, so any atom outside a fragment reads
        // as absent.
        involvedLists = new int[2][molecule.a];
        for (int i = 0; i < involvedLists[0].length; i++)
            involvedLists[0][i] = involvedLists[1][i] = -1;
        for (int i = 0; i < frag1atoms.length; i++)
            involvedLists[0][frag1atoms[i]] = i;
        for (int i = 0; i < frag2atoms.length; i++)
            involvedLists[1][frag2atoms[i]] = i;
        // The first pass counts the shared atoms so that matchList can be allocated at its exact
        // size; the second pass fills it in the same order.
        int n = 0;
        for (int i = 0; i < involvedLists[0].length; i++)
            if (involvedLists[0][i] >= 0 && involvedLists[1][i] >= 0) n++;

        matchList = new int[2][n];
        int c = 0;
        for (int i = 0; i < involvedLists[0].length; i++)
            if (involvedLists[0][i] >= 0 && involvedLists[1][i] >= 0) {
                matchList[0][c] = involvedLists[0][i];
                matchList[1][c] = involvedLists[1][i];
                c++;
            }
        // involved1 and involved2 alias the two matchList rows, so they hold fragment-local
        // positions, not molecule atom indices.
        involved1 = matchList[0];
        involved2 = matchList[1];

        frg1Mol = frag1cmd.getFragment().getFragMol()
                .getOriginalMolCopy();
        frg2Mol = frag2cmd.getFragment().getFragMol()
                .getOriginalMolCopy();
        resMol = hostcmd.getFragment().getFragMol()
                .getOriginalMolCopy();

        // Single-atom fusion is only considered when one fragment has as many atoms as the result.
        // checkSingleAtomFuse returns null when it finds no unique hydrogen-to-other-element
        // match, and the normal fit then stays in use.
        if (frg1Mol.getAtomCount() == resMol.getAtomCount() ||
                frg2Mol.getAtomCount() == resMol.getAtomCount()) {
            singleAtomFusePositions = checkSingleAtomFuse();

            singleAtomFuse = singleAtomFusePositions != null;
        }

        nParities = 0;
        // Parity centres are searched only for the normal fit. A shared atom qualifies when it is
        // bonded in frg1Mol to three or four other shared atoms; involved1 values serve directly
        // as frg1Mol atom indices. tmpParityCenters is sized for the case where every shared atom
        // qualifies.
        if (!singleAtomFuse) {
            int[] tmpParityCenters = new int[involved1.length];
            MolAtom[] matoms = frg1Mol.getAtomArray();
            for (int i = 0; i < involved1.length; i++) {
                int n1 = 0;
                for (int j = 0; j < involved1.length; j++) {
                    if (i != j) {
                        if (matoms[involved1[i]].isBoundTo(matoms[involved1[j]]))
                            n1++;
                    }
                }
                if (n1 == 3 || n1 == 4) {
                    tmpParityCenters[nParities] = i;
                    nParities++;
                }
            }
            // For each centre, the first three bonded shared atoms in matchList order fill columns
            // 1 to 3. With four such neighbours the fourth is left out, because the scan stops
            // once m reaches 3.
            if (nParities > 0) {
                matchParityDef = new int[nParities][4];
                for (int i = 0; i < nParities; i++) {
                    int j1 = tmpParityCenters[i];
                    matchParityDef[i][0] = j1;
                    int m = 0;
                    for (int j2 = 0; j2 < involved1.length; j2++) {
                        if (j1 == j2) continue;
                        else {
                            if (matoms[involved1[j1]]
                                    .isBoundTo(matoms[involved1[j2]])) {
                                m++;
                                matchParityDef[i][m] = j2;
                            }
                            if (m == 3) break;
                        }
                    }
                }
            }
        }

        // Debug-only output; nothing below changes the fusion state.
        debugPrintout debug = CleanArgs.getDebug();
        if (debug != null) {
            debug.incLevel("FragFragFuser constructor invoked");

            molecule.placeApplet("The original structure");

            molecule.placeApplets("The descriptor tables",
                    new String[]{U.sel(frag1atoms),
                            U.sel(frag1cmd.getCommand().getNonAnchAtoms()),
                            U.sel(anchors1),
                            U.sel(frag2atoms),
                            U.sel(frag2cmd.getCommand().getNonAnchAtoms()),
                            U.sel(anchors2),
                            U.sel(resatoms),
                            U.sel(fuseatoms),
                            U.sel(anchors),
                            U.sel(U.collectSets(parityCenters))},
                    new String[]{"Frag1 atoms", "Frag1 non anchors",
                            "Anchors in frag1",
                            "Frag2 atoms", "Frag2 non anchors",
                            "Anchors in frag2",
                            "Fused fragment atoms",
                            "Common (fuse) atoms",
                            "Anchors in fused",
                            "Parity centers"});

            debug.incLevel("Frag1 mol");
            frag1cmd.getFragment().getFragMol().printout(debug);
            debug.decLevel();

            debug.incLevel("Frag2 mol");
            frag2cmd.getFragment().getFragMol().printout(debug);
            debug.decLevel();

            debug.decLevel();
        }
    }

    /**
     * True only when the last nextFuse call returned because of the 81-structure or memory limit
     * rather than after using up its pairs.
     */
    boolean isPartialSuccess() {
        return partialSuccess;
    }

    /* Fuses until at least one new structure is produced.
       Returns 1 if new coordinates were registered at the host command,
       2 if none were produced, 3 if the build was cancelled.
     */
    int invokeBuild(int buildLevel, BuildCommandBase.BuildEffort effort) {
        int status = 0;
        int fused = 0;

        debugPrintout debug = CleanArgs.getDebug();
        if (debug != null) {
            debug.printB("FragFragFuser.invokeBuild()");
            debug.printBC("nextFuses()");
        }

        // Starting at lastReportedFusedCoord makes the loop run until nextFuse appends at least
        // one structure beyond the last reported one, or returns 2 or 3. buildLevel is not passed
        // on: nextFuse always receives level 1.
        actualFusedCoord = lastReportedFusedCoord;
        status = 1;
        while ( (status == 1) &&
                (actualFusedCoord - lastReportedFusedCoord == 0) )
        {
            status = nextFuse(1, effort);
        }

        // The unreported results are elements lastReportedFusedCoord+1 through actualFusedCoord.
        // Example: with lastReportedFusedCoord at -1 and three new structures, actualFusedCoord is
        // 2, fused is 3 and elements 0 to 2 are copied.
        fused = actualFusedCoord - lastReportedFusedCoord;
        // A cancel returns 3 even when new structures exist; they stay in fusedCoordsVec
        // unreported. Any other status with fused above 0, including 2, still registers them and
        // returns 1.
        if (status == 3) {
            return status;
        } else if (fused > 0) {
            coords = new double[fused][][];
            double[] fusedMinCombFit = new double[fused];
            FuseCoord coord = (FuseCoord)fusedCoordsVec
                    .elementAt(lastReportedFusedCoord + 1);
            int c = 0;
            for (int i = 1; i <= fused; i++) {
                int index = lastReportedFusedCoord + i;
                FuseCoord fcoord = (FuseCoord)fusedCoordsVec
                        .elementAt(index);
                coords[c] = fcoord.coord;
                c++;
            }

            // With dontStore set, the vector is cleared and both indices become -1, which restarts
            // the numbering so the next call reads from element 0 again.
            if (dontStore)
            // the results are passed on in coords[], no need to keep them here
            {
                fusedCoordsVec = new Vector();
                actualFusedCoord = -1;
            }
            lastReportedFusedCoord = actualFusedCoord;

            // The host receives only the coordinate arrays; with dontStore set, the FuseCoord
            // wrappers and their fit values are not kept by this fuser.
            hostcmd.registerCoordinates(coords);
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Sets up the batch path used by doFuse, with ready coordinate sets in place of child
     * commands. clone() on a Java array copies only the outer level, so the per-conformer arrays
     * stay shared with the caller. hostcmd, the child commands, matchList and involvedLists stay
     * null, so invokeBuild and nextFuse cannot run on an object built here.
     */
    public
    FragFragFuser(myMolecule molecule,
                  int[] frag1atoms,
                  int[] frag2atoms,
                  int[] resatoms,
                  int[] fuseatoms,
                  int[] anchors1,
                  int[] anchors2,
                  int[] anchors,
                  double[][][] frag1Coords,
                  double[][][] frag2Coords
    ) {
        this.anchors = anchors;
        this.anchors1 = anchors1;
        this.anchors2 = anchors2;

        coords1 = (double[][][])frag1Coords.clone();
        coords2 = (double[][][])frag2Coords.clone();

        this.frag1atoms = frag1atoms;
        this.frag2atoms = frag2atoms;
        this.fuseatoms = fuseatoms;
        this.molecule = molecule;
        this.resatoms = resatoms;

        debugPrintout debug = CleanArgs.getDebug();
        if (debug != null) {
            debug.incLevel("FragFragFuser constructor invoked");

            molecule.placeApplet("The original structure");

            molecule.placeApplets("The descriptor tables",
                    new String[]{U.sel(frag1atoms),
                            U.sel(frag2atoms),
                            U.sel(resatoms),
                            U.sel(fuseatoms),
                            U.sel(anchors1),
                            U.sel(anchors2),
                            U.sel(anchors)},
                    new String[]{"Frag1 atoms", "Frag2 atoms",
                            "Fused fragment atoms",
                            "Common (fuse) atoms",
                            "Anchors in frag1", "Anchors in frag2",
                            "Anchors in fused"
                    });

            Printouts.place3DApplet("Frag1 (anchors/commons)",
                    molecule.getOriginalMolCopy(),
                    frag1atoms, anchors1, fuseatoms,
                    frag1Coords, anchors1
            );
            Printouts.place3DApplet("Frag2 (anchors/commons)",
                    molecule.getOriginalMolCopy(),
                    frag2atoms, anchors2, fuseatoms,
                    frag2Coords, anchors2
            );

            // The coordinate tables read frag1Coords[0] and frag2Coords[0] to get the atom count,
            // so in debug mode each input needs at least one coordinate set.
            debug.incLevel("Frag1 coordinates");
            debug.Tstart();
            debug.Trow();
            debug.TprintBC("Atom");
            for (int i = 0; i < frag1Coords.length; i++) {
                debug.TprintB("Conf " + i);
            }
            for (int i = 0; i < frag1Coords[0].length; i++) {
                debug.Trow();
                debug.TprintBC("" + i);
                for (int n = 0; n < frag1Coords.length; n++) {
                    debug.Tprint(TextUtils.formatNumber(frag1Coords[n][i][0])
                            + "<BR>" + TextUtils.formatNumber(frag1Coords[n][i][1])
                            + "<BR>" + TextUtils.formatNumber(frag1Coords[n][i][2])
                    );
                }
            }
            debug.Tstop();
            debug.decLevel();

            debug.incLevel("Frag2 coordinates");
            debug.Tstart();
            debug.Trow();
            debug.TprintBC("Atom");
            for (int i = 0; i < frag2Coords.length; i++) {
                debug.TprintB("Conf " + i);
            }
            for (int i = 0; i < frag2Coords[0].length; i++) {
                debug.Trow();
                debug.TprintBC("" + i);
                for (int n = 0; n < frag2Coords.length; n++) {
                    debug.Tprint(TextUtils.formatNumber(frag2Coords[n][i][0])
                            + "<BR>" + TextUtils.formatNumber(frag2Coords[n][i][1])
                            + "<BR>" + TextUtils.formatNumber(frag2Coords[n][i][2])
                    );
                }
            }
            debug.Tstop();
            debug.decLevel();

            debug.decLevel();
        }
    }

    /**
     * Enumerates pairs of (frag1 set, frag2 set) and fuses them, asking a child command for more
     * conformers once every stored pair has been tried. frg1CoordSize and frg2CoordSize count the
     * stored sets already taking part; when one side grows by one, the new set is paired with
     * every set in the other side's window, so each pair is fused once. Returns 1 when something
     * new was added and either every stored pair has been used or a limit was hit, 2 when no new
     * structure comes or a fragment has no stored set, and 3 on cancel.
     */
    private int nextFuse(int buildLevel, BuildCommandBase.BuildEffort effort) {
        boolean parityNotFit = false;
        int newFuses = 0;
        partialSuccess = false;

        int[] involved1 = this.involved1;
        int[] involved2 = this.involved2;

        // In the single-atom case, the local involved arrays hold the [atom, neighbour] pairs from
        // checkSingleAtomFuse. They go to getFuseCoordinatePositions and makeSingleAtomFuse, while
        // the parity code keeps using matchList.
        if (singleAtomFuse) {
            involved1 = singleAtomFusePositions[0];
            involved2 = singleAtomFusePositions[1];
        }

        // The heap in use at entry is the baseline for the growth checks inside the loop.
        Runtime rt = Runtime.getRuntime();
        long maxused = rt.totalMemory() - rt.freeMemory();

        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("Check overrides " + frg1FailedFlag
                            + " " + frg2FailedFlag
            );
            if (frg1FailedFlag && frg1FailedEffort != null) {
                CleanArgs.verbose(frg1FailedEffort.toString());
                CleanArgs.verbose(effort.toString());
            }
        }
        //last call failed, but new is allowed:
        if (frg1FailedFlag && frg1FailedEffort != null &&
                frg1FailedEffort.isNarrowerThan(effort)) {
            frg1FailedFlag = false;
            frg1FailedEffort = null;
            frg1Requested = false;
            if (CleanArgs.doVerbose()) CleanArgs.verbose("Override failed 1");
        }
        //last call failed, but new is allowed:
        if (frg2FailedFlag && frg2FailedEffort != null &&
                frg2FailedEffort.isNarrowerThan(effort)) {
            frg2FailedFlag = false;
            frg2FailedEffort = null;
            frg1Requested = true;
            if (CleanArgs.doVerbose()) CleanArgs.verbose("Override failed 2");
        }

        // Runs while at least one fragment has not been marked failed.
        while (!frg1Failed || !frg2Failed) {
            if (CleanArgs.doVerbose(2)) {
                CleanArgs.verbose("Loop in nextFuse."
                                + frg1actualCoord + " " + frg1CoordSize + " " + frg1CoordsVec.size()
                                + " " + frg2actualCoord + " " + frg2CoordSize + " " + frg2CoordsVec.size()
                                + " " + frg1Requested + " " + frg1Failed + " " + frg2Failed
                );
            }

            // Both indices sit on the last stored set and something new was produced, so the
            // method returns before building more conformers.
            if (frg1actualCoord == frg1CoordsVec.size() - 1 &&
                    frg2actualCoord == frg2CoordsVec.size() - 1
                    && newFuses != 0) {
                return 1;
            }

            if (hostcmd.isCancelled()) {
                if (CleanArgs.verboseLevel > 0) {
                    CleanArgs.verbose("Fragment was cancelled...");
                }
                return 3;
            }

            // Growth since entry is compared with half of the heap that lay above the baseline.
            // Example: totalMemory 1000 and a baseline of 400 trigger this when more than 700 is
            // in use. After gc, the baseline drops to the current use if that is lower.
            if (newFuses != 0 &&
                    2 * (rt.totalMemory() - rt.freeMemory() - maxused) >
                            rt.totalMemory() - maxused) {
                if (CleanArgs.verboseLevel > 0) {
                    CleanArgs.verbose("Calling garbage collector...");
                }
                rt.gc();

                maxused =
                        Math.min(rt.totalMemory() - rt.freeMemory(), maxused);
            }

            /* if at least one fused coordinate was generatd, check
             * limits on memory or vector size to make sure we don't
             * go out of memory here.
             */
            if (newFuses != 0 &&
                    (fusedCoordsVec.size() >= 81 ||
                            2 * (rt.totalMemory() - rt.freeMemory() - maxused) >
                                    rt.totalMemory() - maxused) ) {
                // The method stops with partial success after 81 unreported structures, or when
                // heap growth is still over the limit after the collection step. The caller
                // reports what is there, and the next call continues from the saved counters. The
                // memory message is printed only when the size limit was not the cause.
                if (fusedCoordsVec.size() < 81 &&
                        CleanArgs.verboseLevel > 0) {
                    CleanArgs.verbose("Used memory is: "
                                    + (rt.totalMemory() - rt.freeMemory())
                                    + " of " + rt.totalMemory()
                    );
                    CleanArgs.verbose("Reporing " + fusedCoordsVec.size()
                                    + " conformer(s).");
                }
                partialSuccess = true;
                return 1;
            }

            // Trace from a fresh fuser: the first pass takes the frag1 branch, sets frg1CoordSize
            // to 1 and builds frag1. The next pass lands here, sets frg2CoordSize to 1 and builds
            // frag2. The third pass finds frg1actualCoord 0 inside the window and fuses pair
            // (0,0).
            if (frg1Requested) { // iterating frag2 coordinates
                // While frg1Requested is set, the current frag1 set stays fixed and frag2 advances
                // through 0 to frg2CoordSize-1.
                frg2actualCoord++;

                // The frag2 window is used up for this frag1 set. The next frag2 index,
                // frg2CoordSize, becomes a new set to pair with every frag1 set in the window, so
                // frag1 iteration restarts at -1.
                if (frg2actualCoord >= frg2CoordSize) {
                    frg2actualCoord = frg2CoordSize;
                    frg1actualCoord = -1;
                    frg1Requested = false;
                    frg2CoordSize++;

                    // The new frag2 index has no stored set yet. If frag1 still has stored sets
                    // outside its window, frag2's window is reset to its stored size and frag1
                    // grows by one instead, which avoids calling the build.
                    if (frg2CoordSize > frg2CoordsVec.size()) {
                        //First, fuse further coordinates if frag1 has more available..
                        if (frg2CoordsVec.size() != 0 &&
                                frg1CoordSize < frg1CoordsVec.size()) {
                            frg2actualCoord = -1;
                            frg2CoordSize = frg2CoordsVec.size();
                            frg1actualCoord = frg1CoordSize;
                            frg1CoordSize++;
                            frg1Requested = true;
                            continue;
                        }

                        //Now, generate a new coord to frag2...
                        int gen2 = 0;
                        if (!frg2Failed) {

                            // Any result other than 1 records the failure and its effort, so a
                            // later call with a wider effort can clear it.
                            gen2 = frag2cmd.build(buildLevel, effort);

                            if (gen2 != 1) {
                                //last call was unsucessfull!
                                frg2FailedFlag = true;
                                frg2FailedEffort = effort;
                            }
                        }
                        else gen2 = 2;

                        // A cancel during the child build propagates at once as 3.
                        if (gen2 == 3)
                            return 3;

                        if (gen2 == 1) {
                            // Each new conformer can yield several coordinate sets through
                            // getFuseCoordinatePositions, and each becomes its own FuseCoord. A
                            // null result is skipped, but the method returns 2 when no frag2 set
                            // is stored yet.
                            coords2 = frag2cmd.getMoreCoordinates();
                            for (int j = 0; j < coords2.length; j++) {
                                double[][][] rotCoord =
                                        ConformerEquivalenceUtils
                                                .getFuseCoordinatePositions(
                                                        frag2cmd.getFragment()
                                                                .getFragMol()
                                                                .getOriginalMolCopy(),
                                                        coords2[j], involved2);
                                if (rotCoord == null) {
                                    if (frg2CoordsVec.size() == 0) {
                                        return 2;
                                    }
                                }
                                else {
                                    int[] currentParities = null;
                                    int c2 = 0;
                                    for (int k = 0; k < rotCoord.length; k++) {
                                        FuseCoord caux = new FuseCoord();
                                        caux.m = frag2cmd.getFragment()
                                                .getFragMol()
                                                .getOriginalMolCopy();
                                        caux.coord = rotCoord[k];

                                        // Each value is generalizedParity of the centre and its
                                        // three recorded neighbours, mapped to frag2 positions
                                        // through matchList[1]. It is forced to 0 unless
                                        // usefulParity finds a clear four-neighbour geometry at
                                        // that centre.
                                        if (nParities > 0) {
                                            // The reference is the first stored frag2 set, and it
                                            // is only taken when parityCenters is given.
                                            if (currentParities == null &&
                                                    parityCenters != null &&
                                                    frg2CoordsVec.size() > 0) {
                                                currentParities
                                                        = ((FuseCoord)frg2CoordsVec.elementAt(0)).actualParities;
                                            }

                                            caux.actualParities = new int[nParities];
                                            for (int j1 = 0; j1 < nParities; j1++) {
                                                caux.actualParities[j1]
                                                        = generalizedParity(caux.coord[matchList[1][matchParityDef[j1][0]]],
                                                        caux.coord[matchList[1][matchParityDef[j1][1]]],
                                                        caux.coord[matchList[1][matchParityDef[j1][2]]],
                                                        caux.coord[matchList[1][matchParityDef[j1][3]]]
                                                );
                                                if (caux.actualParities[j1] != 0 &&
                                                        !usefulParity(
                                                                caux,
                                                                matchList[1][matchParityDef[j1][0]]
                                                        ))
                                                    caux.actualParities[j1] = 0;
                                            }
                                            // skip coordinates whose parity contradicts the first stored one
                                            if (currentParities != null) {
                                                // Only a strict sign clash, 1 against -1, counts; a
                                                // 0 on either side never rejects. The clash also
                                                // needs the centre's molecule atom to be set in
                                                // parityCenters.
                                                boolean ok = true;
                                                for (int q = 0; q < nParities; q++) {
                                                    if (caux.actualParities[q] *
                                                            currentParities[q] < 0 &&
                                                            parityCenters.get(frag2atoms[matchList[1][matchParityDef[q][0]]])) {
                                                        ok = false;
                                                        break;
                                                    }
                                                }
                                                if (!ok)
                                                    continue;
                                            }
                                        }

                                        c2++;
                                        frg2CoordsVec.addElement(caux);
                                    }
                                }
                            }
                        } else {
                            // The build failed. With nothing stored there is nothing to fuse, so
                            // the method returns 2. Otherwise the window shrinks back by one and
                            // frag2 is marked failed. If frag1 can still grow, iteration switches
                            // to frag1 at its last index, so the next step opens a new frag1 set.
                            if (frg2CoordsVec.size() == 0) {
                                return 2;
                            }

                            frg2CoordSize--;
                            frg2Failed = true;
                            frg2FailedEffort = effort;

                            if (!frg1Failed) {
                                frg2actualCoord = -1;
                                frg1actualCoord = frg1CoordSize - 1;
                            }
                        }
                    }
                    // Restarts the loop so that the window checks run again before any pair is
                    // fused.
                    continue;
                }
            } else { // iterating frag1 coordinates
                // Mirror of the frag2 branch: the current frag2 set stays fixed while frag1
                // advances.
                frg1actualCoord++;

                if (frg1actualCoord >= frg1CoordSize) {
                    frg1actualCoord = frg1CoordSize;
                    frg2actualCoord = -1;
                    frg1Requested = true;
                    frg1CoordSize++;

                    // The same window exchange as for frag2: stored frag2 sets are used before
                    // frag1 is built again.
                    if (frg1CoordSize > frg1CoordsVec.size()) {
                        //First, fuse further coordinates if frag2 has more available..
                        if (frg1CoordsVec.size() != 0 &&
                                frg2CoordSize < frg2CoordsVec.size()) {
                            frg1actualCoord = -1;
                            frg1CoordSize = frg1CoordsVec.size();
                            frg2actualCoord = frg2CoordSize;
                            frg2CoordSize++;
                            frg1Requested = false;
                            continue;
                        }

                        int gen = 0;
                        if (!frg1Failed) {
                            gen = frag1cmd.build(buildLevel, effort);
                            if (gen != 1) {
                                frg1FailedFlag = true;
                                frg1FailedEffort = effort;

                            }
                        }
                        else gen = 2;


                        if (gen == 3)
                            return 3;

                        if (gen == 1) {
                            // frag1 sets get the same treatment as frag2 sets: they are expanded
                            // through getFuseCoordinatePositions with involved1, their parities
                            // are read through matchList[0], and sets with a sign clash against
                            // the first stored frag1 set are dropped.
                            coords1 = frag1cmd.getMoreCoordinates();
                            for (int j = 0; j < coords1.length; j++) {
                                double[][][] rotCoord =
                                        ConformerEquivalenceUtils
                                                .getFuseCoordinatePositions(
                                                        frag1cmd.getFragment()
                                                                .getFragMol()
                                                                .getOriginalMolCopy(),
                                                        coords1[j], involved1);
                                if (rotCoord == null) {
                                    if (frg1CoordsVec.size() == 0) {
                                        return 2;
                                    }
                                }
                                else {
                                    int[] parities = null;
                                    int c = 0;
                                    for (int k = 0; k < rotCoord.length; k++) {
                                        FuseCoord caux = new FuseCoord();
                                        caux.m = frag1cmd.getFragment()
                                                .getFragMol()
                                                .getOriginalMolCopy();
                                        caux.coord = rotCoord[k];

                                        if (nParities > 0) {
                                            if (parities == null &&
                                                    parityCenters != null &&
                                                    frg1CoordsVec.size() > 0) {
                                                parities
                                                        = ((FuseCoord)frg1CoordsVec.elementAt(0)).actualParities;
                                            }

                                            caux.actualParities = new int[nParities];
                                            for (int j2 = 0; j2 < nParities; j2++) {
                                                caux.actualParities[j2]
                                                        = generalizedParity(caux.coord[matchList[0][matchParityDef[j2][0]]],
                                                        caux.coord[matchList[0][matchParityDef[j2][1]]],
                                                        caux.coord[matchList[0][matchParityDef[j2][2]]],
                                                        caux.coord[matchList[0][matchParityDef[j2][3]]]
                                                );
                                                if (caux.actualParities[j2] != 0 &&
                                                        !usefulParity(
                                                                caux,
                                                                matchList[0][matchParityDef[j2][0]]
                                                        )) {
                                                    caux.actualParities[j2] = 0;
                                                }
                                            }
                                            // skip coordinates whose parity contradicts the first stored one
                                            if (parities != null) {
                                                boolean ok = true;

                                                for (int q = 0; q < nParities; q++) {
                                                    if (caux.actualParities[q] *
                                                            parities[q] < 0 &&
                                                            parityCenters.get(
                                                                    frag1atoms[matchList[0][matchParityDef[q][0]]]
                                                            )) {
                                                        ok = false;
                                                        break;
                                                    }
                                                }
                                                if (!ok)
                                                    continue;
                                            }
                                        }

                                        c++;
                                        frg1CoordsVec.addElement(caux);
                                    }
                                }
                            }
                            continue;
                        } else {
                            // Mirror of the frag2 failure case; when frag2 can still grow, its
                            // next step opens a new frag2 set.
                            if (frg1CoordsVec.size() == 0) {
                                return 2;
                            }

                            frg1CoordSize--;
                            frg1Failed = true;
                            frg1FailedEffort = effort;

                            if (!frg2Failed) {
                                frg1actualCoord = -1;
                                frg2actualCoord = frg2CoordSize - 1;
                            }
                        }
                    }
                    continue;
                }
            }

            // Both indices are now inside their windows, so this pair has not been fused before.
            FuseCoord coord1 = (FuseCoord)frg1CoordsVec.
                    elementAt(frg1actualCoord);
            FuseCoord coord2 = (FuseCoord)frg2CoordsVec.
                    elementAt(frg2actualCoord);

            // A pair is skipped when any centre has opposite nonzero parities in the two sets.
            // Unlike the per-fragment filter, this check does not consult parityCenters.
            if (nParities > 0) {
                for (int j = 0; j < nParities; j++) {
                    if (coord1.actualParities[j] *
                            coord2.actualParities[j] < 0) {
                        parityNotFit = true;
                        break;
                    }
                }

                if (parityNotFit) {
                    parityNotFit = false;
                    continue;
                }
            }

            // coord3 rows follow resatoms order; makeFuse or makeSingleAtomFuse fills them.
            FuseCoord coord3 = new FuseCoord();
            coord3.coord = new double[resatoms.length][3];
            coord3.m = hostcmd.getFragment().getFragMol()
                    .getOriginalMolCopy();

            // The last argument tells makeSingleAtomFuse whether the matched frag1 atom is the
            // hydrogen, which decides which fragment's coordinates form the result.
            if (singleAtomFuse)
                coord3.fitQuality =
                        makeSingleAtomFuse((FuseCoord)frg1CoordsVec.elementAt(frg1actualCoord),
                                (FuseCoord)frg2CoordsVec.elementAt(frg2actualCoord),
                                coord3,
                                involved1,
                                involved2,
                                frg1Mol.getAtom(involved1[0]).getAtno()==1
                        );
            else
                coord3.fitQuality =
                        makeFuse((FuseCoord)frg1CoordsVec.elementAt(frg1actualCoord),
                                (FuseCoord)frg2CoordsVec.elementAt(frg2actualCoord),
                                coord3);

            // fitQuality is treated as lower-is-better. The first result, or one strictly below
            // bestFit and above fitLimit, becomes the new best; any other result is kept only if
            // it is at most fitLimitSc times bestFit. Example with bestFit 0.02: 0.15 is rejected,
            // 0.10 is stored, 0.005 is stored without changing bestFit because it is not above
            // fitLimit, and 0.015 becomes the new best.
            if (bestFit != -1 &&
                    !(coord3.fitQuality < bestFit &&
                            coord3.fitQuality > fitLimit)) {
                if (coord3.fitQuality > fitLimitSc * bestFit) {
                    if (CleanArgs.verboseLevel > 1)
                        System.err.println("Wrong fit: " + coord3.fitQuality
                                        + " > "
                                        + (fitLimitSc * bestFit)
                        );

                    // A rejected pair restarts the loop only when nothing new exists yet;
                    // otherwise control falls through to the end check below.
                    if (newFuses == 0)
                        continue;
                }
                else {
                    actualFusedCoord++;
                    fusedCoordsVec.addElement(coord3);
                    newFuses = 1;
                }
            }
            else {
                // new best fit: drop unreported structures that are now too bad
                bestFit = Math.max(coord3.fitQuality, fitLimit);
                // The floor at fitLimit keeps the rejection cut from shrinking toward zero.
                // Removing element j shifts later elements down, so j and actualFusedCoord both
                // step back. Example: a new best of 0.015 gives a cut of 0.105, so a stored 0.12
                // is removed and a stored 0.10 stays. Structures that were already reported are
                // not checked again.
                for (int j = lastReportedFusedCoord + 1;
                     j <= actualFusedCoord; j++) {
                    FuseCoord tmp =
                            (FuseCoord)fusedCoordsVec.elementAt(j);
                    if (tmp.fitQuality > fitLimitSc * bestFit) {
                        fusedCoordsVec.removeElementAt(j);
                        if (CleanArgs.verboseLevel > 1)
                            System.err.println("Remove fit!!! " + tmp.fitQuality + " > "+
                                    (fitLimitSc * bestFit));
                        j--;
                        actualFusedCoord--;
                    }
                }
                actualFusedCoord++;
                fusedCoordsVec.addElement(coord3);
                newFuses = 1;
            }

            // The same exit as at the top of the loop, checked right after a fuse.
            if (frg1actualCoord == frg1CoordsVec.size() - 1 &&
                    frg2actualCoord == frg2CoordsVec.size() - 1
                    && newFuses != 0) {
                return 1;
            }

        }
        // Reached once both fragments are marked failed without an earlier exit.
        return 2;
    }

    /**
     * Builds the result from a single fragment's set. The fragment whose matched atom is the
     * hydrogen supplies every result coordinate, after its hydrogen is placed along its own bond
     * at the length the other fragment has between the matched atom and its neighbour. It returns
     * 0, so in nextFuse these results never exceed the cut: the first one sets bestFit to
     * fitLimit, and later ones stay below fitLimitSc times that.
     */
    private double makeSingleAtomFuse(FuseCoord coord1, FuseCoord coord2,
                                      FuseCoord coord3, int[] involved1,
                                      int[] involved2, boolean firstIsH) {
        double[][] fusedPoint1 = null;
        double[][] fusePoint2 = null;

        int for1 = -1, for2 = -1, pt1 = -1, pt2 = -1;
        int swapIndex = 1;

        double[][] swapV, staticV;

        // the fragment carrying the hydrogen is moved onto the other one
        if (firstIsH) {
            swapIndex = 0;
            swapV = U.clone(coord1.coord);
            staticV = coord2.coord;

            for1 = involved1[0];
            pt1 = involved1[1];
            for2 = involved2[0];
            pt2 = involved2[1];
        }
        else {
            swapV = U.clone(coord2.coord);
            staticV = coord1.coord;
            for1 = involved2[0];
            pt1 = involved2[1];
            for2 = involved1[0];
            pt2 = involved1[1];
        }

        setBondLength(swapV[for1], swapV[pt1], staticV[for2], staticV[pt2]);

        // Each result atom is looked up in the chosen fragment through involvedLists, so every
        // result atom must belong to that fragment. checkSingleAtomFuse only offers this case when
        // that fragment has as many atoms as the result.
        for (int i = 0; i < resatoms.length; i++) {
            int index = involvedLists[swapIndex][resatoms[i]];
            coord3.coord[i][0] = swapV[index][0];
            coord3.coord[i][1] = swapV[index][1];
            coord3.coord[i][2] = swapV[index][2];
        }

        return 0;
    }

    /**
     * Fuses one pair: both sets go to JQuatFit with matchList as the correspondence. Shared atoms
     * are then combined with per-atom weights, while unshared atoms are taken from their own
     * fragment. The value quatfit returns becomes fitQuality.
     */
    private double makeFuse(FuseCoord coord1, FuseCoord coord2,
                            FuseCoord coord3
    ) {
        double[][] c1 = U.clone(coord1.coord);
        double[][] c2 = U.clone(coord2.coord);

        // Weights are indexed by fragment-local atom; 0.5 and 0.5 place a shared atom at the
        // midpoint of its two positions.
        double[][] weight = new double[2][];
        weight[0] = new double[c1.length];
        weight[1] = new double[c2.length];

        for (int i = 0; i < weight[0].length; i++)
            weight[0][i] = 0.5;
        for (int i = 0; i < weight[1].length; i++)
            weight[1][i] = 0.5;

        int[][] ctab1 = coord1.m.getCtab();
        int[][] ctab2 = coord2.m.getCtab();

        for (int i = 0; i < matchList[0].length; i++) {
            int atno1 = coord1.m
                    .getAtom(matchList[0][i])
                    .getAtno();
            int atno2 = coord2.m
                    .getAtom(matchList[1][i])
                    .getAtno();

            // a terminal hydrogen matched to a heavy atom takes the other
            // fragment's position, with its own bond length
            if (atno1 == 1 && atno1 != atno2 &&
                    ctab1[matchList[0][i]].length ==
                            1) {
                // Applies when the frag1 atom is a hydrogen with exactly one bond and the frag2
                // atom is another element. The neighbour's frag2 position comes from
                // involvedLists, so that neighbour must also be shared. Weights 0 and 1 make the
                // result take the frag2 position only, and the c1 hydrogen is set to the frag2
                // bond length before the fit.
                int neighbor = ctab1[matchList[0][i]][0];
                int indexNeighbor = involvedLists[1][frag1atoms[neighbor]];
                weight[0][matchList[0][i]] = 0.0;
                weight[1][matchList[1][i]] = 1.0;

                setBondLength(c1[matchList[0][i]], c1[neighbor],
                        c2[matchList[1][i]], c2[indexNeighbor]);
            }

            if (atno2 == 1 && atno1 != atno2 &&
                    ctab2[matchList[1][i]].length ==
                            1) {
                // Mirror case: a one-bond hydrogen in frag2 matched to another element in frag1
                // gives the frag1 position full weight.
                int neighbor = ctab2[matchList[1][i]][0];
                int indexNeighbor = involvedLists[0][frag2atoms[neighbor]];
                weight[1][matchList[1][i]] = 0.0;
                weight[0][matchList[0][i]] = 1.0;

                setBondLength(c2[matchList[1][i]], c2[neighbor],
                        c1[matchList[0][i]], c1[indexNeighbor]);
            }
        }

        // The combination below uses c1 and c2 as they stand after this call.
        JQuatFit jq = new JQuatFit(c1);
        double ret = jq.quatfit(c2, matchList);

        // For each result atom, presence in both fragments gives the weighted sum, for example
        // 0.5·(1,0,0) + 0.5·(3,0,0) = (2,0,0). Presence in frag1 alone copies its frag1 position,
        // and the last branch takes atoms found only in frag2.
        for (int i = 0; i < resatoms.length; i++) {
            int i1, i2;
            i1 = involvedLists[0][resatoms[i]];
            i2 = involvedLists[1][resatoms[i]];
            if (i1 >= 0 && i2 >= 0) {
                coord3.coord[i][0]
                        = c1[i1][0] * weight[0][i1] +
                        c2[i2][0] * weight[1][i2];
                coord3.coord[i][1]
                        = c1[i1][1] * weight[0][i1] +
                        c2[i2][1] * weight[1][i2];
                coord3.coord[i][2]
                        = c1[i1][2] * weight[0][i1] +
                        c2[i2][2] * weight[1][i2];
            }
            else if (i1 >= 0) {
                coord3.coord[i][0] = c1[i1][0];
                coord3.coord[i][1] = c1[i1][1];
                coord3.coord[i][2] = c1[i1][2];
            }
            else {
                coord3.coord[i][0] = c2[i2][0];
                coord3.coord[i][1] = c2[i2][1];
                coord3.coord[i][2] = c2[i2][2];
            }
        }

        if (CleanArgs.doVerbose(2)) {
            ErrPrint.errPrint("Fragment #0:", coord1.m, c1);
            ErrPrint.errPrint("Fragment #1:", coord2.m, c2);
            ErrPrint.errPrint("Fragment #0:", coord3.m, coord3.coord);
        }

        return ret;

    }

    /* moves a1 along the notA1-a1 direction so that its distance from notA1
       equals the distance between a2 and notA2 */
    void
    setBondLength(double[] a1,
                  double[] notA1,
                  double[] a2,
                  double[] notA2) {
        // Example: if a1 - notA1 has length 1.0 and a2 - notA2 has length 1.5, scale is 1.5, so a1
        // moves to notA1 plus 1.5 times its old offset and keeps its direction. Only a1 is
        // written. If a1 equals notA1, l1A is 0 and a1 becomes NaN.
        double[] velement = new double[a1.length];
        double l1A = 0;
        double l2A = 0;

        for (int i = 0; i < a1.length; i++) {
            velement[i] = a1[i] - notA1[i];

            l1A += velement[i] * velement[i];
            l2A += (a2[i] - notA2[i]) *
                    (a2[i] - notA2[i]);
        }

        double scale = Math.sqrt(l2A / l1A);

        for (int i = 0; i < a1.length; i++)
            a1[i] = notA1[i] + scale * velement[i];
    }

    /**
     * Maps each molecule atom index to its position in indeces, with -1 for unlisted atoms; length
     * must exceed every listed index. Example: length 5 with indeces {3,1} gives {-1,1,-1,0,-1}. A
     * repeated atom keeps its last position.
     */
    int[] inverseIndeces(int length, int[] indeces) {
        int[] inverse = new int[length];
        for (int i = 0; i < length; i++)
            inverse[i] = -1;
        for (int i = 0; i < indeces.length; i++)
            inverse[indeces[i]] = i;
        return inverse;
    }

    /**
     * determine substitution indeces: neighbor and center in the fragment,
     * for anchors having exactly one neighbor in the fragment
     */
    int[][] substIndeces(int[][] ctab,
                         int[] atoms,
                         int[] inverse,
                         int[] anchors) {
        // Rows are four wide, with columns 2 and 3 left at 0 for fillRestSubst. An anchor with no
        // neighbour, or several neighbours, in atoms is skipped; for exactly one, iNeighbor1 holds
        // that neighbour's local index. An anchor that is itself outside atoms gets -1 in column
        // 1.
        int[][] subst = null;
        Vector vec = new Vector();

        BitSet bset = new BitSet(ctab.length);
        for (int i = 0; i < atoms.length; i++)
            bset.set(atoms[i]);
        for (int i = 0; i < anchors.length; i++) {
            int index1 = anchors[i];
            int iAtom1 = inverse[index1];
            int n = 0;
            int iNeighbor1 = -1;
            for (int j = 0; j < ctab[index1].length; j++) {
                int j1 = ctab[index1][j];
                if (bset.get(j1)) {
                    n++;
                    iNeighbor1 = inverse[j1];
                }
            }
            if (n == 1) {
                int[] arr = new int[2];
                arr[0] = iNeighbor1;
                arr[1] = iAtom1;
                vec.add(arr);
            }
        }
        subst = new int[vec.size()][4];
        for (int i = 0; i < vec.size(); i++) {
            int[] arr = (int[])(int[])vec.get(i);
            subst[i][0] = arr[0];
            subst[i][1] = arr[1];
        }
        return subst;
    }

    /*  col0:neighbor in frag1, col1:atom in frag1,
        col2:neighbor in other frag, col3:atom in other frag
    */
    void fillRestSubst(int[][] subst,
                       int[] atoms,
                       int[] inverse
    ) {
        // Columns 0 and 1 are positions in atoms. Translating them back to molecule atoms and
        // through inverse gives the same two atoms' positions in the other fragment, or -1 where
        // that fragment lacks them.
        int icol1 = 2;
        for (int irow = 0; irow < subst.length; irow++) {
            for (int icol2 = 0; icol2 < 2; icol2++) {
                int index = inverse[atoms[subst[irow][icol2]]];
                subst[irow][icol1 + icol2] = index;
            }
        }
    }

    int fillCommon(int iCommon,
                   int[] atoms,
                   int[] inverse1,
                   int[] inverse2,
                   int[][] common
    ) {
        // Each atom contributes its position in both fragments, index1 to row 0 and index2 to row
        // 1. The return value adds the current length of row 0 to iCommon, and doFuse only passes
        // it from one call to the next.
        for (int i = 0; i < atoms.length; i++) {
            int index1 = inverse1[atoms[i]];
            int index2 = inverse2[atoms[i]];
            common[0] = U.appendUnique(common[0], index1);
            common[1] = U.appendUnique(common[1], index2);
        }
        return iCommon + common[0].length;
    }


    /* Fuses all substitution variants of frag1 and frag2 found by
       FindSubstitutions and stores the resulting coordinate sets in coords.
    */
    public boolean doFuse() {
        // The outer loop runs over substitution variants of frag1 and the inner loop over frag2
        // variants made against that frag1 variant. Each pair is substituted, fitted and appended
        // to coordList in resatoms order. frag1atoms and frag2atoms are overwritten inside the
        // loops and restored from the saved copies at the end, while coords1 and coords2 keep the
        // last variant. Always returns true.
        debugPrintout debug = CleanArgs.getDebug();
        if (debug != null) debug.incLevel("doFuse() method");

        if (debug != null) debug.println("do magic here...");

        int[][] ctab = molecule.getCtab();
        int[][] inList1 = null;
        int[][] anList1 = null;
        int[] frag1atoms1 = frag1atoms;
        int[] frag2atoms1 = frag2atoms;
        Vector coordList = new Vector();
        Printouts.place3DApplet(
                "Frag1 before FindSubstitutions (anchors/commons)",
                molecule.getOriginalMolCopy(),
                frag1atoms, anchors1, fuseatoms,
                coords1, anchors1
        );

        FindSubstitutions fSub =
                new FindSubstitutions(molecule.getOriginalMolCopy(),
                        frag1atoms, fuseatoms, anchors1, coords1);
        if (debug != null) {
            debug.println("findTopologyOKFrags.dummyMode: " +
                    fSub.dummyMode);
            if (!fSub.dummyMode)
                debug.println(
                        "findTopologyOKFrags.centers.length: " +
                                fSub.centers.length);
        }
        while (fSub.hasNext()) {
            FindSubstitutions.SubstFrag temp =
                    (FindSubstitutions.SubstFrag)fSub.next();
            frag1atoms = temp.frag1Atoms;
            coords1 = temp.frag1Coords;
            // inverse1 is taken from the outer variant before the inner loop replaces frag1atoms.
            int[] inverse1 = inverseIndeces(ctab.length, frag1atoms);
            Printouts.place3DApplet(
                    "Frag2 before FindSubstitutions (anchors/commons)",
                    molecule.getOriginalMolCopy(),
                    frag2atoms, anchors2, fuseatoms,
                    coords2, anchors2
            );
            FindSubstitutions fSub1 =
                    new FindSubstitutions(molecule.getOriginalMolCopy(),
                            frag2atoms, frag1atoms, fuseatoms,
                            anchors2, coords2, coords1);
            while (fSub1.hasNext()) {
                FindSubstitutions.SubstFrag temp2
                        = (FindSubstitutions.SubstFrag)fSub1.next();
                // The inner enumerator is built with frag2 in the first role, so its frag2 fields
                // describe the current frag1 and its frag1 fields the current frag2.
                frag1atoms = temp2.frag2Atoms;
                coords1 = temp2.frag2Coords;
                frag2atoms = temp2.frag1Atoms;
                coords2 = temp2.frag1Coords;

                Printouts.place3DApplet(
                        "Frag1 FindSubstitutions (anchors/commons)",
                        molecule.getOriginalMolCopy(),
                        frag1atoms, anchors1, fuseatoms,
                        coords1, anchors1
                );
                Printouts.place3DApplet(
                        "Frag2 FindSubstitutions (anchors/commons)",
                        molecule.getOriginalMolCopy(),
                        frag2atoms, anchors2, fuseatoms,
                        coords2, anchors2
                );

                int[] inverse2 = inverseIndeces(ctab.length, frag2atoms);

                // frag1 anchors with exactly one neighbour in frag1 get their neighbour and own
                // positions, plus the same atoms' positions in frag2. doSubstitutions then
                // receives every frag1 set with the first frag2 set as the second argument.
                if (anchors1 != null) {
                    int[][] subst = substIndeces(ctab, frag1atoms, inverse1, anchors1);
                    fillRestSubst(subst, frag1atoms, inverse2);
                    if (debug != null) {
                        debug.Tstart();
                        debug.Trow();
                        debug.TprintBC("Subst#");
                        for (int i2 = 0; i2 < 4; i2++) {
                            debug.TprintBC("" + i2);
                        }
                        for (int i1 = 0; i1 < subst.length; i1++) {
                            debug.Trow();
                            debug.TprintBC("" + i1);
                            for (int i2 = 0; i2 < 4; i2++) {
                                debug.Tprint("" + subst[i1][i2]);
                            }
                        }
                        debug.Tstop();
                        Printouts.place3DApplet(
                                "frag1 before subst",
                                molecule.getOriginalMolCopy(),
                                frag1atoms, coords1
                        );
                    }
                    FuseFragments.doSubstitutions(coords1, coords2[0], subst);
                    if (debug != null)
                        Printouts.place3DApplet(
                                "frag1 after subst",
                                molecule.getOriginalMolCopy(),
                                frag1atoms, coords1
                        );
                }

                // The same step for frag2's anchors, with the first frag1 set as it stands after
                // the frag1 substitutions.
                if (anchors2 != null) {
                    int[][] subst = substIndeces(ctab, frag2atoms, inverse2, anchors2);
                    fillRestSubst(subst, frag2atoms, inverse1);
                    if (debug != null) {
                        debug.Tstart();
                        debug.Trow();
                        debug.TprintBC("Subst2#");
                        for (int i2 = 0; i2 < 4; i2++) {
                            debug.TprintBC("" + i2);
                        }
                        for (int i1 = 0; i1 < subst.length; i1++) {
                            debug.Trow();
                            debug.TprintBC("" + i1);
                            for (int i2 = 0; i2 < 4; i2++) {
                                debug.Tprint("" + subst[i1][i2]);
                            }
                        }
                        debug.Tstop();
                        Printouts.place3DApplet(
                                "frag2 before subst",
                                molecule.getOriginalMolCopy(),
                                frag2atoms, coords2
                        );
                    }
                    FuseFragments.doSubstitutions(coords2, coords1[0], subst);
                    if (debug != null)
                        Printouts.place3DApplet(
                                "frag2 after subst",
                                molecule.getOriginalMolCopy(),
                                frag2atoms, coords2
                        );
                }

                // common starts as two empty rows. Fuse atoms, then frag1 anchors, then frag2
                // anchors are added, giving the paired positions passed to simpleFit.
                int[][] common = new int[2][0];
                for (int i = 0; i < common[0].length; i++)
                    common[0][i] = common[1][i] = -1;
                int nCommon = fillCommon(0, fuseatoms, inverse1, inverse2, common);
                if (debug != null) {
                    debug.println("common #1:");
                    debug.printVector(common[0]);
                    debug.printVector(common[1]);
                }

                if (anchors1 != null) {
                    nCommon = fillCommon(nCommon, anchors1, inverse1, inverse2, common);
                    if (debug != null) {
                        debug.println("common #2:");
                        debug.printVector(common[0]);
                        debug.printVector(common[1]);
                    }
                }

                if (anchors2 != null) {
                    nCommon = fillCommon(nCommon, anchors2, inverse1, inverse2, common);
                    if (debug != null) {
                        debug.println("common #3:");
                        debug.printVector(common[0]);
                        debug.printVector(common[1]);
                    }
                }

                // multiFit is passed through unchanged.
                double[][][] qCoords =
                        FuseFragments.simpleFit(coords1, coords2, common, multiFit);

                if (debug != null) {
                    Printouts.place3DApplet(
                            "frag1 after qFit",
                            molecule.getOriginalMolCopy(),
                            frag1atoms, coords1,
                            anchors1
                    );

                    Printouts.place3DApplet(
                            "frag2 after qFit",
                            molecule.getOriginalMolCopy(),
                            frag2atoms, coords2,
                            anchors2
                    );
                }

                // frag2 atoms not in common follow the frag1 atoms in the fitted sets
                int[] inverse3 = new int[frag2atoms.length];

                // Example: frag1 with 5 atoms and frag2 with 4, of which positions 0 and 2 are in
                // common[1], give inverse3 {-1,5,-1,6}. Unshared frag2 atoms are numbered after
                // all frag1 atoms, in their own order.
                BitSet bset = new BitSet(frag2atoms.length);
                for (int i = 0; i < common[1].length; i++)
                    bset.set(common[1][i]);
                int index = 0;
                for (int i = 0; i < inverse3.length; i++) {
                    inverse3[i] = -1;
                    if (!bset.get(i)) {
                        inverse3[i] = frag1atoms.length + index;
                        index++;
                    }
                }

                // resInv maps each result atom to its row in qCoords: its frag1 position when
                // frag1 has the atom, otherwise its shifted frag2 position.
                int[] resInv = new int[resatoms.length];
                for (int i = 0; i < resatoms.length; i++) {
                    if (inverse1[resatoms[i]] != -1)
                        resInv[i] = inverse1[resatoms[i]];
                    else
                        resInv[i] = inverse3[inverse2[resatoms[i]]];
                }

                if (debug != null) {
                    debug.println("fuseAtoms");
                    debug.printVector(fuseatoms);
                    debug.println("frag1:");
                    debug.printVector(frag1atoms);
                    debug.println("frag1 inverse:");
                    debug.printVector(inverse1);
                    debug.println("anchors1:");
                    debug.printVector(anchors1);
                    debug.println("frag1 common:");
                    debug.printVector(common[0]);
                    debug.println("frag2:");
                    debug.printVector(frag2atoms);
                    debug.println("frag2 inverse:");
                    debug.printVector(inverse2);
                    debug.println("anchors2:");
                    debug.printVector(anchors2);
                    debug.println("frag2 common:");
                    debug.printVector(common[1]);
                    debug.println("result:");
                    debug.printVector(resatoms);
                    debug.println("tmpInd:");
                    debug.printVector(inverse3);
                    debug.println("resInd:");
                    debug.printVector(resInv);
                }


                // A row-count mismatch is only printed; the remapping still runs.
                if (qCoords[0].length != resatoms.length)
                    System.err.println(
                            "Consistency error in FragFragFuser:" +
                                    qCoords[0].length + "!=" + resatoms.length
                    );
                // Each fitted set is reordered into resatoms order. The rows are references into
                // qCoords, not copies.
                for (int j = 0; j < qCoords.length; j++) {
                    double[][] coord = new double[qCoords[0].length][];
                    for (int i = 0; i < resatoms.length; i++) {
                        int i1 = resInv[i];
                        coord[i] = qCoords[j][i1];
                    }
                    coordList.add(coord);
                }
            }
        }
        // coords holds the sets of every variant pair, in enumeration order.
        coords = new double[coordList.size()][][];
        for (int j = 0; j < coordList.size(); j++)
            coords[j] = (double[][])(double[][])coordList.get(j);
        Printouts.place3DApplet(
                "Fused results)",
                molecule.getOriginalMolCopy(),
                resatoms, anchors1, fuseatoms,
                coords, anchors2
        );
        this.frag1atoms = frag1atoms1;
        this.frag2atoms = frag2atoms1;
        if (debug != null) debug.decLevel();
        return true;
    }


    /**
     * Returns the fused coordinate sets.
     */
    public double[][][] getCoords() {
        return coords;
    }


    /* Returns 1 or -1 depending on the side of v3 relative to the plane
       spanned by v1 and v2 around origo, 0 if this cannot be decided. */
    static int generalizedParity(double[] origo, double[] v1,
                                 double[] v2, double[] v3) {
        // Zero means undecided and is returned in three cases: the two lengths derived for v1 and
        // v2 multiply to less than 1e-15, |cos| exceeds 0.9, or |scalar| is below 0.1. Otherwise
        // the sign of scalar decides. Example: scalar 0.05 gives 0, 0.3 gives 1 and -0.3 gives -1.
        int parity = 0;
        double EPSILON = 1.0E-15;

        double[] a1 = V.minus(v1, origo);
        double[] a2 = V.minus(v2, origo);
        double[] a3 = V.minus(v3, origo);
        double a1l = Math.sqrt(V.dot(a1));
        double a2l = Math.sqrt(V.dot(a2));
        double alp = a1l * a2l;

        /* Failing condition: vector(s) is/are 0 */
        if (alp < EPSILON) {
            return parity;
        }

        double cos = V.dot(a1, a2) / alp;

        /* Failing condition: angle between v1 and v2 is too small */
        if (Math.abs(cos) > 0.9) {
            return parity;
        }

        double[] crossp = V.vectProd(V.scale(a1, 1.0 / a1l, a1),
                V.scale(a2, 1.0 / a2l, a2));

        double a3l = Math.sqrt(V.dot(a3));
        double scalar = V.dot(crossp, a3) / a3l;

        if (Math.abs(scalar) < 0.1) {
            return parity;
        }

        parity = (scalar > 0) ? 1 : -1;
        return parity;
    }


    /**
     * Returns true if the center has four neighbors and, for every ordering
     * of them, the third and the fourth neighbor lie on opposite sides of the
     * plane of the center and the first two neighbors.
     */
    static boolean usefulParity(FuseCoord c, int center) {

        // Only a centre with exactly four neighbours in c.m can pass. For every ordering the
        // iterator yields, par1 * par2 must be exactly -1; an undecided 0, or equal signs for the
        // third and fourth neighbours, returns false at once. nextFuse zeroes a centre's parity
        // whenever this returns false.
        int[][] ctab = c.m.getCtab();
        if (ctab[center].length != 4)
            return false;

        PermutationIterator pi = new PermutationIterator(4);
        while (pi.hasNext()) {
            int[] p = pi.next();
            // p is mapped in place from neighbour slots to atom indices before use.
            for (int i = 0; i < 4; i++)
                p[i] = ctab[center][p[i]];
            int par1 = generalizedParity(c.coord[center],
                    c.coord[p[0]],
                    c.coord[p[1]],
                    c.coord[p[2]]
            );
            int par2 = generalizedParity(c.coord[center],
                    c.coord[p[0]],
                    c.coord[p[1]],
                    c.coord[p[3]]
            );
            if (par1 * par2 != -1)
                return false;
        }

        return true;
    }

    /**
     * Looks for a single matched position where a terminal hydrogen of one
     * fragment corresponds to a terminal non-hydrogen atom of the other.
     * Returns the matched atom and its neighbor in both fragments
     * ([fragment][0: atom, 1: neighbor]), or null if there is no such
     * unique position in the fragment having as many atoms as the result.
     */
    private int[][] checkSingleAtomFuse() {
        // Scans shared atom pairs for a one-bond hydrogen on one side matched to a one-bond atom
        // of another element on the other side. n1 counts the case with the hydrogen in frag1 and
        // n2 the case with it in frag2, and each keeps its last match. Example: a single frag1
        // hydrogen matched this way, with frag1 as large as the result, returns {{hydrogen, its
        // neighbour in frag1}, {matched atom, its neighbour in frag2}}. Two such matches set n1 to
        // 2 and fall through.
        Molecule[] mols = new Molecule[2];
        mols[0] = frg1Mol;
        mols[1] = frg2Mol;
        int[][][] ctabs = new int[2][][];
        ctabs[0] = mols[0].getCtab();
        ctabs[1] = mols[1].getCtab();
        int[][] positions1 = null;
        int[][] positions2 = null;
        int n1 = 0;
        int n2 = 0;
        for (int i = 0; i < matchList[0].length; i++) {
            MolAtom[] matoms = new MolAtom[2];
            matoms[0] = mols[0].getAtom(matchList[0][i]);
            matoms[1] = mols[1].getAtom(matchList[1][i]);
            if (matoms[0].getAtno() == 1 && ctabs[0][matchList[0][i]].length == 1
                    && matoms[1].getAtno() != 1
                    && ctabs[1][matchList[1][i]].length == 1) {
                positions1 = new int[2][2];
                for (int k = 0; k < 2; k++) {
                    positions1[k][0] = matchList[k][i];
                    positions1[k][1] = ctabs[k][matchList[k][i]][0];
                }
                n1++;
            }
            if (matoms[1].getAtno() == 1 && ctabs[1][matchList[1][i]].length == 1
                    && matoms[0].getAtno() != 1
                    && ctabs[0][matchList[0][i]].length == 1) {
                positions2 = new int[2][2];
                for (int k = 0; k < 2; k++) {
                    positions2[k][0] = matchList[k][i];
                    positions2[k][1] = ctabs[k][matchList[k][i]][0];
                }
                n2++;
            }
        }
        // The frag1-hydrogen case is checked first, so it wins when both cases qualify.
        if (n1 == 1 && frg1Mol.getAtomCount() == resMol.getAtomCount()) {
            return positions1;
        }
        if (n2 == 1 && frg2Mol.getAtomCount() == resMol.getAtomCount()) {
            return positions2;
        }
        return null;
    }

    /* one coordinate set of a fragment or of the fused result */
    class FuseCoord {
        /**
         * m is the molecule copy whose bonds usefulParity and makeFuse read. coord holds
         * fragment-local rows for fragment sets and resatoms-ordered rows for fused sets.
         */
        public Molecule m = null;
        public double[][] coord = null;
        /**
         * Set only on fused sets; nextFuse prefers lower values.
         */
        public double fitQuality = 0.0;
        public double energy = 0.0;
        /**
         * One value per parity centre in matchParityDef order, each -1, 0 or 1; left null when
         * nParities is 0.
         */
        public int[] actualParities = null;
    }
}
