/*
 * Abstract base that fixes the error type to EXTERNAL; subclasses supply the actual check.
 */
package beldetia.checkers;

public abstract class ExternalStructureChecker extends AbstractStructureChecker {

	public ExternalStructureChecker() {
		super(StructureCheckerErrorType.EXTERNAL);
	}

}
