package beldetia.alchemist.configbuilder;

import beldetia.alchemist.AlchemistProfile;

/**
 * A ConfigurationWriter or a ConfigBuilderPanel can implement this interface
 * to support saving to alchemist profile. Ideally the values written or read
 * by reader/writer modules to/from the profile by this interface should equal
 * the content XML file content for all selection elements.
 *
 */
public interface AlchemistProfileSupport {

	/**
	 * Name of the AlchemistProfile property.
	 */
	public static String PROPERTY_KEY_PROFILE = "AlchemistProfileSupport_Profile";

	/**
	 * Write the configuration data to an AlchemistProfile.
	 * @param profile
	 */
	void saveToProfile(AlchemistProfile profile);

	/**
	 * Load the configuration data from an AlchemistProfile.
	 * @param profile
	 */
	void loadFromProfile(AlchemistProfile profile);
}
