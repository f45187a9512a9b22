/*
 * Builds the view panel's actions and routes them to the panel. Each action made by create gets
 * its label from RESOURCES and shares one listener. That listener passes the event's action
 * command to perform, which calls the ViewPanel method whose command string matches. The
 * drag-to-spin toggle is built without that listener. The getters return the instances made in the
 * constructor.
 */
package beldetia.marvin.view.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.Collaction;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.ToggleButtonAction;

/**
 * The actions of the view panel: animation, structure editing, printing and
 * saving. Each action calls the corresponding method of the panel.
 */
public class ViewActions extends Collaction {

    /** The names of the actions. */
    public static final ResourceBundle RESOURCES = MolPanel.getResourceBundle(ViewActions.class.getName());

    private final ViewPanel viewPanel;
    private final MAction animPlay;
    private final MAction animRewind;
    private final MAction animQuantSpin;
    private final ToggleButtonAction dragToSpin;
    private final MAction editStructure;
    private final MAction printAll;
    private final MAction printVisible;
    private final MAction printCell;
    private final MAction saveAll;
    private final MAction saveSelected;

    public ViewActions(ViewPanel viewPanel) {
        // Assigned first, so the panel is set before any action that perform routes to it exists.
        this.viewPanel = viewPanel;
        // One listener serves every action made by create, and perform tells them apart by the
        // action command rather than by the event source.
        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                perform(e.getActionCommand());
            }
        };
        // For the first three actions the command and the resource key differ: "startrot" selects
        // the branch in perform, while "animPlay" only picks the label.
        animPlay = create("startrot", "animPlay", l);
        animRewind = create("rewind", "animRewind", l);
        animQuantSpin = create("quantSpin", "animQuantSpin", l);
        // Added to the collection directly rather than through create, so the shared listener is
        // not attached to it here.
        dragToSpin = new ToggleButtonAction("dragToSpin", RESOURCES.getString("dragToSpin"));
        add(dragToSpin);
        editStructure = create("editStructure", "editStructure", l);
        printAll = create("printAll", "printAll", l);
        printVisible = create("printVisible", "printVisible", l);
        printCell = create("printCell", "printCell", l);
        saveAll = create("saveAll", "saveAll", l);
        saveSelected = create("saveSelected", "saveSelected", l);
    }

    /**
     * Makes an action with command cmd and the label RESOURCES holds for key, attaches l and adds
     * it to this collection. A missing key makes ResourceBundle.getString throw
     * MissingResourceException.
     */
    private MAction create(String cmd, String key, ActionListener l) {
        MAction a = new MAction(cmd, RESOURCES.getString(key));
        a.addActionListener(l);
        add(a);
        return a;
    }

    /**
     * Commands that match no branch do nothing, and a null command throws NullPointerException at
     * the first comparison.
     */
    private void perform(String cmd) {
        if (cmd.equals("startrot")) {
            viewPanel.doStartrot(true);
        } else if (cmd.equals("stoprot")) {
            viewPanel.doStartrot(false);
        } else if (cmd.equals("rewind")) {
            viewPanel.doRewind();
        } else if (cmd.equals("quantSpin")) {
            viewPanel.doQuantSpin();
        } else if (cmd.equals("editStructure")) {
            viewPanel.doMsketch();
        } else if (cmd.equals("printAll")) {
            viewPanel.doPrintAll();
        } else if (cmd.equals("printVisible")) {
            viewPanel.doPrintVisible();
        } else if (cmd.equals("printCell")) {
            viewPanel.doPrintCell();
        } else if (cmd.equals("saveAll")) {
            viewPanel.doSaveAll();
        } else if (cmd.equals("saveSelected")) {
            viewPanel.doSaveSelected();
        }
    }

    public MAction getAnimPlay() {
        return animPlay;
    }

    public MAction getAnimRewind() {
        return animRewind;
    }

    public MAction getAnimQuantSpin() {
        return animQuantSpin;
    }

    public ToggleButtonAction getDragToSpin() {
        return dragToSpin;
    }

    public MAction getEditStructure() {
        return editStructure;
    }

    public MAction getPrintAll() {
        return printAll;
    }

    public MAction getPrintVisible() {
        return printVisible;
    }

    public MAction getPrintCell() {
        return printCell;
    }

    public MAction getSaveAll() {
        return saveAll;
    }

    public MAction getSaveSelected() {
        return saveSelected;
    }
}
