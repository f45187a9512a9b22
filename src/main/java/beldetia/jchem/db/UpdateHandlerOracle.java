/*
 * Writes large character and binary values into Oracle LOB columns through the Oracle JDBC driver.
 * getCLOB builds a session-scoped temporary CLOB filled with a string. updateBigLOBs locks one row
 * by cd_id with SELECT ... FOR UPDATE, with auto-commit switched off, and streams each field's
 * value into the LOB locators returned for that row. The two methods share no state.
 */
package beldetia.jchem.db;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

public class UpdateHandlerOracle {

    public static Clob getCLOB(Connection con, String clobData) throws SQLException {
        CLOB tempClob = null;
        try {

            // The true argument requests a cached temporary LOB, and DURATION_SESSION keeps it
            // alive until the database session ends; it is opened read-write so the whole string
            // can be written through its character stream.
            tempClob = CLOB.createTemporary(con, true, CLOB.DURATION_SESSION);

            tempClob.open(CLOB.MODE_READWRITE);

            Writer tempClobWriter = tempClob.getCharacterOutputStream();

            tempClobWriter.write(clobData);

            tempClobWriter.flush();

            tempClobWriter.close();

            tempClob.close();

        } catch (Exception exp) {

            // Freeing releases the temporary LOB's storage when filling it failed; the exception
            // is only printed, not rethrown.
            if (tempClob != null) {
                tempClob.freeTemporary(); //  NEVER FORGET TO CLEAN UP after yourself
            }

            System.err.println("Exception thrown in getCLOB method of given status : " + exp.getMessage());

        }

        return tempClob;
    }
    
    
    public static void updateBigLOBs(Connection con, ArrayList bigLOBs, 
                                     String tableName, int id) throws SQLException, IOException {
        // Unwrap the connection until getMetaData().getConnection() returns
        // the same Connection object.

        Connection retrievedConnection = null;
        // Loops until the metadata reports the same connection object, so the statement comes from
        // that connection and the casts to OracleResultSet below apply to its result set.
        do {
            if (retrievedConnection != null)
                con = retrievedConnection;
            retrievedConnection = con.getMetaData().getConnection();
        } while (retrievedConnection != con);

        // The previous auto-commit setting is saved here and restored at the end; with auto-commit
        // off, the locked row stays locked until the LOB writes finish.
        boolean prevAutoCommit = con.getAutoCommit();
        con.setAutoCommit(false);
        Statement stmt = con.createStatement();
        String sql = "select ";
        int count = 0;
        for (int x = 0; x < bigLOBs.size(); x++) {
            UpdateHandler.Field field = (UpdateHandler.Field) bigLOBs.get(x);
            if (count++ != 0)
                sql += ",";
            sql += field.name;
        }
        // For two fields A and B in table T with id 7 this builds "select A,B from T where cd_id=7
        // for update"; the column order matches bigLOBs, so list element x is read from column
        // x+1.
        sql += " from " + tableName + " where cd_id=" + id + " for update";
        ResultSet rs = stmt.executeQuery(sql);
        boolean success = true;
        if (rs.next()) {
            for (int x = 0; x < bigLOBs.size(); x++) {
                UpdateHandler.Field field = (UpdateHandler.Field) bigLOBs.get(x);
                OutputStream outstream = null;
                // CLOB values may be byte arrays decoded as ASCII, Strings, or another Clob copied
                // in 4096-char chunks; any other value type writes nothing.
                if (field.type == Types.CLOB) {
                    CLOB clob = ((OracleResultSet)rs).getCLOB(x+1);

                    Writer writer = clob.getCharacterOutputStream();
                    
                    String str = null;
                
                    if (field.value instanceof byte[]) {
                        str = new String((byte[])field.value, "ASCII");                    
                        writer.write(str, 0, str.length());                        
                    } else if (field.value instanceof String) {
                        str = (String)field.value;
                        writer.write(str, 0, str.length());
                    } else if (field.value instanceof Clob) {
                        Clob clobVal = (Clob)field.value;
                        Reader reader = clobVal.getCharacterStream();
                        int read = 0;
                        char[] buffer = new char[4096];
                        while ((read = reader.read(buffer)) != -1) {
                            writer.write(buffer, 0, read);
                        }
                    }
                
                    writer.flush();                    
                    writer.close();
                
                } else {
                    // Every field whose type is not CLOB is treated as a BLOB; String values are
                    // encoded as ASCII, and anything else is cast to byte[].
                    BLOB blob = ((OracleResultSet)rs).getBLOB(x+1);                    
                    outstream = blob.getBinaryOutputStream();
                    byte[] bytes = null;
                    if (field.value instanceof String) {
                        bytes = ((String)field.value).getBytes("ASCII");
                    } else {
                        bytes = (byte[])field.value;
                    }
                    outstream.write(bytes);
                    outstream.flush();
                    outstream.close();
                }
            }
        } else {
            success = false;            
        }
        rs.close();
        stmt.close();
        // Under JDBC rules, switching auto-commit back on commits the pending LOB writes; if it
        // was already off, committing is left to the caller.
        if (prevAutoCommit)
           con.setAutoCommit(true);
        
        // A missing row is reported only after the result set and statement are closed and
        // auto-commit is restored.
        if (!success) {
            throw new SQLException("ERROR: JChem could not set LOB values in table " + tableName + " cd_id=" + id);
        }
    }
}
