package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checker intended to detect invalid coordination systems.
 *
 * For every multicenter group, bonds between the central atom and the atoms of the group are invalid,
 * as well as coordinate bonds of the central atom to atoms with atomic number 137.
 *
 * Also detects non-coordinate bonds between the group's atoms and atoms coordinated to the central atom
 * outside of the group.
 */
public class CoordinationSystemErrorChecker extends AbstractStructureChecker {

    public CoordinationSystemErrorChecker() {
        super(StructureCheckerErrorType.INVALID_COORD_SYSTEM);
    }

    @Override
    protected StructureCheckerResult check1(Molecule mol) {

        // Groups are examined in order and the first group with bad bonds ends the check, so later
        // groups are not reported.
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            List<MolBond> badbonds = new ArrayList<MolBond>();
            if (mol.getSgroup(i) instanceof MulticenterSgroup) {
                MulticenterSgroup sg = (MulticenterSgroup) mol.getSgroup(i);
                MolAtom central = sg.getCentralAtom();
                List<MolAtom> atoms = Arrays.asList(sg.getAtomArray());
                // bonds between the central atom and the atoms of the group
                for (int j = 0; j < sg.getAtomCount(); j++) {
                    // Any direct bond between the central atom and a group member counts as bad.
                    MolBond bond = central.getBondTo(sg.getAtom(j));
                    if (bond != null) {
                        badbonds.add(bond);
                    }

                }
                // coordinate bonds (type 9) of the central atom to atoms outside of the group

                for (int j = 0; j < central.getBondCount(); j++) {
                    MolBond bond = central.getBond(j);
                    if (bond.getType() == 9) {
                        MolAtom other = bond.getOtherAtom(central);
                        // Coordinate bonds to atoms of atomic number 137 are bad regardless of
                        // group membership.
                        if (other.getAtno() == 137) {
                            badbonds.add(bond);
                            continue;
                        }
                        // Coordinate bonds to group members were already collected by the loop
                        // above.
                        if (atoms.contains(other)) {
                            continue;
                        }
                        // For an atom coordinated outside the group, its non-coordinate bonds to
                        // group atoms are bad.
                        for (MolAtom atom : atoms) {
                            MolBond oldbond = other.getBondTo(atom);
                            if (oldbond != null && oldbond.getType() != 9) {
                                badbonds.add(oldbond);
                            }
                        }


                    }
                }
            }
            if (badbonds.size() > 0) {
                return new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(),
                        badbonds, errorType, mol, getErrorDescription(badbonds.size()),
                        getName(), getLocalMenuName(), getHelpText(), getIcon());
            }

        }
        // Null when no multicenter group has bad bonds, including molecules without groups.
        return null;
    }
}
