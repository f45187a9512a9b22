/*
 * Enumerates alternative placements of substituent atoms within a fragment's atom list, so that
 * substituents on the same shared (common) atom can be tried in every order. init() finds the
 * common atoms with two or more substituent neighbours, records those neighbours for each center
 * and gives each center its own PermutationIterator. PermIter steps these iterators together like
 * an odometer. Each next() rewrites frag1Atoms in place and returns the same SubstFrag object, so
 * callers must use or copy it before calling again. Without any such center, exactly one unchanged
 * result is produced.
 */
package beldetia.marvin.modelling.build;

import beldetia.math.discrete.PermutationIterator;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Iterator;

public class FindSubstitutions implements Iterator {
    Molecule m;
    int[] frag1Atoms;
    int[] frag2Atoms;
    int[] commons;
    int[] frag1Subst;
    double[][][] frag1Coords;
    double[][][] frag2Coords;

    int[] mLabels = null;
    int[][] cTab = null;

    /**
     * Arrays that holds the substituents on center atoms [centerNo][substNo]
     */
    int[][] centers;

    /**
     * Arrays that holds the permuted substituent indices on center atoms [centerNo][substNoIndex]
     */
    int[][] centerInd;

    /**
     * true for commons
     */
    BitSet isCommon;

    /**
     * true for frag1Atoms
     */
    BitSet isFrag1;

    /**
     * true for frag2Atoms
     */
    BitSet isFrag2;
    
    /**
     * true for frag1Subst
     */
    BitSet isSubst;
    
    /**
     * true if only topologic comparisons shall be done
     */
    boolean topologyMode = true;
    
    /**
     * true if no permutations shall be generated
     */
    boolean dummyMode = false;
 
    int[][] storedPermutations = null;
    
    /**
     * Inverse table of frag1Atoms
     */
    int[] frag1Inv = null;
    
    
    PermutationIterator[] allPermutations;
    
    PermIter centerIt;
    
    
    /**
     * Single reused result holder; every next() returns this same instance, which points at the
     * live frag1Atoms array.
     */
    SubstFrag result = new SubstFrag();
    
    /**
     * Counts next() calls in dummy mode, where hasNext() is true only before the first call.
     */
    int counter = 0;
    
    public FindSubstitutions(Molecule m, int[] frag1Atoms, int[] commons, int[] frag1Subst, 
            double[][][] frag1Coords) {
        super();
        this.m = m;
        if (frag1Subst != null && frag1Subst.length >= 2)
        	this.frag1Atoms = frag1Atoms;
        else {
        	this.frag1Atoms = frag1Atoms;
            dummyMode = true;
        }
        this.frag2Atoms = null;
        this.commons = commons;
        this.frag1Subst = frag1Subst;
        this.frag1Coords = frag1Coords;
        this.frag2Coords = null;
        init();
    }

    public FindSubstitutions(Molecule m, int[] frag1Atoms, int[] frag2Atoms, int[] commons, int[] frag1Subst, 
                double[][][] frag1Coords, double[][][] frag2Coords) {
            super();
            this.m = m;
            // This dummyMode value is provisional: init() turns it on when no center is found and
            // off when at least one is.
            dummyMode = (frag1Subst == null || frag1Subst.length < 2);
            this.frag1Atoms = frag1Atoms;
            this.frag2Atoms = frag2Atoms;
            this.commons = commons;
            this.frag1Subst = frag1Subst;
            this.frag1Coords = frag1Coords;
            this.frag2Coords = frag2Coords;
            init();
    }
        
    
    /**
     * A null array yields an empty set; indices beyond size still work because BitSet grows as
     * needed.
     */
    BitSet fillBits(int size, int[] array) {
        BitSet b = new BitSet(size);
        if (array != null)
            for (int i = 0; i < array.length; i++)
                b.set(array[i]);
        return b;
    }

    void init() {
        cTab = m.getCtab();

        mLabels = new int[cTab.length];
        m.getGrinv(mLabels);

        isCommon = fillBits(m.getAtomCount(),commons);
        isFrag1 = fillBits(m.getAtomCount(),frag1Atoms);
        
        if (frag2Atoms != null) {
        	isFrag2 = fillBits(m.getAtomCount(),frag2Atoms);
            // in two fragment mode we cannot do topologic comparison
            topologyMode = false;
        }
        isSubst = fillBits(m.getAtomCount(),frag1Subst);
        
        
        // select all centers which have more than one frag1Subst neighbour
        int centerCount = 0;
        // This first pass only counts centers so that the per-center arrays can be sized; the
        // second pass repeats the same neighbour scan to fill them.
        for (int j = 0; j < commons.length; j++) {
            int common = commons[j];
            int adj = 0;
            for (int i = 0; i < cTab[common].length; i++) {
                int na = cTab[common][i];
                // A neighbour of a common atom that lies outside frag1 only produces a message;
                // processing continues.
                if (!isFrag1.get(na))
                	System.err.println("Consistency error in FindSustitutions.");
                if (isSubst.get(na))
                	adj++;
            }
            if (adj > 1) 
            	centerCount ++;
        }
        if (centerCount == 0)
        	dummyMode = true;
        else {
        	centers = new int[centerCount][];
        	centerInd = new int[centerCount][];
            allPermutations = new PermutationIterator[centerCount];
            storedPermutations = new int[centerCount][];

            int ii = 0;
            for (int j = 0; j < commons.length; j++) {
                int common = commons[j];
                int adj = 0;
                for (int i = 0; i < cTab[common].length; i++) {
                    int na = cTab[common][i];
                    if (isSubst.get(na))
                        adj++;
                }
                if (adj > 1) {
                	// Substituent neighbours are stored in connection-table order; centerInd[ii]
                	// holds the current permutation of positions 0..adj-1 into this array.
                	centers[ii] = new int[adj];
                	allPermutations[ii] = new PermutationIterator(adj);
                	centerInd[ii] = allPermutations[ii].next();
                	int ind = 0;
                	for (int i = 0; i < cTab[common].length; i++) {
                		int na = cTab[common][i];
                		if (isSubst.get(na)) {
                			centers[ii][ind] = na;
                			ind ++;
                		}
                	}
                	ii++;
                }
            }
            
            // frag1Inv maps an atom index to its slot in the original frag1Atoms, or -1. It is not
            // updated when next() rewrites frag1Atoms, so each call places atoms relative to the
            // original layout rather than the previous permutation.
            frag1Inv = new int[cTab.length];
            for (int i = 0; i < frag1Inv.length; i++) {
            	frag1Inv[i] = -1;
            }
            for (int i = 0; i < frag1Atoms.length; i++) {
            	frag1Inv[frag1Atoms[i]] = i;
            }
        	centerIt = new PermIter();
        	dummyMode = false;
        }
        
    }
    
    public boolean hasNext() {
    	if (dummyMode) {
    		return counter == 0;
    	} else {
    		return centerIt.hasNext();
    	}
    }

    public Object next() {
        if (this.dummyMode) {
        	counter++;
        } else {
        	centerIt.next();
            for (int i = 0; i < centers.length; i++) {
            	for (int j = 0; j < centers[i].length; j++) {
                    // Example: with centers[i] = {a,b,c} and centerInd[i] = {2,0,1}, a's slot
                    // receives c, b's slot receives a and c's slot receives b.
                    int newNa = centers[i][centerInd[i][j]];
                    int ii = frag1Inv[centers[i][j]];
                    frag1Atoms[ii] = newNa;
            	}
            }
        }
        
        result.frag1Atoms = frag1Atoms;
        result.frag1Coords = frag1Coords;
        result.frag2Atoms = frag2Atoms;
        result.frag2Coords = frag2Coords;
        return result;
    }

    public void remove() {
    	// do nothing;
    }

    class PermIter implements Iterator {

		public boolean hasNext() {
			// Only the first center's iterator is consulted, so enumeration ends once it is
			// exhausted.
			return allPermutations[0].hasNext();
		}

		public Object next() {
			
			// Odometer step: find the last center whose iterator still has permutations, reset
			// every center after it, then advance that one.
			int i = allPermutations.length - 1;
			for (; !allPermutations[i].hasNext(); i--) {
			}
			if (i != allPermutations.length -1) {
				for (int j=i+1; j < allPermutations.length; j++) {
					allPermutations[j].reset();
				}
			}
			// Only centerInd[i] is replaced; the centers that were reset keep their previous index
			// arrays in centerInd.
			centerInd[i] = allPermutations[i].next();
			return centerInd;
		}

		public void remove() {
			
		}
    	
    }
    
    public class SubstFrag {
    	public int[] frag1Atoms;
    	public int[] frag2Atoms;
    	public double[][][] frag1Coords;
    	public double[][][] frag2Coords;
    }
    
}
