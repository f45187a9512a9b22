package beldetia.marvin.modelling.struc;

/**
 * Flags of the descriptors of {@link myMolecule}.
 */
public interface myMoleculeConstants {

    /** Bond descriptor: the bond is in a ring. */
    int B_R_INRING = 0x20;

    /** Bond descriptor: the bond is in a ring of at most six atoms. */
    int B_R_INSMALLRING = 0x40;

    /** Ring flag: all bonds of the ring are aromatic. */
    int R_AROMATIC = 2;
}
