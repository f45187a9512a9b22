package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 * Handles the general case of common carbocyclic and simple heterocyclic parts.
 */
public class Monocycle extends SimplePart 
{    
    Monocycle(Molecule m,int[] atomSet)
    {
        super(m,atomSet);
    }
    
    /** Returns a single candidate without numbering; the numberings are
     * added later by addMissingNumbering.
     */
    @Override    
    int[][][] recognize()
    {
        // A single candidate with both arrays null. addMissingNumbering completes only this exact
        // shape.
        return new int[][][]{{null,null}};
    }
    
    /** Examine the atom composition whether should print hetero atom locations. */
    @Override
    boolean printHeteroLocations(HeteroAnalyser.HeteroAtom[] heteroAtoms)
    {
    	// The ring size equals the atom count. For example, a five-membered ring with one N and
    	// one O gives true. A three-membered ring with two heteroatoms gives false.
    	final int hlen = heteroAtoms.length;
    	int home = originalMolecule.getAtomCount();
    	/* assumes sorted hetero atoms; a single heteroatom or a ring made
    	 * only of one heteroatom kind needs no locations, and neither does
    	 * a three-membered ring with two heteroatoms.
    	 */
    	if ((hlen > 1) 
    	  && (hlen != home  
    			|| heteroAtoms[0].atno != heteroAtoms[hlen-1].atno)
    	  && (hlen != 2 || home != 3))
    		return true;
    	return false;
    }
    
	/** Appends the prefix describing the heteroatoms to the given buffer. */
	@Override
    void namePrefix(int[] cycle, int[] locants, boolean firstOrder,
	        boolean spiro, boolean hasSubstituentNames, StringBuffer sb)
    {        
        HeteroAnalyser hetero = new HeteroAnalyser(this);
	    HeteroAnalyser.HeteroAtom[] hetAtoms = 
	        HeteroAnalyser.findSortedHeteroAtoms(originalMolecule, locants, 
	                	primes , spiro);
	    // A ring without heteroatoms has no prefix.
	    if (hetAtoms.length == 0)
	        return;
	    
	    // replacement prefixes when the ring is not named by Hantzsch-Widman
	    if (hasSubstituentNames && !ignoreHeteroAtoms())
	    {
	        sb.append(hetero.print(cycle,locants));
	    } 
	    // heteroatom locations only
	    else if (hetero.hasLambda(hetAtoms) || printHeteroLocations(hetAtoms))
	        hetero.printHeteroAtomLocations(hetAtoms,firstOrder,sb);
    }
    
	@Override
    String nameDescriptor(int[] numbering, int[] locants, boolean firstOrder, 
            boolean spiro)
	{
	    return nameDescriptor(numbering,locants,firstOrder,spiro,false);
	}

	/** 
	 * Creates a descriptor for the ring.
	 * 
	 * @param numbering
	 * @param locants
	 * @param firstOrder
	 * @param spiro returns "cyclo" when set
	 * @param asSubstituent
	 * @return a cyclic descriptor for the given part.
	 */
	@Override
	String nameDescriptor(int[] numbering, int[] locants, boolean firstOrder
	        , boolean spiro, boolean asSubstituent)
	{
		if (spiro)
			return "cyclo";
		// The ring consists only of its own atoms, so the atom count is the ring size.
		int switchCount = originalMolecule.getAtomCount();
		return getName(originalMolecule,locants,firstOrder,false,asSubstituent,switchCount);
	}
    
	/**
	 * returns the name of the given cycle.
	 * 
	 * @param cycle
	 * @param locants
	 * @param unsatAndHasSubs
	 * @param preferHydro
	 * @param alwaysIn names a carbocycle as [n]annulene
	 * @param mapsize the ring size
	 * @return the ring name
	 */
	static String getName(
			Molecule cycle, int[] locants
			, boolean unsatAndHasSubs, boolean preferHydro
			, boolean alwaysIn
			, int mapsize)
	{
		StringBuffer sb = new StringBuffer();
		HeteroAnalyser.HeteroAtom[] hset = 
			HeteroAnalyser.findSortedHeteroAtoms(cycle, locants, null);
		boolean hets = hset != null && hset.length>0;
		int satcode = SaturationAnalyser.saturation(cycle),
			sizes = 0;
		boolean unsat = satcode != 1;
		// Hantzsch-Widman names are used only for heterorings of at most ten atoms whose
		// saturation code is not 3. Any other ring is named as a cycloalkane or annulene.
		if (hets && mapsize <= 10 && HeteroAnalyser.hantzschWidmann(cycle)
				&& satcode != 3)
		{			
			// The saturated form is used only when the ring is saturated (code 1) and the caller
			// asks for it.
			boolean subs = unsatAndHasSubs && !unsat;
			HeteroAnalyser.heteroNamePrefix(hset,true,sb);
			if (subs)
			{
				// retained names of five- and six-membered rings
				if (hset.length == 1 && (sizes=hset[0].atno) == Element.N)
					if (mapsize == 5)
						return "pyrrolidine";
					else if (mapsize == 6)
						return "piperidine";				
				Util.appendRemovingVowel(Chem.saturatedHantzschWidman(mapsize
						, hset), sb);
			}
			else
			{
				// retained names of five- and six-membered rings
				if (hset.length == 1)
					switch(sizes = hset[0].atno) 
					{
					case Element.N: 
						if (mapsize == 5)
							return "pyrrole";
						if (mapsize == 6)
							return "pyridine";
						break;
					case Element.O:
						if (mapsize == 5)
							return "furan";
						if (mapsize == 6)
							return "pyran";
						break;
					case Element.S:
					case Element.Se:
					case Element.Te:
						if (mapsize == 5)
						{
							return sizes == Element.S ? "thiophene" 
									: (sizes == Element.Se ? "selenophene" : "tellurophene");
						}
						
						if (mapsize == 6)
						{
							// A six-membered S, Se or Te ring joins "opyran" onto the heteroatom
							// prefix already in the buffer, dropping the duplicate vowel.
							Util.appendRemovingVowel("opyran",sb);
							return sb.toString();
						}
						break;
					}
				Util.appendRemovingVowel(Chem.unsaturatedHantzschWidman(mapsize, hset), sb);
			}
			return sb.toString();
		}
		
		if (preferHydro && hset != null)
			HeteroAnalyser.heteroNamePrefix(hset,true,sb);
		
		if (alwaysIn && !hets) // pure carbocycle as annulene
		{
			sb.append('[')
			  .append(mapsize)
			  .append(']')
			  .append("annulene");
		}
		else
		{
			sb.append("cyclo")
			  .append(Chem.carbonChainName(mapsize, preferHydro 
					  && satcode == 2 ? "ine" : "ane"));
		}
		return sb.toString();
	}

	/**
	 * @return true if the ring has heteroatoms and is named without
	 *  replacement prefixes.
	 */
    @Override
    boolean hasRetainedName()
    {
        return ignoreHeteroAtoms() 
        	&& HeteroAnalyser.hasHeteroAtoms(originalMolecule);
    }
    
    /**
     * @return true if the ring has at most 10 atoms, fits the Hantzsch-Widman
     *  system and its saturation code is not 3.
     */
    @Override
    boolean ignoreHeteroAtoms()
    {
    	// Only the first SSSR ring is measured, and this part is a single ring.
    	return originalMolecule.getSSSR()[0].length <= 10
        	&& HeteroAnalyser.hantzschWidmann(originalMolecule) 
        	&& SaturationAnalyser.saturation(originalMolecule) != 3; 
    }
    
	/**
	 * @return true for rings with a retained name, otherwise depending on the
	 *  number of locants and the presence of heteroatoms.
	 */
	@Override
	boolean needsLocants()
	{
		if (hasRetainedName())
			return true;
		int spcode = modifiers.getNumberOfLocants();
		// A heteroring needs locants as soon as there is any locant. A carbocycle needs at least
		// two, since one substituent on a symmetric ring is unambiguous.
		if (HeteroAnalyser.hasHeteroAtoms(originalMolecule))
			return spcode != 0;
		return spcode > 1;
	}
	
	/** 
	 * Adds the clockwise and counter clockwise numberings starting at the
	 * given atoms or at the most senior heteroatoms.
	 * 
	 * @param numbers the candidate numberings
	 * @param lclsWith atoms to start the numbering from
	 * @param lowestLocants the numbering must start at the single atom of lclsWith
	 * @return the completed candidates
	 */
	@Override
	int[][][] addMissingNumbering(
			int[][][] numbers
			, IntVector lclsWith
			, boolean lowestLocants)
	{
		// only a single candidate without numbering is completed
		if (numbers.length > 1 || numbers[0][1] != null)
			return numbers;
		int[] r = numbers[0][0];
		int n = originalMolecule.getAtomCount();
		if (lowestLocants)
		{
			// Lowest-locant numbering must start at exactly one atom. Any other count fails.
			if (lclsWith.size() != 1)
				throw new IUPACNamer.Failure("Not handled yet");
			int pl = lclsWith.get(0);
			// Each start atom yields two candidates, one for each direction around the ring.
			int[] a = Util.leftRingNumbering(pl, n),
				b = Util.rightRingNumbering(pl, n);
			return new int[][][]{new int[][]{r,a},new int[][]{r,b}};
		}
		ArrayList<int[][]> tokens = new ArrayList<int[][]>();
		numberFromHeteroatoms(r,tokens);
		// The given atoms are used only when the ring has no heteroatoms to number from.
		if (tokens.size() == 0 && lclsWith != null)
		{
			// number from each given atom
			for (int i = 0; i < lclsWith.size(); i++)
			{
				int pl = lclsWith.get(i);
				int[] a = Util.leftRingNumbering(pl, n),
					b = Util.rightRingNumbering(pl, n);
				tokens.add(new int[][]{r,a});
				tokens.add(new int[][]{r,b});
			}
		}
		if (tokens.size() == 0)
			return numbers;
		return Util.intArrayArrayArray(tokens);
	}
	
	@Override
	int[][][] addMissingNumbering(int[][][] numbers, Modifiers modifiers)
	{
		// only a single candidate without numbering is completed
		if (numbers.length > 1 || numbers[0][1] != null)
			return numbers;
		int[] r = numbers[0][0];
		ArrayList<int[][]> tokens = new ArrayList<int[][]>();
		// A located ending fixes the start of the numbering by itself, so no other criteria are
		// added.
		if (modifiers.getEnding() != null && modifiers.endingLocant != -1)
		{
			addNumberingsFrom(modifiers.endingLocant, r, tokens);
			return Util.intArrayArrayArray(tokens);
		}
		// suffix atoms first
		if (modifiers.suffixLocants != null)
			addNumberingsFrom(modifiers.suffixLocants, r, tokens);
	
		if (!modifiers.suffixes.isEmpty())
			for (Modifiers.Suffix suffix : (ArrayList<Modifiers.Suffix>) modifiers.suffixes)
				addNumberingsFrom(suffix.atom, r, tokens);
	
		// Each tier is tried only when the earlier ones produced no candidate. The order is
		// suffixes, then double and triple bonds, then substituent roots. If every tier is empty,
		// the input is returned unchanged.
		if (tokens.size() != 0)
			return Util.intArrayArrayArray(tokens);

		// then multiple bonds
		addNumberingsFrom(modifiers.bonds2,r,tokens);
		addNumberingsFrom(modifiers.bonds3,r,tokens);
		
		if (tokens.size() != 0)
			return Util.intArrayArrayArray(tokens);
		addNumberingsFrom(Substituent.getDirectRoots(modifiers.substituents),r,tokens);
		if (tokens.size() != 0)
			return Util.intArrayArrayArray(tokens);
		return numbers;
	}	

	private void addNumberingsFrom(IntVector v, int[] r
			, ArrayList<int[][]> tokens)
    {
		addNumberingsFrom(v.toArray(),r, tokens);
    }
	
	private void addNumberingsFrom(int[] vec, int[] r, ArrayList<int[][]> tokens)
    {
		// A null set adds nothing. Entries of -1 are skipped, and atoms are visited from the last
		// to the first.
		if (vec == null)
			return;
		for (int i = vec.length; --i >= 0;)
		{
			if (vec[i] == -1)
				continue;
			addNumberingsFrom(vec[i], r, tokens);
		}
    }

	private void addNumberingsFrom(int lcsFirstAtom, int[] r
    		, ArrayList<int[][]> tokens)
    {
	    int n = originalMolecule.getAtomCount();
	    int[] a = Util.leftRingNumbering(lcsFirstAtom, n),
	    	b = Util.rightRingNumbering(lcsFirstAtom, n);
        tokens.add(new int[][]{r,a});
        tokens.add(new int[][]{r,b});
    }

	private void numberFromHeteroatoms(int[] r, ArrayList<int[][]> tokens)
	{
		int n = originalMolecule.getAtomCount(),sen = -1;
		// keep the numberings starting at the heteroatoms of highest seniority
		for (int i = 0; i < n; i++)
		{
			int a = originalMolecule.getAtom(i).getAtno();
			if (a == Element.C)
				continue;
			int sn = Chem.seniority(a);
			if (sn < sen)
				continue;
			else
			if (sn > sen)
			{
				sen = sn;
				tokens.clear();
			}
			int[] a1 = Util.leftRingNumbering(i, n),
				b = Util.rightRingNumbering(i, n);
			tokens.add(new int[][]{r,a1});
			tokens.add(new int[][]{r,b});
		}
	}
	
	@Override
	boolean cyclic()
	{
		return true;
	}
}
