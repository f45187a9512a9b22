/*
 * A numeric token parsed from text that records whether the number can serve as a multiplier, a
 * carbon-chain length, or both.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

public class Number extends Token {
    public static final int BOTH = 0;
    public static final int MULTIPLIER = 1;
    public static final int CARBONCHAIN = 2;

    private static final int MAXTYPE = 2;

    private int value;

    private int type;

    // 0: majdnem any
    // 1: multiplier
    // 2: carbonchain, hetero
    public Number(String name, String value, int type) {
        this.name = name;

        // A type above CARBONCHAIN falls back to BOTH, though the value check below can still
        // override the result.
        if (type > MAXTYPE) {
            type = BOTH;
        }
        this.type = type;

        // One trailing asterisk is stripped before parsing, so "12*" yields 12; any other
        // non-digit text makes Integer.parseInt throw NumberFormatException.
        if (value.endsWith("*")) {
            value = value.substring(0, value.length() - 1);
        }
        this.value = Integer.parseInt(value);

        // Values below 5 are forced to MULTIPLIER whatever type was passed, so "3" given as
        // CARBONCHAIN ends up as MULTIPLIER.
        if (this.value < 5) {
            this.type = MULTIPLIER;
        }
    }

    public Integer getData() {
        return new Integer(value);
    }

    public void setData(int value) {
        this.value = value;
    }

    public void setType(int type) {
        if (type < BOTH || type > CARBONCHAIN)
            type = BOTH;

        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return Integer.toString(value);
    }

    public String getTypeInString() {
        switch (type) {
            case BOTH:
                return "BOTH";
            case MULTIPLIER:
                return "MULTIPLIER";
            case CARBONCHAIN:
                return "CARBONCHAIN";
            default:
                return "ERROR " + type;
        }
    }
}
