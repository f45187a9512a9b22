/*
 * Maps or unmaps atoms in the editor's molecule. The "mapAtoms" mode maps when its argument is 25
 * and unmaps for any other integer, while "atomMappingMethod" sets a static style code that all
 * instances share. Mapping loads the AutoMapper module once per instance, sends it the style,
 * marks existing map numbers as forbidden when there is a selection, and then asks it to map.
 * Unmapping clears the map numbers of atoms and of superatom S-groups in both the expanded and the
 * contracted view.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Implements the Map atoms and Unmap atoms tools.
 */
public class AtomMapper implements CallbackIface {

    private MolEditor medit = null;

    private MarvinModule autoMapper = null;

    /**
     * The codes 27, 28 and 29 select "Complete", "Changing" and "Matching". Any other code sends a
     * null style name.
     */
    private static int mappingMethod = 27;

    @Override
    public Object callback(String mode, Object arg) {
        if (mode.equals("init")) {
            medit = (MolEditor)arg;
        } else if (mode.equals("mapAtoms")) {
            return ((Integer)arg).intValue() == 25 ? mapAtoms() : unmapAtoms();
        } else if (mode.equals("atomMappingMethod")) {
            mappingMethod = ((Integer)arg).intValue();
        }
        return null;
    }

    /**
     * A selection only decides whether the whole molecule is also passed as slInfo; the selection
     * graph itself is not used afterwards.
     */
    private boolean mapAtoms() { // has to handle already mapped atoms
        Molecule mol = medit.getMol();
        MoleculeGraph clipgr = null;
        if (medit.hasSelection()) {
            clipgr = ((MDocument)medit.getSelectionDocument()).getMainMoleculeGraph();
        }
        return mapReaction(mol, clipgr != null ? mol : null);
    }

    private boolean unmapAtoms() {
        Molecule mol = null;
        // With a selection, clonelesscopy puts the selection graph's contents into a new Molecule,
        // so only those atoms are visited.
        if (medit.hasSelection()) {
            MoleculeGraph clipgr = ((MDocument)medit.getSelectionDocument()).getMainMoleculeGraph();
            mol = new Molecule();
            clipgr.clonelesscopy(mol);
        } else {
            mol = medit.getMol();
        }

        // Both passes always run, with the unmap call placed first so that || cannot skip it. The
        // result is true if either pass cleared anything.
        mol.setGUIContracted(false);
        boolean unmapped = unmapAtoms(mol);
        
        mol.setGUIContracted(true);
        unmapped = unmapAtoms(mol) || unmapped;
        
        return unmapped;
    }

    private boolean unmapAtoms(Molecule mol) {
        boolean unmapped = false;
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtomMap() != 0) {
                atom.setAtomMap(0);
                unmapped = true;
            }
        }
        // The non-short-circuit | ensures superatoms are processed even after atoms were unmapped.
        return unmapped | unmapSgroupSuperatoms(mol);
    }

    private boolean unmapSgroupSuperatoms(Molecule mol) {
        boolean unmapped = false;
        for(int i = 0; i < mol.getSgroupCount(); i++){
            Sgroup g = mol.getSgroup(i);
            if(g instanceof SuperatomSgroup){
                SgroupAtom sementry = ((SuperatomSgroup)g).getSuperAtom();
                if(sementry.getAtomMap() != 0){
                    sementry.setAtomMap(0);
                    unmapped = true;
                }
            }
        }
        return unmapped;
    }
    
    private boolean mapReaction(Molecule rc, Molecule slInfo) {
        if (autoMapper == null) {
            autoMapper = (MarvinModule)MarvinModule.load("AutoMapper", null);
        }
        
        setMappingMethod();
        
        MolAtom atom;
        if (slInfo != null) {
            int map;
            for (int i = slInfo.getAtomCount() - 1; i >= 0; i--) {
                atom = slInfo.getAtom(i);
                // If the atom had a mapping, it shouldn't be removed or changed
                // if we are mapping it
                if ((map = atom.getAtomMap()) != 0) {
                    autoMapper.modfunc(new Object[] {"setForbiddenMap", new Integer(map)});
                }
            }
        }
        
        // A non-null result counts as success. Failure is reported through internalError and gives
        // false.
        if (autoMapper.modfunc(new Object[] {"map", rc}) != null) {
            return true;
        } else {
            medit.internalError(new Exception("Could not map molecule."));
            return false;
        }
    }
    
    private void setMappingMethod() {
        String mappingMethodName = null;
        switch (mappingMethod) {
            case 27:
                mappingMethodName = "Complete";
                break;
            case 28:
                mappingMethodName = "Changing";
                break;
            case 29:
                mappingMethodName = "Matching";
                break;
        }
        autoMapper.modfunc(new Object[] {"setOption", "MappingStyle", mappingMethodName});
    }
}
