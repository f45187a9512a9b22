package beldetia.marvin.paint.internal;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides which atoms get a label and what it is, according to the display options of the
 * painter: the symbol, the implicit hydrogens, the charge, the isotope, the map number and the
 * extra label properties (atom numbers, graph invariants, chirality).
 */
public class AtomLabeller {
    private final MolPainterCommon common;
    private MoleculeGraph mol = null;
    private MoleculeGraph union = null;
    private final List<AtomLabelProp> props = new ArrayList<AtomLabelProp>();

    /**
     * @param common the display options
     */
    public AtomLabeller(MolPainterCommon common) {
        this.common = common;
    }

    /**
     * Sets the molecule whose atoms are labelled, and prepares the label properties.
     * @param mol the molecule
     */
    public void setMol(MoleculeGraph mol) {
        this.mol = mol;
        this.union = mol != null ? mol.getGraphUnion() : null;
        props.clear();
        if (mol == null) {
            return;
        }
        if (common.isAtomNumbersVisible()) {
            addProp("AtomIndexLabeller");
        }
        if (common.isGrinvVisible()) {
            addProp("AtomGrinvLabeller");
        }
    }

    private void addProp(String name) {
        Object o = MarvinModule.load(name, null);
        if (o instanceof AtomLabelProp) {
            AtomLabelProp p = (AtomLabelProp) o;
            p.setMol(mol);
            props.add(p);
        }
    }

    /** Returns the molecule set by {@link #setMol(MoleculeGraph)}. */
    public MoleculeGraph getMol() {
        return mol;
    }

    /**
     * Tells whether the atom symbol is shown.
     * @param atom the atom
     * @return true if the atom gets a symbol label
     */
    public boolean isSymbolVisible(MolAtom atom) {
        int atno = atom.getAtno();
        if (atno == 0) {
            return false; // the placeholder atoms of a bond being drawn
        }
        if (atno != 6) {
            return true;
        }
        String cv = common.getCarbonVisibility();
        if ("on".equals(cv)) {
            return true;
        }
        String alias = atom.getAliasstr();
        if (atom.getBondCount() == 0 || atom.getCharge() != 0 || atom.getMassno() != 0
                || atom.getRadical() != 0 || alias != null && alias.length() > 0) {
            return true;
        }
        if (common.isValenceErrorVisible() && atom.hasValenceError()) {
            return true;
        }
        // the "heteroterm" and "all" levels show the hydrogens of terminal or all carbons
        if (!"off".equals(cv) && getShownHcount(atom) > 0) {
            return true;
        }
        if ("inChain".equals(cv) && atom.getBondCount() == 2) {
            // a carbon at a straight angle (e.g. the middle of an allene or an alkyne chain)
            MolAtom a1 = atom.getBond(0).getOtherAtom(atom);
            MolAtom a2 = atom.getBond(1).getOtherAtom(atom);
            double x1 = a1.getX() - atom.getX(), y1 = a1.getY() - atom.getY();
            double x2 = a2.getX() - atom.getX(), y2 = a2.getY() - atom.getY();
            double l = Math.sqrt((x1 * x1 + y1 * y1) * (x2 * x2 + y2 * y2));
            return l > 0 && (x1 * x2 + y1 * y2) / l < -0.995;
        }
        return false;
    }

    /**
     * Returns the symbol of the atom.
     * @param atom the atom
     * @return the symbol
     */
    public String getSymbol(MolAtom atom) {
        int atno = atom.getAtno();
        if (atno == MolAtom.RGROUP) {
            return "R" + (atom.getRgroup() > 0 ? String.valueOf(atom.getRgroup()) : "");
        }
        String alias = atom.getAliasstr();
        if (alias != null && alias.length() > 0) {
            return alias;
        }
        String s = atom.getSymbol();
        return s != null ? s : "?";
    }

    /**
     * Returns the number of implicit hydrogens shown beside the symbol.
     * @param atom the atom
     * @return the number of hydrogens to show, 0 if none
     */
    public int getShownHcount(MolAtom atom) {
        String level = common.getImplicitH();
        int atno = atom.getAtno();
        if (atno <= 1 || atno > 118 || "off".equals(level) || !common.isImplicitHEnabled()) {
            return 0;
        }
        int h;
        try {
            h = atom.getImplicitHcount();
        } catch (RuntimeException ex) {
            return 0;
        }
        if (h <= 0) {
            return 0;
        }
        if ("all".equals(level)) {
            return h;
        }
        if (atno != 6) {
            return h;
        }
        if ("heteroterm".equals(level) && atom.getBondCount() <= 1) {
            return h;
        }
        return atom.getBondCount() == 0 ? h : 0;
    }

    /**
     * Returns the charge, radical and other superscript text of the atom, e.g. "2+" or "-".
     * @param atom the atom
     * @return the text, empty if none
     */
    public String getChargeLabel(MolAtom atom) {
        int c = atom.getCharge();
        if (c == 0) {
            return "";
        }
        String s = Math.abs(c) > 1 ? String.valueOf(Math.abs(c)) : "";
        return s + (c > 0 ? "+" : "-");
    }

    /**
     * Returns the label of the extra properties (atom numbers, invariants, map numbers).
     * @param atom the atom
     * @param idx  the index of the atom in the graph union
     * @return the label, or null if there is none
     */
    public String getExtraLabel(MolAtom atom, int idx) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < props.size(); ++i) {
            props.get(i).appendLabel(sb, atom, idx);
        }
        int cs = common.getChiralitySupport();
        if (idx >= 0 && (cs == 2 || cs == 1 && atom.isSelected())) {
            String c = getChiralityLabel(idx);
            if (c != null) {
                sb.append(c).append(',');
            }
        }
        if (common.isAtomMappingVisible() && atom.getAtomMap() > 0) {
            sb.append(':').append(atom.getAtomMap()).append(',');
        }
        String extra = atom.getExtraLabel();
        if (extra != null && extra.length() > 0) {
            sb.append(extra).append(',');
        }
        if (sb.length() == 0) {
            return null;
        }
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Returns the chirality label of an atom: "(R)", "(S)", "(r)" or "(s)".
     * @param idx the index of the atom in the graph union
     * @return the label, or null if the atom is no stereo centre
     */
    private String getChiralityLabel(int idx) {
        int c = union.getChirality(idx);
        if ((c & StereoConstants.CHIRALITY_R) != 0) {
            return "(R)";
        } else if ((c & StereoConstants.CHIRALITY_S) != 0) {
            return "(S)";
        } else if ((c & StereoConstants.CHIRALITY_r) != 0) {
            return "(r)";
        } else if ((c & StereoConstants.CHIRALITY_s) != 0) {
            return "(s)";
        }
        return null;
    }

    /**
     * Returns the index of an atom in the graph union of the molecule.
     * @param atom the atom
     * @return the index, -1 if the atom is not in the molecule
     */
    public int indexOf(MolAtom atom) {
        return union != null ? union.indexOf(atom) : -1;
    }
}
