package beldetia.struc;

/**
 * Hybridization state values of atoms (as in {@link MolAtom#getHybridizationState()}).
 */
public interface HybridizationStateConsts {
    /** Unknown hybridization. */
    int HS_UNKNOWN = MolAtom.HS_UNKNOWN;
    /** s orbital only (hydrogen). */
    int HS_S = MolAtom.HS_S;
    /** sp hybridization. */
    int HS_SP = MolAtom.HS_SP;
    /** sp2 hybridization. */
    int HS_SP2 = MolAtom.HS_SP2;
    /** sp3 hybridization. */
    int HS_SP3 = MolAtom.HS_SP3;
}
