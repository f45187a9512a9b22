/*
 * Checked exception type whose four constructors pass an optional message and cause unchanged to
 * Exception.
 */
package beldetia.marvin.modelling.forcefield;

public class MMFF94Exception extends Exception {

	private static final long serialVersionUID = 2519440622849205792L;

	public MMFF94Exception() {
		super();
	}

	public MMFF94Exception(String s) {
		super(s);
	}

	public MMFF94Exception(Throwable t) {
		super(t);
	}

	public MMFF94Exception(String s, Throwable t) {
		super(s, t);
	}
}
