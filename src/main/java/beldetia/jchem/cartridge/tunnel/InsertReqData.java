/*
 * Holds the per-table settings and the per-structure inputs of an insert request as public fields.
 */
package beldetia.jchem.cartridge.tunnel;

/**
 * Request data for inserting a structure.
 */
public class InsertReqData extends RequestData {

    public String tableName;
    public boolean isJChemTable;
    public String propTableName;
    public String tableTimeStamp;
    public String structure;
    public String userDefinedColMap;
    public boolean haltOnBadFormat;
    public int[] fingerPrintProps;
    public String flags;
    public int structuralFpColCount;
    public MdMetaData[] mdMetaData;

    /**
     * Clears only the per-structure inputs; table name, table kind, property table, timestamp,
     * mdMetaData and the inherited userInfo survive, so one instance can serve successive
     * structures of the same table.
     */
    public void reset() {
        this.structure = null;
        this.userDefinedColMap = null;
        this.haltOnBadFormat = false;
        this.fingerPrintProps = null;
        this.structuralFpColCount = 0;
        this.flags = null;
    }


    @Override
    public String toString() {
        // Prints only the table and structure fields; fingerprint properties, flags, column count
        // and metadata are left out.
        StringBuffer sb = new StringBuffer();
        sb.append("tableName=").append(tableName);
        sb.append(", isJChemTable=").append(isJChemTable);
        sb.append(", propTableName=").append(propTableName);
        sb.append(", tableTimeStamp=").append(tableTimeStamp);
        sb.append(", structure=").append(structure);
        sb.append(", userDefinedColMap=").append(userDefinedColMap);
        sb.append(", haltOnBadFormat=").append(haltOnBadFormat);
        return sb.toString();
    }
}
