package beldetia.jchem.file;

/**
 * A named data field of a record (an SDfile property, a column of a table row).
 */
public class FieldData {

    private final String name;
    private final String value;

    public FieldData(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
