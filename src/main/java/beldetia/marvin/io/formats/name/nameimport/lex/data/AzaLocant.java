package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * Class for azoniacycloalkene and azoniabicycloalkene locants (e.g. 3-N-methyl-2-azoniacyclopent-3-en-1yl,etc).
 * N' -> a'N -> 'N'
 * @see AtomLocant
 *
 */
public class AzaLocant extends AtomLocant {
    //todo: integrate this class with the molecule

    // the parent field if for locants like: l'(corresponds to "value" field) or if it has and index (e.g. 3l')
    // the index field exists only if this locant is in a non simple locant list
    private int azaIndex = 0; // the index in the locant list if the locant is preceded by the locant index (e.g. the 2 in '2,3-dimethylthio-..' is the index which locants the dimethylthio substituent)

    /**
     * The superclass parse is not run here; this parse fills value and azaIndex itself.
     */
    public AzaLocant(String locantStr){
        parseLocant(locantStr);
    }


    /**
     * These accessors are swapped relative to the fields: getParent returns azaIndex while
     * setParent and getAzaIndex work on value, which holds the prime count.
     */
    public int getParent(){ return azaIndex; }

    public void setParent(int idx) {  value = idx; }

    public int getAzaIndex() {
        return value;
    }

    /**
     * Without a leading "N" the text must hold a "-", otherwise substring gets -1 and throws. For
     * "N2'" value becomes 1 and azaIndex 2.
     */
    private void parseLocant(String locantStr) {

        value = 0;
        azaIndex = 0;

        if (!locantStr.startsWith("N")) {
            azaIndex = stringToInt(locantStr.substring(0,locantStr.indexOf("-")));
            locantStr = locantStr.substring(locantStr.indexOf("-") + 1);
        }

        // count the primes after the "N" into the value field.
        String numLocant = locantStr.substring(1);
        for (int j = 0; j < numLocant.length(); j++) {
            if (numLocant.charAt(j) == '\'') {
                value++;
            } else if (numLocant.charAt(j) == '"') {
                value += 2;
            }
        }

        // A prefix index takes precedence; only without one is the number after "N" used.
        if (azaIndex <= 0) {
            azaIndex = stringToInt(numLocant);
        }
    }

    public String toString(){
        String ret = "N";

        if (azaIndex > 0){
            ret += Integer.toString(azaIndex);
        }

        for (int i = 0; i < value; i++){
            ret += "'";
        }

        return ret;
    }

    public boolean equals(Object O){
        if (!(O instanceof AzaLocant)) return false;
        AzaLocant secLocant = (AzaLocant) O;
        return super.equals(O) && azaIndex == secLocant.azaIndex;

    }

    public String getAtomSymbol(){
        return "N";
    }


    /**
     * The prime count lives in value here, so that is reported as the maximum parent.
     */
    @Override
    public int getMaxParent() {
        return value;
    }
}
