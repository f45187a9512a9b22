package beldetia.reaction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Deep copy of serializable objects (reactors, standardizers) through Java serialization:
 * the copy shares no mutable state with the original, and transient members are left
 * to be built again on first use.
 */
class SerializationUtils {

    private SerializationUtils() {
    }

    static Object clone(Serializable object) throws IOException, ClassNotFoundException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bos);
        out.writeObject(object);
        out.close();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
