/*
 * Applies the extended-feature block that follows a SMILES string to a molecule or reaction that
 * has already been parsed. readExtendedFeatures walks the block one character at a time. Letter
 * codes choose a numeric state, and each number that follows is read according to that state,
 * while '$' aliases, '(' coordinates and "SgD:" data groups are parsed on the spot. Atom and bond
 * numbers in the text are converted with recalculate*IndexIfReaction, using reactant, agent and
 * product counts taken once at the start. Every normal return first calls exit, which sets the
 * dimension and adjusts stereo flags. The 's' option read in setOptions decides whether
 * setChiralFlag defers to the superclass.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.io.IOException;
import java.util.List;

/**
 * Adds three things to SmilesImport: the 's' option, the cxsmiles/cxsmarts format tag, and the
 * parser for the extended-feature block.
 */
public class CxsmilesImport extends SmilesImport
{

    /**
     * Bits stored per bond in the fb array of readExtendedFeatures, so a bond given both a cis and
     * a trans mark ends with the value 3.
     */
    final static int FCXCIS = 1;
    final static int FCXTRANS = 2;
    /**
     * Component selectors for RxnMolecule calls. PRODUCTS is 1 and AGENTS is 2, so these constants
     * are not in text order.
     */
    final static int REACTANTS = 0;
    final static int AGENTS = 2;
    final static int PRODUCTS = 1;

    /**
     * Set only by the 's' option. While it is false, setChiralFlag marks every molecule as
     * absolute stereo.
     */
    private boolean fixStereoFlag = false;

    /**
     * The superclass consumes its options first. If that leaves the position at or past the end,
     * it is returned unchanged; otherwise one trailing 's' is consumed, so the result is i+1 in
     * that case.
     */
    int setOptions(final String str, int i, final List annotations)
        {
            final int ii = super.setOptions(str, i, annotations);
            if(ii >= str.length()) return ii;
            i = ii;
            final char c = str.charAt(i);
            if(c == 's')
            {
                fixStereoFlag = true;
                i++;
            }
            return i;
        }

    /**
     * Parsing is done by the superclass. Afterwards the molecule is tagged "cxsmarts" when the
     * inherited querySmarts flag is set, and "cxsmiles" otherwise.
     */
    public boolean readMol(String smiles, Molecule molecule) throws IOException
    {
        boolean rval = super.readMol(smiles, molecule);
        molecule.setInputFormat(querySmarts ? "cxsmarts" : "cxsmiles");
        return rval;
    }

    /**
     * With the 's' option the superclass decides the chiral flag. Without it the molecule is
     * forced to absolute stereo and true is returned.
     */
    boolean setChiralFlag(MoleculeGraph m)
    {
        if(fixStereoFlag) return super.setChiralFlag(m);
        m.setAbsStereo(true);
        return true;
    }

    /**
     * Scans from index until '|', space, tab or the end of the string, and returns the position
     * where the scan stopped. Most features put the scanner into a state; the numbers that follow
     * are then read as atoms, bonds or values for that state. Errors in those numbers raise
     * MolFormatException.
     */
    int readExtendedFeatures(int index, String str, Molecule mol) throws IOException
    {
        char c;
        boolean wig = false;
        int ctfix = 0;
        // These are the atom and bond counts before any atoms are added here. max is the upper
        // bound for several range checks, and it is also the first index given to new lone-pair
        // atoms.
        int max = mol.getAtomCount();
        int bmax = mol.getBondCount();
        int newLone = max;
        // Indexed by the remapped bond number. Records FCXCIS/FCXTRANS marks, so that a second
        // mark on the same bond can be detected.
        int[] fb = new int[bmax];

        // Named states. The remaining states are used as plain numbers: 3 and 4 (CHIRAL+2 and
        // CHIRAL+3) for wiggly bonds, and 7 to 30 for the other features.
        final int NONE = -1;
        final int CHIRAL = 1;
        final int CHIRAL_LIST = 2;
        final int FRAGMENT = 5;
        final int FRAGMENT_LIST = 6;

        int state = NONE;
        // Holds the stereo group kind for 'a', 'o' and '&' (1, 2, 3), and is later reused as the
        // attachment-point digit for "AP_".
        int type = -1;
        int group = -1;
        int rtype = -1;
        MolAtom patom = null;
        MulticenterSgroup mcg = null;
        int ctype = 0;

        Molecule f = null;
        Molecule ro = null;
        int nfrags = 0;

        int pos;
        int n, len = str.length();
        // All six counts are zero when the molecule is not a reaction. The index remapping then
        // returns every index unchanged, because index-0 is returned.
        RxnMolecule react = getRxnMolecule(mol);
        int ra = getComponentNodeCount(react, REACTANTS);
        int aa = getComponentNodeCount(react, AGENTS);
        int pa = getComponentNodeCount(react, PRODUCTS);

        int rb = getComponentEdgeCount(react, REACTANTS);
        int ab = getComponentEdgeCount(react, AGENTS);
        int pb = getComponentEdgeCount(react, PRODUCTS);


        // Stays 0 until coordinates are read. It becomes 2 when some y is nonzero and 3 when some
        // z is nonzero, and is passed to exit.
        int dim = 0;

        for(pos = index; pos < len; pos++)
        {
            // n collects the digits of one number, so it is cleared before each character.
            n = 0;
            c = str.charAt(pos);
            // 'r' clears absolute stereo and changes no state, so whatever state came before stays
            // active.
            if(c == 'r') mol.setAbsStereo(false); else
            if(c == 'a')
            {
                // 'a' has no group number, so it goes straight to the atom list. Atoms of type 1
                // later get a group type but no group number.
                type = 1;
                state = CHIRAL_LIST;
                continue;
            }
            else
            if(c == 'o')
            {
                // 'o' and '&' go to CHIRAL, so the first number read is the group number and the
                // numbers after it are atoms.
                type = 2;
                state = CHIRAL;
                continue;
            }
            else
            if(c == '&')
            {
                type = 3;
                state = CHIRAL;
                continue;
            }
            else
            if(c == 'w')
            {
                // Any 'w' sets wig, which stops exit from computing parities. "wU" and "wD" skip
                // the letter and the character after it. A plain 'w' enters state 3 only when at
                // least two more characters follow.
                wig = true;
                if(pos + 2 < len)
                {
                    if(str.charAt(pos + 1) == 'U') 
                    { 
                        state = 27; 
                        pos += 2; 
                        continue; 
                    }
                    else
                    if(str.charAt(pos + 1) == 'D') 
                    { 
                        state = 29; 
                        pos += 2; 
                        continue; 
                    }
                    state = 3;
                }
                continue;
            }
            else if(c == 'f')
            {
                state = FRAGMENT;
                continue;
            }
            else if(c == 'c')
            {
                state = 7;
                continue;
            }
            else if(c == 't')
            {
                state = 8;
                continue;
            }
            else if(c == 'u')
            {
                state = 9;
                continue;
            }
            else if(c == '@')
            {
                // In "@@" the first '@' sets state 10 and the second changes it to 11, because it
                // sees the '@' before it.
                state = pos>0&&str.charAt(pos-1) == '@' ? 11 : 10;
                continue;
            }
            else if(c == '^')
            {
                state = 12;
                continue;
            }
            else if (c=='L')
            {
                // "LP" starts lone pairs (14) and "LN" starts link nodes (19). Any other letter
                // after 'L' leaves the state as it was.
                char tmpchar = str.charAt(pos+1);
                if (tmpchar=='P')
                {
                    state = 14;
                    pos++;
                    continue;
                }
                else if (tmpchar=='N')
                {
                    state = 19;
                    pos++;
                    continue;
                }
            }
            else if (c=='l')
            {
                // "lp" starts implicit lone-pair counts, read as atom/count pairs in states 24 and
                // 25.
                char tmpchar = str.charAt(pos+1);
                if (tmpchar=='p')
                {
                    state = 24;
                    pos++;
                    continue;
                }
            }
            else if (c=='m')
            {
                // 'm' has no continue, but no branch comes after it in this chain, so the effect
                // is the same.
                state = 15;
            }
            else if (c=='C')
            {
                // Consumes each following character only while it matches the next letter of
                // "COORDINATE". So "C:" and "COORDINATE:" both reach state 17 with bond type 9;
                // "CO:" consumes one 'O' and stops at ':'.
                state = 17;
                ctype = 9;
                String tmpStr = "COORDINATE";
                for (int i=1; i<tmpStr.length(); i++)
                {
                    char tmpchar = str.charAt(pos+1);
                    if (tmpchar!=tmpStr.charAt(i))
                    {
                        break;
                    }
                    pos++;
                }
            }
            else if (c=='S')
            {
                // Requires the exact prefix "SgD:". When a digit follows, the data group is read,
                // and the decrement lets the loop's own increment land back on the character that
                // ends the group.
                state = NONE;
                if (len<=pos+3)
                {
                    throw new MolFormatException("Invalid string representation in DataSgroup");
                }
                pos++;
                char first = str.charAt(pos);
                pos++;
                char second = str.charAt(pos);
                pos++;
                char third = str.charAt(pos);
                if (!(first== 'g' && second== 'D' && third==':'))
                {
                    throw new MolFormatException("Invalid string representation in DataSgroup");
                }

                pos++;
                char child = str.charAt(pos);
                if (child>= '0' && child<= '9')
                {
                    pos = readDataSgroup(str, pos, mol, ra, pa, aa);
                    char closedChar = str.charAt(pos);
                }
                pos--;
                continue;
            }
            else if (c=='A')
            {
                // "AP_" plus one digit makes the digit the attachment type and enters state 26.
                // Any other text after 'A' is skipped without an error, and the three characters
                // are consumed.
                if (len<=pos+3)
                {
                    throw new MolFormatException("Invalid string representation in Attachment Point");
                }
                pos++;
                char first = str.charAt(pos);
                pos++;
                char second = str.charAt(pos);
                pos++;
                char third = str.charAt(pos);
                if (first=='P' && second=='_' && third >= '0' && third <= '9')
                {
                    type = third - '0';
                    state = 26;
                    continue;
                }
            }

            else if(c >= '0' && c <= '9')
            {
                // Reads a multi-digit number. The step back leaves pos on its last digit, so the
                // outer loop's increment reaches the separator next. For example, "12," gives n =
                // 12 with pos on '2'.
                for( ; pos < len; pos++)
                {
                    c = str.charAt(pos);
                    if(c < '0' || c > '9')
                    {
                        pos--;
                        break;
                    }
                    n = 10 * n + (c - '0');
                }

                if(state == CHIRAL)
                {
                    group = n;
                    state = CHIRAL_LIST;
                }
                else
                if(state == CHIRAL_LIST)
                {
                    // Every atom in the list gets the same group type, and the group number read
                    // in state CHIRAL.
                    n = recalculateAtomIndexIfReaction (n, ra, pa, aa);

                    MolAtom a = mol.getAtom(n);
                    if(a == null)
                    {
                        throw new MolFormatException("Extended Feature import error.\nCould not set atom " + n + " to group" + group + ". The atom doesn't exist.");
                    }
                    a.setStereoGroupType(type);
                    if (type != 1)
                    {
                        a.setStereoGroupNumber(group);
                    }
                }
                else
                if(state == CHIRAL+2)
                {
                    // Wiggly bonds are read as pairs: a from-atom number, then a bond number.
                    // After each bond the state returns to 3, so the next number is another
                    // from-atom.
                    patom = mol.getAtom(recalculateAtomIndexIfReaction(n, ra, pa, aa));
                    state++;
                }
                else
                if(state == CHIRAL+3)
                {
                    n = recalculateBondIndexIfReaction (n, rb, pb, ab);
                    MolBond b = mol.getBond(n);
                    if(b == null || patom == null)
                    {
                        throw new MolFormatException("Extended Feature import error.\nCould not set wiggly bond " + n + ". The bond, or the from atom doesn't exist.");
                    }
                    // 48 sets both bits that UP (16) and DOWN (32) use, since 16+32=48. The atom
                    // gets value 3 in the same two-bit field that '@' sets to 1 and '@@' sets to
                    // 2.
                    b.setFlags(48, 48);
                    // Swapping makes the named atom atom1, so the stereo bond starts at that atom.
                    if(b.getAtom1() != patom) b.swap();
                    patom.setFlags(3, 3);
                    state = CHIRAL + 2;
                }
                else if (state == 27)
                {
                    patom = mol.getAtom(recalculateAtomIndexIfReaction(n, ra, pa, aa));
                    state = 28;
                }
                else if (state == 28)
                {
                    n = recalculateBondIndexIfReaction (n, rb, pb, ab);
                    MolBond b = mol.getBond(n);
                    if(b == null || patom == null)
                    {
                        throw new MolFormatException("Extended Feature import error.\nCould not set UP bond " + n + ". The bond, or the from atom doesn't exist.");
                    }
                    // The bond is swapped before its flags are set, so 16 (UP) applies from the
                    // named atom. The pair then ends and the state returns to 27 for the next
                    // atom.
                    if(b.getAtom1() != patom) b.swap();
                    b.setFlags(16, 48);
                    state = 27;
                }
                else if (state == 29)
                {
                    patom = mol.getAtom(recalculateAtomIndexIfReaction(n, ra, pa, aa));
                    state = 30;
                }
                else if (state == 30)
                {
                    n = recalculateBondIndexIfReaction (n, rb, pb, ab);
                    MolBond b = mol.getBond(n);
                    if(b == null || patom == null)
                    {
                        throw new MolFormatException("Extended Feature import error.\nCould not set DOWN bond " + n + ". The bond, or the from atom doesn't exist.");
                    }
                    // Same as the UP case, but writes 32 into the same 48 mask.
                    if(b.getAtom1() != patom) b.swap();
                    b.setFlags(32, 48);
                    state = 29;
                }
                else
                if(state == FRAGMENT)
                {
                    // Fragment grouping only applies to reactions. Otherwise the whole scan stops
                    // here and exit runs.
                    if(react == null)
                    {
                        break;
                    }
                    // Each fused component is removed from the reaction, which shifts later
                    // indices down by one. Subtracting nfrags corrects for this. In "f:0.2,3.4", 0
                    // is the base and 2 is fused (nfrags becomes 1); then 3-1=2 is the new base
                    // and 4-1=3 is fused.
                    f = getFragment(react, n - nfrags, false);
                    state = FRAGMENT_LIST;
                }
                else
                if(state == FRAGMENT_LIST)
                {
                    f.fuse(getFragment(react, n - nfrags, true));
                    nfrags++;
                }
                else if(state == 7)
                {
                    // 192 (64+128) is used unchanged when the bond already carries only a trans
                    // mark, so it ends up marked both ways. Otherwise the cis flag is converted by
                    // transformCT. The reference atoms for that are the lowest-indexed neighbour
                    // on each end, not counting the partner atom.
                    n = recalculateBondIndexIfReaction (n, rb, pb, ab);
                    MolBond b = mol.getBond(n);
                    if(b != null)
                    {
                        int flag = 192;

                        if(fb[n] != FCXTRANS)
                        {
                            int [][] ctab = mol.getCtab();
                            int atomIdx1 = mol.indexOf(b.getAtom1());
                            int atomIdx2 = mol.indexOf(b.getAtom2());
                            int minAtom1 = Integer.MAX_VALUE;
                            for (int nei: ctab[atomIdx1])
                            {
                                if (nei!=atomIdx2 && nei < minAtom1)
                                {
                                    minAtom1 = nei;
                                }
                            }
                            int minAtom2 = Integer.MAX_VALUE;
                            for (int nei:ctab[atomIdx2])
                            {
                                if (nei!=atomIdx1 && nei < minAtom2)
                                {
                                    minAtom2 = nei;
                                }
                            }
                            // Cis needs a second neighbour on each end. A terminal double-bond
                            // atom makes this throw.
                            if (minAtom1==Integer.MAX_VALUE)
                            {
                                throw new MolFormatException("CIS bond cannot be set for bond " + n + " between atoms " + (mol.indexOf(b.getAtom1())+1) + "," + (mol.indexOf(b.getAtom2())+1));        
                            }
                            if (minAtom2==Integer.MAX_VALUE)
                            {
                                throw new MolFormatException("CIS bond cannot be set for bond " + n + " between atoms " + (mol.indexOf(b.getAtom1())+1) + "," + (mol.indexOf(b.getAtom2())+1));        
                            }
                            MolAtom atom1 = mol.getAtom(minAtom1);
                            MolAtom atom2 = mol.getAtom(minAtom2);
                            flag = b.transformCT(atom1, atom2, 128);
                        }
                        fb[n] |= FCXCIS;
                        // The mask 448 is 64+128+256. It covers the cis/trans bits and the 0x100
                        // bit that 'u' sets.
                        b.setFlags (flag, 448);
                    }
                }
                else if(state == 8)
                {
                    n = recalculateBondIndexIfReaction (n, rb, pb, ab);
                    MolBond b = mol.getBond(n);
                    if(b != null)
                    {
                        int flag = 192;

                        // Mirrors the cis case: trans is converted with 64 using the same
                        // lowest-neighbour rule, or stays 192 when the bond already carries only a
                        // cis mark.
                        if(fb[n] != FCXCIS)
                        {
                            int [][] ctab = mol.getCtab();
                            int atomIdx1 = mol.indexOf(b.getAtom1());
                            int atomIdx2 = mol.indexOf(b.getAtom2());
                            int[] subAtoms = ctab[atomIdx1];
                            int minAtom1 = Integer.MAX_VALUE;
                            for (int atomIdx:subAtoms)
                            {
                                if (atomIdx!=atomIdx2 && atomIdx < minAtom1)
                                {
                                    minAtom1 = atomIdx;
                                }
                            }
                            if (minAtom1==Integer.MAX_VALUE)
                            {
                                throw new MolFormatException("TRANS bond cannot be set for bond " + n + " between atoms " + (mol.indexOf(b.getAtom1())+1) + "," + (mol.indexOf(b.getAtom2())+1));        
                            }
                            subAtoms = ctab[atomIdx2];
                            int minAtom2 = Integer.MAX_VALUE;
                            for (int atomIdx:subAtoms)
                            {
                                if (atomIdx!=atomIdx1 && atomIdx < minAtom2)
                                {
                                    minAtom2 = atomIdx;
                                }
                            }
                            if (minAtom2== Integer.MAX_VALUE)
                            {
                                throw new MolFormatException("TRANS bond cannot be set for bond " + n + " between atoms " + (mol.indexOf(b.getAtom1())+1) + "," + (mol.indexOf(b.getAtom2())+1));
                            }
                            MolAtom atom1 = mol.getAtom(minAtom1);
                            MolAtom atom2 = mol.getAtom(minAtom2);
                            flag = b.transformCT(atom1, atom2, 64);
                        }
                        fb[n] |= FCXTRANS;
                        b.setFlags (flag, 448);
                    }
                }else if(state == 9)
                {
                    MolBond b = mol.getBond(recalculateBondIndexIfReaction (n, rb, pb, ab));
                    if(b != null)
                    {
                        // ORing in the existing flags keeps any cis/trans bits and adds 0x100, all
                        // inside the same 448 mask.
                        b.setFlags(b.getFlags() | 0x100, 448);
                    }
                }
                else if(state == 10)
                {
                    // '@' and '@@' write 1 and 2 into the two-bit atom field masked by 3. Atoms
                    // that do not exist are skipped without an error.
                    MolAtom a = mol.getAtom(recalculateAtomIndexIfReaction (n, ra, pa, aa));
                    if (a!=null)
                    {
                        a.setFlags(1, 3);
                    }
                }
                else if(state == 11)
                {
                    MolAtom a = mol.getAtom(recalculateAtomIndexIfReaction (n, ra, pa, aa));
                    if (a!=null)
                    {
                        a.setFlags(2, 3);
                    }
                }
                else if(state == 12)
                {
                    // Maps the code after '^' to the value stored: 1→1, 2→2, 3→6, 4→10, 5→3. Any
                    // other code throws. State 13 then applies this value to each atom that
                    // follows.
                    rtype = n == 1 ? 1 : n == 2 ? 2 : n == 3 ? 6 : n == 4 ? 10 : n == 5 ? 3 : 0;
                    if (rtype==0)
                    {
                        throw new MolFormatException("Radical type not supported.");
                    }
                    state++;
                }
                else if(state == 13)
                {
                    n = recalculateAtomIndexIfReaction (n, ra, pa, aa);
                    MolAtom a = mol.getAtom(n);
                    if(a == null)
                    {
                        throw new MolFormatException("Extended Feature import error.\nCould not set atom " + n + " to radical" + rtype + ". The atom doesn't exist.");
                    }
                    a.setRadical(rtype);
                    // Runs a valence check right after the radical is set, so the atom's valence
                    // takes the new radical into account.
                    a.valenceCheck();
                }
                else if(state == 14)
                {
                    // The range check uses the raw number against the original atom count, before
                    // the reaction remapping.
                    if(n<0 || n>=max)
                    {
                        throw new MolFormatException("Extended Feature import error.\nCould not set the lone pair to the atom " + n);
                    }
                    MolAtom a = mol.getAtom (recalculateAtomIndexIfReaction (n, ra, pa, aa));
                    // newLone starts at the original atom count and grows by one for each lone
                    // pair. Each lone-pair atom (atomic number 130) therefore gets an index past
                    // the parsed atoms, and is bonded to the named atom with a single bond.
                    MolAtom lonePair = mol.reuseAtom(130, newLone++);
                    MolBond b = new MolBond(a,lonePair, MolBond.SINGLE);
                    mol.add(b);
                }
                else if (state==15)
                {
                    if(n<0 || n>=max)
                    {
                        throw new MolFormatException("Extended Feature import error.\nCould not set MULTICENTER atom " + n);
                    }
                    // The first number is the central atom. It gets atomic number 137, and a new
                    // MulticenterSgroup is created on the atom's parent molecule.
                    MolAtom a = mol.getAtom(recalculateAtomIndexIfReaction (n, ra, pa, aa));
                    a.setAtno(137);
                    ro = (Molecule) a.getParent();
                    mcg = new MulticenterSgroup(ro);
                    mcg.setCentralAtom(a);
                    state++;
                }
                else if (state==16)
                {
                    // c still holds the character after the number, because the digit loop read it
                    // before stepping back. A ',' there sends the state back to 15, so the next
                    // number starts a new group; this member is still added first.
                    if (c==',')
                    {
                        state--;
                    }
                    if(n<0 || n>=max)
                    {
                        throw new MolFormatException("Extended Feature import error.\nCould not set MULTICENTER atom " + n);
                    }
                    ro.setSgroupParent(mol.getAtom (recalculateAtomIndexIfReaction (n, ra, pa, aa)), mcg, true);
                }
                else if (state==17)
                {
                    // Coordinate bonds come in pairs: an atom (17), then a bond (18). The bond
                    // gets type ctype and is turned to start at that atom, then the state returns
                    // to 17.
                    if(n<0 || n>=max)
                    {
                        throw new MolFormatException("Extended Feature import error.\nCould not set special bond to atom " + n);
                    }
                    patom = mol.getAtom(recalculateAtomIndexIfReaction (n, ra, pa, aa));
                    state++;
                }
                else if (state==18)
                {
                    n = recalculateBondIndexIfReaction (n, rb, pb, ab);
                    MolBond b = mol.getBond(n);
                    if(b == null || patom == null)
                    {
                        throw new MolFormatException("Extended Feature import error.\nCould not set special bond " + n);
                    }
                    b.setType(ctype);
                    if(b.getAtom1() != patom) b.swap();
                    state--;
                }
                else if (state==19)
                {
                    // A link node is read as atom (19), minimum (20), maximum (21). Two outer-atom
                    // numbers (22, 23) follow only when a '.' comes right after the maximum.
                    if(n<0 || n>=max)
                    {
                        throw new MolFormatException("Extended Feature import error.\nCould not set Link Node " + n);
                    }
                    patom = mol.getAtom(recalculateAtomIndexIfReaction (n, ra, pa, aa));
                    state++;
                }
                else if (state==20)
                {
                    if (n>=0)
                    {
                        patom.setMinRepetitions(n);
                        state++;
                    }
                    else
                    {
                        throw new MolFormatException("Extended Feature import error.\nLink Node minimum repetition " + n);
                    }
                }
                else if (state==21)
                {
                    if (n>=0)
                    {
                        patom.setMaxRepetitions(n);
                        // Without a following '.', the outer atoms default to ligand positions 0
                        // and 1, and the next number starts another link node.
                        if (str.charAt(pos+1)!='.')
                        {
                            patom.setLinkNodeOuterAtom(0, 0);
                            patom.setLinkNodeOuterAtom(1, 1);
                            state = 19;
                        }
                        else
                        {
                            state = 22;
                        }
                    }
                    else
                    {
                        throw new MolFormatException("Extended Feature import error.\nLink Node maximum repetition " + n);
                    }
                }
                else if (state==22)
                {
                    if (n>=0)
                    {
                        // The outer-atom number is used directly, without reaction remapping, and
                        // is converted to its position among the link atom's ligands.
                        patom.setLinkNodeOuterAtom(0, patom.getLigandIndex(mol.getAtom(n)));
                    }
                    state++;
                }
                else if (state==23)
                {
                    if (n>=0)
                    {
                        patom.setLinkNodeOuterAtom(1, patom.getLigandIndex(mol.getAtom(n)));
                    }
                    state=19;
                }
                else if (state==24)
                {
                    if(n<0 || n>=max)
                    {
                        throw new MolFormatException("Extended Feature import error.\nCould not set implicit lone pair to the atom " + n);
                    }
                    // The atom number is not remapped here. State 25 then takes a positive count,
                    // and after that the state returns to 24 for the next pair.
                    patom = mol.getAtom(n);
                    state++;
                }
                else if (state==25)
                {
                    if (n>0)
                    {
                        patom.setElectronProp(n);
                        state=24;
                    }
                    else
                    {
                        throw new MolFormatException("Extended Feature import error.\nCould not set implicit lone pair value to " + n);
                    }
                }
                else if (state==26)
                {
                    if(n<0 || n>=max)
                    {
                        throw new MolFormatException("Extended Feature import error.\nCould not set attachment point to " + n);
                    }
                    MolAtom a = mol.getAtom (recalculateAtomIndexIfReaction (n, ra, pa, aa));
                    // The radical is cleared, then new atoms with atomic number 138 are attached
                    // with single bonds. Digit 1 adds order 1, digit 2 adds order 2, digit 3 adds
                    // both, and any other digit adds nothing.
                    a.setRadical(0);

                    MolAtom newatom;
                    MolBond mb;
                    if (type==1 || type==3)
                    {
                        newatom = new MolAtom(138);
                        newatom.setRgroupAttachmentPointOrder(1);
                        mb = new MolBond(a, newatom, MolBond.SINGLE);
                        mol.add(newatom);
                        mol.add(mb);
                    }
                    if (type==2 || type==3)
                    {
                        newatom = new MolAtom(138);
                        newatom.setRgroupAttachmentPointOrder(2);
                        mb = new MolBond(a, newatom, MolBond.SINGLE);
                        mol.add(newatom);
                        mol.add(mb);
                    }
                }
            }
            else if(c == '|' || c == ' ' || c == '\t') break;
            else if(c == ':' || c == ',')
            {
                // A ':' or ',' closes a fragment list, so the next number picks a new base
                // fragment. All other states carry on unchanged.
                state = state == FRAGMENT_LIST ? FRAGMENT : state;
            }
            else if (c == '.')
            {
                continue;
            }
            else if(c == '$')
            {
                // An alias list. A "$_AV:" prefix sets shift, and then each value becomes an extra
                // label instead of an alias. count is the atom position and grows with each ';',
                // so empty entries leave their atoms untouched.
                int shift = 0;
                if (pos+4<len && 
                    str.charAt(pos+1) == '_' && 
                    str.charAt(pos+2) == 'A' && 
                    str.charAt(pos+3) == 'V' &&
                    str.charAt(pos+4) == ':'
                    )
                {
                    shift=1;
                    pos = pos + 4;
                }
                int count = 0;
                pos++;
                for( ; pos < len; pos++)
                {
                    c = str.charAt(pos);
                    if(c == ';')
                    {
                        count++;
                        continue;
                    }
                    else if(c == '$' || c == ',') break;
                    else if(c == '|' || c == ' ' || c == '\t')
                    {
                        // Reaching a terminator inside the list ends the whole scan. exit still
                        // runs first, as it does on the normal return.
                        exit(mol, dim, wig);
                        return pos;
                    }
                    else
                    {
                        // The value runs up to the next '$' or ';'. The step back after it lets
                        // the for loop's increment land on that separator, which is then handled
                        // as a ';' or as the end.
                        int s = pos;
                        while(pos < len && c != '$' && c != ';')
                        {
                            pos++;
                            c = str.charAt(pos);
                        }
                        String alst = str.substring(s, pos);
                        int alen = alst.length();
                        int atomNumber = recalculateAtomIndexIfReaction (count, ra, pa, aa);
                        MolAtom a = mol.getAtom(atomNumber);
                        if(a == null)
                        {
                            throw new MolFormatException("Extended Feature import error. \nCould not set alias string to the " + atomNumber + "th atom.");
                        }
                        // A "_p" suffix sets atomic number 136 and keeps the text before the
                        // suffix as the alias, so "X_p" gives alias "X".
                        if(shift==0 && alst.charAt (alen-1) == 'p' && alst.charAt (alen-2) == '_')
                        {
                            a.setAtno(136);
                            a.setAliasstr (alst.substring (0, alen-2));
                        }
                        else if(shift==0 && alst.charAt(0) == '_' && alst.charAt(1) == 'R')
                        {
                            int rnum = 0;
                            for(int c1 = 2; c1 < alen; c1++)
                            {
                               char tmpchar = alst.charAt(c1);
                               if(tmpchar > '9' || tmpchar < '0') break;
                               rnum = 10 * rnum + (tmpchar - '0');
                            }
                            if ((a.getAtno()==131) ||
                                ("[$([#1,*])]".equals(a.getQuerystr()))
                               )
                            {
                               a.setQuerystr (null);
                               a.setAtno (134);
                               a.setRgroup (rnum);
                            }
                        }
                        else if(shift==0 && alst.charAt(0) == '_' && alst.charAt(1) == 'A' && alst.charAt(2) == 'P')
                        {
                            int rnum = 0;
                            for(int c1 = 3; c1 < alen; c1++)
                            {
                               char tmpchar = alst.charAt(c1);
                               if(tmpchar > '9' || tmpchar < '0') break;
                               rnum = 10 * rnum + (tmpchar - '0');
                            }
                            a.setQuerystr(null);
                            a.setAtno(138);
                            a.setRgroupAttachmentPointOrder(rnum);
                        }
                        else if (shift!=0)
                        {
                            a.setExtraLabel(alst);
                        }
                        else
                        {
                            a.setAliasstr (alst);
                        }
                    }
                    pos--;
                }
            }
            else if(c == '(')
            {
                // A coordinate list. Entries are separated by ';' and ct counts them as the atom
                // position. An empty entry sets the atom to (0,0,0). The scan ends at ')', which
                // the outer loop then steps past.
                int ct = 0;
                pos++;
                while(pos < len)
                {
                    c = str.charAt(pos);
                    if(c == ';')
                    {
                        ct++;
                        pos++;
                        continue;
                    }
                    else if(c == ')') break;
                    else if(c == '|' || c == ' ' || c == '\t')
                    {
                        exit(mol, dim, wig);
                        return pos;
                    }
                    else
                    {
                        int s = pos;
                        while(pos < len && c != ')' && c != ';')
                        {
                            pos++;
                            c = str.charAt(pos);
                        }
                        int slen = str.substring(s, pos).length();
                        MolAtom a = mol.getAtom(recalculateAtomIndexIfReaction (ct, ra, pa, aa));
                        if(slen == 0)
                        {
                            a.setXYZ(0d,0d,0d);
                            continue;
                        }

                        double[] coords = new double[3];
                        s = pos - slen;
                        int u = 0;
                        int s1 = s;
                        // Fills x and y at the first two commas. The first character after the
                        // second comma takes the rest of the entry as z. Empty parts become 0, so
                        // "1.5,,2" gives (1.5, 0, 2).
                        for(int d = s; d < pos; d++)
                        {
                            c = str.charAt(d);
                            if(u < 2 && c == ',')
                            {
                                String s2 = str.substring(s1, d);
                                coords[u++] = s2.length()==0?0.:Double.valueOf(s2).doubleValue();
                                s1 = d + 1;
                            }
                            else if(u == 2)
                            {
                                String s2 = str.substring(s1, pos);
                                coords[u++] = s2.length()==0?0.:Double.valueOf(s2).doubleValue();
                            }
                        }
                        a.setXYZ(coords[0], coords[1], coords[2]);
                        // Only y and z affect dim, and dim never goes down. An atom with z≠0 gives
                        // 3; otherwise y≠0 gives 2. A later z≠0 raises 2 to 3.
                        if(dim == 0)
                        {
                            if(coords[2] != 0.) dim = 3;
                            else if(coords[1] != 0.) dim = 2;
                        }
                        else
                        if(dim==2 && coords[2] != 0.) dim = 3;
                    }
                }
                // Once any coordinates exist, a reaction gets setReactionArrow. This runs after
                // every coordinate list, not just the first.
                if(dim > 0 && react != null)
                {
                    react.setReactionArrow();
                }


                continue;
            }
            else
            {
                // Any character not handled above rejects the whole block.
                throw new MolFormatException(c + ": unknown BeldeTia Extended SMILES feature");
            }
        }
        exit(mol, dim, wig);
        return pos;
    }

    /**
     * n counts across reactants, then agents, then products. With ra=2 and aa=1, n=3 selects
     * product 0. When c is true the component is removed from the reaction and returned; otherwise
     * it is only fetched.
     */
    final static Molecule getFragment(RxnMolecule mol, int n, boolean c)
    {
        
        int ra = mol.getReactantCount();
        int aa = mol.getAgentCount();

        if(n < ra)
        {
            if(c) return mol.removeComponent(REACTANTS, n);
            return mol.getReactant(n);
        }
        else
        if(n < ra + aa)
        {
            n -= ra;
            if(c) return mol.removeComponent(AGENTS, n);
            return mol.getAgent(n);
        }
        else
        {
            n -= (ra + aa);
            if(c) return mol.removeComponent(PRODUCTS, n);
            return mol.getProduct(n);
        }
    }

    /**
     * Stores dim. When coordinates were read, it clears the 448 cis/trans/'u' bits on any double
     * bond (type 2) that canBeCT rejects. For 2D input without any 'w', atom parities are set from
     * the low three flag bits of each atom. Returns the negation of setParity's result there, and
     * true otherwise.
     */
    final static boolean exit(Molecule mol, int dim, boolean wig)
    {
        mol.setDim(dim);
        if(dim > 0)
        {
            int bmax = mol.getBondCount();
            for(int n = 0; n < bmax; n++)
            {
                MolBond b = mol.getBond(n);
                if(b.getType() == 2 && ! mol.canBeCT(mol.indexOf(b.getAtom1()), mol.indexOf(b.getAtom2())))
                {
                    b.setFlags(0, 448);
                }
            }
        }
        if(!wig && dim == 2)
        {
            int amax = mol.getAtomCount();
            int[] p = new int[amax];
            for(int n = 0; n < amax; n++)
            {
                MolAtom a = mol.getAtom(n);
                p[n] = a.getFlags() & 7;
            }
            return ! mol.setParity(p);
        }
        return true;
    }

    /**
     * Converts numbering in text order (reactants, agents, products) to internal order (reactants,
     * products, agents). With ra=3, aa=2, pa=4: index 4 (agent 1) becomes 8, and index 6 (product
     * 1) becomes 4.
     */
    final static int recalculateAtomIndexIfReaction (int index, int ra, int pa, int aa) {
        if (index<ra) {
            return index;
        }
        if (index<ra+aa) {
            return index+pa;
        }
        return index-aa;
    }

    /**
     * Same mapping as for atoms, applied to bond counts. The callers pass the bond counts rb, pb
     * and ab.
     */
    final static int recalculateBondIndexIfReaction (int index, int ra, int pa, int aa) {
        if (index<ra) {
            return index;
        }
        if (index<ra+aa) {
            return index+pa;
        }
        return index-aa;
    }

    /**
     * Returns the molecule itself when it is a reaction, or the root of an RgMolecule when that
     * root is a reaction. Returns null otherwise, which turns off all reaction handling.
     */
    final static RxnMolecule getRxnMolecule (Molecule mol) {
        RxnMolecule molecule = null;
        if (mol instanceof RxnMolecule) {
            molecule = (RxnMolecule) mol;
        } else 
        if (mol instanceof RgMolecule) {
            Molecule root = ((RgMolecule) mol).getRoot();
            if (root instanceof RxnMolecule) {
                molecule = (RxnMolecule) root;
            }
        }
        return molecule;
    }

    /**
     * Sums the atom counts of every molecule in the chosen component. Returns 0 for null or for an
     * unknown component value.
     */
    final static int getComponentNodeCount (RxnMolecule mol, int component) {
        if (mol==null) {
            return 0;
        }
        int count = 0;
        if (component==REACTANTS) {
            for (int i=0,n=mol.getReactantCount(); i<n; i++) {
                count += mol.getReactant(i).getAtomCount();
            }
        } else
        if (component==PRODUCTS) {
            for (int i=0,n=mol.getProductCount(); i<n; i++) {
                count += mol.getProduct(i).getAtomCount();
            }
        } else
        if (component==AGENTS) {
            for (int i=0,n=mol.getAgentCount(); i<n; i++) {
                count += mol.getAgent(i).getAtomCount();
            }
        }
        return count;
    }

    /**
     * The same sum as getComponentNodeCount, but over bond counts.
     */
    final static int getComponentEdgeCount (RxnMolecule mol, int component) {
        if (mol==null) {
            return 0;
        }
        int count = 0;
        if (component==REACTANTS) {
            for (int i=0,n=mol.getReactantCount(); i<n; i++) {
                count += mol.getReactant(i).getBondCount();
            }
        } else
        if (component==PRODUCTS) {
            for (int i=0,n=mol.getProductCount(); i<n; i++) {
                count += mol.getProduct(i).getBondCount();
            }
        } else
        if (component==AGENTS) {
            for (int i=0,n=mol.getAgentCount(); i<n; i++) {
                count += mol.getAgent(i).getBondCount();
            }
        }
        return count;
    }

    /**
     * Adds each remapped atom number before the first ':' to a new DataSgroup and makes that group
     * the atom's Sgroup parent. A '|' there returns early. After that, five fields are read in
     * order: name, data, query operator, unit and tag. An optional "(x,y)" position may follow.
     * Returns the position after everything read.
     */
    final static int readDataSgroup(String str, int index, Molecule mol, int ra, int pa, int aa) throws IOException
    {
        DataSgroup dataSgroup = new DataSgroup(mol);
        char startChar = str.charAt(index);
        int pos;
        int n, len = str.length();
        int position = 0;
        for (pos = index; pos<len; pos++)
        {
            char tmpchar = str.charAt(pos);
            if (tmpchar>'9' || tmpchar<'0')
            {
                if (tmpchar==':')
                {
                    break;
                }
                else if (tmpchar=='|')
                {
                    return pos;
                }
            }
            else
            {
                n = 0;
                for( ; pos < len; pos++)
                {
                    char c = str.charAt(pos);
                    if(c < '0' || c > '9')
                    {
                        pos--;
                        break;
                    }
                    n = 10 * n + (c - '0');
                }
                MolAtom a = mol.getAtom(recalculateAtomIndexIfReaction (n, ra, pa, aa));
                dataSgroup.add(a);
                mol.setSgroupParent(a, dataSgroup, true);
            }
        }
        // Steps past the ':' that ends the atom list.
        pos++;
        //field name
        StringBuffer stringBuffer = new StringBuffer();
        int position2 = 0;
        try
        {
            position2 = parseLinetoString (str, pos, stringBuffer);
        }
        catch(Exception e)
        {
            throw new MolFormatException("Invalid field name in DataSgroup");
        }
        dataSgroup.setFieldName(stringBuffer.toString());

        //data
        stringBuffer.setLength (0);
        try
        {
            // Each field starts where the previous call stopped. pos and position2 take turns
            // holding that position.
            pos = parseLinetoString (str, position2, stringBuffer);
        }
        catch(Exception e)
        {
            throw new MolFormatException("Invalid data value in DataSgroup");
        }
        dataSgroup.setData(stringBuffer.toString());

        //queryop
        stringBuffer.setLength (0);
        try
        {
            position2 = parseLinetoString (str, pos, stringBuffer);
        }
        catch(Exception e)
        {
            throw new MolFormatException("Invalid query operator in DataSgroup");
        }
        dataSgroup.setQueryOp(stringBuffer.toString());

        //unit
        stringBuffer.setLength (0);
        try
        {
            pos = parseLinetoString (str, position2, stringBuffer);
        }
        catch(Exception e)
        {
            throw new MolFormatException("Invalid unit in DataSgroup");
        }
        dataSgroup.setUnits(stringBuffer.toString());

        //tag
        stringBuffer.setLength (0);
        try
        {
            position2 = parseLinetoString (str, pos, stringBuffer);
        }
        catch(Exception e)
        {
            throw new MolFormatException("Invalid tag in DataSgroup");
        }
        // The tag is stored only when it is exactly one character. Longer or empty tags are
        // dropped.
        if (stringBuffer.length()==1)
        {
            dataSgroup.setTag(stringBuffer.charAt(0));
        }

        // A '(' right after the tag starts a position. "(-1)" yields one value of -1 and marks the
        // group not detached; "(1.5,-2)" yields two values and sets the absolute position.
        char openedChar = str.charAt(position2);
        if (openedChar=='(')
        {
            position2++;
            int start = position2;
            char closedChar=openedChar;
            // Stops with position2 on the ')'. The increment after the loop moves past it, so
            // end-1 is the ')' and the last value is taken there.
            for( ; position2 < len && closedChar != ')'; position2++, closedChar = str.charAt(position2))
            {
            }
            position2++;
            int end = position2;
            double[] coords = new double[2];
            int u = 0;
            for(int d = start; d < end; d++)
            {
                char c = str.charAt(d);
                if(c == ',' || d == end-1)
                {
                    String s2 = str.substring(start, d);
                    coords[u++] = s2.length()==0?0.:Double.valueOf(s2).doubleValue();
                    start = d+1;
                }
            }

            if (u==1 && coords[0]==-1)
            {
                dataSgroup.setDataDetached (false);
            }
            else if (u==2)
            {
                dataSgroup.setAbsoluteXY(coords[0], coords[1]);
            }
        }
        // Past the ')' when a position was read; otherwise at the character after the tag.
        return position2;
    }

    /**
     * Copies one field of a data Sgroup into the buffer, starting at index, and returns where the
     * next field begins. A ':' ends the field and is skipped, so the next field starts after it. A
     * ',' or '|' ends the field but is not consumed. A "&#NNN;" sequence adds the single char
     * whose code is NNN, for example "&#58;" adds ':'. That is how a separator can appear inside a
     * value.
     */
    final static int parseLinetoString (String str, int index, StringBuffer stringBuffer) throws IOException
    {
        int cpos;
        int len = str.length();
        for (cpos=index;cpos<len; cpos++)
        {

            char tmpChar = str.charAt(cpos);
            // An escape must be "&#", optional digits, then ';'. Otherwise MolFormatException is
            // thrown. "&#;" appends nothing, because the ';' check reads the character right after
            // '#'.
            if (tmpChar=='&')
            {
                cpos++;
                tmpChar = str.charAt(cpos);
                if (tmpChar!='#')
                {
                    throw new MolFormatException();
                }
                cpos++;
                tmpChar = str.charAt(cpos);
                if (tmpChar >= '0' && tmpChar <= '9')
                {
                    char pChar = 0;
                    for (; cpos < len; cpos++)
                    {
                        tmpChar = str.charAt(cpos);
                        if (tmpChar < '0' || tmpChar > '9')
                        {
                            cpos--;
                            break;
                        }
                        // The code is built inside a char, so values of 65536 or more wrap around
                        // instead of failing.
                        pChar = (char)(10 * pChar + (tmpChar - '0'));
                    }
                    stringBuffer.append(pChar);
                    // Moves from the last digit to the expected ';'. The loop's own increment then
                    // steps past it.
                    cpos++;
                }
                tmpChar = str.charAt(cpos);
                if (tmpChar!=';')
                {
                    throw new MolFormatException();
                }

            }
            else if (tmpChar==':')
            {
                cpos++;
                break;
            }
            else if (tmpChar==',' || tmpChar=='|')
            {
                break;
            }
            else
            {
                stringBuffer.append (tmpChar);
            }
        }
        
        // Equals the string length when no terminator was found before the end.
        return cpos;
    }
}
