/*
 * Restricts a SearchInfo to the two search types defined here, rejecting any other type while the
 * object is being built.
 */
package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

/**
 * Data related to similarity and dissimilarity search.
 */
public class DissimilaritySearchInfo extends SearchInfo {
    public static final String SEARCHTYPE_SIMILARITY = "similarity";
    public static final String SEARCHTYPE_DISSIMILARITY = "dissimilarity";

    public DissimilaritySearchInfo(JCartIndexDescriptor idesc, UserInfo userInfo, int threadCount, String predicateInfo, String query, String searchType, String searchOptions, boolean earlyResults, Long profileId, String oldVsn) {
        super(idesc, userInfo, threadCount, predicateInfo, query, searchType, searchOptions, earlyResults, profileId, oldVsn);
        // Runs after the superclass constructor has stored the type, which is what getSearchType
        // reads.
        checkSimilaritySearchType(searchType);
    }

    private void checkSimilaritySearchType(String searchType) {
        // Compares the stored type case-sensitively; a null type throws NullPointerException here
        // rather than IllegalArgumentException, and a later setSearchType call is not checked.
        if (getSearchType().equals(SEARCHTYPE_SIMILARITY)) {
            return;
        }
        if (getSearchType().equals(SEARCHTYPE_DISSIMILARITY)) {
            return;
        }
        throw new IllegalArgumentException("Unexpected similarity search type: " + searchType);
    }
}
