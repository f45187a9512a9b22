/*
 * Builds per-fragment activity statistics from a fragment SMILES listing and writes them as a
 * ranked table. analyze runs read, stat and write in that order. read turns lines into
 * FragmentRecords. stat sorts them so records with the same SMILES and uid sit together, folds
 * each group into one StatisticsRecord that counts hits per activity category, and keeps and
 * scores the ones that pass the filters. write then prints them with the best score first.
 * Categories, weights, exponent, order and filters are instance fields that StatisticsRecord reads
 * through its outer instance, so every setter must be called before analyze.
 */
package beldetia.fragmenter;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.CLQ;
import beldetia.util.MolHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

public class FragmentStatistics {

	/**
	 * One parsed input line. Sorting by id, which joins the SMILES and uid, puts records of the
	 * same fragment next to each other, and stat's grouping relies on that.
	 */
	static class FragmentRecord implements Comparable {

		String smiles = null;
		String uid = null;
		String labels = null;
		String value = null;

		String id = null;

		FragmentRecord(String smiles, String uid, String labels, String value) {
			this.smiles = smiles;
			this.uid = uid;
			this.labels = labels;
			this.value = value;
			id = smiles + " " + uid;
		}

		public int compareTo(Object o) {
			return id.compareTo(((FragmentRecord)o).id);
		}
	}


	/**
	 * Aggregated counts for one distinct fragment. As an inner class it reads categories, order,
	 * weights and x from the enclosing instance.
	 */
	class StatisticsRecord implements Comparable {

		String smiles = null;
		String labels = null;
		/**
		 * counts[t] is the number of input records of this fragment that fall in category t.
		 * Without categories there is one slot, holding the plain occurrence count.
		 */
		int counts [] = null;
		int atomcount = 0;
		double score = 0.0;

		StatisticsRecord(String smiles, String labels, int atomcount) {
			this.smiles = smiles;
			this.labels = labels;
			counts = categories != null ? new int [categories.length] : new int [1];
			this.atomcount = atomcount;
		}

		/**
		 * Computes the weighted count sum and multiplies it by atomcount raised to x. Weights are
		 * kept ascending, so the most active category always meets the largest weight: in
		 * DESCENDING order counts[t] pairs with weights[t], and in ASCENDING order counts[0] pairs
		 * with weights[n]. Example with weights {-1, 0, 1}, DESCENDING, counts {2, 0, 3},
		 * atomcount 10 and x 1: 1*3 + 0*0 - 1*2 = 1, then 1 * 10 = 10.
		 */
		public void calcScore() {
			score = 0.0;
			int n = counts.length - 1;
			for(int i=0; i < counts.length; i++) {
				int t = order == DESCENDING ? n - i : i;
				score += weights[n-i] * counts[t];
			}
			// An exponent within 0.001 of zero means atomcount^0, so the sum is kept as it is.
			if(x > -0.001 && x < 0.001) {
				return;
			}
			// A general power is computed as exp(x * ln(atomcount)); an exponent within 0.001 of
			// one takes the exact multiply below instead.
			if(x < 0.999 || x > 1.001) {
				score *= Math.exp(x * Math.log(atomcount));
			}
			else {
				score *= atomcount;
			}
		}

		/**
		 * A higher score compares as smaller, so sorting puts the best fragments first; equal
		 * scores compare as 0.
		 */
		public int compareTo(Object o) {
			double d = score - ((StatisticsRecord)o).score;
			return d > 0 ? -1 : (d < 0 ? 1 : 0);
		}

	}


	private static final String lineSep = System.getProperty("line.separator");

	private static final String helptext = lineSep +
		"FragmentStatistics, (C) 1999-2011 Sample Labs Inc." + lineSep +
		"Creates statistics from fragment CXSMILES file." + lineSep +
		"Statistical category measure and fragment count are read from two SMILES fields" + lineSep +
		"written by Fragmenter when run with the -s, --statistics option." + lineSep +
		"Usage:" + lineSep +
		"  fragstat [options] [input file]" + lineSep +
		lineSep +
		"Options: " + lineSep +
		"  -h, --help                      this help message" + lineSep +
		"  -s, --help-scoring              help on fragment scoring" + lineSep +
		"  -c, --cutoffs <cutoffs>         category classes with continuous range" + lineSep +
		"                                  cutoffs: a list of cutoff values" + lineSep +
		"                                  defining activity intervals" + lineSep +
		"                                  (e.g. \"0.5 2.3 5.3\")" + lineSep +
		"  -r, --range <range>             category classes with discrete range" + lineSep +
		"                                  range: a list of all possible values" + lineSep +
		"                                  in ascending activity order" + lineSep +
		"                                  (e.g. \"0 1 2 3\")" + lineSep +
		"  -t, --order-type <order>        category activity order" + lineSep +
		"                                  a: ascending  (the smaller the more active)" + lineSep +
		"                                  d: descending (the bigger the more active)" + lineSep +
		"                                  (default: d)" + lineSep +
		"  -p, --attachment-point <N|S|A>  fragment attachment points:" + lineSep +
		"                                  N:  no marker atoms" + lineSep +
		"                                  S:  denoted by any-atom (star) markers" + lineSep +
		"                                  A:  denoted by Al and Ar atom markers" + lineSep +
		"                                      (Al: aliphatic, Ar: aromatic)" + lineSep +
		"                                  (default: N)" + lineSep +
		"  -a, --all-fragments             display all fragments in output" + lineSep +
		"                                  (default: only actives in highest category)" + lineSep +
		"  -m, --min-atom-count            minimum number of heavy atoms" + lineSep +
		"                                  required in a fragment" + lineSep +
		"                                  (default: 0 - no restriction)" + lineSep +
		"  -e, --default-activity <value>  default activity value set for fragments" + lineSep +
		"                                  with no activity value" + lineSep +
		"                                  (default: skip these fragments)" + lineSep +
		"  -d, --display-header            display table header in output" + lineSep +
		"                                  (otherwise displays only cxsmiles)" + lineSep +
		"  -o, --output <filepath>         output file path (default: stdout)" + lineSep +
		lineSep +
		"Examples:" + lineSep +
		"  fragstat -c \"4.7 6.8\" -t a -a -o stat.txt fragments.cxsmiles" + lineSep +
		"  fragstat -r \"C1 C2 C3\" -d -o stat.txt fragments.cxsmiles" + lineSep;

	private static final String helpscoring = lineSep +
		"Fragment scoring:" + lineSep +
		lineSep +
		"  Fragments are sorted by the following scoring function:" + lineSep +
		"  ac^x*(w1*c1 + w2*c2 + ... + wN*cN)" + lineSep +
		"  where:" + lineSep +
		"  ac is the heavy atom count," + lineSep +
		"  w1, w2, ..., wN are the category weights in descending order," + lineSep +
		"                  (see the -w, --weight parameter below)" + lineSep +
		"  c1, c2, ..., cN are the fragment counts in each category," + lineSep +
		"                  in descending activity order" + lineSep +
		"  x is an exponent (see the -x, --exponent parameter below)" + lineSep +
		lineSep +
		"Scoring Options:" + lineSep +
		lineSep +
		"  -w, --weights <weights>     a list of all category weights" + lineSep +
		"                              (default: from +1 to -1, equidistant, e.g." + lineSep +
		"                              \"1 -1\" for two, \"1 0 -1\" for three categories)" + lineSep +
		"  -x, --exponent <x>          the exponent of the atom count" + lineSep +
		"                              in the scoring function (see above)" + lineSep +
		"                              (default: 1)" + lineSep +
		lineSep +
		"Example:" + lineSep +
		"  fragstat -c \"4.7 6.8\" -w \"1 -0.5 -1.8\" -x 1.3 -o stat.txt fragments.cxsmiles" + lineSep;


	/**
	 * With DESCENDING the last category index is the most active, with ASCENDING the first; stat,
	 * calcScore and write all take their index direction from this.
	 */
	public static final int ASCENDING = 0;
	public static final int DESCENDING = 1;

	/**
	 * Sorted cutoffs for continuous ranges; null otherwise, which makes stat match values by exact
	 * string.
	 */
	private double cutoffs [] = null;
	private String categories [] = null;
	private int minAtomCount = 0;
	/**
	 * Used when a record has no value or the value "-"; if null, such records are not counted.
	 */
	private String defaultActivity = null;

	/**
	 * One weight per category, always in ascending order, or {1.0} without categories.
	 */
	private double weights [] = null;
	private double x = 1.0;

	private int order = DESCENDING;
	/**
	 * 0 means no markers, 1 any-atom markers, 2 Al/Ar markers, as mapped from -p in main.
	 */
	private int attachmentPointType = 0;
	private boolean all = false;
	private boolean header = false;



	public FragmentStatistics() {
		setDefaultWeights();
	}

	/**
	 * Builds n+1 interval labels from a sorted copy of n cutoffs, so the caller's order does not
	 * matter. For {6.8, 4.7} the labels are "<4.7", "[4.7, 6.8)" and ">=6.8". At least one cutoff
	 * is needed, because the first and last labels read cutoffs[0] and cutoffs[n-1].
	 */
	public FragmentStatistics(double cutoffs []) {
		int n = cutoffs.length;
		this.cutoffs = new double [n];
		System.arraycopy(cutoffs, 0, this.cutoffs, 0, n);
		Arrays.sort(this.cutoffs);
		categories = new String [n+1];
		categories[0] = "<" + this.cutoffs[0];
		for(int i=1; i < n; i++) {
			categories[i] = "[" + this.cutoffs[i-1] + ", " + this.cutoffs[i] + ")";
		}
		categories[n] = ">=" + this.cutoffs[n-1];
		setDefaultWeights();
	}

	public FragmentStatistics(String range []) {
		this.categories = new String [range.length];
		System.arraycopy(range, 0, this.categories, 0, range.length);
		setDefaultWeights();
	}

	/**
	 * Spreads weights evenly from -1 at index 0 to +1 at the last index. For four categories n = 3
	 * and d = 2/3, giving -1, -1/3, 1/3 and 1. The last weight is set directly, so rounding from
	 * repeated additions cannot shift it. Zero or one category gives the single weight 1.0.
	 */
	private void setDefaultWeights() {
		if(categories == null || categories.length == 1) {
			weights = new double [] {1.0};
			return;
		}
		int n = categories.length - 1;	// number of intervals
		double d = 2.0 / n;
		weights = new double [categories.length];
		weights[0] = -1.0;
		for(int i=1; i < n; i++) {
			weights[i] = weights[i-1] + d;
		}
		weights[n] = 1.0;
	}

	/**
	 * Needs categories and exactly one weight per category. The copy is sorted ascending, so the
	 * smallest weight always goes to the least active category, whatever order the caller uses.
	 */
	public void setScoringWeights(double weights []) {
		if(categories == null) {
			throw new IllegalArgumentException("Weights are only valid with categories - no categories have been sepcified");
		}
		if(weights.length != categories.length) {
			throw new IllegalArgumentException("The number of weights (" + weights.length + ") should equal to the number of categories (" + categories.length + ").");
		}
		this.weights = new double [weights.length];
		System.arraycopy(weights, 0, this.weights, 0, weights.length);
		Arrays.sort(this.weights);
	}

	public void setScoringExponent(double x) {
		this.x = x;
	}

	public void setMinAtomCount(int minAtomCount) {
		this.minAtomCount = minAtomCount;
	}


	public void setAttachmentPointType(int attachmentPointType) {
		this.attachmentPointType = attachmentPointType;
	}

	public void setDefaultActivity(String defaultActivity) {
		this.defaultActivity = defaultActivity;
	}

	public void setDefaultActivity(double defaultActivityValue) {
		this.defaultActivity = String.valueOf(defaultActivityValue);
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setAllFragments(boolean all) {
		this.all = all;
	}

	public void setHeader(boolean header) {
		this.header = header;
	}


	/**
	 * read closes the input stream, and write closes the output unless it is System.out.
	 */
	public void analyze(InputStream in, OutputStream out) throws IOException, MolFormatException {
		FragmentRecord fragments [] = read(in);
		StatisticsRecord statistics [] = stat(fragments);
		write(statistics, out);
	}


	/**
	 * Tokens are separated by whitespace: SMILES, atom labels, then an optional uid and value.
	 * With categories, three tokens make the third the value and leave uid empty, while four or
	 * more make the third the uid and the fourth the value. Without categories a third token is
	 * the uid and no value is read. Lines with fewer than two tokens are reported on stderr with
	 * their line number and skipped.
	 */
	private FragmentRecord [] read(InputStream in) throws IOException {
		LineNumberReader reader = new LineNumberReader(new BufferedReader(new InputStreamReader(in)));
		ArrayList list = new ArrayList();
		String line = null;
		while((line = reader.readLine()) != null) {
			if(line.startsWith("#CxSMILES")) {
				continue;
			}
			StringTokenizer st = new StringTokenizer(line, " \t");
			int n = st.countTokens();
			if(st.countTokens() < 2) {
				System.err.println("Error in line (missing field): " + reader.getLineNumber());
				continue;
			}
			String smiles = st.nextToken();
			String labels = st.nextToken();
			String uid = "";
			if(n > 3 || (n == 3 && categories == null)) {
				uid = st.nextToken();	// can be missing or can be extra info
			}
			String value = null;
			if(categories != null && st.hasMoreTokens()) {
				value = st.nextToken();
			}
			list.add(new FragmentRecord(smiles, uid, labels, value));
		}
		reader.close();
		FragmentRecord fragments [] = new FragmentRecord [list.size()];
		list.toArray(fragments);
		return fragments;
	}


	/**
	 * Groups the sorted records by id, so the same SMILES with different uids stays in separate
	 * rows. At each new id the previous record goes to store, and the SMILES is parsed for its
	 * heavy atom count. For a fragment below minAtomCount, id and sr are reset, so each later
	 * record of it is checked and skipped in the same way. The result is sorted best score first.
	 */
	private StatisticsRecord [] stat(FragmentRecord fragments []) throws MolFormatException {
		Arrays.sort(fragments);

		ArrayList list = new ArrayList();
		String id = null;
		StatisticsRecord sr = null;
		// m is the most active category index: the last one in DESCENDING order, otherwise 0, and
		// also 0 without categories.
		int m = categories != null && order == DESCENDING ? categories.length - 1 : 0;

		for(int i=0; i < fragments.length; i++) {
			if(id == null || !id.equals(fragments[i].id)) {
				store(sr, m, list);

				id = fragments[i].id;
				Molecule mol = new MolHandler(fragments[i].smiles).getMolecule();

				int ac = getHeavyAtomCount(mol);
				if(ac < minAtomCount) {
					id = null;
					sr = null;
					continue;
				}

				sr = new StatisticsRecord(fragments[i].smiles, fragments[i].labels, ac);
			}

			if(categories != null) {
				String value = fragments[i].value;
				// If defaultActivity is also null, the record raises no count, and store drops a
				// fragment that got no relevant count.
				if(value == null || value.trim().equals("-")) {
					value = defaultActivity;
				}
				if(value == null) {
					continue;
				}
				if(cutoffs == null) {	// define category by exact match
					// A value matching no category label is not counted.
					for(int t=0; t < categories.length; t++) {
						if(categories[t].equals(value)) {
							sr.counts[t]++;
							break;
						}
					}
					continue;
				}
				// Takes the first cutoff greater than the value; a value past all cutoffs goes to
				// the last category. With {4.7, 6.8}, 4.0 gives 0, 4.7 gives 1 because lower
				// bounds are inclusive, and 7.0 gives 2. Values that do not parse as numbers are
				// ignored.
				try {
					double x = Double.parseDouble(value);
					int t = 0;
					for(; t < cutoffs.length; t++) {
						if(x < cutoffs[t]) {
							break;
						}
					}
					sr.counts[t]++;
				}
				catch(NumberFormatException e) {
				}
			}
			else {
				sr.counts[0]++;
			}
		}
		// The loop stores a group only when the next id starts, so the last group is stored here.
		store(sr, m, list);
		StatisticsRecord [] statistics = new StatisticsRecord [list.size()];
		list.toArray(statistics);
		Arrays.sort(statistics);
		return statistics;
	}


	/**
	 * Counts atoms minus explicit hydrogens, then removes marker atoms when a marker type is set,
	 * so markers count toward neither minAtomCount nor the score.
	 */
	private int getHeavyAtomCount(Molecule mol) {
		int ac = mol.getAtomCount() - mol.getExplicitHcount();
		if(attachmentPointType == 0) {
			return ac;
		}
		for(int i=mol.getAtomCount()-1; i >= 0; i--) {
			MolAtom a = mol.getAtom(i);
			if(isAttachmentAtom(a)) {
				ac--;
			}
		}
		return ac;
	}

	/**
	 * Marker atoms are recognised by atomic number: Al (13) or Ar (18) for type 2, and the
	 * any-atom marker for type 1.
	 */
	private boolean isAttachmentAtom(MolAtom atom) {

		int atno = atom.getAtno();

		if(attachmentPointType == 2) {		// alkyl/aryl attachments
			return atno == 13 || atno == 18;
		}
		if(attachmentPointType == 1) {		// generic attachments (any-atom marker)
			return atno == 131;
		}
		return false;
	}


	/**
	 * Keeps a record only if its relevant count is positive: the total over all categories when
	 * all is set, otherwise counts[m]. The score is computed here, once the counts are final.
	 */
	private void store(StatisticsRecord sr, int m, ArrayList list) {
		if(sr != null) {
			int count = 0;
			if(all) {
				for(int j=0; j < sr.counts.length; j++) {
					count += sr.counts[j];
				}
			}
			else {
				count = sr.counts[m];
			}
			if(count > 0) {
				sr.calcScore();
				list.add(sr);
			}
		}
	}


	/**
	 * Category columns run from most to least active, in the same index direction as calcScore.
	 * Scores show at most two fraction digits and no grouping separators.
	 */
	private void write(StatisticsRecord statistics [], OutputStream out) throws IOException {
		Writer writer = new BufferedWriter(new OutputStreamWriter(out));
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setGroupingUsed(false);

		if(header) {	// write header
			if(categories != null) {
				writer.write("SMILES AtomLabels\tAtomCount");
				int n = categories.length - 1;
				for(int i=0; i < categories.length; i++) {
					int t = order == DESCENDING ? n - i : i;
					writer.write("\t" + categories[t]);
				}
				writer.write("\tScore");
			}
			else {
				writer.write("SMILES AtomLabels\tAtomCount\tFragmentCount\tScore");
			}
			writer.write(lineSep);
		}

		for(int i=0; i < statistics.length; i++) {
			writer.write(statistics[i].smiles);
			writer.write(" " + statistics[i].labels);
			writer.write("\t" + statistics[i].atomcount);
			if(categories != null) {
				int n = categories.length - 1;
				for(int j=0; j < categories.length; j++) {
					int t = order == DESCENDING ? n - j : j;
					writer.write("\t" + statistics[i].counts[t]);
				}
			}
			else {
				writer.write("\t" + statistics[i].counts[0]);
			}
			writer.write("\t" + df.format(statistics[i].score));
			writer.write(lineSep);
		}
		writer.flush();
		// System.out is only flushed, not closed, so the program can still print to it.
		if(out != System.out) {
			writer.close();
		}
	}


	/**
	 * Help options print and return before anything else is parsed. The categories chosen here fix
	 * the constructor, and the other settings follow.
	 */
	public static void main(String [] args) throws Exception {
		CLQ clq = new CLQ(args, null);

		 if(clq.lookup("-h", "--help", "", 1, false, false) != null) {
			 System.out.println(helptext);
			 return;
		 }
		 if(clq.lookup("-s", "--help-scoring", "", 1, false, false) != null) {
			 System.out.println(helpscoring);
			 return;
		 }

		 CLQ.Parameter p;
		 p = clq.lookup("-c", "--cutoffs", "", 2, false, false);
		 String cutoffs = p != null ? p.getString() : null;
		 p = clq.lookup("-r", "--range", "", 2, false, false);
		 String range = p != null ? p.getString() : null;
		 p = clq.lookup("-w", "--weights", "", 2, false, false);
		 String weights = p != null ? p.getString() : null;
		 p = clq.lookup("-x", "--exponent", "", 2, false, false);
		 // NaN marks a missing exponent, so the default of 1 is kept.
		 double x =  p != null ? Double.parseDouble(p.getString()) : Double.NaN;


		 if(cutoffs != null && range != null) {
			 System.out.println("Parameters -c, --cutoffs and -r, --range are mutually exclusive.");
			 return;
		 }

		p = clq.lookup("-p", "--attachment-point", "", 2, false, false);
		// Only the first letter counts, in any case; anything but S or A means no markers.
		String attach = p != null ? p.getString().toUpperCase() : "N";
		int attachmentPointType = 0;
		if(attach.startsWith("S")) {			// generic attachments
			attachmentPointType = 1;
		}
		else if(attach.startsWith("A")) {		// alkyl/aryl attachments
			attachmentPointType = 2;
		}


		int order = DESCENDING;
		p = clq.lookup("-t", "--order-type", "", 2, false, false);
		String str = p != null ? p.getString() : null;
		if(str != null) {
			if(str.toLowerCase().startsWith("a")) {
				order = ASCENDING;
			}
			else if(str.toLowerCase().startsWith("d")) {
				order = DESCENDING;
			}
			else {
				System.out.println("Invalid order type: " + str + " valid types are 'a' and 'd'.");
				return;
			}
		}


		 p = clq.lookup("-m", "--min-atom-count", "", 2, false, false);
		 int minAtomCount =  p != null ? p.getInt() : 0;
		 p = clq.lookup("-e", "--default-activity", "", 2, false, false);
		 String defact = p != null ? p.getString() : null;


		 CLQ.Parameter pAll = clq.lookup("-a", "--all-fragments", "", 1, false, false);
		 CLQ.Parameter pHeader = clq.lookup("-d", "--display-header", "", 1, false, false);
		 CLQ.Parameter pOutput = clq.lookup("-o", "--output", "", 2, false, false);

		 // An argument left over after the lookups names the input file; without one, stdin is
		 // read.
		 String instr = clq.notUsed();
		 InputStream in = instr != null ? new FileInputStream(instr) : System.in;


		 FragmentStatistics fs = null;
		 if(cutoffs != null) {
			 StringTokenizer st = new StringTokenizer(cutoffs, " \t");
			 double values [] = new double [st.countTokens()];
			 for(int i=0; i < values.length; i++) {
				 values[i] = Double.parseDouble(st.nextToken());
			 }
			 fs = new FragmentStatistics(values);
		 }
		 else if(range != null) {
			 StringTokenizer st = new StringTokenizer(range, " \t");
			 String values [] = new String [st.countTokens()];
			 for(int i=0; i < values.length; i++) {
				 values[i] = st.nextToken();
			 }
			 fs = new FragmentStatistics(values);
		 }
		 else {
			 fs = new FragmentStatistics();
		 }

		 // Weights are applied after construction because setScoringWeights checks them against
		 // the categories built there; without -c or -r it throws.
		 if(weights != null) {
			 StringTokenizer st = new StringTokenizer(weights, " \t");
			 double values [] = new double [st.countTokens()];
			 for(int i=0; i < values.length; i++) {
				 values[i] = Double.parseDouble(st.nextToken());
			 }
			 fs.setScoringWeights(values);
		 }

		 if(!Double.isNaN(x)) {
			 fs.setScoringExponent(x);
		 }

		 fs.setAttachmentPointType(attachmentPointType);
		 fs.setMinAtomCount(minAtomCount);
		 fs.setDefaultActivity(defact);

		 fs.setOrder(order);
		 fs.setAllFragments(pAll != null);
		 fs.setHeader(pHeader != null);

		 OutputStream out = null;
		 if(pOutput != null) {
			 out = new FileOutputStream(pOutput.getString());
		 }
		 else {
			 out = System.out;
		 }
		 fs.analyze(in, out);
	}

}
