/*
 * Decides whether a proposed bond cut is allowed under RECAP-style rules and tracks committed cuts
 * inside one molecule. setMolecule precomputes, for each atom, the notlist hits it belongs to and
 * copies a DFS ordering from the inherited classifier into arrays this class then rearranges.
 * revise() rejects hydrogens, ring bonds and (optionally) ring C to non-C bonds, then runs cut()
 * to find the boundary of the side split off, checks per-side cut-count and heavy-atom limits, and
 * rejects the cut when either side lies entirely within one notlist hit. set() commits a cut that
 * revise() just accepted by reordering the DFS arrays so the split-off side forms its own
 * contiguous component. clear() reverses that bookkeeping.
 */
package beldetia.fragmenter;

import beldetia.reaction.Standardizer;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.BondTable;

import java.io.IOException;
import java.util.Arrays;

import org.dom4j.Element;

/**
 * Implementation of the RECAP bond cut exclusion rules.
 */
public class Recap extends CutBondReviser  {
    /**
     * Each list holds hit indices in ascending order, because the running hit index only grows;
     * joinhitinds relies on that order. Lists grow in steps of four.
     */
    private int[][]             atom2hitinds = null;  
            /* from atom index to a -1 terminated list of notlist hit indices */
    private int[]               atom2cutcount = null;
    /**
     * For each atom, the DFS position of the root of the component it currently belongs to; set
     * and clear keep each component contiguous in DFS order starting at that root.
     */
    private int[]               atom2rootdfs = null;
    /**
     * atom2dfs and dfs2atom are kept as inverse permutations; both are rebuilt whenever positions
     * shift.
     */
    private int[]               atom2dfs = null;
    private int[]               dfs2atom = null;
    
    /**
     * Neighbour lists per atom; ctab.length serves as the atom count, since the other arrays may
     * be longer after power-of-two allocation.
     */
    private int[][]             ctab = null;
    private MolSearch           searcher = new MolSearch();
      
    private Molecule[]          notlist = null;
    /**
     * A side is rejected once its summed per-atom cut counts reach this value; for example, with
     * 2, a side whose atoms already carry two cut ends fails.
     */
    private int                 maxcutcount = Integer.MAX_VALUE;
    /**
     * Counts only non-hydrogen atoms on each side of the cut.
     */
    private int                 minatomcount = 0;
    private boolean             cutRingCHetero = true;
    
    /**
     * Set by cut() and read by countersOK, the notlist checks and set(); -1 after a commit.
     */
    private int                 acut = -1;
    /**
     * Scratch buffer for intersecting hit lists, grown to the longest list seen in setMolecule.
     */
    private int[]               join = null;
        
   
    public Recap() {
    }
    
    /**
     * Creates a Recap object by assigning a recap configuration object
     * @param notlist the list of molecules that define cannot cut bonds
     * @param maxcutcount maximal number of cut bonds to both sides
     * @param minatomcount minimal number of atoms on each side of the cut
     * @param cutRingCHetero boolean indicating whether cutting C of a ring with a non-C is allowed, or not
     */
    public Recap(Molecule[] notlist, int maxcutcount, int minatomcount, boolean cutRingCHetero) {
        this.notlist = notlist;
        this.maxcutcount = maxcutcount;
        this.minatomcount = minatomcount;
        this.cutRingCHetero = cutRingCHetero;
    }
    
    protected void init(Element element, Standardizer standardizer, String dir) throws IOException {
        // Replaces notlist and all three limits from the configuration; the notlist molecules are
        // standardized in place, and a failure reports their 1-based position.
        RecapConfig config = new RecapConfig(element, dir);
        notlist = config.getNotlist();
        
        if (standardizer != null) {
            for (int i=0; i < notlist.length; i++) {
                try {
                    standardizer.standardize(notlist[i]);
                } catch (SearchException e) {
                    throw new IOException("Standardization failed for molecule "+(i+1)+" in the notlist section: "+e.getMessage());
                }
            }
        }
        
        maxcutcount = config.getMaxCutCount();
        minatomcount = config.getMinAtomCount();
        cutRingCHetero = config.getCutRingCHetero();
    }
    
    public void setNotlist(Molecule[] notlist) {
        this.notlist = notlist;
    }
    
    public void setMaxCutCount(int maxcutcount) {
        this.maxcutcount = maxcutcount;
    }
    
    public void setMinAtomCount(int minatomcount) {
        this.minatomcount = minatomcount;
    }
    
    public void setCutRingCHetero(boolean cutRingCHetero) {
        this.cutRingCHetero = cutRingCHetero;
    }


    protected void setMolecule(Molecule mol) throws SearchException {
        super.setMolecule(mol);
        ctab = mol.getCtab();
        // n is reused as a loop index below; atno keeps the atom count.
        int n = mol.getAtomCount();                
        int atno = n;
 
        // alloc must run before the reset loop, because growth replaces the arrays with fresh
        // ones.
        alloc(n);

        // Lists kept from an earlier molecule are emptied by writing the -1 sentinel rather than
        // reallocated.
        for (n = 0; n < atno; n++) {
            if (atom2hitinds[n] != null) {
                atom2hitinds[n][0] = -1;
            }
        }
        
        int l;
        int joinlen = 0;
        int hitind = 0;
        int[] hit = null;
        int j;
        int a;
        
        searcher.setTarget(mol);
    
        // hitind numbers hits across all notlist queries in one sequence; hits discarded by
        // ringbondProtected do not use up an index.
        for (int i = 0; i < notlist.length; i++) {
            searcher.setQuery(notlist[i]);
   
            while ((hit = searcher.findNext()) != null) {
                if (ringbondProtected(hit, notlist[i])) {
                    continue;
                }
                
                for (j = 0; j < hit.length; j++) {
                    a = hit[j];
                    
                    if (atom2hitinds[a] == null) {
                        atom2hitinds[a] = new int[4];
                        atom2hitinds[a][0] = -1;
                    }

                    l = atom2hitinds[a].length;
                    
                    for (n = 0; atom2hitinds[a][n] != -1; n++) {
                        ;
                    }

                    // Growth happens when the sentinel sits in the last slot, since n+1 is written
                    // next; for example, a length-4 list holding three hits grows to length 8.
                    if (n == l-1) {
                        int[] tmp = atom2hitinds[a];
                        atom2hitinds[a] = new int[l+4];
                        System.arraycopy(tmp, 0, atom2hitinds[a], 0, l);
                    }
                        
                    atom2hitinds[a][n] = hitind;
                    atom2hitinds[a][n+1] = -1;
                    // Tracks the longest list so that join can hold a copy of any of them.
                    joinlen = Math.max(atom2hitinds[a].length, joinlen);
                }
                
                hitind++;
            }            
        }

        if (join == null || join.length < joinlen) {
            join = new int[joinlen];            
        }
        
        // keep track of cuts
        
        Arrays.fill(atom2cutcount, 0);

        // Component roots start as given by the classifier, before any cut is committed.
        for (n = 0; n < atno; n++) {
            atom2rootdfs[n] = classifier.getRootDFS(n);
        }

        // Fills both directions of the permutation from the classifier's DFS order.
        for (n = 0; n < atno; n++) {
            a = classifier.getAtomIndex(n);
            dfs2atom[n] = a;
            atom2dfs[a] = n;
        }
    }
    
    /**
     * The cheap atom and bond checks come first. cut() must run before countersOK and the notlist
     * checks because they read acut, and it leaves acut set for a following set() call.
     */
    public boolean revise(int a1, int a2) {

        /* stupid cut rules */
        
        if (isH(a1) || isH(a2)) {
            // isH also treats a negative index, such as an unmapped atom, as hydrogen.
            return false;
        }
        
        if (!cutRingCHetero && ringCnonC(a1, a2)) {
            return false;
        }
        
        if (classifier.isRingBond(a1, a2)) {
            return false;
        }
        
        int dfs1 = atom2dfs[a1];
        int dfs2 = atom2dfs[a2];
        int tmp;
        
        // Swaps so that a1 is the earlier atom in DFS order; the later checks assume dfs(a1) <
        // dfs(a2).
        if (dfs1 > dfs2) {
            tmp = dfs1;
            dfs1 = dfs2;
            dfs2 = tmp;

            tmp = a1;
            a1 = a2;
            a2 = tmp;
        }
        
        cut(a1, a2);
       
        if (!countersOK(a1, a2)) {            
            return false;
        }
        
        if (notlisthit1(a1, a2) || notlisthit2(a1, a2)) {
            return false;
        }
        
        return true;
    }
    
  
    private boolean isH(int a) {
        return a < 0 || mol.getAtom(a).getAtno() == 1;
    }
    
    private boolean ringCnonC(int a1, int a2) {
        // When the flag is off, for example, a ring carbon bonded to an exocyclic nitrogen cannot
        // be cut, whichever argument order is used.
        return (classifier.isRingAtom(a1) && mol.getAtom(a1).getAtno() == 6 && mol.getAtom(a2).getAtno() != 6) ||
               (classifier.isRingAtom(a2) && mol.getAtom(a2).getAtno() == 6 && mol.getAtom(a1).getAtno() != 6);
    }
    
    /**
     * performs a virtual cut of the graph at position <a1, a2>
     * the result is an updated acut atom index pointing to the atom
     * that is the highest order atom of the part of the graph not
     * containing a1 and of rank < a2. The other part of the graph
     * contains all atoms of rank >= dfs(a2).
     */
    private void cut(int a1, int a2) {
        
        // The walk starts at a1. In each pass, a neighbour ranked above dfs2 is taken as an upward
        // move, keeping the smallest such rank; otherwise a lower-ranked neighbour is taken as a
        // downward move, keeping the highest. Looping continues only while the last move was
        // downward.
        acut = a1;
       
        int dfs = atom2dfs[a1];
        int dfs2 = atom2dfs[a2];
        int dfsr = atom2rootdfs[a1];
        int dfsa;
        int a;
        int d;
        int state = 1; // 1 means move down, 2 means move up

        while (state == 1) {
            state = 0;
            dfsa = dfs;

            int[] na = ctab[acut];
                
            for (int i = 0; i < na.length; i++) {
                // Neighbours already cut into another component are ignored.
                if (atom2rootdfs[na[i]] != dfsr) {
                    continue;
                }

                d = atom2dfs[na[i]];
                    
                if (d > dfs2) { // move up if previous move was not up
                    if (state != 2 || d < dfs) {
                        acut = na[i];
                        dfs = d;
                        state = 2;
                    }                     
                } else if (state != 2 && d < dfsa) {  // move down if previous move is not up
                    if (state != 1 || d > dfs) {                        
                        acut = na[i];
                        dfs = d;
                        state = 1;
                    }
                }
            }
        }
    }
   
    private boolean countersOK(int a1, int a2) {
        int dfsr = atom2rootdfs[a1];
        int dfs2 = atom2dfs[a2];
        int dfsa = atom2dfs[acut];
        int cutcount1 = 0;
        int cutcount2 = 0;
        int atomcount1 = 0;
        int atomcount2 = 0;
        int a;

        // Scans a1's component in DFS order until an atom from another root appears. Side 1 is
        // positions before dfs2, plus those from acut on when acut lies past dfs2. For example,
        // root 0, dfs2 = 4, acut at 9, component 0..11 gives side 1 = 0..3 and 9..11, and side 2 =
        // 4..8.
        for (int d = dfsr; d < ctab.length; d++) {
            a = dfs2atom[d];
            if (atom2rootdfs[a] != dfsr) {
                break;
            }

            if (d < dfs2 || (d >= dfsa && dfsa > dfs2)) {
                // Hydrogens count toward cut totals but not toward minatomcount.
                if (mol.getAtom(a).getAtno() != 1) {
                    atomcount1++;
                }
                cutcount1 += atom2cutcount[a];
                
                if (cutcount1>=maxcutcount) {
                    return false;
                }
            } else {
                if (mol.getAtom(a).getAtno() != 1) {
                    atomcount2++;
                }
                cutcount2 += atom2cutcount[a];
                
                if (cutcount2>=maxcutcount) {
                    return false;
                }
            }
    
        }
        if (atomcount1 < minatomcount || atomcount2 < minatomcount) {
            return false;
        }
        return true;
    }

    private boolean notlisthit1(int a1, int a2) {
        // Intersects the hit lists of every atom on a1's side, starting at the component root and
        // jumping from dfs2 to acut. A non-empty result means one notlist hit covers the whole
        // side, so the cut is refused.
        if (atom2hitinds[a1] == null || atom2hitinds[a1][0] == -1) {
            return false;
        }
        int dfsr = atom2rootdfs[a1];
        int r = dfs2atom[dfsr];
        
        int dfs2;
        int dfs;

        if (atom2hitinds[r] == null || atom2hitinds[r][0] == -1) {
            return false;
        }

        // The copy fits because join was sized to the longest list in setMolecule.
        System.arraycopy(atom2hitinds[r], 0, join, 0, atom2hitinds[r].length);        
        dfs2 = atom2dfs[a2];        
        dfs = atom2dfs[acut];

        for (int d = dfsr+1; d < ctab.length; d++) {
            if (atom2rootdfs[dfs2atom[d]] != dfsr) {
                break;
            } else if (d ==  dfs2) {
                // When acut precedes dfs2, every remaining position belongs to side 2, so side 1
                // is complete.
                if (dfs < dfs2) {
                    return true;
                }
                d = dfs;
            }
            
            joinhitinds(join, atom2hitinds[dfs2atom[d]]);            
            if (join[0] == -1) {
                return false;
            }
        }
    
        return true;
    }
    
    private boolean notlisthit2(int a1, int a2) {
        if (atom2hitinds[a2] == null || atom2hitinds[a2][0] == -1) {
            return false;
        }
                
        // Side 2 spans dfs2 up to acut or the component end; it is refused when one hit index is
        // shared by all its atoms.
        System.arraycopy(atom2hitinds[a2], 0, join, 0, atom2hitinds[a2].length); 
        int dfs2 = atom2dfs[a2];
        int dfs = atom2dfs[acut];
        int dfsr = atom2rootdfs[a1];

        for (int d = dfs2+1; d < ctab.length; d++) {
            if (atom2rootdfs[dfs2atom[d]] != dfsr) {
                return true;
            } else if (d ==  dfs) {
                return true;
            }
            
            joinhitinds(join, atom2hitinds[dfs2atom[d]]);
            if (join[0] == -1) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Intersects two ascending, -1-terminated lists in place into h1; writing is safe because j
     * never passes h1Index. For example, {2,5,7,-1} and {5,7,9,-1} give {5,7,-1}. A null h2 means
     * an atom in no hit, which empties the result.
     */
    private void joinhitinds(int[] h1, int[] h2) {
        int h1Index = 0;
        int h2Index = 0;
        int j = 0;
                
        if (h2 == null) {
            h1[j] = -1;
            return;
        }
        
        while (h1[h1Index] != -1 && h2[h2Index] != -1) {
            if (h1[h1Index] == h2[h2Index]) {
                h1[j++] = h1[h1Index++];
            } else if (h1[h1Index] < h2[h2Index]) {
                h1Index++;
            } else {
                h2Index++;
            }
        }
        h1[j] = -1;
    }

    /**
     * Must follow a revise() call on the same bond, because it uses the acut left by cut(). It
     * moves side 2 to the end of the component and gives it its own root. For example, with
     * component 0..9, dfs2 = 3 and acut at 6, block 6..9 shifts to 3..6 and block 3..5 to 7..9,
     * whose root becomes 7.
     */
    public void set(int a1, int a2) {
        int dfs1 = atom2dfs[a1];
        int dfs2 = atom2dfs[a2];
        int dfs = atom2dfs[acut];
        int tmp;

        if (dfs1 > dfs2) {
            tmp = dfs1;
            dfs1 = dfs2;
            dfs2 = tmp;

            tmp = a1;
            a1 = a2;
            a2 = tmp;
        }

        // physically move the dfs2 subtree to the end

        int dfsr = atom2rootdfs[a1];
        // Counts side-2 positions from dfs2 up to acut or the component end.
        int end = ctab.length;
        int subtreeSize = 0;
        int d;
        int a;

        for (d = dfs2; d < ctab.length; d++) {
            a = dfs2atom[d];
            if (d == dfs || atom2rootdfs[a] != dfsr) {
                end = d;
                break;
            }
            subtreeSize++;
        }

        if (dfs > dfs2) {
            end = ctab.length;
            int moved = 0;

            for (d = dfs; d < ctab.length; d++) {
                a = dfs2atom[d];
                if (atom2rootdfs[a] != dfsr) {
                    end = d;
                    break;
                }
                atom2dfs[a] -= subtreeSize;
                moved++;
            }

            for (d = dfs2; d < dfs; d++) {
                a = dfs2atom[d];
                atom2dfs[a] += moved;
            }

            // Rebuilds the inverse permutation after the two block shifts.
            for (a = 0; a < ctab.length; a++) {
                dfs2atom[atom2dfs[a]] = a;
            }
        }

        // revise root dfs-s

        dfs2 = atom2dfs[a2];

        // The moved atoms take a2's new DFS position as their root.
        for (int i = end - subtreeSize; i < end; i++) {
            atom2rootdfs[dfs2atom[i]] = dfs2;
        }

        // revise cut counts
        
        atom2cutcount[a1]++;
        atom2cutcount[a2]++;
        
        // the next call to set(a1,a2) requires revise (and thus cut) to be 
        // called first
        
        acut = -1;
    }
    
    /**
     * Moves a2's component back to directly follow a1's position and restores a1's root for it.
     * The atoms in between shift up by the moved count, along with the roots of any other
     * components there. The cut counts are then decremented.
     */
    public void clear(int a1, int a2) {
        // merge atoms of the dfs2 subtree back into the subtree at dfsr1
         
        int dfs1 = atom2dfs[a1];
        int dfs2 = atom2dfs[a2];        
        int tmp;
        
        if (dfs1 > dfs2) {
            tmp = dfs1;
            dfs1 = dfs2;
            dfs2 = tmp;

            tmp = a1;
            a1 = a2;
            a2 = tmp;
        }
        
        int dfsr1 = atom2rootdfs[a1];
        int dfsr2 = atom2rootdfs[a2];

        int dfsdiff = dfs2 - dfs1 - 1;
        int shift = 0;
        int a;

        for (int d = dfs2; d < ctab.length; d++) {
            a = dfs2atom[d];
            
            if (atom2rootdfs[a] != dfsr2) {
                break;
            }

            atom2dfs[a] -= dfsdiff;
            atom2rootdfs[a] = dfsr1;
            shift++;
        }
        
        for (int d = dfs1+1; d < dfs2; d++) {
            a = dfs2atom[d];
            atom2dfs[a] += shift;
            
            if (atom2rootdfs[a] != dfsr1) {
                atom2rootdfs[a] += shift;
            }
        }

        // Rebuilds dfs2atom from the shifted positions.
        for (int i = 0; i < ctab.length; i++) {
            dfs2atom[atom2dfs[i]] = i;
        }
        
        atom2cutcount[a1]--;
        atom2cutcount[a2]--;
    }
    
    /**
     * Rejects a hit when two query atoms that are not bonded in the query map onto target atoms
     * joined by a ring bond.
     */
    private boolean ringbondProtected(int[] hit, Molecule frag) {
        BondTable btab = frag.getBondTable();
        
        for (int i = 0; i < hit.length; i++) {
            for (int j = i+1; j < hit.length; j++) {
                if (btab.getBondIndex(i,j) == -1 && classifier.isRingBond(hit[i], hit[j])) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Rounds the capacity up to a power of two, starting from the current length or 1; for
     * example, 16 with 20 atoms becomes 32. All five arrays are reallocated together, and only
     * when growing, so their contents are lost and setMolecule refills them.
     */
    private void alloc(int capacity) {
        int n;

        if (dfs2atom != null) {
            n = dfs2atom.length;
        } else {
            n = 1;
        }
       
        while (n < capacity) {
            n = n << 1;
        }
 
        if (dfs2atom == null || n > dfs2atom.length) {
            atom2hitinds = new int[n][];
            atom2cutcount = new int[n];
            atom2rootdfs = new int[n];
            atom2dfs = new int[n];
            dfs2atom = new int[n];
        }
    }

}
