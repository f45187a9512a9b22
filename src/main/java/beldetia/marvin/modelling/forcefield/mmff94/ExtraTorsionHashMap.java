/*
 * Builds fallback torsion parameters for a four-atom chain from the atom-type properties of its
 * two central atoms and per-element empirical values. Nothing is read from XML. `getParams` fills
 * a `TorsionParameters` tagged "extra torsion" with all three barriers set to zero. It then tests
 * a fixed order of cases and returns at the first match, so a case placed earlier shadows every
 * later one.
 */
package beldetia.marvin.modelling.forcefield.mmff94;

import beldetia.marvin.modelling.forcefield.FFComponentProvider;
import beldetia.marvin.modelling.forcefield.FFProvider;
import beldetia.marvin.modelling.forcefield.FFProviderHM;
import beldetia.marvin.modelling.forcefield.TorsionParameters;
import beldetia.marvin.modelling.forcefield.XMLParser;
import beldetia.struc.MolAtom;
import beldetia.util.BondTable;

/**
 * Hash map for torsion parameters
 */
public class ExtraTorsionHashMap extends FFProviderHM {
	/**
	 * Per-type flags (lin, arom, pilp, val, mltb, crd) come from here and are only ever read for
	 * the two central atoms.
	 */
	private AtomTypeProperties atomTypeProp;

	public ExtraTorsionHashMap(FFProvider.FFProviderTools ffproviderTools) {
		super(ffproviderTools);
		atomTypeProp = ffproviderTools.getAtomTypeProp();
	}

	/**
	 * Left empty, so these parameters are always computed on demand in `getParams` and never
	 * loaded.
	 */
	@Override
	public void xmlImport(XMLParser xmlParser) {
	}

	/**
	 * `indices` needs at least four atom indices, with `indices[1]` and `indices[2]` forming the
	 * central bond. All four types are stored in the result, but only the central types and atomic
	 * numbers `j` and `k` affect the barriers.
	 */
	@Override
	public FFComponentProvider getParams(int[] indices) {
		int type1 = ffpt.getAtomType(indices[0]);
		int type2 = ffpt.getAtomType(indices[1]);
		int type3 = ffpt.getAtomType(indices[2]);
		int type4 = ffpt.getAtomType(indices[3]);

		int j = ffpt.getInputMolecule().getAtom(indices[1]).getAtno();
		int k = ffpt.getInputMolecule().getAtom(indices[2]).getAtno();
		double torFc2 = 0.3;
		double torFc3 = 6.0;

		// Element 0 of the empirical pair acts as beta for the V2 terms, and element 1 acts as
		// gamma for the V3 terms.
		double beta1 = AtomTypeProperties.getEmpTorsPar(j)[0];
		double beta2 = AtomTypeProperties.getEmpTorsPar(k)[0];
		double gama1 = AtomTypeProperties.getEmpTorsPar(j)[1];
		double gama2 = AtomTypeProperties.getEmpTorsPar(k)[1];
		TorsionParameters param = new TorsionParameters(ffpt);
		param.setI(type1);
		param.setJ(type2);
		param.setK(type3);
		param.setL(type4);
		param.setSource("extra torsion");
		// Zeroing all three first means that every early return yields a torsion with no barrier.
		param.setV1(0.0);
		param.setV2(0.0);
		param.setV3(0.0);

		// sp case
		if ((atomTypeProp.getLin(type2) == 1)
				|| (atomTypeProp.getLin(type3) == 1)) {
			// A linear central atom on either side gives an all-zero torsion.
			return param;
		}

		// both central atoms aromatic
		if ((atomTypeProp.getArom(type2) == 1)
				&& (atomTypeProp.getArom(type3) == 1)) {
			if ((atomTypeProp.getPilp(type2) == 0)
					&& (atomTypeProp.getPilp(type3) == 0)) {
				torFc2 = 0.5;
			}
			if (((atomTypeProp.getVal(type2) == 3) && (atomTypeProp.getVal(type3) == 4)) || 
					((atomTypeProp.getVal(type2) == 4) && (atomTypeProp.getVal(type3) == 3))) {
				torFc3 = 3.0;
			}
			// With the defaults this is 6.0*0.3 = 1.8*sqrt(beta1*beta2). With torFc2 = 0.5 and
			// torFc3 = 3.0 it becomes 1.5*sqrt(beta1*beta2).
			param.setV2(torFc3 * torFc2 * Math.sqrt(beta1 * beta2));
			return param;
		}

		// double bond
		if ((atomTypeProp.getMltb(type2) == 2)
				|| (atomTypeProp.getMltb(type3) == 2)) {
			double tmp = 0.4;
			if ((atomTypeProp.getMltb(type2) == 2)
					&& (atomTypeProp.getMltb(type3) == 2))
				tmp = 1.0;
			// When both central mltb values are 2 this gives 6.0*sqrt(beta1*beta2); when only one
			// is 2 it gives 2.4*sqrt(beta1*beta2).
			param.setV2(torFc3 * tmp * Math.sqrt(beta1 * beta2));
			return param;
		}
		// The six checks are mirrored pairs: a four-coordinate central atom beside a three- or
		// two-coordinate atom with the listed val or mltb gets no torsion.
		if (((atomTypeProp.getCrd(type2) == 4)
				&& (atomTypeProp.getCrd(type3) == 3) && ((atomTypeProp
				.getVal(type3) == 4) || (atomTypeProp.getVal(type3) == 34)))) {
			return param;
		}
		if (((atomTypeProp.getCrd(type2) == 4)
				&& (atomTypeProp.getCrd(type3) == 3) && (atomTypeProp
				.getMltb(type3) != 0))) {
			return param;
		}
		if (((atomTypeProp.getCrd(type2) == 4)
				&& (atomTypeProp.getCrd(type3) == 2) && ((atomTypeProp
				.getVal(type3) == 3) || (atomTypeProp.getMltb(type3) != 0)))) {
			return param;
		}
		if (((atomTypeProp.getCrd(type3) == 4)
				&& (atomTypeProp.getCrd(type2) == 3) && ((atomTypeProp
				.getVal(type2) == 4) || (atomTypeProp.getVal(type2) == 34)))) {
			return param;
		}
		if (((atomTypeProp.getCrd(type3) == 4)
				&& (atomTypeProp.getCrd(type2) == 3) && (atomTypeProp
				.getMltb(type2) != 0))) {
			return param;
		}
		if (((atomTypeProp.getCrd(type3) == 4)
				&& (atomTypeProp.getCrd(type2) == 2) && ((atomTypeProp
				.getVal(type2) == 3) || (atomTypeProp.getMltb(type2) != 0)))) {
			return param;
		}

		if ((atomTypeProp.getCrd(type2) != 4)
				&& (atomTypeProp.getCrd(type3) != 4)) {
			// The central bond is looked up through the bond table, and getType() == 1 marks a
			// single bond.
			BondTable btab = ffpt.getInputMolecule().getBondTable();
			double f3 = torFc3;
			// a conjugated single bond
			if (ffpt.getInputMolecule()
					.getBond(btab.getBondIndex(indices[1], indices[2]))
					.getType() == 1
					&& (((atomTypeProp.getMltb(type2) != 0)
						&& (atomTypeProp.getMltb(type3) != 0))
						|| ((atomTypeProp.getMltb(type2) != 0) && (atomTypeProp
								.getPilp(type3) != 0))
						|| ((atomTypeProp.getPilp(type2) != 0) && (atomTypeProp
								.getMltb(type3) != 0)))) {
				// both central atoms have lone pairs: no torsion term
				if ((atomTypeProp.getPilp(type2) == 1)
						&& (atomTypeProp.getPilp(type3) == 1)) {
					return param;
				} else {
					if ((atomTypeProp.getPilp(type2) != 0)
							&& (atomTypeProp.getMltb(type3) != 0)) {
						double orstav = 0.6;
						double tmp1;
						if (atomTypeProp.getMltb(type2) == 1) {
							tmp1 = 0.5;
						} else if (MolAtom.getRow(j) == 2
								&& MolAtom.getRow(k) == 2) {
							tmp1 = 0.3;
						} else {
							tmp1 = 0.15;
						}

						// This is tmp1*0.6*sqrt(beta1*beta2), so tmp1 = 0.5 gives
						// 0.3*sqrt(beta1*beta2).
						param.setV2(tmp1 * orstav * Math.sqrt(beta1 * beta2));

						return param;
					} else if ((atomTypeProp.getPilp(type3) != 0)
							&& (atomTypeProp.getMltb(type2) != 0)) {
						double tmp1;
						if (atomTypeProp.getMltb(type3) == 1) {
							tmp1 = 0.5;
						} else if (MolAtom.getRow(j) == 2
								&& MolAtom.getRow(k) == 2) {
							tmp1 = 0.3;
						} else {
							tmp1 = 0.15;
						}

						param.setV2(f3 * tmp1 * Math.sqrt(beta1 * beta2));
						return param;
					} else if (((atomTypeProp.getMltb(type2) == 1) || (atomTypeProp
							.getMltb(type3) == 1))
							&& !((j == 6) && (k == 6))) {
						double tmp1 = 0.4;
						param.setV2(f3 * tmp1 * Math.sqrt(beta1 * beta2));
						return param;
					}
				}
				// This is reached, for example, by a carbon–carbon bond with mltb 1 on one side,
				// giving 0.9*sqrt(beta1*beta2).
				param.setV2(f3 * 0.15 * Math.sqrt(beta1 * beta2));
				return param;

			} else if (((j == 8) || (j == 16)) && ((k == 8) || (k == 16))) {

				double tmp1 = 2;
				double tmp2 = 2;
				if (j == 16)
					tmp1 = 8;
				if (k == 16)
					tmp2 = 8;
				// Oxygen counts 2 and sulfur counts 8. So O–O gives -2, O–S gives -sqrt(16) = -4,
				// and S–S gives -8.
				param.setV2(-Math.sqrt(tmp1 * tmp2));

			} else {
				// The gamma mean is divided by (crd2-1)(crd3-1), so two three-coordinate atoms
				// divide it by 4.
				param.setV3(Math.sqrt(gama1 * gama2)
						/ ((atomTypeProp.getCrd(type2) - 1.0) * (atomTypeProp
								.getCrd(type3) - 1.0)));
			}
		} else {
			// At least one central atom is four-coordinate here, so two such atoms divide by 9.
			param.setV3(Math.sqrt(gama1 * gama2)
					/ ((atomTypeProp.getCrd(type2) - 1.0) * (atomTypeProp
							.getCrd(type3) - 1.0)));
		}
		// Only the oxygen/sulfur branch and the V3 branches arrive here.
		return param;
	}
}
