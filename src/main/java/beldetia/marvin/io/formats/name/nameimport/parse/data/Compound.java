/*
 * Represents a mixture of two structures parsed from either side of a ratio token, with a copy
 * count for each part. parseRatio finds the first RatioToken, splits the token list around it,
 * trims space tokens and parses each half separately with IUPACParserCore. getMol builds both
 * parts and fuses as many clones of each into one Molecule as its ratio gives, treating -1 as one
 * copy.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.RatioToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Compound/ratio
 * „&4:3¨butane: butan-2-amine
 * „&0.8:0.2¨mixture of (2R)-methoxy-2-phenylethanoate and (2S)-methoxy-2-phenylethanoate
 * <p/>
 * Compound/object
 * "&1,2:1,2¨ethane" -  ethane-1-2-diyl
 */
public class Compound extends Structure {

    int ratio1, ratio2;
    Structure s1, s2;

    public static Structure parseRatio(ArrayList<Token> tokens) {
        for (int ii = 0; ii < tokens.size(); ii++) {
            if (tokens.get(ii) instanceof RatioToken) {
                RatioToken r = (RatioToken) tokens.get(ii);
                int begin, firstEnd, secondBegin, secondEnd;
                // When the ratio token is last, both names precede it. For tokens A, sep, B, sep,
                // ratio, the backward scan skips the trailing separator to set secondEnd = 3, then
                // stops at the earlier separator, giving secondBegin = 2 and firstEnd = 1.
                // Otherwise the first part is everything before the token and the second
                // everything after it.
                if (ii == tokens.size()-1) {
                    while (tokens.get(--ii) instanceof Separator) ;
                    secondEnd = ii + 1;
                    while ((tokens.get(--ii) instanceof Separator) == false) ;
                    secondBegin = ii + 1;
                    firstEnd = ii;
                } else {
                    firstEnd = ii;
                    secondBegin = ii + 1;
                    secondEnd = tokens.size();
                }
                // Single-space tokens are trimmed from the start of the first part, its end and
                // the start of the second part; each loop stops only at a non-space token.
                begin = 0;
                while (tokens.get(begin).getName().equals(" ")) begin++;
                while (tokens.get(firstEnd - 1).getName().equals(" ")) firstEnd--;
                while (tokens.get(secondBegin).getName().equals(" ")) secondBegin++;

                Structure s = IUPACParserCore.parseTokens(new ArrayList<>(tokens.subList(begin, firstEnd)));
                Structure s2 = IUPACParserCore.parseTokens(new ArrayList<>(tokens.subList(secondBegin, secondEnd)));
                // The token's ratio2 becomes this compound's first count and its ratio1 the second
                // count.
                return  new Compound(s,s2, r.ratio2, r.ratio1);
            }
        }
        return null;
    }

    Compound(Structure s1, Structure s2, int r1, int r2) {
        this.s1 = s1;
        this.s2 = s2;
        this.ratio1 = r1;
        this.ratio2 = r2;
        // Both parts are also registered as substituents of the compound.
        substituentList.add(s1);
        substituentList.add(s2);
    }

    @Override
    public boolean checkSyntax(ArrayList<Token> tokens) {
        return false;
    }

    @Override
    public Structure cloneStructure() {
        return null;
    }

    @Override
    protected Molecule getMol() {
        Molecule mol = new Molecule();
        Molecule first = s1.buildMolecule();
        Molecule second = s2.buildMolecule();
        int rat1 = this.ratio1;
        // A ratio of -1 means one copy, so ratios 4 and -1 fuse four clones of the first molecule
        // and one of the second.
        if (this.ratio1 == -1) {
            rat1 = 1;
        }
        for (int ii = 0; ii < rat1; ii++) {
            // Each copy is a fresh clone, so the fused fragments are separate atom sets.
            mol.fuse(first.cloneMolecule());
        }
        rat1 = this.ratio2;
        if (this.ratio2 == -1) {
            rat1 = 1;
        }
        for (int ii = 0; ii < rat1; ii++) {
            mol.fuse(second.cloneMolecule());
        }
        return mol;
    }

    /**
     * buildMolecule goes straight to getMol, so every call assembles the mixture anew.
     */
    protected Molecule buildMolecule() {
        return getMol();
    }


    protected Structure getStructure(int id) {
        return null;
    }

    @Override
    public boolean hasAtom(String symbol) {
        return false;
    }

    @Override
    public boolean hasLocant(Locant l) {
        return false;
    }

    @Override
    protected String printValue() {
        return null;
    }

    @Override
    protected String toSmiles() {
        return null;
    }
}
