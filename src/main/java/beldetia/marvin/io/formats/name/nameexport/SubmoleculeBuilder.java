package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Cuts parts out of the molecule being named. Every part works on copies of the atoms; for each
 * copy the builder remembers the atom it was copied from (its parent atom) and the atom of the
 * whole molecule it stands for (its original atom), so that the parts can be related to each
 * other and to the global molecule.
 */
class SubmoleculeBuilder {

    /**
     * The whole molecule being named.
     */
    static Molecule globalMolecule;

    private static final Map<MolAtom, MolAtom> originals = Collections.synchronizedMap(new IdentityHashMap<MolAtom, MolAtom>());
    private static final Map<MolAtom, MolAtom> parents = Collections.synchronizedMap(new IdentityHashMap<MolAtom, MolAtom>());

    /**
     * Atom index in the part -> atom index in the molecule it was cut from.
     */
    IntVector atomIndexMap = new IntVector();
    private final Molecule molecule = new Molecule();

    /**
     * Copies the given atoms of mol with the bonds among them.
     */
    SubmoleculeBuilder(Molecule mol, int[] atoms) {
        MolAtom[] copies = new MolAtom[mol.getAtomCount()];
        for (int i = 0; i < atoms.length; i++) {
            MolAtom a = mol.getAtom(atoms[i]);
            MolAtom copy = (MolAtom) a.clone();
            setParentAtom(copy, a);
            setOriginalAtom(copy, a);
            molecule.add(copy);
            copies[atoms[i]] = copy;
            atomIndexMap.add(atoms[i]);
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            MolAtom a1 = copies[mol.indexOf(b.getAtom1())];
            MolAtom a2 = copies[mol.indexOf(b.getAtom2())];
            if (a1 != null && a2 != null) {
                molecule.add(new MolBond(a1, a2, b.getFlags()));
            }
        }
    }

    Molecule getMolecule() {
        return molecule;
    }

    /**
     * Starts naming a new molecule: forgets the atoms of the previous one.
     */
    static void reset(Molecule global) {
        originals.clear();
        parents.clear();
        globalMolecule = global;
    }

    static void setOriginalAtom(MolAtom copy, MolAtom from) {
        originals.put(copy, originalAtom(from));
    }

    static void setParentAtom(MolAtom copy, MolAtom from) {
        parents.put(copy, from);
    }

    /**
     * The atom of the whole molecule the given atom stands for (itself for an atom of it).
     */
    static MolAtom originalAtom(MolAtom atom) {
        if (atom == null) {
            return null;
        }
        MolAtom o = originals.get(atom);
        return o == null ? atom : o;
    }

    /**
     * The atom the given one was copied from (itself if it is not a copy).
     */
    static MolAtom getParentAtom(MolAtom atom) {
        MolAtom p = parents.get(atom);
        return p == null ? atom : p;
    }

    /**
     * The atom of m that stands for the same original atom as the given one, or null.
     */
    static MolAtom localAtom(MolAtom atom, Molecule m) {
        MolAtom original = originalAtom(atom);
        for (int i = m.getAtomCount(); --i >= 0;) {
            MolAtom a = m.getAtom(i);
            if (originalAtom(a) == original) {
                return a;
            }
        }
        return null;
    }
}
