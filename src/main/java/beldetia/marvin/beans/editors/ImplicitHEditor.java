package beldetia.marvin.beans.editors;

import beldetia.marvin.paint.DispOptConsts;

/**
 * Property editor of the implicit hydrogen label level.
 */
public class ImplicitHEditor extends TagsEditor {

    public ImplicitHEditor() {
        super(DispOptConsts.IMPLICITH_LEVELS);
    }
}
