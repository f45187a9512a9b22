/*
 * Encodes nullable values for Externalizable classes on object streams. Each read method consumes
 * exactly the bytes its matching write produced, so readExternal must call them in the same order
 * and with the same kinds as writeExternal, or every later value is misread. writeCollection and
 * readList frame a sequence of objects with an int count, and each element goes through
 * writeObject and readObject.
 */
package beldetia.marvin.uif.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.KeyStroke;

/**
 * Helpers for Externalizable implementations. Every value may be null: each is written with a
 * leading presence flag, and the matching read method returns null for a missing value.
 * Objects are written as their class name followed by their own external form, so they must be
 * Externalizable and have a public no-argument constructor.
 */
public final class SerialUtils {

    private SerialUtils() {
    }

    public static void writeString(ObjectOutput out, String value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            // writeUTF stores a two-byte length before the modified UTF-8 bytes, so a string whose
            // encoded form exceeds 65535 bytes fails with an exception.
            out.writeUTF(value);
        }
    }

    public static String readString(ObjectInput in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    public static void writeInteger(ObjectOutput out, Integer value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            // For 5 the stream holds the flag byte 1 followed by the four bytes 00 00 00 05.
            out.writeInt(value.intValue());
        }
    }

    public static Integer readInteger(ObjectInput in) throws IOException {
        return in.readBoolean() ? Integer.valueOf(in.readInt()) : null;
    }

    public static void writeBoolean(ObjectOutput out, Boolean value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeBoolean(value.booleanValue());
        }
    }

    public static Boolean readBoolean(ObjectInput in) throws IOException {
        return in.readBoolean() ? Boolean.valueOf(in.readBoolean()) : null;
    }

    /**
     * Key strokes are stored in the text form that {@link KeyStroke#getKeyStroke(String)} reads,
     * e.g. "ctrl pressed S".
     */
    public static void writeKeyStroke(ObjectOutput out, KeyStroke value) throws IOException {
        writeString(out, value != null ? value.toString() : null);
    }

    public static KeyStroke readKeyStroke(ObjectInput in) throws IOException {
        String text = readString(in);
        // getKeyStroke returns null for text it cannot parse, so a damaged entry reads back as a
        // missing key stroke.
        return text != null ? KeyStroke.getKeyStroke(text) : null;
    }

    public static void writeObject(ObjectOutput out, Object value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            if (!(value instanceof Externalizable)) {
                throw new InvalidClassException(value.getClass().getName(), "not Externalizable");
            }
            out.writeUTF(value.getClass().getName());
            ((Externalizable) value).writeExternal(out);
        }
    }

    public static Object readObject(ObjectInput in) throws IOException, ClassNotFoundException {
        if (!in.readBoolean()) {
            return null;
        }
        String className = in.readUTF();
        Class<?> type = Class.forName(className);
        Externalizable result;
        try {
            // A class that is not Externalizable fails the cast and, like one without a public
            // no-argument constructor, becomes an InvalidClassException caused by the original
            // error; an unknown class name has already failed in forName.
            result = (Externalizable) type.getConstructor().newInstance();
        } catch (Exception e) {
            InvalidClassException ex = new InvalidClassException(className, "cannot instantiate");
            ex.initCause(e);
            throw ex;
        }
        result.readExternal(in);
        return result;
    }

    public static void writeCollection(ObjectOutput out, Collection<?> values) throws IOException {
        // The count carries no presence flag, so the collection must be non-null; null elements
        // are kept through their own flags.
        out.writeInt(values.size());
        for (Object value : values) {
            writeObject(out, value);
        }
    }

    public static <T> ArrayList<T> readList(ObjectInput in, Class<T> type) throws IOException, ClassNotFoundException {
        int size = in.readInt();
        ArrayList<T> result = new ArrayList<T>(size);
        for (int i = 0; i < size; i++) {
            // type.cast lets null through and throws ClassCastException for an object of another
            // class.
            result.add(type.cast(readObject(in)));
        }
        return result;
    }
}
