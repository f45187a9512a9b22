package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Hydrogen bond donor and acceptor sites of the atoms of a molecule, in the form it is given
 * (its macrostate).
 * <p>
 * Donor sites: the hydrogens of N, O and S atoms. Acceptor sites: the lone pairs able to
 * accept a hydrogen bond - two for an O, one for an N that is not positively charged and not
 * an amide, aniline or pyrrole type N (its lone pair is delocalized), one for F.
 */
public class Interaction {

    private MoleculeGraph mol = null;
    private int[] donors = new int[0];
    private int[] acceptors = new int[0];

    public Interaction() {
    }

    public void setMolecule(Molecule m) {
        mol = m.getGraphUnion();
    }

    /**
     * Counts the donor and acceptor sites of the atoms.
     */
    public void calcAcceptorDonorCount() {
        int n = mol.getAtomCount();
        donors = new int[n];
        acceptors = new int[n];
        for (int i = 0; i < n; ++i) {
            MolAtom a = mol.getAtom(i);
            int atno = a.getAtno();
            if (atno == 7 || atno == 8 || atno == 16) {
                donors[i] = hydrogens(a);
            }
            if (atno == 8 && a.getCharge() <= 0) {
                acceptors[i] = 2;
            } else if (atno == 7 && a.getCharge() <= 0 && hasAcceptingLonePair(a)) {
                acceptors[i] = 1;
            } else if (atno == 9 && a.getCharge() <= 0) {
                acceptors[i] = 1;
            }
        }
    }

    private static int hydrogens(MolAtom a) {
        int h = Math.max(0, a.getImplicitHcount());
        for (int i = 0; i < a.getBondCount(); ++i) {
            if (a.getBond(i).getOtherAtom(a).getAtno() == 1) {
                ++h;
            }
        }
        return h;
    }

    /**
     * Tells whether an uncharged N has a lone pair free to accept a hydrogen bond.
     */
    private static boolean hasAcceptingLonePair(MolAtom a) {
        int bonds = a.getBondCount() + Math.max(0, a.getImplicitHcount());
        boolean multiple = false;
        int aromatic = 0;
        for (int i = 0; i < a.getBondCount(); ++i) {
            int t = a.getBond(i).getType();
            if (t == MolBond.DOUBLE || t == MolBond.TRIPLE) {
                multiple = true;
            } else if (t == MolBond.AROMATIC) {
                ++aromatic;
            }
        }
        if (bonds >= 4) {
            return false;
        }
        if (multiple) {
            return true; // imine or nitrile
        }
        if (aromatic > 0) {
            // pyridine type N (two aromatic bonds, nothing else) accepts; pyrrole type does not
            return aromatic == 2 && bonds == 2;
        }
        // amine: not next to a carbonyl, a sulfonyl or an aromatic ring
        for (int i = 0; i < a.getBondCount(); ++i) {
            MolAtom o = a.getBond(i).getOtherAtom(a);
            for (int j = 0; j < o.getBondCount(); ++j) {
                MolBond b = o.getBond(j);
                MolAtom p = b.getOtherAtom(o);
                if (p == a) {
                    continue;
                }
                if (b.getType() == MolBond.AROMATIC) {
                    return false;
                }
                if (b.getType() == MolBond.DOUBLE
                    && (p.getAtno() == 8 || p.getAtno() == 16 || p.getAtno() == 7)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the number of hydrogen bond donor sites of each atom.
     */
    public int[] getDonorSiteCountListOfMacroState() {
        return donors;
    }

    /**
     * Returns the number of hydrogen bond acceptor sites of each atom.
     */
    public int[] getAcceptorSiteCountListOfMacroState() {
        return acceptors;
    }
}
