package beldetia.marvin.modules;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.BondTable;
import java.util.BitSet;
import java.util.Vector;

/**
 * Coordinates are flat arrays x0, y0, x1, y1, ... with bond length 1.54.
 */
public class Clean2D extends MarvinModule implements StereoConstants{	
	
	/**
	 * A regular pentagon with edge 1.54, starting up the y axis like idealPolygon. Atom 2 is
	 * (1.54·cos18°, 1.54 + 1.54·sin18°). transform mutates it, so it is reset before use.
	 */
	private static DPoint3[] PENTAGON = new DPoint3[] {   new DPoint3(0.0, 0.0, 0.0),
    													new DPoint3(0.0, 1.54, 0.0),
    													new DPoint3(1.4646324000000002, 2.01586, 0.0),
    													new DPoint3(2.3698136, 0.77, 0.0),
    													new DPoint3(1.4646324000000002, -0.47586, 0.0)
    };
	

     /**
     * attaches the given ring coordinates to the currently fixed atoms
     * calls attachAsSpiro or attachWOB, then fixes the ring atoms
     * @param crds coordinates of the ring atoms
     * @param g parent graph
     * @param category BitSet representing the atoms of the given category
     * @param fixed currently fixed atoms
     * @param level debug level
     */   
	static void connectToFixedSystem(double[] crds, MoleculeGraph g, BitSet category, BitSet fixed, int level){
		if( level > 4 ) {
			System.err.println("connect to system ");
			System.err.println("ring atoms " + category + " fixed atoms " + fixed + " coordintates " + crds.length);
		}
		//connectivity between category and fixed atoms
		BitSet intersection = (BitSet)category.clone();
		intersection.and( fixed ) ;
		if( intersection.cardinality() == 1 ) {
			attachAsSpiro( intersection.nextSetBit(0), crds, category, g);
		}
		else {
			
			// Needs at least one shared atom. With more than two, only the two lowest indices are
			// used as the shared bond.
			int n1 = intersection.nextSetBit(0);
			int n2 = intersection.nextSetBit(n1+1);
			if( level > 4 ) {
				System.err.println(n1+"-"+n2+" common atoms");
			}
			attachWOB( n1, n2, crds, category, fixed, false, g, level );
		}
		int cnt=0;
		for( int i = category.nextSetBit(0); i >= 0; i = category.nextSetBit(i+1)){
			// Setting z to 2 flags the atom as placed for later attachAsSpiro calls. Entry cnt of
			// crds belongs to the cnt-th set bit of category, in ascending index order.
			g.getAtom( i ).setXYZ( crds[cnt*2], crds[cnt*2+1], 2D );
			cnt++;
			fixed.set(i);
		}
    }
	
	/**
	 * one atom shared between fixed and ring atoms
	 * the ring is rotated around it, opposite to its fixed neighbours
	 */
	
	static boolean attachAsSpiro( int spiroAtom, double[] crds, BitSet ring, MoleculeGraph g ) {
		CTransform3D ct = new CTransform3D();
		new DPoint3();
		MolAtom a1 = g.getAtom( spiroAtom );
		int idx = numberOfSetBitUntil( ring, spiroAtom );
		//moving to 0
		ct.setTranslation( a1.getX()-crds[2*idx], a1.getY()-crds[2*idx+1], 0.0 );
		transform( crds, ct);
		double[] cm = calcCM( crds);
		double[] cmstar = new double[2];
		//calculate centroid of circumambiend
		int cnt = 0;
		for( int k=a1.getBondCount()-1; k >= 0; k-- ) {
			MolAtom a = a1.getLigand(k);
			// A z of 2 marks an atom already placed by connectToFixedSystem, so only placed
			// neighbours count. With none, cnt stays 0 and the centroid becomes NaN.
			if( a.getZ() == 2D ) {
				cmstar[0] += a.getX();
				cmstar[1] += a.getY();
				cnt++;
			}
		}
		cmstar[0] /= cnt;
		cmstar[1] /= cnt;
		DPoint3 pivot = a1.getLocation();
		// Turns the ring about the spiro atom so its centroid points directly away from the
		// centroid of the placed neighbours, which is the neighbour direction plus pi.
		double angle = pivot.angle2D( cmstar[0], cmstar[1] )+Math.PI- pivot.angle2D( cm[0], cm[1] ) ;
		ct.setIdentity();
		ct.setRotation( 0, 0, 1.0D, angle);
		ct.setRotationCenter(pivot);
		transform( crds, ct);
		return true;
	}
	
	/**
	 * 2 atoms shared between fixed ring and new system
	 * n1 and n2 are fixed, the ring is mirrored to the side of the shared bond
	 * chosen by the center of mass of the fixed atoms
	 */
	
	static boolean attachWOB(  int n1, int n2, double[] crds, BitSet ring, BitSet fixed, boolean fail, MoleculeGraph g, int level) {
		CTransform3D ct = new CTransform3D();
		MolAtom a1 = g.getAtom( n1 );
		int idx1 = numberOfSetBitUntil( ring, n1 );
		//moving to 0
		ct.setTranslation( a1.getX()-crds[2*idx1], a1.getY()-crds[2*idx1+1], 0.0 );
		transform( crds, ct);	
		DPoint3 pivot = a1.getLocation();
		MolAtom a2 = g.getAtom( n2 );
		int idx2 = numberOfSetBitUntil( ring, n2 );
		// Rotation about n1 that aligns the ring's copy of n2 with the placed n2. Only the
		// direction is matched, so the two distances are expected to be equal.
		double angle = pivot.angle2D( a2.getX(), a2.getY() ) - pivot.angle2D( crds[2*idx2], crds[2*idx2+1] );
		ct.setIdentity();
		ct.setRotation( 0, 0, 1.0D, angle);
		ct.setRotationCenter(pivot);
		transform( crds, ct);
		
		double[] fcrds = new double[ 2*fixed.cardinality() ];
		int cnt = 0;
		for( int i = fixed.nextSetBit(0); i >= 0; i = fixed.nextSetBit(i+1)) {
			MolAtom a = g.getAtom( i );
			fcrds[cnt*2] = a.getX();
			fcrds[cnt*2+1] = a.getY();
			cnt++;
		}
		
		// The shared atoms are copied first because mirrorCoords rewrites crds, which also holds
		// them.
		double[] scrds = new double[]{ crds[2*idx1], crds[2*idx1+1], crds[2*idx2], crds[2*idx2+1] };
		
		// With fail false, the ring is mirrored across the shared bond when isCentOfMassAway
		// returns false. With fail true, that choice is inverted.
		if( !( fail ^ isCentOfMassAway( scrds[0], scrds[1], scrds[2], scrds[3], crds, fcrds ) ) ) {
			if( level > 4 )
				System.err.println("Setup ring at the other side ");
			mirrorCoords( scrds[0], scrds[1], scrds[2], scrds[3], crds );
		}
		return true;
	}
	
	/**
	 * returns coordinate set of given ring
	 * @param g parent graph
	 * @param ring the integer array representing ring atom indexes
	 * @param sssr Bitset representing the bonds in sssr
	 * @param bt bond table of the graph
	 * @param level debug level
	 * @return double coordinate set for a single ring
	 */   
	static double[] singleRingCoordinate( MoleculeGraph g, int[] ring, BitSet sssr, BondTable bt, int level ) {
		int l = ring.length;
		boolean aroma = true;
		BitSet cis1 = new BitSet();
		BitSet ctr1 = new BitSet();
		for( int ii =0; ii < l; ii++ ) {
			int a1 = ring[ ii ];
			int a2 = ring[ (ii+1)%l ];
			int a3 = ring[ (ii+2)%l ];
			int a4 = ring[ (ii+3)%l ];
			int bnd = bt.getBondIndex( a2, a3 );
			MolBond b = g.getBond( bnd );
			if( b.getType() == 2 ) {
				// Only the stereo values 64 and 128 are kept, re-expressed relative to a1 and a4,
				// the ring neighbours on either side of the bond.
				int st = b.getFlags() & 0x1c0 ;
				if( st == 128 || st == 64 ) {
					st = b.transformCT( g.getAtom(a1), g.getAtom(a4), st);
					if( st == 64 ) {
						ctr1.set( bnd );
					}
					else if( st == 128 ) {
						cis1.set( bnd );
					}
				}
			}
			else if( b.getType() != 4 ){
				aroma = false;
			}
		}
		if( level > 1)
			System.err.println("\tsingleRingCoordinate ring count " + ring.length+" aromatic " +  aroma);
		if( aroma ) {
			double[] crds = new double[ring.length*2 ];
			idealPolygon( crds );
			if( level > 2)
				System.err.println("\tIdealpolygon format " + ( crds != null ) );
			return crds;
		}
		// Ten atoms are traced round two hexagons. Positions 0-3 and 8-9 come from the first, and
		// 4-7 from a copy shifted right by HEXAGON[4].x.
		if( l == 10 ) {
			double crds[] = new double[2*l];
			if( level > 2)
				System.err.println("\t RingSize 10 ");
			CTransform3D ct = new CTransform3D();
			// HEXAGON is shared and transform moves it in place, so it must be reset before every
			// layout.
			initHEXAGON( HEXAGON );
			for( int i = 0; i < 4; i++ ) {
				crds[ 2*i ] = HEXAGON[i].x;
				crds[ 2*i+1 ] = HEXAGON[i].y;
			}
			crds[ 16 ] = HEXAGON[ 4 ].x;
			crds[ 17 ] = HEXAGON[ 4 ].y;
			crds[ 18 ] = HEXAGON[ 5 ].x;
			crds[ 19 ] = HEXAGON[ 5 ].y;
			ct.setTranslation( HEXAGON[ 4 ].x, 0, 0 );
			transform( HEXAGON, ct );
			for( int i = 2; i < 6; i++ ) {
				crds[ 2*(i+2) ] = HEXAGON[i].x;
				crds[ 2*(i+2)+1 ] = HEXAGON[i].y;
			}
			boolean success = transformCoordinateAccordingToCisTrans( g, ring, crds, null , null, cis1, ctr1, convertBondToAtomIndex( sssr, g ), bt, level);
			if( level > 2)
				System.err.println("\t ringSize 10  " + success );
			if( success )
				return crds;
		}
		else if( l > 10 && (l-10)%2 == 0 ){
			// Example: l = 14 gives small = 4. An odd l = 13 in the next branch also gives
			// (13-9)/2 + 2 = 4.
			int small = ( l-10 ) / 2;
			small += 2;
			double[] crds = ringDoubleRowForm( g, ring, small, sssr, cis1, ctr1, bt, level );
			if( level > 2)
				System.err.println("\tEVEN double row format " + ( crds !=null ? "set":"not successfull") );
			if( crds != null )
				return crds;
		}
		else if( l > 10 && (l-10)%2 == 1 ){
			int small = ( l-9 ) / 2;
			small += 2;
			double[] crds = ringDoubleRowForm( g, ring, small, sssr, cis1, ctr1, bt, level );
			if( level > 2)
				System.err.println("\tODD double row format " + ( crds != null ? "set":"not successfull") );
			if( crds != null )
				return crds;
		}
		// Arguments are positional. polygon receives null as cis1, this method's cis1 as ctr1 and
		// its ctr1 as st2. So only bonds in ctr1 force mirroring, while cis1 joins the sssr bonds
		// in the set that steers which end atom is moved.
		return polygon( g, ring, sssr, null, cis1, ctr1, bt, level );
		
	}
	
	/**
	 * Null in, null out. Otherwise the result holds every atom of every set bond.
	 */
	static BitSet convertBondToAtomIndex( BitSet bnd, MoleculeGraph g ) {
		if( bnd == null ){
			return null;
		}
		BitSet bs = new BitSet( g.getAtomCount() );
		for( int i = bnd.nextSetBit(0 ); i >= 0; i=bnd.nextSetBit( i+1) ){
			MolBond b = g.getBond(i);
			bs.set( g.indexOf(b.getAtom1()) );
			bs.set( g.indexOf(b.getAtom2()) );
		}
		return bs;
	}
	/**
	 * fills coordinate set of given ring with double values arranged on ideal polygon
	 * and mirrors atoms where the flagged stereo bonds require it
	 * @param g parent graph
	 * @param ring the integer array representing the ring
	 * @param sssr Bitset representing the bonds in sssr
	 * @param cis1 Bitset of stereo bonds to be checked
	 * @param ctr1 Bitset of stereo bonds bordering the checked ones
	 * @param st2 Bitset of stereo bonds to be checked
	 * @return double coordinate set for a single ring
	 */   
	private static double[] polygon( MoleculeGraph g, int[] ring, BitSet sssr, BitSet cis1, BitSet ctr1, BitSet st2, BondTable bt, int level ) {
		int l = ring.length;
		double[] crdar = new double[2*l];
		BitSet bordered = new BitSet();
		BitSet clckwise = new BitSet();
		if( sssr != null ) bordered.or( sssr );
		if( ctr1 != null ) bordered.or( ctr1 );
		if( cis1 != null ) clckwise.or( cis1 );
		if( st2 != null ) clckwise.or( st2 );
		if( level > 3 ) {
			System.err.println("makeFromIdealPolygon l "+ l);
			System.err.println("trans "+clckwise.toString());
		}
		idealPolygon( crdar );
		if( clckwise.cardinality() == 0 ) {
			return crdar;
		}
		// Rings over 64 atoms keep the unadjusted polygon.
		if( l > 64 ) {
			System.err.println("64 limit reached in 2d clean");
			return crdar;
		}
		double[] crds1 = new double[2];
		double[] crds2 = new double[2];
		double[] crds3 = new double[2];
		double[] crds4 = new double[2];
		for( int i = 0; i < l; i++ ) {
			int nxt = -1;
			int a1 = ring[ (i-1+l)%l ];
			int a2 = ring[ i ];
			int a3 = ring[ (i+1)%l ];
			int a4 = ring[ (i+2)%l ];
			crds1[0] = crdar[  2*((i-1+l)%l)  ];
			crds1[1] = crdar[  2*((i-1+l)%l)+1  ];
			crds2[0] = crdar[  2*(i)  ];
			crds2[1] = crdar[  2*(i)+1  ];
			crds3[0] = crdar[  2*((i+1)%l)    ];
			crds3[1] = crdar[  2*((i+1)%l)+1    ];
			crds4[0] = crdar[  2*((i+2)%l)    ];
			crds4[1] = crdar[  2*((i+2)%l)+1    ];
			int bi = bt.getBondIndex( a2, a3 );
			// When a flagged bond's current geometry is not 64, one end atom is mirrored across
			// the line through its two ring neighbours. The end shared with an adjacent flagged
			// bond is preferred; otherwise the end away from a bordered bond is moved.
			int st = getStereo2( crds1, crds2, crds3, crds4 );
			if( clckwise.get(bi) ) {
				if( st != 64 ) {
					if( clckwise.get(bt.getBondIndex( a3, a4)) ) {
						nxt = i + 1;
					}
					else if( clckwise.get(bt.getBondIndex(a1, a2 ) ) ) {
						nxt = i;
					}
					else {
						if( bordered.get(bt.getBondIndex( a3, a4)) ) {
							nxt = i;
						}
						else if( bordered.get(bt.getBondIndex(a1, a2 ) ) ) {
							nxt = i + 1;
						}
						else {
							nxt = i;
						}
					}
					a1 = ring[  (nxt-1+l)%l ];
					// nxt may equal l when i is the last atom, hence the modulo.
					a2 = ring[   nxt%l   ];
					a3 = ring[  (nxt+1)%l  ];
					crds1[0] = crdar[  2*((nxt-1+l)%l)  ];
					crds1[1] = crdar[  2*((nxt-1+l)%l)+1  ] ;
					crds2[0] = crdar[  2*(nxt%l) ];
					crds2[1] = crdar[  2*(nxt%l)+1 ];
					crds3[0] = crdar[  2*((nxt+1)%l) ];
					crds3[1] = crdar[  2*((nxt+1)%l)+1 ];
					mirrorCoords( crds1[0], crds1[1], crds3[0], crds3[1], crds2 );
					crdar[  2*(nxt%l)  ] = crds2[0];
					crdar[  2*(nxt%l)+1  ] = crds2[1];
				}
			}
		}
		return crdar;
	}
	
	/**
	 * fills coordinate set of given ring with double values arranged in ideal polygon form
	 * @param crdar the coord array of doubles to be filled
	 */
	private static void idealPolygon( double[] crdar ) {
		int l = crdar.length/2;
		CTransform3D ct = new CTransform3D();
		// Interior angle of a regular l-gon: l = 6 gives 2π/3 (120°), and l = 5 gives 3π/5 (108°).
		double angle = Math.PI - 2D*Math.PI/l;
		// The first edge runs up the y axis with length 1.54. Each later atom is atom i-2 rotated
		// about atom i-1 by the interior angle, so every edge stays 1.54. Requires crdar to have a
		// length of at least 4.
		crdar[0] = 0D;
		crdar[1] = 0D;
		crdar[2] = 0D;
		crdar[3] = 1.54D;

		DPoint3 cp = new DPoint3();
		DPoint3 pp = new DPoint3();
		for( int i = 2; i < l; i++) {
			int ps = i - 2;
			int ip = i -1;
			int j = i;
			cp.x = crdar[ 2*ps ];
			cp.y = crdar[ 2*ps+1 ];
			pp.x = crdar[ 2*ip ];
			pp.y = crdar[ 2*ip+1 ];
			ct.setIdentity();
			ct.setRotation( 0, 0, 1D, angle );
			ct.setRotationCenter( pp );
			ct.transform( cp );
			crdar[ 2*j ] = cp.x;
			crdar[ 2*j+1 ] = cp.y;
		}
	}
	
	/**
	 * fills coordinate set of given ring with double values arranged in double row format
	 * @param g parent graph
	 * @param ring the integer array representing ring atom indexes
	 * @param s size parameter of the double row
	 * @return double coordinate set for a single ring, or null if the cis/trans bonds cannot be satisfied
	 */   
	static double[] ringDoubleRowForm( MoleculeGraph g, int[] ring, int s, BitSet sssr, BitSet cis1, BitSet ctr1, BondTable bt, int level ) {
		int l = ring.length;
		double[] crds = new double[2*l];
		initHEXAGON( HEXAGON );
		int offset = 4;
		if(l%2 == 1 ) {
			// Odd rings start from a pentagon turned by -30° and moved so its atom 3 meets
			// HEXAGON[4]. It supplies the three leading atoms and the last one.
			initPENTAGON( PENTAGON );
			CTransform3D ct = new CTransform3D();
			ct.setRotationCenter( new DPoint3( 0D,0D,0D) );
			ct.setRotation( 0D, 0D, 1D, -Math.PI/6D);
			transform(PENTAGON, ct);
			ct.setIdentity();
			ct.setTranslation( HEXAGON[4].x-PENTAGON[3].x, HEXAGON[4].y-PENTAGON[3].y, 0D );
			transform(PENTAGON, ct);
			offset = 3;
			for( int i = 0; i < offset; i++ ) {
				crds[ 2*i ] = PENTAGON[i].x;
				crds[ 2*i+1 ] = PENTAGON[i].y;
			}
		}
		else {
			for( int i = 0; i < offset; i++ ) {
				crds[ 2*i ] = HEXAGON[i].x;
				crds[ 2*i+1 ] = HEXAGON[i].y;
			}
		}
		CTransform3D ct = new CTransform3D();
		// This is 1.54·√3, the across-flats width of a hexagon with edge 1.54, i.e. the step
		// between neighbouring hexagons in a row. The 2.31 below is 1.5·1.54, the step between
		// rows, combined with a half-width sideways shift.
		double tranX = 2.6673582319999998;
		ct.setTranslation( tranX, 0, 0 );
		// The top row gets (s-1)/2 extra hexagons and the bottom row s/2-1. For l = 14 and s = 4,
		// the positions fill 4+2+1+3+2+1+1 = 14.
		for( int i = 0; i < (s-1)/2; i++ ) {
			transform( HEXAGON, ct );
			crds[ 2*offset ] = HEXAGON[2].x;
			crds[ 2*offset+1 ] = HEXAGON[2].y;
			offset++;
			crds[ 2*offset ] = HEXAGON[3].x;
			crds[ 2*offset+1 ] = HEXAGON[3].y;
			offset++;
		}
		crds[ 2*offset ] = HEXAGON[4].x;
		crds[ 2*offset+1 ] = HEXAGON[4].y;
		offset++;
		if( s%2 == 0 ) {
			ct.setTranslation( tranX/2, -2.31, 0 );
		}
		else {
			ct.setTranslation( -tranX/2, -2.31, 0 );
		}
		transform( HEXAGON, ct );
		crds[ 2*offset ] = HEXAGON[3].x;
		crds[ 2*offset+1 ] = HEXAGON[3].y;
		offset++;
		crds[ 2*offset ] = HEXAGON[4].x;
		crds[ 2*offset+1 ] = HEXAGON[4].y;
		offset++;
		crds[ 2*offset ] = HEXAGON[5].x;
		crds[ 2*offset+1 ] = HEXAGON[5].y;
		offset++;
		ct.setTranslation( -tranX, 0, 0 );
		for( int i = 0; i < s/2-1; i++ ) {
			transform( HEXAGON, ct );
			crds[ 2*offset ] = HEXAGON[4].x;
			crds[ 2*offset+1 ] = HEXAGON[4].y;
			offset++;
			crds[ 2*offset ] = HEXAGON[5].x;
			crds[ 2*offset+1 ] = HEXAGON[5].y;
			offset++;
		}
		crds[ 2*offset ] = HEXAGON[0].x;
		crds[ 2*offset+1 ] = HEXAGON[0].y;
		offset++;
		if(l%2 == 1 ) {
			crds[ 2*offset ] = PENTAGON[4].x;
			crds[ 2*offset+1 ] = PENTAGON[4].y;
		}
		else {
			crds[ 2*offset ] = HEXAGON[1].x;
			crds[ 2*offset+1 ] = HEXAGON[1].y;
		}
		offset++;
		
		BitSet ringAtoms = convertBondToAtomIndex( sssr, g );
		boolean success = transformCoordinateAccordingToCisTrans( g, ring, crds, null , null, cis1, ctr1, ringAtoms, bt, level );
		if( ! success ) {
			// reverse the atom order (keeping the first atom) and try again
			for( int i = 1; i < l/2; i++ ) {
				double tmp = crds[2*i];
				crds[2*i] = crds[2*(l-i)];
				crds[2*(l-i)] = tmp;
				tmp = crds[2*i+1];
				crds[2*i+1] = crds[2*(l-i)+1];
				crds[2*(l-i)+1] = tmp;
			}
			success = transformCoordinateAccordingToCisTrans( g, ring, crds, null , null, cis1, ctr1, ringAtoms, bt, level );
			if( ! success )
				return null;
		}
		return crds;
	}
    /**
     * joins categories by fixing fused, spiro, and bridge atom coordinates
     * redirects cycle to find multiple fusions of category pairs
     * @param g parent graph
     * @param sssr array of ring atom index arrays, large rings first
     * @return boolean
     */ 
    private static boolean joinFromSingleRings( MoleculeGraph g, int[][] sssr, BitSet origSssr, PartialOptimization pOp, int level ){
		int rs = sssr.length; //ring count
		int[] rsr = new int[rs]; // ring sizes
		for(int i = 0; i < rs; i++)
			rsr[i] = sssr[i].length;
		BondTable bt = g.getBondTable();
		int largeRingCount = 0;
		int largeRingOffset = -1;
		for( int i = 0; i < rs; i++ ) {
			// Sizes of 10 or more are counted only as a leading run, since large rings come first.
			// largeRingOffset is the last such index, or -1 if there is none, and the loops below
			// stay above it.
			if( rsr[i] >= 10 ) {
				largeRingCount++;
				largeRingOffset = i;
			}
			else
				break;
		}
		BitSet[] ringBondArray = new BitSet[ rs ];
		BitSet[] ringAtomSet = new BitSet[ rs ];
		for( int i = rs-1; i >=0; i-- ) {
			ringBondArray[i] = generateRingBondSet( sssr[i], bt );
			ringAtomSet[i] = generateRingAtomSet( sssr[i] );
		}
		if( level > 3 ) System.err.println("\tjoinFromSingleRings sssr size " + rs +" large rings " + largeRingCount );
		// mergeTwoRings is tried first only when there are no large rings and only one or two
		// rings.
		if( largeRingCount == 0 && rs < 3 ) {
			if( mergeTwoRings( ringBondArray, origSssr, g ) ) {
				if( level > 3 )
					System.err.println("mergeTwoRings success");
				return true;
			}
		}
		double[][] crds = new double[ rs ][];
		for( int i = rs-1; i >=0; i-- ) {
			crds[i] = new double[2*sssr[i].length];
			idealPolygon( crds[i] );
		}
		boolean[] isProcessed = new boolean[ rs ];
		int cnt = 0;
		int ringId = 0;
		int[] ringConnectivities = getRingConnections( sssr, largeRingOffset, ringBondArray );
		Vector systemList = new Vector();
		while( (ringId = getRingSystemStart( isProcessed, ringConnectivities, largeRingOffset )) >= 0 ) {
			BitSet joinedRings = new BitSet();
			isProcessed[ringId] = true;
			joinedRings.set( ringId );
			// A ring system ends when getRingIdxToFixTo returns Integer.MAX_VALUE.
			while( ringId != Integer.MAX_VALUE  ) {
				BitSet bondBitSet = new BitSet();
				bondBitSet.or( ringBondArray[ringId] ); // only bonds from the actual ring
				for( int i = rs-1; i > largeRingOffset; i--) {
					if( isProcessed[i] )
						continue;
					// and() destroys the set, so it is rebuilt after every candidate. The ring is
					// attached through its lowest shared bond index.
					bondBitSet.and( ringBondArray[i] );
					if( bondBitSet.cardinality() > 0 ) {
						attachCoordinates( crds[ringId], crds[i], sssr[ringId], sssr[i], bondBitSet.nextSetBit(0), g );
						optimizeAttachedRingIfNeeded(i, bondBitSet, crds, sssr, joinedRings, g, pOp, level);
						isProcessed[i] = true;
						joinedRings.set(i);
					}
					bondBitSet.clear();
					bondBitSet.or( ringBondArray[ringId] ); // reinit original bonds
				}
				ringId = getRingIdxToFixTo( isProcessed, sssr, largeRingOffset, ringBondArray );
			}
			systemList.add( joinedRings );
			if( level > 4 )
				System.err.println(joinedRings);
		}
		if( largeRingCount == 0 ) {
			setCoordinates( g, sssr, crds );
			return true;
		}
		for( int i = rs-1; i >=0; i-- ) {
			if( rsr[i] >= 10 ) {
				if( ! largeRingFromPolygons(i, sssr, crds, ringAtomSet, systemList, g, level ) ) {
					// When building from polygons fails, rings over 20 atoms are reset to a
					// regular polygon first.
					if( rsr[i] > 20 ) idealPolygon( crds[ i ] );
					setCoordinatesFromRings( i, locateCommonRings( i, ringBondArray ), crds, sssr, systemList, ringAtomSet );
				}
				joinSystems( systemList, i );
			}
		}
		setCoordinates( g, sssr, crds );
		return true;
	}
}
