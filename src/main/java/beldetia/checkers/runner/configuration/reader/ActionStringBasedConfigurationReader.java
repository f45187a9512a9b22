/*
 * Builds a checker list and default-fixer overrides from a compact action string. The string is
 * split on ".." into entries, each a checker keyword optionally followed by ":key=value"
 * parameters and by "->" and a fixer keyword. Keywords are matched case-insensitively against two
 * static tables of class names, which StructureCheckerFactory and StructureFixerFactory turn into
 * instances. The constructor presets two overrides, and getCheckerList adds more as a side effect,
 * so getErrorTypeDefaultFixerMap reflects an entry's fixer only after getCheckerList has run.
 */
package beldetia.checkers.runner.configuration.reader;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.StructureCheckerFactory;
import beldetia.fixers.StructureFixer;
import beldetia.fixers.StructureFixerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Example:
 *
 * atommap->removeatommap ..
 */
public class ActionStringBasedConfigurationReader implements ConfigurationReader {
    /**
     * Lowercase keyword to the checker class name handed to StructureCheckerFactory; several
     * keywords may name the same class.
     */
    private static Map<String, String> actionStringCheckerNameMap;
    /**
     * Lowercase keyword to the fixer class name handed to StructureFixerFactory.
     */
    private static Map<String, String> actionStringFixerNameMap;

    private final String configString;

    /**
     * Mutable: getCheckerList adds entries, and the getter returns this same map.
     */
    private final Map<StructureCheckerErrorType, StructureFixer> errorTypeDefaultFixerMap;
    private final StructureFixerFactory fixerFactory;

    static {
        // Keys are lowercase because every lookup lowercases the keyword first.
        actionStringCheckerNameMap = new HashMap<String, String>();
        actionStringCheckerNameMap.put("abbrevgroup", "AbbreviatedGroupChecker");
        actionStringCheckerNameMap.put("alias", "AliasChecker");
        actionStringCheckerNameMap.put("aromaticity", "AromaticityErrorChecker");
        actionStringCheckerNameMap.put("atommap", "AtomMapChecker");
        actionStringCheckerNameMap.put("atomvalue", "AtomValueChecker");
        actionStringCheckerNameMap.put("attacheddata", "AttachedDataChecker");
        actionStringCheckerNameMap.put("bondangle", "BondAngleChecker");
        actionStringCheckerNameMap.put("bondlength", "BondLengthChecker");
        actionStringCheckerNameMap.put("chiralflag", "ChiralFlagErrorChecker");
        actionStringCheckerNameMap.put("crosseddoublebond", "CrossedDoubleBondChecker");
        actionStringCheckerNameMap.put("covalentcounterion", "CovalentCounterIonChecker");
        actionStringCheckerNameMap.put("coordsystem", "CoordinationSystemErrorChecker");
        actionStringCheckerNameMap.put("doublebondstereo", "RingStrainErrorChecker");
        actionStringCheckerNameMap.put("empty", "EmptyStructureChecker");
        actionStringCheckerNameMap.put("explicith", "ExplicitHydrogenChecker");
        actionStringCheckerNameMap.put("explicitlp", "ExplicitLonePairChecker");
        actionStringCheckerNameMap.put("empty", "EmptyStructureChecker");
        actionStringCheckerNameMap.put("isotope", "IsotopeChecker");
        actionStringCheckerNameMap.put("missingatommap", "MissingAtomMapChecker");
        actionStringCheckerNameMap.put("metallocene", "MetalloceneErrorChecker");
        actionStringCheckerNameMap.put("multicenter", "MultiCenterChecker");
        actionStringCheckerNameMap.put("multicomponent", "MultiComponentChecker");
        actionStringCheckerNameMap.put("moleculecharge", "MoleculeChargeChecker");
        actionStringCheckerNameMap.put("ocr", "OCRErrorChecker");
        actionStringCheckerNameMap.put("overlappingatoms", "OverlappingAtomsChecker");
        actionStringCheckerNameMap.put("overlappingbonds", "OverlappingBondsChecker");
        actionStringCheckerNameMap.put("pseudoatom", "PseudoAtomChecker");
        actionStringCheckerNameMap.put("queryatom", "QueryAtomChecker");
        actionStringCheckerNameMap.put("querybond", "QueryBondChecker");
        actionStringCheckerNameMap.put("radical", "RadicalChecker");
        actionStringCheckerNameMap.put("rare", "RareElementChecker");
        actionStringCheckerNameMap.put("reactionmap", "ReactionMapErrorChecker");
        actionStringCheckerNameMap.put("ringstrainerror", "RingStrainErrorChecker");
        actionStringCheckerNameMap.put("smallringerror", "RingStrainErrorChecker");
        actionStringCheckerNameMap.put("solvent", "SolventChecker");
        actionStringCheckerNameMap.put("staratom", "StarAtomChecker");
        actionStringCheckerNameMap.put("3d", "ThreeDimensionChecker");
        actionStringCheckerNameMap.put("valence", "ValenceErrorChecker");
        actionStringCheckerNameMap.put("wedge", "WedgeErrorChecker");
        actionStringCheckerNameMap.put("wigglydoublebond", "WigglyDoubleBondChecker");


        // Fixer keywords are looked up only for the text after "->" in an entry.
        actionStringFixerNameMap = new HashMap<String, String>();
        actionStringFixerNameMap.put("aliastoatom", "ConvertToAtomFixer");
        actionStringFixerNameMap.put("aliastocarbon", "ConvertToCarbonFixer");
        actionStringFixerNameMap.put("aliastogroup", "ConvertAliasToGroupFixer");
        actionStringFixerNameMap.put("clean", "CleanFixer");
        actionStringFixerNameMap.put("clearabsstereo", "AbsoluteStereoFixer");
        actionStringFixerNameMap.put("contractgroup", "ContractGroupFixer");
        actionStringFixerNameMap.put("converttocrosseddoublebond", "WigglyDoubleBondFixer");
        actionStringFixerNameMap.put("converttoionicform", "CovalentCounterionFixer");
        actionStringFixerNameMap.put("converttometalloceneform", "DistanceBasedMetalloceneFixer");
        actionStringFixerNameMap.put("converttoelementalform", "IsotopeFixer");
        actionStringFixerNameMap.put("crossedtowiggly", "CrossedDoubleBondFixer");
        actionStringFixerNameMap.put("dearomatize", "DearomatizeFixer");
        actionStringFixerNameMap.put("expandgroup", "ExpandGroupFixer");
        actionStringFixerNameMap.put("fixvalence", "ValenceFixer");
        actionStringFixerNameMap.put("mapmolecule", "MapMoleculeFixer");
        actionStringFixerNameMap.put("mapreaction", "MapReactionFixer");
        actionStringFixerNameMap.put("neutralize", "NeutralizeChargeFixer");
        actionStringFixerNameMap.put("pseudotogroup", "ConvertPseudoToGroupFixer");
        actionStringFixerNameMap.put("partialclean", "PartialCleanFixer");
        actionStringFixerNameMap.put("rearomatize", "RearomatizeFixer");
        actionStringFixerNameMap.put("removealias", "RemoveAliasFixer");
        actionStringFixerNameMap.put("removeatom", "RemoveAtomFixer");
        actionStringFixerNameMap.put("removeatommap", "RemoveAtomMapFixer");
        actionStringFixerNameMap.put("removeatomvalue", "RemoveAtomValueFixer");
        actionStringFixerNameMap.put("removeattacheddata", "RemoveAttachedDataFixer");
        actionStringFixerNameMap.put("removebond", "RemoveBondFixer");
        actionStringFixerNameMap.put("removeexplicith", "ExplicitHydrogenFixer");
        actionStringFixerNameMap.put("removeradical", "RemoveRadicalFixer");
        actionStringFixerNameMap.put("ungroup", "UngroupFixer");
        actionStringFixerNameMap.put("wedgeclean", "WedgeCleanFixer");

    }

    /**
     * The string is kept unparsed; each getCheckerList call parses it again.
     */
    public ActionStringBasedConfigurationReader(String actionString) {
        this.configString = actionString;

        errorTypeDefaultFixerMap = new HashMap<StructureCheckerErrorType, StructureFixer>();
        fixerFactory = new StructureFixerFactory();
        // Presets that a later "->" entry for the same error type replaces.
        errorTypeDefaultFixerMap.put(StructureCheckerErrorType.ABBREVIATED_GROUP,
                fixerFactory.getFixer("ContractGroupFixer"));

        errorTypeDefaultFixerMap.put(StructureCheckerErrorType.ALIAS,
                fixerFactory.getFixer("ConvertAliasToGroupFixer"));
    }

    @Override
    public List<StructureChecker> getCheckerList() {
        // A new list and factory on each call, so every call builds fresh checker instances.
        List<StructureChecker> checkerList = new ArrayList<StructureChecker>();

        StructureCheckerFactory factory = new StructureCheckerFactory();

        // For example, "atommap->removeatommap..bondlength:x=1" gives the entries
        // "atommap->removeatommap" and "bondlength:x=1".
        for (String configString : configString.split("\\.\\.")) {
            String fixerString = null;
            String checkerString = null;

            // Only the first "->" splits; everything after it is taken as the fixer keyword.
            int index = configString.indexOf("->");
            if (index == -1) {
                checkerString = configString;
            } else {
                checkerString = configString.substring(0, index);
                fixerString = configString.substring(index + 2);
            }

            StructureChecker checker = null;
            
            // Without ":" the checker is created with an empty parameter map.
            int index2 = checkerString.indexOf(":");
            if (index2 == -1) {
                // An unknown keyword adds nothing; checker stays null, so the entry's fixer is
                // ignored too.
                if (actionStringCheckerNameMap.containsKey(checkerString.toLowerCase())) {
                    checker = factory.getChecker(actionStringCheckerNameMap.get(checkerString.toLowerCase()),
                            new HashMap<String, String>());
                    checkerList.add(checker);
                }
            } else {
                String name = checkerString.substring(0, index2);
                if (actionStringCheckerNameMap.containsKey(name.toLowerCase())) {
                    // Each "key=value" piece is split at its first "="; a repeated key keeps the
                    // last value. For example, "bondlength:x=1" yields the map {x=1}.
                    String[] params = checkerString.substring(index2 + 1).split(":");
                    Map<String, String> parameters = new HashMap<String, String>();
                    for (String param : params) {
                        int index3 = param.indexOf("=");
                        
                        // Parameter names and values keep their case; only the checker keyword is
                        // lowercased.
                        parameters.put(param.substring(0, index3),
                                                       param.substring(index3 + 1));
                    }

                    checker = factory.getChecker(actionStringCheckerNameMap.get(name.toLowerCase()),
                            parameters);
                    
                    checkerList.add(checker);
                }
            }

            // The override is keyed by the checker's error type, so when two entries share an
            // error type the later fixer wins; an unknown fixer keyword leaves the map unchanged.
            if (fixerString != null && checker != null) {
                if (actionStringFixerNameMap.containsKey(fixerString.toLowerCase())) {
                    errorTypeDefaultFixerMap.put(checker.getErrorType(),
                            fixerFactory.getFixer(actionStringFixerNameMap.get(fixerString.toLowerCase())));
                }
            }
        }

        return checkerList;
    }

    @Override
    public Map<StructureCheckerErrorType, StructureFixer> getErrorTypeDefaultFixerMap() {
        // Same instance each time; its contents depend on whether getCheckerList has run.
        return errorTypeDefaultFixerMap;
    }

}
