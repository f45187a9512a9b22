package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

abstract class SubstituablePart extends SimplePart {
    SubstituablePart(MolAtom root) {
        super(root);
    }
}
