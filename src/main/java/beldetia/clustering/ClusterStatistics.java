/*
 * Reads a tab-separated table of clustered objects, counts for each cluster how many rows fall in
 * it and how many of those pass a set of field conditions, and prints a per-cluster table followed
 * by summary ratios and an enrichment factor. main parses the command-line options and the
 * condition string into parallel name, operator and value arrays, fills the instance fields and
 * then calls run. run needs input, output and the condition arrays set first. It locates the
 * cluster and condition columns in the header, tests each data line with checkCond and adds the
 * results to per-cluster Stat counts in statVector.
 */
package beldetia.clustering;

import beldetia.jchem.db.SettingsHandler;
import beldetia.util.CLQ;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class ClusterStatistics {
	private final static String nl = System.getProperty("line.separator");// newline
	private final static String home = System.getProperty("user.home");

	private final static String helptext =
	"ClStat, (C) 1999-2011 Sample Labs Inc."+nl+
	"Variable length Jarvis-Patrick clustering."+nl+
	"Usage:" +nl+
	"  clstat [options]"+nl+
	"" +nl+
	""+
	"Options: "+ nl+
	"  -h  --help                    this help message"+nl+
	"  -i  --input <filepath>        input file"+nl+
	"  -C  --cluster <col>[:<count>] name of columns storing the clusters (indexes)."+nl+
	"                                <count> is the occurence of the column."+nl+
	"  -c \"<f1><OP><value><LOGOP><f2><OP><value>&...\""+nl+
	"                                filtering by the values of fields"+nl+
	"                                <OP> may be: =,<,>,<=,>="+nl+
	"                                <LOGOP> may be: either & or |, but not both"+nl+
	"  -o  --output <filepath>       output file"+nl+
	"  -v  --verbose                 verbose output"+nl+
	"";

	BufferedReader input = null;
	PrintStream output = null;

	String clusterName;
	/**
	 * Which occurrence of clusterName in the header marks the cluster column; main sets it to 1
	 * unless -C gives col:count.
	 */
	int clusterOcc;
	/**
	 * condNames, condOPs and condValues are parallel arrays where entry i describes one condition,
	 * e.g. "pIC50>=6" becomes name "pIC50", GREATER_OR_EQUAL and value "6".
	 */
	String[] condNames = null;
	/**
	 * Operator codes are ordered so their sign matches the comparison direction; checkCond returns
	 * false for any other code.
	 */
	private final static int LESS = -2;
	private final static int LESS_OR_EQUAL = -1;
	private final static int EQUAL = 0;
	private final static int GREATER_OR_EQUAL = 1;
	private final static int GREATER = 2;
	int[] condOPs = null;
	String[] condValues = null;
	/**
	 * Either '&' (all conditions must hold) or '|' (at least one must); main never lets a
	 * condition string mix them.
	 */
	char condSeparator;

	/**
	 * Per-cluster tally: countAll counts every data row in the cluster, countTrue only the rows
	 * whose conditions passed.
	 */
	class Stat {
		public Stat() {

		}

		int countAll = 0;
		int countTrue = 0;
	}

	/**
	 * Grows on demand; element i holds the Stat of cluster i+1 and stays null for cluster numbers
	 * never seen.
	 */
	Vector statVector = new Vector(100); //index is identical with the cluster index.
	public void run() throws IOException {
		int index = 0;
		int objectCounter = 0; //the number of objects processsed so far
		int[] condIdxs = new int[condNames.length];
		for (int i = 0; i < condIdxs.length; i++) {
			condIdxs[i] = -1;
		}
		int clusterIdx = -1;
		String line = null;
		int headerCounter = 0; //The number of columns in which clusterName is found
		// Empty lines end the input only once the cluster column is known; before that they are
		// read as header lines.
		while ((line = input.readLine()) != null &&
				(!line.trim().equals("") || (clusterIdx<0))) { //read while nonempty
			StringTokenizer st = new StringTokenizer(line, "\t");
			int tokenIdx = 0;
			// A line is a header while the cluster column is still unresolved, or, when no cluster
			// column is requested, only the first line.
			if ((clusterName != null && clusterIdx < 0) ||
				 (clusterName == null && index == 0)) {
				//header line
				if (condIdxs != null) {
					for (int i = 0; i < condIdxs.length; i++) {
						condIdxs[i] = -1;
					}
				}
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					// On repeated names the last matching column of the line wins, and
					// headerCounter keeps counting across header lines.
					if (clusterName != null && token.equals(clusterName)) {
						clusterIdx = tokenIdx;
						headerCounter++;
					}
					if (condNames != null) {
						for (int j = 0; j < condNames.length; j++) {
							if (token.equals(condNames[j])) {
								condIdxs[j] = tokenIdx;
							}
						}
					}
					tokenIdx ++;
				}
				// Example: with -C cl:2 and one "cl" in the first header, headerCounter is 1, so
				// the column is discarded and the next line is scanned as a header too; a second
				// "cl" there sets the column.
				if (headerCounter < clusterOcc) { //not enough columns to store the cluster info
					clusterIdx = -1; //read the next row
				}
			} else {
				//data line
				boolean condOK;
				// Starting true for AND and false for OR means each condition can only move the
				// result away from its neutral value.
				condOK = condSeparator == '&';
				boolean found = false;
				int cluster = -1;
				int tabIndex = -1;
				// Cutting fields with indexOf keeps empty fields between adjacent tabs counted in
				// tokenIdx, which StringTokenizer would skip.
				do {
					int nextTabIndex = line.indexOf("\t",tabIndex + 1);
					if (nextTabIndex < 0) {
						nextTabIndex = line.length();
					}
					String token = line.substring(tabIndex + 1, nextTabIndex);
					// The loop stops once the result is decided: for AND at the first failing
					// condition, for OR at the first passing one.
					for (int i = 0; i < condOPs.length
						 && (condSeparator == '&' ? condOK : !condOK); i++) {
						if (tokenIdx == condIdxs[i]) {
							if (condSeparator == '&') { //AND
								if (!checkCond(token, condOPs[i],
											   condValues[i])) {
									condOK = false;
								}
							} else { //OR
								if (checkCond(token, condOPs[i],
											  condValues[i])) {
									condOK = true;
								}
							}
						}
					}
					if (clusterName != null && tokenIdx == clusterIdx) {
						// Cluster numbers are 1-based; a non-numeric value throws
						// NumberFormatException, which main reports before exiting with status 1.
						cluster = Integer.parseInt(token);
					}
					tokenIdx ++;
					tabIndex = nextTabIndex;
				} while (tabIndex < line.length());

				// Example: cluster 5 arriving when the size is 3 grows the vector to 5 with null
				// slots, and its Stat goes in slot 4.
				if (statVector.size() < cluster) {
					statVector.setSize(cluster);
				}
				Stat stat = (Stat) statVector.elementAt(cluster - 1);
				if (stat == null) {
					stat = new Stat();
					statVector.setElementAt(stat, cluster - 1);
				}
				stat.countAll++;
				if (condOK) {
					stat.countTrue++;
				}
				objectCounter ++;
			}
			index++;
		}
		// Reached when input ran out before any header line gave enough occurrences of the cluster
		// column.
		if (clusterName != null && clusterIdx < 0) { //nothing found
			throw new IOException("Column " + clusterName + " not found.");
		}
		int activeClusters = 0;
		int allObjectsInActiveClusters = 0;
		int activeObjects = 0;
		output.println(clusterName + "\t" + "all\tactives");
		// Every cluster number up to the largest seen gets a row, with unseen ones printing 0 for
		// both counts; a cluster is active when at least one of its rows passed.
		for (int i = 0; i < statVector.size(); i++) {
			Stat stat = (Stat) statVector.elementAt(i);
			output.println((i + 1) + "\t" + (stat == null ? 0 : stat.countAll) + "\t" +
						   (stat == null ? 0 : stat.countTrue));
			if (stat != null && stat.countTrue > 0) {
				activeClusters ++;
				allObjectsInActiveClusters += stat.countAll;
				activeObjects += stat.countTrue;
			}
		}
		int allObjects = objectCounter;
		// Float division, so empty input or no active clusters yields NaN or Infinity rather than
		// an exception.
		float propActives = (float) activeObjects / allObjects;
		int allClusters = statVector.size();
		float propActiveClusters = (float) activeClusters / allClusters;
		float propActivesInActiveClusters = (float) activeObjects /
											 allObjectsInActiveClusters;

		output.println();
		output.println("STATISTICS");
		output.println();
		output.println("All objects = " + allObjects);
		output.println("Active objects = " + activeObjects);
		output.println("Proportion of actives = " + propActives);
		output.println("All clusters = " + allClusters);
		output.println("Active clusters = " + activeClusters);
		output.println("Proportion of active clusters = " + propActiveClusters);
		output.println("All objects in active clusters = " +
					   allObjectsInActiveClusters);
		output.println("Proportion of actives in active clusters = " +
					   propActivesInActiveClusters);
		// Example: 100 objects, 10 actives and 20 objects in active clusters give 0.5 / 0.1 = 5.
		output.println("Enrichment factor = " +
					   propActivesInActiveClusters / propActives);
	}

	/**
	 * Compares numerically when both strings parse as floats, so "10" > "9"; if either fails to
	 * parse it falls back to lexicographic String.compareTo, where "10" < "9".
	 */
	private boolean checkCond(String a, int OP, String b) {
		//compare a and b by operator OP. First look for numeric format, then look for String
		try {
			float fa = Float.parseFloat(a);
			float fb = Float.parseFloat(b);
			switch (OP) {
			case LESS:
				return fa < fb;
			case LESS_OR_EQUAL:
				return fa <= fb;
			case EQUAL:
				return fa == fb;
			case GREATER_OR_EQUAL:
				return fa >= fb;
			case GREATER:
				return fa > fb;
			default:
				return false;
			}
		} catch (Throwable t) {
			int res = a.compareTo(b);
			switch (OP) {
			case LESS:
				return res < 0;
			case LESS_OR_EQUAL:
				return res <= 0;
			case EQUAL:
				return res == 0;
			case GREATER_OR_EQUAL:
				return res >= 0;
			case GREATER:
				return res > 0;
			default:
				return false;
			}
		}

	}

	public static void main(String[] args) {
		Properties p = new Properties();
		CLQ clq = new CLQ(args, p);
		CLQ.Parameter verbose = null;
		SettingsHandler settingsHandler = null;

		// A settings failure is ignored and leaves p as the Properties created above.
		try {
			settingsHandler = new SettingsHandler();
			p = settingsHandler.getSettings();
		} catch (Exception exc) {
		}

		try {
			if (clq.lookup("-h", "--help", "", 1, false, false) != null) {
				System.out.println(helptext);
				return;
			}
			verbose = clq.lookup("-v", "--verbose", "", 1, false, false);
			CLQ.Parameter inputfile = clq.lookup("-i", "--input", "",2, false, false);
			InputStream is;
			if (inputfile == null) {
				is = System.in;
			} else {
				is = new FileInputStream(inputfile.getString());
			}
			BufferedReader input = new BufferedReader(new InputStreamReader(is));

			CLQ.Parameter outputfile = clq.lookup("-o", "--output", "",2, false, false);
			PrintStream output;
			if (outputfile == null) {
				output = System.out;
			} else {
				output = new PrintStream(new FileOutputStream(
						outputfile.getString()));
			}

			CLQ.Parameter cond = clq.lookup("-c", "--condition", "", 2, true, false);
			String fullCondString = cond.getString();
			//separate field names and operators and their values
			if (fullCondString.indexOf("&") >= 0 && fullCondString.indexOf("|") >= 0) {
				throw new Exception ("'&' and '|' at the same time is not supported.");
			}
			// A single condition with neither sign gets '|', which gives the same result as '&'
			// for one condition.
			char condSeparator = fullCondString.indexOf("&") >= 0 ? '&' : '|';
			StringTokenizer stCond = new StringTokenizer(fullCondString, "&|");
			int condCount = stCond.countTokens();
			String[] condNames = new String[condCount];
			int[] condOPs = new int[condCount];
			String[] condValues = new String[condCount];
			for (int condIndex = 0; condIndex < condCount; condIndex++) {
				String condString = stCond.nextToken();
				String OPString = null;
				// Two-character operators are tested before "=", ">" and "<", which they contain;
				// the "> 0" test also requires a non-empty field name before the operator.
				if (condString.indexOf(">=") > 0) {
					condOPs[condIndex] = GREATER_OR_EQUAL;
					OPString = ">=";
				} else if (condString.indexOf("<=") > 0) {
					condOPs[condIndex] = LESS_OR_EQUAL;
					OPString = "<=";
				} else if (condString.indexOf("=") > 0) {
					condOPs[condIndex] = EQUAL;
					OPString = "=";
				} else if (condString.indexOf(">") > 0) {
					condOPs[condIndex] = GREATER;
					OPString = ">";
				} else if (condString.indexOf("<") > 0) {
					condOPs[condIndex] = LESS;
					OPString = "<";
				} else {
					System.err.println("Unknown operator in " + condString);
					System.exit(1);
				}
				try {
					int index =condString.indexOf(OPString);
					// The value is everything after the first occurrence of the operator, e.g.
					// "name=a=b" gives value "a=b".
					condNames[condIndex] = condString.substring(0, index);
					condValues[condIndex] = condString.substring(index + OPString.length());
				} catch (Throwable t) {
					System.err.println("Error in condition: " + condString);
				}
			}

			CLQ.Parameter clusterName = clq.lookup("-C", "--cluster", "", 2,	true, false);

			ClusterStatistics gs = new ClusterStatistics();
			gs.input = input;
			gs.output = output;
			gs.condSeparator = condSeparator;
			gs.condNames = condNames;
			gs.condOPs = condOPs;
			gs.condValues = condValues;
			gs.clusterName = clusterName == null ? null : clusterName.getString();
			gs.clusterOcc = 1;

			// A "col:count" value splits into the column name and the occurrence count; a
			// non-numeric count aborts with an error.
			if (clusterName != null && gs.clusterName.indexOf(":") > 0) {
				StringTokenizer st = new StringTokenizer(gs.clusterName, ":");
				st.countTokens();
				gs.clusterName = st.nextToken();
				try {
					gs.clusterOcc = Integer.parseInt(st.nextToken());
				} catch (Throwable t) {
					throw new Exception("The id column parameter is invalid.");
				}
			}

			gs.run();
		} catch (Throwable thr) {
			if (thr.getMessage() != null) {
				System.err.println("Error: "	+ thr.getMessage());
				if (verbose != null) {
					thr.printStackTrace();
				}
			} else {
				System.err.println("Unknown error");
				thr.printStackTrace();
			}
			System.exit(1);
		}
	}
}
