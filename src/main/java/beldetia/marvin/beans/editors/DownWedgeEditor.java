package beldetia.marvin.beans.editors;

import beldetia.marvin.paint.DispOptConsts;

/**
 * Property editor of the down wedge bond orientation.
 */
public class DownWedgeEditor extends TagsEditor {

    public DownWedgeEditor() {
        super(DispOptConsts.DOWNWEDGE_MODES);
    }
}
