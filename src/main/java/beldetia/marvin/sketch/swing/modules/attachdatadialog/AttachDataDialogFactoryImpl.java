/*
 * Builds the attach-data dialog for the sketch panel given to setSketchPanel, with the Frame or
 * Dialog that contains that panel as its owner. showDialog creates a new dialog on every call and
 * opens it, so setSketchPanel must come first.
 */
package beldetia.marvin.sketch.swing.modules.attachdatadialog;

import beldetia.marvin.sketch.swing.DialogFactory;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

public class AttachDataDialogFactoryImpl implements DialogFactory {

    SketchPanel panel;

    public void setSketchPanel(SketchPanel panel) {
        this.panel = panel;
    }

    public Object createDialog() {
        return createDialog(SwingUtilities.getWindowAncestor(panel), panel);
    }

    public void showDialog() {
        ((AbstractDialog)createDialog()).open();
    }

    public static AbstractDialog createDialog(Window owner, SketchPanel panel) {

        AbstractDialog dlg;
        if (owner instanceof Frame) {
            dlg = new AttachDataDialogImpl((Frame) owner, panel);
        } else if (owner instanceof Dialog) {
            dlg = new AttachDataDialogImpl((Dialog) owner, panel);
        } else {
            // Used when the panel has no window ancestor or sits in some other Window type. The
            // null is cast so the Dialog overload of the constructor is chosen, which gives a
            // dialog with no owner.
            dlg = new AttachDataDialogImpl((Dialog) null, panel);
        }
        return dlg;
    }
}
