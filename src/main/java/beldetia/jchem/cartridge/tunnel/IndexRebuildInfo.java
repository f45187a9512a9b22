/*
 * Carries a rebuild request for an index identified by its descriptor, adding tablespace, storage
 * and standardizer settings and two skip flags. The fields are set once in the constructor and
 * only read afterwards.
 */
package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

/**
 * Command object containing data to be sent to the server to rebuild an index.
 */
public class IndexRebuildInfo extends IndexingInfo {
    private String tableSpace;
    private String storage;
    private String stdConfig;
    private boolean skipRecalculation;

    public IndexRebuildInfo(JCartIndexDescriptor idesc, UserInfo userInfo, int threadCount, String haltOnBadFormat, String subtype, int insertSessionCount, String tableSpace, String storage, String stndzerConfig, boolean skipRecalculation, boolean skipAutoCalcCt) {
        super(idesc, userInfo, threadCount, haltOnBadFormat, subtype, insertSessionCount);
        this.tableSpace = tableSpace;
        this.storage = storage;
        // The stndzerConfig argument is stored as stdConfig and read through getStdConfig.
        this.stdConfig = stndzerConfig;
        this.skipRecalculation = skipRecalculation;
        // skipAutoCalcCt is the protected field inherited from IndexingInfo, read through
        // isSkipAutoCalcCt and printed by IndexingInfo.toString, so this toString does not list it
        // again.
        this.skipAutoCalcCt = skipAutoCalcCt;
    }

    public String getTableSpace() {
        return tableSpace;
    }

    public String getStorage() {
        return storage;
    }

    public String getStdConfig() {
        return stdConfig;
    }

    public boolean isSkipRecalculation() {
        return skipRecalculation;
    }

    @Override
    public String toString() {
        return "IndexRebuildInfo[" + super.toString()
                + ", tableSpace=" + tableSpace
                + ", storage=" + storage
                + ", stdConfig=" + stdConfig
                + ", skipRecalculation=" + skipRecalculation
                + "]";
    }
}
