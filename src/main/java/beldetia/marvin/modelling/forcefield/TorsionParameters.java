/*
 * Holds one torsion parameter record: the type tt, four atom-type indices i to l, the constants V1
 * to V3 and a source string, all filled through setters during XML import.
 * getComponent(InternalCoordinate) turns the record into a TorsionComponent. It copies the
 * constants and pairs the torsion coordinate with two bond angles built from the torsion's atoms
 * a0-a1-a2 and a1-a2-a3. getOptimalValues gives null for torsions.
 */
package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.Internals;

public class TorsionParameters extends MultipleFFComponentProvider  implements FFComponentProvider {
	/**
	 * The field is protected because TorsionHashMap reads it directly to build the lookup key.
	 */
	protected int tt;
	private int i;
	private int j;
	private int k;
	private int l;
	
	private double V1;
	private double V2;
	private double V3;
	
	private String source;
	
	public int getTt() {
		return tt;
	}
	
	public void setTt(int tt) {
		this.tt = tt;
	}
	
	
	public int getI() {
		return i;
	}
	
	public void setI(int i) {
		this.i = i;
	}
	
	
	public int getJ() {
		return j;
	}
	
	public void setJ(int j) {
		this.j = j;
	}
	
	
	public int getK() {
		return k;
	}
	
	public void setK(int k) {
		this.k = k;
	}
	
	
	public int getL() {
		return l;
	}
	
	public void setL(int l) {
		this.l = l;
	}
	
	
	public double getV1() {
		return V1;
	}
	
	public void setV1(double v1) {
		V1 = v1;
	}
	
	
	public double getV2() {
		return V2;
	}
	
	public void setV2(double v2) {
		V2 = v2;
	}
	

	
	public double getV3() {
		return V3;
	}
	
	public void setV3(double v3) {
		V3 = v3;
	}
	
	

	public String getSource() {
		return source;
	}
	
	public void setSource(String source) {
		this.source = source;
	}
	
	
	/**
	 * Supplies a new {@link TorsionComponent}.
	 * @param atoms (ignored)
	 * @param values (ignored)
	 * @deprecated Use getComponent(InternalCoordinate e).
	 */
	@Deprecated
	public MMFFComponent getComponent(int[] atoms, double[] values) {
		// Only the constants are copied here; the component keeps its default coordinate array.
		TorsionComponent component = new TorsionComponent(ffpt);
		
		component.setV1(getV1());
		component.setV2(getV2());
		component.setV3(getV3());
		return component;
	}
	
	public MMFFComponent getComponent(InternalCoordinate e) {
		TorsionComponent component = new TorsionComponent(ffpt);
		
		component.setV1(V1);
		component.setV2(V2);
		component.setV3(V3);
		
		// Both bond angles read the same Cartesian array as the torsion, and e must supply four
		// atom indices.
		double[] coord = e.getCartesianCoordinates();
		int[] atoms = e.getAtomIndeces();
		InternalCoordinate[] phi =  new InternalCoordinate[3];
		phi[0] = e;
		phi[1] = new Internals.InternalBondAngle(
						coord, 
						new int[] {atoms[0], atoms[1], atoms[2]});
		phi[2] = new Internals.InternalBondAngle(
						coord, 
						new int[] {atoms[1], atoms[2], atoms[3]});
		
		component.setInternalCoordinates(phi);
		
		return component;
	}
	
	public double[] getOptimalValues() {
		return null;
	}
	
	public TorsionParameters(FFProvider.FFProviderTools ffpt) {
		this.ffpt = ffpt;
	}
	
	private FFProvider.FFProviderTools ffpt;
	
}
