/*
 * Converts a Molecule into Tripos Mol2 text, built in the inherited stringBuffer and returned as a
 * String. convert first runs preconvert, then tries to compute per-atom partial charges with a
 * charge plugin, falling back to writing no charges. It then maps every atom to a fragment from
 * findFrags and names the fragments. Finally it appends the MOLECULE, ATOM, BOND and SUBSTRUCTURE
 * sections in that order. The atom rows and the substructure rows share the fragment map and the
 * name array, so both use the same 1-based fragment numbers. Atoms in bond rows are referenced by
 * their 1-based position from mol.indexOf.
 */
package beldetia.marvin.io.formats.tripos;

import beldetia.license.LicenseHandler;
import beldetia.marvin.calculations.ChargePlugin;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

/**
 * <p>Export module for the Tripos Mol2 format.</p>
 */
public class Mol2Export extends MolExportModule {
    /**
     * Indexed by atomic number. Entries 1..109 hold element symbols, and 130, 131 and 132 hold
     * pseudo-atom type names. Every other entry stays null, so getAtomType falls back to
     * atom.getSymbol() for those.
     */
    private static String[] ATOM_TYPES = new String[139];

    static {
        for (int i = 1; i <= 109; i++) {
            ATOM_TYPES[i] = MolAtom.symbolOf(i);
        }
        ATOM_TYPES[131] = "Any";
        ATOM_TYPES[132] = "Het";
        ATOM_TYPES[130] = "LP";
    }


    public Mol2Export() {
    }

    public Object convert(Molecule mol) {
        mol = preconvert(mol);


        // The append helpers write straight into this shared buffer, so it must be emptied first
        // or text from an earlier convert call would be left in front of the new output.
        StringBuffer sb = stringBuffer;
        sb.setLength(0);

        // Sized to the atom count so that hasCharge accepts the array and fills it. A shorter
        // array would make it return false without computing anything.
        double charges[] = new double[mol.getAtomCount()];
        boolean hasCharge = hasCharge(mol, charges);

        SelectionMolecule[] frags = mol.findFrags();
        // Each atom's position in mol maps to the index of the fragment that contains it. An atom
        // not found in any fragment keeps the default 0.
        int[] fragmentForAtom = new int[mol.getAtomCount()];
        for (int i = 0; i < frags.length; i++) {
            for (int j = 0; j < frags[i].getAtomCount(); j++) {
                fragmentForAtom[mol.indexOf(frags[i].getAtom(j))] = i;
            }
        }
        
        String[] names = new String[frags.length];
        // A single fragment is named "noname". Otherwise the fragments are numbered from 1, so
        // three fragments become fragment1, fragment2 and fragment3.
        if (frags.length == 1) {
        	names[0] = "noname";
        } else {
	        for (int i = 0; i < names.length; i++) {
	        	names[i] = "fragment" + (i + 1);
	        }
        }
        
        // The sections are appended in Mol2 order. The fragment count is passed as the
        // substructure count, and since an array length is never negative it is always written on
        // the counts line.
        appendMoleculeRecord(mol, hasCharge, names.length);
        appendAtomRecord(mol, hasCharge, charges, fragmentForAtom, names);
        appendBondRecord(mol);
        appendSubstructureRecord(fragmentForAtom, names);
        return sb.toString();
    }

    private void appendMoleculeRecord(Molecule mol, boolean hasCharge,
    		int numOfFragments) {
        int nAtoms = mol.getAtomCount();
        StringBuffer sb = this.stringBuffer;
        sb.append("@<TRIPOS>MOLECULE\n");
        sb.append(mol.getName());
        sb.append('\n');
        sb.append(nAtoms);
        sb.append(' ');
        sb.append(mol.getBondCount());
        // Produces a counts line of atoms, bonds and substructures, for example "12 11 2" for 12
        // atoms, 11 bonds and 2 fragments.
        if (numOfFragments >= 0) {
        	sb.append(' ');
            sb.append(numOfFragments);
        }
        sb.append('\n');
        sb.append("SMALL\n");
        if (hasCharge)
            sb.append("USER_CHARGES\n");
        else
            sb.append("NO_CHARGES\n");
        String cmt = null;
        if (cmt != null && cmt.length() != 0) {
            sb.append("****\n");
            sb.append(cmt);
            sb.append('\n');
        }
    }

    private void appendAtomRecord(Molecule mol, boolean hasCharge, double[] charges,
    		int[] fragmentForAtom, String[] names) {
        // Must run before the loop, because getAtomType reads each atom's hybridization state.
        mol.calcHybridization();
        int nAtoms = mol.getAtomCount();
        StringBuffer sb = this.stringBuffer;
        sb.append("@<TRIPOS>ATOM\n");
        String[] atomNames = getAtomNames(mol);
        for (int i = 0; i < nAtoms; i++) {
            MolAtom atom = mol.getAtom(i);
            sb.append(i + 1);
            sb.append('\t');
            sb.append(atomNames[i]);
            sb.append(' ');
            appendCoord(atom.getX());
            sb.append(' ');
            appendCoord(atom.getY());
            sb.append(' ');
            appendCoord(atom.getZ());
            sb.append('\t');
            sb.append(getAtomType(atom));
            sb.append('\t');
            // Writes the 1-based substructure id and the fragment's name. The charge column
            // follows only when charges were computed for every atom.
            sb.append(fragmentForAtom[i] + 1);
            sb.append('\t');
            sb.append(names[fragmentForAtom[i]]);
            if (hasCharge) {
                sb.append('\t');
                sb.append(formatNumber(charges[i]));
            }
            sb.append('\n');
        }
    }

    private void appendBondRecord(Molecule mol) {
        int nBonds = mol.getBondCount();
        StringBuffer sb = this.stringBuffer;
        sb.append("@<TRIPOS>BOND\n");

        // Each row holds the 1-based bond number, the 1-based positions of both atoms in mol, and
        // the Mol2 bond type.
        for (int i = 0; i < nBonds; i++) {
            MolBond bond = mol.getBond(i);
            sb.append(i + 1);
            MolAtom a1 = bond.getAtom1();
            MolAtom a2 = bond.getAtom2();
            int a1Index = mol.indexOf(a1);
            int a2Index = mol.indexOf(a2);
            sb.append('\t');
            sb.append(a1Index + 1);
            sb.append('\t');
            sb.append(a2Index + 1);
            sb.append('\t');
            sb.append(getBondType(bond));
            sb.append('\n');
        }
    }

    private void appendSubstructureRecord(int[] fragmentForAtom, String[] names) {
        StringBuffer sb = this.stringBuffer;
        sb.append("@<TRIPOS>SUBSTRUCTURE\n");
        for (int i = 0; i < names.length; i++) {
            sb.append(i + 1);
            sb.append('\t');
            sb.append(names[i]);
            sb.append('\t');
            // The substructure's root atom is the first atom, in molecule order, mapped to
            // fragment i. If no atom maps to it, 0 remains and atom 1 is written.
            int firstIdx = 0;
            for (int j = 0; j < fragmentForAtom.length; j++) {
            	if (fragmentForAtom[j] == i) {
            		firstIdx = j;
            		break;
            	}
            }
            sb.append(firstIdx + 1);
            sb.append('\n');
        }
    }


    /**
     * @deprecated
     */
    @Deprecated
    private static boolean hasCharge(Molecule mol) {
        // Passing null always makes the two-argument version return false without running the
        // plugin.
        return hasCharge(mol, null);
    }

    /**
     * Clears the array after a failed or partial calculation so that no stale values are kept. A
     * null array is accepted and ignored.
     */
    private static void zero(double[] charges) {
        if (charges == null) {
            return;
        }

        for (int i = 0; i < charges.length; i++) {
            charges[i] = 0.0;
        }
        return;
    }

    // the charges are calculated by the charge plugin and stored in the
    // charges array (only if this array is not null and large enough)
    private static boolean hasCharge(Molecule mol, double[] charges) {
        int nAtoms = mol.getAtomCount();
        // Precondition: there must be one slot per atom, otherwise no charges are computed at all.
        if (charges == null || charges.length < nAtoms) {
            zero(charges);
            return false;
        } else {
            try {
                if (!LicenseHandler.getInstance().isLicensed("Charge Plugin Group")) {
                    System.err.println("Mol2Export: License not found for charge plugin group. No charges will be written.");
                    zero(charges);
                    return false;
                }

                // This plugin subclass reports that it handles multi-fragment molecules, because
                // the exported molecule may contain several fragments.
                ChargePlugin chargePlugin = new ChargePlugin() {
                        public boolean handlesMultiFragmentMolecules() {
                            return true;
                        }
                    };

                chargePlugin.setMolecule(mol);
                chargePlugin.run();
                boolean b = false;
                for (int i = 0; i < nAtoms; i++) {
                    double chg = chargePlugin.getTotalCharge(i);
                    // A single NaN charge discards all of the charges, so the output never mixes
                    // computed values with missing ones.
                    if (Double.isNaN(chg)) {
                        b = true;
                        System.err.println("Mol2Export: Charge on atom " + i + " is NaN, write no charges");
                        break;
                    }
                    // Rounds to four decimals. For example, 0.123456 becomes 1234.56, which rounds
                    // to 1235 and gives 0.1235.
                    charges[i] = Math.round(chg * 10000.0) / 10000.0;
                }
                if (b) {
                    zero(charges);
                    return false;
                } else {
                    return true;
                }
            } catch (Exception ex) {
                // Any exception from the license check or the plugin is reported and turned into
                // "no charges" rather than failing the export.
                System.err.println("Mol2Export: Exception when calculating charges: " + ex.getMessage());
                ex.printStackTrace();
                System.err.println("No charges will be written to the exported molecule.");
                zero(charges);
                return false;
            }
        }
    }

    /**
     * Builds each name as the element symbol followed by a running count for that atomic number,
     * so the atoms C, C, O, C are named C1, C2, O1, C3.
     */
    private static String[] getAtomNames(Molecule mol) {
        int nAtoms = mol.getAtomCount();
        String[] atomNames = new String[nAtoms];
        int[] atomCountByEl = new int[139];

        for (int i = 0; i < nAtoms; i++) {
            MolAtom atom = mol.getAtom(i);
            int atno = atom.getAtno();

            atomCountByEl[atno]++;
            atomNames[i] = atom.getSymbol() + atomCountByEl[atno];
        }

        return atomNames;
    }

    /**
     * Carbon, nitrogen, oxygen, sulfur and phosphorus are typed by hybridization first, and only
     * when no state from 2 to 4 matches do the aromatic and charge checks apply. An element branch
     * that matches nothing returns atom.getSymbol(). For example, an oxygen with hybridization 2
     * gets "O".
     */
    private static String getAtomType(MolAtom atom) {
        int atno = atom.getAtno();
        int charge = atom.getCharge();
        boolean hasAromaticBond = atom.hasAromaticBond();
        int hybs = atom.getHybridizationState();

        // hybridization states: 4 = sp3, 3 = sp2, 2 = sp
        if (atno == 6) {
            if (hybs == 4) {
                return "C.3";
            }
            if (hybs == 3) {
                return "C.2";
            }
            if (hybs == 2) {
                return "C.1";
            }

            if (hasAromaticBond) {
                return "C.ar";
            }

            // Carbon is typed C.cat only when it has no usable hybridization state, no aromatic
            // bond, and a charge of exactly +1.
            if (charge == 1) {
                return "C.cat";
            }
        } else if (atno == 7) {
            if (hybs == 4) {
            	// An sp3 nitrogen with any positive charge is written as N.4, the type that the
            	// importer reads back with charge +1.
            	if (charge > 0) {
            		return "N.4";
            	} else {
            		return "N.3";
            	}
            }
            if (hybs == 3) {
                return "N.2";
            }
            if (hybs == 2) {
                return "N.1";
            }

            if (hasAromaticBond) {
                return "N.ar";
            }
        } else if (atno == 8) {
            if (hybs == 4) {
                return "O.3";
            }
            if (hybs == 3) {
                return "O.2";
            }
        } else if (atno == 16) {
            if (hybs == 4) {
                return "S.3";
            }
            if (hybs == 3) {
                return "S.2";
            }
        } else if (atno == 15) {
            if (hybs == 4) {
                return "P.3";
            }
        } else if (atno == 128) {
        	// exporting two specific atom lists that suits Hetero and Halogene atom lists in sketch
			int atomList[] = atom.getList();
			if (atomList.length == 4) {
				// The flag array has ATOM_TYPES.length slots, so every atomic number in the list
				// must be below 139.
				boolean set[] = new boolean[ATOM_TYPES.length];
				for (int i = 0; i < atomList.length; i++) {
					set[atomList[i]] = true;
				}
				// N, O, P, S
				if (set[7] && set[8] && set[15] && set[16]) {
					return "Het";
				}
			} else if (atomList.length == 5) {
				boolean set[] = new boolean[ATOM_TYPES.length];
				for (int i = 0; i < atomList.length; i++) {
					set[atomList[i]] = true;
				}
				// F, Cl, Br, I, At
				if (set[9] && set[17] && set[35] && set[53] && set[85]) {
					return "Hal";
				}
			}
			// Any list other than the exact N/O/P/S or F/Cl/Br/I/At sets is written as "Any".
			return "Any";
		} else if (atno == 129) {
			// exporting the heavy atom pseudosymbol to "!H" atom list
			// other atom lists are widely unsupported, exported to "Any"
			int atomList[] = atom.getList();
			if (atomList.length == 1 && atomList[0] == 1) {
				return "Hev";
			}
			return "Any";
        } else {
        	// For other atomic numbers the table is used, so atno 131 gives "Any". Null slots fall
        	// through to the atom's symbol.
        	if (ATOM_TYPES[atno] != null) {
        		return ATOM_TYPES[atno];
        	}
        }

        return atom.getSymbol();
    }

    private static String getBondType(MolBond bond) {
        int hcBondType = bond.getType();

        // Bond types 1 to 3 are written as digits, MolBond.AROMATIC is written as "ar", and every
        // other type is written as "un".
        if (hcBondType >= 1 && hcBondType <= 3) {
            return String.valueOf(hcBondType);
        } else if (hcBondType == MolBond.AROMATIC) {
            return "ar";
        } else {
            return "un";
        }
    }


    /**
     * Right-aligns the value in a 10-character field, keeping the sign. For 1.5, "     1.5000" is
     * cut to its last 10 characters, "    1.5000". For -12.25, the last 10 of "    -12.2500" are "
     * -12.2500". Strings longer than 14 characters lose only the first four padding characters, so
     * 123456.0 becomes " 123456.0000" and the field widens.
     */
    private void appendCoord(double d) {
        StringBuffer sb = new StringBuffer(d < 0.0 ? "    -" : "     ");
        sb.append(format4digitPosV2(Math.abs(d)));
        String s = sb.toString();
        int l = s.length();

        if (l > 14) {
            stringBuffer.append(s.substring(4, l));
        } else {
            stringBuffer.append(s.substring(l - 10, l));
        }
    }


    public static String formatNumber(double x) {
        String s = format4digitPosV2(Math.abs(x));
        // A negative value that rounds to zero is written unsigned. For example, -0.00001 gives
        // "0.0000", not "-0.0000".
        if (s.equals("0.0000") || x >= 0.0) {
            return s;
        } else {
            return "-" + s;
        }
    }


    /**
     * Formats a number with four decimal digits. It requires nonnegative input.
     */
    private static String format4digitPosV2(double x) {
        StringBuffer sb = new StringBuffer();
        // Truncates to the integer part and rounds the fraction to four digits. A rounding carry
        // bumps the integer part: 2.99996 gives b = (int)(9999.6 + 0.5) = 10000, so the result is
        // "3.0000". Otherwise the fraction is zero-padded, so b = 42 gives "0042".
        int a = (int) x;
        int b = (int) (10000 * (x - a) + 0.5);
        if (b == 10000) {
            sb.append(a + 1);
            sb.append(".0000");
        } else {
            String frac = "0000" + b;
            int l = frac.length();
            sb.append(a);
            sb.append('.');
            sb.append(frac.substring(l - 4, l));
        }
        return sb.toString();
    }

}
