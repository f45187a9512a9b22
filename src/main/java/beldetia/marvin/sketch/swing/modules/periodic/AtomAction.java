package beldetia.marvin.sketch.swing.modules.periodic;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import beldetia.struc.PeriodicSystem;

/**
 * The action of an element button of the periodic system panel.
 */
public class AtomAction extends AbstractAction {

    private static final long serialVersionUID = 3310487640372216640L;

    private final PeriodicSystemPM pm;
    private final int atomNumber;

    public AtomAction(PeriodicSystemPM pm, int atomNumber) {
        super(PeriodicSystem.getSymbol(atomNumber));
        this.pm = pm;
        this.atomNumber = atomNumber;
    }

    public int getAtomNumber() {
        return atomNumber;
    }

    public void actionPerformed(ActionEvent e) {
        pm.atomActionPerformed(atomNumber);
    }
}
