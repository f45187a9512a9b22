/*
 * Turns a lexed chemical name, a list of Token objects, into a tree of Structure nodes. The list
 * is read from its last token toward its first. Each pass of the main loop finds one main group,
 * builds it and attaches its endings, hydro prefixes and stereo locants. It then consumes the
 * separators and brackets to its left, parsing bracket contents with a fresh core instance. A
 * NodeSet holds the root, second root and actual attachment node. controlList mirrors the tokens:
 * consumed tokens are removed, and any non-separator left over raises NameImportException. The
 * finished tree then runs through an ordered list of Refactoring checkers and, when it qualifies,
 * EsterGenerator.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Atom;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BracketToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.NonStdValenceLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Number;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SpecialGroup;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StructureToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.data.AcidGenerator;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Amine;
import beldetia.marvin.io.formats.name.nameimport.parse.data.BenzoFusedSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Compound;
import beldetia.marvin.io.formats.name.nameimport.parse.data.EsterGenerator;
import beldetia.marvin.io.formats.name.nameimport.parse.data.FusedSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HantzschWidmanSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HeteroAtom;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HeteroChain;
import beldetia.marvin.io.formats.name.nameimport.parse.data.MultipliedSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyCyclicSpiroSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SaltEnding;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SuffixFactory;
import beldetia.marvin.io.formats.name.nameimport.parse.data.VonBaeyerSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * An instance keeps mutable scan state (struc, actIndex, indexes, controlList, stereoData) across
 * its private methods, so one instance serves one token list; bracket contents get fresh instances
 * through the static parseTokens entry points.
 */
public class IUPACParserCore {
      
    /**
     * Builds a Structure from a token slice together with the group type code that findMainGroup
     * worked out for that slice.
     */
    private IUPACParser parser = new IUPACParser();
    
    /**
     * Replaced by getMainStructure, parseBracket, addSuffix and the multiplied-system branches;
     * most helpers read it implicitly rather than taking it as an argument.
     */
    private Structure struc = null;     // the Structure under work
    
    /**
     * Set to true in handleDash when the actual node is the root, and reset to false by a space or
     * at the start of a bracket; it is copied onto each parsed structure and decides whether
     * handleDash sends the actual node back to the root.
     */
    private boolean dashConnected = false;
    
    /**
     * Holds non-bond stereo locants that addStereoData could not place at once;
     * addStereoDataToParents places them and then empties the list.
     */
    private ArrayList<StereoInfo> stereoData = new ArrayList<StereoInfo>();
    
    /**
     * Created lazily and filled in pairs (new actual node, then old actual node) by
     * rePositionLocant; addStereoDataToParents(true) removes two entries at a time, so an odd
     * length would break that pairing.
     */
    private ArrayList<Structure> rePositionedLocants;
    
    /**
     * Edited in place during parsing (charge tokens inserted, numbers replaced by carbon chains,
     * thiol split in two, phenyl tokens merged), so indexes taken before such an edit can point to
     * other tokens afterwards.
     */
    private ArrayList<Token> tokenList;
    
    /**
     * List.remove(Object) drops the first equal element, so removal relies on Token equality
     * rather than on position.
     */
    private ArrayList<Token> controlList;   // used to have control over removed tokens    
    
    /**
     * Parsing runs from right to left, so this index only moves downward except where a helper
     * steps back onto a separator for the main loop to handle.
     */
    private int actIndex;         // Index of the token that is currently being parsed
                                  //    in tokenlist
    private int[] indexes;
    
    /**
     * Passed to InvalidLocantChecker when the refactoring steps are built.
     */
    private final boolean validateLocants;

    /**
     * Static and mutable, so the choice between RevolutionParser and the older recursive parse
     * applies to every caller in the JVM at once.
     */
    public static boolean revolution = true;
    
    /**
     * When set, each parsed token slice and the tree after every changing refactoring step are
     * printed to standard output.
     */
    public static boolean debug = false;

    /** Creates a new instance of IUPACParserCore */
    private IUPACParserCore(ArrayList<Token> tokenList) {        
        // This constructor always enables locant validation; the public one lets the caller
        // choose.
        this.tokenList = tokenList;
        this.validateLocants = true;
    }
    
    public IUPACParserCore(ArrayList<Token> tokenList, boolean validateLocants) {
        this.tokenList = tokenList;
        this.validateLocants = validateLocants;
    }

    /**
     * Accepts any List and delegates to the ArrayList overload.
     */
    public static Structure parseTokens(List<Token> tokenList) {
        return parseTokens(asArrayList(tokenList));
    }

    private static ArrayList<Token> asArrayList(List<Token> tokenList) {
        // An ArrayList argument is returned as is, so in-place token edits made during parsing are
        // visible in the caller's list; other lists are copied first.
        return tokenList instanceof ArrayList ? (ArrayList<Token>) tokenList : new ArrayList<Token>(tokenList);
    }

    public static Structure parseTokens(ArrayList<Token> tokenList) {
        // A ratio compound is checked for first; only when Compound.parseRatio returns null does
        // one of the full parsers run.
        Structure structure = Compound.parseRatio(tokenList);
        if (structure != null) {
            return structure;
        }
        return revolution
                ? new RevolutionParser().parse(tokenList)
                : oldParseTokens(tokenList);
    }

    public static Structure oldParseTokens(ArrayList<Token> tokenList) {
        // The scan starts at the last token; the one-element array lets the core report where it
        // stopped, though the value is discarded here.
        int[] i = { tokenList.size() - 1 };
        return new IUPACParserCore( tokenList).parseTokens(i, 0);
    }
    
    /**
     * @param tokenList
     * @param depth 0 for whole parsing, outside of brackets, 1 otherwise
     */
    public static Structure parseTokens( ArrayList<Token> tokenList,
                                         int depth) {
        // Called for bracket contents with depth 1, which among other things stops
        // changeParentOfCarbonChains from moving the attachment node and keeps multipliedStrucSize
        // at zero.
        int[] i = { tokenList.size() - 1 };
        return new IUPACParserCore( tokenList).parseTokens( i, depth);
    }

    static Structure parseTokens( List<Token> tokens,
                                  boolean validateLocants) {
        // Same as the depth-0 entry point, except that the caller decides whether
        // InvalidLocantChecker validates locants.
        ArrayList<Token> tokenList = asArrayList(tokens);
        int[] i = { tokenList.size() - 1 };
        return new IUPACParserCore( tokenList, validateLocants).parseTokens( i, 0);
    }
    
    /**
     * The main method in the system.
     *
     * @param actualIndexList indexList array that contains the last
     * index of the tokenList when enters, and gives back the index when
     * the operation had finished
     * @param depth 0 for whole parsing, outside of brackets, 1 otherwise
     * @return Structure that represents the substance's name
     */
    private Structure parseTokens(int[] actualIndexList,
                                  int depth) {
        // Filled only on the first call for this instance, so later work on the same instance
        // keeps the record of tokens already consumed.
        if (controlList == null) {
            controlList = new ArrayList<Token>();
            controlList.addAll(tokenList);
        }
        // Works on the field copy of the index; it is written back to the array just before
        // returning.
        actIndex = actualIndexList[0];
        
        // Carried across loop passes: setDoubleParent and addSuffixes both read and return it, so
        // a locant repositioned for one group affects how the next ending is handled.
        boolean firstSuffixWithoutLocant = false;
        NodeSet nodeSet = new NodeSet();    // the root, secondRoot and Actual Structure
        boolean spaceSeparated = false;
        // Multiplicity of the previous group, passed to multiParentToSuffix on the next pass; it
        // stays above 1 only when that group was the root at depth 0.
        int multipliedStrucSize = 0;
        boolean needsMultiToSuffix = false;
        ArrayList<Suffix> sufList = new ArrayList<Suffix>();
        // Each pass consumes one main group with its endings, then the prefixes and separators to
        // its left, until the index falls below zero.
        while (actIndex > -1) {
            // finds the main structure, the indexes array holds its first and last token index
            indexes = getMainStructure(depth, nodeSet, spaceSeparated);
            // indexes[0] is -1 for the single-ending case, in which case there is no slice to
            // print.
            if (debug && indexes[0] >= 0) {
                System.out.print("Parsing: ");
                for (int i = indexes[0]; i <= indexes[1] && i<tokenList.size(); ++i) {
                    System.out.print(tokenList.get(i));
                }
                System.out.println();
            }
            // Handles need of fromstructure.
            needsMultiToSuffix = multiParentToSuffix(nodeSet, multipliedStrucSize, spaceSeparated, sufList); 
            // Handles situations when double parent is needed
            firstSuffixWithoutLocant = addSuffixes(setDoubleParent(firstSuffixWithoutLocant, nodeSet, true), nodeSet);
            // spaceSeparated was set by handleSpace on the previous pass, meaning a space lies
            // between this group and the one parsed before it; it is reset right after so it marks
            // one group only.
            struc.setSpaceSeparated(spaceSeparated);
            struc.setDashConnected(dashConnected);
            spaceSeparated = false;
            // Endings to the right of the group were already consumed by addSuffixes, so the scan
            // continues at the token before the group's first token.
            actIndex = indexes[0] - 1;
            // Kept so checkCarboxyGroup can look at the group's last token and the one after it
            // while separators are processed.
            int secondIndex = indexes[1];
            // Out-parameter for cloneMultipliedSubstitients; it stays 1 when no multiplier
            // precedes the group.
            int[] mulIndex = { 1 };
            Token cloneToken = cloneMultipliedSubstitients(mulIndex, nodeSet);
            int length = mulIndex[0];       // multiplicity of the parent structure
            multipliedStrucSize = length;
            // A multiplicity only matters for fromstructure suffixes when the group itself is the
            // root of a depth-0 parse.
            if (!nodeSet.getRoot().equals(struc) || depth != 0) {
                multipliedStrucSize = 0;
            }
            // Hydro prefixes sit directly before the group, so they are taken before the stereo
            // locants further left.
            addHydrogens(struc);
            // checks if parsed element can add stereoData
            addStereoData(struc, nodeSet.getActual().isSpaceSeparated() ? nodeSet.getActual() : nodeSet.getRoot(), struc);
            // Stays true only when no separator or non-ending bracket precedes the group, i.e.
            // when the separator loop below does not run.
            boolean breakCondition = true;
            // checkCarboxyGroup runs before each separator so an oxy following a carbon chain can
            // redirect the actual node before the next attachment.
            while (NextTokenIsASeparator()) {
                breakCondition = false;
                checkCarboxyGroup(nodeSet, secondIndex);
                Token token = tokenList.get(actIndex);
                // parentheses
                if (token instanceof BracketToken) {
                    // The bracket contents are parsed recursively and attached; the returned value
                    // is the bracket's own multiplier, which replaces the group's length.
                    length = parseBracket(actualIndexList, nodeSet, spaceSeparated, length);                    
                    needsMultiToSuffix = multiParentToSuffix(nodeSet, multipliedStrucSize, spaceSeparated, sufList);
                } else if (token.getType() == 2) {          // hyphen
                    // A hyphen: the locant or atom before it is given to the current structure and
                    // the actual node may return to the root.
                    handleDash(firstSuffixWithoutLocant, nodeSet);
                } else if (token.getType() == 3) {          // space
                    // A space: the actual node becomes the root, and the flag marks the next group
                    // as space-separated.
                    spaceSeparated = handleSpace(nodeSet);
                } else {
                    // Other separator types are skipped without consuming them; controlListCleared
                    // tolerates leftover separators, so this does not make the check fail.
                    actIndex--;
                }
            }            
            // if we finished a proper loop and it was not multiplied and we added a numbering structure
            if (breakCondition && length == 1 && isActualParentNodeChange(cloneToken) || canBeParent(struc)) {
                nodeSet.setActual(struc);   // root that is not the main root
            }            
        }
        // Any token not consumed during the scan, other than a separator, raises
        // NameImportException here.
        checkControlList();
        if (needsMultiToSuffix) {
                // The fromstructure suffixes created during the scan still need the locants of the
                // multiplied root.
                ParserUtil.addLocantsToMultiRoot(nodeSet.getRoot(), sufList);
        }
        // Runs the checkers on the tree; this also fills the second root from the root when none
        // was set.
        refactorTree(nodeSet);
        // Reports the stopping index through the array; after a full scan it is -1.
        actualIndexList[0] =  actIndex;
        
        // refactorTree sets secondRoot to the root when it was unset, and EsterGenerator may
        // replace it, so this returns the top of the final tree.
        return nodeSet.getSecondRoot();
    }

    private boolean NextTokenIsASeparator() {
        // A bracket counts as a separator unless Util.isEnding treats it as an ending token, which
        // is left for the main-group search.
        return actIndex > -1 &&
                ( tokenList.get(actIndex) instanceof Separator ||
                (tokenList.get(actIndex) instanceof BracketToken && !Util.isEnding(tokenList.get(actIndex))));
    }

    /**
     * Checks whether the actual node should change to the current structure.
     */
    private boolean isActualParentNodeChange(Token cloneToken) {
        // With no token left there is no further group to attach, so the node does not change.
        if (actIndex < 0) {
            return false;
        }
        // A hetero structure stays put when it already has a locant or when the token before its
        // multiplier is not a separator.
        if (Util.isHetero(struc) && (struc.hasLocant() || !(cloneToken instanceof Separator))) {
            return false;
        }
        if (this.struc instanceof HeteroAtom) {
            return false;
        }
        if(cloneToken instanceof EndingToken){
            return true;
        }
        
        return true;
    }
    
    /**
     * Checks if structure should became root
     */
    private boolean canBeParent(Structure struc) {
        // True only for a child of a SimpleStructure named oxy when that oxy node has no parent
        // itself, i.e. an oxy at the top of the tree.
        if(struc.getParent() instanceof SimpleStructure &&
                ((SimpleStructure) struc.getParent()).getName().equals("oxy")) {
            return struc.getParent().getParent() == null;
        }
        
        return false;
    }

    private void checkControlList() {
        // Checks the instance's own control list; the overload takes the list as a parameter.
        checkControlList(controlList);
    }

    private void checkControlList(ArrayList<Token> controlList) {
        if (!controlListCleared(controlList)) {
            // The message lists every remaining token, separators included, in list order.
            String report = "";
            for (int i = 0; i < controlList.size(); i++) {
                report += controlList.get(i).toString() + " ";
            }
            throw new NameImportException("There is an unknown part of the name: " + report);
        }
    }
    
    
    /**
     * Return true and fills list if creating fromstructure suffixes
     */
    private boolean multiParentToSuffix(NodeSet nodeSet,
            int multipliedStructureSize, boolean spaceSep, ArrayList<Suffix> sufList) {
        
        // Only a root multiplied at least twice, not separated by a space, is turned into
        // fromstructure suffixes.
        if (multipliedStructureSize < 2 || spaceSep) {
            return false;
        }
        // size is the number of fromstructure suffixes made, one per substituent that
        // substituentCount(true) counts on the multiplied root.
        int size = nodeSet.getRoot().substituentCount(true);
        LocantList parentLocant = nodeSet.getRoot().getSubstituent(0).getLocantInParent();
        // getting node where suffixes should locate
        Structure parent = getNodeToAddMultiParentsuffix(struc, size, 0);
        // saltEnding->ending
        multiSaltsToSingle(nodeSet.getRoot(), size);
        // Example with size 3: pass 0 uses the first substituent's locant, removes that
        // substituent and reads the next one's locant; pass 1 uses that locant and then the root's
        // own locant; pass 2 uses the root's locant.
        for (int i = 0; i < size; i++) {
            Suffix suffix = SuffixFactory.createSuffix("fromstructure", "fromstructure", parentLocant, 1, 8);
            // Each suffix holds its own clone of the root with the clone's substituent list
            // cleared, attached with the locant chosen for this pass.
            suffix.setStructure(nodeSet.getRoot().cloneStructure());
            suffix.getStructure().clearSubstituentList(true);
            suffix.getStructure().setLocantInParent(parentLocant);
            parent.addSuffix(suffix);
            sufList.add(suffix);
            suffix.getStructure().setParent(parent);
            if ( i < size - 2) {
                nodeSet.getRoot().removeSubstituent(0);
                parentLocant = nodeSet.getRoot().getSubstituent(0).getLocantInParent();
            } else {
                parentLocant = nodeSet.getRoot().getLocantInParent();
            }
            // When getNodeToAddMultiParentsuffix returned struc itself, every suffix goes onto
            // struc; otherwise each pass moves on to the next matching clone below it.
            if (!parent.equals(struc)) {
                parent = getNodeToAddMultiParentsuffix(struc, size, i + 1);
            }
        }

        // struc becomes the new parentless root and actual node, taking the place of the
        // multiplied root.
        nodeSet.setRoot(struc);
        nodeSet.setActual(struc);
        struc.setParent(null);
        return true;
    }
    
    private void multiSaltsToSingle(Structure multiParent,
            int size) {
        
        // Example with size 2: a type-3 suffix of multiplicity 2 becomes multiplicity 1, while one
        // of multiplicity 3 or any other type is left unchanged.
        for (int i = 0; i < multiParent.suffixCount(); i++) {
            Suffix suffix = multiParent.getSuffix(i);
            if (suffix.getType() == 3
                    && suffix.getMultiplicity() == size) {
                suffix.setMultiplicity(1);
            }
        }
    }
    
    private Structure getNodeToAddMultiParentsuffix(Structure parent, int size, int index) {
        // Clone substituents are only used when their count equals the number of suffixes to
        // place; otherwise everything goes onto the node itself.
        if (parent.substituentCount(true) != size) {
            return parent;
        }
        // heteroatoms are skipped, the other substituents must be clones of the same structure
        Structure clone = null;
        int heteroIndex = 0;
        for (int i = 0; i < parent.substituentCount(); i++) {
            Structure substituent = parent.getSubstituent(i);
            if (!(substituent instanceof HeteroAtom)) {
                // A non-hetero substituent seen after another one without a shared clone source
                // means the substituents are not copies of one structure.
                if (i > heteroIndex && clone == null) {
                    return parent;
                }
                if (clone != null && !clone.equals(substituent.getCloneOf())) {
                    return parent;
                }
                clone = substituent.getCloneOf();
            } else {
                ++heteroIndex;
            }
        }
        // The offset adds the number of HeteroAtom substituents, e.g. one HeteroAtom and index 0
        // gives substituent 1.
        return parent.getSubstituent(index + heteroIndex);
    }
    
    /**
     * Makes the structure under work actual when a carbon chain is followed by oxy.
     */
    private void checkCarboxyGroup(NodeSet nodeSet, int secondIndex) {
        // Only applies while the actual node is a SimpleStructure.
        if (!(nodeSet.getActual() instanceof SimpleStructure)) {
            return;
        }
        Token current = tokenList.get(secondIndex);
        // next is null when the group ends the list, which leaves the actual node as it is.
        Token next = secondIndex < tokenList.size() - 1 ? tokenList.get(secondIndex + 1) : null;
        if (Util.isCharbonChain(current.getValue()) && next != null
                && next.getName().equalsIgnoreCase("oxy")) {
            nodeSet.setActual(struc);
        }
    }
    
    /** 
     * The chekers and their order for reconstruction.
     */
    ArrayList<Refactoring<Structure>> steps = new ArrayList<>();
    /**
     * The list is built once per instance and reused; order matters because each checker sees the
     * tree left by the previous one, and HydrogenChecker runs twice, first with false and near the
     * end with true.
     */
    private void setRefactoringSteps() {
        if (steps.isEmpty()) {
            steps.add(new HantzschWidmanChecker());
            steps.add(new MultiAmineChecker());
            steps.add(new SaltChecker());
            steps.add(new CarbanilideChecker());
            steps.add(new PhenoxyChecker());
            steps.add(new AlcoholAcetateChecker());
            steps.add(new HydrogenChecker(false));
            steps.add(new PeroxyChecker());
            steps.add(new HydrazideChecker());
            steps.add(new NumberingChecker());
            steps.add(new CarbonicAcidChecker());
            steps.add(new SpaceSeparatedLigandChecker());
            steps.add(new StereoDataChecker(this));
            steps.add(new NLocantChecker());
            steps.add(new KetoneChecker());
            steps.add(new FunctionalGroupChecker());
            steps.add(new InvalidLocantChecker(validateLocants));
            steps.add(new DisulfideChecker());
            steps.add(new AmineChecker());
            steps.add(new HydrogenChecker(true));
            steps.add(new DLConfigChecker());
            steps.add(new MultiParentChecker());
        }
    }
    
    /**
     * Invokes the Refactoring classes.
     * First it invokes the SulfonamidoChecker, then the other checkers
     * and finally the EsterGenerator.
     */
    private void refactorTree(NodeSet nodeSet) {
        // A tree without a second root is treated as rooted at its root.
        if (nodeSet.getSecondRoot() == null) {
            nodeSet.setSecondRoot(nodeSet.getRoot());
        }
        Structure root = nodeSet.getSecondRoot();
        if (debug) { debugPrint("Before tree refactoring", root); }
        // SulfonamidoChecker gets the whole NodeSet and runs before every other step, which work
        // only on the root structure.
        if (new SulfonamidoChecker().checkTree(nodeSet) && debug) {
                debugPrint("Change by SulfonAmidoChecker", root); 
        }
        refactorTree(root);        
        // When the finished tree qualifies as an ester, the second root is replaced by the
        // structure EsterGenerator builds.
        if (EsterGenerator.isEster(root)) {
            nodeSet.setSecondRoot(EsterGenerator.createEster(root));
            if (debug) { debugPrint("Change by EsterGenerator",
                                            nodeSet.getSecondRoot()); }            
        }        
    }
    
    public void refactorTree(Structure root) {
        // Builds the checker list on first use so that this public entry point also works on its
        // own.
        setRefactoringSteps();
        for (Refactoring<Structure> step : steps) {
            // Each checker's return value only reports whether it changed the tree; it is used for
            // debug output and never stops the chain.
            if (step.checkTree(root) && debug) {
                debugPrint("Change by " +
                           step.getClass().getSimpleName(), root);
            }
        }
    }
    
    private void debugPrint(String state, Structure structure) {
        // Prints the label, then the tree through Structure.print, framed by blank lines.
        System.out.println();
        System.out.println(state + ":");
        structure.print();
        System.out.println();
    }
    
    /**
     * Parses parentheses.
     */
    private int parseBracket( int[] actualIndex,
                              NodeSet nodeSet,
                              boolean spaceSeparated,
                              int length) {
        // dash is 1 when the token right after the bracket is a hyphen, which later sends the
        // attachment to the root.
        int dash = actIndex < tokenList.size() - 1
                && tokenList.get(actIndex + 1).getType() == 2
                ? 1 : 0;
        BracketToken bracket = (BracketToken) tokenList.get(actIndex);
        LocantList numbering = bracket.toNumbering();
        // A numbering of type 4 marks a charge: a space and an ion ending are inserted after the
        // bracket, space first, and the index moves onto the ending so the next pass picks it up
        // as a group; neither token is added to controlList.
        if (numbering != null && numbering.getType() == 4) {
            // for charge
            tokenList.add( actIndex + 1, new EndingToken("ion", "[ION]"));
            tokenList.add(actIndex + 1, new Separator(' '));
            actIndex += 2;
            return length;
        }
        // The bracket is consumed here, and its position is saved so the scan resumes just left of
        // it after the recursive parse.
        removeFromControlList(actIndex);
        actualIndex[0] = actIndex;

        // changes structure first because of multiplication
        Structure parent = struc;
        dashConnected = false;
        // The contents are parsed at depth 1 by a fresh instance; the result is marked as the root
        // of its own subtree.
        struc = parseTokens(bracket.getInside(), 1);
        struc.setSpaceSeparated(spaceSeparated);
        struc.setRoot(true);

        // Change actual node if needed
        if (dash == 0
                && changeActualNeeded(nodeSet.getActual(), parent, struc, length)) {
            // if brackets begin a ligand change actual node
            nodeSet.setActual(parent);
        } else if (parent.isSpaceSeparated()
                && !struc.isSpaceSeparated()) {
            nodeSet.setActual(parent);
        } else if (canBeParent(parent)) {
            nodeSet.setActual(parent);
        }
        // After a hyphen the bracket attaches to the root, unless the actual node is
        // space-separated or passes canBeParent.
        if (dash != 0 && !nodeSet.getActual().isSpaceSeparated()
                && !canBeParent(nodeSet.getActual())) {
            nodeSet.setActual(nodeSet.getRoot());
        }
        // set actions that where not been done because of the bracket
        addStereoDataToParents();
        nodeSet.getActual().addSubstituent(struc);
        // I search the numbers which belongs to the ligands in brackets
        actIndex = actualIndex[0] - 1;
        LocantList locants = null;
        if (actIndex > -1 &&
                isDash(tokenList.get(actIndex))) {
            actIndex--;
        }
        // A Number right before the bracket is its multiplier, e.g. 2 gives one extra clone
        // further down; without one the length is 1.
        if( actIndex > -1 && tokenList.get(actIndex) instanceof Number){
            length = ((Number)tokenList.get(actIndex)).getData();
            removeFromControlList(actIndex--);
            if (actIndex > -1 && isDash(tokenList.get(actIndex))) {
                actIndex--;
            }
        } else {
            length = 1;
        }
        // adding locant in case of simple bracketed node
        if (length == 1 && struc.hasLocant()) {
            if (actIndex < tokenList.size() - 1 &&
                    tokenList.get(actIndex + 1) instanceof Separator) {
                actIndex++;
            }
            return length;
        }
        // Stereo locants are left in place for addStereoData: the index steps back right and the
        // list is not consumed.
        if (actIndex > -1 && Util.isNumbering(tokenList.get(actIndex))) {
            locants = Util.getNumbering(tokenList.get(actIndex));
            // stereo locants are left for later
            if (locants.getLocant(0) instanceof StereoNumber) {
                locants = null;
                actIndex++;
            } else {
                removeFromControlList(actIndex--);
            }
        }
        if (locants != null) {
            // A single bracket takes the whole locant list; a multiplied one gets only the first
            // locant, e.g. 1,3 gives locant 1 here and 3 to the clone below.
            if (length == 1) {
                struc.addLocant(locants);
            } else {
                struc.addLocant(locants.getLocant(0));
            }
        }
        // changes the number of ligand according to multiplication
        for (int i = 0; i < length - 1; i++) {
            Structure tmpStructure = struc.cloneStructure();
            if (locants != null) {
                tmpStructure.setLocantInParent(locants.getLocant(i + 1));
            }
            nodeSet.getActual().addSubstituent(tmpStructure);
        }
        return length;
    }
    
    private boolean handleSpace(NodeSet nodeSet) {
        // The space is consumed, the actual node returns to the root, and the returned true marks
        // the next group as space-separated.
        removeFromControlList(actIndex--);

        // space root
        nodeSet.setActual(nodeSet.getRoot());
        dashConnected = false;
        return true;
    }
    
    private void handleDash(boolean firstSuffixWithoutLocant,
            NodeSet nodeSet) {
        // The token before the hyphen decides: a non-stereo locant list goes through addLocant, an
        // Atom through addAtom, and anything else is left for later handling.
        LocantList locs = tokenList.get(actIndex - 1) instanceof LocantList
                ? (LocantList) tokenList.get(actIndex - 1) : null;
        if (locs != null && !(locs.getLocant(0) instanceof StereoNumber)) {
            addLocant(locs);
        } // else if there is an atom connected to a dash
        else if (tokenList.get(actIndex - 1) instanceof Atom) {
            addAtom((Atom) tokenList.get(actIndex - 1));
        }
        // The hyphen itself is consumed after its locant or atom.
        removeFromControlList(actIndex--);

        // Hydro prefixes can sit before the locant that was just taken.
        addHydrogens(struc);
        // adds coordination to parent
        Structure parent = nodeSet.getActual().isSpaceSeparated() ? nodeSet.getActual() : nodeSet.getRoot();
        // Stereo locants go onto the parent when struc is a bracket root and the parent's first
        // substituent is not space-separated; otherwise onto struc.
        addStereoData(struc.isRoot() && (parent.substituentCount() == 0 || !parent.getSubstituent(0).isSpaceSeparated())
                ? parent : struc, parent, struc);
        
        if (nodeSet.getRoot().equals(nodeSet.getActual())) {
            dashConnected = true;
        }
        // if an actual node is not the root, should change when the actual node != root && !spaceseparated
        if (!nodeSet.getActual().equals(nodeSet.getRoot())
                && !firstSuffixWithoutLocant && dashConnected &&
                !nodeSet.getActual().isSpaceSeparated() ) {
            nodeSet.setActual(nodeSet.getRoot());
        }
    }
    
    private void addLocant(LocantList locs) {
        // the number must be set before parsing structure
        // but if the suffix is a ketone or alcohol the locants belong to the suffix
        Suffix suffix;
        // A struc that already has a locant and a suffix able to take this many ligands hands its
        // old locant to that suffix, freeing its own slot for the new list; type-6 lists skip
        // this.
        if (struc.hasLocant() && locs.getType() != 6
                && (suffix = ParserUtil.getFirstSuffixForLigandAddition(struc, locs.size())) != null) { 
            suffix.setLocant(struc.getLocantInParent());
            struc.setLocantInParent((LocantList) null);
        }

        Structure parent;
        // When struc's own locant refers to a space-separated parent without a locant, the new
        // list goes onto that parent instead.
        if ((parent = addLocantToParentNode(struc)) != null) {
            parent.setLocantInParent(locs);
        } else {
            // Several locants on a structure with a radical suffix and matching clone children are
            // spread over the clones: the first clone gets the first locant, the second clone the
            // second, and so on.
            if (locs.size() > 1 && struc.getFirstRadicalSuffixIndex() > -1  
                    && (parent = getNodeToAddMultiParentsuffix(struc, locs.size(), 0)) != struc) {
                // When the first clone already has the first locant, the whole list stays on struc
                // instead.
                if(parent.hasLocant(locs.getLocant(0))){
                    struc.setLocantInParent(locs);
                } else {
                    locs.setParentIndex(0);
                    parent.addLocant(locs.getLocant(0));
                    for (int i = 1; i < locs.size(); i++) {
                        getNodeToAddMultiParentsuffix(struc, locs.size(), i).addLocant(locs.getLocant(i));
                    }
                }
            } else {
                struc.setLocantInParent(locs);
            }
        }
        // The locant token is consumed after it has been placed.
        removeFromControlList(actIndex--);
    }
    
    private Structure addLocantToParentNode(Structure struc) {
        if (!struc.hasLocant()) {
            return null;
        }
        // Only a plain SimpleLocant of value 100 or less, and not a NonStdValenceLocant, can be
        // passed up to a parent.
        Locant locant = struc.getLocantInParent().getLocant(0);
        if ( !(locant instanceof SimpleLocant) || locant instanceof NonStdValenceLocant ||
                locant.getValue() > 100) {
            return null;
        }
        Structure parent = getSpaceSeparatedParentNode(struc);
        if (parent.hasLocant()) {
            return null;
        }
        return parent;
    }
    
    private void addAtom(Atom atom) {
        // The AtomLocant takes its text from the token just before the hyphen; that token is then
        // consumed.
        AtomLocant atomLocant = new AtomLocant(((Atom) tokenList.get(actIndex - 1)).getName());
        struc.setLocantInParent(atomLocant);
        removeFromControlList(actIndex--);
    }
    
    private Structure getSpaceSeparatedParentNode(Structure struc) {
        // Example: C under B under space-separated A goes up to B, since B's parent is
        // space-separated, then returns A; with no space-separated ancestor the topmost node is
        // returned.
        while (struc.getParent() != null && !struc.getParent().isSpaceSeparated()) {
            struc = struc.getParent();
        }
        if (struc.getParent() != null) {
            struc = struc.getParent();
        }
        return struc;
    }
    
    /**
     * checks whether all tokens are removed from the list
     * (only undefined separators can be left)
     */
    private boolean controlListCleared(ArrayList<Token> controlList) {
        // An empty list counts as cleared.
        for (int i = 0; i < controlList.size(); i++) {
            if (!(controlList.get(i) instanceof Separator)) {
                return false;
            }
        }
        return true;
    }
    
    private void removeFromControlList(int[] intervall) {
        // Removes the inclusive range from the first to the second entry and skips out-of-range
        // indexes, so an index triple from findMainGroup can be passed as is.
        for (int i = intervall[0]; i < intervall[1] + 1; i++) {
            if (i > -1 && i < tokenList.size()) {
                controlList.remove((tokenList.get(i)));
            }
        }
    }

    private void removeFromControlList(int index) {
        // No bounds check; the index must be valid in tokenList.
        controlList.remove(tokenList.get(index));
    }
    
    /**
     * Adds clones to actual structure in case of multiplication
     * @param mulIndex number of clones
     * @return the token before the multiplier, or the current token if there is no multiplier
     */
    private Token cloneMultipliedSubstitients(int[] mulIndex,
            NodeSet nodeSet) {

        // The token before the group is kept as the result when no multiplier is found.
        Token zeroethIndex = actIndex > -1 ? tokenList.get(actIndex) : null;
        // A hyphen between a number and the group is stepped over without being consumed; leftover
        // separators do not fail the control check.
        if (actIndex > 0 && zeroethIndex instanceof Separator &&
                zeroethIndex.getType() == 2 && 
                tokenList.get(actIndex - 1) instanceof Number) {
            zeroethIndex = --actIndex > -1 ? tokenList.get(actIndex) : null;
        }
        if(actIndex > -1 && tokenList.get(actIndex) instanceof Number){
            // For a root with a base suffix, that suffix is split off into a new SimpleStructure
            // named acid, which becomes root and actual node with struc beneath it.
            int radIndex = ParserUtil.getBaseSuffixIndex(struc);
            if (struc == nodeSet.getRoot() && radIndex > -1) {
                Suffix suff = struc.getSuffix(radIndex);                
                String name = suff instanceof SaltEnding 
                        ? ((SaltEnding)suff).getAtom() : struc.getSuffix(radIndex).getValue();
                SimpleStructure strucc = new SimpleStructure(name, "acid");
                struc.removeSuffix(radIndex);
                nodeSet.setRoot(strucc);
                nodeSet.setActual(strucc);
                strucc.addSubstituent(struc);
            }
            mulIndex[0] = ((Number) tokenList.get(actIndex)).getData(); 
            // Locants are searched two tokens left, skipping a hyphen, then one token left, then
            // as the first token inside a numbering bracket.
            zeroethIndex = actIndex > 1 ? tokenList.get(actIndex - 2) : null;
            if (!(zeroethIndex instanceof LocantList)) {
                Token firstToken = actIndex > 0 ? tokenList.get(actIndex - 1) : null; 
                if (firstToken instanceof LocantList) {
                    zeroethIndex = firstToken;
                } else if (Util.isNumbering(firstToken)) {
                    zeroethIndex = ((BracketToken)firstToken).getInside().get(0);
                }
            }
            // Multi-parent locants are those whose getMaxParentIndex is above zero, and only when
            // the group is the root.
            boolean isMultiParent = nodeSet.getRoot() == struc && zeroethIndex instanceof LocantList
                    && ((LocantList)zeroethIndex).getMaxParentIndex() > 0;
            boolean oneAtomSubs = struc instanceof SimpleStructure
                    && Util.atomCount(((SimpleStructure)struc).getValue()) == 1;
            // A one-atom group is multiplied by repeating its atom string, e.g. a value of one
            // atom with multiplier 3 gets three copies; the number and tokens to its left are
            // consumed, one per extra copy.
            if (isMultiParent && oneAtomSubs) {
                SimpleStructure struc2 = (SimpleStructure) struc;                
                String original = struc2.getValue();
                for (int i = 1; i < mulIndex[0]; i++) {
                    struc2.setValue(struc2.getValue() + original);
                    removeFromControlList(actIndex--);
                }
            } else if (isMultiParent) {
                // Otherwise a MultipliedSystem wraps the actual node and takes over the root's
                // suffixes; the locant, hyphen and number are consumed and the multiplicity is
                // reset to 1 because the system already holds the copies.
                MultipliedSystem msystem = new MultipliedSystem(2, nodeSet.getActual(), (LocantList)zeroethIndex);
                msystem.addSuffix(nodeSet.getRoot().getSuffixList());
                nodeSet.getRoot().clearSuffixList();
                nodeSet.setRoot(msystem);
                nodeSet.setActual(msystem);
                struc = msystem;
                actIndex -= 3;
                removeFromControlList(new int[] {actIndex + 1, actIndex + 3});
                mulIndex[0] = 1;
            } else {
                addClones(nodeSet.getActual(), mulIndex, zeroethIndex);
            }                        
        }
        // isActualParentNodeChange inspects this token to decide whether the actual node moves.
        return zeroethIndex;
    }

    private void addClones(Structure actualStructure, int[] mulIndex,
            Token zeroethIndex) {
        // setting explicit single
        Structure tmpStructure = struc.cloneStructure();
        // Without a multiplier the structure is flagged explicit single.
        if (mulIndex[0] == 1) {
            struc.setExplicitSingle(true);
        }
        // Example with multiplier 3: two clones are added, and together with struc, already
        // attached by getMainStructure, that gives three copies.
        for (int i = 0; i < mulIndex[0] - 1; i++) {
            actualStructure.addSubstituent(tmpStructure);
            tmpStructure = tmpStructure.cloneStructure();
        }
        // Consumes the multiplier and moves onto the token left of it, normally a hyphen before
        // the locants.
        removeFromControlList(actIndex--);
        if( zeroethIndex != null &&
                zeroethIndex instanceof LocantList &&
                !( ((LocantList)zeroethIndex).getLocant(0) instanceof  StereoNumber)){
            int j = 0;
            // One locant goes onto the actual node itself when that node has a parent and no
            // locant of its own.
            if ( ((LocantList) zeroethIndex).isSingleLocant() && actualStructure.getLocantInParent() == null
                     && actualStructure.getParent() != null) {
                actualStructure.setLocantInParent((LocantList) zeroethIndex);
            } else {
                // Locants are assigned from the last substituent backwards: with 1,3 and two
                // copies, the newest clone gets 1 and the copy before it gets 3; a missing
                // substituent falls back to the actual node.
                while ( mulIndex[0] > j
                        && j < ((LocantList)zeroethIndex).size() ) {
                    Structure tmpStr = actualStructure.getSubstituent(
                            actualStructure.substituentCount() - j - 1);
                    if (tmpStr == null) {
                        tmpStr = actualStructure;
                    }
                    tmpStr.setLocantInParent(((LocantList)zeroethIndex).getLocant(j));
                    j++;
                }
            }
            // Consumes the locant list and the hyphen to its right, then moves past both.
            removeFromControlList(new int[]{actIndex - 1, actIndex});
            actIndex -= 2;
        }
    }
    
    // makes the structure according to the main group than sets the next actIndex int the tokenlist
    private int[] getMainStructure( int depth,
                                    NodeSet nodeSet,
                                    boolean spaceSeparated) {
        // findMainGroup can insert or merge tokens to the left of the index, so the size
        // difference is added back to keep the index on the same token.
        int oldSize = tokenList.size(); // In multiplication the size of tokenlist changes.
        int[] groupIndeces = findMainGroup( actIndex,
                                            nodeSet.getRoot());
        actIndex += tokenList.size() - oldSize;

        // A multiplied structure: a root without a space-separated first child is refactored and
        // wrapped in a MultipliedSystem; otherwise the space-separated child is cloned multi-1
        // times under its own parent.
        if (groupIndeces[2] == 22) {            // multiplied structure
            int multi = ((Number)tokenList.get(actIndex)).getData();
            // Locants exist only when the group spans more than one token; they lie two tokens
            // before the number, past the hyphen.
            LocantList locs = groupIndeces[0] == groupIndeces[1]
                    ? null : (LocantList) tokenList.get(actIndex - 2);
            Structure secondStruc = nodeSet.getRoot().substituentCount() > 0
                       ? nodeSet.getRoot().getSubstituent(0) : null;
            if (secondStruc == null || secondStruc.getParent() == null
                     || !secondStruc.isSpaceSeparated()) {
                refactorTree(nodeSet);
                nodeSet.setRoot(new MultipliedSystem(multi, nodeSet.getSecondRoot(), locs));
            } else {
                for (int j = 0; j < multi - 1; j++) {
                    secondStruc.getParent().addSubstituent(secondStruc.cloneStructure());
                }
                refactorTree(nodeSet);
            }
            // The built system becomes struc and the roots are cleared, so the block below makes
            // it the new root.
            struc = nodeSet.getRoot();
            nodeSet.setRoot(null);
            nodeSet.setSecondRoot(null);
        } else if (groupIndeces[2] == 25) {     // fused system
            // A pending second-root tree is refactored before the fused system is built from the
            // group tokens and the current root.
            if (nodeSet.getSecondRoot() != null) {
                refactorTree(nodeSet);
            }
            nodeSet.setRoot(IUPACParser.createFusedSystem(tokenList.subList(Math.max(groupIndeces[0], 0),
                    Math.min(groupIndeces[1] + 1, tokenList.size())), nodeSet.getRoot()));
            struc = nodeSet.getRoot();
            nodeSet.setRoot(null);
            nodeSet.setSecondRoot(null);
        } else if (groupIndeces[2] == 27) {     // bracketed parent
            // A bracketed parent is parsed in full through the static entry point, which may use
            // the ratio or revolution parser.
            struc = parseTokens(((BracketToken)tokenList.get(groupIndeces[0])).getInside());
        } else {
            // Bounds are clamped because indexes[0] can be -1, as in the single-ending case.
            List<Token> structureTokens = tokenList.subList(Math.max(groupIndeces[0], 0),
                    Math.min(groupIndeces[1] + 1, tokenList.size()));
            struc = parser.getStructure(structureTokens, groupIndeces[2]);
            struc.setSpaceSeparated(spaceSeparated);
        }
        if (struc != null) {
            // set Actual must be done in case of root is mainstructure and no change is added
        if (nodeSet.getRoot() == null) {
            nodeSet.setRoot(struc);
            nodeSet.setActual(struc);
            struc.setRoot(true);
        } else if (spaceSeparated && nodeSet.getSecondRoot() != null) {
            nodeSet.getSecondRoot().addSubstituent(struc);
        } else {
            // changeActual may move the attachment point, but never for a bracketed parent.
            if (groupIndeces[2] != 27) {
                nodeSet.setActual(changeActual(depth, nodeSet.getActual(), struc));
            }
            nodeSet.getActual().addSubstituent(struc);
        }
        // Consumes the group's tokens using the first two entries of the triple.
        removeFromControlList(groupIndeces);
        } else {
            throw new NameImportException("Name is not supported yet.");
        }
        return groupIndeces;
    }
    
    /**
     * Finds the first and last token index and the type of the main group of the name.
     * @param actIndex Index of the token that started the algorithm.
     * @param structure Structure which the algorithm was invoked by.
     */
    protected int[] findMainGroup(int actIndex,
                                  Structure structure) {
        int hydro = -1;
        ArrayList<Token> saltEndings = new ArrayList<Token>();
        ArrayList<Token> basicSaltEndings = new ArrayList<Token>();
        boolean canMulti = true;
        Object alcohol = null;
        int bracketIndx = -1, indexList[];
        // Scans left from the start index; canMulti is true at first and again after a bracket,
        // and false after any token that matches none of the cases, which limits where a number
        // can act as a multiplier.
        for (int j = actIndex; j > -1; j--) {
            Token token = tokenList.get(j);
            if (token instanceof BracketToken) {
                BracketToken bToken = (BracketToken)token;
                // A plain bracket, neither numbering nor ending, met after such a token is
                // remembered as a possible bracketed parent.
                if (canMulti == false && bToken.toNumbering() == null
                        && bToken.toEnding() == null) {
                    bracketIndx = j;
                } 
                canMulti = true;
            } else if (token instanceof Separator) {
                // separators are skipped
            } else if (token instanceof EndingToken && bracketIndx > -1) {
                // An ending further left than that bracket makes the bracket the parent group.
                return new int[]{ bracketIndx,
                                  bracketIndx,
                                  27};
            } else if (token instanceof LocantList &&
                    token.getType() == 5) {
                // A type-5 locant list starts a fused system, which runs from after the nearest
                // hyphen or brace to the locant.
                return new int[] { ParserUtil.getDashOrBracerIndex(tokenList, j) + 1,
                                    j,
                                    25};
            } else {
                // A thiol or thiole is remembered so it can be split into thi and ol if no other
                // parent turns up.
                if (token.getName().equals("thiol") || 
                        token.getName().equals("thiole")) {
                    hydro = j; // add thio* later if parent not found
                }
                if (isParentHydride(token, j, basicSaltEndings)) {
                    // A number accepted as parent hydride is first rewritten as a carbon chain
                    // token.
                    if (token instanceof Number) {
                        changeNumberToCarbonChain(j);
                    }
                    indexList = findMainStructure(j, structure);
                    return indexList;
                }
                // The exact class is compared, so SpecialGroup subclasses do not take this branch.
                if (token.getClass() == SpecialGroup.class) {
                    if (saltEndings.isEmpty() && alcohol != null) {
                        saltEndings.add((Token) alcohol);
                    }
                    indexList = findSpecialGroups(tokenList, j, saltEndings);
                    return indexList;
                }
                // A carbonic acid spanning more than one token is the main group.
                if (token.getName().endsWith("carbonic acid") 
                        && AcidGenerator.structureLength(tokenList, j) > 1) {
                    return findAcidAsMainGroup(j);
                }
                // Other acids and peroxol move the scan left past their extra tokens so those are
                // not examined again.
                if (token.getName().endsWith("acid")) {
                    j -= AcidGenerator.structureLength(tokenList, j) - 1;
                } else if (token.getName().endsWith("peroxol")) {
                    // works for peroxol
                    j -= peroxolLength(j);
                } else if (isAmidoParent(j)) {
                    return new int [] { j, j, 0 };
                } else if (canMulti && tokenList.get(j) instanceof Number) {
                    int multipliedStrucCount;
                    if ((multipliedStrucCount = isMultipliedStruc(j)) > -1) {
                        removeFromControlList(0);
                        
                        // the second index denotes the last of the radical/number before the structure
                        int secondIndx = j + 1;
                        // Locants two tokens before the number, past a hyphen, are included in the
                        // group.
                        if (j > 1 && tokenList.get(j - 2) instanceof LocantList) {
                            j -= 2;
                        }
                        if (multipliedStrucCount == 0) {
                            // simple element or component maybe with ylene ending
                            return new int[] { j, secondIndx, 17};
                        }
                        if (multipliedStrucCount > 1) { 
                            // if it can be found a 'parent hydride' with the proper multiplicity
                            return new int[] { j, multipliedStrucCount, 17};
                        }
                        // When locants were included, the group ends two tokens later, at the
                        // number past the hyphen.
                        if (tokenList.get(j) instanceof LocantList) {
                            // in case of 1,3-dimethylpropane locant is the third separator so skips it
                            return new int[] { j, j + 2, 22};
                        } else {
                            return new int[] { j, j, 22};
                        }
                    }
                } else {
                    canMulti = false;
                } 
            }
        }
        // acid as main group
        if (tokenList.get(actIndex).getName().endsWith("acid")) {
            return findAcidAsMainGroup(actIndex);
        }
        // case of sodium
        if ( tokenList.size() == 1 && tokenList.get(0) instanceof EndingToken) {
            // A list of a single ending token, e.g. sodium, gives a group with no tokens, so both
            // indexes are -1.
            return new int[] {-1, -1, 21};
        }
        if (hydro > -1) {
            // add thio in case of no other main structure
            StructureToken structureToken = new StructureToken("thi", "S");
            EndingToken endingToken = new EndingToken("ol", "O.");
            
            // The thiol token is replaced by thi and ol at the same place in both lists, which
            // makes the token list one longer; getMainStructure corrects its index for that.
            int index = controlList.indexOf(tokenList.get(hydro));
            controlList.add(index, structureToken);
            controlList.add(index + 1, endingToken);
            controlList.remove(index + 2);
            
            tokenList.add(hydro, structureToken);
            tokenList.add(hydro + 1, endingToken);
            tokenList.remove(hydro + 2);
            return findMainStructure(hydro, structure);
        }
        
        if (!basicSaltEndings.isEmpty()) {
            return findMainStructure(tokenList.indexOf(basicSaltEndings.get(0)), structure);
        }
        if(bracketIndx > -1){
            return new int[] { bracketIndx, bracketIndx, 27};
        }
        throw new  NameImportException("Could not find main parent" );
    }
    
    
    private boolean setDoubleParent(boolean firstSuffixwithoutLocant,
            NodeSet nodeSet, boolean isTheSecondMainStructure){
        // When called from addSuffix the check runs whenever asked; when called for a new main
        // group it needs struc off the root, the actual node on the root, and exactly one root
        // substituent.
        if (!isTheSecondMainStructure || (!nodeSet.getRoot().equals(struc)
                        && nodeSet.getActual().equals(nodeSet.getRoot()) && nodeSet.getRoot().substituentCount() == 1)) {
            Structure tmpRoot = nodeSet.getActual();
            boolean isSimpleLocant;
            Locant lastLocant = tmpRoot.hasLocant() ? tmpRoot.getLocantInParent().getLocant(0) : null;
            // Only a plain simple locant, not a non-standard valence one, can be moved into a yl
            // suffix by rePositionLocant.
            isSimpleLocant = lastLocant instanceof SimpleLocant && !(lastLocant instanceof NonStdValenceLocant);
            if (isSimpleLocant) {
                firstSuffixwithoutLocant = rePositionLocant(tokenList, actIndex, struc, tmpRoot);
                if (firstSuffixwithoutLocant) {
                    tmpRoot = struc;
                }
            }
            nodeSet.setActual(tmpRoot);
            // After a repositioning for a new main group with no second root yet, the old root
            // becomes the second root and the actual node becomes the root.
            if ((isTheSecondMainStructure) && (firstSuffixwithoutLocant)
                    && nodeSet.getSecondRoot() == null) {
                nodeSet.setSecondRoot(nodeSet.getRoot());
                nodeSet.setRoot(nodeSet.getActual());
            }
        }
        return firstSuffixwithoutLocant;
    }


    /**
     * adds suffixes to structure
     */
    private boolean addSuffixes(boolean firstSuffixwithoutLocant, 
            NodeSet nodeSet) {
        
        // Consumes ending tokens right of the group, down to indexes[1]; the two flags travel
        // through addSuffix in a boolean array because both are read and updated there.
        boolean multiEndingBefore = true;
        int beginIndx = -1;     // remembers the index where the next ending begins caus multipliedSuffix
        Suffix suff = null;     // null if previous loop did not add suffix else set to new suffixes
        while (actIndex > indexes[1]) {
            Token token = tokenList.get(actIndex);
            // A bracket among the endings is remembered and added as a substituent once the next
            // ending has been handled.
            if (token instanceof BracketToken) {
                beginIndx = actIndex--;
            }
            //add hydro check
            else if (suff != null && token instanceof Hydro && actIndex < tokenList.size() - 1  ) {
                struc.addHydro((Hydro) token);
                removeFromControlList(actIndex);
                actIndex--;
            }
            else{
                boolean[] bools = {firstSuffixwithoutLocant, multiEndingBefore};
                suff = addSuffix(token, bools, nodeSet);
                firstSuffixwithoutLocant = bools[0];
                multiEndingBefore = bools[1];
                // if the last parsed object was multiplied ending with bracketedNumber
                if (beginIndx > -1) {
                    addBracketedSuffix(beginIndx, nodeSet);
                    beginIndx = -1;
                }
            }
        }
        return firstSuffixwithoutLocant;
    }
    
    private void addBracketedSuffix(int beginIndx,
                                    NodeSet nodeSet) {
        // A Number before the bracket is its multiplier; both tokens are then consumed, otherwise
        // only the bracket.
        Token prec = beginIndx > 0 ? tokenList.get(beginIndx - 1) : null;
        BracketToken bolt = (BracketToken) tokenList.get(beginIndx);
        
        if (prec instanceof  Number) {
            addSubstituent(((Number)prec).getData(), beginIndx - 1, bolt.getInside(), nodeSet);
            removeFromControlList(new int[]{beginIndx - 1, beginIndx});
        } else {
            addSubstituent(1, beginIndx, bolt.getInside(), nodeSet);
            removeFromControlList(beginIndx);
        }
    }
    
    private void addSubstituent(int number, int beginIndx,
            ArrayList<Token> tokenList, NodeSet nodeSet){
        // The bracket counts as space-separated when the token before it is a space, and a locant
        // list two tokens before it gives the locants.
        boolean spaceSeparated = beginIndx > 0 && this.tokenList.get(beginIndx - 1) instanceof Separator &&
                this.tokenList.get(beginIndx - 1).getType() == 3;
        LocantList locant = beginIndx > 2 && this.tokenList.get(beginIndx - 2) instanceof LocantList
                ? (LocantList) this.tokenList.get(beginIndx - 2) : null;
        if (locant != null) {
            removeFromControlList(beginIndx - 2);
        }
        // The contents are parsed through the static entry point, so ratio or revolution parsing
        // can apply.
        Structure sub = parseTokens(tokenList);
        sub.setSpaceSeparated(spaceSeparated);
        // if root string sy surrounded with brackets
        if (number == 1 && locant == null && isBracketedParent(struc, sub)) { 
            nodeSet.setRoot(sub);
            sub.addSubstituent(struc);
        } else {
            // Otherwise number clones are added, each taking the next locant off the list; with
            // 2,3 and number 2 the first clone gets 2 and the second 3, and the locant list is
            // left empty.
            for (int j = 0; j < number; j++) {
                Structure struc2 = sub.cloneStructure();
                struc.addSubstituent(struc2);
                if (locant != null && locant.size() > 0) {
                    struc2.setLocantInParent(locant.removeLocant(0));
                }
            }
        }
    }
    
    // a bracketed structure may become the parent of a root structure
    private boolean isBracketedParent( Structure struc,
                                       Structure sub) {
        // Only a parentless struc can be placed under the bracketed structure.
        if (struc.getParent() != null) {
            // only if root
            return false;
        }
        // A SimpleStructure with an empty name never becomes the parent.
        if (sub instanceof SimpleStructure && ((SimpleStructure) sub).getName().length() == 0) {
            return false;
        }
        return true;
    }
    
    private Suffix addSuffix(Token token,
                             boolean[] bool,
                             NodeSet nodeSet) {
        Suffix suffix = null;
        // An ending builds a Suffix that can span several tokens up to the group's end; those
        // tokens are consumed and the index moves past them.
        if (token instanceof EndingToken) {
            suffix = SuffixFactory.createSuffix(tokenList,
                              actIndex,
                              indexes[1]);
            removeFromControlList(new int []{ actIndex - suffix.tokenCount() + 1,
                                              actIndex });
            actIndex -= suffix.tokenCount();
            checkSuffix(suffix, actIndex, struc);
            struc.addSuffix(suffix);
            // The first ending with an empty value, on a non-root struc whose root has one
            // substituent, triggers the double-parent check.
            if (bool[1] && suffix.getValue().equals("") && !nodeSet.getRoot().equals(struc) 
                    && nodeSet.getRoot().substituentCount() == 1) {
                bool[0] = setDoubleParent(bool[0], nodeSet, false);
            }
            bool[1] = false;
        }
        else {
            // Tokens that are not endings are stepped over without being consumed.
            actIndex--;
        }
        // When a suffix spanned into the group's tokens, the group is found again and rebuilt,
        // keeping the suffixes, and it replaces struc either as root or as the actual node's last
        // substituent.
        if (actIndex < indexes[1]) {
            indexes = findMainGroup(actIndex, nodeSet.getRoot());
        List<Token> str = tokenList.subList(indexes[0], indexes[1] + 1);
        Structure newStruc = parser.getStructure(str, indexes[2]);
        newStruc.addSuffix(struc.getSuffixList());
        if (nodeSet.getRoot().equals(struc)) {
            nodeSet.setRoot(newStruc);
            nodeSet.setActual(newStruc);
        } else {
            nodeSet.getActual().removeSubstituent(nodeSet.getActual().substituentCount() - 1);
            nodeSet.getActual().addSubstituent(newStruc);
        }
        struc = newStruc;
        }
        return suffix;
    }

    private void checkSuffix(Suffix suffix, int actIndex, Structure struc) {
        // A space before a type -1 ending with no atoms is rejected; the message names the
        // ending's last token.
        if (actIndex > -1 && tokenList.get(actIndex) instanceof Separator
                && ((Separator)tokenList.get(actIndex)).getType() == 3
                && Util.atomCount(suffix.getValue()) == 0 
                    && suffix.getType() == -1) {
            String errorName = tokenList.get(actIndex + suffix.tokenCount()).toString();
            throw new NameImportException("Space can't stand before ending: " + errorName);
        }
        // The [HWE] marker is valid on a HantzschWidmanSystem, where its value is cleared;
        // elsewhere the name is given a trailing e, e.g. in becomes ine, and only an ine ending
        // that canHasIneEnding allows passes.
        if (suffix.getValue().equals("[HWE]")) {
            if (!(struc instanceof HantzschWidmanSystem)) {
                String name = suffix.getName() + (suffix.getName().endsWith("e") ? "" : "e");
                if (name.equals("ine") && canHasIneEnding(struc)) {
                    suffix.setValue("");
                    return;
                } 
                throw new NameImportException("Invalid ending found: " + name);
            } else {
                suffix.setValue("");
            }
        }
    }

    private boolean canHasIneEnding(Structure struc) {
        // Non-simple structures accept ine; a SimpleStructure does only when it is not a carbon
        // chain and has more than one atom.
        if (!(struc instanceof SimpleStructure)) {
            return true;
        }
        SimpleStructure simple = (SimpleStructure)struc;
        if (!Util.isCharbonChain(simple.getName()) 
                && Util.atomCount(simple.getValue()) > 1 ) {            
            return true;
        }
        return false;
    }
    
    private Structure changeActual( int depth,
                                    Structure actual,
                                    Structure struc) {
        return changeParentOfCarbonChains(depth, actual, struc);
    }
    
    // example: methoxymethanamine
    private Structure changeParentOfCarbonChains( int depth,
                                                  Structure actual,
                                                  Structure struc) {
        // Only at depth 0, with both nodes carbon-chain SimpleStructures and the actual node's
        // parent named with azan, does the attachment move up to that parent.
        if (depth == 0 && actual instanceof SimpleStructure &&
                struc instanceof SimpleStructure &&
                actual.getParent() != null && actual.getParent() instanceof SimpleStructure){
            String ending = ((SimpleStructure)actual.getParent()).getName();
            String outerAtoms = ((SimpleStructure)actual).getValue();
            String innerAtoms = ((SimpleStructure)struc).getValue();
            if (ending.indexOf("azan") > -1 && Util.isCharbonChain(outerAtoms) &&
                    Util.isCharbonChain(innerAtoms)) {
                actual = actual.getParent();
            }
        }

        return actual;
    }
    
    /**
     * checks if oldActualNode, real actual node and the substituent must be changed
     */
    private boolean changeActualNeeded(Structure oldActual,
            Structure actual, Structure substructure, 
            int multipliedStrucLength) {
        // A bracket root that already has a parent never takes the attachment.
        if( actual.isRoot() && actual.getParent() != null){
            return false;
        }
        // The previous actual node must differ, have an unlocated last substituent, and the
        // bracket must be unmultiplied with neither side space-separated.
        boolean actualChangeNeeded = !oldActual.equals(actual) && oldActual.substituentCount() > 0
                && oldActual.getSubstituent(oldActual.substituentCount() - 1).getLocantInParent() == null
                && multipliedStrucLength == 1 && !actual.isSpaceSeparated() && !substructure.isSpaceSeparated();
        if (!actualChangeNeeded) {
            return false;
        }

        // The new substructure must carry a locant, suffix locants or substituents, and the old
        // node must be a radical (yl name, radical suffix or space-separated) or the parent an oxy
        // or carbo...yl node.
        boolean add = substructure.getLocantInParent() != null || getSuffixLocantCount(substructure) != 0 || substructure.substituentCount() != 0;
        String name = oldActual.getName();
        boolean radical = (name != null && name.endsWith("yl"))
            || ParserUtil.getRadical(oldActual) > -1 // use radical value saved in suffixes
            || oldActual.isSpaceSeparated();
        
        boolean oxy = actual.getName() != null && ( "oxy".equals(actual.getName()) || 
                (actual.getName().startsWith("carbo") && actual.getName().endsWith("yl")));
        // add structure to parent
        add &= radical | oxy;

        // An Amine with no bracket up to the index, a hyphen before the last bracket, or an old
        // node named oxy forces the change.
        boolean specialStruc = oldActual instanceof Amine && this.getLastBracket( actIndex + 1) == 0;
        // the last ligand before bracket must be valued only
        int lastBracket = this.getLastBracket( actIndex + 1);
        specialStruc |= lastBracket > 0 && tokenList.get(lastBracket - 1) instanceof Separator &&
                    tokenList.get(lastBracket - 1).getType() == 2;
        specialStruc |= oldActual instanceof SimpleStructure &&
                ((SimpleStructure)oldActual).getName().equals("oxy");

        // Non-short-circuit operators; & binds tighter than |, so specialStruc alone makes the
        // result true.
        return actualChangeNeeded & add | specialStruc;
    }
    private int getLastBracket(int index) {
        // Returns the nearest bracket at or left of the index, and 0 when none is found, which is
        // the same value as a bracket at index 0.
        for (int i = index; i > -1; i--) {
            if (this.tokenList.get(i) instanceof BracketToken) {
                return i;
            }
        }
        return 0;
    }

    private int getSuffixLocantCount(Structure struc) {
        int count = 0;
        // With a connection point, the last suffix is left out of the count.
        int size = struc.hasConnectionPoint() ? struc.suffixCount() - 1 : struc.suffixCount();
        for (int i = 0; i < size; i++) {
            if (struc.getSuffix(i).getLocant() != null
                    && struc.getSuffix(i).getLocant().size() > 0) {
                count++;
            }
        }
        return count;
    }
    
    
    private void addStereoDataToParents() {
        // The default call does not move stereo locants of repositioned nodes.
        addStereoDataToParents(false);
    }
    
    boolean addStereoDataToParents(boolean addStereoToRePositionedNode) {
        boolean change = false;
        for (int i = 0; i < stereoData.size(); i++) {
            StereoInfo info = stereoData.get(i);
            Structure struc = info.getParentStruc();
            LocantList locs = info.getStereoData();
            boolean added = false;
            ArrayList<Structure> parents = new ArrayList<Structure>();
            // searching separated parens
            Structure tmp = struc;
            while (tmp != null) {
                parents.add(0, tmp);
                if (tmp.isSpaceSeparated()) {
                    break;
                }
                tmp = tmp.getParent();
            }
            // from the uppermost to the parentStruc
            while (added == false && !parents.isEmpty()) {
                Structure parent = parents.remove(0);
                if (canHasStereoData(parent, locs)) {
                    added = true;
                    parent.addStereoLocant(locs);
                    change = true;
                }
            }
            // When no ancestor fits, a fitting substituent of struc's parent is tried, or of struc
            // itself when it has no parent; failing that the parent takes the locants anyway, and
            // with no parent they are dropped.
            if (added == false) {
                Structure actual = struc.getParent() == null ? (struc) : struc.getParent();
                for (int j = 0; j < actual.substituentCount(); j++) {
                    if (canHasStereoData(actual.getSubstituent(j), locs)) {
                        actual.getSubstituent(j).addStereoLocant(locs);
                        added = true;
                        change = true;
                        break;
                    }
                }

                if (added == false  && struc.getParent() != null) {
                    struc.getParent().addStereoLocant(locs);
                    change = true;
                }
            }
        }
        // The list is emptied whether or not every entry was placed.
        stereoData.clear();
        if (addStereoToRePositionedNode) {
            // Each pair moves the stereo locants from the repositioned node to the old actual node
            // that received its yl suffix.
            while (rePositionedLocants != null && !rePositionedLocants.isEmpty()) {
                // add stereo data to RePositioned Structure and his parent
                Structure tmpParent = (Structure) rePositionedLocants.remove(0);
                LocantList tmpLocList = tmpParent.getStereoLocants();
                tmpParent.clearStereoLocants();
                ((Structure) rePositionedLocants.remove(0)).addStereoLocant(tmpLocList);
                change = true;
            }
        }
        return change;
    }
    
    private boolean canHasStereoData(Structure struc, LocantList locs) {
        if (struc == null) {
            return false;
        }
        // Hetero atoms and hetero chains never carry stereo locants.
        if (struc instanceof HeteroAtom || struc instanceof HeteroChain) {
            return false;
        }      
        if (struc instanceof SimpleStructure) {
            SimpleStructure simple = (SimpleStructure) struc;
            // An oxy-named SimpleStructure with fewer than three atoms is rejected.
            if (simple.getName().indexOf("oxy") > -1 && 
                    Util.atomCount(simple.getValue()) < 3) {
                return false;
            }
        }
        // Ring systems of these kinds accept any stereo locants without checking the atom count.
        if (struc instanceof VonBaeyerSystem) {
            return true;
        }
        // all polycyclyc are assumed to be correct
        if (struc instanceof PolyCyclicSpiroSystem) {
            return true;
        }
        if (struc instanceof BenzoFusedSystem) {
            return true;
        }
        // all fusedSystems are assumed to be correct
        if (struc instanceof FusedSystem) {
            return true;
        }
        for (int i = 0; i < locs.size(); i++) {
            Locant loc = locs.getLocant(i);   
            // Each locant must fit the atom count: 7 on a six-atom structure fails, and for 205
            // the integer quotient 2 must not exceed the count.
            if (loc.getValue() < 100 && struc.getAtomCount() < loc.getValue()) {
                return false;
            }
            if (struc.getAtomCount() < loc.getValue() / 100) {
                return false;
            }
        }
        return true;
    }

    /*
     * Moves the locant of the new actual node into a new yl suffix of the old actual node when needed.
     */
    private boolean rePositionLocant(ArrayList<Token> tokenList, int actIndex,
            Structure oldActual, Structure newActual) {
        
        if (!repositionNeeded(tokenList, actIndex, oldActual, newActual)) {
            return false;
        }
        // The locant of the new actual node moves into a new yl suffix on the old actual node,
        // with the locant count passed to SuffixFactory.
        LocantList locs = new LocantList();
        locs.tryAddLocant(newActual.getLocantInParent());
        int type = newActual.getLocantInParent().size();
        newActual.setLocantInParent((LocantList) null);
        
        //saves structures where locants should be changed
        // but Amine needs own numbering system
        if (newActual instanceof Amine) {
            ((Amine)newActual).setNumbering(locs);
        } else {
            if (rePositionedLocants == null) {
                rePositionedLocants = new ArrayList<Structure>();
            }
            rePositionedLocants.add(newActual);
            rePositionedLocants.add(oldActual);
        }
        oldActual.addSuffix(
                SuffixFactory.createSuffix("|", "yl", locs, type, 2));
        return true;
    }
    
    private boolean repositionNeeded(ArrayList<Token> tokenList,
            int actIndex, Structure oldActual, Structure newActual) {
        
        boolean firstmain = false;
        // Requires, after the index, a token not starting with yl, then a hyphen, a locant list
        // and another hyphen.
        if (actIndex < tokenList.size() - 4 && !tokenList.get(actIndex).getName().startsWith("yl")
            && isDash(tokenList.get(actIndex + 1))
            && tokenList.get(actIndex + 2) instanceof LocantList &&
            isDash(tokenList.get(actIndex + 3))) {
                firstmain = true;
            }
        if (!firstmain) {
            return false;
        }
            
        boolean firstSuffixWithoutLocant = newActual.hasLocant() &&
                newActual.hasLocant(newActual.getLocantInParent().getLocant(0));

        int firstSuffixIndex = firstSuffixWithoutLocant 
                ? newActual.getFirstSuffixWithoutLocant() : -1;

        Suffix firstSuffix = firstSuffixIndex > -1 ? newActual.getSuffix(firstSuffixIndex) : null;
        if(!canBeNumberedSuffixOf(newActual, firstSuffix)) {
            firstSuffix = null;
        }                                                   
        // No repositioning when the new node's locant is already taken by, or has no place on, the
        // old node, or when its first unlocated suffix could be numbered instead.
        boolean thirdmain = newActual.hasLocant() 
                            && (oldActual.hasConnectionPoint() && !oldActual.hasDefaultSuffixNumbering()
                                    || !oldActual.hasLocant(newActual.getLocantInParent().getLocant(0)))
                                || firstSuffix != null && !firstSuffix.hasLocant();
        if (thirdmain) {
            return false;
        }
        // Among SimpleStructures, only those with more than one atom or with value exactly C
        // qualify.
        return !(oldActual instanceof SimpleStructure) || Util.atomCount(((SimpleStructure) oldActual).getValue()) > 1 
                || ((SimpleStructure) oldActual).getValue().equals("C");
    }
    
    private boolean canBeNumberedSuffixOf (Structure oldActual,
            Suffix firstSuffix) {
        if (firstSuffix == null) {
            return false;
        }
        
        int type = firstSuffix.getType();
        
        // Type-0 suffixes always qualify; otherwise the suffix must not be type 4 or
        // space-separated, and an ol on a CC structure is excluded.
        return type == 0
                || (type != 4 && firstSuffix.isSpaceSeparated() == false 
                && !(firstSuffix.getName().equals("ol") && oldActual instanceof SimpleStructure
                && ((SimpleStructure)oldActual).getValue().equals("CC")));
    }

    private boolean isDash(Token token) {
        // A hyphen is a Separator of type 2.
        return token instanceof Separator && (((Separator) token).getType() == 2);
    }
    
    /*
     * Adds the hydro prefixes before the current index, with their multiplier
     * and locants, to the structure.
     */
    private void addHydrogens(Structure parent) {
        if (this.actIndex < 0) {
            return;
        }
        // Hydro prefixes of a hetero or cloned structure go onto its parent.
        if (Util.isHetero(parent) || Util.hasClone(parent)) {
            parent = parent.getParent();
        }
        int actIndex2 = this.actIndex;
        // trash separators before number or Hydro
        decSeparators();
        
        Token hydro = null;
        int multi = 1;  // multiplicity
        ArrayList<Hydro> hydros = new ArrayList<Hydro>();
        // Collects Hydro tokens leftward, keeping them in text order by inserting each at the
        // front.
        while (this.actIndex > -1 && tokenList.get(this.actIndex) instanceof Hydro) {
            hydro = (Hydro) tokenList.get(this.actIndex);
            parent.addHydro((Hydro) hydro);
            hydros.add(0, (Hydro) hydro);
            removeFromControlList(this.actIndex--);
            decSeparators();
        }
        
        // checks for multiple hydro (than locants of them)
        if (hydro != null && this.actIndex > -1 && 
                tokenList.get(this.actIndex) instanceof Number) {
            multi = ((Number)tokenList.get(this.actIndex)).getData();
            for (int i = 0; i < multi - 1; i++) {
                Hydro hyd = (Hydro)((Token) hydro).cloneToken();
                parent.addHydro(hyd);
                hydros.add(0, hyd);
            }
            removeFromControlList(this.actIndex--);
        }
        decSeparators();
        if (hydro != null && this.actIndex > -1 && 
                tokenList.get(this.actIndex) instanceof LocantList &&
                ((LocantList)tokenList.get(this.actIndex)).getLocant(0) instanceof SimpleLocant) {
            LocantList locs = (LocantList)tokenList.get(this.actIndex);
            for (int i = 0; i < multi; i++) {
                hydros.get(i).setLocant((SimpleLocant) locs.getLocant(i));
            }
            removeFromControlList(this.actIndex--);
        }
        // With no hydro found the index is restored, though hyphens skipped by decSeparators stay
        // consumed.
        if (hydro == null) {
            this.actIndex = actIndex2;
        }
    }
    
    /*
     * Collects the stereo locants before the current index.
     * Bond stereo data is added at once, the others are stored for later.
     */
    private void addStereoData(Structure struc, Structure parent,
            Structure stereoParent) {
        if (this.actIndex < 0) {
            return;
        }
        int actIndex2 = this.actIndex;
        // An aza stereo locant under an Amine goes to the Amine itself rather than the given
        // parent.
        boolean amineParent = parent.getParent() instanceof Amine;
        decSeparators();
        LocantList geometric = new LocantList();
        LocantList stereo = new LocantList();
        while (this.actIndex > -1 && tokenList.get(this.actIndex) instanceof LocantList &&
                ((LocantList)tokenList.get(this.actIndex)).getLocant(0) instanceof StereoNumber) {
            
            StereoNumber sterLoc = (StereoNumber)((LocantList)tokenList.get(this.actIndex)).getLocant(0);
            // parent is the aza ending
            if (amineParent && sterLoc.getLocant() instanceof AzaLocant) {
                parent = parent.getParent();
                amineParent = false;
            }
            // Bond stereo such as Z is placed at once; atom stereo such as 2S waits in stereoData
            // until the tree above exists.
            if (sterLoc.isBondStereo()) {   // e.g. (Z)
                geometric.tryAddLocant((LocantList) tokenList.get(this.actIndex));
            } else {                            // for example: 2S
                stereo.tryAddLocant((LocantList) tokenList.get(this.actIndex));
            }
            removeFromControlList(this.actIndex--);
            if (this.actIndex > 0 && tokenList.get(this.actIndex - 1) instanceof LocantList) {
                continue;
            }
            decSeparators();
        }

        // With nothing found the index is restored.
        if (geometric.size() == 0 && stereo.size() == 0) {
            this.actIndex = actIndex2;
        } else {
            if (geometric.size() != 0) {
                // Bond stereo goes to the parent when ParserUtil accepts it there and struc is not
                // space-separated.
                if (ParserUtil.canBeStereo(parent, geometric)
                        && !struc.isSpaceSeparated()) {
                    parent.addStereoLocant(geometric);
                } else {
                    struc.addStereoLocant(geometric);
                }
            }
            if (stereo.size() != 0) {
                stereoData.add(new StereoInfo(struc, stereo));
            }
        }
    }
    
    private void decSeparators() {
        // Only hyphens are consumed; spaces stop the loop.
        while (this.actIndex > -1 && tokenList.get(this.actIndex) instanceof Separator
                && tokenList.get(this.actIndex).getType() == 2) {
            removeFromControlList(this.actIndex--);
        }
    }
    
    private int peroxolLength(int index) {
        int length = 0;
        // Counts the peroxol token, one more for a thio, seleno or telluro before it, and three
        // more when a separator and two Atom tokens precede that; e.g. at index 5 with Atom, Atom,
        // separator, thio before it, the result is 5.
        if ( index < tokenList.size() && tokenList.get(index).getName().equals("peroxol")) {
            length++;
            Token prevType = index - length > 0 ? tokenList.get(index - length) : null;
            if(index > 0 && prevType != null &&
                    (prevType.getName().equals("thio") || prevType.getName().equals("seleno") ||
                        prevType.getName().equals("telluro"))){
                length++;
            }
            Token twoBefore = index - 2 > 0 ? tokenList.get(index - 2) : null;
            Token threeBefore = index - 3 > 0 ? tokenList.get(index - 3) : null;
            Token fourBefore = index - 4 > 0 ? tokenList.get(index - 4) : null;
            if((length == 2 && index > 3 && twoBefore instanceof Separator &&
                        threeBefore instanceof Atom && fourBefore instanceof Atom)){
                length += 3;
            }
        }
        return length;
    }

    private boolean isAmidoParent(int index) {
        // is *amido* with hyphen and locant e.g.: 3-amido
        if (index  < 2) {
            return false;
        }
        if (tokenList.get(index - 1) instanceof Separator &&
                tokenList.get(index - 2) instanceof LocantList) {
            Token current = tokenList.get(index);
            Token prev = tokenList.get(index - 1);
            if (current.getName().equals("amido") && prev.getType() == 2) {
                return true;
            }
            return false;
        }
        
        return false;
    }
    
    private int isMultipliedStruc(int index) {
        Token prev = index > 0 ? tokenList.get(index - 1) : null;
        Token next = index < tokenList.size() - 1 ? tokenList.get(index + 1) : null;

        // Returns -1 when the number does not start a multiplied structure, 0 when a bracket
        // follows it and 1 when a separator follows it.
        boolean test0 = tokenList.get(index) instanceof  Number && !(prev instanceof SpecialGroup);
        boolean test1 = next instanceof BracketToken
                && ((BracketToken) next).getInside().get(0) instanceof EndingToken;
        boolean test2 = prev == null ||
                (prev instanceof  Separator && prev.getType() != 3) || prev instanceof BracketToken;
        // A locant list two tokens before whose getMaxParentIndex is 0 excludes the number.
        boolean multipliedStruc = index > 1 && tokenList.get(index - 2) instanceof LocantList &&
                ((LocantList) tokenList.get(index - 2)).getMaxParentIndex() == 0;
        if (!( test0 && (!test1 && test2 && !multipliedStruc))) {
            return -1;
        }
        
        boolean bracketedNumber = tokenList.get(index + 1) instanceof BracketToken;
        if (test0 && bracketedNumber) {
            return 0;
        }
        
        boolean all = test0 && index < tokenList.size() + 1 && tokenList.get(index + 1) instanceof Separator;

        if (all) {
            return 1;
        } else {
            return -1;
        }
    }
    
    private int[] findAcidAsMainGroup(int index) {
        Token token = tokenList.get(index);
        int secondIndex = -1;
        int length = AcidGenerator.structureLength(tokenList, index);
        // An exact carbonic acid name gives type 12, any other acid 13; the group spans
        // AcidGenerator's length ending at the acid token.
        int type = token.getName().equals("carbonic acid") ?
                            12
                              : 13;
        return new int [] { index - length + 1, index, type };
    }
    
    // replaces a multiplier number by a carbon chain token
    void changeNumberToCarbonChain(int index) {
        if (tokenList.size() <= index || !(tokenList.get(index) instanceof Number)) {
            return;
        }
        // A number followed by a poly ring system ending stays a number.
        if (tokenList.size() > index + 1 && 
                SuffixFactory.isPolyRingSystemEnding(tokenList.get(index + 1))) {
            return;
        }
        Number number = (Number) tokenList.get(index);
        String atoms = "";
        // A multiplier of 4 becomes a StructureToken with value CCCC and the number's name, placed
        // at the same index in both lists.
        for (int i = 0; i < number.getData().intValue(); i++) {
            atoms += "C";
        }
        StructureToken newStruc = new StructureToken(number.getName(), atoms);
        tokenList.remove(index);
        tokenList.add(index, newStruc);
        
        // for controlling purposes
        controlList.add(controlList.indexOf(number), newStruc);
        controlList.remove(number);
    }
    
    private boolean isParentHydride(
            Token token,
            int index,
            ArrayList<Token> basicSaltEndings) {
        // tert and salt endings are never parents; structure tokens always are; numbers are
        // checked further, and anything left may still qualify through canBeParentHydride.
        if (token.getName().equals("tert") || isSaltEnding(token, index)) {
            return false;
        } else if (token instanceof StructureToken) {
            return true;
        } else if (token instanceof Number) {
            if (isParentHydrideNumber((Number)token, index)) {
                return true;
            }
            else if (SuffixFactory.isPolyRingSystemEnding(index < tokenList.size() - 1
                                            ?tokenList.get(index + 1) : null)) {
                return true;
            }else{
                // A number two tokens after sec or tert is also a parent.
                Token prev = index > 1 ? tokenList.get(index - 2) : null;
                if (prev != null && (prev.getName().equals("sec") || prev.getName().equals("tert"))) {
                    return true;
                }
            }
        }
        return canBeParentHydride(index, basicSaltEndings);
    }

    private boolean isSaltEnding(Token token, int index) {
        Token next = index < tokenList.size() - 1 ? tokenList.get(index + 1) : null;
        // The next token must be a [SALT] ending, the previous one neither an ending nor an
        // o-prefix other than hydro, and the pair hydrogen plus separator must not precede.
        boolean test = next != null && next instanceof EndingToken
                && next.getValue().equals("[SALT]");
        if (!test) {
            return false;
        }
        
        Token prev = index > 0 ? tokenList.get(index - 1) : null;
        test = prev == null || !(prev instanceof EndingToken
                || prev.getName().endsWith("o") &&
                            !prev.getName().equals("hydro"));
        if (!test) {
            return false;
        }
        Token prev2 = index > 1 ? tokenList.get(index - 2) : null;
        return prev2 == null || !(prev instanceof Separator) || !prev2.getName().equals("hydrogen");
    }

    private boolean isParentHydrideNumber(Number number, int index) {
	Token next = index < tokenList.size() - 1
			? tokenList.get(index + 1) : null;
	// Type-2 numbers are always parents; type-0 ones only before a separator and locant list or
	// before a number and an ending.
	if (number.getType() == 2 ) {
		return true;
	}
	if (number.getType() == 0) {
		Token after = index < tokenList.size() - 2
				? tokenList.get(index + 2) : null;
		return next instanceof Separator && after instanceof LocantList
				|| next instanceof Number && after instanceof EndingToken;
	}
	else if (number.getData().intValue() < 5) {
	    return false;
    }
    Token prev = index > 0 ? tokenList.get(index - 1) : null;
	boolean test1 = prev == null || prev instanceof EndingToken && prev.getType() == 5
				|| prev instanceof Separator && prev.getType() == 3;
	boolean test2 = !(next instanceof Separator || next instanceof BracketToken || next instanceof StructureToken);
	return test1 && test2;
    }
    
    private boolean canBeParentHydride(
            int index,
            ArrayList<Token> saltEndings) {
        Token zeroethTokent = tokenList.get(index);
        boolean test = zeroethTokent instanceof EndingToken
                            && ParserUtil.suffixCanBeParent(zeroethTokent.getName());
        // An ending ParserUtil accepts as a parent qualifies at the start or after a bracket when
        // its value has atoms; otherwise it is saved as a basic salt ending for findMainGroup's
        // fallback.
        if(test &&
                (index == 0 || tokenList.get(index - 1) instanceof BracketToken)
                && Util.atomCount(tokenList.get(index).getValue()) > 0) {
            return true;
        }
        // A [SALT] ending qualifies in a two-token list or two tokens after a bracket.
        if (zeroethTokent instanceof EndingToken && zeroethTokent.getValue().equals("[SALT]") &&
            (tokenList.size() == 2 || index > 1 && tokenList.get(index - 2) instanceof BracketToken)) {
            return true;
        }
        
        if (zeroethTokent instanceof EndingToken &&
                zeroethTokent.getName().endsWith("ide") &&
                (index == 0 || tokenList.get(index - 1) instanceof BracketToken)
                && !(tokenList.get(index - 2) instanceof Number)
                && !(tokenList.get(index - 2) instanceof LocantList)) {
            return true;
        }
        if (test) {
            saltEndings.add(0, (EndingToken) zeroethTokent);
        }
        return false;
    }

	private int[] findMainStructure(int index, Structure structure) {
		// The hetero chain check may move the start left first; the first matching case below then
		// sets the triple.
		int[] indexes = findHeteroChains(tokenList, index);
		index = indexes[0];
		Token token = tokenList.get(index);
		Token next = index < tokenList.size() - 1
				? tokenList.get(index + 1) : null;
		Token prev = index > 0
				? tokenList.get(index - 1) : null;
		Token prev2 = index > 1 ? tokenList.get(index - 2) : null;
		int bridge;

		// A [MOLECULAR] token followed by a space joins the group.
		if (prev instanceof Separator && prev.getType() == 3 && prev2 != null
				&& prev2.getValue().equals("[MOLECULAR]")) {
			indexes = new int[]{ index - 2, index, 20 };
		} else if (token.getValue().equals("[ANNULENE]")) {
			// An annulene takes the two tokens before it, plus a preceding benzo.
			indexes = new int[]{ index - 2, index, 19 };
			if (tokenList.get(indexes[0] - 1).getName().equals("benzo")) {
				indexes[0]--;
			}
		} else if (prev instanceof StructureToken && prev.getValue().equals("[EPI]")) {
			indexes = new int[]{ index - 1, index, 26 };
		} else if ((bridge = isBridge(index)) > 0) {
			indexes = new int[]{ index, bridge, 26 };
		} else if (token instanceof Number && next != null
				&& SuffixFactory.isPolyRingSystemEnding(next)) {
			indexes = new int[]{ index, index + 1, 16 };
		} else if (token instanceof EndingToken && token.getValue().equalsIgnoreCase("[SALT]")) {
			indexes = new int[]{ index - 1, index - 1, 0 };
		} // azan and oxymethane hetero chain
		else if (index > 1 && tokenList.get(index - 1) instanceof LocantList
				&& tokenList.get(index - 1).getType() == 0
				&& tokenList.get(index - 2) instanceof SpecialGroup) {
			indexes[0] -= 2;
			SpecialGroup group = (SpecialGroup) tokenList.get(index - 2);
			if (group.getType() == 1) {
				indexes[2] = 1;
				indexes[0]--;
			} else if (group.getType() == 0) {
				indexes[2] = 2;
				if (index > 2 && tokenList.get(index - 3)
						instanceof Number && tokenList.get(index - 3).getType()
						!= 2) {
					indexes[0]--;
				}
			}
			if (index > 2 && tokenList.get(index - 1)
					.getClass() == Number.class) {
				indexes[0]--;
			}
		} else if (index > 0 && tokenList.get(index - 1).getClass() == SpecialGroup.class) {
			indexes[2] = 1;
			indexes[0]--;
			// ine
			next = tokenList.size() > index + 1 ? tokenList.get(index + 1) : null;
			if (next != null && next.getName().equals("ine")) {
				indexes[1]++;
			}
		} else if (index > 0 && tokenList.get(index).getName().equals("carbonate")
				&& tokenList.get(index - 1) instanceof Number) {
			indexes[0] = index - 1;
			indexes[2] = 18;
		} else if (index > 0 && token.getName().equals("oxy")
				&& Util.isCharbonChain(prev.getValue())
				&& !(prev2 instanceof SpecialGroup)) {
			indexes[0]--;
			indexes[2] = 6;
		} else if (tokenList.get(index).getName().endsWith("ate")) {
            indexes[2] = 10;
        } else if (index > 0 && tokenList.get(index)
				.getName().equalsIgnoreCase("sulfinyl")) {
			indexes = findSulfinylGroup(index);
		} else if (isMultipliedStructure(index)) {
            indexes = new int[] {index - 3, index, 17 };
        } else if (isMultiMethylene(index)) {
            indexes = new int[] {index - 1, index + 1, 28 };
        } else if (index > -1 && tokenList.get(index) instanceof StructureToken
                && indexes[2] != 5) {
			indexes = findFusedStructures(index);
		}

		// A tert or sec with a separator before the group joins it; sec also takes a following yl.
		if (indexes[0] > 1 && tokenList.get(indexes[0] - 1) instanceof Separator &&
				tokenList.get(indexes[0] - 2).getName().equals("tert")) {
			indexes[0] -= 2;
		}
		else if (indexes[0] > 1 && tokenList.get(indexes[0] - 1) instanceof Separator && tokenList.get(
				indexes[0] - 2).getName().equals("sec")) {
			indexes[0] -= 2;
			if (indexes[1] < tokenList.size() - 1 && tokenList.get(indexes[1] + 1).getName().equals("yl")) {
				indexes[1]++;
			}
		}

		// May rewrite tokens for phenyl groups and adjust the triple.
		checkBiphenylGroup(indexes);
		return indexes;
	}

    /*
     * Checks for a multiplier before meth followed by an ylen ending.
     */
    private boolean isMultiMethylene(int index) {
        if (!tokenList.get(index).getName().equals("meth")) {
            return false;
        }
        // Matches a number, then meth, then a token starting with ylen.
        if (index < tokenList.size() - 1 && tokenList.get(index + 1).getName().startsWith("ylen")) {
            return index > 0 && tokenList.get(index - 1) instanceof Number;
        }
        return false;
    }

 private void checkBiphenylGroup(int[] indexes) {

     // Three or more phenyl groups followed by a separator and locants become one phene ending;
     // the start moves to the multiplier.
     if (isPolyPheneGroup(indexes)) {
            EndingToken shortPoly = new EndingToken("phene", "[POLY_PHENE]");
          
            removeFromControlList(indexes[0]);
            this.tokenList.remove(indexes[0]);
            this.tokenList.add(indexes[0], shortPoly); 
            
            indexes[0]--;
            indexes[2] = 16;
            return;
        } else if (!isBiphenylGroup(indexes)) {
            return;
        }
        
        final StructureToken biphenyl = new StructureToken("biphenyl", "c1ccc(cc1)c1ccccc1 "
                                            + "|$4;3;2;1;6;5;1';2';3';4';5';6'$|");
        // The multiplier, phen and yl are removed and replaced by one biphenyl StructureToken, so
        // both indexes move down by one.
        removeFromControlList(new int[] {indexes[0] - 1, indexes[0] + 1});
        this.tokenList.remove(indexes[0] - 1);
        this.tokenList.remove(indexes[0] - 1);
        this.tokenList.remove(indexes[0] - 1);
        this.tokenList.add(indexes[0] - 1, biphenyl);
        indexes[0]--;
        indexes[1]--;
    }

    /*
     * phenyl multiplied at least three times, followed by locants
     */
    private boolean isPolyPheneGroup(int[] indexes) {
        
        if (!isPhenyl(indexes)) {
            return false;
        } else if (tokenList.get(indexes[0] - 1) instanceof Number &&
                ((Number)tokenList.get(indexes[0] - 1)).getData().intValue() >= 3) {
            
            if (indexes[0] < tokenList.size() - 2 &&
                    tokenList.get(indexes[0] + 1) instanceof Separator &&
                    tokenList.get(indexes[0] + 2) instanceof LocantList) {
                return true;
            }
        }
        
        return false;
    }
    
    private boolean isBiphenylGroup(int[] indexes) {
        if (!isPhenyl(indexes)) {
            return false;
        } else if (tokenList.get(indexes[0] - 1)
                instanceof Number && tokenList.get(indexes[0] - 1).getValue().equals("2")) {
            
            // Only a multiplier of 2 followed by yl counts.
            if ( !(tokenList.get(indexes[0] + 1).getName().equals("yl"))) {
                return false;
            }
            int index = indexes[0] + 2;

            if (index < tokenList.size() && tokenList.get(index) instanceof Separator) {
                index++;
            }
            boolean separated = indexes[0] > 2 && tokenList.get(indexes[0] - 2) instanceof Separator &&
                    tokenList.get(indexes[0] - 3) instanceof LocantList;
            LocantList locs = separated ? (LocantList) tokenList.get(indexes[0] - 3) : null;
            boolean emptyStruc = struc != null && struc.getParent() != null;
            if (!emptyStruc) {
                // Without a parented struc, one non-stereo locant before the multiplier is enough.
                if (!(locs == null || locs.size() != 1 || locs.getLocant(0) instanceof StereoNumber)) {
                    return true;
                }
            }
            
            // Biphenyl-4-ol 
            boolean ending = index < tokenList.size() && tokenList.get(index)
                    instanceof EndingToken &&  tokenList.get(index).getType() == 2
                    && !tokenList.get(index).getValue().startsWith("&");
            boolean prevSep = indexes[0] > 1 &&
                    tokenList.get(indexes[0] - 2) instanceof Separator;
            // An atom-bearing type-2 ending at the start of the name or after a separator keeps
            // the phenyls apart.
            if (ending &&
                    (indexes[0] == 1 || prevSep)) {
                return false;
            }

            boolean betterEnding = indexes[0] < tokenList.size() - 2 &&
                    tokenList.get(indexes[0] + 2) instanceof EndingToken &&
                    (tokenList.get(indexes[0] + 2).getType() == 5
                            || tokenList.get(indexes[0] + 2).getName().startsWith("ylen"));
            emptyStruc = struc == null && (!separated || locs.getMaxParentIndex() == 0);
            return betterEnding || emptyStruc;
        }
        return false;
    }

    /*
     * Can handle phenyl, benzyl,
     */
    private boolean isPhenyl(int[] indexes) {
        // A single type-0 token named phen or benz, not at index 0, so there is room for a
        // multiplier.
        return indexes[0] > 0 && indexes[0] < tokenList.size() && indexes[2] == 0
            && indexes[0] == indexes[1] && (tokenList.get(indexes[0]).getName().equals("phen")
               || tokenList.get(indexes[0]).getName().equals("benz"));
    }

    private int isBridge(int index) {
        // Scans right for an [EPI] ending, giving up at the first other structure or ending token.
        for (int i = index + 1; i < tokenList.size(); i++) {
            Token token = tokenList.get(i);
            if (token instanceof EndingToken && token.getValue().endsWith("[EPI]")) {
                return i;
            } else if (token instanceof StructureToken || token instanceof EndingToken) {
                return -1;
            }
        }
        return -1;
    }
    
    private boolean isMultipliedStructure(int index) {
        // Matches locant list, hyphen, number, structure.
        if (tokenList.get(index) instanceof StructureToken
                && index > 2 && ((Token) tokenList.get(index - 1)) instanceof Number
                && tokenList.get(index - 2) instanceof Separator &&
                tokenList.get(index - 3) instanceof LocantList) {
            Number number = (Number)tokenList.get(index - 1);
            Separator separator = (Separator)tokenList.get(index - 2);
            LocantList locs = (LocantList)tokenList.get(index - 3);
            
            if (separator.getType() != 2) {
                return false;
            }
            
            // A multiplier of 2 needs the structure to be the last token and two type-2 locants
            // with parent indexes 0 and 1; others need a type-3 list with one locant fewer than
            // the multiplier, e.g. 3 needs two.
            if (number.getData().intValue() == 2) {
                if (this.tokenList.size() - index > 1) {
                    return false;
                }
                
                if (locs.getType() != 2 ||
                        locs.size() != 2) {
                    return false;
                }
                for (int i = 0; i < locs.size(); i++) {
                    if (locs.getLocant(i).getParent() != i) {
                        return false;
                    }
                }
            } else if(locs.getType() != 3 ||
                    locs.size() != number.getData().intValue() - 1) {
                return false;
            }
            
            return true;
        }
        
        return false;
    }

    private int[] findSulfinylGroup(int index) {
        int[] indexes = new int[]{index, index, 0};
        // A carbon chain before sulfinyl joins the group, and so does a carbon chain with an
        // empty-valued ending before it.
        if (index > 0 && (tokenList.get(index - 1)) instanceof StructureToken) {
            if (Util.isCharbonChain(((StructureToken)
					tokenList.get(index - 1)).getValue())) {
                indexes[0]--;
                indexes[2] = 14;
            }
        } // case of oxirenylsulfinyl
        else if (index > 1 && tokenList.get(index - 1)
                instanceof EndingToken && tokenList.get(index - 2) instanceof StructureToken) {
            EndingToken ending = (EndingToken)tokenList.get(index - 1);
            StructureToken cChain = (StructureToken)tokenList.get(index - 2);
            if (ending.getValue().equals("") &&
                    Util.isCharbonChain(cChain.getValue())) {
                indexes[0] -= 2;
                indexes[2] = 14;
            }
        }
        return indexes;
    }

    private int[] findFusedStructures(int index) {
        int[] indexes = { index, index, 0 };
        StructureToken structureToken = ((StructureToken)tokenList.get(index));
        int previousIndex = 0;
        // An amin or oxim structure takes a preceding number into the group, unless its name ends
        // with o.
        if ((ParserUtil.isStructureNamedAs(tokenList, index, "amin")
                || ParserUtil.isStructureNamedAs(tokenList, index, "oxim"))
                    && index > 0 && !structureToken.getName().endsWith("o")
                        && tokenList.get(index - 1) instanceof  Number) {
            indexes[0]--;
        }

        // The first matching ring case sets the start and type; fused-system locants can then
        // override them.
        previousIndex = isAtomNumberedStructure(tokenList, indexes);
        if (previousIndex > -1) {
            indexes[0] = previousIndex;
            indexes[2] = 0;
        } else if (IUPACParser.isAnthrene(structureToken.getName()) && index > 0) {
            Token ligToken = tokenList.get(index - 1);
            if (ligToken instanceof StructureToken
                    && Util.heteroAtom(ligToken.getValue())) {
                indexes[2] = 7;
                indexes[0] = index - 1;
            }
        } else if ((previousIndex = ParserUtil.isPhenoIneComponent(tokenList, index)) > 0) {
            indexes[2] = 8;
            indexes[0] = index - previousIndex;
            indexes[1] = Math.min(index + 1, tokenList.size() - 1);
        } else if ((previousIndex = ParserUtil.isBenzoFusedComponent(tokenList, index)) > 0) {
            indexes[2] = 9;
            indexes[0] = index - previousIndex;
            if (index < tokenList.size() - 1 && !(tokenList.get(index + 1) instanceof Separator)) {
                indexes[1] = index + 1;
            }
        } else if ((previousIndex = ParserUtil.isHantzschWidmanSystem(tokenList, index)) > -1) {
            indexes[0] = index - previousIndex;
            indexes[2] = 11;
            indexes[1] = index + 1;
        } 
        int locantIndex = -1;
        // Fused locants move the start to just after the nearest hyphen or brace, unless the group
        // ends at a hetero-atom structure token.
        if ((locantIndex = ParserUtil.getFusedLocantIndex(tokenList, index)) > -1 &&
                    (!(tokenList.get(indexes[1]) instanceof StructureToken) || 
                        !Util.heteroAtom(tokenList.get(indexes[1]).getValue()))) {
            indexes[0] = ParserUtil.getDashOrBracerIndex(tokenList, locantIndex) + 1;
            indexes[2] = 23;
        }

        return indexes;
    }

    private int isAtomNumberedStructure(ArrayList<Token> tokenList, int[] indexes) {
        Token prev = null;
        int number, prevIndex;
        // The numbering sits right before the structure or one token earlier past a separator.
        number = indexes[0] > 1 && (tokenList.get(indexes[0] - 1))
                        instanceof Separator ? indexes[0] - 2 : indexes[0] - 1;
        boolean test = number > -1 && Util.isNumbering((prev = tokenList.get(number)))
                          && Util.getNumbering(prev).getLocant(0) instanceof SimpleLocant;
        if (!test) {
            return -1;   
        }
        LocantList locants = test ? Util.getNumbering(prev) : new LocantList();
        // One locant followed by yl is rejected, except for tol.
        if (!tokenList.get(indexes[0]).getName().equals("tol") && locants.size() == 1
                            && indexes[1] < tokenList.size() - 1
            && tokenList.get(indexes[1] + 1).getName().equals("yl")) {
            return -1;
        }
        boolean isHeteroAtomStruc = ParserUtil.isRingSystemWithHeteroAtom(tokenList, indexes[0]);
        boolean doubleBond = ParserUtil.isRingSystemWithdoubleBond(tokenList, indexes[0]);
        boolean isRingSystemWithSubs = ParserUtil.isRingSystemWithSubstituent(tokenList, indexes[0]);
        boolean isRgroup = isSystemWithRgroup(tokenList, indexes[0], locants.getLocant(0));

        if (isHeteroAtomStruc || doubleBond || isRingSystemWithSubs || isRgroup) {
            return number;
        }
        return -1;
    }

    /*
     * Checks whether the structure token contains an R-group with the given locant.
     */
    private boolean isSystemWithRgroup(
            ArrayList<Token> tokenList,
            int structureindex, Locant locant) {
        // Only checked when no structure is being built yet or when it is an Amine.
        if (struc != null && !(struc instanceof Amine)) {
            return false;
        }
        if(structureindex < 0 
                || !(tokenList.get(structureindex) instanceof StructureToken)
                || !(locant instanceof SimpleLocant)){
            return false;
        }
        StructureToken token = (StructureToken)tokenList.get(structureindex);
        if(token.getValue().indexOf("RGroup") < 0){
            return false;
        }

        // A temporary structure is built from the token only to test whether the locant exists on
        // it.
        SimpleStructure sStruc = new SimpleStructure(token.getValue(), token.getName());
        
        return sStruc.hasLocant(locant);
    }
    
    private int[] findHeteroChains(ArrayList<Token> tokenList, int index) {
        int[] m = new int[]{index, index, 0};
        Token prev = index > 0 ? tokenList.get(index - 1) : null;
        Token current = tokenList.get(index);
        Token next = index < tokenList.size() - 1 
                        ? tokenList.get(index + 1) : null;
        
        int i = index + 1;
        // Skips hyphens and locant lists to the right to find the next meaningful token.
        while (i < tokenList.size() && (next.getValue().equals("-")
                    || next instanceof LocantList)) {
            next = tokenList.get(i++);
        }
        if (ParserUtil.isHeteroChainAtom(current) && (ParserUtil.isHeteroEnding(next)
                || ParserUtil.endingFits("ane", current.getName())
                        || ParserUtil.endingFits("ene", current.getName())
                        || index >= tokenList.size() - 1) ) {
            // Two adjacent hetero chain atoms form one group.
            if (ParserUtil.isHeteroChainAtom(prev)) {
                index--;
                current = tokenList.get(index);
            }
            prev = index > 0 ? tokenList.get(index - 1) : null;
            if (prev instanceof Number && ParserUtil.isHeteroChainAtom(current)
                        && (!ParserUtil.isVIAAtom(current.getValue())
                        || ParserUtil.endingFits("ane", current.getName())
                        || ParserUtil.endingFits("ene", current.getName()))) {
                // A number before the chain joins it, unless a structure already exists and a
                // hyphen with several locants precedes.
                prev = --index > 1 ? tokenList.get(index - 1) : null;
                Token prev2 = index > 1 ? tokenList.get(index - 2) : null;
                if (struc != null && prev instanceof Separator &&
                        prev.getType() == 2 
                            && prev2 instanceof LocantList &&
                                ((LocantList)prev2).size() > 1) {
                    return m;
                }
				m[0] = index;
				m[2] = 5;
			}
		}
		return m;
    }
    
    /*
     * array[2] is -1 when no special group can be parsed
     */
    private static int[] findSpecialGroups(
            ArrayList<Token> tokenList,
            int index,
            ArrayList<Token> basicSaltEndings) {
        // array[1] becomes the bracket that closes the special group; without one the type is -1.
        int[] array = new int[3];
        array[0] = index;
        // Four layouts are accepted for type 0: a number before the group, locants one or two
        // separators away with a number after it, or the group alone.
        if (((SpecialGroup) tokenList.get(index)).getType() == 0) {
            if (index > 0 && 
                    tokenList.get(index - 1).getType() != 2 &&
                    tokenList.get(index - 1) instanceof Number &&
                    tokenList.get(index + 1) instanceof Separator) {
                array[0]--;
                array[2] = 3;
            }
            else if (index > 1 && tokenList.get(index - 1) instanceof Separator &&
                    tokenList.get(index - 2) instanceof LocantList && tokenList.get(index + 1)
                        instanceof Number && tokenList.get(index + 1).getType() != 2) {
                array[0] -= 2;
                array[2] = 4;
                index ++;
            } else if (index > 2 && tokenList.get(index - 2) instanceof Separator &&
                    tokenList.get(index - 3) instanceof LocantList && tokenList.get(index + 1)
                        instanceof Number && tokenList.get(index  + 1).getType() != 2) {
                array[0] -= 3;
                array[2] = 4;
                index ++;
            } else {
                array[2] = 3;
            }
            if (tokenList.get(index + 1) instanceof Separator
                    && tokenList.get(index + 1).getType() == 2) {
                index ++;
            }
            if (!(tokenList.get(index + 1) instanceof BracketToken)) {
                array[2] = -1;
            } else {
                array[1] = index + 1;
            }
        } else {
            array[2] = -1;
        }
        
        return array;
    }
    
    @Override
    public String toString(){
        // Shows the token list in its current state, after any in-place edits.
        return tokenList.toString();
    }
    
    /**
     * For local variables. 
     * Contains the root(s) part of the node tree which can be changed
     * 
     */
    class NodeSet {
        // where all the Structure substituents are 
        Structure root;
        // where junior root substituents are found
        Structure secondRoot;  
        // actual structure to add new structure as substituent
        Structure actual;

        Structure getRoot() {
            return root;
        }
        void setRoot(Structure root) {
            this.root = root;
        }
        Structure getSecondRoot() {
            return secondRoot;
        }
        void setSecondRoot(Structure secondRoot) {
            this.secondRoot = secondRoot;
        }
        Structure getActual() {
            return actual;
        }
        void setActual(Structure actual) {
            this.actual = actual;
        }
        
    @Override
    public String toString(){
        // Lists actual, root and second root, in that order.
        return "" + actual + " " + root + " " + secondRoot;
    }
        
    }
    
    /**
     * Pairs the structure that was being parsed with atom stereo locants found before it, for
     * later placement.
     */
    class StereoInfo {

        Structure parentStruc;
        LocantList stereoData;

        StereoInfo(Structure parentStruc, LocantList stereoData) {
            this.parentStruc = parentStruc;
            this.stereoData = stereoData;
        }

        Structure getParentStruc() {
            return parentStruc;
        }

        LocantList getStereoData() {
            return stereoData;
        }
    }
}
