/*
 * Pairs two simple locants into one locant printed as first,second, e.g. 2,3. The value accessors
 * go to the first locant, equality needs both parts equal, and the largest parent index is taken
 * over both parts.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

public class ComplexLocant extends Locant {
    SimpleLocant firstLocant;
    SimpleLocant secondLocant;

    public ComplexLocant(SimpleLocant firstLocant, SimpleLocant secondLocant) {
        this.firstLocant = firstLocant;
        this.secondLocant = secondLocant;
    }

    public SimpleLocant getFirstLocant() {
        return firstLocant;
    }

    public void setFirstLocant(SimpleLocant firstLocant) {
        this.firstLocant = firstLocant;
    }

    public SimpleLocant getSecondLocant() {
        return secondLocant;
    }

    public void setSecondLocant(SimpleLocant secondLocant) {
        this.secondLocant = secondLocant;
    }

    public int getValue(){ return  firstLocant.getValue();}

    public void setValue(int val){ firstLocant.setValue(val);}


    public String toString(){
        // String.valueOf prints a missing second locant as null instead of failing.
        return firstLocant.toString() + ',' + String.valueOf(secondLocant);
    }

    public boolean equals(Object O){
         if (!(O instanceof ComplexLocant)) return false;

         ComplexLocant secLocant = (ComplexLocant) O;
         // Compares only the two parts, not the inherited value and parent fields.
         return firstLocant.equals(secLocant.firstLocant) && secondLocant.equals(secLocant.secondLocant);
    }

    public int getMaxParent() {
        return Math.max(firstLocant.getMaxParent(), secondLocant.getMaxParent());
    }
}
