/*
 * Builds an amino acid from its dictionary value, then adjusts its stereo centres by the
 * configuration code and its oxygen on atom 1 by the parent. Under a parent that is not an ester,
 * one single-bonded oxygen on atom 1 is removed and a "yl" suffix at locant 1 is added. Under an
 * ester parent, an oxygen is bonded to atom 1 when it has fewer than three bonds.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * <pre>
 * D-alanine: 2-aminopropionic acid
 * Subtituents:
 * acid: -C=O(O)
 * amino
 * Stereo center: 2
 * </pre>
 */
public class AminoAcid extends SimpleStructure {
  private int configuration = 0;
  private static final int DEFAULT_AMINO_ACID_ATTACHPOINT = 10;
  
  public AminoAcid(String value, String name, int config) {
    super(value, name, 3);
    configuration = config;
  }
  
  public AminoAcid(String value, String name) {
    super(value, name, 3);
  }

  /**
   * The first two substituents get the default amino acid attach point.
   */
  @Override
  protected void calcLocants(ArrayList<Structure> subst) {
    // Removal shortens the list, so with substituents A, B, C the passes remove A and then C;
    // those two get attach point 10 and B goes to the superclass. With one substituent the loop
    // stops after the first pass.
    for (int i=0; i < 2 & !subst.isEmpty(); ++i) {
      Structure child = subst.remove(i);
      child.setLocantInParent(DEFAULT_AMINO_ACID_ATTACHPOINT);
    }
    if (!subst.isEmpty())
      super.calcLocants(subst);
  }
  @Override
  protected Molecule getMol() {
    Molecule m = super.getMol();
    // In changeStereo only codes 4 and 5 alter anything, so the default 0 leaves the molecule as
    // read.
    if (configuration != 3) {
      changeStereo(m);
    }

    removeOrAddOxygenIfNeeded(m);
    
    return m;
  }
  
  private void removeOrAddOxygenIfNeeded(Molecule m) {
    MolAtom atom; 
    // With no parent neither branch runs, since isEster is false for null.
    if (this.parent != null && !isEster(this.parent)) { // removes OH unless in ester
      atom = m.getAtom(getAtomIndex(1));
    
      for (int i=0; i < atom.getBondCount(); i++) {
        MolBond bond = atom.getBond(i);
        MolAtom other = bond.getOtherAtom(atom);
        if (Util.isOxygen(other) && bond.getType() == 1) {
          m.removeAtom(other);
          
          LocantList ll = new LocantList();
          ll.tryAddLocant(new SimpleLocant(1, 0));
          addSuffix(SuffixFactory.createSuffix("|", "yl", ll, 1, 2));
          // Only the first single-bonded oxygen is removed, and the loop does not go on over the
          // bond list the removal has changed.
          break;
        }
      }
    }
    else if (isEster(this.parent)) { // ester: add OH (on the right structure which is attached to the ester) 
      atom = m.getAtom(getAtomIndex(1));
      if (atom.getBondCount() >= 3) {
        return;
      }
      else { // add OH
        Molecule o = readMol("O");
        m.fuse(o);
        m.add(new MolBond(atom, o.getAtom(0)));
      }
    }
  }
  
  private boolean isEster(Structure p) {
    if (!(p instanceof SimpleStructure))
      return false;

    return ((SimpleStructure)p).getName().indexOf("ester") > -1;
  }
  
  // marks the chiral centers as a stereo group or flips them, depending on the configuration
  private void changeStereo(Molecule m) {
    for (int i=0; i < m.getAtomCount(); ++i) {
      int chirality = m.getChirality(i);
      // The mask 0x18 holds the values 8 and 16. Code 5 puts each such centre in stereo group type
      // 3, number 1, and code 4 swaps 8 and 16.
      if ((chirality & 0x18) != 0) {
        if (configuration == 5) {
          m.getAtom(i).setStereoGroupType(3);
          m.getAtom(i).setStereoGroupNumber(1);
        }
        else if (configuration == 4) {
          if (chirality == 8)
            m.setChirality(i, 16);
          else if (m.getChirality(i) == 16)
            m.setChirality(i, 8);
        }
      }
    }
  }
  
  public void setConfiguration(int config) {
    configuration = config;
  }
}
