/*
 * Writes a molecule as Gaussian cube text: two comment lines, the atom count with the grid origin,
 * three axis lines, one line per atom, then the grid values taken from the molecule's volumetric
 * data property. Origin, axis vectors and atom positions are scaled from Angstrom to Bohr, and
 * each number goes through appendRight as a right-aligned 12-character field.
 */
package beldetia.marvin.io.formats.gaussian;

import beldetia.marvin.io.formats.xyz.XYZExport;
import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class CubeExport extends XYZExport {

	public static final String VDATA_PROPKEY = "VOLUMETRIC_DATA";

    // 1 Angstrom = 1.889726 Bohr
    private static final double ANGSTROMS_TO_BOHR_FACTOR = 1.889726;

    private static double convertBeforeExport(double angstromCoord) {
        return angstromCoord * ANGSTROMS_TO_BOHR_FACTOR;
    }

	public Object convert(Molecule mol) {
		// The inherited buffer is reused across calls, so it is emptied before each export.
		stringBuffer.setLength(0);
		mol = preconvert(mol);

		VolumetricData vdata = (VolumetricData)(Object)mol.properties().get(VDATA_PROPKEY);
		// Without a stored volumetric data property, a default-constructed VolumetricData supplies
		// the comments, origin, axes and grid.
		if (vdata == null) {
			vdata = new VolumetricData();
		}
		stringBuffer.append(vdata.comment1).append("\n")
					.append(vdata.comment2).append("\n");
		int n = mol.getAtomCount();
		// One-digit counts get an extra space so that 7 is written after four spaces, while 12 is
		// written after three.
		if (n < 10) stringBuffer.append(" ");
		stringBuffer.append("   ").append(String.valueOf(n));

		for (int i=0; i<3; i++){
			appendRight(convertBeforeExport(vdata.origo[i]));
		}
        stringBuffer.append("\n");

		for (int i=0; i<3; i++) {
			stringBuffer.append("   ");
			// Axis line i takes its point count from size[2-i], so the first axis line uses
			// size[2] and the last uses size[0].
			stringBuffer.append(" "+vdata.size[2-i]);
			for (int j=0; j<3; j++){
				appendRight(convertBeforeExport(vdata.axes[i][j]));
			}
			stringBuffer.append("\n");
		}
		for (int i=0; i<n; i++) {
			MolAtom atom = mol.getAtom(i);
			int atno = atom.getAtno();
			if (atno < 100) stringBuffer.append(" ");
			if (atno < 10) stringBuffer.append(" ");
			stringBuffer.append("  ").append(atno);
			// The atomic number is written a second time as a 12-wide decimal, e.g. 6 becomes "
			// 6.000000"; CubeImport reads past this column.
			appendRight(atno);
			double x = atom.getX();
			double y = atom.getY();
			double z = atom.getZ();
			appendRight(convertBeforeExport(x));
			appendRight(convertBeforeExport(y));
			appendRight(convertBeforeExport(z));
			stringBuffer.append("\n");
		}
		stringBuffer.append(vdata.convertGridToString());

		return stringBuffer.toString();
	}

	/**
	 * Builds the digits from |x| and adds the sign from x, then keeps the last 12 characters:
	 * -1.2345678 gives intpart 1 and dnum 234568, and "   -1.234568" is appended.
	 */
	private void appendRight(double x) {
		double absValue = Math.abs(x);
		int intpart = (int)absValue;
		double frac = absValue - (double)intpart;
		int digits = 6;
		int dnum = (int)(frac*1000000+0.5d);
		// Rounding can carry into the integer part: 0.9999997 gives dnum 1000000, so intpart
		// becomes 1 and the last six digits of "0000001000000" give "000000", writing 1.000000.
		if (dnum == 1000000) {
			intpart++;
		}
		String fractpart = "000000"+String.valueOf(dnum);
		int l = fractpart.length();
		fractpart = fractpart.substring(l-digits,l);
		String numStr = (x<0) ?  "     -" : "      ";
		numStr = numStr.concat(String.valueOf(intpart).concat(".").concat(fractpart));
		l = numStr.length();

		String absStr = numStr.substring(l-12, l);
		stringBuffer.append(absStr);
	}
}
