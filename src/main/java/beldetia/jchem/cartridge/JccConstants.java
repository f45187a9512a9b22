package beldetia.jchem.cartridge;

/**
 * Various constants used by the cartridge.
 */
public interface JccConstants {
	
	/**
	 *  This string can be used to detect if any exceptions were caused by the
	 *  fact the new compound is a duplicate of an existing one.
	 */
	final static String DUPLICATE_STRUCTURE_MESSAGE_START = "Structure is a duplicate of structure with"; 
}
