/*
 * Declares binding a node by sequence number and clearing bindings.
 */
package beldetia.marvin.alignment;

interface Mappable {
    boolean tryToMap(Node node, int seq) throws AlignmentException;
    void reset();
}
