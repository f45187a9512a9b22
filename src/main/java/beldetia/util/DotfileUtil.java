package beldetia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Access to the user's settings directory: ".beldetia" in the home directory where the file
 * separator is "/", "beldetia" elsewhere.
 */
public class DotfileUtil {

    private DotfileUtil() {
    }

    /**
     * Returns the settings directory (it may not exist yet).
     */
    public static File getDotDir() {
        String home = System.getProperty("user.home");
        String sep = File.separator;
        return new File(home, sep.equals("/") ? ".beldetia" : "beldetia");
    }

    /**
     * Returns a file in the settings directory; the name may contain subdirectories.
     */
    public static File getDotFile(String name) {
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        return new File(getDotDir(), name);
    }

    /**
     * Opens a file of the settings directory for reading.
     * @throws java.io.FileNotFoundException if the file does not exist
     */
    public static InputStream open(String name) throws IOException {
        return new FileInputStream(getDotFile(name));
    }

    /**
     * Creates (or overwrites) a file in the settings directory, with the directories it needs.
     */
    public static OutputStream create(String name) throws IOException {
        File f = getDotFile(name);
        File dir = f.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir);
        }
        return new FileOutputStream(f);
    }
}
