/*
 * Edits an int property through the strings of DispOptConsts.RS_OPTIONS: the value is an index
 * into that array, shown as the string at that index and set from a matching string.
 */
package beldetia.marvin.beans.editors;

import java.beans.PropertyEditorSupport;

import beldetia.marvin.paint.DispOptConsts;

/**
 * Property editor of the chirality support: an int property shown by the
 * names "off", "selected" and "all".
 */
public class ChiralitySupportEditor extends PropertyEditorSupport {

    /**
     * A copy is returned, so callers cannot change the shared array.
     */
    public String[] getTags() {
        return DispOptConsts.RS_OPTIONS.clone();
    }

    public String getAsText() {
        Object v = getValue();
        if (v instanceof Integer) {
            int i = ((Integer) v).intValue();
            // A value that is not an Integer or is out of range has no text.
            if (i >= 0 && i < DispOptConsts.RS_OPTIONS.length) {
                return DispOptConsts.RS_OPTIONS[i];
            }
        }
        return null;
    }

    public void setAsText(String text) throws IllegalArgumentException {
        for (int i = 0; i < DispOptConsts.RS_OPTIONS.length; i++) {
            // Matching is exact and case sensitive, and stores the first matching index.
            if (DispOptConsts.RS_OPTIONS[i].equals(text)) {
                setValue(Integer.valueOf(i));
                return;
            }
        }
        throw new IllegalArgumentException("invalid chirality support: " + text);
    }

    public String getJavaInitializationString() {
        Object v = getValue();
        return v != null ? v.toString() : "0";
    }
}
