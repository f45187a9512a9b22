package beldetia.marvin.util.codeassist;

import beldetia.jep.UserParam;

/**
 * An item the code assist can offer while a Chemical Terms expression is typed: a function, a
 * calculator plug-in function, a user-defined macro or a named constant. Items are ordered by
 * name.
 */
public interface Completable extends Comparable<Completable> {

    /**
     * The kinds of completion items.
     */
    enum CompletableType {
        /** A Chemical Terms function of the evaluator configuration. */
        FUNCTION,
        /** A function computed by a calculator plug-in. */
        PLUG_IN,
        /** A macro written by the user. */
        USER_DEFINED,
        /** A named value (e.g. a functional group or a named molecule) of the evaluator. */
        CONSTANT
    }

    /**
     * @return the name as it is written in an expression
     */
    String getName();

    /**
     * @return the description (simple html tags allowed)
     */
    String getDescription();

    /**
     * @return an example of use (simple html tags allowed)
     */
    String getExample();

    /**
     * @return the formal parameters, an empty array if there are none
     */
    UserParam[] getParameters();

    /**
     * @return the kind of this item
     */
    CompletableType getType();
}
