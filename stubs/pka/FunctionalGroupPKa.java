/*
 * Stand-in for a pKa predictor: no Maven registry serves a pKa prediction. This is a small
 * estimate from a table of textbook pKa values of functional groups, not a prediction method:
 * each ionizable atom gets the value of the first group of the table it is found in (given as
 * SMARTS patterns, matched with the CDK), with no correction for its surroundings.
 */
package pka;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.smarts.SmartsPattern;

public class FunctionalGroupPKa {

    /**
     * Acidic groups: SMARTS, index of the atom that gives the proton, pKa, name. The more
     * special groups come first.
     */
    private static final Object[][] ACIDIC = {
        {"[SX4](=O)(=O)[OX2H1]", 3, -1.9, "sulfonic acid"},
        {"[PX4](=O)[OX2H1]", 2, 2.1, "phosphoric, phosphonic acid"},
        {"c[CX3](=O)[OX2H1]", 3, 4.2, "aromatic carboxylic acid"},
        {"[CX3](=O)[OX2H1]", 2, 4.8, "aliphatic carboxylic acid"},
        {"[nH]1nnnc1", 0, 4.9, "tetrazole"},
        {"c[SX2H1]", 1, 6.6, "thiophenol"},
        {"[CX3](=O)[NX3H1][CX3](=O)", 2, 9.6, "imide"},
        {"c[OX2H1]", 1, 10.0, "phenol"},
        {"[SX4](=O)(=O)[NX3;H1,H2]", 3, 10.1, "sulfonamide"},
        {"[CX4][SX2H1]", 1, 10.5, "thiol"},
        {"[nH]1ccnc1", 0, 14.5, "imidazole NH"},
        {"[CX3](=O)[NX3;H1,H2]", 2, 15.1, "amide"},
        {"[CX4][OX2H1]", 1, 16.0, "alcohol"},
        {"[nH]", 0, 17.5, "pyrrole NH"},
    };

    /** Neither an amide, nor bound to a heteroatom, an aromatic atom or a double bond. */
    private static final String ALKYL_N = "!$(N-[!#6;!#1]);!$(N-C=[#6,#7,#8,#16]);!$(N-a);!$(N-C#N)";

    /**
     * Basic groups: SMARTS, index of the atom that takes the proton, pKa of its conjugate
     * acid, name. The more special groups come first.
     */
    private static final Object[][] BASIC = {
        {"[NX3;!$(NC=O)]C(=[NX2;!$(N-C=O)])[NX3;!$(NC=O)]", 2, 13.6, "guanidine"},
        {"[#6][CX3](=[NX2;!$(N-[#8]);!$(N-C=O)])[NX3;!$(NC=O)]", 2, 12.4, "amidine"},
        {"[NX3;H1;" + ALKYL_N + "]([CX4])[CX4]", 0, 11.0, "secondary amine"},
        {"[NX3;H2;" + ALKYL_N + "][CX4]", 0, 10.6, "primary amine"},
        {"[NX3;H0;" + ALKYL_N + "]([CX4])([CX4])[CX4]", 0, 9.8, "tertiary amine"},
        {"[nX2]1c[nH]c2ccccc21", 0, 5.5, "benzimidazole"},
        {"[nX2]1c[nH]cc1", 0, 7.0, "imidazole"},
        {"[nX2;r6]1c[nX2]ccc1", 0, 1.3, "pyrimidine"},
        {"[nX2;r6]", 0, 5.2, "pyridine"},
        {"[NX3;!$(N-C=[#7,#8,#16]);!$(N-[!#6;!#1])]c", 0, 4.6, "aniline"},
    };

    private FunctionalGroupPKa() {
    }

    /**
     * Returns the acidic pKa of each atom of the molecule, NaN for the atoms of no acidic group.
     * @param ac the molecule with its hydrogens implicit and its atom types perceived
     */
    public static double[] acidic(IAtomContainer ac) {
        return estimate(ac, ACIDIC);
    }

    /**
     * Returns the basic pKa (of the conjugate acid) of each atom of the molecule, NaN for the
     * atoms of no basic group.
     * @param ac the molecule with its hydrogens implicit and its atom types perceived
     */
    public static double[] basic(IAtomContainer ac) {
        return estimate(ac, BASIC);
    }

    /**
     * Returns the name of the acidic group of each atom of the molecule, null for the atoms
     * of no acidic group.
     */
    public static String[] acidicGroups(IAtomContainer ac) {
        return groups(ac, ACIDIC);
    }

    /**
     * Returns the name of the basic group of each atom of the molecule, null for the atoms
     * of no basic group.
     */
    public static String[] basicGroups(IAtomContainer ac) {
        return groups(ac, BASIC);
    }

    private static double[] estimate(IAtomContainer ac, Object[][] table) {
        int[] group = find(ac, table);
        double[] pka = new double[group.length];
        for (int i = 0; i < group.length; i++) {
            pka[i] = group[i] < 0 ? Double.NaN : ((Double) table[group[i]][2]).doubleValue();
        }
        return pka;
    }

    private static String[] groups(IAtomContainer ac, Object[][] table) {
        int[] group = find(ac, table);
        String[] names = new String[group.length];
        for (int i = 0; i < group.length; i++) {
            names[i] = group[i] < 0 ? null : (String) table[group[i]][3];
        }
        return names;
    }

    /** Returns the table row of the first group each atom is found in, -1 for none. */
    private static int[] find(IAtomContainer ac, Object[][] table) {
        int[] group = new int[ac.getAtomCount()];
        java.util.Arrays.fill(group, -1);
        for (int g = 0; g < table.length; g++) {
            int k = ((Integer) table[g][1]).intValue();
            for (int[] match : SmartsPattern.create((String) table[g][0]).matchAll(ac)) {
                if (group[match[k]] < 0) {
                    group[match[k]] = g;
                }
            }
        }
        return group;
    }
}
