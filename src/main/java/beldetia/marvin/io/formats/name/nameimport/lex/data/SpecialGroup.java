package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * A nomenclature operator word that opens a ring system: "spiro" (type SPIRO) or "cyclo" (type
 * CYCLO), as in "spiro[4.5]decane" or "bicyclo[2.2.1]heptane".
 */
public class SpecialGroup extends Token {
    public static final int SPIRO = 0;
    public static final int CYCLO = 1;

    private final int type;

    public SpecialGroup(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public SpecialGroup(String name) {
        this(name, name.endsWith("spiro") ? SPIRO : CYCLO);
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return name;
    }

    public String getTypeInString() {
        return type == SPIRO ? "SPIRO" : "CYCLO";
    }
}
