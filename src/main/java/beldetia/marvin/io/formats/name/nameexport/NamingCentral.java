package beldetia.marvin.io.formats.name.nameexport;

import beldetia.calculations.TopologyAnalyser;
import beldetia.marvin.modules.SubstructureSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Drives the naming of a structure: resolves aromatic bonds, splits the structure into fragments,
 * and names each fragment from its parent (a ring system, an acyclic chain or a single atom) with
 * the substituents, suffixes and modifiers hanging on it.
 */
public class NamingCentral {

    /**
     * Set when the namer is called from another module on a structure that may keep aromatic bonds
     * (these are then not described).
     */
    static boolean foreignCall = false;

    /**
     * Topology of the molecule being named.
     */
    static TopologyAnalyser topologyAnalyser;

    /**
     * Relative stereo: 0 until the first descriptor is written, then 1 when the first centre is R*
     * and 2 when it is S* (the descriptors are then swapped so the first one is R*).
     */
    static int relativeStereoSwapRS = 0;

    private Molecule molecule;

    /**
     * Whether every stereocentre of the molecule belongs to a relative (AND/OR) stereo group.
     */
    static boolean isAllRelativeStereo() {
        Molecule m = SubmoleculeBuilder.globalMolecule;
        if (m == null) {
            return false;
        }
        boolean any = false;
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (m.getChirality(i) == 0) {
                continue;
            }
            any = true;
            int type = m.getAtom(i).getStereoGroupType();
            if (type != StereoConstants.STGRP_AND && type != StereoConstants.STGRP_OR) {
                return false;
            }
        }
        return any;
    }

    /**
     * The name of the molecule.
     */
    String getName(Molecule m) throws IUPACNamer.Error {
        molecule = m.cloneMolecule();
        molecule.implicitizeHydrogens(0);
        if (!molecule.dearomatize() && !foreignCall) {
            throw new IUPACNamer.Failure("The structure could not be dearomatized");
        }
        unchargeNOxides(molecule);
        SubmoleculeBuilder.reset(molecule);
        GroupSearch.resetStats();
        relativeStereoSwapRS = 0;
        topologyAnalyser = new TopologyAnalyser();
        topologyAnalyser.setMolecule(molecule);

        int[] fragIds = molecule.getFragIds();
        int fragments = 0;
        for (int id : fragIds) {
            fragments = Math.max(fragments, id + 1);
        }
        Part[] parts = new Part[fragments];
        for (int f = 0; f < fragments; f++) {
            IntVector atoms = new IntVector();
            for (int i = 0; i < fragIds.length; i++) {
                if (fragIds[i] == f) {
                    atoms.add(i);
                }
            }
            Molecule fragment = fragments == 1 ? molecule
                    : new SubmoleculeBuilder(molecule, atoms.toArray()).getMolecule();
            parts[f] = namePart(fragment);
        }
        return new Compound(parts).getName();
    }

    /**
     * Writes charge-separated nitrogen oxides ([N+][O-]: nitro, N-oxides) in the pentavalent
     * form N=O of the group dictionary.
     */
    private static void unchargeNOxides(Molecule mol) {
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            MolAtom n = b.getAtom1().getAtno() == 7 ? b.getAtom1() : b.getAtom2();
            MolAtom o = b.getOtherAtom(n);
            if (b.getType() == 1 && n.getAtno() == 7 && n.getCharge() == 1 && o.getAtno() == 8
                    && o.getCharge() == -1 && o.getBondCount() == 1 && n.getImplicitHcount() == 0) {
                n.setCharge(0);
                o.setCharge(0);
                b.setType(2);
            }
        }
    }

    /**
     * The part naming one connected fragment.
     */
    private Part namePart(Molecule f) {
        if (f.getAtomCount() == 1) {
            return new MonoNuclear(f);
        }
        HashMap owners = new HashMap();
        if (f.getSSSR().length == 0) {
            for (int i = 0; i < f.getAtomCount(); i++) {
                if (f.getAtom(i).getAtno() == 6) {
                    return new Acyclic(f, owners, null, null, topologyAnalyser).branch();
                }
            }
            // a chain of hetero atoms (hydrazine, disilane...)
            return new Chain(f);
        }
        RingSystemRecognizer.RingTree tree = new RingSystemRecognizer.RingTree(f);
        if (tree.size == 2 && tree.ringSystems[0].rings.length == 1 && tree.ringSystems[1].rings.length == 1
                && tree.ringSystems[0].connections.size() > 0) {
            // two monocycles joined by a spiro atom are one system: spiro[4.5]decane
            tree.ringSystems = new RingSystem[] {RingSystem.union(tree.ringSystems[0], tree.ringSystems[1])};
            tree.size = 1;
        }
        RingSystem assembly = tree.size >= 2 ? ringAssembly(f, tree.ringSystems) : null;
        if (assembly != null) {
            tree.ringSystems = new RingSystem[] {assembly};
            tree.size = 1;
        }
        ringTree = tree;
        ringTreeMolecule = f;
        if (tree.size > 1 && isOnlySpiro(f, tree)) {
            return GeneralSpiroNamer.create(tree, f);
        }
        for (RingSystem rs : tree.ringSystems) {
            if (rs.connections.size() > 0) {
                throw new IUPACNamer.UnsupportedError("spiro ring systems with chains or other rings");
            }
        }
        int parent = parentRingSystem(f, tree);
        if (parent < 0) {
            return new Acyclic(f, owners, null, null, topologyAnalyser).branch();
        }
        return ringPart(f, tree.ringSystems[parent], owners, null, null);
    }

    /**
     * The ring assembly of identical ring systems joined in a row, each to the next by one single
     * bond (biphenyl, terphenyl), or null.
     */
    private static RingSystem ringAssembly(Molecule f, RingSystem[] systems) {
        int k = systems.length;
        // link[s][t]: the atom of system s bonded to system t, or -1
        int[][] link = new int[k][k];
        for (int[] row : link) {
            java.util.Arrays.fill(row, -1);
        }
        int[] degree = new int[k];
        for (int i = 0; i < f.getBondCount(); i++) {
            MolBond bond = f.getBond(i);
            int i1 = f.indexOf(bond.getAtom1());
            int i2 = f.indexOf(bond.getAtom2());
            int s1 = -1;
            int s2 = -1;
            for (int s = 0; s < k; s++) {
                s1 = systems[s].local(i1) >= 0 ? s : s1;
                s2 = systems[s].local(i2) >= 0 ? s : s2;
            }
            if (s1 < 0 || s2 < 0 || s1 == s2) {
                continue;
            }
            if (link[s1][s2] != -1 || bond.getType() != 1 || ++degree[s1] > 2 || ++degree[s2] > 2) {
                return null;
            }
            link[s1][s2] = i1;
            link[s2][s1] = i2;
        }
        // the systems in a row from an end
        int end = -1;
        for (int s = 0; s < k; s++) {
            end = degree[s] == 1 && end == -1 ? s : end;
        }
        if (end == -1) {
            return null;
        }
        RingSystem[] row = new RingSystem[k];
        int[][] junctions = new int[k - 1][];
        int previous = -1;
        int current = end;
        for (int r = 0; r < k; r++) {
            row[r] = systems[current];
            int next = -1;
            for (int t = 0; t < k; t++) {
                next = t != previous && link[current][t] != -1 ? t : next;
            }
            if (r < k - 1) {
                if (next == -1) {
                    return null;
                }
                junctions[r] = new int[] {link[current][next], link[next][current]};
            }
            previous = current;
            current = next;
        }
        return RingAssembly.find(f, row, junctions);
    }

    /**
     * The ring systems of the fragment being named (ringTreeMolecule), which the acyclic parts
     * name as ring substituents where they reach them.
     */
    static RingSystemRecognizer.RingTree ringTree;
    static Molecule ringTreeMolecule;

    /**
     * The ring system of the fragment f that holds the atom, or null.
     */
    static RingSystem ringSystemOf(Molecule f, MolAtom a) {
        if (f != ringTreeMolecule || ringTree == null || a == null) {
            return null;
        }
        int i = f.indexOf(a);
        for (RingSystem rs : ringTree.ringSystems) {
            if (rs.local(i) >= 0) {
                return rs;
            }
        }
        return null;
    }

    /**
     * The ring system that is the parent of the fragment, or -1 when an acyclic chain is: the part
     * that bears the most principal characteristic groups (the most senior kind that can be a
     * suffix), rings before chains when they bear as many (then the system with nitrogen, with
     * other hetero atoms, of most rings, of most atoms). With no principal group on either, the
     * one chain is the parent when it joins the ring systems (diphenylmethane).
     */
    private int parentRingSystem(Molecule f, RingSystemRecognizer.RingTree tree) {
        int n = f.getAtomCount();
        // the connected pieces of acyclic carbons
        int[] piece = new int[n];
        java.util.Arrays.fill(piece, -1);
        int pieces = 0;
        for (int i = 0; i < n; i++) {
            if (piece[i] != -1 || !acyclicCarbon(f, f.getAtom(i))) {
                continue;
            }
            IntVector stack = new IntVector();
            stack.add(i);
            piece[i] = pieces;
            while (stack.size() > 0) {
                MolAtom a = f.getAtom(stack.remove(stack.size() - 1));
                for (int j = 0; j < a.getBondCount(); j++) {
                    MolAtom x = a.getBond(j).getOtherAtom(a);
                    int xi = f.indexOf(x);
                    if (piece[xi] == -1 && acyclicCarbon(f, x)) {
                        piece[xi] = pieces;
                        stack.add(xi);
                    }
                }
            }
            pieces++;
        }
        int[] onRing = new int[tree.size];
        int[] onPiece = new int[pieces];
        IntVector bearers = new Acyclic(f, new HashMap(), null, null, topologyAnalyser).principalGroupBearers();
        for (int k = 0; k < bearers.size(); k++) {
            int b = bearers.get(k);
            if (piece[b] >= 0) {
                onPiece[piece[b]]++;
            } else {
                RingSystem rs = ringSystemOf(f, f.getAtom(b));
                for (int r = 0; r < tree.size; r++) {
                    if (tree.ringSystems[r] == rs) {
                        onRing[r]++;
                    }
                }
            }
        }
        int best = 0;
        for (int r = 1; r < tree.size; r++) {
            RingSystem a = tree.ringSystems[r];
            RingSystem b = tree.ringSystems[best];
            int d = onRing[r] != onRing[best] ? onRing[r] - onRing[best]
                    : heteroRank(f, a) != heteroRank(f, b) ? heteroRank(f, a) - heteroRank(f, b)
                    : a.rings.length != b.rings.length ? a.rings.length - b.rings.length
                    : a.atoms.length != b.atoms.length ? a.atoms.length - b.atoms.length
                    : branches(f, a) - branches(f, b);
            if (d > 0) {
                best = r;
            }
        }
        int chain = 0;
        for (int c : onPiece) {
            chain = Math.max(chain, c);
        }
        if (chain > onRing[best]) {
            return -1;
        }
        if (chain == 0 && onRing[best] == 0 && pieces == 1 && tree.size > 1) {
            // the one chain joins ring systems: each system bonded to it is a substituent
            int joined = 0;
            for (RingSystem rs : tree.ringSystems) {
                boolean bonded = false;
                for (int a : rs.atoms) {
                    MolAtom ra = f.getAtom(a);
                    for (int j = 0; j < ra.getBondCount(); j++) {
                        bonded |= piece[f.indexOf(ra.getBond(j).getOtherAtom(ra))] == 0;
                    }
                }
                if (bonded) {
                    joined++;
                }
            }
            if (joined > 1) {
                return -1;
            }
        }
        return best;
    }

    /**
     * Seniority of a ring system by its hetero atoms: 2 with nitrogen, 1 with other hetero atoms,
     * 0 for a carbocycle.
     */
    private static int heteroRank(Molecule f, RingSystem rs) {
        int rank = 0;
        for (int a : rs.atoms) {
            int atno = f.getAtom(a).getAtno();
            rank = Math.max(rank, atno == 7 ? 2 : atno != 6 ? 1 : 0);
        }
        return rank;
    }

    /**
     * The number of bonds from the ring system to other atoms (the more substituted system is
     * the parent).
     */
    private static int branches(Molecule f, RingSystem rs) {
        int n = 0;
        for (int a : rs.atoms) {
            MolAtom ra = f.getAtom(a);
            for (int j = 0; j < ra.getBondCount(); j++) {
                MolAtom x = ra.getBond(j).getOtherAtom(ra);
                n += x.getAtno() != 1 && rs.local(f.indexOf(x)) < 0 ? 1 : 0;
            }
        }
        return n;
    }

    private static boolean acyclicCarbon(Molecule f, MolAtom a) {
        return a.getAtno() == 6 && ringSystemOf(f, a) == null;
    }

    /**
     * Whether the whole fragment is ring systems joined through spiro atoms.
     */
    private static boolean isOnlySpiro(Molecule f, RingSystemRecognizer.RingTree tree) {
        boolean[] inRing = new boolean[f.getAtomCount()];
        for (RingSystem rs : tree.ringSystems) {
            for (int a : rs.atoms) {
                inRing[a] = true;
            }
            if (rs.connections.size() == 0) {
                return false;
            }
        }
        for (boolean b : inRing) {
            if (!b) {
                return false;
            }
        }
        return true;
    }

    /**
     * A ring system as the parent, or as a substituent bonded through its atom radical to the
     * atom root of its parent, with the branches on its atoms (acyclic ones, other ring systems)
     * as prefixes or suffixes.
     */
    static Part ringPart(Molecule f, RingSystem rs, HashMap owners, MolAtom root, MolAtom radical) {
        SubmoleculeBuilder builder = rs.computeMolecule(f);
        int[] map = builder.atomIndexMap.toArray();
        SimplePart parent = rs.create(builder.getMolecule(), map);
        parent.owners = owners;
        if (radical != null) {
            parent.root = root;
            parent.setRadical(parent.originalMolecule.getAtom(Util.indexOf(f.indexOf(radical), map)),
                    root.getBondTo(radical).getType());
        }
        for (int local = 0; local < map.length; local++) {
            owners.put(SubmoleculeBuilder.originalAtom(f.getAtom(map[local])), parent);
        }
        ArrayList<Part> branches = new ArrayList<Part>();
        IntVector positions = new IntVector();
        for (int local = 0; local < map.length; local++) {
            MolAtom ringAtom = f.getAtom(map[local]);
            for (int j = 0; j < ringAtom.getBondCount(); j++) {
                MolBond b = ringAtom.getBond(j);
                MolAtom x = b.getOtherAtom(ringAtom);
                if (rs.local(f.indexOf(x)) >= 0 || x.getAtno() == 1 || x == root) {
                    continue;
                }
                branches.add(new Acyclic(f, owners, ringAtom, x, topologyAnalyser).branch());
                positions.add(local);
            }
        }
        if (!branches.isEmpty()) {
            parent.modifiers.findSuffixGroup(f, positions, branches);
            Part[] array = branches.toArray(new Part[branches.size()]);
            parent.modifiers.addSubstituents(positions.toArray(), array);
        }
        return parent;
    }

    /**
     * The IUPAC numbering of a fused ring system: the locant (encoded as by Util.locant) of each
     * atom, the peripheral numbering that gives the hetero atoms the lowest locants. With
     * lowestHetero false the first peripheral numbering is taken.
     */
    public static int[] getNumbering(Molecule mol, boolean lowestHetero) {
        int n = mol.getAtomCount();
        int[] retained = retainedNumbering(mol);
        if (retained != null) {
            return retained;
        }
        RingSystemRecognizer.RingTree tree = new RingSystemRecognizer.RingTree(mol);
        if (tree.size == 1) {
            RingSystem rs = tree.ringSystems[0];
            int[] order = rs.getLinearFusedRings();
            if (order != null && rs.atoms.length == n) {
                int[][] numberings = rs.linearFusedNumberings(order, n);
                if (numberings.length > 0) {
                    if (!lowestHetero) {
                        return numberings[0];
                    }
                    int[][][] candidates = new int[numberings.length][][];
                    for (int i = 0; i < numberings.length; i++) {
                        candidates[i] = new int[][] {null, numberings[i]};
                    }
                    return HeteroAnalyser.bestHeteroResults(mol, candidates)[0][1];
                }
            }
        }
        int[] identity = new int[n];
        for (int i = 0; i < n; i++) {
            identity[i] = i + 1;
        }
        return identity;
    }

    private static Dictionary fusedParents;

    static synchronized Dictionary fusedParents() {
        if (fusedParents == null) {
            fusedParents = new Dictionary();
        }
        return fusedParents;
    }

    /**
     * The numbering of a ring system with a retained name (naphthalene, anthracene, phenanthrene,
     * acridine...): the locants written as labels on the atoms of its dictionary entry, carried
     * over through the match of the whole system. Null if the system is not in the dictionary.
     */
    private static int[] retainedNumbering(Molecule mol) {
        int n = mol.getAtomCount();
        for (Dictionary.Structure entry : fusedParents().structures) {
            Molecule query = entry.getQuery();
            if (query.getAtomCount() != n) {
                continue;
            }
            SubstructureSearch search = new SubstructureSearch();
            search.setIgnoreBondType(true);
            search.setQuery(query);
            search.setTarget(mol);
            if (!search.findFirst()) {
                continue;
            }
            int[] match = search.getResult();
            int[] numbering = new int[n];
            boolean labelled = true;
            for (int i = 0; i < n; i++) {
                String label = query.getAtom(i).getAliasstr();
                if (label == null || label.length() == 0 || match[i] < 0) {
                    labelled = false;
                    break;
                }
                numbering[match[i]] = Util.locant(label);
            }
            if (labelled) {
                return numbering;
            }
        }
        return null;
    }
}
