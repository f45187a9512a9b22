package beldetia.marvin.util;

/**
 * A descriptor that can be used to describe the behavior of an option
 * which is passed to a program as a <code>String</code>.
 */

public class OptionDescriptor {
	
	/*
	 * Data:
	 */
	
        /**
         * bool option type
         */
	public static final int BOOL = 0;
        /**
         * non-negative real option type
         */
	public static final int NONNEGATIVE_REAL = 1;
	
	private String theName, theInvName;
	private int theType;
	private String theDescription;
	private String[] optionsToDisable;
	private String[] optionsToEnable;
	private String[] optionsToDeselect;
	
	/*
	 * Methods:
	 */
	
        /**
         * Creates an option descriptor object
         * @param name name of the option
         * @param inverseName name of the inverse option, null if the inverse
         * option does not exist
         * @param type type of the option parameter
         * @param description description of the option
         * @param optionsToDisable names of options that have to be disabled when this
         * option is selected. Can be null
         * @param optionsToEnable names of options that have to be enabled when this
         * option is selected
         * @param optionsToDeselect names of options that have to be deselected when this
         * option is selected. The options must be boolean options.
         */
	public OptionDescriptor(
		String name, String inverseName, int type, String description,
		String[] optionsToDisable, String[] optionsToEnable,
		String[] optionsToDeselect
	) {
		// The three lists are copied, so later changes to the caller's arrays do not reach this
		// descriptor. A null list becomes an empty array, so the getters never return null.
		this.theName = name;
		this.theInvName = inverseName;
		this.theType = type;
		this.theDescription = description;
		if (optionsToDisable != null) {
			int s = optionsToDisable.length;
			String[] a = new String[s];
			System.arraycopy(optionsToDisable, 0, a, 0, s);
			this.optionsToDisable = a;
		} else {
			this.optionsToDisable = new String[0];
		}
		if (optionsToEnable != null) {
			int s = optionsToEnable.length;
			String[] a = new String[s];
			System.arraycopy(optionsToEnable, 0, a, 0, s);
			this.optionsToEnable = a;
		} else {
			this.optionsToEnable = new String[0];
		}
		if (optionsToDeselect != null) {
			int s = optionsToDeselect.length;
			String[] a = new String[s];
			System.arraycopy(optionsToDeselect, 0, a, 0, s);
			this.optionsToDeselect = a;
		} else {
			this.optionsToDeselect = new String[0];
		}
	}
	
        /**
         * Returns the name of the option.
         * @return the name of the option
         */
	public String getName() {
		return theName;
	}
	
        /**
         * Returns the name of the inverse option. If the inverse option does not
         * exist null is returned instead of the name.
         * @return the name of the inverse option
         */
	public String getInverseName() {
		return theInvName;
	}
	
        /**
         * Returns the defaultSelected value of the option. If the inverse option
         * exist the option is default selected.
         * @return true if the option is default selected.
         */
	public boolean isDefaultSelected() {
		// Having an inverse name alone makes the option default-selected; no separate flag is
		// kept.
		return theInvName != null;
	}
	
        /**
         * Returns the type of the option parameter
         * @return the type of the option parameter
         */
	public int getType() {
		return theType;
	}
	
        /**
         * Returns the description of the option. 
         * @return the description of the option
         */
	public String getDescription() {
		return theDescription;
	}
	
        /**
         * Returns the names of options that have to be disabled when this
         * option is selected.
         * @return names of options that have to be disabled when this option
         * is selected
         */
	public String[] getOptionsToDisable() {
		// This returns a fresh copy each call, so callers cannot alter the stored list.
		int s = optionsToDisable.length;
		String[] a = new String[s];
		System.arraycopy(optionsToDisable, 0, a, 0, s);
		return a;
	}
	
        /**
         * Returns the names of options that have to be enabled when this
         * option is selected.
         * @return names of options that have to be enabled when this option
         * is selected
         */
	public String[] getOptionsToEnable() {
		int s = optionsToEnable.length;
		String[] a = new String[s];
		System.arraycopy(optionsToEnable, 0, a, 0, s);
		return a;
	}
	
        /**
         * Returns the names of options that have to be deselected when this
         * option is selected. The options must be boolean options.
         * @return names of options that have to be deselected when this option
         * is selected
         */
	public String[] getOptionsToDeselect() {
		int s = optionsToDeselect.length;
		String[] a = new String[s];
		System.arraycopy(optionsToDeselect, 0, a, 0, s);
		return a;
	}
	
        /**
         * Converts the string parameter to the corresponding option type.
         * @param name name of the option type
         */
	public static int parseType(String name) {
		// Matching ignores case, so "bool" and "Bool" both give BOOL. Any other name throws, and a
		// null name throws NullPointerException.
		if (name.equalsIgnoreCase("BOOL")) {
			return BOOL;
		} else if (name.equalsIgnoreCase("NONNEGATIVE_REAL")) {
			return NONNEGATIVE_REAL;
		} else {
			throw new IllegalArgumentException("Unknown option type \"" +
			    name + "\"");
		}
	}
	
	@Override
	public String toString() {
		// This keeps only the simple class name from Object.toString(), for example
		// "OptionDescriptor@1a2b[name/inv]", with "/inv" only when an inverse name exists.
		String s = super.toString();
		int i = s.lastIndexOf('.');
		StringBuffer sb = new StringBuffer(i >= 0 ? s.substring(i + 1) : s);
		sb.append('[');
		sb.append(getName());
		if (theInvName != null) {
			sb.append("/");
			sb.append(theInvName);
		}
		sb.append(']');
		return sb.toString();
	}
}
