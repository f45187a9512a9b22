/*
 * Holds a bond position as a required first locant and an optional second one, printed as 2 or
 * 2(3). Value reads and writes go straight to the first locant, so the inherited value field is
 * not used. Equality compares both locants and treats two missing second locants as equal.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * This is a class for storing  the numbering for radical functional operations. e.g
 * propa-2,hexatriene
 *
 */
public class BondNumber extends Locant{
    private SimpleLocant firstLocant;
    private SimpleLocant secondLocant;

    public BondNumber(SimpleLocant firstLocant) {
        this.firstLocant = firstLocant;
        this.secondLocant = null;
    }

    public BondNumber(SimpleLocant firstLocant, SimpleLocant secondLocant) {
        this.firstLocant = firstLocant;
        this.secondLocant = secondLocant;
    }


    public SimpleLocant getFirstLocant() {
        return firstLocant;
    }

    /**
     * Replaces the first locant with a new object rather than changing the existing one, so
     * anything still holding the old locant is unaffected.
     */
    public void setFirstLocant(int value, int parent) {
        this.firstLocant = new SimpleLocant(value, parent);
    }

    public SimpleLocant getSecondLocant() {
        return secondLocant;
    }

    public void setSecondLocant(int value, int parent) {
        this.secondLocant = new SimpleLocant(value, parent);
    }

    public int getValue(){ return firstLocant.getValue();}

    public void setValue(int val){ firstLocant.setValue(val);}


    public String toString(){
        String ret = firstLocant.toString();
        if (secondLocant != null){
            ret += '(' + secondLocant.toString() + ')';
        }

        return ret;
    }


    /**
     * Compares only the two locants, not the inherited parent field.
     */
    public boolean equals(Object O){
        if (!(O instanceof BondNumber)) return false;

        BondNumber secondLoc = (BondNumber) O; // todo: check inheritance

        return firstLocant.equals(secondLoc.firstLocant) && ((secondLocant == null && secondLoc.secondLocant == null) ||
                                                             (secondLocant != null && secondLocant.equals(secondLoc.secondLocant)));
    }
}
