package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

abstract class UnbranchedSpiroNamer extends GeneralSpiroNamer {
    UnbranchedSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule m) {
        super(tree, m);
    }
}
