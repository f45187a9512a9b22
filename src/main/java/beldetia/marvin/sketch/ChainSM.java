package beldetia.marvin.sketch;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.util.NetUtil;

/**
 * Chain Sketch Mode
 *
 */

public class ChainSM extends BondSM {

	private static final long serialVersionUID = 6282033706405196916L;

/******************************** public interface ****************************/

    public ChainSM(MolEditor e) {
	super(e, 1);
	}
    
	protected ChainSM(ChainSM sm) {
		super(sm);
	}

    /**
     * Creates the chain to be drawn, moved to the origin.
     */
    public Molecule getMol() {
	Molecule mol = createChainMol();
	mol.moveTo(origin);
	return mol;
	}
    
    /**
     * Tells if the given sketch mode is preparing the same kind of temporary 
     * object for primary editing as this object.
     */
    public boolean containedObjectEquals(SketchMode m) {
    	return m != null && m instanceof ChainSM && super.containedObjectEquals(m) ;
    }
    
    public Object clone() {
    	return new ChainSM(this);
    }

/******************************* standard methods *****************************/
    
    /**
     * Opens the URL of a pointed data label, otherwise starts or ends
     * chain drawing.
     */
    public int buttonDown(boolean first_click, int mod) {
	MolEditor e = getEditor();
	
	if (e.isMoveModePersistent()) 
		return 0;
	
	Molecule     mol = e.getMol();
	PointedObject po = e.getPointedObject();
	int         flag = 0;

	if (po instanceof SgroupPO) {
		if (((SgroupPO)po).isDataLabelPointed) {
			// A data label reacts to a first click or to modifier value 18; any other press on it
			// is ignored.
			if (mod == 18 || first_click) { 
				DataSgroup sgroup = (DataSgroup) ((SgroupPO)po).getSgroup();
			
				// Only field type 4 labels open their data as a URL; other labels fall through to
				// chain drawing.
				if (sgroup.getFieldType() == 4) { 
					NetUtil.openURL(sgroup.getData());
					return 1;
				}
			} else {
				return flag;
			}
		}
	}
	
	boolean hist_flag = false;
	e.setMoveMode(0, false);
	// An empty current fragment means no drawing is in progress, so this press starts one;
	// otherwise the press ends it.
	if (e.getCurfrag().isEmpty()) {
	    synchronized (mol.getLock()) {
		e.edit(14);
		PointedObject po_tmp =  e.getPointedObject();
		MolBond uber_bond =
		    (po_tmp == null || !(po_tmp instanceof BondPO)) ?
		    null                                          :
		    ((BondPO) po_tmp).getBond();
		if (uber_bond != null) {
		    super.buttonDown(first_click, mod);
		}
		else {
		    DPoint3 pos = e.getPointerPos();
		    MolAtom a = new MolAtom(0,
					    pos.x, pos.y, pos.z);
		    MolAtom uber_atom = po_tmp == null ? 
			null                        : 
			(po_tmp instanceof AtomPO ? ((AtomPO) po_tmp).getAtom() 
				: null);
		    // A new chain starts only on empty space or on an atom that can still take a bond.
		    if (uber_atom == null || MolJoin.canBeBound(uber_atom)) {
			e.beginChainDrawing(a);
			}
		    }   
		}
	    }
	else {
	    e.endBondOrChainDrawing();
	    }
	if (hist_flag) {
	    e.historize();
	    }
	return flag;
	}
    
    /**
     * Ends chain drawing when the pointer was released far enough from the
     * chain start or outside any object, otherwise branches from a clicked atom.
     */
    public int buttonUp(int mod, boolean first_click) {
	MolEditor e = getEditor();
	MDocument curfrag = e.getCurfrag();
	int flag = 0;
	if (!curfrag.isEmpty()) {
	    double dx;
	    double dy;
	    synchronized (e.getMol().getLock()) {
		DPoint3  p0 = e.getScreenFromMolPos(curfrag.getMainMoleculeGraph().getBond(0).getAtom1().getLocation());
		DPoint3  p1 = e.getPointerPos();
		dx = p1.x - p0.x;
		dy = p1.y - p0.y;
	    }
	    // Squared screen distance from the first atom of the chain being drawn to the pointer; it
	    // is compared with the squared threshold so no square root is needed.
	    double  dst2 = dx*dx + dy*dy;
	    // Threshold is the stick distance scaled by 1.54, e.g. a stick distance of 20 gives 30.8,
	    // so drawing ends only past about 951 squared pixels.
	    double   dst = e.getStickdst() * 1.54;
	    if ((e.getPointedObject() == null ||
		 (e.isDragged() && dst2 > dst*dst)) && e.endBondOrChainDrawing()) {
		e.dragged = false;
		return 2;
		}
	    PointedObject po_tmp = e.getPointedObject();
	    if(po_tmp != null && po_tmp instanceof AtomPO){
	        // Branching only happens on a click without drag, so dragging onto an atom does not
	        // add a branch.
	        if(! e.isDragged()) flag = e.branch(((AtomPO) po_tmp).getAtom());
	    }
	    }
	e.dragged = false;
	return flag;
	}

    public boolean pointerDrag(int mod) {
	MolEditor e = getEditor();
	MoleculeGraph fragment = e.getCurfrag().getMainMoleculeGraph();
	// Chain drawing needs a tree of at least two atoms (bonds equal atoms minus one); anything
	// else is not a chain in progress.
	if (fragment.getAtomCount() < 2 ||
	    fragment.getBondCount() != fragment.getAtomCount() - 1) {
	    return false;
	    }
	return e.doChainDrawing();
	}

/******************************** private methods *****************************/

    /**
     * Creates the initial aliphatic chain to be drawn.
     */
    private Molecule createChainMol() {
	MolAtom a0 = new MolAtom(0);
	MolAtom a1 = new MolAtom(0);
	MolAtom a2 = new MolAtom(0);
	MolAtom a3 = new MolAtom(0);

	Molecule mol = new Molecule();
	mol.add(a0);
	mol.add(a1);
	mol.add(a2);
	mol.add(a3);
	mol.add(new MolBond(a0, a1, 1));
	mol.add(new MolBond(a1, a2, 1));
	mol.add(new MolBond(a2, a3, 1));

	regularizeChainInHand(mol, 0);
	return mol;
	}
    
    /**
     * The temporary chain to be drawn has a zigzag structure. 
     * The first and third atoms are shifted perpendicularly to the
     * direction of the chain. The chain is then rotated by the given
     * angle around its last atom.
     */
    void regularizeChainInHand(MoleculeGraph chain, double ang) {
		CTransform3D tr = new CTransform3D();
	
		// side length of an equilateral triangle
		double s = 0.5 * 1.54;
		double shiftX = s * Math.sqrt(3) / 2;
		double shiftY = s / 2;
		
		MolAtom a0 = chain.getAtom(0);
		MolAtom a1 = chain.getAtom(1);
		MolAtom a2 = chain.getAtom(2);
		MolAtom a3 = chain.getAtom(3);
		
		// The last atom stays fixed and is the rotation centre, so the other three are placed
		// relative to it.
		DPoint3 cen = a3.getLocation();
		
		tr.setRotation(0, 0, 1, ang);
		tr.setRotationCenter(cen);
		
		a0.setXYZ(cen.x - 3 * shiftX, cen.y - shiftY, cen.z);
		a1.setXYZ(cen.x - 2*shiftX  , cen.y, cen.z);
		a2.setXYZ(cen.x - shiftX    , cen.y - shiftY, cen.z);
		a3.setXYZ(cen.x, cen.y, cen.z);
		
		chain.transform(tr);
    }
    
    static void regenerateChain(Molecule chain, DPoint3 endPoint, 
			CTransform3D maptrinv, CTransform3D maptr) {
		DPoint3 startPoint = chain.getAtom(0).getLocation();
		maptrinv.transform(startPoint);
		maptrinv.transform(endPoint);
		// Projected step per atom along the chain: 1.54·√3/2, about 1.334.
		double stdBond = 1.54 * Math.sqrt(3) / 2;
		double shift = 0.77;
		// Atom count follows the drag length, at least 2; e.g. a length of 4.0 gives round(3.0)+1
		// = 4 atoms.
		int atomCount = Math.max(2, (int)Math.round(startPoint.distance(endPoint) / stdBond) + 1);
		if (atomCount > chain.getAtomCount()) {
		    for (int i = chain.getAtomCount(); i < atomCount; i++) {
				MolAtom from = chain.getAtom(i - 1);
				MolAtom a = new MolAtom(0);
				chain.add(a);
				chain.add(new MolBond(from, a, 1));
		    }
		}
		else {
		    // Atoms are removed from the end backwards so the lower indices stay valid.
		    for (int i = chain.getAtomCount() - 1; i >= atomCount; i--)
			chain.removeAtom(i);
		}
		
		// unit direction of the chain
		double length = startPoint.distance(endPoint);
		double ux = (endPoint.x - startPoint.x) / length;
		double uy = (endPoint.y - startPoint.y) / length;
		double dz = (endPoint.z - startPoint.z) / length;
		double lengthXY = Math.sqrt(ux * ux + uy * uy);
		// the horizontal direction snaps to multiples of 15 degrees
		double stepH = Math.PI / 12;
		// Snapping to 15° steps, e.g. an angle of 50° becomes 45°.
		double hAngle = Math.round(Math.atan2(uy, ux) / stepH) * stepH;
		double dx = lengthXY * Math.cos(hAngle);
		double dy = lengthXY * Math.sin(hAngle);
		// direction perpendicular to the chain in the XY plane
		double cX = -dy / lengthXY;
		double cY = dx / lengthXY;
		double cZ = 0;
		DPoint3 ultimateAtomPos = new DPoint3();
	
		for (int i = 1; i < atomCount; i++) {
		    ultimateAtomPos.x = startPoint.x + i * stdBond * dx;
		    ultimateAtomPos.y = startPoint.y + i * stdBond * dy;
		    ultimateAtomPos.z = startPoint.z + i * stdBond * dz;
		    
		    // odd atoms are shifted sideways to form the zigzag
		    if ((i & 1) == 1) {
		    	ultimateAtomPos.x += shift * cX;
		    	ultimateAtomPos.y += shift * cY;
		    	ultimateAtomPos.z += shift * cZ;
		    }
		    
		    // Points are built in the inverse-mapped frame and mapped back before being stored.
		    maptr.transform(ultimateAtomPos);
		    chain.getAtom(i).setLocation(ultimateAtomPos);
		}
	    }
    
    static boolean isChainInHand(MoleculeGraph fragment) {
    	// A chain in hand is the four-atom template made by createChainMol.
    	return isChain(fragment) && fragment.getAtomCount() == 4; 
    }
    
    static boolean isChain(MoleculeGraph fragment) {
		int atoms = fragment.getAtomCount();
		if (atoms < 2) return false;
		if (fragment.getBondCount() != atoms - 1) return false;
		// Both ends must have one bond and every inner atom two, i.e. an unbranched linear path in
		// atom index order.
		if (fragment.getAtom(0).getBondCount() != 1) return false;
		if (fragment.getAtom(atoms - 1).getBondCount() != 1) return false;
		for (int i = 1; i < atoms - 1; i++) {
		    if (fragment.getAtom(i).getBondCount() != 2) return false;
		}
		
		if (fragment instanceof Molecule) {
			Molecule mol = (Molecule)fragment;
			if (mol.getSgroupCount() != 0) return false;
			// Molecules with S-groups or an input format are not treated as chains.
			if (mol.getInputFormat() != null) return false;
		}
		
		return true;
    }

}
