package beldetia.util;

import java.io.Serializable;

/**
 * Search object for handling different search parameters, by default, general subgraph is searched.
 *
 */
public class SearchAttributes implements Serializable {
    /**
     * Defaults describe a general subgraph search with stereo checking but without exact atom,
     * exact stereo or order-sensitive matching.
     */
    private boolean stereoSearch = true;
    /**
     * Stored without validation; any integer is accepted here.
     */
    private int doubleBondStereoMatchingMode = 1;
    private boolean subgraphSearch = true;
    private boolean exactAtomMatching = false;
    private boolean exactStereoMatching = false;
    private boolean orderSensitiveSearch = false;

    /**
     * stereoSearch means that atoms and bonds containing stereo information ("sticks", displayed only in the
     * object but invisible in a molecule) will match too; and two molecules having the same skeleton but
     * different sticks will not match. Default is true.
     * @param stereoSearch
     */
    public void setStereoSearch(boolean stereoSearch) {
        this.stereoSearch = stereoSearch;
    }

    /**
     * Sets the double bond stereo matching mode. Accepted values are DBSTEREO_MATCH_SMART and DBSTEREO_MATCH_STRICT.
     * @see beldetia.struc.MolStereoHandler#DBSTEREO_MATCH_SMART
     * @see beldetia.struc.MolStereoHandler#DBSTEREO_MATCH_STRICT
     * @param doubleBondStereoMatchingMode
     */
    public void setDoubleBondStereoMatchingMode(int doubleBondStereoMatchingMode) {
        this.doubleBondStereoMatchingMode = doubleBondStereoMatchingMode;
    }

    /**
     * True by default; when false, full structure matching rather than subgraph search is
     * intended.
     */
    public void setSubgraphSearch(boolean subgraphSearch) {
        this.subgraphSearch = subgraphSearch;
    }

    /**
     * If true, atom characteristics (isotope, charge, atomatic, radical, valence) have to exactly match.
     * @param exactAtomMatching
     */
    public void setExactAtomMatching(boolean exactAtomMatching) {
        this.exactAtomMatching = exactAtomMatching;
    }

    /**
     * The exactStereoMatching flag implies stereoSearch.
     * @param exactStereoMatching
     */
    public void setExactStereoMatching(boolean exactStereoMatching) {
        // Only the flag is stored; the implied stereoSearch is not set here, so readers must apply
        // the implication.
        this.exactStereoMatching = exactStereoMatching;
    }

    /**
     * The order of query bonds is important. As a consequence, orderSensitiveSearch sees all R-groups as match.
     * @param orderSensitiveSearch
     */
    public void setOrderSensitiveSearch(boolean orderSensitiveSearch) {
        this.orderSensitiveSearch = orderSensitiveSearch;
    }

    public boolean isStereoSearch() {
        return stereoSearch;
    }

    public int getDoubleBondStereoMatchingMode() {
        return doubleBondStereoMatchingMode;
    }

    public boolean isSubgraphSearch() {
        return subgraphSearch;
    }

    public boolean isExactAtomMatching() {
        return exactAtomMatching;
    }

    public boolean isExactStereoMatching() {
        return exactStereoMatching;
    }

    public boolean isOrderSensitiveSearch() {
        return orderSensitiveSearch;
    }
}
