package beldetia.jchem.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Asks for the number of rows and columns of the result table. Cancelling keeps the values
 * given.
 */
public class LayoutDialog extends JDialog {

    private int rows;
    private int columns;
    private final JSpinner rowSpinner;
    private final JSpinner columnSpinner;

    public LayoutDialog(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
        setTitle("Layout");
        rowSpinner = new JSpinner(new SpinnerNumberModel(Math.max(rows, 1), 1, 100, 1));
        columnSpinner = new JSpinner(new SpinnerNumberModel(Math.max(columns, 1), 1, 100, 1));
        JPanel center = new JPanel(new GridLayout(2, 2, 5, 5));
        center.add(new JLabel("Rows:"));
        center.add(rowSpinner);
        center.add(new JLabel("Columns:"));
        center.add(columnSpinner);
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                LayoutDialog.this.rows = ((Number) rowSpinner.getValue()).intValue();
                LayoutDialog.this.columns = ((Number) columnSpinner.getValue()).intValue();
                dispose();
            }
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        south.add(ok);
        south.add(cancel);
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        pack();
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }
}
