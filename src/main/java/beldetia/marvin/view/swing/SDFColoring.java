package beldetia.marvin.view.swing;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import beldetia.marvin.util.text.ColorParser;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Colors the atoms of the records by a property of the SDfile: the property
 * holds one symbol per atom (separated by white space; a symbol may be a
 * "/"-separated combination), and a palette gives the color of each symbol.
 * Each symbol gets an atom set of its own; the palette keys "other" (set 63)
 * and "empty" (set 0) color the atoms whose symbol is not in the palette and
 * the atoms without a symbol.
 */
public class SDFColoring {

    private static final int OTHER_SET = 63;
    private static final int EMPTY_SET = 0;

    private final ViewPanel viewPanel;
    private final String propertyTag;
    private final Properties palette;
    private List<String> colorKeys = null;

    /**
     * @param viewPanel   the panel whose atom set colors are set
     * @param propertyTag the SDfile property holding the atom symbols, null for no coloring
     * @param palette     the color of each symbol, null for no coloring
     */
    public SDFColoring(ViewPanel viewPanel, String propertyTag, Properties palette) {
        this.viewPanel = viewPanel;
        this.propertyTag = propertyTag;
        this.palette = palette;
    }

    /**
     * Sets the atom set colors of the panel from the palette.
     */
    public void init() {
        if (propertyTag == null || palette == null) {
            return;
        }
        colorKeys = new ArrayList<String>();
        Enumeration keys = palette.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String val = palette.getProperty(key);
            Color col;
            try {
                col = ColorParser.parseColor(val);
            } catch (IllegalArgumentException ex) {
                System.err.println("Unknown color string: \"" + val + "\".");
                col = Color.black;
            }
            if (key.equals("other")) {
                viewPanel.setAtomSetColor(OTHER_SET, col);
            } else if (key.equals("empty")) {
                viewPanel.setAtomSetColor(EMPTY_SET, col);
            } else {
                int set = 1 + colorKeys.size();
                viewPanel.setAtomSetColor(set, col);
                colorKeys.add(orderTokens(key));
            }
        }
        viewPanel.setSetColoringEnabled(true);
    }

    /**
     * Puts the atoms of the document into the atom sets of their symbols.
     */
    public void perform(MDocument doc) {
        if (propertyTag == null || palette == null || doc == null) {
            return;
        }
        if (colorKeys == null) {
            init();
        }
        if (!(doc.getMainMoleculeGraph() instanceof Molecule)) {
            return;
        }
        Molecule mol = (Molecule) doc.getMainMoleculeGraph();
        String value = mol.getProperty(propertyTag);
        StringTokenizer st = new StringTokenizer(value != null ? value : "");
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (!st.hasMoreTokens()) {
                atom.setSetSeq(EMPTY_SET);
                continue;
            }
            int k = colorKeys.indexOf(orderTokens(st.nextToken()));
            atom.setSetSeq(k >= 0 ? k + 1 : OTHER_SET);
        }
    }

    /**
     * Sorts the "/"-separated parts of a symbol, so "B/A" and "A/B" are the same.
     */
    private static String orderTokens(String s) {
        StringTokenizer st = new StringTokenizer(s, "/");
        List<String> l = new ArrayList<String>();
        while (st.hasMoreTokens()) {
            l.add(st.nextToken());
        }
        Collections.sort(l);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < l.size(); i++) {
            if (i > 0) {
                out.append('/');
            }
            out.append(l.get(i));
        }
        return out.toString();
    }
}
