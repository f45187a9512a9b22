package beldetia.jep;

/**
 * Base of the dissimilarity functions: they compare two molecules by one of the named molecular
 * descriptors.
 */
public abstract class DissimilarityFunction extends ChemFunction {

    private static final long serialVersionUID = 1L;

    /** Directory relative to which molecule file names are resolved. */
    protected String dir;
    /** Names of the descriptors the function may use. */
    protected String[] descriptors;

    protected DissimilarityFunction(String dir, String[] descriptors) {
        this.dir = dir;
        this.descriptors = descriptors;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public void setDescriptors(String[] descriptors) {
        this.descriptors = descriptors;
    }

    public String[] getDescriptors() {
        return descriptors;
    }
}
