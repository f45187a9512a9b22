package beldetia.checkers;

import beldetia.formats.MolImporter;
import beldetia.marvin.util.Environment;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Geometry, ring and abbreviation helpers shared by the structure checkers and fixers.
 */
public final class StructureCheckerHelper {

    /**
     * The abbreviation groups of the sketcher, used to recognize aliases and pseudo atoms.
     */
    private static final String DEFAULT_ABBREVGROUP_FILE = "/beldetia/marvin/templates/default.abbrevgroup";

    private StructureCheckerHelper() {
    }

    /**
     * Reads the default abbreviation groups. Each group is a contracted molecule whose first atom
     * is the group's S-group atom; it is stored under its name, and also under its left and right
     * names where these differ from it. A new map of new molecules is returned at each call, so
     * callers may change it.
     *
     * @return the groups by name
     * @throws IOException if the group file cannot be read
     */
    public static Map<String, Molecule> getDefaultAbbrevgroups() throws IOException {
        Map<String, Molecule> abbrevGroups = new HashMap<String, Molecule>();
        InputStream is = Environment.getResourceAsStream(StructureCheckerHelper.class, DEFAULT_ABBREVGROUP_FILE);
        if (is == null) {
            throw new IOException("Missing resource: " + DEFAULT_ABBREVGROUP_FILE);
        }
        MolImporter importer = null;
        try {
            importer = new MolImporter(is);
            Molecule mol;
            while ((mol = importer.read()) != null) {
                mol.contractSgroups();
                mol.setGUIContracted(true);
                abbrevGroups.put(mol.getName(), mol);
                if (mol.getAtomCount() > 0 && mol.getAtom(0) instanceof SgroupAtom) {
                    SgroupAtom sgroupAtom = (SgroupAtom) mol.getAtom(0);
                    if (sgroupAtom.getLeftName() != null && !sgroupAtom.getLeftName().equals(mol.getName())) {
                        abbrevGroups.put(sgroupAtom.getLeftName(), mol);
                    }
                    if (sgroupAtom.getRightName() != null && !sgroupAtom.getRightName().equals(mol.getName())) {
                        abbrevGroups.put(sgroupAtom.getRightName(), mol);
                    }
                }
            }
        } finally {
            if (importer != null) {
                importer.close();
            }
            is.close();
        }
        return abbrevGroups;
    }

    /**
     * Tells whether the ring given by its atom indexes, in ring order, is aromatic: every bond
     * between neighbouring ring atoms, the closing one included, is of aromatic type.
     *
     * @param ringAtomIndexes the indexes of the ring atoms in ring order (as in the SSSR)
     * @param mol the molecule
     * @return true if all ring bonds are aromatic
     */
    public static boolean isAromatic(int[] ringAtomIndexes, Molecule mol) {
        int n = ringAtomIndexes.length;
        if (n < 3) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            MolAtom a1 = mol.getAtom(ringAtomIndexes[i]);
            MolAtom a2 = mol.getAtom(ringAtomIndexes[(i + 1) % n]);
            MolBond bond = a1.getBondTo(a2);
            if (bond == null || bond.getType() != MolBond.AROMATIC) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the bonds which share an atom with the given bond (the bond itself excluded).
     * With <code>withRingBonds</code> the bonds of the smallest rings containing the bond are
     * added too.
     *
     * @param mol the molecule
     * @param bond the bond
     * @param withRingBonds whether the bonds of the rings of the bond are added
     * @return the neighbour bonds, each once
     */
    public static List<MolBond> createNeighbourBonds(Molecule mol, MolBond bond, boolean withRingBonds) {
        List<MolBond> neighbours = new ArrayList<MolBond>();
        MolAtom[] ends = {bond.getAtom1(), bond.getAtom2()};
        for (MolAtom atom : ends) {
            for (int i = 0; i < atom.getBondCount(); i++) {
                MolBond b = atom.getBond(i);
                if (b != bond && !neighbours.contains(b)) {
                    neighbours.add(b);
                }
            }
        }
        if (withRingBonds) {
            int index = mol.indexOf(bond);
            for (int[] ring : mol.getSSSRBonds()) {
                boolean contains = false;
                for (int b : ring) {
                    if (b == index) {
                        contains = true;
                        break;
                    }
                }
                if (contains) {
                    for (int b : ring) {
                        MolBond ringBond = mol.getBond(b);
                        if (ringBond != bond && !neighbours.contains(ringBond)) {
                            neighbours.add(ringBond);
                        }
                    }
                }
            }
        }
        return neighbours;
    }

    /**
     * The distance of two atoms.
     *
     * @param a1 an atom
     * @param a2 another atom
     * @return the distance of the atom coordinates
     */
    public static double distance(MolAtom a1, MolAtom a2) {
        double dx = a1.getX() - a2.getX();
        double dy = a1.getY() - a2.getY();
        double dz = a1.getZ() - a2.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * The cosine of the angle of two bonds from their scalar product. For bonds with a common
     * atom, both vectors point from the common atom to the other atom of the bond, so the result
     * is the cosine of the bond angle there; otherwise each vector points from the first atom to
     * the second atom of its bond.
     *
     * @param b1 a bond
     * @param b2 another bond
     * @return the cosine of the angle, or 0 if a bond has zero length
     */
    public static double calculateCosAFromScalarMul(MolBond b1, MolBond b2) {
        MolAtom from1 = b1.getAtom1();
        MolAtom to1 = b1.getAtom2();
        MolAtom from2 = b2.getAtom1();
        MolAtom to2 = b2.getAtom2();
        if (to1 == from2 || to1 == to2) {
            from1 = b1.getAtom2();
            to1 = b1.getAtom1();
        }
        if (from1 == to2) {
            from2 = b2.getAtom2();
            to2 = b2.getAtom1();
        }
        double x1 = to1.getX() - from1.getX();
        double y1 = to1.getY() - from1.getY();
        double z1 = to1.getZ() - from1.getZ();
        double x2 = to2.getX() - from2.getX();
        double y2 = to2.getY() - from2.getY();
        double z2 = to2.getZ() - from2.getZ();
        double l = Math.sqrt(x1 * x1 + y1 * y1 + z1 * z1) * Math.sqrt(x2 * x2 + y2 * y2 + z2 * z2);
        if (l == 0) {
            return 0;
        }
        return (x1 * x2 + y1 * y2 + z1 * z2) / l;
    }

    /**
     * Tells whether the molecule is chiral: whether it has an atom with a defined chirality.
     *
     * @param mol the molecule
     * @return true if an atom of the molecule has a chirality
     */
    public static boolean isChiral(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getChirality(i) != 0) {
                return true;
            }
        }
        return false;
    }
}
