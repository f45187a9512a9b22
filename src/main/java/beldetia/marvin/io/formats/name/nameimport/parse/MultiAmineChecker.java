/*
 * Raises the amine count of a structure's amine suffix to match the highest prime index used by
 * its aza-located substituents, and then repeats this for each child. A suffix of type 1 simply
 * has its multiplicity raised. Any other amine suffix has extra "(N)" groups written into its
 * value string by incAmine.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;

public class MultiAmineChecker implements Refactoring<Structure> {

    public boolean checkTree(Structure sub) {
        boolean changed = false;
        Suffix s = getAmineEnding(sub);
        if (s == null) {
            return false;
        }
        // Example: an aza locant list with a maximum parent index of 2 gives max 3. A suffix with
        // multiplicity 1 is then raised to 3, or its value gains the amines needed for n = 2.
        int max = getMaxPrimeCountOfAmineLocant(sub);
        if (max > s.getMultiplicity()) {
            if (s.getType() == 1) {
                s.setMultiplicity(max);
            } else {
                s.setValue(incAmine(s.getValue(), max - 1));
            }
            changed = true;
        }
        for (Structure n : sub.getSubstituentList()) {
            changed |= checkTree(n);
        }
        return changed;
    }

    private Suffix getAmineEnding(Structure sub) {
        for (Suffix s : sub.getSuffixList()) {
            if (s.getType() == 1 || s.getType() == 5) {
                return s;
            }
        }
        return null;
    }

    /**
     * Returns 0 when no substituent has an aza first locant, because max starts at -1.
     */
    private int getMaxPrimeCountOfAmineLocant(Structure structure) {
        int max = -1;
        for (Structure sub : structure.getSubstituentList()) {
            if (!sub.hasLocant()) {
                continue;
            }
            Locant l0 = sub.getLocantInParent().getLocant(0);
            if (l0 instanceof AzaLocant) {
                max = Math.max(max, sub.getLocantInParent().getMaxParentIndex());
            }
        }
        return 1 + max;
    }

    /**
     * The value is split at its first space into a group string and a numbering section. Example:
     * "NC 1;x" with n=1 has one N, so add=1 and the result is "N(N)C 1;99;x". Appended numbers
     * start at 99 and count up.
     */
    private String incAmine(String value, int n) {
        String[] s = value.split(" ");
        StringBuffer amine = new StringBuffer(s[0].substring(0, 1));
        StringBuffer numbering = new StringBuffer(s[1].substring(0, s[1].indexOf(';')));
        String rest = s[1].substring(s[1].indexOf(';'));
        int a = matchCount(s[0], 'N');
        // Amines already present beyond the first one reduce the number added.
        int add = n - (a - 1);
        int e = 99;
        for (int i = 0; i < add; i++) {
            amine.append("(N)");
            numbering.append(";"+(e++));
        }
        amine.append(s[0].substring(1));
        return amine+" "+numbering+rest;
    }

    private int matchCount(String s, char n) {
        int count = 0;
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            // An N followed by a lowercase letter is taken as part of a two-letter symbol and is
            // not counted.
            if (c[i] == n && (i == c.length - 1 || !Character.isLowerCase(c[i + 1]) )) { //exclude Sn
                count++;
            }
        }
        return count;
    }
}
