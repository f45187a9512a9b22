/*
 * Lets one provider stand for a chain of providers. The first add puts this object at index 0 and
 * the added one after it. Until then components is null, so size and getFFComponentProvider need
 * isMultipleFFComponentProvider to be true.
 */
package beldetia.marvin.modelling.forcefield;

import java.util.Vector;

public abstract class MultipleFFComponentProvider implements FFComponentProvider {

    private boolean multiple = false;
    private Vector<FFComponentProvider> components = null;

    public boolean isMultipleFFComponentProvider() {
        return multiple;
    }

    public void addFFComponentProvider(FFComponentProvider ffcp) {
        if (!multiple) {
            components = new Vector<FFComponentProvider>();
            components.add(this);
            multiple = true;
        }
        components.add(ffcp);
    }

    public FFComponentProvider getFFComponentProvider(int i) {
        return components.get(i);
    }

    public int size() {
        return components.size();
    }
}
