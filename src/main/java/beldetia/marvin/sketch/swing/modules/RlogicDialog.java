/*
 * Edits the R-logic of an R-group molecule in a modal table dialog. A "setSketchPanel" callback
 * stores the panel; the panel owns the dialog, records the edit and is told when the dialog
 * closes. A "show" callback reads each R-group's id, occurrence range and R-logic bits into the
 * table rows. OK runs apply, which writes the range and bits of each row back and closes only if
 * every range was accepted. Cancel and the window's close button just close. The table, model,
 * molecule and dialog are replaced at each show and used by apply and close.
 */
package beldetia.marvin.sketch.swing.modules;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * The R-logic dialog: for each R-group of the molecule its occurrence range,
 * whether the rest of its sites are hydrogens, and the R-group that must be
 * present if it is ("if R then"). Driven through callbacks:
 * "setSketchPanel", then "show" with the molecule.
 * <p>
 * The R-logic value keeps the "then" R-group id in bits 16-30 with the flag
 * bit 15, and the rest H flag in bit 31.
 */
public class RlogicDialog implements CallbackIface {

    /**
     * Shown in the "If then" column when bit 15 is clear; apply leaves the then bits clear for it.
     */
    private static final String NONE = "none";

    private SketchPanel sketchPanel;
    private RgMolecule rgmol;
    private JDialog dialog;
    private DefaultTableModel tableModel;
    private JTable table;

    /**
     * Unknown commands are ignored; the result is always null.
     */
    public Object callback(String cmd, Object arg) {
        if (cmd.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel) arg;
        } else if (cmd.equals("show")) {
            show((Molecule) arg);
        }
        return null;
    }

    private void show(Molecule mol) {
        // A plain Molecule, or one without R-groups, only gets a message; the fields keep what the
        // last show set.
        if (!(mol instanceof RgMolecule) || ((RgMolecule) mol).getRgroupCount() == 0) {
            JOptionPane.showMessageDialog(sketchPanel, "The structure has no R-group definitions.",
                                          "R-logic", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        rgmol = (RgMolecule) mol;
        int n = rgmol.getRgroupCount();
        // Index 0 is "none" and index i+1 is the label of R-group i, so the combo lists every
        // R-group of the molecule.
        String[] thenChoices = new String[n + 1];
        thenChoices[0] = NONE;
        Object[][] rows = new Object[n][4];
        for (int i = 0; i < n; i++) {
            int id = rgmol.getRgroupId(i);
            thenChoices[i + 1] = "R" + id;
            int rlogic = rgmol.getRlogic(i);
            rows[i][0] = "R" + id;
            rows[i][1] = rgmol.getRlogicRange(i);
            rows[i][2] = Boolean.valueOf((rlogic & 0x80000000) != 0);
            // The shift is arithmetic, so when bit 31 is set the upper bits fill with ones, and
            // the 0x7fff mask drops them. E.g. 0x80028000 >> 16 is 0xFFFF8002, which masks to 2
            // and is shown as "R2".
            rows[i][3] = ((rlogic & 0x8000) != 0) ? "R" + ((rlogic >> 16) & 0x7fff) : NONE;
        }
        tableModel = new DefaultTableModel(rows, new String[] {"R-group", "Occurrence", "RestH", "If then"}) {
            private static final long serialVersionUID = 1L;

            // Column 0 is read-only, so the label that apply quotes in its error message is the
            // group's own.
            public boolean isCellEditable(int row, int column) {
                return column > 0;
            }

            public Class<?> getColumnClass(int column) {
                // Boolean makes JTable draw and edit RestH as a check box; the other columns are
                // plain text.
                return column == 2 ? Boolean.class : String.class;
            }
        };
        table = new JTable(tableModel);
        // The then column can only take "none" or an "R"+id label, which apply parses back.
        table.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(new JComboBox(thenChoices)));

        // The owner is the first Window among the panel's ancestors; if there is none, or no panel
        // was set, the dialog has no owner.
        Component c = sketchPanel;
        while (c != null && !(c instanceof Window)) {
            c = c.getParent();
        }
        if (c instanceof Dialog) {
            dialog = new JDialog((Dialog) c, "R-logic", true);
        } else if (c instanceof Frame) {
            dialog = new JDialog((Frame) c, "R-logic", true);
        } else {
            dialog = new JDialog((Frame) null, "R-logic", true);
        }
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (apply()) {
                    close();
                }
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        dialog.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter in the dialog presses OK.
        dialog.getRootPane().setDefaultButton(ok);
        dialog.pack();
        dialog.setLocationRelativeTo(sketchPanel);
        // The dialog is modal, so this call returns only after close hides it.
        dialog.setVisible(true);
    }

    /**
     * Writes the table into the R-logic of the molecule.
     *
     * @return false if a range is invalid
     */
    private boolean apply() {
        // An edit still open in a cell is not yet in the model; stopping it commits the edit
        // before the rows are read.
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        int n = rgmol.getRgroupCount();
        for (int i = 0; i < n; i++) {
            String range = String.valueOf(tableModel.getValueAt(i, 1)).trim();
            // The first rejected range stops apply and keeps the dialog open; the rows before it
            // have already been written to the molecule.
            try {
                rgmol.setRlogicRange(i, range);
            } catch (IllegalArgumentException ex) {
                JOptionPane.showMessageDialog(dialog, "Invalid occurrence of " + tableModel.getValueAt(i, 0)
                                              + ": " + range, "R-logic", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // Bits 0-14 are kept as read after the range is set. Bits 15-31 are rebuilt from the
            // table, so unchecking RestH or choosing "none" clears them.
            int rlogic = rgmol.getRlogic(i) & 0x7fff;
            if (Boolean.TRUE.equals(tableModel.getValueAt(i, 2))) {
                rlogic |= 0x80000000;
            }
            String then = String.valueOf(tableModel.getValueAt(i, 3));
            if (!NONE.equals(then) && then.startsWith("R")) {
                int thenId = Integer.parseInt(then.substring(1));
                // E.g. RestH checked and then "R2" gives 0x80000000 | 0x8000 | 0x20000 =
                // 0x80028000.
                rlogic |= 0x8000 | ((thenId & 0x7fff) << 16);
            }
            rgmol.setRlogic(i, rlogic);
        }
        // The edit is recorded in the editor's history and redrawn only once every row is written.
        sketchPanel.getEditor().historize();
        sketchPanel.repaint();
        return true;
    }

    /**
     * Used by OK after a successful apply, by Cancel and by closing the window; the panel is
     * handed the disposed dialog.
     */
    private void close() {
        dialog.setVisible(false);
        dialog.dispose();
        sketchPanel.closeRlogicDialog(dialog);
    }
}
