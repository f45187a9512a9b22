package beldetia.marvin.alignment;

/**
 * A special kind of object that describes a special Constraint.
 * This constraint connects to "separated" regions of the same molecule, and buids
 * a steric barrier to "ovelapping connectors".
 * This constraints prefers no match if the distance between is two nodes is less then a parameter.
 */
class ProximityConstraint<P extends ProximityPotential> extends Constraint<P> implements Matchable {


    /**
     * Both nodes are set later; setNode1 must be called before setNode2.
     */
    ProximityConstraint(P pot) {
        super(null, null, pot);
    }

    public void setNode1(Node node) {
        this.node1 = node;

    }

    public void setNode2(Node node) {
        if (node1 == null) {
            throw new UnsupportedOperationException("set node1 first");
        }
        // Both nodes must belong to the same molecule.
        if (node1.getMolID() != node.getMolID()) {
            throw new UnsupportedOperationException();
        }
        this.node2 = node;
        // Node implementations are assumed to implement VanDerWaalsInterface; the sum of the two
        // radii becomes the threshold below which no match is reported.
        double dist = ((VanDerWaalsInterface) node1).getVanDerWaalsRadius() + ((VanDerWaalsInterface) node2).getVanDerWaalsRadius();

        pot.setVanDerWaalsRadius(dist);
    }

    public int getMolID() {
        return this.node1.getMolID();
    }


    public boolean isMatch() {
        calcDist();
        // A match requires the two nodes to be farther apart than the threshold.
        return pot.isOk(dist);
    }
}
