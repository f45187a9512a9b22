/*
 * Builds the DREIDING energy model for a molecule. Each atom is typed into a row of the static
 * DreidingAtomType table by element, hybridization and neighbourhood. The factory overrides then
 * create bond, angle, torsion, inversion and van der Waals terms as inner classes that compute an
 * energy e and its derivative dE. The inner classes read the enclosing instance's mol, ctab and
 * atoms, so those must be set before any term is created. Torsion parameters follow the central
 * pair's hybridization, with amide, ester, hydrazine-like and cumulene cases layered on top.
 * vdwType, angleTreatment and useCorrectedInversionForm are read at creation, so later changes
 * affect only terms created afterwards.
 */
package beldetia.marvin.modelling.mm;

import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.ShortestPath;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of DREIDING force field.
 * 
 */

public class Dreiding extends ForceField {

    /*
     * DREIDING TABLE:
     * 
     * Label	Hybr	AtNo	bond radius	optimal angle	VdW r0 vdW Khi0	vdW D0
     * H_	 1	1	   0.330	180.0 	3.195	12.382(7)	0.0152
     * H_HB	 1	1	   0.330	180.0 	3.195	12.000	    0.0001
     * H__b	 1	1	   0.510	 90.0 	3.195	12.382	    0.0152
     * 
     * B_3	 3	5	   0.880	109.471	4.020	14.230(17)	0.0950
     * B_2	 2	5	   0.790	120.000	4.020	14.230	    0.0950
     * 
     * C_3	 3	6	   0.770	109.471	3.8983	14.034(5)	0.0951
     * C_R	 4	6	   0.700	120.000	3.8983	14.034  	0.0951
     * C_2	 2	6	   0.670	120.000	3.8983	14.034	    0.0951 
     * C_1	 1	6	   0.602	180.000	3.8983	14.034	    0.0951
     * 
     * N_3	 3	7	   0.702	106.7	3.6621	13.843(5)	0.0774
     * N_R	 4	7	   0.650	120.000	3.6621	13.843	    0.0774
     * N_2	 2	7	   0.615	120.000	3.6621	13.843	    0.0774
     * N_1	 1	7	   0.556	180.000	3.6621	13.843	    0.0774
     * 
     * O_3	 3	8	   0.660	104.510	3.4046	13.483(5)	0.0957
     * O_R	 4	8	   0.660	120.000	3.4046	13.483	    0.0957
     * O_2	 2	8	   0.560	120.000	3.4046	13.483	    0.0957
     * O_1	 1	8	   0.528	180.000	3.4046	13.483	    0.0957
     * 
     * F_	 1	9	   0.611	180.000	3.4720	14.444	    0.0725
     *
     *
     * Al3	 3	13	   1.047	109.471	4.3900	12.000  	0.3100
     * Si3	 3	14	   0.937	109.471	4.2700	12.000  	0.3100
     * P_3	 3	15	   0.890	 93.300	4.1500	12.000  	0.3200
     * S_3	 3	16	   1.040	 92.100	4.0300	12.000  	0.3440
     * Cl_	 1	17	   0.997	180.000	3.9503	13.861(1)	0.2833
     *
     * Ga3	 3	31	   1.210	109.471	4.3900	12.000  	0.4000
     * Ge3	 3	32	   1.210	109.471	4.2700	12.000  	0.4000
     * As3	 3	33	   1.210	 92.100	4.1500	12.000  	0.4100
     * Se3	 3	34	   1.210	 90.600	4.0300	12.000  	0.4300
     * Br_	 1	35	   1.167	180.000	3.9500	12.000  	0.3700
     *
     * In3	 3	49	   1.390	109.471	4.5900	12.000  	0.5500
     * Sn3	 3	50	   1.373	109.471	4.4700	12.000  	0.5500
     * Sb3	 3	51	   1.432	 91.600	4.3500	12.000  	0.5500
     * Te3	 3	52	   1.280	 90.300	4.2300	12.000  	0.5700
     * I_	 1	53	   1.360	180.000	4.1500	12.000  	0.5100
     *
     * 
     * Na_	 1	11	   1.860	 90.000	3.1440	12.000	    0.5000 
     * Ca_	 1	20	   1.940	 90.000	3.4720	12.000  	0.0500
     * Fe_	 1	26	   1.285	 90.000	4.5400	12.000	    0.0550
     * Zn_	 1	30	   1.330	109.471	4.5400	12.000	    0.0550
     */
    
    protected final static boolean COMPARE_WITH_OLD = true;

    /**
     * Dreiding atom type id CONSTANTS
     * Sort of a mini enum
     */
    public final static int 
            H_ = 0,
            H_HB = 1,
            H__b = 2,
            B_3 = 3,
            B_2 = 4,
            C_3 = 5,
            C_R = 6,
            C_2 = 7,
            C_1 = 8,
            N_3 = 9,
            N_R = 10,
            N_2 = 11,
            N_1 = 12,
            O_3 = 13,
            O_R = 14,
            O_2 = 15,
            O_1 = 16,
            F_ = 17,
            Al3 = 18,
            Si3 = 19,
            P_3 = 20,
            S_3 = 21,
            Cl_ = 22,
            Ga3 = 23,
            Ge3 = 24,
            As3 = 25,
            Se3 = 26,
            Br_ = 27,
            In3 = 28,
            Sn3 = 29,
            Sb3 = 30,
            Te3 = 31,
            I_ = 32,
            Na_ = 33,
            Ca_ = 34,
            Fe_ = 35,
            Zn_ = 36,
            // template specific types
            C_R1=37,
            // load ff specific extra types
            C_34 = 38,
            C_33 = 39,
            C_32 = 40,
            C_31 = 41,
            // extra types
            Li_ = 42,
            // corrected angle implementation specific extra types
            S_non = 43,
            Al_non = 44,
            Si_non = 45,
            Ga_non = 46,
            Ge_non = 47,
            As_non = 48,
            Se_non = 49,
            In_non = 50,
            Sn_non = 51,
            Sb_non = 52,
            Te_non = 53,
            Fe_non = 54,
            Zn_non = 55,
            P_non = 56,
// hybridization 2 C_2 type which comes from the cyclopropene, C3(H2)=C3(H)(X), ring structure is treated as sp2 carbon with delocalized pi bonds.
// query for C_2 atom-s that belong to three membered cycles
            C_2CP = 57,
            LP = 58,
            O_ester=59,
          // DREIDING default
            DEFAULT = 60;
            
    
    /*
     * Parameters of special 33 torsions
     */
    private final static double tors33V = 2;  //kcal/mol
    private final static int tors33N = 3;   // periodity
    private final static double tors33Psi = 180;      // in degree
    /**
     * createFFDihedral copies tors33V, tors33N and this radian phase into a torsion. With n 3 and
     * phase PI, the energy prefix*(1 - cos 3(psi - PI)) is zero at psi = PI and at 60 degrees, and
     * peaks at 0 degrees.
     */
    private static final double tors33Psi_rad = Math.PI;
    
    
    /*
     * Parameters of special 23 torsions.
     */
    private final static double tors23V = 1;  //kcal/mol
    private final static int tors23N = 6;   // periodity
    private final static double tors23Psi = 0;      // in degree
    /**
     * Six-fold term with zero phase, used for sp2-sp3 pairs, so its minima fall at 0, 60, 120
     * degrees and so on.
     */
    private static final double tors23Psi_rad = 0;
        
    /*
     * Parameters of special 22 torsions around a double bond
     */
    private final static double tors22V = 45;  //kcal/mol
    private final static int tors22N = 2;   // periodity
    private final static double tors22Psi = 180;      // in degree
    /**
     * Two-fold term with phase PI for a double bond between two hybridization-2 centres. It is
     * zero at 0 and 180 degrees and largest at 90 degrees, so V = 45 holds the double bond planar.
     */
    private static final double tors22Psi_rad = Math.PI;

     /*  
      * V = 25.0 for resonant special 22 torsions
      */
    private final static double tors22resV = 25;  //kcal/mol
    private final static int tors22resN = 2;   // periodity
    private final static double tors22resPsi = 180;      // in degree
    /**
     * Used for the resonant case, when both centres have hybridization 4 and the central bond is
     * type 4 or an amide bond. It has the same two-fold shape as the double-bond term but a lower
     * V.
     */
    private static final double tors22resPsi_rad = Math.PI;

    /* 
     * V = 5.0 for special 22 torsions around a single bond
     */
     private final static double tors22sinV = 5;  //kcal/mol
    private final static int tors22sinN = 2;   // periodity
    private final static double tors22sinPsi = 180;      // in degree
    /**
     * Single bond between two hybridization-2 centres. Several other branches reuse it with V
     * doubled to 10, which equals tors22sinArV.
     */
    private static final double tors22sinPsi_rad = Math.PI;
        
    /* V = 10.0 for paragraph f
     *
     */
    private final static double tors22sinArV = 10;  //kcal/mol
    private final static int tors22sinArN = 2;   // periodity
    private final static double tors22sinArPsi = 180;      // in degree
    /**
     * Single bond between two hybridization-4 centres that is not an ester linkage.
     */
    private static final double tors22sinArPsi_rad = Math.PI;

    /* 
     * Parameters of special 11 torsions
     * V = 0 in all cases
     */
    private final static double tors11V = 0;  //kcal/mol
    private final static int tors11N = 0;   // periodity
    private final static double tors11Psi = 0;      // in degree
    private static final double tors11Psi_rad = 0;
    
    
    /*
     * Parameters of special 3O3O torsions
     */
    private final static double tors3O3OV = 2;  //kcal/mol
    private final static int tors3O3ON = 2;   // periodity
    private final static double tors3O3OPsi = 90;      // in degree
    /**
     * Applied when both sp3 centres are in the oxygen column. With n 2 and phase PI/2, the energy
     * minima lie at plus and minus 90 degrees and the maxima at 0 and 180.
     */
    private static final double tors3O3OPsi_rad = Math.PI / 2;
    
    /*
     * Parameters of special 3O2 torsions
     */
    private final static double tors3O2V = 2;  //kcal/mol
    private final static int tors3O2N = 2;   // periodity
    private final static double tors3O2Psi = 180;      // in degree
    /**
     * Replaces the six-fold sp2-sp3 term when the sp3 centre is an oxygen-column atom and the
     * other centre is not.
     */
    private static final double tors3O2Psi_rad = Math.PI;
    
    /* 
     * Parameters of special 332 torsions
     */
    private final static double tors332V = 1;  //kcal/mol
    private final static int tors332N = 3;   // periodity
    private final static double tors332Psi = 180;      // in degree
    /**
     * Fallback for sp2-sp3 pairs when the outer atom next to the sp2 centre is not sp2 itself.
     */
    private static final double tors332Psi_rad = Math.PI;

    /*
     * Custom atom type scaling parameters
     */
    private static final double defaultscale = 0.3;
    
    /**
     * Angle scale of every _non row, giving them k = 100 * 0.1 = 10. It is also used for sp2
     * centres with three ctab entries bonded to a transition metal.
     */
    private static final double defaultAngleScale = 0.1;


// subtracted from the sum of the covalent radii
    private final static double bond_delta = 0.01;
    /**
     * Base stretch constant. DreidingBond multiplies it by 2, 3 or 1.5 for bond types 2, 3 and 4,
     * and by defaultscale when either atom is DEFAULT. For example, a double bond to a DEFAULT
     * atom gets 700 * 2 * 0.3 = 420.
     */
    private final static double bond_K = 700;
    private final static double bond_D = 70;

// standard K
    private final static double angle_K = 100;
    

    /**
     * The planar inversion energy is invK*(1 - cos psi)/3, so an unmapped psi of 90 degrees costs
     * 40/3, about 13.3.
     */
    private final static double invK = 40;
    /**
     * Serves as the mapping limit in DreidingPlanarMappedInversion. At 0, the test there holds for
     * every psi, so the cubic mapping is always applied.
     */
    private final static double invPsi0 = 0;
    /**
     * invC and invCcosPsi0 are the constant and the reference cosine of the non-planar inversion
     * energy invC/2*(cos psi - invCcosPsi0)^2/3.
     */
    private final static double invC = 59.99350000000000;
    private final static double invCPsi0 = 54.7400000000000;
    private final static double invCcosPsi0 = 0.577287700000000;

// Table II
    private final static double hydDhb = 9.5;
    private final static double hydRhb = 2.7500;

    /* Necessary torsion parameters for hydrazine-like structures used where
     * special 32 torsions occur compared to hydrazine structure.
     */
    private final static double torsHPsi_rad = Math.PI / 2;
    /**
     * Hydrazine-like torsion: two-fold with phase PI/2, so its minima lie at plus and minus 90
     * degrees with V = 9 between them.
     */
    private final static double torsHV = 9;
    private final static int torsHN = 2;
    
    /**
     * Multiplies the hydrazine-like V when a hydrogen ends the torsion on a side whose centre is
     * not an amide nitrogen. At 1 the value 9 is kept.
     */
    private double torsH_hydrogenScale = 1.;
    // angle force constant scale for N_3 centres next to an amide nitrogen
    private static final double angleHscale=0.9;
    
    /**
     * Applied to r0 and d0 in both Lennard-Jones forms, and at 1 they leave the table values
     * unchanged. The exp-6 form does not read them.
     */
    private double VDW_RADIUS_SCALE = 1.;
    private double VDW_WELLDEPTH_SCALE = 1.;

    /**
     * Selects the class that createFFLongRange builds. The capped Lennard-Jones form is the
     * default.
     */
    private int vdwType = VDW_LENNARD_CAPPED;

    /**
     * When true, createFFInversion builds the mapped inversion classes; otherwise it builds the
     * plain ones.
     */
    private boolean useCorrectedInversionForm = true;
    
    // 150 degrees
    private double angleScaleUpperInterval=2.6179938779914944;
    
    // 30 degrees
     private double angleScaleLowerInterval=0.5235987755982988;
    
    /**
     * Bit set made of the ANGLE* flags below. createFFAngle reads it each time an angle term is
     * created.
     */
    private int angleTreatment= ANGLEMODQUADRATIC;

    /**
     * Flags may be OR-ed together. 12 selects the modified quadratic form with linear centres
     * forced to the cosine form, and 9 selects the cosine form everywhere. createFFAngle rejects
     * 0, 3, 5, 6 and 8, and when several form bits are set the cosine bit wins, then the quadratic
     * bit.
     */
    public static final int ANGLECOS = 1;
    public static final int ANGLEQUADRATIC=2;
    public static final int ANGLEMODQUADRATIC=4;
    public static final int ANGLEFORCEDCOSONLINEAR=8;
    
    /**
     * Width of the band beyond r0*cutOffForVDW over which the vdW energy is scaled. For two C_3
     * atoms with cutOffForVDW 2, mindist is 2 * 3.8983 = 7.7966 and the term is skipped beyond
     * 8.2966.
     */
    private static final double RANGE_FOR_VDW_CUTOFF = 0.5;

    /**
     * Accepted values for setVdwType. Any other value makes createFFLongRange throw
     * UnsupportedOperationException.
     */
    public static final int VDW_LENNARD = 1;
    public static final int VDW_LENNARD_CAPPED = 2;

    public static final int VDW_EXP = 3;

    
    /**
    * one "row" corresponds to an atom type:
    * atomtype id, label, hybridization, atomic number,
    * bond radius, cos of optimal angle, optimal angle in rad, optimal angle in deg,
    * vdW r0, vdW khi0, vdW D0, angle force constant scale
    */
    private static final DreidingAtomType[] types = new DreidingAtomType[]{
            new DreidingAtomType(H_, "H_", 1, 1, 0.33, -1., 3.14159265, 180, 3.195, 12.382, 0.0152, 1.d),
            new DreidingAtomType(H_HB, "H_HB", 1, 1, 0.33, -1., 3.14159265, 180, 3.195, 12.0, 0.0001, 1.d),
            new DreidingAtomType(H__b, "H__b", 1, 1, 0.51, 0., 1.57079633, 90, 3.195, 12.382, 0.0152, 1.d),
            new DreidingAtomType(B_3, "B_3", 3, 5, 0.88, -0.333329702763402, 1.91062939, 109.471, 4.02, 14.23, 0.0950, 1.d),
            new DreidingAtomType(B_2, "B_2", 2, 5, 0.79, -0.5, 2.0943951, 120., 4.02, 14.23, 0.0950, 1.d),
            new DreidingAtomType(C_3, "C_3", 3, 6, 0.77, -0.333329702763402, 1.91062939, 109.471, 3.8983, 14.034, 0.0951, 1.d),
            new DreidingAtomType(C_R, "C_R", 4, 6, 0.70, -0.5, 2.0943951, 120., 3.8983, 14.034, 0.0951, 1.d),
            new DreidingAtomType(C_2, "C_2", 2, 6, 0.67, -0.5, 2.0943951, 120., 3.8983, 14.034, 0.0951, 1.d),
            new DreidingAtomType(C_1, "C_1", 1, 6, 0.602, -1, 3.14159265, 180, 3.8983, 14.034, 0.0951, 1.d),
            new DreidingAtomType(N_3, "N_3", 3, 7, 0.702, -0.287360519849712, 1.86226631, 106.7, 3.6621, 13.843, 0.0774, 1.d),
            new DreidingAtomType(N_R, "N_R", 4, 7, 0.650, -0.5, 2.0943951, 120., 3.6621, 13.843, 0.0774, 1.d),
            new DreidingAtomType(N_2, "N_2", 2, 7, 0.615, -0.5, 2.0943951, 120., 3.6621, 13.843, 0.0774, 1.d),
            new DreidingAtomType(N_1, "N_1", 1, 7, 0.556, -1, 3.14159265, 180, 3.6621, 13.843, 0.0774, 1.d),
            new DreidingAtomType(O_3, "O_3", 3, 8, 0.660, -0.250548973879778, 1.8240436, 104.51, 3.4046, 13.483, 0.0957, 1.d),
            new DreidingAtomType(O_R, "O_R", 4, 8, 0.660, -0.5, 2.0943951, 120., 3.4046, 13.483, 0.0957, 1.d),
            new DreidingAtomType(O_2, "O_2", 2, 8, 0.560, -0.5, 2.0943951, 120., 3.4046, 13.483, 0.0957, 1.d),
            new DreidingAtomType(O_1, "O_1", 1, 8, 0.528, -1, 3.14159265, 180, 3.4046, 13.483, 0.0957, 1.d),
            new DreidingAtomType(F_, "F_", 1, 9, 0.611, -1, 3.14159265, 180, 3.472, 14.444, 0.0725, 1.d),
            new DreidingAtomType(Al3, "Al3", 3, 13, 1.047, -0.333329702763402, 1.91062939, 109.471, 4.39, 12.0, 0.3100, 1.d),
            new DreidingAtomType(Si3, "Si3", 3, 14, 0.937, -0.333329702763402, 1.91062939, 109.471, 4.27, 12.0, 0.3100, 1.d),
            new DreidingAtomType(P_3, "P_3", 3, 15, 0.890, -0.0575640269595672, 1.62839219, 93.3, 4.15, 12.0, 0.3200, 1.d),
            new DreidingAtomType(S_3, "S_3", 3, 16, 1.040, -0.0366437087065559, 1.60744824, 92.1, 4.03, 12.0, 0.3440, 1.d),
            new DreidingAtomType(Cl_, "Cl_", 1, 17, 0.997, -1, 3.14159265, 180, 3.9503, 13.861, 0.2833, 1.d),
            new DreidingAtomType(Ga3, "Ga3", 3, 31, 1.210, -0.333329702763402, 1.91062939, 109.471, 4.39, 12.0, 0.4000, 1.d),
            new DreidingAtomType(Ge3, "Ge3", 3, 32, 1.210, -0.333329702763402, 1.91062939, 109.471, 4.27, 12.0, 0.4000, 1.d),
            new DreidingAtomType(As3, "As3", 3, 33, 1.210, -0.0366437087065559, 1.60744824, 92.1, 4.15, 12.0, 0.4100, 1.d),
            new DreidingAtomType(Se3, "Se3", 3, 34, 1.210, -0.0104717841162455, 1.5812683, 90.6, 4.03, 12.0, 0.4300, 1.d),
            new DreidingAtomType(Br_, "Br_", 1, 35, 1.167, -1, 3.14159265, 180, 3.95, 12.0, 0.3700, 1.d),
            new DreidingAtomType(In3, "In3", 3, 49, 1.390, -0.333329702763402, 1.91062939, 109.471, 4.59, 12.0, 0.5500, 1.d),
            new DreidingAtomType(Sn3, "Sn3", 3, 50, 1.373, -0.333329702763402, 1.91062939, 109.471, 4.47, 12.0, 0.5500, 1.d),
            new DreidingAtomType(Sb3, "Sb3", 3, 51, 1.432, -0.0279216387235686, 1.59872159, 91.6, 4.35, 12.0, 0.5500, 1.d),
            new DreidingAtomType(Te3, "Te3", 3, 52, 1.280, -0.00523596383141964, 1.57603231, 90.3, 4.23, 12.0, 0.5700, 1.d),
            new DreidingAtomType(I_, "I_", 1, 53, 1.360, -1, 3.14159265, 180, 4.15, 12.0, 0.5100, 1.d),
            new DreidingAtomType(Na_, "Na_", 1, 11, 1.860, 0., 1.57079633, 90, 3.144, 12.0, 0.5000, 1.d),
            new DreidingAtomType(Ca_, "Ca_", 1, 20, 1.940, 0., 1.57079633, 90, 3.472, 12.0, 0.0500, 1.d),
            new DreidingAtomType(Fe_, "Fe_", 1, 26, 1.285, 0., 1.57079633, 90, 4.54, 12.0, 0.0550, 1.d),
            new DreidingAtomType(Zn_, "Zn_", 1, 30, 1.33, -0.333329702763402, 1.91062939, 109.471, 4.54, 12.0, 0.0550, 1.d),
        // template specific type
            new DreidingAtomType(C_R1, "C_R1", 4, 6, 0.7, -0.5, 2.0943951, 120, 4.2300, 14.0340, 0.1356, 1.d),
        // load ff specific types
            new DreidingAtomType(C_34, "C_34", 3, 6, 0.77, -0.333329702763402, 1.91062939, 109.471, 4.2370, 12.000, 0.3016, 1.d),
            new DreidingAtomType(C_33, "C_33", 3, 6, 0.77, -0.333329702763402, 1.91062939, 109.471, 4.1524, 12.000, 0.2500, 1.d),
            new DreidingAtomType(C_32, "C_32", 3, 6, 0.77, -0.333329702763402, 1.91062939, 109.471, 4.0677, 12.000, 0.1984, 1.d),
            new DreidingAtomType(C_31, "C_31", 3, 6, 0.77, -0.333329702763402, 1.91062939, 109.471, 3.9830, 12.000, 0.1984, 1.d),
            new DreidingAtomType(Li_, "Li_", 1, 3, 1.1, -1, 3.14159265, 180, 3.195, 12.0, 0.0152, 1.d),
        
        // corrected angle implementation specific types
            new DreidingAtomType(S_non, "S_non", 3, 16, 1.04, -1., 3.14159265, 180, 4.03, 12., 0.344, defaultAngleScale),
            new DreidingAtomType(Al_non, "Al_non", 3, 13, 1.047, -1., 3.14159265, 180, 4.39, 12., 0.31, defaultAngleScale),
            new DreidingAtomType(Si_non, "Si_non", 3, 14, 0.937, -1., 3.14159265, 180, 4.27, 12., 0.31, defaultAngleScale),
            new DreidingAtomType(Ga_non, "Ga_non", 3, 31, 1.21, -1., 3.14159265, 180, 4.39, 12., 0.4, defaultAngleScale),
            new DreidingAtomType(Ge_non, "Ge_non", 3, 32, 1.21, -1., 3.14159265, 180, 4.27, 12., 0.4, defaultAngleScale),
            new DreidingAtomType(As_non, "As_non", 3, 33, 1.21, -1., 3.14159265, 180, 4.15, 12., 0.41, defaultAngleScale),
            new DreidingAtomType(Se_non, "Se_non", 3, 34, 1.21, -1., 3.14159265, 180, 4.03, 12., 0.43, defaultAngleScale),
            new DreidingAtomType(In_non, "In_non", 3, 49, 1.39, -1., 3.14159265, 180, 4.59, 12., 0.55, defaultAngleScale),
            new DreidingAtomType(Sn_non, "Sn_non", 3, 50, 1.373, -1., 3.14159265, 180, 4.47, 12., 0.55, defaultAngleScale),
            new DreidingAtomType(Sb_non, "Sb_non", 3, 51, 1.432, -1., 3.14159265, 180, 4.35, 12., 0.55, defaultAngleScale),
            new DreidingAtomType(Te_non, "Te_non", 3, 52, 1.28, -1., 3.14159265, 180, 4.23, 12., 0.57, defaultAngleScale),
            new DreidingAtomType(Fe_non, "Fe_non", 3, 26, 1.285, -1., 3.14159265, 180, 4.54, 12., 0.055, defaultAngleScale),
            new DreidingAtomType(Zn_non, "Zn_non", 3, 30, 1.33, -1., 3.14159265, 180, 4.54, 12., 0.055, defaultAngleScale),
            new DreidingAtomType(P_non, "P_non", 3, 15, 0.89, -1., 3.14159265, 180, 4.15, 12., 0.32, defaultAngleScale),
            new DreidingAtomType(C_2CP, "C_2CP", 2, 6, 0.67, -1, 3.14159265, 180, 3.8983, 14.034, 0.0951, 1.),
            new DreidingAtomType(LP, "LP", 1, 0, 1.25, -1, 3.14159265, 180, 3.195, 12.382, 0.0152, 1.),
            new DreidingAtomType(O_ester, "O_ester", 4, 8, 0.66, -0.5, 2.0943951, 120, 3.4046, 13.483, 0.0957, 1.d)
        };

    /**
     * Equilibrium bond length for Dreiding is calculated by the sum of covalent radii.
     *
     * @param  a1  the first atom type
     * @param  a2  the second atom type
     *
     * @return  the equilibrium bond length
     */
    public static double eqBond(DreidingAtomType a1, DreidingAtomType a2) {
        // Example: C_3-C_3 gives 0.77 + 0.77 - 0.01 = 1.53, and C_3-H_ gives 0.77 + 0.33 - 0.01 =
        // 1.09.
        return a1.getBondRadius() + a2.getBondRadius() - bond_delta;
    }

    /**
     * Number of real neighbours an atoms has
     * @param i
     * @return number of neighbours excluding lone pair pseudo atoms if any
     *
     */
    private int neighbourCountWithoutLonePairs(int i){
        // Lone pairs appear as atoms with atomic number 130, which DreidingAtom types as LP. They
        // are skipped so chemistry tests see only real neighbours, while ctab[i].length still
        // counts them.
        int count=0;
        for(int j = 0; j < ctab[i].length;j++)
            if(mol.getAtom(ctab[i][j]).getAtno() !=130) count++;
        return count;
    }

    /**
     * Covers atomic numbers 21-30, 39-48, 57-80 (lanthanoids through the third row) and 89-112.
     * For example, Zn (30) is true and Ga (31) is false. DreidingAtomType stores the result per
     * row.
     */
    private static boolean isTransitionMetal(int i){
        boolean result = false;
        if(
           (i >=21) && (i <=30) // first row
           ) result = true;
         else if(
                (i >=39) && (i <=48) // 2nd row
               ) result = true;
          else if(
                (i >=71) && (i <=80) // 3rd row
               ) result = true;
         else if(
                (i >=103) && (i <=112) // 4th row
               ) result = true;
        else if(
               (i >=57) && (i <=70) // LANTHANOIDS
              ) result = true;
       else if(
                (i >=89) && (i <=102) // ACTINOIDS
               ) result = true;

           return result;
    }

    /**
     * Matches atomic numbers 8, 16, 34, 52 and 84 (O, S, Se, Te, Po). The torsion rules use this
     * flag to pick the oxygen-column cases.
     */
    private static boolean isOxigenColumn(int i){
        boolean result = false;

        if((i == 8) || (i == 16) || (i == 34)
          || (i == 52) || (i == 84)) result = true;

        return result;
    }

    private static DreidingAtomType getDreidingAtomType(int id){
        // Rows of types are stored so that types[id].id == id for every id from H_ (0) to O_ester
        // (59). This check throws if that ordering breaks, so a new row has to be appended with
        // the next free id. DEFAULT (60) has no row.
        if(types[id].id == id) return types[id];
        else throw new UnsupportedOperationException("Dreiding atom type mismatch");
    }
    
  public int getDreidingAtomTypeID(int i){
    // Assumes atoms[i] was built by createFFAtom, so the cast to DreidingAtom holds.
    return ((DreidingAtom)atoms[i]).getType().getId();
  }
  
   public static String getDreidingAtomTypeLabel(int id){
       // DEFAULT is answered first because it has no row. Any other id must lie in 0..59, since
       // types[id] is read directly.
       if(id == DEFAULT) return "DEFAULT";
      return  types[id].getLabel();
  }       
    
    /**
     * The observer may be null; every shown use of diagnosticObserver checks for null before
     * calling it.
     */
    public Dreiding(MMDiagnosticObserver dObs) {
        super(dObs);
    }

    public Dreiding() {
        super(null);
    }
    
    
    public FFVector getVdw() {
        return vdw;
    }

    /**
     * Read only by createFFLongRange, so it affects vdW terms created afterwards.
     */
    public void setVdwType(int vdwType) {
        this.vdwType = vdwType;
    }
    
    public boolean isUseCorrectedInversionForm() {
        return useCorrectedInversionForm;
    }

    public int getAngleTreatment() {
        return angleTreatment;
    }

    /**
     * Checked only when createFFAngle runs, where a rejected value raises FFComponentException.
     */
    public void setAngleTreatment(int angleTreatment) {
        this.angleTreatment = angleTreatment;
    }

    public double getAngleScaleUpperInterval() {
        return angleScaleUpperInterval;
    }

    /**
     * Radians. DreidingCorrectedAngle reads both bounds on every energy evaluation, so a change
     * applies at once to existing angle terms. The default upper bound of 150 degrees leaves a 30
     * degree band below PI for the cubic correction.
     */
    public void setAngleScaleUpperInterval(double angleScaleUpperInterval) {
        this.angleScaleUpperInterval = angleScaleUpperInterval;
    }

    public double getAngleScaleLowerInterval() {
        return angleScaleLowerInterval;
    }

    public void setAngleScaleLowerInterval(double angleScaleLowerInterval) {
        this.angleScaleLowerInterval = angleScaleLowerInterval;
    }

    public void setUseCorrectedInversionForm(boolean useCorrectedInversionForm) {
        this.useCorrectedInversionForm = useCorrectedInversionForm;
    }
    
    
    
    /**
     * True for an atom with three real neighbours whose first double-bond partner shares a
     * neighbour with it, so the double bond lies in a three-membered ring. Example: in
     * cyclopropene with C1=C2 and both bonded to C3, C1 finds partner C2 and the common neighbour
     * C3.
     */
    protected boolean isInCycloPropeneLikeRing(int pos){
        // look for sp2 carbon in ring
        boolean found = false;
         if(neighbourCountWithoutLonePairs(pos) == 3){
             // find third neighbour - signalized by double bond
             int third = -1;
              // Stops at the first double bond. The partner index comes from mol.indexOf on the
              // bond's atoms, so it is a molecule atom index like pos.
              for(int j = 0; j < bondsOfAtom[pos].length && third==-1;j++){
                 MolBond b = mol.getBond(bondsOfAtom[pos][j]);
                 if(b.getType() == 2){
                  third = mol.indexOf(b.getAtom1());
                  if(third == pos) third = mol.indexOf(b.getAtom2());
                 }
             }
          // Without a double bond there is no partner, so the ring test cannot apply.
          if(third == -1) return false;
             // look for common neighbours
          for(int j = 0; j < ctab[pos].length && !found;j++)
            for(int k = 0; k < ctab[third].length && !found;k++){
                if(ctab[pos][j] == ctab[third][k]) found = true;
            }
         }

         return found;
    }

    /**
     * Any carbon with three real neighbours whose first double bond goes to oxygen counts. Ketone
     * and aldehyde carbons therefore qualify as well as acid and ester carbons.
     */
    protected boolean isCarboxilCarbon(int pos){
        if(mol.getAtom(pos).getAtno() != 6) return false;
        
         if(neighbourCountWithoutLonePairs(pos) == 3){
            // find third neighbour - signalized by double bond
            int third = -1;
            for(int j = 0; j < bondsOfAtom[pos].length && third==-1;j++){
                MolBond b = mol.getBond(bondsOfAtom[pos][j]);
                if(b.getType() == 2){
                 third = mol.indexOf(b.getAtom1());
                 if(third == pos) third = mol.indexOf(b.getAtom2());
                    if(mol.getAtom(third).getAtno() == 8) return true;
                }
            }
         }

         return false;
    }
    
    /**
     * Relies on ctab[pos][j] and bondsOfAtom[pos][j] describing the same neighbour for the same j.
     * The oxygen must have exactly one real neighbour, a carbon joined to it by a double bond.
     */
    public boolean isCarboxilOxigen(int pos){
        if(mol.getAtom(pos).getAtno() != 8) return false;
        
        if(neighbourCountWithoutLonePairs(pos) == 1){
            for(int j=0; j<ctab[pos].length;j++)  
                if((mol.getAtom( ctab[pos][j]).getAtno() == 6) &&  (mol.getBond(bondsOfAtom[pos][j]).getType()==2)) return true;
        }
        
        return false;
    }    
    
    private DreidingAtomType getDreidingType(int i){
        return ((DreidingAtom) atoms[i]).getType();
    }
    
    /**
     * The length test counts lone-pair entries too, so a nitrogen with three real neighbours plus
     * one lone pair is rejected. Example: the nitrogen of N-methylacetamide has H, CH3 and the
     * carbonyl carbon, so it qualifies.
     */
    public boolean isAmideNitrogen(int pos){
        if(mol.getAtom(pos).getAtno() != 7) return false;
        if(ctab[pos].length < 4){
            for(int j=0; j< ctab[pos].length;j++){
                if(isCarboxilCarbon(ctab[pos][j])) return true;
            }
        } 
        return false;
    }
    
    /**
     * Checks both orientations because the bond's atom order is arbitrary.
     */
    public boolean isAmideBond(int bs){
            int at1= mol.indexOf(mol.getBond(bs).getAtom1());
            int at2= mol.indexOf(mol.getBond(bs).getAtom2());
        return (isAmideNitrogen(at1) && isCarboxilCarbon(at2)) || (isAmideNitrogen(at2) && isCarboxilCarbon(at1));
    }

/**
 * Returns how many more lone pairs may be attached: the count expected for the type, minus the
 * ctab entries that are not real neighbours, floored at 0. Example: an N_3 with three real
 * neighbours expects 1, but with one lone pair already in ctab, ctlen - natoms is 1 and the result
 * is 0. O_3 and O_2 expect 2, O_R expects 1, and O_ester and all other types expect 0.
 */
public int addableLonePairCountOnOxNi(int atomid){
       // The atomic number is taken from the assigned type row, not the molecule. For DEFAULT
       // atoms that row carries the molecule's value.
       int atno = ((DreidingAtom)atoms[atomid]).getType().getAtomicNumber();
     int count = 0;
    // oxigen and nitrogen column only
    if(atno == 7 || atno == 8){
      int dt = getDreidingAtomTypeID(atomid);
      int natoms =  neighbourCountWithoutLonePairs(atomid);
      int ctlen = ctab[atomid].length;

      count = 0;

      if(( dt == N_3 && natoms == 3)  ||
        (( dt == N_R || dt == N_2) && natoms == 2) ||
        (dt == N_1 && natoms == 1)) count = 1;
      else
       if((dt == O_3 && natoms == 2)) count = 2;
      else if((dt == O_3 && natoms == 2)
             || (dt == O_2 && natoms == 1)) count = 2;
       else
        if((dt == O_R && natoms == 2)) count = 1;
      
      // cut off to 0 if more neighbours exists than required lone pairs
      count = Math.max(0, count-(ctlen-natoms));
     }

 return count;
}   

    @Override
    protected FFAtom createFFAtom(int atomIndex) {
        // Typing happens inside the DreidingAtom constructor, which reads mol and ctab, so both
        // must be set before atoms are created.
        return new DreidingAtom(atomIndex);
    }
    
    /**
     * Fills prefix from v and the neighbour counts. Until this runs, prefix is 0 and the torsion
     * contributes no energy.
     */
    @Override
    protected void calcFactorForDihedral(FFDihedral d) {
        ((DreidingDihedral) d).calcFactors();
    }

    @Override
    protected FFBond createFFBond(FFAtom a1, FFAtom a2, int bs, int type) {
        // The type argument is the bond order, which DreidingBond uses to scale its force
        // constant.
        return new DreidingBond((DreidingAtom) a1, (DreidingAtom) a2, bs, type);
    }

    /*
     * A vdW term between atoms sharing neighbours is kept only if every shared
     * neighbour uses vdW in its angle term, or for lone pairs.
     * Atoms without shared neighbours are always accepted.
     */
    @Override
    protected boolean isAcceptableVdw(int index1, int index2) {
        // simple test first
        if(!super.isAcceptableVdw(index1, index2)) return false;
         // Counts neighbours shared by both atoms; one shared neighbour makes the pair a 1-3 pair
         // across an angle. Example: two hydrogens on one C_3 share a neighbour whose type has
         // useVdwInAngleTerm false, so they are rejected unless the lone-pair test below passes.
         // Two ligands on a Si3 centre (atomic number 14) pass this test.
         int shared = 0;
         int sharedHastVdWCount = 0;
         int[] ctab1 = ctab[index1];
         int[] ctab2 = ctab[index2];
         for (int i = 0; i < ctab1.length; i++) {
            for (int j = 0; j < ctab2.length; j++) {
                if(ctab1[i] == ctab2[j]){
                    shared++;
                    if(((DreidingAtom)atoms[ctab1[i]]).getType().isUseVdwInAngleTerm()) sharedHastVdWCount++;
                }
            }
        }

        // Entered when no shared neighbour, or not every shared neighbour, uses vdW in its angle
        // term. Pairs with no shared neighbour still fall through to true.
        if((sharedHastVdWCount <1) || (sharedHastVdWCount != shared)) {
            if(shared > 0 
              && (atoms[index1].getID() == LP || atoms[index1].getID() == LP)){
              return true;
            } 
            if(shared > 0) return false;
        }

        return true;
    }

    @Override
    protected FFVector createFFLongRange() {

        if (vdwType == VDW_LENNARD){
        return new DreidingVdWLenard();
        }else if (vdwType == VDW_EXP){
         return new DreidingVdWExp();
        } else if (vdwType == VDW_LENNARD_CAPPED){
           return new DreidingVdWLenardCapped();
        } else
         throw new UnsupportedOperationException("No valid van der Waals option was selected.");

    }

    /**
     * Rejects a torsion when either angle's central atom has a linear type, or when any of the six
     * atoms is a transition metal. Linear here means cosAngle exactly -1, which covers H_, C_1,
     * the halogens, LP, every _non row and DEFAULT.
     */
    private boolean acceptDihedralBetween(FFAngle a1, FFAngle a2) {
        if(((DreidingAtom) a1.getA2()).getType().cosAngle == -1) return false;
        if(((DreidingAtom) a2.getA2()).getType().cosAngle == -1) return false;

         if(((DreidingAtom) a1.getA1()).getType().isTransitionMetal()) return false;
         if(((DreidingAtom) a1.getA2()).getType().isTransitionMetal()) return false;
         if(((DreidingAtom) a1.getA3()).getType().isTransitionMetal()) return false;

         if(((DreidingAtom) a2.getA1()).getType().isTransitionMetal()) return false;
         if(((DreidingAtom) a2.getA2()).getType().isTransitionMetal()) return false;
         if(((DreidingAtom) a2.getA3()).getType().isTransitionMetal()) return false; 

        return true;
    }

    @Override
        protected FFAngle createFFAngle(FFBond b1, FFBond b2) throws FFComponentException{
         // 0 has no form bit, 3, 5 and 6 set exactly two form bits, and 8 sets only the
         // linear-forcing bit. 7 is not rejected and ends up as the cosine form.
         if(
             (angleTreatment == 0)
              || ( angleTreatment == 3 )
              || ( angleTreatment == 5 )
              || ( angleTreatment == 6 )
              || ( angleTreatment == 8 )
            )
              throw new FFComponentException("Angle energy treatment was badly defined by user.");

            DreidingAngle a = null;

             // The cosine bit is tested first, then quadratic, then modified quadratic; this order
             // decides the form when several bits are set.
             if((angleTreatment & ANGLECOS) == ANGLECOS) {
                   a = new DreidingAngleCos((DreidingBond)b1,(DreidingBond)b2 );
              } else if((angleTreatment & ANGLEQUADRATIC) == ANGLEQUADRATIC) {
                  a = new DreidingAngle((DreidingBond)b1, (DreidingBond)b2);
              }
              else if((angleTreatment & ANGLEMODQUADRATIC) == ANGLEMODQUADRATIC) {
                  a = new DreidingCorrectedAngle((DreidingBond)b1,(DreidingBond)b2);
              }
             else
             throw new FFComponentException("Angle energy treatment was badly defined by user.");
        
        
        // linear centres may be forced to use the cosine form
            if((((DreidingAtom)a.getA2()).getType().getAngleDeg() == 180) && ((angleTreatment & ANGLEFORCEDCOSONLINEAR) == ANGLEFORCEDCOSONLINEAR)){
                // For centres whose table angle is exactly 180 degrees, the angle built above is
                // replaced when bit 8 is set. For example, with 12 a C_1 centre gets the cosine
                // form while a C_3 centre keeps the modified quadratic.
                a = new DreidingAngleCos((DreidingBond)b1,(DreidingBond)b2 );
            }
            
            return a;
    }

    @Override
    protected FFDihedral createFFDihedral(FFAngle a1, FFAngle a2) throws FFComponentException {
        // Returns null when the angle pair is rejected or when both ends are the same atom.
        // Otherwise the torsion carries the v, n and psi0 chosen by the first matching branch
        // below, or v still 0 when no branch matches.
        DreidingDihedral sc = null;
        if (!acceptDihedralBetween(a1, a2)) {
            return sc; 
        }
        sc = new DreidingDihedral((DreidingAngle) a1, (DreidingAngle) a2);
       
       // Equal end atoms mean the two angles close a three-membered ring, which gets no torsion.
       if (sc.getA1().getID() == sc.getA4().getID()){
            return null;
        } 

        DreidingAtom a1Atom = (DreidingAtom) sc.a1;
        DreidingAtom a2Atom = (DreidingAtom) sc.a2;
        DreidingAtom a3Atom = (DreidingAtom) sc.a3;
        DreidingAtom a4Atom = (DreidingAtom) sc.a4;


        DreidingAtomType a1Type = a1Atom.getType();
        DreidingAtomType a2Type = a2Atom.getType();
        DreidingAtomType a3Type = a3Atom.getType();
        DreidingAtomType a4Type = a4Atom.getType();

        // Bond type of the central bond. The tests below read 1 as single, 2 as double and 4 as
        // the resonant type, which DreidingBond scales by 1.5.
        int centralBondType = sc.b2.getType();

        // Computed once and used by both the hydrazine-like test and the resonant branch.
        boolean amide_a2 = isAmideNitrogen(a2Atom.getID());
        boolean amide_a3 = isAmideNitrogen(a3Atom.getID());

         int a2no = mol.getAtom(a2Atom.getID()).getAtno();
         int a3no = mol.getAtom(a3Atom.getID()).getAtno();
      
                // hydrazine
                if((amide_a2 && ((a3no ==7) || (a3no ==8))) ||  //N  or O_2 - amide - N  or O_2
                    ((amide_a3 && ((a2no ==7) || (a2no ==8))))){
                        if(diagnosticObserver != null) diagnosticObserver.isTuneEnabled(5, a2Atom.getID(), a3Atom.getID());
                    sc.v = torsHV;
                    sc.n = torsHN;
                    sc.psi0 = torsHPsi_rad;
                    sc.label = "hydrazine";

                             //end hydrogen special dependency for hydrazine
                     int a1no = mol.getAtom(a1Atom.getID()).getAtno();
                       int a4no =   mol.getAtom(a4Atom.getID()).getAtno();
                      // Example: for H-N(amide)-N-X with the hydrogen on the amide side the scale
                      // is not applied, while a hydrogen on the non-amide centre's side applies
                      // it. At the default scale of 1, both give V = 9.
                      if(((a4no == 1) && (!amide_a3)) || (a1no == 1) && (!amide_a2)){
                                DreidingBond sb2 = (DreidingBond)sc.b2;
                                sc.v *= torsH_hydrogenScale;
                    }
            // The hydrazine-like test comes before every hybridization rule, so an amide nitrogen
            // bonded to N or O never reaches the resonant branch.
            return sc;
        } else if ((a2Type.getHybridization() == 3) && (a3Type.getHybridization() == 3)) {
            // paragraph h
        if (a2Type.isOxigenColumn() && a3Type.isOxigenColumn()) {
                // Both centres are sp3 and in the oxygen column, as in an O_3-O_3 peroxide or an
                // S_3-S_3 disulfide bond.
                sc.v = tors3O3OV;
                sc.n = tors3O3ON;
                sc.psi0 = tors3O3OPsi_rad;
                sc.label = "paragraph h";
            } else {
                sc.v = tors33V;
                sc.n = tors33N;
                sc.psi0 = tors33Psi_rad;
                sc.label = "paragraph a";
            }
            // Every sp3-sp3 pair returns here. For example, ethane C_3-C_3 gets V 2, n 3 and phase
            // PI.
            return sc;
        } else if ((a2Type.isSp2() && (a3Type.getHybridization() == 3))
                || (a2Type.getHybridization() == 3 && a3Type.isSp2())) {
            // The enclosing test uses isSp2, which also accepts hybridization 4, so C_R, N_R, O_R
            // and O_ester centres reach here with an sp3 partner. Paragraph b applies when the
            // outer atom next to the sp2 centre is itself sp2. In propene, H-C3-C2=C takes
            // paragraph b while H-C3-C2-H takes paragraph j.
            if (a1Type.isSp2() && a2Type.isSp2() || a4Type.isSp2() && a3Type.isSp2()) {
            sc.v = tors23V;
                sc.n = tors23N;
                sc.psi0 = tors23Psi_rad;
                sc.label = "paragraph b";
                // sp3 oxigen column atom joined to a non oxigen column sp2 atom
                if(((a2Type.isOxigenColumn() && (a2Type.getHybridization() == 3) && !a3Type.isOxigenColumn())) ||
                  ((a3Type.isOxigenColumn() && (a3Type.getHybridization() == 3) && !a2Type.isOxigenColumn()))){
                      
                     // Overrides paragraph b only. For example, a phenol-type O_3 on a C_R ring
                     // carbon gets V 2, n 2, phase PI for the torsions that run into the ring.
                     sc.v = tors3O2V;
                     sc.n = tors3O2N;
                     sc.psi0 = tors3O2Psi_rad;
                     sc.label = "paragraph i";   
                }
        } else {
                // Paragraph j is three-fold like the sp3-sp3 term, but with V 1.
                sc.v = tors332V;
                sc.n = tors332N;
                sc.psi0 = tors332Psi_rad;
                sc.label = "paragraph j";
            }
            return sc;
        } else if ((a2Type.getHybridization() == 2) && (a3Type.getHybridization() == 2)) {
            //Double bond
            if (centralBondType == 2) {
            // Both centres have hybridization 2 and the central bond is double, as in H-C=C-H of
            // ethene typed C_2.
            sc.v = tors22V;
                sc.n = tors22N;
                sc.psi0 = tors22Psi_rad;
                sc.label = "paragraph c";
            return sc;
         }
         //Single bond
         else if (centralBondType == 1) {
                // Single bond between two hybridization-2 centres. Other bond types here fall
                // through to the final return with v 0.
                sc.v = tors22sinV;
                sc.n = tors22sinN;
                sc.psi0 = tors22sinPsi_rad ;
                sc.label = "paragraph e";
                return sc;
        }
        } else if ((a2Type.getHybridization() == 4) && (a3Type.getHybridization() == 4)) {
            // An amide bond between two hybridization-4 centres is treated like a type 4 bond even
            // when its stored type is 1.
            boolean amideBond = amide_a2 && isCarboxilCarbon(a3Atom.getID()) || amide_a3 && isCarboxilCarbon(a2Atom.getID());
            if (centralBondType == 4 || amideBond) {
                // The plain torsion built above is replaced by AmideDihedral for H-N-C=O torsions
                // whose hydrogen is on the amide nitrogen and whose oxygen is typed O_2. Other
                // torsions around the bond keep the plain form, and all of them get V 25.
                if (amide_a2 && a1Type.getAtomicNumber() == 1 && (!amide_a3) && a4Type.getId() == O_2) sc = new AmideDihedral((DreidingAngle) a1, (DreidingAngle) a2);
                else if (amide_a3 && a4Type.getAtomicNumber() == 1 && (!amide_a2) && a1Type.getId() == O_2) sc = new AmideDihedral((DreidingAngle) a2, (DreidingAngle) a1);
                sc.v = tors22resV;
                sc.n = tors22resN;
                sc.psi0 = tors22resPsi_rad;
                sc.label = "paragraph d";
              return sc;
            } else if (centralBondType == 1) { 
                // Ester linkage seen from the alkoxy side: a2 is O_ester, a3 is the carbonyl
                // carbon, and a4 is not the carbonyl oxygen, so a4 is that carbon's other
                // substituent. A hydrogen there, as in a formate, selects EsterHDihedral. V is 5 *
                // 2 = 10.
                if (a2Type.getLabel().equals("O_ester") && isCarboxilCarbon(a3Atom.getID())
                        && (!isCarboxilOxigen(a4Atom.getID()))) {
                    if (a4Type.getLabel().equals("H_")) sc = new EsterHDihedral((DreidingAngle) a1, (DreidingAngle) a2);
                    else sc = new EsterCDihedral((DreidingAngle) a1, (DreidingAngle) a2);
                    sc.v = tors22sinV;
                    sc.v *= 2.;
                    sc.n = tors22sinN;
                    sc.psi0 = tors22sinPsi_rad;
                    sc.label = "ester";
                } else if (a3Type.getLabel().equals("O_ester") && isCarboxilCarbon(a2Atom.getID())
                        && (!isCarboxilOxigen(a1Atom.getID()))) {
                    // Mirror case with the carbonyl carbon as a2, so the hydrogen test is made on
                    // a1.
                    if (a1Type.getLabel().equals("H_")) sc = new EsterHDihedral((DreidingAngle) a1, (DreidingAngle) a2);
                    else sc = new EsterCDihedral((DreidingAngle) a1, (DreidingAngle) a2);
                    sc.v = tors22sinV;
                    sc.v *= 2.;
                    sc.n = tors22sinN;
                    sc.psi0 = tors22sinPsi_rad;
                    sc.label = "ester";
                } else {
                    // Any other single bond between hybridization-4 centres, including ester
                    // torsions that end on the carbonyl oxygen, gets the two-fold term with V 10.
                    sc.v = tors22sinArV;
                    sc.n = tors22sinArN;
                    sc.psi0 = tors22sinArPsi_rad;
                    sc.label = "paragraph f";
                }
                // Hybridization-4 pairs whose central bond is neither type 4, amide nor single
                // leave this branch without returning and end at the final return with v 0.
                return sc;
                }
        
         } else if (a2Type.isSp2() && a3Type.isSp2() && (centralBondType == 1)) {
            // Reached only when one centre has hybridization 2 and the other 4, since equal pairs
            // were handled above, and the bond is single. V is 10.
            sc.v = tors22sinV;
            sc.v *= 2.;
                sc.n = tors22sinN;
                sc.psi0 = tors22sinPsi_rad;
                sc.label = "paragraph e";
            return sc;
        }


        // Pairs that match no branch, such as H__b, Na_ or Ca_ centres that passed
        // acceptDihedralBetween, return a torsion with v 0, so prefix and energy stay 0.
        return sc;

    }

    @Override
    protected FFInversion createFFInversion(FFAngle a1, FFAngle a2, FFAngle a3) throws FFComponentException {
      // All three angles share the central atom, which is read from a1.
      DreidingAngle dra1 = (DreidingAngle) a1;
      DreidingAngle dra2 = (DreidingAngle) a2;
      DreidingAngle dra3 = (DreidingAngle) a3;
     int nonPlanar = 0;
      
     // S_3 counts as planar only when the four bond slots of the first two angles all hold double
     // bonds; any other bond order marks it non-planar.
     DreidingAtomType central = ((DreidingAtom) a1.getA2()).getType();
    // sulphur is planar only if all the bonds are double bonds
     if(central.getLabel().equals("S_3")){
       int b1t = mol.getBond(dra1.getB1().getBondSeqInMol()).getType();
       int b2t = mol.getBond(dra1.getB2().getBondSeqInMol()).getType();
       int b3t = mol.getBond(dra2.getB1().getBondSeqInMol()).getType();
       int b4t = mol.getBond(dra2.getB2().getBondSeqInMol()).getType();
        if(!(( b1t == 2) && 
           (b2t == 2) && 
           (b3t == 2) && 
           (b4t == 2))) nonPlanar =1;     
     }
        
        // Every centre gets the planar form except C_31, a non-planar S_3, N_3 and P_3. C_31 and a
        // non-planar S_3 get the non-planar form, while N_3 and P_3 get no inversion term (null).
        if((!central.getLabel().equals("C_31")) && nonPlanar == 0) {
            DreidingAtomType intype = ((DreidingAtom) a1.getA2()).getType();
            if ((intype.getId() != N_3) && (intype.getId() != P_3)){
                if(useCorrectedInversionForm) return new DreidingPlanarMappedInversion(dra1, dra2, dra3);
                return new DreidingPlanarInversion(dra1, dra2, dra3);
            }
            return null;
        }
        
        // The mapped form stretches angles near the ends of the asin range; see
        // DreidingNonPlanarMappedInversion.
        if(useCorrectedInversionForm) return new DreidingNonPlanarMappedInversion(dra1, dra2, dra3);
        return new DreidingNonPlanarInversion(dra1, dra2, dra3);
    }

    @Override
    public boolean init(Molecule m) {
        // Always reports success. A failure while adding cumulene torsions is only logged by the
        // two-argument init.
        init(m, null);
        return true;
    }
    
    @Override
    public void init(Molecule m, int[] atoms2Omit) {
            
        // The base init runs first so that the typed atoms, ctab and mol exist before the cumulene
        // scan reads them.
        super.init(m,atoms2Omit);            
        try {
            checkForCumulenes();
        } catch (FFComponentException ex) {
            // Logged at SEVERE and swallowed. Torsions added to ffComp before the failure stay
            // there.
            Logger.getLogger(Dreiding.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }
    
     /**
      * Handles cumulenes.
      * Adds dihedrals between the end neighbours of C_2 atoms
      * that are connected through a chain of C_1 atoms.
      */
     private void checkForCumulenes() throws FFComponentException{

       // The first pass sizes the array and the second fills it. A C_2 atom is listed once per C_1
       // neighbour, so it can appear more than once.
       int pairCount = 0;
       // for each C_2 atom
       for (int i=0; i< atoms.length; i++){
           if(((DreidingAtom)atoms[i]).type.id == C_2){
             //loop on its neighbours
              for (int k=0; k<ctab[i].length;k++){
                  if(((DreidingAtom) atoms[ctab[i][k]]).type.id == C_1)
                      pairCount += 1;
              }
           }
       }

     // At least two entries are needed to form a pair of chain ends.
     if(pairCount > 1){
       int[] atoms2addDihedrals = new int[pairCount];
       int index = 0;

        for (int i=0; i< atoms.length; i++){
           if(((DreidingAtom)atoms[i]).type.id == C_2){
             //loop on its neighbours
              for (int k=0; k<ctab[i].length;k++){
                  if(((DreidingAtom)atoms[ctab[i][k]]).type.id == C_1)
                      atoms2addDihedrals[index++] = i;
              }
           }
       }

     // The shortest-path table is computed once and kept in sp and path for later calls.
     if(sp == null){
        sp = new ShortestPath();
        sp.calculate(mol);
        path = new int[atoms.length];
       }
       int k = 0;
       // Every pair of listed C_2 atoms is tested. The code reads the atoms from one end to the
       // other in path[0..pathLength-1].
       for (int i=0; i< atoms2addDihedrals.length-1; i++){
           for (int j=i+1; j< atoms2addDihedrals.length; j++){
            // ends must be C_2, inner atoms C_1
            int pathLength = sp.getPath(atoms2addDihedrals[i], atoms2addDihedrals[j],path);
            boolean bcumulene = false;
           // A cumulated chain needs at least three atoms, with C_2 at both ends and only C_1
           // atoms between them. Example: allene H2C=C=CH2, with its middle carbon typed C_1,
           // gives path length 3.
           if(pathLength > 2){
               bcumulene = true;
               for(int w=0; w < pathLength && bcumulene;w++){
                   DreidingAtom at = (DreidingAtom) atoms[path[w]];
                   if(((w==0) || (w == pathLength-1)) && at.type.id != C_2) bcumulene=false;
                   if((w>0) && (w < pathLength-1) && at.type.id != C_1) bcumulene=false;
               }
            }
           if(bcumulene){
             DreidingAtom b=(DreidingAtom)atoms[atoms2addDihedrals[i]];
             DreidingAtom c=(DreidingAtom)atoms[atoms2addDihedrals[j]];
                // loop on neighbours to add dihedrals
                int ntsize = 0;
                int nextSize = ffComp.size();
                // Each non-C_1 neighbour of one end is paired with each non-C_1 neighbour of the
                // other. Allene therefore gets 2 x 2 = 4 H-C...C-H torsions spanning the whole
                // chain.
                for(int l=0;l < ctab[atoms2addDihedrals[i]].length;l++){
                    DreidingAtom a = (DreidingAtom)atoms[ctab[atoms2addDihedrals[i]][l]];
                    if(a.type.id != C_1){
                      for(int m=0;m < ctab[atoms2addDihedrals[j]].length;m++){

                        DreidingAtom d = (DreidingAtom)atoms[ctab[atoms2addDihedrals[j]][m]];

                        if(d.type.id != C_1){
                             ntsize++;
                             // Built directly on the four atoms with bs -1, because the chain ends
                             // b and c are not bonded to each other, so no real bond or angle
                             // objects link them.
                             DreidingDihedral sc = new DreidingDihedralOnAtoms(a,b,c,d,-1);

                                 // create v n psi0
                             sc.v = tors22V;
                             // Uses the double-bond V 45 and n 2. For an odd atom count, as in
                             // allene, psi0 is PI/2, putting the minima at plus and minus 90
                             // degrees.
                             sc.n = tors22N;
                  
                              if(pathLength % 2 == 0) sc.psi = 0;
                               else sc.psi0 = Math.PI / 2;
                              sc.label = "cumulene";
                              // prefix comes from the end atoms' neighbour counts. For allene each
                              // end has three, so count = 2 * 2 = 4 and prefix = 0.5 * 45 / 4 =
                              // 5.625.
                              sc.calcFactors();
                              ffComp.add(sc);
                         }
                      }
                    }
                }
                // Every torsion added for this pair gets ntsize, the number created for it, on its
                // own central bond.
                for(int z=nextSize;z < ffComp.size();z++){
                    ((DreidingDihedral)ffComp.get(z)).b2.dihedralCount = ntsize;
                }
              }
      }
     }
   }
 }
    
    @Override
    public double getEqulibriumBondLength(int i, int j) {
      // This is the same value DreidingBond stores as rEq for a bond between these atoms.
      return eqBond(((DreidingAtom)atoms[i]).getType(), ((DreidingAtom)atoms[j]).getType());
    }       

    /**
     *  Dreiding Vdw potential energy container
     */
    private abstract class DreidingVdW extends FFVector {

        /**
         * Shared by the exp-6 and plain Lennard-Jones subclasses, which store the pair's well
         * depth and distance here. The capped form uses locals instead.
         */
        protected double d0;
        protected double r0;
        protected double x1, x2,
                r010, r06, r04;

        @Override
        public String toString() {
            NumberFormat f = (new DecimalFormat("0.0000"));
            return super.toString() + " r0: " + f.format(r0) + " d0: " + f.format(d0);
        }
    }

      /**
       * Exponential-6 vdW term. calc_E_dE computes the energy from the geometry cached by
       * calcGeom.
       */
      private class DreidingVdWExp extends DreidingVdW {
        private double khi0, x3, x4;

        @Override
        public String toString() {
            return "vdW Exp " + super.toString();
        }

            protected boolean calcGeom() {
            // Returns early while the values are marked filled, so vec and length refresh only
            // after valuesFilled is cleared.
            if (valuesFilled) {
                return true;
                }            
                vec[0] = a2.getCoordinate(0) - a1.getCoordinate(0);
                vec[1] = a2.getCoordinate(1) - a1.getCoordinate(1);
                vec[2] = a2.getCoordinate(2) - a1.getCoordinate(2);

                length = Math.sqrt(vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2]);
                V.copyV(normalizedVec, vec);
                V.normalizeSafe(normalizedVec);
                valuesFilled = true;
                return true;
        }

        /**
         * Rebuilt on every evaluation. Same-label pairs take d0, r0 and khi0 from the row. Mixed
         * pairs take geometric means of d0 and r0 and the arithmetic mean of khi0, whereas the
         * Lennard-Jones forms average r0 arithmetically.
         */
        private void init() {
            DreidingAtom a1 = (DreidingAtom) this.a1;
            DreidingAtom a2 = (DreidingAtom) this.a2;

            if (a1.getType().getLabel().equals(a2.getType().getLabel())) {
                d0 = a1.getType().getVdWD0();
                r0 = a1.getType().getVdWR0();
            }

            if (a1.getType().getLabel().equals(a2.getType().getLabel())) {
                khi0 = a1.getType().getVdWKhi0();
            } else {
                d0 = Math.sqrt(a1.getType().getVdWD0() * a2.getType().getVdWD0());
                r0 = Math.sqrt(a1.getType().getVdWR0() * a2.getType().getVdWR0());
                khi0 = (a1.getType().getVdWKhi0() + a2.getType().getVdWKhi0()) / 2.;
      }

        r06 = r0 * r0 * r0 * r0 * r0 * r0;
        // x1 = 6/(khi0 - 6) and x2 = khi0/(khi0 - 6) make the energy exactly -d0 at r = r0. For
        // C_3, khi0 14.034 gives x1 of about 0.747 and x2 of about 1.747, so d0*(0.747 - 1.747) =
        // -d0.
        x1 = 6. / (khi0 - 6.);
        x2 = khi0 / (khi0 - 6.);

        // x3 is the derivative prefactor of the r^-6 part and x4 that of the exponential part.
        // Because 6*x2 equals khi0*x1, they cancel at r = r0, where the energy has its minimum.
        x3 = d0 * 6. * x2 / r0;
        x4 = d0 * khi0 * x1 / r0;
        }

        @Override
        protected void calc_E_dE() {
            init();
            e = 0;
            dE = 0;

            double r = length;
            double l = length / r0;
            double l6 = r * r * r * r * r * r / r06;

            // l is r/r0 and l6 is l^6. The exponential grows as the atoms come closer than r0.
            double exp = Math.exp(khi0 * (1. - l));
            e = d0 * (x1 * exp - x2 * (1. / l6));

            if ( wishDerivates) {

                // dE = x3/l^7 - x4*exp, which is the derivative of e with respect to r.
                dE = x3 * (1 / (l6 * l)) - x4 * exp;

            }
        }

    }

    /**
     * Lennard-Jones potential energy
     */
    private class DreidingVdWLenard extends DreidingVdW {

        @Override
        public String toString() {
            return "vdW L-J "+ super.toString();
        }

        /**
         * This class is evaluated through calcFF; its calc_E_dE throws if called.
         */
        @Override
        public void calcFF() {
             DreidingAtom a1 = (DreidingAtom) this.a1;
            DreidingAtom a2 = (DreidingAtom) this.a2;

            // A same-type pair uses the table r0 and d0. Otherwise r0 is the arithmetic mean and
            // d0 the geometric mean, both scaled. Example for C_3 with H_: r0 = (3.8983 +
            // 3.195)/2, about 3.547, and d0 = sqrt(0.0951 * 0.0152), about 0.0380.
            if (a1.getType().getId() == a2.getType().getId()) {
                d0 = a1.getType().getVdWD0() * VDW_WELLDEPTH_SCALE;
                r0 = a1.getType().getVdWR0() * VDW_RADIUS_SCALE;
            } else {
                r0 = (a1.getType().getVdWR0() + a2.getType().getVdWR0()) / 2. * VDW_RADIUS_SCALE;
                d0 =Math.sqrt(a1.getType().getVdWD0() * a2.getType().getVdWD0()) * VDW_WELLDEPTH_SCALE;
            }

            valuesFilled =false;
            vec[0] = a2.getCoordinate(0) - a1.getCoordinate(0);
            vec[1] = a2.getCoordinate(1) - a1.getCoordinate(1);
            vec[2] = a2.getCoordinate(2) - a1.getCoordinate(2);

            double qLength = vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2];
            e = 0;
            dE = 0;
            //Safety check
            if (qLength < 0.00000001) {
                // Floors the squared distance at 1e-8 so the powers of length below cannot divide
                // by zero for coincident atoms.
                qLength = 0.00000001;
            }
            double s = 1.;
            double x = 0.;
            // if cutoff scaling enabled
            if (cutOffForVDW > 0) {
                // compare against rFactor scaled minima
                double mindist = r0 * cutOffForVDW;
                // Compares squared distances so skipped pairs avoid a square root. A skipped pair
                // leaves e and dE at 0 and adds nothing to totalEnergy.
                if ((RANGE_FOR_VDW_CUTOFF+ mindist) * (RANGE_FOR_VDW_CUTOFF+ mindist) < qLength) {
                    return;
                }
                length = Math.sqrt(qLength);
                // here it is possible to start scaling vdw
                x = length - mindist;
                // x is how far the pair lies past mindist, and s is the factor ForceField.scale
                // returns for that position within the band.
                s = scale(x,RANGE_FOR_VDW_CUTOFF);
            } else {
                length = Math.sqrt(qLength);
            }

            valuesFilled = true;

            r04 = r0 * r0 * r0 * r0;
            r06 = r04 * r0 * r0;
            r010 = r04 * r06;
            double r2 = length*length;
            double r4 = r2*r2;
            double r6 = r4*r2;
            double r6X = r6/r06;
            // With r6X = (r/r0)^6, the energy is d0*((r0/r)^12 - 2(r0/r)^6)*weight, so at r = r0
            // it equals -d0*weight.
            e = (d0 / (r6X*r6X) - 2 * d0 / (r6X)) * weight;

            if (wishDerivates) {
                // x1 and x2 become 12*d0*r0^6 and 12*d0*r0^12, so dE = (x1/r^7 - x2/r^13)*weight,
                // which is 0 at r = r0.
                x1 = d0 * 12 * r06; //r - 7
                x2 = x1 * r06; // r - 13
                dE = ((x1 * (1 / (r6 * length)) - x2 * (1 / (r6 * r6 * length))))* weight;
              if(s <1){
                    double gradvalue = ForceField.scaleGrad(x, RANGE_FOR_VDW_CUTOFF);
                  // Product rule for e*s. e is still unscaled here, which is why e is scaled only
                  // after the gradient is formed.
                  dE = dE * s + e * gradvalue;
                }
                // Unit vector from a1 to a2. a2 receives dE along it and a1 the opposite amount,
                // so the pair's gradient contributions sum to zero.
                V.copyV(normalizedVec, vec);
                MolGeom.mul(normalizedVec, 1.0 / length);

                a2.addD(0, normalizedVec[0] * dE);
                a2.addD(1, normalizedVec[1] * dE);
                a2.addD(2, normalizedVec[2] * dE);

                a1.addD(0, normalizedVec[0] * dE * -1);
                a1.addD(1, normalizedVec[1] * dE * -1);
                a1.addD(2, normalizedVec[2] * dE * -1);
            }
            // scale for rcutoff
            e = e* s;
            totalEnergy += e;
        }

      @Override
      protected void calc_E_dE() {
        throw new UnsupportedOperationException("Not supported yet.");
      }
    }

   /**
     * Lennard-Jones potential energy capped
     */
    private class DreidingVdWLenardCapped extends ForceField.FFVector {

        /**
         * The energy and its derivative come from ProxScaledVdw, which receives this pair's r0 and
         * d0 anew on every evaluation.
         */
        ProxScaledVdw funct = new ProxScaledVdw();
        
        @Override
        public String toString() {
            return "vdW L-J capped"+ super.toString();
        }

        public DreidingVdWLenardCapped() {
        }
                
        @Override
        public void calcFF() {
             DreidingAtom a1 = (DreidingAtom) this.a1;
            DreidingAtom a2 = (DreidingAtom) this.a2;
            double d0;
            double r0;

            if (a1.getType().getId() == a2.getType().getId()) {
                d0 = a1.getType().getVdWD0() * VDW_WELLDEPTH_SCALE;
                r0 = a1.getType().getVdWR0() * VDW_RADIUS_SCALE;
            } else {
                r0 = (a1.getType().getVdWR0() + a2.getType().getVdWR0()) / 2. * VDW_RADIUS_SCALE;
                d0 =Math.sqrt(a1.getType().getVdWD0() * a2.getType().getVdWD0()) * VDW_WELLDEPTH_SCALE;
            }

            valuesFilled =false;
            vec[0] = a2.getCoordinate(0) - a1.getCoordinate(0);
            vec[1] = a2.getCoordinate(1) - a1.getCoordinate(1);
            vec[2] = a2.getCoordinate(2) - a1.getCoordinate(2);

            double qLength = vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2];
            e = 0;
            dE = 0;
            double s = 1.;
            double x = 0.;
            // if cutoff scaling enabled
            if (cutOffForVDW > 0) {
                // compare against rFactor scaled minima
                double mindist = r0 * cutOffForVDW;
                // Same cutoff band test as the plain Lennard-Jones form, with mindist taken from
                // this pair's r0.
                if ((RANGE_FOR_VDW_CUTOFF+ mindist) * (RANGE_FOR_VDW_CUTOFF+ mindist) < qLength) {
                    return;
                }
                length = Math.sqrt(qLength);
                // here it is possible to start scaling vdw
                x = length - mindist;
                s = scale(x,RANGE_FOR_VDW_CUTOFF);
            } else {
                length = Math.sqrt(qLength);
            }

            valuesFilled = true;
            // The pair parameters are passed before the distance, and both calls are repeated on
            // every evaluation.
            funct.init(r0, d0);
            funct.setR(length);
            e = funct.getValue() ;
            
            if (wishDerivates) {               
                V.copyV(normalizedVec, vec);
                MolGeom.mul(normalizedVec, 1.0 / length);
                dE = funct.getDer();
              // Product rule using the unscaled e, as in the plain form; e is scaled only
              // afterwards.
              if(s <1){
                    double gradvalue = ForceField.scaleGrad(x, RANGE_FOR_VDW_CUTOFF);
                  dE = dE * s + e * gradvalue;
                }
                a2.addD(0, normalizedVec[0] * dE);
                a2.addD(1, normalizedVec[1] * dE);
                a2.addD(2, normalizedVec[2] * dE);
                a1.addD(0, normalizedVec[0] * dE * -1);
                a1.addD(1, normalizedVec[1] * dE * -1);
                a1.addD(2, normalizedVec[2] * dE * -1);
            }
            // scale for rcutoff
            e = e* s;
            totalEnergy += e;
        }

        @Override
        protected void calc_E_dE() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }    
    
     /**
      * Non planar inversion potential with mapped angle near the limits
      */
     private class DreidingNonPlanarMappedInversion extends FFInversion {
      /**
       * Non-planar inversion on psi = asin(invSin), which lies in [-PI/2, PI/2]. Beyond plus or
       * minus limit, psi is stretched by a cubic so that psi = PI/2 maps to PI, and -PI/2 to -PI.
       */
      public DreidingNonPlanarMappedInversion(DreidingAngle a1, DreidingAngle a2, DreidingAngle a3)
                throws FFComponentException {

        super(a1, a2, a3);
    }
    
    @Override
        public String toString() {
            return "Corrected Non planar " + super.toString();
        }

        @Override
         protected void calc_E_dE() {
          e = 0;
        dE = 0;

        // 3: inversion terms switched off
        if (whatToCalc != null && whatToCalc.get(3)) {
            return;
        }
        
       // invSin and invCos come from the inherited FFInversion state, and asin keeps psi within
       // [-PI/2, PI/2].
       double invPsi = Math.asin(invSin);
       double limit = 0.955393232541696;
       double cosPsi = invCos;
       double sinPsi = invSin;
       double derScale=1;
       
      // beyond the limit the angle is mapped by a cubic term
      if(limit <= invPsi || invPsi <= -1 * limit){
           double dx = 0;
           double min = Math.PI/2 - limit;
          // lagranj is chosen so that at psi = PI/2, where dx = min, the cubic gives PI/2 +
          // lagranj*min^3 = PI.
          double lagranj = Math.PI/2/min/min/min;
           
            if(limit <= invPsi){
             dx = invPsi - limit; 
             // Above the limit psi is pushed outward by lagranj*dx^3; below -limit the mirror
             // formula pushes it the other way.
             double mapped = invPsi + lagranj * dx * dx * dx;
             cosPsi = ForceField.cleanTrig(Math.cos(mapped));
             sinPsi = ForceField.cleanTrig(Math.sin(mapped));
            } else if(invPsi <= -1 * limit){
             dx = -invPsi - limit;    
             double mapped = invPsi - lagranj * dx * dx * dx;
             cosPsi = ForceField.cleanTrig(Math.cos(mapped));
             sinPsi = ForceField.cleanTrig(Math.sin(mapped));
            }
                // derScale is d(mapped)/d(psi) = 1 + 3*lagranj*dx^2, which the chain rule applies
                // to the derivative. Outside this block it stays 1.
                derScale = 1 + lagranj * 3 *dx*dx;
          }

     double b = cosPsi  - invCcosPsi0;
        
      // The energy is invC/2*(cos psi - invCcosPsi0)^2/3, which is 0 when cos psi equals
      // invCcosPsi0.
      e = invC / 2. * b*b/3.;
        // dE = -invC*b*sin psi*derScale/3, the derivative of e with respect to the unmapped psi.
        if(wishDerivates) dE = -1.* invC * b * sinPsi * derScale/ 3.;
    }
    
     }

     
     /**
     * Simple quadratic non planar inversion potential
     */
     private class DreidingNonPlanarInversion extends FFInversion {
      /**
       * Same energy as the mapped class, but computed from the raw invCos and invSin with no
       * stretching near plus or minus PI/2.
       */
      public DreidingNonPlanarInversion(DreidingAngle a1, DreidingAngle a2, DreidingAngle a3)
                throws FFComponentException {

        super(a1, a2, a3);
    }
    
    @Override
        public String toString() {
            return "Non planar " + super.toString();
        }

        @Override
         protected void calc_E_dE() {
          e = 0;
        dE = 0;

        if (whatToCalc != null && whatToCalc.get(3)) {
            return;
        }
        
      double b = invCos  - invCcosPsi0;
       e = invC / 2. * b*b/3.;
        if(wishDerivates) dE = -1.* invC * b * invSin/ 3.;
    }
    
     }
          
     /**
     *  simple inversion potential for planar Dreiding inversions.
     */
    private class DreidingPlanarInversion extends FFInversion {

        /**
         * Planar inversion without mapping, with its minimum at invCos = 1.
         */
        public DreidingPlanarInversion(DreidingAngle a1, DreidingAngle a2, DreidingAngle a3)
                throws FFComponentException {

            super(a1, a2, a3);

        }

        @Override
        protected void calc_E_dE() {
                e = 0;
        dE = 0;

        if (whatToCalc != null && whatToCalc.get(3)) {
            return;
        }
            // Zero when invCos is 1 and 40/3, about 13.3, when it is 0. dE = invK*sin psi/3 is the
            // derivative with respect to psi.
            e = invK * (1 - invCos) / 3.;
            if (wishDerivates) {
                dE = invK * invSin / 3.;
            }
        }
    }

    /**
     * Planar inversion potential with mapped angle
     */
     private class DreidingPlanarMappedInversion extends FFInversion {
      /**
       * Planar inversion with the same cubic stretching as the mapped non-planar class.
       */
      public DreidingPlanarMappedInversion(DreidingAngle a1, DreidingAngle a2, DreidingAngle a3)
                throws FFComponentException {

        super(a1, a2, a3);
    }
    
    @Override
        public String toString() {
            return "Corrected Planar " + super.toString();
        }

        @Override
         protected void calc_E_dE() {
          e = 0;
        dE = 0;

        if (whatToCalc != null && whatToCalc.get(3)) {
            return;
        }
        
      double invPsi = Math.asin(invSin);
      // With invPsi0 at 0, the test below holds for every psi, min is PI/2 and lagranj is 4/PI^2,
      // about 0.405. Example: psi = PI/2 maps to PI/2 + 0.405*(PI/2)^3 = PI, so the energy reaches
      // 2*40/3, about 26.7, instead of 13.3.
      double limit = invPsi0;
      double cosPsi = invCos;
      double sinPsi = invSin;
       double derScale=1;
       
      // beyond the limit the angle is mapped by a cubic term
      if(limit <= invPsi || invPsi <= -1 * limit){
           double dx = 0;
           double min = Math.PI/2 - limit;
          double lagranj = Math.PI/2/min/min/min;
           
            if(limit <= invPsi){
             dx = invPsi - limit; 
             double mapped = invPsi + lagranj * dx * dx * dx;
             cosPsi = ForceField.cleanTrig(Math.cos(mapped));
             sinPsi = ForceField.cleanTrig(Math.sin(mapped));
            } else if(invPsi <= -1 * limit){
             dx = -invPsi - limit;    
             double mapped = invPsi - lagranj * dx * dx * dx;
             cosPsi = ForceField.cleanTrig(Math.cos(mapped));
             sinPsi = ForceField.cleanTrig(Math.sin(mapped));
            }
                derScale = 1 + lagranj * 3 *dx*dx;
          }

      // derScale carries the slope of the mapping into dE, as in the non-planar class.
      e = invK * (1 - cosPsi) / 3.;
        if(wishDerivates) dE = invK * sinPsi * derScale/ 3.;
    }
    
     }

    /**
     * Ester torsion with extra cis penalty, hydrogen end
     */
    private class EsterHDihedral extends DreidingDihedral {

        @Override
        public String toString() {
            return "EsterH " + super.toString();
        }

        public EsterHDihedral(DreidingAngle angle, DreidingAngle angle1) throws FFComponentException {
            super(angle, angle1);
            b2.dihedralCount--;
        }

        @Override
        protected void calc_E_dE() {
            e = 0;
            dE = 0;

            // 2: dihedral terms switched off
            if (whatToCalc != null && whatToCalc.get(2)) {
                return;
            }
            // Two-fold base term plus a cis penalty prefix*2.7*cos(psi/2), which is largest at psi
            // = 0 and vanishes at plus or minus PI. The penalty is multiplied by two
            // ForceField.scale factors, taken on psi - lower and -psi - lower over the window PI -
            // lower.
            double diff = MolGeom.dihedralDifference(psi, psi0);
            e = prefix * (1 - ForceField.cleanTrig(Math.cos(n * diff)));
            double amp = 2.7;
            double upper = Math.PI;
            double lower = 2.827433388230814;
            double cisTerm = prefix * amp * ForceField.cleanTrig(Math.cos(psi / 2.));
            double scaleUp = Dreiding.this.scale(psi - lower, upper - lower);
            double scaleDown = Dreiding.this.scale(-psi - lower, upper - lower);
            e += cisTerm * scaleUp * scaleDown;
            if (wishDerivates) {
                dE = prefix * n * ForceField.cleanTrig(Math.sin(n * diff));
                double cisGrad = -0.5 * prefix * amp * ForceField.cleanTrig(Math.sin(psi / 2.));
                double gradUp = ForceField.scaleGrad(psi - lower, upper - lower);
                double gradDown = -ForceField.scaleGrad(-psi - lower, upper - lower);
                // Product-rule derivative of cisTerm*scaleUp*scaleDown. The -psi argument flips
                // the sign of gradDown, and cisGrad = -0.5*prefix*2.7*sin(psi/2) is the derivative
                // of cisTerm.
                dE += cisTerm * gradUp * scaleDown + cisTerm * gradDown * scaleUp + cisGrad * scaleUp * scaleDown;
            }
        }
    }

    /**
     * Ester torsion with extra cis penalty, carbon end
     */
    private class EsterCDihedral extends DreidingDihedral {

        @Override
        public String toString() {
            return "EsterC " + super.toString();
        }

        public EsterCDihedral(DreidingAngle angle, DreidingAngle angle1) throws FFComponentException {
            super(angle, angle1);
            b2.dihedralCount--;
        }

        @Override
        protected void calc_E_dE() {
            e = 0;
            dE = 0;

            if (whatToCalc != null && whatToCalc.get(2)) {
                return;
            }
            double diff = MolGeom.dihedralDifference(psi, psi0);
            // diffFromCis measures psi from 0, where the Gaussian bump is centred.
            double diffFromCis = MolGeom.dihedralDifference(psi, 0.);
            e = prefix * (1 - ForceField.cleanTrig(Math.cos(n * diff)));
            double amp = 2.7;
            double upper = Math.PI;
            double lower = 2.827433388230814;
            double width = 1.1;
            double height = 3.;
            double cisTerm = prefix * amp * ForceField.cleanTrig(Math.cos(psi / 2.));
            // Gaussian of height 3 and width 1.1: it is 3 at psi = 0 and 3/e, about 1.10, at 1.1
            // rad. It shares the window factors with cisTerm.
            double gauss = Math.exp(-(diffFromCis / width) * (diffFromCis / width)) * height;
            double scaleUp = Dreiding.this.scale(psi - lower, upper - lower);
            double scaleDown = Dreiding.this.scale(-psi - lower, upper - lower);
            e += (cisTerm + gauss) * scaleUp * scaleDown;
            if (wishDerivates) {
                dE = prefix * n * ForceField.cleanTrig(Math.sin(n * diff));
                // Adds the Gaussian's derivative, -2*diffFromCis/width^2*gauss, to that of the
                // cosine part.
                double cisGrad = -0.5 * prefix * amp * ForceField.cleanTrig(Math.sin(psi / 2.))
                        + -2. * diffFromCis / width / width * gauss;
                double gradUp = ForceField.scaleGrad(psi - lower, upper - lower);
                double gradDown = -ForceField.scaleGrad(-psi - lower, upper - lower);
                dE += (cisTerm + gauss) * gradUp * scaleDown + (cisTerm + gauss) * gradDown * scaleUp
                        + cisGrad * scaleUp * scaleDown;
            }
        }
    }

    /**
     * Dihedral defined directly on four atoms with its own self refreshing bonds and angles
     */
    private class DreidingDihedralOnAtoms extends DreidingDihedral {

        /**
         * Builds private AutoFlush bonds and angles from four atoms that need not be bonded in
         * sequence, so cumulene torsions can span a chain. The bonds use order 1 and the given bs.
         */
        public DreidingDihedralOnAtoms(DreidingAtom a1, DreidingAtom a2, DreidingAtom a3, DreidingAtom a4, int bs)
                throws FFComponentException {
            super();
            this.a1 = a1;
            this.a2 = a2;
            this.a3 = a3;
            this.a4 = a4;
            b1 = new DreidingBondAutoFlush(a2, a1, bs, 1);
            b2 = new DreidingBondAutoFlush(a3, a2, bs, 1);
            b3 = new DreidingBondAutoFlush(a4, a3, bs, 1);
            angle1 = new DreidingAngleAutoFlush((DreidingBond) b2, (DreidingBond) b3);
            angle2 = new DreidingAngleAutoFlush((DreidingBond) b1, (DreidingBond) b2);
            v1 = b1.inormalizedVec;
        }

        @Override
        public void calcFF() {
            // Refreshes the three private bonds from current coordinates before the inherited
            // evaluation, so it works on the present geometry.
            b1.calcGeom();
            b2.calcGeom();
            b3.calcGeom();
            super.calcFF();
        }
    }

    /**
     * Amide torsion with an extra single periodic term
     */
    private class AmideDihedral extends DreidingDihedral {

        public AmideDihedral(DreidingAngle angle, DreidingAngle angle1) throws FFComponentException {
            super(angle, angle1);
            b2.dihedralCount--;
        }

        @Override
        public String toString() {
            return "Amide " + super.toString();
        }

        @Override
        protected void calc_E_dE() {
            e = 0;
            dE = 0;

            if (whatToCalc != null && whatToCalc.get(2)) {
                return;
            }
            // Adds a one-fold term amp*(1 - cos diff) to the two-fold term. The two-fold term
            // alone cannot tell psi0 from psi0 + PI; the one-fold term makes the second 2 * 1.45 =
            // 2.9 higher.
            double diff = MolGeom.dihedralDifference(psi, psi0);
            double amp = 1.45;
            e = prefix * (1 - ForceField.cleanTrig(Math.cos(n * diff)))
                    + amp * (1 - ForceField.cleanTrig(Math.cos(diff)));
            if (wishDerivates) {
                dE = prefix * n * ForceField.cleanTrig(Math.sin(n * diff))
                        + amp * ForceField.cleanTrig(Math.sin(diff));
            }
        }
    }

    /**
     * Dreiding torsion potential
     */
    private class DreidingDihedral extends FFDihedral {

        /**
         * v, n and psi0 are filled by the factory branches. Their default 0 leaves a torsion
         * without energy.
         */
        double v;
        double psi0;
        int n;
        /**
         * prefix is 0.5*v shared among the torsions around the central bond, and calcFactors sets
         * it.
         */
        double prefix;
        /**
         * Name of the branch that chose the parameters, printed by toString.
         */
        String label = "";

        @Override
        public String toString() {
            String s = super.toString() + " v: " + v + " n: " + n + " psi0: " + MolGeom.forHumans(psi0);
            String s1 = ((DreidingAtom) a1).getType().getLabel() + " h: "
                    + ((DreidingAtom) a1).getType().getHybridization();
            String s2 = ((DreidingAtom) a2).getType().getLabel() + " h: "
                    + ((DreidingAtom) a2).getType().getHybridization();
            String s3 = ((DreidingAtom) a3).getType().getLabel() + " h: "
                    + ((DreidingAtom) a3).getType().getHybridization();
            String s4 = ((DreidingAtom) a4).getType().getLabel() + " h: "
                    + ((DreidingAtom) a4).getType().getHybridization();
            String all = s + "\t" + s1 + "\t" + s2 + "\t" + s3 + "\t" + s4;
            return all + "Lab: " + label;
        }

        public DreidingDihedral(DreidingAngle angle, DreidingAngle angle1) throws FFComponentException {
            super(angle, angle1);
        }

        private DreidingDihedral() {
            super();
        }

        /**
         * Example for ethane: both carbons have four neighbours, so count = 3 * 3 = 9 and prefix =
         * 0.5 * 2 / 9, about 0.111. Each eclipsed torsion then costs 2*prefix, and the nine
         * together give the barrier V = 2.
         */
        protected void calcFactors() {
            DreidingAtomType a2Type = ((DreidingAtom) a2).getType();
            DreidingAtomType a3Type = ((DreidingAtom) a3).getType();
            double m = 1.;
            // A DEFAULT centre overrides v and n and scales v by 0.3, giving v = 2 * 0.3 = 0.6.
            if (a2Type.getId() == DEFAULT || a3Type.getId() == DEFAULT) {
                m = defaultscale;
                v = 2;
                n = 2;
                psi0 = 90;
            }
            v *= m;
            b2.getDihedralCount();
            // divided among the dihedrals around the central bond
            int count = (ctab[a2.getID()].length - 1) * (ctab[a3.getID()].length - 1);
            // ctab lengths include lone-pair entries, so lone pairs on a centre enlarge count and
            // shrink prefix.
            prefix = 0.5 * v / count;
        }

        @Override
        protected void calc_E_dE() {
            e = 0;
            dE = 0;

            if (whatToCalc != null && whatToCalc.get(2)) {
                return;
            }
            double diff = MolGeom.dihedralDifference(psi, psi0);
            // prefix*(1 - cos(n*diff)) is 0 at psi = psi0 and at most 2*prefix. dE is its
            // derivative in psi.
            e = prefix * (1 - ForceField.cleanTrig(Math.cos(n * diff)));
            if (wishDerivates) {
                dE = prefix * n * ForceField.cleanTrig(Math.sin(n * diff));
            }
        }
    }

    /**
    * Dreiding angle potential
    * Code example: sp3 sp2 sp2
    */
    private class DreidingAngle extends FFAngle {

        /**
         * k and x0 are fixed in the constructor from the central type; k = 0 disables the term in
         * every calc_E_dE of this family except the cosine form's.
         */
        double k = 0;
        double x0 = 0;

        @Override
        public String toString() {
            return super.toString() + " Angle0: " + MolGeom.forHumans(x0) + " K: " + k;
        }

        public DreidingAngle(DreidingBond b1, DreidingBond b2) throws FFComponentException {
            super(b1, b2);
            DreidingAtomType a1Type = ((DreidingAtom) getA1()).getType();
            DreidingAtomType a2Type = ((DreidingAtom) getA2()).getType();
            DreidingAtomType a3Type = ((DreidingAtom) getA3()).getType();
            
          // scale angle force constant
            DreidingAtomType order2Type=a2Type;
            // The force constant is angle_K times the central type's angle scale, with two
            // overrides below: 0 or 0.1 for an sp2 centre next to a transition metal, and 0.9 for
            // an N_3 centre bonded to an amide nitrogen. Example: a C_3 centre gets k = 100 and x0
            // of about 1.9106 rad.
            double modAngleScale=a2Type.getAngleScale();
            // sp2 centre bonded to a transition metal
            if((a2Type.isSp2() &&(a1Type.isTransitionMetal() || a3Type.isTransitionMetal()))){
                // The C_2CP row is used here only for its 180 degree angle, so x0 becomes PI.
                order2Type = types[C_2CP];
                // The term is dropped (k = 0) unless the centre has exactly three ctab entries, in
                // which case k becomes 100 * 0.1 = 10.
                modAngleScale=0;
             if(ctab[getA2().getID()].length == 3){
                     modAngleScale=defaultAngleScale;
                  }
            }
            
             // Applied after the metal override, so it wins for N_3 centres and k becomes 90.
             if((a2Type.getId()==N_3 &&(isAmideNitrogen(getA1().getID()) ||  isAmideNitrogen(getA3().getID()))))
                                 modAngleScale= angleHscale;
            
            k = angle_K * modAngleScale;
            x0 = order2Type.getAngleRad();
        }

        private boolean hasAtomToDenyInversion(){
            if(((DreidingAtom) getA1()).getType().isTransitionMetal()) return true;
            if(((DreidingAtom) getA3()).getType().isTransitionMetal()) return true;            
          return false;
        }


        @Override
        protected void calc_E_dE() {
            e = 0;
            dE = 0;

            // 1: angle terms switched off
            if (whatToCalc != null && whatToCalc.get(1) || k == 0) {
                return;
            }

            // Harmonic in the angle. Example: a C_3 centre at 120 degrees deviates by about 0.184
            // rad, giving e = 50 * 0.184^2, about 1.69.
            double a = getAngle() - x0;
            e = (0.5 * k * a * a);
            if (wishDerivates) {
                dE = (k * (a));
            }

        }
        
        @Override
        public double getEqulibriumAngle(){
            // Returns the row's angle, which differs from x0 when the constructor substituted the
            // C_2CP angle.
            return ((DreidingAtom) getA2()).getType().getAngleRad();
        }
    }
    
    /**
     * Angle potential with modified quadratic part
     * Code example: sp3 sp2 sp2
     */
    private class DreidingCorrectedAngle extends DreidingAngle {

        
        @Override
        public String toString() {
            return "CORRECTED " + super.toString();
        }        
        
        /**
         * Keeps k and x0 from DreidingAngle and changes only the energy shape outside
         * [angleScaleLowerInterval, angleScaleUpperInterval].
         */
        public DreidingCorrectedAngle (DreidingBond b1, DreidingBond b2) throws FFComponentException {
            super(b1, b2); 
        }
  
        @Override
        protected void calc_E_dE() {
            e = 0;
            dE = 0;

            if (whatToCalc != null && whatToCalc.get(1) || k == 0) {
                return;
            }
            double a = getAngle();
            if(diagnosticObserver!=null) diagnosticObserver.notifyAngleEvaluation(-1,-1, -1, a,getEqulibriumAngle());
             int path;
            // Three regions: path 1 above angleScaleUpperInterval, path 2 below
            // angleScaleLowerInterval, and the plain harmonic path 0 in between. With an observer
            // present, path 2 is used only if tune option 4 is enabled; without an observer it
            // always applies.
            if(a > angleScaleUpperInterval){
                    path=1; 
            } else if (a < angleScaleLowerInterval){
                    path=2; 
               if(diagnosticObserver != null && !diagnosticObserver.isTuneEnabled(4)){
                    path=0;
               }
            } else {
                    path=0;
            }
            switch(path){
                case 0:
                    {
                    double d = a - x0;
                    e = (0.5 * k * d * d);
                    if (wishDerivates) {
                        dE = (k * (d));
                    }
                    break;
                    }
                case 1:
                    {
                    // cubic correction above the upper interval
                    double upper = angleScaleUpperInterval;
                    // Above the upper bound the quadratic is reduced by k*(PI -
                    // x0)/range^2*over^3/3. This keeps value and slope continuous at the bound,
                    // where over = 0.
                    double range = Math.PI - upper;
                    double over = a - upper;
     e = 0.5 * k * x0 * x0
       - k * a * x0
       + 0.5 * k * a * a
       - 0.3333333333333333 * ( k * Math.PI - k * x0)
        / range
        / range
         * over * over * over;

                    if (wishDerivates) {
         // The derivative is k*(a - x0) - k*(PI - x0)/range^2*over^2. At a = PI, over equals
         // range, so the slope is k(PI - x0) - k(PI - x0) = 0.
         dE = -(k * x0)
           + k * a
           - k * (Math.PI - x0)
             / range
             / range
             * over * over;
                    }
                    break;
                    }
                case 2:
                    {
                    // cubic correction below the lower interval
                    double lower = angleScaleLowerInterval;
  // Below the lower bound a cubic in a replaces the quadratic. At a = lower it gives 1/2*k*(lower
  // - x0)^2 with slope k*(lower - x0), matching path 0, and its slope is 0 at a = 0.
  e =  0.5*k*x0*x0-k*x0*lower/3.
       - 0.5 * (2*k*x0/lower - k) * a * a
      +  k*x0 * a * a * a /(3 *  lower * lower );

                   if (wishDerivates) {
                     dE = - (2 * k * x0 / lower - k) * a
                     + k*x0 * a * a / (lower * lower);
                   }
                    break;
                    }
                default:
                    break;
            }

        }
        
    }    
    
    /**
     * Angle that recomputes its cosine, sine and cross product on every call, so its values follow
     * the bonds that DreidingDihedralOnAtoms.calcFF refreshes.
     */
    private class DreidingAngleAutoFlush extends DreidingAngle{

         public DreidingAngleAutoFlush(DreidingBond b1, DreidingBond b2) throws FFComponentException {
             super(b1, b2);
         }        
        
        @Override
        public double getAngle() {
         angle = Math.acos(getAngleCos());
                if (angle > Math.PI) {
            angle = Math.PI;
        }

        if (angle < 0) {
            angle = 0.d;
        }
        return angle;
        }

        @Override
        public double getAngleCos() {
            angleCos = myCos(getNormalizedV1(),getNormalizedV2());
            angleCosCalculated = true;
            return angleCos;
        }

        @Override
        public double getAngleCosSq() {
            angleCosSq = getAngleCos() * getAngleCos();
            angleCosSqCalculated = true;
         return angleCosSq;
        }

        @Override
        public double getAngleSin() {
            angleSin = Math.sqrt(getAngleSinSq());
            angleSinCalculated = true;
         return angleSin;
        }

        @Override
        public double getAngleSinSq() {
            angleSinSq = 1 - getAngleCosSq();
            angleSinSqCalculated = true;
         return angleSinSq;
        }

        @Override
        public double[] getV1Xv2() {
            MolGeom.getVector3D(v1, v2, v1Xv2);
            v1Xv2Calculated = true;
         return v1Xv2;
        }

    }

    /**
     * Cosine base angle potential
     * Code example: sp3 sp2 sp2
     */
     private class DreidingAngleCos extends DreidingAngle {
        @Override
        public String toString() {
            return "cos-type " + super.toString();
        }

        /**
         * Cosine-based angle that reuses k and x0 from the DreidingAngle constructor.
         */
        public DreidingAngleCos(DreidingBond b1, DreidingBond b2) throws FFComponentException {
            super(b1, b2);
        }

        @Override
        protected void calc_E_dE() {
            e = 0;
            dE = 0;

       if (whatToCalc != null && whatToCalc.get(1)) {
            return;
       }

        double a = (double) getAngleCos() - x0;

        //angle is collinear or diagonal to starting
        if (x0 == -1.0) {
            // When x0 is -1 the energy is k(1 + cos theta): 0 at 180 degrees and 2k at 0 degrees,
            // with dE = -k*sin theta.
            e = k * (1 + getAngleCos());      
        if (wishDerivates) dE =- 1. * k * getAngleSin();

        } else {
            // Otherwise the energy is harmonic in cos theta - x0 with K = k/(1 - x0^2). dE =
            // -K*(cos theta - x0)*sin theta is its derivative with respect to theta.
            double K = k/(1 - x0*x0);
            e = (.5 * K * a * a);
            if (wishDerivates) {                             
             dE = (-1. * K * a * getAngleSin());
            }
       }

        }

        @Override
        public double getEqulibriumAngle(){
            // Returns the cosine of the central type's table angle rather than the angle itself.
            return ((DreidingAtom) getA2()).getType().getCosAngle();
        }  
    }
    
    
    /**
     * Bond whose geometry is recomputed on demand, used by DreidingDihedralOnAtoms for atom pairs
     * that need not be bonded.
     */
    private class DreidingBondAutoFlush extends DreidingBond{

        DreidingBondAutoFlush(DreidingAtom a1, DreidingAtom a2, int bs, int order) {
          super(a1, a2, bs, order);
         
        }
        
        @Override
        void calcGeom(){
             // Recomputes the vector, length and unit vector from current coordinates. ivec and
             // inormalizedVec are then set to the negated vec and normalizedVec.
             vec[0] = a2.getCoordinate(0) - a1.getCoordinate(0);
            vec[1] = a2.getCoordinate(1) - a1.getCoordinate(1);
            vec[2] = a2.getCoordinate(2) - a1.getCoordinate(2);
            
             length = MolGeom.getLength(vec);
             
             V.copyV(normalizedVec, vec);
            V.normalizeSafe(normalizedVec);
            
            MolGeom.cpVec(vec, ivec);
            MolGeom.cpVec(normalizedVec, inormalizedVec);
            MolGeom.mul(inormalizedVec, -1.);
            MolGeom.mul(ivec, -1.);
        }
        
    }

    /**
     * Harmonic bond stretch whose k and rEq are fixed in the constructor from the bond order and
     * both atom types.
     */
    private class DreidingBond extends FFBond{

        double k = 0; //kcal/mol
        double rEq = 0;

        public DreidingBond(DreidingAtom a1, DreidingAtom a2, int bs, int order){
            super(a1, a2, bs, order);
                        
            DreidingAtomType a1Type = ((DreidingAtom) super.getA1()).getType();
            DreidingAtomType a2Type = ((DreidingAtom) super.getA2()).getType();

            // Multiplier for the bond order: 2 for double, 3 for triple, 1.5 for type 4 and 1
            // otherwise. DEFAULT atoms multiply it by 0.3.
            double m =1;
            if(getType() == 2) m = 2;
            else if(getType() == 3) m = 3;
            else if(getType() == 4) m = 1.5;

            // scale K
            if((a1Type.getId() == DEFAULT) || 
               (a2Type.getId() == DEFAULT)) m *= defaultscale;

            // Example: a C_3-C_3 single bond gets k = 700 and rEq = 1.53. Stretched to 1.63, it
            // gives e = 0.5 * 700 * 0.1^2 = 3.5.
            k = bond_K * m;
            rEq = eqBond(a1Type, a2Type);
        }

        @Override
        public String toString() {
            NumberFormat f = (new DecimalFormat("0.00"));
            return super.toString() + " k:" + k + " r0" + f.format(rEq);
        }

        @Override
        protected void calc_E_dE() {
            e = 0;
            dE = 0;

        // 0: bond terms switched off
        if (whatToCalc != null && whatToCalc.get(0)) {
            return;
        }
            // dE is the derivative of e with respect to the bond length.
            double a = super.getLength() - rEq;
            e = (.5 * k * a * a);
            if (wishDerivates) {                             
                dE = (k * a );             
            }
        }

    }

    /**
     * Assigns the Dreiding type once, in the constructor, from element, hybridization and the
     * neighbour table. Atoms that no rule covers get a DEFAULT type.
     */
    private class DreidingAtom extends FFAtom {

        private final DreidingAtomType type;

        public DreidingAtom(int i) {
            super(i);
            DreidingAtomType type = null;
            MolAtom atom = mol.getAtom(i);
            // getHybr supplies the hybridization code tested below. len is the full ctab length,
            // including lone-pair entries.
            int hybrid = getHybr(i);
            int len = ctab[i].length;

            int als = neighbourCountWithoutLonePairs(i);
            
            // Dreiding atom typing.
            switch(atom.getAtno()){
                case 1: //hydrogen
                // neighAt is called with atomic numbers: 5 for boron in the first test, then 7, 8,
                // 9, 16 and 17 for N, O, F, S and Cl.
                if((neighAt(i, 5) == 2)) type = types[H__b]; // H bridge
                else if ((neighAt(i, 7) == 1)||(neighAt(i, 8) == 1)||(neighAt(i, 9) == 1) || (neighAt(i, 16) == 1) || (neighAt(i, 17) == 1))
                    type = types[H_HB]; // H bond
                else
                    type = types[H_];
                    break;  
                    
                case 3:
                    type = types[Li_];
                    break;        
                    
                // Boron with a hybridization other than 2, 3 or 4 keeps type null and becomes
                // DEFAULT.
                case 5: // B
                    if(hybrid == 3) type = types[B_3];
                     if(hybrid == 2) type = types[B_2];
                     if(hybrid == 4) type = types[B_2];
                     break; 
                case 6: //C
                    // C_3 is the fallback for carbon hybridizations not matched below.
                    type = types[C_3];
                    if(hybrid == 3){
                       // sp3 carbons with fewer ctab entries take the C_31 to C_34 rows. These
                       // keep the C_3 geometry but have larger vdW r0 and d0; for example, C_33,
                       // with one entry, has r0 4.1524 and d0 0.25.
                       if(len== 4) type = types[C_3];
                       else if(len== 3) type = types[C_31];
                       else if(len== 2) type = types[C_32];
                       else if(len== 1) type = types[C_33];
                       else if(len== 0) type = types[C_34];                          
                    } else if(hybrid == 2){
                     type = types[C_2];
                     // The carbonyl test runs after the ring test, so a carbonyl carbon becomes
                     // C_R even inside a cyclopropene-like ring.
                     if(isInCycloPropeneLikeRing(i)) type= types[C_2CP];
                     if(isCarboxilCarbon(i)) type = types[C_R];
                    } else if(hybrid == 4){
                     type = types[C_R];
                     // A resonant carbon with exactly two ctab entries takes C_R1, which differs
                     // from C_R only in its vdW parameters.
                     if(len==2) type = types[C_R1];
                    } else if(hybrid == 1)
                     type = types[C_1]; 
                     break; 
                case 7: //N
                    if(hybrid == 3){
                        type = types[N_3];
                        // An amide nitrogen becomes N_R and skips the conjugation rules below.
                        if(isAmideNitrogen(i)){
                            type = types[N_R];
                            break;
                        }
                        // conjugated with an sp2 nitrogen double bonded to carbon
                        if(als < 4){
                            // A neighbour that is an sp2 nitrogen double-bonded to carbon, as in
                            // the N-N=C unit of a hydrazone, makes this nitrogen N_R.
                            for(int j = 0; j < len; j++){
                                int nb = ctab[i][j];
                                if(getHybr(nb) == 2 && mol.getAtom(nb).getAtno() == 7){
                                    for(int k = 0; k < ctab[nb].length; k++){
                                        int nb2 = ctab[nb][k];
                                        int nb2no = mol.getAtom(nb2).getAtno();
                                        if(mol.getBond(btab.getBondIndex(nb, nb2)).getType() == 2 && nb2no == 6)
                                            type = types[N_R];
                                    }
                                }
                            }
                        }
                        // Each sp2 or resonant carbon neighbour sets N_R. The inner scan then
                        // resets to N_3 when any neighbour is an amide nitrogen or any two
                        // neighbours are bonded to each other, overriding both N_R rules. The scan
                        // does not depend on j, so its outcome is the same for every neighbour.
                        if(als < 4){
                            for(int j = 0; j < len; j++){
                                int nb = ctab[i][j];
                                if((getHybr(nb) == 2 || getHybr(nb) == 4) && mol.getAtom(nb).getAtno() == 6)
                                    type = types[N_R];
                                for(int k = 0; k < len - 1; k++){
                                    if(isAmideNitrogen(ctab[i][k])){
                                        type = types[N_3];
                                        break;
                                    }
                                    for(int m = 1; m < len; m++){
                                        if(btab.getBondIndex(ctab[i][k], ctab[i][m]) != -1){
                                            type = types[N_3];
                                            break;
                                        }
                                    }
                                }
                                // The last neighbour is checked separately because the k loop
                                // stops before it.
                                if(isAmideNitrogen(ctab[i][len - 1])) type = types[N_3];
                            }
                        }
                    } else if(hybrid == 2) type = types[N_2];
                    else if(hybrid == 4) type = types[N_R];
                    else if(hybrid == 1) type = types[N_1];
                    break;
                case 8: //O
                    if(hybrid == 3){
                        type = types[O_3];
                        // ester oxygen: neighbour bonded to a carbonyl oxygen
                        if(als < 3){
                            // An sp3 oxygen becomes O_ester when a neighbour with atomic number
                            // below 10 is bonded to a carbonyl oxygen. An example is the ether
                            // oxygen of methyl acetate.
                            for(int j = 0; j < len; j++){
                                int nb = ctab[i][j];
                                boolean found = false;
                                for(int k = 0; k < ctab[nb].length && !found; k++)
                                    found = isCarboxilOxigen(ctab[nb][k]);
                                int nbno = mol.getAtom(nb).getAtno();
                                if(found && nbno < 10) type = types[O_ester];
                            }
                        }
                    } else if(hybrid == 2) type = types[O_2];
                    else if(hybrid == 4) type = types[O_R];
                    else if(hybrid == 1) type = types[O_1];
                    break;
                case 9: //F
                    type = types[F_];
                    break;
                case 11: //Na
                    type = types[Na_];
                    break;                    
                // Main-group centres with five or more ctab entries take the _non rows, which have
                // a linear angle and angle scale 0.1. Zn, Fe, Sn, Sb and Te switch to them already
                // at four.
                case 13: //Al
                    if(len<5) type = types[Al3];
                    else  type = types[Al_non];
                    break; 
                case 14: //Si
                // Silicon also takes Si_non when it has three real neighbours and closes a
                // three-membered ring with its double-bond partner.
                if(len<5 && !(isInCycloPropeneLikeRing(i))) type = types[Si3];
                else  type = types[Si_non];                  
                    break; 
                case 15: //P
                    if(len <5) type = types[P_3];
                    else type = types[P_non];
                    break;     
                case 16: // sulphur
                   if(len <5) type = types[S_3];
                   else type = types[S_non];
                    break;
                case 17: // chlorine
                    type = types[Cl_];
                    break;                    
                case 20: //Ca
                    type = types[Ca_];
                    break;                    
                case 30: //Zn
                    if(len <4) type = types[Zn_];
                    else type = types[Zn_non];
                    break; 
                case 31: //Ga
                    if(len <5) type = types[Ga3];
                    else  type = types[Ga_non];
                    break;                     
                case 32: //Ge
                   if(len <5) type = types[Ge3];
                   else  type = types[Ge_non];                    
                    break;  
                case 33: // As
                 if(len <5) type = types[As3];
                 else  type = types[As_non];
                    break;    
                case 34: // Se
                 if(len <5) type = types[Se3];
                 else  type = types[Se_non];                   
                    break;   
                    
                case 35: // Brom
                        type = types[Br_];
                    break;                     
                case 49: // In
                    if(len<5) type = types[In3];
                   else  type = types[In_non];
                    break; 
                case 50: // Sn
                   if(len <4) type = types[Sn3];
                   else  type = types[Sn_non];
                    break;   
                case 51: // Sb
                 if(len <4) type = types[Sb3];
                 else  type = types[Sb_non];
                    break;                     
                case 52: // 52 Te
                 if(len <4) type = types[Te3];
                 else  type = types[Te_non];
                    break;                     
                case 53: // I  
                   type = types[I_];
                    break;                      
                case 26: // Fe
                    if(len<4) type = types[Fe_];
                    else  type = types[Fe_non];
                    break;
                // Atomic number 130 marks lone-pair pseudo atoms, which take the LP row.
                case 130: // lone pair atom 
                    type = types[LP];
                break;

                // Elements without a case keep type null and get a DEFAULT row: hybridization 3,
                // bond radius 1.5, a linear angle, vdW r0 4 and d0 0.055, angle scale 0.1, and the
                // atom's own atomic number. Each such atom gets its own instance.
                default:
                break;    
            }

            // LAST assert
            if(type == null){
                // DREIDING default
                type = new DreidingAtomType(DEFAULT, "DEFAULT", 3, atom.getAtno(), 1.5, -1., 3.14159265, 180, 4., 12., 0.055, 0.1);
            }

            this.type = type;

        }

        public DreidingAtomType getType() {
            return type;
        }

        @Override
        public String toString() {
            MolAtom atom = mol.getAtom(super.getID());
                        
            return super.toString() + " HYB: " + this.type.getHybridization()
                     + "\tATNO: " + atom.getAtno()
                    + " LABEL: " + this.type.getLabel() + "\n";
        }

    }

    /**
     * Class for the atom types of the Dreiding force field.
     * It contains uniquely identifying label for the Dreiding atoms.
     * Each attribute contains values in the internal units.
     */
    public static class DreidingAtomType {

        /**
         * Code 4 marks the resonant rows (C_R, C_R1, N_R, O_R, O_ester), and isSp2 groups it with
         * 2.
         */
        private final int hybridization; // Atom hybridisation 1,2,3,4
        private final double bondRadius;

        // Equilibrium angle value in cos, rad, degree
        private final double cosAngle;
        private final double angleRad;
        private final double angleDeg;
        
        // VdW radius and khi0
        private double vdWR0;
        private final double vdWKhi0;
        
        // VdW well depth
        private final double vdWD0;
        private final int atomicNumber;
        private final String label;
        private int id;

        // transition metal
        private boolean transitionMetal;

        private boolean oxigenColumn;

        // if if be used on calculating angle potential VDW target
        private boolean useVdwInAngleTerm;

        //Scale factor for modifying angle potential coefficient known
        // at central atom
        private  double angleScale = 1.;

        /**
         * angleScale multiplies angle_K for every angle centred on this type.
         */
        public DreidingAtomType(int id, String label, int hyb, int atNo, double bondRadius,
                double cosAngle, double angleRad, double angleDeg, 
                double vdWR0, double vdWKhi0, double vdWD0, double angleScale) {

            this.id = id;
            this.angleScale = angleScale;
            this.label = label;
            hybridization = hyb;
            this.atomicNumber = atNo;
            this.bondRadius = bondRadius;
            this.cosAngle = cosAngle;
            this.angleRad = angleRad;
            this.angleDeg = angleDeg;
            
            this.vdWR0 = vdWR0;
            this.vdWKhi0 = vdWKhi0;
            this.vdWD0 = vdWD0;

            // Derived from the atomic number once. acceptDihedralBetween and the DreidingAngle
            // constructor read these flags.
            transitionMetal = Dreiding.isTransitionMetal(atNo);
            oxigenColumn = Dreiding.isOxigenColumn(atNo);
             // useVdwInAngleTerm ends up true for transition metals and for atomic numbers 11,
             // 13-16, 20, 31-33 and 49-53. isAcceptableVdw keeps 1-3 vdW pairs only around such
             // centres; for example, S (16) is true and Se (34) is false.
             useVdwInAngleTerm =transitionMetal;
             if((atNo >=13) && (atNo <=16)) 
                        useVdwInAngleTerm =true;
             
             
             if((atNo >=31) && (atNo <34))
                        useVdwInAngleTerm =true;
             
             if((atNo >=49) && (atNo <=53))
                        useVdwInAngleTerm =true;
             
             if((atNo ==11) || (atNo ==20))
                        useVdwInAngleTerm =true;             
        }
            
        public double getAngleScale(){
            return angleScale;
        }
    
        public String getLabel() {
            return label;
        }

        public double getAngleDeg() {
            return angleDeg;
        }

        public double getAngleRad() {
            return angleRad;
        }

        public double getBondRadius() {
            return bondRadius;
        }

        public double getCosAngle() {
            return cosAngle;
        }

        public int getHybridization() {
            return hybridization;
        }

        public double getVdWD0() {
            return vdWD0;
        }

        public double getVdWKhi0() {
            return vdWKhi0;
        }

        public double getVdWR0() {
            return vdWR0;
        }

        public int getAtomicNumber() {
            return atomicNumber;
        }

        public int getId() {
            return id;
        }

        public boolean isOxigenColumn() {
            return oxigenColumn;
        }

        public boolean isTransitionMetal() {
            return transitionMetal;
        }

        public boolean isUseVdwInAngleTerm() {
            return useVdwInAngleTerm;
        }


        /**
         * True for hybridization 2 and 4, such as C_2 and C_R, and false for 1 and 3.
         */
        public boolean isSp2(){
            return (getHybridization() % 2) == 0;
        }
    }
}
