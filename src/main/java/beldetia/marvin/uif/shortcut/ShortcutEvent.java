/*
 * Carries one change in a ShortcutScheme: its type (SHORTCUT_ADDED or SHORTCUT_REMOVED), the
 * command ID and the shortcut affected, with the scheme as the event source.
 */
package beldetia.marvin.uif.shortcut;

import java.util.EventObject;

public class ShortcutEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public static final int SHORTCUT_ADDED = 1;
    public static final int SHORTCUT_REMOVED = 2;

    private int type;
    private String commandID;
    private Shortcut shortcut;
    
    public ShortcutEvent(ShortcutScheme source, int type, String commandID, Shortcut shortcut) {
        super(source);
        this.type = type;
        this.commandID = commandID;
        this.shortcut = shortcut;
    }
    
    public int getType() {
        return type;
    }
    
    public ShortcutScheme getShortcutScheme() {
        // The cast holds because the constructor only accepts a ShortcutScheme as source.
        return (ShortcutScheme) getSource();
    }
    
    public String getCommandID() {
        return commandID;
    }
    
    public Shortcut getShortcut() {
        return shortcut;
    }
    
}
