package beldetia.marvin.io.formats.name.nameexport;

class BenzoHeterocycle extends SimplePart {
    BenzoHeterocycle() { super(null); }
    String getName() { return null; }
}
