/*
 * Alignment exception type with no message of its own.
 */
package beldetia.marvin.alignment;

public class NoConstraintException extends AlignmentException {
}
