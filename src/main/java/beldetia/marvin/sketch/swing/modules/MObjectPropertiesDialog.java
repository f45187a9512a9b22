/*
 * Shows a dialog for editing the properties of one or more MObjects on a SketchPanel, driven
 * entirely through string-named callbacks. A host calls callback with "setSketchPanel" and
 * "setMObjects" first, then "show", which builds a new JDialog owned by the panel's window with an
 * MObjectPropertiesPanel above an OK/Cancel row. OK applies the panel's changes only when it
 * reports no bad value, then records the edit with historize and repaints; Cancel only hides the
 * dialog.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MObject;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class MObjectPropertiesDialog implements CallbackIface, ActionListener {
	private static final String CANCEL_COMMAND = "cancel";
	private static final String OK_COMMAND = "ok";

	private SketchPanel sketchPanel;
	private JDialog dialog = null;
	private MObject[] mObjects;

	private MObjectPropertiesPanel mObjPropsPanel;


	/**
	 * Unknown method names are ignored, and every call returns null whatever it did.
	 */
	public Object callback(String methodname, Object param) {
		if (methodname.equals("setSketchPanel")) {
			sketchPanel = (SketchPanel)param;
		} else if (methodname.equals("setMObjects")) {
			// A single MObject is wrapped in a one-element array, so the properties panel always
			// receives an array.
			if (param instanceof MObject) {
				mObjects = new MObject[1];
				mObjects[0] = (MObject)param;
			} else {
				mObjects = (MObject[])param;
			}
		} else if (methodname.equals("show")) {
			show();
		}
		return null;
	}

	public void show() {
		// init runs on every show, so each call builds a fresh JDialog and properties panel from
		// the current mObjects.
		init();
		dialog.pack();
		dialog.setLocationRelativeTo(sketchPanel);
		dialog.setVisible(true);
	}

	private void init() {
		Component w = sketchPanel;
		// Climbs the parent chain to the nearest Window, which becomes the owner of the new
		// dialog.
		while (w != null && !(w instanceof Window)) {
			w = w.getParent();
		}
		if (w instanceof Dialog) {
			dialog = new JDialog((Dialog)w);
		} else if (w instanceof Frame) {
			dialog = new JDialog((Frame)w);
		}

		dialog.addWindowListener(new WindowHandler(sketchPanel));

		dialog.setTitle(MObjectPropertiesPanel.TITLE);
		Container contentPane = dialog.getContentPane();
		GridBagLayout gbl = new GridBagLayout();
		contentPane.setLayout(gbl);
		GridBagConstraints constraints = SwingUtil.createTopLeftConstraints();
		mObjPropsPanel = new MObjectPropertiesPanel(sketchPanel, mObjects, dialog);
		JComponent c = mObjPropsPanel;
		// Container.add returns the component it was given, so c is still the properties panel and
		// can receive its constraints.
		c = (JComponent)contentPane.add(c);
		gbl.setConstraints(c, constraints);

		constraints.anchor = GridBagConstraints.SOUTH;
		constraints.insets.top = 2;
		constraints.insets.bottom = 1;
		constraints.weighty = 0.0;
		// Puts the button row one grid row below the properties panel, anchored to the bottom and
		// stretched across the width.
		constraints.gridy++;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		c = addOkCancelPanel();
		gbl.setConstraints(c, constraints);
	}

	private JPanel addOkCancelPanel() {
		JPanel panel = new JPanel();
		dialog.getContentPane().add(panel);
		panel.add(createButton(OK_COMMAND));
		panel.add(createButton(CANCEL_COMMAND));
		return panel;
	}

	/**
	 * The command string is also the key for the button label in MolPanel.GRESOURCES, and this
	 * object handles the resulting action.
	 */
	public JButton createButton(String command) {
		DelegatingAction action =
			new DelegatingAction(command, MolPanel.GRESOURCES.getString(command));
		action.addActionListener(this);
		return new JButton(action);
	}

	public void actionPerformed(ActionEvent ev) {
		if (OK_COMMAND.equals(ev.getActionCommand())) {
			apply();
		} else if (CANCEL_COMMAND.equals(ev.getActionCommand())) {
			cancel();
		}
	}

	private void apply() {
		// With a bad value nothing happens and the dialog stays open for correction; otherwise it
		// is hidden, the changes are applied, historize records them and the molecule component is
		// repainted.
		if (!mObjPropsPanel.hasBadValue()) {
			dialog.setVisible(false);
			mObjPropsPanel.performChanges();
			sketchPanel.getEditor().historize();
			sketchPanel.repaintMolComponent(0);
		}
	}

	private void cancel() {
		dialog.setVisible(false);
	}


	private class WindowHandler extends WindowAdapter {
		private final SketchPanel pane;

		public WindowHandler(SketchPanel pane) {
			this.pane = pane;
		}

		/**
		 * Only closing from the window frame reaches here; OK and Cancel hide the dialog with
		 * setVisible(false), which does not fire windowClosing.
		 */
		public void windowClosing(WindowEvent ev) {
			pane.requestFocus();
		}
	}
}
