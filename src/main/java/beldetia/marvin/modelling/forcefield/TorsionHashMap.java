package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.forcefield.mmff94.ExtraAngleParameters;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A {@link beldetia.marvin.modelling.forcefield.FFComponentProvider} for torsions, 
 * which is based on an internal hashtable.
 *
 */
public class TorsionHashMap extends FFProviderHM {

	public TorsionHashMap(FFProvider.FFProviderTools tools) {
		super(tools);
	}

	/**
	 * Retrieves the torsion angle parameters of a set of atoms from the parameter hashtable.
	 * The atoms are ordered: i-j-k-l.
	 * @param tt The torsion type
	 * @param i Atom index
	 * @param j Atom index
	 * @param k Atom index
	 * @param l Atom index
	 * @return {@link beldetia.marvin.modelling.forcefield.FFComponentProvider} with all parameters. 
	 * @deprecated Use getParams(int tt, int[] atoms).
	 */
	@Deprecated
	public FFComponentProvider getParams(int tt, int i, int j, int k, int l) {
		// Checks the key with the type prefix but returns the key without it, so the result can
		// differ from the entry that was tested.
		if (getParams(tt + " " + i + " " + j + " " + k + " " + l) != null)
			return getParams(i + " " + j + " " + k + " " + l);
		if (getParams(tt + " " + l + " " + k + " " + j + " " + i) != null)
			return getParams(l + " " + k + " " + j + " " + i);
		return null;
	}
	
	/**
	 * Returns the torsion parameters of a specified atom set from the parameter table.
	 * Returns null if either bond angle of the torsion is (nearly) linear.
	 * @param tt The torsion type
	 * @param atoms The atoms (ordered).
	 * @return {@link beldetia.marvin.modelling.forcefield.FFComponentProvider} with the torsion parameters.
	 */
	public FFComponentProvider getParams(int tt, int[] atoms) {

		// Checks both bond angles i-j-k and j-k-l; an optimal angle within 0.01 rad of pi makes
		// the torsion undefined, so no parameters are returned.
		for (int i = 0; i < 2; i++) {
			int[] angle = new int[]{atoms[i], atoms[i+1], atoms[i+2]};
			int angleType = 
				ffpt.getAngleType(angle);
			FFComponentProvider fAngleCP = 
				ffpt.getAngleHashMap().getParams(angleType, angle);
			// getTheta is called only for its effect on the extra parameters before their optimal
			// value is read.
			if (fAngleCP instanceof ExtraAngleParameters) {
				((ExtraAngleParameters)fAngleCP).getTheta(angle);
			}
			if (fAngleCP.getOptimalValues()[0] > Math.PI - 0.01) {
				return null;
			}
			
		}
		
		int[] types = new int[atoms.length];
		for (int i = 0; i < atoms.length; i++)
			types[i] = ffpt.getAtomType(atoms[i]);
		
		// Keys are the torsion type followed by the four atom types, matching the keys built in
		// xmlImport.
		String newAtoms = tt + " " + getKeyForTypes(types);

		if (getParams(newAtoms) != null) {
			return getParams(newAtoms);
		}

		// Lookup order: exact types, then wildcard 0 at the first end, then at the last end, then
		// at both ends; the first match wins.
		int firstAtom = types[0];

		// fall back to wildcard (type 0) entries at the ends of the torsion
		types[0] = 0;
		newAtoms = tt + " " + getKeyForTypes(types);
		if (getParams(newAtoms) != null) {
			return getParams(newAtoms);
		}

		// The first type is restored so only the last end is a wildcard here.
		types[0] = firstAtom;
		types[3] = 0;
		newAtoms = tt + " " + getKeyForTypes(types);
		if (getParams(newAtoms) != null) {
			return getParams(newAtoms);
		}
		
		types[0] = 0;
		newAtoms = tt + " " + getKeyForTypes(types);
		if (getParams(newAtoms) != null) {
			return getParams(newAtoms);
		}
		
		// When no table entry matches, the extra provider supplies parameters from the atoms
		// themselves.
		return extraComponentProviderHM.getParams(atoms);
	}
	
	
	/**
	 * Every torsion def element must carry integer TT, i, j, k, l and numeric V1 to V3, or parsing
	 * throws; a duplicate key is passed to addParams again.
	 */
	public void xmlImport(XMLParser parser) {
		
		NodeList elList = parser.readParameters("torsion");
		int l = elList.getLength();
		for (int i = 0; i < l; i++) {
			TorsionParameters param = new TorsionParameters(ffpt);
			param.setTt(Integer.parseInt(
	    			((Element)elList.item(i)).getAttribute("TT")));
			param.setI(Integer.parseInt(
	    			((Element)elList.item(i)).getAttribute("i")));
			param.setJ(Integer.parseInt(
	    			((Element)elList.item(i)).getAttribute("j")));
			param.setK(Integer.parseInt(
	    			((Element)elList.item(i)).getAttribute("k")));
			param.setL(Integer.parseInt(
	    			((Element)elList.item(i)).getAttribute("l")));
			param.setV1(Double.parseDouble(
	    			((Element)elList.item(i)).getAttribute("V1")));
			param.setV2(Double.parseDouble(
	    			((Element)elList.item(i)).getAttribute("V2")));
			param.setV3(Double.parseDouble(
	    			((Element)elList.item(i)).getAttribute("V3")));
			
			param.setSource(
					((Element)elList.item(i)).getAttribute("source"));

			addParams(
					param.tt + " " + param.getI() + " " + param.getJ() + " " +
					param.getK() + " " + param.getL(),
					param);
		}

	}
	
}
