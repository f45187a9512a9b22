/*
 * Builds a bridged or plain ring system from a list of locants and one or two atom strings, writes
 * it as SMILES and reads that SMILES into a Molecule. A list with one locant gives a plain ring of
 * that many atoms. Otherwise the first three locants give the two bridgeheads and the three main
 * bridges, and each later RingNumber locant adds a secondary bridge between the two atoms it
 * names. Atoms are numbered in the order they are appended, and a label section is built alongside
 * the SMILES. The SMILES with its label section still attached goes to setAtomMap, and the label
 * section is cut off afterwards. When a second atom string is given, the two strings alternate
 * along every chain.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.RingNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 * Von Baeyer ring system.
 * 
 * bicyclo[2.2.1]heptane
 */
public class VonBaeyerSystem extends Structure {

    /**
     * Size 1 means a plain ring whose locant value is the atom count; otherwise indices 0 to 2 are
     * the main bridge lengths and every index from 3 on is cast to RingNumber.
     */
    protected LocantList numbering;

    protected String atom;

    /**
     * Null means every ring position uses atom; otherwise atom and atom2 alternate.
     */
    protected String atom2 = null;
    
    /**
     * When true, toSmiles lowercases the whole generated string.
     */
    protected boolean aromatic = false;

    // constructors
    public VonBaeyerSystem(LocantList l, String atom, String atom2) {
        numbering = l;
        this.atom = atom;
        this.atom2 = atom2;

        // Only one trailing "|" is removed, and only from atom; atom2 is stored as given.
        if (this.atom.endsWith("|")) {
            this.atom = this.atom.substring(0,this.atom.length()-1);
        }
    }

    /**
     * Leaves atom2 null, so rings built from this object use a single atom kind.
     */
    public VonBaeyerSystem(LocantList l, String atom) {
        numbering = l;
        this.atom = atom;

        if (this.atom.endsWith("|")) {
            this.atom = this.atom.substring(0,this.atom.length()-1);
        }
    }

    public LocantList getNumbering() {
        return numbering;
    }

    
    @Override
    protected String printValue() {
        String atom2print = atom2 == null ? "" : " " + atom2;
        return '"' + numbering.toString() + " " + atom + atom2print + '"';
    }
    
    @Override
    public boolean checkSyntax(ArrayList<Token> s) {
        // Accepts every token list without inspecting it.
        return true;
    }

    @Override
    public Structure cloneStructure() {
        // The clone holds the same LocantList instance, and aromatic is copied by hand because no
        // constructor takes it.
        VonBaeyerSystem vbs = new VonBaeyerSystem(numbering, atom, atom2);
        vbs.aromatic = aromatic;
        cloneProperties(vbs);
        return vbs;
    }
    
    @Override
    protected Molecule getMol() {
        return readMol(toSmiles());
    }

    @Override
    protected String toSmiles() {
        // Overwrites both atom fields, so after the first call printValue and hasAtom see the
        // hydrogen-stripped strings.
        atom = removeHydrogens(atom);
        atom2 = removeHydrogens(atom2);
        String result = "";
        if(numbering.size()==1) {
            result = getSimpleRing();
        } else {
            result = getComplexRing();
        }
        // Plain rings carry no label section, so only bridged systems pass labels to setAtomMap.
        setAtomMap(result);
        if (aromatic) {
            result = result.toLowerCase();
        }
        
        int pos;
        // The position must be above 0, so a string that starts with the marker is left whole.
        if ((pos = result.indexOf(" |$")) > 0) {
            result = result.substring(0,pos);
        }
        return result;
    }

    @Override
    protected void dearomatize() {
        // Rings inside a FusedSystem keep their aromaticity here.
        if (parent instanceof FusedSystem) {
            return;
        }
        super.dearomatize();
    }

    private String getSimpleRing() {
        // only one locant for non-bridged system (e.g. cyclohexane)
        int lv = numbering.getLocant(0).getValue();
        // Fewer than three atoms cannot close a ring.
        if (lv < 3) {
            throw new NameImportException("Invalid ring definition in name.");
        }
        // Example: lv = 6, atom "C", atom2 null gives "C1" plus five "C" plus "1", that is
        // "C1CCCCC1". With atom2 "O" and lv = 3 it gives "C1OCOCO1", so a ring with two atom kinds
        // has 2*lv atoms.
        String result = atom + "1";
        if (atom2 == null) {
            for (int i = 1; i < lv; i++) {
                result = result + atom;
            }
            result = result + "1";
        } else {
            for (int i = 1; i < lv; i++) {
                result = result + atom2 + atom; 
            }
            result = result + atom2 + "1";
        }
        return result;
    }
    
    private String getComplexRing() {
        // smiles is assigned only on success, so any exception thrown while building (for example
        // a later locant that is not a RingNumber) is rethrown as NameImportException carrying
        // this text.
        String smiles = "Invalid ring-numbering";
        try {
            if (atom2 != null) {
                // atom2 is passed first, so ring atom 1 and every odd-numbered atom use atom2.
                smiles = buildSmiles(numbering, atom2, atom);
            } else {
                smiles = buildSmiles(numbering, atom);
            }
            return smiles;
        } catch (Exception e) {
            throw new NameImportException(smiles);
        }
    }

    private String buildSmiles(LocantList numbering, String atom) {
        StringBuffer smiles = new StringBuffer();
        StringBuffer coords = new StringBuffer("|$");
        int atomnum = 0;
        int ringnum = 1;
        
        // Atom 1 is the first bridgehead and carries ring-closure digit 1.
        atomnum++;
        RingUtil.appendAtom(smiles, coords, atom, atomnum);
        smiles.append(ringnum);
        for (int i = 0; i < numbering.getLocant(0).getValue(); i++) {
            atomnum++;
            RingUtil.appendAtom(smiles, coords, atom, atomnum);
        }
        // The second bridgehead gets number l0+2, where l0 is the length of the first bridge.
        atomnum++;
        RingUtil.appendAtom(smiles, coords, atom, atomnum);
        
        for (int i = 0; i < numbering.getLocant(1).getValue(); i++) {
            atomnum++;
            RingUtil.appendAtom(smiles, coords, atom, atomnum);
        }
        // Closes the main ring back to atom 1. Example for [2.2.1]: atoms 1 to 6, bridgeheads 1
        // and 4.
        smiles.append(ringnum);
        int from = numbering.getLocant(0).getValue() + 2;
        int val = numbering.getLocant(2).getValue();
        ringnum++;
        // The main bridge joins atoms 1 and l0+2, and its atoms are numbered from the next free
        // number. For [2.2.1] that is atom 7, giving seven atoms in total.
        RingUtil.appendBridge(smiles, coords, 1, from, val, ringnum, atom, ++atomnum);
        // Leaves atomnum on the last bridge atom. A zero-length bridge takes back the number it
        // reserved, since ++ and then -1 cancel out.
        atomnum += numbering.getLocant(2).getValue()-1;
        
        for (int i = 3; i < numbering.size(); i++) {
            RingNumber rn = (RingNumber)numbering.getLocant(i);
            // The bridge runs from getSecond to getFirst and uses a new ring-closure number each
            // time.
            int f = rn.getSecond();
            int t = rn.getFirst();
            val = rn.getValue();
            ringnum++;
            RingUtil.appendBridge(smiles, coords, f, t, val, ringnum, atom, ++atomnum);
            atomnum += rn.getValue() - 1;
        }
        
        // Drops the last character written to the label section before closing it. The result is
        // the SMILES, a space, and then the labels.
        coords.deleteCharAt(coords.length()-1);
        coords.append("$|");
        return smiles.toString() + " " + coords.toString();
    }

    private String buildSmiles(LocantList numbering, String atom1, String atom2) {
        StringBuffer smiles = new StringBuffer();
        StringBuffer coords = new StringBuffer("|$");
        int atomnum = 0;
        // The main bridge always starts its alternation with 1; secondary bridges recompute start
        // below.
        int start = 1;
        int ringnum = 1;
        String atoms[] = new String[] { atom1, atom2 };
        
        RingUtil.appendAtom(smiles, coords, atoms[0], ++atomnum);
        smiles.append(ringnum);
        for (int i = 0; i < numbering.getLocant(0).getValue(); i++) {
            // atoms[atomnum % 2] is evaluated before ++atomnum, so atom n gets atoms[(n-1) % 2]:
            // odd numbers get atoms[0] and even numbers get atoms[1].
            RingUtil.appendAtom(smiles, coords, atoms[atomnum % 2], ++atomnum);
        }
        RingUtil.appendAtom(smiles, coords, atoms[atomnum % 2], ++atomnum);
        
        for (int i = 0; i < numbering.getLocant(1).getValue(); i++) {
            RingUtil.appendAtom(smiles, coords, atoms[atomnum  % 2], ++atomnum);
        }
        smiles.append(ringnum);
        int from = numbering.getLocant(0).getValue() + 2;
        int val = numbering.getLocant(2).getValue();
        ringnum++;
        RingUtil.appendBridge(smiles, coords, 1, from, val, ringnum, atoms, ++atomnum, start);
        atomnum += numbering.getLocant(2).getValue()-1;
        
        for (int i = 3; i < numbering.size(); i++) {
            RingNumber rn = (RingNumber)numbering.getLocant(i);
            String tmp = smiles.toString();
            // Picks 0 when atom1 text occurs later in the SMILES so far than atom2 text, otherwise
            // 1. The comparison is on the raw strings.
            start = (tmp.lastIndexOf(atom1) > tmp.lastIndexOf(atom2)) ? 0 : 1;
            int f = rn.getSecond();
            int t = rn.getFirst();
            val = rn.getValue(); 
            ringnum++;
            RingUtil.appendBridge(smiles, coords, f, t, val, ringnum, atoms, ++atomnum, start);
            atomnum += rn.getValue() - 1;
        }

        coords.deleteCharAt(coords.length()-1);
        coords.append("$|");
        return smiles.toString() + " " + coords.toString();
    }

    @Override
    protected Structure getStructure(int number) {
        return this;
    }

    public boolean isAromatic() {
        return aromatic;
    }
    
    public void setAromatic(boolean b) {
        aromatic = b;
    }

    @Override
    protected void calcLocants(Suffix s) {
        IntVector v = new IntVector();
        // Suffixes such as "+h-" take the charge-specific atom numbers.
        if(s.getValue().matches("[+|-]h[+|-]")) {
            getAtomNumbersForCharge(v);
        } else {
            getAtomNumbers(v);
        }
        // Applies only to plain rings whose suffix has no locants and whose multiplicity is half
        // the number of candidates. Otherwise the inherited locant logic is used.
        if(numbering.size()==1 && (s.getLocant()==null || s.getLocant().size()==0) && s.getMultiplicity()==v.size()/2) {
            for(int i=0;i<s.getMultiplicity(); i++) {
                // Takes every other candidate. Example: six numbers and multiplicity 3 use indices
                // 0, 2 and 4.
                s.addLocant(new SimpleLocant(v.get(2*i%v.size()), 0));
            }
        }else{
            super.calcLocants(s);
        }
    }
    
    @Override
    public boolean hasLocant(Locant l) {
        if (l instanceof AtomLocant) {
            return hasAtom(((AtomLocant) l).getAtomSymbol(), true);
        }
        // toSmiles runs on the clone, so this object's atom fields and atom map stay as they are.
        VonBaeyerSystem vbs = (VonBaeyerSystem) cloneStructure();
        Molecule system_mol = vbs.getMol();
        // Accepts the locant if it is in the atom map, or, when the map is empty, if the molecule
        // has at least that many atoms.
        return vbs.atomMap.containsKey(Util.locantToInt(l)) ||
                (vbs.atomMap.isEmpty() && system_mol.getAtomCount() >= Util.locantToInt(l));
    }
    
    @Override
    public boolean hasAtom(String atom) {
        // Also accepts heteroatoms counted by getHeteroAtomCountOf, not only the two ring atom
        // strings.
        return atom.equals(this.atom) || (atom2 != null && atom.equals(atom2)) || getHeteroAtomCountOf(atom) > 0;
    }
}
