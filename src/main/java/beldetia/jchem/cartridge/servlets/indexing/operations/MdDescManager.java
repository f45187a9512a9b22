/*
 * Manages the molecular descriptor (MD) tables and configurations of an index table. Each public
 * entry point opens its own connection handler from the request info and closes it in a finally
 * block. The add methods create the descriptor tables, commit, and then fill them through
 * `generateStoreMdData`, which runs a `ConcurrentIndexBuilder` with `MdCreationHandler` over rows
 * chosen by `createStructureGetterSql`. If adding fails, the add methods delete the tables they
 * created and rethrow the failure wrapped in an Exception. The configuration methods split a
 * "name:value" data string and then set or delete a descriptor config.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.rmi.impl.RmiTunnelImpl;
import beldetia.jchem.cartridge.servlets.indexing.MdParams;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.MdCreationHandler;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.StructHandler;
import beldetia.jchem.cartridge.tunnel.CreateMolDescInfo;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.cartridge.tunnel.MdInfo;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generates molecular descriptors.
 */
public class MdDescManager {

    // -- members ---------------------------------------------------------------------
    
    private static final Logger logger =
        Logger.getLogger(MdDescManager.class.getName());
    
    // -- public methods --------------------------------------------------------------
    
    public static void delMdDesc(MdInfo molDescInfo) throws Exception  {
        // The request's data field names the single descriptor table to delete.
        String idxTableName = molDescInfo.getIndexTableQName();
        
        ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(molDescInfo);

        try {
            // create MDtable object
            MDTableHandler mdTableHandler =
                new MDTableHandler(ch,
                                      idxTableName,
                                      !molDescInfo.isJChemTable());
            
            mdTableHandler.deleteMDTable(molDescInfo.getData());
        } finally {
            ch.close();
        }
    }

    public static void delAllMdDesc(MdInfo molDescInfo) throws Exception {
        // get md table info for the table
        String idxTableName = molDescInfo.getIndexTableQName();
        
        if (logger.isLoggable(Level.FINE))
            logger.fine("Deleting all molecular descriptor tables for " + idxTableName + "...");
        
        ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(molDescInfo);
        
        try {
            // create MDtable object
            MDTableHandler mdTableHandler =
                new MDTableHandler(ch,
                                      idxTableName,
                                      !molDescInfo.isJChemTable());
            
            // retrieve all descriptor tables
            String[] mdNames = mdTableHandler.getMolecularDescriptors();
            // Each table is deleted separately; a failure prints its stack trace and the loop
            // moves on, so one bad table does not stop the others.
            for (int i = 0; i < mdNames.length; i++) {
                String mdName = mdNames[i];
                // delete each md table belonging to the table
                try {
                    if (logger.isLoggable(Level.FINE))
                        logger.fine("Deleting molecular descriptor " + mdName + "...");
                    // delete md table
                    mdTableHandler.deleteMDTable(mdName);
                } catch (Throwable tbl) {
                    tbl.printStackTrace();
                }
            }
        } catch (SQLException sqlException) {
            // tolerate a missing md tables property, rethrow anything else
            if (sqlException.getMessage().indexOf("is not defined in property table") == -1)
                throw sqlException;
                
            // Only an SQLException whose message contains that phrase reaches this point; it is
            // logged, and the method returns normally.
            if (logger.isLoggable(Level.SEVERE))
                logger.log(Level.SEVERE, "Error while removing descriptor tables", sqlException);
        } finally {
            ch.close();
        }
    }

    public static void addDefaultMd(CreateMolDescInfo molDescInfo) 
                                                    throws Exception {
        // index table name
        String idxTableName = molDescInfo.getIndexTableQName();
        
        MDTableHandler mdTableHandler = null;
        MdParams p = null;
        // establish database connection
        ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(molDescInfo);
        try {
            Connection conn = ch.getConnection();
            // Autocommit is off so the table creation is committed explicitly before data
            // generation begins.
            conn.setAutoCommit(false);
                                                    
            // create MDtable object
            mdTableHandler =
                new MDTableHandler(ch,
                                      idxTableName,
                                      !molDescInfo.isJChemTable());
            
            //create default MDtable config
            p = MdParams.createDefaultMdConf(molDescInfo.getMdDescParams());
            mdTableHandler.createMDTable(p.getName(),
                                         p.getType(),
                                         p.getSettings(),
                                         p.getComment());
            
            // The commit makes the new table permanent, so a later failure cannot be undone by
            // rollback; that is why the catch below deletes it explicitly.
            conn.commit();

            if (logger.isLoggable(Level.FINE))
                logger.fine(
                    "Processing the following MD name for " +
                                molDescInfo.getIndexTableQName() + ": " + p.getName());
            generateStoreMdData(
                                ch,
                                molDescInfo,
                                new String[] { p.getName() });
        } catch (Throwable throwable) {
            // on failure remove the created md table
            if (p != null && mdTableHandler != null) {
                // Cleanup also runs when the table creation itself failed, since p is set before
                // `createMDTable`. `removeMdTables` only logs errors, so the original failure is
                // still thrown.
                removeMdTables(new MdParams[] { p }, mdTableHandler);
            }

            // Every failure, including a checked Exception, is wrapped, so callers find the
            // original error as the cause.
            throw new Exception(throwable);
        } finally {
            // close connection
            ch.close();
        }
    }
    
    public static void addMd(CreateMolDescInfo molDescInfo) throws Exception {
        // index table name
        String idxTableName = molDescInfo.getIndexTableQName();

        
        MdParams[] parr = null;
        MDTableHandler mdTableHandler = null;
        // establish database connection
        ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(molDescInfo);
        
        try {
            Connection conn = ch.getConnection();
            conn.setAutoCommit(false);
                                                    
            // create MDtable object
            mdTableHandler =
                new MDTableHandler(ch,
                                      idxTableName,
                                      !molDescInfo.isJChemTable());
            // Builds one parameter set per descriptor defined in the request. The boolean argument
            // here differs from the one `addMdConf` passes for its definitions.
            parr = MdParams.extractInstanceArray(ch.getConnection(),
                                                 molDescInfo.getMdDescParams(),
                                                 true);
            
            // create molecule descriptor tables
            for (int i = 0; i < parr.length; i++) {
                parr[i].createMdTable(mdTableHandler);
            }
            
            conn.commit();
            
            StringBuffer debugBuffer = null;
            String[] mdNames = new String[parr.length];
            for (int i = 0; i < parr.length; i++) {
                mdNames[i] = parr[i].getName();
                if (logger.isLoggable(Level.FINE)) {
                    if (debugBuffer == null) {
                        debugBuffer =
                                new StringBuffer("Processing the following MD name for " +
                                molDescInfo.getIndexTableQName() + ": ");
                    } else {
                        debugBuffer.append(", ");
                    }
                    debugBuffer.append(mdNames[i]);
                }
            }
            // debugBuffer stays null unless FINE logging is on, so the joined name list is built
            // and logged only then.
            if (debugBuffer != null) {
                logger.fine(debugBuffer.toString());
            }
            generateStoreMdData(ch, molDescInfo, mdNames);
        } catch (Throwable throwable) {
            // error execute recovery
             if (parr != null && mdTableHandler != null) {
                 removeMdTables(parr, mdTableHandler);
             }
            // error propagate exception
            throw new Exception(throwable);
        } finally {
            // close connection
            ch.close();
        }
    }
    
    /**
     * Also used by index rebuild, which passes the connection it is already working on. The
     * builder supplies `MdCreationHandler` instances for the listed names. Afterwards, the
     * validity timestamp is reset and everything is committed on the caller's connection.
     */
    public static void generateStoreMdData(ConnectionHandler ch, final IndexingInfo molDescInfo,
            final String[] mdNames) throws Exception {
        ConcurrentIndexBuilder cib = new ConcurrentIndexBuilder(
                molDescInfo.getUserInfo().getUserName(),
                molDescInfo.getThreadCount()) {
            @Override
            protected StructHandler createStructIndexer() throws Exception {
                return new MdCreationHandler(molDescInfo, mdNames);
            }
        };
        cib.build(ch, createStructureGetterSql(ch, molDescInfo), null);

        DatabaseProperties dbProp = new DatabaseProperties(ch, true);
        TableInfo.resetTableValidityTimestamp(dbProp, molDescInfo.getIndexTableQName(), true);     
        ch.getConnection().commit();    
    }
    
    /**
     * The data string is split at its first colon: "md1:loc:x" gives the name "md1" and the
     * locator "loc:x". Without a colon, `indexOf` returns -1 and `substring` throws
     * StringIndexOutOfBoundsException before anything is written.
     */
    public static void addMdConf(MdInfo mdInfo) throws Exception {
        // index table name
        String idxTableName = mdInfo.getIndexTableQName();

        
        MdParams[] parr = null;
        MDTableHandler mdTableHandler = null;
        // establish database connection
        ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(mdInfo);
        
        try {
            Connection conn = ch.getConnection();
            conn.setAutoCommit(false);
                                                    
            // create MDtable object
            mdTableHandler =
                new MDTableHandler(ch,
                                      idxTableName,
                                      !mdInfo.isJChemTable());
            
            // data format: "<mdName>:<definitionLocator>"
            int colPos = mdInfo.getData().indexOf(':');
            String mdName = mdInfo.getData().substring(0, colPos);
            String definitionLocator = mdInfo.getData().substring(colPos + 1);
            parr = MdParams.extractInstanceArray(ch.getConnection(), 
                                                 definitionLocator,
                                                 false);
            
            // set the descriptor configs
            for (int i = 0; i < parr.length; i++) {
                // Each parameter set from the locator becomes a named config under the same
                // descriptor, and all of them are committed together.
                mdTableHandler.setMDConfig(mdName, parr[i].getName(),
                                              parr[i].getSettings());
            }
            
            conn.commit();
        } finally {
            ch.close();
        }
    }
    
    public static void delMdConf(MdInfo mdInfo) throws Exception {
        // index table name
        String idxTableName = mdInfo.getIndexTableQName();
        MdParams[] parr = null;
        MDTableHandler mdTableHandler = null;
        // establish database connection
        ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(mdInfo);
        
        try {
            Connection conn = ch.getConnection();
            conn.setAutoCommit(false);
            // create MDtable object
            mdTableHandler =
                new MDTableHandler(ch,
                        idxTableName,
                        !mdInfo.isJChemTable());
            // Same "name:value" split as in `addMdConf`, here giving the descriptor name and the
            // config name to delete.
            int colPos = mdInfo.getData().indexOf(':');
            String mdName = mdInfo.getData().substring(0, colPos);
            String configName = mdInfo.getData().substring(colPos + 1);
            mdTableHandler.deleteMDConfig(mdName, configName);
            conn.commit();
        } finally {
            ch.close();
        }
    }
    
    // -- private methods --------------------------------------------------

    // error execute cleanup, private helper method
    private static void removeMdTables(MdParams[] parr,
                                       MDTableHandler mdTableHandler) {
        if (logger.isLoggable(Level.FINE))
            logger.fine(
                "Trying to remove MDTables after error in generating descriptors...");
                
        // Attempts every table even after a failure, logging each error instead of throwing, so
        // the caller's original exception is the one that propagates.
        for (MdParams mdParam : parr) {
            
            String mdName = mdParam.getName();
            try {
                mdTableHandler.deleteMDTable(mdName);
            } catch(Throwable tbl) {
                if (logger.isLoggable(Level.SEVERE))
                    logger.log(Level.SEVERE,
                        "Error while trying to remove table for " + mdName);
            }
        }
    }

    private static String createStructureGetterSql(
            ConnectionHandler ch, IndexingInfo molDescInfo) throws Exception {
        // For a cartridge-managed index table, rows are matched to the base table through the
        // index table's rid and the base ROWID. For example, with base S.T, column MOL and index
        // S.I, the query is "SELECT S.I.cd_id, S.T.MOL FROM S.T, S.I where S.I.rid = S.T.ROWID".
        if (!molDescInfo.isJChemTable()) {
            String baseTblQName = 
                molDescInfo.getBaseSchemaName() + '.' + molDescInfo.getBaseTableName();
            String idxColName = molDescInfo.getIndexedColumn();
            String idxTblQName = molDescInfo.getIndexTableQName();

            return "SELECT " + idxTblQName + ".cd_id, " + baseTblQName + "." + 
                idxColName + " FROM " + baseTblQName + ", " + idxTblQName +
                    " where " + idxTblQName + ".rid = " + baseTblQName + ".ROWID";
        } else {
            // For a JChem table, the structures sit in the index table itself, so no join is
            // needed.
            return "SELECT cdId, " + molDescInfo.getIndexedColumn() + 
                " FROM " + molDescInfo.getIndexTableQName();
        }
    }
}
