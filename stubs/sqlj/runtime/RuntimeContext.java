/*
 * Stand-in for the SQLJ runtime of a database's server-side Java VM, which no Maven registry serves.
 * Only the members that the cartridge code calls. Outside a database session there is no default
 * connection, so getDefaultConnection answers null, as the runtime does when no session is open.
 */
package sqlj.runtime;

import java.sql.Connection;

public abstract class RuntimeContext {

    private static final RuntimeContext RUNTIME = new RuntimeContext() {
        public Connection getDefaultConnection() {
            return null;
        }
    };

    /** The runtime context of this virtual machine. */
    public static RuntimeContext getRuntime() {
        return RUNTIME;
    }

    /** The connection of the database session this code runs in, or null outside one. */
    public abstract Connection getDefaultConnection();
}
