/*
 * Builds the molecule of an acid-derived group, such as an acetate or a sulfate. It also works out
 * which atoms stay charged. Substituents judged to be ions are not bonded; they are gathered
 * instead. Once the molecule is built, negative charge is balanced either by putting positive
 * charge on those ions or by neutralising the atoms at locants 2 and 3.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;

/**
 * acetate groups stuff 
 * acetate group : formic,acetic,sulfuric,nitric acids...
 * TODO check Name, value access 
 */
public class AcetateGroup extends SimpleStructure{
	int chargedAtom = 1;
	/**
	 * Set for the name "sulfate", or when an ion substituent is found and the name is not
	 * "nitrate". It is cleared when no substituents exist at build time.
	 */
	boolean needEqualizeCharge = false;
	ArrayList<Structure> possibleIon = new ArrayList<Structure>();
	
	/**
	 * Names accepted by Util.isImplicitPolyAcid give the ImplicitPolyAcid subclass.
	 */
	public static AcetateGroup create(String atom, String name){
		if (Util.isImplicitPolyAcid(name)){
			return new ImplicitPolyAcid(atom, name);
		}else{
			return new AcetateGroup(atom, name);
		}
	}
	
	public AcetateGroup(String atom, String name) {
		super(atom, name);
		if (name.equals("sulfate")){
			needEqualizeCharge = true;
		}
	}

	protected void connectSuffixes(ArrayList<Suffix> in){
		super.connectSuffixes(in);
		for (int i = 0; i < in.size(); i ++){
			setAtomCharge(in.get(i).getLocant());
		}
	}
	
	protected void connectLigands(ArrayList<Structure> in){
		super.connectLigands(in);
		
		for (int i = 0; i < substituentCount(); i ++){
			setAtomCharge(substituentList.get(i).getLocantInParent());
		}
	}

	/**
	 * Only the first SimpleLocant whose parent is 0 is used. The atom it names is neutralised only
	 * if it has more than one bond.
	 */
	private void setAtomCharge(LocantList locants){
		if (locants == null){
			return;
		}
		for (int i = 0; i < locants.size(); i ++){
			Locant locant = locants.getLocant(i);
			if (locant instanceof SimpleLocant && ((SimpleLocant)locant).getParent() == 0){
				Molecule m = buildMolecule();
				MolAtom atom = m.getAtom(getAtomIndex(((SimpleLocant)locant).getValue()));
				if (atom.getBondCount() > 1){
					atom.setCharge(0);
				}
				return;
			}
		}
	}
	
	public Structure cloneStructure() {
		// needEqualizeCharge is set again by the constructor from the name, and possibleIon starts
		// empty in the clone.
		AcetateGroup ret = new AcetateGroup(this.value, this.name);
		this.cloneProperties(ret);
		ret.chargedAtom = this.chargedAtom;
		return ret;
	}

	/**
	 * test if bond can be created
	 * @param structure
	 * @param atomid
	 * @param molecule
	 * @param atomidInParent
	 * @return true if bond is needed
	 */
	protected boolean bondNeeded(Structure structure, int atomid, Molecule molecule, int atomidInParent){
		// An ion becomes a counter ion instead of a bonded substituent.
		if (possibleIon(structure)){
			possibleIon.add(structure);
			needEqualizeCharge = !getName().equals("nitrate");//TODO check all exceptions
			return false;
		}
		MolAtom atom = structure.getMolecule().getAtom(atomid);
		if (isSulfate() && Util.isNitrogen(atom) && atom.getImplicitHcount() == 0){
			return false;
		}
		// No bond is made to another acetate group, an acid, a space-separated cation or an amine
		// parent hydride.
		return !(structure instanceof AcetateGroup ) && !isAcid(structure) && !isCatIon(structure) && !isAmineParentHydride(structure, IUPACParserCore.revolution && isSulfate())&& super.bondNeeded(structure, atomid, molecule, atomidInParent);
	}
	
	
	private boolean isAmineParentHydride(Structure structure, boolean hasSulfate){
		// With the revolution flag and a sulfate, any name ending in "ine" or any suffix named
		// "amine" counts. Otherwise only Amine instances whose names do not end in "o" count.
		if (IUPACParserCore.revolution && hasSulfate){
			if (structure.getName().endsWith("ine")){
				return true;
			}
			for (Suffix suffix : structure.suffixList){
				if (suffix.getName().equals("amine")){
					return true;
				}
			}
		}
		if (!(structure instanceof Amine)){
			return false;
		}
		return !((Amine)structure).getName().endsWith("o");
	}
	
	private boolean possibleIon(Structure structure){
		if (!(structure instanceof SimpleStructure) || structure.getName() == null){
			return false;
		}
		// An ion here is an "ium" name, "manganese", or a value of one atom that is a metal.
		if (structure.getName().endsWith("ium") || structure.getName().equals("manganese")){
			return true;
		}else{
			if (Util.atomCount(((SimpleStructure)structure).getValue()) == 1){
				Molecule mol = structure.getMolecule();
				return mol.getAtomCount() == 1 && PeriodicSystem.isMetal(mol.getAtom(0).getAtno());
			}else{
				return false;
			}
		}
	}
	
	private boolean isAcid(Structure structure){
		for (int i = 0; i < structure.suffixCount(); i ++){
			// Any suffix of type 0 marks the structure as an acid.
			if (structure.getSuffix(i).getType() == 0){
				return true;
			}
		}
		return false;
	}
	
	private boolean isCatIon(Structure structure){
		if (!structure.spaceSeparated){
			return false;
		}
		for (int i = 0; i < structure.suffixCount(); i ++){
			if (structure.suffixList.get(i).getValue().indexOf("+") > -1){
				return true;
			}
		}
		return false;
	}
	
	protected Molecule buildMolecule(){
		// The molecule is built once and cached, so charge balancing also runs only once.
		if (molecule == null){
			removalHydroxyGroups = new ArrayList<>();
			for (int i = 0; i < substituentCount(); i ++){
				if (getSubstituent(i).isSpaceSeparated()){
					removeExtraHydroxyGroup(getSubstituent(i), "O", removalHydroxyGroups);
				}
			}
			molecule = super.buildMolecule();
			if (substituentList.isEmpty()){
				needEqualizeCharge = false;
			}
			equalizeCharge();
		}
		return molecule;
	}
	
	/**
	 * try to fix charge problems. The fixed molecule acquire valid charge balance
	 * if balance is possible.  
	 */
	protected void equalizeCharge(){
		if (!needEqualizeCharge){
			return;
		}
		setBasicGroupCharge(getMolCharge());
	}
	
	/**
	 * Returns -1 when the molecule has not been built; this value also starts a balancing pass.
	 */
	private int getMolCharge(){
		if (molecule == null){
			return -1;
		}else{
			int sum = 0;
			for (int i = 0; i < molecule.getAtomCount(); i ++){
				sum += molecule.getAtom(i).getCharge();
			}
			return sum;
		}
	}
	
	private void setBasicGroupCharge(int charge){
		if (charge >= 0){
			return;
		}
		// With no ions, the atom at locant 2 is neutralised. If the total was -1 and that atom was
		// charged, this is enough; otherwise the atom at locant 3 is neutralised as well.
		if (possibleIon.isEmpty()){
			MolAtom atom = molecule.getAtom(this.getAtomIndex(2));
			int oldCharge = atom.getCharge();
			atom.setCharge(0);
			if (charge == -1 && oldCharge != 0){
				return;
			}
			atom = molecule.getAtom(this.getAtomIndex(3));
			atom.setCharge(0);
		}else{
			// One +1 is given per unit of negative charge, spread over the ions in turn. For a
			// total of -2 with one sodium ion, the first pass makes Na+. The second pass finds
			// Na+2 invalid, sets it back to +1 and adds a second Na+ clone.
			for (int i = 0; i < -charge; i ++){
				Molecule chargedMolecule = possibleIon.get(i % possibleIon.size()).getMolecule();
				MolAtom atom = chargedMolecule.getAtom(0);
				boolean isCharged = atom.getCharge() != 0;
				int h = atom.getImplicitHcount();
				atom.setCharge(atom.getCharge() + 1);
				molecule.valenceCheck();
				// An already charged atom that now breaks valence, or loses a hydrogen ([NH4+]), is
				// reset, and a clone of it is added as another counter ion.
				if(isCharged && (atom.hasValenceError() || atom.getImplicitHcount() != h)){
					atom.setCharge(atom.getCharge() - 1);
					molecule.add((MolAtom)atom.clone());
				}
			}
		}
	}
	
	protected int ImplicitHCount(int structureIndex, int atomIndex){
		Structure structure = getStructure(structureIndex);
		Molecule mol = structure.buildMolecule();
		int atomId = getAtomIndex(atomIndex);
		// Returns -1 when the locant points past the last atom.
		if (atomId >= mol.getAtomCount()){
			return -1;
		}
		MolAtom atom = mol.getAtom(atomId);
		// A negatively charged oxygen is reported as carrying one hydrogen.
		if(Util.isOxygen(atom) && atom.getCharge() == -1){
			return 1;
		}
		return super.ImplicitHCount(structureIndex, atomIndex);
	}
	
	private boolean isSulfate(){
		// A sulfate is any group whose value contains "S".
		return value.indexOf("S") > -1;
	}
}
