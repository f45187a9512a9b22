package beldetia.sss.search;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * This class is a convenience class to store the results of the MarkushGenerator
 * and RGroupDecomposition in one instance.
 * The calculation of an instance of RgDecompResults is made up of two steps,
 * both carried out by run():
 * <ol>
 *   <li>Getting a markush representation of the hits from the MarkushGenerator.</li>
 *   <li>Running the RGroupDecomposition on all the non-skipped targets to obtain the ligands and
 * ligand table rows.</li>
 * </ol>
 * A common SearchOptions object is used for both steps.
 *
 * In order to set and manage the input and the result of the calculation the following methods exists:
 * <ul>
 *   <li><i>Constructor(query, targets, SearchOptions, int attachmentType, int[] originalIds):</i>
 * standard constructor. </li>
 *   <li><i>setXX:</i>
 * These methods are for the (re)-definition of the parameters:
 * query, targets, searchOptions, attachmentType or originalIds.
 * Except for setOriginalIds, they invalidate the stored results.</li>
 *   <li><i>run:</i> Calculating the different representations of the results.</li>
 *   <li><i>get methods:</i> These return the stored values if it is possible or null.</li>
 *   <li><i>hasResults:</i> Inspection whether results are present.
 * If the returned value is <i>false</i>, any of the get methods may return <i>null</i>.</li>
 * </ul>
 */
public class RgDecompResults {
    /**
     * The query of the MarkushGenerator and the RGroupDecomposition.
     */
    private Molecule query = null;
    /**
     * The targets of the RGroupDecomposition and MarkushGenerator.
     */
    private Molecule[] targets = null;
    /**
     * The search options used by both the MarkushGenerator and the RGroupDecomposition.
     */
    private MolSearchOptions searchOptions = new MolSearchOptions();
    /**
     * The attachment type passed to the RGroupDecomposition.
     */
    private int attachmentType = 1;
    /**
     * The original ids of the targets: originalIds[0] contains the original id
     * of internal target index 0, and so on.
     */
    private int[] originalIds = null;
    /**
     * Scaffold part of the decomposition.
     * If all targets are skipped the scaffold is the query.
     * The scaffold is null, if the results are not set up.
     */
    private Molecule scaffold = null;
    /**
     * The number of ligands.
     * The noLigands is set up to Integer.MIN_VALUE, if the results are not set.
     */
    private int noLigands = Integer.MIN_VALUE;
    /**
     * The ligands coming from RGroupDecomposition for each target.
     * The rgDecomps is null, if the results are not set up, and the inner elements
     * are null for the skipped targets.
     */
    private Molecule[][] rgDecomps = (Molecule[][]) null;
    /**
     * Ligand table of the target molecules.
     * rgDecompTable[0] is the header, the following elements are the rows
     * of the non-skipped targets.
     */
    private Molecule[][] rgDecompTable = (Molecule[][]) null;
    /**
     * Resulting Markush representation of the hits from the MarkushGenerator.
     * The markush is null, if the results are not set up.
     */
    private RgMolecule markush = null;
    /**
     * The target indexes skipped by the MarkushGenerator, in ascending order.
     */
    private int[] skipped = null;
    /**
     * The hasResults is true, if the results are set up.
     */
    private boolean hasResults = false;

    /**
     * Construct a new instance of RgDecompResults with given results.
     *
     * @param scaffold scaffold part of the decomposition.
     * @param noLigands the number of the ligands.
     * @param rgDecomps array object.
     * @param markush markush molecule.
     * @param skippedIds skipped ids.
     */
    public RgDecompResults(final Molecule scaffold, final int noLigands,
                           final Molecule[][] rgDecomps, final RgMolecule markush,
                           final int[] skippedIds) {
        this(scaffold, noLigands, rgDecomps, markush, skippedIds, null);
    }

    /**
     * Construct a new instance of RgDecompResults with given results.
     *
     * @param scaffold scaffold part of the decomposition.
     * @param noLigands the number of the ligands.
     * @param rgDecomps array object.
     * @param markush markush molecule.
     * @param skippedIds skipped ids.
     * @param originalIds original ids.
     */
    public RgDecompResults(final Molecule scaffold, final int noLigands,
                           final Molecule[][] rgDecomps, final RgMolecule markush,
                           final int[] skippedIds, final int[] originalIds) {
        this.scaffold = scaffold;
        this.noLigands = noLigands;
        this.rgDecomps = rgDecomps;
        this.markush = markush;
        this.skipped = skippedIds;
        this.originalIds = originalIds;
        // Both result constructors and option constructors force hit ordering 1 on the stored
        // options.
        searchOptions.setHitOrdering(1);

        // Results given directly are marked present, so run() does nothing until a setter clears
        // them.
        hasResults = true;
    }

    /**
     * Construct a new instance of RgDecompResults.
     *
     * @param query search query.
     * @param targets search targets.
     * @param options search options.
     * @param attachmentType attachment type.
     */
    public RgDecompResults(final Molecule query, final Molecule[] targets,
                           final SearchOptions options,
                           final int attachmentType) {
        this(query, targets, options, attachmentType, (int[]) null);
    }

    /**
     * Construct a new instance of RgDecompResults.
     *
     * @param query search query.
     * @param targets search targets.
     * @param options search options.
     * @param attachmentType attachment type.
     * @param originalIds original ids.
     */
    public RgDecompResults(final Molecule query, final Molecule[] targets,
                           final SearchOptions options, final int attachmentType,
                           final int[] originalIds) {
        this.query = query;
        this.targets = targets;
        options.clonecopy(this.searchOptions);
        // Set after clonecopy, so the caller's hit ordering cannot override it.
        this.searchOptions.setHitOrdering(1);
        this.attachmentType = attachmentType;

        // hasResults stays false, so the getters return null until run() is called.
        this.originalIds = originalIds;
    }

    /**
     * Getting the scaffold of the RGroupDecomposition.
     *
     * @return the scaffold molecule
     */
    public Molecule getScaffold() {
        if (hasResults) {
            return this.scaffold;
        }

        return null;
    }

    /**
     * Getting the number of the ligands.
     *
     * @return the number of ligands.
     */
    public int getLigandsNumber() {
        if (hasResults) {
            return this.noLigands;
        }

        return Integer.MIN_VALUE;
    }

    /**
     * Getting the array of ligands coming from RGroupDecomposition
     * for each target.
     *
     * @return RgDecomp object.
     */
    public Molecule[][] getHitsAsRgDecomp() {
        if (hasResults) {
            return this.rgDecomps;
        }

        return (Molecule[][]) null;
    }

    /**
     * Getting ligand table of the target molecules.
     * Element 0 is the header.
     *
     * @return ligand table.
     */
    public Molecule[][] getHitsAsTable() {
        // Also null when no row was filled, which happens when every target was skipped.
        if (hasResults && (rgDecompTable != null) && (rgDecompTable[0] != null)) {
            return this.rgDecompTable;
        }

        return (Molecule[][]) null;
    }

    /**
     * Getting results of the MarkushGenerator.
     *
     * @return the markush results.
     */
    public RgMolecule getHitsAsMarkush() {
        if (hasResults) {
            return this.markush;
        }

        return null;
    }

    /**
     * Getting the skipped target indexes.
     * If originalIds are set, the original ids of the skipped targets are returned.
     *
     * @return int[] result.
     */
    public int[] getSkippedIds() {
        if (hasResults) {
            int ret[];

            if (originalIds == null) {
                // Without original ids the internal skipped array itself is returned.
                return skipped;
            } else {
                // Each skipped internal index is looked up in originalIds, so originalIds must
                // cover every target index.
                ret = new int[skipped.length];

                for (int i = 0; i < ret.length; i++) {
                    ret[i] = originalIds[skipped[i]];
                }

                return ret;
            }
        }

        return null;
    }

    /**
     * Getting the indexes of the targets that are not skipped.
     * If originalIds are set, the original ids of these targets are returned.
     *
     * @return int[] result.
     */
    public int[] getIncludedIds() {
        // Walks the targets from the end while stepping back through skipped, which must be
        // ascending; ret has targets.length - skipped.length entries in ascending order. Example:
        // 5 targets with skipped {1, 3} give {0, 2, 4}.
        if (hasResults) {
            final boolean orig = (originalIds != null);
            int sk = skipped.length - 1;
            int i = targets.length - 1;
            final int ret[] = new int[i - sk];
            int r = i - sk - 1;

            for (; i >= 0; --i) {
                if ((sk >= 0) && (skipped[sk] == i)) {
                    sk--;
                } else {
                    ret[r--] = orig ? originalIds[i] : i;
                }
            }

            return ret;
        }

        return (int[]) null;
    }

    /**
     * Running a calculation as both RGroup decomposition and Markush representation,
     * unless the results are already present.
     *
     * @throws beldetia.sss.search.SearchException in case of any error.
     */
    public void run() throws SearchException {
        if (!hasResults) {
            final MarkushGenerator mg = new MarkushGenerator();
            mg.setSearchOptions(this.searchOptions);

            try {
                mg.setQuery(this.query);
            } catch (SearchException e) {
                // The generator rejects a query without undefined R-atoms; the query is then
                // replaced by the R-grouped query from RGroupDecomposition and set again.
                if (e.getMessage().equals("The query should contain at least one undefined R-atom.")) {
                    // The input molecule does not contain R groups.
                    RGroupDecomposition rgd = new RGroupDecomposition();

                    rgd.setQuery(this.query);
                    // this.query is replaced, so the decomposition below and the scaffold of an
                    // all-skipped run use the R-grouped query.
                    this.query = rgd.getRGroupedQuery();

                    mg.setQuery(this.query);
                }
            }

            mg.setTargets(this.targets);
            this.markush = mg.generate();
            this.skipped = mg.getSkippedTargetIndexes();

            RGroupDecomposition rgd = new RGroupDecomposition();
            rgd.setSearchOptions(this.searchOptions);
            rgd.setAttachmentType(this.attachmentType);
            rgd.setQuery(this.query);

            int i, sk, nr, row;
            Decomposition d = null;

            sk = this.skipped.length - 1;
            nr = this.targets.length;
            this.rgDecomps = new Molecule[nr][];
            // One row per non-skipped target, plus the header at index 0. Example: 5 targets with
            // 2 skipped give sk = 1 and a table of 4 entries, with rows filled at 3, 2, 1.
            this.rgDecompTable = new Molecule[nr - sk][];
            // table rows are filled from the end, index 0 is kept for the header
            row = nr - sk - 1;

            this.noLigands = 0;

            // Targets are walked backwards so that skipped, in ascending order, can be consumed
            // from its end.
            for (i = this.targets.length - 1; i >= 0; i--) {
                if ((sk >= 0) && (this.skipped[sk] == i)) {
                    sk--;
                    // Skipped targets keep a null entry at their own index in rgDecomps.
                    this.rgDecomps[--nr] = null;
                } else {
                    rgd.setTarget(targets[i]);

                    d = rgd.findDecomposition();
                    this.rgDecompTable[row--] = rgd.findLigandTableRow(1);
                    this.rgDecomps[--nr] = d.getLigands();

                    // The header comes from the first target decomposed, which is the last
                    // non-skipped target in array order.
                    if (this.rgDecompTable[0] == null) {
                        this.rgDecompTable[0] = rgd.getLigandTableHeader(1, 1);
                    }

                    // noLigands ends as the ligand count of the lowest-index non-skipped target.
                    this.noLigands = this.rgDecomps[nr].length;
                }
            }

            // d is non-null only when some target was decomposed, and this test ensures that.
            if (this.targets.length > this.skipped.length) {
                this.scaffold = d.getQuery();
            } else {
                this.scaffold = this.query; // no decomposition was made, the query is the scaffold
            }

            this.hasResults = true;
        }
    }

    /**
     * Setting the query to search.
     *
     * @param query search query.
     */
    public void setQuery(final Molecule query) {
        this.query = query;
        this.hasResults = false;
    }

    /**
     * Setting the targets to calculate as RGroups and Markush.
     *
     * @param targets search targets.
     */
    public void setTargets(final Molecule[] targets) {
        this.targets = targets;
        this.hasResults = false;
    }

    /**
     * Setting the SearchOptions containing the hit characteristics.
     *
     * @param options search options.
     * @see SearchOptions
     * @see RGroupDecomposition
     */
    public void setSearchOptions(final SearchOptions options) {
        options.clonecopy(this.searchOptions);
        this.hasResults = false;
    }

    /**
     * Setting the attachmentType.
     *
     * @param attachmentType attachment type.
     * @see RGroupDecomposition
     */
    public void setAttachmentType(final int attachmentType) {
        this.attachmentType = attachmentType;
        this.hasResults = false;
    }

    /**
     * Setting the original ids.
     *
     * @param originalIds original ids.
     */
    public void setOriginalIds(final int[] originalIds) {
        // Unlike the other setters, this keeps the results, since original ids are applied only
        // when ids are read.
        this.originalIds = originalIds;
    }

    /**
     * Getting the status of the results.
     *
     * @return boolean if results exists
     */
    public boolean hasResults() {
        return this.hasResults;
    }
}
