package beldetia.marvin.uif.util;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * Small static helpers of the uif framework: null-safe equality and hashing, quiet closing,
 * collection factories, resource bundle lookups and versioned streams.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null never equals a non-null.
     */
    public static boolean equals(Object o1, Object o2) {
        return o1 == o2 || (o1 != null && o1.equals(o2));
    }

    /**
     * Hash code combining the hash codes of the given objects, nulls included.
     */
    public static int hash(Object... objects) {
        return Arrays.hashCode(objects);
    }

    /**
     * Closes the given stream ignoring errors; a null argument is ignored.
     */
    public static void close(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    public static <T> List<T> newList() {
        return new ArrayList<T>();
    }

    public static <K, V> Map<K, V> newMap() {
        return new HashMap<K, V>();
    }

    public static <K, V> Map<K, V> newMap(int initialCapacity) {
        return new HashMap<K, V>(initialCapacity);
    }

    public static <K, V> Map<K, V> newLinkedHashMap() {
        return new LinkedHashMap<K, V>();
    }

    /**
     * Copies the map keeping its order; every value is replaced by its clone.
     */
    public static <K, V extends PublicCloneable<V>> LinkedHashMap<K, V> clone(LinkedHashMap<K, V> map) {
        if (map == null) {
            return null;
        }
        LinkedHashMap<K, V> result = new LinkedHashMap<K, V>(map.size());
        for (Map.Entry<K, V> entry : map.entrySet()) {
            V value = entry.getValue();
            result.put(entry.getKey(), value != null ? value.clone() : null);
        }
        return result;
    }

    /**
     * Returns the string stored under the key, or the default when the bundle is null or has no
     * such key.
     */
    public static String getString(ResourceBundle bundle, String key, String defaultValue) {
        if (bundle == null || key == null) {
            return defaultValue;
        }
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return defaultValue;
        }
    }

    /**
     * Looks up an attribute of a keyed element: the key is {@code baseKey.attribute}, or
     * {@code baseKey.context.attribute} for a context, e.g. "action.save.menu.name".
     */
    public static String getString(ResourceBundle bundle, String baseKey, String attribute,
            String context, String defaultValue) {
        StringBuilder key = new StringBuilder(baseKey);
        key.append('.');
        if (context != null) {
            key.append(context).append('.');
        }
        key.append(attribute);
        return getString(bundle, key.toString(), defaultValue);
    }

    /**
     * Opens the named resource as a URL, or failing that as a file. Returns null if neither
     * can be opened.
     */
    public static InputStream getInputStream(String name) {
        if (name == null) {
            return null;
        }
        try {
            return new URL(name).openStream();
        } catch (MalformedURLException e) {
            // not a URL, try a file
        } catch (IOException e) {
            return null;
        }
        File file = new File(name);
        if (!file.isFile()) {
            return null;
        }
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * True when the current look and feel is the Mac OS X Aqua look and feel.
     */
    public static boolean isLafAqua() {
        LookAndFeel laf = UIManager.getLookAndFeel();
        return laf != null && "Aqua".equals(laf.getID());
    }

    /** Marker bytes that start a versioned stream. */
    private static final byte[] VERSION_MAGIC = {'U', 'I', 'F', 'V'};

    /**
     * Output stream that writes a version header (marker and a short version number) before the
     * data.
     */
    public static class VersionedOutputStream extends FilterOutputStream {

        public VersionedOutputStream(OutputStream out, short version) throws IOException {
            super(out);
            DataOutputStream dout = new DataOutputStream(out);
            dout.write(VERSION_MAGIC);
            dout.writeShort(version);
            dout.flush();
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
        }
    }

    /**
     * Input stream that reads the header written by {@link VersionedOutputStream}. A stream
     * without the header is read unchanged and reports version -1.
     */
    public static class VersionedInputStream extends FilterInputStream {

        private final int version;

        public VersionedInputStream(InputStream in) throws IOException {
            super(new PushbackInputStream(in, VERSION_MAGIC.length + 2));
            PushbackInputStream pin = (PushbackInputStream) this.in;
            byte[] head = new byte[VERSION_MAGIC.length + 2];
            int n = 0;
            while (n < head.length) {
                int r = pin.read(head, n, head.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            boolean versioned = n == head.length;
            for (int i = 0; versioned && i < VERSION_MAGIC.length; i++) {
                versioned = head[i] == VERSION_MAGIC[i];
            }
            if (versioned) {
                version = (short) (((head[4] & 0xff) << 8) | (head[5] & 0xff));
            } else {
                version = -1;
                if (n > 0) {
                    pin.unread(head, 0, n);
                }
            }
        }

        /**
         * Returns the version of the stream, or -1 if it had no version header.
         */
        public int getVersion() {
            return version;
        }
    }
}
