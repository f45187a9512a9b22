/*
 * Describes an index update request: the long-form IndexingInfo constructor receives the naming
 * and session data, while the report procedure, resume session id and user string stay here and
 * are only read through getters.
 */
package beldetia.jchem.cartridge.tunnel;

public class IndexUpdateInfo extends IndexingInfo {

    /**
     * Stored procedure that will be called at segment insert completion.
     */
    private String reportProcedure;

    /**
     * Session id given as the forceResume argument.
     */
    private String jcSessionId;

    private String userString;

    public IndexUpdateInfo(String baseSchemaName, String baseTableName, String indexSchemaName,
                           String indexName, String indexPartition, String indexTblQName,
                           int idxSubType, String jcpropTableName,
                           UserInfo userInfo,
                           int threadCount, String indexedColumnName,
                           int insertSessionCount, String tablePartition, int duplicateFiltering,
                           String reportProcedure, String forceResume, String userString) {


        // Passing "false" fixes the error mode to fail at completion and leaves tableType null;
        // insertSessionCount is moved after duplicateFiltering and must be 0 or 1, otherwise
        // IllegalArgumentException is thrown.
        super(baseSchemaName, baseTableName, indexSchemaName,
                indexName, indexPartition, indexTblQName,
                idxSubType, jcpropTableName,
                userInfo, threadCount, indexedColumnName,
                tablePartition, "false", null,duplicateFiltering,  insertSessionCount);

        this.reportProcedure = reportProcedure;
        // The forceResume argument is kept as jcSessionId.
        this.jcSessionId = forceResume;
        this.userString = userString;
    }


    public synchronized String getReportProcedure() {
        return reportProcedure;
    }

    public synchronized String getJcSessionId() {
        return jcSessionId;
    }

    public synchronized String getUserString() {
        return userString;
    }
}
