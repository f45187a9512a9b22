package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Vector;

/**
 * The stereo requirements of a molecule that its 3D coordinates must meet: the parities of
 * its tetrahedral centres and the cis/trans configurations of its double bonds, as
 * {@link StereoCriteriaItem}s in the molecule's atom numbering.
 */
public class StereoCriteriaList implements Serializable {

    /** Atom coordinates of a partly built structure. */
    public interface coordinateQuery {
        /** Whether the atom has coordinates yet. */
        boolean isPlaced(int atom);

        /** The coordinates of the atom, or null if it is not placed. */
        double[] get(int atom);
    }

    /**
     * A phantom atom standing for the one missing ligand of a parity centre, so that the
     * centre's handedness can be kept while the fragment is optimized.
     */
    public static class PhantomAtomDescriptor implements Serializable {
        /** Coordinates of the phantom atom. */
        public double[] coord;
        /** The centre atom. */
        public int ba;
        /** The parity type of the centre's criterion. */
        public int type;
        /** The three placed ligands, in the order fixing the handedness. */
        public int[] il;

        public PhantomAtomDescriptor(double[] coord, int ba) {
            this.coord = coord;
            this.ba = ba;
        }

        public void printout(debugPrintout out) {
            if (out == null) return;
            out.println("Phantom atom on " + ba + " ligands: " + U.sel(il) + " coordinates: "
                + U.sel(coord));
        }
    }

    /**
     * The phantom atoms of a fragment, in the fragment's atom numbering; they come after the
     * fragment's own atoms.
     */
    public static class PhantomAtomList implements Serializable {
        private final Vector<PhantomAtomDescriptor> items;

        PhantomAtomList(Vector<PhantomAtomDescriptor> items) {
            this.items = items;
        }

        /** A copy of the molecule with one hydrogen per phantom, bonded to its centre. */
        public Molecule extendMol(Molecule m) {
            Molecule r = m.cloneMolecule();
            for (int i = 0; i < items.size(); i++) {
                MolAtom a = new MolAtom(1);
                r.add(a);
                r.add(new MolBond(r.getAtom(items.get(i).ba), a));
            }
            return r;
        }

        /** The coordinates followed by the phantoms' coordinates computed from them. */
        public double[][] getExtendedCoordinates(double[][] c) {
            double[][] r = new double[c.length + items.size()][];
            for (int i = 0; i < r.length; i++) r[i] = new double[3];
            fillExtendedCoordinates(c, r);
            return r;
        }

        /** Copies the coordinates into ext and puts the phantoms' coordinates after them. */
        public void fillExtendedCoordinates(final double[][] c, double[][] ext) {
            for (int i = 0; i < c.length; i++) System.arraycopy(c[i], 0, ext[i], 0, 3);
            coordinateQuery q = new coordinateQuery() {
                public boolean isPlaced(int atom) {
                    return atom >= 0 && atom < c.length;
                }

                public double[] get(int atom) {
                    return isPlaced(atom) ? c[atom] : null;
                }
            };
            for (int i = 0; i < items.size(); i++) {
                PhantomAtomDescriptor p = items.get(i);
                StereoCriteriaItem.refreshPhantomAtom(q, p, null);
                System.arraycopy(p.coord, 0, ext[c.length + i], 0, 3);
            }
        }

        public void printout(debugPrintout out) {
            if (out == null) return;
            out.println("Phantom atoms: " + items.size());
            for (int i = 0; i < items.size(); i++) items.get(i).printout(out);
        }
    }

    private final Vector<StereoCriteriaItem> items;

    /** An empty list. */
    public StereoCriteriaList(int capacity) {
        items = new Vector<StereoCriteriaItem>(Math.max(capacity, 1));
    }

    /**
     * The stereo requirements of the molecule: an item for every atom with odd or even
     * parity and for every double bond with a cis or trans configuration.
     *
     * @param mol the molecule
     * @param cs the clean settings (may be null)
     * @param ctab the neighbours of the atoms
     * @param bat the atoms of the bonds, bat[0][bond] and bat[1][bond]
     * @param bonds the bond index of two atoms, or -1
     */
    public StereoCriteriaList(MoleculeGraph mol, CleanSettings cs, int[][] ctab, int[][] bat,
                              int[][] bonds) {
        this(8);
        int n = mol.getAtomCount();
        for (int i = 0; i < n; i++) {
            if (ctab[i].length < 3 || ctab[i].length > 4) continue;
            int p = mol.getParity(i) & StereoConstants.PARITY_MASK;
            if (p != StereoConstants.PARITY_ODD && p != StereoConstants.PARITY_EVEN) continue;
            boolean[] isH = new boolean[ctab[i].length];
            for (int k = 0; k < isH.length; k++) isH[k] = mol.getAtom(ctab[i][k]).getAtno() == 1;
            items.add(new StereoCriteriaItem(i, ctab[i], isH,
                p == StereoConstants.PARITY_ODD ? StereoCriteriaItem.T_P_ODD : StereoCriteriaItem.T_P_EVEN));
        }
        for (int b = 0; b < bat[0].length; b++) {
            MolBond bond = mol.getBond(b);
            if (bond.getType() != 2) continue;
            int a1 = bat[0][b];
            int a2 = bat[1][b];
            int l1 = firstOtherNeighbour(ctab, a1, a2);
            int l2 = firstOtherNeighbour(ctab, a2, a1);
            if (l1 < 0 || l2 < 0) continue;
            int st = mol.getStereo2(bond, mol.getAtom(l1), mol.getAtom(l2))
                & (StereoConstants.CIS | StereoConstants.TRANS);
            if (st == StereoConstants.CIS) {
                items.add(new StereoCriteriaItem(l1, a1, a2, l2, StereoCriteriaItem.T_CT_CIS));
            } else if (st == StereoConstants.TRANS) {
                items.add(new StereoCriteriaItem(l1, a1, a2, l2, StereoCriteriaItem.T_CT_TRANS));
            }
        }
    }

    private static int firstOtherNeighbour(int[][] ctab, int atom, int other) {
        for (int k = 0; k < ctab[atom].length; k++) {
            if (ctab[atom][k] != other) return ctab[atom][k];
        }
        return -1;
    }

    public int getSize() {
        return items.size();
    }

    public StereoCriteriaItem get(int i) {
        return items.get(i);
    }

    /** Whether the coordinates (indexed by atom) meet every criterion. */
    public boolean checkStereo(double[][] coords) {
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).check(coords, true, null)) return false;
        }
        return true;
    }

    /** Whether the placed atoms meet every criterion that can be checked on them. */
    public boolean checkStereo(coordinateQuery q, debugPrintout dout) {
        for (int i = 0; i < items.size(); i++) {
            StereoCriteriaItem it = items.get(i);
            if (it.canCheck(q, dout) && !it.check(q, dout)) return false;
        }
        return true;
    }

    /**
     * The criteria in another atom numbering: atomProjection maps the old atom indexes to the
     * new ones (-1 for dropped atoms). Criteria that cannot be checked there any more are
     * left out; with graph invariants and the bond table of the new numbering given, so are
     * those that the symmetry makes meaningless.
     */
    public StereoCriteriaList cloneWithProjection(int[] atomProjection, int[] newGRI, int[][] abonds,
                                                  debugPrintout dout) {
        StereoCriteriaList r = new StereoCriteriaList(items.size());
        for (int i = 0; i < items.size(); i++) {
            StereoCriteriaItem c = items.get(i).cloneWithPermutation(atomProjection, newGRI, abonds, dout);
            if (c != null) r.items.add(c);
        }
        return r;
    }

    /** The centre atoms of the parity criteria. */
    public BitSet getParityCenters() {
        BitSet r = new BitSet();
        for (int i = 0; i < items.size(); i++) {
            StereoCriteriaItem it = items.get(i);
            if (it.isTypeParity() && it.getCenterAtom() >= 0) r.set(it.getCenterAtom());
        }
        return r;
    }

    /**
     * The phantom atoms of the fragment made of the given atoms: one for each parity centre
     * of the fragment with exactly one ligand outside it. The result is in the fragment's
     * numbering (the position in atomList).
     */
    public PhantomAtomList constructPhantomAtomList(final int[] atomList) {
        final int[] inv = U.genInverse(atomList, maxAtom(atomList) + 1);
        StereoCriteriaList local = cloneProjectionKeepingParity(atomList, inv);
        coordinateQuery placed = new coordinateQuery() {
            public boolean isPlaced(int atom) {
                return atom >= 0 && atom < atomList.length;
            }

            public double[] get(int atom) {
                return null;
            }
        };
        Vector phant = new Vector();
        for (int i = 0; i < local.items.size(); i++) {
            local.items.get(i).addPhantomAtomDescriptors(placed, phant, null);
        }
        Vector<PhantomAtomDescriptor> r = new Vector<PhantomAtomDescriptor>();
        for (int i = 0; i < phant.size(); i++) r.add((PhantomAtomDescriptor) phant.get(i));
        return new PhantomAtomList(r);
    }

    private int maxAtom(int[] atomList) {
        int m = 0;
        for (int i = 0; i < items.size(); i++) {
            int[] ia = items.get(i).getInvolvedAtoms();
            for (int k = 0; k < ia.length; k++) m = Math.max(m, ia[k]);
        }
        for (int i = 0; i < atomList.length; i++) m = Math.max(m, atomList[i]);
        return m;
    }

    /** Parity criteria mapped to the fragment numbering, atoms outside it becoming -1. */
    private StereoCriteriaList cloneProjectionKeepingParity(int[] atomList, int[] inv) {
        StereoCriteriaList r = new StereoCriteriaList(items.size());
        for (int i = 0; i < items.size(); i++) {
            StereoCriteriaItem it = items.get(i);
            if (!it.isTypeParity()) continue;
            int c = it.getCenterAtom();
            if (c < 0 || c >= inv.length || inv[c] < 0) continue;
            StereoCriteriaItem m = it.cloneWithPermutation(inv, null, null, null);
            if (m != null) r.items.add(m);
        }
        return r;
    }

    public void printout(debugPrintout out) {
        printout(out, null);
    }

    /** Prints the criteria, with the atomic numbers of the molecule if given. */
    public void printout(debugPrintout out, myMolecule mol) {
        if (out == null || !out.getWillPrint()) return;
        out.println("Stereo criteria: " + items.size());
        for (int i = 0; i < items.size(); i++) {
            StereoCriteriaItem it = items.get(i);
            it.printout(out);
            if (mol != null) {
                int[] ia = it.getInvolvedAtoms();
                StringBuffer sb = new StringBuffer("Atomic numbers:");
                for (int k = 0; k < ia.length; k++) sb.append(' ').append(ia[k] >= 0 ? "" + mol.anum[ia[k]] : "-");
                out.println(sb.toString());
            }
        }
    }
}
