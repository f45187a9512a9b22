package beldetia.sss.search;

/**
 * Tells which target properties the query needs to be computed before matching (ring data,
 * hydrogen counts, aromaticity, chirality, ...). The query's SMARTS expressions set them; the
 * target takes them over by {@link #fill(InitializationIndicator)}.
 */
class InitializationIndicator {

    boolean isAllHydrogensNeeded = false;
    boolean isAromaticityNeeded = false;
    boolean isChiralityNeeded = false;
    boolean isComponentNumberNeeded = false;
    boolean isConnectionNeeded = false;
    boolean isExplicitConnectionsNeeded = false;
    boolean isHydrogenCountNeeded = false;
    boolean isMapNeeded = false;
    boolean isRingBondCountNeeded = false;
    boolean isRingCountNeeded = false;
    boolean isRingMembershipNeeded = false;
    boolean isRingSizeNeeded = false;
    boolean isValenceNeeded = false;

    /**
     * Sets every flag to false.
     */
    void clear() {
        isAllHydrogensNeeded = false;
        isAromaticityNeeded = false;
        isChiralityNeeded = false;
        isComponentNumberNeeded = false;
        isConnectionNeeded = false;
        isExplicitConnectionsNeeded = false;
        isHydrogenCountNeeded = false;
        isMapNeeded = false;
        isRingBondCountNeeded = false;
        isRingCountNeeded = false;
        isRingMembershipNeeded = false;
        isRingSizeNeeded = false;
        isValenceNeeded = false;
    }

    /**
     * Adds the needs of the other indicator to these: a flag set there is set here. A
     * <code>null</code> indicator adds nothing.
     */
    void fill(InitializationIndicator other) {
        if (other == null) {
            return;
        }
        isAllHydrogensNeeded |= other.isAllHydrogensNeeded;
        isAromaticityNeeded |= other.isAromaticityNeeded;
        isChiralityNeeded |= other.isChiralityNeeded;
        isComponentNumberNeeded |= other.isComponentNumberNeeded;
        isConnectionNeeded |= other.isConnectionNeeded;
        isExplicitConnectionsNeeded |= other.isExplicitConnectionsNeeded;
        isHydrogenCountNeeded |= other.isHydrogenCountNeeded;
        isMapNeeded |= other.isMapNeeded;
        isRingBondCountNeeded |= other.isRingBondCountNeeded;
        isRingCountNeeded |= other.isRingCountNeeded;
        isRingMembershipNeeded |= other.isRingMembershipNeeded;
        isRingSizeNeeded |= other.isRingSizeNeeded;
        isValenceNeeded |= other.isValenceNeeded;
    }
}
