/*
 * Reports the atoms of every data group in a molecule. check1 collects the indices of all
 * DataSgroup groups and gathers those groups' atoms that the molecule holds. It returns them in a
 * DefaultStructureCheckerResult whose description counts groups.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Search for {@link DataSgroup}s in the structure.
 */
public class AttachedDataChecker extends AbstractStructureChecker {

    /**
     * Constructor
     */
    public AttachedDataChecker() {
        super(StructureCheckerErrorType.ATTACHED_DATA);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected StructureCheckerResult check1(Molecule mol) {
        // A molecule without groups, or whose groups include no data group, yields null, the
        // no-error result.
        if (mol.getSgroupCount() == 0) {
            return null;
        }

        List<Integer> dataSgroupIdxList = new ArrayList<>();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sgroup = mol.getSgroup(i);
            if (sgroup instanceof DataSgroup) {
                dataSgroupIdxList.add(i);
            }
        }
        if (dataSgroupIdxList.isEmpty()) {
            return null;
        }

        List<MolAtom> listatom = new ArrayList<>();
        List<MolAtom> atomlist = Arrays.asList(mol.getAtomArray());
        // Atoms are added group by group in group index order; an atom shared by two data groups
        // is added twice, and atoms not found in the molecule's atom array are skipped.
        for (Integer datasgroup : dataSgroupIdxList) {
            Sgroup sgroup = mol.getSgroup(datasgroup);
            List<MolAtom> aromaticAtoms = Arrays.asList(sgroup.getAtomArray());
            for (MolAtom atom : aromaticAtoms) {
                int index = atomlist.indexOf(atom);
                if (index != -1) {
                    listatom.add(atom);
                }
            }
        }

        // Unlike the null checks above, a result is returned even if no atom was collected, for
        // example when the data groups hold no atoms; two data groups give a description of "2 "
        // followed by the more-error message.
        return new DefaultStructureCheckerResult(this,
                                                listatom,
                                                new ArrayList<>(),
                                                errorType,
                                                mol,
                                                getErrorDescription(dataSgroupIdxList.size()),
                                                getName(),
                                                getLocalMenuName(),
                                                getHelpText(),
                                                getIcon());
    }
}
