/*
 * Describes one data name: its text, a default tag, a multi-select flag, and lists of offered
 * values and units. Both lists start with a single empty string. setValueFieldEditable adds or
 * drops the leading empty value. The getters return read-only views of the live lists, so later
 * additions show through them.
 */
package beldetia.marvin.sketch.swing.modules.attachdatadialog.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Name {

    private String textRepresentation;
    private String defaultTag;
    private boolean isMultiSelect;
    private boolean isValueEditable;

    private List<String> values;
    private List<String> units;

    public Name() {
        this("");
    }

    /**
     * A new Name is value-editable, which matches the leading empty value. addValue and addUnit
     * append after that empty entry.
     */
    public Name(String textRep) {

        textRepresentation = textRep;
        defaultTag = "";
        values = new ArrayList<String>();
        values.add("");
        units = new ArrayList<String>();
        units.add("");

        isMultiSelect = false;
        isValueEditable = true;

    }

    public String getTextRepresentation() {
        return textRepresentation;
    }

    public void setTextRepresentation(String textRep) {
        textRepresentation = textRep;
    }

    public String getDefaultTag() {
        return defaultTag;
    }

    public void setDefaultTag(String defTag) {

        defaultTag = defTag;

    }

    public boolean isMultipleSelect() {
        return isMultiSelect;
    }

    public void setMultipleSelect(boolean multiSelect) {
        isMultiSelect = multiSelect;
    }

    /**
     * On a fresh Name, false leaves values empty until addValue is called. true puts "" back at
     * the front unless it is already there. Units have no such toggle.
     */
    public void setValueFieldEditable(boolean isEditable) {

        isValueEditable = isEditable;
        if (isEditable) {
            if (values.get(0) == null || !values.get(0).equals("")) {
                values.add(0, "");
            }
        } else {
            if (values.get(0) != null && values.get(0).equals("")) {
                values.remove(0);
            }
        }

    }

    public boolean isValueFieldEditable() {
        return isValueEditable;
    }

    public List<String> getValues() {
        return Collections.unmodifiableList(values);
    }

    public void addValue(String value) {

        values.add(value);

    }

    public List<String> getUnits() {
        return Collections.unmodifiableList(units);
    }

    public void addUnit(String unit) {

        units.add(unit);

    }

}
