package beldetia.jchem.cartridge.importer;

import beldetia.formats.MFileFormatUtil;
import beldetia.jchem.db.SettingsHandler;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordReader;
import beldetia.struc.MPropertyContainer;
import beldetia.util.ConnectionHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Imports rows one at a time through a single reused INSERT statement whose key always comes from
 * a sequence. Not for concurrent use, because field values live in shared Field objects.
 */
public class JccImporter {
    private static final Logger logger = Logger.getLogger(JccImporter.class.getName());

    /**
     * Constant for update.
     */
    public static final int UPDATE = 0;
    /**
     * Constant for insert.
     */
    public static final int INSERT = 1;
    /**
     * Constant for insert with id.
     */
    public static final int INSERT_WITH_ID = 2;

    int mode;
    Connection con;
    String tableName;
    String idColName;
    String idSeqName;

    PreparedStatement pstmt = null;

    long totalMemoryAt1000 = 0;

    /**
     * Field class
     */
    public static class Field {
        /**
         * name
         */
        String name;
        /**
         * type
         */
        int type;
        /**
         * value
         */
        Object value;
    }
    Field fields[] = null;

    private ArrayList<Field> activeFieldList = new ArrayList<Field>();


    private ArrayList<BLOB> tmpBlobs = new ArrayList<BLOB>();
    private ArrayList<CLOB> tmpClobs = new ArrayList<CLOB>();

    /**
     * Create a JccImporter from a connection.
     *
     * @param conn
     *          a db connection
     * @param mode
     *          import mode, UPDATE, INSERT, or INSERT_WITH_ID are accepted as
     *          values
     * @param tableName
     *          the name of the table to import in
     * @param idColName
     *          name of the primary key column
     * @param idSeqName
     *          name of the sequence on the idColumn
     * @throws SQLException
     *           in case of SQL problems
     */
    public JccImporter(Connection conn, int mode, String tableName,
            String idColName, String idSeqName) throws SQLException {
        this.mode = mode;
        con = conn;
        this.tableName = tableName;
        this.idColName = idColName;
        this.idSeqName = idSeqName;
        getFieldsFromDB();
    }

    private void getFieldsFromDB() throws SQLException {
        Statement stmt = con.createStatement();
        // The condition 1 = 2 returns no rows, so this reads only the column metadata of the
        // table.
        ResultSet rs = stmt.executeQuery("SELECT * FROM " + tableName + " WHERE 1 = 2");
        ResultSetMetaData rmd = rs.getMetaData();
        int cols = rmd.getColumnCount();
        fields = new Field[cols];
        for (int i = 0; i < cols; i++) {
            Field field = new Field();
            // Names are upper-cased so that getField can match any casing given by the caller.
            field.name = rmd.getColumnName(i + 1).toUpperCase();
            field.type = rmd.getColumnType(i + 1);
            fields[i] = field;
        }
        rs.close();
        stmt.close();
    }

    // OPTIMIZE: get rid of this function by intelligent data structure management
    private PreparedStatement getPstmtForInsert() throws SQLException {
        StringBuffer sb = new StringBuffer(1000);
        sb.append("INSERT INTO ");
        sb.append(tableName);

        sb.append(" (\n" + idColName); // Begining with the id collumn

        // The id column always comes first and takes the next sequence value, so placeholder
        // numbers start at the first active field. With two active fields the clause becomes
        // "seq.nextval,?,?".
        String values = idSeqName + ".nextval"; // the expected value for the
                                                // id Col
        for (int x = 0; x < activeFieldList.size(); x++) {
            Field field = activeFieldList.get(x);

            // values already holds the sequence expression, so this is always true and every field
            // gets a leading comma.
            if (values.length() > 0) {
                sb.append(",\n");
                values += ",";
            }
            sb.append(field.name);
            values += "?";
        }
        sb.append(") ");
        sb = sb.append("VALUES (" + values + ")");
        if(logger.isLoggable(Level.FINE)) {
            logger.fine("INSERT SQL: " + sb.toString());
        }
        return con.prepareStatement(sb.toString());
    }

    private int lastPstmtMode = 0;
    /**
     * The statement is rebuilt only when it is missing or the mode changed. The column list is
     * taken from the fields set for the first row, so every later row must set the same columns in
     * the same order, or the placeholders will not line up.
     */
    private void closeAndPrepareIfNeeded() throws SQLException {
        boolean pstmtNeeded = false;
        if (pstmt == null) {
            pstmtNeeded = true;
        } else if (lastPstmtMode != this.mode) {
            pstmtNeeded = true;
        }
        lastPstmtMode = mode;
        if (pstmt != null && pstmtNeeded) {
            pstmt.close();
        }

        if (pstmtNeeded) {
            pstmt = getPstmtForInsert();
        }        
    }

    /**
     * A linear search over all columns; an unknown column raises SQLException rather than being
     * ignored.
     */
    private Field getField(String name) throws SQLException {
        name = name.toUpperCase();

        for (int x = 0; x < fields.length; x++) {
            Field field = fields[x];
            if (field.name.equals(name)) {
                return field;
            }
        }
        throw new SQLException("ERROR: field \"" + name + "\" is not " +
                "present in table \"" + tableName + "\".");
    }

    private void setValuesForPstmt() throws SQLException, IOException {
        // Positions are 1-based and follow activeFieldList order, matching the column order in
        // getPstmtForInsert.
        int pos = 0; // the pstmt column num starts with 1
        for (int x = 0; x < activeFieldList.size(); x++) {
            Field field = activeFieldList.get(x);

            pos += 1;
            Object value = field.value;
            int type = field.type;

            if (value == null) {
                pstmt.setNull(pos, type);
            } else if (type == Types.BLOB) {
                // A temporary LOB is made for each value and kept so it can be freed once the row
                // is written.
                BLOB blob = JccImporterOracleSupport.getTmpBLOB(con,
                        (byte[]) value);
                tmpBlobs.add(blob);
                pstmt.setBlob(pos, blob);
            } else if (type == Types.CLOB) {
                CLOB clob = JccImporterOracleSupport.getTmpCLOB(con,
                        (String) value);
                tmpClobs.add(clob);
                pstmt.setClob(pos, clob);
            } else if(type == Types.LONGVARBINARY || type == Types.BINARY){
                byte[] data = null;
                if (value instanceof String) {
                    // String values use the platform default charset here.
                    data = ((String) value).getBytes();
                } else {
                    data = (byte[]) value;
                }
                pstmt.setBinaryStream(pos, new ByteArrayInputStream(data), data.length);                
            }else{
                // note that: int -> smallint is allowed!
                // TODO: this could also be done by value.toString()
                pstmt.setObject(pos,value);
            }
        }
    }

    /**
     * Set the entry for that column next time execute() is called.
     * @param colName name of the column
     * @param value new value of the column
     * @throws SQLException in case of SQL problems
     */
    public void setColValue(String colName, Object value) throws SQLException {
        // Values are stored on the shared Field, so setting the same column twice adds it twice to
        // the active list and both placeholders get the last value.
        Field f = getField(colName);
        f.value = value;
        activeFieldList.add(f);
    }

    /**
     * Executes an insert to import the record. Note that this
     * method flushes the record field values so for the next execution
     * you need to construct those again.
     * @throws SQLException in case of SQL problems
     * @throws IOException in case of file operation problems
     */
    public void execute() throws SQLException, IOException {
        // The order matters. The statement must exist before values are bound, and the temporary
        // LOBs can be freed only after executeUpdate.
        closeAndPrepareIfNeeded();

        setValuesForPstmt();
        pstmt.executeUpdate();
        cleanUpTmpLobs();
        
        // Clearing here means the next row starts with no columns set. If executeUpdate throws,
        // this line is skipped and the old fields stay in the list.
        activeFieldList.clear();
    }

    private void cleanUpTmpLobs() throws SQLException {
        Iterator<CLOB> iter = tmpClobs.iterator();
        while(iter.hasNext()){
            CLOB c = iter.next();
            c.freeTemporary();
        }
        tmpClobs.clear();
        Iterator<BLOB> iter2 = tmpBlobs.iterator();
        while(iter2.hasNext()){
            BLOB b = iter2.next();
            b.freeTemporary();
        }
        tmpBlobs.clear();
    }

    private PreparedStatement getSeqPstmt;
    /**
     * Close the internal prepared statements. Always call after finishing
     * the imports.
     * @throws SQLException in case of SQL problems
     */
    public void close() throws SQLException {
        if (pstmt != null) {
            pstmt.close();
        }

        if (getSeqPstmt != null) {
            getSeqPstmt.close();
        }
    }


    /**
     * Main - imports a structure file into a table like
     *
     * <xmp> CREATE TABLE SOME_TABLE ( CD_ID NUMBER PRIMARY KEY, STRUCTURE
     * CLOB ) </xmp>
     *
     * one row for each record in the input file. The table and its sequence
     * are created if the table does not exist.
     *
     * <xmp>
     * $ java -cp jchem.jar beldetia.jchem.cartridge.importer.JccImporter \
     * --driver oracle.jdbc.OracleDriver \
     * --url jdbc:oracle:thin:@dbhost.example:1521:orcl \
     * --login scott \
     * --password tiger \
     * --inputfile data.sdf \
     * --table SOME_ANOTHER_TABLE \
     * --pk-col CD_ID \
     * --pk-seq SOME_ANOTHER_TABLE_PKSQ \
     * --struct-col CHEMICAL
     * # the next maps the PARTNO field to the PART_NUM column
     * --field-col-map 'PARTNO=PART_NUM'
     * </xmp>
     *
     * @param args
     *      driver name, url, login, password
     * @return the number of import records
     * @throws Throwable if anything goes wrong
     */
    public static long mainUc(String[] args) throws Throwable {
        String driverClassName = "oracle.jdbc.OracleDriver";
        String url = null;
        String login = null;
        String password= null;
        String tableName = null;
        String idColName = null;
        String idSeqName = null;
        String structColName = null;
        String fileName = null;
        String fieldToColMapString = null;
        boolean sqlTrace = false;
        long requestedRecordCount = Long.MAX_VALUE;

        for (int i = 0; i < args.length; ++i) {
            String arg = args[i];
            if (arg.equals("--driver")) {
                driverClassName = args[++i];
            } else if (arg.equals("--url")) {
                url = args[++i];
            } else if (arg.equals("--login")||arg.equals("-l")) {
                login = args[++i];
            } else if (arg.equals("--password")||arg.equals("-p")) {
                password = args[++i];
            } else if (arg.equals("--inputfile")) {
                fileName = args[++i];
            } else if (arg.equals("--field-col-map")) {
                fieldToColMapString = args[++i];
            } else if (arg.equals("--table")) {
                tableName = args[++i];
            } else if (arg.equals("--pk-col")) {
                idColName = args[++i];
            } else if (arg.equals("--pk-seq")) {
                idSeqName = args[++i];
            } else if (arg.equals("--struct-col")) {
                structColName = args[++i];
            } else if (arg.equals("--record-count")) {
                requestedRecordCount = Long.parseLong(args[++i]);
            } else if (arg.equals("--sql-trace")) {
                sqlTrace = true;
            } else {
                throw new IllegalArgumentException(args[i]);
            }
        }

        // check for nulls
        if (structColName == null) {
            structColName = "structure";
        }
        Map<String, String> fieldToColMap = new HashMap<String, String>();
        if (fieldToColMapString != null) {
            // The map is a ';' separated list of field=column pairs, for example
            // "PARTNO=PART_NUM;MW=WEIGHT". An item without '=' gives indexOf -1 and makes
            // substring throw.
            StringTokenizer stzer = new StringTokenizer(fieldToColMapString, ";");
            while (stzer.hasMoreTokens()) {
                String mapItem = stzer.nextToken();
                int esIdx = mapItem.indexOf('=');
                String f = mapItem.substring(0, esIdx);
                String c = mapItem.substring(esIdx + 1);
                fieldToColMap.put(f, c);
            }
        }
        Throwable error = null;
        long recordCount = 0;

        // getConnection turns off autocommit, so the commits below are the only points where rows
        // become durable.
        Connection conn = getConnection(driverClassName, url, login, password);
        try {
            if(sqlTrace){
                Statement stmt = conn.createStatement();
                try {
                    stmt.execute("alter session set sql_trace = true");
                } finally {
                    stmt.close();
                }
            }
            String[] idColSeq = checkCreateTable(conn, tableName, idColName,
                    idSeqName, structColName);
            idColName = idColSeq[0];
            idSeqName = idColSeq[1];

            long start = System.currentTimeMillis();
            JccImporter jcimp = new JccImporter(conn, INSERT, tableName,
                    idColName, idSeqName);

            InputStream is = new BufferedInputStream(new FileInputStream(
                    fileName));

            MRecordReader recordReader = MFileFormatUtil.createRecordReader(
                    is, null);

            MRecord rec = recordReader.nextRecord();
            while (rec != null && recordCount < requestedRecordCount) {
                String header = recordReader.getHeaderAsString();
                String footer = recordReader.getFooterAsString();
                // Each stored value is the record text wrapped in the reader's header and footer,
                // so that every row is a complete document in its format.
                StringBuffer source = new StringBuffer();
                if (header != null) {
                    source.append(header);
                }
                source.append(rec.getString());
                if (footer != null) {
                    source.append(footer);
                }

                jcimp.setColValue(structColName, source.toString());
                MPropertyContainer propContainer = rec.getPropertyContainer();
                String[] keys = propContainer.getKeys();
                // Properties that have no entry in the map are skipped; only mapped fields become
                // columns.
                for (String key : keys) {
                    String colName = fieldToColMap.get(key);
                    if (colName != null) {
                        String value = propContainer.getString(key);
                        jcimp.setColValue(colName, value);
                    }
                }
                jcimp.execute();
                recordCount++;
                // occasionally commit the transaction
                if (recordCount % 10000 == 0) {
                    conn.commit();
                }
                rec = recordReader.nextRecord();
            }

            conn.commit();
            long stop = System.currentTimeMillis();
            System.out.println("Took " + (stop - start) / 1000
                    + " seconds to import " + fileName + " into " + login
                    + "." + tableName);
        } catch (Throwable throwable) {
            error = throwable;
        } finally {
            // the original error wins over a failure while closing
            try {
                conn.close();
            } finally {
                if (error != null) {
                    throw error;
                }
            }
        }
        return recordCount;
    }

    // creates the sequence and the table if the table does not exist
    private static String[] checkCreateTable(Connection conn, String tableName,
            String idColName, String idSeqName, String structColName)
            throws SQLException {
        // Used only to test whether the table exists. If it does, the key column and sequence
        // names fall back to defaults without being checked.
        String sql = "select count(*) from " + tableName + " where 1 = 2";
        Statement stmt = conn.createStatement();
        try {
            stmt.execute(sql);
            if (idColName == null) {
                idColName = "cd_id";
                if (idSeqName == null) {
                    idSeqName = tableName + "_pksq";
                }
            }
            return new String[] { idColName, idSeqName };
        } catch (SQLException sqlException) {
            // Oracle error 942 means the table or view does not exist; any other error is
            // rethrown.
            if (sqlException.getErrorCode() == 942) { // 942- table or view does
                                                        // not exist
                idSeqName = createSequence(conn, tableName, idSeqName);
                idColName = createTable(conn, tableName, idColName,
                        structColName);
                return new String[] { idColName, idSeqName };
            }
            throw sqlException;
        } finally {
            stmt.close();
        }
    }

    private static String createSequence(Connection conn,
            String tableName, String idSeqName) throws SQLException {
        if (idSeqName == null) {
            idSeqName = tableName + "_pksq";
        }
        String sql = "create sequence " + idSeqName;
        Statement stmt = conn.createStatement();
        try {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Creating sequence: " + sql);
            }
            stmt.execute(sql);
        } finally {
            stmt.close();
        }
        return idSeqName;
    }

    private static String createTable(Connection conn, String tableName,
            String idColName, String structColName) throws SQLException {
        if (idColName == null) {
            idColName = "cd_id";
        }
        String sql = "create table " + tableName + " (" + idColName
                + " number primary key, " + structColName + " clob)";
        Statement stmt = conn.createStatement();
        try {
            stmt.execute(sql);
        } finally {
            stmt.close();
        }
        return idColName;
    }

    private static Connection getConnection(String driverClassName, String url, String login, String password) throws SQLException,
            ClassNotFoundException, InstantiationException,
            IllegalAccessException, IOException {
        SettingsHandler sh = new SettingsHandler();
        Properties settings = sh.getSettings();
        if(url != null){
            settings.put("connection.jdbcUrl", url);
        }
        if(driverClassName != null){
            settings.put("connection.jdbcDriver", driverClassName);
        }
        if(login != null){
            settings.put("connection.login", login);
        }
        if(password != null){
            settings.put("connection.password", password);
        }
        ConnectionHandler conh = new ConnectionHandler();
        conh.loadValuesFromProperties(settings);
        conh.connectToDatabase();
        Connection conn = conh.getConnection();
        // Autocommit off lets the importer group many inserts into each commit.
        conn.setAutoCommit(false);
        
        return conn;
    }

    public static void main(String[] args) {
        try {
            System.out.println(mainUc(args));
        } catch (Throwable tbl) {
            tbl.printStackTrace();
            System.exit(1);
        }
    }
}
