/*
 * Joins the names of a molecule's separate fragments into one name. A single fragment returns its
 * rewritten name directly. Otherwise each fragment becomes a Name with a charge and a salt flag,
 * the list is sorted, and runs of equal names are merged under a multiplier. Parts are joined by a
 * space when any part is a salt and by "; " otherwise.
 */
package beldetia.marvin.io.formats.name.nameexport;

import java.util.Arrays;
import java.util.Comparator;

public class Compound {
    Part[] fragments;

    Compound(Part[] fragments) {
        this.fragments = fragments;
    }

    String getName() {
        if (fragments.length == 1) {
            return fragments[0].getRewrittenName();
        }
        Name[] parts = new Name[fragments.length];
        for (int i = fragments.length; --i >= 0;) {
            Name part = getFragmentName(fragments[i]);
            if (part == null) {
                throw new IUPACNamer.Failure(
                    "Unsupported multipart molecule because of " +
                        fragments[i].getName());
            }
            parts[i] = part;
        }
        // Sorting puts equal names next to each other so the run count below can see them.
        Arrays.sort(parts, partComparator);
        String separator = isSalt(parts) ? " " : "; ";
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                b.append(separator);
            }

            String part = parts[i].name;
            // Counts equal names that follow; for three equal names n is 3, and i then moves past
            // the two extra copies.
            int n = 1;
            for (; i + n < parts.length && part.equals(parts[i + n].name);
                 n++) {
            }
            if (n > 1) {
                // A salt name with no hyphen takes Chem.greek(n) as a plain prefix, and any other
                // name is wrapped as complexMultiplier(n)(name).
                if (parts[i].salt && part.indexOf('-') == -1) {
                    part = Chem.greek(n) + part;
                } else {
                    part = Chem.complexMultiplier(n) + '(' + part + ')';
                }
            }
            b.append(part);
            i += n - 1;
        }
        return b.toString();

    }

    /**
     * Charged fragments always count as salts; uncharged ones count as salts when the fragment
     * says so or when the name ends in "ate".
     */
    Name getFragmentName(Part fragment) {
        String name = fragment.getRewrittenName();
        if (fragment.hasCharge()) {
            return new Name(name, fragment.getCharge());
        } else {
            return new Name(name,
                            fragment.isSalt() || name.endsWith("ate"));
        }
    }

    boolean isSalt(Name[] parts) {
        for (int i = parts.length; --i >= 0;) {
            if (parts[i].salt) {
                return true;
            }
        }
        return false;
    }

    class Name {

        String name;
        int charge;
        boolean salt;

        Name(String name, boolean salt) {
            this.name = name;
            this.salt = salt;
        }

        Name(String name, int charge) {
            this.name = name;
            this.charge = charge;
            this.salt = true;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    final static Comparator<Name> partComparator = new Comparator<Name>() {

        // Higher charge sorts first, e.g. +1 against -1 gives -2, so +1 leads. On a tie, non-salts
        // come before salts, the "hydrogen" instance goes after the other, and the rest sort
        // alphabetically.
        public int compare(Name p1, Name p2) {
            int charge = p2.charge - p1.charge;
            if (charge != 0) {
                return charge;
            } else if (p1.salt != p2.salt) {
                return p1.salt ? 1 : -1;
            } else if (p1.name == "hydrogen") {
                return 1;
            } else if (p2.name == "hydrogen") {
                return -1;
            } else {
                return p1.name.compareTo(p2.name);
            }
        }

    };
}
