/*
 * A modeless window that shows a clustering report as rows of name and value labels. The caller
 * fills each value with its string setter, then shows the dialog. Closing only hides it, so the
 * same instance can be filled again and shown again. The constructor neither packs nor sizes the
 * dialog.
 */
package beldetia.clustering.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The report of a clustering: the input, the running time, the levels and clusters, and why the
 * clustering stopped.
 */
public class ReportDialog extends JDialog {

    private final JLabel importedStructures = new JLabel();
    private final JLabel importedStructureCount = new JLabel();
    private final JLabel runningTime = new JLabel();
    private final JLabel levelCount = new JLabel();
    private final JLabel topLevelClusterCount = new JLabel();
    private final JLabel totalClusterCount = new JLabel();
    private final JLabel terminationCause = new JLabel();

    public ReportDialog(Component parent) {
        // The owner is the window that contains the parent; a null parent gives no owner. Being
        // modeless, the dialog leaves the tool usable while it is open.
        super(parent == null ? null : SwingUtilities.getWindowAncestor(parent), "Clustering report",
              ModalityType.MODELESS);
        // In the two-column grid, each call to add puts a name label and its value label on one
        // row. Rows appear in the order of the calls.
        JPanel values = new JPanel(new GridLayout(0, 2, 10, 2));
        values.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(values, "Imported structures:", importedStructures);
        add(values, "Structure count:", importedStructureCount);
        add(values, "Running time:", runningTime);
        add(values, "Level count:", levelCount);
        add(values, "Top level cluster count:", topLevelClusterCount);
        add(values, "Total cluster count:", totalClusterCount);
        JPanel p = new JPanel(new BorderLayout());
        p.add(values, BorderLayout.CENTER);
        // The termination cause sits below the grid and spans its width, so a long text is not
        // squeezed into the value column.
        terminationCause.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        p.add(terminationCause, BorderLayout.SOUTH);
        JButton close = new JButton("Close");
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The Close button hides the dialog but does not dispose of it, so the labels keep
                // their text until they are set again.
                setVisible(false);
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(close);
        getContentPane().add(p, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    private static void add(JPanel p, String name, JLabel value) {
        p.add(new JLabel(name));
        p.add(value);
    }

    public void setTerminationCause(String s) {
        terminationCause.setText(s);
    }

    public void setImportedStructures(String s) {
        importedStructures.setText(s);
    }

    public void setImportedStructureCount(String s) {
        importedStructureCount.setText(s);
    }

    public void setRunningTime(String s) {
        runningTime.setText(s);
    }

    public void setLevelCount(String s) {
        levelCount.setText(s);
    }

    public void setTopLevelClusterCount(String s) {
        topLevelClusterCount.setText(s);
    }

    public void setTotalClusterCount(String s) {
        totalClusterCount.setText(s);
    }
}
