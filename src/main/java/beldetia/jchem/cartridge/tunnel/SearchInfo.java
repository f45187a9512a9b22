/*
 * Extends a table scan request with a query, search type, early-results flag, profile id and
 * oldVsn, while the search options become the TableScanInfo options. Query, search type and
 * early-results flag can change through setters; profileId and oldVsn are fixed at construction.
 */
package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

public class SearchInfo extends TableScanInfo  {

    /**
     * Query molecule: SMARTS, query molecule or reaction.
     */
    private String query;

    /**
     * Search type
     */
    private String searchType;

    private boolean earlyResults;


    private String oldVsn;

    /**
     * Boxed, so it may be null.
     */
    private Long profileId;



    public SearchInfo(JCartIndexDescriptor idesc, UserInfo userInfo, int threadCount, String predicateInfo, String query, String searchType, String searchOptions, boolean earlyResults, Long profileId, String oldVsn) {
        super(idesc, userInfo, threadCount, predicateInfo, searchOptions);
        this.query = query;
        this.searchType = searchType;
        this.earlyResults = earlyResults;
        this.profileId = profileId;
        this.oldVsn = oldVsn;
    }


    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getSearchType() {
        return searchType;
    }

    /**
     * Not validated here, so changing the type on a DissimilaritySearchInfo skips the check its
     * constructor makes.
     */
    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public boolean isEarlyResults() {
        return earlyResults;
    }

    public void setEarlyResults(boolean earlyResults) {
        this.earlyResults = earlyResults;
    }


    @Override
    public String toString() {
        // Lists query, search type and early-results flag only; profileId and oldVsn are left out.
        return "SearchInfo[super=" + super.toString() +
                ", query=" + query +
                ", searchType=" + searchType + 
                ",  earlyResults" + earlyResults +
                "]";
    }


    public String getOldVsn() {
        return oldVsn;
    }


    public Long getProfileId() {
        return profileId;
    }

}
