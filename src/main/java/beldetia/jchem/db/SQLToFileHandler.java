package beldetia.jchem.db;

import beldetia.formats.MdlCompressor;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.file.ExportFileHandler;
import beldetia.jchem.file.FieldData;
import beldetia.jchem.file.MolRecord;
import beldetia.struc.Molecule;
import beldetia.util.DatabaseTools;
import beldetia.util.IntVector;
import beldetia.util.MolHandler;
import beldetia.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Map;

/**
 * SQLToFileHandler class is used to export records from an SQL database into a file.
 */
public class SQLToFileHandler {

    ResultSet rs;
    Statement stmt;
    ExportFileHandler efh;
    TableInfo tableInfo;
    String lineSeparator;
    Connection con;
    String tableName;
    int format;

    // use this query instead of select the fields from the table. This is what we want to
    // execute if a custom white list based structure search is performed. In that case,
    // we construct the custom query, because maybe not all fields has to be cnverted to
	// the output file.
    private String customSelect = null;
    private String[] outputFieldNames = null;
    // keys are fields names ofused for search.
	// values are the new field name in the output.
	private Map<String, String> outputFieldConversion = null;

    // if there is a custom where condition to be appended
    // "" by default
    String conditions = "";

    // properties
    boolean firstRow = true;
    private boolean batchMode = false;
    private IntVector idsToExport = null;
    private String sql = null;
    private static final int BATCH_SIZE = 500;
    private int pos = 0;
    /**
     * Creates a <code>SQLToFileHandler</code> instance for the given
     * open database connection and for an existing chemical table.
     * @param   con  open database connection
     * @param   tableName name of the existing chemical table
     * @param   os    stream for the exported data
     * @param   tableInfo information about the source table
     * @param   format export format
     * @param   conditions condition list for the ResultSet to be fetched
     * @param   eol String containing the end of line delimiters.
     * @throws  SQLException  thrown if there is any database error
     */
    public SQLToFileHandler(Connection con, String tableName,
                            OutputStream os,
                            TableInfo tableInfo,
                            int format,
                            String conditions,
                            String eol)
            throws SQLException {
        this(con, tableName, os, tableInfo, format, conditions, eol, "\t", "\"", true, null, null, null, null);
    }

    /**
     * @param con Connection to the database
     * @param tableName Table to export to file.
     * @param os Outputstream to write the result to
     * @param tableInfo Information about the table
     * @param format The output format
     * @param conditions Some conditions specified by the user. Can be empty String if no conditions are given.
     * @param eol EOL characters used in the output format
     * @param delimiter Delimeter between columns
     * @param quotation Quatation characters used in formatted texts.
     * @param jtfWithStructure In jtf files, this boolean parameter specifies wheter
     * the first column should be the molecule or not.
     * @param idList (optional) List of the database ids to export.
     * @param customSelect Specify a custom query instead of the built in query. Only using this query for
     * structure searches based on white lists.
     * @param outputFieldNames optional String[] array containing the output field names. This is only used if
     * using the customSelect query. Otherwise field names are used from the database.
     * @param outputFieldConversion Map object where key is the database field name, and value is the field name.
     * @throws SQLException
     */
    public SQLToFileHandler(Connection con, String tableName,
            OutputStream os,
            TableInfo tableInfo,
            int format,
            String conditions,
            String eol,
            String delimiter,
            String quotation,
            boolean jtfWithStructure,
            int[] idList,
            String customSelect,
            String[] outputFieldNames,
            Map<String, String> outputFieldConversion)
		throws SQLException {
    	this.conditions = conditions;
		this.con = con;
		this.tableName = tableName;
		this.tableInfo = tableInfo;
		this.customSelect = customSelect;
		this.outputFieldNames = outputFieldNames;
		this.outputFieldConversion = outputFieldConversion;
		this.lineSeparator = eol;
		efh = new ExportFileHandler(os, format, eol, delimiter, quotation, jtfWithStructure);
		this.format = format;
		batchMode = false;
		stmt = con.createStatement();

		if (conditions == "" && idList!=null) {
		    Arrays.sort(idList);
		    idsToExport = new IntVector(idList);
		    batchMode = true;
		} else {

		    if(customSelect == null) {
		        StringBuffer sb = new StringBuffer("SELECT ");

		        batchMode = idList != null || DatabaseOptions.getDBMSType(con) == 3;
		        // for this database type the records are reselected 500 per time, so the Resultset will not
		        // override the structure columm

		        if (!batchMode) {
		            for (int i = 0; i < tableInfo.size(); i++) {
		                FieldInfo field = tableInfo.fieldAt(i);
		                if (i > 0) {
		                    sb.append(", ");
		                }
		                sb.append(tableName + "."); // for MRV!!
		                sb.append(field.getName());
		            }
		        } else {
		            sb.append(tableName + "."); // for MRV!!
		            sb.append("CD_ID");
		        }
		        sb.append("\nFROM " + tableName);
		        sb.append("\n" + conditions);
		        if (!batchMode) {
		            sb.append("\nORDER BY CD_ID");
		        }
		        sql = sb.toString();
		      } else {
		        sql = customSelect;
		      }
		      int dbms = DatabaseOptions.getDBMSType(con);
		      if(customSelect != null && dbms == 3) {
		        // streamed resultset for custom selects
		        stmt.setFetchSize(Integer.MIN_VALUE);
		      }
		      DatabaseOptions.setFetchSize(stmt, 1000, dbms);

		      if (batchMode) {

		          idsToExport = new IntVector();
		          if(idList!=null) {
		              Arrays.sort(idList);
		          }
		          // collecting the ids for the batch mode
		          rs = stmt.executeQuery(sql);
		          while (rs.next()) {
		              int id = rs.getInt(1);
		              if(idList != null) {
		                  if(Arrays.binarySearch(idList, id) >= 0) {
		                      idsToExport.addElement(id);
		                  }
		              } else {
		                  idsToExport.addElement(id);
		              }
		          }
		          rs.close(); // Close it to release the connection
		          rs = null;

		          // ids are sorted, in order to easier calulating the items based on BATCH_SIZE linereading
		          idsToExport.sort();
		      }
		    }
    }



    private MolRecord dbRowToRecord(ResultSet rs)
            throws IOException, NumberFormatException, SQLException, MolFormatException, UnsupportedEncodingException {
        MolRecord mRec = new MolRecord("");
        ResultSetMetaData rsmd = rs.getMetaData();
        int cols = rsmd.getColumnCount();
        Molecule mol = null;
        String molfile = null;
        FieldInfo fieldInfo;
        for (int i = 1; i <= cols; i++) {
            String name = rsmd.getColumnName(i);
            fieldInfo = null;
            if(customSelect == null) {
                fieldInfo = tableInfo.getFieldByName(name);
            }
            if (customSelect != null && i == 1 || name.toLowerCase().equals("cd_structure")) {
                byte[] bytes = DatabaseTools.readBytes(rs, i);
                String formatString = null;
                try {
                formatString = new MolInputStream(new ByteArrayInputStream(bytes)).getFormat();
                } catch (IOException e) {
                    System.err.println("An error occured when trying to read" +
                            "the following molecule from the database table:\n\n");
                    System.err.println(new String(bytes));
                    System.err.println("\n\n");
                    System.err.println("Stack trace:\n\n");
                    e.printStackTrace();
                    // creating an empty strucutre as it seems to be broken
                    bytes = "\n  Empty strycture\n\n  0  0  0  0  0  0            999 V2000\nM  END".getBytes();
                    formatString = "mol";
                }
                if (format == Transfer.MOLFILE || format == Transfer.SDFILE || format == Transfer.JTF) {
                    if (formatString.startsWith("mol") || formatString.startsWith("csmol") || formatString.startsWith("rgf")) {
                        if (format != Transfer.JTF) {
                            bytes = MdlCompressor.convert(bytes, 0);
                        }
                        molfile = new String(bytes, "ASCII");
                    } else {
                        Molecule dbMol;
                        dbMol = (new MolHandler(bytes)).getMolecule();
                        if (dbMol.isReaction()) {
                            throw new MolFormatException("Cannot export reaction to mol / sdf format. Please try to export into rdf format.");
                        }
                        if (MolHandler.isDaylightFormat(formatString)) {
                            dbMol.clean(2, null);
                        }
                        molfile = dbMol.toFormat("mol");
                    }
                } else if (format == Transfer.RXNFILE) {
                    if (formatString.startsWith("rxn") || formatString.startsWith("csrxn")) { // both rxn and csrxn, because hetrogenous databases
                        if (formatString.startsWith("csrxn")) {
                            bytes = MdlCompressor.convert(bytes, 0);
                        }
                        molfile = new String(bytes, "ASCII");
                    } else {
                        Molecule dbMol;
                        dbMol = (new MolHandler(bytes)).getMolecule();
                        if (!dbMol.isReaction()) {
                            throw new MolFormatException("Cannot export structure to rxn format, not a reaction.");
                        }
                        if (MolHandler.isDaylightFormat(formatString)) {
                            dbMol.clean(2, null);
                        }
                        molfile = dbMol.toFormat("rxn");
                    }
                } else if (format == Transfer.RDFILE) {
                    MolHandler mh;
                    molfile = new String(bytes, "ASCII");
                    if (!formatString.startsWith("rdf")) {
                        mh = new MolHandler(bytes);
                        if (MolHandler.isDaylightFormat(formatString)) {
                            mh.getMolecule().clean(2, null);
                        }
                        molfile = mh.toFormat("rdf");
                    }
                    if(!firstRow) {
                        molfile = removeRDFHeader(molfile);
                    }
                } else if (format == Transfer.MRV) {
                    mol = MolImporter.importMol(bytes);
                    if (MolHandler.isDaylightFormat(formatString)) {
                        mol.clean(2, null);
                    }
                    mol.clearProperties();
                } else if (format == Transfer.INCHI) {
                    Molecule mol2;
                    mol2 = new MolHandler(bytes).getMolecule();
                    if (mol2.isReaction()) {
                        throw new MolFormatException("Cannot export reaction to InChI format. ");
                    }
                    if (MolHandler.isDaylightFormat(formatString)) {
                        mol2.clean(2, null);
                    }
                    molfile = mol2.toFormat("inchi");
                } else if (format == Transfer.MOL2FILE) {
                    Molecule mol2;
                    mol2 = new MolHandler(bytes).getMolecule();
                    if (mol2.isReaction()) {
                        throw new MolFormatException("Cannot export reaction to mol2 format.");
                    }
                    if (MolHandler.isDaylightFormat(formatString)) {
                        mol2.clean(2, null);
                    }
                    molfile = mol2.toFormat("mol2");
                } else {
                    if (formatString.startsWith("smiles") || formatString.startsWith("cxsmiles") || formatString.startsWith("smarts")) {
                        molfile = new String(bytes, "ASCII");
                        if (molfile != null) {
                            if (molfile.endsWith("\n")) {
                                molfile = molfile.substring(0, molfile.length() - 1);
                            }
                            if (molfile.endsWith("\r")) {
                                molfile = molfile.substring(0, molfile.length() - 1);
                            }
                        }
                    } else {
                        MolHandler mh;
                        mh = new MolHandler(bytes);
                        molfile = mh.toFormat("smiles");
                    }
                }
            } else {
                if (customSelect != null || fieldInfo.isConnected()) {
                    String value = null;
                    if (fieldInfo != null && fieldInfo.getType() == Types.CLOB) {
                        Clob c = rs.getClob(i);
                        value = c.getSubString(1, (int) c.length());
                    } else {
                        value = rs.getString(i);
                    }

                    String fname = null;
                    if(customSelect == null) {
                        if (fieldInfo.isFingerprint()) {
                            fname = fieldInfo.getName();
                        } else {
                            fname = fieldInfo.getOtherName();
                        }
                    } else {
                        if(outputFieldNames != null && outputFieldNames.length>i - 2) {
                            fname = outputFieldNames[i - 2];
                        } else {
                            fname = name;
                        }
                    }
                    if(outputFieldConversion != null && outputFieldConversion.containsKey(name)) {
                        fname = outputFieldConversion.get(name);
                    }
                    if (value != null || format == Transfer.JTF) { //value should not be null for JTF library export
                        FieldData field = new FieldData(fname, value);
                        mRec.addField(field);
                    }
                }
            }
        }
        if (format == Transfer.MRV) {
            int fieldNum = mRec.getFieldCount();
            for (int j = 0; j < fieldNum; j++) {
                FieldData field = mRec.getField(j);
                String fName = field.getName();
                String fValue = field.getValue();
                mol.setProperty(fName, fValue);
            }
            molfile = mol.toFormat("mrv");

            if (!firstRow) {
                molfile = molfile.substring(molfile.indexOf('\n') + 1);
                molfile = molfile.substring(molfile.indexOf('\n') + 1);
            }
            molfile = molfile.substring(0, molfile.length() - 7);
        }
        if (format != Transfer.SMILES) {
            String newLineSep = lineSeparator;
            if (format == Transfer.JTF) {
                newLineSep = "\\n";
                molfile = StringUtil.replaceString(molfile,"\\n", "\\N"); // do replacing before we replace "\n". Else there is nothing to replace =)
            }
            molfile = StringUtil.convertToUNIXStyle(molfile);
            molfile = StringUtil.replaceString(molfile, "\n", newLineSep);
        }
        mRec.setMolfile(molfile);
        return mRec;
    }

    private String removeRDFHeader(String molfile) {
        int index = molfile.indexOf('\n');
        index++;

        if(molfile.substring(index, index + 5).equals("$DATM")) {
            index = molfile.indexOf('\n', index+1); // -> immediate next record
            index++;
        }
        return molfile.substring(index);
    }

    /**
     * Writes the next record to the export file.
     *
     * @return true if a record have been written ok
     */
    public boolean writeNext()
            throws IOException, NumberFormatException, SQLException, MolFormatException {


        MolRecord record = null;

        if(!batchMode){

        if (rs == null) {
                rs = stmt.executeQuery(sql);
            }

            if (rs.next() == false) {
                return false;
            }
        } else {

            if(idsToExport.size()==0) {
                // if last cd_ids have been already read
                return false;
            }

            boolean couldRead = false;
            if(rs != null) {
                couldRead = rs.next();
            }
            boolean newRSNeeded = rs == null || (!couldRead && pos < idsToExport.size());
            if(couldRead || newRSNeeded) {

                if(newRSNeeded) {

                    if (rs != null) {
                        rs.close();
                    }
                    StringBuffer sb = new StringBuffer("SELECT ");
                    for (int i = 0; i < tableInfo.size(); i++) {
                        FieldInfo field = tableInfo.fieldAt(i);
                        if (i > 0) {
                            sb.append(", ");
                        }
                        sb.append(tableName + "."); // for MRV!!
                        sb.append(field.getName());
                    }
                    sb.append("\nFROM " + tableName);

                    sb.append("\nWHERE CD_ID IN(");
                    int size = idsToExport.size();
                    for (int x = 0; x < BATCH_SIZE && pos < size; x++) {
                        if(x>0) {
                            sb.append(",");
                        }
                        sb.append(idsToExport.elementAt(pos++));
                    }
                    sb.append(")");
                    sb.append(" ORDER BY CD_ID");

                    rs = stmt.executeQuery(sb.toString());
                    if (rs.next() == false) {
                        return false;
                    }
                }
            } else {
                // no more rows to be read
                return false;
            }
        }


        record = dbRowToRecord(rs);
        efh.writeRecord(record);
        firstRow = false;
        return true;
    }


    /**
     * Closes the export file, the <code>ResultSet</code> and the <code>Statement</code> of this instance.
     */
    public void close() throws IOException, SQLException {
        efh.close();
        if (rs != null) {
            rs.close();
        }
        if (stmt != null) {
            stmt.close();
        }
    }

    public int getResultSize() {
        int size;
        try {
            if (rs.last()) {
                size = rs.getRow();
                rs.beforeFirst();
                return size;
            } else {
                return 0;
            }
        } catch (SQLException ex) {
            System.out.println("SQL error: " + ex);
        }

        return 0;

    }

}
