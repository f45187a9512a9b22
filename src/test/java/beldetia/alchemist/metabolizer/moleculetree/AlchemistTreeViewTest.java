/*
 * Builds a substrate and two metabolite reactions by hand, each a RxnMolecule with the substrate
 * copy as component 0 and the product as component 1. Each reaction is tagged with properties that
 * name "substrate1" as its parent. The metabolizer calculator's calculateDominance and
 * setAccumulations fill in the values the tree shows. The test adds the three nodes to an
 * AlchemistTreeView, then checks that both metabolites sit under the substrate, the first
 * metabolite's accumulation and the renderer colours of two nodes. It is skipped without a
 * display.
 */
package beldetia.alchemist.metabolizer.moleculetree;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.metabolizer.MetabolizerCalculator;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;

import javax.swing.JTree;

import org.junit.Assume;
import org.junit.Test;

/**
 * The metabolizer's desktop tool: the metabolites of a substrate go into the tree under their
 * substrate and the borders show their categories. The metabolizer is licensed; the test hands
 * the tree what it gives once its check has passed.
 */
public class AlchemistTreeViewTest {

    /**
     * The code, parent code and tree count properties tie the reaction to the substrate, whose own
     * code and tree count are set to "substrate1" in the test.
     */
    private static RxnMolecule metabolite(Molecule substrate, String smiles, String code, String speed) throws Exception {
        RxnMolecule reaction = new RxnMolecule();
        reaction.addComponent(substrate.cloneMolecule(), 0);
        reaction.addComponent(MolImporter.importMol(smiles), 1);
        reaction.setProperty("Synthesis Code", code);
        reaction.setProperty("METABOLIZER_PARENTSYNTHESISCODE", "substrate1");
        reaction.setProperty("METABOLIC_TREE_COUNT", "substrate1");
        reaction.setProperty("SPEED_CATEGORY", speed);
        return reaction;
    }

    private static JTree findTree(Container container) {
        for (Component c : container.getComponents()) {
            // Depth-first search: a child container's whole subtree is searched before the next
            // sibling, and the first JTree found is returned; null if there is none.
            JTree tree = c instanceof JTree ? (JTree) c : c instanceof Container ? findTree((Container) c) : null;
            if (tree != null) {
                return tree;
            }
        }
        return null;
    }

    @Test
    public void metabolitesGoUnderTheirSubstrateWithCategoryBorders() throws Exception {
        // Assume makes the test count as skipped, not failed, when no display is available for the
        // Swing view.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        Molecule substrate = MolImporter.importMol("OCc1ccccc1");
        substrate.setProperty("Synthesis Code", "substrate1");
        substrate.setProperty("METABOLIC_TREE_COUNT", "substrate1");
        Molecule[] metabolites = {
                metabolite(substrate, "O=Cc1ccccc1", "rxn1(substrate1):1/1", "2"),
                metabolite(substrate, "OS(=O)(=O)OCc1ccccc1", "rxn2(substrate1):1/1", "-2")};
        // Dominance is computed over the substrate and both metabolites before any node exists;
        // accumulations are set only after the nodes are in the view's model, since
        // setAccumulations takes that model.
        MetabolizerCalculator.getInstance().calculateDominance(substrate, metabolites);

        AlchemistTreeView view = new AlchemistTreeView();
        AlchemistMoleculeTreeNode[] nodes = {new AlchemistMoleculeTreeNode(substrate),
                new AlchemistMoleculeTreeNode(metabolites[0]), new AlchemistMoleculeTreeNode(metabolites[1])};
        view.addNodes(nodes);
        MetabolizerCalculator.getInstance().setAccumulations((IterableDefaultTreeModel) view.getModel());

        assertEquals(2, nodes[0].getChildCount());
        assertEquals(nodes[0], nodes[2].getParent());
        // 100 : 0.01 of the substrate; the sulfate stays below the minor limit (0.1%)
        assertEquals(100 / 100.01f, nodes[1].getAccumulation(), 1e-6f);
        JTree tree = findTree(view);
        // The colour is asked through getNodeColor with the tree found inside the view; index 4 is
        // expected for the substrate and index 0 for the second metabolite.
        assertEquals(AlchemistMoleculeTreeCellRenderer.CATEGORY_COLOR[4], AlchemistMoleculeTreeCellRenderer.getNodeColor(tree, nodes[0]));
        assertEquals(AlchemistMoleculeTreeCellRenderer.CATEGORY_COLOR[0], AlchemistMoleculeTreeCellRenderer.getNodeColor(tree, nodes[2]));
    }
}
