/*
 * Builds one display molecule from a query and a target. It finds their maximum common edge
 * substructure with an atom- and bond-type-matching search, optionally after standardizing both.
 * It colors the matched parts in each molecule, and can add a score text box and framed
 * "Query"/"Target" labels. When the query is shown, it is shrunk and placed beside the target, and
 * its atoms and bonds are moved into sets 3 and 4. It is then fused into the target document and
 * colored and re-fonted through those sets. getTargetWithQuery stores the standardizer in a field
 * that colorMCS reads, so the field holds whatever the latest call supplied.
 */
package beldetia.util;

import beldetia.descriptors.CFParameters;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.marvin.modules.MCES;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.SearchException;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;

import java.awt.Color;
import java.awt.Font;
import java.util.Arrays;
import java.util.logging.Logger;

final class SimilaritySearchDisplay {

	private static final Logger logger = Logger.getLogger(SimilaritySearchDisplay.class.getName());

	private static final boolean VERBOSE = false;
	private static final double ASSUMED_DEFAULT_FONT_SIZE = 12.0;
	private static final String ASSUMED_DEFAULT_FONT_FAMILY = "SansSerif";
	private static final double MARGIN = 0.15;
	/**
	 * Scale for the small query's coordinates and fonts; with the assumed default of 12.0 the
	 * query labels become 6.0.
	 */
	private static final double RATIO = 0.5;

	/* Set sequence numbers used for hit (MCS) and non-hit atoms and bonds
	 * of the small query drawn beside the target
	 * */
	private static final int HIT_BOND = 4;
	private static final int NON_HIT_BOND = 3;
	private static final int HIT_ATOM = 4;
	private static final int NON_HIT_ATOM = 3;

	/**
	 * Set on every getTargetWithQuery call; when null, colorMCS skips standardization and uses
	 * identity index maps.
	 */
	private Standardizer standardizer;
	private double target_top;
	private double target_left;
	private double target_right;
	private double target_fontsize;

	/**
	 * Matching considers element and bond type only, ignoring hybridization, charge and isotope,
	 * with a minimum component size of 2.
	 */
	private MCES getSearcher() {
		MCES searcher = new MCES();

		searcher.setAtomTypeMatch(true);
		searcher.setBondTypeMatch(true);
		searcher.setHybridizationMatch(false);
		searcher.setChargeMatch(false);
		searcher.setIsotopeMatch(false);
		searcher.setMinComponentSize(2);

		return searcher;
	}

	/* qcol query molecule for color codding
	 * tcol target molecule for color codding
	 */
	private void colorMCS(Molecule qcol, Molecule tcol, HitColoringAndAlignmentOptions opts) throws SearchException {

		// Identity maps by default: OldNew takes an original query atom index to its standardized
		// index, and NewOld goes the other way.
		Molecule queryMol = qcol;
		int[] standardizerQueryMapOldNew = new int[qcol.getAtomCount()];
		int[] standardizerQueryMapNewOld = new int[qcol.getAtomCount()];
		for (int i = 0; i < standardizerQueryMapOldNew.length; i++) {
			standardizerQueryMapOldNew[i] = i;
			standardizerQueryMapNewOld[i] = i;
		}

		Molecule targetMol = tcol;
		int[] standardizerTargetMapNewOld = new int[tcol.getAtomCount()];
		for (int i = 0; i < standardizerTargetMapNewOld.length; i++) {
			standardizerTargetMapNewOld[i] = i;
		}
		if (standardizer != null) {
			// Standardizing clones keeps qcol and tcol untouched, because coloring is applied to
			// them by original atom index through the maps.
			queryMol = queryMol.cloneMolecule();
			targetMol = targetMol.cloneMolecule();

			standardizer.setAtomIndexQuery(true);

			standardizer.standardize(queryMol);
			// The query maps are read before the same standardizer instance runs on the target.
			standardizerQueryMapOldNew = standardizer.getOldToNew();
			standardizerQueryMapNewOld = standardizer.getNewToOld();

			standardizer.standardize(targetMol);
			standardizerTargetMapNewOld = standardizer.getNewToOld(); // it can contain negative values
		}

		MCES searcher = getSearcher();

		searcher.setMolecules(queryMol, targetMol);
		searcher.search();

		// The MCS starts as a copy of the original query and is pruned to the atoms and bonds
		// whose standardized counterparts were matched.
		Molecule mcs = qcol.cloneMolecule();
		int[] am = searcher.getAtomMapping();
		int[] bm = searcher.getBondMapping();
		removeNonMCSBondsAtoms(mcs, queryMol, standardizerQueryMapOldNew, bm, am);

		// For each matched standardized query atom i in order, the next MCS slot gets its original
		// query index and its partner's original target index. For example, am = {2, -1, 0} with
		// identity maps gives mcsToQueryMap {0, 2} and mcsToTargetMap {2, 0}.
		int [] mcsToQueryMap = new int[mcs.getAtomCount()];
		int [] mcsToTargetMap = new int[mcs.getAtomCount()];
		int mcsId = 0;
		for (int i = 0; i < am.length; i++) {
			if (am[i] >= 0) {
				mcsToQueryMap[mcsId] = standardizerQueryMapNewOld[i];
				mcsToTargetMap[mcsId] = standardizerTargetMapNewOld[am[i]];
				mcsId++;
			}
		}

		MolHandler qmh = new MolHandler(qcol);
		qmh.align(tcol, searcher.getAtomMapping());

		// One MCS drives the coloring of both molecules, each through its own index map.
		HitDisplayUtil.color(mcs, qcol, mcsToQueryMap, opts);
		HitDisplayUtil.color(mcs, tcol, mcsToTargetMap, opts);

	}

	/**
	 * Both loops run from last to first, so each removal shifts only indexes already visited. Atom
	 * indexes in mcs therefore still equal original query indexes when used. A bond goes if either
	 * end atom vanished in standardization, if the standardized query has no such bond, or if the
	 * search left it unmapped.
	 */
	private void removeNonMCSBondsAtoms(Molecule mcs, MoleculeGraph standardizedQueryMol, int[] standardizerQueryMapOldNew,
			int[] bm, int[] am) {
		BondTable bondTable = standardizedQueryMol.getBondTable();
		for (int bondIdx = mcs.getBondCount() - 1; bondIdx >= 0; bondIdx--) {
			MolBond bond = mcs.getBond(bondIdx);
			int from = mcs.indexOf(bond.getAtom1());
			from = standardizerQueryMapOldNew[from];
			int to = mcs.indexOf(bond.getAtom2());
			to = standardizerQueryMapOldNew[to];
			if (to < 0 || from < 0) {
				mcs.removeBond(bondIdx);
				continue;
			}
			int bondIdxStandardized = bondTable.getBondIndex(from, to);
			if (bondIdxStandardized < 0) {
				mcs.removeBond(bondIdx);
			} else if (bm[bondIdxStandardized] < 0) {
				mcs.removeBond(bondIdx);
			}
		}
		for (int i = mcs.getAtomCount() - 1; i >= 0; i--) {
			if (standardizerQueryMapOldNew[i] < 0 || am[standardizerQueryMapOldNew[i]] < 0) {
				mcs.removeAtom(i);
			}
		}
	}

	private void println(String message) {
		if (!VERBOSE) {
			return;
		}

		System.out.println(message);
	}

	/**
	 * The returned value comes from CF descriptors with default parameters; the later regeneration
	 * with length 512 and bond count 6 does not change it.
	 */
	private float getDissimilarityValue(Molecule q, Molecule t) throws MDGeneratorException {
		MolecularDescriptor qDesc = MolecularDescriptor.newInstance("CF");
		MolecularDescriptor tDesc = MolecularDescriptor.newInstance("CF");

		qDesc.setParameters(new CFParameters());
		tDesc.setParameters(new CFParameters());

		qDesc.generate(q);
		tDesc.generate(t);

		float dissim = qDesc.getDissimilarity(tDesc,0);

		CFParameters cfParameters = new CFParameters();
		cfParameters.setLength(512);
		cfParameters.setBondCount(6);
		qDesc.setParameters(cfParameters);
		tDesc.setParameters(cfParameters);

		qDesc.generate(q);
		tDesc.generate(t);

		qDesc.getDissimilarity(tDesc,0);

		return dissim;
	}

	/**
	 * Blends the non-hit color toward the hit color with weight 0.5 + (1 - d)/2, giving 1.0 at d =
	 * 0 and 0.5 at d = 1. For example, red 0 toward 255 at d = 0.4 gives weight 0.8 and red 204;
	 * the int cast truncates.
	 */
	private Color computeColor(float dissim, HitColoringAndAlignmentOptions displayOptions) {
		Color hitColor = displayOptions.hitColor;
		Color nonHitColor = displayOptions.nonHitColor;

		int[] hitRGB = new int[]{hitColor.getRed(), hitColor.getGreen(), hitColor.getBlue()};
		int[] resultRGB = new int[]{nonHitColor.getRed(), nonHitColor.getGreen(), nonHitColor.getBlue()};

		logger.finer("Hit color components: " + Arrays.toString(hitRGB));
		logger.finer("Non hit color components: " + Arrays.toString(resultRGB));

		float hitColorW = 0.5f + (1f - dissim) / 2.0f; //percentage of the hit color in the final color
		logger.finer("Hit coloring weight: " + hitColorW);

		for (int cIndex = 0; cIndex < hitRGB.length; ++cIndex) {
			resultRGB[cIndex] = (int) (resultRGB[cIndex] + (hitRGB[cIndex] - resultRGB[cIndex]) * hitColorW);
		}

		logger.finer("Weighted hit color components: " + Arrays.toString(resultRGB));
		return new Color(resultRGB[0], resultRGB[1], resultRGB[2]);
	}

	/**
	 * Requires at least one atom, since atom 0 seeds every minimum and maximum.
	 */
	private BoundingBox getBoundingBox(Molecule m) {

		final int n = m.getAtomCount();
		MolAtom a = m.getAtom(0);
		DPoint3 cord0 = a.getLocation();
		double x_min, x_max, y_min, y_max, z_min, z_max;

		x_min = x_max = cord0.x;
		y_min = y_max = cord0.y;
		z_min = z_max = cord0.z;

		for (int i = 1; i < n; i++) {
			DPoint3 pos = m.getAtom(i).getLocation();
			println("x " + i + ": " + pos.x);
			println("y " + i + ": " + pos.y);
			if (pos.x < x_min) x_min = pos.x;
			else if(pos.x > x_max) x_max = pos.x;
			if (pos.y < y_min) y_min = pos.y;
			else if(pos.y > y_max) y_max = pos.y;
			if (pos.z < z_min) z_min = pos.z;
			else if(pos.z > z_max) z_max = pos.z;
		}

		println("Bounding box: " + x_min + ", " + x_max + ", " + y_min + ", " + y_max);
		return new BoundingBox(x_min, x_max, y_min, y_max, z_min, z_max);

	}

	/**
	 * True when all atoms share one x and one y, such as a single atom or all-zero coordinates.
	 */
	private boolean isDegenerateIn2D(BoundingBox box) {

		return (box.x_min == box.x_max) && (box.y_min == box.y_max);

	}

	private boolean isDegenerateIn3D(BoundingBox box) {

		return isDegenerateIn2D(box) && (box.z_min == box.z_max);

	}

	/**
	 * Coordinates are regenerated only when degenerate. With dim 3, a molecule spread in z but
	 * flat in x and y still reaches the 2D test and is cleaned in 3D.
	 */
	private void cleanIfNeeded(Molecule m, int dim) {

		if (m.getAtomCount() < 1) throw new IllegalArgumentException("The molecule should contain at least one atom");

		BoundingBox box = getBoundingBox(m);

		if ((dim == 3) && isDegenerateIn3D(box)) {
			m.clean(dim, "");
			return;
		}

		if (isDegenerateIn2D(box)) m.clean(dim, "");

	}

	/**
	 * Both molecules are cleaned in the same dimension, 3 if either is three-dimensional.
	 */
	private void cleanIfNeeded(Molecule qcol, Molecule tcol) {

		int dim = 2;
		if ((qcol.getDim() == 3) || (tcol.getDim() == 3)) dim = 3;

		cleanIfNeeded(qcol, dim);
		cleanIfNeeded(tcol, dim);

	}

	private int getNonHitColor(HitColoringAndAlignmentOptions opts, int dim) {

		if (dim == 2) return opts.nonHitColor.getRGB();
		else if (dim == 3) return opts.nonHitColor3D.getRGB();
		else throw new IllegalArgumentException("Dimension should be 2 or 3 but it is " + dim);

	}

	/**
	 * Colors through the document's sets 3 and 4, so the query atoms and bonds must already have
	 * been renumbered into them and fused into this document.
	 */
	private void colorSmallQuery(Molecule target, HitColoringAndAlignmentOptions opts) {

		MDocument md = target.getDocument();
		int HIT_COLOR = opts.hitColor.getRGB();
		int NON_HIT_COLOR = getNonHitColor(opts, target.getDim());

		md.setAtomSetRGB(HIT_ATOM, HIT_COLOR);
		md.setAtomSetRGB(NON_HIT_ATOM, NON_HIT_COLOR);
		md.setBondSetRGB(HIT_BOND, HIT_COLOR);
		md.setBondSetRGB(NON_HIT_BOND, NON_HIT_COLOR);

	}

	/**
	 * Only atom sets receive the font; bonds carry no text.
	 */
	private void resizeSmallQueryFonts(Molecule m, double ratio) {

		MDocument mdoc = m.getDocument();
		double newFontSize = ratio * ASSUMED_DEFAULT_FONT_SIZE;

		MFont resizedFont = new MFont(ASSUMED_DEFAULT_FONT_FAMILY, Font.PLAIN, newFontSize);
		int[] set = {HIT_ATOM, NON_HIT_ATOM};

		for (int i = 0; i <= 1; i++) mdoc.setAtomSetFont(set[i], resizedFont);

	}

	private void resize(Molecule m, double ratio) {

		CTransform3D t = new CTransform3D();
		t.setScale(ratio);       // scale uniformly in all 3 dimensions
		m.transform(t);

	}

	/**
	 * s is the largest font divided by 12, so default fonts give s = 1 coordinate unit. The score
	 * box is 1.7 s wide and s tall, starting s above the top. It sits s right of the target when
	 * the query is shown, otherwise 2.7 s left of it. The value is written with three decimals, so
	 * 0.25 becomes "0.250", and it is also stored as a property under type.
	 */
	private void attachValueAsText(HitColoringAndAlignmentOptions options, Molecule m1, Molecule m2, float val, String type) {

		BoundingBox box2 = getBoundingBox(m2);
		double s = getMoleculeFontSize(m2, 0d) / ASSUMED_DEFAULT_FONT_SIZE;
		MTextBox textBox = new MTextBox();
		double left = options.isQueryDisplay() ? box2.x_max + s : box2.x_min - 2.7 * s;
		double top = box2.y_max + s;
		MDocument doc = m2.getDocument();

		if (options.isDisplayLabelsAndBoxes()) {
			drawRectangle(doc, left, top + s, 0, left + 1.7 * s, top, 0);
			drawLabel(doc, left + 0.1 * s, left + 1.6 * s, top + s, s, "Score");
		}

		MPoint topLeft = new MPoint(left + 0.1 * s, top + s);
		MPoint bottomRight = new MPoint(left + 1.6 * s, top);
		textBox.setCorners(topLeft, bottomRight);
		textBox.setHorizontalAlignment(options.isQueryDisplay() ? 0 : 2);
		textBox.setVerticalAlignment(0);
		textBox.setAutoSize(true);

		String value = String.format("%.3f", val);
		textBox.setText(value);

		doc.addObject(textBox);
		m2.setProperty(type, value);

	}

	/**
	 * Moves all of m2's document so its left edge lies s right of m1's right edge and its top lies
	 * s below m1's bottom, with its highest z at 0. For example, box1.x_max 5, box2.x_min -1 and s
	 * 1.5 shift x by 7.5, so the new left edge is 6.5. m1 is shifted only in z, so its highest z
	 * is also 0.
	 */
	private void alignMolecule(Molecule m1, Molecule m2, HitColoringAndAlignmentOptions opts) {

		double m1_fontsize = getMoleculeFontSize(m1, 0d) / ASSUMED_DEFAULT_FONT_SIZE;
		double m2_fontsize = getMoleculeFontSize(m2, 0d) / ASSUMED_DEFAULT_FONT_SIZE;

		BoundingBox box1 = getBoundingBox(m1);
		BoundingBox box2 = getBoundingBox(m2);

		double s = m1_fontsize + m2_fontsize;

		double r_x = box1.x_max - box2.x_min;
		double r_y = box1.y_min - box2.y_max;
		double r_z = -box2.z_max;

		CTransform3D t2 = new CTransform3D();
		t2.setTranslation(r_x + s, r_y - s, r_z);
		m2.getDocument().transform(t2);

		if (box1.z_max != 0) {
			CTransform3D tz = new CTransform3D();
			tz.setTranslation(0, 0, -box1.z_max);
			m1.getDocument().transform(tz);
		}

	}

	// Finds the largest font in the document of the molecule
	private double getMoleculeFontSize(Molecule m, double fontsize) {

		// Starts from the given size, and counts a set without a font as 12. With no atom sets it
		// returns the argument unchanged, which is 0 here and makes s zero for callers.
		MDocument mdoc = m.getDocument();
		for (int setIndex = 0; setIndex < mdoc.getAtomSetSize(); setIndex++) {

			MFont font = mdoc.getAtomSetFont(setIndex);
			if (font != null) fontsize = Math.max(fontsize, font.getSizeDouble());
			else fontsize = Math.max(fontsize, ASSUMED_DEFAULT_FONT_SIZE);

		}

		return fontsize;

	}

	private void displayValue(HitColoringAndAlignmentOptions options, Molecule m1, Molecule m2, float dissim) {

		// 1: no score, 2: dissimilarity, 3: similarity
		if (options.similarityScoreDisplay == 1) return;

		// Similarity is 1 - dissim, so d = 0.3 shows 0.700 under the SIMILARITY property;
		// dissimilarity shows d itself.
		float value = Float.NaN;
		String type = "SIMILARITY";

		if (options.similarityScoreDisplay == 3) {
			value = 1 - dissim;
		} else if (options.similarityScoreDisplay == 2) {
			value = dissim;
			type = "DISSIMILARITY";
		} else {
			throw new IllegalArgumentException("Type should be either similarity or dissimilarity");
		}

		attachValueAsText(options, m1, m2, value, type);

	}

	/**
	 * Query bonds must be in set 0 (hit) or 1 (non-hit); anything else throws, so this must run
	 * before fusion adds other bonds. Atoms use the opposite convention in renumberAtomSets: 1 is
	 * hit and 0 is non-hit.
	 */
	private void renumberBondSets(Molecule m) {

		for (int i = 0; i < m.getBondCount(); i++) {

			MolBond b = m.getBond(i);
			int seq = b.getSetSeq();
			int newSeq = -1;

			if (seq == 0) newSeq = HIT_BOND;
			else if (seq == 1) newSeq = NON_HIT_BOND;
			else throw new RuntimeException("Unexpected bond set value!");

			b.setSetSeq(newSeq);

		}

	}

	private void renumberAtomSets(Molecule m) {

		for (int i = 0; i < m.getAtomCount(); i++) {

			MolAtom a = m.getAtom(i);
			int seq = a.getSetSeq();
			int newSeq = -1;

			if (seq == 1) newSeq = HIT_ATOM;
			else if (seq == 0) newSeq = NON_HIT_ATOM;
			else throw new RuntimeException("Unexpected atom set value!");

			a.setSetSeq(newSeq);

		}

	}

	/**
	 * Linear scan returning the first index holding elem, or -1 if none does.
	 */
	private int findInArray(int elem, int[] arr) {

		for (int k = 0; k < arr.length; k++) {
			if (arr[k] == elem) return k;
		}

		return -1;

	}

	/**
	 * Expects the score text box to be the document's last object. Option 1 means no score, as in
	 * displayValue. A molecule wider than 8 units scales the text by 1.5 times its width, so a
	 * width of 10 gives a scale of 15.
	 */
	private void resizeScoreFonts(Molecule tcol, int option) {

		if (option == 1) return;

		MDocument tDoc = tcol.getDocument();
		if (tDoc.getObjectCount() <= 1) throw new RuntimeException("The mdoc is supposed to have a textbox in it!");
		BoundingBox bb = getBoundingBox(tcol);
		double xWidth = bb.x_max - bb.x_min;
		double yWidth = bb.y_max - bb.y_min;
		double maxWidth = xWidth > yWidth ? xWidth : yWidth;

		println(String.format("Max: %.1f, x width: %.1f, y width: %.1f\n", maxWidth, xWidth, yWidth));
		Object otextbox = tDoc.getObject(tDoc.getObjectCount() - 1);
		MTextBox textbox = null;
		if (otextbox instanceof MTextBox) {
			textbox = (MTextBox) otextbox;
			if (maxWidth > 8) textbox.setFontScale(maxWidth * 1.5);
		} else {
			throw new RuntimeException("The mdoc is supposed to have a textbox last!");
		}

	}

  /* (!)
   * Puts every bond into the non-hit bond set
   */
	private void makeAllBondsNonHitBonds(Molecule m) {

		int n = m.getBondCount();

		int NON_HIT_BOND_SEQ = 1;
		// Sequence 1 is the value renumberBondSets turns into NON_HIT_BOND.
		for (int i = 0; i < n; i++) m.getBond(i).setSetSeq(NON_HIT_BOND_SEQ);

	}

	/**
	 * Computes the CF dissimilarity, then delegates to the overload that takes it directly.
	 */
	Molecule getTargetWithQuery(Molecule q, Molecule t, HitColoringAndAlignmentOptions opts, Standardizer standardizerToUse) throws MDGeneratorException, SearchException {

		float dissim = getDissimilarityValue(q, t);
		return getTargetWithQuery(q, t, opts, standardizerToUse, dissim);

	}

	Molecule getTargetWithQuery(Molecule q, Molecule t, HitColoringAndAlignmentOptions opts, Standardizer standardizerToUse, float dissim) throws SearchException {
		// Forcing coloring and alignment mode acts on a clone of the options, so the caller's
		// object keeps its values, and the inputs are worked on as clones with their documents.
		HitColoringAndAlignmentOptions localOpts = (HitColoringAndAlignmentOptions)opts.clone();
		this.standardizer = standardizerToUse;
		Molecule qcol = q.cloneMoleculeWithDocument();

		Molecule tcol = t.cloneMoleculeWithDocument();

		cleanIfNeeded(qcol, tcol);
		localOpts.coloring = true;
		localOpts.alignmentMode = 1;
		// Change coloring of mcs
		colorMCS(qcol, tcol, localOpts);

		// The target label and score are drawn before alignment, so they move with the target
		// document when alignMolecule shifts it.
		if (localOpts.isDisplayLabelsAndBoxes()) {
			drawLabelAndBox(tcol, "Target");
		}
		displayValue(localOpts, qcol, tcol, dissim);

		if (localOpts.isQueryDisplay()) {
			// Shrinks the query before its label box is drawn, so the frame fits the smaller
			// drawing.
			resize(qcol, RATIO);

			if (localOpts.isDisplayLabelsAndBoxes()) {
				drawLabelAndBox(qcol, "Query");
			}
			//ALIGN MOLECULE
			alignMolecule(qcol, tcol, localOpts);

			//RENUMBER SETS - move the query atoms and bonds from sets 0, 1 to the hit/non-hit sets
			renumberAtomSets(qcol);
			renumberBondSets(qcol);

			// Copies every document object of the query except the one at index 0, from last to
			// first, and then fuses the query atoms and bonds into the target.
			fuseMolecules(tcol, qcol);

			//RESIZE QUERY FONTS
			colorSmallQuery(tcol, localOpts);
			// Applies the reduced font to atom sets 3 and 4, which now hold only the fused query
			// atoms.
			resizeSmallQueryFonts(tcol, RATIO);
		}
		return tcol;
	}

	private void fuseMolecules(Molecule tcol, Molecule qcol) {

		MDocument tdoc = tcol.getDocument();
		MDocument qdoc = qcol.getDocument();

		for (int docIndex = qdoc.getObjectCount() - 1; docIndex > 0; docIndex--)
			tdoc.addObject(qdoc.getObject(docIndex));

		tcol.fuse(qcol);

	}

	private void drawLabelAndBox(Molecule mol, String label) {

		BoundingBox box = getBoundingBox(mol);
		double fontSize = getMoleculeFontSize(mol, 0.0d) / ASSUMED_DEFAULT_FONT_SIZE;
		MDocument doc = mol.getDocument();

		drawRectangle(doc, box.x_min - fontSize, box.y_min - fontSize, box.z_min - fontSize,
				box.x_max + fontSize, box.y_max + fontSize, box.z_max + fontSize);
		// The frame extends one font unit beyond the bounding box on every side, and the label
		// sits in a strip one font unit tall above it.
		drawLabel(doc, box.x_min - fontSize, box.x_max + fontSize, box.y_max + fontSize, fontSize, label);
	}

	private void drawRectangle(MDocument doc, double x_min, double y_min, double z_min,
			double x_max, double y_max, double z_max) {

		MRectangle mrect = new MRectangle(new MPoint(x_min, y_min, z_min), new MPoint(x_max, y_max, z_max));
		// The frame line is half the default polyline thickness.
		mrect.setThickness(MPolyline.DEFAULT_THICKNESS / 2.0);
		doc.addObject(mrect);

	}

	private void drawLabel(MDocument doc, double left, double right, double top, double fontsize, String label) {

		MTextBox tbox = new MTextBox();

		MPoint topLeft = new MPoint(left, top + fontsize);
		MPoint bottomRight = new MPoint(right, top);
		tbox.setCorners(topLeft, bottomRight);
		tbox.setHorizontalAlignment(1);
		tbox.setVerticalAlignment(0);
		tbox.setAutoSize(true);
		tbox.setText(label);
		doc.addObject(tbox);

	}

}
