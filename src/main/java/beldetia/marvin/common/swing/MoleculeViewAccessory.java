/*
 * Previews molecule files in a file chooser and lets the user pick which record to open. A change
 * of the chooser's selected file resets the position spinner to 1, sets its maximum from a capped
 * record count and draws the first molecule. Each later spinner change reopens the file, reads
 * records up to the chosen position, draws that one and fires "molPosition". Read or parse
 * failures never escape: a failed count keeps the records counted so far, and a failed read leaves
 * the preview blank.
 */
package beldetia.marvin.common.swing;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Preview accessory of a molecule file chooser: it shows a molecule of the selected file, and
 * lets the user choose which molecule of a multi-molecule file to open. The chosen 1-based
 * position is sent as the "molPosition" property change.
 */
public class MoleculeViewAccessory extends JPanel implements PropertyChangeListener, ChangeListener {
    private static final long serialVersionUID = 1L;

    /** The maximum number of molecules counted in a file. */
    private static final int MAX_COUNT = 1000;

    private final Preview preview = new Preview();
    /**
     * Value, minimum, maximum and step all start at 1, so the spinner is fixed at 1 until a file
     * with several molecules is selected.
     */
    private final SpinnerNumberModel positionModel = new SpinnerNumberModel(1, 1, 1, 1);
    private final JLabel countLabel = new JLabel(" ");
    /**
     * The file being previewed, or null; showMolecule reopens it on every position change.
     */
    private File file = null;

    /**
     * @param chooser the file chooser whose selected file is previewed
     */
    public MoleculeViewAccessory(JFileChooser chooser) {
        super(new BorderLayout());
        preview.setPreferredSize(new Dimension(180, 180));
        add(preview, BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout());
        JSpinner spinner = new JSpinner(positionModel);
        south.add(spinner, BorderLayout.WEST);
        south.add(countLabel, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
        positionModel.addChangeListener(this);
        chooser.addPropertyChangeListener(this);
    }

    public void propertyChange(PropertyChangeEvent e) {
        if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(e.getPropertyName())) {
            file = (File) e.getNewValue();
            // Directories and a null selection count as 0 molecules, which still gives a maximum
            // of 1.
            int n = file != null && file.isFile() ? countMolecules(file) : 0;
            positionModel.setMaximum(Integer.valueOf(Math.max(1, n)));
            // The model fires stateChanged only if the value actually changes, so the explicit
            // showMolecule(1) below covers a spinner that was already at 1.
            positionModel.setValue(Integer.valueOf(1));
            // The count is shown only for files with several molecules; a 1500-record file shows "
            // of 1000" because of MAX_COUNT.
            countLabel.setText(n > 1 ? " of " + n : " ");
            showMolecule(1);
        }
    }

    public void stateChanged(ChangeEvent e) {
        int pos = ((Integer) positionModel.getValue()).intValue();
        showMolecule(pos);
        // Because the old value is null, the event is always delivered, even when the position is
        // the same as before.
        firePropertyChange("molPosition", null, Integer.valueOf(pos));
    }

    private static MRecordImporter open(File f) throws java.io.IOException, beldetia.formats.MolFormatException {
        InputStream in = new FileInputStream(f);
        return MolLoader.createImporter(new MolInputStream(in, null), null);
    }

    /**
     * Skips records without parsing them; stops at MAX_COUNT, and on an exception returns how many
     * were skipped before it.
     */
    private static int countMolecules(File f) {
        int n = 0;
        try {
            MRecordImporter mri = open(f);
            try {
                while (n < MAX_COUNT && mri.skipRecord() != null) {
                    ++n;
                }
            } finally {
                mri.close();
            }
        } catch (Exception ex) {
            return n;
        }
        return n;
    }

    private void showMolecule(int pos) {
        Molecule mol = null;
        if (file != null && file.isFile()) {
            try {
                MRecordImporter mri = open(file);
                try {
                    // Reads and keeps only the record at position pos by reading all the records
                    // before it; if the file ends early, mol is null and the preview clears.
                    for (int i = 1; i <= pos; ++i) {
                        mol = mri.readMol(null);
                        if (mol == null) {
                            break;
                        }
                    }
                } finally {
                    mri.close();
                }
            } catch (Exception ex) {
                mol = null;
            }
        }
        preview.setMolecule(mol);
    }

    /** Paints the previewed molecule. */
    private static class Preview extends JComponent {
        private static final long serialVersionUID = 1L;

        private Molecule mol = null;

        void setMolecule(Molecule m) {
            mol = m;
            repaint();
        }

        protected void paintComponent(Graphics g) {
            // The background is filled before the null check, so an unreadable file or a missing
            // record shows an empty white box.
            Dimension d = getSize();
            g.setColor(Color.white);
            g.fillRect(0, 0, d.width, d.height);
            if (mol == null) {
                return;
            }
            // A new painter is made on every paint, fitted to the current size of the component.
            MolPainter p = new MolPainter(new MolPainterCommon());
            p.setBoundsFor(new MoleculeGraph[] {mol});
            p.setCentralized(true);
            p.setScreen(d);
            // The painter shrinks the molecule to fit but never enlarges it beyond DEFAULT_SCALE,
            // so small molecules keep their normal size.
            p.setScale(Math.min(p.maxScale(d), MolPainter.DEFAULT_SCALE));
            p.paintMolecule((Graphics2D) g, (MoleculeGraph) mol);
        }
    }
}
