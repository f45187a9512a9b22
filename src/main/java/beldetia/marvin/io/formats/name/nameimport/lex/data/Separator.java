/*
 * A one-character separator token whose type is fixed at construction: a space maps to SPACE, a
 * hyphen to DASH, and any other character to NOT_SET.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

public class Separator extends Token {
    public static final int NOT_SET = -1;
    public static final int DASH = 2;
    public static final int SPACE = 3;

    private int type = NOT_SET;

    public Separator(char data) {
        name = data + "";
        if (data == ' ')
            type = SPACE;
        else if (data == '-')
            type = DASH;
        else
            type = NOT_SET;
    }

    public String getData() {
        return name;
    }

    /**
     * Replaces only the text; the type keeps the value the constructor chose.
     */
    public void setData(String data) {
        this.name = data;
    }

    public String toString() {
        return name;
    }

    public String getValue() {
        return toString();
    }

    public int getType() {
        return type;
    }
}
