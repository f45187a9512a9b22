package beldetia.descriptors;

/**
 * A function of bounded variables for the {@link Optimizer} to minimize. Dependent variables
 * (such as weights) only matter relative to each other.
 */
public interface OptimizerProblem {

    /** Returns the value of the function at the given variables. */
    float f(float[] variables);

    int nVariables();

    float variableMinValue(int i);

    float variableMaxValue(int i);

    boolean isIndependentVariable(int i);
}
