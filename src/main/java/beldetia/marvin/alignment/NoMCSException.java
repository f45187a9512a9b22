/*
 * Alignment exception raised when no MCS is found; its message gives the size limit.
 */
package beldetia.marvin.alignment;

public class NoMCSException extends AlignmentException {


    public NoMCSException(int sizeLimit) {
        super("No MCS was found for the given atomsize. please decrease size. MCS size limit: " + sizeLimit);
    }
}
