/*
 * Drives a modal Format dialog through string-keyed callbacks. These store the panel, the
 * graphical objects and the molecule in fields, and show reads those fields to build a new dialog
 * on each call. The molecule tab is always present; the object tab is added only when at least one
 * object was given. OK validates the object tab, hides the dialog, applies both tabs, calls the
 * editor's historize and repaints the panel; Cancel only hides the dialog.
 */
package beldetia.marvin.sketch.swing.modules;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MObject;

/**
 * The Format dialog of the sketcher: the fonts and colors of the molecule (or
 * of its selected part) and the properties of the selected graphical
 * objects, on separate tabs. Driven through callbacks: "setSketchPanel",
 * "setMObjects", "setMolecule", then "show". "loadAttrPanels" passes loaded
 * style values to the molecule tab.
 */
public class FormatDialog implements CallbackIface, ActionListener {

    private static final String OK_COMMAND = "ok";
    private static final String CANCEL_COMMAND = "cancel";

    private SketchPanel sketchPanel;
    private MObject[] mObjects;
    private Object molecule;
    private JDialog dialog;
    private FormatMoleculePanel molPanel;
    private MObjectPropertiesPanel objPanel;

    /**
     * Every call returns null, and unknown method names are ignored; "loadAttrPanels" reaches the
     * molecule tab only after show has created it.
     */
    public Object callback(String method, Object param) {
        if (method.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel) param;
        } else if (method.equals("setMObjects")) {
            // A single object is wrapped in a one-element array, so show's length check handles
            // both forms of the parameter.
            if (param instanceof MObject) {
                mObjects = new MObject[] {(MObject) param};
            } else {
                mObjects = (MObject[]) param;
            }
        } else if (method.equals("setMolecule")) {
            molecule = param;
        } else if (method.equals("show")) {
            show();
        } else if (method.equals("loadAttrPanels")) {
            if (molPanel != null) {
                molPanel.callback("loadAttrPanels", param);
            }
        }
        return null;
    }

    private void show() {
        Component w = sketchPanel;
        // Walks up the parent chain to the nearest Window. The dialog is owned by it when it is a
        // Dialog or Frame; otherwise the dialog has no owner.
        while (w != null && !(w instanceof Window)) {
            w = w.getParent();
        }
        if (w instanceof Dialog) {
            dialog = new JDialog((Dialog) w, "Format", true);
        } else if (w instanceof Frame) {
            dialog = new JDialog((Frame) w, "Format", true);
        } else {
            dialog = new JDialog((Frame) null, "Format", true);
        }
        molPanel = new FormatMoleculePanel(sketchPanel, molecule, dialog);
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Molecule", molPanel);
        if (mObjects != null && mObjects.length > 0) {
            objPanel = new MObjectPropertiesPanel(sketchPanel, mObjects, dialog);
            tabs.addTab(MObjectPropertiesPanel.TITLE, objPanel);
        } else {
            // Cleared so that an object tab from an earlier show is neither validated nor applied
            // when this call has no objects.
            objPanel = null;
        }
        JPanel buttons = new JPanel();
        buttons.add(createButton(OK_COMMAND));
        buttons.add(createButton(CANCEL_COMMAND));
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(tabs, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(sketchPanel);
        dialog.setVisible(true);
    }

    private JButton createButton(String command) {
        // The label comes from the shared resources under the command string, and the same string
        // is the action command that actionPerformed compares.
        DelegatingAction action = new DelegatingAction(command, MolPanel.GRESOURCES.getString(command));
        action.addActionListener(this);
        return new JButton(action);
    }

    public void actionPerformed(ActionEvent ev) {
        if (OK_COMMAND.equals(ev.getActionCommand())) {
            // A bad value on the object tab keeps the dialog open, and nothing is applied.
            if (objPanel != null && objPanel.hasBadValue()) {
                return;
            }
            dialog.setVisible(false);
            molPanel.applyChanges();
            if (objPanel != null) {
                objPanel.performChanges();
            }
            // historize runs after both tabs have applied their changes.
            sketchPanel.getEditor().historize();
            sketchPanel.repaint();
        } else if (CANCEL_COMMAND.equals(ev.getActionCommand())) {
            dialog.setVisible(false);
        }
    }
}
