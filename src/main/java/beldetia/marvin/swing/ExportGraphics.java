package beldetia.marvin.swing;

import beldetia.marvin.util.CallbackIface;

import java.awt.Graphics2D;

/**
 * A picture that is exported through a vector graphics module: it paints itself on the
 * graphics that the export module gives.
 */
public interface ExportGraphics {
    /**
     * Paints the picture through the export module.
     * @param exportModule the vector graphics export module; its "createGraphics" command
     *                     gives the graphics to paint on
     * @return the graphics the picture was painted on, or null
     */
    Graphics2D getGraphics2D(CallbackIface exportModule);
}
