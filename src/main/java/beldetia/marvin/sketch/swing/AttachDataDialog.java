package beldetia.marvin.sketch.swing;

import beldetia.struc.sgroup.DataSgroup;

/**
 * The dialog attaching data to the selection or editing a data S-group.
 */
public interface AttachDataDialog {

    /**
     * Sets the data S-group to edit, null for a new one.
     */
    void setDataSgroup(DataSgroup sgroup);

    /**
     * Sets the object the data is attached to.
     */
    void setSelection(Object object);

    /**
     * Sets the editor action applying the dialog.
     */
    void setEditorAction(int editAction);

    /**
     * Opens the dialog.
     */
    void open();
}
