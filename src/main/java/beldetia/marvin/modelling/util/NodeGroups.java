package beldetia.marvin.modelling.util;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;

import java.util.BitSet;

/**
 * Class to sort nodes 0 - n into groups by the elementValues[node]
 */
public class NodeGroups{

	/**
	 * Group of each node
	 */
	int[] nodeToGroup;

	/**
	 * Number of groups
	 */
	int groupCount = 0;

	/**
	 * A List of node nos for each group
	 */
	int[][] groupToNodes;

	/**
	 * Creates an equivalence class for each distinct value in elementValues array.
	 * The groups are numbered 0 to m in increasing order of their value.
	 * @param elementValues
	 */
	public NodeGroups(int[] elementValues){
		if (CleanArgs.doVerbose()) CleanArgs.verbose("new NodeGroups()",U.sel(elementValues));
		nodeToGroup = new int[elementValues.length];
		int[] group2relValue = new int[nodeToGroup.length];
		int newMinFound = 1;
		groupCount = 0;
		// Each pass finds the smallest value not yet given a group, so groups are numbered in
		// increasing value. Example: values {5,2,5,9} give groups 2→0, 5→1, 9→2. The loop ends
		// when a pass finds no new value; cost grows with group count times node count.
		while(newMinFound!=0){
			newMinFound = 0;
			int newMin = 0;
			for(int e=0;e<elementValues.length;e++){
				// Only the first groupCount entries are searched, so the zeros left in the rest of
				// the array do not count as found values.
				if (U.contains(group2relValue,groupCount,elementValues[e])) continue;
				if (newMinFound!=0){
					if (newMin>elementValues[e]) newMin = elementValues[e];
				}else{
					newMinFound = 1;
					newMin = elementValues[e];
				}
			}
			if (newMinFound!=0){
				group2relValue[groupCount++] = newMin;
			}
		}
		for(int e=0;e<elementValues.length;e++){
			boolean found = false;
			for(int g=0;g<groupCount;g++){
				if (group2relValue[g]!=elementValues[e]) continue;
				found = true;
				nodeToGroup[e]=g;
				break;
			}
			if (!found) throw new UnsupportedOperationException("Internal error in NodeGroups.");
		}
		// The same array is reused, first to count nodes in each group and then as a fill cursor
		// per group.
		for(int g=0;g<groupCount;g++) group2relValue[g]=0;
		for(int i=0;i<nodeToGroup.length;i++){
			group2relValue[nodeToGroup[i]]++;
		}
		groupToNodes = new int[groupCount][];
		for(int g=0;g<groupCount;g++){
			groupToNodes[g] = new int[group2relValue[g]];
			group2relValue[g]=0;
		}
		for(int i=0;i<nodeToGroup.length;i++){
			int g = nodeToGroup[i];
			// Nodes are put in each group in increasing node order.
			groupToNodes[g][group2relValue[g]++] = i;
		}
	}

	/**
	 * Opens the debug window and creates an applet for the EQ[]
	 * @param alimol
	 */
	public void placeApplet(myMolecule alimol){
		placeApplet(alimol, "EQgroups");
	}

	/**
	 * Opens the debug window and creates an applet for the EQ[]
	 * @param alimol
	 */
	public void placeApplet(myMolecule alimol,String name){
		debugPrintout dpr = CleanArgs.getDebug();
		if (dpr==null) return;
		// Node count must match the molecule's atom count, since groups are drawn as atom indices.
		if (alimol.a!=nodeToGroup.length){
			dpr.println("ERROR! node count mismatch");
			return;
		}
		String[] atlabel = new String[groupToNodes.length];
		for(int a=0;a<atlabel.length;a++) atlabel[a] = "group[ "+a+" ]";
		alimol.placeApplets(name,U.sel(groupToNodes),atlabel);
	}

	/**
	 * Returns true if the lists contains the whole EQ class for each element.
	 * @param lists
	 * @return
	 */
	public boolean closedToLists(int[][] lists){
		for(int i=0;i<lists.length;i++){
			if (!this.closedToList(lists[i])) return false;
		}
		return true;
	}

	/**
	 * Returns true if the list contains the whole EQ class for each element.
	 * @param list
	 * @return
	 */
	public boolean closedToList(int[] list){
		// Bits start as the list's members and are cleared as whole groups are checked, so each
		// group is walked only once.
		BitSet forgotted = new BitSet(nodeToGroup.length);
		for(int i=0;i<list.length;i++){
			forgotted.set(list[i]);
		}
		for(int i=0;i<list.length;i++){
			if (!forgotted.get(list[i])) continue;
			int g = nodeToGroup[list[i]];
			/**
			 * On every member of the class
			 */
			for(int i2=0;i2<groupToNodes[g].length;i2++){
				/**
				 * the same must be in the list
				 * can be forgotted
				 */
				int a2 = groupToNodes[g][i2];
				// A group member missing from the list, or already cleared, makes the list not
				// closed.
				if (!forgotted.get(a2)){
					return false;
				}
				forgotted.clear(a2);
			}
		}
		return true;
	}

	/**
	 * Returns true if the list contains every node of the group
	 * @param group
	 * @param list
	 * @return
	 */
	public boolean closedToList(int group,int[] list){
		// Only the one given group is checked; other nodes in the list are ignored.
		BitSet ret = new BitSet(nodeToGroup.length);
		for(int i=0;i<list.length;i++){
			ret.set(list[i]);
		}
		for(int i2=0;i2<groupToNodes[group].length;i2++){
			if (!ret.get(groupToNodes[group][i2])) return false;
		}
		return true;
	}

	public int getGroupCount() { return groupToNodes.length; }

	/**
	 * Returns the nodes in the group
	 * @param i
	 * @return
	 */
	public int[] getGroup(int i) {
		return groupToNodes[i];
	}

	/**
	 * Return the group of the node.
	 * @param a
	 * @return
	 */
	public int getGroupForAtom(int a) {
		return nodeToGroup[a];
	}

}
