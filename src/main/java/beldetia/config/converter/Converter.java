package beldetia.config.converter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Reads an XML file into a dom4j document (without whitespace-only text), or writes a document
 * to a file (indented). Made with a file (or its path) it reads on {@link #convert()}, and
 * {@link #getObject()} returns the document; made with a document and a file it writes the
 * document on {@link #convert()}.
 */
public class Converter {

    private File file;

    private Document document;

    private final boolean writing;

    public Converter(File file) {
        this.file = file;
        this.writing = false;
    }

    public Converter(String path) {
        this(new File(path));
    }

    public Converter(Document document, File file) {
        this.document = document;
        this.file = file;
        this.writing = true;
    }

    /**
     * Reads the file, or writes the document to it.
     *
     * @throws Exception when the file cannot be read, parsed or written
     */
    public void convert() throws Exception {
        if (writing) {
            OutputStream out = new FileOutputStream(file);
            try {
                XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
                writer.write(document);
                writer.flush();
            } finally {
                out.close();
            }
        } else {
            SAXReader reader = new SAXReader();
            // The indentation written on saving is not content: dropping whitespace-only text
            // makes a saved file read back equal to the document that was saved.
            reader.setStripWhitespaceText(true);
            reader.setMergeAdjacentText(true);
            document = reader.read(file);
        }
    }

    /**
     * @return the document read (or the one written)
     */
    public Document getObject() {
        return document;
    }
}
