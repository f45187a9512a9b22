package beldetia.enumeration;

import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * A Molecule Enumerator 
 * for enumerating the tautomers of a BeldeTia molecule.
 *	
 */
public class TautomerEnumerator extends MolEnumerator {
    /** The molecule for which the tautomers are calculated.  */
    protected Molecule mol = null;
    /** used with lazy execution */
    private boolean hasRun = false;

    private TautomerizationPlugin plugin;
    private int resultCount = 0;
    private int actual = 0;
    private Molecule[] results = null;

    /**
     * Equals 63, the low six bits set, passed as the flag set when testing atoms for
     * implicitizable hydrogens.
     */
    private static final int SPECIAL_H_TO_REMOVE = (1 << 6) - 1;
    private static final int BT_SHIFT = 100;

    /**
     *   Creates a new <code>TautomerEnumerator</code> instance.
     */
    public TautomerEnumerator() {
    }


    /**
     *   Creates a new <code>TautomerEnumerator</code> instance.
     *
     * @param molP a molecule
     */
    public TautomerEnumerator(Molecule molP) {
        setMol(molP);
    }

    /**
     *  Sets a new molecule
     *
     * @param molP  the new molecule
     */
    public void setMol(Molecule molP) {
        // The enumerator works on the simplified molecule, not on the argument object itself.
        mol = molP.getSimplifiedMolecule();
        init();
    }

    private boolean hasExplicitH(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).isImplicitizableH(SPECIAL_H_TO_REMOVE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Generates the common substructure of all tautomer structures.
     * It removes all atom and bond specific data what may be different among 
     * the tautomers: bond types are set to "zero" (no bond, query),
     * atom charges are set to zero, radicals are set to None.
     * If two tautomers have different values for an atom or bond, that property
     * of that atom or bond will be noted "zero".
     * 
     * @return a query       
     */
    public Molecule getCommonSubstructure() {
        // Query input is not enumerated; its bonds, charges and radicals are all reset to zero
        // directly.
        if (mol.isQuery()) {
            return generify(mol);
        }

        doRun();

        // Index 0 always holds the input molecule itself, so the merge starts from it and folds in
        // every generated tautomer; merging mutates this array entry in place.
        Molecule merged = results[0];
        for (int i = 1; i < resultCount; i++) {
            merge(merged, results[i]);
        }

        return merged;
    }

    private Molecule generify(Molecule mol) {
        Molecule clone = (Molecule)mol.clone();
        for (int i = 0; i < clone.getBondCount(); i++) {
            MolBond b = clone.getBond(i);
            b.setType(0);
        }

        for (int i = 0; i < clone.getAtomCount(); i++) {
            clone.getAtom(i).setCharge(0);
            clone.getAtom(i).setRadical(0);
        }

        return clone;
    }

    private void merge(Molecule merged, Molecule result) {
        // Bonds and atoms are matched by index, so every result must keep the input's atom and
        // bond order.
        for (int i = 0; i < merged.getBondCount(); i++) {
            MolBond mergedBond = merged.getBond(i);
            int bt1 = mergedBond.getType();
            int bt2 = result.getBond(i).getType();

            int newBondType = mergeBondTypes(bt1, bt2);
            if (newBondType != bt1) {
                mergedBond.setType(newBondType);
            }
        }

        for (int i = 0; i < merged.getAtomCount(); i++) {
            MolAtom mergedAtom = merged.getAtom(i);
            MolAtom otherAtom = result.getAtom(i);

            if (mergedAtom.getCharge() != otherAtom.getCharge()) {
                mergedAtom.setCharge(0);
            }

            if (mergedAtom.getRadical() != otherAtom.getRadical()) {
                mergedAtom.setRadical(0);
            }
        }
    }

    private int mergeBondTypes(int bt1, int bt2) {
        // Sorts the bond types
        if (bt1 < bt2) {
            int temp = bt1;
            bt1 = bt2;
            bt2 = temp;
        }

        // A zero bond type absorbs everything, so once a position differs in a way no rule covers
        // it stays zero in later merges.
        if ((bt1 == bt2) || (bt2 == 0)) {
            return bt2;
        }
        // After sorting, bt1 >= bt2, so the key is larger*100 + smaller; for example types 2 and 1
        // give 201, which maps to 5. Types stay below 100, so keys never collide.
        switch (bt1 * BT_SHIFT + bt2) {
        case 201:
        case 501:
        case 502:
            return 5;

        case 401:
        case 601:
        case 604:
            return 6;

        case 402:
        case 702:
        case 704:
            return 7;

        // Any pair not listed falls back to zero, the least specific bond type.
        default:
            return 0;
        }
    }

    public Object clone() {
        TautomerEnumerator en = (TautomerEnumerator) super.clone();
        // The clone shares the molecule reference but gets a fresh plugin and a reset run flag, so
        // it recomputes its own results.
        en.mol = mol;
        en.init();
        return en;
    }

    private void init() {
        if (mol != null) {
            plugin = new TautomerizationPlugin();
            hasRun = false;
        }
    }

    protected boolean hasMoreElements0() {
        doRun();
        return resultCount > actual;
    }

    private void doRun() {
        // The flag is set before running, so a failed check or an exception is not retried on
        // later calls.
        if (!hasRun) {
            hasRun = true;
            // set license environment for free isomers
            plugin.setLicenseEnvironment("LicenseEnvironmentForFreeIsomersInternalUsage");
            try {
                plugin.checkMolecule(mol);
            } catch (PluginException e) {
                // A molecule rejected by the plugin yields an empty enumeration rather than an
                // error.
                actual = 0;
                resultCount = 0;
                return;
            }

            try {
                plugin.setSymmetryFiltering(true);
                plugin.setExcludeAntiAromaticCompounds(false);
                // refusing the changing of all stereo descriptors:
                plugin.setProtectAllTetrahedralStereoCenters(true);
                plugin.setProtectAromaticity(false);
                plugin.setMolecule(mol, false);
                plugin.run();

                resultCount = plugin.getStructureCount();
                actual = 0;
                // reserve an extra space for the target molecule
                results = new Molecule[resultCount + 1];
                System.arraycopy(plugin.getStructures(), 0, results, 1,
                                 resultCount);

                results[0] = mol;
                resultCount++;
            } catch (PluginException e) {
                // Plugin failures after the check are rethrown unchecked because the enumeration
                // methods declare no checked exceptions.
                throw new RuntimeException(e.toString(), e);
            }
        }
    }


    protected Molecule nextElement0() {
        if (hasMoreElements0()) {
            return results[actual++];
        } else {
            return null;
        }
    }

    protected Molecule nextElement0(boolean random) {
        // TODO: create real random mode
        return nextElement0();
    }

    public void setLicenseEnvironment(String env) {
        super.setLicenseEnvironment(env);
        // The plugin exists only after a molecule is set; otherwise the environment is just stored
        // in the superclass.
        if (plugin != null) {
            plugin.setLicenseEnvironment(licenseEnvironment);
        }
    }
}
