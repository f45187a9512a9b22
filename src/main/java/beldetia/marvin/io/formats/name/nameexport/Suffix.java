package beldetia.marvin.io.formats.name.nameexport;

class Suffix {
    Suffix(int atom, String suffix) {
    }
}
