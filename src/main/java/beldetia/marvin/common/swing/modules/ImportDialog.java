package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * Asks the format in which the text of the molecule source editor is imported: the format
 * recognized from the text, the current format, or any other molecule format.
 */
public class ImportDialog implements ActionListener {
    private final JDialog owner;
    private final EditMolfileFrame frame;
    private final List<MFileFormat> formats = new ArrayList<MFileFormat>();
    private JDialog dialog;
    private JComboBox combo;

    /**
     * @param owner      the window of the source editor
     * @param frame      the source editor
     * @param recognized the format recognized from the text, may be null
     * @param current    the current format of the editor, may be null
     */
    public ImportDialog(JDialog owner, EditMolfileFrame frame, MFileFormat recognized, MFileFormat current) {
        this.owner = owner;
        this.frame = frame;
        if (recognized != null) {
            formats.add(recognized);
        }
        if (current != null && current != recognized) {
            formats.add(current);
        }
        String[] names = MFileFormatUtil.getMolfileFormats();
        for (int i = 0; i < names.length; ++i) {
            MFileFormat f = MFileFormatUtil.getFormat(names[i]);
            if (f != null && !formats.contains(f)) {
                formats.add(f);
            }
        }
    }

    /** Shows the dialog; on OK the text is imported in the chosen format. */
    public void open() {
        dialog = new JDialog(owner, "Import As", true);
        combo = new JComboBox(formats.toArray());
        combo.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            public java.awt.Component getListCellRendererComponent(JList list, Object value, int index,
                                                                   boolean sel, boolean focus) {
                Object v = value instanceof MFileFormat ? ((MFileFormat) value).getDescription() : value;
                return super.getListCellRendererComponent(list, v, index, sel, focus);
            }
        });
        JPanel p = new JPanel(new BorderLayout(5, 5));
        p.add(new JLabel("Format:"), BorderLayout.WEST);
        p.add(combo, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton("OK");
        ok.setActionCommand("ok");
        ok.addActionListener(this);
        JButton cancel = new JButton("Cancel");
        cancel.setActionCommand("cancel");
        cancel.addActionListener(this);
        buttons.add(ok);
        buttons.add(cancel);
        p.add(buttons, BorderLayout.SOUTH);
        dialog.getContentPane().add(p);
        dialog.getRootPane().setDefaultButton(ok);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    public void actionPerformed(ActionEvent e) {
        dialog.setVisible(false);
        dialog.dispose();
        if ("ok".equals(e.getActionCommand())) {
            Object f = combo.getSelectedItem();
            if (f instanceof MFileFormat) {
                frame.doImport((MFileFormat) f);
            }
        }
    }
}
