/*
 * Applies a reaction to reactant molecules one structure-search hit at a time. A ReactionSearcher
 * finds matches of the reaction's reactant side. reactHit then builds arrays indexed by atom map
 * number (map2ratom and map2patom), merges the matched molecules and edits the atoms, bonds,
 * properties, parities and double bond stereo. It then splits the result into products and
 * evaluates the optional reactivity and selectivity rules. react() chooses between transform,
 * single, selectivity-ordered and plain enumeration. setReactants must come before react(), and
 * the per-hit state is emptied by clear() when a hit ends.
 */
package beldetia.reaction;

import beldetia.jep.ChemJEP;
import beldetia.jep.context.ReactionContext;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import org.nfunk.jep.ParseException;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.Search;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.util.IntVector;
import beldetia.util.SearchAttributes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class ReactionPerformer implements ReactionResultEnumerator, Serializable {

    private static final Logger logger = Logger.getLogger(ReactionPerformer.class.getName());

    /**
     * Snapshot of a stereo centre taken before the transformation, used by setParities to work out
     * whether the parity must be swapped once the ligands have changed.
     */
    class LigandSet implements Serializable {

        MolAtom atom = null;

        /**
         * Parity as read from the merged molecule before any atom or bond was edited.
         */
        int parity = 0;

        /**
         * Up to four non-hydrogen ligands in bond order, with null in the unused slots.
         */
        MolAtom[] ligands = null;

        /**
         * Indices of those ligands in the merged molecule, parallel to ligands; unused slots hold
         * Integer.MAX_VALUE so that isSameParityClass sees them as absent.
         */
        int[] indices = null;

        LigandSet(MolAtom atom, int parity, MolAtom[] ligands, int[] indices) {
            this.atom = atom;
            this.parity = parity;
            this.ligands = ligands;
            this.indices = indices;
        }
    }

    /**
     * Snapshot of a reactant double bond and its neighbours, used by setCisTrans to carry the old
     * cis/trans relation over to the product when the reaction does not define it.
     */
    class CisTransSet implements Serializable {

        MolBond bond = null;

        /**
         * Slots 0 and 1 always hold neighbours of the bond's first atom and slots 2 and 3
         * neighbours of its second atom; a slot is null when that atom has only one other
         * neighbour.
         */
        MolAtom[] atoms = null;

        /**
         * Stereo values for the neighbour pairs (0,2), (0,3), (1,2) and (1,3), with -1 where
         * either neighbour is null.
         */
        int[] cts = null;

        CisTransSet(MolBond bond, MolAtom[] atoms, int[] cts) {
            this.bond = bond;
            this.atoms = atoms;
            this.cts = cts;
        }
    }

    /**
     * Query property name used to stash the implicit hydrogen count of atoms that come from the
     * product side of the reaction; transformAtomProperties puts the count back after the bond
     * edits have changed it.
     */
    private static final String HCOUNT = "__HCOUNT__";

    static final String STRUCTURE_SEARCH_FOR_INTERNAL_MOLSEARCH_LICENSE_ENVIRONMENT = "StructureSearchForInternalMolSearchLicenseEnvironment";

    private Reaction reaction = null;

    private ReactionSearcher searcher = null;

    private ReactionContext context = null;

    /**
     * Atoms whose original map numbers setAtomMaps cleared; this list is parallel to origmaps.
     */
    private transient ArrayList<MolAtom> origmapped = null;

    /**
     * Original map numbers, parallel to origmapped; the array starts at 16 entries and doubles
     * when full.
     */
    private int[] origmaps = new int[16];

    /**
     * Indexed by atom map number (1024 slots): the matched atom in the reactant copy seen by the
     * rules.
     */
    private transient MolAtom[] map2ratom;

    /**
     * Indexed by atom map number: the atom in the working copy that becomes the product, or a
     * reaction template atom for map numbers that occur only on the product side.
     */
    private transient MolAtom[] map2patom;

    /**
     * Explicit hydrogens added for the current hit; removeNewHydrogens removes them again.
     */
    private transient ArrayList<MolAtom> hlist = null;

    /**
     * Atoms whose implicit hydrogen count rose by one when a hydrogen or bond was removed;
     * removeNewHydrogens lowers the count by one again.
     */
    private transient ArrayList<MolAtom> hcuts = null;

    /**
     * Optional collector, supplied by the caller, for atoms added to the molecule or bonded anew
     * during a transformation.
     */
    private transient HashSet<MolAtom> changedAtomSet = null;

    private ArrayList<LigandSet> rligandsets = new ArrayList<LigandSet>(5);

    private ArrayList<CisTransSet> rcistranssets = new ArrayList<CisTransSet>();

    private Molecule[] reactants = null;

    /**
     * Reactants used for the latest hit; these are clones when mapped output or rules need added
     * hydrogens.
     */
    private Molecule[] currentReactants = null;

    /**
     * Product sets gathered for single and selectivity modes; reactSelectivityBased takes them
     * from the end.
     */
    private ArrayList<ProductSet> productsets = null;

    /**
     * Latest product set produced in transform mode.
     */
    private ProductSet transformedProductSet = null;

    private boolean absStereo = false;

    private ReactorOptions options = new ReactorOptions(0, 1, 0, null,
            false, false, false, null, null, null);

    /**
     * Prefix for product IDs built by getBaseProductID, or null when no ID properties are
     * configured.
     */
    private String baseProductID = null;

    private int globalProductIndex = 0;

    /**
     * List of [strgrpType before transformation, strgrpNumber before transformation, strgrpNumber in product]
     */
    private ArrayList<int[]> stgrpMap = new ArrayList<int[]>(10);

    /**
     * Product sets already returned under duplicate filtering; LinkedHashSet.add rejects one that
     * is equal to a stored set.
     */
    private transient LinkedHashSet<ProductSet> psFilter = null;

    /**
     * Contains the hit data of the matches which have already been processed.
     */
    private transient HashSet<List<HitData>> hitDataArrayFilterSet = null;

    /**
     * No duplicate filtering.
     */
    static final int NO_DUPLICATE_FILTERING = 0;

    /**
     * Order sensitive duplicate filtering.
     */
    static final int ORDER_SENSITIVE_DUPLICATE_FILTERING = 1;

    /**
     * Order insensitive duplicate filtering.
     */
    static final int ORDER_INSENSITIVE_DUPLICATE_FILTERING = 2;


    /**
     * Keeps the first occurrence of each element in its original order. The collection is
     * rewritten only when a duplicate exists, so for example [a, b, a] becomes [a, b], while
     * collections of zero or one element are left untouched.
     */
    static<E> void removeDuplicates(Collection<E> c) {
        if (c.size() <= 1 ) {
            return;
        }

        LinkedHashSet<E> filteringLHS = new LinkedHashSet<E>();
        filteringLHS.addAll(c);

        if (c.size() != filteringLHS.size()) {
            c.clear();
            c.addAll(filteringLHS);
        }
    }


    /**
     * The measures array of the given <CODE>ProductSet</CODE>'s are tested
     * whether their values are within <CODE>tolerance</CODE> level and removes the <CODE>ProductSet</CODE>s
     * from the <CODE>list</CODE> that do not meet the tolerance criteria.
     * <br>
     * The measures test is applied for all measure elements.
     *
     * @param list the list of <CODE>ProductSet</CODE>'s
     * @param tolerances can be <CODE>null</CODE>. The tolerance values for measures of <CODE>ProductSet</CODE>s
     */
    private static void filter(final ArrayList<ProductSet> list, final double[] tolerances) {

        // Expects the list sorted ascending, so the last element serves as the first reference.
        // Worked example with the default tolerance 0.0001 and measures [1.0,5], [2.0,3], [2.0,4]:
        // the reference is [2.0,4]; index 0 removes [1.0,5]; the reference for index 1 becomes
        // max(4,3)=4, and index 1 removes [2.0,3], leaving [2.0,4].
        if (list.isEmpty()) {
            return;
        }

        double[] m = list.get(list.size()-1).measures;
        if (m == null) {
            return;
        }

        // Entries with no measures, or a measure count that differs from the reference, cannot be
        // compared, so they are dropped first.
        for (int i = list.size()-2; i >= 0; i--) {
            double[] measures = list.get(i).measures;
            if (measures == null || m.length != measures.length) {
                list.remove(i);
            }
        }

        double[] maxMeasures = new double[m.length];
        System.arraycopy(m, 0, maxMeasures, 0, maxMeasures.length);

        // A NaN reference value skips the test for that index, so every remaining entry is kept
        // there.
        for (int i = 0; i < maxMeasures.length; i++) {
            if (!Double.isNaN(maxMeasures[i])) {
                for (int j = list.size()-1; j >= 0; j--) {
                    double[] measures = list.get(j).measures;
                    // Uses the per-index tolerance when tolerances has an entry for i, and 0.0001
                    // otherwise.
                    final double tolerance = tolerances == null ? 0.0001 : i < tolerances.length ? tolerances[i] : 0.0001;
                    if (Double.isNaN(measures[i]) || Math.abs(maxMeasures[i]-measures[i]) > tolerance) {
                        list.remove(j);
                    }
                }
            }
            // Recomputes the next index's reference as the maximum over the surviving entries; NaN
            // values are ignored unless every entry is NaN.
            if (i+1 < maxMeasures.length) {
                double[] measures = list.get(list.size()-1).measures;
                if (null != measures) {
                    maxMeasures[i+1] = measures[i+1];
                    for (int j = list.size()-2; j >= 0; j--) {
                        measures = list.get(j).measures;
                        if (!Double.isNaN(maxMeasures[i+1]) || !Double.isNaN(measures[i+1])) {
                            if (Double.isNaN(maxMeasures[i+1]) && !Double.isNaN(measures[i+1])) {
                                maxMeasures[i+1] = measures[i+1];
                            } else if (maxMeasures[i+1] < measures[i+1]) {
                                maxMeasures[i+1] = measures[i+1];
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Logs the reaction at FINER level only when that level is on, since converting it to text
     * costs time, and then builds the searcher with the default options.
     */
    ReactionPerformer(Reaction reaction) {
        this.reaction = reaction;
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Reaction: " +
                    ReactionUtil.toFormat(reaction.rxn, new String[]{"smarts", "cxsmarts", "mrv"}));
        }
        searcher = new ReactionSearcher(reaction, options);
    }

    ReactionPerformer(Reaction reaction, ReactorOptions options) {
        this.reaction = reaction;
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Reaction: " +
                    ReactionUtil.toFormat(reaction.rxn, new String[]{"smarts", "cxsmarts", "mrv"}));
        }
        searcher = new ReactionSearcher(reaction, options);
    }


    Reaction getReaction() {
        return reaction;
    }

    void setSearchAttributes(SearchAttributes attributes) {
        options.setSearchAttributes(attributes);
        searcher.setOptions(options);
    }

    SearchAttributes getSearchAttributes() {
        return options.getSearchAttributes();
    }

    void setSearchOptions(String optionString) {
        searcher.setSearchOptions(optionString);
    }

    MolSearchOptions getSearchOptions() {
        return searcher.getSearchOptions();
    }

    MolSearch[] getReactantSearchers() {
        return searcher.getSearchers();
    }

    /**
     * Acts only when the mode really changes. Transform mode also excludes overlapping hits and
     * switches the searcher's double bond stereo matching mode to 1 (0 when off).
     */
    void setTransform(boolean transform) {
        if (options.isTransform() != transform) {
            options.setTransform(transform);
            options.setExcludeOverlappingHits(transform);
            int mode = transform ? 1 : 0;
            searcher.setDoubleBondStereoMatchingMode(mode);
        }
    }

    void setChangedAtomSet(HashSet<MolAtom> changedAtomSet) {
        this.changedAtomSet = changedAtomSet;
    }

    void setDuplicateFiltering(int duplicateFilteringMethod) {
        options.setDuplicateFilteringMethod(duplicateFilteringMethod);
    }

    public void setOptions(ReactorOptions options) {
        this.options = options;
        searcher.setOptions(options);
    }

    /**
     * Drops the collected product sets and both duplicate filters, so the next react() call starts
     * enumeration afresh from the searcher.
     */
    void restart() {
        searcher.restart();
        productsets = null;
        transformedProductSet = null;
        hitDataArrayFilterSet = null;
        psFilter = null;
    }

    /**
     * In reverse mode the searcher matches the reaction's product side, so the roles of the two
     * counts swap.
     */
    int getReactantCount() {
        return searcher.isReverse() ? reaction.getProductCount() : reaction.getReactantCount();
    }

    int getProductCount() {
        return searcher.isReverse() ? reaction.getReactantCount() : reaction.getProductCount();
    }

    void setReactant(Molecule reactant) throws ReactionException {
        setReactants(new Molecule[]{reactant});
    }

    /**
     * Order matters: the searcher gets the new targets, restart() clears the old results, and only
     * then is the ID prefix built from the new reactants and the counter reset.
     */
    public void setReactants(Molecule[] reactants) throws ReactionException {
        this.reactants  = reactants;
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Reactants: " +
                    ReactionUtil.toFormat(reactants, new String[]{"smiles", "cxsmiles", "mrv"}));
        }
        absStereo = isAbsStereo(reactants);
        searcher.setTargets(reactants);
        restart();
        baseProductID = getBaseProductID();
        globalProductIndex = 0;
    }


    Molecule[] getCurrentReactants() {
        return currentReactants;
    }

    /**
     * Builds "reactionID(id1, id2, ...)" from each reactant's ID property. Example: reaction ID
     * R1, and two reactants where only the first has the property, with value A, give "R1(A, 2)".
     * In reverse mode this becomes "R1_(A, 2)". A missing value falls back to the 1-based reactant
     * position.
     */
    private String getBaseProductID() {
        if (options.getReactantIDProps() == null && options.getProductIDProps() == null) {
            return null;
        }
        String rid = reaction.getID();
        if (rid == null && options.getReactionIDProp() != null) {
            rid = reaction.rxn.getProperty(options.getReactionIDProp());
        }
        if (rid == null) {
            return null;
        }
        String[] props = null;
        if (searcher.isReverse()) {
            rid = rid+"_";
        }
        // Reactant ID property names are preferred; the product names are used only when no
        // reactant names are set.
        props = options.getReactantIDProps() != null ? options.getReactantIDProps() : options.getProductIDProps();
        StringBuffer sb = new StringBuffer();
        sb.append(rid + "(");
        for(int i = 0; i< reactants.length; i++) {
            // When there are fewer property names than reactants, the last name is reused for the
            // remaining reactants.
            String cidprop = i < props.length ? props[i] : props[props.length-1];
            String cid = reactants[i].getProperty(cidprop);
            if(cid == null) {
                cid = "" + (i+1);
            }
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(cid);
        }
        sb.append(")");
        return new String(sb);
    }

    /**
     * Pre-increments the counter, so after setReactants the first product gets ":1", for example
     * "R1(A, 2):1".
     */
    private String getNextID() {
        return baseProductID+":"+(++globalProductIndex);
    }

    private String[] getProductIDProperyNames() {
        return options.getProductIDProps() != null ? options.getProductIDProps() : options.getReactantIDProps();
    }

    /**
     * Returns null when no further products exist. Transform mode runs through every hit and
     * returns a single final set without an ID; in the other modes each returned set gets the next
     * product ID.
     */
    public Molecule[] react() throws ReactionException {
        if (options.isTransform()) {
            ProductSet ps = reactTransform();
            return ps == null ? null : ps.getResultAsMoleculeArray();
        }
        ProductSet ps = null;
        if (options.isSingle()) {
            ps = reactSingle();
        } else if (isSelectivityBasedOrdering()) {
            ps = reactSelectivityBased();
        } else {
            ps = reactBase();
        }
        if (ps != null) {
            ps.setID(getProductIDProperyNames(), options.getProductIndexes(), getNextID());
            return ps.getResultAsMoleculeArray();
        }

        return null;
    }

    private ProductSet reactBase() throws ReactionException {
        if (options.getDuplicateFilteringMethod() == NO_DUPLICATE_FILTERING) {
            return reactOne();
        } else {
            return reactOneDuplicateFiltered();
        }
    }

    /**
     * Used only when filtering is requested
     *
     * @return the next product set that is not a duplicate, or null if there are no more
     * @throws ReactionException when something goes wrong
     */
    private ProductSet reactOneDuplicateFiltered() throws ReactionException {
        // Each duplicate recurses once more, until a set not yet seen is found or the searcher
        // runs out of hits.
        if (psFilter == null) {
            psFilter = new LinkedHashSet<ProductSet>();
        }
        ProductSet ps = reactOne();
        if (ps == null) {
            return null;
        }
        if (psFilter.add(ps)) {
            return ps;
        } else {
            return reactOneDuplicateFiltered();
        }
    }

    private ProductSet reactOne() throws ReactionException {
        ProductSet ps = null;
        // reactHit returns null for repeated hits and for rejected reactivity rules, so the loop
        // keeps searching until it gets a product set or the searcher has no further hit.
        while (ps == null) {
            try {
                if (!searcher.find()) {
                    return null;
                }
            } catch (SearchException ex) {
                throw new ReactionException(ex);
            }
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Match found. Processing reaction...");
            }
            ps = reactHit();
        }
        if (options.isRemoveDuplicateProductReferences() && ps != null) {
            ps.removeDuplicateProductReferences();
        }
        return ps;
    }

    private ProductSet reactTransform() throws ReactionException {
        // The transformation edits the single reactant in place, so more than one reactant cannot
        // be handled in this mode.
        if (reactants.length != 1) {
            throw new ReactionException("Multiple reactants in transform mode.");
        }
        ProductSet ps = null;
        // Each hit edits the same molecule further, so the last product set holds the effect of
        // all the hits together.
        while ((ps = reactOne()) != null) {
            transformedProductSet = ps;
        }
        return transformedProductSet;
    }

    /**
     * Collects the product sets by fillProductSetsInSelectivityOrder() and returns
     * the only one, or null if there is not exactly one.
     */
    private ProductSet reactSingle() throws ReactionException {
        productsets = fillProductSetsInSelectivityOrder();
        return productsets.size() == 1 ? productsets.get(0) : null;
    }

    private boolean isSelectivityBasedOrdering() {
        // Bit 2 of the ignore-rules mask turns the selectivity rule off; bit 1 does the same for
        // the reactivity rule (in reactHit) and bit 4 for the tolerance filter.
        return reaction.sjep != null && (options.getIgnoreRules() & 2) == 0;
    }

    private ProductSet reactSelectivityBased() throws ReactionException {
        ProductSet ps = null;
        // The full ranked list is built on the first call only; later calls take from it until
        // restart() or setReactants discards it.
        if (productsets == null) {
            productsets = fillProductSetsInSelectivityOrder();
        }
        if (productsets.isEmpty()) {
            return null;
        }
        // Takes the element that sorts last, so the sets come out from the end of the sorted order
        // backwards.
        ps = productsets.remove(productsets.size()-1);
        return ps;
    }

    private ArrayList<ProductSet> fillProductSetsInSelectivityOrder() throws ReactionException {
        productsets = new ArrayList<ProductSet>();
        ProductSet ps = null;
        while ((ps = reactOne()) != null) {
            productsets.add(ps);
        }
        // filter needs ascending order so that the last element can serve as its starting
        // reference.
        Collections.sort(productsets);
        if ((options.getIgnoreRules() & 4) == 0) {
            filter(productsets, reaction.tolerances);
        }
        if (options.getDuplicateFilteringMethod() != NO_DUPLICATE_FILTERING) {
            removeDuplicates(productsets);
        }
        // Reversing before a second stable sort puts equal elements in reverse order of discovery.
        // Because reactSelectivityBased takes from the end, the tied set found first comes out
        // first: a, b, c found in that order and equal become c, b, a, and a is returned first.
        Collections.reverse(productsets);

        Collections.sort(productsets);

        return productsets;
    }

    private ProductSet reactHit() throws ReactionException {
        // Hits whose hit data equal those of an earlier hit give the same products and are
        // skipped. Transform mode is exempt because every hit there edits the same molecule.
        // initHitDataArrayFilter only creates the set lazily and returns true.
        if (!options.isTransform() && initHitDataArrayFilter() && !hitDataArrayFilterSet.add(Arrays.asList(searcher.getHitData()))) {
            return null;
        }
        ChemJEP rjep = (options.getIgnoreRules() & 1) == 0 ? reaction.rjep : null;
        ChemJEP sjep = (options.getIgnoreRules() & 2) == 0 ? reaction.sjep : null;
        // The rules and mapped output read reactant atoms by map number, so matched implicit
        // hydrogens must exist as explicit atoms in the reactant copy.
        boolean addMappedH = options.isMapResult() || rjep != null || sjep != null;
        // The clone keeps the added hydrogens out of the caller's molecules; without mapping or
        // rules the reactants are only read.
        Molecule[] rmols = addMappedH ? ReactionUtil.cloneMoleculeArray(reactants) : reactants;
        initTemporaryHydrogenStorage();
        map2ratom = getSearchData(searcher.getHitData(), rmols, addMappedH ? hlist : null, addMappedH);
        currentReactants = rmols;
        // Transform mode edits the caller's reactants directly; otherwise a second clone becomes
        // the product working copy.
        Molecule[] mols = options.isTransform() ? reactants : ReactionUtil.cloneMoleculeArray(reactants);
        setEnhancedStereo(mols); //  before setAtomMaps(mols) is called
        // hlist is never null at this point, so this call also makes matched hydrogen-sensitive
        // atoms' hydrogens explicit and maps product-only map numbers to template atoms.
        map2patom = getSearchData(searcher.getHitData(), mols, hlist, addMappedH);
        setAtomMaps(mols);
        Molecule[] unmappedFrags = null;
        Molecule mol = null;
        if (options.isTransform()) {
            mol = mols[0];
        } else {
            mol = new Molecule();
            mol.setDim(0);
            // Fragments with no mapped atom are not touched by the reaction; they are kept per
            // reactant index and fused back onto that reactant's product after fragmentation.
            for (int i = 0; i < mols.length; i++) {
                if (mols[i].getFragCount() > 1) {
                    Molecule[] frags = mols[i].convertToFrags();
                    for (int j = 0; j < frags.length; j++) {
                        for (int k = frags[j].getAtomCount()-1; k >= 0; k--) {
                            if (frags[j].getAtom(k).getAtomMap() != 0) {
                                mol.fuse(frags[j]);
                                frags[j] = null;
                                break;
                            }
                        }
                        if (frags[j] != null) {
                            if (unmappedFrags == null) {
                                unmappedFrags = new Molecule[mols.length];
                            }
                            if (unmappedFrags[i] == null) {
                                unmappedFrags[i] = frags[j];
                            } else {
                                unmappedFrags[i].fuse(frags[j]);
                            }
                        }
                    }
                } else {
                    mol.fuse(mols[i]);
                }
            }
        }
        fillRLigandSets(mol); // before transformAtoms(mol) is called
        // always before fillRCisTransSets()
        if (!options.isTransform()) {
            fillRCisTransSets(mol); // before transformAtoms(mol) is called
        }
        // Aromatizes first so that aromatic reactant bonds are seen as aromatic when
        // transformBonds compares bond types; transformBonds dearomatizes at its end when needed.
        if (isAromaticBondChanging()) {
            mol.aromatize();
        }
        // The order is fixed: atoms must exist before bonds connect them, properties and the
        // stashed hydrogen counts are set after the bonds, and stereo is rebuilt last from the
        // snapshots taken above.
        transformAtoms(mol);
        boolean rearomatize = transformBonds(mol);
        transformAtomProperties(mol);
        setParities(mol);
        setCisTrans(mol);
        mol.valenceCheck();
        Molecule[] products = options.isTransform() ? new Molecule[] {mol} : fragment(mol);
        if (unmappedFrags != null) {
            // index2map gives the map number that identifies each reactant, and the product
            // holding that map's atom receives the reactant's unmapped fragments.
            int[] index2map = searcher.isReverse() ? reaction.pindex2map : reaction.rindex2map;
            for (int i = 0; i < unmappedFrags.length; i++) {
                if (unmappedFrags[i] != null) {
                    MolAtom atom = map2patom[index2map[i]];
                    if (atom != null) {
                        atom.getParent().fuse(unmappedFrags[i]);
                    }
                }
            }
        }
        if (absStereo) {
            for (int i = 0; i < products.length; i++) {
                products[i].setAbsStereo(ReactionUtil.isAbsoluteStereoRelevant(products[i]));
            }
        }
        // transformBonds reports a change to or from aromatic bonds; those products are aromatized
        // again.
        if (rearomatize) {
            for (int i = 0; i < products.length; i++) {
                products[i].aromatize();
            }
        }
        // The context is built only when a rule will be evaluated, and it exposes the reactant and
        // product atoms by map number.
        if (rjep != null || sjep != null) {
            setContext(reactants, products);
        }
        try {
            // A false reactivity rule drops this hit; clear() still resets the per-hit state so
            // the next hit starts clean.
            if (rjep != null && !rjep.evaluate_boolean(context)) {
                clear();
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Reactivity rule is not fulfilled.");
                }
                return null;
            }
        } catch (ParseException ex) {
            clear();
            throw new ReactionException("An error occured while evaluating reactivity rule.", ex);
        }
        double[] measures = null;
        if (sjep != null) {
            try {
                measures = sjep.evaluate_doubles(context);
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Selectivity values: " + Arrays.toString(measures));
                }
            } catch (ParseException ex) {
                clear();
                throw new ReactionException("An error occured while evaluating selectivity rule.", ex);
            }
        }
        // Without mapped output, the map numbers stamped by setAtomMaps are removed and the
        // reactants' original map numbers are put back.
        if (!options.isMapResult()) {
           restoreAtomMaps();
        }
        removeNewHydrogens();
        for (int i = 0; i < products.length; i++) {
            products[i].valenceCheck();
        }
        clear();
        // Keeps only the requested products, in the requested order; for example indexes {1, 0}
        // return the second product and then the first.
        if (products != null && options.getProductIndexes() != null) {
            Molecule[] result = new Molecule[options.getProductIndexes().length];
            for (int i = 0; i < options.getProductIndexes().length; i++) {
                result[i] = products[options.getProductIndexes()[i]];
            }
            products = result;
        }
        // clears the double bond stereo flags of single bonds and fixes cis bonds in small rings
        for (int i = 0; i < products.length; i++) {
            removeDoubleBondStereoFlagsFromSingleBonds(products[i]);
            SmilesImport.fixCisInSmallRings(products[i]);
        }
        // Result type 0 gives products only and type 1 also includes the reactants used for the
        // hit; any other type gives null.
        if (products != null) {
            if (options.getResultType() == 0) {
                return ProductSet.createProductSet(products, measures, options.getDuplicateFilteringMethod());
            } else if (options.getResultType() == 1) {
                return ProductSet.createProductSet(currentReactants, products, measures, options.getDuplicateFilteringMethod());
            }
        }
        return null;
    }

    /**
     * Used by the filtering in <code>reactHit</code>
     */
    private boolean initHitDataArrayFilter() {
        // Creates the set lazily and always returns true, so reactHit's condition depends only on
        // the transform flag and on whether the add succeeds.
        if (hitDataArrayFilterSet == null) {
            hitDataArrayFilterSet = new HashSet<List<HitData>>();
        }
        return true;
    }

    /**
     * clear() sets both lists to null after each hit, so every hit starts with new lists.
     */
    private void initTemporaryHydrogenStorage() {
        if (hlist == null) {
            hlist = new ArrayList<MolAtom>();
        }
        if (hcuts == null) {
            hcuts = new ArrayList<MolAtom>();
        }
    }

    private static void removeDoubleBondStereoFlagsFromSingleBonds(MoleculeGraph mol) {
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond bond = mol.getBond(i);
            if (bond.getType() == MolBond.SINGLE) {
                // Clears the same 0x1c0 bits that setCisTrans writes (192 and 256), because double
                // bond stereo has no meaning on a bond that is now single.
                bond.setFlags(bond.getFlags() & ~0x1c0);
            }
        }
    }


    private MolAtom[] getSearchData(HitData[] hd, Molecule[] mols, ArrayList<MolAtom> hlist, boolean addMappedH) throws ReactionException {
        // Indexed by map number, with 1024 slots; map numbers from the hits and templates must
        // stay below that.
        MolAtom[] map2atom = new MolAtom[1024];
        for (int i = 0; i < hd.length; i++) {
            for (int j = 0; j < hd[i].size(); j++) {
                int m = hd[i].getMap(j);
                int a = hd[i].getAtomIndex(j);
                if (a >= 0) {
                    assignMap(m, mols[i].getAtom(a), map2atom);
                } else if (addMappedH || hlist!= null) {
                    // A negative atom index stands for a matched implicit hydrogen on atom -a, and
                    // Integer.MIN_VALUE stands for atom 0, since -0 cannot be told apart from 0.
                    // Example: a = -3 adds an explicit H bonded to atom 3 and lowers atom 3's
                    // implicit count by one.
                    int index = a == Integer.MIN_VALUE ? 0 : -a;
                    if (index < mols[i].getAtomCount()) {
                        MolAtom atom = mols[i].getAtom(index);
                        int hcount = atom.getImplicitHcount();
                        MolAtom h = new MolAtom(1);
                        MolBond b = new MolBond(atom, h);
                        mols[i].add(h);
                        mols[i].add(b);
                        if (hlist != null) {
                            hlist.add(h);
                        }
                        assignMap(m, h, map2atom);
                        atom.setImplicitHcount(hcount-1);
                    }
                }
            }
        }
        // Template atoms on the product side (the reactant side in reverse mode) lose their map
        // number and query properties. A map that no hit filled points to the template atom
        // itself, as an atom the reaction introduces; in transform mode it is also excluded from
        // further searching.
        if (hlist != null) {
            boolean reverse = searcher.isReverse();
            int n = reverse ? reaction.getReactantAtomCount() : reaction.getProductAtomCount();
            for (int j = 0; j < n; j++) {
                MolAtom atom = reverse ? reaction.getReactantAtom(j) : reaction.getProductAtom(j);
                int m = atom.getAtomMap();
                atom.setAtomMap(0);
                atom.clearQProps();
                if (map2atom[m] == null) {
                    map2atom[m] = atom;
                    if (options.isTransform()) {
                        for (int i = 0; i < hd.length; i++) {
                            searcher.exclude(i, map2atom[m]);
                        }
                    }
                }
            }
            // Matched atoms whose atomic number ReactionUtil.isHProblematicAtno reports get all
            // implicit hydrogens made explicit and recorded in hlist, so that later bond and atom
            // edits work on explicit atoms.
            for (int i = 0; i < hd.length; i++) {
                for (int j = 0; j < hd[i].size(); j++) {
                    int a = hd[i].getAtomIndex(j);
                    if (a >= 0) {
                        MolAtom atom = mols[i].getAtom(a);
                        if (ReactionUtil.isHProblematicAtno(atom.getAtno())) {
                            for (int k = atom.getImplicitHcount()-1; k >= 0; k--) {
                                MolAtom h = new MolAtom(1);
                                MolBond b = new MolBond(atom, h);
                                mols[i].add(h);
                                mols[i].add(b);
                                hlist.add(h);
                            }
                            atom.setImplicitHcount(0);
                        }
                    }
                }
            }
        }
        return map2atom;
    }

    /**
     * Rejects reactions whose product side repeats a map number. When the slot is already taken,
     * the number follows reaction.map2map until it reaches a free slot: if slot 5 is filled and
     * map2map[5] is 7, the atom goes to slot 7.
     */
    private void assignMap(int m, MolAtom atom, MolAtom[] map2atom) throws ReactionException {
        if (ReactionUtil.hasIdenticalMapsOnProductSide(reaction.rxn)) {
            throw new ReactionException("Unsupported mapping style: " +
                    ReactionUtil.toFormat(reaction.rxn, new String[]{"smarts", "cxsmarts", "mrv"}));
        }
        while (map2atom[m] != null) {
            m = reaction.map2map[m];
        }
        map2atom[m] = atom;
    }


    private void transformAtoms(Molecule mol) {
        boolean reverse = searcher.isReverse();
        int[] map2rindex = reverse ? reaction.map2pindex : reaction.map2rindex;
        int[] map2pindex = reverse ? reaction.map2rindex : reaction.map2pindex;
        stgrpMap.clear(); //  prepare for transformStereoGroupNumber
        initTemporaryHydrogenStorage();
        // Each map number falls into one case. Present only on the reactant side, the atom is
        // deleted. Present only on the product side, the template atom is added. Present on both
        // sides but missing from the molecule, the atom is added.
        for (int i = 1; i < map2patom.length; i++) {
            if (map2patom[i] == null) {
                continue;
            }
            if (map2pindex[i] == -1 && map2rindex[i] != -1) {
                int hcount = -1;
                MolAtom ligand = null;
                // When a single-bonded hydrogen is deleted from a hydrogen-sensitive atom, that
                // atom's implicit count is remembered. If the removal raises it by exactly one,
                // the atom goes into hcuts so that the extra hydrogen is taken back later.
                if (map2patom[i].getAtno() == 1 && map2patom[i].getBondCount() == 1) {
                    ligand = map2patom[i].getLigand(0);
                    if (ReactionUtil.isHProblematicAtno(ligand.getAtno())) {
                        hcount = ligand.getImplicitHcount();
                    }
                }
                for (int j = 0; j < map2patom[i].getBondCount(); j++) {
                    ligand = map2patom[i].getLigand(j);
                    if (ligand.getCharge() != 0) {
                        ligand.setFlags(0, 65536);
                    }
                }
                mol.removeAtom(map2patom[i]);
                if (hcount != -1 && ligand.getImplicitHcount() == hcount + 1) {
                    hcuts.add(ligand);
                }
                map2patom[i] = null;
            } else if (map2pindex[i] != -1 && map2rindex[i] == -1) {
                // Stashes the template atom's implicit hydrogen count before later bond edits
                // change it; transformAtomProperties restores it.
                map2patom[i].setQProp(HCOUNT, map2patom[i].getImplicitHcount());
                mol.add(map2patom[i]);
                int stgrpType = map2patom[i].getStereoGroupType();
                // Only stereo group types 2 and 3 carry group numbers, so only these are
                // renumbered, to avoid clashing with groups already in the molecule.
                if (stgrpType == 3 || stgrpType == 2) {
                    int stgrpNumber = map2patom[i].getStereoGroupNumber();
                    stgrpNumber = transformStereoGroupNumber(mol, stgrpType, stgrpNumber);
                    map2patom[i].setStereoGroupNumber(stgrpNumber);
                }
                if (changedAtomSet != null) {
                    changedAtomSet.add(map2patom[i]);
                }
            } else if (mol.indexOf(map2patom[i]) == -1) {
                mol.add(map2patom[i]);
                if (changedAtomSet != null) {
                    changedAtomSet.add(map2patom[i]);
                }
            }
        }
    }

    private void transformAtomProperties(Molecule mol) {
        stgrpMap.clear(); //  prepare for transformStereoGroupNumber
        ArrayList<MolAtom> atomprops =
                searcher.isReverse() ? reaction.getReactantAtomProps() : reaction.getProductAtomProps();
        // The property types list is read at the same index i as atomprops. Bits: 1 sets charge, 2
        // radical, 4 stereo group, 8 the hydrogen count from the "H" query property, 0x20 mass
        // number and 0x40 valence.
        for (int i = atomprops.size()-1; i >= 0; i--) {
            MolAtom atomprop = atomprops.get(i);
            int map = atomprop.getAtomMap();
            MolAtom atom = map2patom[map];
            if (atom != null) {
                int proptype = getReaction().getPropertyTypes().get(i);
                if ((proptype & 1) != 0) {
                    atom.setCharge(atomprop.getCharge());
                }
                if ((proptype & 2) != 0) {
                    atom.setRadical(atomprop.getRadical());
                }
                if ((proptype & 4) != 0) {
                    int stgrpType = atomprop.getStereoGroupType();
                    atom.setStereoGroupType(stgrpType);
                    if (stgrpType == 3 || stgrpType == 2) {
                        int stgrpNumber = atomprop.getStereoGroupNumber();
                        stgrpNumber = transformStereoGroupNumber(mol, stgrpType, stgrpNumber);
                        atom.setStereoGroupNumber(stgrpNumber);
                    }
                }
                if ((proptype & 8) != 0) {
                    int hcount = atomprop.getQPropAsInt("H");
                    if (hcount != -1) {
                        // Explicit hydrogens that could be made implicit are removed first, so the
                        // new implicit count is not added on top of them.
                        removeH(atom);
                        atom.setImplicitHcount(hcount);
                    }
                }
                if ((proptype & 0x20) != 0) {
                    atom.setMassno(atomprop.getMassno());
                }
                // The valence property is reset on every mapped atom and is set again only when
                // the template requests it.
                atom.setValenceProp(-1);
                if ((proptype & 0x40) != 0) {
                    atom.setValenceProp(atomprop.getValenceProp());
                }
            }
        }
        // Restores the hydrogen counts stashed under HCOUNT in transformAtoms and resets the
        // marker to -1, so a later hit does not apply it again.
        for (int i = 1; i < map2patom.length; i++) {
            MolAtom atom = map2patom[i];
            if (atom != null) {
                int hcount = atom.getQPropAsInt(HCOUNT);
                if (hcount != -1) {
                    atom.setImplicitHcount(hcount);
                    atom.setQProp(HCOUNT, -1);
                }
            }
        }
    }

    private void setEnhancedStereo(Molecule[] mols) {
        // Starts at the second reactant, so the first keeps its numbers. Each later reactant's
        // type 2 and 3 groups get numbers free of those in the earlier reactants, and stgrpMap,
        // emptied per reactant, keeps atoms of one group together.
        for (int i = 1; i < mols.length; i++) {
            stgrpMap.clear(); //  prepare for transformStereoGroupNumber
            for (int j = mols[i].getAtomCount()-1; j >= 0; j--) {
                MolAtom atom = mols[i].getAtom(j);
                int stgrpType = atom.getStereoGroupType();
                if (stgrpType == 3 || stgrpType == 2) {
                    int stgrpNumber = atom.getStereoGroupNumber();
                    int stgrpNumberMapped = -1;
                    stgrpNumberMapped = getMappedStereoGroup(stgrpType, stgrpNumber);
                    /*
                     * The same numbering as in transformStereoGroupNumber():
                     */
                    if (stgrpNumberMapped == -1) {
                        stgrpNumberMapped = getFreeStereoGroupNumber(mols, i, stgrpType, stgrpNumber);
                        stgrpMap.add(new int[] {stgrpType, stgrpNumber, stgrpNumberMapped});
                    }
                    atom.setStereoGroupNumber(stgrpNumberMapped);
                }
            }
        }
    }

    /**
     * Reuses the number already assigned to this (type, number) pair during the current pass;
     * otherwise it picks a free number in mol and records the pair.
     */
    private int transformStereoGroupNumber(Molecule mol, int stgrpType, int stgrpNumber) {
        int stgrpNumberMapped = -1;
        stgrpNumberMapped = getMappedStereoGroup(stgrpType, stgrpNumber);
        if (stgrpNumberMapped == -1) {
            stgrpNumberMapped = getFreeStereoGroupNumber(mol, stgrpType, stgrpNumber);
            stgrpMap.add(new int[] {stgrpType, stgrpNumber, stgrpNumberMapped});
        }
        return stgrpNumberMapped;
    }

    private int getMappedStereoGroup(int strgrpType, int stgrpNumber) {
        // Searches from newest to oldest and returns -1 when the pair has not yet been assigned.
        for (int j = stgrpMap.size()-1; j >= 0; j--) {
            int[] m = stgrpMap.get(j);
            if (m[0] == strgrpType && m[1] == stgrpNumber) {
                return m[2];
            }
        }
        return -1;
    }

    /**
     * With a one-element array and index 1, the scan covers only mol, and every atom of that type
     * counts as used, so the number is kept only when no atom of mol carries it.
     */
    private static int getFreeStereoGroupNumber(Molecule mol, int type, int number) {
        return getFreeStereoGroupNumber(new Molecule[]{mol}, 1, type, number);
    }

    /**
     * Collects the numbers of this type in mols[0..index]; numbers equal to number in mols[index]
     * itself are left out. If an earlier molecule uses number, the lowest gap is filled from its
     * top end: used {1,2,5} returns 4, and used {1,2,3} returns 4.
     */
    private static int getFreeStereoGroupNumber(Molecule[] mols, int index, int type, int number) {
        int max = Math.min(mols.length-1, index);
        IntVector used = null;
        boolean free = true;
        for (int i = 0; i <= max; i++) {
            Molecule mol = mols[i];
            for (int j = mol.getAtomCount()-1; j >= 0; j--) {
                MolAtom atom = mol.getAtom(j);
                if (atom.getStereoGroupType() == type) {
                    int n = atom.getStereoGroupNumber();
                    if (i != index && n == number) {
                        free = false;
                    }
                    if (i != index || n != number) {
                        if (used == null) {
                            used = new IntVector(10);
                        }
                        used.addElement(n);
                    }
                }
            }
        }
        if (free) {
            return number;
        }
        int p = 0;
        used.sort();
        for (int k = 0, size = used.size(); k < size; k++) {
            int m = used.elementAt(k);
            if (m-p > 1) {
                return m-1;
            }
            p = m;
        }
        return p+1;
    }

    /**
     * True when any template bond is aromatic on the side being matched and not aromatic on the
     * side being produced, taking reverse mode into account.
     */
    private boolean isAromaticBondChanging() {
        boolean reverse = searcher.isReverse();
        for (int i = 0; i < reaction.bcount; i++) {
            int rbondtype = reverse ? reaction.pbondtypes[i] : reaction.rbondtypes[i];
            int pbondtype = reverse ? reaction.rbondtypes[i] : reaction.pbondtypes[i];
            if (rbondtype == MolBond.AROMATIC && pbondtype != MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    private boolean transformBonds(Molecule mol) throws ReactionException {
        boolean reverse = searcher.isReverse();
        boolean rearomatize = false;
        boolean regenSgroups = false;
        initTemporaryHydrogenStorage();
        // Each template bond is given by its start and end map numbers, and a product bond type of
        // -1 means no bond on the product side.
        for (int i = 0; i < reaction.bcount; i++) {
            final int smap = reaction.smaps[i];
            final int emap = reaction.emaps[i];
            final int pbondtype = reverse ? reaction.rbondtypes[i] : reaction.pbondtypes[i];
            MolAtom atom1 = map2patom[smap];
            MolAtom atom2 = map2patom[emap];
            if (atom1 == null && atom2 == null) {
                continue;
            }
            // When only one end is present, any Sgroup containing it is ungrouped; when both are
            // present, only an Sgroup containing both is ungrouped.
            if (atom1 != null && atom2 == null) {
                Sgroup sgroup1 = null;
                if ((sgroup1 = mol.findSgroupContaining(atom1)) != null) {
                    mol.ungroupSgroup(sgroup1);
                }
            } else if (atom1 == null && atom2 != null) {
                Sgroup sgroup2 = null;
                if ((sgroup2 = mol.findSgroupContaining(atom2)) != null) {
                    mol.ungroupSgroup(sgroup2);
                }
            } else {
                Sgroup sgroup1 = null;
                if ((sgroup1 = mol.findSgroupContaining(atom1)) != null && sgroup1.hasAtom(atom2)) {
                    mol.ungroupSgroup(sgroup1);
                }
                Sgroup sgroup2 = null;
                if ((sgroup2 = mol.findSgroupContaining(atom2)) != null && sgroup2.hasAtom(atom1)) {
                    mol.ungroupSgroup(sgroup2);
                }
                MolBond bond = atom1.getBondTo(atom2);
                // A bond created between two existing atoms marks both as changed for the caller.
                if (bond == null && pbondtype != -1 && changedAtomSet != null) {
                    changedAtomSet.add(atom1);
                    changedAtomSet.add(atom2);
                }
                // Changes the type only when the product type does not already match. Bond changes
                // involving aromatic bonds can alter implicit hydrogen counts, so those counts are
                // recorded before the change, and a rise of one after valenceCheck puts the atom
                // into hcuts.
                if (bond != null && pbondtype != -1 && !Search.areMatchingBondTypes(pbondtype, bond.getType())) {
                    int hcount1 = -1;
                    int hcount2 = -1;
                    if (bond.getType() == MolBond.AROMATIC || pbondtype == MolBond.AROMATIC) {
                        if (ReactionUtil.isHProblematicAtno(atom1.getAtno())) {
                            hcount1 = atom1.getImplicitHcount();
                        }
                        if (ReactionUtil.isHProblematicAtno(atom2.getAtno())) {
                            hcount2 = atom2.getImplicitHcount();
                        }
                        rearomatize = true;
                    }
                    // Clears the type bits (0xf) and the 0x3f0 bits before writing the new type,
                    // which also clears the stereo bits written by setCisTrans.
                    bond.setFlags((bond.getFlags() & ~0xf)
                            & ~0x3f0 | pbondtype);
                    if (hcount1 != -1 || hcount2 != -1) {
                        atom1.valenceCheck();
                        atom2.valenceCheck();
                        if (hcount1 != -1 && atom1.getImplicitHcount() == hcount1 + 1) {
                            hcuts.add(atom1);
                        }
                        if (hcount2 != -1 && atom2.getImplicitHcount() == hcount2 + 1) {
                            hcuts.add(atom2);
                        }
                    }
                    atom1.setValenceProp(-1);
                    atom2.setValenceProp(-1);
                } else if (bond != null && pbondtype == -1) {
                    int hcount1 = -1;
                    int hcount2 = -1;
                    if (pbondtype == -1) {
                        if (ReactionUtil.isHProblematicAtno(atom1.getAtno()) &&
                                atom2.getAtno() == 1) {
                            hcount1 = atom1.getImplicitHcount();
                        } else if (ReactionUtil.isHProblematicAtno(atom2.getAtno()) &&
                                atom1.getAtno() == 1) {
                            hcount2 = atom2.getImplicitHcount();
                        }
                    }
                    if (bond.getType() == MolBond.AROMATIC) {
                        rearomatize = true;
                    }
                    mol.removeBond(bond);
                    if (hcount1 != -1 && atom1.getImplicitHcount() == hcount1 + 1) {
                        hcuts.add(atom1);
                    }
                    if (hcount2 != -1 && atom2.getImplicitHcount() == hcount2 + 1) {
                        hcuts.add(atom2);
                    }
                    bond = null;
                } else if (bond == null && pbondtype != -1) {
                    // atomic number 135 marks an Sgroup atom
                    if (atom1.getAtno() != 135 && atom2.getAtno() != 135)
                        bond = new MolBond(atom1, atom2);
                    else if (atom1.getAtno() == 135 && atom2.getAtno() != 135) {
                        // A bond to an Sgroup atom is made to the Sgroup's attachment atom chosen
                        // by the reaction, and the Sgroup display is then rebuilt.
                        int attachmentPointIndex = getReaction().getSgroupAtomAttachmentPointIndex(smap, emap, reverse);
                        bond = new MolBond(((SgroupAtom) atom1).getSgroup().getAttachAtoms()[attachmentPointIndex], atom2);
                        regenSgroups = true;
                    } else if (atom1.getAtno() != 135 && atom2.getAtno() == 135) {
                        int attachmentPointIndex = getReaction().getSgroupAtomAttachmentPointIndex(emap, smap, reverse);
                        bond = new MolBond(atom1, ((SgroupAtom) atom2).getSgroup().getAttachAtoms()[attachmentPointIndex]);
                        regenSgroups = true;
                    } else if (atom1.getAtno() == 135 && atom2.getAtno() == 135) {
                        int attachmentPointIndex1 = getReaction().getSgroupAtomAttachmentPointIndex(smap, emap, reverse);
                        int attachmentPointIndex2 = getReaction().getSgroupAtomAttachmentPointIndex(emap, smap, reverse);
                        bond = new MolBond(((SgroupAtom) atom1).getSgroup().getAttachAtoms()[attachmentPointIndex1],
                                                ((SgroupAtom)atom2).getSgroup().getAttachAtoms()[attachmentPointIndex2]);
                        regenSgroups = true;
                    }
                    bond.setType(pbondtype);
                    mol.add(bond);
                    atom1.setValenceProp(-1);
                    atom2.setValenceProp(-1);
                    if (pbondtype == MolBond.AROMATIC) {
                        rearomatize = true;
                    }
                }
                // A query bond copied into the product would leave a query feature in a real
                // molecule, so the hit is aborted and the per-hit state is cleared.
                if (bond != null && bond.isQuery()) {
                    clear();
                    throw new ReactionException("Query bond should not be added to target - correct reaction: "
                            + ReactionUtil.toFormat(reaction.rxn, new String[]{"smarts", "cxsmarts", "mrv"}));
                }
            }
        }
        if (regenSgroups) {
            regenSgroups(mol);
        }
        // The molecule was aromatized before the edits when needed; dearomatizing here gives valid
        // bond orders. The returned flag tells reactHit to aromatize the products again.
        if (rearomatize) {
            mol.dearomatize();
        }
        return rearomatize;
    }

    private static void regenSgroups(Molecule mol) {
        // Toggling the contracted state off and back on rebuilds the contracted Sgroup view after
        // attachment bonds changed; molecules that are not contracted are left alone.
        if (mol.isGUIContracted()) {
            mol.setGUIContracted(false);
            mol.setGUIContracted(true);
        }
    }

    private void setAtomMaps(Molecule[] mols) {
        // For mapped output, old map numbers in the reactant copy are cleared so that only the
        // numbers written below appear there.
        if (options.isMapResult()) {
            for (int i = 0; i < currentReactants.length; i++) {
                Molecule mol = currentReactants[i];
                for (int j = mol.getAtomCount()-1; j >= 0; j--) {
                    mol.getAtom(j).setAtomMap(0);
                }
            }
        }
        if (origmapped == null) {
            origmapped = new ArrayList<MolAtom>();
        }
        int t = 0;
        for (int i = 0; i < mols.length; i++) {
            Molecule mol = mols[i];
            for (int j = mol.getAtomCount()-1; j >= 0; j--) {
                MolAtom atom = mol.getAtom(j);
                int map = atom.getAtomMap();
                if (map != 0) {
                    // Original map numbers are saved only when the result will not be mapped,
                    // because only then does restoreAtomMaps put them back.
                    if (!options.isMapResult()) {
                        origmapped.add(atom);
                        if (t == origmaps.length) {
                            int[] p = new int[t+t];
                            System.arraycopy(origmaps, 0, p, 0, origmaps.length);
                            origmaps = p;
                        }
                        origmaps[t++] = atom.getAtomMap();
                    }
                    atom.setAtomMap(0);
                }
            }
        }
        // Stamps each map number onto its matched product atom, and also onto its reactant atom
        // for mapped output; these numbers are what fragment() and transformBonds follow
        // afterwards.
        for (int map = 1; map < 1024; map++) {
            if (options.isMapResult()) {
                MolAtom ratom = map2ratom[map];
                if (ratom != null) {
                    ratom.setAtomMap(map);
                }
            }
            MolAtom patom = map2patom[map];
            if (patom != null) {
                patom.setAtomMap(map);
            }
        }
    }

    private void restoreAtomMaps() {
        // Clears the stamped numbers first, so atoms that had an original map number get it back
        // and do not keep a stamped one.
        for (int map = 1; map < 1024; map++) {
            MolAtom atom = map2patom[map];
            if (atom != null) {
                atom.setAtomMap(0);
            }
        }
        if (origmapped != null) {
            for (int i = origmapped.size()-1; i >= 0; i--) {
                MolAtom atom = origmapped.get(i);
                atom.setAtomMap(origmaps[i]);
            }
        }
    }

    private void removeNewHydrogens() {
        if (hcuts != null) {
            // Takes back the hydrogen added to the implicit count of each atom recorded in hcuts,
            // never going below zero.
            for (int i = hcuts.size()-1; i >= 0; i--) {
                MolAtom a = hcuts.get(i);
                int hcount = a.getImplicitHcount()-1;
                if (hcount >= 0) {
                    a.setImplicitHcount(hcount);
                }
            }
        }
        if (hlist != null) {
            for (int i = hlist.size()-1; i >= 0; i--) {
                MolAtom h = hlist.get(i);
                int c = h.getBondCount();
                // Removes an added hydrogen when it is still bonded to a non-hydrogen, or is
                // isolated in transform mode; a hydrogen bonded to another hydrogen stays. Mapped
                // ones survive in mapped output, as do isotope-labelled ones.
                if ((c == 0 && options.isTransform()) || (c > 0 && h.getLigand(0).getAtno() != 1)) {
                    int map = h.getAtomMap();
                    if ((!options.isMapResult() || map == 0) && h.getMassno() == 0 && h.getParent() != null) {
                        h.getParent().removeAtom(h);
                    }
                    if (map != 0) {
                        map2patom[map] = null;
                    }
                }
            }
        }
        // Map numbers with no reactant atom are atoms the reaction introduced; those that are
        // implicitizable hydrogens are removed under the same bonding rules as above.
        for (int map = 1; map < 1024; map++) {
            if (map2ratom[map] == null) {
                MolAtom atom = map2patom[map];
                if (atom != null && atom.isImplicitizableH(0)) {
                    int c = atom.getBondCount();
                    if ((c == 0 && options.isTransform()) || (c > 0 && atom.getLigand(0).getAtno() != 1)) {
                        if (!options.isMapResult() && atom.getParent() != null) {
                            atom.getParent().removeAtom(atom);
                        }
                        map2patom[map] = null;
                    }
                }
            }
        }
    }

    /**
     * Ends a hit: clears the rule context and both map arrays, the stereo snapshots and the
     * temporary hydrogen lists.
     */
    private void clear() {
        clearContext();
        rligandsets.clear();
        rcistranssets.clear();
        origmapped = null;
        hlist = null;
        hcuts = null;
    }

    private void setContext(Molecule[] rmols, Molecule[] pmols) {
        if (context == null) {
            context = new ReactionContext();
        }
        // In reverse mode the searcher matched the reaction's product side, so the arrays are
        // swapped and the rules still see the reaction's own reactant and product orientation.
        if (searcher.isReverse()) {
            context.setReactants(pmols);
            context.setProducts(rmols);
            context.setReactantAtomsByMap(map2patom);
            context.setProductAtomsByMap(map2ratom);
        } else {
            context.setReactants(rmols);
            context.setProducts(pmols);
            context.setReactantAtomsByMap(map2ratom);
            context.setProductAtomsByMap(map2patom);
        }
    }

    private void clearContext() {
        if (context != null) {
            context.clear();
        }
        // The map arrays are reused by index on the next hit, so stale atoms must not remain in
        // them.
        Arrays.fill(map2ratom, null);
        Arrays.fill(map2patom, null);
    }

    private Molecule[] fragment(Molecule mol) {
        Molecule[] frags = mol.convertToFrags();
        Molecule[] products = new Molecule[getProductCount()];
        boolean reverse = searcher.isReverse();
        int[] index2map = reverse ? reaction.rindex2map : reaction.pindex2map;
        // Product i is the fragment holding the atom of the map number that identifies product i;
        // that fragment is marked as taken.
        for (int i = 0; i < products.length; i++) {
            int map = index2map[i];
            MoleculeGraph frag = map2patom[map].getParent();
            products[i] = (Molecule)frag;
            for (int j = 0; j < frags.length; j++) {
                if (frag == frags[j]) {
                    frags[j] = null;
                    break;
                }
            }
        }
        int[] map2index = reverse ? reaction.map2rindex : reaction.map2pindex;
        // A leftover fragment is fused into the product whose index comes from its first mapped
        // atom, found by scanning from the last atom; fragments with no mapped atom are dropped.
        for (int i = 0; i < frags.length; i++) {
            Molecule frag = frags[i];
            if (frag != null) {
                int map = 0;
                for (int j = frag.getAtomCount()-1; j >= 0; j--) {
                    map = frag.getAtom(j).getAtomMap();
                    if (map != 0) {
                        int index = map2index[map];
                        products[index].fuse(frag);
                        break;
                    }
                }
            }
        }
        return products;
    }

    private void fillRLigandSets(Molecule mol) {
        final int count = mol.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = mol.getAtom(i);
            int map = atom.getAtomMap();
            int parity = mol.getParity(i);
            int stereo = map != 0 ? reaction.map2stereo[map] : 0;
            // Records atoms the template gives stereo to, and atoms with parity 1 or 2, when they
            // have at most four bonds; hydrogens are not stored as ligands.
            if (stereo != 0 || (parity == 1 || parity == 2)) {
                int lcount = atom.getBondCount();
                if (lcount <= 4) {
                    MolAtom[] ligands = new MolAtom[4];
                    int[] indices = new int[4];
                    Arrays.fill(indices, Integer.MAX_VALUE);
                    int k = 0;
                    for (int j = 0; j < lcount; j++) {
                        MolAtom ligand = atom.getLigand(j);
                        if (ligand.getAtno() != 1) {
                            ligands[k] = ligand;
                            indices[k] = mol.indexOf(ligand);
                            k++;
                        }
                    }
                    rligandsets.add(new LigandSet(atom, parity, ligands, indices));
                }
            }
        }
    }

    private void setParities(Molecule mol) throws ReactionException {
        final int count = mol.getAtomCount();
        int[] indices = new int[4];
        int[] parities = new int[count];
        boolean changed; // changed ligands from the reaction condition
        for (int i = 0; i < count; i++) {
            MolAtom atom = mol.getAtom(i);
            LigandSet ligandset = getLigandSet(atom);
            if (ligandset != null) {
                changed = fillLigandIndices(indices, ligandset, atom, mol);
                int map = atom.getAtomMap();
                // An unchanged ligand set keeps its configuration (stereo 2); a changed one gets
                // stereo 0 and so parity value 3. A stereo value from the template takes
                // precedence over both.
                int stereo = changed ? 0 : 2;
                if (map != 0 && reaction.map2stereo[map] != 0) {
                    stereo = reaction.map2stereo[map];
                }
                if (stereo != 0) {
                    boolean same =
                            MolAtom.isSameParityClass(ligandset.indices[0],
                                                        ligandset.indices[1],
                                                        ligandset.indices[2],
                                                        ligandset.indices[3],
                                                        indices[0], indices[1],
                                                        indices[2], indices[3]);
                    // Compares the parity class of the old and new ligand index orders; getParity
                    // then keeps or swaps the old parity.
                    parities[i] = getParity(ligandset.parity, same, stereo);
                } else {
                    parities[i] = 3;
                }
            } else {
                parities[i] = mol.getParity(i);
            }
        }
        boolean reverse = searcher.isReverse();
        // collects and sets the parities of the reaction products which were
        // defined at the product side
        ArrayList<int[]> plist = reverse ? reaction.rparities : reaction.pparities;
        for (int i = plist.size()-1; i >= 0; i--) {
            int[] p = (int[])plist.get(i);
            int map = p[0];
            if (reaction.map2stereo[map] == 0) {
                MolAtom atom = map2patom[map];
                if (atom != null) {
                    int index = mol.indexOf(atom);
                    if (index != -1) {
                        if (p.length == 1) {
                            parities[index] = 0;
                        } else {
                            for (int j = 1; j < 5; j++) {
                                int m = p[j];
                                if (m > 0) {
                                    indices[j-1] = mol.indexOf(map2patom[m]);
                                } else if (m == 0) {
                                    indices[j-1] = mol.indexOf(getUnmappedLigand(atom));
                                } else {
                                    indices[j-1] = Integer.MAX_VALUE;
                                }
                            }
                            int psign1 = p[5];
                            int psign2 =
                                    MolAtom.paritySign(indices[0], indices[1],
                                                            indices[2], indices[3]);
                            // The template parity is swapped when the sign of the actual ligand
                            // order differs from the template's sign.
                            parities[index] = getParity(p[6], psign1 == psign2, 2);
                        }
                    }
                }
            }
        }
        mol.setParity(parities);
    }


    private LigandSet getLigandSet(MolAtom atom) {
        // Linear search by identity; the snapshot list holds only the stereo atoms of the current
        // hit.
        for (int j = rligandsets.size()-1; j >= 0; j--) {
            LigandSet ligandset = rligandsets.get(j);
            if (ligandset.atom == atom) {
                return ligandset;
            }
        }
        return null;
    }

    /**
     * Returns <code>true</code> if one of the ligands of <code>atom</code> changed.
     * Returns <code>false</code> otherwise.
     *
     * @param indices out parameter
     */
    private static boolean fillLigandIndices(int[] indices, LigandSet ligandset, MolAtom atom, Molecule mol) {
        // Each surviving old ligand goes back to its old slot. A new ligand takes the first empty
        // slot that was filled before, otherwise a slot that was already empty. Example: with old
        // ligands [A, B, C, -] and current ligands A, B and D, D lands in slot 2, where C was.
        int changed = -1;
        Arrays.fill(indices, Integer.MAX_VALUE);
        for (int j = atom.getBondCount()-1; j >= 0; j--) {
            MolAtom ligand = atom.getLigand(j);
            if (ligand.getAtno() != 1) {
                int index = mol.indexOf(ligand);
                int t = -1;
                for (int k = 0; k < 4; k++) {
                    if (ligandset.ligands[k] == ligand) {
                        t = k;
                        break;
                    }
                }
                if (t != -1) {
                    indices[t] = index;
                } else {
                    // Only the last new ligand is kept when several have changed; the earlier one
                    // is only logged.
                    if (changed != -1 && logger.isLoggable(Level.FINE)) {
                        logger.fine("More than one atom has changed around stereo center: " +
                                (changed + 1) + ", " + (index + 1));
                    }
                    changed = index;
                }
            }
        }
        if (changed == -1) {
            return false;
        }
        for (int k = 0; k < 4; k++) {
            if (indices[k] == Integer.MAX_VALUE && ligandset.indices[k] != Integer.MAX_VALUE) {
                indices[k] = changed;
                return true;
            }
        }
        for (int k = 0; k < 4; k++) {
            if (indices[k] == Integer.MAX_VALUE && ligandset.indices[k] == Integer.MAX_VALUE) {
                indices[k] = changed;
                return true;
            }
        }
        if (logger.isLoggable(Level.WARNING)) {
            logger.warning("stereo error: changed = "+ changed);
        }
        return true;
    }

    private void fillRCisTransSets(Molecule mol) {
        for (int j = mol.getBondCount()-1; j >= 0; j--) {
            MolBond bond = mol.getBond(j);
            if (bond.getType() == MolBond.DOUBLE) {
                MolAtom atom1 = bond.getAtom1();
                MolAtom atom2 = bond.getAtom2();
                int count1 = atom1.getBondCount();
                int count2 = atom2.getBondCount();
                // Only double bonds whose ends have two or three bonds and fewer than two
                // hydrogens each can carry cis/trans, so only these are recorded.
                if (count1 < 2 || count2 < 2 || count1 > 3 || count2 > 3
                        || atom1.getExplicitHcount()+atom1.getImplicitHcount() >= 2
                        || atom2.getExplicitHcount()+atom2.getImplicitHcount() >= 2) {
                    continue;
                }
                MolAtom[] atoms = new MolAtom[4];
                MolAtom ligand;
                int k = 0;
                ligand = atom1.getLigand(0);
                if (ligand != atom2) {
                    atoms[k++] = ligand;
                }
                ligand = atom1.getLigand(1);
                if (ligand != atom2) {
                    atoms[k++] = ligand;
                }
                // With only two bonds, the missing third neighbour is stored as null, so each end
                // always fills exactly two slots.
                ligand = (count1 == 3) ? atom1.getLigand(2) : null;
                if (ligand != atom2) {
                    atoms[k++] = ligand;
                }
                ligand = atom2.getLigand(0);
                if (ligand != atom1) {
                    atoms[k++] = ligand;
                }
                ligand = atom2.getLigand(1);
                if (ligand != atom1) {
                    atoms[k++] = ligand;
                }
                ligand = (count2 == 3) ? atom2.getLigand(2) : null;
                if (ligand != atom1) {
                    atoms[k++] = ligand;
                }
                int[] cts = new int[4];
                cts[0] = getCisTrans(mol, bond, atoms[0], atoms[2]);
                cts[1] = getCisTrans(mol, bond, atoms[0], atoms[3]);
                cts[2] = getCisTrans(mol, bond, atoms[1], atoms[2]);
                cts[3] = getCisTrans(mol, bond, atoms[1], atoms[3]);
                rcistranssets.add(new CisTransSet(bond, atoms, cts));
            }
        }
    }

    private static int getCisTrans(Molecule mol, MolBond bond, MolAtom ligand1, MolAtom ligand2) {
        return (ligand1 != null && ligand2 != null) ?
                mol.getStereo2(bond, ligand1, ligand2) : -1;
    }

    private void setCisTrans(Molecule mol) throws ReactionException {
        ArrayList<int[]> cistrans = searcher.isReverse() ? reaction.rcistrans : reaction.pcistrans;
        ArrayList<MolBond> mbonds = new ArrayList<MolBond>();

        // collects and sets the double bond stereo of the reaction products which were
        // defined at the product side
        for (int i = cistrans.size()-1; i >= 0; i--) {
            int[] t = (int[])cistrans.get(i);
            MolAtom ligand1 = map2patom[t[0]];
            MolAtom atom1 = map2patom[t[1]];
            MolAtom atom2 = map2patom[t[2]];
            MolAtom ligand2 = map2patom[t[3]];
            MolBond bond = atom1.getBondTo(atom2);
            if (ctunspec(t[4])) {
                if (!options.isTransform()) {
                    bond.setStereo2Flags(ligand1, ligand2, 192);
                    // marks a single bond at the double bond as unspecified (wiggly)
                    MolBond b = null;
                    // The wiggly mark goes on the bond to ligand2 when ligand1 has other bonds and
                    // ligand2 is terminal, and otherwise on the bond to ligand1; the bond is
                    // swapped so that it starts at the double bond atom.
                    if (ligand1.getBondCount() != 1 && ligand2.getBondCount() == 1) {
                        b = atom2.getBondTo(ligand2);
                        if (b.getAtom1() != atom2) {
                            b.swap();
                        }
                    } else {
                        b = atom1.getBondTo(ligand1);
                        if (b.getAtom1() != atom1) {
                            b.swap();
                        }
                    }
                    b.setFlags(48, 48);
                }
            } else {
                bond.setStereo2Flags(ligand1, ligand2, t[4]);
            }
            mbonds.add(bond);
        }

        for (int i = rcistranssets.size()-1; i >= 0; i--) {
            CisTransSet ctset = rcistranssets.get(i);
            int bind = mol.indexOf(ctset.bond);
            // Skips snapshots whose bond is gone, is no longer double, or was already set from the
            // template.
            if (bind == -1 || mol.getBond(bind) != ctset.bond ||
                    ctset.bond.getType() != MolBond.DOUBLE || mbonds.contains(ctset.bond)) {
                continue;
            }
            MolAtom atom1 = ctset.bond.getAtom1();
            MolAtom atom2 = ctset.bond.getAtom2();
            int count1 = atom1.getBondCount();
            int count2 = atom2.getBondCount();
            if (count1 < 2 || count2 < 2 || count1 > 3 || count2 > 3) {
                continue;
            }
            int h1 = -1;
            int i1 = -1;
            MolAtom ligand1 = null;
            MolAtom l1;
            MolAtom ligand = null;
            for (int j = 0; j < count1; j++) {
                l1 = atom1.getLigand(j);
                if (l1 == ctset.atoms[0]) {
                    i1 = 0;
                    break;
                } else if (l1 == ctset.atoms[1]) {
                    i1 = 1;
                    break;
                } else if (l1.getAtno() == 1) {
                    h1 = j;
                } else if (l1 != atom2) {
                    ligand = l1;
                }
            }
            // No old neighbour is left on this end. When the end has only two bonds or has a
            // hydrogen neighbour, the remaining heavy neighbour stands in for the old heavy one,
            // slot 0 if slot 1 was empty or hydrogen, otherwise slot 1.
            if (i1 == -1) {
                if (count1 == 2 || h1 != -1) {
                    if (ctset.atoms[0] != null && ctset.atoms[0].getAtno() != 1) {
                        if (ctset.atoms[1] == null || ctset.atoms[1].getAtno() == 1) {
                            ligand1 = ligand;
                            i1 = 0;
                        }
                    } else {
                        ligand1 = ligand;
                        i1 = 1;
                    }
                }
            } else {
                ligand1 = ctset.atoms[i1];
            }
            int h2 = -1;
            int i2 = -1;
            MolAtom ligand2 = null;
            MolAtom l2;
            ligand = null;
            for (int j = 0; j < count2; j++) {
                l2 = atom2.getLigand(j);
                if (l2 == ctset.atoms[2]) {
                    i2 = 2;
                    break;
                } else if (l2 == ctset.atoms[3]) {
                    i2 = 3;
                    break;
                } else if (l2.getAtno() == 1) {
                    h2 = j;
                } else if (l2 != atom1) {
                    ligand = l2;
                }
            }
            if (i2 == -1) {
                if (count2 == 2 || h2 != -1) {
                    if (ctset.atoms[2] != null && ctset.atoms[2].getAtno() != 1) {
                        if (ctset.atoms[3] == null || ctset.atoms[3].getAtno() == 1) {
                            ligand2 = ligand;
                            i2 = 2;
                        }
                    } else {
                        ligand2 = ligand;
                        i2 = 3;
                    }
                }
            } else {
                ligand2 = ctset.atoms[i2];
            }
            if (ligand1 != null && ligand2 != null) {
                // i1 is 0 or 1 and i2 is 2 or 3, so i1*2+i2-2 picks cts in the order (0,2), (0,3),
                // (1,2), (1,3).
                ctset.bond.setStereo2Flags(ligand1, ligand2, ctset.cts[i1*2+i2-2]);
            } else {
                // Without a usable neighbour on both ends, the bond gets flag value 256 under mask
                // 448, the bit that ctunspec reads as unspecified.
                ctset.bond.setFlags(256, 448);
            }
        }
    }

    private static boolean ctunspec(int f) {
        // Unspecified means either the 0x100 bit, or both 0x80 and 0x40 together (the value 192
        // written above).
        return (f & 0x100) != 0 || ((f & 0x80) != 0 && (f & 0x40) != 0);
    }

    private void removeH(MolAtom atom) {
        // Iterates backwards because removing a ligand shifts the bond indices of the remaining
        // ones.
        for (int i = atom.getBondCount()-1; i >= 0; i--) {
            MolAtom ligand = atom.getLigand(i);
            if (ligand.isImplicitizableH(0)) {
                atom.getParent().removeAtom(ligand);
            }
        }
    }

    private static MolAtom getUnmappedLigand(MolAtom atom) throws ReactionException {
        MolAtom uligand = null;
        // Exactly one unmapped heavy neighbour is required, since a template ligand map of 0 must
        // name a single atom.
        for (int i = atom.getBondCount()-1; i >= 0; i--) {
            MolAtom ligand = atom.getLigand(i);
            if (ligand.getAtno() != 1 && ligand.getAtomMap() == 0) {
                if (uligand != null) {
                    throw new ReactionException("Unmapped ligand is not unique.");
                }
                uligand = ligand;
            }
        }
        if (uligand == null) {
            throw new ReactionException("There is no unmapped ligand.");
        }
        return uligand;
    }

    /**
     * Returns the parity, swapped between 1 and 2 when the parity class and the
     * stereo setting require it.
     */
    private static int getParity(int parity, boolean same, int stereo) {
        // With stereo 2 the parity is kept when the ligand order has the same class and swapped
        // otherwise; stereo 1 does the opposite. Example: parity 1, a different class and stereo 2
        // give 2. Values other than 1 and 2 are returned unchanged.
        if ((same && stereo == 1) || (!same && stereo == 2)) {
            if (parity == 1) {
                return 2;
            } else if (parity == 2) {
                return 1;
            }
        }
        return parity;
    }

    private static boolean isAbsStereo(Molecule[] mols) {
        for (int i = 0; i < mols.length; i++) {
            // Products are marked absolute only if at least one reactant was absolute and its
            // stereo is relevant.
            if (mols[i].isAbsStereo() &&
                    ReactionUtil.isAbsoluteStereoRelevant(mols[i])) {
                return true;
            }
        }
        return false;
    }
}
