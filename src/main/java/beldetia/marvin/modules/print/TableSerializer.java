/*
 * Writes the molecules of a view panel's document storage into a temporary MRV file so that table
 * printing can read them back. The constructor records the visible rows, columns and R-group
 * setting and creates the file. saveViewPanelInBackground writes the exporter's opening text and
 * then schedules SaveThread on the view's sequential scheduler. SaveThread appends each document's
 * primary molecule and reschedules itself while the storage keeps growing. When it stops, it
 * writes the closing text, ends the hourglass and fires a fileSaveEnd event to the listeners
 * registered through addListener.
 */
package beldetia.marvin.modules.print;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMoleculeGraphIface;

import java.awt.EventQueue;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An independent helper class serializing molecules into a file to support table printing.
 */
class TableSerializer {

    /**
     * Name of the property change fired when serialization ends; the old value is null and the new
     * value is this serializer.
     */
    public final static String TABLESERIALIZE_END_PROPNAME="fileSaveEnd";

    /**
     * Stays null if the temporary file cannot be created; every write goes to this file by
     * appending.
     */
    private File file = null; // temporary file ready to use
    private int rows;
    private int cols;
    /**
     * Incremented by saveMol only when a molecule was actually written, so documents without a
     * primary molecule are not counted.
     */
    private int molcount = 0;
    /**
     * When false, a molecule implementing RgMoleculeGraphIface is replaced by its root graph
     * before export.
     */
    private boolean enableRgrps = false;

    private ViewPanel viewPanel;
    private PropertyChangeSupport changeListener = null;

    public TableSerializer(ViewPanel viewPanel) {
        this.viewPanel = viewPanel;
        rows = viewPanel.getVisibleRows();
        cols = viewPanel.getVisibleCols();
        enableRgrps = viewPanel.isEnableRgroups();

        Object resource = null;
        try {
            // Created in the default temporary directory with an .mrv suffix, and removed when the
            // JVM exits.
            File tmpfile = File.createTempFile("print",".mrv");
            tmpfile.deleteOnExit();
            file = tmpfile;
        } catch (IOException ex) {
            System.err.println("Cannot create temporary file.");
        }
    }

    /**
     * Returns false and writes nothing when the document is null or has no primary molecule. An
     * empty molecule is still written, but it is not reduced to its root graph.
     */
    private boolean saveMol(File file, MDocument mdoc, MolExportModule exporter) throws MolExportException, IOException {
        Molecule mol = ((mdoc != null) ? mdoc.getPrimaryMolecule(): null);

        if (mol != null && !mol.isEmpty() && !enableRgrps) {
            if (mol instanceof RgMoleculeGraphIface) {
                mol = (Molecule) ((RgMoleculeGraphIface) mol).getRootG();
            }
        }

        if (mol != null) {
            append2File((String)exporter.convert(mol));
            molcount++;
            return true;
        }
        return false;
    }

    /**
     * Appends the exporter's closing text. This runs on the scheduler thread, so a failure is
     * shown on the event dispatch thread.
     */
    private void endSave(File file, MolExportModule exporter, final String format) {
        try {
            append2File((String)exporter.close());
        } catch (final IOException ex) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    displayError("Cannot convert molecule(s) to `" + format + "' format", ex);
                }
            });
        }
    }

    private void displayError(String msg, Throwable th) {
        viewPanel.getErrorDisplay().error(msg, th);
    }

    public void addListener(PropertyChangeListener l) {
        if (changeListener == null)
            changeListener = new PropertyChangeSupport(this);
        changeListener.addPropertyChangeListener(l);
    }

    public void removeListener(PropertyChangeListener l) {
        if (changeListener != null) {
            changeListener.removePropertyChangeListener(l);
        }
    }

    /**
     * Because the old value is null, PropertyChangeSupport does not suppress the event as
     * unchanged.
     */
    private void notifyAboutTableSerializeEnd() {
        changeListener.firePropertyChange(TABLESERIALIZE_END_PROPNAME, null, this);
    }

    /**
     * Only the exporter lookup and the opening text run on the caller's thread; the molecules are
     * written later by SaveThread.
     */
    public void saveViewPanelInBackground() {
        final String format = "mrv";
        try {

            final MolExportModule exporter = MFileFormatUtil.createExportModule(format);
            if (exporter == null) {
                throw new Exception("Cannot load export module for '" + format + "'");
            }

            // The opening text must reach the file before any molecule, so it is appended here,
            // before scheduling.
            append2File((String)exporter.open(format));
            final SequentialScheduler scheduler = viewPanel.getViewHandler().getScheduler();

            scheduler.invokeLater(new SaveThread(file, exporter, format, scheduler),
                                    0, "printAll");

        } catch (SecurityException ex) {
            // Security failures are reported as a firewall error instead of a conversion error.
            viewPanel.getErrorDisplay().firewallError(ex, null);
        } catch (final Throwable ex) {
            displayError("Cannot convert molecule(s) to `" + format + "' format", ex);
        } finally {
            viewPanel.endHourglass();
        }
    }

    /**
     * Opens the file in append mode for each call and closes it again. The text is encoded with
     * the platform default charset.
     */
    private void append2File(String text) throws IOException {
        FileOutputStream fo = new FileOutputStream(file, true);
        fo.write(text.getBytes());
        fo.close();
    }

    public File getFile() {
        return file;
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    public int getMolCount() {
        return molcount;
    }

    /**
     * A Runnable that may run several times. startpos carries the resume index between runs, and
     * isStartedHourglass keeps beginHourglass to one call per save.
     */
    private class SaveThread implements Runnable {
        private File file;
        private final MolExportModule exporter;
        private final String format;
        private final SequentialScheduler scheduler;
        private int startpos = 0;
        private boolean isStartedHourglass = false;

        private SaveThread(File file, MolExportModule exporter, String format, SequentialScheduler scheduler) {
            this.file = file;
            this.exporter = exporter;
            this.format = format;
            this.scheduler = scheduler;
        }

        private void end() {
            try {
                endSave(file, exporter, format);
            } finally {
                viewPanel.endHourglass();
                notifyAboutTableSerializeEnd();
            }
        }

        public void run() {
            final MDocStorage storage = viewPanel.getViewHandler().getStorage();
            final int n = storage.getSize();

            if (!isStartedHourglass) {
                viewPanel.beginHourglass();
                isStartedHourglass = true;
            }

            try {
                // Resumes where the previous run stopped. For example, a first run with n=10
                // writes documents 0–9; if the storage then holds 15, the next run writes 10–14.
                for (int i = startpos; i < n; ++i) {
                    MDocument mdoc = storage.getMainDoc(i);
                    saveMol(file, mdoc, exporter);
                }
                startpos = n;
            } catch (final IOException ex) {
                end();
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        displayError("Cannot convert molecule(s) to `" + format + "' format", ex);
                    }
                });
                return;
            } catch (MDocStorage.RecordUnavailableException ex) {
                // An unavailable record ends the save, keeping whatever was already written.
                end();
                return;
            }

            // The storage size is checked again after the loop, and the save finishes only if no
            // documents were added meanwhile.
            if (storage.getSize() == n) {
                end();
            } else {
                // For n=10 the label is "printSaveAll(10-", and n is passed to the scheduler along
                // with it.
                String infoStr = "printSaveAll(" + n + "-";
                scheduler.invokeLater(this, n, infoStr);
            }
        }
    }
}
