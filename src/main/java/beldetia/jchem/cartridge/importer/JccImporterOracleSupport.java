/*
 * Helpers for Oracle LOB handling. The two getTmp methods fill session-duration temporary LOBs
 * with data so they can be bound as insert parameters. updateBigLOBs writes large values into an
 * existing row instead: it locks the row with a SELECT ... FOR UPDATE, then streams each value
 * into the LOB locator returned for its column. The prepared select is handed back to the caller
 * so later calls can reuse it.
 */
package beldetia.jchem.cartridge.importer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Oracle specific utility for the JccImporter
 */
public class JccImporterOracleSupport {

    public static CLOB getTmpCLOB(Connection con, String clobData)
            throws SQLException, IOException {
        CLOB tempClob = null;
        // The temporary CLOB lasts until it is freed or the session ends; JccImporter frees each
        // one in cleanUpTmpLobs after the insert runs.
        tempClob = CLOB.createTemporary(con, true, CLOB.DURATION_SESSION);

        tempClob.open(CLOB.MODE_READWRITE);

        Writer tempClobWriter = tempClob.getCharacterOutputStream();

        tempClobWriter.write(clobData);

        tempClobWriter.flush();
        // The writer is closed before the LOB is closed, so the written characters are in the LOB
        // when it is returned for binding.
        tempClobWriter.close();

        tempClob.close();
        return tempClob;
    }

    public static BLOB getTmpBLOB(Connection con, byte[] blobData)
            throws SQLException, IOException {
        BLOB tempBlob = null;
        tempBlob = BLOB.createTemporary(con, true, BLOB.DURATION_SESSION);

        tempBlob.open(CLOB.MODE_READWRITE);

        OutputStream out = tempBlob.setBinaryStream(0L);

        out.write(blobData);
        out.flush();
        out.close();

        tempBlob.close();
        return tempBlob;
    }

    public static PreparedStatement updateBigLOBs(Connection con,
            PreparedStatement pstmt, ArrayList bigLOBs, String tableName,
            String idColName, Object id) throws SQLException, IOException {
        Connection retrievedConnection = null;
        // Repeats until getMetaData().getConnection() returns the same object it was asked on, so
        // the statement is prepared on that innermost connection.
        do {
            if(retrievedConnection != null) {
                con = retrievedConnection;
            }
            retrievedConnection = con.getMetaData().getConnection();
        } while(retrievedConnection != con); 
        boolean prevAutoCommit = con.getAutoCommit();
        // With auto-commit off, the row lock taken by FOR UPDATE lasts while the LOBs are being
        // written.
        con.setAutoCommit(false);
        if (pstmt == null) {
            pstmt = createPreparedStatement(con, bigLOBs, tableName, idColName);
        }
        // The only parameter is the id used in the where clause.
        pstmt.setObject(1, id);

        ResultSet rs = pstmt.executeQuery();

        try {
            // If no row has that id, there is no locator to write to, so this fails with an
            // SQLException.
            if (!rs.next()) {
                throw new SQLException(
                        "ERROR: JChem could not set LOB values in table "
                                + tableName + " " + "cd_id=" + id);
            }
            // Result column x + 1 belongs to bigLOBs entry x, because createPreparedStatement
            // lists the columns in the same order.
            for (int x = 0; x < bigLOBs.size(); x++) {
                JccImporter.Field field = (JccImporter.Field) bigLOBs.get(x);
                OutputStream outstream = null;

                if (field.type == java.sql.Types.CLOB) {
                    CLOB clob = ((OracleResultSet) rs).getCLOB(x + 1);

                    clob.open(CLOB.MODE_READWRITE);

                    // TODO why is the CLOB so complex? is no way to
                    // set a long string into a CLOB?

                    try {
                        Writer writer = clob.getCharacterOutputStream();
                        String str = null;
                        // A byte[] is decoded as ASCII and a Clob is copied in 4096-char chunks; a
                        // value of any other type writes nothing.
                        if (field.value instanceof byte[]) {
                            str = new String((byte[]) field.value, "ASCII");
                            writer.write(str, 0, str.length());
                        } else if (field.value instanceof String) {
                            str = (String) field.value;
                            writer.write(str, 0, str.length());
                        } else if (field.value instanceof Clob) {
                            Clob clobVal = (Clob) field.value;
                            Reader reader = clobVal.getCharacterStream();
                            int read = 0;
                            char buffer[] = new char[4096];
                            while ((read = reader.read(buffer)) != -1) {
                                writer.write(buffer, 0, read);
                            }
                        }

                        writer.flush();
                        writer.close();
                    } finally {
                        // The CLOB is closed even if writing to it throws.
                        clob.close();
                    } // try, finally
                } else { // field.value is not a CLOB but BLOB
                    BLOB blob = ((OracleResultSet) rs).getBLOB(x + 1);
                    outstream = blob.getBinaryOutputStream();
                    byte[] bytes = null;
                    // A String is encoded as ASCII; any other value must be a byte[], or the cast
                    // throws.
                    if (field.value instanceof String) {
                        bytes = ((String) field.value).getBytes("ASCII");
                    } else {
                        bytes = (byte[]) field.value;
                    }

                    outstream.write(bytes);
                    outstream.flush();
                    outstream.close();
                }
            }
        } finally {
            rs.close();
            // Auto-commit is turned back on only if it was on before; per JDBC, turning it on
            // commits the pending writes.
            if(prevAutoCommit) {
                con.setAutoCommit(true);
            }
        }

        // The caller can pass this statement back on the next call, so it is prepared only once.
        return pstmt;
    }

    private static PreparedStatement createPreparedStatement(Connection con,
            ArrayList bigLOBs, String tableName, String idColName)
            throws SQLException {
        String sql = "select ";

        int count = 0;
        for (int x = 0; x < bigLOBs.size(); x++) {
            JccImporter.Field field = (JccImporter.Field) bigLOBs.get(x);
            // The count check puts commas only between names: fields A and B on table T with id
            // column ID give "select A,B from T where ID= ? for update".
            if (count++ != 0) {
                sql += ",";
            }
            sql += field.name;
        }

        sql += " from " + tableName + " where " + idColName + "= ?" + " for "
                + "update";
        return con.prepareStatement(sql);

    }

}
