package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.modules.SubstructureSearch;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * One ring system of a molecule: rings joined by shared bonds (ortho-fusion). Ring systems joined
 * through a single shared atom are spiro-connected; the ring tree keeps, for each system, the
 * systems it is connected to and the spiro atoms. Atom indexes are those of the molecule the
 * system was found in; the local indexes of the system's own molecule follow the order of atoms.
 */
class RingSystem {

    /**
     * The atoms of the system (ascending indexes of the whole molecule).
     */
    int[] atoms;

    /**
     * The smallest rings of the system, as atom indexes of the whole molecule in ring order.
     */
    int[][] rings;

    /**
     * Indexes of the ring systems connected to this one through spiro atoms.
     */
    IntVector connections = new IntVector();

    /**
     * The spiro atoms, parallel to connections.
     */
    IntVector spiroAtoms = new IntVector();

    RingSystem(int[] atoms, int[][] rings) {
        this.atoms = atoms;
        this.rings = rings;
    }

    /**
     * For a ring assembly (RingAssembly.find): its ring systems in a row, the atoms joining them and
     * the fragment they are in; null for any other system.
     */
    RingSystem[] assembly;
    int[][] assemblyJunctions;
    Molecule assemblyMolecule;

    /**
     * The system of the atoms and rings of both systems (two monocycles joined by a spiro atom,
     * named by the von Baeyer method; a ring assembly).
     */
    static RingSystem union(RingSystem a, RingSystem b) {
        IntVector all = new IntVector();
        for (int[] atoms : new int[][] {a.atoms, b.atoms}) {
            for (int x : atoms) {
                if (all.indexOf(x) == -1) {
                    all.add(x);
                }
            }
        }
        int[] sorted = all.toArray();
        Arrays.sort(sorted);
        int[][] rings = new int[a.rings.length + b.rings.length][];
        System.arraycopy(a.rings, 0, rings, 0, a.rings.length);
        System.arraycopy(b.rings, 0, rings, a.rings.length, b.rings.length);
        return new RingSystem(sorted, rings);
    }

    int local(int atom) {
        return Arrays.binarySearch(atoms, atom);
    }

    /**
     * Cuts the atoms of the system out of the molecule.
     */
    SubmoleculeBuilder computeMolecule(Molecule mol) {
        // a monocycle is numbered round its atoms in their order: cut out in ring order
        return new SubmoleculeBuilder(mol, rings.length == 1 ? rings[0] : atoms);
    }

    /**
     * The namer of the system: a ring system with a retained name, a ring, a benzo-fused heteromonocycle or a fused system of two
     * components.
     */
    SimplePart create(Molecule m, int[] atomIndexMap) {
        if (assembly != null) {
            return RingAssembly.create(m, atomIndexMap, this);
        }
        SimplePart spiro = SpiroMonocycles.create(m, atomIndexMap, this);
        if (spiro != null) {
            return spiro;
        }
        SimplePart retained = Retained.create(m, atomIndexMap);
        if (retained != null) {
            return retained;
        }
        if (rings.length == 1) {
            return new Monocycle(m, atomIndexMap);
        }
        if (rings.length == 2) {
            SimplePart benzo = BenzoHeterocycle.create(m, atomIndexMap, this);
            if (benzo != null) {
                return benzo;
            }
        }
        SimplePart fused = GeneralFusedRingSystem.create(m, atomIndexMap, this);
        if (fused == null) {
            throw new IUPACNamer.UnsupportedError("ring system of " + rings.length + " rings");
        }
        return fused;
    }

    /**
     * The rings in a row when each ring shares a bond with the next one only (the fusion graph is
     * a path), as ring indexes from one end; null otherwise.
     */
    int[] getLinearFusedRings() {
        int n = rings.length;
        int[] degree = new int[n];
        boolean[][] fused = new boolean[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                if (sharedAtoms(rings[i], rings[j]) == 2) {
                    fused[i][j] = fused[j][i] = true;
                    degree[i]++;
                    degree[j]++;
                }
            }
        }
        int start = -1;
        for (int i = 0; i < n; i++) {
            if (degree[i] > 2) {
                return null;
            }
            if (degree[i] <= 1 && start == -1) {
                start = i;
            }
        }
        if (start == -1) {
            return null;
        }
        int[] order = new int[n];
        boolean[] used = new boolean[n];
        order[0] = start;
        used[start] = true;
        for (int k = 1; k < n; k++) {
            int next = -1;
            for (int j = 0; j < n; j++) {
                if (!used[j] && fused[order[k - 1]][j]) {
                    next = j;
                    break;
                }
            }
            if (next == -1) {
                return null;
            }
            order[k] = next;
            used[next] = true;
        }
        return order;
    }

    private static int sharedAtoms(int[] r1, int[] r2) {
        int n = 0;
        for (int a : r1) {
            for (int b : r2) {
                if (a == b) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * For three rings fused in a row, whether the fusion in the middle ring is angular: then the
     * atom of the third ring next to its fusion atom on the short side of the middle ring (local
     * index), where the peripheral numbering starts, is returned, else -1 (linear fusion, the
     * two fusion bonds opposite).
     */
    int computeAngle(int r1, int r2, int r3) {
        int[] middle = rings[r2];
        int n = middle.length;
        IntVector f1 = new IntVector();
        IntVector f2 = new IntVector();
        for (int i = 0; i < n; i++) {
            if (contains(rings[r1], middle[i])) {
                f1.add(i);
            }
            if (contains(rings[r3], middle[i])) {
                f2.add(i);
            }
        }
        if (f1.size() != 2 || f2.size() != 2) {
            return -1;
        }
        // distances around the ring between the fusion bonds
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                int a = f1.get(i);
                int b = f2.get(j);
                int d = Math.min((a - b + n) % n, (b - a + n) % n);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = b;
                }
            }
        }
        // with the fusion bonds opposite, both gaps between them are equal
        if (bestDistance * 2 >= n - 2) {
            return -1;
        }
        // locant 1: the atom of the third ring next to that fusion atom (benzo[h]quinoline)
        int[] last = rings[r3];
        int k = Util.indexOf(middle[best], last);
        int next = last[(k + 1) % last.length];
        return local(contains(middle, next) ? last[(k + last.length - 1) % last.length] : next);
    }

    private static boolean contains(int[] a, int v) {
        for (int x : a) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }

    /**
     * Numberings of a system of rings fused in a row (given by ringOrder): around the periphery,
     * each starting at an atom after a fusion atom, in both directions; fusion atoms take the
     * number of the atom before them with a letter (4a, 4b...). The result is indexed by the local
     * atom indexes of the system; locants are encoded as by Util.locant.
     */
    int[][] linearFusedNumberings(int[] ringOrder, int atomCount) {
        HashMap<Long, Integer> edges = new HashMap<Long, Integer>();
        for (int[] ring : rings) {
            for (int i = 0; i < ring.length; i++) {
                long key = key(ring[i], ring[(i + 1) % ring.length]);
                Integer c = edges.get(key);
                edges.put(key, c == null ? 1 : c + 1);
            }
        }
        ArrayList<int[]> perimeterEdges = new ArrayList<int[]>();
        boolean[] fusion = new boolean[atomCount];
        for (Long k : edges.keySet()) {
            int a = local((int) (k / 1000000L));
            int b = local((int) (k % 1000000L));
            if (edges.get(k) == 1) {
                perimeterEdges.add(new int[] {a, b});
            } else {
                fusion[a] = true;
                fusion[b] = true;
            }
        }
        int[] perimeter = walk(perimeterEdges, atomCount);
        if (perimeter == null) {
            return new int[0][];
        }
        ArrayList<int[]> result = new ArrayList<int[]>();
        int p = perimeter.length;
        for (int dir = 0; dir < 2; dir++) {
            for (int s = 0; s < p; s++) {
                int startAtom = perimeter[s];
                int before = perimeter[dir == 0 ? (s + p - 1) % p : (s + 1) % p];
                if (fusion[startAtom] || !fusion[before]) {
                    continue;
                }
                int[] numbering = new int[atomCount];
                int number = 0;
                int letter = 0;
                for (int k = 0; k < p; k++) {
                    int atom = perimeter[dir == 0 ? (s + k) % p : (s - k + p) % p];
                    if (fusion[atom]) {
                        letter++;
                        numbering[atom] = Util.locant(number, 0, letter, 0);
                    } else {
                        number++;
                        letter = 0;
                        numbering[atom] = number;
                    }
                }
                // interior atoms (not on the periphery) follow with further letters
                for (int a = 0; a < atomCount; a++) {
                    if (numbering[a] == 0) {
                        letter++;
                        numbering[a] = Util.locant(number, 0, letter, 0);
                    }
                }
                result.add(numbering);
            }
        }
        return result.toArray(new int[result.size()][]);
    }

    private static long key(int a, int b) {
        return Math.min(a, b) * 1000000L + Math.max(a, b);
    }

    /**
     * The cycle formed by the periphery edges, as local atom indexes in order; null if they do not
     * form one cycle.
     */
    private static int[] walk(ArrayList<int[]> edges, int atomCount) {
        ArrayList<IntVector> nb = new ArrayList<IntVector>();
        for (int i = 0; i < atomCount; i++) {
            nb.add(new IntVector());
        }
        for (int[] e : edges) {
            nb.get(e[0]).add(e[1]);
            nb.get(e[1]).add(e[0]);
        }
        int start = edges.isEmpty() ? -1 : edges.get(0)[0];
        if (start < 0) {
            return null;
        }
        IntVector cycle = new IntVector();
        int prev = -1;
        int cur = start;
        do {
            if (nb.get(cur).size() != 2) {
                return null;
            }
            cycle.add(cur);
            int next = nb.get(cur).get(0) != prev ? nb.get(cur).get(0) : nb.get(cur).get(1);
            prev = cur;
            cur = next;
        } while (cur != start && cycle.size() <= atomCount);
        return cycle.size() == edges.size() ? cycle.toArray() : null;
    }

    /**
     * A ring system with a retained name of the dictionary (naphthalene, anthracene, indole,
     * adamantane...). Its numberings are those of the dictionary labels, one per match of the
     * entry (the symmetric ones included), and the modifiers choose among them.
     */
    static class Retained extends SimplePart {

        private final String name;
        private final int[][] numberings;

        /**
         * A saturated system named by its mancude entry: all its atoms take hydro prefixes.
         */
        boolean perhydro;

        private Retained(Molecule m, int[] atomIndexMap, String name, int[][] numberings) {
            super(m, atomIndexMap);
            this.name = name;
            this.numberings = numberings;
        }

        static SimplePart create(Molecule m, int[] atomIndexMap) {
            int n = m.getAtomCount();
            int saturation = SaturationAnalyser.saturation(m);
            for (Dictionary.Structure entry : NamingCentral.fusedParents().getStructures()) {
                Molecule query = entry.getQuery();
                if (query.getAtomCount() != n) {
                    continue;
                }
                // a mancude name for an unsaturated system (hydro prefixes for its saturated
                // atoms) and for a saturated fused one (decahydronaphthalene) unless the entry is
                // not for saturated systems, a saturated one for a saturated system
                boolean aromaticQuery = !SaturationAnalyser.isSaturated(query);
                if (aromaticQuery ? saturation == SaturationAnalyser.NO_MANCUDE_FORM
                        || saturation == SaturationAnalyser.SATURATED && (entry.notSaturated || m.getSSSR().length == 1)
                        : saturation != SaturationAnalyser.SATURATED) {
                    continue;
                }
                SubstructureSearch search = new SubstructureSearch();
                search.setIgnoreBondType(true);
                search.setQuery(query);
                search.setTarget(m);
                if (!search.findFirst()) {
                    continue;
                }
                String label0 = query.getAtom(0).getAliasstr();
                if (label0 == null || label0.length() == 0) {
                    // an entry without locants (benzene) is a ring numbered as any other
                    final String ringName = entry.getName(m, search.getResult());
                    if (ringName == null || m.getSSSR().length != 1 || !SaturationAnalyser.isMancude(m)) {
                        continue;
                    }
                    return new Monocycle(m, atomIndexMap) {
                        String nameDescriptor(int[] numbering, int[] locants, boolean firstOrder, boolean spiro,
                                boolean asSubstituent) {
                            return spiro ? "cyclo" : ringName;
                        }

                        boolean ignoreBonds() {
                            return true;
                        }

                        /**
                         * The name implies the double bonds.
                         */
                        boolean hasRetainedName() {
                            return true;
                        }

                        /**
                         * As a carbocycle: one substituent takes no locant.
                         */
                        boolean needsLocants() {
                            return modifiers.getNumberOfLocants() > 1;
                        }
                    };
                }
                ArrayList<int[]> found = new ArrayList<int[]>();
                String name = null;
                do {
                    int[] match = search.getResult();
                    String matchName = entry.getName(m, match);
                    if (matchName == null) {
                        continue;
                    }
                    int[] numbering = new int[n];
                    boolean labelled = true;
                    for (int i = 0; i < n; i++) {
                        String label = query.getAtom(i).getAliasstr();
                        if (label == null || label.length() == 0) {
                            labelled = false;
                            break;
                        }
                        numbering[match[i]] = Util.locant(label);
                    }
                    if (labelled) {
                        name = matchName;
                        found.add(numbering);
                    }
                } while (search.findNext());
                if (name != null) {
                    Retained r = new Retained(m, atomIndexMap, name, found.toArray(new int[found.size()][]));
                    r.perhydro = aromaticQuery && saturation == SaturationAnalyser.SATURATED;
                    return r;
                }
            }
            return null;
        }

        int[][][] recognize() {
            int[][][] result = new int[numberings.length][][];
            for (int i = 0; i < numberings.length; i++) {
                result[i] = new int[][] {null, numberings[i]};
            }
            return result;
        }

        boolean cyclic() {
            return true;
        }

        boolean hasRetainedName() {
            return true;
        }

        /**
         * The double bonds of a mancude system are implied by its name.
         */
        boolean ignoreBonds() {
            return true;
        }

        /**
         * The hetero atoms are part of the retained name.
         */
        boolean ignoreHeteroAtoms() {
            return true;
        }

        String nameDescriptor(int[] descriptor, int[] numbering, boolean firstOrder, boolean spiro) {
            return name;
        }
    }
}
