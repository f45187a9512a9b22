package beldetia.struc;

/**
 * Interface for the definition of the stereo property
 * constants that are shared across various classes.
 */
public interface StereoConstants {
    /**
     * Value for MolAtom.getExtraAtomValue field, indicating tetrahedral stereo
     * at that atom.
     */
	int PARITY_TETRAHEDRAL = 1;
    /**
     * Value for MolAtom.getExtraAtomValue field, indicating allene type stereo
     * at the central atom.
     */
	int PARITY_ALLENE = 2;
    /**
     * Xtra value elements, indicating a stereocenter with odd parity.
     */
	int PARITY_ODD = 1;
	int PARITY_EVEN = 2;
	int PARITY_UNSPEC = 4;
	/**
	 * EITHER is 3, meaning both the odd and even bits are set. MASK is 7, which covers the three
	 * parity bits.
	 */
	int PARITY_EITHER = PARITY_ODD + PARITY_EVEN;

    int PARITY_MASK           = PARITY_ODD + PARITY_EVEN + PARITY_UNSPEC;

	int CHIRALITYSUPPORT_NONE     = 0;
	int CHIRALITYSUPPORT_SELECTED = 1;
	int CHIRALITYSUPPORT_ALL      = 2;

	/**
	 * The chirality bits start at 8, above the parity mask, so they can share an int with parity.
	 * CHIRALITY_MASK is 24.
	 */
	int CHIRALITY_R = 8;
	int CHIRALITY_S = 16;
	int CHIRALITY_r = 32;
	int CHIRALITY_s = 64;
    int CHIRALITY_P = 128;
    int CHIRALITY_M = 256;
	int CHIRALITY_MASK = CHIRALITY_R + CHIRALITY_S;
    
	/**
	 * The mask is 96, made of the r and s bits, and those two bits are reused as SPECIFIC and
	 * EITHER.
	 */
	int ATOMSTEREO_MASK = CHIRALITY_r + CHIRALITY_s;
	int ATOMSTEREO_NONE = 0;
	int ATOMSTEREO_SPECIFIC = CHIRALITY_r;
	int ATOMSTEREO_EITHER = CHIRALITY_s;

	/**
	 * TRANS and CIS have the same values as CHIRALITY_s and CHIRALITY_P. CTUMASK is 448, made of
	 * 64+128+256. CTUNKNOWN is 512 and lies outside that mask.
	 */
	int TRANS = 64;
	int CIS = 128;
	int CTUNSPEC = 256;
	int CTUMASK = 448;
	int CTUNKNOWN = 512;

    // dearomatization status for molecular objects
    int DBS_ALL = 0;    // all bonds without errors in kekule structure
    int DBS_MARKED = 1; // some bonds without errors in kekule structure
    int DBS_NONE = 2;   // no bonds are kekulized

	/**
	 * These are sequential codes, not bit flags.
	 */
	int STGRP_NONE = 0;
	int STGRP_ABS = 1;
	int STGRP_OR = 2;
	int STGRP_AND = 3;
}
