/*
 * Static helpers the name parser uses to classify parsed structure trees and runs of lexer tokens.
 * Structure checks (amide, radical, stereo, ring) return booleans or suffix indexes. Token checks
 * (Hantzsch–Widman, benzo-fused, pheno…ine) return how many tokens before an index belong to the
 * component, or -1. Most decisions rest on substrings of a name or value string and on the integer
 * type codes of suffixes and tokens. replaceHydrogen and addLocantsToMultiRoot change the tree
 * they are given; the class keeps no state beyond its two constants.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BracketToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SpecialGroup;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StructureToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Amine;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HantzschWidmanSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HeteroAtom;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SaltEnding;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SuffixFactory;
import beldetia.struc.MolAtom;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The set of static help methods for the parser
 *
 */
public class ParserUtil {

 public static final String HantschWidmanEnding = "[HWE]";

 /**
  * Values compared against MolAtom.getAtno() by is6CAtom.
  */
 private static final IntVector SixCAtoms = new IntVector(new int[]{9, 17, 35, 53, 7, 15, 33, 51, 13, 31, 49, 81});

 /**
  * A simple structure qualifies when Util.atomCount finds exactly one atom in its value or its
  * name is in names, but only if it has no parent or a parent with exactly one substituent. A null
  * or non-simple structure gives false.
  */
 static boolean isMonoAtomicChain(Structure struct, HashSet<String> names) {
  if (struct == null) {
   return false;
  }
  if (struct instanceof SimpleStructure) {
   SimpleStructure st = (SimpleStructure) struct;
   boolean mono = Util.atomCount(st.getValue()) == 1;
   boolean stName = names.contains(st.getName());
   // A parent with zero or several substituents rules the chain out, even when it is mono-atomic
   // or named.
   if (st.getParent() != null && st.getParent().substituentCount() != 1) {
    return false;
   }
   return (mono || stName);
  }
  return false;
 }

 /**
  * Walks the substituent tree. Each "[H+]" substituent that directly follows a simple sibling
  * whose value has a hyphen after its first character is moved under that sibling.
  */
 static void replaceHydrogen(Structure struct) {
  if (struct instanceof SimpleStructure) {//exclude [hydrogen...] string      
   String val = ((SimpleStructure) struct).getValue();
   if (val.indexOf("-") > 0) {
    return;
   }
  }
  for (int i = 0; i < struct.substituentCount(); i++) {
   // Children are handled first, so nested "[H+]" nodes are placed before this level is examined.
   replaceHydrogen(struct.getSubstituent(i));
   SimpleStructure st = (struct.getSubstituent(i) instanceof SimpleStructure ? (SimpleStructure) struct.getSubstituent(i) : null);
   SimpleStructure prev = (i > 0 && struct.getSubstituent(i - 1) instanceof SimpleStructure ? (SimpleStructure) struct.getSubstituent(i - 1) : null);
   if (st != null && st.getValue().equals("[H+]") && prev != null) {
    if (prev.getValue().indexOf("-") > 0) {
     prev.addSubstituent(st);
     // After removal the next sibling slides into index i. Decrementing i keeps it from being
     // skipped, and substituentCount is re-read on each pass.
     struct.removeSubstituent(i);
     i--;
    }
   }
  }
 }

 /**
  * Returns the index of the first suffix that is either type 0 with a positive radical, or a
  * SaltEnding on atom "S". Returns -1 when none matches or the list is empty.
  */
 static int getBaseSuffixIndex(Structure struct) {
  ArrayList<Suffix> suffs = struct.getSuffixList();
  for (int i = 0; i < suffs.size(); i++) {
   if (suffs.get(i).getType() == 0 && suffs.get(i).getRadical() > 0) {//non locanted radical
    return i;
   } else if (suffs.get(i) instanceof SaltEnding && ((SaltEnding) suffs.get(i)).getAtom().equals("S")) {
    return i;
   }
  }
  return -1;
 }

 static boolean isAmide(Structure struct) {
  return isAmide(struct, true);
 }

 /**Returns true if the structure can be used to compose amides like 'imidamide'. 
  * Note this method is not equivalent of struct instanceof Amine 
  * */
 public static boolean isAmide(Structure struct, boolean useSuffix) {
  boolean result = false;
  // An Amine qualifies at once, whatever useSuffix is.
  if (struct instanceof Amine) {
   return true;
  } else if (struct instanceof SimpleStructure) {
   String name = ((SimpleStructure) struct).getName();
   // For example "ethanimidamide" matches through "amid". A match is then dropped if the value
   // holds a ring digit.
   result = name.indexOf("amid") > -1 || name.startsWith("imid")
           || name.indexOf("amin") > -1 || name.indexOf("imin") > -1 || name.indexOf("hydrazid") > -1;

   result &= !containsRing((SimpleStructure) struct);

  } else if (!useSuffix || struct == null) {
   return false;
  }
  if (useSuffix) {
   // With useSuffix, a suffix of type 1 or 5 makes the structure count even if its name failed or
   // it contains a ring.
   result = result || hasAmideSuffix(struct);
   return result;
  }
  return result;

 }

 /**
  * True as soon as any suffix has type code 1 or 5; false for a structure without suffixes.
  */
 private static boolean hasAmideSuffix(Structure struct) {
  for (int i = 0; i < struct.suffixCount(); i++) {
   Suffix suff = struct.getSuffix(i);
   if (suff.getType() == 1 || suff.getType() == 5) {
    return true;
   }
  }
  return false;
 }

 static boolean isBenzAmide(Structure struct) {
  if (struct instanceof SimpleStructure) {
   return ((SimpleStructure) struct).getName().indexOf("benzamid") > -1;
  }
  return false;
 }

 /**
  * Treats each '1' in the value as a ring digit. It skips a '1' that is the one in the first ":1"
  * occurrence, or that lies after the first "|$" marker at a position above 0. Example: "C1CC1"
  * has '1' at 1, with no ":1" or "|$", so the result is true. In "[CH3:1]" the '1' at 5 follows
  * ":1" at 4, so it is skipped and the result is false.
  */
 private static boolean containsRing(SimpleStructure str) {
  String value = str.getValue();
  int i = value.indexOf('1', 0);
  while (i > -1 && i < value.length()) {
   if (i > -1 && value.indexOf(":1") != i - 1) {
    if (value.indexOf("|$") > 0 && value.indexOf("|$") < i) {
     i = value.indexOf('1', i + 1);
     continue;
    }
    return true;
   }
   i = value.indexOf('1', i + 1);
  }
  return false;
 }

 /**
  * Requires the locant. A connection point then settles yes. Without a radical suffix, only a
  * structure with no suffixes qualifies. Otherwise the radical suffix must be unlocanted.
  */
 static boolean canHasRadical(Structure struct, Locant lcnt) {
  if (!struct.hasLocant(lcnt)) {
   return false;
  }
  if (struct.hasConnectionPoint()) {
   return true;
  }
  int rad = ParserUtil.getRadical(struct);
  if (rad < 0) {
   return struct.suffixCount() == 0;
  }
  // rad 99 is getRadical's marker for names ending in "o", not a suffix index, so it falls through
  // to false.
  if (rad > -1 && rad < 99 && !struct.getSuffix(rad).hasLocant()) {//non -locanted radical
   return true;
  }
  return false;
 }

 /**
  * Returns 99 for a simple structure whose name ends in "o". Otherwise it returns the index of the
  * first suffix whose value contains "|", else -1, which also covers null. Callers must not use 99
  * as an index.
  */
 static int getRadical(Structure struct) {
  if (struct == null) {
   return -1;
  }
  if (struct instanceof SimpleStructure && ((SimpleStructure) struct).getName().endsWith("o")) {//derivated from alkane
   return 99;
  }
  for (int i = 0; i < struct.suffixCount(); i++) {
   if (struct.getSuffix(i).getValue().indexOf("|") > -1) {
    return i;
   }
  }
  return -1;
 }

 /**
  * For a simple structure every locant must be within its atom count, so locant 5 on a 4-atom
  * structure gives false, and the name "oxy" is rejected. Other types pass unless they are
  * HeteroAtom.
  */
 static boolean canBeStereo(Structure struct, LocantList lcnts) {
  if (struct instanceof SimpleStructure) {
   SimpleStructure str = (SimpleStructure) struct;
   int ac = str.getAtomCount();
   for (int i = 0; i < lcnts.size(); i++) {
    if (lcnts.getLocant(i).getValue() > ac) {
     return false;
    }
   }
   return !str.getName().equals("oxy");
  }
  return !(struct instanceof HeteroAtom); // e.g. hydrazine 
 }

 /**
  * A pure string test on the suffix text; for example "carboxylate" matches through its ending
  * "ate".
  */
 static boolean suffixCanBeParent(String suff) {
  boolean suffCnd1 = suff.endsWith("acid") ||
          suff.indexOf("amin") > -1 || suff.indexOf("imin") > -1 ||
          suff.indexOf("imid") > -1 || suff.indexOf("amid") > -1 ||
          suff.endsWith("nitrile") || suff.endsWith("ate")
          || suff.endsWith("aldehyde") || suff.endsWith("peroxol");
  return suffCnd1;
 }

 /**
  * Walks back from fusInd-1 to index 1 and returns the first LocantList of type 5. A type-2
  * Separator met first ends the search with -1. Index 0 is never examined.
  */
 static int getFusedLocantIndex(ArrayList<Token> toks, int fusInd) {
  for (int i = fusInd - 1; i > 0; i--) {
   Token tok = toks.get(i);
   if (tok instanceof LocantList && tok.getType() == 5) {
    return i;
   } else if (tok instanceof Separator && tok.getType() == 2) {
    return -1;
   }
  }
  return -1;
 }

 /**
  * Scans back from maxInd-1 for a boundary. A bracket is returned at its index, or at the index
  * before it if it is a numbering. Also returned are a Separator not preceded by a LocantList, and
  * a token whose name contains "yl" or that is Hydro. A numbering bracket at index 0 yields -1.
  */
 static int getDashOrBracerIndex(ArrayList<Token> toks, int maxInd) {
  for (int i = maxInd - 1; i > -1; i--) {
   Token tok = toks.get(i), prev = (i > 0 ? toks.get(i - 1) : null);
   if (tok instanceof BracketToken) {
    if (Util.isNumbering(tok)) {
     return i - 1;
    }
    return i;
   } else if (tok instanceof Separator && (!(prev instanceof LocantList))) {
    return i;
   } else if (tok.getName().indexOf("yl") > -1 || tok instanceof Hydro) {
    return i;
   }
  }
  return -1;
 }

 /**
  * This and the two isRingSystemWith… predicates below differ only in the keyword searched in the
  * token value. Each checks just the lower bound, so i must be below toks.size().
  */
 static boolean isRingSystemWithdoubleBond(ArrayList<Token> toks, int i) { //check whether i-th token is a structure token i.e. tetrahydro
  if (i < 0 || !(toks.get(i) instanceof StructureToken)) {
   return false;
  }
  if (((StructureToken) toks.get(i)).getValue().indexOf("DoubleBond") > 0) {
   return true;
  } else {
   return false;
  }
 }

 static boolean isStructureNamedAs(ArrayList<Token> toks, int i, String name) { //check whether i-th token is a structure token i.e. tetrahydro
  // Unlike the ring-system predicates, an index outside either bound gives false here.
  Token tok = i > -1 && i < toks.size() ? toks.get(i) : null;
  if (!(tok instanceof StructureToken)) {
   return false;
  }
  return tok.getName().indexOf(name) > -1;
 }

 static boolean isRingSystemWithHeteroAtom(ArrayList<Token> toks, int i) { //check whether i-th token is a structure token i.e. tetrahydro
  if (i < 0 || !(toks.get(i) instanceof StructureToken)) {
   return false;
  }
  if (((StructureToken) toks.get(i)).getValue().indexOf("AtomsToReplace") > 0) {
   return true;
  } else {
   return false;
  }
 }

 static boolean isRingSystemWithSubstituent(ArrayList<Token> toks, int i) { //check whether i-th token is a structure token i.e. tetrahydro
  if (i < 0 || !(toks.get(i) instanceof StructureToken)) {
   return false;
  }
  if (((StructureToken) toks.get(i)).getValue().indexOf("Substituent") > 0) {
   return true;
  } else {
   return false;
  }
 }

 /**
  * Returns how many tokens before ind belong to a Hantzsch–Widman name whose stem is at ind, or
  * -1. The stem must be a hetero-atom StructureToken whose name does not end in "an", followed by
  * a Hantzsch–Widman EndingToken.
  */
 static int isHantzschWidmanSystem(ArrayList<Token> toks, int ind) {
  if (ind < 0) {
   return -1;
  }
  boolean start = (toks.get(ind) instanceof StructureToken && Util.heteroAtom(toks.get(ind).getValue())//eg bromine    
          && !toks.get(ind).getName().endsWith("an"));//exclude hydrogen
  boolean end = ind < toks.size() - 1 && toks.get(ind + 1) instanceof EndingToken && HantzschWidmanSystem.isHantzschWidmanSuffix((EndingToken) toks.get(ind + 1));//ine,an,oline
  if (start && end) {
   // The ending "ane" is kept only when isVIAAtom accepts the stem's value.
   end = ((EndingToken) toks.get(ind + 1)).equalsName("ane") && !isVIAAtom(toks.get(ind).getValue()) ? false : true;
  }
  if (start && end) {
   // back counts ind plus the unbroken run before it of hetero tokens and non-type-2 Numbers. A
   // numbering bracket before the run adds 1, and a LocantList followed by a Separator adds 2,
   // when the first locant is not a StereoNumber. Example: with ind 3, tokens 3 and 2 pass and the
   // loop stops at a Separator at 1 with back 2. A LocantList at 0 makes back 4, and the method
   // returns 3.
   int back = 0;
   Token tok = toks.get(ind);
   while (ind - back > -1 && (heteroAtom(tok) || (tok instanceof beldetia.marvin.io.formats.name.nameimport.lex.data.Number && tok.getType() != 2))) {
    back++;
    if (ind - back > -1) {
     tok = toks.get(ind - back);
    }
   }
   if (ind - back > -1 && tok instanceof BracketToken) {
    LocantList lst = ((BracketToken) tok).toNumbering();
    if (lst != null && !(lst.getLocant(0) instanceof StereoNumber)) {
     back++;
    }
   } else if (ind - back > 0 && tok instanceof Separator) {
    Token num = toks.get(ind - back - 1);
    if (num instanceof LocantList && !(((LocantList) num).getLocant(0) instanceof StereoNumber)) {
     back += 2;
    }
   }
   return back - 1;
  }
  return -1;
 }

 /**
  * Unlike a bare Util.heteroAtom check, the listed substituent names are rejected and one trailing
  * "|" of a radical value is stripped first. Non-StructureTokens give false. The set is rebuilt on
  * every call.
  */
 static boolean heteroAtom(Token tok) {
  if (!(tok instanceof StructureToken)) {
   return false;
  } else {
   HashSet<String> vals = new HashSet<String>();
   vals.add("amino");
   vals.add("iodo");
   vals.add("bromo");
   vals.add("oxy");
   vals.add("hydroxy");
   vals.add("mercapto");
   vals.add("chloro");
   if (vals.contains(tok.getName())) {
    return false;
   }
  }
  String val = tok.getValue();
  if (val.endsWith("|")) {//yl val
   val = val.substring(0, val.length() - 1);
  }
  return Util.heteroAtom(val);
 }

 /**
  * Walks back from ind-1 over hetero-atom StructureTokens and non-type-2 Numbers. It succeeds only
  * on reaching a name IUPACParser.isBenzo accepts. If ind-1 itself is that name, ind must be last
  * or be followed by a non-SpecialGroup token. The result is ind minus the start index, or -1.
  */
 static int isBenzoFusedComponent(ArrayList<Token> toks, int ind) {
  if (ind <= 0 || !canBeBenzoFusedRing(toks, ind)) {
   return -1;
  }
  int counter = 1;//returned
  int ctr = 0; //iterator, if heteroatom or Number is in chain
  int i = ind - 1;
  Token tok = toks.get(i);
  while (i > -1 && (ctr != 0 || i == ind - 1)) {
   if (IUPACParser.isBenzo(tok.getName())) {
    break;
   }
   // ctr records whether the token just left qualified. The walk goes on only after a qualifying
   // token, so a non-qualifying non-benzo token ends it with ctr 0 and a failure.
   ctr = (tok instanceof StructureToken && Util.heteroAtom(tok.getValue())) || (tok instanceof beldetia.marvin.io.formats.name.nameimport.lex.data.Number && tok.getType() != 2) ? 1 : 0;
   i--;
   if (i < 0) {
    break;
   }
   tok = toks.get(i);
   counter++;
  }
  boolean finished = (ctr != 0 && i > -1) || ((i == ind - 1) && i > -1 && IUPACParser.isBenzo(tok.getName()) && (ind == toks.size() - 1 || !(toks.get(ind + 1) instanceof SpecialGroup)));//aceto...,aceti;...,benzo
  // counter is the number of tokens visited. Example: ind 5, benzo name at 3, qualifying token at
  // 4 gives counter 2 and i 3. A LocantList with at least two locants at 1 makes the result 4;
  // otherwise the result is 2.
  if (finished && i > 1 && toks.get(i - 2) instanceof LocantList && ((LocantList) toks.get(i - 2)).size() >= counter) {
   i = i - 2;
  } else if (finished && i > 0 && toks.get(i - 1) instanceof BracketToken && ((BracketToken) toks.get(i - 1)).toNumbering() != null) {
   i--;
  }
  return finished ? ind - i : -1;
 }

 /**checks whether i-th token in toks is a structure token like aceto,aceti,naphtho*/
 static boolean canBeBenzoFusedRing(ArrayList<Token> toks, int i) {
  //check whether i-th token is a structure token
  Token tok = (i > 0 && i < toks.size() ? toks.get(i) : null), nextTok = (i > 0 && i < toks.size() - 1 ? toks.get(i + 1) : null);
  // tok and nextTok are null unless 0 < i < size-1, so these instanceof tests reject index 0, the
  // last index and any index out of range.
  if (!(tok instanceof StructureToken) || !(nextTok instanceof EndingToken)) {
   return false;
  }
  String name = nextTok.getName();
  boolean suffCnd1 = IUPACParser.isIne(name) || IUPACParser.isOle(name) || IUPACParser.isEpine(name) || IUPACParser.isYl(name);//acenapht-ene
  nextTok = toks.get(i + 1);
  // Either ending condition is enough, provided the structure value is a hetero atom and the name
  // is not "oxy".
  boolean suffCnd2 = i < toks.size() - 1 && (nextTok.getName().endsWith("ol") || nextTok.getName().endsWith("ole")) && Util.heteroAtom(nextTok.getValue());//naphtho-oxol
  //xhtml names: e.g pyrano, benzo, furo
  return Util.heteroAtom(tok.getValue()) && !tok.getName().equals("oxy") && (suffCnd1 || suffCnd2);

 }

 /**
  * Returns 1 when the token before ind is a phenox or phenars name. Returns 2 when ind-2 is
  * "pheno" (any case) and ind-1 is a non-type-2 Number or a hetero-atom value. Otherwise returns
  * -1. Every case needs ind to form an "ine"/"in" name.
  */
 static int isPhenoIneComponent(ArrayList<Token> toks, int ind) {
  if (ind <= 0) {
   return -1;
  }
  boolean anName = (Util.heteroAtom(toks.get(ind).getValue()) && ind < toks.size() - 1 && IUPACParser.isIne(toks.get(ind + 1).getName())) || toks.get(ind).getName().endsWith("ine") || toks.get(ind).getName().endsWith("in");
  boolean prevOK = ind > 0 && anName && (IUPACParser.isPhenox(toks.get(ind - 1).getName()) || IUPACParser.isPhenArs(toks.get(ind - 1).getName()));
  boolean prevOK1 = ind > 1 && anName && !prevOK && toks.get(ind - 1) instanceof beldetia.marvin.io.formats.name.nameimport.lex.data.Number && toks.get(ind - 1).getType() != 2 && toks.get(ind - 2).getName().equalsIgnoreCase("pheno");//pheno-2H ine
  boolean prevOK2 = ind > 1 && anName && !prevOK && !prevOK1 && Util.heteroAtom(toks.get(ind - 1).getValue()) && toks.get(ind - 2).getName().equalsIgnoreCase("pheno");

  int res = -1;
  if (prevOK) {
   res = 1;
  }
  // prevOK1 and prevOK2 both require prevOK to be false, so at most one result value applies.
  if (prevOK1 || prevOK2) {
   res = 2;
  }
  return res;
 }

 /**
  * Matches the ending or the ending without its last character; "ole" fits "ynol" through "ol".
  * ending must be non-empty, since substring(0, -1) throws.
  */
 static boolean endingFits(String ending, String keystone) {
  return keystone.endsWith(ending) || keystone.endsWith(ending.substring(0, ending.length() - 1)); //suffix and keystone eg ol and ynol, aze and azole.
 }

 /**
  * True for an EndingToken that is "ane" or is not a Hantzsch–Widman suffix.
  */
 static boolean isHeteroEnding(Token tok) {
  if (!(tok instanceof EndingToken)) {
   return false;
  }
  EndingToken end = (EndingToken) tok;
  return end.equalsName("ane") || !HantzschWidmanSystem.isHantzschWidmanSuffix(end);
 }

 static boolean isHeteroChainAtom(Token tok) {
  return (tok instanceof StructureToken && tok.getValue() != null && Util.heteroAtom(tok.getValue()) && canBeHeteroChainAtom(tok.getName()));
 }

 /**
  * Rejects by fixed prefixes, endings and the "amin" fragment: "chloro" fails by prefix, "methoxy"
  * by its "oxy" ending, and "aza" by its final "a".
  */
 static boolean canBeHeteroChainAtom(String tok) {
  return !tok.endsWith("oxy") && !tok.endsWith("a") && tok.indexOf("amin") < 0 &&
          !tok.startsWith("oxidan") &&//exclude [OH2:1] valid name in uf   
          !tok.startsWith("plumb") &&//exclude  [PbH]
          !tok.startsWith("oxido") && !tok.startsWith("chlor") && !tok.startsWith("astat") &&
          !tok.startsWith("fluor") && !tok.startsWith("bromo") &&
          !tok.startsWith("mangan") && !tok.startsWith("nickel");// [FeH2:1]
 }

 static boolean isVIAAtom(String val) {
  // Needs one atom and an O, S, Se, Te or Po anywhere in the value. It then rejects the listed
  // two-letter symbols, so a value with "Si" is not accepted although it contains "S".
  return Util.atomCount(val) == 1 && val.matches("^.*(O|S|Se|Te|Po).*$")
          && !val.matches("^.*(Si|Sm|Sb|Sc|Sr|Sn|Sg).*$");

 }

 /**
  * Moves locants from mainRoot onto its roots. With several locants in its parent and at least as
  * many roots, each root structure gets a "yl" suffix with the matching locant reset to parent 0,
  * and mainRoot loses its own locants.
  */
 static void addLocantsToMultiRoot(Structure mainRoot, ArrayList<Suffix> roots) {//mainroot is: typically peroxy, root is e.g. benzoyloxy, merge e.g. prop-2-ylideneamino
  int mainLS = mainRoot.hasLocant() ? mainRoot.getLocantInParent().size() : 0;
  if (mainLS == 0 || roots.isEmpty()) {
   return;
  }
  if (mainLS > 1 && roots.size() >= mainLS) { //ethane-1,2-diyl|3,5,oxadiazole
   for (int i = 0; i < roots.size(); i++) {
    Locant l = mainRoot.getLocantInParent().getLocant(i);
    l.setParent(0);
    Suffix suff = SuffixFactory.createSuffix("|", "yl", l, 1, 2);
    roots.get(i).getStructure().addSuffix(suff);
   }
   mainRoot.setLocantInParent((LocantList) null);
  }
  Suffix mainSuff = mainRoot.getSuffix(0);
  if (mainSuff == null) {
   return;
  }

  ArrayList<Structure> subsList = new ArrayList<Structure>();
  // When the first root's structure hangs directly under mainRoot, the roots receive locants.
  // Otherwise each root's parent does, and the Suffix locants are left alone.
  boolean isNormSub = roots.get(0).getStructure().getParent() == mainRoot;
  for (int i = 0; i < roots.size(); i++) {
   Structure subs = roots.get(i).getStructure();
   subsList.add(isNormSub ? subs : subs.getParent());
  }

  // A first suffix of type 2 or named "ylen" hands its locants out in rotation: locants [1,2] over
  // three roots give positions 0, 1, 0. The suffix is removed even when it has no locants.
  if (mainSuff.getType() == 2 || mainSuff.getName().equals("ylen")) {
   int currPos = 0;
   if (mainSuff.hasLocant()) {
    for (int i = 0; i < subsList.size(); i++) {
     currPos = i % mainSuff.getLocant().size();
     Locant locant = mainSuff.getLocant().getLocant(currPos);
     if (!mainRoot.hasLocant(locant)) {
      locant.setParent(0);
     }
     subsList.get(i).setLocantInParent(locant);
     if (isNormSub) {
      roots.get(i).setLocant(locant);
     }
    }
   }
   mainRoot.removeSuffix(mainSuff);
  }
 }

 /**
  * Skips suffixes with an empty value and type -1, then looks only at the first remaining one. It
  * is returned if unlocanted with multiplicity equal to bound, or unlocanted with type 2 or a name
  * starting "ylen". Any other first suffix gives null.
  */
 static Suffix getFirstSuffixForLigandAddition(Structure parent, int bound) {
  int i = 0;
  for (i = 0; i < parent.suffixCount(); i++) {
   Suffix suff = parent.getSuffix(i);
   if (suff.getValue().length() <= 0 && suff.getType() == -1) { // skip parent;
    continue;
   }
   if (!suff.hasLocant() && suff.getMultiplicity() == bound) {
    return suff;
   } else if (!suff.hasLocant() && (suff.getType() == 2 || suff.getName().startsWith("ylen"))) {
    return suff;
   } else {
    return null;
   }
  }
  return null;
 }

 /**
  * Two nulls match. Otherwise the structures must be equal, one must be a clone of the other, or
  * both must be clones of the same non-null structure.
  */
 static boolean isSameStructure(Structure s1, Structure s2) {
  if (s1 == null && s2 == null) {
   return true;
  }
  if (s1 == null || s2 == null) {
   return false;
  }
  if (s1.equals(s2)) {
   return true;
  } else if (s1.isCloneOf(s2) || s2.isCloneOf(s1)) {
   return true;
  } else if (s1.getCloneOf() == s2.getCloneOf() && s1.getCloneOf() != null) {
   return true;
  }
  return false;
 }

 public static boolean is6CAtom(MolAtom atom) {
  return SixCAtoms.contains(atom.getAtno());
 }
}
