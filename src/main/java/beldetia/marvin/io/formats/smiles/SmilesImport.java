package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Imports SMILES and SMARTS strings.
 *
 * A line holds the structure, optionally followed by whitespace and data fields. Reaction
 * SMILES ("reactants&gt;agents&gt;products") are read into reaction molecules.
 *
 * Supported: organic subset and bracket atoms (isotope, element, chirality, hydrogen count,
 * charge, atom map), aromatic atoms, bonds (- = # $ : / \), branches, ring closures (digits and
 * %nn), disconnected parts ('.'), tetrahedral stereo ('@', '@@') stored as atom parities and
 * double bond stereo ('/', '\') stored as cis/trans bond flags. In SMARTS mode bracket atoms and
 * bonds with query features are kept as query strings.
 *
 * Import options: 'a' aromatizes, 'd' dearomatizes the result.
 */
public class SmilesImport extends MolImportModule implements StereoConstants {

    /** Whether the input is SMARTS. */
    protected boolean querySmarts = false;

    /** Positions of the first and second '&gt;' of a reaction and the end of the reaction. */
    int reactionIndex1 = -1;
    int reactionIndex2 = -1;
    int reactionIndex3 = -1;

    /** Position where the data fields begin after the structure, 0 if none. */
    int fieldBeginIndex = 0;

    /** Set if a double bond stereo specification had to be dropped. */
    boolean doubleBondFixes = false;

    /** Set if the last molecule read has a ring. */
    boolean molHasRing = false;

    private MolInputStream istream;
    private int aromatization = 0;

    /** Directional bond marks of the component being read: bond to direction (+1 or -1). */
    private Map<MolBond, Integer> bondDirections = new HashMap<MolBond, Integer>();
    /** The atom written first for each directional bond. */
    private Map<MolBond, MolAtom> bondFirstAtoms = new HashMap<MolBond, MolAtom>();
    /** Neighbour order of the atoms as written, for chirality. */
    private Map<MolAtom, List<Object>> neighbourOrder = new HashMap<MolAtom, List<Object>>();
    /** Chirality marks: atom to 1 ('@') or 2 ('@@'). */
    private Map<MolAtom, Integer> chirality = new HashMap<MolAtom, Integer>();
    /** The hydrogen counts of the bracket atoms. */
    private Map<MolAtom, Integer> bracketHcounts = new HashMap<MolAtom, Integer>();

    /** Stands for an implicit hydrogen in a neighbour list. */
    private static final Object IMPLICIT_H = new Object();

    public SmilesImport() {
    }

    public void initMolImport(MolInputStream mis) throws MolFormatException, IOException {
        istream = mis;
        String f = mis.getFormat();
        if (f != null) {
            String fl = f.toLowerCase();
            querySmarts = fl.startsWith("smarts") || fl.startsWith("cxsmarts");
            int n = f.indexOf(':');
            if (n >= 0 && n + 1 < f.length()) {
                setOptions(f.substring(n + 1));
            }
        }
    }

    /**
     * Creates an R-group molecule, which can hold a reaction too; it is simplified to the type
     * of its content after reading.
     */
    public Molecule createMol() {
        return new RgMolecule();
    }

    public void setOptions(String opts) {
        super.setOptions(opts);
        if (opts == null) {
            return;
        }
        List annotations = new ArrayList();
        int i = 0;
        while (i < opts.length()) {
            int n = setOptions(opts, i, annotations);
            i = n > i ? n : i + 1;
        }
    }

    /**
     * Parses one option letter.
     * @return the index after the option, or <code>i</code> if not recognized
     */
    int setOptions(final String str, int i, final List annotations) {
        if (i >= str.length()) {
            return i;
        }
        char c = str.charAt(i);
        if (c == 'a') {
            aromatization = 1;
            return i + 1;
        }
        if (c == 'd') {
            aromatization = -1;
            return i + 1;
        }
        return i;
    }

    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        String line;
        do {
            line = istream.readLine();
            if (line == null) {
                return false;
            }
        } while (line.trim().length() == 0 || line.trim().startsWith("#"));
        return readMol(line, mol);
    }

    /**
     * Reads a SMILES (SMARTS) string into the molecule.
     * @param smiles the string, optionally followed by data fields
     * @param mol the molecule to fill
     * @return true on success
     * @throws MolFormatException if the string is invalid
     */
    public boolean readMol(String smiles, Molecule mol) throws IOException {
        mol.clearForImport(querySmarts ? "smarts" : "smiles");
        if (!(mol instanceof RxnMolecule) && !(mol instanceof RgMolecule)) {
            // the atoms of a reused molecule are dropped
            mol.endReuse(0);
        }
        // 0D before the stereo flags are set, so that they are not computed from coordinates
        mol.setDim(0);
        String s = smiles.trim();
        int end = 0;
        while (end < s.length() && s.charAt(end) != ' ' && s.charAt(end) != '\t') {
            ++end;
        }
        String str = s.substring(0, end);
        if (str.length() == 0) {
            throw new MolFormatException("Empty SMILES");
        }
        fieldBeginIndex = 0;
        doubleBondFixes = false;
        molHasRing = false;
        findReactionArrows(str);
        boolean ok;
        if (reactionIndex1 >= 0) {
            ok = SmilesImportX.readReac(this, str, mol);
        } else {
            initStereo(str);
            Molecule target = mol;
            if (mol instanceof RgMolecule) {
                target = new Molecule();
                ((RgMolecule) mol).setRoot(target);
            }
            ok = readMol0(str, target);
            if (target != mol && target.isAbsStereo()) {
                mol.setAbsStereo(true);
            }
            fieldBeginIndex = end < s.length() ? end + 1 : 0;
        }
        mol.setDim(0);
        int i = end;
        while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t')) {
            ++i;
        }
        if (i < s.length() && s.charAt(i) == '|') {
            int e = readExtendedFeatures(i + 1, s, mol);
            fieldBeginIndex = e + 1 < s.length() ? e + 1 : 0;
        }
        if (aromatization > 0) {
            mol.aromatize(MoleculeGraph.AROM_GENERAL);
        } else if (aromatization < 0) {
            mol.dearomatize();
        }
        return ok;
    }

    /**
     * Reads the extended (CXSMILES) features between '|' characters. Plain SMILES has none: the
     * block is skipped.
     * @param index the index after the opening '|'
     * @return the index of the closing '|'
     */
    int readExtendedFeatures(int index, String str, Molecule mol) throws IOException {
        int n = str.indexOf('|', index);
        return n >= 0 ? n : str.length();
    }

    /**
     * Sets the absolute stereo flag if a stereo center is specified.
     * @return true if the flag was set
     */
    boolean setChiralFlag(MoleculeGraph m) {
        for (int i = 0, n = m.getAtomCount(); i < n; ++i) {
            if ((m.getAtom(i).getFlags() & PARITY_EITHER) != 0) {
                m.setAbsStereo(true);
                return true;
            }
        }
        return false;
    }

    private void findReactionArrows(String s) {
        reactionIndex1 = reactionIndex2 = reactionIndex3 = -1;
        int depth = 0;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c == '[') {
                ++depth;
            } else if (c == ']') {
                --depth;
            } else if (c == '>' && depth == 0) {
                if (reactionIndex1 < 0) {
                    reactionIndex1 = i;
                } else if (reactionIndex2 < 0) {
                    reactionIndex2 = i;
                }
            }
        }
        if (reactionIndex1 >= 0 && reactionIndex2 < 0) {
            reactionIndex1 = -1;
        }
        if (reactionIndex1 >= 0) {
            reactionIndex3 = s.length();
        }
    }

    /**
     * Resets the stereo state before reading a component.
     */
    void initStereo(String s) {
        bondDirections.clear();
        bondFirstAtoms.clear();
        neighbourOrder.clear();
        chirality.clear();
        bracketHcounts.clear();
    }

    /**
     * Reads one (non-reaction) SMILES into the molecule; the atoms are added to the ones already
     * there.
     */
    boolean readMol0(String s, Molecule mol) throws IOException {
        if (mol.getAtomCount() == 0) {
            mol.setDim(0);
        }
        MolAtom prev = null;
        int bondType = 0;
        String bondQuery = null;
        int bondDir = 0;
        List<MolAtom> branchStack = new ArrayList<MolAtom>();
        Map<Integer, Object[]> rings = new HashMap<Integer, Object[]>();
        List<MolAtom> aromaticAtoms = new ArrayList<MolAtom>();
        int len = s.length();
        int i = 0;
        while (i < len) {
            char c = s.charAt(i);
            MolAtom atom = null;
            if (c == '[') {
                int e = findBracketEnd(s, i);
                if (e < 0) {
                    throw new MolFormatException("Missing ']' in \"" + s + "\"");
                }
                atom = readBracketAtom(s.substring(i + 1, e), mol, aromaticAtoms);
                i = e + 1;
            } else if (isOrganicStart(s, i)) {
                int l = (i + 1 < len && (s.startsWith("Cl", i) || s.startsWith("Br", i))) ? 2 : 1;
                String sym = s.substring(i, i + l);
                boolean arom = Character.isLowerCase(sym.charAt(0));
                int atno = MolAtom.numOf(arom ? sym.toUpperCase() : sym);
                atom = new MolAtom(atno);
                mol.add(atom);
                if (arom) {
                    aromaticAtoms.add(atom);
                }
                i += l;
            } else if (c == '*') {
                atom = new MolAtom(MolAtom.ANY);
                mol.add(atom);
                ++i;
            } else if (querySmarts && (c == 'A' || c == 'a')) {
                atom = new MolAtom(MolAtom.ANY);
                atom.setQuerystr("[" + c + "]");
                mol.add(atom);
                ++i;
            } else if (c == '(') {
                if (prev == null) {
                    throw new MolFormatException("Branch without atom in \"" + s + "\"");
                }
                branchStack.add(prev);
                ++i;
                continue;
            } else if (c == ')') {
                if (branchStack.isEmpty()) {
                    throw new MolFormatException("Unbalanced ')' in \"" + s + "\"");
                }
                prev = branchStack.remove(branchStack.size() - 1);
                ++i;
                continue;
            } else if (c == '.') {
                prev = null;
                bondType = 0;
                bondQuery = null;
                bondDir = 0;
                ++i;
                continue;
            } else if (isBondChar(c)) {
                int e = i;
                while (e < len && isBondChar(s.charAt(e))) {
                    ++e;
                }
                String b = s.substring(i, e);
                bondType = bondTypeOf(b);
                bondDir = b.indexOf('/') >= 0 ? 1 : (b.indexOf('\\') >= 0 ? -1 : 0);
                if (bondType < 0) {
                    if (!querySmarts) {
                        throw new MolFormatException("Invalid bond \"" + b + "\" in \"" + s + "\"");
                    }
                    bondType = MolBond.ANY;
                    bondQuery = b;
                } else {
                    bondQuery = null;
                }
                i = e;
                continue;
            } else if (Character.isDigit(c) || c == '%') {
                int r;
                if (c == '%') {
                    if (i + 2 >= len) {
                        throw new MolFormatException("Invalid ring closure in \"" + s + "\"");
                    }
                    r = Integer.parseInt(s.substring(i + 1, i + 3));
                    i += 3;
                } else {
                    r = c - '0';
                    ++i;
                }
                if (prev == null) {
                    throw new MolFormatException("Ring closure without atom in \"" + s + "\"");
                }
                Object[] open = rings.remove(Integer.valueOf(r));
                if (open == null) {
                    rings.put(Integer.valueOf(r), new Object[] {prev, Integer.valueOf(bondType),
                        bondQuery, Integer.valueOf(bondDir), placeholder(prev)});
                } else {
                    MolAtom a = (MolAtom) open[0];
                    int t = bondType != 0 ? bondType : ((Integer) open[1]).intValue();
                    String q = bondQuery != null ? bondQuery : (String) open[2];
                    int d = bondDir;
                    MolAtom first = prev;
                    if (d == 0) {
                        d = ((Integer) open[3]).intValue();
                        first = a;
                    }
                    MolBond b = createBond(a, prev, t, q, aromaticAtoms);
                    mol.add(b);
                    fillPlaceholder(a, open[4], prev);
                    addNeighbour(prev, a);
                    if (d != 0) {
                        bondDirections.put(b, Integer.valueOf(d));
                        bondFirstAtoms.put(b, first);
                    }
                    molHasRing = true;
                }
                bondType = 0;
                bondQuery = null;
                bondDir = 0;
                continue;
            } else {
                throw new MolFormatException("Invalid character '" + c + "' in \"" + s + "\"");
            }
            // an atom was read
            if (prev != null) {
                MolBond b = createBond(prev, atom, bondType, bondQuery, aromaticAtoms);
                mol.add(b);
                addNeighbour(prev, atom);
                addNeighbour(atom, prev);
                if (bondDir != 0) {
                    bondDirections.put(b, Integer.valueOf(bondDir));
                    bondFirstAtoms.put(b, prev);
                }
            }
            markHydrogenPosition(atom);
            prev = atom;
            bondType = 0;
            bondQuery = null;
            bondDir = 0;
        }
        if (!branchStack.isEmpty()) {
            throw new MolFormatException("Unbalanced '(' in \"" + s + "\"");
        }
        if (!rings.isEmpty()) {
            throw new MolFormatException("Unclosed ring in \"" + s + "\"");
        }
        finishAtoms(mol);
        setTetrahedralStereo(mol);
        setDoubleBondStereo(mol);
        if (!chirality.isEmpty()) {
            setChiralFlag(mol);
        }
        return true;
    }

    private static boolean isBondChar(char c) {
        return "-=#$:/\\~@!&;,".indexOf(c) >= 0;
    }

    /**
     * Returns the bond type of a bond string, or -1 if it is a query bond.
     */
    private int bondTypeOf(String b) {
        String t = b.replace("/", "").replace("\\", "");
        if (t.length() == 0) {
            return 0;
        }
        if (t.equals("-")) {
            return MolBond.SINGLE;
        }
        if (t.equals("=")) {
            return MolBond.DOUBLE;
        }
        if (t.equals("#")) {
            return MolBond.TRIPLE;
        }
        if (t.equals("$")) {
            return -1;
        }
        if (t.equals(":")) {
            return MolBond.AROMATIC;
        }
        // A string given directly (no input stream) may hold SMARTS any-bonds, as the ring
        // patterns of the name export do.
        if (t.equals("~") && (querySmarts || istream == null)) {
            return MolBond.ANY;
        }
        return -1;
    }

    private MolBond createBond(MolAtom a, MolAtom b, int type, String query,
            List<MolAtom> aromaticAtoms) {
        if (type == 0) {
            type = aromaticAtoms.contains(a) && aromaticAtoms.contains(b)
                    ? MolBond.AROMATIC : MolBond.SINGLE;
        }
        if (query != null && querySmarts) {
            QueryBond qb = new QueryBond(a, b, query);
            qb.setType(type);
            return qb;
        }
        return new MolBond(a, b, type);
    }

    private boolean isOrganicStart(String s, int i) {
        char c = s.charAt(i);
        if (s.startsWith("Cl", i) || s.startsWith("Br", i)) {
            return true;
        }
        return "BCNOPSFI".indexOf(c) >= 0 || "bcnops".indexOf(c) >= 0;
    }

    private static int findBracketEnd(String s, int i) {
        int depth = 0;
        for (int j = i; j < s.length(); ++j) {
            char c = s.charAt(j);
            if (c == '[') {
                ++depth;
            } else if (c == ']' && --depth == 0) {
                return j;
            }
        }
        return -1;
    }

    private static final String[] AROMATIC_SYMBOLS = {"se", "as", "te", "si", "b", "c", "n", "o",
        "p", "s"};

    /**
     * Reads a bracket atom: [isotope symbol chirality H-count charge :map].
     */
    private MolAtom readBracketAtom(String in, Molecule mol, List<MolAtom> aromaticAtoms)
            throws MolFormatException {
        MolAtom atom = parseSimpleBracketAtom(in, aromaticAtoms);
        if (atom == null) {
            // A string given directly (no input stream) may hold SMARTS query atoms, as the
            // patterns of the peptide and force field modules do.
            if (!querySmarts && istream != null) {
                throw new MolFormatException("Invalid atom [" + in + "]");
            }
            atom = new MolAtom(queryElement(in));
            // the atom map is not a query primitive: it ends the bracket
            java.util.regex.Matcher map = java.util.regex.Pattern.compile(":(\\d+)$").matcher(in);
            if (map.find()) {
                atom.setAtomMap(Integer.parseInt(map.group(1)));
                in = in.substring(0, map.start());
            }
            atom.setQuerystr("[" + in + "]");
            // a charge that every atom matching the query has (no "," or "!") is the atom's
            java.util.regex.Matcher chg = java.util.regex.Pattern.compile("([+-])(\\d*)").matcher(in);
            if (in.indexOf(',') < 0 && in.indexOf('!') < 0 && chg.find()) {
                int n = chg.group(2).length() > 0 ? Integer.parseInt(chg.group(2)) : 1;
                atom.setCharge(chg.group(1).equals("+") ? n : -n);
            }
        }
        mol.add(atom);
        return atom;
    }

    /** The element of a query atom: the first element named, or any atom. */
    private static int queryElement(String in) {
        for (int i = 0; i < in.length(); ++i) {
            char c = in.charAt(i);
            if (c == '#') {
                int j = i + 1;
                while (j < in.length() && Character.isDigit(in.charAt(j))) {
                    ++j;
                }
                if (j > i + 1) {
                    return Integer.parseInt(in.substring(i + 1, j));
                }
            }
            // an aromatic symbol that starts a primitive: [n,as,p] is first of all nitrogen
            if (Character.isLowerCase(c) && (i == 0 || ",;&!".indexOf(in.charAt(i - 1)) >= 0)) {
                if (i + 1 < in.length() && Character.isLowerCase(in.charAt(i + 1))) {
                    int n2 = MolAtom.numOf(Character.toUpperCase(c) + in.substring(i + 1, i + 2));
                    if (n2 > 0) {
                        return n2;
                    }
                }
                if ("bcnops".indexOf(c) >= 0) {
                    return MolAtom.numOf(String.valueOf(Character.toUpperCase(c)));
                }
            }
            if (Character.isUpperCase(c) && c != 'H' && c != 'D' && c != 'X' && c != 'R'
                    && c != 'A') {
                String sym = in.substring(i, i + 1);
                if (i + 1 < in.length() && Character.isLowerCase(in.charAt(i + 1))) {
                    int n2 = MolAtom.numOf(in.substring(i, i + 2));
                    if (n2 > 0) {
                        return n2;
                    }
                }
                int n = MolAtom.numOf(sym);
                if (n > 0) {
                    return n;
                }
            }
        }
        return MolAtom.ANY;
    }

    private MolAtom parseSimpleBracketAtom(String in, List<MolAtom> aromaticAtoms) {
        int len = in.length();
        int i = 0;
        int iso = 0;
        while (i < len && Character.isDigit(in.charAt(i))) {
            iso = iso * 10 + (in.charAt(i) - '0');
            ++i;
        }
        if (i >= len) {
            return null;
        }
        int atno;
        boolean arom = false;
        char c = in.charAt(i);
        if (c == '*') {
            atno = MolAtom.ANY;
            ++i;
        } else if (Character.isUpperCase(c)) {
            int n2 = i + 1 < len && Character.isLowerCase(in.charAt(i + 1))
                    ? MolAtom.numOf(in.substring(i, i + 2)) : 0;
            if (n2 > 0) {
                atno = n2;
                i += 2;
            } else {
                atno = MolAtom.numOf(in.substring(i, i + 1));
                ++i;
            }
            if (atno <= 0) {
                return null;
            }
        } else if (Character.isLowerCase(c)) {
            String sym = null;
            for (int k = 0; k < AROMATIC_SYMBOLS.length && sym == null; ++k) {
                if (in.startsWith(AROMATIC_SYMBOLS[k], i)) {
                    sym = AROMATIC_SYMBOLS[k];
                }
            }
            if (sym == null) {
                return null;
            }
            atno = MolAtom.numOf(Character.toUpperCase(sym.charAt(0)) + sym.substring(1));
            arom = true;
            i += sym.length();
        } else {
            return null;
        }
        int chiral = 0;
        if (i < len && in.charAt(i) == '@') {
            ++i;
            chiral = 1;
            if (i < len && in.charAt(i) == '@') {
                ++i;
                chiral = 2;
            } else if (i + 1 < len && in.startsWith("TH", i)) {
                i += 2;
                if (i < len && Character.isDigit(in.charAt(i))) {
                    chiral = in.charAt(i) - '0';
                    ++i;
                }
            }
        }
        int h = 0;
        boolean hGiven = i < len && in.charAt(i) == 'H';
        if (hGiven) {
            ++i;
            h = 1;
            if (i < len && Character.isDigit(in.charAt(i))) {
                h = 0;
                while (i < len && Character.isDigit(in.charAt(i))) {
                    h = h * 10 + (in.charAt(i) - '0');
                    ++i;
                }
            }
        }
        int charge = 0;
        while (i < len && (in.charAt(i) == '+' || in.charAt(i) == '-')) {
            int sign = in.charAt(i) == '+' ? 1 : -1;
            ++i;
            if (i < len && Character.isDigit(in.charAt(i))) {
                int n = 0;
                while (i < len && Character.isDigit(in.charAt(i))) {
                    n = n * 10 + (in.charAt(i) - '0');
                    ++i;
                }
                charge += sign * n;
            } else {
                charge += sign;
            }
        }
        int map = 0;
        if (i < len && in.charAt(i) == ':') {
            ++i;
            int st = i;
            while (i < len && Character.isDigit(in.charAt(i))) {
                map = map * 10 + (in.charAt(i) - '0');
                ++i;
            }
            if (i == st) {
                return null;
            }
        }
        if (i != len) {
            return null;
        }
        MolAtom atom = new MolAtom(atno);
        if (iso != 0) {
            atom.setMassno(iso);
        }
        if (charge != 0) {
            atom.setCharge(charge);
        }
        if (map != 0) {
            atom.setAtomMap(map);
        }
        if (arom) {
            aromaticAtoms.add(atom);
        }
        // a SMARTS bracket atom without H leaves the hydrogen count open
        if (!querySmarts || hGiven) {
            bracketHcounts.put(atom, Integer.valueOf(h));
        }
        if (chiral == 1 || chiral == 2) {
            chirality.put(atom, Integer.valueOf(chiral));
        }
        return atom;
    }

    private void addNeighbour(MolAtom a, Object n) {
        List<Object> l = neighbourOrder.get(a);
        if (l == null) {
            l = new ArrayList<Object>();
            neighbourOrder.put(a, l);
        }
        l.add(n);
    }

    /**
     * Puts the implicit hydrogen of a chiral bracket atom after its preceding atom (or first).
     */
    private void markHydrogenPosition(MolAtom atom) {
        Integer h = bracketHcounts.get(atom);
        if (h != null && h.intValue() == 1 && chirality.containsKey(atom)) {
            addNeighbour(atom, IMPLICIT_H);
        }
    }

    /** A ring opening keeps the place of the ring closure atom in the neighbour order. */
    private Object placeholder(MolAtom a) {
        Object[] ph = new Object[1];
        addNeighbour(a, ph);
        return ph;
    }

    private void fillPlaceholder(MolAtom a, Object ph, MolAtom other) {
        List<Object> l = neighbourOrder.get(a);
        if (l != null) {
            int k = l.indexOf(ph);
            if (k >= 0) {
                l.set(k, other);
            }
        }
    }

    /**
     * Sets the hydrogen counts and checks the valences.
     */
    private void finishAtoms(Molecule mol) {
        mol.valenceCheck();
        for (Map.Entry<MolAtom, Integer> e : bracketHcounts.entrySet()) {
            MolAtom a = e.getKey();
            int h = e.getValue().intValue();
            if (a.getImplicitHcount() != h) {
                boolean aromatic = false;
                for (int k = 0, n = a.getBondCount(); k < n; ++k) {
                    aromatic |= a.getBond(k).getType() == MolBond.AROMATIC;
                }
                // the valence of an aromatic atom cannot be told from its bond orders
                if (!aromatic) {
                    a.setValenceProp(a.twicesumbonds(true, false) / 2 + h);
                }
                a.setImplicitHcount(h);
            }
        }
    }

    /**
     * Converts the '@' and '@@' marks to parities. The parity is given relative to the atom
     * index order of the neighbours, a hydrogen counting as the last: looking with the
     * last neighbour pointing away, 1 (odd) if the others are clockwise in index order, 2 (even)
     * if anticlockwise.
     */
    private void setTetrahedralStereo(Molecule mol) {
        for (Map.Entry<MolAtom, Integer> e : chirality.entrySet()) {
            MolAtom a = e.getKey();
            List<Object> l = neighbourOrder.get(a);
            if (l == null) {
                continue;
            }
            if (l.size() != 4 && l.size() != 3) {
                continue;
            }
            int[] order = new int[l.size()];
            for (int k = 0; k < order.length; ++k) {
                Object o = l.get(k);
                // an explicit hydrogen counts as the last too, as in the parities of the model
                order[k] = o == IMPLICIT_H || (o instanceof MolAtom && ((MolAtom) o).getAtno() == 1
                        && ((MolAtom) o).getMassno() == 0) ? Integer.MAX_VALUE
                        : (o instanceof MolAtom ? mol.indexOf((MolAtom) o) : -1);
                if (order[k] < 0) {
                    order = null;
                    break;
                }
            }
            if (order == null) {
                continue;
            }
            boolean odd = permutationIsOdd(order);
            int mark = e.getValue().intValue();
            // '@' with the neighbours (a, b, c, d): seen from a, b-c-d are anticlockwise; then
            // seen with d pointing away, a-b-c are anticlockwise too, which is parity 2 (even)
            // if the neighbours are in index order (an even permutation of the written order).
            int parity = (mark == 1) != odd ? PARITY_EVEN : PARITY_ODD;
            a.setFlags(parity, PARITY_MASK);
        }
    }

    /** Tells whether sorting the values needs an odd number of swaps. */
    private static boolean permutationIsOdd(int[] a) {
        int[] b = a.clone();
        boolean odd = false;
        for (int i = 0; i < b.length; ++i) {
            for (int j = 0; j < b.length - 1 - i; ++j) {
                if (b[j] > b[j + 1]) {
                    int t = b[j];
                    b[j] = b[j + 1];
                    b[j + 1] = t;
                    odd = !odd;
                }
            }
        }
        return odd;
    }

    /**
     * Converts the '/' and '\' marks to cis/trans flags of the double bonds.
     */
    private void setDoubleBondStereo(Molecule mol) {
        if (bondDirections.isEmpty()) {
            return;
        }
        for (int i = 0, n = mol.getBondCount(); i < n; ++i) {
            MolBond b = mol.getBond(i);
            if (b.getType() != MolBond.DOUBLE) {
                continue;
            }
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            Object[] s1 = directionalNeighbour(a1, b);
            Object[] s2 = directionalNeighbour(a2, b);
            if (s1 == null || s2 == null) {
                if (s1 != null || s2 != null) {
                    doubleBondFixes = true;
                }
                continue;
            }
            int o1 = ((Integer) s1[1]).intValue();
            int o2 = ((Integer) s2[1]).intValue();
            b.setStereo2Flags((MolAtom) s1[0], (MolAtom) s2[0], o1 == o2 ? CIS : TRANS);
        }
    }

    /**
     * Finds a neighbour of the double bond atom joined by a directional bond.
     * @return the neighbour and its orientation (+1 or -1), or null
     */
    private Object[] directionalNeighbour(MolAtom a, MolBond dbl) {
        for (int k = 0, n = a.getBondCount(); k < n; ++k) {
            MolBond b = a.getBond(k);
            if (b == dbl) {
                continue;
            }
            Integer d = bondDirections.get(b);
            if (d == null) {
                continue;
            }
            MolAtom other = b.getOtherAtom(a);
            MolAtom first = bondFirstAtoms.get(b);
            int o = first == a ? d.intValue() : -d.intValue();
            return new Object[] {other, Integer.valueOf(o)};
        }
        return null;
    }

    /**
     * Returns the index of the '/' or '\' character in a query string, or -1 if there is none.
     */
    static int checkUpDownBondInQueryString(String q) {
        if (q == null) {
            return -1;
        }
        int i = q.indexOf('/');
        int j = q.indexOf('\\');
        if (i < 0) {
            return j;
        }
        if (j < 0) {
            return i;
        }
        return Math.min(i, j);
    }

    /**
     * Removes the cis/trans flags of the double bonds in rings smaller than 8 atoms, which can
     * only be cis.
     */
    public static void fixCisInSmallRings(Molecule mol) {
        int[][] rings = mol.getSSSR();
        if (rings == null) {
            return;
        }
        for (int i = 0, n = mol.getBondCount(); i < n; ++i) {
            MolBond b = mol.getBond(i);
            if (b.getType() != MolBond.DOUBLE || (b.getFlags() & CTUMASK) == 0) {
                continue;
            }
            int i1 = mol.indexOf(b.getAtom1());
            int i2 = mol.indexOf(b.getAtom2());
            for (int r = 0; r < rings.length; ++r) {
                if (rings[r].length < 8 && contains(rings[r], i1) && contains(rings[r], i2)) {
                    b.setFlags(0, CTUMASK);
                    break;
                }
            }
        }
    }

    private static boolean contains(int[] a, int v) {
        for (int i = 0; i < a.length; ++i) {
            if (a[i] == v) {
                return true;
            }
        }
        return false;
    }
}
