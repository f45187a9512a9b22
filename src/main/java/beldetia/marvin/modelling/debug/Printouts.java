package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Structures in the HTML debug log: {@link #storeStructure(String, String, String)} writes
 * a structure file under DEBUG/struc, the placeApplet methods write an applet tag showing
 * such files into the log, the place3DApplet methods do both for a molecule.
 */
public class Printouts {

    /** Directory of the structure files, relative to the DEBUG directory of the log. */
    private static final String STRUC_DIR = "struc";

    private Printouts() {
    }

    /**
     * Writes a structure file.
     * @param content the file content
     * @param name the base name of the file, or null for a new unique name
     * @param ext the file name extension, with its dot
     * @return the file name relative to the DEBUG directory
     */
    public static String storeStructure(String content, String name, String ext) {
        String base = name != null ? name : CleanDebug.getNewStringID();
        String rel = STRUC_DIR + "/" + base + ext;
        File f = new File("DEBUG" + File.separator + STRUC_DIR + File.separator + base + ext);
        f.getParentFile().mkdirs();
        try {
            FileWriter w = new FileWriter(f);
            w.write(content);
            w.close();
        } catch (IOException e) {
            System.err.println("Cannot write " + f + ": " + e.getMessage());
        }
        return rel;
    }

    /**
     * Writes into the log a button opening a viewer of the structure files.
     * @param files the structure files (relative to DEBUG)
     * @param title title of the viewer
     * @param notes a note for each file, may be null
     * @param groups a group label for each file, may be null
     * @param count how many of the files to show
     * @param button the button label
     * @param p the log
     */
    public static void placeApplet(String[] files, String title, String[] notes, String[] groups,
                                   int count, String button, debugPrintout p) {
        placeApplet(files, title, notes, groups, null, count, button, p);
    }

    /**
     * Writes into the log a button opening a viewer of the structure files, as
     * {@link #placeApplet(String[], String, String[], String[], int, String, debugPrintout)}
     * with a label for each file (may be null).
     */
    public static void placeApplet(String[] files, String title, String[] notes, String[] groups,
                                   String[] labels, int count, String button, debugPrintout p) {
        if (p == null) p = CleanArgs.getDebug();
        if (p == null || !p.getWillPrint()) return;
        CleanDebug.MolAppletRecorder rec = new CleanDebug.MolAppletRecorder(button, title);
        int n = Math.min(count, files.length);
        for (int i = 0; i < n; i++) {
            StringBuffer label = new StringBuffer();
            if (groups != null && i < groups.length && groups[i] != null) label.append(groups[i]).append(' ');
            if (labels != null && i < labels.length && labels[i] != null) label.append(labels[i]).append(' ');
            if (notes != null && i < notes.length && notes[i] != null) label.append(notes[i]);
            rec.add(files[i], null, label.toString().trim());
        }
        rec.placeButtonApplet(p);
    }

    /** Shows the molecule with its own coordinates. */
    public static void place3DApplet(String title, Molecule m) {
        place3DApplet(title, m, new double[][][] {coordsOf(m)});
    }

    /** Shows the molecule once for each coordinate set. */
    public static void place3DApplet(String title, Molecule m, double[][][] coords) {
        placeMolecules(title, m, null, coords, null);
    }

    /** Shows the molecule once for each coordinate set of the list, with the notes of the list. */
    public static void place3DApplet(String title, Molecule m, List coords, List notes) {
        double[][][] c = new double[coords.size()][][];
        String[] n = new String[coords.size()];
        for (int i = 0; i < c.length; i++) {
            c[i] = (double[][]) coords.get(i);
            n[i] = notes != null && i < notes.size() ? String.valueOf(notes.get(i)) : null;
        }
        placeMolecules(title, m, null, c, n);
    }

    /** Shows the part of the molecule made of the given atoms, once for each coordinate set. */
    public static void place3DApplet(String title, Molecule m, int[] atoms, double[][][] coords) {
        placeMolecules(title, m, atoms, coords, null);
    }

    /**
     * Shows the part of the molecule made of the given atoms, once for each coordinate set,
     * noting the marked atoms.
     */
    public static void place3DApplet(String title, Molecule m, int[] atoms, double[][][] coords,
                                     int[] marked) {
        String[] notes = new String[coords.length];
        java.util.Arrays.fill(notes, "marked: " + java.util.Arrays.toString(marked));
        placeMolecules(title, m, atoms, coords, notes);
    }

    /**
     * Shows the part of the molecule made of the given atoms, once for each coordinate set,
     * noting its anchor and fused atoms.
     */
    public static void place3DApplet(String title, Molecule m, int[] atoms, int[] anchors,
                                     int[] fused, double[][][] coords, int[] marked) {
        String note = "anchors: " + java.util.Arrays.toString(anchors) + " fused: "
            + java.util.Arrays.toString(fused) + " marked: " + java.util.Arrays.toString(marked);
        String[] notes = new String[coords.length];
        java.util.Arrays.fill(notes, note);
        placeMolecules(title, m, atoms, coords, notes);
    }

    private static void placeMolecules(String title, Molecule m, int[] atoms, double[][][] coords,
                                       String[] notes) {
        debugPrintout p = CleanArgs.getDebug();
        if (p == null || !p.getWillPrint() || m == null) return;
        String[] files = new String[coords.length];
        for (int i = 0; i < coords.length; i++) {
            files[i] = storeStructure(molfile(m, atoms, coords[i], title + " " + i), null, ".mol");
        }
        placeApplet(files, title, notes, null, files.length, "Show " + title, p);
    }

    private static double[][] coordsOf(Molecule m) {
        double[][] c = new double[m.getAtomCount()][];
        for (int i = 0; i < c.length; i++) {
            MolAtom a = m.getAtom(i);
            c[i] = new double[] {a.getX(), a.getY(), a.getZ()};
        }
        return c;
    }

    /**
     * MDL molfile of the molecule, or of the part made of the given atoms, with the given
     * coordinates (one row per shown atom; missing rows are taken from the molecule).
     */
    public static String molfile(Molecule m, int[] atoms, double[][] c, String title) {
        int n = atoms != null ? atoms.length : m.getAtomCount();
        int[] map = new int[m.getAtomCount()];
        java.util.Arrays.fill(map, -1);
        for (int i = 0; i < n; i++) map[atoms != null ? atoms[i] : i] = i;
        StringBuffer bonds = new StringBuffer();
        int nb = 0;
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            int x = map[m.indexOf(b.getAtom1())];
            int y = map[m.indexOf(b.getAtom2())];
            if (x < 0 || y < 0) continue;
            bonds.append(String.format("%3d%3d%3d  0  0  0  0\n", x + 1, y + 1, b.getType()));
            nb++;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(title == null ? "" : title).append("\n  debug\n\n");
        sb.append(String.format("%3d%3d  0  0  0  0  0  0  0  0999 V2000\n", n, nb));
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(atoms != null ? atoms[i] : i);
            double[] p = c != null && i < c.length && c[i] != null ? c[i]
                : new double[] {a.getX(), a.getY(), a.getZ()};
            sb.append(String.format(Locale.US, "%10.4f%10.4f%10.4f %-3s 0  0  0  0  0  0  0  0  0  0  0  0\n",
                p[0], p[1], p.length > 2 ? p[2] : 0.0, MolAtom.symbolOf(a.getAtno())));
        }
        sb.append(bonds).append("M  END\n");
        return sb.toString();
    }
}
