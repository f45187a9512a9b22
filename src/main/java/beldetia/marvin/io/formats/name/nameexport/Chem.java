/*
 * Static element data and naming fragments used to build IUPAC-style names: atomic-number
 * constants, seniority ranks, numeric and complex multipliers, Hantzsch–Widman ring stems,
 * replacement prefixes and substituent name forms. Further helpers inspect MolAtom objects for
 * valence, radical count, ionic suffix and hydrogen count, mostly by first mapping a working atom
 * back to its original through SubmoleculeBuilder.originalAtom. Stereo information goes through
 * three steps in order: getChirality reads the raw value from SubmoleculeBuilder.globalMolecule,
 * chiralStereoConstant or bondStereoConstant turns it into a STEREO_ constant, and
 * stereoDescriptorString renders that as text. All members are static, and input that cannot be
 * handled is reported by throwing IUPACNamer.Failure or IUPACNamer.UnsupportedError.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.modules.LonePairCounter;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

public abstract class Chem {
    // Atomic numbers of the elements
    public static final int H = 1;
    public static final int He = 2;
    public static final int Li = 3;
    public static final int Be = 4;
    public static final int B = 5;
    public static final int C = 6;
    public static final int N = 7;
    public static final int O = 8;
    public static final int F = 9;
    public static final int Ne = 10;
    public static final int Na = 11;
    public static final int Mg = 12;
    public static final int Al = 13;
    public static final int Si = 14;
    public static final int P = 15;
    public static final int S = 16;
    public static final int Cl = 17;
    public static final int Ar = 18;
    public static final int K = 19;
    public static final int Ca = 20;
    public static final int Sc = 21;
    public static final int Ti = 22;
    public static final int V = 23;
    public static final int Cr = 24;
    public static final int Mn = 25;
    public static final int Fe = 26;
    public static final int Co = 27;
    public static final int Ni = 28;
    public static final int Cu = 29;
    public static final int Zn = 30;
    public static final int Ga = 31;
    public static final int Ge = 32;
    public static final int As = 33;
    public static final int Se = 34;
    public static final int Br = 35;
    public static final int Kr = 36;
    public static final int Rb = 37;
    public static final int Sr = 38;
    public static final int Y = 39;
    public static final int Zr = 40;
    public static final int Nb = 41;
    public static final int Mo = 42;
    public static final int Tc = 43;
    public static final int Ru = 44;
    public static final int Rh = 45;
    public static final int Pd = 46;
    public static final int Ag = 47;
    public static final int Cd = 48;
    public static final int In = 49;
    public static final int Sn = 50;
    public static final int Sb = 51;
    public static final int Te = 52;
    public static final int I = 53;
    public static final int Xe = 54;
    public static final int Cs = 55;
    public static final int Ba = 56;
    public static final int La = 57;
    public static final int Ce = 58;
    public static final int Pr = 59;
    public static final int Nd = 60;
    public static final int Pm = 61;
    public static final int Sm = 62;
    public static final int Eu = 63;
    public static final int Gd = 64;
    public static final int Tb = 65;
    public static final int Dy = 66;
    public static final int Ho = 67;
    public static final int Er = 68;
    public static final int Tm = 69;
    public static final int Yb = 70;
    public static final int Lu = 71;
    public static final int Hf = 72;
    public static final int Ta = 73;
    public static final int W = 74;
    public static final int Re = 75;
    public static final int Os = 76;
    public static final int Ir = 77;
    public static final int Pt = 78;
    public static final int Au = 79;
    public static final int Hg = 80;
    public static final int Tl = 81;
    public static final int Pb = 82;
    public static final int Bi = 83;
    public static final int Po = 84;
    public static final int At = 85;
    public static final int Rn = 86;
    public static final int Fr = 87;
    public static final int Ra = 88;
    public static final int Ac = 89;
    public static final int Th = 90;
    public static final int Pa = 91;
    public static final int U = 92;
    public static final int Np = 93;
    public static final int Pu = 94;
    public static final int Am = 95;
    public static final int Cm = 96;
    public static final int Bk = 97;
    public static final int Cf = 98;
    public static final int Es = 99;
    public static final int Fm = 100;
    public static final int Md = 101;
    public static final int No = 102;
    public static final int Lr = 103;
    public static final int Rf = 104;
    public static final int Db = 105;
    public static final int Sg = 106;
	/**
	 * Bh through Rg carry the numbering up to 111; seniority accepts all of them, but
	 * aPrefixForAtom rejects any atomic number above 109.
	 */
	public static final int Bh = 107;
	public static final int Hs = 108;
	public static final int Mt = 109;
	public static final int Ds = 110;
	public static final int Rg = 111;

    /**
     * Evaluates to 120, one more than the largest value seniority returns (F at 119), so it works
     * as an exclusive upper bound for seniority-indexed ranges; the call is made during class
     * initialization and works because the element constants are compile-time constants.
     */
    public static final int MAX_SENIORITY = seniority(F) + 1;

    /********************************************************************
     *   BEGIN ELEMENT SPECIFIC METHODS
     */

    public static final int seniorityAl = seniority(Al);
    /**
     * These cached ranks are Al 97, B 98, F 119, I 116, N 108, O 114, P 107, Pb 99, Sb 105, Si
     * 102, Te 111 and Tl 94. Pairs of them bound the closed ranges tested in parentSeniority and
     * in the six-membered Hantzsch–Widman rules, so changing a value in seniority shifts those
     * ranges too.
     */
    public static final int seniorityB = seniority(B);
    public static final int seniorityF = seniority(F);
    public static final int seniorityI = seniority(I);
    public static final int seniorityN = seniority(N);
    public static final int seniorityO = seniority(O);
    public static final int seniorityP = seniority(P);
    public static final int seniorityPb = seniority(Pb);
    public static final int senioritySb = seniority(Sb);
    public static final int senioritySi = seniority(Si);
    public static final int seniorityTe = seniority(Te);
    public static final int seniorityTl = seniority(Tl);
    /**
     * Returns true if the atom is a halogen atom (F, Cl, Br, I).
     */
    static boolean isHalogen(MolAtom atom) {
        int atno = atom.getAtno();
        return atno==F || atno==Cl || atno==Br || atno==I;
    }

    /**
     * Returns true if the atom is an uncharged O, S, Se or Te.
     */
    static boolean isEtherAnalog(MolAtom atom) {
        // The charge is checked first, so a charged O, S, Se or Te returns false whatever its
        // element.
        if (atom.getCharge() != 0) return false;
        int atno = atom.getAtno();
        return atno==O || atno==S || atno==Se || atno==Te;
    }

    // ****************************** END SPECIALITIES *****************************

    /**
     * Gets the seniority of the specified element.
     */
    public static int seniority(int atno) {
        // Higher numbers go to halogens (F 119 down to At 115), then chalcogens (O 114 to Po 110),
        // H 109, group 15 (N 108 to Bi 104), group 14 (C 103 to Pb 99) and group 13 (B 98 to Tl
        // 94). Transition metals follow by group, then lanthanides and actinides, then alkaline
        // earth and alkali metals, and the noble gases are lowest (He 14 to Rn 9). Within the main
        // groups the lighter element always gets the larger number, for example B 98 > Al 97 > Ga
        // 96.
        switch (atno) {
            case H: return 109;
            case He: return 14;
            case Li: return 20;
            case Be: return 26;
            case B: return 98;
            case C: return 103;
            case N: return 108;
            case O: return 114;
            case F: return 119;
            case Ne: return 13;
            case Na: return 19;
            case Mg: return 25;
            case Al: return 97;
            case Si: return 102;
            case P: return 107;
            case S: return 113;
            case Cl: return 118;
            case Ar: return 12;
            case K: return 18;
            case Ca: return 24;
            case Sc: return 58;
            case Ti: return 62;
            case V: return 66;
            case Cr: return 70;
            case Mn: return 74;
            case Fe: return 78;
            case Co: return 82;
            case Ni: return 86;
            case Cu: return 90;
            case Zn: return 93;
            case Ga: return 96;
            case Ge: return 101;
            case As: return 106;
            case Se: return 112;
            case Br: return 117;
            case Kr: return 11;
            case Rb: return 17;
            case Sr: return 23;
            case Y: return 57;
            case Zr: return 61;
            case Nb: return 65;
            case Mo: return 69;
            case Tc: return 73;
            case Ru: return 77;
            case Rh: return 81;
            case Pd: return 85;
            case Ag: return 89;
            case Cd: return 92;
            case In: return 95;
            case Sn: return 100;
            case Sb: return 105;
            case Te: return 111;
            case I: return 116;
            case Xe: return 10;
            case Cs: return 16;
            case Ba: return 22;
            case La: return 56;
            case Ce: return 55;
            case Pr: return 54;
            case Nd: return 53;
            case Pm: return 52;
            case Sm: return 51;
            case Eu: return 50;
            case Gd: return 49;
            case Tb: return 48;
            case Dy: return 47;
            case Ho: return 46;
            case Er: return 45;
            case Tm: return 44;
            case Yb: return 43;
            case Lu: return 42;
            case Hf: return 60;
            case Ta: return 64;
            case W: return 68;
            case Re: return 72;
            case Os: return 76;
            case Ir: return 80;
            case Pt: return 84;
            case Au: return 88;
            case Hg: return 91;
            case Tl: return 94;
            case Pb: return 99;
            case Bi: return 104;
            case Po: return 110;
            case At: return 115;
            case Rn: return 9;
            case Fr: return 15;
            case Ra: return 21;
            case Ac: return 41;
            case Th: return 40;
            case Pa: return 39;
            case U: return 38;
            case Np: return 37;
            case Pu: return 36;
            case Am: return 35;
            case Cm: return 34;
            case Bk: return 33;
            case Cf: return 32;
            case Es: return 31;
            case Fm: return 30;
            case Md: return 29;
            case No: return 28;
            case Lr: return 27;
            case Rf: return 59;
            case Db: return 63;
            case Sg: return 67;
			case Bh: return 71;
			case Hs: return 75;
			case Mt: return 79;
			case Ds: return 83;
			case Rg: return 87;
			// atom types beyond the periodic table
			case 128:
			case 135:
			case 138: return 5;
        }

        // Any other value, including 0, negative numbers and atomic numbers above 111, throws
        // instead of returning a default, so callers can rely on a rank from 5 to 119.
        throw new IUPACNamer.Failure("Unknown element: #"+atno);
    }

    /**
     * Gets the parent atom seniority of the specified element.
     */
    public static int parentSeniority(int atno) {
        // C and H are placed below every other element, ahead of any seniority lookup.
        if (atno == C) return 1;
        if (atno == H) return 0;
        int seniority = seniority(atno);
        if (seniority == -1) return 4;
        // Group 13, 14 and 15 ranks from Tl (94) through N (108) are moved up by 4, so N becomes
        // 112, P 111, Si 106 and B 102.
        if (seniorityTl<=seniority && seniority<=seniorityN) return seniority+4;
        if (seniorityTe<=seniority && seniority<=seniorityO) {
            // Te, Se, S and O (111 to 114) are moved down to 94 to 97, so O gets 114 − 111 + 94 =
            // 97, below every shifted group 13 to 15 element. Halogens, Po and the metals keep
            // their plain seniority, so F stays at 119 and Po at 110.
            return seniority-seniorityTe+seniorityTl;
        }
        return seniority;
    }


    /**
     * Returns the Greek string of the specified number (suitable for use at the
     * beginning of a chemical name, such as 'tetra' for 4).
     */
    public static String greek(int n) {
        // Uses the standalone forms, so 1 gives "mono" and 2 gives "di".
        return greek(n, false);
    }

    /**
     * The flag chooses the forms used inside compound numbers: with it set, 1 becomes "hen" and 2
     * becomes "do", as in "henicosa" or "dotriaconta". Unit 0 gives "", so round tens get no unit
     * part.
     */
    private static String greek(int n, boolean b) {
        switch (n) {
        case 0: return "";
        case 1: return b ? "hen" : "mono";
        case 2: return b ? "do" : "di";
        case 3: return "tri";
        case 4: return "tetra";
        case 5: return "penta";
        case 6: return "hexa";
        case 7: return "hepta";
        case 8: return "octa";
        case 9: return "nona";
        case 10: return "deca";
        case 11: return "undeca";
        case 12: return "dodeca";
        case 13: return "trideca";
        case 14: return "tetradeca";
        case 15: return "pentadeca";
        case 16: return "hexadeca";
        case 17: return "heptadeca";
        case 18: return "octadeca";
        case 19: return "nonadeca";
        case 20: return "icosa";
        case 21: return "henicosa";
        default:
            // From 22 to 99 the name is the unit prefix followed by the tens word. For 23, 23/10 =
            // 2 and greek(3, true) = "tri", giving "tricosa"; for 31 the result is "hen" +
            // "triaconta". 20 and 21 are handled explicitly above as "icosa" and "henicosa".
            switch (n/10) {
            case 2: return greek(n%10, true)+"cosa";
            case 3: return greek(n%10, true)+"triaconta";
            case 4: return greek(n%10, true)+"tetraconta";
            case 5: return greek(n%10, true)+"pentaconta";
            case 6: return greek(n%10, true)+"hexaconta";
            case 7: return greek(n%10, true)+"heptaconta";
            case 8: return greek(n%10, true)+"octaconta";
            case 9: return greek(n%10, true)+"nonaconta";
            // Values of 100 or more, and negative values, fall through to their decimal digits,
            // for example 150 gives "150".
            default: return ""+n;
            }
        }
    }

     /**
     * Returns the Greek string of the specified multiplier (suitable
     * for use at the beginning of a chemical name, such as 'di' for 2),
     * or an empty string for 1.
     */
    static String diMultiplier(int i) {
        // Only 1 is suppressed, so 2 gives "di" and 4 gives "tetra"; 0 also yields "" through
        // greek.
        switch (i) {
        case 1: return "";
        default: return greek(i);
        }
    }

	/**
	 * Returns the Greek string of the specified multiplier (suitable for use at
	 * the beginning of a chemical name, such as 'bi' for 2).
	 */
	static String multiplier(int i) {
		// Differs from diMultiplier only for 2, which becomes "bi" instead of "di".
		switch (i) {
		case 1:
			return "";
		case 2:
			return "bi";
		default:
			return greek(i);
		}
	}

	/**
	 * Returns the complex-multiplier string of the specified number (suitable
	 * for use at the beginning of a chemical name, such as 'bis' for 2, or
	 * 'tetrakis' for 4).
	 */
	static String complexMultiplier(int i) {
		// From 4 upward the multiplier(i) form gets "kis" added, so 4 gives "tetrakis" and 12
		// gives "dodecakis".
		switch (i) {
		case 1:
			return "";
		case 2:
			return "bis";
		case 3:
			return "tris";
		default:
			return multiplier(i) + "kis";
		}
	}

    /**
     * Returns the basic carbon chain name of the speicified number (such as
     * "propane" for 3).
     */
    static String carbonChainName(int n) {
        // Chains of 5 or more take the numeral plus "ne", so 5 gives "pentane" and 20 gives
        // "icosane".
        switch (n) {
        case 1: return "methane";
        case 2: return "ethane";
        case 3: return "propane";
        case 4: return "butane";
        default: return greek(n) + "ne";
        }
    }

    /**
     * Returns the basic carbon chain name of the speicified number (such as
     * "propan" for 3) with the given ending.
     */
    static String carbonChainName(int n, String end) {
        switch (n) {
        case 1: return "meth" + end;
        case 2: return "eth" + end;
        case 3: return "prop" + end;
        case 4: return "but" + end;
        default:
            String s = greek(n);
            // The final letter of the numeral is dropped before the ending is added, so n = 5 with
            // "yl" gives "pent" + "yl" = "pentyl". For n up to 99, greek always ends in "a".
            return s.substring(0, s.length()-1) + end;
        }
    }

    /**
     * Returns the Hantsch-Widman stem for a hetero ring containing a
     * double bond.
     * @param ringLength the number of atoms in the ring
     * @param atoms Hetero atoms numbered
     */
    static String unsaturatedHantzschWidman(int ringLength,
    HeteroAnalyser.HeteroAtom[] atoms) {
        // atoms must be non-empty for ring sizes 3 and 6 because its first and last entries are
        // read. Any size outside 3 to 10 returns null.
        switch (ringLength) {
        // Both the first and last hetero atoms must be N for "irine". A one-element array
        // satisfies this with a single N, while N followed by O gives "irene".
        case 3: return atoms[0].atno==N && atoms[atoms.length-1].atno==N
            ? "irine" : "irene";
        case 4: return "ete";
        case 5: return "ole";
        case 6:
            int atno = atoms[atoms.length-1].atno;
            int sen = Chem.seniority(atno);
            // The last hetero atom decides the six-ring ending. N or a seniority in the Pb..Si
            // range (Pb, Sn, Ge, Si) gives "ine". The Tl..B range (Tl, In, Ga, Al, B), the Sb..P
            // range (Sb, As, P) and the I..F range (I, Br, Cl, F) give "inine". Anything else,
            // such as O or S, also gives "ine".
            if (atno == N || Chem.seniorityPb<=sen && sen<=Chem.senioritySi)
                return "ine";
            else if
            (Chem.seniorityTl<=sen && sen<=Chem.seniorityB ||
            Chem.senioritySb<=sen && sen<=Chem.seniorityP ||
            Chem.seniorityI<=sen && sen<=Chem.seniorityF)
                return "inine";
            else return "ine";
        case 7: return "epine";
        case 8: return "ocine";
        case 9: return "onine";
        case 10: return "ecine";
        default: return null;
        }
    }

    /**
     * Returns the Hantsch-Widman stem for a hetero ring containing no
     * double bond.
     * @param ringLength the number of atoms in the ring
     */
    static String saturatedHantzschWidman(int ringLength,
    HeteroAnalyser.HeteroAtom[] atoms) {
        switch (ringLength) {
        // For 3- to 5-membered rings, a nitrogen anywhere among the hetero atoms switches the
        // ending; with N a five-membered ring gets "olidine", and with only O it gets "olane".
        case 3: return hasNitro(atoms) ? "iridine" : "irane";
        case 4: return hasNitro(atoms) ? "etidine" : "etane";
        case 5: return hasNitro(atoms) ? "olidine" : "olane";
        case 6:
            // The same tests as the unsaturated six-ring case are applied to the last hetero atom.
            // N and the listed seniority ranges all give "inane", and any other element, such as
            // O, gives "ane".
            int atno = atoms[atoms.length-1].atno;
            int sen = Chem.seniority(atno);
            if (atno == N || Chem.seniorityPb<=sen && sen<=Chem.senioritySi)
                return "inane";
            else if
            (Chem.seniorityTl<=sen && sen<=Chem.seniorityB ||
            Chem.senioritySb<=sen && sen<=Chem.seniorityP ||
            Chem.seniorityI<=sen && sen<=Chem.seniorityF)
                return "inane";
            else return "ane";
        case 7: return "epane";
        case 8: return "ocane";
        case 9: return "onane";
        case 10: return "ecane";
        default: return null;
        }
    }

    static String aPrefixForAtom(int atno) {
        // Defaults to the full element list and throws for unsupported elements.
        return aPrefixForAtom(atno, false, true);
    }

    static String aPrefixForAtom(int atno, boolean mainGroupOnly) {
        // Keeps the failing behaviour and lets the caller restrict the lookup to main group names.
        return aPrefixForAtom(atno, mainGroupOnly, true);
    }

    /**
     * Returns the replacement ("a") prefix of the element, such as 'aza' for N.
     * @param mainGroupOnly if true, only the main group elements are named
     * @param failIfUnknown if true, an unsupported element causes a failure
     * instead of returning null
     */
    static String aPrefixForAtom(int atno, boolean mainGroupOnly, boolean failIfUnknown) {
        // This check runs before any lookup, so numbers above 109 throw UnsupportedError even when
        // failIfUnknown is false.
        if (atno > 109) {
            throw new IUPACNamer.UnsupportedError("Invalid element number: " + atno);
        }
        switch (atno) {
        case B: return "bora";
        case C: return "carba";
        case N: return "aza";
        case O: return "oxa";
        case F: return "fluora";
        // Al and In are the only elements whose prefix here depends on mainGroupOnly.
        case Al: return mainGroupOnly ? "aluma" : "alumina";
        case Si: return "sila";
        case P: return "phospha";
        case S: return "thia";
        case Cl: return "chlora";
        case Ga: return "galla";
        case Ge: return "germa";
        case As: return "arsa";
        case Se: return "selena";
        case Br: return "broma";
        case In: return mainGroupOnly ? "indiga" : "inda";
        case Sn: return "stanna";
        case Sb: return "stiba";
        case Te: return "tellura";
        case I: return "ioda";
        case Hg: return "mercura";
        case Tl: return "thalla";
        default:
            // Everything not matched above, including Pb, Bi, Po and At, is found only when
            // mainGroupOnly is false; with the flag set these elements reach the failure-or-null
            // step below.
            if (!mainGroupOnly) {
                switch (atno) {
                case He: return "hela";
                case Li: return "litha";
                case Be: return "berylla";
                case Ne: return "neona";
                case Na: return "soda";
                case Mg: return "magnesa";
                case Ar: return "argona";
                case K: return "potassa";
                case Ca: return "calca";
                case Sc: return "scanda";
                case Ti: return "titana";
                case V: return "vanada";
                case Cr: return "chroma";
                case Mn: return "mangana";
                case Fe: return "ferra";
                case Co: return "cobalta";
                case Ni: return "nickela";
                case Cu: return "cupra";
                case Zn: return "zinca";
                case Kr: return "kryptona";
                case Rb: return "rubida";
                case Sr: return "stronta";
                case Y: return "yttra";
                case Zr: return "zircona";
                case Nb: return "nioba";
                case Mo: return "molybda";
                case Tc: return "techneta";
                case Ru: return "ruthena";
                case Rh: return "rhoda";
                case Pd: return "pallada";
                case Ag: return "argenta";
                case Cd: return "cadma";
                case Xe: return "xenona";
                case Cs: return "caesa";
                case Ba: return "bara";
                case La: return "lanthana";
                case Ce: return "cera";
                case Pr: return "praseodyma";
                case Nd: return "neodyma";
                case Pm: return "prometha";
                case Sm: return "samara";
                case Eu: return "europa";
                case Gd: return "gadolina";
                case Tb: return "terba";
                case Dy: return "dysprosa";
                case Ho: return "holma";
                case Er: return "erba";
                case Tm: return "thula";
                case Yb: return "ytterba";
                case Lu: return "luteta";
                case Hf: return "hafna";
                case Ta: return "tantala";
                case W: return "tungsta";
                case Re: return "rhena";
                case Os: return "osma";
                case Ir: return "irida";
                case Pt: return "platina";
                case Au: return "aura";
                case Pb: return "plumba";
                case Bi: return "bisma";
                case Po: return "polona";
                case At: return "astata";
                case Rn: return "radona";
                case Fr: return "franca";
                case Ra: return "rada";
                case Ac: return "actina";
                case Th: return "thora";
                case Pa: return "protactina";
                case U: return "urana";
                case Np: return "neptuna";
                case Pu: return "plutona";
                case Am: return "america";
                case Cm: return "cura";
                case Bk: return "berkela";
                case Cf: return "californa";
                case Es: return "einsteina";
                case Fm: return "ferma";
                case Md: return "mendeleva";
                case No: return "nobela";
                case Lr: return "lawrenca";
                case Rf: return "rutherforda";
                case Db: return "dubna";
                case Sg: return "seaborga";
                case Bh: return "bohra";
                case Hs: return "hassa";
                case Mt: return "meitnera";
                case Ds: return "darmstadta";
                default: break;
                }
            }
            // Unmatched input, such as H, 0 or a negative number, throws here by default or
            // returns null when failIfUnknown is false.
            if (failIfUnknown) {
                throw new IUPACNamer.Failure("Unsupported element number: " + atno);
            }
            return null;
        }
    }

    /**
     * Returns the "a" suffix of the element, or null if it is not supported.
     */
    static String aSuffixForAtom(int atno) {
        if (atno == S) return "sulfa";
        if (atno == O) return "oxida";
        // Falls back to the main-group prefix without failing, so an element missing from that
        // list yields null. Numbers above 109 still throw from aPrefixForAtom.
        return aPrefixForAtom(atno, true, false);
    }

    /**
     * Returns the substituent form of the element name (such as 'cuprio' for
     * copper).
     */
    static String elementNameAsSubstituent(String name) {
        // These ten names get fixed forms; all other names go through the suffix-stripping rule
        // below.
        if ("arsenic".equals(name)) return "arsenio";
        if ("copper".equals(name)) return "cuprio";
        if ("gold".equals(name)) return "aurio";
        if ("iron".equals(name)) return "ferrio";
        if ("lead".equals(name)) return "plumbio";
        if ("manganese".equals(name)) return "manganio";
        if ("phosphorus".equals(name)) return "phosphorio";
        if ("silicon".equals(name)) return "silicio";
        if ("silver".equals(name)) return "argentio";
        if ("tin".equals(name)) return "stannio";
        int length = name.length();
        String stem = name;
        // "ium" is tested before "um", so "sodium" becomes "sod" + "io" = "sodio", while
        // "platinum" becomes "platin" + "io" = "platinio". "fluorine" becomes "fluorio", "mercury"
        // loses its "y" to give "mercurio", and a name matching none of these, such as "carbon",
        // gets "io" appended whole. name must be non-null and non-empty, because charAt(length -
        // 1) is reached when no ending matches.
        if (name.endsWith("ium")) {
            stem = name.substring(0, length - 3);
        } else if (name.endsWith("um")) {
            stem = name.substring(0, length - 2);
        } else if (name.endsWith("ine")) {
            stem = name.substring(0, length - 3);
        } else if (name.charAt(length - 1) == 'y') {
            stem = name.substring(0, length - 1);
        }
        return stem + "io";
    }

    /**
     * Returns true if among the hetero atoms there is at least one nitrogen
     * atom, which is indicated by the different ending of rings.
     */
    private static boolean hasNitro(HeteroAnalyser.HeteroAtom[] atoms) {
        // Scans from the last entry back to the first; an empty array returns false.
        for (int i=atoms.length; --i>=0; ) {
            if (atoms[i].atno==N) return true;
        }
        return false;
    }

    /**
     * Only main group elements from groups 13 to 17 have a value; H, noble gases, s-block and
     * transition elements get −1, which callers treat as unknown.
     */
    public static int standardValence(int atno) {
        switch (atno) {
        case B: return 3;
        case C: return 4;
        case N: return 3;
        case O: return 2;
        case F: return 1;
        case Al: return 3;
        case Si: return 4;
        case P: return 3;
        case S: return 2;
        case Cl: return 1;
        case Ga: return 3;
        case Ge: return 4;
        case As: return 3;
        case Se: return 2;
        case Br: return 1;
        case In: return 3;
        case Sn: return 4;
        case Sb: return 3;
        case Te: return 2;
        case I: return 1;
        case Tl: return 3;
        case Pb: return 4;
        case Bi: return 3;
        case Po: return 2;
        case At: return 1;
        }
        return -1;
    }

    /**
     * Returns true if the atom is abnormal, meaning its explicit bonding number
     * (including hydrogen) is not normal for its element.
     */
    public static boolean hasNonStandardBondingNumber(MolAtom atom) {
        int atno = atom.getAtno();
        // getRealValence is taken from the original atom with its charge and radical adjusted, so
        // it can differ from the plain valence of the atom passed in.
        int stdval = standardValence(atno);
        int val = getRealValence(atom);
        // An element with no standard valence, or a real valence of 0, is never reported as
        // abnormal; for example N with a real valence of 4 returns true, and with 3 it returns
        // false.
        if (stdval<0 || val==0) return false;
        return val != stdval;
    }

    /**
     * Returns true if the atom has a radical on it.
     */
    public static boolean isRadical(MolAtom atom) {
        // Charge is taken into account here, unlike calls that pass true for ignorecharge.
        return radicalCount(atom, false)>0;
    }

    public static int effectiveRadicalCount(MolAtom atom, boolean ignorecharge) {
        int rad = radicalCount(atom, ignorecharge);
        // The alias is read from the original atom, not from the working copy.
        String alias = SubmoleculeBuilder.originalAtom(atom).getAliasstr();
        // A "substituent" alias takes one radical away, so the result can be −1 when radicalCount
        // returns 0.
        if ("substituent".equals(alias)) --rad;
        return rad;
    }

    /**
     * Returns the charge corrected radical count of the atom.
     *
     * @param ignorecharge If this parameter is false, the charge is taken into account.
     */
    public static int radicalCount(MolAtom atom, boolean ignorecharge) {
        // A radical count stored on the atom is returned as it is, with no charge correction.
        if (atom.getRadicalCount()>0) return atom.getRadicalCount();
        int atno = atom.getAtno();
        // Heptavalent Br and trivalent F are treated as having no radicals before the
        // oxidation-state table is consulted.
        if (atno==Br && atom.getValence()==7) return 0;
        if (atno==F && atom.getValence()==3) return 0;

    // grab the "real" valence of the atom
    // radicals do not count but charges do
        int val = atom.getValence();
        // With charge counted, an atom of valence 3 and charge −1 is checked as valence 4.
        if (!ignorecharge) val += Math.abs(atom.getCharge());

    // check if this is a normal valence of the element, then it is normal
        int os = MolAtom.numoxstatesOf(atno);
        // A total that matches any oxidation state listed for the element means no radical.
        while (--os>=0) {
            if (val == MolAtom.oxstateOf(atno, os)) return 0;
        }

    // just compute the difference from the default valence otherwise
        int stdval = standardValence(atno);
        // Elements without a standard valence are reported as having no radicals.
        if (stdval == -1) return 0; // means we don't know, assume full
        int radicals = stdval-val;
        // A total above the standard valence is clamped to 0. For C (standard 4) with total 3, and
        // 3 not among its listed states, the result is 4 − 3 = 1.
        if (radicals<0) radicals = 0;
        return radicals;
    }

    /**
     * The original atom is passed, so both the radical count and the "substituent" alias check
     * refer to it.
     */
    static boolean isRealRadical(MolAtom atom) {
        return effectiveRadicalCount(SubmoleculeBuilder.originalAtom(atom),
        false)>0;
    }

    /** Symbols for substituent suffixes. */
    final static String[] substituentEnding =
    {"e", "yl", "ylidene", "ylidyne"};

    /**
     * radcnt indexes substituentEnding, so only 0 to 3 are valid (0 "e", 1 "yl", 2 "ylidene", 3
     * "ylidyne"); any other value throws ArrayIndexOutOfBoundsException.
     */
    static String ylSuffix(int radcnt) {
        return substituentEnding[radcnt];
    }

    /**
     * The radical count comes from a, while the ionic type comes from original. The result is null
     * only when a has neither charge nor radicals, or when no ionic suffix applies and subfix is
     * false.
     */
    static String suffix(MolAtom a, MolAtom original, boolean ignore_rad, boolean subfix) {
        int chg = a.getCharge();
        // rad indexes substituentEnding below, so it has to stay within 0 to 3.
        int rad = radicalCount(a, false);
        if (chg == 0 && rad == 0) return null; // simple case, no suffix

    // where is the charge
        int ct = getIonicType(original);

        String suff = null;
        // Ionic types 3, −1, 1, 2 and −2 always choose a suffix. Type 0 chooses "ide" only for
        // charge −1, and any other type throws.
        switch (ct) {
            case 3 :
                suff = "ium+ylium";
                break;
            case -1 :
                suff = "uide";
                break;
            case 0 :
                if (chg == -1)
                    suff = "ide";
                break;
            case 1 :
                suff = "ylium";
                break;
            case 2 :
                suff = "ium";
                break;
            case -2 :
                suff = "ide";
                break;
            default : throw new IUPACNamer.Failure("Unknown case");
        }

        // When no ionic suffix was chosen, subfix still returns the plain radical ending, such as
        // "yl" for one radical or "e" for none.
        if (suff == null) return subfix ? substituentEnding[rad] : null;
    // add ionic multiplier, if appropriate
        if (ignore_rad && ct != 3 && Math.abs(chg)>1)
            suff = diMultiplier(Math.abs(chg))+suff;

    // add ending
        if (subfix && rad != 0) {
            // For charge +1, ionic type 2 and one radical with subfix set, "ium" is combined with
            // "yl" through Util.appendRemovingVowel. When ignore_rad is true and |chg| > 1, the
            // multiplier is added first; for example charge −2 with type −2 gives "diide". Type 3
            // never gets a multiplier.
            StringBuffer sb = new StringBuffer();
            sb.append(suff);
            Util.appendRemovingVowel(substituentEnding[rad], sb);
            return sb.toString();
        }
        return suff;
    }


    /**
     * Returns the stero constant contained in a <CODE>beldetia.struc.Molecule</CODE>
     * object, or <CODE>0</CODE> if stereochemistry of the atom has not been defined.
     */
    private final static int REL_STEREO_BITS = 10;
    /**
     * The low REL_STEREO_BITS (10) bits hold the chirality value. For atoms in stereo group type
     * 2, the group number is stored above them, so a value of 16 in group 2 becomes 16 | (2 << 10)
     * = 2064. The atom must belong to SubmoleculeBuilder.globalMolecule after mapping to its
     * original; otherwise the result is 0.
     */
    static int getChirality(MolAtom atom) {
        MolAtom a = SubmoleculeBuilder.originalAtom(atom);
        int atom0 = SubmoleculeBuilder.globalMolecule.indexOf(a);
        if (atom0==-1) return 0;
        int sh = SubmoleculeBuilder.globalMolecule.getChirality(atom0);
        // A chirality value of exactly 3 is reported as 0, the same as an atom without defined
        // stereo.
        if (sh == 3) return 0;
        if (a.getStereoGroupType() == 2) { // keep the stereo group number in the high bits
            sh |= a.getStereoGroupNumber() << REL_STEREO_BITS;
        } 
        return sh;
    }
    
    /**
     * The eight descriptor codes 0 to 7 fit inside the low REL_STEREO_BITS, so a group number
     * above them is kept when the two are ORed together.
     */
    public static final int STEREO_CIS = 0;

    public static final int STEREO_TRANS = 1;

    public static final int STEREO_R = 2;

    public static final int STEREO_S = 3;
    
    public static final int STEREO_r = 4;
    
    public static final int STEREO_s = 5;
    
    public static final int STEREO_M = 6;

    public static final int STEREO_P = 7;
    
    /** 
     * Symbolical representation of stereo descriptors. 
     */
    public static String stereoDescriptorString(int chirality) {
        String ret = "?";
        // Any bit above the low 10 marks the descriptor as relative, which adds "*" to R, S, r and
        // s only; Z, E, M and P never get it.
        boolean rel = chirality>>REL_STEREO_BITS != 0;
        // Only the low bits pick the descriptor. For example 2051 (3 | 2048) gives "S*". The input
        // must already be a STEREO_ code: a raw value such as 16 throws.
        chirality &= (1<<REL_STEREO_BITS)-1;
        switch (chirality) {
            case STEREO_CIS:
                ret = "Z";
                break;
            case STEREO_TRANS:
                ret = "E";
                break;
            case STEREO_R:
                ret = rel ? "R*" : "R";
                break;
            case STEREO_S:
                ret = rel ? "S*" : "S";
                break;
            case STEREO_r:
                ret = rel ? "r*" : "r";
                break;
            case STEREO_s:
                ret = rel ? "s*" : "s";
                break;
            case STEREO_M:
                ret = "M";
                break;
            case STEREO_P:
                ret = "P";
                break;
            default:
                throw new IUPACNamer.Failure("Unknown stereodescriptor: "+chirality);
        }
        return ret;
    }

    /**
     * Returns the CXN stero constant representing R and S configurations.
     */
    public static int chiralStereoConstant(int shape) {
        // The high bits are copied unchanged and only the low 10 bits are translated. For example
        // 2064 keeps rel = 2048 and maps 16 to STEREO_S, returning 2051.
        int rel = (shape>>REL_STEREO_BITS)<<REL_STEREO_BITS;
        switch (shape&((1<<REL_STEREO_BITS)-1)) {
            case 8 :
                return STEREO_R | rel;
            case 16 :
                return STEREO_S | rel;
            case 32 :
                return STEREO_r | rel;
            case 64 :
                return STEREO_s | rel;
            case 256:
                return STEREO_M | rel;
            case 128:
                return STEREO_P | rel;
            default:
                throw new IUPACNamer.Failure("Unknown chirality: "+(shape&((1<<REL_STEREO_BITS)-1)));
        }
    }

    /**
     * Returns the CXN stero constant representing cis and trans configurations.
     */
    public static int bondStereoConstant(int b) {
        // Only the two raw values 128 (cis) and 64 (trans) are accepted; anything else throws.
        switch(b) {
        case 128: return STEREO_CIS;
        case 64: return STEREO_TRANS;
        
        }
        throw new IUPACNamer.Failure("Unknown bond stereo");
    }
    
    static int getHCount(MolAtom a) {
        // Counts implicit and explicit hydrogens alike, whatever their isotope.
        return a.getImplicitHcount() + a.getExplicitHcount();
    }

    static int getNonIsotopeHCount(MolAtom a) {
        int hcount = 0;
        int explhcount = a.getExplicitHcount();
        // Ligands are only scanned when there are explicit hydrogens. A hydrogen ligand counts
        // only when its mass number is 0, so a deuterium ligand with mass number 2 is skipped.
        if (explhcount > 0) {
            for (int i = a.getBondCount(); --i>=0;) {
                MolAtom sea = a.getLigand(i);
                if (sea.getAtno() == 1 && sea.getMassno() == 0)
                    hcount++;
            }
        }
        // Implicit hydrogens are always added, since they carry no isotope.
        return hcount + a.getImplicitHcount();
    }

    /**
     * Returns the ionic type of the original atom as computed by
     * <CODE>LonePairCounter</CODE>.
     */
    static int getIonicType(MolAtom atom) {
        SubmoleculeBuilder.getParentAtom(atom);
        // The atom is replaced by its original before the lookup, so LonePairCounter sees the atom
        // inside its own parent molecule.
        atom = SubmoleculeBuilder.originalAtom(atom);
        MoleculeGraph mol = atom.getParent();
        return LonePairCounter.getIonicType(mol, atom);
    }

    /**
     * Returns the valence of the atom, considering charge and radicals.
     */
    static int getRealValence(MolAtom a){
        // Valence and charge come from the original atom, so charges or radicals on the working
        // copy do not count here.
        MolAtom original = SubmoleculeBuilder.originalAtom(a);
        int bnum = original.getValence();
        int chg = original.getCharge();
        int itype = getIonicType(a);

        // Types 2 and −2 subtract the charge and types 1 and −1 add it; any other type leaves the
        // bond count unchanged. For example valence 4, charge +1 and type 2 give 3, while valence
        // 3, charge −1 and type −1 give 2.
        switch (itype) {
        case -2 :
            bnum -= chg;
            break;
        case 1 :
            bnum += chg;
            break;
        case 2 :
            bnum -= chg;
            break;
        case -1 :
            bnum += chg;
            break;
        }

        // Radical codes 1, 2 or 6 or 10, and 3 or 7 or 11 add 1, 2 and 3 to the count; any other
        // code adds nothing.
        switch (original.getRadical()) {
            case 2 :
            case 6 :
            case 10 :
                bnum += 2;
                break;
            case 3 :
            case 7 :
            case 11 :
                bnum += 3;
                break;
            case 1 :
                ++bnum;
                break;
        }

        return bnum;
    }

    static boolean isRingAtom(MolAtom a) {
        // Unlike most helpers here, the atom is used as given, without mapping to its original, so
        // the ring test applies to the molecule that currently owns it.
        MoleculeGraph m = a.getParent();
        int idx = m.indexOf(a);
        int[][] sssr = m.getSSSR();
        for (int i = sssr.length; --i>=0; ) {
            // The atom counts as a ring atom when its index appears in any ring of the smallest
            // set of smallest rings.
            if (Util.contains(sssr[i], idx)) return true;
        }
        return false;
    }
}
