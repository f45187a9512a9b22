/*
 * Returns the whole input as a single MRecord. The first nextRecord call reads every byte the
 * stream reports as available, decodes it and records the start and end positions, line count and
 * line table. After that, hasRead makes every later call, including skipRecord, return null.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * 作用：获取MRecord所需要的信息，整个输入作为单个MRecord返回
 */
public class SkcRecordReader extends AbstractMRecordReader {

    private boolean hasRead = false;

    public SkcRecordReader(InputStream inputStream, String encoding) throws IOException {
        super(inputStream, encoding);
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        if (!hasRead) {
            // 记录分子数据的起始位置
            long startPos = getFilePointer();

            MolInputStream molInputStream = getMolInputStream();
            byte[] rawRecord = new byte[molInputStream.available()];
            String encoding = "ISO-8859-1";
            molInputStream.read(rawRecord);
            molInputStream.setEncoding(encoding);

            // ISO-8859-1 maps each byte to exactly one char, so the record has one char per byte
            // read.
            String record = new String(rawRecord, encoding);
            int lineCount = getLineCount() - 1;

            long endPos = getFilePointer();
            int[] linePosTable = endRecord(false);

            hasRead = true;
            return new MRecord(startPos, endPos, lineCount, record, null, linePosTable);
        } else {
            return null;
        }


    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        // A skip still consumes the single record, so skipping first leaves nothing for
        // nextRecord.
        return nextRecord();
    }
}
