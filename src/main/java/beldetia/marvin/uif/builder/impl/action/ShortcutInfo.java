package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.util.SerialUtils;
import beldetia.marvin.uif.util.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Represents a shortcut: an encoded keystroke bound to a command ID within a
 * scheme.
 */
public final class ShortcutInfo implements Externalizable {

    private static final long serialVersionUID = 0L;

    private String keyStroke;

    private String commandID;

    private String schemeID;

    public ShortcutInfo() {
        
    }

    public ShortcutInfo(String keyStroke, String id,
            String schemeID) {
        this.keyStroke = keyStroke;
        this.commandID = id;
        this.schemeID = schemeID;
    }

    /**
     * Returns the command ID.
     * 
     * @return the command ID
     */
    public String getCommandID() {
        return commandID;
    }

    /**
     * Returns an encoded keystroke.
     * 
     * @return an encoded keystroke
     */
    public String getKeyStroke() {
        return keyStroke;
    }

    /**
     * Returns the associated scheme ID.
     * 
     * @return the associated scheme ID
     */
    public String getSchemeID() {
        return schemeID;
    }

    /**
     * Hashes only the keystroke, one of the fields compared in equals.
     */
    public int hashCode() {
        return keyStroke != null ? keyStroke.hashCode() : 0;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ShortcutInfo))
            return false;
        ShortcutInfo s = (ShortcutInfo) obj;
        return Utils.equals(commandID, s.commandID)
                && Utils.equals(schemeID, s.schemeID)
                && Utils.equals(keyStroke, s.keyStroke);
    }
    
    /**
     * The keystroke and scheme ID use readUTF and writeUTF, which cannot carry null, while the
     * command ID goes through SerialUtils. The order must match writeExternal.
     */
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        keyStroke = in.readUTF();
        schemeID = in.readUTF();
        commandID = SerialUtils.readString(in);
    }
    
    public void writeExternal(ObjectOutput out) throws IOException {
        // writeUTF throws on null, so keyStroke and schemeID must be set before writing.
        out.writeUTF(keyStroke);
        out.writeUTF(schemeID);
        SerialUtils.writeString(out, commandID);
    }
    
}
