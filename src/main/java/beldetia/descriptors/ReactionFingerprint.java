package beldetia.descriptors;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * The reaction fingerprint: the first half of the bits is the chemical fingerprint of the
 * reactants, the second half that of the products (each of half the length). A molecule
 * that is not a reaction is taken as a reaction with no products. Dissimilarities are
 * computed as for chemical fingerprints.
 */
public class ReactionFingerprint extends ChemicalFingerprint implements Cloneable {

    private boolean reactionMappingIncomplete = false;

    public ReactionFingerprint() {
    }

    public String getParametersClassName() {
        return RFParameters.class.getName();
    }

    /**
     * Returns the chemical hashed fingerprint of all structures of a reaction from its
     * reaction fingerprint: the reactant and the product halves OR-ed together.
     * @param rfp the reaction fingerprint
     * @param length the number of ints of the reaction fingerprint to use
     * @return the chemical hashed fingerprint, of length / 2 ints
     */
    public static int[] getChemicalHashedFingerprint(int[] rfp, int length) {
        int half = length / 2;
        int[] res = new int[half];
        for (int i = 0; i < half; i++) {
            res[i] = rfp[i] | rfp[half + i];
        }
        return res;
    }

    /**
     * Computes the two halves from the reactants and the products of the reaction.
     */
    void generate(Molecule reaction, RFParameters params) throws MDGeneratorException {
        RxnMolecule rxn = RxnMolecule.getReaction(reaction);
        Molecule reactants;
        Molecule products = null;
        reactionMappingIncomplete = false;
        if (rxn != null) {
            reactants = fuse(rxn.getReactants());
            products = fuse(rxn.getProducts());
            reactionMappingIncomplete = !isMapped(reactants) || !isMapped(products);
        } else {
            reactants = reaction;
        }
        int halfBytes = params.getLength() / 16;
        byte[] data = new byte[2 * halfBytes];
        byte[] r = params.fingerprint(reactants, halfBytes);
        System.arraycopy(r, 0, data, 0, Math.min(r.length, halfBytes));
        if (products != null) {
            byte[] p = params.fingerprint(products, halfBytes);
            System.arraycopy(p, 0, data, halfBytes, Math.min(p.length, halfBytes));
        }
        fromData(data);
    }

    private static Molecule fuse(Molecule[] mols) {
        Molecule m = new Molecule();
        for (int i = 0; i < mols.length; i++) {
            m.fuse(mols[i].cloneMolecule());
        }
        return m;
    }

    private static boolean isMapped(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() != 1 && a.getAtomMap() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the last generated reaction has atoms without atom maps.
     */
    public boolean isReactionMappingIncomplete() {
        return reactionMappingIncomplete;
    }

    public String getShortName() {
        return "RF";
    }

    public String getName() {
        return "Reaction Fingerprint";
    }

    public ReactionFingerprint clone() {
        ReactionFingerprint rf = new ReactionFingerprint();
        rf.parameters = parameters;
        rf.fp = fp.clone();
        rf.reactionMappingIncomplete = reactionMappingIncomplete;
        return rf;
    }
}
