package beldetia.jchem.db;

import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keeps the user's settings of the database tools (connection, options of the command line
 * programs, look and feel) in the '.jchem' file of the user's settings directory.
 * A missing file means empty settings; it is written on the first save.
 */
public class SettingsHandler {

    /**
     * Name of the settings file in the settings directory.
     */
    private static final String SETTINGS_FILE_NAME = ".jchem";

    private static final String HEADER = "JChem settings";

    private final File settingsFile;

    private Properties settings;

    /**
     * Loads the settings from the '.jchem' file of the user's settings directory.
     *
     * @throws IOException if the file exists but cannot be read
     */
    public SettingsHandler() throws IOException {
        settingsFile = new File(DotfileUtil.getDotDir(), SETTINGS_FILE_NAME);
        settings = new Properties();
        if (settingsFile.exists()) {
            InputStream in = new FileInputStream(settingsFile);
            try {
                settings.load(in);
            } finally {
                in.close();
            }
        }
    }

    /**
     * Returns the settings. Changes made to the returned object are written by {@link #save()}.
     */
    public Properties getSettings() {
        return settings;
    }

    /**
     * Writes the settings to the file.
     */
    public void save() throws IOException {
        File dir = settingsFile.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir);
        }
        OutputStream out = new FileOutputStream(settingsFile);
        try {
            settings.store(out, HEADER);
        } finally {
            out.close();
        }
    }

    /**
     * Makes the given properties the settings and writes them to the file.
     */
    public void save(Properties p) throws IOException {
        settings = p;
        save();
    }

    /**
     * Writes the settings before the program ends.
     */
    public void close() throws IOException {
        save();
    }
}
