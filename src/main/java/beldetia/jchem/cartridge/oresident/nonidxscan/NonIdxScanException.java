package beldetia.jchem.cartridge.oresident.nonidxscan;

import beldetia.jchem.cartridge.oresident.OracleResidentException;

/**
 * Exception of the non indexed scan operations.
 */
public class NonIdxScanException extends OracleResidentException {

	/**
	 * Exception for failures of the non-indexed scan operations, such as options that work only on
	 * indexed tables.
	 */
	public NonIdxScanException() {
    }

    /**
     * Instantiates exception.
     */
    public NonIdxScanException(String s) {
        super(s);
    }

    /**
     * Instantiates exception.
     */
    public NonIdxScanException(Throwable t) {
        super(t);
    }
}
