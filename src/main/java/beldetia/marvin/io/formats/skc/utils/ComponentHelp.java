package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.util.ArrayList;

public class ComponentHelp {

	/** The start point of the reaction arrow. */
	private DPoint3 reactionArrowStartPoint;
	
	/** The end point of the reaction arrow. */
	private DPoint3 reactionArrowEndPoint;
	
	/** The list of MolAtom structures. */
    private ArrayList<MolAtom> molAtomList = new ArrayList<MolAtom>();
    
    /** The sum of the x coordinates of all atoms. */
    private float x;
    
    /** The sum of the y coordinates of all atoms. */
    private float y;
    
    /** The sum of the z coordinates of all atoms. */
    private float z;
    
    public ComponentHelp() {
    }
    
    public ArrayList<MolAtom> getAtomList() {
    	return molAtomList;
    }
    
    /**
     * Classifies the atom group by its mean x against the arrow's x range. The arrow points must
     * be set, which only the three-argument constructor does.
     */
    public int getType() {
    	int mtype = 0; // 0: reactant, 1: product, 2: catalyst
    	// With an empty list this is 0/0 = NaN, which fails every comparison and leaves the type
    	// 0.
    	float mx = x / molAtomList.size();
   		if (mx < reactionArrowStartPoint.x) {
   			mtype = 0;
   		}
   		// Example: with the arrow from x=2 to x=5, mean x 1 gives 0, mean x 6 gives 1, and mean x
   		// 3 gives 2.
   		if (mx > reactionArrowEndPoint.x) {
   			mtype = 1;
   		}
   		// A mean exactly on either arrow end fails all three tests and stays 0.
   		if (reactionArrowStartPoint.x < mx && mx < reactionArrowEndPoint.x) {
   			mtype = 2;
   		}
    	return mtype;
    }

    /**
     * The constructor.
     * @param startPoint The start point of the reaction arrow.
     * @param endPoint The end point of the reaction arrow.
     * @param atom The first atom structure.
     */
    public ComponentHelp(DPoint3 startPoint, DPoint3 endPoint, MolAtom atom) {
    	// The points are stored as given, not copied, so later changes to them change the
    	// classification.
    	reactionArrowStartPoint = startPoint;
    	reactionArrowEndPoint = endPoint;
    	
    	addAtom(atom);
    }
    
    /**
     * Adding the atom in the helper component.
     * Accumulates the coordinates of the listed atoms.
     * @param atom The atom.
     */
    public void addAtom(MolAtom atom) {
        // Sums are kept instead of a stored mean, so adding an atom costs constant time. The mean
        // is taken in getType. Float sums can lose precision over many atoms.
        x += atom.getX();
        y += atom.getY();
        z += atom.getZ();
        
        molAtomList.add(atom);
    }
    
    /**
     * Returns whether the atom is already in the listed atoms.
     * @param ato The atom.
     * @return True, if the atom belongs to the structure; false otherwise.
     */
    public boolean contains(MolAtom ato) {
        // Uses MolAtom.equals; addAtom does not check for this, so a repeated atom is counted
        // twice in the sums.
        return molAtomList.contains(ato);
    }
    
    /**
     * Returns a simple string representation.
     * @return The list of atoms to string.
     */
    @Override
    public String toString() {
    	return molAtomList.toString();
    }
}
