package beldetia.sss.search;

import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Search of an R-group query (a root structure with R-atoms and the R-group definitions), or of a
 * query whose homology groups are turned into R-group definitions. Each R-atom takes one member
 * of its R-group, or a hydrogen where the R-logic allows the rest to be hydrogen; the choices
 * that satisfy the occurrence ranges and the "if then" rules of the R-logic are searched one
 * after the other as plain queries. A member is bound by its first and second attachment points
 * to the first and second ligands of its R-atom. Hits are group hits over the root atoms: an
 * R-atom's group holds the target atoms of its member.
 */
public class RgSearch extends Search {

    // R-logic value layout (see RgMolecule.getRlogic): the "if then" R-group id above the low
    // 16 bits, the rest H flag in the top bit
    private static final int RLOGIC_RESTH = 0x80000000;
    private static final int RLOGIC_THEN_MASK = 0x7FFF0000;
    private static final int RLOGIC_THEN_OFF = 16;

    private Molecule query = null;
    private int[] queryExclude = null;
    private Molecule target = null;
    private int[] targetExclude = null;
    private String licenseEnvironment = "";
    private boolean queryDirty = true;

    private RgMolecule rgQuery = null;
    private Molecule root = null;
    /** root atom index of each R-atom with a definition */
    private int[] rAtoms = new int[0];
    /** R-group index of each R-atom */
    private int[] rGroups = new int[0];
    /** member clones of each R-group, attachment atoms in attach[g][m] (primary, secondary) */
    private Molecule[][] members = new Molecule[0][];
    private MolAtom[][][] attach = new MolAtom[0][][];
    /** whether the R-atoms of a group may be hydrogen */
    private boolean[] restH = new boolean[0];

    /** the current choice of each R-atom: member index, or -1 for hydrogen */
    private int[] choice = null;
    private boolean choicesLeft = false;
    private final StructureSearch searcher = new StructureSearch();
    /** root atom of each atom of the current query, -1 for none */
    private int[] origin = null;
    private final List<int[][]> hitsFound = new ArrayList<int[][]>();

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env != null ? env : "";
    }

    public void setQuery(Molecule query) {
        setQuery(query, null);
    }

    public void setQuery(Molecule query, int[] queryAtoms) {
        this.query = query;
        this.queryExclude = queryAtoms;
        queryDirty = true;
    }

    public Molecule getQuery() {
        return query;
    }

    public void setTarget(Molecule target) {
        setTarget(target, null);
    }

    public void setTarget(Molecule target, int[] targetAtoms) {
        this.target = target;
        this.targetExclude = targetAtoms;
    }

    public Molecule getTarget() {
        return target;
    }

    private void initQuery() throws SearchException {
        if (!queryDirty) {
            return;
        }
        queryDirty = false;
        Molecule q = query;
        if (!(q instanceof RgMolecule)) {
            q = new HomologyConversionUtil(query, true, true).getConvertedMol();
        }
        if (!(q instanceof RgMolecule)) {
            throw new SearchException("The query has no R-group definitions.");
        }
        rgQuery = (RgMolecule) q;
        root = rgQuery.getRoot();
        int gc = rgQuery.getRgroupCount();
        members = new Molecule[gc][];
        attach = new MolAtom[gc][][];
        restH = new boolean[gc];
        for (int g = 0; g < gc; g++) {
            restH[g] = (rgQuery.getRlogic(g) & RLOGIC_RESTH) != 0;
            int mc = rgQuery.getRgroupMemberCount(g);
            members[g] = new Molecule[mc];
            attach[g] = new MolAtom[mc][];
            for (int m = 0; m < mc; m++) {
                Molecule member = rgQuery.getRgroupMember(g, m).cloneMolecule();
                attach[g][m] = findAttachments(member);
                members[g][m] = member;
            }
        }
        IntVector ra = new IntVector();
        IntVector rg = new IntVector();
        for (int i = 0; i < root.getAtomCount(); i++) {
            MolAtom a = root.getAtom(i);
            if (a.getAtno() == MolAtom.RGROUP && !contains(queryExclude, i)) {
                int g = rgQuery.findRgroupIndex(a.getRgroup());
                if (g >= 0) {
                    ra.add(i);
                    rg.add(g);
                }
            }
        }
        rAtoms = ra.toArray();
        rGroups = rg.toArray();
    }

    private static boolean contains(int[] a, int v) {
        if (a == null) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return true;
            }
        }
        return false;
    }

    /**
     * The member atoms bearing the first and second attachment points; the attachment point
     * atoms themselves are removed.
     */
    private static MolAtom[] findAttachments(Molecule member) throws SearchException {
        MolAtom[] att;
        try {
            att = MolImportUtil.getAtomsWithAttachments(member);
        } catch (IllegalArgumentException ex) {
            throw new SearchException(ex.getMessage(), ex);
        }
        if (att == null || att.length == 0 || att[0] == null) {
            MolAtom first = null;
            MolAtom second = null;
            for (int i = 0; i < member.getAtomCount(); i++) {
                MolAtom a = member.getAtom(i);
                if ((a.getAttach() & 1) != 0 && first == null) {
                    first = a;
                }
                if ((a.getAttach() & 2) != 0 && second == null) {
                    second = a;
                }
            }
            att = new MolAtom[] {first, second};
        }
        MolImportUtil.clearAttachments(member);
        return att;
    }

    // ------------------------------------------------------------ choices

    private void firstChoice() {
        choice = new int[rAtoms.length];
        for (int i = 0; i < choice.length; i++) {
            choice[i] = lowestChoice(i);
        }
        choicesLeft = true;
        for (int i = 0; i < choice.length; i++) {
            if (choice[i] >= members[rGroups[i]].length) {
                choicesLeft = false;
            }
        }
        if (choicesLeft && !isValidChoice()) {
            nextChoice();
        }
    }

    private int lowestChoice(int i) {
        return restH[rGroups[i]] ? -1 : 0;
    }

    /**
     * Steps to the next choice (odometer, the first R-atom fastest) that satisfies the R-logic.
     */
    private void nextChoice() {
        while (true) {
            int i = 0;
            while (i < choice.length) {
                choice[i]++;
                if (choice[i] < members[rGroups[i]].length) {
                    break;
                }
                choice[i] = lowestChoice(i);
                i++;
            }
            if (i == choice.length) {
                choicesLeft = false;
                return;
            }
            if (isValidChoice()) {
                return;
            }
        }
    }

    /**
     * Occurrence ranges and "if then" rules of the R-logic.
     */
    private boolean isValidChoice() {
        int gc = members.length;
        int[] count = new int[gc];
        boolean[] used = new boolean[gc];
        for (int i = 0; i < choice.length; i++) {
            used[rGroups[i]] = true;
            if (choice[i] >= 0) {
                count[rGroups[i]]++;
            }
        }
        for (int g = 0; g < gc; g++) {
            if (!used[g]) {
                continue;
            }
            if (!inRange(count[g], rgQuery.getRlogicRange(g))) {
                return false;
            }
            int then = (rgQuery.getRlogic(g) & RLOGIC_THEN_MASK)
                >> RLOGIC_THEN_OFF;
            if (then > 0 && count[g] > 0) {
                int tg = rgQuery.findRgroupIndex(then);
                if (tg >= 0 && used[tg] && count[tg] == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @param range comma separated conditions "n", "n-m", "&gt;n", "&lt;n"; empty: "&gt;0"
     */
    static boolean inRange(int n, String range) {
        if (range == null || range.trim().length() == 0) {
            range = ">0";
        }
        String[] parts = range.split(",");
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i].trim();
            try {
                if (p.startsWith(">")) {
                    if (n > Integer.parseInt(p.substring(1).trim())) {
                        return true;
                    }
                } else if (p.startsWith("<")) {
                    if (n < Integer.parseInt(p.substring(1).trim())) {
                        return true;
                    }
                } else if (p.indexOf('-') > 0) {
                    int k = p.indexOf('-');
                    int lo = Integer.parseInt(p.substring(0, k).trim());
                    int hi = Integer.parseInt(p.substring(k + 1).trim());
                    if (n >= lo && n <= hi) {
                        return true;
                    }
                } else if (p.length() > 0 && n == Integer.parseInt(p)) {
                    return true;
                }
            } catch (NumberFormatException ex) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------ queries

    /**
     * Builds the query of the current choice and sets it in the searcher.
     */
    private void setChoiceQuery() throws SearchException {
        Molecule q = new Molecule();
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        IntVector orig = new IntVector();
        MolAtom[] copy = new MolAtom[root.getAtomCount()];
        for (int i = 0; i < root.getAtomCount(); i++) {
            MolAtom a = root.getAtom(i);
            int r = indexOf(rAtoms, i);
            if (r >= 0 && choice[r] >= 0) {
                continue;
            }
            MolAtom c = (MolAtom) a.clone();
            if (r >= 0) {
                c.setAtno(1);
            }
            q.add(c);
            copy[i] = c;
            orig.add(i);
        }
        for (int b = 0; b < root.getBondCount(); b++) {
            MolBond bond = root.getBond(b);
            int i1 = root.indexOf(bond.getAtom1());
            int i2 = root.indexOf(bond.getAtom2());
            if (copy[i1] != null && copy[i2] != null) {
                q.add(bond.cloneBond(copy[i1], copy[i2]));
            }
        }
        for (int r = 0; r < rAtoms.length; r++) {
            if (choice[r] < 0) {
                continue;
            }
            int g = rGroups[r];
            Molecule member = members[g][choice[r]];
            MolAtom[] mc = new MolAtom[member.getAtomCount()];
            for (int i = 0; i < mc.length; i++) {
                mc[i] = (MolAtom) member.getAtom(i).clone();
                mc[i].setAttach(0);
                q.add(mc[i]);
                orig.add(rAtoms[r]);
            }
            for (int b = 0; b < member.getBondCount(); b++) {
                MolBond bond = member.getBond(b);
                q.add(bond.cloneBond(mc[member.indexOf(bond.getAtom1())],
                                     mc[member.indexOf(bond.getAtom2())]));
            }
            // the k-th ligand of the R-atom binds to the k-th attachment point of the member
            MolAtom ratom = root.getAtom(rAtoms[r]);
            for (int k = 0; k < ratom.getBondCount(); k++) {
                MolBond bond = ratom.getBond(k);
                MolAtom ligand = bond.getOtherAtom(ratom);
                MolAtom ligandCopy = copy[root.indexOf(ligand)];
                MolAtom[] att = attach[g][choice[r]];
                MolAtom point = k < att.length ? att[k] : null;
                if (point == null) {
                    point = att.length > 0 ? att[0] : null;
                }
                if (ligandCopy == null || point == null) {
                    continue;
                }
                MolBond nb = new MolBond(ligandCopy, mc[member.indexOf(point)]);
                nb.setType(bond.getType());
                q.add(nb);
            }
        }
        origin = orig.toArray();
        searcher.setQuery(q, mapExclude());
    }

    private int[] mapExclude() {
        if (queryExclude == null) {
            return null;
        }
        IntVector ex = new IntVector();
        for (int i = 0; i < origin.length; i++) {
            if (contains(queryExclude, origin[i]) && indexOf(rAtoms, origin[i]) < 0) {
                ex.add(i);
            }
        }
        return ex.size() > 0 ? ex.toArray() : null;
    }

    private static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The group hit over the root atoms of a hit of the current query.
     */
    private int[][] toGroupHit(int[] hit) {
        int n = root.getAtomCount();
        IntVector[] groups = new IntVector[n];
        for (int i = 0; i < n; i++) {
            groups[i] = new IntVector();
        }
        for (int i = 0; i < hit.length && i < origin.length; i++) {
            groups[origin[i]].add(hit[i]);
        }
        int[][] groupHit = new int[n][];
        for (int i = 0; i < n; i++) {
            groupHit[i] = groups[i].size() > 0 ? groups[i].toArray() : new int[] {-1};
        }
        return groupHit;
    }

    private boolean isNew(int[][] groupHit) {
        for (int[][] h : hitsFound) {
            if (Arrays.deepEquals(h, groupHit)) {
                return false;
            }
        }
        hitsFound.add(groupHit);
        return true;
    }

    // ------------------------------------------------------------ search

    protected SearchHit findFirstHit() throws SearchException {
        initQuery();
        hitsFound.clear();
        searcher.setSearchOptions(searchOptions);
        searcher.setTarget(target, targetExclude);
        firstChoice();
        return search(true);
    }

    protected SearchHit findNextHit() throws SearchException {
        if (choice == null) {
            return findFirstHit();
        }
        return search(false);
    }

    private SearchHit search(boolean first) throws SearchException {
        while (choicesLeft) {
            if (first) {
                setChoiceQuery();
            }
            SearchHit hit = first ? searcher.findFirstHit() : searcher.findNextHit();
            while (hit != null) {
                int[][] groupHit = toGroupHit(hit.getSingleHit());
                if (isNew(groupHit)) {
                    return new SearchHit(groupHit);
                }
                hit = searcher.findNextHit();
            }
            nextChoice();
            first = true;
        }
        return null;
    }

    public boolean isMatching() throws SearchException {
        return findFirstHit() != null;
    }

    public void stop() {
        searcher.stop();
    }
}
