package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;

/**
 * Check sulfonamido locants and add aza locant to the first sub Structure.
 *
 */
public class SulfonamidoChecker implements Refactoring<IUPACParserCore.NodeSet>{ 
	/**
	 * Check sulfonamido locants and add aza locant to the first sub Structure.
	 * 
	 * apply only if:
	 * Sulfonamido is set and is the second root and is not locanted.
	 * @param nodeSet
	 * @return
	 */
	public boolean checkTree(IUPACParserCore.NodeSet nodeSet) {
		int count = nodeSet.getRoot().substituentCount();
		// Applies only when the second root is an unlocanted sulfonamido distinct from the root
		// and the root has substituents.
		if(!isSulfonAmido(nodeSet.getSecondRoot()) || nodeSet.getRoot() == nodeSet.getSecondRoot() || count == 0 || nodeSet.getRoot().hasLocant()){
			return false;
		}
		boolean nNotSet = false;
		for (int i = 0; i < count && !nNotSet; i ++){
			Structure substituent = nodeSet.getRoot().getSubstituent(i);
			// Any substituent without an aza locant in first position makes the root take the N
			// locant.
			if (!substituent.hasLocant() || !(substituent.getLocantInParent().getLocant(0) instanceof AzaLocant)){
				nNotSet = true;
			}
		}
		if (nNotSet){
			nodeSet.getRoot().setLocantInParent(new AzaLocant("N"));
		}
		return nNotSet;
	}
	
	private static boolean isSulfonAmido(Structure structure){
		return structure != null && "sulfonamido".equals(structure.getName());
	}
}
