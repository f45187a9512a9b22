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
        if (tree.size > 1) {
            if (isOnlySpiro(f, tree)) {
                return GeneralSpiroNamer.create(tree, f);
            }
            throw new IUPACNamer.UnsupportedError("ring assemblies and ring systems joined by chains");
        }
        return ringParent(f, tree.ringSystems[0], owners);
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
     * A ring system as the parent, with the acyclic branches on its atoms as prefixes or suffixes.
     */
    private Part ringParent(Molecule f, RingSystem rs, HashMap owners) {
        SubmoleculeBuilder builder = rs.computeMolecule(f);
        int[] map = builder.atomIndexMap.toArray();
        SimplePart parent = rs.create(builder.getMolecule(), map);
        parent.owners = owners;
        ArrayList<Part> branches = new ArrayList<Part>();
        IntVector positions = new IntVector();
        for (int local = 0; local < map.length; local++) {
            MolAtom ringAtom = f.getAtom(map[local]);
            for (int j = 0; j < ringAtom.getBondCount(); j++) {
                MolBond b = ringAtom.getBond(j);
                MolAtom x = b.getOtherAtom(ringAtom);
                if (rs.local(f.indexOf(x)) >= 0 || x.getAtno() == 1) {
                    continue;
                }
                branches.add(new Acyclic(f, owners, ringAtom, x, topologyAnalyser).branch());
                positions.add(local);
            }
        }
        for (int local = 0; local < map.length; local++) {
            owners.put(SubmoleculeBuilder.originalAtom(f.getAtom(map[local])), parent);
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
