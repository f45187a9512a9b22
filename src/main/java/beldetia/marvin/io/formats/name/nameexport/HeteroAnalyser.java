/*
 * Builds the heteroatom parts of a name for the parent held in carbon. print finds the non-carbon
 * atoms of the original molecule and sorts them by seniority. It then writes either bare locants,
 * a whole homogeneous or alternating parent name, or grouped replacement prefixes with locants,
 * primes and lambda marks. Static helpers find heteroatoms from per-atom locant and prime arrays,
 * and rank numberings by heteroatom locants, then seniority, then lambda valence. print sets
 * completeName when it has written the entire parent name, so callers read that flag only after
 * print.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class HeteroAnalyser {
    SimplePart carbon;
    /**
     * Set only by print, on the homogeneous or alternating path, to show that the returned text is
     * the complete parent name.
     */
    boolean completeName = false;

    HeteroAnalyser(SimplePart carbon) {
        this.carbon = carbon;
    }

    String print(int[] locants, int[] prime) {
        HeteroAtom[] hetero = findSortedHeteroAtoms(carbon.originalMolecule, prime, null);
        boolean hasHetero = hetero.length > 0;

        StringBuffer buf = new StringBuffer();
        // Parents that ignore heteroatoms get only locants. Those are written only if some
        // non-global atom has a lambda valence or the parent asks for them; otherwise the result
        // is an empty string.
        if(carbon.ignoreHeteroAtoms() && !(carbon instanceof BenzoHeterocycle)) {
            if(hasLambda(hetero) || carbon.printHeteroLocations(hetero))
                printHeteroAtomLocations(hetero, false, buf);
            return buf.toString();
        }
        // This path writes descriptor, multiplier and element stem itself, which is why
        // completeName becomes true.
        if(homogeneousOrAlternating(locants, prime, hetero, hasHetero, buf)) {
            completeName = true;
            return buf.toString();
        }
        // Benzo heterocycles get a plain comma list of locants. Other parents get grouped
        // prefixes, with primes dropped when no locants are needed and there are either no
        // heteroatoms or no substituents.
        if(carbon instanceof BenzoHeterocycle)
            nameBenzoHeteroAtoms(hetero, false, buf);
        else
            nameHeteroAtoms(hetero, false, (!carbon.needsLocants() &&
                    (!hasHetero || carbon.modifiers.substituents == null)), buf);
        return buf.toString();
    }


    /**
     * Applies only when every atom of the parent is a heteroatom and there are at least two.
     * hetero arrives sorted by descending seniority, so equal first and last atomic numbers mean a
     * single element, e.g. three atoms of one element give lambdas, descriptor, greek(3), then the
     * element's suffix plus "ne", or its lowercase name when no suffix exists.
     */
    private boolean homogeneousOrAlternating(int[] locants,
            int[] indexPrime, HeteroAtom[] hetero, boolean hasHetero, StringBuffer buf) {
        int n;
        MolAtom a;
        
        int maxHetero = hetero.length;
        if (maxHetero <= 1 || maxHetero != carbon.getAtomCount() || carbon.ignoreHeteroAtoms())
            return false;
        if (hetero[0].atno == hetero[hetero.length - 1].atno) { // Not very pretty; consider all hetero atoms
            n = hetero[0].atno;
            addLambdas(hetero, indexPrime, null, buf);
            buf.append(carbon.nameDescriptor(locants, indexPrime, true, true));
            buf.append(Chem.greek(maxHetero));
            String ane = Chem.aSuffixForAtom(n);
            if (ane == null)
                buf.append((PeriodicSystem.getName(n).toLowerCase()));
            else {
                buf.append(ane);
                buf.append("ne");
            }
            return true;
        } else {
            // m records the index where the element first changes; a second change returns false,
            // so exactly two contiguous element groups, hetero[0..m-1] and hetero[m..], are
            // accepted.
            int m = 0;
            for (int i = 1; i < hetero.length; i++) {
                if (hetero[i].atno != hetero[m].atno) {
                    if (m != 0)
                        return false;
                    m = i;
                }
            }
            n = hetero[m].atno;
            // Every bonded neighbour must be the other element: atoms before m are checked against
            // hetero[m]'s element, and from i == m on n switches to hetero[0]'s element and stays
            // there. Any like-to-like bond or other neighbour rejects the alternating name.
            for (int i = 0; i < maxHetero; i++) {
                a = hetero[i].atom;
                int hydr = a.getBondCount();
                while (--hydr >= 0) {
                    if (i == m)
                        n = hetero[0].atno;
                    MolAtom lig = a.getLigand(hydr);
                    if (lig.getAtno() != n)
                        return false;
                }
            }
            // When both elements have standard valence of at least 3 and the parent is not a
            // chain, the element of the atom whose indexPrime entry is 1 is stated as "1X-".
            if (Chem.standardValence(hetero[0].atno) >= 3
                    && Chem.standardValence(hetero[m].atno) >= 3
                    && !(carbon instanceof Chain)) {
                buf.append('1')
                        .append(PeriodicSystem.getSymbol(carbon.getAtom(Util.indexOf(1, indexPrime)).getAtno()))
                        .append('-');
            }
            // The multiplier counts only the second group (maxHetero - m). Its prefix comes first,
            // then the first group's prefix with a vowel removed, then "ne".
            buf.append(carbon.nameDescriptor(locants, indexPrime, hasHetero, true));
            buf.append(Chem.greek(maxHetero - m));
            buf.append(Chem.aPrefixForAtom(hetero[m].atno));
            Util.appendRemovingVowel(Chem.aPrefixForAtom(hetero[0].atno), buf);
            buf.append("ne");

            return true;
        }
    }

    /**
     * Atomic number 6 is carbon, so any other atom counts; an empty graph returns false.
     */
    static boolean hasHeteroAtoms(MoleculeGraph m) {
        int n = m.getAtomCount();
        while (--n >= 0) {
            if (m.getAtom(n).getAtno() != 6)
                return true;
        }
        return false;
    }
    /**
     * Heteroatoms are named in seniority order, and the return value reports whether any were
     * found at all.
     */
    static boolean nameHeteroAtoms(Molecule m, int[] locants,
            int[] indexPrime, boolean lambda, StringBuffer buf) {
        HeteroAtom[] hetero = findSortedHeteroAtoms(m, locants, indexPrime);
        nameHeteroAtoms(hetero, lambda, false, buf);
        return hetero.length > 0;
    }

    int[] heteroAtomLocations(int[] locants, int[] prime) {
        // principal is true only when prime is null. In that case every prime code is 0, so every
        // heteroatom is kept.
        return heteroAtomLocations(findSortedHeteroAtoms(carbon.originalMolecule, locants, prime, prime == null));
    }
    static int[][][] bestHeteroResults(Molecule m, int[][][] res) {
        return bestHeteroResults(m, null, res);
    }

    /**
     * Each res[i] is an int[][] whose element [1] is the per-atom locant array, and res must hold
     * at least one entry. Every numbering tied with the current best is kept, and a better one
     * clears the list. For example, if the second result beats the first and the third ties the
     * second, the second and third are returned.
     */
    static int[][][] bestHeteroResults(Molecule m, MolAtom skip, int[][][] res) {
        List
                     keep = new ArrayList(res.length);
        int[][]       lo = res[0];
        keep.add(lo);
        HeteroAtom[] heteros = findHeteroAtoms(m, lo[1], null, skip);
        for (int i = 1; i < res.length; i++) {
            int[][]       li = res[i];
            HeteroAtom[] hn = findHeteroAtoms(m, li[1], null, skip);
            int           cmp = compareHeteroAtoms(heteros, hn);
            if (cmp < 0)
                continue;
            if (cmp > 0) { // i.e. hn[] is better
                keep.clear();
                lo = li;
                heteros = hn;
            }
            keep.add(li);
        }
        return Util.intArrayArrayArray(keep);
    }

    /**
     * Numberings are ranked first by heteroatom locants, then by element seniority, and only then
     * by lambda valence.
     */
    static int compareHeteroAtoms(HeteroAtom[] a, HeteroAtom[] b) {
        int cmp = Util.pointToPointComparison(a, b, locantComparator);
        if (cmp != 0)
            return cmp;
        cmp = Util.pointToPointComparison(a, b, seniorityComparator);
        if (cmp != 0)
            return cmp;
        return Util.pointToPointComparison(a, b, nonStandardBondingComparator);
    }

    static HeteroAtom[] findHeteroAtoms(Molecule m, int[] locants, int[] prime) {
        return findHeteroAtoms(m, locants, prime, null);
    }
    static HeteroAtom[] findHeteroAtoms(Molecule m, int[] locants,
            int[] prime, MolAtom ignore) {
        return findHeteroAtoms(m, locants, prime, ignore, true);
    }
    static HeteroAtom[] findSortedHeteroAtoms(Molecule m, int[] locants, int[] prime) {
        return findSortedHeteroAtoms(m, locants, prime, true);
    }
    static HeteroAtom[] findSortedHeteroAtoms(Molecule m, int[] locants, int[] prime, boolean principal) {
        HeteroAtom[] hetero = findHeteroAtoms(m, locants, prime, null, principal);
        // Arrays.sort on objects is stable, so heteroatoms of equal seniority keep the locant
        // order that findHeteroAtoms produced.
        Arrays.sort(hetero, seniorityComparator);
        return hetero;
    }

    /**
     * locants must be indexed by atom index and cover every atom. Atoms above atomic number 109
     * are skipped along with carbon, and the result is sorted by locant, then prime count.
     */
    static HeteroAtom[] findHeteroAtoms(Molecule m, int[] locants,
            int[] prime, MolAtom ignore, boolean principal) {
        int hydr = m.getAtomCount();
        List v = new ArrayList(hydr);
        for (int i = 0; i < hydr; i++) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() == 6 || a.getAtno() > 109)
                continue;
            // With no prime array the code is 0, so both bits read false and the atom counts as
            // principal.
            int ch = (prime == null ? 0 : prime[i]);
            boolean pr = GeneralSpiroNamer.getBit(ch, 1);
            boolean non = GeneralSpiroNamer.getBit(ch, 2);
            // Principal mode drops atoms whose bit 1 is set unless bit 2 is also set.
            // Non-principal mode keeps only atoms with bit 1 set.
            if (principal && pr && !non)
                continue;
            if (!principal && !pr)
                continue;
            ch = GeneralSpiroNamer.decode2(ch);
            // The constructor receives pr as retained, non as global, and the match with ignore as
            // radical; the decoded code becomes the prime count.
            v.add(new HeteroAtom(a, locants[i], ch, pr, non, a == ignore));
        }
        HeteroAtom[] atoms = (HeteroAtom[]) v.toArray(new HeteroAtom[v.size()]);
        Arrays.sort(atoms, locantComparator);
        return atoms;
    }


    /**
     * Writes nothing and returns false when primes may be omitted and the atom has neither primes
     * nor a lambda. Otherwise it writes the locant, one apostrophe per prime, then any lambda,
     * e.g. location 2, two primes, lambda 4 gives 2''λ⁴.
     */
    private static boolean nameHeteroAtom(HeteroAtom h, boolean omitPrime, StringBuffer buf) {
        if (omitPrime && h.prime == 0 && !hasLambda(h))
            return false;
        buf.append(h.location);
        for (int i = h.prime; i-- > 0; )
            buf.append('\'');
        final int lambda = lambdaValence(h.atom);
        if (lambda > 0)
            printLambda(lambda, buf);
        return true;
    }
    /**
     * Options.unicode selects a λ with superscript digits; otherwise a TeX-like form such as
     * $l^{4} is written.
     */
    static void printLambda(int lambda, StringBuffer buf) {
        if (Options.unicode)
            buf.append('λ').append(Util.unicodeSuperscriptNumber(lambda));
        else
            buf.append("$l^{").append(lambda).append('}');
    }
    /**
     * Consecutive atoms of one element share one locant list and one multiplier, so input must
     * keep like elements adjacent. A run is skipped when its first atom is retained without a
     * lambda, and it breaks when neighbouring atoms both have non-standard bonding at different
     * valences. Example: two atoms at 1 and 3 give "1,3-", greek(2) and the prefix.
     */
    static void nameHeteroAtoms(HeteroAtom[] hetero, boolean changeTerminalColon,
            boolean omitPrime, StringBuffer buf) {
        for (int i = 0; i < hetero.length; i++) {
            if (hetero[i].retained && !hasLambda(hetero[i]))
                continue;
            if (buf.length() > 0)
                Util.appendDash(buf);
            if (changeTerminalColon)
                buf.append('[');
            // Primes may be dropped only when there is a single heteroatom, so the loop below
            // never follows an omitted locant.
            boolean started = nameHeteroAtom(hetero[i], omitPrime && hetero.length == 1, buf);
            int multi = 1;
            while (i + 1 < hetero.length && hetero[i + 1].atno == hetero[i].atno) {
                if (Chem.hasNonStandardBondingNumber(hetero[i].atom)
                        && Chem.hasNonStandardBondingNumber(hetero[i + 1].atom)
                        && hetero[i + 1].atom.getValence() != hetero[i].atom.getValence())
                    break;
                buf.append(',');
                multi++;
                nameHeteroAtom(hetero[++i], false, buf);
            }
            if (started)
                buf.append(changeTerminalColon ? ']' : '-');
            // The element prefix depends on the last atom of the run: a retained last atom
            // suppresses both multiplier and prefix.
            if (!hetero[i].retained) {
                if (multi > 1)
                    buf.append(Chem.greek(multi));
                buf.append(Chem.aPrefixForAtom(hetero[i].atno));
            }
        }
    }

    /**
     * Writes only comma-separated locants with no element prefixes, and an empty array writes
     * nothing at all.
     */
    private static void nameBenzoHeteroAtoms(HeteroAtom[] hetero, boolean changeColon, StringBuffer buf) {
        if (hetero.length == 0)
            return;
        if (changeColon)
            buf.append('[');
        for (int i = 0; i < hetero.length; i++) {
            if (i > 0)
                buf.append(',');
            nameHeteroAtom(hetero[i], false, buf);
        }
        buf.append(changeColon ? ']' : '-');
    }
    /**
     * Produces a flat array in which each locant is followed, if needed, by a negative entry
     * holding minus its lambda valence. Global atoms never get that entry, and parents needing no
     * locants store 0, e.g. atoms at 1 (λ4) and 3 give {1, -4, 3}.
     */
    int[] heteroAtomLocations(HeteroAtom[] hetero) {
        IntVector v = new IntVector();
        for (int i = 0; i < hetero.length; i++) {
            HeteroAtom h = hetero[i];
            v.add(!carbon.needsLocants() ? 0 : h.location); // for benzoheterocycles there is no locants, use for the
                                                // order of atoms
            if (h.global)
                continue;
            final int lambda = lambdaValence(h.atom);
            if (lambda > 0)
                v.add(-lambda);
        }
        return v.toArray();
    }
    void printHeteroAtomLocations(HeteroAtom[] hetero, boolean print, StringBuffer buf) {
        printHeteroAtomLocations(heteroAtomLocations(hetero), print, buf);
    }
    /**
     * Decodes heteroAtomLocations' format: a negative entry is consumed as the lambda of the
     * preceding locant, and 0 prints nothing but still gets its comma, e.g. {1, -4, 3} gives
     * "1λ⁴,3-".
     */
    static void printHeteroAtomLocations(int[] arr, boolean print, StringBuffer buf) {
        if (print)
            buf.append('[');
        for (int i = 0; i < arr.length; i++) {
            if (i > 0)
                buf.append(',');
            if (arr[i] != 0)
                buf.append(arr[i]);
            if (i + 1 < arr.length && arr[i + 1] < 0)
                printLambda(-arr[++i], buf);
        }
        buf.append(print ? ']' : '-');
    }

    /**
     * Writes element prefixes without locants, using a multiplier for each adjacent run of one
     * element, e.g. two atoms of one element give greek(2) followed by its prefix.
     */
    static void heteroNamePrefix(HeteroAtom[] hetero, boolean prefix, StringBuffer buf) {
        for (int i = 0; i < hetero.length; i++) {
            int n = 1;
            while (i + 1 < hetero.length && hetero[i + 1].atno == hetero[i].atno) {
                n++;
                i++;
            }
            if (n > 1)
                buf.append(Chem.greek(n));
            Util.appendRemovingDoubleVowel(Chem.aPrefixForAtom(hetero[i].atno, prefix), buf);
        }
    }

    /**
     * Global atoms are ignored here, matching heteroAtomLocations, which omits their lambda
     * entries.
     */
    boolean hasLambda(HeteroAtom[] hetero) {
        int n = hetero.length;
        while (--n >= 0) {
            if (!hetero[n].global && hasLambda(hetero[n]))
                return true;
        }
        return false;
    }
    private static boolean hasLambda(HeteroAtom h) {
        return lambdaValence(h.atom) > 0;
    }

    /**
     * Returns the real valence only when it differs from a known standard valence, and -1
     * otherwise, e.g. standard 2 and real 4 give 4; callers test for a value above 0.
     */
    static int lambdaValence(MolAtom a) {
        final int hydr = Chem.getRealValence(a);
        final int exp = Chem.standardValence(a.getAtno());
        if (exp < 0)
            return -1;
        if (hydr != exp)
            return hydr;
        else
            return -1;
    }

    static void addLambdas(Molecule m, int[] locants, int[] prime, StringBuffer buf) {
        addLambdas(findHeteroAtoms(m, locants, prime, null, true), locants, prime, buf);
    }

    /**
     * Only atoms with a lambda valence are written, comma-separated, with a dash before them if
     * buf already has text and a trailing dash after them.
     */
    static void addLambdas(HeteroAtom[] hetero, int[] locants,
            int[] prime, StringBuffer buf) {
        int lambdas = 0;
        for (int i = 0; i < hetero.length; i++) {
            if (hasLambda(hetero[i])) {
                if (lambdas++ == 0) {
                    if (buf.length() > 0)
                        Util.appendDash(buf);
                } else
                    buf.append(',');
                nameHeteroAtom(hetero[i], false, buf);
            }
        }
        if (lambdas > 0)
            buf.append('-');
    }

    /**
     * Orders by locant ascending, then by fewer primes first.
     */
    private static final Comparator locantComparator = new Comparator() {
        public int compare(Object a, Object b) {
            HeteroAtom ha = (HeteroAtom) a;
            HeteroAtom hb = (HeteroAtom) b;
            int        loc= ha.location -hb.location;
            if (loc != 0)
                return loc;
            return ha.prime - hb.prime;
        }
    };

    /**
     * Higher seniority sorts first because hb's value comes first in the subtraction.
     */
    private static final Comparator seniorityComparator = new Comparator() {
        public int compare(Object a, Object b) {
            HeteroAtom ha = (HeteroAtom) a;
            HeteroAtom hb = (HeteroAtom) b;
            return Chem.seniority(hb.atno) - Chem.seniority(ha.atno);
        }
    };

    /**
     * Atoms flagged through the ignore argument (stored as radical) make the pair tie. Otherwise
     * the higher lambda valence sorts first, with -1 for standard valence.
     */
    private static final Comparator nonStandardBondingComparator = new Comparator() {
        public int compare(Object a, Object b) {
            HeteroAtom ha = (HeteroAtom) a;
            HeteroAtom hb = (HeteroAtom) b;
            if(ha.radical || hb.radical)
                return 0;
            return lambdaValence(hb.atom) - lambdaValence(ha.atom);
        }
    };

    static class HeteroAtom {
        MolAtom atom;
        int         atno;
        int         location;
        int         prime;
        boolean     global; // nonprincipal characteristic group, fixed hydrogen
        boolean     retained; // retained name name [CX]O.
        boolean     radical;

        HeteroAtom(MolAtom atom, int location, int prime, boolean retained, boolean global, boolean radical) {
            this.atom = atom;
            this.atno = atom.getAtno();
            this.location = location;
            this.prime = prime;
            this.global = global;
            this.retained = retained;
            this.radical = radical;
        }

    }

    private static void displaySolution(Molecule m, int[] e, int[] locants) {

        int ncycle = e[0] + e[1] + 2;
        int   vertex[] = new int[ncycle];
        int version = 0;
        for (int i = 0; i < locants.length; i++) {
            if (0 < locants[i] && locants[i] <= ncycle)
                vertex[version++] = i;
        }
        Util.displayNumbering(m, locants);
    }


    /**
     * Returns true when every non-carbon atom has a prefix from aPrefixForAtom(atno, true, false);
     * a molecule without heteroatoms also returns true.
     */
    static boolean hantzschWidmann(Molecule m) {
        int n = m.getAtomCount();
        while (--n >= 0) {
            int atno = m.getAtom(n).getAtno();
            if (atno == 6)
                continue;
            String s = Chem.aPrefixForAtom(atno, true, false);
            if (s == null)
                return false;
        }
        return true;
    }

}
