package beldetia.marvin.util;

import beldetia.formats.MolImporter;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.IntRange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the molecules of a multi-molecule file as fragments: fused into one molecule, into
 * the root of an R-group molecule, or as the members of an R-group. The fragments are placed
 * side by side so that they do not overlap.
 */
public class MolFragLoader {
    /** Space between the placed fragments, in coordinate units. */
    private static final double GAP = 1.5;

    /**
     * Decides which molecules are loaded.
     */
    public interface Filter {
        /**
         * @param mol the molecule read
         * @return true if the molecule is loaded
         */
        boolean accept(Molecule mol);
    }

    /**
     * Accepts molecules that have the given number of R-group attachment points.
     */
    public static class RgroupAttachmentCountFilter implements Filter {
        private final int count;

        /**
         * @param count the number of attachment points
         */
        public RgroupAttachmentCountFilter(int count) {
            this.count = count;
        }

        public boolean accept(Molecule mol) {
            int n = 0;
            for (int i = 0; i < mol.getAtomCount(); ++i) {
                MolAtom a = mol.getAtom(i);
                int att = a.getAttach();
                if ((att & MolAtom.ATTACH1) != 0) {
                    ++n;
                }
                if ((att & MolAtom.ATTACH2) != 0) {
                    ++n;
                }
            }
            return n == count;
        }
    }

    private final MolImporter importer;
    private IntRange range = null;
    private Filter filter = null;

    /**
     * @param importer the importer of the file
     */
    public MolFragLoader(MolImporter importer) {
        this.importer = importer;
    }

    /**
     * Sets the 1-based indices of the molecules to load; null loads all.
     */
    public void setRange(IntRange range) {
        this.range = range;
    }

    /**
     * Sets the filter of the loaded molecules; null loads all.
     */
    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    private List<Molecule> readAll() throws IOException {
        List<Molecule> l = new ArrayList<Molecule>();
        Molecule m;
        int index = 0;
        int max = range != null ? range.max() : Integer.MAX_VALUE;
        while (index < max && (m = importer.read()) != null) {
            ++index;
            if (range != null && !range.contains(index)) {
                continue;
            }
            if (filter != null && !filter.accept(m)) {
                continue;
            }
            l.add(m);
        }
        return l;
    }

    /**
     * Loads the fragments into one molecule, placed in a row.
     * @return the molecule, or null if no molecule was read
     * @throws IOException on read error
     */
    public Molecule loadFrags() throws IOException {
        List<Molecule> l = readAll();
        if (l.isEmpty()) {
            return null;
        }
        Molecule mol = l.get(0);
        double x = right(mol) + GAP;
        for (int i = 1; i < l.size(); ++i) {
            Molecule m = l.get(i);
            x = placeRight(m, x, center(mol).y);
            mol.fuse(m, false);
        }
        return mol;
    }

    /**
     * Loads the fragments into the root of an R-group molecule.
     * @param rgmol   the molecule
     * @param arrange true to place the fragments in a row right of the existing root
     * @throws IOException on read error
     */
    public void loadFrags(RgMolecule rgmol, boolean arrange) throws IOException {
        List<Molecule> l = readAll();
        Molecule root = rgmol.getRoot();
        double x = root.getAtomCount() > 0 ? right(root) + GAP : 0;
        double y = root.getAtomCount() > 0 ? center(root).y : 0;
        for (int i = 0; i < l.size(); ++i) {
            Molecule m = l.get(i);
            if (arrange) {
                x = placeRight(m, x, y);
            }
            root.fuse(m, false);
        }
    }

    /**
     * Loads the molecules as the members of an R-group.
     * @param rgmol the molecule
     * @param rgid  the R-group number
     * @throws IOException on read error
     */
    public void loadRgroupMembers(RgMolecule rgmol, int rgid) throws IOException {
        List<Molecule> l = readAll();
        for (int i = 0; i < l.size(); ++i) {
            rgmol.addRgroup(rgid, l.get(i));
        }
    }

    /**
     * Places the R-group members in rows below the root: one row for each R-group.
     * @param rgmol the molecule
     */
    public void arrangeRgroupMembers(RgMolecule rgmol) {
        Molecule root = rgmol.getRoot();
        double top = root.getAtomCount() > 0 ? bottom(root) - GAP : 0;
        double left = root.getAtomCount() > 0 ? left(root) : 0;
        for (int i = 0; i < rgmol.getRgroupCount(); ++i) {
            double x = left;
            double h = 0;
            for (int j = 0; j < rgmol.getRgroupMemberCount(i); ++j) {
                Molecule m = rgmol.getRgroupMember(i, j);
                if (m.getAtomCount() == 0) {
                    continue;
                }
                DPoint3 size = m.calcOutRect();
                x = placeRight(m, x, top - size.y / 2);
                h = Math.max(h, size.y);
            }
            top -= h + GAP;
        }
    }

    private static DPoint3 center(MoleculeGraph m) {
        return m.calcOutRectCenter();
    }

    private static double right(MoleculeGraph m) {
        return center(m).x + m.calcOutRect().x / 2;
    }

    private static double left(MoleculeGraph m) {
        return center(m).x - m.calcOutRect().x / 2;
    }

    private static double bottom(MoleculeGraph m) {
        return center(m).y - m.calcOutRect().y / 2;
    }

    /**
     * Moves the molecule so that its left edge is at x and its center at y.
     * @return the x where the next molecule can start
     */
    private static double placeRight(Molecule m, double x, double y) {
        if (m.getAtomCount() == 0) {
            return x;
        }
        DPoint3 c = center(m);
        DPoint3 size = m.calcOutRect();
        double dx = x + size.x / 2 - c.x;
        double dy = y - c.y;
        for (int i = 0; i < m.getAtomCount(); ++i) {
            MolAtom a = m.getAtom(i);
            a.setXY(a.getX() + dx, a.getY() + dy);
        }
        return x + size.x + GAP;
    }
}
