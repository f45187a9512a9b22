/*
 * Runs a command-line chemical structure search. setParameters turns the arguments into query
 * sources, input sources, an output format and flags. init builds the exporter and parses every
 * query. run calls convert over and over: convert opens each input source in turn and hands each
 * molecule to convert0. convert0 tests the molecule with containsQuery and writes the hits. A
 * "DB:" source goes to searchInDatabase instead, which writes database hits in batches. Calls must
 * come in the order setParameters, init, run, as main does, because they share the index, counter
 * and stream fields.
 */
package beldetia.jchem;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.version.VersionInfo;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.marvin.util.MolImportUtil;
import org.nfunk.jep.ParseException;
import beldetia.sss.screen.Similarity;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.StandardizedMolSearch;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.ConfigTools;
import beldetia.util.ConnectionHandler;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;
import beldetia.util.MolHandler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

/**
 * Class for command line search.
 * @see beldetia.jchem.SearchBase
 */
public class Search extends SearchBase {
    private RgMolecule molbuf;
    /**
     * Stream of the input source being read now; convert replaces it when it opens the next source
     * and closes it when that source runs out of molecules.
     */
    private MolInputStream mis;
    /**
     * Importer over mis; while it is null, convert0 returns false, and convert closes the previous
     * importer before it builds one for a new source.
     */
    private MolImporter molimp;
    private MolExporter exporter;
    /**
     * Field name from "-f :T<field>"; when set, write prints only this property of each hit
     * instead of exporting the molecule.
     */
    private String outTagName = null;
    /**
     * Field names from "-f ...:M<f1:...:fn>", split on ':'; searchInDatabase requests these
     * columns and copies them onto each hit as properties.
     */
    private String[] outTagNames = null;
    
    /**
     * Set by -o, or by System.out at the end of setParameters; printwr and exporter both write
     * here, so text lines and molecules are interleaved in one stream.
     */
    private OutputStream ostream;
    private PrintWriter printwr;
    private RandomAccessFile oraf;

    /**
     * When true, every written hit is cleaned to cleanDim with cleanOpts; when false, cleaning
     * happens only when convert0 or searchInDatabase finds it needed.
     */
    private boolean forceCleaning;
    /**
     * A value of 0 (from -0) turns off the automatic cleaning, because cleanNeeded requires
     * cleanDim > 0.
     */
    private int cleanDim;
    private String cleanOpts;

    /**
     * When true, writeObject prints a string piece by piece, one println for each '\n'-separated
     * segment.
     */
    private boolean textmode;

    /**
     * Parallel to inFiles: entry i is the format/option string for source i, or "" when the format
     * is left to detection.
     */
    private ArrayList inOptions;
    /**
     * Mixed list of sources: InputStream (stdin or -s text), String (file path, inline molecule
     * text or "DB:table") and possibly File; convert dispatches on the runtime type.
     */
    private ArrayList inFiles;

    /**
     * Index of the source now open in inFiles; -1 before the first one, so convert's pre-increment
     * starts at 0.
     */
    private int inFileIndex;
    /**
     * Zero-based number of the molecule just read from the current source; reset to -1 when a
     * source ends, so the next pre-increment gives 0.
     */
    private int inMolIndex;
    private int outMolIndex; // for writing hit number
    private int verbose;
    /**
     * True while the current source has produced a molecule on the last read, so convert reads
     * from it again before it opens another source.
     */
    private boolean hasMoreMols;

    /**
     * Format name before the first ':' of the -f value (for example "sdf" from "sdf:opts");
     * compared with input formats for cleaning and format-error decisions.
     */
    private String outfmt;
    /**
     * Full format specification given to MolExporter in init; for ":M" field output in
     * SMILES-family formats it is rebuilt as "smiles:T" plus the field names.
     */
    private String outfmtWithOpts;
    /**
     * Raw -q values in command-line order; init turns each into one or more query molecules.
     */
    private ArrayList<String> querySources;
    /**
     * Query molecules in the order read; in similarity mode they are standardized, and queryFP
     * uses the same indexes.
     */
    private ArrayList<Molecule> queryStructures;
    /**
     * Query molecules as read, before standardization; printColoredHit colors hits against these.
     */
    private ArrayList<Molecule> nonStardardizedQueryStructures;
    /**
     * The one search engine reused for every target; its options object is the one
     * getSearchOptions returns, so settings made through SearchBase land here.
     */
    private StandardizedMolSearch msearch;
    private boolean listNonHits;
    /**
     * True combines several queries with AND, false with OR; setParameters inverts it when -n is
     * given.
     */
    private boolean andMultipleQueries;

    /**
     * The long help string for jcsearch.
     */
    private static final String strhelp =
            "JChem Search Utility " + VersionInfo.JCHEM_VERSION +
            ", (C) 2000-2011 Example Vendor Inc." + lineSep +
            "Usage: jcsearch [options] [files...]" + lineSep +
            "   or  jcsearch [options] DB:[table name]" + lineSep +
            "With no file, or when file is -, read standard input." + lineSep +
            "When DB is specified, search is done in the database, using connection" + lineSep +
            "  information saved by other jchem programs (e.g. jcman)" + lineSep +
            "Output format: mol, rgf, sdf, csmol, csrgf, cssdf, cml, smiles, smarts, sybyl," +
            lineSep + "  pdb, pov or xyz (see -H)" + lineSep +
            "Options:" + lineSep +
            "-h         this help message" + lineSep +
            "-H         help on output file formats" + lineSep +
            "-q query   SMARTS string or name of file that contains the query structure(s)" +
            lineSep + "             (More than one can be specified.) In case of -t:p or --tautomer " +
            lineSep + "             expects SMILES instead of SMARTS." + lineSep +
            "-t:type    search type." + lineSep +
            "      -t:s                                substructure search (default)" + lineSep +
            "      -t:f                                full search" + lineSep +
            "      -t:ff                               full fragment search" + lineSep +
            "      -t:d                                duplicate search" + lineSep +
            "      -t:i:[dissimilarity_threshold]      similarity search" + lineSep +
            "                                          in case of mrv or sdf output the " + lineSep +
            "                                          dissimilarity value is stored as" + lineSep +
            "                                          molecule property." + lineSep +
            "      -t:u                                superstructure search " + lineSep +
            "\t\t\t\t\t   (default for query tables)" + lineSep +
            "      -t:c                                count all hits" + lineSep +
            "--hitColoring\t\t      if the output format is " + lineSep +
            "           \t\t      MRV, colors the hits depending on search type. " + lineSep +
            "--markushDisplayMode:o/r/rhg    In case of markush searching and hit coloring" + lineSep +
            "\t\t\t\t specifies the type of the resulting molecule." + lineSep +
            "      Values:" + lineSep +
            "        o   Default: The results is shown on the given target structure." + lineSep +
            "        r   Markush reduction to hit : The markush structure is reduced" + lineSep +
            "            according to the hit." + lineSep +
            "        rhg Markush reduction to hit and the homology groups" + lineSep +
            "            are expanded according to the matching part of the query." + lineSep +
            "            which can also be a single H atom or the empty set" + lineSep +
            "--align                      align or template based clean hits if DB option " + lineSep + 
            "           \t\t      has been set, and output format is MRV." + lineSep +
            "      --align:r              rotate. If query molecule has 0 dimension, it" + lineSep +
            "           \t\t      will be cleaned in 2d for alignment." + lineSep +
            "      --align:p              partial clean (template based clean). If query " + lineSep +
            "            \t\t      molecule has 0 dimension, same as rotate." + lineSep +
            absoluteStereoDBIncludedHelp + lineSep + searchOptionsHelp + lineSep +
            "--undefinedRAtom:g/gh/ghe/a/u          Describes the matching of an undefined " + lineSep +
            "                                       R-atom in query. Effective only when" + lineSep +
            "                                       --exactQueryAtomMatching is not set." + lineSep +
            "      Values:" + lineSep +
            "        g   Default: Undefined R-atom matches a group of" + lineSep +
            "            one or more connected atoms in target," + lineSep +
            "            including at least one heavy atom." + lineSep +
            "        gh  Undefined R-atom matches a group of " + lineSep +
            "            one or more connected atoms in target," + lineSep +
            "            which can also be a single H atom." + lineSep +
            "        ghe Undefined R-atom matches a group of " + lineSep +
            "            one or more connected atoms in target," + lineSep +
            "            which can also be a single H atom or the empty set" + lineSep +
            "            (empty set match is allowed for isolated or" + lineSep +
            "            one-attachment R-atoms only)." + lineSep +
            "        a   Undefined R-atom matches any single atom in target." + lineSep +
            "        u   Undefined R-atom matches only an undefined R-atom in target." + lineSep +
            "--bridgingRAllowed:n/y        Forbid/allow different R-atoms matching" + lineSep +
            "                              the same group. Default is n." + lineSep +
            "--RLigandEqualityCheck:y/n    Switch on/off the requirement that R-atoms" + lineSep +
            "                              with the same R-group ID should match ligands" + lineSep +
            "                              with the same structure. Default is y." + lineSep +
            "--maxResults:<n>              Limits the number of molecules returned." + lineSep +
            "-f format  output format (default: smiles). Run jcsearch -H for details." + lineSep +
            "      -f :T<SDF field>   write the value of the SDF field in matching targets" + lineSep +
            "      -f :Tname          write the molecule names of matching targets" + lineSep +
            "      -f :M<SDF field1:...:SDF fieldn>   write the specified field values to " + lineSep +
            "                                         the molecule as SDF feilds" + lineSep +
            "-o file    write output to file" + lineSep +
            "-s SMILES  read input from SMILES string" + lineSep +
            "-v         verbose" + lineSep +
            "-vv        very verbose, stack trace on error" + lineSep +
            "-0         skip coordinate calculation for SMILES input" + lineSep +
            "-d         use Daylight-type aromatization (Huckel-rule) instead of " + lineSep +
            "           the standard one. (This flag overrides flags -S and --standardize!)" + lineSep +
            "-2[:[On][e]]  2D coordinate calculation (useful if the input is SMILES)" + lineSep +
            "      -2      coordinate calculation with default options (O1)" + lineSep +
            "      -2:O0   no optimization    -2:O1  optimize if needed" + lineSep +
            "      -2:O2   optimize           -2:e   make double either (cis/trans) bonds" + lineSep +
            "-n         List non-hits. For using with multiple targets, see options --and" + lineSep +
            "           and --or." + lineSep +
            "--and      If two or more queries are present, all are required to match." + lineSep +
            "           (Default) For DB targets, only the first query is considered." + lineSep +
            "           If used together with option -n , a hit is returned if none of the" + lineSep +
            "           query molecules match." + lineSep +
            "--or       If more than one queries are present, at least one is required to" + lineSep +
            "           match. For DB targets, only the first query is considered." + lineSep +
            "           If used together with option -n , a hit is returned if at least" + lineSep +
            "           one query molecules does not match." + lineSep +
            "--allHits  Instead of checking the existence of matching, all matchings of" + lineSep +
            "           the query molecule(s) are reported." + lineSep +
            "           Symbols used in hit arrays in place of specific query atoms:" + lineSep +
            "            R    - R-group" + lineSep +
            "            M    - multicenter" + lineSep +
            "            U    - unmapable (e.g. polymer star atom)" + lineSep +
            "            LP   - lone pair" + lineSep +
            "            E    - R-atom matching the empty set" + lineSep +
            "            EXCL - excluded query atom" + lineSep +
            "-e \"expression\" | < file>               A Chemical Terms filtering expression" + lineSep +
            "  or --expression \"expression\"|< file>  for filtering hits. For syntax, see" + lineSep +
            "       http://www.vendor.example/jchem/doc/user/ChemicalTerms.html" + lineSep +
            "-F \"SQL statement\"                     SQL query for filtering. The result should" + lineSep +
            "  or --filterQuery \"SQL statement\"     contain the cd_id values. For syntax, see" + lineSep +
            "       http://www.vendor.example/jchem/doc/dev/cartridge/cartapi.html#jc_compare_filterQuery" +
            lineSep +
            "--ignoreCTExceptions:n/y\tIf set to y, only syntactical exceptions " + lineSep +
            "\t\t\t\twill be thrown during search. Those molecules" + lineSep +
            " \t\t\t\tthat return exception during evaluation" + lineSep +
            "\t\t\t\twill be left out from hit list. Default is n." + lineSep +
            "-c config file          Configuration xml file for Chemical Terms (optional)" +
            lineSep + "  or --config config file" + lineSep +
            "-S, --standardize < file/string>      standardize query and target" + lineSep +
            "                                     according to configuration file/string" +
            lineSep + "-g, --ignore-error                   continue with next molecule on error" +
            lineSep +
            "Examples:" + lineSep +
            "1) Searching chlorobenzol in a SMILES file and sending the results to" +
            lineSep + "   the standard output in SMILES format:" + lineSep +
            "      jcsearch -q \"c1ccccc1Cl\" -f smiles input.smi" + lineSep +
            "2) Searching chlorobenzol in an SDfile file and writing the result" +
            lineSep + "   (structures and all other data) into another SDfile:" +
            lineSep + "      jcsearch -q \"c1ccccc1Cl\" -f sdf -o hits.sdf input.sdf" +
            lineSep +
            "3) Like 2), but reading the query from a molfile and displaying" +
            lineSep + "   the results using mview:" + lineSep +
            "      jcsearch -q clbenz.mol -f sdf input.sdf | mview -f ID -";


    /**
     * Further help for jcsearch
     */
    private static String fmthelp =
     "Some output file formats. (See more in the help of molconvert):" + lineSep +
     "mol  MDL Molfile or RGfile (.mol)  csmol   Compressed Molfile (.csmol)" + lineSep +
     "rgf  MDL RGfile (.mol)             csrgf   Compressed RGfile (.csmol)" + lineSep +
     "sdf  MDL SDfile (.sdf)             cssdf   Compressed SDfile (.cssdf)" + lineSep +
     "cml  CML                           smiles  SMILES (.smiles)" + lineSep +
     "Export options for various formats:" + lineSep +
     "MDL:bXXX  scale molecule in such a way that the C-C bond lengths will be" + lineSep +
     "     XXX instead of the default 0.825 (MDL=mol,rgf,sdf,csmol,csrgf,cssdf)" + lineSep +
     "cml:A     use <atomArray> instead of <atom> tags in CML" + lineSep +
     "smiles:0  do not write stereo information in SMILES";

    /**
     * Static flag read by printError; mainWithoutExitStackTrace clears it so errors print without
     * stack traces.
     */
    private static boolean isStackTracePrinted = true;
    /**
     * Settings loaded by SettingsHandler when a "DB:" source is opened; conh takes its connection
     * values from them.
     */
    private Properties props;
    private ConnectionHandler conh;
    private String tableName;
    /**
     * 0, 1 or 2 from --DBAbsoluteStereo:T, C or A (either case); used only as the absolute-stereo
     * setting of the database search.
     */
    private int DBAbsoluteStereo;
    private boolean allHits;
    private boolean hitColoring;
    private String filterQuery = null;
    /**
     * 0, 1 or 2 from --markushDisplayMode:o, r or rhg; modes 1 and 2 also switch hitColoring on.
     */
    private int markushDisplayMode;
    /**
     * 0 for no alignment, 1 for --align:r, 2 for --align:p; copied into the hit-coloring options.
     */
    private int align;
    private boolean daylightAromatization;
    
    /**
     * Chemical Terms text from -e or --expression; it is read from the named file when that
     * succeeds, otherwise the argument itself is used.
     */
    private String expression;
    private String expressionConfigFile;
    /**
     * One fingerprint per query structure, built in init only when searchType is 3; containsQuery
     * compares target fingerprints against queryFP[i].
     */
    private byte[][] queryFP;
    
    /** Maximum number of molecules returned */
    private int maxResults = Integer.MAX_VALUE;
    
    /**
     * Number of hits written across all sources, or of all matchings in counting mode; convert and
     * convert0 stop once it reaches maxResults, and run prints it when searchType is 100.
     */
    private int totalMolIndex = 0;
    /**
     * With a single query, containsQuery calls setQuery only on the first target and reuses that
     * query afterwards.
     */
    private boolean firstQuery = true;
    
    /**
     * The evaluator, context and compiled expression are built once, on the first target that
     * needs them, and reused for later targets.
     */
    private Evaluator evaluator;
    private MolContext context;
    private ChemJEP jep;
    /**
     * Set at the end of searchInDatabase so run skips its "molecules processed" summary, which
     * counts only file-based reading.
     */
    private boolean hadDB = false;
    
    private boolean sdFields = false;

    /**
     * Constructor of Search with some default values.
     */
    public Search() {
        // Reused by convert0 only as the initial value of m, before the read result replaces it.
        molbuf = new RgMolecule();
        mis = null;
        molimp = null;
        exporter = null;
        ostream = null;
        printwr = null;
        oraf = null;
        forceCleaning = false;
        // With cleanDim 2, Daylight-format input exported to a non-Daylight format is cleaned in
        // 2D unless -0 or -3 changes it.
        cleanDim = 2;
        cleanOpts = "01";
        textmode = false;
        inOptions = new ArrayList();
        inFiles = new ArrayList();
        verbose = 0;
        // SMILES is the output format when no -f is given.
        outfmt = "smiles";
        outfmtWithOpts = outfmt;
        querySources = new ArrayList<String>();
        queryStructures = new ArrayList<Molecule>();
        nonStardardizedQueryStructures = new ArrayList<Molecule>();
        msearch = new StandardizedMolSearch();
        listNonHits = false;
        // Several queries are combined with AND unless --or is given.
        andMultipleQueries = true;
        DBAbsoluteStereo = 0;
        allHits = false;
        hitColoring = false;
        markushDisplayMode = 0;
        align = 0;
        daylightAromatization = false;
        expression = null;
        expressionConfigFile = null;
    }

    @Override
    protected MolSearchOptions getSearchOptions() {
        // Returns msearch's own options, so the options SearchBase fills in are the ones used by
        // the file search and copied for the database search.
        return msearch.getSearchOptions();
    }

    @Override
    public void setParameters(String[] args) throws Exception {
        // SearchBase parses the shared options first; the loop below then scans every argument
        // again for the flags this class handles and for input sources.
        super.setParameters(args);

        for (int i = 0; i < args.length; i++) {
            String s = args[i];
            // Null or empty arguments are ignored, so they neither act as flags nor become input
            // sources.
            if (s == null || s.length() == 0) {
                continue;
            } else if (s.equals("-")) {
                // to read from system in
                inFiles.add(System.in);
                // A lone "-" adds standard input as a source; the empty format means the stream's
                // format is detected.
                inOptions.add("");
            } else if (s.startsWith("--")) {
                if (s.startsWith("--maxResults")) {
                    // Accepts "--maxResults:N" or "--maxResults=N"; for "--maxResults:50", l is
                    // 12, charAt(12) is ':' and "50" is parsed.
                    int l = "--maxResults".length();
                    char c = s.charAt(l);
                    if (c == ':' || c == '=') {
                        try {
                            maxResults = Integer.parseInt(s.substring(l + 1));
                        } catch (NumberFormatException exc) {
                            // On a bad number the limit is put back to unlimited before the error
                            // is reported and exit(1) is called.
                            maxResults = Integer.MAX_VALUE;
                            System.err.println("error: wrong maxResults flag:" + s);
                            System.err.println("Use -h for help.");
                            exit(1);
                        }
                    } else {
                        System.err.println("error: unknown flag:" + s);
                        System.err.println("Use -h for help.");
                        exit(1);
                    }
                } else if (s.startsWith("--DBAbsoluteStereo")) {
                    // Maps the letter after ':' or '=' to the stereo mode: T/t gives 0, C/c gives
                    // 1, A/a gives 2; anything else is an error.
                    int l = "--DBAbsoluteStereo".length();
                    char c = s.charAt(l);
                    if (c == ':' || c == '=') {
                        if (s.substring(l + 1).equals("T") || s.substring(l + 1).equals("t")) {
                            DBAbsoluteStereo = 0;
                        } else if (s.substring(l + 1).equals("C") || s.substring(l + 1).equals("c")) {
                            DBAbsoluteStereo = 1;
                        } else if (s.substring(l + 1).equals("A") || s.substring(l + 1).equals("a")) {
                            DBAbsoluteStereo = 2;
                        } else {
                            System.err.println("error: unknown DBAbsoluteStereo flag:" + s);
                            System.err.println("Use -h for help.");
                            exit(1);
                        }
                    } else {
                        System.err.println("error: unknown DBAbsoluteStereo matching flag:" + s);
                        System.err.println("Use -h for help.");
                        exit(1);
                    }
                } else if (s.startsWith("--align")) {
                    // Only r/R (rotate, 1) and p/P (partial clean, 2) are accepted after the
                    // separator; a bare "--align" counts as an error.
                    int l = "--align".length();
                    char c = s.charAt(l);
                    if (c == ':' || c == '=') {
                        if (s.substring(l + 1).equals("R") || s.substring(l + 1).equals("r")) {
                            align = 1; // rotate
                        } else if (s.substring(l + 1).equals("P") || s.substring(l + 1).equals("p")) {
                            align = 2; // partial clean
                        } else {
                            System.err.println("error: unknown Align flag:" + s);
                            System.err.println("Use -h for help.");
                            exit(1);
                        }
                    } else {
                        System.err.println("error: unknown Align matching flag:" + s);
                        System.err.println("Use -h for help.");
                        exit(1);
                    }
                } else if (s.startsWith("--and")) {
                    // Matched by prefix, so the last of --and / --or on the command line wins; -n
                    // inverts the result after the loop.
                    andMultipleQueries = true;
                } else if (s.startsWith("--or")) {
                    andMultipleQueries = false;
                } else if (s.equals("--allHits")) {
                    allHits = true;
                } else if (s.equals("--hitColoring")) {
                    hitColoring = true;
                } else if (s.startsWith("--markushDisplayMode")) {
                    int l = "--markushDisplayMode".length();
                    char c = s.charAt(l);
                    if (c == ':' || c == '=') {
                        if (s.substring(l + 1).equalsIgnoreCase("o")) {
                            markushDisplayMode = 0;
                        } else if (s.substring(l + 1).equalsIgnoreCase("r")) {
                            // The reduction modes take effect only where hits are colored, so
                            // choosing them also turns hitColoring on.
                            markushDisplayMode = 1;
                            hitColoring = true;
                        } else if (s.substring(l + 1).equalsIgnoreCase("rhg")) {
                            markushDisplayMode = 2;
                            hitColoring = true;
                        } else {
                            System.err.println("error: unknown markushDisplayMode flag:" + s);
                            System.err.println("Use -h for help.");
                            exit(1);
                        }
                    } else {
                        System.err.println("error: unknown markushDisplayMode matching flag:" + s);
                        System.err.println("Use -h for help.");
                        exit(1);
                    }
                } else if (s.equals("--expression")) {
                    // Checks that the expression argument exists before args[++i] reads it.
                    if (i >= args.length - 1) {
                        System.err.println("error: No expression is specified!");
                        exit(1);
                    }
                    String filter = args[++i];
                    try {
                        // The argument is tried as a file first; a missing or unreadable file
                        // raises an IOException, and the argument text itself becomes the
                        // expression.
                        expression = ConfigTools.getContent(new BufferedReader( 
                                            new FileReader(filter)));
                    } catch (IOException ex) {
                        expression = filter;
                    }
                } else if (s.equals("--filterQuery")) {
                    if (i >= args.length - 1) {
                        System.err.println("error: No expression is specified!");
                        exit(1);
                    }
                    // SQL text passed to the database search as its filter query; it plays no part
                    // in file searching.
                    filterQuery = args[++i];
                } else if (s.equals("--config")) {
                    if (i >= args.length - 1) {
                        System.err.println("error: No config file is specified!");
                        exit(1);
                    }
                    expressionConfigFile = args[++i];
                } else if (s.equals("--standardize")) {
                    // Only the value after --standardize is skipped here, so it is not taken for
                    // an input file.
                    i++;
                } else {
                    // Unknown long options only print an error and parsing goes on, unlike unknown
                    // single-letter flags, which lead to exit(1).
                    System.err.println("error: unknown option:" + s);
                }
            } else if (s.charAt(0) == '-') {
                // Each character after a single '-' is its own flag, so "-vv" increments verbose
                // twice and "-nv" sets both flags; letters that take a value consume the next
                // argument.
                for (int j = 1; j < s.length(); j++) {
                    char c = s.charAt(j);
                    switch (c) {
                        case '2':
                            cleanDim = 2;
                            forceCleaning = true;
                            // Options follow only when at least two characters come after the '2';
                            // for "-2:O2" (length 5, j=1) charAt(2) is ':', cleanOpts becomes "O2"
                            // and j jumps to the end of the token.
                            if (j < s.length() - 2) {
                                c = s.charAt(j + 1);
                                if (c != ':' && c != '=') {
                                    break;
                                }
                                cleanOpts = s.substring(j + 2);
                                j = s.length() - 1;
                            }
                            break;
                        case '3':
                            cleanDim = 3;
                            forceCleaning = true;
                            // Same rule as -2, but it sets 3D cleaning; for "-3" alone the
                            // defaults in cleanOpts remain.
                            if (j < s.length() - 2) {
                                c = s.charAt(j + 1);
                                if (c != ':' && c != '=') {
                                    break;
                                }
                                cleanOpts = s.substring(j + 2);
                                j = s.length() - 1;
                            }
                            break;
                        case '0':
                            // Turns off automatic cleaning in convert0 and searchInDatabase;
                            // forceCleaning from an earlier -2 or -3 still forces a clean.
                            cleanDim = 0;
                            break;
                        case 'g':
                            // -g has no effect in this loop; convert0 reads the ignoreError flag
                            // instead.
                            break;
                        case 'h':
                            System.out.println(strhelp);
                            exit(0);
                        case 'H':
                            System.out.println(fmthelp);
                            exit(0);
                        case 'v':
                            verbose++;
                            break;
                        case 'q':
                            if (i >= args.length - 1) {
                                System.err.println("error: query not specified");
                                exit(1);
                            }
                            // Each -q adds one more query source, so several -q flags give several
                            // queries.
                            querySources.add(args[++i]);
                            break;
                        case 's':
                            // The SMILES text after -s becomes an in-memory input stream, and
                            // "cxsmiles:" is its default format when none is attached.
                            String[] smiopts =
                                    MFileFormatUtil.splitFileAndOptions(args[++i]);
                            byte[] data = smiopts[0].getBytes();
                            inFiles.add(new ByteArrayInputStream(data));
                            if (smiopts[1] == null) {
                                smiopts[1] = "cxsmiles:";
                            } else {
                                String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(smiopts[1]);
                                if (fmtopts[1] == null) {
                                    smiopts[1] = "cxsmiles:" + fmtopts[1];
                                }
                            }
                            inOptions.add(smiopts[1]);
                            break;
                        case 'f':
                            try {
                                outfmtWithOpts = args[++i];
                                // ":T<field>" sets outTagName and keeps the whole value; a value
                                // with no ':' (such as "sdf") is used as given; ":M<f1:f2>", alone
                                // or after a format, sets outTagNames.
                                int k = outfmtWithOpts.indexOf(':');
                                outfmt = outfmtWithOpts.substring(0, k >= 0 ? k : outfmtWithOpts.length());
                                if (outfmtWithOpts.startsWith(":T")) {
                                    outTagName = outfmtWithOpts.substring(2);
                                    break;
                                }
                                if ((outfmt.equals("") || k < 0) && !outfmtWithOpts.startsWith(":M")
                                        || outfmtWithOpts.startsWith(":T")) {
                                    break;
                                }
                                // For "sdf:Mf1:f2", k is 3, the tail ":Mf1:f2" yields outTagNames
                                // {"f1","f2"}, and outfmtWithOpts goes back to "sdf" so the
                                // exporter gets no options.
                                outfmtWithOpts = outfmtWithOpts.substring(k);
                                String outTag = outfmtWithOpts.substring(2);
                                outTagNames = outTag.split(":");
                                if (!outfmt.equals("")) {
                                    outfmtWithOpts = outfmt;
                                } else {
                                    outfmtWithOpts = "smiles";
                                }
                                if (outfmt.equals("")
                                        || outfmt.equals("smiles")
                                        || outfmt.equals("smarts")
                                        || outfmt.equals("cxsmiles")
                                        || outfmt.equals("cxsmarts")) {
                                    // In SMILES-family formats the field values are written
                                    // through the exporter's T option; for ":Ma:b" this builds
                                    // "smiles:Ta:b".
                                    outfmtWithOpts = "smiles:T";
                                    for (int n = 0; n < outTagNames.length; n++) {
                                        if (n == outTagNames.length - 1) {
                                            outfmtWithOpts += outTagNames[n];
                                        } else {
                                            outfmtWithOpts += outTagNames[n] + ":";
                                        }
                                    }
                                }
                                break;
                            } catch (Throwable exc) {
                                // Reached when -f is the last argument, so args[++i] throws; an
                                // index error and a bad -f value are reported the same way.
                                System.err.println("error: output format not specified");
                                exit(1);
                                break;
                            }
                        case 'n':
                            // Inverts the hit test in convert0 and the AND/OR choice after the
                            // loop.
                            listNonHits = true;
                            break;
                        case 'e':
                            if (i >= args.length - 1) {
                                System.err.println("error: No expression is specified!");
                                exit(1);
                            }
                            String filter = args[++i];
                            try {
                                // Same as --expression: file contents if they can be read,
                                // otherwise the literal argument.
                                expression = ConfigTools.getContent(new BufferedReader(new FileReader(filter)));
                            } catch (IOException ex) {
                                expression = filter;
                            }
                            break;
                        case 'F':
                            if (i >= args.length - 1) {
                                System.err.println("error: No expression is specified!");
                                exit(1);
                            }
                            filterQuery = args[++i];
                            break;
                        case 'c':
                            if (i >= args.length - 1) {
                                System.err.println("error: No config file is specified!");
                                exit(1);
                            }
                            expressionConfigFile = args[++i];
                            break;
                        case 'S':
                            // Skips the value after -S so it is not taken for an input file.
                            i++;
                            break;
                        case 'o':
                            // Only one -o is allowed, because ostream is non-null after the first
                            // one.
                            if (ostream != null) {
                                System.err.println("error: more than one output file specified");
                                exit(1);
                            } else if (i >= args.length - 1) {
                                System.err.println("error: Please specify a file name for option \"-o\" using the following syntax: -o filename");
                                exit(1);
                            } else {
                                try {
                                    ostream = new FileOutputStream(args[++i]);
                                } catch (IOException ex) {
                                    System.err.println(s.concat(": cannotopen for writing"));
                                    exit(1);
                                }
                            }
                            break;
                        case 'd':
                            daylightAromatization = true;
                            break;
                        case 't':
                            // The search type is parsed outside this loop; i is passed by value,
                            // so this call cannot advance i past any consumed argument.
                            handleSearchTypeOption(s, args, i, j);
                            break;
                        default:
                            System.err.println("Unknown option: -" + c);
                            System.err.println("Use -h for help.");
                            exit(1);
                            break;
                    }
                }
            } else if (s.startsWith("DB:")) {
                // database table
                inFiles.add(s);
                // Database sources stay as "DB:table" strings; convert connects and searches when
                // it reaches them.
                inOptions.add("");
            } else { // try to open
                // Any other argument is a source, split into file part and format/options; the
                // open test below does not reject names that are not files, so inline text can be
                // a source too.
                String[] ss = MFileFormatUtil.splitFileAndOptions(s);
                inFiles.add(ss[0]);
                inOptions.add((ss[1] == null) ? "" : ss[1]);
                try {
                    InputStream is = new FileInputStream(s);
                    // The stream is only opened to test access and is closed at once; convert
                    // reopens the source later.
                    is.close();
                } catch (FileNotFoundException ex) {
                } catch (IOException ex) {
                    System.err.println(s.concat(": cannot open"));
                    exit(1);
                }
            }
        }
        if (listNonHits) {
            // With -n the combination is inverted: under the default AND, containsQuery switches
            // to OR and convert0 negates its result, so a target is written only when no query
            // matches.
            andMultipleQueries = !andMultipleQueries;
        }
        if (inFiles.size() == 0) {
            // With no source given, standard input is read.
            inFiles.add(System.in);
            inOptions.add("");
        }
        if (ostream == null) {
            // Without -o, both text and molecules go to standard output.
            ostream = System.out;
        }
    }

    private void init() throws IOException {
        // Starts all indexes at their before-first-source values; convert expects these before its
        // first call.
        inFileIndex = -1;
        inMolIndex = -1;
        outMolIndex = 0;
        hasMoreMols = false;
        // The autoflush PrintWriter and the exporter share ostream, so hit reports and molecules
        // come out in the order they are written.
        printwr = new PrintWriter(ostream, true);
        exporter = new MolExporter(ostream,
                outTagName == null ? outfmtWithOpts : "smiles");
        exporter.setThreadCount(1); // if an error occurs, molecule
        // no. in error report remains same.

        // parse query
        int j;
        int size = querySources.size();
        if (size == 0) {
            // The exception reaches main, which prints it and exits with code 1.
            throw new IllegalArgumentException("jcsearch: no query specified.");
        }
        MolSearchOptions mso = getSearchOptions();
        // One-based number of the molecule being read from the current query source, used only in
        // the error message; after one good read it is 2, so a failure on the second molecule
        // reports "at molecule 2".
        int molInSource = 1;
        for (j = 0; j < size; j++) {
            String source = null;
            try {
                source = querySources.get(j);

                String[] ss = MFileFormatUtil.splitFileAndOptions(source);
                String qstr = ss[0];
                String fmt = ss[1];
                InputStream qin = null;
                boolean isSmartsQuery = true;

                // An empty query, or a literal pair of single quotes, adds an empty Molecule,
                // which places no constraint on a match.
                if (qstr.equals("''") || (qstr.length() == 0)) {
                    // if no query was specified, create query mol
                    // that will match everything
                    queryStructures.add(new Molecule());
                    molInSource++;
                } else {
                    // A query naming an existing file is read from it; the format comes from the
                    // name when none is attached, and SMILES-family extensions switch off SMARTS
                    // query mode.
                    if (MFileFormatUtil.isURLOrFileName(qstr)) {
                        String fname = null;
                        File f = new File(qstr);
                        if (!f.exists()) {
                            System.err.println("error: query file " + qstr + " is not available");
                            exit(1);
                        }
                        fname = f.getName();
                        if (fmt == null) {
                            fmt = MFileFormatUtil.getUnguessableFormat(fname);
                        }
                        if (fname.endsWith(".smiles") || fname.endsWith(".smi")
                                || fname.endsWith(".cxsmiles") || fname.endsWith("cxsmi")) {
                            isSmartsQuery = false;
                        }
                        qin = new BufferedInputStream(new FileInputStream(f));
                    } else { // query given as a SMARTS or SMILES string
                        // Inline queries are read as SMARTS except for search types 5 and 6, an
                        // explicit smi/cxsmi format, or tautomer search; in those cases they are
                        // read as plain molecules.
                        if (mso.getSearchType() == 5
                                || mso.getSearchType() == 6
                                || (fmt != null && (fmt.startsWith("smi") || fmt.startsWith("cxsmi")))
                                || mso.isTautomerSearch()) {
                            isSmartsQuery = false;
                        }
                        qin = new BufferedInputStream(new ByteArrayInputStream(qstr.getBytes()));
                    }
                    molInSource = 1;

                    MolImporter qmolimp = new MolImporter(new MolInputStream(qin, fmt));
                    // Query mode is kept off in similarity mode (searchType 3), where the query is
                    // fingerprinted as an ordinary molecule.
                    if (isSmartsQuery && searchType != 3) {
                        qmolimp.setQueryMode(true);
                    }
                    Molecule querySructure = null;
                    // Every molecule in one source becomes a separate query, so a multi-record
                    // file or a dot-free multi-line text gives several queries; standardize
                    // records the unstandardized form first.
                    while ((querySructure = qmolimp.read()) != null) {
                        standardize(querySructure, true);
                        if (querySructure instanceof RgMolecule) {
                            MolImportUtil.convertRgroupAttachments((RgMolecule) querySructure);
                        }
                        queryStructures.add(querySructure);
                        molInSource++;
                    }
                    qmolimp.close();
                }
            } catch (IOException e) {
                String errorMsg = "Error in " + source + " at molecule " + molInSource + ".";
                System.err.println(errorMsg);
                System.err.println(e.getMessage());
                if (verbose > 0) {
                    e.printStackTrace(System.err);
                }
                exit(1);
            }
        }
        // Fingerprints are built only after every query has been read and standardized, so
        // queryFP[x] matches queryStructures.get(x).
        if (searchType == 3) {
            int x;
            int count = queryStructures.size();
            queryFP = new byte[count][];
            for (x = 0; x < count; x++) {
                queryFP[x] = new MolHandler(queryStructures.get(x)).
                        generateFingerprintInBytes(16, 2, 6);
            }
        }

        try {
            // The query standardizer and the Chemical Terms filter are attached to msearch once
            // here, before any target is searched; the filter config file is applied only when an
            // expression exists.
            if (queryStandardizer != null) {
                msearch.setStandardizer(queryStandardizer, true, true);
            }
            if (expression != null) {
                if (expressionConfigFile != null) {
                    msearch.setFilterConfig(new File(expressionConfigFile));
                }
                msearch.setFilter(expression);
            }
        } catch (SearchException sex) {
            sex.printStackTrace();
            exit(1);
        }
    }

    private void standardize(Molecule m, boolean query) {
        // In similarity mode the molecule is standardized here; for queries a deep clone is stored
        // first, so nonStardardizedQueryStructures keeps the form as read.
        if (searchType == 3) {
            if (query) {
                nonStardardizedQueryStructures.add((Molecule) m.cloneMoleculeWithDocument());
            }
            TableInfo.standardize(m, query ? queryStandardizer : targetStandardizer, false);
        } else {
            if (query) {
                // In other modes the query is recorded as the same object that is added to
                // queryStructures, and no standardization happens in this method.
                nonStardardizedQueryStructures.add(m);
            }
        }
    }

    private String currentFileName() {
        // Gives the source as a display name: a String entry as is, a File as its path, and a
        // stream as "file N" counting from 1; outside the valid range it is "".
        if (inFileIndex >= 0 && inFileIndex < inFiles.size()) {
            Object o = inFiles.get(inFileIndex);
            if (o instanceof String) {
                String s = (String) o;
                return s;
            } else if (o instanceof File) {
                return ((File) o).getPath();
            } else {
                return "file " + (inFileIndex + 1);
            }
        }
        return "";
    }

    /**
     * Reads a molecule from an input stream and writes the result to
     * an output stream.
     *
     * @return <code>true</code> if a molecule has been read and processed
     * successfully.
     * @exception IOException if there is a file I/O error.
     * @exception beldetia.sss.search.SearchException if there
     * is a search error.
     */
    public synchronized boolean convert()
            throws IOException, SearchException {
        Object in;
        String format;

        // A source left open by the previous call is read first; when it is exhausted, the
        // per-source found/processed counts are printed, both counters are reset and its stream is
        // closed.
        if (hasMoreMols) {
            inMolIndex++;
            hasMoreMols = convert0();
            if (!hasMoreMols) {
                if (verbose > 0 && inFileIndex >= 0) {
                    if (verbose > 1) {
                        System.err.print("... " + currentFileName() + ": ");
                    }
                    System.err.println("found/processed = " + outMolIndex + "/" + inMolIndex);
                }
                inMolIndex = -1;
                outMolIndex = 0;

                mis.close();
            }
        }

        // Opens sources one after another until one yields a molecule, the list runs out, or
        // maxResults hits have been written; with maxResults 10 and 10 hits so far, no further
        // source is opened.
        while (!hasMoreMols && inFileIndex < inFiles.size() - 1 && totalMolIndex < maxResults) {
            // open a new molecule source.
            inFileIndex++;
            in = inFiles.get(inFileIndex);
            format = (String) inOptions.get(inFileIndex);

            // Streams from "-" or -s are wrapped with their format, or left to detection when the
            // format is ""; a MolInputStream is used directly.
            if (in instanceof InputStream) {
                if (in instanceof MolInputStream) {
                    mis = (MolInputStream) in;
                } else if (!format.equals("")) {
                    mis = new MolInputStream((InputStream) in, format);
                } else {
                    mis = new MolInputStream((InputStream) in);
                }

                if (verbose > 1) {
                    System.err.println("Reading file " + (inFileIndex + 1) + " (" + mis.getFormat() + " format) ... ");
                }
            } else if (in instanceof File) {
                File f = (File) in;
                if (format.equals("")) {
                    format = MFileFormatUtil.getUnguessableFormat(f.getName());
                }
                mis = new MolInputStream(new FileInputStream(f), format);
                if (verbose > 1) {
                    System.err.println("Reading file " + (inFileIndex + 1) + ": " + f.getPath() + " (" + mis.getFormat() + " format) ... ");
                }
            } else if (in instanceof String) {
                String s;
                // A database source is searched fully in one call; returning false ends run's
                // loop, so sources listed after a "DB:" source are not read.
                if (((String) in).startsWith("DB:")) {
                    String sin = (String) in;
                    tableName = sin.substring(3, sin.length());
                    SettingsHandler settingsHandler = null;
                    try {
                        settingsHandler = new SettingsHandler();
                        {
                            props = settingsHandler.getSettings();
                        }
                    } catch (IOException exc) {
                        System.err.println("Cannot read properties file ");
                        exit(1);
                    }
                    conh = new ConnectionHandler();
                    if (!conh.loadValuesFromProperties(props)) {
                        System.err.println("More properties needed to make the connection.");
                        exit(1);
                    }
                    try {
                        conh.connect();
                        // The property table must exist before searching, so it is created and its
                        // creation reported when absent.
                        if (!DatabaseProperties.propertyTableExists(conh)) {
                            DatabaseProperties.createPropertyTable(conh);
                            System.err.println("Table " + conh.getPropertyTable() + " has been created." + lineSep +
                                    "It will store information on tables containing structures." + lineSep +
                                    "If necessary, please grant read/write access rights on this table to users." + lineSep);
                        }
                    } catch (Exception exc) {
                        System.err.println("Cannot connect:");
                        exc.printStackTrace();
                        exit(1);
                    }
                    if (conh != null) {
                        searchInDatabase();
                    }
                    try {
                        conh.close();
                    } catch (Exception e) {
                        System.err.println("Cannot close connection:");
                        e.printStackTrace();
                    }
                    return false;
                } else if (!MFileFormatUtil.isURLOrFileName((String) in)) {
                    s = (String) in;
                    if (format.equals("")) {
                        format = "cxsmiles";
                    }
                    mis = new MolInputStream(
                            new ByteArrayInputStream(s.getBytes()),
                            format);
                } else {
                    s = (String) in;
                    if (format.equals("")) {
                        // For a file, the format comes from the file name when none was given; an
                        // empty result leaves detection to the stream.
                        format = MFileFormatUtil.getUnguessableFormat(s);
                    }
                    if (format != null && format.equals("")) {
                        mis = new MolInputStream(new FileInputStream(s));
                    } else {
                        mis = new MolInputStream(new FileInputStream(s), format);
                    }
                    if (verbose > 1) {
                        System.err.println("Reading file " +
                                (inFileIndex + 1) + " " + s + " (" +
                                mis.getFormat() + " format) ... ");
                    }
                }
            } else {
                throw new IOException("internal error:" +
                        "bad object type in files vector: " +
                        in.getClass().getName());
            }
            String infmt = mis.getFormat();
            // A gzip stream is wrapped again so its decompressed content gets a format of its own.
            if (infmt.equals("gzip")) {
                mis = new MolInputStream(new GZIPInputStream(mis));
                infmt = mis.getFormat();
            }

            // Closes the previous importer before a new source replaces it.
            if (molimp != null) {
                molimp.close();
            }
            molimp = null;

            try {
                // A MolFormatException is tolerated only when the detected input format equals the
                // output format; molimp then stays null, convert0 returns false and this source is
                // closed without being read.
                molimp = new MolImporter(mis);
            } catch (IOException ex) {
                // a format error is tolerated if input and output formats are the same
                if (ex instanceof MolFormatException &&
                        outfmt.equals(infmt))
                {
                } else {
                    throw ex;
                }
            }

            // The first molecule of a newly opened source is read at once; if the source is empty
            // its counters are reset and its stream closed here.
            inMolIndex++;
            hasMoreMols = convert0();
            if (!hasMoreMols) {
                if (verbose > 0) {
                    if (verbose > 1) {
                        System.err.print("... " + currentFileName() + ": ");
                    }
                    System.err.println("found/processed = " + outMolIndex + "/" + inMolIndex);
                }
                inMolIndex = -1;
                outMolIndex = 0;

                mis.close();
            }
        }
        return hasMoreMols;
    }

    /**
     * Workhorse of #convert() method.
     * @see #convert
     */
    private synchronized boolean convert0() throws IOException, SearchException {
        Molecule m;
        // No importer means the source cannot give molecules, so the caller treats it as
        // exhausted.
        if (molimp == null) {
            return false;
        }
        m = molbuf;
        // readMol returns null at end of input; with ignoreError it can also return an error
        // placeholder, which is handled below.
        if ((m = ConfigTools.readMol(molimp, ignoreError)) == null) {
            return false;
        }

        if (ConfigTools.isReadErrorMol(m)) {
            // A molecule that failed to read is reported and skipped; returning true makes convert
            // keep reading the same source.
            printError(ConfigTools.getReadErrorMessage(m));
            return true;
        }

        // The target is a hit when it matches the queries; with -n that result is inverted, so
        // non-matching molecules are written.
        boolean writeIt = msearch == null || containsQuery(m);
        if (listNonHits == true) {
            writeIt = !writeIt;
        }

        if (writeIt) {
            outMolIndex++;
            totalMolIndex++;
            // Counting mode (searchType 100) writes nothing per molecule; run prints totalMolIndex
            // at the end.
            if (searchType != 100) {
                String infmt = m.getProperty("informat");
                // Strips the options from the input format, so "fmt:opts" becomes "fmt" before the
                // Daylight-format check.
                int colon = (infmt != null) ? infmt.indexOf(':') : -1;
                if (infmt != null && colon >= 0) {
                    infmt = infmt.substring(0, colon);
                }
                // Cleaning is done when forced, or when input in a Daylight format is exported to
                // a non-Daylight format and cleanDim is not 0.
                boolean cleanNeeded = cleanDim > 0 && infmt != null &&
                        MolHandler.isDaylightFormat(infmt) &&
                        !MolHandler.isDaylightFormat(outfmt);
                if (forceCleaning || cleanNeeded) {
                    m.clean(cleanDim, cleanOpts);
                }
                try {
                    if (!hitColoring) {
                        this.write(m);
                    } else {
                        printColoredHit(m);
                    }
                } catch (Exception e) {
                    // Without ignoreError a write failure becomes a SearchException and stops the
                    // run; with it, a message naming the hit number is written to the output and
                    // reading goes on.
                    if (!ignoreError) {
                        throw new SearchException(e.getMessage());
                    }
                    String o = "Export error when writing molecule " + outMolIndex + ": " + e.getMessage();
                    writeObject(o);
                }
                // Returning false once the limit is reached ends this source, and convert's loop
                // condition then keeps further sources closed.
                if (totalMolIndex >= maxResults) {
                    return false;
                }
            }
        }
        return true;
    }

    private void printColoredHit(Molecule m) {
        // Warns, but goes on coloring, when the output is not MRV.
        if (!outfmt.equals("mrv") && (hitColoring || align != 0)) {
            System.err.println("Warning: --align and --hitColoring options works with MRV output only.");
        }
        HitColoringAndAlignmentOptions hco = new HitColoringAndAlignmentOptions();
        hco.coloring = true;
        hco.alignmentMode = align;
        hco.markushDisplayMode = markushDisplayMode;
        MolSearchOptions mso = getSearchOptions();

        // Works on the unstandardized queries and passes queryStandardizer to HitDisplayTool; each
        // query yields its own colored hit or hits, all written in query order.
        for (int i = 0; i < nonStardardizedQueryStructures.size(); i++) {
            Molecule query = (Molecule) nonStardardizedQueryStructures.get(i);
            HitDisplayTool hdt = new HitDisplayTool(hco, mso, queryStandardizer, query);
            try {
                Molecule[] hit = new Molecule[1];
                if (allHits) {
                    // With --allHits every matching is rendered as a separate molecule; otherwise
                    // only one hit per query is produced.
                    hit = hdt.getHits(m, (Molecule) null, 0);
                } else {
                    hit[0] = hdt.getHit(m);
                }
                if (hit != null) {
                    for (Molecule h : hit) {
                        this.write(h);
                    }
                }
            } catch (Exception ex) {
                // A failure for one query is printed and the loop goes on with the next query.
                ex.printStackTrace();
            }

        }
    }

    private void write(Molecule m) throws IOException {
        // Without a tag name the molecule is exported; with one, the property value is printed,
        // falling back to the molecule name for the tag "name"; a null value prints nothing.
        if (outTagName == null) {
            exporter.write(m);
        } else {
            String tag = m.getProperty(outTagName);
            if (tag == null && "name".equalsIgnoreCase(outTagName)) {
                tag = m.getName();
            }
            writeObject(tag);
        }
    }

    private void searchInDatabase() {
        if (verbose > 0) {
            System.out.println("Searching in database table " + tableName + "\n");
        }
        // Runs one database search for the first query and writes its hits; it shares the output
        // fields with the file path but not the per-target containsQuery test.
        JChemSearch searcher = new JChemSearch();
        searcher.setConnectionHandler(conh);
        searcher.setStructureTable(tableName);
        try {
            MolSearchOptions mso = getSearchOptions();
            DatabaseProperties dbp = new DatabaseProperties(conh);
            // query table: superstructure search by default
            if (dbp.getTableType(tableName) == 4
                    && !searchTypeSet) {
                mso.setSearchType(6);
                System.out.println("Warning: Superstructure search is the default search type for the query tables.");
            }
        } catch (SQLException se) {
            System.err.println(se);
            exit(1);
        }
        searcher.setResultTableMode(0);
        if (verbose > 1) {
            searcher.setInfoToStdError(true);
        }
        MolSearchOptions mso = getSearchOptions();
        SearchOptions so = new SearchOptions();
        // The command-line options are carried over through clonecopy into a SearchOptions and
        // then a JChemSearchOptions, which gets the database-only settings below.
        mso.clonecopy(so);
        JChemSearchOptions jso = new JChemSearchOptions();
        so.clonecopy(jso);
        jso.setCacheRegistrationNeeded(false);
        jso.setDissimilarityThreshold(dissimilarityThreshold);
        jso.setAbsoluteStereo(DBAbsoluteStereo);
        if (expression != null) {
            if (expressionConfigFile != null) {
                jso.setChemTermsFilter(expression);
                jso.setChemTermsFilterConfig(expressionConfigFile);
            } else {
                jso.setChemTermsFilter(expression);
            }
        }
        Molecule query;
        // Only the first query structure is searched in the database; any further queries are not
        // used here.
        if (queryStructures.size() > 0) {
            query = queryStructures.get(0);
        } else {
            query = null;
        }

        searcher.setQueryStructure(query);
        jso.setReturnsNonHits(listNonHits);
        // A limit is passed only when --maxResults was given.
        if(maxResults != Integer.MAX_VALUE)	{
        	jso.setMaxResultCount(maxResults);          
        }
        if (filterQuery != null) {
            jso.setFilterQuery(filterQuery);
        }
    	searcher.setSearchOptions(jso);
        
        try {
            searcher.run();
        } catch (Exception e1) {
            e1.printStackTrace();
            exit(1);
        }

        try {
            if (searchType == 100) {
                // In counting mode only the result count is kept; run prints it as totalMolIndex.
                totalMolIndex = searcher.getResultCount();
            } else {
                if(searcher.getResultCount() != 0) {
                    // Field names whose values are fetched with the hits: the single :T field or
                    // every :M field.
                    ArrayList dataFieldNames = new ArrayList();
                    if (outTagName != null) {
                        dataFieldNames.add(outTagName);
                    } else if (outTagNames != null) {
                        for (int i = 0; i < outTagNames.length; i++) {
                            dataFieldNames.add(outTagNames[i]);
                        }
                    }
                    
                    HitColoringAndAlignmentOptions options = new HitColoringAndAlignmentOptions();
                    if (!outfmt.equals("mrv") && (hitColoring || align != 0)) {
                        System.err.println("Warning: --align and --hitColoring options works with MRV output only.");
                    }
                    if (hitColoring) {
                        options.coloring = true;
                        options.markushDisplayMode = markushDisplayMode;
                    }
                    options.alignmentMode = align;
                    
                    // hits are fetched in batches of 100
                    int cells = searcher.getResultCount();
                    int batchNumber = cells % 100 == 0 ? cells / 100: cells / 100 + 1;
                    for(int j = 0; j < batchNumber; j++)	{
                        int batchSize = cells % 100 == 0 ? 100 : (j + 1 == batchNumber ? cells % 100 : 100);
                        int[] ids = new int[batchSize];
                        for(int k = 0; k < batchSize; k++)	{
                            // The k-th id of batch j is result number j*100+k, so the ids are read
                            // in result order.
                            ids[k] = searcher.getResult(j * 100 + k);
                        }                        
                        ArrayList dataFieldValues = new ArrayList();
                        Molecule[] mols = searcher.getHitsAsMolecules(ids, options, dataFieldNames, dataFieldValues);
                        for(int i = 0; i < mols.length; i++)	{
                            outMolIndex++;
                            if(outTagName != null) {
                                // Entry i of dataFieldValues is an Object[] with one value per
                                // requested field in dataFieldNames order, and its values are
                                // stored as properties on hit i.
                                Object[] dataField = (Object[]) dataFieldValues.get(i);
                                mols[i].setProperty(outTagName, dataField[0].toString());
                            } else if(outTagNames != null) {
                                Object[] dataField = (Object[]) dataFieldValues.get(i);
                                for(int k = 0; k < outTagNames.length; k++)	{
                                    mols[i].setProperty(outTagNames[k],dataField[k].toString());
                                }
                            }
                            String infmt = mols[i].getProperty("informat");
                            int colon = (infmt != null) ? infmt.indexOf(':') : -1;
                            if (infmt != null && colon >= 0) {
                                infmt = infmt.substring(0, colon);
                            }
                            // Database hits with no coordinates (getDim() == 0) are cleaned unless
                            // the output is a Daylight format or cleanDim is 0.
                            boolean cleanNeeded = cleanDim > 0 && infmt != null &&
                                    mols[i].getDim() == 0 &&
                                    !MolHandler.isDaylightFormat(outfmt);
                            if (forceCleaning || cleanNeeded) {
                                mols[i].clean(cleanDim, cleanOpts);
                            }
                            try {
                                write(mols[i]); 
                            }
                            catch (Exception e) {
                                if (!ignoreError) {
                                    // Without ignoreError the exception reaches the outer catch,
                                    // which prints it and calls exit(1); with it, the message is
                                    // written and the next hit follows.
                                    throw e;
                                }
                                String o = "Export error when writing molecule " + outMolIndex + ": " + e.getMessage();
                                writeObject(o);
                            }
                        }
                    }
                    // These notices go to standard output, mixed with the hits when -o was not
                    // given.
                    if(searcher.isMaxResultCountReached()) {
                        System.out.println("(Maximum hits reached)\n");
                    }
                    if(searcher.isMaxTimeReached()) {
                        System.out.println("(Maximum searching time reached)\n");
                    }    
                }
                if (verbose >= 1) {
                    System.err.println("Found " + searcher.getResultCount() + " hits in table " + tableName + ".");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            exit(1);
        }
        hadDB = true;
    }

    private void writeObject(Object o) throws IOException {
        // Null means nothing to write, for example a hit without the requested tag.
        if (o == null) {
            return;
        }

        if (o instanceof String) {
            String s = (String) o;
            if (textmode) {
                // In text mode each '\n'-separated segment is printed with println, so "a\nb"
                // gives two lines.
                int index = 0;
                do {
                    int eolindex = s.indexOf('\n', index);
                    if (eolindex == -1)
                    {
                        eolindex = s.length();
                    }
                    printwr.println(s.substring(index, eolindex));
                    index = eolindex + 1;
                } while (index < s.length());
            } else {
                printwr.print(s);
                // Otherwise the string is printed as is, with a newline added if it lacks one, so
                // every record ends a line.
                if (!s.endsWith("\n"))
                    printwr.print("\n");
                printwr.flush();
            }
        } else if (o instanceof byte[]) {
            byte[] d = (byte[]) o;
            // Byte arrays go straight to ostream without PrintWriter conversion.
            ostream.write(d);
            ostream.flush();
        }
    }

    private boolean containsQuery(Molecule m) throws SearchException {
        // The search runs on a clone, so standardizing it and setting it as the target leave m
        // unchanged for writing; only the dissimilarity property is set on m itself.
        Molecule m1 = (Molecule) m.clone();
        prepareMolSearch(m1);
        boolean match;
        MolSearchOptions mso = msearch.getSearchOptions();
        boolean undefRMatchingGroup = mso.isUndefinedRAtomMatchingGroup();
        boolean isSuper = mso.isSuperstructureSearch();
        boolean groupHitsRequired = false;
        int qn = queryStructures.size();

        // When no query structure was read but an expression exists, the expression alone decides
        // the match; it is compiled on the first such target.
        if (qn == 0 && expression != null) {
            try {
                if (evaluator == null) {
                    evaluator = new Evaluator();
                    context = new MolContext();
                    jep = evaluator.compile(expression, MolContext.class);
                }
                context.setMolecule(m1);
                match = jep.evaluate_boolean(context);
                return match;
            } catch (ParseException ex) {
                ex.printStackTrace();
                throw new SearchException(ex.getMessage());
            }
        }

        // AND returns false at the first query that fails, OR returns true at the first that
        // matches; if the loop finishes, AND means every query matched and OR means none did.
        for (int i = 0; i < qn; i++) {
            if (searchType == 3) {
                MolHandler mh = new MolHandler(m1);
                byte[] targetFP = mh.generateFingerprintInBytes(16, 2, 6);
                // Dissimilarity is 1 minus the Tanimoto coefficient; at Tanimoto 0.8 it is 0.2,
                // which matches when the threshold is 0.2 or more, and the value is stored on the
                // original molecule.
                double dissim = 1.0 - Similarity.getTanimoto(queryFP[i], targetFP);
                match = dissim <= dissimilarityThreshold;
                m.setProperty("dissimilarity", String.valueOf(dissim));
            } else {
                if (qn > 1 || firstQuery) {
                    Molecule query = queryStructures.get(i);
                    msearch.setQuery(query);
                    // getting query-role molecule (target in case of superstructure search)
                    Molecule qRoleMol = isSuper ? msearch.getTarget() : query;
                    // Group hits are needed with --allHits when the query-role molecule has an
                    // undefined R-atom matched as a group, contains homology, or Markush search
                    // uses hit index type 0.
                    groupHitsRequired = allHits
                            && (undefRMatchingGroup && SearchUtil.hasUndefinedRAtom(qRoleMol)
                            || HomologyConstants.containsHomology(qRoleMol, true)
                            || (getSearchOptions().isMarkushEnabled() &&
                            getSearchOptions().getHitIndexType() == 0));
                    firstQuery = false;
                }
                if (allHits) {
                    // Only one of hits and groupHits is computed; a non-null result means at least
                    // one matching was found.
                    int[][] hits = groupHitsRequired ? null : msearch.findAll();
                    int[][][] groupHits = groupHitsRequired ? msearch.findAllGroups() : null;
                    match = (hits != null || groupHits != null);
                    try {
                        if (searchType != 100) {
                            if (match) // print hits
                            {
                                // The header gives the hit count and, with several queries, the
                                // query index (-1 otherwise); because it is written now, the
                                // report comes before the molecule that convert0 writes.
                                String header =
                                        SearchUtil.getHitReportHeader(groupHitsRequired ?
                                            groupHits.length : hits.length, qn > 1 ? i : -1);
                                writeObject(header);
                                if (groupHitsRequired) {
                                    printGroupHits(groupHits);
                                } else {
                                    printHits(hits);
                                }
                            }
                        } else {
                            if (match) // count hits
                            {
                                int hl = groupHitsRequired ?
                                    groupHits.length : hits.length;
                                // convert0 adds 1 for this molecule, so hl-1 is added here; three
                                // matchings give +2 here and +1 there. Returning at once skips any
                                // later queries.
                                totalMolIndex += (hl - 1);
                                return true;
                            }
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        exit(1);
                    }
                } else {
                    // Without --allHits only the existence of a match is checked.
                    match = msearch.isMatching();
                }
            }
            if (andMultipleQueries && (!match)) {
                return false;
            }
            if ((!andMultipleQueries) && match) {
                return true;
            }
        } // for

        if (andMultipleQueries) {
            return true;
        }
        return false;
    }

    private void prepareMolSearch(Molecule m) {
        // Above verbose level 2 the search engine also runs verbosely.
        if (verbose > 2) {
            getSearchOptions().setVerbose(true);
            System.out.println("verbose");
        }
        // Structure standardization
        standardize(m, false);
        msearch.setTarget(m);
    }

    private void printHits(int[][] hits) throws IOException {
        // One buffer is reused: each hit is formatted into it and written as its own record.
        StringBuffer sb = new StringBuffer(200);
        for (int j = 0; j < hits.length; j++) {
            sb.setLength(0);
            SearchUtil.sprintHit(hits[j], j, sb);
            writeObject(sb.toString());
        }
    }

    private void printGroupHits(int[][][] groupHits) throws IOException {
        StringBuffer sb = new StringBuffer(200);
        // Same as printHits, but every group hit is formatted as one record.
        for (int j = 0; j < groupHits.length; j++) {
            sb.setLength(0);
            SearchUtil.sprintGroupHit(groupHits[j], j, sb);
            writeObject(sb.toString());
        }
    }

    /**
     * Gives the current (output) file position.
     *
     * @exception java.io.IOException If this operaton is not supported
     * for the output stream.
     */
    public long otell() throws IOException {
        // Only oraf can report a position; without it the call fails instead of guessing from
        // ostream.
        if (oraf == null) {
            throw new IOException("Search cannot determine output file position");
        }
        return oraf.getFilePointer();
    }

    /**
     * Closes the output file.
     *
     * @exception java.io.IOException If the output file was not opened
     * by this object or closing it fails.
     */
    public void close() throws IOException {
        // Closes only oraf; ostream and the exporter are closed elsewhere, by run.
        if (oraf == null) {
            throw new IOException("Search cannot close file opened by someone else");
        } else {
            oraf.close();
        }
    }

    private void printError(Exception ex) {
        printError(ex, ex.getMessage());
    }

    private void printError(String msg) {
        printError(null, msg);
    }

    private void printError(Exception ex, String msg) {
        // Builds a location prefix from the current source's name, the stream's line count and the
        // molecule number counting from 1; for inMolIndex 4 it reads "error in molecule 5", and
        // for the first molecule no number is added.
        Object o = inFiles.get(inFileIndex);
        String s = "";
        if (o instanceof String) {
            s += o + ":";
        } else if (o instanceof File) {
            s += ((File) o).getPath() + ":";
        }
        if (mis != null) {
            s += mis.getLineCount() + ": error in molecule";
            if (inMolIndex > 0) {
                s += " " + (inMolIndex + 1);
            }
            s += ":";
        }
        System.err.println(s + msg);
        // The stack trace is printed only for a real exception and only while isStackTracePrinted
        // is true.
        if (ex != null && isStackTracePrinted) {
            ex.printStackTrace();
        }
    }

    private int run() {
        // n counts the convert calls that returned true, each of which read a molecule; it is used
        // only for the summary.
        hadDB = false;
        int n = 0;
        try {
            while (convert()) {
                n++;
            }
            if (molimp != null) {
                molimp.close();
            }
            if (searchType == 100) {
                // In counting mode the total is the single line of output.
                writeObject(Integer.toString(totalMolIndex));
            }
        } catch (
                IOException ex) {
            printError(ex);
            return 1;
        } catch (
                SearchException sex) {
            printError(sex);
            return 1;
        } finally {
            try {
                // The exporter is closed whether or not the loop failed, and a close failure is
                // only reported.
                exporter.close(2);
            } catch (
                    IOException e) {
                printError(e);
            }
        }
        // The summary is skipped after a database search, where n does not count database hits.
        if (verbose > 0 && !hadDB) {
            if (n == 0) {
                System.err.println("No structures found.");
            } else {
                System.err.print(n + " molecule");
                if (n > 1) {
                    System.err.print("s");
                }
                System.err.println(" processed.");
            }
        }
        return 0;
    }

    public static void main(String[] args) {
        // Without arguments the help text is printed and nothing else happens.
        if (args.length == 0) {
            System.out.println(strhelp);
            return;
        }
        int ecode = 0;
        Search mc = new Search();
        try {
            mc = new Search();
            // The required order: parse the arguments, parse the queries and open the output, then
            // search; any exception along the way sets exit code 1.
            mc.setParameters(args);
            mc.init();
            ecode = mc.run();
        } catch (Exception ex) {
            ex.printStackTrace();
            ecode = 1;
        }
        exit(ecode);
    }

    public static void mainWithoutExit(String[] args) {
        // Clears the inherited isExitAllowed flag before the normal entry point runs.
        isExitAllowed = false;
        main(args);
    }

    public static void mainWithoutExitStackTrace(String[] args) {
        // Also turns off stack traces in printError, then runs the same way as mainWithoutExit.
        isStackTracePrinted = false;
        mainWithoutExit(args);
    }
}
