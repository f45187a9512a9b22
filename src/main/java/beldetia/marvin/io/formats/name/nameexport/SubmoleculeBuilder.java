package beldetia.marvin.io.formats.name.nameexport;

class SubmoleculeBuilder {
}
