package beldetia.marvin.sketch.swing;

import java.awt.Dialog;
import java.awt.Frame;

import beldetia.marvin.uif.util.swing.AbstractDialog;

/**
 * The dialog listing the abbreviated groups; the chosen group becomes the
 * molecule in hand of the sketch panel.
 */
public abstract class AbbrevGroupsDialog extends AbstractDialog {

    private static final long serialVersionUID = 5203419839216390046L;

    protected AbbrevGroupsDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    protected AbbrevGroupsDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    /**
     * Sets the names of the groups shown.
     */
    public abstract void setNames(String[] names);
}
