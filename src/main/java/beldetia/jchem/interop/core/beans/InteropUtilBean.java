package beldetia.jchem.interop.core.beans;

import beldetia.util.HTMLTools;

public class InteropUtilBean {
	public InteropUtilBean() {
		super();
	}
	
	public String convertForJavaScript(final String pStr) {
		return HTMLTools.convertForJavaScript(pStr);
	}

	/**
	 * Formats a number for display on html page.
	 * 
	 * @param   pNum		the number to format
	 * @param	pDecimals	the number of decimal places to display
	 * @param	pLeadingZero	pass true to display final answer with a leading zero if value is between -1 and 1
	 * @param	pParens							pass true to surround negative numbers with ( )
	 * @return  pNum with formatting applied
	 */
	public String formatNumber(double pNum, int pDecimals, boolean pLeadingZero, boolean pParens) {
		String tmpStr;
		double	tmpNum = (double)pNum;
		
		tmpNum *= Math.pow(10, pDecimals);
		// Floor truncates toward negative infinity, so with 2 decimals 1.239 gives 1.23 but -1.231
		// gives -1.24.
		tmpNum = Math.floor(tmpNum);
		tmpNum /= Math.pow(10, pDecimals);
		tmpStr = String.valueOf(tmpNum);
		if (!pLeadingZero && pNum < 1.0 && pNum > -1.0 && pNum != 0) {
			if (pNum > 0) {
				// Drops the leading "0", so "0.5" becomes ".5".
				tmpStr = tmpStr.substring(1, tmpStr.length());
			} else {
				tmpStr = "-" + tmpStr.substring(2, tmpStr.length());
			}
		}
		if (pParens && pNum < 0) {
			// Strips the minus sign before wrapping, so "-1.5" becomes "(1.5)".
			tmpStr = "(" + tmpStr.substring(1, tmpStr.length()) + ")"; 
		}
		return tmpStr;
	}
}
