package beldetia.marvin.beans.editors;

import java.beans.PropertyEditorSupport;

/**
 * Property editor of a String property taking one of some fixed values,
 * shown by builder tools as a choice.
 */
abstract class TagsEditor extends PropertyEditorSupport {

    private final String[] tags;

    protected TagsEditor(String[] tags) {
        this.tags = tags;
    }

    public String[] getTags() {
        return tags.clone();
    }

    public String getAsText() {
        Object v = getValue();
        return v != null ? v.toString() : null;
    }

    public void setAsText(String text) throws IllegalArgumentException {
        for (int i = 0; i < tags.length; i++) {
            if (tags[i].equals(text)) {
                setValue(text);
                return;
            }
        }
        throw new IllegalArgumentException("invalid value: " + text);
    }

    public String getJavaInitializationString() {
        Object v = getValue();
        return v != null ? "\"" + v + "\"" : "null";
    }
}
