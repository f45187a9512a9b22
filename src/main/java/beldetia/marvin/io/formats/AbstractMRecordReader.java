package beldetia.marvin.io.formats;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.util.IntVector;
import beldetia.util.LongVector;

import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractMRecordReader implements MRecordReader
{
	/** The MolInputStream that this reader works on. */
	private MolInputStream molInputStream;

	/** The number of records successfully read. */
	private int recordCount;

	/** The format-specific options associated with this record reader. */
	private String importOptions;

	/**
	 * Collects, for each line appended to the current record, the input line count at the time of
	 * appending; endRecord copies and clears it.
	 */
	private IntVector lineNumberMap;
	
	
	/**
	 *  Creates a new AbstractMRecordReader to read data from the given
	 *  InputStream. Format-specific options should be included after the
	 *  format specification, separated by a colon.
	 *
	 *  @param  input   the InputStream to read from
	 *  @param  format  the format to use, optionally containing additional
	 *                  options (format-specific), may be null
	 *  @throws IOException if a read error occurs
	 */
	public AbstractMRecordReader(InputStream input, String format) throws IOException {
		MolInputStream inputStream;
		String[] sa;
		// Element 0 is the format passed to MolInputStream, element 1 the options stored for
		// getOptions().
		sa = MFileFormatUtil.splitFormatAndOptions(format);
		
		// An existing MolInputStream is reused as is, so its own format wins over sa[0].
		if(input instanceof MolInputStream) inputStream = (MolInputStream)input;
		else inputStream = new MolInputStream(input, sa[0]);

		importOptions = sa[1];
		recordCount = 0;
		molInputStream = inputStream;
		lineNumberMap = new IntVector();
	}

	/** Progress monitoring is not supported by this reader. */
	public void setProgressMonitor(MProgressMonitor mon) {
		
	}

	/** Get the ID of the file format recognized by this reader. */
	public String getRecognizedFormat() {
		return molInputStream.getFormat();
	}

	/** Returns a textual representation of the file header. */
	public String getHeaderAsString() {
		return "";
	}

	/** Returns a textual representation of the file footer. */
	public String getFooterAsString() {
		return "";
	}

	/**
	 *  Returns the format-specific options used by this reader.
	 */
	public String getOptions() {
		return importOptions;
	}

    /**
     *  Reads the next line from the input stream.
     *
     *  @return the string specifying the next line, or null if the
     *          end of the stream has been reached or the stream is closed
     *
     *  @throws IOException if a read error occurs
     */
    protected String readLine() throws IOException {
        return molInputStream != null ? molInputStream.readLine() : null;
    }


    /**
     *  Skips the next line from the input stream.
     *
     *  @return true if the next input line has been skipped,
     *          false if the end of the stream has been reached
     *          or the stream is closed
     *
     *  @throws IOException if a read error occurs
     */
    protected boolean skipLine() throws IOException {
        return molInputStream != null ? molInputStream.skipLine() : false;
    }


    /**
     *  Puts the previously read-in line back into the input buffer.
     *
     *  @throws IOException if the line cannot be put back, or if the
     *          input stream is closed
     *
     *  @see #readLine()
     */
    protected void putBackLine() throws IOException {
        if (molInputStream != null) {
            molInputStream.putBackLine();
        } else {
            throw new IOException("cannot put line back into closed input stream");
        }
    }


    /**
	 *  Finishes the current record and returns the line number mapping for it.
	 *
     *  @return null if <code>ignore</code> is true, otherwise an array
     *          whose first element is 0, followed by the stored line
     *          numbers of all lines in the current record
	 */
	protected int[] endRecord(boolean ignore) {
		
		int[] map;
		int sz;
		
		if(ignore){
			map = null;
		}
		else{
			sz = lineNumberMap.size();
			// One slot longer than the stored list because slot 0 is always 0; for three appended
			// lines at counts 5, 5 and 7 the result is {0, 5, 5, 7}.
			map = new int[sz+1];
			map[0] = 0;
			for(int i=0;i<sz;i++){
				map[i+1] = lineNumberMap.get(i);
			}
			// The map is cleared only when it is returned, so an ignored record leaves its entries
			// to be prepended to the next record's map.
			lineNumberMap.clear();
		}

		// Counted for ignored records too, which keeps getPosition() numbering aligned with the
		// input.
		recordCount++;
		
		return map;
	}
	
	public void close() {
		if (molInputStream != null) {
			try {
				molInputStream.close();
			} catch (IOException e) {
				// The field is nulled only when closing fails; after that, readLine and skipLine
				// return null and putBackLine throws.
				molInputStream = null;
			}
		}
	}

	public MRecordReader getEncapsulatedReader() {
		return null; // overridden in GzipRecordReader
	}
	public MolInputStream getMolInputStream() {
		return this.molInputStream;
	}

	public long getFilePointer() {
		return getMolInputStream().getFilePointer();
	}
	
	public int getLineCount() {
		return getMolInputStream().getLineCount();
	}

	public boolean isSeekable() {
		// Subclasses that return a different stream from getMolInputStream() are reported as not
		// seekable here.
		return this.molInputStream == getMolInputStream() && this.molInputStream.isSeekable();
	}

	public void seek(long newFilePointer, int newLineCount, int newRecordCount) throws IOException {
		// The caller supplies the matching line and record counts, since the stream cannot recover
		// them from a byte offset.
		this.molInputStream.seek(newFilePointer, newLineCount); 
		this.recordCount = newRecordCount;
	}
	
	protected MRecordReader.Position getPosition() {
		// Positions are 1-based: before any record has ended this reports record 1.
		return new MRecordReader.Position(this.recordCount+1, this.molInputStream.getLineCount());
	}

	protected void appendLines(StringBuffer sb, String lines) {
		int sz;
		int n;
		int startLine;
		sz = this.molInputStream != null ? this.molInputStream.getLineCount() : 0;
		n = 0;
		if(sb != null){
			// Every line in the text gets a map entry, and all of them share the line count taken
			// before the loop.
			while((startLine=lines.indexOf('\n', n))>=n){
				lineNumberMap.add(sz);
				n = startLine+1;
			}
			sb.append(lines);
			// A missing final newline is added so the next appended text starts on its own line,
			// with one more map entry for that last line.
			if(!lines.endsWith("\n")){
				lineNumberMap.add(sz);
				sb.append('\n');
			}
		}
	}

	protected void appendLine(StringBuffer sb, String line) {
		int sz;
		if(sb != null){
			sz = this.molInputStream != null ? this.molInputStream.getLineCount() : 0;
			lineNumberMap.add(sz);
			sb.append(line);
			sb.append('\n');
		}
	}

	public boolean isPropertyRecord() {
		return false;
	}
	
	public LongVector detectRecordPositions(IntVector lineCounts) throws MolFormatException {
		LongVector ret;
		MRecord rec;
		
		ret = new LongVector();
		try{
			// Each record contributes two entries, start then end, so the result holds twice as
			// many entries as records.
			while((rec=skipRecord())!=null){
				ret.add(rec.getStartPosition());
				ret.add(rec.getEndPosition());
				if(lineCounts!=null) lineCounts.add(rec.getStartLineCount());
			}
		}catch(MRecordParseException ex){
			throw new MolFormatException(ex);
		}catch(IOException ex){
			throw new MolFormatException(ex);
		}
		return ret;
	}
}
