package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * The actions that open the recently used files of a panel.
 */
public abstract class RecentFileActions {
    /** The panel that opens the files. */
    protected final MolPanel panel;
    /** The actions, created when first asked. */
    protected Delegate[] delegates = null;

    /**
     * @param panel the panel that opens the files
     */
    protected RecentFileActions(MolPanel panel) {
        this.panel = panel;
    }

    /** Returns the actions of the recent files, the most recent first. */
    public abstract Action[] getActions();

    /**
     * Opens one recent file in the panel; its name is the number and the file name.
     */
    protected static class Delegate extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private final MolPanel panel;
        private final int number;
        private String fileName = null;

        /**
         * @param panel  the panel that opens the file
         * @param number the number shown before the file name (its mnemonic if below 10)
         */
        public Delegate(MolPanel panel, int number) {
            this.panel = panel;
            this.number = number;
            if (number < 10) {
                putValue(MNEMONIC_KEY, Integer.valueOf('0' + number));
            }
        }

        /** Sets the file the action opens. */
        public void setFileName(String name) {
            fileName = name;
            putValue(NAME, number + " " + name);
            putValue(SHORT_DESCRIPTION, name);
        }

        public void actionPerformed(ActionEvent e) {
            if (fileName != null) {
                panel.openMolfile(new File(fileName), null);
            }
        }
    }
}
