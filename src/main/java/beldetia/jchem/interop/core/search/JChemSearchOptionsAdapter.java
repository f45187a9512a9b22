/*
 * Adapts string or parsed options onto a JChemSearchOptions by delegating to the inherited
 * SearchOptionsAdapter logic, which applies the JChem-only options.
 */
package beldetia.jchem.interop.core.search;

import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.SearchOptions;
import beldetia.util.CxOptions;

public class JChemSearchOptionsAdapter extends SearchOptionsAdapter {

    public void setOptions(JChemSearchOptions searchOptions, String options) {
        super.setOptions((SearchOptions) searchOptions, options);
    }

    public void setOptions(boolean jcSimilarity, JChemSearchOptions searchOptions, CxOptions options) {
        super.setOptions(jcSimilarity, (SearchOptions) searchOptions, options);
    }
}
