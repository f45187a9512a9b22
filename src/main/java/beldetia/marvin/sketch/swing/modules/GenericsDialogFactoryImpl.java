/*
 * Opens the generic-groups dialog for a sketch panel, parented to the window that contains that
 * panel.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.DialogFactory;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

public class GenericsDialogFactoryImpl implements DialogFactory {
	private SketchPanel panel;

	public void setSketchPanel(SketchPanel panel) {
		this.panel = panel;
	}
	
	/**
	 * setSketchPanel must come first, because the stored panel supplies both the parent window and
	 * the dialog content.
	 */
	public void showDialog() {
		AbstractDialog d = (AbstractDialog)createDialog();
		d.open();
	}

	public Object createDialog() {
		return createDialog(SwingUtilities.getWindowAncestor(panel), panel);
	}

	public static AbstractDialog createDialog(Window parent, SketchPanel panel) {
		AbstractDialog d = null;
		// Picks the GenericGroupsDialog constructor that matches the parent's type. Any other
		// window, or null, goes through the Dialog constructor with a null owner, where the cast
		// selects between the two overloads.
		if (parent instanceof Frame) {
			d = new GenericGroupsDialog((Frame)parent, panel);
		} else if (parent instanceof Dialog) {
			d = new GenericGroupsDialog((Dialog)parent, panel);
		} else {
			d = new GenericGroupsDialog((Dialog)null, panel);
		}
	
		return d;
	}
}
