package beldetia.clustering.tools.simpleeval;

/**
 * Text form of expressions.
 */
public class EvalUtil {

    private EvalUtil() {
    }

    /**
     * Returns "op1 sign op2"; an operand that binds looser than the operator (a greater
     * precedence) is put in parentheses, and so is a right operand of equal precedence.
     */
    public static String toString(Operator op1, Operator op2, String sign, int precedence,
                                  boolean symbolic) {
        String s1 = op1.toString(symbolic);
        String s2 = op2.toString(symbolic);
        if (op1.getPrecedence() > precedence) {
            s1 = "(" + s1 + ")";
        }
        if (op2.getPrecedence() >= precedence && op2.getPrecedence() > 0) {
            s2 = "(" + s2 + ")";
        }
        return s1 + sign + s2;
    }
}
