/*
 * Represents a name ending, storing its text with trailing dots removed and classifying it by the
 * type constants. The two-argument constructor derives the type and the structural flag from the
 * text and the name. The three-argument one takes the type as given and leaves the token
 * structural. The empty constructor gives an untyped, non-structural token. Name comparison
 * tolerates a missing final e.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

public class EndingToken extends Token {
    public static final int NOT_SET = 0;
    public static final int SALT_ENDING = 1;
    public static final int ACID_ENDING = 2;
    public static final int ION_ENDING = 3;
    public static final int AMINE_ENDING = 4;
    public static final int RADICAL_ENDING = 5;
    public static final int BOND_ENDING = 6;
    /**
     * Upper bound used by setType to reject unknown codes.
     */
    private static final int MAXTYPE = BOND_ENDING;

    private String ending;
    private int type = NOT_SET;
    /**
     * False for endings that add no structure, such as a bare bond marker or an ion charge marker.
     */
    private boolean structural = true;


    public EndingToken() {
        this.name = "";
        this.ending = "";
        type = NOT_SET;
        structural = false;
    }

    public EndingToken(String name, String ending) {
        this.name = name;
        // Removes every trailing dot, whereas the three-argument constructor removes at most one.
        while(ending.endsWith(".")){
            ending = ending.substring(0, ending.length()-1);
        }
        this.ending = ending;
        setTypes(ending);
    }

    public EndingToken(String name, String ending, int type) {
        this.name = name;
        if(ending.endsWith(".")){
            ending = ending.substring(0, ending.length()-1);
        }
        this.ending = ending;
        this.type = type;
    }

    public String getData() {
        return ending;
    }

    public void setData(String ending) {
        this.ending = ending;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        // Any code outside NOT_SET..BOND_ENDING is stored as NOT_SET.
        if (type < NOT_SET || type > MAXTYPE)
            type = NOT_SET;
        this.type = type;
    }

    public String getValue(){
        return ending;
    }

    public void setValue(String value){
        ending = value;
    }


    public String getTypeInString(){
        switch(type){
            case NOT_SET:
                return "NOT_SET";

            case SALT_ENDING:
                return "SALT_ENDING";

            case ACID_ENDING:
                return "ACID_ENDING";

            case ION_ENDING:
                return "ION_ENDING";

            case AMINE_ENDING:
                return "AMINE_ENDING";
            case RADICAL_ENDING:
                return "RADICAL_ENDING";

            case BOND_ENDING:
                return "BOND_ENDING";

            default:
                return "ERROR " + type;
        }
    }

    /**
     * Later checks override earlier ones: an ending equal to [SALT] becomes SALT_ENDING, and a
     * name ending in acid becomes ACID_ENDING whatever was set before.
     */
    private void setTypes(String normEnding) {

        if (normEnding.length() < 1) return;

        type = normEnding.startsWith("|") ? RADICAL_ENDING : NOT_SET;

        // Strips the leading markers =, # and |; any | among them makes the ending a radical, so
        // =| ends as RADICAL_ENDING with nothing left.
        while (normEnding.startsWith("=") || normEnding.startsWith("#") || normEnding.startsWith("|")) {
            if (normEnding.startsWith("|")) {
                type = RADICAL_ENDING;
            }
            normEnding = normEnding.substring(1);
        }

        // dimethyl ether
        if (normEnding.length() == 0) {
            structural = false;
            if (type != RADICAL_ENDING)
                type = BOND_ENDING;
        }
        //ion
        if (normEnding.matches("[+|-]h[+|-]")) {
            structural = false;
            type = ION_ENDING;
        }

        if (normEnding.equals("[SALT]")) {
            type = SALT_ENDING;
        }

        if (name.endsWith("acid")) {
            type = ACID_ENDING;
        }
    }

    public boolean isStructural() {
        return structural;
    }

    /**
     * Treats names as equal, ignoring case, when they differ only by a final e on one side, e.g.
     * oxide and oxid.
     */
    public boolean equalsName(String o) {
        // 'thioantimonyl','thioarsenate'
        // end with 'e' --> 'thioantimonyle'
        // does not ends with 'e' --> 'thioantimony'
        if (name.endsWith("e")) {
            return equalsName(name, o);
        }
        if (o.endsWith("e")) {
            return equalsName(o, name);
        }
        return name.equalsIgnoreCase(o);
    }



    private boolean equalsName(String name, String o) {
        if (o.endsWith("e")) {
            return name.equalsIgnoreCase(o);
        } else {
            return name.equalsIgnoreCase(o + "e");
        }
    }
}
