/*
 * Builds overlap terms between the Gaussian nodes of two molecules and sums them into a weighted
 * volume overlap and its gradient. The constructor sorts node pairs into three lists: atom pairs,
 * atom-or-product against product pairs, and selected pairs. The mode picks which lists update(),
 * getWeightedOverlap() and gradient() read, and update() must run first so energies and
 * derivatives match the current pose. Each product term's type scale and color weight are
 * overwritten for every type pair it is scored under, so they only hold the values set by the most
 * recent call.
 */
package beldetia.marvin.alignment;

import java.util.Iterator;
import java.util.Vector;

/**
 * Both node sums keep atom nodes first, then product nodes, then multicenter nodes last; the index
 * ranges in the constructor rely on that layout.
 */
class VolumeOverlap {
	AlignmentMolecule am1;
	AlignmentMolecule am2;
	GaussianSum sum1;
	GaussianSum sum2;
	
	Vector<VolumeOverlapConstraint> atomicOverlaps;
	Vector<VolumeOverlapConstraint> productOverlaps;
	Vector<VolumeOverlapConstraint> selectedNodeOverlaps;
	
	int[] t1, t2; //the different types in am1 and am2 respectively
	NodeColor col; //the scheme to compare types
	
	public enum MODE {SELECTED, ATOMIC, FULL};
	/**
	 * FULL is the default, so product overlaps are used until setMode says otherwise.
	 */
	private MODE mode = MODE.FULL;

	public VolumeOverlap(AlignmentMolecule am1, AlignmentMolecule am2) throws AlignmentException {
		this.am1 = am1;
		this.am2 = am2;
		sum1 = (GaussianSum)am1.nodes;
		sum2 = (GaussianSum)am2.nodes;
		
		// The color weights from am1 are used for both molecules, so both must use the same
		// scheme.
		if(am1.getColoringScheme() != am2.getColoringScheme()){
			throw new UnsupportedOperationException("Coloring scheme mismatch");
		}
		col = am1.getColors();
		
		atomicOverlaps = new Vector<VolumeOverlapConstraint>();
		productOverlaps = new Vector<VolumeOverlapConstraint>();
		selectedNodeOverlaps = new Vector<VolumeOverlapConstraint>();
		
		// Only unassigned atoms are paired, and only where their types have a positive color
		// weight. The same constraint object can sit in both atomicOverlaps and
		// selectedNodeOverlaps.
		for(int i = 0; i<am1.getAtomCount(); i++){
			if(am1.isAssigned(i))
				continue;
			AtomicGaussian node1 = (AtomicGaussian)sum1.get(i);
		    for(int i2 = 0; i2<am2.getAtomCount(); i2++){
				if(am2.isAssigned(i2))
					continue;
		    	AtomicGaussian node2 = (AtomicGaussian)sum2.get(i2);
		    	double colorWeight = col.getWeight(node1.getType(), node2.getType());
		    	if(colorWeight > 0){
					VolumeOverlapConstraint prodOverlap = new VolumeOverlapConstraint(node1, node2);
			    	prodOverlap.setCurrentColorWeight(colorWeight);
			    	prodOverlap.calcTypeScale(node1.getType(), node2.getType(), col);
			    	if(node1.isSelected() && node2.isSelected()){
			    		selectedNodeOverlaps.add(prodOverlap);
			    	}
			    	atomicOverlaps.add(prodOverlap);
		    	}
		    }
		}
		// Every non-multicenter node of am1 is paired with each product node of am2, with no color
		// check here. For example, if sum2 has 10 nodes, 4 atoms and 2 multicenter nodes, then i2
		// runs over indices 4 to 7.
		for(int i = 0; i<sum1.size()-sum1.getMulticenterNodeCount(); i++){
			MolecularGaussian node1 = sum1.get(i);
		    for(int i2 = am2.getAtomCount(); i2<sum2.size()-sum2.getMulticenterNodeCount(); i2++){
				MolecularGaussianProduct node2 = (MolecularGaussianProduct)sum2.get(i2);
				VolumeOverlapConstraint prodOverlap = new VolumeOverlapConstraint(node1, node2);
				productOverlaps.add(prodOverlap);
		    }
		}
		
		// Multicenter pairs with positive weight go only into selectedNodeOverlaps, so they count
		// only in SELECTED mode.
		for(int i = sum1.size()-sum1.getMulticenterNodeCount(); i<sum1.size(); i++){
			MultiCenterGaussian n1 = (MultiCenterGaussian)sum1.get(i);
		    for(int i2 = sum2.size()-sum2.getMulticenterNodeCount(); i2<sum2.size(); i2++){
				MultiCenterGaussian node2 = (MultiCenterGaussian)sum2.get(i2);
		    	double colorWeight = col.getWeight(n1.getType(), node2.getType());
		    	if(colorWeight > 0){
					VolumeOverlapConstraint prodOverlap = new VolumeOverlapConstraint(n1, node2);
			    	prodOverlap.setCurrentColorWeight(colorWeight);
			    	prodOverlap.calcTypeScale(n1.getType(), node2.getType(), col);
		    		selectedNodeOverlaps.add(prodOverlap);
		    	}
		    }
		}

		
		t1 = sum1.getDifferentTypes();
		t2 = sum2.getDifferentTypes();
		
	}

	/**
	 * Non-rigid molecules are cast to FlexibleMolecule, so that cast must hold for them; rigid
	 * ones are left alone.
	 */
	public void setMode(MODE mode) {
		this.mode = mode;
		if(mode == MODE.SELECTED){
			if(!am1.isRigid())
				((FlexibleMolecule)am1).setSelectedMode(true);
			if(!am2.isRigid())
				((FlexibleMolecule)am2).setSelectedMode(true);
		}else{		
			if(!am1.isRigid())
				((FlexibleMolecule)am1).setSelectedMode(false);
			if(!am2.isRigid())
				((FlexibleMolecule)am2).setSelectedMode(false);
		}
	}
	
	public MODE getMode(){
		return mode;
	}
	
	/** recalculates the given concstraints */
	private void update(Vector<VolumeOverlapConstraint> constraints){
		for(int i = 0; i<constraints.size(); i++){
			VolumeOverlapConstraint overl = (VolumeOverlapConstraint)constraints.elementAt(i);
			overl.update();
		}
	}
	/** recalculates the overlap-derivates */
	public void update() throws AlignmentException {
		if(mode == MODE.SELECTED){
			update(selectedNodeOverlaps);
			return;
		}
		update(atomicOverlaps);
		if(mode == MODE.ATOMIC)
			return;
		if(mode == MODE.FULL){
			update(productOverlaps);
			return;
		}
	}

	/** returnes overlap in sum1-type1 and sum2-type2 weighted assuming that update() has already been called*/
	private double overlap(int type1, int type2, Vector<VolumeOverlapConstraint> constraints){
		double ret = 0;
		for(int i = 0; i<constraints.size(); i++){
			VolumeOverlapConstraint c = (VolumeOverlapConstraint)constraints.elementAt(i);
			if(c.isDisabled())
				continue;
			c.calcTypeScale(type1, type2, col);
			ret += c.getEnergy();
		}
		return ret;
	}
	/** returns the weighted overlap assuming that update() has already been called */
	public double getWeightedOverlap() throws AlignmentException {
		double ret = 0;
		if(mode == MODE.SELECTED){
			Iterator<VolumeOverlapConstraint> it = selectedNodeOverlaps.iterator();
			while(it.hasNext()){
				VolumeOverlapConstraint constr = it.next();
				if(constr.isDisabled()){
					continue;
				}
				ret += constr.getEnergy();
			}
			return ret;
		}
		Iterator<VolumeOverlapConstraint> it = atomicOverlaps.iterator();
		while(it.hasNext()){
			VolumeOverlapConstraint constr = it.next();
			if(constr.isDisabled()){
				continue;
			}
			ret += constr.getEnergy();
		}
		if(mode == MODE.ATOMIC)
			return ret;
		for(int i = 0; i<t1.length; i++){
			for(int j = 0; j<t2.length; j++){
				double colorWeight = col.getWeight(t1[i], t2[j]);
				if(colorWeight != 0){
					double ole = overlap(t1[i], t2[j], productOverlaps);
					ole *= colorWeight;
					ret += ole;
				}
			}
		}
		return ret;
	}

	/**
	 * Each product or atom overlap sharing a node with any given constraint stays disabled until
	 * enableAll. Multicenter terms only in selectedNodeOverlaps are not touched.
	 */
	void disableConstraints(Vector<AlignmentConstraint> constr){
		for(AlignmentConstraint c:constr){
			for(VolumeOverlapConstraint i: productOverlaps){
				i.setDisabled(c);
			}
			for(VolumeOverlapConstraint i: atomicOverlaps){
				i.setDisabled(c);
			}
		}

	}

	public void enableAll(){
		Iterator<VolumeOverlapConstraint> it = atomicOverlaps.iterator();
		while(it.hasNext())
			((VolumeOverlapConstraint)it.next()).setDisabled(false);
		it = productOverlaps.iterator();
		while(it.hasNext())
			((VolumeOverlapConstraint)it.next()).setDisabled(false);
	}

	/** recalc Overlap-Derivative to dof considering the weighted interactions between molecular parts of am1+2*/
	private double[] calcOverlapDerivate(DegreeOfFeedom part, double[] ret, Vector<VolumeOverlapConstraint> constraints, int t1, int t2, double colorWeight) throws AlignmentException {
		for(int i = 0; i<constraints.size(); i++){
			VolumeOverlapConstraint c = (VolumeOverlapConstraint)constraints.elementAt(i);
			if(c.isDisabled())
				continue;
			c.calcTypeScale(t1, t2, col);
			c.setCurrentColorWeight(colorWeight);
			ret = part.gradient(ret, c);
		}
		return ret;
	}

	/** recalc Overlap-Derivative to dof considering the weighted interactions between molecular parts of am1+2*/
	private double[] calcOverlapDerivate(DegreeOfFeedom part, double[] ret) throws AlignmentException {
		// Disabled degrees of freedom add nothing, and ret is passed back unchanged.
		if(!part.isEnabled())
			return ret;
		if(mode == MODE.SELECTED){
			for(int i = 0; i<selectedNodeOverlaps.size(); i++){
				VolumeOverlapConstraint c = (VolumeOverlapConstraint)selectedNodeOverlaps.elementAt(i);
				if(c.isDisabled())
					continue;
				ret = part.gradient(ret, c);
			}
			return ret;
		}
		for(int i = 0; i<atomicOverlaps.size(); i++){
			VolumeOverlapConstraint c = (VolumeOverlapConstraint)atomicOverlaps.elementAt(i);
			if(c.isDisabled())
				continue;
			ret = part.gradient(ret, c);
		}
		
		if(mode == MODE.ATOMIC)
			return ret;
		
		for(int i = 0; i< t1.length; i++){
			for(int j = 0; j< t2.length; j++){
				double colorWeight = col.getWeight(t1[i], t2[j]);
				if(colorWeight != 0){
					ret = calcOverlapDerivate(part, ret, productOverlaps, t1[i], t2[j], colorWeight);
				}else{
					continue;
				}
			}
		}
		return ret;
	}
	
	/** Returs the weighted gradient */
	public double[] gradient(double[] ret) throws AlignmentException {		
		am1.iteratorPos = 0;
		Iterator<DegreeOfFeedom> it = am1.getDfIterator();
		
		while(it.hasNext()){
			DegreeOfFeedom curr = (DegreeOfFeedom)it.next();
			
			ret = calcOverlapDerivate(curr, ret);
		}
		
		am2.iteratorPos = 0;
		it = am2.getDfIterator();
		while(it.hasNext()){
			DegreeOfFeedom curr = (DegreeOfFeedom)it.next();
			ret = calcOverlapDerivate(curr, ret);
		}
		
		
		return ret;
	}
}
