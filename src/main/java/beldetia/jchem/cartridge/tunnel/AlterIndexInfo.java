package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

/**
 * Object containing data for alter index
 */
public class AlterIndexInfo extends IndexingInfo {
    private String[] delCts;
    private String[] addCts;

    private String[] delCtsWcn;
    private String[] addCtsWcn;


    /**
     *
     * @param idesc             index descriptor
     * @param userInfo
     * @param threadCount
     * @param haltOnBadFormat
     * @param subtype
     * @param insertSessionCount
     * @param delCts            name of cartridge columns to drop from index
     * @param addCts            name of cartridge columns to add to index
     */
    public AlterIndexInfo(JCartIndexDescriptor idesc, UserInfo userInfo, int threadCount, String haltOnBadFormat, String subtype,
                          int insertSessionCount, String[] delCts, String[] addCts, String[] delCtsWcn, String[] addCtsWcn) {
        // The array parameters are stored without copying, so later changes by the caller show
        // through the getters.
        super(idesc, userInfo, threadCount, haltOnBadFormat, subtype, insertSessionCount);
        this.delCts = delCts;
        this.addCts = addCts;

        // The Wcn arrays have no setters, unlike delCts and addCts, so they stay fixed after
        // construction.
        this.delCtsWcn = delCtsWcn;
        this.addCtsWcn = addCtsWcn;
    }


    public String[] getDelCts() {
        return delCts;
    }

    public void setDelCts(String[] delCts) {
        this.delCts = delCts;
    }


    public String[] getAddCts() {
        return addCts;
    }

    public void setAddCts(String[] addCts) {
        this.addCts = addCts;
    }

    public String[] getDelCtsWcn() {
        return delCtsWcn;
    }

    public String[] getAddCtsWcn() {
        return addCtsWcn;
    }
}
