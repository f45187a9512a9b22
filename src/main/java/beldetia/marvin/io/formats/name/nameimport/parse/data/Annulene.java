/*
 * Builds a ring SMILES of the given size, plain or benzo-fused, and passes it to handleValue; odd
 * sizes get a one-hydrogen note appended.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.util.IntVector;

public class Annulene extends SimpleStructure {
  private int size;
  
  public Annulene(String value, String name, int size) {
    super(value, name);
    this.size = size;
  }
  
  public Annulene(int size) {
    this(size, true);
  }
  
  /**
   * For example, benzo size 4 gives c12ccccc1cc2, and plain size 6 gives c1ccccc1. Size 5 in
   * either form gets "{Hydrogens: 1}" appended.
   */
  public Annulene(int size, boolean benzo) {
    String dictName;
    if (benzo) {
      name = "benzo[" + size + "]annulene";
      this.size = size;
      String val = "c12ccccc1";
      IntVector vect = new IntVector(new int[]{1, 2, 3, 4, 401});
      for (int i=0; i < size-2; ++i) {
        val += "c";
        vect.add(5+i);
      }
      val += "2";
      
      vect.add(0, (size-2)*100+1);
      dictName = val;
      setAtomMap(vect);
    }
    else {
      name = "[" + size + "]annulene";
      this.size = size;
      dictName = "c1";
      for (int i=1; i < size; ++i)
        dictName += "c";
      dictName += "1";
    }
    
    if (size % 2 > 0)
      dictName += "{Hydrogens: 1}";
    handleValue(dictName, 0);
  }
  
  public int getSize() {
    return size;
  }
  
  public void setSize(int size) {
    this.size = size;
  }
}
