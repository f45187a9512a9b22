package beldetia.jep;

/**
 * A parameter of a Chemical Terms function as the editor shows it: name, type (alternatives
 * separated by '/'), whether it must be given, whether it may repeat, and its default value.
 */
public class UserParam {

    private final String name;
    private final String type;
    private final boolean mandatory;
    private final boolean multiple;
    private final String defaultValue;

    public UserParam(String name, String type, boolean mandatory, boolean multiple,
            String defaultValue) {
        this.name = name;
        this.type = type;
        this.mandatory = mandatory;
        this.multiple = multiple;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String toString() {
        return name;
    }
}
