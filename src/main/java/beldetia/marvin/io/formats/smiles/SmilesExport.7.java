package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;
import beldetia.util.BondTable;
import java.util.BitSet;

/**
 * SMILES export module. The per-molecule arrays are filled while one molecule is written.
 * exportReaction merges them across reaction components, but only for CxsmilesExport.
 */
public class SmilesExport extends MolExportModule implements StereoConstants {
    int[] smilesAtoms;
    int[][] ringAtoms;
    int[][] ringNumbers;
    MoleculeGraph molecule;
    private int[][] origCtab;
    private BondTable origBtab;
    /**
     * Inverse of smilesAtoms: molecule atom index to SMILES position. exportReaction rebuilds it
     * after merging components.
     */
    int[] ctab2smi;
    /**
     * One row per bond entry. Column 0 holds bit flags, 1 and 2 atom indexes, 5 and 6 the entries
     * of the neighbouring single bonds, and 7 a ring column used by writeRecipe.
     */
    int[][] dbsActiveBonds;
    private int[] dbsActiveAtoms;
    private int[][] dbsActiveRingAtomFlags;
    long[] atomFlags;
    private boolean wrdbsEnabled = true;
    boolean wrparinfo = true;
    private boolean gInvCheck = true;
    boolean querySmarts = false;
    private boolean forceQuerySmarts = false;
    boolean writeMolName = false;
    private boolean convExpToHCount = false;
    private boolean simplestForm = false;
    boolean compress = false;
    private boolean ignoreMaps = true;
    int[] smilesBondIdx = null;
    int[] smiToOrigBondIdx = null;
    private boolean[] flipQueryString = null;
    boolean cx = false;

    /**
     * A flag value whose low three bits are all set and whose 512 bit is clear (mask 519) removes
     * the 512 bit from both neighbouring entries (-513 is ~512).
     */
    private void removeUnspecAroundDoubleBonds() {
        int[][] dbs = this.dbsActiveBonds;
        int mask2 = 519;
        for (int i = 0; i < dbs.length; i++) {
            if ((dbs[i][0] & mask2) == 7) {
                dbs[dbs[i][5]][0] &= -513;
                dbs[dbs[i][6]][0] &= -513;
            }
        }
    }

    /**
     * -12290 is ~12289, which clears bits 1, 4096 and 8192 on every entry. removeExtraUnspec sets
     * them again as entries are visited, so they must start clear.
     */
    private void removeUnnecessaryUnspec() throws MolExportException {
        int[][] dbs = this.dbsActiveBonds;
        int mask = -12290;
        for (int i = 0; i < dbs.length; i++) {
            dbs[i][0] = dbs[i][0] & mask;
        }
        int eb = findIslandEndDoubleBond();
        while (eb > -1) {
            removeExtraUnspec(eb);
            eb = findIslandEndDoubleBond();
        }
    }

    /**
     * The 4096 and 8192 bits record which sides of eb are already handled. With neither set, both
     * sides are handled. With only one set, only the other side is handled. With both set, nothing
     * happens.
     */
    private void removeExtraUnspec(int eb) throws MolExportException {
        int[][] dbs = this.dbsActiveBonds;
        int blist = dbs[eb][0];
        int b1 = dbs[eb][5];
        int l = this.smiToOrigBondIdx[b1];
        int a1 = dbs[eb][1];
        int a2 = dbs[eb][2];
        int b2 = dbs[eb][6];
        int r = this.smiToOrigBondIdx[b2];
        MoleculeGraph m = this.molecule;
        int[][] ctab = this.origCtab;
        BondTable btab = this.origBtab;
        // When both neighbours carry 512, only b1 loses it, so one unspecified mark stays on this
        // double bond.
        if ((blist & 12288) == 0) {
            boolean unspec1 = false;
            boolean unspec2 = false;
            boolean marked1 = false;
            boolean marked2 = false;
            if ((dbs[b1][0] & 512) != 0) {
                unspec1 = true;
            }
            if ((dbs[b2][0] & 512) != 0) {
                unspec2 = true;
            }
            if ((dbs[b1][0] & 32) != 0) {
                marked1 = true;
            }
            if ((dbs[b2][0] & 32) != 0) {
                marked2 = true;
            }
            if (unspec1 && unspec2) {
                dbs[b1][0] = dbs[b1][0] & (-513);
            }
            // Set before recursing, so this entry's flags are no longer 0 or 4. Later recursion
            // cannot come back to it, and that bounds the depth.
            dbs[eb][0] = dbs[eb][0] | 12289;
            if (marked1) {
                MolBond B1 = m.getBond(l);
                dbs[b1][0] = dbs[b1][0] | 1;
                int cAtom = m.indexOf(B1.getOtherAtom(m.getAtom(a1)));
                if (cAtom < 0) {
                    throw new MolExportException("The molecule doesn't contain the atom of the bond");
                }
                int[] si = ctab[cAtom];
                // Walk the bonds of the atom across the marked single bond. Recursion enters only
                // entries whose flags are exactly 0 or 4, which is what (x | 4) == 4 tests.
                for (int j = 0; j < si.length; j++) {
                    int S = si[j];
                    int B2 = btab.getBondIndex(cAtom, S);
                    int sb = this.smilesBondIdx[B2];
                    if (S != a1 && (dbs[sb][0] | 4) == 4) {
                        removeExtraUnspec(sb);
                    }
                }
            }
            if (marked2) {
                MolBond B1 = m.getBond(r);
                dbs[b2][0] = dbs[b2][0] | 1;
                int cAtom = m.indexOf(B1.getOtherAtom(m.getAtom(a2)));
                if (cAtom < 0) {
                    throw new MolExportException("The molecule doesn't contain the atom of the bond");
                }
                int[] si = ctab[cAtom];
                for (int j = 0; j < si.length; j++) {
                    int S = si[j];
                    int B2 = btab.getBondIndex(cAtom, S);
                    int sb = this.smilesBondIdx[B2];
                    if (S != a2 && (dbs[sb][0] | 4) == 4) {
                        removeExtraUnspec(sb);
                    }
                }
            }
        } else if ((blist & 4096) == 0) {
            boolean marked = false;
            if ((dbs[b1][0] & 32) != 0) {
                marked = true;
            }
            if (marked) {
                MolBond B1 = m.getBond(l);
                dbs[b1][0] = dbs[b1][0] | 1;
                int cAtom2 = m.indexOf(B1.getOtherAtom(m.getAtom(a1)));
                if (cAtom2 < 0) {
                    throw new MolExportException("The molecule doesn't contain the atom of the bond");
                }
                int[] si = ctab[cAtom2];
                for (int j = 0; j < si.length; j++) {
                    int S = si[j];
                    int B2 = btab.getBondIndex(cAtom2, S);
                    int sb = this.smilesBondIdx[B2];
                    if (S != a1 && (dbs[sb][0] | 4) == 4) {
                        removeExtraUnspec(sb);
                    }
                }
            }
        } else if ((blist & 8192) == 0) {
            boolean marked = false;
            if ((dbs[b2][0] & 32) != 0) {
                marked = true;
            }
            if (marked) {
                MolBond B1 = m.getBond(r);
                dbs[b2][0] = dbs[b2][0] | 1;
                int cAtom2 = m.indexOf(B1.getOtherAtom(m.getAtom(a2)));
                if (cAtom2 < 0) {
                    throw new MolExportException("The molecule doesn't contain the atom of the bond");
                }
                int[] si = ctab[cAtom2];
                for (int j = 0; j < si.length; j++) {
                    int S = si[j];
                    int B2 = btab.getBondIndex(cAtom2, S);
                    int sb = this.smilesBondIdx[B2];
                    if (S != a2 && (dbs[sb][0] | 4) == 4) {
                        removeExtraUnspec(sb);
                    }
                }
            }
        }
    }

    /**
     * True when every entry that has 512 and all three low bits set also has 512 on at least one
     * neighbour. Also true for an empty table.
     */
    private boolean checkUnspecAtSingleBonds() {
        int[][] dbs = this.dbsActiveBonds;
        int mask = 519;
        for (int i = 0; i < dbs.length; i++) {
            if ((dbs[i][0] & mask) == mask) {
                boolean edge = false;
                if ((dbs[dbs[i][5]][0] & 512) == 512) {
                    edge = true;
                }
                if ((dbs[dbs[i][6]][0] & 512) == 512) {
                    edge = true;
                }
                if (!edge) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only entries whose low bits equal 3 get a recipe: 1 always, 2 if the 256 flag is set, 4 if
     * 512 is set. For example, 256+3 gives 3 and 512+256+3 gives 7. The recipe goes to the SMILES
     * position of atom column 2, or into the ring flags when 128 is set.
     */
    private void writeRecipe() {
        int[][] dbs = this.dbsActiveBonds;
        for (int i = 0; i < dbs.length; i++) {
            int chg = dbs[i][0];
            int sr = 0;
            if ((chg & 7) == 3) {
                sr = 1;
                if ((chg & 256) != 0) {
                    sr = 1 | 2;
                }
                if ((chg & 512) != 0) {
                    sr |= 4;
                }
            }
            if (sr != 0) {
                int k = this.ctab2smi[dbs[i][2]];
                if ((chg & 128) == 0) {
                    this.dbsActiveAtoms[k] = sr;
                } else {
                    this.dbsActiveRingAtomFlags[k][dbs[i][7]] = sr;
                }
            }
        }
    }

    /**
     * Layout is reactants, '>', agents, '>', products, with '.' inside each group. Two reactants
     * and one product give "A.B>>C". One exporter is reused for every component, and a null from
     * any component makes the whole result null.
     */
    private String exportReaction(RxnMolecule rxnmol) throws MolExportException {
        int natoms = rxnmol.getAtomCount();
        int nbonds = rxnmol.getBondCount();
        this.smilesAtoms = new int[natoms];
        this.ctab2smi = new int[natoms];
        this.dbsActiveBonds = new int[nbonds][8];
        int nReactants = rxnmol.getReactantCount();
        int nProducts = rxnmol.getProductCount();
        int nAgents = rxnmol.getAgentCount();
        int present = nReactants + nAgents;
        int total = present + nProducts;
        int atomi = 0;
        int atomstart = 0;
        int bondstart = 0;
        this.smilesBondIdx = new int[rxnmol.getBondCount()];
        int b_i = 0;
        SmilesExport sexporter = new SmilesExport();
        SmilesExport smi = sexporter;
        // Every option must be copied here or components are written with defaults.
        migrateOptions(this, smi);
        for (int i = 0; i < total; i++) {
            if (i == nReactants) {
                this.stringBuffer.append(">");
            }
            if (i == present) {
                this.stringBuffer.append(">");
            }
            if (i > 0 && i != nReactants && i != present) {
                this.stringBuffer.append('.');
            }
            Molecule m = null;
            if (i < nReactants) {
                m = rxnmol.getReactant(i);
            } else if (i < present) {
                m = rxnmol.getAgent(i - nReactants);
            } else {
                m = rxnmol.getProduct(i - present);
            }
            String ret = sexporter.singleMolToSMILES(m);
            if (ret == null) {
                return null;
            }
            this.stringBuffer.append(ret.trim());
            if (this instanceof CxsmilesExport) {
                int[] smi2ctab = sexporter.getOriginalAtomIndexes();
                // The component's indexes are local. Bond positions are shifted by b_i and atom
                // positions by atomi, and bond entries have atoms shifted by atomstart and
                // neighbour entries by bondstart.
                if (this.smilesBondIdx != null) {
                    int[] bb = generateSmilesBonds(m, sexporter.smilesAtoms, sexporter.ringAtoms, sexporter.ringNumbers, sexporter.atomFlags);
                    for (int j = 0; j < bb.length; j++) {
                        bb[j] = bb[j] + b_i;
                    }
                    System.arraycopy(bb, 0, this.smilesBondIdx, b_i, bb.length);
                    b_i += bb.length;
                }
                if (atomi > 0) {
                    for (int j2 = 0; j2 < smi2ctab.length; j2++) {
                        smi2ctab[j2] = smi2ctab[j2] + atomi;
                    }
                }
                System.arraycopy(smi2ctab, 0, this.smilesAtoms, atomi, smi2ctab.length);
                atomi += smi2ctab.length;
                int[][] db = sexporter.dbsActiveBonds;
                if (db != null) {
                    for (int j3 = 0; j3 < db.length; j3++) {
                        db[j3][1] = db[j3][1] + atomstart;
                        db[j3][2] = db[j3][2] + atomstart;
                        db[j3][5] = db[j3][5] + bondstart;
                        db[j3][6] = db[j3][6] + bondstart;
                    }
                    System.arraycopy(db, 0, this.dbsActiveBonds, bondstart, db.length);
                    atomstart += m.getAtomCount();
                    bondstart += m.getBondCount();
                }
            }
        }
        // Fewer atoms may be written than rxnmol reports, so the array is cut to the atomi entries
        // actually filled. natoms follows, so the loop below reads only those.
        if (this.convExpToHCount) {
            int[] atoms_new = new int[atomi];
            System.arraycopy(this.smilesAtoms, 0, atoms_new, 0, atoms_new.length);
            this.smilesAtoms = atoms_new;
            natoms = atomi;
        }
        // No agents or products were seen, so both separators are still missing. With agents but
        // no products, only the second one is.
        if (total == nReactants) {
            this.stringBuffer.append(">>");
        } else if (total == present) {
            this.stringBuffer.append(">");
        }
        if (this instanceof CxsmilesExport) {
            CxsmilesExport.correctSmiAtomIdx(this.smilesAtoms, rxnmol);
            for (int i3 = 0; i3 < natoms; i3++) {
                this.ctab2smi[this.smilesAtoms[i3]] = i3;
            }
        }
        return this.stringBuffer.toString();
    }

    /**
     * Counts are stored in compacted order, which assumes implicitizeHydrogens(33) removes exactly
     * the atoms isImplicitizableH(33) accepted, keeping order. A mismatch is only reported on
     * stderr.
     */
    static void convertExplicitHToHCount(MoleculeGraph m) {
        int numAtoms = m.getAtomCount();
        int[] count = new int[numAtoms];
        boolean[] high = new boolean[numAtoms];
        int check = 0;
        for (int i = 0; i < numAtoms; i++) {
            MolAtom a = m.getAtom(i);
            if (!a.isImplicitizableH(33)) {
                int arity = a.getQPropAsInt("H");
                int expHCount = a.getExplicitHcount();
                // Atoms that already have an "H" query property get 0, so no query is added for
                // them.
                count[check] = arity == -1 ? expHCount : 0;
                check++;
            }
            if (a.getValence() > 3) {
                high[i] = true;
            }
        }
        m.implicitizeHydrogens(33);
        if (m.getAtomCount() != check) {
            System.err.println("Error converting Explicit H to H count");
        }
        for (int i2 = 0; i2 < m.getAtomCount(); i2++) {
            MolAtom a2 = m.getAtom(i2);
            int hc = count[i2];
            if (hc > 0) {
                // The query means "at least hc hydrogens". hc = 2 gives "[!H0&!H1]". Counts above
                // 5 still stop at !H4.
                StringBuffer sb = new StringBuffer("[!H0");
                if (hc > 1) {
                    sb.append("&!H1");
                }
                if (hc > 2) {
                    sb.append("&!H2");
                }
                if (hc > 3) {
                    sb.append("&!H3");
                }
                if (hc > 4) {
                    sb.append("&!H4");
                }
                sb.append("]");
                a2.setQuerystr(sb.toString());
                if (high[i2]) {
                    a2.setQueryAromaticity(3);
                }
            }
        }
    }

    /**
     * Only strings containing a space or tab are quoted, with backslash and double quote escaped.
     * a b"c becomes "a b\"c". Other strings are returned unchanged.
     */
    private static String quoteIfNeeded(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t') {
                StringBuffer sb = new StringBuffer("\"");
                for (int j = 0; j < s.length(); j++) {
                    char ch = s.charAt(j);
                    if (ch == '\\' || ch == '\"') {
                        sb.append('\\');
                    }
                    sb.append(ch);
                }
                sb.append("\"");
                return sb.toString();
            }
        }
        return s;
    }

    static boolean checkQueryBond(MoleculeGraph mg) {
        for (int i = 0; i < mg.getBondCount(); i++) {
            MolBond mb = mg.getBond(i);
            String qstr = null;
            if ((qstr = mb.getQuerystr()) != null) {
                for (int j = 0; j < qstr.length(); j++) {
                    char ch = qstr.charAt(j);
                    if (ch == '/' || ch == '\\') {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The first slash decides: 1 for '/', 2 for '\', 0 when there is neither.
     */
    static int checkFirstSlash(String querystr) {
        for (int j = 0; j < querystr.length(); j++) {
            char ch = querystr.charAt(j);
            if (ch == '/') {
                return 1;
            }
            if (ch == '\\') {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Walks consecutive SMILES atoms. Flag 4 opens a branch and flag 8 closes one. When both are
     * set, the push of the top and the pop cancel, so the next atom again bonds to the same branch
     * point. branchStack must hold the deepest nesting.
     */
    public void rearrangeQueryBondString(int[] branchStack, BondTable btab) {
        MoleculeGraph m = this.molecule;
        int natoms = this.smilesAtoms.length;
        int bsp = 0;
        for (int i = 0; i < natoms - 1; i++) {
            int atom1Index = i;
            int atom1 = this.smilesAtoms[i];
            long flag = this.atomFlags[i];
            if ((flag & 4) != 0) {
                if ((flag & 8) == 0) {
                    branchStack[bsp] = i;
                    bsp++;
                } else {
                    branchStack[bsp] = branchStack[bsp - 1];
                    bsp++;
                }
            }
            if ((flag & 8) != 0) {
                int b = bsp - 1 >= 0 ? branchStack[bsp - 1] : branchStack[bsp];
                bsp--;
                atom1 = this.smilesAtoms[b];
                flag = this.atomFlags[b];
            }
            int atom2 = this.smilesAtoms[i + 1];
            int b2 = btab.getBondIndex(atom1, atom2);
            if (b2 != -1) {
                MolBond bond = m.getBond(b2);
                String qstr = bond.getQuerystr();
                // atom1Index + 1 is i + 1, the position of atom2. Its writeRecipe entry decides
                // the direction.
                int rflag = this.dbsActiveAtoms[atom1Index + 1];
                if ((rflag & 1) != 0 && qstr != null && bond.getType() == 0) {
                    int sl = checkFirstSlash(qstr);
                    // Flips when the recipe's direction bit disagrees with the first slash. The
                    // flip is recorded in flipQueryString so restoreMolecule can undo it. The
                    // entry is then cleared so it is applied once.
                    if (((rflag & 2) != 0 && sl == 2) || ((rflag & 2) == 0 && sl == 1)) {
                        this.flipQueryString[b2] = true;
                        ((QueryBond) bond).setQuerystr(flipBondInString(qstr));
                    }
                    this.dbsActiveAtoms[i + 1] = 0;
                }
            }
        }
    }

    /**
     * Same walk as the BondTable overload, but btab is a dense atom-by-atom matrix with -1 for no
     * bond.
     */
    public void rearrangeQueryBondString(int[] branchStack, int[][] btab) {
        MoleculeGraph m = this.molecule;
        int natoms = this.smilesAtoms.length;
        int bsp = 0;
        for (int i = 0; i < natoms - 1; i++) {
            int atom1Index = i;
            int atom1 = this.smilesAtoms[i];
            long flag = this.atomFlags[i];
            if ((flag & 4) != 0) {
                if ((flag & 8) == 0) {
                    branchStack[bsp] = i;
                    bsp++;
                } else {
                    branchStack[bsp] = branchStack[bsp - 1];
                    bsp++;
                }
            }
            if ((flag & 8) != 0) {
                int b = bsp - 1 >= 0 ? branchStack[bsp - 1] : branchStack[bsp];
                bsp--;
                atom1 = this.smilesAtoms[b];
                flag = this.atomFlags[b];
            }
            int atom2 = this.smilesAtoms[i + 1];
            int b2 = btab[atom1][atom2];
            if (b2 != -1) {
                MolBond bond = m.getBond(b2);
                String qstr = bond.getQuerystr();
                int rflag = this.dbsActiveAtoms[atom1Index + 1];
                if ((rflag & 1) != 0 && qstr != null && bond.getType() == 0) {
                    int sl = checkFirstSlash(qstr);
                    if (((rflag & 2) != 0 && sl == 2) || ((rflag & 2) == 0 && sl == 1)) {
                        this.flipQueryString[b2] = true;
                        ((QueryBond) bond).setQuerystr(flipBondInString(qstr));
                    }
                    this.dbsActiveAtoms[i + 1] = 0;
                }
            }
        }
    }

    /**
     * Swaps every '/' and '\'. Applying it twice gives back the input, which restoreMolecule
     * relies on.
     */
    static String flipBondInString(String qstr) {
        char[] chars = qstr.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c == '/') {
                chars[i] = '\\';
            } else if (c == '\\') {
                chars[i] = '/';
            }
        }
        return new String(chars);
    }

    /**
     * Fields are tab-separated. A missing property still writes its tab, so columns stay aligned.
     * Graphs that are not a Molecule write nothing.
     */
    static void writeSDFFields(MoleculeGraph m, String[] fields, StringBuffer sb, boolean namefield) {
        if (m instanceof Molecule) {
            Molecule mmod = (Molecule) m;
            if (namefield) {
                sb.append('\t');
                sb.append(mmod.getName());
            }
            if (fields != null) {
                for (int i = 0; i < fields.length; i++) {
                    sb.append("\t");
                    String tmp = mmod.getProperty(fields[i]);
                    if (tmp != null) {
                        sb.append(quoteIfNeeded(tmp));
                    }
                }
            }
        }
    }

    /**
     * Returns molecule bond index to the position at which the bond is written. A ring number's
     * first occurrence opens it. The second gives the closure bond the next position and frees the
     * number for reuse.
     */
    static int[] generateSmilesBonds(MoleculeGraph m, int[] smiToMol, int[][] ringAtoms, int[][] ringNo, long[] atomFlags) {
        int[] bondIdx = new int[m.getBondCount()];
        int natoms = smiToMol.length;
        int[] branchStack = new int[natoms];
        BitSet bs = new BitSet(natoms);
        BondTable btab = m.getBondTable();
        int bi = 0;
        int bsp = 0;
        for (int i = 0; i < natoms; i++) {
            int atom1 = i;
            int int_atom = smiToMol[i];
            long flag_atom = atomFlags[i];
            int[] act_ringnumbers = ringNo[int_atom];
            for (int j = act_ringnumbers.length - 1; j >= 0; j--) {
                int rn = act_ringnumbers[j];
                if (rn != -1) {
                    if (bs.get(rn)) {
                        bondIdx[btab.getBondIndex(int_atom, ringAtoms[int_atom][j])] = bi;
                        bi++;
                        bs.clear(rn);
                    } else {
                        bs.set(rn);
                    }
                }
            }
            if ((flag_atom & 4) != 0) {
                if ((flag_atom & 8) == 0) {
                    branchStack[bsp] = i;
                    bsp++;
                } else {
                    branchStack[bsp] = branchStack[bsp - 1];
                    bsp++;
                }
            }
            if ((flag_atom & 8) != 0) {
                int b = bsp - 1 >= 0 ? branchStack[bsp - 1] : branchStack[bsp];
                bsp--;
                int_atom = smiToMol[b];
                flag_atom = atomFlags[b];
            }
            // Flag 16 writes no bond to the next atom, and the last atom has no next atom.
            if ((flag_atom & 16) == 0 && i < natoms - 1) {
                bondIdx[btab.getBondIndex(int_atom, smiToMol[i + 1])] = bi;
                bi++;
            }
        }
        return bondIdx;
    }

    /**
     * Restores the aromaticity values saved before export and flips back the query strings
     * recorded by rearrangeQueryBondString.
     */
    private static void restoreMolecule(MoleculeGraph molecule, int[] aromaticity, boolean[] flipQueryBonds, boolean addBonds) {
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom a = molecule.getAtom(i);
            if (a.getQueryAromaticity() != aromaticity[i]) {
                a.setQueryAromaticity(aromaticity[i]);
            }
        }
        if (addBonds) {
            for (int b = 0; b < molecule.getBondCount(); b++) {
                if (flipQueryBonds[b]) {
                    MolBond bond = molecule.getBond(b);
                    String qstr = bond.getQuerystr();
                    QueryBond qbond = (QueryBond) bond;
                    qbond.setQuerystr(flipBondInString(qstr));
                }
            }
        }
    }

    /**
     * Counts +1 for each type-0 QueryBond and -2 for each other type-0 bond. Other types are
     * ignored. Two query bonds and one plain bond give 0.
     */
    static int getQueryBondCount(MolAtom atom) {
        int balance = 0;
        for (int j = atom.getBondCount() - 1; j >= 0; j--) {
            MolBond b = atom.getBond(j);
            if ((b instanceof QueryBond) && b.getType() == 0) {
                balance++;
            } else if (b.getType() == 0) {
                balance -= 2;
            }
        }
        return balance;
    }

    static final boolean isAnyType(MolAtom atom) {
        int atno = atom.getAtno();
        return atno == 131 || atno == 137;
    }

    static final void migrateOptions(SmilesExport from, SmilesExport to) {
        to.querySmarts = from.querySmarts;
        to.cx = from.cx;
        to.wrdbsEnabled = from.wrdbsEnabled;
        to.wrparinfo = from.wrparinfo;
        to.gInvCheck = from.gInvCheck;
        to.forceQuerySmarts = from.forceQuerySmarts;
        to.simplestForm = from.simplestForm;
        to.compress = from.compress;
        to.writeMolName = from.writeMolName;
        to.convExpToHCount = from.convExpToHCount;
        to.aromatize = from.aromatize;
        to.ignoreMaps = from.ignoreMaps;
        to.setSMILESExportRigor(from.getSMILESExportRigor());
    }

    static final boolean canBeCTBond(int type) {
        return type == 1 || type == 4;
    }
}
