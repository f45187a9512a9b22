package beldetia.marvin.modelling.build.fafuse;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.CleanDebug;
import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * This class stores conformers of fragments in the form of the coordinates.
 * Fragments are given by the FuseCommandSequence class and the list of the fused conformers
 * of the <CODE>OP1_Ref[0]</CODE> fragment is retrieved. Since this fragment is usually a
 * superimposition of several conformers of a fragment, only the inner coordinates of this
 * fragment will be valid between the conformers, and there may be more than one metric vector
 * component of a conformer at a time. Other coordinates of other fragments will be aligned according
 * to the fragment superposition of the final fragment.<P>
 *
 * The coordinates are stored in a <CODE>multiDim</CODE> array and can be gained with approriate
 * methods. There are methods for printing the stored coordinates as well.<P>
 *
 * The class supposes that all the fragments which are needed for the construction of the conformers
 * is fused in the first fragment.
 */
public class FragmentStore {
	/** Fused fragment. */
	public FuseCommandSequence seq;

	/** Number of atoms (indices of coordinate arrays). */
	public int atoms = 0;

	/** Number of frames (indices of coordinate arrays). */
	public int multi = 0;

	// Additional information about Dreiding energies

	/**
	 * Dreiding energies of the conformers assignd to the last metric vector components of the conformers
	 * in the multiDim array. */
	public double[] denergy = null;

	// Coordinates

	/** Coordinate array. */
	public multiDim[] coords = null;

	/**
	 * Array storing the number of metric vector components of the conformers of the atoms. */
	public int[] confs = null;

	/**
	 * This array stores the number of metric vector components of the conformers of every atom according
	 * to their unique frame ID's. */
	public int[][] dims = null;

	/**
	 * This array stores the latest fragment superposition scheme command ID for every atoms.
	 * This value is -1 if not used in a superposition scheme yet. */
	public int[] fcmd = null;

	/** Maximum metric vector dimension. */
	public int maxDim = 3;

	/**
	 * Returns the coordinates of a set of atoms as a three dimensional array.<P>
	 *
	 * @return A three dimensional coordinate array. First index - frame ID, second index - index of the atom in the given atom array,
	 * third index - metric vector component.
	 */
	public double[][][] getCoordinateArray(int[] atoms) {
		int i,j,k;
		// The expected conformer count is taken from the first listed atom; an empty atoms array
		// fails here with an index exception.
		int fr = confs[atoms[0]];

		// Check the consistency
		for(j = 0; j < atoms.length; j++) {
			// A mismatch is only reported, not fatal; an atom with fewer conformers than the first
			// one is then still read for all fr frames.
			if(fr != confs[atoms[j]])
				System.err.println("Consystency error in FragmentStore: conformer count mismatch");
		}

		// Allocate return value
		double[][][] ret = new double[fr][atoms.length][3];

		// Fill the array
		for(i = 0; i < fr; i++)
			for(j = 0; j < atoms.length; j++)
				for(k = 0; k < 3; k++) {
					// The stored value is read first and overwritten below when the atom's
					// dimension is too small, so every frame needs a multiDim with at least three
					// components.
					ret[i][j][k] = coords[i].getV(atoms[j],k);

					// Components beyond the stored dimension of the atom are filled with 0's
					if(dims[i][atoms[j]] < k)
						ret[i][j][k] = 0.0;
				}

		return ret;
	}

	/**
	 * Appends the given conformer (or all conformers if <CODE>conf</CODE> is -1) to the file named
	 * <CODE>filename</CODE>, in sdf format if the name ends with ".sdf", otherwise in mol format.
	 * Atoms not fused yet are written as hydrogens placed at the first atom's position.
	 * @return The maximum dimension of the written fused atoms.
	 */
	public int writeConformer(String filename, int conf) {
		int maxd = 0;
		try {
			int i,t;
			Molecule mol = new Molecule();

			// Form a spatial molecule from the fafuse file s.t. only the coordinated will update
			seq.mol.getOriginalMolCopy().clonecopy(mol);

			// Remove bonds not lying within a single fused fragment
			for(i = mol.getBondCount() - 1; i >= 0; i--) {
				t = mol.indexOf(mol.getBond(i).getAtom1());
				int t2 = mol.indexOf(mol.getBond(i).getAtom2());

				// Bonds touching an unfused atom, or joining atoms fused by different commands,
				// are dropped so the written file only links atoms that share one superposition
				// frame.
				if(fcmd[t] < 0 || fcmd[t] != fcmd[t2])
					mol.removeBond(mol.getBond(i));
			}

			// The stream is opened in append mode, so repeated calls accumulate records in one
			// file; the stream is never closed here.
			PrintStream ps = new PrintStream(new FileOutputStream(filename,true));

			String fmt = "mol";

			if(filename.endsWith(".sdf"))
				fmt = "sdf";

			// Start iteration through the conformers
			for(int cnf = (conf == -1) ? 0 : conf; (conf == -1) ? cnf < confs[seq.OP1_Ref[0]] : cnf == conf; cnf++) {
				// The largest x value is computed here but nothing below reads it.
				double max = coords[cnf].getV(0,0);

				for(i = 1; i < seq.mol.a; i++) {
					double val = coords[cnf].getV(i,0);
					if(max < val)
						max = val;
				}

				// Calculate a starting position for the other atoms
				double ox = coords[cnf].getV(0,0);

				// Atom 0 supplies the parking position for unfused atoms; y and z stay 0 unless
				// atom 0 has at least two stored components.
				double oy = 0.0;
				double oz = 0.0;

				if(dims[cnf][0] >= 2) {
					oy = coords[cnf].getV(0,1);
					oz = coords[cnf].getV(0,2);
				}

				for(i = 0; i < seq.mol.a; i++) {
					MolAtom a = mol.getAtom(i);
					int d = dims[cnf][i];

					// Unfused atoms are stacked on atom 0's position and turned into hydrogens, so
					// they stay in the file without taking part in the fused geometry.
					if(fcmd[i] < 0) {
						a.setX(ox);
						a.setY(oy);
						a.setZ(oz);
						a.setAtno(1);
					}

					else {
						// Only fused atoms count toward the returned dimension; with none fused, 0
						// is returned.
						if(d > maxd)
							maxd = d;

						a.setX(coords[cnf].getV(i,0));
						// Missing components are written as 0, e.g. an atom stored with d = 2 gets
						// z = 0.
						a.setY( (d < 2) ? 0.0 : coords[cnf].getV(i,1));
						a.setZ( (d < 3) ? 0.0 : coords[cnf].getV(i,2));
					}
				}

				mol.setDim(3);
				ps.print(mol.toFormat(fmt));
			}
		}

		catch(Exception e) {
		}
		// Any exception, such as an unwritable file, is swallowed, and the dimension gathered so
		// far is returned.
		return maxd;
	}

	/**
	 * Returns a one dimensional array with the last metric vector component's Dreiding energy.
	 */
	public double[] getEnergyArray() {
		int i;
		// Length follows atom 0's conformer count; without energies the result is all zeros.
		double[] ret = new double[confs[0]];

		if(denergy != null)
			for(i = 0; i < confs[0]; i++)
				ret[i] = denergy[i];
		return ret;
	}

	/**
	 * Returns a three dimensional array with the last metric vector components of all the conformers
	 * of the last fused fragment. The indices are the following: fr idx, at idx, dim
	 */
	public double[][][] getCoordArray() {
		// The frame count comes from atom 0, so atoms with fewer conformers are read beyond their
		// stored frames.
		double[][][] ret = new double[confs[0]][atoms][3];

		for(int fr = 0; fr < confs[0]; fr++) {
			for(int at = 0; at < atoms; at++) {
				// getCoordinate returns as many components as the atom's dimension, so this copy
				// needs at least three stored components per atom.
				double[] tc = getCoordinate(fr,at);
				for(int i = 0; i < 3; i++)
					ret[fr][at][i] = tc[i];
			}
		}

		return ret;
	}

	/** Write all the conformers into a single file. */
	public void writeAllConformers(String filename) {
		writeConformer(filename,-1);
	}

	/**
	 * This method places a MarvinApplet showing all the conformations of the fragment under investigation,
	 * by storing them into sdf files under the DEBUG/struc directory.<P>
	 *
	 * If no debug printout is set, this method does nothing.
	 */
	public void writeConformersApplet(String description, String title) {
		debugPrintout printout = CleanArgs.getDebug();
		if(printout == null)
			return;

		// One file per conformer of the first fragment's reference atom, matching the range
		// writeConformer iterates with conf == -1.
		int numConf = confs[seq.OP1_Ref[0]];
		String[] files = new String[numConf];
		String[] titles = new String[numConf];
		String[] descriptions = new String[numConf];

		// A fresh identifier per call keeps file names from earlier calls apart, since
		// writeConformer appends.
		String uniq = CleanDebug.getNewStringID();

		// Write each conformer into its own file
		for(int outt = 0; outt < numConf; outt++) {
			files[outt] = uniq + "_conf" + outt + ".sdf";
			// The returned maximum fused dimension becomes part of each conformer's title.
			int maxdim = writeConformer("DEBUG/struc/" + files[outt],outt);

			titles[outt] = "C: " + outt + " (maxD=" + maxdim + ")";
			descriptions[outt] = description;
		}

		Printouts.placeApplet(files,title,titles,descriptions,numConf,"Show fragments",printout);
	}

	/**
	 * Prints the stored fragment coordinates into a debugPrintout object.
	 * @see debugPrintout
	 */
	public void printOut(debugPrintout po) {
		if(po == null || !po.getWillPrint())
			return;

		int maxf = 0;
		int i,j,k;

		// The widest conformer count sets the column span of the coordinate table header.
		for(i = 0; i < atoms; i++)
			if(confs[i] > maxf)
				maxf = confs[i];

		po.incLevel("State of fragment store");
		po.println("<CENTER><B>Static info</B></CENTER>");
		po.println("atoms=  " + atoms);
		po.println("multi=  " + multi);
		po.println("maxDim= " + maxDim);

		po.printBC("Dreiding energy");
		if(denergy == null)
			po.printB("N/A");
		else {
			po.Tstart();
				po.Trow();
					po.TprintBC("Conformer:");
					for(i = 0; i < denergy.length; i++)
						po.TprintBC(i + "");
				po.Trow();
					po.TprintBC("Energy:");
					for(i = 0; i < denergy.length; i++)
						po.TprintBC(debugPrintout.formatNumber(denergy[i]));
			po.Tstop();
		}

		po.println("<CENTER><B>Atom-based info info</B></CENTER>");
		po.print("<TABLE border=1>");
		po.print("<TR><TD rowspan=3><B>Atom</B></TD rowspan=3><TD rowspan=3><B>Confs</B></TD><TD rowspan=3><B>FCMD</TD><TD colspan=" + maxf + "><B>Coordinates</B></TD></TR>");
		po.print("<TR><TD colspan=" + maxf + "><B>Metric vector</B></TD></TR>");
		po.print("<TR>");
			for(j = 0; j < maxf; j++)
				po.print("<TD>" + j + "</TD>");
		po.print("</TR>");

		for(i = 0; i < atoms; i++) {
			po.print("<TR><TD rowspan=2>" + i + "</TD><TD rowspan=2>" + confs[i] + "</TD><TD rowspan=2>" + fcmd[i] + "</TD>");

			// Start writing
			for(j = 0; j < confs[i]; j++) {
				// dims is indexed [frame][atom], the reverse of the loop order here.
				po.print("<TD><TT>" + dims[j][i] + "D </TT>");
				for(k = 0; k < dims[j][i]; k++)
					po.print("X");

				po.print("</TD>");
			}
			po.print("</TR>");

			po.print("<TR>");
			for(j = 0; j < confs[i]; j++) {
				po.print("<TD><TT>" + dims[j][i] + "D </TT>");
				for(k = 0; k < dims[j][i]; k++)
					po.print("X");
				po.print("</TD>");
			}
			po.print("</TR>");
		}

		po.print("</TABLE>");

		po.decLevel();
	}

	/**
	 * Prints the inner coordinates into a debugPrintout object for debug purposes.<P>
	 * The printed inner distances will be the ones for the last metric vector components of the conformers.
	 */
	public void printInnerCoordinates(debugPrintout po) {
		po.incLevel("Inner coordinates");

		int i,j;
		double[] tc1,tc2,tc3;

		int maxf = 0;
		for(i = 0; i < atoms; i++)
			if(confs[i] > maxf)
				maxf = confs[i];

		// Bond distances
		po.println("<B><CENTER>Bond length</CENTER></B>");
		po.Tstart();
			po.Trow();
				po.TprintBC(2,1,"#");
				po.TprintBC(2,1,"Atom1");
				po.TprintBC(2,1,"Atom2");
				po.TprintBC(2,1,"Type");
				po.TprintBC(1,maxf,"length");
			po.Trow();
				for(i = 0; i < maxf; i++)
					po.TprintBC(i + "");

		for(i = 0; i < seq.mol.b; i++) {
			int at1 = seq.mol.bat[0][i];
			int at2 = seq.mol.bat[1][i];

			// Only bonds inside one superposition frame have meaningful lengths across conformers.
			if(fcmd[at1] != fcmd[at2] || fcmd[at1] < 0)
				continue;

			po.Trow();
				po.TprintBC("" + i);
				po.TprintC("" + at1);
				po.TprintC("" + at2);
				po.TprintC("" + seq.mol.bdesc[i]);

				for(j = 0; j < confs[at1]; j++) {
					double ln;
					// abs guards against a slightly negative squared distance before the square
					// root.
					ln = Math.sqrt(Math.abs(V.dot(V.minus(getCoordinate(j,at1),getCoordinate(j,at2)))));
					po.Tprint(debugPrintout.formatNumber(ln));
				}
		}
		po.Tstop();

		// Bond angles
		po.println("<B><CENTER>Bond angles</CENTER></B>");
		po.Tstart();
			po.Trow();
				po.TprintBC(2,1,"Atom1");
				po.TprintBC(2,1,"Atom2");
				po.TprintBC(2,1,"Atom3");
				po.TprintBC(2,1,"Flags<SUB>Atom2</SUB>");
				po.TprintBC(1,maxf,"Angle");
			po.Trow();
				for(i = 0; i < maxf; i++)
					po.TprintBC(i + "");

		for(i = 0; i < seq.mol.a; i++) {
			for(j = 0; j < seq.mol.ctab[i].length - 1; j++) {
				for(int k = j + 1; k < seq.mol.ctab[i].length; k++) {
					int at1 = seq.mol.ctab[i][j];
					int at2 = seq.mol.ctab[i][k];

					// All three atoms of the angle must belong to the same fused frame.
					if(fcmd[at1] != fcmd[i] || fcmd[i] != fcmd[at2] || fcmd[at1] < 0)
						continue;

					po.Trow();
						po.TprintBC("" + at1);
						po.TprintBC("" + i);
						po.TprintBC("" + at2);
						po.TprintC("" + seq.mol.atomFlag[i]);

						for(int l = 0; l < confs[at1]; l++) {
							tc1 = getCoordinate(l,at1);
							tc2 = getCoordinate(l,i);
							tc3 = getCoordinate(l,at2);

							// Angle at the middle atom from the law of cosines
							double a,b,c,ang;
							a = Math.sqrt(Math.abs(V.dot(V.minus(tc1,tc2))));
							b = Math.sqrt(Math.abs(V.dot(V.minus(tc2,tc3))));
							c = Math.sqrt(Math.abs(V.dot(V.minus(tc1,tc3))));
							// Law of cosines: for a = b = 1 and c = sqrt(2), the cosine is 0 and
							// the angle is 90 degrees; coincident atoms give a zero denominator.
							ang = (a*a + b*b -c*c) / (2*a*b);
							ang = Math.acos(ang);

							po.Tprint(debugPrintout.formatNumber(ang * 180/Math.PI));
						}
				}
			}
		}
		po.Tstop();

		// Dihedral angles
		po.println("<B><CENTER>Dihedral angles</CENTER></B>");
		po.Tstart();
			po.Trow();
				po.TprintBC(2,1,"Atom1");
				po.TprintBC(2,1,"Atom2");
				po.TprintBC(2,1,"Atom3");
				po.TprintBC(2,1,"Atom4");
				po.TprintBC(1,maxf,"Angle");
			po.Trow();
				for(i = 0; i < maxf; i++)
					po.TprintBC(i + "");
		for(int at1 = 0; at1 < seq.mol.a; at1++)
			for(i = 0; i < seq.mol.ctab[at1].length; i++) {
				int at2 = seq.mol.ctab[at1][i];
				for(j = 0; j < seq.mol.ctab[at2].length; j++) {
					int at3 = seq.mol.ctab[at2][j];
					if(at3 == at1)
						continue;

					for(int k = 0; k < seq.mol.ctab[at3].length; k++) {
						int at4 = seq.mol.ctab[at3][k];
						if(at4 == at2)
							continue;

						// The four atoms of a dihedral must share one fused frame, and that frame
						// must be in use.
						if(fcmd[at1] != fcmd[at2] || fcmd[at2] != fcmd[at3] || fcmd[at3] != fcmd[at4] || fcmd[at1] < 0)
							continue;

						po.Trow();
						po.TprintBC("" + at1);
						po.TprintBC("" + at2);
						po.TprintBC("" + at3);
						po.TprintBC("" + at4);

						for(int l = 0; l < confs[at1]; l++) {
							double ang;
							ang = WishListItem.calcDihedralAngle(getCoordinate(l,at1),getCoordinate(l,at2),getCoordinate(l,at3),getCoordinate(l,at4));
							po.Tprint(debugPrintout.formatNumber(ang));
						}
					}
				}
			}
		po.Tstop();

		// Distance matrix
		po.println("<B><CENTER>Full inner distance matrix</CENTER></B>");
		po.Tstart();
			po.Trow();
				po.TprintBC(2,1,"Atom1");
				po.TprintBC(2,1,"Atom2");
				po.TprintBC(1,confs[0],"Metrid/distance");
			po.Trow();
			for(i = 0; i < maxf; i++)
				po.TprintBC(i + "");

		for(i = 0; i < atoms; i++)
			for(j = i + 1; j < atoms; j++) {
				if(fcmd[i] != fcmd[j] || fcmd[i] < 0)
					continue;

				po.Trow();
					po.TprintBC("" + i);
					po.TprintBC("" + j);
					// Is in the same superpos frag
					if(fcmd[i] == fcmd[j]) {
						// Go through the conformers
						for(int l = 0; l < confs[i]; l++) {
							double di,dr;
							// Printed as squared distance followed by its square root.
							dr = V.dot(V.minus(getCoordinate(l,i),getCoordinate(l,j)));
							di = Math.sqrt(Math.abs(dr));
							po.Tprint(debugPrintout.formatNumber(dr) + " (" + debugPrintout.formatNumber(di) + ")");
						}
					}
			}
		po.Tstop();
		po.decLevel();
	}

	/** Updates the fcmd array according to the given fusing instructions. */
	public void updateFcmd(int cmd) {
		// Simple fusion, atoms in op1 superimposed with atoms in op2
		if(seq.OP_Type[cmd] == -1)
			fcmd[seq.OP1_Ref[cmd]] = fcmd[seq.OP2_Ref[cmd]] = cmd;

		// Pseudo atom fusion
		else if(seq.OP_Type[cmd] == -2) {
			// The pseudo atom of operand 1 and every atom of the fragment of operand 2 get the
			// same command ID.
			fcmd[seq.OP1_Ref[cmd]] = cmd;
			int[] opatoms = seq.getAtomsForCommand(seq.OP2_Ref[cmd]);

			for(int i = 0; i < opatoms.length; i++)
				fcmd[opatoms[i]] = cmd;
		}

		// Superposition
		else if(seq.OP_Type[cmd] == -3) {
			int[] superframe = seq.getAtomsForCommand(seq.OP1_Ref[cmd]);
			int i;
			for(i = 0; i < superframe.length; i++)
				fcmd[superframe[i]] = cmd;

			superframe = seq.getAtomsForCommand(seq.OP2_Ref[cmd]);
			for(i = 0; i < superframe.length; i++)
				fcmd[superframe[i]] = cmd;
		}
	}

	/** Returns the number of conformers of an arbitrary atom of the given fragment. */
	public int getConformerCount(int fragment) {
		// Assumes all atoms of a fused fragment share one conformer count, so any atom represents
		// it.
		return confs[seq.getAnAtomFromFragment(fragment)];
	}

	/**
	 * Returns the coordinates for a stored configuration.<P>
	 * @param conformer Conformer ID.
	 * @param atom Atom ID.
	 */
	public double[] getCoordinate(int conformer,int atom) {
		int j;

		// One element per stored metric vector component
		double[] ret = new double[dims[conformer][atom]];
		for(j = 0; j < ret.length; j++) {
			ret[j] = coords[conformer].getV(atom,j);
		}
		return ret;
	}

	/** Creates an empty store according to the given fragment. */
	public FragmentStore(FuseCommandSequence fuseCommand, int frameUp) {
		int i,j;
		seq = fuseCommand;
		atoms = seq.mol.a;
		multi = frameUp;

		// Create the coordinate array
		coords = new multiDim[multi];
		for(i = 0; i < multi; i++)
			coords[i] = new multiDim(atoms,3);

		// Init dimension space
		confs = new int[atoms];
		dims = new int[multi][atoms];
		fcmd = new int[atoms];

		for(i = 0; i < atoms; i++) {
			confs[i] = 0;
			for(j = 0; j < multi; j++)
				dims[j][i] = 0;

			// Not used yet
			fcmd[i] = -1;
		}
	}
}
