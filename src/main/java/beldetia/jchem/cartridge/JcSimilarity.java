package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oresident.JavaStoredProcExceptionHandler;
import beldetia.jchem.cartridge.resultset.JCCartResultSet;
import beldetia.jchem.cartridge.rmi.Miscellanious;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.DissimilaritySearchInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.util.CxOptions;

/**
 * Contains similarity search related PL/SQL functions.
 */
public class JcSimilarity {

	/** Logger of this class */
	private static final JCartLogger logger = JCartLogger.getLogger(JcSimilarity.class);

	/** Default similarity search metric type. */
	public static final String DEFAULT_METRIC = "tanimoto";

	/** Type id of tanimoto similarity metric */
	public static final int SIM_TYPE_TANI_SIM = 0;

	/** Type id of tanimoto dissimilarity metric */
	public static final int SIM_TYPE_TANI_DISSIM = 1;

	/** Type id of reactant similarity metric */
	public static final int SIM_TYPE_REACT_SIM = 2;

	/** Type id of MD similarity metric */
	public static final int SIM_TYPE_MD_SIM = 3;

	/** Type id of tversky similarity metric */
	public static final int SIM_TYPE_TVERSKY_SIM = 4;

	/** Type id of tversky dissimilarity metric */
	public static final int SIM_TYPE_TVERSKY_DISSIM = 5;

	/**
	 * Not used by the code shown in this class.
	 */
	private static Miscellanious misc;

	/**
	 * Runs a similarity search on the given index and registers its result
	 * under the given scan number.
	 * 
	 * @return null on success, otherwise the handled error message
	 */
	public static String getSimilarity(String query, String searchType, String op_str, String searchOptions, String idxSchema, String idxName,
			String idxPartition, String tblSchema, String tblName, String colName, long scannum) throws Exception {
		// Exceptions are turned into a returned message instead of thrown, so PL/SQL callers get
		// the text as the function result.
		try {
			getSimilarityUc(query, searchType, op_str, searchOptions, idxSchema, idxName, idxPartition, tblSchema, tblName, colName, scannum);
			return null;
		} catch (Exception e) {
			return JavaStoredProcExceptionHandler.handleTopLevelError(e);
		}
	}

	/**
	 * Resolves the index, builds the search request and stores its result set under scannum. Later
	 * fetches with the same scan number read it from there.
	 */
	private static void getSimilarityUc(String query, String searchType, String op_str, String searchOptions, String idxSchema, String idxName,
			String idxPartition, String tblSchema, String tblName, String colName, long scannum) throws Exception {

		JCartIndexDescriptor idxDesc = JCartIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema, idxName, idxPartition, tblSchema,
				tblName, colName);
		if (logger.isDebugEnabled()) {
			logger.debug(idxDesc.toString());
		}
		UserInfo userInfo = JavaStoredProcSession.instance().getUserInfo();

		CxOptions jcOpts = new CxOptions(searchOptions);
		// Reads threadCnt from the option string; when the key is absent the value 0 is passed.
		int threadCount = jcOpts.getIntValue("threadCnt", 0);
		// The similarity search uses the dissimilarity info type, with the flag set to true. The
		// old index version is passed along with it.
		DissimilaritySearchInfo searchInfo = new DissimilaritySearchInfo(idxDesc, userInfo, threadCount, op_str, query, searchType, searchOptions,
				true, JFunctions.profileId, JFunctions.getOldVsn(idxSchema, idxName, idxPartition));

		JCCartResultSet rset = JFunctions.sendSearchInfo(searchInfo);
		JFunctions.addScanResult(scannum, rset);
	}

}
