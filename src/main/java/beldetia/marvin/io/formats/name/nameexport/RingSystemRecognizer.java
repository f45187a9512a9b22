/*
 * Groups the smallest rings of a molecule into ring systems and records the spiro atoms joining
 * them. The RingTree constructor merges rings sharing at least two atoms by union-find, then makes
 * one RingSystem per group with sorted atoms. Next it adds each atom found in two or more systems
 * as a link on every owner, written to the parallel connections and spiroAtoms lists. isSpiroUnion
 * afterwards reads only those links.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 * Finds the ring systems of a molecule and how they are joined by spiro atoms.
 */
final class RingSystemRecognizer {

    private RingSystemRecognizer() {
    }

    /**
     * The ring systems of a molecule as a tree: the systems are the nodes, spiro atoms the edges.
     */
    static class RingTree {

        /**
         * A system's position in this array is the index that other systems store in their
         * connections.
         */
        RingSystem[] ringSystems;

        /**
         * Number of ring systems.
         */
        int size;

        /**
         * Spiro atoms shared by three rings systems.
         */
        IntVector threeRingSpiroAtoms = new IntVector();

        RingTree(Molecule m) {
            int[][] sssr = m.getSSSR();
            int n = sssr.length;
            // union-find of rings sharing a bond
            int[] group = new int[n];
            for (int i = 0; i < n; i++) {
                group[i] = i;
            }
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    // Two common atoms mean a shared bond (ortho-fusion), so the rings join one
                    // system; rings meeting at a single atom stay apart and are linked later as a
                    // spiro junction.
                    if (shared(sssr[i], sssr[j]) >= 2) {
                        union(group, i, j);
                    }
                }
            }
            ArrayList<RingSystem> systems = new ArrayList<RingSystem>();
            ArrayList<Integer> roots = new ArrayList<Integer>();
            for (int i = 0; i < n; i++) {
                int r = find(group, i);
                // Each group is emitted once, in order of its first ring: with rings 0 and 2 fused
                // and ring 1 alone, the systems are {0,2} then {1}.
                if (roots.contains(r)) {
                    continue;
                }
                roots.add(r);
                ArrayList<int[]> rings = new ArrayList<int[]>();
                IntVector atoms = new IntVector();
                for (int j = 0; j < n; j++) {
                    if (find(group, j) == r) {
                        rings.add(sssr[j]);
                        for (int a : sssr[j]) {
                            if (atoms.indexOf(a) == -1) {
                                atoms.add(a);
                            }
                        }
                    }
                }
                int[] sorted = atoms.toArray();
                // Sorting is required because RingSystem.local finds atoms by binary search.
                java.util.Arrays.sort(sorted);
                systems.add(new RingSystem(sorted, rings.toArray(new int[rings.size()][])));
            }
            ringSystems = systems.toArray(new RingSystem[systems.size()]);
            size = ringSystems.length;
            // spiro atoms: atoms shared by two systems
            for (int a = 0; a < m.getAtomCount(); a++) {
                IntVector owners = new IntVector();
                for (int s = 0; s < size; s++) {
                    // local returns a non-negative index only when the atom belongs to the system.
                    if (ringSystems[s].local(a) >= 0) {
                        owners.add(s);
                    }
                }
                if (owners.size() < 2) {
                    continue;
                }
                if (owners.size() == 3) {
                    threeRingSpiroAtoms.add(a);
                }
                // Every ordered pair of owners is linked, so an atom in three systems adds two
                // entries to each owner; adding to both lists together keeps them parallel.
                for (int i = 0; i < owners.size(); i++) {
                    for (int j = 0; j < owners.size(); j++) {
                        if (i != j) {
                            ringSystems[owners.get(i)].connections.add(owners.get(j));
                            ringSystems[owners.get(i)].spiroAtoms.add(a);
                        }
                    }
                }
            }
        }

        /**
         * Whether the ring systems are joined only through spiro atoms, without chains between them.
         */
        boolean isSpiroUnion(Molecule m) {
            for (RingSystem rs : ringSystems) {
                // With several systems, one that has no spiro link must be joined to the others
                // some other way; a single system is never a spiro union.
                if (rs.connections.size() == 0 && size > 1) {
                    return false;
                }
            }
            return size > 1;
        }

        private static int shared(int[] r1, int[] r2) {
            int c = 0;
            for (int a : r1) {
                for (int b : r2) {
                    if (a == b) {
                        c++;
                    }
                }
            }
            return c;
        }

        private static int find(int[] g, int i) {
            // Follows parent links to the root; union then points the root of i at the root of j.
            while (g[i] != i) {
                i = g[i];
            }
            return i;
        }

        private static void union(int[] g, int i, int j) {
            g[find(g, i)] = find(g, j);
        }
    }
}
