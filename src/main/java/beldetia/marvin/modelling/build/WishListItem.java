/*
 * Describes one geometric wish used while building coordinates: a bond length, bond angle or
 * torsion over two, three or four atom indices. Each atom is tagged as the one to place, one
 * already in the fragment, or one not yet placed. Torsion wishes keep their candidate values in d,
 * either one fixed angle or a preset list chosen by a negative PT_ code. getDistanceM turns a
 * chosen entry of d into a squared end-to-end distance, mixing fragment coordinates measured with
 * a metric and bond data from the molecule. Static helpers measure angles, dihedrals, parity and
 * 1-4 distances.
 */
package beldetia.marvin.modelling.build;

import static beldetia.marvin.modelling.linalg.M.deg2rad;
import static beldetia.marvin.modelling.linalg.M.sqr;
import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.acos;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;

public class WishListItem {

    /**
     * Every constructor overwrites this with T_BLEN, T_BANGL or T_TORSION, so the PT_CISTRANS
     * default only survives on an object built some other way.
     */
    public int type = PT_CISTRANS;
    /**
     * Only read by printout in this class.
     */
    public int priority = 0;
    /**
     * Atom indices: two for a bond length, three for an angle, four for a torsion; getDistanceM
     * treats the first and last as the ends of the distance.
     */
    public int[] atoms = null;
    /**
     * Parallel to atoms, holding one A_ tag per atom; getDistanceM uses it to decide whether an
     * atom's position comes from the trial point, the fragment or the molecule data.
     */
    public int[] coordinfo = null;
    public static final int T_BLEN = 1, T_BANGL = 2, T_TORSION = 3;
    /**
     * Choice-list codes accepted by initTorsionData; they select preset torsion values in degrees
     * and are never stored in the type field.
     */
    public static final int PT_CISTRANS = -1, PT_FORCHAIN = -2,
            PT_SP2SP3 = -3, PT_FORSMALLRING = -4, PT_CIS = -5,
            PT_TRANS = -6, PT_CISSPAN = -9, PT_TRANSSPAN = -10,
            PT_SSP2SP2_30_180=-11;
public static final int PT_FORAROMATICRING = -7, PT_FORSMALLAROMATICRING = -8;
    //negative values are build-special, positive values are the general cases
    public double[] d = null;
    public static final int A_TOPLACE = 1, A_INFRAG = 2, A_NONPLACED = 3;

    /**
     * Bond-length wish where a1 is the atom to place next to a2 in the fragment, and m is the
     * wanted length.
     */
    public WishListItem(int a1, int a2, double m) {
        this.type = T_BLEN;
        this.atoms = new int[2];
        this.atoms[0] = a1;
        this.atoms[1] = a2;
        coordinfo = new int[2];
        coordinfo[0] = A_TOPLACE;
        coordinfo[1] = A_INFRAG;
        this.d = new double[1];
        this.d[0] = m;
    }

    /**
     * Angle wish placing the end atom a1; the direction flag decides whether the vertex a12
     * already has coordinates.
     */
    public WishListItem(int a1, int a12, int a2, boolean direction, double m) {
        this.type = T_BANGL;
        this.atoms = new int[3];
        this.atoms[0] = a1;
        this.atoms[1] = a12;
        this.atoms[2] = a2;
        coordinfo = new int[3];
        coordinfo[0] = A_TOPLACE;
        coordinfo[1] = direction ? A_INFRAG : A_NONPLACED;
        coordinfo[2] = A_INFRAG;
        this.d = new double[1];
        this.d[0] = m;
    }

    /**
     * Angle wish placing the vertex a12 between two fragment atoms; getDistanceM takes the angle
     * from mol.getBangl rather than from d.
     */
    public WishListItem(int a1, int a12, int a2, double m) {
        this.type = T_BANGL;
        this.atoms = new int[3];
        this.atoms[0] = a1;
        this.atoms[1] = a12;
        this.atoms[2] = a2;
        coordinfo = new int[3];
        coordinfo[0] = A_INFRAG;
        coordinfo[1] = A_TOPLACE;
        coordinfo[2] = A_INFRAG;
        this.d = new double[1];
        this.d[0] = m;
    }

    /**
     * Sets only atoms, coordinfo and type; d must be filled by one of the initTorsionData
     * overloads afterwards.
     */
    public void initTorsionAtoms(int a1, int a2, int a3, int a4, int c1, int c2, int c3, int c4) {
        this.type = T_TORSION;
        this.atoms = new int[4];
        this.atoms[0] = a1;
        this.atoms[1] = a2;
        this.atoms[2] = a3;
        this.atoms[3] = a4;
        coordinfo = new int[4];
        coordinfo[0] = c1;
        coordinfo[1] = c2;
        coordinfo[2] = c3;
        coordinfo[3] = c4;
    }

    public void initTorsionData(double m) {
        this.d = new double[1];
        this.d[0] = m;
    }

    /**
     * The parameter shadows the field, so the field keeps T_TORSION. A positive value gives that
     * many zero entries to be filled later; zero or an unlisted negative code leaves d unchanged,
     * which is null on a freshly built object.
     */
    public void initTorsionData(int type) {
        if (type > 0) {
            this.d = new double[type]; //positive types give the number of choices, values filled in later
        } else { //negative types are specials having predefined choice count
            switch (type) {
                case PT_CISTRANS:
                    this.d = new double[2];
                    this.d[0] = 0.0;
                    this.d[1] = 180.0;
                    break;
                case PT_FORCHAIN:
                    this.d = new double[2];
                    this.d[0] = 60;
                    this.d[1] = 180.0;
                    break;
                case PT_SP2SP3:
                    this.d = new double[7];
                    this.d[0] = 0.0;
                    this.d[1] = 30;
                    this.d[2] = 60.0;
                    this.d[3] = 90.0;
this.d[4] = 120.0;
                        this.d[5] = 150.0;
                        this.d[6] = 180.0;
                    break;
                case PT_FORSMALLRING:
                    this.d = new double[3];
this.d[0] = 0.0;
                            this.d[1] = 60;
this.d[2] = 180.0;
                    break;
                    case PT_CIS:
                            this.d = new double[1];
this.d[0] = 0.0;
                        break;
                    case PT_TRANS:
                            this.d = new double[1];
this.d[0] = 180.0;
                        break;
                    case PT_FORAROMATICRING:
                            this.d = new double[4];
this.d[0] = 0.0;
this.d[1] = 30;
this.d[2] = 150;
                this.d[3] = 180.0;
                        break;
            case PT_FORSMALLAROMATICRING:
                this.d = new double[1];
                this.d[0] = 0;
                break;
                    case PT_CISSPAN:
                            this.d = new double[2];
this.d[0] = 0;
                            this.d[1] = 15.0;
                        break;
                    case PT_TRANSSPAN:
                            this.d = new double[2];
this.d[0] = 180.0;
                            this.d[1] = 180-15.0;
                        break;
                    case PT_SSP2SP2_30_180:
                            this.d = new double[3];
this.d[0] = 30;
                            this.d[1] = 180-30.0;
                            this.d[2] = 180.0;
                        break;
                    default:
                        break;
            }
        }
    }

    public WishListItem(int a1, int a12, int a2, int a3, double m) {
        initTorsionAtoms(a1, a12, a2, a3, A_INFRAG, A_TOPLACE, A_INFRAG, A_INFRAG);
        initTorsionData(m);
    }

    /**
     * Java picks this overload for an int argument, so passing 60 selects a choice code and
     * length-60 list, while a fixed torsion needs 60.0.
     */
    public WishListItem(int a1, int a2, int a3, int a4, int m) {
        initTorsionAtoms(a1, a2, a3, a4, A_INFRAG, A_TOPLACE, A_INFRAG, A_INFRAG);
        initTorsionData(m);
    }

    public WishListItem(int a1, int a12, int a2, int a3, boolean direction,
                        boolean direction3, double m) {
//direction flags mark a12 and a2 as A_INFRAG (true) or A_NONPLACED (false)
        initTorsionAtoms(a1, a12, a2, a3, A_TOPLACE, direction ? A_INFRAG : A_NONPLACED,
                         direction3 ? A_INFRAG : A_NONPLACED, A_INFRAG);
        initTorsionData(m);
    }

    /**
     * As above, an int argument lands here and is read as a choice code, not as an angle.
     */
    public WishListItem(int a1, int a12, int a2, int a3, boolean direction,
                        boolean direction3, int type) {
//direction flags mark a12 and a2 as A_INFRAG (true) or A_NONPLACED (false)
        initTorsionAtoms(a1, a12, a2, a3, A_TOPLACE, direction ? A_INFRAG : A_NONPLACED,
                         direction3 ? A_INFRAG : A_NONPLACED, A_INFRAG);
initTorsionData(type);
    }

    /**
     * Returns the last atom index, or -1 when atoms is null or empty.
     */
    public int getTargetAtom() {
        if (this.atoms == null || this.atoms.length == 0) {
            return -1;
        } else {
            return this.atoms[this.atoms.length - 1];
        }

    }

    /**
     * Needs at least two atoms, which every constructor provides.
     */
    public int getConnectedAtom() {
        return this.atoms[1];
    }

    /**
     * Throws if d is still null, as after initTorsionData with zero or an unlisted negative code.
     */
    public int getChoiceCount() {
        return this.d.length;
    }

    public static double calcBondAngle(double[] at1, double[] at2, double[] at3) {
        double l12, l23, l13;
        l12 = Math.sqrt(abs(V.dot(V.minus(at1, at2))));
        l23 = Math.sqrt(abs(V.dot(V.minus(at2, at3))));
        l13 = Math.sqrt(abs(V.dot(V.minus(at1, at3))));
        // Law of cosines solved for the angle at at2, converted to degrees; a zero-length side
        // divides by zero and yields NaN.
        return acos( (sqr(l12) + sqr(l23) - sqr(l13)) / (2.0 * l12 * l23)) * 180.0 / PI;
    }

    public static double calcDihedralAngle(double[] at1, double[] at2, double[] at3, double[] at4) {
        double fi = 0;
        double[] vb = V.minus(at2, at1);
        double[] vc = V.minus(at3, at2);
        double[] vd = V.minus(at4, at3);
        double[] vp = V.vectProd(vb, vc);
        double vban = Math.sqrt(abs(V.dot(vp)));
        double[] vq = V.vectProd(vc, vd);
        double vcba = Math.sqrt(abs(V.dot(vq)));
        // The cosine is clamped to [-1, 1] so rounding cannot push acos out of range. Collinear
        // atoms give a zero normal length, and the result becomes NaN.
        fi = acos(Math.max( -1, Math.min(1, V.dot(vp, vq) / (vban * vcba)))) * 180.0 / PI;
        // The sign comes from whether the cross product of the two plane normals points along the
        // middle bond, giving a result between -180 and 180.
        if (V.dot(vc, V.vectProd(vp, vq)) > 0) {
            fi = -1 * fi;
        }
        return fi;
    }

    /**
     * Dot of the vector product of two edges from at1 with the third edge; its sign tells on which
     * side of the at1-at2-at3 plane at4 lies, and it is zero when all four are coplanar.
     */
    public static double calcGeneralParity(double[] at1, double[] at2, double[] at3, double[] at4) {
        return V.dot(V.vectProd(V.minus(at2, at1), V.minus(at3, at1)), V.minus(at4, at1));
    }

    /**
     * calcTorsion14
     *
     * @param l1 double
     * @param l2 double
     * @param l3 double
     * @param teta double
     * @param teta3 double
     * @param torsion double
     * @return double 1-4 distance calculated from bond lengths, bond angles and torsion
     */
    public static double calcTorsion14MD(double l1, double l2, double l3,
                                         double teta, double teta3, double torsion) {
        double l13 = 0;
        double l12 = l1 * l1;
        double l22 = l2 * l2;
        double l32 = l3 * l3;
        // Despite the name, l13 and l43 hold squared 1-3 and 2-4 distances from the law of
        // cosines.
        l13 = (l12 + l22 - 2 * l1 * l2 * cos(deg2rad(teta)));
        double l43 = l22 + l32 -
                (2 * l2 * l3 * cos(deg2rad(teta3)));
        // x equals -l1*cos(teta), the offset of atom 1 along the 2-3 axis past atom 2; y is the
        // matching offset of atom 4 past atom 3.
        double x = (l13 - l12 - l22) / (2 * l2);
        double y = (l43 - l32 - l22) / (2 * l2);
        // xh and yh are the distances of atoms 1 and 4 from the 2-3 axis, l1*sin(teta) and
        // l3*sin(teta3).
        double xh = sqrt(l12 - sqr(x));
        double yh = sqrt(l32 - sqr(y));
        double x1 = x + l2 + y;
        double y1 = yh * sin(deg2rad(torsion));
        // Atom 1 sits at height xh and atom 4 is rotated by the torsion around the axis, so
        // torsion 0 brings them closest and 180 puts them farthest apart.
        double z1 = yh * cos(deg2rad(torsion)) - xh;

        // Example: all lengths 1.54, both angles 109.47 (cosine -1/3), so x = y = 0.513, xh = yh =
        // 1.452 and x1 = 2.567. A torsion of 180 gives z1 = -2.904 and a distance of about 3.88; a
        // torsion of 0 gives 2.567.
        return sqrt(sqr(x1) + sqr(y1) + sqr(z1));
    }

    /**
     * getDistanceM
     *
     * @param m int index of the chosen value
     * @param current multiDim
     * @param curr double[]
     * @param mol myMolecule
     * @param metrid double[]
     * @param atplac int[] placement info, -1 for non-placed atoms
     * @return double squared distance belonging to the wish
     */
    public double getDistanceM(int m, multiDim current,
            double[] curr, myMolecule mol,
            double[] metrid, final int[] atplac) {
      // Bond-angle details are traced only when a global tracer exists and extensive debugging is
      // on.
      debugPrintout tracer = null;
      if (CleanArgs.cltracer!=null && CleanArgs.cltracer.getExtensiveDebug()) tracer=CleanArgs.cltracer.getDebug();
        double b1 = 0, b12 = 0, f = 0;
        double d2 = 0;
        // Out-of-range indices are clamped, so with two choices m = 5 uses d[1]; d must hold at
        // least one value.
        if (m < 0) {
            m = 0;
        }
        if (m >= d.length) {
            m = d.length - 1;
        }
StereoCriteriaList.coordinateQuery loc=null;
// The query lets getBangl see only atoms whose atplac entry is not -1, returning their fragment
// coordinates, or null for the rest.
if (atplac!=null && current!=null)
    loc=new StereoCriteriaList.coordinateQuery(){
        public boolean isPlaced(int make){
            return atplac[make]!=-1;
        }

        public double[] get(int idx){
            if (isPlaced(idx)) return current.getV(idx);
            else return null;
        }
    };
// A length wish needs no geometry: d = 1.5 gives 2.25.
if (type == T_BLEN) {
    return sqr(this.d[m]);
} else
if (type == T_BANGL) {
    b1 = 1.54;
    int j = 0;
// Without a trial point the first bond comes from the molecule's bond data; with one, the
// A_TOPLACE atom is read from curr and fragment atoms from current.
if (curr == null) {
    b1 = mol.getBlen(atoms[0], atoms[1]);
} else {
    double[] fa1 = null, fa2 = null;
    if (coordinfo[0] == A_TOPLACE) {
        fa1 = curr;
    }
    if (coordinfo[0] == A_INFRAG) {
        fa1 = current.getV(atoms[0]);
    }
    if (coordinfo[1] == A_TOPLACE) {
        fa2 = curr;
    }
    if (coordinfo[1] == A_INFRAG) {
        fa2 = current.getV(atoms[1]);
    }
d2 = V.dotUsingMetric(V.minus(fa1, fa2) , metrid);
// A negative metric square is only reported; sqrt then yields NaN, which flows into the returned
// value.
if (d2 < 0) {
    System.err.println("Negative metrid error in wish->metrid conversion!");
}
b1 = sqrt(d2);
}
    b12 = 1.54;
    j = 0;
if (curr == null) {
    if (coordinfo[1] == A_INFRAG) {
        d2=V.dotUsingMetric(V.minus(current.getV(atoms[1]) , current.getV(atoms[2])) , metrid);
if (d2 < 0) {
    System.err.println("Negative metrid error in wish->metrid conversion!");
}
b12 = sqrt(d2);
    } else {
        b12 = mol.getBlen(atoms[1], atoms[2]);
}
} else {
    double[] fa1 = null, fa2 = null;
    if (coordinfo[1] == A_TOPLACE) {
        fa1 = curr;
    }
    if (coordinfo[1] == A_INFRAG) {
        fa1 = current.getV(atoms[1]);
    }
    if (coordinfo[2] == A_TOPLACE) {
        fa2 = curr;
    }
    if (coordinfo[2] == A_INFRAG) {
        fa2 = current.getV(atoms[2]);
    }
d2 = V.dotUsingMetric(V.minus(fa1, fa2) , metrid);
if (d2 < 0) {
    System.err.println("Negative metrid error in wish->metrid conversion!");
}
b12 = sqrt(d2);
}
    f = mol.getBangl(atoms[0], atoms[1], atoms[2], loc);
if (tracer!=null) {
    tracer.println("Bond angle");
tracer.println("bl1="+b1+"");
tracer.println("bl2="+b12+"");
tracer.println("fi="+f);
}
// Squared end-to-end distance by the law of cosines: 1.54 for both bonds and 109.47 degrees give
// about 6.32, a distance of about 2.51.
return sqr(b1) + sqr(b12) -
        2 * b1 * b12 * cos(deg2rad(f));

} else
if (type == T_TORSION) {
// The first bond always comes from the molecule data; the middle and last bonds are measured in
// the fragment when both of their atoms are tagged A_INFRAG there.
b1 = mol.getBlen(atoms[0], atoms[1]);
double bb1 = sqr(b1);
double bb12 = sqr(1.54);
    if (coordinfo[1] == A_INFRAG && coordinfo[2] == A_INFRAG) {
        bb12=V.dotUsingMetric(V.minus(current.getV(atoms[1]) , current.getV(atoms[2])) , metrid);
b12 = sqrt(bb12);
} else {
    b12 = mol.getBlen(atoms[1], atoms[2]);
bb12 = sqr(b12);
}
double b23 = 1.54;
double bb23 = sqr(b23);
if (coordinfo[2] == A_INFRAG ) {
    bb23=V.dotUsingMetric(V.minus(current.getV(atoms[2]) , current.getV(atoms[3])) , metrid);
b23 = sqrt(bb23);
} else {
    b23 = mol.getBlen(atoms[2], atoms[3]);
bb23 = sqr(b23);
}
f = mol.getBangl(atoms[0], atoms[1], atoms[2]);
// Squared 1-3 distance from the first two bonds and the angle at atoms[1], as in calcTorsion14MD.
double l13 = sqr(b1) + sqr(b12) -
        2 * b1 * b12 * cos(deg2rad(f));
double torf2 = 1;
double l24 = 0;
// The 2-4 distance is measured directly when atoms[1] is in the fragment; otherwise it is built
// from the angle at atoms[2].
if (coordinfo[1] == A_INFRAG) {
    l24=V.dotUsingMetric(V.minus(current.getV(atoms[1]) , current.getV(atoms[3])) , metrid);
} else {
    f = mol.getBangl(atoms[1], atoms[2], atoms[3]);
l24 = bb12+bb23 -
        2 * b12 * b23 * cos(deg2rad(f));

}
// The same axial and radial construction as calcTorsion14MD, using squared lengths already held,
// with the chosen torsion d[m] in degrees; the squared distance is returned without a square root.
double x = (l13 - bb1 - bb12) / (2 * b12);
double y = (l24 - bb23 - bb12) / (2 * b12);
double xh = sqrt(bb1 - sqr(x));
double yh = sqrt(bb23 - sqr(y));
double x1 = x + b12 + y;
double y1 = yh * sin(deg2rad(d[m]));
double z1 = yh * cos(deg2rad(d[m])) - xh;
return sqr(x1) + sqr(y1) + sqr(z1);

} else {
    // Any other type contributes a zero distance.
    return 0;
}
}

    public String getType() {
        if (type == T_BLEN) {
            return "Bond length";
        }
        if (type == T_BANGL) {
            return "Bond angle";
        }
        if (type == T_TORSION) {
            return "Torsion";
        }
        return "UNKNOWN or UNDEFINED";
    }

    /**
     * Writes an HTML table with the type, one row per atom with its A_ tag, and all values of d;
     * it writes nothing when print is null or not printing.
     */
    public void printout(debugPrintout print) {
        if (print != null && print.getWillPrint()) {
            print.println("Priotity: "+priority);
            print.print("<TABLE BORDER = 1 ><TR><TD><B>Type:</B></TD><TD colspan=2>");
            print.print(this.getType());
            print.print("</TD></TR>");
            print.print("<TR><TD rowspan=" + atoms.length + "><B>Atoms:</B></TD><TD>");
            for (int i = 0; i < atoms.length; i++) {
                if (i != 0) {
                    print.print("<TR><TD>");
                }
                print.print(atoms[i] + "</TD><TD>");
                if (coordinfo[i] == A_INFRAG) {
                    print.print("INFRAG");
                }
                if (coordinfo[i] == A_NONPLACED) {
                    print.print("NONPLACED");
                }
                if (coordinfo[i] == A_TOPLACE) {
                    print.print("TOPLACE");
                }
                print.print("</TD></TR>");
            }
            print.print("</TD></TR>");
            print.print("<TR><TD><B>Data(s):</B></TD><TD colspan=2>");
            for (int i = 0; i < d.length; i++) {
                print.print(d[i] + " ");
            }
            print.print("</TD></TR></TABLE>");
            print.println();
        }
    }

}
