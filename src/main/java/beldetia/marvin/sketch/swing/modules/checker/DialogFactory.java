package beldetia.marvin.sketch.swing.modules.checker;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.WindowConstants;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Creates the dialogs of the structure checker.
 */
final class DialogFactory {

    private DialogFactory() {
    }

    /**
     * Creates a dialog, not modal, showing the given panel.
     *
     * @param owner     the owner window
     * @param content   the panel
     * @param title     the title
     * @param panel     the sketch panel the dialog is placed by
     * @param resizable whether the dialog can be resized
     */
    static JDialog createDialog(Window owner, JComponent content, String title, SketchPanel panel, boolean resizable) {
        JDialog d = new JDialog(owner, title);
        d.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        d.getContentPane().add(content, BorderLayout.CENTER);
        d.setResizable(resizable);
        d.pack();
        d.setLocationRelativeTo(panel);
        return d;
    }
}
