/*
 * Presents an existing build command under a different atom numbering. Every index in the base
 * command's atom, anchor and non-anchor lists is sent through baseperm into a SimpleBuild on the
 * given molecule. Building is delegated to the base command, and its coordinates are registered
 * unchanged.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;

public class PermutateBuildCommand extends BuildCommand {

    /**
     * The command that actually builds; it also answers hasDirectBuildChildFailed.
     */
    BuildCommand baseCommand = null;

    BuildSequence.SimpleBuild cmd = null;

    /**
     * Maps base-command atom indices to indices in permutatedMolecule; it must cover every index
     * in the base lists, or the remapping throws ArrayIndexOutOfBoundsException.
     */
    int[] baseperm = null;

    @Override
    boolean hasDirectBuildChildFailed() {
        return baseCommand.hasDirectFragmentBuildChildFailed_0();
    }

    public PermutateBuildCommand(BuildCommand baseCommand, CleanSettings cleanSettings,
                          myMolecule permutatedMolecule, int[] baseperm, boolean emptyStereo) {
        super(cleanSettings);

        debugPrintout debug = CleanArgs.getDebug();

        if (debug != null) {
            debug.printB("PermutateBuildCommand constructor");
            debug.println("baseperm");
            debug.printVector(baseperm);
            permutatedMolecule.placeApplet("topmol");
        }

        this.baseCommand = baseCommand;
        this.baseperm = baseperm;

        int[] atoms = baseCommand.getCommand().getAtoms();
        int[] anchAtoms = baseCommand.getCommand().getAnchAtoms();
        int[] nonAnchAtoms = baseCommand.getCommand().getNonAnchAtoms();

        baseCommand.getCommand().getAtomsInv();

        int[] newatoms = new int[atoms.length];
        int[] newanchatoms = new int[anchAtoms.length];
        int[] newnonanchatoms = new int[nonAnchAtoms.length];

        // Example: atoms {0,2} with baseperm {5,7,9} become {5,9}.
        for (int i = 0; i < newatoms.length; i++) {
            newatoms[i] = baseperm[atoms[i]];
        }

        for (int i = 0; i < newanchatoms.length; i++) {
            newanchatoms[i] = baseperm[anchAtoms[i]];
        }

        for (int i = 0; i < newnonanchatoms.length; i++) {
            newnonanchatoms[i] = baseperm[nonAnchAtoms[i]];
        }

        cmd = new BuildSequence.SimpleBuild(newatoms,
                              newanchatoms,
                              newnonanchatoms,
                              permutatedMolecule,
                              baseCommand.getCommand().getWholeStereo());

        // Links the new build description back to this command.
        cmd.setOtherCommand(this);

        // When set, this drops the stereo copied from the base command.
        if (emptyStereo) {
            cmd.setEmptyStereo();
        }

        if (debug != null) {
            getFragment().getFragMol().placeApplet("Fragment mol");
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
        // Coordinates are registered only on a result of 1; any other result passes straight
        // through.
        int ok = baseCommand.build(BuildLimit, buildEffort);
        if (ok == 1) {
            registerCoordinates(baseCommand.getMoreCoordinates());
        }
        return ok;
    }
}
