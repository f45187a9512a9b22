/*
 * Describes one context: an internal name, the label shown for it, a name-editable flag, and an
 * ordered list of data names. setNameFieldEditable keeps the flag in step with whether that list
 * begins with an empty Name. Lookups compare data-name text exactly.
 */
package beldetia.marvin.sketch.swing.modules.attachdatadialog.config;

import java.util.ArrayList;
import java.util.List;

public class Context {

    private String contextName;
    private String displayName;

    private boolean isNameEditable;

    private List<Name> nameList;

    public Context() {
        this("");
    }

    public Context(String name) {

        this(name, null);
    }

    public Context(String name, List<Name> nameList) {
        this(name, name, nameList);
    }

    /**
     * A null list is replaced with a new list holding one empty Name, matching the editable
     * default. A list that is passed in is kept as the same object.
     */
    public Context(String name, String displayName, List<Name> nameList) {

        contextName = name;
        isNameEditable = true;
        this.displayName = displayName;
        if (nameList != null) {
            this.nameList = nameList;
        } else {
            this.nameList = new ArrayList<Name>();
            this.nameList.add(new Name());
        }

    }

    public String getName() {
        return contextName;
    }

    public void setName(String name) {
        contextName = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * true inserts an empty Name at index 0 unless one is already first. false removes a leading
     * empty Name if there is one. The list must hold at least one entry, since index 0 is read.
     */
    public void setNameFieldEditable(boolean isEditable) {

        isNameEditable = isEditable;
        if (isEditable) {
            if (nameList.get(0) == null || !nameList.get(0).getTextRepresentation().equals("")) {
                nameList.add(0, new Name(""));
            }
        } else {
            if (nameList.get(0) != null && nameList.get(0).getTextRepresentation().equals("")) {
                nameList.remove(0);
            }
        }

    }

    public boolean isNameFieldEditable() {
        return isNameEditable;
    }

    public void addDataName(Name name) {

        nameList.add(name);

    }

    public boolean containsName(String name) {
        return getDataName(name) != null;
    }

    /**
     * Returns the first data name whose text equals the argument, or null. The leading empty Name
     * matches "".
     */
    public Name getDataName(String name) {

        Name dataName = null;
        for (Name n : nameList) {

            if (n.getTextRepresentation().equals(name)) {
                dataName = n;
                break;
            }

        }
        return dataName;

    }

    /**
     * Returns a new list of texts in stored order, including the empty entry when it is present.
     */
    public List<String> getDataNames() {

        List<String> names = new ArrayList<String>();
        for (Name n : nameList) {
            names.add(n.getTextRepresentation());
        }
        return names;

    }

}
