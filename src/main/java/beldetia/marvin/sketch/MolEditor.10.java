package beldetia.marvin.sketch;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.modules.ArrowSM;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MoleculeUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.io.Serializable;

public class MolEditor implements Serializable, StereoConstants {

	public static int ARRANGE_FRONT = 0;
	public static int ARRANGE_BACK = 1;

	private transient PointedObject pntObject;
	private MDocument document;

	private double stickdst;

	private double mergedst;    // join field unit

	/**
	 * Mouse moved or not during dragging
	 */
	boolean dragged;

	private double ptrX, ptrY;

	private double prevPtrX, prevPtrY;

	private MolPainter painter;

	private MDocument curfrag;

	public MoleculeGraph flyingBondMol;
	Molecule atomBranchPiece;

	/**
	 * Actual atom/bond piece to be drawn (for incremental drawing of atoms/bonds
	 * to an existing structure)
	 * @see #setPiece0
	 */
	private Molecule piece;

	/** molecule to be shown (drawn with dashed lines) */
	private Molecule showMolecule;

	private boolean paintOnlyShowMolecule = false;

	private SketchMode sketchMode;
	/**
	 * If piece is bond, used to indicate that the system is in the middle
	 * of a bond drawing operation
	 */
	public boolean bondrawMode;

	// if piece is bond this is the current bond length
	private double thisBondlen;
	// Used to keep track of the bond's initial atom when setting bond length
	MolAtom jointAtom = null;
	private MolJoin curfragJoin = null;

    private boolean isAttachmentPointChanged(MolAtom curhitatom, MolAtom hb) {
        // Because && binds tighter than ||, this is true either for atno 134 whose R-group matches
        // that of hb, or for atno 138 whose attachment point order is still unset (-1).
        return curhitatom.getAtno() == 134 && rgroupIdOf(hb) == curhitatom.getRgroup() || 
        (curhitatom.getRgroupAttachmentPointOrder() == -1 && curhitatom.getAtno() == 138);
    }

    private void removeSuperfluousAttachmentPoints(MoleculeGraph mg) {
        // check attachment points if they are still necessary
		MoleculeGraph mergedMol = mg.getGraphUnion();
        Molecule actMol = mg instanceof Molecule ? (Molecule) mg : null;
        RgMolecule rgMol = mg instanceof RgMolecule ? (RgMolecule) mg : null;
        for (int i = 0; i < mergedMol.getAtomCount(); ++i) {
            MolAtom ma = mergedMol.getAtom (i);
            // Any atom with a nonzero attach value that lies in no Sgroup has it reset to 0 and
            // its valence rechecked. When mg is not a Molecule there is no Sgroup lookup, so every
            // such atom is reset.
            if (ma.getAttach() != 0) {
                boolean inRgroup = rgMol != null? rgMol.rgroupIndexOf(ma) >= 0 : false;
                boolean inSgroup = actMol != null? actMol.findSgroupContaining(ma) != null : false;
                if (!inSgroup) {
                    ma.setAttach(0);
                    ma.valenceCheck();
                }
            }
        }
    }

	/*
	 * sets ma's coordinate of ma connecting only one atom to a good ligand
	 * length
	 */
	private void correctBondlen1(MolAtom ma) {
		// The atom must have at least one bond of nonzero length, and only bond 0 is used. The
		// atom slides along that bond until it sits at the desired length from its neighbour. For
		// example, desired 1.54 over current 3.08 gives a factor of 0.5, so (3.08,0,0) with the
		// neighbour at the origin moves to (1.54,0,0).
		MolBond bond = ma.getBond(0);
		MolAtom fma = bond.getOtherAtom(ma);

		if (fma != null) {
			double fldist = getMol().getDesiredLength(bond) / bond.getLength();

			ma.setXYZ(
					fma.getX() + ((ma.getX() - fma.getX()) * fldist),
					fma.getY() + ((ma.getY() - fma.getY()) * fldist),
					fma.getZ() + ((ma.getZ() - fma.getZ()) * fldist));
		}
	}

	private void correctBondlen2(MolAtom ma) {
	}

	public void setPaintOnlyShowMolecule(boolean paintOnlyShowMolecule) {
		this.paintOnlyShowMolecule = paintOnlyShowMolecule;
	}

	public void showPossibleMolecule(Molecule showmol, boolean dragged) {
		showPossibleMolecule(showmol, dragged, false);
	}

	public void showPossibleMolecule(Molecule showmol, boolean dragged, boolean forcemol) {
		// The rotation only runs when the pointer is over an atom, and forcemol skips it. It turns
		// about z around atom 0, so the free atom keeps its place.
		if (pntObject instanceof AtomPO && !forcemol) {
			MolAtom pointedatom = ((AtomPO) pntObject).getAtom();
			MolAtom freeatom = showmol.getAtom(0);
			DPoint3 freeatoma = freeatom.getLocation();

			// angle of rotation between pointed atom and free atom
			double theta = getInitialRotationAngle(pointedatom, freeatom);

			CTransform3D transf = new CTransform3D();
			transf.setRotation(0.0, 0.0, 1.0, theta);
			transf.setRotationCenter(freeatoma);
			showmol.transform(transf);
		}
		this.dragged = dragged;
		paintOnlyShowMolecule = dragged;
		showMolecule = showmol;
		// The current piece is saved so the end of the drawing can put it back at the pointer.
		atomBranchPiece = getPiece();
	}

	/** Rotates the shown molecule towards the pointer.
	 * @param mode if bit 1 is set, the rotation angle is not rounded to 15 degrees
	 * */
	public boolean beginPossibleMoleculeDrawing(int mode) {
		DPoint3 pos = getPointerPos();

		if (showMolecule != null) {
			dragged = true;
			paintOnlyShowMolecule = false;

			DPoint3[] freeatoma = getPointsForRotationAngle();

			// The view rotation is centred on the free atom, so the angles below are measured as
			// seen on screen without moving the pivot.
			CTransform3D transf0 = painter.getRTransform();
			CTransform3D transf1 = new CTransform3D();
			transf1.setTranslation(- freeatoma[0].x, -freeatoma[0].y, -freeatoma[0].z);
			transf0.setTranslation(freeatoma[0]);
			transf0.mul(transf1);

			transf0.transform(pos);

			transf0.transform(freeatoma[0]);
			transf0.transform(freeatoma[1]);

			// angle of rotation between pointed atom and free atom
			double ptrtheta =
					pos.angle2D(freeatoma[0].x, freeatoma[0].y);

			double stheta =
					freeatoma[1].angle2D(freeatoma[0].x, freeatoma[0].y);

			CTransform3D transf = new CTransform3D();
			// Example of the rounding: a 0.30 rad difference divided by PI/12 (0.2618) is 1.15,
			// which rounds to 1, giving a 15 degree turn.
			if ((mode & 1) != 0) {
				transf.setRotation(0.0, 0.0, 1.0, ptrtheta - stheta);
			} else {
				double roundAngle = Math.PI / 12; //15 deg
				transf.setRotation(0.0, 0.0, 1.0, roundAngle * Math.round((ptrtheta - stheta)/roundAngle));
			}

			transf.setRotationCenter(freeatoma[0]); // this is in rotated coordinate system!

			// The z rotation from the view frame is wrapped between the inverse and forward view
			// transforms, so it acts on model coordinates.
			transf0 = painter.getInvRTransform();
			transf0.mul(transf);
			transf0.mul(painter.getRTransformRef());

			transf0.setRotationCenter(freeatoma[0]);
			showMolecule.transform( transf0 );

			return true;
		} else {
			return false;
		}

	}

	private DPoint3[] getPointsForRotationAngle() {
		DPoint3[] freeatoma = new DPoint3[2];
		// Atoms 0 and 1 are the pivot and the direction point, so at least two atoms are needed
		// unless the contracted-Sgroup case below applies.
		Molecule _showMolecule = showMolecule.cloneMolecule();
		MolAtom freeatom = _showMolecule.getAtom(0);
		MolAtom ligand = _showMolecule.getAtom(1);
		if (_showMolecule.getSgroupCount() > 0) {
			int N_fatoms = _showMolecule.getSgroup(0).getAtomCount();
			// An Sgroup holding every atom of its parent is taken as contracted. The pivot becomes
			// its first free attach atom and that atom's first ligand, so at least one such atom
			// must exist.
			if (_showMolecule.getSgroup(0).getParentMolecule().getAtomCount() == N_fatoms) {
				//Contracted Sgroups have only one atom in their Molecule object.
				// so this must be a contracted Sgroup
				// NOTEME: get the appropriate
				// attachement atom instead if there are more of them!
				MolAtom expLigands[] = ((SuperatomSgroup)_showMolecule.getSgroup(0)).getFreeLegalAttachAtoms();
				freeatom = expLigands[0];
				ligand = freeatom.getLigand(0);
			}
		}
		freeatoma[0] = freeatom.getLocation();
		freeatoma[1] = ligand.getLocation();
		return freeatoma;
	}

	/** Finishes drawing of the shown molecule by joining it to the edited molecule.
	 * @return  2 if the shown molecule was joined, 0 if there was no shown molecule */
	public int endShowMoleculeDrawing() {
		// Even with nothing shown, a saved piece is still restored at the pointer.
		if (showMolecule == null) {
			if (atomBranchPiece != null) {
				atomBranchPiece.moveTo(getPointerPos());
				setPiece0 (atomBranchPiece, null);
				atomBranchPiece = null;
			}
			return 0;
		}

		// join fieldunits
		double stickdst = this.stickdst * 1.54;
		double mergedst = this.mergedst * 1.54;
		Molecule cmol = getMol();
		synchronized(cmol.getLock()){
			CTransform3D transf = painter.getRTransformRef();
			int joinLogic = 5;
			if (showMolecule.getSgroupCount() > 0) {
				// if the molecule we draw is a contracted Sgroup, we have to handle it specially
				if (((SuperatomSgroup)showMolecule.getSgroup(0)).isExpanded()) {
					PointedObject top = getPointedObject();
					MolAtom pointedatom = top instanceof AtomPO ? ((AtomPO) top).getAtom() : null;
					if (pointedatom != null && pointedatom.getBondCount() == 1) {

						if (!dragged) {
							showMolecule.contractSgroups();
							DPoint3 location = new DPoint3();
							// Only when the pointed atom has exactly one bond is the contracted
							// group centred and placed on that atom.
							showMolecule.calcCenter(location);
							showMolecule.setLocation(location);
							showMolecule.moveTo(pointedatom.getLocation());
							MolJoin mjfrag = new MolJoin(cmol, showMolecule, stickdst, mergedst, null, transf);
							mjfrag.join(showMolecule, joinLogic);
							SuperatomSgroup rgroup = (SuperatomSgroup)cmol.getSgroup(cmol.getSgroupCount()-1);
							rgroup.expand(0);
						} else {

							// After a drag, coordinates are saved before contraction and restored
							// onto the expanded group, so the user's rotation survives the join.
							double[] savedCoords = CleanUtil.createSavedCoordsArray(showMolecule);
							CleanUtil.saveCoords(showMolecule, savedCoords);

							showMolecule.contractSgroups();
							DPoint3 location = new DPoint3();
							showMolecule.calcCenter(location);
							showMolecule.setLocation(location);
							showMolecule.moveTo(pointedatom.getLocation());

							MolJoin mjfrag = new MolJoin(cmol, showMolecule, stickdst, mergedst, null, transf);
							mjfrag.join(showMolecule, joinLogic);
							int index = cmol.getSgroupCount();
							SuperatomSgroup rgroup = (SuperatomSgroup)cmol.getSgroup(index-1);
							rgroup.expand(0);

							CleanUtil.restoreCoords(cmol.getSgroup(index-1).getSgroupGraph(), savedCoords);
						}
					} else {
						showMolecule.contractSgroups();
						MolJoin mjfrag = new MolJoin(cmol, showMolecule, stickdst, mergedst, null, transf);
						mjfrag.join(showMolecule, joinLogic);

						SuperatomSgroup rgroup = (SuperatomSgroup)cmol.getSgroup(cmol.getSgroupCount()-1);
						rgroup.expand(0);
					}
				} else {
					MolJoin mjfrag = new MolJoin(cmol, showMolecule, stickdst, mergedst, null, transf);
					mjfrag.join(showMolecule, joinLogic);
				}

			} else {
				MolJoin mjfrag = new MolJoin(cmol, showMolecule, stickdst, mergedst, null, transf);
				mjfrag.join(showMolecule, joinLogic);
			}
		}

		// Return piece to original, and clean its original object
		if (atomBranchPiece != null) {
			atomBranchPiece.moveTo(getPointerPos());
			setPiece0 (atomBranchPiece, null);
			atomBranchPiece = null;
		}

		// This reset makes isShowMoleculeSet false again.
		dragged = false;
		showMolecule = null;

		return 2;
	}

	/** Clear show molecule.
	 */
	public void clearShowMolecule() {
		showMolecule = null;
	}

	public boolean isShowMoleculeSet() {
		return showMolecule != null;
	}

	/** Invoked when the mouse button is pressed on a bond or atom in bond drawing mode.
	 */
	void beginBondDrawing(MolAtom hb, MolAtom hwa) {
		beginBondDrawing(hb, hwa, null);
	}

	/** Invoked when the mouse button is pressed on a bond or atom in bond drawing mode.
	 */
	void beginBondDrawing(Molecule pieceMol) {
		beginBondDrawing(pieceMol.getAtom(0), pieceMol.getAtom(1), pieceMol);
	}

	/** Invoked when the mouse button is pressed on a bond or atom in bond drawing mode.
	 * @param pieceMol   New bond piece (shallow copy). Null if the bond given in piece
	 *                   should be displayed.
	 */
	private void beginBondDrawing(MolAtom hb, MolAtom hwa, Molecule pieceMol) {
		// piece must already hold a bond. An atno of 0 is looked up as 6 for the desired length.
		Molecule cmol = getMol();
		MolBond bond = piece.getBond(0);
		int atno = hwa.getAtno();

		if (atno == 0) {
			atno = 6;
		}

		PointedObject top = pntObject;

		if (top != null && top instanceof AtomPO) {
			MolAtom pointedatom = ((AtomPO) top).getAtom();
			hb.setLocation(pointedatom.getLocation());
			thisBondlen = cmol.getDesiredLength(pointedatom.getAtno(), atno, bond.getType());
		} else {
			thisBondlen = cmol.getDesiredLength(6, atno,  bond.getType());
		}

		if (pieceMol == null) {
			pieceMol = BondSM.createMolFromBond(bond, hb, hwa);
		}

		// curfrag follows the pointer exactly. flyingBondMol is a separate copy that gets the
		// regularized length and angle.
		setCurfrag( new MDocument(pieceMol)); // current fragment in rubber-band mode
		flyingBondMol = pieceMol.cloneMolecule();
		bondrawMode = true;
		doBondDrawing(0);
	}

	/** Moves the dragged atom of the flying bond to the pointer and regularizes the bond;
	 *  unless bit 1 of mode is set, the bond angle is rounded to 15 degrees.
	 *  @return whether the pointer has moved
	 */
	boolean doBondDrawing(int mode) {
		// Atom 1 tracks the pointer and atom 0 of the flying copy is the fixed start. The angle is
		// measured in the view frame.
		MolAtom dragatom = curfrag.getMainMoleculeGraph().getAtom(1);
		dragatom.setLocation(getPointerPos());
		MolAtom mdnoatom = flyingBondMol.getAtom(0);
		DPoint3 l1 = dragatom.getLocation(); // current location
		DPoint3 l2 = mdnoatom.getLocation();   // location of mdnoatom

		if (mdnoatom.isPseudo()) {
			dragatom.setAliasstr(mdnoatom.getAliasstr());
		}

		DPoint3 transf[] = new DPoint3[2];
		transf[0] = l1;
		transf[1] = l2;

		CTransform3D transform = painter.getRTransformRef();
		transform.transform(transf[0]);
		transform.transform(transf[1]);

		double bondAngle = 0;
		double dx = transf[0].x - transf[1].x;
		double dy = transf[0].y - transf[1].y;

		// When there is no displacement the angle stays 0.
		if (dx != 0 || dy != 0)
			bondAngle = Math.atan2(dy, dx);

		double rotationStep = Math.PI / 12; //15 deg
		if ((mode & 1) != 0) {
			regularize(mdnoatom, flyingBondMol.getAtom(1), thisBondlen, bondAngle);
		} else {
			// For example, 50 degrees gives 50/15 = 3.33, which rounds to 3, so the bond is drawn
			// at 45 degrees.
			regularize(mdnoatom, flyingBondMol.getAtom(1), thisBondlen, rotationStep * Math.round(bondAngle / rotationStep));
		}
        return ptrX != prevPtrX || ptrY != prevPtrY;
	}

	public boolean endBondOrChainDrawing() {
	    boolean changed = false;
		// join fieldunits
		double stickdst = this.stickdst * 1.54;
		double mergedst = this.mergedst * 1.54;
		Molecule cmol = getMol();
        synchronized(cmol.getLock()){
            MoleculeGraph bmol = curfrag.getMainMoleculeGraph();
            CTransform3D transf = painter.getRTransformRef();
            MolJoin mjfrag = new MolJoin(cmol, bmol, stickdst, mergedst, jointAtom, transf, 0);
            MolJoin mjnewfrag = new MolJoin(cmol, flyingBondMol, stickdst, mergedst, jointAtom, transf, 0);

            MolAtom[] prim = mjfrag.getPrimary();
            MolAtom[] primnew = mjnewfrag.getPrimary();

            MolAtom[] atoms = bmol.getAtomArray();
            
            MolAtom fatom1 = atoms[0];
            MolAtom fatom2 = atoms[1];
            
            // Primary entries come in pairs, and odd entries are compared with fragment atoms.
            // With no primary atoms, or when the second entry is the rubber-band start atom, the
            // regularized flying bond is joined instead.
            if (prim == null || (prim.length == 2 && prim[1] == fatom1)) {
            		setCurfrag( new MDocument(flyingBondMol)); 
            		bmol = flyingBondMol;
            		mjfrag = mjnewfrag;
            		prim = primnew;
            }
            checkRgroupAttachmentpoints(cmol);
            // This early return skips the cleanup after the lock block, so bondrawMode, curfrag
            // and the saved piece stay as they are.
            if (prim != null && prim.length > 2 && !MolJoin.canBeBound(prim[2])) {
                return false;
            }
            atoms = bmol.getAtomArray();
            
            MolBond fbond = bmol.getBond(0);
            MolAtom Mforbatom = fbond.getAtom1();
            MolAtom Mforfatom = fbond.getAtom2();
            
            // check if new bond is long enough
            DPoint3 l1 = Mforbatom.getLocation();
            DPoint3 l2 = Mforfatom.getLocation();
            transf.transform(l1);
            transf.transform(l2);
            double l1l2dist = l1.distance(l2);        // bondlength
            double de = ptrX - l1.x;
            double fe = ptrY - l1.y;
            double edst = de * de + fe * fe;
            int primCount = prim != null ? prim.length / 2 : 0;
            // The bond is terminal when its end atom appears as a fragment atom in the first or
            // second primary pair.
            boolean terminal = primCount != 0 
            && (prim[1] == Mforfatom || (primCount == 2 && prim[3] == Mforfatom));

            // Nothing is added on a drag whose pointer ends near the start, that is, squared
            // distance at most a quarter of the screen bond length. For a 40 px bond the pointer
            // must be within about 3.2 px.
            if (!(edst <= 0.25 * l1l2dist && dragged)) {
                if (primCount == 0) {
                    if (Mforbatom.getAtno() == 0) {
                        Mforbatom.setAtno(6);
                    }
                    if (Mforfatom.getAtno() == 0) {
                        Mforfatom.setAtno(6);
                        PointedObject po = pntObject;
                        // Set a default direction of bonding if the drop was close and not on an atom
                        if (edst < stickdst * stickdst && (po == null || !(po instanceof AtomPO))) {
                            // This turns the free end 30 degrees from the axis. For a length of 1,
                            // x shifts by -(1-0.866) = -0.134 and y by +0.5, and the inverse view
                            // transform returns the point to model coordinates.
                            l2.x -= l1l2dist - Math.cos(30*Math.PI/180.0) * l1l2dist;
                            l2.y += Math.sin(30*Math.PI/180.0) * l1l2dist;
                            painter.getInvRTransformRef().transform(l2);
                            Mforfatom.setLocation(l2);
                        }
                    }
                } else {
                    if (prim[1] != Mforbatom && (primCount == 1 || prim[3] != Mforbatom)) {
                        if (Mforbatom.getAtno() == 0) {
                            Mforbatom.setAtno(6);
                        }
                    }
                    if (!terminal && Mforfatom.getAtno() == 0) {
                        Mforfatom.setAtno(6);
                    }
                }
                // In a chain every atom after the first that still has atno 0 gets 6.
                if (atoms.length > 2) {
                    for (int i = 1; i < atoms.length; i++) {
                        if (atoms[i].getAtno() == 0) {
                            atoms[i].setAtno(6);
                        }
                    }
                }

                boolean crounded = true;
                MolBond[] crs = mjfrag.getCorrupt();

                // If the join reports the new bond itself as corrupt, no join happens.
                if (crs != null) {
                    for (int i = 0; i < crs.length; i++) {
                        if (crs[i] == fbond) {
                            crounded = false;

                            break;
                        }
                    }
                }

                // join
                if (crounded && l1l2dist > stickdst) {
                    MDocument mret = join(mjfrag, curfrag, 4);

                    if (mret != null) {
                        setCurfrag(mret);
                    }
                    restoreNonReactionIfPossible();

                    for (int i = 0; i < atoms.length; i++) {
                        atoms [i].valenceCheck();
                    }

                    // An unjoined start atom left at Z 0 takes the Z of a joined end atom.
                    if (!mjfrag.isJoin(Mforbatom) && Mforbatom.getZ() == 0.0) {
                        if (mjfrag.isJoin(Mforfatom)) {
                            Mforbatom.setZ(Mforfatom.getZ());
                        }
                    }
                    if (prim != null) {
                        for (int i = 0; i < prim.length; i++) {
                            MolAtom primAtom = prim[i];
                            
                            // Existing atoms reached by the join lose their implicit hydrogen
                            // count and are revalidated.
                            if (primAtom != Mforbatom && primAtom != Mforfatom && primAtom.getParent() != bmol) {
                            		//changing an ligand of a chain - delete implicit hcount   
                                primAtom.setImplicitHcount(0);
                                primAtom.valenceCheck();
                            }
                        }
                    }
                    ungroupSgroupOf(fbond);
                    changed = true;
                }
            }
            	if (cmol.getDim() < 3 && isTransform3D()) {
            		cmol.setDim(3);
            	}
            
		}
        if (changed) {
            historize();
        }
        pntAB(false);
        clearCurfrag();
        curfragJoin = null;
        setPntbond(null);
        
        bondrawMode = false;
        if (atomBranchPiece != null) {
			atomBranchPiece.moveTo(getPointerPos());
			setPiece0 (atomBranchPiece, null);
			atomBranchPiece = null;
		}
        
        return changed;
    }

    private void checkRgroupAttachmentpoints(MoleculeGraph cmol) {
        if (flyingBondMol == null) {
            return;
        }
        // New order numbers continue after the current maximum. With a maximum of 2, two unset
        // atoms get 3 and 4.
        int maxRgroupAttachmentPointOrder = cmol.getMaxRgroupAttachmentPointOrder();
        for (MolAtom ma : flyingBondMol.getAtomArray()) {
            if (ma.getAtno() == 138 && ma.getRgroupAttachmentPointOrder() == -1) {
                ma.setRgroupAttachmentPointOrder(maxRgroupAttachmentPointOrder + 1);
                maxRgroupAttachmentPointOrder++;
            }
        }
    }

    void beginChainDrawing(MolAtom sfa) {
		PointedObject top = pntObject;
		// The clone is taken before sfa moves onto the pointed atom.
		MolAtom fatom1 = (MolAtom) sfa.clone();
		if (top != null && top instanceof AtomPO) {
			MolAtom pointedatom = ((AtomPO) top).getAtom();
			sfa.setLocation(pointedatom.getLocation());
		}
		thisBondlen = 1.54;
		Molecule pieceMol = BondSM.createBondMol(1, sfa, fatom1);
		setCurfrag(new MDocument(pieceMol)); // current fragment in rubber-band mode
		flyingBondMol = pieceMol.cloneMolecule();
		bondrawMode = true;
		doChainDrawing();
	}

	/**
	 * Regenerates the chain towards the pointer and updates the flying copy of it.
	 * @return whether the pointer has moved
	 */
	boolean doChainDrawing() {
		DPoint3 locationToDraw = getPointerPos();
		Molecule chainMol = (Molecule)curfrag.getMainMoleculeGraph();
		int oldAtomCount = chainMol.getAtomCount();
		ChainSM.regenerateChain(chainMol, locationToDraw, painter.getRTransformRef(), painter.getInvRTransformRef() );
		// With an unchanged atom count only coordinates are copied, which assumes the flying copy
		// has the same atoms. Otherwise it is recloned.
		if (chainMol.getAtomCount() == oldAtomCount) {
			for (int i = 0; i < oldAtomCount; i++) {
				DPoint3 newCoords = chainMol.getAtom(i).getLocation();
				flyingBondMol.getAtom(i).setLocation(newCoords);
			}
		} else {
			flyingBondMol = chainMol.cloneMolecule();
		}
		return ptrX != prevPtrX || ptrY != prevPtrY;
	}

	public int endArrowDrawing(MRArrow arrow, DPoint3 spoint, DPoint3 epoint) {
		MoleculeGraph mol_ = getDocument().getMainMoleculeGraph();
        RxnMolecule rxnmol = null;
        DPoint3[] pnts = {spoint, epoint};
		// An R-group root that is already a reaction is rebuilt in place. Any other root is
		// wrapped in a new reaction that becomes the root.
		if (mol_ instanceof RgMolecule) {
            RgMolecule rgMol = (RgMolecule)mol_;
            if (rgMol.getRoot() instanceof RxnMolecule) {
                rxnmol = (RxnMolecule)rgMol.getRoot();
                rxnmol.rebuildStructures(pnts, rxnmol.getReactionArrowType());
            } else {
                rxnmol = RxnMolecule.createReaction(mol_ instanceof RgMolecule ? ((RgMolecule)mol_).getRoot() : mol_, pnts);
                rxnmol.setReactionArrow(arrow);
                rgMol.setRoot(rxnmol);
            }
		} else if (mol_ instanceof RxnMolecule) {
            rxnmol = (RxnMolecule)mol_;
			// In this branch and the next, sketchMode must be an ArrowSM.Reaction, or the cast
			// throws.
			rxnmol.rebuildStructures(pnts, ((ArrowSM.Reaction)sketchMode).getType());
		} else {
			rxnmol = RxnMolecule.createReaction(mol_, pnts);
			rxnmol.setReactionArrow(arrow);
			rxnmol.setReactionArrowType(((ArrowSM.Reaction)sketchMode).getType());
			document.setMainMoleculeGraph(rxnmol);
		}
				
		return 2;
	}

    public boolean canArrangeCrossingBond(MolBond bond, int arrangeMode) {
        // Only 2D molecules are checked. Front looks at bonds after this one in bond order and
        // back at bonds before it. If the bond is not in the graph (index -1), front scans every
        // bond and back scans none.
        if (getMolDim() == 2) {
            MoleculeGraph mg = getMol().getGraphUnion();
            if (arrangeMode == ARRANGE_FRONT) {
                return hasCrossing(bond, mg, mg.indexOf(bond) + 1, mg.getBondCount());
            } else if (arrangeMode == ARRANGE_BACK) {
                return hasCrossing(bond, mg, 0, mg.indexOf(bond));
            }
        }
        return false;
    }

    private static boolean hasCrossing(MolBond bond, MoleculeGraph mg, int start, int end) {
        for (int i = start, n = mg.getBondCount(); i < end; ++i) {
            if (MolPainter.crossing(mg, bond, mg.getBond(i)) != null) {
                return true;
            }
        }
        return false;
    }

    public void arrangeCrossingBond(MolBond b, int arrangeMode) {
        MoleculeUtil.arrangeCrossingBonds(b, getMol(), arrangeMode == ARRANGE_FRONT);
        historize();
    }

}
