package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.silent.Atom;
import org.openscience.cdk.silent.AtomContainer;
import org.openscience.cdk.silent.SingleElectron;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Converts a molecule to a CDK atom container for the plugins that hand their chemistry on
 * to the CDK, and writes the atoms and bonds of a CDK result back onto a copy of the molecule.
 * The atom of index i in the container is the atom of index i in the molecule, and so is it
 * in the structures the CDK derives from the container (tautomers, resonance structures).
 * <p>
 * Elements, formal charges, implicit hydrogen counts, mass numbers, radicals and bonds are
 * converted; aromatic bonds are given a Kekule form. Atoms that are no element (pseudo,
 * list or query atoms) and query bonds are refused.
 */
public class CDKConverter {

    private CDKConverter() {
    }

    /**
     * Converts the molecule to an atom container with perceived atom types.
     * @param mol the molecule
     * @return the atom container, atoms in the order of the molecule
     * @throws PluginException if the molecule holds an atom or bond the CDK cannot take
     */
    public static IAtomContainer toContainer(Molecule mol) throws PluginException {
        IAtomContainer ac = new AtomContainer();
        int n = mol.getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            int z = a.getAtno();
            if (z < 1 || z > 118) {
                throw new PluginException("Unsupported atom: " + a.getSymbol() + (i + 1));
            }
            IAtom atom = new Atom(z, Math.max(0, a.getImplicitHcount()), a.getCharge());
            if (a.getMassno() > 0) {
                atom.setMassNumber(a.getMassno());
            }
            ac.addAtom(atom);
            for (int r = a.getRadicalCount(); r > 0; r--) {
                ac.addSingleElectron(new SingleElectron(atom));
            }
        }
        boolean aromatic = false;
        for (int b = 0; b < mol.getBondCount(); b++) {
            MolBond bond = mol.getBond(b);
            int i = mol.indexOf(bond.getAtom1());
            int j = mol.indexOf(bond.getAtom2());
            IBond.Order order;
            switch (bond.getType()) {
            case 1:
            case MolBond.COORDINATE:
                order = IBond.Order.SINGLE;
                break;
            case 2:
                order = IBond.Order.DOUBLE;
                break;
            case 3:
                order = IBond.Order.TRIPLE;
                break;
            case MolBond.AROMATIC:
                order = IBond.Order.UNSET;
                break;
            default:
                throw new PluginException("Unsupported bond type: " + bond.getType());
            }
            ac.addBond(i, j, order);
            if (order == IBond.Order.UNSET) {
                IBond cb = ac.getBond(ac.getBondCount() - 1);
                cb.setIsAromatic(true);
                cb.getBegin().setIsAromatic(true);
                cb.getEnd().setIsAromatic(true);
                aromatic = true;
            }
        }
        try {
            if (aromatic) {
                Kekulization.kekulize(ac);
            }
            AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
        } catch (CDKException e) {
            throw new PluginException(e.getMessage(), e);
        }
        return ac;
    }

    /**
     * Returns a copy of the molecule with the bond orders, formal charges and implicit
     * hydrogen counts of a container made from it (or derived from one made from it).
     * Coordinates, properties and all else are kept.
     * @param ac the container, atoms in the order of the molecule
     * @param template the molecule the container was made from
     * @return the new molecule
     */
    public static Molecule toMolecule(IAtomContainer ac, Molecule template) {
        Molecule m = template.cloneMolecule();
        int n = m.getAtomCount();
        for (int i = 0; i < n; i++) {
            IAtom atom = ac.getAtom(i);
            MolAtom a = m.getAtom(i);
            Integer q = atom.getFormalCharge();
            a.setCharge(q != null ? q.intValue() : 0);
            Integer h = atom.getImplicitHydrogenCount();
            a.setImplicitHcount(h != null ? h.intValue() : 0);
            int r = ac.getConnectedSingleElectronsCount(atom);
            if (r != a.getRadicalCount()) {
                a.setRadical(r);
            }
        }
        for (int b = 0; b < m.getBondCount(); b++) {
            MolBond bond = m.getBond(b);
            IBond cb = ac.getBond(ac.getAtom(m.indexOf(bond.getAtom1())),
                                  ac.getAtom(m.indexOf(bond.getAtom2())));
            if (cb == null || bond.getType() == MolBond.COORDINATE) {
                continue;
            }
            if (cb.isAromatic() && cb.getOrder() == IBond.Order.UNSET) {
                bond.setType(MolBond.AROMATIC);
            } else if (cb.getOrder() != null && cb.getOrder() != IBond.Order.UNSET) {
                bond.setType(cb.getOrder().numeric());
            }
        }
        return m;
    }

    /**
     * Returns true if the molecule has a hydrogen atom bound to an other atom.
     */
    static boolean hasExplicitHydrogens(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (a.getAtno() == 1 && a.getBondCount() > 0) {
                return true;
            }
        }
        return false;
    }
}
