package beldetia.jchem.db;

/**
 * Thrown when more searches were started in the last minute than the licence allows.
 */
public class MaxSearchFrequencyExceededException extends DatabaseSearchException {

    public MaxSearchFrequencyExceededException() {
        super("Too many searches in the last minute.");
    }
}
