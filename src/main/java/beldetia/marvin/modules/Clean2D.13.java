package beldetia.marvin.modules;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.util.BondTable;
import java.util.BitSet;

public class Clean2D extends MarvinModule implements StereoConstants {

	/**
	 * Moves the atoms of fragment <code>id</code> so that atom v3 is placed at
	 * angle fi from v1 at the desired bond length, then rotates the fragment
	 * around v3; moved atoms get flag 0x800 in flagFrag.
	 */
	private static void attachRingsWithId(int v1, int v2, int v3, int v4, int bidx, double fi, int id, int[] fragidid, boolean make3D, int[][] b3bonds, BondTable bidtable, double[][] bangs, int[] flagFrag, MoleculeGraph cg, BitSet transformed) {
		int n;
		CTransform3D cT = new CTransform3D();
		double l = cg.getDesiredLength(cg.getBond(bidx));
		double dx = cg.getAtom(v2).getX()-cg.getAtom(v1).getX();
		double dy = cg.getAtom(v2).getY()-cg.getAtom(v1).getY();
		double cosf = Math.cos(fi);
		double sinf = Math.sin(fi);
		double rx = cosf*dx - sinf*dy;
		double ry = cosf*dy + sinf*dx;
		double realdist = Math.sqrt(rx*rx + ry*ry);
		// Translates the fragment so that v3 lands on v1 plus the rotated v1-to-v2 direction,
		// scaled to the desired bond length. Example: dx=1, dy=0 and fi=π/2 give (rx,ry)=(0,1), so
		// with l=1.5, v3 goes to v1+(0,1.5). v1 and v2 must not coincide, or realdist is 0 and the
		// new coordinates become NaN.
		cT.setTranslation((cg.getAtom(v1).getX() + rx/realdist*l) - cg.getAtom(v3).getX(),(cg.getAtom(v1).getY() + ry/realdist*l) - cg.getAtom(v3).getY(), 0);
		CTransform3D cT1 = new CTransform3D();
		MolAtom a = cg.getAtom(v3);
		int[] b3 = b3bonds[v3];
		int v2idx3 = 0;
		// Scans the neighbours of v3 from the end for one in fragment id. If none matches, v2idx3
		// keeps the last value examined (b3[0]), and it stays 0 when v3 has no neighbours.
		for (int i = b3.length-1; i >= 0; i--) {
			v2idx3 = b3[i];
			// Only the low 16 bits of fragidid hold the fragment id.
			if ((fragidid[v2idx3]&0xffff) == id) {
				break;
			}
		}
		int bid1 = bidtable.getBondIndex( v3 , v2idx3);
		DPoint3 a1coo = a.getLocation();
		DPoint3 a2coo = cg.getAtom(v2idx3).getLocation();
		DPoint3 a3coo = cg.getAtom(v1).getLocation();
		double ang1 = a1coo.angle2D(a2coo.x, a2coo.y);
		cT.transform(a1coo);
		double ang0 = ang1 - a1coo.angle2D(a3coo.x,a3coo.y);
		// Rotates about v3 so that the angle between the new bond bidx and bond bid1 inside the
		// fragment becomes bangs[bidx][bid1].
		cT1.setRotation(0,0,1,bangs[bidx][bid1] - ang0);
		cT1.setRotationCenter(a.getLocation());
		// Composes the rotation with the translation. The two do not commute, so changing the
		// order changes where the fragment ends up.
		cT.mul(cT1);
		
		n = fragidid.length;
		for (int i = 0; i < n ; i++) {
			if ((fragidid[i]&0xffff) == id) {
				MolAtom trAtom = cg.getAtom(i);
				trAtom.transform(cT,false);
				flagFrag[i] |= 0x800;
				// A Z of 2.0 marks moved atoms, and v3 is always marked. storeStereoInFlags with
				// needsBestLigands, and coordinatesNot0D with flag set, read this marker.
				if (make3D || v3 == i) {
					if (transformed != null) {
						transformed.set(i);
					}
					trAtom.setZ(2.0);
				}
			}
		}
	}

	static int[] storeStereoInFlags(MoleculeGraph mol, int[][] rings, BondTable bt, boolean isFraction, boolean needsBestLigands, boolean needsOnlyBondStereo) {
		int[] tmp = null;
		if (!needsOnlyBondStereo) {
			int j, n;
			n = mol.getAtomCount();
			tmp = new int[n];
			for (j = 0, n = tmp.length; j < n; j++) {
				if (mol.getDim() == 3) {
					tmp[j] = mol.getParity(j);
				} else {
					tmp[j] = mol.getLocalParity(j);
				}
			}
			for (int i = 0, nn = mol.getAtomCount(); i < nn ; i++) {
				MolAtom at = mol.getAtom(i);
				// Atom parity goes into the flag bits under mask 7. Zero or negative parity clears
				// them.
				if (tmp[i] > 0) {
					at.setFlags(tmp[i],7);
				} else {
					at.setFlags(0, 7);
				}
			}
		}
		
		
		int bibnd = mol.getBondCount();
		int[] bflag = new int[bibnd];

		
		if (isFraction) {				// stereo_code of fraction is calculated
			for (int i = 0, nn = mol.getBondCount(); i < nn ; i++) {
				int bstereo = 0;		// stereo_code = crossed/up/down
				MolBond bond = mol.getBond(i);
				// Non-double bonds and bonds with both 0xc0 bits set are skipped, but their flags
				// still go into bflag.
				if ((bond.getFlags() & 0xc0) != 192 && bond.getType() == 2) {
					MolAtom a1 = bond.getAtom1();
					MolAtom a2 = bond.getAtom2();
					if (a1.getBondCount() > 1 && a2.getBondCount() > 1) {
						MolAtom cta1 = null;
						MolAtom cta2 = null;
						if (needsBestLigands) {
							// Takes the last ligand of a1, other than a2, whose Z is 2.0. cta2 is
							// searched only once cta1 has been found.
							for (int j = a1.getBondCount()-1; j >= 0 && cta1 == null; j--) {
								MolAtom a = a1.getLigand(j);
								if (a == a2) continue;
								if (a.getZ() == 2.0) {
									cta1 = a;
								}
							}
							if (cta1 != null) {
								for (int j = a2.getBondCount()-1; j >= 0 && cta2 == null; j--) {
									MolAtom a = a2.getLigand(j);
									if (a == a1) continue;
									if (a.getZ() == 2.0) {
										cta2 = a;
									}
								}
							}
							if (cta1 != null && cta2 != null) {
								double[][] clp = new double[4][2];
								MolAtom uh1 = a1;
								MolAtom uh2 = a2;
								clp[0][0] = cta1.getX();
								clp[0][1] = cta1.getY();
								clp[1][0] = uh1.getX();
								clp[1][1] = uh1.getY();
								clp[2][0] = uh2.getX();
								clp[2][1] = uh2.getY();
								clp[3][0] = cta2.getX();
								clp[3][1] = cta2.getY();
								bstereo = getStereo2(clp[0], clp[1], clp[2], clp[3]);
							}
						} else {
							cta1 = bond.getCTAtom1();
							cta2 = bond.getCTAtom4();
							bstereo = mol.getStereo2(bond, cta1, cta2);
						}
						// A result of 512 leaves the bond flags unchanged.
						if (bstereo != 512) {
							bond.setStereo2Flags(cta1, cta2, bstereo);
						}
					}
				}
				bflag[i] = bond.getFlags();
			}
		} else {
			for (int i = 0; i < bibnd; i++) {
				int bstereo = 0;
				MolBond bond = mol.getBond(i);
				if (bond.getType() == 2) {
					MolAtom cta1, cta2;
					if ((cta1 = bond.getCTAtom1()) != null && (cta2 = bond.getCTAtom4()) != null) {
						bstereo = mol.getStereo2(bond, cta1, cta2);
						// Only writes when both 0xc0 bits are set in the result. The 448 mask
						// covers those bits plus 0x100, and all three are cleared when the bond
						// cannot be cis/trans or lacks a reference atom on either end.
						if ((bstereo & 0xc0) == 192) {
							if (!mol.canBeCT(mol.indexOf(bond.getAtom1()), mol.indexOf(bond.getAtom2()))) {
								bond.setFlags(0,448);
							} else {
								bond.setFlags(bstereo,448);
							}
						}
					} else {
						bond.setFlags(0,448);
					}
				}
				bflag[i] = bond.getFlags();
			}
		}
		
		// This runs after bflag has been filled, so the returned flags still hold the cis/trans
		// bits of small-ring bonds, and setBondFlags can put them back. Only the bond flags in the
		// graph lose them here.
		for (int i = 0; i < rings.length ; i++) { // removing CIS/TRANS from rings < 8
			int[] ring = rings[i];
			int n = ring.length;
			if (n >= 8) {
				continue;
			}
			for (int j = n-1; j >= 0; j--) {
				// The (j+1)%n index wraps the last ring atom back to the first, so the
				// ring-closing bond is cleared too. Rings of eight or more atoms keep their
				// cis/trans bits.
				MolBond b = mol.getBond(bt.getBondIndex(ring[j],ring[(j+1)%n]));
				b.setFlags(0,448);
			}
		}
		return bflag;	// for restore
	}
	
	static void setBondFlags(int[] code, MoleculeGraph mol) {
		if (code == null) {
			return;
		}
		for (int i = 0, nn = code.length; i < nn ; i++) {
			// code must not be longer than the bond count; entry i restores bond i.
			mol.getBond(i).setFlags(code[i]);
		}
	}

	static void writeCoordsandBonds(MolAtom[] atoms, MolBond[] bonds, MoleculeGraph c) {
		MoleculeGraph cg = c.getGraphUnion();
		int noAtoms = cg.getAtomCount();
		MolAtom cpatom;
		for (int i = 0, nn = atoms.length; i < nn ; i++) {
			MolAtom a = atoms[i];
			MolBond newBond = null;
			MolBond tmpBond = null;
			if (i < noAtoms) {
				cpatom = cg.getAtom(i);
			} else {
				// An atom beyond the graph union is new and must have at least one bond; only
				// ligand 0 is used. A copy with atomic number 1 is attached to that ligand by a
				// single bond.
				int ligandId = indexOf(atoms,a.getLigand(0));
				MolAtom ligand = c.getAtom(ligandId);
				tmpBond = a.getBond(0);
				cpatom = new MolAtom(1,0.0,0.0,0.0);
				c.add(cpatom);
				newBond = new MolBond(ligand,cpatom,1);
				int biparity = tmpBond.getFlags() & 0x30;
				c.add(newBond);
				// Orients the copied bond like the source bond, so the 0x30 bits keep referring to
				// the same first atom.
				if (indexOf(atoms,tmpBond.getAtom1()) != cg.indexOf(newBond.getAtom1())) {
					newBond.swap();
				}
				newBond.setFlags(biparity, 48);
			}
			DPoint3 loc = a.getLocation();
			cpatom.setLocation(loc);
		}
		MolBond newBond;
		// bonds must have at least as many entries as c has bonds, including the bonds added
		// above, with matching indices.
		for (int i = 0, nn = c.getBondCount(); i < nn ; i++) {
			int biparity;
			MolBond bond = bonds[i];
			biparity = bond.getFlags() & 0x30;
			newBond = cg.getBond(i);
			MolAtom a1 = bond.getAtom1();
			if (indexOf(atoms,a1) != cg.indexOf(newBond.getAtom1())) {
				newBond.swap();
			}
			newBond.setFlags(biparity, 48);

			// Only double bonds carry over the bits under mask 448.
			if (bond.getType() == 2) {
				MolBond b = cg.getBond(i);
				b.setFlags(bond.getFlags(), 448);
			}
		}
		cg.setDim(2);
	}
	
	private static void writeLongestChainToMap(int[] flag, MoleculeGraph mol) {
		for (int i = 0; i < flag.length; i++) {
			if ((flag[i]&0x40000) != 0) {
				// Other atoms keep their map numbers.
				mol.getAtom(i).setAtomMap(1);
			}
		}
	}
	/**
	 * Checks whether the graph has at least two dimensions and valid,
	 * not collapsed coordinates.
	 * @param o graph to check
	 * @return true, when all coordinates are valid for clean 2D, false
	 * otherwise
	 */
	static boolean isMoleculeNot0Dimension (MoleculeGraph o) {
		if (o.getDim() < 2) {
			return false;
		}
		return coordinatesNot0D(o, false);
	}
	/**
	 * This method check if molecule not collapsed - then it might have valid
	 * coordinates
	 * @param mol The Molecule to check as a MoleculeGraph. This object
	 * shouldn't be null
	 * @param flag If flag is true, then NaN/collapsed coordinate check will be
	 * performed only for atoms whose z coordinate is 2.0.
	 * @return false if a checked atom has a NaN coordinate or has the same
	 * coordinates as the first atom, true otherwise
	 */
	static boolean coordinatesNot0D (MoleculeGraph mol, boolean flag) {
		double xle0 = 0.0, yle0 = 0.0, zle0 = 0.0;
		for (int i = 0, nn = mol.getAtomCount(); i < nn ; i++) {
			MolAtom at = mol.getAtom(i);
			double xl = at.getX();
			double yl = at.getY();
			double zl =	at.getZ();
			if (!flag || (flag && zl == 2.0)) {
				if (Double.isNaN(xl) || Double.isNaN(yl) || Double.isNaN(zl)) {
					return false;
				}
				if (i == 0) {
					xle0 = xl;
					yle0 = yl;
					zle0 = zl;
				} else {
					// Each atom is only compared against the first one, so two other atoms sharing
					// a location still pass. When flag is set and atom 0 is unchecked, the
					// reference stays (0,0,0) while checked atoms have Z 2.0, so only the NaN test
					// can fail. An empty graph returns true.
					if (xl == xle0 && yl == yle0 && zl == zle0) {
						return false;
					}
				}
			}
		}
		return true;
	}

	static boolean contractedSgroup(MolAtom at) {
		if (at instanceof SgroupAtom) {
			return ((SgroupAtom)at).getSgroup().isContracted();
		}
		return false;
	}

	static void arrangeSaltMolecules(MoleculeGraph graph) {
		RxnMolecule rxn = null;
		if (graph instanceof RgMolecule) {
			Molecule root = ((RgMolecule)graph).getRoot();
			if (root instanceof RxnMolecule) {
				rxn = (RxnMolecule) root;
			}
		} else if (graph instanceof RxnMolecule) {
			rxn = (RxnMolecule) graph;
		}
		if (rxn != null) {
			// Only components with more than one fragment are rearranged. Reactants pass 3 as the
			// second argument, while agents and products pass 2. Non-reaction graphs are left
			// untouched.
			for (int i = 0; i < rxn.getReactantCount(); i++) {
				Molecule mol = rxn.getReactant(i);
				int count = mol.getFragCount();
				if (count > 1) {
					CleanUtil.arrangeMolecules(mol.findFrags(SelectionMolecule.class), 3, count);
				}
			}
			for (int i = 0; i < rxn.getAgentCount(); i++) {
				Molecule mol = rxn.getAgent(i);
				int count = mol.getFragCount();
				if (count > 1) {
					CleanUtil.arrangeMolecules(mol.findFrags(SelectionMolecule.class), 2, count);
				}
			}
			for (int i = 0; i < rxn.getProductCount(); i++) {
				Molecule mol = rxn.getProduct(i);
				int count = mol.getFragCount();
				if (count > 1) {
					CleanUtil.arrangeMolecules(mol.findFrags(SelectionMolecule.class), 2, count);
				}
			}
		}
	}

	/**
	 * rearrange fragments around multicenter atoms 
	 * @param debuglevel debug level of layout result
	 * @param molecule molecule or root of rgroup
	 * @return false if any collapsed structure found
	 */
	static boolean arrangeMultiCenter(MoleculeGraph molecule, int debuglevel) {
		if (molecule instanceof RgMolecule) {
			// Overloads are chosen by static type, so the cast selects the R-group version.
			// Anything else must be a Molecule, or the cast fails.
			return arrangeMultiCenter((RgMolecule)molecule, debuglevel);
		} else {
			return arrangeMultiCenter((Molecule)molecule, debuglevel);
		}
	}

	/**
	 * rearrange fragments around multicenter atoms 
	 * @param debuglevel debug level of layout result
	 * @param molecule molecule or root of rgroup
	 * @return false if any collapsed structure found
	 */
	static boolean arrangeMultiCenter(RgMolecule molecule, int debuglevel) {
		// arrange root of rgroup
		if (!arrangeMultiCenter(molecule.getRoot(), debuglevel)) {
			return false;
		}
		// arrange rgroups
		int rgroupCount = molecule.getRgroupCount();
		for (int i = 0; i < rgroupCount; i++) {
			int mCount = molecule.getRgroupMemberCount(i);
			for (int j = 0; j < mCount; j++) {
				// Stops at the first collapsed member, leaving later members unarranged.
				if (!arrangeMultiCenter(molecule.getRgroupMember(i, j), debuglevel)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * rearrange fragments around multicenter atoms 
	 * @param debuglevel debug level of layout result
	 * @param molecule molecule
	 * @return false if any collapsed structure found
	 */
	static boolean arrangeMultiCenter(Molecule molecule, int debuglevel) {
		if (debuglevel > 0) {
			System.err.println("arrangeMultiCenter molecule ");
		}
		// find fragments
		MoleculeGraph[] fragments = molecule.findBasicFrags(SelectionMolecule.class);
		int fcount = fragments.length;
		int mcount = molecule.getAtomCount();
		// find fragment of atoms
		int[] fragidatomid = new int[mcount];
		for (int i = 0; i < fcount; i++) {
			MoleculeGraph fragment = fragments[i];
			for (int j = fragment.getAtomCount()-1; j >= 0; j--) {
				fragidatomid[molecule.indexOf(fragment.getAtom(j))] = i;
			}
		}
		//create temp like molecule for connection fragments
		Molecule tmpMol = new Molecule();
		for (int i = 0; i < fcount; i++) {
			tmpMol.add(new MolAtom(136));
		}
		boolean hasLateralBond = false;
		// create multicenter links like in mol file
		for (int i = 0, nn = molecule.getSgroupCount() ; i < nn ; i++) {
			Sgroup sgroup = molecule.getSgroup(i);
			if (sgroup instanceof MulticenterSgroup) {
				MulticenterSgroup mgroup = (MulticenterSgroup)sgroup;
				MolAtom center = mgroup.getCentralAtom();
				int centermolidx = molecule.indexOf(center);
				if (centermolidx < mcount) {
					int centerfridx = fragidatomid[centermolidx];
					MolAtom centerfr = tmpMol.getAtom(centerfridx);
					boolean correct = false;
					double nuCorr[] = new double[2];
					int frC = 0;
					for (int j = mgroup.getAtomCount()-1; j >= 0; j--) {
						MolAtom ma = mgroup.getAtom(j);
						int mafridx = fragidatomid[molecule.indexOf(ma)];
						MolAtom l = tmpMol.getAtom(mafridx);
						// Members lying in the central atom's own fragment are averaged into its
						// position. For example, members at (0,0) and (2,0) put it at (1,0), and
						// its Z is kept.
						if (centerfridx == mafridx) {
							correct = true;
							nuCorr[0] += ma.getX();
							nuCorr[1] += ma.getY();
							frC++;
						}
						// Adds at most one edge per fragment pair. hasLateralBond turns true only
						// for a new edge; without one nothing is moved and true is returned.
						if (!hasBondBetween(centerfr,l)) {
							tmpMol.add(new MolBond(centerfr,l,1));
							hasLateralBond = true;
						}
					}
					if (correct) {
						center.setXYZ(nuCorr[0]/frC, nuCorr[1]/frC, center.getZ());
					}
				} else { // central atom outside the molecule atoms: move it to the center of the sgroup
					DPoint3 dp = mgroup.getSgroupGraph().calcCenter();
					center.setXYZ(dp.x, dp.y, center.getZ());
				}
			}
		}
		if (hasLateralBond) { // if any new links, then fragment rearrangemnet required
			tmpMol.clean(2,null);
			// create multifragment connection 
			BitSet multiFragments = new BitSet(fcount);
			for (int i = 0, nn = molecule.getSgroupCount() ; i < nn ; i++) {
				Sgroup s = molecule.getSgroup(i);
				if (s instanceof MulticenterSgroup) {
					int an = s.getAtomCount();
					for (int j = 0; j < an; j++) {
						int anatid = molecule.indexOf(s.getAtom(j));
						multiFragments.set(fragidatomid[anatid]);
					}
				}
			}
			// move fragments around the connected ones
			int start;
			// A Z of 2.0 on a tmpMol atom marks a fixed fragment. Each pass starts at the unfixed
			// node with the most edges and walks on through unfixed neighbours.
			while ((start = locateFirstFragment(tmpMol, fragments)) >= 0) {
				tmpMol.getAtom(start).setZ(2.0);
				while (start >= 0) {
					if (hasMulticenterAtom(fragments[start])) {
						arrangeMcSgFragmentAround(fragments, tmpMol, start, molecule, fragidatomid);
					} else if (multiFragments.get(start)) {
						arrangeCentralAtomFragsAround(fragments, tmpMol, start, molecule, fragidatomid);
					}
					start = locateNextFragToFixAround(start, tmpMol, fragments);
				}
			}
			// correcting central pseudo atom location based on fragment location
			for (int i = 0, nn = molecule.getSgroupCount() ; i < nn ; i++) {
				Sgroup sgroup = molecule.getSgroup(i);
				if (sgroup instanceof MulticenterSgroup) {
					MulticenterSgroup mgroup = (MulticenterSgroup)sgroup;
					MolAtom center = mgroup.getCentralAtom();
					int centermolidx = molecule.indexOf(center);
					if (centermolidx < mcount) {
						int centerfridx = fragidatomid[centermolidx];
						MolAtom centerfr = tmpMol.getAtom(centerfridx);
						boolean correct = false;
						double nuCorr[] = new double[2];
						int frC = 0;
						for (int j = mgroup.getAtomCount()-1; j >= 0; j--) {
							MolAtom ma = mgroup.getAtom(j);
							int mafridx = fragidatomid[molecule.indexOf(ma)];
							MolAtom l = tmpMol.getAtom(mafridx);
							if (centerfridx == mafridx) {
								correct = true;
								nuCorr[0] += ma.getX();
								nuCorr[1] += ma.getY();
								frC++;
							}
						}
						if (correct) {
							center.setXYZ(nuCorr[0]/frC, nuCorr[1]/frC, center.getZ());
						}
					}
				}
			}
			// set back 2D fraction variable of fragments - that needed for collapsion detection
			for (int i = 0; i < fcount; i++) {
				// Clears the Z marker before the collapse check.
				setZ(fragments[i],0.0);
			}
			return !checkMolCollapsion(molecule);
		} else {
			return true;
		}
	}
	/**
	 * Find first fragment node which has the most bonds and is not fixed yet
	 * (its z coordinate is not 2.0).
	 * @param fragments graph of fragment nodes
	 * @param frags fragments of the molecule
	 * @return fragment to process, -1 if none
	 */
	static int locateFirstFragment(MoleculeGraph fragments, MoleculeGraph[] frags) {
		int bondcount = -1;
		int idx = -1;
		for (int i = 0, nn = fragments.getAtomCount(); i < nn ; i++) {
			MolAtom fragatom = fragments.getAtom(i);
			// The strict comparison keeps the lowest index on ties. Starting bondcount at -1 lets
			// isolated nodes be picked too.
			if (fragatom.getZ() != 2.0 && fragatom.getBondCount() > bondcount) {
				bondcount = fragatom.getBondCount();
				idx = i;
			}
		}
		return idx;
	}


	/**
	 * Check if clean molecule contains pseudoatom
	 * @param m Molecule
	 * @return true if any multicenter atom in molecule
	 */
	static boolean hasMulticenterAtom(MoleculeGraph m) {
		for (int i = m.getAtomCount()-1; i >= 0; i--) {
			if (m.getAtom(i).getAtno() == 137) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Locate fragment which can moved according to fragment
	 * @param fragment fragment index
	 * @param molecule molecule, which fragment member
	 * @param frags fragments of molecule
	 * @return fragment to move
	 */
	static int locateNextFragToFixAround(int fragment, MoleculeGraph molecule, MoleculeGraph[] frags) {
		MolAtom fragatom = molecule.getAtom(fragment);
		int neighfrag;
		int bondcount = 0;
		neighfrag = -1;
		for (int i = 0, nn = fragatom.getBondCount(); i < nn ; i++) {
			MolAtom adjFragatom = fragatom.getLigand(i);
			int adjFragId = molecule.indexOf(adjFragatom);
			if (adjFragatom.getZ() != 2.0 && adjFragatom.getBondCount() > bondcount) {
				bondcount = fragatom.getBondCount();
				// getting smallest neighbour fragment
				if (neighfrag < 0 || (frags[neighfrag].getAtomCount() > frags[adjFragId].getAtomCount())) {
					neighfrag = adjFragId;
				}
			}
		}
		// Returns -1 when every neighbour is already fixed, which ends the inner walk.
		return neighfrag;
	}


	/**
	 * Fix fragments around fragment
	 * @param fragments fragments of the original molecule
	 * @param molecule graph of fragment nodes
	 * @param fragment fragment around which the neighbouring fragments are fixed
	 * @param orgmol original molecule
	 * @param fragatoms fragment index of each atom of the original molecule
	 */
	static void arrangeMcSgFragmentAround(MoleculeGraph[] fragments, MoleculeGraph molecule, int fragment, Molecule orgmol, int[]fragatoms) {
		increaseCoordBondLength(fragments[fragment],0.5);
		CTransform3D bTr = new CTransform3D();
		MolAtom cat = molecule.getAtom(fragment);
		for (int k = 0, nn = cat.getBondCount(); k < nn ; k++) {
			MolAtom subf = cat.getLigand(k);
			int subfi = molecule.indexOf(subf);
			// Neighbours that are already fixed are skipped. Marking each one after placement
			// keeps the locate methods from selecting it again.
			if (subf.getZ() != 2.0) {
				fixMcSgFrag(subfi,fragment,fragments,orgmol, fragatoms);
				subf.setZ(2.0);
			}
		}
	}
}
