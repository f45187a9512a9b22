package beldetia.jchem.db;

/**
 * Names of the property table entries that hold the Chemical Terms expressions of the columns of
 * a structure table: "table.&lt;table&gt;.chemTermColumn.&lt;column&gt;" ("idxtable." for
 * cartridge index tables).
 */
public class CTColumnPropUtil {

    private CTColumnPropUtil() {
    }

    /**
     * Returns the prefix of the property names of the Chemical Terms columns of a table.
     */
    public static String getChemTermColumnPropNamePfx(String tableName, boolean indexTable) {
        return (indexTable ? "idx" : "") + "table." + tableName + ".chemTermColumn.";
    }

    /**
     * Returns the property name of the Chemical Terms expression of a column.
     */
    public static String getChemTermColumnPropName(String tableName, boolean indexTable,
                                                   String columnName) {
        return getChemTermColumnPropNamePfx(tableName, indexTable) + columnName;
    }
}
