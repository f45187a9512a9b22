package beldetia.jchem.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Shows which field of the file goes into which column of the table on import, and lets the
 * user change it.
 */
public class FieldConnectDialog extends JDialog {

    private FieldConnectTableModel model;
    private JTable table;
    private boolean ok = false;

    public FieldConnectDialog(JFrame parent) {
        super(parent, "Connect fields", true);
        table = new JTable();
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (table.isEditing()) {
                    table.getCellEditor().stopCellEditing();
                }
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
        getContentPane().add(new JLabel("Select the field of the file for each column:"),
                             BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        setSize(500, 400);
        setLocationRelativeTo(parent);
    }

    /**
     * Sets the columns of the table and the fields found in the file.
     */
    public void setModel(FieldConnectTableModel model, Vector fileFields) {
        this.model = model;
        table.setModel(model);
        table.getColumnModel().getColumn(2).setCellEditor(
                new ConnectTableCellEditor(model, fileFields));
    }

    /**
     * Returns the model with the connections made, or null if the dialog was cancelled.
     */
    public FieldConnectTableModel getModel() {
        return ok ? model : null;
    }
}
