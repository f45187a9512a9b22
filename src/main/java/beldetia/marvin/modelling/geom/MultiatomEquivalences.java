package beldetia.marvin.modelling.geom;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.IntSetArray;
import beldetia.marvin.modelling.util.NodeGroups;
import beldetia.marvin.modelling.util.U;
import beldetia.util.IntVector;

import java.util.Vector;

/**
   Class for identifying the possible different sets of fusing atoms
   in a molecule, based on canonical (Morgan label) equivalence.

   <P>
   For the given lists of fusing atoms the method checks whether these atoms
   form closed equivalence groups. If not, the original set is expanded step
   by step and every equivalent choice is collected as a selected set.
*/
public class MultiatomEquivalences {
	myMolecule m;
	/** Lists of the fusing atoms */
	int [][] atomlists;
	/** Optional descriptions of the atom lists */
	String [] descriptions = null;
	/** List of option lists. Options are (small) lists yielding eq. cl. sets */
	Vector selectedList = new Vector();
	/** Whether there is single option for fusing. */
	boolean closed = false;

	public void placeApplet(String title) {
		// Each atom list gets one "Original" entry, then one entry per list for every selected
		// option, so the array holds (1 + options) times the list count entries. With 2 lists and
		// 3 options that is 8 entries.
		String[] sels = new String[(1+selectedList.size()) * atomlists.length];
		String[] labels = new String[sels.length];
		int k=0;
		for(int j=0; j<atomlists.length; j++) {
			sels[k] = U.sel(atomlists[j]);
			labels[k] = "Original";
			if(atomlists.length > 1) labels[k] += "["+j+"]";
			if(descriptions != null) labels[k] += ": "+ descriptions[j];
			k++;
		}
		for(int i=0; i<selectedList.size(); i++) {
			// Each selected entry is an int[][] with one row per atom list, in the same order as
			// atomlists, so list[j] pairs with descriptions[j].
			int[][] list = (int[][])selectedList.get(i);
			for(int j=0; j<atomlists.length; j++) {  
				sels[k] = U.sel(list[j]);
				labels[k] = "Selected["+i+"]"; //need derive label from list
				if(atomlists.length > 1) labels[k] += "["+j+"]";
				if(descriptions != null) labels[k] += ": "+ descriptions[j];
				k++;
			}
		}
		m.placeApplets(title, sels, labels);
	}

	public MultiatomEquivalences
		(myMolecule molecule, int [][] atomlists, String[] descriptions)
	{
		debugPrintout printout = CleanArgs.getDebug();
		if(printout!=null) {
			printout.incLevel("new MultiAtomEquivalences()");
		}
		if(CleanArgs.doVerbose()) CleanArgs.verbose
				   ("MultiAtomEquivalences constructor");

		this.m = molecule;
		this.atomlists = atomlists;
		this.descriptions = descriptions;
		
		if(printout!=null) {
			molecule.placeApplets("Given atomlists", U.sel(atomlists));
		}
		// init fills selectedList and closed; placeApplet is only meaningful after this has run.
		init(molecule, atomlists, descriptions, printout);
		if(printout!=null) {
			printout.decLevel();
		}
	}
	void calcEquivalences() {
	}
	
	void init(myMolecule molecule, int[][] lists, String[] desc, 
		debugPrintout printout) {
		/**
		 *	0. Create node groups
		 *	1. Check if there is one closed set
		 *	2. Check if closed sequence of groups with minimum number
		 */
		/** Equivalences over the all molecule */
		NodeGroups nodeGroups = new NodeGroups(
							Equivalences.getMorganLabels(molecule));

		if(printout!=null) nodeGroups.placeApplet(molecule, "Initial eqGroups");

		/** 1. check closed trivial solution */
		if(nodeGroups.closedToLists(lists)) {
			if(CleanArgs.doVerbose()) CleanArgs.verbose(
					"CLOSED","Only one set of fusing atoms found");
			closed = true;
			selectedList.add(lists);
			return;
		}		
		if(CleanArgs.doVerbose()) CleanArgs.verbose
					("Not closed", "Start equivalence set identification");
	
		/** 2. Initialize for the cycle: original set and selected sets */
		if(CleanArgs.doVerbose()) CleanArgs.verbose
									("INITIALIZATION");


		/** continue 1: expand groups to lists if group in both lists 
		 *	a) check if there are groups which are closed to a list
		 *	b) if yes: this set is initial expanded set
		 *	c) if no: choose a small group
		 */
		if(CleanArgs.doVerbose()) CleanArgs.verbose("Check for closed groups");

		int [] listlengths = U.getLengths(lists);
		// Sets are sized by molecule.a+1 entries.
		int atomscount = molecule.a+1;
		/** Original set: contains all permanently selected atoms */
		IntSetArray origSet 
				= new IntSetArray(listlengths, atomscount);
		if(CleanArgs.doVerbose()) CleanArgs.verbose
				("originalSets inited empty", origSet.toHTMLString());

		/** news: contains a list already selected elements 
		 *	 plus new selected elements
		 */
		Vector news = new Vector();
		
		if(CleanArgs.doVerbose()) CleanArgs.verbose
						("Check for closed eqgroups");
		IntSetArray newOrigSet
					= new IntSetArray(listlengths, atomscount);
		if(CleanArgs.doVerbose()) CleanArgs.verbose
				("news inited empty", newOrigSet.toHTMLString());

		// A group closed to a list is taken whole into both the permanent set and the single
		// starting selection, since choosing it involves no alternative.
		for(int i=0; i<nodeGroups.getGroupCount(); i++) {
			for(int j=0; j<lists.length; j++) {
				if(nodeGroups.closedToList(i, lists[j])) {
					if(CleanArgs.doVerbose()) CleanArgs.verbose(
						"Group "+i+" is closed to list "+j
						+ " (" + desc[j] + ")",
						"Atoms: "+U.sel(nodeGroups.getGroup(i)));
					origSet.add(j, nodeGroups.getGroup(i));
					newOrigSet.add(j, nodeGroups.getGroup(i));
					if(CleanArgs.doVerbose()) CleanArgs.verbose
						 ("Original set expanded", origSet.toHTMLString());
					if(CleanArgs.doVerbose()) CleanArgs.verbose
						 ("news expanded", origSet.toHTMLString());
				}
			}
		}

		// Closed groups found means one starting selection; otherwise the code branches to one
		// selection per member of the smallest group.
		if(origSet.getSize()!=0) {
			if(CleanArgs.doVerbose()) CleanArgs.verbose
					("Add found closed",
					 "Closed group(s) found at the initialization"
						+"<BR>"+"step, which makes the initial original set.");
			news.add(newOrigSet);
		}
		else {
			int originSelLevel = -1;
			int originSelAtom = -1;
			int originSelGroup=-1;
			int originSelListSize = -1;

			// Picks the atom whose whole-molecule equivalence group is smallest, so the first
			// branching creates as few alternatives as possible. Ties keep the first atom found
			// because the comparison is strict.
			for(int i=0; i<lists.length; i++) {
				for(int j=0; j<lists[i].length; j++) {
					int eq = nodeGroups.getGroupForAtom(lists[i][j]);
					int size = nodeGroups.getGroup(eq).length;
					if(originSelListSize<0 || originSelListSize>size) {
						originSelAtom = lists[i][j];
						originSelListSize = size;
						originSelGroup = eq;
						originSelLevel = i;
					}
				}
			}
			if(CleanArgs.doVerbose()) CleanArgs.verbose
					("Initialization", 
					"No closed initial group found. Make initial original set"
					+"<BR>"+"from original atom: "+originSelAtom+" in list "
						+ originSelLevel 
						+ "("+desc[originSelLevel]+")"
						+ " with selected group [" 
						+ originSelGroup+"]: "
						+ U.sel(nodeGroups.getGroup(originSelGroup)) );
			origSet.add(originSelLevel, originSelAtom);
			if(CleanArgs.doVerbose()) CleanArgs.verbose
					("OriginalSets expanded", origSet.toHTMLString());
			int [] eggroup = nodeGroups.getGroup(originSelGroup);
			// Each equivalent atom of the chosen group seeds its own alternative selection in the
			// same list. A group of 3 gives 3 starting options.
			for(int i=0; i<eggroup.length; i++) {
				IntSetArray a = new IntSetArray(listlengths, atomscount);
				a.add(originSelLevel, eggroup[i]);
				news.add(a);
			}
		}

		// The loop ends when the permanent set holds as many atoms as all lists together; each
		// pass must add at least one atom or it would never end.
		int totalCount = U.countLengths(lists);
		
		/**************************************************
		  INDUCTION
		  **************************************************/
		while(origSet.getSize()<totalCount) {
			if(printout!=null) printout.printHR();

			if(CleanArgs.doVerbose()) CleanArgs.verbose
			("Induction loop start", 
			"Original set (size="+origSet.getSize()+")<BR>"
			+"Original set: "+origSet.toSimpleString() +"<BR>"
			+"Selected sets size: "+news.size());

			// begin with original sets
			if(CleanArgs.doVerbose()) CleanArgs.verbose
					("Create equivalence groups");
			// Morgan labels are recomputed with the current permanent set marked, so atoms already
			// chosen break symmetry and groups split further.
			NodeGroups origSetGroup 
			= new NodeGroups(Equivalences.getMorganLabels(molecule, origSet.get())); 
			// get all equivalence classes
			if(printout!=null) {
				// debug
				molecule.placeApplets("Original sets", 
							U.sel(origSet.get()), desc);
				origSetGroup.placeApplet(molecule, "Original set EQgroups");
			}
				

			// Each alternative selection gets its own refined groups. Group indices are later
			// assumed to correspond between origSetGroup and these, since the same index is used
			// in both.
			NodeGroups[] selectedGroups = new NodeGroups[news.size()];
			for(int i=0; i<selectedGroups.length; i++) {
				selectedGroups[i] = new NodeGroups(Equivalences.getMorganLabels(molecule, 
										((IntSetArray)news.get(i)).get()) );
				if(printout!=null) {
					// debug
					molecule.placeApplets("Selected set "+i, 
					U.sel(((IntSetArray)news.get(i)).get()), desc);
					selectedGroups[i].placeApplet(molecule, 
							"Selected set "+i +" EQgroups");
				}
			}
				

			// 1. get sets which are closed to lists
			// 2. if closed set: pick this to original
			// 3. if it is not closed set, pick a small unknown set 
			//    from all selected!
			//For all selected sets!

			// 1. get closed groups 
			if(CleanArgs.doVerbose()) CleanArgs.verbose
						("Check for closed groups");
			IntVector selectedSetsCloseds = null;
			IntVector eqClassesCloseds = null;
			
			for(int i=0; i<origSetGroup.getGroupCount(); i++) {
				// Groups already inside one list add nothing new and are skipped so they are not
				// counted as progress.
				if(origSet.containsInOneSet(origSetGroup.getGroup(i))) {
					; // DO NOTHING: this group is already contained
				}
				else {
					for(int j=0; j<lists.length; j++) {
						if(origSetGroup.closedToList(i, lists[j])) {
							if(selectedSetsCloseds==null 
								|| eqClassesCloseds==null) {
								selectedSetsCloseds = new IntVector();
								eqClassesCloseds = new IntVector();
							}
							selectedSetsCloseds.add(i); //group index
							eqClassesCloseds.add(j); // list index
							origSet.add(j, origSetGroup.getGroup(i));
							if(CleanArgs.doVerbose()) CleanArgs.verbose
							("Closed group: "+i +" in list "+ j,
							"Group items: "
							+ U.sel(origSetGroup.getGroup(i)) + "<BR>"
							+"Original sets: " + origSet.toSimpleString() 
							+ origSet.toHTMLString());
						}

					}
				}
			} // for each group

			if(selectedSetsCloseds != null) {
				for(int i=0; i<news.size(); i++) {
					IntSetArray selectedSet = ((IntSetArray)news.get(i));
					for(int j=0; j<selectedSetsCloseds.size(); j++) {
						// Each alternative adds its own counterpart of the closed group, looked up
						// by the same group index, into the same list.
						selectedSet.add(eqClassesCloseds.get(j), 
							   selectedGroups[i].getGroup(selectedSetsCloseds.get(j)));
						if(CleanArgs.doVerbose()) CleanArgs.verbose
							("Se;ected set "+i + "Expanded",
							"Group: " + U.sel(
								selectedGroups[i].getGroup(selectedSetsCloseds.get(j)))
							+ "<BR>" + "Set items: "
							+ selectedSet.toSimpleString());
					}
				}
				// remove duplicates
				for(int i=0; i<news.size(); i++) {
					IntSetArray left = (IntSetArray)news.get(i);
					int j=0;
					while(j<i) {
						IntSetArray right = (IntSetArray)news.get(j);
						if(right.equals(left)) {
							if(CleanArgs.doVerbose()) CleanArgs.verbose
								("Duplicate, remove " + i);
							news.remove(i);
							i--; // needed to match the remove command
							break;
						}
						else {
							j++;
						}
					}
				}
				if(CleanArgs.doVerbose()) CleanArgs.verbose
					("Closed groups added, new loop");
				// After closed groups are absorbed, the groups are recomputed before any
				// branching; closed groups always take priority over choosing an atom.
				continue;
			}
			else {
	 			if(CleanArgs.doVerbose()) CleanArgs.verbose
						("No closed group", "Select small group");

				int origSelGroup = -1;
				int origSelAtom = -1;
				int origSelSize = -1;
				int origSelList = -1;
				// Only atoms not yet placed are considered; the one in the smallest refined group
				// is chosen, which again keeps the branching factor low.
				for(int i=0; i<lists.length; i++) {
					for(int j=0; j<lists[i].length; j++) {
						if(!origSet.contains(lists[i][j])) {
							int group = origSetGroup.getGroupForAtom(lists[i][j]);
							int size = origSetGroup.getGroup(group).length;
							if(origSelSize<0 || origSelSize>size) {
								origSelAtom = lists[i][j];
								origSelList = i;
								origSelGroup = group;
								origSelSize = size;
							}
						}
					}
				}	
				if(CleanArgs.doVerbose()) CleanArgs.verbose
					("Expand sets",
					"No closed group found. Expand "+"original set [+"
					+origSelList+ "]" +"<BR>"
					+ "" + "with original atom: "+origSelAtom
					+ " with selected group [" + origSelGroup + "]: "
					+ U.sel( origSetGroup.getGroup(origSelGroup)) 
					);
				origSet.add(origSelList, origSelAtom);

				// now expand with selected!
				Vector expandedNews = new Vector();
				for(int j=0; j<selectedGroups.length; j++) {
					int[] selGroups = selectedGroups[j].getGroup(origSelGroup);
					IntSetArray originalNewSet = (IntSetArray)news.get(j);
					for(int k=0; k<selGroups.length; k++) {
						IntSetArray intSetArray = null;
						// The last equivalent atom reuses the existing selection object and the
						// others get copies made before it is changed. A copy taken after the
						// change would carry the added atom into the new sets.
						if(k == selGroups.length-1) {
							/** if the last element of array, then use the original array */
							intSetArray = originalNewSet;
						}
						else {
							/** for all other case, create new set arrays */
							intSetArray = new IntSetArray(
										listlengths, atomscount);
							intSetArray.add(originalNewSet.get());
						}
						intSetArray.add(origSelList, selGroups[k]);
						/** if the set allready exist, not add again */
						boolean add = true;
						// Alternatives reached by different paths are merged so news holds no
						// duplicates.
						for(int i=0; i<expandedNews.size(); i++) {
							if(((IntSetArray)expandedNews.get(i))
									.equals(intSetArray)) {
								add = false;
								break;
							}
						}
						if(add) {
							if(CleanArgs.doVerbose()) CleanArgs.verbose(
								"Add: " + U.sel(intSetArray.get()));
							expandedNews.add(intSetArray);
						}
					}
				}
				// expandedNews is news now
				news = expandedNews;
			}
			
		}
		
		// Every remaining alternative becomes one option; each holds one atom array per list.
		for(int i=0; i<news.size(); i++) {
			selectedList.add( ((IntSetArray)news.get(i)).get());
		}
		
		if(CleanArgs.doVerbose()) CleanArgs.verbose("done.");
	}
}
