package beldetia.jep;

import beldetia.util.SearchAttributes;

/**
 * Base of the structure matching functions. The type selects what the function gives: 0 whether
 * the query matches, 1 the number of matches, 2 the number of disjoint copies of the query.
 */
public abstract class MatchFunction extends ChemFunction {

    private static final long serialVersionUID = 1L;

    /** Directory relative to which query file names are resolved; <code>null</code>: current. */
    protected String dir;
    protected int type;
    protected SearchAttributes attributes;
    protected transient FingerprintGenerator fingerprintGenerator = null;
    private boolean cached = false;

    protected MatchFunction(String dir, int type, SearchAttributes attributes) {
        this.dir = dir;
        this.type = type;
        this.attributes = attributes;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public int getType() {
        return type;
    }

    public void setFingerprintGenerator(FingerprintGenerator fpGen) {
        fingerprintGenerator = fpGen;
    }

    /**
     * Sets whether results are stored on the target molecule for reuse while it is unchanged.
     */
    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public boolean isCached() {
        return cached;
    }

    public abstract void setStandardizer(Standardizer standardizer);
}
