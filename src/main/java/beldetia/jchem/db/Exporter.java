/*
 * Exports table rows to an output stream. Setters only store settings. The first writeNext or
 * writeAll call runs init once: it checks the required settings, fills in defaults, resolves the
 * table's fields (unless a custom SELECT was given) and builds a SQLToFileHandler. Each writeNext
 * then writes one record through that handler and closes it once no record is written. Settings
 * changed after the first write are not seen, because init does not run again.
 */
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * For export records from DBMS.
 */
public class Exporter implements Transfer {
    private String tname = null;
    private String fieldList = null;
    private String conditions = null;
    private OutputStream os = null;
    /**
     * Defaults to 0, so the "Format not specified." check in init fires only when -1 is set
     * explicitly.
     */
    private int format = 0;
    private boolean defaults = false;
    /**
     * Starts empty here and is passed to TableInfo.getTableInfo during init.
     */
    Properties props = new Properties();
    SQLToFileHandler handler = null;
    TableInfo tableFields = null;
    ConnectionHandler conh = null;

    String sysEol = System.getProperty("line.separator");
    /**
     * Can be set to null or empty by setEol; init then falls back to sysEol.
     */
    String eol = sysEol;  // Setting from parameter, otherwise system end-of-line
    String delimiter = "\t";
    String quotation = "\"";
    boolean jtfWithStructure = true;
    boolean initialized = false;
    /**
     * Passed unchanged to SQLToFileHandler along with customSelect, outputFieldNames and
     * outputFieldConversion.
     */
    private int[] idList = null;
    private String customSelect = null;
    
    private String[] outputFieldNames = null;
    private Map<String, String> outputFieldConversion = null;

    public Exporter() {}


    public void setConnectionHandler(ConnectionHandler conh) {
        this.conh = conh;
    }
    public ConnectionHandler getConnectionHandler() {
        return this.conh;
    }

    public void setTableName(String tname) {
        this.tname = tname;
    }
    public String getTableName() {
        return tname;
    }

    public void setFieldList(String fieldList) {
        this.fieldList = fieldList;
    }
    public String getFieldList() {
        return fieldList;
    }

    public void setConditions(String conditions) {
        this.conditions = conditions;
    }
    public String getConditions() {
        return conditions;
    }

    public void setIDList(int[] list) {
        this.idList = list;
    }
    public int[] getIDList() {
        return idList;
    }

    public void setOutputStream(OutputStream os) {
        this.os = os;
    }
    public OutputStream getOutputStream() {
        return os;
    }

    public void setFormat(int format) {
        this.format = format;
    }
    public int getFormat() {
        return format;
    }


    public void setDefaults(boolean b) {
        this.defaults = b;
    }
    public boolean isDefaults() {
        return defaults;
    }

    public void setEol(String eol) {
        this.eol = eol;
    }

    public void setSelectStatement(String sql) {
        this.customSelect = sql;
    }

    public void setOutputFieldNames(String fieldNames) {
        // Splits on StringTokenizer's default whitespace delimiters, so "a b\tc" yields
        // {"a","b","c"} and runs of spaces make no empty names.
        StringTokenizer st = new StringTokenizer(fieldNames);
        int count = st.countTokens();
        this.outputFieldNames = new String[count];
        for (int x=0;x<count;x++) {
            this.outputFieldNames[x] = st.nextToken();
        }
    }
    public String[] getOutputFieldNames() {
        return outputFieldNames;
    }

    public void setOutputFieldConversion(String fieldNameConversion) {
        if (fieldNameConversion == null) {
            this.outputFieldConversion = null;
        } else {
            this.outputFieldConversion = new HashMap<String, String>();
            // Input is pipe-separated "from:to" pairs. For example "A:x||B:y|C|D:e:f" gives {A→x,
            // B→y}: the empty piece is skipped, while "C" (one part) and "D:e:f" (three parts) are
            // dropped. A repeated key keeps its last value.
            String[] fieldArr = fieldNameConversion.split("[|]");
            for (String fieldConversion : fieldArr) {
                if (fieldConversion.equals("")) {
                    continue;
                }
                String[] fieldConversionArr = fieldConversion.split(":");
                if (fieldConversionArr.length == 2) {
                    this.outputFieldConversion.put(fieldConversionArr[0], fieldConversionArr[1]);
                }
            }
        }
    }
    public Map<String, String> getOutputFieldConversion() {
        return outputFieldConversion;
    }

    public String getEol() {
        return eol;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }
    public String getDelimiter() {
        return delimiter;
    }

    public void setQuotation(String quotation) {
        this.quotation = quotation;
    }
    public String getQuotation() {
        return quotation;
    }

    public void setJtfWithStructure(boolean b) {
        this.jtfWithStructure = b;
    }
    public boolean isJtfWithStructure() {
        return jtfWithStructure;
    }

    public boolean writeNext() throws TransferException {
        if (! initialized) init();
        boolean wrote = false;
        try {
            wrote = handler.writeNext();
            // The handler is closed as soon as it reports no record, so the false that ends
            // writeAll's loop also releases it.
            if (! wrote) handler.close();
            return wrote;
        } catch (Exception e) {
            e.printStackTrace();
            // Only the message is carried into TransferException; the stack trace goes to standard
            // error.
            throw new TransferException(e.getMessage());
        }
    }



    public int writeAll() throws TransferException {
        if (! initialized) init();
        int counter = 0;
        // Each writeNext call does its own init check and close-on-end, so the count covers only
        // calls that wrote a record.
        while (writeNext()) {
            counter++;
        }
        return counter;
    }

    private void init() throws TransferException {
        try {
            // Set before validation, so a failed init is not retried on later calls.
            initialized = true;
            String error = null;
            // Each check overwrites error, so only the last failing check is reported. For
            // example, missing both conh and os gives "OutputStream not specified.".
            if (conh      ==  null) error = "ConectionHandler not specified.";
            if (tname     ==  null && customSelect == null) error = "Name of table not specified.";
            if (os        ==  null) error = "OutputStream not specified.";
            if (format    == -1)    error = "Format not specified.";
            if (error     != null)  throw new TransferException(error);

            if (conditions == null) {
                conditions = "";
            }

            // The null check must come before the length check below, or a null eol would throw.
            if (eol        ==  null) {
                eol = sysEol;
            }
            if (eol        .length() ==  0)  {
                eol = sysEol;
            }
            if (delimiter  ==  null) delimiter  = "\t";
            if (delimiter  .length() ==  0)  delimiter  = "\t";
            // Only null is replaced here; an empty quotation string is kept as set.
            if (quotation  ==  null) quotation  = "\"";

            tableFields = null;
            if (customSelect == null) {
                // tname is replaced by the schema-resolved name, so getTableName returns that
                // value from now on.
                tname = TableInfo.getTableNameWithSchema(conh.getConnection(),tname);
                tableFields = TableInfo.getTableInfo(conh,props,tname);
                tableFields.autoConnectFieldsForExport();
                // An explicit field list takes precedence; default fields are chosen for the
                // format only when no list was given and defaults is on.
                if (fieldList != null) tableFields.selectFields(fieldList);
                if (fieldList == null && defaults)
                    tableFields.selectDefaults(format);
            }
            // tableFields stays null when customSelect is set, and tname may then be null too.
            handler = new SQLToFileHandler(conh.getConnection(),tname,os,
                    tableFields,format,conditions,
                    eol, delimiter, quotation, jtfWithStructure,this.idList,this.customSelect,this.outputFieldNames,this.outputFieldConversion);
        } catch (Exception e) {
            e.printStackTrace();
            throw new TransferException(e.getMessage());
        }
    }

}
