/*
 * Decides whether two molecules are the same structure by comparing canonical SMILES or SMARTS
 * text and, failing that, standard InChI strings. Builder-style switches relax the comparison. eq
 * runs the plain comparison first and then retries on transformed molecules: duplicate fragments
 * dropped, small fragments dropped, charged ions neutralised. eqImplementation caches the result
 * for the last pair of molecule objects. The comparison steps can change the molecules passed in:
 * cis/trans flags and the absolute-stereo flag may be rewritten, and zero-dimensional molecules
 * are cleaned to 2D.
 */
package beldetia.marvin.io.formats.name.dictionaries;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MoleculeComparator {

    private boolean ignoreDuplicateFragments;
    private boolean ignoreSmallFragments;
    private boolean printDifferences;
    private boolean ignoreCisTrans;
    private boolean ignoreRelativeStereoDifferences;
    private boolean ignoreStereo;
    private boolean neutralizeIons;

    // Optimize repeated comparisons
    Molecule prevM1, prevM2;
    /**
     * The last pair compared, their getGrinvCC values at that time and the result, reused by
     * eqImplementation.
     */
    long prevGrinv1, prevGrinv2;
    boolean prevRes;

    public MoleculeComparator() {

    }

    public MoleculeComparator(boolean printDifferences, boolean ignoreCisTrans, boolean ignoreRelativeStereoDifferences, boolean ignoreStereo, boolean ignoreDuplicateFragments, boolean neutralizeIons) {
        this.printDifferences = printDifferences;
        this.ignoreCisTrans = ignoreCisTrans;
        this.ignoreRelativeStereoDifferences = ignoreRelativeStereoDifferences;
        this.ignoreStereo = ignoreStereo;
        this.ignoreDuplicateFragments = ignoreDuplicateFragments;
        this.neutralizeIons = neutralizeIons;
    }

    public MoleculeComparator ignoreDuplicateFragments() {
        ignoreDuplicateFragments = true;
        return this;
    }

    public MoleculeComparator ignoreSmallFragments() {
        ignoreSmallFragments = true;
        return this;
    }

    public MoleculeComparator printDifferences() {
        printDifferences = true;
        return this;
    }

    public MoleculeComparator ignoreCisTrans() {
        ignoreCisTrans = true;
        return this;
    }

    public MoleculeComparator ignoreRelativeStereoDifferences() {
        ignoreRelativeStereoDifferences = true;
        return this;
    }

    public MoleculeComparator ignoreStereo() {
        ignoreStereo = true;
        return this;
    }

    public MoleculeComparator neutralizeIons() {
        neutralizeIons = true;
        return this;
    }

    /**
     * Uses a comparator with every switch off; removeDuplicateFragments relies on it for
     * fragment-to-fragment tests.
     */
    public static boolean equal(Molecule mol1, Molecule mol2) {
        return new MoleculeComparator().eq(mol1, mol2);
    }

    public boolean eq(Molecule m1, Molecule m2) {
        // Each enabled relaxation keeps the molecules produced by the earlier ones, so later steps
        // test the accumulated transformation.
        if (eqImplementation(m1, m2)) return true;
        if (ignoreDuplicateFragments) {
            m1 = removeDuplicateFragments(m1, false);
            m2 = removeDuplicateFragments(m2, false);
            if (eqImplementation(m1, m2)) return true;
        }
        // The second pass also deduplicates single-atom fragments, which the first pass always
        // keeps.
        if (ignoreDuplicateFragments) {
            m1 = removeDuplicateFragments(m1, true);
            m2 = removeDuplicateFragments(m2, true);
            if (eqImplementation(m1, m2)) return true;
        }
        if (ignoreSmallFragments) {
            m1 = removeSmallFragments(m1);
            m2 = removeSmallFragments(m2);
            if (eqImplementation(m1, m2)) return true;
        }
        if (neutralizeIons) {
            m1 = neutralizeIons(m1);
            m2 = neutralizeIons(m2);
            if (eqImplementation(m1, m2)) return true;
        }
        // Re-runs full deduplication on the neutralised molecules, since neutralising can make
        // previously different fragments equal.
        if (ignoreDuplicateFragments && neutralizeIons) {
            if (eqImplementation(removeDuplicateFragments(m1, true), removeDuplicateFragments(m2, true))) return true;
        }
        return false;
    }

    boolean eqImplementation(Molecule m1, Molecule m2) {
        // A cache hit needs the very same objects and unchanged getGrinvCC values; a different
        // object with equal content is compared afresh.
        if (m1==prevM1 && m2==prevM2 && m1.getGrinvCC()==prevGrinv1 && m2.getGrinvCC()==prevGrinv2) return prevRes;
        // SMILES comparison runs first; InChI is tried only when the SMILES texts differ or cannot
        // be produced.
        prevRes = eqSmiles(m1, m2) || eqInChI(m1, m2);
        prevM1 = m1;
        prevM2 = m2;
        prevGrinv1 = m1.getGrinvCC();
        prevGrinv2 = m2.getGrinvCC();
        return prevRes;
    }

    public boolean eqInChI(Molecule m1, Molecule m2) {
        if (m1 == null || m2 == null) {
            return m1 == m2;
        }
        if (m1.isQuery() != m2.isQuery()) {
            return false;
        }
        // Absolute-stereo flags must agree unless stereo or relative stereo differences are
        // ignored.
        if (!ignoreStereo && !ignoreRelativeStereoDifferences && m1.isAbsStereo() != m2.isAbsStereo()) {
            return false;
        }
        // 0D molecules are cleaned to 2D in place before export, which changes the caller's
        // molecule.
        if (m1.getDim() == 0) {
            m1.clean(2, null);
        }
        if (m2.getDim() == 0) {
            m2.clean(2, null);
        }
        String inchi1;
        String inchi2;
        try {
            inchi1 = m1.exportToFormat("inchi:AuxNone");
            inchi2 = m2.exportToFormat("inchi:AuxNone");
        } catch (MolExportException ex) {
            // An export failure counts as not equal rather than propagating.
            return false;
        }
        // ignoreStereo strips the b, t, m and s layers; ignoreCisTrans alone strips only b.
        if (ignoreStereo) {
            inchi1 = removeInchiParts(inchi1, "btms");
            inchi2 = removeInchiParts(inchi2, "btms");
        } else if (ignoreCisTrans) {
            inchi1 = removeInchiParts(inchi1, "b");
            inchi2 = removeInchiParts(inchi2, "b");
        }
        if (inchi1.equals(inchi2)) {
            return true;
        } else {
            if (printDifferences) System.out.println("   " + inchi1 + "\n!= " + inchi2);
            return false;
        }
    }

    private static String removeInchiParts(String inchi, String layers) {
        for(int i=0; i<layers.length(); i++) {
            char layer = layers.charAt(i);
            // Example: "InChI=1S/C4H8/c1-3-4-2/h3-4H,1-2H3/b4-3+" with layer b finds "/b", finds
            // no later slash and cuts to the end, dropping "/b4-3+". Only the first occurrence of
            // each layer is removed.
            int index = inchi.indexOf("/" + layer);
            if (index == -1)
                continue;
            int nextLayer = inchi.indexOf("/", index + 2);
            if (nextLayer == -1) {
                nextLayer = inchi.length();
            }
            inchi = inchi.substring(0, index) + inchi.substring(nextLayer);
        }
        return inchi;
    }

    boolean eqSmiles(Molecule m1, Molecule m2) {
        if (m1 == null || m2 == null) {
            return m1 == m2;
        }
        if (ignoreCisTrans) {
            // Cis/trans removal edits the bonds of the molecules themselves, not copies.
            removeCisTransInfo(m1);
            removeCisTransInfo(m2);
        }
        if (ignoreRelativeStereoDifferences) {
            // When only one molecule has absolute stereo, both are set to relative, so this flag
            // alone does not make them differ.
            if (m1.isAbsStereo() != m2.isAbsStereo()) {
                m1.setAbsStereo(false);
                m2.setAbsStereo(false);
            }
        }
        String smiles1;
        String smiles2;
        try {
            // A query and a non-query molecule never compare equal; queries are compared as
            // SMARTS.
            if (m1.isQuery()) {
                if (!m2.isQuery()) return false;
                smiles1 = m1.toFormat("cxsmarts:u");
                smiles2 = m2.toFormat("cxsmarts:u");
            } else {
                if (m2.isQuery()) return false;
                String format = "cxsmiles:ufRLl";
                // The two format strings differ only in their last letter, chosen by ignoreStereo.
                if (ignoreStereo) format += "0";
                else format += "e";
                smiles1 = m1.toFormat(format);
                smiles2 = m2.toFormat(format);
            }
        } catch (Exception ex) {
            return false;
        }
        if (smiles1.equals(smiles2)) {
            return true;
        } else {
            if (printDifferences) System.out.println(smiles1 + " != " + smiles2);
            return false;
        }
    }

    private static void removeCisTransInfo(Molecule m) {
        for(int i=m.getBondCount(); --i>=0;) {
            MolBond bond = m.getBond(i);
            if (bond.getType() != MolBond.DOUBLE)
                continue;
            // The same fixed flag value and mask are applied to every double bond, rewriting those
            // bits of its flags.
            bond.setFlags(192, 448);
        }
    }

    static Molecule neutralizeIons(Molecule mol) {
        // Returns the input itself when no atom counts as an ion; otherwise only the clone's ionic
        // atoms get charge 0.
        if (!hasIon(mol)) return mol;

        Molecule clone = mol.cloneMolecule();
        for(int an=clone.getAtomCount(); --an>=0;) {
            MolAtom atom = clone.getAtom(an);
            if (isIon(atom)) {
                atom.setCharge(0);
            }
        }
        return clone;
    }

    static boolean hasIon(Molecule mol) {
        for(int an=mol.getAtomCount(); --an>=0;) {
            if (isIon(mol.getAtom(an))) {
                return true;
            }
        }
        return false;
    }

    static boolean isIon(MolAtom a) {
        // A charged atom counts as an ion when it is oxygen with charge -1, has no bonds, or has
        // exactly as many bonds as explicit hydrogens. A charged nitrogen bonded to four carbons,
        // for example, keeps its charge.
        if (a.getCharge() == 0) return false;
        if (a.getAtno() == 8 && a.getCharge() == -1) return true;
        if (a.getBondCount() == 0) return true;
        if (a.getBondCount() == a.getExplicitHcount()) return true;
        return false;
    }

    static Molecule removeDuplicateFragments(Molecule m, boolean removeHFrags) {
        // Works on a clone split into fragments and compares each one against the kept ones with
        // the default equal. The input is returned as is when it is a single fragment or nothing
        // was dropped.
        if (m.getFragCount() == 1) return m;
        MoleculeGraph[] mgs = m.cloneMolecule().findFrags(Molecule.class);
        List fragments = new ArrayList();
        boolean removed = false;
        for(MoleculeGraph mg : mgs) {
            Molecule m1 = (Molecule)mg;
            // Without removeHFrags, single-atom fragments are always kept, even repeated ones.
            if (m1.getAtomCount() == 1 && !removeHFrags) {
                fragments.add(m1);
                continue;
            }
            boolean contains = false;
            for(Iterator it = fragments.iterator(); it.hasNext();) {
                Molecule existing = (Molecule)it.next();
                if (equal(existing, m1)) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                fragments.add(m1);
            } else {
                removed = true;
            }
        }
        if (!removed) return m;
        // The result is rebuilt by fusing the kept fragments into a new molecule.
        Molecule molecule = new Molecule();
        for(Iterator it = fragments.iterator(); it.hasNext();) {
            Molecule o = (Molecule)it.next();
            molecule.fuse(o, false);
        }
        return molecule;
    }

    static Molecule removeSmallFragments(Molecule m) {
        if (m.getFragCount() == 1) return m;
        boolean absStereo = m.isAbsStereo();
        MoleculeGraph[] mgs = m.cloneMolecule().findFrags(Molecule.class);
        // Example: fragments of 20, 2 and 1 atoms give max 20, so both small ones (at most 2 atoms
        // and under 10) go; fragments of 3 and 2 atoms give max/2 = 1 by integer division, so
        // nothing goes.
        int max = 0;
        for(MoleculeGraph mg : mgs) {
            max = Math.max(max, mg.getAtomCount());
        }
        Molecule molecule = new Molecule();
        boolean removed = false;
        for(MoleculeGraph mg : mgs) {
            Molecule m1 = (Molecule)mg;
            int acount = m1.getAtomCount();
            if (acount <= 2 && acount < max/2) {
                removed = true;
                continue;
            }
            molecule.fuse(m1, false);
        }
        if (!removed) return m;
        // The rebuilt molecule gets the absolute-stereo flag read from the input before splitting.
        molecule.setAbsStereo(absStereo);
        return molecule;
    }
}
