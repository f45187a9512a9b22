/*
 * Maps each accuracy level to the VolumeOverlap mode that Alignment reads through getMode: NORMAL
 * to ATOMIC, ACCURATE to FULL, FAST to SELECTED.
 */
package beldetia.marvin.alignment;

public enum AlignmentAccuracyMode {

    NORMAL(VolumeOverlap.MODE.ATOMIC),
    ACCURATE(VolumeOverlap.MODE.FULL),
    FAST(VolumeOverlap.MODE.SELECTED);
    private VolumeOverlap.MODE mode;

    private AlignmentAccuracyMode(VolumeOverlap.MODE mode) {
        this.mode = mode;
    }

    public VolumeOverlap.MODE getMode() {
        return mode;
    }
}
