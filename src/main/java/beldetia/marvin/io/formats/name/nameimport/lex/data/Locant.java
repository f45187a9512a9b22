/*
 * Base of every locant kind, holding an integer value and a parent index used by subclasses.
 * Equality requires the same runtime class and equal value and parent. The default false
 * predicates are queried through LocantList.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * todo: maybe make it an interface
 */
public abstract class Locant {
    protected int value = 0;
    protected int parent = 0;// optional use

    /**
     * Shared mutable constants. OnePrime is locant 1 with parent 1, set in the static block
     * because it is built with the one-argument constructor.
     */
    public static final Locant One = new SimpleLocant(1);
    public static final Locant OnePrime = new SimpleLocant(1);

    static
    {
        OnePrime.setParent(1);
    }

    public int getValue(){
        return value;
    }

    public void setValue(int value) { this.value = value; }

    public int getParent() { return parent; }

    public int getMaxParent() {
        return parent;
    }

    public void setParent(int parent) {
        this.parent = parent; // rather arithmetic value of the locant
    }

    public boolean isGreekLetter(){
        return false;
    }

    public boolean isNumGreekLocant() {
        return false;
    }


    /**
     * Reads digits as a decimal number and skips other characters until the first lowercase
     * letter. That letter multiplies the number so far by 100, adds its alphabet position and ends
     * the scan, e.g. 12a gives 1201 and 3' gives 3.
     */
    protected static int stringToInt(String locantStr) {
        int value = 0;
        char[] charArray = locantStr.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            if (Character.isDigit(charArray[i])) {
                value = value*10 + Character.getNumericValue(charArray[i]);
            } else if (Character.isLowerCase(charArray[i])) {
                int posOfCharInAlph = charArray[i] - (int) 'a' + 1;
                value = value*100 + posOfCharInAlph;
                return value;
            }
        }
        return value;
    }


    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o.getClass() != this.getClass ()) {
            return false;
        }

        Locant sec = (Locant) o;

        return getValue() == sec.getValue() && getParent() == sec.getParent();
    }


    public int hashCode () {
        // Value 3 with parent 1 gives 301.
        return 100 * value  + parent;
    }


    boolean isCis() {
        return false;
    }

    boolean isTrans(){
        return false;
    }

    public boolean isOrthoMetaPara() {
        return false;
    }


    public boolean isEmpty() {
        return false;
    }

}
