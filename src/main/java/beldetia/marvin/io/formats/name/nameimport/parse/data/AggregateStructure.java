/*
 * Builds one molecule from a list of component structures by fusing every component's molecule
 * into the first one obtained. Each component is added as many times as its multiplicity field
 * says. It reports no atoms or locants, accepts any syntax and has no SMILES of its own. It is its
 * own clone and its only sub-structure, at index 0; any other index throws.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Combines the sub-structures into an aggregate molecule.
 */
public class AggregateStructure extends Structure {

  private List<Structure> components;
  
  public AggregateStructure(List<Structure> components) {
    this.components = components;
  }

  @Override
  public boolean checkSyntax(ArrayList<Token> ruleProd) {
    return true;
  }

  @Override
  public Structure cloneStructure() {
    return this;
  }

  @Override
  public boolean hasAtom(String atom) {
    return false;
  }

  @Override
  protected Molecule getMol() {
    Molecule mol = null;
    for (Structure structure : components) {
      Molecule m = structure.getMolecule();
      for (int i=0; i < structure.multiplicity; i++) {
        // Only the first copy of a component uses the molecule as returned; later copies are
        // clones, so each repetition adds its own atoms. For example, multiplicity 2 adds the
        // molecule and one clone.
        if (i > 0)
          m = m.cloneMolecule();
        if (mol == null)
          mol = m;
        else
          mol.fuse(m, false);
      }
    }
    // Null when the list is empty or no component has a multiplicity above zero.
    return mol;
  }

  @Override
  protected String toSmiles() {
    return null;
  }

  @Override
  protected String printValue() {
    return components.toString();
  }

  @Override
  public boolean hasLocant(Locant locant) {
    return false;
  }

  @Override
  protected Structure getStructure(int index) {
    if (index == 0) {
      return this;
    }
    throw new NameImportException.Failure("index="+index);
  }
}
