package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 * Identical mancude ring systems joined in a row, each to the next by a single bond, named as a
 * ring assembly (IUPAC P-28): the locants of the junction atoms and "bi", "ter"... before the name
 * of the ring (biphenyl, 2,2'-bipyridine, 1,1':4',1''-terphenyl). Each ring keeps its own
 * numbering, with the junction atoms as low as that numbering allows; the rings take primes in
 * their order along the row, from the end that gives the junctions the lowest locants.
 */
class RingAssembly extends SimplePart {

    /**
     * Multiplying prefixes of ring assemblies.
     */
    private static final String[] MULTIPLIERS = {"", "", "bi", "ter", "quater", "quinque", "sexi", "septi",
        "octi", "novi", "deci"};

    /**
     * The numberings of each component (local indexes of the assembly, 0 where the atom is not in
     * the component) that give its junction atoms the lowest locants.
     */
    private final int[][][] componentNumberings;

    /**
     * The local junction atoms of each bond between components: {atom of component i, atom of
     * component i + 1}.
     */
    private final int[][] junctions;

    /**
     * Per local atom, the component it belongs to.
     */
    private final int[] componentOf;

    /**
     * The name of the bare component (pyridine), or "phenyl" for benzene.
     */
    private final String componentName;

    private RingAssembly(Molecule m, int[] atomIndexMap, int[][][] componentNumberings, int[][] junctions,
                         int[] componentOf, String componentName) {
        super(m, atomIndexMap);
        this.componentNumberings = componentNumberings;
        this.junctions = junctions;
        this.componentOf = componentOf;
        this.componentName = componentName;
    }

    /**
     * The ring assembly of the systems of the fragment f in a row, system i joined to system i + 1
     * by the bond between the atoms junctions[i] (indexes of f), or null if the systems are not
     * identical mancude rings.
     */
    static RingSystem find(Molecule f, RingSystem[] row, int[][] junctions) {
        if (row.length >= MULTIPLIERS.length) {
            return null;
        }
        String name = null;
        for (RingSystem rs : row) {
            SimplePart part = component(f, rs);
            if (!SaturationAnalyser.isMancude(part.originalMolecule)
                    || (name != null && !name.equals(part.getName()))) {
                return null;
            }
            name = part.getName();
        }
        RingSystem all = row[0];
        for (int i = 1; i < row.length; i++) {
            all = RingSystem.union(all, row[i]);
        }
        all.assembly = row;
        all.assemblyJunctions = junctions;
        all.assemblyMolecule = f;
        return all;
    }

    private static SimplePart component(Molecule f, RingSystem rs) {
        SubmoleculeBuilder builder = rs.computeMolecule(f);
        return rs.create(builder.getMolecule(), builder.atomIndexMap.toArray());
    }

    /**
     * The part of an assembly found by find; m is cut out of the fragment through atomIndexMap.
     */
    static SimplePart create(Molecule m, int[] atomIndexMap, RingSystem rs) {
        Molecule f = rs.assemblyMolecule;
        int n = m.getAtomCount();
        int k = rs.assembly.length;
        int[][][] numberings = new int[k][][];
        int[][] junctions = new int[k - 1][2];
        for (int j = 0; j < k - 1; j++) {
            for (int e = 0; e < 2; e++) {
                junctions[j][e] = Util.indexOf(rs.assemblyJunctions[j][e], atomIndexMap);
            }
        }
        int[] componentOf = new int[n];
        String name = null;
        for (int c = 0; c < k; c++) {
            RingSystem crs = rs.assembly[c];
            SubmoleculeBuilder builder = crs.computeMolecule(f);
            int[] map = builder.atomIndexMap.toArray();
            SimplePart part = crs.create(builder.getMolecule(), map);
            if (name == null) {
                name = part.isBenzene() ? "phenyl" : part.getName();
            }
            // the junction atoms of the component (local indexes of the component)
            IntVector own = new IntVector();
            for (int[] pair : rs.assemblyJunctions) {
                for (int atom : pair) {
                    if (Util.indexOf(atom, map) >= 0) {
                        own.add(Util.indexOf(atom, map));
                    }
                }
            }
            ArrayList<int[]> best = new ArrayList<int[]>();
            int[] lowest = null;
            for (int[] numbering : ownNumberings(part, crs.rings.length == 1)) {
                int[] locants = new int[own.size()];
                for (int i = 0; i < locants.length; i++) {
                    locants[i] = numbering[own.get(i)];
                }
                java.util.Arrays.sort(locants);
                int cmp = lowest == null ? -1 : java.util.Arrays.compare(locants, lowest);
                if (cmp < 0) {
                    best.clear();
                    lowest = locants;
                }
                if (cmp <= 0) {
                    best.add(numbering);
                }
            }
            numberings[c] = new int[best.size()][];
            for (int b = 0; b < best.size(); b++) {
                numberings[c][b] = new int[n];
                for (int i = 0; i < map.length; i++) {
                    numberings[c][b][Util.indexOf(map[i], atomIndexMap)] = best.get(b)[i];
                }
            }
            for (int i = 0; i < map.length; i++) {
                componentOf[Util.indexOf(map[i], atomIndexMap)] = c;
            }
        }
        return new RingAssembly(m, atomIndexMap, numberings, junctions, componentOf, name);
    }

    /**
     * The numberings of a component by its own rules: of a monocycle, round the ring from any atom
     * either way with the lowest locants to the hetero atoms; of a fused system, its own.
     */
    private static int[][] ownNumberings(SimplePart part, boolean monocycle) {
        int[][][] candidates;
        if (monocycle) {
            int size = part.getAtomCount();
            candidates = new int[2 * size][][];
            for (int a = 0; a < size; a++) {
                candidates[2 * a] = new int[][] {null, Util.leftRingNumbering(a, size)};
                candidates[2 * a + 1] = new int[][] {null, Util.rightRingNumbering(a, size)};
            }
            candidates = HeteroAnalyser.bestHeteroResults(part.originalMolecule, candidates);
        } else {
            candidates = part.bestNumberings(false);
        }
        int[][] result = new int[candidates.length][];
        for (int i = 0; i < candidates.length; i++) {
            result[i] = candidates[i][1];
        }
        return result;
    }

    /**
     * The name implies the double bonds of the mancude rings.
     */
    boolean hasRetainedName() {
        return true;
    }

    boolean cyclic() {
        return true;
    }

    /**
     * The numberings as {primes, numbering}: the components primed in their order along the row
     * from either end, each with any of its numberings.
     */
    int[][][] recognize() {
        ArrayList<int[][]> result = new ArrayList<int[][]>();
        int n = getAtomCount();
        int k = componentNumberings.length;
        for (int end = 0; end < 2; end++) {
            int[] choice = new int[k];
            while (true) {
                int[] numbering = new int[n];
                int[] prime = new int[n];
                for (int i = 0; i < n; i++) {
                    int c = componentOf[i];
                    numbering[i] = componentNumberings[c][choice[c]][i];
                    prime[i] = end == 0 ? c : k - 1 - c;
                }
                result.add(new int[][] {prime, numbering});
                int c = 0;
                while (c < k && ++choice[c] == componentNumberings[c].length) {
                    choice[c++] = 0;
                }
                if (c == k) {
                    break;
                }
            }
        }
        return result.toArray(new int[result.size()][][]);
    }

    /**
     * The junction locants in the order they are cited: for each bond from the unprimed end, the
     * locant on its less primed side, then on the other.
     */
    private int[] junctionLocants(int[] prime, int[] numbering) {
        int k = junctions.length;
        int[] result = new int[2 * k];
        for (int[] pair : junctions) {
            int first = prime[pair[0]] < prime[pair[1]] ? 0 : 1;
            int bond = Math.min(prime[pair[0]], prime[pair[1]]);
            result[2 * bond] = numbering[pair[first]];
            result[2 * bond + 1] = numbering[pair[1 - first]];
        }
        return result;
    }

    /**
     * Chooses the numbering with the lowest junction locants, then the lowest (primed) locants for
     * the modifiers.
     */
    String getName() {
        int[][][] numbers = bestNumberings(false);
        int[][] best = null;
        for (int[][] c : numbers) {
            int cmp = best == null ? -1
                    : java.util.Arrays.compare(junctionLocants(c[0], c[1]), junctionLocants(best[0], best[1]));
            if (cmp < 0 || (cmp == 0 && modifiers.compare(c[1], c[0], best[1], best[0]) < 0)) {
                best = c;
            }
        }
        System.arraycopy(best[0], 0, primes, 0, primes.length);
        int[] numbering = best[1];
        StringBuffer sb = new StringBuffer();
        if (modifiers.printPrefix(numbering, primes, sb)) {
            return modifiers.getFullName(sb.toString());
        }
        String skeleton = nameDescriptor(primes, numbering, true, false);
        if (sb.length() > 0 && Character.isDigit(skeleton.charAt(0))) {
            sb.append('-');
        }
        int start = sb.length();
        sb.append(skeleton);
        int end = sb.length();
        modifiers.printSuffix(numbering, primes, false, false, sb);
        // junction locants followed by suffix locants: the assembly in square brackets,
        // [1,1':4',1''-terphenyl]-4-carboxylic acid (the final e of the name may have been elided)
        int dash = end - 1 < sb.length() && sb.charAt(end - 1) == '-' ? end - 1 : end;
        if (Character.isDigit(skeleton.charAt(0)) && dash + 1 < sb.length() && sb.charAt(dash) == '-'
                && Character.isDigit(sb.charAt(dash + 1))) {
            sb.insert(dash, ']').insert(start, '[');
            if (start > 0 && sb.charAt(start - 1) == '-') {
                sb.deleteCharAt(start - 1);
            }
        }
        return modifiers.getFullName(sb.toString());
    }

    /**
     * The junction locants and "bi", "ter"... before the name of the ring; none for biphenyl.
     */
    String nameDescriptor(int[] prime, int[] numbering, boolean firstOrder, boolean spiro) {
        int k = componentNumberings.length;
        if (componentName == "phenyl" && k == 2) {
            return "biphenyl";
        }
        String ring = componentName.startsWith("cyclo") || componentName.indexOf('-') >= 0
                ? Util.parenthesize(componentName) : componentName;
        StringBuffer sb = new StringBuffer();
        String[] cited = new String[junctions.length];
        for (int[] pair : junctions) {
            int first = prime[pair[0]] < prime[pair[1]] ? 0 : 1;
            cited[Math.min(prime[pair[0]], prime[pair[1]])] =
                    Util.locant(Util.locant(pair[first], numbering, prime)) + ","
                    + Util.locant(Util.locant(pair[1 - first], numbering, prime));
        }
        for (int i = 0; i < cited.length; i++) {
            sb.append(i == 0 ? "" : ":").append(cited[i]);
        }
        return sb.append('-').append(MULTIPLIERS[k]).append(ring).toString();
    }
}
