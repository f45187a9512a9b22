package beldetia.sss.search;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.sss.search.ratom.LigandHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.QueryBond;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class represents an R-Group decomposition work unit.
 * It decomposes the search targets into a scaffold part and R-ligands
 * according to an R-group query.
 *
 * <p>To start working with this class, an initial query structure should be
 * set using the {@link #setQuery(Molecule)} method. The query is typically
 * a core-scaffold definition structure, possibly containing R-atoms as
 * labeled attachment points. If the query has no undefined R-atoms,
 * R-atoms are added in place of its implicit hydrogens
 * (see {@link #addRGroups(Molecule)}).</p>
 *
 * <p>The target should be set using the {@link #setTarget(Molecule)} method.
 * Decompositions can be fetched one by one using
 * {@link #findFirstDecomposition()}/{@link #findNextDecomposition()},
 * or as an R-table using {@link #findLigandTable(int, int)}.</p>
 *
 * @see #setQuery(Molecule)
 * @see #setTarget(Molecule)
 * @see #findDecomposition(boolean)
 */
public class RGroupDecomposition extends StandardizedMolSearch implements Licensable {
    /** the license environment used for license checks */
    private String licenseEnvironment = "";

    // Constants

    /** format ID for adding an extra molecule column to the R-table */
    public static final int COL_MOLECULE = 1;

    /** format ID for adding an extra scaffold column to the R-table */
    public static final int COL_SCAFFOLD = 2;

    /** format ID for omitting the R-table header */
    public static final int HEADER_NONE = 0;

    /** format ID for adding RGROUP atoms to the R-table header */
    public static final int HEADER_RGROUP = 1;

    /** format ID for adding AAM atom forms the R-table header */
    public static final int HEADER_MAP = 2;

    /** Attachment point annotation separator. */
    public static final String SEPARATOR = ";";

    /** <p>No attachments are annotated.</p> */
    public static final int ATTACHMENT_NONE = 0;

    /** <p>Use the R-group atom attachment points.</p> */
    public static final int ATTACHMENT_POINT = 1;

    public static final int ATTACHMENT_MAP = 2;

    /** <p>Use the attachment-point numeric label.</p> */
    public static final int ATTACHMENT_LABEL = 3;

    public static final int ATTACHMENT_RLABEL = 5;

    /** <p>Use the attachment-point atom.</p> */
    public static final int ATTACHMENT_ATOM = 4;

    // Instance variables

    private int[] ratomToColumn = null;

    /** the object that transforms R-grouped structures to ligand form and vica versa */
    private LigandHandler ligandHandler = new LigandHandler();

    /**
     * the query as it originally has been set by the user,
     * if R-atoms were added to it; null otherwise.
     */
    private Molecule origQuery = null;

    /** Constructor for class. The default attachment type is attachment point. */
    public RGroupDecomposition() {
        setAttachmentType(ATTACHMENT_POINT);
    }

    // Methods

    /**
     * Sets the attachment atom type to be returned in the findDecomposition() method call.
     * @param type the attachment type, one of the ATTACHMENT_ constants
     * @see LigandHandler#setAttachmentType(int)
     */
    public void setAttachmentType(int type) {
        ligandHandler.setAttachmentType(type);
    }

    /**
     * Sets the R-ligand equality check of the search options.
     * @param sameRGroupSameStructure if true, ligands of the same R-group
     *        have to be structurally the same.
     */
    public void setSameRGroupSameStructure(boolean sameRGroupSameStructure) {
        getSearchOptions().setRLigandEqualityCheck(sameRGroupSameStructure);
    }

    /** Adds explicit H atoms to the chemical structure (does not generate coordinates). */
    public static void addHydrogens(Molecule query) {
        query.valenceCheck();
        query.hydrogenize(true);
    }

    /**
     * Adds R-atoms to the core structure in place of the implicit hydrogens of its atoms,
     * connected by bonds of type 0. The added R-atoms get R-group ids greater than
     * the greatest R-group id already present in the query.
     * @see #addRGroups(Molecule, int) to specify the bond type of the R-atoms attached to the core
     */
    public static void addRGroups(Molecule query) {
        addRGroups(query, 0);
    }

    /**
     * Adds R-atoms to the core structure in place of the implicit hydrogens of its atoms.
     * The added R-atoms get R-group ids greater than the greatest R-group id
     * already present in the query.
     * @param bondType single/double/triple
     * @see #addRGroups(Molecule)
     */
    public static void addRGroups(Molecule query, int bondType) {
        query.valenceCheck();
        // The skeleton is cloned before any R-atom is added, so its atom indices match the query's
        // original atoms in the loop below. For a non-query molecule the skeleton is the query
        // itself.
        Molecule skeleton = (query.isQuery() ?
                             generateSkeleton(query) :
                             query);    // must be outside the coming cycle

        // determine the greatest R-atom ID in the query
        int rgindex = 0;

        // New R-group ids continue above the greatest existing one. Existing R1 and R3 make the
        // added R-atoms R4, R5, and so on.
        for (int i = query.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = query.getAtom(i);
            if (atom.getAtno() == 134) {
                rgindex = Math.max(atom.getRgroup(), rgindex);
            }
        }

        List<MolAtom> atoms = null;
        int dim = query.getDim();
        if (dim == 2) {
            // Memorize the original atoms so that their coordinates stay fixed when cleaning.
            atoms = new ArrayList<>();
            Collections.addAll(atoms, query.getAtomArray());
        }

        // The loop starts from the atom count before any R-atom is added, so only original atoms
        // get R-atoms. Lower indices stay valid as atoms are added.
        for (int i = query.getAtomCount() - 1; i >= 0; i--) {
            MolAtom satom = skeleton.getAtom(i);
            MolAtom atom = query.getAtom(i);
            // The replacement count is computed once per atom, before its new bonds exist, so
            // adding bonds does not shrink it mid-loop.
            for (int j = getImplHReplacementCount(satom, bondType)-1; j >= 0; j--) {
                MolAtom rgatom = new MolAtom(134);
                rgatom.setRgroup(++rgindex);
                MolBond rgbond = new MolBond(rgatom, atom);
                rgbond.setType(bondType);
                query.add(rgatom);
                query.add(rgbond);
            }
        }

        if (dim == 2) {
            // Clean only the added R-atoms, keeping the original atoms fixed.
            IntVector indexes = new IntVector(atoms.size());
            for (MolAtom atom : atoms) {
                // Indices are looked up after the additions, so they refer to the grown molecule.
                indexes.add(query.indexOf(atom));
            }
            int[] fixed = indexes.toArray();
            // Only the added R-atoms are moved; the original atoms keep their 2D coordinates.
            query.partialClean(dim, fixed, null);

        } else if (dim != 0) {
            // Clean the whole structure.
            query.clean(dim, null);
        }
    }

    /**
     * Generates a query skeleton for the underlying query.
     * Query properties are cleared, generic atoms are replaced by concrete ones,
     * and generic bond types are replaced by concrete bond types.
     */
    private static Molecule generateSkeleton(Molecule query) {
        // The caller's query is left unchanged; only the clone is made concrete.
        Molecule skeleton = query.cloneMolecule();
        for (int i = skeleton.getAtomCount()-1; i >= 0; i--) {
            MolAtom atom = skeleton.getAtom(i);
            atom.clearQProps();
            int atno = atom.getAtno();
            if (atno == 131) {
                atom.setAtno(6);
            } else if (atno == 128) {
                // A null or empty list returns 128, so the atom keeps its number.
                atom.setAtno(getRepresentativeAtno(atom.getList()));
            }
        }
        for (int i = skeleton.getBondCount()-1; i >= 0; i--) {
            MolBond bond = skeleton.getBond(i);
            if (bond instanceof QueryBond) {
                ((QueryBond)bond).setQuerystr(null);
            }
            int type = bond.getType();
            int leastType = getLeastBondType(type);
            if (leastType != type) {
                bond.setType(leastType);
            }
        }
        // Implicit hydrogen counts are recomputed after the atoms and bonds became concrete,
        // because addRGroups reads them from the skeleton.
        skeleton.valenceCheck();
        return skeleton;
    }

    /**
     * Finds a representative atom # from an atom list.
     * The representative atom is the non-halogen atom that has the greatest possible
     * oxidation state among the atoms in the list. If there is no such atom,
     * the first atom of the list is returned.
     */
    private static int getRepresentativeAtno(int[] atnos) {
        if (atnos == null || atnos.length == 0) {
            return 128;
        }
        // If every entry is a halogen, the first entry is returned even though it is a halogen.
        int repr = atnos[0];
        int m = Integer.MIN_VALUE;

        for (int atno : atnos) {
            if (isHalogen(atno)) {
                continue;
            }
            int state = getOxState(atno);

            // Strict comparison keeps the earliest atom on ties. Elements with no oxidation state
            // stay at Integer.MIN_VALUE and are never picked.
            if (m < state) {
                m = state;
                repr = atno;
            }
        }
        return repr;
    }

    /**
     * Returns the greatest oxidation state of an element,
     * or Integer.MIN_VALUE if it has none.
     */
    private static int getOxState(int atno) {
        int m = Integer.MIN_VALUE;
        for (int k = MolAtom.numoxstatesOf(atno) - 1; k >= 0; k--) {
            int oxstate = MolAtom.oxstateOf(atno, k);
            m = Math.max(oxstate, m);
        }
        return m;
    }

    /** Returns true for F, Cl, Br, I and At.  */
    private static boolean isHalogen(int atno) {
        return atno == 9 ||
               atno == 17 ||
               atno == 35 ||
               atno == 53 ||
               atno == 85;
    }

    /**
     * Returns the number of R-atoms to add to an atom: the implicit hydrogen count
     * divided by the bond multiplicity, but never more than 4 - atom.getBondCount().
     */
    private static int getImplHReplacementCount(MolAtom atom, int bondType) {
        // Integer division floors the count. For 3 implicit H and bond type 2: 3/2 = 1, and with 1
        // existing bond min(1, 3) = 1. With more than 4 bonds the result is negative, so no R-atom
        // is added.
        return Math.min(atom.getImplicitHcount()/getMultiplicity(bondType), 4 - atom.getBondCount());
    }

    private static int getMultiplicity(int bondType) {
        // Every other type counts as 1, so the division above never divides by zero.
        switch (bondType) {
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                return 1;
        }
    }

    /** Maps generic bond types to a concrete bond type;
     * other bond types are returned unchanged.
     */
    private static int getLeastBondType(int bondType) {
        switch (bondType) {
            case 0:
            case 5:
            case 6:
                return 1;

            case 7:
                return 4;

            default:
                return bondType;
        }
    }

    /**
     * Sets whether the orientation of possible target ligands should match
     * the orientation of corresponding query ligands.
     *
     * @param align whether to align image ligands to query ligands
     * @see beldetia.sss.search.ratom.LigandHandler#setAlign
     */
    public void setAlign(boolean align) {
        ligandHandler.setAlign(align);
    }

    /**
     * Sets the search query. If the query has no undefined R-atoms,
     * R-atoms are added to a copy of it.
     * @param mol the core scaffold
     * @param undefinedRAtom undefined R-atom option of the search. Use -1 to set default.
     *        Default value is 3 for queries with undefined R-atoms, 4 for queries without.
     * @see SearchOptions#setUndefinedRAtom(int)
     * @see SearchOptions#getUndefinedRAtom()
     * @see #addRGroups(Molecule)
     */
    public void setQuery(Molecule mol, int undefinedRAtom) {
        // The column mapping depends on the query, so it is rebuilt lazily for the new one.
        ratomToColumn = null;
        origQuery = null;

        if (SearchUtil.hasUndefinedRAtom(mol)) {
            getSearchOptions().setUndefinedRAtom(undefinedRAtom == -1?
                                                 3 :
                                                 undefinedRAtom);
        } else {
            getSearchOptions().setUndefinedRAtom(undefinedRAtom == -1?
                                                 4 :
                                                 undefinedRAtom);
            // R-atoms are added to a clone, so the caller's molecule stays untouched and
            // getQuery() can return it.
            origQuery = mol;
            mol = mol.cloneMolecule();
            addRGroups(mol);
        }

        // The search and the ligand handler get the same R-grouped molecule.
        super.setQuery(mol);
        ligandHandler.setQuery(mol);
    }

    /** @see #setQuery(Molecule, int) */
    @Override
    public void setQuery(Molecule mol) {
        setQuery(mol, -1);
    }

    /**
     * Sets the search target.
     *
     * @param mol the molecule or reaction to be searched
     */
    @Override
    public void setTarget(Molecule mol) {
        super.setTarget(mol);
        ligandHandler.setTarget(mol);
    }

    /**
     * Returns the query as it has been set, without the added R-atoms.
     */
    @Override
    public Molecule getQuery() {
        return (origQuery == null? super.getQuery() : origQuery);
    }

    /**
     * Returns the query used by the search, including the added R-atoms.
     */
    public Molecule getRGroupedQuery() {
        return super.getQuery();
    }


    // SEARCH METHODS

    /**
     * Finds first decomposition. It is a shortcut for findDecomposition(true).
     * @see #findDecomposition(boolean)
     */
    public Decomposition findFirstDecomposition() throws SearchException {
        return findDecomposition(true);
    }

    /**
     * Finds next decomposition. It is a shortcut for findDecomposition(false).
     * @see #findDecomposition(boolean)
     */
    public Decomposition findNextDecomposition() throws SearchException {
        return findDecomposition(false);
    }

    /**
     * Finds first decomposition. It is a shortcut for findDecomposition(true).
     * @see #findDecomposition(boolean)
     */
    public Decomposition findDecomposition() throws SearchException {
        return findDecomposition(true);
    }

    /**
     * Finds next/first decomposition in the search target.
     *
     * @param first if true, the new search will start from the beginning;
     *              if false, it will yield the next occurrence.
     * @return the next decomposition, or null if no more decompositions exist.
     * @throws SearchException
     */
    public Decomposition findDecomposition(boolean first) throws SearchException {
        return getDecomposition(first?
                                findFirstGroup() :
                                findNextGroup());
    }

    /**
     * Gets the decomposition corresponding to a group hit.
     *
     * @param groupHit The group hit array as it is returned by findFirstGroup()
     *              or findNextGroup().
     * @return the assembled decomposition, or null if the input hit was null.
     * @see #findDecomposition(boolean)
     */
    private Decomposition getDecomposition(int[][] groupHit) {
        // The license is checked before the null test, so an exhausted search also throws without
        // a license.
        checkLicense();
        if (groupHit == null) {
            return null;
        }
        boolean fullSearch = getSearchOptions().getSearchType() == 4;
        ligandHandler.convertToLigands(groupHit, fullSearch);
        return new Decomposition(ligandHandler.getQuery(),
                                 ligandHandler.getTarget(),
                                 groupHit,
                                 ligandHandler.getQueryToRLigand(),
                                 ligandHandler.getScaffold(),
                                 ligandHandler.getAttachmentType());
    }


    // R-TABLE METHODS

    /**
     * Scans the target for decompositions, and returns an array of
     * R-table rows. Unless headerType is HEADER_NONE, the first row will
     * be the header.
     *
     * @param headerType HEADER_MAP/HEADER_RGROUP/HEADER_NONE.
     * @param addCols COL_MOLECULE/COL_SCAFFOLD/addition of two.
     *                0 if no extra columns needed.
     * @see #findLigandTableRow(int)
     * @see #getLigandTableHeader(int, int)
     */
    public Molecule[][] findLigandTable(int headerType, int addCols) throws SearchException {
        return findLigandTable(headerType, addCols, null);
    }

    /**
     * Scans the target for decompositions, and returns an array of
     * R-table rows. Unless headerType is HEADER_NONE, the first row will
     * be the header. Duplicate decompositions are skipped, and at most
     * 100 decompositions are collected.
     *
     * @param headerType HEADER_MAP/HEADER_RGROUP/HEADER_NONE.
     * @param addCols COL_MOLECULE/COL_SCAFFOLD/addition of two.
     *                0 if no extra columns needed.
     * @param colorTag Property label to store color information to.
     *                If null, the color is stored in the atoms.
     */
    public Molecule[][] findLigandTable(int headerType, int addCols, String colorTag) throws SearchException {
        ArrayList<Molecule[]> tableList = new ArrayList<Molecule[]>();
        ArrayList<Decomposition> decompositionList = new ArrayList<Decomposition>();
        if (headerType != HEADER_NONE) {
            tableList.add(getLigandTableHeader(headerType, addCols, colorTag));
        }

        // Only distinct decompositions count toward the limit of 100. The header row is extra, so
        // the result can hold 101 rows. The duplicate check is a linear scan over at most 100
        // entries.
        for (Decomposition dec = findFirstDecomposition();
             dec != null && decompositionList.size() < 100;
             dec = findNextDecomposition()) {
            boolean duplicate = false;

            for (Decomposition d : decompositionList) {
                if (dec.equals(d)) {
                    duplicate = true;
                    break;
                }
            }
            if (duplicate) {
                continue;
            }
            decompositionList.add(dec);
            tableList.add(getLigandTableRow(dec, addCols, colorTag));
        }
        Molecule[][] m = new Molecule[tableList.size()][];
        tableList.toArray(m);
        return m;
    }

    /**
     * Returns a row of the R-decomposition table.
     *
     * <br>Starts a new search.
     *
     * @return the R-table row of the first decomposition for this query and target,
     * or null if there is no decomposition.
     * @param addCols COL_MOLECULE/COL_SCAFFOLD/addition of two.
     * @see #findLigandTable(int, int)
     */
    public Molecule[] findLigandTableRow(int addCols) throws SearchException {
        return findLigandTableRow(addCols, null);
    }

    /**
     * Returns a row of the R-decomposition table.
     *
     * <br>Starts a new search.
     *
     * @return the R-table row of the first decomposition for this query and target,
     * or null if there is no decomposition.
     * @param addCols COL_MOLECULE/COL_SCAFFOLD/addition of two.
     * @param colorTag Property label to store color information to.
     *                If null, the color is stored in the atoms.
     * @see #findLigandTable(int, int)
     */
    public Molecule[] findLigandTableRow(int addCols, String colorTag) throws SearchException {
        // This restarts the search, so any ongoing findNextDecomposition() sequence is reset.
        Decomposition dec = findFirstDecomposition();
        if (dec == null) {
            return null;
        }
        return getLigandTableRow(dec, addCols, colorTag);
    }

    /** Returns the header row of the R-table. */
    public Molecule[] getLigandTableHeader(int headerType, int addCols) {
        return getLigandTableHeader(headerType, addCols, null);
    }

    /**
     * Returns the header row of the R-table: the extra columns
     * followed by one R-atom column per R-atom of the query.
     *
     * @param addCols COL_MOLECULE/COL_SCAFFOLD/addition of two.
     *                0 if no extra columns needed.
     */
    public Molecule[] getLigandTableHeader(int headerType, int addCols, String colorTag) {
        if (ratomToColumn == null) {
            setRAtomToColumn();
        }

        // One column per R-atom, plus one for each extra-column flag. With addCols 3 and two
        // R-atoms, n is 4.
        int n = 0;
        Molecule mol = ligandHandler.getQuery();
        for (int i = mol.getAtomCount()-1; i>=0; i--) {
            if (mol.getAtom(i).getAtno() == 134) {
                n++;
            }
        }

        if ((addCols & COL_MOLECULE) != 0) {
            n++;
        }
        if ((addCols & COL_SCAFFOLD) != 0) {
            n++;
        }
        Molecule[] header = new Molecule[n];

        Molecule query = null;
        if (addCols != 0) {
            // The clone is only stored in the header when COL_MOLECULE is set.
            query = mol.cloneMolecule();
        }

        Molecule scaffold = null;
        if ((addCols & COL_SCAFFOLD) != 0) {
            scaffold = mol.cloneMolecule();
            // Atoms are removed from the highest index down, so the indices still to be visited
            // stay valid.
            for (int i = scaffold.getAtomCount()-1; i>=0; i--) {
                MolAtom atom = scaffold.getAtom(i);
                if (atom.getAtno() == 134) {
                    scaffold.removeAtom(atom);
                }
            }
            if (colorTag != null) {
                Decomposition.color(scaffold, colorTag);
            } else {
                Decomposition.color(scaffold);
            }
        }

        if ((addCols & COL_MOLECULE) != 0) {
            if (colorTag != null) {
                Decomposition.color(query, colorTag);
            } else {
                Decomposition.color(query);
            }

            // For HEADER_MAP, each R-atom becomes an atno-131 atom whose atom map carries the
            // R-group id.
            if (headerType == 2) {
                for (int i = query.getAtomCount()-1; i>=0; i--) {
                    MolAtom atom = query.getAtom(i);
                    if (atom.getAtno() == 134) {
                        atom.setAtomMap(atom.getRgroup());
                        atom.setAtno(131);
                    }
                }
            }
        }

        // Extra columns come first, molecule before scaffold, and the R-atom columns follow at
        // offset k.
        int k = 0;
        if ((addCols & COL_MOLECULE) != 0) {
            header[k++] = query;
        }
        if ((addCols & COL_SCAFFOLD) != 0) {
            header[k++] = scaffold;
        }

        int count = mol.getAtomCount();
        for (int i = 0; i < count; i++) {
            if (mol.getAtom(i).getAtno() == 134) {
                int rid = mol.getAtom(i).getRgroup();
                MolAtom rgatom = null;
                if (headerType == 2) {
                    rgatom = new MolAtom(131);
                    rgatom.setAtomMap(rid);

                } else {
                    rgatom = new MolAtom(134);
                    rgatom.setRgroup(rid);
                }
                Molecule rgmol = new Molecule();
                rgmol.add(rgatom);
                if (colorTag != null) {
                    rgmol.setProperty(colorTag, "" + rid);
                } else {
                    // Without a color tag, the color is stored as set sequence rid + 1.
                    rgatom.setSetSeq(rid + 1);  //set color
                }
                assert ratomToColumn[i] >= 0;
                // Atom index i of the handler's query is looked up in a mapping built from
                // getRGroupedQuery(), so both must have the same atom order.
                header[k + ratomToColumn[i]] = rgmol;
            }
        }

        return header;
    }

    private Molecule[] getLigandTableRow(Decomposition dec, int addCols, String colorTag) {
        if (ratomToColumn == null) {
            setRAtomToColumn();
        }

        // Coloring is done before the target, scaffold and ligands are put into the row.
        if (colorTag == null) {
            dec.color();
        } else {
            dec.color(colorTag);
        }

        int k = 0;
        Molecule mol = getRGroupedQuery();
        for (int i = mol.getAtomCount()-1; i>=0; i--) {
            if (mol.getAtom(i).getAtno() == 134) {
                k++;
            }
        }

        int n = 0;
        if ((addCols & COL_MOLECULE) != 0) {
            n++;
        }
        if ((addCols & COL_SCAFFOLD) != 0) {
            n++;
        }
        Molecule[] row = new Molecule[k + n];

        // k is reused here as the offset of the first R-atom column.
        k = 0;
        if ((addCols & COL_MOLECULE) != 0) {
            row[k++] = dec.getTarget();
        }
        if ((addCols & COL_SCAFFOLD) != 0) {
            row[k++] = dec.getScaffold();
        }

        Molecule[] ligands = dec.getLigands();
        for (int i = 0; i < ligands.length; i++) {
            // Ligands are indexed by query atom; null entries leave their cell null.
            if (ligands[i] != null) {
                assert ratomToColumn[i] >= 0;
                row[k + ratomToColumn[i]] = ligands[i];
            }
        }

        return row;
    }

    /**
     * Determines which R-atoms occupy which columns.
     * Columns are ordered by R-group id, then by atom index;
     * non-R-atoms get -1.
     */
    private void setRAtomToColumn() {
        Molecule mol = getRGroupedQuery();
        int count = mol.getAtomCount();
        ratomToColumn = new int[count];
        Arrays.fill(ratomToColumn, -1);

        IntVector v = new IntVector(count);

        for (int i = 0; i < count; i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == 134) {
                // The key orders by R-group id, then by atom index, and key % count recovers the
                // index because i < count. With count 10, R2 at atom 3 gives 23 and R1 at atom 7
                // gives 17. After sorting, atom 7 gets column 0 and atom 3 gets column 1.
                v.add(atom.getRgroup() * count + i);
            }
        }
        v.sort();

        for (int i = v.size() - 1; i >= 0; i--) {
            ratomToColumn[v.get(i) % count] = i;
        }
    }

    // implement beldetia.license.Licensable interface

    /**
     * Returns whether the structure search module is licensed or not.
     */
    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Structure search", licenseEnvironment);
    }

    /**
     * Checks the license.
     * The R-Group Decomposition module needs the License "Structure search".
     */
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Structure search", licenseEnvironment);
    }

    /**
     * Sets the license environment of this object.
     */
    @Override
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }
}
