/*
 * Computes one torsion energy term from the constants V1 to V3 and three internal coordinates: the
 * torsion angle at index 0 and the two bond angles at indices 1 and 2. getEnergy runs calc, which
 * evaluates the torsion function and damps it by a scale factor for each bond angle that passes
 * the near-linear limit. getDerivative only returns the array filled by the last calc, so it must
 * be called after getEnergy.
 */
package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

public class TorsionComponent extends MMFFComponent {
	
	private double V1;
	private double V2;
	private double V3;
	
	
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
	
	private InternalCoordinate[] phi = new InternalCoordinate[3];
		
	public InternalCoordinate[] getInternalCoordinates() {
		return phi;
	}
	
	public void setInternalCoordinates(InternalCoordinate[] phi) {
		this.phi = phi;
	}
	
	
	private double E;
	private double[] dE = new double[3];
	
	private double angle1;
	private double angle2;
	private double scale1;
	private double scale2;
	/**
	 * This is 170 degrees in radians; scale receives each angle's excess over it and the span left
	 * up to pi, which is 10 degrees.
	 */
	private double linAngLimit = 170 * Math.PI / 180;
	
	private void calc() {
		angle1 = phi[1].getValue();
		angle2 = phi[2].getValue();

		scale1 = tools.getFunction().scale(
				angle1 - linAngLimit, Math.PI - linAngLimit);
		scale2 = tools.getFunction().scale(
				angle2 - linAngLimit, Math.PI - linAngLimit);
		
		E = tools.getFunction().torsion(
				V1, V2, V3, phi[0].getValue()); 
		dE[0] = tools.getFunction().torsionDer(
				V1, V2, V3, phi[0].getValue()) * scale1 * scale2;
		dE[1] = 0;
		dE[2] = 0;
		
		// When both scale factors are 1, the energy and dE[0] stay unscaled and the angle
		// derivatives stay 0.
		if (scale1 < 1 || scale2 < 1) {
			if (scale1 < 1) {
				dE[1] = E * 
					tools.getFunction().scaleGrad(
							angle1 - linAngLimit, Math.PI - linAngLimit) *
							scale2;
			}
			if (scale2 < 1) {
				dE[2] = E * 
					tools.getFunction().scaleGrad(
							angle2 - linAngLimit, Math.PI - linAngLimit) *
							scale1;
			}
			
			// The energy is scaled last because dE[1] and dE[2] above use the unscaled torsion
			// energy with the other angle's scale (product rule).
			E *= scale1 * scale2;
		}
	} 
	
	public double getEnergy() {
		calc();
		return E;
	}
	
	public double[] getDerivative() {
		return dE;
	}
	
	
	public int getType() {
		return 4;
	}
	
	public TorsionComponent(FFProvider.FFProviderTools tools) {
		super(tools);
	}
	
}
