package beldetia.clustering.tools.simpleeval;

/**
 * An expression node with an integer value.
 */
public interface OperatorInt extends Operator {

    Integer evaluate();

    int evaluateInt();
}
