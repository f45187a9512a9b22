/*
 * Evaluates a substructure-match function for the expression parser. run pops the arguments and
 * sorts them into target molecule, target atom or atom index, query, and query atom-map numbers,
 * then pushes a boolean or numeric result. A missing target, atom index or query is fetched
 * through named callbacks. Results can be cached on the target as a Data property, a fingerprint
 * screen can settle the answer early, and otherwise a MolSearch built once and then reused does
 * the search. A query given as a string is parsed once and kept, with its atom indices and
 * fingerprint, for all later calls.
 */
package beldetia.jep.function;

import beldetia.jchem.db.FingerprintHandler;
import beldetia.jep.MatchFunction;
import org.nfunk.jep.ParseException;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.ConfigTools;
import beldetia.util.IntVector;
import beldetia.util.SearchAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class Match extends MatchFunction {

    /**
     * Cache entry stored as a target property. Its one result slot holds 0 or 1 for type 0 or a
     * count for types 1 and 2. The entry is valid only while the target's getGrinvCC value equals
     * the one it was built with.
     */
    static class Data extends MoleculeData {
        private int result = 0;

        public Data(long grinvCC) {
            super(grinvCC);
        }

        /**
         * Stores 1 whatever the argument, so isMatched then reads true.
         */
        public void setMatched(boolean matched) {
            result = 1;
        }

        public boolean isMatched() {
            return result>0;
        }

        public void setCount(int count) {
            this.result = count;
        }

        public int getCount() {
            return this.result;
        }
    }

    /**
     * Created on the first evaluation and reused; its query is replaced on each call only when the
     * query did not come from a string.
     */
    private MolSearch searcher = null;
    /**
     * Once a query string has been parsed, query, qindices and qfingerprint are kept, and later
     * arguments no longer redefine the query.
     */
    private String qstr = null;

    private Molecule query = null;

    /**
     * Query atoms that are pinned in turn to the target atom when an atom index is known.
     */
    private int[] qindices = null;

    /**
     * Computed once for a string query; otherwise fetched again through the "qfingerprint"
     * callback on each call.
     */
    private int[] qfingerprint = null;

    private beldetia.reaction.Standardizer standardizer = null;

    public Match() {
        super(null, 0, null);
    }

    public Match(int type, SearchAttributes attributes) {
        super(null, type, attributes);
    }

    /**
     * The cast through Object throws ClassCastException unless the object is also a
     * beldetia.reaction.Standardizer.
     */
    public void setStandardizer(beldetia.jep.Standardizer standardizer) {
        this.standardizer = (beldetia.reaction.Standardizer) (Object)
            standardizer;
    }

    /**
     * Result by type: 0 pushes TRUE or FALSE, 1 pushes the match count as a Double, and 2 pushes 1
     * or 0 with an atom index, or otherwise the largest number of fused query copies that still
     * matches.
     */
    public void run(Stack s) throws ParseException {
        Molecule target = null;
        int index = -1;
        MolAtom atom = null;
        // The list ends up in pop order, i.e. last argument first; null arguments are dropped, and
        // t counts the Molecule and String arguments.
        ArrayList list = new ArrayList(curNumberOfParameters);
        int t = 0;
        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            Object p = s.pop();
            if (p instanceof Molecule || p instanceof String) {
                t++;
            }
            if (p != null) {
                list.add(p);
            }
        }

        boolean qset = false;
        // Walking backwards visits arguments in written order. A number before any query is the
        // target atom index, and when exactly two Molecule or String arguments exist the first
        // Molecule is the target. What stays behind is the query and its following map numbers,
        // e.g. (target, query, 3, 4) leaves query, 3 and 4.
        for (int i = list.size()-1; i >= 0; i--) {
            Object p = list.get(i);
            if (p instanceof Number) {
                if (!qset && index == -1) {
                    index = getInt(p);
                    list.remove(i);
                }
            }
            else if (p instanceof Molecule) {
                if (t == 2 && target == null) {
                    target = (Molecule) p;
                    list.remove(i);
                }
                else {
                    qset = true;
                }
            }
            else if (p instanceof MolAtom) {
                atom = (MolAtom) p;
                list.remove(i);
            }
            else if (p instanceof String) {
                qset = true;
            }
        }

        // A non-string query is taken from the arguments again on every call; a string query is
        // parsed only once.
        if (qstr == null) {
            query = null;
            if (!list.isEmpty()) {
                setQueryData(list);
            }
        }

        // A MolAtom argument fixes the index and, unless given, the target as its parent;
        // otherwise missing values come from the "mol" and "atom" callbacks.
        if (atom == null) {
            if (target == null) {
                target = (Molecule) callback("mol", null);
            }
            if (index == -1) {
                Object p = callback("atom",
                                    null);
                if (p != null) {
                    index = getInt(p);
                }
            }
        }
        else {
            if (target == null) {
                target = (Molecule) atom.getParent();
            }
            index = target.indexOf(atom);
        }

        if (query == null) {
            query = (Molecule) callback("query", null);
        }

        Data data = null;
        // A stored entry is used only if the target's getGrinvCC value is unchanged. A new entry
        // with result 0 is stored before searching, so paths that return without updating it leave
        // a cached FALSE or 0.
        if (isCached() && target != null) {
            String mid = getMID(index);
            data = (Data) target.getPropertyObject(mid);
            long grinvCC = target.getGrinvCC();
            if (data != null && data.getGrinvCC() == grinvCC) {
                switch (type) {
                case 0:
                    s.push(data.isMatched()? TRUE : FALSE);
                    break;
                case 1:
                    s.push(new Double(data.getCount()));
                    break;
                default:
                    break;
                }
                return;
            }
            data = new Data(grinvCC);
            target.setPropertyObject(mid, data);
        }

        // If FingerprintHandler.targetContainsQuery says the target fingerprint does not contain
        // the query fingerprint, FALSE or 0 is pushed without searching. When fingerprints exist
        // but the query or target molecule is missing, UNDECIDED is pushed.
        int[] tfingerprint = (int[])
            callback("fingerprint", target);
        if (tfingerprint != null) {
            if (qstr != null) {
                if (qfingerprint == null && fingerprintGenerator != null) {
                    qfingerprint = fingerprintGenerator.getFingerprint(query);
                }
            }
            else {
                qfingerprint = (int[])
                    callback("qfingerprint", query);
            }
            if (qfingerprint != null) {
                if (!FingerprintHandler.targetContainsQuery(
                        qfingerprint, tfingerprint)) {
                    s.push(type == 0? FALSE : new Double(0));
                    return;
                }
                if (query == null || target == null) {
                    s.push(UNDECIDED);
                    return;
                }
            }
        }

        // The first call sets license, standardizer, search attributes and query on a new
        // searcher; later calls only swap in a query that is not string-based.
        if (searcher == null) {
            if (query == null) {
                throw new ParseException(
                        "No query specified for match function.");
            }
            searcher = new MolSearch();
            searcher.setLicenseEnvironment(licenseEnvironment);
            searcher.setStandardizer(standardizer, true, true);
            setSearchAttributes();
            searcher.setQuery(query);
        } else if (qstr == null) {
            if (query == null) {
                throw new ParseException("No query specified for match " +
                                         "function.");
            }
            searcher.setQuery(query);
        }

        if (target == null) {
            throw new ParseException(
                    "No target specified for match function.");
        }
        searcher.setTarget(target);

        int count = 0;
        try {
            // Each selected query atom is pinned in turn to the target atom. Type 0 stops at the
            // first match, type 1 sums match counts over all pinnings, and type 2 gives 1 as soon
            // as one pinning matches.
            if (index != -1) {
                for (int i = 0; i < qindices.length; i++) {
                    searcher.clearMatch();
                    searcher.addMatch(qindices[i], index);
                    switch (type) {
                    case 0:
                        if (searcher.isMatching()) {
                            if (data != null) {
                                data.setMatched(true);
                            }
                            s.push(TRUE);
                            return;
                        }
                        break;

                    case 1:
                        count += searcher.getMatchCount();
                        break;

                    case 2:
                        if (searcher.isMatching()) {
                            count = 1;
                        }
                    }
                    if (type == 2 && count > 0) {
                        break;
                    }
                }
            } else {
                switch (type) {
                case 0:
                    if (searcher.isMatching()) {
                        if (data != null) {
                            data.setMatched(true);
                        }
                        s.push(TRUE);
                        return;
                    }
                    break;

                case 1:
                    count += searcher.getMatchCount();
                    break;

                case 2:
                    // keep fusing further copies of the query while it still matches
                    Molecule q = null;
                    // After k successful rounds the searcher holds k+1 fused copies, so the count
                    // is the largest copy number that still matches. For example, it is 2 when two
                    // copies match but three do not. The single query is restored for later calls.
                    while (searcher.isMatching()) {
                        count++;
                        if (q == null) {
                            q = query.cloneMolecule();
                        }
                        q.fuse(query.cloneMolecule());
                        searcher.setQuery(q);
                    }
                    searcher.setQuery(query);
                }
            }
        } catch (SearchException e) {
            throw new ParseException(String.valueOf(e));
        }

        // Reaching here in type 0 means no match; the cache entry keeps its initial 0, which reads
        // as not matched.
        switch (type) {
        case 0:
            s.push(FALSE);
            break;

        case 1:
        case 2:
            if (data != null) {
                data.setCount(count);
            }
            s.push(new Double(count));
            break;
        }
    }


    /**
     * The earliest Molecule or String argument becomes the query, a String being loaded through
     * ConfigTools.getQueryMolecule. The remaining entries are read as atom-map numbers, and query
     * atoms carrying one of them become qindices. If none are given or none match, every query
     * atom is used, and each graph invariant class is then reduced to one atom.
     */
    private void setQueryData(List list) throws ParseException {
        int size = list.size();
        if (size == 0) {
            return;
        }
        try {
            for (int i = size-1; i >= 0; i--) {
                Object q = list.get(i);
                if (q instanceof Molecule) {
                    query = (Molecule) q;
                    list.remove(i);
                    break;
                }
                else if (q instanceof String) {
                    qstr = (String) q;
                    query = ConfigTools.getQueryMolecule((String) q,
                                                         null, dir);
                    list.remove(i);
                    break;
                }
            }
            if (query == null) {
                return;
            }
            // size now counts only the leftover map-number arguments.
            size--;
            int[] qmaps = null;
            qindices = null;
            if (size > 0) {
                qmaps = new int[size];
                for (int j = 0; j < size; j++) {
                    qmaps[j] = getInt(list.get(j));
                }
                IntVector qatoms = new IntVector(size);
                for (int j = query.getAtomCount()-1; j >= 0; j--) {
                    if (isQueryAtom(query.getAtom(j), qmaps)) {
                        qatoms.addElement(j);
                    }
                }
                if (!qatoms.isEmpty()) {
                    qindices = qatoms.toArray();
                }
            }
            if (qindices == null) {
                qindices = new int[query.getAtomCount()];
                for (int i = 0; i < qindices.length; i++) {
                    qindices[i] = i;
                }
            }
            qindices = removeRepetitions(qindices, query);
        }
        catch (IOException e) {
            throw new ParseException(String.valueOf(e));
        }
    }


    /**
     * Exact atom matching switches radical, charge and isotope matching to mode 1 together,
     * otherwise all three to mode 0; nothing is set when attributes is null.
     */
    private void setSearchAttributes() {
        if (attributes != null) {
            MolSearchOptions mso = searcher.getSearchOptions();
            mso.setStereoSearch(attributes.isStereoSearch());
            mso.setDoubleBondStereoMatchingMode(
                attributes.getDoubleBondStereoMatchingMode());
            mso.setSubgraphSearch(attributes.isSubgraphSearch());
            boolean exact = attributes.isExactAtomMatching();
            if (exact) {
                mso.setRadicalMatching(1);
                mso.setChargeMatching(1);
                mso.setIsotopeMatching(1);
            } else {
                mso.setRadicalMatching(0);
                mso.setChargeMatching(0);
                mso.setIsotopeMatching(0);
            }
            mso.setExactQueryAtomMatching(exact);
            mso.setExactStereoMatching(
                attributes.isExactStereoMatching());
            searcher.setSearchOptions(mso);
        }
    }


    // keeps only the first query atom of each graph invariant class
    private static int[] removeRepetitions(int[] qindices, Molecule query) {
        if (qindices.length <= 1) {
            return qindices;
        }
        // For example, indices {0,1,2} with invariants {5,5,7} give {0,2}.
        int[] grinv = new int[query.getAtomCount()];
        query.getGrinv(grinv);
        IntVector v = new IntVector(qindices.length);
        v.addElement(qindices[0]);
        for (int i = 1; i < qindices.length; i++) {
            if (!isRepeatedGrinv(i, qindices, grinv)) {
                v.addElement(qindices[i]);
            }
        }
        return v.toArray();
    }


    private static boolean isRepeatedGrinv(int t, int[] qindices, int[] grinv) {
        int gi = grinv[qindices[t]];
        for (int i = t - 1; i >= 0; i--) {
            if (grinv[qindices[i]] == gi) {
                return true;
            }
        }
        return false;
    }


    /**
     * A null map list accepts every atom; otherwise the atom's map number must appear in qmaps.
     */
    private static boolean isQueryAtom(MolAtom atom, int[] qmaps) {
        if (qmaps == null) {
            return true;
        }

        int map = atom.getAtomMap();
        for (int i = 0; i < qmaps.length; i++) {
            if (map == qmaps[i]) {
                return true;
            }
        }
        return false;
    }


    /**
     * Property name for the cache entry, so different searchers or atom indices get separate
     * entries on the same target.
     */
    private String getMID(int index) {
        return "JEP_MATCH("+searcher+","+index+")";
    }
}
