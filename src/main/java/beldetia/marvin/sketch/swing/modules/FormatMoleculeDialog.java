/*
 * Drives a modal dialog for the molecule's fonts and colors through string-keyed callbacks that
 * store the panel and the molecule. show reads those fields and builds a new dialog and formatting
 * panel on each call, replacing those of the previous call. OK hides the dialog, applies the
 * panel's changes, calls the editor's historize and repaints; Cancel only hides the dialog.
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

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.util.CallbackIface;

/**
 * The dialog setting the fonts and colors of the molecule or of its selected
 * part. Driven through callbacks: "setSketchPanel", "setMolecule", then "show".
 */
public class FormatMoleculeDialog implements CallbackIface, ActionListener {

    private static final String OK_COMMAND = "ok";
    private static final String CANCEL_COMMAND = "cancel";

    private SketchPanel sketchPanel;
    private Object molecule;
    private JDialog dialog;
    private FormatMoleculePanel molPanel;

    /**
     * Every call returns null, and other method names are ignored; the panel must be set before OK
     * is pressed, since OK calls its editor and repaint.
     */
    public Object callback(String method, Object param) {
        if (method.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel) param;
        } else if (method.equals("setMolecule")) {
            molecule = param;
        } else if (method.equals("show")) {
            show();
        }
        return null;
    }

    private void show() {
        Component w = sketchPanel;
        // Walks up to the nearest Window so the dialog can be owned by it when it is a Dialog or
        // Frame; otherwise the dialog has no owner.
        while (w != null && !(w instanceof Window)) {
            w = w.getParent();
        }
        String title = "Format Molecule";
        if (w instanceof Dialog) {
            dialog = new JDialog((Dialog) w, title, true);
        } else if (w instanceof Frame) {
            dialog = new JDialog((Frame) w, title, true);
        } else {
            dialog = new JDialog((Frame) null, title, true);
        }
        // OK and Cancel act on the panel and dialog created by the latest show.
        molPanel = new FormatMoleculePanel(sketchPanel, molecule, dialog);
        JPanel buttons = new JPanel();
        buttons.add(createButton(OK_COMMAND));
        buttons.add(createButton(CANCEL_COMMAND));
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(molPanel, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(sketchPanel);
        dialog.setVisible(true);
    }

    private JButton createButton(String command) {
        DelegatingAction action = new DelegatingAction(command, MolPanel.GRESOURCES.getString(command));
        action.addActionListener(this);
        return new JButton(action);
    }

    public void actionPerformed(ActionEvent ev) {
        if (OK_COMMAND.equals(ev.getActionCommand())) {
            dialog.setVisible(false);
            // The changes are applied only after the dialog is hidden, then historize and the
            // repaint follow in that order.
            molPanel.applyChanges();
            sketchPanel.getEditor().historize();
            sketchPanel.repaint();
        } else if (CANCEL_COMMAND.equals(ev.getActionCommand())) {
            dialog.setVisible(false);
        }
    }
}
