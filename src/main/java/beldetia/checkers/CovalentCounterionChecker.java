/*
 * Flags bonds from nitrogen, oxygen or sulfur atoms to alkali or alkaline earth metals. Each such
 * bond goes into the bond list, and both of its atoms go into the atom list. The error description
 * is sized by the number of distinct metals.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * Raises an error when nitrogen, oxygen or sulfur atoms are drawn with direct bonds
 * to alkali or alkaline earth metal counterions.
 */
public class CovalentCounterionChecker extends AbstractStructureChecker {

	public CovalentCounterionChecker() {
		super(StructureCheckerErrorType.COVALENT_COUNTER_ION);
	}

	@Override
	protected StructureCheckerResult check1(Molecule mol) {
		List<MolAtom> atoms = new ArrayList<MolAtom>();
		List<MolBond> bonds = new ArrayList<MolBond>();
		int ionCount = 0;
		for (int i = 0; i < mol.getAtomCount(); i++) {
			MolAtom nitro = mol.getAtom(i);
			// Atomic numbers 7, 8 and 16 are nitrogen, oxygen and sulfur; all other atoms are
			// skipped.
			if (nitro.getAtno() != 7 && nitro.getAtno() != 8 && nitro.getAtno() != 16) {
				continue;
			}
			for (int j = 0; j < nitro.getBondCount(); j++) {
				MolBond bj = nitro.getBond(j);
				MolAtom possLithium = bj.getOtherAtom(nitro);
				if (PeriodicSystem.isAlkaliMetal(possLithium.getAtno()) ||
						PeriodicSystem.isAlkalineEarthMetal(possLithium.getAtno())) {
					// The heteroatom is added once for each metal bond it has, so one with two
					// metal neighbours appears twice.
					atoms.add(nitro);
					// The metal is added and counted only the first time it is met. For example,
					// an oxygen and a nitrogen both bonded to the same sodium give two bonds but
					// an ionCount of 1.
					if (!atoms.contains(possLithium)) {
						atoms.add(possLithium);
						ionCount++;
					}
					bonds.add(bj);
				}
			}
		}
		// The result is null when no metal bond was found.
		return bonds.size() == 0 ? null : new DefaultStructureCheckerResult(this, atoms, bonds, getErrorType(),
				mol, getErrorDescription(ionCount), getName(), getLocalMenuName(), getHelpText(), getIcon());
	}
}
