/*
 * Supplies optimizer cost factors for cartridge operators, keyed by a sloppy form of the operator
 * name. getCostFactor first looks in a static in-memory map filled by setVolatileCostEstimation.
 * It then looks in master properties: first an index-specific key under the index schema, then a
 * default key under the cartridge owner schema, which storeDefaultCostFactors writes from
 * defaultCostEstimations. One value is picked from the index or function triple by resource name,
 * options may then scale it, and -1.0 means no factor was found.
 */
package beldetia.jchem.cartridge.costestim;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.util.CxOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores, persistently, and retrieves estimated CPU, IO, and Network costs 
 * of the JChem Oracle Cartridge operations.
 */
public class JcOptCosts {

	/** Cost type strings */
	public final static String[] COST_TYPE_STRINGS = {"index", "func"};
	/**
	 * These index into COST_TYPE_STRINGS; the RESOURCE_* constants below index into
	 * RESOURCE_STRINGS the same way.
	 */
	public final static int COST_TYPE_INDEX = 0x00;
	public final static int COST_TYPE_FUNC = 0x01;

	public final static String[] RESOURCE_STRINGS = {"cpu", "io", "net"};
	public final static int RESOURCE_CPU = 0x00;
	public final static int RESOURCE_IO = 0x01;
	public final static int RESOURCE_NETWORK = 0x02;

	private final static JCartLogger logger = JCartLogger.getLogger(JcOptCosts.class);

	/**
	* Default cost estimations.
	*/
	public final static OperatorCostFactors[] defaultCostEstimations = {
			new OperatorCostFactors("COMPARE", new CostFactors(1500000,0.5,-1),
					new CostFactors(1e7, 0, 0)),};

	/**
	 * Maps sloppy operator names to OperatorCostFactors, shared by every caller in the JVM. A
	 * later set for the same name replaces the earlier entry, and entries are never removed here.
	 */
	private static final Map costEstimationCache = new HashMap();
	
	private JcOptCosts() {}
	
	private static void cache(OperatorCostFactors ocf) {
		String opName = ocf.getOpName().getSloppyName();
		costEstimationCache.put(opName, ocf);
		if (logger.isDebugEnabled()) {
			logger.debug("costEstimation set for " + opName);
		}
	}

	/**
	* Caches the given cost factors as volatile cost estimation of the operator.
	*/
	public static void setVolatileCostEstimation(String opName,
			double idxCpuCost, double idxIoCost, double idxNetCost,
			double funcCpuCost, double funcIoCost, double funcNetCost) {

		if(logger.isDebugEnabled()) {
			logger.debug("setVolatileCostEstimation(opName="
					+ opName + ", "
					+ idxCpuCost + ", "
					+ idxIoCost + ", "
					+ idxNetCost + ", "
					+ funcCpuCost + ", "
					+ funcIoCost + ", "
					+ funcNetCost + ")");
		}
		OperatorCostFactors ocf = new OperatorCostFactors(opName,
				new CostFactors(idxCpuCost, idxIoCost, idxNetCost),
				new CostFactors(funcCpuCost, funcIoCost, funcNetCost));
		cache(ocf);
	}

	/**
	 * Matching is case-sensitive, so only cpu, io and net are accepted; CPU throws
	 * IllegalArgumentException.
	 */
	private static double getCostFactor(CostFactors c, String resource) {
		if(resource.equals(RESOURCE_STRINGS[RESOURCE_CPU])) {
			return c.getCpuCost();
		} else if(resource.equals(RESOURCE_STRINGS[RESOURCE_IO])) {
			return c.getIoCost();
		} else if(resource.equals(RESOURCE_STRINGS[RESOURCE_NETWORK])) {
			return c.getNetworkCost();
		} else {
			throw new IllegalArgumentException("Unknown resource type: " + resource);
		}
	}

	public static double getCostFactor(String costType, String opName,
			String options, String resource,
			String idxSchema, String idxName) throws Exception {
		if(logger.isDebugEnabled()) {
			logger.debug("getCostFactor(costType=" + costType
				+ ", opName=" + opName + ", options=" + options
				+ ", resource=" + resource
				+ ", idxSchema=" + idxSchema
				+ ", idxName=" + idxName + ")");
		}
		String sloppy = SloppyOperatorName.getMatchingSloppy(opName);
		// EQUALS is costed as JC_COMPARE with options t:p. This replaces the caller's options, so
		// its index cost also gets the partial-match discount applied below.
		if(sloppy.equals("EQUALS")) {
			opName="JC_COMPARE";
			options="t:p";
                }
                
		double cf = -1.0;
		OperatorCostFactors ocf = getCostFactorsFromCache(opName);
		if(ocf == null) {
			// Factors read from master properties are not put in the cache, so each cache miss
			// reads them again.
			ocf = getStoredCostFactorFrom(opName, idxSchema, idxName);
		} else {
			if(logger.isDebugEnabled()) {
				logger.debug("Found cached cost factors");
			}
		}
		if(ocf == null) { // no cost factors found
			cf = -1.0;
		} else {
			// Cost type matching is case-sensitive: only index or func is accepted, and anything
			// else throws.
			if(costType.equals(COST_TYPE_STRINGS[COST_TYPE_INDEX])) {
				cf = getCostFactor(ocf.getIndexCosts(), resource);
			} else if(costType.equals(COST_TYPE_STRINGS[COST_TYPE_FUNC])) {
				cf = getCostFactor(ocf.getFuncCosts(), resource);
			} else {
				String errMsg = "Uknown cost type: " + costType;
				if(logger.isErrorEnabled()) {
					logger.error(errMsg);
				}
				throw new IllegalArgumentException(errMsg);
			}
			if(logger.isDebugEnabled()) {
				logger.debug("Found persistent cost factor: " + cf);
			}
		}

		// consider options only when we have persistent cost factor saved
		if(cf != -1.0 && options != null) {
			// Because -1.0 also marks a missing factor, a stored value of exactly -1, such as the
			// default COMPARE index network cost, is returned unscaled.
			CxOptions jcOptions = new CxOptions(options);

			if(costType.equals("index")) {
				// searchtype 'p': partial match is estimated to be cheaper
				String searchType =
					jcOptions.getStringValue("t");
				if("p".equalsIgnoreCase(searchType)) {
					// For example, the default COMPARE index CPU cost of 1500000 becomes 1125000.
					cf *= 0.75;
				}
			}

			// Reads indexCost or funcCost from the options as a multiplier, so a value of 2
			// doubles the factor; a non-numeric value throws NumberFormatException.
			String costOptString = jcOptions.getStringValue(costType + "Cost");
			if(costOptString != null) {
				double costOption = Double.parseDouble(costOptString);
				cf *= costOption;
			}
		}

		if(logger.isDebugEnabled()) {
			logger.debug("getCostFactor(...) returning " + cf + "...");
		}
		return cf;
	}

	/**
	 * Sloppy name facilitates name matching for operator names that appear in
	 * different form as the user wrote.
	 * 
	 * @return Matching OperatorCostFactors from cache, or null if none matches.
	 */
	private static OperatorCostFactors getCostFactorsFromCache(String opName) {
		String sloppy = SloppyOperatorName.getMatchingSloppy(opName);
		return (OperatorCostFactors) costEstimationCache.get(sloppy);
	}
	
	private static OperatorCostFactors getStoredCostFactorFrom(String opName,
			String idxSchema, String idxName) throws Exception {

		String keyRoot = getKeyRoot(opName);
		// An operator whose sloppy form is S, with schema A and index I, gives the key
		// cost.factors.S.A.I, looked up under schema A; the fallback key is cost.factors.S.default
		// under the cartridge owner.
		String idxSpecKey = keyRoot + "." + idxSchema + "." + idxName;
		String costFactorsStr = 
			JcMetaDataFunctions.getJspInstance().getMasterProperty(idxSchema, idxSpecKey);
		if(costFactorsStr == null) {
			String defaultKey = keyRoot + ".default";
			costFactorsStr = 
				JcMetaDataFunctions.getJspInstance().getMasterProperty(
					JavaStoredProcSession.instance().getCartOwnerSchema(), defaultKey);
		}

		if(costFactorsStr == null) {
			if (logger.isInfoEnabled()) {
				logger.info("No cost factor at all for " + keyRoot);
			}
			return null;
		}
		// Parses the string form that storeDefaultCostFactors writes with toString.
		return new OperatorCostFactors(opName, costFactorsStr);
	}

	/**
	 * Put default cost values to persistent memory.
	 */
	public static void storeDefaultCostFactors() throws Exception {
		// Overwrites the default property for each entry; defaultCostEstimations holds one entry,
		// for COMPARE.
		for (int i = 0; i < defaultCostEstimations.length; i++) {
			OperatorCostFactors ocf = defaultCostEstimations[i];
			String key = getKeyRoot(ocf.getOpName().getSloppyName()) + ".default";
			String value = ocf.toString();
			JcMetaDataFunctions.getJspInstance().setMasterProperty(
			                    JavaStoredProcSession.instance().getCartOwnerSchema(),
			                    key, value);
		}
	}
	
	private static String getKeyRoot(String opName) {
		return "cost.factors." + SloppyOperatorName.getMatchingSloppy(opName);
	}
	

	public static void main(String[] args) {
		// Prints 1.0E7 divided by 1000, that is 10000.0.
		System.out.println(Double.parseDouble("1.0E7")/1000);
	}
}
