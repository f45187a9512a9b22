package beldetia.sss.search;

/**
 * A {@link MolSearch} that brings both the query and the target to standard form before the
 * search: by the standardizer set with {@link #setStandardizer}, or else by aromatization.
 */
public class StandardizedMolSearch extends MolSearch {

    public StandardizedMolSearch() {
        super();
        setStandardizer(null, true, true);
    }
}
