package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.formats.SingleLineRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Implements SDfile-like records using SMILES syntax 
 * (a SMILES string followed by at least one whitespace
 * character followed by multiple data fields) 
 * and SMARTS syntax.
 */
public final class SMILESRecordReader extends SingleLineRecordReader {

    /**
     * Set once a data token starting with '|' is met before any field has been collected; it is
     * never cleared, so it stays true for every later record read by this instance.
     */
    private boolean inputIsCx;
    
    /** 
     * @param istream source of records
     * @param inputSettings settings passed to
     * molecule input format; 'f' entries give the data field names
     * @throws IOException
     */
    public SMILESRecordReader(InputStream istream, String inputSettings) throws IOException {
        // The superclass may also fill fieldNames from a header row; names given in the settings
        // replace them only when at least one 'f' entry has a value.
        super(istream, inputSettings);
        //prepare basic field names from input settings
        if (inputSettings != null && inputSettings.length() != 0) {
            ArrayList names = new ArrayList();
            
            // Each 'f' starts a name that runs to the next comma, so "fA,fB" yields {"A","B"}.
            // After a match i sits on the comma and the loop increment steps past it.
            for (int i = 0; i < inputSettings.length(); i++) {
                if (inputSettings.charAt(i) == 'f') {
                    //skip key character
                    i++;
                    //find end of value
                    int end = inputSettings.indexOf(',', i);
                    if (end < 0) {
                        end = inputSettings.length();
                    }
                    // An empty value such as "f," adds nothing, and i is left on the comma so
                    // scanning goes on from there.
                    if (end > i) {
                        names.add(inputSettings.substring(i, end));
                        i = end;
                    }
                }
            }
            if (names.size() != 0) {
                fieldNames = new String[names.size()];
                names.toArray(fieldNames);
            }
        }
    }
    
    /**
     * Only a tab separates header columns, so a space inside a field name is kept. The first
     * column is taken as the SMILES column and dropped, so "smiles\tID\tName" gives {"ID","Name"}.
     * A header of just "smiles" gives an empty array.
     */
    protected String[] parseFieldNamesFromHeaderRow(String row) {
        if (row != null) {
            String lowercaseLine = row.toLowerCase();
            if (lowercaseLine.startsWith("smiles") ||
                    lowercaseLine.startsWith("#smiles") ||
                    lowercaseLine.startsWith("smarts") ||
                    lowercaseLine.startsWith("#smarts") ||
                    lowercaseLine.startsWith("#cxsmiles") ||
                    lowercaseLine.startsWith("#cxsmarts")) {
                StringTokenizer stok = new StringTokenizer(row, "\t");
                // The prefix test guarantees at least one token, so tokenCount is never negative.
                int tokenCount = stok.countTokens() - 1;
                stok.nextToken(); //SMILES field
                String[] fieldNames = new String[tokenCount];
                for (int i = 0; i < tokenCount; i++) {
                    fieldNames[i] = stok.nextToken().trim();
                }
                return fieldNames;
            }
        }
        return null;
    }

    /**
     * Stores the data fields of one record in the container and returns the structure part. A line
     * with no space or tab returns whole and sets no properties.
     */
    protected String parseFields(String line, MPropertyContainer container) {
        //1. find end of SMILES(SMARTS) -- whether CXSMILES/CXSMARTS or only SMILES/SMARTS 
        int smilesEnd = -1; //end character position of SMILES string
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == ' ' || ch == '\t') {
                smilesEnd = i;
                break;
            }
        }
        if (smilesEnd < 0) {
            //no fields
            return line;
        }
        
        // If the current line contain CXSMILES, we have to distinguish the field separating space and the space in the CXSMILES part.
        // Just search for the closing | scetion. Its ends with a space. If we find it than "smiles" end immediately after it.
        if (smilesEnd + 1 < line.length() && line.charAt(smilesEnd + 1) == '|') {
            // A CX extension looks like "C |...| field": the structure then ends just after the
            // closing '|'. If no closing '|' is found the whole line counts as structure and no
            // fields are read.
            boolean isCxSmilesDetectionStarted = false;
            for (int i = smilesEnd + 2; i < line.length(); i++) {
                if (line.charAt(i) == '|') {
                    smilesEnd = i + 1;
                    isCxSmilesDetectionStarted = true;
                    break;
                }
            }
            if (!isCxSmilesDetectionStarted) {
                smilesEnd = line.length();
            }
        }

        //2. parse (unquoted/quoted/empty/punctuated) fields
        String[] tokens = readFields(line, smilesEnd);

        //3. assign field names
        for (int tokenIndex = 0; tokenIndex < tokens.length; tokenIndex++) {
            // Columns beyond the named ones get positional names, so the third column with two
            // known names becomes "field_2".
            String name;
            if (fieldNames != null && tokenIndex < fieldNames.length) {
                name = fieldNames[tokenIndex];
            } else {
                name = "field_" + tokenIndex;
            }
            // An empty token is stored as null, so empty and missing values look the same to
            // readers of the container.
            container.setString(name, tokens[tokenIndex].length() == 0 ? 
                    null : tokens[tokenIndex]);
        }

        // smilesEnd never exceeds line.length(), so the substring is always within bounds.
        return line.substring(0, smilesEnd);
    }
    
    /**
     * Reads data fields from string on the fly: considers presense of quote
     * and escape characters. Escape characters can show up inside field values 
     * before other escape characters or quote characters. Empty (null) field
     * values can be indicated using double-TAB as well.
     * @param line record
     * @param startPos starting position of field separator
     * @return data field values in order of occurrence
     */
    private String[] readFields(String line, int startPos) {
        // startPos points at the separator after the structure, so the loop first skips
        // whitespace. A space separates fields only ahead of an unquoted value, because an
        // unquoted value runs on past spaces up to a tab or line end.
        ArrayList vals = new ArrayList();
        for (int i = startPos; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == ' ' || ch == '\t') {
                // Each tab that directly follows a tab marks one empty field, so "a\t\tb" yields
                // "a", "", "b".
                if (ch == '\t' && i > 0 && line.charAt(i - 1) == '\t') {
                    vals.add("");
                }
                continue;
            }
            int j;
            if (ch == '"') {
                //quoted field
                for (j = i + 1; j < line.length(); j++) {
                    ch = line.charAt(j);
                    // Here line is changed in place: "\\" becomes "\" and "\"" becomes '"'. j is
                    // not advanced, so the next pass lands on the kept character and skips it; an
                    // escaped quote therefore never ends the field. Any other backslash stays as
                    // written.
                    if (ch == '\\' && j + 1 < line.length()) {
                        //escape sequence
                        char nextChar = line.charAt(j + 1);
                        if (nextChar == '\\' || nextChar == '"') {
                            //strip first escape character, let the other one remain
                            line = line.substring(0, j) + line.substring(j + 1);
                            continue;
                        } else {
                            //invalid sequence - leave it
                        }
                    } else if (ch == '"') {
                        //end of quoted field
                        break;
                    }
                }
                // With no closing quote, only the opening quote is skipped and "" is added; the
                // rest of the text is then read again as ordinary fields.
                if (j < line.length()) {
                    // add contents to tokens, trimming quotes
                    vals.add(line.substring(i + 1, j));
                    i = j;
                } else {
                    // missing end of quote: add an empty field and go on after the quote
                    i++;
                    vals.add("");
                }
            } else {
                // A '|' token met before any value is taken as a CX marker and not stored; only
                // that one character is consumed.
                if (ch == '|' && vals.size() == 0) {
                    inputIsCx = true;
                } else {
                    // Running j up to line.length() treats the end of the string as a terminator,
                    // so the last unquoted field is kept without a trailing tab.
                    for (j = i + 1; j <= line.length(); j++) {
                        //get current char
                        final char pch;
                        if (j == line.length()) {
                            //0 character assumed as record separator
                            pch = '\0';
                        } else {
                            pch = line.charAt(j);
                        }
                        if (pch == '\t' || pch == '\r' || pch == '\n' || pch == '\0') {
                            vals.add(line.substring(i, j));
                            i = j - 1;
                            break;
                        }
                    }
                }
            }
        }
        String[] ret = new String[vals.size()];
        vals.toArray(ret);
        return ret;
    }    
}
