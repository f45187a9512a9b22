package beldetia.marvin.io.formats.name.nameexport;

class RingSystemRecognizer {
    static class RingTree {
    }
}
