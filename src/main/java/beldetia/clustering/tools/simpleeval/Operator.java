package beldetia.clustering.tools.simpleeval;

/**
 * A node of an arithmetic expression: a variable, a constant or an operator on other nodes.
 * A smaller precedence binds tighter: leaves 0, multiplication 3, addition 4.
 */
public interface Operator {

    /**
     * Returns the value of the expression.
     */
    Number evaluate();

    /**
     * Returns the expression as text: with variable names if symbolic, with their values
     * otherwise.
     */
    String toString(boolean symbolic);

    int getPrecedence();

    /**
     * Clears the usage marks of the variables below this node.
     */
    void clearUsage();

    /**
     * Marks the variables below this node as used.
     */
    void setUsage();

    /**
     * Recomputes the usage marks of the variables below this node.
     */
    void checkUsage();

    boolean isUsed();
}
