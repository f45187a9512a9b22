package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/**
 * Branched polyspiro systems: a ring system joined to three or more others.
 */
final class BranchedSpiroNamer {

    private BranchedSpiroNamer() {
    }

    /**
     * @return null when the systems form a row, which the unbranched namer names
     * @throws IUPACNamer.UnsupportedError for a branched system, whose names this namer does not
     *         make
     */
    static GeneralSpiroNamer create(RingSystemRecognizer.RingTree tree, Molecule m) {
        for (RingSystem rs : tree.ringSystems) {
            if (rs.connections.size() > 2) {
                throw new IUPACNamer.UnsupportedError("branched polyspiro ring system");
            }
        }
        return null;
    }
}
