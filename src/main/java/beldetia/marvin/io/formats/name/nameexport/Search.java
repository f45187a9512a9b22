package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

/**
 * Splits a fused ring system into its component rings.
 */
final class Search {

    private Search() {
    }

    /**
     * The two components a fused system is named from: with two rings, each ring as a monocycle;
     * with more rings fused in a row, the split of the row into two components, each a ring or a
     * system with a retained name (naphthalene and furan for naphtho[2,3-b]furan), whose senior
     * component is the most senior; else each ring as a monocycle. indexMap maps the atoms of mol
     * to those of the molecule it was cut from, and the components map their atoms the same way.
     */
    static SimplePart[] getCyclicComponents(Molecule mol, int[] indexMap) {
        int[][] rings = mol.getSSSR();
        SimplePart[] result = new SimplePart[rings.length];
        for (int i = 0; i < rings.length; i++) {
            result[i] = component(mol, indexMap, rings, new int[][] {rings[i]});
        }
        int[] all = new int[mol.getAtomCount()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        int[] order = rings.length > 2 ? new RingSystem(all, rings).getLinearFusedRings() : null;
        SimplePart[] best = null;
        for (int k = 1; order != null && k < order.length; k++) {
            int[][] first = new int[k][];
            int[][] second = new int[order.length - k][];
            for (int r = 0; r < order.length; r++) {
                if (r < k) {
                    first[r] = rings[order[r]];
                } else {
                    second[r - k] = rings[order[r]];
                }
            }
            SimplePart a = component(mol, indexMap, rings, first);
            SimplePart b = component(mol, indexMap, rings, second);
            if (a == null || b == null) {
                continue;
            }
            SimplePart senior = Dictionary.dictionaryOrder(a.originalMolecule, b.originalMolecule) <= 0 ? a : b;
            if (best == null || Dictionary.dictionaryOrder(senior.originalMolecule, best[0].originalMolecule) < 0) {
                best = new SimplePart[] {senior, senior == a ? b : a};
            }
        }
        return best != null ? best : result;
    }

    /**
     * The rings (atom indexes of mol, some of all the rings) as one component: a ring or a fused
     * system with a retained name (benzene, naphthalene), a monocycle cut out in ring order; null
     * for any other. The component is
     * mancude as the whole system is: where the Kekule structure puts the double bonds of both
     * atoms of a fusion bond outside the component, the fusion bond is made double in it.
     */
    private static SimplePart component(Molecule mol, int[] indexMap, int[][] all, int[][] rings) {
        IntVector atoms = new IntVector();
        for (int[] ring : rings) {
            for (int a : ring) {
                if (atoms.indexOf(a) == -1) {
                    atoms.add(a);
                }
            }
        }
        IntVector shared = new IntVector();
        for (int[] ring : all) {
            boolean own = false;
            for (int[] r : rings) {
                own |= r == ring;
            }
            for (int a : ring) {
                if (!own && atoms.indexOf(a) != -1) {
                    shared.add(atoms.indexOf(a));
                }
            }
        }
        SubmoleculeBuilder builder = new SubmoleculeBuilder(mol, atoms.toArray());
        Molecule m = builder.getMolecule();
        IntVector saturated = SaturationAnalyser.saturatedAtoms(m);
        for (int i = 0; i < m.getBondCount(); i++) {
            int a1 = m.indexOf(m.getBond(i).getAtom1());
            int a2 = m.indexOf(m.getBond(i).getAtom2());
            if (shared.indexOf(a1) != -1 && shared.indexOf(a2) != -1 && saturated.indexOf(a1) != -1
                    && saturated.indexOf(a2) != -1) {
                m.getBond(i).setType(2);
            }
        }
        int[] map = builder.atomIndexMap.toArray();
        for (int k = 0; k < map.length; k++) {
            map[k] = indexMap == null ? map[k] : indexMap[map[k]];
        }
        SimplePart retained = RingSystem.Retained.create(m, map);
        return retained != null || rings.length > 1 ? retained : new Monocycle(m, map);
    }
}
