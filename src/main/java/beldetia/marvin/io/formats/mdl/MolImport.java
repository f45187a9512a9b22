/*
 * Reads MDL text records line by line from a MolInputStream and fills a Molecule, RxnMolecule or
 * RgMolecule with atoms, bonds, stereo flags and S-groups. readMol looks at the first line of a
 * record and sends reactions to readRxn, RGfiles to readRgfile and everything else to readMolfile.
 * V2000 blocks are read from fixed columns through field, intField and doubleField. V3000 blocks
 * go through nextV30, which joins continued lines, and tokens, which splits them. Three pieces of
 * state are shared across the methods: lineNo is counted by readLine and quoted in error messages;
 * rlogicLines is filled while property lines are read and used by readRgfile only after all blocks
 * are done; and the reaction and rgfile flags set by initMolImport(MRecord) decide what createMol
 * returns. An initMolImport call must come before readMol.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.MdlCompressor;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Imports MDL molfiles (V2000 and V3000), the structure part of SDfile and RDfile records, and
 * Rxnfiles (V2000 and V3000).
 *
 * Read: atoms with coordinates, charges, isotopes, radicals, atom maps, parities (for 0D),
 * valences, R-group atoms, atom lists, aliases, attachment points; bonds with types, wedges and
 * double bond stereo; S-groups (superatoms, data, repeating units and the other generic types);
 * the chiral flag. A Rxnfile gives a {@link RxnMolecule} (or the root of an {@link RgMolecule}).
 */
public class MolImport extends MolImportModule implements StereoConstants {

    /**
     * Source of all lines; readLine reads from it, so it must be set by an initMolImport call
     * before readMol runs.
     */
    private MolInputStream istream;
    /**
     * Set only by initMolImport(MRecord), from the record's leading text; createMol reads it, and
     * it keeps its old value when the stream-based initializer is used instead.
     */
    private boolean reaction = false;
    /**
     * Set together with reaction from a "$MDL" prefix; the two prefixes exclude each other, so at
     * most one of the flags is true after a record init.
     */
    private boolean rgfile = false;
    /**
     * Counts the non-null lines returned by readLine since the last stream init; it goes into
     * MolFormatException messages and is exposed by getLineCount.
     */
    private int lineNo = 0;
    /** The R-logic lines (M  LOG) of the root structure of an RGfile. */
    private List<String> rlogicLines = new ArrayList<String>();

    /** The charge codes of the V2000 atom block, from code 0 to 7. */
    private static final int[] CHARGE_CODES = {0, 3, 2, 1, 0, -1, -2, -3};

    /**
     * Binds the stream and restarts the line count; the reaction and rgfile flags are left as they
     * were.
     */
    public void initMolImport(MolInputStream mis) throws MolFormatException, IOException {
        istream = mis;
        lineNo = 0;
    }

    public void initMolImport(MRecord rec, String path) throws MolFormatException, IOException {
        String s = rec.getMolString();
        // "$RFMT" is the RDfile wrapper of a reaction record, so it also counts as a reaction.
        reaction = s != null && (s.startsWith("$RXN") || s.startsWith("$RFMT"));
        rgfile = s != null && s.startsWith("$MDL");
        String f = rec.getFormat();
        // Format names starting with "cs" mark compressed molfiles; the text is decompressed,
        // re-encoded and wrapped in a new stream, and the early return keeps the superclass
        // initializer from replacing that stream.
        if (s != null && f != null && f.startsWith("cs")) {
            // compressed molfiles are converted to V2000 first
            String d = MdlCompressor.convert(s, MdlCompressor.DECOMPRESS);
            String enc = rec.getEncoding();
            // Without an encoding the platform default charset is used; the same encoding name is
            // passed to the new MolInputStream so it decodes the bytes back consistently.
            byte[] b = enc != null ? d.getBytes(enc) : d.getBytes();
            initMolImport(new MolInputStream(new java.io.ByteArrayInputStream(b), f, enc, path));
            return;
        }
        super.initMolImport(rec, path);
    }

    /**
     * Creates a reaction molecule for Rxnfiles, an R-group molecule for RGfiles, otherwise a
     * molecule.
     */
    public Molecule createMol() {
        // Reactions are checked first; because both flags cannot be true at once, the order only
        // matters for the default case.
        return reaction ? new RxnMolecule() : (rgfile ? new RgMolecule() : new Molecule());
    }

    public int getLineCount() {
        return lineNo;
    }

    /**
     * Only non-null lines advance lineNo, so end of input does not change the count.
     */
    private String readLine() throws IOException {
        String l = istream.readLine();
        if (l != null) {
            ++lineNo;
        }
        return l;
    }

    /**
     * Used wherever the format requires another line; end of input becomes a MolFormatException
     * instead of a null that later parsing would trip on.
     */
    private String need() throws IOException, MolFormatException {
        String l = readLine();
        if (l == null) {
            throw new MolFormatException("unexpected end of file");
        }
        return l;
    }

    /**
     * Returns false only when the input ends before a structure line is found; the return value
     * tells the caller whether another record was read.
     */
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        String first = readLine();
        // Since && binds tighter than ||, this reads as two null-checked prefix tests: RDfile
        // header lines "$RDFILE" and "$DATM" are skipped.
        while (first != null && first.startsWith("$RDFILE") || first != null
                && first.startsWith("$DATM")) {
            first = readLine();
        }
        if (first == null) {
            return false;
        }
        // The RDfile markers "$MFMT" and "$RFMT" precede the real first line of the record, so
        // that line is read next and dispatched as usual.
        if (first.startsWith("$MFMT")) {
            first = need();
        } else if (first.startsWith("$RFMT")) {
            first = need();
        }
        if (first.startsWith("$RXN")) {
            mol.clearForImport("rxn");
            readRxn(first, mol);
            return true;
        }
        if (first.startsWith("$MDL")) {
            mol.clearForImport("rgf");
            readRgfile(mol);
            return true;
        }
        mol.clearForImport("mol");
        Molecule target;
        // For an R-group molecule the plain molfile becomes the root structure; its name and
        // dimension are copied back to the container after reading.
        if (mol instanceof RgMolecule) {
            target = new Molecule();
            ((RgMolecule) mol).setRoot(target);
        } else {
            target = mol;
            // the atoms of a reused molecule are dropped
            mol.endReuse(0);
        }
        readMolfile(first, target);
        // The options are matched as substrings; when both "Xsg" and "Usg" are present, expansion
        // runs before ungrouping.
        String opts = getOptions();
        if (opts != null && opts.indexOf("Xsg") >= 0) {
            target.expandSgroups();
        }
        if (opts != null && opts.indexOf("Usg") >= 0) {
            target.ungroupSgroups();
        }
        // Only the RgMolecule case reads into a separate target, so this copy is skipped when the
        // molecule was filled directly.
        if (mol != target) {
            mol.setName(target.getName());
            mol.setDim(target.getDim());
        }
        return true;
    }

    /**
     * Creates the root lazily and stores it, so later calls return the same object.
     */
    private static Molecule rootOf(RgMolecule rg) {
        Molecule root = (Molecule) rg.getRoot();
        if (root == null) {
            root = new Molecule();
            rg.setRoot(root);
        }
        return root;
    }

    // ------------------------------------------------------------------ Rxnfiles

    private void readRxn(String first, Molecule mol) throws MolFormatException, IOException {
        // rxn stays null for a plain Molecule; addComponent then fuses every component into that
        // one molecule and the reactant/product roles are lost.
        RxnMolecule rxn;
        if (mol instanceof RxnMolecule) {
            rxn = (RxnMolecule) mol;
        } else if (mol instanceof RgMolecule) {
            rxn = new RxnMolecule();
            ((RgMolecule) mol).setRoot(rxn);
        } else {
            rxn = null;
        }
        // A "V3000" marker anywhere on the "$RXN" line switches to the V3000 reader.
        if (first.indexOf("V3000") >= 0) {
            readRxnV3(mol, rxn);
            return;
        }
        // V2000 header: name line, program line, comment line, then a counts line with 3-column
        // reactant, product and agent counts; a blank field reads as 0.
        String name = need();
        need();
        need();
        String counts = need();
        int nr = intField(counts, 0, 3);
        int np = intField(counts, 3, 3);
        int na = intField(counts, 6, 3);
        mol.setName(name.trim());
        // The roles follow file order; for example nr=2, np=1, na=0 gives types [REACTANTS,
        // REACTANTS, PRODUCTS].
        int[] types = new int[nr + np + na];
        for (int i = 0; i < types.length; ++i) {
            types[i] = i < nr ? RxnMolecule.REACTANTS
                    : (i < nr + np ? RxnMolecule.PRODUCTS : RxnMolecule.AGENTS);
        }
        int dim = 0;
        for (int i = 0; i < types.length; ++i) {
            // Each component starts with a "$MOL" line followed by a complete molfile whose first
            // line is its title.
            String l = need();
            if (!l.startsWith("$MOL")) {
                throw new MolFormatException("$MOL expected instead of \"" + l + "\"");
            }
            Molecule c = new Molecule();
            readMolfile(need(), c);
            // The reaction takes the largest component dimension; a 2D reactant and a 3D product
            // give 3.
            dim = Math.max(dim, c.getDim());
            addComponent(mol, rxn, c, types[i]);
        }
        mol.setDim(dim);
        // When the reaction is the root of an RgMolecule, both the container and the root get the
        // dimension.
        if (rxn != null && rxn != mol) {
            rxn.setDim(dim);
        }
    }

    /**
     * Adds the component with its role when there is a reaction object, otherwise merges its atoms
     * and bonds into mol.
     */
    private static void addComponent(Molecule mol, RxnMolecule rxn, Molecule c, int type) {
        if (rxn != null) {
            rxn.addComponent(c, type);
        } else {
            mol.fuse(c);
        }
    }

    /**
     * Reads until "M  END" or end of input; the BEGIN REACTANT/PRODUCT/AGENT lines set the current
     * role, and each BEGIN CTAB block is read as one component with that role.
     */
    private void readRxnV3(Molecule mol, RxnMolecule rxn) throws MolFormatException, IOException {
        String name = need();
        need();
        need();
        mol.setName(name.trim());
        int type = -1;
        int dim = 0;
        while (true) {
            String l = readLine();
            if (l == null || l.startsWith("M  END")) {
                break;
            }
            // Lines other than "M  V30 " lines, including END REACTANT and similar, give null here
            // and are skipped.
            String v = v30(l);
            if (v == null) {
                continue;
            }
            if (v.startsWith("BEGIN REACTANT")) {
                type = RxnMolecule.REACTANTS;
            } else if (v.startsWith("BEGIN PRODUCT")) {
                type = RxnMolecule.PRODUCTS;
            } else if (v.startsWith("BEGIN AGENT")) {
                type = RxnMolecule.AGENTS;
            } else if (v.startsWith("BEGIN CTAB")) {
                Molecule c = new Molecule();
                readCtabV3(c, true);
                dim = Math.max(dim, c.getDim());
                // A CTAB block that appears before any role block is counted as a reactant.
                addComponent(mol, rxn, c, type >= 0 ? type : RxnMolecule.REACTANTS);
            }
        }
        mol.setDim(dim);
        if (rxn != null && rxn != mol) {
            rxn.setDim(dim);
        }
    }

    /**
     * Any nonzero z gives 3, otherwise any nonzero x or y gives 2, otherwise 0; for example atoms
     * at (0,0,0) and (1.5,0,0) give 2.
     */
    private static int dimOfCoords(Molecule m) {
        boolean any = false;
        boolean z = false;
        for (int i = 0, n = m.getAtomCount(); i < n; ++i) {
            MolAtom a = m.getAtom(i);
            if (a.getX() != 0 || a.getY() != 0) {
                any = true;
            }
            if (a.getZ() != 0) {
                z = true;
            }
        }
        return z ? 3 : (any ? 2 : 0);
    }

    // ------------------------------------------------------------------ RGfiles

    private void readRgfile(Molecule mol) throws MolFormatException, IOException {
        // rg is null for a plain Molecule, and R-group member structures are then fused into mol.
        RgMolecule rg = mol instanceof RgMolecule ? (RgMolecule) mol : null;
        Molecule root = rg != null ? rootOf(rg) : mol;
        // 0 means the root block; a "$RGP" line sets the R-group number from the first four
        // columns of the next line, and "$END RGP" returns to the root.
        int rgroup = 0;
        // The list is cleared here and filled while each CTAB's property lines are read, so it can
        // only be used after the loop.
        rlogicLines.clear();
        while (true) {
            String l = readLine();
            if (l == null || l.startsWith("$END MOL")) {
                break;
            }
            if (l.startsWith("$CTAB")) {
                // The first block outside an R-group definition fills the root; blocks inside one
                // become new member molecules.
                Molecule m = rgroup == 0 ? root : new Molecule();
                readMolfileBody(m);
                if (rgroup == 0) {
                    mol.setDim(root.getDim());
                } else if (rg != null) {
                    rg.addRgroup(rgroup, m);
                } else {
                    mol.fuse(m);
                }
            } else if (l.startsWith("$HDR")) {
                // The line after "$HDR" holds the root name.
                root.setName(need().trim());
            } else if (l.startsWith("$RGP")) {
                rgroup = intField(need(), 0, 4);
            } else if (l.startsWith("$END RGP")) {
                rgroup = 0;
            }
        }
        // M  LOG  1 rrr iii hhh ooo: R-group, "then" R-group, rest H, occurrence
        for (int i = 0; rg != null && i < rlogicLines.size(); ++i) {
            String l = rlogicLines.get(i);
            // Columns 10-12 hold the R-group number; logic for a group that was never defined is
            // ignored.
            int index = rg.findRgroupIndex(intField(l, 10, 3));
            if (index >= 0) {
                int then = intField(l, 14, 3);
                // Packs the group id into bits 0-14, a "then" flag into bit 15, the "then" group
                // into bits 16-30, and rest-H into bit 31; group 1 with then=2 and rest-H=1 gives
                // 1 | 0x8000 | 0x20000 | 0x80000000.
                int rlogic = (rg.getRgroupId(index) & 0x7fff)
                        | (then > 0 ? 0x8000 | ((then & 0x7fff) << 16) : 0)
                        | (intField(l, 18, 3) == 1 ? 0x80000000 : 0);
                rg.setRlogic(index, rlogic);
                // Everything after column 21 is the occurrence text, trimmed; it is stored only
                // when non-empty.
                String range = l.length() > 21 ? l.substring(21).trim() : "";
                if (range.length() != 0) {
                    rg.setRlogicRange(index, range);
                }
            }
        }
    }

    /** Reads a molfile whose header lines are not present ($CTAB block of an RGfile). */
    private void readMolfileBody(Molecule m) throws MolFormatException, IOException {
        // An RGfile CTAB block starts right at the counts line, and with no program line the
        // dimension defaults to 2.
        String counts = need();
        readCtab(counts, m, 2);
    }

    // ------------------------------------------------------------------ molfiles

    /**
     * Reads a molfile, the title line of which was already read.
     */
    private void readMolfile(String title, Molecule mol) throws MolFormatException, IOException {
        // Columns 20-21 of the program line give the dimension code: "3D" gives 3, "0D" gives 0,
        // and anything else, including a shorter line, keeps 2.
        String program = need();
        need(); // comment
        String counts = need();
        mol.setName(title.trim());
        int dim = 2;
        if (program.length() >= 22) {
            String d = program.substring(20, 22);
            if (d.equals("3D")) {
                dim = 3;
            } else if (d.equals("0D")) {
                dim = 0;
            }
        }
        readCtab(counts, mol, dim);
    }

    private void readCtab(String counts, Molecule mol, int dim)
            throws MolFormatException, IOException {
        // Columns 34-38 of the counts line carry the version; a V3000 marker hands the rest of the
        // block to readV3, and the V2000 counts are not used.
        if (counts.length() >= 39 && counts.substring(34, 39).equals("V3000")) {
            readV3(mol);
            return;
        }
        // The counts line gives atoms in columns 0-2, bonds in 3-5, atom lists in 6-8 and the
        // chiral flag in 12-14; blank or non-numeric fields read as 0.
        int natoms = intField(counts, 0, 3);
        int nbonds = intField(counts, 3, 3);
        int nlists = intField(counts, 6, 3);
        int chiral = intField(counts, 12, 3);
        // Atoms are held in file order so that the 1-based indexes in bond and property lines can
        // be resolved, even after the atoms have been added to mol.
        MolAtom[] atoms = new MolAtom[natoms];
        int[] parities = new int[natoms];
        boolean anyCoords = false;
        for (int i = 0; i < natoms; ++i) {
            String l = need();
            // 34 characters are needed so that the symbol columns 31-33 exist; later fields may be
            // missing and then read as 0.
            if (l.length() < 34) {
                throw new MolFormatException(lineNo + ": atom line too short");
            }
            double x = doubleField(l, 0, 10);
            double y = doubleField(l, 10, 10);
            double z = doubleField(l, 20, 10);
            if (x != 0 || y != 0 || z != 0) {
                anyCoords = true;
            }
            String sym = l.substring(31, Math.min(l.length(), 34)).trim();
            MolAtom a = createAtom(sym);
            a.setXYZ(x, y, z);
            // The mass difference is relative to the most frequent natural isotope; if that
            // isotope is 12, a difference of +1 sets mass number 13.
            int massDiff = intField(l, 34, 2);
            // Only real elements get an isotope; query, R-group and pseudo atoms are skipped, as
            // are elements without a known isotope.
            if (massDiff != 0 && a.getAtno() > 0 && a.getAtno() < MolAtom.LIST) {
                int m = PeriodicSystem.getMostFrequentNaturalIsotope(a.getAtno());
                if (m > 0) {
                    a.setMassno(m + massDiff);
                }
            }
            // Codes map through CHARGE_CODES: 1 to +3, 2 to +2, 3 to +1, 5 to -1, 6 to -2, 7 to
            // -3; code 4 sets a radical instead, and 0 or out-of-range codes change nothing.
            int chg = intField(l, 36, 3);
            if (chg == 4) {
                a.setRadical(MolAtom.RAD1);
            } else if (chg > 0 && chg < CHARGE_CODES.length) {
                a.setCharge(CHARGE_CODES[chg]);
            }
            // Parities are kept aside and applied only after the property block, and only when the
            // molecule ends up 0D.
            parities[i] = intField(l, 39, 3);
            int val = intField(l, 48, 3);
            // Code 15 means zero valence, a positive code is the valence itself, and 0 leaves the
            // atom unchanged.
            if (val == 15) {
                a.setValenceProp(0);
            } else if (val > 0) {
                a.setValenceProp(val);
            }
            int map = intField(l, 60, 3);
            if (map > 0) {
                a.setAtomMap(map);
            }
            atoms[i] = a;
        }
        // More than one atom with every coordinate zero means no layout, so the structure is
        // treated as 0D; a single atom at the origin keeps the header dimension.
        if (!anyCoords && natoms > 1) {
            dim = 0;
        }
        // the dimension is set before the atoms are added, so that no stereo is computed from
        // coordinates
        mol.setDim(dim);
        for (int i = 0; i < natoms; ++i) {
            mol.add(atoms[i]);
        }
        for (int i = 0; i < nbonds; ++i) {
            String l = need();
            // Bond atoms are 1-based indexes into the atom block; an index outside 1..natoms
            // aborts the read.
            int a1 = intField(l, 0, 3);
            int a2 = intField(l, 3, 3);
            if (a1 < 1 || a1 > natoms || a2 < 1 || a2 > natoms) {
                throw new MolFormatException(lineNo + ": invalid atom index in bond line");
            }
            int type = intField(l, 6, 3);
            int stereo = intField(l, 9, 3);
            MolBond b = new MolBond(atoms[a1 - 1], atoms[a2 - 1], bondType(type));
            setBondStereo(b, stereo);
            // Topology 1 marks a ring bond and 2 a chain bond; other values leave the flags alone.
            int topo = intField(l, 15, 3);
            if (topo == 1) {
                b.setFlags(MolBond.TOPOLOGY_RING, MolBond.TOPOLOGY_MASK);
            } else if (topo == 2) {
                b.setFlags(MolBond.TOPOLOGY_CHAIN, MolBond.TOPOLOGY_MASK);
            }
            mol.add(b);
        }
        for (int i = 0; i < nlists; ++i) {
            // Each old-style atom-list line is consumed so that the property block starts at the
            // right line.
            need(); // old style atom lists, given by "M  ALS" too
        }
        // properties block
        Map<Integer, SgroupData> sgroups = new HashMap<Integer, SgroupData>();
        // The HashMap loses insertion order, so the "M  STY" order is kept separately and used
        // when the S-groups are created.
        List<Integer> sgroupOrder = new ArrayList<Integer>();
        // Ensures the atom-block charges and radicals are cleared only once, before the first CHG
        // or RAD line, so several such lines add up instead of undoing each other.
        boolean chargeReset = false;
        while (true) {
            String l = readLine();
            // Ends at "M  END", at an SDfile "$$$$" separator, or at end of input.
            if (l == null || l.startsWith("M  END") || l.equals("$$$$")) {
                break;
            }
            // The alias text is on the following line, which is read even for an out-of-range
            // index so the stream stays aligned.
            if (l.startsWith("A  ")) {
                int ai = intField(l, 3, 3);
                String alias = need();
                if (ai >= 1 && ai <= natoms) {
                    atoms[ai - 1].setAliasstr(alias);
                }
                continue;
            }
            if (l.startsWith("V  ")) {
                continue;
            }
            // A "G  " line is always followed by one more line, which is consumed with it.
            if (l.startsWith("G  ")) {
                need();
                continue;
            }
            // Lines that are not "M  " properties, or are too short to hold a key, are ignored.
            if (!l.startsWith("M  ") || l.length() < 6) {
                continue;
            }
            String key = l.substring(3, 6);
            if (key.equals("CHG") || key.equals("RAD") || key.equals("ISO")
                    || key.equals("RGP") || key.equals("APO")) {
                if (!chargeReset && (key.equals("CHG") || key.equals("RAD"))) {
                    // the M  CHG and M  RAD lines replace the charges of the atom block
                    for (int k = 0; k < natoms; ++k) {
                        atoms[k].setCharge(0);
                        atoms[k].setRadical(0);
                    }
                    chargeReset = true;
                }
                // The entry count is in columns 6-8, followed by 8-column pairs of atom index and
                // value; "M  CHG  2   1   1   3  -1" gives atom 1 charge +1 and atom 3 charge -1.
                int n = intField(l, 6, 3);
                for (int k = 0; k < n; ++k) {
                    int ai = intField(l, 10 + 8 * k, 3);
                    int v = intField(l, 14 + 8 * k, 3);
                    if (ai < 1 || ai > natoms) {
                        continue;
                    }
                    MolAtom a = atoms[ai - 1];
                    if (key.equals("CHG")) {
                        a.setCharge(v);
                    } else if (key.equals("RAD")) {
                        // Radical codes: 1 gives singlet, 2 gives RAD1 and 3 gives triplet; any
                        // other value clears the radical.
                        a.setRadical(v == 1 ? MolAtom.RAD2_SINGLET
                                : (v == 2 ? MolAtom.RAD1 : (v == 3 ? MolAtom.RAD2_TRIPLET : 0)));
                    } else if (key.equals("ISO")) {
                        a.setMassno(v);
                    } else if (key.equals("RGP")) {
                        a.setAtno(MolAtom.RGROUP);
                        a.setRgroup(v);
                    } else {
                        a.setAttach(v);
                    }
                }
            } else if (key.equals("LOG")) {
                // Logic lines are kept for readRgfile, which reads them once all blocks are done.
                rlogicLines.add(l);
            } else if (key.equals("ALS")) {
                // The atom index is in columns 6-9 and the count in 10-12; a 'T' in column 14
                // makes a NOT list, and element symbols follow in 4-column fields from column 16.
                int ai = intField(l, 6, 4);
                int n = intField(l, 10, 3);
                boolean not = l.length() > 14 && l.charAt(14) == 'T';
                int[] list = new int[n];
                for (int k = 0; k < n; ++k) {
                    String s = l.length() > 16 + 4 * k
                            ? l.substring(16 + 4 * k, Math.min(l.length(), 20 + 4 * k)).trim() : "";
                    list[k] = MolAtom.numOf(s);
                }
                if (ai >= 1 && ai <= natoms) {
                    MolAtom a = atoms[ai - 1];
                    a.setAtno(not ? MolAtom.NOTLIST : MolAtom.LIST);
                    a.setList(list);
                }
            } else if (key.equals("STY")) {
                // Creates the S-group records that later property lines refer to by their index;
                // lines for an index without a STY entry are ignored.
                int n = intField(l, 6, 3);
                for (int k = 0; k < n; ++k) {
                    int idx = intField(l, 10 + 8 * k, 3);
                    String type = field(l, 14 + 8 * k, 3);
                    SgroupData d = new SgroupData();
                    d.type = type;
                    sgroups.put(Integer.valueOf(idx), d);
                    sgroupOrder.add(Integer.valueOf(idx));
                }
            } else if (key.equals("SAL") || key.equals("SBL")) {
                // The group index is in columns 6-9 and the count in 10-12, with 4-column entries
                // from column 14; only SAL atom indexes are recorded.
                SgroupData d = sgroups.get(Integer.valueOf(intField(l, 6, 4)));
                int n = intField(l, 10, 3);
                if (d != null) {
                    for (int k = 0; k < n; ++k) {
                        int v = intField(l, 14 + 4 * k, 3);
                        if (key.equals("SAL")) {
                            d.atoms.add(Integer.valueOf(v));
                        }
                    }
                }
            } else if (key.equals("SMT")) {
                SgroupData d = sgroups.get(Integer.valueOf(intField(l, 6, 4)));
                if (d != null) {
                    // The label is the rest of the line from column 11, trimmed.
                    d.label = l.length() > 11 ? l.substring(11).trim() : "";
                }
            } else if (key.equals("SCN")) {
                int n = intField(l, 6, 3);
                for (int k = 0; k < n; ++k) {
                    SgroupData d = sgroups.get(Integer.valueOf(intField(l, 10 + 8 * k, 3)));
                    if (d != null) {
                        d.connectivity = field(l, 14 + 8 * k, 3);
                    }
                }
            } else if (key.equals("SDT")) {
                SgroupData d = sgroups.get(Integer.valueOf(intField(l, 6, 4)));
                if (d != null) {
                    // The field name comes from columns 11-40.
                    d.fieldName = l.length() > 11 ? field(l, 11, 30) : "";
                }
            } else if (key.equals("SCD") || key.equals("SED")) {
                SgroupData d = sgroups.get(Integer.valueOf(intField(l, 6, 4)));
                if (d != null) {
                    // Data lines are appended in file order without separators; the joined text is
                    // trimmed when the data group is created.
                    d.data.append(l.length() > 11 ? l.substring(11) : "");
                }
            } else if (key.equals("END")) {
                break;
            }
        }
        // Parities apply only to 0D structures: 1 and 2 are stored directly as flag values, and 3
        // becomes PARITY_UNSPEC.
        if (dim == 0) {
            for (int i = 0; i < natoms; ++i) {
                int p = parities[i];
                if (p == 1 || p == 2) {
                    atoms[i].setFlags(p, PARITY_MASK);
                } else if (p == 3) {
                    atoms[i].setFlags(PARITY_UNSPEC, PARITY_MASK);
                }
            }
        }
        if (chiral == 1) {
            mol.setAbsStereo(true);
        }
        // S-groups are built only after every property line is read, because their atoms, labels
        // and data can appear in any order.
        for (Integer idx : sgroupOrder) {
            createSgroup(mol, atoms, sgroups.get(idx));
        }
        // Runs after atoms, bonds, properties and S-groups are all in place.
        mol.valenceCheck();
    }

    /** The S-group data read from the property lines. */
    private static class SgroupData {
        /**
         * The three-letter S-group type as written in the file.
         */
        String type;
        /**
         * 1-based atom indexes as they appear in the file.
         */
        List<Integer> atoms = new ArrayList<Integer>();
        /**
         * Null when no label was given, which lets repeating units fall back to "n".
         */
        String label;
        String connectivity;
        String fieldName;
        /**
         * Collects the data lines, which can span several SCD and SED lines.
         */
        StringBuffer data = new StringBuffer();
    }

    /**
     * Picks the S-group class from the type, adds the group to mol, assigns the member atoms, and
     * sets the subscript and connectivity.
     */
    private void createSgroup(Molecule mol, MolAtom[] atoms, SgroupData d) {
        Sgroup sg;
        String t = d.type;
        if (t.equals("SUP")) {
            SuperatomSgroup s = new SuperatomSgroup(mol);
            sg = s;
        } else if (t.equals("DAT")) {
            DataSgroup s = new DataSgroup(mol);
            s.setFieldName(d.fieldName != null ? d.fieldName : "");
            s.setData(d.data.toString().trim());
            sg = s;
        } else if (t.equals("SRU")) {
            sg = new RepeatingUnitSgroup(mol, Sgroup.ST_SRU);
        } else if (t.equals("MUL")) {
            sg = new Sgroup(mol, Sgroup.ST_MULTIPLE);
        } else {
            sg = new Sgroup(mol, sgroupTypeOf(t));
        }
        mol.addSgroup(sg, true);
        for (Integer ai : d.atoms) {
            int i = ai.intValue();
            // Atom indexes outside the array are skipped rather than rejected.
            if (i >= 1 && i <= atoms.length) {
                mol.setSgroupParent(atoms[i - 1], sg, true);
            }
        }
        // The label becomes the subscript for every type except data groups; a repeating unit
        // without a label gets "n".
        if (d.label != null && !t.equals("DAT")) {
            sg.setSubscript(d.label);
        } else if (t.equals("SRU") && d.label == null) {
            sg.setSubscript("n");
        }
        if (d.connectivity != null) {
            String c = d.connectivity.trim();
            // "HH" gives head-to-head, "HT" gives head-to-tail, and any other text gives
            // either/unknown.
            sg.setConnectivity(c.equals("HH") ? Sgroup.SCN_HEAD_TO_HEAD
                    : (c.equals("HT") ? Sgroup.SCN_HEAD_TO_TAIL : Sgroup.SCN_EITHER_UNKNOWN));
        }
    }

    /**
     * Returns the name's position in this table as the type code, so "MON" gives 3; an unknown
     * name gives ST_GENERIC.
     */
    private static int sgroupTypeOf(String t) {
        String[] names = {"SUP", "MUL", "SRU", "MON", "MER", "COP", "CRO", "MOD", "MIX", "FOR",
            "DAT", "ANY", "GEN", "COM", "MCN", "GRA"};
        for (int i = 0; i < names.length; ++i) {
            if (names[i].equals(t)) {
                return i;
            }
        }
        return Sgroup.ST_GENERIC;
    }

    /**
     * "D" and "T" become hydrogen with mass numbers 2 and 3, and the query and special symbols map
     * to their own atom codes; a symbol that numOf cannot resolve to a positive number becomes a
     * pseudo atom carrying the symbol as its alias.
     */
    private static MolAtom createAtom(String sym) {
        int atno;
        int massno = 0;
        if (sym.equals("D")) {
            atno = 1;
            massno = 2;
        } else if (sym.equals("T")) {
            atno = 1;
            massno = 3;
        } else if (sym.equals("R#")) {
            atno = MolAtom.RGROUP;
        } else if (sym.equals("L")) {
            atno = MolAtom.LIST;
        } else if (sym.equals("A")) {
            atno = MolAtom.ANY;
        } else if (sym.equals("Q")) {
            atno = MolAtom.HETERO;
        } else if (sym.equals("*")) {
            atno = MolAtom.STAR;
        } else if (sym.equals("LP")) {
            atno = MolAtom.LP;
        } else {
            atno = MolAtom.numOf(sym);
        }
        MolAtom a;
        if (atno <= 0) {
            a = new MolAtom(MolAtom.PSEUDO);
            a.setAliasstr(sym);
        } else {
            a = new MolAtom(atno);
        }
        if (massno != 0) {
            a.setMassno(massno);
        }
        return a;
    }

    /**
     * Types 1-8 are kept as they are, 9 becomes a coordinate bond, and everything else, including
     * 0, becomes single.
     */
    private static int bondType(int t) {
        if (t >= 1 && t <= 8) {
            return t;
        }
        if (t == 9) {
            return MolBond.COORDINATE;
        }
        return MolBond.SINGLE;
    }

    /**
     * Single bonds take stereo 1 as up, 6 as down and 4 as wavy; a double bond with 3 gets
     * unspecified cis/trans; every other combination leaves the flags unchanged.
     */
    private static void setBondStereo(MolBond b, int stereo) {
        if (b.getType() == MolBond.SINGLE) {
            if (stereo == 1) {
                b.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
            } else if (stereo == 6) {
                b.setFlags(MolBond.DOWN, MolBond.STEREO1_MASK);
            } else if (stereo == 4) {
                b.setFlags(MolBond.WAVY, MolBond.STEREO1_MASK);
            }
        } else if (b.getType() == MolBond.DOUBLE && stereo == 3) {
            b.setFlags(CTUNSPEC, CTUMASK);
        }
    }

    // ------------------------------------------------------------------ V3000

    private static String v30(String l) {
        // Strips the "M  V30 " prefix and trims; any other line gives null.
        return l.startsWith("M  V30 ") ? l.substring(7).trim() : null;
    }

    /**
     * Reads the next V3000 line, joining the continued lines (ending with '-').
     */
    private String nextV30() throws IOException, MolFormatException {
        // Returns null at "M  END" and an empty string for any other non-V30 line, so the callers'
        // startsWith tests simply fall through.
        String l = need();
        String v = v30(l);
        if (v == null) {
            return l.startsWith("M  END") ? null : "";
        }
        StringBuffer sb = new StringBuffer(v);
        // A trailing '-' marks a continuation: it is removed and the next V30 line is appended, so
        // "1 C 0 0 0 0 -" followed by "CHG=1" gives "1 C 0 0 0 0 CHG=1".
        while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '-') {
            sb.setLength(sb.length() - 1);
            String c = v30(need());
            sb.append(c != null ? c : "");
        }
        return sb.toString();
    }

    /**
     * Skips lines up to BEGIN CTAB, reads that one table, then consumes the rest up to "M  END",
     * keeping any "M  LOG" lines for readRgfile.
     */
    private void readV3(Molecule mol) throws MolFormatException, IOException {
        while (true) {
            String v = nextV30();
            if (v == null) {
                return;
            }
            if (v.startsWith("BEGIN CTAB")) {
                readCtabV3(mol, false);
                // the rest up to M  END
                while (true) {
                    String l = readLine();
                    if (l == null || l.startsWith("M  END")) {
                        return;
                    }
                    if (l.startsWith("M  LOG")) {
                        rlogicLines.add(l);
                    }
                }
            }
        }
    }

    /**
     * The atoms map holds the file's own atom indexes, so bonds and S-groups can refer to atoms by
     * those numbers; parities are held until the final dimension is known.
     */
    private void readCtabV3(Molecule mol, boolean inRxn) throws MolFormatException, IOException {
        Map<Integer, MolAtom> atoms = new HashMap<Integer, MolAtom>();
        Map<Integer, Integer> parities = new HashMap<Integer, Integer>();
        while (true) {
            String v = nextV30();
            if (v == null || v.startsWith("END CTAB")) {
                break;
            }
            if (v.startsWith("COUNTS")) {
                // The COUNTS tokens are atoms, bonds, S-groups, 3D constraints and the chiral
                // flag; t[5] is that flag.
                String[] t = v.split("\\s+");
                if (t.length > 5 && t[5].equals("1")) {
                    mol.setAbsStereo(true);
                }
            } else if (v.startsWith("BEGIN ATOM")) {
                List<MolAtom> list = new ArrayList<MolAtom>();
                while (true) {
                    String a = nextV30();
                    if (a == null || a.startsWith("END ATOM")) {
                        break;
                    }
                    list.add(readAtomV3(a, atoms, parities));
                }
                // the dimension is set before the atoms are added, so that no stereo is computed
                // from the coordinates
                boolean any = false;
                boolean z = false;
                for (MolAtom a : list) {
                    any |= a.getX() != 0 || a.getY() != 0;
                    z |= a.getZ() != 0;
                }
                // Taken from the atoms of this block alone, using the same rule as dimOfCoords.
                mol.setDim(z ? 3 : (any ? 2 : 0));
                for (MolAtom a : list) {
                    mol.add(a);
                }
            } else if (v.startsWith("BEGIN BOND")) {
                while (true) {
                    String b = nextV30();
                    if (b == null || b.startsWith("END BOND")) {
                        break;
                    }
                    readBondV3(b, mol, atoms);
                }
            } else if (v.startsWith("BEGIN SGROUP")) {
                while (true) {
                    String s = nextV30();
                    if (s == null || s.startsWith("END SGROUP")) {
                        break;
                    }
                    readSgroupV3(s, mol, atoms);
                }
            }
        }
        // The dimension is recomputed over the whole molecule, and CFG parities are applied only
        // to a 0D result.
        int dim = dimOfCoords(mol);
        if (dim == 0) {
            for (Map.Entry<Integer, Integer> e : parities.entrySet()) {
                MolAtom a = atoms.get(e.getKey());
                int p = e.getValue().intValue();
                if (a != null && p >= 1 && p <= 3) {
                    // Values 1 and 2 are stored as they are; 3 becomes PARITY_UNSPEC; other values
                    // are ignored.
                    a.setFlags(p == 3 ? PARITY_UNSPEC : p, PARITY_MASK);
                }
            }
        }
        mol.valenceCheck();
    }

    /** Splits a V3000 line into tokens; quoted tokens and parenthesized lists are kept whole. */
    private static List<String> tokens(String s) {
        // Splits on spaces outside quotes and brackets; quotes and brackets are kept, so 1 "A b"
        // ATOMS=(2 1 3) gives the three tokens 1, "A b" and ATOMS=(2 1 3).
        List<String> l = new ArrayList<String>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            while (i < n && s.charAt(i) == ' ') {
                ++i;
            }
            if (i >= n) {
                break;
            }
            int st = i;
            int depth = 0;
            boolean quote = false;
            while (i < n) {
                char c = s.charAt(i);
                if (c == '"') {
                    quote = !quote;
                } else if (!quote && c == '(') {
                    ++depth;
                } else if (!quote && c == ')') {
                    --depth;
                } else if (!quote && depth == 0 && c == ' ') {
                    break;
                }
                ++i;
            }
            l.add(s.substring(st, i));
        }
        return l;
    }

    /**
     * Removes the quotes only when the string both starts and ends with one.
     */
    private static String unquote(String s) {
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /** The integers of a list "(n a b c ...)", without the count. */
    private static int[] intList(String s) {
        s = s.trim();
        if (s.startsWith("(")) {
            s = s.substring(1);
        }
        if (s.endsWith(")")) {
            s = s.substring(0, s.length() - 1);
        }
        StringTokenizer st = new StringTokenizer(s);
        int n = st.hasMoreTokens() ? Integer.parseInt(st.nextToken()) : 0;
        int[] a = new int[n];
        for (int i = 0; i < n && st.hasMoreTokens(); ++i) {
            a[i] = Integer.parseInt(st.nextToken());
        }
        return a;
    }

    private MolAtom readAtomV3(String s, Map<Integer, MolAtom> atoms,
            Map<Integer, Integer> parities) throws MolFormatException {
        // The tokens are index, type, x, y, z and atom map, followed by optional KEY=VALUE pairs.
        List<String> t = tokens(s);
        if (t.size() < 6) {
            throw new MolFormatException(lineNo + ": invalid V3000 atom line");
        }
        int idx = Integer.parseInt(t.get(0));
        String sym = t.get(1);
        MolAtom a;
        // "[C,N,O]" gives an atom list and "NOT[C,N,O]" its negation; each element symbol is
        // converted with numOf.
        if (sym.startsWith("[") || sym.startsWith("NOT[")) {
            boolean not = sym.startsWith("NOT");
            String inner = sym.substring(sym.indexOf('[') + 1, sym.lastIndexOf(']'));
            String[] els = inner.split(",");
            int[] list = new int[els.length];
            for (int k = 0; k < els.length; ++k) {
                list[k] = MolAtom.numOf(els[k].trim());
            }
            a = new MolAtom(not ? MolAtom.NOTLIST : MolAtom.LIST);
            a.setList(list);
        } else {
            // A quoted symbol is unquoted before the usual symbol lookup.
            a = createAtom(unquote(sym));
        }
        a.setXYZ(Double.parseDouble(t.get(2)), Double.parseDouble(t.get(3)),
                Double.parseDouble(t.get(4)));
        int map = Integer.parseInt(t.get(5));
        if (map > 0) {
            a.setAtomMap(map);
        }
        for (int k = 6; k < t.size(); ++k) {
            String p = t.get(k);
            int eq = p.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = p.substring(0, eq);
            String val = p.substring(eq + 1);
            if (key.equals("CHG")) {
                a.setCharge(Integer.parseInt(val));
            } else if (key.equals("RAD")) {
                int r = Integer.parseInt(val);
                a.setRadical(r == 1 ? MolAtom.RAD2_SINGLET
                        : (r == 2 ? MolAtom.RAD1 : (r == 3 ? MolAtom.RAD2_TRIPLET : 0)));
            } else if (key.equals("MASS")) {
                a.setMassno(Integer.parseInt(val));
            } else if (key.equals("CFG")) {
                // Stored under the file index and applied only if the block turns out to be 0D.
                parities.put(Integer.valueOf(idx), Integer.valueOf(val));
            } else if (key.equals("VAL")) {
                int v = Integer.parseInt(val);
                // -1 means zero valence.
                a.setValenceProp(v == -1 ? 0 : v);
            } else if (key.equals("RGROUPS")) {
                // Only the first R-group number in the list is used.
                int[] r = intList(val);
                if (r.length > 0) {
                    a.setAtno(MolAtom.RGROUP);
                    a.setRgroup(r[0]);
                }
            } else if (key.equals("ATTCHPT")) {
                int v = Integer.parseInt(val);
                // -1 means both attachment points, stored as 3.
                a.setAttach(v == -1 ? 3 : v);
            }
        }
        atoms.put(Integer.valueOf(idx), a);
        return a;
    }

    private void readBondV3(String s, Molecule mol, Map<Integer, MolAtom> atoms)
            throws MolFormatException {
        // The tokens are index, type, atom 1 and atom 2, followed by KEY=VALUE options; atom
        // numbers are file indexes from the atom block.
        List<String> t = tokens(s);
        if (t.size() < 4) {
            throw new MolFormatException(lineNo + ": invalid V3000 bond line");
        }
        int type = Integer.parseInt(t.get(1));
        MolAtom a1 = atoms.get(Integer.valueOf(t.get(2)));
        MolAtom a2 = atoms.get(Integer.valueOf(t.get(3)));
        if (a1 == null || a2 == null) {
            throw new MolFormatException(lineNo + ": invalid atom index in bond line");
        }
        MolBond b = new MolBond(a1, a2, bondType(type));
        for (int k = 4; k < t.size(); ++k) {
            String p = t.get(k);
            if (p.startsWith("CFG=")) {
                int c = Integer.parseInt(p.substring(4));
                // Converts V3000 CFG codes to V2000 stereo codes so setBondStereo can be reused: 1
                // gives up (1), 3 gives down (6), and 2 gives 3 on a double bond and 4 (wavy) on
                // any other bond.
                int stereo = c == 1 ? 1 : (c == 3 ? 6 : (c == 2 ? (type == 2 ? 3 : 4) : 0));
                setBondStereo(b, stereo);
            }
        }
        mol.add(b);
    }

    private void readSgroupV3(String s, Molecule mol, Map<Integer, MolAtom> atoms) {
        // The tokens are index, type and external index, followed by KEY=VALUE options; a line
        // with fewer than three tokens is skipped.
        List<String> t = tokens(s);
        if (t.size() < 3) {
            return;
        }
        SgroupData d = new SgroupData();
        d.type = t.get(1);
        for (int k = 3; k < t.size(); ++k) {
            String p = t.get(k);
            int eq = p.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = p.substring(0, eq);
            String val = p.substring(eq + 1);
            if (key.equals("ATOMS")) {
                int[] a = intList(val);
                for (int i = 0; i < a.length; ++i) {
                    d.atoms.add(Integer.valueOf(a[i]));
                }
            } else if (key.equals("LABEL") || key.equals("SUBSCRIPT")) {
                d.label = unquote(val);
            } else if (key.equals("CONNECT")) {
                d.connectivity = val;
            } else if (key.equals("FIELDNAME")) {
                d.fieldName = unquote(val);
            } else if (key.equals("FIELDDATA")) {
                d.data.append(unquote(val));
            }
        }
        // Rebuilds a 1-based array from the index map so createSgroup can resolve file indexes the
        // same way as in V2000; its length is the largest atom index read so far.
        int max = 0;
        for (Integer i : atoms.keySet()) {
            max = Math.max(max, i.intValue());
        }
        MolAtom[] arr = new MolAtom[max];
        for (Map.Entry<Integer, MolAtom> e : atoms.entrySet()) {
            arr[e.getKey().intValue() - 1] = e.getValue();
        }
        createSgroup(mol, arr, d);
    }

    // ------------------------------------------------------------------ fields

    private static String field(String l, int start, int len) {
        // The field is clipped at the line end and trimmed; a start at or past the end gives an
        // empty string.
        if (l.length() <= start) {
            return "";
        }
        return l.substring(start, Math.min(l.length(), start + len)).trim();
    }

    /**
     * A blank or non-numeric field gives 0, so missing counts and optional columns quietly read as
     * 0; for example "  3" gives 3.
     */
    private static int intField(String l, int start, int len) {
        String s = field(l, start, len);
        if (s.length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * A blank field gives 0, but text that is not a number stops the import with the offending
     * text in the message.
     */
    private static double doubleField(String l, int start, int len) throws MolFormatException {
        String s = field(l, start, len);
        if (s.length() == 0) {
            return 0;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException ex) {
            throw new MolFormatException("invalid number \"" + s + "\"");
        }
    }
}
