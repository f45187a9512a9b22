/*
 * Stores a charge as a locant: value keeps the number given and charge keeps only its sign, so
 * IonNumber(2) prints +2. Equality adds the sign to the base value and parent check.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * It is radically different from locants so it is a subclass of locant.
 */
public class IonNumber extends Locant {

    int charge;

    public IonNumber(int charge){
        value = charge;
        this.charge = charge > 0 ? 1 : ( charge < 0 ? -1 : 0);
    }

    public int getCharge(){return charge;}

    public void setCharge(int charge) {
        this.charge = charge;
    }


    public String toString(){
        String ret = charge > 0 ? "+" : "-";
        ret += Integer.toString(value);
        return ret;
    }

    public boolean equals(Object O){
        if (!(O instanceof IonNumber)) return false;
        IonNumber secondLoc = (IonNumber) O;
        return super.equals(O) && charge == secondLoc.charge;
    }
}
