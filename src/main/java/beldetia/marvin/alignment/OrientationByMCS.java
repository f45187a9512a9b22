/*
 * Seeds initial alignments from the maximum common substructures of the two molecules' original
 * structures, matched by their node types. The constructor counts how many leading results share
 * the first result's size. Each addConstraints call then turns the next such result into atom-pair
 * constraints, and reset restarts from the first.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modules.MCS;

class OrientationByMCS extends Orientation {
	/**MCS object which representing a MCS of two molecules*/
	MCS mcs;
	/**current sequence of MCS*/
	int seq = 0;
	/**limit sequence for trying*/
	int tryCountMax = -1;
	int maxMCSSize = -1;
	int maxCount = 0;

	public OrientationByMCS(AlignmentMolecule am1, AlignmentMolecule am2, int minSize) throws NoMCSException, AlignmentException {
		super(am1, am2);
		int[] typesMol1 = am1.getTypesAsArray();
		int[] typesMol2 = am2.getTypesAsArray();
		mcs = new MCS();
		mcs.setMolecules(am1.getMoleculeOrig(), typesMol1,
				am2.getMoleculeOrig(), typesMol2);
		mcs.setAllCS(true);
		mcs.setMode(3);
		mcs.setDontBreakRingBonds(false);
		mcs.setMinimumCommonSize(minSize);
		if(!mcs.findFirst())
			throw new NoMCSException(minSize);
		maxMCSSize = mcs.getCSSize(seq);
		while(seq != tryCountMax && seq != mcs.getCSCount() && maxMCSSize == mcs.getCSSize(seq)) seq++;
		maxCount = seq;
		seq = 0;
	}

    @Override
	public boolean addConstraints() throws AlignmentException {
		if(seq == tryCountMax || seq == mcs.getCSCount() || maxMCSSize > mcs.getCSSize(seq))
			return false;
		int[] cs = mcs.getCS(seq++);
        int count = 0;
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] != -1) {
				// Pairs whose atom is already assigned in either molecule are skipped.
				if(!am1.isAssigned(i) && !am2.isAssigned(cs[i])) {
					constr.add(new AlignmentConstraint(
                            am1.getAtom(i), am2.getAtom(cs[i]), WEIGHT, 0.0, PotentialType.QUADRATIC));
				}
                count++;
			}
		}
		return true;
	}

    @Override
	public void reset() {
		seq = 0;

    }

    @Override
	public boolean areConstraintsAddable() {
		return true;
	}

    @Override
	public int getOrientationCount() {
		return maxCount;
	}

}
