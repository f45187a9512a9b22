package beldetia.sss.search;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.MolHandler;
import beldetia.util.RingClassifier;

class StructureSearch extends Search {

    int[] matom;
    boolean    hasQueryProperty    = false;
    MolAtom[]    atoms;
    int[]	    atomIdxInAtomsArray;
    /**
     * Every Length field stays -1 until its array is filled, and the comparisons read an array
     * only when its length is positive.
     */
    int		    atomIdxInAtomsArrayLength	= -1;
    private	int[]	lst;
    private	int[]	lstcnt;
    private	int[]	lstidx;
    int[] hcount;
    int[]	    connection;
    private	int		connectionLength            = -1;
    int[]	    explConnection;
    private	int		explConnectionLength        = -1;
    int[]	    valence;
    private	int		valenceLength               = -1;
    int[]	    hydrogen;
    private	int		hydrogenLength              = -1;
    private	int[]	hydrogenGreaterRelation;
    int[]	    implH;
    private	int		implHLength                 = -1;
    int[]	    aromatic;
    private	int		aromaticLength              = -1;
                        // for saving the ring information for query atoms
    int[]	    ringCount;               // only ringCount
    private	int		ringCountLength             = -1;
    int[]	    smallestRingSize;        // only ring size
    private	int		smallestRingSizeLength      = -1;
                        // for saving substitution count information
    private int[]	substCount;
    private	int		substCountLength            = -1;
    int[]     ringBondCount;
    private int		ringBondCountLength	        = -1;
    private boolean hasUnSaturatedFlag = false;

    // The related substructure if any

    protected StructureSearch sub       = null;

    protected Molecule   molecule;

    private boolean          optIsExactQueryAtomMatching = false;

    public SimpleNode[] smartsAtomTrees = null;

    InitializationIndicator targetInit  = new InitializationIndicator();
    RingClassifier   targetRingClassifier = null;

    private	int[]	lPCount;
    private boolean hasLP;

    // Whether the query atom may be matched to a hydrogen atom.
    private final boolean canMatchToH(int queryAtom, boolean toPlainH) {
        int idx;
        switch (matom[queryAtom]) {
            case 1:
            case 133:
            case 134:
            case 138:
                return true;

            case 128:
                idx = lstidx[queryAtom];
                for (int i = 0; i < lstcnt[queryAtom]; ++i)
                    if (lst[idx + i] == 1)
                        return true;
                return false;

            // A list containing 1 rejects the match. Otherwise a query read from a non-Daylight
            // format matches at once, and a Daylight query falls through to the SMARTS check
            // below.
            case 129:
                idx = lstidx[queryAtom];
                for (int i = 0; i < lstcnt[queryAtom]; ++i)
                    if (lst[idx + i] == 1)
                        return false;
                if (!MolHandler.isDaylightFormat(molecule.getInputFormat()))
                    return true;
                break;

            case 136:
                int atomIdx = atomIdxInAtomsArray[queryAtom];
                if (atomIdx == -1)
                    return false;
                int qPseudoIdx = this.getSpecialPseudoIndex(this.atomIdxInAtomsArray[queryAtom]);
                // Only these special pseudo indices can stand for a hydrogen.
                return qPseudoIdx == 0 || qPseudoIdx == 1 || qPseudoIdx == 21 || qPseudoIdx == 19 || qPseudoIdx == 23;

            case 131:
                break;

            default:
                return false;
        }

        // Without an explicit hydrogen reference, hydrogen can be matched only when a non-plain
        // hydrogen is asked for and the target came from a Daylight format.
        if (!this.hasHReferenceInSMARTS(queryAtom)) {
            if (toPlainH || !MolHandler.isDaylightFormat(this.getTarget().getInputFormat())) {
                return false;
            }
        }

        return true;
    }       /* canMatchToH() */

    private boolean hasHReferenceInSMARTS(int queryAtom) {
        // A SMARTS reference counts only when the search needs all hydrogens; the query string is
        // checked as plain text.
        if (this.smartsAtomTrees == null || this.smartsAtomTrees[queryAtom] == null || !this.targetInit.isAllHydrogensNeeded) {
            return false;
        }
        String querystr = this.atoms[this.atomIdxInAtomsArray[queryAtom]].getQuerystr();
        return querystr.indexOf("#1") != -1 || querystr.indexOf("[H") != -1;
    }

    private boolean isPseudoMatching(int queryAtom, int targetAtom) {

        //PSEUDO atoms
        int qmi = sub.atomIdxInAtomsArray[queryAtom];
        // A non-pseudo query never restricts the match; a pseudo query needs a pseudo target with
        // the same alias, ignoring case.
        boolean isQNotPseudo = (qmi == -1 || sub.atoms[qmi] == null || !sub.atoms[qmi].isPseudo());
        if (isQNotPseudo) {
            return true;
        }

        int tmi = atomIdxInAtomsArray[targetAtom];
        if (tmi == -1 || atoms[tmi] == null || !atoms[tmi].isPseudo()) {
            return false;
        }

        if (!sub.atoms[qmi].getAliasstr().equalsIgnoreCase(atoms[tmi].getAliasstr())) {
            return false;
        }
        return true;
    }

    private boolean isSpecialPseudoMatching(int queryAtom, int targetAtom) {
        //PSEUDO atoms
        int qmi = sub.atomIdxInAtomsArray[queryAtom];
        boolean isQNotPseudo = (qmi == -1 || sub.atoms[qmi] == null || !sub.atoms[qmi].isPseudo());
        if (isQNotPseudo) {
            return true;
        }
        String qAlias = sub.atoms[qmi].getAliasstr().toUpperCase();        // we allow Pa==pa.
        int qPseudoIdx = this.getSpecialPseudoIndex(qAlias);

        int tmi = atomIdxInAtomsArray[targetAtom];
        boolean isTNotPseudo = (tmi == -1 || atoms[tmi] == null || !atoms[tmi].isPseudo());

        String specialMatch = searchOptions.getExactSpecialAtomMatching();
        if (specialMatch != null && (specialMatch.length() > 0)) {

            // The list is split on commas without trimming, so an entry with surrounding spaces
            // never equals an alias. A listed alias is compared by alias alone, bypassing the
            // special index rules.
            String[] list = specialMatch.split(",");
            for (int i = 0; i < list.length; i++) {
                if (qAlias.equalsIgnoreCase(list[i])) {
                    return isPseudoMatching(queryAtom, targetAtom);
                }
            }

        }

        // SpecialPseudoIndex	0 matches everything
        // SpecialPseudoIndex	-1 means other alias, so it should match with the same alias
        if (qPseudoIdx == 0) {
            return true;
        }

        // if targetAtom is not a pseudoAtom:
        if (isTNotPseudo) {
            int targetAtomType = matom[targetAtom];

            // Any atom type above 109 never matches a special pseudo query unless the target is
            // itself a pseudo atom.
            if (targetAtomType > 109) {
                return false;
            }

            switch (qPseudoIdx) {
                case -1:
                    return false;

                case 17:
                    // Breaking here leaves only the halogen check below, so case 17 accepts any
                    // column-17 element.
                    break;

                case 19:
                    // no carbons
                    if (targetAtomType == 6) {
                        return false;
                    }
                    return true;

                case 21:
                    // hydrogens
                    if (targetAtomType == 1) {
                        return true;
                    }
                // Case 21 falls through into case 20, so a non-hydrogen target must then be a
                // known metal: hydrogen or metal matches.
                case 20:
                    // known metals
                    if (PeriodicSystem.isMetal(targetAtomType)) {
                        return true;
                    }
                    return false;

                case 23:
                    // hydrogens
                    if (targetAtomType == 1) {
                        return true;
                    }
                // Case 23 falls through into case 22: hydrogen matches, astatine is rejected, and
                // anything else goes on to the halogen check below.
                case 22:
                    // not astatine
                    if (targetAtomType == 85) {
                        return false;
                    }
                    break;

                default:
                    // periodic table group
                    if (qPseudoIdx < 19 && qPseudoIdx == PeriodicSystem.getColumn(targetAtomType)) {
                        return true;
                    }
                    return false;
            }

            // halogens
            if (PeriodicSystem.getColumn(targetAtomType) == 17) {
                return true;
            }
            return false;
        }

        //targetAtom is a  pseudo Atom

        String tAlias = atoms[tmi].getAliasstr().toUpperCase();
        int tPseudoIdx = this.getSpecialPseudoIndex(tAlias);
        // Two pseudo atoms match when their special indices agree; for index -1 the upper-cased
        // aliases must also be equal.
        if (qPseudoIdx == tPseudoIdx) {
            if (qPseudoIdx == -1) {
                return tAlias.equals(qAlias);
            } else {
                return true;
            }
        }
        return false;
    }

    protected boolean compareAromaticity(int queryAtom, int targetAtom) {
        int aroQ = 0;
        int aroT = 0;
        if (sub.aromaticLength > 0) {
            aroQ = sub.aromatic[queryAtom];
        }
        if (aromaticLength > 0) {
            aroT = aromatic[targetAtom];
        }

        if (optIsExactQueryAtomMatching) {
            // Exact mode first requires the bits from 5 upward to agree; they are then masked out
            // for the ordinary comparison.
            int aroQQ = aroQ >> 5;
            int aroQT = aroT >> 5;
            if (aroQQ != aroQT) {
                return false;
            }
        }

        // bits 5 and 6 are ignored here; a target value of 3 matches any query
        aroQ &= ~0x60;
        aroT &= ~0x60;
        // A query without aromaticity matches anything, and a target value of 3 matches every
        // query. Example: query 0x21 and target 0x01 compare as 1 and 1.
        if (aroQ == 0) {
            return true;
        }
        if (aroT == 3) {
            return true;
        }
        if (aroQ == aroT) {
            return true;
        }
        return false;
    }

    protected boolean compareAtomQueryProperties(int queryAtom, int targetAtom) throws SearchException {

        // Exact mode demands equality of every property, including an unset one: a query without a
        // value (-1) fails against a target that has one.
        if (optIsExactQueryAtomMatching) {
            int conQ = -1;
            int conT = -1;
            if (sub.connectionLength > 0) {
                conQ = sub.connection[queryAtom];
            }
            if (connectionLength > 0) {
                conT = connection[targetAtom];
            }
            if (conQ != conT) {
                return false;
            }

            int valQ = -1;
            int valT = -1;
            if (sub.valenceLength > 0) {
                valQ = sub.valence[queryAtom];
            }
            if (valenceLength > 0) {
                valT = valence[targetAtom];
            }
            // Stored valences may differ only in how they were recorded, so the atoms' own
            // valences decide; a missing atom counts as 1.
            if (valQ != valT) {
                // fall back to the valence of the atoms themselves
                MolAtom qAtom = sub.getAtom(queryAtom);
                if (qAtom != null) {
                    valQ = qAtom.getValence();
                } else {
                    valQ = 1;
                }

                MolAtom tAtom = getAtom(targetAtom);
                if (tAtom != null) {
                    valT = tAtom.getValence();
                } else {
                    valT = 1;
                }

                if (valQ != valT) {
                    return false;
                }
            }

            int rcoQ = -1;
            int rcoT = -1;
            if (sub.ringCountLength > 0) {
                rcoQ = sub.ringCount[queryAtom];
            }
            if (ringCountLength > 0) {
                rcoT = ringCount[targetAtom];
            }
            if (rcoQ != rcoT) {
                return false;
            }

            int srsQ = -1;
            int srsT = -1;
            if (sub.smallestRingSizeLength > 0) {
                srsQ = sub.smallestRingSize[queryAtom];
            }
            if (smallestRingSizeLength > 0) {
                srsT = smallestRingSize[targetAtom];
            }
            if (srsQ != srsT) {
                return false;
            }

            int hydQ = -1;
            int hydT = -1;
            // 61 is the default relation, so two sides that both lack hydrogen data still compare
            // equal.
            int hydQR = 61;
            int hydTR = 61;
            if (sub.hydrogenLength > 0) {
                hydQ = sub.hydrogen[queryAtom];
                hydQR = sub.hydrogenGreaterRelation[queryAtom];
            }
            if (hydrogenLength > 0) {
                hydT = hydrogen[targetAtom];
                hydTR = hydrogenGreaterRelation[targetAtom];
            }
            if (hydQR != hydTR || hydQ != hydT) {
                return false;
            }

            int implHQ = -1;
            int implHT = -1;
            if (sub.implHLength > 0) {
                implHQ = sub.implH[queryAtom];
            }
            if (implHLength > 0) {
                implHT = implH[targetAtom];
            }
            if (implHQ != implHT) {
                return false;
            }

            int explCQ = -1;
            int explCT = -1;
            if (sub.explConnectionLength > 0) {
                explCQ = sub.explConnection[queryAtom];
            }
            if (explConnectionLength > 0) {
                explCT = explConnection[targetAtom];
            }

            if (explCQ != explCT) {
                return false;
            }

            if (!isSubstCountOK(queryAtom, targetAtom, -1)) {
                return false;
            }

            int rbQ = -1;
            int rbT = -1;
            if (sub.ringBondCountLength > 0) {
                rbQ = ((StructureSearch) sub).ringBondCount[queryAtom];
            }
            if (ringBondCountLength > 0) {
                rbT = ringBondCount[targetAtom];
            }

            if (rbQ != rbT) {
                return false;
            }

            int uQ = -1;
            int uT = -1;
            if (sub.hasUnSaturatedFlag && sub.atomIdxInAtomsArray[queryAtom] >= 0) {
                MolAtom atom = sub.atoms[sub.atomIdxInAtomsArray[queryAtom]];
                uQ = atom.getQPropAsInt("u");
            }
            if (hasUnSaturatedFlag && this.atomIdxInAtomsArray[targetAtom] >= 0) {
                MolAtom atom = this.atoms[this.atomIdxInAtomsArray[targetAtom]];
                uT = atom.getQPropAsInt("u");
            }
            if (uQ != uT) {
                return false;
            }
            if (sub.hasLP || hasLP) {
                int qLPCount = (sub.hasLP) ? sub.lPCount[queryAtom] : 0;
                int tLPCount = (hasLP) ? lPCount[targetAtom] : 0;
                if (qLPCount != tLPCount) {
                    // a side without stored lone pair counts falls back to the molecule's own count
                    if (qLPCount == 0) {
                        int mqa = sub.atomIdxInAtomsArray[queryAtom];
                        if (mqa >= 0) {
                            qLPCount = sub.molecule.getLonePairCount(mqa);
                        }
                    }
                    if (tLPCount == 0) {
                        int mta = this.atomIdxInAtomsArray[targetAtom];
                        if (mta >= 0) {
                            tLPCount = molecule.getLonePairCount(mta);
                        }
                    }

                    if (qLPCount != tLPCount) {
                        return false;
                    }
                }
            }

            return true;
        }

        if (sub.hasQueryProperty) {

            if (sub.connectionLength > 0 && sub.connection[queryAtom] != -1 && connection[targetAtom] != sub.connection[queryAtom]) {
                return false;
            }
            if (sub.explConnectionLength > 0 && sub.explConnection[queryAtom] != -1 && sub.explConnection[queryAtom] != explConnection[targetAtom]) {
                return false;
            }

            // Valence is compared only when the search option asks for it.
            if (searchOptions.isValenceMatching() && sub.valenceLength > 0 && sub.valence[queryAtom] != -1 && valence[targetAtom] != sub.valence[queryAtom]) {
                return false;
            }

            // relation 61 is '=', 62 is '>'
            if (sub.hydrogenLength > 0 && sub.hydrogen[queryAtom] != -1
                    && ((sub.hydrogenGreaterRelation[queryAtom] == 61 && hcount[targetAtom] != sub.hydrogen[queryAtom])
                    || (sub.hydrogenGreaterRelation[queryAtom] == 62 && hcount[targetAtom] < sub.hydrogen[queryAtom]))) {
                return false;
            }

            if (sub.implHLength > 0 && sub.implH[queryAtom] != -1) {
                // The implicit hydrogen count is read from the target atom itself, and counts as 0
                // when there is none.
                int atomidx = this.atomIdxInAtomsArray[targetAtom];
                int implHT = 0;
                if (atomidx >= 0) {
                    MolAtom atom = this.atoms[atomidx];
                    implHT = atom.getImplicitHcount();
                }
                if (implHT != sub.implH[queryAtom]) {
                    return false;
                }
            }

            if (sub.smallestRingSizeLength > 0 && sub.smallestRingSize[queryAtom] != -1 && sub.smallestRingSize[queryAtom] != smallestRingSize[targetAtom]) {
                return false;
            }

            if (sub.ringCountLength > 0 && sub.ringCount[queryAtom] != -1) {
                // 256 asks for any ring atom and 0 for a chain atom. A target without a molecule
                // atom index passes both of these checks.
                if (sub.ringCount[queryAtom] == 256) {
                    if (this.atomIdxInAtomsArray[targetAtom] >= 0 && !this.targetRingClassifier.isRingAtom(this.atomIdxInAtomsArray[targetAtom])) {
                        return false;
                    }
                } else if (sub.ringCount[queryAtom] == 0) {
                    if ((this.atomIdxInAtomsArray[targetAtom] >= 0) && (this.targetRingClassifier.isRingAtom(this.atomIdxInAtomsArray[targetAtom]))) {
                        return false;
                    }
                } else if (sub.ringCount[queryAtom] != ringCount[targetAtom]) {
                    return false;
                }
            }

            if (!isSubstCountOK(queryAtom, targetAtom, -1)) {
                return false;
            }

            if (sub.ringBondCountLength > 0 && ((StructureSearch) sub).ringBondCount[queryAtom] != -1) {

                int actRbQ = ((StructureSearch) sub).ringBondCount[queryAtom];
                int actRbT = ringBondCount[targetAtom];
                // A query value of 1000 or more asks for exactly value - 1000 ring bonds, so 1004
                // matches only 4. A plain 4 also matches 5 or more.
                if (actRbQ >= 1000) {
                    actRbQ -= 1000;
                } else if (actRbQ == 4 && actRbT > 4) {
                    actRbT = 4;
                }
                if ((actRbQ != actRbT)) {
                    return false;
                }
            }

            if (sub.hasUnSaturatedFlag && sub.atomIdxInAtomsArray[queryAtom] >= 0) {
                MolAtom atom = sub.atoms[sub.atomIdxInAtomsArray[queryAtom]];
                int uQ = atom.getQPropAsInt("u");
                // Only u == 1 constrains the target; other values are ignored here.
                if (uQ == 1 && !isUnsaturatedAtom(targetAtom)) {
                    return false;
                }
            }

            // When a SMARTS tree exists its result is final, and the lone pair check below is
            // skipped.
            if (sub.smartsAtomTrees != null && sub.atomIdxInAtomsArray[queryAtom] != -1
                    && sub.smartsAtomTrees[sub.atomIdxInAtomsArray[queryAtom]] != null) {
                SimpleNode node = sub.smartsAtomTrees[sub.atomIdxInAtomsArray[queryAtom]];
                return SmartsAtomMatcher.evaluateSmartsAtomTree(sub, node, queryAtom, this, targetAtom);
            }
            if (sub.hasLP) {
                // Outside exact mode the target needs at least as many lone pairs as the query.
                if (sub.lPCount[queryAtom] > lPCount[targetAtom]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * tSubstCount is the fallback target count; it is used as given when tInd is -1 or, in exact
     * mode, when no target counts are stored.
     */
    boolean isSubstCountOK(int qInd, int tInd, int tSubstCount) {
        if (optIsExactQueryAtomMatching) {
            int qSubstCount = -1;
            if (sub.substCountLength > 0) {
                qSubstCount = sub.substCount[qInd];
            }
            if (substCountLength > 0 && tInd != -1) {
                tSubstCount = substCount[tInd];
            }
            if (qSubstCount != tSubstCount) {
                return false;

            }
            return true;
        }

        if (sub.substCountLength > 0 && sub.substCount[qInd] != -1) {
            tSubstCount = (tInd != -1) ? this.substCount[tInd] : tSubstCount;
            // Encoded form, for example 1002001: value 2001 gives qSubst 2 and qCanBeH 1, so a
            // target with 1 or 2 substituents passes and 0 or 3 fails.
            if (sub.substCount[qInd] >= 1000000) {
                int value = sub.substCount[qInd] - 1000000;
                // value is 1000 * substituent count + count of those that may be hydrogen
                int qSubst = value / 1000;
                int qCanBeH = value % 1000;
                if (tSubstCount > qSubst) {
                    return false;
                }
                if (tSubstCount < qSubst - qCanBeH) {
                    return false;
                }
            } else {

                int qSubst = sub.substCount[qInd];
                // A query count of 6 means "6 or more": a target with 8 is clamped to 6 and
                // passes.
                if (qSubst == 6 && tSubstCount > 6) {
                    tSubstCount = 6;
                }
                if (qSubst != tSubstCount) {
                    return false;
                }
            }
        }
        return true;
    }

    int getExplicitBondCount(int targetAtom) {
        int atomsIdx = atomIdxInAtomsArray[targetAtom];
        int edgeCount;
        // An atom with no molecule atom has no explicit bonds.
        if (atomsIdx < 0) {
            edgeCount = 0;
        } else {
            edgeCount = atoms[atomsIdx].getBondCount();
        }
        return edgeCount;
    }

    private MolAtom getAtom(int atom) {
        // Returns null for indices past the stored length and for atoms with no molecule atom
        // (-1).
        if (atom < atomIdxInAtomsArrayLength) {
            int atomsIdx = atomIdxInAtomsArray[atom];
            if (atomsIdx != -1) {
                return atoms[atomsIdx];
            }
        }
        return null;
    }

    private final boolean isUnsaturatedAtom(int targetAtom) {
        if (this.atomIdxInAtomsArray[targetAtom] >= 0) {
            MolAtom atom = this.atoms[this.atomIdxInAtomsArray[targetAtom]];
            int bondCount = atom.getBondCount();
            for (int i = 0; i < bondCount; ++i) {
                int type = atom.getBond(i).getType();
                // double, triple or aromatic bond
                if (type == 2 || type == 3 || type == 4) {
                    return true;
                }
            }
        }
        return false;
    }

}
