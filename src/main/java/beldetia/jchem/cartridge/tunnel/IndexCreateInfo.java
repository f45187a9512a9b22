/*
 * Bundles what an index creation needs: naming, partition, user, thread and error handling data go
 * up through IndexingInfo, while storage, standardizer, fingerprint and auto-calculated column
 * settings stay here. The superclass constructor checks its inputs, so a bad error mode string or
 * insert session count fails before any field here is set. Arrays are stored and returned by
 * reference, so callers share them with this object.
 */
package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.JFunctions;

/**
 * Instance holding the necessary information for an index creation
 */
public class IndexCreateInfo extends IndexingInfo {


    private String tablespaceName;
    private String stndzerConfig;
    private int[] fpProperties;
    private boolean absoluteStereo;
    private String storageClose;

    private String structFpConfig;

    /**
     * autoCalcCtsWcn has a getter but no setter, so unlike autoCalcCts it is fixed at
     * construction.
     */
    private String[] autoCalcCts;
    private String[] autoCalcCtsWcn;


    public String[] getAutoCalcCtsWcn() {
        return autoCalcCtsWcn;
    }

    /**
     * haltOnBadFormat is mapped by IndexingInfo.parseErrorHandlingOption: null or y/true/i give
     * "true", n/false/c give "false", nf/never give "never", and anything else throws
     * IllegalArgumentException.
     */
    public IndexCreateInfo(String baseSchemaName, String baseTableName, String indexSchemaName,
                           String indexName, String indexPartition, String indexTableQName,
                           int idxSubType, String jcpropTableName,
                           UserInfo userInfo,
                           int threadCount, String indexedColumnName, int duplicateFiltering, int insertSessionCount,
                           String tablespaceName, String stndzerConfig, int[] fpProperties,
                           String tablePartition, String structFpConfig, boolean absoluteStereo, String storageClose,
                           String haltOnBadFormat, String subtype,
                           String[] autoCalcCts, String[] autoCalcCtsWcn) {

        // The argument order differs from this constructor's: tablePartition goes before
        // haltOnBadFormat and duplicateFiltering before insertSessionCount, and an
        // insertSessionCount outside 0..1, such as 2, throws IllegalArgumentException.
        super(baseSchemaName, baseTableName, indexSchemaName,
                    indexName, indexPartition, indexTableQName,
                    idxSubType, jcpropTableName,
                    userInfo, threadCount, indexedColumnName, tablePartition,
                    haltOnBadFormat, subtype, duplicateFiltering,  insertSessionCount);

        this.tablespaceName = tablespaceName;
        this.stndzerConfig = stndzerConfig;
        // fpProperties is kept as the given array; toString prints it through JFunctions.toString.
        this.fpProperties = fpProperties;
        this.structFpConfig = structFpConfig;

        this.absoluteStereo = absoluteStereo;
        this.storageClose = storageClose;

        this.autoCalcCts = autoCalcCts;
        this.autoCalcCtsWcn = autoCalcCtsWcn;
    }


    public String getStndzerConfig() {
        return stndzerConfig;
    }

    public void setStndzerConfig(String stndzerConfig) {
        this.stndzerConfig = stndzerConfig;
    }

    public int[] getFpProperties() {
        return fpProperties;
    }

    public void setFpProperties(int[] fpProperties) {
        this.fpProperties = fpProperties;
    }


    public String getTablespaceName() {
        return tablespaceName;
    }

    public void setTablespaceName(String tablespaceName) {
        this.tablespaceName = tablespaceName;
    }


    public boolean isAbsoluteStereo() {
        return absoluteStereo;
    }

    public void setAbsoluteStereo(boolean absoluteStereo) {
        this.absoluteStereo = absoluteStereo;
    }


    public String getStorageClose() {
        return storageClose;
    }

    public void setStorageClose(String storageClose) {
        this.storageClose = storageClose;
    }


    public String getStructFpConfig() {
        return structFpConfig;
    }

    public void setStructFpConfig(String structFpConfig) {
        this.structFpConfig = structFpConfig;
    }

    public String[] getAutoCalcCts() {
        return autoCalcCts;
    }

    public void setAutoCalcCts(String[] autoCalcCts) {
        this.autoCalcCts = autoCalcCts;
    }

    @Override
    public String toString() {
        // Appends this class's fields after the IndexingInfo string, which already carries the
        // error mode, duplicate filtering and session count.
        return "IndexCreateInfo["
                + super.toString()
                + ", tablespaceName=" + tablespaceName
                + ", stndzerConfig=" + stndzerConfig
                + ", fpProperties=" + JFunctions.toString(fpProperties)
                + ", absoluteStereo=" + absoluteStereo
                + ", storageClose=" + storageClose
                + ", structFpConfig=" + structFpConfig
                + ", autoCalcCts=" + JFunctions.toString(autoCalcCts)
                + ", autoCalcCtsWcn=" + JFunctions.toString(autoCalcCtsWcn)
                + "]";
    }
}
