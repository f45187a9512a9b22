package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.InputProducer;

import java.util.concurrent.ExecutionException;

/**
 * An input producer made of several producers: each input is the array of the next inputs of
 * all of them; the inputs end when any of them ends.
 */
public class CompositeInputProducer implements InputProducer {

    protected InputProducer[] inputProducers = new InputProducer[0];

    public CompositeInputProducer() {
    }

    public CompositeInputProducer(InputProducer[] producers) {
        setInputProducers(producers);
    }

    protected void setInputProducers(InputProducer[] producers) {
        inputProducers = producers;
    }

    public boolean hasNext() throws InterruptedException, ExecutionException {
        if (inputProducers.length == 0) {
            return false;
        }
        for (int i = 0; i < inputProducers.length; ++i) {
            if (!inputProducers[i].hasNext()) {
                return false;
            }
        }
        return true;
    }

    public Object getNext() throws InterruptedException, ExecutionException {
        Object[] r = new Object[inputProducers.length];
        for (int i = 0; i < inputProducers.length; ++i) {
            r[i] = inputProducers[i].getNext();
        }
        return r;
    }
}
