/*
 * Replaces each terminal pseudo atom whose alias matches a known abbreviation with that
 * abbreviation's group atom. The group atom is joined to the same neighbour with the same bond
 * flags, and the pseudo atom and its bond are then removed. The abbreviation table is loaded on
 * first use and cached in the instance.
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
 * This Fixer converts the terminal pseudo atoms to the corresponding abbreviation groups
 */
@Fixes({StructureCheckerErrorType.PSEUDO})
public class ConvertPseudoToGroupFixer extends AbstractStructureFixer {

    // Maps an alias to a template molecule. It is filled on the first fix call, and entries are
    // overwritten with clones cleaned to another dimension.
    private Map<String, Molecule> abbrevGroups;

    public boolean fix(StructureCheckerResult result) {
        if (abbrevGroups == null) {
            try {
                abbrevGroups = StructureCheckerHelper.getDefaultAbbrevgroups();
            } catch (IOException e) {
                // A read failure leaves an empty table, so nothing matches and the method still
                // reports success.
                abbrevGroups = new HashMap<String, Molecule>();
            }
        }

            Molecule mol = result.getMolecule();
            // Reverse order keeps the remaining lower indices valid while atoms are removed.
            for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
                MolAtom atom = mol.getAtom(i);

                // Only pseudo atoms with exactly one bond and a non-null alias that exists in the
                // table are converted.
                if (atom.isPseudo() && atom.getBondCount() == 1 && atom.getAliasstr() != null && abbrevGroups.containsKey(atom.getAliasstr())) {
                    Molecule group = abbrevGroups.get(atom.getAliasstr()).cloneMolecule();
                    // The clone is recleaned only for a molecule with a nonzero dimension that
                    // differs from the template's, and the result replaces the cached template.
                    if (mol.getDim() != 0 && group.getDim() != mol.getDim()) {
                        group.clean(mol.getDim(), null);
                        abbrevGroups.put(atom.getAliasstr(), group);
                    }
                    // The cast requires the template's first atom to be an SgroupAtom.
                    SgroupAtom newatom = (SgroupAtom) group.getAtom(0);
                    mol.add(newatom);
                    mol.add(new MolBond(newatom, atom.getLigand(0), atom.getBond(0).getFlags()));
                    newatom.setLocation(atom.getLocation());

                    // The bond to the pseudo atom is dropped before the atom itself; the
                    // replacement bond added above keeps the neighbour connected.
                    mol.removeBond(atom.getBond(0));
                    mol.removeAtom(atom);
                }
            }

        return true;
    }
}
