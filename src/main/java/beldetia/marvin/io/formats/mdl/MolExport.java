/*
 * Turns a molecule, reaction or R-group structure into the text of an MDL format. open clears the
 * per-export state, fixes the base format and the V3000 mode, and parseOption handles the V3, V2
 * and b# options. Each convert call then chooses writeRxn, writeRgfile or writeMolfile; these
 * append to one StringBuffer through writeCtab or writeCtabV3, and convert wraps the result in
 * SDfile data items or RDfile fields. The scale field set in convert is read by every coordinate
 * writer, so it holds only for that call. A "cs" prefix on the format compresses the finished
 * record.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.MdlCompressor;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.sgroup.DataSgroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Exports MDL molfiles (V2000, or V3000 with the "V3" option or the "mol:V3" format), SDfile
 * records (the molfile followed by the properties as data items and "$$$$"), Rxnfiles for
 * reactions, and RDfiles.
 *
 * Written: atoms with coordinates, charges, isotopes, radicals, atom maps, parities (for 0D),
 * valences, R-group atoms, atom lists, aliases, attachment points; bonds with types and stereo;
 * S-groups; the chiral flag.
 */
public class MolExport extends MolExportModule implements StereoConstants {

    /**
     * Set by the V3 option or a ":V3" format prefix; once v2000forced is set, neither that prefix
     * nor the size check in writeCtab can switch it on.
     */
    private boolean v3000 = false;
    private boolean v2000forced = false;
    /**
     * Lower-cased format name with any "cs" prefix removed; only "sdf" and "rdf" change what
     * convert appends around the structure.
     */
    private String base;
    private int recordCount = 0;
    /** C-C bond length asked by the "b#" option, 0 if none; scale is the factor it gives. */
    private double bondLength = 0;
    private double scale = 1;

    /**
     * Indexed by charge + 3: charge -1 gives CHARGE_CODE[2] = 5 and +2 gives CHARGE_CODE[5] = 2;
     * charges outside -3..3 get 0 here and appear only in the M  CHG lines.
     */
    private static final int[] CHARGE_CODE = {7, 6, 5, 0, 3, 2, 1};

    protected void getOptionDescriptors(String format, String defOpt, List list) {
        // The given defOpt is not used; this fixed default option list is always passed on.
        super.getOptionDescriptors(format, "H -H a_gen a_bas -a", list);
    }

    public Object open(String fmtopts, beldetia.struc.MPropertyContainer props)
            throws MolExportException {
        // Cleared first so that settings from an earlier open do not carry over into this export.
        v3000 = false;
        v2000forced = false;
        recordCount = 0;
        bondLength = 0;
        String fl = fmtopts != null ? fmtopts : "";
        Object o = super.open(fmtopts, props);
        String f = getFormat();
        // "csmol" becomes "mol" and "SDF" becomes "sdf"; with no format the base is "mol".
        base = f != null ? f.toLowerCase() : "mol";
        if (base.startsWith("cs")) {
            base = base.substring(2);
        }
        if (fl.startsWith("mol:V3") || fl.startsWith("rxn:V3") || fl.startsWith("sdf:V3")) {
            // A V2 in the options overrides the V3 of the format prefix.
            v3000 = !v2000forced;
        }
        if (base.equals("rdf")) {
            // For RDfiles the file header with the current date is returned instead of the result
            // of super.open.
            return "$RDFILE 1\n$DATM    " + new SimpleDateFormat("MM/dd/yy HH:mm").format(
                    new Date()) + "\n";
        }
        return o;
    }

    protected int parseOption(String options, int i) throws IllegalArgumentException {
        // Each branch returns the index just after the characters it consumed, so "V3" at i
        // returns i + 2.
        if (options.startsWith("V3", i)) {
            v3000 = true;
            return i + 2;
        }
        if (options.startsWith("V2", i)) {
            v2000forced = true;
            v3000 = false;
            return i + 2;
        }
        if (options.startsWith("omitClean0D", i)) {
            // Consumed and ignored, so it is not handed to the base class.
            return i + 11;
        }
        // "b1.54" sets bondLength to 1.54 and returns i + 5; a "b" with no digit or dot after it
        // goes on to the base class options.
        if (options.charAt(i) == 'b') {
            int j = i + 1;
            while (j < options.length() && (Character.isDigit(options.charAt(j)) || options.charAt(j) == '.')) {
                ++j;
            }
            if (j > i + 1) {
                bondLength = Double.parseDouble(options.substring(i + 1, j));
                return j;
            }
        }
        return super.parseOption(options, i);
    }

    public boolean isCleanable() {
        return true;
    }

    public Object convert(Molecule mol) throws MolExportException {
        // Lets convert work when open was never called.
        if (base == null) {
            base = "mol";
        }
        // For an R-group molecule the root structure is written; a null root falls back to the
        // molecule itself.
        Molecule m = mol instanceof RgMolecule ? (Molecule) ((RgMolecule) mol).getRoot() : mol;
        if (m == null) {
            m = mol;
        }
        m = preconvert(m);
        // With the option b1.54 and m.bondlength() returning 0.77 the factor is 2.0; 0D molecules
        // and exports without the option keep scale 1.
        scale = (bondLength > 0 && m.getDim() != 0) ? bondLength / m.bondlength() : 1;
        StringBuffer sb = new StringBuffer();
        boolean rxn = m instanceof RxnMolecule;
        if (base.equals("rdf")) {
            // Each RDfile record starts with a reaction or molecule format line.
            sb.append(rxn ? "$RFMT\n" : "$MFMT\n");
        }
        if (rxn) {
            writeRxn((RxnMolecule) m, sb);
        } else if (mol instanceof RgMolecule && ((RgMolecule) mol).getRgroupCount() > 0) {
            writeRgfile((RgMolecule) mol, m, sb);
        } else {
            writeMolfile(m, m.getName(), sb);
        }
        if (base.equals("sdf")) {
            // The data items come from the properties of the molecule passed in, not from the root
            // or the preconverted copy.
            writeDataItems(mol.properties(), sb);
            sb.append("$$$$\n");
        } else if (base.equals("rdf")) {
            MPropertyContainer pc = mol.properties();
            for (int i = 0, n = pc.size(); i < n; ++i) {
                String key = pc.getKey(i);
                // Each property becomes a $DTYPE line with its key, followed by a $DATUM.
                sb.append("$DTYPE ").append(key).append('\n');
                MProp p = pc.get(key);
                if (p instanceof MMoleculeProp) {
                    // a molecule field is written as a structure, as RDfiles hold them
                    boolean r = ((MMoleculeProp) p).getMolecule() instanceof RxnMolecule;
                    // A reaction field is written as an Rxnfile after $DATUM $RFMT, any other
                    // molecule field as a molfile after $DATUM $MFMT.
                    sb.append(r ? "$DATUM $RFMT\n" : "$DATUM $MFMT\n")
                      .append(p.convertToString(r ? "rxn" : "mol"));
                    continue;
                }
                sb.append("$DATUM ").append(propString(p)).append('\n');
            }
        }
        ++recordCount;
        String f = getFormat();
        // For "cs" formats the whole record text is compressed, and an IOException from the
        // compressor is rethrown as MolExportException.
        if (f != null && f.startsWith("cs")) {
            try {
                return MdlCompressor.convert(sb.toString(), MdlCompressor.COMPRESS);
            } catch (java.io.IOException ex) {
                throw new MolExportException(ex.getMessage(), ex);
            }
        }
        return sb.toString();
    }

    private static String propString(MProp p) throws MolExportException {
        // A missing property gives an empty value; molecule-valued properties are written as
        // CXSMILES, all others through convertToString with "\n" as separator.
        if (p == null) {
            return "";
        }
        if (p instanceof MMoleculeProp) {
            return p.convertToString("cxsmiles");
        }
        return p.convertToString("\n", 0);
    }

    private void writeDataItems(MPropertyContainer pc, StringBuffer sb) throws MolExportException {
        for (int i = 0, n = pc.size(); i < n; ++i) {
            String key = pc.getKey(i);
            MProp p = pc.get(key);
            String v = propString(p);
            if (v == null) {
                continue;
            }
            // Each item is a ">  <key>" line, the value lines and one blank line ending the item.
            sb.append(">  <").append(key).append(">\n");
            // a data value must not contain empty lines
            String[] lines = v.split("\r?\n", -1);
            for (int k = 0; k < lines.length; ++k) {
                // Only the empty piece after a final newline is skipped; any other empty line
                // becomes a single space, since a blank line would end the item.
                if (lines[k].length() == 0 && k == lines.length - 1 && k > 0) {
                    continue;
                }
                sb.append(lines[k].length() == 0 ? " " : lines[k]).append('\n');
            }
            sb.append('\n');
        }
    }

    // ------------------------------------------------------------------ Rxnfiles

    private void writeRxn(RxnMolecule r, StringBuffer sb) {
        int nr = r.getReactantCount();
        int np = r.getProductCount();
        int na = r.getAgentCount();
        String name = r.getName();
        // The V3000 form has one COUNTS line, each component as a CTAB inside a REACTANT, PRODUCT
        // or AGENT block, and a single M  END.
        if (v3000) {
            sb.append("$RXN V3000\n");
            sb.append(name != null ? name : "").append('\n');
            sb.append(programLine(r.getDim())).append('\n');
            sb.append('\n');
            sb.append("M  V30 COUNTS ").append(nr).append(' ').append(np);
            // The agent count is written only when there are agents, in both forms.
            if (na > 0) {
                sb.append(' ').append(na);
            }
            sb.append('\n');
            writeRxnV3Block("REACTANT", r.getReactants(), sb);
            writeRxnV3Block("PRODUCT", r.getProducts(), sb);
            if (na > 0) {
                writeRxnV3Block("AGENT", r.getAgents(), sb);
            }
            sb.append("M  END\n");
            return;
        }
        sb.append("$RXN\n");
        sb.append(name != null ? name : "").append('\n');
        sb.append(programLine(r.getDim())).append('\n');
        sb.append('\n');
        // V2000 reaction counts are three-character fields.
        appendInt(sb, nr, 3);
        appendInt(sb, np, 3);
        if (na > 0) {
            appendInt(sb, na, 3);
        }
        sb.append('\n');
        // Components are written in the order the counts line lists them, each after its own $MOL
        // line as a complete molfile.
        Molecule[][] parts = {r.getReactants(), r.getProducts(), r.getAgents()};
        for (int k = 0; k < parts.length; ++k) {
            for (int i = 0; i < parts[k].length; ++i) {
                sb.append("$MOL\n");
                Molecule c = parts[k][i];
                writeMolfile(c, c.getName(), sb);
            }
        }
    }

    /**
     * writeCtabV3 writes only the V30 lines, so no molfile header or V3000 counts line appears
     * inside these blocks.
     */
    private void writeRxnV3Block(String what, Molecule[] mols, StringBuffer sb) {
        sb.append("M  V30 BEGIN ").append(what).append('\n');
        for (int i = 0; i < mols.length; ++i) {
            writeCtabV3(mols[i], sb);
        }
        sb.append("M  V30 END ").append(what).append('\n');
    }

    // ------------------------------------------------------------------ molfiles

    private static String programLine(int dim) {
        // Ten date and time digits follow the program name, then the dimension, for example "2D".
        String date = new SimpleDateFormat("MMddyyHHmm").format(new Date());
        // user initials (2), program name (8), date and time (10), dimension (2)
        return "  Marvin  " + date + dim + "D";
    }

    /**
     * Writes an RGfile: the root structure and the members of each R-group definition.
     */
    private void writeRgfile(RgMolecule rg, Molecule root, StringBuffer sb) {
        // RGfile header: format revision, then the root molecule with its own $HDR and $CTAB
        // sections.
        sb.append("$MDL  REV  1\n");
        sb.append("$MOL\n");
        sb.append("$HDR\n");
        String name = root.getName();
        // Newlines are replaced so that the name stays on its header line.
        sb.append(name != null ? name.replace('\n', ' ') : "").append('\n');
        sb.append(programLine(root.getDim())).append('\n');
        sb.append('\n');
        sb.append("$END HDR\n");
        sb.append("$CTAB\n");
        writeCtab(root, sb);
        // the R-logic lines go before the "M  END" of the root structure
        sb.setLength(sb.length() - "M  END\n".length());
        for (int i = 0, n = rg.getRgroupCount(); i < n; ++i) {
            // The second column is bits 16-30 of the logic word when bit 0x8000 is set, otherwise
            // 0; the third column is 1 only when the top bit is set.
            int rlogic = rg.getRlogic(i);
            sb.append("M  LOG  1 ");
            appendInt(sb, rg.getRgroupId(i), 3);
            sb.append(' ');
            appendInt(sb, (rlogic & 0x8000) != 0 ? (rlogic >> 16) & 0x7fff : 0, 3);
            sb.append(' ');
            appendInt(sb, (rlogic & 0x80000000) != 0 ? 1 : 0, 3);
            sb.append("   ").append(rg.getRlogicRange(i)).append('\n');
        }
        sb.append("M  END\n");
        sb.append("$END CTAB\n");
        // Each definition is a $RGP block with a four-character R-group number and one $CTAB per
        // member.
        for (int i = 0, n = rg.getRgroupCount(); i < n; ++i) {
            sb.append("$RGP\n");
            appendInt(sb, rg.getRgroupId(i), 4);
            sb.append('\n');
            for (int k = 0, nm = rg.getRgroupMemberCount(i); k < nm; ++k) {
                sb.append("$CTAB\n");
                writeCtab(rg.getRgroupMember(i, k), sb);
                sb.append("$END CTAB\n");
            }
            sb.append("$END RGP\n");
        }
        sb.append("$END MOL\n");
    }

    /**
     * R-group attachment points held as pseudo atoms (as the MRV and SMILES imports make them) are
     * written as the attachment points (APO) of their neighbours; the pseudo atoms are left out.
     */
    private static Molecule withoutAttachmentAtoms(Molecule m) {
        // The molecule is cloned only when a first attachment pseudo atom is found; without one
        // the same molecule is returned.
        Molecule c = null;
        // Going from the last atom down means each removal shifts only atoms already visited, so
        // index i still points to the same atom in m and in c.
        for (int i = m.getAtomCount() - 1; i >= 0; --i) {
            if (m.getAtom(i).getAtno() == MolAtom.RGROUP_ATTACHMENT) {
                if (c == null) {
                    c = m.cloneMolecule();
                }
                MolAtom a = c.getAtom(i);
                // Only a pseudo atom with exactly one bond passes its point on; order 2 sets
                // ATTACH2 and any other order ATTACH1, OR-ed so that an atom can carry both.
                if (a.getBondCount() == 1) {
                    MolAtom n = a.getLigand(0);
                    n.setAttach(n.getAttach() | (a.getRgroupAttachmentPointOrder() == 2
                            ? MolAtom.ATTACH2 : MolAtom.ATTACH1));
                }
                c.removeAtom(a);
            }
        }
        return c != null ? c : m;
    }

    private void writeMolfile(Molecule m, String name, StringBuffer sb) {
        // Molfile header: the name line, the program line and an empty comment line.
        sb.append(name != null ? name.replace('\n', ' ') : "").append('\n');
        sb.append(programLine(m.getDim())).append('\n');
        sb.append('\n');
        writeCtab(m, sb);
    }

    /** Writes the counts line, the atom, bond and property blocks and "M  END". */
    private void writeCtab(Molecule m, StringBuffer sb) {
        m = withoutAttachmentAtoms(m);
        // Counts are three-character fields, so 1000 atoms or bonds switch to V3000 unless V2 was
        // given.
        boolean v3 = v3000 || (!v2000forced && (m.getAtomCount() > 999 || m.getBondCount() > 999));
        if (v3) {
            // In V3000 the real counts are written by writeCtabV3; this line only carries the
            // version.
            sb.append("  0  0  0     0  0            999 V3000\n");
            writeCtabV3(m, sb);
            sb.append("M  END\n");
            return;
        }
        int na = m.getAtomCount();
        int nb = m.getBondCount();
        appendInt(sb, na, 3);
        appendInt(sb, nb, 3);
        sb.append("  0  0");
        // The chiral flag is 1 for absolute stereo.
        appendInt(sb, m.isAbsStereo() ? 1 : 0, 3);
        sb.append("  0            999 V2000\n");
        // Per-atom properties are collected during the atom loop and written as M lines after the
        // bond block.
        List<int[]> charges = new ArrayList<int[]>();
        List<int[]> radicals = new ArrayList<int[]>();
        List<int[]> isotopes = new ArrayList<int[]>();
        List<int[]> rgroups = new ArrayList<int[]>();
        List<int[]> attach = new ArrayList<int[]>();
        StringBuffer lists = new StringBuffer();
        StringBuffer aliases = new StringBuffer();
        for (int i = 0; i < na; ++i) {
            MolAtom a = m.getAtom(i);
            appendCoord(sb, scale * a.getX());
            appendCoord(sb, scale * a.getY());
            appendCoord(sb, scale * a.getZ());
            sb.append(' ');
            String sym = symbolOf(a);
            sb.append(sym);
            // The symbol is padded to three characters so the following fields stay in their
            // columns.
            for (int k = sym.length(); k < 3; ++k) {
                sb.append(' ');
            }
            sb.append(" 0");
            int chg = a.getCharge();
            int rad = a.getRadical();
            int code = chg >= -3 && chg <= 3 ? CHARGE_CODE[chg + 3] : 0;
            // A neutral doublet radical uses code 4 in the charge field; a charged radical keeps
            // the charge code and appears only in M  RAD.
            if (rad == MolAtom.RAD1 && chg == 0) {
                code = 4;
            }
            appendInt(sb, code, 3);
            // Parity is written only for 0D molecules: an unspecified parity gives 3, any other
            // value its lowest two bits.
            int parity = m.getDim() == 0 ? a.getFlags() & PARITY_MASK : 0;
            appendInt(sb, parity == PARITY_UNSPEC ? 3 : (parity & 3), 3);
            sb.append("  0  0");
            int val = a.getValenceProp();
            // No valence property (negative) gives 0, valence 0 gives 15, and any other value is
            // written as it is.
            appendInt(sb, val < 0 ? 0 : (val == 0 ? 15 : val), 3);
            sb.append("  0  0  0");
            appendInt(sb, a.getAtomMap(), 3);
            sb.append("  0  0\n");
            if (chg != 0) {
                // Atom numbers in the property lines are 1-based.
                charges.add(new int[] {i + 1, chg});
            }
            if (rad != 0) {
                // Singlet gives 1, triplet 3, and doublet or any other radical 2.
                int r = rad == MolAtom.RAD1 ? 2 : (rad == MolAtom.RAD2_SINGLET ? 1
                        : (rad == MolAtom.RAD2_TRIPLET ? 3 : 2));
                radicals.add(new int[] {i + 1, r});
            }
            // Hydrogen with mass 2 or 3 is written as the symbol D or T, so no isotope line is
            // added for it.
            if (a.getMassno() != 0 && !(a.getAtno() == 1 && (a.getMassno() == 2
                    || a.getMassno() == 3))) {
                isotopes.add(new int[] {i + 1, a.getMassno()});
            }
            if (a.getAtno() == MolAtom.RGROUP) {
                rgroups.add(new int[] {i + 1, a.getRgroup()});
            }
            if (a.getAttach() != 0) {
                attach.add(new int[] {i + 1, a.getAttach()});
            }
            if (a.getAtno() == MolAtom.LIST || a.getAtno() == MolAtom.NOTLIST) {
                int[] l = a.getList();
                if (l != null) {
                    // Atom list line: atom number, list length, T for a NOT list or F, then the
                    // element symbols, each padded to four characters.
                    lists.append("M  ALS ");
                    appendInt(lists, i + 1, 3);
                    appendInt(lists, l.length, 3);
                    lists.append(a.getAtno() == MolAtom.NOTLIST ? " T " : " F ");
                    for (int k = 0; k < l.length; ++k) {
                        String s = beldetia.struc.PeriodicSystem.getSymbol(l[k]);
                        lists.append(s);
                        for (int p = s.length(); p < 4; ++p) {
                            lists.append(' ');
                        }
                    }
                    lists.append('\n');
                }
            }
            String alias = a.getAliasstr();
            // Pseudo atoms are left out because their alias already serves as the atom symbol.
            if (alias != null && alias.length() != 0 && a.getAtno() != MolAtom.PSEUDO) {
                aliases.append("A  ");
                appendInt(aliases, i + 1, 3);
                aliases.append('\n').append(alias).append('\n');
            }
        }
        for (int i = 0; i < nb; ++i) {
            MolBond b = m.getBond(i);
            appendInt(sb, m.indexOf(b.getAtom1()) + 1, 3);
            appendInt(sb, m.indexOf(b.getAtom2()) + 1, 3);
            int t = b.getType();
            // Coordinate bonds become type 9; types 1-8 are kept and any other type is written as
            // single.
            appendInt(sb, t == MolBond.COORDINATE ? 9 : (t >= 1 && t <= 8 ? t : 1), 3);
            appendInt(sb, bondStereo(b), 3);
            sb.append("  0");
            int topo = b.getFlags() & MolBond.TOPOLOGY_MASK;
            // Ring topology gives 1, chain 2 and no topology 0.
            appendInt(sb, topo == MolBond.TOPOLOGY_RING ? 1 : (topo == MolBond.TOPOLOGY_CHAIN ? 2
                    : 0), 3);
            sb.append("  0\n");
        }
        // Aliases come first, then the CHG, RAD, ISO, RGP and APO lines, the atom lists and the
        // S-groups, before M  END.
        sb.append(aliases);
        writePropLines(sb, "CHG", charges);
        writePropLines(sb, "RAD", radicals);
        writePropLines(sb, "ISO", isotopes);
        writePropLines(sb, "RGP", rgroups);
        writePropLines(sb, "APO", attach);
        sb.append(lists);
        writeSgroups(m, sb);
        sb.append("M  END\n");
    }

    private static String symbolOf(MolAtom a) {
        int atno = a.getAtno();
        // Deuterium and tritium get their own symbols; the isotope list leaves them out to match.
        if (atno == 1 && a.getMassno() == 2) {
            return "D";
        }
        if (atno == 1 && a.getMassno() == 3) {
            return "T";
        }
        switch (atno) {
            case MolAtom.RGROUP:
                return "R#";
            case MolAtom.LIST:
            case MolAtom.NOTLIST:
                return "L";
            case MolAtom.ANY:
                return "A";
            case MolAtom.HETERO:
                return "Q";
            case MolAtom.STAR:
                return "*";
            case MolAtom.LP:
                return "LP";
            case MolAtom.PSEUDO:
                String s = a.getAliasstr();
                // A pseudo atom uses its alias only when it has one to three characters; any other
                // alias, and a symbol longer than three characters, gives "*".
                return s != null && s.length() != 0 && s.length() <= 3 ? s : "*";
            default:
                String sym = a.getSymbol();
                return sym != null && sym.length() <= 3 ? sym : "*";
        }
    }

    private static int bondStereo(MolBond b) {
        int f = b.getFlags();
        if (b.getType() == MolBond.SINGLE) {
            // Single bonds: up gives 1, down 6, wavy 4, no stereo 0.
            int s = f & MolBond.STEREO1_MASK;
            return s == MolBond.UP ? 1 : (s == MolBond.DOWN ? 6 : (s == MolBond.WAVY ? 4 : 0));
        }
        // A double bond with unspecified cis/trans gives 3.
        if (b.getType() == MolBond.DOUBLE && (f & CTUMASK) == CTUNSPEC) {
            return 3;
        }
        return 0;
    }

    private static void writePropLines(StringBuffer sb, String key, List<int[]> vals) {
        // At most eight entries per line: ten charges give one line of eight and one line of two.
        for (int i = 0; i < vals.size(); i += 8) {
            int n = Math.min(8, vals.size() - i);
            sb.append("M  ").append(key);
            appendInt(sb, n, 3);
            for (int k = 0; k < n; ++k) {
                int[] v = vals.get(i + k);
                sb.append(' ');
                appendInt(sb, v[0], 3);
                sb.append(' ');
                appendInt(sb, v[1], 3);
            }
            sb.append('\n');
        }
    }

    /**
     * Indexed by the S-group type; a type outside the table is written as GEN.
     */
    private static final String[] SGROUP_NAMES = {"SUP", "MUL", "SRU", "MON", "MER", "COP",
        "CRO", "MOD", "MIX", "FOR", "DAT", "ANY", "GEN", "COM", "MCN", "GRA"};

    private static void writeSgroups(Molecule m, StringBuffer sb) {
        int n = m.getSgroupCount();
        if (n == 0) {
            return;
        }
        // The S-group types are listed eight per M  STY line, numbered from 1.
        for (int i = 0; i < n; i += 8) {
            int k = Math.min(8, n - i);
            sb.append("M  STY");
            appendInt(sb, k, 3);
            for (int j = 0; j < k; ++j) {
                Sgroup sg = m.getSgroup(i + j);
                int t = sg.getType();
                sb.append(' ');
                appendInt(sb, i + j + 1, 3);
                sb.append(' ').append(t >= 0 && t < SGROUP_NAMES.length ? SGROUP_NAMES[t] : "GEN");
            }
            sb.append('\n');
        }
        for (int i = 0; i < n; ++i) {
            Sgroup sg = m.getSgroup(i);
            MolAtom[] atoms = sg.getAtomArray();
            // At most 15 atoms per M  SAL line.
            for (int j = 0; j < atoms.length; j += 15) {
                int k = Math.min(15, atoms.length - j);
                sb.append("M  SAL ");
                appendInt(sb, i + 1, 3);
                appendInt(sb, k, 3);
                for (int p = 0; p < k; ++p) {
                    sb.append(' ');
                    appendInt(sb, m.indexOf(atoms[j + p]) + 1, 3);
                }
                sb.append('\n');
            }
            if (sg instanceof DataSgroup) {
                DataSgroup ds = (DataSgroup) sg;
                sb.append("M  SDT ");
                appendInt(sb, i + 1, 3);
                sb.append(' ').append(ds.getFieldName() != null ? ds.getFieldName() : "");
                sb.append('\n');
                String data = ds.getData();
                if (data == null) {
                    data = "";
                }
                // Data longer than 69 characters goes out in 69-character M  SCD lines: 150
                // characters give two SCD lines of 69 and an M  SED line with the last 12.
                while (data.length() > 69) {
                    sb.append("M  SCD ");
                    appendInt(sb, i + 1, 3);
                    sb.append(' ').append(data.substring(0, 69)).append('\n');
                    data = data.substring(69);
                }
                // An M  SED line is always written, with empty text when there is no data.
                sb.append("M  SED ");
                appendInt(sb, i + 1, 3);
                sb.append(' ').append(data).append('\n');
            } else {
                String label = sg.getSubscript();
                // Other S-groups get an M  SMT line only when they have a non-empty subscript.
                if (label != null && label.length() != 0) {
                    sb.append("M  SMT ");
                    appendInt(sb, i + 1, 3);
                    sb.append(' ').append(label).append('\n');
                }
            }
        }
    }

    // ------------------------------------------------------------------ V3000

    private void writeCtabV3(Molecule m, StringBuffer sb) {
        int na = m.getAtomCount();
        int nb = m.getBondCount();
        sb.append("M  V30 BEGIN CTAB\n");
        // The V3000 counts line carries the atom, bond and S-group counts, then 0 and the chiral
        // flag.
        sb.append("M  V30 COUNTS ").append(na).append(' ').append(nb).append(' ')
          .append(m.getSgroupCount()).append(" 0 ").append(m.isAbsStereo() ? 1 : 0).append('\n');
        sb.append("M  V30 BEGIN ATOM\n");
        for (int i = 0; i < na; ++i) {
            MolAtom a = m.getAtom(i);
            StringBuffer l = new StringBuffer();
            l.append(i + 1).append(' ');
            // Atom lists are written in place of the symbol, as [C,N] or NOT[C,N].
            if (a.getAtno() == MolAtom.LIST || a.getAtno() == MolAtom.NOTLIST) {
                int[] list = a.getList();
                if (a.getAtno() == MolAtom.NOTLIST) {
                    l.append("NOT");
                }
                l.append('[');
                for (int k = 0; list != null && k < list.length; ++k) {
                    if (k > 0) {
                        l.append(',');
                    }
                    l.append(beldetia.struc.PeriodicSystem.getSymbol(list[k]));
                }
                l.append(']');
            } else {
                l.append(symbolOf(a));
            }
            // Coordinates use the same scale factor as the V2000 block, then the atom map number
            // follows.
            l.append(' ').append(formatDouble(scale * a.getX(), 4)).append(' ')
             .append(formatDouble(scale * a.getY(), 4)).append(' ').append(formatDouble(scale * a.getZ(), 4))
             .append(' ').append(a.getAtomMap());
            if (a.getCharge() != 0) {
                l.append(" CHG=").append(a.getCharge());
            }
            int rad = a.getRadical();
            if (rad != 0) {
                // Radicals use the same values as M  RAD: singlet 1, triplet 3, any other 2.
                l.append(" RAD=").append(rad == MolAtom.RAD2_SINGLET ? 1
                        : (rad == MolAtom.RAD2_TRIPLET ? 3 : 2));
            }
            // Mass is skipped for every hydrogen, since symbolOf writes mass 2 and 3 as D and T.
            if (a.getMassno() != 0 && a.getAtno() != 1) {
                l.append(" MASS=").append(a.getMassno());
            }
            // CFG is written only for 0D molecules with a parity set.
            int parity = m.getDim() == 0 ? a.getFlags() & PARITY_MASK : 0;
            if (parity != 0) {
                l.append(" CFG=").append(parity == PARITY_UNSPEC ? 3 : (parity & 3));
            }
            int val = a.getValenceProp();
            if (val >= 0) {
                // A valence of 0 is written as -1; atoms with no valence property get no VAL
                // field.
                l.append(" VAL=").append(val == 0 ? -1 : val);
            }
            if (a.getAtno() == MolAtom.RGROUP) {
                l.append(" RGROUPS=(1 ").append(a.getRgroup()).append(')');
            }
            if (a.getAttach() != 0) {
                // An attachment value of 3 is written as -1, any other as it is.
                l.append(" ATTCHPT=").append(a.getAttach() == 3 ? -1 : a.getAttach());
            }
            appendV30(sb, l.toString());
        }
        sb.append("M  V30 END ATOM\n");
        // The bond block is left out when there are no bonds.
        if (nb > 0) {
            sb.append("M  V30 BEGIN BOND\n");
            for (int i = 0; i < nb; ++i) {
                MolBond b = m.getBond(i);
                int t = b.getType();
                StringBuffer l = new StringBuffer();
                l.append(i + 1).append(' ').append(t == MolBond.COORDINATE ? 9
                        : (t >= 1 && t <= 8 ? t : 1)).append(' ')
                 .append(m.indexOf(b.getAtom1()) + 1).append(' ')
                 .append(m.indexOf(b.getAtom2()) + 1);
                int st = bondStereo(b);
                // The V2000 stereo codes map to CFG: up 1 gives 1, down 6 gives 3, and wavy 4 or
                // cis/trans-either 3 give 2.
                if (st == 1) {
                    l.append(" CFG=1");
                } else if (st == 6) {
                    l.append(" CFG=3");
                } else if (st == 4 || st == 3) {
                    l.append(" CFG=2");
                }
                appendV30(sb, l.toString());
            }
            sb.append("M  V30 END BOND\n");
        }
        int ns = m.getSgroupCount();
        if (ns > 0) {
            sb.append("M  V30 BEGIN SGROUP\n");
            for (int i = 0; i < ns; ++i) {
                Sgroup sg = m.getSgroup(i);
                int t = sg.getType();
                StringBuffer l = new StringBuffer();
                l.append(i + 1).append(' ')
                 .append(t >= 0 && t < SGROUP_NAMES.length ? SGROUP_NAMES[t] : "GEN")
                 .append(" 0");
                MolAtom[] atoms = sg.getAtomArray();
                l.append(" ATOMS=(").append(atoms.length);
                for (int k = 0; k < atoms.length; ++k) {
                    l.append(' ').append(m.indexOf(atoms[k]) + 1);
                }
                l.append(')');
                if (sg instanceof DataSgroup) {
                    DataSgroup ds = (DataSgroup) sg;
                    // The field name and data are written between double quotes.
                    l.append(" FIELDNAME=\"").append(ds.getFieldName()).append('"');
                    l.append(" FIELDDATA=\"").append(ds.getData()).append('"');
                } else if (sg.getSubscript() != null && sg.getSubscript().length() != 0) {
                    // Superatoms carry their subscript as LABEL, other S-groups as SUBSCRIPT.
                    l.append(t == Sgroup.ST_SUPERATOM ? " LABEL=" : " SUBSCRIPT=")
                     .append(quoteIfNeeded(sg.getSubscript()));
                }
                appendV30(sb, l.toString());
            }
            sb.append("M  V30 END SGROUP\n");
        }
        sb.append("M  V30 END CTAB\n");
    }

    private static String quoteIfNeeded(String s) {
        // Only a space makes the value quoted.
        return s.indexOf(' ') >= 0 ? "\"" + s + "\"" : s;
    }

    /** Appends a V3000 line, continued with '-' in lines of at most 80 characters. */
    private static void appendV30(StringBuffer sb, String s) {
        // 72 characters of content plus the 7-character "M  V30 " prefix and the "-" make 80; a
        // 150-character line gives two continued lines and one of 6 characters.
        while (s.length() > 72) {
            sb.append("M  V30 ").append(s.substring(0, 72)).append("-\n");
            s = s.substring(72);
        }
        sb.append("M  V30 ").append(s).append('\n');
    }

    // ------------------------------------------------------------------ helpers

    private static void appendInt(StringBuffer sb, int n, int width) {
        // Numbers are padded on the left to the width; a longer number is written in full.
        String s = String.valueOf(n);
        for (int i = s.length(); i < width; ++i) {
            sb.append(' ');
        }
        sb.append(s);
    }

    private static void appendCoord(StringBuffer sb, double x) {
        // Four decimals, right-aligned in a ten-character column.
        String s = formatDouble(x, 4);
        for (int i = s.length(); i < 10; ++i) {
            sb.append(' ');
        }
        sb.append(s);
    }
}
