/*
 * Builds and opens a PeriodicSystemDialogImpl owned by the window that contains the SketchPanel.
 * setSketchPanel must be called before showDialog or createDialog; the static createDialog picks
 * the owner type from the window found, with a null owner when there is none.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.DialogFactory;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

public class PeriodicSystemDialogFactoryImpl implements DialogFactory {

	SketchPanel panel;

	public void setSketchPanel(SketchPanel pnl) {
		this.panel = pnl;
	}

	public void showDialog() {
		// createDialog always returns an AbstractDialog, so the cast holds.
		AbstractDialog dlg = (AbstractDialog)createDialog();
		dlg.open();
	}

	public Object createDialog() {
		return createDialog(SwingUtilities.getWindowAncestor(this.panel), this.panel);
	}

	public static AbstractDialog createDialog(Window w, SketchPanel panel) {

		PeriodicSystemDialogImpl dlg;
		if (w instanceof Frame) {
			dlg = new PeriodicSystemDialogImpl((Frame)w, panel);
		} else if (w instanceof Dialog) {
			dlg = new PeriodicSystemDialogImpl((Dialog)w, panel);
		} else {
			// Casting null to Dialog picks the Dialog constructor; a bare null would match both
			// the Frame and the Dialog overloads and not compile.
			dlg = new PeriodicSystemDialogImpl((Dialog)null, panel);
		}
		return dlg;
	}
}
