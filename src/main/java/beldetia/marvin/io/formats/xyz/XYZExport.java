/*
 * Writes a molecule as XYZ text: an atom-count line, a name line (empty when there is no name),
 * then one line per atom. Each atom line has the symbol padded to three columns and x, y and z
 * with six decimals, each right-aligned in 13 columns. The text is built in the module's
 * stringBuffer.
 */
package beldetia.marvin.io.formats.xyz;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * Writes XYZ files: the number of atoms, the molecule name, then the atom symbols with their
 * coordinates.
 */
public class XYZExport extends MolExportModule {

    protected void getOptionDescriptors(String format, String defOpt, List list) {
        super.getOptionDescriptors(format, "H -H", list);
    }

    public Object convert(Molecule mol) throws MolExportException {
        mol = preconvert(mol);
        StringBuffer sb = stringBuffer;
        // Clearing the shared buffer first keeps text from an earlier convert call out of this
        // result.
        sb.setLength(0);
        int n = mol.getAtomCount();
        sb.append(n).append('\n');
        String name = mol.getName();
        sb.append(name != null ? name : "").append('\n');
        for (int i = 0; i < n; ++i) {
            MolAtom a = mol.getAtom(i);
            String sym = a.getSymbol();
            sb.append(sym);
            appendChars(3 - sym.length(), ' ');
            appendRight(formatDouble(a.getX(), 6), 13, ' ');
            appendRight(formatDouble(a.getY(), 6), 13, ' ');
            appendRight(formatDouble(a.getZ(), 6), 13, ' ');
            sb.append('\n');
        }
        return sb.toString();
    }
}
