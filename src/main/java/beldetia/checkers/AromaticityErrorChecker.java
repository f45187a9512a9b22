/*
 * Detects aromatic bonds that cannot be handled consistently, by dearomatizing and re-aromatizing
 * a copy of the molecule. check1 first sorts the aromatic bonds of a copy into those inside a
 * multicenter group joined to its center and the rest. It then dearomatizes the copy and flags the
 * remaining aromatic bonds. Finally it aromatizes the copy with the configured type, compares
 * graph invariants with an untouched clone, and flags bonds whose type changed. Bonds are matched
 * by index across the clones, and flagged bonds are taken from the caller's molecule.
 */
package beldetia.checkers;

import beldetia.checkers.result.AromaticityCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Performs structure check for aromaticity errors. A structure has aromatic
 * error when it can't be aromatized in an internally consistent way.
 *
 * @see Molecule#aromatize
 */
public class AromaticityErrorChecker extends AbstractStructureChecker {

    public static final String PROPERTY_KEY_TYPE = "type";
    
    /**
     * Aromatization type passed to Molecule.aromatize; the default 2 is the value the map
     * constructor treats as advanced.
     */
    private int type = 2;
    

    public AromaticityErrorChecker() {
        super(StructureCheckerErrorType.AROMATICITY);
    }
    
    public AromaticityErrorChecker(Map<String, String> properties) {
        super(StructureCheckerErrorType.AROMATICITY);
        String typeStr = properties.get(PROPERTY_KEY_TYPE);
        
        // "basic" maps to 1 and "loose" maps to 3; any other value, including a missing key,
        // yields 2.
        if ("basic".equals(typeStr)) {
            this.type = 1;
        }
        else if ("loose".equals(typeStr)) {
            this.type = 3;
        }
        else {
            // advanced
            this.type = 2;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected StructureCheckerResult check1(Molecule mol) {
        // All work is done on clones, so the caller's molecule is not dearomatized or
        // re-aromatized by the check.
        Molecule moleCopy = mol.cloneMolecule();
        List<Integer> noPartofMultiCenter = new ArrayList<>();
        List<Integer> partofMultiCenter = new ArrayList<>();

        // identify multicenter aromatic bonds
        for (int i = 0; i < moleCopy.getBondCount(); i++) {
            if (moleCopy.getBond(i).getType() == MolBond.AROMATIC) {
                if (notPartOfConnectedMulticenter(moleCopy, moleCopy.getBond(i))) {
                    noPartofMultiCenter.add(i);
                } else {
                    partofMultiCenter.add(i);
                }
            }
        }

        // This second clone stays untouched as the reference for the invariant comparison, because
        // moleCopy is modified from here on.
        Molecule originalMolecule = mol.cloneMolecule();
        moleCopy.dearomatize();

        // bonds outside connected multicenters which stay aromatic after dearomatization
        List<MolBond> errorBonds = new ArrayList<>();
        for(int i = 0; i < moleCopy.getBondCount(); i++){
            // Only bonds outside connected multicenters that are still aromatic after dearomatize
            // are flagged in this pass.
            if(partofMultiCenter.contains(i) || moleCopy.getBond(i).getType() != MolBond.AROMATIC){
                continue;
            }
            // The bond is taken from mol rather than the copy, relying on the clone keeping bond
            // indices, so the result points at the caller's bonds.
            errorBonds.add(mol.getBond(i));
        }

        // Test if aromatization does not change the Mol internally
        moleCopy.aromatize(type);
        int[] array1 = new int[moleCopy.getAtomCount()];
        int[] array2 = new int[originalMolecule.getAtomCount()];
        moleCopy.getGrinv(array1);
        originalMolecule.getGrinv(array2);
        // if the Mol changes
        if (!Arrays.equals(array1, array2)) {
            for (int i = 0; i < moleCopy.getBondArray().length; i++) {
                // Only bonds that were aromatic and outside connected multicenters before
                // dearomatizing are compared with the reference clone.
                if (partofMultiCenter.contains(i) || !noPartofMultiCenter.contains(i)) {
                    continue;
                }
                if (moleCopy.getBond(i).getType() != originalMolecule.getBond(i).getType()) {
                    errorBonds.add(mol.getBond(i));
                }
            }
        }
        return errorBonds.isEmpty() 
                ? null 
                : new AromaticityCheckerResult(this,
                                             new ArrayList<>(),
                                             errorBonds,
                                             mol,
                                             getErrorDescription(errorBonds.size()),
                                             type,
                                             getName(),
                                             getLocalMenuName(),
                                             getHelpText(), 
                                             getIcon());
    }

    /**
     * Returns false when some multicenter group contains both atoms of the bond and its central
     * atom has a bond of type 9; otherwise it returns true, including when the molecule has no
     * multicenter groups.
     */
    private boolean notPartOfConnectedMulticenter(Molecule mol, MolBond bond) {

        for (int j = 0; j < mol.getSgroupCount(); j++) {
            if (mol.getSgroup(j) instanceof MulticenterSgroup) {
                MulticenterSgroup multiCenter = (MulticenterSgroup) mol.getSgroup(j);
                if (Arrays.asList(multiCenter.getAtomArray()).contains(bond.getAtom1())
                        && Arrays.asList(multiCenter.getAtomArray()).contains(bond.getAtom2())) {
                    for (int i = 0; i < multiCenter.getCentralAtom().getBondCount(); i++) {
                        // bond type 9: coordinate bond connecting the multicenter
                        if (multiCenter.getCentralAtom().getBond(i).getType() == 9) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (super.equals(obj)) {
           AromaticityErrorChecker other = (AromaticityErrorChecker) obj;
           return this.type == other.type;
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        int hash = super.hashCode();
        // Each type step shifts the hash by 31, so types 1, 2 and 3 add 31, 62 and 93.
        hash += 31 * this.type;
        return hash;
    }


    /**
     * Takes the type of current aromaticity check.
     *
     * @return the type.
     */
    public int getType() {
        return type;
    }

    /**
     * Sets the type of current aromaticity check
     *
     * @param type the type of current aromaticity check
     */
    public void setType(int type) {
        // No range check is made; the value is passed unchanged to aromatize and returned by
        // getType.
        this.type = type;
    }

    @Override
    public String getEditorClassName() {
        return "AromaticityErrorCheckerEditor";
    }
}
