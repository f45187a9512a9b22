package beldetia.alchemist.utils;

import beldetia.marvin.MolPrinter;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Convinience class for easy molecule painting.
 */
public class AlchemistMoleculePainter {
    
    /**
     * Default display options.<p>
     * 
     * Implicit hydrogens are shown on hetero atoms only, and the
     * molecule's width will always fit the printer's painting area.
     * To override this, use {MolPrinter#setScale(int)} after calling the drawMolecule method.
     * @see MolPrinter#setDispopts(int) 
     */     
    public static final int DEFAULT_DISPLAY_OPTIONS;
    
    /**
     * Display options with hidden implicit hydrogens.<p>
     * 
     * The molecule's width will always fit the printer's painting area
     * and the implicit hydrogens will be hidden.
     * To override this, use {MolPrinter#setScale(int)} after calling the drawMolecule method.
     * @see MolPrinter#setDispopts(int) 
     */
    public static final int HIDE_IMPLICIT_HYDROGENS;
    
    static {
        // 0x1000: fit molecule width display flag
        MolPrinter printer = new MolPrinter();
        printer.setImplicitH("hetero");
        // 0x1000 is the fit-molecule-width flag. It is ORed onto the defaults a fresh printer
        // reports after setImplicitH, so the implicit hydrogen setting is kept in the stored
        // value.
        printer.setDispopts(printer.getDispopts() | 0x1000);
        DEFAULT_DISPLAY_OPTIONS = printer.getDispopts();
        
        // A new printer is used so that the options stored in DEFAULT_DISPLAY_OPTIONS do not carry
        // over into this second value.
        printer = new MolPrinter();
        printer.setImplicitH("off");
        printer.setDispopts(printer.getDispopts() | 0x1000);
        HIDE_IMPLICIT_HYDROGENS = printer.getDispopts();        
    }

    /**
     * Draws the molecule at the position [0, 0] with size 200x200 with default display options.
     * @see #DEFAULT_DISPLAY_OPTIONS
     * @see MolPrinter
     * @param molecule
     * @param g
     */
    public static void drawMolecule(Molecule molecule, Graphics g) {
        drawMolecule(0, 0, molecule, g);
    }

    /**
     * Draws the molecule at the given position with size 200x200 with default display options.
     * @see #DEFAULT_DISPLAY_OPTIONS
     * @see MolPrinter
     * @param x
     * @param y
     * @param molecule
     * @param g
     */
    public static void drawMolecule(int x, int y, Molecule molecule, Graphics g) {
        drawMolecule(x, y, molecule, g, 200, 200);
    }

    /**
     * Draws the molecule at the position [0, 0] with given size with default display options.
     * @see #DEFAULT_DISPLAY_OPTIONS
     * @see MolPrinter
     * @param molecule
     * @param g
     * @param width
     * @param height
     */
    public static void drawMolecule(Molecule molecule, Graphics g, int width, int height) {
        drawMolecule(0, 0, molecule, g, width, height);
    }

    /**
     * Draws the molecule at the given position with given size with default display options.
     * @see #DEFAULT_DISPLAY_OPTIONS
     * @see MolPrinter
     * @param x
     * @param y
     * @param molecule
     * @param g
     * @param width
     * @param height
     */
    public static void drawMolecule(int x, int y, Molecule molecule, Graphics g, int width, int height) {
        drawMolecule(x, y, molecule, g, new Dimension(width, height));
    }

    /**
     * Draws the molecule at the position [0, 0] with given size with default display options.
     * @see #DEFAULT_DISPLAY_OPTIONS
     * @see MolPrinter
     * @param molecule
     * @param g
     * @param size
     */
    public static void drawMolecule(Molecule molecule, Graphics g, Dimension size) {
        drawMolecule(0, 0, molecule, g, size);
    }

    /**
     * Draws the molecule at the given position with given size with default display options.
     * @see #DEFAULT_DISPLAY_OPTIONS
     * @see MolPrinter
     * @param x
     * @param y
     * @param molecule
     * @param g
     * @param size
     */
    public static void drawMolecule(int x, int y, Molecule molecule, Graphics g, Dimension size) {
    	drawMolecule(x, y, molecule, g, size, DEFAULT_DISPLAY_OPTIONS);
    }
    
    /**
     * Draws the molecule at the given position with given size with the specified displayoptions.
     * A molecule without coordinates is cleaned in 2D on a copy first.
     * @see MolPrinter
     * @param x
     * @param y
     * @param molecule
     * @param g
     * @param size
     * @param dispOpts Display options.
     * @see MolPrinter#setDispopts(int) 
     */
    public static void drawMolecule(int x, int y, Molecule molecule, Graphics g, Dimension size, int dispOpts) {    	
        Molecule mol = molecule;
        // A dimension of 0 means the molecule has no coordinates. It is cleaned in 2D on a clone
        // so the caller's molecule is not changed; molecules that already have coordinates are
        // drawn as they are.
        if (mol.getDim() == 0) {
        	mol = molecule.cloneMolecule();
        	mol.clean(2, null);
        }
        MolPrinter mPrinter = new MolPrinter(mol);
        // The scale is chosen as the largest that fits the size. The display options set next
        // include the fit-width flag when the defaults are used.
        mPrinter.setScale(mPrinter.maxScale(size));
        mPrinter.setDispopts(dispOpts);
		drawMolecule(x, y, mPrinter, g, size);
    }
    
    /**
     * Paints the molecule at the position [x, y].
     * @see MolPrinter
     * @param x
     * @param y
     * @param printer
     * @param g Graphics to paint on.
     * @param size Draw size.
     */
    public static void drawMolecule(int x, int y, MolPrinter printer, Graphics g, Dimension size) {
        // Drawing happens on a copy of the Graphics, so the translation does not affect the
        // caller's g; the copy is disposed afterwards. This cast requires g to be a Graphics2D.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.translate(x, y);        
        // The molecule is painted in a rectangle at the origin of the translated copy, so its
        // top-left corner is at (x, y) on the caller's graphics.
        printer.paint(g2, new Rectangle(size));
        g2.dispose();
    }
}
