/*
 * Turns a locant list and one or two element symbols into a SMILES string for two or more rings,
 * then parses it into a Molecule through readMol. toSmiles picks the path from the list size. Two
 * locants give a plain string with ring-closure digits 1 and 2. More locants go to the build
 * methods, which number atoms one by one through RingUtil and record them in an atom map. That map
 * is stored with setAtomMap after each toSmiles call, and hasLocant reads it from a clone to
 * decide which locant numbers exist. When a second symbol is given, the atoms alternate between
 * the two symbols.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.RingNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

public class MonoCyclicSpiroSytem extends Structure {

	protected LocantList numbering;
	protected String atom;
	protected String atom2 = null;
	
	public MonoCyclicSpiroSytem(LocantList numbering, String atom) {
		super();
		this.numbering = numbering;
		this.atom = atom;
		// A trailing "|" is removed from the symbol so that it is not repeated in every atom of
		// the SMILES string.
		if (this.atom.endsWith("|")) {
			this.atom = this.atom.substring(0, this.atom.length() - 1);
		}
	}
	
	public MonoCyclicSpiroSytem(LocantList numbering, String atom, String atom2) {
		super();
		this.numbering = numbering;
		this.atom = atom;
		this.atom2 = atom2;
		if (this.atom.endsWith("|")) {
			this.atom = this.atom.substring(0, this.atom.length() - 1);
		}
	}
	
	public LocantList getNumbering() {
		return numbering;
	}

	public String getAtom2() {
		return atom2;
	}

	public void setAtom2(String atom2) {
		this.atom2 = atom2;
	}

	protected String printValue() {
		String atomstring = (atom2 == null) ?  "" : " " + atom2;  
		return '"' + numbering.toString() + " " +  atom + atomstring + '"';
	}

	@Override
	public boolean checkSyntax(ArrayList<Token> tokens) {
		return true;
	}

	@Override
	public Structure cloneStructure() {
		// The copy gets the same numbering list object and symbol, then cloneProperties is applied
		// to it.
		MonoCyclicSpiroSytem ret = new MonoCyclicSpiroSytem(numbering, atom);
		cloneProperties(ret);
		return ret;
	}

	protected Molecule getMol() {
		return readMol(toSmiles());
	}
	
	@Override
	protected String toSmiles() {
		String smiles = "";
		IntVector atomMap = new IntVector(); 
		// Fewer than two locants leave the string empty, and the simple path never fills atomMap,
		// so in both cases an empty map is stored.
		if (numbering.size() == 2) {
			smiles = getSimpleRing(numbering, atom, atom2);
		} else if (numbering.size() > 2){
			smiles = getComplexRing(numbering, atom, atom2, atomMap);
		}
		setAtomMap(atomMap);
		return smiles;
	}
	
	/**
	 * Locants 4 and 5 with "C" give C1CCCC12CCCCC2. The smaller count goes first, and its last
	 * atom both closes ring 1 back to the opening atom and opens closure 2, so that atom sits in
	 * both rings; the total is 1+4+5 = 10 atoms.
	 */
	private String getSimpleRing(LocantList numbering, String atom1, String atom2) {
		int l1 = numbering.getLocant(0).getValue();
		int l2 = numbering.getLocant(1).getValue();
		if (l1 > l2) {
			int tmp = l1;
			l1 = l2;
			l2 = tmp;
		}
		String ret = atom1 + "1";
		if (atom2 == null) {
			for (int i = 0; i < l1; i++) {
				ret += atom1;
			}
			
			ret += "12";
			for (int i = 0; i < l2; i++) {
				ret += atom1;
			}
			ret += "2";
			
		} else {
			// With a second symbol the atoms alternate, and the parity carries on into the second
			// loop; l1=2 and l2=3 with "Si" and "O" give Si1OSi12OSiO2.
			for (int i = 0; i < l1; i++) {
				ret += (i % 2 == 0) ? atom2 : atom1;
			}
			
			ret += "12";
			for (int i = 0; i < l2; i++) {
				ret += ((l1 +i) % 2 == 0) ? atom2 : atom1;
			}
			ret += "2";
		}
		return ret;
	}
	
	private String getComplexRing(LocantList numbering, String atom1, String atom2, IntVector atomMap) {
		String ret;
		if (atom2 != null) {
			ret = build(numbering, atom1, atom2, atomMap);
		} else {
			ret = build(numbering, atom1, atomMap);
		}
		return ret;
	}
	
	/**
	 * Each locant is read as a RingNumber; atomcount is the highest atom number handed out so far,
	 * and prevAtom is the atom the next chain or bridge starts from. A locant whose first part is
	 * 0 adds value+1 atoms, so a value of 4 adds atoms 1 to 5. Any other locant reserves value
	 * atoms for appendBridge (one by the pre-increment, value-1 by the addition) and moves
	 * prevAtom to its first part.
	 */
	private String build(LocantList numbering, String atom, IntVector atomMap) {
		StringBuffer str = new StringBuffer();
		RingNumber l2;
		int atomcount = 0, prevAtom = 0, counter = 0;
		for (int i = 0; i < numbering.size(); i++) {
			l2 = (RingNumber)numbering.getLocant(i);
			if (l2.getFirst() == 0) {
				realign(str, prevAtom);
				for (int j = 0; j <= l2.getValue(); j++) {
					RingUtil.appendAtom(str, atomMap, atom, ++atomcount);
				}
				prevAtom = atomcount;
			} else {
				int l1 = l2.getFirst();
				int m = l2.getValue();
				RingUtil.appendBridge(str, atomMap, prevAtom, l1, m, ++counter, atom, ++atomcount);
				atomcount += l2.getValue() - 1;
				prevAtom = l2.getFirst();
			}
		}
		
		// The last call gets atom 1 and atom (first value + 1), the two ends of the first chain,
		// with a fresh counter; for a first value of 4 these are atoms 1 and 5.
		RingUtil.appendBridge(str, atomMap, 1, numbering.getLocant(0).getValue() + 1, 0, ++counter, atom, 0);
		
		return str.toString();
	}
	
	private String build(LocantList numbering, String atom, String atom2, IntVector atomMap) {
		StringBuffer str = new StringBuffer();
		RingNumber l2;
		int atomcount = 0, prevAtom = 0, atomIter = 0, counter = 0;
		// Index 0 holds atom2, so the first appended atom uses the second symbol; atomIter
		// advances only for atoms appended here, while each bridge receives the current parity.
		String[] atomicSym = {atom2, atom};
		for (int i = 0; i < numbering.size(); i++) {
			l2 = (RingNumber)numbering.getLocant(i);
			if (l2.getFirst() == 0) {
				realign(str, prevAtom);
				for (int j = 0; j <= l2.getValue(); j++) {
					RingUtil.appendAtom(str, atomMap, atomicSym[(atomIter++) % 2], ++atomcount);
				}
				prevAtom = atomcount;
			} else {
				int l1 = l2.getFirst();
				int m = l2.getValue();
				++counter;
				RingUtil.appendBridge(str, atomMap, prevAtom, l1, m, counter, atomicSym, ++atomcount, atomIter % 2);
				atomcount += l2.getValue() - 1;
				prevAtom = l2.getFirst();
			}
		}
		
		// The text of the first chain decides the closing parity: inversed is 1 when atom is found
		// later than atom2 in that prefix, so "OC..." with atom "C" and atom2 "O" gives 1.
		String sub = str.substring(0, numbering.getLocant(0).getValue() + 1);
		int inversed = (sub.indexOf(atom) > sub.indexOf(atom2)) ? 1 : 0;
		RingUtil.appendBridge(str, atomMap, 1, numbering.getLocant(0).getValue() + 1, 0, ++counter, atomicSym, 0, inversed);
		return str.toString();
	}	

	/**
	 * With an empty buffer length-1 is -1, so no index passes both tests. Otherwise all text after
	 * the reported position is wrapped in parentheses, which turns it into a branch so that the
	 * next chain continues from that atom.
	 */
	private void realign(StringBuffer str, int atomNum) {
		int last = Util.getLastIndexOfElement(str.toString(), atomNum);
		if (last < str.length() - 1 && last > 0) {
			str.insert(last + 1,'(').append(')');
		}
	}
	
	
	@Override
	protected Structure getStructure(int i) {
		return this;
	}

	@Override
	public boolean hasLocant(Locant locant) {
		if (locant instanceof AtomLocant) {
			return hasAtom(((AtomLocant)locant).getAtomSymbol(), true);
		}
		// The molecule is built on a clone, so toSmiles stores the atom map in the clone and this
		// object's own atomMap stays as it was. The two-locant path leaves the map empty, so the
		// atom count decides instead: locants 4 and 5 give 10 atoms, which accepts a locant
		// converting to 10 and rejects 11.
		MonoCyclicSpiroSytem clone = (MonoCyclicSpiroSytem)cloneStructure();
		Molecule mol = clone.getMol();
		return clone.atomMap.containsKey(Util.locantToInt(locant)) 
			|| clone.atomMap.isEmpty() && mol.getAtomCount() >= Util.locantToInt(locant);
	}

	@Override
	public boolean hasAtom(String atom) {
		// True when the inherited hetero-atom count for the symbol is positive, or when the symbol
		// matches either ring symbol.
		return getHeteroAtomCountOf(atom) > 0 ||
			atom.equals(this.atom) || (this.atom2 != null && atom.equals(this.atom2));
	}
}
