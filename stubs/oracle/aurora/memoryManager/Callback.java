/*
 * Stand-in for the end-of-call callback interface of a database's server-side Java VM, which no
 * Maven registry serves. Only the member that the cartridge code implements.
 */
package oracle.aurora.memoryManager;

public interface Callback {

    /** Called when the database call during which the callback was registered ends. */
    void act(Object obj);
}
