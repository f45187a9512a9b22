/*
 * Renders template molecules into square icon images through one shared molecule painter, which is
 * set up once to draw transparently with implicit hydrogens off. getIcon is synchronized because
 * each call reconfigures that painter's scale, molecule, atom size and background before painting
 * into a fresh image. The single instance is created lazily through a holder class.
 */
package beldetia.marvin.sketch.swing.templates;

import beldetia.marvin.MolPrinter;
import beldetia.marvin.sketch.templates.Template;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Makes Icon representation of the {@code Template} instances.
 */
public class TemplateIconFactory {

    private MolPrinter painter = null;

    private TemplateIconFactory() {
        painter = new MolPrinter();
        painter.setTransparent(true);
        painter.setImplicitH("off");
    }

    public synchronized Icon getIcon(Template template, TemplateDisplayOption optionsForIcon) {
        Molecule mol = fixMolecule(template.getMolecule());
        // Lone atoms and single bonds get the fixed scale from the options; anything else gets -1,
        // which createIcon turns into a fit-to-size scale.
        painter.setScale(getSimpleMoleculeScale(optionsForIcon, mol));

        // Display mode 1 expands S-groups and mode 2 contracts them; other modes leave them as
        // stored.
        if (optionsForIcon.getDisplayMode() == 1) {
            mol.setProperty("sgroupState", "expand");
            mol.expandSgroups();
        } else if (optionsForIcon.getDisplayMode() == 2) {
            mol.setProperty("sgroupState", "contract");
            mol.contractSgroups();
        }

		// Icons smaller than 30 pixels are handed to the painter through setMolTemplate, larger
		// ones through setMol.
		if (optionsForIcon.getSize() < 30) {
			painter.setMolTemplate(mol);
		} else {
			painter.setMol(mol);
		}
		painter.setAtomSize(optionsForIcon.getAtomSize());
		painter.setBackgroundColor(optionsForIcon.getBackground());
		return createIcon(optionsForIcon.getSize(), template.getLeftAbbreviation() != null);
	}

	private Molecule fixMolecule(Molecule mol) {
		// Only molecules without coordinates are cloned and cleaned in 2D; a null molecule is
		// passed through.
		if (mol != null && (mol.getDim() == 0)) {
			mol = mol.cloneMolecule();
			mol.clean(2, null);
		}
		return mol;
	}

	private double getSimpleMoleculeScale(
			TemplateDisplayOption optionsForIcon, Molecule fragment) {
		return (fragment.isAtom() || fragment.isBond()) ? optionsForIcon
				.getSimpleMoleculeScale() : -1;
	}

	private Icon createIcon(int size, boolean grouped) {
		final BufferedImage buffer = new BufferedImage(size, size,
				BufferedImage.TYPE_4BYTE_ABGR);
		final Graphics2D gc = buffer.createGraphics();
		gc.setClip(0, 0, size, size);
		Dimension dim = new Dimension(size, size);

		// -1 means: fit the molecule to the icon, limited to 28
		if (painter.getScale() == -1) {
			// The fitting scale is capped at 28, so a small fragment in a large icon is not
			// enlarged beyond that scale.
			double scale = painter.maxScale(dim);
			if (scale > 28.0)
				scale = 28.0;
			painter.setScale(scale);
		}
		painter.paint(gc, dim);
		// Templates with a left abbreviation get a bracket mark in the bottom-left corner.
		if (grouped) {
			markAsGroup(gc, size);
		}
		gc.dispose();
		return new ImageIcon(buffer);
	}

	/**
	 * Draws two blue brackets over the bottom eight pixel rows: one opening right at x 0 to 1 and
	 * one opening left at x 4 to 5. For size 24 both run from y 16 to y 23.
	 */
	private void markAsGroup(Graphics2D gc, int size) {
		gc.setColor(Color.blue);
		int x0 = 0;
		int x1 = 1;
		int x4 = 4;
		int x5 = 5;
		int y0 = size - 1;
		int y1 = size - 8;
		gc.drawLine(x1, y1, x0, y1);
		gc.drawLine(x0, y1, x0, y0);
		gc.drawLine(x0, y0, x1, y0);

		gc.drawLine(x4, y0, x5, y0);
		gc.drawLine(x5, y0, x5, y1);
		gc.drawLine(x5, y1, x4, y1);
	}

	public static TemplateIconFactory getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * The holder class delays creating the instance until getInstance is first called, and class
	 * initialization creates it only once.
	 */
	private static class SingletonHolder {
		private static final TemplateIconFactory INSTANCE = new TemplateIconFactory();
	}
}
