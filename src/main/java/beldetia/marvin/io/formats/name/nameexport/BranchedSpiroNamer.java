package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

class BranchedSpiroNamer extends GeneralSpiroNamer {
    BranchedSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule m) {
        super(tree, m);
    }
}
