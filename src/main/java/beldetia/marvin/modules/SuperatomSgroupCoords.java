/*
 * Computes coordinates when a superatom S-group is contracted to its single super atom or expanded
 * back into its member atoms. The caller first passes in state through callback commands: the
 * whole molecule, the S-group's own graph, the bonds crossing the group boundary, option bits and
 * an optional second selection. It then issues contract, expand or expandOther, which read that
 * shared state. The number of crossing bonds selects the strategy: one bond is handled by
 * translating and rotating the group, several by centring it and then moving the neighbouring
 * fragments. Candidate placements are scored with CleanUtil.calcBadness and kept only when the
 * score drops, with coordinates saved before and restored after each rejected trial; option bit 8
 * skips saving and scoring, so moves are applied without comparison.
 */
package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds its inputs in fields between callback calls, so one instance serves one S-group operation
 * at a time.
 */
public class SuperatomSgroupCoords implements CallbackIface {
    /**
     * Whole molecule, used for fragment ids, fragment searches and atom indices, and as the
     * reference graph when scoring.
     */
    private MoleculeGraph mol = null;
    /**
     * Bonds crossing the S-group boundary. Their count selects the placement branch, and index 0
     * is treated specially in several places.
     */
    private MolBond[] bonds = null;
    /**
     * Graph of the S-group's member atoms; expand moves it as a rigid block, and getAtomInSgroup
     * tests membership in it.
     */
    private MoleculeGraph sgrpMol = null;
    /**
     * Option bits; only bit 8 is tested in this class, and it switches off saving, restoring and
     * badness scoring.
     */
    private int options = 0;
    /**
     * Extra selection that expandOtherAsThis moves by each transform that stays applied to
     * sgrpMol.
     */
    private SelectionMolecule sMol = null;

    /**
     * The setters only store state and the action commands read it, so the needed setters must run
     * first. Unknown commands are ignored and the result is always null. Each cast assumes obj has
     * the type for its command and throws ClassCastException otherwise.
     */
    public Object callback(String cmd, Object obj) {

        if (cmd.equals("setMol")) {
            mol = (MoleculeGraph)obj;
        } else if (cmd.equals("setSgroupGraph")) {
            sgrpMol = (MoleculeGraph)obj;
        } else if (cmd.equals("setSgroupBonds")) {
            bonds = (MolBond[])obj;
        } else if (cmd.equals("setOptions")) {
            options = ((Integer)obj).intValue();
            
            // option 1 implies option 8
            if ((options & 1) != 0) {
                options |= 8;
            }
        } else if (cmd.equals("setOtherSgroup")) {
            sMol = (SelectionMolecule)obj;
        } else if (cmd.equals("contract")) {
            contract(((SuperatomSgroup)obj).getSuperAtom());
        } else if (cmd.equals("expand")) {
            expand(((SuperatomSgroup)obj).getSuperAtom());
        } else if (cmd.equals("expandOther")) {
            expandOtherAsThis(((SuperatomSgroup)obj).getSuperAtom());
        } else if (cmd.equals("expand0")) {
            // Unlike the other actions, this one receives the super atom directly rather than the
            // S-group.
            expand((SgroupAtom)obj);
        }
            
        return null;
    }

    /**
     * Places the super atom and then pulls in neighbouring fragments. With several bonds it
     * averages the first bonds.length attach atoms, so the attach-atom array must be at least that
     * long. For example, attach atoms at (0,0,0) and (2,2,0) put the super atom at (1,1,0).
     */
    private void contract(SgroupAtom sa) {
		if (bonds.length == 1) {
			// Special case
            sa.setLocation(sa.getSgroup().getAttachAtoms()[0].getLocation());
		} else {
			if (bonds.length == 0) {
			    // Special case for detached S group without crossing bond
			    sa.setLocation(sgrpMol.calcCenter());
			} else {
	            SuperatomSgroup sg = sa.getSgroup();
	            double cx = 0;
	            double cy = 0;
	            double cz = 0;
	            int size = bonds.length;
	            MolAtom[] attAtoms = sg.getAttachAtoms();
	            for (int i = 0; i < size; i++) {
	                DPoint3 loc = attAtoms[i].getLocation();
	                cx += loc.x;
	                cy += loc.y;
	                cz += loc.z;
	            }
				sa.setXYZ(cx / size, cy / size, cz / size);
			}

			// The returned list holds only bonds whose outside partner shares a fragment with
			// another bond's partner; fragments reached by a single bond were already moved inside
			// this call.
			List locks = translateUnconnectedParts(sa);
			int[] fragIds = mol.getFragIds();
			
			// Scans from the end, counting the earlier bonds that reach the same fragment as bond
			// i; other ends up as the lowest-index match.
			for (int i = locks.size() - 1; i >= 0; i--) {
				MolBond mb = (MolBond)locks.get(i);
				MolAtom partner = mb.getOtherAtom(sa);
				int fi1 = fragIds[mol.indexOf(partner)];
				
				MolBond other = null;
				int otherIndex = -1;
				int fi2 = 0;
				int k = 1;
				for (int j = i - 1; j >= 0; j--) {
					MolBond mb0 = (MolBond)locks.get(j);
					MolAtom partner0 = mb0.getOtherAtom(sa);
					fi2 = fragIds[mol.indexOf(partner0)];
					if (fi1 == fi2) {
						other = mb0;
						otherIndex = j;
						k++;
					}
				}
				
				// A fragment reached by three or more bonds is left where it is.
				if (k == 2) {
					// Exactly two bonds lead to the same fragment.
					contract2ConnectedAtoms(sa, mb, other);
					// Removing i first keeps otherIndex valid because it is smaller. The extra
					// decrement plus the loop's own then lands on the element that preceded i,
					// whichever slot otherIndex held.
					locks.remove(i);
					locks.remove(otherIndex);
					--i;
				}
			}
		}
    }

	/**
	 * For each unpaired bond, moves the whole fragment of the outside atom so that atom ends 1.54
	 * from the inside atom, along its old direction from the S-group atom.
	 */
	private List<MolBond> translateUnconnectedParts(SgroupAtom sa) {
    	// First collect the bonds whose partners share a fragment
    	int[] fragIds = mol.getFragIds();
    	
		List handledBonds = new ArrayList();
		// Compares every pair of bonds; a bond is added at most once, in the order of its first
		// pairing.
		for (int i = 0; i < bonds.length; ++i) {
			MolBond mb = bonds[i];
			MolAtom partner = mb.getOtherAtom(getAtomInSgroup(mb, sa));
			int fi1 = fragIds[mol.indexOf(partner)];
			for (int j = i + 1; j < bonds.length; ++j) {
				MolBond mb2 = bonds[j];
				MolAtom partner2 = mb2.getOtherAtom(getAtomInSgroup(mb2, sa));
				int fi2 = fragIds[mol.indexOf(partner2)];
				if (fi1 == fi2) {
					if (!handledBonds.contains(mb)) {
						handledBonds.add(mb);
					}
					if (!handledBonds.contains(mb2)) {
						handledBonds.add(mb2);
					}
				}
			}
		}
		// With zero bonds both sizes are zero, so nothing moves and an empty list is returned.
		if (handledBonds.size() != bonds.length) {
			
			// Parts of the graph are unconnected:
			// move the unconnected parts near the molecule.
			
			DPoint3 sgLocation = sa.getLocation();
			
			MolAtom aLock = getAtomInSgroup(bonds[0], sa);
			MolAtom partnerAL = bonds[0].getOtherAtom(aLock);
			int lai = mol.indexOf(partnerAL);
			DPoint3 partnerALLoc = partnerAL.getLocation();
			
			// One transform is reused for every fragment; only its translation is ever set.
			CTransform3D transf = new CTransform3D();
			for (int i = 0; i < bonds.length; ++i) {
				MolBond mb = bonds[i];
				
				if (!handledBonds.contains(mb)) {
					// These are the fragments attached by a single bond.
					MolAtom aLock0 = getAtomInSgroup(mb, sa);
					MolAtom aUnlock = mb.getOtherAtom(aLock0);
					
					int ui = mol.indexOf(aUnlock);
					DPoint3 aUnlockLoc = aUnlock.getLocation();
					DPoint3 aLockLoc = aLock0.getLocation();
					
					// Move the fragment so that aUnlock keeps its direction
					// from the Sgroup atom but lies 1.54 away from aLock0.
					
					SelectionMolecule sm = new SelectionMolecule();
					// findFrag fills sm with the fragment's atoms, and sm.transform below moves
					// them in place.
					mol.findFrag(mol.indexOf(aUnlock), sm);
					
					double dx  = aUnlockLoc.x - sgLocation.x;
					double dy  = aUnlockLoc.y - sgLocation.y;
					double dz  = aUnlockLoc.z - sgLocation.z;
					
					double dlen1 = 1.54;
					double dlen0 = Math.sqrt(dx * dx + dy * dy + dz * dz);
					// Example: S-group atom and inside atom at the origin, outside atom at
					// (3,0,0). Then dlen0 = 3, frac ≈ -0.487 and the translation ≈ (-1.46,0,0),
					// leaving the atom at (1.54,0,0).
					double frac = dlen1 / dlen0 - 1;
	
					// The new outside-atom position works out to aLock0 + 1.54·d/|d|, because the
					// d·frac term rescales d and the second term shifts the origin to aLock0.
					transf.setTranslation(dx * frac + (aLockLoc.x - sgLocation.x),
					                      dy * frac + (aLockLoc.y - sgLocation.y),
					                      dz * frac + (aLockLoc.z - sgLocation.z));
	                      
					sm.transform(transf);
				}
			}
		}
		return handledBonds;
    }

    // if sgroup has 2 bonds, place its original 2 neighbours
    // to the attachment points.
    private void contract2ConnectedAtoms(SgroupAtom sa, MolBond b1,
                                         MolBond b2) {
        // Both bonds reach one fragment, found from pa1. That fragment is moved as a whole through
        // several candidate translations, each scored against badness[0].
        SuperatomSgroup sg = sa.getSgroup();
        MolAtom[] attAtoms = sg.getAttachAtoms();
        
        // A bond's position in the super atom's bond list is used as the index into the
        // attach-atom array, so the two orders must correspond.
        int ai1 = sa.indexOf(b1);
        int ai2 = sa.indexOf(b2);
        
        MolAtom a1 = attAtoms[ai1];
        MolAtom a2 = attAtoms[ai2];
        MolAtom pa1 = b1.getOtherAtom(sa);
        MolAtom pa2 = b2.getOtherAtom(sa);
        SelectionMolecule sm = new SelectionMolecule();
		int fi1 = mol.indexOf(pa1);
		mol.findFrag(fi1, sm);

		DPoint3 l1 = a1.getLocation();
        DPoint3 l2 = a2.getLocation();
		DPoint3 cl = sa.getLocation();

        DPoint3 l3 = new DPoint3((l1.x + l2.x) / 2, (l1.y + l2.y) / 2, (l1.z + l2.z) / 2);
        
        // Try to move good atoms to the center point
        double[] badness = new double[1];
        badness[0] = Double.MAX_VALUE;
        double[] savedCoords = createSavedCoordsArray(sm);

        // The first candidate moves the attach midpoint l3 onto the super atom. Because badness
        // starts at Double.MAX_VALUE, it is kept unless its score is no lower than that.
        tryNewPosition(badness, minus(cl, l3), sm, sa, savedCoords);

		// With bit 8 set, the first translation is final.
		if ((options & 8) != 0) {
			return;
		}

		// The partners' positions are reread after the first move, so later candidates are
		// computed from the current placement.
		pa1.getLocation(l1);
		pa2.getLocation(l2);

		// Endpoints of the original bond
		double dx  = l2.x - l1.x;
		double dy  = l2.y - l1.y;
		double dz  = l2.z - l1.z;

		double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
		
		// Middle point of the original bond between 2 atoms
		DPoint3 newLocation = new DPoint3((l1.x + l2.x) / 2, (l1.y + l2.y) / 2,
		                                  (l1.z + l2.z) / 2);
		// The second candidate puts the midpoint of the two partners on the super atom.
		tryNewPosition(badness, minus(cl, newLocation), sm, sa, savedCoords);

		// Place the point to both sides of the bond,
		// assuming a 1.54 bond length.

		// 2D direction x, y components of original bond 
		double len2D = Math.sqrt(dx * dx + dy * dy);
		double vx =  dx / len2D;
		double vy =  dy / len2D;
		
		// (nx, ny) is the in-plane perpendicular of the partner bond; z is left unchanged by the
		// side candidates.
		double nx =  -vy;
		double ny =  vx;
		// h satisfies (len/2)² + h² = 2.3716 = 1.54², so both partners end 1.54 from the super
		// atom. For example, len = 2 gives h = √1.3716 ≈ 1.171. Partners 3.08 or more apart have
		// no such point.
		if (len / 2 < 1.54) {
			// y-direction half distance				
			double h =  Math.sqrt(2.3716 - len * len / 4);
			tryNewPosition(badness, minus(cl, new DPoint3(newLocation.x + nx * h, newLocation.y + ny * h, newLocation.z)),
			               sm, sa, savedCoords);
			tryNewPosition(badness, minus(cl, new DPoint3(newLocation.x - nx * h, newLocation.y - ny * h, newLocation.z)),
			               sm, sa, savedCoords);
		}
    }

	// true if improved, restores original coords if not
    private boolean tryNewPosition(double[] bestBadness, DPoint3 newLocation, SelectionMolecule mol, SgroupAtom exclude, double[] oldCoords) {
        // Saving just before the move lets a rejection restore exactly this state. bestBadness is
        // a one-element array shared by all trials of one placement as an in/out score.
        saveCoords(mol, oldCoords);
        
        CTransform3D transf = new CTransform3D();
        transf.setTranslation(newLocation.x, newLocation.y, newLocation.z);
        mol.transform(transf);

		// With bit 8 the move is kept unscored and reported as an improvement.
		if ((options & 8) != 0) {
			return true;
		}
        // The parameter mol shadows the field, hence this.mol for the whole molecule. Lower is
        // better, and a tie counts as no improvement.
        double b2 = CleanUtil.calcBadness(this.mol, mol, exclude, bonds);

        if (b2 < bestBadness[0]) {
            bestBadness[0] = b2;
            return true;
        }

        // Not better: restore original coordinates.
        restoreCoords(mol, oldCoords);
        return false;
    }


	// sets transf and returns true if improved, restores original coords if not
    private boolean tryRotations(double[] bestBadness, CTransform3D transf, CTransform3D tmpTransf, DPoint3 rotCenter, 
                         double startAngle, double angleStep, int steps, double[] oldCoords) {
		// Applies, scores and undoes steps rotations about the z axis through rotCenter, at
		// startAngle + n·angleStep. The best one is copied into transf and applied again only if
		// it beats bestBadness. For example, 3 steps of 2π/3 try startAngle, +120° and +240°.
		double fullBadness;
							
		saveCoords(sgrpMol, oldCoords);
		fullBadness = bestBadness[0];				
		
		double angle = startAngle; 
		tmpTransf.setIdentity();
		for (int step = 0; step < steps; ++step) {
			tmpTransf.setRotation(0, 0, 1, angle);
			tmpTransf.setRotationCenter(rotCenter);
			sgrpMol.transform(tmpTransf);
			
			double badness = CleanUtil.calcBadness(mol, sgrpMol, null, bonds);
			
			if (badness < fullBadness ) {
				transf.set(tmpTransf);
				fullBadness = badness;
			}
			
			// Restoring after each trial makes every rotation start from the same saved
			// coordinates instead of compounding.
			restoreCoords(sgrpMol, oldCoords);
						
			angle += angleStep;
		}
		
		if (fullBadness < bestBadness[0]) {
			sgrpMol.transform(transf);
			bestBadness[0] = fullBadness;
			return true;
		}
		
		// On false, transf is unchanged and sgrpMol is back at its saved coordinates.
		return false;
    }


	// sets transf and returns true if improved, restores original coords and bond flags if not
    private boolean tryMirror(double[] bestBadness, CTransform3D transf, CTransform3D tmpTransf, 
                              double angle0, DPoint3 rotCenter, double[] oldCoords, int[] oldBondFlags) {
		// Composes in transf a flip made by setting m11 to -1, placed between rotations by -angle0
		// and angle0 about rotCenter, giving a reflection across a line through rotCenter. On
		// acceptance transf still holds this transform, so callers can reapply it elsewhere.
		double fullBadness;
		// try mirror also
		saveCoords(sgrpMol, oldCoords);
		saveBondFlags(sgrpMol, oldBondFlags);
		transf.setIdentity();
		transf.setRotation(0, 0, 1, -angle0);
		tmpTransf.setIdentity();
		tmpTransf.m11 = -1;
		tmpTransf.mul(transf);
		transf.setRotation(0, 0, 1, angle0);
		transf.mul(tmpTransf);
		transf.setRotationCenter(rotCenter);
		sgrpMol.transform(transf);
		
		fullBadness = CleanUtil.calcBadness(mol, sgrpMol, null, bonds);
		
						
		// the mirror image is accepted only if its badness is significantly better
		if (fullBadness < bestBadness[0] * 0.999) {
			bestBadness[0] = fullBadness;
			return true;
		} 
		// Bond flags are restored along with the coordinates, since both were saved before the
		// mirror.
		restoreCoords(sgrpMol, oldCoords);
		restoreBondFlags(sgrpMol, oldBondFlags);
		return false;
	}

    
	/**
	 * With one crossing bond, moves the member atoms so the attach atom takes the super atom's
	 * place, then turns them about it. Otherwise it centres sgrpMol on the super atom, aligns it
	 * when there are two bonds, and moves neighbouring fragments.
	 */
	private void expand(SgroupAtom sa) {
		if (bonds.length == 1) {
			// Special case- only one bond:
			// other side of Sgroup has the same direction
			MolAtom aLock = getAtomInSgroup(bonds[0], sa);
            DPoint3 aLockLoc = aLock.getLocation();
            DPoint3 latterLoc = sa.getLocation();
            CTransform3D transf = new CTransform3D();
            // Rigid translation taking the attach atom onto the super atom's location.
            transf.setTranslation(latterLoc.x - aLockLoc.x,
                                  latterLoc.y - aLockLoc.y,
                                  latterLoc.z - aLockLoc.z);
            sgrpMol.transform(transf);
            
            // Setting this by hand makes aLockLoc equal the attach atom's position after the
            // translation, which is the centre for every rotation below.
            aLockLoc.x = latterLoc.x;
            aLockLoc.y = latterLoc.y;
            aLockLoc.z = latterLoc.z;
            
			// Set Sgroup atom in first bond direction.
			MolAtom partner = bonds[0].getOtherAtom(aLock);
			double bondAngle = aLockLoc.angle2D(partner.getX(), partner.getY());

			// angleRange[0] is used as the start and angleRange[1] as the width. Example: a start
			// of 0.5 and width of 2.0 give a bisector at 1.5; with the partner at 0.3 the rotation
			// is -1.2.
			double[] angleRange = DrawingUtil.getLargestBondAngle2D(aLock);
			
			// Point the middle of the largest free angle range
			// towards the partner.
			double rotationAngle = bondAngle
			                       - (angleRange[0] + angleRange[1] / 2);

			int numBonds = aLock.getBondCount();

			// Try to find a 'good' rotation for the S group
			double[] badness = new double[1];
	        badness[0] = Double.MAX_VALUE;            
			if ((options & 8) != 0) {
				// just the angle of the sgroup	
				transf.setIdentity();
				transf.setRotation(0, 0, 1, rotationAngle);
				transf.setRotationCenter(aLockLoc);
				sgrpMol.transform(transf);
			} else if (numBonds == 1) {
				// a single bond: rotate by a further 60 degrees
				rotationAngle -= 1.0471975511965976;
				transf.setIdentity();
				transf.setRotation(0, 0, 1, rotationAngle);
				transf.setRotationCenter(aLockLoc);
				sgrpMol.transform(transf);
			} else {
				// Example: numBonds 3 gives angleStep ≈ 2.094. A gap width of 2.0 differs by
				// 0.094, less than 0.209, so the rotation scan runs.
				double angleStep = (2 * Math.PI) / numBonds;
				CTransform3D tmpTransf = new CTransform3D();
				
				double[] savedCoords = createSavedCoordsArray(sgrpMol);
		        int[] savedBondFlags = createSavedBondFlagsArray(sgrpMol);
		        
				if (Math.abs(angleRange[1] - angleStep) < 0.1 * angleStep) {
				// The angle range is close to the even bond spacing:
				// try each bond direction, starting 15 degrees off.

					tryRotations(badness, transf, tmpTransf, aLockLoc, rotationAngle + 0.2617993877991494, angleStep, numBonds, savedCoords);
				} else {
					transf.setIdentity();
					transf.setRotation(0, 0, 1, rotationAngle);
					transf.setRotationCenter(aLockLoc);
					sgrpMol.transform(transf);
					
                    // The single rotation is scored so tryMirror has a baseline to beat.
                    badness[0] = CleanUtil.calcBadness(mol, sgrpMol, null, bonds);
				}
				
				// The return value is unused because sgrpMol is already in its final state whether
				// or not the mirror is kept.
				tryMirror(badness, transf, tmpTransf, bondAngle, aLockLoc, savedCoords, savedBondFlags);
			}
			return;
		}
		// With zero or several bonds, the whole group is translated so its centre lands on the
		// super atom.
		DPoint3 c = sgrpMol.calcCenter();
		DPoint3 location = sa.getLocation();
        double dx = location.x - c.x;
        double dy = location.y - c.y;
        double dz = location.z - c.z;

		CTransform3D transf = new CTransform3D();
		transf.setTranslation(dx, dy, dz);
		sgrpMol.transform(transf);

		if (bonds.length == 2) {
			// Align the attach atoms with the direction of their partners.
			MolAtom aLock1 = getAtomInSgroup(bonds[0], sa);
			MolAtom aLock2 = getAtomInSgroup(bonds[1], sa);
			MolAtom partner1 = bonds[0].getOtherAtom(aLock1);
			MolAtom partner2 = bonds[1].getOtherAtom(aLock2);
			DPoint3 aLockLoc = aLock1.getLocation();
			// The rotation by angle - angle2 about the super atom makes the aLock1→aLock2
			// direction parallel in the plane to partner1→partner2.
			double angle = partner1.getLocation().angle2D(partner2.getX(), partner2.getY());
			double angle2 = aLockLoc.angle2D(aLock2.getX(), aLock2.getY());
            
            transf.setIdentity();
            transf.setRotation(0, 0, 1, angle - angle2);
            transf.setRotationCenter(location);
            sgrpMol.transform(transf);
		}
		
		// After expansion the crossing bonds join member atoms, so getAtomInSgroup inside this
		// call finds them through sgrpMol.
		List locks = translateUnconnectedParts(sa);
        int[] fragIds = mol.getFragIds();
		// check fragments remained unconnected
		for (int i = locks.size() - 1; i >= 0; i--) {
			MolBond mb = (MolBond)locks.get(i);
			MolAtom partner, partner2;
			
			// After the swap, partner is the member atom and partner2 the outside atom.
			partner = mb.getAtom1();
			partner2 = mb.getAtom2();
			if (sgrpMol.contains(partner2)) {
				MolAtom t = partner2;
				partner2 = partner;
				partner = t;
			}
			
			int fi1 = fragIds[mol.indexOf(partner2)];
			
			MolBond other = null;
			MolAtom partner22 = null;
			int otherIndex = -1;
			int fi2 = 0;
			int k = 1;
				
			for (int j = i - 1; j >= 0; j--) {
				MolBond mb0 = (MolBond)locks.get(j);
				MolAtom partner0 = mb0.getAtom1();
				MolAtom partner20 = mb0.getAtom2();
				if (sgrpMol.contains(partner20)) {
					MolAtom t = partner20;
					partner20 = partner0;
					partner0 = t;
				}
				
				fi2 = fragIds[mol.indexOf(partner20)];
				if (fi1 == fi2) {
					other = mb0;
					partner22 = partner0;
					otherIndex = j;
					k++;
				}
			}
			
			// The removal and index bookkeeping work as in contract.
			if (k == 2) {
				// Exactly two bonds lead to the same fragment.
				expand2ConnectedAtoms(partner, mb, partner22, other);
				locks.remove(i);
				locks.remove(otherIndex);
				--i;
			}
		}
	}

	


    // like expand with one bond, also moving the other Sgroup
    private void expandOtherAsThis(SgroupAtom sa) {
        // Follows the single-bond path of expand, and also applies to sMol each transform that
        // stays on sgrpMol, so the two move as one. For any other bond count it does nothing.
        if (bonds.length == 1) {
			// Special case- only one bond:
			// other side of Sgroup has the same direction
			MolAtom aLock = getAtomInSgroup(bonds[0], sa);
            DPoint3 aLockLoc = aLock.getLocation();
            DPoint3 latterLoc = sa.getLocation();
            CTransform3D transf = new CTransform3D();
            transf.setTranslation(latterLoc.x - aLockLoc.x,
                                  latterLoc.y - aLockLoc.y,
                                  latterLoc.z - aLockLoc.z);
            sgrpMol.transform(transf);
            sMol.transform(transf);
            
            aLockLoc.x = latterLoc.x;
            aLockLoc.y = latterLoc.y;
            aLockLoc.z = latterLoc.z;
            
			// Set Sgroup atom in first bond direction.
			MolAtom partner = bonds[0].getOtherAtom(aLock);
			double bondAngle = aLockLoc.angle2D(partner.getX(), partner.getY());

			double[] angleRange = DrawingUtil.getLargestBondAngle2D(aLock);
			
			// Point the middle of the largest free angle range
			// towards the partner.
			double rotationAngle = bondAngle
			                       - (angleRange[0] + angleRange[1] / 2);

			int numBonds = aLock.getBondCount();

			// Try to find a 'good' rotation for the S group
			double[] badness = new double[1];
	        badness[0] = Double.MAX_VALUE;            
			if ((options & 8) != 0) {
				// just the angle of the sgroup	
				transf.setIdentity();
				transf.setRotation(0, 0, 1, rotationAngle);
				transf.setRotationCenter(aLockLoc);
				sgrpMol.transform(transf);
				sMol.transform(transf);
			} else if (numBonds == 1) {
				// a single bond: rotate by a further 60 degrees
				rotationAngle -= 1.0471975511965976;
				transf.setIdentity();
				transf.setRotation(0, 0, 1, rotationAngle);
				transf.setRotationCenter(aLockLoc);
				sgrpMol.transform(transf);
				sMol.transform(transf);
			} else {
				double angleStep = (2 * Math.PI) / numBonds;
				CTransform3D tmpTransf = new CTransform3D();
				
				double[] savedCoords = createSavedCoordsArray(sgrpMol);
		        int[] savedBondFlags = createSavedBondFlagsArray(sgrpMol);
		        
				if (Math.abs(angleRange[1] - angleStep) < 0.1 * angleStep) {
				// The angle range is close to the even bond spacing:
				// try each bond direction, starting 15 degrees off.

					if (tryRotations(badness, transf, tmpTransf, aLockLoc, rotationAngle + 0.2617993877991494, angleStep, numBonds, savedCoords)) {
						sMol.transform(transf);
					}
				} else {
					transf.setIdentity();
					transf.setRotation(0, 0, 1, rotationAngle);
					transf.setRotationCenter(aLockLoc);
					sgrpMol.transform(transf);
					sMol.transform(transf);
					
                    badness[0] = CleanUtil.calcBadness(mol, sgrpMol, null, bonds);
				}
				
				// An accepted mirror leaves its transform in transf; a rejected one was undone on
				// sgrpMol and never reached sMol.
				if (tryMirror(badness, transf, tmpTransf, bondAngle, aLockLoc, savedCoords, savedBondFlags)) {
					sMol.transform(transf);
				}
			}
        }
    }


	
	
	/**
	 * sa and sa2 are member atoms, and a1, a2 their outside partners in one fragment. It tries
	 * translating that fragment so that both bonds reach their desired lengths.
	 */
	private void expand2ConnectedAtoms(MolAtom sa, MolBond b1, MolAtom sa2, MolBond b2) {
	    MolAtom a1 = b1.getOtherAtom(sa);
	    MolAtom a2 = b2.getOtherAtom(sa2);

		DPoint3 p1 = sa.getLocation();
		DPoint3 p2 = sa2.getLocation();	     	

        DPoint3 loc1 = a1.getLocation();
	    DPoint3 loc2 = a2.getLocation();

        double x1 = loc1.x - p1.x;
        double y1 = loc1.y - p1.y;
        double z1 = loc1.z - p1.z;

        double x2 = loc2.x - p2.x;
        double y2 = loc2.y - p2.y;
        double z2 = loc2.z - p2.z;
        // d1 and d2 are the squared current bond lengths.
        double d1 = x1 * x1 + y1 * y1 + z1 * z1;
        double d2 = x2 * x2 + y2 * y2 + z2 * z2;

		double r1 = mol.getDesiredLength(b1);
		double r2 = mol.getDesiredLength(b2);

		// Find a 2D translation t of the fragment giving both bonds their
		// desired length: 2 * (v1 - v2) . t = f and |v1 + t| = r1,
		// solved as a quadratic in the x component of t.
		double f = r1 * r1 - r2 * r2 - d1 + d2;
		double fx = 2 * (x1 - x2);
		double fy = 2 * (y1 - y2);
		// Substituting ty = (f − fx·tx)/fy into (x1+tx)² + (y1+ty)² + z1² = r1² and multiplying by
		// fy² gives a·tx² + b·tx + c = 0, with all three coefficients negated.
		double c = fy * fy * (r1 * r1 - d1) - f * f - 2 * fy * f * y1;
		double b = 2 * (f * fx - fy * fy * x1 + fx * fy * y1);
		double a = -fx * fx - fy * fy;
		// Example: v1 = (0,1,0), v2 = (0,-1,0), r1 = r2 = 1.54 give f = 0, fx = 0, fy = 4, a =
		// -16, b = 0, c ≈ 21.95 and d ≈ 1404.5. The roots are tx ≈ ±1.171 with ty = 0, so |v1+t| =
		// √2.3716 = 1.54.
		double d = b * b - 4 * c * a;
		double eps = 2.3716e-12;

		SelectionMolecule sm = new SelectionMolecule();
		mol.findFrag(mol.indexOf(a1), sm);
		double[] badness = new double[1];
		badness[0] = Double.MAX_VALUE;
		double[] savedCoords = createSavedCoordsArray(sm);

		// The zero translation records the current placement's score as the baseline the two roots
		// must beat.
		tryNewPosition(badness, new DPoint3(0, 0, 0), sm, null, savedCoords); 

		// The roots are tried only when scoring is on, the discriminant is clearly non-negative
		// and the equation is clearly quadratic.
		if ((options & 8) == 0 && d >= eps * eps * eps && Math.abs(a) > eps) {
			double sqrtD = Math.sqrt(d);
			double tx1 = (-b - sqrtD) / (2 * a);
			tryNewPosition(badness, new DPoint3(tx1, (f - fx * tx1) / fy, 0), sm, null, savedCoords);
			double tx2 = (-b + sqrtD) / (2 * a);
			tryNewPosition(badness, new DPoint3(tx2, (f - fx * tx2) / fy, 0), sm, null, savedCoords);
		}
    }
        
	/**
	 * Returns sa0 when the bond touches it, as in the contracted state. Otherwise it returns the
	 * end found in sgrpMol, checking atom1 first, or null when neither end qualifies.
	 */
	private MolAtom getAtomInSgroup(MolBond mb, SgroupAtom sa0) {
		MolAtom atom1 = mb.getAtom1();
		MolAtom atom2 = mb.getAtom2();
		if (!(atom1 == sa0) && !(atom2 == sa0)) {
			// sa0 is missing from sgroup: bond attaches two
			// outside atoms?!
			
			if (sgrpMol.contains(atom1)) {
				return atom1;
			} else if (sgrpMol.contains(atom2)) {
				return atom2;
			} else {
				return null; // cannot find sa;
			}
			
		} 
		return sa0;
	}

	/**
	 * Returns p1 − p2 as a new point, used as the translation that carries p2 onto p1.
	 */
	private static DPoint3 minus(DPoint3 p1, DPoint3 p2) {
		return new DPoint3(p1.x - p2.x, p1.y - p2.y, p1.z - p2.z);
	}

	/**
	 * With bit 8 set, returns null; the save and restore helpers skip on the same bit, so that
	 * null never reaches CleanUtil.
	 */
	private double[] createSavedCoordsArray(MoleculeGraph mgraph) {
	    if ((options & 8) != 0) {
	        return null;
	    }
	    return CleanUtil.createSavedCoordsArray(mgraph);
	}
	
	private void saveCoords(MoleculeGraph mgraph, double[] savedCoords) {
		if ((options & 8) != 0) 
			return;
        CleanUtil.saveCoords(mgraph, savedCoords);
	}
	
	private void restoreCoords(MoleculeGraph mgraph, double[] savedCoords) {
		if ((options & 8) != 0) 
			return;
        CleanUtil.restoreCoords(mgraph, savedCoords);
	}

	/**
	 * The array is sized by the bond count at creation, so the bond count must not grow before
	 * saving or restoring indexes into it.
	 */
	private int[] createSavedBondFlagsArray(MoleculeGraph mol) {
		if ((options & 8) != 0) 
			return null;
		return new int[mol.getBondCount()];
	}
	
	/**
	 * Copies each bond's flags by bond index.
	 */
	private void saveBondFlags(MoleculeGraph mol, int[] savedFlags) {
		if ((options & 8) != 0) 
			return;
		 int size = mol.getBondCount();
		 for (int i = 0; i < size; i++) {
		     savedFlags[i] = mol.getBond(i).getFlags();
		 }
	}

	/**
	 * Writes the flags back by the same index order used when saving.
	 */
	private void restoreBondFlags(MoleculeGraph mol, int[] savedFlags) {
		if ((options & 8) != 0) 
			return;
		 int size = 0;
		 size = mol.getBondCount();
		 for (int i = 0; i < size; i++) {
		     mol.getBond(i).setFlags(savedFlags[i]);
		 }
	}
	
}
