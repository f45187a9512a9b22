/*
 * Generates SMILES with an atom-label section for a linear chain of fused rings whose length comes
 * from the multiplier, using aromatic or aliphatic carbons as chosen.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

/**
 * Polycane is polyacene that contains two joint 5 member rings
 */
public class PolyCane extends PolyRingSystem {

    public PolyCane(int multi, boolean aromatic) {
        super(multi, aromatic);
    }

    /**
     * Returns a deep copy of the Structure object.
     *
     * @return Clone of the parse tree
     */
    public Structure cloneStructure() {
        PolyCane struc = new PolyCane(multiplier, isAromatic);
        cloneProperties(struc);
        return struc;
    }

    protected String build() {
        int atom = isAromatic ? 'c' : 'C';
        int aliasCounter = 1;
        int ringCounter = 2;
        StringBuffer mrvSmiles = new StringBuffer();
        StringBuffer mrv = new StringBuffer("|$");
        mrvSmiles.append((char) atom + "1");
        mrv.append("" + aliasCounter);
        for (int j = 0; j < 3; j++) {
            aliasCounter++;
            addAtom(mrvSmiles, mrv, -1, (char)atom, aliasCounter, -1);
        }
        // Ring digits start at 2 and rise here, then this loop's mirror reuses them in reverse;
        // for multiplier 3 the order is 2, 3 and then 3, 2.
        for (int j = 0; j < multiplier - 1; j++) {
            addAtom(mrvSmiles, mrv, ringCounter++, (char)atom, aliasCounter, 1);
            aliasCounter++;
            addAtom(mrvSmiles, mrv, -1, (char)atom, aliasCounter, -1);
        }
        for (int i = 0; i < 2; i++) {
            aliasCounter++;
            addAtom(mrvSmiles, mrv, -1, (char)atom, aliasCounter, -1);
        }
        for (int j = 0; j < multiplier - 1; j++) {
            aliasCounter++;
            addAtom(mrvSmiles, mrv, -1, (char)atom, aliasCounter, -1);
            ringCounter--;
            addAtom(mrvSmiles, mrv, ringCounter, (char)atom, aliasCounter, 1);
        }
        mrvSmiles.append("1 ");
        mrv.append("$|");
        return mrvSmiles.toString() + mrv.toString();
    }

    protected Structure getStructure(int index) {
        return this;
    }
    
    /**
     * With multiplier 1 both middle loops in build are skipped.
     */
    protected boolean isMultiplierValid() {
        return multiplier > 1;
    }
    
}
