/*
 * Pairs two nodes with a potential function evaluated at their current distance, acting as an
 * Interaction. getEnergy and derivateDividedByDist each recompute the distance from the nodes
 * before calling the potential, so they follow node movement.
 */
package beldetia.marvin.alignment;

import java.text.DecimalFormat;

class Constraint<T extends PotentialFunction> implements Interaction {

    Node node1;
    Node node2;
    T pot;
    /**
     * The value -1 marks a distance not yet computed; update resets it, and toString recomputes
     * only then.
     */
    double dist = -1.0d;

    public Constraint(Node node1, Node node2, T pot) {
        super();
        this.node1 = node1;
        this.node2 = node2;
        this.pot = pot;
    }

    public Node getNode1() {
        return node1;
    }

    public Node getNode2() {
        return node2;
    }

    @Override
    public double getEnergy() {
        calcDist();
        return pot.functionValue(dist);
    }

    @Override
    public double derivateDividedByDist() {
        calcDist();
        return pot.functionDerivateDividedByDist(dist);
    }

    @Override
    public void update() {
        dist = -1.0d;
    }

    void calcDist() {
        dist = Math.sqrt(getDistSQ());
    }

    @Override
    public double getDistSQ() {
        return node1.getDistSQ(node2);
    }

    public PotentialType getPotentialType() {
        return pot.getType();
    }

    public boolean isAssigned() {
        return node1 != null && node2 != null;
    }

    public double getDist() {
        calcDist();
        return dist;
    }

    @Override
    public String toString() {
        DecimalFormat df = new DecimalFormat("0.000");
        String re = "";

        if (node1 == null || node2 == null || node1.getCrd() == null || node2.getCrd() == null) {
            return re;
        }
        // Unlike getDist, this reuses any cached value, so it may show an older distance if the
        // nodes moved without update.
        if (dist == -1.0d) {
            dist = Math.sqrt(node1.getDistSQ(node2));
        }
        re += node1.toString() + " " + node2.toString();
        re += (" Dist: " + df.format(dist) + " " + getPotentialType().toString());
        return re;
    }

    /**
     * This overloads rather than overrides Object.equals, and node order is ignored, so (a,b)
     * matches (b,a).
     */
    public boolean equals(Constraint c) {

        return (node1.equals(c.node1) && node2.equals(c.node2)) || (node2.equals(c.node1) && node1.equals(c.node2));
    }
}
