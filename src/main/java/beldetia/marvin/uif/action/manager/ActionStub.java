package beldetia.marvin.uif.action.manager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Stub for a lazily loaded action (delayed instantiation).
 *
 */
public class ActionStub extends AbstractAction {

    private final String className;
    /**
     * -1 means no value should be selected on an EnumeratedAction.
     */
    private final int index;

    /**
     * Create a new stub.
     *
     * @param className
     */
    public ActionStub(String className) {
        this(className, -1);
    }

    /**
     * Create an action stub that is capable of initializing an EnumeratedAction.
     * @param className
     * @param selectedIndex
     */
    public ActionStub(String className, int selectedIndex) {
        this.className = className;
        this.index = selectedIndex;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Copies every value set on the stub onto the instantiated action. AbstractAction reports null
     * keys when no value was ever set, and then nothing is copied, including the index.
     */
    public void init(Action action) {
        Object[] keys = getKeys();
        if (keys == null) {
            return;
        }
        for (Object key : keys) {
            action.putValue(key.toString(), getValue(key.toString()));
        }
        if (action instanceof EnumeratedAction && index != -1) {
            copy((EnumeratedAction) action);
        }
    }

    @SuppressWarnings("unchecked")
    private <E extends Object> void copy(EnumeratedAction<E> action) {
        // The index selects an entry of getValues, e.g. index 2 selects the third value.
        action.setValue((E) action.getValues()[index]);
    }

    /**
     * A stub only stands in until instantiation and must never be performed.
     */
    public final void actionPerformed(ActionEvent evt) {
        throw new UnsupportedOperationException();
    }

    public interface EnumeratedAction<T> {

        void setValue(T val);

        T[] getValues();
    }
}
