/*
 * Builds one check box for each non-structure column of the given table, with an initial state
 * that depends on the export format, and a text area for a row condition. The buttons set the ok
 * flag and dispose the dialog. Afterwards okPressed tells whether to go on, getConditions gives
 * the condition, and getFields passes the names of the checked boxes back into the TableInfo.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.FieldInfo;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.Transfer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Asks which columns of the table are exported and for an SQL condition (e.g.
 * "WHERE cd_molweight &lt; 300") that selects the rows. The structure column is always exported;
 * SMILES and InChI files hold no fields, so for them only the condition is asked.
 */
public class ExportOptionsDialog extends JDialog {

    /**
     * Kept in the order of the table's columns, with the structure column left out; each box's
     * text is the column name that getFields hands on.
     */
    private final List<JCheckBox> fieldBoxes = new ArrayList<JCheckBox>();
    private final JTextArea conditionArea = new JTextArea(3, 30);
    private boolean ok = false;

    public ExportOptionsDialog(JFrame parent, String title, boolean modal,
                               TableInfo tableFields, int format) {
        super(parent, title, modal);
        // One column, with as many rows as there are boxes.
        JPanel fieldPanel = new JPanel(new GridLayout(0, 1));
        fieldPanel.setBorder(BorderFactory.createTitledBorder("Fields"));
        // Molfile, rxnfile, mol2, SMILES and InChI output hold only the structure, so for these
        // formats the boxes are shown disabled and unchecked.
        boolean fieldsPossible = format != Transfer.SMILES && format != Transfer.INCHI
                                 && format != Transfer.MOLFILE && format != Transfer.RXNFILE
                                 && format != Transfer.MOL2FILE;
        for (int i = 0; i < tableFields.size(); i++) {
            FieldInfo field = tableFields.fieldAt(i);
            // No box is made for the structure column, so it cannot be deselected.
            if (field.isStructure()) {
                continue;
            }
            // For a format that can hold fields, every column starts checked except fingerprint
            // columns.
            JCheckBox box = new JCheckBox(field.getName(),
                                          fieldsPossible && !field.isFingerprint());
            box.setEnabled(fieldsPossible);
            fieldBoxes.add(box);
            fieldPanel.add(box);
        }
        JPanel conditionPanel = new JPanel(new BorderLayout());
        conditionPanel.setBorder(BorderFactory.createTitledBorder(
                "Condition (e.g. WHERE cd_id < 100)"));
        conditionPanel.add(new JScrollPane(conditionArea), BorderLayout.CENTER);

        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ok = true;
                dispose();
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ok = false;
                dispose();
            }
        });
        south.add(okButton);
        south.add(cancelButton);
        JPanel center = new JPanel(new BorderLayout());
        center.add(new JScrollPane(fieldPanel), BorderLayout.CENTER);
        center.add(conditionPanel, BorderLayout.SOUTH);
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
    }

    /**
     * Returns true if the dialog was closed with OK.
     */
    public boolean okPressed() {
        return ok;
    }

    /**
     * Returns the condition typed ("" if none).
     */
    public String getConditions() {
        // Returns the trimmed text, so an empty or blank area gives "".
        return conditionArea.getText().trim();
    }

    /**
     * Keeps in tableFields the structure column and the columns selected.
     */
    public void getFields(TableInfo tableFields) {
        // Collects the text of each checked box; when the boxes are disabled none are checked, so
        // the list stays empty.
        ArrayList<String> selected = new ArrayList<String>();
        for (JCheckBox box : fieldBoxes) {
            if (box.isSelected()) {
                selected.add(box.getText());
            }
        }
        // The selection is handed to TableInfo.selectFields, which decides what stays in
        // tableFields.
        tableFields.selectFields(selected);
    }
}
