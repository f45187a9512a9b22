package beldetia.marvin.io;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.util.OptionDescriptor;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Base class of the modules that convert molecules to a file format.
 *
 * An export runs as {@link #open}, then {@link #convert} for each molecule, then
 * {@link #close}; each step returns the text (String) or the bytes (byte[]) to write, or null.
 *
 * The options given after the format name ("format:options") are parsed in open(), one by one,
 * by {@link #parseOption}. This class handles the options common to all formats:
 * <ul>
 * <li><code>H</code> or <code>+H</code>: add explicit hydrogens</li>
 * <li><code>-H</code>: remove explicit hydrogens</li>
 * <li><code>a</code>, <code>a_gen</code>, <code>a_bas</code>, <code>a_loose</code>:
 *     aromatize (general, general, basic, loose method)</li>
 * <li><code>-a</code>: dearomatize</li>
 * </ul>
 * Sub classes handle their own options first and call <code>super.parseOption</code> for the
 * rest.
 */
public abstract class MolExportModule {

    /** Working buffer of the conversions. */
    protected StringBuffer stringBuffer = new StringBuffer();

    /** 1: add explicit hydrogens, -1: remove them, 0: leave them as they are. */
    protected int hydrogenize = 0;

    /**
     * 0: no change, -1: dearomatize, otherwise the aromatization method
     * ({@link MoleculeGraph#AROM_BASIC}, {@link MoleculeGraph#AROM_GENERAL},
     * {@link MoleculeGraph#AROM_LOOSE}).
     */
    protected int aromatize = 0;

    private String format;
    private String options;
    private String encoding;
    private MPropertyContainer globalProperties;
    private int optionSign = 0;
    private boolean inOpen = false;

    /**
     * Converts a molecule.
     * @return the text (String) or the bytes (byte[]) of the molecule
     */
    public abstract Object convert(Molecule mol) throws MolExportException;

    /**
     * Starts an export.
     * @param fmtopts the format name with the options, e.g. "sdf:-a"
     * @return the file header, or null
     */
    public Object open(String fmtopts) throws MolExportException {
        if (inOpen) {
            // called back by open(String, MPropertyContainer): an override of that method gives
            // the header
            return open(fmtopts, globalProperties);
        }
        inOpen = true;
        try {
            return open(fmtopts, null);
        } finally {
            inOpen = false;
        }
    }

    /**
     * Starts an export with the global (document) properties.
     * @param fmtopts the format name with the options
     * @param props the properties of the document, or null
     * @return the file header, or null
     */
    public Object open(String fmtopts, MPropertyContainer props) throws MolExportException {
        globalProperties = props;
        if (inOpen) {
            return doOpen(fmtopts);
        }
        inOpen = true;
        try {
            return open(fmtopts);
        } finally {
            inOpen = false;
        }
    }

    /**
     * Resets the common settings and parses the options.
     */
    private Object doOpen(String fmtopts) throws MolExportException {
        hydrogenize = 0;
        aromatize = 0;
        String fmt = null;
        String opts = fmtopts;
        if (fmtopts != null) {
            int n = fmtopts.indexOf(':');
            int c = fmtopts.indexOf(',');
            // "format,options" is accepted too if the part before the comma is a format name
            if (c >= 0 && (n < 0 || c < n)
                    && MFileFormatUtil.getFormat(fmtopts.substring(0, c)) != null) {
                n = c;
            }
            if (n >= 0) {
                fmt = fmtopts.substring(0, n);
                opts = fmtopts.substring(n + 1);
            } else if (MFileFormatUtil.getFormat(fmtopts) != null
                       || MFileFormatUtil.findFormats(fmtopts, 0, 0).length != 0) {
                fmt = fmtopts;
                opts = "";
            }
        }
        if (fmt != null && fmt.length() == 0) {
            fmt = null;
        }
        String[] eo = MFileFormatUtil.getEncodingFromOptions(opts);
        if (eo != null) {
            if (eo[0] != null) {
                encoding = eo[0];
            }
            opts = eo[1];
        }
        format = fmt;
        options = opts;
        if (opts != null) {
            try {
                parseOptions(opts);
            } catch (IllegalArgumentException ex) {
                throw new MolExportException(ex.getMessage(), ex);
            }
        }
        return null;
    }

    private void parseOptions(String opts) throws IllegalArgumentException {
        int i = 0;
        int len = opts.length();
        while (i < len) {
            char c = opts.charAt(i);
            if (c == ',' || c == ';' || Character.isWhitespace(c)) {
                ++i;
                continue;
            }
            optionSign = 0;
            int n = parseOption(opts, i);
            if (n <= i) {
                throw new IllegalArgumentException("Unknown option \"" + opts.substring(i)
                        + "\" in \"" + opts + "\"");
            }
            i = n;
        }
    }

    /**
     * Parses one option.
     * @param options the option string
     * @param i the index of the option in the string
     * @return the index after the option, or <code>i</code> if it is not recognized here
     */
    protected int parseOption(String options, int i) throws IllegalArgumentException {
        int j = parseCharIfOptionSign(options, i);
        if (j >= options.length()) {
            return i;
        }
        char c = options.charAt(j);
        if (c == 'H') {
            hydrogenize = optionSign < 0 ? -1 : 1;
            return j + 1;
        }
        if (c == 'a') {
            if (optionSign < 0) {
                aromatize = -1;
                return j + 1;
            }
            if (options.startsWith("a_gen", j)) {
                aromatize = MoleculeGraph.AROM_GENERAL;
                return j + 5;
            }
            if (options.startsWith("a_bas", j)) {
                aromatize = MoleculeGraph.AROM_BASIC;
                return j + 5;
            }
            if (options.startsWith("a_loose", j)) {
                aromatize = MoleculeGraph.AROM_LOOSE;
                return j + 7;
            }
            if (j + 1 < options.length() && Character.isLetter(options.charAt(j + 1))) {
                return i;
            }
            aromatize = MoleculeGraph.AROM_GENERAL;
            return j + 1;
        }
        return i;
    }

    /**
     * Reads a '+' or '-' sign at the given index, if there is one.
     * @return the index after the sign
     * @see #getOptionSign()
     */
    protected int parseCharIfOptionSign(String options, int i) {
        if (i < options.length()) {
            char c = options.charAt(i);
            if (c == '+') {
                optionSign = 1;
                return i + 1;
            }
            if (c == '-') {
                optionSign = -1;
                return i + 1;
            }
        }
        return i;
    }

    /**
     * The sign of the option being parsed: 1 for '+', -1 for '-', 0 for none.
     */
    protected int getOptionSign() {
        return optionSign;
    }

    /**
     * Finishes the export.
     * @return the file footer, or null
     */
    public Object close() throws MolExportException {
        return null;
    }

    /** Returns the format name given to open(), or null. */
    public String getFormat() {
        return format;
    }

    /** Returns the options given to open(). */
    public String getOptions() {
        return options;
    }

    /** Returns the character encoding of the output, or null if not given. */
    public String getEncoding() {
        return encoding;
    }

    /** Sets the character encoding of the output. */
    public void setEncoding(String enc) {
        encoding = enc;
    }

    /** Returns the document properties given to open(), or null. */
    protected MPropertyContainer getGlobalProperties() {
        return globalProperties;
    }

    /**
     * Tells whether the format keeps coordinates, so that cleaning before the export is useful.
     */
    public boolean isCleanable() {
        return true;
    }

    /**
     * Tells whether the module exports the whole document (graphical objects too), not only the
     * molecules.
     */
    public boolean isDocumentExport() {
        return false;
    }

    /**
     * Returns the descriptors of the options of the format.
     */
    public OptionDescriptor[] getOptionDescriptors(String fmt) {
        List list = new ArrayList();
        getOptionDescriptors(fmt, null, list);
        OptionDescriptor[] ret = new OptionDescriptor[list.size()];
        list.toArray(ret);
        return ret;
    }

    /**
     * Adds the descriptors of the common options to the list.
     * @param fmt the format name
     * @param defOpts the common options the format knows (e.g. "H -H"), or null for all
     * @param list the list to fill
     */
    protected void getOptionDescriptors(String fmt, String defOpts, List list) {
        if (defOpts == null) {
            defOpts = "a_gen a_bas -a H -H";
        }
        StringTokenizer st = new StringTokenizer(defOpts);
        while (st.hasMoreTokens()) {
            String o = st.nextToken();
            String desc;
            String inv = null;
            if (o.equals("H")) {
                desc = "Add explicit hydrogens";
                inv = "-H";
            } else if (o.equals("-H")) {
                desc = "Remove explicit hydrogens";
                inv = "H";
            } else if (o.equals("a_gen") || o.equals("a")) {
                desc = "Aromatize (general method)";
            } else if (o.equals("a_bas")) {
                desc = "Aromatize (basic method)";
            } else if (o.equals("a_loose")) {
                desc = "Aromatize (loose method)";
            } else if (o.equals("-a")) {
                desc = "Dearomatize";
            } else {
                desc = o;
            }
            list.add(new OptionDescriptor(o, inv, OptionDescriptor.BOOL, desc,
                    null, null, null));
        }
    }

    /**
     * Adds the option descriptors listed in a resource bundle. The bundle key "options" (or
     * "<format>.options" if present) lists the option names separated by spaces; each option
     * "o" is described by the key "o.desc" (or "o" if missing).
     */
    protected void getOptionDescriptors(ResourceBundle rb, String fmt, String defOpts, List list) {
        if (rb == null) {
            return;
        }
        String names = null;
        if (fmt != null) {
            names = getString(rb, fmt + ".options");
        }
        if (names == null) {
            names = getString(rb, "options");
        }
        if (names == null) {
            return;
        }
        StringTokenizer st = new StringTokenizer(names);
        while (st.hasMoreTokens()) {
            String o = st.nextToken();
            String desc = getString(rb, o + ".desc");
            list.add(new OptionDescriptor(o, null, OptionDescriptor.BOOL,
                    desc != null ? desc : o, null, null, null));
        }
    }

    private static String getString(ResourceBundle rb, String key) {
        try {
            return rb.getString(key);
        } catch (MissingResourceException ex) {
            return null;
        }
    }

    /**
     * Applies the common options (hydrogens, aromatization) to the molecule. The original
     * molecule is not changed: a copy is made if needed.
     * @param mol the molecule
     * @return the molecule to export
     */
    protected Molecule preconvert(Molecule mol) {
        return preconvert(mol, false);
    }

    /**
     * Applies the common options to the molecule.
     * @param mol the molecule
     * @param forceClone always return a copy
     * @return the molecule to export, the same object if nothing changed and
     *         <code>forceClone</code> is false
     */
    protected Molecule preconvert(Molecule mol, boolean forceClone) {
        return (Molecule) preconvert((MoleculeGraph) mol, true, MoleculeGraph.DEAROM_GENERAL,
                forceClone);
    }

    protected MoleculeGraph preconvert(MoleculeGraph mol) {
        return preconvert(mol, true, MoleculeGraph.DEAROM_GENERAL, false);
    }

    /**
     * Applies the common options to the molecule graph.
     * @param mol the molecule graph
     * @param applyHydrogenize whether the H / -H option is applied
     * @param dearomMethod the dearomatization method for -a
     *        ({@link MoleculeGraph#DEAROM_GENERAL}, {@link MoleculeGraph#DEAROM_HUCKELCHECK})
     * @param forceClone always return a copy
     * @return the graph to export
     */
    protected MoleculeGraph preconvert(MoleculeGraph mol, boolean applyHydrogenize,
            int dearomMethod, boolean forceClone) {
        boolean h = applyHydrogenize && hydrogenize != 0;
        if (!h && aromatize == 0 && !forceClone) {
            return mol;
        }
        MDocument doc = mol.getDocument();
        MoleculeGraph m = (doc != null && doc.getMainMoleculeGraph() == mol)
                ? doc.cloneMainMoleculeGraph() : (MoleculeGraph) mol.clone();
        if (h) {
            m.hydrogenize(hydrogenize > 0);
        }
        if (aromatize < 0) {
            m.dearomatize(dearomMethod);
        } else if (aromatize > 0) {
            m.aromatize(aromatize);
        }
        return m;
    }

    /**
     * Tells whether the implicit hydrogen count of the atom has to be written, because it cannot
     * be computed from the usual valences when the structure is read: the atom has a valence
     * property, or it is an aromatic heteroatom with hydrogens (like the N of pyrrole).
     */
    protected static boolean isImplicitHcountImportant(beldetia.struc.MolAtom atom) {
        if (atom.getValenceProp() >= 0) {
            return true;
        }
        int h = atom.getImplicitHcount();
        if (h == 0 || atom.getAtno() == 6) {
            return false;
        }
        for (int i = 0, n = atom.getBondCount(); i < n; ++i) {
            if (atom.getBond(i).getType() == beldetia.struc.MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /** Appends a number right aligned in the given width. */
    protected void appendRight(int n, int width, char fill) {
        appendRight(String.valueOf(n), width, fill);
    }

    /** Appends a string right aligned in the given width. Longer strings are not cut. */
    protected void appendRight(String s, int width, char fill) {
        if (s == null) {
            s = "";
        }
        for (int i = s.length(); i < width; ++i) {
            stringBuffer.append(fill);
        }
        stringBuffer.append(s);
    }

    /** Appends a string left aligned in the given width, filled with spaces. */
    protected void appendLeft(String s, int width) {
        if (s == null) {
            s = "";
        }
        stringBuffer.append(s);
        appendChars(width - s.length(), ' ');
    }

    /** Appends a character n times. */
    protected void appendChars(int n, char c) {
        for (int i = 0; i < n; ++i) {
            stringBuffer.append(c);
        }
    }

    /**
     * Formats a number with the given count of decimals, without exponent, with '.' as the
     * decimal separator.
     */
    protected static String formatDouble(double x, int decimals) {
        java.math.BigDecimal bd = new java.math.BigDecimal(x);
        bd = bd.setScale(decimals, java.math.BigDecimal.ROUND_HALF_UP);
        String s = bd.toPlainString();
        if (s.startsWith("-") && bd.signum() == 0) {
            s = s.substring(1);
        }
        return s;
    }
}
