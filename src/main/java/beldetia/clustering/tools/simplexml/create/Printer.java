package beldetia.clustering.tools.simplexml.create;

/**
 * Text output of the XML writer.
 */
public interface Printer {

    void print(char c);

    void print(String s);

    void println();

    void println(String s);

    void close();
}
