package beldetia.marvin.uif.util.listener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.EventListener;

/**
 * Base of listeners that hold their target weakly, so a long-lived event source does not keep
 * the target alive. Once the target has been collected, the listener removes itself from the
 * source by calling the source's {@code remove<ListenerType>} method (for example
 * {@code removePropertyChangeListener} for {@code PropertyChangeListener}).
 */
public abstract class AbstractWeakListener implements EventListener {

    private final WeakReference<Object> target;
    private Object source;
    private final Class<?> listenerType;

    /**
     * @param target the object the events are meant for; held weakly
     * @param source the object this listener is registered to
     * @param listenerType the listener interface under which it is registered
     */
    public AbstractWeakListener(Object target, Object source, Class<?> listenerType) {
        this.target = new WeakReference<Object>(target);
        this.source = source;
        this.listenerType = listenerType;
    }

    /**
     * Returns the target, or null once it has been collected; in that case the listener is
     * removed from its source.
     */
    protected Object getTarget() {
        Object result = target.get();
        if (result == null) {
            detach();
        }
        return result;
    }

    protected Object getSource() {
        return source;
    }

    private void detach() {
        Object src = source;
        if (src == null || listenerType == null) {
            return;
        }
        source = null;
        try {
            Method method = src.getClass().getMethod("remove" + listenerType.getSimpleName(), listenerType);
            method.invoke(src, this);
        } catch (Exception e) {
            // the source offers no removal method; the listener simply stays idle
        }
    }
}
