/*
 * Gathers the reaction of each selected node and writes them through SimpleMoleculeExporter's
 * shared writer, in a reaction format chosen from FORMATS.
 */
package beldetia.alchemist.metabolizer.moleculetree.export;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistMoleculeTreeNode;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;

/**
 * Exports the reactions that lead to the selected tree nodes, in selection order. Nodes that
 * hold no reaction (the substrates at the roots) are left out.
 */
public class SimpleReactionExporter implements MoleculeTreeExporter {

    private static final String[] FORMATS = { "mrv", "rdf", "smiles", "rxn" };

    public String getExporterName() {
        return "Export reactions";
    }

    public String getExporterDescription() {
        return "Exports the reactions that produce the selected nodes";
    }

    public FileFilter[] getSupportedFileFilters() {
        // Reuses the molecule exporter's factory, so these are MolFileFilters as well.
        return SimpleMoleculeExporter.createFilters(FORMATS);
    }

    public boolean canExportMultipleSelection() {
        return true;
    }

    public void export(AlchemistTreeView treeView, File file, String format) {
        TreePath[] paths = treeView.getSelectionPaths();
        if (paths == null) {
            return;
        }
        // A list is used because the number of real reactions is known only after the check below.
        List<Molecule> reactions = new ArrayList<Molecule>();
        for (int i = 0; i < paths.length; i++) {
            Molecule reaction = ((AlchemistMoleculeTreeNode) paths[i].getLastPathComponent()).getReaction();
            // Skips molecules that are not reactions; if every one is skipped, an empty array is
            // passed and the file is still created or emptied.
            if (reaction.isReaction()) {
                reactions.add(reaction);
            }
        }
        SimpleMoleculeExporter.write(reactions.toArray(new Molecule[reactions.size()]), file, format);
    }
}
