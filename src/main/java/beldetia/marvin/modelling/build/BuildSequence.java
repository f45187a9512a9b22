/*
 * Turns a molecule into a binary tree of build steps whose leaves are small atom sets and whose
 * inner nodes fuse two sets that share non-anchor atoms. The constructor first gathers sets in a
 * fixed order: library fragments, uncovered rings, groups seeded on atoms that no set owns yet,
 * then each bond still uncovered. Every set is split into non-anchor atoms it owns and anchor
 * atoms bonded to them, and atomToSetsOnly records which sets own each atom. It then repeatedly
 * drops sets contained in others and fuses the best-ranked pair until one build remains, which
 * becomes tree. lookForProxy finally replaces repeated fragments of equal topology by ProxyBuild
 * nodes sharing one base, while Build and its subclasses derive and cache atom lists, anchor
 * bases, fragment molecules and projected stereo criteria.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.IntSet;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.BitSet;
import java.util.Vector;

public class BuildSequence {

	/**
	 * Root of the finished build tree, set at the end of the constructor to the last build in
	 * setVector after lookForProxy may have swapped some of its descendants for ProxyBuild nodes.
	 */
	public Build tree;
	
	/**
	 * Indexed by atom number: the indexes of the sets in which that atom is a non-anchor.
	 * Anchor-only memberships are not entered, so this table links a set only to the atoms it
	 * owns.
	 */
	IntSet [] atomToSetsOnly;
	/**
	 * Per-set tables indexed by set number: all atoms of a set, its anchors (bonded to the set but
	 * not owned) and its non-anchors (owned).
	 */
	IntSet [] setsAtoms;
	IntSet [] setsAnchors;
	final IntSet [] setsNonAnchors;
	/**
	 * Number of sets in use; indexes 0..setCount-1 are valid in the set tables. Library fragments
	 * take the lowest indexes, which the BuildFrag loop relies on when attaching their commands.
	 */
	int setCount = 0;
	
	
	/**
	 * Debug-only display: set i contributes three selections at positions 3i, 3i+1 and 3i+2
	 * (atoms, non-anchors, anchors) with matching labels; without a debug printout nothing
	 * happens.
	 */
	private void printSets(debugPrintout debug,myMolecule m, int setCount,
			IntSet []setsAtoms, IntSet setsNonAnchors[],IntSet setsAnchors[]){
		
		if(debug==null) return;
		
		String []applet = new String[setCount*3];
		String []labels = new String[setCount*3];
		
		for(int i=0;i<setCount;i++){
			
			applet[3*i+0] = U.sel(setsAtoms[i].get());
			labels[3*i+0] = "Set "+i+" atoms";
			applet[3*i+1] = U.sel(setsNonAnchors[i].get());
			labels[3*i+1] = "Set "+i+" non-anchors";
			applet[3*i+2] = U.sel(setsAnchors[i].get());				
			labels[3*i+2] = "Set "+i+" anchors";
			
		}
		m.placeApplets("Identified sets",applet,labels);		
		
	}
	

	
	/**
	 * Post-order walk: a BuildFuse is descended first, then the node itself is filed under its
	 * atom count in fragV; any other build is a leaf. The root call passes doNotAddFore true so
	 * the root is never filed, while every recursive call passes false. Adding also needs the
	 * fragment to carry no stereo criteria, so stereo-specified fragments never become proxy
	 * candidates; removing drops the build from its list by equality.
	 */
	private static void traverseTree(Build b,Vector []fragV, boolean doNotAddFore, 
			boolean addTo, boolean removeFrom,
			debugPrintout debug,CleanSettings opt		
			){ // perform operations on building tree
		
		if(b instanceof BuildFuse){
			
			if(debug!=null)debug.println("Traverse down");
			
			BuildFuse bf = (BuildFuse)b;
			traverseTree(bf.getFrag1(),fragV,false,addTo,removeFrom,debug,opt);
			traverseTree(bf.getFrag2(),fragV,false,addTo,removeFrom,debug,opt);
			
		}
		
		if(!doNotAddFore){ // this Build possibly will be added to the specific fragment list
					
			int l = b.getAtomCount();
			
			// Builds covering at least the molecule's atom count are never filed; this also keeps
			// l inside fragV, which has one slot per count below m.a.
			if(l>=b.getMol().a) return; // the whole molecule is not listed
			if(fragV[l]==null) fragV[l] = new Vector();
			if(addTo && !b.isFragmentStereoSpecified(opt))fragV[l].add(b);
			if(removeFrom)fragV[l].remove(b);
			// Equal flags only print a warning; the add and remove steps above have already run by
			// then.
			if(addTo==removeFrom)
				System.err.println("Warning! doAdd==doRemove."); // consistency check
		}
		
	}
	
	/**
	 * Replaces orig in its parent fuse by a ProxyBuild pointing at base. Without a search, orig
	 * and base are the same build and the index array comes from U.gen over its atom count; with a
	 * search, the array is the match result mapping orig's fragment atoms onto base's.
	 * verifyAutoeqTopology then checks atomic numbers and bond counts under that array and throws
	 * on any mismatch before the parent's child slot is changed.
	 */
	private static void substProxy(Build orig, Build base,Substructure3DSearch search){
		int atomperm[] = null;
		if(search==null){
			
			if(orig!=base) System.err.println("Warning! orig != base");
			atomperm = U.gen(orig.getAtomCount());
		}
		else{
			if(orig==base) System.err.println("Warning! orig == base");
			atomperm = search.getResult();		
		}
			
		
		
		// Only takes effect if base's stereo list has not been built yet, because
		// getFragmentStereo caches its first result.
		base.setSkipStereoCheck();
		
		
		// The proxy keeps orig's own atom, anchor and non-anchor arrays, so the parent fuse's
		// cached lists stay consistent with the new child. Its constructor copies base's current
		// parent and runs before base.unlinkParent below, so only the first proxy of a group
		// inherits a non-null parent from base.
		ProxyBuild pb = new ProxyBuild(base,orig,atomperm,orig.getAtoms(),
				orig.getAnchAtoms(),orig.getNonAnchAtoms());
		
		Molecule om = orig.getFragMol();
		Molecule bm = base.getFragMol();
		verifyAutoeqTopology(om, bm, atomperm);
		
		// orig's parent is read before base is unlinked; when orig and base are the same build,
		// unlinking first would lose it.
		BuildFuse parent = (BuildFuse)orig.getParent();
		base.unlinkParent();
		
		// The child slot is found by equality; if orig sits in neither slot only an error is
		// printed and the proxy is not inserted.
		if(parent.getFrag1().equals(orig))parent.setFrag1(pb);
		else if(parent.getFrag2().equals(orig))parent.setFrag2(pb);
		else System.err.println("Consistency error in proxy command substitution");
		
	}
	
	
	/**
	 * For each atom i of m1, atom atomperm[i] of m2 must have the same atomic number and the same
	 * bond count; the first mismatch prints a message and throws IndexOutOfBoundsException.
	 * atomperm needs at least m1's atom count entries, each a valid index in m2.
	 */
	public static void verifyAutoeqTopology(Molecule m1,Molecule m2, int []atomperm){
			
		
		debugPrintout debug = CleanArgs.getDebug();		
		for(int i=0;i<m1.getAtomCount();i++){
			MolAtom a1= m1.getAtom(i);
			MolAtom a2= m2.getAtom(atomperm[i]);
			if(a1.getAtno()!=a2.getAtno()){
				System.err.println("mapped atom type mismatch");
				throw new IndexOutOfBoundsException();
			}
			if(a1.getBondCount()!=a2.getBondCount()){
				System.err.println("mapped atom bond count mismatch");
				throw new IndexOutOfBoundsException();
			}
		}
		
	}
	
	
	/**
	 * Groups equal fragments of the finished tree and turns every member of a group into a proxy
	 * of its first member. Sub-builds are filed by atom count and compared pairwise by a 3D
	 * substructure search of their fragment molecules. The first fragment of a group is replaced
	 * by a proxy of itself, each match by a proxy of that first fragment with the search's atom
	 * mapping. Members other than the first are then removed from fragV together with their
	 * sub-builds, so smaller pieces inside them are not matched again.
	 */
	public static void lookForProxy(Build tree,CleanSettings opt){
	
		debugPrintout debug = CleanArgs.getDebug();
		
		
		
		if(debug!=null)debug.incLevel("Fill frag vector");
		myMolecule m = tree.getMol();
				
		// One list per atom count; slots stay null until traverseTree files a build of that size,
		// and slot 0 is never examined below.
		Vector fragV[] = new Vector[m.a]; // initialize all empty
		traverseTree(tree, fragV, true, true, false, debug,opt);
		
		if(debug!=null){
			debug.decLevel();
			debug.incLevel("Frag vector");

			for(int i=0;i<fragV.length;i++){
				
				if(fragV[i]==null)continue;
				debug.printB("Size="+i);
				String [] applet = new String[fragV[i].size()];
				
				for(int j=0;j<applet.length;j++){
					Build f = (Build)fragV[i].get(j);
					applet[j] = U.sel(f.getAtoms());
				}
				m.placeApplets("Frags size="+i, applet);
				
			}
			
			debug.decLevel();
			debug.printBC("Start tree matching");

		}
		
		
		// Largest sizes first, so a matched large fragment removes its own sub-builds before their
		// sizes are reached.
		for(int i=fragV.length-1;i>0;i--){ // go through each fragment list
			
			if(fragV[i]==null)continue;
			// A size holding a single fragment cannot form a pair.
			if(fragV[i].size()<=1)continue; // nothing to tidy here
			
			// Marks list positions already placed in a group, as a first member or as a match, so
			// no build is proxied twice.
			BitSet done = new BitSet(fragV[i].size());
			
			
			if(debug!=null)debug.printB("FragSize="+i);
			
			for(int j1=0;j1<fragV[i].size()-1;j1++){
				if(done.get(j1))continue; // we have been done here before (can be in an equivalent group)
				
				Vector equals = new Vector();
				
				Build f1 = (Build) fragV[i].get(j1);
				
				Molecule f1mol = f1.getFragMol();
				// One search per f1: its fragment molecule is the target, and each later candidate
				// is set in turn as the query.
				Substructure3DSearch search = new Substructure3DSearch();
				search.setTarget(f1mol);
				search.setIgnoreExactMatching(false);
				
				Molecule frags[]= null;
				// Debug display of the first connected piece of f1's fragment molecule.
				if(debug!=null){
					frags=f1mol.findFrags(Molecule.class);
					myMolecule md=new myMolecule(frags[0],null,opt);
					md.placeApplet("Fragment mol i");
				}
				
				// Only later positions are compared, so each unordered pair is tested once.
				for(int j2=j1+1;j2<fragV[i].size();j2++){
					if(done.get(j2))continue; // we have been done here before (can be in an equivalent group)
				
					Build f2 = (Build) fragV[i].get(j2);
					Molecule f2mol = f2.getFragMol();
					search.setQuery(f2mol);
					
					if(debug!=null){
						frags=f2mol.findFrags(Molecule.class);
						myMolecule md=new myMolecule(frags[0],null,opt);
						md.placeApplet("Fragment mol j");
					}
					
					
					if(search.findFirst()){
						
						// two equivalent fragments found
						if(debug!=null){
							debug.incLevel("SAME: "+j1+" "+j2);
							m.placeApplets("Frag i and j",new String[]{U.sel(f1.getAtoms()),U.sel(f2.getAtoms())});
							debug.decLevel();
						}
						
						// On the first match f1 becomes the group's first member and is itself
						// swapped for a proxy with base f1, so f1's place in the tree and every
						// match end up as ProxyBuild nodes sharing one base.
						if(equals.size()==0){	// this is the first match found
							done.set(j1);
							equals.add(f1);
							substProxy(f1, f1, null);
						}
						
						equals.add(f2);
						done.set(j2);
						
						// f2 is replaced by a proxy of f1 using the mapping of the search that
						// just succeeded; the same search object is reused for the next
						// candidates, which reset its query.
						substProxy(f2, f1, search);
												
						continue; // try the next one
						
					}
				
				}
				
				// No match for f1: it stays in the tree unchanged.
				if(equals.size()==0){
					continue; // no error here...
				}
				
				if(debug!=null)debug.println("Equivalent group");
				
				// Member 0 is f1, whose sub-builds stay filed and may still match at smaller
				// sizes.
				for(int k=0;k<equals.size();k++){
					
					Build f2 = (Build) equals.get(k);
										
					if(debug!=null){
						debug.incLevel("#"+k);
						f2.printout(debug, m);
						debug.decLevel();
					}

					// the first member is kept, the others are now proxies
					if(k!=0){
						// The other members are unfiled together with all their sub-builds, since
						// their subtrees are no longer in the tree.
						traverseTree(f2, fragV, false, false, true,null,opt); // remove it, because it is now a ProxyBuild!				
					}
					
				}
				
				
			}
			
		}
		
	}
	
	
	/**
	 * Deletes one set by moving the last set into its slot, keeping set indexes dense. For each
	 * atom the removed index is cleared, and when another set is removed, membership in the last
	 * set is renumbered to the removed index. Example: setCount 5, remove 2: set 4's atoms,
	 * anchors and non-anchors move into slot 2, atoms that listed 4 now list 2, and setCount
	 * becomes 4. Indexes outside 0..setCount-1 are ignored.
	 */
	void removeSet(int removeSetIndex){		
		
		int lastIndex = setCount-1;
		
		if(removeSetIndex<0 || removeSetIndex>lastIndex) return;
		
		for(int i=0;i<atomToSetsOnly.length;i++){
			atomToSetsOnly[i].clear(removeSetIndex);
			
			if(removeSetIndex!=lastIndex && atomToSetsOnly[i].contains(setCount-1)){
				atomToSetsOnly[i].clear(setCount-1);
				atomToSetsOnly[i].add(removeSetIndex);
			}
		}				

		// The removed slot is emptied first; it is then refilled from the last set, or left empty
		// when it was the last set.
		setsAtoms[removeSetIndex].removeAll();
		setsAnchors[removeSetIndex].removeAll();
		setsNonAnchors[removeSetIndex].removeAll();				

		if(removeSetIndex!=lastIndex){
				
			setsAtoms[removeSetIndex].add(setsAtoms[lastIndex].get());
			setsAtoms[lastIndex].removeAll();
			
			setsAnchors[removeSetIndex].add(setsAnchors[lastIndex].get());
			setsAnchors[lastIndex].removeAll();
			
			setsNonAnchors[removeSetIndex].add(setsNonAnchors[lastIndex].get());
			setsNonAnchors[lastIndex].removeAll();
		}				

		setCount--;
		
	}
	
	
	/**
	 * Adds the two terminal oxygens of a ring sulfonyl sulfur to the ring's atom list. A ring atom
	 * qualifies only with atomic number 16, exactly four neighbours, every neighbour outside the
	 * ring being such an oxygen, and exactly two such oxygens among its neighbours. Returns the
	 * collected BitSet members when anything was added, otherwise the ring array itself.
	 */
	private static int [] extendWithSulfonyl(myMolecule m, int ring[]){
		
		if(CleanArgs.doVerbose())CleanArgs.verbose("Extend with sulfonyl: "+U.sel(ring));
		BitSet addedAtoms = null;		
		// add all sulfonyl oxygens to the ring, if the sulfonyl sulfur is in the ring
		for(int i=0;i<ring.length;i++){
			
			int atom = ring[i];
			if(CleanArgs.doVerbose())CleanArgs.verbose("Atom #"+ring[i]);
			if(m.anum[atom]!=16){
				if(CleanArgs.doVerbose())CleanArgs.verbose("!S");
				continue;
			}
				
			if(m.ctab[atom].length!=4){
				if(CleanArgs.doVerbose())CleanArgs.verbose("!4neigh.");
				continue;
			}
			
			int ln[] = new int[2]; 
			int l=0,doubleBondOxCount=0;
			for(int j=0;j<m.ctab[atom].length;j++){
				int n = m.ctab[atom][j];
				
				// A sulfonyl oxygen here has a single neighbour, atomic number 8 and a double bond
				// to the sulfur.
				boolean dbox= 
					m.ctab[n].length==1 && 
					m.anum[n]==8 && m.isDouble(atom,n);
				
				boolean outring = (!U.contains(ring, n));
				
				if(dbox){
					doubleBondOxCount++;
					if(outring){
						if(l<2){
							ln[l++]=n;
						}
					}
										
				}
				else if(outring){ // not a terminal oxygen outside the ring
					// Any other neighbour outside the ring pushes the count far past 2, so the
					// check below fails for this sulfur. Example: S with two ring neighbours and
					// two doubly bonded terminal oxygens ends at 2 and both oxygens are added; S
					// carrying a methyl outside the ring ends at 100 or more and adds nothing.
					doubleBondOxCount=100;
				}
				
				
			}
			
			if(CleanArgs.doVerbose())CleanArgs.verbose("dboc="+doubleBondOxCount);
			if(doubleBondOxCount==2){ // sulfonyl group with two sulfonyl oxygens
				for(int j=0;j<l;j++){
					// The BitSet is created lazily and seeded with the whole ring, so the result
					// holds the ring and its oxygens together.
					if(addedAtoms==null){
						addedAtoms=new BitSet();
						U.set(addedAtoms, ring);
					}
					addedAtoms.set(ln[j]);
				}
			}			
			
		}
		
		if(addedAtoms!=null){			
			return U.collectSets(addedAtoms);
		}
		
		return ring; // just return like that
		
	}
	
	
	
	/**
	 * Fills the set tables in four passes and then fuses them into one tree; each pass only covers
	 * what earlier passes left, so the pass order decides which sets own which atoms. With
	 * doFragLookup false the library pass is skipped and fragFromLibCommands stays empty. The
	 * optional stopper times the whole construction, lookForProxy included.
	 */
	public BuildSequence(myMolecule m,StereoCriteriaList wholeStereo, CleanSettings opt, boolean doFragLookup) {
		
		if(CleanArgs.doVerbose())CleanArgs.verboseInc("Build sequence generation started");
				
		if(opt.OPT_stopper_Buildsequence_construct!=null)opt.OPT_stopper_Buildsequence_construct.start();
		
		debugPrintout debug = CleanArgs.getDebug();
		if(debug!=null)debug.printBC("Build sequence init");
		final Vector fragFromLibCommands;
		if(doFragLookup){
			
			if(debug!=null)debug.incLevel("Stored fragment lookup");			
			
			if(CleanArgs.doVerbose())CleanArgs.verbose("Fragment store lookup");
			FragmentLookup libLookup = new FragmentLookup(m,wholeStereo,opt);
			fragFromLibCommands = libLookup.getAvailables();
			
			if(debug!=null){
				debug.println("Found "+fragFromLibCommands.size()+" fragments");
				for(int i=0;i<fragFromLibCommands.size();i++){
					debug.printB("FRAG "+i);
					Build f = ((BuildCommand)fragFromLibCommands.get(i)).getCommand();					
					m.placeApplets("Fragment",
							new String[]{U.sel(f.getAtoms()),U.sel(f.getAnchAtoms()),U.sel(f.getNonAnchAtoms())},
							new String[]{"All","Anchor","Non anchor"}
					);					
				}
			}
			
			if(debug!=null)debug.decLevel();
			
		}else{
			fragFromLibCommands=new Vector();
			if(debug!=null)debug.println("No fragment lookup.");
		}
				
		

		// iterative collect fragments into disjunct classes
				
		int ctab[][] = m.getCtab();
		int b1[]=m.getBAtom1();
		int b2[]=m.getBAtom2();
		
		
		// starting table calculations
		
		
		
		final int sets = ctab.length;
		
		// All four tables get twice the atom count: atomToSetsOnly is indexed by atom, the set
		// tables by set index, and every IntSet is created with the same capacity.
		atomToSetsOnly = new IntSet[sets*2];
		setsAtoms = new IntSet[sets*2];
		setsAnchors = new IntSet[sets*2];
		setsNonAnchors = new IntSet[sets*2];
		
		
		for(int i=0;i<atomToSetsOnly.length;i++){
			atomToSetsOnly[i] = new IntSet(sets*2);
			setsAtoms[i] = new IntSet(sets*2);
			setsAnchors[i] = new IntSet(sets*2);
			setsNonAnchors[i] = new IntSet(sets*2);
		}
		

		if(debug!=null)debug.printB("Add found fragments");
				
		
		// Library fragments take set indexes 0..n-1 in lookup order; only their non-anchors are
		// entered in atomToSetsOnly.
		for(int i=0;i<fragFromLibCommands.size();i++){
			
			BuildCommand bc = (BuildCommand)fragFromLibCommands.get(i);
						
			Build b = bc.getCommand();
			
			setsAtoms[setCount].add(b.getAtoms());
			setsAnchors[setCount].add(b.getAnchAtoms());
			setsNonAnchors[setCount].add(b.getNonAnchAtoms());				
			
			int atoms[] = b.getNonAnchAtoms();
							
			for(int j=0;j<atoms.length;j++)
				atomToSetsOnly[atoms[j]].add(setCount); // add the set where the atom is
			
			setCount++;
			
		}

		if(debug!=null)printSets(debug, m, setCount, setsAtoms, setsNonAnchors, setsAnchors);				
		
		if(CleanArgs.doVerbose())CleanArgs.verbose("Add rings");
		
		
		int SSSR[][] = m.SSSR;
		
		if(debug!=null)debug.incLevel("Add uncovered rings");
		
		// Only rings of at most 10 atoms become sets. A ring counts as covered when all its atoms
		// are non-anchors of one existing set, including ring sets added earlier in this loop.
		for(int i=0;i<SSSR.length;i++){				
			
			if(SSSR[i].length<=10){
				if(debug!=null)debug.println("RING "+i);
				boolean covered = false;
				for(int j=0;j<setCount;j++){
					if(setsNonAnchors[j].contains(SSSR[i])){
						covered=true;
						break;
					}
				}					
				if(covered){
					// ring match found in a previous identified fragment...
					if(debug!=null)debug.println("Ring found in previous sets, skipping ");
				}
				else{
					// The new set starts as the ring plus any sulfonyl oxygens, every atom a
					// non-anchor owned by set l.
					int l=setCount++;
					
					int [] addedRing = extendWithSulfonyl(m, SSSR[i]);
					
					for(int k=0;k<addedRing.length;k++){
											
						atomToSetsOnly[addedRing[k]].add(l);
						setsAtoms[l].add(addedRing[k]);
						setsNonAnchors[l].add(addedRing[k]);
						
					}
					
					// Closure loop: every neighbour of a non-anchor outside the set becomes an
					// anchor, and an anchor bonded to more than one non-anchor is promoted to
					// non-anchor, which can add new anchors; it repeats until a pass promotes
					// nothing. Example: an outside atom bonded to two ring atoms, as in a one-atom
					// bridge, is promoted and its own other neighbours become anchors.
					boolean reslice = true;
					
					while(reslice){
						reslice = false;	
						for(int j=0;j<setsNonAnchors[l].getWeight();j++){
						
							int nat = setsNonAnchors[l].get(j);
							
							for(int k=0;k<ctab[nat].length;k++){
								int atom = ctab[nat][k];
								if(!setsAtoms[l].contains(atom)){
									setsAnchors[l].add(atom);
									setsAtoms[l].add(atom);
								}
							}
						}

						for(int j=0;j<setsAnchors[l].getWeight();j++){
							
							int nat = setsAnchors[l].get(j);
							int nanchCount=0;								
							
							for(int k=0;k<ctab[nat].length;k++){
								int atom = ctab[nat][k];
								if(setsNonAnchors[l].contains(atom)){
									nanchCount++;
								}
							}
							
							// An anchor with no non-anchor neighbour only prints a warning and
							// stays an anchor.
							if(nanchCount==0)System.err.println("Warning! Disconnected anchor!");
							if(nanchCount>1){
								setsAnchors[l].clear(nat);
								setsNonAnchors[l].add(nat);
								atomToSetsOnly[nat].add(l);
								reslice=true;
							}								
						}
					}
				}						
			}
		
		}						
		
		if(debug!=null){
			printSets(debug, m, setCount, setsAtoms, setsNonAnchors, setsAnchors);
			debug.decLevel();
		}
				
		if(debug!=null)debug.incLevel("Identify other sets");
		
		if(CleanArgs.doVerbose())CleanArgs.verbose("Identify other fragments");		
		
		// Third pass: every atom still owned by no set, other than a hydrogen with a single
		// neighbour, seeds a new set centred on it.
		for(int i=0;i<sets;i++){			
			
			if(atomToSetsOnly[i].getWeight()!=0)continue;
			
			// we can just find a fragment here
			
			if(m.anum[i]==1 && m.ctab[i].length==1) 
				continue; // do not add a single hydrogen...
			

			if(debug!=null){
				debug.printBC("Set over atom "+i);
				m.placeApplet("Show atom "+i, ""+i);
			}
			
			
			int l=setCount++;
			// valence counts the centre plus its heavy neighbours; further heavy atoms are queued
			// below only while it stays under 4.
			int valence=1;
			atomToSetsOnly[i].add(l);
			setsAtoms[l].add(i);
			setsNonAnchors[l].add(i);
						
			// terminals is the work stack of atoms still to place; hydrogens marks which of them
			// are terminal hydrogens (atomic number 1, at most one neighbour).
			final IntSet terminals = new IntSet(ctab.length);
			final BitSet hydrogens = new BitSet();
			
			// Every neighbour of the centre is queued; only heavy neighbours raise valence.
			for(int j=0;j<ctab[i].length;j++){
				
				int k=ctab[i][j]; // an atom, connected to i
				
				if(m.anum[k]==1 && m.ctab[k].length<=1){
					terminals.add(k);
					hydrogens.set(k);
				}
				else{
					valence++;
					terminals.add(k);
				}
			}
			
			while(terminals.getWeight()>0){
				
				// Atoms are taken from the end of terminals.
				int a = terminals.removeLast();
				
				
				
				// Terminal hydrogens become anchors and are never expanded; one reached twice is
				// added only once.
				if(hydrogens.get(a)){
					if(!setsAtoms[l].contains(a)){
						setsAtoms[l].add(a);
						setsAnchors[l].add(a);						
					}					
					continue;
				}				

				// Every other atom taken becomes a non-anchor owned by the new set.
				atomToSetsOnly[a].add(l);
				setsAtoms[l].add(a);
				setsNonAnchors[l].add(a);
				
				
				boolean cancelBeyond = false;
				if(atomToSetsOnly[a].getWeight()!=0)cancelBeyond=true;
				else if(valence>=4)cancelBeyond=true;
				
				// this will go beyond the atom... this is why this IF is here...
				if(!cancelBeyond)
				for(int j=0;j<ctab[a].length;j++){
				
					int k=ctab[a][j]; // an atom, connected to a
					if(atomToSetsOnly[k].contains(l))continue;				
					
					if(m.anum[k]==1 && m.ctab[k].length<=1){
						terminals.add(k);
						hydrogens.set(k);
					}
					else{
						if(valence<4){
							valence++;
							terminals.add(k);
						}
					}				
				}
				
				// When expansion stops at a, each neighbour of a not yet in the set is attached as
				// an anchor, so the set is bordered by anchors. Example: if a is a carbon with two
				// further heavy neighbours, both are attached here as anchors of set l.
				if(cancelBeyond){
					for(int j=0;j<ctab[a].length;j++){
						int k = ctab[a][j];
						if(!setsAtoms[l].contains(k)){
							setsAtoms[l].add(k);
							setsAnchors[l].add(k);
						}						
					}					
				}
										
			}
						
		
		}	
		
		if(debug!=null){		
			printSets(debug, m, setCount, setsAtoms, setsNonAnchors, setsAnchors);
			debug.decLevel();
		}
		
		
		if(debug!=null)debug.incLevel("Add remaining single bonds");
		
		if(CleanArgs.doVerbose())CleanArgs.verbose("Add remaining single bonds");
		
		
			// Fourth pass over every bond (b1[i], b2[i]): a bond counts as covered when some set
			// owns both of its atoms as non-anchors.
			for(int i=0;i<b1.length;i++){
				
				int firstAtom=b1[i], secondAtom=b2[i];
				
				boolean covered = false;
			
				if(!covered){
					// check fragments
					
					
					int fragSets[] = atomToSetsOnly[firstAtom].get();
					
					for(int j=0;j<fragSets.length;j++){
						
						if(!setsNonAnchors[fragSets[j]].contains(firstAtom))continue;
						if(!setsNonAnchors[fragSets[j]].contains(secondAtom))continue;
						
						covered = true;
						break;			
					}				
					
					
					if(!covered){
						
						// For a bond to a terminal hydrogen it also suffices that a set owning the
						// heavy atom contains the hydrogen at all, so hydrogens already attached
						// as anchors do not spawn two-atom sets.
						if(m.anum[firstAtom]==1 && m.ctab[firstAtom].length==1||
								m.anum[secondAtom]==1 && m.ctab[secondAtom].length==1){
							// One H...						
							
							if(m.anum[secondAtom]==1 && m.ctab[secondAtom].length==1){
								// make first the hydrogen always
								int temp = firstAtom;
								firstAtom = secondAtom;
								secondAtom = temp;								
							}
							
							// After the swap above firstAtom is the hydrogen and secondAtom the
							// heavy atom, whose owning sets are searched here.
							int fragSets2[] = atomToSetsOnly[secondAtom].get();
							for(int j=0;j<fragSets2.length;j++){
								
								if(!setsAtoms[fragSets2[j]].contains(firstAtom))continue;
								if(!setsNonAnchors[fragSets2[j]].contains(secondAtom))continue;
								
								covered = true;
								break;			
							}
						}

					}
					
				}
				
				// An uncovered bond gets its own set: both ends as non-anchors and every other
				// neighbour of either end as an anchor.
				if(!covered){
					setCount++;					
					int l = setCount-1;
					atomToSetsOnly[firstAtom].add(l);
					atomToSetsOnly[secondAtom].add(l);
					setsAtoms[l].add(firstAtom);
					setsAtoms[l].add(secondAtom);
					setsNonAnchors[l].add(firstAtom);
					setsNonAnchors[l].add(secondAtom);					
					
					for(int j=0;j<ctab[firstAtom].length;j++){
						
						int k = ctab[firstAtom][j];
						
						if(k==secondAtom)continue;
						
						setsAtoms[l].add(k);
						setsAnchors[l].add(k);					
					}
					
					for(int j=0;j<ctab[secondAtom].length;j++){
						
						int k = ctab[secondAtom][j];
						if(k==firstAtom)continue;
						
						setsAtoms[l].add(k);
						setsAnchors[l].add(k);					
					}
					
					
					
				}
			
		}
		
		
		
		if(debug!=null){
			printSets(debug, m, setCount, setsAtoms, setsNonAnchors, setsAnchors);
			debug.decLevel();
		}
		
		/* Fragments are combined pairwise. Preference order:
		   1 - maximize the shared non-anchor atoms
		   2 - prefer consistent anchor bases
		   3 - maximize overlapping and common anchors
		   4 - on ties, size decides according to OPT_FRAGSEQUENCE
		*/
		
		Vector setVector = new Vector();
		// Each set becomes a BuildFrag that shares the constructor's IntSet objects, which already
		// hold anchors, so no anchor closure is rerun. Set i and setVector index i coincide at
		// this point; setBools marks the indexes still active.
		BitSet setBools = new BitSet(setCount);		
		for(int i=0;i<setCount;i++){
			BuildFrag b;
								
			
			b = new BuildFrag(setsAtoms[i],setsAnchors[i],setsNonAnchors[i],m,wholeStereo);
			
			// Library fragments occupy the first indexes, so an index below the library count is
			// the matching lookup command.
			if(i<fragFromLibCommands.size()){				
				BuildCommand bc = (BuildCommand)fragFromLibCommands.get(i);
				b.setOtherCommand(bc);
			}
			
			setVector.add(b);
			setBools.set(i);			
						
		}// generate fragment build commands
		
		if(debug!=null)debug.incLevel("Start iterative fuses");
		
		if(CleanArgs.doVerbose())CleanArgs.verboseInc("Start iterative fuses");
		
		// setvsize counts the active builds; each containment removal and each fuse lowers it by
		// one.
		int setvsize = setVector.size();
		
		
		while(setvsize>1){
	
			if(debug!=null){
				
				debug.printHR();
				
				int []setVectorIndex = U.collectSets(setBools);
				String applets[] = new String[setVectorIndex.length*3];
				String appletLabels[] = new String[setVectorIndex.length*3];
				
				for(int ki=0;ki<setVectorIndex.length;ki++){
					int i = setVectorIndex[ki];
					Build f = (Build)setVector.get(i);
					appletLabels[3*ki+0]=i+" set atoms";
					appletLabels[3*ki+1]=" non anchors";
					appletLabels[3*ki+2]=" anchors";				
					
					applets[3*ki+0]=U.sel(f.getAtoms());
					applets[3*ki+1]=U.sel(f.getNonAnchAtoms());
					applets[3*ki+2]=U.sel(f.getAnchAtoms());				
				}
				m.placeApplets("Set vector",applets,appletLabels);				
				
				debug.incLevel("Set vectors contents");
						
				for(int i=0;i<setVector.size();i++){
					if(setBools.get(i)){
						debug.incLevel("Element "+i);
						debug.printBC("Element "+i);
						((Build)setVector.get(i)).printout(debug, m);
						debug.decLevel();
					}
				}
				
				debug.decLevel();
				
				debug.printB("Remove covereds");
			
			}
				
			// Containment sweep: an active build whose non-anchors include all non-anchors of
			// another active build deactivates that one and drops its index from atomToSetsOnly,
			// repeating until a full pass removes nothing. With equal non-anchor sets the lower
			// index survives, since it is reached first as i.
			boolean modify = true;
			while(modify){
				modify = false;
				if(debug!=null)debug.println("New loop");
				for(int i=0;i<setVector.size();i++){
					if(!setBools.get(i))continue; 
					
					Build f = (Build)setVector.get(i);
					
					IntSet ns = new IntSet(f.getNonAnchAtoms());
					
					for(int j=0;j<setVector.size();j++){
						if(i==j)continue;
						if(!setBools.get(j))continue;
						Build g = (Build)setVector.get(j);
						
						if(f.getNonAnchAtoms().length < g.getNonAnchAtoms().length)
							continue; // f cannot hold a larger set
						
						if(ns.contains(g.getNonAnchAtoms())){
							if(debug!=null)debug.println("Set "+i+" holds set "+j);
							setBools.clear(j);							
							for(int k=0;k<atomToSetsOnly.length;k++){
								atomToSetsOnly[k].clear(j);
							}							
							setvsize--;
							modify = true;
						}
						
					}										
				}				
			}
			
			// Containment may already have left a single build; fewer than one only prints an
			// error before leaving the loop.
			if(setvsize==1)break;
			if(setvsize<1){
				System.err.println("Error in BuildSequence; setvsize="+setvsize);
				break;
			}
			
			
			// Best pair so far with its scores; bestAtomsSize of -1 means no pair has been
			// accepted yet.
			int bestFuse1 = -1, bestFuse2 = -1;
			int bestAtomsSize = -1;
			int bestFuseAtomCount = -1;
			int bestOverlappingAnchors = -1;
			int bestAnchors = -1;
			int bestOverlappingFlag = 0;
			
									
			// Only atoms owned by more than one active build can join two builds, so candidate
			// pairs are the builds sharing such an atom. A pair sharing several atoms is scored
			// once per shared atom, and ties keep the earlier candidate.
			IntSet atoms = new IntSet(sets);
			
			for(int i=0;i<sets;i++){
				if(atomToSetsOnly[i].getWeight()>1)
					atoms.add(i); // atom i is a shared atom, which can appear in many fragments
			}
			
			if(debug!=null){
				debug.printB("Fuse fragments");
				m.placeApplet("Possible fuse atoms",U.sel(atoms.get()));
				
				debug.incLevel("Arom to sets only");
				debug.Tstart();
				for(int i=0;i<sets;i++){
					debug.Trow();
					debug.TprintBC(i);
					
					String s = "";
					int set[] = atomToSetsOnly[i].get();
					for(int j=0;j<set.length;j++){
						s = s+set[j]+" ";
					}
					
					debug.Tprint(s);
					
				}
				
				debug.Tstop();
				debug.decLevel();

			}
			
			
			
			for(int ai=0;ai<atoms.getWeight();ai++){
				int i = atoms.get(ai); // every common atom, which can appear in many fragments
				for(int j1=0;j1<atomToSetsOnly[i].getWeight();j1++){
					
					int set1 = atomToSetsOnly[i].get(j1);
					
					Build f = (Build)setVector.get(set1);
					int f1s = f.getAtomCount();
					int f1ns[] = f.getNonAnchAtoms();
					int f1a[] = f.getAnchAtoms();
					
					for(int j2=j1+1;j2<atomToSetsOnly[i].getWeight();j2++){
					
						int set2 = atomToSetsOnly[i].get(j2);
						
						Build g = (Build)setVector.get(set2);
						int g1s = g.getAtomCount();
						int g1ns[] = g.getNonAnchAtoms();
						int g1a[] = g.getAnchAtoms();
						
						// Scores: fused holds the shared non-anchors, overlappinganchor counts
						// anchors of one build that are non-anchors of the other, commonanchor
						// counts shared anchors, and libits = f1s + g1s - fused, so shared anchors
						// count twice. Example: builds of 8 and 6 atoms with 2 shared non-anchors
						// give libits 12.
						int fused[] = U.and(f1ns,g1ns);
						int overlappinganchor = U.and(f1a,g1ns).length + U.and(g1a,f1ns).length;
						int commonanchor = U.and(f1a,g1a).length;
						int libits = f1s+g1s-fused.length;
						
						boolean brandnewcase = false;
						boolean overlapping = false;												
						
						// overlapping is set when a shared anchor is bound to different bases in
						// the two builds.
						int [] overlappingAnchors = U.and(f1a,g1a);
						if(overlappingAnchors!=null){
							for(int j=0;j<overlappingAnchors.length;j++){
								int anchj = overlappingAnchors[j];
								if(f.getAnchorBase(anchj)!=g.getAnchorBase(anchj)){
									overlapping=true;
								}						
							}
						}						
						
												
						// A pair with overlapping anchors never replaces a non-overlapping best
						// with the same fused count. OPT_FRAGSEQUENCE 1 prefers smaller libits, 2
						// larger, and any other value keeps the earlier pair on a full tie.
						if(bestAtomsSize==-1) brandnewcase=true;
						else if(fused.length>bestFuseAtomCount)brandnewcase=true;						
						else if(fused.length==bestFuseAtomCount){
							
							if((!overlapping) && bestOverlappingFlag!=0)brandnewcase=true;
							else if(overlapping==(bestOverlappingFlag!=0)){
								
								if(overlappinganchor>bestOverlappingAnchors){
									brandnewcase=true;
								}
								else if(overlappinganchor==bestOverlappingAnchors){
									
									if(commonanchor>bestAnchors){
										brandnewcase = true;
									}
									else if(commonanchor==bestAnchors){
										
										if(CleanArgs.OPT_FRAGSEQUENCE==1){
											if(libits<bestAtomsSize){
												brandnewcase=true;
											}
										}								
										else if(CleanArgs.OPT_FRAGSEQUENCE==2){
											if(libits>bestAtomsSize){
												brandnewcase=true;
											}
										}								
										
									}
								}
							}
						}
						
						// A better-ranked pair is still rejected if a non-anchor of f outside the
						// shared atoms is bonded to a non-anchor of g that is also outside them,
						// that is, if the two builds are also bonded outside their common part.
						if(brandnewcase){
							
							boolean goodOne = true;
							
							for(int k1=0;goodOne && k1<f1ns.length;k1++){
								
								int atom = f1ns[k1];
								
								if(!U.contains(fused,atom)){
									
									// f has a non-anchor outside of fused, 
									// we will check if it has any connection to a non-anchor of g
									for(int k2=0;goodOne && k2<m.ctab[f1ns[k1]].length;k2++){
										int anatom = m.ctab[f1ns[k1]][k2];
										if(!U.contains(fused, anatom)){
											// anatom will be left without a base, something like that
											if(U.contains(g1ns, anatom)){
												goodOne = false;
											}											
										}										
									}									
								}								
							}
							
							// Only an accepted pair updates the scores, so a rejected pair does
							// not raise the bar for later candidates.
							if(goodOne){
								bestFuse1 = set1;
								bestFuse2 = set2;
								bestAtomsSize = libits;
								bestFuseAtomCount = fused.length;
								bestOverlappingAnchors = overlappinganchor;
								bestAnchors=commonanchor;
								bestOverlappingFlag = overlapping?1:0;
							}
							
						}
									
					}// for j2, the second atom within the same set of fragments
				}// for j1, the first atom within the same set of fragments
			}// for each shared atom
						
			// If no pair was accepted, bestFuse1 is still -1 and Vector.get throws
			// ArrayIndexOutOfBoundsException here.
			Build f1 = (Build)setVector.get(bestFuse1);
			Build f2 = (Build)setVector.get(bestFuse2);


			
			if(debug!=null){
				debug.println("Best: "+bestFuse1+" "+bestFuse2);
				debug.println("Best size: "+bestAtomsSize); 
				debug.println("Best fuse atom count: "+bestFuseAtomCount);
				debug.incLevel("Constructing new fuse");

			}
			
			if(CleanArgs.doVerbose())CleanArgs.verbose("Fuse frags "+bestFuse1+" "+bestFuse2);
			
		
			// The BuildFuse constructor may insert overlap-resolving sub-fuses of its own; the new
			// node is appended, so its index is the last in setVector.
			BuildFuse newbuild = new BuildFuse(f1,f2);
			
			if(debug!=null)debug.decLevel();
			
			
			setVector.add(newbuild);
			
			
			
			int newFuseAtoms[] = newbuild.getAtoms();
			int newNonancAtoms[] = newbuild.getNonAnchAtoms();
			
			int index = setVector.size()-1;
			setvsize--;
			
			
			// Two builds leave and one enters, a net drop of one matching the setvsize decrement
			// above.
			setBools.clear(bestFuse1);
			setBools.clear(bestFuse2);
			setBools.set(index);
			
			// atomToSetsOnly follows the fuse: both old indexes are cleared from every atom of the
			// fuse and the new index is added for its non-anchors only, keeping the table an
			// ownership index.
			for(int j=0;j<newFuseAtoms.length;j++){
				atomToSetsOnly[newFuseAtoms[j]].clear(bestFuse1);
				atomToSetsOnly[newFuseAtoms[j]].clear(bestFuse2);
			}
			
			for(int j=0;j<newNonancAtoms.length;j++){
				atomToSetsOnly[newNonancAtoms[j]].add(index);
			}			


			if(debug!=null){
				debug.incLevel("New fragment");				
				newbuild.printout(debug,m);
				debug.decLevel();
				debug.println("Anch: "+U.sel(newbuild.getAnchAtoms()));
			}

		}
		
		if(debug!=null)debug.decLevel();
		
		if(CleanArgs.doVerbose())CleanArgs.verboseDec("Done");
				
		// The last appended build is the final fuse, or the single build left when no fuse was
		// needed.
		tree = (Build)setVector.get(setVector.size()-1);

		
		if(debug!=null){
			debug.incLevel("Final tree");
			tree.printout(debug,m);			
			debug.decLevel();

			debug.incLevel("Look for proxy");
		}

		// Proxy search runs on the finished tree, so it can replace any sub-build but never the
		// root.
		lookForProxy(tree,opt);		
			
		if(debug!=null){
			debug.decLevel();
			debug.incLevel("Final tree");
			tree.printout(debug,m);			
			debug.decLevel();

		}
		
		if(opt.OPT_stopper_Buildsequence_construct!=null)opt.OPT_stopper_Buildsequence_construct.stop();
		
		
		if(CleanArgs.doVerbose())CleanArgs.verboseDec("Build sequence constructed.");
		
		
	}
	
	public Build getTree(){
		return this.tree;
	}
	
	
	/**
	 * Common base of tree nodes. Subclasses supply the atom lists and the molecule; this class
	 * derives from them the fragment molecule, its connection table and invariants, the projected
	 * stereo criteria and anchor bases, caching each on first use, and holds the parent link.
	 */
	public static abstract class Build{ // result of a merge of fragments
	
		public abstract int []getAtoms();
		public int [] getAtomsInv(int a[]){
			
			return U.genInverseFromLookup(getAtomsInv(),a);
					
		}
		public int getAtomsInv(int i){
			return getAtomsInv()[i];
		}
		/**
		 * Maps positions in this build's atom list to molecule atom numbers. Example: atoms
		 * {4,9,2} and a = {2,0} give {2,4}.
		 */
		public int [] getAtoms(int a[]){
			
			int []b= new int[a.length];
			int []q = getAtoms();
			for(int i=0;i<b.length;i++)b[i]=q[a[i]];
			return b;
					
		}
		public int getAtoms(int i){
			return getAtoms()[i];
		}
		
		
		public abstract int [] getAnchAtoms();
		public abstract int [] getNonAnchAtoms();
		public abstract int [] getAtomsInv();
		public abstract int getAtomCount();
		public abstract myMolecule getMol();
		public abstract StereoCriteriaList getWholeStereo();
		
		
		boolean hasChiral= false;
		boolean hasChiralDecided = false;
		/**
		 * Read only when the stereo list is first built; it has to be set before the first
		 * getFragmentStereo call to yield a null list.
		 */
		private boolean skipStereoCheck=false;
		
		public abstract void printout(debugPrintout d,myMolecule m);
		
		public boolean isConsistencyOK(){ 
			return true;
		}
		
		/**
		 * The first call marks the answer decided and sets it true; later calls return the cached
		 * value.
		 */
		public boolean hasChiralAtom(){
			
			if(!hasChiralDecided){
				hasChiralDecided = true;
				hasChiral = true;
			}
			
			return hasChiral;
		}
		
		public void setSkipStereoCheck(){
			skipStereoCheck = true;
		}
		
		/**
		 * A skipped stereo check gives null and counts as unspecified, as does an empty list.
		 */
		public boolean isFragmentStereoSpecified(CleanSettings opt){			
			StereoCriteriaList sc = getFragmentStereo(opt);
			return (sc!=null && sc.getSize()!=0);
		}

		private StereoCriteriaList stereo=null;
		 
		
		
		private int fragmentGrinv[] = null;
		
		/**
		 * Invariants of the fragment molecule, computed once by its getGrinv into an array of its
		 * atom count.
		 */
		public int[] getFragmentGrinv() {
			if(fragmentGrinv==null){
				
				Molecule fragm=getFragMol();
				fragmentGrinv = new int[fragm.getAtomCount()];
				
				fragm.getGrinv(fragmentGrinv);
			}
			return fragmentGrinv;
		}

		private int fragmentCtab[][] = null;

		/**
		 * Cached connection table of the fragment molecule, indexed by position in getAtoms.
		 */
		private int[][] getFragmentCtab() {
			if(fragmentCtab==null){
				fragmentCtab=getFragMol().getCtab();
			}
			return fragmentCtab;
		}
		
		/**
		 * Guards the lazy build separately from stereo, so a null result is cached as well.
		 */
		private boolean stereoConstructed = false;
		
		/**
		 * Builds the criteria list, which is reduced 
		 * to the real atoms of the fragment, suitable
		 * for a BuildFrag. Terminal anchor atoms of the
		 * fragment get invariants distinct from the real atoms.
		 * @return the criteria list of stereo neighbors and crossings,
		 * or null if the stereo check is skipped
		 */
		public StereoCriteriaList getFragmentStereo(CleanSettings opt){
			if(!stereoConstructed){
				
				stereoConstructed = true;
				
				if(CleanArgs.doVerbose()){
					CleanArgs.verboseInc("getFragmentStereo()");
				}
				
				
				
				if(skipStereoCheck){
					if(CleanArgs.doVerbose())CleanArgs.verbose("Skip stereo check; construct empty list");
					stereo = null;
				}else{
					if(CleanArgs.doVerbose())CleanArgs.verbose("Construct projected list");
					
					
					debugPrintout debug = CleanArgs.getDebug();
					if(debug!=null)debug.incLevel("Construct projected list");
					
					
					
					StereoCriteriaList origs = getWholeStereo();
					// perm maps molecule atom numbers to positions in this build, the atom order
					// of getFragMol.
					int perm[] = U.clone(getAtomsInv());
					int anchs[] = getAnchAtoms();
					int fragctab[][] = getFragmentCtab();
					
					if(debug!=null){
						
						debug.println("origs:");
						origs.printout(debug, null);
						debug.println("perm: "+U.sel(perm));
						debug.println("anchs: "+U.sel(anchs));
						debug.println("fragctab: "+U.toString(fragctab));
					}
					
					
					
					// grinv starts as the identity over fragment positions, giving each real atom
					// a distinct invariant in 0..n-1.
					final int grinv[] = new int[getFragmentGrinv().length];
					for(int i=0;i<grinv.length;i++)grinv[i]=i;
					
					for(int i=0;i<anchs.length;i++){
						
						int aif = perm[anchs[i]]; // aif = atom in fragment
						
						// A negative inverse entry means the anchor is not in this build, which
						// throws.
						if(aif<0)throw new UnsupportedOperationException();
						
						// now, if it is a terminal atom,...
						
						if(fragctab[aif].length!=1){
							if(CleanArgs.doVerbose())CleanArgs.verbose(
									"anchs[ "+i+" ]="+anchs[i]+
									" aif="+aif+
									" fragctab[ aif ]="+U.sel(fragctab[aif]));
							
						}else{ // that means this is a dummy!
							
							int neighatom = fragctab[aif][0];
							
							
							
							// A terminal anchor gets n + 1 + the invariant of its only neighbour,
							// above every real atom and distinct for anchors on different
							// neighbours. That neighbour is never another anchor because
							// getFragMol drops anchor-anchor bonds, so it still holds its identity
							// value. Example: n = 6 and an anchor bound to position 2 give 9.
							grinv[aif] = 1 + grinv[neighatom] + grinv.length;
							
						}						
					}
					
					
					if(CleanArgs.doVerbose())CleanArgs.verbose("Fragment grinv: "+U.sel(getFragmentGrinv()));
					if(CleanArgs.doVerbose())CleanArgs.verbose("FragStereoGrinv:"+U.sel(grinv));
					
					
					
					stereo = origs.cloneWithProjection(perm,grinv,fragctab,CleanArgs.getDebug());
					
					
					
					
					if(debug!=null)debug.decLevel();
					
				}
				
				
				if(CleanArgs.doVerbose())CleanArgs.verboseDec("");

			}
			
			return stereo;
		}
		
		
		/**
		 * Element-wise form of the single-anchor lookup; throws as soon as any entry fails.
		 */
		public int [] getAnchorBase(int anchors[]){
			int [] s = new int[anchors.length];
			for(int i=0;i<anchors.length;i++)
				s[i]=getAnchorBase(anchors[i]);
			return s;
		}

		/**
		 * 
		 * @param anchor an atom number in this molecule
		 * @return the index of the atom which is one of its in-fragment neighbors
		 */
		public int getAnchorBase(int anchor){
			
			
			// Scans the anchor's molecule neighbours for non-anchors of this build; in a
			// BuildFuse, neighbours that are resolved overlapping anchors or joined by a ghost
			// bond are skipped, and exactly one must remain. Example: anchor 5 bonded to
			// non-anchors 3 and 8, with 5-8 a ghost bond, returns 3. A second hit throws
			// IndexOutOfBoundsException after a debug dump, no hit throws it with a message, and a
			// non-anchor argument throws at once.
			BuildFuse bf = null;
			int ro[] = null;
			if(this instanceof BuildFuse){
				bf = (BuildFuse) this;
				ro = bf.getResolvedOA();
			}					

			int [][] ctab = getMol().ctab;
			if(!U.contains(getAnchAtoms(), anchor)) throw new IndexOutOfBoundsException("Given atom is not anchor");
			int bases = -1;
			
			for(int i=0;i<ctab[anchor].length;i++){
				
				if(!U.contains(getNonAnchAtoms(), ctab[anchor][i])) continue;
				
				if(ro!=null){
					if(U.contains(ro, ctab[anchor][i])) continue;
				}
				
				if(bf!=null){
					if(bf.isGhostBond(anchor, ctab[anchor][i])) continue;
				}
				
				if(bases!=-1){
										
					debugPrintout debug = CleanArgs.getDebug();
					if(debug!=null){
						debug.printBC("ERROR: Multiple anchor bases");
						debug.println("Anchor: "+anchor);
						debug.println("Found bases: "+bases+", "+ctab[anchor][i]);
						debug.printHR();
						debug.printHR();
						printout(debug, getMol());
					}
					
					System.err.println("Multiple anchor bases");
					throw new IndexOutOfBoundsException();
				}
				
				bases = ctab[anchor][i]; 
				
			}
			
			if(bases!=-1)return bases;			
			
			System.err.println("Disconnected anchor");
			throw new IndexOutOfBoundsException("Disconnected anchor");
			
		}
		
		private Molecule cxnmolecule=null;
		
		/**
		 * Do not change that molecule
		 * @return molecule containing atoms from the build-level fragment only
		 */
		public Molecule getFragMol(){
			// Atom j of the new molecule is getAtoms()[j], matching getAtomsInv. Anchors are
			// created with atomic number 1, other atoms keep the molecule's. A molecule bond is
			// copied only when both ends belong to this build and they are not both anchors, so
			// every anchor is bonded only to non-anchors. Built once and cached.
			if(cxnmolecule==null){
				
				debugPrintout debug = CleanArgs.getDebug();
				if(debug!=null)debug.printBC("Constructing fragment molecule");
				
				cxnmolecule = new Molecule();
				
				int atoms[] = getAtoms();
				final myMolecule parent = getMol();
				final int atomsInv[] = getAtomsInv();
				BitSet anchorsSet = U.createSets(getAnchAtoms(),parent.a);
				for(int j=0;j<atoms.length;j++){			
					int atom = atoms[j];					
					MolAtom ma = new MolAtom(anchorsSet.get(atom)?1:parent.anum[atom]);
					cxnmolecule.add(ma);
				}
				for(int j=0;j<parent.bat[0].length;j++){
					int b1 = parent.bat[0][j], b2 = parent.bat[1][j];
					int b1i = atomsInv[b1], b2i = atomsInv[b2];
					// An inverse entry of -1 marks an atom outside this build.
					if(b1i==-1 || b2i==-1) continue;
					
					if(anchorsSet.get(b1)&&anchorsSet.get(b2)) continue;
					
					MolAtom ma1 = cxnmolecule.getAtom(b1i);
					MolAtom ma2 = cxnmolecule.getAtom(b2i);
					// Bond codes are translated by this table: 3 to 4, 4 to 2, 6 to 3, anything
					// else to 1.
					int bo = 1;
					switch(parent.getBondOrder(j)){
					case 3:bo=4;break;
					case 4:bo=2;break;
					case 6:bo=3;break;
					}				
					
					MolBond mb = new MolBond(ma1, ma2, bo);
					cxnmolecule.add(mb);
				}
				
			}
			return cxnmolecule;
		}
		
		private Build parent = null;
		public Build getParent(){return parent;}
		public void unlinkParent(){parent=null;}
		/**
		 * Throws if a parent is already set; setParentForced overwrites and unlinkParent clears.
		 */
		public void setParent(Build parent){
			if(this.parent!=null){
				System.err.println("WARNING! Parent should set only once!");
				throw new UnsupportedOperationException();
			}
			this.parent = parent;
		}
		public void setParentForced(Build parent){
			this.parent = parent;
		}
		
	}
	
	/**
	 * Leaf holding the given arrays as they are; its inverse table is built lazily from them, and
	 * setEmptyStereo replaces the stereo list with a new StereoCriteriaList(1).
	 */
	public static class SimpleBuild extends Build{
	
		private int[] atoms;
		private int[] anch;
		private int[] nanch;
		private int atomsInv[] = null;
		private int atomct;
		private myMolecule mol;
		/**
		 * Command attached by the caller; this class only stores and returns it.
		 */
		BuildCommand otherCommand = null;
		public BuildCommand getOtherCommand() {
			return otherCommand;
		}
		public void setOtherCommand(BuildCommand otherCommand) {
			this.otherCommand = otherCommand;
		}
		public SimpleBuild(int[] atoms, int[] anch, int[] nanch,myMolecule mol, StereoCriteriaList wholeStereo) {
			this.atoms=atoms;
			this.anch=anch;
			this.nanch=nanch;
			this.mol=mol;
			this.atomct=atoms.length;
			this.wholeStereo=wholeStereo;
		}
		public int[] getAtoms() {
			return atoms;
		}
		public int[] getAnchAtoms() {
			return anch;
		}
		public int[] getNonAnchAtoms() {
			return nanch;
		}
		
		public int[] getAtomsInv(){
			if(atomsInv==null) atomsInv = U.genInverse(getAtoms(),getMol().a);
			return atomsInv;
		}
		
		public int getAtomCount() {
			return atomct;
		}
		public myMolecule getMol() {
			return mol;
		}
		public void printout(debugPrintout d,myMolecule m) {
			d.printB("Simple build");
			d.println("getAtoms(): "+U.sel(getAtoms()));
			d.println("getAnchAtoms(): "+U.sel(getAnchAtoms()));
			d.println("getNonAnchAtoms(): "+U.sel(getNonAnchAtoms()));
			if(m!=null)
				m.placeApplets("Fragment atoms",
						new String[]{U.sel(getAtoms()),U.sel(getNonAnchAtoms()),U.sel(getAnchAtoms())},
						new String[]{"Total atoms","Non-anchors","Anchors"});
		}
		
		
		public void setEmptyStereo(){
			wholeStereo = new StereoCriteriaList(1);
		}
		
		private StereoCriteriaList wholeStereo = null;
		public StereoCriteriaList getWholeStereo() {
			return wholeStereo;
		}
	}
	
	/**
	 * Stands in the tree for a fragment that matched another: it keeps the original's atom lists
	 * but refers to a base build, and atomperm maps positions in the original's fragment molecule
	 * to positions in the base's, as verifyAutoeqTopology checks.
	 */
	public static class ProxyBuild extends Build{
		
		private int[] atoms;
		private int[] anch;
		private int[] nanch;
		private int atomsInv[] = null;		
		private int atomperm[] = null;
		private int atomct;
		private myMolecule mol;
		private Build base=null;
		private Build orig = null;
		
		public Build getBase() {
			return base;
		}
		
		public int[] getAtomperm() {
			return atomperm;
		}
		
		public Build getOrig() {
			return orig;
		}

		public ProxyBuild(Build base,Build orig, int atomperm[],int[] atoms, int[] anch, int[] nanch) {
			this.atoms=atoms;
			this.anch=anch;
			this.nanch=nanch;
			this.mol=base.getMol();
			this.atomct=atoms.length;
			this.atomperm=atomperm;			
			
			this.base=base;
			// The parent is copied from base at construction time; the field is still null here,
			// so setParent cannot throw.
			setParent(base.getParent());
			this.orig=orig;
		}
		public int[] getAtoms() {
			return atoms;
		}
		public int[] getAnchAtoms() {
			return anch;
		}
		public int[] getNonAnchAtoms() {
			return nanch;
		}
		
		public int[] getAtomsInv(){
			if(atomsInv==null) atomsInv = U.genInverse(getAtoms(),getMol().a);
			return atomsInv;
		}
		
		public int getAtomCount() {
			return atomct;
		}
		public myMolecule getMol() {
			return mol;
		}
		/**
		 * Prints its own lists and mapping, then the base build nested one level deeper.
		 */
		public void printout(debugPrintout d,myMolecule m) {
			d.printB("Proxy build");
			d.println("getAtoms(): "+U.sel(getAtoms()));
			d.println("getAnchAtoms(): "+U.sel(getAnchAtoms()));
			d.println("getNonAnchAtoms(): "+U.sel(getNonAnchAtoms()));
			d.println("atomperm: "+U.sel(atomperm));
			if(m!=null)
				m.placeApplets("Fragment atoms",
						new String[]{U.sel(getAtoms()),U.sel(getNonAnchAtoms()),U.sel(getAnchAtoms())},
						new String[]{"Total atoms","Non-anchors","Anchors"});
			d.incLevel("Base build");
			getBase().printout(d, m);
			d.decLevel();
		}
		
		public StereoCriteriaList getWholeStereo(){ // taken from base
			return base.getWholeStereo();
		}
	}
	
	
	/**
	 * Inner node joining two builds. Atom, anchor, non-anchor and fuse lists are derived from
	 * frag1 and frag2 on first use and cached; setFrag1 and setFrag2 swap a child without clearing
	 * these caches, so a replacement child has to carry the same lists, as a ProxyBuild of the
	 * same atoms does.
	 */
	public static class BuildFuse extends Build{

		Build frag1,frag2;
		int atoms[]=null;
		int anchors[]=null;
		int fuseatoms[]=null;
		int anchors1[]=null;
		int anchors2[]=null;
		int nonAnchors[]=null;
		int fuseInvolvedAtoms[]=null;

		/**
		 * Union of the remaining anchors and the fuse atoms, computed once.
		 */
		public int[] getFuseInvolvedAtoms() {
			if(fuseInvolvedAtoms==null){
				fuseInvolvedAtoms=U.or(getAnchAtoms(), getFuseAtoms());
			}
			return fuseInvolvedAtoms;
		}

		private myMolecule wholemol=null;
		private int atomsInv[] = null; // inverse of atoms
		public myMolecule getMol(){return wholemol;}

		public int[] getAtomsInv() {
			if(atomsInv==null) atomsInv = U.genInverse(getAtoms(),getMol().a);
			return atomsInv;
		}
		BuildFuse redirect = null;
		/**
		 * resolvedOA==overlapping anchor resolved 
		 * thus not anchor in compound level, only listed here...
		 * so members ALWAYS have different bases
		 */
		int resolvedOA[] = null;

		/**
		 * @return anchors of both fragments which have different
		 * anchor bases in the two fragments and are not resolved yet
		 */
		int[] getOverlappingAnchors() {
			return calcOverlappingAnchors(getFrag1(),getFrag2(), resolvedOA);
		}
		/**
		 * Pairs {anchor, atom} found by the constructor that getAnchorBase ignores; null when
		 * there are none.
		 */
		int[][] ghostBonds= null;

		/**
		 * Collects bonds from an anchor of one build that is absent from the other build to a
		 * non-anchor owned only by the other build. Such an atom stays an anchor of the fuse but
		 * touches non-anchors from both children; recording the bond lets getAnchorBase keep only
		 * the base from its own build. For f2's anchors only the first such bond per anchor is
		 * recorded. Returns null when there is none.
		 */
		public static int[][] calcGhsotBonds(Build f1,Build f2){

			IntSet anchs1 = new IntSet(f1.getAnchAtoms());
			IntSet anchs2 = new IntSet(f2.getAnchAtoms());
			Vector ghostBondVector = null;
			IntSet nanchs1 = new IntSet(f1.getNonAnchAtoms());
			IntSet nanchs2 = new IntSet(f2.getNonAnchAtoms());
			myMolecule mol = f1.getMol(); // same as f2.getMol()

			for(int i=0;i<anchs1.getWeight();i++){
				int a1 = anchs1.get(i);
				if(anchs2.contains(a1)) continue; // this is a valid anchor atom

				if(nanchs2.contains(a1)) continue; // this is inside frag2

				for(int j=0;j<mol.ctab[a1].length;j++){
					int a3 = mol.ctab[a1][j]; 
					if(nanchs2.contains(a3) && (!nanchs1.contains(a3))){
						if(ghostBondVector==null) 
							ghostBondVector = new Vector();
						ghostBondVector.add(new int[]{a1,a3});
					}
				}				
			}

			// same for the anchors of f2

			for(int i=0;i<anchs2.getWeight();i++){
				int a2 = anchs2.get(i);
				if(anchs1.contains(a2)) continue; // this is a valid anchor atom

				if(nanchs1.contains(a2)) continue; // this is inside frag1

				for(int j=0;j<mol.ctab[a2].length;j++){
					int a3 = mol.ctab[a2][j]; 
					if(nanchs1.contains(a3) && (!nanchs2.contains(a3))){
						if(ghostBondVector==null) 
							ghostBondVector = new Vector();
						ghostBondVector.add(new int[]{a2,a3});
						break;
					}
				}				
			}

			if(ghostBondVector==null) return null;

			int[][] z = new int[ghostBondVector.size()][];
			for(int i=0;i<z.length;i++)z[i]=(int[]) ghostBondVector.get(i);
			return z;
		}

		/**
		 * Unordered match, so {a,b} and {b,a} both hit; a null list means no ghost bonds.
		 */
		public static boolean isGhostBond(int a,int b,int [][]gbList){
			if(gbList==null) return false;

			for(int i=0;i<gbList.length;i++){
				if(gbList[i][0]==a && gbList[i][1]==b) return true;
				if(gbList[i][0]==b && gbList[i][1]==a) return true;
			}

			return false;			
		}

		public boolean isGhostBond(int a,int b){
			return isGhostBond(a,b,getGhostBonds());
		}

		/**
		 * Anchors shared by both builds whose base differs between them, skipping those already in
		 * resolvedOA. It calls each build's getAnchorBase, so it throws where either build has no
		 * base or several for such an anchor.
		 */
		public static int [] calcOverlappingAnchors(Build f1,Build f2, int []resolvedOA){

			IntSet anchs1 = new IntSet(f1.getAnchAtoms());
			IntSet anchs2 = new IntSet(f2.getAnchAtoms());
			BitSet bs = new BitSet();

			for(int i=0;i<anchs1.getWeight();i++){
				int anatom = anchs1.get(i);
				if(resolvedOA!=null)
					if(U.contains(resolvedOA,anatom)) continue; // if already resolved
				if(anchs2.contains(anatom)){
					if(f1.getAnchorBase(anatom)!=f2.getAnchorBase(anatom)){
						bs.set(anatom);
					}
				}
			}
			return U.collectSets(bs);					
		}

		/**
		 * Detects shared anchors with different bases in the two fragments
		 * and resolves them by fusing helper fragments onto both fragments
		 */
		void checkOverlappingAnchors(Build f1,Build f2){		

			// Handles one conflicting shared anchor per pass and restarts on the new children
			// until a pass changes nothing; a base here is the last neighbour found among each
			// build's non-anchors. On a conflict each side gets a helper fragment of the anchor
			// plus its non-anchor neighbours in that build, the helper takes in those of the
			// build's anchors that are helper anchors with a different base, and frag1 and frag2
			// become fuses of each build with its helper. Only the anchors1 and anchors2 caches
			// are cleared.
			boolean modify=true;

			while(modify){

				modify = false;

				IntSet anchs1 = new IntSet(f1.getAnchAtoms());
				IntSet anchs2 = new IntSet(f2.getAnchAtoms());
				IntSet nanchs1 = new IntSet(f1.getNonAnchAtoms());
				IntSet nanchs2 = new IntSet(f2.getNonAnchAtoms());


				debugPrintout debug = CleanArgs.getDebug();

				for(int i=0;i<anchs1.getWeight();i++){

					int anatom = anchs1.get(i);
					if(!anchs2.contains(anatom)) continue;

					// After a change the rest of the pass is skipped, so the sets are rebuilt from
					// the new children.
					if(modify)break;

					int bases1=-1,bases2=-1;

					for(int j=0;j<wholemol.ctab[anatom].length;j++){
						if(nanchs1.contains(wholemol.ctab[anatom][j])) bases1 = wholemol.ctab[anatom][j]; 
						if(nanchs2.contains(wholemol.ctab[anatom][j])) bases2 = wholemol.ctab[anatom][j]; 
					}

					if(bases1!=bases2){

						System.err.println("Overlapping anchors!"+anatom);
						if(debug!=null)debug.printBC("Overlapping anchors: "+anatom);

						BitSet b1 = new BitSet();
						BitSet b2 = new BitSet();
						b1.set(anatom);
						b2.set(anatom);

						IntSet anchs11 = new IntSet(f1.getNonAnchAtoms());
						IntSet anchs22 = new IntSet(f2.getNonAnchAtoms());

						for(int j=0;j<wholemol.ctab[anatom].length;j++){

							if(anchs11.contains(wholemol.ctab[anatom][j])) b1.set(wholemol.ctab[anatom][j]);
							if(anchs22.contains(wholemol.ctab[anatom][j])) b2.set(wholemol.ctab[anatom][j]);
						}
						if(debug!=null){
							debug.println("Bases1: ");
							debug.printVector(U.collectSets(b1));
							debug.println("Bases2: ");
							debug.printVector(U.collectSets(b2));
						}

						// the input build's atoms are:
						int basefrag1sets[] = U.collectSets(b1);
						int basefrag2sets[] = U.collectSets(b2);
						BuildFrag hf1 = new BuildFrag(new IntSet(wholemol.a,basefrag1sets),wholemol,getWholeStereo());
						BuildFrag hf2 = new BuildFrag(new IntSet(wholemol.a,basefrag2sets),wholemol,getWholeStereo());

						boolean hmodify = true;
						while(hmodify){

							hmodify=false;

							for(int i2=0;i2<anchs1.getWeight();i2++){
								int anch = anchs1.get(i2);
								if(hf1.getAnchSet().contains(anch)){
									if(hf1.getAnchorBase(anch)!=f1.getAnchorBase(anch)){
										hf1.addAtom(anchs1.get(i2));
										hmodify=true;
										if(debug!=null)debug.println("Add to hf1: "+anchs1.get(i2));
									}
								}
							}
						}

						hmodify = true;
						while(hmodify){

							hmodify=false;
							for(int i2=0;i2<anchs2.getWeight();i2++){
								int anch = anchs2.get(i2);
								if(hf2.getAnchSet().contains(anch)){
									if(hf2.getAnchorBase(anch)!=f2.getAnchorBase(anch)){
										hf2.addAtom(anchs2.get(i2));
										hmodify=true;
										if(debug!=null)debug.println("Add to hf2: "+anchs2.get(i2));
									}
								}
							}

						}

						if(debug!=null){
							debug.incLevel("Frag1");
							f1.printout(debug,wholemol);
							debug.decLevel();
							debug.incLevel("HF1");
							hf1.printout(debug,wholemol);
							debug.decLevel();
							debug.incLevel("Frag2");
							f2.printout(debug,wholemol);
							debug.decLevel();
							debug.incLevel("HF2");
							hf2.printout(debug,wholemol);
							debug.decLevel();
						}

						System.err.print("    HF1.anchors = ");
						for(int j=0;j<hf1.getAnchAtoms().length;j++)System.err.print(hf1.getAnchAtoms()[j]+" ");
						System.err.println();
						System.err.print("    HF1.nanchs   = ");
						for(int j=0;j<hf1.getNonAnchAtoms().length;j++)System.err.print(hf1.getNonAnchAtoms()[j]+" ");
						System.err.println();
						System.err.print("    frag1.anchors = ");
						for(int j=0;j<f1.getAnchAtoms().length;j++)System.err.print(f1.getAnchAtoms()[j]+" ");
						System.err.println();


						System.err.println("Create fuse1");

						Build git = new BuildFuse(f1,hf1);

						System.err.println("Returned.");
						System.err.println("Create fuse2");

						Build gat = new BuildFuse(f2,hf2);

						System.err.println("Returned.");

						f1=git;frag1=git;frag1.setParentForced(this);
						f2=gat;frag2=gat;frag2.setParentForced(this);
						modify = true;
						anchors1=null;anchors2=null;
					}
				}
			}
		}

		public BuildFuse getRedirect(){return redirect;}
		/**
		 * Stores q first, then throws if any entry has the same base in both fragments; every
		 * resolved anchor must have differing bases.
		 */
		public void setResolvedOA(int []q){
			this.resolvedOA = q;
			for(int i=0;i<q.length;i++){
				int qi = q[i];
				if(frag1.getAnchorBase(qi)==frag2.getAnchorBase(qi)){
					System.err.println("ERROR! Inconsistency in setResolvedOA()");
					throw new IndexOutOfBoundsException();
				}
			}			
		}
		public int[] getResolvedOA(){return resolvedOA;}
		public boolean isAResolvedOA(int atom){
			if(resolvedOA==null) return false;
			return U.contains(resolvedOA,atom);
		}
		public void setGhostBonds(int[][] ghostBonds) {this.ghostBonds = ghostBonds;}
		public int[][] getGhostBonds() {
			return ghostBonds;
		}	

		/**
		 * 
		 * @param input_f1
		 * @param input_f2
		 * @param resolvedOA this kind of anchors will be resolved the following way:
		 * they will be discarded as anchors in all atom listings.
		 * They will be added to NONanchors to both listings.
		 */
		public BuildFuse(Build input_f1, Build input_f2, int []resolvedOA){			
			// resolving overlaps
			wholemol = input_f1.getMol();
			// Resolved anchors change getAnchAtoms and getNonAnchAtoms, so they are stored before
			// any list is computed.
			this.resolvedOA = resolvedOA;			
			
			debugPrintout debug = CleanArgs.getDebug();
			if(debug!=null){
				debug.printBC("FragFrag fuse init");
				wholemol.placeApplets("descriptors ",
						new String[]{
						U.sel(input_f1.getNonAnchAtoms()),
						U.sel(input_f1.getAnchAtoms()),
						U.sel(input_f1.getAtoms()),
						U.sel(input_f2.getNonAnchAtoms()),
						U.sel(input_f2.getAnchAtoms()),
						U.sel(input_f2.getAtoms())	
					},new String[]{
							"Frag1 non anchors","Frag1 anchors","Frag1 atoms",
							"Frag2 non anchors","Frag2 anchors","Frag2 atoms"
					});				
			}

			// Both children must describe the same molecule object.
			if(input_f1.getMol()!=input_f2.getMol()){
				System.err.println("Inconsystency error: frag1.getMol() != frag2.getMol()");
				throw new UnsupportedOperationException();
			}
			int[] overlp_ancs= null;
			// Overlaps are searched only when none were passed in; a constructor given resolvedOA
			// relies on it and links the children directly.
			if(resolvedOA==null || resolvedOA.length==0){
				if(debug!=null)debug.println("Check overlapping anchors");
				overlp_ancs = calcOverlappingAnchors(input_f1,input_f2,null);
			}

			if(overlp_ancs==null || overlp_ancs.length==0){

				
				if(debug!=null)debug.println("No overlapping anchors or they are resolved");
				this.frag1 = input_f1;frag1.setParentForced(this);
				this.frag2 = input_f2;frag2.setParentForced(this);
			}else{
				
				if(debug!=null){
					wholemol.placeApplet("Overlapping anchors", U.sel(overlp_ancs));
					debug.printVector(overlp_ancs);
				}				
				
				if(debug!=null)debug.incLevel("Construct OA fuse");
				// Overlap case: an inner fuse takes the overlapping anchors as resolved, that is
				// as its own non-anchors, and each such atom is then fused on as a one-atom
				// fragment. This fuse adopts the children of the last fuse of that chain. Example
				// with one overlapping anchor x: frag1 is the fuse of both inputs with x resolved,
				// frag2 the fragment of x.
				BuildFuse new_fuse = new BuildFuse(input_f1, input_f2, overlp_ancs);
				if(debug!=null)debug.decLevel();				

				// there cant be abnormal atoms in overlapping anchors anymore, all resolved
				
				if(debug!=null)debug.println("Iterative add single atoms");
				for(int i=0;i<overlp_ancs.length;i++){
					if(debug!=null){
						debug.incLevel("Add atom "+overlp_ancs[i]);
						debug.println("Construct atom fragment");
					}
					
					// This constructor closes the single atom over its neighbours as anchors
					// through addAndCheckAnchors.
					BuildFrag atom_fr = new BuildFrag(
							new IntSet(new int[]{overlp_ancs[i]}),
							this.getMol(),new_fuse.frag1.getWholeStereo()); // making one-atom fragment here

					if(debug!=null)debug.println("Construct fuse");
					
					
					new_fuse = new BuildFuse(new_fuse, atom_fr); // and immediately fuse
					if(debug!=null)debug.decLevel();				
				}

				// The last chain fuse is dropped; its children already name it as parent, so they
				// are re-parented by force, since setParent would throw.
				this.frag1 = new_fuse.getFrag1();frag1.setParentForced(this);
				this.frag2 = new_fuse.getFrag2();frag2.setParentForced(this);
			}

			// ghost bond check

			
			int ghostBonds[][] = calcGhsotBonds(getFrag1(),getFrag2());
			if(ghostBonds!=null && ghostBonds.length>0){
				setGhostBonds(ghostBonds);
				
				if(debug!=null){
					String s1[] = new String[ghostBonds.length];
					for(int i=0;i<ghostBonds.length;i++)s1[i]=U.sel(ghostBonds[i]);
						wholemol.placeApplets("Ghost bonds", s1);
				}				
			}

			
			int ai[] = getAnchAtoms();
			int nai[] = getNonAnchAtoms();
			
			// Every remaining anchor needs exactly one base among the fuse's non-anchors;
			// getAnchorBase throws on none or several, and a base outside the non-anchors also
			// throws.
			for(int i=0;i<ai.length;i++){
				if(!U.contains(nai, getAnchorBase(ai[i]))){
					System.err.println("Consistency error in BuildFuse: anchor base not a member");
					throw new IndexOutOfBoundsException();
				}
			}

			if(debug!=null){
				String applet[] = {
						U.sel(getAtoms()),
						U.sel(getAnchAtoms()),
						U.sel(getNonAnchAtoms()),
						U.sel(getFuseAtoms()),
						U.sel(getFrag1().getAtoms()),
						U.sel(getFrag2().getAtoms())
				};
				String appletL[] = {
						"Atoms",
						"Anchors",
						"Non Anchors",
						"Fuse Atoms",
						"Frag1atoms",
						"Frag2Atoms"
				};
				wholemol.placeApplets("Fuse tables",applet,appletL);	
			}
		}

		public BuildFuse(Build f1, Build f2) {
			this(f1,f2,null);
		}

		public void setFrag1(Build frag1) {
			this.frag1 = frag1;
		}

		public void setFrag2(Build frag2) {
			this.frag2 = frag2;
		}

		public Build getFrag1() {
			return frag1;
		}

		public Build getFrag2() {
			return frag2;
		}

		/**
		 * frag1's atoms followed by frag2's atoms not yet present; this order defines fragment
		 * positions and the inverse table.
		 */
		public int[] getAtoms() {
			if(atoms==null){
				atoms = frag1.getAtoms();
				int a2[] = frag2.getAtoms();
				atoms=U.appendUnique(atoms,a2);
			}
			return atoms;
		}

		public int getAtomCount() {
			if(atoms==null)atoms=getAtoms();
			return atoms.length;
		}



		/**
		 * Prints the fuse's lists, then both children's printouts nested inside an HTML list.
		 */
		public void printout(debugPrintout d, myMolecule m) {
			d.printB("FUSE build");
			d.println("getAtoms(): "+U.sel(getAtoms()));
			d.println("getFuseAtoms(): "+U.sel(getFuseAtoms()));

			d.println("getAnchAtoms(): "+U.sel(getAnchAtoms()));
			d.println("getNonAnchAtoms(): "+U.sel(getNonAnchAtoms()));
			d.println("getAnc1(): "+U.sel(getAnc1()));
			d.println("getAnc2(): "+U.sel(getAnc2()));

			if(resolvedOA!=null){
				d.println("Resolved OA: "+U.sel(resolvedOA));
			}

			if(ghostBonds!=null)
				d.println("Ghost bonds present.");

			if(m!=null){
				m.placeApplets("Atoms",new String[]{
						U.sel(getAtoms()),
						U.sel(getNonAnchAtoms()),
						U.sel(getFuseAtoms()),							
						U.sel(getAnchAtoms()),
						U.sel(getAnc1()),
						U.sel(getAnc2()),
				}, new String[]{
						"Total",
						"Non anchors",
						"Fuse",
						"Remaining anch",
						"Anch1",
						"Anch2",
				});

				if(ghostBonds!=null && ghostBonds.length>0){
					String s1[] = new String[ghostBonds.length];
					for(int i=0;i<ghostBonds.length;i++)s1[i]=U.sel(ghostBonds[i]);
					getMol().placeApplets("Ghost bonds",s1);
				}

			}


			d.print("<UL><LI>");
			frag1.printout(d,m);
			d.print("<LI>");
			frag2.printout(d,m);
			d.print("</UL>");
		}


		/**
		 * An anchor of either child stays an anchor of the fuse unless the other child owns it as
		 * a non-anchor or it is a resolved overlap; a shared anchor is kept once. Example: frag1
		 * anchors {3,7}, frag2 non-anchors {3,4} and anchors {7,9} give {7,9}.
		 */
		public int[] getAnchAtoms() {
			if(anchors==null){				
				IntVector iv = new IntVector();				
				int[] atoms1 = frag1.getNonAnchAtoms();
				int[] atoms2 = frag2.getNonAnchAtoms();
				int[] anc1 = frag1.getAnchAtoms();
				int[] anc2 = frag2.getAnchAtoms();
				for(int i=0;i<anc1.length;i++){
					if(U.contains(atoms2, anc1[i])) continue; // fuse anchor
					if(isAResolvedOA(anc1[i])) continue; // resolved anchor
					if(iv.contains(anc1[i])) continue; // added by the other fragment
					iv.add(anc1[i]);
				}

				for(int i=0;i<anc2.length;i++){
					if(U.contains(atoms1, anc2[i])) continue; // fuse anchor
					if(isAResolvedOA(anc2[i])) continue; // resolved anchor
					if(iv.contains(anc2[i])) continue; // already added, this is OVERLAPPING CASE
					iv.add(anc2[i]);
				}
				anchors = iv.toArray();

				if(CleanArgs.doVerbose()){
					CleanArgs.verbose("getAnchAtoms() constructing");
					CleanArgs.verbose("atoms1: "+U.sel(atoms1));
					CleanArgs.verbose("atoms2: "+U.sel(atoms2));
					CleanArgs.verbose("anc1: "+U.sel(anc1));
					CleanArgs.verbose("anc2: "+U.sel(anc2));
					CleanArgs.verbose("ResolvedOA: "+U.sel(resolvedOA));
				}

				// A resolved overlap can never remain among the anchors; finding one throws.
				for(int i=0;i<anchors.length;i++){
					if(isAResolvedOA(anchors[i])){
						System.err.println("ERROR! Inconsistency in getAnchAtoms()");
						throw new IndexOutOfBoundsException();
					}
				}
			}
			return anchors;
		}

		/**
		 * Kept in frag1's order; computed once.
		 */
		public int[] getFuseAtoms() { // fuse atom = non-anchor atoms shared by both fragments
			if(fuseatoms==null){
				IntVector iv = new IntVector();				
				int[] a1 = frag1.getNonAnchAtoms();
				int[] a2 = frag2.getNonAnchAtoms();
				for(int i=0;i<a1.length;i++){
					if(U.contains(a2, a1[i])){
						iv.add(a1[i]);
					}
				}
				fuseatoms=iv.toArray();
			}
			return fuseatoms;
		}

		/**
		 * Union of both children's non-anchors plus any resolved overlaps, so resolved anchors
		 * become owned atoms of the fuse.
		 */
		public int[] getNonAnchAtoms() {

			if(nonAnchors==null){
				// nonancs = unique join
				nonAnchors = U.appendUnique(frag1.getNonAnchAtoms(), frag2.getNonAnchAtoms());

				if(resolvedOA!=null){
					nonAnchors=U.appendUnique(nonAnchors,resolvedOA);
				}

			}
			return nonAnchors;
		}

		/**
		 * frag1's anchors that lie anywhere in frag2, as anchor or non-anchor; getAnc2 is the
		 * mirror for frag2's anchors. Both are cached.
		 */
		public int[] getAnc1() {
			if(anchors1==null){
				IntVector iv = new IntVector();				
				int[] a2 = frag2.getAtoms();
				int[] anc1 = frag1.getAnchAtoms();
				for(int i=0;i<anc1.length;i++){
					int a1 = anc1[i];
					if(U.contains(a2, a1)){
						iv.add(a1);
					}
				}
				anchors1=iv.toArray();
			}
			return anchors1;
		}

		public int[] getAnc2() {
			if(anchors2==null){
				IntVector iv = new IntVector();				
				int[] a2 = frag1.getAtoms();
				int[] anc1 = frag2.getAnchAtoms();
				for(int i=0;i<anc1.length;i++){
					int a1 = anc1[i];
					if(U.contains(a2, a1)){
						iv.add(a1);
					}
				}
				anchors2=iv.toArray();
			}
			return anchors2;
		}

		private StereoCriteriaList emptyStereo = null;
		/**
		 * A list set by setEmptyStereo takes precedence; otherwise frag1's list is used.
		 */
		public StereoCriteriaList getWholeStereo() {
			if(emptyStereo!=null)return emptyStereo;
			return frag1.getWholeStereo();
		}

		public void setEmptyStereo() {
			this.emptyStereo = new StereoCriteriaList(1);
		}

	}
	
	/**
	 * Leaf backed by three IntSets. The short constructor starts from non-anchors and derives the
	 * anchors; the long one takes all three sets as given and shares the caller's objects.
	 */
	public static class BuildFrag extends Build{
	
	IntSet atoms;
	IntSet anchors;
	IntSet nonanchors;
	BuildCommand otherCommand = null;
	
	private myMolecule wholemol=null;
	private int atomsInv[] = null; // inverse of atoms
	public myMolecule getMol(){return wholemol;}
	public int[] getAtomsInv() {
		if(atomsInv==null) atomsInv = U.genInverse(getAtoms(),getMol().a);
		return atomsInv;
	}
	
	/**
	 * Same closure as the ring pass of BuildSequence: neighbours of non-anchors outside the set
	 * become anchors, anchors with two or more non-anchor neighbours become non-anchors, repeated
	 * until a pass promotes nothing.
	 */
	void addAndCheckAnchors(){
		
		int[][] ctab = wholemol.ctab;
		
		boolean modify=true;
			
		while(modify){				
			modify=false;					
			for(int j=0;j<nonanchors.getWeight();j++){						
				int nat = nonanchors.get(j);	
				
				for(int k=0;k<ctab[nat].length;k++){
					int atom = ctab[nat][k];
					if(!atoms.contains(atom)){
						anchors.add(atom);
						atoms.add(atom);
					}
				}
			}

			// anchors with more than one non-anchor neighbor become non-anchors
			
			for(int j=0;j<anchors.getWeight();j++){						
				int ancat = anchors.get(j);	
				int nosn = 0;
				
				for(int k=0;k<ctab[ancat].length;k++){
					int atom = ctab[ancat][k];
					if(nonanchors.contains(atom)){						
						nosn++;
					}
				}
				
				if(nosn==0)System.err.println("Warning! Disconnected anchor!");
				if(nosn>1){
					anchors.clear(ancat);
					nonanchors.add(ancat);
					modify=true;
				}
				
			}
					
		}
	}
	
	
	/**
	 * nanch itself becomes the non-anchor set, so the caller's IntSet is changed by the closure.
	 */
	public BuildFrag(IntSet nanch,myMolecule m,StereoCriteriaList wholestereo) {
		atoms = new IntSet(m.a,nanch.get());
		anchors = new IntSet(m.a);
		nonanchors = nanch;
		this.wholemol=m;
		this.wholestereo=wholestereo;
		addAndCheckAnchors();		
	}
	/**
	 * Promotes j, whether an anchor or a new atom, to non-anchor and reruns the closure, which can
	 * pull in further atoms.
	 */
	public void addAtom(int j){
		atoms.add(j);
		nonanchors.add(j);
		anchors.clear(j);
		addAndCheckAnchors();		
	}
	
	public BuildFrag(IntSet atoms, IntSet anch, IntSet nanch,myMolecule m,StereoCriteriaList wholestereo) {
		this.atoms=atoms;
		this.anchors=anch;
		this.nonanchors=nanch;
		this.wholemol=m;
		this.wholestereo=wholestereo;
	}
	public int[] getAtoms() {
		return atoms.get();
	}
	public int[] getAnchAtoms() {
		return anchors.get();
	}
	public IntSet getAnchSet() {
		return anchors;
	}	
	public int[] getNonAnchAtoms() {
		return nonanchors.get();
	}

	public int getAtomCount() {
		return atoms.getWeight();
	}
	public void printout(debugPrintout d, myMolecule m) {
		d.printB("Fragment build");
		d.println("getAtoms(): "+U.sel(getAtoms()));
		d.println("getAnchAtoms(): "+U.sel(getAnchAtoms()));
		d.println("getNonAnchAtoms(): "+U.sel(getNonAnchAtoms()));
		if(m!=null)m.placeApplets("Fragment atoms",
				new String[]{U.sel(getAtoms()),U.sel(getNonAnchAtoms()),U.sel(getAnchAtoms())},
				new String[]{"Total atoms","Non-anchors","Anchors"});
	}
		
	public BuildCommand getOtherCommand() {
		return otherCommand;
	}
	public void setOtherCommand(BuildCommand otherCommand) {
		this.otherCommand = otherCommand;
	}

	private StereoCriteriaList wholestereo = null;
	public StereoCriteriaList getWholeStereo() {
		return wholestereo;
	}
}
	
	
}
