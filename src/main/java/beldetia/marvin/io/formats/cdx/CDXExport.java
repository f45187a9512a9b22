/*
 * Builds a complete CDX byte stream for each converted molecule: a fixed header, then nested
 * objects. Each object opens with a 2-byte tag and a 4-byte id and closes with two zero bytes.
 * Properties inside it are written as a tag, a 2-byte length and the data, all little endian.
 * beginObject, writeProp and endObject append to the shared buffer out, so objects must be closed
 * in reverse order of opening. Ids come from nextId, which restarts at 1 for each molecule.
 * nodeIds keeps each written atom's id, so the reaction atom map can name nodes in any fragment.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Exports molecules to CDX (binary ChemDraw) files: a document with a page holding a fragment
 * for each molecule (each reaction component), with the atoms (element, 2D or 3D position,
 * charge, isotope, radical, implicit hydrogens) and the bonds (order, wedge display). A reaction
 * also gets its arrow and a scheme with one step listing the reactant and product fragments, the
 * arrow and the mapped atom pairs.
 * Coordinates are scaled so that a bond of 1.54 Angstroms is 30 points long.
 */
public class CDXExport extends MolExportModule {

    private static final int OBJ_DOCUMENT = 0x8000;
    private static final int OBJ_PAGE = 0x8001;
    private static final int OBJ_FRAGMENT = 0x8003;
    private static final int OBJ_NODE = 0x8004;
    private static final int OBJ_BOND = 0x8005;
    private static final int OBJ_GRAPHIC = 0x8007;
    private static final int OBJ_SCHEME = 0x800D;
    private static final int OBJ_STEP = 0x800E;

    private static final int PROP_CREATION_PROGRAM = 0x0003;
    private static final int PROP_2D_POSITION = 0x0200;
    private static final int PROP_3D_POSITION = 0x0201;
    private static final int PROP_BOUNDING_BOX = 0x0204;
    private static final int PROP_NODE_ELEMENT = 0x0402;
    private static final int PROP_ATOM_ISOTOPE = 0x0420;
    private static final int PROP_ATOM_CHARGE = 0x0421;
    private static final int PROP_ATOM_RADICAL = 0x0422;
    private static final int PROP_ATOM_NUM_HYDROGENS = 0x042B;
    private static final int PROP_BOND_ORDER = 0x0600;
    private static final int PROP_BOND_DISPLAY = 0x0601;
    private static final int PROP_BOND_BEGIN = 0x0604;
    private static final int PROP_BOND_END = 0x0605;
    private static final int PROP_BOND_LENGTH = 0x0805;
    private static final int PROP_GRAPHIC_TYPE = 0x0A00;
    private static final int PROP_ARROW_TYPE = 0x0A02;
    private static final int PROP_STEP_ATOM_MAP = 0x0C00;
    private static final int PROP_STEP_REACTANTS = 0x0C01;
    private static final int PROP_STEP_PRODUCTS = 0x0C02;
    private static final int PROP_STEP_ARROWS = 0x0C04;

    /** CDX units (1/65536 point) per Angstrom: 30 points for 1.54 Angstroms. */
    private static final double SCALE = 30.0 * 65536.0 / 1.54;

    /**
     * Replaced by each convert call, so every returned array holds one whole document.
     */
    private ByteArrayOutputStream out;
    private int nextId;
    /**
     * Filled by writeFragment and read by the reaction atom map; cleared for each molecule.
     */
    private final Map<MolAtom, Integer> nodeIds = new HashMap<MolAtom, Integer>();

    public boolean isCleanable() {
        return true;
    }

    public Object convert(Molecule mol) throws MolExportException {
        // For an R-group molecule only its root structure is exported; a null root falls back to
        // the molecule itself.
        Molecule m = mol instanceof RgMolecule ? (Molecule) ((RgMolecule) mol).getRoot() : mol;
        if (m == null) {
            m = mol;
        }
        m = preconvert(m);
        out = new ByteArrayOutputStream();
        nextId = 1;
        nodeIds.clear();
        // Header: the signature text, four fixed bytes and ten zero bytes, written before the
        // document object.
        writeBytes("VjCD0100".getBytes());
        writeBytes(new byte[] {4, 3, 2, 1});
        writeBytes(new byte[10]);
        beginObject(OBJ_DOCUMENT);
        writeStringProp(PROP_CREATION_PROGRAM, "BeldeTia");
        writeProp(PROP_BOND_LENGTH, le(30 * 65536, 4));
        beginObject(OBJ_PAGE);
        // The dimension is taken from the top molecule and used for every fragment, reaction
        // components included.
        boolean is3D = m.getDim() == 3;
        if (m instanceof RxnMolecule) {
            RxnMolecule r = (RxnMolecule) m;
            // the arrow comes first: the reader places unlisted fragments (agents) by it
            DPoint3[] a = r.getReactionArrow();
            // Without an arrow no graphic object is begun, so no id is used and arrowId stays 0.
            int arrowId = a == null ? 0 : beginObject(OBJ_GRAPHIC);
            if (a != null) { // the bounding box of an arrow: head, then tail
                // Y values are negated as for atom positions; each coordinate is scaled, rounded
                // and written as 4 bytes, 16 bytes in all.
                writeProp(PROP_BOUNDING_BOX, concat(le((int) Math.round(-a[1].y * SCALE), 4),
                        le((int) Math.round(a[1].x * SCALE), 4), le((int) Math.round(-a[0].y * SCALE), 4),
                        le((int) Math.round(a[0].x * SCALE), 4)));
                writeProp(PROP_GRAPHIC_TYPE, le(1, 2)); // line
                writeProp(PROP_ARROW_TYPE, le(2, 2)); // full head
                endObject();
            }
            ByteArrayOutputStream[] lists = new ByteArrayOutputStream[3];
            // Every component of the three kinds is written as a fragment, and each fragment id
            // goes into its kind's list as 4 bytes, so a step list is a packed array of ids.
            for (int t = 0; t < 3; ++t) {
                lists[t] = new ByteArrayOutputStream();
                for (int i = 0; i < r.getComponentCount(t); ++i) {
                    lists[t].write(le(writeFragment(r.getComponent(t, i), is3D), 4), 0, 4);
                }
            }
            // The buffer is then reused for the atom map, which the step writes under
            // PROP_STEP_ATOM_MAP.
            lists[2].reset(); // agents are not listed: the reader places them by the arrow
            // Each product atom is paired with each reactant atom that has the same positive map
            // number. Map 3 on one product atom and one reactant atom adds one 8-byte pair, while
            // map 3 on two reactant atoms adds two; map 0 never pairs.
            for (Molecule pc : r.getProducts()) { // the atom map: product node, reactant node
                for (int i = 0; i < pc.getAtomCount(); ++i) {
                    for (Molecule rc : r.getReactants()) {
                        for (int j = 0; j < rc.getAtomCount(); ++j) {
                            MolAtom p = pc.getAtom(i), q = rc.getAtom(j);
                            if (p.getAtomMap() > 0 && p.getAtomMap() == q.getAtomMap()) {
                                lists[2].write(concat(le(nodeIds.get(p), 4), le(nodeIds.get(q), 4)), 0, 8);
                            }
                        }
                    }
                }
            }
            beginObject(OBJ_SCHEME);
            beginObject(OBJ_STEP);
            // The tag order follows lists: reactants, products, then the atom map held in
            // lists[2].
            int[] tags = {PROP_STEP_REACTANTS, PROP_STEP_PRODUCTS, PROP_STEP_ATOM_MAP};
            for (int t = 0; t < 3; ++t) {
                if (lists[t].size() > 0) { // the reader cannot take an empty list
                    writeProp(tags[t], lists[t].toByteArray());
                }
            }
            if (a != null && lists[0].size() > 0) { // without reactants the reader takes no reaction
                writeProp(PROP_STEP_ARROWS, le(arrowId, 4));
            }
            endObject(); // step
            endObject(); // scheme
        } else {
            writeFragment(m, is3D);
        }
        endObject(); // page
        endObject(); // document
        return out.toByteArray();
    }

    /**
     * Writes one fragment object with a node for each atom, then a bond object for each bond, and
     * returns the fragment id. Node ids are kept in ids by atom index so bonds can name their
     * ends, and in nodeIds for the atom map.
     */
    private int writeFragment(Molecule m, boolean is3D) {
        int id = beginObject(OBJ_FRAGMENT);
        int n = m.getAtomCount();
        int[] ids = new int[n];
        for (int i = 0; i < n; ++i) {
            MolAtom a = m.getAtom(i);
            ids[i] = beginObject(OBJ_NODE);
            nodeIds.put(a, ids[i]);
            // With SCALE, x = 1.54 Angstroms becomes 30 × 65536 = 1966080 units; y is negated, so
            // y = 1.0 becomes -1276675 after rounding.
            int x = (int) Math.round(a.getX() * SCALE);
            int y = (int) Math.round(-a.getY() * SCALE);
            if (is3D) {
                int z = (int) Math.round(a.getZ() * SCALE);
                writeProp(PROP_3D_POSITION, concat(le(x, 4), le(y, 4), le(z, 4)));
            } else {
                // 2D positions are written y first, then x, 4 bytes each.
                writeProp(PROP_2D_POSITION, concat(le(y, 4), le(x, 4)));
            }
            int atno = a.getAtno();
            // Carbon, and atom numbers of 0 or from MolAtom.LIST up, get no element property.
            if (atno != 6 && atno > 0 && atno < MolAtom.LIST) {
                writeProp(PROP_NODE_ELEMENT, le(atno, 2));
            }
            if (a.getMassno() != 0) {
                writeProp(PROP_ATOM_ISOTOPE, le(a.getMassno(), 2));
            }
            if (a.getCharge() != 0) {
                // The charge is written as one signed byte, so -1 becomes 0xFF.
                writeProp(PROP_ATOM_CHARGE, new byte[] {(byte) a.getCharge()});
            }
            int rad = a.getRadical();
            if (rad != 0) {
                // Singlet maps to 1, triplet to 3, and any other nonzero radical value to 2.
                int r = rad == MolAtom.RAD2_SINGLET ? 1 : (rad == MolAtom.RAD2_TRIPLET ? 3 : 2);
                writeProp(PROP_ATOM_RADICAL, new byte[] {(byte) r});
            }
            // A hydrogen count is written only when getValenceProp() is non-negative.
            if (a.getValenceProp() >= 0) {
                writeProp(PROP_ATOM_NUM_HYDROGENS, le(a.getImplicitHcount(), 2));
            }
            endObject();
        }
        for (int i = 0, nb = m.getBondCount(); i < nb; ++i) {
            MolBond b = m.getBond(i);
            beginObject(OBJ_BOND);
            // Bond ends are looked up by atom index in m, so both atoms must belong to this
            // fragment.
            writeProp(PROP_BOND_BEGIN, le(ids[m.indexOf(b.getAtom1())], 4));
            writeProp(PROP_BOND_END, le(ids[m.indexOf(b.getAtom2())], 4));
            int order;
            switch (b.getType()) {
                case MolBond.DOUBLE:
                    order = 2;
                    break;
                case MolBond.TRIPLE:
                    order = 4;
                    break;
                case MolBond.AROMATIC:
                    order = 128;
                    break;
                case MolBond.SINGLE_OR_DOUBLE:
                    order = 3;
                    break;
                case MolBond.SINGLE_OR_AROMATIC:
                    order = 129;
                    break;
                case MolBond.DOUBLE_OR_AROMATIC:
                    order = 130;
                    break;
                case MolBond.COORDINATE:
                    order = 4096;
                    break;
                case MolBond.ANY:
                    order = 0xffff;
                    break;
                default:
                    // SINGLE and any type not listed fall to order 1, which is left unwritten.
                    order = 1;
            }
            if (order != 1) {
                writeProp(PROP_BOND_ORDER, le(order, 2));
            }
            // Only single bonds with stereo flags get a display value: UP is 6, DOWN is 3, and any
            // other nonzero flag is 8.
            int st = b.getFlags() & MolBond.STEREO1_MASK;
            if (b.getType() == MolBond.SINGLE && st != 0) {
                int display = st == MolBond.UP ? 6 : (st == MolBond.DOWN ? 3 : 8);
                writeProp(PROP_BOND_DISPLAY, le(display, 2));
            }
            endObject();
        }
        endObject();
        return id;
    }

    /**
     * Takes the next id, so ids follow the order in which objects are begun; each call needs a
     * matching endObject later.
     */
    private int beginObject(int tag) {
        int id = nextId++;
        writeBytes(le(tag, 2));
        writeBytes(le(id, 4));
        return id;
    }

    private void endObject() {
        writeBytes(new byte[] {0, 0});
    }

    private void writeProp(int tag, byte[] data) {
        writeBytes(le(tag, 2));
        // The data length sits as 2 little-endian bytes between the tag and the data.
        writeBytes(le(data.length, 2));
        writeBytes(data);
    }

    private void writeStringProp(int tag, String s) {
        byte[] b = s.getBytes();
        // Two zero bytes precede the text, which is encoded in the platform default charset.
        byte[] d = new byte[b.length + 2];
        System.arraycopy(b, 0, d, 2, b.length);
        writeProp(tag, d);
    }

    private void writeBytes(byte[] b) {
        out.write(b, 0, b.length);
    }

    /** The little endian bytes of an integer. */
    private static byte[] le(int v, int len) {
        // Keeps the low len bytes, lowest first: le(30 * 65536, 4) gives 00 00 1E 00, and
        // le(0x8003, 2) gives 03 80.
        byte[] b = new byte[len];
        for (int i = 0; i < len; ++i) {
            b[i] = (byte) (v >> (8 * i));
        }
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] r = new byte[n];
        int k = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, r, k, p.length);
            k += p.length;
        }
        return r;
    }
}
