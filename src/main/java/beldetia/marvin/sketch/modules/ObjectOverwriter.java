package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.QueryBond;
import beldetia.struc.sgroup.SgroupAtom;

/**
 * Overwrites the pointed atom or bond with the atom or bond chosen by the
 * user (by a key or the periodic system), instead of putting a new one.
 * <ul>
 * <li>"init": the argument is the editor;</li>
 * <li>"overwriteAtom": the argument is {AtomPO, MolAtom}, the result tells
 *     whether the molecule changed;</li>
 * <li>"overwriteBond": the argument is {BondPO, MolBond}, the result tells
 *     whether the molecule changed.</li>
 * </ul>
 */
public class ObjectOverwriter implements CallbackIface {

    private MolEditor medit;

    public Object callback(String signature, Object argument) {
        if (signature.equals("init")) {
            medit = (MolEditor) argument;
        } else if (signature.equals("overwriteAtom")) {
            Object[] args = (Object[]) argument;
            return Boolean.valueOf(overwriteAtom(((AtomPO) args[0]).getAtom(), (MolAtom) args[1]));
        } else if (signature.equals("overwriteBond")) {
            Object[] args = (Object[]) argument;
            return Boolean.valueOf(overwriteBond(((BondPO) args[0]).getBond(), (MolBond) args[1]));
        }
        return null;
    }

    /**
     * Gives the atom the element and the properties of the template atom; the
     * location and the bonds are kept. A template without element (atomic
     * number 0) only adds its charge. An abbreviated group cannot overwrite
     * an atom, and an S-group atom is not overwritten.
     */
    private boolean overwriteAtom(MolAtom atom, MolAtom template) {
        if (atom == null || atom instanceof SgroupAtom || template instanceof SgroupAtom) {
            return false;
        }
        Molecule mol = medit.getMol();
        synchronized (mol.getLock()) {
            if (template.getAtno() == 0) {
                // a charge key ("+" or "-"): the charge is added, the element is kept
                if (template.getCharge() == 0) {
                    return false;
                }
                atom.setCharge(atom.getCharge() + template.getCharge());
                atom.valenceCheck();
                return true;
            }
            if (atom.getAtno() == template.getAtno() && atom.getCharge() == template.getCharge()
                    && !template.isQuery() && !atom.isQuery()
                    && atom.getMassno() == template.getMassno()
                    && atom.getRadical() == template.getRadical()) {
                return false;
            }
            atom.set(template);
            atom.valenceCheck();
            for (int i = 0; i < atom.getBondCount(); i++) {
                atom.getLigand(i).valenceCheck();
            }
        }
        return true;
    }

    /**
     * Gives the bond the type of the template bond.
     */
    private boolean overwriteBond(MolBond bond, MolBond template) {
        if (bond == null) {
            return false;
        }
        Molecule mol = medit.getMol();
        synchronized (mol.getLock()) {
            MolBond nb;
            if (template instanceof QueryBond) {
                nb = template.cloneBond(bond.getAtom1(), bond.getAtom2());
                mol.replaceBond(bond, nb);
                medit.getSelectionMolecule().replaceBond(bond, nb);
            } else {
                if (!(bond instanceof QueryBond) && bond.getFlags() == template.getFlags()) {
                    return false;
                }
                nb = medit.setBondFlags(bond, template.getFlags());
            }
            nb.getAtom1().valenceCheck();
            nb.getAtom2().valenceCheck();
            medit.setPntbond(nb);
        }
        return true;
    }
}
