/*
 * Builds molecule tree nodes by driving a Metabolizer. A null parent expands the stored substrates
 * with level count 0, while a parent node runs one level on that node's reaction molecule. Each
 * real node returned is followed by a placeholder node holding an empty Molecule, whose unique ID
 * is "virtual" plus the real node's ID and whose parent ID points back to it. The Metabolizer
 * comes either from a reaction array given to a constructor or from initializeMetabolizer, which
 * loads libraryPath on first use. The canceled flag is shared by getTreeData,
 * initializeMetabolizer and open, and stops their loops.
 */
package beldetia.alchemist.metabolizer.moleculetree;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.utils.AlchemistProgressMonitor;
import beldetia.formats.MolImporter;
import beldetia.metabolizer.Metabolizer;
import beldetia.metabolizer.MetabolizerException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlchemistTreeViewInteractiveDataProvider implements
        AlchemistTreeViewDataProvider {

    public final static String PROPERTY_KEY_VIRTUAL_CHILDREN_IN_FILE_LEVEL = "MetabolizerTreeViewInteractiveDataProvider_ChildrenInFileLevel";
    public final static String PROPERTY_KEY_VIRTUAL_CHILDREN_IN_FILE = "MetabolizerTreeViewInteractiveDataProvider_ChildrenInFile";
    public final static String PROPERTY_KEY_VIRTUAL_CHILDREN_INDEX_FILE = "MetabolizerTreeViewInteractiveDataProvider_ChildrenIndexFile";

    /**
     * Stored flag that is only read and written through isCalcuateDominance and
     * setCalcuateDominance.
     */
    private boolean calcuateDominance = false;

    private String libraryPath = null;
    private beldetia.struc.Molecule substrates[] = null;
    private beldetia.metabolizer.Metabolizer metabolizer = null;

    /**
     * Set to the reaction count by the array constructors, and incremented by open() once per
     * record read from libraryPath.
     */
    private int molCount = 0;
    /**
     * Number of reactions read so far by initializeMetabolizer, which resets it to 0 on each call.
     */
    private int current = 0;
    private beldetia.alchemist.utils.AlchemistProgressMonitor pMon = null;
    /**
     * Cleared at the start of getTreeData and set when loading or metabolizing fails, which ends
     * the read and level loops early.
     */
    private boolean canceled = false;

    /**
     * The Metabolizer stays null here and is built from libraryPath by the first generateSubstrate
     * or getTreeData call.
     */
    public AlchemistTreeViewInteractiveDataProvider(String libraryPath,
            Molecule[] substrates) {
        this.libraryPath = libraryPath;
        this.substrates = substrates;
    }

    public AlchemistTreeViewInteractiveDataProvider(String libraryPath,
            Molecule[] substrates, boolean calculateDominance) {
        this.libraryPath = libraryPath;
        this.substrates = substrates;
        this.calcuateDominance = calculateDominance;
    }

    /**
     * libraryPath is null, so initializeMetabolizer never rebuilds this Metabolizer. If
     * construction throws, the error is shown and metabolizer stays null. Substrates also stay
     * null until setSubstrates is called.
     */
    public AlchemistTreeViewInteractiveDataProvider(RxnMolecule[] reactionLibrary) {
        try {
            this.libraryPath = null;
            this.molCount = reactionLibrary.length;
            this.metabolizer = new Metabolizer(0, reactionLibrary, true);
        } catch (MetabolizerException e) {
            AlchemistError.showError("Can not initialize Metabolizer", e);
        }
    }

    public AlchemistTreeViewInteractiveDataProvider(
            RxnMolecule[] reactionLibrary, boolean calculateDominance) {
        try {
            this.libraryPath = null;
            this.molCount = reactionLibrary.length;
            this.metabolizer = new Metabolizer(0, reactionLibrary, true);
            this.calcuateDominance = calculateDominance;
        } catch (MetabolizerException e) {
            AlchemistError.showError("Can not initialize Metabolizer", e);
        }
    }

    public Metabolizer getMetabolizer() {
        return this.metabolizer;
    }

    public void close() {
        this.substrates = null;
        this.libraryPath = null;
        this.metabolizer = null;
    }

    /**
     * Precondition: substrates is non-null and every element has a String "Synthesis Code"
     * property. The search is case-insensitive. For example, with codes "A1" and "b2",
     * updateSubstrate("B2", m) replaces index 1 and stamps m with "B2", so later lookups by that
     * code find it. With no match the array is left as it was, but a node is still generated for
     * mol.
     */
    public AlchemistMoleculeTreeNode[] updateSubstrate(String synthCode,
            Molecule mol) {
        List<Molecule> sub = new ArrayList<Molecule>(
                Arrays.asList(this.substrates));
        boolean updated = false;
        // The loop stops at the first match, so any later duplicates of the code are kept.
        for (int i = 0; i < sub.size() && !updated; i++) {
            Molecule molecule = sub.get(i);
            if (((String) molecule.getProperty("Synthesis Code"))
                    .equalsIgnoreCase(synthCode)) {
                mol.setProperty("Synthesis Code", synthCode);
                sub.set(i, mol);
                updated = true;
            }
        }
        this.substrates = sub.toArray(new Molecule[0]);
        return generateSubstrate(mol, synthCode);
    }

    /**
     * The node is generated with a null code, so it keeps whatever unique ID the node constructor
     * assigns.
     */
    public AlchemistMoleculeTreeNode[] addSubstrate(Molecule mol) {
        List<Molecule> sub = new ArrayList<Molecule>(
                Arrays.asList(this.substrates));
        sub.add(mol);
        this.substrates = sub.toArray(new Molecule[0]);
        return generateSubstrate(mol, null);
    }

    /**
     * Returns an empty array when next() yields null or the Metabolizer throws; otherwise it
     * returns exactly two elements, the node for the first generated molecule and its placeholder.
     */
    private AlchemistMoleculeTreeNode[] generateSubstrate(Molecule mol,
            String synthCode) {
        List<AlchemistMoleculeTreeNode> list = new ArrayList<AlchemistMoleculeTreeNode>();
        if (this.metabolizer == null) {
            initializeMetabolizer();
        }
        try {
            // These settings overwrite the shared Metabolizer's state, including any left by an
            // earlier getTreeData call.
            this.metabolizer.setLevelCount(0);
            this.metabolizer.setSubstrates(new Molecule[] { mol });
            this.metabolizer.setGeneratingSubstrates(true);
            Molecule[] molecules = this.metabolizer.next();
            if (molecules != null) {
                AlchemistMoleculeTreeNode node = new AlchemistMoleculeTreeNode(
                        molecules[0]);
                if (synthCode != null) {
                    node.setUniqueID(synthCode);
                }
                list.add(node);
                AlchemistMoleculeTreeNode virtual = new AlchemistMoleculeTreeNode(
                        new Molecule());
                // IterableDefaultTreeModel.isNodeRealParent matches this "virtual" + ID pattern in
                // a node's first child to treat the node as not yet expanded.
                virtual.setUniqueID("virtual" + node.getUniqueID());
                virtual.setParentID(node.getUniqueID());
                virtual.setProduction(0);
                list.add(virtual);
            }
        } catch (MetabolizerException e) {
            AlchemistError.showError("Metabolizer failed", e);
        }
        return list.toArray(new AlchemistMoleculeTreeNode[list.size()]);
    }

    /**
     * Removes only the first case-insensitive match. It returns no nodes, and the same property
     * precondition as updateSubstrate applies.
     */
    public void removeSubstrate(String synthCode) {
        List<Molecule> sub = new ArrayList<Molecule>(
                Arrays.asList(this.substrates));
        boolean removed = false;
        for (int i = 0; i < sub.size() && !removed; i++) {
            Molecule molecule = sub.get(i);
            if (((String) molecule.getProperty("Synthesis Code"))
                    .equalsIgnoreCase(synthCode)) {
                sub.remove(i);
                removed = true;
            }
        }
        this.substrates = sub.toArray(new Molecule[0]);
    }

    /**
     * Results are flattened in pairs. A next() batch [m1, m2] adds [n1, v1, n2, v2], and every
     * batch of every level is appended in order. When canceled or on failure, the nodes collected
     * so far are returned.
     */
    public AlchemistMoleculeTreeNode[] getTreeData(
            AlchemistMoleculeTreeNode parent, AlchemistProgressMonitor monitor) {
        String parentKey = parent == null ? null : parent.getUniqueID();
        List<AlchemistMoleculeTreeNode> list = new ArrayList<AlchemistMoleculeTreeNode>();
        // Resetting first means a cancel from an earlier run does not cut this one short, though
        // initializeMetabolizer may set it again right away.
        this.canceled = false;
        if (this.metabolizer == null) {
            initializeMetabolizer();
        }

        this.pMon = monitor;
        // A null monitor leaves the Metabolizer with whatever monitor it was given before.
        if (this.pMon != null) {
            this.metabolizer.setProgressMonitor(pMon);
        }
        try {
            // A parent whose key is null or the text "null" in any case is expanded with level
            // count 0. Any other parent gets 1, but its reaction is still used as the sole
            // substrate.
            this.metabolizer
                    .setLevelCount(parentKey == null
                            || parentKey.equalsIgnoreCase("null") ? 0 : 1);
            this.metabolizer
                    .setSubstrates(parent == null ? this.substrates
                            : new Molecule[] { parent.getReaction() });
            this.metabolizer.setGeneratingSubstrates(true);

            while (this.metabolizer.hasMoreLevel() && !canceled) {
                while (!this.metabolizer.isCurrentLevelEnded() && !canceled) {
                    Molecule[] molecules = this.metabolizer.next();
                    if (molecules != null) {
                        for (int i = 0; i < molecules.length && !canceled; i++) {
                            AlchemistMoleculeTreeNode node = new AlchemistMoleculeTreeNode(
                                    molecules[i]);
                            list.add(node);
                            AlchemistMoleculeTreeNode virtual = new AlchemistMoleculeTreeNode(
                                    new Molecule());
                            virtual.setUniqueID("virtual" + node.getUniqueID());
                            virtual.setParentID(node.getUniqueID());
                            virtual.setProduction(0);
                            list.add(virtual);
                        }
                    }
                }
                // This runs once after each inner loop ends, including when that loop ended
                // through cancellation.
                this.metabolizer.nextLevel();
            }
        } catch (MetabolizerException e) {
            AlchemistError.showError("Metabolizer failed", e);
            this.canceled = true;
        }
        // A failed or canceled run leaves the monitor not marked done.
        if (this.pMon != null && !this.canceled) {
            this.pMon.setDone(true);
        }
        return list.toArray(new AlchemistMoleculeTreeNode[list.size()]);
    }

    /**
     * Does nothing when libraryPath is null. Every record in the file must be a reaction, because
     * each one is cast to RxnMolecule. If canceled is already set, reading stops at once and the
     * Metabolizer is built from whatever was read.
     */
    private void initializeMetabolizer() {
        if (this.libraryPath == null) {
            return;
        }
        this.current = 0;
        MolImporter importer = null;
        try {
            importer = new MolImporter(this.libraryPath);
            List<RxnMolecule> reactions = new ArrayList<RxnMolecule>();
            Molecule mol = null;
            for (mol = importer.read(); mol != null && !canceled; mol = importer.read()) {
                reactions.add((RxnMolecule) mol);
                this.current++;
            }
            RxnMolecule[] reactionArray = reactions.toArray(new RxnMolecule[reactions
                    .size()]);
            // Same arguments as in the array constructors, so both paths build the Metabolizer the
            // same way.
            this.metabolizer = new Metabolizer(0, reactionArray, true);
        } catch (IOException e) {
            AlchemistError.showError("Can not initialize Metabolizer", e);
            this.canceled = true;
        } catch (MetabolizerException e) {
            AlchemistError.showError("Can not initialize Metabolizer", e);
            this.canceled = true;
        }
    }

    /**
     * Reads the whole library only to count its records. A read failure shows the error and sets
     * canceled.
     */
    public void open() {
        if (this.libraryPath != null) {
            MolImporter importer = null;
            try {
                importer = new MolImporter(this.libraryPath);
                while (importer.read() != null) {
                    this.molCount++;
                }
            } catch (IOException e) {
                AlchemistError.showError("Can not open data provider", e);
                this.canceled = true;
            }
        }
    }

    /**
     * The array is kept by reference. getTreeData uses it as it is, while add, update and remove
     * replace it with a rebuilt copy.
     */
    public void setSubstrates(Molecule[] substrates) {
        this.substrates = substrates;
    }

    public boolean isCalcuateDominance() {
        return this.calcuateDominance;
    }

    public void setCalcuateDominance(boolean calcuateDominance) {
        this.calcuateDominance = calcuateDominance;
    }
}
