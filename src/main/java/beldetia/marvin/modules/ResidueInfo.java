package beldetia.marvin.modules;

import beldetia.marvin.io.formats.pdb.PDBResidues;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Names of the atoms of the standard and modified residues, by their residue atom ids
 * (the ids given to the atoms of the residue definitions of {@link PDBResidues}).
 */
public class ResidueInfo {

    private ResidueInfo() {
    }

    private static Molecule residue(int residueType) {
        if (residueType <= 0) return null;
        try {
            return PDBResidues.getResidue(residueType);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The PDB name of the atom of the residue with the given id, or null if unknown. */
    public static String getAtomName(int residueType, int residueAtomId) {
        Molecule r = residue(residueType);
        if (r == null || residueAtomId <= 0) return null;
        for (int i = 0; i < r.getAtomCount(); i++) {
            MolAtom a = r.getAtom(i);
            if (a.getResidueAtomId() == residueAtomId) return a.getExtraLabel();
        }
        return null;
    }

    /** The id of the named atom of the residue, or 0 if unknown. */
    public static int getAtomId(int residueType, String atomName) {
        Molecule r = residue(residueType);
        if (r == null || atomName == null) return 0;
        String n = atomName.trim();
        for (int i = 0; i < r.getAtomCount(); i++) {
            MolAtom a = r.getAtom(i);
            String l = a.getExtraLabel();
            if (l != null && l.trim().equals(n)) return a.getResidueAtomId();
        }
        return 0;
    }
}
