package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.ExecutionException;

/**
 * A work unit made of several work units: the input is an array with one element for each,
 * and the result is the array of their results.
 */
public class CompositeWorkUnit implements WorkUnit {

    protected WorkUnit[] workUnits;

    public CompositeWorkUnit(WorkUnit[] workUnits) {
        this.workUnits = workUnits;
    }

    /**
     * Gives element i of the input array to work unit i.
     */
    public void setInput(Object input) throws ExecutionException {
        Object[] in = (Object[]) input;
        for (int i = 0; i < workUnits.length; ++i) {
            workUnits[i].setInput(in[i]);
        }
    }

    /**
     * Returns the results of the work units, in their order.
     */
    public Object call() throws Exception {
        Object[] r = new Object[workUnits.length];
        for (int i = 0; i < workUnits.length; ++i) {
            r[i] = workUnits[i].call();
        }
        return r;
    }
}
