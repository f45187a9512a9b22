package beldetia.struc;

import beldetia.marvin.io.MolExportException;

import java.io.Serializable;

/**
  The base class of all molecular properties.
*/

public abstract class MProp implements Cloneable, Serializable {

	private static final long serialVersionUID = -5699803671884637223L;
	
	/**
	 * CONV_SELFREF and COORDDEP share the value 1, so they belong to different flag sets.
	 */
	public static final int CONV_SELFREF = 0x1;
	public static final int COORDDEP     = 0x1;

	/**
	 * Meaningful only once setCoordDependent has been called; until then it stays 0.
	 */
	private long grinvCC = 0;
	private boolean	coordDependent = false;

/**
  Returns the array size in the case of a multiple type. If the property is
	single-valued type (non-array), this function should return -1.
*/

	public int getPropArraySize() {
		// Returns -1 for a single value, so 0 can mean an empty array in subclasses.
		return -1;
	}

/**
  Returns the string representation of the property value.
 
  @param flags format flags
*/
	
	public abstract String convertToString(String format, int flags)
                throws MolExportException;
	
/** Calls convertToString(String, int) with zero flags.
*/
	
	public final String convertToString(String format)
                throws MolExportException {
		return convertToString(format, 0);
	}

/**
  Returns the value of the property.
*/

	public abstract Object getPropValue();

/**
  Returns the name of the property type.
*/

	public abstract String getPropType();

	/**
		Returns the corresponding XSD data type.
	*/
	
	public abstract String getPropXSDType();
	
/**
  Returns a copy of this property. 
*/
	
	public abstract MProp cloneProp();

/**
	Shows whether this property is only valid in a given coord state.
*/

	public final boolean isCoordDependent() {
		return coordDependent;
	}

	protected final long getGrinvCC() {
		return grinvCC;
	}
	
	/**
		Declares this property as coordDependent.
		
		@param grinvCC The GRINV coordinate checksum while being created.
	*/
	
	protected final void setCoordDependent(long grinvCC) {
		// Once set, the flag is never cleared here; the stored checksum records the coordinate
		// state the property was made for.
		coordDependent = true;
		this.grinvCC = grinvCC;
	}
	
/**
	Issues a toString reduced to the class name, with no package declarations.
*/

	public String toString() {
		String domain = super.toString();
		int i = domain.lastIndexOf('.');
		return i >= 0 ? domain.substring(i + 1) : domain;
	}
}
