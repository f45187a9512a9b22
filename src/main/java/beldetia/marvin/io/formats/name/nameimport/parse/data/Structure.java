/*
 * Builds one node of a parse tree for a chemical name and turns the tree into a Molecule. Each
 * Structure holds child substituents, suffixes, its locants in the parent, indicated hydrogens and
 * stereo descriptors. buildMolecule builds the node's own skeleton through the subclass getMol,
 * then addLigands merges hetero atoms, suffixes and child molecules into it in a fixed order by
 * ligand kind and locant kind. The root node also runs postProcess for valence, aromaticity,
 * marker cleanup, radicals and stereo. atomMap translates name locants to atom indices, noAttach
 * and spaceAttach restrict where ligands may attach, and handleFlags reads these settings from
 * template field strings. Parsed cxsmiles molecules are kept in a static cache shared by all
 * instances.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.calculations.TopologyAnalyser;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.nameimport.Hydrogenizator;
import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.LocantLexer;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BondNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.ComplexLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.NonStdValenceLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.RingNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;
import beldetia.marvin.io.formats.name.nameimport.parse.ParserUtil;
import beldetia.marvin.io.formats.name.nameimport.parse.StereoCalculator;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Structure {

    /**
     * Upper bound on molCache entries; the field is not final, so a new value takes effect at the
     * next insertion into the cache.
     */
    static int MAX_CACHE_SIZE = 200;

    /**
     * Keyed by the cxsmiles string given to readMol and shared by every Structure. The map keeps
     * insertion order (the LinkedHashMap default), so eviction drops the entry inserted earliest,
     * not the one read least recently.
     */
    public static LinkedHashMap<String, Molecule> molCache = new LinkedHashMap<String, Molecule>() {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Molecule> eldest) {
            // LinkedHashMap calls this after each put; returning true once the size reaches 201
            // removes the eldest entry, so at most 200 molecules stay cached.
            return size() > MAX_CACHE_SIZE;
        }
    };

    static final boolean debug = false;

    /**
     * Alias set by removeGroupFromMol on an atom that took a bond; removeFalseRGroups later
     * deletes an R-group atom bonded to such an atom.
     */
    public static final String remRGroup = "remRGroup";
    private static final String DEOXY = "deoxy";
    /**
     * Alias for atoms that removeMarkedAtoms deletes in postProcess; getOxygen skips atoms that
     * carry it.
     */
    protected static final String removeMark = "toremove";
    /**
     * Alias that markHydroxy puts on oxygens with exactly one implicit hydrogen in structures
     * built for type 0 suffixes.
     */
    protected static final String HYDROXY = "HYDROXY";
    /**
     * Mutable two-value holder: it ties an atom to its locant for nitrogen connections and
     * non-standard valence, and in getDoubleBond it ties a neighbour atom to its double bond.
     */
    static class Pair<U, V> {

        private U first;
        private V second;

        public Pair(U first, V second) {
            this.first = first;
            this.second = second;
        }

        U getFirst() {
            return first;
        }

        void setFirst(U first) {
            this.first = first;
        }

        V getSecond() {
            return second;
        }

        void setSecond(V second) {
            this.second = second;
        }
    }

    /**
     * R-group definitions, filled from "RGroups:" fields in handleFlags; addRGroups turns each one
     * into an atom bonded to its neighbours, and removeAllRGroups clears the list.
     */
    protected ArrayList<RGroup> rgroups = new ArrayList<Structure.RGroup>();

    /**
     * One R-group index with two parallel lists: neighbour locants and the bond orders to them.
     * addNeighbour creates both lists together, so entry i of each describes the same link.
     */
    static class RGroup {

        int rgroupIndex;
        IntVector neighbours;
        IntVector bonds;

        RGroup(int rgroup) {
            rgroupIndex = rgroup;
        }

        int getRGroupIndex() {
            return rgroupIndex;
        }

        void setRGroupIndex(int rgroupIndex) {
            this.rgroupIndex = rgroupIndex;
        }

        /**
         * atom is a locant number that addRGroups later maps through getAtomIndex; bond is the
         * order parsed from the field (1, 2 for "=", 3 for "#").
         */
        void addNeighbour(int atom, int bond) {
            if (neighbours == null) {
                this.neighbours = new IntVector();
                bonds = new IntVector();
            }
            neighbours.add(atom);
            bonds.add(bond);
        }

        int getNeighbourCount() {
            if (neighbours == null) {
                return 0;
            }
            return neighbours.size();
        }

        /**
         * Returns -1 instead of throwing when no neighbour exists at the index, including when
         * none was ever added.
         */
        int getNeighbour(int index) {
            if (neighbours == null || neighbours.size() <= index) {
                return -1;
            }
            return neighbours.get(index);
        }

        /**
         * Replaces the neighbour list with one entry; the bond list is left as it was.
         */
        void setNeighbour(int atom1) {
            this.neighbours = new IntVector();
            neighbours.add(atom1);
        }

        int getBond(int index) {
            if (bonds == null || bonds.size() <= index) {
                return -1;
            }
            return bonds.get(index);
        }
    }

    /**
     * Child structures; addSubstituent sets each child's parent to this node, and addLigands
     * merges their molecules into this node's molecule.
     */
    protected ArrayList<Structure> substituentList = new ArrayList<Structure>();

    /**
     * Suffix order depends on IUPACParserCore.revolution: addSuffix appends when it is set and
     * prepends otherwise.
     */
    protected ArrayList<Suffix> suffixList = new ArrayList<Suffix>();

    /**
     * Locants in the parent where this structure attaches; null means no locant, and addLigand
     * then gives the structure locant 1.
     */
    protected LocantList locantInParent;

    /**
     * Maps locant numbers (keys) to atom indices in molecule (values). When empty, locant n means
     * atom n-1 (see getAtomIndex). Keys made from "_" labels in setAtomMap start at 90, and
     * several helpers accept only keys below 100.
     */
    protected HashMap<Integer, Integer> atomMap = new HashMap<Integer, Integer>();

    /**
     * Built lazily by buildMolecule; once non-null the subtree below has already been merged into
     * it, and buildMolecule returns it unchanged.
     */
    protected Molecule molecule = null;

    /**
     * Radical suffixes collected by addRadical while suffixes are connected; addBonds uses them to
     * choose which ligand atoms bond to the parent, and addRadicals sets radical counts from them
     * on the root.
     */
    public ArrayList<Suffix> radicals = new ArrayList<Suffix>();

    /**
     * Indicated-hydrogen descriptors from the name; when this is empty, addHydrogens copies
     * defaultHydro into it first.
     */
    protected ArrayList<Hydro> hydroList = new ArrayList<Hydro>();

    public ArrayList<Hydro> defaultHydro;

    /**
     * Uses the list from getStereoInfoList, whose contains and indexOf also match a Structure,
     * MolAtom or StereoNumber held inside an entry, not only a StereoInfo.
     */
    protected ArrayList<StereoInfo> stereoData = getStereoInfoList();

    /**
     * Atom count of the molecule right after getMol, before ligands are fused; atom indices below
     * it belong to this structure's own skeleton.
     */
    protected int basicAtomCount = 0;

    /**
     * Locant numbers that canAttach and getMinLocant exclude as attachment points.
     */
    protected IntVector noAttach = new IntVector();

    /**
     * Locants reserved for space-separated ligands: canAttach rejects them while such a ligand is
     * present, and addLigand removes a locant from this list once it has been used.
     */
    protected IntVector spaceAttach = new IntVector();

    protected boolean spaceSeparated = false;

    protected boolean dashConnected = false;

    /**
     * Cache for getMoleculeCharge; zero counts as not computed, so a real total of zero is
     * computed again on each call.
     */
    protected int moleculeCharge = 0;

    protected Structure parent = null;

    protected LocantList nonStdValence = new LocantList();

    protected LocantList stereoLocants = new LocantList();

    protected LocantList defaultStereo = new LocantList();

    /**
     * Guards preProcessTree so that each node is preprocessed once even though getMolecule and
     * buildMolecule both call it.
     */
    protected boolean preProcessed = false;
    /**
     * Set from a "DefaultSuffix:" field; calcLocants(Suffix) hands it to one suffix and then
     * replaces it with an empty list.
     */
    protected LocantList defaultSuffixNumbering = null;
    protected LocantList defaultLigandNumbering = null;

    /**
     * Nitrogen atoms of suffix structures of types 5 and 1, each paired with the suffix locant;
     * getNitrogeneIndex picks from them when resolving N-locants.
     */
    protected ArrayList<Pair<MolAtom, Locant>> nitrogensForNConnections = new ArrayList<Pair<MolAtom, Locant>>();

    /**
     * Atoms whose valence setNonStdValence must force, with their locants; filled by
     * storeNonStandardValence and addHeteroAtom, and copied from children in addLigand.
     */
    protected ArrayList<Pair<MolAtom, NonStdValenceLocant>> nonStdValenceAtoms = new ArrayList<Pair<MolAtom, NonStdValenceLocant>>();

    /**
     * The structure this one was cloned from; cloneProperties passes on an existing cloneOf, so
     * clones of clones all point at the first original, which hasCloneLigands relies on.
     */
    public Structure cloneOf = null;

    /**
     * Created lazily by hydroxyDuplicationCheck; removeHalfAromaticBonds removes each atom in it
     * while keeping the chirality of its neighbours.
     */
    protected ArrayList<MolAtom> removalHydroxyGroups = null;

    /**
     * Given this at construction; it computes locants for ligands and suffixes that have none.
     */
    protected LocantCalculator locantCalculator = new LocantCalculator(this);

    protected boolean locantCalculated = false;

    public boolean isRoot = false;
    /**
     * Set only by getMolecule, so radicals are placed only when the molecule is requested through
     * that method.
     */
    protected boolean canAddRadicals = false;
    protected boolean explicitSingle = false;

    /**
     * Atoms that received indicated hydrogen; addLigands passes them to the parent, and
     * setNitrogenHydrogens and fixOnP leave them alone.
     */
    protected ArrayList<MolAtom> hydrogenizedAtoms = new ArrayList<MolAtom>();

    /**
     * Ligand categories used by getLigandsByType; L_REPLACEMENT is also compared with
     * SimpleStructure.getType().
     */
    static int L_DEFAULT = 0;
    static int L_SPACE_SEP = 1;
    static int L_HETERO_ATOM = 2;
    static int L_FUSED = 3;
    static int L_REPLACEMENT = 4;
    static int L_HYDRAZONE = 5;

    public void setDashConnected(boolean b) {
        dashConnected = b;
    }

    public boolean getDashConnected() {
        return dashConnected;
    }

    /**
     * Elements whose aromatic bonds fixOnNeverAromaticAtoms turns single when dearomatization
     * fails.
     */
    static final IntVector neverAromaticAtoms = new IntVector(new int[] {
                8, // O
                50, // Sn
                17, // Cl
                35, // Br
                53, // I
                51, // Sb
                13, // Al
                31, // Ga
                49, // In
                81 // Tl
            });
    /**
     * Double bonds that already received E/Z stereo; getDoubleBond and findAtomToBondStereo skip
     * them so that each descriptor lands on a different bond.
     */
    ArrayList<MolBond> stereoBonds = new ArrayList<MolBond>();
    private int cisTransLigandCount = 0;

    public void setParent(Structure parent) {
        this.parent = parent;
    }

    public boolean hasDefaultSuffixNumbering() {
        return defaultSuffixNumbering != null;
    }

    public boolean isLocantCalculated() {
        return locantCalculated;
    }

    public void setLocantCalculated(boolean locantCalculated) {
        this.locantCalculated = locantCalculated;
    }

    /**
     * Set by the "Chain" field in handleFlags; isYlene returns true only for chains.
     */
    boolean isChain;

    protected void addRGroup(RGroup g) {
        rgroups.add(g);
    }

    protected RGroup getRGroup(int i) {
        if (i >= rgroups.size()) {
            return null;
        }
        return rgroups.get(i);
    }

    public boolean isExplicitSingle() {
        return explicitSingle;
    }

    public void setExplicitSingle(boolean b) {
        explicitSingle = b;
    }

    public boolean isRoot() {
        return isRoot;
    }

    public void setRoot(boolean isRoot) {
        this.isRoot = isRoot;
    }

    public Structure getParent() {
        return parent;
    }

    public LocantList getLocantInParent() {
        return locantInParent;
    }

    /**
     * Copies through addLocant into a new list instead of keeping the caller's list, so later
     * removals here do not change the argument; null clears the locant.
     */
    public void setLocantInParent(LocantList locant) {
        if (locant == null) {
            locantInParent = null;
            return;
        }

        locantInParent = new LocantList();
        for (int i = 0; i < locant.size(); i++) {
            addLocant(locant.getLocant(i));
        }
    }

    /**
     * A non-standard valence locant is also recorded in nonStdValence so that
     * storeNonStandardValence later forces that valence.
     */
    public void setLocantInParent(Locant locant) {
        if (locant instanceof NonStdValenceLocant) {
            nonStdValence.tryAddLocant(locant);
        }

        locantInParent = new LocantList();
        locantInParent.tryAddLocant(locant);
    }

    public void setLocantInParent(int locant) {
        locantInParent = new LocantList();
        locantInParent.tryAddLocant(new SimpleLocant(locant, 0));
    }

    /**
     * When the added locant is a NonStdValenceLocant, the whole locantInParent list is offered to
     * nonStdValence, not only the new locant.
     */
    public void addLocant(Locant a) {
        if (locantInParent == null) {
            locantInParent = new LocantList();
        }

        locantInParent.tryAddLocant(a);

        if (a instanceof NonStdValenceLocant) {
            nonStdValence.tryAddLocant(locantInParent);
        }
    }

    /**
     * Only the type of the first locant decides whether the whole list is also offered to
     * nonStdValence.
     */
    public void addLocant(LocantList a) {
        if (a == null) {
            return;
        }

        if (locantInParent == null) {
            locantInParent = new LocantList();
        }
        locantInParent.tryAddLocant(a);

        if (a.getLocant(0) instanceof NonStdValenceLocant) {
            nonStdValence.tryAddLocant(a);
        }
    }

    public void removeLocant(int i) {
        if (locantInParent == null) {
            return;
        }
        // The index is clamped to the last entry: removeLocant(5) on three locants removes the one
        // at index 2.
        locantInParent.removeLocant(Math.min(i, locantInParent.size() - 1));
    }

    public void removeLastLocant() {
        if (locantInParent == null) {
            return;
        }
        locantInParent.removeLocant(locantInParent.size() - 1);
        // An emptied list becomes null, so hasLocant turns false and addLigand later assigns
        // locant 1.
        if (locantInParent.size() == 0) {
            locantInParent = null;
        }
    }

    public ArrayList<Structure> getSubstituentList() {
        return substituentList;
    }

    public Structure getSubstituent(int i) {
        if (substituentList.size() > i && i >= 0) {
            return substituentList.get(i);
        }
        return null;
    }

    /**
     * An index past the end is ignored.
     */
    public void removeSubstituent(int i) {
        if (substituentList.size() > i) {
            // a group already added to another parent keeps that parent
            if (substituentList.get(i).parent == this) {
                substituentList.get(i).parent = null;
            }
            substituentList.remove(i);
        }
    }

    public int indexOf(Structure structure) {
        return substituentList.indexOf(structure);
    }

    /**
     * Removes only the first child equal to the argument, and detaches its parent only if that
     * parent is this node.
     */
    public void removeSubstituent(Structure structure) {
        for (int i = 0; i < substituentCount(); i++) {
            if (substituentList.get(i).equals(structure)) {
                substituentList.remove(i);
                if (structure.parent == this) {
                    structure.parent = null;
                }
                return;
            }
        }
    }

    /**
     * Replaces the list without resetting the parent field of the dropped children.
     */
    public void clearSubstituentList() {
        substituentList = new ArrayList<Structure>();
    }

    /**
     * k is the index being looked at: a kept hetero atom moves k on, while a removal leaves k in
     * place because the list shifts left. For [Hetero, A, Hetero, B] with keepHeteroAtoms: Hetero
     * kept (k=1), A removed, Hetero kept (k=2), B removed, leaving [Hetero, Hetero].
     */
    public void clearSubstituentList(boolean keepHeteroAtoms) {
        int subSize = substituentCount();
        int k = 0;
        for (int i = 0; i < subSize; i++) {
            if (keepHeteroAtoms && getSubstituent(k) instanceof HeteroAtom) {
                k++;
                continue;
            }
            removeSubstituent(k);
        }
    }

    public int substituentCount() {
        return substituentList.size();
    }

    /**
     * With true, counts the children that are not HeteroAtom.
     */
    public int substituentCount(boolean heteroTypeExcluded) {
        if (heteroTypeExcluded == false) {
            return substituentCount();
        }

        int count = 0;
        for (int i = 0; i < substituentCount(); i++) {

            if (getSubstituent(i) instanceof HeteroAtom) {
                continue;
            }

            count++;
        }

        return count;
    }

    public void addSubstituent(Structure substituent) {
        substituentList.add(substituent);
        substituent.setParent(this);
    }

    public void addSubstituent(int i, Structure substituent) {
        substituentList.add(i, substituent);
        substituent.setParent(this);
    }

    /**
     * Sets each child's parent field directly, which has the same effect as setParent in the
     * single-child versions; null is ignored.
     */
    public void addSubstituent(ArrayList<Structure> substituent) {
        if (substituent == null) {
            return;
        }
        substituentList.addAll(substituent);
        for (int i = 0; i < substituent.size(); i++) {
            substituent.get(i).parent = this;
        }
    }

    public ArrayList<Suffix> getSuffixList() {
        return suffixList;
    }

    public Suffix getSuffix(int i) {
        if (suffixList.size() <= i) {
            return null;
        }
        return suffixList.get(i);
    }

    /**
     * Returns the removed suffix, or null when the index is past the end.
     */
    public Suffix removeSuffix(int i) {
        if (suffixList.size() > i) {
            return suffixList.remove(i);
        }
        return null;
    }

    public void removeSuffix(Suffix suffix) {
        for (int i = 0; i < suffixCount(); i++) {
            if (suffixList.get(i).equals(suffix)) {
                removeSuffix(i);
                break;
            }
        }
    }

    public void clearSuffixList() {
        suffixList = new ArrayList<Suffix>();
    }

    public void addSuffix(Suffix suffix) {
        // Appended when revolution numbering is on; otherwise prepended, so the latest suffix
        // comes first.
        if (IUPACParserCore.revolution) {
            suffixList.add(suffix); // new revolution numbering
        } else {
            suffixList.add(0, suffix);
        }
        // Non-standard valence locants of the suffix are recorded so they are forced when the
        // molecule is built.
        for (Locant locant : suffix.locant.getLocantsList()) {
            if (locant instanceof NonStdValenceLocant) {
                nonStdValence.addLocant(locant);
            }
        }

        // A cyclic parent is reported to the suffix at once, so a suffix added to a ring knows it
        // from the start.
        if (isCyclic()) {
            suffix.parentIsCyclic();
        }
    }

    public void addSuffix(ArrayList<Suffix> suffix) {
        if (suffix == null) {
            return;
        }

        for (Suffix s : suffix) {
            addSuffix(s);
        }
    }

    /**
     * Replaces the suffix list with clones, skipping suffixes named "hydrat". It does not go
     * through addSuffix, so nonStdValence and the cyclic notice are not repeated for the clones.
     */
    public void addSuffixClones(ArrayList<Suffix> suffix) {
        suffixList = new ArrayList<Suffix>();
        for (int i = 0; i < suffix.size(); i++) {
            Suffix s = suffix.get(i);
            if (isClonable(s)) {
                suffixList.add(s.cloneSuffix());
            }
        }
    }

    private boolean isClonable(Suffix s) {
        if ("hydrat".equals(s.getName())) {
            return false;
        }

        return true;
    }

    public int suffixCount() {
        return suffixList.size();
    }

    /**
     * Adds up the multiplicities: suffixes with multiplicity 2 and 1 give 3. computeBondType uses
     * this to count ligands.
     */
    public int suffixCountWithMultiplicity() {
        int count = 0;
        for (Suffix s : suffixList) {
            count += s.multiplicity;
        }
        return count;
    }

    public int indexOf(Suffix suffix) {
        return suffixList.indexOf(suffix);
    }

    /**
     * True only when a locant list exists and LocantList.hasLocant reports a locant in it.
     */
    public boolean hasLocant() {
        return getLocantInParent() != null && getLocantInParent().hasLocant();
    }

    public void print() {
        print(0);
    }

    private void printTabs(int n) {
        for (int i = 0; i < n; i++) {
            System.out.print("\t");
        }
    }

    /**
     * Subclasses return their own name; the empty default makes is() match only the empty string.
     */
    public String getName() {
        return "";
    }

    public boolean is(String name) {
        return name.equals(getName());
    }

    boolean nameEndsWith(String name) {
        String name2 = getName();
        return name2 != null && name2.endsWith(name);
    }

    public boolean isCyclic() {
        return false;
    }

    @Override
    public String toString() {
        // Adds the cxsmiles of the molecule only when it has already been built; it never triggers
        // a build.
        return getClass().getSimpleName() + " " + printValue() + " " + (molecule != null ? molecule.toFormat("cxsmiles"):"");
    }

    String debugHashCode() {
        return "?";
    }

    /**
     * Debug dump to standard output, indented by depth n; it recurses into the children with n+1.
     * The stereo loop casts each stereo locant to StereoNumber.
     */
    protected void print(int n) {
        printTabs(n);
        String s = this.getClass().toString();
        s = s.substring(s.lastIndexOf('.') + 1);
        String ss = spaceSeparated == false ? "" : "\tspaceSep";

        String clone = cloneOf == null ? "null (this=" + debugHashCode() + ")" : (cloneOf.hashCode() + "");
		System.out.println(s
				+ " "
				+ printValue()
				+ "\t"
				+ locantInParent
				+ ss
				+ "\tclone:"
				+ clone
				+ (this.isExplicitSingle() ? " explicitSingle" : "")
				+ (this.isRoot() ? " root" : ""));
        if (suffixList.size() > 0) {
            printTabs(n);
            System.out.println("Suffixes:");
        }

        for (int i = 0; i < suffixList.size(); i++) {
            printTabs(n);
            Suffix suffix = suffixList.get(i);
            System.out.println(suffix.getMultiplicity() + "* " + suffix + " spacesep:" + suffix.isSpaceSeparated());
        }

        if (!hydroList.isEmpty()) {
            printTabs(n);
            System.out.print("Hydrogens:  ");
            for (int i = 0; i < hydroCount(); i++) {
                Hydro h = hydroList.get(i);
                System.out.print(h + "  ");
            }
            System.out.println();
        }

        if (stereoLocants.size() > 0) {
            printTabs(n);
            System.out.print("Stereo:  ");
            for (int i = 0; i < stereoLocants.size(); i++) {
                StereoNumber l = (StereoNumber) stereoLocants.getLocant(i);
                System.out.print(l + "  ");
            }
            System.out.println();
        }

        if (!spaceAttach.isEmpty()) {
            printTabs(n);
            System.out.print("SpaceAttach:  ");
            for (int i = 0; i < spaceAttach.size(); i++) {
                int j = spaceAttach.get(i);
                System.out.print(j + "  ");
            }
            System.out.println();
        }

        if (substituentList.size() > 0) {
            printTabs(n);
            System.out.println("Substituents:");
        }
        for (int i = 0; i < substituentList.size(); i++) {
            substituentList.get(i).print(n + 1);
        }
    }

    protected abstract String printValue();

    public abstract boolean checkSyntax(ArrayList<Token> list);

    public abstract Structure cloneStructure();

    protected void cloneProperties(Structure sc) {
        // setLocantInParent copies the locant list, so the clone can change its locants without
        // touching this node.
        sc.setLocantInParent(locantInParent);

        sc.addSuffixClones(suffixList);

        // Children are cloned deeply through cloneStructure, each clone getting sc as parent.
        for (int i = 0; i < substituentList.size(); i++) {
            sc.addSubstituent(substituentList.get(i).cloneStructure());
        }

        // Hydro descriptors are shared, not cloned: both lists hold the same Hydro objects.
        sc.hydroList.addAll(hydroList);

        if (defaultHydro != null) {
            sc.defaultHydro = new ArrayList<Hydro>();
            sc.defaultHydro.addAll(defaultHydro);
        }

        sc.spaceSeparated = spaceSeparated;

        sc.stereoLocants.tryAddLocant(stereoLocants);
        sc.defaultStereo.tryAddLocant(defaultStereo);

        sc.spaceAttach.addAll(spaceAttach);
        sc.noAttach.addAll(noAttach);

        // The connection point is found by its position in this node's suffix list, and the
        // clone's suffix at the same position becomes the clone's connection point; -1 leaves it
        // null.
        int i = connectionPoint == null ? -1 : suffixList.indexOf(connectionPoint);
        sc.connectionPoint = i < 0 ? null : sc.getSuffix(i);

        // Clones of clones keep pointing at the first original.
        sc.setCloneOf(cloneOf == null ? this : cloneOf);
    }

    protected abstract Molecule getMol();

    protected Molecule buildMolecule() {
        // Runs once: later calls return the cached molecule. Steps: preprocess the subtree, build
        // the skeleton, record non-standard valences, merge ligands, fix nitrogen hydrogens,
        // record and apply stereo, add R-groups and dearomatize; the root also runs postProcess.
        if (molecule == null) {
            preProcessTree();

            molecule = getMol();
            // Taken before any ligand is fused, so indices below this count address the skeleton's
            // own atoms.
            basicAtomCount = molecule.getAtomCount();

            storeNonStandardValence();

            // Spiro systems and hetero atoms skip ligand merging here.
            if (!(this instanceof PolyCyclicSpiroSystem || this instanceof MultipliedSpiroSystem || this instanceof HeteroAtom)) {
                addLigands();
            }

            setNitrogenHydrogens(molecule, 0, hydrogenizedAtoms);

            storeStereoData();

            // Stereo is applied now only for the root, fused systems and children of a
            // MultipliedSystem; other nodes hand their stereoData to the parent in addLigand.
            if (parent == null || this instanceof FusedSystem || parent instanceof MultipliedSystem) {
                setStereoData();
            }

            addRGroups();

            // Kekulization is tried here only when the valences are consistent.
            if (!molecule.hasValenceError()){
            	dearomatize();
            }

            if (parent == null) {
                postProcess();
            }

            dearomatize();
        }

        return molecule;
    }

    /**
     * setNonStdValence comes first so that aromatize and dearomatize see the intended valences;
     * marked atoms and false R-groups are removed before radicals are placed; stereo comes after
     * the aromatic-bond repair, and removeHydrogens last.
     */
    protected void postProcess(){
    	setNonStdValence();

        if (!molecule.hasValenceError()){
            molecule.aromatize();
        	dearomatize();
        }

        removeMarkedAtoms();
        removeFalseRGroups();

        if (canAddRadicals) {
            addRadicals();
        }

        removeFalseAromaticBonds(hydrogenizedAtoms);

        setStereoData();

        removeHydrogens();
    }

    protected void addLigands() {
        int ANY_LOCANT = -1;
        int NUMBERED = 0;
        int UNNUMBERED = 1;
        int GREEK_LETTERED = 2;

        // Indicated hydrogens go first, so every later pass sees the saturated skeleton.
        hydrogenizedAtoms.addAll(addHydrogens());

        // Hetero atoms replace skeleton atoms before anything else attaches, then nitrogen
        // hydrogens are fixed for the new atoms.
        connectLigands(getLigandsByType(L_HETERO_ATOM, ANY_LOCANT));
        setNitrogenHydrogens(molecule, 0, hydrogenizedAtoms);

        connectSuffixes(getSuffixesByType(true, ANY_LOCANT)); // amine and salt
        // The returned list holds stereo locants whose atoms could not be resolved yet; they are
        // retried after all ligands are merged.
        LocantList stereoLocants = storeStereoData();

        // Three passes follow, numbered, unnumbered and Greek-lettered locants, each in the order
        // fused, default, suffix, hydrazone, replacement, so a locanted group claims its atom
        // before an unlocanted one is placed. Space-separated ligands come last.
        connectLigands(getLigandsByType(L_FUSED, NUMBERED));
        connectLigands(getLigandsByType(L_DEFAULT, NUMBERED));
        connectSuffixes(getSuffixesByType(false, NUMBERED));

        connectLigands(getLigandsByType(L_HYDRAZONE, NUMBERED));
        connectLigands(getLigandsByType(L_REPLACEMENT, NUMBERED));

        connectLigands(getLigandsByType(L_FUSED, UNNUMBERED));
        connectLigands(getLigandsByType(L_DEFAULT, UNNUMBERED));
        connectSuffixes(getSuffixesByType(false, UNNUMBERED));

        connectLigands(getLigandsByType(L_HYDRAZONE, UNNUMBERED));
        connectLigands(getLigandsByType(L_REPLACEMENT, UNNUMBERED));

        connectLigands(getLigandsByType(L_FUSED, GREEK_LETTERED));
        connectLigands(getLigandsByType(L_DEFAULT, GREEK_LETTERED));
        connectSuffixes(getSuffixesByType(false, GREEK_LETTERED));

        connectLigands(getLigandsByType(L_HYDRAZONE, GREEK_LETTERED));
        connectLigands(getLigandsByType(L_REPLACEMENT, GREEK_LETTERED));

        connectLigands(getLigandsByType(L_SPACE_SEP, ANY_LOCANT));

        // The parent also needs these atoms to keep its nitrogen and aromatic fixes away from
        // them.
        if (parent != null) {
            parent.hydrogenizedAtoms.addAll(hydrogenizedAtoms);
        }

        storeStereoData(stereoLocants);
    }

    protected void connectSuffixes(ArrayList<Suffix> suffixes) {
        for (int i = 0; i < suffixes.size(); i++) {
            connectSuffix(suffixes.get(i));
        }
    }

    /**
     * amineAndSalt splits the suffixes in two groups by saltOrAmineOrIon; type selects numbered
     * (0), unnumbered (1), Greek (2) or any (negative).
     */
    protected ArrayList<Suffix> getSuffixesByType(boolean amineAndSalt, int type) {
        ArrayList<Suffix> result = new ArrayList<Suffix>();
        for (int i = 0; i < suffixCount(); i++) {
            Suffix suffix = getSuffix(i);
            if (amineAndSalt == saltOrAmineOrIon(suffix) && canBeProcessed(suffix, type)) {
                result.add(suffix);
            }
        }
        return result;
    }

    protected void connectLigands(ArrayList<Structure> ligands) {
        // Locants are computed only for ligands that have none, then every ligand is attached in
        // list order.
        calcLocants(getLigandsForlocantGeneration(ligands));
        for (int i = 0; i < ligands.size(); i++) {
            addLigand(ligands.get(i));
        }
    }

    /**
     * The categories exclude one another and are tested in order: space-separated first, then
     * FusedSystem, HeteroAtom, replacement SimpleStructure, Hydrazone, and everything else as
     * default. A space-separated FusedSystem therefore counts as L_SPACE_SEP.
     */
    protected ArrayList<Structure> getLigandsByType(int type, int locantType) {
        ArrayList<Structure> result = new ArrayList<Structure>();
        for (int i = 0; i < substituentCount(); i++) {
            Structure substituent = getSubstituent(i);
            if (canBeProcessed(substituent, locantType)) {
                if (substituent.isSpaceSeparated()) {
                    if (type == L_SPACE_SEP) {
                        result.add(substituent);
                    }
                } else if (substituent instanceof FusedSystem) {
                    if (type == L_FUSED) {
                        result.add(substituent);
                    }
                } else if (substituent instanceof HeteroAtom) {
                    if (type == L_HETERO_ATOM) {
                        result.add(substituent);
                    }
                } else if (substituent instanceof SimpleStructure && ((SimpleStructure) substituent).getType() == L_REPLACEMENT) {
                    if (type == L_REPLACEMENT) {
                        result.add(substituent);
                    }
                } else if (substituent instanceof Hydrazone) {
                    if (type == L_HYDRAZONE) {
                        result.add(substituent);
                    }
                } else {
                    if (type == L_DEFAULT) {
                        result.add(substituent);
                    }
                }
            }
        }
        return result;
    }

    protected boolean canBeProcessed(Structure sub, int ANY) {
        // Only the first locant of the child decides. 0 means numbered: a locant that is not a
        // Greek letter or that this structure recognises; 1 means no locant; 2 means a Greek
        // letter this structure does not recognise; negative means any. Other positive values give
        // false.
        Locant locant = (sub.hasLocant()) ? sub.getLocantInParent().getLocant(0) : null;
        if (ANY == 0) {
            return locant != null && (locant.isGreekLetter() == false || hasLocant(locant));
        } else if (ANY == 1) {
            return locant == null;
        } else if (ANY == 2) {
            return locant != null && locant.isGreekLetter() == true && hasLocant(locant) == false;
        } else {
            return ANY < 0;
        }
    }

    protected boolean canBeProcessed(Suffix suffix, int ANY) {
        // Same codes as for ligands, except that a Greek-letter suffix locant always goes to pass
        // 2, whether or not this structure recognises it.
        if (ANY == 0) {
            return suffix.hasLocant() && !suffix.getLocant().getLocant(0).isGreekLetter();
        } else if (ANY == 1) {
            return suffix.hasLocant() == false;
        } else if (ANY == 2) {
            return suffix.hasLocant() && suffix.getLocant().getLocant(0).isGreekLetter();
        } else {
            return ANY < 0;
        }
    }

    protected void dearomatize() {
        molecule.dearomatize();
    }

    protected void addRGroups() {
        if (IUPACParserCore.revolution) {

        }
        // Each RGroup becomes a new atom of atomic number 134 carrying the group index, bonded
        // with the stored order to each neighbour locant mapped through getAtomIndex.
        for (int i = 0; i < rgroups.size(); i++) {
            RGroup group = rgroups.get(i);
            MolAtom rgroup = new MolAtom(134);
            rgroup.setRgroup(group.getRGroupIndex());
            molecule.add(rgroup);

            for (int j = 0; j < group.getNeighbourCount(); j++) {
                MolAtom neighbour = molecule.getAtom(getAtomIndex(group.getNeighbour(j)));
                int bonds = group.getBond(j);
                molecule.add(new MolBond(neighbour, rgroup, bonds));
            }
        }
    }

    protected void removeFalseRGroups() {
        // For each atom with the remRGroup alias, the first bonded R-group atom is removed. The
        // alias of every atom that has one is cleared afterwards, including removeMark and
        // HYDROXY.
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom atom = molecule.getAtom(i);
            if (atom.getAliasstr() != null) {
                if (atom.getAliasstr().equals(remRGroup)) {
                    for (int j = 0; j < atom.getBondCount(); j++) {
                        MolAtom neighbour = atom.getBond(j).getOtherAtom(atom);
                        if (Util.isRGroup(neighbour)) {
                            molecule.removeAtom(neighbour);
                            break;
                        }
                    }
                }
                atom.setAliasstr(null);
            }
        }
    }

    public Molecule getMolecule() {
        // Public entry point: it allows radicals to be placed before the first build and marks the
        // result as absolute stereo. preProcessTree is guarded, so the second call inside
        // buildMolecule does nothing.
        if (molecule == null) {
            canAddRadicals = true;
            preProcessTree();
            molecule = buildMolecule();
            molecule.dearomatize();

             molecule.setAbsStereo(true);

        }
        return molecule;
    }

    protected void addRadicals() {
        // Skipped entirely unless canAddRadicals() agrees.
        if (canAddRadicals()) {
            for (int i = 0; i < radicals.size(); i++) {
                Suffix suffix = radicals.get(i);

                // A "rad" suffix is skipped while children exist, and a radical equal to an
                // earlier one in the list is skipped as a duplicate.
                if ((suffix.getName().equals("rad") && substituentCount() > 0) || radicals.subList(0, i).contains(suffix)) {
                    continue;
                }

                for (int j = 0; j < suffix.locant.size(); j++) {
                    Locant locant = suffix.locant.getLocant(j);

                    // A radical locant taken by a non-radical suffix, or any salt or acid ending,
                    // stops the whole method, leaving later radicals unset.
                    if (getLigandsIndexesFromSuffix().contains(locant) || hasSaltOrAcidEnding()) {
                        return;
                    }

                    // The radical count grows by the bond order the suffix value ends with: "|="
                    // adds 2, "|#" adds 3, anything else 1.
                    int radicalBonds = 1;
                    if (suffix.getValue().endsWith("=")) {
                        radicalBonds = 2;
                    } else if (suffix.getValue().endsWith("#")) {
                        radicalBonds = 3;
                    }

                    MolAtom molAtom = molecule.getAtom(getAtomIndex(locant.getValue()));
                    molAtom.setRadical(molAtom.getRadical() + radicalBonds);
                }
            }
        }
    }

    protected boolean canAddRadicals() {
        // Only the root, with radicals and without a connection point, cloned ligands or R-groups,
        // gets radicals.
        if (parent == null && !radicals.isEmpty() && !hasConnectionPoint()) {
            if (hasCloneLigands()) {
                return false;
            }

            if (!rgroups.isEmpty()) {
                return false;
            }

            return true;
        }
        return false;
    }

    private boolean hasSaltOrAcidEnding() {
        for (int j2 = 0; j2 < suffixCount(); j2++) {
            // True when any suffix has type 3 or type 0.
            if (getSuffix(j2).getType() == 3 || getSuffix(j2).getType() == 0) {
                return true;
            }
        }
        return false;
    }

    private ArrayList<Locant> getLigandsIndexesFromSuffix() {
        // Collects the first locant of each suffix that is not a radical.
        ArrayList<Locant> result = new ArrayList<Locant>();
        for (int i = 0; i < suffixCount(); i++) {
            Suffix suffix = getSuffix(i);
            if (radicals.contains(suffix)) {
                continue;
            }
            result.add(suffix.getLocant().getLocant(0));
        }
        return result;
    }

    protected void removeHydrogens() {
        // A negatively charged atom with an aromatic bond and implicit hydrogens loses one
        // hydrogen, then dearomatization is retried; each atom changes at most once per call.
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom atom = molecule.getAtom(i);
            if (atom.hasAromaticBond() && atom.getCharge() < 0 && atom.getImplicitHcount() > 0) {
                atom.setImplicitHcount(atom.getImplicitHcount() - 1);
                molecule.dearomatize();
            }
        }
    }

    /**
     * @param hydrogenizedAtoms atoms to which hydrogen was added
     */
    protected void removeHalfAromaticBonds(ArrayList<MolAtom> hydrogenizedAtoms, final Molecule m) {
        // Repairs aromatic bonds that cannot be kekulized. After the phosphorus fix and hydroxy
        // removal it tries, in order, hydrogenized atoms, never-aromatic elements, oxo,
        // single-bond and valence rules, then subclass rules, stopping at the first that succeeds.
        fixOnP(m, hydrogenizedAtoms);

        if (removalHydroxyGroups != null) {
            for (int i = 0; i < removalHydroxyGroups.size(); i++) {
                removeAtomAndKeepChirality(removalHydroxyGroups.get(i));
            }
        }

        // Nothing more is needed when kekulization works and valences are fine.
        if (m.dearomatize() && !m.hasValenceError()) {
            return;
        }

        // The aromatic atoms are listed once here; the later strategies work from this snapshot.
        ArrayList<MolAtom> aromAtoms = getAromAtoms(m);

        if (fixOnHydrogenizedAtoms(m, hydrogenizedAtoms)) {
            return;
        }

        if (fixOnNeverAromaticAtoms(m, aromAtoms)) {
            return;
        }

        if (fixByAll(m, aromAtoms)) {
            return;
        }

        if (fixBySpecificRules()) {
            return;
        }
    }

    // Clears the implicit hydrogens of non-hydrogenized phosphorus atoms having three bonds.
    private void fixOnP(Molecule m, ArrayList<MolAtom> hydrogenizedAtoms) {
        // A hydrogenized atom is skipped so that hydrogen added for a descriptor is kept.
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom atom = m.getAtom(i);
            if (hydrogenizedAtoms.contains(atom)) {
                continue;
            } else if (Util.isAtom(atom, 15) && Util.sumBonds(atom) == 3) {
                atom.setImplicitHcount(0);
            }
        }
    }

    protected ArrayList<MolAtom> getAromAtoms(Molecule m) {
        ArrayList<MolAtom> aromAtoms = new ArrayList<MolAtom>();
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (m.getAtom(i).hasAromaticBond()) {
                aromAtoms.add(m.getAtom(i));
            }
        }
        return aromAtoms;
    }

    /**
     * Hook for subclasses; the base version reports that nothing was fixed.
     */
    protected boolean fixBySpecificRules() {
        return false;
    }

    private boolean fixOnHydrogenizedAtoms(Molecule m, ArrayList<MolAtom> hydrogenizedAtoms) {
        // Three stages: TestAtom on each hydrogenized atom, then each collected aromatic bond
        // tried singly on a clone, then all aromatic bonds of each hydrogenized atom tried
        // together on a clone.
        ArrayList<MolBond> doubleBonds = new ArrayList<MolBond>();

        for (int i = 0; i < hydrogenizedAtoms.size(); i++) {
            if (TestAtom(hydrogenizedAtoms.get(i), m, doubleBonds)) {
                return true;
            }
        }

        for (int i = 0; i < doubleBonds.size(); i++) {
            if (tryDearomatize(m.indexOf(doubleBonds.get(i)), m)) {
                // tryDearomatize only tests on a clone, so the change that worked is made on m
                // here.
                doubleBonds.get(i).setType(1);
                return true;
            }
        }

        if (!hydrogenizedAtoms.isEmpty()) {
            for (int i = 0; i < hydrogenizedAtoms.size(); i++) {
                if (tryDearomatize(hydrogenizedAtoms.get(i), m)) {
                    // setBondsType turns every bond of the atom to a non-oxygen neighbour single,
                    // not just the aromatic ones.
                    setBondsType(m, m.indexOf(hydrogenizedAtoms.get(i)), 1);
                    return true;
                }
            }
        }

        return false;
    }

    private boolean fixOnNeverAromaticAtoms(final Molecule m, ArrayList<MolAtom> aromAtoms) {
        // Every listed element gets its aromatic bonds made single before one valence check and
        // one kekulization attempt.
        for (int i = 0; i < aromAtoms.size(); i++) {
            MolAtom at = aromAtoms.get(i);
            if (isNeverAromaticAtom(at)) {
                setAromaticBondsToSingle(at, null);
            }
        }
        m.valenceCheck();
        return m.dearomatize() && !m.hasValenceError();
    }

    private boolean fixByAll(Molecule m, ArrayList<MolAtom> aromAtoms) {
        // Tried in order: oxo carbon, single-bond and valence repair, then atoms with one aromatic
        // bond.
        if (fixOnOxoGroup(m, aromAtoms)) {
            return true;
        }

        if (fixOnSingleBond(m)) {
            return true;
        }

        if (fixOnMoreBonds(m, aromAtoms)) {
            return true;
        }

        return false;
    }

    private boolean fixOnOxoGroup(final Molecule m, ArrayList<MolAtom> aromAtoms) {
        // Looks for an aromatic carbon with exactly three bonds, one of them a double bond to
        // oxygen; only the first such carbon changes. If kekulization still fails, false lets
        // fixByAll try the next rule.
        for (MolAtom at : aromAtoms) {
            if (at.getAtno() != 6 || at.getBondCount() != 3) {
                continue;
            }
            for (int i = 0; i < at.getBondCount(); i++) {
                MolBond bond = at.getBond(i);
                if (bond.getType() == 2 && bond.getOtherAtom(at).getAtno() == 8) {
                    setAromaticBondsToSingle(at, null);
                    return m.dearomatize();
                }
            }
        }
        return false;
    }

    private boolean fixOnMoreBonds(final Molecule m, ArrayList<MolAtom> aromAtoms) {
        // Each round collects aromatic atoms with exactly one aromatic bond, and makes that bond
        // single on those with no set valence whose valence is not a listed oxidation state. It
        // stops when kekulization works or a round changes nothing; each change removes an
        // aromatic bond, so the loop ends.
        ArrayList<MolAtom> aromAtoms1b = new ArrayList<MolAtom>();
        boolean cont = true;
        while (cont) {
            cont = false;
            for (int j = 0; j < aromAtoms.size(); j++) {
                if (getAromBondCount(aromAtoms.get(j)) == 1) {
                    aromAtoms1b.add(aromAtoms.get(j));
                }
            }
            for (int i = 0; i < aromAtoms1b.size(); i++) {
                MolAtom ring = aromAtoms1b.get(i);
                if (ring.getValenceProp() < 0 && !isDefaultValence(ring, ring.getValence())) {
                    setAromaticBondsToSingle(ring, null);
                    cont = true;
                    if (m.dearomatize()) {
                        return true;
                    }
                }
            }
            aromAtoms1b.clear();
        }
        return false;
    }

    private boolean isDefaultValence(MolAtom atom, int value) {
        // True when value equals any oxidation state that MolAtom lists for the element.
        int atno = atom.getAtno();
        int n = MolAtom.numoxstatesOf(atno);
        for (int i = 0; i < n; i++) {
            if (value == MolAtom.oxstateOf(atno, i)) {
                return true;
            }
        }
        return false;
    }

    private int getAromBondCount(MolAtom at) {
        int count = 0;
        for (int i = 0; i < at.getBondCount(); i++) {
            // Bond type 4 is the type counted as aromatic in this class.
            if (at.getBond(i).getType() == 4) {
                count++;
            }
        }
        return count;
    }

    private boolean fixOnSingleBond(final Molecule m) {
        // Acts only when valences are wrong or kekulization fails. Each atom with a valence error
        // gets tryFixValence, then every atom goes through TestAtom; the aromatic bonds those
        // leave behind are tried singly on clones.
        ArrayList<MolBond> doubleBonds = new ArrayList<MolBond>();
        m.valenceCheck();

        if (m.hasValenceError() || !m.dearomatize()) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom atom = m.getAtom(i);

                if (atom.hasValenceError()) {
                    if (tryFixValence(m, atom)) {
                        return true;
                    }
                }

                if (TestAtom(atom, m, doubleBonds)) {
                    return true;
                }
            }

            for (int i = 0; i < doubleBonds.size(); i++) {
                if (tryDearomatize(m.indexOf(doubleBonds.get(i)), m)) {
                    doubleBonds.get(i).setType(1);
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isNeverAromaticAtom(MolAtom atom) {
        return neverAromaticAtoms.contains(atom.getAtno());
    }

    private boolean tryFixValence(final Molecule m, MolAtom atom) {
        // Changes m in place: every multiple ring bond from the atom to a non-oxygen neighbour
        // becomes single. The changes stay even when the result is false.
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond bond = atom.getBond(i);
            if (bond.getType() > 1 && !Util.isOxygen(bond.getOtherAtom(atom))) {
                if (m.isRingBond(m.indexOf(bond))) {
                    bond.setType(1);
                }
            }
        }
        return !m.hasValenceError() && m.dearomatize();
    }

    protected boolean tryDearomatize(int aromaticBondIndex, final Molecule m) {
        // Works on a clone, so m is never changed; the caller applies the single bond when this
        // returns true. An index outside the bond range gives false.
        if (aromaticBondIndex < 0 || aromaticBondIndex >= m.getBondCount()) {
            return false;
        }

        Molecule m2 = m.cloneMolecule();
        m2.getBond(aromaticBondIndex).setType(1);
        return m2.dearomatize();
    }

    protected boolean tryDearomatize(MolAtom at, final Molecule m) {
        // The atom is found in the clone by its index in m. False when the atom is not in m or has
        // no aromatic bond.
        if (m.indexOf(at) < 0) {
            return false;
        }

        boolean modified = false;
        Molecule m2 = m.cloneMolecule();
        at = m2.getAtom(m.indexOf(at));
        for (int i = 0; i < at.getBondCount(); i++) {
            MolBond bond = at.getBond(i);
            if (bond.getType() == 4) {
                bond.setType(1);
                modified = true;
            }
        }
        return modified && m2.dearomatize();
    }

    protected boolean TestAtom(MolAtom atom, final Molecule m, ArrayList<MolBond> doubleBonds) {
        // The loop condition checks hasAromaticBond again, so it stops once oxygen has no aromatic
        // bond left. Oxygen's aromatic bonds become single directly in m; other atoms' aromatic
        // bonds are collected.
        ArrayList<MolBond> aromaticBonds = new ArrayList<MolBond>();
        for (int i = 0; i < atom.getBondCount() && atom.hasAromaticBond(); i++) {
            if (atom.getBond(i).getType() == 4) {
                if (Util.isOxygen(atom)) {
                    atom.getBond(i).setType(1);
                } else {
                    aromaticBonds.add(atom.getBond(i));
                }
            }

        }
        // A lone aromatic bond is made single when a clone shows that this lets the molecule
        // kekulize.
        if (aromaticBonds.size() == 1) {
            if (tryDearomatize(m.indexOf(aromaticBonds.get(0)), m)) {
                aromaticBonds.get(0).setType(1);
                return true;
            }
        } else if ((Util.isAtom(atom, 15) || Util.isAtom(atom, 50)) && aromaticBonds.size() == 2 && atom.getBondCount() == 2) {
            // Two-coordinate phosphorus or tin whose two bonds are both aromatic gets both made
            // single in m.
            atom.getBond(0).setType(1);
            atom.getBond(1).setType(1);
            return m.dearomatize();
        }

        // Unresolved bonds are stored without duplicates for the caller's later single-bond
        // trials.
        for (int i = 0; i < aromaticBonds.size(); i++) {
            if (!doubleBonds.contains(aromaticBonds.get(i))) {
                doubleBonds.add(aromaticBonds.get(i));
            }
        }
        return false;
    }

    protected void removeFalseAromaticBonds(ArrayList<MolAtom> hydrogenizedAtoms) {
        removeHalfAromaticBonds(hydrogenizedAtoms, molecule);
    }

    private void setAromaticBondsToSingle(MolAtom a, ArrayList<MolBond> bonds) {
        // With no bond list, all aromatic bonds of a become single; with a list, every listed bond
        // becomes single whatever its type.
        if (bonds == null || bonds.isEmpty()) {
            for (int i = 0; i < a.getBondCount(); i++) {
                if (a.getBond(i).getType() == 4) {
                    a.getBond(i).setType(1);
                }
            }
        } else {
            for (int i = 0; i < bonds.size(); i++) {
                bonds.get(i).setType(1);
            }
        }
    }

    protected void storeNonStandardValence() {
        // The list may hold other locant types, because addLocant offers whole lists to it; those
        // are skipped.
        for (int i = 0; i < nonStdValence.size(); i++) {
            if (!(nonStdValence.getLocant(i) instanceof NonStdValenceLocant)) {
                continue;
            }

            NonStdValenceLocant l = (NonStdValenceLocant) nonStdValence.getLocant(i);
            // The atom is taken from the molecule of the structure named by the locant's parent
            // number, which is built if needed.
            Molecule molOfNonStdVal = getStructure(l.getParent()).buildMolecule();
            Pair<MolAtom, NonStdValenceLocant> pair = new Pair<MolAtom, NonStdValenceLocant>(
                molOfNonStdVal.getAtom(getAtomIndex(l.getValue())), l);
            nonStdValenceAtoms.add(pair);
        }
    }

    protected void setNonStdValence() {
        for (int i = 0; i < nonStdValenceAtoms.size(); i++) {
            MolAtom a = nonStdValenceAtoms.get(i).getFirst();
            NonStdValenceLocant l = nonStdValenceAtoms.get(i).getSecond();

            // The valence property is set only when it differs or the atom reports a valence
            // error; one implicit hydrogen is always set.
            if (a.hasValenceError() || a.getValence() != l.getValence()) {
                a.setValenceProp(l.getValence());
            }
            a.setImplicitHcount(1);
        }
        // Cleared, so a second call, such as the one from addSuffix for "+h-", does nothing.
        nonStdValenceAtoms.clear();
    }

    protected void getNonStandardValence() {
        // Only a locant list that reports type 2 is scanned.
        if (locantInParent == null || locantInParent.getType() != 2) {
            return;
        }

        for (int i = 0; i < locantInParent.size(); i++) {
            if (locantInParent.getLocant(i) instanceof NonStdValenceLocant) {
                nonStdValence.tryAddLocant(locantInParent.getLocant(i));
            }
        }
    }

    protected void setNitrogenHydrogens(Molecule m, int implicitHcount, ArrayList<MolAtom> hydrogenizedAtoms) {
        // The repair runs only when a clone of m cannot be kekulized.
        boolean fix = nitrogenFixNeeded(m);
        IntVector needFix = new IntVector();

        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom n = m.getAtom(i);
            boolean aromaticNitrogen = n.hasAromaticBond();
            // Aromatic nitrogens without indicated hydrogen become candidates for the hydrogen
            // count given as implicitHcount.
            if (fix && aromaticNitrogen && Util.isNitrogen(n) && !hydrogenizedAtoms.contains(n)) {
                needFix.add(i);
            } else if (fix && !aromaticNitrogen && Util.isNitrogen(n) && n.getValence() > 3 + n.getCharge()) {
                // A non-aromatic nitrogen above valence 3 plus its charge gets its implicit
                // hydrogens cut to 3 + charge - bond sum, not below 0: with charge +1 and bond sum
                // 4 that gives 0.
                n.setImplicitHcount(Math.max(0, 3 + n.getCharge() - Util.sumBonds(n)));
            } else if (n.getValenceProp() > -1 && !hydrogenizedAtoms.contains(n)) {
                // Any other atom with a set valence and no indicated hydrogen has the setting
                // cleared, except inside a HeteroAtom or a one-atom molecule.
                if (!(this instanceof HeteroAtom) && m.getAtomCount() > 1) {
                    n.setValenceProp(-1);
                }
            }
        }

        if (fix && !needFix.isEmpty()) {
            // The new count is applied to all candidates at once, and only when
            // canSetHydrogenCount allows it.
            if (canSetHydrogenCount(m, needFix, implicitHcount)) {
                for (int i = 0; i < needFix.size(); i++) {
                    m.getAtom(needFix.get(i)).setImplicitHcount(implicitHcount);
                }
            }
        }
    }

    protected boolean canSetHydrogenCount(final Molecule m, IntVector needFix, int implicitHcount) {
        // Compares a clone with the new counts against an unchanged clone: allowed if the change
        // lets the molecule kekulize, or if the unchanged one could not kekulize either. An
        // IllegalArgumentException while testing counts as allowed.
        try {
            Molecule m1 = m.cloneMolecule();
            Molecule m2 = m.cloneMolecule();

            for (int i = 0; i < needFix.size(); i++) {
                m1.getAtom(needFix.get(i)).setImplicitHcount(implicitHcount);
            }

            boolean dearomatize1 = m1.dearomatize();
            boolean dearomatize2 = m2.dearomatize();

            return dearomatize1 || !dearomatize2;
        } catch (IllegalArgumentException ex) {
            return true;
        }
    }

    protected boolean nitrogenFixNeeded(Molecule m) {
        return !m.cloneMolecule().dearomatize();
    }

    protected ArrayList<MolAtom> addHydrogens() {
        // On first use the template hydrogens are copied into hydroList, so later calls treat them
        // as given in the name.
        ArrayList<MolAtom> hydrogenizedAtoms = new ArrayList<MolAtom>();

        if (hydroList.isEmpty()) {
            if (defaultHydro == null) {
                return hydrogenizedAtoms;
            } else {
                hydroList.addAll(defaultHydro);
            }
        }

        return addHydrogens(hydroList);
    }

    protected ArrayList<MolAtom> addHydrogens(ArrayList<Hydro> h) {
        // Located descriptors are applied to the atoms they name; unlocated ones are only counted
        // and left for Hydrogenizator to place. Type 0 adds hydrogen, any other type removes it.
        // For "1H" plus one unlocated type 0 descriptor: a holds the atom of locant 1 and aCount
        // is 1.
        ArrayList<MolAtom> hydrogenizedAtoms = new ArrayList<MolAtom>();

        if (h.isEmpty()) {
            return hydrogenizedAtoms;
        }

        if (!canAddHydrogens(h)) {
            // Locants past this molecule go to the parent: canAddHydrogens has already added them
            // to the parent's hydroList, and the parent applies them now and keeps the
            // hydrogenized atoms.
            parent.hydrogenizedAtoms.addAll(parent.addHydrogens(h));
            return hydrogenizedAtoms;
        }

        ArrayList<MolAtom> a = new ArrayList<MolAtom>();
        ArrayList<MolAtom> b = new ArrayList<MolAtom>();
        int aCount = 0;
        int bCount = 0;
        // Hides the parent field; it holds the locant parent number of the last located
        // descriptor, which also selects the molecule used for the counted ones.
        int parent = 0;

        for (int j = 0; j < h.size(); j++) {
            Hydro hydro = h.get(j);
            if (hydro.getLocant() != null) {
                parent = hydro.getLocant().getParent();
                int index = getAtomIndex(hydro.getLocant().getValue(), parent);
				MolAtom atom = getMolecule(parent).getAtom(
                        index);
                if (hydro.getType() == 0) {
                    a.add(atom);
                } else {
                    b.add(atom);
                }
            } else {
                if (hydro.getType() == 0) {
                    aCount++;
                } else {
                    bCount++;
                }
            }
        }

        // The molecule is aromatized before hydrogens are added or removed.
        if (molecule != null) {
            aromatizeMolecule();
        } else {
            getMolecule(parent).aromatize();
        }

        Hydrogenizator.addHydrogens(a, this);
        Hydrogenizator.remHydrogens(b);

        // Any failure of the counted additions or removals aborts the import; only located atoms
        // that received hydrogen are returned.
        if (Hydrogenizator.addHydrogens(getMolecule(parent), aCount, hydrogenizedAtoms, this) && Hydrogenizator.remHydrogens(getMolecule(parent), bCount)) {
            hydrogenizedAtoms.addAll(a);
        } else {
            throw new NameImportException("Hydrogenization failed.");
        }

        return hydrogenizedAtoms;
    }

    /**
     * Tells whether the given atom is attached only to this structure.
     */
    public boolean isBasicAtom(MolAtom atom) {
        // getMolecule does not build here, because molecule is already set. A built child molecule
        // that also contains the atom makes the answer false.
        if (molecule == null) {
            return false;
        }

        if (getMolecule().indexOf(atom) < 0) {
            return false;
        }

        for (int i = 0, s = substituentCount(); i < s; ++i) {
            Structure sub = getSubstituent(i);
            if (sub.molecule != null && sub.getMolecule().indexOf(atom) > -1) {
                return false;
            }
        }

        return true;
    }

    protected void aromatizeMolecule() {
        molecule.aromatize();
    }

    private boolean canAddHydrogens(ArrayList<Hydro> h) {
        // Stops at the first locant past the end of its molecule, hands the whole list to the
        // parent's hydroList and returns false. Unlocated descriptors are never checked.
        for (int i = 0; i < h.size(); i++) {
            Hydro hydro = h.get(i);

            if (hydro.getLocant() == null) {
                continue;
            }

            int parent = hydro.getLocant() == null ? 0 : hydro.getLocant().getParent();
            int valNo = hydro.getLocant() == null ? 1 : hydro.getLocant().getValue();
            int atomIndex = getAtomIndex(valNo);

            if (getMolecule(parent).getAtomCount() <= atomIndex) {
                this.parent.hydroList.addAll(h);
                return false;
            }
        }

        return true;
    }

    MolAtom getAtom(Locant locant) {
        // null when this structure does not recognise the locant.
        if (!hasLocant(locant)) {
            return null;
        }

        int parentNo = locant.getParent();
        int valNo = locant.getValue();

        int atomIndex = getAtomIndex(valNo, parentNo);
        return getMolecule(parentNo).getAtom(atomIndex);
    }

    protected LocantList storeStereoData() {
        // Runs only while no stereo has been stored; it asks for unresolved locants to be
        // returned.
        if (stereoData.isEmpty()) {
            return addStereoData2(this, stereoLocants, true);
        }
        return null;
    }

    protected void storeStereoData(LocantList stereoLocants) {
        if (stereoLocants != null) {
            addStereoData2(this, stereoLocants, false);
        }
    }

    protected LocantList addStereoData2(Structure structure, LocantList stereoLocants, boolean missing) {
        // With no stereo locants, the template defaults are copied into the given list, which
        // changes the caller's list too.
        if (stereoLocants.size() == 0) {
            stereoLocants.tryAddLocant(defaultStereo);
        }

        LocantList missingLocants = new LocantList();
        for (int i = 0; i < stereoLocants.size(); i++) {
            StereoNumber number = (StereoNumber) stereoLocants.getLocant(i);

            // A descriptor without a locant refers to locant 1 of parent 0.
            Locant locant = number.getLocant() == null ? new SimpleLocant(1, 0) : number.getLocant();

            int parent = locant.getParent();
            int value = locant.getValue();

            Molecule mol = structure.getMolecule(parent);

            // Stereo type 0 with value 1 counts as the default value, which is never treated as
            // already stored.
            boolean defaultValue = number.getStereoType() == 0 && number.getValue() == 1;

            int atomIndex;
            // A descriptor already stored for this structure is reported as missing on the first
            // pass; on the later pass it goes to the double-bonded atom that Util finds from
            // stereoData.
            if (stereoData.contains(number) && stereoData.contains(structure) && !defaultValue) {
                if (missing) {
                    missingLocants.addLocant(number);
                    atomIndex = -1;
                } else {
                    atomIndex = Util.getIndexOfDoubleBoundedAtom(mol, stereoData);
                }
            } else if (structure.hasLocant(locant)) {
                if (number.getLocant() instanceof AzaLocant) {
                    // N-locants are resolved through getNitrogeneIndex on this node's own
                    // molecule.
                    atomIndex = getNitrogeneIndex(molecule, value, parent, true);
                } else {
                    atomIndex = structure.getAtomIndex(value, parent);
                }
            } else {
                // A locant this structure does not recognise falls back to the default atom.
                atomIndex = structure.getDefaultAtomIndex();
            }

            if (atomIndex < 0) {
                continue;
            }

            MolAtom atom = mol.getAtom(atomIndex);
            stereoData.add(new StereoInfo(structure, atom, number));

        }
        return missingLocants.size() > 0 ? missingLocants : null;
    }

    protected void setStereoData() {
        setStereoData(stereoData, molecule, true);
    }

    protected void setStereoData(ArrayList<StereoInfo> stereoDataV, Molecule molecule, boolean firstRun) {
        // Each entry is handled by its locant kind: a complex locant copies wedge bonds, bond
        // stereo sets E/Z, and anything else sets R/S on the atom.
        int failCount = 0;
        for (int i = 0; i < stereoDataV.size(); i++) {
            StereoInfo stereoInfo = stereoDataV.get(i);

            if (stereoInfo.getAtom() == null) {
                continue;
            }

            if (stereoInfo.getStereoData().getLocant() instanceof ComplexLocant) {
                if (!addComplexStereoLocants(stereoInfo)) {
                    failCount++;
                }
            } else if (stereoInfo.getStereoData().isBondStereo()) {
                addEZLocants(stereoInfo, molecule);
            } else {
                if (!addRSLocants(stereoInfo, molecule)) {
                    failCount++;
                }
            }

        }

        // When some but not all entries failed on the first run, everything is applied once more;
        // firstRun=false limits this to one extra pass.
        if (firstRun && failCount > 0 && failCount < stereoDataV.size()) {
            setStereoData(stereoDataV, molecule, false);
        } else if (firstRun && StereoCalculator.isChiralDataFit(molecule, stereoDataV)) {
            // When StereoCalculator reports the data fits the chiral centres, entry i is moved
            // onto the i-th centre found by TopologyAnalyser and the data applied again.
            TopologyAnalyser analyser = new TopologyAnalyser();
            analyser.setMolecule(molecule);
            int[] chirality = analyser.chiralCenters();
            setStereoDataNumbering(stereoDataV, chirality, molecule);
            setStereoData(stereoDataV, molecule, false);
        }

    }

    private void setStereoDataNumbering(ArrayList<StereoInfo> stereoDataV, int[] chirality, Molecule molecule) {
        // Needs at least as many chiral centres as entries; the entries are moved in list order.
        for (int i = 0; i < stereoDataV.size(); i++) {
            StereoInfo ci = stereoDataV.get(i);
            ci.setAtom(molecule.getAtom(chirality[i]));
        }
    }

    private boolean addComplexStereoLocants(StereoInfo stereoInfo) {
        // Of the two atoms named by the complex locant, exactly one must already have an up/down
        // bond; its stereo is copied to the other atom. Both set or neither set counts as failure.
        StereoNumber stereoNumber = stereoInfo.getStereoData();
        Structure hitAtStructure = stereoInfo.getParentStruc();

        ComplexLocant stereoLocant = (ComplexLocant) stereoNumber.getLocant();

        SimpleLocant bond1 = stereoLocant.getFirstLocant();
        SimpleLocant bond2 = stereoLocant.getSecondLocant();

        MolAtom first1 = hitAtStructure.getAtom(bond1);
        MolAtom first2 = hitAtStructure.getAtom(bond2);

        int bond1StereoVal = getUpDownBond(first1);
        int bond2StereoVal = getUpDownBond(first2);

        if (bond1StereoVal != 0 && bond2StereoVal == 0) {
            copyStereo(bond1StereoVal, first2, stereoNumber.getStereoData());
            return true;
        }

        if (bond2StereoVal != 0 && bond1StereoVal == 0) {
            copyStereo(bond2StereoVal, first1, stereoNumber.getStereoData());
            return true;
        }

        return false;
    }

    private void addEZLocants(StereoInfo stereoInfo, Molecule molecule) {
        Structure hitAtomParent = stereoInfo.getParentStruc();
        MolAtom atomWithEZlabel = stereoInfo.getAtom();
        StereoNumber number = stereoInfo.getStereoData();

        // A double bond of the labelled atom or of a single-bonded neighbour is used first.
        MolBond bond = getDoubleBond(atomWithEZlabel);
        if (bond != null) {
            StereoCalculator.setBondStereo(molecule, bond, number.getStereoData());
            stereoBonds.add(bond);
        } else if (number.getLocant().getValue() == 1) {
            // Without one, a locant value of 1 takes the first unused double bond among this
            // structure's own atoms; if none exists, the descriptor is moved to the last child and
            // applied there.
            bond = findAtomToBondStereo();
            if (bond != null) {
                StereoCalculator.setBondStereo(molecule, bond, number.getStereoData());
                stereoBonds.add(bond);
            } else {
                if (!hitAtomParent.substituentList.isEmpty()) {
                    Structure sub = hitAtomParent.getSubstituent(hitAtomParent.substituentCount() - 1);
                    MolAtom hitAtom = getAtomForStereo(sub, number);
                    ArrayList<StereoInfo> dataV = getStereoInfoList();
                    dataV.add(new StereoInfo(sub, hitAtom, number));

                    setStereoData(dataV, molecule, true);
                }
            }
        }
    }

    private MolAtom getAtomForStereo(Structure sub, StereoNumber number) {
        int atomId;
        // A value above 1 is taken as a locant in the child; otherwise the child's default atom is
        // used. null when the index is outside the child's molecule.
        if (number.getValue() > 1) {
            atomId = sub.getAtomIndex(number.getValue());
        } else {
            atomId = sub.getDefaultAtomIndex();
        }

        if (atomId < 0 || sub.buildMolecule().getAtomCount() <= atomId) {
            return null;
        }

        return sub.buildMolecule().getAtom(atomId);
    }

    private boolean addRSLocants(StereoInfo stereoInfo, Molecule molecule) {
        MolAtom atomWithRSlabel = stereoInfo.getAtom();
        StereoNumber number = stereoInfo.getStereoData();

        // False when the atom is not part of the given molecule.
        int id = molecule.indexOf(atomWithRSlabel);
        if (id > -1 && id < molecule.getAtomCount()) {
            return StereoCalculator.setAtomStereo(molecule, id, number);
        }

        return false;
    }

    private void copyStereo(int bond1StereoVal, MolAtom first1, int stereo) {
        // A value of 128 copies the up/down direction and 64 inverts it; any other value aborts
        // the import. Only the 0x30 bits of the bond's flags change.
        MolBond stereoBond = getNonRingBond(first1);

        int l;
        if (stereo == 128) {
            l = bond1StereoVal;
        } else if (stereo == 64) {
            l = invertUpDown(bond1StereoVal);
        } else {
            throw new NameImportException.Failure("Unhandled bond stereo: " + stereo);
        }
        // 0x30: up/down stereo bits
        stereoBond.setFlags(l, 0x30);
    }

    private MolBond findAtomToBondStereo() {
        if (molecule == null) {
            return null;
        }
        // The root searches all atoms; a child searches only its own skeleton atoms.
        int atomCount = getParent() == null ? molecule.getAtomCount() : basicAtomCount;

        for (int i = 0; i < atomCount; i++) {
            MolAtom atom = molecule.getAtom(i);
            MolBond bond = getDoubleBond(atom, false);
            if (bond != null && !stereoBonds.contains(bond)) {
                return bond;
            }
        }
        return null;
    }

    private MolBond getDoubleBond(MolAtom atomWithEZlabel) {
        return getDoubleBond(atomWithEZlabel, true);
    }

    /**
     * Returns a double bond of the atom (or of a neighbour) not used for stereo yet.
     */
    private MolBond getDoubleBond(MolAtom atom, boolean recuring) {
        // Double bonds to oxygen are never used, and in the neighbour search an oxygen atom itself
        // is skipped.
        if (atom == null || (recuring == false && Util.isOxygen(atom))) {
            return null;
        }

        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond bond;
            if ((bond = atom.getBond(i)).getType() == 2 && !Util.isOxygen(bond.getOtherAtom(atom)) && !stereoBonds.contains(bond)) {
                return atom.getBond(i);
            }
        }

        if (recuring == false) {
            return null;
        }

        // Only single-bonded neighbours are searched, one level deep. A neighbour of the same
        // element is preferred; otherwise the first one found wins.
        ArrayList<Pair<MolAtom, MolBond>> possibleStereoCenters = new ArrayList<Pair<MolAtom, MolBond>>();
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (atom.getBond(i).getType() == 1) {
                MolAtom ligand = atom.getBond(i).getOtherAtom(atom);
                MolBond db = getDoubleBond(ligand, false);
                if (db != null) {
                    possibleStereoCenters.add(new Pair<MolAtom, MolBond>(ligand, db));
                }
            }
        }
        if (possibleStereoCenters.isEmpty()) {
            return null;
        } else {
            int type = atom.getAtno();
            for (int i = 0; i < possibleStereoCenters.size(); i++) {
                MolBond db = possibleStereoCenters.get(i).getSecond();
                if (type == possibleStereoCenters.get(i).getFirst().getAtno()) {
                    return db;
                }
            }
            return possibleStereoCenters.get(0).getSecond();
        }
    }

    /**
     * Replaces the atom at target index with the first atom of the
     * molecule representing a HeteroAtom structure.
     *
     * @throws NullPointerException if {@code molecule} is null
     * @throws IndexOutOfBoundsException if {@code targetIndex} is not a
     * valid index in {@code molecule}
     */
    protected void addHeteroAtom(Molecule molecule, int targetIndex, HeteroAtom hetero) {
        // Only the element, hydrogen count, alias and charge of the target are set; its bonds stay
        // in place.
        MolAtom target = molecule.getAtom(targetIndex);

        final Molecule mol = hetero.buildMolecule();
        MolAtom atom = mol.getAtom(0);
        final int prevVal = target.getValence();

        target.setAtno(atom.getAtno());

        final int implicitH = atom.getImplicitHcount();
        // The hetero atom's free hydrogens are compared with the old atom's valence: a carbon with
        // 2 hydrogens and valence 4 replaced by an oxygen with 2 hydrogens gets 2 + (2 - 4) = 0,
        // clamped at 0.
        final int hcount = implicitH - prevVal;

        final int newHcount = target.getImplicitHcount() + hcount;
        final int resultingHcount = Math.max(newHcount, 0);

        // The alias is saved across clear() and restored, so markers such as remRGroup survive the
        // replacement.
        String prevAlias = target.getAliasstr();
        target.clear();
        target.setAliasstr(prevAlias);

        target.setImplicitHcount(resultingHcount);
        // A charge already on the target is kept; only a neutral target takes the hetero atom's
        // charge.
        if (target.getCharge() == 0) {
            target.setCharge(atom.getCharge());
        }

        // A non-standard valence of the hetero atom is queued for setNonStdValence; otherwise
        // aromatic phosphorus gets no implicit hydrogen.
        if (hetero.nonStdValence != null && hetero.nonStdValence.size() > 0) {
            nonStdValenceAtoms.add(new Pair<MolAtom, NonStdValenceLocant>(target,
                    (NonStdValenceLocant) hetero.nonStdValence.getLocant(0)));
        } else if (target.hasAromaticBond() && Util.isAtom(target, 15)) {
            target.setImplicitHcount(0);
        }
    }

    protected boolean canBeProcessed(Structure sub, boolean isSimpleLocant) {

        // With true, accepts children whose first locant is a SimpleLocant; with false, children
        // with no locant or another locant kind.
        boolean a = isSimpleLocant && sub.hasLocant() && sub.getLocantInParent().getLocant(0) instanceof SimpleLocant;
        boolean b = isSimpleLocant == false && (sub.hasLocant() == false
                || !(sub.getLocantInParent().getLocant(0) instanceof SimpleLocant));

        return a || b;
    }

    private ArrayList<Structure> getLigandsForlocantGeneration(ArrayList<Structure> ligands) {
        ArrayList<Structure> l = new ArrayList<Structure>();
        // Keeps the ligands that still need computed locants.
        for (int i = 0; i < ligands.size(); i++) {
            Structure lig = ligands.get(i);
            if (lig.hasLocant() == false) {
                l.add(lig);
            }
        }
        return l;
    }

    protected void addLigand(Structure struc) {
        // A chain "-ylene" joins exactly two space-attach points: each end of its double bond
        // bonds to one point, the bond becomes single except for vinylene, the charges at the
        // points are cleared and the ligand's R-groups are marked for removal.
        if (struc.isYlene() && getSpaceAttachPoints().size() == 2) {
            MolBond doubleBond = Util.getDoubleBond(struc.buildMolecule());
            if (doubleBond != null) {
                MolAtom a = getMolecule().getAtom(getAtomIndex(
                        (int) getSpaceAttachPoints().get(0)));
                MolAtom b = getMolecule().getAtom(getAtomIndex(
                        (int) getSpaceAttachPoints().get(1)));
                Molecule m = buildMolecule();
                m.fuse(struc.buildMolecule());
                m.add(new MolBond(a, doubleBond.getAtom1()));
                m.add(new MolBond(b, doubleBond.getAtom2()));

                if (!struc.is("vinylene")) {
                    doubleBond.setType(1);
                }

                a.setCharge(0);
                b.setCharge(0);
                spaceAttach.clear();
                struc.removeAllRGroups();

                return;
            }
        }

        // An acetate without a locant replaces this structure's hydroxy: the ligand's hydroxy
        // bonds to the atom carrying ours, and ours is removed. Without a hydroxy the import
        // fails.
        if (!struc.hasLocant() && struc instanceof AcetateGroup) {
            MolAtom hydroxy = getHydroxy();
            if (hydroxy == null) {
				throw new NameImportException("Could not attach acetate");
            }

            Molecule m = buildMolecule();
            m.fuse(struc.buildMolecule());
            MolAtom h = hydroxy.getLigand(0);
            MolAtom ligandHydroxy = struc.getHydroxy();
            ligandHydroxy.setCharge(0);
            m.add(new MolBond(h, ligandHydroxy));

            m.removeAtom(hydroxy);
            return;
        }

        // A ligand without a locant attaches at locant 1, flagged as computed.
        if (!struc.hasLocant()) {
            struc.addLocant(new SimpleLocant(1, 0));
            struc.setLocantCalculated(true);
        }

        // Records per locant whether addBonds made a bond there; the optional-locant check below
        // reads it.
        boolean[] bondOnLocant = new boolean[struc.getLocantInParent().size()];

        for (int j = 0; j < struc.getLocantInParent().size(); j++) {
            Locant simpleLoc = struc.getLocantInParent().getLocant(j);

            boolean isAzaLocant = simpleLoc instanceof AzaLocant;
            int type = 0;
            int simpleLocantIndex = -1;

            // N-locants with value 1 or 0 look up the stored Util.N_PRIME or Util.N entries of
            // atomMap.
            if (isAzaLocant) {
                int inLigandIndex = -1;
                if (simpleLoc.getValue() == 1) {
                    inLigandIndex = Util.N_PRIME;
                } else if (simpleLoc.getValue() == 0) {
                    inLigandIndex = Util.N;
                }

                if (inLigandIndex != -1 && atomMap.containsKey(inLigandIndex)) {
                    simpleLocantIndex = atomMap.get(inLigandIndex);
                }
            }

            // Other locants are resolved here; for N- and atom locants the value is replaced by an
            // atom index and type becomes 1.
            if (simpleLocantIndex == -1) {
                type = setLocantAndGetItsTypeAtLigandAddition(struc, simpleLoc);

                // Checked after resolving, because N- and atom lookups may have stored -1.
                if (simpleLoc.getValue() < 0) {
                    throw new NameImportException("Invalid numbering.");
                }

                simpleLocantIndex = indexOfAttachPointInChild(simpleLoc, type);
            }

            // All R-group atoms of this structure are marked for removal, and the used locant
            // stops being a space-attach point.
            removeGroup(simpleLoc.getValue());
            spaceAttach.removeElement(simpleLoc.getValue());
            Molecule m = getMolecule(simpleLoc.getParent());

            // A hetero atom replaces the skeleton atom only for its first locant; its valence
            // locant is moved to the attach position.
            if ((struc instanceof HeteroAtom) && j == 0) {
                addHeteroAtom(m, simpleLocantIndex, (HeteroAtom) struc);

                if (struc.nonStdValence != null && struc.nonStdValence.size() > 0) {
                    NonStdValenceLocant nSVL = ((NonStdValenceLocant) struc.nonStdValence.getLocant(0));
                    nSVL.setValue(struc.getLocantInParent().getLocant(j).getValue());
                    nonStdValence.tryAddLocant(nSVL);
                }

            } else if (struc instanceof SimpleStructure && ((SimpleStructure) struc).getValue().equals("[H+]")) {
                // "[H+]" only raises the charge of the atom.
                m.getAtom(simpleLocantIndex).setCharge(m.getAtom(simpleLocantIndex).getCharge() + 1);
            } else if (isRemovalGroup(struc)) {
                removeGroup(struc, m.getAtom(simpleLocantIndex), m);
            } else {
                int simpleStrucType = struc instanceof SimpleStructure ? ((SimpleStructure) struc).getType() : -1;
                // A successful replacement ends addLigand for this ligand, skipping its remaining
                // locants.
                if (simpleStrucType == L_REPLACEMENT && replaceIfPossible(struc, m, simpleLocantIndex, j)) {
                    return;
                }

                // Outside an ester, a hydrazone takes the place of the first oxo oxygen: that
                // oxygen is marked for removal, and its carbon becomes the attach atom when it
                // belongs to the skeleton.
                if (struc instanceof Hydrazone && !isEster(parent)) {
                    int oxo = getOxoGroup(getMolecule());
                    if (oxo > -1) {
                        MolAtom atom = molecule.getAtom(oxo);
                        atom.setAliasstr(removeMark);
                        oxo = molecule.indexOf(atom.getBond(0).getOtherAtom(atom));
                        if (oxo < basicAtomCount) {
                            simpleLocantIndex = oxo;
                        }
                    }
                }

                // The ligand molecule is fused only for its first locant; later locants just add
                // bonds.
                if (j == 0) {
                    simpleLocantIndex = createLigand(struc, m, isAzaLocant, simpleLocantIndex);
                }

                // A plain locant must land on the skeleton: an attach index of basicAtomCount or
                // more fails, unless the ligand is space-separated or the skeleton has no atoms.
                if (!struc.spaceSeparated && type == 0 && simpleLocantIndex >= basicAtomCount && basicAtomCount > 0) {
                    throw new NameImportException("Invalid numbering. Locant=" + struc.getLocantInParent());
                }

                // optional locant handling
                int jPrev = j;
                // addBonds reports extra locants it used up, so j skips over them. If this locant
                // made no bond but the previous one did, a clone of the ligand is fused and bonded
                // at this index.
                j += addBonds(m, struc, simpleLocantIndex, struc.isSpaceSeparated(), j, bondOnLocant, false);
                if (jPrev > 0 && !bondOnLocant[jPrev] && bondOnLocant[jPrev - 1]) {
                    Structure clone = struc.cloneStructure();
                    int l = createLigand(clone, m, isAzaLocant, simpleLocantIndex);
                    j += addBonds(m, clone, l, clone.isSpaceSeparated(), jPrev - 1, bondOnLocant, true);
                }
            }

            // The ligand's stereo and valence data are merged only while j is still 0 after
            // addBonds.
            if (j == 0) {
                stereoData.addAll(struc.stereoData);
                nonStdValenceAtoms.addAll(struc.nonStdValenceAtoms);
            }

        }
    }

    private boolean isEster(Structure structure) {
        // True for an Ester or a SimpleStructure named "ester" in any letter case.
        if (structure instanceof Ester) {
            return true;
        }

        if (structure instanceof SimpleStructure && structure.getName() != null) {
            return structure.getName().equalsIgnoreCase("ester");
        }

        return false;

    }

    private boolean replaceIfPossible(Structure structure, Molecule m, int simpleLocant, int j) {
        if (!(structure instanceof SimpleStructure)) {
            return false;
        }

        SimpleStructure simple = (SimpleStructure) structure;
        if (simple.getType() != L_REPLACEMENT) {
            return false;
        }

        // The oxygen to replace is the atom itself or its first oxygen neighbour; for a computed
        // locant, the first terminal oxygen of the skeleton.
        MolAtom oxa = m.getAtom(simpleLocant);
        if (!Util.isOxygen(oxa)) {
            for (int k = 0; k < oxa.getBondCount(); k++) {
                MolAtom o = oxa.getBond(k).getOtherAtom(oxa);
                if (Util.isOxygen(o)) {
                    oxa = o;
                    break;
                }
            }
        }

        if (structure.isLocantCalculated() && !Util.isOxygen(oxa)) {
            for (int k = 0; k < basicAtomCount; k++) {
                MolAtom o = m.getAtom(k);
                if (Util.isOxygen(o) && o.getBondCount() == 1) {
                    oxa = m.getAtom(k);
                    break;
                }
            }
        }

        if (!Util.isOxygen(oxa)) {
            return false;
        }

        // The oxygen is replaced by a HeteroAtom of the ligand's value, keeping the ligand's
        // valence locants.
        HeteroAtom atom = new HeteroAtom(simple.getValue());
        atom.nonStdValence.tryAddLocant(structure.nonStdValence);

        addHeteroAtom(m, m.indexOf(oxa), atom);
        return true;
    }

    private int createLigand(Structure struc, Molecule m, boolean isAzaLocant, int simpleLocantIndex) {
        m.fuse(struc.buildMolecule());
        // Fused systems (except with N-locants) and oximes attach by their own first locant, or by
        // their first atom when they have none.
        boolean isMultipoped = (struc instanceof FusedSystem && !isAzaLocant) || struc instanceof Oxime;

        if (isMultipoped) {
            if (struc.getLocantInParent() != null && struc.getLocantInParent().size() > 0) {
                simpleLocantIndex = getAtomIndex(struc.getLocantInParent().getLocant(0).getValue());
            } else {
                simpleLocantIndex = 0;
            }
        }
        return simpleLocantIndex;
    }

    private int setLocantAndGetItsTypeAtLigandAddition(Structure struc, Locant simpleLoc) {
        // Returns 1 when simpleLoc's value has been overwritten with an atom index (N- and atom
        // locants) and 0 when it is still a locant number.
        if (struc.getLocantInParent() == null) {
            return 0;
        }

        if (simpleLoc instanceof SimpleLocant) {
            return 0;
        }

        if (simpleLoc instanceof AzaLocant) {
            AzaLocant aza = (AzaLocant) simpleLoc;
            final Molecule m = getStructure(aza.getParent()).buildMolecule();
            // A parent number of 0 or less is passed on as -1.
            int parent = aza.getParent() > 0 ? aza.getParent() : -1;

            boolean amide = ParserUtil.isAmide(this, false);

            int number = getNitrogeneIndex(m, aza.getValue(), parent, amide);
            simpleLoc.setValue(number);
            return 1;
        }

        if (simpleLoc instanceof AtomLocant) {
            final Molecule m = getStructure(0).buildMolecule();
            AtomLocant atomLoc = (AtomLocant) simpleLoc;
            int[] parent = new int[1];
            int atomIndex = getAtomBySymbol(m, atomLoc, atomLoc.getLocantIndex(), parent);
            simpleLoc.setValue(atomIndex);
            return 1;
        }

        return 0;
    }

    protected boolean isRemovalGroup(Structure struc) {
        // True only for a SimpleStructure named "deoxy".
        if (!(struc instanceof SimpleStructure)) {
            return false;
        }

        return ((SimpleStructure) struc).getName().equals(DEOXY);
    }

    protected boolean removeGroup(Structure str, MolAtom atomToRemove, Molecule m) {
        // The ligand value without its first character is compared with element symbols; the first
        // terminal neighbour with that symbol is marked, or the atom itself if it is terminal and
        // matches.
        String value = ((SimpleStructure) str).getValue().substring(1);
        for (int i = 0; i < atomToRemove.getBondCount(); i++) {
            MolAtom ligand = atomToRemove.getBond(i).getOtherAtom(atomToRemove);
            if (ligand.getSymbol().equals(value) && ligand.getBondCount() == 1) {
                ligand.setAliasstr(removeMark);
                return true;
            }
        }

        if (atomToRemove.getSymbol().equals(value) && atomToRemove.getBondCount() == 1) {
            atomToRemove.setAliasstr(removeMark);
            return true;
        }

        return false;
    }

    protected void removeMarkedAtoms() {
        if (molecule == null) {
            return;
        }

        // i-- keeps the scan in step because removal shifts the later atoms down.
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            String alias = molecule.getAtom(i).getAliasstr();
            if (alias != null && alias.equals(removeMark)) {
                molecule.removeAtom(i--);
            }
        }
    }

    private int indexOfAttachPointInChild(Locant simpleLoc, int type) {
        // A positive type means the value is already an atom index.
        if (type > 0) {
            return simpleLoc.getValue();
        }

        // A locant that names this structure through its parent number is converted with
        // locantToInt before lookup; ring numbers go through their string form.
        if (simpleLoc.getParent() > 0 && getStructure(simpleLoc.getParent()) == this) {
            return getAtomIndex(Util.locantToInt(simpleLoc));
        }

        if (simpleLoc instanceof RingNumber) {
            return getStructure(simpleLoc.getParent()).getAtomIndex(Util.stringToLocant(simpleLoc.toString()));
        }

        return getStructure(simpleLoc.getParent()).getAtomIndex(simpleLoc.getValue());
    }

    private void removeAllRGroups() {
        // Atoms of atomic number 134 are only marked; removeMarkedAtoms deletes them in
        // postProcess.
        rgroups.clear();
        if (molecule != null) {
            for (int i = molecule.getAtomCount(); --i >= 0;) {
                MolAtom a = molecule.getAtom(i);
                if (a.getAtno() == 134) {
                    a.setAliasstr(removeMark);
                }
            }
        }
    }

    private void removeGroup(int s) {
        removeAllRGroups();
    }

    protected void removeGroupFromMol(int index) {
        // Until the molecule exists this does nothing.
        if (molecule == null) {
            return;
        }

        molecule.getAtom(index).setAliasstr(remRGroup);
    }

    protected void removeGroupFromMol(MolAtom atom) {
        atom.setAliasstr(remRGroup);
    }

    private int getAtomBySymbol(Molecule m, AtomLocant atom, int index, int[] parent) {
        // For index 0 or below, the first atom with the symbol that has hydrogens or a charge
        // wins, otherwise the first with the symbol. For a positive index, the atom at that locant
        // is used if it matches; otherwise the ligands at that locant are searched.
        String symb = atom.getAtomSymbol();

        if (index <= 0) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                if (!a.getSymbol().equals(symb)) {
                    continue;
                }
                if (a.getImplicitHcount() > 0 || a.getCharge() != 0) {
                    return i;
                }
            }

            for (int i = 0; i < m.getAtomCount(); i++) {
                if (m.getAtom(i).getSymbol().equals(symb)) {
                    return i;
                }
            }
        }

        int ind = getAtomIndex(index);
        if (m.getAtom(ind).getSymbol().equals(symb)) {
            return ind;
        }

        ArrayList<Structure> ligand = getLigand(new SimpleLocant(index, 0));
        for (int i = 0; i < ligand.size(); i++) {
            int atomInLigand = ligand.get(i).getAtomBySymbol(ligand.get(i).buildMolecule(), atom, 0, parent);
            if (atomInLigand > -1) {
                MolAtom atm = ligand.get(i).buildMolecule().getAtom(atomInLigand);
                for (int j = 0; j < atm.getBondCount(); j++) {
                    if (isBasicAtom(atm.getBond(j).getOtherAtom(atm))) {
                        // parent[0] receives the index of the ligand atom's bond to a skeleton
                        // atom; the result is the atom's index in this node's molecule.
                        parent[0] = molecule.indexOf(atm.getBond(j));
                    }
                }
                return this.buildMolecule().indexOf(atm);
            }
        }

        return -1;
    }

    private ArrayList<Structure> getLigand(Locant simpleLoc) {
        // Collects suffix structures and children whose locants contain the given locant.
        ArrayList<Structure> result = new ArrayList<Structure>();
        for (int i = 0; i < suffixCount(); i++) {
            if (getSuffix(i).getLocant().contains(simpleLoc) && getSuffix(i).getStructure() != null) {
                result.add(getSuffix(i).getStructure());
            }
        }
        for (int i = 0; i < substituentCount(); i++) {
            if (getSubstituent(i).getLocantInParent().contains(simpleLoc)) {
                result.add(getSubstituent(i));
            }
        }
        return result;
    }

    private int getNitrogeneIndex(Molecule m, int val, int parent, boolean isAmid) {
        // An Amine with a parent number uses the atom at that locant. Otherwise stored suffix
        // nitrogens are matched by locant; if none matches, the val-th one is used, clamped to the
        // last (2 stored, val 5 gives index 1).
        int n = -1;
        if (this instanceof Amine && parent > 0) {
            return getAtomIndex(parent);
        } else if (!isAmid && !nitrogensForNConnections.isEmpty()) {
            for (int i = 1; i < nitrogensForNConnections.size(); i++) {
                if (nitrogensForNConnections.get(i).getSecond().getValue() == parent) {
                    return m.indexOf(nitrogensForNConnections.get(i).getFirst());
                }
            }
            int index = nitrogensForNConnections.size() <= val ? nitrogensForNConnections.size() - 1 : val;
            return m.indexOf(nitrogensForNConnections.get(index).getFirst());
        } else if (isAmid || parent < 1) {
            // For amides or parent numbers below 1, the val-th nitrogen (counting from 0) in atom
            // order is returned; if there are fewer, the last nitrogen seen.
            for (int i = 0; i < m.getAtomCount(); i++) {
                if (Util.isNitrogen(m.getAtom(i))) {
                    if (val == 0) {
                        return i;
                    }
                    n = i;
                    val--;
                }
            }
        } else if (parent > 0) {
            // With a positive parent number, nitrogens whose alias equals val are counted and the
            // parent-th one is returned.
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom atom = m.getAtom(i);
                if (Util.isNitrogen(atom) && atom.getAliasstr() != null) {
                    if (atom.getAliasstr().equals(Integer.toString(val))) {
                        parent--;
                        n = i;
                        if (parent == 0) {
                            return i;
                        }
                    }
                }
            }
        }

        // With no nitrogen found, the atom at locant parent is used if it is a nitrogen, else its
        // first nitrogen neighbour.
        if (n == -1) {
            int atomIndex = getAtomIndex(parent);
            if (atomIndex == -1) {
                return atomIndex;
            }

            MolAtom ringAtom = m.getAtom(atomIndex);
            if (Util.isNitrogen(ringAtom)) {
                return atomIndex;
            }

            for (MolAtom a : ringAtom.getLigands()) {
                if (Util.isNitrogen(a)) {
                    return m.indexOf(a);
                }
            }
        }

        return n;
    }

    /**
     * Joins a ligand by placing a single or double bond between the atoms
     * referenced by the given indices.
     *
     * @param mol the parent molecule
     * @param ligand the ligand to connect
     * @param ligandAtomIndex the index of the atom in the parent molecule
     * @param spaceSep whether the ligand is space separated
     * @return fused ligands count, as "yl-yl."
     */
    protected int addBonds(Molecule mol, Structure ligand, int ligandAtomIndex, boolean spaceSep,
			int optionalLocantIndex, boolean[] bondOnLocant, boolean forceBond) {
        // Starts at -1 so that one radical locant returns 0; two locants bound in a
        // MultipliedSpiroSystem return 1, telling the caller to skip one locant.
        int fusedLigandsCount = -1;
        // Reset here and set true only when a bond is actually made.
        bondOnLocant[optionalLocantIndex] = false;

        int bonds = 1;
        int traversalLoc = ligand.getDefaultAtomIndex(); // starts with the default atom

        if (ligand instanceof Bridge) {
            addBridge(mol, ligand, ligandAtomIndex, spaceSep, optionalLocantIndex);
            bondOnLocant[optionalLocantIndex] = true;
        } else if (ligand.radicals.isEmpty()) { // starts with the rgroup neighbour
            if (!ligand.rgroups.isEmpty()) {
                traversalLoc = ligand.getAtomIndex(ligand.rgroups.get(0).neighbours.get(0));
            } else if (ligand instanceof SimpleStructure && ((SimpleStructure) ligand).locantsBefore != null) {
                traversalLoc = ligand.getAtomIndex(((SimpleStructure) ligand).locantsBefore.getSimpleLocant());
            }

            if (bondNeeded(ligand, traversalLoc, mol, ligandAtomIndex)) {
                checkBond(ligand);

                bondOnLocant[optionalLocantIndex] = true;
                addBond(mol, mol.getAtom(ligandAtomIndex),
						ligand.buildMolecule().getAtom(traversalLoc), bonds);

                // An oxide anion becomes neutral once it bonds to a ligand atom that is not
                // negative.
                if (mol.getAtom(ligandAtomIndex).getCharge() == -1
						&& Util.isOxygen(mol.getAtom(ligandAtomIndex))
						&& ligand.buildMolecule().getAtom(traversalLoc)
								.getCharge() >= 0) {
                    mol.getAtom(ligandAtomIndex).setCharge(0);
                }
            }
        } else if (ligand.radicals.size() > optionalLocantIndex || forceBond) {
            // The radical for this locant is used; forceBond falls back to the first radical.
            int indexOfRadical = ligand.radicals.size() > optionalLocantIndex ? optionalLocantIndex : 0;
            Suffix radical = ligand.radicals.get(indexOfRadical);
            LocantList locants = radical.getLocant();
            for (int i = 0; i < locants.size(); i++) {
                SimpleLocant simple = (SimpleLocant) locants.getLocant(i);
                traversalLoc = ligand.getAtomIndex(simple);

                if (radical.getValue().endsWith("=")) {
                    bonds = 2;
                } else if (radical.getValue().endsWith("#")) {
                    bonds = 3;
                }

                // In a MultipliedSpiroSystem each radical locant bonds to a different parent
                // locant, possibly in a different component molecule.
                if (this instanceof MultipliedSpiroSystem && radical.getLocant().size() <= ligand.getLocantInParent().size() && radical.getLocant().size() > 1) {
                    mol = getMolecule(ligand.getLocantInParent().getLocant(i + optionalLocantIndex).getParent());
                    ligandAtomIndex = getAtomIndex(ligand.getLocantInParent().getLocant(i + optionalLocantIndex));
                    fusedLigandsCount++;
                }

                if (bondNeeded(ligand, traversalLoc, mol, ligandAtomIndex)) {
                    checkBond(ligand);

                    bondOnLocant[optionalLocantIndex] = true;
                    MolAtom lig = ligand.getMolecule(simple.getParent()).getAtom(traversalLoc);
                    MolAtom sub = mol.getAtom(ligandAtomIndex);

                    // The root Amine records which ligand locant went to this parent atom.
                    if (this instanceof Amine && parent == null && atomMap.containsValue(ligandAtomIndex) == false) {
                        atomMap.put(ligand.getMappedIndex(traversalLoc), ligandAtomIndex);
                    }

                    // When the ligand atom has fewer hydrogens than the bond order needs but the
                    // parent atom has some, the bond is made in aromatic form and kekulized again.
                    if (lig.getImplicitHcount() < bonds && sub.getImplicitHcount() > 0) {
                        mol.aromatize();
                        addBond(mol, sub, lig, bonds);
                        mol.dearomatize();
                    } else {
                        addBond(mol, sub, lig, bonds);
                    }

                    if (sub.getCharge() == -1 && Util.isOxygenOrAnalog(sub)
							&& lig.getCharge() >= 0) {
                        extraOxygenCheck(sub, lig);
                        sub.setCharge(0);
                    } else if (hasAcetateEnding() && spaceSep) {
                        sub.setCharge(0);
                    } else if (bonds == 2 && Util.isAtom(sub, 6) && sub.hasAromaticBond()) {
                        removeAromaticBondsWhenDoublebondAdded(sub, lig, bonds);
                    }
                }

                // An Amine bonds each further radical locant to the next parent atom.
                if (this instanceof Amine) {
                    ligandAtomIndex++;
                }
            }
        }

        // Attach atoms get the remRGroup alias, so removeFalseRGroups deletes R-group atoms left
        // on them; the parent atom is marked only when this structure defines no R-groups.
        ligand.removeGroupFromMol(traversalLoc);
        if (rgroups.isEmpty()) {
            removeGroupFromMol(ligandAtomIndex);
        }

        return Math.max(fusedLigandsCount, 0);
    }

    private void checkBond(Structure lig) {
        // A direct bond to or from an AggregateStructure aborts the import.
        if (this instanceof AggregateStructure || lig instanceof AggregateStructure) {
            throw new NameImportException("Bond with a multiplied structure");
        }
    }

    private void addBond(Molecule mol, MolAtom a, MolAtom b, int bonds) {
        // The bond order may get stereo flags, and an ester double bond on a is moved before the
        // new bond is added.
        bonds = computeBondType(mol, a, bonds);
        handleEsterConnection(a);
        Util.addBond(mol, a, b, bonds);
    }

    private int computeBondType(Molecule mol, MolAtom a, int bonds) {
        // Only single bonds to ring atoms under cis or trans, with exactly two ligands, get wedge
        // flags. One child plus a suffix of multiplicity 1 makes 2; an existing stereo bond adds
        // one more.
        if (bonds == 1) {
            if (isCis() || isTrans()) {
                if (Util.isRingAtom(a)) {
                    int stereoVal = getCurrentStereoLigand(mol);

                    int ligandCount = substituentList.size() + suffixCountWithMultiplicity();

                    if (stereoVal != 0) {
                        ligandCount++;
                    }

                    if (ligandCount == 2) {
                        // The first wedge is up with 0x200; a later one reuses the existing wedge
                        // for cis and inverts it for trans.
                        if (stereoVal == 0) {
                            assert cisTransLigandCount == 0;
                            // up (0x10) with the 0x200 flag
							stereoVal = 0x10 | 0x200;
                        }

                        if (isTrans()) {
                            stereoVal = invertUpDown(stereoVal);
                        }

                        bonds |= stereoVal;
                    }
                }
            }
        }
        return bonds;
    }

    // Swaps up (0x10) and down (0x20), keeping only the 0x200 flag.
    private static int invertUpDown(int val) {
        if ((val & 0x10) != 0) {
			val = 0x20 | (val & 0x200);
		} else {
			val = 0x10 | (val & 0x200);
		}
        return val;
    }

    private MolBond getNonRingBond(MolAtom atom) {
        // Returns the last non-ring bond of the atom, or null when all its bonds are ring bonds.
        MoleculeGraph mg = atom.getParent();
        for (int i = atom.getBondCount(); --i >= 0;) {
            MolBond bond = atom.getBond(i);
            if (!mg.isRingBond(mg.indexOf(bond))) {
                return bond;
            }
        }
        
        return null;
    }

    private int getUpDownBond(MolAtom atom) {
        MoleculeGraph mg = atom.getParent();

        // A molecule without coordinates is cleaned in 2D first, so the wedge bits can be read.
        if (mg.getDim() == 0) {
            mg.clean(2, null);
        }

        for (int i = atom.getBondCount(); --i >= 0;) {
            MolBond bond = atom.getBond(i);
			int stereoVal = bond.getFlags() & 0x30;
            if (stereoVal != 0) {
                // Atoms of stereo group type 2 add the 0x200 flag to the returned up/down bits.
                if (bond.getAtom1().getStereoGroupType() == 2
						|| bond.getAtom2().getStereoGroupType() == 2) {
					stereoVal |= 0x200;
                }
                return stereoVal;
            }
        }
        return 0;
    }

    private int getCurrentStereoLigand(Molecule mol) {
        if (mol.getDim() == 0) {
            mol.clean(2, null);
        }

        // Scans from the last bond and returns the first wedge found, with 0x200 added as in
        // getUpDownBond.
        for (int i = mol.getBondCount(); --i >= 0;) {
            MolBond bond = mol.getBond(i);
			int stereoVal = bond.getFlags() & 0x30;
            if (stereoVal != 0) {
                if (bond.getAtom1().getStereoGroupType() == 2
						|| bond.getAtom2().getStereoGroupType() == 2) {
					stereoVal |= 0x200;
                }
                return stereoVal;
            }
        }
        return 0;
    }

    boolean isCis() {
        return stereoLocants.isCis();
    }

    boolean isTrans() {
        return stereoLocants.isTrans();
    }

    private void addBridge(final Molecule mol, Structure ligand, int index,
			boolean spaceSep, int optionalLocantIndex) {
        // Bonds through the bridge atom of locant 1 by default. A one-atom bridge with a suffix
        // for this locant takes its bond order from that suffix's trailing "=" or "#".
        int b = ligand.getAtomIndex(1);
        int bonds = 1;
        if (ligand.suffixCount() > optionalLocantIndex && ligand.getAtomCount() == 1) {
            String value = ligand.getSuffix(0).getValue();
            if (value.endsWith("=")) {
                bonds = 2;
            } else if (value.endsWith("#")) {
                bonds = 3;
            }
        }

        // A radical locant for this index picks the bridge atom; without one, later locants use
        // the last atom (locant equal to the atom count).
        if (!ligand.radicals.isEmpty() && ligand.radicals.get(0).getLocant().size() > optionalLocantIndex) {
            b = ligand.getAtomIndex(ligand.radicals.get(0).getLocant().getLocant(optionalLocantIndex).getValue());
        } else if (optionalLocantIndex > 0) {
            b = ligand.getAtomIndex(ligand.getAtomCount());
        }

        MolAtom br = ligand.buildMolecule().getAtom(b);
        MolAtom sub = mol.getAtom(index);
        Util.addBond(mol, br, sub, bonds);
    }

    protected void extraOxygenCheck(MolAtom br, MolAtom a) {
        // When an oxide anion bonds to an atom with a valence error, that atom's terminal
        // single-bonded oxygens are removed.
        if (br.getCharge() < 0 && Util.isOxygen(br) && a.hasValenceError()) {
			for (int k = 0; k < a.getBondCount(); k++) {
				MolBond b1 = a.getBond(k);
				MolAtom n = b1.getOtherAtom(a);
				if (b1.getType() == 1
						&& Util.isOxygen(n)
						&& n.getBondCount() == 1) {
					molecule.removeAtom(n);
				}
			}
		}
	}

    /**
     * Modifies oxygen atoms connected to a disconnected "C=O" structure.
     *
     * @param atom a ligand with a possible disconnected "ester" type bond
     */
    protected void handleEsterConnection(MolAtom atom) {
        // The loop continues after a swap, so each negative oxygen analog on the carbon is handled
        // in turn.
        if (!Util.isOxygenOrAnalog(atom)) {
			return;
		}

        // The swap: the doubly bonded atom becomes singly bonded and free for the new bond, while
        // the anion gets the double bond and loses its charge.
        if (atom.getBondCount() == 1 && atom.getBond(0).getType() == 2) {
            MolAtom ligand = atom.getLigand(0);
            for (int k = 0; k < ligand.getBondCount(); k++) {
                MolAtom ligand1 = ligand.getLigand(k);
                if (ligand1 != atom && Util.isOxygenOrAnalog(ligand1) && ligand1.getCharge() == -1) {
                    atom.getBond(0).setType(1);
                    ligand.getBond(k).setType(2);
                    ligand1.setCharge(0);
                }
            }
        }
    }

    private void removeAromaticBondsWhenDoublebondAdded(MolAtom sub, MolAtom br, int bonds) {
        if (bonds == 2 && Util.isAtom(sub, 6) && sub.hasAromaticBond()) {
            for (int k = 0; k < sub.getBondCount(); k++) {
                // Towards a protonated nitrogen only the bond to it becomes single; otherwise
                // every bond of type 4 or higher on the atom becomes single.
                if (Util.isNitrogen(br) && br.getCharge() > 0) {
                    // except protonated nitrogen
                    sub.getBondTo(br).setType(1);
                } else if (sub.getBond(k).getType() >= 4) {
                    sub.getBond(k).setType(1);
                }
            }
        }
    }

    boolean hasAcetateEnding() {
        // True when any suffix has type 4.
        for (int k = 0; k < suffixCount(); k++) {
            if (getSuffix(k).getType() == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether a bond has to be created between the ligand atom and the parent atom.
     */
    protected boolean bondNeeded(Structure lig, int i, Molecule m, int j) {
        // Radical ligands always bond; a charged N/O pair, space-separated acids and
        // space-separated metals never do.
        boolean hasRadical = lig.radicals.isEmpty() != true;

        boolean spaceSep = lig.spaceSeparated;

        MolAtom parentAtom = m.getAtom(j);
        MolAtom ligandAtom = lig.buildMolecule().getAtom(i);
        String name = lig.getName() == null ? "" : lig.getName();

        if (hasRadical) {
            return true;
        }

        // Refreshes valence flags so the hasValenceError test below sees the ligand's current
        // state.
        lig.buildMolecule().valenceCheck();

        if (isChargedNOConnection(parentAtom, ligandAtom)) {
            return false;
        }

        if (lig.isSpaceSeparated() && name.contains("acid")) {
            return false;
        }

        if (lig.isSpaceSeparated() && lig.isMetal()) {
            return false;
        }

        // && binds tighter than ||: the test is (has locant and hydrogens) or neutral ligand atom
        // or valence error.
        if (lig.getLocantInParent() != null && ligandAtom.getImplicitHcount() != 0 || ligandAtom.getCharge() == 0
                || ligandAtom.hasValenceError()) {
            // An N+ parent with a charged oxygen ligand (not space-separated), or any oxygen
            // parent with a nitrogen ligand, bonds at once.
            if (Util.isOxygen(parentAtom) && parentAtom.getCharge() == -1 || lig.getLocantInParent() != null) {
                if (spaceSep == false && parentAtom.getCharge() != 0 && ligandAtom.getCharge() != 0
                        && Util.isNitrogen(parentAtom) && Util.isOxygen(ligandAtom)
                        || Util.isOxygen(parentAtom) && Util.isNitrogen(ligandAtom)) {
                    return true;
                }

                // Otherwise a bond is made when the pair may bond and at most one side is charged.
                if (ligandAtom.getCharge() <= 0 && parentAtom.getCharge() == 0
                        || spaceSep == false && !hasIonNeighbour(m, j) || Util.isOxygen(parentAtom)) {
                    if (!canHasBond(parentAtom, ligandAtom)) {
                        return false;
                    }
                    if (ligandAtom.getCharge() != 0 && parentAtom.getCharge() != 0) {
                        return false;
                    }
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    boolean isMetal() {
        // Builds the molecule through getMolecule, which also allows radicals when it is not built
        // yet; true only for a single metal atom.
        Molecule mol = getMolecule();
        if (mol.getAtomCount() != 1) {
            return false;
        }
        return PeriodicSystem.isMetal(mol.getAtom(0).getAtno());
    }

    private boolean isChargedNOConnection(MolAtom parentAtom, MolAtom ligandAtom) {
        // An oxide anion parent with a cationic nitrogen ligand stays an ion pair without a bond.
        if (parentAtom.getAtno() == 8 && parentAtom.getCharge() < 0 &&
                ligandAtom.getAtno() == 7 && ligandAtom.getCharge() > 0) {
            return true;
        }
        if (ligandAtom.getAtno() == 8 && parentAtom.getCharge() < 0 &&
                parentAtom.getAtno() == 7 && parentAtom.getCharge() > 0) {
            return true;
        }
        return false;
    }

    private boolean canHasBond(MolAtom parentAtom, MolAtom ligandAtom) {
        // carbon connection allowed
        if (Util.isAtom(parentAtom, 6) || Util.isAtom(ligandAtom, 6)) {
            return true;
        }

        // chlorine connection allowed
        if (Util.isAtom(parentAtom, 17) || Util.isAtom(ligandAtom, 17)) {
            return true;
        }

        IntVector forbidden = new IntVector(new int[]{
            25, 28 // Mn and Ni
                    });

        if (!forbidden.contains(parentAtom.getAtno()) && !forbidden.contains(ligandAtom.getAtno())) {
            return true;
        } else {
            return false;
        }
    }

    private boolean hasIonNeighbour(Molecule m, int ligandIndex) {
        // True when the atom has a terminal charged neighbour.
        MolAtom atom = m.getAtom(ligandIndex);
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolAtom neighbour = m.getAtom(ligandIndex).getBond(i).getOtherAtom(atom);
            if (neighbour.getCharge() != 0 && neighbour.getBondCount() == 1) {
                return true;
            }
        }
        return false;
    }

    protected abstract String toSmiles();

    public int getAtomIndex(Locant locant) {
        int m = locant.getValue();
        int parent = locant.getParent();
        return getAtomIndex(m, parent);
    }

    public int getAtomIndex(int m) {
        return getAtomIndex(m, 0);
    }

    protected int getAtomIndex(int m, int parent) {
        // With an empty map in the target structure, locant m is atom m-1, clamped at 0: locant 3
        // gives 2, locant 0 gives 0.
        if (getStructure(parent).atomMap.isEmpty()) {
            return Math.max((m - 1), 0);
        }

        try {

            SimpleLocant l;
            // This structure's own recognised locants are looked up by their locantToInt key;
            // anything else by the raw value, with -1 when missing.
            if (getStructure(parent).equals(this) && hasLocant(l = new SimpleLocant(m, parent))) {
                return atomMap.get(Util.locantToInt(l));
            }

            Integer atomInd = getStructure(parent).atomMap.get(m);
            return atomInd == null ? -1 : atomInd;
        } catch (Exception e) {
            throw new NameImportException("Invalid locant: " + m);
        }
    }

    protected int getMappedIndex(int index) {
        // Inverse of the map: with an empty map atom index i is locant i+1; otherwise the first
        // key mapping to the index, found by linear search, or -1.
        if (atomMap.isEmpty()) {
            return index + 1;
        } else if (atomMap.containsValue(new Integer(index))) {
            Iterator<Integer> itr = atomMap.keySet().iterator();
            Integer val = new Integer(index);
            while (itr.hasNext()) {
                Integer k = itr.next();
                if (val.equals(atomMap.get(k))) {
                    return k;
                }
            }
        }
        return -1;
    }

    protected int getAtomIndex0(int m) {
        // With a non-empty map an unmapped locant has no fallback; unboxing the missing entry
        // throws NullPointerException.
        if (atomMap.isEmpty()) {
            return m - 1;
        }
        return atomMap.get(new Integer(m));
    }

    public int getAtomIndex(int value, Molecule mol) {
        // The first atom whose alias parses to the value wins; otherwise value-1.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            String a = mol.getAtom(i).getAliasstr();
            if (a != null && new Integer(a).intValue() == value) {
                return i;
            }
        }
        return value - 1;
    }

    protected void setAtomMap(String smiles) {
        // Only a cxsmiles with an extension and an empty map is read. The text between the last
        // "|$" and the next "$" holds one ";"-separated entry per atom; for "|$1;2;_$|" the keys
        // are 1 to atom 0, 2 to atom 1, and 90 to atom 2.
        if (smiles.indexOf(' ') >= 0 && atomMap.isEmpty()) {
            int start = smiles.lastIndexOf("|$") + 2;
            smiles = smiles.substring(start, smiles.indexOf("$", start));
            String tmp[] = smiles.split(";");
            int counter = 90;
            for (int i = 0; i < tmp.length; i++) {
                String tmp2[] = tmp[i].split(",");
                // Comma-separated labels map several locants to the same atom; "_" gets the next
                // key from 90.
                for (int j = 0; j < tmp2.length; j++) {
                    if (tmp2[j].equals("_")) {
                        atomMap.put(counter++, i);
                    } else if (tmp2[j].length() > 0) {
                        atomMap.put(new Integer(Util.stringToLocant(tmp2[j])), new Integer(i));
                    }
                }
            }
        }
    }

    protected void setAtomMap(IntVector indices) {
        // The i-th listed locant maps to atom i.
        for (int i = 0; i < indices.size(); i++) {
            atomMap.put(new Integer(indices.get(i)), new Integer(i));
        }
    }

    protected void connectSuffix(Suffix suffix) {
        // Locants are computed when missing or fewer than the multiplicity; the k-th copy of the
        // suffix then uses the k-th locant.
        hydroxyDuplicationCheck(suffix);

        if (suffix.getLocant() == null || suffix.getLocant().size() < suffix.getMultiplicity()) {
            calcLocants(suffix);
        }

        for (int k = 0; k < suffix.getMultiplicity(); k++) {
            Locant location = suffix.getLocant().getLocant(k);

            // An atom-symbol locant is replaced by a numbered locant, which also becomes the
            // suffix's locant.
            if (location instanceof AtomLocant) {
                location = getPlaceOfAtom((AtomLocant) location);
                suffix.setLocant(location);
            }

            if (location instanceof SimpleLocant) {
                if (!addSuffix(getMolecule(location.getParent()), suffix, location, -1)) {
                    throw new NameImportException("Invalid numbering. (" + location + ")");
                }
            } else if (location instanceof BondNumber) {
                // A bond number supplies the second atom for "=" or "#" suffixes; without one, -1
                // lets getAtom2 choose the next locant.
                SimpleLocant firstLocant = ((BondNumber) location).getFirstLocant();
                SimpleLocant secondLocant = ((BondNumber) location).getSecondLocant();

				if (!addSuffix(getStructure(firstLocant.getParent())
						.buildMolecule(), suffix, firstLocant,
						secondLocant == null ? -1 : secondLocant.getValue())) {
					throw new NameImportException("Invalid numbering. ("
							+ location + ")");
				}
            }
        }
    }

    protected void hydroxyDuplicationCheck(Suffix suffix) {
		// The first type 4 suffix creates the list once, removing one extra hydroxy from each
		// space-separated child.
		if (suffix.getType() == 4 && removalHydroxyGroups == null) {
            removalHydroxyGroups = new ArrayList<MolAtom>();
            for (int i = 0; i < substituentCount(); i++) {
                if (getSubstituent(i).isSpaceSeparated()) {
                    removeExtraHydroxyGroup(getSubstituent(i), "O", removalHydroxyGroups);
                }
            }
        }
    }

    private SimpleLocant getPlaceOfAtom(AtomLocant location) {
        // The first atom with the symbol is used; if it is unmapped it gets a new locant one above
        // getMaxLocant. Without a molecule or a match, locant 1 is returned.
        if (molecule != null) {
            for (int i = 0; i < molecule.getAtomCount(); i++) {
                if (molecule.getAtom(i).getSymbol().equals(location.getAtomSymbol())) {
                    int ind = getMappedIndex(i);
                    if (ind < 0) {
                        ind = getMaxLocant() + 1;
                        atomMap.put(ind, i);
                    }
                    return new SimpleLocant(ind);
                }
            }
        }
        return new SimpleLocant(1);
    }

    private boolean saltOrAmineOrIon(Suffix suffix) {
        String value = suffix.getValue();
        // the salt partner of an acyl on a ring waits for the acyl: its carbon becomes locant 1
        boolean a = (value.startsWith("-") || value.startsWith("+") || value.equals("[SALT]") && !(isCyclic() && hasSuffix("oyl")));
        // Any "N" in the value, or suffix type 7 or 0, also counts.
        boolean b = value.indexOf('N') > -1;
        boolean c = suffix.getType() == 7;
        boolean d = suffix.getType() == 0;

        if ("at".equals(suffix.getName())) {
        }

		boolean e = false;

        return a || b || c || d || e;
    }

    protected int getMinLocant() {
        // The smallest locant below basicAtomCount that is mapped (or any, with an empty map) and
        // not in noAttach; 1 otherwise.
        for (int i = 1; i < basicAtomCount; i++) {
            if (atomMap.isEmpty() || atomMap.containsKey(new Integer(i))) {
                if (!noAttach.contains(i)) {
                    return i;
                }
            }
        }
        return 1;
    }

    protected void calcLocants(ArrayList<Structure> ligands) {
        // Template numbering is used only when no radical suffix lacks a locant, the connection
        // point is absent or this is the root, and the counts match; each ligand then takes the
        // next template locant.
        if (getFirstSuffixWithoutLocant() == -1
				&& defaultLigandNumbering != null
				&& (!hasConnectionPoint() || parent == null)) {
			if (defaultLigandNumbering.size() == ligands.size()) {
                for (Structure l : ligands) {
                    l.setLocantCalculated(true);
                    l.setLocantInParent(defaultLigandNumbering.removeLocant(0));
                }
                return;
            }
        }

        locantCalculator.calcLocantsForLigands(ligands);
    }

    protected int calcParentIndex() {
        return 0;
    }

    protected boolean isHydro(Structure lig) {
        if (lig instanceof SimpleStructure && ((SimpleStructure) lig).getValue().equals("[H+]")) {
            return true;
        }
        return false;
    }

    protected int ImplicitHCount(int parent, int m) {
        // Returns the atom's hydrogens minus the bond orders of radicals at that locant: an atom
        // with 3 hydrogens and a "|=" radical there gives 1. Radicals are subtracted only when
        // needRadical allows.
        MolAtom a = getStructure(parent).buildMolecule().getAtom(getAtomIndex(m));
        if (a == null) {
            return -1;
        }

        int hCount = a.getImplicitHcount() + a.getExplicitHcount();

        boolean needRadical = needRadical(m);
        for (int k = 0; needRadical && k < radicals.size(); k++) {
            Suffix radical = radicals.get(k);
            LocantList locants = radical.getLocant();
            for (int j = 0; j < locants.size(); j++) {
                Locant loc;
                if ((loc = locants.getLocant(j)) instanceof SimpleLocant && ((SimpleLocant) loc).getParent() == parent && ((SimpleLocant) loc).getValue() == m) {
                    int bonds = 1;
                    if (radical.getValue().endsWith("=")) {
                        bonds = 2;
                    }
                    if (radical.getValue().endsWith("#")) {
                        bonds = 3;
                    }
                    hCount -= bonds;
                }
            }
        }
        return hCount;
    }

    protected boolean needRadical(int m) {
        // Ignores m: radicals count unless a connection point exists on the root.
        return hasConnectionPoint() == false || getParent() != null;
    }

    protected void calcLocants(Suffix suffix) {
        // Marked as computed first, whichever way the locant is found.
        suffix.setLocantCalculated(true);

        int index = suffixList.indexOf(suffix);
        if (index > 0) {
            Suffix prev = suffixList.get(index - 1);
            // A suffix right after a type 2 suffix that is a real radical and has locants reuses
            // that suffix's locants.
            if (prev.getType() == 2 && !realRadical(prev) && prev.getLocant() != null && prev.getLocant().size() > 0) {
                suffix.setLocant(prev.getLocant());
                return;
            }
        }

        if (defaultSuffixNumbering != null && (!hasConnectionPoint() || parent == null)) {
            // Template numbering must match the multiplicity exactly, else the import fails; it is
            // used once and then emptied.
            if (defaultSuffixNumbering.size() != suffix.getMultiplicity()) {
                throw new NameImportException("Invalid ending: " + suffix);
            }
            suffix.setLocant(defaultSuffixNumbering);
            defaultSuffixNumbering = new LocantList();
            return;
        }

        locantCalculator.calcLocantForSuffixes(suffix);
    }

    protected void getIonNumbers(IntVector ion) {
        ion.addAll(spaceAttach);
    }

    /**
     * Creates an IntVector set with the atom locants
     *
     * @param atomNumbers IntVector
     */
    protected void getAtomNumbers(IntVector atomNumbers) {
        // Accepts only atoms with free hydrogens.
        getAtomNumbers(atomNumbers, -1);
    }

    protected void getAtomNumbers(IntVector atomNumbers, int accepted) {
        // Mapped keys below 100 that are attachable and have free hydrogens are taken. With
        // accepted > 0, a non-aromatic atom whose valence plus accepted is a listed oxidation
        // state is taken too.
        if (!atomMap.isEmpty()) {
            for (Iterator<Integer> itr = atomMap.keySet().iterator(); itr.hasNext();) {
                int i = itr.next().intValue();
                if (i < 100 && canAttach(i) && ImplicitHCount(0, i) > 0) {
                    atomNumbers.add(i);
                } else if (accepted > 0 && molecule != null) {
                    MolAtom a = molecule.getAtom(getAtomIndex(i));
                    if (!a.hasAromaticBond() && isDefaultValence(a, a.getValence() + accepted)) {
                        atomNumbers.add(i);
                    }

                }
            }
        } else {
            int size = getStructure(0).basicAtomCount;
            for (int i = 0; i < getStructure(0).basicAtomCount; i++) {
                // Without a map, the skeleton atoms of structure 0 are scanned; a one-atom
                // skeleton skips the hydrogen test.
                if ((size == 1 || ImplicitHCount(0, i + 1) > 0) && canAttach(i + 1)) {
                    atomNumbers.add(i + 1);
                } else if (accepted > 0 && molecule != null) {
                    MolAtom a = molecule.getAtom(i);
                    if (!a.hasAromaticBond() && isDefaultValence(a, a.getValence() + accepted)) {
                        atomNumbers.add(i + 1);
                    }
                }
            }
        }

        // The result always holds at least locant 1 and is sorted.
        if (atomNumbers.isEmpty()) {
            atomNumbers.add(1);
        }

        atomNumbers.sort();
    }

    protected void getAtomNumbersForHeteroAtom(IntVector atomNumbers) {
        // Every mapped or skeleton position counts, with no hydrogen or attach check.
        if (!atomMap.isEmpty()) {
            for (Iterator<Integer> itr = atomMap.keySet().iterator(); itr.hasNext();) {
                atomNumbers.add(itr.next().intValue());
            }
        } else {
            for (int i = 0; i < getStructure(0).basicAtomCount; i++) {
                atomNumbers.add(i + 1);
            }
        }

        if (atomNumbers.isEmpty()) {
            atomNumbers.add(1);
        }

        atomNumbers.sort();
    }

    protected void getAtomNumbersForCharge(IntVector atomNumbers) {
        // Mapped keys need only be below 100 and attachable; the hydrogen test applies only
        // without a map.
        if (!atomMap.isEmpty()) {
            for (Iterator<Integer> itr = atomMap.keySet().iterator(); itr.hasNext();) {
                int i = itr.next().intValue();
                if (i < 100 && canAttach(i)) {
                    atomNumbers.add(i);
                }
            }
        } else {
            int size = getStructure(0).basicAtomCount;
            for (int i = 0; i < getStructure(0).basicAtomCount; i++) {
                if (size == 1 || ImplicitHCount(0, i + 1) > 0) {
                    if (canAttach(i + 1)) {
                        atomNumbers.add(i + 1);
                    }
                }
            }
        }

        if (atomNumbers.isEmpty()) {
            atomNumbers.add(1);
        }

        atomNumbers.sort();
    }

    protected int getMaxLocant() {
        // Keys of 100 and above are ignored, but "_" keys from 90 count: a map with keys {1, 2,
        // 90} gives 90. The result is at least 1.
        if (!atomMap.isEmpty()) {
            int maxLocant = 1;
            Iterator<Integer> keys = atomMap.keySet().iterator();
            while (keys.hasNext()) {
                int i = keys.next().intValue();
                maxLocant = i > maxLocant && i < 100 ? i : maxLocant;
            }
            return maxLocant;
        } else {
            return basicAtomCount;
        }
    }

    protected boolean addSuffix(Molecule mol, Suffix suffix, Locant loc, int loc2) {
        // Text from "{" on is ignored; an empty value does nothing unless the suffix is type 8.
        String sv = suffix.getValue().indexOf('{') < 0 ? suffix.getValue() : suffix.getValue().substring(0, suffix.getValue().indexOf("{"));

        if (sv.length() < 1 && suffix.getType() != 8) {
            return true;
        }

        int index = getAtomIndex(loc);
        // A locant past the end of the molecule returns false, which connectSuffix turns into an
        // error.
        MolAtom nowAtom = mol.getAtomCount() > index ? mol.getAtom(index) : null;
        if (nowAtom == null) {
            return false;
        }

        if (Util.isOxygen(nowAtom)) {
            if (suffix.getName().startsWith("hydrazid")) {
                suffix.setValue("&NN");
            }
        }

        // A type 8 suffix carries a whole structure, which is attached as a ligand at the suffix's
        // locants.
        if (suffix.getType() == 8) {
            suffix.getStructure().setLocantInParent(suffix.getLocant());
            suffix.getStructure().setParent(this);
            addLigand(suffix.getStructure());
            return true;
        }

        // A leading "|" on a value with atoms registers a radical and is then stripped.
        if (sv.startsWith("|") && Util.atomCount(sv) > 0) {
            addRadical(suffix);
            sv = sv.substring(1);
            suffix.setValue(suffix.getValue().substring(1));
        }

        // Bond order towards the parent; 0 or less lets fuseSuffix decide between a single bond
        // and a spiro link.
        int multiplicity = suffix.getRadical();
        // On the root, "ylen" suffixes are ignored when structure suffixes, a diamine or cloned
        // ligands exist.
        if (suffix.getName() != null && suffix.getName().startsWith("ylen") && parent == null && (getFirstSuffixWithStructureProp() > -1 || hasDiamineSuffix() || hasCloneLigands())) {
            return true;
        }

        if (sv.equals("=") || sv.equals("#")) {
            MolAtom loc2Atom = getAtom2(loc, loc2, mol);
            MolBond mb = loc2Atom != null ? nowAtom.getBondTo(loc2Atom) : null;

            // On a one-atom skeleton, or when the two atoms are not bonded, only locant 1 of a
            // single atom with order above 1 is allowed; it becomes a "|=" or "|#" radical.
            if (basicAtomCount == 1 || mb == null) {
                if (loc.getValue() == 1 && basicAtomCount == 1 && multiplicity > 1) {
                    suffix.setValue("|" + sv);
                    addRadical(suffix);
                } else {
                    throw new NameImportException("Invalid numbering for bond: " + loc + "(" + loc2 + ")");
                }
            } else {
                // The existing bond between the two atoms takes the suffix's order.
                mb.setType(multiplicity);
            }

            return true;
        }

        if (sv.startsWith("+")) {
            nowAtom.setCharge(nowAtom.getCharge() + 1);

            // "+h-" also lowers the valence by one and "+h+" raises it for non-nitrogens; pending
            // valences are applied first so they do not override this.
            if (sv.equalsIgnoreCase("+h-")) {
                setNonStdValence();
                nowAtom.setValenceProp(nowAtom.getValence() - 1);
            } else if (sv.equalsIgnoreCase("+h+") && !Util.isNitrogen(nowAtom)) {
                nowAtom.setValenceProp(nowAtom.getValence() + 1);
            }
        } else if (!(suffix instanceof SaltEnding) && sv.equalsIgnoreCase("[SALT]")) {
            // "[SALT]" on a plain suffix makes the atom an anion; "[ION]" changes nothing.
            nowAtom.setCharge(nowAtom.getCharge() - 1);
        } else if (sv.equalsIgnoreCase("[ION]")) {

        } else if (sv.startsWith("-")) {
            nowAtom.setCharge(nowAtom.getCharge() - 1);
            // "-h-" raises the valence and "-h+" lowers it, alongside the negative charge.
            if (sv.equalsIgnoreCase("-h-")) {
                nowAtom.setValenceProp(nowAtom.getValence() + 1);
            } else if (sv.equalsIgnoreCase("-h+")) {
                nowAtom.setValenceProp(nowAtom.getValence() - 1);
            }
        } else if (sv.startsWith("|")) {
            addRadical(suffix);
        } else if (sv.length() > 0) {
            SimpleStructure struc = suffix.buildStructure();

            // A salt ending on a neutral skeleton bonds with an order equal to the structure's
            // first-atom hydrogens, at least 1.
            if (suffix instanceof SaltEnding && molecule != null && molecule.getAtom(0).getCharge() == 0) {
                multiplicity = Math.max(struc.getMolecule().getAtom(0).getImplicitHcount(), 1);
            }

            Molecule strucMol = struc.buildMolecule();
            if (suffix.getType() == 0) {
                markHydroxy(strucMol);
            }

            suffix.setStructure(struc);

            // Nitrogens of type 5 and type 1 suffix structures are remembered with the locant for
            // later N-locants.
            if (suffix.getType() == 5 || suffix.getType() == 1) {
                // store the nitrogens of the suffix with the locant
                for (int j = 0; j < struc.getAtomCount(); j++) {
                    if (Util.isNitrogen(struc.buildMolecule().getAtom(j))) {
                        nitrogensForNConnections.add(new Pair<MolAtom, Locant>(struc.buildMolecule().getAtom(j), loc));
                    }
                }
            }

            // A bond is made when an order is known, for type 2 suffixes, or when the first atom
            // has hydrogens and the structure has no radicals or space-attach points.
            boolean singleBond = multiplicity > 0;
            if (multiplicity <= 0) {
                if (suffix.getType() == 2 || (strucMol.getAtom(0).getImplicitHcount() > 0 && struc.radicals.isEmpty() && struc.spaceAttach.isEmpty())) {
                    singleBond = true;
                }
            }

            boolean isIon = false;

            // A salt ending becomes an ion without a bond when it has hydro or when the atom or
            // this structure is charged; its first atom is made anionic in the charged cases.
            if (suffix instanceof SaltEnding) {
                if (((SaltEnding) suffix).hasHydro()) {
                    isIon = true;
                } else if (nowAtom.getCharge() != 0) {
                    strucMol.getAtom(0).setCharge(-1);
                    isIon = true;
                } else if (getMoleculeCharge(this) > 0) {
                    strucMol.getAtom(0).setCharge(-1);
                    isIon = true;
                } else if (parent != null && parent.basicAtomCount == 1 && getMoleculeCharge(parent) > 0) {
                    strucMol.getAtom(0).setCharge(-1);
                }
            }

            fuseSuffix(mol, nowAtom, loc, struc, strucMol, suffix, multiplicity, singleBond, isIon);
        }

        return true;
    }

    protected int markHydroxy(Molecule mol) {
        // Returns how many oxygens with exactly one implicit hydrogen were marked.
        int hc = 0;
        for (int k = 0; k < mol.getAtomCount(); k++) {
            MolAtom a = mol.getAtom(k);
            if (a.getAtno() == 8 && a.getImplicitHcount() == 1) {
                a.setAliasstr(HYDROXY);
                hc++;
            }
        }
        return hc;
    }

    private boolean hasCloneLigands() {
        // Stops with false when a child is followed by its own clone; true when two neighbouring
        // children were cloned from the same original.
        for (int i = 0; i < substituentCount() - 1; i++) {
            Structure s1 = getSubstituent(i).getCloneOf();
            Structure s2 = getSubstituent(i + 1).getCloneOf();
            if (s2 == null) {
                continue;
            }

            if (s1 == null && s2 == getSubstituent(i)) {
                return false;
            }

            if (s1 == s2) {
                return true;
            }
        }

        return false;
    }

    boolean hasSuffix(String s) {
        // Matches suffix names exactly.
        int sc = suffixCount();
        while (--sc >= 0) {
            if (s.equals(getSuffix(sc).getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether a suffix or the Name is "yl" and thus the Structure is a ligand.
     */
    boolean hasRadical() {
        // Any name ending in "yl" counts.
        return hasSuffix("yl") || hasSuffix("oyl") || getName().endsWith("yl");
    }

    boolean removeSuffix(String s) {
        // Scans backwards, so the last suffix with the name is removed.
        int sc = suffixCount();
        while (--sc >= 0) {
            if (s.equals(getSuffix(sc).getName())) {
                removeSuffix(sc);
                return true;
            }
        }

        return false;
    }

    public boolean isChain() {
        return isChain;
    }

    boolean isYlene() {
        // Acetylene is excluded; the structure must be a chain named or suffixed "ylene".
        if (is("acetylene")) {
			return false;
		}
        if (isChain() == false) {
            return false;
        }

        return nameEndsWith("ylene") || hasSuffix("ylene");
    }

    private boolean hasDiamineSuffix() {
        // True when a type 1 suffix has multiplicity 2.
        for (int i = 0; i < suffixCount(); i++) {
            if (getSuffix(i).getType() == 1 && getSuffix(i).getMultiplicity() == 2) {
                return true;
            }
        }
        return false;
    }

    private void fuseSuffix(Molecule molecule, MolAtom nowAtom, Locant loc, Structure struc, Molecule strucMol, Suffix suffix, int multiplicity, boolean singleBond, boolean isIon) {
        // With no order given, fixConnectionAtRings returns 1 for ring or aromatic atoms and 0
        // otherwise.
        if (multiplicity <= 0) {
            multiplicity = fixConnectionAtRings(nowAtom, singleBond, molecule, struc, loc);
        }

        MolAtom addMatom = strucMol.getAtom(0);
        if (multiplicity > 0) {
            // A lone proton skeleton is cleared and its charge moves to the suffix atom.
            if (isProton(molecule)) {
                molecule.clear();
                addMatom.setCharge(addMatom.getCharge() + 1);
            } else {
                // Ions and "[OH2]"/"[OH-]" values are fused without a bond; type 4 suffixes remap
                // the locant before the bond.
                if (isIon == false) {
                    if (suffix.getType() == 4) {
                        repairBeforeAcetateAttached(molecule, struc, loc);
                    }

                    if (addBond(suffix)) {
                        addBond(molecule, nowAtom, addMatom, multiplicity);
                        removeGroupFromMol(nowAtom);
                        removeAromaticBondsWhenDoublebondAdded(nowAtom, addMatom, multiplicity);
                    }
                }
                molecule.fuse(strucMol);
            }
        } else {
            // Order 0 makes a spiro connection; the locant map is repaired first unless a single
            // bond was expected.
            if (singleBond == false) {
				repairBeforeSpiro(molecule, struc, loc, true);
            }
            molecule.fuse(strucMol);
            RingUtil.createSpiroConnection(molecule, nowAtom, addMatom);
            removeGroupFromMol(nowAtom);
        }

        removeGroupFromMol(addMatom);

        // For "oyl" on a ring, locant 1 is remapped to the acyl's first atom.
        if (suffix.is("oyl") && isCyclic()) {
            atomMap.put(1, molecule.indexOf(strucMol.getAtom(0)));
        }
    }

    private int fixConnectionAtRings(MolAtom nowAtom, boolean isSingleBond, Molecule molecule, Structure struc, Locant loc) {
        // A finite smallest ring size means the atom is in a ring.
        boolean isSpiro = nowAtom.sringsize() < Integer.MAX_VALUE;
        if (isSpiro == false && !nowAtom.hasAromaticBond()) {
            return 0;
        }

        if (isSpiro && !isSingleBond) {
            repairBeforeSpiro(molecule, struc, loc, false);
        }

        return 1;
    }

    private boolean addBond(Suffix suffix) {
        // False for "[OH2]" and "[OH-]", which are fused without a bond.
        if (suffix.getValue().equals("[OH2]") || suffix.getValue().equals("[OH-]")) {
            return false;
        } else {
            return true;
        }
    }

    private static boolean isProton(Molecule molecule) {
        // True only for a one-atom molecule holding H+.
        if (molecule.getAtomCount() != 1) {
            return false;
        }
        MolAtom m = molecule.getAtom(0);
        return Util.isAtom(m, 1) && m.getCharge() == 1;
    }

    private void addRadical(Suffix suffix) {
        // Radicals that realRadical rejects are dropped.
        if (!realRadical(suffix)) {
            return;
        }

        // An unlocated "|" radical takes the locant of an already computed first radical, or a
        // computed one replaces an uncomputed "|" at the head of the list.
        if (!radicals.isEmpty() && suffix.getValue().equals("|") && !suffix.isLocantCalculated() && radicals.get(0).isLocantCalculated()) {
            radicals.get(0).setLocant(suffix.getLocant());
        } else if (!radicals.isEmpty() && radicals.get(0).getValue().equals("|") && !radicals.get(0).isLocantCalculated() && suffix.isLocantCalculated()) {
            suffix.setLocant(radicals.get(0).getLocant());
            radicals.remove(radicals.get(0));
            radicals.add(0, suffix);
        } else {
            radicals.add(suffix);
        }
    }

    private boolean realRadical(Suffix suffix) {
        // On the root, an unlocated "|" followed by a computed non-salt suffix is no real radical.
        int index = suffixList.indexOf(suffix);
        if (radicals.isEmpty() && suffix.getValue().equals("|") && getParent() == null && suffixCount() > index + 1 && getSuffix(index + 1).isLocantCalculated() && !(getSuffix(index + 1) instanceof SaltEnding)) {
            return false;
        }
        return true;
    }

    protected MolAtom getAtom2(Locant loc, int loc2, final Molecule mol) {
        // A Greek-letter locant, or one this structure does not recognise, is converted to a
        // number when Util can do so.
        if (loc.isGreekLetter() || !hasLocant(loc)) {
            int index = Util.greekLetterToNumbering(loc.getValue());
            if (index > -1) {
                loc.setValue(index);
            }
        }

        int parent = -1;

        // The partner atom is loc2 if given, else the next locant: "=" at locant 2 without loc2
        // uses locant 3.
        if (hasLocant(loc)) {
			parent = loc2 > -1 ? getAtomIndex(loc2, loc.getParent())
					: getAtomIndex(loc.getValue() + 1, loc.getParent());
        }

        if (parent > -1 && mol.getAtomCount() > parent) {
            return mol.getAtom(parent);
        }

        // Fallback: the single neighbour of a terminal atom; otherwise null.
        MolAtom atom = mol.getAtom(getAtomIndex(loc));

        if (atom != null && atom.getBondCount() == 1) {
            return atom.getBond(0).getOtherAtom(atom);
        }

        return null;
    }

    protected int getMoleculeCharge(Structure s) {
        // The total is cached on this node, not on s; it is the sum of s's atom charges plus those
        // of its children. Without a molecule it returns the cache, 0 if unset.
        if (moleculeCharge != 0 || molecule == null) {
            return moleculeCharge;
        }

        Molecule m = s.buildMolecule();
        int charge = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            charge += m.getAtom(i).getCharge();
        }
        for (int i = 0; i < s.substituentCount(); i++) {
            charge += getMoleculeCharge(s.getSubstituent(i));
        }
        moleculeCharge = charge;
        return charge;
    }

    protected void repairBeforeAcetateAttached(Molecule molecule, Structure struc, Locant loc) {
        // A structure without skeleton atoms works on the locant's parent structure; an empty map
        // first gets the identity mapping locant i to atom i-1.
        HashMap<Integer, Integer> atMap = atomMap;
        int oldBasicAtomCount = basicAtomCount;
        IntVector oldSpaceAttach = spaceAttach;
        if (basicAtomCount == 0) {
            atMap = getStructure(loc.getParent()).atomMap;
            oldBasicAtomCount = getStructure(loc.getParent()).basicAtomCount;
            oldSpaceAttach = getStructure(loc.getParent()).spaceAttach;
        }
        if (atMap.isEmpty()) {
            for (int i = 1; i < oldBasicAtomCount + 1; i++) {
                atMap.put(new Integer(i), new Integer(i - 1));
            }
        }
        mapFunctionalGroup(struc, loc, molecule, oldSpaceAttach, atMap);
    }

    protected void mapFunctionalGroup(Structure struc, Locant loc, Molecule mol, IntVector oldSpaceAttach, HashMap<Integer, Integer> atMap) {
        Molecule molec = struc.buildMolecule();
        // The locant is remapped to the first negatively charged atom of the group, at its index
        // after fusion: 6 atoms and the anion at j=1 give 7.
        for (int j = 0; j < molec.getAtomCount(); j++) {
            // only negatively charged atoms are mapped
            if (molec.getAtom(j).getCharge() >= 0) {
                continue;
            }

            atMap.remove(new Integer(loc.getValue()));
            int index = j + mol.getAtomCount();
            atMap.put(new Integer(loc.getValue()), new Integer(index));
            oldSpaceAttach.add(loc.getValue());
            if (loc.getParent() > 0) {
                spaceAttach.add(loc.getValue());
            }
            break;
        }
    }

    public void buildAtomMap() {
        // Fills the identity mapping 1 to 0, 2 to 1, and so on, only when the map is empty.
        if (atomMap.isEmpty()) {
            for (int i = 1; i < basicAtomCount + 1; i++) {
                atomMap.put(new Integer(i), new Integer(i - 1));
            }
        }
    }

    protected void repairBeforeSpiro(Molecule mol, Structure struc, Locant loc, boolean first) {
        // first selects the index offset: atom count minus 1 on the first call, the full count
        // otherwise.
        HashMap<Integer, Integer> atMap = atomMap;
        int oldBasicAtomCount = basicAtomCount;
        if (loc.getParent() > 0) {
            atMap = getStructure(loc.getParent()).atomMap;
            oldBasicAtomCount = getStructure(loc.getParent()).basicAtomCount;

        }
        if (atMap.isEmpty()) {
            for (int i = 1; i < oldBasicAtomCount + 1; i++) {
                atMap.put(new Integer(i), new Integer(i - 1));
            }
        }

        // The locant is remapped to the group's radical atom, else its first anion, else its last
        // attachable skeleton atom.
        if (!struc.radicals.isEmpty()) {
            atMap.remove(new Integer(loc.getValue()));
            int index = struc.getAtomIndex(struc.radicals.get(0).locant.getLocant(0).getValue());
			int max = first ? mol.getAtomCount() - 1 : mol.getAtomCount();
			atMap.put(new Integer(loc.getValue()), new Integer(index + max));
        } else {
            boolean found = false;
            Molecule molstruc = struc.buildMolecule();
            for (int j = 0; j < molstruc.getAtomCount(); j++) {
                // only negatively charged atoms are mapped
                if (molstruc.getAtom(j).getCharge() >= 0) {
                    continue;
                }

                atMap.remove(new Integer(loc.getValue()));
                int index = j + mol.getAtomCount() - 1;
                atMap.put(new Integer(loc.getValue()), new Integer(index));

                // When the anion is the group's space-attach atom, the locant also becomes a
                // space-attach point here.
                if (struc.spaceAttach.size() > 0 && struc.getAtomIndex(struc.spaceAttach.get(0)) == j) { // space attach locant transfer
                    spaceAttach.add(loc.getValue());
                }

                found = true;
                break;
            }

            if (found) {
                return;
			}

            for (int j = struc.basicAtomCount - 1; j > -1; j--) {
                if (!struc.canAttach(j)) {
                    continue;
                }

                atMap.remove(new Integer(loc.getValue()));
                int index = j + mol.getAtomCount() - 1;
                atMap.put(new Integer(loc.getValue()), new Integer(index));

                break;
            }
        }
    }

    protected Molecule readMol(String string) {
        // The cache holds one parsed copy per string; callers always get a clone, so their changes
        // never reach the cache.
        Molecule mol = molCache.get(string);

        if (mol != null) {
            return mol.cloneMolecule();
        }

        try {
            mol = MolImporter.importMol(string, "cxsmiles");
            molCache.put(string, mol);
            return mol.cloneMolecule();
        } catch (MolFormatException e) {
            // Parse errors are wrapped as a NameImportException.Failure.
            throw new NameImportException.Failure(e);
        }
    }

    protected abstract Structure getStructure(int num);

    public void addHydro(Hydro h) {
        hydroList.add(h);
    }

    public Hydro getHydro(int i) {
        if (hydroList.size() > i) {
            return hydroList.get(i);
        }
        return null;
    }

    public void removeHydro(int i) {
        if (hydroList.size() > i) {
            hydroList.remove(i);
        }
    }

    public ArrayList<Hydro> getHydroList() {
        return hydroList;
    }

    public int hydroCount() {
        return hydroList.size();
    }

    protected void setBondsType(Molecule m, int atomIndex, int type) {
        // Bonds to oxygen neighbours are left unchanged.
        MolAtom b = m.getAtom(atomIndex);

        for (int i = 0; i < b.getBondCount(); i++) {
            if (!Util.isOxygen(b.getBond(i).getOtherAtom(b))) {
                b.getBond(i).setType(type);
            }
        }
    }

    protected Molecule getMolecule(int parent) {
        // Builds the component structure's molecule if needed.
        return getStructure(parent).buildMolecule();
    }

    public void addAtomToNoAttach(int number) {
        noAttach.add(number);
    }

    public void addAllAtomToNoAttach(IntVector numbers) {
        noAttach.addAll(numbers);
    }

    protected IntVector getNoAttachPoints() {
        return noAttach;
    }

    protected boolean canAttach(int index) {
        // A space-attach locant is blocked while a space-separated child exists. With a map, only
        // mapped locants outside noAttach pass; with an empty map, every locant passes.
        if (hasSpaceSeparatedLigand() && (spaceAttach.contains(index) == true)) {
            return false;
        }

        if (atomMap.containsKey(new Integer(index)) && (!noAttach.contains(index))) {
            return true;
        }

        if (atomMap.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    private boolean hasSpaceSeparatedLigand() {
        for (Structure sub : getSubstituentList()) {
            if (sub.isSpaceSeparated()) {
                return true;
            }
        }

        return false;
    }

    public void addAtomToSpaceAttach(int number) {
        spaceAttach.add(number);
    }

    public void addAllAtomToSpaceAttach(IntVector numbers) {
        spaceAttach.addAll(numbers);
    }

    protected IntVector getSpaceAttachPoints() {
        return spaceAttach;
    }

    protected void handleFlags(Structure sc, String flags[]) {
        if (flags == null) {
            return;
        }

        for (int i = 0; i < flags.length; i++) {
            // Each entry is "Name: value" or a bare name; the value is split on spaces. Some
            // fields write to sc, others to this node. Bad numbers throw NumberFormatException,
            // and an unknown name aborts the import.
            flags[i] = flags[i].trim();

            int ind = flags[i].indexOf(':');
            String name = ind > -1 ? (flags[i].substring(0, ind).trim() + ':') : flags[i];
            String value = ind > -1 ? flags[i].substring(ind + 1).trim() : "";

            if (name.equals("ConnectionPoint:")) {
                // Adds a "yl" radical at the locant, and the last suffix becomes the connection
                // point.
                Util.addSuffix(sc, "yl", "|", Integer.parseInt(value));
                connectionPoint = getSuffix(suffixCount() - 1);
            } else if (name.equals("NoAttach:")) {
                String values[] = value.split(" ");
                for (int j = 0; j < values.length; j++) {
                    sc.addAtomToNoAttach(Integer.parseInt(values[j]));
                }
            } else if (name.equals("SpaceAttach:")) {
                String values[] = value.split(" ");
                for (int j = 0; j < values.length; j++) {
                    int number = Integer.parseInt(values[j]);
                    // "SpaceAttach:" blocks the locant for ordinary ligands as well;
                    // "CanSpaceAttach:" only allows space attachment there.
                    sc.addAtomToNoAttach(number);
                    sc.addAtomToSpaceAttach(number);
                }
            } else if (name.equals("CanSpaceAttach:")) {
                String values[] = value.split(" ");
                for (int j = 0; j < values.length; j++) {
                    sc.addAtomToSpaceAttach(Integer.parseInt(values[j]));
                }
            } else if (name.equals("Substituent:")) {
                String values[] = value.split(" ");
                Suffix suf = null;
                // Items are "name:locant", split at the last colon; all "=O" items share one "on"
                // suffix whose multiplicity grows, and the others become SimpleStructure children.
                for (int j = 0; j < values.length; j++) {
                    String name2 = values[j].substring(0, values[j].lastIndexOf(':'));
                    SimpleLocant l = LocantLexer.parseSimpleLocant(values[j].substring(values[j].lastIndexOf(':') + 1, values[j].length()));
                    if (name2.equals("=O")) {
                        if (suf != null) {
                            suf.setMultiplicity(suf.getMultiplicity() + 1);
                        } else {
                            suf = SuffixFactory.createSuffix(name2, "on", (LocantList) null, 1, 0);
                            addSuffix(suf);
                        }
                        suf.addLocant(l);
                    } else {
                        SimpleStructure sub = new SimpleStructure(name2, name2);
                        sub.addLocant(l);
                        addSubstituent(sub);
                    }
                }
            } else if (name.equals("AtomsToReplace:")) {
                String values[] = value.split(" ");
                for (int j = 0; j < values.length; j++) {
                    // Items are "symbol:number", each becoming a HeteroAtom child at that locant.
                    String name2 = values[j].substring(0, values[j].indexOf(':'));
                    int number = Integer.parseInt(values[j].substring(values[j].indexOf(':') + 1, values[j].length()));
                    HeteroAtom sub = new HeteroAtom(name2);
                    sub.addLocant(new SimpleLocant(number, 0));
                    addSubstituent(sub);
                }
            } else if (name.equals("Stereo:")) {
                sc.defaultStereo = LocantLexer.parseSpaceSeparatedLocants(value);
            } else if (name.equals("Hydrogens:")) {
                String values[] = value.split(" ");
                // The list is created on this node but filled on sc, which is the same object when
                // sc is this.
                if (defaultHydro == null) {
                    defaultHydro = new ArrayList<Hydro>();
                }
                for (int j = 0; j < values.length; j++) {
                    Hydro h = new Hydro(values[j] + "H", values[j] + "H");
                    sc.defaultHydro.add(h);
                }
            } else if (name.equals("DoubleBonds:")) {
                LocantList loc = LocantLexer.parseSpaceSeparatedLocants(value);
                // Adds one "=" suffix whose multiplicity equals the number of listed bond locants.
                addSuffix(new Suffix("=", loc, loc.size(), -1, 1, 2));
            } else if (name.equals("Valence:")) {
                nonStdValence = LocantLexer.parseSpaceSeparatedLocants(value);
            } else if (name.equals("AminoAcid")) {

                if (this instanceof SimpleStructure) {
                    ((SimpleStructure) this).setType(3);
                }
            } else if (name.equals("NucleoBase")) {
            } else if (name.equals("RGroups:") || name.equals("RGroups_optional:")) {
                String values[] = value.split(" ");
                for (int j = 0; j < values.length; j++) {
                    // Items look like "R1:3,=5": the index is read from after the first character
                    // up to the colon, and "=" or "#" prefixes set bond order 2 or 3, so R1 gets
                    // neighbour 3 single and 5 double.
                    int index = Integer.parseInt(values[j].substring(1, values[j].indexOf(':')));
                    RGroup g = new RGroup(index);
                    addRGroup(g);

                    String atoms[] = values[j].substring(values[j].indexOf(':') + 1, values[j].length()).split(",");
                    for (int k = 0; k < atoms.length; k++) {
                        int a;
                        int type = 1;
                        if (atoms[k].startsWith("=")) {
                            type = 2;
                            a = Integer.parseInt(atoms[k].substring(1));
                        } else if (atoms[k].startsWith("#")) {
                            type = 3;
                            a = Integer.parseInt(atoms[k].substring(1));
                        } else {
                            a = Integer.parseInt(atoms[k]);
                        }
                        g.addNeighbour(a, type);
                    }
                }
            } else if (name.equals("FixOxoGroup:")) {
                String values[] = value.split(" ");
                LocantList l = new LocantList();
                for (int k = 0; k < values.length; k++) {
                    // Adds one "=O" suffix with a locant for each listed number.
                    int num = Integer.parseInt(values[k]);
                    l.addLocant(new SimpleLocant(num));
                }
                addSuffix(SuffixFactory.createSuffix("=O", "on", l, l.size(), -1));
            } else if (name.equals("Radical:")) {
                String s = "|";
                // "2" makes "|=" and "3" makes "|#"; any other value gives a single-bond radical.
                if (value.equals("2")) {
                    s += "=";
                } else if (value.equals("3")) {
                    s += "#";
                }

                addSuffix(SuffixFactory.createSuffix(s, "rad", (LocantList) null, 1, 2));
            } else if (name.equals("DefaultSuffix:")) {
                defaultSuffixNumbering = new LocantList();
                parseToList(value, defaultSuffixNumbering);
            } else if (name.equals("DefaultLigand:")) {
                defaultLigandNumbering = new LocantList();
                parseToList(value, defaultLigandNumbering);
            } else if (name.equals("Chain")) {
                isChain = true;
            } else {
                throw new NameImportException.Failure("Unknown field name: " + name);
            }
        }
    }

    private void parseToList(String value, LocantList list) {
        // Each space-separated number becomes a SimpleLocant.
        String str[] = value.split(" ");
        for (int k = 0; k < str.length; k++) {
            int num = Integer.parseInt(str[k]);
            list.addLocant(new SimpleLocant(num));
        }
    }

    public boolean isSpaceSeparated() {
        return spaceSeparated;
    }

    public void setSpaceSeparated(boolean spaceSeparated) {
        this.spaceSeparated = spaceSeparated;
    }

    protected String removeHydrogens(String str) {
        // Strings shorter than 3 characters are returned unchanged.
        if (str == null || str.length() < 3) {
            return str;
        }

        // With an H after the start and a digit second from the end, every occurrence of that
        // digit drops by one: "[CH3]" becomes "[CH2]".
        if (str.indexOf('H') > 0 && Character.isDigit(str.charAt(str.length() - 2))) {
            int e = Character.getNumericValue(str.charAt(str.length() - 2));
            str = str.replace((e + "").charAt(0), ((e - 1) + "").charAt(0));
        }

        return str;
    }

    public void addStereoLocant(LocantList locant) {
        // A null list adds nothing; each entry is cast to StereoNumber.
        for (int i = 0; locant != null && i < locant.size(); i++) {
            StereoNumber n = (StereoNumber) locant.getLocant(i);
            addStereoLocant(n);
        }
    }

    public void addStereoLocant(StereoNumber locant) {
        stereoLocants.tryAddLocant(locant);
    }

    public LocantList getStereoLocants() {
        return stereoLocants;
    }

    public void clearStereoLocants() {
        stereoLocants = new LocantList();
    }

    /**
     * Structure connection point that was defined by [*].
     * It is located in the suffix list and
     * it is modeled with numbered |-yl radical.
     */
    protected Suffix connectionPoint = null;

    public boolean hasConnectionPoint() {
        return connectionPoint != null;
    }

    public Suffix getConnectionPoint() {
        return connectionPoint;
    }

    public void setConnectionPoint(int num) {
        // An index past the end is ignored.
        if (num < suffixCount()) {
            connectionPoint = getSuffix(num);
        }
    }

    public void dropConnectionPoint() {
        // Removes the connection point's suffix from the list as well.
        if (connectionPoint == null) {
            return;
        }

        suffixList.remove(connectionPoint);
        connectionPoint = null;
    }

    /**
     * True if the connection point is default for the suffix.
     */
    protected boolean isConnectionPointDefaultForSuffix = false;

    public int multiplicity = 1;

    protected void setCloneOf(Structure s) {
        cloneOf = s;
    }

    public boolean isCloneOf(Structure s) {
        return cloneOf != null && cloneOf.equals(s);
    }

    public Structure getCloneOf() {
        return cloneOf;
    }

    public abstract boolean hasLocant(Locant locant);

    public abstract boolean hasAtom(String atom);

    public boolean hasAtom(String atom, boolean search) {
        // With search, a substring match in any suffix value also counts.
        if (hasAtom(atom)) {
            return true;
        } else if (search == false) {
            return false;
        }

        for (int i = 0; i < suffixCount(); i++) {
            if (getSuffix(i).getValue().indexOf(atom) >= 0) {
                return true;
            }
        }

        return false;
    }

    public int getAtomCount() {
        // Counted from toSmiles, not from the built molecule.
        return Util.atomCount(toSmiles());
    }

    public boolean hasSpaceseparatedParent() {
        // Walks up the parents until one is space-separated.
        Structure s = this;
        while (s.getParent() != null) {
            if (s.getParent().isSpaceSeparated()) {
                return true;
            }

            s = s.getParent();
        }
        return false;
    }

    public Structure getSpaceseparatedParent() {
        Structure s = this;
        while (s.getParent() != null) {
            if (s.getParent().isSpaceSeparated()) {
                return s.getParent();
            }

            s = s.getParent();
        }
        return null;
    }

    protected int getRadicalMultiplicity() {
        int r = 1;
        Suffix radical = null;

        // Uses the first radical, else the first type 2 suffix; when no type 2 suffix exists, the
        // loop stops after its first pass, so the first suffix is used. With no suffixes the
        // result is 1.
        if (!radicals.isEmpty()) {
            radical = radicals.get(0);
        } else if (!suffixList.isEmpty()) {
            int ind = getFirstRadicalSuffixIndex();
            radical = ind > -1 ? suffixList.get(ind) : null;

            for (int i = 0; radical == null && i < suffixList.size(); i++) {
                radical = suffixList.get(i);
                if (radical.getType() == 2) {
                    break;
                }
            }
        }

        return radical != null ? radical.getRadical() : r;
    }

    public int getFirstRadicalSuffixIndex() {
        for (int i = 0; i < suffixList.size(); i++) {
            if (suffixList.get(i).getType() == 2) {
                return i;
            }
        }

        return -1;
    }

    public int getFirstSuffixWithoutLocant() {
        // The first unlocated, non-empty, non-type-3 suffix whose radical value is at least 1; -1
        // if none.
        for (int i = 0; i < suffixList.size(); i++) {
            Suffix s = suffixList.get(i);
            if (!s.hasLocant() && s.getType() != 3
					&& !s.getValue().equals("")) {
                if (s.getRadical() >= 1) {
                    return i;
				}
            }
        }

        return -1;
    }

    protected void removeExtraHydroxyGroup(Structure str, String group, ArrayList<MolAtom> list) {
        // Three tries, in order: drop a hydroxy suffix, drop a "hydroxy" child, or record a
        // terminal skeleton oxygen for removal and add a radical at its neighbour's locant.
        if (str == null) {
            return;
        }

        for (int i = 0; i < str.suffixCount(); i++) {
            Suffix suff = str.getSuffix(i);
            if (suff.getValue().equals(group) && suff.radical == 1) {
                str.removeSuffix(i);
                // A locanted hydroxy is replaced by a radical at the same locant so the ligand
                // keeps its attach point.
                if (suff.hasLocant() && str.hasRadical() == false) {
                    str.addSuffix(new Suffix("|", suff.locant, 1, 2, 1)); // add radical instead of removed hydroxyl
                }
                return;
            }
        }

        if (str.hasRadical() == false && group.equals("O")) {
            for (Structure sub : str.getSubstituentList()) {
                if (sub.is("hydroxy")) {
                    str.removeSubstituent(sub);
                    if (sub.hasLocant() && str.hasRadical() == false) {
                        str.addSuffix(new Suffix("|", sub.locantInParent, 1, 2, 1)); // add radical instead of removed hydroxyl
                    }

                    return;
                }
            }
        }

        Molecule mol = str.buildMolecule();
        // A one-atom skeleton has no removable hydroxy.
        if (str.basicAtomCount == 1) {
            return;
        }

        for (int j = 0; j < mol.getAtomCount(); j++) {
            MolAtom at = mol.getAtom(j);
            if (at.getBondCount() != 1 || !at.getSymbol().equals(group)
					|| !str.isBasicAtom(at)
					|| at.getBond(0).getType() != 1) {
                continue;
            }
            MolAtom n = at.getBond(0).getOtherAtom(at);
            if (str.getMappedIndex(mol.indexOf(n)) > 0) {
                list.add(at);
                int substituentNumber = str.getMappedIndex(mol.indexOf(n));
                LocantList radLoc = new LocantList();
                radLoc.tryAddLocant(new SimpleLocant(substituentNumber, 0));

                Suffix radical = SuffixFactory.createSuffix("|", "yl", radLoc, 1, 2);
                str.radicals.add(radical);
                return;
            }
        }
    }

    /**
     * Removes the atom and restores the chirality of its former neighbours.
     */
    protected void removeAtomAndKeepChirality(MolAtom atomToRemove) {
        // Chirality is stored per atom object, because indices shift after the removal.
        ArrayList<MolAtom> chirAtomList = new ArrayList<MolAtom>();
        IntVector chirValList = new IntVector();

        for (int i = 0; i < atomToRemove.getBondCount(); i++) {
            MolAtom ligand = atomToRemove.getBond(i).getOtherAtom(atomToRemove);
            int ligandIndex;
            int ilch;
			if ((ligandIndex = molecule.indexOf(ligand)) > -1
					&& (ilch = molecule.getChirality(ligandIndex)) > 0) {
                chirAtomList.add(ligand);
                chirValList.add(ilch);
            }
        }

        molecule.removeAtom(atomToRemove);

        for (int i = 0; i < chirAtomList.size(); i++) {
            molecule.setChirality(molecule.indexOf(chirAtomList.get(i)), chirValList.get(i));
        }
    }

    public int getHeteroAtomCountOf(String heteroName) {
        int count = 0;
        for (int i = 0; i < substituentCount(); i++) {
            Structure h;
            // Counts HeteroAtom children whose name matches, ignoring case.
            if ((h = getSubstituent(i)) instanceof HeteroAtom && ((HeteroAtom) h).getName().equalsIgnoreCase(heteroName)) {
                count++;
            }
        }
        return count;
    }

    public int getDefaultAtomIndex() {
        // The connection point's locant comes first; then the lowest mapped locant with hydrogens,
        // or the first skeleton atom with hydrogens; then locant 1.
        if (hasConnectionPoint()) {
            Locant l = connectionPoint.getLocant().getLocant(0);
            if (!(l instanceof AtomLocant)) {
                return getAtomIndex(l.getValue());
            }
        }

        if (!atomMap.isEmpty()) {
            Iterator<Integer> itr = atomMap.keySet().iterator();
            IntVector v = new IntVector();
            while (itr.hasNext()) {
                v.add(itr.next());
            }
            v.sort();
            for (int i = 0; i < v.size(); i++) {
                int atomIndex = atomMap.get(v.get(i));
                if (molecule.getAtom(atomIndex).getImplicitHcount() > 0) {
                    return atomIndex;
                }
            }
        } else {
            for (int i = 0; i < basicAtomCount; i++) {
                if (molecule.getAtom(i).getImplicitHcount() > 0) {
                    return i;
                }
            }
        }
        return getAtomIndex(1);
    }

    public int indexOfUnLocantedSuffix() {
        // A type 2 suffix is considered only when it is the last suffix.
        for (int i = 0; i < suffixCount(); i++) {
            if (getSuffix(i).getType() != 2 || i == suffixCount() - 1) {
                if (getSuffix(i).getValue().length() > 0 && getSuffix(i).hasLocant() == false) {
                    return i;
                }
            }
        }
        return -1;
    }

    protected void preProcessTree() {
        // Children are preprocessed before their parent, each node only once.
        if (preProcessed) {
            return;
        }

        preProcessed = true;

        for (int i = 0; i < substituentCount(); i++) {
            getSubstituent(i).preProcessTree();
        }

        checkAtomLocant();
        preProcess();
    }

    protected void preProcess() {
    }

    protected void checkAtomLocant() {
        // An atom locant (type 6) moves up one level when neither this structure's parent nor the
        // parent's parent has a locant, the parent without children lacks that atom with free
        // hydrogens, and the grandparent without children has it.
        if (hasLocant() && getLocantInParent().getType() == 6) {
            if (Util.hasRealParent(this) && Util.hasRealParent(getParent()) && getParent().hasLocant() == false) {
                AtomLocant locant = (AtomLocant) getLocantInParent().getLocant(0);

                Structure clWithoutSubst = getParent().cloneStructure();
                clWithoutSubst.clearSubstituentList();

                if (clWithoutSubst.hasAtomWithFreeRadical(locant)) {
                    return;
                }

                clWithoutSubst = getParent().getParent().cloneStructure();
                clWithoutSubst.clearSubstituentList();
                if (clWithoutSubst.hasAtomWithFreeRadical(locant)) {
                    getParent().setLocantInParent(getLocantInParent());
                    setLocantInParent(new LocantList());
                }
            }
        }
    }

    protected boolean hasAtomWithFreeRadical(AtomLocant locant) {
        // True when an atom of the locant's symbol exists with free hydrogens.
        int[] parent = new int[1];
        int atomIndex = getAtomBySymbol(getMolecule(), locant, -1, parent);
        return atomIndex > -1 && getMolecule().getAtom(atomIndex).getImplicitHcount() > 0;
    }

    public int getFirstSuffixWithStructureProp() {
        // Returns the first type 8 suffix that carries a structure, or -1.
        int result = 0;
        while (result < suffixCount()) {
            if (getSuffix(result).getType() == 8) {
                break;
            }
            result++;
        }
        return result < suffixCount() && getSuffix(result).getStructure() != null ? result : -1;
    }

    /**
     * Links a stereo descriptor to the structure and atom it applies to.
     */
    public static class StereoInfo {

        Structure parentStruc;
        MolAtom atom;
        StereoNumber stereoData;

        public StereoInfo(Structure parentStruc, MolAtom atom, StereoNumber number) {
            this.parentStruc = parentStruc;
            this.atom = atom;
            this.stereoData = number;
        }

        Structure getParentStruc() {
            return parentStruc;
        }

        void setParentStruc(Structure parentStruc) {
            this.parentStruc = parentStruc;
        }

        MolAtom getAtom() {
            return atom;
        }

        void setAtom(MolAtom atom) {
            this.atom = atom;
        }

        public StereoNumber getStereoData() {
            return stereoData;
        }

        void setStereoData(StereoNumber stereoData) {
            this.stereoData = stereoData;
        }

        public boolean contains(Object object) {
            // Matches when the object equals any of the three fields.
            if (object == null) {
                return false;
            }
            return object.equals(parentStruc) || object.equals(atom) || object.equals(stereoData);
        }

        @Override
        public String toString() {
            return stereoData + " " + parentStruc + " " + atom;
        }
    }

    protected static ArrayList<StereoInfo> getStereoInfoList() {
        // contains and indexOf match entries by their parts, falling back to the normal list
        // search.
        return new ArrayList<StereoInfo>() {
            private static final long serialVersionUID = 107270552347797478L;

            @Override
            public boolean contains(Object hit) {
                for (int i = 0; i < size(); i++) {
                    if (get(i).contains(hit)) {
                        return true;
                    }
                }
                return super.contains(hit);
            }

            @Override
            public int indexOf(Object hit) {
                for (int i = 0; i < size(); i++) {
                    if (get(i).contains(hit)) {
                        return i;
                    }
                }
                return super.indexOf(hit);
            }
        };
    }

    private int getOxyGroup(Molecule mol) {
        return getOxygen(mol, 1);
    }

    private int getOxoGroup(Molecule mol) {
        return getOxygen(mol, 2);
    }

    private int getOxygen(Molecule mol, int i) {
        // The first terminal oxygen with the given bond order that is not marked for removal; -1
        // if none.
        for (int j = 0; j < mol.getAtomCount(); j++) {
            MolAtom atom = mol.getAtom(j);
            if ("toremove".equals(atom.getAliasstr())) {
                continue;
            }
            if (atom.getAtno() == 8 && atom.getBondCount() == 1 && atom.getBond(0).getType() == i) {
                return j;
            }
        }
        return -1;
    }

    protected MolAtom getHydroxy() {
        // Uses this node's built molecule, not a copy, and returns its first singly bonded
        // terminal oxygen, or null.
        Molecule clone = buildMolecule();
        int basicAtomIndex = getOxyGroup(clone);
        if (basicAtomIndex == -1) {
            return null;
        }
        return clone.getAtom(basicAtomIndex);
    }
}
