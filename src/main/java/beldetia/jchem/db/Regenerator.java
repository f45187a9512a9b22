package beldetia.jchem.db;

import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.IntVector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Recalculates the stored data (fingerprints, hash codes, formulas, and the Chemical Terms
 * columns when asked) of every row of a structure table from its structure, after the table's
 * standardization, Chemical Terms columns or tautomer duplicate filtering have been changed or
 * the table was written by an older version.
 * <p>
 * Regeneration modes: 0 recalculates the table in place; 1 precalculates: the new rows go into
 * the temporary table of {@link PreRegeneration} and the structure table is only marked; 2
 * finishes a precalculation: only the rows not yet precalculated are recalculated in place.
 * <p>
 * The rows are recalculated one after the other on the given connection; a failing row is
 * logged to the progress writer and sets {@link #wasError}, and the others go on.
 */
public class Regenerator {

    /**
     * True if the recalculation of any row failed.
     */
    public boolean wasError = false;

    private final ConnectionHandler ch;
    private final String tableName;
    private final boolean changeStandardization;
    private final String standardizerConfig;
    private final Map chemTermColCfg;
    private final Boolean tautomerDuplicateFiltering;
    private final ProgressWriter pw;
    private final boolean withChemTerms;
    private final int regenerationMode;

    /**
     * @param ch connection to use
     * @param tableName the structure table
     * @param changeStandardization if true, standardizerConfig replaces the table's
     *        standardizer configuration (null: the default one)
     * @param standardizerConfig the new standardizer configuration
     * @param chemTermColCfg new Chemical Terms expressions by column name, or null
     * @param tautomerDuplicateFiltering new tautomer duplicate filtering option, or null to keep
     * @param pw progress writer, or null
     * @param threadCount number of threads asked for (0: default); the rows are recalculated on
     *        the one connection given, one after the other
     * @param withChemTerms whether the Chemical Terms columns are recalculated too
     * @param regenerationMode 0, 1 or 2 (see above)
     */
    public Regenerator(ConnectionHandler ch, String tableName, boolean changeStandardization,
                       String standardizerConfig, Map chemTermColCfg,
                       Boolean tautomerDuplicateFiltering, ProgressWriter pw, int threadCount,
                       boolean withChemTerms, int regenerationMode) {
        this.ch = ch;
        this.tableName = tableName;
        this.changeStandardization = changeStandardization;
        this.standardizerConfig = standardizerConfig;
        this.chemTermColCfg = chemTermColCfg;
        this.tautomerDuplicateFiltering = tautomerDuplicateFiltering;
        this.pw = pw != null ? pw : new ProgressWriter("", 0L, 1L);
        this.withChemTerms = withChemTerms;
        this.regenerationMode = regenerationMode;
    }

    /**
     * Stores the new table options, then recalculates the rows.
     */
    public void run() throws SQLException, PropertyNotSetException {
        DatabaseProperties dbProps = new DatabaseProperties(ch);
        try {
            if (changeStandardization) {
                dbProps.setProperty("table." + tableName + ".standardizerConfig",
                                    standardizerConfig);
            }
            if (tautomerDuplicateFiltering != null) {
                dbProps.setTautomerDuplicateFilteringOption(tableName,
                        tautomerDuplicateFiltering.booleanValue());
            }
            if (chemTermColCfg != null) {
                TableInfo.saveChemTermColNamesAndExprs(ch, dbProps, tableName, chemTermColCfg);
            }

            String tempTable = null;
            if (regenerationMode == 1) {
                PreRegeneration pr = new PreRegeneration(ch);
                pr.removeTempTable(tableName);
                pr.createTempTable(tableName, withChemTerms ? 0 : 2);
                UpdateHandler.resetPreCalculatedValues(ch, tableName);
                tempTable = PreRegeneration.getTempTableName(tableName);
            }

            boolean cancelled = recalculateRows(tempTable);
            if (cancelled) {
                return;
            }
            if (regenerationMode == 1) {
                dbProps.setProperty("table." + tableName + ".preregen.status", "1");
            } else {
                dbProps.setProperty("table." + tableName + ".version",
                        "" + RegenerationChecker.deduceTableVersion(tableName, dbProps, 2));
                if (withChemTerms) {
                    dbProps.setProperty("table." + tableName + ".ctVersion",
                            "" + RegenerationChecker.deduceTableVersion(tableName, dbProps, 1));
                }
                dbProps.setProperty("table." + tableName + ".JChemVersion",
                                    "" + VersionInfo.JCHEM_VERSION);
                TableInfo.resetTableValidityTimestamp(dbProps, tableName, false);
            }
        } finally {
            dbProps.close();
        }
    }

    /**
     * @return true if the progress writer was cancelled
     */
    private boolean recalculateRows(String tempTable)
            throws SQLException, PropertyNotSetException {
        Connection con = ch.getConnection();
        IntVector ids = readIDs(con);
        pw.setMaximum(ids.size());

        UpdateHandler uh = new UpdateHandler(ch, UpdateHandler.UPDATE, tableName, "", true,
                                             null, null);
        PreparedStatement reader = con.prepareStatement(
                "SELECT cd_structure FROM " + tableName + " WHERE cd_id = ?");
        int counter = 0;
        try {
            uh.setChemTermCalc(withChemTerms);
            uh.setEmptyStructuresAllowed(true);
            if (tempTable != null) {
                uh.setTempTableToWrite(tempTable);
            }
            for (int i = 0; i < ids.size(); i++) {
                if (pw.isCanceled()) {
                    return true;
                }
                int id = ids.elementAt(i);
                byte[] structure = null;
                reader.setInt(1, id);
                ResultSet rs = reader.executeQuery();
                try {
                    if (rs.next()) {
                        structure = DatabaseTools.readBytes(rs, 1);
                    }
                } finally {
                    rs.close();
                }
                if (structure != null) {
                    try {
                        uh.setID(id);
                        uh.setStructure(structure);
                        uh.execute();
                    } catch (Exception e) {
                        pw.log(0, "Error at molecule with cd_id: " + id, e);
                        wasError = true;
                    }
                }
                counter++;
                pw.setProgress(counter);
                pw.setNote("Molecule count: " + counter);
            }
        } finally {
            try {
                reader.close();
            } finally {
                uh.close();
            }
        }
        return pw.isCanceled();
    }

    private IntVector readIDs(Connection con) throws SQLException {
        String sql = "SELECT cd_id FROM " + tableName;
        if (regenerationMode == 2) {
            sql += " WHERE " + FieldInfo.preCalculatedFieldName + " = 0";
        }
        sql += " ORDER BY cd_id";
        IntVector ids = new IntVector();
        Statement stmt = con.createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql);
            try {
                while (rs.next()) {
                    ids.addElement(rs.getInt(1));
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return ids;
    }
}
