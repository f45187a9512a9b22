package beldetia.marvin.sketch;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

public class GroupSelectSM extends AbstractSelectSM {

    int groupType = 10;
	
    /** Creates a new group selection sketch mode for the given group type. **/
    public GroupSelectSM(MolEditor e, int selectTyp) {
		super(e);
		groupType = selectTyp;
    }

	public GroupSelectSM(GroupSelectSM m) {
		super(m);
	}
	
    protected boolean isSelecting() {
    	return selectUtil.selRect != null;
    }

    protected void beginSelection() {
    	selectUtil.beginGroupSelection(groupType);
    }

    protected int endSelection(int mod) {
    	int flag = super.endSelection(mod);
    	// A selection that reports no change is still reported as 2, so the view gets refreshed.
    	if (flag == 0) {
    		flag = 2;
    	}
    	return flag;
	}
    
    public void selectNode(MolAtom node, MoleculeGraph mol) {}

    /**
     * Tells if the given sketch mode is preparing the same kind of temporary 
     * object for primary editing as this object.
     */
    public boolean containedObjectEquals(SketchMode m) {
    	// Equal only for the exact same class with the same group type.
    	return m != null && m.getClass() == this.getClass() && ((GroupSelectSM) m).groupType == this.groupType;
    }
    
    public Object clone() {
    	return new GroupSelectSM(this);
    }
}
