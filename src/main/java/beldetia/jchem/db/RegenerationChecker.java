package beldetia.jchem.db;

import beldetia.jchem.version.VersionInfo;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Decides whether the calculated data of a structure table is up to date.
 * <p>
 * A table keeps three version codes in the property table: "table.&lt;name&gt;.version" for
 * the structure data (fingerprints, hash codes, formulas), ".ctVersion" for its Chemical Terms
 * columns and ".mdVersion" for its molecular descriptors. Each is compared with the code this
 * program writes for the same kind of data ({@link #deduceTableVersion}).
 * <p>
 * Regeneration types: 0 the whole table, 1 the Chemical Terms columns only, 2 the structure data
 * without the Chemical Terms columns, 3 the molecular descriptors.
 */
public class RegenerationChecker {

    private RegenerationChecker() {
    }

    private static final String[] VERSION_KEYS = {"version", "ctVersion", "version", "mdVersion"};

    /**
     * Returns the version code this program writes for the structure data of the table.
     */
    public static int deduceTableVersion(String tableName, DatabaseProperties dbProps)
            throws SQLException {
        return deduceTableVersion(tableName, dbProps, 2);
    }

    /**
     * Returns the version code this program writes for the given kind of data of the table
     * (regeneration type 0 or 2: structure data, 1: Chemical Terms columns, 3: molecular
     * descriptors). The code is the table version of this program; it changes when a
     * calculation that writes stored data changes.
     */
    public static int deduceTableVersion(String tableName, DatabaseProperties dbProps,
                                         int regenerationType) throws SQLException {
        if (regenerationType < 0 || regenerationType >= VERSION_KEYS.length) {
            throw new IllegalArgumentException("Unknown regeneration type: " + regenerationType);
        }
        return VersionInfo.JCHEM_TABLE_VERSION;
    }

    /**
     * Compares the stored version code of one kind of data with the current one.
     *
     * @return 0 up to date, 1 older (or missing), 2 newer than this program can handle
     */
    private static int compare(String tableName, DatabaseProperties dbProps,
                               int regenerationType) throws SQLException {
        String stored = dbProps.getProperty(dbProps.idxprefix() + "table." + tableName + "."
                                            + VERSION_KEYS[regenerationType]);
        int current = deduceTableVersion(tableName, dbProps, regenerationType);
        int version;
        try {
            version = stored == null ? -1 : Integer.parseInt(stored.trim());
        } catch (NumberFormatException e) {
            version = -1;
        }
        if (version < current) {
            return 1;
        } else if (version > current) {
            return 2;
        }
        return 0;
    }

    /**
     * Checks the structure data of a table.
     *
     * @return 0 if the table is up to date, 1 if it holds obsolete data and must be
     *         recalculated, 2 if it was written by a newer version
     */
    public static int isRegenerationNeeded(String tableName, DatabaseProperties dbProps)
            throws SQLException {
        return compare(tableName, dbProps, 2);
    }

    /**
     * Returns which recalculation the table needs: 0 the whole table, 1 the Chemical Terms
     * columns only, 2 the structure data without the Chemical Terms columns, or -1 if none.
     * Data written by a newer version is not recalculated.
     */
    public static int getRegenerationTypeForTable(DatabaseProperties dbProps, String tableName)
            throws SQLException {
        boolean structureOld = compare(tableName, dbProps, 2) == 1;
        boolean ctOld = dbProps.getChemTermColumns(tableName).length > 0
                        && compare(tableName, dbProps, 1) == 1;
        if (structureOld && ctOld) {
            return 0;
        } else if (structureOld) {
            return 2;
        } else if (ctOld) {
            return 1;
        }
        return -1;
    }

    /**
     * Returns the structure tables that need the given recalculation (0, 1 or 2 as
     * {@link #getRegenerationTypeForTable}; 3: the molecular descriptors).
     */
    public static List<String> getTablesToRegenerate(ConnectionHandler conh,
                                                     int regenerationType)
            throws SQLException {
        List<String> tables = new ArrayList<String>();
        DatabaseProperties dbProps = new DatabaseProperties(conh);
        try {
            Vector<String> names = dbProps.getStructureTableNames();
            for (String table : names) {
                if (regenerationType == 3) {
                    if (dbProps.getMolecularDescriptors(table).length > 0
                        && compare(table, dbProps, 3) == 1) {
                        tables.add(table);
                    }
                } else if (getRegenerationTypeForTable(dbProps, table) == regenerationType) {
                    tables.add(table);
                }
            }
        } finally {
            dbProps.close();
        }
        return tables;
    }
}
