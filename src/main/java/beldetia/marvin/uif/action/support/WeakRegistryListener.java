package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.RegistryEvent;
import beldetia.marvin.uif.action.RegistryListener;
import beldetia.marvin.uif.util.listener.AbstractWeakListener;

/**
 * Weak version of a registry listener.
 */
public class WeakRegistryListener extends AbstractWeakListener implements RegistryListener {

    /**
     * Initializes the weak listener.
     *
     * @param target original listener
     * @param owner owner of this listener
     */
    public WeakRegistryListener(RegistryListener target, Object owner) {
        // The registry listener type is passed so the base class can detach this wrapper from the
        // owner once the target is collected.
        super(target, owner, RegistryListener.class);
    }

    @Override
    public void actionRegistered(RegistryEvent e) {
        // The target is read once into a local so it cannot be collected between the null check
        // and the call. Events are silently dropped once it is gone.
        final RegistryListener listener = (RegistryListener) getTarget();
        if (listener != null) {
            listener.actionRegistered(e);
        }
    }

    @Override
    public void actionRemoved(RegistryEvent e) {
        final RegistryListener listener = (RegistryListener) getTarget();
        if (listener != null) {
            listener.actionRemoved(e);
        }
    }

}
