package beldetia.clustering.backend.oa;

import beldetia.clustering.util.VectorUtils;
import beldetia.marvin.modelling.util.U;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Possibility to split the ouput into several files as a result of clustering. 
 * User specified a string to give base name and some extra string format 
 * to handle queries for the "names" of the files based on the number of
 * "slices" in the main quasi dimension of the data to cut.
 * <p>
 * Output file name can be specified using a string. Characters '*' and '?' are
 * handled specially: The application might be able to distribute the output into
 * several files (parts). Apart from the unique part ID more - not necessarily
 * uniqe - identifier(s) might be available. Characters '*' and '?' might can be
 * used to request spliting and specify file name generation.
 * 
 * - If no '*' or '?' is given then the output will be a single file with 
 *   the specified name. 
 * - First occurence of '*' or if it is not present, first occurence of '?' 
 *   will be substituted with the uniqe part ID
 * - Further occurence(s) of '*' and '?' will be substituted with the further
 *   id(s).
 * - Use [*|?]0[0-9] to left pad the substitution with '0' character(s) to
 *   the desired length 
 * - Extra, not used '*' and '?' characters will be substituted with '_' 
 *   characters.
 */
public class FilePS implements CreatePS<PrintStream> {
	Log log = LogFactory.getLog(FilePS.class);

	/**
	 * Parts of the filename between '*' and '?' characters.
	 * In case the first character is one of the WC characters then the
	 * first entry will be an empty string. 
	 */
	String[] fnameParts;
	/**
	 * The number of the parameter to put between two parts of  
	 * <code>fnameParts</code>. Length of this array is <code>fnameParts.length - 1</code>.
	 */
	int[] paramPositions;
	/**
	 *  Left pad the value with 0-s to X width. 
	 *  Length should be less or equal than <code>paramPositions</code>.
	 */
	int[] paramPaddedWidth;

	/** 
	 * Construct from a filename or a filename pattern.
	 * @param name Filename or filename pattern
	 */
	public FilePS(String name) {
		if (log.isDebugEnabled())
			log.debug("Construct " + name);
		// Parsing is keyed to the first '*' and first '?' found here; the loop compares each
		// wildcard position against these to decide which one gets parameter 0.
		int sp = name.indexOf('*');
		int qp = name.indexOf('?');
		// No wildcard means one part and no parameters, so getPSname accepts only a null or empty
		// parameter array.
		if (sp == -1 && qp == -1) {
			if (log.isTraceEnabled())
				log.trace("No WC, use plain filename");
			fnameParts = new String[] { name };
			paramPositions = new int[0];
			paramPaddedWidth = new int[0];
			return;
		} 

		if (log.isTraceEnabled())
			log.trace("Parse parameters");
		Vector<String> fnp = new Vector<String>();
		Vector<Integer> ppos = new Vector<Integer>();
		Vector<Integer> ppwd = new Vector<Integer>();
		int i = 0;
		// Parameter 0 is reserved for the first '*' (or the first '?' when there is no '*'); every
		// other wildcard takes the next number from 1 upward in order of appearance.
		int pp = 1;
		while (i < name.length()) {
			// Right postion of the next parameter in the filename.
			int end = name.length();
			int p = name.indexOf('*', i); // Next '*'
			int q = name.indexOf('?', i); // Next '?'
			// The nearer of the next '*' and next '?' ends the current literal part; with neither,
			// the rest of the name is the last part.
			if (p != -1 && (p < q || q == -1))
				end = p;
			else if (q != -1 && (q < p || p == -1))
				end = q;

			// The two characters before a wildcard can be a "0N" width spec, so they are cut from
			// the literal part here and read as the width below. For "out0 3*" written as
			// "out03*", the part is "out" and the width is 3.
			String ss = name.substring(i, end);
			// Strip the padding specification preceding the WC
			if (end < name.length() && 
					ss.length() >= 2
				&& ss.charAt(ss.length() - 2) == '0')
				ss = ss.substring(0, ss.length() - 2);
				
			if (log.isTraceEnabled()) {
				log.trace("Next position: " + end + 
						" p: " + p + " q: " + q + " i: " + i +
						" fnp: " + ss );
				if (end < name.length())
					log.trace("..charAt("+ end + ")="+ name.charAt(end));
			}
			fnp.add(ss);
			// Skipping the wildcard itself means consecutive wildcards yield an empty literal part
			// between them.
			i = end + 1;
			// A parameter is recorded only when the part ended at a wildcard, which keeps
			// fnameParts exactly one longer than paramPositions.
			if (end < name.length()) {
				if (end == sp)
					ppos.add(0); // First '*' should get param 0
				else if (end == qp && sp == -1)
					// Only ? and first ?: gives 0 as well
					ppos.add(0); 
				else 
					ppos.add(pp++);

				// Check if there is leading 0 in the format of the value
				// get the digit as length
				if (end >= 2 && name.charAt(end-2) == '0')
				{
					// Only one digit is read, so widths are limited to 0..9; a character other
					// than a digit after the '0' produces an arbitrary width.
					ppwd.add((int) name.charAt(end-1) - (int) '0');
				} else {
					ppwd.add(0);
				}
			}
		}
		fnameParts = VectorUtils.toStringArray(fnp);
		paramPositions = VectorUtils.toIntArray(ppos);
		paramPaddedWidth = VectorUtils.toIntArray(ppwd);

		if (log.isTraceEnabled()) {
			log.trace("fnameParts: " + U.sel(fnameParts));
			log.trace("paramPositions: " + U.sel(paramPositions));
			log.trace("paramPaddedWidthL: " + U.sel(paramPaddedWidth));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public PrintStream getPS() throws IOException {
		return getPS((int[])null);
	}

	/** 
	 * {@inheritDoc}
	 */
	public PrintStream getPS(int i) throws IOException {
		return getPS(new int[] {i});
	}
	
	/**
	 * {@inheritDoc}
	 */
	public PrintStream getPS(int i, int j) throws IOException {
		return getPS(new int[] {i, j});
	}

	/**
	 * Get the readabe help description of the file naming scheme.
	 */
	public String getHelpString() {
		return "  Output file name can be specified using a string. Characters '*' and '?' are\n" +
			"  handled specially: The application might be able to distribute the output into\n" + 
			"  several files (parts). Apart from the unique part ID more - not necessarily\n" +
			"  uniqe - identifier(s) might be available. Characters '*' and '?' might can be\n" +
			"  used to request spliting and specify file name generation.\n" +
			"  - If no '*' or '?' is given then the output will be a single file with\n" + 
			"    the specified name.\n" + 
			"  - First occurence of '*' or if it is not present, first occurence of '?'\n" + 
			"    will be substituted with the uniqe part ID\n" + 
			"  - Further occurence(s) of '*' and '?' will be substituted with the further\n" + 
			"    id(s).\n" + 
			"  - Use [*|?]0[0-9] to left pad the substitution with '0' character(s) to\n" + 
			"    the desired length\n" + 
			"  - Extra, not used '*' and '?' characters will be substituted with '_'\n" +
			"    characters.";
	}

	/**
	 * @return Number of allowed parameters in file name.
	 */
	public int getParamCount() {
		return paramPositions.length;
	}

	/**
	 * Set the maximal number of allowed parameters in the file name. Extra
	 * parameters are replaced by a '_' character and reduces the number of
	 * parameters in the filename.
	 * @param n Maximal number of parameters
	 */
	public void setMaxParamCount(int n) {
		if (log.isDebugEnabled())
			log.debug("setMaxParamCount to " +n);
		// Asking for at least as many parameters as exist leaves the pattern unchanged.
		if (n >= paramPositions.length)
			// Nothing to do
			return;
		
		// The new arrays keep the same shape rule: one more name part than parameters.
		String[] newFnameParts = new String[n + 1];
		int[] newParamPositions = new int[n];
		int[] newParamPaddedWidth = new int[n];
		newFnameParts[0] = fnameParts[0];

		int p = 0;
		for (int i = 0; i < paramPositions.length; i++) {
			// Too large positions are joined into the next element in the 
			// list
			if (paramPositions[i] >= n) {
				// The current part can still be null only when no earlier part was written into
				// this slot.
				if (newFnameParts[p] == null)
					newFnameParts[p] =  "";
				newFnameParts[p] = newFnameParts[p] + "_" + fnameParts[i + 1];
			} else {
				newParamPositions[p] = paramPositions[i];
				newParamPaddedWidth[p] = paramPaddedWidth[i];
				newFnameParts[p + 1] = fnameParts[i + 1];
				p++;
			}
		}
		fnameParts = newFnameParts;
		paramPositions = newParamPositions;
		paramPaddedWidth = newParamPaddedWidth;
		if (log.isTraceEnabled()) {
			log.trace("fnameParts: " + U.sel(fnameParts));
			log.trace("paramPositions: " + U.sel(paramPositions));
			log.trace("paramPaddedWidthL: " + U.sel(paramPaddedWidth));
		}
	}

	/**
	 * Get the file naming pattern as a readable string.
	 */
	@Override
	public String toString() {
		StringBuffer ret = new StringBuffer();

		for (int i = 0; i < fnameParts.length; i++) {
			ret.append(fnameParts[i]);
			if (i < paramPositions.length) {
				// Parameter 0 is shown as '*' and all others as '?', so the text can differ from
				// the pattern the object was built from.
				if (paramPositions[i] == 0)
					ret.append('*'); // Print WCs as *
				else
					ret.append('?');
				if (paramPaddedWidth[i] > 0) {
					ret.append('0');
					ret.append(paramPaddedWidth[i]);
				}
			}
		}
		return ret.toString();
	}

	/**
	 * Depending on the parameters opens and returns the requested 
	 * output printstream.
	 * @param param List of parameters required - for the filename id
	 * @return The printstream
	 */
	public PrintStream getPS(int[] param) throws IOException {
		return new PrintStream(getPSname(param));
	}

	/**
	 * Depending on the parameters give in <code>param</code> compose the output
	 * filename appropriately.
	 * @param param Parameter list of associated data to the file name.
	 * @return The composed filename for parameters in param.
	 */
	String getPSname(int[] param) {
		if (log.isDebugEnabled()) {
			log.debug("getPSname: " + U.sel(param));
		}
		// The parameter array must match the number of wildcards exactly; a pattern with wildcards
		// rejects a null array here as well.
		if (paramPositions.length == 0) {
			if (param != null && param.length > 0) 
				throw new IndexOutOfBoundsException();
		} else 
			if (paramPositions.length != param.length) 
				throw new IndexOutOfBoundsException();

		StringBuffer ret = new StringBuffer();

		for (int i = 0; i < fnameParts.length; i++) {
			ret.append(fnameParts[i]);
			if (i < paramPositions.length) {
				// paramPositions picks which entry of param fills this slot, so the same value can
				// appear in several places of the name.
				String s = String.valueOf(param[paramPositions[i]]);
				if (paramPaddedWidth[i] > 0)
					for (int j = paramPaddedWidth[i]; j > s.length(); j--)
						ret.append('0');
				ret.append(s);
			}
		}
		if (log.isTraceEnabled())
			log.trace("PS name: " + ret.toString());
		return ret.toString(); 
	}
}
