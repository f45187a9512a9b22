/*
 * Imports structure records from a file or stream into a database table, either directly or as its
 * own thread. Callers set a connection handler, table name and input, plus optional field
 * mappings, duplicate and empty-structure policies and output options. init then qualifies the
 * table name with its schema, scans the input to collect file information such as format and field
 * names, maps file fields to table columns, and leaves a buffered stream at the start of the data.
 * importMols hands that stream and all settings to a FileToSQLHandler and copies its counters into
 * fields read by the getters; skip can first advance the stream past some records, and run chains
 * init, skip and importMols.
 */
package beldetia.jchem.db;

import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.ImportFileHandler;
import beldetia.jchem.file.ProgressWriter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.util.ConnectionHandler;
import beldetia.util.IntArray;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * Runs on its own thread through run(); finished and errorMessage let another thread poll the
 * outcome, while importMols can also be called directly.
 */
public class Importer extends Thread implements Transfer
{
	
	//=============================================
    // Fields 
	//=============================================
	
	private final static int LINE_LIMIT = 2000000000;
	/**
	 * Created in init for the schema-qualified table name; importMols and the ID getters go
	 * through it, so they need init to have run first.
	 */
	private FileToSQLHandler handler=null;	
	/**
	 * Format code reported by the file scan; skip uses it to choose the record terminator, and
	 * format 5 goes to skipRDF.
	 */
	private int format;
	/**
	 * The stream importMols reads from; set in getFileInfo or init and closed at the end of
	 * importMols.
	 */
	private BufferedInputStream bis;	
	private DatabaseOptions dbOptions;
	private TableInfo tableInfo;
	private FileInfo fileInfo;
	
    private ConnectionHandler conh = null;
    /**
     * Either a File or an InputStream; init and getFileInfo handle the two differently.
     */
    private Object input = null;
    private String tablename = null;
    /**
     * Semicolon-separated TABLEFIELD=DATAFIELD pairs; null makes init connect fields
     * automatically.
     */
    private String connections = null;
    /**
     * How many lines the file scan examines; for stream input, 0 or values above LINE_LIMIT are
     * replaced by LINE_LIMIT.
     */
    private int linesToCheck = 500;
    private ProgressWriter pwriter = null;
    private boolean haltOnError = false;	
	private boolean duplicatesAllowed = true;
	/**
	 * When true, importMols replaces duplicatesAllowed with the table's duplicate-filtering
	 * setting from the database.
	 */
	private boolean isDuplicateFilteringTO = true;
    private boolean emptyAllowed = true;
    private boolean setChiralFlag = false;
    /**
     * Set at the very start of init, so later calls to run, skip, importMols or getFieldNames do
     * not call init again even if it threw.
     */
    private boolean initialized = false;
    private int skip = 0;
    /**
     * Set by run in its finally block, whether the import succeeded or not.
     */
    private boolean finished = false;	
  	private int structCount=0;	
	private int importedNumber=0;
	private int duplicates=0;
    private int empties=0;
    private String errorMessage="";
  	
	boolean printDuplicates=false;
	boolean printNonDuplicates=false;
	/**
	 * Destination for printed duplicate or non-duplicate records; setOutputOptions replaces it
	 * only when given a non-null stream.
	 */
	PrintStream os=System.out;
	boolean doNotImport=false;
	boolean storeDuplicates =false;
	boolean storeImported=false;
    private String nameFieldInDB = "";
    private PrintStream infoStream = null;
      
	//=============================================
    // Constructors/Initializers
	//=============================================
	/**
	 * Constructor without parameters.
	 */
    public Importer() {
    }
 


	
	//=============================================
    // Methods 
	//=============================================
    public void setConnectionHandler(ConnectionHandler conh)
    {
        this.conh = conh;
    }



    public ConnectionHandler getConnectionHandler()
    {
        return conh;
    }



    public void setInput(File inputFile)
    {
        input = inputFile;
    }
    
    public void setInput(InputStream is) {
        input = is;
    }
    
    public void setInput(String fileName)
    {
        input = new File(fileName);
    }
    



    public Object getInput()
    {
        return input;
    }
    
    
    public void setTableName(String tname)
    {
        tablename = tname;
    }
    



    public String getTableName()
    {
        return tablename;
    }
    
    public void setConnections(String connections) {
    	setFieldConnections(connections);
    }
    
    public void setFieldConnections(String connections) {
    	this.connections = connections;
    }
    
    public String getConnections() {
    	return getFieldConnections();
    }
    
    public String getFieldConnections() {
		return connections;
	}



	public void setLinesToCheck(int linesToCheck)
    {
        this.linesToCheck = linesToCheck;
    }



    public int getLinesToCheck()
    {
        return linesToCheck;
    }
    



    public void setProgressWriter(ProgressWriter pwriter)
    {
        this.pwriter = pwriter;
    }



    public ProgressWriter getProgressWriter()
    {
        return pwriter;
    }

    
    public void setHaltOnError(boolean b)
    {
        haltOnError = b;
    }



    public boolean isHaltOnError()
    {
        return haltOnError;
    }
    

	/*
	 * Sets duplicate import explicitly; the database setting is not consulted.
	 */
	public void setDuplicateImportAllowed(boolean b)
    {
        duplicatesAllowed = b;
        isDuplicateFilteringTO = false;
    }

	/*
	 * Accepts 2 (duplicates allowed), 1 (duplicates not allowed) and 0 (decided by the database setting).
	 */
	public void setDuplicateImportAllowed(int i)
    {
		// Any value other than 0, 1 or 2 leaves both settings unchanged.
		if (i==2){
			duplicatesAllowed = true;
        	isDuplicateFilteringTO = false;
		}else if (i==1){
			duplicatesAllowed = false;
        	isDuplicateFilteringTO = false;
		}else if (i==0){   //(0) default
			// In mode 0 this false is provisional: importMols overwrites duplicatesAllowed from
			// the database before importing.
			duplicatesAllowed = false; 
			isDuplicateFilteringTO = true;
		}
		
	
    }


	/**
	 * In database mode this reports false until importMols has read the table setting.
	 */
	public boolean isDuplicateImportAllowed()
    {
        return duplicatesAllowed;
    }



    public void setEmptyStructuresAllowed(boolean b)
    {
        emptyAllowed = b;
    }
	public boolean getEmptyStructuresAllowed(){
		return emptyAllowed;
	}



    public void setSetChiralFlag(boolean setChiralFlag) {
		this.setChiralFlag = setChiralFlag;
	}

	public boolean getSetChiralFlag() {
		return setChiralFlag;
	}
 

	public void setNameFieldInDB(String fieldName) {
		nameFieldInDB = fieldName;
	}
	
	public String getNameFieldInDB() {
		return nameFieldInDB;
	}



	public boolean isFinished() {
		return finished;
	}

	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public int getStructCount() {
		return structCount;
	}

	public int getImportedNumber() {
		return importedNumber;
	}



	public int getDuplicates() {
		return duplicates;
	}



	public int getEmptyStructures() {
		return empties;
	}
	

	/**
	 * Needs a progress writer, which importMols creates when none was set.
	 */
	public String getNote() {
		return pwriter.getNote();
	}
	
	

	public void setSkip(int skip) {
		this.skip = skip;
	}

	public int getSkip() {
		return skip;
	}



	/**
	 * Returns -1 when no progress writer exists yet.
	 */
	public long getProgress() {
		if(pwriter != null) {
			return pwriter.getProgress();
		}
		return -1;
	}
	
	

	/**
	 * Errors are not rethrown here but printed and kept in errorMessage, and finished is set in
	 * every case so a polling caller can stop waiting.
	 */
	public void run()
    {
        
        try {
            if (!initialized) {
                init();
            }
            if (skip > 0) {
                skip(skip);
            }
            importMols();
        } catch (Throwable e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        } finally {
            finished = true;
        }
    }
    
    
    
    
    /**
     * Set the stream where progress information is printed. 
     * Default: null, i.e. no progress information.
     */
    public void setInfoStream(PrintStream st) {
        infoStream = st;
    }



    /**
     * A non-null os is wrapped in a buffered PrintStream; a null os keeps the current stream,
     * System.out by default.
     */
    public void setOutputOptions(boolean printDuplicates, boolean printNonDuplicates, OutputStream os, boolean doNotImport){
		this.printDuplicates=printDuplicates;
		this.printNonDuplicates=printNonDuplicates;
		this.doNotImport=doNotImport;
		if (os!=null){
			this.os = new PrintStream(new BufferedOutputStream(os));
		}
	}
	
	public void setStoreDuplicates(boolean value){
		storeDuplicates = value;
	}
	
	public void setStoreImportedIDs(boolean value){
		storeImported = value;
	}
	
	/**
	 * Both ID getters read from the handler, so init must have run, since the handler is created
	 * there.
	 */
	public ArrayList getDuplicateIDs(){
		return handler.getDuplicateIDs();
	}
	
	public IntArray getImportedIDs(){
		return handler.getImportedIDs();
	}
    
   /**
    * Creates a default progress writer when none was set, so getProgress and getNote work
    * afterwards.
    */
   public int importMols() throws TransferException {    
        
        
        if (!initialized) {
            init();
        }
        if (pwriter == null) {
            pwriter = new ProgressWriter("", 1, 10000000);
        }        
        try {
        	
            handler.setInfoStream(infoStream);
    	    
    		// In database mode duplicates are allowed exactly when the table does not have
    		// duplicate filtering switched on.
    		if (isDuplicateFilteringTO){
    			DatabaseProperties dbProp = new DatabaseProperties(conh);
    			duplicatesAllowed = !dbProp.isDuplicateFilteringOption(tablename);			
    		}
    		
            return handler.importFile(bis, pwriter, dbOptions, tableInfo, format, fileInfo, 
                    haltOnError, duplicatesAllowed, setChiralFlag, emptyAllowed,printDuplicates, printNonDuplicates, os, doNotImport, storeDuplicates, storeImported, nameFieldInDB);
        } catch (Exception e) {
        	e.printStackTrace();
            throw new TransferException(e.getMessage());
        } finally {
      		
            // Copied in finally so the getters report the handler's counts even when importing
            // failed.
            importedNumber = handler.getImported();
            structCount =handler.getProcessed();
            duplicates = handler.getDuplicates();
            empties = handler.getEmpty();

            
            try {
                // Closed after every attempt; a later call does not reopen it, because init runs
                // only once.
                bis.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only asks the handler to stop; the message is set even when no handler exists yet.
     */
    public void cancel() {
        if (handler != null) {
            handler.stop();
        }
        errorMessage = "Import cancelled.";
    }

   
    
    /**
     * Expects the stream at the start of the data, as init leaves it. For record formats it reads
     * byte by byte, keeps the last bytes in a window as long as the terminator and counts each
     * time the window equals it; for line formats each record is one line.
     */
    public void skip(int offset) throws TransferException {

        if (!initialized) {
            init();
        }
        if (format == 5) {
            skipRDF(offset);
            return;
        }
        
        // Record terminators by format: "M  END", "$$$$"; formats 3 and 4 are line based
            
        int[][] terminators = new int[][] {
                new int[] {77, 32, 32, 69, 78, 68}, 
                new int[] {36, 36, 36, 36}, 
                new int[] {0}, 
                new int[] {0}
        };
        
        // Here format must be 1 to 4, since format 5 has already returned.
        int[] target = terminators[format - 1];
        int[] intBuf = new int[target.length];
        int ch = 0;
        int i;
        int count = 0;
        boolean match;

        try {
            while(count < offset) {
                // Reaching end of input before offset records are passed is an error, rethrown as
                // a TransferException.
                ch = bis.read();
                if (ch == -1) {
                    System.err.println("Cannot skip " + offset
                            + " structures.");
                    throw new IOException();
                }
                // The byte just read is the first of the line; skipLine consumes the rest,
                // including the line break.
                if (format == 3 || format == 4) { // one structure per line
                    skipLine(bis);
                    count++;
                    continue;
                }
            
                // Shifts the window left by one and appends the new byte. With a 4-byte
                // terminator, after reading a, b, c, d the window is [a,b,c,d]; reading e makes it
                // [b,c,d,e].
                for (i = 0; i < intBuf.length - 1; i++) {
                    intBuf[i] = intBuf[i + 1];
                }
                intBuf[intBuf.length - 1] = ch;

                match = true;
                for (i = 0; i < target.length; i++) {
                    if (target[i] != intBuf[i]) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    count++;
                    // Clearing the window after a match keeps bytes of one terminator from
                    // counting toward another match.
                    for (int x = 0; x < intBuf.length; x++) {
                        intBuf[x] = 0;
                    }
                }
            }
            // For record formats the loop stops right after the last terminator byte, so the rest
            // of that line and its line break are consumed too.
            if (format != 3 &&
                    format != 4) {
                skipLine(bis);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new TransferException(e.getMessage());
        }
        
    }

    private void skipRDF(int offset) throws TransferException {    	
        if (offset == -23423423) {
            throw new TransferException("dummy excpetion");
        }
		System.err.println("Warning: molecule skipping is not implemented for RDF yet. Not skipping any molecules.");
    }

	/**
	 * Throws a TransferException when the connection handler, table name or input is missing; if
	 * several are missing, the message of the later check replaces the earlier one, so input is
	 * reported first, then table name.
	 */
	public void init() throws TransferException {
        initialized = true;
        String error = null;
        if (conh == null) {
            error = "ConectionHandler not specified.";
        }
        if (tablename == null) {
            error = "Name of table not specified.";
        }
        if (input == null) {
            error = "Input not specified.";
        }
        if (error != null) {
            throw new TransferException(error);
        }
        
        try {
            boolean autoConnect;
            
            // Without explicit mappings fields are matched automatically later; the empty string
            // gives the tokenizer nothing to parse.
            if (connections == null) {
                autoConnect = true;
                connections = "";
            } else {
                autoConnect = false;
            }

            tablename = TableInfo.getTableNameWithSchema(conh.getConnection(), tablename);
            
            getFileInfo();
            
            format = fileInfo.getFormat();
            
            Properties props = new Properties();
            StringTokenizer pairs = new StringTokenizer(connections, ";");
            StringTokenizer st;
            String pair;
            String tableField;
            String dataField;
            Vector dataFields = new Vector();
            
            while (pairs.hasMoreTokens()) {
                pair = pairs.nextToken();
                st = new StringTokenizer(pair, "=");
                // A pair without '=' makes nextToken throw, and init fails with a
                // TransferException. Both sides are trimmed and upper-cased, so ' cd_name = Name '
                // yields property import.ConnectFields.Field.CD_NAME with value NAME.
                tableField = st.nextToken().trim().toUpperCase();
                dataField = st.nextToken().trim().toUpperCase();
                // Pairs naming a data field the scan did not find in the file are dropped without
                // notice.
                if (fileInfo.fieldNames.contains(dataField)) {
	                props.put("import.ConnectFields.Field." + tableField, dataField);
    	            dataFields.add(dataField);
    	        }
            }            
            		
            tableInfo = TableInfo.getTableInfo(conh, props, tablename);
        
            if (autoConnect) {
                tableInfo.autoConnectFieldsForImport(fileInfo.fieldNames, props);
            } else {
                tableInfo.connectFieldsForImport(dataFields, props, false);
            }

            handler = new FileToSQLHandler(conh, tablename);
            
            dbOptions = DatabaseOptions.getFromDatabase(conh);
            
            // For file input the scan in getFileInfo consumed its stream, so the file is opened
            // again to import from the beginning; stream input was already reset there.
            if (input instanceof File) {
	            InputStream is = new FileInputStream((File) input);
	            is = decompress(is);
	            bis = new BufferedInputStream(is);                
            }
        } catch (Exception e) {
        	e.printStackTrace();
            throw new TransferException(e.getMessage());
        }
    }
    
	/**
	 * Sets bis and fileInfo, using its own progress writer so the scan does not touch the import's
	 * progress.
	 */
	private void getFileInfo() throws IOException, MRecordParseException {
    	ProgressWriter pwriter = new ProgressWriter("", 1, 10000000);
        if (input instanceof InputStream) {
			InputStream is = (InputStream) input;
			is = decompress(is);
			bis = new BufferedInputStream(is);
            // A stream cannot be reopened, so everything the scan reads must stay in the mark
            // buffer; the line count is capped, and 0 is treated like an over-limit value.
            if (linesToCheck > LINE_LIMIT || linesToCheck == 0) {
                System.err.println("Warning: check limit is " + 
                        LINE_LIMIT + " lines for stream.");
                linesToCheck = LINE_LIMIT;
            }
            // The largest mark limit lets reset return to the first byte however much the scan
            // read.
            bis.mark(Integer.MAX_VALUE);
			fileInfo = ImportFileHandler.collectFileInfo(bis, pwriter, linesToCheck);
			bis.reset();
        } else {
			File file = (File) input;
	        InputStream is = new FileInputStream(file);
	        is = decompress(is);
	        // The file path is passed on only for uncompressed files; for gzip input it is null.
	        String path = is instanceof GZIPInputStream ? null : file.getPath();
            bis = new BufferedInputStream(is);                	      
			fileInfo = ImportFileHandler.collectFileInfo(bis, pwriter, linesToCheck, 
			        path);
        }
    }

	/**
	 * A lone '\r' also ends the line: the next byte is read after a mark and pushed back with
	 * reset when it is not '\n'. For input 'a\rb' it consumes 'a\r' and leaves 'b'. End of input
	 * before any line break throws IOException.
	 */
	private static void skipLine(BufferedInputStream is) throws IOException {
        int ch;
        // Reads up to and including the next "\n", "\r" or "\r\n"
        do {
            ch = is.read();
            if (ch == -1) {
                throw new IOException();
            }
            if (ch == '\n') {
                break;
            } 
            if (ch == '\r') {
                is.mark(10);
                ch = is.read();
                if (ch == '\n') {
                    break;
                } else {
                    is.reset();
                }
                break;
            }
        } while(true);
	}

	/**
	 * Detects gzip by trying to read its header: the GZIPInputStream constructor reads from the
	 * marked buffered stream, and on IOException the stream is reset so the same bytes are read as
	 * plain data. The result is either the gzip wrapper or the buffered original.
	 */
	public static InputStream decompress(InputStream is) throws IOException {

        is = new BufferedInputStream(is);
	    is.mark(1024);
		try {
	        is = new GZIPInputStream(is);
	    } catch (IOException e) {
	        is.reset();
	    }
        return is;
    }

	/**
	 * Returns the field names found by the scan in init.
	 */
	public Vector getFieldNames() throws TransferException, IOException {        
        if (!initialized) {
            init();
        }
        return fileInfo.fieldNames;
    }

	
	/**
	 * Scans a stream without an Importer instance and closes it afterwards, so the caller cannot
	 * read it again.
	 */
	public static Vector getFieldNames(InputStream is, int linesToCheck) throws IOException, MRecordParseException
    {
        is = decompress(is);
        BufferedInputStream bis = new BufferedInputStream(is);
        ProgressWriter pwriter = new ProgressWriter("", 1, 10000000);
        FileInfo fileInfo = ImportFileHandler.collectFileInfo(bis, pwriter, linesToCheck);
        is.close();
        return fileInfo.fieldNames;
    }
}
