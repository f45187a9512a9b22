package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

/**
 * A benzene ring fused to a heteromonocycle, named "benzo" + the name of the heteroring with the
 * hetero atom locants of the whole system in front: 1,3-benzodioxole, benzofuran.
 */
class BenzoHeterocycle extends SimplePart {

    private final RingSystem rs;
    private final Molecule heteroRing;

    private BenzoHeterocycle(Molecule m, int[] atomIndexMap, RingSystem rs, Molecule heteroRing) {
        super(m, atomIndexMap);
        this.rs = rs;
        this.heteroRing = heteroRing;
    }

    /**
     * @return the namer of a two-ring system made of a benzene and a heteroring, or null for any
     *         other system
     */
    static SimplePart create(Molecule m, int[] atomIndexMap, RingSystem rs) {
        if (rs.rings.length != 2) {
            return null;
        }
        int benzene = -1;
        for (int r = 0; r < 2; r++) {
            if (isBenzene(m, rs, rs.rings[r])) {
                benzene = r;
            }
        }
        if (benzene == -1) {
            return null;
        }
        int[] hetero = rs.rings[1 - benzene];
        boolean hasHetero = false;
        int[] local = new int[hetero.length];
        for (int i = 0; i < hetero.length; i++) {
            local[i] = rs.local(hetero[i]);
            if (m.getAtom(local[i]).getAtno() != 6) {
                hasHetero = true;
            }
        }
        if (!hasHetero) {
            return null;
        }
        Molecule ring = new SubmoleculeBuilder(m, local).getMolecule();
        // the fusion atoms are unsaturated in the benzene ring: where the Kekule structure puts
        // their double bonds there, the heteroring is named with the fusion bond double
        IntVector fusion = new IntVector();
        for (int i = 0; i < hetero.length; i++) {
            if (Util.indexOf(hetero[i], rs.rings[benzene]) >= 0) {
                fusion.add(i);
            }
        }
        IntVector saturated = SaturationAnalyser.saturatedAtoms(ring);
        if (fusion.size() == 2 && saturated.indexOf(fusion.get(0)) >= 0 && saturated.indexOf(fusion.get(1)) >= 0) {
            ring.getAtom(fusion.get(0)).getBondTo(ring.getAtom(fusion.get(1))).setType(2);
        }
        return new BenzoHeterocycle(m, atomIndexMap, rs, ring);
    }

    private static boolean isBenzene(Molecule m, RingSystem rs, int[] ring) {
        if (ring.length != 6) {
            return false;
        }
        for (int a : ring) {
            if (m.getAtom(rs.local(a)).getAtno() != 6) {
                return false;
            }
        }
        return true;
    }

    boolean cyclic() {
        return true;
    }

    /**
     * The name implies the most double bonds; saturated atoms are named by hydro prefixes.
     */
    boolean hasRetainedName() {
        return true;
    }

    boolean ignoreBonds() {
        return true;
    }

    /**
     * Peripheral numberings of the system, those giving the lowest locants to the hetero atoms.
     */
    int[][][] recognize() {
        int[] order = rs.getLinearFusedRings();
        int[][] numberings = rs.linearFusedNumberings(order, originalMolecule.getAtomCount());
        int[][][] result = new int[numberings.length][][];
        for (int i = 0; i < numberings.length; i++) {
            result[i] = new int[][] {null, numberings[i]};
        }
        return HeteroAnalyser.bestHeteroResults(originalMolecule, result);
    }

    String nameDescriptor(int[] descriptor, int[] numbering, boolean firstOrder, boolean spiro) {
        int n = heteroRing.getAtomCount();
        int[] locants = new int[n];
        for (int i = 0; i < n; i++) {
            locants[i] = i + 1;
        }
        String ring = Monocycle.getName(heteroRing, locants, false, false, false, n);
        StringBuffer sb = new StringBuffer("benzo");
        Util.appendRemovingDoubleVowel(ring, sb);
        return sb.toString();
    }
}
