package beldetia.marvin.modelling.build.fafuse;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;

/**
 *
 *  This class is a container for all the necessary data describing
 *  wished geometry features (bond length, bond angle and torsion wished values)
 *  for connecting atoms. For referencing submoleculs/fragments simple integer
 *  coding is used. Several type of coding of conformations in case of torsion
 *  values can be used.
 *
 */
public class WishListItem {

    /** Wished bond length */
    public final static int T_BLEN = 1;
    /** Wished bond angle */
    public final static int T_BANGL = 2;
    /** Wished toersion value */
    public final static int T_TORSION = 3;

    /** Wished cis/trans torsion value */
    public final static int PT_CISTRANS = -1;
    /** For sp3 omega torsion, free chain */
    public final static int PT_FORCHAIN = -2;
    /** For sp2-sp3 omega torsion, free chain */
    public final static int PT_SP2SP3 = -3;
    /** For omega torsion in small ring */
    public final static int PT_FORSMALLRING = -4;
    public final static int PT_CIS=-5;
    public final static int PT_TRANS=-6;
    public final static int PT_CISSPAN=-9;
    public final static int PT_TRANSSPAN=-10;

    /**
     *  Omega torsion with 30, 150 or 180 degree choices.
     */
    public final static int PT_SSP2SP2_30_180=-11;


    public final static int PT_FORAROMATICRING = -7;

    /**
     *  Omega torsion in small aromatic rings.
     */
    public final static int PT_FORSMALLAROMATICRING = -8;

    /** Wished type of the measurement */
    public int type = PT_CISTRANS;
    /** Priority in execution */
    public int priority = 0;
    /** Atom list */
    public int []atoms = null;

    /** Atom is to be placed */
    public final static int A_TOPLACE = 1;
    /** Atom is in the temporary fragment */
    public final static int A_INFRAG  = 2;
    /** Atom is not placed to yet */
    public final static int A_NONPLACED = 3;
    /** Are the atoms in temporay fragments or not? */
    public int []coordinfo = null;

    /** Wished value(s) data */
    public double[]d = null;

    /**
     *  Initialize with bond length value.
     */
    public WishListItem(int a1,int a2,double _d){
        // The 1 here is T_BLEN, and the 2 in the next constructor is T_BANGL; atoms[0] is to be
        // placed next to atoms[1], which lies in the fragment.
        type = 1;
        atoms = new int[2];
        this.atoms[0] = a1;
        this.atoms[1] = a2;
        coordinfo = new int[2];
        coordinfo[0]=A_TOPLACE;
        coordinfo[1]=A_INFRAG;
        d = new double[1];
        d[0] = _d;
    };

    /**
     *  Compound constructor for wished bond angle.
     * @param bonded Whether the middle atom is in the temporary fragment.
     */
    public WishListItem(int a1,int a2,int a3,boolean bonded, double _d){
        type = 2;
        atoms = new int[3];
        this.atoms[0] = a1;
        this.atoms[1] = a2;
        this.atoms[2] = a3;
        coordinfo = new int[3];
        coordinfo[0]=A_TOPLACE;
        // When the middle atom is not in the fragment it is marked A_NONPLACED, and getDistanceM
        // then takes its lengths from the molecule, not from mx.
        coordinfo[1]=bonded? A_INFRAG: A_NONPLACED;
        coordinfo[2]=A_INFRAG;

        d = new double[1];
        d[0] = _d;
    };


    /**
     *  Compound constructor for wished bond angle where the middle atom
     *  is the one to be placed.
     */
    public WishListItem(int a1,int a2,int a3, double _d){
        type = T_BANGL;
        atoms = new int[3];
        this.atoms[0] = a1;
        this.atoms[1] = a2;
        this.atoms[2] = a3;
        coordinfo = new int[3];
        coordinfo[0]=A_INFRAG;
        coordinfo[1]=A_TOPLACE;
        coordinfo[2]=A_INFRAG;
        d = new double[1];
        d[0] = _d;
    };

    /**
     * Sets only the atoms and their coordinate states; d must be set separately through
     * initTorsionData before the item is measured.
     */
    public void initTorsionAtoms(int a1,int a2,int a3,int a4,int ca1,int ca2,int ca3,int ca4){
        type = T_TORSION;
        atoms = new int[4];
        atoms[0] = a1;
        atoms[1] = a2;
        atoms[2] = a3;
        atoms[3] = a4;
        coordinfo = new int[4];
        coordinfo[0]=ca1;
        coordinfo[1]=ca2;
        coordinfo[2]=ca3;
        coordinfo[3]=ca4;
    }

    public void initTorsionData(double d1){
        d = new double[1];
        d[0] = d1;
    }

    /**
     * Data can come for a type of torsion. -5, -6..
     * A positive value allocates that many (zero) values.
     * @param torsType
     */
    public void initTorsionData(int torsType){
        // A positive argument is read as a count and leaves that many zeros to be filled by the
        // caller; zero and codes not listed leave d unchanged, which may still be null.
        if (torsType > 0){
            d = new double[torsType];
            return;
        } else {
            switch (torsType){
                case PT_CIS:
                    d=new double[1];
                    d[0]=0;
                    break;
                case PT_CISTRANS:
                    d=new double[2];
                    d[0]=0;
                    d[1]=180;
                    break;
                // The span codes hold a centre value and a second value (0/15, 180/165) in d, in
                // that order; they are not a list of equal alternatives to pick by choice alone.
                case PT_CISSPAN:
                    d=new double[2];
                    d[0]=0;
                    d[1]=15;
                    break;
                case PT_TRANS:
                    d=new double[1];
                    d[0]=180;
                    break;
                case PT_TRANSSPAN:
                    d=new double[2];
                    d[0]=180;
                    d[1]=165;
                    break;
                case PT_FORCHAIN:
                    d = new double[2];
                    d[0] =  60.0;
                    d[1] = 180.0;
                    break;
                case PT_FORSMALLRING:
                    d = new double[2];
                    d[0] =  0;
                    d[1] = 60;
                    break;
                case PT_SP2SP3:
                    {
                        d = new double[7];
                        d[0] =   0.0;
                        d[1] =  30.0;
                        d[2] =  60.0;
                        d[3] =  90.0;
                        d[4] = 120.0;
                        d[5] = 150.0;
                        d[6] = 180.0;
                    }
                    break;
                case PT_FORAROMATICRING:
                    d=new double[4];
                    d[0]=0;
                    d[1]=30;
                    d[2]=150;
                    d[3]=180;
                    break;
                case PT_FORSMALLAROMATICRING:
                    d=new double[1];
                    d[0]=0;
                    break;
                // This is the last case, so falling through with no break has no effect.
                case PT_SSP2SP2_30_180:
                    d = new double[3];
                    d[0] = 30;
                    d[1] = 150;
                    d[2] = 180;
                // default: leave 'd' unchanged
            };

        };
    }



    /**
     *  Initializes a WishListItem for wished torsion value.
     *  The torsion value is codeated as ONE VALUE.
     */
    public WishListItem(int a1,int a2,int a3,int a4, double _d){
        type = T_TORSION;
        atoms = new int[4];
        this.atoms[0] = a1;
        this.atoms[1] = a2;
        this.atoms[2] = a3;
        this.atoms[3] = a4;
        coordinfo = new int[4];
        // Here the second atom, not the first, is the one to be placed, unlike the boolean
        // constructors below, which place atoms[0].
        coordinfo[0]=A_INFRAG;
        coordinfo[1]=A_TOPLACE;
        coordinfo[2]=A_INFRAG;
        coordinfo[3]=A_INFRAG;
        d = new double[1];
        d[0] = _d;
    };



    /**
     *  Initializes a WishListItem for wished torsion value.
     *  The torsion value is codeated as a torsion type code (see initTorsionData(int)).
     */
    public WishListItem(int a1,int a2,int a3,int a4, int torsiontypecode){
        type = T_TORSION;
        atoms = new int[4];
        this.atoms[0] = a1;
        this.atoms[1] = a2;
        this.atoms[2] = a3;
        this.atoms[3] = a4;
        coordinfo = new int[4];
        coordinfo[0]=A_INFRAG;
        coordinfo[1]=A_TOPLACE;
        coordinfo[2]=A_INFRAG;
        coordinfo[3]=A_INFRAG;
        initTorsionData(torsiontypecode);
    };


    /**
     *  Initializes a WishListItem for wished torsion value.
     *  The torsion value is codeated as ONE VALUE.
     * @param aps1 Whether the second atom (atoms[1]) is in the temporary fragment
     * @param aps2 Whether the third atom (atoms[2]) is in the temporary fragment
     */
    public WishListItem(int a1,int a2,int a3,int a4, boolean aps1, boolean aps2, double aps1way){
        type = T_TORSION;
        atoms = new int[4];
        this.atoms[0] = a1;
        this.atoms[1] = a2;
        this.atoms[2] = a3;
        this.atoms[3] = a4;
        coordinfo = new int[4];
        coordinfo[0]=A_TOPLACE;
        coordinfo[1]=aps1? (A_INFRAG): (A_NONPLACED);
        coordinfo[2]=aps2? (A_INFRAG): (A_NONPLACED);
        coordinfo[3]=A_INFRAG;
        d = new double[1];
        d[0] = aps1way;
    };


    /**
     *  Initializes a WishListItem for wished torsion value.
     *  The torsion value is codeated as a torsion type code (see initTorsionData(int)).
     * @param aps1 Whether the second atom (atoms[1]) is in the temporary fragment
     * @param aps2 Whether the third atom (atoms[2]) is in the temporary fragment
     */
    public WishListItem(int a1,int a2,int a3,int a4, boolean aps1, boolean aps2, int _d){
        type = T_TORSION;
        atoms = new int[4];
        this.atoms[0] = a1;
        this.atoms[1] = a2;
        this.atoms[2] = a3;
        this.atoms[3] = a4;
        coordinfo = new int[4];
        coordinfo[0]=A_TOPLACE;
        coordinfo[1]=aps1? (A_INFRAG): (A_NONPLACED);
        coordinfo[2]=aps2? (A_INFRAG): (A_NONPLACED);
        coordinfo[3]=A_INFRAG;
        initTorsionData(_d);
    };


    /**
     *  Returns the target atom of the measurement. This is the
     *  LAST atom in array atoms[], or -1 if there are no atoms.
     */
    public int getTargetAtom(){
        // Length and angle items also return their last atom, which for them is in the fragment
        // and not the one to be placed.
        if (atoms == null || atoms.length == 0){
            return -1;
        } else {
            return atoms[atoms.length - 1];
        }
    }


    /** Returns the index of the atom which is connected to the
     *  target atom in WishList.
     */
    public int getConnectedAtom(){
        // No check on atoms; a null array throws.
        return atoms[1];
    }

    /**
     *
     * @return d.length. For torsion means the number of way of measuring.
     */
    public int getChoiceCount(){
        // Throws if d was never set, for example after an unknown torsion code.
        return d.length;
    }


    /** Calculates the value of a bond angle. d(point1-point2), d(point2-point3) and
     *  d(point1-point3) distances are used for calculation.
     *  @return the value of the bond angle in degree. */
    public static double calcBondAngle(double []point1,double []point2,double []point3){
        // V.dot of one vector gives its squared length; abs keeps sqrt defined. The cosine is not
        // clamped, so rounding just outside [-1, 1] makes acos return NaN, and two equal points
        // divide by zero.
        double
        dd1 = Math.sqrt(Math.abs(V.dot(V.minus(point1,point2)))),
        dd2 = Math.sqrt(Math.abs(V.dot(V.minus(point2,point3)))),
        dd3 = Math.sqrt(Math.abs(V.dot(V.minus(point1,point3)))),
        a1 = (dd1*dd1 + dd2*dd2 - dd3*dd3) / (2.0 * dd1*dd2);
        return Math.acos(a1)*180.0/Math.PI;
    };



    /** Calculates the value of a dihedral angle defined by the four points.
     *  @return the value of the dihedral angle in degree. */
    public static double calcDihedralAngle(double []point1,double []point2,double []point3,double []point4){
        double []b1 = V.minus(point2,point1);
        double []b2 = V.minus(point3,point2);
        double []b3 = V.minus(point4,point3);

        double []n1 = V.vectProd(b1,b2);
        double N1 = Math.sqrt(Math.abs(V.dot(n1)));
        double []n2 = V.vectProd(b2,b3);
        double N2 = Math.sqrt(Math.abs(V.dot(n2)));

        // The cosine is clamped to [-1, 1] so rounding cannot push acos out of its domain and
        // return NaN; coincident or collinear points still give N1 or N2 = 0 and a NaN.
        double fi = Math.acos(Math.max(-1.0,Math.min(1.0,V.dot(n1,n2) / (N1 * N2)))) * 180.0 / Math.PI;
        // The sign comes from the orientation of n1 x n2 along the central bond b2, which gives a
        // range of -180..180 degrees instead of acos's 0..180.
        return (V.dot(b2,V.vectProd(n1,n2)) > 0) ? (-fi) : fi;
    };



    /** Calculates the parity (like in Chemical Markup Language) between the
     *  0 -> 1 plane amd the 2-3 vector. A rigth hand system will give positive value,
     *  a left-hand one gives a negatie value. Exact 0 means the coplanar structure
     *  in which case we can say that the other torsion (between 0->3 and 1->2) has the
     *  same absolute value but different sign (one positive, other negative). */
    public static double calcGeneralParity(double[]v0,double[]v1,double[]v2,double[]v3){
        // The scalar triple product (v1-v0)x(v2-v0)·(v3-v0) is six times the signed volume of the
        // tetrahedron, so only its sign and zero are meaningful.
        return V.dot(V.vectProd(V.minus(v1,v0),V.minus(v2,v0)),V.minus(v3,v0));
    };



    /** Med-Dim. function for torsion 1-4 distance calculation.
        Define a plane defined by three atoms (a1,a2,a3) and regard an atom (a4) non-coplanar with
        these (here: "dihedral" angle a1-a2-a3-a4 is at an arbitrary (non-planar) value).
        The a4 plane rotate around the a2-a3 axis, and keep its angle to the plane.
        Calculate where will be the a1-a4 distance at an arbitrary angle
        (angles, including theta, are given in degrees). */
    public static double calcTorsion14MD(double len12,double len23,double len34,
        double angle123,double angle234,double theta){
        double len12_2 = len12*len12,len23_2 = len23*len23,len34_2 = len34*len34,
        len13_2 = len12_2 + len23_2 - 2.0 * len12*len23 * Math.cos(M.deg2rad(angle123)),
        len24_2 = len23_2 + len34_2 - 2.0 * len23*len34 * Math.cos(M.deg2rad(angle234)),

        a1446 = (len13_2 - len12_2 - len23_2) / (2.0 * len23),
        a1447 = (len24_2 - len34_2 - len23_2) / (2.0 * len23),

        a15 = Math.sqrt(len12_2 - M.sqr(a1446)),
        a22 = Math.sqrt(len34_2 - M.sqr(a1447)),

        A11 = a1446 + len23 + a1447,
        A2 = a22 * Math.sin(M.deg2rad(theta)),
        A3 = a22 * Math.cos(M.deg2rad(theta)) - a15;

        // Distance between the two points once atom 4's perpendicular is turned by theta about the
        // 2-3 axis. Example: all lengths 1, both angles 90 and theta 0 give A11 = 1, A2 = 0, A3 =
        // 0, so the distance is 1 (cis); theta 180 gives sqrt(5).
        return Math.sqrt( M.sqr(A11) + M.sqr(A2) + M.sqr(A3));
    };




    /**
     *  Measures the wished torsion or bond information, using absolute coordinates of
     *  atoms in the temporary fragment (mx), or the single point onePoint for the atom
     *  to be placed.
     * @param isPlacedA If not null (together with mx), marks placed atoms (-1 means not placed)
     *  for the bond angle query.
     * @return the squared wished distance between the first and the last atom.
     */
    public double getDistanceM(int choice,multiDim mx,double[]onePoint,myMolecule mm, final int[] isPlacedA){
        debugPrintout dp = null;
    if (CleanArgs.cltracer != null && CleanArgs.cltracer.getExtensiveDebug()){
        dp = CleanArgs.cltracer.getDebug();
    };


        // An out-of-range choice is clamped into 0..d.length-1, so -1 selects the first wished
        // value and a too large index the last; an empty d still fails.
        if (choice < 0)
            choice = 0;
        if (choice >= d.length)
            choice = d.length - 1;
        StereoCriteriaList.coordinateQuery q = null;
        // The query is only built when both the placement map and the coordinates exist; isPlacedA
        // uses -1 for "not placed" and any other value for placed.
        if (isPlacedA != null && mx != null)
            q = new StereoCriteriaList.coordinateQuery(){
                public boolean isPlaced(int q){
                    return isPlacedA[q] != -1;
                };
                public double[] get(int q){
                    if (isPlaced(q))
                        return mx.getV(q);
                    else
                        return null;
                }
            };


        // For a bond length the wished value itself is the 1-2 distance, so it is only squared.
        if (type == T_BLEN){
            return M.sqr(d[choice]);
        } else if (type == T_BANGL){
            double
            bl1,bl2,fi;
            {
	    	double defaultBondLength = 1.54;
                    {
                        // Without a candidate point both bond lengths come from the molecule or
                        // the fragment; with onePoint the atom marked A_TOPLACE takes that point
                        // instead of stored coordinates.
                        if (onePoint == null)
                            bl1 = mm.getBlen(atoms[0],atoms[1]);
                        else {
                            double []v0 = null,v1 = null;
                            if (coordinfo[0] == A_TOPLACE){
                                v0 = onePoint;
                            };
                            if (coordinfo[0] == A_INFRAG){
                                v0 = mx.getV(atoms[0]);
                            };

                            if (coordinfo[1] == A_TOPLACE){
                                v1 = onePoint;
                            };
                            if (coordinfo[1] == A_INFRAG){
                                v1 = mx.getV(atoms[1]);
                            };

                            // V.dot of a single vector is its squared length, so bl1x is the
                            // squared 1-2 distance; the square root is taken even when the value
                            // is reported as negative.
                            double bl1x = V.dot(V.minus(v0,v1));

                            if (bl1x < 0)
                                System.err.println("Negative metrid error in wish->metrid conversion!");
                            bl1 = Math.sqrt(bl1x);
			}


                    };


                    {

                        if (onePoint == null){
                            if (coordinfo[1] == A_INFRAG){
                                double bl2x = V.dot(V.minus(mx.getV(atoms[1]),mx.getV(atoms[2])));
                                if (bl2x < 0)
                                    System.err.println("Negative metrid error in wish->metrid conversion!");
                                bl2 = Math.sqrt(bl2x);
                            } else {
                                bl2 = mm.getBlen(atoms[1],atoms[2]);
                            };
                        } else {
                            double []v0 = null,v1 = null;
                            if (coordinfo[1] == A_TOPLACE){
                                v0 = onePoint;
                            };
                            if (coordinfo[1] == A_INFRAG){
                                v0 = mx.getV(atoms[0]);
                            };

                            if (coordinfo[2] == A_TOPLACE){
                                v1 = onePoint;
                            };
                            if (coordinfo[2] == A_INFRAG){
                                v1 = mx.getV(atoms[1]);
                            };

                            double bl2x = V.dot(V.minus(v0,v1));
                            if (bl2x < 0){
                                System.err.println("Negative metrid error in wish->metrid conversion!");
                            };
                            bl2 = Math.sqrt(bl2x);

                        };
                    };

                    // The angle is taken from the molecule, using the coordinate query (if any) so
                    // that only already placed atoms are looked at.
                    fi = mm.getBangl(atoms[0],atoms[1],atoms[2],q);
            };


            if (dp != null){
                dp.println("Bond angle");
                dp.println("bl1="+bl1);
                dp.println("bl2="+bl2);
                dp.println("fi="+fi);
            };



            // Law of cosines: the squared 1-3 distance across the wished angle. Example: bl1 = bl2
            // = 1.54 and fi = 109.47 give about 2.37 + 2.37 + 1.58 = 6.32, about 2.51 squared.
            return M.sqr(bl1) + M.sqr(bl2) - (2.0 * bl1 * bl2 * Math.cos(M.deg2rad(fi)));

        } else if (type == T_TORSION){

            double
            len12,len12x,
            len23,len23x,len34x, len24x, len34, len12_2, len34_2, len23_2;


            { // len12 -> bond is always defined
	    	double defaultBondLength = 1.54;
                    {
                        // The 1-2 bond always comes from mm, so it does not matter whether the
                        // first atom is placed or still to be placed.
                        len12 = mm.getBlen(atoms[0],atoms[1]);
                        len12x = M.sqr(len12);
                    };
                    len12_2 = len12x;
            };


            {
	double defaultBondLength = 1.54;
            // The 2-3 length is measured from mx only when both central atoms are in the temporary
            // fragment; any other combination falls back to the molecule's bond length.
            if (coordinfo[1] == A_INFRAG && coordinfo[2] == A_INFRAG){
                    len23x = V.dot(V.minus(mx.getV(atoms[1]),mx.getV(atoms[2])));
                    len23 = Math.sqrt(len23x);
                } else {
                    len23 = mm.getBlen(atoms[1],atoms[2]);
                    len23x = M.sqr(len23);
                };
            len23_2 = len23x;
            };

            {
	double defaultBondLength = 1.54;
            // Only coordinfo[2] is checked here, yet atoms[3] is also read from mx; the torsion
            // constructors always mark the last atom A_INFRAG, which this relies on.
            if (coordinfo[2] == A_INFRAG){
                    len34x = V.dot(V.minus(mx.getV(atoms[2]),mx.getV(atoms[3])));
                    len34 = Math.sqrt(len34x);
                } else {
                    len34 = mm.getBlen(atoms[2],atoms[3]);
                    len34x = M.sqr(len34);
                };
            len34_2 = len34x;
            };


            double bangl123 = mm.getBangl(atoms[0],atoms[1],atoms[2]);

            // Squared 1-3 distance by the law of cosines from the two bond lengths and the 1-2-3
            // angle; it is only used to get the projection a1446 below.
            double len13dxx = M.sqr(len12) + M.sqr(len23) - (2.0 * len12 * len23 * Math.cos(M.deg2rad(bangl123)));

            // When the second atom already has coordinates in mx the 2-4 distance is measured
            // directly; otherwise it is rebuilt from bond lengths and the 2-3-4 angle of mm.
            if (coordinfo[1] == A_INFRAG){
                len24x = V.dot(V.minus(mx.getV(atoms[1]),mx.getV(atoms[3])));
            } else {
                len24x = len23_2 + len34_2
                    - 2.0 * len23 * len34 * Math.cos(M.deg2rad(mm.getBangl(atoms[1],atoms[2],atoms[3])));
            };

            // squared 1-4 distance at the wished torsion (see calcTorsion14MD)
            double
            a1446 = (len13dxx - len12_2 - len23_2) / (2.0 * len23),
            a1447 = (len24x - len34_2 - len23_2) / (2.0 * len23),

            a15 = Math.sqrt(len12_2 - M.sqr(a1446)),
            a22 = Math.sqrt(len34_2 - M.sqr(a1447)),

            A11 = a1446 + len23 + a1447,
            A2 = a22 * Math.sin(M.deg2rad(d[choice])),
            A3 = a22 * Math.cos(M.deg2rad(d[choice])) - a15;

            // Squared 1-4 distance from the same construction as calcTorsion14MD with theta =
            // d[choice], so a two-value torsion code such as cis/trans yields two candidate
            // distances, one per choice.
            return M.sqr(A11) + M.sqr(A2) + M.sqr(A3);
        } else
            return 0.0;
    };





    /** For debug purposes */
    public String getType(){
        String typeString = null;
        if (type == T_BLEN)
            typeString = "Bond length";
        else if (type == T_BANGL)
            typeString="Bond angle";
        else if (type == T_TORSION)
            typeString="Torsion";
        else
            typeString="UNKNOWN or UNDEFINED";

        return typeString;
    };


    /**
     *  Print out in nice HTML format
     */
    public void printout(debugPrintout dout){
	if (dout == null || !dout.getWillPrint())
		return;

	dout.println("Priotity: " + priority);

	dout.print("<TABLE BORDER = 1 ><TR><TD><B>Type:</B></TD><TD colspan=2>");
	dout.print(getType());
	dout.print("</TD></TR>");


	// The label cell spans one row per atom; each later atom starts its own row.
	dout.print("<TR><TD rowspan=" + atoms.length + "><B>Atoms:</B></TD><TD>");

	for (int q = 0; q < atoms.length; q++){
            if (q != 0)
   	        dout.print("<TR><TD>");

            dout.print(atoms[q] + "</TD><TD>");

            // Any coordinfo value other than the three A_ codes prints an empty cell.
            if (coordinfo[q] == A_INFRAG)
		dout.print("INFRAG");
            if (coordinfo[q] == A_NONPLACED)
		dout.print("NONPLACED");
            if (coordinfo[q] == A_TOPLACE)
	        dout.print("TOPLACE");
	    dout.print("</TD></TR>");
	};

	dout.print("</TD></TR>");

	dout.print("<TR><TD><B>Data(s):</B></TD><TD colspan=2>");
	for (int q = 0; q < d.length; q++){
	    dout.print(d[q] + " ");
	};
	dout.print("</TD></TR></TABLE>");

	dout.println();
    };
};
