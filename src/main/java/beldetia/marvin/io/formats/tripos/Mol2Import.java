/*
 * Reads Tripos Mol2 text from a MolInputStream given to initMolImport, filling one Molecule per
 * readMol call. readMol clears the target and scans lines for section headers. The MOLECULE header
 * supplies the name and the atom and bond counts, which the ATOM and BOND readers then use as
 * exact row counts. A second MOLECULE header is put back so that the next call starts there.
 * readAtom splits each atom type into an atomic number or pseudo-atom, a hybridization state and a
 * charge, and readBondOrder maps bond order tokens to numeric types.
 */
package beldetia.marvin.io.formats.tripos;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * <p>Import module for the Tripos Mol2
 * format.<br>
 * The MOLECULE records are imported. Multiple records are supported. The User
 * Charges and Status Bits Field is ignored.</p>
 *
 */
public class Mol2Import extends MolImportModule {
    /**
     * Must be set by initMolImport before readMol is called.
     */
    private MolInputStream istream;


    public Mol2Import() {
    }


    public void initMolImport(MolInputStream istream) {
        this.istream = istream;
    }


    public boolean readMol(Molecule mol) throws IOException {
        mol.clearForImport("mol2");

        String line = null;

        int atomCount = 0;
        int bondCount = 0;

        boolean hasMoleculeRecord = false;

        while ((line = istream.readLine()) != null) {
            if (line.startsWith("@<TRIPOS>MOLECULE")) {
                // A second MOLECULE header ends the current molecule. It is put back so the next
                // readMol call reads it as its own start.
                if (hasMoleculeRecord) {
                    istream.putBackLine();
                    return true;
                }
                hasMoleculeRecord = true;
                mol.setName(istream.readLine().trim());
                String countsLine = istream.readLine();
                // Only the first two tokens, the atom and bond counts, are used. Any further
                // counts on the line are ignored.
                StringTokenizer st = new StringTokenizer(countsLine);
                String sN = st.nextToken();
                String sN2 = st.nextToken();
                atomCount = Integer.parseInt(sN);
                bondCount = Integer.parseInt(sN2);
                // Skips the molecule type and charge type lines.
                istream.readLine();
                istream.readLine();
                // check if we have a new line after this molecule
                line = istream.readLine();
                if (line.startsWith("@<TRIPOS>")) {
                    istream.putBackLine();
                } else {
                    line = istream.readLine();
                    if (line.startsWith("@<TRIPOS>")) {
                        istream.putBackLine();
                    }
                }
            } else if (line.startsWith("@<TRIPOS>ATOM")) {
                readAtomRecord(mol, atomCount);
            } else if (line.startsWith("@<TRIPOS>BOND")) {
                readBondRecord(mol, bondCount);
                // Runs after all bonds of the record have been added.
                mol.valenceCheck();
            }
        }
        
        // Returns false only when the input ended before any MOLECULE header was found.
        return hasMoleculeRecord;
    }

    private void readAtomRecord(Molecule mol, int atomCount) throws IOException {
        // Ends as 3 if any z is nonzero, as 2 if only x or y values are nonzero, and as 0 if all
        // coordinates are zero. Once it is 3, later atoms cannot lower it.
        int dim = 0;

        for (int i = 0; i < atomCount; i++) {
            String line = istream.readLine();
            StringTokenizer st = new StringTokenizer(line);
            // Skips the atom id and the atom name.
            st.nextToken();
            st.nextToken();
            String xs = st.nextToken();
            String ys = st.nextToken();
            String zs = st.nextToken();
            double x = readCoord('X', xs);
            double y = readCoord('Y', ys);
            double z = readCoord('Z', zs);
            if (z != 0.0) {
                dim = 3;
            } else if (dim == 0 && (x != 0.0 || y != 0.0)) {
                dim = 2;
            }

            String type = st.nextToken();
            MolAtom atom = readAtom(mol, i, type);
            atom.setXYZ(x, y, z);

            if (st.hasMoreTokens()) st.nextToken(); // subst_id
            if (st.hasMoreTokens()) st.nextToken(); // subst_name

            // The charge column is rounded to an integer formal charge and overwrites any charge
            // set by readAtom. For example, -0.62 gives -1, and an N.4 atom with 0.3 ends up with
            // charge 0.
            if (st.hasMoreTokens()) {
                String chg = st.nextToken();
                try {
                    atom.setCharge((int) Math.round(Double.valueOf(chg).
                                                    doubleValue()));
                } catch (NumberFormatException ex) {
                    throw new MolFormatException("Invalid charge \"" + chg +
                                                 "\"");
                }
            }
        }

        // Called after atoms 0 to atomCount-1 have been reused by index.
        mol.endReuse(atomCount);
        mol.setDim(dim);
    }


    private void readBondRecord(Molecule mol, int bondCount) throws IOException {
        for (int i = 0; i < bondCount; i++) {
            String line = istream.readLine();
            StringTokenizer st = new StringTokenizer(line);
            // Skips the bond id. The two atom fields are converted to 0-based positions.
            st.nextToken();
            int a1idx = readBondIndex(mol, st.nextToken());
            int a2idx = readBondIndex(mol, st.nextToken());
            int type = readBondOrder(st.nextToken());

            mol.add(new MolBond(mol.getAtom(a1idx), mol.getAtom(a2idx), type));
        }
    }


    public Molecule createMol() {
        return new Molecule();
    }


    private static double readCoord(char coord, String token) throws
            MolFormatException {
        try {
            return Double.valueOf(token);
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Invalid " + coord + " coordinate " +
                                         "\"" + token + "\"");
        }
    }


    private static MolAtom readAtom(Molecule mol, int index, String type) {
        int hyb = 0;
        int sub = -1;
        int chg = 0;
        int l = type.length();
        // Suffixes are matched case-insensitively on a lowercased copy, but they are cut from the
        // original string, so the remaining symbol keeps its case. For example, "N.4" sets hyb 4
        // and charge +1 and leaves "N". "O.co2" leaves "O" with no hybridization.
        String t = type.toLowerCase();
        int[] atomList = null;

        // hybridization states: 4 = sp3, 3 = sp2, 2 = sp
        if (t.endsWith(".3")) {
            hyb = 4;
            type = type.substring(0, l - 2);
        } else if (t.endsWith(".2")) {
            hyb = 3;
            type = type.substring(0, l - 2);
        } else if (t.endsWith(".1")) {
            hyb = 2;
            type = type.substring(0, l - 2);
        } else if (t.endsWith(".4")) {
        	// hybridization state and positive charge for 4-valence nitrogen
        	hyb = 4;
        	type = type.substring(0, l - 2);
        	chg = 1;
        } else if (t.endsWith(".ar")) {
            type = type.substring(0, l - 3);
        } else if (t.endsWith(".co2")) {
            type = type.substring(0, l - 4);
        } else if (t.endsWith(".o")) {
            type = type.substring(0, l - 2);
        } else if (t.endsWith(".o2")) {
            type = type.substring(0, l - 3);
        } else if (t.endsWith(".pl3")) {
            type = type.substring(0, l - 4);
        } else if (t.endsWith(".spc")) {
            type = type.substring(0, l - 4);
        } else if (t.endsWith(".t3p")) {
            type = type.substring(0, l - 4);
        } else if (t.endsWith(".th")) {
            type = type.substring(0, l - 3);
        } else if (t.endsWith(".oh")) {
            type = type.substring(0, l - 3);
        }

        int atno;

        // Types such as C.cat, N.am and Du.C end in none of the suffixes tested above, so they
        // reach these exact comparisons intact.
        if (type.equals("C.cat")) {
            atno = 6;
            chg = 1;
        } else if (type.equals("N.am")) {
            atno = 7;
        } else if (type.equals("Any")) {
            // Any and Du both map to 131. Het and Hal map to 128 with element lists, Hev maps to
            // 129 with the list {1}, and LP maps to 130, matching the types the exporter writes
            // for these numbers.
            atno = 131;
        } else if (type.equals("Het")) {
            atno = 128;
            // N, O, P, S
            atomList = new int[] { 7, 8, 15, 16 };
        } else if (type.equals("Hal")) {
            atno = 128;
            // F, Cl, Br, I, At
            atomList = new int[] { 
            			9, 17, 35, 53, 85 
            	};
        } else if (type.equals("Hev")) {
            atno = 129;
            atomList = new int[] { 1 };
        } else if (type.equals("LP")) {
            atno = 130;
        } else if (type.equals("Du")) {
            atno = 131;
        } else if (type.equals("Du.C")) {
            atno = 6;
        } else {
            // Any other remaining text is treated as an element symbol.
            atno = MolAtom.numOf(type);
        }

        MolAtom atom = mol.reuseAtom(atno, index);

        if (hyb != 0) {
            atom.setHybridizationState(hyb);
        }

        if (atomList != null) {
            atom.setList(atomList);
        }

        // Only a nonzero charge is set, so the atom keeps its existing charge otherwise.
        if (chg != 0) {
        	atom.setCharge(chg);
        }

        return atom;
    }


    private static int readBondIndex(Molecule mol, String index) throws
            MolFormatException {
        int n = mol.getAtomCount();
        int i;
        try {
            i = Integer.parseInt(index);

            // Indices are 1-based and checked against the atoms read so far, so with 5 atoms only
            // 1 to 5 are accepted. The result is shifted down by one.
            if (i < 1 || i > n) {
                throw new MolFormatException("Atom index " + i + " is out " +
                                             "of range [1.." + n + "] in " +
                                             "bond definition");
            }
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Invalid atom index " +
                                         "\"" + index + "\" " +
                                         "in bond definition");
        }

        return i - 1;
    }


    private static int readBondOrder(String t) throws MolFormatException {
        //  1 = single
        //  2 = double
        //  3 = triple
        //  am = amide
        //  ar = aromatic
        //  du = dummy
        //  un = unknown (cannot be determined from the parameter tables)
        //  nc = not connected
        if (t.equals("1")) {
            return 1;
        } else if (t.equals("2")) {
            return 2;
        } else if (t.equals("3")) {
            return 3;
        } else if (t.equals("ar")) {
            // Aromatic becomes type 4, amide is read as single, and unknown and dummy become 0.
            // Any other token, including "nc", is rejected.
            return 4;
        } else if (t.equals("un")) {
            return 0;
        } else if (t.equals("am")) {
            return 1;
        } else if (t.equals("du")) {
            return 0;
        } else {
            throw new MolFormatException("Invalid bond order \"" + t + "\"");
        }
    }

}
