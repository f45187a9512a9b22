package beldetia.clustering;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.SettingsHandler;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;
import beldetia.util.ConnectionHandler;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * What the command line clustering programs share: the input (a text stream or a database
 * query), the data properties of the compounds (fingerprint size, number and weights of the
 * floating-point descriptors), the result output and the statistics.
 * <p>
 * The weights: with a fingerprint, weights[0] is the weight of the fingerprint and the
 * descriptors follow; {@link #checkWeights()} puts a weight of 1 for the fingerprint in front
 * when only the descriptor weights were given.
 */
public abstract class Common {

    protected static final String lineSep = System.getProperty("line.separator");

    /**
     * The settings file (-s saves the options there).
     */
    protected static final String configFile =
            new File(DotfileUtil.getDotDir(), ".jchem").getAbsolutePath();

    protected InputStream input = null;
    protected SpaceLoader db_input = null;
    protected ResultProcessor output = new ResultPrintStream(System.out);
    protected PrintStream statStream = System.out;

    protected boolean statsNeeded = false;
    protected boolean onlyStat = false;
    protected boolean generateID = false;

    protected int fpSize = 0;
    protected int dimensions = 0;
    protected float[] weights = new float[0];

    protected long startTime = 0;
    protected long startMemory = Runtime.getRuntime().freeMemory();

    /**
     * Runs the program with the options set.
     */
    public abstract void run() throws ClusteringException, IOException, SQLException,
                                      InvalidLicenseKeyException;

    /**
     * Writes the results and the statistics to the stream.
     */
    public void setOutput(PrintStream ps) {
        output = new ResultPrintStream(ps);
        statStream = ps;
    }

    /**
     * Writes the results and the statistics to the file.
     */
    public void setOutput(String fileName) throws FileNotFoundException {
        setOutput(new PrintStream(new FileOutputStream(fileName)));
    }

    /**
     * Stores the result rows with the SQL statement; statistics go to standard output.
     */
    public void setOutput(Connection con, String sql) throws SQLException {
        output = new ResultSQLStatement(con, sql);
        statStream = System.out;
    }

    public void setStatNeeded(boolean b) {
        statsNeeded = b;
    }

    public void setOnlyStat(boolean b) {
        onlyStat = b;
    }

    /**
     * Sets whether the compounds get generated ids (their number in the input) instead of
     * ids read from the input.
     */
    public void setIdGeneration(boolean b) {
        generateID = b;
    }

    /**
     * Sets the size of the binary fingerprint in bits (a multiple of 32, 0: none).
     */
    public void setFpSize(int size) {
        fpSize = size;
    }

    /**
     * Sets the number of floating-point descriptors.
     */
    public void setDimensions(int dim) {
        dimensions = dim;
    }

    public void setWeights(float[] w) {
        weights = w == null ? new float[0] : w;
    }

    /**
     * Checks that there is a weight for each descriptor and, with a fingerprint, for the
     * fingerprint (put in front with weight 1 if missing).
     */
    protected void checkWeights() throws ClusteringException {
        int needed = dimensions + (fpSize != 0 ? 1 : 0);
        if (fpSize != 0 && weights.length == dimensions) {
            float[] w = new float[needed];
            w[0] = 1.0f;
            System.arraycopy(weights, 0, w, 1, weights.length);
            weights = w;
        }
        if (weights.length != needed) {
            throw new ClusteringException("The number of weights (" + weights.length
                    + ") does not match the number of descriptors (" + needed + ")");
        }
        for (float w : weights) {
            if (w < 0) {
                throw new ClusteringException("Weights must not be negative");
            }
        }
    }

    /**
     * Returns the time since the start of the last run in milliseconds.
     */
    public long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * Saves the settings into the settings file.
     */
    protected static void saveConfig(Properties p) throws IOException {
        new SettingsHandler().save(p);
    }

    /**
     * Connects to the database given by the -d, -u, -l, -p (and -P) options or the saved
     * settings.
     */
    protected static ConnectionHandler openConn(CLQ clq) throws ArgumentException, SQLException,
            ClassNotFoundException, InstantiationException, IllegalAccessException {
        CLQ.Parameter driver = clq.lookup("-d", "--driver", "connection.jdbcDriver", 2, true, true);
        CLQ.Parameter url = clq.lookup("-u", "--dburl", "connection.jdbcUrl", 2, true, true);
        CLQ.Parameter login = clq.lookup("-l", "--login", "connection.login", 2, true, true);
        CLQ.Parameter pwd = clq.lookup("-p", "--password", "connection.password", 2, true, true);
        CLQ.Parameter prop = clq.lookup("-P", "--proptable", "connection.propertyTable", 2,
                                        true, true);
        ConnectionHandler conh = new ConnectionHandler();
        conh.setDriver(driver.getString());
        conh.setUrl(url.getString());
        conh.setLoginName(login.getString());
        conh.setPassword(pwd.getString());
        String propTable = prop.getString();
        conh.setPropertyTable(propTable == null ? DatabaseProperties.DEFAULT_PROPERTY_TABLE
                                                : propTable);
        conh.connect();
        return conh;
    }
}
