/*
 * Builds Suffix objects from the lexer's token list. The main createSuffix takes the EndingToken
 * at index i, classifies it with getSuffixType and then walks backwards from i-1 towards start,
 * taking the tokens that belong to the ending. Depending on the type, these are a salt
 * abbreviation, acid parts, ion numbering or a peroxol chalcogen prefix; after those come a
 * multiplicity number, a separator and a locant list. Each consumed token is put into a list whose
 * size becomes the suffix's token count. The radical order is read from markers in the value by
 * getRadical, and remRadicalFlag strips the flag text out of the value.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Atom;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BracketToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.IonNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StructureToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;

import java.util.ArrayList;

public class SuffixFactory{

    /**
     * Returns null unless the token at i is an EndingToken; tmp is the index of the next token to
     * inspect and only moves downward, and getNextToken stops at start so tokens at or before
     * start are never consumed.
     */
    public static Suffix createSuffix(ArrayList<Token> iu, int i, int start){
        Suffix suffix = null;
        Token token = iu.get(i);
        if (token instanceof EndingToken){
            String value = token.getValue();
            String name = token.getName();
            Token prevtk = i > 0 ? iu.get(i-1) : null;
            int tokencount = 0;
            // The index passed is the number of tokens strictly between start and the ending.
            int type = getSuffixType(token, prevtk, i-start-1);

            // Consumed tokens are inserted at the front so the list keeps name order.
            ArrayList<Token> rm = new ArrayList();
            rm.add(0, token);
            int tmp = i-1;
            int multiplicity = 1;
            String SaltAbbr = null;
            boolean isSaltHyd = false;
            Token lct = getNextToken(iu,tmp,start);
            // A salt takes the preceding token's value as its abbreviation and also swallows a
            // Hydro token just before it; tokencount becomes nonzero so lct is re-read further
            // down.
            if(lct != null && type == Suffix.SALT){
                SaltAbbr = lct.getValue();
                rm.add(0, lct);
                isSaltHyd = tmp-1 > start && iu.get(tmp-1) instanceof Hydro;
                tokencount++; tmp--;
                if(isSaltHyd){
                    rm.add(0, iu.get(tmp-1));
                    tmp--;
                }
            }
            else if(lct != null && type == Suffix.ACID){
                // The ending is removed first so the generators add only what they consume; if a
                // generator puts 3 tokens into the list, tmp moves back by 2 (3 minus the original
                // size 1) and tokencount becomes 1.
                int rmSize = rm.size();
                rm.remove(0);
                if(lct.getValue().equalsIgnoreCase("carbonic acid")){
                    value = AcidGenerator.createPolyCarbonicAcid(iu, tmp+1, rm);
                }
                else{
                    value = AcidGenerator.createAcid(iu, tmp+1, rm);
                }
                tmp -= rm.size()-rmSize;
                tokencount += rm.size()-rmSize > 0 ? 1:0;
            }
            else if(value.equalsIgnoreCase("[ION]") || name.endsWith("ion") && type == Suffix.ION){
                boolean b = tmp > 0 && tmp > start;
                prevtk = b ? iu.get(tmp-1) : null;
                // A space separator preceded by a bracketed ion numbering supplies the
                // multiplicity and the sign, "+" for a positive charge and "-" otherwise; without
                // it, only the single preceding token is consumed and the value is emptied.
                if(lct instanceof Separator && lct.getType() == 3 && Util.isIonNumbering(prevtk)){
                    BracketToken btk = (BracketToken) prevtk;
                    LocantList llc = (LocantList) btk.getInside().get(0);
                    IonNumber in = (IonNumber) llc.getLocant(0);
                    multiplicity = in.getValue();
                    value = in.getCharge() > 0 ? "+" : "-";
                    rm.add(lct);
                    rm.add(prevtk);
                    tmp -= 2;
                }
                else if(tmp > start){
                    value = "";
                    rm.add(lct);
                    tmp -= 1;
                }
            }
            else if(name.equalsIgnoreCase("peroxol")){//thio|seleno|telluro
                Token tmptk = tmp > 0 ? iu.get(tmp) : null;
                // A preceding thio, seleno or telluro token is consumed; if a separator and two
                // Atom tokens precede that, the value becomes the two atom values joined and those
                // three tokens are consumed too.
                if(tmp > -1 && tmptk != null && (tmptk.getName().equals("thio") || tmptk.getName().equals("seleno") || tmptk.getName().equals("telluro"))){
                    rm.add(0, tmptk);
                    tmp--;
                    boolean b = tmp > 2 && tmp > start;
                    tmptk = b ? iu.get(tmp) : null;
                    prevtk = b ? iu.get(tmp-1) : null;
                    Token prevptk = b ?iu.get(tmp-2) : null;
                    if(tmp > 1 && tmptk instanceof Separator && prevtk instanceof Atom && prevptk instanceof Atom){
                        value = prevptk.getValue()+prevtk.getValue();
                        rm.add(0, tmptk);
                        rm.add(0, prevtk);
                        rm.add(0, prevptk);
                        tmp -=3;
                    }
                }
            }
            // After a salt or acid has consumed tokens, the token before the ending has moved, so
            // it is fetched again at the new tmp.
            if(tokencount != 0){
                lct = getNextToken(iu,tmp,start);
            }
            boolean b = false;
            // A Number token not of type 2 gives the multiplicity.
            if(lct != null && lct instanceof beldetia.marvin.io.formats.name.nameimport.lex.data.Number && lct.getType() != 2){
                multiplicity = ((beldetia.marvin.io.formats.name.nameimport.lex.data.Number) lct).getData();
                rm.add(0, lct);
                tmp--;
                b = true;
            }
            lct = getNextToken(iu,tmp,start);
            // A type-2 separator between the locants and the rest is consumed without effect.
            if(lct instanceof Separator && lct.getType() == 2){
                rm.add(0, lct);
                tmp--;
            }
            lct = getNextToken(iu,tmp,start);
            LocantList locant = null;
            // Locants come either as a bare LocantList or inside a bracket whose first inner
            // element is the list.
            if(Util.isNumbering(lct)){
                rm.add(0, lct);
                tmp--;
                if(lct instanceof LocantList){
                    locant = (LocantList) lct;
                }
                else{
                    locant = (LocantList) ((BracketToken)lct).getInside().get(0);
                }
            }
            // For example, value "=O" gives radical 2, and because it has no '{', remRadicalFlag
            // returns it unchanged.
            int radical = getRadical(value);
            if(radical != 1){
                value = remRadicalFlag(value);
            }
            lct = getNextToken(iu,tmp,start);
            // Set when the token just before the consumed span is a space separator.
            boolean spaceSeparated =  tmp > 0 && isSpace(lct);
            // A SaltEnding is built only when a salt abbreviation was found and the token list
            // does not have exactly two entries.
            if( !(SaltAbbr != null && iu.size() != 2) ){
                suffix = new Suffix(value, locant, multiplicity, type, rm.size(), radical);
            }
            else{
                suffix = new SaltEnding(value, multiplicity, SaltAbbr, rm.size(), isSaltHyd, radical);
            }
            // A trailing "e" is dropped, so "amine" is stored as "amin" and is() checks must use
            // the shortened form.
            if (name.endsWith("e")) {
                name = name.substring(0,name.length()-1);
            }
            suffix.setName(name);
            suffix.setSpaceSeparated(spaceSeparated);
        }
        return suffix;
    }

    /**
     * A "Radical:" marker after position 0 wins, and only the single digit after it is parsed, as
     * in "CRadical:2" giving 2. Otherwise "&" gives 0, "=" gives 2 and "#" gives 3, with or
     * without a leading "|", and anything else gives 1.
     */
    public static int getRadical(String value){
        int indexa, ret = -1;
        if((indexa = value.indexOf("Radical:")) > 0){ return Integer.parseInt(value.substring(indexa+8, indexa+9)); }
        if(value.startsWith("&") || value.startsWith("|&")){ ret = 0; }
        else if(value.startsWith("=") || value.startsWith("|=")){ ret = 2; }
        else if(value.startsWith("#") || value.startsWith("|#")){ ret = 3; }
        else{ ret = 1; }
        return ret;
    }

    /**
     * Cuts from just after the first '{' through the next ';', so "C{Radical:2;x}" becomes "C{x}".
     * Without a following ';' the text is cut at '{' and trimmed, and a value with no '{' is
     * returned as is.
     */
    public static String remRadicalFlag(String value){
        int i = value.indexOf('{')+1;
        if(i < 1){ return value; }
        String a = value.substring(0,i);
        if(value.indexOf(';', i) < 0){
            return value.substring(0,i-1).trim();
        }
        String b = value.substring(value.indexOf(';', i)+1);
        return a+b;
    }

    /**
     * Null once tmp is negative or has reached start.
     */
    private static Token getNextToken(ArrayList<Token> iu, int tmp,int start) {
        return tmp > -1 && tmp > start ? iu.get(tmp) : null;
    }

    /**
     * The first matching test sets the type, in this order: RADICAL, ACETATE (except "hydrate"),
     * AMIDE, AMINE, POLYRINGSYSTEM, ION. SALT or ACID then override any earlier result. SALT needs
     * the value "[SALT]", at least one token after start, and either the global revolution flag or
     * a StructureToken before the ending.
     */
    public static int getSuffixType(Token token, Token masik, int index){
        int type = Suffix.NOT_SET;
        if(token.getValue().startsWith("|")){
            type = Suffix.RADICAL;
        }
        else if(token.getName().endsWith("ate") && !token.getName().equals("hydrate")){
            type = Suffix.ACETATE;
        }
        else if(token.getName().indexOf("amid") > -1 || token.getName().indexOf("hydrazide") > -1){
            type = Suffix.AMIDE;
        }
        else if((token.getName().indexOf("imin") > -1) || token.getName().indexOf("amin") > -1){
            type = Suffix.AMINE;
        }
        else if(isPolyRingSystemEnding(token)){
            type = Suffix.POLYRINGSYSTEM;
        }
        else if(token.getValue().matches("([+|-]h[+|-])|\\+|-") || token.getName().equals("[ION]")){
            type = Suffix.ION;
        }
        if(index > 0 && token.getValue().equalsIgnoreCase("[SALT]") && (IUPACParserCore.revolution || (masik != null && masik instanceof StructureToken) )){
            type = Suffix.SALT;
        }
        else if(token.getName().endsWith("acid")){
            type = Suffix.ACID;
        }

        return type;
    }

    /**
     * The radical order is derived from the value, but the value's flag text is not stripped here.
     */
    public static Suffix createSuffix(String value, String name, LocantList locant, int multiplicity, int type){
        Suffix ret = new Suffix(value, locant, multiplicity, type, 1);
        ret.setName(name);
        ret.setRadical(getRadical(value));
        return ret;
    }

    public static Suffix createSuffix(String value, String name, LocantList locant, int multiplicity, int type, int radical){
        Suffix ret = new Suffix(value, locant, multiplicity, type, 1, radical);
        ret.setName(name);
        return ret;
    }

    /**
     * Wraps the single locant in a new list.
     */
    public static Suffix createSuffix(String value, String name, Locant locant, int multiplicity, int type){
        LocantList lc = new LocantList();
        lc.addLocant(locant);
        Suffix ret = new Suffix(value,lc,multiplicity,type,1);
        ret.setName(name);
        ret.setRadical(getRadical(value));
        return ret;
    }

    public static boolean isPolyCane(String s){
        return s.equals("can") || s.equals("cane") || s.equals("cen") || s.equals("cene");
    }

    /**
     * True only for EndingTokens whose value starts with "[POLY_".
     */
    public static boolean isPolyRingSystemEnding(Token token){
        return (token != null && token instanceof EndingToken)
                    && token.getValue().startsWith("[POLY_");
    }

    private static boolean isSpace(Token token){
        if(token == null){ return false; }
        return (token instanceof Separator && token.getType() == 3);
    }
}
