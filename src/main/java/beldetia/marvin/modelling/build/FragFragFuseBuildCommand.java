package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;

import java.util.BitSet;

/**
 * Build command of a fuse: the conformers of its two fragments are built by child commands
 * and fitted together on their common atoms by a {@link FragFragFuser}.
 */
public class FragFragFuseBuildCommand extends BuildCommand {

    /** The fuse this command builds. */
    BuildSequence.BuildFuse cmd;
    /** The molecule of the run. */
    myMolecule origmol;
    /** The commands of the two fragments. */
    BuildCommand frag1cmd;
    BuildCommand frag2cmd;
    /** The fitting of the fragments, made on the first build. */
    FragFragFuser fuser = null;

    /**
     * @param parent the parent command, or null
     * @param settings the clean settings
     * @param fuse the fuse to build
     * @param m the molecule of the run
     * @param debug debug log, may be null
     */
    public FragFragFuseBuildCommand(BuildCommand parent, CleanSettings settings,
                                    BuildSequence.BuildFuse fuse, myMolecule m, debugPrintout debug) {
        super(settings);
        setParentCommand(parent);
        cmd = fuse;
        origmol = m;
        if (debug != null) debug.printB("Construct fuse build command");
        frag1cmd = FragClean.createBuildCommand(this, settings, fuse.getFrag1(), m, debug);
        frag2cmd = FragClean.createBuildCommand(this, settings, fuse.getFrag2(), m, debug);
        addSubtree(frag1cmd);
        addSubtree(frag2cmd);
    }

    @Override
    myMolecule getOrigMol() {
        return origmol;
    }

    @Override
    BuildSequence.Build getCommand() {
        return cmd;
    }

    /** A fuse fails directly when one of its fragments failed directly. */
    @Override
    boolean hasDirectBuildChildFailed() {
        return frag1cmd.hasDirectBuildChildFailed() || frag2cmd.hasDirectBuildChildFailed();
    }

    /** Progress goes to the fragment commands through the forked monitor. */
    @Override
    void initProgressMonitor() {
    }

    /**
     * Fuses fragment conformers until new coordinates are registered.
     * @return 1 if new coordinates were registered, 2 if none could be made, 3 if cancelled
     */
    @Override
    int invokeBuild(int buildLimit, BuildCommandBase.BuildEffort effort) {
        if (isCancelled()) return 3;
        if (fuser == null) {
            // Only a centre whose parity both fragments keep is fixed in the positions of
            // each; where a fragment leaves it free (its ligands there are equivalent anchors),
            // the positions of both handednesses are kept for the pairing to choose from.
            BitSet parity = checkedParityCenters(frag1cmd);
            parity.and(checkedParityCenters(frag2cmd));
            fuser = new FragFragFuser(frag1cmd, frag2cmd, this, parity);
        }
        return fuser.invokeBuild(buildLimit, effort);
    }

    /** The parity centres (molecule numbering) that the fragment's own stereo criteria check. */
    private static BitSet checkedParityCenters(BuildCommand c) {
        BitSet r = new BitSet();
        StereoCriteriaList st = c.getFragment().getStereo();
        if (st == null) return r;
        int[] atoms = c.getFragment().getAtomList();
        BitSet p = st.getParityCenters();
        for (int i = p.nextSetBit(0); i >= 0; i = p.nextSetBit(i + 1)) {
            if (i < atoms.length) r.set(atoms[i]);
        }
        return r;
    }
}
