/*
 * Builds one molecule from several ring components joined at spiro atoms. getMol builds and clones
 * each component's molecule and fuses them all into one. It keys every component atom as component
 * index times Util.PRIME plus its locant, then takes the system's locants in pairs and merges the
 * two atoms of each pair. The atom map of the joined skeleton is rebuilt from those keys before
 * the system's own ligands are added, so primed locants of the whole system point at atoms of the
 * merged molecule.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.ComplexLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Spiro union of different ring components, as in spiro[cyclohexane-1,1'-indene] or
 * dispiro[...]: the locants go in pairs, each pair naming the two atoms (in components told apart
 * by their primes) that become one spiro atom. Locants of the whole system carry the primes of
 * their component.
 */
public class PolyCyclicSpiroSystem extends Structure {

    protected List<Structure> structures;
    protected LocantList locants;

    /**
     * Each component gets this system as its parent.
     */
    public PolyCyclicSpiroSystem(List<Structure> structures, LocantList locants) {
        this.structures = structures;
        this.locants = locants;
        for (Structure s : structures) {
            s.setParent(this);
        }
    }

    public List<Structure> getStructures() {
        return structures;
    }

    public boolean isCyclic() {
        return true;
    }

    /**
     * Prints the components joined by '-' inside "spiro[...]", followed by the locant list.
     */
    protected String printValue() {
        StringBuilder sb = new StringBuilder("spiro[");
        for (int i = 0; i < structures.size(); i++) {
            if (i > 0) {
                sb.append('-');
            }
            sb.append(structures.get(i).printValue());
        }
        return sb.append("] ").append(locants).toString();
    }

    public boolean checkSyntax(ArrayList<Token> list) {
        return true;
    }

    public Structure cloneStructure() {
        ArrayList<Structure> clones = new ArrayList<Structure>();
        for (Structure s : structures) {
            clones.add(s.cloneStructure());
        }
        PolyCyclicSpiroSystem ret = new PolyCyclicSpiroSystem(clones, locants);
        cloneProperties(ret);
        return ret;
    }

    /**
     * The locants as a flat list of simple locants; complex locants give both halves.
     */
    private ArrayList<SimpleLocant> spiroLocants() {
        // A complex locant gives two entries, so one complex locant can stand for a whole pair.
        ArrayList<SimpleLocant> list = new ArrayList<SimpleLocant>();
        for (Locant l : locants.getLocantsList()) {
            if (l instanceof ComplexLocant) {
                list.add(((ComplexLocant) l).getFirstLocant());
                list.add(((ComplexLocant) l).getSecondLocant());
            } else if (l instanceof SimpleLocant) {
                list.add((SimpleLocant) l);
            } else {
                throw new NameImportException("Invalid spiro locant: " + l);
            }
        }
        // An odd count would leave one atom without a partner, so it is rejected before any merge.
        if (list.size() % 2 != 0) {
            throw new NameImportException("Spiro locants must come in pairs: " + locants);
        }
        return list;
    }

    protected Molecule getMol() {
        Molecule mol = new Molecule();
        // locant key (component * 1000000 + locant) -> atom
        HashMap<Integer, MolAtom> atoms = new HashMap<Integer, MolAtom>();
        for (int k = 0; k < structures.size(); k++) {
            Structure s = structures.get(k);
            Molecule m = s.buildMolecule().cloneMolecule();
            // With no atom map, the first basicAtomCount atoms take locants 1, 2, ... in atom
            // order, e.g. atom 0 of component 1 gets key Util.PRIME + 1.
            if (s.atomMap.isEmpty()) {
                for (int i = 0; i < s.basicAtomCount; i++) {
                    atoms.put(k * Util.PRIME + i + 1, m.getAtom(i));
                }
            } else {
                for (Map.Entry<Integer, Integer> e : s.atomMap.entrySet()) {
                    // Only keys below Util.PRIME (the component's own locants) and indices inside
                    // the cloned molecule are kept, so a key never spills into the next
                    // component's range.
                    if (e.getKey() < Util.PRIME && e.getValue() >= 0 && e.getValue() < m.getAtomCount()) {
                        atoms.put(k * Util.PRIME + e.getKey(), m.getAtom(e.getValue()));
                    }
                }
            }
            mol.fuse(m);
        }

        ArrayList<SimpleLocant> list = spiroLocants();
        // A pair is found only if Util.locantToInt maps its prime count and value to the same key
        // built above.
        for (int i = 0; i < list.size(); i += 2) {
            MolAtom a1 = atoms.get(Util.locantToInt(list.get(i)));
            MolAtom a2 = atoms.get(Util.locantToInt(list.get(i + 1)));
            if (a1 == null || a2 == null) {
                throw new NameImportException("Invalid spiro locants: " + list.get(i) + "," + list.get(i + 1));
            }
            // The bonds of a2 move to a1 and a2 is removed, so a1 becomes the spiro atom.
            RingUtil.createSpiroConnection(mol, a1, a2);
            // Keys that named a2 now name a1, so a later pair (as in dispiro) or the rebuilt atom
            // map that uses a locant of the removed atom still reaches the merged atom.
            for (Map.Entry<Integer, MolAtom> e : atoms.entrySet()) {
                if (e.getValue() == a2) {
                    e.setValue(a1);
                }
            }
        }

        // The map is rebuilt as key to index in the merged molecule; keys whose atom is not found
        // in it are left out.
        atomMap.clear();
        for (Map.Entry<Integer, MolAtom> e : atoms.entrySet()) {
            int index = mol.indexOf(e.getValue());
            if (index >= 0) {
                atomMap.put(e.getKey(), index);
            }
        }

        // ligands of the whole system are attached here, on the united skeleton
        molecule = mol;
        // The whole merged skeleton counts as basic atoms, so ligands can attach to any component.
        basicAtomCount = mol.getAtomCount();
        addLigands();
        return mol;
    }

    protected String toSmiles() {
        return getMolecule().toFormat("smiles");
    }

    /**
     * Any number gives the whole system, as it is a single structure.
     */
    protected Structure getStructure(int num) {
        return this;
    }

    public boolean hasLocant(Locant locant) {
        if (locant instanceof AtomLocant) {
            return hasAtom(((AtomLocant) locant).getAtomSymbol(), true);
        }
        // The prime count of the locant picks the component; counts outside the component list
        // fail.
        int p = locant.getParent();
        if (p < 0 || p >= structures.size()) {
            return false;
        }
        // The locant is checked on its component with the primes stripped; any other locant type
        // gives false.
        if (locant instanceof SimpleLocant) {
            return structures.get(p).hasLocant(new SimpleLocant(locant.getValue(), 0));
        }
        return false;
    }

    public boolean hasAtom(String atom) {
        for (Structure s : structures) {
            if (s.hasAtom(atom)) {
                return true;
            }
        }
        return false;
    }
}
