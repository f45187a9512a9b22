/*
 * Proximity constraint whose energy and gradient come from a force field's long-range terms
 * between the first atoms of two nodes of the same molecule, rather than from a potential object,
 * which is passed as null. isMatch always reports a match.
 */
package beldetia.marvin.alignment;

class ProximityConstraintFF extends ProximityConstraint<ProximityPotential> {

    ForceFieldInterface ffi;

    public ForceFieldInterface getFfi() {
        return ffi;
    }

    ProximityConstraintFF(ForceFieldInterface ffi) {
        super(null);
        this.ffi = ffi;
    }

    @Override
    public void setNode2(Node node2) {
        // Same order and molecule checks as the parent, but no van der Waals radius is set because
        // there is no potential to receive it.
        if (node1 == null) {
            throw new UnsupportedOperationException("set node1 first");
        }
        if (node1.getMolID() != node2.getMolID()) {
            throw new UnsupportedOperationException();
        }
        this.node2 = node2;
    }

    public boolean isMatch() {
        return true;
    }

    @Override
    public double getEnergy() {

        // Only real atoms carry the sequence index the force field needs.
        if (!node1.isRealAtom() || !node2.isRealAtom()) {
            throw new UnsupportedOperationException();
        }
        calcDist();
        return ffi.longRangeEnergy(node1.getFirstAtomSeq(), node2.getFirstAtomSeq());
    }

    @Override
    public double derivateDividedByDist() {
        calcDist();
        // The force-field gradient is negated and divided by the current distance computed by
        // calcDist.
        return -ffi.longRangeGradient(node1.getFirstAtomSeq(), node2.getFirstAtomSeq()) / dist;
    }

    @Override
    public PotentialType getPotentialType() {
        return PotentialType.FF;
    }
}
