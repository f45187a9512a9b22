package beldetia.jep;

/**
 * A Chemical Terms function that needs the {@link Evaluator} it was compiled by (e.g. to compile
 * expressions of its own with the same functions and variables).
 */
public interface EvaluatorFunction {

    void setEvaluator(Evaluator evaluator);
}
