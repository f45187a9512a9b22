package beldetia.marvin.util;

/**
 * Generic command interface of the dynamically loaded modules: the caller names a command
 * and passes its argument, the module returns the command's result (or null).
 */
public interface CallbackIface {
    /**
     * Executes a command.
     * @param command the command name
     * @param arg     the argument of the command, may be null
     * @return the result of the command, or null
     */
    Object callback(String command, Object arg);
}
