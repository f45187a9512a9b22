/*
 * Builds a fused three-ring system from a fixed 14-atom aromatic SMILES held in an inner
 * SimpleStructure. Two hetero atoms are cloned onto it at locants 5 and 10, and both structures
 * share one atom-to-locant map. Building the molecule hands this structure's hydrogen list to the
 * inner structure and then adjusts the bonds of the two hetero positions for certain element
 * pairs. After the build, a valence error on certain odd core positions is handled by flipping
 * single and double bonds along a carbon path.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 * Tricyclic system with hetero atoms at positions 5 and 10.
 */
public class PhenoIneSystem extends Structure {

    private HeteroAtom atom1 = null;
    private HeteroAtom atom2 = null;
    private static String BASICSMILES = "c1c2ccccc2cc3ccccc13{Hydrogens: 10}";
    /**
     * Entry i is the locant of atom i of BASICSMILES, so atom 0 gets 10 and atom 7 gets 5, the two
     * hetero positions.
     */
    private static IntVector BASICNUMBERING = new IntVector(new int[]{10, 1001, 1, 2, 3, 4, 401, 5, 501, 6, 7, 8, 9, 901});
    private SimpleStructure mainStruc = new SimpleStructure(BASICSMILES, "phenoine");

    /**
     * setLocantInParent acts on the clones, so the passed atoms keep their own locants.
     */
    public PhenoIneSystem(HeteroAtom atom1, HeteroAtom atom2) {
        this.atom1 = (HeteroAtom) atom1.cloneStructure();
        this.atom1.setLocantInParent(5);
        this.atom2 = (HeteroAtom) atom2.cloneStructure();
        this.atom2.setLocantInParent(10);
        mainStruc.addSubstituent(this.atom1);
        mainStruc.addSubstituent(this.atom2);
        mainStruc.setAtomMap(BASICNUMBERING);
        setAtomMap(BASICNUMBERING);
    }

    /**
     * Both positions get the same element as two separate clones.
     */
    public PhenoIneSystem(HeteroAtom atom1) {
        this.atom1 = (HeteroAtom) atom1.cloneStructure();
        this.atom1.setLocantInParent(5);
        this.atom2 = (HeteroAtom) atom1.cloneStructure();
        this.atom2.setLocantInParent(10);
        mainStruc.addSubstituent(this.atom1);
        mainStruc.addSubstituent(this.atom2);
        mainStruc.setAtomMap(BASICNUMBERING);
        setAtomMap(BASICNUMBERING);
    }

    protected String printValue() {
        return atom1.getValue() + " " + atom2.getValue();
    }

    @Override
    public boolean checkSyntax(ArrayList<Token> list) {
        return true;
    }

    /**
     * Returns a deep copy of the Structure object.
     *
     * @return Clone of the parse tree
     */
    @Override
    public Structure cloneStructure() {
        // The constructor clones atom1 and atom2 again, so the copy shares no hetero atoms with
        // this one.
        PhenoIneSystem cloned = new PhenoIneSystem(atom1, atom2);
        cloneProperties(cloned);
        return cloned;
    }

    protected Molecule getMol() {
        // Hydrogens move to mainStruc and this list is emptied before that build.
        mainStruc.hydroList.addAll(hydroList);
        hydroList.clear();
        Molecule m = mainStruc.buildMolecule();
        // For an N at 10 with [AsH3] at 5, or any P at 5, setBondsType is called with type 4 on
        // atoms 0 and 7, the two hetero positions.
        if ((atom2.getValue().equalsIgnoreCase("N") && atom1.getValue().equalsIgnoreCase("[AsH3]")) || atom1.getValue().equalsIgnoreCase("P")) {
            setBondsType(m, 0, 4);
            setBondsType(m, 7, 4);
        }
        return m;
    }

    protected String toSmiles() {
        return getMolecule().toFormat("cxsmiles");
    }

    protected Structure getStructure(int index) {
        return this;
    }

    @Override
    public boolean hasLocant(Locant locant) {
        if ((locant instanceof AtomLocant)) {
            return hasAtom(((AtomLocant) locant).getAtomSymbol(), true);
        }
        // Any other locant counts only if its integer form is one of the 14 map values.
        return BASICNUMBERING.contains(Util.locantToInt(locant));
    }

    @Override
    public boolean hasAtom(String element) {
        return getHeteroAtomCountOf(element) > 0;
    }
    
    protected void postProcess() {
        if (molecule.hasValenceError()) { //it might be solved by changing bonds
            MolAtom err = null;
            int errPos = -1;
            // Only atoms indexed below basicAtomCount are checked, and the loop stops at the first
            // one with an error.
            for (int i = 0; i < basicAtomCount && err == null; i++) { //check if a shift of the bonds would solve the error
                if (molecule.getAtom(i).hasValenceError()) {
                    err = molecule.getAtom(i);
                    errPos = i;
                }
            }
            if (errPos > -1) {
                int locant = getMappedIndex(errPos);
                // Locants 1, 3, 7 and 9 qualify, 5 does not, and an odd map value such as 1001
                // also qualifies because it is above 6.
                if (locant % 2 == 1 && (locant < 4 || locant > 6)) {// odd positions outside 4-6
                    shiftBonds(err);
                }
            }
        }
        super.postProcess();
    }
    
    /**
     * Walks from the erroneous atom, flipping each bond returned by getNext (single to double,
     * anything else to single) until getNext returns null.
     */
    private void shiftBonds(MolAtom atom) {
        MolBond odd_bond = null;
        int bondType = MolBond.SINGLE;
        MolAtom prev = null, curr = atom;
        while ((odd_bond = getNext(curr, prev)) != null) {
            prev = curr;
            curr = odd_bond.getOtherAtom(prev);
            bondType = odd_bond.getType() == MolBond.SINGLE ? MolBond.DOUBLE : MolBond.SINGLE;
            odd_bond.setType(bondType);
        }
    }
    
    /**
     * Returns null at once for a non-carbon atom; otherwise takes the first bond to an atom
     * indexed below basicAtomCount that does not lead back to previous, and a bond to a hetero
     * neighbour is flipped last because the walk stops there.
     */
    private MolBond getNext(MolAtom atom, MolAtom previous) {
        MolBond odd_bond = null;
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond bond = atom.getBond(i);
            MolAtom next = bond.getOtherAtom(atom);
            if (atom.getAtno() != 6) { //only carbons are allowed
                return null;
            } else if (molecule.indexOf(next) < basicAtomCount) {
                if (previous == null && bond.getType() == MolBond.DOUBLE) { //pick the first double bond to build a PB
                    return bond;
                } if (next != previous) {
                    if (next.getAtno() == 6) {
                        odd_bond = bond;
                    } else {
                        return bond;
                    }
                    break;
                }
            }
        }
        return odd_bond;
    }

}
