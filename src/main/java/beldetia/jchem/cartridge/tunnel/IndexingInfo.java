package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

/**
 * Object containing data for indexing operations...
 *
 * i.e. create index, rebuild index, update(+sync) index
 */
public class IndexingInfo extends TableOpInfo {


    /**
     * Bit flags that are combined with OR; for example 0x1 | 0x2 = 3 asks for exclusive filtering.
     */
    public static final int DUPLICATE_FILTERING_NONE = 0x0;
    public static final int DUPLICATE_FILTERING_ON =  0x1;
    public static final int DUPLICATE_FILTERING_EXCLUSIVE = 0x2;
    public static final int DUPLICATE_FILTERING_TAUTOMER = 0x4;

    /**
     * These are the only values parseErrorHandlingOption returns, and errorHandlingMode always
     * holds one of them.
     */
    public static final String ON_ERROR_FAIL_IMMEDIATELY = "true";
    public static final String ON_ERROR_FAIL_AT_COMPLETION = "false";
    public static final String ON_ERROR_FAIL_NEVER = "never";



    /**
     * The check below also accepts 0, so the allowed range is 0 to 1 despite the message.
     */
    public static final String ERRMSG_INVALID_INSERT_SESSION_COUNT = "Currently the only valid value for insSessCnt is 1";



    private String tablePartition;

    /** Error mode for handling invalid structures/molecules. Value could be: true/false/never
     * i.e.: whether to continue  indexing if encountered corrupt record.
     */
    private String errorHandlingMode;


    private String tableType;

    /**
     * Indicates whether if duplicate molecules should be filtered.
     */
    private int duplicateFiltering;

    private int insertSessionCount;


    protected boolean skipAutoCalcCt;


    /**
     *
     * @param baseSchemaName    name of schema where the base table reside (data source)
     * @param baseTableName     name of the table to be indexed
     * @param indexSchemaName   name of schema where the index is, or will be
     * @param indexName         name of the index
     * @param indexPartion      name of the partition of the local index, if not null, indicates this is a local data domain partition
     * @param indexTblName      name of the table containing the idexed data (the chemindex table)
     * @param idxSubType        index subtype to perform
     * @param jcpropTableName   name of the table with the serialized jc_property
     * @param userInfo
     * @param threadCount
     * @param indexedColumnName name of the indexed column of the base table
     * @param tablePartition    name of the partition indexed, or if null, the whole table
     * @param haltOnBadFormat
     * @param subtype
     * @param duplicateFiltering    value indicating whether or if duplicates should be filtered/excluded from index
     * @param insertSessionCount
     *
     */
    public IndexingInfo(String baseSchemaName, String baseTableName,
                        String indexSchemaName, String indexName,
                        String indexPartion, String indexTblName,
                        int idxSubType, String jcpropTableName,
                        UserInfo userInfo, int threadCount,
                        String indexedColumnName, String tablePartition,
                        String haltOnBadFormat, String subtype, int duplicateFiltering, int insertSessionCount) {
        super(baseSchemaName, baseTableName, indexSchemaName,
              indexName, indexPartion, indexedColumnName,
              indexTblName, idxSubType, jcpropTableName,
              userInfo, threadCount);
        // Parsing happens first, so an unknown haltOnBadFormat throws IllegalArgumentException
        // before any check on the session count.
        this.errorHandlingMode = parseErrorHandlingOption(haltOnBadFormat);
        this.tablePartition = tablePartition;
        this.tableType = subtype;

        this.duplicateFiltering = duplicateFiltering;

        this.insertSessionCount = insertSessionCount;

        // Values outside 0..1 throw; for example 2 gives "... (was 2)".
        if (insertSessionCount > 1 || insertSessionCount < 0) {
            throw new IllegalArgumentException(ERRMSG_INVALID_INSERT_SESSION_COUNT +
                " (was " + insertSessionCount + ")");
        }
    }


    /**
     * Unlike the other constructor, this one never checks insertSessionCount, and it leaves
     * tablePartition null and duplicateFiltering at 0 (none).
     */
    public IndexingInfo(JCartIndexDescriptor idesc, UserInfo userInfo, int threadCount, String haltOnBadFormat, String subtype, int insertSessionCount) {
        super(idesc, userInfo, threadCount);
        this.errorHandlingMode = parseErrorHandlingOption(haltOnBadFormat);
        this.tableType = subtype;

        this.insertSessionCount = insertSessionCount;
    }


    /**
     * @param haltOnBadFormat:
     *                  y|Y|true|I|i
     *                  n|N|false|C|c
     *                  nf|NF|never
     *  @return
     *                  "true"  =>  IMMEDIATELY
     *                  "false" =>  AT_COMPLETION
     *                  "never" =>  NEVER
     *                  default:   "true"
     */
    public static String parseErrorHandlingOption(String haltOnBadFormat)  {
        // Null falls back to failing immediately, the same as "true".
        if (haltOnBadFormat == null) {
            return ON_ERROR_FAIL_IMMEDIATELY;
        }
        // Matching ignores case, so "Y", "NF" and "Never" are accepted; any other string, even an
        // empty one, throws.
        String userInputLc = haltOnBadFormat.toLowerCase();
        if (userInputLc.equals("y") || userInputLc.equals("true") || userInputLc.equals("i")) {
            return ON_ERROR_FAIL_IMMEDIATELY;
        } else if ( userInputLc.equals("n") || userInputLc.equals("false") || userInputLc.equals("c")) {
            return ON_ERROR_FAIL_AT_COMPLETION;
        } else if ( userInputLc.equals("nf") || userInputLc.equals("never")) {
            return ON_ERROR_FAIL_NEVER;
        } else {
            throw new IllegalArgumentException("Invalid option for haltOnBadFormat/haltOnError: " + haltOnBadFormat);
        }
    }


    public String getTablePartition() {
        return tablePartition;
    }

    public String getErrorHandlingMode() {
        return errorHandlingMode;
    }

    public String getTableType() {
        return tableType;
    }

    public int getDuplicateFiltering() {
        return duplicateFiltering;
    }

    /**
     * Tests only the ON bit, so a value of 0x2 alone still reports false here.
     */
    public boolean isDuplicateFiltering() {
        return (duplicateFiltering & DUPLICATE_FILTERING_ON) == DUPLICATE_FILTERING_ON;
    }

    public boolean isTautomerDuplicateFiltering () {
        return (duplicateFiltering & DUPLICATE_FILTERING_TAUTOMER) == DUPLICATE_FILTERING_TAUTOMER;
    }


    /**
     * EXCLUSIVE counts only together with ON: 0x3 gives true, while 0x2 gives false.
     */
    public boolean isUniqueLikeDuplicateFiltering() {
        if (isDuplicateFiltering()) {
            return (duplicateFiltering & DUPLICATE_FILTERING_EXCLUSIVE) == DUPLICATE_FILTERING_EXCLUSIVE;
        }
        return false;
    }


    public boolean isSkipAutoCalcCt() {
        return skipAutoCalcCt;
    }

    public int getInsertSessionCount() {
        return insertSessionCount;
    }

    @Override
    public String toString() {
        return "IndexingInfo[" + super.toString() +
                ",tablePartition=" + tablePartition +
                ",errorHandlingMode=" + errorHandlingMode +
                ", tableType=" + tableType +
                ", duplicateFiltering=" + duplicateFiltering +
                ", insertSessionCount=" + insertSessionCount +
                ", skipAutoCalcCt=" + skipAutoCalcCt +
                "]";
    }
}
