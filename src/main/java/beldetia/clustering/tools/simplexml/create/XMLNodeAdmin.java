package beldetia.clustering.tools.simplexml.create;

/**
 * The side of an {@link XMLNode} that the writer drives.
 */
public interface XMLNodeAdmin<S> extends XMLNode<S> {

    /**
     * Notified when something changed that may let writing go on.
     */
    interface Pinger {
        void ping();
    }

    /**
     * Where the writing of a node stopped: its start tag is not complete yet, it waits for a
     * child, or it is written.
     */
    enum updateState {
        writingTag,
        waitingForChild,
        writeFinished
    }

    void setPinger(Pinger ping);

    void setStream(S stream);

    /**
     * Writes as much of the element as can be written now.
     */
    updateState writeStream();

    /**
     * Returns the next child to write, null if none is there yet.
     */
    XMLNodeAdmin<S> getNextChild();
}
