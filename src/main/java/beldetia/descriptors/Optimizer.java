package beldetia.descriptors;

/**
 * Minimizes the function of an {@link OptimizerProblem} by a compass (pattern) search
 * within the bounds of the variables: starting from the middle of the ranges, each variable
 * is moved by the step up and down while that lowers the function; when no move helps, the
 * steps are halved. The search ends after the given number of iterations, when the steps
 * are below the allowed error of the variables (relative to their ranges), or when an
 * iteration improves the function by less than its allowed error.
 */
public class Optimizer {

    private final OptimizerProblem problem;

    private float[] variables;

    public Optimizer(OptimizerProblem problem) {
        this.problem = problem;
    }

    public void optimize(int iterations, float maxErrorInF, float maxErrorInX) {
        int n = problem.nVariables();
        variables = new float[n];
        float[] steps = new float[n];
        for (int i = 0; i < n; i++) {
            float min = problem.variableMinValue(i);
            float max = problem.variableMaxValue(i);
            variables[i] = (min + max) / 2;
            steps[i] = (max - min) / 4;
        }
        float value = problem.f(variables);
        for (int it = 0; it < iterations; it++) {
            float start = value;
            boolean moved = false;
            for (int i = 0; i < n; i++) {
                for (int dir = -1; dir <= 1; dir += 2) {
                    float old = variables[i];
                    float x = Math.max(problem.variableMinValue(i), Math.min(problem.variableMaxValue(i), old + dir * steps[i]));
                    if (x == old) {
                        continue;
                    }
                    variables[i] = x;
                    float v = problem.f(variables);
                    if (v < value) {
                        value = v;
                        moved = true;
                        break;
                    }
                    variables[i] = old;
                }
            }
            if (!moved) {
                boolean small = true;
                for (int i = 0; i < n; i++) {
                    steps[i] /= 2;
                    float range = problem.variableMaxValue(i) - problem.variableMinValue(i);
                    small &= steps[i] < maxErrorInX * range;
                }
                if (small) {
                    break;
                }
            } else if (start - value < maxErrorInF * Math.abs(start) && it > 0) {
                break;
            }
        }
    }

    /** Returns the variables found. */
    public float[] getVariables() {
        return variables;
    }
}
