package beldetia.marvin.alignment;

/**
 * An AlignmentException is an exception specialized for alignment related
 * problems. This exception may be thrown by any method of Alignment or
 * MultipleAlignment, if the program cannot achieve the desired result. This
 * exception indicates that someone should change the parameters, and try again.
 */
public class AlignmentException extends Exception {

    /**
     * Construct an AlignmentException with no specified detail message.
     */
    public AlignmentException() {
        super();
    }

    /**
     * Construct an AlignmentException with a specified exception.
     *
     * @param e a thrown exception.
     */
    public AlignmentException(Throwable e) {
        super(e);
    }

    /**
     * Construct an AlignmentException with the specified detail message.
     *
     * @param message the detail message.
     */
    public AlignmentException(String message) {
        super(message);
    }

}
