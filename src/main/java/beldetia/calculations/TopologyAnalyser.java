package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.List;

/**
 * Topology queries of a molecule: aromatic and aliphatic rings of the smallest set of smallest
 * rings, ring bonds and possible tetrahedral stereocenters. The molecule is aromatized (on a
 * copy) with the given aromatization method.
 */
public class TopologyAnalyser {

    private Molecule molecule = null;
    private String licenseEnvironment = "";

    public TopologyAnalyser() {
    }

    /**
     * Sets the environment (the licensed product) the analyser is used in.
     */
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    /**
     * Sets the molecule, aromatized with the basic method.
     */
    public void setMolecule(Molecule m) {
        setMolecule(m, MoleculeGraph.AROM_BASIC);
    }

    /**
     * Sets the molecule; a copy of it is aromatized with the given method
     * (MoleculeGraph.AROM_...).
     */
    public void setMolecule(Molecule m, int aromatizationMethod) {
        molecule = m.cloneMolecule();
        molecule.aromatize(aromatizationMethod);
    }

    private int[][] sssr() {
        int[][] r = molecule.getSSSR();
        return r != null ? r : new int[0][];
    }

    private boolean isAromaticRing(int[] ring) {
        int n = ring.length;
        for (int i = 0; i < n; ++i) {
            MolAtom a = molecule.getAtom(ring[i]);
            MolBond b = a.getBondTo(molecule.getAtom(ring[(i + 1) % n]));
            if (b == null || b.getType() != MolBond.AROMATIC) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the aromatic rings (atom indexes) of the smallest set of smallest rings, or null
     * if there is none.
     */
    public int[][] aromaticRings() {
        List<int[]> l = new ArrayList<int[]>();
        int[][] rings = sssr();
        for (int i = 0; i < rings.length; ++i) {
            if (isAromaticRing(rings[i])) {
                l.add(rings[i]);
            }
        }
        return l.isEmpty() ? null : l.toArray(new int[l.size()][]);
    }

    /**
     * Returns the non-aromatic rings of the given size (atom indexes) of the smallest set of
     * smallest rings, or null if there is none.
     */
    public int[][] aliphaticRings(int size) {
        List<int[]> l = new ArrayList<int[]>();
        int[][] rings = sssr();
        for (int i = 0; i < rings.length; ++i) {
            if (rings[i].length == size && !isAromaticRing(rings[i])) {
                l.add(rings[i]);
            }
        }
        return l.isEmpty() ? null : l.toArray(new int[l.size()][]);
    }

    /**
     * Tells whether a bond is in a ring.
     */
    public boolean isRingBond(int bondIndex) {
        return molecule.isRingBond(bondIndex);
    }

    /**
     * Returns the atoms that can be tetrahedral stereocenters: with four ligands, or with three
     * and one implicit hydrogen, all of them topologically different.
     */
    public int[] chiralCenters() {
        int n = molecule.getAtomCount();
        int[] grinv = new int[n];
        molecule.getGrinv(grinv);
        int[][] ctab = molecule.getCtab();
        int[] tmp = new int[n];
        int c = 0;
        for (int i = 0; i < n; ++i) {
            MolAtom a = molecule.getAtom(i);
            int[] nb = ctab[i];
            boolean ok = nb.length == 4 || (nb.length == 3 && a.getImplicitHcount() == 1);
            for (int j = 0; ok && j < nb.length; ++j) {
                for (int k = j + 1; ok && k < nb.length; ++k) {
                    ok = grinv[nb[j]] != grinv[nb[k]];
                }
            }
            if (ok) {
                tmp[c++] = i;
            }
        }
        int[] r = new int[c];
        System.arraycopy(tmp, 0, r, 0, c);
        return r;
    }

    /**
     * Returns the number of possible tetrahedral stereocenters.
     */
    public int chiralCenterCount() {
        return chiralCenters().length;
    }
}
