/*
 * Joins a set number of copies of an aromatized unit with ordinary bonds instead of spiro
 * connections, reusing the copy, ligand and locant logic it inherits. The bond order comes from
 * the unit's first radical. With no locants, two copies can still be joined at that radical's
 * position.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class MultipliedSystem extends MultipliedSpiroSystem {
	
	protected int multiplicity;
	
	public MultipliedSystem(Structure structure, LocantList locants) {
		super(structure, locants);
		// With a locant list the multiplicity is its size minus one, so three locants give 2;
		// without a list it stays 0 until it is set.
		if (locants != null) {
			multiplicity = locants.size() - 1;
		}
	}
	
	public MultipliedSystem(int multiplicity, Structure structure, LocantList locants) {
		super(structure, locants);
		this.multiplicity = multiplicity;
	}
	
	@Override
	public Structure cloneStructure() {
		// The clone is made with the locant constructor, so its multiplicity is recomputed from
		// the locants.
		MultipliedSystem ret = new MultipliedSystem(structure, locants);
		cloneProperties(ret);
		return ret;
	}
	
	@Override
	protected Molecule getMol() throws NameImportException {
		Molecule mol = new Molecule();
		Molecule unit = structure.buildMolecule();
		unit.aromatize();

		// With two copies, no locants, radicals on the unit and no connection point, a locant list
		// is made from the first radical's first locant. The list holds that locant and a
		// SimpleLocant of the same value with 1 as its second argument.
		if (multiplicity == 2 && locants == null && !structure.radicals.isEmpty()
				&& !structure.hasConnectionPoint()) {
			locants = new LocantList();
			Locant r = structure.radicals.get(0).getLocant().getLocant(0);
			if ( r instanceof SimpleLocant) {
				locants.tryAddLocant(r);
				locants.tryAddLocant(new SimpleLocant(r.getValue(), 1));
			}
		}
		
		moleculeList = new ArrayList<Molecule>();
		for (int i = 0; i < multiplicity; i++) {
			moleculeList.add(unit.cloneMolecule());
		}
		addLigands();
		for (int i = 0; i < multiplicity; i++) {
			mol.fuse(moleculeList.get(i));
		}
		// Without locants the copies end up in one molecule but are not bonded to each other.
		if (locants != null) {
			if (locants.getType() == 2) {
				connectWithSimpleLocant(mol);
			} else if (locants.getType() == 3) {
				connectWithComplexLocant(mol);
			} else {
				throw new NameImportException("Invalid numbering: " + locants);
			}
		}
		return mol;
	}
	
	@Override
	protected void createConnection(Molecule mol, MolAtom atom1, MolAtom atom2) {
		// The bond order is 2 when the first radical's value ends in "=", 3 when it ends in "#",
		// and 1 otherwise or when there are no radicals.
		int bo = 1;
		if (!structure.radicals.isEmpty()) {
			String bond = structure.radicals.get(0).getValue();
			
			if (bond.endsWith("=")) {
				bo = 2;
			} else if (bond.endsWith("#")) {
				bo = 3;
			}
			
		}
		Util.addBond(mol, atom1, atom2, bo);
	}
	

	public int getMultiplicity() {
		return multiplicity;
	}

	public void setMultpilicity(int multiplicity) {
		this.multiplicity = multiplicity;
	}

	public void setStructure(Structure structure) {
		this.structure = structure;
	}
}
