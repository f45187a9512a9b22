package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Atom;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Number;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StructureToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * A simple acid structure can be one or two atoms, a simple carbox{y}lic acid
 */
public class AcidGenerator {
  /**
   * Walks ruleProd backwards from lastAcidToken, prepending every token it uses to consumedTokens
   * so the list stays in source order; the returned string is the acid SMILES with the collected
   * atoms substituted.
   */
  public static String createAcid(ArrayList<Token> ruleProd, int lastAcidToken, ArrayList<Token> consumedTokens) {
    // dictionary entries that are always replaceable
    Set<String> simpleReplaceableAtoms = new HashSet<>(); 
    simpleReplaceableAtoms.add("NN");
    simpleReplaceableAtoms.add("OO");
    
    Token acidToken = lastAcidToken > -1 ? ruleProd.get(lastAcidToken) : null;
    // acidToken is dereferenced here, so lastAcidToken must be a valid index; a negative value
    // fails with a NullPointerException.
    String acidAlias = "[ACID]".equals(acidToken.getValue()) ? "[C:1](O)=O" : acidToken.getValue();
    consumedTokens.add(0, acidToken);
    lastAcidToken--; 
    
    String acidFunction = null, 
            replacable1 = null,
            replacable2 = null;
    Token spaceToken = lastAcidToken > -1 ? ruleProd.get(lastAcidToken) : null; 
    // space separator preceded by an atom
    if (spaceToken != null && spaceToken instanceof Separator && ((Separator)spaceToken).getType() == 2) {
      // check if the prefix match the rule "atom"
      if (lastAcidToken > 0 && canBeAtom(ruleProd.get(lastAcidToken-1))) {
        consumedTokens.add(0, spaceToken);
        Token atom = --lastAcidToken > -1 ? ruleProd.get(lastAcidToken) : null;
        acidFunction = getAtomValue(atom);
        consumedTokens.add(0, atom);
        
        // get the possible 'atom number' entry
        Token atNum = --lastAcidToken > -1 ? ruleProd.get(lastAcidToken) : null;
        if (atNum instanceof Atom) {
          consumedTokens.add(0, atNum);
          lastAcidToken--;
        }
        
        // get the prefix before the atom
        Token extra = lastAcidToken > -1 ? ruleProd.get(lastAcidToken) : null;
        // Any token before the atom replaces the acid template, even one that is not an acid, so
        // the pattern "X atom acid" takes its skeleton from X.
        if (extra != null) {
          acidAlias = extra.getValue();
          consumedTokens.add(0, extra);
          lastAcidToken--;
        }
      }
    }
    
    // get the second last atom to be replaced
    Token atomBeforeAcid = lastAcidToken > -1 ? ruleProd.get(lastAcidToken) : null;
    if (isAtomToReplace(atomBeforeAcid, simpleReplaceableAtoms)) {
      replacable1 = atomBeforeAcid.getValue();
      consumedTokens.add(0, atomBeforeAcid);
      lastAcidToken--;
    }
    // get the third last atom to be replaced
    Token prevToken = lastAcidToken > -1 ? ruleProd.get(lastAcidToken) : null;
    if (isAtomToReplace(prevToken, simpleReplaceableAtoms)) {
      replacable2 = prevToken.getValue();
      consumedTokens.add(0, prevToken);
      lastAcidToken--;
    }
    // check prefixing number
    Token numberToken = lastAcidToken > -1 ? ruleProd.get(lastAcidToken) : null;
    // A multiplying number with one replaceable atom (e.g. "dithio") means both oxygens get that
    // atom, so replacable1 is reused as replacable2.
    if (replacable2 == null && replacable1 != null && 
            numberToken instanceof Number && ((Number)numberToken).getType() != 2) {
      // set the second O which will be substituted with the parameter
      replacable2 = replacable1;
      consumedTokens.add(0, numberToken);
      lastAcidToken--;
    }
    
    Token ringOrChainModifier = lastAcidToken > -1 ? ruleProd.get(lastAcidToken) : null;
    // special sulf.../tellur.../selen.../phosph...(on|ono|ino) acid generation
    if (ringOrChainModifier != null && getSulfAcidType(ringOrChainModifier.getName()) > -1) {
      acidAlias = ringOrChainModifier.getValue();
      consumedTokens.add(0, ringOrChainModifier);
      lastAcidToken--;
    }
    // This re-read result is not used below; n is read again from the same index.
    ringOrChainModifier = lastAcidToken > -1 ? ruleProd.get(lastAcidToken) : null;

    if (replacable2 != null) {
      // The first replacement keeps the double bond only if the template has two "=O", so the
      // second one is still there for replacable2.
      String value = replaceAtom(acidAlias, replacable1, Util.matchCount(acidAlias, "=O") > 1);
      acidAlias = replaceAtom(value, replacable2, true);
    }
    else if (replacable1 != null) { // replace the last atom in the smiles
      if (acidFunction == null)
        acidFunction = "O";
      // With the default "O" function the double-bonded oxygen is replaced; any other acid
      // function replaces the single-bonded O.
      acidAlias = replaceAtom(acidAlias, replacable1, acidFunction.equals("O"));
    }
    
    // carbox and carbo can be used for acid
    Token n = lastAcidToken > -1 ? ruleProd.get(lastAcidToken) : null;
    if (n != null && (n.getName().equalsIgnoreCase("carbox") || n.getName().equalsIgnoreCase("carbo"))) {
      // indexOf must be greater than 0, so a "Radical:" at the very start of the alias is not
      // switched.
      if (acidAlias.indexOf("Radical:") > 0)
        acidAlias = acidAlias.replaceAll("Radical:[ ]*0", "Radical:1");
      consumedTokens.add(0, n);
      lastAcidToken--;
    }
    return acidAlias;
  }
  
  /**
   * Creates the acid from the last acid token; a preceding multiplying number
   * turns it into a polycarbonic acid.
   */
  public static String createPolyCarbonicAcid(ArrayList<Token> ruleProd, int lastAcidToken,
          ArrayList<Token> consumedTokens) {
    Token acidToken = lastAcidToken > -1 ? ruleProd.get(lastAcidToken) : null;
    String acidAlias = acidToken.getValue();
    consumedTokens.add(0, acidToken);
    lastAcidToken--;
    
    Token n = lastAcidToken > -1 ? ruleProd.get(lastAcidToken) : null;
    // polycarbonic acids like oxalic acid or butanedioic acid
    if (n != null && n instanceof Number && ((Number)n).getType() != 2) {
      Number number = (Number)n;
      // Each unit adds one C(=O)O group; e.g. 2 gives a two-carbon diacid.
      int numOfCarbons = number.getData().intValue();
      acidAlias = createPolyCarbonicAcid(numOfCarbons);
      consumedTokens.add(0, n);
    }
    return acidAlias;
  }
  
  /**
   * calculate the structure length in the second rule argument
   */
  public static int structureLength(ArrayList<Token> ruleProd, int acidIndex) {
    // Returns how many tokens the acid at acidIndex spans, found by running the same consumption
    // logic as the generator.
    Token lastToken = ruleProd.get(acidIndex);
    int structureLen = 0;
    if (lastToken.getName().equalsIgnoreCase("carbonic acid")) {
      structureLen++;
      // For "carbonic acid" a directly preceding Number is counted as part of the structure.
      if (acidIndex > 0 && ruleProd.get(acidIndex-1) instanceof Number) {
        structureLen++;
      }
    }
    else if (lastToken.getName().endsWith("acid")) {
      structureLen++;
      ArrayList<Token> accumulator = new ArrayList<>();
      // createAcid can mutate tokens (an "imid" token gets data "N"), so this dry run is not free
      // of side effects.
      AcidGenerator.createAcid(ruleProd, acidIndex, accumulator);
      // Overwrites the increment above; the count is the number of consumed tokens, including the
      // acid token itself.
      structureLen = accumulator.size();
    }
    return structureLen;
  }

  private static boolean isAtomToReplace(Token atomToken, Set<String> replaceableAtoms) {
    if (atomToken == null)
      return false;
    // This check runs before the StructureToken test and assumes every "imid" token is an
    // EndingToken, otherwise the cast fails.
    if (atomToken.getName().equals("imid")) { // imide-compounds are only imid-compounds
      ((EndingToken) atomToken).setData("N"); 
      return true;
    }
    // Single non-carbon atoms qualify, except oxy, hydroxy and names ending in "ane".
    return atomToken != null && atomToken instanceof StructureToken && (
            (Util.atomCount(atomToken.getValue()) == 1 && !atomToken.getValue().equals("C") &&
            !atomToken.getName().equals("oxy") && !atomToken.getName().equals("hydroxy") && !atomToken.getName().endsWith("ane"))
            // for example OO or NN dictionary entry
            || replaceableAtoms.contains(atomToken.getValue())); 
  }
  
  private static String replaceAtom(String smiles, String atom, boolean doubleBond) {
    // A peroxy replacement always goes into the single-bonded position.
    if (atom.equals("OO")) {
      doubleBond = false;
    }
    // Strips a "{...}" annotation from the atom text before it is inserted into the SMILES.
    if (atom.indexOf("{") > 0) {
      atom = atom.substring(0, atom.indexOf("{"));
    }
    String out;
    if (!doubleBond) {
      int eq = smiles.indexOf("=O");
      int o = smiles.indexOf("O"); // replace the =O with an O in the acidString
      // If the first O is the "=O" one, skip to the next O so the single-bonded oxygen is
      // replaced; e.g. "C(=O)O" replaces the last O.
      if (eq == o - 1) // skip double O
        o = smiles.indexOf('O', eq + 1);
      out = smiles.substring(0, o) + atom + smiles.substring(o + 1);
    } else {
      out = smiles.replaceFirst("=O", "=" + atom);
    }
    return out;
  }
  
  private static boolean canBeAtom(Token token) {
    if (token instanceof Atom) {
      return true;
    }
    if (token instanceof LocantList) {
      // A locant list starting with "S" stands for a sulfur atom here, matching getAtomValue.
      if (((LocantList)token).getLocant(0).toString().equals("S")) {
        return true;
      }
    }
    return false;
  }
  
  private static String getAtomValue(Token token) {
    if (token instanceof Atom) {
      return ((Atom)token).getValue();
    } else if (token instanceof LocantList) {
      return "S";
    }
    return null;
  }

  /**
   * <pre>
   * Type of a sulf/tellur/selen/phosph acid prefix:
   * - 0: ...ino
   * - 1: ...ono, ...on
   * - -1: other
   * </pre>
   */
  private static int getSulfAcidType(String str) {
    if (str.startsWith("sulf") || str.startsWith("tellur") || str.startsWith("selen") || str.startsWith("phosph")) {
      if (str.endsWith("on") || str.endsWith("ono")) {
        return 1;
      }
      if (str.endsWith("ino")) {
        return 0;
      }
    }
    return -1;
  }

  /**
   * for acid like oxalic or butanedioic. Every 'C' atom has an 'O' attached with a double bond, and the ends are regular OH-groups.
   * @param nOfC number of carbon atoms
   */
  private static String createPolyCarbonicAcid(int nOfC) {
    // Carbonyl oxygens are left unnumbered at first and numbered after the chain; e.g. nOfC=2
    // yields chain map numbers 1..5, then the carbonyl oxygens get 6 and 7 and are listed in
    // NoAttach.
    String a = "[O:1][C:2](=[O:])[O:3]";
    String extraList = "{NoAttach:";
    int ind = 4;
    for (int i = 0; i < nOfC - 1; i++) {
      a += "[C:" + (ind++) + "](=[O:])[O:" + (ind++) + "]";
    }
    boolean cont = true;
    while (cont) {
      // Each pass numbers the first still unnumbered "=[O:]" and records it as a no-attach atom.
      a = a.replaceFirst("=\\[O:\\]", "=\\[O:" + ind + "\\]");
      extraList += " " + (ind++);
      cont = a.indexOf("=[O:]") >= 0;
    }
    extraList += "}";
    a += extraList;
    return a;
  }
}
