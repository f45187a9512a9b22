/*
 * Builds a fusion of two fragments that share "OA" anchor atoms. The constructor copies the fused
 * fragment into an extended molecule and splits each shared anchor into two hydrogen caps: the
 * anchor itself stays on the first fragment's base, and a new atom is added on the second
 * fragment's base. It then builds each fragment separately, remaps each onto the extended molecule
 * with PermutateBuildCommand, and joins them through a FragFragFuseBuildCommand held in fusec.
 * invokeBuild runs fusec, then for each conformer and anchor picks the closest pair of cap
 * hydrogens and writes their midpoint for the anchor. The index arrays filled by the constructor
 * are the state that invokeBuild reads.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.util.IntVector;

public class OABuildCommand extends BuildCommand {

    /**
     * Build description for this command: the fuse's atoms, with the shared anchors moved out of
     * the anchor list and into the non-anchor list.
     */
    BuildSequence.Build cmd = null;
    /**
     * Fuse command over both remapped fragment builds; invokeBuild and hasDirectBuildChildFailed
     * delegate to it.
     */
    BuildCommand fusec = null;

    /**
     * Per shared anchor, the anchor's index in the extended molecule; the constructor turns that
     * atom into the hydrogen cap on the first fragment's base.
     */
    int[] oa1InExtMol = null;
    /**
     * Per shared anchor, the extended-molecule index of the first fragment's anchor base;
     * oa2BaseInExt holds the second fragment's base.
     */
    int[] oa1BaseInExt = null;

    /**
     * Per shared anchor, the index of the hydrogen appended to the extended molecule as the cap on
     * the second fragment's base.
     */
    int[] oa2InExtMol = null;
    int[] oa2BaseInExt = null;

    /**
     * Per shared anchor, the terminal hydrogens on each base whose bond descriptor matches the
     * cap's bond; invokeBuild chooses one hydrogen from each set.
     */
    IntVector[] oa1set = null;
    IntVector[] oa2set = null;

    /**
     * Maps an extended-molecule index to that atom's index in fusec's conformer coordinate arrays.
     */
    int[] extmolToFused = null;

    /**
     * True only when the fuse reports at least one resolved shared anchor.
     */
    boolean hasOA = false;

    @Override
    boolean hasDirectBuildChildFailed() {
        return fusec.hasDirectFragmentBuildChildFailed_0();
    }

    public OABuildCommand(beldetia.marvin.modelling.build.BuildCommand parentCommand,
                          CleanSettings cleanSettings, BuildSequence.BuildFuse fuse) {
        super(cleanSettings);
        debugPrintout debug = CleanArgs.getDebug();
        int[] anchors = fuse.getResolvedOA();

        int[][] ghostBonds = fuse.getGhostBonds();

        if (anchors != null && anchors.length > 0) {
            hasOA = true;
        }

        // A null anchor list becomes empty, so every per-anchor loop below runs zero times and all
        // per-anchor arrays have length zero.
        if (anchors == null) {
            anchors = new int[] {};
        }

        if (debug != null) {
            debug.println("OA fuse command init");
            debug.print("<UL>");
            debug.print("<LI>Construct extended fragment molecule<BR>");
        }

        cmd = new BuildSequence.SimpleBuild(fuse.getAtoms(),
                              U.remove(fuse.getAnchAtoms(), anchors),
                              U.appendUnique(fuse.getNonAnchAtoms(), anchors),
                              fuse.getMol(),
                              fuse.getWholeStereo());

        BuildSequence.Build frag1 = fuse.getFrag1();
        BuildSequence.Build frag2 = fuse.getFrag2();

        setParentCommand(parentCommand);

        Molecule fragMol = fuse.getFragMol();
        myMolecule frag1Mol = frag1.getMol();

        if (debug != null) {
            frag1.getMol().placeApplet("basemol/f1");
        }

        Molecule frag1mol = new Molecule();
        fragMol.clonecopy(frag1mol);

        // The mismatch is only printed to stderr; construction carries on regardless.
        if (fragMol.getAtomCount() != fuse.getAtoms().length) {
            System.err.println("Error! Atom count mismatch in OABuildCommand");
        }

        fuse.getAtoms();

        // Inverse of the fuse atom list: it maps a molecule atom index to its fragment index,
        // which also indexes the copy frag1mol.
        int[] atomsInv = fuse.getAtomsInv();

        oa1InExtMol = new int[anchors.length];
        oa1BaseInExt = new int[anchors.length];
        oa2InExtMol = new int[anchors.length];
        oa2BaseInExt = new int[anchors.length];

        // Looks up the anchor base in each fragment; oa2InExtMol is filled in the next loop, once
        // the new hydrogen exists.
        for (int i = 0; i < anchors.length; i++) {
            oa1InExtMol[i] = atomsInv[anchors[i]];
            oa1BaseInExt[i] = atomsInv[frag1.getAnchorBase(anchors[i])];
            oa2BaseInExt[i] = atomsInv[frag2.getAnchorBase(anchors[i])];
        }

        // Ghost bonds are deleted from the copy, found by the fragment indices of both their ends.
        if (ghostBonds != null) {
            for (int i = 0; i < ghostBonds.length; i++) {
                frag1mol.removeBond(frag1mol.getBondTable()
                        .getBondIndex(atomsInv[ghostBonds[i][0]],
                                      atomsInv[ghostBonds[i][1]]));
            }
        }

        // Example: with 20 atoms, the new hydrogen gets index 20. It is bonded to the second base,
        // and the bond from that base to the anchor is removed, so the second fragment ends up
        // with its own cap.
        for (int i = 0; i < anchors.length; i++) {
            // add H
            MolAtom a = new MolAtom(1);
            frag1mol.add(a);
            oa2InExtMol[i] = frag1mol.getAtomCount() - 1;

            frag1mol.add(new MolBond(frag1mol.getAtom(oa2BaseInExt[i]), a));

            frag1mol.removeBond(frag1mol.getBondTable()
                    .getBondIndex(oa2BaseInExt[i], oa1InExtMol[i]));
        }

        // The original anchor becomes a hydrogen and loses every bond except the one to the first
        // base, leaving it as a terminal cap there.
        for (int i = 0; i < anchors.length; i++) {
            frag1mol.getAtom(oa1InExtMol[i]).setAtno(1);
            int[] ng = frag1mol.getCtab()[oa1InExtMol[i]];

            for (int j = 0; j < ng.length; j++) {
                if (ng[j] != oa1BaseInExt[i]) {
                    frag1mol.removeBond(frag1mol.getBondTable()
                            .getBondIndex(ng[j], oa1InExtMol[i]));
                }
            }
        }

        // The copy is wrapped as a myMolecule, which supplies ctab, bonds, bdesc and anum below
        // and is the target molecule of both permutations.
        SelectionMolecule selmol = new SelectionMolecule();
        frag1mol.clonecopy(selmol);

        myMolecule frag1myMol = new myMolecule(selmol, debug, cleanSettings);

        if (debug != null) {
            frag1myMol.placeApplet("Extended molecule");
        }

        // Construct perm
        int[] perm1 = new int[frag1Mol.a];
        // perm1 sends each original atom index to its extended-molecule index. perm2 does the
        // same, except that anchors go to the new second caps. The -1 fill is overwritten for
        // every entry by the loops that follow.
        int[] perm2 = new int[frag1Mol.a];
        for (int i = 0; i < perm1.length; i++) {
            perm1[i] = -1;
            perm2[i] = -1;
        }

        for (int i = 0; i < perm1.length; i++) {
            perm1[i] = atomsInv[i];
        }

        for (int i = 0; i < perm2.length; i++) {
            perm2[i] = atomsInv[i];
        }

        for (int i = 0; i < anchors.length; i++) {
            perm2[anchors[i]] = oa2InExtMol[i];
        }

        if (debug != null) {
            debug.printBC("Fill anchor sets");
        }

        // Assuming neighbor of the anchor base IS part of the fragment

        oa1set = new IntVector[anchors.length];
        oa2set = new IntVector[anchors.length];

        // Each set collects the base's neighbours that have exactly one neighbour, atomic number
        // 1, and a bond descriptor equal to the cap's bond; the cap itself meets all three tests.
        for (int i = 0; i < anchors.length; i++) {
            if (debug != null) {
                debug.printB("OA nchor #" + i);
            }

            oa1set[i] = new IntVector();
            oa2set[i] = new IntVector();

            int bd1, bd2;
            bd1 = frag1myMol.bdesc[frag1myMol.bonds[oa1BaseInExt[i]][oa1InExtMol[i]]];

            if (debug != null) {
                debug.println("Fill set 1");
                debug.println("1 In extmol: " + oa1InExtMol[i]);
                debug.println("bdesc=" + bd1);
            }

            for (int j = 0; j < frag1myMol.ctab[oa1BaseInExt[i]].length; j++) {
                int c = frag1myMol.ctab[oa1BaseInExt[i]][j];
                if (frag1myMol.ctab[c].length == 1) {
                    if (frag1myMol.anum[c] == 1) {
                        if (bd1 == frag1myMol.bdesc[frag1myMol.bonds[c][oa1BaseInExt[i]]]) {
                            if (debug != null) {
                                debug.println("Add " + c);
                            }
                            oa1set[i].add(c);
                        }
                    }
                }
            }

            bd2 = frag1myMol.bdesc[frag1myMol.bonds[oa2BaseInExt[i]][oa2InExtMol[i]]];

            if (debug != null) {
                debug.println("Fill set 2");
                debug.println("2 In extmol: " + oa2InExtMol[i]);
                debug.println("bdesc=" + bd2);
            }

            for (int j = 0; j < frag1myMol.ctab[oa2BaseInExt[i]].length; j++) {
                int c = frag1myMol.ctab[oa2BaseInExt[i]][j];
                if (frag1myMol.ctab[c].length == 1) {
                    if (frag1myMol.anum[c] == 1) {
                        if (bd2 == frag1myMol.bdesc[frag1myMol.bonds[c][oa2BaseInExt[i]]]) {
                            if (debug != null) {
                                debug.println("Add " + c);
                            }
                            oa2set[i].add(c);
                        }
                    }
                }
            }
        }

        if (debug != null) {
            getFragment().getFragMol().placeApplet("Fragment");
        }

        if (debug != null) {
            debug.print("<LI>Create build command for left fragment<BR>");
            debug.println("Create base build command");
        }

        // For each side, a build command is created for the fragment and then wrapped so that its
        // atom lists refer to frag1myMol through the matching permutation; true requests empty
        // stereo.
        BuildCommand b1 = FragClean.createBuildCommand(this,
                                                       cleanSettings,
                                                       frag1,
                                                       fuse.getMol(),
                                                       debug);
        if (debug != null) {
            debug.println("Create permutate command");
        }

        PermutateBuildCommand pb1 = new PermutateBuildCommand(b1,
                                                              cleanSettings,
                                                              frag1myMol,
                                                              perm1,
                                                              true);

        if (debug != null) {
            debug.print("</LI><LI>Create build command for right fragment<BR>");
            debug.println("Create base build command");
        }

        BuildCommand b2 = FragClean.createBuildCommand(this,
                                                       cleanSettings,
                                                       frag2,
                                                       fuse.getMol(),
                                                       debug);
        if (debug != null) {
            debug.println("Create permutate command");
        }

        PermutateBuildCommand pb2 = new PermutateBuildCommand(b2,
                                                              cleanSettings,
                                                              frag1myMol,
                                                              perm2,
                                                              true);

        if (debug != null) {
            debug.print("</LI><LI>Construct fuse<BR>");
        }

        // The two remapped commands are fused without stereo on frag1myMol; fusec is given no
        // parent.
        BuildSequence.BuildFuse pf1 = new BuildSequence.BuildFuse(pb1.getCommand(), pb2.getCommand());

        pf1.setEmptyStereo();

        fusec = new FragFragFuseBuildCommand(null, cleanSettings, pf1, frag1myMol, debug);
        // Read only after fusec exists; invokeBuild uses it to index conformer coordinates.
        extmolToFused = fusec.getCommand().getAtomsInv();

        if (debug != null) {
            debug.printB("Constructing OABuildCommand");
        }

        if (debug != null) {
            debug.print("</LI></UL>");
        }
    }

    @Override
    void initProgressMonitor() {
        throw new UnsupportedOperationException();
    }

    @Override
    myMolecule getOrigMol() {
        return getCommand().getMol();
    }

    @Override
    BuildSequence.Build getCommand() {
        return cmd;
    }

    @Override
    int invokeBuild(int BuildLimit, BuildCommandBase.BuildEffort buildEffort) {
        int i, j, k;
        debugPrintout debug = CleanArgs.getDebug();

        if (debug != null) {
            debug.printBC("InvokeBuild in OA");
        }

        if (debug != null) {
            debug.println("Invoke underlying");
        }

        fusec.doSkipProxBlenEqCheck();
        // Any result other than 1 is returned unchanged, and no coordinates are registered.
        int ok = fusec.build(BuildLimit, true, true, false, buildEffort);

        if (ok != 1) {
            return ok;
        }

        // Swaps and the midpoint write act on this clone of fusec's conformers.
        double[][][] coords = U.clone(fusec.getMoreCoordinates());
        double[][][] realcoords = new double[coords.length][][];

        // realcoords holds acount atoms per conformer.
        int acount = getAtomList().length;

        if (debug != null) {
            debug.println("Generated: " + coords.length + " new conformers");
        }

        for (i = 0; i < realcoords.length; i++) {
            if (debug != null) {
                debug.printB("Match in conformer " + i);
            }

            for (j = 0; j < oa1BaseInExt.length; j++) {
                if (debug != null) {
                    debug.println("Match oa " + j);
                    debug.println("anchor 1 group size: " + oa1set[j].size());
                    debug.println("anchor 2 group size: " + oa2set[j].size());
                }

                double[] bestp = null;
                double bestval = -1;
                int best1 = -1;
                int best2 = -1;

                double[] p1 = coords[i][extmolToFused[oa1BaseInExt[j]]];
                double[] p2 = coords[i][extmolToFused[oa2BaseInExt[j]]];

                // Each hydrogen's direction from its base is normalized and scaled to 1.5.
                // Example: base1 at (0,0,0) with H at (1,0,0) gives (1.5,0,0), and base2 at
                // (3,0,0) with H at (2,0,0) gives (1.5,0,0). The points coincide, so the midpoint
                // (1.5,0,0) is the anchor's placement.
                for (k = 0; k < oa1set[j].size(); k++) {
                    double[] ms1 = V.minus(coords[i][extmolToFused[oa1set[j].get(k)]], p1);
                    V.normalize(ms1);
                    ms1 = V.dot(1.5, ms1);
                    double[] ms1p = V.plus(ms1, p1);

                    for (int k1 = 0; k1 < oa2set[j].size(); k1++) {
                        double[] ms2 = V.minus(coords[i][extmolToFused[oa2set[j].get(k1)]], p2);
                        V.normalize(ms2);
                        ms2 = V.dot(1.5, ms2);
                        double[] ms2p = V.plus(ms2, p2);

                        // The pair with the smallest V.dot of the difference between its two
                        // extended points wins; a bestval below 0 means no pair has been scored
                        // yet.
                        double val = V.dot(V.minus(ms1p, ms2p));

                        if (bestval < 0 || val < bestval) {
                            bestval = val;

                            // bestp is the midpoint of the two extended points of the winning
                            // pair.
                            bestp = V.dot(0.5, V.plus(ms1p, ms2p));

                            best1 = oa1set[j].get(k);
                            best2 = oa2set[j].get(k1);
                        }
                    }
                }

                if (debug != null) {
                    debug.println("Best1 in ext: " + best1);
                    debug.println("Best2 in ext: " + best2);
                }

                // Swap
                if (best1 != oa1InExtMol[j]) {
                    // The chosen hydrogen and the cap exchange coordinates, so the cap slot holds
                    // the chosen position.
                    double[] sw = coords[i][extmolToFused[best1]];
                    coords[i][extmolToFused[best1]] = coords[i][extmolToFused[oa1InExtMol[j]]];
                    coords[i][extmolToFused[oa1InExtMol[j]]] = sw;
                }

                if (best2 != oa2InExtMol[j]) {
                    double[] sw = coords[i][extmolToFused[best2]];
                    coords[i][extmolToFused[best2]] = coords[i][extmolToFused[oa2InExtMol[j]]];
                    coords[i][extmolToFused[oa2InExtMol[j]]] = sw;
                }

                // place best atom at bestp
                coords[i][oa1InExtMol[j]] = bestp;
            }

            // Atoms 0 to acount-1 are listed in extended-molecule order, each copied from its
            // fused position.
            realcoords[i] = new double[acount][];
            for (j = 0; j < acount; j++) {
                realcoords[i][j] = U.clone(coords[i][extmolToFused[j]]);
            }
        }

        // Registers the reordered conformers and reports success with 1.
        registerCoordinates(realcoords);
        return 1;
    }
}
