/*
 * Computes the pairwise van der Waals energy and gradient over atom pairs that the coordinate
 * system does not flag as close. readParameters must run first. It fills arrays indexed by atom
 * type from the "van-der-waals" XML section and derives R and aN from them. calc sums over each
 * unordered pair i<j and accumulates the gradient through addDerivative, while getE and getdE
 * evaluate a single pair through calcIJ. Below 0.7 the function is initialized at that limit and
 * its scaled variants are used.
 */
package beldetia.marvin.modelling.forcefield;

import java.util.BitSet;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Van der Waals
 *
 */
public class VanDerWaals extends NonBondedComponent {

	@Override
	public void readParameters(XMLParser parser) {
		NodeList elList = parser.readParameters("van-der-waals");
		
		// There are 100 slots, so atom types must be below 100; types missing from the XML keep 0
		// in every array.
		alpha = new double[100];
		N = new double[100];
		A = new double[100];
		G = new double[100];
		R = new double[100];
		aN = new double[100];
		DA = new char[100];
		
		for (int i = 0; i < elList.getLength(); i++) {
			int atomtype = Integer.parseInt(
					((Element)elList.item(i)).getAttribute("atomtype"));
			
			alpha[atomtype] = Double.parseDouble(
					((Element)elList.item(i)).getAttribute("alpha"));
			N[atomtype] = Double.parseDouble(
					((Element)elList.item(i)).getAttribute("N"));
			A[atomtype] = Double.parseDouble(
					((Element)elList.item(i)).getAttribute("A"));
			G[atomtype] = Double.parseDouble(
					((Element)elList.item(i)).getAttribute("G"));
			DA[atomtype] = ((Element)elList.item(i)).getAttribute("DA").charAt(0);
			
			// For example, A = 1.2 and alpha = 16 give R = 1.2 * 2 = 2.4; alpha = 4 and N = 1 give
			// aN = sqrt(4) = 2.
			R[atomtype] = A[atomtype] * Math.pow(alpha[atomtype], 0.25);
			aN[atomtype] = Math.sqrt(alpha[atomtype] / 
					N[atomtype]);
		}
	}
	
	double[] alpha;
	double[] N;
	double[] A;
	double[] G;
	char[] DA;
	double[] R;
	double[] aN;

	private int iType;
	private int jType;

	private double vdwLimit = 0.7;
	private double e;
	private double der;
	
	
	
	public double getE(int i, int j) {
		calcIJ(i, j);
		return e;
	}
	
	public double getdE(int i, int j) {
		calcIJ(i, j);
		return der;
	}
	
	private void calcIJ(int i, int j) {
		coord = tools.getInternalCoordinateSystem().getCartesianCoordinates();
		
		// For a close pair nothing is computed, so getE and getdE return whatever e and der the
		// previous pair left.
		if (!tools.getInternalCoordinateSystem().getCloseAtoms()[i].get(j)) {

			iType = tools.getAtomType(i);
			jType = tools.getAtomType(j);
			
			// getDist reads the inherited coord, which was refreshed just above.
			r = getDist(i, j);

			// below the limit, the potential is scaled from its value at vdwLimit
			if (r < vdwLimit) {
				// The function is initialized at vdwLimit instead of r; the scaled evaluators then
				// take the actual r.
				tools.getFunction().initVanDerWaals(
						vdwLimit, 
						alpha[iType], 
						G[iType],
						DA[iType],
						alpha[jType],
						G[jType],
						DA[jType],
						R[iType],
						R[jType],
						aN[iType],
						aN[jType]);
				e = tools.getFunction().scaledVanDerWaals(r);
				der = tools.getFunction().scaledVanDerWaalsDer(r);
			} else {
				tools.getFunction().initVanDerWaals(
						r,
						alpha[iType], 
						G[iType],
						DA[iType],
						alpha[jType],
						G[jType],
						DA[jType],
						R[iType],
						R[jType],
						aN[iType],
						aN[jType]);
				e = tools.getFunction().vanDerWaals();
				der = tools.getFunction().vanDerWaalsDer();
			}
		}
	}
	
	@Override
	protected void calc() {
		double d = 0.0;
		
		int atomCount = tools.getInputMolecule().getAtomCount();
		coord = tools.getInternalCoordinateSystem().getCartesianCoordinates();
						
		energy = 0;
		d = 0;
		
		// The gradient is reallocated only when the atom count changed; otherwise the array is
		// reused and zeroed below.
		if (gradient == null ||
				gradient.length != 3 * atomCount) {
			gradient = new double[3 * atomCount];
		}
		for (int i = 0; i < gradient.length; i++) {
			gradient[i] = 0.0;
		}

		BitSet[] closeAtoms = tools.getInternalCoordinateSystem().getCloseAtoms();
		for (int i = 0; i < atomCount; i++) {
			for (int j = i + 1; j < atomCount; j++) {
				
				// This is the same close-atom test as in calcIJ, which keeps the total consistent
				// with the per-pair getters.
				if (!closeAtoms[i].get(j)) {
						
					iType = tools.getAtomType(i);
					jType = tools.getAtomType(j);

					r = getDist(i, j);
					if (r < vdwLimit) {
						tools.getFunction().initVanDerWaals(
								vdwLimit, 
								alpha[iType], 
								G[iType],
								DA[iType],
								alpha[jType],
								G[jType],
								DA[jType],
								R[iType],
								R[jType],
								aN[iType],
								aN[jType]);
						energy += tools.getFunction().scaledVanDerWaals(r);
						d = tools.getFunction().scaledVanDerWaalsDer(r);
					} else {
						tools.getFunction().initVanDerWaals(
								r,
								alpha[iType], 
								G[iType],
								DA[iType],
								alpha[jType],
								G[jType],
								DA[jType],
								R[iType],
								R[jType],
								aN[iType],
								aN[jType]);
						energy += tools.getFunction().vanDerWaals();	
						d = tools.getFunction().vanDerWaalsDer();
					}
					// The pair's derivative d is handed to addDerivative together with both atom
					// indices.
					addDerivative(d, i, j);
				}
				
			}
		}
		
	}
	
	public VanDerWaals(FFProvider.FFProviderTools tools) {
		super(tools);
	}
	
	/**
	 * This is the component type code, alongside 4 for TorsionComponent.
	 */
	public int getType() {
		return 6;
	}
}
