/*
 * Builds reaction structures from reaction SMILES and gives cis/trans query bonds the direction
 * marks that lie next to their double bonds. readReac reads the section boundaries
 * reactionIndex1..3 from a SmilesImport, which must already hold them. It parses every formula of
 * each section with initStereo and readMol0, splits each result into fragments and adds them as
 * components of one RxnMolecule. It then writes doubleBondFixes, molHasRing and fieldBeginIndex
 * back to that SmilesImport. setupQueryStringsForCT finds each matching query bond's text in the
 * SMILES and looks for an '=' beside it, using findMatching to step over brackets and branches. It
 * then hands off to locateCTBondBefore or locateCTBondAfter, and flipBondInString reverses marks
 * read through a branch.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.util.BitSet;

public class SmilesImportX {
    /**
     * Reads in reaction SMILES.
     *
     * @param molObj the dest of import, need not be empty
     * @return returns false if one of the molecules could not be parsed
     */
    static boolean readReac(SmilesImport smilesImport, String smiles, Molecule molObj) throws IOException {
        // reac receives the components; rgm is set only when the destination is an RgMolecule,
        // whose root then holds the reaction.
        RxnMolecule reac = null;
        RgMolecule rgm = null;
        if (molObj instanceof RxnMolecule) {
            reac = (RxnMolecule) molObj;
        } else if (molObj instanceof RgMolecule) {
            rgm = (RgMolecule) molObj;
            Molecule rgmRoot = rgm.getRoot();
            if (rgmRoot instanceof RxnMolecule) {
                reac = (RxnMolecule) rgmRoot;
            } else {
                MPropertyContainer pc = molObj.properties();
                // The R-group root is not a reaction, so a new RxnMolecule is created and
                // installed as root before any component is added.
                reac = new RxnMolecule();
                rgm.setRoot(reac);
                MPropertyContainer rootPC = rgm.properties();
                String[] keys = pc.getKeys();
                for (int i = 0; i < keys.length; i++) {
                    rootPC.set(keys[i], pc.get(keys[i]));
                }
            }
            rgm.setDim(0);
            rgm.setInputFormat(molObj.getInputFormat()); //smiles
        }
        // Reached only when molObj is neither an RxnMolecule nor an RgMolecule, because the
        // RgMolecule branch always assigns reac.
        if (reac == null) {
            throw new MolFormatException("Cannot import reaction SMILES into non-reaction molecule");
        }
        reac.setDim(0);

        String[] resultSides = new String[3];
        // Side 0 is the text before end1, side 1 the text between end2 and end3, side 2 the text
        // between end1 and end2, and k passes the same index to addComponent. Example: "CC>O>CO"
        // with indexes 2, 4, 7 gives sides "CC", "CO" and "O".
        int end1 = smilesImport.reactionIndex1;
        int end2 = smilesImport.reactionIndex2;
        int end3 = smilesImport.reactionIndex3;
        resultSides[0] = smiles.substring(0, end1);
        resultSides[1] = smiles.substring(end2 + 1, end3); //right
        resultSides[2] = smiles.substring(end1 + 1, end2); //agent

        boolean result = true;
        boolean doubleBondFixes = false;
        boolean molHasRing = false;
        int fieldBeginIndex = 0;

        for (int k = 0; k < 3; k++) { //reactants, agents, products
            Molecule tmpResult;
            int start_index = 0; //index of molecule (can be second in each side)
            // index of last character in compound of reactant,agent,product
            int end_index = 0;
            // An empty side skips this loop and adds no components. A side is cut again at each
            // '>' from start_index; when none is left, end_index is -1, the rest is the last
            // formula and the loop ends.
            while (end_index >= 0
                    && start_index < resultSides[k].length()) {
                String formula;
                end_index = resultSides[k].indexOf('>', start_index);
                if (end_index >= 0) {
                    formula = resultSides[k].substring(start_index,
                            end_index);
                } else { //last component in the section
                    formula = resultSides[k].substring(start_index);
                }
                start_index = end_index + 1;//index of start of next

                tmpResult = new Molecule();

                smilesImport.initStereo(formula);
                boolean ok = smilesImport.readMol0(formula, tmpResult);

                // One failed formula makes the whole result false, but the remaining formulas are
                // still parsed; the parser flags are ORed so that a flag raised by any formula
                // survives.
                result &= ok;
                doubleBondFixes |= smilesImport.doubleBondFixes;
                molHasRing |= smilesImport.molHasRing;

                if (tmpResult.isAbsStereo()) {
                    reac.setAbsStereo(true);
                }

                //read (multi)molecule and add components to reaction
                int fragmentCount = tmpResult.getFragCount();
                int atomCount = tmpResult.getAtomCount();
                int bondCount = tmpResult.getBondCount();
                int[] fragmentIds = tmpResult.getFragIds();

                // Each pass takes the fragment id of the first atom not yet marked -1 and moves
                // every atom with that id. Marking them -1 makes the next pass pick a new id.
                // Example: ids {0,1,0} give a fragment of atoms 0 and 2, then one of atom 1.
                for (int i = 0; i < fragmentCount; i++) {
                    //create fragment
                    Molecule fragment = new Molecule();
                    fragment.setDim(0);

                    //determine the id of fragment
                    int fragId = -1;
                    for (int j = 0; j < atomCount && fragId < 0; j++) {
                        if (fragmentIds[j] >= 0) {
                            fragId = fragmentIds[j];
                        }
                    }

                    //copy atoms belonging to fragment in molecule
                    for (int j = 0; j < atomCount; j++) {
                        if (fragmentIds[j] == fragId) {
                            fragment.add(tmpResult.getAtom(j));
                            fragmentIds[j] = -1; //atom processed
                        }
                    }

                    //copy bonds belonging to fragment in molecule
                    for (int j = 0; j < bondCount; j++) {
                        MolBond bond = tmpResult.getBond(j);

                        // Checking only the first atom is enough when both ends of a bond share a
                        // fragment id.
                        if (fragment.contains(bond.getAtom1())) {
                            fragment.add(bond);
                        }
                    }

                    // set the InputFormat of the fragment
                    fragment.setInputFormat(reac.getInputFormat());

                    reac.addComponent(fragment, k);

                } //end of for fragments

            } //end of single reactant/reagent of curr type k

        } //end of 3 types (reactants, reagents, products)

        // Data fields start right after end3 when text follows it; otherwise the index is 0.
        smilesImport.fieldBeginIndex = smiles.length() > end3 ? end3 + 1 : 0;


        // Installs the reaction as root and carries its absolute-stereo flag up to the RgMolecule.
        if (rgm != null) { // molObj is an RgMolecule
            rgm.setRoot(reac);
            if (reac.isAbsStereo()) {
                rgm.setAbsStereo(true);
            }
        }
        // The combined flags replace whatever the last parsed formula left in smilesImport.
        smilesImport.doubleBondFixes = doubleBondFixes;
        smilesImport.molHasRing = molHasRing;

        return result;
    }

    /**
     * Sets up query strings for stereobonds in order to '/' and '\' be
     * associated with query atoms.
     */
    static void setupQueryStringsForCT(MoleculeGraph molObj,
                                       String smiles, int bondToStringMap[]) {
        //we need to consider only queryBonds
        int numberOfQueryBonds = 0;
        // Two passes over the bonds: the first counts the bonds for which
        // checkUpDownBondInQueryString is not -1, the second stores their indexes in bond order.
        for (int idx = 0; idx < molObj.getBondCount(); idx++) {
            if (SmilesImport.checkUpDownBondInQueryString(molObj.getBond(idx).getQuerystr()) != -1) {
                numberOfQueryBonds++;
            }
        }
        int bondToStringIdxArray[] = new int[numberOfQueryBonds];
        int bnum = 0;
        for (int idx = 0; idx < molObj.getBondCount(); idx++) {
            if (SmilesImport.checkUpDownBondInQueryString(molObj.getBond(idx).getQuerystr()) != -1) {
                bondToStringIdxArray[bnum++] = idx;
            }
        }

        // Marks text positions already claimed, so that two bonds with the same query string map
        // to different occurrences.
        BitSet bitSet = new BitSet(smiles.length()); // positions of query strings already matched
        for (int mapCtr = 0; mapCtr < bondToStringIdxArray.length; mapCtr++) {
            QueryBond qBond = (QueryBond) molObj.getBond(bondToStringIdxArray[mapCtr]);

            String queryString = qBond.getQuerystr();
            int queryPos = smiles.indexOf(queryString);
            // Example: if the query text occurs at positions 3 and 9, the first bond takes 3 and
            // the second skips 3 and takes 9.
            while (bitSet.get(queryPos)) {
                queryPos = smiles.indexOf(queryString, queryPos + 1);
            }
            bitSet.set(queryPos);

            //	check neigh backbone bond
            int bondEnd = -1;
            // A double bond just before the preceding atom, as in "C=C/C" with the query at 3 and
            // '=' at 1. It may also sit one character further back, as in "C=C(/C" with '=' at 1
            // and the query at 4.
            if (queryPos - 2 >= 0 && smiles.charAt(queryPos - 2) == '=') {
                bondEnd = queryPos - 2;
            } else if (queryPos - 3 >= 0 && smiles.charAt(queryPos - 3) == '=') { //	...branch
                bondEnd = queryPos - 3;
            }
            // The same checks for a bracket atom before the query: findMatching searches back from
            // after the ']' for its '[' and tests the character before it for '='.
            if (bondEnd == -1 && queryPos - 2 >= 0 && smiles.charAt(queryPos - 2) == ']') {
                int idx = findMatching(smiles, queryPos - 1, '[', ']', -1);
                if (idx - 1 >= 0 && smiles.charAt(idx - 1) == '=') {
                    bondEnd = idx - 1;
                }
            }
            if (bondEnd == -1 && queryPos - 3 >= 0 && smiles.charAt(queryPos - 3) == ']') {
                int idx = findMatching(smiles, queryPos - 2, '[', ']', -1);
                if (idx - 1 >= 0 && smiles.charAt(idx - 1) == '=') {
                    bondEnd = idx - 1;
                }
            }
            if (bondEnd != -1) {
                locateCTBondBefore(molObj, smiles, bondEnd, bondToStringMap);
            }

            //	check neigh branch bond
            int queryEnd = queryPos + queryString.length() - 1;
            bondEnd = -1;
            // Branch opened just before the query: findMatching finds the ')' that closes it. An
            // '=' after that ')' is the double bond, as in "C(/C)=C" with '=' at 5, and the stored
            // query is then reversed from '/' to '\'.
            if (queryPos - 1 >= 0 && smiles.charAt(queryPos - 1) == '(') { //	'('BOND bondEnd
                int i = findMatching(smiles, queryPos, ')', '(', 1);
                if (i != -1 && i + 1 < smiles.length() && smiles.charAt(i + 1) == '=') {
                    bondEnd = i + 1;
                    // the branch bond points the other way
                    qBond.setQuerystr(flipBondInString(queryString));
                }
            }
            // Double bond right after the next atom, as in "/C=C" with the query at 0 and '=' at
            // 2.
            if (bondEnd == -1 && queryEnd + 2 < smiles.length() && smiles.charAt(queryEnd + 2) == '=') {
                bondEnd = queryEnd + 2;
            }
            if (bondEnd == -1 && queryEnd + 1 < smiles.length() && smiles.charAt(queryEnd + 1) == '[') {
                int i = findMatching(smiles, queryEnd, ']', '[', 1);
                if (i != -1 && i + 1 < smiles.length() && smiles.charAt(i + 1) == '=') {
                    bondEnd = i + 1;
                }
            }
            if (bondEnd != -1) {
                locateCTBondAfter(molObj, smiles, bondEnd, bondToStringMap);
            }
        }
    }

    /**
     * Walks left from the double bond to the nearest '/' or '\'. It gives the bond found through
     * b_s_idx at len - idx that mark as its query string, unless the bond already has one. Only
     * the first QueryBond reached is changed.
     */
    private static void locateCTBondBefore(MoleculeGraph molObj, String smiles, int bondEnd, int b_s_idx[]) {
        int len = smiles.length();
        for (int idx = bondEnd - 1; idx >= 0; idx--) {
            char ch = smiles.charAt(idx);
            if (ch == '\\' || ch == '/') {
                if (molObj.getBond(b_s_idx[len - idx]) instanceof QueryBond) {
                    QueryBond qb = (QueryBond) molObj.getBond(b_s_idx[len - idx]);
                    if (qb.getQuerystr() == null) {
                        qb.setQuerystr(String.valueOf(ch)); // sets Querystr to '\\' or '/'
                    }
                    return;
                }
            } else if (ch == ']') {
                // On a closing bracket or parenthesis, idx jumps to the position findMatching
                // returns, and the loop's decrement continues from there.
                idx = findMatching(smiles, idx, '[', ']', -1);
            } else if (ch == ')') {
                idx = findMatching(smiles, idx, '(', ')', -1) - 2;
            }
        }
    }

    /**
     * Walks right from the double bond to the first '/' or '\'. It sets that mark as the query
     * string only when the bond has none, then stops.
     */
    private static void locateCTBondAfter(MoleculeGraph molObj, String smiles, int bondEnd, int b_s_idx[]) {
        int len = smiles.length();
        for (int idx = bondEnd + 1; idx < len; idx++) {
            char ch = smiles.charAt(idx);
            if (ch == '\\' || ch == '/') {
                if (molObj.getBond(b_s_idx[len - idx]) instanceof QueryBond) {
                    QueryBond qb = (QueryBond) molObj.getBond(b_s_idx[idx]);
                    // setFlags(1, 15) is applied only to bonds whose type is 1, whether or not
                    // their query string was already set.
                    boolean single = qb.getType() == 1;
                    if (qb.getQuerystr() == null) {
                        qb.setQuerystr(String.valueOf(ch));
                    }
                    if (single) {
                        qb.setFlags(1, 15);
                    }
                    return;
                }
            } else if (ch == '[') {
                // A bracket atom is passed over to its closing ']'; if none is found, the search
                // gives up.
                idx = findMatching(smiles, idx + 1, ']', '[', 1);
                if (idx == -1) {
                    return;
                }
            }
        }
    }

    /**
     * Scans from idx in the direction of step, counting each oppositeChar as one level of nesting,
     * and returns the first startChar found at level zero, or -1. Example: "(C(O)N)" from 1 with
     * ')' and '(' returns 6, because the ')' at 4 closes the inner '('.
     */
    private static int findMatching(String smi, int idx, char startChar, char oppositeChar, int step) {
        int count = 0;
        for (int i = idx; i >= 0 && i < smi.length(); i += step) {
            if (smi.charAt(i) == startChar) { //	'['
                if (count == 0) {
                    return i; //	matching ']'
                } else {
                    count--;
                }
            } else if (smi.charAt(i) == oppositeChar) { //	']'
                count++;
            }
        }
        return -1; //	no braces
    }

    /**
     * Swaps '/' and '\' and keeps every other character, so "/" becomes "\".
     */
    private static String flipBondInString(String q) {
        char[] result = q.toCharArray();
        for (int i = 0; i < result.length; i++) {
            char ch = result[i];
            if (ch == '/') {
                result[i] = '\\';
            } else if (ch == '\\') {
                result[i] = '/';
            }
        }
        return new String(result);
    }

}
