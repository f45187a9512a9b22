package beldetia.marvin.plugin.concurrent;

import beldetia.marvin.plugin.CalculatorPlugin;

/**
 * Wraps a failure of a plugin run in a work unit, together with the plugin instance, so
 * that the pooled plugin can still be handed back for reuse. The cause is the original
 * exception.
 */
public class PluginExecutionException extends Exception {

    private final transient CalculatorPlugin plugin;

    public PluginExecutionException(CalculatorPlugin plugin, Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
        this.plugin = plugin;
    }

    /** Returns the plugin whose run failed; may be null. */
    public CalculatorPlugin getPlugin() {
        return plugin;
    }
}
