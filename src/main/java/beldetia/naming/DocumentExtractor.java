/*
 * Collects the words that an Extractor reports as hits, each paired with a Molecule, from a text
 * or markup source. A constructor or setSource wraps a file, gzip file, URL connection or Reader
 * in a BufferedReader. processPlainText or processHTML then wraps that reader in a WordReader or
 * HTMLWordReader, and process feeds each word with its position into the shared Extractor. getHits
 * drains the Extractor's pending results into the hits list, which grows across calls until
 * clearHits. main is a command-line front end that picks the source, mode and output format.
 */
package beldetia.naming;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MonitorableInputStream;
import beldetia.marvin.io.formats.name.nameimport.document.Extractor;
import beldetia.marvin.io.formats.name.nameimport.document.HTMLWordReader;
import beldetia.marvin.io.formats.name.nameimport.document.WordReader;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class DocumentExtractor {

    /**
     * When true, addHit folds repeated names into one Hit that lists every position instead of
     * adding a new Hit each time.
     */
    private boolean mergeMultipleHits = false;
    /**
     * Set only when the source length is known and positive; process uses its size and byte
     * position for progress estimates, and it stays null for Reader sources.
     */
    private MonitorableInputStream in;
    private BufferedReader reader;

    /**
     * Accumulates across getHits calls; only clearHits empties it.
     */
    private List<Hit> hits = new ArrayList<Hit>();

    /**
     * Shared word sink for all processing calls; its pending hits are moved out by getHits.
     */
    Extractor ex = new Extractor(1000, false, true);

    /**
     * Static, so the -line/-char choice made in main applies to every instance; false means
     * positions are word start offsets, true means line numbers.
     */
    private static boolean countLines = false;
    /**
     * Copied into each new Hit; stays -1 until a page marker word has been read.
     */
    int pageNum = -1;

    public DocumentExtractor() {
    }

    public DocumentExtractor(File file) throws IOException {
        this(file, null);
    }

    /**
     * A null encoding falls back to the platform default charset in setSource.
     */
    public DocumentExtractor(File file, String encoding) throws IOException {
        InputStream in = new FileInputStream(file);
        if (file.getName().endsWith(".gz")) {
            in = new GZIPInputStream(in);
        }
        setSource(file.length(), in, encoding);
    }

    public DocumentExtractor(URL url) throws IOException {
        this(url.openConnection());
    }

    public DocumentExtractor(URLConnection connection) throws IOException {
        // The encoding is taken from the charset parameter of the content type.
        // Default is ISO-8859-1.

        String encoding = "ISO-8859-1";
        // Everything after "charset=" is taken as the encoding, e.g. "text/html; charset=UTF-8"
        // gives "UTF-8"; without that parameter ISO-8859-1 is used.
        String contentType = connection.getContentType();
        if (contentType != null) {
            int i = contentType.indexOf("charset=");
            if (i != -1) {
                encoding = contentType.substring(i + 8);
            }
        }

        // getContentLength gives -1 when the length is unknown, so no progress monitoring is set
        // up in that case.
        setSource(connection.getContentLength(), connection.getInputStream(), encoding);
    }

    private void setSource(long len, InputStream in, String encoding) throws UnsupportedEncodingException {
        InputStream in2 = in;
        // Only a positive length enables the MonitorableInputStream; the length is cast to int.
        if (len > 0) {
            this.in = new MonitorableInputStream(in2, (int) len);
            in2 = this.in;
        }

        Reader r;
        if (encoding == null) {
            r = new InputStreamReader(in2);
        } else {
            r = new InputStreamReader(in2, encoding);
        }
        reader = new BufferedReader(r, 100);
    }


    /**
     * No byte length is known here, so progress estimates stay at -1.
     */
    public DocumentExtractor(Reader reader) {
        this.reader = new BufferedReader(reader);
    }


    private static void usage() {
        System.out.println("java beldetia.naming.DocumentExtractor [-xml] [-smiles|-mrv|-text] [-line|-char] [-o outputFile] inputFile");
    }


    /**
     * Parses options until the first argument that does not start with "-" or is just "-",
     * requires exactly one remaining argument as input, runs plain-text or markup mode and writes
     * the hits as text, tab-separated SMILES or MRV.
     */
    public static void main(String argv[]) {
        DocumentExtractor docex = null;
        InputStream inputStream = null;
        String outputFormat = "text";
        String encoding = null;

        OutputStream outputStream = System.out;
        boolean parseXml = false;
        boolean verbose = false;
        boolean mergeMultipleHits = false;

        int parameterNum;
        ProgressListener progressListener = null;
        for (parameterNum = 0; parameterNum < argv.length; ) {
            // Interning makes the later == checks against string literals behave like equals.
            String string = argv[parameterNum].intern();
            if (!string.startsWith("-") || string.length() <= 1) {
                break;
            }
            parameterNum++;
            if (string.equals("-o")) {
                // -o consumes the next argument; its extension sets the format, which a later
                // -smiles, -mrv or -text can still override.
                String outputFilename = argv[parameterNum++];
                try {
                    outputStream = new FileOutputStream(outputFilename);
                } catch (IOException e) {
                    System.err.println(e);
                    System.exit(1);
                }
                if (outputFilename.endsWith(".smi") || outputFilename.endsWith(".cxsmi")) {
                    outputFormat = "smiles";
                } else if (outputFilename.endsWith(".mrv")) {
                    outputFormat = "mrv";
                }
            } else if (string.equals("-line")) {
                countLines = true;
            } else if (string.equals("-char")) {
                countLines = false;
            } else if (string.equals("-smiles")) {
                outputFormat = "smiles";
            } else if (string == "-mrv") {
                outputFormat = "mrv";
            } else if (string.equals("-text")) {
                outputFormat = "text";
            } else if (string == "-xml") {
                parseXml = true;

            } else if (string == "-merge") {
                mergeMultipleHits = true;

            } else if (string.equals("-encoding")) {
                encoding = argv[parameterNum++];

            } else if (string.equals("-verbose")) {
                verbose = true;

            } else if (string == "-progress") {
                // Prints characters read against the estimate after each word and never asks to
                // stop.
                progressListener = new ProgressListener() {
                    public boolean progress(ProgressInfo pi) {
                        System.out.println("PROGRESS: " + pi.getCharactersRead() + "/" + pi.getEstimatedTotalCharacters());
                        return false;   // Don't interrupt.
                    }
                };

            } else {
                System.err.println("Unknown argument: " + string);
                System.exit(1);
            }
        }

        if (encoding == null && verbose) {
            // Print the system-default encoding.
            System.out.println("Using system default encoding: " + Charset
                    .defaultCharset().displayName());
        }

        // Obtain the file.
        if (parameterNum == argv.length - 1) {
            String string = argv[parameterNum];
            if (string.equals("-")) {
                inputStream = System.in;
            } else if (string.startsWith("http://")) {
                try {
                    docex = new DocumentExtractor(new URL(string));
                } catch (IOException e) {
                    System.err.println(e.getMessage());
                    System.exit(1);
                }
            } else if (string.endsWith(".pdf")) {
                try {
                    inputStream = new FileInputStream(string);
                } catch (FileNotFoundException e) {
                    System.err.println("PDF file error: " + e);
                    System.exit(1);
                }
                try {
                    docex = readPDF(inputStream);
                } catch (IOException e) {
                    System.err.println("Error while reading PDF file: " + e);
                    System.exit(1);
                }
            } else {
                try {
                    docex = new DocumentExtractor(new File(string), encoding);
                } catch (UnsupportedEncodingException e) {
                    System.err.println("The specified encoding is not supported: " + encoding);
                    System.exit(1);
                } catch (IOException e) {
                    System.err.println("Error reading file: " + string);
                    return;
                }
            }
        } else {
            usage();
            System.exit(1);
        }

        // Read the data.
        if (docex == null) {
            // Only the standard-input case reaches here with docex still null.
            InputStreamReader in = null;
            try {
                if (encoding == null) {
                    in = new InputStreamReader(inputStream);
                } else {
                    in = new InputStreamReader(inputStream, encoding);
                }
            } catch (UnsupportedEncodingException e) {
                System.err.println("The specified encoding is not supported: " + encoding);
                System.exit(1);
            }
            docex = new DocumentExtractor(in);
        }

        // Options are applied after construction because no constructor takes them.
        docex.mergeMultipleHits = mergeMultipleHits;
        docex.ex.dbg = verbose;
        // On a read error the hits gathered so far are still written out below.
        try {
            if (parseXml) {
                docex.processHTML(progressListener);
            } else {
                docex.processPlainText(progressListener);
            }
        } catch (WordReader.InvalidCharacterException e) {
            if (encoding == null) {
                System.err.println("The data contains characters that are invalid in the system encoding (" + Charset.defaultCharset().displayName() + ").\nYou should specify the file's character encoding using \"-encoding ENCODING_NAME\" or fix the input.");
            } else {
                System.err.println("The data contains characters that are invalid in the specified encoding (" + encoding + ").\nYou should specify the file's actual character encoding or fix the input.");
            }
        } catch (IOException e) {
            System.err.println("Error reading input: " + e);
        }

        // outputFormat only ever holds one of three literals, so == matches here.
        if (outputFormat == "mrv") {
            try {
                MolExporter me = new MolExporter(outputStream, "mrv");
                List<Hit> hits2 = docex.getHits();
                for (Hit h : hits2) {
                    // Stores the position text, e.g. "120" or the merged list, as a molecule
                    // property so it is written into the MRV output.
                    h.structure.setProperty("position", h.getPositionsString());
                    me.write(h.structure);
                }
                me.close();
            } catch (IOException e) {
                System.err.println(e);
            }
            return;
        }

        PrintWriter pw = new PrintWriter(new OutputStreamWriter(outputStream));
        try {
            if (outputFormat == "text") {
                for (Hit h : docex.getHits()) {
                    try {
                        // Text mode prints only the first position, even for merged hits.
                        pw.println(h.position + ": " + h.text + ": " + h.structure.exportToFormat("cxsmiles"));
                    } catch (MolExportException e) {
                        System.err.println("Error exporting structure for '" + h.text + "': " + e);
                    }
                }
            } else {
                // The header names the position column after the countLines mode.
                pw.println("#SMILES\tName\t" + (countLines ? "Line" : "Character"));
                for (Hit h : docex.getHits()) {
                    try {
                        pw.println(h.structure.exportToFormat("cxsmiles") + "\t" + h.text + "\t" + h.getPositionsString());
                    } catch (MolExportException e) {
                        System.err.println("Error exporting structure for '" + h.text + "': " + e);
                    }
                }
            }
        } finally {
            // Closing the writer also closes the underlying stream, including System.out.
            pw.close();
        }
    }


    /**
     * Replaces any reader set by a constructor.
     */
    public void processPlainText(Reader r) throws IOException {
        reader = new BufferedReader(r);
        processPlainText();
    }

    /**
     * Processes a plain-text input and appends the results to the list.
     * <p/>
     * IMPORTANT! Plain-text mode must be explicitly called to process files that don't contain XML.
     */
    public void processPlainText() throws IOException {
        processPlainText((ProgressListener) null);
    }


    /**
     * Processes a plain-text input and appends the results to the list.
     *
     * @param progressListener an optional listener that asks how it's going, and can interrupt the reading. May be null.
     */
    public void processPlainText(ProgressListener progressListener) throws IOException {
        // Thrown when the no-arg constructor was used and no Reader was supplied.
        if (reader == null) {
            throw new Error("No document to read from. Use the appropriate constructor for the DocumentExtractor class");
        }
        process(new WordReader(reader), progressListener);
    }


    public void processHTML(Reader r) throws IOException {
        reader = new BufferedReader(r);
        processHTML();
    }

    /**
     * Processes an XML input and appends the results to the list.
     * <p/>
     * IMPORTANT! Plain-text mode must be explicitly called to process files that don't contain XML.
     */
    public void processHTML() throws IOException {
        processHTML((ProgressListener) null);
    }


    /**
     * Processes an XML input and appends the results to the list.
     *
     * @param progressListener an optional listener that asks how it's going, and can interrupt the reading. May be null.
     */
    public void processHTML(ProgressListener progressListener) throws IOException {
        if (reader == null) {
            throw new Error("No document to read from. Use the appropriate constructor for the DocumentExtractor class");
        }
        process(new HTMLWordReader(reader), progressListener);
    }


    /**
     * Reads words until the reader returns null or the listener asks to stop; each word goes to ex
     * with either its line number or its start character, chosen by countLines.
     */
    private void process(WordReader wordReader, ProgressListener progressListener) throws IOException {
        // pi exists only with a listener, and all its updates happen inside the listener check
        // below.
        ProgressInfo pi = progressListener == null ? null : new ProgressInfo();
        String word;
        long lastPos = 0;
        // Starts as the byte size of the stream, before any ratio is known.
        long estimatedTotalCharacters = in == null ? -1 : in.getSize();
        while ((word = wordReader.readWord()) != null) {
            // A page marker such as "<<PAGE3>>" first flushes pending hits through getHits, so
            // they keep the old page number, then parses the text between "<<PAGE" and the last
            // two characters, here 3; the marker is still passed to putWord.
            if (word.startsWith("<<PAGE")) {
                getHits();
                pageNum = Integer.parseInt(word.substring("<<PAGE".length(), word.length() - 2));
            }
            ex.putWord(word, countLines ? wordReader.getLine() : wordReader.getWordStart());

            if (progressListener != null) {
                pi.wordsRead++;
                pi.charactersRead = wordReader.getCharacterPosition();
                // Counts only hits still pending in ex, not those already moved into the hits
                // list.
                pi.hitsFound = ex.hits.size();
                if (in != null) {
                    // The estimate given to the listener is refreshed only when the byte position
                    // has moved, and it is the value computed on the previous word.
                    if (in.getPosition() != lastPos) {
                        lastPos = in.getPosition();
                        pi.estimatedTotalCharacters = estimatedTotalCharacters;
                    }
                    // Scales the byte size by characters per byte consumed so far: 10000 bytes in
                    // total, 4000 bytes read and 3900 characters read give 9750.
                    estimatedTotalCharacters = in.getSize() * pi.charactersRead / in.getPosition();
                }

                if (progressListener.progress(pi)) {
                    // Should we interrupt the processing?
                    break;
                }
            }
        }
    }


    /**
     * Runs ex.processAll, turns each pending token into a Hit, clears ex.hits so tokens are not
     * added twice, and returns the live hits list rather than a copy.
     */
    public List<Hit> getHits() {
        ex.processAll();

        for (Extractor.Token tok : ex.hits) {
            Extractor.Hit hit = (Extractor.Hit) tok;
            int value = (Integer) hit.value;
            // If the name starts after the beginning of the hit's text, its offset is added: value
            // 120, text "(benzene", name "benzene" gives 121; an offset of 0 or -1 leaves the
            // value unchanged.
            int pos = hit.text.indexOf(hit.name);
            if (pos > 0) {
                value += pos;
            }
            addHit(hit.name, hit.molecule, value);
        }

        ex.hits.clear();
        return hits;
    }


    /**
     * With merging on, a name already in the list only gains a position and keeps the first hit's
     * molecule and page; the search is linear over all hits.
     */
    private void addHit(String name, Molecule mol, int value) {
        if (!mergeMultipleHits) {
            hits.add(new Hit(name, mol, value));
        } else {
            for (Hit hit : hits) {
                if (hit.text.equals(name)) {
                    hit.allPositions.add(value);
                    return;
                }
            }

            Hit hit = new Hit(name, mol, value);
            // Only merged hits get allPositions, and it includes the first position too; unmerged
            // hits keep it null.
            hit.allPositions = new IntVector();
            hit.allPositions.add(value);

            hits.add(hit);
        }
    }

    public void clearHits() {
        hits.clear();
    }


    /**
     * Parses a PDF file and returns the DocumentExtractor which contains the result.
     * This method needs PDFBox on the classpath.
     */
    public static DocumentExtractor readPDF(InputStream in) throws IOException {
        return PDFBridge.readPDF(in);
    }

    /**
     * One instance is mutated by process for every word, so a listener must copy any values it
     * wants to keep.
     */
    public static class ProgressInfo implements Cloneable {
        int charactersRead;
        int wordsRead;
        int hitsFound;
        /**
         * -1 means no estimate is available.
         */
        long estimatedTotalCharacters = -1;

        public ProgressInfo() {
        }

        public int getCharactersRead() {
            return charactersRead;
        }

        public int getWordsRead() {
            return wordsRead;
        }

        public int getHitsFound() {
            return hitsFound;
        }

        public long getEstimatedTotalCharacters() {
            if (estimatedTotalCharacters == -1) {
                return -1;
            } else {
                // Never reports less than has already been read, since the ratio estimate can fall
                // short.
                return Math.max(estimatedTotalCharacters, charactersRead);
            }
        }

    }

    public interface ProgressListener {

        /**
         * @return Set to true if you want to interrupt the processing.
         */
        boolean progress(ProgressInfo progressInfo);
    }

    /**
     * Non-static, so the constructor can read the enclosing extractor's current pageNum.
     */
    public class Hit {
        public final String text;
        public final Molecule structure;
        public final int position;
        private IntVector allPositions;
        int pageNumber;

        Hit(String text, Molecule structure, int position) {
            this.text = text;
            this.structure = structure;
            this.position = position;
            this.pageNumber = pageNum;
        }

        /**
         * Returns null unless the hit was created in merging mode.
         */
        public final int[] getAllPositions() {
            if (allPositions == null) {
                return null;
            } else {
                return allPositions.toArray();
            }
        }

        /**
         * Merged hits give the text form of the IntVector with all positions; other hits give the
         * single position.
         */
        public String getPositionsString() {
            if (allPositions != null) {
                return allPositions.toString();
            } else {
                return Integer.toString(position);
            }
        }

        @Override
        public String toString() {
            return position + ":" + text + ":" + structure.toFormat("smiles");
        }

        public int getPageNumber() {
            return pageNumber;
        }
    }


}
