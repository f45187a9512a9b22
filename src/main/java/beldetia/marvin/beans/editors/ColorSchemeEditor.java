package beldetia.marvin.beans.editors;

import beldetia.marvin.paint.DispOptConsts;

/**
 * Property editor of the color scheme.
 */
public class ColorSchemeEditor extends TagsEditor {

    public ColorSchemeEditor() {
        super(DispOptConsts.COLOR_SCHEMES);
    }
}
