/*
 * Builds one molecule from several copies of a single unit structure joined at locants. getMol
 * builds the unit once, fills moleculeList with clones of it, and attaches ligands and suffixes to
 * the individual copies. It then fuses every copy into a fresh Molecule and only after that joins
 * the atoms named by the locants through createConnection, which subclasses may override. Each
 * locant's parent selects the copy, and the unit structure maps the locant's value to an atom
 * index, so all copies follow the unit's numbering. moleculeList is replaced on every getMol call
 * and is read afterwards by getMolecule(int), isBasicAtom and the ligand and suffix methods.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BondNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.ComplexLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.List;

public class MultipliedSpiroSystem extends Structure{
	
	protected Structure structure;
	protected LocantList locants;
	protected ArrayList<Molecule> moleculeList = new ArrayList<Molecule>();
	
	public MultipliedSpiroSystem(Structure structure, LocantList locants) {
		this.structure = structure;
		// The unit is given this object as its parent before any molecule is built.
		this.structure.setParent(this);
		this.locants = locants;
	}
	
	public MultipliedSpiroSystem(Structure structure, ArrayList<ComplexLocant> locants){
		this.structure = structure;
		this.structure.setParent(this);
		this.locants = new LocantList();
		// Each ComplexLocant goes through tryAddLocant, and that method decides whether it is
		// kept.
		for (ComplexLocant l : locants) {
			this.locants.tryAddLocant(l);
		}
	}

	public Structure getStructure() {
		return structure;
	}

	public LocantList locants() {
		return locants;
	}


	
	protected String printValue() {
		String loc = (locants == null) ? "" : locants.toString();
		return loc + "\t"  + structure.printValue();
	}

	@Override
	public boolean checkSyntax(ArrayList<Token> tokens) {
		return true;
	}

	@Override
	public Structure cloneStructure() {
		// The clone shares the same unit structure and locant list objects.
		MultipliedSpiroSystem ret = new MultipliedSpiroSystem(structure, locants);
		cloneProperties(ret);
		return ret;
	}

	@Override
	protected Molecule getMol() {
		Molecule mol = new Molecule();
		Molecule unit = structure.buildMolecule();
		moleculeList = new ArrayList<Molecule>();
		
		// Type 2 makes one copy per locant and reads the locants as SimpleLocant. Type 3 makes as
		// many copies as the highest parent index plus one, so parents 0 to 2 give three copies,
		// and reads the locants as ComplexLocant. Any other type throws NameImportException.
		if (locants.getType() == 2) {
			for (int i = 0; i < locants.size(); i++) {
				moleculeList.add(unit.cloneMolecule());
			}
			addLigands();
			for (int i = 0; i < locants.size(); i++) {
				mol.fuse(moleculeList.get(i));
			}
			// Connections are made after fusing, so that both atoms already belong to mol.
			connectWithSimpleLocant(mol);
		} else if (locants.getType() == 3) {
			for (int i = 0; i < RingUtil.getMaxParent(locants) + 1; i++) {
				moleculeList.add(unit.cloneMolecule());
			}
			connectSuffixes();
			connectLigands();
			for (int i = 0; i < RingUtil.getMaxParent(locants) + 1; i++) {
				mol.fuse(moleculeList.get(i));
			}
			connectWithComplexLocant(mol);
		} else {
			throw new NameImportException("Invalid numbering: " + locants);
		}
		
		return mol;
	}
	
	@Override
	protected void addLigands() {
		// Groups are attached in a fixed order. First come hydrogens, hetero atoms, stored stereo
		// data and the first suffix group, all with index -1. Next come the fused, default, suffix
		// and replacement groups for each index from 0 to 2. Last come space-separated ligands
		// with -1 again.
		int i = -1;
		hydrogenizedAtoms.addAll(addHydrogens());
		connectLigands(getLigandsByType(L_HETERO_ATOM, i));
		storeStereoData();
		connectSuffixes(getSuffixesByType(true, i));
		for (i = 0;i < 3; i++) {
			connectLigands(getLigandsByType(L_FUSED, i));
			connectLigands(getLigandsByType(L_DEFAULT, i));
			connectSuffixes(getSuffixesByType(false, i));
			connectLigands(getLigandsByType(L_REPLACEMENT, i));
		}
		i = -1;
		connectLigands(getLigandsByType(L_SPACE_SEP, i));
	}
	
	protected void connectWithComplexLocant(Molecule mol) {
		for (int i = 0; i < locants.size(); i++) {
			
			// Each complex locant names two atoms, each taken from the copy given by its own
			// parent, and createConnection joins them.
			SimpleLocant l1 = ((ComplexLocant)locants.getLocant(i)).getFirstLocant();
			SimpleLocant l2 = ((ComplexLocant)locants.getLocant(i)).getSecondLocant();
			createConnection(mol, 
								moleculeList.get(l1.getParent()).getAtom(structure.getAtomIndex(l1.getValue())), 
								moleculeList.get(l2.getParent()).getAtom(structure.getAtomIndex(l2.getValue())));
		}
	}
	
	protected void connectWithSimpleLocant(Molecule mol) {
		// The first locant's atom is the anchor that every later locant is joined to. If the
		// anchor is no longer in mol after a connection, the atom just joined takes its place for
		// the remaining locants.
		SimpleLocant l1 = (SimpleLocant) locants.getLocant(0);
		MolAtom a1 = moleculeList.get(l1.getParent()).getAtom(structure.getAtomIndex(l1.getValue()));
		SimpleLocant l2;
		MolAtom a2;
		for (int i = 1; i < locants.size(); i++) {
			l2 = (SimpleLocant) locants.getLocant(i);
			a2 = moleculeList.get(l2.getParent()).getAtom(structure.getAtomIndex(l2.getValue()));
			createConnection(mol, a1, a2);
			a1 = (mol.contains(a1)) ? a1 : a2;
		}
	}
	
	protected void createConnection(Molecule mol, MolAtom atom1, MolAtom atom2) {
		RingUtil.createSpiroConnection(mol, atom1, atom2);
	}
	
	@Override
	protected String toSmiles() {
		try {
			// Any exception while building or writing the molecule gives null instead of a SMILES
			// string.
			return getMolecule().toFormat("smiles");
		} catch (Exception e) {
			return null;
		}
	}
	
	
	@Override
	protected Structure getStructure(int i) {
		return structure;
	}

	protected void connectSuffixes() {
		Suffix s;
		Locant l;
		SimpleLocant l1;
		SimpleLocant l2;
		int i;
		boolean succ;
		for (i = 0; i < suffixList.size(); i++) {
			s = suffixList.get(i);
			// A suffix without locants gets them from calcLocants first; then locants 0 to
			// multiplicity-1 are read, one per attachment.
			if (s.getLocant().size() <= 0) {
				calcLocants(s);
			}
			for (int j = 0; j < s.getMultiplicity(); j++) {
				l = s.getLocant().getLocant(j);
				succ = false;
				if (l instanceof SimpleLocant) {
					// A simple locant puts the suffix on the copy named by its parent and passes
					// -1 as the last argument. A BondNumber uses the copy of its first part's
					// parent and passes its second part's value. A false result from addSuffix
					// throws NameImportException naming the locant.
					succ = addSuffix(moleculeList.get(((SimpleLocant)l).getParent()), s, (SimpleLocant) l, -1);
					if (!succ) {
						throw new NameImportException("Invalid numbering. (" + l + ")");
					}
				} else if (l instanceof BondNumber) {
					l1 = ((BondNumber)l).getFirstLocant();
					l2 = ((BondNumber)l).getSecondLocant();
					succ = addSuffix(moleculeList.get(l1.getParent()), s, l1, l2.getValue());
					if (!succ) {
						throw new NameImportException("Invalid numbering. (" + l + ")");
					}
				}
			}
		}
	}
	
	protected void connectLigands() {
		Structure ligand;
		SimpleLocant l;
		Molecule mol;
		List<Molecule> acidResiduums = new ArrayList<Molecule>();
		// Only ligands that have a locant in the parent are attached, each to the copy chosen by
		// the parent of its first locant. Hetero atoms go through addHeteroAtom. Other ligands are
		// fused into that copy, and the atom they map locant 1 to is joined to the parent atom by
		// a single bond.
		for (int i = 0; i < substituentCount(); i++) {
			ligand = substituentList.get(i);
			if (ligand.getLocantInParent() != null) {
				l = (SimpleLocant)ligand.getLocantInParent().getLocant(0);
				mol = moleculeList.get(l.getParent());
				if (ligand instanceof HeteroAtom) {
					addHeteroAtom(mol, getStructure(l.getParent()).getAtomIndex(l.getValue()), (HeteroAtom) ligand);
				} else {
					int id = ligand.getAtomIndex(1);
					mol.fuse(ligand.buildMolecule());
					int parentId = getStructure(l.getParent()).getAtomIndex(l.getValue());
					Util.addBond(mol, ligand.buildMolecule().getAtom(id), mol.getAtom(parentId), 1);
				}
			} else {
				acidResiduums.add(ligand.buildMolecule());
			}
		}
	}
	
	@Override
	protected Molecule getMolecule(int i) {
		// An index past the current copies gives null.
		if (i >= moleculeList.size()) {
			return null;
		}
		return moleculeList.get(i);
	}

	@Override
	protected MolAtom getAtom2(Locant life, int index, Molecule mol) {
		MolAtom atom;
		// A non-negative index is mapped directly. Otherwise the locant value plus one is mapped,
		// so index -1 with value 3 looks up getAtomIndex(4). Any exception from getAtom gives
		// null.
		int id = (index > -1) ? structure.getAtomIndex(index) : structure.getAtomIndex(life.getValue() + 1);
		try {
			atom = mol.getAtom(id);
		} catch (Exception e) {
			atom = null;
		}
		return atom;
	}
	
	
	@Override
	protected void addRadicals() {
		// Radicals are added only when the list is not empty and its first entry has no calculated
		// locant yet.
		if (!radicals.isEmpty() && !radicals.get(0).locantCalculated) {
			super.addRadicals();
		}
	}

	@Override
	protected void getAtomNumbers(IntVector intVector) {
		structure.getAtomNumbers(intVector);
	}

	@Override
	protected void getAtomNumbers(IntVector intVector, int i) {
		structure.getAtomNumbers(intVector, i);
	}

	@Override
	public boolean isBasicAtom(MolAtom atom) {
		// An atom counts when any copy in moleculeList contains it; before getMol runs the list is
		// empty and the result is false.
		for (int i = 0; i < moleculeList.size(); i++) {
			if (moleculeList.get(i).indexOf(atom) > -1) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasLocant(Locant locant) {
		// A parent beyond the highest one in the locant list is rejected, such as parent 2 when
		// the list only reaches 1. Otherwise the unit is asked with parent 0, since every copy
		// shares its numbering, and the original parent is restored so the caller's locant is
		// unchanged.
		if (locants != null && locants.getMaxParentIndex() < locant.getParent()) {
			return false;
		}
		int par = locant.getParent();
		locant.setParent(0);
		boolean hasLocant = structure.hasLocant(locant);
		locant.setParent(par);
		return hasLocant;
	}

	@Override
	public boolean hasAtom(String atom) {
		return true;
	}
}
