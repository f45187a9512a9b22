package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

/**
 * Amino acid residues written as pseudo atoms (atomic number 135) whose alias is the three-letter
 * code of the amino acid, like Gly or Ala.
 */
final class AminoAcid {

    static final int PSEUDO_ATOM = 135;

    private static final String[][] NAMES = {
        {"Ala", "alanine", "alanyl"},
        {"Arg", "arginine", "arginyl"},
        {"Asn", "asparagine", "asparaginyl"},
        {"Asp", "aspartic acid", "aspartyl"},
        {"Cys", "cysteine", "cysteinyl"},
        {"Gln", "glutamine", "glutaminyl"},
        {"Glu", "glutamic acid", "glutamyl"},
        {"Gly", "glycine", "glycyl"},
        {"His", "histidine", "histidyl"},
        {"Ile", "isoleucine", "isoleucyl"},
        {"Leu", "leucine", "leucyl"},
        {"Lys", "lysine", "lysyl"},
        {"Met", "methionine", "methionyl"},
        {"Phe", "phenylalanine", "phenylalanyl"},
        {"Pro", "proline", "prolyl"},
        {"Ser", "serine", "seryl"},
        {"Thr", "threonine", "threonyl"},
        {"Trp", "tryptophan", "tryptophyl"},
        {"Tyr", "tyrosine", "tyrosyl"},
        {"Val", "valine", "valyl"},
        {"Sec", "selenocysteine", "selenocysteinyl"},
        {"Pyl", "pyrrolysine", "pyrrolysyl"},
    };

    private AminoAcid() {
    }

    private static String[] entry(MolAtom a) {
        if (a == null || a.getAtno() != PSEUDO_ATOM || a.getAliasstr() == null) {
            return null;
        }
        String alias = a.getAliasstr().trim();
        for (String[] e : NAMES) {
            if (e[0].equalsIgnoreCase(alias)) {
                return e;
            }
        }
        return null;
    }

    static boolean isAminoAcid(MolAtom a) {
        return entry(a) != null;
    }

    /**
     * The name of the amino acid, or null if the atom is not an amino acid residue.
     */
    static String getAminoAcidName(MolAtom a) {
        String[] e = entry(a);
        return e == null ? null : e[1];
    }

    /**
     * The acyl (substituent) name of the residue, like glycyl.
     */
    static String acylName(MolAtom a) {
        String[] e = entry(a);
        return e == null ? null : e[2];
    }
}
