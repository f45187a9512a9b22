/*
 * Moves substituents in a structure tree so that each non-space-separated substituent that follows
 * a space-separated, non-root sibling becomes that sibling's child. It then lifts the siblings
 * that received children up to the grandparent. The check repeats down through a lone
 * space-separated child. It returns whether anything was moved.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;

import java.util.ArrayList;

/**
 * Reorganize tree structure of space separated Structures, 
 */
public class SpaceSeparatedLigandChecker implements Refactoring<Structure>{
	
	public boolean checkTree(Structure structure) {
		if (structure == null){
			return false;
		}
		boolean needRefesh = false;
		ArrayList<Structure> separated = new ArrayList<Structure>();
		int i = 0;
		// i is not advanced after a move, because the next sibling shifts into i + 1. So [A*, B,
		// C, D*] (* = space separated) lets A* take B and then C before i moves on.
		while(i < structure.substituentCount() - 1){
			Structure first = structure.getSubstituent(i);
			Structure second = structure.getSubstituent(i + 1);
			if((first.isSpaceSeparated() && !first.isRoot()) && !second.isSpaceSeparated()){
				structure.removeSubstituent(second);
				first.addSubstituent(second);
				if(!separated.contains(first)){
					separated.add(first);
				}
				needRefesh = true;
			}else{
				i += 1;
			}
		}
		Structure parent = structure.getParent();
		// Without a parent, the gathered structures stay where they are.
		if (parent != null){
			for(int j = 0; j < separated.size(); j ++){
				Structure toMove = separated.get(j);
				structure.removeSubstituent(toMove);
				structure.getParent().addSubstituent(toMove);
				needRefesh = true;
			}
		}
		// The single-operator | makes the recursive call run even when needRefesh is already true.
		if (structure.substituentCount() == 1 
				&& structure.getSubstituent(0).isSpaceSeparated()){
			return needRefesh | checkTree(structure.getSubstituent(0));
		}else{
			return needRefesh;
		}
	}
}
