/*
 * Ranks two candidate chains, given as atom arrays, by seniority for choosing the principal chain,
 * and as a separate tie-breaker compares built chains by the alphabetical order of their
 * substituents. The array comparison runs through a fixed sequence of criteria and returns the
 * first nonzero difference, or 0 when all agree. Identical arrays give 1. For every counting
 * criterion, the difference is chain2's count minus chain1's, so a positive value means chain2 has
 * more of it.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.util.IntVector;

/**
 * A class for comparing two chains. None of the methods modify nor do they
 * have side effects.
 * 
 */
abstract class ChainComparator {
    /**
     * Compares whole arrays with no principal-group data, so those criteria and the radical
     * position are skipped.
     */
    static int compare(MolAtom[] chain0, MolAtom[] chain1) {
        return compare(chain0, chain0.length, chain1, null);
    }

    /**
     * Compares the seniority of two chains: principal characteristic groups,
     * heteroatoms, length, bonds, then locants.
     *
     * @param acyclicInfo
     *            only if there is a principal characteristic group
     */
    static int compare(final MolAtom[] chain1, final int numberOfAtomsInChain1, final MolAtom[] chain2, Acyclic acyclicInfo) {

        // Same atoms in the same order return 1 rather than 0.
        if (numberOfAtomsInChain1 == chain2.length) {
            int i = chain2.length;
            while (--i >= 0 && chain1[i] == chain2[i]) {
            }
            if (i < 0) { // it's the same chain
                return 1;
            }
        }

        // compare by the principal characteristic groups
        if (acyclicInfo != null) {
            // v1 belongs to chain2 and v2 to chain1; the first entries are subtracted as chain1
            // minus chain2, and the second entries as chain2 minus chain1.
            int[] v1 = acyclicInfo.chainSeniority(chain2, chain2.length);
            int[] v2 = acyclicInfo.chainSeniority(chain1, numberOfAtomsInChain1);

            int difference = v2[0] - v1[0];
            if (difference != 0) {
                return difference;
            }

            difference = v1[1] - v2[1];
            if (difference != 0) {
                return difference;
            }
        }

        // the chain with more heteroatoms is more senior
        int heteroatoms2 = 0;
        int heteroatoms1 = 0;
        for (int i = chain2.length; --i >= 0;) {
            if (isSeniorHeteroAtom(chain2[i])) {
                heteroatoms2++;
            }
        }
        for (int i = numberOfAtomsInChain1; --i >= 0;) {
            if (isSeniorHeteroAtom(chain1[i])) {
                heteroatoms1++;
            }
        }
        int difference = heteroatoms2 - heteroatoms1;
        if (difference != 0) {
            return difference;
        }

        // the longer chain is more senior
        difference = chain2.length - numberOfAtomsInChain1;
        // Past this point the lengths are equal, which is why later loops can index both arrays
        // with either length.
        if (difference != 0) {
            return difference;
        }

        // according to the most senior atom and its number of occurrences
        int[] seniorHeteroatoms1 = seniorAtoms(chain1, numberOfAtomsInChain1);
        int[] seniorHeteroatoms2 = seniorAtoms(chain2, numberOfAtomsInChain1);
        difference = seniorHeteroatoms2[0] - seniorHeteroatoms1[0];
        if (difference != 0) {
            return difference;
        }
        difference = seniorHeteroatoms2[1] - seniorHeteroatoms1[1];
        if (difference != 0) {
            return difference;
        }

        // the chain with more non-single bonds is more senior
        int nonSingle2 = 0;
        int nonSingle1 = 0;
        // Bond i joins positions i-1 and i, so i runs from n-1 down to 1.
        for (int i = chain2.length; --i >= 1;) {
            if (chain2[i - 1].getBondTo(chain2[i]).getType() != MolBond.SINGLE) {
                nonSingle2++;
            }
            if (chain1[i - 1].getBondTo(chain1[i]).getType() != MolBond.SINGLE) {
                nonSingle1++;
            }
        }
        difference = nonSingle2 - nonSingle1;
        if (difference != 0) {
            return difference;
        }

        // the chain with more double bonds is more senior
        int double2 = 0;
        int double1 = 0;
        for (int i = chain2.length; --i >= 1;) {
            if (chain2[i - 1].getBondTo(chain2[i]).getType() == MolBond.DOUBLE) {
                double2++;
            }
            if (chain1[i - 1].getBondTo(chain1[i]).getType() == MolBond.DOUBLE) {
                double1++;
            }
        }
        difference = double2 - double1;
        if (difference != 0) {
            return difference;
        }

        // lower heteroatom position numbers
        int[] heteroPositions2 = new int[heteroatoms2];
        int[] heteroPositions1 = new int[heteroatoms1];
        int hi2 = 0;
        int hi1 = 0;
        // Positions are collected from the end down, so both arrays are in descending order.
        for (int i = chain2.length; --i >= 0;) {
            if (isSeniorHeteroAtom(chain2[i])) {
                heteroPositions2[hi2++] = i;
            }
            if (isSeniorHeteroAtom(chain1[i])) {
                heteroPositions1[hi1++] = i;
            }
        }
        difference = Util.setComparison(heteroPositions1, heteroPositions2);
        if (difference != 0) {
            return difference;
        }

        // With a radical, its index in each chain is compared as r1 - r2, e.g. a radical at index
        // 0 of chain2 and index 2 of chain1 gives 2.
        if (acyclicInfo != null && acyclicInfo.radical != null) {
            int r2 = Util.indexOf(acyclicInfo.radical, chain2);
            int r1 = Util.indexOf(acyclicInfo.radical, chain1);
            difference = r1 - r2;
            if (difference != 0) {
                return difference;
            }
        }

        // lower numbers to non-single bonds
        int[] bondPositions2 = new int[nonSingle2];
        int[] bondPositions1 = new int[nonSingle1];
        int bi2 = 0;
        int bi1 = 0;
        for (int i = chain2.length; --i >= 1;) {
            if (chain2[i - 1].getBondTo(chain2[i]).getType() != MolBond.SINGLE) {
                bondPositions2[bi2++] = i;
            }
            if (chain1[i - 1].getBondTo(chain1[i]).getType() != MolBond.SINGLE) {
                bondPositions1[bi1++] = i;
            }
        }
        difference = Util.setComparison(bondPositions1, bondPositions2);
        if (difference != 0) {
            return difference;
        }

        // lower numbers to double bonds
        int[] doublePositions2 = new int[double2];
        int[] doublePositions1 = new int[double1];
        int di2 = 0;
        int di1 = 0;
        for (int i = chain2.length; --i >= 1;) {
            if (chain2[i - 1].getBondTo(chain2[i]).getType() == MolBond.DOUBLE) {
                doublePositions2[di2++] = i;
            }
            if (chain1[i - 1].getBondTo(chain1[i]).getType() == MolBond.DOUBLE) {
                doublePositions1[di1++] = i;
            }
        }
        difference = Util.setComparison(doublePositions1, doublePositions2);
        if (difference != 0) {
            return difference;
        }

        // lower locants to highest suffixes and modifications, then to
        // others
        IntVector branches2 = new IntVector(numberOfAtomsInChain1);
        IntVector branches1 = new IntVector(numberOfAtomsInChain1);
        if (acyclicInfo != null && acyclicInfo.substituted != null) {
            for (int i = numberOfAtomsInChain1; --i >= 0;) {
                if (Util
                        .indexOf(acyclicInfo.m.indexOf(chain2[i]),
                                acyclicInfo.substituted) != -1) {
                    branches2.add(i);
                }
                if (Util.indexOf(acyclicInfo.m.indexOf(chain1[i]),
                        acyclicInfo.substituted) != -1) {
                    branches1.add(i);
                }
            }
        }
        // The pre-decrement makes the first value n-2, so only inner positions 1..n-2 are visited
        // here.
        for (int i = numberOfAtomsInChain1 - 1; --i >= 1;) {
            if (chain2[i].getBondCount() > 2) {
                branches2.add(i);
            }
            if (chain1[i].getBondCount() > 2) {
                branches1.add(i);
            }
        }
        if (chain2[0].getBondCount() > 1) {
            branches2.add(0);
        }
        if (chain2[numberOfAtomsInChain1 - 1].getBondCount() > 1) {
            branches2.add(numberOfAtomsInChain1 - 1);
        }
        if (chain1[0].getBondCount() > 1) {
            branches1.add(0);
        }
        if (chain1[numberOfAtomsInChain1 - 1].getBondCount() > 1) {
            branches1.add(numberOfAtomsInChain1 - 1);
        }
        // The chain with more substituted positions wins first, and only then are the position
        // sets compared.
        difference = branches2.size() - branches1.size();
        if (difference != 0) {
            return difference;
        }
        difference = Util.setComparison(branches1.toArray(), branches2
                .toArray());
        if (difference != 0) {
            return difference;
        }

        return 0;
    }

    /**
     * Tie-breaker for built chains that compares their substituent lists alphabetically, point by
     * point.
     */
    static int compare(Chain c0, Chain c1) {
        return Util.alphabeticalPointToPointComparison(c0.modifiers
                .getSubstituents(), c1.modifiers.getSubstituents());
    }

    /**
     * @return true if the seniority of the atom is greater than the seniority
     *         of carbon atoms
     */
    static boolean isSeniorHeteroAtom(MolAtom atom) {
        return Chem.parentSeniority(atom.getAtno()) > 1;
    }

    /**
     * @return [parent seniority, # parent occurences]
     */
    static int[] seniorAtoms(MolAtom[] chain1, int numberOfAtomsInChain1) {
        // Keeps the highest seniority seen so far and how many atoms have it, resetting the count
        // to 1 on each new maximum, e.g. seniorities 2, 3, 3 give [3, 2].
        int[] values = new int[2];
        for (int i = numberOfAtomsInChain1; --i >= 0;) {
            int seniority = Chem.parentSeniority(chain1[i].getAtno());
            if (seniority == values[0]) {
                values[1]++;
            } else if (seniority > values[0]) {
                values[0] = seniority;
                values[1] = 1;
            }
        }
        return values;
    }
}
