/*
 * Gathers molecules, per-molecule result values, property labels, a precision and a palette name,
 * either from applet parameters in init or through the public setters, and hands them to an
 * MSpacePluginDisplay whose dialog content becomes the applet's content. Molecule setters append
 * to the shared mols array, while the other setters replace or extend their own fields. create
 * reads these fields once, so it must run after the setters; with no molecules it shows a bare
 * MSpaceEasy canvas instead.
 */
package beldetia.marvin.space.gui;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.space.MSpaceEasy;
import beldetia.marvin.space.MSpacePluginDisplay;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JApplet;

public class PluginApplet extends JApplet {

	Molecule[] mols = null;
	int precision = -1;
	String palette = "Blue to Red";
	ArrayList resultValues = null;
	String[] propertyTexts = null;

	MSpaceEasy mspace;

	public PluginApplet() {
		// With this, Marvin Space indicate what kind of initialization is made of GL context and
		// drivers.
		try {
			// A security manager may refuse to set a system property, so the SecurityException is
			// only printed and construction goes on.
			System.setProperty("jogl.verbose", "true");
		} catch (SecurityException e) {
			e.printStackTrace();
		}

	}

	public String getParameter(String name) {
		String value = super.getParameter(name);
		// Every parameter value is passed through the JavaScript decoding; absent parameters stay
		// null so callers can test for them.
		if (value != null)
			value = EncodingUtil.decodeJs(value);
		return value;
	}

	//-----------------------------------------
	// molecule setting methods
	//-----------------------------------------
	public void setMolecule(String mol) {
		try {
			ArrayList arrmols = new ArrayList();
			MolInputStream mis = MSpaceEasy.getMolInputStream(mol);
			MolImporter mimp;
			if (((MolInputStream) mis).getFormat().equals("cube")) {

				mimp = new MolImporter(mis, "f2.2,V");
			} else
				mimp = new MolImporter(mis);
			Molecule m;
			// Reads until the importer returns null, so one string may hold several molecules; if
			// reading fails midway, nothing from this string is kept, because the array is only
			// built after the loop.
			while ((m = mimp.read()) != null) {
				arrmols.add(m);
			}
			Molecule[] arr = new Molecule[arrmols.size()];
			arrmols.toArray(arr);
			putToMoleculeArray(arr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void putToMoleculeArray(Molecule[] arr) {
		// Appends rather than replaces: with 2 molecules held and 3 new ones, mols ends with 5,
		// the new ones at indices 2 to 4. Null or empty input leaves mols untouched.
		if (arr == null || arr.length == 0) return;
		else if (mols == null) {
			mols = new Molecule[arr.length];
			System.arraycopy(arr, 0, mols, 0, arr.length);

		} else {
			Molecule[] newArr = new Molecule[arr.length + mols.length];
			System.arraycopy(mols, 0, newArr, 0, mols.length);
			System.arraycopy(arr, 0, newArr, mols.length, arr.length);
			mols = newArr;
		}
	}

	public void setMolecules(String mol, String sep) {
		String[] molArr = StringUtil.split(mol, sep);
		for (int i = 0; i < molArr.length; i++)
			setMolecule(molArr[i]);
	}

	//-----------------------------------------
	// result value setting methods
	//-----------------------------------------
	public void setResultValue(String str) {
		if (resultValues == null) {
			resultValues = new ArrayList();
		}
		// One comma-separated row, so "1.5,2" becomes [1.5, 2.0] and is appended as a new row; a
		// non-numeric entry throws NumberFormatException out of this method.
		String[] strArr = StringUtil.split(str, ",");
		ArrayList values = new ArrayList();
		for (int i = 0; i < strArr.length; i++)
			values.add(new Float(strArr[i]));

		resultValues.add(values);
	}

	public void setResultValues(String str) {
		// Clears earlier rows first, then each semicolon-separated part becomes one row: "1,2;3"
		// gives [[1.0, 2.0], [3.0]].
		resultValues = new ArrayList();
		String[] strArr = StringUtil.split(str, ";");
		for (int i = 0; i < strArr.length; i++)
			setResultValue(strArr[i]);
	}

	//-----------------------------------------
	// property setting methods
	//-----------------------------------------
	public void setPropertyText(String str) {
		propertyTexts = new String[1];

		propertyTexts[0] = str;
	}

	public void setPropertyTexts(String str) {
		propertyTexts = StringUtil.split(str, ";");
	}

	//-----------------------------------------
	// precision setting method
	//-----------------------------------------
	public void setPrecision(String p) {
		// Non-integer text throws NumberFormatException; -1 stays when never set.
		precision = Integer.valueOf(p).intValue();
	}

	//-----------------------------------------
	// palette setting method
	//-----------------------------------------
	public void setPalette(String str) {
		palette = str;
	}

	//-----------------------------------------
	// init the applet
	//-----------------------------------------
	public void init() {
		try {
			mspace = new MSpaceEasy(true, false, getCodeBase());

			String mol = getParameter("molecule");
			// The singular and plural parameters exclude each other: when molecule is present,
			// molecules, resultValues and propertyTexts are not read.
			if (mol != null) {
				setMolecule(mol);
				String r = getParameter("resultValue");
				if (r != null) {
					setResultValue(r);
				}
				String p = getParameter("propertyText");
				if (p != null) {
					setPropertyText(p);
				}
			} else {
				String mols = getParameter("molecules");
				if (mols != null) {
					setMolecules(mols, getParameter("molSeparator"));
				}
				String r = getParameter("resultValues");
				if (r != null) {
					setResultValues(r);
				}
				String p = getParameter("propertyTexts");
				if (p != null) {
					setPropertyTexts(p);
				}
			}

			String prec = getParameter("precision");
			if (prec != null) {
				setPrecision(prec);
			}
			String palette = getParameter("palette");
			if (palette != null) {
				this.setPalette(palette);
			}
			create();
		} catch (Throwable t) {
			// Catching Throwable also absorbs parse errors from the setters, in which case create
			// is never reached.
			t.printStackTrace();
		}
	}

	public void create() {
		try {
			if (mols != null) {
				MSpacePluginDisplay display = new MSpacePluginDisplay(true, this.getCodeBase());
				// Fields go over as they stand, so resultValues and propertyTexts may be null when
				// never set.
				display.callback("setMolecules", mols);
				display.callback("setResultValues", resultValues);
				display.callback("setPrecision", new Integer(precision));
				display.callback("setPalette", palette);
				display.callback("setPropertyTexts", propertyTexts);
				this.setContentPane(display.getMSpaceDialog(Color.black).getContentPane());
			} else {
				MSpaceEasy mspace = new MSpaceEasy(true, false, this.getCodeBase());
				mspace.addCanvas(this.getContentPane());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
