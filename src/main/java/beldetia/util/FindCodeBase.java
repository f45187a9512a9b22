package beldetia.util;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Finds where the program classes are loaded from: the directory of the jar (or the class
 * directory) that holds a class.
 */
public class FindCodeBase {

    private static final String DEFAULT_CLASS = "/beldetia/util/FindCodeBase.class";

    private FindCodeBase() {
    }

    /**
     * Returns the code base of the program: the directory of the jar or class directory
     * holding this class, as a local path or, if not local, as a URL.
     */
    public static String getCodeBaseDir() {
        return getCodeBaseDir(DEFAULT_CLASS);
    }

    /**
     * Returns the directory of the jar or class directory holding a resource (like a class
     * file given as "/pkg/Name.class"), as a local path or as a URL; null if not found.
     */
    public static String getCodeBaseDir(String resource) {
        URL url = FindCodeBase.class.getResource(resource);
        if (url == null) {
            return null;
        }
        String s = url.toString();
        String r = resource.startsWith("/") ? resource : "/" + resource;
        if (s.startsWith("jar:")) {
            int i = s.indexOf("!/");
            s = s.substring(4, i >= 0 ? i : s.length());
            int j = s.lastIndexOf('/');
            s = j >= 0 ? s.substring(0, j) : s;
        } else if (s.endsWith(r)) {
            s = s.substring(0, s.length() - r.length());
        }
        if (s.startsWith("file:")) {
            try {
                return new File(URLDecoder.decode(new URL(s).getPath(), "UTF-8")).getPath();
            } catch (Exception e) {
                return s.substring(5);
            }
        }
        return s;
    }

    /**
     * Tells whether a string is a URL (has a protocol other than file paths like "C:").
     */
    public static boolean isURL(String s) {
        if (s == null) {
            return false;
        }
        int i = s.indexOf(':');
        if (i <= 1) {
            return false;
        }
        try {
            new URL(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Finds a resource with the class loader of a class.
     * @return its URL, or null
     */
    public static URL getResource(Class<?> cl, String name) {
        URL url = cl.getResource(name);
        if (url == null) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader != null) {
                url = loader.getResource(name.startsWith("/") ? name.substring(1) : name);
            }
        }
        return url;
    }
}
