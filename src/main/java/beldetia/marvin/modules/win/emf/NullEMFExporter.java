package beldetia.marvin.modules.win.emf;

/**
 * An implementation of EMFExporter serving as a null-implementation. 
 * All operations in this implementation do nothing and return harmless default values.
 */
public class NullEMFExporter implements EMFExporter {
    /**
     * Always returns an empty array rather than null, so callers can read the length without a
     * null check.
     */
    public byte[] exportToEMFBinary() {
        return new byte[0];
    }

    public void exportToFile(String filename) {
    }

    public boolean isUsable() {
        // Reports false so callers can detect that no EMF export is possible and skip it.
        return false;
    }

    public void release() {
    }

    public void setFormat(String format) {
    }

    public void setMolecule(String molecule) {
    }

    public void setParams(String params) {
    }

}
