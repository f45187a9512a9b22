/*
 * Holds a list of cd_id hits and turns them, one slice at a time, into SQL that selects the
 * matching row identifiers from the index table, returning that query's ResultSet. The ids arrive
 * as an int array, as packed 4-byte values, or as comma-terminated decimal text. They are kept in
 * cdIdArray with cdIdArrayLength valid entries, and idArrayIdx marks the next unprocessed entry.
 * The array is dropped once the last slice is prepared or on cleanup, and the remaining count is
 * zero from then on or once termTime has passed.
 */
package beldetia.jchem.cartridge.resultset;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleConnection;

/**
 * ResultSet for storing of cd_id hits.
 */
public class CdIdResultSet extends ResultSetBase {

	private static JCartLogger logger = JCartLogger.getLogger(CdIdResultSet.class);

	private int[] cdIdArray;
	private int cdIdArrayLength;
	/**
	 * Deadline in milliseconds on the System.currentTimeMillis clock; after it,
	 * getNrRemainingRowids reports nothing left.
	 */
	private long termTime;
	
	Statement previousStatement;
	
	public CdIdResultSet(String idxTblQName, boolean isJChemTable, byte[] data, long termTime) throws Exception {
		super(idxTblQName, isJChemTable, data);
		this.termTime = termTime;
	}
	
	public CdIdResultSet(String idxTblQName, boolean isJChemTable, int[] hits, long termTime) throws Exception {
		super(idxTblQName, isJChemTable, hits);
		this.termTime = termTime;
	}

	public static CdIdResultSet createCdIdResultSet(SearchInfo searchInfo, byte[] result, long termTime) 
		throws Exception {
		
		if (logger.isDebugEnabled()) logger.debug("createCdIdResultSet: result size=" + result.length);

		// For JChem tables the qualified base table name equals the index table name, compared
		// ignoring case, and this selects the rowid form of the query.
		String baseTableQName = searchInfo.getBaseSchemaName() + "." + searchInfo.getBaseTableName();
		
		// the index table is the base table itself for JChem tables
		boolean isJChemTable = baseTableQName.equalsIgnoreCase(searchInfo.getIndexTableQName());
		
		return new CdIdResultSet(searchInfo.getIndexTableQName(), isJChemTable, result, termTime);
	}
	
	public static CdIdResultSet createCdIdResultSet(TableOpInfo tableOpInfo, int[] hits, long termTime) 
		throws Exception {
		
		if (logger.isDebugEnabled()) logger.debug("createCdIdResultSet: hit count=" + hits.length);

		String baseTableQName = tableOpInfo.getBaseSchemaName() + "." + tableOpInfo.getBaseTableName();
		
		// the index table is the base table itself for JChem tables
		boolean isJChemTable = baseTableQName.equalsIgnoreCase(tableOpInfo.getIndexTableQName());
		
		return new CdIdResultSet(tableOpInfo.getIndexTableQName(), isJChemTable, hits, termTime);
	}

	/**
	 * Parses ASCII decimal ids, each ended by a comma, e.g. "12,7," gives 12 and 7 with
	 * cdIdArrayLength 2; digits after the last comma are not stored. The first call allocates
	 * 0x100000 entries, and that buffer is reused unless a larger count needs a new one, so the
	 * array may be longer than cdIdArrayLength.
	 */
	protected void createIdArray_(byte[] data) throws SQLException {

		cdIdArrayLength = 0;

		if (cdIdArray == null) {
			cdIdArray = new int[0x100000];
		}

		//Pre-parsing (counting the numbers)
		int counter = 0;
		for (int i = 0; i < data.length; i++) {

			if (data[i] == ',') {
				counter++;
			}
		}

		final int resultCount = counter;

		//If there is no enough memory then allocate new buffer
		if ((cdIdArray == null) || (cdIdArray.length < resultCount)) {
			JFunctions.trace(this.getClass().getName() +
			                 ": Allocate new buffer of " + cdIdArray.length + " bytes");
			
			cdIdArray = new int[resultCount];
			System.gc();
		}
		
		cdIdArrayLength = resultCount;

		int cdId = 0;
		//Fill with data
		counter = 0;
		for (int i = 0; i < data.length; i++) {

			if (data[i] == ',') {
				cdIdArray[counter++] = cdId;
				cdId = 0;
			} else {
				cdId = cdId * 10 + (data[i] - '0');
			}
		}

	}
	
	@Override
	protected void createIdArray(byte[] data) {

		if (logger.isDebugEnabled()) logger.debug("createIdArray: data.length=" + data.length);

		// Integer division drops trailing bytes, so 10 bytes give 2 ids, each read by
		// JFunctions.getFingerprintInInt at its position.
		cdIdArray = new int[data.length / 4];
		cdIdArrayLength = cdIdArray.length;

		for (int position = 0; position < cdIdArrayLength; position++) {
			cdIdArray[position] = JFunctions.getFingerprintInInt(data, position);
		}
	}

	@Override
	protected void createIdArray(int[] hits) {
		// Keeps the caller's array reference itself, not a copy.
		cdIdArray = hits;
		cdIdArrayLength = cdIdArray.length;
	}

	/*
	 * The next cd_ids are turned into a text query which is executed
	 * on the session's OracleConnection with statements created as ref cursors.
	 * idArrayIdx contains the index of the next element to be processed.
	 */
	@Override
	public ResultSet prepareExec(int nextCount) throws Exception {

		if (logger.isDebugEnabled()) logger.debug("prepareExec: BEGIN");

		OracleConnection oconn = (OracleConnection) JavaStoredProcSession.instance().getConnection();

		if (logger.isDebugEnabled()) logger.debug("prepareExec: setting create statement as ref cursor ON...");
		// Ref cursor creation is switched on only around building this statement, so it applies to
		// the statement created in between.
		oconn.setCreateStatementAsRefCursor(true);

		ResultSet rs = null;
		rs = resultSetFromStatement(oconn, nextCount);

		if (logger.isDebugEnabled()) logger.debug("prepareExec: setting create statement as ref cursor OFF...");
		oconn.setCreateStatementAsRefCursor(false);

		// release the id array once all ids are processed
		if (idArrayIdx + nextCount == cdIdArrayLength) {
			cdIdArray = null;
			System.gc();
		}

		if (logger.isDebugEnabled()) logger.debug("prepareExec: END");

		return rs;
	}

	protected ResultSet resultSetFromStatement(Connection conn, int nextCount)
		throws SQLException {

		if (logger.isDebugEnabled()) logger.debug("resultSetFromStatement: about to createStatement...");

		// create query text
		String sql = createStatementString(nextCount);

		// create statement object
		Statement statement = conn.createStatement();

		// execute query
		if (logger.isDebugEnabled()) logger.debug("resultSetFromStatement: exec' query");
		
		ResultSet rs = statement.executeQuery(sql);

		// the result set is the reader of the refcursor
		if (logger.isDebugEnabled()) logger.debug("resultSetFromStatement: query exec'd");
		
		return rs;
	}

	public String createStatementString(int count) {
		
		if (logger.isDebugEnabled()) logger.debug("createStatementString count=" + count);
		
		String idxTblBaseName = JFunctions.oracleObjectBaseName(idxTblQName);
		String ridColName = "rid";
		// Non-JChem index tables are read through their rid column with an index hint named after
		// the table's base name plus _jcp; JChem tables use rowid with no hint.
		String hint = "/*+INDEX (" + idxTblQName + " " + idxTblBaseName + "_jcp) */";

		if (isJChemTable) {
			ridColName = "rowid";
			hint = "";
		}

		//The "in" list has maximum length 1000 by Oracle
		final StringBuffer sb = new StringBuffer(
				"select " + hint + ridColName + " from " + idxTblQName + " where cd_id in ("
				+ cdIdArray[idArrayIdx + 0]);

		// Takes count ids starting at idArrayIdx and opens a new OR'ed in-list every 1000 ids,
		// e.g. count 2500 gives lists of 1000, 1000 and 500.
		for (int ix = 0; ix < count - 1; ix++) {

			if ((ix + 1) % 1000 == 0) {
				sb.append(") OR cd_id in (" + cdIdArray[idArrayIdx + ix + 1]);
			} else {
				sb.append(", " + cdIdArray[idArrayIdx + ix + 1]);
			}
		}

		sb.append(")");

		if (logger.isDebugEnabled()) logger.debug("createStatementString END");
	
		return sb.toString();
	}

	@Override
	public int getNrRemainingRowids() {

		int nr = 0;
		boolean termTimePassed = System.currentTimeMillis() > termTime;

		if (logger.isDebugEnabled()) {
			logger.debug("cdIdArray=" + cdIdArray + ", termTimePassed=" + termTimePassed);
		}
		// Once the ids are released or time is up, the remaining count is 0 and any
		// previousStatement is closed; a close failure is rethrown as RuntimeException.
		if ((cdIdArray == null) || termTimePassed) {
			
			try {
				if (previousStatement != null) {
					previousStatement.close();
					previousStatement = null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
				throw new RuntimeException(e.getMessage());
			}
			
		} else {
			
			if (logger.isDebugEnabled()) {
				logger.debug("getNrRemainingRowids: cdIdArrayLength=" + cdIdArrayLength + ", idArrayIdx=" + idArrayIdx);
			}
			
			nr = cdIdArrayLength - idArrayIdx;
		}
		
		if (logger.isDebugEnabled()) logger.debug("getNrRemainingRowids: returning " + nr);
		
		return nr;
	}
	
    public void cleanup() throws Exception {
		cdIdArray = null;
	}
}
