/*
 * Samples the overlap density of the two molecules on regular 3D grids, one for each type pair
 * with a positive color weight. Each grid is stored on a molecule as a property named after its
 * two types. A grid spans the joint extent of both molecules' nodes of those types, widened by
 * margin on every side, with points bin apart. TypePairIterator walks the type arrays from
 * VolumeOverlap and skips pairs whose color weight is zero.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.struc.Molecule;

import java.util.Iterator;

class VolumeOverlapGrid extends VolumeOverlap {
	private float scaleVis = 100;
	private float margin = 1f;
	private float bin = 0.5f;
	
	TypePairIterator it = new TypePairIterator();
	
	public VolumeOverlapGrid(AlignmentMolecule am1, AlignmentMolecule am2) throws AlignmentException{
		super(am1, am2);
		
	}
	
	public void setBin(float bin){
		this.bin = bin;
	}
	
	public void setMargin(float margin){
		this.margin = margin;
	}

	/**
	 * Gives the lower or upper bound along one axis that covers both molecules' nodes of the two
	 * types.
	 */
	double getMinMax(int dim, boolean max, int t1, int t2){		
		double ret1 = sum1.getMinMax(dim, max, t1);
		double ret2 = sum2.getMinMax(dim, max, t2);
		if(max){
			return Math.max(ret1, ret2);
		}else{
			return Math.min(ret1, ret2);
		}
	}
	
	/**
	 * The iterator is reset first, so every call walks all type pairs again.
	 */
	public Molecule fillVolData(Molecule m) throws AlignmentException{
		it.reset();
		while (it.hasNext()){
			int[] types = it.next();
			VolumetricData vol = volData(types[0], types[1]);
			m.properties().set("VOLUMETRIC_DATA:"+types[0]+"_"+types[1], vol);

		}
		return m;
	}
	
	private double value(double[] pt, int t1, int t2) throws AlignmentException{
		double ret = 0;
		double colorWeight = col.getWeight(t1, t2);
		if(colorWeight > 0){
		    for(VolumeOverlapConstraint it:atomicOverlaps){
				it.calcTypeScale(t1, t2, am1.getColors());
				it.setCurrentColorWeight(colorWeight);
				ret += it.getValue(pt);
		    }
			
		    for(VolumeOverlapConstraint it:productOverlaps){
				it.calcTypeScale(t1, t2, am1.getColors());
				it.setCurrentColorWeight(colorWeight);
				ret += it.getValue(pt);
		    }
		    
			ret *= scaleVis;
		}
		throw new UnsupportedOperationException("test if ok");
	}
	
	
	private VolumetricData volData(int t1, int t2) throws AlignmentException{
		double[] pos = new double[3];
		float[] scale = new float[]{bin, bin, bin};
		float[][] axis = new float[][]{{bin, 0, 0},{0, bin, 0},{0, 0, bin}};
		float[] start = new float[3];

		start[0] = (float)(getMinMax(0, false, t1, t2)-margin);
		double endX = getMinMax(0, true, t1, t2)+margin;
		start[1] = (float)(getMinMax(1, false, t1, t2)-margin);
		double endY = getMinMax(1, true, t1, t2)+margin;
		start[2] = (float)(getMinMax(2, false, t1, t2)-margin);
		double endZ = getMinMax(2, true, t1, t2)+margin;
		// The count truncates, so the far edge may go unsampled. For example, with min 0, max 4,
		// margin 1 and bin 0.5, x runs from -1 to 5 and numX = (int)(6 / 0.5) = 12, so x goes from
		// -1 to 4.5.
		int numX = (int)((endX - start[0]) / bin);
		int numY = (int)((endY - start[1]) / bin);
		int numZ = (int)((endZ - start[2]) / bin);
		int numTotal =numZ * numY * numX;
		System.err.println("total gridpoint : "+numTotal);
		int currPrint = 0;
		
		// Data is stored as z, y, x, the reverse of the loop order.
		float[][][] data = new float[numZ][numY][numX];
		for(int ix = 0; ix<numX; ix++){
			pos[0] = start[0]+ix*bin;
			for(int iy = 0; iy<numY; iy++){
				pos[1] = start[1]+iy*bin;
				for(int iz = 0; iz<numZ; iz++){
					pos[2] = start[2]+iz*bin;
					data[iz][iy][ix] = (float)value(pos, t1, t2);
					currPrint++;
					double percent = (double)currPrint / (double)numTotal * 100D;
					if(percent % 10D == 0D){
						System.err.println(percent+"%");
					}
				}
			}
		}
		return new VolumetricData(axis, scale, start, data);
	}
	
	/**
	 * Both indices start at -1. hasNext turns false once both reach their last index, so with 2
	 * and 3 types the pairs run (0,0), (0,1), (0,2), (1,0) through (1,2).
	 */
	class TypePairIterator implements Iterator<int[]>{
		int t1Index = -1;
		int t2Index = -1;
		int[] pair = new int[2];
		
		public boolean hasNext() {
			return t1Index != t1.length-1 || t2Index != t2.length-1;
		}

		/**
		 * When t1Index is -1 or t2 is at its end, moves to the next t1 and restarts t2; otherwise
		 * advances t2. The returned array is reused on each call, so read it before calling next
		 * again. The checked AlignmentException is wrapped because Iterator.next cannot throw it.
		 */
		public int[] next() {
			try {
				double colorWeight = 0;
				do{
					if(t2Index == t2.length-1 || t1Index == -1){
						if(t1Index < t1.length-1){
							t2Index = 0;
							t1Index ++;
						}
					}else{
						t2Index++;
					}
					colorWeight = col.getWeight(t1[t1Index], t2[t2Index]);
					if(colorWeight > 0){
						pair[0] = t1[t1Index];
						pair[1] = t2[t2Index];
					}
				}while(colorWeight == 0 && this.hasNext());
				return pair;
			} catch (AlignmentException ex) {
				throw new UnsupportedOperationException(ex);
			}
		}

		public void reset() {
			t1Index = -1;
			t2Index = -1;
		}
		
		public void remove() {
			throw new UnsupportedOperationException("Not supported yet.");
		}
		
	}

	

}
