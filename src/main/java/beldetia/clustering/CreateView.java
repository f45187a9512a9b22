/*
 * Reads a whitespace-separated table, keeps the rows that pass an optional condition, and writes
 * out the SDfile records whose 1-based position equals a kept row's id, adding the chosen table
 * columns as data fields. main turns the options into fields of a new instance and then calls run.
 * run calls buildRecords, which fills records and sorts it by id, and then createSDF, which
 * binary-searches that sorted list once for each SDfile record. buildRecords must finish first,
 * because the search relies on the sort. SDfile records with no matching row are left out of the
 * output.
 */
package beldetia.clustering;

import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.CLQ;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class CreateView {
    private static final String nl = System.getProperty("line.separator");
    private static final String home = System.getProperty("user.home");
    private static final String helptext = "CreateView " + VersionInfo.JCHEM_VERSION + ", (C) 1999-2011 Sample Software Ltd." + nl +
        "Composing SDfiles from SDfiles and clustering output." + nl +
        "Usage:" + nl +
        "  crview [options]" + nl +
        "" + nl +
        "" +
        "Options: " + nl +
		" -h  --help                        this help message"+nl+
		" -s  --input-sdf < file>            input SDfile"+nl+
		" -t  --input-table < file>          input table (id values and other data)"+nl+
		" -o  --output-sdf < file>           output SDfile"+nl+
		" -i  --id-name <col>[:<count>]     name of columns storing the ids (indexes)."+nl+
	    "                                   <count> is the occurence of the column."+nl+
	    "                                   default: the id is the line number."+nl+
		" -d  --data-names <col1>:<col2>... name of columns to include in the SDfile"+nl+
		" -c  --condition \"<col><OP><cond>\" condition checked. OP may be: =,<,>,<=,>="+nl+
		"";

    /**
     * Orders records by ascending id, so Collections.sort and Collections.binarySearch agree.
     * Equal ids compare as 0, so with duplicates binarySearch may return any one of them.
     */
    private class Record implements Comparable{
	int id;
	String[] data;
	public int compareTo(Object o){
	    int oid = ((Record)o).id;
	    return oid == id ? 0 : oid > id ? -1 : 1;
	}
    }


    private BufferedReader sdf;
    private BufferedReader table;
    private PrintStream out;

    /**
     * Shared between buildRecords, which fills and sorts it, and createSDF, which searches it.
     */
    Vector records = null;
    String idName;
    /**
     * Which occurrence of idName in the header lines picks the id column, e.g. 2 for "-i cl:2".
     */
    int idOcc;
    String[] dataNames;

    String condName;
    String condOP;
    String condValue;

    private void run() throws IOException{
	records = buildRecords();
	
	createSDF();
    }

    private Vector buildRecords() throws IOException{
	records = new Vector();
	int index = 0;
	String line = null;
	int idIdx = -1;
	int[] dataIdxs = dataNames == null ? null : new int[dataNames.length];

	int condIdx = -1;
	int headerCounter = 0;
	// Stops at end of input, or at a blank line once the id column is known.
	while((line = table.readLine()) != null && !(line.trim().equals("") && idIdx >= 0)){
	    StringTokenizer st = new StringTokenizer(line);
	    int tokenIdx = 0;
	    // With an id column name, every line counts as a header until that column is found;
	    // without one, only the first line does.
	    if(idName != null && idIdx < 0 || idName == null && index == 0){ // header
		// Data and condition positions are reset here, so they come from the last header line
		// read.
		if(dataIdxs != null){
		    for(int i = 0; i < dataIdxs.length; i++)
			dataIdxs[i] = -1;
		}
		condIdx = -1;
		while(st.hasMoreTokens()){
		    String token = st.nextToken();
		    if(idName != null && token.equals(idName)){
			idIdx = tokenIdx;
			headerCounter++;
		    }
		    if(dataNames != null){
			for(int j = 0; j < dataNames.length; j++){
			    if(token.equals(dataNames[j]))
				dataIdxs[j] = tokenIdx;
			}
		    }
		    if(token.equals(condName))
			condIdx = tokenIdx;
		    tokenIdx++;
		}
		// With idOcc 2, the first header line that holds idName raises headerCounter to 1, so
		// idIdx goes back to -1 and the next line is read as a header again.
		if(headerCounter < idOcc)
		    idIdx = -1;
	    }else{
		// With no id column, the id is the 0-based line counter, including the header line. The
		// first data line therefore gets id 1, which matches the first SDfile record.
		int id = index;
		String[] data = dataIdxs == null ? null : new String[dataIdxs.length];
		boolean condOK = false;
		while(st.hasMoreTokens()){
		    String token = st.nextToken();
		    // If the condition column was not in the header, condIdx stays -1 and no token matches
		    // it, so a given condition drops every row.
		    if(condOP != null && tokenIdx == condIdx){
			if(checkCond(token, condOP, condValue))
			    condOK = true;
		    }
		    if(idName != null && tokenIdx == idIdx){
			// A non-integer id throws NumberFormatException, which main reports as an error.
			id = Integer.parseInt(token);
		    }
		    if(dataIdxs != null){
                for (int j = 0; j < dataIdxs.length; j++) {
                    int dataIdx = dataIdxs[j];
                    if (tokenIdx == dataIdx) {
                        // A row shorter than a data column's position leaves that entry null, and
                        // createSDF skips null entries.
                        data[j] = token;
                    }
                }
		    }
		    tokenIdx++;
		}
		if(condOP == null || condOK){
		    Record r = new Record();
		    r.id = id;
		    r.data = data;
		    records.addElement(r);
		}
	    }
	    index++;
	}
	if(idName != null && idIdx < 0)
	    throw new IOException("Column " + idName + " not found.");

	// Must happen before createSDF, because binarySearch needs ascending order.
	Collections.sort(records);
	return records;
    }

    private void createSDF() throws IOException{
	Record testRecord = new Record();
	int index = 1;
	boolean isFirst = true;
	StringBuffer sdfRecord;
	while((sdfRecord = getNextFromSDF()) != null){
	    // The reused key carries the 1-based position of the current SDfile record.
	    testRecord.id = index++;
	    int row = Collections.binarySearch(records, testRecord);
	    if(row >= 0){
		Record r = (Record)records.elementAt(row);
		if(dataNames != null){
		    for(int i = 0; i < dataNames.length; i++){
			if(r.data[i] != null){
                // Writes an SD data field: a "> <name>" line, then the value line, then a blank
                // line.
                sdfRecord.append("> <");
			    sdfRecord.append(dataNames[i]);
			    sdfRecord.append(">");
			    sdfRecord.append(nl);
			    sdfRecord.append(r.data[i]);
			    sdfRecord.append(nl);
			    sdfRecord.append(nl);
			}
		    }
		}
		sdfRecord.append("$$$$");
		// A newline is printed before every record except the first, so only the last "$$$$" has
		// no line end after it.
		if(isFirst)
		    isFirst = false;
		else
		    out.println();
		out.print(sdfRecord.toString());
	    }
	}
    }

    /**
     * Collects lines up to a "$$$$" line, leaving that line out. At end of input it returns null
     * even if lines were read, so a final record with no "$$$$" is not returned.
     */
    private StringBuffer getNextFromSDF() throws IOException{
	StringBuffer sb = new StringBuffer();
	String line = null;
	while((line = sdf.readLine()) != null && !line.equals("$$$$")){
	    sb.append(line);
	    sb.append(nl);
	}
	return (line == null) ? null : sb;
    }

    /**
     * Compares the two values as floats when both parse as numbers; otherwise it compares them as
     * strings. For example, "10" > "9" is true as numbers, but "abc" against "9" falls back to a
     * string compare. An unknown operator gives false.
     */
    private boolean checkCond(String a, String OP, String b){
	float fa, fb;
	try{
	    fa = Float.parseFloat(a);
	    fb = Float.parseFloat(b);
	    if(OP.equals("="))
		return fa == fb;
	    else if(OP.equals(">"))
		return fa > fb;
	    else if(OP.equals("<"))
		return fa < fb;
	    else if(OP.equals(">="))
		return fa >= fb;
	    else if(OP.equals("<="))
		return fa <= fb;
	    else
		return false;
	}catch(Throwable t){
	    int res = a.compareTo(b);
	    if(OP.equals("="))
		return res == 0;
	    else if(OP.equals(">"))
		return res > 0;
	    else if(OP.equals("<"))
		return res < 0;
	    else if(OP.equals(">="))
		return res >= 0;
	    else if(OP.equals("<="))
		return res <= 0;
	    else
		return false;
	}
    }


    public static void main(String[] args){
	Properties p = new Properties();
	CLQ clq = new CLQ(args, p);
    CLQ.Parameter verbose = null;
	SettingsHandler settingsHandler = null;

	try{
	    settingsHandler = new SettingsHandler();
	    p = settingsHandler.getSettings();
	}catch(Exception exc){}

	try{
	    /*
	      Help
	    */
	    if(clq.lookup("-h", "--help",					      "", 1, false, false) != null){
		System.out.println(helptext);
		return;
	    }
	    verbose       = clq.lookup("-v", "--verbose",       "", 1, false, false);
	    CLQ.Parameter sdfile = clq.lookup("-s", "--input-sdf", "", 2, true, false);
	    BufferedReader sdf = new BufferedReader(new InputStreamReader(new FileInputStream(sdfile.getString())));
	    CLQ.Parameter clfile = clq.lookup("-t", "--table", "", 2, false, false);
	    // With no -t option, the table is read from standard input.
	    InputStream is = clfile != null ? new FileInputStream(clfile.getString()) : System.in;
	    BufferedReader table = new BufferedReader(new InputStreamReader(is));
	    CLQ.Parameter idName = clq.lookup("-i", "--id-name", "", 2, false, false);
	    CLQ.Parameter dataNames = clq.lookup("-d", "--data-names", "", 2, false, false);
	    CLQ.Parameter cond = clq.lookup("-c", "--condition", "", 2, false, false);
	    CLQ.Parameter outputfile = clq.lookup("-o", "--output-sdf", "", 2, false, false);
	    PrintStream out = outputfile != null ? new PrintStream(new FileOutputStream(outputfile.getString())) : System.out;

            /*
              Check for unrecognized or not used options and parameters
            */
            String s;
            // Runs after every lookup, so any option that none of the lookups above consumed is
            // rejected.
            if((s = clq.notUsed()) != null)
                throw new Exception("Unknown or not supported parameter: " + s);

	    CreateView cv = new CreateView();
	    cv.sdf = sdf;
	    cv.table = table;
	    cv.out = out;
	
	    cv.idName = (idName == null) ? null : idName.getString();
	    cv.idOcc = 1;
	    // Splits "name:count", e.g. "cluster:2" gives idName "cluster" and idOcc 2. A missing or
	    // non-numeric count, as in "cl:", throws and is reported as an invalid parameter.
	    if(idName != null && cv.idName.indexOf(":") > 0){
		StringTokenizer st = new StringTokenizer(cv.idName, ":");
		st.countTokens();
		cv.idName = st.nextToken();
		try{
		    cv.idOcc = Integer.parseInt(st.nextToken());
		}catch(Throwable t){
		    throw new Exception("The id column parameter is invalid.");
		}
	    }

	    if(dataNames == null)
		cv.dataNames = null;
	    else{
		String names = dataNames.getString();
		// Colon-separated names, e.g. "a:b" gives {"a","b"}. Empty names between colons are
		// skipped by StringTokenizer.
		StringTokenizer st = new StringTokenizer(names, ":");
		int n = st.countTokens();
		cv.dataNames = new String[n];
		for(int i = 0; i < n; i++)
		    cv.dataNames[i] = st.nextToken();
	    }

	    if(cond == null)
		cv.condName = null;
	    else{
		String c = cond.getString();
		// Two-character operators are tested first, so "x>=3" is not taken as "=". The "> 0" test
		// requires a non-empty column name. For example, "score>=0.5" gives condName "score",
		// condOP ">=" and condValue "0.5".
		if(c.indexOf(">=") > 0){
		    cv.condOP = ">=";
		}else if(c.indexOf("<=") > 0){
		    cv.condOP = "<=";
		}else if(c.indexOf("=") > 0){
		    cv.condOP = "=";
		}else if(c.indexOf(">") > 0){
		    cv.condOP = ">";
		}else if(c.indexOf("<") > 0){
		    cv.condOP = "<";
		}else
		    cv.condOP = null;
		// When no operator is found, condOP and condName stay null and no rows are filtered.
		if(cv.condOP != null){
		    int index = c.indexOf(cv.condOP);
		    cv.condName = c.substring(0, index);
		    cv.condValue = c.substring(index + cv.condOP.length());
		}
	    }

	    cv.run();

	    System.exit(0);

        }
        catch(Throwable thr) {
            // The stack trace is printed only when -v was given, unless the throwable has no
            // message.
            if(thr.getMessage() != null) {
                System.err.println("Error: " + thr.getMessage());
                if(verbose != null)
                    thr.printStackTrace();
            } else {
                System.err.println("Unknown error");
                thr.printStackTrace();
            }
            System.exit(1);
        }
    }
}
