/*
 * Holds a type-tagged integer histogram over bins startMin up to, but not including, startMin plus
 * its length, and scores how much two such histograms overlap. tanimoto sums the per-bin minima
 * over the shared bin range and divides by the per-bin maxima there plus every count outside that
 * range.
 */
package beldetia.marvin.alignment;

import java.text.DecimalFormat;

class AtomicHistogram{
	public static final double EPS = 0.000001;

	int type;
	int[] histogram;
	double binsize;
	int startMin;
	
	public int getMinBin(){
		return startMin;
	}
	
	
	public int getMaxBin(){
		// This is an exclusive upper bound, so loops run while i < getMaxBin().
		return startMin+histogram.length;
	}
	
	public int getValue(int i){
		return histogram[i-startMin];
	}
	
	public AtomicHistogram(int type,int[] histogram,double binsize,int startMin) {
		super();
		this.type = type;
		this.histogram = histogram;
		this.binsize = binsize;
		this.startMin = startMin;
	}
	
	public double tanimoto(AtomicHistogram o){
		// Ranges that merely touch pass this test, and the overlap loop then runs zero times.
		if(getMaxBin() >= o.getMinBin() && o.getMaxBin() >= getMinBin()){
			int sumsub = 0;
			int sumplus = 0;

			int maxId = Math.min(getMaxBin(),o.getMaxBin());	
			int	minId = Math.max(getMinBin(),o.getMinBin());	
			
			// Example: this starts at bin 0 with [1,2,3] and o starts at bin 1 with [2,1,4]. The
			// shared bins 1 and 2 give sumsub 2+1=3 and sumplus 2+3=5.
			for (int i = minId; i < maxId; i++) {
				sumsub += Math.min(getValue(i), o.getValue(i));
				sumplus += Math.max(getValue(i), o.getValue(i));
			}
			
			// Continuing the example, this's bin 0 (count 1) and o's bin 3 (count 4) lie outside
			// the overlap, so the score is 3/(5+5)=0.3.
			int sumIndependent = 0;
			boolean multleftIsMin = false;
			boolean thisleftIsMin = false;
			boolean multrightIsMin = false;
			boolean thisrightIsMin = false;

			//left
			for (int i = o.getMinBin(); i < minId; i++) {
				sumIndependent += o.getValue(i);
				multleftIsMin = true;
			}
			for (int i = getMinBin(); i < minId; i++) {
				sumIndependent += getValue(i);
				thisleftIsMin = true;
			}
			//right
			for (int i = maxId; i < o.getMaxBin(); i++) {
				sumIndependent += o.getValue(i);
				multrightIsMin = true;
			}
			for (int i = maxId; i < getMaxBin(); i++) {
				sumIndependent += getValue(i);
				thisrightIsMin = true;
			}
			
			if(multleftIsMin&&thisleftIsMin) throw new UnsupportedOperationException();
			if(multrightIsMin&&thisrightIsMin) throw new UnsupportedOperationException();
			
			// All-zero counts give a zero denominator and end in an exception.
			if(sumplus+sumIndependent ==0){
				System.err.println(this);
				System.err.println("");
				System.err.println(o);
				throw new UnsupportedOperationException();
				
			}
			return   ((double) sumsub)/(sumplus+sumIndependent);
		}else{
			// Disjoint bin ranges score zero.
			return 0;
		}
	}
	
	public int getType() {
		return type;
	}
	public double getBinsize() {
		return binsize;
	}
	public int[] getHistogram() {
		return histogram;
	}
	
	public boolean isComaparable(AtomicHistogram o,NodeColor nc) {
		// Bin sizes must match exactly because tanimoto compares bins by index only.
		return nc.isSameTypeOrBothShapeLabelled(type, o.getType()) && binsize == o.getBinsize();
	}
	

	public String toString(NodeColor nc) {
		DecimalFormat df = new DecimalFormat("0.00");
		String re = "";
		for (int id = 0; id < histogram.length; id++) {
			re+=(df.format((id+startMin)*binsize )+" "+histogram[id]+" "+type+" "+nc.typeLabel(type)+"\n");
		}
		return re;
	}
	
	@Override
	public String toString() {
		throw new UnsupportedOperationException("dont use this");
	}
	

}
