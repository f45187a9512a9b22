package beldetia.marvin.io.formats.name.nameexport;

import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A prefix of a part: the substituent part, the atom (index in the parent part) it is attached
 * to, and for special positions the locant text (a group locant like N, or " " for a detached
 * substituent written as a separate word).
 */
class Substituent {
    Part part;
    Modifiers owner;
    int root;
    boolean regular;
    String extraLocant;

    /**
     * Whether the root is an atom of the parent, so that the numbering gives the locant, or a
     * numbered locant of its own.
     */
    boolean hasRoot;

    /**
     * Marked when the substituent is named as part of another one and must be dropped.
     */
    boolean toRemove = false;

    private String name;

    Substituent(Part part, Modifiers owner, int root, boolean regular, String extraLocant) {
        this.part = part;
        this.owner = owner;
        this.root = root;
        this.regular = regular;
        this.extraLocant = extraLocant;
        // an atom of the parent, or a numbered locant of a group (1 and 3 of urea); the N of an
        // amide is written once for each prefix (N,N-dimethyl)
        String group = root < 0 ? Util.groupLocantString(root) : null;
        this.hasRoot = regular && (root >= 0 || (group != null && group.length() > 0 && Character.isDigit(group.charAt(0))));
    }

    /**
     * The prefix name, in brackets (the next level of nesting) when it is compound.
     */
    String getName() {
        if (name == null) {
            String n = part.getPrefixName();
            name = part.complex() ? Util.parenthesize(n) : n;
        }
        return name;
    }

    /**
     * Written as a separate word, after a space.
     */
    boolean isDetached() {
        return extraLocant == " ";
    }

    /**
     * Alphanumerical order of the prefixes (IUPAC P-14.5); the detached ones, separate words
     * (the alkyl of an ester), come first.
     */
    static void sort(ArrayList substituents) {
        Collections.sort(substituents, new Comparator() {
            public int compare(Object o1, Object o2) {
                Substituent s1 = (Substituent) o1;
                Substituent s2 = (Substituent) o2;
                if (s1.isDetached() != s2.isDetached()) {
                    return s1.isDetached() ? -1 : 1;
                }
                return Util.alphabeticalOrder(s1.getName(), s2.getName());
            }
        });
    }

    /**
     * The roots of the substituents, in the order of the list (one for each name; special
     * locants such as N stay negative).
     */
    static int[] getSortedRoots(ArrayList substituents) {
        IntVector roots = new IntVector();
        for (Object o : substituents) {
            roots.add(((Substituent) o).root);
        }
        return roots.toArray();
    }

    /**
     * The atoms that carry substituents directly (not detached, not on a group locant).
     */
    static IntVector getDirectRoots(ArrayList substituents) {
        IntVector roots = new IntVector();
        if (substituents == null) {
            return roots;
        }
        for (Object o : substituents) {
            Substituent s = (Substituent) o;
            if (s.root >= 0 && !s.isDetached() && roots.indexOf(s.root) == -1) {
                roots.add(s.root);
            }
        }
        return roots;
    }
}
