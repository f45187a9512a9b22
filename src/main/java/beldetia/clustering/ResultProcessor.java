package beldetia.clustering;

import java.sql.SQLException;

/**
 * Receives the results of a clustering program row by row: the values of a row are set one
 * after the other, then the row is ended by {@link #writeln()}.
 */
public abstract class ResultProcessor {

    /**
     * Adds an integer to the current row.
     */
    public abstract void setInt(int value) throws SQLException;

    /**
     * Adds a floating-point number to the current row.
     */
    public abstract void setFloat(float value) throws SQLException;

    /**
     * Ends the current row.
     */
    public abstract void writeln() throws SQLException;

    /**
     * Writes a line of header text (column names, titles); a processor that stores rows only
     * ignores it.
     */
    public abstract void writeHeader(String header) throws SQLException;

    /**
     * Writes the header of the cluster assignment rows written by the process methods.
     *
     * @param centroid whether the rows have the centroid column
     */
    public void printHeader(boolean centroid) throws SQLException {
        writeHeader("id\tclid\tsize" + (centroid ? "\tcentr" : "") + "\tnneib");
    }

    /**
     * Writes the cluster assignment of a compound.
     *
     * @param id id of the compound
     * @param clid id of its cluster
     * @param size size of the cluster (or the compound's number in it)
     * @param neighbours number of neighbours of the compound
     */
    public void process(int id, int clid, int size, int neighbours) throws SQLException {
        setInt(id);
        setInt(clid);
        setInt(size);
        setInt(neighbours);
        writeln();
    }

    /**
     * Writes the cluster assignment of a compound with the centroid flag (1 if the compound is
     * the centroid of its cluster).
     */
    public void process(int id, int clid, int size, boolean centroid, int neighbours)
            throws SQLException {
        setInt(id);
        setInt(clid);
        setInt(size);
        setInt(centroid ? 1 : 0);
        setInt(neighbours);
        writeln();
    }
}
