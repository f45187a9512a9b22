package beldetia.jep;

import beldetia.marvin.util.ExternalFileLoader;
import beldetia.util.DotfileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the three layers of a configuration file: the resource in the jar, the file in the
 * configuration directory beside the installation, and the file in the user's settings directory.
 * A layer that does not exist gives <code>null</code>.
 */
public class ConfigurationReader {

    private ConfigurationReader() {
    }

    public static InputStream getResourceAsStream(Class cls, String path) {
        return cls.getResourceAsStream(path);
    }

    public static InputStream getConfigAsStream(String path) {
        try {
            return new ExternalFileLoader(path).openFileOutJar();
        } catch (SecurityException ex) {
            return null;
        }
    }

    public static InputStream getUserConfigAsStream(String path) throws IOException {
        try {
            File file = DotfileUtil.getDotFile(path);
            if (file == null || !file.isFile()) {
                return null;
            }
            return new BufferedInputStream(new FileInputStream(file));
        } catch (SecurityException ex) {
            return null;
        }
    }
}
