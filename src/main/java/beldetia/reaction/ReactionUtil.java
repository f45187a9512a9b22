/*
 * Static helpers for reaction work: running a reaction enumerator over reactant sets, building,
 * fusing and splitting reaction molecules, renumbering atom maps, and checking mapping and stereo
 * properties. The reactAll methods feed each reactant set to a ReactionResultEnumerator and drain
 * react() until it returns null. areAllChangingAtomsMapped combines fuseReactionMolecule,
 * removeChangingBonds and a MolSearch match. The helpers share no mutable state; several of them
 * modify the molecules passed in, such as makeUniqueMaps, removeChangingBonds and clearCachedInfo.
 */
package beldetia.reaction;

import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.SearchAttributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A utility class for the reaction like operaions.
 *
 */
public class ReactionUtil {

    /**
     * Passed to setLicenseEnvironment on the MolSearch that areAllChangingAtomsMapped creates.
     */
    private static final String STRUCTURE_SEARCH_FOR_INTERNAL_MOLSEARCH_LICENSE_ENVIRONMENT = "StructureSearchForInternalMolSearchLicenseEnvironment";

    //runs a reaction enumerator on several reactant sets and collects all products
    private static class MultiReact {
        /**
         * One enumerator is reused for every reactant set; setReactants is called before each
         * round of react() calls.
         */
        private ReactionResultEnumerator rre = null;

        private MultiReact(ReactionResultEnumerator rre) {
            this.rre = rre;
        }

        private ArrayList<Molecule[]> reactAll(Collection<Molecule[]> reactantSets, boolean filterDuplicates) throws ReactionException {
            return reactAllSingle(reactantSets, filterDuplicates);
        }

        /**
         * Each product array is wrapped in EqualableMoleculeArray, so when filtering is on the
         * LinkedHashSet drops arrays that the wrapper's equality reports as equal and keeps the
         * first-seen order. Without filtering, the ArrayList keeps every array in enumeration
         * order. An empty reactantSets collection yields an empty list.
         */
        private ArrayList<Molecule[]> reactAllSingle(Collection<Molecule[]> reactantSets, boolean filterDuplicates) throws ReactionException {

        	Collection<EqualableMoleculeArray> productList = initProductListFilter(filterDuplicates);
            for (Iterator<Molecule[]> reactantSetIterator = reactantSets.iterator(); reactantSetIterator.hasNext();) {
                rre.setReactants(reactantSetIterator.next());
                Molecule[] products = null;
                // react() returning null marks the end of products for the current reactant set.
                while ((products = rre.react()) != null) {
                	productList.add(new EqualableMoleculeArray (products));
                }
            }
            // Unwraps the collected arrays back to plain Molecule[] for the caller.
            ArrayList<Molecule[]> returnMolsList = new ArrayList<Molecule[]>();
            for (Iterator<EqualableMoleculeArray> iterator = productList.iterator(); iterator.hasNext();){
            	returnMolsList.add (iterator.next().getMoleculeArray());
            }
            return returnMolsList;
        }

		/**
		 * Picks the collection type that decides duplicate handling for reactAllSingle.
		 */
		private static Collection<EqualableMoleculeArray> initProductListFilter(
				boolean filterDuplicates) {
			Collection<EqualableMoleculeArray>  productListFilter = null;
    		if (filterDuplicates) {
    			productListFilter = new LinkedHashSet<EqualableMoleculeArray> ();
    		} else {
    			productListFilter = new ArrayList<EqualableMoleculeArray> ();
    		}
    		return productListFilter;
		}

    };

    /////////////////
    //
    // Reaction function implementations.
    //
    /////////////////

    static ArrayList<Molecule[]> reactAll(ReactionResultEnumerator rre, Collection<Molecule[]> reactantSets) throws ReactionException {
        // Defaults to filtering out duplicate product arrays.
        return reactAll(rre, reactantSets, true);
    }


    static ArrayList<Molecule[]> reactAll(ReactionResultEnumerator rre, Collection<Molecule[]> reactantSets, boolean filterDuplicates) throws ReactionException {
        MultiReact mr = new MultiReact(rre);
        return mr.reactAll(reactantSets, filterDuplicates);
    }


    /**
     * Single reactant set with no duplicate filtering: every product array from react() is kept in
     * order.
     */
    static ArrayList<Molecule[]> reactAll(ReactionResultEnumerator rre, Molecule[] reactants) throws ReactionException {
        ArrayList<Molecule[]> productList = new ArrayList<Molecule[]> ();
        rre.setReactants(reactants);
        Molecule[] products = null;
        while ((products = rre.react()) != null) {
            productList.add(products);
        }

        return productList;
    }


    /////////////////
    //
    // Reaction molecule creator and data extractor methods.
    //
    /////////////////

    static RxnMolecule createReactionMolecule(Molecule[] reactants, Molecule[] products, Molecule[] agents) {
        return createReactionMolecule(reactants, products, agents, true);
    }


    /**
     * Reactants go in as component type 0, products as 1 and agents as 2. Null arrays and null
     * entries are skipped, so partial inputs are accepted. The dimension is set to 0 before any
     * component is added, and clean(2, null) is applied only when clean is true.
     */
    static RxnMolecule createReactionMolecule(Molecule[] reactants, Molecule[] products, Molecule[] agents, boolean clean) {
        RxnMolecule rxn = new RxnMolecule();
        rxn.setDim(0);
        if (reactants != null) {
            for (int i = 0; i < reactants.length; i++) {
                Molecule mol = reactants[i];
                if (mol != null) {
                    rxn.addComponent(mol, 0);
                }
            }
        }
        if (products != null) {
            for (int i = 0; i < products.length; i++) {
                Molecule mol = products[i];
                if (mol != null) {
                    rxn.addComponent(products[i], 1);
                }
            }
        }
        if (agents != null) {
            for (int i = 0; i < agents.length; i++) {
                Molecule mol = agents[i];
                if (mol != null) {
                    rxn.addComponent(agents[i], 2);
                }
            }
        }
        if (clean) {
            rxn.clean(2, null);
        }
        return rxn;
    }


    /**
     * Returns clones rather than the reaction's own agent objects, so callers can change them
     * without touching rxn.
     */
    static Molecule[] getAgents(RxnMolecule rxn) {
        Molecule[] agents = new Molecule[rxn.getAgentCount()];
        for (int i = 0; i < agents.length; i++) {
            agents[i] = (Molecule) rxn.getAgent(i).clone();
        }
        return agents;
    }


    /**
     * Returns the same instance when there is at most one reactant and at most one product.
     * Otherwise it works on a clone, so the caller's reaction is left unmodified, and builds a new
     * reaction holding one fused reactant, one fused product and the clone's agents. Callers that
     * mutate the result must check whether it is the original object.
     */
    static RxnMolecule fuseReactionMolecule(RxnMolecule rxn) {
        if (rxn.getReactantCount() <= 1 && rxn.getProductCount() <= 1) {
            return rxn;
        }

        rxn = (RxnMolecule) rxn.clone();
        RxnMolecule fusedrxn = (RxnMolecule) rxn.newInstance();

        // Either side may be null when it has no components, and a null side is not added.
        Molecule reactant = fuseStructures(rxn, 0),
                product = fuseStructures(rxn, 1);
        if (reactant != null) {
            fusedrxn.addComponent(reactant, 0);
        }
        if (product != null) {
            fusedrxn.addComponent(product, 1);
        }
        for (int i = 0, n = rxn.getAgentCount(); i < n; i++) {
            fusedrxn.addComponent(rxn.getAgent(i), 2);
        }

        return fusedrxn;
    }


    /**
     * Merges every component of the given type into one molecule created by newInstance on the
     * first component. Returns null when there are no components of that type. Components are read
     * with the flag type | 4.
     */
    public static Molecule fuseStructures(RxnMolecule rxn, int type) {
        Molecule m = null;
        for (int i = 0, n = rxn.getComponentCount(type); i < n; i++) {
            Molecule structure = rxn.getComponent(type | 4, i);
            if (m == null) {
                m = (Molecule) structure.newInstance();
            }
            m.fuse(structure);
        }
        return m;
    }


    /**
     * mols must hold at least one element because mols[0] supplies the instance type, and every
     * element must be non-null.
     */
    static Molecule fuseStructures(Molecule[] mols) {
        Molecule m = (Molecule) mols[0].newInstance();
        for (int i = 0; i < mols.length; i++) {
            m.fuse(mols[i]);
        }
        return m;
    }


    /**
     * The array length comes from the component count of type, but each element is read with
     * flags, so the caller must pass flags that match type.
     */
    static Molecule[] getStructures(RxnMolecule rxn, int type, int flags) {
        int size = rxn.getComponentCount(type);
        Molecule[] res = new Molecule[size];
        for (int i = 0; i < size; i++) {
            res[i] = rxn.getComponent(flags, i);
        }
        return res;
    }


    /**
     * Tries the formats in order and falls back to the next one when toFormat throws
     * IllegalArgumentException. For formats {f1, f2}, a failure on f1 recurses with {f2}; if f2
     * also fails, the result is null. A null molecule, a null array or an empty array gives null.
     */
    public static String toFormat(Molecule mol, String[] formats) {
        if (mol == null) return null;
        if (formats == null) return null;

        try {
            if (formats.length >= 1) {
                return mol.toFormat(formats[0]);
            } else {
                return null;
            }
        } catch (IllegalArgumentException e) {
            if (formats.length >= 2) {
                String[] remainingFormats = new String[formats.length-1];
                System.arraycopy(formats, 1, remainingFormats, 0, formats.length-1);
                return toFormat(mol, remainingFormats);
            } else {
                return null;
            }
        }
    }


    /**
     * Joins the per-molecule strings with single spaces and trims the trailing one. A molecule
     * that cannot be written in any format contributes the text null, as StringBuilder.append does
     * for a null String.
     */
    public static String toFormat(Molecule[] mols, String[] formats) {
        StringBuilder sb = new StringBuilder();
        for (Molecule mol : mols) {
            sb.append(toFormat(mol, formats));
            sb.append(" ");
        }
        return sb.toString().trim();
    }


    /////////////////
    //
    // Utility methods.
    //
    /////////////////

    static void makeUniqueMaps(RxnMolecule rxn, int[] map2map) throws ReactionException {
        // Collects mapped product atoms; they are added in reverse and later searched from the
        // end, so product atoms are matched in forward order.
        ArrayList<MolAtom> plist = new ArrayList<MolAtom>(rxn.getAtomCount());
        for (int i = rxn.getProductCount() - 1; i >= 0; i--) {
            Molecule product = rxn.getProduct(i);
            for (int j = product.getAtomCount() - 1; j >= 0; j--) {
                MolAtom atom = product.getAtom(j);
                if (atom.getAtomMap() != 0) {
                    plist.add(atom);
                }
            }
        }

        // First pass: every map number used by any reactant atom is marked 0 so it cannot be
        // chosen as a free number.
        Arrays.fill(map2map, -1);
        for (int i = rxn.getReactantCount() - 1; i >= 0; i--) {
            Molecule reactant = rxn.getReactant(i);
            for (int j = reactant.getAtomCount() - 1; j >= 0; j--) {
                int map = reactant.getAtom(j).getAtomMap();
                if (map != 0) {
                    map2map[map] = 0;
                }
            }
        }

        // Second pass, walking backwards: the first occurrence of a map keeps its number and
        // becomes its own parent (map2map[map] = map).
        for (int i = rxn.getReactantCount() - 1; i >= 0; i--) {
            Molecule reactant = rxn.getReactant(i);
            reactantAtoms:
            for (int j = reactant.getAtomCount() - 1; j >= 0; j--) {
                int map = reactant.getAtom(j).getAtomMap();
                if (map != 0) {
                    if (map2map[map] != 0) { //duplicate map
                        // Occurrences of one original map form a cycle in map2map. With maps 3, 3,
                        // 3 and free numbers 4 and 5: the second 3 gives 3->4->3, and the third
                        // walks from 3 to 4, then links 3->4->5->3. pmap ends on the last link
                        // before the cycle returns to map.
                        int pmap = map;
                        while (map2map[pmap] != map) { //get parent map number
                            pmap = map2map[pmap];
                        }
                        int m;
                        // Only numbers above map that no reactant uses and that have not yet been
                        // allocated are taken; failing to find one below 1024 aborts with a
                        // ReactionException.
                        for (m = map + 1; m < 1024; m++) {
                            if (map2map[m] == -1) { //found a free map
                                map2map[pmap] = m;
                                map2map[m] = map; //m's parent is map
                                break;
                            }
                        }
                        if (m == 1024) {
                            throw new ReactionException("There is not enough free maps.");
                        }
                        reactant.getAtom(j).setAtomMap(m);
                        // Only the first product atom still carrying the old map is renumbered, so
                        // each duplicate reactant occurrence claims one product partner. If none
                        // is found, the reactant atom alone gets the new number.
                        for (int k = plist.size() - 1; k >= 0; k--) { //correct product maps as well
                            MolAtom atom = plist.get(k);
                            if (atom.getAtomMap() == map) {
                                atom.setAtomMap(m);
                                continue reactantAtoms;
                            }
                        }
                    } else { // map is unique
                        map2map[map] = map;
                    }
                }
            }
        }
    }


    /**
     * Returns false as soon as any reactant or product has no mapped atom; a reaction with no
     * reactants and no products returns true.
     */
    public static boolean areAllReactionComponentsMapped(RxnMolecule rxn) {
        Molecule[] reactants = getStructures(rxn, 0, 4);
        for (int i = 0; i < reactants.length; i++) {
            if (isUnmapped(reactants[i])) {
                return false;
            }
        }
        Molecule[] products = getStructures(rxn, 1, 5);
        for (int i = 0; i < products.length; i++) {
            if (isUnmapped(products[i])) {
                return false;
            }
        }
        return true;
    }


    /**
     * HashSet.add returns false for a repeated value, which signals that a nonzero map appears
     * twice among the products.
     */
    static boolean hasIdenticalMapsOnProductSide(RxnMolecule rxn) {
        HashSet<Integer> mapset = new HashSet<Integer>();
        for (int i = rxn.getProductCount() - 1; i >= 0; i--) {
            Molecule product = rxn.getProduct(i);
            for (int j = product.getAtomCount() - 1; j >= 0; j--) {
                int map = product.getAtom(j).getAtomMap();
                if (map != 0 && !mapset.add(map)) { //already added the same map
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Determines if all changing atoms are mapped in the reaction. After removing the bonds between
     * mapped atoms on both sides, the remaining reactant and product parts have to match exactly.
     * Unmapped hydrogens are treated like mapped atoms.
     */
    public static boolean areAllChangingAtomsMapped(RxnMolecule rxn) {

        // A reaction missing either side cannot be judged and counts as not mapped.
        if (rxn.getReactantCount() == 0 || rxn.getProductCount() == 0) {
            return false;
        }

        RxnMolecule rxnmol = fuseReactionMolecule(rxn);
        // fuseReactionMolecule returns the original object when no fusing was needed, so those
        // molecules are cloned here; removeChangingBonds edits them in place.
        Molecule reactant = rxnmol == rxn ? rxnmol.getReactant(0).cloneMolecule() : rxnmol.getReactant(0),
                product = rxnmol == rxn ? rxnmol.getProduct(0).cloneMolecule() : rxnmol.getProduct(0);

        // A duplicate map on either side makes the check fail before any search runs.
        if (!removeChangingBonds(reactant) || !removeChangingBonds(product)) {
            return false;
        }

        if (reactant.getAtomCount() == 0 && product.getAtomCount() == 0) { //no bond at all
            return true;
        }

        // Unequal atom counts cannot match, so this avoids the search.
        if (reactant.getAtomCount() != product.getAtomCount()) {
            return false;
        }

        final MolSearch perfectSearcher = new MolSearch();
        perfectSearcher.setLicenseEnvironment(STRUCTURE_SEARCH_FOR_INTERNAL_MOLSEARCH_LICENSE_ENVIRONMENT);
        // Search type 5 and an undefined R-atom setting of 0 are used; the reduced reactant is the
        // query and the reduced product is the target. A SearchException counts as no match.
        perfectSearcher.setSearchType(5);
        perfectSearcher.getSearchOptions().setUndefinedRAtom(0);
        perfectSearcher.setQuery(reactant);
        perfectSearcher.setTarget(product);
        try {
            return perfectSearcher.isMatching();
        } catch (SearchException e) {
            return false;
        }
    }


    /**
     * Strips from mol every bond between two mapped atoms, and every bond from an unmapped
     * hydrogen (atomic number 1) to a mapped atom. Atoms left without bonds are removed. Atoms and
     * bonds are walked from the end so that removals do not shift indices still to be visited.
     * Returns false, leaving mol partly edited, when a nonzero map occurs twice.
     */
    private static boolean removeChangingBonds(Molecule mol) {
        HashSet<Integer> mapset = new HashSet<Integer>();
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);
            int map = atom.getAtomMap();
            if (map != 0 || (map == 0 && atom.getAtno() == 1)) {
                if (map != 0 && !mapset.add(map)) { //already added the same map
                    return false;
                }
                for (int j = atom.getBondCount() - 1; j >= 0; j--) {
                    MolBond bond = atom.getBond(j);
                    if (bond.getOtherAtom(atom).getAtomMap() != 0) {
                        mol.removeBond(bond);
                    }
                }
                if (atom.getBondCount() == 0) {
                    mol.removeAtom(atom);
                }
            }
        }
        return true;
    }


    /**
     * A null attributes object leaves mso untouched. Exact atom matching sets radical, charge and
     * isotope matching all to 1; otherwise they are all 0. The same options object is returned for
     * chaining.
     */
    static MolSearchOptions setSearchAttributes(MolSearchOptions mso, SearchAttributes attributes) {
        if (attributes != null) {
            mso.setStereoSearch(attributes.isStereoSearch());
            mso.setDoubleBondStereoMatchingMode(attributes.getDoubleBondStereoMatchingMode());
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
            mso.setExactStereoMatching(attributes.isExactStereoMatching());
        }
        return mso;
    }


    /**
     * Same mapping as the MolSearchOptions overload, applied to the searcher's current options,
     * which are then written back with setSearchOptions.
     */
    static void setSearchAttributes(MolSearch searcher, SearchAttributes attributes) {
        if (attributes != null) {
            MolSearchOptions mso = searcher.getSearchOptions();
            mso.setStereoSearch(attributes.isStereoSearch());
            mso.setDoubleBondStereoMatchingMode(attributes.getDoubleBondStereoMatchingMode());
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
            mso.setExactStereoMatching(attributes.isExactStereoMatching());
            searcher.setSearchOptions(mso);
        }
    }


    /**
     * True when any atom has chirality value 8 or 16 and its stereo group type is 0. An empty
     * molecule gives false.
     */
    public static boolean isAbsoluteStereoRelevant(Molecule mol) {
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            int ch = mol.getChirality(i);
            if ((ch == 8 || ch == 16) && mol.getAtom(i).getStereoGroupType() == 0) {
                return true;
            }
        }
        return false;
    }


    /**
     * True only when no atom carries a nonzero map, which includes a molecule with no atoms.
     */
    public static boolean isUnmapped(Molecule mol) {
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            if (mol.getAtom(i).getAtomMap() != 0) {  //this atom is mapped
                return false;
            }
        }
        return true;
    }


    /**
     * True for atomic numbers 7 and 15 only.
     */
    static boolean isHProblematicAtno(int atno) {
        return atno == 7 || atno == 15;
    }


    /**
     * Performs a deep clone method on array of molecules.
     */
    static Molecule[] cloneMoleculeArray(Molecule[] mols) {
        // Null entries stay null in the copy instead of causing an exception.
        Molecule[] clone = new Molecule[mols.length];
        for (int i = 0; i < mols.length; i++) {
            clone[i] = mols[i] == null ? null : mols[i].cloneMolecule();
        }
        return clone;
    }


    /**
     * Clears cached data in place and returns the same array for chaining; every entry must be
     * non-null.
     */
    static Molecule[] clearCachedInfo(Molecule[] mols) {
        for (Molecule molecule : mols) {
            molecule.clearCachedInfo(0);
        }
        return mols;
    }


}
