/*
 * Evaluates parsed SMARTS atom expressions against target atoms during a structure search.
 * prepareSMARTSTrees parses the query string of each non-excluded query atom into a node tree
 * stored on the search. analyseTrees then walks those trees and sets flags on an
 * InitializationIndicator for each target property the expressions reference.
 * evaluateSmartsAtomTree recursively evaluates a tree node for one query/target atom pair, reading
 * per-atom arrays held by the target search. Recursive SMARTS run a separate MolSearch on the same
 * target, and the resulting atom bitset is cached on the target search under the sub-query string.
 */
package beldetia.sss.search;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParser;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParserTreeConstants;
import beldetia.sss.SearchConstants;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.StereoConstants;
import beldetia.util.MolHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.BitSet;
import java.util.HashMap;

/**
 * Holds only static helpers; the implemented constant interfaces bring the tree node, stereo and
 * search constants into scope.
 */
class SmartsAtomMatcher implements SmartsAtomTreeParserTreeConstants, StereoConstants, SearchConstants {
    /**
     * The bitset for a sub-query is computed once per distinct string and then reused from a map
     * created lazily on the target search, so repeated evaluations during backtracking do not
     * repeat the sub-search. The answer for one target atom is then read from that bitset.
     */
    static boolean isRecursiveMatching(StructureSearch targetSearch, int targetAtom, String subQuery) throws SearchException {
        boolean isSearchNeeded = true;
        BitSet subQueryResult = null;
        if (targetSearch.recursiveSmartsResults == null) {
            targetSearch.recursiveSmartsResults = new HashMap<>();
        } else {
            subQueryResult = (BitSet) targetSearch.recursiveSmartsResults.get(subQuery);
            if (subQueryResult != null) {
                isSearchNeeded = false;
            }
        }

        if (isSearchNeeded) {
            // A fresh MolSearch is configured to search the same target molecule with the parsed
            // sub-query.
            MolSearch recursiveSearch = new MolSearch();

            recursiveSearch.setLicenseEnvironment("StructureSearchForInternalMolSearchLicenseEnvironment");

            recursiveSearch.setTarget(targetSearch.getTarget());

            MolHandler mh = null;
            mh = createMolHandlerFromSMARTS(subQuery);

            // The parsed sub-query is aromatized before it becomes the query of the inner search.
            mh.aromatize(2);

            recursiveSearch.setQuery(mh.getMolecule());
            // The inner search keeps query order and uses distinct first-atom matching; it
            // inherits only the verbose flag from the outer search's options.
            recursiveSearch.setOrderSensitiveSearch(true);
            recursiveSearch.setVerbose(targetSearch.getSearchOptions().verbose);
            recursiveSearch.getSearchOptions().setDistinctFirstAtomMatching(true);
            recursiveSearch.getSearchOptions().setKeepQueryOrder(true);

            // The result is stored before the atom lookup below, so a later call with the same
            // string takes the cached path.
            subQueryResult = recursiveSearch.getMatchingAtoms(0);
            targetSearch.recursiveSmartsResults.put(subQuery, subQueryResult);
        }

        if (-1 == targetSearch.atomIdxInAtomsArray[targetAtom]) {
            // we have to decide, the atom matches the recursive smarts
            // if it's source atom matches the recursive smarts
            int heavyNeighbour = targetSearch.bto[targetSearch.bondidx[targetAtom]];
            // An atom without an atoms-array entry is answered through its heavy neighbour, found
            // via bto of the atom's bond. The bit read is offset by the target atom count; for
            // example, with 10 target atoms and a neighbour at original index 3, bit 13 is read.
            int atomCount = targetSearch.getTarget().getAtomCount();
            int origHeavyIdx = targetSearch.atomIdxInAtomsArray[heavyNeighbour];

            return subQueryResult.get(origHeavyIdx + atomCount);
        }

        // In the ordinary case, the bit at the atom's position in the atoms array is the answer.
        return subQueryResult.get(targetSearch.atomIdxInAtomsArray[targetAtom]);
    }

    /**
     * The string is turned into bytes with the platform default charset and read as "smarts" in
     * query mode. Format and I/O failures are rethrown as SearchException with the original as
     * cause, so callers handle a single checked type.
     */
    private static MolHandler createMolHandlerFromSMARTS(final String subQuery) throws SearchException {
        byte[] b = subQuery.getBytes();

        try {
            InputStream is = new ByteArrayInputStream(b);

            MolInputStream mis = new MolInputStream(is, "smarts");

            MolImporter mi = new MolImporter(mis);

            mi.setQueryMode(true);

            return new MolHandler(mi.read());
        } catch (MolFormatException ex) {
            throw new SearchException(ex.toString(), ex);
        } catch (IOException ex) {
            throw new SearchException(ex.toString(), ex);
        }
    }

    /**
     * The tree array is allocated only when the first atom with a query string is found, so it
     * stays null for searches without SMARTS atoms. It is indexed in parallel with s.atoms. A
     * ParseException propagates immediately and leaves trees already parsed in place.
     */
    static void prepareSMARTSTrees(StructureSearch s) throws ParseException {
        SmartsAtomTreeParser parser = null;

        for (int i = 0; i < s.atomsLength; i++) {
            if (s.atoms[i] == null) {
                continue;
            }

            String queryStr = s.atoms[i].getQuerystr();
            if (queryStr != null && !s.isExcluded(i)) {
                if (s.smartsAtomTrees == null) {
                    s.smartsAtomTrees = new SimpleNode[s.atomsLength];
                }

                StringReader sr = new StringReader(queryStr);
                // A new parser is built for each atom's string.
                parser = new SmartsAtomTreeParser(sr);
                s.smartsAtomTrees[i] = parser.parseSmartsAtomExpression();
            }
        }
    }

    /**
     * Does nothing if no trees were prepared. Flags on the indicator are only ever set to true, so
     * results from all atoms accumulate. hasQueryProperty is set as soon as any tree exists.
     */
    public static void analyseTrees(StructureSearch s, InitializationIndicator ii) {
        if (s.smartsAtomTrees == null) {
            return;
        }

        for (int i = 0; i < s.atomsLength; i++) {
            if (s.smartsAtomTrees[i] != null) {
                collectInitializationIndicator(s.smartsAtomTrees[i], ii);
                s.hasQueryProperty = true;
            }
        }
    }

    /**
     * Visits the node first and then its children depth-first. Node ids used here are 5 for a leaf
     * property, 6 for an atom symbol, 7 for chirality, 8 for recursive SMARTS and 9 for an atom
     * map.
     */
    private static void collectInitializationIndicator(SimpleNode node, InitializationIndicator ii) {
        // todo: check for duplicated actions
        switch (node.getId()) {
            case 5: // leaf
                switch (node.getValue().charAt(0)) {
                    case 'H':
                        ii.isHydrogenCountNeeded = true;
                        break;
                    case 'v':
                        ii.isValenceNeeded = true;
                        break;
                    case 'D':
                        ii.isExplicitConnectionsNeeded = true;
                        break;
                    case 'A':
                    case 'a':
                        ii.isAromaticityNeeded = true;
                        break;
                    case 'r':
                        // A bare "r" only needs ring membership, while "r5" needs ring sizes.
                        if (node.getValue().length() == 1) {
                            ii.isRingMembershipNeeded = true;
                        } else {
                            ii.isRingSizeNeeded = true;
                        }
                        break;
                    case 'R':
                        // A bare "R" and "R0" are answered by ring membership alone; any other
                        // form, such as "R2", needs ring counts.
                        if (node.getValue().length() == 1 ||
                                "R0".equals(node.getValue())) {
                            ii.isRingMembershipNeeded = true;
                        } else {
                            ii.isRingCountNeeded = true;
                        }
                        break;
                    case 'x':
                        // "x" also sets ring membership, so both flags are raised for it.
                        ii.isRingBondCountNeeded = true;
                        ii.isRingMembershipNeeded = true;
                        break;
                    case 'X':
                        ii.isConnectionNeeded = true;
                        break;
                }
                break;
            case 6: // atom
                char first = node.getValue().charAt(0);
                // Letter symbols need aromaticity because evaluation compares a symbol's case with
                // the target's aromatic value; "#6" style numbers do not.
                if (Character.isLowerCase(first) || Character.isUpperCase(first)) {
                    ii.isAromaticityNeeded = true;
                }
                // A hydrogen atom in the query, written "#1" or "H", needs all hydrogens to be
                // available.
                if (node.getValue().equals("#1") || node.getValue().equals("H")) {
                    ii.isAllHydrogensNeeded = true;
                }
                break;
            case 7: // chirality
                String value = node.getValue();
                // Unrecognised chirality forms only produce a warning. The chirality flag is
                // raised for them as well, and evaluation accepts them.
                if (!(value.equals("@") || value.equals("@@") || value.equals("@?") || value.equals("@@?"))) {
                    System.err.println("Warning: unsupported chiral specification:" + node.getValue());
                    System.err.println("Will always be accepted.");
                }
                ii.isChiralityNeeded = true;
                break;
            case 8: // recursive SMARTS
                String s = node.getValue();
                // The inner SMARTS string is only scanned as text for hydrogen atoms; it is not
                // parsed here.
                if (s.indexOf("[H") != -1 || s.indexOf("#1") != -1) {
                    ii.isAllHydrogensNeeded = true;
                }
                break;
            case 9: // atom map
                ii.isMapNeeded = true;
                break;
            default:
        }
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            collectInitializationIndicator((SimpleNode) node.jjtGetChild(i), ii);
        }
    }

    /**
     * Returns whether targetAtom satisfies the expression rooted at node. qs is the query search
     * and ts the target search; most property checks index ts arrays by targetAtom.
     */
    public static boolean evaluateSmartsAtomTree(StructureSearch qs, SimpleNode node, int queryAtom, StructureSearch ts, int targetAtom) throws SearchException {

        boolean value = false;
        int sign = 1;

        switch (node.getId()) {
            // The AND case stops at the first false child. An AND with no children yields true.
            case 1: // AND
                for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                    value = evaluateSmartsAtomTree(qs, (SimpleNode) node.jjtGetChild(i), queryAtom, ts, targetAtom);
                    if (value == false) {
                        return false;
                    }
                }
                return true;

            // The OR case stops at the first true child. An OR with no children yields false.
            case 2: // OR
                for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                    value = evaluateSmartsAtomTree(qs, (SimpleNode) node.jjtGetChild(i), queryAtom, ts, targetAtom);
                    if (value == true) {
                        return true;
                    }
                }
                return false;

            case 4: // NOT

                // A chirality child returns true until every query atom is matched, so negating it
                // early would reject a partial match that could still succeed. The negation is
                // therefore skipped until the full check runs.
                if ((ts.depth < ts.qryAtoms) &&
                        ((SimpleNode) node.jjtGetChild(0)).getId() == 7) {
                    return true;
                }
                value = evaluateSmartsAtomTree(qs, (SimpleNode) node.jjtGetChild(0), queryAtom, ts, targetAtom);
                return !value;

            case 5: // leaf
                // Leaf values are a label character plus an optional number that defaults to 1;
                // for example "D3" gives 3 and "D" gives 1.
                char label = node.getValue().charAt(0);
                int qMass;
                int qHCount;
                int qCharge;
                int qEdgeCount;
                int qX;
                switch (label) {
                    case 'D':
                        qEdgeCount = 1;
                        if (node.getValue().length() > 1) {
                            qEdgeCount = Integer.parseInt(node.getValue().substring(1));
                        }
                        int atomsIdx = ts.atomIdxInAtomsArray[targetAtom];
                        // A target atom with no atoms-array entry counts as having exactly one
                        // substituent.
                        if (atomsIdx < 0) {
                            return 1 == qEdgeCount;
                        }
                        int edgeCount = ts.getSubstitutionCount(ts.atoms[atomsIdx]);
                        if (qEdgeCount != edgeCount) {
                            return false;
                        }
                        return true;
                    case 'h':
                        qHCount = 1;
                        if (node.getValue().length() > 1) {
                            qHCount = Integer.parseInt(node.getValue().substring(1));
                        }
                        // "h" compares the implicit hydrogen count of the atoms-array entry, while
                        // "H" below compares the hcount array.
                        MolAtom atom = ts.atoms[ts.atomIdxInAtomsArray[targetAtom]];
                        if (atom.getImplicitHcount() != qHCount) {
                            return false;
                        }
                        return true;
                    case 'H':
                        qHCount = 1;
                        if (node.getValue().length() > 1) {
                            qHCount = Integer.parseInt(node.getValue().substring(1));
                        }
                        if (ts.hcount[targetAtom] != qHCount) {
                            return false;
                        }
                        return true;
                    case 'v':
                        // When valence matching is off, every "v" leaf matches.
                        if (!ts.searchOptions.isValenceMatching()) {
                            return true;
                        }
                        int qV = 1;
                        if (node.getValue().length() > 1) {
                            qV = Integer.parseInt(node.getValue().substring(1));
                        }
                        if (qV != ts.valence[targetAtom]) {
                            return false;
                        }
                        return true;
                    case 'X':
                        qX = 1;
                        if (node.getValue().length() > 1) {
                            qX = Integer.parseInt(node.getValue().substring(1));
                        }
                        if (qX != ts.connection[targetAtom]) {
                            return false;
                        }
                        return true;

                    /*
                     * Ring bond count: x[<n>] - bond count <n> times in any
                     * ring (bonds), optional parameter for specifying bond
                     * count.
                     */
                    case 'x':
                        // A bare "x" requires at least one ring bond; "x2" requires exactly two.
                        if (node.getValue().length() == 1) {
                            return ts.ringBondCount[targetAtom] > 0;
                        } else {
                            final int qRBondCount = Integer.parseInt(node.getValue().substring(1));
                            return ts.ringBondCount[targetAtom] == qRBondCount;
                        }
                    case 'R':
                        int qRcount;
                        // A bare "R" asks the ring classifier, and an atom without an atoms-array
                        // entry is treated as acyclic. "R0" gives the inverse answer, and any
                        // other "Rn" compares the ring count exactly.
                        if (node.getValue().length() == 1) {
                            final int targetTempIdx = ts.atomIdxInAtomsArray[targetAtom];
                            if (-1 == targetTempIdx) {
                                return false;
                            }
                            return ts.targetRingClassifier.isRingAtom(targetTempIdx);
                        } else if ("R0".equals(node.getValue())) {
                            final int targetTempIdx = ts.atomIdxInAtomsArray[targetAtom];
                            if (-1 == targetTempIdx) {
                                return true;
                            }
                            return !ts.targetRingClassifier.isRingAtom(targetTempIdx);
                        } else {
                            qRcount = Integer.parseInt(node.getValue().substring(1));
                            if (ts.ringCount[targetAtom] != qRcount) {
                                return false;
                            }
                            return true;
                        }

                    case 'A':
                    case 'a':
                        // "a" requires aromatic value 1 and "A" requires 2, the same coding the
                        // atom case derives from symbol case.
                        final int qAromaticity = (label == 'a') ? 1 : 2;
                        return ts.aromatic[targetAtom] == qAromaticity;

                    case 'r':
                        // A bare "r" is plain ring membership; "r6" requires the smallest ring
                        // containing the atom to have six members.
                        if (node.getValue().length() == 1) {
                            final int targetTempIdx = ts.atomIdxInAtomsArray[targetAtom];

                            if (targetTempIdx < 0) {
                                return false;
                            }
                            return ts.targetRingClassifier.isRingAtom(targetTempIdx);
                        } else {
                            final int qRSize = Integer.parseInt(node.getValue().substring(1));
                            return ts.smallestRingSize[targetAtom] == qRSize;
                        }

                    case '-':
                        // A minus sign falls through into the plus case with the sign set to -1.
                        sign = -1;
                    case '+':
                        qCharge = sign;
                        // Charge matching mode 2 accepts any charge.
                        if (ts.searchOptions.getChargeMatching() == 2) {
                            return true;
                        }
                        if (node.getValue().length() != 1) {
                            // Repeated signs count by length, and a number multiplies the sign.
                            // For example, "+++" gives 3, "--" gives -2 and "-2" gives -2.
                            if ("+-".indexOf(node.getValue().charAt(1)) != -1) {
                                qCharge *= node.getValue().length();
                            } else {
                                qCharge *= Integer.parseInt(node.getValue().substring(1));
                            }
                        }
                        if (qCharge != ts.acharge[targetAtom]) {
                            return false;
                        }
                        return true;

                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        // A leading digit marks an isotope mass leaf; isotope matching mode 2
                        // accepts any mass.
                        if (ts.searchOptions.getIsotopeMatching() == 2) {
                            return true;
                        }
                        qMass = Integer.parseInt(node.getValue());
                        if (ts.isotope[targetAtom] != qMass) {
                            return false;
                        }
                        // A successful mass match clears exactIsotopeFailed unless the leaf sits
                        // directly under a NOT.
                        if (!negated(node)) {
                            ts.exactIsotopeFailed = false;
                        }
                        return true;
                    default:
                        throw new SearchException("Invalid query treenode value:\"" + node + "\"");
                }

            case 6: // atom
                String qAtom = node.getValue();
                int qAtomNo = -1;

                // The wildcard matches every target atom that isPlainH does not report.
                if (qAtom.equals("*")) {
                    return !ts.isPlainH(targetAtom);
                }
                // "#n" gives the atomic number with no aromaticity test. A symbol first has its
                // case checked, so "c" requires aromatic value 1 and "C" requires 2.
                if (qAtom.charAt(0) == '#') {
                    // atomic number
                    qAtomNo = Integer.parseInt(qAtom.substring(1));
                } else {
                    int qAromaticity;

                    qAromaticity = Character.isLowerCase(qAtom.charAt(0)) ? 1 : 2;

                    if (ts.aromatic[targetAtom] != qAromaticity) {
                        return false;
                    }

                    qAtomNo = PeriodicSystem.getAtomicNumber(qAtom);
                }
                // A query that resolves to atomic number 0 is decided by this special matom value
                // instead of the equality test below.
                if (qAtomNo == 0) {
                    return ts.matom[targetAtom] == 131;
                }
                if (ts.matom[targetAtom] != qAtomNo) {
                    return false;
                }
                // In isotope matching mode 1, a target atom with a nonzero isotope is rejected
                // when hasNotIsotopeSibling returns true for this node.
                if ((ts.searchOptions.getIsotopeMatching() == 1) && hasNotIsotopeSibling(node) && (ts.isotope[targetAtom] != 0)) {
                    return false;
                }
                // As with the mass leaf, a match not directly under NOT clears exactIsotopeFailed.
                if (!negated(node)) {
                    ts.exactIsotopeFailed = false;
                }
                return true;

            case 7: // chirality
                int qAtomStereo;
                int QParity = -1;
                int[] n;

                // checked again once all query atoms are matched
                if (ts.depth < ts.qryAtoms) {
                    // The depth check defers the real test. The flag set here asks for the
                    // chirality to be evaluated again once depth reaches the query atom count.
                    ts.needToRepeatChiralCheck = true;
                    return true;
                }

                String Qvalue = node.getValue();
                // "@" and "@@" map to parities 2 and 1, and their "?" forms map to 6 and 5. Any
                // other form is accepted without a check.
                if (Qvalue.equals("@")) {
                    QParity = 2;
                } else if (Qvalue.equals("@@")) {
                    QParity = 1;
                } else if (Qvalue.equals("@?")) {
                    QParity = 6;
                } else if (Qvalue.equals("@@?")) {
                    QParity = 5;
                } else {
                    return true;
                }

                n = new int[4];

                MolAtom qMAtom = qs.atoms[qs.atomIdxInAtomsArray[queryAtom]];
                int i;

                // Each ligand of the query atom is replaced by its index from qs.getTarget().
                // Plain hydrogens (atomic number 1, mass 0) and unused slots up to four get
                // Integer.MAX_VALUE, so they sort after every real index.
                for (i = 0; i < qMAtom.getBondCount(); i++) {
                    MolAtom neighbourMolAtom = qMAtom.getLigand(i);
                    boolean isPlainH = (neighbourMolAtom.getAtno() == 1) && (neighbourMolAtom.getMassno() == 0);

                    n[i] = isPlainH ?
                            Integer.MAX_VALUE :
                            qs.getTarget().indexOf(neighbourMolAtom);
                }
                if (i < 4) {
                    for (; i < 4; i++) {
                        n[i] = Integer.MAX_VALUE;
                    }
                }

                int parityClass = MolAtom.paritySign(n[0], n[1], n[2], n[3]);

                // When the neighbour order gives parity sign -1, "@" and "@@" swap; the "?"
                // parities 5 and 6 are left as they are.
                if (parityClass == -1) { // Swap parity
                    if (QParity == 1) { // was @@
                        QParity = 2; // now @
                    } else if (QParity == 2) { // was @
                        QParity = 1; // now @@
                    }
                }
                qAtomStereo = Search.getAtomStereo(qs.atoms[qs.atomIdxInAtomsArray[queryAtom]], QParity);
                int oldQAtomStereo = qs.atomStereo[queryAtom];
                int oldQParity = qs.parity[queryAtom];

                // The query's stored stereo and parity are overwritten only for the comparison and
                // are restored right after. The query search therefore ends unchanged whatever the
                // result.
                qs.atomStereo[queryAtom] = qAtomStereo;
                qs.parity[queryAtom] = QParity;

                boolean returnValue = ts.compareChiralities(queryAtom, targetAtom);

                qs.atomStereo[queryAtom] = oldQAtomStereo;
                qs.parity[queryAtom] = oldQParity;
                return returnValue;

            case 9: // atom map
                // An atom map places no constraint on the target atom.
                return true;
            case 8: // recursive SMARTS
                // Recursive SMARTS are delegated with the target search only; the query side is
                // not consulted.
                return isRecursiveMatching(ts, targetAtom, node.getValue());

            default:
                throw new SearchException("Invalid treenode type: " + node);
        }
    }

    /**
     * Return true if there is a LOWNOT node directly above the specified node.
     */
    private static boolean negated(SimpleNode node) {
        // Only the immediate parent is checked, so a NOT further up the tree does not count.
        SimpleNode parent = (SimpleNode) node.jjtGetParent();

        return parent != null && parent.getId() == 4;
    }

    /**
     * Returns true if the parent of the specified node is not an AND node,
     * otherwise true iff a sibling leaf holds an isotope (mass) value.
     */
    private static boolean hasNotIsotopeSibling(SimpleNode node) {
        SimpleNode parent = (SimpleNode) node.jjtGetParent();

        if (parent == null || parent.getId() != 1) {
            return true;
        }

        // Every child of the AND parent is scanned, including the node itself, but only leaves (id
        // 5) whose value starts with a digit count.
        for (int i = 0, n = parent.jjtGetNumChildren(); i < n; ++i) {
            SimpleNode sibling = (SimpleNode) parent.jjtGetChild(i);

            if (sibling.getId() == 5) {
                if (Character.isDigit(sibling.getValue().charAt(0))) {
                    return true;
                }
            }
        }
        return false;
    }

}
