package beldetia.jchem.gui;

import beldetia.jchem.db.Transfer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Asks for the options of the export file: the line separator, and for JChem table format
 * files the column delimiter, the quotation mark and whether the structure is written.
 */
public class FileExportOptionsDialog extends JDialog {

    private static final String[] EOL_NAMES = {"Unix (LF)", "Windows (CR LF)", "Mac (CR)"};
    private static final String[] EOLS = {"\n", "\r\n", "\r"};
    private static final String[] DELIMITER_NAMES = {"Tab", "Comma", "Semicolon", "Space"};
    private static final String[] DELIMITERS = {"\t", ",", ";", " "};
    private static final String[] QUOTATION_NAMES = {"\"", "'"};

    private final JComboBox<String> eolBox = new JComboBox<String>(EOL_NAMES);
    private final JComboBox<String> delimiterBox = new JComboBox<String>(DELIMITER_NAMES);
    private final JComboBox<String> quotationBox = new JComboBox<String>(QUOTATION_NAMES);
    private final JCheckBox structureBox = new JCheckBox("With structure", true);
    private boolean ok = false;

    public FileExportOptionsDialog(JFrame parent, String title, boolean modal, int format) {
        super(parent, title, modal);
        if (System.getProperty("line.separator", "\n").equals("\r\n")) {
            eolBox.setSelectedIndex(1);
        }
        boolean jtf = format == Transfer.JTF;
        delimiterBox.setEnabled(jtf);
        quotationBox.setEnabled(jtf);
        structureBox.setEnabled(jtf);

        JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        form.add(new JLabel("Line separator:"));
        form.add(eolBox);
        form.add(new JLabel("Delimiter:"));
        form.add(delimiterBox);
        form.add(new JLabel("Quotation mark:"));
        form.add(quotationBox);
        form.add(new JLabel(""));
        form.add(structureBox);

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
        JPanel north = new JPanel(new BorderLayout());
        north.add(form, BorderLayout.NORTH);
        getContentPane().add(north, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
    }

    /**
     * Returns true if the dialog was closed with OK.
     */
    public boolean okPressed() {
        return ok;
    }

    public String getEol() {
        return EOLS[eolBox.getSelectedIndex()];
    }

    public String getDelimiter() {
        return DELIMITERS[delimiterBox.getSelectedIndex()];
    }

    public String getQuotation() {
        return QUOTATION_NAMES[quotationBox.getSelectedIndex()];
    }

    public boolean isJTFStructureNeeded() {
        return structureBox.isSelected();
    }
}
