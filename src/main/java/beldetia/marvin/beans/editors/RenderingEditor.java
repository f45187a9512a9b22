package beldetia.marvin.beans.editors;

import beldetia.marvin.paint.DispOptConsts;

/**
 * Property editor of the rendering style.
 */
public class RenderingEditor extends TagsEditor {

    public RenderingEditor() {
        super(DispOptConsts.RENDERING_STYLES);
    }
}
