/*
 * Re-indexes the base-table rows that a suspended update log lists for one DML type and session
 * id. `execute` takes a connection, turns autocommit off, runs a `ConcurrentIndexBuilder` that
 * gives `DataUpdater` handlers the rows selected by `getSqlForStructures`, and commits once at the
 * end. On any failure it rolls back and rethrows, and it always closes the connection.
 * `parametrizeSql` binds the query's two placeholders from a local copy of the update info.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.Indexing;
import beldetia.jchem.cartridge.rmi.impl.RmiTunnelImpl;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.DataUpdater;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.StructHandler;
import beldetia.jchem.cartridge.tunnel.IndexUpdateInfo;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.util.ConnectionHandler;
import beldetia.util.concurrent.util.LogUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Concurrent index update implementation.
 */
public class JCartIndexUpdate {

    // ---- members ------------------------------------------------------------------------------/

    private static final Logger logger = Logger.getLogger(JCartIndexUpdate.class.getName());
    /**
     * Copy of the update info that also carries the DML type bound into the row query.
     */
    private IndexUpdateLocalInfo idxUpdateLocalInfo;
    private IndexingInfo ii;


    // ---- c'tor --------------------------------------------------------------------------------/

    public JCartIndexUpdate(IndexUpdateInfo ii) {
        super();
        this.ii = ii;
        idxUpdateLocalInfo = new IndexUpdateLocalInfo(ii);
    }


    public void execute() throws Exception {
        ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(ii);
        try {
            Connection conn = ch.getConnection();
            // With autocommit off, every row the builder writes belongs to one transaction, which
            // the commit below ends or the rollback undoes.
            conn.setAutoCommit(false); // commit at the end of insertion

            this.buildIndexConcurrently(ch);

            ch.getConnection().commit();
        } catch (Throwable throwable) {
            // A failing rollback is only logged, so the original error is the one rethrown.
            try {
                ch.getConnection().rollback();
            } catch (SQLException e) {
                if (logger.isLoggable(Level.SEVERE))
                    logger.severe(e.getMessage() + "\n" + LogUtil.stackTrace(e));
            }
            // Checked exceptions pass through unchanged. Errors and other throwables are wrapped
            // in a RuntimeException because the method declares only `Exception`.
            if (throwable instanceof Exception) {
                throw (Exception) throwable;
            } else {
                throw new RuntimeException(throwable);
            }

        } finally {
            ch.close();
        }
    }


    private void buildIndexConcurrently(final ConnectionHandler ch) throws Exception {
        ConcurrentIndexBuilder ciBuilder = new ConcurrentIndexBuilder(
                ii.getUserInfo().getUserName(),
                ii.getThreadCount()) {
            @Override
            protected StructHandler createStructIndexer() throws Exception {
                // Each handler is given the original update info, not the local copy holding the
                // DML type.
                return new DataUpdater(JCartIndexUpdate.this.ii);
            }
        };

        ciBuilder.build(ch, getSqlForStructures(), null);
    }


    protected String getSqlForStructures() throws Exception {
        // select the rows listed in the suspended update log table
        String idxUpdSuspLogTblName =
                Indexing.generateSuspUpdateTableQName(
                        ii.getIndexSchemaName(), ii.getIndexName(),
                        ii.getIndexPartition());
        // For base S.T, column MOL and partition P1, this yields "SELECT rowid, MOL FROM S.T
        // PARTITION (P1) WHERE rowid IN (SELECT rid FROM <log> WHERE dmltype = ? AND jcsessionid =
        // ?)". Without a partition, the PARTITION clause is left out.
        String stmt = "SELECT rowid, " + ii.getIndexedColumn() +
          " FROM " + ii.getBaseSchemaName() + "." + ii.getBaseTableName();
        String tablePartition = ii.getTablePartition();
        if (tablePartition != null) {
            stmt += " PARTITION (" + tablePartition + ")";
        }
        stmt += " WHERE rowid IN (SELECT rid FROM " +
                idxUpdSuspLogTblName +
                " WHERE dmltype = ? AND jcsessionid = ?)";
        return stmt;
    }


    /**
     * The binding order must match the placeholders: the DML type goes first, then the session id.
     */
    protected void parametrizeSql(PreparedStatement ps) throws SQLException {
        ps.setInt(1, idxUpdateLocalInfo.getDmlType());
        ps.setString(2, idxUpdateLocalInfo.getJcSessionId());
    }


    // ---- misc classes -------------------------------------------------------------------------/

    private class IndexUpdateLocalInfo extends IndexUpdateInfo {
        /**
         * Starts at 0, and the constructor does not change it.
         */
        private int dmlType = 0;


        public IndexUpdateLocalInfo(IndexUpdateInfo ui) {
            super(
                    ui.getBaseSchemaName(),
                    ui.getBaseTableName(),
                    ui.getIndexSchemaName(),
                    ui.getIndexName(),
                    ui.getIndexPartition(),
                    ui.getIndexTableQName(),
                    0,
                    ui.getJcpropTableName(),
                    ui.getUserInfo(),
                    ui.getThreadCount(),
                    ui.getIndexedColumn(),
                    ui.getInsertSessionCount(),
                    ui.getTablePartition(),
                    ui.getDuplicateFiltering(),
                    ui.getReportProcedure(),
                    ui.getJcSessionId(),
                    ui.getUserString());
        }


        /** @return current value of the dmlType field */
        public synchronized int getDmlType() {
            return dmlType;
        }

    }

}
