/*
 * Compares two molecule libraries read from files or from SQL queries over a database connection.
 * main reads command-line options through CLQ, falling back on saved settings, and configures the
 * two inputs and the output through the setters before calling run. getNextMolecule pulls
 * molecules one at a time from either input, opening its result set or importer on first use, and
 * run passes the first molecule of input 0 as the query structure to a JChemSearch when input 1 is
 * database-backed. State is shared through instance fields, so inputs and output must be set
 * before run is called.
 */
package beldetia.util;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.SettingsHandler;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Diff utility class for computing differences between molecular libraries.
 */
public class Diff {
    static final String lineSep = System.getProperty("line.separator");
    static final String homeDir = System.getProperty("user.home");
    /**
     * Absolute path of the settings file quoted in the --saveconf help line, resolved once when
     * the class loads.
     */
    static final String configFile = new File(DotfileUtil.getDotDir(), ".jchem").getAbsolutePath();
    private static final String helptext = "Diff, (C) 2002-2011 Example Software Ltd." + lineSep +
            "Extracting different molecules of two molecular libraries." + lineSep +
            "Usage:" + lineSep +
            "  diff [options]" + lineSep +
            "" + lineSep +
            "" + "General options: " + lineSep +
            "  -h  --help                    this help message" + lineSep +
            "  -d  --driver <JDBC driver>    JDBC driver" + lineSep +
            "  -u  --dburl <url>             URL of database" + lineSep +
            "  -l  --login <login>           login name" + lineSep +
            "  -p  --password <password>     password" + lineSep +
            "  -s  --saveconf                save settings into" + lineSep +
            "\"" + configFile + "\"" + lineSep +
            "" + lineSep +
            "Input options (default: standard input):" + lineSep +
            "  -i  --input <path1> <path2>   input file to compare (text file input)" + lineSep +
            "  -q  --query <sql1> <sql2>     SQL query strings for reading input " + lineSep +
            "                                (database input)" + lineSep +
            "Combined input (table vs. file comparison):" + lineSep +
            "  -i <path> -q <sql>" + lineSep +
            "" + lineSep +
            "" + "Output options (default: standard output):" + lineSep +
            "  -o  --output <filepath>       output file path (SDF file output)" + lineSep +
            "  -a  --statement <sql>         SQL statement for inserting results" + lineSep +
            "                                (database output)" + lineSep +
            "" + lineSep +
            "" + "Execution mode" + lineSep +
            "" + lineSep +
            "  -m  --matching             export matching pairs" + lineSep +
            "                             (otherwise different ones)" + lineSep;

    /**
     * Compared in run with whether the database search found a hit; set through
     * setExportMatchingPairs.
     */
    private boolean exportMatchingPairs = false;

    /**
     * Index 0 and 1 of these parallel arrays describe the first and second input; dbInput[i]
     * decides whether getNextMolecule reads inputSQL[i] or inputStream[i].
     */
    String[] inputSQL = new String[2];
    InputStream[] inputStream = new InputStream[2];
    String outputTableName = null;
    OutputStream outputStream = null;
    /**
     * One connection serves both database inputs; the last setInput call that receives a handler
     * replaces it.
     */
    ConnectionHandler conh = null;
    boolean[] dbInput = new boolean[2];
    boolean dbOutput = false;
    /**
     * Created on the first database read and then reused by every later database read.
     */
    ResultSet rs = null;
    /**
     * Built on the first file read of each input and kept, so later reads continue from the
     * current file position.
     */
    MolImporter[] molImporter = new MolImporter[2];


    public void setExportMatchingPairs(boolean exportMatchingPairs) {
        this.exportMatchingPairs = exportMatchingPairs;
    }

    /**
     * Builds a handler from the options and connects it before returning, so callers get an open
     * connection; driver and connect failures propagate to the caller.
     */
    static ConnectionHandler openConn(CLQ clq) throws ArgumentException, SQLException, ClassNotFoundException,
            InstantiationException, IllegalAccessException {
        ConnectionHandler conh = getConnectionHandler(clq);        
        conh.connect();
        return conh;
    }

    /**
     * Puts input 0 in database mode by clearing its stream and storing the query, which
     * getNextMolecule executes on its first read.
     */
    public void setInput1(ConnectionHandler conh, String querySQL) throws SQLException {
        this.conh = conh;
        inputStream[0] = null;
        inputSQL[0] = querySQL;
        dbInput[0] = true;
    }

    public void setInput2(ConnectionHandler conh, String querySQL) throws SQLException {
        this.conh = conh;
        inputStream[1] = null;
        inputSQL[1] = querySQL;
        dbInput[1] = true;
    }

    /**
     * Opens the file at once, so a missing path fails here with FileNotFoundException rather than
     * later in run.
     */
    public void setInput1(String fileName) throws FileNotFoundException {
        inputStream[0] = new FileInputStream(fileName);
        inputSQL[0] = null;
        dbInput[0] = false;
    }

    public void setInput2(String fileName) throws FileNotFoundException {
        inputStream[1] = new FileInputStream(fileName);
        inputSQL[1] = null;
        dbInput[1] = false;
    }

    /**
     * Selects stream output and turns database output off.
     */
    public void setOutput(OutputStream os) {
        outputStream = os;
        dbOutput = false;
    }

    /**
     * Each value comes from the short or long flag or from the named settings key, such as
     * connection.jdbcUrl; only the property table has a fallback,
     * DatabaseProperties.DEFAULT_PROPERTY_TABLE when no value is given. No connection is opened
     * here.
     */
    private static ConnectionHandler getConnectionHandler(CLQ clq) throws ArgumentException {
        CLQ.Parameter driver = clq.lookup("-d", "--driver", "connection.jdbcDriver", 2, true, true);
        CLQ.Parameter url = clq.lookup("-u", "--dburl", "connection.jdbcUrl", 2, true, true);
        CLQ.Parameter login = clq.lookup("-l", "--login", "connection.login", 2, true, true);
        CLQ.Parameter pwd = clq.lookup("-p", "--password", "connection.password", 2, true, true);
        CLQ.Parameter prop = clq.lookup("-P", "--proptable", "connection.propertyTable", 2, true, true);

        ConnectionHandler conh = new ConnectionHandler();
        conh.setUrl(url.getString());
        conh.setDriver(driver.getString());
        conh.setLoginName(login.getString());
        conh.setPassword(pwd.getString());
        String propTable = prop.getString();
        if (propTable == null) {
            propTable = DatabaseProperties.DEFAULT_PROPERTY_TABLE;
        }
        conh.setPropertyTable(propTable);

        return conh;
    }

    /**
     * Returns the next molecule of input 0 or 1, or null at end of input; any exception is printed
     * and also yields null, so callers cannot tell a failure from the end of the data.
     */
    private Molecule getNextMolecule(int set) {
        try {
            if (dbInput[set]) {
                // The query is executed only once; later calls only advance the cursor.
                if (rs == null) {
                    Statement stmt = conh.getConnection().createStatement();
                    rs = stmt.executeQuery(inputSQL[set]);
                }

                if (!rs.next()) {
                    return null;
                }
                Molecule mol = null;
                // The first column must hold the molecule as a byte array; any other type makes
                // the cast throw, and the catch below turns that into null.
                byte[] data = (byte[]) rs.getObject(1);
                mol = MolImporter.importMol(data);
                return mol;
            } else {
                if (molImporter[set] == null) {
                    BufferedInputStream bis = new BufferedInputStream(inputStream[set]);
                    MolInputStream mis = new MolInputStream(bis);
                    molImporter[set] = new MolImporter(mis);
                }
                // A fresh molecule is filled on each call; read returns false once the file is
                // exhausted.
                RgMolecule mol = new RgMolecule();
                if (!molImporter[set].read(mol)) {
                    return null;
                }
                return mol;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the first molecule of input 0; when there is none and an output stream is set, the
     * stream is closed and the method returns before any search.
     */
    public void run() throws Exception {

        Molecule query = getNextMolecule(0);
        if (query == null && outputStream != null) {
            outputStream.close();
            return;
        }
        if (dbInput[1]) {
            JChemSearch searcher = new JChemSearch();
            searcher.setConnectionHandler(conh);
            searcher.setQueryStructure(query.toFormat("mol"));
            searcher.setRunMode(0);
            JChemSearchOptions jso = new JChemSearchOptions();
            jso.setSearchType(5);
            jso.setMaxResultCount(1);
            searcher.run();

            // found is true only when the search reports more than one result.
            boolean found = searcher.getResultCount() > 1;
            if (found == exportMatchingPairs) {
            }
        }
    }

    private static void main(String[] args) {
        ConnectionHandler conh = null;
        System.currentTimeMillis();
        CLQ.Parameter verbose = null;

        Properties p = new Properties();
        Diff diff = new Diff();
        SettingsHandler settingsHandler = null;

        // Settings that cannot be read are ignored, leaving an empty Properties, so options must
        // then come from the command line.
        try {
            settingsHandler = new SettingsHandler();
            p = settingsHandler.getSettings();
        } catch (IOException exc) {// ignore
        }

        CLQ clq = new CLQ(args, p);
        try {
            if (clq.lookup("-h", "--help", "", 1, false, false) != null) {
                // help message
                System.out.println(helptext);
                return;
            }

            CLQ.Parameter inputfiles = clq.lookup("-i", "--input", "", 2, false, false);
            CLQ.Parameter inputqueries = clq.lookup("-q", "--query", "", 2, false, false);
            // Single-value -i and -q together mean table-versus-file mode: the query becomes input
            // 0 and the file becomes input 1, for example "-i lib.sdf -q select...".
            if ((inputfiles != null) && (inputqueries != null)) {
                // table vs. file comparison
                conh = openConn(clq);
                diff.setInput1(conh, inputqueries.getString(0));
                diff.setInput2(inputfiles.getString(0));
            } else {
                // input 2 library
                inputfiles = clq.lookup("-i", "--input", "", 3, false, false);
                inputqueries = clq.lookup("-q", "--query", "", 3, false, false);
                if (inputfiles == null && inputqueries == null) {
                    throw new ArgumentException("Input not defined");
                } else if (inputfiles != null && inputqueries != null) {
                    throw new ArgumentException("Ambiguous input");
                } else if (inputfiles != null) {
                    diff.setInput1(inputfiles.getString(0));
                    diff.setInput2(inputfiles.getString(1));
                } else if (inputqueries != null) {
                    conh = openConn(clq);
                    diff.setInput1(conh, inputqueries.getString(0));
                    diff.setInput2(conh, inputqueries.getString(1));
                }
            }


            // Execution mode
            clq.lookup("-m", "--matching", "", 1, false, false);


            CLQ.Parameter outputfile = clq.lookup("-o", "--output", "", 2, false, false);
            CLQ.Parameter outputtable = clq.lookup("-a", "--statement", "", 2, false, false);


            // With no output option the results go to standard output; with both options this is
            // an error; -o opens the file at once; -a only opens a connection when none is open
            // yet.
            if (outputfile == null && outputtable == null) {
                diff.setOutput(System.out);
            } else if (outputfile != null && outputtable != null) {
                throw new ArgumentException("Ambiguous output");
            } else if (outputfile != null) {
                diff.setOutput(new FileOutputStream(outputfile.getString()));
            } else if (outputtable != null && conh == null) {
                conh = openConn(clq);
            }

            CLQ.Parameter store = clq.lookup("-s", "--saveconf", "", 1, false, false);
            if (store != null) {
                // Writes p, the Properties object that was handed to CLQ, through the settings
                // handler.
                settingsHandler.save(p);
            }

            // Any argument that no lookup above consumed is reported before run starts, so every
            // accepted option must be looked up before this point.
            String s = clq.notUsed();
            if (s != null) {
                throw new ArgumentException("Unknown or unnecessary parameter: " + s);
            }

            diff.run();
        } catch (Throwable thr) {
            // Errors with a message print only that message; errors without one also print their
            // stack trace, and both cases exit with status 1.
            if (thr.getMessage() != null) {
                System.err.println("Error: " + thr.getMessage());
                if (verbose != null) {
                    thr.printStackTrace();
                }
            } else {
                System.err.println("Unknown error");
                thr.printStackTrace();
            }
            System.exit(1);
        }
    }


}
