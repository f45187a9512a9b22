package beldetia.util.concurrent.util;

import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.ExecutionException;

/**
 * A {@link WorkUnit} which stores the input set with {@link #setInput}
 * and passes it to {@link #process} when called.
 * @see #setInput
 */
public abstract class AbstractWorkUnit implements WorkUnit {

    private Object input;

    /**
     * Sets the input of the {@link AbstractWorkUnit}.
     */
    public final void setInput(Object input) throws ExecutionException {
        // The input is stored until the next setInput; call() may be invoked again with the same
        // input.
        this.input = input;
    }

    public final Object call() throws Exception {
        return process(input);
    }

    public abstract Object process(Object input) throws Exception;
}
