package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

abstract class SimplePart extends Part {
    SimplePart(MolAtom root) {
        super(root);
    }
}
