/*
 * Provides static lookups over an array of MdMetaData entries by name. Each lookup scans the array
 * in order, uses the first entry whose name matches, and throws IllegalArgumentException when none
 * matches. getScreenConfig goes one step further and scans the matched entry's configs rows, each
 * a name-value pair.
 */
package beldetia.jchem.cartridge.structs;

import beldetia.jchem.cartridge.tunnel.MdMetaData;

/** Extraction of values from MetaDatas */
public class MdMetaDataSupport {

	/**
	 * Private so that the class, which has only static lookups, is never instantiated.
	 */
	private MdMetaDataSupport() {
	}


	public static String getMdTableNameByMdName(MdMetaData[] mdmda, String mdName) {
		for (int i = 0;  i < mdmda.length;  i++) {
			MdMetaData mdmd = mdmda[i];
			// The first match wins, so a duplicate name later in the array is never returned.
			if (mdmd.name.equals(mdName)) {
				return mdmd.tableName;
			}
		}
		throw new IllegalArgumentException("No such MD name found: " + mdName);
	}

	public static String getMdTypeByMdName(MdMetaData[] mdmda, String mdName) {
		for (int i = 0;  i < mdmda.length;  i++) {
			MdMetaData mdmd = mdmda[i];
			if (mdmd.name.equals(mdName)) {
				return mdmd.type;
			}
		}
		throw new IllegalArgumentException("No such MD name found: " + mdName);
	}

/** Returns the name of the settings. */
	public static String getMdSettingsNameByMdName(MdMetaData[] mdmda, String mdName) {
		for (int i = 0;  i < mdmda.length;  i++) {
			MdMetaData mdmd = mdmda[i];
			if (mdmd.name.equals(mdName)) {
				return mdmd.settings;
			}
		}
		throw new IllegalArgumentException("No such MD name found: " + mdName);
	}
/** Retrieves the value of the given config key stored at the given metadata descriptor */
	public static String getScreenConfig(MdMetaData[] mdmda, String mdName, String screenConfigName) {
		// The entry is found first; its configs are searched only after that, so an unknown mdName
		// and an unknown config name raise different messages.
		MdMetaData mdmd = null;
		for (int i = 0;  i < mdmda.length;  i++) {
			if (mdmda[i].name.equals(mdName)) {
				mdmd = mdmda[i];
				break;
			}
		}
		if (mdmd == null) {
			throw new IllegalArgumentException("No such MD name found: " + mdName);
		}
		// Each row is {name, value}: with configs {{"a","1"}}, asking for "a" returns "1".
		for (int i = 0;  i < mdmd.configs.length;  i++) {
			String configName = mdmd.configs[i][0];
			if (configName.equals(screenConfigName)) {
				return mdmd.configs[i][1];
			}
		}
		throw new IllegalArgumentException("No such config found for '" + mdName + "': " + screenConfigName);
	}
}
