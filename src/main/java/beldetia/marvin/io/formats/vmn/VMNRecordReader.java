/*
 * Reads the single record of a VMN stream. The first nextRecord or skipRecord call parses it,
 * skipRecord without keeping molecule bytes, and every later call returns null.
 */
package beldetia.marvin.io.formats.vmn;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;

public class VMNRecordReader extends AbstractMRecordReader {

  private boolean hasMore = true;

  public VMNRecordReader(InputStream in, String str) throws IOException {
    super(in, str);
  }

  public MRecord nextRecord() throws MRecordParseException, IOException {
    return nextRecord(false);
  }

  public MRecord skipRecord() throws MRecordParseException, IOException {
    return nextRecord(true);
  }

  /**
   * The finally block runs even when parsing throws, so a failed read still ends the record and no
   * second attempt is made.
   */
  private MRecord nextRecord(boolean skip) throws MRecordParseException, IOException {
    if (!hasMore) {
      return null;
    }
    try {
      return new VMNRecord(getMolInputStream(), skip);
    } finally {
      // a VMN file holds a single record
      endRecord(true);
      hasMore = false;
    }
  }
}
