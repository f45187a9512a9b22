/*
 * Builds toolbar spin boxes for the generation count and copies each chosen value into the
 * action's value map under ACTION_ID. Every box it makes is kept in spinList, and a change in any
 * box is pushed to all of them; firing the action itself does nothing.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.utils.AlchemistSpinBox;
import beldetia.alchemist.utils.menu.AlchemistAction;
import beldetia.marvin.uif.action.ComponentProvider;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

/**
 * This {@link AlchemistAction} implentation is the
 * generation number selector on the main toolbar of a Metabolizer document
 */
public class SpinBatchCalcAction extends AbstractAction implements AlchemistAction,
        ComponentProvider.ToolBarItemProvider {

    private static final long serialVersionUID = -1128919429433214113L;
    public static final String ACTION_ID = "spinBatchCalc";
    /**
     * Grows by one box per getToolBarItem call.
     */
    private ArrayList<AlchemistSpinBox> spinList = new ArrayList<AlchemistSpinBox>();

    public SpinBatchCalcAction() {
    }

    @Override
    public JComponent getToolBarItem() {
        AlchemistSpinBox spin = new AlchemistSpinBox(2, 1, 10);
        spin.setToolTipText("Number Of Generations");
        spin.setIncToolTipText("Increase");
        spin.setDecToolTipText("Decrease");
        // Seeds the stored value with 2 before any change event, matching the spin box's first
        // constructor argument.
        putValue(ACTION_ID, Integer.valueOf(2));
        // Capping the maximum size at the preferred size stops the toolbar layout from stretching
        // the box.
        spin.setMaximumSize(spin.getPreferredSize());
        spin.addPropertyChangeListener(
                "AlchemistSpinBox_Value",
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        putValue(ACTION_ID, evt.getNewValue());
                        // keep every created spin box in sync
                        for (int i = 0; i < spinList.size(); i++) {
                            AlchemistSpinBox spin = spinList.get(i);
                            // The cast requires the event's new value to be an Integer.
                            spin.setValue((Integer) evt.getNewValue());
                        }
                    }
                });
        spinList.add(spin);
        return spin;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }
}
