/*
 * Writes a Molecule as PDB text. convert emits, in order, a HEADER line, the text records, a
 * REVDAT line, one ATOM or HETATM line per atom, CONECT lines when storeConnections is set, and
 * then MASTER and END. All records go into the inherited stringBuffer, which convert clears first,
 * so the returned string holds only one molecule. open sets storeConnections to true, and the c
 * option in parseOption can clear it.
 */
package beldetia.marvin.io.formats.pdb;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.modules.ResidueInfo;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class PDBExport extends MolExportModule {

    /**
     * Scratch buffer reused by appendRight(double) for each coordinate; it holds only the number
     * most recently formatted.
     */
    private StringBuffer tmpsbuf = new StringBuffer();
    /**
     * Decides whether CONECT lines are written; it is true after open, and a c option whose sign
     * is negative makes it false.
     */
    private boolean storeConnections;

    /**
     * Fügt die "H" und "-H" Optionen den Exportoptionen hinzu.
     */
    protected void getOptionDescriptors(String prefix, String options, List list) {
        // The options argument is swapped for "H -H", so the superclass describes only those two;
        // the other descriptors come from the resource bundle named after this class.
        super.getOptionDescriptors(prefix, "H -H", list);
        getOptionDescriptors(LocaleUtil.getResourceBundle(PDBExport.class.getName(), (ClassLoader) null), prefix, null, list);
    }

    public Object open(String spec) throws MolExportException {
        storeConnections = true;
        return super.open(spec);
    }

    protected int parseOption(String options, int opos) throws IllegalArgumentException {
        // The superclass tries first, and if it consumed any characters its position is returned
        // as is.
        int npos = super.parseOption(options, opos);
        if (npos != opos) {
            return npos;
        }
        // Reaching the end of the string after any sign means no option letter follows.
        if ((npos = parseCharIfOptionSign(options, opos)) >= options.length()) {
            return npos;
        }

        char opt = options.charAt(npos);
        if (opt == 'c') {
            // A sign of zero or more keeps connections, so "-c" turns CONECT output off; any other
            // letter returns the position unchanged.
            storeConnections = getOptionSign() >= 0;
            npos++;
        } // if
        return npos;
    }

    public Object convert(Molecule mol) {
        mol = preconvert(mol);

        StringBuffer sbuf = stringBuffer;
        // appendLeft, appendRight and appendChars are interleaved with direct appends, so they
        // must all fill this one buffer in order.
        sbuf.setLength(0);

        // HEADER record
        sbuf.append("HEADER    ");

        // 11-50   Classification
        String cls = (String) mol.getProperty("pdb.classfication");
        // A missing or empty classification falls back to PROTEIN, padded to 40 columns.
        if (cls == null || cls.length() == 0) {
            cls = "PROTEIN";
        }
        appendLeft(cls, 40);

        // current date as DD-MON-YY, then the idCode
        StringBuffer datebuf;
        Date curdate = new Date();
        curdate.setTime(System.currentTimeMillis());
        int day = curdate.getDate();
        datebuf = new StringBuffer(day < 10 ? "0" + day : String.valueOf(day));
        datebuf.append('-');

        StringTokenizer st;
        // getMonth is zero-based, so skipping that many tokens lands on the right abbreviation;
        // for month 2, JAN and FEB are skipped and MAR is taken.
        st = new StringTokenizer("JAN FEB MAR APR MAY JUN JUL AUG SEP OCT NOV DEC");
        int month = curdate.getMonth();
        for (; month > 0; month--) {
            st.nextToken();
        } // for month
        datebuf.append(st.nextToken());
        datebuf.append('-');
        // Only the last two digits of getYear are written, zero-padded, so a value of 105 prints
        // as 05.
        if (curdate.getYear() % 100 < 10) {
            datebuf.append('0');
        }
        datebuf.append(curdate.getYear() % 100);
        String datestr = datebuf.toString();
        appendLeft(datestr, 12);

        String str;
        str = (String) mol.getProperty("pdb.idcode");
        if (str == null || str.length() == 0) {
            str = "NONE";
        }
        appendLeft(str, 4);
        sbuf.append('\n');

        // Each record reads the pdb.<name> property; only compnd (from the molecule name, as
        // MOLECULE: name) and author (Marvin) have fallbacks, and any other empty value is written
        // as NULL.
        st = new StringTokenizer("title compnd source keywds expdta author");
        StringTokenizer st2;
        while (st.hasMoreTokens()) {
            String name = st.nextToken();
            String val = (String) mol.getProperty("pdb." + name);
            if (val == null || val.length() == 0) {
                if (name.equals("compnd")) {
                    val = mol.getName();
                    if (val == null || val.length() == 0) {
                        val = null;
                    } else {
                        val = "MOLECULE: " + val;
                    }
                } else if (name.equals("author")) {
                    val = "Marvin";
                } else {
                    val = null;
                }
            } // if
            if (val == null) {
                val = "NULL";
            }
            // A value with several lines gives one record per line: the first line gets two blank
            // columns, and later lines get a right-aligned continuation number, so "A\nB" under
            // title gives a TITLE line with A and then one with 1 before B.
            st2 = new StringTokenizer(val, "\n");
            int seq = 0;
            while (st2.hasMoreElements()) {
                appendLeft(name.toUpperCase(), 8);
                if (seq > 0) {
                    appendRight(seq, 2, ' ');
                    sbuf.append(' ');
                } else {
                    sbuf.append("  ");
                }
                appendLeft(st2.nextToken(), 60);
                sbuf.append('\n');
                seq++;
            } // while
        } // while
        // REVDAT: new modification record with the current date,
        // followed by the stored revision lines
        str = (String) mol.getProperty("pdb.revdat");
        int seq = 0;
        if (str != null) {
            try {
                // Characters 1 to 3 of the stored REVDAT text hold the previous modification
                // number; if they don't parse, seq stays 0 and the new entry is numbered 1.
                seq = Integer.parseInt(str.substring(1, 4).trim());
            } catch (NumberFormatException e) {
                // invalid sequence no.
            }
        } // if
        seq++;
        sbuf.append("REVDAT ");
        appendRight(seq, 3, ' ');
        sbuf.append("   ");
        sbuf.append(datestr);
        sbuf.append("         ");
        // The modification type is 0 for the first revision and 3 for any later one.
        sbuf.append(seq > 1 ? '3' : '0');
        appendChars(34, ' ');
        sbuf.append('\n');
        // The stored revision lines follow the new entry, each given the REVDAT prefix again and
        // padded to 67 columns.
        if (str != null) {
            st2 = new StringTokenizer(str, "\n");
            while (st2.hasMoreTokens()) {
                sbuf.append("REVDAT ");
                appendLeft(st2.nextToken(), 67);
                sbuf.append('\n');
            }
        } // if
        int atomcount = mol.getAtomCount();
        for (int i = 0; i < atomcount; i++) {
            MolAtom atom = mol.getAtom(i);
            int restype = atom.getResidueType();

            // 1-6 ATOM
            sbuf.append(restype > 0 ? "ATOM  " : "HETATM");
            // 7-11 atom serial number
            appendRight(i + 1, 5, ' ');
            // 13-16 atom name
            str = atom.getSymbol();
            // The residue-specific atom name is used when one exists; otherwise the element symbol
            // is used.
            String atomName = ResidueInfo.getAtomName(restype, atom.getResidueAtomId());
            atomName = atomName == null ? str : atomName;

            // For one-letter elements the name starts a column later (two spaces, width 3);
            // two-letter elements get one space and the full 4-column width.
            if (str.length() == 1) {
                sbuf.append("  ");
                appendLeft(atomName, 3);
            } else {
                sbuf.append(' ');
                appendLeft(atomName, 4);
            }
            // 17 altloc
            sbuf.append(' ');
            // 18-20 residue name
            String restr = null;
            int resid = 0;
            if (restype == 0) { // no residue: use the containing S-group
                // The subscript of the S-group becomes the residue name and its 1-based index
                // becomes the residue number; an atom in no S-group keeps residue 0 and the name
                // UNK.
                Sgroup sgroup = mol.findSgroupContaining(atom);
                if (sgroup != null) {
                    restr = sgroup.getSubscript();
                    resid = mol.indexOf(sgroup) + 1;
                }
            } else {
                // Residue atoms use the uppercased residue symbol and the atom's own residue
                // sequence number.
                restr = Molecule.residueSymbolOf(restype);
                if (restr != null) {
                    restr = restr.toUpperCase();
                }
                resid = atom.getResidueSeq();
            }
            appendRight(restr != null ? restr : "UNK", 3, ' '); // restr is the symbol
            // 21 white sp.
            sbuf.append("  ");
            // resseq
            appendRight(resid, 4, ' ');
            // 27-30 white sp.
            sbuf.append("    ");
            // 31-54 x y z
            appendRight(atom.getX());
            appendRight(atom.getY());
            appendRight(atom.getZ());
            // 55-60 occupancy
            // 61-66 tempfactor
            sbuf.append("  0.00  0.00          ");
            // 77-78 element symbol
            appendRight(atom.getSymbol(), 2, ' ');
            // 79-80 charge
            if (atom.getCharge() >= 0) {
                // Zero and positive charges get an explicit plus, and negative charges carry their
                // own minus, so 0 prints as +0 and -1 as -1.
                sbuf.append('+');
            }
            sbuf.append(String.valueOf(atom.getCharge()));

            sbuf.append('\n');
        } // for i-atoms
        // Counts every neighbour written to a CONECT line, for the MASTER record.
        int conects = 0;
        if (storeConnections) {
            for (int i = 0; i < mol.getAtomCount(); i++) {
                MolAtom atom = mol.getAtom(i);
                seq = 0;
                for (int j = 0; j < atom.getBondCount(); j++) {
                    MolAtom ligand = atom.getLigand(j);
                    // bonds within the same residue are not exported
                    if (atom.getResidueAtomId() > 0 && ligand.getResidueAtomId() > 0 && atom.getResidueSeq() == ligand.getResidueSeq()
                            && atom.getResidueType() == ligand.getResidueType() && atom.getResidueType() > 0) {
                        // no export
                        continue;
                    }
                    // A ligand whose index is below 0 is left out and doesn't advance seq.
                    int id = mol.indexOf(ligand);
                    if (id >= 0) {
                        // Every fourth neighbour starts a new CONECT line that repeats this atom's
                        // serial number, so six listed neighbours give one line of four and one of
                        // two.
                        if (seq % 4 == 0) {
                            if (seq > 0) {
                                appendChars(67 - 2 - seq * 5, ' ');
                                sbuf.append('\n');
                            }
                            sbuf.append("CONECT");
                            appendRight(i + 1, 5, ' ');
                        } // if
                        appendRight(id + 1, 5, ' ');
                        seq++;
                        conects++;
                    } // if
                } // for j-bonds
                if (seq > 0) {
                    // finish conect
                    appendChars(67 - 2 - seq * 5, ' ');
                    sbuf.append('\n');
                }
            } // for i-atoms
        } // if
        // MASTER fills only the coordinate count, taken from the atom count, and the CONECT count;
        // every other tally is written as 0.
        sbuf.append("MASTER        0    0    0    0    0    0    0    0");
        appendRight(mol.getAtomCount(), 5, ' ');
        sbuf.append("    0");
        appendRight(conects, 5, ' ');
        sbuf.append("    0\nEND\n");
        return sbuf.toString();
    } // convert

    private void appendRight(double x) {
        double abs = Math.abs(x);
        int beforePoint = (int) abs;
        // Rounds the absolute value to three decimals: 12.3456 gives 12 and 346, while 1.9996
        // rounds to 1000, which carries into the integer part to give 2.000.
        int point = (int) (1000 * (abs - beforePoint) + 0.5);
        if (point == 1000) {
            beforePoint++;
        }
        String str = "000" + point;
        int pos = str.length();
        StringBuffer sbuf = tmpsbuf;
        sbuf.setLength(0);
        sbuf.append(x < 0 ? "  -" : "   ");
        sbuf.append(beforePoint);
        sbuf.append('.');
        sbuf.append(str.substring(pos - 3, pos));
        str = sbuf.toString();
        pos = str.length();
        // The text starts with three padding characters and only the last 8 are kept, so -12.3456
        // becomes " -12.346" in an 8-column field.
        stringBuffer.append(str.substring(pos - 8, pos));
    }

}
