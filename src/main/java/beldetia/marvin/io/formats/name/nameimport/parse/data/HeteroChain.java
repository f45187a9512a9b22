/*
 * Builds a chain from one atom string, or from an alternating pair of atom strings, repeated
 * multiplicity times. getMol and toSmiles produce the same order: one leading unit of atom2 (or
 * atom when atom2 is null), then multiplicity - 1 repeats of atom followed by atom2.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * <code>HeteroChain</code> stands for hetero-atomic polymers with simple (string-like) building blocks
 */

public class HeteroChain extends Structure {

	protected String atom;

	protected String atom2 = null;

	protected int multiplicity;

	public HeteroChain(String atom, int multiplicity) {
		this.atom = atom;
		this.multiplicity = multiplicity;
	}

	public HeteroChain(String atom, String atom2, int multiplicity) {
		this.atom = atom;
		this.atom2 = atom2;
		this.multiplicity = multiplicity;
	}

	public String getAtom() {
		return atom;
	}

	public void setAtom(String atom) {
		this.atom = atom;
	}

	public String getAtom2() {
		return atom2;
	}

	public void setAtom2(String atom2) {
		this.atom2 = atom2;
	}

	public int getMultiplicity() {
		return multiplicity;
	}

	public void setMultiplicity(int multiplicity) {
		this.multiplicity = multiplicity;
	}
	
	// Structure methods

	@Override
	protected String printValue() {
		// The second symbol is optional: atom "Si", atom2 "O" and multiplicity 3 print as "Si O 3"
		// inside quotes.
		String atomStr = atom2 == null ? "" : (" " + atom2);
		return '"' + atom + atomStr + " " + multiplicity + '"';
	}

	@Override
	public boolean checkSyntax(ArrayList<Token> tokens) {
		return true;
	}

	@Override
	public Structure cloneStructure() {
		HeteroChain c = new HeteroChain(atom, atom2, multiplicity);
		cloneProperties(c);
		return c;
	}

	/**
	 * calculate the molecule from the object.
	 * 
	 * @return built molecule.
	 */
	@Override
	protected Molecule getMol() {
		Molecule c1;
		c1 = readMol(atom);
		Molecule res = new Molecule();
		// The chain opens with one unit of the second atom when it is set, so the pair order
		// inside each repeat is atom then atom2.
		res.fuse((atom2 == null) ? readMol(atom) : readMol(atom2));
		if (atom2 != null) {
			Molecule b = readMol(atom2);
			c1.fuse(b);
			c1.add(new MolBond(c1.getAtom(0), b.getAtom(0)));
		}		
		
		// Each pass bonds the last atom of res to the first atom of the repeat unit and fuses it
		// in. A fresh clone is then taken so the next pass adds new atoms. Multiplicity 1 or less
		// leaves only the leading unit. Si/O with multiplicity 3 gives O-Si-O-Si-O.
		for (int i = 0; i < multiplicity - 1; i++) {
			res.add(new MolBond(res.getAtom(res.getAtomCount() - 1), c1.getAtom(0)));
			res.fuse(c1);
			c1 = c1.cloneMolecule();
		}
		return res;
	}

	/**
	 * Create SMILES string for the chain from the atom strings and multiplicity.
	 * 
	 * @return SMILES string.
	 */
	@Override
	protected String toSmiles() {
		// Overwrites both fields with their hydrogen-free forms, so later calls on this object see
		// the stripped strings.
		atom = removeHydrogens(atom);
		atom2 = removeHydrogens(atom2);
		String smiles = (atom2 == null) ? atom : atom2;
		for (int i = 0; i < multiplicity - 1; i++) {
			smiles += (atom2 != null) ? (atom + atom2) : atom;
		}
		return smiles;
	}
	
	@Override
	protected Structure getStructure(int n) {
		return this;
	}

	@Override
	protected void connectSuffixes(ArrayList<Suffix> suffs) {
		super.connectSuffixes(suffs);
	}
	
	@Override
	public boolean hasLocant(Locant locant) {
		if (locant instanceof AtomLocant)
			return hasAtom(((AtomLocant)locant).getAtomSymbol(), true);
		else if (Util.locantToInt(locant) > (atom2 == null ? multiplicity : multiplicity*2))
			return false;
		else
			return true;
	}
	
	@Override
	public boolean hasAtom(String symbol) {
		return atom.equals(symbol) || (atom2 != null && atom2.equals(symbol));
	}

}
