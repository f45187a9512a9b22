/*
 * Runs the metabolizer calculator singleton and its storage classes on data built by hand. These
 * cover the dominance shares of metabolites by speed category, a round trip of the file storage
 * from one level to the next, and the accumulations, dominance maps, categories and major
 * metabolite lists over the small tree made by tree(). The calculator keeps data between calls, as
 * clear() and removeTreeData show, so each tree test uses its own tree code: "acc", "cat" or
 * "maj". The helper metabolite() sets the synthesis code and the speed category that the
 * calculator reads.
 */
package beldetia.metabolizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistMoleculeTreeNode;
import beldetia.alchemist.metabolizer.moleculetree.IterableDefaultTreeModel;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/**
 * The metabolizer is licensed; these tests run the parts it calls once the check has passed:
 * the dominance of the metabolites of a substrate, the storage of a level between
 * iterations, and the accumulations and categories of the metabolite tree of the desktop tool.
 */
public class MetabolizerCalculatorTest {

    private static Molecule metabolite(String smiles, String code, String speed) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.setProperty("Synthesis Code", code);
        m.setProperty("SPEED_CATEGORY", speed);
        return m;
    }

    @Test
    public void productionIsSharedBySpeedCategory() throws Exception {
        MetabolizerCalculator calculator = MetabolizerCalculator.getInstance();
        // Removes data left by earlier tests, such as the productions that the second step looks
        // up by synthesis code.
        calculator.clear();
        Molecule substrate = MolImporter.importMol("CCO");
        Molecule fast = metabolite("CC=O", "rxn1(s):1/1", "1");
        Molecule slow = metabolite("OCCO", "rxn2(s):1/1", "0");
        calculator.calculateDominance(substrate, new Molecule[] {fast, slow});
        // Here category "1" weighs 10 to 1 against category "0": the fast metabolite gets 10/11 ≈
        // 0.909 and the slow one 1/11 ≈ 0.091.
        assertEquals(10f / 11f, Float.parseFloat(fast.getProperty("PRODUCTION")), 1e-6f);
        assertEquals(1f / 11f, Float.parseFloat(slow.getProperty("TRANSMISSIVITY")), 1e-6f);
        // the next level starts from the production of its substrate, found by synthesis code
        Molecule next = MolImporter.importMol("CC(=O)O");
        // This code wraps the code of fast, so the single child starts from the 10/11 stored for
        // fast by the first call.
        next.setProperty("Synthesis Code", "rxn3(rxn1(s):1/1):1/1");
        Molecule parent = MolImporter.importMol("CC=O");
        parent.setProperty("Synthesis Code", "rxn1(s):1/1");
        calculator.calculateDominance(parent, new Molecule[] {next});
        assertEquals(10f / 11f, Float.parseFloat(next.getProperty("PRODUCTION")), 1e-6f);
        // an ignored metabolite gets nothing, the others share all
        slow.setProperty("IGNORED", "TRUE");
        calculator.calculateDominance(substrate, new Molecule[] {fast, slow});
        assertEquals(1f, Float.parseFloat(fast.getProperty("PRODUCTION")), 1e-6f);
        assertEquals(0f, Float.parseFloat(slow.getProperty("PRODUCTION")), 0f);
    }

    @Test
    public void fileStorageHandsMetabolitesToTheNextLevel() throws Exception {
        MetabolizerTemporaryStorage storage = new MetabolizerTemporaryFileStorage();
        MetabolizerExporter exporter = storage.getExporter();
        exporter.export(metabolite("CC=O", "rxn1(s):1/1", "1"));
        exporter.export(metabolite("OCCO", "rxn2(s):1/1", "0"));
        exporter.close();
        storage.newIteration();
        // The importer taken after newIteration reads back what the exporter wrote in the previous
        // iteration, in export order.
        MetabolizerImporter importer = storage.getImporter();
        assertEquals(2, importer.getMoleculeCount());
        List<String> codes = new ArrayList<String>();
        while (importer.hasNext()) {
            codes.add(importer.next().getProperty("Synthesis Code"));
        }
        assertEquals("[rxn1(s):1/1, rxn2(s):1/1]", codes.toString());
        storage.close();
    }

    @Test
    public void emptyFileGivesNoSubstrates() throws Exception {
        File empty = File.createTempFile("metabolizer", ".smiles");
        empty.deleteOnExit();
        MetabolizerImporter importer = new MetabolizerFileImporter(empty);
        assertFalse(importer.hasNext());
        assertEquals(0, importer.getMoleculeCount());
        importer.close();
        // Two successive calls with the same argument must give increasing indices.
        assertTrue(SynthesisIdSequencer.getInstance().getNextIndex(1) < SynthesisIdSequencer.getInstance().getNextIndex(1));
    }

    /**
     * A tree as the desktop tool holds it: substrate S (code tree) with metabolites A (share
     * 0.9, expanded into A1 0.5 and A2 0.5) and B (0.1, not expanded: a placeholder child).
     */
    private static IterableDefaultTreeModel tree(String tree, AlchemistMoleculeTreeNode[] nodes) throws Exception {
        AlchemistMoleculeTreeNode root = new AlchemistMoleculeTreeNode("GLOBAL_ROOT");
        IterableDefaultTreeModel model = new IterableDefaultTreeModel(root);
        // The first float of each node is its share of the parent (transmissivity) and the second
        // its production, so A1 gets 0.9 × 0.5 = 0.45.
        nodes[0] = add(model, root, tree, 0f, 0f);
        nodes[1] = add(model, nodes[0], "A(" + tree + ")", 0.9f, 0.9f);
        nodes[2] = add(model, nodes[0], "B(" + tree + ")", 0.1f, 0.1f);
        nodes[3] = add(model, nodes[1], "A1(A(" + tree + "))", 0.5f, 0.45f);
        nodes[4] = add(model, nodes[1], "A2(A(" + tree + "))", 0.5f, 0.45f);
        // B's only child is a placeholder whose ID starts with "virtual", marking B as not yet
        // expanded.
        add(model, nodes[2], "virtual" + nodes[2].getUniqueID(), 0f, 0f);
        return model;
    }

    /**
     * Builds a node with a fixed ethanol structure; a child of the global root is a substrate,
     * with no parent ID and its own code as the tree root code, while any other node takes its
     * tree root code from its parent.
     */
    private static AlchemistMoleculeTreeNode add(IterableDefaultTreeModel model, AlchemistMoleculeTreeNode parent,
            String code, float transmissivity, float production) throws Exception {
        AlchemistMoleculeTreeNode node = new AlchemistMoleculeTreeNode(MolImporter.importMol("CCO"));
        boolean substrate = parent == model.getRoot();
        node.setUniqueID(code);
        node.setParentID(substrate ? null : parent.getUniqueID());
        node.setTreeRootSynthesisCode(substrate ? code : parent.getTreeRootSynthesisCode());
        node.setProperty("TRANSMISSIVITY", transmissivity);
        node.setProperty("PRODUCTION", production);
        model.insertNodeInto(node, parent, parent.getChildCount());
        return node;
    }

    @Test
    public void accumulationStaysWhereTheTreeEndsAndExclusionSharesAnew() throws Exception {
        AlchemistMoleculeTreeNode[] n = new AlchemistMoleculeTreeNode[5];
        IterableDefaultTreeModel model = tree("acc", n);
        MetabolizerCalculator calculator = MetabolizerCalculator.getInstance();
        // Expected: the substrate and A, which have children, keep 0, while B and the A leaves
        // keep their productions.
        calculator.setAccumulations(model);
        // expanded nodes pass all on; leaves and unexpanded nodes keep what they get
        assertEquals(0f, n[0].getAccumulation(), 0f);
        assertEquals(0f, n[1].getAccumulation(), 0f);
        assertEquals(0.1f, n[2].getAccumulation(), 1e-6f);
        assertEquals(0.45f, n[3].getAccumulation(), 1e-6f);
        // excluding A2 gives its share to A1, excluding A gives all to B; nothing is set
        model.excludeNode(n[4]);
        Map<String, String> map = calculator.generateDominanceMap(model);
        // A1 takes A2's share as well: 0.45 + 0.45 = 0.9.
        assertEquals(0.9f, Float.parseFloat(map.get(n[3].getUniqueID())), 1e-6f);
        assertFalse(map.containsKey(n[4].getUniqueID()));
        assertEquals(0.45f, n[3].getAccumulation(), 1e-6f);
        model.excludeNode(n[1]);
        // With A excluded, B is the only metabolite left under the substrate and gets the whole
        // share, 1.
        assertEquals(1f, Float.parseFloat(calculator.generateDominanceMap(model).get(n[2].getUniqueID())), 1e-6f);
    }

    @Test
    public void categoriesAreMeasuredByTheHighestProductionOfTheTree() throws Exception {
        AlchemistMoleculeTreeNode[] n = new AlchemistMoleculeTreeNode[5];
        IterableDefaultTreeModel model = tree("cat", n);
        MetabolizerCalculator calculator = MetabolizerCalculator.getInstance();
        calculator.setAccumulations(model);
        // highest production 0.9: minor 1% and major 10% of it, the range between in three
        assertArrayEquals(new float[] {0.009f, 0.036f, 0.063f, 0.09f},
                calculator.getCategoryBorderRanges(n[3].getUniqueID(), 1f, 10f), 1e-6f);
        // The three steps between the borders are (0.09 − 0.009) / 3 = 0.027. A1's 0.45 lies above
        // the top border, giving category 5, and A's accumulation of 0 gives 1.
        assertEquals(5, calculator.calculateAccumulationCategory("cat", n[3].getUniqueID(), 1f, 10f));
        assertEquals(1, calculator.calculateAccumulationCategory("cat", n[1].getUniqueID(), 1f, 10f));
        // With 15% as major, the borders are 0.009, 0.051, 0.093 and 0.135, so B's 0.1 falls
        // between the last two and gets category 4.
        assertEquals(4, calculator.calculateAccumulationCategory("cat", n[2].getUniqueID(), 1f, 15f));
        // by path, an expanded node shows the best accumulation below it
        assertEquals(5, calculator.calculateAccumulationByPathCategory("cat", n[1].getUniqueID(), 1f, 10f));
        // 0.05 lies between the borders 0.036 and 0.063, which gives category 3.
        assertEquals(3, calculator.calculateProductionCategory(0.05f, "cat", 1f, 10f));
        // The overload without percentages puts 0.01 in category 2.
        assertEquals(2, calculator.calculateProductionCategory(0.01f, "cat"));
        // no production, an unknown node or a forgotten tree: no category
        assertEquals(0, calculator.calculateProductionCategory(0f, "cat"));
        // "virtualB(cat)" is the placeholder under B; asked for like any ID, it gets no category.
        assertEquals(0, calculator.calculateAccumulationCategory("cat", "virtualB(cat)", 1f, 10f));
        // Forgets the data of tree "cat", after which both kinds of lookup give 0.
        calculator.removeTreeData("cat");
        assertEquals(0, calculator.calculateAccumulationCategory("cat", n[3].getUniqueID(), 1f, 10f));
        assertEquals(0, calculator.calculateProductionCategory(0.5f, "cat"));
    }

    @Test
    public void majorMetabolitesAreWhatIsLeftLargestFirst() throws Exception {
        AlchemistMoleculeTreeNode[] n = new AlchemistMoleculeTreeNode[5];
        IterableDefaultTreeModel model = tree("maj", n);
        // A2's share is lowered to 0.25, so A1 and A2 no longer split A equally.
        n[4].setProperty("TRANSMISSIVITY", 0.25f);
        List<Molecule> all = MetabolizerCalculator.getInstance().calculateMajorMetaboliteList(model, 0f);
        List<String> codes = new ArrayList<String>();
        for (Molecule m : all) {
            codes.add(m.getProperty("Synthesis Code"));
        }
        // A1 gets 0.9 * 0.5 / 0.75 = 0.6, A2 0.3; the substrate and A keep nothing
        assertEquals("[A1(A(maj)), A2(A(maj)), B(maj)]", codes.toString());
        assertEquals(0.6f, Float.parseFloat(all.get(0).getProperty("ACCUMULATION")), 1e-6f);
        // With 0.5 instead of 0, one of the three metabolites is left out.
        assertEquals(2, MetabolizerCalculator.getInstance().calculateMajorMetaboliteList(model, 0.5f).size());
    }
}
