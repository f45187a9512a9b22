package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Two monocycles joined by one spiro atom, named by the von Baeyer method (IUPAC P-24.2.1):
 * spiro[x.y] with the numbers of atoms other than the spiro atom in each ring, the smaller
 * first, and the name of the chain of all the atoms (spiro[4.5]decane). The numbering starts in
 * the smaller ring at an atom next to the spiro atom, goes round it to the spiro atom and on
 * round the larger ring; hetero atoms (replacement prefixes), then multiple bonds and prefixes
 * take the lowest locants.
 */
class SpiroMonocycles extends SimplePart {

    /**
     * Local index of the spiro atom.
     */
    private final int spiro;

    /**
     * The local atoms of each ring in ring order, starting at the spiro atom.
     */
    private final int[][] rings;

    private SpiroMonocycles(Molecule m, int[] atomIndexMap, int spiro, int[][] rings) {
        super(m, atomIndexMap);
        this.spiro = spiro;
        this.rings = rings;
    }

    /**
     * The part of a ring system whose two rings share one atom; null for any other system.
     */
    static SimplePart create(Molecule m, int[] atomIndexMap, RingSystem rs) {
        if (rs.rings.length != 2) {
            return null;
        }
        int shared = -1;
        for (int a : rs.rings[0]) {
            for (int b : rs.rings[1]) {
                if (a == b) {
                    if (shared != -1) {
                        return null;
                    }
                    shared = a;
                }
            }
        }
        if (shared == -1) {
            return null;
        }
        int[][] local = new int[2][];
        for (int r = 0; r < 2; r++) {
            int[] ring = rs.rings[r];
            int start = Util.indexOf(shared, ring);
            local[r] = new int[ring.length];
            for (int k = 0; k < ring.length; k++) {
                local[r][k] = Util.indexOf(ring[(start + k) % ring.length], atomIndexMap);
            }
        }
        return new SpiroMonocycles(m, atomIndexMap, Util.indexOf(shared, atomIndexMap), local);
    }

    /**
     * The numberings allowed by the spiro rule, those with the lowest locants for the hetero atoms.
     */
    int[][][] recognize() {
        ArrayList<int[][]> numberings = new ArrayList<int[][]>();
        for (int first = 0; first < 2; first++) {
            int[] small = rings[first];
            int[] large = rings[1 - first];
            if (small.length > large.length) {
                continue;
            }
            for (int d1 = 0; d1 < 2; d1++) {
                for (int d2 = 0; d2 < 2; d2++) {
                    int[] numbering = new int[getAtomCount()];
                    int locant = 1;
                    for (int k = 1; k < small.length; k++) {
                        numbering[small[d1 == 0 ? k : small.length - k]] = locant++;
                    }
                    numbering[spiro] = locant++;
                    for (int k = 1; k < large.length; k++) {
                        numbering[large[d2 == 0 ? k : large.length - k]] = locant++;
                    }
                    numberings.add(new int[][] {null, numbering});
                }
            }
        }
        return HeteroAnalyser.bestHeteroResults(originalMolecule,
                numberings.toArray(new int[numberings.size()][][]));
    }

    boolean cyclic() {
        return true;
    }

    String nameDescriptor(int[] descriptor, int[] numbering, boolean firstOrder, boolean spiro) {
        int a = rings[0].length - 1;
        int b = rings[1].length - 1;
        return "spiro[" + Math.min(a, b) + "." + Math.max(a, b) + "]" + Chem.carbonChainName(getAtomCount());
    }
}
