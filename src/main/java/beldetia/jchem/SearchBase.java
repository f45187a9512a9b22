/*
 * Shared command-line handling for structure search tools: subclasses supply a MolSearchOptions
 * object, and setParameters sends each argument either to that object or to a leftover list.
 * Search-type arguments go through handleSearchTypeOption, which also sets the local searchType
 * and dissimilarity threshold. Other "--name:value" arguments are split by splitNV and offered to
 * the options object. Those it rejects with IllegalArgumentException, together with all arguments
 * not starting with "--", are handed to a CLQ, from which the standardizer configuration and the
 * ignore-error flag are read. The help strings hold usage text, and exit either ends the JVM or,
 * when exits are disallowed, turns a nonzero code into an exception.
 */
package beldetia.jchem;

import beldetia.reaction.Standardizer;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.util.CLQ;

import java.io.File;
import java.util.ArrayList;

public abstract class SearchBase implements SearchConstants {

	/**
	 * Platform line separator used to join the help text lines. It is declared before the help
	 * strings because static fields initialize in textual order; declared later, it would still be
	 * null while they are built, and "null" would end up in the text.
	 */
	protected static final String lineSep = System.getProperty("line.separator");

	/**
	 * Usage text for the options that setParameters forwards to MolSearchOptions. Every line,
	 * including the last, ends with lineSep, so more help text can be appended directly.
	 */
	public static final String searchOptionsHelp =
	           "--orderSensitive              Switches on order sensitive search" + lineSep +
	           "--tautomerSearch:d/y/n        Tautomer search mode: d-default, y-on, n-off." + lineSep +
	           "                              When set to d, tautomer search is off," + lineSep +
	           "                              except in case of duplicate search in" + lineSep +
	           "                              a tautomer duplicate database table." + lineSep +
	           "--tdf:y/n                     Use generic tautomers of query and target." + lineSep +
	           "                              Effective only in case of duplicate search." + lineSep +
	           "                              Default is n." + lineSep +
	           "--exactAtomMatching:y/n       Exact atom matching(y) or not(n). Default is n." + lineSep +
	           "                              (Deprecated.)" + lineSep +
	           "--exactQueryAtomMatching:y/n  Exact query atom matching(y) or not(n)." + lineSep +
	           "                              Default is n." + lineSep +
	           "--exactRadicalMatching:y/n    Exact radical matching(y) or not(n)." + lineSep +
	           "                              Default is n. (--radical is preferred instead.)" + lineSep +
	           "--exactIsotopeMatching:y/n    Exact isotope matching(y) or not(n)." + lineSep +
	           "                              Default is n. (--isotope is preferred instead.)" + lineSep +
	           "--exactChargeMatching:y/n     Exact charge matching(y) or not(n)." + lineSep +
	           "                              Default is n. (--charge is preferred instead.)" + lineSep +
	           "--charge:d/e/i                Charge matching mode: d-default," + lineSep +
	           "                              e-exact, i-ignore" + lineSep +
	           "                              --charge:i forces --implicitHMatching:i in case of" + lineSep +
	           "                              duplicate search" + lineSep +
	           "--isotope:d/e/i               Isotope matching mode: d-default," + lineSep +
	           "                              e-exact, i-ignore" + lineSep +
	           "--radical:d/e/i               Radical matching mode: d-default," + lineSep +
	           "                              e-exact, i-ignore" + lineSep +
	           "--valence:d/i                 Valence matching mode: d-default, i-ignore" + lineSep +
		   "--vagueBond:n/1/2/3/4         Vague handling of bond types:" + lineSep +
		   "                               n - off," + lineSep +
		   "                               1 - handling of certain 5-membered ambiguous" + lineSep +
		   "                                   aromatic rings like [C,N]1C=CC=C1 (default)" + lineSep +
		   "                               2 - all single and double ring bonds" + lineSep +
		   "                                   match aromatic" + lineSep +
		   "                               3 - all single and double bonds" + lineSep +
		   "                                   match aromatic " + lineSep +
		   "                               4 - ignore all bond types." + lineSep +
	           "--completeHG:y/n              Sets if only such structures can match on a " + lineSep +
	           "                              homology group that form an entire group. (e.g. " + lineSep +
	           "                              alkyl can't match on a cycloalkyl). default:y" + lineSep +
	           "--chekSpHyb                   Switch on sp hybridization checking." + lineSep +
	           "--mix:d/i                     Handling of com, mix and for brackets: d-default," + lineSep +
	           "                                i-ignore" + lineSep +
	           "--polymer:d/i                 Handling of polymer brackets: d-default," + lineSep +
	           "                                i-ignore" + lineSep +
	           "--endGroupMatching:y/n        Polymer end groups must match: y-yes," + lineSep +
	           "                                n-no (default: yes)" + lineSep +
	           "--transformMonomer:y/n        Polymer in their source based representation" + lineSep +
	           "                              are transformed to structure based : y-yes," + lineSep +
	           "                                n-no (default: yes)" + lineSep +
	           "--phaseShift:y/n              Polymers match the phase shifted variant:" + lineSep +
	           "                              y-yes, n-no (default: yes)" + lineSep +
	           "--copolymerMatching:y/n       Polymers in copolymers can only be matched by" + lineSep +
	           "                              copolymers: y-yes, n-no (default: no)" + lineSep +
	           "--homologyHandling:y/n        Homology pseudo atoms are matching on the " + lineSep +
	           "                              represented group: y-yes, n-no, only on pseudo" + lineSep +
	           "                              (default: yes)" + lineSep +
		   "--doubleBondStereo:N/M/A      Double bond stereo Matching mode:None/Marked/All" + lineSep +
		   "                              Default is M." + lineSep +
		   "--stereoSearchType:s/i/e/d/a    Sets the stereo search type." + lineSep +
		   "                               Possible values:" + lineSep +
		   "                               s - stereo specific searching (default)," + lineSep +
		   "                               i - ignore stereo, " + lineSep +
		   "                               e - exact stereo," + lineSep +
		   "                               d - diastereomer search" + lineSep +
		   "                               a - enantiomer search" + lineSep + 
		   "--stereoModel:l/g/c           Sets the used stereo model (for tetrahedral and " + lineSep +
		   "                              double bond stereo). Possible values:" + lineSep +
		   "                              l - local(default), g - global, c - comprehensive" + lineSep +
		   "--ignoreTetrahedralStereo:y/n Option for ignoring tetrahedral stereo " + lineSep +
		   "                              during searching: y-yes ignore, n-no" + lineSep +
		   "                              (default: no)" + lineSep +
		   "--ignoreDoubleBondStereo:y/n  Option for ignoring double bond stereo " + lineSep +
		   "                              during searching: y-yes ignore, n-no" + lineSep +
		   "                              (default: no)" + lineSep +
		   "--reactionUnpairedMap:All/unpairedOnly   Option for matching unpaired maps in " + lineSep +
		   "                                         reaction search:" + lineSep +
		   "                                   All(default): match to any atom map, " + lineSep +
		   "                                   unPairedOnly: match to unpaired map only. " + lineSep +
            "--HCountMatching:G/E/A        Hydrogen count query property interpretation." + lineSep +
            "      Values:" + lineSep +
            "        G    (greater or equal, mdl behaviour) target atom must have H-s" + lineSep +
            "             greater or equal to query H-s, in excess of explicit H-s. " + lineSep +
            "             H0 means no extra H other than explicitly drawn." + lineSep +
            "        E    (equal, daylight behaviour) target atom must have H-s equal to " + lineSep +
            "             H count number." + lineSep +
            "        A    automatically determine whether G or E should be used, from the" + lineSep +
            "             query source. (smiles and smarts source: E, all other: G)." + lineSep +
            "--implicitHMatching:d/y/n/i   Describes the matching of implicit and " + lineSep +
            "                              explicit hydrogens." + lineSep +
            "      Values:" + lineSep +
            "        d   Default: its value is y in almost every cases." + lineSep +
            "            There is only one exception: its value is n in case of duplicate" + lineSep +
            "            search against a query table in a database." + lineSep +
            "        y   Implicit and explicit hydrogens can match. The sum of implicit" + lineSep +
            "            and explicit hydrogens of the query atom and the sum on the" + lineSep +
            "            matched target atom must equal." + lineSep +
            "        n   Implicit and explicit hydrogens cannot match. The number of" + lineSep +
            "            implicit hydrogens (of the matching atoms) are not checked." + lineSep +
            "        i   Implicit and explicit hydrogens are ignored." + lineSep +
	   "--keepQueryOrder              Does not rearrange the atoms of the query which " + lineSep +
	   "                              is done to achieve best search performance." + lineSep	+	   
           "--markush:n/y                 Disable/enable special handling of" + lineSep +
           "                              Markush targets. Default is n." + lineSep +
           "                              Enabling requires special license. " + lineSep + 
           "--hitIndexType:m/i            For Markush targets returns hits for the " + lineSep +
           "                              original Markush diagram (m - default) or for the" + lineSep +
           "                              inner compiled representation (i)(See --allHits)." + lineSep +
           "--hitOrdering:n/g             Hit ordering type for undefined R-atom" + lineSep +
           "                              atom-group matches." + lineSep +
           "                               Possible values:" + lineSep +
           "                               n - none (default)," + lineSep +
           "                               g - order hits by R-atom matches processed" + lineSep +
           "                                   in the order of R-group numbers:" + lineSep +
           "                                   1. heavy group, 2. H atom, 3. empty group" + lineSep +
           "--optimizeQueries:y/n         Tries to speed up search when query molecule " + lineSep +
           "                              contains special query features (atom lists, " + lineSep +
           "                              bond lists) Default is y." + lineSep + 
           "--distinctFirstAtomMatching:n/y   Disable/enable special findAll algorithm." + lineSep +
           "                              If set, the hits must have different first atoms." + lineSep +
           "                              Default is n." + lineSep +           
           "--attachedDataMatch           Describes whether attached data" + lineSep +
           "                              is compared." + lineSep +
           "      Values:" + lineSep +
           "        i   Default: ignores attached data when checks matching." + lineSep +
           "        g   general: if attached data is present in query, it must be" + lineSep +
           "            present in target as well." + lineSep +
           "        e   exact: existing attached data must match" + lineSep +
           "            both in query and target." + lineSep +
           "--attachedDataMatchPrefixes   Comma separated list of name prefixes" + lineSep +
           "                              (of attached data labels), that will be" + lineSep +
           "                              compared. When not set or set to empty" + lineSep +
           "                              string all attached data is checked. " + lineSep +
           "                              Effective only when attachedDataMatch" + lineSep +
           "                              is not set to 'i'." + lineSep +
		"--timeoutLimit\t\t       The search timeouts reaching this number" + lineSep +
		"\t\t\t       of steps. Setting to -1 means no timeout " + lineSep +
		"\t\t\t       (Default 100000)" + lineSep +
		"--exhaustiveModeLimit         Upon reaching this number of steps, the " + lineSep +
		"\t\t\t       search switches to exhaustive mode from " + lineSep +
		"\t\t\t       fast mode. Setting to -1 means never." + lineSep + 
		"\t\t\t       (Default -1)" + lineSep;        

	/**
	 * Usage text for the two absolute-stereo options; unlike searchOptionsHelp it ends without a
	 * trailing separator.
	 */
	public static final String absoluteStereoHelp =
	       "--queryAbsoluteStereo:y/n     All chiral atoms are absolute(y, default) or" + lineSep +
	       "                              consider chiral flag(n) in case of MDL mol files" + lineSep +
	       "                              w/o enhanced stereo labels." + lineSep +
	       "--targetAbsoluteStereo:y/n    All chiral atoms are absolute(y, default) or" + lineSep +
	       "                              consider chiral flag(n) in case of MDL mol files" + lineSep +
	       "                              w/o enhanced stereo labels.";

    /**
     * Variant of absoluteStereoHelp for tools with a database mode; it adds --DBAbsoluteStereo and
     * notes that the two flags have no effect there.
     */
    public static final String absoluteStereoDBIncludedHelp =
           "--queryAbsoluteStereo:y/n     All chiral atoms are absolute(y, default) or" + lineSep +
           "                              consider chiral flag(n) in case of MDL mol files" + lineSep +
           "                              w/o enhanced stereo labels. Has no effect in" + lineSep +
           "                              database mode." + lineSep +
           "--targetAbsoluteStereo:y/n    All chiral atoms are absolute(y, default) or" + lineSep +
           "                              consider chiral flag(n) in case of MDL mol files" + lineSep +
           "                              w/o enhanced stereo labels. Has no effect in" + lineSep +
           "                              database mode." + lineSep +
           "--DBAbsoluteStereo:T/C/A      In database mode, sets the above two" + lineSep +
           "                              AbsoluteStereo flags." + lineSep +
           "                                T:(default) as set for table in database." + lineSep +
           "                                C: always check chiral flag(false)" + lineSep +
           "                                A: always absolute stereo(true)";

	/**
	 * Built by setParameters only when -S or --standardize is given, otherwise null. It is set to
	 * the "query" group with the removeexplicith task inactive.
	 */
	protected Standardizer queryStandardizer = null;

	/**
	 * Built from the same configuration as queryStandardizer but as a separate instance, set to
	 * the "target" group; null without -S.
	 */
	protected Standardizer targetStandardizer = null;

	/**
	 * True when -g or --ignore-error is among the arguments left for CLQ.
	 */
	protected boolean ignoreError = false;

	/**
	 * Parser over the arguments the options object did not take. It is null until setParameters
	 * runs; afterwards subclasses can query it for further options.
	 */
	protected CLQ clq = null;

	protected ArrayList searchIntOptions = new ArrayList();

	/**
	 * Search type as seen by this class. It starts at 2 and becomes COUNTHITS for "-t:c" and 3 for
	 * "-t:i...". For any other value it is whatever the options object reports after parsing that
	 * value.
	 */
	protected int searchType = 2;

	/**
	 * Stored only in searchType and never passed to MolSearchOptions, which is given type 2 in
	 * that case, so searchType and the options' own type then differ.
	 */
	protected static final int COUNTHITS = 100;

	/**
	 * Default 0.3; replaced only by a number given after "-t:i" and one separator character.
	 */
	protected float dissimilarityThreshold = 0.3f;

	/**
	 * Static, so one setting governs exit for every instance; when false, exit throws instead of
	 * ending the JVM.
	 */
	protected static boolean isExitAllowed = true;

	/**
	 * Set by setParameters whenever an argument starting with "-t" or "--t:" is seen, even if
	 * handleSearchTypeOption changed nothing.
	 */
	protected boolean searchTypeSet = false;

	/**
	 * Supplies the options object that parsing writes into. It is called once in setParameters and
	 * again in each handleSearchTypeOption, so settings build up on one object only if it returns
	 * the same instance every time.
	 */
	protected abstract MolSearchOptions getSearchOptions();

	/**
	 * Parses command-line arguments into the search options and this object's fields, blanking
	 * entries of the caller's array as they are consumed. Throws IllegalArgumentException when -S
	 * has no configuration; other exceptions from setOption or from building a Standardizer
	 * propagate.
	 */
	public void setParameters(String[] args) throws Exception {
		MolSearchOptions mso = getSearchOptions();
		ArrayList argsList = new ArrayList();
		String s;
		for (int i = 0; i < args.length; i++) {
			s = args[i];
			// The search type is checked before the generic "--" branch. "--t:" needs the colon so
			// that options such as --tautomerSearch or --tdf still reach the options object. j is
			// the index of 't': 1 for "-t:s" and 2 for "--t:s".
			if (s.startsWith("-t") || s.startsWith("--t:")) {
				handleSearchTypeOption(s, args, i, s.indexOf('t'));
				searchTypeSet = true;
			} else if (s.startsWith("--")) {
				// Example: "--charge:e" gives name "charge" and value "e", and "--orderSensitive"
				// gives value "".
				String[] nv = splitNV(s);
				try {
					// Blanking the slot marks the argument as consumed. A name the object rejects
					// with IllegalArgumentException is kept instead, so options looked up below
					// through CLQ can still reach it.
					mso.setOption(nv[0], nv[1]);
					args[i] = "";
				} catch (IllegalArgumentException e) {
					argsList.add(s);
				}
			} else {
				// Short options such as -S and -g, and values given as separate arguments, pass
				// through unchanged.
				argsList.add(s);
			}

		}

		// Only kept arguments reach CLQ, so options taken by the options object or by the
		// search-type handler are never seen by it.
		args = new String[argsList.size()];
		argsList.toArray(args);
		clq = new CLQ(args, null);
		
		CLQ.Parameter p = clq.lookup("-S", "--standardize", "", 2, false, false);
		if (p != null) {
			String stconfig = p.getString();
			if (stconfig == null) {
				throw new IllegalArgumentException("error: no standardizer configuration supplied after "
				        + p.getString());
			}
			// The configuration value is first tried as a file path; if no such file exists, the
			// text itself is handed to Standardizer. Two instances are built so that query and
			// target can hold different active groups.
			File file = new File(stconfig);
			if (file.exists()) {
				queryStandardizer = new Standardizer(file);
				targetStandardizer = new Standardizer(file);
			} else {
				queryStandardizer = new Standardizer(stconfig);
				targetStandardizer = new Standardizer(stconfig);	
			}
			// Query standardization leaves out the removeexplicith task, while the target
			// standardizer keeps its task set as configured.
			queryStandardizer.setActiveGroup("query");
			queryStandardizer.setInactiveTasks("removeexplicith");
			targetStandardizer.setActiveGroup("target");
		}
		// Only the presence of -g or --ignore-error matters; any value is ignored.
		ignoreError = (clq.lookup("-g", "--ignore-error", "", 1, false, false) != null);
	}

	/**
	 * Reads the value after 't' in s, where j is the index of that 't'. At least two characters
	 * must follow the 't', so a bare "-t" changes nothing, and a separator other than ':' or '='
	 * is ignored. Example "-t:i:0.5": j is 1, the value is "i:0.5", and substring(5) yields "0.5"
	 * as the threshold. A non-numeric remainder makes new Float throw NumberFormatException.
	 */
	protected void handleSearchTypeOption(String s, String[] args, int i, int j) {

		MolSearchOptions mso = getSearchOptions();

		if (j < s.length() - 2) {
			char c = s.charAt(j + 1);
			if (c == ':' || c == '=') {
				String value = s.substring(j + 2);
				// Only the exact value "c" selects hit counting; the options run a type-2 search
				// while searchType records COUNTHITS.
				if ("c".equals(value)) {
					mso.setSearchType(2);
					searchType = COUNTHITS;
				} else if (value.startsWith("i")) {
					searchType = 3;
					// The threshold text starts two characters after the 'i', skipping one
					// separator; "-t:i" alone keeps the current threshold.
					if (s.length() > j + 4) {
						String num = s.substring(j + 4);
						dissimilarityThreshold = new Float(num).floatValue();
					}
					mso.setSearchType(3);
				} else {
					// Any other value is interpreted by the options object, and searchType is read
					// back from it so that both agree.
					mso.setOption("t", value);
					searchType = mso.getSearchType();
				}

			}
		}
		// Always blanked, whether or not a value was recognized.
		args[i] = "";
	}

	/**
	 * Splits "--name:value" at the first ':' after dropping the leading two characters, so the
	 * value may itself contain ':'. Without ':' the value is empty, so flag options such as
	 * --keepQueryOrder reach setOption with "".
	 */
	private String[] splitNV(String s) {
		int ci = s.indexOf(':');
		String[] rsa = new String[2];
		if(ci == -1) {
			rsa[0] = s.substring(2);
			rsa[1] = "";
		} else {
			rsa[0] = s.substring(2, ci);
			rsa[1] = ci == s.length() ? "" : s.substring(ci + 1);
		}
		return rsa;
	}

	/**
	 * Ends the JVM with exitCode when exits are allowed. Otherwise a zero code returns normally,
	 * and a nonzero code is raised as a RuntimeException carrying it, so the caller regains
	 * control.
	 */
	protected static void exit(int exitCode) {
		if (isExitAllowed) {
			System.exit(exitCode);
		} else {
			if (exitCode != 0) {
				throw new RuntimeException("jcsearch exit:" + exitCode);
			}
		}
	}

}
