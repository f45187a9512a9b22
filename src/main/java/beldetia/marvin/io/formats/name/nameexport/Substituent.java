package beldetia.marvin.io.formats.name.nameexport;

class Substituent {
    Part part;
    boolean toRemove;
    Substituent(Part part, Modifiers modifiers, int root, boolean regular, String extraLocant) {
        this.part = part;
    }
}
