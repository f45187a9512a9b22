/*
 * Stand-in for the end-of-call registry of a database's server-side Java VM, which no Maven registry
 * serves. Only the member that the cartridge code calls. Outside the database a "call" lasts as long
 * as the virtual machine, so the registered callbacks are acted on, once each, when it shuts down.
 */
package oracle.aurora.memoryManager;

import java.util.ArrayList;
import java.util.List;

public class EndOfCallRegistry {

    private static final List<Callback> CALLBACKS = new ArrayList<Callback>();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                endOfCall();
            }
        });
    }

    /** Registers a callback to be acted on when the current call ends. */
    public static synchronized void registerCallback(Callback callback) {
        CALLBACKS.add(callback);
    }

    private static void endOfCall() {
        Callback[] callbacks;
        synchronized (EndOfCallRegistry.class) {
            callbacks = CALLBACKS.toArray(new Callback[0]);
            CALLBACKS.clear();
        }
        for (Callback c : callbacks) {
            c.act(null);
        }
    }
}
