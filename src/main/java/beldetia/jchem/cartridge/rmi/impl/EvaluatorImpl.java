/*
 * Server-side evaluator that decodes a database-encoded query with JFunctions.decodeDbString and
 * applies a chemical-terms expression to it through a new InteropEval on each call. It returns the
 * result cast to String or String array. The three methods differ in where the expression and
 * output format come from and in the two boolean flags passed to evaluate. Any Throwable goes to
 * RmiExceptionHandler, and null is returned only if that handler returns normally.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.rmi.Evaluator;
import beldetia.jchem.interop.core.InteropEval;
import beldetia.util.CxOptions;

import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EvaluatorImpl implements Evaluator {

	private static Log log = LogFactory.getLog(EvaluatorImpl.class);
	
	protected EvaluatorImpl() throws RemoteException {
	}
	
	public String evaluateToNumeric(byte[] query, String standizerConfig, String expression) throws RemoteException {
        try {
            InteropEval eval = new InteropEval();
            // The expression is used exactly as given, with no output format and the flag pair
            // false, true, unlike the two option-based methods.
            Object ret = eval.evaluate(JFunctions.decodeDbString(query), standizerConfig, expression, null, false, true);
            return (String)ret;
        } catch (Throwable tbl) {
            RmiExceptionHandler.handleError(log, tbl);
            return null;
        }
	}

	public String evaluate(byte[] query, String standizerConfig, String options) throws RemoteException {
		// Declared outside the try so the error message can name it; it is still null there if
		// option parsing fails.
		String expression = null;
		try {
			// Options are parsed against InteropEval.allowedOptions; the expression comes from the
			// chemTerms key and the format from outFormat.
			CxOptions opts = new CxOptions(InteropEval.allowedOptions, options);
			expression = opts.getStringValue("chemTerms");
			String outFormat = opts.getStringValue("outFormat");
			
	   		InteropEval eval = new InteropEval();
	   		Object ret = eval.evaluate(JFunctions.decodeDbString(query), standizerConfig, expression, outFormat, false, false);
			return (String)ret;
		} catch (Throwable tbl) {
            RmiExceptionHandler.handleError(log, "Error while applying '"+expression+"' to '"+query+"'", tbl);
            return null;
		}
	}

	public String[] evaluateToArray(byte[] query, String standizerConfig, String options) throws RemoteException {
		try {
			CxOptions opts = new CxOptions(InteropEval.allowedOptions, options);
			String expression = opts.getStringValue("chemTerms");
			String outFormat = opts.getStringValue("outFormat");
			
	   		InteropEval eval = new InteropEval();
	   		// Only this method passes true as the fifth argument, and only it casts the result to
	   		// String[] rather than String.
	   		Object ret = eval.evaluate(JFunctions.decodeDbString(query), standizerConfig, expression, outFormat, true, false);
	   		return (String[])ret;
		} catch (Throwable tbl) {
            RmiExceptionHandler.handleError(log, tbl);
            return null;
		}
	}

}
