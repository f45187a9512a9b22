/*
 * Builds a benzo-fused bicyclic ring system from a fixed SMILES template and a locant table, then
 * places heteroatom substituents at their named locants. The constructor picks the template and
 * numbering by type and attaches each HeteroAtom to the inner basicStruc. It gives this wrapper
 * the same numbering, so locant lookups on either object map to the same atom indices. getMol
 * builds the inner molecule and, for the five-membered type only, fixes single and double bonds
 * around an oxygen at locant 1 or 3 before aromatizing. Printing, SMILES output and atom checks
 * delegate to basicStruc.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.NonStdValenceLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

/*
 *
 * For the time being, only the basic system are supported. ( with double bond unsaturation ( indol-1H or indol-3H ) )
 *
*/
public class BenzoFusedSystem extends Structure {

    private static final String BENZO5 = "c12cccc1cccc2"; //ooles
    private static final String BENZO6 = "c12ccccc1cccc2"; //oines
    private static final String BENZO7 = "c12cccccc1cccc2"; //epines
    /**
     * Each entry is the locant of the template atom at the same position, so the table length must
     * match the SMILES atom count; the five-membered template has nine atoms and nine entries,
     * with the C3a fusion atom at position 4.
     */
    private static IntVector BENZO5LOCANTS = new IntVector(new int[]{701, 1, 2, 3, 301, 4, 5, 6, 7});  //701: C7a, 301:C3a
    private static IntVector BENZO6LOCANTS = new IntVector(new int[]{801, 1, 2, 3, 4, 401, 5, 6, 7, 8});
    private static IntVector BENZO7LOCANTS = new IntVector(new int[]{901, 1, 2, 3, 4, 5, 501, 6, 7, 8, 9});

    /**
     * Each type code equals the size of the non-benzene ring and selects both the SMILES and the
     * locant table; any other value yields an empty SMILES and a null numbering.
     */
    public static final int BENZOOLE = 5;
    public static final int BENZOINE = 6;
    public static final int BENZOEPINE = 7;
    private Structure basicStruc = null;
    private ArrayList<Structure> heteroAtoms = new ArrayList<>();
    private int type;

    public BenzoFusedSystem(int type, ArrayList<HeteroAtom> atoms, LocantList locants) {
        this.type = type;
        this.basicStruc = new SimpleStructure(getBasicSmiles(), "benzofused");
        this.basicStruc.setAtomMap(getBasicNumbering());
        for (int ii=0; ii < atoms.size(); ii++) {
            HeteroAtom ha = atoms.get(ii);
            // The i-th locant is paired with the i-th heteroatom, so locants must hold at least as
            // many entries as atoms.
            ha.setLocantInParent(locants.getLocant(ii));
            this.basicStruc.addSubstituent(ha);
            heteroAtoms.add(ha);
            // Non-standard valence locants are also recorded in this wrapper's nonStdValence list,
            // so the outer structure keeps that information.
            if (locants.getLocant(ii) instanceof NonStdValenceLocant) {
                nonStdValence.tryAddLocant(locants.getLocant(ii));
            }
        }
        // Sharing the numbering lets getAtomIndex(n) on this wrapper address atoms in the molecule
        // that basicStruc builds.
        this.setAtomMap(getBasicNumbering());
        this.basicStruc.parent = this;
    }

    private String getBasicSmiles() {
        String smiles = "";
        switch(type) {
            case BENZOOLE : { smiles = BENZO5; break; }
            case BENZOINE : { smiles = BENZO6; break; }
            case BENZOEPINE : { smiles = BENZO7; break; }
        }
        return smiles;
    }

    private IntVector getBasicNumbering() {
        if (type ==BENZOOLE) {
            return BENZO5LOCANTS;
        } else if (type == BENZOINE) {
            return BENZO6LOCANTS;
        } else if (type == BENZOEPINE) {
            return BENZO7LOCANTS;
        }
        return null;
    }

    @Override
    protected String printValue() {
        return basicStruc.printValue();
    }

    @Override
    public boolean checkSyntax(ArrayList<Token> tokens) {
        return true;
    }

    public Structure cloneStructure() {
        ArrayList<HeteroAtom> sameAtomAtts = new ArrayList<>();
        LocantList locantsCopy = new LocantList();
        // Locants are rebuilt from the first entry of each heteroatom's own locantInParent, so the
        // clone gets the same locant-to-atom pairing in the same order when its constructor
        // re-attaches the cloned atoms.
        for (int ii=0; ii < heteroAtoms.size(); ii++) {
            HeteroAtom ha = (HeteroAtom) heteroAtoms.get(ii);
            sameAtomAtts.add((HeteroAtom)ha.cloneStructure());
            locantsCopy.tryAddLocant(ha.getLocantInParent().getLocant(0));
        }
        BenzoFusedSystem cloneStruc = new BenzoFusedSystem(type, sameAtomAtts, locantsCopy);
        this.cloneProperties(cloneStruc);
        return cloneStruc;
    }

    protected Molecule getMol() {
        Molecule mol = basicStruc.buildMolecule();
        // Only the five-membered system gets explicit bond orders; the six- and seven-membered
        // types return the template molecule as built.
        if (type == BENZOOLE) {
            int double1 = -1;
            // If locant 1 is oxygen, all bonds at positions 1 and 3 become single and the 2-3 bond
            // double; double1 records this so the locant-3 branch does not also set a 1-2 double
            // bond.
            if (setBonds(mol, 1)) {
                setBondsType(mol, 3, 1);
                mol.getAtom(this.getAtomIndex(2)).getBondTo(
                        mol.getAtom(this.getAtomIndex(3))).setType(2);
                double1 = 1;
            }
            // Mirror case: an oxygen at locant 3, with none handled at 1, gets single bonds around
            // 3 and 1 and a double bond between 1 and 2.
            if (setBonds(mol, 3) && double1 < 0) {
                setBondsType(mol, 1, 1);
                mol.getAtom(this.getAtomIndex(1)).getBondTo(
                        mol.getAtom(this.getAtomIndex(2))).setType(2);
            }
            mol.aromatize();
        }
        return mol;
    }

    protected void setNitrogenHydrogens(Molecule mol, int order, ArrayList<MolAtom> list) {
    }

    /**
     * Returns true only when the atom at the given locant is oxygen, after setBondsType has made
     * all its bonds single; otherwise the molecule is left unchanged.
     */
    private boolean setBonds(Molecule mol, int aIndex) {
        boolean chg = false;
        MolAtom source = mol.getAtom(this.getAtomIndex(aIndex));
        if (Util.isOxygen(source)) {
            setBondsType(mol, aIndex, 1);
            chg = true;
        }
        return chg;
    }

    protected String toSmiles() {
        return basicStruc.toSmiles();
    }

    protected Structure getStructure(int id) {
        return this;
    }

    @Override
    public boolean hasLocant(Locant l) {
        // Atom locants are answered by whether the system contains that element. Numeric locants
        // are converted with Util.locantToInt and looked up in the numbering table, so locant 4
        // matches all three types while 9 matches only the seven-membered table.
        if (l instanceof AtomLocant) {
            return hasAtom(((AtomLocant)l).getAtomSymbol(),true);
        } else {
            int intValue = Util.locantToInt(l);
            return this.getBasicNumbering().contains(intValue);
        }
    }

    public boolean hasAtom(String symbol) {
        return this.basicStruc.hasAtom(symbol);
    }

}
