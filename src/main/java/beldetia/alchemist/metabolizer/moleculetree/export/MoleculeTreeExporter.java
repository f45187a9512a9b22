package beldetia.alchemist.metabolizer.moleculetree.export;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Writes data of the selected nodes of a metabolism tree to a file. The tree view offers every
 * exporter it was given in its export menu, sorted by name.
 */
public interface MoleculeTreeExporter {

    /**
     * @return the name shown in the export menu and as the title of the file chooser
     */
    String getExporterName();

    /**
     * @return the tool tip of the exporter's menu item
     */
    String getExporterDescription();

    /**
     * @return the file filters offered for the output; each is a MolFileFilter whose format is
     *         handed to {@link #export(AlchemistTreeView, File, String)}
     */
    FileFilter[] getSupportedFileFilters();

    /**
     * @return true if the exporter handles a selection of more than one node
     */
    boolean canExportMultipleSelection();

    /**
     * Writes the data of the tree view's selected nodes to the file.
     *
     * @param treeView the tree view whose selection is exported
     * @param file the output file
     * @param format the output format (option string of MolExporter)
     */
    void export(AlchemistTreeView treeView, File file, String format);
}
