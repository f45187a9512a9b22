package beldetia.marvin.space.gui;

import java.awt.Rectangle;

import javax.swing.JSpinner;

/**
 * The tool bar of the 3D viewer as the event handler sees it. The implementations are
 * Swing tool bars, which provide the painting methods.
 */
public interface JMSpaceToolBarIface {

    /** Releases the pressed measure button. */
    void measureOff();

    /** Releases the pressed control button. */
    void controlOff();

    /** Sets the slider of the near clipping plane. */
    void setNearClipValue(int value);

    ColorMapperTool getPaletteChooser();

    /** Returns the spinner of the isosurface value. */
    JSpinner getJSpinner();

    Rectangle getBounds();

    void paintImmediately(Rectangle r);
}
