/*
 * Builds at most two initial orientations by pairing the one to three shape nodes of each
 * molecule. The first addConstraints call pairs nodes index to index, the second swaps the first
 * two pairings, and any later call returns false until reset.
 */
package beldetia.marvin.alignment;

class OrientationSimple extends Orientation {

	private int count;
	private Node[] shapeNodes1, shapeNodes2;

	public OrientationSimple(AlignmentMolecule am1, AlignmentMolecule am2)
			throws AlignmentException {
		super(am1, am2);
        shapeNodes1 = am1.getShapeNodes();
        shapeNodes2 = am2.getShapeNodes();
        // Both lists must hold between one and three shape nodes, so that the fixed indexing in
        // addConstraints stays in range.
        if (shapeNodes1.length > 3 || shapeNodes2.length > 3) {
            throw new AlignmentException(
                    "Simple orientation is only for or three two selected atoms " +
                            shapeNodes1.length + " " + shapeNodes2.length);
        }
        if (shapeNodes1.length  < 1 || shapeNodes2.length  < 1) {
            throw new AlignmentException("Simple orientation is only for or three two selected atoms " +
                    shapeNodes1.length + " " + shapeNodes2.length);
        }
		count = 0;
	}

	public boolean addConstraints() throws AlignmentException {
        int l1 = shapeNodes1.length;
        int l2 = shapeNodes2.length;
		if(count==0) {
			constr.add(new AlignmentConstraint(shapeNodes2[0], shapeNodes1[0],
                    WEIGHT, 0, PotentialType.QUADRATIC));
            if (l1 > 1 && l2 > 1) {
                constr.add(new AlignmentConstraint(shapeNodes2[1],
                        shapeNodes1[1], WEIGHT, 0.0, PotentialType.QUADRATIC));
            }
            if (l1 == 3 && l2 == 3) {
                constr.add(new AlignmentConstraint(shapeNodes2[2],
                        shapeNodes1[2], WEIGHT, 0.0, PotentialType.QUADRATIC));
            }
		} else if(count==1) {
			// With one node on each side a swap gives nothing new, so there is no second
			// orientation.
			if (l1 == 1 && l2 == 1) {
				return false;
			}
			if (l1 == 1 && l2 != 1) {
				constr.add(new AlignmentConstraint(shapeNodes2[1],
						shapeNodes1[0],
                        WEIGHT, 0.0, PotentialType.QUADRATIC));
			}
			if (l1 != 1 && l2 == 1) {
				// With a single node in the second molecule, that node is tied to the first
				// molecule's second node.
				constr.add(new AlignmentConstraint(shapeNodes1[1],
						shapeNodes2[0],
                        WEIGHT, 0.0, PotentialType.QUADRATIC));
			}
			// Example: with 2 and 3 nodes, the first call paired 0-0 and 1-1; this call pairs 0-1
			// and 1-0, and the third node of the second molecule stays unpaired.
			if (l1 > 1 && l2 > 1) {
				constr.add(new AlignmentConstraint(shapeNodes2[0],
						shapeNodes1[1],
                        WEIGHT, 0.0, PotentialType.QUADRATIC));
				constr.add(new AlignmentConstraint(shapeNodes2[1],
						shapeNodes1[0],
                        WEIGHT, 0.0, PotentialType.QUADRATIC));
			}
			if (l1 == 3 && l2 == 3) {
				constr.add(new AlignmentConstraint(shapeNodes2[2],
						shapeNodes1[2],
                        WEIGHT, 0.0, PotentialType.QUADRATIC));
			}
		}
		else return false;
		count++;
		return true;
	}

    public void reset() {
		count = 0;
	}

    public boolean areConstraintsAddable() {
		return false;
	}

    public int getOrientationCount() {
        return 2;
    }
}
