/*
 * A modal dialog takes a format name from an editable combo box of fixed names and an options
 * text, and reports them through the callback commands. The constructor splits the format it is
 * given at its first colon into name and options, and getFormat joins them back. Only OK sets
 * canceled to false. Each open resets it to true, so closing the window any other way counts as a
 * cancel.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.util.CallbackIface;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The "Copy As" dialog: chooses the format (with its options) in which the structure goes to
 * the clipboard. Commands: "open" shows the dialog (modal), "canceled" tells whether it was
 * cancelled ("true" or "false"), "getFormat" gives the chosen format with its options, such as
 * "smiles:u".
 */
public class CopyAsDialog implements CallbackIface {

    /** The formats offered, by their format names. */
    private static final String[] FORMATS = {
        "mrv", "mol", "mol:V3", "sdf", "rxn", "smiles", "cxsmiles", "smarts", "cxsmarts",
        "inchi", "name", "cml", "pdb", "xyz", "mol2", "skc", "cdx", "base64:mrv"};

    private final JDialog dialog;
    private final JComboBox formats = new JComboBox(FORMATS);
    private final JTextField options = new JTextField(12);
    /**
     * Starts true so that a "canceled" query before any open reports a cancel.
     */
    private boolean canceled = true;

    public CopyAsDialog(Dialog owner, String format) {
        this((Window) owner, format);
    }

    public CopyAsDialog(Frame owner, String format) {
        this((Window) owner, format);
    }

    private CopyAsDialog(Window owner, String format) {
        dialog = new JDialog(owner, "Copy As", Dialog.ModalityType.APPLICATION_MODAL);
        formats.setEditable(true);
        // Splits at the first colon. For example, "smiles:u" selects "smiles" with options "u",
        // and "base64:mrv" selects "base64" with options "mrv". The box is editable, so a name
        // that is not in the list is still shown.
        if (format != null && format.length() > 0) {
            int c = format.indexOf(':');
            String name = c >= 0 ? format.substring(0, c) : format;
            formats.setSelectedItem(name);
            if (c >= 0) options.setText(format.substring(c + 1));
        }
        JPanel fields = new JPanel(new GridLayout(2, 2, 6, 6));
        fields.add(new JLabel("Format:"));
        fields.add(formats);
        fields.add(new JLabel("Options:"));
        fields.add(options);
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(e -> {
            canceled = false;
            dialog.setVisible(false);
        });
        cancel.addActionListener(e -> {
            canceled = true;
            dialog.setVisible(false);
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        dialog.getContentPane().setLayout(new BorderLayout(6, 6));
        dialog.getContentPane().add(fields, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter in either field acts as OK.
        dialog.getRootPane().setDefaultButton(ok);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
    }

    /** The chosen format with its options. */
    private String getFormat() {
        Object f = formats.getSelectedItem();
        // A null selection falls back to "mrv", and a typed name is trimmed.
        String name = f == null ? "mrv" : f.toString().trim();
        String opt = options.getText().trim();
        if (opt.length() == 0) return name;
        // A name that already holds a colon takes the options with no new colon. For example,
        // "mol:V3" with options "x" gives "mol:V3x", while "mol" with "x" gives "mol:x".
        return name.indexOf(':') >= 0 ? name + opt : name + ":" + opt;
    }

    public Object callback(String command, Object arg) {
        if ("open".equals(command)) {
            // The flag is reset before showing. setVisible blocks until OK or Cancel hides the
            // modal dialog, so the flag is settled when "open" returns.
            canceled = true;
            dialog.setVisible(true);
            return null;
        } else if ("canceled".equals(command)) {
            return String.valueOf(canceled);
        } else if ("getFormat".equals(command)) {
            return getFormat();
        }
        return null;
    }
}
