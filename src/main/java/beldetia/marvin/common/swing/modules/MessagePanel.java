package beldetia.marvin.common.swing.modules;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Message dialogs of the panels.
 */
public class MessagePanel {
    private MessagePanel() {
    }

    /**
     * Shows a question with option buttons.
     * @param parent  the component the dialog belongs to
     * @param title   the title
     * @param message the message
     * @param options the button labels
     * @param def     the default option
     * @return the index of the chosen option, or -1 (JOptionPane.CLOSED_OPTION) if closed
     */
    public static int showOptionDialog(Component parent, String title, String message,
                                       String[] options, String def) {
        return JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, def);
    }
}
