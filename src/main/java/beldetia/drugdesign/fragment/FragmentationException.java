package beldetia.drugdesign.fragment;

/**
 * Thrown when a molecule cannot be fragmented or its fragments cannot be joined.
 */
public class FragmentationException extends Exception {

    public FragmentationException(String message) {
        super(message);
    }
}
