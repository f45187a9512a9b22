package beldetia.formats.recognizer;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;

import java.util.ArrayList;
import java.util.List;

/**
 * Recognizes the format of a text input from its leading lines. A recognizer is made for each
 * (sub)format that has one; the lines are given to them one by one by {@link #processLine}
 * until the format is clear, then {@link #getFormat} tells the result: of the formats still
 * possible, the one the file name suggests, or else the preferred one: the one of the lowest
 * priority value (e.g. SMILES 0 before SMARTS 1, a molfile 10 before an SDfile 11, a name 30).
 */
public class RecognitionSubsystem {

    /** The number of lines examined at most. */
    private static final int MAX_LINES = 1000;

    private final RecognizerList list = new RecognizerList();
    private final List<Recognizer> recognizers = new ArrayList<Recognizer>();
    private final List<String> recognizerFormats = new ArrayList<String>();
    private int numProcessedLines = 0;

    public RecognitionSubsystem() {
        MFileFormat[] formats = MFileFormatUtil.findFormats(null, 0, 0);
        for (int i = 0; i < formats.length; ++i) {
            MFileFormat f = formats[i];
            if (!f.isFlagSet(MFileFormat.F_RECOGNIZER) || !f.isFlagSet(MFileFormat.F_IMPORT)) {
                continue;
            }
            String[] names = f.getNames();
            for (int j = 0; j < names.length; ++j) {
                int priority;
                try {
                    priority = f.getPriority(names[j]);
                } catch (IllegalArgumentException ex) {
                    continue;
                }
                if (list.contains(names[j])) {
                    continue;
                }
                Recognizer r;
                try {
                    r = f.createRecognizer(names[j]);
                } catch (MolFormatException ex) {
                    continue;
                } catch (RuntimeException ex) {
                    continue;
                }
                if (r == null) {
                    continue;
                }
                if (r.getPriority() >= 0) {
                    priority = r.getPriority();
                }
                list.add(names[j], f, priority);
                recognizers.add(r);
                recognizerFormats.add(names[j]);
            }
        }
    }

    /**
     * Gives the next line to the recognizers.
     * @param line the line without the line separator
     * @param eof whether it is the last line of the input
     * @return true if more lines are needed
     */
    public boolean processLine(String line, boolean eof) throws MolFormatException {
        ++numProcessedLines;
        for (int i = 0; i < recognizers.size(); ++i) {
            Recognizer r = recognizers.get(i);
            if (!list.contains(recognizerFormats.get(i)) || !r.needsMore()) {
                continue;
            }
            r.setLastLine(eof);
            r.tryToRecognize(line, numProcessedLines, list);
        }
        if (eof || list.size() <= 1 || numProcessedLines >= MAX_LINES) {
            return false;
        }
        for (int i = 0; i < recognizers.size(); ++i) {
            if (list.contains(recognizerFormats.get(i)) && recognizers.get(i).needsMore()) {
                return true;
            }
        }
        return false;
    }

    /** Returns the number of lines examined. */
    public int getNumProcessedLines() {
        return numProcessedLines;
    }

    /**
     * Returns the recognized format name, or null if none is possible.
     * @param filePath the file name, or null; its extension decides between the possible formats
     */
    public String getFormat(String filePath) {
        List<RecognizerList.Entry> entries = list.getEntries();
        if (entries.isEmpty()) {
            return null;
        }
        // A file named for a format that no module imports (e.g. a Gaussian input) keeps that
        // format, so that the reader says it cannot read it, rather than going to a format left
        // over after the others dropped out.
        String named = MFileFormatUtil.getMostLikelyMolFormat(filePath);
        MFileFormat nf = named != null ? MFileFormatUtil.getFormat(named) : null;
        if (nf != null && !nf.isFlagSet(MFileFormat.F_IMPORT)) {
            return named;
        }
        if (filePath != null && entries.size() > 1) {
            String ext = MFileFormatUtil.getFileExtensionLC(filePath);
            if (ext != null) {
                ext = ext.toLowerCase();
                RecognizerList.Entry best = null;
                for (RecognizerList.Entry e : entries) {
                    String[] exts = e.format.getExtensions();
                    for (int k = 0; k < exts.length; ++k) {
                        if (exts[k].equalsIgnoreCase(ext)
                                && (best == null || e.priority < best.priority)) {
                            best = e;
                        }
                    }
                }
                if (best != null) {
                    return best.name;
                }
            }
        }
        RecognizerList.Entry best = entries.get(0);
        for (RecognizerList.Entry e : entries) {
            if (e.priority < best.priority) {
                best = e;
            }
        }
        return best.name;
    }
}
