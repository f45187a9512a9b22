/*
 * Models an ether whose two neighbours are both full parts, either of which may become the parent.
 * setParent makes the other part the substituent and, for a SimplePart, marks the atom bonded to
 * the ether atom as its radical site. getName fails until setParent has run.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class EtherParent extends Ether {
    /**
     * Ether atom in the whole molecule; substituent atoms are mapped back with originalAtom before
     * checking their bond to it.
     */
    MolAtom globalOxygenAtom;
    Part parent;
    Part part1, part2;

    public EtherParent(Molecule mol, MolAtom oxygen, int atno, Part part1, Part part2, MolAtom globalOxygenAtom) {
        super(mol, atno);
        this.root = oxygen;
        this.part1 = part1;
        this.part2 = part2;
        this.globalOxygenAtom = globalOxygenAtom;
    }

    @Override
    void setParent(Part part) {
        if (part1 == part) {
            parent = part1;
            setSubstituent(part2);
        } else {
            parent = part2;
            setSubstituent(part1);
        }
        if(getSubstituent() instanceof SimplePart) {
            setRadicalFromRoot((SimplePart) getSubstituent(), globalOxygenAtom);
        }
        
    }

    private void setRadicalFromRoot(SimplePart substituent, MolAtom oxygen) {
        Molecule part = substituent.originalMolecule;
        // Scanning from the last atom, the first one bonded to the ether atom gets a radical of
        // that bond's type. If none is bonded, nothing is marked.
        for (int i = part.getAtomCount(); --i >= 0;) {
            MolAtom a = part.getAtom(i);
            MolBond b = SubmoleculeBuilder.originalAtom(a).getBondTo(oxygen);
            if (b != null) {
                substituent.setRadical(a, b.getType());
                break;
            }
        }
    }

    @Override
    String getName() {
        if (parent == null)
            throw new IUPACNamer.Failure("Unset parent for ether");
        return super.getName();
    }
}
