/*
 * Applies options to a MolSearchOptions through the inherited adapter logic, but consumes the
 * absoluteStereo option so that it is never set on the search options.
 */
package beldetia.jchem.interop.core.search;

import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchOptions;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MolSearchOptionsAdapter extends SearchOptionsAdapter {
    private static Logger logger = Logger.getLogger(MolSearchOptionsAdapter.class.getName());

    public void setOptions(MolSearchOptions searchOptions, String options) {
        super.setOptions((SearchOptions) searchOptions, options);
    }

    @Override
    protected boolean optionFilter(SearchOptions searchOptions, String optionName, String value) {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("optionsName=" + optionName + ", value=" + value);
        }
        // Returning true marks the option as handled, so setOptions skips it, whatever its value.
        if (optionName.equalsIgnoreCase("absoluteStereo")) {
            return true;
        }
        return super.optionFilter(searchOptions, optionName, value);
    }
}
