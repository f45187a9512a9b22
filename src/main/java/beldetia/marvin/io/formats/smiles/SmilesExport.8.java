package beldetia.marvin.io.formats.smiles;

import beldetia.enumeration.EnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.StereoConstants;

public class SmilesExport extends MolExportModule implements StereoConstants {

    static final boolean isOrganicSubsetLowestNormalValence(MolAtom atom, boolean handleRadicals, 
                                                            long exportFlags) {
        int atno = atom.getAtno();
        // A value of -1 skips the valence test, so the atom number alone decides. This happens
        // when radicals are handled or bit 2 of exportFlags is set.
        int valence = (handleRadicals || (exportFlags & 2L) != 0) ? 
                                                                 -1 : getValence(atom);
        return ((atno == 5 &&
                 (valence == -1 || valence == 3))           ||
                (atno == 6  &&
                 (valence == -1 || valence == 4))           ||
                (atno == 7  &&
                 (valence == -1 || valence == 3 || valence == 5)) ||
                (atno == 8  &&
                 (valence == -1 || valence == 2))           ||
                (atno == 15 &&
                 (valence == -1 || valence == 3 || valence == 5)) ||
                (atno == 16 &&
                 (valence == -1 || valence == 2 || valence == 4 || valence == 6)) || 
                (atno == 9  &&
                 (valence == -1 || valence == 1)) ||
                (atno == 17 &&
                 (valence == -1 || valence == 1)) ||
                (atno == 35 &&
                 (valence == -1 || valence == 1))     ||
                (atno == 53 &&
                 (valence == -1 || valence == 1))     ||
                (atno == 131 || atno == 137) ||
                (!handleRadicals && atno == 136) );
    }

    static final int getValence(MolAtom atom) {
        int valenceProp = atom.getValenceProp();
        // A set valence property takes precedence over any value computed from bonds.
        if (valenceProp != -1) {
            return valenceProp;
        }
        int valence = 2 * atom.getImplicitHcount() + atom.twicesumbonds(true, false);
        return (valence % 2 == 1 ? valence + 1 : valence) / 2;
    }
    
    static void enumerateLinkAndPosVarBonds(Molecule mol, StringBuffer buf) {
        int atomCount = mol.getAtomCount();
        boolean flag = false;
        // Both scans stop at the first hit because one feature is enough to enumerate.
        for (int i = 0; i < atomCount && !flag; ++i) {
            if (mol.getAtom(i).isLinkNode()) {
                flag = true;
            }
        }
        int bondCount = mol.getBondCount();
        for (int i = 0; i < bondCount && !flag; ++i) {
            MolBond b = mol.getBond(i);
            if (b.isPositionVariation()) {
                flag = true;
            }
        }
        // Without link nodes or position-variation bonds, buf is left untouched.
        if (!flag) {
            return;
        }
        // If the parent is an RgMolecule, the enumerator is built from that parent rather than
        // from mol.
        Molecule rg = (Molecule) mol.getParent();
        if (rg != null && rg instanceof RgMolecule) {
            mol = rg;
        } 
        final EnumeratorFactory enumFactory = new EnumeratorFactory(6153);
        MolEnumerator enumerator = enumFactory.createEnumerator(mol);
        enumerator.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
        buf.append("[");
        // The counter is checked only after hasMoreElements succeeds, so at most 100 products are
        // appended.
        for (int i = 0; enumerator.hasMoreElements() && i++ < 100;) {
            Molecule product = (Molecule) enumerator.nextElement();
            buf.append("$(" + product.toFormat("smarts") + "),");
        }
        // Replaces the trailing comma after the last product with the closing bracket.
        buf.setCharAt(buf.length() - 1, ']');
    }


    static void throwMolExportExceptionSMILES(MoleculeGraph mol)
        throws MolExportException {
        // mol must be a Molecule, or the cast throws ClassCastException before the export
        // exception is built.
        throw new MolExportException("\nSome features of " + 
                                     ((Molecule) mol).toFormat("smarts:S") + 
                                     " cannot be converted to smiles." +
                                     " Use the cxsmiles, smarts or cxsmarts format.");
    }

    static void throwMolExportExceptionCXSMILES(MoleculeGraph mol)
        throws MolExportException {
        throw new MolExportException("\nSome features of " + 
                                     ((Molecule) mol).toFormat("smarts:S") + 
                                     " cannot be converted to smiles." +
                                     " Use the smarts or cxsmarts format.");
    }
    
    static void throwMolExportExceptionSMARTS(MoleculeGraph mol)
        throws MolExportException {
        throw new MolExportException("\nSome features of " + 
                                     ((Molecule) mol).toFormat("smarts:S") + 
                                     " cannot be converted to smarts." +
                                     " Use cxsmarts format.");
    }
    
    static void throwMolExportException(MoleculeGraph mol)
        throws MolExportException {
        throw new MolExportException("\nSome features of " + 
                                     ((Molecule) mol).toFormat("smarts:S") + 
                                     " cannot be converted to the given format." +
                                     " Try mrv format.");
    }

    static final String toString(int[] a) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0, length = a.length; i < length; ++i) {        
            buf.append(i + " " + a[i] + "\n");
        }
        return buf.toString();
    }    

    static final String toRowString(int[] a) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0, length = a.length; i < length; ++i) {        
            buf.append(a[i] + " ");
        }
        return buf.toString();
    }    
    
    static final String toString(int[][] a) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0, length = a.length; i < length; ++i) {        
            buf.append(i + ": ");
            for (int j = 0; j < a[i].length; ++j) {
                buf.append(" " + a[i][j]);
            }
            buf.append("\n");
        }
        return buf.toString();
    }
    
    static final String toString(long[] a) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0, length = a.length; i < length; ++i) {
            buf.append(i + " " + a[i] + "\n");
        }
        return buf.toString();
    }    
    
    static final boolean differ(int[] a, int[] b) {
        for (int i = 0, length = a.length; i < length; ++i) {
            // Only a.length positions are compared, so extra entries in b are ignored. If b is
            // shorter, this throws ArrayIndexOutOfBoundsException.
            if (a[i] != b[i]) {
                return true;
            }
        }
        return false;
    }
    
    private static final String flagsToString(int flags) {
        StringBuffer buf = new StringBuffer();
        if ((flags & 0x1) != 0) {
            buf.append("FINAL ");
        }
        if ((flags & 0x2) != 0) {
            buf.append("FACTIVE ");
        }
        if ((flags & 0x4) != 0) {
            buf.append("FDOUBLE ");
        }
        if ((flags & 0x8) != 0) {
            buf.append("FTERMINAL ");
        }
        if ((flags & 0x10) != 0) {
            buf.append("FRING ");
        }
        if ((flags & 0x20) != 0) {
            buf.append("FBETWEEN ");
        }
        if ((flags & 0x40) != 0) {
            buf.append("FSMARI ");
        }
        if ((flags & 0x80) != 0) {
            buf.append("FWARIBO ");
        }
        if ((flags & 0x400) != 0) {
            buf.append("FDEFAULT ");
        }
        if ((flags & 0x800) != 0) {
            buf.append("FCARE ");
        }
        if ((flags & 0x4000) != 0) {
            buf.append("FALLEN ");
        }
        if ((flags & 0x8000) != 0) {
            buf.append("FN1HV ");
        }
        if ((flags & 0x10000) != 0) {
            buf.append("FN2HV ");
        }
        if ((flags & 0x20000) != 0) {
            buf.append("FCXCIS ");
        }
        if ((flags & 0x40000) != 0) {
            buf.append("FCXTRANS ");
        }
        if ((flags & 0x80000) != 0) {
            buf.append("FNRPDB ");
        }
        if ((flags & 0x100000) != 0) {
            buf.append("FDBINACTIVE ");
        }
        return buf.toString();
    }
    
    private static final String flagsToString(int[][] a) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0, length = a.length; i < length; ++i) {
            int flags = a[i][0];
            // Bond end atoms are printed 1-based.
            buf.append(i + " smi bond " + (a[i][1] + 1) + "-" + (a[i][2] + 1) + "  " + 
                       flagsToString(flags) + "\n");
        }
        return buf.toString();
    }
    
    static final boolean isHydrogen(MolAtom a) {
        // A hydrogen with a mass number set, such as deuterium, does not count.
        return a.getAtno() == 1 && a.getMassno() == 0;
    }
    
    static final boolean checkParityPossibility(MoleculeGraph mol) {
        // Any dimension other than 2 always allows parity. In 2D, parity needs a bond with exactly
        // one of the two 0x30 bits set.
        if (mol.getDim() != 2) {
            return true;
        }
        for (int i = 0, size = mol.getBondCount(); i < size; ++i) { 
            MolBond bond = mol.getBond(i);
            int parity = bond.getFlags() & 0x30;
            if (parity == 0x10 || parity == 0x20) {
                return true;
            }
        }
        return false;
    }
    
    static final int[] numberOfNonNegativeRanks(long[] atomRank) {
        int counter = 0;
        int length = atomRank.length;
        // Returns the count of entries that are not -1, and the length after trailing -1 entries
        // are dropped. Example: {3,-1,5,-1,-1} gives {2,3}.
        for (int i = atomRank.length - 1; i >= 0; --i) {
            if (atomRank[i] != -1) {
                ++counter;
            } else if (counter == 0) {
                --length;
            }
        }
        return new int[]{counter, length};
    }
}
