package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * Stereo descriptors the namers need from the molecule being named.
 */
final class Canonicalizer {

    static final int Z = 128;
    static final int E = 64;

    private Canonicalizer() {
    }

    /**
     * The E/Z descriptor of the double bond between the two atoms: Z (128) when the ligands of
     * higher priority are on the same side, E (64) when on opposite sides, 0 when the bond has no
     * such stereo. Ligand priority goes by atomic number, then by the atomic numbers of their
     * neighbours.
     */
    static int getStereo(MolAtom a1, MolAtom a2) {
        MolAtom o1 = SubmoleculeBuilder.originalAtom(a1);
        MolAtom o2 = SubmoleculeBuilder.originalAtom(a2);
        if (o1 == null || o2 == null) {
            return 0;
        }
        MolBond bond = o1.getBondTo(o2);
        if (bond == null || bond.getType() != 2) {
            return 0;
        }
        MolAtom l1 = bestLigand(o1, o2);
        MolAtom l2 = bestLigand(o2, o1);
        if (l1 == null || l2 == null) {
            return 0;
        }
        int stereo = 0;
        MoleculeGraph g = bond.getParent();
        if (g != null) {
            stereo = g.getStereo2(bond, l1, l2);
        }
        if ((stereo & (Z | E)) == 0) {
            stereo = bond.calcStereo2(l1, l2);
        }
        if ((stereo & (Z | E)) == (Z | E)) {
            // both: the configuration is not given
            return 0;
        }
        if ((stereo & Z) != 0) {
            return Z;
        } else if ((stereo & E) != 0) {
            return E;
        }
        return 0;
    }

    /**
     * The ligand of the atom (other than the partner) of higher priority; null when there is no
     * ligand or two equal ones, since then there is no E/Z.
     */
    private static MolAtom bestLigand(MolAtom atom, MolAtom partner) {
        MolAtom best = null;
        int bestRank = -1;
        boolean tie = false;
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolAtom l = atom.getBond(i).getOtherAtom(atom);
            if (l == partner) {
                continue;
            }
            int rank = rank(l, atom);
            if (rank > bestRank) {
                best = l;
                bestRank = rank;
                tie = false;
            } else if (rank == bestRank) {
                tie = true;
            }
        }
        int ligands = atom.getBondCount() - 1 + atom.getImplicitHcount();
        if (tie || best == null || (ligands == 2 && atom.getImplicitHcount() == 0 && tie)) {
            return null;
        }
        return best;
    }

    private static int rank(MolAtom l, MolAtom from) {
        int sum = 0;
        for (int i = 0; i < l.getBondCount(); i++) {
            MolAtom n = l.getBond(i).getOtherAtom(l);
            if (n != from) {
                sum += n.getAtno() * l.getBond(i).getType();
            }
        }
        return l.getAtno() * 10000 + sum;
    }

    /**
     * Whether the atom is the coenzyme A pseudo atom (alias CoA).
     */
    static boolean isCoA(MolAtom a) {
        return a != null && a.getAtno() == AminoAcid.PSEUDO_ATOM && a.getAliasstr() != null
                && "CoA".equalsIgnoreCase(a.getAliasstr().trim());
    }
}
