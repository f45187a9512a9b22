/*
 * Builds a molecule from one wrapped structure by joining two copies of it at their first atoms.
 * Name output, SMILES and locant checks go through the wrapped structure or the built molecule.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class Molecular extends Structure {

    Structure atom;

    public Molecular(Structure f) {
        this.atom = f;
    }

    public boolean checkSyntax(ArrayList<Token> res) {
        return true;
    }

    public Structure cloneStructure() {
        Molecular clone = new Molecular(atom.cloneStructure());
        cloneProperties(clone);
        return clone;
    }

    @Override
    protected Molecule getMol() {
        Molecule f = atom.buildMolecule();
        int bondorder = 1;
        // Two implicit hydrogens give a double bond, three a triple, and any other count a single
        // bond. The clone and the original are fused and then bonded at atom 0 of each.
        if (f.getAtom(0).getImplicitHcount() == 2) {
            bondorder = 2;
        }
        else if (f.getAtom(0).getImplicitHcount() == 3) {
            bondorder = 3;
        }
        Molecule mol = f.cloneMolecule();
        mol.fuse(f);
        mol.add(new MolBond(mol.getAtom(0), f.getAtom(0), bondorder));
        return mol;
    }

    protected Structure getStructure(int i) {
        // Every index maps to this same object.
        return this;
    }


    protected String printValue() {
        return atom.printValue();
    }

    protected String toSmiles() {
        return getMolecule().toFormat("smiles");
    }

    public boolean hasLocant(Locant loc) {
        // Atom locants match by element symbol; numeric locants match only position 1.
        if (loc instanceof AtomLocant) {
            return hasAtom(((AtomLocant) loc).getAtomSymbol(), true);
        }
        else {
            return Util.locantToInt(loc) == 1;
        }
    }

    public boolean hasAtom(String atomSymbol) {
        // Requires the wrapped part to be a SimpleStructure; the symbol is found by a substring
        // search in its text.
        return ((SimpleStructure) atom).getValue().indexOf(atomSymbol) > -1;
    }
}
