package beldetia.marvin.sketch.swing;

import beldetia.marvin.paint.internal.GraphicsPresentationChooser;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.Serializable;

import javax.swing.Icon;

/**
 * MolIcon is an Icon implementation that can be used to display 2D or 3D molecular 
 * structures on a  Component. 
 *  
 * <p>Key concepts of the MolIcon class:</p>
 * <ul>
 * <li><b>Caching/reuse</b> By no means caching is used in this class. However  
 * strongly suggested to implement caching outside for both the MolIcon and
 * the Molecule instance.
 * </ul>
 */
public class MolIcon implements Icon, Serializable {
    
    private static final long serialVersionUID = -4256190830063435603L;
    
    private MObject mObject	  = null;
    private MDocument document   = null;
    private MolPainter molPainter = null;

    private int iconWidth  = 0;
    private int iconHeight = 0;
    
    private GraphicsPresentationChooser grPres;

    /**
     * Creates MolIcon with a copy of the given molecule. 
     * 
     * @param molecule  the molecule to show
     * @param molPainter  the MolPainter to use
     * @param width  the width of the icon
     * @param height the height of the icon
     */
    public MolIcon(Molecule molecule, MolPainter molPainter, int width, int height) {
        this(width, height);
        // The molecule is cloned so later edits to the caller's molecule do not change the icon.
        document = new MDocument(molecule.cloneMolecule());
        this.molPainter = molPainter;
    }

    /**
     * Creates MolIcon with given object. 
     * 
     * @param mObject the object to show
     * @param width  the width of the icon
     * @param height the height of the icon
     */
    public MolIcon(MObject mObject, int width, int height) {
    	this(width, height);
        this.mObject = mObject;
    }
    
    /**
     * Size only; paintIcon draws nothing until a document or object is set by the other
     * constructors.
     */
    public MolIcon(int width, int height) {
        iconWidth  = width;
        iconHeight = height;
    }

    /** paint the document or the object. */
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Painting is done at the origin, so the graphics is shifted to the icon position and
        // shifted back afterwards.
        g.translate(x, y);
        // A document takes precedence over an object; with neither set, nothing is painted but the
        // size is still reported.
        if (document != null) {
            // The graphics is cast to Graphics2D, so a plain Graphics here throws
            // ClassCastException.
            molPainter.paintDocument((Graphics2D)g, document, null);
        } else if (mObject != null){
            CTransform3D t = new CTransform3D();
            t.setIdentity();
            // The chooser is created lazily on first paint and reused for later paints of this
            // icon.
            if (grPres == null) {
                grPres = new GraphicsPresentationChooser();
            }
            // The object is painted with an identity transform, scale 1 and black as its color.
            grPres.getGraphicsPainter(mObject.getClass()).paint(mObject, (Graphics2D)g, t, 1, Color.black, null, null);
        }
        g.translate(-x, -y);
    }

    /** @return the icon width. */
    @Override
    public int getIconWidth() {
        return iconWidth;
    }

    /** @return the icon height. */
    @Override
    public int getIconHeight() {
        return iconHeight;
    }
}
