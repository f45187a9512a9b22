/*
 * Builds an anhydride by joining hydroxy atoms in its acid substituents' molecule. With one
 * substituent, the multiplicity of its first type-0 suffix decides the path. A value of 2 joins
 * two hydroxy atoms inside that molecule. A value of 1 or less, including -1 for no such suffix,
 * first doubles the molecule when markHydroxy returns 1, then joins. Larger values use only base
 * processing. An acetic anhydride with more than two substituents gets a clone of each appended
 * first.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class Anhydride extends SimpleStructure {
  
  public Anhydride(String value, String name) {
    super(value, name);
  }
  
  @Override
  protected void preProcess() {
    if (substituentCount() == 1) {
      int mul = getAcidMultiplicity(getSubstituent(0));
      
      if (mul == 2) {
        // Base preprocessing runs before the substituent's molecule is taken, and postProcess is
        // then called directly.
        super.preProcess();
        molecule = getSubstituent(0).getMolecule();
        mergeHydroxyGroups();
        postProcess();  
      }
      else if (mul <= 1) {
        super.preProcess();
        
        molecule = getSubstituent(0).getMolecule();
        if (markHydroxy(molecule) == 1) {
          // anhydride is monofunctional (example: diformic anhydride)
          Molecule clone = molecule.cloneMolecule();
          molecule.fuse(clone);
        }
        mergeHydroxyGroups();
        postProcess();
      }
      else {
        super.preProcess();
      }
    }
    // acetic anhydride with more than two substituents: every substituent is doubled
    else if (substituentCount() > 2 && getName().contains("acetic")) {
      // The count is fixed first so appended clones are not cloned again; three substituents
      // become six.
      int sz = substituentCount();
      for (int i=0; i < sz; ++i) {
        Structure newS = getSubstituent(i).cloneStructure();
        addSubstituent(newS);
      }
      super.preProcess();
    }
    else {
      super.preProcess();
    }
  }
  
  /**
   * 
   * @param s
   * @return value of the acid ending or -1 if not found
   */
  private int getAcidMultiplicity(Structure s) {
    for (int i=0; i < s.suffixCount(); ++i) {
      Suffix suf = s.getSuffix(i);
      if (suf.getType() == 0) {
        return suf.getMultiplicity();
      }
    }
    return -1;
  }

  /**
   * From X-A1 and A2-Y, where A1 and A2 are the first two atoms aliased HYDROXY, it bonds A1 to Y
   * and removes A2, giving X-A1-Y. Y is reached through A2's first bond. Fewer than two such atoms
   * leaves the molecule unchanged.
   */
  private void mergeHydroxyGroups() {
    ArrayList<MolAtom> list = new ArrayList<MolAtom>();
    for (int i=0; i < molecule.getAtomCount(); ++i) {
      String aliasstr = molecule.getAtom(i).getAliasstr();
      if (aliasstr != null && aliasstr.equals("HYDROXY")) {
        list.add(molecule.getAtom(i));
      }
    }
    if (list.size() < 2)
      return;
    
    MolAtom atom1 = list.get(0);
    MolAtom atom2 = list.get(1);
    
    MolBond bond = atom2.getBond(0);
    MolAtom atom3 = bond.getOtherAtom(atom2);
    
    molecule.add(new MolBond(atom1, atom3));
    
    molecule.removeAtom(atom2);
  }

  /**
   * removes acid ending and returns it's multiplicity
   * @param s
   * @return -1 if no suffix was removed
   */
  private int removeAcidAndGetMul(Structure s) {
    for (int i=0; i < s.suffixCount(); ++i) {
      Suffix suf = s.getSuffix(i);
      if (suf.getType() == 0) {
        int mul = suf.getMultiplicity();
        s.removeSuffix(i);
        return mul;
      }
    }
    return -1;
  }
}
