package beldetia.marvin.sketch.swing.modules;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import beldetia.marvin.uif.util.swing.AbstractDialog;

/**
 * Asks the user to choose one of some options by radio buttons.
 */
public class RadioChooserDialog extends AbstractDialog {

    private static final long serialVersionUID = -2213532853745393361L;

    private final String message;
    private final List<?> names;
    private JRadioButton[] buttons;

    /**
     * @param message the text above the options, may be null
     * @param names   the options; their string forms are shown
     * @param owner   the owner of the dialog
     * @param title   the title
     * @param modal   whether the dialog is modal
     */
    public RadioChooserDialog(String message, List<?> names, Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
        this.message = message;
        this.names = names;
    }

    public RadioChooserDialog(String message, List<?> names, Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        this.message = message;
        this.names = names;
    }

    protected JComponent buildContentPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        if (message != null) {
            panel.add(new JLabel(message));
        }
        ButtonGroup group = new ButtonGroup();
        buttons = new JRadioButton[names.size()];
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = new JRadioButton(String.valueOf(names.get(i)), i == 0);
            group.add(buttons[i]);
            panel.add(buttons[i]);
        }
        return panel;
    }

    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    /**
     * Gets the index of the chosen option, -1 if none.
     */
    public int getSelectedIndex() {
        for (int i = 0; buttons != null && i < buttons.length; i++) {
            if (buttons[i].isSelected()) {
                return i;
            }
        }
        return -1;
    }
}
