/*
 * Attaches a Markush bond to a multicenter S-group and lays it out, and renumbers R-group
 * attachment point orders and ligand orders. addMarkushBond ensures a central atom exists,
 * recalculates its position and bonds a new atom to it. It then places that atom at one of six
 * 60-degree steps around the center, starting from a point 2.31 above it. The choice favours
 * directions that cross the group's own bonds and lie near many group atoms. Finally, it keeps
 * stepping while the new bond coincides with the central bond of another multicenter group that
 * holds the same atoms.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.util.GeomCalc;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.List;

public class GroupUtil {

	public static void addMarkushBond(MulticenterSgroup sgroup) {
		if (sgroup.getCentralAtom() == null) {
			sgroup.addCentralAtom();
		}
		
		DPoint3 center = sgroup.recalcCentralAtom();
		createMarkushBond(sgroup);
		
		// Layout runs only when the central atom has exactly one bond after the new one is added,
		// so a central atom that already had bonds keeps the new atom at its default position.
		if (sgroup.getCentralAtom().getBondCount() == 1) {
    		MolAtom otherAtom = sgroup.getCentralAtom().getBond(0).getOtherAtom(sgroup.getCentralAtom());
    		float[][] crossing = new float[6][];
			float ddx = 2.31f;
    		DPoint3 p1 = new DPoint3(center.x, center.y + ddx , center.z);
    		
    		// turn the start direction away from atoms lying opposite to it
    		for (int i = 0; i < sgroup.getAtomCount(); i++) {
    			// An angle within PI/9 of PI means the atom lies roughly opposite p1 across the
    			// center, so p1 is turned by 30 degrees; each such atom turns the current p1
    			// again, so the rotations add up.
    			if (Math.abs(DrawingUtil.calculateAngle(p1, center, sgroup.getAtom(i).getLocation()) - Math.PI) < Math.PI / 9) {
    				float[] direction = getNextDirection(center, p1, 1, 1, Math.PI / 6);
    				p1.x = direction[0];
    				p1.y = direction[1];
    			}
    		}

    		// among six directions, prefer the crossing one with the most nearby atoms
    		int maxCrossing = 0;
    		int maxCrossIndex = -1;
    		for (int i = 0; i < crossing.length; i++) {
    			// Candidate i is p1 rotated by i times 60 degrees about the center: i=0 is p1
    			// itself and i=3 is the point opposite it.
    			crossing[i] = getNextDirection(center, p1, i, 1, Math.PI / 3);   			
    			if (isCrossingBond(sgroup, crossing[i])) {
    				int c = nearAtomCount(
    						new DPoint3(crossing[i][0], crossing[i][1], center.z), 
    						sgroup.getSgroupGraph().getAtomArray(), ddx);
    				if (c > maxCrossing) {
    					maxCrossing = c;
    					maxCrossIndex = i;
    				}
    			}
    		}
    		
    		// maxCrossing starts at 0, so a candidate counts only if it crosses a bond and has at
    		// least one group atom within 2.31; otherwise index 0, the start direction p1, is
    		// used.
    		int index = maxCrossIndex == -1 ? 0 : maxCrossIndex;
    		
    		otherAtom.setXYZ(crossing[index][0], crossing[index][1], center.z);
    		
    		DPoint3 sp1 = otherAtom.getLocation();
    		float[] plus = getNextDirection(center, sp1, 1, 1, Math.PI / 3);
    		float[] minus = getNextDirection(center, sp1, 1, -1, Math.PI / 3);

    		int sign = 1;
			boolean plusCrossing = isCrossingBond(sgroup, plus);
    		boolean minusCrossing = isCrossingBond(sgroup, minus); 
    		
    		int plusAtoms = nearAtomCount(new DPoint3(plus[0], plus[1], center.z), 
    				sgroup.getSgroupGraph().getAtomArray(), ddx);
    		int minusAtoms = nearAtomCount(new DPoint3(minus[0], minus[1], center.z), 
    				sgroup.getSgroupGraph().getAtomArray(), ddx); 
    		
    		// If exactly one neighbour step crosses a group bond, the sign points toward that
    		// step. Otherwise the side with more nearby group atoms wins. On a tie, sign is -1
    		// only when the plus side has more parent-molecule atoms nearby, and a full tie gives
    		// +1.
    		if (!minusCrossing && plusCrossing || minusCrossing && !plusCrossing) {
    			sign = minusCrossing ? -1 : 1;
    		} else {
    			sign = plusAtoms < minusAtoms ? -1 : 1;
    			if (plusAtoms == minusAtoms) {
    				int plusMur = nearAtomCount(
    						new DPoint3(plus[0], plus[1], center.z), 
    						sgroup.getParentMolecule().getAtomArray(), ddx);
    					int minusMur = nearAtomCount(new DPoint3(minus[0], minus[1], center.z), 
    				    				sgroup.getParentMolecule().getAtomArray(), ddx);
    					sign = plusMur > minusMur ? -1 : 1;
    				}
    		}
    		
    		// move the bond end while it overlaps the bond of an equivalent group
    		crossing = getSortedDirection(sgroup, center, sp1, sign);
    		// The overlap is checked before each move, so the loop stops at the first position
    		// whose bond matches no equivalent group's central bond.
    		for (int i = 0; i < crossing.length; i++) {
    			if (!findNearBond(sgroup, sgroup.getCentralAtom().getBond(0))) {
    				break;
    			}
    			otherAtom.setXYZ(crossing[i][0], crossing[i][1], center.z);
    		}
		}
	}
	
	/**
	 * Builds six candidates, stepping by sign times 60 degrees from p1, and lists those crossing a
	 * group bond first, each list in rotation order. The atom does not move inside the loop, so
	 * the overlap check gives the same answer on every pass: either all six entries are filled, or
	 * none are and the caller's loop exits before reading any.
	 */
	private static float[][] getSortedDirection(MulticenterSgroup sgroup, DPoint3 p0, DPoint3 p1, int sign) {
		float[][] result = new float[6][];
		List<float[]> list1 = new ArrayList<float[]>();
		List<float[]> list2 = new ArrayList<float[]>();
		
		for (int i = 0; i < result.length; i++) {
			if (!findNearBond(sgroup, sgroup.getCentralAtom().getBond(0))) {
				break;
			}
			
			float[] direction = getNextDirection(p0, p1, i, sign, Math.PI / 3);
			
			if (isCrossingBond(sgroup, direction)) {
				list1.add(direction);
			} else {
				list2.add(direction);
			}
		}
		
		list1.addAll(list2);
		list1.toArray(result);
		return result;
	}

	
	private static boolean isCrossingBond(MulticenterSgroup sgroup, float[] direction) {
		DPoint3 p0 = sgroup.getCentralAtom().getLocation();
		DPoint3 p1 = new DPoint3(direction[0], direction[1], p0.z);
		MolBond[] crossing = DrawingUtil.getCrossingBonds(sgroup.getSgroupGraph().getBondArray(), p0, p1, true);
		return crossing.length > 0 ? true : false;
	}
	
	/**
	 * Returns true when another type 14 group with the same atoms has a central bond whose two
	 * ends lie within 0.001 of this bond's ends, in either orientation.
	 */
	private static boolean findNearBond(MulticenterSgroup sgroup, MolBond bond) {
		Molecule molecule = sgroup.getParentMolecule();
		
		for (int i = 0; i < molecule.getSgroupCount(); i++) {
			if (molecule.getSgroup(i).getType() == 14) {
				MulticenterSgroup group = (MulticenterSgroup)molecule.getSgroup(i);
				if (sgroup != group && containsSameAtoms(sgroup, group)) {
					MolBond centralBond = group.getCentralAtom().getBond(0);
					if (isNear(bond.getAtom1(), centralBond.getAtom1()) && 
							isNear(bond.getAtom2(), centralBond.getAtom2()) 
							 || isNear(bond.getAtom1(), centralBond.getAtom2()) && 
							 isNear(bond.getAtom2(), centralBond.getAtom1())
						) {
						return true;
					}
				}
			}
		}		
		return false;
	}
	
	private static boolean isNear(MolAtom atom1, MolAtom atom2) {
		return atom1.getLocation().distance(atom2.getLocation()) < 0.001 ? 
				true : false;
	}
	
	/**
	 * Sets are equal when the counts match and every atom of the first graph is found in the
	 * second.
	 */
	private static boolean containsSameAtoms(MulticenterSgroup sgroup1, MulticenterSgroup sgroup2) {
		SelectionMolecule graph1 = sgroup1.getSgroupGraph();
		SelectionMolecule graph2 = sgroup2.getSgroupGraph();
		
		if (graph1.getAtomCount() != graph2.getAtomCount()) {
			return false;
		}
		
		for (int i = 0; i < graph1.getAtomCount(); i++) {
			if (graph2.indexOf(graph1.getAtom(i)) == -1) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Counts atoms strictly closer than nearDist to p, using the full 3D distance.
	 */
	private static int nearAtomCount(DPoint3 p, MolAtom[] atoms, float nearDist) {
		int result = 0;
		
		for (int i = atoms.length - 1; i >= 0; i--) {
			if (atoms[i].getLocation().distance(p) < nearDist) {
				result++;
			}
		}
		return result;
	} 
	
	private static void createMarkushBond(MulticenterSgroup sgroup) {
		Molecule m = sgroup.getParentMolecule();
		MolAtom rad = new MolAtom(6);
		// The "markush" type falls to the plain two-atom bond constructor, and the new atom is
		// added to the parent molecule before the bond.
		MolBond bond0 = createBond("markush", sgroup.getCentralAtom(), rad);
		m.add(rad);
		m.add(bond0);
		m.valenceCheck();
	}

	/**
	 * Rotates the vector p1 - p0 by i*sign*angle about Z and adds p0 back, returning only x and y;
	 * for example, i=0 returns p1's own x and y.
	 */
	public static float[] getNextDirection(DPoint3 p0, DPoint3 p1, int i, int sign, double angle) {
		float c[] = new float[2]; 
    	c[0] = (float) (p1.x - p0.x);
    	c[1] = (float) (p1.y - p0.y);
    	
    	GeomCalc.rotateZ(c, (float) Math.sin(i * sign * angle), (float) Math.cos(i * sign * angle)); 
    	c[0] += p0.x;
    	c[1] += p0.y;
    	return c;
	}
	
	private static MolBond createBond(String type, MolAtom from, MolAtom to) {
		MolBond bond;
		if (type.equals("multicenter")) {
			bond = new MolBond(from, to, 9);
		} else if (type.equals("markush")) {
			bond = new MolBond(from, to);
		} else {
			bond = new MolBond(from, to);
		}
		return bond;
	}
	
	/**
	 * Shifts by increase every order within [start, end] inclusive, but only on atoms whose atomic
	 * number is 138.
	 */
	private static void modifyOrders(int start, int end, int increase, MoleculeGraph m) {
    	for (int i = 0; i < m.getAtomCount(); i++) {
    		MolAtom a = m.getAtom(i);
    		int order = a.getRgroupAttachmentPointOrder();
    		if (a.getAtno() == 138 && 
    				order >= start && order <= end
    		) {
    			a.setRgroupAttachmentPointOrder(order + increase);
    		}
    	}
    }
   
    /**
     * Order 0 removes the atom from its parent. Otherwise, moving from 2 to 4 first decrements
     * orders 2 through 4, so the other atoms go from 3 and 4 to 2 and 3, and then the atom itself
     * is set to 4.
     */
    public static void changeAttachmentPointOrder(MolAtom rgroup, int order) {
    	if (order == 0) {
    		MoleculeGraph parent = rgroup.getParent();
    		if (parent != null) {
    			parent.removeAtom(rgroup);
    		}
    	} else {
    		int myOrder = rgroup.getRgroupAttachmentPointOrder(); 
    		modifyOrders(myOrder < order ? myOrder : order, 
    				myOrder < order ? order : myOrder, myOrder < order ? -1 : 1, rgroup.getParent());
    		rgroup.setRgroupAttachmentPointOrder(order);
    	}
    }
    
    /**
     * Non-positive orders are ignored. Moving a ligand from order 1 to 3 lowers orders 2 and 3 to
     * 1 and 2, then sets this ligand to 3.
     */
    public static void changeLigandOrder(MolBond bond, MolAtom atom, int order) {
    	if (order > 0) {
    		MolAtom other = bond.getOtherAtom(atom);
    		int myOrder = atom.getLigandOrder(other);
    		modifyLigandOrders(
    				myOrder < order ? myOrder : order, 
    				myOrder < order ? order : myOrder, 
    						myOrder < order ? -1 : 1, atom);
    		atom.setLigandOrder(order, other);
    	}
    }
    
    private static void modifyLigandOrders(int start, int end, int increase, MolAtom atom) {
    	// The bound nearest myOrder is exclusive in each branch, so the moved ligand keeps its old
    	// order until the caller sets it. No order changes at all unless the atom's own atomic
    	// number is 134.
    	if (increase < 0) {
    		for (int i = 0; i < atom.getBondCount(); i++) {
    			int order = atom.getLigandOrder(atom.getLigand(i));
    			if (atom.getAtno() == 134 && 
    					order > start && order <= end
    					) {
    				atom.setLigandOrder(order + increase, atom.getLigand(i));
    			}
    		}
    	} else {
    		for (int i = atom.getBondCount() - 1; i >= 0; i--) {
    			int order = atom.getLigandOrder(atom.getLigand(i));
    			if (atom.getAtno() == 134 && 
    					order >= start && order < end
    					) {
    				atom.setLigandOrder(order + increase, atom.getLigand(i));
    			}
    		}
    	}
    }
    
}
