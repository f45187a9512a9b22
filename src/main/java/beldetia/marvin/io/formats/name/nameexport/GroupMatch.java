package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;

class GroupMatch {
    GroupDictionary.Structure group;
    int[] map;  // the ith atom of the query is mapped onto this atom
    // contains lists of atoms; each list defines a substituent
    // substituent atoms a connected within the chain
    // a chain looks like this: [1,3,4,6,7]
    ArrayList substituentRoots;

    GroupMatch(GroupDictionary.Structure g, int[] map, ArrayList branches) {
        this.group = g;
        this.map = map;
        substituentRoots = branches;
    }

    void setSpecialLocants(Acyclic a, final CharacteristicGroup cg) {
        Molecule m = a.m;
        Molecule group = this.group.query;
          int index = map.length;
	// if the group is ...urea with a single substituent, no locants are set
	  boolean addLocants = this.group.suffixName != null
				&& this.group.suffixName.endsWith("urea")
				&& nbSubstituents(a) == 1;
        while (--index >= 0) {
          MolAtom atQuery = group.getAtom(index);
          MolAtom atMolecule = m.getAtom(map[index]);
          MolAtom atHydrogen = a.global(atMolecule);
          String atomLabel = addLocants ? "" : atQuery.getAliasstr();
          // A query atom without alias clears any old label on both the local and the global atom.
          if (atomLabel == null) {
            atMolecule.clearExtraLabel();
            atHydrogen.clearExtraLabel();
          } else {
            atMolecule.setExtraLabel(atomLabel);
            atHydrogen.setExtraLabel(atomLabel);
          }
        }
    }

  /**
   * count the bonds leading from the matched atoms to atoms outside the match
   */
  private int nbSubstituents(Acyclic a) {
    Molecule m = a.m;
    int result = 0;
    int index = map.length;
    while (--index >= 0) {
      MolAtom atom = a.global(m.getAtom(map[index]));
      int ligands = atom.getBondCount();
      while (--ligands >= 0) {
        MolAtom l = atom.getLigand(ligands);
        // A ligand with no local counterpart is looked up as itself, so it counts as outside
        // unless its index is in map.
        MolAtom orig = SubmoleculeBuilder.localAtom(l, m);
        if (orig == null) {
          // l has no local counterpart
          orig = l;
        }
        int origIndex = m.indexOf(orig);
        int search = Util.indexOf(origIndex, map);
        if (search == -1) {
          ++result;
        }
      }
    }
    return result;
  }

  void setOwners(Molecule m, HashMap owners, Part p) {
    Molecule grp = group.query;
    int index = map.length;
    while (--index >= 0) {
      MolAtom at = grp.getAtom(index);
      // Atom number 131 marks a query atom in the group; such atoms get no owner.
      if (at.getAtno() != 131) {
        // the recognized atom can be an atom generated from an abbreviation group
        // but it owner is the superatom
				MolAtom origAtom = SubmoleculeBuilder.originalAtom(m.getAtom(map[index]));
        owners.put(origAtom, p);
      }
    }
  }

  static void setOwners(MolAtom[] atoms, Part part) {
    if (atoms != null && part.owners != null) {
      int index = atoms.length;
      while (--index >= 0) {
	MolAtom a = atoms[index];
        // Null entries come from query atoms left empty by getAtoms.
        if (a == null) {
          // abbreviation groups, functional parents can contain query atoms
          continue;
        }
        part.owners.put(a, part);
      }
    }
  }
  
  /**
   * return the original atoms belonging to the matched group
   * order of atoms in the array is irrelevant
   */
  MolAtom[] getAtoms(Acyclic a) {
    Molecule m = a.m;
    Molecule grp = group.query;
    MolAtom[] result = new MolAtom[map.length];
    int index = result.length;
    while (--index >= 0) {
      // Entries for query atoms (atno 131) stay null in the result.
      if (grp.getAtom(index).getAtno() != 131) {
        // the recognized atom can be an atom generated from an abbreviation group
        // but it owner is the superatom
        MolAtom locAt = m.getAtom(map[index]);
        result[index] = SubmoleculeBuilder.originalAtom(locAt);
      }
    }
    return result;
  }

	/**
	 * return only those non-cyclic double bonds to which E/Z
	 * stereoinfo applies
	 */
	MolBond getEZBond(Acyclic a, CharacteristicGroup group) {
		if (this.group.doubleBond == null)
			return null;
		Molecule m = a.m;
		Molecule grp = this.group.query;
		int atom1 = grp.indexOf(this.group.doubleBond.getAtom1());
		int atom2 = grp.indexOf(this.group.doubleBond.getAtom2());
		MolAtom a1 = m.getAtom(map[atom1]);
		MolAtom a2 = m.getAtom(map[atom2]);
		// A bond is returned only when the pair carries E/Z stereo information.
		int stereo = Canonicalizer.getStereo(a1, a2);
		return stereo != 0 ? a1.getBondTo(a2) : null;
	}

}
