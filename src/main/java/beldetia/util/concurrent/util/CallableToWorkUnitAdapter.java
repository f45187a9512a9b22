package beldetia.util.concurrent.util;

import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.Callable;

/**
 * Adapts {@link Callable}s to the {@link WorkUnit} interface: the input
 * is the Callable to be called.
 * @see WorkUnit
 */
public class CallableToWorkUnitAdapter implements WorkUnit {

    private Callable callable;

    public Object call() throws Exception {
        return callable.call();
    }

    /**
     * A non-Callable input fails here with ClassCastException rather than at call().
     */
    public void setInput(Object input) {
        this.callable = (Callable)input;
    }
}
