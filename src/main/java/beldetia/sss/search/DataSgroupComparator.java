package beldetia.sss.search;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Molcomparator implementation intended to deal with data SGROUP parts of molecules. Besides having three modes
 * of comparison, it allows the user to specify which data SGROUPs should be taken into account (by restricting the
 * starting strings of the fieldNames).
 * Note that when using DataSgroupComparator instances, don't forget to explicitly set it to query and to target, if
 * you are using a Molsearch object. These functions reinitialise lists of relevant data sgroups. If it is not explicitly
 * reset (even if it is the same query, but you have called setTarget() to change the target), then results are undefined.
 */
public class DataSgroupComparator extends MolComparator 
{
    /**
     * Mode constants accepted by setCheckMode; any other value is rejected there with an
     * IllegalArgumentException.
     */
    private static final int IGNORE = 0;
    private static final int GENERAL = 1;
    private static final int EXACT = 2;
    /**
     * Characters that escape() prefixes with a backslash so a LIKE pattern's text matches
     * literally; the backslash comes first so later escapes are not escaped again.
     */
    private static final char[] escapedChars = {'\\', '(', ')', '[', ']', '{', '}', '^', '-', '$', '|', '?', '*', '+', '.'};


    /**
     * The three dirty flags force initialiseSgroups on the next compareAtoms call; each setter
     * raises only its own flag so unchanged sides are not rebuilt.
     */
    private boolean dirtyPrefixes = true;
    private boolean dirtyQuery = true;
    private boolean dirtyTarget = true;

    private int sgqno;
    private int sgtno;
    /**
     * Cleared when neither molecule has a filtered data sgroup, letting compareAtoms accept every
     * atom pair without lookups.
     */
    private boolean isComparingNeeded = true;
    /**
     * Indexed by position in qComparedDataSgroups; true when some target data sgroup has the same
     * field name, ignoring case.
     */
    private boolean[] foundQuerySgroupInTarget;
    private boolean exactNameMatching = false;
    private int mode = IGNORE;
    private String[] prefixesToCheck = null;
    /**
     * Data sgroups that pass the prefix filter, in sgroup order; the per-atom lists below hold
     * indices into these.
     */
    ArrayList<DataSgroup> qComparedDataSgroups, tComparedDataSgroups;
    ArrayList<ArrayList<Integer>> qDataSgroupsForAtoms;
    ArrayList<ArrayList<Integer>> tDataSgroupsForAtoms;


    public  DataSgroupComparator () {}

    /**
     * Creates a DataSgroupComparator with the given comparison mode and prefixes.
     * @param matchMode the mode of comparison (must be one of the constants defined. Might be IGNORE, GENERAL, EXACT)
     * @param sgNamePrefixes comma-separated list of prefixes to filter the Sgroup names
     */
    public DataSgroupComparator(int matchMode, String sgNamePrefixes) {
        setCheckMode(matchMode);
        setPrefixes(sgNamePrefixes);
    }

    /**
     * Creates a DataSgroupComparator with the given comparison mode and prefixes, and with the option for exact
     * (case insensitive) name matching vs. prefix comparison.
     * @param matchMode the comparison mode
     * @param sgNamePrefixes comma-separated list of prefixes for filtering the Sgroup names
     * @param exactNameMatching whether field names have to equal (ignoring case) one of the given strings instead of
     *        starting with it
     */
    public DataSgroupComparator(int matchMode, String sgNamePrefixes, boolean exactNameMatching) {
        setCheckMode(matchMode);
        setPrefixes(sgNamePrefixes);
        this.exactNameMatching = exactNameMatching;
    }

    /**
     * Creates a DataSgroupComparator with the given comma-separated prefix string, filtering data sgroups with
     * fieldNames matching the given prefix strings. The comparison mode stays IGNORE.
     * @param sgNamePrefixes comma-separated list of prefixes
     */
    public DataSgroupComparator(String sgNamePrefixes) {
        setPrefixes(sgNamePrefixes);
    }

    /**
     * Changes the comparison mode to the given one. The mode must assume one of the given constants defined in this
     * class. Otherwise an IllegalArgumentException is thrown.
     * @param value the new check-mode
     */
    public void setCheckMode(int value) {
        if( value == IGNORE || value == GENERAL || value == EXACT ) {
            mode = value;
        } else {
            throw new IllegalArgumentException("Illegal value of data sgroup comparison mode: " + value);
        }
    }

    /**
     * Changes the current filter string to the given one. The string should be a comma-separated list of simple
     * substrings. After calling this function, only Sgroups with such a prefix string would be taken into account
     * by this DataSgroupComparator.
     * @param prefixes the new list of prefixes to filter data sgroups (Sgroup names)
     */
    public void setPrefixes(String prefixes) {
        // Null or empty input removes the filter, so isPrefixOK accepts every field name.
        if( prefixes == null || prefixes.equals("") ) {
            prefixesToCheck = null;
        } else {
            // The split keeps surrounding spaces, so "a, b" yields the prefix " b", which matches
            // only names starting with a space.
            prefixesToCheck = prefixes.split(",");
        }
        dirtyPrefixes = true;
    }

    /**
     * Sets a query to the DataSgroupComparator object. WARNING: if comparing another mol mapped to another search, it
     * has to be explicitly set to the new Search object, even if its the same query!
     * @param q the query molecule HAS TO BE the same object as passed in to molSearch object
     */
    @Override
    public void setQuery(Molecule q) {
        // Raising dirtyQuery makes compareAtoms rebuild the query tables even when the same
        // molecule object is passed again.
        super.setQuery(q);
        dirtyQuery = true;
        isComparingNeeded = true;
    }

    /**
     * Sets a target to the DataSgroupComparator object. WARNING: if comparing another mol mapped to another search, it
     * has to be explicitly set to the new Search object, even if its the same query!
     * @param t the target molecule HAS TO BE the same object as passed in to molSearch object
     */
    @Override
    public void setTarget(Molecule t) {
        super.setTarget(t);
        dirtyTarget = true;
        isComparingNeeded = true;
    }


    /**
     * Compares two arraylists of data sgroups for Sgroup compatibility under EXACT or GENERAL comparison. Uses only
     * the field names and data in data groups, without checking whether those belong to the same atoms (does NOT use
     * setQuery() or setTarget()).
     * @param queryList List of data sgroups considered as query
     * @param targetList List of data sgroups considered as target
     * @param isExactComparison whether to do EXACT (true) or GENERAL (false) comparison
     * @return true if lists of data sgroups match query-to-target
     */
    public static boolean areCompatibleLists(ArrayList<DataSgroup> queryList, ArrayList<DataSgroup> targetList,
                                             boolean isExactComparison) {
        // Null atom lists and a null found-array make isMatching compare the whole lists; that
        // path never reads the array.
        return isMatching(null, null, queryList, targetList, isExactComparison ? EXACT : GENERAL, null);
    }

    
    @Override
    public boolean compareAtoms(int a1, int a2) {
        // Set false by initialiseSgroups when neither side has a filtered data sgroup, so every
        // pair matches.
        if( !isComparingNeeded ) {
            return true;
        }
        if( mode == IGNORE ) {
            return true;
        }
        // Lazy rebuild: only the first comparison after a setter or prefix change pays for
        // scanning the sgroups.
        if( dirtyPrefixes || dirtyQuery || dirtyTarget ) {
            initialiseSgroups();
            dirtyPrefixes = false;
            dirtyQuery = false;
            dirtyTarget = false;
        }

        // A negative original index falls back to the neighbour lookup, so both values must be
        // valid atom indices before the get calls.
        int q = getOrigQueryAtom(a1);
        q = q < 0 ? getOrigQueryNeighbour(a1) : q;
        int t = getOrigTargetAtom(a2);
        t = t < 0 ? getOrigTargetNeighbour(a2) : t;
        return isMatching(qDataSgroupsForAtoms.get(q), tDataSgroupsForAtoms.get(t),
                qComparedDataSgroups, tComparedDataSgroups, mode, foundQuerySgroupInTarget);
    }

    /**
     * With qsg and tsg given, those lists are indices into qdg and tdg for one atom; with either
     * null, qdg and tdg are compared entry by entry.
     */
    private static boolean isMatching(ArrayList<Integer> qsg, ArrayList<Integer> tsg,
                                      ArrayList<DataSgroup> qdg, ArrayList<DataSgroup> tdg, int compareMode,
                                      boolean[] queryExistsInTarget) {
        boolean compareWholeLists = qsg == null || tsg == null;  // check all (filtered) sgroups when no atom is given

        int qsize = compareWholeLists ? qdg.size() : qsg.size();
        int tsize = compareWholeLists ? tdg.size() : tsg.size();
        ArrayList<Integer> matchedTarget = new ArrayList<Integer>(); // stores indices of target sgroups already matched
        for( int i = 0; i < qsize; i++ ) {
            // Fast rejection: a query sgroup whose field name appears nowhere in the target can
            // never match.
            if( !compareWholeLists && !queryExistsInTarget[qsg.get(i)] ) {
                return false;
            }
            boolean match = false;
            for( int j = 0; j < tsize; j++ ) {
                if ( (compareWholeLists ? checkMatch(qdg.get(i), tdg.get(j), compareMode) :
                        checkMatch(qdg.get(qsg.get(i)), tdg.get(tsg.get(j)), compareMode) ) ) {
                    // Stores the position j within the target list, which the EXACT pass below
                    // checks.
                    matchedTarget.add(j);
                    match = true;
                    break;
                }
            }
            if( !match ) {
                return false;
            }
        }
        // GENERAL only needs every query sgroup covered; extra target sgroups are allowed.
        if( compareMode == GENERAL ) {
            return true;
        }
        // we have a match for each query sgroup; in EXACT mode we also have to find a match for all target sgroups
        for( int i = 0; i < tsize; i++ ) {
            if( !matchedTarget.contains(i)  ) {  // this tsgroup has not been yet matched
                boolean match = false;
                for( int j = 0; j < qsize; j++ ) {
                    if ( (compareWholeLists ? checkMatch(qdg.get(j), tdg.get(i), compareMode) :
                            checkMatch(qdg.get(qsg.get(j)), tdg.get(tsg.get(i)), compareMode) ) ) {
                        // Adds the query position j to a list of target positions, so it can mark
                        // an unrelated target position as matched.
                        matchedTarget.add(j);
                        match = true;
                        break;
                    }
                }
                if( !match ) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean checkMatch(DataSgroup q, DataSgroup t, int compareMode) {
        // Field names must be equal, ignoring case, before data or operators are looked at, in
        // every mode.
        if( !q.getFieldName().equalsIgnoreCase(t.getFieldName()) ) {
            return false;
        }
        String qdata = q.getData();
        String tdata = t.getData();
        String qop = q.getQueryOp();
        String top = t.getQueryOp();

        double qd = 0, td = 0;   // these are needed for comparison of numbers
        switch (compareMode) {
            case GENERAL:
                // In GENERAL mode the query operator decides the test; a missing operator means
                // case-insensitive equality.
                if( qop == null || qop.equalsIgnoreCase("=") ) {
                    return qdata.equalsIgnoreCase(tdata);
                } else if( qop.equalsIgnoreCase("contains") ) {
                    // contains is case-sensitive, unlike the = test.
                    return tdata.contains(qdata);
                } else if( qop.equalsIgnoreCase("like") ) {
                    return Pattern.matches(likeConversion(qdata), tdata);
                } else if( qop.equalsIgnoreCase("between") ) {
                    // Expects "low high" separated by one whitespace character; a missing or
                    // unparsable bound or target value gives false.
                    String[] qd2 = qdata.trim().split("\\s");
                    double qd1 = 0, qd3 = 0, td2 = 0;
                    try {
                        qd1 = Double.parseDouble(qd2[0]);
                        qd3 = Double.parseDouble(qd2[1]);
                        td2 = Double.parseDouble(tdata.trim());
                    } catch (Exception e) {
                        return false;
                    }
                    return qd1 <= td2 && qd3 >= td2;
                }
                // default comparisons by numbers
                try {
                    qd = Double.parseDouble(qdata.trim());
                    td = Double.parseDouble(tdata.trim());
                } catch (Exception e) {
                    return false;
                }
                if( qop.equalsIgnoreCase("<") ) {
                    return td < qd;
                } else if( qop.equalsIgnoreCase(">") ) {
                    return td > qd;
                } else if( qop.equalsIgnoreCase("<=") ) {
                    return td <= qd;
                } else if( qop.equalsIgnoreCase(">=") ) {
                    return td >= qd;
                } else if( qop.equalsIgnoreCase("<>") ) {
                    // Not-equal uses a tolerance of 1e-18, so values closer than that count as
                    // equal.
                    return Math.abs(qd - td) > 1e-18;
                }
                // An unknown operator falls through to false.
                break;
            case EXACT:
                // EXACT compares both data and operator ignoring case; null matches only null.
                return (qdata == null ? tdata == null : (tdata != null && qdata.equalsIgnoreCase(tdata))) &&
                        (qop == null ? top == null : (top != null && qop.equalsIgnoreCase(top)));
            case IGNORE:
            default:
                break;
        }
        return false;
    }

    private void initialiseSgroups() {
        // Reset here so a previous "no comparing needed" result does not survive a molecule
        // change.
        isComparingNeeded = true; // false will be reset back to true
        int qac = query.getAtomCount();
        int tac = target.getAtomCount();
        if( dirtyPrefixes || dirtyQuery ) {
            qComparedDataSgroups = new ArrayList<DataSgroup>();
            qDataSgroupsForAtoms = new ArrayList<ArrayList<Integer>>();
            initArrayArrayList(qac, qDataSgroupsForAtoms);
            // Rebuild query tables only when the query or filter changed; the target tables are
            // kept otherwise.
            sgqno = collectSgroupsToCompare(query, qComparedDataSgroups);
            for( int i = 0; i < qComparedDataSgroups.size(); i++ ) {
                for( int j = 0; j < qac; j++ ) {
                    // For each atom, records the indices of the compared sgroups that contain it;
                    // cost is sgroups times atoms.
                    if( qComparedDataSgroups.get(i).hasAtom(query.getAtom(j)) ) {
                        qDataSgroupsForAtoms.get(j).add(i);
                    }
                }
            }
        }
        if( dirtyPrefixes || dirtyTarget ) {
            tComparedDataSgroups = new ArrayList<DataSgroup>();
            tDataSgroupsForAtoms = new ArrayList<ArrayList<Integer>>();
            initArrayArrayList(tac, tDataSgroupsForAtoms);
            sgtno = collectSgroupsToCompare(target, tComparedDataSgroups);
            for( int i = 0; i < tComparedDataSgroups.size(); i++ ) {
                for( int j = 0; j < tac; j++ ) {
                    if( tComparedDataSgroups.get(i).hasAtom(target.getAtom(j)) ) {
                        tDataSgroupsForAtoms.get(j).add(i);
                    }
                }
            }
        }
        // prune the search range if possible
        if( sgqno == 0 && sgtno == 0 ) {
            isComparingNeeded = false;
            return;
        }

        foundQuerySgroupInTarget = new boolean[sgqno];
        outer:
        for( int i = 0; i < sgqno; i++ ) {
            for( int j = 0; j < sgtno; j++ ) {
                if( qComparedDataSgroups.get(i).getFieldName().
                    equalsIgnoreCase(tComparedDataSgroups.get(j).getFieldName()) ) {
                    foundQuerySgroupInTarget[i] = true;
                    continue outer;
                }
            }
        }
    }


    private int collectSgroupsToCompare(Molecule mol, ArrayList<DataSgroup> al) {
        int counter = 0;
        Sgroup sg;
        int sgc = mol.getSgroupCount();
        for( int i = 0; i < sgc; i++ ) {
            sg = mol.getSgroup(i);
            // type 10: data sgroup
            if( sg.getType() == 10 && isPrefixOK(((DataSgroup)sg).getFieldName()) ) {
                al.add((DataSgroup)sg);
                counter++;
            }
        }
        return counter;
    }

    
    private void initArrayArrayList(int n, ArrayList<ArrayList<Integer>> aal) {
        for( int i = 0; i < n; i++ ) {
            aal.add(new ArrayList<Integer>());
        }
    }


    private boolean isPrefixOK(String fieldName) {
        if( prefixesToCheck == null ) {  // no explicit prefixes were defined
            return true;
        }
        for( int i = 0; i < prefixesToCheck.length; i++ ) {
            if( exactNameMatching ) {
                // exactNameMatching needs the whole name equal, ignoring case; otherwise a
                // case-insensitive prefix is enough.
                if( fieldName.toLowerCase().equals(prefixesToCheck[i].toLowerCase()) ) {
                    return true;
                }
            } else if( fieldName.toLowerCase().startsWith(prefixesToCheck[i].toLowerCase()) ) {
                return true;
            }
        }
        return false;
    }


    /**
     * SQL LIKE to regex: % becomes .* and _ becomes .; anchors are added unless the pattern starts
     * or ends with %. Example: "ab%" gives "^ab.*".
     */
    private static String likeConversion(String in) {
        String ret = escape(in);
        if( !ret.startsWith("%") ){
            ret = "^" + ret;
        }
        if( !ret.endsWith("%") ) {
            ret += "$";
        }
        return ret.replace("%", ".*").replace("_", ".");
    }


    // plain escaping with format "\" + special char
    private static String escape(String in) {
        for( int i = 0; i < escapedChars.length; i++ ) {
            in = escape0(in, escapedChars[i]);
        }
        return in;
    }


    /**
     * Escapes every occurrence of what by recursing on the rest after the first hit.
     */
    private static String escape0(String in, char what) {
        int where = in.indexOf(what);
        if( where >= 0 ) {
            return in.substring(0, where) + "\\" + what + escape0(in.substring(where + 1), what);
        }
        return in;
    }
}
