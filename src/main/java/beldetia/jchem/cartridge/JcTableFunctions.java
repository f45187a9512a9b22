package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.tunnel.JcTableInfo;

import java.util.ArrayList;

import oracle.sql.ARRAY;

/**
 * Subclass of JFunction class, containing PL/SQL functions related to
 * non-indexed jchem mol structure table operations available for the Oracle
 * user.
 */
public class JcTableFunctions extends JFunctions {

	/**
	 * Creates a new JChem compatible standard database table with a 
	 * jctable entry in a particular JChem properties table.
	 * 
	 * @param tableName Standard table name
	 * @param jcPropTable JChem properties table name
	 * @param numberOfInts Number of 32 bits to use for the fingerprint
	 * @param numberOfOnes Number of on bits to use for the fingerprint
	 * @param numberOfEdges Number of edges to use for the fingerprint
	 * @param colDefs colDefs specifies the other columns in the table, with
	 *        the exception of the structure column.
	 * @param standardizerConfig String representation of standardizer config
	 * @param absStereo        non-zero value means absolute stereo info needs 
	 *   	   to be taken into account
	 * @param options options string
	 */
	public static void createJChemTable(String tableName, String jcPropTable, int numberOfInts, int numberOfOnes,
	                                    int numberOfEdges, String colDefs,
	                                    String standardizerConfig, int absStereo,
	                                    String options) throws Exception {

		// Null column definitions are normalised to an empty string before they are sent.
		if (colDefs == null) {
			colDefs = "";
		}
		boolean absoluteStereo = true;
		if(absStereo == 0)
		    absoluteStereo = false;

		// The first element is given in bits, for example 16 ints give 512.
		int[] fpProps = {numberOfInts * 32, numberOfOnes, numberOfEdges};
		// A -1 in any of the three fingerprint settings drops all fingerprint properties, not just
		// that one.
		if (numberOfEdges == -1 || numberOfOnes == -1 ||
		                    numberOfInts == -1) {
			fpProps = null;
		}
		JcTableInfo jcTableInfo = new JcTableInfo();
		jcTableInfo.jcPropTableName = jcPropTable;
		jcTableInfo.tableName = tableName;
		jcTableInfo.fpProps = fpProps;
		jcTableInfo.colDefs = colDefs;
		jcTableInfo.standardizerConfig = standardizerConfig;
		jcTableInfo.absoluteStereo = absoluteStereo;
		jcTableInfo.options = options;
		jcTableInfo.userInfo = JavaStoredProcSession.instance().getUserInfo();
		// Operation codes used in this class: 1 creates a table, 3 drops one, and 4 lists them.
		jcTableInfo.operation = 1;

		getRmiTunnel().process(jcTableInfo);
	}
	
	/**
	 * Drops database table with a jctable entry in the jcprop table.
	 * 
	 * @param tableName Standard table name.
	 * @param jcPropTable JChem properties table name
	 */
	public static void dropJChemTable(String tableName, String jcPropTable) throws Exception {
		JcTableInfo jcTableInfo = new JcTableInfo();
		jcTableInfo.jcPropTableName = jcPropTable;
		jcTableInfo.tableName = tableName;
		jcTableInfo.userInfo = JavaStoredProcSession.instance().getUserInfo();
		jcTableInfo.operation = 3;
		getRmiTunnel().process(jcTableInfo);
	}
	
	/**
	 * Returns the list of JChem tables in the specified JChem property
	 * table as a CHAR_ARRAY.
	 */
	public static ARRAY listJChemTablesArr(String jcPropTable) throws Exception {

		JcTableInfo jcTableInfo = new JcTableInfo();
		jcTableInfo.jcPropTableName = jcPropTable;
		jcTableInfo.userInfo = JavaStoredProcSession.instance().getUserInfo();
		jcTableInfo.operation = 4;
		// The reply must not be null. Each entry is terminated by "{sep}".
		String resp = (String) getRmiTunnel().process(jcTableInfo);
		ArrayList list = new ArrayList();
		int idxStart = 0;
		String sep = "{sep}";
		int idxEnd = resp.indexOf(sep, idxStart);
		// Text after the last separator is ignored. For example "A{sep}B{sep}" gives [A, B], and
		// "A{sep}B" gives only [A].
		while (idxEnd != -1) {
			String val = resp.substring(idxStart, idxEnd);
			list.add(val);
			idxStart = idxEnd + sep.length();
			idxEnd = resp.indexOf(sep, idxStart);
		}
		Object[] objArray = new Object[list.size()];
		objArray = list.toArray(objArray);
		String installSchema = JavaStoredProcSession.instance().getCartOwnerSchema();
		// The array type is qualified with the cartridge owner schema so it resolves whatever the
		// caller's schema is.
		return convertToARRAY(objArray, installSchema + ".CHAR_ARRAY");
	}

}
