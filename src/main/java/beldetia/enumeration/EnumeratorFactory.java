package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.MolFilter;
import beldetia.util.ValenceFilter;

import java.util.ArrayList;

/**
 * Makes the enumerators of a set of features. The feature bits:
 * <ul>
 * <li>1: link nodes, 4096: repeating units, 8: R-groups, 16: atom lists, 32: bond lists,
 *     2048: position variation bonds (the Markush features, see {@link CombinationEnumerator}),
 *     1024: the atom marks stay on the structures,</li>
 * <li>512: query atoms and bonds chosen to speed up a search ({@link QueryEnumerator},
 *     {@link QueryBondListEnumerator}),</li>
 * <li>2: tautomers ({@link TautomerEnumerator}),</li>
 * <li>4: ambiguous aromatic rings, with 16384 and 64 as levels
 *     ({@link AmbiguousAromaticEnumerator}),</li>
 * <li>64, 192, 320: vague bonds ({@link VagueBondEnumerator}).</li>
 * </ul>
 * The enumerators of the features are applied one after the other, in the order above: every
 * molecule one of them generates is enumerated by the next. One that has nothing to do with a
 * molecule passes it on unchanged.
 */
public class EnumeratorFactory {

    /** Filter accepting the molecules without valence error. */
    public static final MolFilter FILTER_VALENCE = new ValenceFilter();

    private static final int MARKUSH_FEATURES = 1 | 8 | 16 | 32 | 2048 | 4096;
    private static final int KEEP_MARKS = 1024;
    private static final int QUERY_OPTIMIZATION = 512;
    private static final int TAUTOMERS = 2;
    private static final int AMBIGUOUS_AROMATIC = 4;
    private static final int VAGUE_BONDS = 448;

    private final int features;
    private MolFilter filter = null;
    private boolean random = false;
    private boolean enumCodeNeeded = false;
    private String structureID = null;

    /**
     * Creates a factory of enumerators of the given features.
     *
     * @param features the feature bits
     */
    public EnumeratorFactory(int features) {
        this.features = features;
    }

    /**
     * Sets the filter of the generated molecules; null accepts all.
     */
    public void setFilter(MolFilter filter) {
        this.filter = filter;
    }

    /**
     * Sets random enumeration: every element is a random one, without end.
     */
    public void setRandom(boolean random) {
        this.random = random;
    }

    /**
     * Sets whether the Markush structures generated get their enumeration code as the
     * property "ENUMERATION_CODE".
     */
    public void setEnumCodeNeeded(boolean value) {
        enumCodeNeeded = value;
    }

    /**
     * Sets the structure ID put in front of the enumeration codes: the value of the molecule
     * property of that name if there is one, otherwise the string itself.
     */
    public void setStructureID(String id) {
        structureID = id;
    }

    /**
     * Creates an enumerator of a molecule.
     *
     * @param mol the molecule, which is not changed
     * @return the enumerator
     */
    public MolEnumerator createEnumerator(Molecule mol) {
        return createEnumerator(mol, null);
    }

    /**
     * Creates an enumerator of a molecule that enumerates the features on the given atoms only.
     *
     * @param mol     the molecule, which is not changed
     * @param indexes 0-based graph union atom indexes, or null for all atoms
     * @return the enumerator
     * @throws IllegalArgumentException if an index is out of range
     */
    public MolEnumerator createEnumerator(Molecule mol, int[] indexes) {
        Molecule m = mol;
        if (indexes != null) {
            m = mol.cloneMolecule();
            ExpansionUtil.markUnionAtoms(m, indexes);
        }
        ArrayList stages = new ArrayList();
        if ((features & MARKUSH_FEATURES) != 0) {
            CombinationEnumerator ce = new CombinationEnumerator(features & (MARKUSH_FEATURES | KEEP_MARKS));
            ce.setEnumCodeNeeded(enumCodeNeeded);
            ce.setStructureID(structureID);
            stages.add(ce);
        }
        if ((features & QUERY_OPTIMIZATION) != 0) {
            stages.add(new QueryEnumerator());
            stages.add(new QueryBondListEnumerator());
        }
        if ((features & TAUTOMERS) != 0) {
            stages.add(new TautomerEnumerator());
        }
        if ((features & AMBIGUOUS_AROMATIC) != 0) {
            AmbiguousAromaticEnumerator aae = new AmbiguousAromaticEnumerator();
            aae.setFeatures(features);
            stages.add(aae);
        }
        if ((features & VAGUE_BONDS) != 0) {
            VagueBondEnumerator vbe = new VagueBondEnumerator();
            vbe.setFeatures(features);
            stages.add(vbe);
        }
        MolEnumerator[] protos = new MolEnumerator[stages.size()];
        stages.toArray(protos);
        ChainEnumerator chain = new ChainEnumerator(protos, (features & KEEP_MARKS) != 0);
        chain.setFilter(filter);
        chain.setRandom(random);
        chain.setSource(mol);
        chain.setMol(m);
        return chain;
    }

    /**
     * Creates an enumerator of the given features of a molecule.
     *
     * @param features the feature bits
     * @param mol      the molecule, which is not changed
     * @return the enumerator
     */
    public static MolEnumerator createEnumerator(int features, Molecule mol) {
        return new EnumeratorFactory(features).createEnumerator(mol);
    }

    /**
     * Creates an enumerator of all Markush features of a molecule.
     */
    public static MolEnumerator createMarkushEnumerator(Molecule mol) {
        return createMarkushEnumerator(mol, null);
    }

    /**
     * Creates an enumerator of the Markush features on the given atoms of a molecule.
     *
     * @param mol     the molecule, which is not changed
     * @param indexes 0-based graph union atom indexes, or null for all atoms
     */
    public static MolEnumerator createMarkushEnumerator(Molecule mol, int[] indexes) {
        return new EnumeratorFactory(MARKUSH_FEATURES).createEnumerator(mol, indexes);
    }

    /**
     * Tells whether the Markush features on the given atoms of a molecule need enumeration.
     *
     * @param mol     the molecule, which is not changed
     * @param indexes 0-based graph union atom indexes, or null for all atoms
     */
    public static boolean isEnumerable(Molecule mol, int[] indexes) {
        Molecule m = mol;
        if (indexes != null) {
            m = mol.cloneMolecule();
            ExpansionUtil.markUnionAtoms(m, indexes);
        }
        return CombinationEnumerator.hasFeatures(m, MARKUSH_FEATURES);
    }

    /**
     * Tells whether an enumerator of the given features has something to do with a molecule.
     *
     * @param mol      the molecule, which is not changed
     * @param features the feature bits
     */
    public static boolean isEnumerable(Molecule mol, int features) {
        if ((features & MARKUSH_FEATURES) != 0 && CombinationEnumerator.hasFeatures(mol, features & MARKUSH_FEATURES)) {
            return true;
        }
        if ((features & QUERY_OPTIMIZATION) != 0 && hasQueryFeatures(mol)) {
            return true;
        }
        if ((features & TAUTOMERS) != 0 && mol.getAtomCount() > 0) {
            return true;
        }
        if ((features & AMBIGUOUS_AROMATIC) != 0) {
            AmbiguousAromaticEnumerator aae = new AmbiguousAromaticEnumerator();
            aae.setFeatures(features);
            aae.setMol(mol.cloneMolecule());
            if (aae.hasMoreElements0()) {
                return true;
            }
        }
        return (features & VAGUE_BONDS) != 0 && mol.getBondCount() > 0;
    }

    /**
     * Atom lists, R-atoms or query bond lists, which the query enumeration may choose.
     */
    private static boolean hasQueryFeatures(Molecule mol) {
        if (CombinationEnumerator.hasFeatures(mol, 8 | 16)) {
            return true;
        }
        for (int i = mol.getBondCount() - 1; i >= 0; --i) {
            MolBond b = mol.getBond(i);
            int t = b.getType();
            if (b.isQuery() && (t == 5 || t == 6 || t == 7)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies enumerators one after the other: each molecule generated by one is enumerated by
     * a copy of the next. An enumerator that generates nothing from a molecule passes it on.
     */
    private static class ChainEnumerator extends MolEnumerator {
        private static final String MARKED = "MARKED";

        private final MolEnumerator[] protos;
        private final boolean keepMarks;
        private MolEnumerator[] active;
        private Molecule[] inputs;
        private boolean[] produced;
        private Molecule input = null;
        private Molecule pending = null;
        private boolean started = false;
        private boolean exhausted = false;

        ChainEnumerator(MolEnumerator[] protos, boolean keepMarks) {
            this.protos = protos;
            this.keepMarks = keepMarks;
        }

        public void setMol(Molecule mol) {
            input = mol;
            active = new MolEnumerator[protos.length];
            inputs = new Molecule[protos.length];
            produced = new boolean[protos.length];
            pending = null;
            started = false;
            exhausted = mol == null;
        }

        public void setLicenseEnvironment(String env) {
            super.setLicenseEnvironment(env);
            for (int i = 0; i < protos.length; ++i) {
                protos[i].setLicenseEnvironment(env);
                if (active != null && active[i] != null) {
                    active[i].setLicenseEnvironment(env);
                }
            }
        }

        public Object clone() {
            ChainEnumerator e = (ChainEnumerator) super.clone();
            e.setMol(input);
            return e;
        }

        private void init(int i, Molecule m) {
            inputs[i] = m;
            produced[i] = false;
            active[i] = (MolEnumerator) protos[i].clone();
            active[i].setMol(m);
            active[i].setLicenseEnvironment(licenseEnvironment);
        }

        /**
         * The next molecule of level i, the input itself if the level generates none, or null
         * when the level is done.
         */
        private Molecule nextOf(int i) {
            while (active[i].hasMoreElements0()) {
                Molecule m = active[i].nextElement0(false);
                if (m != null) {
                    produced[i] = true;
                    return m;
                }
            }
            if (!produced[i]) {
                produced[i] = true;
                return active[i].getUnchanged(inputs[i]);
            }
            return null;
        }

        private Molecule advance() {
            int n = protos.length;
            if (n == 0) {
                if (started) {
                    return null;
                }
                started = true;
                return input.cloneMolecule();
            }
            int i = n - 1;
            if (!started) {
                started = true;
                init(0, input);
                i = 0;
            }
            while (i >= 0) {
                Molecule m = nextOf(i);
                if (m == null) {
                    --i;
                } else if (i == n - 1) {
                    return m;
                } else {
                    init(i + 1, m);
                    ++i;
                }
            }
            return null;
        }

        private Molecule randomElement() {
            Molecule m = input;
            for (int i = 0; i < protos.length; ++i) {
                MolEnumerator e = (MolEnumerator) protos[i].clone();
                e.setMol(m);
                e.setLicenseEnvironment(licenseEnvironment);
                Molecule r = e.hasMoreElements0() ? e.nextElement0(true) : null;
                m = r != null ? r : e.getUnchanged(m);
            }
            return m == input ? input.cloneMolecule() : m;
        }

        protected boolean hasMoreElements0() {
            if (isRandom()) {
                return input != null;
            }
            if (pending == null && !exhausted) {
                pending = advance();
                exhausted = pending == null;
            }
            return pending != null;
        }

        protected Molecule nextElement0(boolean random) {
            Molecule m;
            if (random) {
                m = randomElement();
            } else {
                if (!hasMoreElements0()) {
                    return null;
                }
                m = pending;
                pending = null;
                if (m == input) {
                    m = input.cloneMolecule();
                }
            }
            if (!keepMarks) {
                clearMarks(m);
            }
            return m;
        }

        private static void clearMarks(Molecule m) {
            for (int i = m.getAtomCount() - 1; i >= 0; --i) {
                MolAtom a = m.getAtom(i);
                a.setQProp(MARKED, null);
            }
        }
    }
}
