/*
 * Draws a point object as a small circle centred on its transformed location, with the size taken
 * from the transform's scale. paint turns antialiasing on around the drawing when bit 1 of the
 * rendering flags is set. paintCircle fills the circle white and then outlines it, and it saves
 * and restores the graphics colour so the caller's colour is unchanged.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.GraphicsPainter;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.awt.Graphics2D;

public class MPointPainter implements GraphicsPainter {

	public MPointPainter() {}

	/**
	* Rayza a graf primitive-t 
	*/
	public void paint(MObject GOobject, Graphics2D g2d, 
					  CTransform3D transform, int renderingFlags, 
					  Color objectColor, Color selectColor, 
					  Color hilightColor) {
		MPoint point = (MPoint) GOobject;
		//az 1-es bit: elsimitas
		if ((renderingFlags & 1) != 0) {
			GraphicsUtil.setAntialias(g2d, true);
		}
		// The location is transformed first, so the circle is placed in device coordinates while
		// its radius follows the scale alone.
		paintCircle(point, g2d, point.getLocation(transform), transform, 
					renderingFlags, objectColor, selectColor);
		if ((renderingFlags & 1) != 0) {
			GraphicsUtil.setAntialias(g2d, false);
		}
	}

	private void paintCircle(MPoint point, Graphics2D g2d, DPoint3 location, 
							 CTransform3D transform, int renderingFlags, 
							 Color objectColor, Color selectColor) {
		//a ket vegpont tavolsaga az atmero (eltolassal)
		double distance = transform.getScale() * .2;
		int x1 = (int) Math.round(location.x - distance);
		int y1 = (int) Math.round(location.y - distance);
		int x2 = (int) Math.round(location.x + distance);
		int y2 = (int) Math.round(location.y + distance);
		// A negative scale makes x1 larger than x2, so the smaller value becomes the box corner
		// and the absolute difference becomes the size. Example: scale 10 gives distance 2, and
		// location x 5.4 gives x1 = 3, x2 = 7 and width 4.
		int left = x1 < x2 ? x1 : x2;
		int top = y1 < y2 ? y1 : y2;
		int width = Math.abs(x1 - x2);
		int height = Math.abs(y1 - y2);
		//a toll szinenek mentese
		Color foreground = g2d.getColor();
		//White-ra fel kell tolteni
		g2d.setColor(Color.white);
		// The white fill covers whatever lies under the circle. The outline that follows uses
		// selectColor for a selected point, otherwise objectColor, or the colour the graphics had
		// on entry when objectColor is null.
		g2d.fillOval(left, 
					 top, 
					 width, 
					 height);
		//szin beallitasa
		g2d.setColor(point.isSelected() ? selectColor
										: (objectColor != null ? objectColor
															   : foreground));
		g2d.drawOval(left, 
					 top, 
					 width, 
					 height);
		//a toll szinenek visszaallitasa
		g2d.setColor(foreground);
	}
	// paintCircle()
}
