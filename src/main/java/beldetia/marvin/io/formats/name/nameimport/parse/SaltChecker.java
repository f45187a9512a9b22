package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.parse.data.MultipliedSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SaltEnding;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SuffixFactory;
import beldetia.struc.Molecule;

/**
 * Transform SimpleStructures with saltending and MutipliedSystem with saltending.
 * 
 */
public class SaltChecker implements Refactoring<Structure>{
	
	/**
	 * check tree, if conditions meet apply refactoring
	 * @param structure
	 * @return true is refacoring successful
	 */
	public boolean checkTree(Structure structure){
		// Only a bare structure with no substituents and at least one suffix can carry a salt
		// ending to transform.
		if(structure == null || structure.substituentCount() > 0 || structure.suffixCount() == 0){
			return false;
		}
		int saltEndingIndex = getSaltEndingIndex(structure);
		if (saltEndingIndex < 0){
			return false;
		}else{
			if (structure instanceof SimpleStructure){
				if (isIon(structure) && structure.getSuffix(saltEndingIndex).getMultiplicity() == 1){
					setSaltToParent(structure, (SaltEnding)structure.removeSuffix(saltEndingIndex));
					return true;
				}else{
					return false;
				}
			}else if (structure instanceof MultipliedSystem){
				MultipliedSystem subStructer = (MultipliedSystem)structure;
				Structure structure2 = subStructer.getStructure();
				int multiplier = subStructer.getMultiplicity();
				String saltFormula = ((SaltEnding)structure.getSuffix(saltEndingIndex)).getAtom();
				Molecule molecule;
				try {
					molecule = MolImporter.importMol(saltFormula,"smiles");
				} catch (MolFormatException e) {
					return false;
				}
				// The salt's first atom must have at least as many implicit hydrogens as there are
				// copies, one per attached copy; e.g. multiplicity 2 needs two implicit H.
				if (molecule.getAtom(0).getImplicitHcount() < multiplier){
					return false;
				}else{
					// Order matters: structure2 was read before the salt replaces the core, so the
					// copies added below are clones of the original multiplied part.
					subStructer.setMultpilicity(1);
					subStructer.setStructure(new SimpleStructure(saltFormula, saltFormula));//name and atom are the same
					subStructer.removeSuffix(saltEndingIndex);
					// Each clone becomes a separate substituent, turning "n x part + salt" into
					// one salt with n substituents.
					for (int i = 0; i < multiplier; i ++){
						subStructer.addSubstituent(structure2.cloneStructure());//TODO check if spaceseparated flag shuld be replicated or not
					}
				}
				return true;
			}else{
				return false;
			}
		}
	}
	
	/**
	 * get the index of SaltEnding in a Structure
	 * @param structure
	 * @return index of SaltEnding, -1 if not found
	 */
	private int getSaltEndingIndex(Structure structure){
		if (structure == null){
			return -1;
		}
		for (int i = 0; i < structure.suffixCount(); i ++){
			if (structure.getSuffix(i) instanceof SaltEnding){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * check if Strucutre is a positive or nagitive ion
	 * @param structure
	 * @return
	 */
	private boolean isIon(Structure structure){
		if (!(structure instanceof SimpleStructure)){
			return false;
		}
		SimpleStructure simpleStructure = (SimpleStructure)structure;
		// Only names ending in "ium" count, and the value must also contain a charge sign.
		if (simpleStructure.getName() == null || !simpleStructure.getName().endsWith("ium")){
			return false;
		}
		if (simpleStructure.getValue().indexOf("+") > -1 
				|| simpleStructure.getValue().indexOf("-") > -1){
			return true;
		}
		return false;
	}
	
	/**
	 * set Salt data to parent structure, set values to parent, set the original Structure as a space separated substituent
	 * @param structure
	 * @param saltEnding
	 */
	private void setSaltToParent(Structure structure, SaltEnding saltEnding){
		// The clone is taken before the name and value are overwritten, so the child keeps the
		// original ion data.
		Structure newChild = structure.cloneStructure();
		((SimpleStructure)structure).setName(saltEnding.getName());
		((SimpleStructure)structure).setValue(saltEnding.getAtom());
		structure.addSubstituent(newChild);
		newChild.setSpaceSeparated(true);
		// Adds a fixed suffix to the structure that now holds the salt data.
		structure.addSuffix(SuffixFactory.createSuffix("-h+", "id", new LocantList(), 1, 3));
	}
}
