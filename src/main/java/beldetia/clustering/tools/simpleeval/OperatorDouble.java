package beldetia.clustering.tools.simpleeval;

/**
 * An expression node with a floating-point value.
 */
public interface OperatorDouble extends Operator {

    Double evaluate();

    double evaluateDouble();
}
