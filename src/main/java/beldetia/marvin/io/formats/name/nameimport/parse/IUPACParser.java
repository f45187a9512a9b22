/*
 * Turns lists of lexer tokens from a chemical name into Structure objects for the name-import
 * parser. getStructure maps an integer type code to one builder method, and each builder reads
 * tokens at fixed positions and casts them to the token classes it expects, so a list with a
 * different layout fails with a ClassCastException or IndexOutOfBoundsException. The fused,
 * multiplied and spiro builders split their tokens into sublists and hand them back to
 * IUPACParserCore.parseTokens, so parsing recurses through this class. Some builders copy the
 * incoming list before editing it, while createHatzschWidmanSystem and createVonBaeyerSystem
 * remove tokens from the caller's list itself. The static predicates classify prefix and ending
 * names for the benzo-fused and phenoxazine-style builders.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BracketToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Number;
import beldetia.marvin.io.formats.name.nameimport.lex.data.RingNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SpecialGroup;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StructureToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.data.AcetateGroup;
import beldetia.marvin.io.formats.name.nameimport.parse.data.AcidGenerator;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Amine;
import beldetia.marvin.io.formats.name.nameimport.parse.data.AminoAcid;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Anhydride;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Annulene;
import beldetia.marvin.io.formats.name.nameimport.parse.data.BenzoFusedSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Bridge;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Ether;
import beldetia.marvin.io.formats.name.nameimport.parse.data.FusedSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HantzschWidmanSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HeteroAtom;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HeteroChain;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Hydrazone;
import beldetia.marvin.io.formats.name.nameimport.parse.data.ImplicitPolyAcid;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Molecular;
import beldetia.marvin.io.formats.name.nameimport.parse.data.MonoCyclicSpiroSytem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.MultipliedSpiroSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.MultipliedSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.NucleoBase;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Oxime;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PhenoIneSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyCane;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyCyclicSpiroSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyHelicene;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyNaphthylene;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyaLene;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyaPhene;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SecChain;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SuffixFactory;
import beldetia.marvin.io.formats.name.nameimport.parse.data.TertChain;
import beldetia.marvin.io.formats.name.nameimport.parse.data.VonBaeyerSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields, so every builder works only from its arguments and the results of parseTokens.
 */
public class IUPACParser {

    static boolean isAnthrene(String str) {
        return str.equalsIgnoreCase("anthren") || str.equalsIgnoreCase("anthrene") ? true : false;
    }

    static boolean isIne(String str) {
        return str.equalsIgnoreCase("in") || str.equalsIgnoreCase("ine") ? true : false;
    }

    static boolean isPhenox(String str) {
        return str.equalsIgnoreCase("phenox") || str.equalsIgnoreCase("phenoxa") ? true : false;
    }

    static boolean isPhenArs(String str) {
        return str.equalsIgnoreCase("phenars") || str.equalsIgnoreCase("phenarsa") ? true : false;
    }

    static boolean isBenzo(String str) {
        return str.equalsIgnoreCase("benzo") || str.equalsIgnoreCase("benz") ||
                str.equalsIgnoreCase("benzoyl") ? true : false;
    }

    static boolean isOle(String str) {
        return str.equalsIgnoreCase("ol") || str.equalsIgnoreCase("ole") ? true : false;
    }

    /**
     * Unlike the other predicates this is a case-sensitive regular-expression match on the whole
     * string; "e*" allows any number of trailing e's, so "thiol", "thiole" and "thiolee" all
     * match.
     */
    static boolean isHeteroOle(String str) {
        return str.matches("(thiol|selenol|tellurol)e*") ? true : false;

    }

    static boolean isEpine(String str) {
        return str.equalsIgnoreCase("epin") || str.equalsIgnoreCase("epine") ? true : false;
    }

    static boolean isYl(String str) {
        return str.equalsIgnoreCase("yl");
    }

    /**
     * Codes missing from the switch (22, 24, 25, 27 and anything above 28 or below -1) fall
     * through and return null, so callers get null rather than an exception for them; only -1
     * throws.
     */
    protected Structure getStructure(List<Token> tokenList, int type) {
        switch (type) {
            case -1:
                throw new NameImportException("Unknown fused structure.");
            case 0:
                return createSimpleStructure(tokenList);
            case 1:
                return createVonBaeyerSystem(tokenList);
            case 2:
                return createMonoCyclicSpiroSystem(tokenList);
            case 3:
                return createPolyCyclicSpiroSystem2(tokenList);
            case 4:
                return createPolyCyclicSpiroSystem1(tokenList);
            case 5:
                return createHeteroChain(tokenList);
            case 6:
                return createCarbOxyGroup(tokenList);
            case 7:
                return createHeteranthreneSystem(tokenList);
            case 8:
                return createPhenoIneSystem(tokenList);
            case 9:
                return createBenzoFusedSystem(tokenList);
            case 10:
                return createAcetateGroup(tokenList);
            case 11:
                return createHatzschWidmanSystem(tokenList);
            case 12:
                return createPolyCarbonicAcidGroup(tokenList);
            case 13:
                return createAcidGroup(tokenList);
            case 14:
                return createSulfinylGroup(tokenList);
            case 15:
                return createCarbonChainWithMultipiledSuffix(tokenList);
            case 16:
                return createPolyRingSystem(tokenList);
            case 17:
                return createMultipliedStructure(tokenList);
            case 18:
                return createPolyCarbonate(tokenList);
            case 19:
                return createAnnulene(tokenList);
            case 20:
                return createMolecularStructure(tokenList);
            case 21:
                return createDummyStructure(tokenList);
            case 23:
                return createFusedSystem(tokenList);
            case 26:
                return createBridge(tokenList);
            case 28:
                return createMultiMetylene(tokenList);
        }
        return null;
    }

    /**
     * The first token is a Number whose data gives the chain length; the formula starts with one
     * "C" and adds one per further unit, so 3 gives "CCC", and 0 or a negative count still gives
     * "C".
     */
    private Structure createMultiMetylene(List<Token> tokenList) {
        Number number = (Number) tokenList.get(0);
        int size = number.getData();
        String formula = "C";
        for (int i = 1; i < size; i++) {
            formula += "C";
        }
        return new SimpleStructure(formula, number.getName() + "methylene");
    }

    private Structure createBridge(List<Token> tokenList) {
        // An "[EPI]" first token means the remaining tokens form the bridge group itself, which is
        // built without any attachment suffixes.
        if (tokenList.get(0).getValue().equals("[EPI]")) {
            Structure base = createSimpleStructure(tokenList.subList(1, tokenList.size()));
            return new Bridge(base, new LocantList());
        }
        // The last token is treated as the ending, such as a bond character; everything before it
        // is scanned from right to left.
        Token suffixToken = tokenList.get(tokenList.size() - 1);
        List<Token> baseStructureList = new ArrayList<Token>();

        ArrayList<Suffix> suffixList = new ArrayList<Suffix>();
        // Numbering tokens become "yl" suffixes at their locants; non-numbering tokens are kept
        // only from the last StructureToken leftwards, so base tokens are collected in reverse
        // order and anything between the final structure token and the ending is dropped.
        for (int i = tokenList.size() - 2; i > -1; i--) {
            if (Util.isNumbering(tokenList.get(i))) {
                suffixList.add(SuffixFactory.createSuffix("|", "yl", Util.getNumbering(tokenList.get(i)), 1, 2));
            } else if (tokenList.get(i) instanceof StructureToken || !baseStructureList.isEmpty()) {
                baseStructureList.add(tokenList.get(i));
            }
        }

        Structure base = createSimpleStructure(baseStructureList);
        Bridge bridge = new Bridge(base, new LocantList());
        // Only an ending whose first character is '=' or '#' changes the suffixes; for a bond
        // ending the first collected "yl" suffix is reused, or a new suffix at locant 1 is added
        // when none was collected.
        if ("=#".indexOf(suffixToken.getValue().charAt(0)) > -1) {
            LocantList locant = new LocantList();
            locant.tryAddLocant(new SimpleLocant(1, 0));
            Suffix suffix = null;
            if (!suffixList.isEmpty()) {
                suffix = suffixList.get(0);
                suffix.setValue(suffixToken.getValue().substring(0, 1));
                suffix.setType(-1);
            } else {
                suffix = SuffixFactory.createSuffix(suffixToken.getValue().substring(0, 1), suffixToken.getName(), locant, 1, 0);
                bridge.addSuffix(suffix);
            }
            // The radical is recomputed from the value just set, so a reused suffix carries the
            // radical for the bond character rather than for "yl".
            suffix.setRadical(SuffixFactory.getRadical(suffix.getValue()));
        }
        // Adds every numbering-derived suffix, including the one whose value and type were changed
        // above; the locant-1 suffix was already added separately.
        bridge.addSuffix(suffixList);
        return bridge;
    }

    /**
     * The input is copied, so removing tokens here leaves the caller's list unchanged.
     */
    private Structure createFusedSystem(List<Token> tokenList) {
        List<Token> list = new ArrayList();
        list.addAll(tokenList);
        
        List<Token> leftSideTokenList = new ArrayList();
        List<Token> rightSideTokenList = new ArrayList();

        LocantList locantList = null;
        // Tokens move to the left side until the first LocantList of type 5, which is the fusion
        // locant separating the two components.
        while (!list.isEmpty()) {
            Token locantToken = list.get(0);
            if (locantToken instanceof LocantList && locantToken.getType() == 5) {
                break;
            }
            leftSideTokenList.add(locantToken);
            list.remove(0);
        }

        // The left component is parsed with the extra false argument, the right one with the
        // single-argument overload.
        Structure leftSideStructure = IUPACParserCore.parseTokens(leftSideTokenList, false);

        // If no type-5 LocantList was found the copy is empty here and get(0) throws
        // IndexOutOfBoundsException, after the left side has already been parsed.
        locantList = (LocantList)list.get(0);
        list.remove(0);

        rightSideTokenList.addAll(list);
        
        Structure rightSideStructure = IUPACParserCore.parseTokens(rightSideTokenList);
        return new FusedSystem(leftSideStructure, rightSideStructure, locantList);
    }

    /**
     * Expects the fusion LocantList as the last token and the attached component before it; that
     * component becomes the first part of the FusedSystem and the given base the second.
     */
    static Structure createFusedSystem(List<Token> list, Structure base) {
        LocantList locantList = (LocantList) list.get(list.size() - 1);
        List<Token> tokens = new ArrayList<Token>();
        tokens.addAll(list.subList(0, list.size() - 1));
        Structure subStructure = IUPACParserCore.parseTokens(tokens, false);
        FusedSystem fusedSystem = new FusedSystem(subStructure, base, locantList);
        addRadicalsToParent(base, fusedSystem);
        return fusedSystem;
    }

    /**
     * Moves the base's suffixes onto the fused system; they are added before the base list is
     * cleared so they are read while the base still holds them.
     */
    private static void addRadicalsToParent(Structure base, Structure fusedSystem) {
        fusedSystem.addSuffix(base.getSuffixList());
        base.clearSuffixList();
    }

    /**
     * Ignores its tokens and returns a structure with an empty formula and an empty name.
     */
    private Structure createDummyStructure(List<Token> tokenList) {
        return new SimpleStructure("", "");
    }

    /**
     * Only the token at index 2 is built and wrapped, so the list needs at least three tokens and
     * the others are not read.
     */
    private Structure createMolecularStructure(List<Token> tokenList) {
        Structure structure = createSimpleStructure(tokenList.subList(2, 3));
        return new Molecular(structure);
    }

    private Structure createAnnulene(List<Token> tokenList) {
        // Lists shorter than three tokens fail, as do lists starting with a numbering token unless
        // that token is named "benzo".
        if (tokenList.size() < 3 || (Util.isNumbering(tokenList.get(0)) && !tokenList.get(0).getName().equals("benzo"))) {
            throw new NameImportException.Failure("Name is not supported yet.");
        }
        // When a structure token leads, the numbering sits at index 1, otherwise at index 0; in
        // both cases the value of its first locant is passed as the annulene's ring size.
        if (tokenList.get(0) instanceof StructureToken) {
            LocantList hydroLocant = Util.getNumbering(tokenList.get(1));
            return new Annulene(hydroLocant.getLocant(0).getValue(), true);
        }
        LocantList hydroLocant = Util.getNumbering(tokenList.get(0));
        return new Annulene(hydroLocant.getLocant(0).getValue(), true);
    }

    /**
     * For size 2 the loop builds "[C:1](=O)O[C:2](=O)O", the trailing "O" is cut to give
     * "[C:1](=O)O[C:2](=O)", the ends become "[O-:3]" and "[O-:4]", and "{SpaceAttach: 3 4}" names
     * those two atoms; the name is "2carbonate".
     */
    private Structure createPolyCarbonate(List<Token> tokenList) {
        Number number = (Number) tokenList.get(0);
        int size = number.getData();
        int counter = 0;
        String formula = "[C:" + ++counter + "](=O)O";
        for (int i = 0; i < size - 1; i++) {
            formula += "[C:" + ++counter + "](=O)O";

        }
        formula = formula.substring(0, formula.length() - 1);
        formula = "[O-:" + ++counter + "]" + formula + "[O-:" + ++counter + "]";
        formula += "{SpaceAttach: " + (counter - 1) + " " + counter + "}";
        return new SimpleStructure(formula, size + "carbonate");
    }

    private Structure createMultipliedStructure(List<Token> tokenList) {
        try {
            // The bracket check looks at the last token, yet the bracket is later read from the
            // first token left after the locant and multiplier are removed.
            boolean bracket = tokenList.get(tokenList.size() - 1) instanceof BracketToken;
            List<Token> chemicalTokens = new ArrayList<Token>();
            chemicalTokens.addAll(tokenList);
            LocantList comLocant = null;
            // A leading LocantList is kept as the common locant, and it and the token right after
            // it are both removed before the multiplier is read.
            if (chemicalTokens.get(0) instanceof LocantList) {
                comLocant = (LocantList) chemicalTokens.get(0);
                chemicalTokens.remove(0);
                chemicalTokens.remove(0);
            }
            Number plier = (Number) chemicalTokens.get(0);
            chemicalTokens.remove(0);
            Structure base;
            if (bracket) {
                base = IUPACParserCore.parseTokens(((BracketToken) chemicalTokens.get(0)).getInside());
            } else {
                base = IUPACParserCore.parseTokens(chemicalTokens);
            }
            return new MultipliedSystem(plier.getData(), base, comLocant);
        } catch (Exception e) {
            throw new NameImportException("Not Supperted yet.");
        }
    }

    /**
     * Token 0 gives the number of rings and token 1 is an EndingToken whose data starts with a
     * family marker; a trailing "=" sets the saturation flag, which only the cene and phene
     * classes take.
     */
    private Structure createPolyRingSystem(List<Token> tokenList) {
        int size = ((Number) tokenList.get(0)).getData();
        String esubStr = ((EndingToken) tokenList.get(1)).getData();
        boolean sat = esubStr.endsWith("=");
        if (esubStr.startsWith("[POLY_CENE]")) {
            return new PolyCane(size, sat);
        } else if (esubStr.startsWith("[POLY_PHENE]")) {
            return new PolyaPhene(size, sat);
        } else if (esubStr.startsWith("[POLY_LENE]")) {
            return new PolyaLene(size);
        } else if (esubStr.startsWith("[POLY_NAPHTHYLENE]")) {
            return new PolyNaphthylene(size);
        } else if (esubStr.startsWith("[POLY_HELICENE]")) {
            return new PolyHelicene(size);
        }
        // An ending data string with none of the five markers gives null.
        return null;
    }

    /**
     * Expected layout: locant list at index 0, parent chain at index 2, multiplier Number at index
     * 3 and EndingToken at index 4; token 1 is not read.
     */
    private Structure createCarbonChainWithMultipiledSuffix(List<Token> tokenList) {
        String formula = tokenList.get(2).getValue();
        String name = tokenList.get(2).getName();
        SimpleStructure ss = new SimpleStructure(formula, name);
        LocantList locantList = (LocantList) tokenList.get(0);

        int m = ((Number) tokenList.get(3)).getData();
        // One suffix carries all the locants together with the multiplier count, with type -1.
        Suffix suffix = SuffixFactory.createSuffix(((EndingToken) tokenList.get(4)).getValue(), ((EndingToken) tokenList.get(4)).getName(), locantList, m, -1);
        ss.addSuffix(suffix);
        return ss;
    }

    private Structure createSulfinylGroup(List<Token> tokenList) {
        //ClS=O
        String formula = tokenList.get(0).getValue();
        // The group formula is appended to the prefix formula, and rl is the character length of
        // that prefix plus 2.
        String post = "S=O";
        String name = tokenList.get(0).getName() + "sulfinyl";
        String ff = formula + post;
        int rl = formula.length() + 2;
        String mear = "|$";
        // For a prefix formula "Cl", rl is 4, the loop appends "2;1;", and the result is
        // "|$2;1;3;4$|", which is appended after a space to the formula.
        for (int i = rl - 2; i > 0; i--) {
            mear += i + ";";
        }
        mear = mear + (rl - 1) + ";" + rl + "$|";
        // Every "2}" in the combined formula is rewritten to use rl, so with rl 4 it becomes "4}".
        ff = ff.replaceAll("2}", rl + "}");
        SimpleStructure ss = new SimpleStructure(ff + ' ' + mear, name, 2);
        // The "yl" attachment goes on position rl - 1, which is 3 in the "Cl" example.
        Util.addSuffix(ss, "yl", "|", rl - 1);
        return ss;
    }

    private Structure createPolyCarbonicAcidGroup(List<Token> tokenList) {
        // The tokens are copied into an ArrayList so the generator gets its own mutable list; it
        // is passed the last index and an empty list, and the returned string becomes the formula.
        ArrayList<Token> tl = new ArrayList<Token>();
        tl.addAll(tokenList);
        String name = AcidGenerator.createPolyCarbonicAcid(tl, tl.size() - 1, new ArrayList<Token>());
        return new SimpleStructure(name, "acid");
    }

    private Structure createAcidGroup(List<Token> tokenList) {
        // Same copying and call pattern as createPolyCarbonicAcidGroup, but the generator builds a
        // single acid formula.
        ArrayList<Token> tl = new ArrayList<Token>();
        tl.addAll(tokenList);
        String name = AcidGenerator.createAcid(tl, tl.size() - 1, new ArrayList<Token>());
        return new SimpleStructure(name, "acid");

    }

    /**
     * Handles hantzsch widman systems.
     */
    private Structure createHatzschWidmanSystem(List<Token> tokenList) {
        // Collects one SimpleStructure per heteroatom prefix, each with its position in the ring,
        // before building the ring from the ending.
        ArrayList<Structure> subItems = new ArrayList<Structure>();

        // The two-token name "thi" + "ol" is answered directly as a plain "S" thiol rather than as
        // a ring.
        if (tokenList.size() == 2 && tokenList.get(0).getName().equals("thi") && tokenList.get(1).getName().equals("ol")) {
            return new SimpleStructure("S", "thiol");
        }

        // The ending is read before any removal, so dropping a leading separator does not change
        // which token is the ending.
        EndingToken ending = (EndingToken) tokenList.get(tokenList.size() - 1);
        LocantList locantList = null;

        int nlc = 0;
        int c = 0;
        int firstIndex = 0;

        if (tokenList.get(0) instanceof Separator) {
            // The separator is removed from the caller's list itself, not from a copy.
            tokenList.remove(0);
            firstIndex++;
        }
        if (Util.isNumbering(tokenList.get(0))) {
            locantList = Util.getNumbering(tokenList.get(0));
            // The original locant count is saved because removeLocant below empties the list as
            // locants are handed out.
            nlc = locantList.size();
            firstIndex++;
        }
        int count = 1;
        // A Number sets how many copies the next StructureToken produces, after which the count
        // resets to 1; for locants 1,3 and a count of 2, both copies consume the locants in order
        // and get 1 and 3.
        for (int i = firstIndex; i < tokenList.size() - 1; i++) {
            Token token = tokenList.get(i);
            if (token instanceof Number) {
                count = ((Number) token).getData();
                continue;
            } else if (token instanceof StructureToken) {
                String formula = token.getValue();
                // A trailing "|" is dropped from the heteroatom formula before it is used.
                if (formula.endsWith("|")) {
                    formula = formula.substring(0, formula.length() - 1);
                }
                for (int j = 0; j < count; j++) {
                    SimpleStructure structure = new SimpleStructure(formula, token.getName());
                    if (locantList == null || locantList.size() == 0) {
                        // With no locants left, positions are numbered 1, 2, 3 in order of
                        // appearance.
                        structure.addLocant(new SimpleLocant(++c, 0));
                    } else {
                        structure.addLocant(locantList.removeLocant(0));
                    }
                    subItems.add(structure);
                }
                count = 1;
            }
        }

        boolean spiroIntBracket = false;
        // No numbering means the positions were assigned sequentially here.
        if (locantList == null) {
            spiroIntBracket = true;
        }
        // With several heteroatoms but a single written locant, that locant moves back into the
        // list and the first heteroatom is placed at 1, unless it is an ortho, meta or para
        // locant.
        if (subItems.size() > 1 && nlc == 1) {
            SimpleLocant l = (subItems.get(0).getLocantInParent().getLocant(0) instanceof SimpleLocant) ? (SimpleLocant) subItems.get(0).getLocantInParent().getLocant(0) : null;
            if (l != null && !l.isOrthoMetaPara()) {
                locantList.tryAddLocant(subItems.get(0).getLocantInParent());
                subItems.get(0).setLocantInParent(1);
                spiroIntBracket = true;
            }
        }
        // Ring size and the flag passed to the ring constructor both come from the ending token;
        // the flag is the result of isAromatic.
        int hsize = HantzschWidmanSystem.getRingSize(ending);
        boolean isSat = HantzschWidmanSystem.isAromatic(ending);

        if (spiroIntBracket && subItems.size() == 2 && hsize > 3) {
            //would following Structure be have positon or not
            subItems.get(1).setLocantInParent(3);
        }
        HantzschWidmanSystem ps = new HantzschWidmanSystem(hsize, subItems, isSat);
        // Adds whatever remains of the numbering, which may be null or have been emptied by the
        // loop above.
        ps.addLocant(locantList);
        return ps;
    }

    private Structure createAcetateGroup(List<Token> tokenList) {
        String formula = tokenList.get(0).getValue();
        String name = tokenList.get(0).getName();
        // The first token's name decides between an implicit poly-acid and a plain acetate group
        // with the same formula.
        if (Util.isImplicitPolyAcid(name)) {
            return new ImplicitPolyAcid(formula, name);
        } else {
            return new AcetateGroup(formula, name);
        }
    }

    private Structure createBenzoFusedSystem(List<Token> tokenList) {
        // Works on a copy, so the caller's list keeps its separators and numbering.
        List<Token> tokenListCopy = new ArrayList<Token>();
        tokenListCopy.addAll(tokenList);
        LocantList numbering;
        ArrayList<HeteroAtom> heteroAtomList = new ArrayList<HeteroAtom>();
        int type = -1;
        boolean numberednumbering = false;
        if (tokenListCopy.get(0) instanceof Separator) {
            tokenListCopy.remove(0);
        }
        if (Util.isNumbering(tokenListCopy.get(0))) {
            numbering = Util.getNumbering(tokenListCopy.get(0));
            tokenListCopy.remove(0);
            numberednumbering = true;
            if (tokenListCopy.get(0) instanceof Separator) {
                tokenListCopy.remove(0);
            }
        } else {
            // Without explicit numbering the fusion locants default to a list built from 1 and 2;
            // five-membered endings change that default to 1 and 3 below.
            numbering = LocantList.simpleList(1, 2);
        }
        // The assert runs only with assertions enabled; otherwise the first remaining token is
        // dropped whatever its name.
        assert isBenzo(tokenListCopy.get(0).getName());
        tokenListCopy.remove(0);
        //get heteroatom list
        while (!tokenListCopy.isEmpty() && !(tokenListCopy.get(0) instanceof EndingToken)) {
            Token token = tokenListCopy.get(0);
            int c = 1;
            if (token instanceof Number) {
                c = ((Number) token).getData();
                tokenListCopy.remove(0);
                if (tokenListCopy.isEmpty()) {
                    throw new NameImportException("Invalid benzo fused name");
                }
                token = tokenListCopy.get(0);
            }
            if (token instanceof StructureToken) {
                for (int i = 0; i < c; i++) {
                    heteroAtomList.add(new HeteroAtom(tokenListCopy.get(0).getValue()));
                }
            } else {
                throw new NameImportException("Invalid benzo fused name");
            }
            tokenListCopy.remove(0);
        }
        //get fusedSystemType
        if (tokenListCopy.size() != 1) {
            throw new NameImportException("Invalid benzo fused name");
        }
        EndingToken ending = (EndingToken) tokenListCopy.get(0);
        // "in"/"ine" gives a six-membered ring, "ol"/"ole"/"yl" five, the "thiol"-type endings
        // five plus the ending's own value as a heteroatom, and "epin"/"epine" seven; any other
        // ending leaves type at -1.
        if (isIne(ending.getName())) {
            type = 6;
        } else if (isOle(ending.getName()) || isYl(ending.getName())) {
            type = 5;
            if (!numberednumbering) {
                numbering = LocantList.simpleList(1, 3);
            }
        } else if (isHeteroOle(ending.getName())) {
            type = 5;
            if (!numberednumbering) {
                numbering = LocantList.simpleList(1, 3);
            }
            heteroAtomList.add(new HeteroAtom(tokenListCopy.get(0).getValue()));
        } else if (isEpine(ending.getName())) {
            type = 7;
        }

        return new BenzoFusedSystem(type, heteroAtomList, numbering);
    }

    private Structure createPhenoIneSystem(List<Token> tokenList) {
        int i = 0;
        HeteroAtom heteroAtom1 = null;
        HeteroAtom heteroAtom2 = null;
        PhenoIneSystem p = null;
        // The first token's name sets the first heteroatom for the "phenox" and "phenars" forms;
        // other names leave it null so the next structure token fills it.
        String atom = tokenList.get(i++).getName();
        if (isPhenox(atom)) {
            heteroAtom1 = new HeteroAtom("O");
        } else if (isPhenArs(atom)) {
            heteroAtom1 = new HeteroAtom("[AsH3]");
        }
        // With only one token no system is built and null is returned.
        if (i < tokenList.size()) {
            boolean sharedA = false;
            // A leading Number marks the heteroatom that follows as standing for both positions.
            if (tokenList.get(i) instanceof Number) {
                sharedA = true;
                i++;
            }
            if (tokenList.get(i) instanceof StructureToken) {
                if (heteroAtom1 == null) {
                    heteroAtom1 = new HeteroAtom(tokenList.get(i++).getValue());
                } else {
                    heteroAtom2 = new HeteroAtom(tokenList.get(i++).getValue());
                }

                // In the shared case the second heteroatom is a clone of the first, so both
                // positions hold the same element; otherwise the next token is taken as the second
                // heteroatom when Util.heteroAtom accepts its value.
                if (sharedA && heteroAtom2 == null) {
                    heteroAtom2 = (HeteroAtom) heteroAtom1.cloneStructure();
                } else if (heteroAtom2 == null && Util.heteroAtom(tokenList.get(i).getValue())) {
                    heteroAtom2 = new HeteroAtom(tokenList.get(i++).getValue());
                }
            }
            p = new PhenoIneSystem(heteroAtom1, heteroAtom2);
        }
        return p;
    }

    private Structure createHeteranthreneSystem(List<Token> tokenList) {
        HeteroAtom ha;
        PhenoIneSystem pis = null;
        // Only a two-token list whose second token is "anthren"/"anthrene" builds a system; any
        // other list gives null.
        if (tokenList.size() == 2 && isAnthrene(tokenList.get(1).getName())) {
            String formula = tokenList.get(0).getValue();
            ha = new HeteroAtom(formula);
            pis = new PhenoIneSystem(ha);
        }
        return pis;
    }

    private Structure createCarbOxyGroup(List<Token> tokenList) {
        // A "[TERT]" marker makes token 2 a tert chain attached as a substituent to an "O" oxy
        // group.
        if (tokenList.get(0).getValue().equals("[TERT]")) {
            String fomula = tokenList.get(2).getValue();
            String name = tokenList.get(2).getName();
            TertChain tc = new TertChain(fomula, name);
            Structure s = new SimpleStructure("O", "oxy");
            s.addSubstituent(tc);
            return s;
        }

        // Otherwise the formulas and names of tokens 0 and 1 are joined, and rl is the character
        // length of the joined formula.
        String formula = tokenList.get(0).getValue() + tokenList.get(1).getValue();
        String name = tokenList.get(0).getName() + tokenList.get(1).getName();
        String mear = "|$";
        int rl = formula.length();
        // For a three-character formula the loop adds "2;1;" and the result is "|$2;1;3$|",
        // appended after a space to the formula.
        for (int i = rl - 1; i > 0; i--) {
            mear += i + ";";
        }
        mear = mear + rl + "$|";
        SimpleStructure ss = new SimpleStructure(formula + ' ' + mear, name, 1);
        // The "yl" attachment is placed at position rl and the connection point is set to 0.
        Util.addSuffix(ss, "yl", "|", rl);
        ss.setConnectionPoint(0);
        return ss;
    }

    private Structure createSimpleStructure(List<Token> tokenList) {
        int i = 0;
        int m = 1;
        LocantList hydroLocant = null;
        // A leading numbering token is the hydro locant and is skipped together with an optional
        // separator; a leading Number is instead a multiplier. A numbering token at index 0
        // requires a token at index 1 for the separator check.
        if (Util.isNumbering(tokenList.get(0))) {
            i++;
            if (tokenList.get(1) instanceof Separator) {
                i++;
            }
            hydroLocant = Util.getNumbering(tokenList.get(0));
        } else if (tokenList.get(0) instanceof Number) {
            m = ((Number) tokenList.get(0)).getData();
            i++;
        }
        // "tert" and "sec" prefixes skip two tokens to reach the chain token.
        if (tokenList.get(0).getName().equals("tert") || tokenList.get(0).getName().equals("sec")) {
            i += 2;
        }
        // The checks below run in order and the first match wins, so a name containing both "amin"
        // and "ether" becomes an Amine.
        String formula = tokenList.get(i).getValue();
        String name = tokenList.get(i).getName();
        if (tokenList.get(0).getName().equals("tert") && Util.isCharbonChain(formula)) {
            return new TertChain(formula, name);
        }
        if (tokenList.get(0).getName().equals("sec") && Util.isCharbonChain(formula)) {
            return new SecChain(formula, name);
        }
        // A formula with exactly one "|", at its end, is treated as a lone heteroatom.
        if (formula.endsWith("|") && formula.substring(0, formula.length() - 1).indexOf('|') < 0) {
            return new HeteroAtom(formula.substring(0, formula.length() - 1));
        }
        // The "AminoAcid" and "NucleoBase" markers must appear after position 0 of the formula to
        // match.
        if (formula.indexOf("AminoAcid") > 0) {
            return new AminoAcid(formula, name);
        }
        if (formula.indexOf("NucleoBase") > 0) {
            return new NucleoBase(formula, name, hydroLocant);
        }
        // Amines are chosen only when there is no hydro locant and the name does not end in "s".
        if (hydroLocant == null && name.indexOf("amin") > -1 && !name.endsWith("s")) {
            return new Amine(formula, m, name);
        }
        if (name.indexOf("ether") > -1) {
            return new Ether(formula, name);
        }
        // Names ending in "yl" are excluded, so an oxime substituent falls through to the later
        // checks.
        if (name.indexOf("oxim") > -1 && !name.endsWith("yl")) {
            return new Oxime(formula, m, name);
        }
        if (name.indexOf("hydrazon") > -1) {
            return new Hydrazone(formula, name, hydroLocant);
        }
        if (name.indexOf("anhydrid") > -1) {
            return new Anhydride(formula, name);
        }
        return new SimpleStructure(formula, name, hydroLocant);
    }

    private Structure createVonBaeyerSystem(List<Token> tokenList) {
        VonBaeyerSystem mcrs = null;
        String hetero = null;
        boolean isAromatic = false;
        // A trailing EndingToken is removed from the caller's list and marks the system aromatic;
        // the atom lookups below then see the shortened list.
        if (tokenList.get(tokenList.size() - 1) instanceof EndingToken) {
            tokenList.remove(tokenList.size() - 1);
            isAromatic = true;
        }

        // The main ring atom comes from the last token, and a heteroatom from the second-to-last
        // one when it is a structure token.
        String mainAtom = Util.getAtom(tokenList.get(tokenList.size() - 1).getValue(), 0);
        if (tokenList.get(tokenList.size() - 2) instanceof StructureToken) {
            hetero = Util.getAtom(tokenList.get(tokenList.size() - 2).getValue(), 0);
        }
        if (tokenList.get(0) instanceof SpecialGroup) {
            LocantList hydroLocant = new LocantList();
            // After a SpecialGroup the ring size is either the character length of token 1's
            // value, when only two tokens remain, or the data of a Number at index 1.
            if (tokenList.size() == 2) {
                int size = tokenList.get(1).getValue().length();
                hydroLocant.tryAddLocant(new RingNumber(size));
                mcrs = new VonBaeyerSystem(hydroLocant, mainAtom, hetero);
            } else {
                int size = ((Number) tokenList.get(1)).getData();
                hydroLocant.tryAddLocant(new RingNumber(size));
                mcrs = new VonBaeyerSystem(hydroLocant, mainAtom, hetero);
            }
        } else if (tokenList.get(2).getClass() == LocantList.class) {
            mcrs = new VonBaeyerSystem((LocantList) tokenList.get(2), mainAtom, hetero);
        } else {
            return null;
        }
        mcrs.setAromatic(isAromatic);
        return mcrs;
    }

    private Structure createMonoCyclicSpiroSystem(List<Token> tokenList) {
        Structure mcrs = null;
        String hetero = null;
        String mainAtom = Util.getAtom(tokenList.get(tokenList.size() - 1).getValue(), 0);
        if (tokenList.get(tokenList.size() - 2) instanceof StructureToken) {
            hetero = Util.getAtom(tokenList.get(tokenList.size() - 2).getValue(), 0);
        }
        LocantList hydroLocant = new LocantList();
        // The locant list sits at index 1 after a token of exactly class SpecialGroup and at index
        // 2 otherwise; the empty list created above is always replaced.
        if (tokenList.get(0).getClass() == SpecialGroup.class) {
            hydroLocant = (LocantList) tokenList.get(1);
        } else {
            hydroLocant = (LocantList) tokenList.get(2);
        }
        mcrs = new MonoCyclicSpiroSytem(hydroLocant, mainAtom, hetero);
        return mcrs;
    }

    private Structure createPolyCyclicSpiroSystem1(List<Token> tokenList) {
        Structure mcrs = null;
        // The first token is the spiro locant list and the last token's bracket contents are
        // parsed recursively as the repeated component.
        LocantList locantList = (LocantList) tokenList.get(0);
        Structure structure = IUPACParserCore.parseTokens(((BracketToken) tokenList.get(tokenList.size() - 1)).getInside());
        mcrs = new MultipliedSpiroSystem(structure, locantList);
        return mcrs;
    }

    private Structure createPolyCyclicSpiroSystem2(List<Token> tokenList) {
        Structure mcrs = null;

        List<Structure> structureList = new ArrayList<Structure>();
        List<Token> tl = new ArrayList<Token>();
        LocantList locantList = new LocantList();

        List<Token> tlist = ((BracketToken) tokenList.get(tokenList.size() - 1)).getInside();
        // Bracket contents are split at each type-2 LocantList that follows at least one collected
        // token; each finished segment is parsed, the locants join one list, and i++ skips the
        // token right after each locant.
        for (int i = 0; i < tlist.size(); i++) {
            Token token = tlist.get(i);
            if (!tl.isEmpty() && token instanceof LocantList && token.getType() == 2) {
                locantList.tryAddLocant((LocantList) token);
                structureList.add(IUPACParserCore.parseTokens(tl));
                tl.clear();
                i++;
            } else {
                tl.add(token);
            }
        }
        // The last segment is parsed after the loop, so there is always one more component than
        // split locants, and an empty bracket parses an empty list.
        structureList.add(IUPACParserCore.parseTokens(tl));
        mcrs = new PolyCyclicSpiroSystem(structureList, locantList);
        return mcrs;
    }

    private Structure createHeteroChain(List<Token> tokenList) {
        // A second element value is read only for lists of three or more tokens; the first token
        // must be a Number giving the chain size.
        String lastValue = tokenList.get(tokenList.size() - 1).getValue();
        String firstValue = (tokenList.size() < 3) ? null : tokenList.get(1).getValue();
        int hetrosize = ((Number) tokenList.get(0)).getData();
        // Text from the first "{" onward is cut off unless the brace is the first character, so
        // "X{abc}" becomes "X".
        if (lastValue.indexOf("{") > 0) {
            lastValue = lastValue.substring(0, lastValue.indexOf("{"));
        }
        if (firstValue != null && firstValue.indexOf("{") > 0) {
            firstValue = firstValue.substring(0, firstValue.indexOf("{"));
        }
        return new HeteroChain(lastValue, firstValue, hetrosize);
    }
}
