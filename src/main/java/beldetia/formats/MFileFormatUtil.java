/*
 * Keeps a registry of molecule file formats and offers string helpers that split format names,
 * options, encodings and file names, and that guess whether text is a file name or a one-line
 * molecule notation. At class load, processRegistry reads a properties resource into the shared
 * formatMap and formatList, and initFormats then builds the extension and format-name arrays from
 * formatList. registerFormat can add a format later and rebuilds those arrays. createRecordReader,
 * createExportModule and findFormats pick formats by matching names against formatList in
 * registration order, while the split and recognize helpers work only on strings.
 */
package beldetia.formats;

import beldetia.formats.recognizer.AbbrevGroupRecognizer;
import beldetia.formats.recognizer.CubeRecognizer;
import beldetia.formats.recognizer.JTFRecognizer;
import beldetia.formats.recognizer.NameRecognizer;
import beldetia.formats.recognizer.PDBRecognizer;
import beldetia.formats.recognizer.PeptideRecognizer;
import beldetia.formats.recognizer.SMILESRecognizer;
import beldetia.marvin.io.Encoding;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.util.Environment;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MMoleculeProp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Contains helper functions for MFileFormat.
 */
public class MFileFormatUtil {
    /**
     * Bit flags returned by preprocessFormatAndOptions; each is a distinct power of two, so they
     * can be OR'ed and tested with a mask.
     */
    public static final int MULTISET = 1;
    public static final int MOLMOVIE = 2;
    public static final int NOMOLMOVIE = 4;

    /**
     * Built by initFormats: the first half holds ".ext" for every extension of every listed
     * format, and the second half holds the same entries with ".gz" appended.
     */
    private static String[] molfileExtensions;
    /**
     * Built by initFormats from the names of formats without flag bit 2, plus xml, txt, html, htm
     * and cgi; entries carry no leading dot.
     */
    private static String[] otherExtensions; // xml, html etc.
    /**
     * Names of the formats in formatList whose flags have bit 2 set; splitFormatAndOptions accepts
     * these as a bare format name with no colon.
     */
    private static String[] importableFormats;
    /**
     * Interleaved name/extension pairs, such as "mol", ".mol", followed by the "gzip:"-prefixed
     * names paired with ".gz" extensions; read in steps of two.
     */
    private static String[] molfileFormatExtensionArray;

    /**
     * Maps every name of a format to the most recently registered format that uses that name.
     */
    private static Map<String,MFileFormat> formatMap = new HashMap<String,MFileFormat>();
    /**
     * Formats in registration order; a later format replaces earlier entries when registerFormat0
     * finds it highly registered.
     */
    private static List<MFileFormat> formatList = new ArrayList<MFileFormat>();

    static {
        // The registry must be read first, because initFormats derives every extension array from
        // formatList; until initFormats has run, the array fields are null.
        processRegistry("beldetia/formats/registry.properties");
        initFormats();
    }

    /**
     * Reads key=value lines from a classpath resource: a value ending in ".properties" names
     * another registry that is read recursively, and any other value names a class and a static
     * MFileFormat field to register. The keys themselves are not used.
     */
    private static void processRegistry(String resourcePath) {
        String pkg = getPackage(resourcePath);

        // Any IOException, and any failure to load the class or read the field, is rethrown as a
        // RuntimeException; because this runs from the static initializer, the class then fails to
        // initialize.
        try {
            InputStream in = Environment.getResourceAsStream(MFileFormatUtil.class, "/"+resourcePath);
            if (in == null) {
                System.err.println("Cannot find "+resourcePath);
                return;
            }            
            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader lnr = new BufferedReader(isr);

            for (String line = null; (line = lnr.readLine()) != null;) {
                // Only a '#' in the very first column marks a comment, since the test runs before
                // trim.
                if (line.startsWith("#")) {
                    continue;
                }
                line = line.trim();
                // Lines without '=' are skipped; the split is at the first '=', so a value may
                // itself contain '='.
                int sep = line.indexOf("=");
                if (sep == -1) {
                    continue;
                }
                String key = line.substring(0, sep);
                String value = line.substring(sep + 1);
                if (value.endsWith(".properties")) {
                    // Strips the 11 characters of ".properties"; a name without '/' is resolved in
                    // this registry's own directory, e.g. "x.properties" read from
                    // "beldetia/formats" becomes "beldetia/formats/x.properties".
                    value = value.substring(0, value.length()-11);
                    if (getPackage(value) == null) {
                        value = pkg+"/"+value+".properties";
                    }
                    processRegistry(value);
                } else {
                    // The value is split at its last dot, e.g. "a.b.Formats.MOL" gives class
                    // "a.b.Formats" and field "MOL".
                    int pos = value.lastIndexOf('.');
                    String pkgName = value.substring(0, pos);
                    String fmtName = value.substring(pos + 1);
                    try {
                        Class clazz = Class.forName(pkgName);
                        // get(null) reads a static field, and the cast requires the field to hold
                        // an MFileFormat.
                        MFileFormat fmt = (MFileFormat) clazz.getField(fmtName).get(null);
                        registerFormat0(fmt);
                    } catch (ClassNotFoundException e) {
                        throw new RuntimeException(e);
                    } catch (NoSuchFieldException e) {
                        throw new RuntimeException(e);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            lnr.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the directory part before the last '/', e.g. "beldetia/formats/registry.properties"
     * gives "beldetia/formats", or null when the path has no '/'.
     */
    private static String getPackage(String path) {
        int pos = path.lastIndexOf('/');
        return pos >= 0 ? path.substring(0, pos) : null;
    }

    /** Test to find out if a string probably is not a molfile.
     *
     *  Note that the format mentioned in the text does not have to be one of the supported
     *  molfile formats, it can be xml, html, etc.
     */
    public static boolean isURLOrFileName(String s) {
        // Any line break means multi-line content, so the text cannot be a single file name or
        // URL.
        if (s.indexOf('\r') >= 0 || s.indexOf('\n') >= 0) {
            return false;
        }
        // MDLV30|SDF files may contain escaped quotes in strings. Filenames surrounded by quotes
        // must not have escaped quotes; we cannot say an unfinished molfile is a filename.
        int endOfLineBlock = s.indexOf("M  END");
        // A backslash within the three characters before "M  END" is read as an escaped quote from
        // a molfile string; the index must exceed 2 so that all three lookbacks stay inside the
        // string.
        if (endOfLineBlock > 2 && (s.charAt(endOfLineBlock-1)=='\\' ||
            s.charAt(endOfLineBlock-2)=='\\' || s.charAt(endOfLineBlock-3)=='\\')) {
            return false;
        }

        String trimmed = s.trim();
        // XML or CML content is rejected before the extension test, so inline markup is never
        // taken for a file name.
        if (trimmed.startsWith("<?xml") || trimmed.startsWith("<cml")) {
            return false;
        }
        // A known molfile extension (optionally with ".gz") or an other extension such as ".html"
        // is enough to accept the string.
        if (getKnownExtension(s) != null) {
            return true;
        }

        int n = s.indexOf('?');
        if (n > 1) {
            String path = s.substring(0, n).toLowerCase();
            int m = path.lastIndexOf('.');
            if (m != -1) {
                for (++m; m<path.length(); ++m) {
                    char c = path.charAt(m);
                    if (c<'a' || c>'z') {
                        break;
                    }
                }
                if (m == path.length()) {
                    return true;
                }
            }
        }

        // Parentheses and brackets are typical of SMILES and similar notations, so any of them
        // makes the string not a file name.
        for (int i=0; i<s.length(); ++i) {
            if ("()[]".indexOf(s.charAt(i)) >= 0) {
                return false;
            }
        }

        // Reached only when none of the tests above decided; the string counts as a name unless a
        // one-line notation recognizes it.
        if (recognizeOneLineFormat(s) != null) {
            return false;
        }

        return true;
    }

    /**
     * Two nulls match, and a null format matches nothing else. Options after ':' are dropped
     * before comparing, e.g. "sdf:-a" against "mdl" reduces to "sdf", which is in the mdl family,
     * so true.
     */
    public static boolean isSubFormatOf(String subFormat, String format) {
        if (format == null) {
            return subFormat == null;
        }
        if (subFormat == null) {
            return false;
        }
        if (subFormat.equals(format)) {
            return true;
        }
        int n = subFormat.indexOf(':');
        if (n>=0) {
            subFormat = subFormat.substring(0, n);
        }
        if (subFormat.equals(format)) {
            return true;
        }
        if (format.equals("mdl")) {
            return subFormat.equals("mol") || subFormat.equals("sdf") ||
                    subFormat.equals("rdf") || subFormat.equals("rxn");
        }
        if (format.equals("csmdl")) {
            return subFormat.equals("csmol") || subFormat.equals("cssdf") ||
                    subFormat.equals("csrdf") || subFormat.equals("cxrxn");
        }
        return false;
    }

    /**
     * Accepts only a lowercase letter followed by lowercase letters or digits, so "mol2" passes
     * while "Mol" or an empty string fail.
     */
    private static boolean canBeFormatName(String s) {
        if (s.length() == 0) {
            return false;
        }
        char cc = s.charAt(0);
        if (cc < 'a' || cc > 'z') {
            return false;
        }
        for (int i=1; i<s.length(); ++i) {
            cc = s.charAt(i);
            if ((cc < 'a' || cc > 'z') && (cc < '0' || cc > '9')) {
                return false;
            }
        }
        return true;
    }

    /**
     * The order of tests decides overlaps: a string that can be SMARTS but not SMILES is
     * "cxsmarts" first, a SMARTS-capable line with a CXSMILES extension is "cxsmiles", and only
     * then plain SMILES, abbreviation groups, three-letter and one-letter peptides and names are
     * tried. Returns null when nothing matches.
     */
    public static String recognizeOneLineFormat(String s) {
        boolean possibleSMARTS = SMILESRecognizer.canBeSMARTS(s);
        if (possibleSMARTS && !SMILESRecognizer.canBeSMILES(s)) {
            return "cxsmarts";
        }

        if (possibleSMARTS && SMILESRecognizer.isCxSMILESLine(s)) {
            return "cxsmiles";
        }
        if (SMILESRecognizer.canBeSMILES(s)) {
            return "smiles";
        }
        if (AbbrevGroupRecognizer.testLine(s) != 0) {
            return "abbrevgroup";
        }
        if (PeptideRecognizer.canBe3LetterPeptide(s)) {
            return "peptide:3";
        }
        if (PeptideRecognizer.canBe1LetterPeptide(s)) {
            return "peptide:1";
        }
        if (NameRecognizer.isName(s)) {
            return "name";
        }

        return null;
    }

    private static boolean canBeSMILESComment(String comment) {
        return SMILESRecognizer.isComment(comment);
    }

    public static boolean canBeAbbrevgroup(String line) {
        return AbbrevGroupRecognizer.testLine(line) != 0;
    }

    public static boolean canBeJTF(String line) {
        return JTFRecognizer.canBeJTFHeader(line);
    }

    public static boolean canBePDBRecord(String line) {
        return PDBRecognizer.testRecord(line) != 0;
    }

    public static boolean isCubeLine(String line, int index) {
        return CubeRecognizer.isCubeLine(line, index);
    }

    /**
     * Splits a line at spaces, colons, semicolons, commas and tabs outside quotes. Only quoted
     * text is stored as a field; a delimiter at line start or right after another delimiter stores
     * a null, and unquoted characters only clear lastDelim. For example "'a','b'" gives ["a","b"]
     * and ",'a'" gives [null,"a"]. Null or empty input, or an unclosed quote, gives null.
     */
    public static String[] getJTFFields(String line) {
        String[] ret = new String[0];
        int retIndex = 0;

        if (line == null) {
            return null;
        }
        if (line.length() == 0) {
            return null;
        }

        boolean quote = false;
        char quoteCh = 0;
        int quoteStart = 0;

        // Starting as true makes a leading delimiter record an empty (null) field.
        boolean lastDelim = true;
        for (int i=0; i<line.length(); i++) {
            char ch = line.charAt(i);
            // A quote opens only when none is open; either quote character may open, and only the
            // same character closes, so ' inside "..." is kept as text.
            if (!quote && (ch == '"' || ch == '\'')) {
                quote = true;
                quoteStart = i + 1;
                quoteCh = ch;
            } else if (ch == quoteCh) {
                quote = false;
                ret = addToStringArray(ret, retIndex++,
                        line.substring(quoteStart, i));
            }

            // Delimiters inside quotes are ignored because quote is still true there.
            if (!quote && " :;,\t".indexOf(ch) != -1) {
                if (lastDelim) {
                    ret = addToStringArray(ret, retIndex++, null);
                }
                lastDelim = true;
            } else {
                lastDelim = false;
            }
        }

        if (quote) {
            return null;
        }

        // ret grows by doubling, so it is cut to exactly retIndex entries before returning.
        if (ret.length != retIndex) {
            String[] tmp = new String[retIndex];
            System.arraycopy(ret, 0, tmp, 0, tmp.length);
            return tmp;
        } else {
            return ret;
        }
    }

    /**
     * Separates trailing options in {...} or (...) from a file name, e.g. "a.mol{gzip}" gives
     * ["a.mol","gzip"]. A trailing ')' is used only when the text cannot be SMARTS, a name or a
     * peptide, so such notations are kept whole. Without a matching opening bracket the options
     * are null.
     */
    public static String[] splitFileAndOptions(String s) {
        String options = null;
        int n = -1;
        if (s.endsWith("}") || (s.endsWith(")") && !SMILESRecognizer.canBeSMARTS(s) && !NameRecognizer.isName(s) && !PeptideRecognizer.canBe1LetterPeptide(s) && !PeptideRecognizer.canBe3LetterPeptide(s))) {
            n = findOpeningBracket(s);
        }
        if (n >= 0) {
            options = s.substring(n + 1, s.length() - 1);
            s = s.substring(0, n);
        }
        return new String[]{s, options};
    }

    /**
     * Scans backwards from the last character, counting nested closing and opening brackets of the
     * same kind, and stops where the depth returns to zero. For "f(a(b))" this is index 1; if the
     * brackets never balance the loop runs out and -1 is returned.
     */
    private static int findOpeningBracket(String s) {
        int nestedLevel = 0;
        int n = s.length()-1;
        char end = s.charAt(n);
        char start = end=='}' ? '{' : (end==')' ? '(' : 0);

        for (; n>=0; --n) {
            char c = s.charAt(n);
            if (c == end) {
                nestedLevel++;
            } else if (c == start) {
                nestedLevel--;
            }
            if (nestedLevel == 0) {
                break;
            }
        }
        return n;
    }

    /**
     * Uses importableFormats, so a bare string without a colon is taken as a format only if it
     * names an importable format.
     */
    public static String[] splitFormatAndOptions(String s) {
        return splitFormatAndOptions(s, importableFormats);
    }

    /**
     * Returns [format, options]. "mol:H" gives ["mol","H"], ":H" gives [null,"H"], "Mol:H" gives
     * [null,"Mol:H"] because "Mol" cannot be a format name, and a listed name such as "sdf" gives
     * ["sdf",""]. Null input gives [null,null].
     */
    private static String[] splitFormatAndOptions(String s, String[] formats) {
        String[] ret = new String[2];
        ret[1] = s;
        if (s != null) {
            int n = s.indexOf(':');
            if (n==0) {
                ret[1] = s.substring(1);
            } else if (n>0) {
                // A colon might introduce a format name
                String fmt = s.substring(0, n);
                if (!canBeFormatName(fmt)) {
                    return ret;
                }
                ret[0] = fmt;
                ret[1] = s.substring(n+1);
            } else if (formats != null) {
                // no colon: the whole string may still be a format name
                for (int i=0; i<formats.length; ++i) {
                    if (formats[i].equals(s)) {
                        ret[0] = s;
                        ret[1] = "";
                        return ret;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Separates special options from other options.
     *
     * param fmtAndOpt the return value of MFileFormatUtil.splitFormatAndOptions.
     *
     * @return MULTISET|MOLMOVIE|NOMOLMOVIE flags
     */
    public static int preprocessFormatAndOptions(String[] fmtAndOpt) {
        // Changes fmtAndOpt[1] in place, so the caller's array holds the remaining options
        // afterwards.
        String options = fmtAndOpt[1];
        int flags = 0;
        if (options != null) {
            int len = 0;
            // "NOMOLMOVIE" is tested before "MOLMOVIE", though neither is a prefix of the other;
            // len is the length of the matched keyword.
            if (options.startsWith("MULTISET")) {
                flags |= MULTISET;
                len = 8;
            } else if (options.startsWith("NOMOLMOVIE")) {
                flags |= NOMOLMOVIE;
                len = 10;
            } else if (options.startsWith("MOLMOVIE")) {
                flags |= MOLMOVIE;
                len = 8;
            }

            // Skips separators after the keyword (control characters, spaces, commas, semicolons),
            // e.g. "MULTISET, H" gives flag MULTISET and options "H". With no keyword, len starts
            // at 0 and leading separators are still removed.
            for (; len<options.length(); ++len) {
                char c = options.charAt(len);
                if (c > ' ' && c != ',' && c != ';') {
                    break;
                }
            }
            fmtAndOpt[1] = options.substring(len);
        }
        return flags;
    }

    /** Splits options and encoding specification.
     *
     *  @param opt the options to split (e.g. "FLUSH;enc{ISO8859-1};MOL;")
     *
     *  @return two-element array, first element: the canonical encoding name
     *  or null if the encoding specifier was not present,
     *  second element: the remaining options (e.g. "FLUSH;;MOL;");
     *  null if opt is null
     */
    public static String[] getEncodingFromOptions(String opt) {
        if (opt == null) {
            return null;
        }

        // separate encoding option
        StringBuffer filtered = new StringBuffer();
        String enc = null;
        // Only the first "enc{" is handled, and its closing '}' is the next one after it; without
        // a closing brace the options stay unchanged and enc stays null.
        int n = opt.indexOf("enc{");
        if (n >= 0) {
            int m = opt.indexOf("}", n+1);
            if (m >= 0) {
                filtered.append(opt.substring(0, n));
                enc = Encoding.canonicalName(opt.substring(n+4, m));
                filtered.append(opt.substring(m+1));
                opt = filtered.toString();
            }
        }

        return new String[]{enc, opt};
    }

    /** Verifies whether an encoding is supported by the JVM we are running.
     *
     *  @param enc the name of the character set, null is ignored
     *  @throws IllegalArgumentException if the character set name is not supported
     */
    public static void testEncoding(String enc) throws IllegalArgumentException {
        if (enc == null) {
            return;
        }
        // Encoding a short sample with the given charset name is the test; a name the JVM lacks
        // raises UnsupportedEncodingException, which is turned into IllegalArgumentException.
        String sampleIn = "TEST";
        try {
            sampleIn.getBytes(enc);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Encoding \""+enc+"\" is not supported");
        }
    }

    // file names ending in these extensions (e.g. "mol.vmn") must have an explicit format name; these formats cannot be
    // guessed from the file contents
    public static String getUnguessableFormat(String s) {
        if (s != null) {
            // The comparison ignores case, so "A.SMI" also maps to "cxsmiles".
            s = s.toLowerCase();
            if (s.endsWith(".smiles")) {
                return "cxsmiles";
            }
            if (s.endsWith(".smarts")) {
                return "cxsmarts";
            }
            if (s.endsWith(".smi")) {
                return "cxsmiles";
            }
            if (s.endsWith(".sma")) {
                return "cxsmarts";
            }
            if (s.endsWith(".cxsmiles")) {
                return "cxsmiles";
            }
            if (s.endsWith(".cxsmarts")) {
                return "cxsmarts";
            }
            if (s.endsWith(".cxsmi")) {
                return "cxsmiles";
            }
            if (s.endsWith(".cxsma")) {
                return "cxsmarts";
            }
            if (s.endsWith(".vmn")) {
                return "vmn";
            }
        }
        return null;
    }

    public static String getFileExtensionLC(File f) {
        return getFileExtensionLC(f.getName());
    }

    /**
     * Returns the text after the last dot, e.g. "x.tar.gz" gives "gz", or null when there is no
     * dot.
     */
    public static String getFileExtensionLC(String s) {
        int n = s.lastIndexOf('.');
        if (n != -1) {
            return s.substring(n+1);
        }
        return null;
    }

    /**
     * Returns a format name based on a valid molfile extension (e.g. ".mol",
     * ".mrv").in the supplied String
     */
    public static String getMostLikelyMolFormat(String s) {
        if (s != null) {
            // Checks each extension in the pairs in formatList order and returns the first
            // matching format name, e.g. "a.mol.gz" gives "gzip:mol" when "mol" lists extension
            // "mol". The string is compared as given, with no case change.
            for (int i=0; i<molfileFormatExtensionArray.length; i+=2) {
                if (s.endsWith(molfileFormatExtensionArray[i+1])) {
                    return molfileFormatExtensionArray[i];
                }
            }
        }
        return null;
    }

    /**
     * Returns the extension of the supplied filename. Is the filename does not
     * end with a known extension, null is returned.
     *
     * @param s a filename
     * @return a known extension, or null
     */
    public static String getKnownExtension(String s) {
        // Molfile extensions already start with a dot, while other extensions get one added here;
        // the result is returned in the same form, with or without the dot.
        s = s.toLowerCase();
        for (int i=0; i<molfileExtensions.length; i++) {
            String ext = molfileExtensions[i];
            if (s.endsWith(ext)) {
                return ext;
            }
        }
        for (int i=0; i<otherExtensions.length; i++) {
            String ext = otherExtensions[i];
            if (s.endsWith("."+ext)) {
                return ext;
            }
        }
        return null;
    }

    public static String[] getMolfileExtensions() {
        // Returns a copy, so callers cannot change the shared array.
        String[] ret = new String[molfileExtensions.length];
        System.arraycopy(molfileExtensions, 0, ret, 0, ret.length);
        return ret;
    }

    /** returns the names of formats importable by default
     */
    public static String[] getMolfileFormats() {
        String[] ret = new String[importableFormats.length];
        System.arraycopy(importableFormats, 0, ret, 0, ret.length);
        return ret;
    }

    /**
     * Returns true when no export module exists for the format or when creating it fails;
     * otherwise the module decides.
     */
    public static boolean isOutputCleanable(String format) throws SecurityException {
        try {
            MolExportModule mexp = createExportModule(format);
            return (mexp == null || mexp.isCleanable());
        } catch (MolExportException e) {
        }
        return true;
    }

    /**
     * Appends o at index i. The first call on an empty array with i 0 allocates 8 slots, and a
     * full array doubles, e.g. i 8 on an 8-slot array copies into 16 slots.
     */
    private static String[] addToStringArray(String[] a, int i, String o) {
        if ((a != null && a.length != 0) || i != 0) {
            if (i == a.length) {
                String[] tmp = new String[2*a.length];
                System.arraycopy(a, 0, tmp, 0, i);
                a = tmp;
            }
        } else {
            a = new String[8];
        }
        a[i] = o;
        return a;
    }

    public static String guessPeptideFormat(String pep) {
        return PeptideRecognizer.guessPeptideFormat(pep);
    }

    /**
     * Sets flag bit 0x8000 on the format before registering it, then rebuilds the extension and
     * name arrays so that lookups see it.
     */
    public static void registerFormat(MFileFormat fmt) {
        fmt.flags |= 0x8000L;
        registerFormat0(fmt);
        initFormats();
    }

    /**
     * Every name of fmt is mapped to fmt in formatMap, replacing any earlier format with that
     * name.
     */
    private static void registerFormat0(MFileFormat fmt) {
        // Register the format
        String[] fmtNames = fmt.getNames();
        boolean highlyRegistered = false;
        for (int i=0; i<fmtNames.length; ++i) {
            if (!highlyRegistered) {
                MFileFormat exFmt = formatMap.get(fmtNames[i]);
                if (exFmt != null) {
                    long exFlags = exFmt.getFlags();
                    // The new format counts as highly registered when its flags contain all flags
                    // of an existing format with the same name, e.g. existing 0x3 and new 0x8003.
                    if ((fmt.getFlags() & exFlags) == exFlags) {
                        highlyRegistered = true;
                    }
                }
            }
            formatMap.put(fmtNames[i], fmt);
        }

        // Scanning from the end lets remove(i) run without shifting the entries still to be
        // visited.
        if (highlyRegistered) {
            // Remove previous default format string specifications
            for (int i=formatList.size()-1; i>=0; --i) {
                MFileFormat tmpFmt = formatList.get(i);
                for (int j=0; j<fmtNames.length; ++j) {
                    if (tmpFmt.matches(fmtNames[j], 0, 0)) {
                        formatList.remove(i);
                        break;
                    }
                }
            }
        }
        // The new format is always appended, so with several matches findFormats returns older
        // formats first.
        formatList.add(fmt);
    }

    /**
     * Rebuilds all derived arrays from formatList; it must run after every change to formatList,
     * or the extension lookups go stale.
     */
    private static void initFormats() {
        // format names and extensions, interleaved
        List<String> namesAndExtensions = new ArrayList<String>();

        List<String> importableFormatsList = new ArrayList<String>();
        List<String> otherExtensionsList = new ArrayList<String>();

        for (MFileFormat fmt : formatList) {
            String name = fmt.getName();
            String[] exts = fmt.getExtensions();
            for (int i=0; i<exts.length; ++i) {
                namesAndExtensions.add(name);
                namesAndExtensions.add("."+exts[i]);
            }

            // Formats with flag bit 2 are listed as importable; the others add their name, not
            // their extensions, to the other extensions.
            if ((fmt.getFlags() & 2L) != 0) {
                importableFormatsList.add(name);
            } else {
                otherExtensionsList.add(name);
            }
        }

        // len counts name/extension pairs; with formats "mol" (ext mol) and "sdf" (ext sdf), len
        // is 2 and molfileExtensions becomes [".mol", ".sdf", ".mol.gz", ".sdf.gz"].
        int len = namesAndExtensions.size()/2;
        molfileExtensions = new String[2*len];
        molfileFormatExtensionArray = new String[4*len];
        for (int i=0; i<len; ++i) {
            int i0 = 2*i;
            String fmt = namesAndExtensions.get(i0);
            String ext = namesAndExtensions.get(i0+1);
            molfileFormatExtensionArray[i0] = fmt;
            molfileFormatExtensionArray[i0+1] = ext;
            molfileExtensions[i] = ext;

            // The gzip entries start at index 2*len in the interleaved array, after all plain
            // pairs, so plain extensions are checked first.
            int j = i0+2*len;
            molfileFormatExtensionArray[j] = "gzip:"+fmt;
            ext = ext+".gz";
            molfileFormatExtensionArray[j+1] = ext;
            molfileExtensions[len+i] = ext;
        }
        StringTokenizer st = new StringTokenizer("xml txt html htm cgi");
        while (st.hasMoreTokens()) {
            otherExtensionsList.add(st.nextToken());
        }
        otherExtensions = new String[otherExtensionsList.size()];
        otherExtensionsList.toArray(otherExtensions);

        importableFormats = new String[importableFormatsList.size()];
        importableFormatsList.toArray(importableFormats);
    }

    public static MFileFormat getFormat(String name) {
        return formatMap.get(name);
    }

    /**
     * Keeps formatList order and passes mask and flags through to matches unchanged.
     */
    public static MFileFormat[] findFormats(String name, long mask, long flags) {
        List<MFileFormat> list = new ArrayList<MFileFormat>();
        for (MFileFormat format : formatList) {
            if (format.matches(name, mask, flags)) {
                list.add(format);
            }
        }
        MFileFormat[] formats = new MFileFormat[list.size()];
        list.toArray(formats);
        return formats;
    }

    public static MRecordReader createRecordReader(InputStream is, String format) throws MolFormatException, IOException {
        return createRecordReader(is, format, null, null);
    }

    /**
     * An existing MolInputStream is used as it is, so encoding and charEnc are then ignored;
     * otherwise the format part of formatAndOptions is handed to a new MolInputStream. Returns
     * null when the stream reports no format.
     */
    public static MRecordReader createRecordReader(InputStream is, String formatAndOptions, String encoding, String charEnc) throws MolFormatException, IOException {
        MolInputStream in;
        if (is instanceof MolInputStream) {
            in = (MolInputStream) is;
        } else {
            String[] fa = splitFormatAndOptions(formatAndOptions);
            in = new MolInputStream(is, fa[0], encoding, charEnc);
        }
        String format = in.getFormat();
        if (format == null) {
            return null;
        }
        // Options after ':' are removed only for the lookup; each reader still receives the full
        // formatAndOptions.
        int n = format.indexOf(':');
        if (n > 0) {
            format = format.substring(0, n);
        }
        MFileFormat[] formats = findFormats(format, 0, 0);
        MRecordReader ret = null;
        // Formats are tried in registration order until one returns a reader, so a null result
        // means no matching format could read the stream.
        for (int i = 0; i < formats.length && ret==null; ++i) {
            ret = formats[i].createRecordReader(in, formatAndOptions);
        }
        return ret;
    }

    /**
     * First looks up the full string with mask and flags 1L, then, if nothing matches, only the
     * part before ':'. The module of the first match is returned, or null when neither lookup
     * finds one.
     */
    public static MolExportModule createExportModule(String formatAndOptions) throws MolExportException {
        MFileFormat[] formats = findFormats(formatAndOptions, 1L, 1L);
        if (formats.length == 0) {
            int n = formatAndOptions.indexOf(':');
            if (n>=0) {
                formatAndOptions = formatAndOptions.substring(0, n);
            }
            formats = findFormats(formatAndOptions, 1L, 1L);
        }
        if (formats.length != 0) {
            return formats[0].createExportModule();
        }
        return null;
    }

    /**
     * Tries to convert the molecule to a SMILES (SMARTS) or (extended
     * SMILES/SMARTS) string. Returns a 2-element array, containing the SMILING
     * string and the format's name.
     */
    public static String[] convertToSmilingFormat(Molecule mol) throws MolExportException {
        return convertToSmilingFormat(new MMoleculeProp(mol));
    }

    /**
     * Tries smiles, smarts, cxsmiles and cxsmarts in that order and returns the first conversion
     * that succeeds with its format name, e.g. {"CCO", "smiles"}.
     */
    public static String[] convertToSmilingFormat(MProp prop) throws MolExportException {
        String[] fmts = new String[] {"smiles", "smarts", "cxsmiles", "cxsmarts"};
        MolExportException exc = null;
        for (int i=0; i<fmts.length; ++i) {
            try {
                return new String[] {prop.convertToString(fmts[i]), fmts[i]};
            } catch (MolExportException e) {
                if (exc == null) {
                    exc = e;
                }
            }
        }
        // When every format fails, the exception from the first attempt is thrown, not the last
        // one.
        if (exc != null) {
            throw exc;
        }
        return null;
    }
}
