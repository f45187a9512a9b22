package beldetia.jchem.cartridge.install.schema;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Simple PL/SQL loader and error checker.
 * It does not support the full SQL*Plus language:
 * <ul>
 *  <li><code>REM</code> and <code>WHENEVER</code> commands are ignored</li>
 *  <li><code>/</code> is the end-of-command mark. It must start a line (leading
 *      whitespace is ignored), otherwise it'll be considered a part of the PL/SQL entity.</li>
 * </ul>
 */
public class PlSqlLoader {
    
    //////////////////////////// inner classes //////////////////////////
    
    public interface PlSqlErrorHandler {
        void handleErrorText(String text) throws SQLException;
    }
    
    //////////////////////////// private members //////////////////////////
    
    private Connection conn;
    
    //////////////////////////// methods //////////////////////////
    
    public PlSqlLoader(Connection conn) {
        this.conn = conn;
    }
    
    /**
     * Loads a PL/SQL file.
     */
    public void load(String fileName) throws IOException, SQLException {
        StringBuffer entity = new StringBuffer();
        BufferedReader br = new BufferedReader(new FileReader(fileName));
        try {
            String line = br.readLine();
            while (line != null) {
                // Trimming is what lets the "/" terminator and the REM/WHENEVER checks ignore
                // indentation.
                line = line.trim();
                // Prefix matching also skips any line merely starting with these letters, such as
                // "rem" inside an identifier at line start.
                if (line.toLowerCase().startsWith("rem") ||
                        line.toLowerCase().startsWith("whenever"))
                    ; // SQL*Plus commands not supported
                else if (line.startsWith("/")) {
                    // Anything else on the "/" line is discarded. Text after the last "/" is never
                    // executed.
                    load0(entity.toString());
                    entity.setLength(0);
                } else
                    entity.append("\n").append(line);
                line = br.readLine();
            }
        } finally {
            br.close();
        }
    }
    
    private void load0(String string) throws SQLException {
        Statement stmt = conn.createStatement();
        try {
            stmt.execute(string);
        } finally {
            stmt.close();
        }
    }
    
    /**
     * Checks DB errors.
     *
     * @param eh Error message handler. If not <code>null</code>, will be notified
     *            about the first error.
     *
     * @throws SQLException an error message was found.
     */
    public static void checkErrors(Connection conn, String owner, String type,
            String name, PlSqlErrorHandler eh)
            throws SQLException {
        StringBuffer buffer = new StringBuffer();
        String errorCheckSql = "select text, line, position from all_errors "+
                "where owner = upper(?) and type like upper(?) and name like upper(?) order by sequence";
        PreparedStatement pstmt = conn.prepareStatement(errorCheckSql);
        try {
            int idxParam = 1;
            pstmt.setString(idxParam++, owner);
            pstmt.setString(idxParam++, type);
            pstmt.setString(idxParam++, name);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                String text = rs.getString("text");
                String line = rs.getString("line");
                String position = rs.getString("position");
                // The handler sees only the first error's text, because the buffer is non-empty
                // from then on.
                if (buffer.length() == 0 && eh != null)
                    eh.handleErrorText(text);
                buffer.append("\n");
                buffer.append("[")
                        .append(line)
                        .append(",")
                        .append(position)
                        .append("]: ")
                        .append(text);
            }
        } finally {
            pstmt.close();
        }
        
        // Any row at all is treated as failure, warnings included.
        if (buffer.length() > 0)
            throw new SQLException(type + " " + owner + "." + name + ": " + buffer.toString());
    }
}
