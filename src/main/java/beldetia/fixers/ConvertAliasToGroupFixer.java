/*
 * Replaces each terminal non-pseudo atom whose alias names a known abbreviation with that
 * abbreviation's group atom. The new atom is bonded to the old atom's only neighbour with the same
 * bond flags and is placed at the old atom's location. The abbreviation table is loaded on the
 * first call and kept on the instance for later calls.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.StructureCheckerHelper;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * This Fixer converts the terminal atoms with alias to the corresponding abbreviation groups
 */
@Fixes({StructureCheckerErrorType.ALIAS, StructureCheckerErrorType.ALIAS_GROUP})
public class ConvertAliasToGroupFixer extends AbstractStructureFixer {

    // Maps an alias string to a template group. It stays null until the first fix call, and
    // entries are replaced by re-cleaned clones when the dimensions differ.
    private Map<String, Molecule> abbrevGroups;

    public boolean fix(StructureCheckerResult result) {
        if (abbrevGroups == null) {
            try {
                abbrevGroups = StructureCheckerHelper.getDefaultAbbrevgroups();
            } catch (IOException e) {
                // If the default groups can't be read, an empty map makes every lookup miss, so no
                // atom is converted but the fix still returns true.
                abbrevGroups = new HashMap<String, Molecule>();
            }
        }

            Molecule mol = result.getMolecule();
            // Walks from the last index down, so removing the current atom does not shift the
            // indices still to be visited.
            for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
                MolAtom atom = mol.getAtom(i);

                if (!atom.isPseudo() && atom.getBondCount() == 1 && atom.getAliasstr() != null && abbrevGroups.containsKey(atom.getAliasstr())) {
                    Molecule group = abbrevGroups.get(atom.getAliasstr()).cloneMolecule();
                    // A zero-dimension molecule takes the template's coordinates as they are.
                    // Otherwise the clone is cleaned to the molecule's dimension and cached, so
                    // later lookups for the same alias need no clean.
                    if (mol.getDim() != 0 && group.getDim() != mol.getDim()) {
                        group.clean(mol.getDim(), null);
                        abbrevGroups.put(atom.getAliasstr(), group);
                    }
                    // Atom 0 of the template must be an SgroupAtom, or this cast throws
                    // ClassCastException.
                    SgroupAtom newatom = (SgroupAtom) group.getAtom(0);
                    mol.add(newatom);
                    mol.add(new MolBond(newatom, atom.getLigand(0), atom.getBond(0).getFlags()));
                    newatom.setLocation(atom.getLocation());

                    // The old bond and atom are removed only after the replacement is bonded,
                    // because the new bond copies the neighbour and flags from them.
                    mol.removeBond(atom.getBond(0));
                    mol.removeAtom(atom);
                }
            }

        return true;
    }
}
