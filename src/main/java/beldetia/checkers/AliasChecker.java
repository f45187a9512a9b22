/*
 * Reports non-pseudo atoms that carry an alias string and classifies the hits by whether their
 * aliases name elements, abbreviation groups or both. check picks the hit atoms, and createResult
 * turns the hit list into a DefaultStructureCheckerResult with the chosen error type.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Search for aliases in the structure.
 *
 * Ignore aliased pseudoatoms. Identify aliased atoms and aliased abbreviation groups in the structure.
 *
 */
public class AliasChecker extends AtomChecker {

    /**
     * Constructor
     */
    public AliasChecker() {
        super(StructureCheckerErrorType.ALIAS);
    }
    
    @Override
    protected boolean check(Molecule mol, MolAtom component) {
        return !component.isPseudo() && component.getAliasstr() != null;
    }
    
    @Override
    protected StructureCheckerResult createResult(Molecule mol, List<MolAtom> hitList) {
        // An empty hit list means no error and a null result.
        if (hitList.size() == 0) {
            return null;
        }

        Map<String, Molecule> abbrevgroup = null;
        // If the default abbreviation groups cannot be read, an empty map is used, so no alias
        // counts as a group and hits are classified only as atoms or as none.
        try {
            abbrevgroup = StructureCheckerHelper.getDefaultAbbrevgroups();
        } catch (IOException e) {
            abbrevgroup = new HashMap<>();
        }
        boolean aliasedAtom = false;
        boolean aliasedAbbrevGroup = false;
        for (MolAtom atom : hitList) {
            // An alias counts as an atom alias when it is "*" or a symbol the periodic system
            // knows; for example "Cl" gives an atomic number and sets the flag. One alias can set
            // both flags.
            if (atom.getAliasstr().equals("*") || PeriodicSystem.getAtomicNumber(atom.getAliasstr()) != -1) {
                aliasedAtom = true;
            }
            if (abbrevgroup.containsKey(atom.getAliasstr())) {
                aliasedAbbrevGroup = true;
            }
        }
        StructureCheckerErrorType errorType;
        // Only atoms gives ALIAS_ATOM, only groups gives ALIAS_GROUP, both give ALIAS, and aliases
        // matching neither give ALIAS_NONE; a result is returned in every case.
        if (aliasedAtom && !aliasedAbbrevGroup) {
            errorType = StructureCheckerErrorType.ALIAS_ATOM;
        } else if (aliasedAbbrevGroup && !aliasedAtom) {
            errorType = StructureCheckerErrorType.ALIAS_GROUP;
        } else if (aliasedAtom && aliasedAbbrevGroup) {
            errorType = StructureCheckerErrorType.ALIAS;
        } else {
            errorType = StructureCheckerErrorType.ALIAS_NONE;
        }
        
        return new DefaultStructureCheckerResult(this,
                                                hitList,
                                                new ArrayList<>(),
                                                errorType,
                                                mol,
                                                getErrorDescription(hitList.size()),
                                                getName(),
                                                getLocalMenuName(),
                                                getHelpText(),
                                                getIcon());   
    }
}
