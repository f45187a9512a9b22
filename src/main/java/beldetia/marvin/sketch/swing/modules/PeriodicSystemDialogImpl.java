package beldetia.marvin.sketch.swing.modules;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import beldetia.marvin.sketch.swing.PeriodicSystemDialog;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.periodic.AdvancedPanel;
import beldetia.marvin.sketch.swing.modules.periodic.PeriodicSystemPanel;
import beldetia.struc.Molecule;

/**
 * The periodic system dialog: a page of the elements and a page of the
 * generic atoms, query properties and custom properties. A button pressed on
 * one page releases the buttons of the other.
 */
public class PeriodicSystemDialogImpl extends PeriodicSystemDialog {

    private static final long serialVersionUID = 1958233041873102466L;

    private static final String TITLE = "Periodic Table";

    /**
     * Told when a button of a page was pressed, so the other page can release
     * its own buttons.
     */
    public interface ToggleListener {
        void toggleActionPerformed();
    }

    private final SketchPanel sketchPanel;
    private PeriodicSystemPanel periodicPanel;
    private AdvancedPanel advancedPanel;

    public PeriodicSystemDialogImpl(Frame owner, SketchPanel panel) {
        super(owner, TITLE, false);
        sketchPanel = panel;
    }

    public PeriodicSystemDialogImpl(Dialog owner, SketchPanel panel) {
        super(owner, TITLE, false);
        sketchPanel = panel;
    }

    protected JComponent buildContentPanel() {
        periodicPanel = new PeriodicSystemPanel(sketchPanel);
        advancedPanel = new AdvancedPanel(sketchPanel);
        periodicPanel.setToggleListener(advancedPanel);
        advancedPanel.setToggleListener(periodicPanel);
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Periodic System", periodicPanel);
        tabs.addTab("Advanced", advancedPanel);
        return tabs;
    }

    protected JComponent buildButtonBar() {
        return buildCloseButtonBar();
    }

    public void setMolecule(Molecule mol) {
        if (periodicPanel != null) {
            advancedPanel.toggleActionPerformed();
            periodicPanel.setMolecule(mol);
        }
    }

    public void releaseAll() {
        if (periodicPanel != null) {
            periodicPanel.toggleActionPerformed();
            advancedPanel.toggleActionPerformed();
        }
    }
}
