/*
 * Tags a Markush structure with the places that given query structures match and counts how often
 * each value of each variable site is used. tag() may first fold homology matches into an
 * R-group-extended copy of the Markush. It then searches each query against an aromatized
 * Supergraph of the Markush and expands the supergraph at each hit into ExpansionRecords. Those
 * records are checked against a feature table, built from the atom lists, variable bonds, link
 * nodes, multicenters, repeating units and R-atoms, to give per-value coverage counts. Optional
 * coloring marks the matched atoms, bonds and brackets, and feature tables can be stored to and
 * restored from Base64 text.
 */
package beldetia.sss.search;

import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.supergraph.ExpansionRecord;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.marvin.io.formats.base64.Base64InputStream;
import beldetia.marvin.io.formats.base64.Base64OutputStream;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.ByteVector;
import beldetia.util.IntRange;
import beldetia.util.IntVector;
import beldetia.util.StringUtil;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instances keep mutable state between calls: the working Markush, both feature tables and a
 * duplicate checker that is created once and reused by later tag() calls.
 */
public class MarkushTagger {

    private static final Logger logger = Logger.getLogger(MarkushTagger.class.getName());

    /**
     * Temporary property to store attachment points in query fragments which
     * will be copied into Markush core.
     */
    private static final String ATTACHMENT = "ATTACHMENT";
    /**
     * Temporary property of R-atoms to store actual instances of R-ligands.
     * Needed to eliminate Rn atoms from query matchings.
     */
    private static final String RLIGAND = "RLIGAND";
    /**
     * Temporary property of R-atoms to store actual ligand indexes.
     */
    private static final String NEIGHBOURS = "NEIGHBOURS";

    /**
     * No highlighting of feature use.
     */
    public static final int COLORING_NONE = 0;
    /**
     * One-color scheme for feature use.
     */
    public static final int COLORING_SOLID = 1;
    /**
     * Gradual incremeting coloring scheme.
     */
    public static final int COLORING_GRADUAL = 2;

    /**
     * The maximum setSeq number for coloring
     */
    private static final int SETSEQ_MAX = Math.min(63, 63);

    /**
     * One of the COLORING_ constants; with COLORING_NONE every coloring method leaves the
     * structure unchanged.
     */
    private int coloringStyle = COLORING_NONE;

    /**
     * COLORING_SOLID uses this color directly; COLORING_GRADUAL gives it to set 1 and successively
     * brighter shades to higher sets.
     */
    private Color color = Color.RED;

    /**
     * A clone of the caller's molecule, so coloring never touches the original; tag() may replace
     * it with an RgMolecule extended by homology matchings.
     */
    private Molecule markush = null;
    /**
     * Held by reference; during homology extension ATTACHMENT properties are written temporarily
     * onto these query atoms and removed again.
     */
    private Molecule[] queries = null;
    /**
     * Shared by the homology pass and the main pass; each pass sets its own Supergraph target
     * before searching.
     */
    private MolSearch search = new StandardizedMolSearch();
    /**
     * When false only the first hit of each query is used; when true findNext() is followed until
     * it returns null.
     */
    private boolean allHits = false;
    /**
     * Controls both the homology extension pass and the homology flag passed to Supergraph.expand.
     */
    private boolean expandHomology = true;
    /**
     * Applied only to clones that feed the Supergraph, so the stored Markush keeps its own bond
     * types.
     */
    private MarkushAromata aromata = new MarkushAromata();

    /**
     * Maps each variable site to the array of values it can take; rebuilt at the end of tag() and
     * reset to null by setMarkush.
     */
    private Hashtable<MarkushFeature, int[]> featureTable = null;
    /**
     * Maps a feature to counts parallel to its featureTable values array; a feature appears only
     * once a record hits one of its values.
     */
    private Hashtable<MarkushFeature, int[]> featureCoverageTable = null;

    /**
     * Created lazily on the first R-group member addition and kept for all later ones.
     */
    private DuplicateCheck duplicateChecker = null;

    /**
     * Sets the level of the single static logger, so it affects every instance.
     */
    static public void setLoggingLevel(Level level) {
        logger.setLevel(level);
    }

    static public Level getLoggingLevel() {
        return logger.getLevel();
    }

    /**
     * Enables Markush search and hit index type 1 on the options of the default
     * StandardizedMolSearch.
     */
    public MarkushTagger() {
        getSearchOptions().setMarkushEnabled(true);
        getSearchOptions().setHitIndexType(1);
    }

    /**
     * Cloning keeps tagging changes away from the caller's molecule; the feature table is dropped
     * because it indexes the old Markush.
     */
    public void setMarkush(Molecule markush) {
        this.markush = markush.cloneMolecule();
        featureTable = null;
    }

    public void setQueries(Molecule[] queries) {
        this.queries = queries;
    }

    public void setSearchOptions(MolSearchOptions options) {
        search.setSearchOptions(options);
    }

    public MolSearchOptions getSearchOptions() {
        return search.getSearchOptions();
    }

    public void setAllHits(boolean allHits) {
        this.allHits = allHits;
    }

    public void setExpandHomology(boolean expandHomology) {
        this.expandHomology = expandHomology;
    }

    public void setColoringStyle(int coloringStyle) {
        this.coloringStyle = coloringStyle;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * After tag() this is the working copy with its coloring and, when homology was expanded, the
     * extended RgMolecule.
     */
    public Molecule getMarkush() {
        return markush;
    }

    public Hashtable<MarkushFeature, int[]> getFeatureTable() {
        return featureTable;
    }

    public Hashtable<MarkushFeature, int[]> getFeatureCoverageTable() {
        return featureCoverageTable;
    }

    /**
     * Keys each variable site by a MarkushFeature of type code plus indexes: 1 atom list, 2 bond,
     * 3 link node, 4 multicenter bond, 5 repeating unit, 6 R-atom. Atom and bond indexes are
     * graph-union indexes, the same space that getMarkushHit produces. An entry whose key equals
     * an earlier one replaces it.
     */
    private void createFeatureTable() {
        Hashtable<MarkushFeature, int[]> table = new Hashtable<MarkushFeature, int[]>();
        // A plain Molecule has no R-group definitions, so its R-atoms add no feature.
        RgMolecule rgmol = markush instanceof RgMolecule ? (RgMolecule) markush : null;

        MoleculeGraph union = markush.getGraphUnion();
        int count = union.getAtomCount();

        for (int i = 0; i < count; i++) {
            MolAtom atom = union.getAtom(i);
            final int atno = atom.getAtno();
            if (atno == 134) {
                // R-Groups of rgmol
                if (rgmol != null) {
                    // -1 means the R-atom's group has no definition here, and the atom is skipped.
                    final int rgindex = rgmol.findRgroupIndex(atom.getRgroup());
                    if (rgindex != -1) {
                        // The values are member positions, e.g. a group with 3 members gives {0,
                        // 1, 2}.
                        MarkushFeature feature = new MarkushFeature(6, i, rgindex);
                        int[] values = new int[rgmol.getRgroupMemberCount(rgindex)];
                        for (int k = 0; k < values.length; k++) {
                            values[k] = k;
                        }
                        table.put(feature, values);
                    }
                }
            } else if (atno == 128) {
                // Atom lists
                MarkushFeature feature = new MarkushFeature(new int[] {1, i});
                // The list array is stored as returned by getList, without a copy.
                int[] values = atom.getList();
                table.put(feature, values);
            }

            // Not chained with else, so one atom can add both an atom list or R-atom feature and a
            // link-node feature under different keys.
            if (atom.isLinkNode()) {
                MarkushFeature feature = new MarkushFeature(new int[] {3, i});
                final int min = atom.getMinRepetitions();
                final int max = atom.getMaxRepetitions();
                // Inclusive range, e.g. min 1 and max 3 give {1, 2, 3}.
                int[] values = new int[max - min + 1];
                for (int k = 0; k < values.length; k++) {
                    values[k] = min + k;
                }
                table.put(feature, values);
            }
        }


        count = union.getBondCount();
        for (int i = 0; i < count; i++) {
            MolBond bond = union.getBond(i);
            // BOND_TYPES maps a bond type to its concrete alternatives; only bonds with more than
            // one alternative are variable, and the array is cloned so the table does not share
            // the static row.
            int[] types = ExpansionUtil.BOND_TYPES[bond.getType()];
            if (types.length > 1) {
                MarkushFeature feature = new MarkushFeature(new int[] {2, i});
                int[] values = (int[]) types.clone();
                table.put(feature, values);
            }
        }


        // RepeatingUnit and multicenter Sgroups
        count = markush.getSgroupCount();
        for (int i = 0; i < count; i++) {
            Sgroup sgroup = markush.getSgroup(i);

            // Polymer Sgroups are left out; only other repeating units can become features.
            if (sgroup instanceof RepeatingUnitSgroup && !PolymerUtil.isPolymerSgroup(sgroup)) {
                final int x = sgroup.findCrossingBonds().length;
                // Keeps units with 0, 2, 3 or 4 crossing bonds and skips exactly 1 or more than 4.
                if (x != 1 && x <= 4) {
                    MarkushFeature feature = new MarkushFeature(new int[] {5, i});
                    // The allowed repeat counts come from the subscript parsed as an IntRange with
                    // a maximum count of 10.
                    IntRange range = new IntRange(sgroup.getSubscript());
                    range.setMaxCount(10);
                    int[] values = range.toArray();
                    table.put(feature, values);
                }
            } else if (sgroup instanceof MulticenterSgroup) {
                MulticenterSgroup multicenter = (MulticenterSgroup) sgroup;
                final MolAtom ca = multicenter.getCentralAtom();
                // Each bond from the central atom becomes its own feature, except type 9 bonds and
                // bonds to atno 137 atoms. Every such bond of one multicenter gets the same
                // values, the Markush indexes of the Sgroup's atoms.
                for (int j = ca.getBondCount() - 1; j >= 0; j--) {
                    MolBond mb = ca.getBond(j);
                    if (mb.getType() == 9) {
                        continue;
                    }
                    MolAtom oa = mb.getOtherAtom(ca);
                    if (oa.getAtno() == 137) {
                        continue;
                    }

                    MarkushFeature feature = new MarkushFeature(4, union.indexOf(mb), i);
                    MoleculeGraph graph = multicenter.getSgroupGraph();
                    int[] values = new int[graph.getAtomCount()];
                    for (int k = 0; k < values.length; k++) {
                        values[k] = markush.indexOf(graph.getAtom(k));
                    }
                    table.put(feature, values);
                }
            }
        }

        // Assigned only once the table is complete.
        featureTable = table;
    }

    /**
    * Converts a Hashtable to a Base64-encoded string.
    */
    static public String store(Hashtable<MarkushFeature, int[]> table) throws IOException {
        // The table is Java-serialized in memory, then the whole byte array is Base64-encoded;
        // closing each stream flushes its output before the bytes are read.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(table);
        oos.close();
        ByteArrayOutputStream out64 = new ByteArrayOutputStream();
        Base64OutputStream base64os = new Base64OutputStream(out64);
        base64os.write(baos.toByteArray());
        base64os.close();
        return out64.toString();
    }

    /**
    * Converts a Base64-encoded string to a Hashtable.
    */
    static public Hashtable<MarkushFeature, int[]> restore(final String tableString) throws IOException, ClassNotFoundException {
        // Decodes byte by byte into a growable buffer until the Base64 stream reports end of input
        // with -1.
        ByteArrayInputStream in64 = new ByteArrayInputStream(tableString.getBytes());
        Base64InputStream base64in = new Base64InputStream(in64);
        ByteVector bytes = new ByteVector();
        int b = -1;
        while ((b = base64in.read()) != -1) {
            bytes.addElement((byte) b);
        }
        base64in.close();
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes.toArray());
        // The overrides limit deserialization to the names accepted by isFeatureTableClass and
        // reject all proxy classes, so input holding any other type fails with
        // InvalidClassException before that class is resolved.
        ObjectInputStream ois = new ObjectInputStream(bais) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isFeatureTableClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in feature table");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unexpected proxy class in feature table");
            }
        };
        Object obj = ois.readObject();
        ois.close();
        // At runtime only the raw Hashtable type is checked; key and value types are not.
        return (Hashtable<MarkushFeature, int[]>) obj;
    }

    /**
     * Tells whether the named class may occur in a stored feature table.
     */
    private static boolean isFeatureTableClass(String name) {
        // Accepts Hashtable and the two-character array names starting with '[', which are the
        // one-dimensional primitive arrays such as "[I" for int[].
        if (name.equals(Hashtable.class.getName()) || (name.length() == 2 && name.charAt(0) == '[')) {
            return true;
        }
        // Walks from MarkushFeature up through each superclass to Object, accepting any of their
        // names.
        for (Class<?> c = MarkushFeature.class; c != null; c = c.getSuperclass()) {
            if (c.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds Markush matchings for all given queries in the given Markush.
     * Expands Markush core feature uses.
     * Does nothing if the Markush or the queries are not set.
     */
    public void tag() throws SearchException, SupergraphException {
        // Order matters below: the homology pass may replace the Markush, and coloring, searching
        // and the feature table must all use the final one.
        if (markush == null || queries == null) {
            return;
        }

        if (expandHomology) {
            extendMarkushWithHomologyMatchings();
        }

        // Done after the possible replacement so the color sets belong to the document of the
        // Markush that is kept.
        initColoring();

        ArrayList<ExpansionRecord> records = new ArrayList<ExpansionRecord>();

        // Hits index the Supergraph of an aromatized clone and are mapped back to Markush union
        // indexes by getMarkushHit.
        Molecule m = markush.cloneMolecule();
        aromata.aromatize(m);
        Supergraph sg = new Supergraph(m);
        search.setTarget(sg);

        for (int i = 0; i < queries.length; i++) {
            // find first matching
            search.setQuery(queries[i]);
            int[] hit = search.findFirst();
            if (hit == null) {
                logger.warning("Query " + (i + 1) + " does not match the Markush target.");
                continue;
            }
            do {
                // Matched atoms are colored first; expand then appends one ExpansionRecord per
                // feature use of this hit to records.
                colorAtoms(getMarkushHit(sg, hit));
                sg.expand(records, hit, null, expandHomology);

                // find next matching
                hit = allHits ? search.findNext() : null;
            } while (hit != null);
        }

        // Built after searching, from the possibly extended Markush, so R-atom features include
        // members added from homology matchings.
        createFeatureTable();
        featureCoverageTable = new Hashtable<MarkushFeature, int[]>();

        // check Markush matchings against the feature value ranges and count their coverage
        for (ExpansionRecord record : records) {
            MarkushFeature feature = record.getFeature();
            int value = record.getValue();
            // The lookup depends on a record's MarkushFeature being equal to the key created in
            // createFeatureTable.
            int[] values = featureTable.get(feature);
            if (values == null) {
                System.err.println(feature);
            }
            // Coverage is counted by position in the values array, e.g. a link node with values
            // {1, 2, 3} and a record value of 2 gives index 1 and increments data[1].
            int index = findInArray(value, values);
            if (index >= 0) {
                colorFeature(feature, value);

                int[] data = featureCoverageTable.get(feature);
                if (data == null) {
                    data = new int[values.length];
                    featureCoverageTable.put(feature, data);
                }
                data[index]++;

            } else {
                // A value outside the feature's range is only logged and adds no coverage.
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("Feature (" + feature + ") value: " + value +
                                    " not found in value range: " + StringUtil.arrayToString(values, ","));
                }
            }
        }

        // pass setSeq from the first Sgroup atom to the superatom
        for (int i = markush.getSgroupCount() - 1; i >= 0; i--) {
            // Sgroups of type 0 are treated as superatom groups; each superatom takes the set
            // number of the group's first atom and thus shows the same coloring.
            Sgroup sgroup = markush.getSgroup(i);
            if (sgroup.getType() == 0) {
                MolAtom superAtom = ((SuperatomSgroup) sgroup).getSuperAtom();
                superAtom.setSetSeq(sgroup.getAtom(0).getSetSeq());
            }
        }
    }

    /**
     * Set 0 is black for uncolored atoms. SOLID defines only set 1; GRADUAL defines sets 1 to
     * SETSEQ_MAX, each a step of incColor from the previous one, so more uses give a different
     * shade.
     */
    private void initColoring() {
        if (coloringStyle == MarkushTagger.COLORING_NONE) {
            return;
        }
        MDocument mdoc = markush.getDocument();
        if (mdoc == null) {
            // Without a document, one is created for the Markush so the color sets have somewhere
            // to live.
            mdoc = new MDocument(markush);
        }
        mdoc.setAtomSetColorMode(0, 1);
        mdoc.setAtomSetRGB(0, Color.BLACK.getRGB());
        if (coloringStyle == MarkushTagger.COLORING_SOLID) {
            mdoc.setAtomSetColorMode(1, 1);
            mdoc.setBondSetColorMode(1, 1);
            int rgb = color.getRGB();
            mdoc.setAtomSetRGB(1, rgb);
            mdoc.setBondSetRGB(1, rgb);
        } else {
            Color c = color;
            for (int i = 1; i <= SETSEQ_MAX; i++) {
                mdoc.setAtomSetColorMode(i, 1);
                mdoc.setBondSetColorMode(i, 1);
                int rgb = c.getRGB();
                mdoc.setAtomSetRGB(i, rgb);
                mdoc.setBondSetRGB(i, rgb);
                c = incColor(c);
            }
        }
    }

    /**
     * A null or black color restarts at the base color, and any other color becomes brighter;
     * brackets start out from here on their first coloring.
     */
    private Color incColor(Color c) {
        if (c == null || c.equals(Color.BLACK)) {
            return color;
        }
        return c.brighter();
    }

    /**
     * The non-expandable atoms of the given graph are colored according to the color scheme.
     */
    private void colorAtoms(MoleculeGraph graph) {
        for (int i = graph.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = graph.getAtom(i);
            if (!isExpandable(atom)) {
                color(atom);
            }
        }
    }

    /**
     * The non-expandable Markush atoms at the given indexes are colored according to the color scheme.
     */
    private void colorAtoms(int indexes[]) {
        // Negative entries are query atoms without a Markush partner and are skipped.
        if (coloringStyle == MarkushTagger.COLORING_NONE) {
            return;
        }
        for (int x : indexes) {
            if (x >= 0) {
                MolAtom atom = markush.getAtom(x);
                if (!isExpandable(atom)) {
                    color(atom);
                }
            }
        }
    }

    /**
     * The changed features stored in the table are colored according to the color scheme.
     */
    private void colorFeature(MarkushFeature feature, int value) {
        if (coloringStyle == MarkushTagger.COLORING_NONE) {
            return;
        }
        // Atom list, link node and R-atom features color their atom; a repeating unit colors its
        // brackets.
        switch (feature.getType()) {
            case 1:
            case 3:
            case 6:
                color(markush.getAtom(feature.getData()[0]));
                break;

            // Falls through on purpose into case 2: a multicenter feature colors the chosen atom,
            // whose Markush index is the record value, and then its bond.
            case 4:
                color(markush.getAtom(value));
            case 2:
                color(markush.getBond(feature.getData()[0]));
                break;

            case 5:
                Sgroup sgroup = markush.getSgroup(feature.getData()[0]);
                ArrayList<MObject> brackets = sgroup.getBrackets();
                for (MObject bracket : brackets) {
                    color(bracket);
                }
                break;
        }
    }

    /**
     * SOLID sets the base color; GRADUAL brightens the bracket's current color, so repeated uses
     * give brighter brackets.
     */
    private void color(MObject bracket) {
        switch (coloringStyle) {
            case MarkushTagger.COLORING_SOLID:
                bracket.setColor(color);
                break;

            case MarkushTagger.COLORING_GRADUAL:
                bracket.setColor(incColor(bracket.getColor()));
                break;
        }
    }

    /**
     * SOLID puts the atom into set 1; GRADUAL moves it one set up per use.
     */
    private void color(MolAtom atom) {
        switch (coloringStyle) {
            case MarkushTagger.COLORING_SOLID:
                atom.setSetSeq(1);
                break;

            case MarkushTagger.COLORING_GRADUAL:
                incSetSeq(atom);
                break;
        }
    }

    private static void incSetSeq(MolAtom atom) {
        int seq = atom.getSetSeq();
        // Capped at SETSEQ_MAX, e.g. an atom in set 0 hit three times ends in set 3; beyond the
        // cap it stays in the last set.
        seq = Math.min(seq + 1, SETSEQ_MAX);
        atom.setSetSeq(seq);
    }

    /**
     * Same scheme as for atoms, applied to the bond's set number.
     */
    private void color(MolBond bond) {
        switch (coloringStyle) {
            case MarkushTagger.COLORING_SOLID:
                bond.setSetSeq(1);
                break;

            case MarkushTagger.COLORING_GRADUAL:
                incSetSeq(bond);
                break;
        }
    }

    private static void incSetSeq(MolBond bond) {
        int seq = bond.getSetSeq();
        seq = Math.min(seq + 1, SETSEQ_MAX);
        bond.setSetSeq(seq);
    }

    /**
     * Finds the matchings of the given queries and all the V-nodes in the given Markush.
     * The homology-matched fragments are stored as R-group fragments in the
     * extended Markush, which replaces the current Markush.
     */
    private void extendMarkushWithHomologyMatchings() throws SearchException, SupergraphException {
        // Without any homology atom the Markush is left as it is.
        if (!HomologyConstants.containsHomology(markush)) {
            return;
        }

        // deep-copied Markush to be extended with the homology matchings
        RgMolecule extendedMarkush = null;
        // The extension works on a deep copy, wrapped as the root of a new RgMolecule when the
        // Markush has no R-groups, so that members can be added.
        Molecule m = markush.cloneMolecule();
        if (m instanceof RgMolecule) {
            extendedMarkush = (RgMolecule) m;
        } else {
            extendedMarkush = new RgMolecule();
            extendedMarkush.setRoot(m);
        }
        // Cleaned to 2D when it has other coordinates, so the extended structure has layout
        // coordinates.
        if (extendedMarkush.getDim() != 2) {
            extendedMarkush.clean(2, null);
        }

        // Searching uses a separate clone of the unextended Markush; its hit indexes are then used
        // directly as atom indexes of the extended copy.
        Molecule mm = markush.cloneMolecule();
        aromata.aromatize(mm);
        Supergraph sg = new Supergraph(mm);
        search.setTarget(sg);

        for (int i = 0; i < queries.length; i++) {
            // find first matching
            search.setQuery(queries[i]);
            int[] hit = search.findFirst();
            if (hit == null) {
                logger.warning("Query " + (i + 1) + " does not match the Markush target.");
                continue;
            }
            do {
                extendMarkushWithHomologyMatchings(extendedMarkush, queries[i], getMarkushHit(sg, hit));
                // find next matching
                hit = allHits ? search.findNext() : null;
            } while (hit != null);
        }

        // The extended copy becomes the working Markush, and its components are rearranged to
        // place the added members.
        markush = extendedMarkush;
        CleanUtil.arrangeComponents(markush);
    }

   /**
     * Extends each homology atom of the Markush that is matched by the given hit.
     */
    private void extendMarkushWithHomologyMatchings(RgMolecule extendedMarkush,
                        Molecule query, int[] markushHit) throws SearchException {
        // Loops over the union atom count but reads the atoms through markush.getAtom with the
        // same index.
        final MoleculeGraph union = markush.getGraphUnion();
        final int count = union.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = markush.getAtom(i);
            if (atom.getAtno() != 136) {
                continue;
            }
            String aliasstr = atom.getAliasstr();
            if (HomologyConstants.isHomology(aliasstr)) {

                // matchings of current template atom
                int[] homologyMatchingIndexes = getMatchingIndexes(markushHit, i);

                if (homologyMatchingIndexes.length > 0) {
                    MolAtom extendedAtom = extendedMarkush.getAtom(i);
                    extendMarkushWithHomologyMatching(extendedMarkush, query, markushHit,
                                                     atom, extendedAtom, homologyMatchingIndexes);
                }
            }
        }
        // The cached NEIGHBOURS and RLIGAND properties are cleared after each hit, so the next hit
        // recomputes them.
        clearRLigandProperties(extendedMarkush);
    }

    /**
     * Stores the query atoms matched by the homology atom as a new R-group member
     * of the extended Markush, turning the homology atom into an R-atom.
     */
    private void extendMarkushWithHomologyMatching(RgMolecule extendedMarkush,
                        Molecule query, int[] markushHit,
                        MolAtom homologyAtom, MolAtom extendedHomologyAtom,
                        int[] homologyMatchingIndexes) throws SearchException {

        // Neighbours are computed once and cached on the extended atom for the rest of this hit.
        int[] homologyAtomNeighbours = (int[]) extendedHomologyAtom.getProperty(NEIGHBOURS);
        if (homologyAtomNeighbours == null) {
            homologyAtomNeighbours = findNeighbours(extendedMarkush, extendedHomologyAtom);
            extendedHomologyAtom.putProperty(NEIGHBOURS, homologyAtomNeighbours);
        }

        // Each bond from the matched group to another query atom, as pairs of inside and outside
        // query index.
        int[][] homologyMatchingAttachments = getAttachments(query, homologyMatchingIndexes);
        // Positions of the R-atom neighbour matching each attachment, or -1 when none is found.
        int[] attachmentMap = findAttachmentMap(extendedMarkush, markushHit,
                                                homologyMatchingAttachments, homologyAtomNeighbours);
        setAttachmentProperties(query, homologyAtom, homologyMatchingIndexes,
                                homologyMatchingAttachments, attachmentMap, homologyAtomNeighbours.length);

        Molecule homologyMatching = new Molecule();
        // The copy is made while the ATTACHMENT marks are set, because addRgroupDefinitionMember
        // reads them from the copied atoms; the marks are then removed from the caller's query.
        query.clonecopy(homologyMatchingIndexes, homologyMatching);
        clearAttachmentProperties(query, homologyMatchingIndexes);
        // Turned into an R-atom before the member is added, since the member is filed under its
        // R-group id.
        setRAtom(extendedMarkush, extendedHomologyAtom);
        addRgroupDefinitionMember(extendedMarkush, extendedHomologyAtom, homologyAtomNeighbours, homologyMatching);
    }

    /**
     * For each attachment the hit gives the Markush index of the outside query atom; unmatched
     * atoms give -1. Otherwise the index is looked up among the neighbours, through a containing
     * multicenter's central atom if needed. If that still fails, the search climbs from the atom's
     * R-group to the R-atom that refers to it until a neighbour is found or no parent exists.
     */
    private int[] findAttachmentMap(RgMolecule rgmol, int[] markushHit,
                                    int[][] homologyMatchingAttachments, int[] homologyAtomNeighbours) {
        final int[] map = new int[homologyMatchingAttachments.length];
        for (int i = 0; i < map.length; i++) {
            int markushIndex = markushHit[homologyMatchingAttachments[i][1]];
            if (markushIndex < 0) {
                map[i] = -1;
            } else {
                int k = findInHomologyNeighbours(rgmol, markushIndex, homologyAtomNeighbours);
                // go up the parental RAtom chain
                boolean lookUp = k == -1;
                while (lookUp) {
                    lookUp = false;
                    if (rgmol != null) {
                        // rgroupIdOf gives the group containing the atom, and findRAtom gives an
                        // R-atom using that group, one level up.
                        int rid = rgmol.rgroupIdOf(rgmol.getAtom(markushIndex));
                        if (rid != -1) {
                            MolAtom ratom = MolImportUtil.findRAtom(rgmol, rid);
                            if (ratom != null) {
                                markushIndex = rgmol.indexOf(ratom);
                                // This climbing step uses plain findInArray and does not look
                                // through multicenters again.
                                k = findInArray(markushIndex, homologyAtomNeighbours);
                                lookUp = k == -1;
                            }
                        }
                    }
                } // while
                map[i] = k;
            }
        } // for i
        return map;
    }

    /**
     * Mark all attachments with order numbers and flag the related orders available at the R atom.
     * @param query template matching to be stored.
     * @param homologyAtom homology atom, used for logging.
     * @param homologyMatchingIndexes indexes of template atoms matched by the V atom in query
     * @param homologyMatchingAttachments attachment points in the form: [queryIndex, v-atomIndex]
     * @param attachmentMap index of the R atom neighbour for each attachment, -1 if there is none
     * @param orderCount number of order numbers available at the look-up R atom
     */
    private void setAttachmentProperties(Molecule query, MolAtom homologyAtom,
                        int[] homologyMatchingIndexes, int[][] homologyMatchingAttachments,
                        int[] attachmentMap, int orderCount) {
        // For example, with orderCount 2 and attachmentMap {1, -1}, the first attachment atom gets
        // order 2, and the second is kept free and later receives the unused order 1.
        IntVector free = new IntVector();
        // orders available at the Markush R-atom from which we getting the attachment map
        boolean[] orders = new boolean[orderCount];

        for (int i = 0; i < homologyMatchingAttachments.length; i++) {
            if (attachmentMap[i] >= 0) {
                putAttachmentProperty(query.getAtom(homologyMatchingAttachments[i][0]), attachmentMap[i] + 1);
                // In range because mapped values are positions in the neighbour array whose length
                // is orderCount.
                orders[attachmentMap[i]] = true;
            } else { // save for later use
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("Attachment problem for homology atom: " + (markush.indexOf(homologyAtom) + 1) +
                                    " (" + homologyAtom.getAliasstr() + ")");
                    logger.info("Query attachment: " + (homologyMatchingAttachments[i][0] + 1) + "-" +
                            (homologyMatchingAttachments[i][1] + 1) + " has no matching R-atom neighbour");
                }
                free.add(homologyMatchingAttachments[i][0]);
            }
        }

        for (int i = 0; i < orders.length; i++) {
            if (!orders[i]) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("Attachment problem for homology atom: " + (markush.indexOf(homologyAtom) + 1) +
                                    " (" + homologyAtom.getAliasstr() + ")");
                    logger.info("R-atom neighbour with order number " + (i + 1) + " has no matching attachment in query," +
                                    " setting attachment arbitrarily.");
                }
                // With no free attachment left, the order goes to the first matched atom with
                // implicit hydrogens beyond its current attachments, or else to the last matched
                // atom.
                if (free.isEmpty()) {
                    for (int j = 0; j < homologyMatchingIndexes.length; j++) {
                        MolAtom atom = query.getAtom(homologyMatchingIndexes[j]);
                        final IntVector attachments = (IntVector) atom.getProperty(ATTACHMENT);
                        int attachmentCount = (attachments != null) ? attachments.size() : 0;
                        if ((j == homologyMatchingIndexes.length - 1) ||
                            atom.getImplicitHcount() - attachmentCount > 0) {
                            putAttachmentProperty(atom, i + 1);
                            break;
                        }
                    }
                } else {
                    // Free attachments are handed out from the end of the list.
                    int k = free.remove(free.size() - 1);
                    putAttachmentProperty(query.getAtom(k), i + 1);
                }
            }
        }
    }

    /**
     * An atom can collect several orders, one for each attachment bond it has.
     */
    private static void putAttachmentProperty(MolAtom atom, int value) {
        IntVector v = (IntVector) atom.getProperty(ATTACHMENT);
        if (v == null) {
            v = new IntVector();
            atom.putProperty(ATTACHMENT, v);
        }
        v.add(value);
    }

    /**
     * Removes the temporary marks from the caller's query atoms.
     */
    private static void clearAttachmentProperties(Molecule query, int[] homologyMatchingIndexes) {
        for (int i = 0; i < homologyMatchingIndexes.length; i++) {
            query.getAtom(homologyMatchingIndexes[i]).putProperty(ATTACHMENT, null);
        }
    }

    /**
     * An atom converted at an earlier hit keeps its group id, so later matchings become further
     * members of the same group.
     */
    private static void setRAtom(RgMolecule extendedMarkush, MolAtom extendedHomologyAtom) {
        if (extendedHomologyAtom.getAtno() == 134) {
            return;
        }
        extendedHomologyAtom.setAtno(134);
        final String homologyName = extendedHomologyAtom.getAliasstr();
        final int rid = getFreeRgroupID(extendedMarkush);
        extendedHomologyAtom.setRgroup(rid);
        // The new alias is derived from the homology name and the new group id.
        extendedHomologyAtom.setAliasstr(HomologyConstants.getAliasStr(homologyName, rid));
    }

    /**
     * One more than the largest defined id, e.g. ids {1, 3} give 4 and no groups give 1.
     */
    private static int getFreeRgroupID(RgMolecule rgmol) {
        int rid = 0;
        for (int i = rgmol.getRgroupCount() - 1; i >= 0; i--) {
            rid = Math.max(rgmol.getRgroupId(i), rid);
        }
        rid++;
        return rid;
    }

    private void addRgroupDefinitionMember(RgMolecule extendedMarkush,
                        MolAtom extendedHomologyAtom, int[] homologyAtomNeighbours, Molecule rgroup
                        ) throws SearchException {
        // Indexed by attachment order minus one, the same positions as homologyAtomNeighbours.
        MolAtom[] rligands = new MolAtom[homologyAtomNeighbours.length];
        for (int i = rgroup.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = rgroup.getAtom(i);
            IntVector attachments = (IntVector) atom.getProperty(ATTACHMENT);
            if (attachments != null) {
                atom.putProperty(ATTACHMENT, null);
                final int size = attachments.size();
                for (int j = 0; j < size; j++) {
                    int order = attachments.get(j);
                    // Orders run from 1 to the number of neighbours, as assigned in
                    // setAttachmentProperties.
                    final MolAtom neighbour = extendedMarkush.getAtom(homologyAtomNeighbours[order - 1]);
                    MolImportUtil.addCleanedRgroupAttachmentPoint(atom, order, 1);
                    // The ligand for this order is either the neighbour bonded directly to the
                    // R-atom or the atno 138 atom whose RLIGAND points to it.
                    MolAtom ligand = getConnection(extendedHomologyAtom, neighbour);
                    assert ligand != null : extendedHomologyAtom + " R" +
                                extendedHomologyAtom.getRgroup() + " : " + neighbour;
                    rligands[order - 1] = ligand;
                }
            }
        }

        final boolean success = MolImportUtil.setLigandOrders(extendedHomologyAtom, rligands);
        assert success;

        // An identical existing member is reused instead of added twice; either way the member's
        // atoms are colored.
        if (duplicateChecker == null) {
            duplicateChecker = new DuplicateCheck();
        }
        int rid = extendedHomologyAtom.getRgroup();
        Molecule containedRgroup = duplicateChecker.getRgroupMember(extendedMarkush, rid, rgroup);
        if (containedRgroup == null) {
            // A member copied without coordinates is cleaned to 2D before it is added.
            if (rgroup.getDim() == 0) {
                rgroup.clean(2, null);
            }
            extendedMarkush.addRgroup(rid, rgroup);
            colorAtoms(rgroup);
        } else {
            colorAtoms(containedRgroup);
        }
    }

    private static void clearRLigandProperties(Molecule mol) {
        final MoleculeGraph union = mol.getGraphUnion();
        for (int i = union.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = union.getAtom(i);
            int atno = atom.getAtno();
            // Drops the temporary RLIGAND and NEIGHBOURS caches from every atom of the union
            // graph.
            if (atno == 138) {
                atom.putProperty(RLIGAND, null);
            } else if (atno == 134) {
                atom.putProperty(NEIGHBOURS, null);
            }
        }
    }

    /**
     * Returns the ligand itself when bonded directly, otherwise the atno 138 ligand cached as
     * standing for it, or null.
     */
    private MolAtom getConnection(MolAtom atom, final MolAtom rligand) {
        MolBond bond = atom.getBondTo(rligand);
        if (bond != null) {
            return rligand;
        }
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            MolAtom ligand = atom.getLigand(i);
            if (ligand.getAtno() == 138 && ligand.getProperty(RLIGAND) == rligand) {
                return ligand;
            }
        }
        return null;
    }

    /**
     * Maps Supergraph indexes to Markush union indexes, keeping negative entries for unmatched
     * query atoms.
     */
    private static int[] getMarkushHit(Supergraph sg, int[] hit) {
        int[] markushHit = new int[hit.length];
        for (int i = 0; i < hit.length; i++) {
            markushHit[i] = hit[i] < 0 ?
                        hit[i] : sg.getMarkushUnionIndex(hit[i]);
        }
        return markushHit;
    }

    /**
     * One pair per bond leaving the group, e.g. group {2, 3} with atom 3 bonded to 4 gives {3, 4};
     * an outside atom bonded to two group atoms gives two pairs.
     */
    private static int[][] getAttachments(final Molecule mol, final int[] group) {
        ArrayList<int[]> attachments = new ArrayList<int[]>();
        for (int i : group) {
            MolAtom atom = mol.getAtom(i);
            for (int k = atom.getBondCount() - 1; k >= 0; k--) {
                MolAtom ligand = atom.getLigand(k);
                int j = mol.indexOf(ligand);
                if (findInArray(j, group) == -1) {
                    attachments.add(new int[] {i, j});
                }
            }
        }
        return attachments.toArray(new int[attachments.size()][]);
    }

    /**
     * RLigand-corrected array of adjacent atom indexes.
     * Uses real parents for Rn atom ordering.
     */
    private int[] findNeighbours(RgMolecule rgmol, final MolAtom atom) {

        // An atom with no bonds borrows the bond count of the nearest ancestor R-atom that has
        // bonds; with no such ancestor there are no neighbours.
        final MolAtom patom = getRealParentRAtom(rgmol, atom);
        if (patom == null) {
            return new int[0];
        }

        // Adds one attachment point per ancestor bond so the atom has ligands to enumerate below.
        setMissingAttachmentPoints(rgmol, atom, patom);

        int[] neighbours = new int[atom.getBondCount()];

        MolAtom ratom = null;
        for (int i = 0; i < neighbours.length; i++) {
            MolAtom ligand = atom.getLigand(i);
            if (ligand.getAtno() == 138) {
                // replace R_i with the actual ligand
                if (ratom == null) {
                    ratom = MolImportUtil.findParentRAtom(rgmol, atom);
                }
                if (ratom != null) {
                    MolAtom realLigand = (MolAtom) ligand.getProperty(RLIGAND);
                    if (realLigand == null) {
                        realLigand = findRealRAtomLigand(rgmol, ratom, ligand.getRgroupAttachmentPointOrder());
                        assert realLigand != null;
                        ligand.putProperty(RLIGAND, realLigand);
                    }
                    ligand = realLigand;
                }
            }
            // Positions follow the atom's bond order, and that position plus one is the attachment
            // order used elsewhere.
            neighbours[i] = rgmol.indexOf(ligand);
        }

        return neighbours;
    }

    /**
     * Returns the parental multiatom of the this atom that has attachment bonds.
     */
    private static MolAtom getRealParentRAtom(RgMolecule rgmol, MolAtom atom) {
         // Returns the atom itself when it already has bonds, otherwise climbs the parent R-atom
         // chain.
         while (atom.getBondCount() == 0) {
            atom = MolImportUtil.findParentRAtom(rgmol, atom);
            if (atom == null) {
                return null;
            }
        }
        return atom;
    }

    /**
     * Sets and orders each missing RLIGAND atom for each multiatom from atom to patom.
     */
    private static void setMissingAttachmentPoints(RgMolecule rgmol, MolAtom atom, final MolAtom patom) {
        // Each atom from the given one up to, but not including, patom gets points numbered 1 to
        // n, where n is patom's bond count, and its ligand order set to them.
        while (atom != patom) {
            MolAtom[] rligands = new MolAtom[patom.getBondCount()];
            for (int i = rligands.length - 1; i >= 0; i--) {
                rligands[i] = MolImportUtil.addCleanedRgroupAttachmentPoint(atom, i + 1, 1);
            }
            MolImportUtil.setLigandOrders(atom, rligands);
            atom = MolImportUtil.findParentRAtom(rgmol, atom);
        }
    }

    /**
     * Walking up the neighoburs of ratom eventually reaching a non-multiatom
     * ligand attached by order, and returns that ligand.
     */
    private static MolAtom findRealRAtomLigand(RgMolecule rgmol, MolAtom ratom, int order) {
        // If the ligand by order is again an atno 138 atom, the same order lookup repeats on the
        // parent R-atom using that atom's attachment order, until a real atom is reached.
        MolAtom ligand = MolImportUtil.getLigandByOrder(ratom, order);
        if (ligand == null) {
            return null;
        }
        while (ligand.getAtno() == 138) {
            ratom = MolImportUtil.findParentRAtom(rgmol, ratom);
            order = ligand.getRgroupAttachmentPointOrder();
            ligand = findRealRAtomLigand(rgmol, ratom, order);
        }
        return ligand;
    }

    /**
     * For example, hit {5, -1, 5, 7} with value 5 gives {0, 2}.
     */
    private static int[] getMatchingIndexes(int[] hit, int value) {
        IntVector matchingIndexes = new IntVector();
        for (int i = 0; i < hit.length; i++) {
            if (hit[i] == value) {
                matchingIndexes.add(i);
            }
        }
        return matchingIndexes.toArray();
    }

    /**
     * Similar to findInArray, but parses the multicenter centers.
     */
    private int findInHomologyNeighbours(RgMolecule rgmol, int markushIndex, int[] homologyAtomNeighbours) {
        // Falls back to the central atom of a multicenter containing the Markush atom when the
        // atom itself is no neighbour.
        int k = findInArray(markushIndex, homologyAtomNeighbours);
        if (k == -1) {
            MulticenterSgroup msg = getContainingMulticenter(rgmol, markushIndex);
            if (msg != null) {
                MolAtom ca = msg.getCentralAtom();
                if (ca != null) {
                    k = findInArray(rgmol.indexOf(ca), homologyAtomNeighbours);
                }
            }
        }
        return k;
    }

    private MulticenterSgroup getContainingMulticenter(RgMolecule rgmol, int markushIndex) {
        MolAtom atom = rgmol.getAtom(markushIndex);
        for (int i = rgmol.getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sg = rgmol.getSgroup(i);
            // Sgroups of type 14 are cast to MulticenterSgroup; the last such group holding the
            // atom is returned.
            if ((sg.getType() == 14) && sg.hasAtom(atom)) {
                return (MulticenterSgroup) sg;
            }
        }
        return null;
    }

    /**
     * Linear scan returning the first matching position, or -1 when the value is absent.
     */
    private static int findInArray(int value, final int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isExpandable(final MolAtom atom) {
        final int atno = atom.getAtno();
        // The same atom kinds that get features of type 6, 1 and 3 in createFeatureTable.
        return atno == 134 ||
                atno == 128 ||
                atom.isLinkNode();
    }
}
