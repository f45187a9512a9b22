package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Two identical mancude ring systems joined by a single bond, named as a ring assembly (IUPAC
 * P-28): the locants of the junction atoms and "bi" before the name of the ring (biphenyl,
 * 2,2'-bipyridine). Each ring keeps its own numbering, with the junction atom as low as that
 * numbering allows; the atoms of the second ring take primed locants.
 */
class RingAssembly extends SimplePart {

    /**
     * The numberings of each component (local indexes of the assembly, 0 where the atom is not in
     * the component) that give its junction atom the lowest locant.
     */
    private final int[][][] componentNumberings;

    /**
     * The local junction atom of each component.
     */
    private final int[] junctions;

    /**
     * Per local atom, the component it belongs to.
     */
    private final int[] componentOf;

    /**
     * The name of the bare component (pyridine), or "phenyl" for benzene.
     */
    private final String componentName;

    private RingAssembly(Molecule m, int[] atomIndexMap, int[][][] componentNumberings, int[] junctions,
                         int[] componentOf, String componentName) {
        super(m, atomIndexMap);
        this.componentNumberings = componentNumberings;
        this.junctions = junctions;
        this.componentOf = componentOf;
        this.componentName = componentName;
    }

    /**
     * The ring assembly of two systems a and b of the fragment f joined by the bond between the
     * atoms ja and jb (indexes of f), or null if the systems are not identical mancude rings.
     */
    static RingSystem find(Molecule f, RingSystem a, RingSystem b, int ja, int jb) {
        SimplePart pa = component(f, a);
        SimplePart pb = component(f, b);
        if (pa.getAtomCount() != pb.getAtomCount()
                || SaturationAnalyser.saturation(pa.originalMolecule) != SaturationAnalyser.MANCUDE
                || SaturationAnalyser.saturation(pb.originalMolecule) != SaturationAnalyser.MANCUDE
                || !pa.getName().equals(pb.getName())) {
            return null;
        }
        RingSystem both = RingSystem.union(a, b);
        both.assembly = new RingSystem[] {a, b};
        both.assemblyJunctions = new int[] {ja, jb};
        both.assemblyMolecule = f;
        return both;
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
        int[][][] numberings = new int[2][][];
        int[] junctions = new int[2];
        int[] componentOf = new int[n];
        String name = null;
        for (int c = 0; c < 2; c++) {
            RingSystem crs = rs.assembly[c];
            SubmoleculeBuilder builder = crs.computeMolecule(f);
            int[] map = builder.atomIndexMap.toArray();
            SimplePart part = crs.create(builder.getMolecule(), map);
            if (name == null) {
                name = part.isBenzene() ? "phenyl" : part.getName();
            }
            int junction = Util.indexOf(rs.assemblyJunctions[c], map);
            part.setRadical(part.originalMolecule.getAtom(junction), 1);
            int[][][] best = part.bestNumberings(true);
            numberings[c] = new int[best.length][];
            for (int k = 0; k < best.length; k++) {
                numberings[c][k] = new int[n];
                for (int i = 0; i < map.length; i++) {
                    numberings[c][k][Util.indexOf(map[i], atomIndexMap)] = best[k][1][i];
                }
            }
            for (int i = 0; i < map.length; i++) {
                componentOf[Util.indexOf(map[i], atomIndexMap)] = c;
            }
            junctions[c] = Util.indexOf(rs.assemblyJunctions[c], atomIndexMap);
        }
        return new RingAssembly(m, atomIndexMap, numberings, junctions, componentOf, name);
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
     * The numberings as {primes, numbering}: either component unprimed, each with any of its
     * numberings.
     */
    int[][][] recognize() {
        ArrayList<int[][]> result = new ArrayList<int[][]>();
        int n = getAtomCount();
        for (int first = 0; first < 2; first++) {
            for (int[] na : componentNumberings[first]) {
                for (int[] nb : componentNumberings[1 - first]) {
                    int[] numbering = new int[n];
                    int[] prime = new int[n];
                    for (int i = 0; i < n; i++) {
                        boolean unprimed = componentOf[i] == first;
                        numbering[i] = unprimed ? na[i] : nb[i];
                        prime[i] = unprimed ? 0 : 1;
                    }
                    result.add(new int[][] {prime, numbering});
                }
            }
        }
        return result.toArray(new int[result.size()][][]);
    }

    /**
     * Chooses the numbering with the lowest (primed) locants for the modifiers.
     */
    String getName() {
        int[][][] numbers = bestNumberings(false);
        int[][] best = null;
        for (int[][] c : numbers) {
            if (best == null || modifiers.compare(c[1], c[0], best[1], best[0]) < 0) {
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
        sb.append(skeleton);
        modifiers.printSuffix(numbering, primes, false, false, sb);
        return modifiers.getFullName(sb.toString());
    }

    /**
     * The junction locants and "bi" before the name of the ring; none for biphenyl.
     */
    String nameDescriptor(int[] prime, int[] numbering, boolean firstOrder, boolean spiro) {
        if (componentName == "phenyl") {
            return "biphenyl";
        }
        String ring = componentName.startsWith("cyclo") || componentName.indexOf('-') >= 0
                ? Util.parenthesize(componentName) : componentName;
        int first = prime[junctions[0]] == 0 ? 0 : 1;
        return Util.locant(Util.locant(junctions[first], numbering, prime)) + ","
                + Util.locant(Util.locant(junctions[1 - first], numbering, prime)) + "-bi" + ring;
    }
}
