/*
 * Builds 3D atom coordinates for a molecule by embedding its squared interatomic distance
 * constraints into a space whose axes each carry a ±1 metric sign, then folding that space back to
 * three real dimensions. startClean computes the distance and flag tables, hands them to
 * makeCoords, then runs a final optimization and a parity vote that may mirror z before returning
 * an n×3 array. makeCoords places nodes one at a time in the order produced by the inner coordGen
 * class, adding axes when a residual cannot be absorbed and calling rearrangeSystem and
 * partialOptimizatioToRedD to fold extra axes away between steps. The instance flags set by
 * processOldOptionString and the shared debug printer steer these stages, so options have to be
 * parsed before startClean runs. Static helpers at the end lay out several fragments, or the parts
 * of a reaction, on a grid around a reaction arrow.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.build.fafuse.FragmentStore;
import beldetia.marvin.modelling.build.fafuse.FuseCommandSequence;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.JacobiTransformation;
import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.linalg.Matrix;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.linalg.subSpace;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.ProgressMonitor;
import beldetia.marvin.modelling.util.Stopper;
import beldetia.marvin.modules.Clean3D;
import beldetia.marvin.modules.DistanceMatrixCalculator;
import beldetia.marvin.modules.Opt3D;
import beldetia.marvin.modules.Optimization;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.util.BondTable;

import java.io.FileWriter;
import java.util.BitSet;

/**
 * Holds the option flags and debug printer for one cleaning run; startClean and makeCoords also
 * keep per-run state in molfrag, M_2 and the progress counters.
 */
public class MinkowskiBuilder {

	/**
	 * Option count passed to Optimization.GradOpt and Opt3D.gradMin; the constructor overwrites
	 * it, and option 'N' sets it to 1.
	 */
	int OPT_TO_USE = 48;

	public final static int SINGLE = 1;
	public final static int DOUBLE = 2;
	public final static int TRIPLE = 3;
	
	/**
	 * Read only when printing the help text, where it adds a line before the debug options.
	 */
	boolean disableDevelFeatures = false;

	/**
	 * Set to true by option 'j'.
	 */
	boolean DOCLEANFORNON3D = false;

	//Bond orders (flags)
	final static int AROMATIC           = 4;
	final static int SINGLE_OR_AROMATIC  = 6;
	final static int DOUBLE_OR_AROMATIC  = 7;
	final static int SINGLE_OR_DOUBLE   = 5;

	final static int CIS = 1 << 7;
	final static int TRANS = 1 << 6;
	final static int STEREO_MASK = 1008;

	/**
	 * Parity codes kept in the low three bits of an atom's flags; PARITY_MASK 7 covers ODD 1, EVEN
	 * 2 and UNSPEC 4, and getParity returns 0 for an atom with none of them set.
	 */
	final static int PARITY_EVEN = 2;
	final static int PARITY_ODD = 1;
	final static int PARITY_MASK = 7;
	final static int PARITY_UNSPEC = 4;
  
	//Hybridization states
	public final static double LINEAR = Math.PI;
	/**
	 * Ideal bond angles in radians: TRIGONAL is 2π/3 (120 degrees) and TETRAHEDRAL about 109.47
	 * degrees; the bipyramidal and octahedral entries give the angle values that occur around such
	 * centres.
	 */
	public final static double TRIGONAL = 2.0943951023931953;
	public final static double TETRAHEDRAL = 1.9106119;
	public final static double TRIGONAL_BIPYRAMIDAL_1 = Math.PI/2.0;
	public final static double TRIGONAL_BIPYRAMIDAL_2 = 2.0943951023931953;
	public final static double TRIGONAL_BIPYRAMIDAL_3 = Math.PI;
	public final static double OCTAHEDRAL_1 = Math.PI/2.0;
	public final static double OCTAHEDRAL_2 = Math.PI;

	/**
	 * Molecule under construction; startClean replaces it with its argument, and chkWayToGo,
	 * chkParity and optim3d read atom parities, elements or a copy from it.
	 */
	SelectionMolecule molfrag;

	/**
	 * Set by option 'M'; when rearrangement runs at the end of makeCoords without partial
	 * optimization, this also sends the rearranged system through the fragment force-field
	 * optimization.
	 */
	boolean OPT_DREIDING_MINKOWSKI = false;

	/*
	*	The following constants are "magic numbers", or flags used by the algorithm.
	*	They controll the be behaviour of the main algorithms.
	*/

	// Residual distance square below which a node is placed without opening a new dimension.
	public static double MINEXT = 0.01;			
	/**
	 * Selects the placement order used by makeCoords: 1 runs generateSequence3, 0 runs
	 * generateSequenceBasic; option 's' switches to 0.
	 */
	int PSEQGENSTRAT = 1;
	boolean MERGETOBUILDMOL = false;	// Do we wish to save the coordinate system in every step for debug purposes?
	/**
	 * Shared tolerance: isConnected treats magnitudes above it as constraints, the Jacobi bases
	 * drop eigenvalues at or below it, and it bounds orthogonality and distance-preservation
	 * errors. checkDistances lists pairs when the worst deviation exceeds EPS squared, 1E-8.
	 */
	static double EPS = 1E-4; 				// accepted violation of orthogonality
	static final double EPSSQRT = 1E-2;
	static final double EPSMETRIDCHECK = 1E-2; 		// tolerance when matching Minkowski-distance with distance
	static final double MINMET = 1; 				// minimal metrid
	/**
	 * Smallest |e·e| under the metric for which makeCoords moves the node along the orthogonal
	 * candidate e; below it the direction is treated as degenerate.
	 */
	static final double MINORTHOGONALCANDIDATE = 2E-1;
	/**
	 * Lowest squared distance allowed between placed atoms that share no constraint; makeCoords
	 * writes it into distsq as a substitute constraint, and the old refinement uses it to choose
	 * between two and three new axes.
	 */
	static final double MIND2RES= 1;
	/**
	 * Compared with the distance flag of a fourth neighbour when makeCoords decides whether to
	 * switch to parity-preserving neighbours.
	 */
	static final double SINGULARTRANS = 2.0;
	
	/**
	 * DOOPTIMIZE and SKIPFINALOPT gate the final Opt3D run in startClean; DOOPTIMIZE false also
	 * makes partial optimization truncate instead of minimize, and it or KILLOVERDIM makes
	 * rearrangeSystem clip to three columns.
	 */
	boolean DOOPTIMIZE = true;
	boolean SKIPFINALOPT = false;
	boolean KILLOVERDIM = false;

	/**
	 * Placement switches set by processOldOptionString: DOPARTIALOPT and preoptAnytime decide when
	 * partialOptimizatioToRedD runs in the main loop, DOREARRANGE enables rearrangeSystem,
	 * NEWREFINE selects the two-axis refinement and performanceLog echoes timings to stderr.
	 */
	boolean DOPARTIALOPT = true;
	boolean DOREARRANGE = true;
	boolean preoptAnytime = true;
	boolean NEWREFINE = false;
	boolean performanceLog = false;

	debugPrintout debug = null;

	/**
	 * Triangular store filled by startClean: M_2[0][i][j] holds the squared distance and
	 * M_2[1][i][j] its flag for the pair (i, i+j+1); a zero distance means the pair has no
	 * constraint.
	 */
	double[][][] M_2;

	/**
	 * Stores the printer, starting molecule and option count; the development-feature switch only
	 * changes the help text.
	 */
	public MinkowskiBuilder(debugPrintout debug, SelectionMolecule molfrag, int numOfCleanOptions, boolean disableDevelFeatures) {
		this.debug = debug;
		this.molfrag = molfrag;
		this.OPT_TO_USE = numOfCleanOptions;
		this.disableDevelFeatures = disableDevelFeatures;
	}

	/**
	 * Embeds the constrained squared distances into a growing space with per-axis metric signs and
	 * returns {coordinates, {metric}}. dist and distf are the triangular tables from M_2; sets
	 * reach sequence generation and partial optimization, bt and ctab the neighbour search and
	 * chirality check. A node is first moved toward each accepted neighbour, then finished inside
	 * the present space, along one new axis, or by a refinement that adds two or three axes and
	 * shifts the mismatched neighbours.
	 */
	double[][][] makeCoords(double dist[][],
							double distf[][],
							BitSet[] sets,
							BondTable bt,
							int[][] ctab,
							SelectionMolecule molecule,
							ProgressMonitor pmon) {

		debug.setLevel(0);
		debug.println("makeCoords() invoked.");
			
		// Initizalization

		int NX = dist.length+1;	
		
		// NX is dist.length+1 because the triangular table has one row fewer than there are atoms:
		// row i lists only the pairs with higher indices.
		double distsq[][] = new double[NX][NX];
		double distflag[][] = new double[NX][NX];
		debug.println("Total nodes: "+NX);

		// Expands the triangle into symmetric square matrices: dist[i][j] describes atoms i and
		// i+j+1, so dist[0][2] lands in distsq[0][3] and distsq[3][0]. Zero entries are skipped
		// and the pair stays unconstrained.
		for (int i = 0; i < dist.length; i++) {
			for (int j = 0; j < dist[i].length; j++) {
				if (dist[i][j] != 0) {
					setDistance(distsq, i, i+j+1, dist[i][j]);
					distflag[i][i+j+1] = distf[i][j];
					distflag[i+j+1][i] = distf[i][j];
				}
			}
		}	

		debug.incLevel("Given distance square matrix");
		debug.printMatrix(distsq);
		debug.decLevel();

		debug.incLevel("Given distance square matrix flags");
		debug.printMatrix(distflag);
		debug.decLevel();

		// The system starts with a single axis; further axes are added only when a node's residual
		// squared distance cannot be absorbed.
		multiDim system = new multiDim(NX,3*(NX));
		system.addDim();
		system.n = NX;

		new subSpace(system);

		// placement flag of the nodes
		int flag[] = new int[NX];

		int node;
		// Placement state per node: -1 not yet placed, 1 placed; checkPlace, the low-distance scan
		// and partial optimization read only placed nodes.
		for (int i = 0; i < NX; i++) 
			flag[i] = -1;

		// coord is used here only for the placement order; later candidate checks build a fresh
		// coordGen, so they see the system object current at that step even after it has been
		// replaced.
		coordGen coord = new coordGen(molecule, distsq, distflag, system, flag);

		double[] nextXi = new double[0];
		double d2sq;

		int[] neighPX = new int[0]; // neighbour-node.
		int[] neighFF = new int[0];		//Neighbour flag array. 0: not processed, 1: done, 2: to refine.
		int[] neighP = new int[0];

		boolean refine;

		/*
		* Node to step and step to node conversion array.
		*/

		switch (PSEQGENSTRAT) {
			// Both generators fill stepToNode, nodeToStep and partialFlag on coord, which are read
			// just below.
			case 0:
				coord.generateSequenceBasic(sets); 
				break;
			case 1:
				coord.generateSequence3();
				break;
		}
		
		int stepToNode[] = coord.stepToNode;
		int nodeToStep[] = coord.nodeToStep;
		boolean partialFlag[] = coord.partialFlag;

		/*
		*	placing first atom and the following 2nd (if any)
		**/

		if (NX > 0) {
			// The first node in the order defines the origin of the system.
			node = stepToNode[0] ;
			system.setZero(node);
			flag[node] = 1;
			debug.incLevel("STEP 0 Place node #"+node);
			debug.printVector(system.getV(node));
			debug.decLevel();
			if (MERGETOBUILDMOL) dumpMolecule(system,nodeToStep,0,molecule);
		} 

		// The second node goes on axis 0 at sqrt(|d|) and the axis takes the sign of d, so the
		// metric product reproduces d: for d = -4 the coordinate is 2 and the metric -1, giving
		// -4. A zero d gets metric -1.
		if (1 < NX) { 
			node = stepToNode[1] ;
			system.putV(node,0,Math.sqrt(Math.abs(distsq[stepToNode[0]][node])));
			flag[node] = 1;
			system.putM(0,(distsq[stepToNode[0]][node]>0)?(1.0):(-1.0));
			debug.incLevel("STEP 1 Place node #"+node);
			debug.printVector(system.getV(node));
			debug.decLevel();
			if (MERGETOBUILDMOL) dumpMolecule(system,nodeToStep,1,molecule);
		} 

		// MAIN LOOP
		boolean rearranged = false;
		// Places node stepToNode[li] for li from 2 upward; each iteration ends with flag[node] set
		// to 1 and may add axes, shift earlier neighbours or replace the whole system.
		for (int li=2;li<NX;li++) {

			node = stepToNode[li];

			debug.setLevel(0);
			debug.incLevel("STEP "+li+" Place node #"+node);
			
			/*
			*    Find the next relaxation parameters:
			* (i,j) => d2ij , d2res
			*/

			neighP = getNeighbours(node, li, distsq, ctab, nodeToStep);

			// getNeighbours returned at most three placed nodes carrying a distance constraint to
			// this node, nearest by bond path first; neighP[0] becomes the anchor the node starts
			// from.
			debug.incLevel("Connected and processed nodes");
			debug.printVector(neighP);
			debug.decLevel();

			boolean chkParity = false;
			// When the first neighbour is a stereo centre with exactly two other placed bonded
			// atoms, the list becomes that centre plus those two atoms, and chkParity changes the
			// later candidate scoring so that only the chirality test in chkWayToGo can rule out a
			// direction.
			if ((neighP.length > 3 && distflag[node][neighP[3]] >= SINGULARTRANS) || neighP.length == 3) {
				int t = neighP[0];
				int parity = getParity(molecule.getAtom(t));
				if(parity != 0) {
					int tonb = 0;
					int[] nneighB = new int[3];
					for (int i = 0; i < ctab[t].length; i++) {
						if(nodeToStep[ctab[t][i]] < li) {
							tonb++;
							// Slot 0 is reserved for t, so the first two placed neighbours go into
							// slots 1 and 2; a third is counted but not stored, and the count then
							// rules the switch out.
							if(tonb <= 2) {
								nneighB[tonb] = ctab[t][i];
							}
						} 
					}
					if(tonb == 2) {
						nneighB[0] = t;
						neighP = nneighB;
						chkParity = true;

						debug.incLevel("New connected and processed nodes for chkParity");
						debug.printVector(neighP);
						debug.decLevel();
					}
				}
			}
			
			int neighPn2 = neighP.length;
			neighFF = new int[neighPn2];

			for (int i = 0; i < neighPn2; i++) {
				neighFF[i]	= 0;
			}

			neighPX = neighP;
			
			// The node starts on its anchor, and d2sq holds the squared distance still to be
			// covered from the current position nextXi; every neighbour accepted with a move
			// shifts nextXi and shrinks d2sq.
			nextXi = system.getV(neighPX[0]);

			d2sq = distsq[neighPX[0]][node];
			
			// neighFF states: 0 not yet processed, 1 accepted, 2 failed and left for refinement.
			// The anchor is accepted by construction.
			neighFF[0] = 1;
			
			refine = false;

			debug.incLevel("Xi placed to its first neighbour (#"+neighPX[0]+")");
			debug.printVector(nextXi);
			debug.decLevel();

			// neighPn2 can grow inside this loop when the low-distance scan appends a substitute
			// neighbour, so that node is processed in a later iteration.
			for (int m = 1; m < neighPn2; m++) {	

				debug.setLevel(1);
				debug.incLevel("Look for neighbor #"+neighPX[m]);

				debug.incLevel("coordinates");
				debug.printVector(system.getV(neighPX[m]));
				debug.decLevel();

				double d2ij = distsq[node][neighPX[m]];

				double d2ijr = d2ij;

				debug.println("d2ij: "+ TextUtils.formatNumber(d2ij) + " d2res: " + TextUtils.formatNumber(d2sq));

				// Collects the neighbours accepted so far; the system's findBaseJacobi turns them
				// into a basis of the subspace they span, which is projected out of the next
				// direction.
				int ksv = 0;
				for (int i = 0; i < m; i++) {
					if (neighFF[i] == 1) ksv++;
				}
				int[] m1 = new int[ksv];
				int achlevi = 0;
				for (int i = 0; i < m; i++) {
					if (neighFF[i] == 1) {
						m1[achlevi] = neighPX[i];
						achlevi++;
					}
				}

				double[][] neighB = system.findBaseJacobi(m1);

				debug.incLevel("Generate sub base");
				debug.println("Neighbour index for base generation:");
				debug.printVector(m1);
				debug.println("Processed neighbors sub-space:");
				debug.printCoord(neighB,system.getM());
				debug.decLevel();

				// new direction: project out the already processed sub-space
				double[] e = V.minus(system.getV(neighPX[m]), nextXi);

				// e starts as the offset from the current position to neighbour m; each basis
				// component is removed from it, and d2ij drops by that component's squared length,
				// leaving the share of the required squared distance that lies outside the
				// accepted subspace.
				for (int i = 0; i < neighB.length; i++) {
					double proj = V.dotUsingMetric(neighB[i], e, system.getM());
					e = V.minus(e, V.dot(proj / V.dotUsingMetric(neighB[i], neighB[i], system.getM()), neighB[i]));
					d2ij -= proj * proj / V.dotUsingMetric(neighB[i], neighB[i], system.getM());
				}

				debug.incLevel("Orthogonal candidate");
				debug.println("length: "+ TextUtils.formatNumber(V.dotUsingMetric(e,system.getM())));
				debug.println("d2res:  " + TextUtils.formatNumber(d2sq));
				debug.printVector(system.getM());
				debug.printVector(e);
				debug.decLevel();

				//do orthognonality check
				debug.println("Orthogonal candidate check.");

				// Each accepted neighbour's offset from the anchor should have zero metric product
				// with e; above EPS the projection is treated as failed, errorInOrthogonalization
				// is set, and the block prints diagnostics including a re-orthogonalized base.
				boolean errorInOrthogonalization = false;
				double[] example = system.getV(neighPX[0]);
				for (int i = 1; i < m; i++) {
					if (neighFF[i] == 1) { 
						double orthoSc =  V.dotUsingMetric(V.minus(system.getV(neighPX[i]), example),e,system.getM());
						if (Math.abs(orthoSc) > EPS) {
							debug.incLevel("Orthogonality error!");
							debug.reportError("ORTHOGONAL CANDIDATE NOT ORTHOGONAL");		
							debug.println("TO "+neighPX[0]+"-"+neighPX[i]);
							debug.println("Scalar prod:" + debugPrintout.formatNumber(orthoSc));
							debug.println("Overlap matrix:");
							double[][] overlap = new double[neighB.length][neighB.length];
							for (int j = 0; j < neighB.length; j++) {
								for (int k = 0; k < neighB.length; k++) {
									overlap[j][k] = V.dotUsingMetric(neighB[j],neighB[k],system.getM());
								}
							}
							debug.printMatrix(overlap);
							errorInOrthogonalization = true;

							debug.printHR();

							int pasz=0;
							for (int i1 = 0; i1 < m; i1++) {
								if (neighFF[i1] == 1) {
									pasz++;
								}
							}

							int[] pasz2 = new int[pasz+1];
							int t0 = 0;
							for (int i1 = 0; i1 < m; i1++) {
								if (neighFF[i1] == 1) {
									pasz2[t0] = neighPX[i1];
									t0++;
								}
							}
							pasz2[t0] = neighPX[m];

							double[][] pasz8 = findBaseJacobi(system.getV(),system.getM(),pasz2);
							
							debug.println("Generate sub base");
							debug.println("Neighbour index for base generation:");
							debug.printVector(pasz2);
							debug.println("sub-space:");
							debug.printCoord(pasz8,system.getM());
							debug.printHR();

							multiDim traf = new multiDim(pasz8,system.getM());
							multiDim forward = new multiDim(pasz2.length-1,pasz8.length);
							
							for (int t2 = 0; t2 < pasz8.length; t2++) {
								forward.putM(t2,V.dotUsingMetric(pasz8[t2],system.getM()));
							}

							for (int i1 = 1; i1 < pasz2.length; i1++) {
								debug.println(pasz2[0]+" -> "+pasz2[i1]);
								double[] pasz3 = V.minus(system.getV(pasz2[i1]),system.getV(pasz2[0]));
								pasz3 = traf.doSchmidtOrthogonalisation(pasz3);
								debug.printVector(pasz3);
								forward.putV(i1-1,pasz3);
							}

							debug.printHR();
							forward.printDebug(debug);

							debug.decLevel();
						}
					}
				}

				// After an orthogonality failure e is zeroed and d2ij restored, so test becomes 0
				// and the neighbour falls through to the equality test or to refinement instead of
				// moving along a bad direction.
				if (errorInOrthogonalization) {
					V.setZero(e);
					d2ij = d2ijr;
				}

				// test is the metric squared length of e; with mixed metric signs it can be
				// negative, hence the absolute value below.
				double test = V.dotUsingMetric(e, e, system.getM());

				// Moves along e by the fraction t that satisfies both distances: with residual r
				// orthogonal to e, t²·test + r = d2sq and (t−1)²·test + r = d2ij, so t = (d2sq −
				// d2ij + test)/(2·test) and r = d2sq − test·t². Example: test 4, d2sq 9, d2ij 5
				// gives t = 1, the node moves by e and the residual becomes 5.
				if (Math.abs(test) > MINORTHOGONALCANDIDATE) {

					double t = (d2sq - d2ij + test) / (2.0 * test);

					nextXi = V.plus(nextXi, V.dot(t, e));

					neighFF[m] = 1;

					d2sq -= test * t * t;

					debug.incLevel(" Xi after movement");
					debug.printVector(nextXi);
					debug.decLevel();		

					// The stored coordinates are refreshed after each move, so later checks on
					// system.getV(node) see the latest position.
					system.putV(node, nextXi);

				} else if (Math.abs(d2ij - d2sq) < EPSMETRIDCHECK) {

					// With no usable direction, the neighbour is still accepted when its reduced
					// squared distance already equals the residual within 0.01, since the current
					// position then satisfies it.
					debug.println("d2ij == d2res, done for this node");
					neighFF[m] = 1;

				} else {
					/*
				    *	A placement failed for any reason - mark this failure and let's try it next dimension.
					*	We are back to the main loop
					*/

					neighFF[m] = 2; //refine it
					// Any failed neighbour sends the node down the refinement path after this
					// loop, which adds axes and shifts the neighbours marked 2.
					refine = true;

					debug.println("ROUND1 failed, need to refine.");
					debug.println("d2ij="+TextUtils.formatNumber(d2ij)+" d2res="+TextUtils.formatNumber(d2sq)+" d2ij-d2res="+Double.toString(d2ij-d2sq));

				}

				// After the last neighbour, compares each accepted neighbour's predicted squared
				// distance (metric offset plus the residual) with the required one, and scans for
				// placed unconstrained nodes that would end up closer than MIND2RES.
				if (m == neighPn2 -1) {

					debug.setLevel(1);
					debug.printHR();

					debug.incLevel("Looking for dist. mismatch");
					debug.println(" d2res:"+TextUtils.formatNumber(d2sq));					
					for (int k = 0; k < m + 1; k++) {
						if (neighFF[k] == 1) { 
							double mrd2ij = V.dotUsingMetric(V.minus(system.getV(neighPX[k]),nextXi),system.getM())+d2sq;
							if (Math.abs(mrd2ij - distsq[node][neighPX[k]]) > EPSMETRIDCHECK) {
								debug.reportError("Metrid for node "+"#"+neighPX[k]+" (from actual #"+node+") doesnt match."
												+ " Actual:" + TextUtils.formatNumber(mrd2ij) + 
												" Required: "+TextUtils.formatNumber(distsq[node][neighPX[k]])
												);
							}
						}
					}
					debug.decLevel();

					debug.printHR();
					debug.incLevel("Looking for low metrides");
					debug.println("d2res: " + TextUtils.formatNumber(d2sq));
					// A close unconstrained node gets MIND2RES written into distsq and is appended
					// to the neighbour arrays with state 0, so the loop continues with it and the
					// node is pushed out to that distance. Because distsq now holds the value,
					// isConnected treats the pair as constrained from then on.
					for (int k = 0; k < NX; k++) {
						if (k != node && ! isConnected(distsq, k,  node) && flag[k] == 1 ) { 
							double mrd2ij = V.dotUsingMetric(V.minus(system.getV(k),nextXi),system.getM())+d2sq;
							if (mrd2ij < MIND2RES) { 

								// too close to a non-bonded node: register a fake metrid and treat it as neighbour

								debug.println("Metrid for node "+"#"+k+" (from actual #"+node+") would be "
												+ TextUtils.formatNumber(mrd2ij) + ". Set it to "+MIND2RES);
												
								setDistance(distsq, k, node, MIND2RES);

								int[] pcd = new int[neighPn2+1];
								int[] pcf = new int[neighPn2+1];

								for (int i5 = 0; i5 < neighPn2; i5++) {
									pcd[i5] = neighPX[i5];
									pcf[i5] = neighFF[i5];
								}

								pcd[neighPn2] = k;

								neighPX = pcd;
								neighFF = pcf;

								neighPn2++;
							}
						}
					}
					debug.decLevel();
					debug.printHR();
				}
			}

			/*
			*	 Node placement
			*/

			debug.println("Finalize placement");
			debug.incLevel("Coordinates and metric for the system");
			debug.printCoordEnchanced(system.getV(),system.getM(),stepToNode,flag);
			debug.decLevel();
			
			// Without failed neighbours, the leftover residual decides the finish: under MINEXT
			// the current position stays, otherwise the node moves sqrt(|d2sq|) along an existing
			// direction orthogonal to its neighbours, or along a new axis.
			if (refine == false) {
				if (Math.abs(d2sq) < MINEXT) {
					flag[node] = 1;
					debug.println("Placement done, no need to refine");
				} else {
					debug.incLevel("Try to find an in-space dir.");
					boolean subSpFound = false;
					
					double[] travxt = new double[1];
					
					// A fresh coordGen builds, from the current system, the subspace spanned by
					// the accepted neighbours and the in-space directions orthogonal to it.
					coordGen subcoor = new coordGen(molecule,distsq,distflag,system,flag);
					debug.println("Generating in-space orthogonals");
					subcoor.findInSpaceOrthogonals(neighPX, neighFF);
					debug.println("Subspace base:");
					subcoor.subSp.base.printDebug(debug);
					debug.println("In-space orthogonals:");
					subcoor.subSp.ortho.printDebug(debug);
					debug.incLevel("Subspace dot orthogonals");
					for (int i = 0; i < subcoor.subSp.base.n; i++) {
						for (int j = 0; j < subcoor.subSp.ortho.n; j++) {
							debug.println(i+" "+j+" "+V.dotUsingMetric(
									subcoor.subSp.base.getV(i),
									subcoor.subSp.ortho.getV(j),
									system.getM()));							
						}
					}
					debug.decLevel();

					// Two entries per orthogonal direction: 2i for the + step and 2i+1 for the −
					// step. Each holds checkPlace bits (CLOSE 1, MISMATCH 2, NEGATIVE 4) plus 16
					// when chkWayToGo rejects the chirality; 0 marks an acceptable candidate.
					int[] errorFlagNumbers = new int[2*subcoor.subSp.ortho.n];
	
					for (int i = 0; i < subcoor.subSp.ortho.n; i++) {
						travxt = V.plus(nextXi,
														V.dot(Math.sqrt(Math.abs(d2sq)), 
														subcoor.subSp.ortho.getV(i)));
						if (!chkParity) {
							errorFlagNumbers[2*i] = subcoor.checkPlace(travxt,node);
						} else {
							errorFlagNumbers[2*i] = 0;
							debug.println("Special parity preserving mode.");
						}
						if(! chkWayToGo(system.getV(), system.getM(), node, 
									nextXi, subcoor.subSp.ortho.getV(i), subcoor.getNindex(),
									subcoor.m.getBondTable(), subcoor.m.getCtab())) {
							errorFlagNumbers[2*i] |= 16;
						}
						travxt = V.minus(nextXi,
														V.dot(Math.sqrt(Math.abs(d2sq)),
														subcoor.subSp.ortho.getV(i)));
						if (!chkParity) {
							errorFlagNumbers[2*i+1] = subcoor.checkPlace(travxt,node);
						} else {
							errorFlagNumbers[2*i+1] = 0;
							debug.println("Special parity preserving mode.");
						}													
						if(! chkWayToGo(system.getV(), system.getM(), node, 
								nextXi, V.minus(subcoor.subSp.ortho.getV(i)), subcoor.getNindex(),
								subcoor.m.getBondTable(), subcoor.m.getCtab())) {
							errorFlagNumbers[2*i+1] |= 16;
						}

					}
					debug.println("Error flag array:");
					debug.printVector(errorFlagNumbers);							
					
					// Scans all candidates and keeps the last one whose flags are 0, so a later
					// direction wins over an earlier one; when none is 0 the node opens a new axis
					// instead.
					for (int i = 0; i < errorFlagNumbers.length; i++) {
						if (errorFlagNumbers[i] == 0) {
								int up = i / 2;
								if (i % 2 == 0) {
									travxt = V.plus(nextXi,
											V.dot(Math.sqrt(Math.abs(d2sq)), 
													subcoor.subSp.ortho.getV(up)));
									subSpFound = true;
								} else {
									travxt = V.minus(nextXi,
											V.dot(Math.sqrt(Math.abs(d2sq)), 
													subcoor.subSp.ortho.getV(up)));
									subSpFound = true;
								}
						}
					}					
					if (subSpFound) {
						debug.println("Found in-space orthogonal:");
						debug.printVector(travxt);							
					}
					debug.decLevel();
				
					if (subSpFound) {
						system.putV(node,travxt);
						flag[node] = 1;
						debug.println("Found proper orthogonal way without opening new dim for d2res = "+TextUtils.formatNumber(d2sq));
					} else {
						// The new axis takes the sign of d2sq and the node moves sqrt(|d2sq|)
						// along it, so the added metric product equals d2sq: for d2sq = -2.25 the
						// axis gets metric -1 and offset 1.5. The step has no component on
						// existing axes, so distances already met stay intact.
						int sd = system.addDim();
						system.putM(sd, (d2sq<0) ? ((double) -1) : ((double) 1));
						travxt = new double[system.getD()];
						travxt[sd] = Math.sqrt(Math.abs(d2sq));
						int ksv = 0;
						for (int i = 0; i < neighPX.length; i++) {
							if (neighFF[i] == 1) ksv++;
						}
						int[] m1 = new int[ksv];
						int achlevi = 0;
						for (int i = 0; i < neighPX.length; i++) {
							if (neighFF[i] == 1) {
								m1[achlevi] = neighPX[i];
								achlevi++;
							}
						}
						ksv = 0;
						for (int i = 0; i < neighPX.length; i++) {
							if (neighFF[i] == 1) ksv++;
						}
						// neighG lists the accepted neighbours handed to chkWayToGo for the
						// chirality test.
						int[] neighG = new int[ksv];
						achlevi = 0;
						for (int i = 0; i < neighPX.length; i++) {
							if (neighFF[i] == 1) {
								neighG[achlevi] = neighPX[i];
								achlevi++;
							}
						}
						
						// The sign of the step along the new axis is the one remaining choice: the
						// + side is kept when chkWayToGo accepts it, otherwise the mirrored − side
						// is used without a second check.
						if (chkWayToGo(system.getV(),system.getM(),node,system.getV(node),travxt,neighG, bt,ctab)) {
							system.putV(node,V.plus(system.getV(node),travxt));
						} else {
							system.putV(node,V.minus(system.getV(node),travxt));
						}
						
						flag[node] = 1;
						
						debug.println("Open 1 new dimension for d2res = "+TextUtils.formatNumber(d2sq));							
					}
					
				}
			} else {
		
				// Two-axis refinement: dij is what each failed neighbour's squared distance still
				// misses once the residual d2sq is counted. The node gets (Xp, Xn) on a (+1, −1)
				// pair with Xp + Xn = ft and Xp − Xn = d2sq/ft, so Xp² − Xn² = d2sq.
				if (NEWREFINE) {
					
					debug.incLevel("New refinement");
					debug.println("d2res = "+TextUtils.formatNumber(d2sq));
					debug.println("Neighbor flag array:");
					debug.printVector(neighFF);
					
					double[] dij = new double[neighPX.length];

					for (int i = 0; i < neighPX.length; i++) {
						if (neighFF[i] == 2) {
							dij[i] = distsq[node][neighPX[i]] 
							- V.dotUsingMetric(V.minus(system.getV(node),system.getV(neighPX[i])),system.getM()) - d2sq;
						}
					}									

					double ftx = 0.0;
					
					for (int i = 0; i < neighPX.length; i++) {
						ftx += M.sqr(dij[i]);
					}
					
					// ft is the fourth root of the summed squared misses plus d2sq². Example: one
					// miss of 3 and d2sq 4 give ft = 25^(1/4) ≈ 2.236, Xp ≈ 2.012 and Xn ≈ 0.224,
					// and 2.012² − 0.224² ≈ 4.
					double ft = Math.sqrt(Math.sqrt(ftx + M.sqr(d2sq)));
					
					double Xp = (0.5*ft+d2sq/(2*ft));
					double Xn = (0.5*ft-d2sq/(2*ft));
					
					int axx = system.addDim();
					int ayy = system.addDim();
					
					system.putM(axx,1.0);
					system.putM(ayy,-1.0);
					
					system.putV(node,axx,Xp);
					system.putV(node,ayy,Xn);

					// Each failed neighbour gets (−c, c) with c = dij/(2·ft); that step has zero
					// metric product with itself, so distances to nodes without components on the
					// new axes stay as they were, while the distance to the node grows by 2·c·(Xp
					// + Xn) = dij.
					for (int i = 0; i < neighPX.length; i++) {
						if (neighFF[i] == 2) {
							dij[i] = dij[i] / (2 * ft);
							system.putV(neighPX[i],axx,-dij[i]);
							system.putV(neighPX[i],ayy,dij[i]);
							debug.println("Refined neighbour node #"
								+neighPX[i]+" with coordinates "+TextUtils.formatNumber(dij[i]));
							neighFF[i] = 1;
						}
					}
					
					flag[node] = 1;	
					
					debug.decLevel();

					debug.incLevel("Looking for dist. mismatch");
					debug.println(" d2res:"+TextUtils.formatNumber(d2sq));
					for (int i=0;i<neighPX.length;i++) {
						if (neighFF[i] == 1) {
							double mrd2ij = V.dotUsingMetric(V.minus(system.getV(neighPX[i]),system.getV(node)),system.getM());
							if (Math.abs(mrd2ij - distsq[node][neighPX[i]]) > EPSMETRIDCHECK) {
								debug.reportError("Metrid for node "+"#"+neighPX[i]+" (from actual #"+node+") doesnt match."
									+ " Actual:" + TextUtils.formatNumber(mrd2ij) + 
									" Required: "+TextUtils.formatNumber(distsq[node][neighPX[i]])
									);							
							}						
						}
					} 
					debug.decLevel();
					
				} else {
				
					// Old refinement with a residual larger than MIND2RES in size: the node moves
					// x = sqrt(|d2sq|) along a new axis of sign sgn, and a partner axis of sign
					// −sgn lets the failed neighbours move by a null vector.
					if ( Math.abs(d2sq) > MIND2RES ) {

						debug.incLevel("Open 2 new dimensions");
						debug.println("d2res = "+TextUtils.formatNumber(d2sq));

						int axx = system.addDim();
						int ayy = system.addDim();
						
						double x = Math.sqrt(Math.abs(d2sq));
						double sgn = (d2sq<0) ? (-1.0) : (+1.0);
						
						system.putV(node,axx,x);
						system.putM(axx,sgn);
						system.putM(ayy,-sgn);
						
						for (int i=0; i<neighPX.length; i++) {
							if ((i!=0) && (neighFF[i] == 2) ) {
								double d2c = V.dotUsingMetric(V.minus(system.getV(node),system.getV(neighPX[i])),system.getM())
											- distsq[node][neighPX[i]];
								// With the node already offset, d2c is the current excess over the
								// required squared distance; moving the neighbour by (div, div)
								// changes that distance by −2·sgn·x·div = −d2c. Example: d2sq 4
								// gives x 2, and d2c 0.8 gives div 0.2. The (div, div) step has
								// zero metric product with itself, so other distances stay as they
								// were.
								double div = d2c / (2*sgn*x);
								system.putV(neighPX[i],axx,div);
								system.putV(neighPX[i],ayy,div);
								debug.println("Refined neighbour node #"+neighPX[i]+" with coordinates "+TextUtils.formatNumber(div));
								neighFF[i] = 1;
							}
						}
						
						flag[node] = 1;
						debug.decLevel();				
					} else {
						
						debug.incLevel("open 3 new dimension");
						debug.println("d2res = "+TextUtils.formatNumber(d2sq)+" and the refinement ");

						// Small residual: the node gets (2 + d2sq/8, 2 − d2sq/8) on axes with
						// metrics (+1, −1), whose squares differ by exactly d2sq; for d2sq 0.8
						// that is 2.1² − 1.9² = 0.8. With |d2sq| at most 1 the second coordinate,
						// used as a divisor below, stays between 1.875 and 2.125.
						int axx = system.addDim();
						int ayy = system.addDim();
						int azz = system.addDim();

						double close = d2sq/8;
						
						system.putV(node,axx,(2.0+close));
						system.putV(node,ayy,(2.0-close));
						system.putM(axx,1.0);
						system.putM(ayy,-1.0);
						system.putM(azz,+1.0);
												
						for (int i=0; i<neighPX.length;i++) {
							if ((i!=0) && (neighFF[i] == 2) ) {
								double c1 = distsq[node][neighPX[i]] 
											-V.dotUsingMetric(V.minus(system.getV(node),system.getV(neighPX[i])),system.getM());
								// c1 is the missing squared distance divided by twice the node's
								// second new coordinate; placing (c1, c1) on the −1 and the third
								// +1 axis adds 2·(2 − d2sq/8)·c1 to the node distance and nothing
								// to other distances, because the step's own product is −c1² + c1²
								// = 0.
								c1 = c1 / (2*system.getV(node,ayy));
								system.putV(neighPX[i],ayy,c1);
								system.putV(neighPX[i],azz,c1);
								debug.println("Refined neighbour node #"+neighPX[i]+" with coordinates "+TextUtils.formatNumber(c1));
								neighFF[i] = 1;
							}
						}	
						
						flag[node] = 1;
						debug.decLevel();
					}
				}
			}
			
			// Check for mismatch	
			if (debug.doCheck(2)) {
				debug.incLevel("Looking for distance mismatches:");
				for (int i=0;i<neighPX.length;i++) {
					double mrd2ij = V.dotUsingMetric(V.minus(system.getV(neighPX[i]),system.getV(node)),system.getM());
					if (Math.abs(mrd2ij - distsq[node][neighPX[i]]) > EPSMETRIDCHECK) {
							debug.println("ERROR! Metrid for node "+"#"+neighPX[i]+" (from actual #"+node+") doesnt match."
											+ " Actual:" + TextUtils.formatNumber(mrd2ij) + 
											" Required: "+TextUtils.formatNumber(distsq[node][neighPX[i]]) + 
											" difference="+(mrd2ij-distsq[node][neighPX[i]])
							);							
					}
				} 
				debug.decLevel();
			}
			
			debug.incLevel("Coordinates and metric for the system");
			debug.printCoordEnchanced(system.getV(),system.getM(),stepToNode,flag);
			debug.decLevel();

			// Folds the system back toward three real axes once more than three exist, either
			// after every placed node (preoptAnytime) or when partialFlag is set for this node.
			if (DOPARTIALOPT && (system.getD() > 3) && (partialFlag[node] || preoptAnytime)) {
				debug.incLevel("Doing partial optimization");

				if (!rearranged) {
					double[][][] ddx = new double[2][1][1];
					ddx[0] = system.getV();
					ddx[1][0] = system.getM();
					if (DOREARRANGE) {
						debug.incLevel("Call Jacobi rearrangement");
						debug.println("Invoke Jacobi based system rearrangement.");
						// rearrangeSystem returns its input when one of its checks fails, and the
						// rebuilt system then holds the same coordinates.
						ddx = rearrangeSystem(ddx,stepToNode,flag);
						debug.printCoordEnchanced(ddx[0],ddx[1][0],stepToNode,flag);
						debug.decLevel();
						system = new multiDim(ddx[0],ddx[1][0]);
					}
				}

				debug.println("Invoke optimization");
				double ddm[][] = new double[1][0];
				double ddi[][] = system.getV();
				ddm[0] = system.getM();
				debug.printCoordEnchanced(system.getV(),system.getM(),stepToNode,flag);
				debug.printHR();
				debug.printHR();

				// partialOptimizatioToRedD rewrites the rows of ddi and ddm[0] in place, targeting
				// three columns with an all +1 metric; for a multi-fragment molecule it returns
				// without changing them.
				partialOptimizatioToRedD(molfrag, 
										 ddi, 
										 ddm, 
										 dist, 
										 distf, 
										 sets,
										 flag,
										 ddm[0].length,
										 3);

				// The system is rebuilt from the rewritten arrays, so axes dropped by the
				// optimization are gone before the next node is placed.
				system = new multiDim(ddi,ddm[0]);
				debug.printCoordEnchanced(system.getV(),system.getM(),stepToNode,flag);
				debug.decLevel();
			}

			if (MERGETOBUILDMOL) dumpMolecule(system,nodeToStep,li,molecule);

			// pmonact counts main-loop steps against the pmonmax set by startClean.
			if (pmon != null) pmon.set(++pmonact);
		}	

		debug.decLevel();

		// Level-1 debugging recomputes, for every pair, the root of the metric product carrying
		// its sign, for comparison with the input distances.
		if (debug.doCheck(1)) {
			checkDistances(distsq,system.getV(),system.getM());

			double[][] recheck = new double[NX][NX];
			for (int i = 0; i < NX; i++) {
					for (int k = 0; k < NX; k++) {
						double pr=V.dotUsingMetric(V.minus(system.getV(i),system.getV(k)),system.getM());
						recheck[i][k] = (pr<0 ? (-1) : (+1))*Math.sqrt(Math.abs(pr));
					} 
			}
			debug.incLevel("Recalculated distance square square root mx:");
			debug.printMatrix(recheck);
			debug.decLevel();
		}

		debug.incLevel("Coordinates and metric for the system:");
		debug.printCoordEnchanced(system.getV(),system.getM(),stepToNode,flag);
		debug.decLevel();

		// Result layout: ddx[0] holds one coordinate row per node, ddx[1][0] the metric sign of
		// each column.
		double[][][] ddx = new double[2][1][1];
		ddx[0] = system.getV();
		ddx[1][0] = system.getM();

		// With partial optimization off, the single rearrangement happens here at the end,
		// optionally followed by the force-field optimization of option 'M'.
		if (DOREARRANGE && !DOPARTIALOPT) {
			debug.println("Invoke Jacobi based system rearrangement.");
			ddx = rearrangeSystem(ddx,stepToNode,flag);
			debug.incLevel("Rearranged system:");
			debug.printCoordEnchanced(ddx[0],ddx[1][0],stepToNode,flag);
			debug.decLevel();

			// The molecule is rebuilt as a fragment command sequence and optimized with the
			// current system attached; ddx itself is not reassigned in this block.
			if (OPT_DREIDING_MINKOWSKI) {
				debug.incLevel("Optimize system");
				myMolecule miformula = new myMolecule(molecule, ( debug.getWillPrint() ? debug : null ) , null);
				debug.incLevel("Given molecule:");
				miformula.printout(debug);
				debug.decLevel();
				FuseCommandSequence cs = new FuseCommandSequence(miformula,null,debug,3);
				if (debug.getWillPrint()) {
					debug.incLevel("Generated sequence:");
					cs.printout(debug);
					debug.decLevel();
				}
				FragmentStore re = new FragmentStore(cs, 1);
				Clean3D.FragmentOptimizer optimi = new Clean3D.FragmentOptimizer(re,miformula.a-2,null,null);
				optimi.setStoreMultiDim(system, true, system.getD());
				debug.incLevel("Fragment optimizer:");
				optimi.printout(debug);
				debug.decLevel();
				
				Opt3D.MMOptimization opti = new Opt3D.MMOptimization(optimi,debug);
				Optimization opt = new Optimization(opti);
				opt.GradOpt(OPT_TO_USE);
				
				debug.decLevel();
			}
		}

		if (debug.doCheck(1)) {
			checkDistances(distsq,ddx[0],ddx[1][0]);
		}
		
		return ddx;
	}

	/**
	 * Writes d into both halves so lookups in either order agree.
	 */
	void setDistance(double[][] dist, int a, int b, double d) {
		dist[a][b] = d;
		dist[b][a] = d;
	}

	/**
	 * Any entry with magnitude above EPS counts as a constraint, including the MIND2RES values
	 * written during placement.
	 */
	public static boolean isConnected(double[][] dist, int a, int b) {
		return (Math.abs(dist[a][b]) > EPS);
	}

	/**
	 * Lists the nodes with a nonzero entry in column node, in index order; the unset diagonal
	 * keeps node itself out.
	 */
	public int[] getConnectedNodes(double[][] dist, int node) {
		int nc = 0;
		for (int i = 0; i < dist.length; i++) {
			if (dist[i][node] != 0) {
				nc++;
			}
		}

		int[] a = new int[nc];
		int s = 0;
		for (int i = 0; i < dist.length; i++) {
			if (dist[i][node] != 0) {
				a[s] = i;
				s++;
			}
		}
		return a;
	}

	/**
	 * Same selection restricted to placed nodes (flag 1), then ordered by metric[i][node]
	 * ascending.
	 */
	public int[] getConnectedProcessedNodes(double[][] dist,
											int[] flag,
											int node,
											double[][] metric) {

		int nc = 0;
		for (int i = 0; i < dist.length; i++) {
			if (dist[i][node] != 0 && flag[i] == 1) {
				nc++;
			}
		}
		int[] a = new int[nc];
		double[] b = new double[nc];
		int s = 0;
		for (int i = 0; i < dist.length; i++) {
			if (dist[i][node] != 0 && flag[i] == 1) {
				a[s] = i;
				b[s] = metric[i][node];
				s++;
			}
		}

		// Sort:

		boolean task = true;
		int l0 = 0;
		int l1 = nc - 1;
		// Bubble sort on b that swaps a alongside; after each pass the largest remaining value
		// sits at l1, so l1 shrinks by one. Example: b {3, 1, 2} becomes {1, 2, 3} after one pass
		// with swaps and one without.
		while (task) {
			task = false;
			for (int i = l0; i < l1; i++) {
				if (b[i] > b[i + 1]) {
					task = true;
					double bi2 = b[i];
					b[i] = b[i + 1];
					b[i + 1] = bi2;
					int ai = a[i];
					a[i] = a[i + 1];
					a[i + 1] = ai;
				}
			}
			l1--;
		}

		return a;
	}

	/**
	 * Progress bookkeeping shared between startClean and makeCoords.
	 */
	int pmonmax = 0;
	int pmonact = 0;

	/**
	 * Full cleaning entry point: prepares hybridization, parity flags, cis pairs and the squared
	 * distance table, runs makeCoords, then reduces its result to an n×3 array. After the final
	 * optimization, stereo parities are compared and z is mirrored when mismatches outnumber
	 * matches.
	 */
	public double[][] startClean(ProgressMonitor progMonitor,
			SelectionMolecule molecule, CleanSettings settings) {

		VerbosePrinter verb = settings.getVerbosePrinter("Minkowski builder startClean invoked");
		long time = System.currentTimeMillis();
		if (performanceLog) System.err.println(settings.getSourceSmiles());
		Stopper tm = new Stopper();

		// The monitor runs from 0 to atom count minus one; makeCoords advances it once per
		// main-loop step and the end sets it to the maximum.
		if (progMonitor != null) {
			pmonmax = molecule.getAtomCount() - 1;
			pmonact = 0;
			progMonitor.init(pmonmax);
			progMonitor.set(pmonact);
		}

		debug.println("Start processing");
		molfrag = molecule;
	
		molfrag.getBondCount();

		int n = molfrag.getAtomCount();

		Stopper sw2 = new Stopper();
		debug.println("Elapsed time for SSSR generation: "+sw2.stop());

		// Hybridization states are assigned to the atoms and reported before the distance table is
		// computed.
		DistanceMatrixCalculator.assignHybridizationStates(molfrag);
		printHybrydizationStates(molfrag);

		BitSet sets[] = new BitSet[n];

		// Triangular allocation: for n = 4 the rows have lengths 3, 2 and 1, covering pairs
		// (0,1..3), (1,2..3) and (2,3).
		M_2 = new double[2][n-1][];
		for (int i = 0; i < n-1; i++) {
			M_2[0][i] = new double[n-i-1];
			M_2[1][i] = new double[n-i-1];
		}

		// Parities are copied into atom flags, where getParity later reads them, and the initial
		// cis pairs are passed on to the distance computation.
		DistanceMatrixCalculator.parityToAtomFlags(molfrag,debug);
		BitSet[] cistrans = DistanceMatrixCalculator.getInitialCisPairs(molfrag,debug);

		molfrag.setDim(3);
		
		Stopper tm2 = new Stopper();
		debug.incLevel("Generating distance matrix");
		// Fills M_2 and the sets array in place.
		DistanceMatrixCalculator.distanceMatrix(M_2,cistrans,sets, molfrag, debug);
		debug.decLevel();
		debug.println("Elapsed time for Distance square matrix generation: "+tm2.stop());
		  
		BondTable bt = BondTable.createBondTable(n);
		// The molecule's own bond table and connection table are the ones passed on to makeCoords.
		bt = molfrag.getBondTable();
		
		int ctab[][] = new int[n][];
		ctab = molfrag.getCtab();

		if (verb != null) verb.print("Invoke makeCoords()");

		// Rows of M_2 are passed as the triangular distance and flag tables.
		double[][][] nt = makeCoords(M_2[0],
										M_2[1],
										sets, bt, ctab, molfrag, progMonitor);
		double[][] nt1 = nt[0];
		double[] nt2 = nt[1][0];

		debug.setLevel(0);
		debug.println("Elapsed time for makecoords: " + 
				(System.currentTimeMillis() - time) + " msec.");
		if (verb != null) verb.print("makeCoords() returned");

		double[][] x = new double[molfrag.getAtomCount()][3];

		// The final optimization runs only when the embedding has at least three columns and
		// neither option 'n' nor 'S' switched it off.
		if (nt1[0].length >= 3 && DOOPTIMIZE && !SKIPFINALOPT) {

			debug.incLevel(" OPTIMIZATION ");

			int numDims = nt1[0].length;
			int[] placedFlags = new int[nt1.length];

			Opt3D opt = new Opt3D(molfrag, M_2[0], M_2[1], sets, placedFlags, numDims, nt2, 3, debug);
			// Coordinates are flattened row by row: node i occupies bs[i·numDims] onward, so with
			// four columns node 2 starts at index 8.
			double[] bs = new double[nt1.length*numDims];
			for (int i = 0; i < nt1.length; i++) {
				System.arraycopy(nt1[i], 0, bs, i*numDims, numDims);
			}
			
			// findMin gets a tolerance of 5E-4 and the current time; the first three columns of
			// its rows become the result.
			double[][] ret = opt.findMin(bs,5E-4,System.currentTimeMillis());
			
			debug.printVector(bs);

			for (int i = 0; i < ret.length; i++) {
				  for (int j = 0; j < 3; j++) {
						x[i][j] = ret[i][j];
				  }
			}
			// Parity vote over stereo atoms: each mismatch adds one and each match subtracts one,
			// so a positive total means mismatches outnumber matches and z is negated for all
			// atoms.
			int error = 0;
			// checking for parity
			for (int i = 0; i < ret.length; i++) {
		
				MolAtom atom = molfrag.getAtom(i);

				if (molfrag.getParity(i) != 0) {
					  if (getParity(atom) != molfrag.getParity(i)) {
							error++;
							debug.println(" Parity mismatch found at atom No. "+i
										  +" "+ getParity(atom)
										  + "!=" + molfrag.getParity(i)
							);
					  } else {
						  	debug.println(" Parity is fine for atom No. "+i   
										  +" " + getParity(atom)
										  + "!=" + molfrag.getParity(i)
							);
						  	error--;
					  }
				}
			}
			if (error > 0) {
				for (int i = 0; i < ret.length; i++) {
				  	x[i][2] *= -1;
				}
			}

			debug.decLevel();
		} else {	
			// Fewer than three columns: missing columns are filled with 0, so a two-column row (a,
			// b) becomes (a, b, 0).
			debug.println(" We have less than 3 dim ");
			
			for (int i = 0; i < nt1.length; i++) {
				for (int j = 0; j < 3; j++) {
					x[i][j] = ((nt1[i].length <= j)) ? ((double) 0) : (nt1[i][j]);
				}
			}
		}
	  
		if (performanceLog) System.err.println(tm.stop()+"\n");
		debug.println("Total elapsed time: " + 
				(System.currentTimeMillis() - time) + " msec.");
		debug.printHR();
		debug.println("Fragments processed.");
		if (progMonitor != null) progMonitor.set(pmonmax);
		return x;
	}

	/**
	 * Debug dump: copies the molecule, writes the first three columns for nodes whose step is at
	 * most n, removes the other atoms and appends the result in mol format to build.mol.
	 * condAddress is the node-to-step table.
	 */
	void dumpMolecule(multiDim dMoveSystem, int[] condAddress,
			int n, SelectionMolecule chemSpace) {
		if (MERGETOBUILDMOL) {
			Molecule m;
			m = new Molecule();
			chemSpace.clonecopy(m);

			for (int i = 0; i < condAddress.length; i++) {
				if (condAddress[i] <= n) {
					double x = dMoveSystem.getV(i,0); 
					double y = dMoveSystem.getV(i,1);
					double z = dMoveSystem.getV(i,2);
					m.getAtom(i).setXYZ(x,y,z);
				}
			}	
			// Removal runs from the highest index down so the indices still to be examined do not
			// shift.
			for (int i = condAddress.length - 1; i >= 0; i--) {
				if (condAddress[i] > n)	m.removeAtom(i);
			}	

			String buffer = m.toFormat("mol");

			try {
				FileWriter tf;
				tf = new FileWriter("build.mol", true);
				tf.write(buffer);
				tf.close();
			} catch (Exception oops) {
				System.err.println("Dump to build.mol failed!");
			}
		}
	}

	/**
	 * Returns false only when the four atoms (three neighbours plus the node at Xi+Z) form a
	 * stereo centre whose handedness, corrected for index order, disagrees with the stored parity;
	 * with any other neighbour count it returns true.
	 */
	boolean chkWayToGo(double[][] coord,double[] M,
					   int node, double[] Xi, double[] Z, int[] neighB,
					   BondTable bt,int[][] ctab) {

		debug.println("Enter chkWayToGo");

		boolean z = true;
		int nd = neighB.length;
		int cpxd = 0;

		debug.println("Number of atoms: " + (nd+1));

		if (nd+1 == 4) {
			int[] cpx = new int[5];
			double[][] travps = new double[4][3];
			cpx[0] = neighB[0];
			cpx[1] = neighB[1];
			cpx[2] = neighB[2];
			cpx[3] = node;
			cpx[4] = -1;
			travps[0] = coord[cpx[0]];
			travps[1] = coord[cpx[1]];
			travps[2] = coord[cpx[2]];
			travps[3] = V.plus(Xi,Z);

			// The centre is the first of the four atoms bonded to the other three; if none is,
			// index 0 is used.
			boolean found = false;
			// find and switch center
			for (int i = 0; i < nd+1 && !found; i++) {
				found = true;
				for (int k = 0; k < nd+1; k++) {
					if (i != k) {
						found = found && (bt.getBondIndex(cpx[i],cpx[k]) >= 0);
					} 
				}
				if (found) cpxd = i;
			} 
			if (found) {
				debug.println("Center for parity check found: "+cpx[cpxd]);
			}
			// Swaps the centre into slot 3, with its candidate coordinates, so the triple product
			// is taken around the centre.
			int s = cpx[cpxd];
			cpx[cpxd] = cpx[nd];
			cpx[nd] = s;
			double[] u = travps[cpxd];
			travps[cpxd] = travps[nd];
			travps[nd] = u;
			
			// A four-connected centre has one ligand outside the three listed atoms; it goes into
			// slot 4, otherwise slot 4 stays -1.
			if (ctab[s].length == 4) {
				for (int m = 0; m < ctab[s].length; m++) {
					boolean f = false;
					for (int a = 0; a < nd; a++) {
						f = (f || (ctab[s][m] == cpx[a]));
					}
					if (!f) cpx[nd+1] = ctab[s][m]; 
				}
			}

			debug.print(" (");
			for (int i = 0; i < nd; i++) 
				debug.print(" "+cpx[i]);
			debug.println(" ) - ( "+cpx[nd]+" - "+cpx[nd+1]+" )");

			// Only ODD or EVEN centres are checked; unspecified or absent parity leaves the result
			// true.
			int parity = getParity(molfrag.getAtom(s));
			if ((parity == PARITY_EVEN) || (parity == PARITY_ODD)) {
				if (parity == PARITY_ODD) 
					debug.println("Desired parity: ODD");
				else
					debug.println("Desired parity: EVEN");

				// fdot is true when the triple product (p2−p3)·((p0−p3)×(p1−p3)) is positive,
				// giving the handedness of the three ligands around the centre.
				boolean fdot = 0 < V.dot(V.minus(travps[2],travps[3]), 
								 V.vectProd(V.minus(travps[0],travps[3]),
											V.minus(travps[1],travps[3])));

				if (!fdot) debug.println("Starting parity: ODD"); else debug.println("Starting parity: EVEN");

				// chkParity turns that handedness into a parity by counting the swaps that sort
				// the ligand indices, the fourth ligand included.
				int pcflag = chkParity(fdot, cpx[nd+1], cpx);	//4th node, and 4th neighbor
				z = z && (parity == pcflag);

				if (pcflag == PARITY_ODD) 
					debug.println("Actual parity: ODD");
				else
					debug.println("Actual parity: EVEN");

			} else {
				debug.println("Desired parity: "+parity);
			}
		}

		return z;

	}

	/**
	 * Collects placed nodes (step from 0 to li−1 in n) with a nonzero distance to node, in three
	 * passes by bond path: direct neighbours, neighbours of those found, then one bond further.
	 * The BitSet keeps each node once and excludes node itself; only the first three found are
	 * returned.
	 */
	int[] getNeighbours(int node, int li, double[][] dist, int[][] ctab, int[] n) {
		
		int[] nct = n;
		int nn = nct.length;
		BitSet nod = new BitSet(nn);
		int[] cnt0 = new int[nn];
		nod.set(node);
		int neighs = 0;
		for (int i = 0; i < ctab[node].length; i++) {
			int btf = ctab[node][i];
			if ((nct[btf] >= 0) && (nct[btf] < li)) {
				if (!nod.get(btf) && (dist[node][btf] != 0)) {
					nod.set(btf);
					cnt0[neighs] = btf;
					neighs++;
				}
			}
		}
		for (int i = 0; i < ctab[node].length; i++) {
			int btf = ctab[node][i];
			if (nod.get(btf)) {
				for (int m = 0; m < ctab[btf].length; m++) {
					int btfx = ctab[btf][m];
					if (nct[btfx] >= 0 && nct[btfx] < li ) {
						if (!nod.get(btfx) && (dist[node][btfx] != 0)) {
							nod.set(btfx);
							cnt0[neighs] = btfx;				
							neighs++;
						}
					}
				}
			}
		}
		for (int i = 0; i < ctab[node].length; i++) {
			int btf = ctab[node][i];
			if (nod.get(btf)) {
				for (int m = 0; m < ctab[btf].length; m++) {
					int btfx = ctab[btf][m];
					if (nod.get(btfx) && (btfx != node)) {
						for (int j = 0; j < ctab[btfx].length; j++) {
							int btfxx = ctab[btfx][j];
							if (nct[btfxx] >= 0 && nct[btfxx] < li ) {
								if (!nod.get(btfxx) && (dist[node][btfxx] != 0)) {
									nod.set(btfxx);
									cnt0[neighs] = btfxx;
									neighs++;
								}
							}
						}
					}
				}
			}
		}
			
		debug.println("Number of neighbours found in getNeighbours is:"+neighs);
		// Example: five nodes found returns the three nearest by bond path; two found returns an
		// array of length 2.
		int[] aux = new int[Math.min(3,neighs)];
		for (int i = 0; i < aux.length; i++) {
			aux[i] = cnt0[i];
		}	
		return aux;
	}

	/**
	 * Keeps the parity bits of the atom flags: 1 odd, 2 even, 4 unspecified, 0 none.
	 */
	static int getParity(MolAtom atom) {
		return atom.getFlags() & PARITY_MASK;
	}

	/**
	 * Converts a handedness flag into a parity for the ligand order tcx[0..2] plus u. Absent
	 * ligands (-1) and hydrogens with mass number 0 rank last as Integer.MAX_VALUE; two equal
	 * entries, such as two such hydrogens, return 4 because no order can be fixed.
	 */
	int chkParity(boolean fdot, int u, int[] tcx) {
		
		// checking the parity according the indexing 

		// order the neighbours

		int maxd = 4;
		int nullv = -1;
		int errv = 4;

		int[] tc = new int[] {tcx[0], tcx[1], tcx[2], u};

		for (int i = 0; i < maxd; i++) {
			if (tc[i] == nullv) {
				tc[i] = Integer.MAX_VALUE;
			} else if ((molfrag.getAtom(tc[i]).getAtno() == 1) && (molfrag.getAtom(tc[i]).getMassno() == 0)) {
				tc[i] = Integer.MAX_VALUE;
			}
		}

		int[] sorttab = new int[] {0, 0, 0, 0};

		// sorttab[i] becomes the rank of tc[i] among the four values: {5, 2, 9, MAX} gives ranks
		// {1, 0, 2, 3}.
		for (int i = 0; i < maxd; i++) {
			for (int m = 0; m < maxd; m++) {
				if (i != m) {
					if (tc[i] == tc[m]) return errv;
					if (tc[i] > tc[m]) sorttab[i]++;
				}
			}
		}

		boolean task = true;

		// Sorts the ranks by swaps and flips fdot on each, so fdot ends inverted for an odd
		// permutation. In the example one swap of slots 0 and 1 sorts it and flips fdot once.
		while (task) {
			task = false;
			for (int i = 0; i < maxd-1; i++) {
				if (sorttab[i] == i) {
				} else {
					for (int m = i+1; m < maxd; m++) {
						if (sorttab[m] == i) {
							task = true;
							fdot = !fdot;
							int a = sorttab[i];
							sorttab[i] = sorttab[m];
							sorttab[m] = a;
						}
					}
				}
			}
		}
		
		int z = fdot ? PARITY_EVEN : PARITY_ODD;
		
		return z;

	}

	/**
	 * Re-expresses the node coordinates in principal axes of their metric Gram matrix, ordered by
	 * descending eigenvalue and padded so at least three positive axes come first. bx is
	 * {coordinates, {metric}}; with fewer than two nodes, or when a check fails, bx itself is
	 * returned.
	 */
	double[][][] rearrangeSystem(double[][][] bx, int[] stepToNode, int[] esume) {

		double[][] xcc = bx[0];
		double[] gm = bx[1][0];

		int rd = gm.length;
		int n = xcc.length;
		if (n < 2) return bx;

		//centrum:

		double[] rc = new double[rd];

		// Centroid of all rows; for rows (0, 0) and (2, 4) it is (1, 2).
		for (int i = 0;i < n;i++) {
			rc = V.plus(xcc[i],rc);
		}
		rc = V.dot(1.0/n,rc);

		//relative to the centrum:

		double[][] xcc2 = new double[n][rd];

		for (int i = 0;i < n;i++) {
			xcc2[i] = V.minus(xcc[i],rc);
		}

		//scalar multiplication:

		double m = n;

		// Sc[i][k] is the metric product of centred rows i and k, a symmetric n×n Gram matrix
		// whose nonzero eigenvalues give the new axes' squared lengths and signs.
		double[][] Sc = new double[n][n];

		for (int i = 0; i < m ; i++) {
			double[] vi = xcc2[i];
			for (int k = 0; k < m ; k++) {
				double[] vk = xcc2[k];
				Sc[i][k] = V.dotUsingMetric(vi,vk,gm);
			}
		}
		
		Matrix Scm = new Matrix(Sc);
		
		// ds is read as eigenvalues and vs as eigenvector columns; eigenvalues with magnitude at
		// or below EPS are dropped as empty directions.
		JacobiTransformation Jts = new JacobiTransformation(Scm);
		
		double[] ds = Jts.d;
		double[][] vs = Jts.v;
		
		int ndim = 0;
		
		for (int i = 0; i < m ; i++) {
			if (Math.abs(ds[i])>EPS) ndim++;
		}
		
		double[][] xcc3 = new double[ndim][rd];
		int[] sortIx = new int[ndim];
		int[] sortIxx = new int[ndim];
		
		// Each kept axis is the eigenvector-weighted sum of the centred rows; its metric
		// self-product has to reproduce the eigenvalue within EPS, otherwise bx is returned.
		int pp = 0;
		
		//from the jacobi transformation build the columns
		for (int col = 0; col < m; col++) {
			if (Math.abs(ds[col])>EPS) {
				double[] comp = new double[rd];
				for (int s = 0; s < m; s++) {
					comp = V.plus(comp,V.dot(vs[s][col],xcc2[s]));
				}
				xcc3[pp] = comp;
				sortIx[pp] = pp;
				sortIxx[pp] = col;
				if (Math.abs(V.dotUsingMetric(xcc3[pp],gm)-ds[col]) > EPS) {
					return bx;
				}
				pp++;
			}
		}
		
		//autoscale:
		for (int i = 0 ; i < ndim ; i++ ) {
			// Scales each axis to metric length ±1: an eigenvalue of 4 divides the axis by 2.
			xcc3[i] = V.dot(1/Math.sqrt(Math.abs(ds[sortIxx[i]])), xcc3[i]);
		}
		
		// orthogonality check
		if (!orthogonalityCheck(xcc3,gm)) return bx;

		// sortIx is bubble-sorted so ds[sortIxx[sortIx[i]]] descends; the loop after it re-checks
		// the order.
		boolean rx = true;
		
		//sort basis vectors according to the descending order of the eigenvalues: (Bubl. sort)
		
		while (rx) {
			rx = false;
			for (int i = 0; i < ndim-1; i++) {
				// no permutation required.
				if (ds[sortIxx[sortIx[i]]]>=ds[sortIxx[sortIx[i+1]]]) {
				} else {
					int t0 = sortIx[i];
					sortIx[i] = sortIx[i+1];
					sortIx[i+1] = t0; 
					rx = true;
				}
			}
		}
		
		//test sort
		for (int i = 0; i < ndim-1; i++) {
			if (ds[sortIxx[sortIx[i]]]<ds[sortIxx[sortIx[i+1]]]) {
				return bx;
			}
		}
		
		int expectedD = 3;
		
		//count the positive eigenvalues:
		int negativegmv = 0;
		// Counts the positive eigenvalues, which after the sort occupy the leading slots.
		for (int i = 0; i < ndim; i++) {
			if (ds[sortIxx[sortIx[i]]] > 0) negativegmv++;
		}

		//create the rearranged base:
		
		double[][] xccq = new double[ndim + ((expectedD-negativegmv > 0) ? (expectedD-negativegmv) : (0))][rd];
		
		// Row order: positive axes first, then zero rows up to three positive slots, then the
		// remaining axes. Example: one positive and two negative eigenvalues give five rows: the
		// positive axis, two zero rows, then the two negative axes.
		int xp = 0;
		
		//load from the top!
		for (int i = 0 ; i < negativegmv; i++) {
			xccq[xp] = xcc3[sortIx[i]];
			xp++;
		}
		//fill the positive area up to expectedD 
		for (int i = negativegmv; i < expectedD; i++) {
			// The rows referenced at ndim and beyond still hold the zero arrays from allocation
			// when read, so these padding rows stay zero even though those slots are reassigned
			// below.
			xccq[xp] = xccq[ndim + i - negativegmv];
			xp++;
		}
		//the rest of the rows:
		for (int i = negativegmv; i < ndim; i++) {
			xccq[xp] = xcc3[sortIx[i]];
			xp++;
		}
		
		double[][] xcc4 = new double[n][xccq.length];
		double[] gmc = new double[xccq.length]; 

		double[][][] dx = new double[2][1][1];
		dx[0] = xcc4;
		dx[1][0] = gmc;
		
		// gmc is each row's metric self-product, ±1 for scaled axes; zero padding rows give 0,
		// which is replaced by +1 so they act as real axes and the division below stays finite.
		for (int i = 0; i < gmc.length; i++) {
			gmc[i] = V.dotUsingMetric(xccq[i],gm);
			if (Math.abs(gmc[i]) < 0.5) gmc[i] = 1.0;
		} 
		
		// Projects each centred row onto the new axes one by one, subtracting each component; a
		// leftover with metric length above EPS means the basis does not span the row, and bx is
		// returned.
		for (int i = 0; i < n; i++) {
			double[] vq = V.minus(xcc[i],rc);
			for (int j = 0; j < gmc.length; j++) {
				xcc4[i][j] = V.dotUsingMetric(vq,xccq[j],gm)/gmc[j];
				vq = V.minus(vq,V.dot(xcc4[i][j],xccq[j]));
			}
			if (Math.abs(V.dotUsingMetric(vq,gm)) > EPS ) {
				return bx;
			}
		}
		// Every pair's metric squared distance has to survive the change of basis within EPS,
		// otherwise bx is returned.
		for (int i = 0; i < n; i++) {
			for (int k = 0; k < n; k++) {
				if (Math.abs(V.dotUsingMetric(V.minus(xcc[i],xcc[k]),gm) - 
					V.dotUsingMetric(V.minus(xcc4[i],xcc4[k]),gmc))
				>EPS) {
					debug.reportError("ERROR - Jacobi based rearrangement - final distance squares mismatch");
					return bx;
				}
			}
		}
		
		// With optimization off or clipping requested, only the first three columns and their
		// metric signs are kept.
		if (!DOOPTIMIZE || KILLOVERDIM) {
			debug.println("WARNING! KILL OVER-3 DIMENSIONS!");
			debug.incLevel(" System before clipping:");
			debug.printCoordEnchanced(dx[0],dx[1][0],stepToNode,esume);
			debug.decLevel();
			double[][] dxe = new double[n][3];
			double[] gme = new double[3];
			double[][][] dyx = new double[2][1][1];
			dyx[0] = dxe;
			dyx[1][0] = gme;	
			
			for (int i = 0; i < 3; i++) {
				gme[i] = gmc[i];
				for (int k = 0; k < n; k++) {
					dxe[k][i] = xcc4[k][i];
				}
			}
			
			dx = dyx;
		}
		
		return dx;
	}
	
	/**
	 * True when every row of candA has a metric product within EPS of zero with every row of
	 * candB.
	 */
	boolean orthogonalityCheck(double[][] candA, double[][] candB, double[] gm) {
		for (int i = 0; i < candA.length; i++) {
			for (int j = 0; j < candB.length; j++) {
				if (Math.abs(V.dotUsingMetric(candA[i],candB[j],gm)) > EPS) return false;
			}
		}
		return true;
	}
	/**
	 * True when the rows of candA are pairwise orthogonal under the metric within EPS; their
	 * lengths are not checked.
	 */
	boolean orthogonalityCheck(double[][] candA, double[] gm) {
		for (int i = 0; i < candA.length; i++) {
			for (int j = i+1; j < candA.length; j++) {
				if (Math.abs(V.dotUsingMetric(candA[i],candA[j],gm)) > EPS) return false;
			}
		}
		return true;
	}

	/**
	 * Optimizes the placed part of the molecule down to newD columns, writes the result back into
	 * coordOPT and resets metric4d[0] to newD entries of +1. esemankent is the placement flag
	 * array, -1 for unplaced atoms. Afterwards missing fourth ligands of stereo centres are
	 * positioned and z is mirrored when parity mismatches outnumber matches.
	 */
	void partialOptimizatioToRedD(SelectionMolecule molecule, 
								  double[][] coordOPT, double[][] metric4d, 
								  double[][] dist0, double[][] distmin, 
								  BitSet[] sets, int[] esemankent, int D, int newD) {
		double[][] x;
		
		// Returns early, leaving coordinates and metric untouched, when the molecule splits into
		// more than one fragment.
		SelectionMolecule[] agent = (SelectionMolecule[]) molecule.findFrags(SelectionMolecule.class);
		if (agent.length > 1) {
			debug.println("ERROR more than 1 fragment");
			return;
		}
		
		// The D-column rows are flattened into bs with the metric from metric4d[0], and the rows
		// gradMin returns become the new coordinates.
		if (DOOPTIMIZE) {
			Opt3D opt = new Opt3D(molecule, dist0, distmin, sets, esemankent, D, metric4d[0], newD, debug);
			double[] bs = new double[coordOPT.length*D];
			for (int i = 0; i < coordOPT.length; i++) {
				System.arraycopy(coordOPT[i], 0, bs, i*D, D);
			}
			debug.printVector(bs);
			x = opt.gradMin(OPT_TO_USE,bs,1E-2,System.currentTimeMillis());
		} else {
			// Without optimization, each row is cut to its first newD columns.
			x = new double[coordOPT.length][];
			for (int i = 0; i < coordOPT.length; i++) {
				x[i] = new double[newD];
				System.arraycopy(coordOPT[i], 0, x[i], 0, newD);
			}
		}
		
		// Before the rows are replaced, the current first three columns of placed atoms are
		// written to the molecule's atoms.
		if (coordOPT[0].length >= 3) {
			for (int i = 0; i < coordOPT.length; i++) {
				MolAtom atomt = molecule.getAtom(i);
				if (esemankent[i] != -1) {
					atomt.setXYZ(coordOPT[i][0],coordOPT[i][1],coordOPT[i][2]);
				}		
			}
			
			for (int i = 0; i < x.length; i++) {
				coordOPT[i] = x[i];
			}
			
			debug.printHR();

			//hidrogen placement and parity check:
			
			int errorHydr = 0;
			int[][] ctab = molecule.getCtab();
			
			for (int i = 0; i < coordOPT.length; i++) {
				
				MolAtom atomt = molecule.getAtom(i);

				if (getParity(atomt) != 0 && esemankent[i] != -1) {
					
					double[] sumOfBonds = new double[3];
					int ctabs = 0;
					int xh = -1;
					
					for (int m = 0; m < ctab[i].length; m++) {
						if (esemankent[ctab[i][m]] != -1) {
							ctabs++;
							sumOfBonds[0] += coordOPT[ctab[i][m]][0];
							sumOfBonds[1] += coordOPT[ctab[i][m]][1];
							sumOfBonds[2] += coordOPT[ctab[i][m]][2];
						} else {
							xh = ctab[i][m]; 
						}
					}
					// A stereo centre with four bonds and three positioned ligands gets its fourth
					// ligand at 2·centre minus the mean of the three, the reflection of their mean
					// through the centre: centre at the origin and mean (0, 0, 0.3) give (0, 0,
					// −0.3).
					if (ctabs == 3 && ctab[i].length == 4) {
						double[] fe1 = new double[] {2*coordOPT[i][0]-sumOfBonds[0]/ctabs,
													 2*coordOPT[i][1]-sumOfBonds[1]/ctabs,
													 2*coordOPT[i][2]-sumOfBonds[2]/ctabs,}; 
						molecule.getAtom(xh).setXYZ(
								fe1[0],
								fe1[1],
								fe1[2]);
						ctabs++;
					}
					// With all ligands positioned, the atom's parity is compared with molfrag's
					// stored parity; mismatches add to errorHydr and matches subtract.
					if (ctabs >= 3 && ctab[i].length == ctabs) {
						if (getParity(atomt) != molfrag.getParity(i)) {
							errorHydr++;
							debug.println(" Parity mismatch found at atom No. "+i
										  +" "+ getParity(atomt)
										  + "!=" + molfrag.getParity(i)
							);
						} else {
							debug.println(" Parity is fine for atom No. "+i
										  +" "+getParity(atomt)
										  + "!=" + molfrag.getParity(i)
							);
							errorHydr--;
						}
					}
				}
			}

			// A net surplus of mismatches mirrors z for placed atoms, both on molfrag's atoms and
			// in coordOPT.
			if (errorHydr > 0) {
				for (int i = 0; i < coordOPT.length; i++) {
			
					MolAtom atomt =	molfrag.getAtom(i);

					if (esemankent[i]!=-1) {
						atomt.setXYZ(atomt.getX(),atomt.getY(),-atomt.getZ());
						coordOPT[i][2] = -coordOPT[i][2]; 
					}
				}
			}
			
			// The ligand placement and parity report run again on the possibly mirrored
			// coordinates.
			for (int i = 0; i < coordOPT.length; i++) {
				
				MolAtom atomt = molecule.getAtom(i);

				if (getParity(atomt) != 0 && esemankent[i] != -1) {
					
					double[] sumOfBonds = new double[3];
					int ctabs = 0;
					int xh = -1;
					
					for (int m = 0; m < ctab[i].length; m++) {
						if (esemankent[ctab[i][m]] != -1) {
							ctabs++;
							sumOfBonds[0] += coordOPT[ctab[i][m]][0];
							sumOfBonds[1] += coordOPT[ctab[i][m]][1];
							sumOfBonds[2] += coordOPT[ctab[i][m]][2];
						} else {
							xh = ctab[i][m]; 
						}
					}
					if (ctabs == 3 && ctab[i].length == 4) {
						double[] fe1 = new double[] {2*coordOPT[i][0]-sumOfBonds[0]/ctabs,
													 2*coordOPT[i][1]-sumOfBonds[1]/ctabs,
													 2*coordOPT[i][2]-sumOfBonds[2]/ctabs,}; 
						molecule.getAtom(xh).setXYZ(
								fe1[0],
								fe1[1],
								fe1[2]);
						ctabs++;
					}
					if (ctabs >= 3 && ctab[i].length == ctabs) {
						if (getParity(atomt) != molfrag.getParity(i)) {
							errorHydr++;
							debug.println(" Parity mismatch found at atom No. "+i
										  +" "+ getParity(atomt)
										  + "!=" + molfrag.getParity(i)
							);
						} else {
							debug.println(" Parity is fine for atom No. "+i
										  +" "+getParity(atomt)
										  + "!=" + molfrag.getParity(i)
							);
							errorHydr--;
						}
					}
				}
			}
			
			debug.printHR();
		}

		// The reduced system has newD plain +1 axes.
		metric4d[0] = new double[newD];
		for (int k = 0; k < newD; k++) {
			metric4d[0][k] = 1;
		}

	}

	/**
	 * Debug report: the largest deviation between constrained squared distances and the embedding,
	 * the pairs reaching it when it exceeds EPS², and unconstrained pairs closer than MIND2RES −
	 * EPS.
	 */
	void checkDistances(double[][] distsq, double[][] nuSystemV,
			double[] nuSystemM) {
		
		debug.println("Complete. Now checking the max deviation from original distsq. matrix:");
		double maxDeviation = 0;
		int n = nuSystemV.length;
		double nu;
		for (int i = 0; i < n; i++) {
			for (int k = (i + 1); k < n; k++) {
				if (distsq[i][k] != 0) {
					double[] j = V.minus(nuSystemV[i], nuSystemV[k]);
					nu = Math.abs(V.dotUsingMetric(j,j,nuSystemM) - distsq[i][k]);
					maxDeviation = (nu > maxDeviation) ? (nu) : maxDeviation;
				}
			}
		}
		debug.println("Maximal deviation from the original matrix: "+maxDeviation);
		if (maxDeviation > EPS*EPS) {
			for (int i = 0; i < n; i++) {
				for (int k = (i + 1); k < n; k++) {
					if (distsq[i][k] != 0) {
						double[] j = V.minus(nuSystemV[i], nuSystemV[k]);
						nu = Math.abs(V.dotUsingMetric(j,j,nuSystemM) - distsq[i][k]);
						if (nu == maxDeviation) {
							debug.println("   Beetween nodes: "+i+" "+k);
						}
					}
				}
			}
		}

		// checking for low metrids:

		for (int i = 0; i < n; i++) {
			for (int k = (i + 1); k < n; k++) {
					// Only unconstrained pairs are tested here; constrained ones were covered
					// above.
					if (distsq[i][k] == 0) {
						double[] j = V.minus(nuSystemV[i], nuSystemV[k]);
						double metridTest = V.dotUsingMetric(j, j, nuSystemM);
						if (metridTest < MIND2RES-EPS) {
							debug.println("Metrid too low for " + i +" - "+k+" diff is "+metridTest);
						}
					}
			}
		}
	}

	/**
	 * Gram–Schmidt basis of the offsets of coordsToUse[1..] from coordsToUse[0] under the metric;
	 * offsets whose remaining metric length is at most EPS are skipped and the rest scaled to
	 * length ±1. The loop over t runs once, with t = 0.
	 */
	double[][] findBase(double[][] nuSystemV, double[] nuSystemM,
			int[] coordsToUse) {

		int x = 0;
		int yc = nuSystemM.length;
		
		double[][] Base = new double[x][yc];
		double[] trial = nuSystemV[coordsToUse[0]];

		for (int i = 1; i < coordsToUse.length; i++) {
			double[] v = V.minus(nuSystemV[coordsToUse[i]], trial);
			for (int t = 0; t < 1; t++) {
				double[] u = new double[yc];
				if (t == 0) {
					for (int k = 0; k < yc; k++) {
						u[k] = v[k];
					}
				} else {
					for (int k = 0; k < yc; k++) {
						u[k] = (nuSystemM[k] < 0) ? v[k] : 0;
					}

				}
				for (int k = 0; k < Base.length; k++) {
					double[] w = Base[k];
					u = V.minus(u, V.dot(V.dotUsingMetric(u, w, nuSystemM)/V.dotUsingMetric(w, w, nuSystemM), w));
				}
				double length = V.dotUsingMetric(u,u,nuSystemM);
				if (Math.abs(length) > EPS) {
					u = V.dot(1/Math.sqrt(Math.abs(length)), u);
					x++;
					double[][] nuBase = new double[x][yc];
					for (int m = 0; m < Base.length; m++) {
						nuBase[m] = Base[m];
					}
					nuBase[Base.length] = u;
					Base = nuBase;
				}
			}
		}

		return Base;
	}

	/**
	 * Basis of the span of the offsets from coordsToUse[0], built from the eigenvectors of their
	 * metric Gram matrix like rearrangeSystem but without centring. Returns an empty array for
	 * fewer than two nodes and a zero-row array when the length or orthogonality check fails;
	 * makeCoords calls it only for diagnostics.
	 */
	double[][] findBaseJacobi(double[][] nuSystemV, double[] nuSystemM,
			int[] coordsToUse) {
				
		int yc = nuSystemM.length;
		
		double[] c = nuSystemV[coordsToUse[0]];
		
		if (coordsToUse.length < 2) return new double[0][0];
		
		double[][] baseVectors = new double[coordsToUse.length-1][yc];
		
		for(int i = 1; i < coordsToUse.length; i++) {
			baseVectors[i-1] = V.minus(nuSystemV[coordsToUse[i]],c);
		}
  
		double[][] scM = new double[coordsToUse.length-1][coordsToUse.length-1];
		
		double m = coordsToUse.length - 1;
		// scalar multiplications
		for (int i = 0; i < m ; i++) {
			double[] vi = baseVectors[i];
			for (int k = 0; k < m ; k++) {
				double[] vk = baseVectors[k];
				scM[i][k] = V.dotUsingMetric(vi,vk,nuSystemM);
			}
		}
		
		Matrix sx0 = new Matrix(scM);
		
		JacobiTransformation sxt = new JacobiTransformation(sx0);
		
		double[] ds = sxt.d;
		double[][] vs = sxt.v;
		
		int ndim = 0;
		
		for (int i = 0; i < m ; i++) {
			if (Math.abs(ds[i])>EPS) ndim++;
		}
					
		double[][] base = new double[ndim][yc];
		int pp = 0;
		
		for (int col = 0; col < m; col++) {
			if (Math.abs(ds[col])>EPS) {
				double[] comp = new double[yc];
				for (int ss = 0; ss < m; ss++) {
					comp = V.plus(comp,V.dot(vs[ss][col],baseVectors[ss]));
				}
				base[pp] = comp;
				// The combined vector's metric self-product has to match its eigenvalue before it
				// is scaled by 1/sqrt(|eigenvalue|).
				if (Math.abs(V.dotUsingMetric(comp,nuSystemM)-ds[col]) > EPS) {
					debug.reportError("ERROR: Jacobi based basis generation failed - combined vector length mismatch.");
					return new double[0][yc];
				}
				base[pp] = V.dot(1.0/Math.sqrt(Math.abs(ds[col])), base[pp]);
				pp++;
			}
		}
		
		//orthognality test
		for (int i = 0 ; i < pp; i++) {
			for (int k = i + 1; k < pp; k++) {
				if (Math.abs(V.dotUsingMetric(base[i], base[k], nuSystemM)) > EPS) {
					debug.reportError("ERROR: Jacobi based basis generation failed - basis set not orthogonal.");
					return new double[0][yc];
				}
			}
		}
		return base;
	}

	/**
	 * When the system has more than three columns, optimizes the placed nodes (flag 1) of a copy
	 * of molfrag to three dimensions and returns an xc.length×3 array in which unplaced rows are
	 * zero; with three or fewer columns xc is returned as is.
	 */
	double[][] optim3d(double[][] xc, double[] nuMetric, double[][] distsq,
			BitSet[] sets, int[] highterPlacedFlags) {

			if(xc[0].length > 3) {	
				debug.incLevel(" OPTIMIZATION - Clean3D.optim3d() invoked");
				int selected = 0, dims = xc[0].length;
				int[] temp = new int[highterPlacedFlags.length];
					for (int i = 0; i < highterPlacedFlags.length; i++) {
						if (highterPlacedFlags[i] == 1) {
							temp[selected] = i;
							selected++;
						}
					}
				int[] used = new int[selected];
				System.arraycopy(temp,0,used,0,selected);
				temp = null;

				BitSet[] sth = new BitSet[used.length];

				double[][] coordOPTs = new double[used.length][];

				for (int i = 0; i < used.length; i++) {
					coordOPTs[i] = xc[used[i]];
					sth[i] = new BitSet(used.length);
					for (int k = 0; k < used.length; k++) {
						if (sets[i].get(used[k])) 
							sth[i].set(used[k]);
					}
				}
				
				// Unplaced atoms are removed from the copy from the highest index down, so the
				// copy keeps the relative order of the used array.
				SelectionMolecule nuMFrag = (SelectionMolecule) molfrag.clone();
				
				for (int i = highterPlacedFlags.length-1; i >= 0; i--) {
					if (highterPlacedFlags[i]!=1) {
						debug.println(i+" leszedem "+nuMFrag.getAtomCount());
						nuMFrag.removeAtom(i);
					}
				}

				SelectionMolecule[] agent = (SelectionMolecule[]) nuMFrag.findFrags(SelectionMolecule.class);
				if (agent.length > 1) {
					debug.println("ERROR more than 1 fragment");
				}
				int[] x = new int[dims];
				Opt3D opt = new Opt3D(nuMFrag, distsq, distsq, sets, x, dims, nuMetric, 3, debug);
				double[] bs = new double[coordOPTs.length*dims];
				for (int i = 0; i < coordOPTs.length; i++) {
					System.arraycopy(coordOPTs[i], 0, bs, i*dims, dims);
				}
				double[][] eret = opt.gradMin(OPT_TO_USE,bs,5E-4,System.currentTimeMillis());		
				double[][] trans = new double[xc.length][3];
				for (int i = 0; i < used.length; i++) { 
					trans[used[i]] = eret[i];
				}
				xc = trans;
				debug.decLevel();
			}
		return xc;
	} 
	
	/**
	 * Applies one-letter options in string order, so later letters override earlier ones: "rM"
	 * ends with rearrangement on, "Mr" with it off.
	 */
	void processOldOptionString(String options) {
		for (int i = 0; i < options.length(); i++) {
			char c = options.charAt(i);
			switch (c) {
				case 'h':
				case '?' :
					System.err.println("Clean3D options:");
					System.err.println("  B  Merge build sequence to build.mol"); 
					System.err.println("  j  do not skip 3D clean for non-3D molecules."); 
					System.err.println("  R  Use new refinement");
					System.err.println("  S  Skip final optimization");
					System.err.println("  P  Performance log. Echo to stderr the param string, molecule (SMILES) and times");
					System.err.println("  M  Placement with no partial opt, Jacobi, Dreiding");
					System.err.println("  L  Optimize with Dreiding after all.");
					System.err.println("  J  Calculate JUST Dreiding energy with NO clean.");
					System.err.println("  E  Calculate Dreiding energy after clean.");
					System.err.println("  c  Clip dimensions higher than 3 at Jacobi based rearrangement");
					System.err.println("  n  Do NOT optimize the rearranged system");
					System.err.println("  N  Use the new default optimization algorithm");
					System.err.println("  p  Skip partial optimization steps");
					System.err.println("  r  Turn off system rearrangement");
					System.err.println("  s  SKIP Advanced placement sequence generation strategy");
					System.err.println("  l  Preopotimization only after a layer placed");
					System.err.println("  OD Do 3D clean for non-3D molecules then optimize with Dreiding.");
					if (disableDevelFeatures) {
						System.err.println("The following options are disabled:");
					}
					System.err.println("  b  do backchecks");
					System.err.println("  d  Make HTML debug printouts (1 level)");
					System.err.println("  D  Make HTML debug printouts (all level)");
					System.err.println("  e  Make HTML debug printout, echo messages to STDERR");
					break;
				case 'c':
					/**
					* Clipping dimensions higher than 3.
					**/
					KILLOVERDIM = true;
					debug.println("[c] Dimensions over first 3 real will clipped");
					break;
				case 'S':
					debug.println("[S] Skip final optimization");
					SKIPFINALOPT = true;
					break;
				case 'n':
					DOOPTIMIZE = false;
					debug.println("[n] Will NOT optimize the minkovski coordinate set");
					break;
				case 'l':
					preoptAnytime = false;
					debug.println("[l] Preoptimiziation only after a layer placed");
					break;
				case 'r':
					DOREARRANGE = false;
					debug.println("[r] Turn off rearrangement");
					break;
				case 's':
					PSEQGENSTRAT = 0;
					debug.println("[s] SKIP Advanced placement sequence generation strategy");
					break;
				case 'R':
					NEWREFINE = true;
					debug.println("[R] Use new refinement");
					break;
				// Option 'M' switches to the end-only path: partial and final optimization off,
				// rearrangement and the fragment force-field step on.
				case 'M':
					preoptAnytime = false;
					DOREARRANGE = true;
					DOOPTIMIZE = false;
					DOPARTIALOPT = false;
					OPT_DREIDING_MINKOWSKI = true;
					debug.println("[M] Placement with no partial opt, Jacobi, Dreiding");
					break;
				case 'N':
					OPT_TO_USE = 1;
					debug.println("[N] Will use new optimization defaults");
					break;
				case 'j':
					debug.println("[j] Do not skip 3D clean only for non-3D molecules.");
					DOCLEANFORNON3D = true;
					break;
				case 'p':
					DOPARTIALOPT = false;
					debug.println("[p] NOT Do partial optimization");
					break;
				case 'B':
					debug.println("[B] Merge build sequence to build.mol");
					MERGETOBUILDMOL = true;
					break;
			case '0': // ignored
			case '1': // ignored
				break;
			case 'P':
					debug.println("[P] Performance log. Echo to stderr all the processed fragments and times");
					performanceLog = true;
					System.err.println(options);
					break;
			// Unknown letters are reported on the debug printer and stderr and otherwise ignored.
			default:
				String st = String.valueOf(c)+": bad Clean3D option";
				debug.println(st);
				System.err.println(st);
			}
		}
	}

	/**
	 * Prints 1-based atom numbers with codes 0 unknown, 2 sp1, 3 sp2, 4 sp3; other codes print
	 * nothing. The count comes from molfrag while the atoms are read from mf.
	 */
	void printHybrydizationStates(SelectionMolecule mf) {
		debug.incLevel("Hybridization states");
		int n = molfrag.getAtomCount();
		for (int i = 0; i < n; i++) {
			int hs = mf.getAtom(i).getHybridizationState();
			String pre = i+1+" atom hybr ";
			if (hs == 0) {
				debug.println(pre+" unknown ");
			} else if (hs == 2) {
				debug.println(pre+" sp1 ");
			} else if (hs == 3) {
				debug.println(pre+" sp2 ");
			} else if (hs == 4) {
				debug.println(pre+" sp3 ");
			}
		}
		debug.decLevel();
	}
	
	/**
	 * Placement-order generator and candidate checker bound to one molecule, its squared distance
	 * and flag matrices, a system and a placement flag array. The sequence methods fill
	 * stepToNode, nodeToStep and partialFlag; the subspace methods and checkPlace score candidate
	 * positions against the shared arrays.
	 */
	public class coordGen {
		public SelectionMolecule m = null;
		public multiDim system = null;	//dim. coordinates
		public double[][] dmat = null;	//distance square matrix
		public double[][] dmatf = null;	//distance flag matrix
		public int[] flag = null;
		public int nodes = 0;
		public int[] stepToNode = null;
		public int[] nodeToStep = null; 
		public boolean[] partialFlag = null;

		/**
		 * Error bits combined by checkPlace; distinct powers of two, so several can be set at
		 * once.
		 */
		final static int OK = 0;
		// The candidate is a valid and proper one.

		final static int CLOSE = 1;
		// The candidate is to close to one atom than it's own neighbour.

		final static int MISMATCH = 2;
		// Distance matrix mismatch at candidate for one of the neighbours.

		final static int NEGATIVE = 4;
		// Candidate has negative Minkowski product against one of the atoms.
	 
		public subSpace subSp = null;
	  
		/**
		 * Keeps references to the given arrays and system rather than copies made here, and
		 * derives nodes from them.
		 */
		public coordGen(SelectionMolecule m1, double[][] dmat1, double[][] dmatff, multiDim sys, int[] fl) {
			m = m1;
			dmat = dmat1;
			system = sys;
			flag = fl;
			dmatf = dmatff;
			calcNodes();
		}
	  
		/**
		 * nodes is the smaller of the distance matrix size and the atom count, or 0 when either
		 * input is missing.
		 */
		boolean calcNodes() {
			if ((m == null) || (dmat == null)) {
				nodes = 0;
				return false;
			}
			nodes = Math.min(dmat.length, m.getAtomCount());
			return true;
		}

		/**
		 * Scores a candidate against the other placed nodes: MISMATCH when a constrained squared
		 * distance is off by more than EPS, CLOSE when an unconstrained one is below 1, NEGATIVE
		 * when the metric product is negative. The loop stops as soon as all three bits are set
		 * and out reaches 7.
		 */
		public int checkPlace(double[] candidateCoord, int currentNode) {
			int out = 0;
			int end = 7;
			for(int i = 0; i < nodes && out != end; i++) {
				if (flag[i] == 1 && i != currentNode) {
					double cc2d = V.dotUsingMetric(V.minus(candidateCoord,system.getV(i)), system.getM());
					if (MinkowskiBuilder.isConnected(dmat, i, currentNode)) {
						double candErr = Math.abs(cc2d - dmat[i][currentNode]); 
						if ( candErr > EPS ) {
							debug.println(" Distance check mismatch: "+i+" "+ currentNode+" "+candErr);
							out = out | MISMATCH;
						} 
					} else {
						if (cc2d < 1) {
							out = out | CLOSE;
						}
					}
					if (cc2d < 0) {
						out = out | NEGATIVE;
					}
				}
			}
			return out;
		}
	  
		/**
		 * Loads the accepted neighbours (flag 1) into the subspace, creating it on first use and
		 * otherwise passing it the current system through sync, then runs its Jacobi step.
		 */
		public void findNeighborSubspace(int[] neighbours,int[] neighbourFlag) {
			if ((neighbours == null) || (neighbourFlag == null)) return;
			if (subSp == null) {
				subSp = new subSpace(system);
			} else {
				subSp.sync(system);
			}
			for (int i = 0; i < neighbourFlag.length && i < neighbours.length; i++) {
				if (neighbourFlag[i] == 1) {
					subSp.adminInsert(neighbours[i]);
				}
			}
			subSp.doJacobi();
		}
	  
		/**
		 * The orthogonal directions depend on the neighbour subspace, so that is rebuilt first.
		 */
		public void findInSpaceOrthogonals(int[] neighbours,int[] neighbourFlag) {
			findNeighborSubspace(neighbours,neighbourFlag);
			subSp.generateOrthogonalSubspace();
		}
	  
		/**
		 * Copies the first subSp.n entries of subSp.nindex; makeCoords hands this list to
		 * chkWayToGo.
		 */
		public int[] getNindex() {
			int[] nindex = new int[subSp.n];
			for (int i = 0; i < subSp.n; i++) {
				nindex[i] = subSp.nindex[i];	
			}
			return nindex;
		}

		/**
		 * Allocates the three sequence arrays at size nodes; returns false and leaves them
		 * untouched when the molecule or matrix is missing.
		 */
		boolean initSequence() {
			if (calcNodes()) {
				stepToNode = new int[nodes]; // Step to node conversion.
				nodeToStep = new int[nodes]; // Node to step conversion.
				partialFlag = new boolean[nodes]; // Partial optimization requested.
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Ring-aware layered ordering: chooses a central atom, ranks atoms by ring membership,
		 * then adds atoms layer by layer from the centre, preferring high-ranked atoms with many
		 * placed bonds and constraints. The last step of each layer is marked in partialFlag.
		 */
		void generateSequence3() {
			if (initSequence()) {
				BondTable bt = m.getBondTable();
				int[][] ctab = m.getCtab();			
				debug.incLevel("Generate placement sequence");
				debug.incLevel("Bond table");
				debug.printMatrix(bt);
				debug.decLevel();
				debug.incLevel("Connection table");
				debug.printMatrix(ctab);
				debug.decLevel();
				for (int i = 0; i < nodes; i++) {
					stepToNode[i] = -1; // Step to node conversion.
					nodeToStep[i] = -1; // Node to step conversion.
					partialFlag[i] = false; // Partial optimization requested.
				}
				debug.println("<CENTER><B>Locate initial central node</B></CENTER>");
				int centrum = 0;
				int centrumBonds = -1;
				int centrumMetrics = 0;
				// Initial centre: most bonds, ties broken by more nonzero distance entries; on a
				// full tie the earlier atom stays.
				for (int i = 0; i < nodes; i++) {
					int metrics = 0;
					for (int k = 0; k < nodes; k++) {
						if (dmat[i][k] != 0) {
							metrics++;
						}
					}
					if  (ctab[i].length > centrumBonds) {
						centrum = i;
						centrumBonds = ctab[i].length;
						centrumMetrics = metrics;
					} else if (ctab[i].length == centrumBonds && metrics > centrumMetrics) {
						centrum = i;
						centrumBonds = ctab[i].length;
						centrumMetrics = metrics;						
					}
				}
				debug.println("Central cndidate atom: "+centrum);
				debug.println("All bonds defined:     "+centrumBonds);
				debug.println("All metrids defined:   "+centrumMetrics);

				debug.println("<CENTER><B>Classify atoms</B></CENTER>");

				debug.println("Layered clippping chain atoms and locate in-layer central candidates");

				// Layered clipping chain atoms

				boolean[] cPA = new boolean[nodes]; // All atoms classified as chain
				boolean[] cA = new boolean[nodes]; // Actual layer atoms
				
				for (int i = 0; i < nodes; i++) {
					cPA[i] = false;
				}

				// Peels terminal atoms repeatedly: an atom with at most one unpeeled neighbour
				// joins cPA. Atoms in rings keep two unpeeled ring neighbours and are never
				// peeled, so what remains are ring and inter-ring atoms. For a chain A–B–C, A and
				// C go in the first pass and B in the second.
				boolean task = true;
				while (task) {
					
					task = false;
					
					// Layer cycle - determine nodes that not need for chain
					
					for (int i = 0; i < nodes; i++) {
						int nctab = 0;
						for (int k = 0; k < ctab[i].length; k++) {
							if (!cPA[ctab[i][k]]) nctab++;
						}
						if (nctab <= 1) {
							cA[i] = true;
						} else {
							cA[i] = false;
						}	
					}
					
					// Find the central atom in the layer
					
					boolean fa = true;
					
					// Within each pass the newly peeled atoms compete for the centre by bond count
					// then constraint count, the first one seeding the choice; for an acyclic
					// molecule the centre ends up in the last, innermost layer.
					for (int i = 0; i < nodes; i++) {
						if (cA[i] && !cPA[i]) {
							cPA[i] = true;
							 task = true;
							 // Rank the potential central node on the layer
							int metrics = 0;
							for (int k = 0; k < nodes; k++) {
								if (dmat[i][k] != 0) {
									metrics++;
								}
							}
							if  (fa || ctab[i].length > centrumBonds) {
								centrum = i;
								centrumBonds = ctab[i].length;
								centrumMetrics = metrics;
								fa = false;
							} else if (ctab[i].length == centrumBonds && metrics > centrumMetrics) {
								centrum = i;
								centrumBonds = ctab[i].length;
								centrumMetrics = metrics;						
							}
						}
					}
					
					debug.print("Layer atoms: ");
					for (int i = 0; i < nodes; i++) {
						if (cA[i]) {
							debug.print(i+" ");
						}
					}		
					debug.println();
					debug.println("Central cndidate atom: "+centrum);
					debug.println("All bonds defined:     "+centrumBonds);
					debug.println("All metrids defined:   "+centrumMetrics);
					debug.println();
				}

				debug.print("Chain atoms: ");
				for (int i = 0; i < nodes; i++) {
					if (cPA[i]) {
						debug.print(i+" ");
					}
				}		
				debug.println();
				
				// Ranging atoms
				
				debug.println("<CENTER><B>Ranging atoms</B></CENTER>");
				debug.println("0:  in outer chain");
				debug.println("1:  in inter-ring chain");
				debug.println("2+: in ring");
				
				// Rank: 0 for peeled chain atoms, otherwise 1 plus the number of SSSR rings
				// containing the atom, so a linker between rings gets 1, a plain ring atom 2 and a
				// fusion atom shared by two rings 3.
				int[] rangA = new int[nodes];
				for (int i = 0; i < nodes; i++) {
					rangA[i] = cPA[i] ? 0 : 1;
				}
				
				// Check all of the rings
				int[][] sssrAtoms = m.getSSSR();
				for (int i = 0; i < sssrAtoms.length; i++) {
					for (int j = 0; j < sssrAtoms[i].length; j++) {
						rangA[sssrAtoms[i][j]]++;
					}
				}
				
				debug.println("Atom rangs:");
				debug.print("<TABLE><TR>");

				for (int i = 0; i < nodes; i++) {
					debug.print("<TD>"+i+"</TD>");
				}		
				debug.print("</TR><TR>");
				for (int i = 0; i < nodes; i++) {
					debug.print("<TD>"+rangA[i]+"</TD>");
				}
				
				debug.println("</TR></TABLE>");
				
				// Find rank centrum

				debug.println("<CENTER><B>Final centrum search</B></CENTER>");

				// Final centre: the highest rank wins, and among equal positive ranks more bonds,
				// then more constraints. With no ring atoms no candidate passes and the centre
				// from the peeling stays.
				int rangCent = 0;
				for (int i = 0; i < nodes; i++) {
					int metrics = 0;
					for (int k = 0; k < nodes; k++) {
						if (dmat[i][k] != 0) {
							metrics++;
						}
					}
					boolean cond = false;
					if (rangCent < rangA[i]) {
						cond = true;
					} else if (rangCent == rangA[i] && rangCent > 0) {
						if (centrumBonds < ctab[i].length) {
							cond = true;
						} else if (centrumBonds == ctab[i].length && metrics > centrumMetrics) {
							cond = true;
						}
					}
					if  (cond) {
						centrum = i;
						centrumBonds = ctab[i].length;
						centrumMetrics = metrics;
						rangCent = rangA[i];
					}
				}
				debug.println("Central candidate atom: "+centrum);
				debug.println("All bonds defined:     "+centrumBonds);
				debug.println("All metrids defined:   "+centrumMetrics);
				debug.println("Centrum rang:          "+rangCent);			
				debug.println();
				debug.println();
				
				debug.println("<CENTER><B>Iterative layered placement</B></CENTER>");
				
				int step = 0;

				stepToNode[step] = centrum;
				nodeToStep[centrum] = step;
				step++;
				
				debug.println("Place centrum");
				debug.println();

				boolean restart = true;
				// Each round picks a rank, queues the unplaced atoms of that rank bonded to placed
				// ones and places them greedily; it repeats while a round placed something, so the
				// order grows only through bonds from the centre.
				while (restart) {
					debug.println("Layer start");
					restart = false;
					
					// Layer start - reclassify nodes
					
					int rangToPlace = 0;
					int topRang = 0;
					int neighsToPlace = 0;
					debug.println("<B>Atom parameters:</B>");
					// For each unplaced atom, neighs counts placed constrained partners (capped at
					// 3 by getNeighbours) and bonds counts placed bonded neighbours; only atoms
					// with bonds above zero can set the rank to place.
					for (int i = 0; i < nodes; i++) {
						if (nodeToStep[i] == -1) {
							int neighs = getNeighbours(i, step, dmat, ctab, nodeToStep).length;
							int bonds = 0;
							for (int k = 0; k < ctab[i].length; k++) {
								if (nodeToStep[ctab[i][k]] > -1) {
									bonds++;
								}
							}
							if (bonds > 0) {
								debug.print("<TABLE>");
								debug.print("<TR><TD><B>Atom: " + i
										+ "</B></TD><TD></B> Bonds: <B>" + bonds + "</B> Metrids: <B>" + neighs
										+ "</B> Rang: <B>" + rangA[i] + "</B></TD></TR>");
								debug.print("<TR><TD></TD><TD>");
								for (int k = 0; k < nodes; k++) {
									if (nodeToStep[k] != -1 && dmat[i][k] != 0) {
										debug.println("<B>to atom " + k + "</B> Placed: "
												+ nodeToStep[k] + " Metrif: " + dmat[i][k] + " (flag: "
												+ dmatf[i][k] + ") ");
									}
								}
								debug.println("</TD></TR></TABLE>");
							}
							if (rangA[i] > rangToPlace) {
								topRang = rangA[i];
							}
							// The rank switches to this atom's when it has enough constraints (at
							// least min(3, step), or more than the current best) and a higher
							// rank, or when the current best has fewer than 3 constraints and this
							// atom has more.
							if (((neighs >= Math.min(3, step) || neighs > neighsToPlace) && rangA[i] > rangToPlace
									|| neighsToPlace < 3 && neighs > neighsToPlace) && bonds > 0) {
								rangToPlace = rangA[i];
								neighsToPlace = neighs;
							}
						}
					}
					
					debug.println("Rang to place: "+rangToPlace);
					
					// Layer placement sequence

					boolean again = false;
					// Queues unplaced atoms of the chosen rank with a placed bonded neighbour;
					// when topRang differs from the chosen rank, only the first such atom is
					// queued. Setting k to nodes ends the bond scan early.
					for (int i = 0; i < nodes; i++) {
						cA[i] = false;
						if ( rangA[i] == rangToPlace && nodeToStep[i] == -1 && (topRang == rangToPlace || !again)) {
							for (int k = 0; k < ctab[i].length; k++) {
								if (nodeToStep[ctab[i][k]] > -1) {
									cA[i] = true;
									k = nodes;
									again = true;
								} 
							}
						}
					}
					
					debug.print("Atoms to place: ");
					for (int i = 0; i < nodes; i++) {
						if (cA[i]) {
							debug.print(i+" ");
						}
					}		
					debug.println();

					// Greedy pass: takes the queued atom with the most placed bonds, ties broken
					// by more placed constraints, gives it the next step and repeats; counts are
					// recomputed each time because placements change them.
					while (again) {
						again = false;
						int chosen = 0;
						int maxb = 0;
						int maxm = 0;
						// Place all possible atom in sequence
						for (int i = 0; i < nodes; i++) {
							if (cA[i]) {
								int rgn = 0;
								for (int k = 0; k < nodes; k++) {
									if ( nodeToStep[k] > -1
									&& dmat[i][k] != 0 ) {
										rgn++;
									}
								}
								int bonds = 0;
								for (int k = 0; k < ctab[i].length; k++) {
									if (nodeToStep[ctab[i][k]] > -1) {
										bonds++;
									}
								}	 
								if ( !again || (maxb < bonds) ||
								( (maxb == bonds) && (maxm < rgn) ) ) {
									maxb = bonds;
									maxm = rgn;
									chosen = i;
									again = true;
								}
							}
						}
						if (again) {
							restart = true;
							debug.println("Atom #"+chosen+" B:"+maxb+" M: "+maxm+"  step: "+step);
							cA[chosen] = false;
							// Do the placement
							stepToNode[step] = chosen;
							nodeToStep[chosen] = step;
							step++;
						}
					}
					// Marks the last step of the finished layer in partialFlag.
					partialFlag[step-1] = true;
					debug.println("Partial flag set to step: "+(step-1));
					debug.println("Sequence");
					debug.println("Node to step");
					debug.printVector(nodeToStep);
					debug.println("Step to Node");
					debug.printVector(stepToNode);
					debug.printHR();
				}
				debug.decLevel();
			}
		}
		
		/**
		 * Variant of generateSequence3 that also reports stereo atoms, chooses the rank to place
		 * by counting all placed constrained partners rather than the capped neighbour list, and
		 * queues every unplaced atom of that rank with a placed bonded neighbour.
		 */
		void generateSequence4() {
			if (initSequence()) {
				BondTable bt = m.getBondTable();
				int[][] ctab = m.getCtab();			
				debug.incLevel("Generate placement sequence");
				debug.incLevel("Bond table");
				debug.printMatrix(bt);
				debug.decLevel();
				debug.incLevel("Connection table");
				debug.printMatrix(ctab);
				debug.decLevel();
				for (int i = 0; i < nodes; i++) {
					stepToNode[i] = -1; // Step to node conversion.
					nodeToStep[i] = -1; // Node to step conversion.
					partialFlag[i] = false; // Partial optimization requested.
				}
				debug.println("<CENTER><B>Locate initial central node</B></CENTER>");
				int centrum = 0;
				int centrumBonds = -1;
				int centrumMetrics = 0;
				for (int i = 0; i < nodes; i++) {
					int metrics = 0;
					for (int k = 0; k < nodes; k++) {
						if (dmat[i][k] != 0) {
							metrics++;
						}
					}
					if  (ctab[i].length > centrumBonds) {
						centrum = i;
						centrumBonds = ctab[i].length;
						centrumMetrics = metrics;
					} else if (ctab[i].length == centrumBonds && metrics > centrumMetrics) {
						centrum = i;
						centrumBonds = ctab[i].length;
						centrumMetrics = metrics;						
					}
				}
				debug.println("Central cndidate atom: "+centrum);
				debug.println("All bonds defined:     "+centrumBonds);
				debug.println("All metrids defined:   "+centrumMetrics);

				debug.println("<CENTER><B>Classify atoms</B></CENTER>");

				debug.println("Layered clippping chain atoms and locate in-layer central candidates");

				// Layered clipping chain atoms

				boolean[] cPA = new boolean[nodes]; // All atoms classified as chain
				boolean[] cA = new boolean[nodes]; // Actual layer atoms
				
				for (int i = 0; i < nodes; i++) {
					cPA[i] = false;
				}

				boolean task = true;
				while (task) {
					
					task = false;
					
					// Layer cycle - determine nodes that not need for chain
					
					for (int i = 0; i < nodes; i++) {
						int nctab = 0;
						for (int k = 0; k < ctab[i].length; k++) {
							if (!cPA[ctab[i][k]]) nctab++;
						}
						if (nctab <= 1) {
							cA[i] = true;
						} else {
							cA[i] = false;
						}	
					}
					
					// Find the central atom in the layer
					
					boolean fa = true;
					
					for (int i = 0; i < nodes; i++) {
						if (cA[i] && !cPA[i]) {
							cPA[i] = true;
							 task = true;
							 // Rank the potential central node on the layer
							int metrics = 0;
							for (int k = 0; k < nodes; k++) {
								if (dmat[i][k] != 0) {
									metrics++;
								}
							}
							if  (fa || ctab[i].length > centrumBonds) {
								centrum = i;
								centrumBonds = ctab[i].length;
								centrumMetrics = metrics;
								fa = false;
							} else if (ctab[i].length == centrumBonds && metrics > centrumMetrics) {
								centrum = i;
								centrumBonds = ctab[i].length;
								centrumMetrics = metrics;						
							}
						}
					}
					
					debug.print("Layer atoms: ");
					for (int i = 0; i < nodes; i++) {
						if (cA[i]) {
							debug.print(i+" ");
						}
					}		
					debug.println();
					debug.println("Central cndidate atom: "+centrum);
					debug.println("All bonds defined:     "+centrumBonds);
					debug.println("All metrids defined:   "+centrumMetrics);
					debug.println();
				}

				debug.print("Chain atoms: ");
				for (int i = 0; i < nodes; i++) {
					if (cPA[i]) {
						debug.print(i+" ");
					}
				}		
				debug.println();
				
				// Ranging atoms
				
				debug.println("<CENTER><B>Ranging atoms</B></CENTER>");
				debug.println("0:  in outer chain");
				debug.println("1:  in inter-ring chain");
				debug.println("2+: in ring");
				
				int[] rangA = new int[nodes];
				for (int i = 0; i < nodes; i++) {
					rangA[i] = cPA[i] ? 0 : 1;
				}
				
				// Check all of the rings
				int[][] sssrAtoms = m.getSSSR();
				for (int i = 0; i < sssrAtoms.length; i++) {
					for (int j = 0; j < sssrAtoms[i].length; j++) {
						rangA[sssrAtoms[i][j]]++;
					}
				}

				// Finding chirality centers
				
				debug.println("<CENTER><B>Locate chirality centers</B></CENTER>");
				
				boolean[] chirality = new boolean[nodes];

				for (int i = 0; i < nodes; i++) {
					chirality[i] = getParity(m.getAtom(i)) != 0;
				}
				
				debug.println("Atom rangs and chirality:");
				debug.print("<TABLE><TR>");

				for (int i = 0; i < nodes; i++) {
					debug.print("<TD>"+i+"</TD>");
				}		
				debug.print("</TR><TR>");
				for (int i = 0; i < nodes; i++) {
					debug.print("<TD>"+rangA[i]+"</TD>");
				}
				debug.print("</TR><TR>");
				for (int i = 0; i < nodes; i++) {
					debug.print("<TD>"+(chirality[i]?"C":"")+"</TD>");
				}
				
				debug.println("</TR></TABLE>");

				
				// Find rank centrum

				debug.println("<CENTER><B>Final centrum search</B></CENTER>");

				int rangCent = 0;
				for (int i = 0; i < nodes; i++) {
					int metrics = 0;
					for (int k = 0; k < nodes; k++) {
						if (dmat[i][k] != 0) {
							metrics++;
						}
					}
					boolean cond = false;
					if (rangCent < rangA[i]) {
						cond = true;
					} else if (rangCent == rangA[i] && rangCent > 0) {
						if (centrumBonds < ctab[i].length) {
							cond = true;
						} else if (centrumBonds == ctab[i].length && metrics > centrumMetrics) {
							cond = true;
						}
					}
					if  (cond) {
						centrum = i;
						centrumBonds = ctab[i].length;
						centrumMetrics = metrics;
						rangCent = rangA[i];
					}
				}
				debug.println("Central cndidate atom: "+centrum);
				debug.println("All bonds defined:     "+centrumBonds);
				debug.println("All metrids defined:   "+centrumMetrics);
				debug.println("Centrum rang:          "+rangCent);			
				debug.println();
				debug.println();
				
				debug.println("<CENTER><B>Iterative layered placement</B></CENTER>");
				
				int step = 0;

				stepToNode[step] = centrum;
				nodeToStep[centrum] = step;
				step++;
				
				debug.println("Place centrum");
				debug.println();

				boolean restart = true;
				while (restart) {
					debug.println("Layer start");
					restart = false;
					
					// Layer start - reclassify nodes

					int rangToPlace = 0;
					int bondsToPlace = 0;
					for (int i = 0; i < nodes; i++) {
						int bonds = 0;
						for (int k = 0; k < nodes; k++) {
							if (nodeToStep[k] != -1) {
								if (dmat[i][k] != 0) {
									bonds++;
								}
							}
						}	
						if (((bonds >= Math.min(3,step) || bonds > bondsToPlace) && rangA[i] > rangToPlace
								|| bondsToPlace < 3 && bonds > bondsToPlace) && nodeToStep[i] == -1) {
							for (int k = 0; k < ctab[i].length; k++) {
								if (nodeToStep[ctab[i][k]] > -1) {
									rangToPlace = rangA[i]; // atoms bond rang
									bondsToPlace = bonds;
									k = nodes;
								} 
							}
						}
					}
		
					debug.println("Rang to place: "+rangToPlace);
					
					// Layer placement sequence

					boolean again = false;
					for (int i = 0; i < nodes; i++) {
						cA[i] = false;
						if ( rangA[i] == rangToPlace && nodeToStep[i] == -1 ) {
							for (int k = 0; k < ctab[i].length; k++) {
								if (nodeToStep[ctab[i][k]] > -1) {
									cA[i] = true;
									k = nodes;
									again = true;
								} 
							}
						}
					}
					
					debug.print("Atoms to place: ");
					for (int i = 0; i < nodes; i++) {
						if (cA[i]) {
							debug.print(i+" ");
						}
					}		
					debug.println();

					while (again) {
						again = false;
						int chosen = 0;
						int maxb = 0;
						int maxm = 0;
						// Place all possible atom in sequence
						for (int i = 0; i < nodes; i++) {
							if (cA[i]) {
								int rgn = 0;
								for (int k = 0; k < nodes; k++) {
									if ( nodeToStep[k] > -1
									&& dmat[i][k] != 0 ) {
										rgn++;
									}
								}
								int bonds = 0;
								for (int k = 0; k < ctab[i].length; k++) {
									if (nodeToStep[ctab[i][k]] > -1) {
										bonds++;
									}
								}
								if ( !again || (maxb < bonds) ||
								( (maxb == bonds) && (maxm < rgn) ) ) {
									maxb = bonds;
									maxm = rgn;
									chosen = i;
									again = true;
								}
							}
						}
						if (again) {
							restart = true;
							debug.println("Atom #"+chosen+" B:"+maxb+" M: "+maxm+"  step: "+step);
							cA[chosen] = false;
							// Do the placement
							stepToNode[step] = chosen;
							nodeToStep[chosen] = step;
							step++;
						}
					}
					partialFlag[step-1] = true;
					debug.println("Partial flag set to step: "+(step-1));
					debug.println("Sequence");
					debug.println("Node to step");
					debug.printVector(nodeToStep);
					debug.println("Step to Node");
					debug.printVector(stepToNode);
					debug.printHR();
				}				
				debug.decLevel();
			}
		}
		
		/**
		 * Alternative ordering: first peels chain atoms layer by layer into steps taken from the
		 * end of the sequence, then, when steps remain, orders ring atoms outward from an atom in
		 * the most SSSR rings, marking partialFlag after each placement round.
		 */
		void generateSequenceAdvanced() {
			if (initSequence()) {
				BondTable bt = m.getBondTable();
				int[][] ctab = m.getCtab();
				debug.incLevel("Generate placement sequence");
				debug.incLevel("Bond table");
				debug.printMatrix(bt);
				debug.decLevel();
				debug.incLevel("Connection table");
				debug.printMatrix(ctab);
				debug.decLevel();
				for (int i = 0; i < nodes; i++) {
					stepToNode[i] = -1; // Step to node conversion.
					nodeToStep[i] = -1; // Node to step conversion.
					partialFlag[i] = false; // Partial optimization requested.
				}
				boolean pass0 = true;
				debug.incLevel("Clipping chain atoms");
				int step = nodes-1;
				boolean[] tvv = new boolean[nodes];
				while( pass0 ) {
					pass0 = false;
					int sp = step;
					if (sp>=0) partialFlag[sp] = true;
					int tc = 0;
					for(int m = 0; m < nodes; m++) {
						int ctocl = 0;
						if (nodeToStep[m] == -1) {
							for(int n = 0; n < ctab[m].length; n++) {
								if (nodeToStep[ctab[m][n]] == -1) ctocl++;
							}
						}
						if (ctocl == 1) {
							tvv[m] = true;
							tc++;
						} else tvv[m] = false;
					}
					int left = tc;
					while(left>0) {
						int metv = -1;
						int glv = -1;
						int glvv = -1;
						for(int m = 0; m < nodes; m++) {
							if (tvv[m]) {
								int eq = 0;
								int eqq = 0;
								for(int n = 0; n < nodes; n++) {
									if (nodeToStep[n] == -1 && dmat[m][n] != 0) {
										eq++;
									}
									if (dmat[m][n] != 0) {
										eqq++;
									}
								}
								if ( metv==-1 || metv<eq || ( (metv==eq) && (glvv<eqq) ) ) {
									metv = eq;
									glv = m;
									glvv = eqq;
								}
							}
						}
						debug.println("sp "+step+" tc "+left);
						stepToNode[step-left+1] = glv;
						nodeToStep[stepToNode[step-left+1]] = glv;
						tvv[glv] = false;
						left--;
						pass0 = true;
						debug.println("Clipped node: "+glv+"stepPointer: "+(step-left+1));
					}
					step -= tc;
					debug.incLevel("Sequence");
					debug.println("Node to step");
					debug.printVector(nodeToStep);
					debug.println("Step to Node");
					debug.printVector(stepToNode);
					debug.decLevel();
					debug.printHR();
				}
				debug.decLevel();
				if (step >= 0) {
					/*
					* RING SEQUENCES
					*/
					debug.incLevel("Generate sequence for ring set.");
					debug.incLevel("Ranging ring atoms");
					int[] rnum = new int[nodes];
					int[][] sssrAtoms = m.getSSSR();
					//Count the ring number for every atom.
					for (int i = 0; i < sssrAtoms.length; i++) {
						for (int j = 0; j < sssrAtoms[i].length; j++) {
							int i1 = sssrAtoms[i][j];
							if (i1 >= nodes) {
								debug.reportError("sssrAtoms[i][j] >= nodes");
							} else {
								rnum[i1]++;
							}
						}
					}
					debug.println("Ring rangs:");
					debug.printVector(rnum);
					debug.decLevel();
					debug.println("Looking for centrum node");
					int centrum = -1;
					int centrumrn = 0; 
					int cbranches = 0;
					for(int m=0; m<nodes; m++) {
						int branches = ctab[m].length;
						if ( (centrumrn <= rnum[m])
								|| ( (centrumrn == rnum[m])
									&& (branches > cbranches ) ) ) {
							centrum = m;
							centrumrn = rnum[m];
							cbranches = branches;
						}
					}
					if (centrum == -1) debug.reportError("Not found a centrum.");
					debug.println("Centrum node: "+centrum);
	
					stepToNode[step = 0] = centrum;
					nodeToStep[stepToNode[step]] = step;
					step++;
					debug.println("Generate sequence for the ringset");
					boolean placed = true;
					while (placed) {
						debug.println("Placement round start.");
						placed = false;
						int ringpoint = -1;
						for (int m = 0; m < nodes; m++) {
							if (nodeToStep[m] == -1 
									 && rnum[m] > ringpoint) {
								boolean ppf = false;
								for (int m2 = 0; m2 < ctab[m].length && !ppf; m2++) {
									ppf = nodeToStep[ctab[m][m2]] < step
											&& nodeToStep[ctab[m][m2]] >= 0;
								}
								if (ppf)
									ringpoint = rnum[m];
							}
						}
						if (ringpoint > -1) {
							debug.println("Placing atoms with ringnumber: "+ringpoint);
							int stepfrag = step;
							int t2 = -1;
							int t2tv = -1;
							int t2tevv = -1;
							for (int h = 0; h < nodes; h++) {
								if (nodeToStep[h] == -1
									&& rnum[h] == ringpoint) {
									boolean tas = false;
									int tav = 0;
									for (int h2 = 0; h2 < ctab[h].length && !tas; h2++) {
										tas = nodeToStep[ctab[h][h2]] < step
											&& nodeToStep[ctab[h][h2]] >= 0;
										if (tas) tav++;
									}
									if (tas) {
										int tev = 0;
										for (int h2 = 0;h2 < step; h2++) {
											if (nodeToStep[h2] >= 0
												&& dmat[h][h2] != 0) tev++;
										}
										if ((t2 == -1) || (t2tv < tav) || (t2tv == tav && t2tevv < tev)) {
											t2 = h;
											t2tv = tav;
											t2tevv = tev;
										}
									}
								}
							}
							if (t2 >= 0) {
								placed = true;
								debug.println("Place #"+t2+" rn:"+rnum[t2]);
								stepToNode[step++] = t2;
							} 
							for(int m=stepfrag;m<step;m++)
								nodeToStep[stepToNode[m]] = m;
							partialFlag[step-1] = true;
							debug.incLevel("Sequence");
							debug.println("Node to step");
							debug.printVector(nodeToStep);
							debug.println("Step to Node");
							debug.printVector(stepToNode);
							debug.decLevel();
							debug.printHR();
						}
					}
					debug.decLevel();
					debug.decLevel();
				}
				debug.decLevel();
			}
		}
	
		/**
		 * Score-driven ordering: starts at the first atom with the most bonds, then repeatedly
		 * adds the bonded candidate with the highest accumulated score, where each newly placed
		 * atom adds one to the score of every atom in its sets entry. Every step is marked for
		 * partial optimization.
		 */
		void generateSequenceBasic(BitSet[] sets) {
			if (initSequence()) {
				BondTable bt = m.getBondTable();
				int[][] ctab = m.getCtab();			
				debug.incLevel("Generate placement sequence");
				debug.incLevel("Bond table");
				debug.printMatrix(bt);
				debug.decLevel();
	
				// During the loop stepToNode temporarily holds scores and nodeToStep a state: -2
				// not reached, -1 bonded to a placed atom, 0 and up the assigned step.
				for (int i = 0; i < nodes; i++) {
					partialFlag[i] = true;
					stepToNode[i] = 0;
					nodeToStep[i] = -2;
				}
				int myc = 0;
				int glv = 0;
				for (int i = 0; i < nodes; i++) {
					if (ctab[i].length > myc) {
						myc = ctab[i].length;
						glv = i;
					}
				}
				nodeToStep[glv] = 0;
				stepToNode[glv] = 0;
				for (int i = 1; i < nodes; i++) {
					for (int m = 0; m < nodes; m++) {
						if (sets[glv].get(m)) stepToNode[m]++;
						if (bt.getBondIndex(glv,m) != -1) {
							if (nodeToStep[m] == -2)
							nodeToStep[m]++; 
						}
					}
					int glvv = -1;
					glv = -1;
					for (int n = 0; n < nodes; n++) 
						if (stepToNode[n] > glvv && nodeToStep[n] == -1) {
							glvv = stepToNode[n];
							glv = n;
						}
					if (glv == -1) {
						debug.println("ERROR! placement sequence cannot generated. exiting.");
						// Running out of candidates before all atoms are ordered, for example when
						// part of the molecule is not bonded to the rest, terminates the whole
						// JVM.
						System.exit(1);
					}
					nodeToStep[glv] = i;
				}
				debug.incLevel("Atom hierarchy");
				debug.printVector(nodeToStep);
				debug.decLevel();
				// Inverts the finished node-to-step table into stepToNode, overwriting the scores.
				for (int i = 0; i < nodes; i++) {
					stepToNode[nodeToStep[i]] = i;
				}
				debug.incLevel("Placement sequence");
				debug.printVector(stepToNode);
				debug.decLevel();
				
				debug.decLevel();
			}
		}
	}

	/**
	 * Reactions held as the root of an RgMolecule are laid out around their arrow; anything else
	 * is spread on a grid.
	 */
	public static void placeFragments(MoleculeGraph[] fs,
								MoleculeGraph m) {
		// collect frags. 
		if (m instanceof RgMolecule) {
			Molecule rm = ((RgMolecule) m).getRoot();
			if (rm instanceof RxnMolecule) {
				System.err.println("RxnMolecule");
				placeRxn((RxnMolecule) rm);
				return;
			}
		}
		placeRaster(fs);
	}
	
	/**
	 * Moves each fragment's centroid onto a point of a 3D grid whose spacing covers the largest
	 * half-extent found in any fragment. Fragments are switched to three dimensions first.
	 */
	static void placeRaster(MoleculeGraph[] fs) {
		
		double[] ox = new double[fs.length];
		double[] oy = new double[fs.length];
		double[] oz = new double[fs.length];
		double max = 0;
		for (int i=0;i<fs.length;i++) {
			MoleculeGraph fm = fs[i];
			fm.setDim(3);
			int n = fm.getAtomCount();
			for(int m=0; m<n; m++) {
				MolAtom at = fm.getAtom(m);
				ox[i] += at.getX();
				oy[i] += at.getY();
				oz[i] += at.getZ();
			}
			// Dividing by 1 for an empty fragment keeps its centroid at the origin instead of NaN.
			ox[i] /= n > 0 ? n : 1;
			oy[i] /= n > 0 ? n : 1;
			oz[i] /= n > 0 ? n : 1;
			for(int m=0; m<n; m++) {
				MolAtom at = fm.getAtom(m);
				double mmax = Math.abs(ox[i] - at.getX());
				max = mmax > max ? mmax : max;
				mmax = Math.abs(oy[i] - at.getY());
				max = mmax > max ? mmax : max;
				mmax = Math.abs(oz[i] - at.getZ());
				max = mmax > max ? mmax : max;
			}
		}
		int sizeX = 1, sizeY = 1, sizeZ = 1;
		// Figureout 3D layout.
		if (fs.length > 8) {
			// Above eight fragments the start is 1×1×1, since exp(0·log n) is 1; otherwise a
			// square of floor(sqrt(n)) with one layer.
			sizeX = (int) Math.exp(0*Math.log(fs.length));
			sizeY = (int) Math.exp(0*Math.log(fs.length));
			sizeZ = (int) Math.exp(0*Math.log(fs.length));		
		} else {
			sizeX = (int) Math.sqrt(fs.length);
			sizeY = (int) Math.sqrt(fs.length);
			sizeZ = 1;		
		}
		// Grows x, y, then z in turn until the grid holds every fragment: 5 fragments start at
		// 2×2×1 and end at 3×2×1; 10 fragments go from 1×1×1 to 3×2×2.
		while (sizeX*sizeY*sizeZ < fs.length) {
			if (sizeX*sizeY*sizeZ < fs.length) sizeX++;
			if (sizeX*sizeY*sizeZ < fs.length) sizeY++;				
			if (sizeX*sizeY*sizeZ < fs.length) sizeZ++;				
		}
		// translate
		int a = 0;
		
		// Spacing is twice the largest half-extent plus 1 plus 1.54, so fragments on neighbouring
		// grid points stay at least 2.54 apart along that axis.
		double off = 2*max + 1 + 1.54;
		
		// Fragments fill the grid in array order, x fastest, then y, then z.
		for(int o=0; o<sizeZ; o++) {
			double oz1 = o * off;
			for(int q=0; q<sizeY; q++) {
				double oy1 = q * off;
				for(int p=0; p<sizeX; p++) {
					double ox1 = p * off;
					if ( a < fs.length ) {
						MoleculeGraph fm = fs[a]; 
						int n = fm.getAtomCount(); 
						for(int i=0; i<n; i++) {
							MolAtom at = fm.getAtom(i);
							at.setX(at.getX() - ox[a] + ox1 );
							at.setY(at.getY() - oy[a] + oy1 );
							at.setZ(at.getZ() - oz[a] + oz1 );
						}
						a++;
					}
				}
			}
		}
	}

	/**
	 * Lays out a reaction: agents, reactants and products are gathered as separate fragments and
	 * rastered per group, then shifted so reactants sit left of the arrow, products right of it
	 * and agents above it, with 1.54 as the base gap.
	 */
	static void placeRxn(RxnMolecule rm) {
		double min0 = 1.54;
		
		MoleculeGraph[] fl = null;
		int c = rm.getAgentCount();
		if (c > 0) {
			int ca = 0;
			for(int i=0; i<c; i++) {
				ca += rm.getAgent(i).getFragCount();
			}
			fl = new MoleculeGraph[ca];
			int ca2 = 0;
			for(int i=0; i<c; i++) {
				// Single-fragment components are used directly and others are split by findFrags,
				// so the array length equals the summed fragment counts.
				if (rm.getAgent(i).getFragCount() == 1 ) {
					fl[ca2++] = rm.getAgent(i);
				} else {
					MoleculeGraph f2[] = rm.getAgent(i).findFrags(SelectionMolecule.class);
					for(int m=0; m<f2.length; m++) {
						fl[ca2++] = f2[m];
					}
				}
			}
			placeRaster(fl);
		}
		MoleculeGraph[] fr = null;
		c = rm.getReactantCount();
		if (c > 0) {
			int ca = 0;
			for(int i=0; i<c; i++) {
				ca += rm.getReactant(i).getFragCount();
			}
			fr = new MoleculeGraph[ca];
			int ca2 = 0;
			for(int i=0; i<c; i++) {
				if (rm.getReactant(i).getFragCount() == 1 ) {
					fr[ca2++] = rm.getReactant(i);
				} else {
					MoleculeGraph f2[] = rm.getReactant(i).findFrags(SelectionMolecule.class);
					for(int m=0; m<f2.length; m++) {
						fr[ca2++] = f2[m];
					}
				}
			}
			placeRaster(fr);
		}
		MoleculeGraph[] fp = null;
		c = rm.getProductCount();
		if (c > 0) {
			int ca = 0;
			for(int i=0; i<c; i++) {
				ca += rm.getProduct(i).getFragCount();
			}
			fp = new MoleculeGraph[ca];
			int ca2 = 0;
			for(int i=0; i<c; i++) {
				if (rm.getProduct(i).getFragCount() == 1 ) {
					fp[ca2++] = rm.getProduct(i);
				} else {
					MoleculeGraph f2[] = rm.getProduct(i).findFrags(SelectionMolecule.class);
					for(int m=0; m<f2.length; m++) {
						fp[ca2++] = f2[m];
					}
				}
			}
			placeRaster(fp);
		}

		//place templates:
		double min;
		// The arrow length is the agents' x extent plus 1.54; agents are moved so their left edge
		// is at 0.77, their lowest atom at y = 1.54 and their z range centred on 0.
		if (fl == null) {
			min = min0;
		} else {
			double[][] dims = calc3DBounds(fl);
			min = min0 + dims[1][0] - dims[2][0];
			Translate( - dims[2][0] +(min0/2.0), - dims[2][1] + min0,
				-(dims[1][2]+dims[2][2])/2.0, fl);
		}
		
		// The arrow runs along x from the origin to min.
		DPoint3[] dp = new DPoint3[2];
		dp[0] = new DPoint3(0,0,0);
		dp[1] = new DPoint3(min,0,0);
		
		rm.setReactionArrow(dp);

		// Reactants are moved so their right edge is 3.08 left of the arrow start, centred on it
		// in y and z.
		if (fr != null) {
			double[][] dims = calc3DBounds(fr);
			Translate( - dims[1][0] - (min0*2.0), -(dims[1][1]+dims[2][1])/2.0,
				-(dims[1][2]+dims[2][2])/2.0, fr);
		}
		// Products are moved so their left edge is 3.08 right of the arrow end, centred in y and
		// z.
		if (fp != null) {
			double[][] dims = calc3DBounds(fp);
			Translate( min - dims[2][0] + (min0*2.0), -(dims[1][1]+dims[2][1])/2.0,
				-(dims[1][2]+dims[2][2])/2.0, fp);
		}		
	}
	
	/**
	 * Shifts every atom of every listed fragment by the same offset.
	 */
	static void Translate(double dx, double dy, double dz, MoleculeGraph[] fl) {
		for(int i=0; i<fl.length; i++) {
			int c = fl[i].getAtomCount();
			for(int i2=0; i2<c; i2++) {
				MolAtom at = fl[i].getAtom(i2);
				at.setX(at.getX() + dx);
				at.setY(at.getY() + dy);
				at.setZ(at.getZ() + dz);
			}
		}
	}
	
	/**
	 * Returns {mean, max, min} of the x, y and z coordinates over all atoms of the fragments; the
	 * mean row stays zero when there are no atoms.
	 */
	static double[][] calc3DBounds(MoleculeGraph[] fl) {
		double[][] oc = new double[3][3];
		int n = 0;
		for (int ix=0; ix<fl.length; ix++) {
			int c = fl[ix].getAtomCount();
			for(int i2=0; i2<c; i2++) {
				MolAtom at = fl[ix].getAtom(i2);
				double x = at.getX();
				double y = at.getY();
				double z = at.getZ();

				oc[0][0] += x;
				oc[0][1] += y;
				oc[0][2] += z;

				// The first atom of the first fragment seeds the maxima and minima; if that
				// fragment is empty the extremes start from 0 instead.
				if ((i2 == 0 && ix == 0) || x > oc[1][0]) {
					oc[1][0] = x;				
				}
				if ((i2 == 0 && ix == 0) || y > oc[1][1]) {
					oc[1][1] = y;				
				}
				if ((i2 == 0 && ix == 0) || z > oc[1][2]) {
					oc[1][2] = z;				
				}
				if ((i2 == 0 && ix == 0) || x < oc[2][0]) {
					oc[2][0] = x;				
				}
				if ((i2 == 0 && ix == 0) || y < oc[2][1]) {
					oc[2][1] = y;				
				}
				if ((i2 == 0 && ix == 0) || z < oc[2][2]) {
					oc[2][2] = z;				
				}
				n++;
			}
		}
		if (n != 0) {
			oc[0][0] /= n;	
			oc[0][1] /= n;	
			oc[0][2] /= n;	
		}
		return oc;
	}
}
