/*
 * Represents a single Hantzsch-Widman ring. The static helpers read the ring size and aromaticity
 * from an ending token. The constructor checks the hetero atoms against that ending and turns each
 * into a HeteroAtom substituent at its locant. The molecule is read from an all-carbon ring SMILES
 * string built by toSmiles, and fixBySpecificRules may later dearomatize one ring atom of an
 * aromatic ring.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.ParserUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Hantzsch-Widman naming system.
 */
public class HantzschWidmanSystem extends Structure {
    private int ringSize;
    private boolean aromatic;
    private ArrayList<Structure> heteroAtoms = new ArrayList<Structure>();

    /**
     * Size code returned for endings starting with 'inin'; the constructor stores it as 6 but
     * passes the raw value on to endingCheck.
     */
    private static final int SixC = -2;

    public HantzschWidmanSystem(int ringSize, ArrayList<? extends Structure> heteroAtoms, boolean aromatic) {
        super();
        this.ringSize = (ringSize == SixC) ? 6 : ringSize;
        this.aromatic = aromatic;

        this.heteroAtoms.addAll(heteroAtoms);
        boolean good = this.ringSize != 6; //i.e.  ine and ane are not supposed members
        for (int i = 0; i < heteroAtoms.size(); i++) {

            // Each input must be a SimpleStructure with a locant; its value becomes a HeteroAtom
            // placed at its first locant, and its first non-standard valence locant is carried
            // over.
            SimpleStructure st = (SimpleStructure) heteroAtoms.get(i);
            HeteroAtom atom = new HeteroAtom(st.getValue());
            good |= endingCheck(atom, ringSize, aromatic, st.getName());
            if (st.nonStdValence != null && st.nonStdValence.size() > 0) {
                atom.nonStdValence.tryAddLocant(st.nonStdValence.getLocant(0));
            }
            atom.setLocantInParent(st.getLocantInParent().getLocant(0));
            substituentList.add(atom);
        }

        // Other sizes are valid from the start; a six-membered ring is rejected when no hetero
        // atom passes endingCheck, including when the list is empty.
        if (!good) {
            throw new NameImportException("Invalid Hantzsch-Widman structure name.");
        }
    }

    protected boolean endingCheck(HeteroAtom atom, int ringsize, boolean aromatic, String name) {
        if (name.equals("phosphor")) {
            return true;
        }
        // Only aromatic non-nitrogen atoms on six-membered rings are tested. Because != binds
        // tighter than ^, size 6 passes when is6CAtom is false and the SixC code passes when it is
        // true.
        if (aromatic && !Util.isNitrogen(atom.getMolecule().getAtom(0))) {
            if (ringsize == 6 || ringsize == SixC) {
                return ringsize != SixC ^ ParserUtil.is6CAtom(atom.getMolecule().getAtom(0));
            }
        }
        return true;
    }

    public boolean checkSyntax(ArrayList<Token> firstToken) {
        return true;
    }

    public Structure cloneStructure() {
        ArrayList<Structure> hetero = new ArrayList<Structure>();
        for (int i = 0; i < heteroAtoms.size(); i++) {
            hetero.add(heteroAtoms.get(i).cloneStructure());
        }
        HantzschWidmanSystem currSystem = new HantzschWidmanSystem(ringSize, hetero, aromatic);
        cloneProperties(currSystem);

        return currSystem;
    }


    protected Molecule getMol() {
        String smiles = toSmiles();

        return readMol(smiles);
    }

    protected Structure getStructure(int i) {
        return this;
    }


    protected String printValue() {
        return toSmiles();
    }


    protected String toSmiles() {
        String oddRing = "C1";
        // Builds a ring of n carbons as 'C1', then n - 2 'C's, then 'C1'; for 5 this gives
        // C1CCCC1, or c1cccc1 when aromatic.
        for (int i = 0; i < ringSize - 2; i++) {
            oddRing += "C";
        }
        oddRing += "C1";
        if (aromatic) {
            oddRing = oddRing.toLowerCase();
        }
        return oddRing;
    }

    public static boolean isHantzschWidmanSuffix(EndingToken token) {
        return getRingSize(token) != -1 && isAromatic(token) != null;
    }


    public static int getRingSize(EndingToken token) {
        // 'inin' is tested before 'in', so 'inine' gives SixC rather than 6; an unmatched ending
        // gives -1.
        if (token.getName().startsWith("ir")) {
            return 3;
        } else if (token.getName().startsWith("et")) {
            return 4;
        } else if (token.getName().startsWith("ol")) {
            return 5;
        } else if (token.getName().startsWith("inin")) {
            return SixC;
        } else if (token.getName().startsWith("in") || token.equalsName("ane")) {
            return 6;
        } else if (token.getName().startsWith("ep")) {
            return 7;
        } else if (token.getName().startsWith("oc")) {
            return 8;
        } else if (token.getName().startsWith("on")) {
            return 9;
        } else if (token.getName().startsWith("ec")) {
            return 10;
        }
        return -1;
    }


    public static Boolean isAromatic(EndingToken token) {
        String tokineName = token.getName();
        // Saturated endings are tested first, so 'idine', which also ends in 'ine', gives false;
        // null means the ending shows neither state.
        if (tokineName.endsWith("ane") || tokineName.endsWith("an") ||
                tokineName.endsWith("idine") || tokineName.endsWith("idin")) {
            return false;
        }
        if (tokineName.endsWith("ine") || tokineName.endsWith("in") ||
                token.equalsName("irene") || token.equalsName("ete") ||
                token.equalsName("ole")) {
            return true;
        }
        return null;

    }

    public boolean hasLocant(Locant locantToCheck) {
        if (locantToCheck instanceof AtomLocant) {
            return hasAtom(((AtomLocant) locantToCheck).getAtomSymbol(), true);
        } else {
            // A numeric locant is valid when it does not exceed the ring size, so ring 5 accepts 5
            // but not 6.
            return ringSize >= Util.locantToInt(locantToCheck);
        }
    }

    public boolean hasAtom(String atomSymbol) {
        return getHeteroAtomCountOf(atomSymbol) > 0;
    }

    @Override
    protected boolean fixBySpecificRules() {
        if (!aromatic) {
            return false;
        }
        if (molecule == null) {
            return false;
        }
        // Walks the first ringSize atoms. The first atom without an aromatic bond ends the walk
        // with false, and the first atom that tryDearomatize accepts has its type-4 bonds set to
        // type 1, ending with true.
        for (int i = 0; i < ringSize; i++) {
            MolAtom a = molecule.getAtom(i);
            boolean aromaticBond = a.hasAromaticBond();
            if (!aromaticBond) {
                return false;
            }
            if (tryDearomatize(a, molecule)) {
                for (int j = 0; j < a.getBondCount(); j++) {
                    if (a.getBond(j).getType() == 4) {
                        a.getBond(j).setType(1);
                    }
                }
                return true;
            }
        }

        return false;
    }

}
