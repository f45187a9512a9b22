/*
 * Copies parsed options onto a SearchOptions object, letting optionFilter consume options that
 * need translation or that are ignored. The search type option is applied first, then every
 * remaining option passes through optionFilter, and only options it does not consume go to
 * setOption unchanged. Finally the similarity threshold options are checked against the resulting
 * search type. Subclasses override optionFilter to consume extra options.
 */
package beldetia.jchem.interop.core.search;

import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.SearchOptions;
import beldetia.util.CxOptions;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SearchOptionsAdapter {
    private static final Logger logger = Logger.getLogger(SearchOptionsAdapter.class.getName());

    public void setOptions(boolean jcSimilarity, SearchOptions searchOptions, CxOptions optsForGeneric) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finer("jcSimilarity=" + jcSimilarity + ", searchOptions=" + searchOptions + ", options=" + optsForGeneric.toString());
        }
        // The search type is handled before the loop and then removed, so later options are
        // applied with the type already set and the loop does not set it a second time.
        String searchType = optsForGeneric.getStringValue("t");
        if (searchType != null && !optionFilter(searchOptions, "t", searchType)) {
            searchOptions.setOption("t", searchType);
        }
        optsForGeneric.removeOption("t");

        Iterator iterator = optsForGeneric.optionNames();
        while (iterator.hasNext()) {
            String optionName = (String) iterator.next();
            String value = optsForGeneric.getStringValue(optionName);
            if (!optionFilter(searchOptions, optionName, value)) {
                // Options whose value is null are not consumed and reach setOption with a null
                // value.
                searchOptions.setOption(optionName, value);
            }
        }

        // search type 3: similarity search
        if (searchOptions.getSearchType() == 3) {
            // A similarity search needs a threshold unless jcSimilarity is true; without one,
            // setup fails after the other options have already been applied.
            if (!jcSimilarity &&
                optsForGeneric.getStringValue("simThreshold") == null &&
                optsForGeneric.getStringValue("dissimilarityThreshold") == null) {
                throw new IllegalArgumentException("With similarity search either the option dissimilarityThreshold or simThreshold must be specified.");
            }
        } else {
            // A threshold given for any other search type is rejected.
            if (optsForGeneric.getStringValue("simThreshold") != null ||
                optsForGeneric.getStringValue("dissimilarityThreshold") != null) {
                throw new IllegalArgumentException("Search the option dissimilarityThreshold or simThreshold can be specified only with similarity search.");
            }
        }
    }

    /**
     * Returns true when the option has been handled here, whether translated into a setter or
     * deliberately ignored, and false when setOptions should set it verbatim.
     */
    protected boolean optionFilter(SearchOptions searchOptions, String optionName, String value) {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("optionsName=" + optionName + ", value=" + value);
        }

        if (optionName == null) {
            throw new IllegalArgumentException("optionName must not be null");
        }

        if (value == null) {
            return false;
        }

        // The short values na, t and r map to search types 1, 3 and 6; any other value returns
        // false and reaches setOption unchanged.
        if (optionName.equalsIgnoreCase("t")) {
            if (value.equalsIgnoreCase("na")) {
                searchOptions.setSearchType(1);
                return true;
            } else if (value.equalsIgnoreCase("t")) {
                searchOptions.setSearchType(3);
                return true;
            } else if (value.equalsIgnoreCase("r")) {
                searchOptions.setSearchType(6);
                return true;
            }
            return false;
        } else if (optionName.equalsIgnoreCase("threadCnt")) {
            return true;
        } else if (optionName.equalsIgnoreCase("earlyResults")) {
            return true;
        } else if (optionName.equalsIgnoreCase("requireCommit")) {
            return true;
        } else if (optionName.equalsIgnoreCase("transport")) {
            return true;
        } else if (optionName.equalsIgnoreCase("indexCost")) {
            return true;
        } else if (optionName.equalsIgnoreCase("funcCost")) {
            return true;
        } else if (optionName.equalsIgnoreCase("ignoreMixtureBrackets")) {
            boolean b = CxOptions.getBooleanValue(optionName, value, false);
            // The flag is inverted: ignoreMixtureBrackets true switches mixture S-group matching
            // off, and a value that cannot be read defaults to false, leaving matching on.
            searchOptions.setMixSgroupMatching(!b);
            return true;
        } else if (!(searchOptions instanceof JChemSearchOptions)) {
            return false;
        }

        JChemSearchOptions jso = ((JChemSearchOptions) searchOptions);
        if (optionName.equalsIgnoreCase("ctFilter")) {
            jso.setChemTermsFilter(value);
            return true;
        } else if (optionName.equalsIgnoreCase("filterQuery")) {
            jso.setFilterQuery(value);
            return true;
        } else if (optionName.equalsIgnoreCase("simThreshold")) {
            // The similarity threshold is stored as its complement; e.g. simThreshold 0.8 sets a
            // dissimilarity threshold of about 0.2 in float arithmetic.
            jso.setDissimilarityThreshold(1 - Float.parseFloat(value));
            return true;
        } else if (optionName.equalsIgnoreCase("resultTimeout")) {
            return true;
        } else {
            return false;
        }
    }

    public void setOptions(SearchOptions searchOptions, String options) {
        // Treats the search as non-JChem similarity, so a similarity search given as a string must
        // carry a threshold.
        setOptions(false, searchOptions, new CxOptions(options));
    }
}
