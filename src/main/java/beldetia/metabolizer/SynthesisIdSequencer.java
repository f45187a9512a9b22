package beldetia.metabolizer;

/**
 * Gives the numbers of the synthesis codes of substrates that have none, so that the codes
 * are unique within a run of the virtual machine.
 */
public class SynthesisIdSequencer {

    private static SynthesisIdSequencer instance = null;

    private long index = 0;

    private SynthesisIdSequencer() {
    }

    public static synchronized SynthesisIdSequencer getInstance() {
        if (instance == null) {
            instance = new SynthesisIdSequencer();
        }
        return instance;
    }

    /**
     * Advances the sequence by the given step and returns the new number (the first call
     * with step 1 gives 1).
     */
    public synchronized long getNextIndex(int step) {
        index += step;
        return index;
    }
}
