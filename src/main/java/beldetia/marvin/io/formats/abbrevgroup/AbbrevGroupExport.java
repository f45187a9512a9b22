package beldetia.marvin.io.formats.abbrevgroup;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * Exports abbreviated groups in the line format read by {@link AbbrevGroupImport}: the name
 * (the subscript of the superatom S-group, or the molecule name), the structure in SMILES, and
 * the indices of the attachment atoms in the order of their attachment points.
 */
public class AbbrevGroupExport extends MolExportModule {

    public boolean isCleanable() {
        return false;
    }

    public Object convert(Molecule mol) throws MolExportException {
        String name = null;
        for (int i = 0, n = mol.getSgroupCount(); i < n && name == null; ++i) {
            Sgroup sg = mol.getSgroup(i);
            if (sg.getType() == Sgroup.ST_SUPERATOM) {
                name = sg.getSubscript();
            }
        }
        if (name == null || name.length() == 0) {
            name = mol.getName();
        }
        if (name == null || name.length() == 0) {
            throw new MolExportException("Abbreviated group without name");
        }
        Molecule m = mol.cloneMolecule();
        m.ungroupSgroups();
        beldetia.marvin.io.formats.smiles.SmilesExport se =
                new beldetia.marvin.io.formats.smiles.SmilesExport();
        se.open("smiles");
        String smiles = (String) se.convert(m);
        int[] smilesOrder = se.getSmilesAtomOrder();
        if (smilesOrder == null) {
            smilesOrder = new int[m.getAtomCount()];
            for (int i = 0; i < smilesOrder.length; ++i) {
                smilesOrder[i] = i;
            }
        }
        StringBuffer sb = new StringBuffer();
        sb.append(name).append('\t').append(smiles.trim());
        // attachment atoms, by attachment point 1, 2, 4 ... in the atom order of the SMILES
        for (int bit = 1; bit <= 8; bit <<= 1) {
            for (int i = 0; i < smilesOrder.length; ++i) {
                MolAtom a = m.getAtom(smilesOrder[i]);
                if ((a.getAttach() & bit) != 0) {
                    sb.append('\t').append(i + 1);
                }
            }
        }
        String left = mol.getProperty("leftName");
        String right = mol.getProperty("rightName");
        if (left != null) {
            sb.append("\tleftName=").append(left);
        }
        if (right != null) {
            sb.append("\trightName=").append(right);
        }
        sb.append('\n');
        return sb.toString();
    }
}
