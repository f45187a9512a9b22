package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/**
 * Splits a fused ring system into its component rings.
 */
final class Search {

    private Search() {
    }

    /**
     * Each smallest ring of the system as a monocycle; indexMap maps the atoms of mol to those of
     * the molecule it was cut from, and the components map their atoms the same way.
     */
    static SimplePart[] getCyclicComponents(Molecule mol, int[] indexMap) {
        int[][] rings = mol.getSSSR();
        SimplePart[] result = new SimplePart[rings.length];
        for (int i = 0; i < rings.length; i++) {
            SubmoleculeBuilder builder = new SubmoleculeBuilder(mol, rings[i]);
            int[] map = new int[rings[i].length];
            for (int k = 0; k < map.length; k++) {
                map[k] = indexMap == null ? rings[i][k] : indexMap[rings[i][k]];
            }
            result[i] = new Monocycle(builder.getMolecule(), map);
        }
        return result;
    }
}
