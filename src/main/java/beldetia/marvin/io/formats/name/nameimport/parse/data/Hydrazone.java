package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class Hydrazone extends SimpleStructure {

    public Hydrazone(String name, String rawName, LocantList locants) {
        super(name, rawName, locants);
    }

	/**
	 * Handling the situation where the last substituent is an a,w di-oxo alkyl and the hydrazone is in between the two 'ends'.
	 */
	@Override
	protected void addLigands() {
		Structure ring = null;
		int ringIndex = -1;
		for (int i = 0; i < substituentCount(); i++) {
			ring = getSubstituent(i);
			if (ring.isSpaceSeparated())  {
				Molecule ligand = ring.getMolecule();
				// Only a space-separated substituent without locants is attached here, by a double
				// bond from atom 0 to the carbon found.
				if (!ring.hasLocant()) {
					ringIndex = getCarbonWithOxy(ligand);
					if (ringIndex >= 0) {
						molecule.fuse(ligand);
						molecule.add(new MolBond(molecule.getAtom(0), ligand.getAtom(ringIndex), 2));
						// Removed so the base class does not attach it again; it is added back
						// afterwards.
						removeSubstituent(i);
						break;
					}
				}
			}
		}

		super.addLigands();
		//the ring has to be the last substituent (forced by the algorithms)
		if (ringIndex > -1)
			addSubstituent(ring);
	}

	/**
	 * Find a a,w dioxo carbon at the end of the alkyl.
	 * @param m alkyl chain (molecule)
	 * @return index of the carbon.
	 */
	private int getCarbonWithOxy(Molecule m) {
		for (int i = 0; i < m.getAtomCount(); i++) {
			MolAtom a = m.getAtom(i);
			if (a.getAtno() == 8 && a.getBondCount() == 1 &&
					a.getBond(0).getType() == 2) {
				MolAtom a2 = a.getBond(0).getOtherAtom(a);
				if (a2.getAtno() == 6) {
					// The oxygen is marked so it can be dropped later when the carbon takes the
					// hydrazone double bond.
					a.setAliasstr("toremove");
					return m.indexOf(a2);
				}
			}
		}
		return -1;
	}
}
