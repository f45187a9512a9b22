/*
 * Wraps one element symbol as a structure whose name and value are both that symbol;
 * HantzschWidmanSystem creates these as located substituents.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.NonStdValenceLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;

import java.util.ArrayList;

/**
 * A single hetero atom given by its element symbol.
 */
public class HeteroAtom extends SimpleStructure {
    public HeteroAtom(String s) {
        super(s, s);
    }

    protected String printValue() {    return value;   }

    public boolean checkSyntax(ArrayList<Token> firstToken) {
        return true;
    }

    public Structure cloneStructure() {
        HeteroAtom clone = new HeteroAtom(value);
        // Only the symbol, the locant list reference and the spacing flag are copied here.
        clone.locantInParent = locantInParent;
        clone.spaceSeparated = spaceSeparated;
        return clone;
    }

    @Override
    protected void storeNonStandardValence() {
        // A requested valence equal to the built atom's valence is dropped, unless the symbol
        // contains 'As'; any other request is set on the atom.
        if (nonStdValence.size() > 0) {
            NonStdValenceLocant tmp = (NonStdValenceLocant) nonStdValence.getLocant(0);
            int val = buildMolecule().getAtom(0).getValence();
            if (tmp.getValence() == val && this.value.indexOf("As")<=-1) {
                nonStdValence.removeLocant(0);
            } else {
                buildMolecule().getAtom(0).setValenceProp(tmp.getValence());
            }
        }
    }

    @Override
    public int getRadicalMultiplicity() {
        return 0;
    }
}
