/*
 * Connects structure-table work to the chemistry toolkit: it checks a structure against a table
 * type, computes combined fingerprints, standardizes structures, measures dissimilarity and
 * converts structures between formats. Dissimilarity can come from plain fingerprints, reaction
 * fingerprints or molecular descriptors. Standardizers are borrowed from Pools, and fingerprint
 * makers and similarity calculators from two static CachedPools. Borrowed standardizers and
 * fingerprint makers are returned so later calls can reuse them. MolPropQueryParams carries a
 * table's fingerprint and standardizer settings and also serves as the pool key for fingerprint
 * makers. The fpProps arrays used throughout hold, in order, fingerprint length in bits, bits per
 * pattern and pattern length, as checkFpProps fills them.
 */
package beldetia.jchem.interop.core;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.descriptors.RFParameters;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.descriptors.SimilarityCalculator;
import beldetia.descriptors.SimilarityCalculatorFactory;
import beldetia.descriptors.SimilarityException;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolConverter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.jchem.cartridge.extfp.ExtFpRowDataGenerator;
import beldetia.jchem.cartridge.oresident.JcCartContstants;
import beldetia.jchem.cartridge.rmi.StructureFormatException;
import beldetia.jchem.cartridge.servlets.JcUtil;
import beldetia.jchem.cartridge.util.OptUtil;
import beldetia.jchem.cartridge.util.Pools;
import beldetia.jchem.db.FingerprintHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.UpdateHandlerException;
import beldetia.reaction.Standardizer;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;
import beldetia.util.cache.CachedPools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper methods and classes for various components of JChemInterop.
 *
 */
public class InteropMiscellanious {

	private static Logger logger = Logger.getLogger(InteropMiscellanious.class.getName());

	/**
	 * Pool of CombinedFingerprint makers keyed by MolPropQueryParams equality, shared by every
	 * caller of getFingerprints.
	 */
	private static final CombinedFpMakerCache fpMakerCache = new CombinedFpMakerCache();
	/**
	 * Pool of similarity calculators keyed by SimilarityCalculatorCacheKey, so a query's
	 * fingerprint is computed once and reused against many targets in getDefaultDissimilarity.
	 */
	private static final SimilarityCalculatorCache simCalcCache = new SimilarityCalculatorCache();

	/**
	 * Mutable settings of one structure table; getFingerprints also writes the Markush flag back
	 * into it, so callers see that side effect.
	 */
	public static class MolPropQueryParams {

		/**
		 * Stays -1 until setTableType is called; CombinedFpMakerCache compares it with 1 to decide
		 * whether to build a reaction-table maker.
		 */
		private int tableType = -1;
		private String stdrConfig;
		private String stdrConfigParam;
		/**
		 * toString, hashCode and the fingerprint code read indices 0 to 2, so it must hold at
		 * least three values before any of them run.
		 */
		private int[] fpProps;
		private boolean compressTarget;
		private int nrStructFPCols;
		private String structFPConfig;
		private String flags;
		private boolean haltOnBadFormat;
		private String[][] userDefColMap;
		public String[][] molDescList;
		
		private boolean isMarkush;

		public boolean isHaltOnBadFormat() {
			return haltOnBadFormat;
		}

		public void setHaltOnBadFormat(boolean haltOnBadFormat) {
			this.haltOnBadFormat = haltOnBadFormat;
		}

		public String getFlags() {
			return flags;
		}

		public void setFlags(String flags) {
			this.flags = flags;
		}

		public String getStdrConfig() {
			return stdrConfig;
		}

		public void setStdrConfig(String stdrConfig) {
			this.stdrConfig = stdrConfig;
		}

		public String getStdrConfigParam() {
			return stdrConfigParam;
		}

		public void setStdrConfigParam(String stdrConfigParam) {
			this.stdrConfigParam = stdrConfigParam;
		}

		public int[] getFpProps() {
			return fpProps;
		}

		public void setFpProps(int[] fpProps) {
			this.fpProps = fpProps;
		}

		/**
		 * Requires fpProps to be non-null with at least three entries, or it throws.
		 */
		public String toString() {
			return this.getClass().getName() + "[stdrConfig=" + stdrConfig
					+ ", stdrConfigParam=" + stdrConfigParam + ", fpProps=["
					+ fpProps[0] + ", " + fpProps[1] + ", " + fpProps[2]
					+ "]]";
		}

		public int getNrStructFPCols() {
			return nrStructFPCols;
		}

		public void setNrStructFPCols(int nrStructFPCols) {
			this.nrStructFPCols = nrStructFPCols;
		}

		public String getStructFPConfig() {
			return structFPConfig;
		}

		public void setStructFPConfig(String structFPConfig) {
			this.structFPConfig = structFPConfig;
		}

		/**
		 * Hashes structFPConfig when set; otherwise hashes fpProps joined by semicolons, so {512,
		 * 2, 6} hashes as the string "512;2;6".
		 */
		public int hashCode() {
			if (structFPConfig != null) {
				return structFPConfig.hashCode();
			} else {
				return (fpProps[0] + ";" + fpProps[1] + ";" + fpProps[2])
						.hashCode();
			}
		}

		/**
		 * Compares fpProps element by element, then stdrConfig, stdrConfigParam, nrStructFPCols
		 * and structFPConfig. tableType, compressTarget, flags, haltOnBadFormat, the column maps
		 * and isMarkush take no part. Both objects need non-null fpProps.
		 */
		public boolean equals(Object obj) {
			if (obj instanceof MolPropQueryParams) {
				MolPropQueryParams other = (MolPropQueryParams) obj;
				if (fpProps.length != other.fpProps.length) {
					return false;
				}
				for (int ix = 0; ix < fpProps.length; ix++) {
					if (fpProps[ix] != other.fpProps[ix]) {
						return false;
					}
				}
				// The diagnostic string is only built when FINEST logging is on, so ordinary
				// comparisons stay cheap.
				if (logger.isLoggable(Level.FINEST)) {
					StringBuffer b = new StringBuffer();
					b.append("this.stdrConfig=");
					b.append(stdrConfig);
					b.append(", other.stdrConfig=");
					b.append(other.stdrConfig);
					b.append(", this.stdrConfigParam=");
					b.append(stdrConfigParam);
					b.append(", other.stdrConfigParam=");
					b.append(other.stdrConfigParam);
					b.append(", this.nrStructFPCols=");
					b.append(nrStructFPCols);
					b.append(", other.nrStructFPCols=");
					b.append(other.nrStructFPCols);
					b.append(", this.structFPConfig=");
					b.append(structFPConfig);
					b.append(", other.structFPConfig=");
					b.append(other.structFPConfig);
					logger.finest(b.toString());
				}
				if (!eq(stdrConfig, other.stdrConfig)) {
					return false;
				}
				if (!eq(stdrConfigParam, other.stdrConfigParam)) {
					return false;
				}
				if (nrStructFPCols != other.nrStructFPCols) {
					return false;
				}
				if (!eq(structFPConfig, other.structFPConfig)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Null-aware equality: two nulls are equal, one null against a value is unequal, and
		 * otherwise equals decides.
		 */
		private boolean eq(Object a, Object b) {
			if (a == null && b != null) {
				return false;
			}
			if (b == null && a != null) {
				return false;
			}
			if (a == null && b == null) {
				return true;
			}
			return a.equals(b);
		}

		public boolean isCompressTarget() {
			return compressTarget;
		}

		public void setCompressTarget(boolean compressTarget) {
			this.compressTarget = compressTarget;
		}

		/**
		 * Only the column-map accessors are synchronized; the other getters and setters are not.
		 */
		public synchronized String[][] getUserDefColMap() {
			return userDefColMap;
		}

		public synchronized void setUserDefColMap(String[][] userDefColMap) {
			this.userDefColMap = userDefColMap;
		}

		public String[][] getMolDescList() {
			return molDescList;
		}

		public void setMolDescList(String[][] molDescList) {
			this.molDescList = molDescList;
		}

		public int getTableType() {
			return tableType;
		}

		public void setTableType(int tableType) {
			this.tableType = tableType;
		}
		
		public boolean isMarkush() {
			return isMarkush;
		}
		
		public void setMarkush(boolean isMarkush) {
			this.isMarkush = isMarkush;
		}
		
	}

	/**
	 * Parses the field-to-column mapping with OptUtil and returns null when that yields null.
	 * Otherwise it returns one {column name, property value} pair per mapping entry, in mapping
	 * order, with each value read from the molecule property named by the entry's field. Each
	 * entry needs at least two elements.
	 */
	public static String[][] getXColNamesAndValues(String userDefColMapString,
			Molecule mol) {

		String[][] userDefColMap = OptUtil.createField2ColNameMap(userDefColMapString);
		if (userDefColMap != null && logger.isLoggable(Level.FINER)) {
			logger.finer(userDefColMap.length + " element(s) in userDefColMap");
		}
		if (userDefColMap == null) {
			return (String[][]) null;
		}
		String[][] xColNamesAndValues = (String[][]) null;
		ArrayList l = new ArrayList();
		for (int i = 0; i < userDefColMap.length; i++) {
			String[] m = userDefColMap[i];
			String fieldName = m[0];
			String colName = m[1];
			String propValue = mol.getProperty(fieldName);
			if (logger.isLoggable(Level.FINER)) {
				logger.finer(
						(new StringBuilder()).append("fieldName=").append(fieldName).append(", colName=").append(
								colName).append(", propValue=").append(propValue).toString());
			}
			l.add(new String[] { colName, propValue });
		}

		xColNamesAndValues = new String[l.size()][];
		for (int i = 0; i < xColNamesAndValues.length; i++) {
			xColNamesAndValues[i] = (String[]) (String[]) l.get(i);
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.finer(xColNamesAndValues.length + " element(s) in xColNamesAndValues");
		}
		return xColNamesAndValues;
	}

	/**
	 * Rejects structures the table type cannot hold by throwing UpdateHandlerException; returning
	 * normally means the structure is accepted.
	 */
	protected static void checkTableType(int tableType, Molecule mol)
			throws Exception {
		// Type 0 refuses both query structures and Markush structures.
		if ((tableType == 0)
				&& ((mol.isQuery()) || Supergraph.isMarkushMolecule(mol))) {
			throw new UpdateHandlerException(
					"Inserting a query or Markush structure is not allowed for the type of this table");
		}
		boolean isReaction = mol.isReaction();
		// A reaction may only go into type 1 or type 2.
		if ((isReaction) && (tableType != 1)
				&& (tableType != 2)) {
			throw new UpdateHandlerException(
					"Inserting reactions not allowed for the type of this table");
		}
		// Type 1 accepts nothing but reactions, so a plain molecule fails here even though the
		// earlier checks let it through.
		if ((tableType == 1) && (!isReaction)) {
			throw new UpdateHandlerException(
					"Only reactions can be stored in this table");
		}
	}

	/**
	 * Computes the combined fingerprint of a structure with a pooled maker matched to the params.
	 * It logs the fpProps and the result at FINER.
	 */
	protected static int[] getFingerprints(MolPropQueryParams molPropQueryParams,
			Molecule mol, int tableType) throws Exception {
		if (logger.isLoggable(Level.FINER)) {
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < molPropQueryParams.getFpProps().length; i++) {
				int fpp = molPropQueryParams.getFpProps()[i];
				b.append("fp_props").append(i).append("=").append(fpp).append(",");
			}
			logger.finer(b.toString());
		}
		Object o;
		Supergraph superGraph = null;
		// The Markush flag is stored on the shared params object before the maker is fetched.
		boolean isMarkush = Supergraph.isMarkushMolecule(mol);
		molPropQueryParams.setMarkush(isMarkush);
		// A Supergraph is only built for a Markush structure in type 3.
		if (isMarkush && tableType == 3) {
			try {
				superGraph = new Supergraph(mol);
			} catch (SupergraphException e) {
				// The checked SupergraphException is rethrown unchecked, keeping only its message.
				e.printStackTrace();
				throw new RuntimeException(e.getMessage());
			}
		}
		CombinedFingerprint cFP = getCreateCombinedFPMaker(molPropQueryParams);
		Molecule molToCalcFpOn = null;
		if (isMarkush) {
			o = superGraph;
		} else {
			o = mol;
		}
		// The last flag is true for every table type except 3.
		int[] fp = cFP
				.getCombinedFingerprint((Molecule) o, null,
						false, false, (tableType != 3));
		// Returned under the same params key it was fetched with, so the next call with equal
		// params reuses this maker.
		recycleFpMaker(molPropQueryParams, cFP);
		if (logger.isLoggable(Level.FINER)) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < fp.length; i++) {
				int j = fp[i];
				sb.append("fp").append(i).append("=").append(j).append(",");
			}
			logger.finer(sb.toString());
		}
		return fp;
	}

	/**
	 * Borrows the standardizer for stdrConfig and applies it through TableInfo. The finally block
	 * hands it back even when standardization throws.
	 */
	public static void standardize(Molecule mol, String stdrConfig,
			boolean stdrOptionals) throws Exception {
		Standardizer standardizer = Pools
				.getCreateStandardizer(stdrConfig);
		try {
			TableInfo.standardize(mol, standardizer, stdrOptionals);
		} finally {
			Pools.recycleStandardizer(stdrConfig,
					standardizer);
		}
	}

	/**
	 * Uses the params' configuration and parameter string; the molecule is changed in place, and
	 * the string produced by the inner call is not used.
	 */
	public static void standardize(MolPropQueryParams molPropQueryParams,
			Molecule mol) throws Exception {
		String stdrConfig = molPropQueryParams.getStdrConfig();
		String stdrParam = molPropQueryParams.getStdrConfigParam();
		Standardizer standardizer = Pools
				.getCreateStandardizer(stdrConfig);
		try {
			standardize(standardizer, mol, stdrParam, null);
		} finally {
			Pools.recycleStandardizer(stdrConfig,
					standardizer);
		}
	}

	/**
	 * Parses, standardizes and serializes the structure. A null outFormat writes the result in the
	 * format the input was read in.
	 */
	public static String standardize(String target, String stdrConfig,
			String outFormat) throws Exception {
		Molecule mol = new MolHandler(target).getMolecule();
		Standardizer standardizer = Pools
				.getCreateStandardizer(stdrConfig);
		try {
			standardizer.standardize(mol);
			if (outFormat == null) {
				outFormat = mol.getInputFormat();
			}
			return mol.toFormat(outFormat);
		} finally {
			Pools.recycleStandardizer(stdrConfig,
					standardizer);
		}
	}
	
	/**
	 * Standardizes the array's molecules in place and returns the same array.
	 */
	public static Molecule[] batchStandardize(Molecule[] inMols, String stdrConfig,
			String outFormat) throws Exception {
		Standardizer standardizer = Pools
				.getCreateStandardizer(stdrConfig);
		try {
			standardizer.standardize(inMols);
			return inMols;
		} finally {
			Pools.recycleStandardizer(stdrConfig,
					standardizer);
		}
	}

	/**
	 * param must be non-null; optional standardization steps run only when it equals "tru"
	 * exactly.
	 */
	public static String standardize(Standardizer standardizer, Molecule mol,
			String param, String outFormat) throws Exception {
		TableInfo.standardize(mol, standardizer, param.equals("tru"));
		if (outFormat == null) {
			outFormat = mol.getInputFormat();
		}
		return mol.toFormat(outFormat);
	}

	public static String standardize(Standardizer standardizer, Molecule mol,
			boolean optionals, String outFormat) throws Exception {
		TableInfo.standardize(mol, standardizer, optionals);
		if (outFormat == null) {
			outFormat = mol.getInputFormat();
		}
		return mol.toFormat(outFormat);
	}

	/**
	 * The cleaning template text is ignored when it is null, empty or the literal "null".
	 */
	public static String standardize(String structure, String stdrConfig,
			boolean optionals, String cleaningTemplate, String outFormat)
			throws Exception {
		Standardizer standardizer = Pools
				.getCreateStandardizer(stdrConfig);
		try {
			MolHandler mh = new MolHandler(structure);
			if ((cleaningTemplate != null) && (cleaningTemplate.length() > 0)
					&& (!cleaningTemplate.equals("null"))) {
				standardizer.setCleanTemplates(JcUtil.importMolecules(
						cleaningTemplate, false));
			}
			return standardize(standardizer, mh.getMolecule(), optionals,
					outFormat);
		} finally {
			// Templates are cleared before the standardizer goes back to the pool, so the next
			// borrower of the same configuration does not inherit them.
			standardizer.setCleanTemplates(null);
			Pools.recycleStandardizer(stdrConfig, standardizer);
		}
	}

	/**
	 * Builds the target descriptor first, from stored data when targetFp is given and otherwise
	 * from the structure. It then always builds the query from its structure and returns the
	 * query's dissimilarity to the target under metric index 0.
	 */
	public static double getMdDissimilarity(String target, byte[] targetFp,
			String query, String stdrConfig, String mdType, String mdSettings,
			String mdScreenConfig) throws Exception {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer((new StringBuilder()).append("target=").append(target).append(", targetFp=").append(
					targetFp).append(", query=").append(query).append(", stdrConfig=").append(
					stdrConfig).append(", mdType=").append(mdType).append(", mdSettings=").append(
					mdSettings).append(", mdScreenConfig=").append(mdScreenConfig).toString());
		}
		MolecularDescriptor targetMd = null;
		MolecularDescriptor queryMd = null;
		try {
			targetMd = createMd(target, targetFp, mdType, mdSettings,
					mdScreenConfig, stdrConfig);
			queryMd = createMd(query, null, mdType, mdSettings, mdScreenConfig,
					stdrConfig);
			double sim = queryMd.getDissimilarity(targetMd, 0);
			if (logger.isLoggable(Level.FINER)) {
				logger.finer((new StringBuilder()).append("returning ").append(sim).append("...").toString());
			}
			return sim;
		} catch (MolFormatException mfe) {
			String faultyPart = "query";
			if (targetMd == null)
				faultyPart = "target";
			throw new StructureFormatException((new StringBuilder()).append(
					"Invalid ").append(faultyPart).append(" format: ").append(
					mfe.getMessage()).toString());
		}
	}

	/**
	 * With no mdSettings the descriptor is created by type and its parameters are reset by passing
	 * null; with mdSettings the XML supplies both type and parameters. Stored fingerprint bytes,
	 * when given, replace generation from the structure.
	 */
	private static MolecularDescriptor createMd(String struct, byte[] structFp,
			String mdType, String mdSettings, String mdScreenConfig,
			String stdrConfig) throws MDGeneratorException, Exception {
		MolecularDescriptor md = null;
		if (mdSettings == null) {
			md = MolecularDescriptor.newInstance(mdType);
			md.setParameters((String) null);
		} else {
			md = MolecularDescriptor.newInstanceFromXML(mdSettings);
		}
		if (mdScreenConfig != null)
			md.setScreeningConfiguration(mdScreenConfig);
		if (structFp == null) {
			md.generate(unmarshallStandardize(struct, stdrConfig));
		} else {
			md.fromData(structFp);
		}
		if (logger.isLoggable(Level.FINEST)) {
			String s = md.toString();
			logger.finest((new StringBuilder()).append("returning ").append(s).append("...").toString());
		}
		return md;
	}

	/**
	 * A standardizer is borrowed only when stdrConfig is not null, empty or the literal "null".
	 * Otherwise a null standardizer is passed to TableInfo.standardize, with optional steps
	 * enabled.
	 */
	private static Molecule unmarshallStandardize(String struct,
			String stdrConfig) throws Exception {
		Molecule mol = null;
		Standardizer standardizer = null;
		MolHandler molHandler = new MolHandler(struct);
		if ((stdrConfig != null) && (stdrConfig.length() > 0)
				&& (!stdrConfig.equals("null")))
			standardizer = Pools.getCreateStandardizer(stdrConfig);
		TableInfo.standardize(molHandler, standardizer, true);
		if (standardizer != null)
			Pools.recycleStandardizer(stdrConfig, standardizer);
		mol = molHandler.getMolecule();
		return mol;
	}

	/**
	 * First lets checkFpProps fill default fingerprint settings into the caller's array in place.
	 * It then chooses reaction fingerprints for type 1, row-fingerprint strings for type 10000,
	 * and the default fingerprint path for every other type.
	 */
	public static double getChemFpDissimilarity(int tableType, int[] fp_t,
			String target, boolean targetStdrNeeded, String query,
			int[] fp_props, String stdrConfig, String dissimMetric)
			throws Exception {
		double dissimilarity = -1.0D;
		InteropMiscellanious.checkFpProps(fp_props, tableType);
		if (tableType == 1) {
			dissimilarity = getReactionDissimilarity(fp_t, target, query,
					fp_props, stdrConfig, true, dissimMetric);
		} else if (tableType == 10000) {
			dissimilarity = getFpOnlyDissimilarity(target, query, dissimMetric);
		} else {
			dissimilarity = getDefaultDissimilarity(dissimMetric, target,
					targetStdrNeeded, fp_t, query, true, fp_props,
					stdrConfig, true);
		}
		return dissimilarity;
	}

	/**
	 * Maps fp_props to reaction parameters: index 0 becomes the length, index 1 the bit count and
	 * index 2 the bond count. Both query and target are standardized before generation.
	 */
	public static double getReactionDissimilarity(int[] fp_t, String target,
			String query, int[] fp_props, String stdrConfig,
			boolean stdrOptionals, String dissimilarityMetric) throws Exception {
		ReactionFingerprint queryRf = new ReactionFingerprint();
		RFParameters params = new RFParameters();
		params.setBitCount(fp_props[1]);
		params.setBondCount(fp_props[2]);
		params.setLength(fp_props[0]);
		queryRf.setParameters(params);
		MolHandler mh_q = new MolHandler(query);
		standardize(mh_q.getMolecule(), stdrConfig, stdrOptionals);
		queryRf.generate(mh_q.getMolecule());
		// The target starts as a clone of the query so both share the same parameters. It is then
		// either regenerated from the target structure or loaded from the stored ints converted to
		// bytes.
		ReactionFingerprint targetRf = queryRf.clone();
		if (fp_t == null) {
			targetRf.setParameters(params);
			MolHandler mh_t = new MolHandler(target);
			standardize(mh_t.getMolecule(), stdrConfig, stdrOptionals);
			targetRf.generate(mh_t.getMolecule());
		} else {
			targetRf.fromData(FingerprintHandler.getFingerprintInBytes(fp_t));
		}
		int metricIndex = queryRf.getDefaultMetricIndex();
		// The default metric is kept unless a name is given that is neither empty nor "null" in
		// any letter case.
		if ((dissimilarityMetric != null)
				&& (dissimilarityMetric.length() > 0)
				&& (!dissimilarityMetric.equalsIgnoreCase("null"))) {
			metricIndex = queryRf.getMetricIndex(dissimilarityMetric);
		}
		double dissimilarity = queryRf.getDissimilarity(targetRf, metricIndex);
		return dissimilarity;
	}

	/**
	 * Dissimilarity of a target to a query using the plain fingerprint settings in fpProps and a
	 * pooled calculator that already holds the query fingerprint.
	 */
	public static double getDefaultDissimilarity(String metric, String target,
			boolean targetStdrNeeded, int[] targetFp, String query,
			boolean queryStdrNeeded, int[] fpProps, String stdrConfig,
			boolean stdrOptionals) throws Exception {
		try {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer((new StringBuilder()).append("metric=").append(metric).append(", target=").append(target).append(", targetStdrNeeded=").append(
						targetStdrNeeded).append(", targetFp=").append(targetFp).append(", query=").append(query).append(", queryStdrNeeded=").append(
						queryStdrNeeded).append(", fpProps=").append(fpProps).append(", stdrConfig=").append(stdrConfig).append(", stdrOptionals=").append(stdrOptionals).
						toString());
			}
			// A null metric falls back to the Tanimoto measure by name.
			if (metric == null) {
				metric = "tanimoto";
			}
			// The target fingerprint is computed only when none was supplied.
			if (targetFp == null) {
				targetFp = getFp(target, targetStdrNeeded, stdrConfig,
						stdrOptionals, fpProps);
			}
			// Equal metric, query, standardization settings and fpProps map to the same pooled
			// calculator. A pooled calculator's query fingerprint is computed through getQueryFp
			// when the calculator is created.
			InteropMiscellanious.SimilarityCalculatorCacheKey key = new InteropMiscellanious.SimilarityCalculatorCacheKey(
					metric, query, queryStdrNeeded, stdrConfig, stdrOptionals,
					fpProps);
			SimilarityCalculator<int[]> sc = (SimilarityCalculator<int[]>) simCalcCache
					.getCreatePoolItem(key);
			double dissim = sc.getDissimilarity(targetFp);
			if (logger.isLoggable(Level.FINER)) {
				logger.finer((new StringBuilder()).append("returning ").append(dissim).append("...").toString());
			}
			return dissim;
		} catch (MolFormatException molformExc) {
			String errStruct = query;
			String faultyPart = "query";
			// If targetFp is still null, the format error came from parsing the target, not the
			// query.
			if (targetFp == null) {
				errStruct = target;
				faultyPart = "target";
			}
			throw new StructureFormatException((new StringBuilder()).append("Invalid ").append(
					faultyPart).append(" format: ").append(
					molformExc.getMessage()).toString());
		}
	}

	/**
	 * Parses both strings as fingerprint rows and compares them with a calculator made fresh for
	 * each call, without the pool. Parse failures surface as ParseException.
	 */
	public static double getFpOnlyDissimilarity(String target, String query,
			String metric) throws ParseException, SimilarityException {
		ExtFpRowDataGenerator fpg = new ExtFpRowDataGenerator();
		int[] qFp = fpg.getRowData(query).fingerprint;
		int[] tFp = fpg.getRowData(target).fingerprint;
		SimilarityCalculator<int[]> simCalc = SimilarityCalculatorFactory.create(metric);
		simCalc.setQueryFingerprint(qFp);
		return simCalc.getDissimilarity(tFp);
	}

	/**
	 * Parses and optionally standardizes the structure, then generates an int fingerprint.
	 * fpProps[0] is in bits and is divided by 32: 512 bits gives 16 ints, and integer division
	 * turns 500 into 15.
	 */
	private static int[] getFp(String target, boolean targetStdrNeeded,
			String stdrConfig, boolean stdrOptionals, int[] fpProps)
			throws Exception {
		MolHandler mh_t = new MolHandler(target);
		if (targetStdrNeeded) {
			standardize(mh_t.getMolecule(), stdrConfig, stdrOptionals);
		}
		return mh_t.generateFingerprintInInts(fpProps[0] / 32,
				fpProps[1], fpProps[2]);
	}

	private static CombinedFingerprint getCreateCombinedFPMaker(MolPropQueryParams molPropQueryParams)
			throws Exception {
		return (CombinedFingerprint) fpMakerCache
				.getCreatePoolItem(molPropQueryParams);
	}

	private static void recycleFpMaker(Object key, Object obj) {
		fpMakerCache.recyclePoolItem(key, obj);
	}

	/**
	 * Creates a calculator for the key's metric and sets its query fingerprint from the key,
	 * computing that fingerprint at this point.
	 */
	private static class SimilarityCalculatorCache extends CachedPools {

		protected Object createPoolItem(Object key) throws Exception {
			InteropMiscellanious.SimilarityCalculatorCacheKey sccKey = (InteropMiscellanious.SimilarityCalculatorCacheKey) key;
			SimilarityCalculator<int[]> sc = SimilarityCalculatorFactory.create(sccKey.getMetric());
			sc.setQueryFingerprint(sccKey.getQueryFp());
			return sc;
		}
	}

	/**
	 * Pool key for similarity calculators; equality and hashing both rest on the single
	 * concatenated string asString.
	 */
	private static class SimilarityCalculatorCacheKey {

		private String metric;
		private String query;
		/**
		 * Holds this sentinel when no standardization is wanted; getQueryFp tests it by reference
		 * to decide whether to standardize.
		 */
		private String stdrConfig = JcCartContstants.UNINITIALIZED_STRING;
		private boolean stdrOptionals;
		private int[] fpProps;
		private String asString;
		private int[] queryFp;

		public SimilarityCalculatorCacheKey(String metric, String query, boolean stdrConfigNeeded, String stdrConfig,
				boolean stdrOptionals, int[] fpProps) {
			this.metric = metric;
			this.query = query;
			if (stdrConfigNeeded)
				this.stdrConfig = stdrConfig;
			this.stdrOptionals = stdrOptionals;
			this.fpProps = fpProps;
			// Concatenates the stdrConfig argument even when the field keeps the sentinel. The
			// fpProps are appended without separators, e.g. "tanimoto", "CCO", the config, "true",
			// then 512, 2 and 6 as "51226".
			asString = metric + query + stdrConfig + stdrOptionals;
			for (int i = 0; i < fpProps.length; i++) {
				int fpprop = fpProps[i];
				asString += fpprop;
			}
		}

		public String getMetric() {
			return metric;
		}

		/**
		 * Computed on first request and kept on this key object. The query is standardized only
		 * when the constructor replaced the sentinel.
		 */
		public int[] getQueryFp() throws Exception {
			if (queryFp == null) {
				queryFp = getFp(query,
						stdrConfig != JcCartContstants.UNINITIALIZED_STRING,
						stdrConfig, stdrOptionals, fpProps);
			}
			return queryFp;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof InteropMiscellanious.SimilarityCalculatorCacheKey)) {
				return false;
			}
			InteropMiscellanious.SimilarityCalculatorCacheKey other = (InteropMiscellanious.SimilarityCalculatorCacheKey) obj;
			return asString.equals(other.asString);
		}

		public int hashCode() {
			return asString.hashCode();
		}
	}

	/**
	 * Builds a CombinedFingerprint from the params. The bit count becomes an int count through
	 * FingerprintHandler, a standardizer for the params' config comes from Pools, and the reaction
	 * flag is set for table type 1.
	 */
	private static class CombinedFpMakerCache extends CachedPools {

		public Object createPoolItem(Object key) throws Exception {
			MolPropQueryParams molPropQueryParams = (MolPropQueryParams) key;
			String structFPConfig = molPropQueryParams.getStructFPConfig();
			String stdrConfig = molPropQueryParams.getStdrConfig();
			int numBits = molPropQueryParams.getFpProps()[0];
			int intCount = FingerprintHandler.translateBitCountToIntCount(numBits);
			int tableType = molPropQueryParams.getTableType();
            int reactionTableType = 1;
			boolean reactionTable = (tableType == reactionTableType);
			// The constructor receives the pattern length (fpProps[2]) before the bits per pattern
			// (fpProps[1]).
			return new CombinedFingerprint(molPropQueryParams.getNrStructFPCols(),
					structFPConfig, Pools.getCreateStandardizer(stdrConfig), intCount,
					molPropQueryParams.getFpProps()[2],
                    molPropQueryParams.getFpProps()[1], reactionTable);
		}
	}

	/**
	 * Type 10000 is left untouched. For other types a first entry of -1 means unset, and all three
	 * entries are overwritten in place from UpdateHandler's default tables indexed by tableType.
	 */
	public static void checkFpProps(int[] fp_props, int tableType) {
		if (tableType == 10000) {
			return;
		} 
		if (logger.isLoggable(Level.FINER)) {
			logger.finer((new StringBuilder()).append("fp_props[0]=").append(fp_props[0]).append(", tableType=").append(
					tableType).toString());
		}
		if (fp_props[0] == -1) {
			int fp_bit = UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[tableType];
			int pat_length = UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[tableType];
			int fp_size = UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[tableType];
			// Defaults are stored in ints, so a default of 16 ints becomes 16 * 32 = 512 bits.
			fp_props[0] = fp_size * 32;
			fp_props[1] = fp_bit;
			fp_props[2] = pat_length;
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.finer((new StringBuilder()).append("fp_props[0]=").append(fp_props[0]).toString());
		}
	}

	/**
	 * Converts only the first molecule of the input, because convertAll is false. The input stream
	 * is closed in finally, and SMILES output is trimmed afterwards.
	 */
	public static byte[] molconvert(byte[] query, String inputFormat,
			String options) throws IOException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteArrayInputStream bais = new ByteArrayInputStream(query);		

		String args[] = tokenizeOptions(options);

		byte[] result;
		MolInputStream molInStream = new MolInputStream(bais, inputFormat);
		try {
			convertBytes(molInStream, baos, args, false);
		} finally {
			if (molInStream != null) {
				molInStream.close();
			}
		}
		result = postProcessByteArrayResult(options, baos);
		return result;
	}

	/**
	 * Converts every molecule of the input into one concatenated byte array.
	 */
	public static byte[] batchMolConvert(byte[] query, String inputFormat,
			String options) throws MolFormatException, IOException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteArrayInputStream bais = new ByteArrayInputStream(query);		

		String[] conversionOptions = tokenizeOptions(options);

		MolInputStream molInStream = new MolInputStream(bais, inputFormat);
		byte[] result;
		try {
			convertBytes(molInStream, baos, conversionOptions, true);
		} finally {
			if (molInStream != null) {
				molInStream.close();
			}
		}
		result = postProcessByteArrayResult(options, baos);
		return result;
	}


	/**
	 * Converts molecules one at a time through a single converter and returns one byte array per
	 * molecule, in input order.
	 */
	public static byte[][] batchImageMolConvert(byte[] query, String inputFormat,
			String options) throws IOException {

		ByteArrayInputStream bais = new ByteArrayInputStream(query);

		String[] conversionOptions = tokenizeOptions(options);

		ArrayList<byte[]> byteArrayList = new ArrayList<byte[]>();
		MolInputStream molInStream = new MolInputStream(bais, inputFormat);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		MolConverter mc = MolConverter.createMolConverter(molInStream,
				baos, conversionOptions, null);
		byte[] tempResult;
		try {
			boolean ableToReadMolecule = true;
			while (true) {
				// The loop ends as soon as convert reports no further molecule.
				ableToReadMolecule = convertBytes(mc, false);
				if (!ableToReadMolecule) {
					break;
				}
				tempResult = postProcessByteArrayResult(options, baos);
				// Resetting after each capture keeps each array limited to a single molecule's
				// output.
				baos.reset();
				byteArrayList.add(tempResult);
			}
		} finally {
			if (mc != null) {
				mc.close();
			}	
			if (molInStream != null) {
				molInStream.close();
			}
		}
		byte[][] result = new byte[byteArrayList.size()][];
		for (int i = 0; i < byteArrayList.size(); i++) {
			result[i] = byteArrayList.get(i);
		}

		return result;
	}


	/**
	 * Trims trailing line breaks whenever the options mention smiles in any letter case; other
	 * formats are returned as written.
	 */
	private static byte[] postProcessByteArrayResult(String options, ByteArrayOutputStream baos) {
		byte[] tempResult;
		if (options.toLowerCase().indexOf("smiles") != -1) {
			tempResult = trimByteArray(baos);
		} else {
			tempResult = baos.toByteArray();
		}
		return tempResult;
	}

	private static boolean convertBytes(MolInputStream molInStream, ByteArrayOutputStream baos,
			String[] conversionOptions, boolean convertAll)
	throws IOException {
		MolConverter mc = MolConverter.createMolConverter(molInStream,
				baos, conversionOptions, null);
		try {
			return convertBytes(mc, convertAll);
		} finally {
			mc.close();
		}
	}


	/**
	 * Converts one molecule, or keeps going until convert returns false when convertAll is set. It
	 * returns the status of the last call.
	 */
	private static boolean convertBytes(MolConverter mc, boolean convertAll)
	throws IOException {
		boolean ableToReadMolecule = false;
		try {
			if (mc != null) {
				ableToReadMolecule = mc.convert();
			}
			if (convertAll) {
				while (ableToReadMolecule) {
					ableToReadMolecule = mc.convert();
				}
			}			
		} catch (InternalError ie) {
			// An InternalError whose message mentions X11 becomes a RuntimeException advising
			// headless mode. Other InternalErrors end the call with the status reached so far.
			if (ie.getMessage().indexOf("X11") != -1) {
				throw new RuntimeException("To enable image generation, restart Tomcat " +
						"with the system property 'java.awt.headless' set to 'true'");
			}
		}
		return ableToReadMolecule;
	}

	/**
	 * Splits the options on whitespace, e.g. "mol -v" becomes {"mol", "-v"}; an empty string gives
	 * an empty array.
	 */
	private static String[] tokenizeOptions(String options) {
		StringTokenizer st = new StringTokenizer(options);
		ArrayList<String> optionList = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			optionList.add(st.nextToken());
		}
		String[] args = (String[]) optionList.toArray(new String[optionList.size()]);
		return args;
	}
	
	

	/**
	 * Drops trailing line-feed and carriage-return bytes, so output ending in CR LF after three
	 * characters keeps just those three bytes.
	 */
	private static byte[] trimByteArray(ByteArrayOutputStream baos) {
		byte[] ba = baos.toByteArray();
		int arrayLength = ba.length;
		int tempIndexAtEnd;
		// Stops at the last byte that is not a line break. An empty or all-line-break array leaves
		// the index at -1, so zero bytes are copied.
		for (tempIndexAtEnd = arrayLength - 1; tempIndexAtEnd > -1; tempIndexAtEnd--) {
			if ((ba[tempIndexAtEnd] != 10) && (ba[tempIndexAtEnd] != 13)) break;
		}		
		ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
		baos1.write(ba, 0, tempIndexAtEnd + 1);		
		return baos1.toByteArray();
	}

	/**
	 * just for testing
	 */
	public static void main(String[] args) throws Exception {
		byte[] in = {67};
		// Passes a null input format and the two options "mol" and "-v".
		byte[] out = InteropMiscellanious.molconvert(in, null, "mol -v");
		
		System.err.println(out.length + " byte(s): " + new String(out));
	}
	
	/**
	 * A Molecule array gives one string per molecule, in order, and a single Molecule gives a
	 * one-element array. Null or any other type gives null.
	 */
	public static final String[] exportMoleculesToArray(Object molecules, String outFormat) throws Exception {
		if (molecules == null) return null;
		ArrayList<String> l = new ArrayList<String>();
		if (molecules instanceof Molecule[]) {
			Molecule[] mols = (Molecule[]) molecules;
			for (int ix = 0; ix < mols.length; ix++) {
				String s = mols[ix].toFormat(outFormat);
				l.add(s);
			}
			String[] r = new String[l.size()];
			l.toArray(r);
			return r;
		} else if (molecules instanceof Molecule) {
			Molecule mol = (Molecule) molecules;
			return new String[] {mol.toFormat(outFormat)};
		} else {
			return null;
		}
	}

}
