/*
 * Restricts bond matching for query bonds that carry reacting-center flags (the 0xf000 bits) when
 * the target is a reaction. Setting a target builds tRc, a value for each target bond taken from
 * the reaction's changing-bond data. compareBonds masks the query bond's flags and tests them
 * against that value. Bonds that have no original target bond get their value from the hydrogen
 * counts of atom-mapped counterparts instead.
 */
package beldetia.sss.search;

import beldetia.reaction.Reaction;
import beldetia.reaction.ReactionException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.ArrayTools;

import java.util.Arrays;

public class ReactingCenterComparator extends MolComparator {

    int[] qRc;
    /**
     * Reacting-center value for each original target bond: 0 for unchanged, 8192 or 12288 for
     * changing bonds.
     */
    int[] tRc;

    Reaction reaction = null;

    /**
     * Stays false for targets that are not RxnMolecule instances, and compareBonds then accepts
     * every bond.
     */
    private boolean isReaction = true;

    /**
     * checks if there is a bond with reactin center flag
     */
    private boolean hasRc(Molecule m) {
        int nb = m.getBondCount();
        for (int i = 0; i < nb; i++) {
            MolBond b = m.getBond(i);
            int rc = b.getFlags() & 0xf000;
            if (rc != 0) {
                return true;
            }
        }
        return false;
    }


    /**
     * sets the target and inits reaction
     */
    @Override
    public void setTarget(Molecule t) {
        super.setTarget(t);
        if (t != null) initialize();
    }


    /**
     * initializes the reaction data of the target.
     */
    public void initialize() {
        initReaction(target);
    }


    /**
     * initializes the reaction of the target molecule, if it is a reaction,
     * and fills in tRc[].
     */
    private void initReaction(Molecule t) {

        if (!(t instanceof RxnMolecule)) {
            reaction = null;
            isReaction = false;
            return;
        }

        isReaction = true;
        reaction = new Reaction();

        try {
            reaction.setRequiredData(2);

            reaction.setReaction(t, false, false, false);

        } catch (ReactionException e) {
            // A ReactionException is only printed, and getChangingBondData is still called on the
            // reaction below.
            e.printStackTrace();
        }


        int[][] cbd = reaction.getChangingBondData(false);


        // Fill in the tRc[] array to indicate if a bond is changing or not.

        int bc = t.getBondCount();

        tRc = ArrayTools.initArray(tRc, bc);
        // Every bond starts at 0, so only bonds listed in the changing-bond data get a nonzero
        // value.
        Arrays.fill(tRc, 0, bc, 0);

        for (int i = 0; i < cbd.length; i++) {
            int[] cbdr = cbd[i];

            int reactantBond = cbdr[0];
            int productBond = cbdr[3];

            if (reactantBond != -1 || productBond != -1) {

                // For example, a row {5, ..., -1} gives tRc[5] = 8192, while a row {5, ..., 9}
                // sets both tRc[5] and tRc[9] to 12288.
                if (reactantBond == -1) {
                    tRc[productBond] = 8192;
                } else if (productBond == -1) {
                    tRc[reactantBond] = 8192;
                } else {
                    tRc[reactantBond] = 12288;
                    tRc[productBond] = 12288;
                }

            }

        }

    }


    @Override
    public boolean compareBonds(int b1, int b2) {
        int b1m = getOrigQueryBond(b1);

        // A query bond with no original counterpart is accepted without any check.
        if (b1m == -1) {
            return true;
        }

        MolBond b = query.getBond(b1m);

        int rc = b.getFlags() & 0xf000;
        // no reaction center property on this query bond, or the target is not a reaction
        if (rc == 0 || !isReaction) {
            return true;
        }


        int b2m = getOrigTargetBond(b2);
        int trcv; // target reaction center value


        // A value of -1 means the target bond has no original bond, so its value comes from
        // hydrogen counts.
        if (b2m == -1) {
            trcv = calculateImplicitHReactingCenterValue(b2);
        } else {
            trcv = tRc[b2m];

        }


        switch (rc) {
            // Values 4096 and 16384 accept any changing bond, 8192 and 12288 need that exact
            // value, 20480 and 24576 need an unchanged bond, and any other value is accepted.
            case 4096:
            case 16384:
                return trcv != 0;
            case 8192:
                return trcv == 8192;
            case 12288:
                return trcv == 12288;
            case 20480:
            case 24576:
                return trcv == 0;

        }

        return true;

    }


    private int calculateImplicitHReactingCenterValue(int bInt) {
        int a1 = getOrigTargetAtom1(bInt);
        int a2 = getOrigTargetAtom2(bInt);

        int heavyAtom = a1; // This is the heavy atom index (not a hydrogen)
        // If the first atom has no original index, the second one is used.
        if (heavyAtom == -1) {
            heavyAtom = a2;
        }

        if (heavyAtom == -1) {
            return 0;
        }


        MolAtom heavyMA = target.getAtom(heavyAtom);
        int heavyMap = heavyMA.getAtomMap();


        if (heavyMap == 0) {
            return 0;
        }


        // Another atom with the same map number counts as the counterpart; when there are several,
        // the last one found is used.
        int corrHeavyAtom = getCorrespondingAtom(heavyMap, heavyAtom);
        if (corrHeavyAtom == -1) {
            return 0;
        }


        int hCount1 = heavyMA.getImplicitHcount() + heavyMA.getExplicitHcount();
        MolAtom corrMA = target.getAtom(corrHeavyAtom);
        int hCount2 = corrMA.getImplicitHcount() + corrMA.getExplicitHcount();

        // For example, a mapped atom with 3 hydrogens whose counterpart has 2 makes the bond count
        // as 8192.
        if (hCount1 != hCount2) {
            return 8192;
        }


        return 0;

    }

    private int getCorrespondingAtom(int heavyMap, int heavyAtom) {
        int corrHeavyAtom = -1;
        for (int i = 0; i < target.getAtomCount(); i++) {
            int map2 = target.getAtom(i).getAtomMap();
            if (map2 == heavyMap && i != heavyAtom) {
                corrHeavyAtom = i;
            }
        }
        return corrHeavyAtom;
    }



    @Override
    public int isUsefulForQuery() {
        // Returns 1 only when bond matching is not exact and some query bond has reacting-center
        // flags.
        if (!searcher.isExactBondMatching() && hasRc(query)) {
            return 1;
        }
        return 2;
    }


    @Override
    public int isUsefulForTarget() {
        // Returns 0 for reaction targets, checked on the simplified molecule, and 2 otherwise.
        if (target.getSimplifiedMolecule() instanceof RxnMolecule)
            return 0;
        else
            return 2;
    }


}
