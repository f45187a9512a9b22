package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.JchemSearch;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.rmi.impl.scanresult.SearchScan;
import beldetia.jchem.cartridge.server.task.Task;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.servlets.search.QueryHandlerCreator;
import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.interop.core.InteropMiscellanious;
import beldetia.jchem.interop.core.InteropUtil;
import beldetia.jchem.interop.core.search.JChemSearchOptionsAdapter;
import beldetia.jchem.interop.core.search.QueryHandler;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.CxOptions;
import beldetia.util.HitColoringAndAlignmentOptions;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Implementation of the server side methods of a JChemSearch call, for
 *  RMI by a Cartridge.
 */
public class JchemSearchImpl implements JchemSearch, SearchConstants
{
    private static Logger logger = Logger.getLogger(JchemSearchImpl.class.getName());

    /** Get of hit count of a search. It is executes the search, and at the
     *  end the associated TableScan and the search engine are discarded.
     *  @param searchInfo the information describing the search
     *  @return the number of hits of the search
     */
    public int getHitCount(SearchInfo searchInfo) throws RemoteException {
        int hitCount = 0;
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("BEGIN: searchInfo=" + searchInfo);
        }
        searchInfo.setEarlyResults(false); //Otherwise all the results can not be obtained...
        TableScan tableScan = search(searchInfo);
        try {
            int[] hits = tableScan.getNextHits();
            if (hits != null) {
                hitCount += hits.length;
            }
        } finally {
            try {
                tableScan.dispose();
            } catch (Exception ex2) {
                RmiExceptionHandler.handleError(logger, ex2);
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("About to return " + hitCount + " hit(s)");
        }
        return hitCount;
    }

    /** Creates a new scan easily.
     *  @param searchInfo the information describing the search
     *  @return a new scan on the table
     */
    public TableScan search(SearchInfo searchInfo) throws RemoteException {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("BEGIN: searchInfo=" + searchInfo);
        }
        try {
            QueryHandler queryHandler = QueryHandlerCreator.create(searchInfo);
            queryHandler.start();
            TableScan jcresult = new SearchScan(queryHandler, searchInfo);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("About to return " + jcresult);
            }
            return jcresult;
        }
        catch (Throwable ex) {
            RmiExceptionHandler.handleError(logger, ex);
            return null;
        }
    }

    public int[] test(String table, int size) throws RemoteException {
        int[] ia = new int[1024 * size];
        return ia;
    }

    /** Starts a search and returns its id.
     * @param searchInfo the information describing the search
     * @return the id of the new search
     */
    public long searchReturnSearchId(SearchInfo searchInfo) throws RemoteException {
        long id = -1;
        try {
            QueryHandler queryHandler = QueryHandlerCreator.create(searchInfo);
            queryHandler.start();
            SearchScan scan = new SearchScan(queryHandler, searchInfo);
            return scan.getId();
        }
        catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            return id;
        }
    } 

    /** Gets the next hits of a previously started search.
     * @param searchId the id of the search
     * @return the new hits
     */
    public int[] getNextHits(long searchId) throws RemoteException {
        TableScan jcresult = (TableScan)Task.get(new Long(searchId));
        return jcresult.getNextHits();
    }

    /** Disposes a previously started search.
     * @param searchId the id of the search
     */
    public void disposeSearch(long searchId) throws RemoteException {
        try {
            Task task = Task.get(searchId);
            if (task == null) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("Task id not found: " + searchId);
                }
            } else {
                task.dispose();
            }
        }
        catch (Exception ex) {
            RmiExceptionHandler.handleError(logger, ex);
        }
    }

    /** Color coding the hits and/or align the structures.
     * @param sinfo The information describing the search.
     * @param rowids The list of the rowids separated by ", " String.
     * @param hitColorAndAlignOptionList The hcaa options.
     * @return the mrv forms of the colored structures.
     */
    public String[] hitColorAndAlign(SearchInfo sinfo, String rowids, String hitColorAndAlignOptionList) throws RemoteException {
        try {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("sinfo=" + sinfo + ", hitColorAndAlignOptionList=" + hitColorAndAlignOptionList);
            }
            sinfo.getJcpropTableName();
            // create the JChemSearchOptions object
            JChemSearchOptions searchOptions = new JChemSearchOptions();
            JChemSearchOptionsAdapter jcSoAdapter = new JChemSearchOptionsAdapter();
            jcSoAdapter.setOptions(searchOptions, sinfo.getOptions());
            // create the HitColoringAndAlignmentOptions object
            HitColoringAndAlignmentOptions hcaaOptions = new HitColoringAndAlignmentOptions();
            CxOptions.setOptions(hcaaOptions, hitColorAndAlignOptionList);
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("hcaaOptions.coloring=" + hcaaOptions.coloring + ", hcaaOptions.hitColor=" + hcaaOptions.hitColor);
            }

            String indexedTable = sinfo.getBaseSchemaName() + "." + sinfo.getBaseTableName();
            if (sinfo.getBaseSchemaName() == null) {
                indexedTable = sinfo.getBaseTableName();
            }
            String indexTable = sinfo.getIndexTableQName();
            boolean isJChemTable = (indexTable == null || indexTable.equals(indexedTable));
            String structureTable = indexedTable;
            if (!isJChemTable) {
                structureTable = indexTable;
            }
            JChemSearch jcSearch = null;
            if (isJChemTable) {
                jcSearch = new JChemSearch();
            } else {
                jcSearch = new JChemSearch(indexedTable, sinfo.getIndexedColumn());
            }
            jcSearch.setStructureTable(structureTable);
            jcSearch.setSearchOptions(searchOptions);
            Molecule[] mols = null;
            ConnectionHandler ch = JCartConnectionManager.getInstance().createConnectionHandler(sinfo.getUserInfo(), sinfo.getJcpropTableName(), true);
            try {
                jcSearch.setConnectionHandler(ch);
                jcSearch.setQueryStructure(sinfo.getQuery());
                
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Dummy query starting...");
                }
                // nem hasznalunk filtert, de egyszer le kell futtatni, kell a keresoopciokat beallitani az illesztesehez...
                jcSearch.setFilterIDList(new int[]{
                            -1
                        });
                try {
                    jcSearch.run();
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("Dummy query stopped.");
                    }
                } finally {
                    ch.getConnection().commit();
                }
                int[] idList = null;
                if (isJChemTable) {
                    idList = InteropUtil.parseIntList(rowids, ", ");
                } else {
                    idList = getCdIdFromRowids(ch.getConnection(), indexTable, rowids);
                }
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Coloring starting...");
                }
                mols = jcSearch.getHitsAsMolecules(idList, hcaaOptions, null, new ArrayList<>());
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Coloring stopped...");
                }
            } finally {
                ch.close();
            }
            String[] mrvs = InteropMiscellanious.exportMoleculesToArray(mols, "mrv");
            return mrvs;
        }
        catch (Throwable ex) {
            RmiExceptionHandler.handleError(logger, ex);
            return null;
        }
    }

    private int[] getCdIdFromRowids(Connection conn, String tableName, String rowids) throws SQLException {
        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append("select cd_id from ").append(tableName).append(" where rid in (");
        int idCount = 0;
        List<String> rowidList = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(rowids, ", ");
        while (st.hasMoreTokens()) {
            if (idCount > 0) sqlBuffer.append(",");
            // rowids are bound as parameters
            sqlBuffer.append("?");
            rowidList.add(st.nextToken());
            idCount++; 
        }
        sqlBuffer.append(")");
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("sql: " + sqlBuffer.toString());
        }
        int[] cdIdArray = new int[idCount];
        ResultSet rs = null;
        PreparedStatement stmt = conn.prepareStatement(sqlBuffer.toString());
        try {
            for (int i = 0; i < rowidList.size(); i++) {
                stmt.setString(i + 1, rowidList.get(i));
            }
            rs = stmt.executeQuery();
            idCount = 0;
            while (rs.next()) {
                cdIdArray[idCount] = rs.getInt(1);
                idCount++;
            }
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            finally {
                stmt.close();
            }
        }
        return cdIdArray;
    }

}
