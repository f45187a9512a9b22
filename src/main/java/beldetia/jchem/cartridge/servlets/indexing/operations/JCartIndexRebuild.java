/*
 * Rebuilds an existing cartridge index by filling in the `_execute` step of `JCartIndexCreate`,
 * using the connection handler `ch`, `metaData` and `dbSession` that this class inherits. Unless
 * the rebuild info asks to skip recalculation, it first truncates the index tables and stores any
 * new standardizer config. It then drops the cd_hash index, rebuilds the index, recreates the
 * cd_hash index and regenerates the molecular descriptor data through `MdDescManager`. Every run,
 * skip or not, assigns a property table identifier if none exists, may move the index table, adds
 * missing default properties and stamps the table version. It also brings the index table columns
 * up to date, recreates the update log table, resets the validity timestamp and commits.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.IndexTableColSuppport;
import beldetia.jchem.cartridge.Indexing;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.IndexRebuildInfo;
import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements cartridge index rebuild.
 */
public class JCartIndexRebuild extends JCartIndexCreate {

    // ---- members ------------------------------------------------------------------------------/

    private static final Logger logger = Logger.getLogger(JCartIndexRebuild.class.getName());
    /**
     * Rebuild-specific view of the same info object given to the superclass, kept so that
     * `isSkipRecalculation`, `getStdConfig`, `getTableSpace` and `getStorage` can be reached.
     */
    private IndexRebuildInfo iri;


    // ---- c'tor --------------------------------------------------------------------------------/

    public JCartIndexRebuild(IndexRebuildInfo ii) {
        super(ii);
        // The guard keeps `toString` from being built when FINE logging is off.
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("IndexRebuildInfo: " + ii.toString());
        }
        this.iri = ii;
    }


    // ---- template methods ---------------------------------------------------------------------/

    @Override
    protected void _execute() throws Exception {
        if (logger.isLoggable(Level.FINER))
            logger.finer("BEGIN");
        //--------
        boolean skipRecalc = iri.isSkipRecalculation();
        // With recalculation, all index tables are emptied before anything is rebuilt, so the
        // index is computed from scratch rather than on top of old rows.
        if (!skipRecalc) {
            // need to truncate tables 
            JCartIndexTruncate.truncateAll(
                    ch, 
                    getIndexDescriptor());
        }
        
        // A supplied standardizer config is stored only when recalculating; with skipRecalc set,
        // any config in the request is ignored.
        if (!skipRecalc 
                && iri.getStdConfig() != null) {
            // set standardizer config
            metaData.setJChemPropertyForIndex(
                            ii.getJcpropTableName(), 
                            iri.getIndexTableQName(), 
                            false,
                            "standardizerConfig", 
                            iri.getStdConfig());
        }

        // set table id for jchem table maybe
        setJChemPropertiesIdMaybe();

        // move the index table to another tablespace / storage if requested
        alterIdxTableMaybe(iri);

        // add missing default properties to the properties table
        addNewProperties(iri);

        // set the table version
        metaData.setJChemPropertyForIndex(
                iri.getJcpropTableName(), 
                iri.getIndexTableQName(), false,
                "version", 
                String.valueOf(VersionInfo.JCHEM_TABLE_VERSION));

        // update index table structure
        updateIndexTableStructure(ch);

        // update update log table structure
        updateLogTableStructure(ch);

        // The cd_hash index is removed before `buildIndex` and created again afterwards. The
        // descriptor data is regenerated last, from the freshly built index.
        if (!skipRecalc) {
            Indexing.removeCdHashIndex(metaData, iri.getIndexTableQName());

            // build index
            buildIndex(ch);

            // re-create cd_hash index
            Indexing.createCdHashIndex(metaData, iri.getIndexTableQName());

            // regenerate mdtables
            regenerateMdData(ch);
        }

        // Resetting the validity timestamp happens on every run, before the final commit that also
        // covers the property changes made above.
        DatabaseProperties dbProps = new DatabaseProperties(ch, true);
        TableInfo.resetTableValidityTimestamp(dbProps, iri.getIndexTableQName(), true);

        // commit change
        ch.getConnection().commit();
        //--------
        if (logger.isLoggable(Level.FINER))
            logger.finer("END");
    }
    
    /**
     * Assigns a property table identifier only when the property is absent, so an identifier that
     * already exists is kept across rebuilds.
     */
    private void setJChemPropertiesIdMaybe() throws SQLException {
        DatabaseProperties dbProps = new DatabaseProperties(ch, true);
        if (dbProps.getProperty("propertytable.identifier") == null) {
            // no identifier yet, assign a new one
            DatabaseOptions.setPropertyTableIdentifier(dbProps);
        }
    }

    /**
     * Collects the names of every molecular descriptor configured on the index and hands them to
     * `MdDescManager.generateStoreMdData`, which computes the data concurrently and commits.
     */
    private void regenerateMdData(ConnectionHandler conh) throws Exception {
        if (logger.isLoggable(Level.FINER))
            logger.finer("BEGIN");
        //--------
        MdMetaData[] mdMetaDataArray = getIndexDescriptor().getMdMetaData();
        // With no descriptors configured, the concurrent builder is not started at all.
        if (mdMetaDataArray.length == 0)
            return; // nothing to do
        String[] mdNames = new String[mdMetaDataArray.length];
        for (int i = 0; i < mdMetaDataArray.length; i++) {
            MdMetaData mdmd = mdMetaDataArray[i];
            mdNames[i] = mdmd.name;
        }
        MdDescManager.generateStoreMdData(conh, iri, mdNames);
        //--------
        if (logger.isLoggable(Level.FINER))
            logger.finer("END");
    }

    // ---- private methods ----------------------------------------------------------------------/

    private void addNewProperties(IndexRebuildInfo ii) throws Exception {
        // Writes each listed property only when the table has no value for it, so existing
        // settings survive and repeated rebuilds change nothing here. The "version" property, by
        // contrast, is overwritten unconditionally in `_execute`.
        if (logger.isLoggable(Level.FINER)) logger.finer("BEGIN");
        //--------
        // add new properties if needed
        String[][] newProps = {
                // {PropName, DefaultPropValue} 
                { "JChemVersion", VersionInfo.JCHEM_VERSION}, 
                { "ctVersion", "" + VersionInfo.JCHEM_TABLE_VERSION},
                { "mdVersion", "" + VersionInfo.JCHEM_TABLE_VERSION},
                { "duplicateFiltering", "false"},
                { "tautomerDuplicateFiltering", "false"},
                { "exclusiveDuplicateFiltering", "false"}
        };
        //........
        for (int i = 0; i < newProps.length; i++) {
            String pn = newProps[i][0];
            String pv = metaData.getJChemPropertyForIndex(
                    ii.getJcpropTableName(),
                    ii.getIndexTableQName(), false,
                    pn);
            // A null lookup result means the property is missing. For example, if
            // "duplicateFiltering" has no value, it gets "false".
            if (pv == null) {
                pv = newProps[i][1];
                metaData.setJChemPropertyForIndex(
                        ii.getJcpropTableName(),
                        ii.getIndexTableQName(), false,
                        pn,
                        pv);
            }
        }
        //--------
        if (logger.isLoggable(Level.FINER)) logger.finer("END");
    }

    /**
     * Builds a single ALTER TABLE from the optional tablespace and storage settings, for example
     * "alter table S.IDX MOVE TABLESPACE TS2 STORAGE (INITIAL 1M)". When both settings are null,
     * no statement is run.
     */
    private void alterIdxTableMaybe(IndexRebuildInfo indexRebuildInfo) throws Exception {
        if (logger.isLoggable(Level.FINER)) logger.finer("BEGIN");
        //--------
        String stmt = "alter table " + indexRebuildInfo.getIndexTableQName();
        boolean doAlterTable = false;

        if (indexRebuildInfo.getTableSpace() != null) {
            stmt += " MOVE TABLESPACE " + indexRebuildInfo.getTableSpace();
            doAlterTable = true;
        }
        if (indexRebuildInfo.getStorage() != null) {
            stmt += " STORAGE (" + indexRebuildInfo.getStorage() + ")";
            doAlterTable = true;
        }

        // In Oracle, moving a table leaves its indexes unusable, so each index found in
        // user_indexes for the given owner and name is rebuilt after the move.
        if (doAlterTable) {
            PreparedStatement ps = dbSession.prepareStatementNoCache(stmt);// prepare
            try {
                ps.execute();// execute
            } finally {
                ps.close();
            }

            // rebuild the indexes
            ResultSet rset = null;
            stmt = "SELECT index_name FROM user_indexes WHERE table_owner = ? AND table_name = ?";
            ps = dbSession.prepareStatement(stmt);
            try {
                // The values are upper-cased because the Oracle data dictionary stores unquoted
                // identifiers in upper case, and the comparison is exact.
                ps.setString(1, indexRebuildInfo.getIndexSchemaName().toUpperCase());
                ps.setString(2, indexRebuildInfo.getIndexName().toUpperCase());
                rset = ps.executeQuery();
                while (rset.next()) {
                    // for each index rebuild indexes
                    String indexStmt = "ALTER INDEX " + rset.getString(1) + " REBUILD";
                    PreparedStatement indexPs = dbSession.prepareStatementNoCache(indexStmt);// prepare
                    try {
                        indexPs.execute();// execute
                    } finally {
                        indexPs.close();
                    }
                }
            } finally {
                // Closes the result set and the query statement even if an index rebuild fails.
                // Each index statement is already closed in its own finally block.
                dbSession.close(rset, ps);
            }
        }
        //--------
        if (logger.isLoggable(Level.FINER)) logger.finer("END");
    }

    /**
     * Compares the index table's actual columns with the expected miscellaneous columns for its
     * table type, then issues at most one DROP and one ADD statement. The drop runs before the add
     * so that a column with a changed type can be re-added under the same name.
     */
    private void updateIndexTableStructure(ConnectionHandler ch) throws Exception {
        if (logger.isLoggable(Level.FINER)) logger.finer("BEGIN");
        //--------
        JCartIndexDescriptor idesc = getIndexDescriptor();
        ArrayList actualColDefList = IndexTableColSuppport.getActualColDefList(idesc);
        int tableType = metaData.getTableType(idesc.getJcptName(), idesc.getIdxTableQName(), false);
        IndexTableColSuppport.ColumnDescriptor[] newColDefs = IndexTableColSuppport
                .getMiscColumnDefs(tableType);
        StringBuffer dropClauses = new StringBuffer();
        StringBuffer addClauses = new StringBuffer();
        for (int i = 0; i < newColDefs.length; i++) {
            IndexTableColSuppport.ColumnDescriptor newColDef = newColDefs[i];
            if (logger.isLoggable(Level.FINER)) logger.finer("Processing coldef: " + newColDef);
            // `contains` uses the descriptor's `equals`, so a column whose name and definition
            // both already match is left alone.
            if (!actualColDefList.contains(newColDef)) {
                //----
                if (colDefChanging(newColDef, actualColDefList)) {
                    if (dropClauses.length() > 0)
                        dropClauses.append(",");
                    dropClauses.append(newColDef.colName);
                }
                //----
                if (addClauses.length() > 0)
                    addClauses.append(",");
                addClauses.append(newColDef.toString());
            }
        }
        //........
        if (dropClauses.length() > 0) {
            String sql = "alter table " + idesc.getIdxTableQName() + " drop (" + dropClauses.toString() + ")";
            if (logger.isLoggable(Level.FINE))
                logger.finest("Executing \"" + sql + "\"");
            metaData.execDDLStatement(sql);
        }
        //........
        if (addClauses.length() > 0) {
            String sql = "alter table " + idesc.getIdxTableQName() + " add (" + addClauses.toString() + ")";
            if (logger.isLoggable(Level.FINE))
                logger.finest("Executing \"" + sql + "\"");
            metaData.execDDLStatement(sql);
        }
        //--------
        if (logger.isLoggable(Level.FINER)) logger.finer("END");
    }

    /**
     * Only called for definitions that have no exact match, so finding any actual column with the
     * same name means that column's definition differs. The scan is linear over the actual column
     * list.
     */
    private boolean colDefChanging(IndexTableColSuppport.ColumnDescriptor newColDef, ArrayList actualColDefList) {
        for (Iterator iterator = actualColDefList.iterator(); iterator.hasNext();) {
            IndexTableColSuppport.ColumnDescriptor cd = (IndexTableColSuppport.ColumnDescriptor) iterator.next();
            if (cd.colName.equals(newColDef.colName)) {
                //----
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Column definition changed: "
                            + "actual: " + cd + ", "
                            + "new: " + newColDef);
                }
                //----
                return true;
            }
        }
        return false;
    }

    /**
     * Drops and recreates the update log table, so any rows it held are discarded and its
     * structure matches the current version.
     */
    private void updateLogTableStructure(ConnectionHandler ch) throws Exception {
        JCartIndexDescriptor idesc = getIndexDescriptor();
        Indexing.dropUpdateLogTable(metaData, idesc.getUpdateLogTableName());
        createUpdateLogTable(idesc.getIdxTableQName());
    }


    // ---- misc ---------------------------------------------------------------------------------/

    @Override
    protected void recreateSequence() {
        // intentionally empty during index rebuild
    }
}
