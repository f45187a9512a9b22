package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;

import java.util.ArrayList;
import java.util.List;

/**
 * Elemental analysis of a molecule: formula (in Hill order), average mass, monoisotopic
 * (exact) mass and atom counts. Implicit hydrogens are counted; the atoms of contracted
 * S-groups are counted in place of their group atom; special atoms (pseudo atoms, R-groups,
 * lone pairs, multicenter atoms) are left out.
 */
public class ElementalAnalyser {

    private MoleculeGraph molecule = null;

    public ElementalAnalyser() {
    }

    /**
     * Sets the molecule to analyse.
     */
    public void setMolecule(MoleculeGraph m) {
        molecule = m;
    }

    /**
     * Collects the real atoms of the molecule: contracted S-group atoms are replaced by the
     * atoms of their group.
     */
    private List<MolAtom> atoms() {
        List<MolAtom> list = new ArrayList<MolAtom>();
        if (molecule == null) {
            return list;
        }
        MoleculeGraph g = molecule.getGraphUnion();
        for (int i = 0; i < g.getAtomCount(); ++i) {
            addAtom(g.getAtom(i), list);
        }
        return list;
    }

    private static void addAtom(MolAtom a, List<MolAtom> list) {
        if (a instanceof SgroupAtom) {
            Sgroup sg = ((SgroupAtom) a).getSgroup();
            if (sg != null) {
                MolAtom[] aa = sg.getAtomArray();
                for (int i = 0; i < aa.length; ++i) {
                    addAtom(aa[i], list);
                }
            }
            return;
        }
        int atno = a.getAtno();
        if (atno > 0 && atno < MolAtom.LIST) {
            list.add(a);
        }
    }

    /**
     * Returns the element counts indexed by atomic number, with implicit hydrogens.
     */
    private int[] elementCounts(List<MolAtom> list) {
        int[] counts = new int[MolAtom.LIST];
        for (MolAtom a : list) {
            counts[a.getAtno()]++;
            counts[1] += Math.max(0, a.getImplicitHcount());
        }
        return counts;
    }

    /**
     * Returns the number of atoms, with implicit hydrogens.
     */
    public int atomCount() {
        int[] counts = elementCounts(atoms());
        int n = 0;
        for (int i = 0; i < counts.length; ++i) {
            n += counts[i];
        }
        return n;
    }

    /**
     * Returns the number of atoms of an element (hydrogen: with implicit hydrogens).
     */
    public int atomCount(int atno) {
        int[] counts = elementCounts(atoms());
        return atno > 0 && atno < counts.length ? counts[atno] : 0;
    }

    /**
     * Returns the formula in Hill order: C and H first (if there is carbon), then the other
     * elements alphabetically; the charge is written at the end (e.g. "H4N+", "O4S-2").
     */
    public String formula() {
        return formula(0);
    }

    /**
     * Returns the formula with each count written with at least <tt>minDigits</tt> digits
     * (counts of 1 included), so that formulas sort alphabetically by composition.
     */
    public String formula(int minDigits) {
        List<MolAtom> list = atoms();
        int[] counts = elementCounts(list);
        StringBuffer sb = new StringBuffer();
        List<String> others = new ArrayList<String>();
        boolean hasC = counts[6] > 0;
        if (hasC) {
            append(sb, "C", counts[6], minDigits);
            if (counts[1] > 0) {
                append(sb, "H", counts[1], minDigits);
            }
        }
        for (int i = 1; i < counts.length; ++i) {
            if (counts[i] > 0 && !(hasC && (i == 1 || i == 6))) {
                others.add(PeriodicSystem.getSymbol(i));
            }
        }
        java.util.Collections.sort(others);
        for (String sym : others) {
            append(sb, sym, counts[PeriodicSystem.getAtomicNumber(sym)], minDigits);
        }
        int charge = 0;
        for (MolAtom a : list) {
            charge += a.getCharge();
        }
        if (charge != 0) {
            // the sign first, so that the charge does not run into the last count ("O4S-2")
            sb.append(charge > 0 ? '+' : '-');
            if (Math.abs(charge) > 1) {
                sb.append(Math.abs(charge));
            }
        }
        return sb.toString();
    }

    private static void append(StringBuffer sb, String sym, int count, int minDigits) {
        sb.append(sym);
        if (count != 1 || minDigits > 0) {
            String c = Integer.toString(count);
            for (int i = c.length(); i < minDigits; ++i) {
                sb.append('0');
            }
            sb.append(c);
        }
    }

    /**
     * Returns the average molecular mass: the standard atomic weights, or the isotope mass for
     * atoms with a mass number.
     */
    public double mass() {
        double m = 0;
        double h = PeriodicSystem.getMass(1);
        for (MolAtom a : atoms()) {
            int massno = a.getMassno();
            double am = massno != 0 ? PeriodicSystem.getMass(a.getAtno(), massno) : 0;
            if (am == 0) {
                am = PeriodicSystem.getMass(a.getAtno());
            }
            m += am + h * Math.max(0, a.getImplicitHcount());
        }
        return m;
    }

    /**
     * Returns the monoisotopic mass: the mass of the most frequent natural isotope of each
     * atom, or of its isotope if it has a mass number.
     */
    public double exactMass() {
        double m = 0;
        double h = isotopeMass(1, 0);
        for (MolAtom a : atoms()) {
            m += isotopeMass(a.getAtno(), a.getMassno())
                + h * Math.max(0, a.getImplicitHcount());
        }
        return m;
    }

    private static double isotopeMass(int atno, int massno) {
        if (massno == 0) {
            massno = PeriodicSystem.getMostFrequentNaturalIsotope(atno);
        }
        double m = massno != 0 ? PeriodicSystem.getMass(atno, massno) : 0;
        return m != 0 ? m : PeriodicSystem.getMass(atno);
    }
}
