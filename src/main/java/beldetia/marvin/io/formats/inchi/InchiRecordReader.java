/*
 * Splits a text stream into InChI records: a record runs from its start position up to, but not
 * including, the second line beginning with "InChI=", which is pushed back to start the next
 * record. Lines such as AuxInfo after the InChI line stay in the same record. skipRecord walks the
 * same lines but keeps no text and no property container.
 */
package beldetia.marvin.io.formats.inchi;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

public class InchiRecordReader extends AbstractMRecordReader {
    
    public InchiRecordReader(InputStream is, String encoding) throws IOException {
        super(is, encoding);
    }
    
    public MRecord nextRecord() throws MRecordParseException, IOException {
        return nextRecord(false);
    }
    
    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord(true);
    }
    
    /**
     * Lines before the first "InChI=" line belong to the same record; null means no line was left
     * to read.
     */
    private MRecord nextRecord(boolean skip) throws MRecordParseException, IOException {
        boolean hasinchi = false;
        
        long pos = getFilePointer();
        int lstart = getLineCount();
        
        StringBuffer sb = skip ? null : new StringBuffer();
        
        String line;
        int nlines = 0;
        
        while ((line = readLine()) != null) {
            if (line.startsWith("InChI=")) {
                if (hasinchi) {
                    putBackLine();
                    return endMolecule(skip ? null : sb.toString(), pos, lstart);
                }
                
                hasinchi = true;
            }
            
            appendLine(sb, line);
            nlines++;
        }
        
        return nlines == 0 ? null :
            endMolecule(skip ? null : sb.toString(), pos, lstart);
    }

    
    /**
     * Records the start and end file positions and line start; the property container is created
     * only for records that were read, not skipped.
     */
    private MRecord endMolecule(String textrecord, long startpos, int linestart) {
        boolean skipped = textrecord == null;
        
        int[] stats = endRecord(skipped);
        MPropertyContainer pc = skipped ? null : new MPropertyContainer();
        
        long epos = getFilePointer(); 
        
        return new MRecord(startpos, epos, linestart, textrecord, pc, stats);
    }
    

}
