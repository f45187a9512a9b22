package beldetia.marvin.io.formats.name.nameimport.lex.data;

import beldetia.struc.MolAtom;

/**
 * This class is for storing locants with a non digit symbol
 * (e.g. chemical element)
 *
 */

public class AtomLocant extends Locant {
    //todo: integrate this class with the molecule

    // the parent field if for locants like: l'(corresponds to "value" field) or if it has and index (e.g. 3l')
    // the index field exists only if this locant is in a non simple locant list
    private int locantIndex = 0; // the index in the locant list if the locant is preceded by the locant index (e.g. the 2 in '2,3-dimethylthio-..' is the index which locants the dimethylthio substituent)
    private boolean possibleStereo = false;

    /**
     * Parses the locant text, then flags a bare "S" as a possible stereo descriptor, since "S" is
     * also a sulfur symbol.
     */
    public AtomLocant(String locantStr){
        parseLocant(locantStr);
        possibleStereo = "S".equals(locantStr);
    }

    protected AtomLocant(){
    }

    public int getLocantIndex() {
        return locantIndex;
    }

    public void setLocantIndex(int index) {
        locantIndex = index;
    }

    /**
     * Splits an optional "index-" prefix, reads leading letters as an element symbol into value,
     * then counts primes into parent. For "2-S'" locantIndex is 2 and parent is 1.
     */
    private void parseLocant(String locantStr) {

        value = 0;
        locantIndex = 0;

        int i = -1;
        if((i = locantStr.indexOf('-')) > -1) {
            locantIndex = stringToInt(locantStr.substring(0,i));
            locantStr = locantStr.substring(i+1);
        }

        String element = "";

        // i ends one past the first non-letter character, so that character is consumed by the
        // loop.
        for (i = 0; i < locantStr.length(); ) {// collect the leading letters (element symbol)
            char ch = locantStr.charAt(i++);
            if (!Character.isLetter(ch)) {
                break;
            }
            element += ch;
        }

        value = MolAtom.numOf(element);

        // When only letters are present there is nothing left to count and parent stays unchanged.
        if( i >= locantStr.length()) {
            return;
        }

        // count the primes of the rest of the locant str into the parent field.
        String numLocant = locantStr.substring(i + 1);
        for (int j = 0; j < numLocant.length(); j++) {
            if (numLocant.charAt(j) == '\'') {
                parent++;
            } else if (numLocant.charAt(j) == '"') {
                parent += 2;
            }
        }
    }


    public String toString(){
        String ret = MolAtom.symbolOf(value); ;

        if (locantIndex > 0){
            ret += Integer.toString(locantIndex);
        }

        for (int i = 0; i < parent; i++){
            ret += "'";
        }

        return ret;
    }

    public String getAtomSymbol(){
        return MolAtom.symbolOf(value);
    }

    /**
     * Besides value and parent, the locant index must match too.
     */
    public boolean equals(Object O){
        if (!(O instanceof AtomLocant)) return false;
        AtomLocant secLocant = (AtomLocant)O;
        return super.equals(O) && locantIndex == secLocant.locantIndex;

    }

    boolean isPossibleStereo() {
        return possibleStereo;
    }


    /**
     * Only a bare "S" locant yields a stereo number; every other atom locant gives null.
     */
    public StereoNumber toStereoNumber() {
        return possibleStereo ? new StereoNumber(16) : null;
    }
}
