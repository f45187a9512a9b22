package beldetia.marvin.io.formats.name.nameexport;

class Acyclic extends SimplePart {
    Acyclic() { super(null); }
    String getName() { return null; }
}
