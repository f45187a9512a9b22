/*
 * Collects the molecule of each selected tree node and writes them all to one file through
 * MolExporter, in the format the user picked from the filters built from FORMATS. The static
 * helpers that build those filters and write the file are shared with the reaction exporter. Both
 * exporters therefore handle open, write and close failures the same way, by showing an error
 * rather than throwing.
 */
package beldetia.alchemist.metabolizer.moleculetree.export;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistMoleculeTreeNode;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;
import beldetia.formats.MolExporter;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;

/**
 * Exports the molecules of the selected tree nodes, one record each in selection order, with the
 * metabolism properties the nodes keep.
 */
public class SimpleMoleculeExporter implements MoleculeTreeExporter {

    /**
     * Format option strings; their order is the order of the filters in the file chooser.
     */
    private static final String[] FORMATS = { "mrv", "sdf", "smiles", "mol" };

    public String getExporterName() {
        return "Export molecules";
    }

    public String getExporterDescription() {
        return "Exports the molecules of the selected nodes";
    }

    public FileFilter[] getSupportedFileFilters() {
        return createFilters(FORMATS);
    }

    public boolean canExportMultipleSelection() {
        return true;
    }

    public void export(AlchemistTreeView treeView, File file, String format) {
        // With no selection the tree returns null and nothing is written, not even an empty file.
        TreePath[] paths = treeView.getSelectionPaths();
        if (paths == null) {
            return;
        }
        Molecule[] molecules = new Molecule[paths.length];
        for (int i = 0; i < paths.length; i++) {
            // Every selected node must be an AlchemistMoleculeTreeNode or the cast throws; the
            // molecules keep the order of the selection paths.
            molecules[i] = ((AlchemistMoleculeTreeNode) paths[i].getLastPathComponent()).getMolecule();
        }
        write(molecules, file, format);
    }

    /**
     * Makes a MolFileFilter for each format.
     */
    static FileFilter[] createFilters(String[] formats) {
        FileFilter[] filters = new FileFilter[formats.length];
        for (int i = 0; i < formats.length; i++) {
            filters[i] = new MolFileFilter(formats[i]);
        }
        return filters;
    }

    /**
     * Writes the structures to the file in the format; an error is shown to the user.
     */
    static void write(Molecule[] molecules, File file, String format) {
        FileOutputStream stream = null;
        MolExporter exporter = null;
        try {
            // Opening the stream replaces any earlier content, so even an empty array leaves the
            // old file overwritten.
            stream = new FileOutputStream(file);
            exporter = new MolExporter(stream, format);
            for (int i = 0; i < molecules.length; i++) {
                exporter.write(molecules[i]);
            }
        } catch (Exception e) {
            // Failures while opening or writing are shown to the user instead of thrown, so
            // callers never see them.
            AlchemistError.showError("Can not export to " + file.getAbsolutePath(), e);
        } finally {
            try {
                // The exporter wraps the stream, so it is closed first; either one stays null if
                // its creation failed and is then skipped.
                if (exporter != null) {
                    exporter.close();
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                AlchemistError.showError("Can not close " + file.getAbsolutePath(), e);
            }
        }
    }
}
