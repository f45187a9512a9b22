/*
 * Translates S-group settings between the structure model's integer codes and the text and byte
 * codes used for SKC. A static table, filled once when the class loads, maps numeric S-group types
 * to three-letter names. getSkcGroupType reads that table and, for copolymers, also uses the
 * subtype text from getSkcSgroupSubtype to choose its byte. The other methods are independent
 * lookups with fixed fallbacks.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.Sgroup;

import java.util.HashMap;
import java.util.Map;

/**
 * SgroupUtil.
 *
 */
public class SgroupUtil {

	/**
	 * Shared by all calls and only read after init fills it.
	 */
	private static Map<Integer, String> sgroupTypeMap = new HashMap<Integer, String>();

	static {
		init();
	}

	private static void init(){
		// The emptiness check keeps a repeated call from adding the entries again.
		if(sgroupTypeMap.isEmpty()){
			sgroupTypeMap.put(0, "SUP");
			sgroupTypeMap.put(1, "MUL");
			sgroupTypeMap.put(10, "DAT");
			sgroupTypeMap.put(11, "ANY");
			sgroupTypeMap.put(5, "COP");
			sgroupTypeMap.put(7, "MOD");
			sgroupTypeMap.put(15, "GRA");
			sgroupTypeMap.put(2, "SRU");
			sgroupTypeMap.put(6, "CRO");
			sgroupTypeMap.put(9, "FOR");
			sgroupTypeMap.put(13, "COM");
			sgroupTypeMap.put(8, "MIX");
			sgroupTypeMap.put(3, "MON");
			sgroupTypeMap.put(4, "MER");
			sgroupTypeMap.put(12, "GEN");
		}
	}

	public static int getMrvExpandedState(boolean expanded) {
		// Expanded gives 1; collapsed gives 3.
		int flag = 3;
		if (expanded) {
			flag = 1;
		}
		return flag;
	}

	/**
	 * method for specifying if a Sgroup is expanded in 3D display mode
	 *
	 * @param sgroup
	 *            the Sgroup relation to be checked
	 * @return return if Sgroup is expanded in 3D display mode
	 */
	public static boolean isSgroupExpanded(Sgroup sgroup) {
		// Only X-states 2 and 3 count as collapsed; every other value, including 0, reports
		// expanded.
		boolean expanded = true;
		if ((sgroup.getXState() == 3)
				|| (sgroup.getXState() == 2)) {
			expanded = false;
		}
		return expanded;
	}

	/**
	 * Each check runs in turn; text other than the three codes keeps 0.
	 */
	public static int getMrvSgroupSubType(String skcSgroupSubType) {
		int sgroupSubType = 0;
		if (skcSgroupSubType.equals("ALT")) {
			sgroupSubType = 1;
		}
		if (skcSgroupSubType.equals("BLO")) {
			sgroupSubType = 3;
		}
		if (skcSgroupSubType.equals("RAN")) {
			sgroupSubType = 2;
		}
		return sgroupSubType;
	}

	public static String getSkcConnectivity(Sgroup sgroup) {
		// Connectivity codes outside 0–2 yield the empty string.
		String connectivity = "";
		if (sgroup.getConnectivity() == 0) {
			connectivity = "EU";
		} else if (sgroup.getConnectivity() == 1) {
			connectivity = "HH";
		} else if (sgroup.getConnectivity() == 2) {
			connectivity = "HT";
		}
		return connectivity;
	}

    public static String getSkcSgroupSubtype(Sgroup sgroup) {
        // Subtypes other than 1–3, including 0, give the empty string, so getSkcGroupType falls
        // back to 6 for a copolymer.
        String subtype = "";
        int sgroupSubType = sgroup.getSubType();
        if (sgroupSubType == 1) {
            subtype = "ALT";
        } else if (sgroupSubType == 2) {
            subtype = "RAN";
        } else if (sgroupSubType == 3) {
            subtype = "BLO";
        }
        return subtype;
    }

	public static byte getSkcGroupType(Sgroup sgroup){
		// Example: type 5 maps to "COP"; with subtype 2 the text is "RAN", so the method returns
		// 8.
		String type = sgroupTypeMap.get(sgroup.getType());
		String subType = getSkcSgroupSubtype(sgroup);
		if(type.equals("LINKNODE") || type.equals("MUL")){
			if(type.equals("LINKNODE")){
				return 1;
			}else{
				return 16;
			}
		}else{
			if(type.equals("SUP")){
				return 2;
			}else if(type.equals("SRU")){
				return 3;
			}else if(type.equals("MON")){
				return 4;
			}else if(type.equals("MER")){
				return 5;
			}else if(type.equals("COP")){
				if(subType.equals("ALT")){
					return 7;
				}else if(subType.equals("RAN")){
					return 8;
				}else if(subType.equals("BLO")){
					return 9;
				}
				return 6;
			}else if(type.equals("CRO")){
				return 10;
			}else if(type.equals("GRA")){
				return 11;
			}else if(type.equals("MOD")){
				return 12;
			}else if(type.equals("COM")){
				return 13;
			}else if(type.equals("MIX")){
				return 14;
			}else if(type.equals("FOR")){
				return 15;
			}else if(type.equals("GEN")){
				return 17;
			}else if(type.equals("ANY")){
				return 18;
			}
			// A name that is in the table but has no branch here, such as "DAT", yields 0.
			return 0;

		}
	}

}
