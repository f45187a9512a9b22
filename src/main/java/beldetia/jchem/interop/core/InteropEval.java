package beldetia.jchem.interop.core;

import beldetia.formats.MolImporter;
import beldetia.jchem.cartridge.servlets.JcUtil;
import beldetia.jchem.cartridge.util.Pools;
import beldetia.jchem.db.TableInfo;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.MolContext;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;

import java.util.logging.Level;
import java.util.logging.Logger;

public class InteropEval  {
	
	/**
	 * Option names this evaluator accepts.
	 */
	public static final String[] allowedOptions = { 
		"chemTerms", 
		"outFormat" };

	private static Logger logger = Logger.getLogger(InteropEval.class.getName());

	public InteropEval() {
	}

	/**
	 * Evaluates an expression for a structure given as a string.
	 * 
	 * @param query
	 *            structure to be queried on
	 * @param standizerConfig
	 *            the standardizer configuration to be applied on the structure
	 * @param expression
	 *            the expression (property or chemTerms) to be evaluated for the
	 *            structure
	 * @param outFormat
	 *            the format for molecule results. If this is null, the input
	 *            format of the query is used.
	 * @param toArray
	 *            form molecule output as array or single string
	 * @param numberResultOnly
	 *            if set then all results must be numeric
	 * @return an expression value for the structure; numbers are formatted
	 *         as strings, molecules are exported in the output format.
	 * @throws Exception
	 *             if the query cannot be imported or the result is not
	 *             numeric while a number is required
	 */
	public Object evaluate(String query, String standizerConfig,
			String expression, String outFormat, boolean toArray,
			boolean numberResultOnly) throws Exception {

		Object result = null;

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("query=" + query + ", standizerConfig="
					+ standizerConfig + ", expression=" + expression
					+ ", outFormat=" + outFormat + ", toArray=" + toArray
					+ ", numberResultOnly=" + numberResultOnly);
		}

		// Missing or blank input is replaced by an empty molfile.
		if (query == null || query.equals(" "))
			query = "\n  Empty structure\n\n  0  0  0  0  0  0            999 V2000\nM  END";

		Molecule mol = null;

		try {
			mol = MolImporter.importMol(query);
		} catch (Exception e) {
			// The rethrown exception carries only the message text of the cause, so the trace is
			// printed here.
			e.printStackTrace();
			throw new Exception("Problem importing query structure: " + query
					+ ": " + e);
		}

		// The format is read from the imported molecule, so this must follow the import.
		if (outFormat == null) {
			outFormat = mol.getInputFormat();
		}

		result = evaluate(mol, standizerConfig, expression, numberResultOnly);

		if (result != null) {
			if (result instanceof Molecule || result instanceof Molecule[]) {
				// Molecule results are exported in outFormat, and other non-String results are
				// formatted as numbers.
				if (toArray) {
					result = InteropMiscellanious.exportMoleculesToArray(result,
							outFormat);
				} else {
					result = JcUtil.exportMolecules(result, outFormat);
				}
			} else if (!(result instanceof String)) {
				// Stringifying numeric result.
				try {
					result = InteropCoreUtil.getNumberFormat().format(result);
				} catch (IllegalArgumentException iae) {
					result = String.valueOf(result);
				}
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Returning '" + result + "'");
		}

		return result;
	}

	/**
	 * Standardizes mol in place, evaluates the expression on it and normalizes the result.
	 * Booleans become 1 or 0, and a NaN becomes null. A non-numeric result throws when
	 * numberResultOnly is set.
	 */
	public Object evaluate(Molecule mol, String standizerConfig,
			String expression, boolean numberResultOnly) throws Exception {

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("mol=" + mol.toFormat("cxsmarts")
					+ ", standardizerConfig=" + standizerConfig
					+ ", expression=" + expression + ", numberResultOnly="
					+ numberResultOnly);
		}

		Object result = null;

		Standardizer standardizer = null;

		if (standizerConfig != null) {
			standardizer = Pools.getCreateStandardizer(standizerConfig);
		}

		// Runs with a null standardizer when no config is given.
		TableInfo.standardize(mol, standardizer, true);

		// Recycled right after use; the call receives a null standardizer when no config was
		// given. An exception from standardize skips this return to the pool.
		Pools.recycleStandardizer(standizerConfig, standardizer);

		MolContext context = new MolContext();
		context.setMolecule(mol);

		// get pooled evaluator
		ChemJEP jep = Pools.getCreateChemJep(expression);

		// An exception here skips recycleChemJep, so the evaluator is not returned to the pool.
		result = jep.evaluate(context);

		// return it to the pool
		Pools.recycleChemJep(expression, jep);

		// Turns a Boolean into a number so it passes the numeric check below.
		if (result instanceof Boolean) {
			Boolean b = (Boolean) result;
			result = b.booleanValue() ? new Integer(1) : new Integer(0);
		}

		if (result instanceof Double || result instanceof Integer
				|| result instanceof Float || result instanceof Long) {
			if (result instanceof Double) {
				if (Double.isNaN(((Double) result).doubleValue())) {
					result = null;
				}
			} else if (result instanceof Float) {
				if (Float.isNaN(((Float) result).floatValue())) {
					result = null;
				}
			}
		} else {
			// A null result also takes this branch, so getClass() below needs a non-null result.
			if (numberResultOnly) {
				throw new Exception("Expression " + expression + " yields "
						+ result.getClass().getName()
						+ ". Expressions must yield one single number!");
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Returning '" + result + "'");
		}

		return result;
	}
}
