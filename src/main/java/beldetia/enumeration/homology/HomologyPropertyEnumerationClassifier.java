package beldetia.enumeration.homology;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

/**
 * The view of one enumeration definition of a homology group (an R-group member) for the
 * property checks: the definition is the only structure (index 0); its atoms are the atoms of
 * the definition but the attachment points, by their indexes in the definition.
 */
public class HomologyPropertyEnumerationClassifier implements HomologyPropertyStructureClassifier {

    private final int[] atoms;
    private final int[] atnos;
    private final int[] isotopes;
    private final int[][] neighbours;
    private final int[] attachAtoms;
    private final int[] bondCounts = new int[16];
    private final boolean cyclic;

    /**
     * Reads a definition.
     *
     * @param definition the definition
     * @param cyclic     true for a cyclic homology group, whose aromatic bonds count as
     *                   alternating single and double bonds too
     */
    public HomologyPropertyEnumerationClassifier(Molecule definition, boolean cyclic) {
        this.cyclic = cyclic;
        int n = definition.getAtomCount();
        atnos = new int[n];
        isotopes = new int[n];
        neighbours = new int[n][];
        IntVector inner = new IntVector();
        IntVector attach = new IntVector();
        for (int i = 0; i < n; i++) {
            MolAtom a = definition.getAtom(i);
            atnos[i] = a.getAtno();
            isotopes[i] = a.getMassno();
            IntVector nb = new IntVector();
            boolean attached = false;
            for (int j = 0; j < a.getBondCount(); j++) {
                MolAtom o = a.getLigand(j);
                if (o.getAtno() == 138) {
                    attached = true;
                } else {
                    nb.add(definition.indexOf(o));
                }
            }
            neighbours[i] = nb.toArray();
            if (a.getAtno() != 138) {
                inner.add(i);
                if (attached) {
                    attach.add(i);
                }
            }
        }
        atoms = inner.toArray();
        attachAtoms = attach.toArray();
        for (int i = 0; i < definition.getBondCount(); i++) {
            MolBond b = definition.getBond(i);
            if (b.getAtom1().getAtno() != 138 && b.getAtom2().getAtno() != 138) {
                bondCounts[b.getType() & 15]++;
            }
        }
    }

    public int[] getMatchableAtoms(int strIndex) {
        return (int[]) atoms.clone();
    }

    public int getQuantityOfAtomType(int strIndex, int type) {
        int num = 0;
        for (int i = 0; i < atoms.length; i++) {
            if (atnos[atoms[i]] == type) {
                num++;
            }
        }
        return num;
    }

    public int getQuantityOfBonds(int strIndex, int type) {
        int num = type >= 0 && type < 16 ? bondCounts[type] : 0;
        if (cyclic) {
            num += HomologyConversionUtil.getAdditionalBondsFromAromatic(strIndex, type, this);
        }
        return num;
    }

    public int getAtNoOfAtom(int atom) {
        return atnos[atom];
    }

    public int getIsotopeOfAtom(int atom) {
        return isotopes[atom];
    }

    public int[] getHgMappableNeighbours(int atom) {
        return (int[]) neighbours[atom].clone();
    }

    public int[] getAttachAtoms(int strIndex) {
        return (int[]) attachAtoms.clone();
    }
}
