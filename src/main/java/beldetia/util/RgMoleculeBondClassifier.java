/*
 * Answers ring-membership queries for atoms and bonds of an R-group molecule, where a ring may
 * close only through the parent structure that an R-group member is substituted into. classify
 * must be called first: it wraps a plain Molecule in an RgMolecule, takes the graph union of root
 * and members, and runs a BondClassifier on that union. Each query reads a three-state cache
 * indexed by union position, then tries atom degree, then the union classification. Last, it
 * climbs from an R-group member to the atom that carries it, mapping the member's attachment pair
 * onto that atom's ligands. Answers found are written back to the cache, and a map from member
 * atoms to their carrying atom is built lazily once per classify call.
 */
package beldetia.util;

import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

public class RgMoleculeBondClassifier implements RingClassifier{

    /**
     * Fresh cache entries are null, and the checks compare only against IN_RING and NOT_RING, so
     * null and NOT_CALCULATED both mean not yet known.
     */
    private enum RingMembership {
    	NOT_CALCULATED, IN_RING, NOT_RING;
    }

    private RingMembership[] ringAtoms = null;
    private RingMembership[] ringBonds = null;
    private RgMolecule rgMol = null;
    private MoleculeGraph union = null;
    private BondClassifier unionClassifier = null;
    private BondClassifier bondClassifier = null;
    private int[] parentIndexes = null;

    public void classify(MoleculeGraph mol) {
        if (!(mol instanceof Molecule)){
            throw new IllegalArgumentException("RgMoleculeBondClassifier accepts only Molecule objects.");
        }
        if (mol instanceof RgMolecule){
            rgMol = (RgMolecule) mol;
        } else {
            rgMol = new RgMolecule();
            rgMol.setRoot((Molecule) mol);
        }
        union = rgMol.getGraphUnion();
        ringAtoms = new RingMembership[union.getAtomCount()]; //From now, ring atoms are related to the union atom array.
        ringBonds = new RingMembership[union.getBondCount()];
        bondClassifier = new BondClassifier();
        unionClassifier = new BondClassifier(); unionClassifier.classify(union);
        // Cleared so fillParentIndexes rebuilds the member-to-carrier map for this molecule
        // instead of reusing one sized for the previous union.
        parentIndexes = null;
    }

    public boolean isRingAtom(int atomIndex) {
        // A bond index of -1 means no bond, so only the atom itself is tested.
        return areAllInRing(-1, atomIndex, -1);
    }

    /**
     * Returns false when the two atoms are not bonded; otherwise the bond is tested together with
     * atom1, so both must be in a ring for true.
     */
    public boolean isRingBond(int atomIndex1, int atomIndex2) {
        MolAtom atom1 = rgMol.getAtom(atomIndex1);
        MolAtom atom2 = rgMol.getAtom(atomIndex2);
        MolBond bond = atom1.getBondTo(atom2);
        if (bond==null){
            return false;
        }
        return areAllInRing(
                rgMol.indexOf(bond),
            rgMol.indexOf(atom1),
            -1);
    }

    /**
     * True when the atom and each given bond (a negative bond index means none) are all in a ring.
     * Cached IN_RING for all of them answers true, and any cached NOT_RING answers false without
     * recomputing.
     */
    private boolean areAllInRing(int firstBondIndex, int atomIndex, int secondBondIndex){
    	if (atomIndex < 0) {
    		return false; //bond without attachment.
    	}
        if ((firstBondIndex<0||ringBonds[firstBondIndex] == RingMembership.IN_RING)
                &&(secondBondIndex<0||ringBonds[secondBondIndex] == RingMembership.IN_RING)
                && ringAtoms[atomIndex] == RingMembership.IN_RING){
        	return true;
        }
        if ((firstBondIndex>=0&&ringBonds[firstBondIndex] == RingMembership.NOT_RING)
                ||(secondBondIndex>=0&&ringBonds[secondBondIndex] == RingMembership.NOT_RING)
                ||ringAtoms[atomIndex] == RingMembership.NOT_RING){
        	return false;
        }

        MolAtom atom = rgMol.getAtom(atomIndex);
        MoleculeGraph parentGraph = atom.getParent();

        // Atoms whose parent graph is not a Molecule answer false, and nothing is cached for them.
        if (!(parentGraph instanceof Molecule)){
        	return false;
        }

        Molecule atomParent = (Molecule)parentGraph;

        int bondCount = MolImportUtil.countBondsAndAttachments(atom);
        // Fewer than two bonds plus attachments rules out a ring, except for an atom with atomic
        // number 138 and exactly one; e.g. a count of 1 on atomic number 6 caches NOT_RING for the
        // atom and both given bonds.
        if (bondCount<2&&!(bondCount==1&&atom.getAtno()==138)){
        	setRingMemberShip(firstBondIndex, atomIndex, secondBondIndex, RingMembership.NOT_RING);
            return false;
        } else if (areAllInRingInUnion(firstBondIndex, atomIndex, secondBondIndex)){
            setRingMemberShip(firstBondIndex, atomIndex, secondBondIndex, RingMembership.IN_RING);
        	return true;
        }

        // Not a ring in the union, so the ring may still close through a parent structure.
        if (isInRingThroughParents(firstBondIndex, atomIndex, secondBondIndex, atom, atomParent)){
        	return true;
        }

        // Only an atom-only failure is cached, because when bonds were given the atom alone may
        // still be in a ring through other bonds.
        if (firstBondIndex < 0 && secondBondIndex < 0){
        	setRingMemberShip(-1, atomIndex, -1, RingMembership.NOT_RING);
        }

        return false;
    }


	/**
	 * Handles two cases. A member made of one atom with no attachments takes the ring state of the
	 * atom it is substituted into. Otherwise each unordered attachment pair (j < i) that the query
	 * lies between is mapped to ligands on the carrying atom, and that atom with those two bonds
	 * is tested recursively; on success the query's atom and bonds are cached IN_RING.
	 */
	private boolean isInRingThroughParents(int firstBondIndex,
			int atomIndex, int secondBondIndex, MolAtom atom, Molecule atomParent) {
        MolAtom[] attachments = MolImportUtil.getAttachments(atomParent);

    	if (atomParent.getAtomCount() == 1 && attachments.length == 0){
    		MolAtom derivedFrom = getFirstParentRAtom(atom);
	    	if (derivedFrom == null){
	    		return false;
	    	}
    		return areAllInRing(-1, rgMol.indexOf(derivedFrom),-1);
    	}

        for (int i = 0; i < attachments.length; i++) {
            for (int j = 0; j < i; j++) {

                if (!isAtomBetweenAttachments(attachments[i], attachments[j], firstBondIndex, atomIndex, secondBondIndex, atomParent)){
                	continue;
                }

                MolAtom prevAtom = atom;
                MolAtom nextAtom = null;
                // Climbs through single-atom members until a carrying atom in a larger member is
                // reached; only that first one is tested, then the loop ends.
                while ((nextAtom = getFirstParentRAtom(prevAtom)) != null) {
                    MoleculeGraph parentGraph = nextAtom.getParent();
                    if (!(parentGraph instanceof Molecule)) {
                        break;
                    }
                    Molecule parentMol = (Molecule) parentGraph;
                    if (nextAtom != null && parentMol.getAtomCount() == 1) {
                        prevAtom = nextAtom;
                        continue; //Go deeper if the parent R-group member consists of a single atom.
                    }
                    // Attachment positions are zero-based and ligand orders one-based, so
                    // attachments 0 and 1 map to the ligands of order 1 and 2.
                    MolAtom parentAttachment1 = MolImportUtil.getLigandByOrder(nextAtom, i + 1);
                    MolAtom parentAttachment2 = MolImportUtil.getLigandByOrder(nextAtom, j + 1);
                    // Both ligands must exist and belong to the parent member; otherwise this pair
                    // is given up.
                    if (parentAttachment1 != null && parentAttachment2 != null
                            && parentMol.contains(parentAttachment1)
                            && parentMol.contains(parentAttachment2)){
                        int parentBondIndex1 = rgMol.indexOf(nextAtom.getBondTo(parentAttachment1));
                        int parentBondIndex2 = rgMol.indexOf(nextAtom.getBondTo(parentAttachment2));

                        if (areAllInRing(parentBondIndex1, rgMol.indexOf(nextAtom), parentBondIndex2)) {
                            setRingMemberShip(firstBondIndex, atomIndex, secondBondIndex, RingMembership.IN_RING);
                            return true;
                        }
                    }
                    break;
                }
            }
        }
		return false;
	}

    /**
     * Writes the state to each index that is not negative.
     */
    private void setRingMemberShip(int firstBondIndex,int atomIndex, int secondBondIndex,
			RingMembership ringMemberShip) {
    	if (firstBondIndex >= 0) {
    		ringBonds[firstBondIndex] = ringMemberShip;
    	}
    	if (secondBondIndex >= 0) {
    		ringBonds[secondBondIndex] = ringMemberShip;
    	}
    	if (atomIndex >= 0) {
    		ringAtoms[atomIndex] = ringMemberShip;
    	}
	}

    /**
     * Returns the first parent R-atom of the query atom,
     * null if the query atom is in the root molecule.
     */
    public MolAtom getFirstParentRAtom(MolAtom atom){
        if (atom == null || rgMol == null){
            return null;
        }
        // Builds the map on first use after classify.
        fillParentIndexes();
        int index = rgMol.indexOf(atom);
        if (index >= 0 && parentIndexes[index] >= 0){
            return union.getAtom(parentIndexes[index]);
        }
        return null;
    }

    /**
     * Maps each union atom index to the union index of the atomic-number-134 atom carrying its
     * R-group, or -1. Each R-group number is processed once, so when two such atoms share a
     * number, e.g. at indexes 3 and 7, every member atom of that R-group maps to 3.
     */
    private void fillParentIndexes() {
        if (parentIndexes != null){
            return; //already filled
        }
        parentIndexes = ArrayTools.initArrayAndFill(parentIndexes, rgMol.getGraphUnion().getAtomCount(), -1);
        IntVector processedRGroups = new IntVector();
        int atomCount = rgMol.getGraphUnion().getAtomCount();
        for (int i = 0; i < atomCount; i++){
            MolAtom current = rgMol.getAtom(i);
            if (current.getAtno()!=134) continue;
            int rgnumber = current.getRgroup();
            if (processedRGroups.contains(rgnumber)){
                continue;
            }
            processedRGroups.add(rgnumber);
            int rgroupIndex = rgMol.findRgroupIndex(rgnumber);
            if (rgroupIndex == -1){
                continue; //No definition. - > no parents.
            }
            int memberCount = rgMol.getRgroupMemberCount(rgroupIndex);
            for (int j = 0; j < memberCount; j++){
                Molecule subst = rgMol.getRgroupMember(rgroupIndex, j);
                int substAtomCount = subst.getAtomCount();
                for (int k = 0; k < substAtomCount; k++){
                    MolAtom substAtom = subst.getAtom(k);
                    parentIndexes[rgMol.indexOf(substAtom)] = i;
                }
            }
        }
    }

    /**
     * Checks whether the query atom lies between the two attachments: true if the atom is one of the
     * attachments, otherwise the attachments are temporarily bonded and ring membership is tested.
     */
    private boolean isAtomBetweenAttachments(MolAtom attachment1, MolAtom attachment2, int bondIndex1, int atomIndex, int bondIndex2,
			Molecule atomParent) {
    	MolAtom queryAtom = rgMol.getAtom(atomIndex);
    	if (queryAtom == attachment1 || queryAtom == attachment2){
    		return true;
    	}

        boolean isBetween = false;
        // Identical or already bonded attachments get no temporary bond, so the query is not
        // counted as lying between them.
        if (attachment1==attachment2||attachment1.isBoundTo(attachment2)){
        	isBetween = false;
        } else{
            // The temporary bond closes a cycle through each path joining the attachments, so an
            // atom on such a path tests as a ring atom; the bond is removed afterwards to leave
            // the definition as it was.
            MolBond tempBond = new MolBond(attachment1, attachment2);
            atomParent.add(tempBond);
            if (areAllInRingInDef(atomParent, bondIndex1, atomIndex, bondIndex2)){
                isBetween = true;
            }
            atomParent.removeBond(tempBond);
        }
        return isBetween;
	}

    /**
     * Reclassifies the definition on every call with the shared bondClassifier, then requires the
     * atom and each given bond to be in a ring there. The atom and the bond ends are mapped to
     * definition indexes through indexOf.
     */
    private boolean areAllInRingInDef(Molecule definition, int bondIndex1, int atomIndex, int bondIndex2){
    	MolAtom atom = rgMol.getAtom(atomIndex);
    	MolBond firstBond, secondBond;
    	firstBond = bondIndex1 < 0 ? null : rgMol.getBond(bondIndex1);
    	secondBond = bondIndex2 < 0 ? null : rgMol.getBond(bondIndex2);

        bondClassifier.classify(definition);
        if (bondClassifier.isRingAtom(definition.indexOf(atom))){
        	for (MolBond bond : new MolBond[]{firstBond, secondBond}) {
        		if (bond==null) continue;
            	int atom1Index = definition.indexOf(bond.getAtom1());
            	int atom2Index = definition.indexOf(bond.getAtom2());
            	if (!bondClassifier.isRingBond(atom1Index, atom2Index)){
            		return false;
            	}
			}
        	return true;
        }
        return false;
    }

    /**
     * Same test against the union classification computed once in classify; atomIndex is used
     * directly as a union index.
     */
    private boolean areAllInRingInUnion(int bondIndex1, int atomIndex, int bondIndex2) {
    	MolBond firstBond, secondBond;
    	firstBond = bondIndex1 < 0 ? null : rgMol.getBond(bondIndex1);
    	secondBond = bondIndex2 < 0 ? null : rgMol.getBond(bondIndex2);
        if (unionClassifier.isRingAtom(atomIndex)){
        	for (MolBond bond : new MolBond[]{firstBond, secondBond}) {
            	if (bond==null) continue;
            	int atom1Index = union.indexOf(bond.getAtom1());
            	int atom2Index = union.indexOf(bond.getAtom2());
            	if (!unionClassifier.isRingBond(atom1Index, atom2Index)){
            		return false;
            	}
			}
        	return true;
        }
        return false;
	}

}
