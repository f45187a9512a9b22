/*
 * Draws one segment of a reaction-arrow object, always computing arrowheads for both ends through
 * the inherited calcArrowHeads and shiftEndPoint. The object's type decides the shape: types 0 and
 * 1 draw a single line between the shortened ends, and types 2 and 3 only compute the head corners
 * and then draw a double line between them plus extra strokes. Arcs ignore the type.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class MRArrowPainter extends MPolylinePainter {

	public MRArrowPainter() {}

	/**
	* Kirajzolja point(i1) es point(i2) kozotti vonalat
	*/
	@Override
	protected void connect(MPolyline GOobject, Graphics2D g2d, CTransform3D transform, 
						   int i1, int i2, DPoint3 point1, DPoint3 point2, 
						   Stroke old, double baseThickness) {
		MRArrow object = (MRArrow) GOobject;
		//kiszamitjuk a pontok helyet a transzformacio teruleten
		object.getPoint(i1).getLocation(point1, transform);
		object.getPoint(i2).getLocation(point2, transform);
		
		double[] headWidth = new double[2];
		double scale = Math.abs(transform.getScale());
		
		double[] skip = null;
		
		if ((object.getSkip(0) != 0.0) || (object.getSkip(1) != 0.0)) {
        	skip = new double[2];
        	
        	for (int x = 0; x < 2; x++) {
        		skip[x] = object.getSkip(x) * scale;
        	}
		} 
		
		DPoint3 startLine = point1;
		DPoint3 endLine = point2;
        double determinant = transform.determinant2D();
        double sign = (determinant > 0.0) ? -1.0 : 1.0;
        double degree = sign * object.getArcAngle();
        
        DPoint3[] pointsOnLine1 = new DPoint3[2];
        DPoint3[] pointsOnLine2 = new DPoint3[2];
        //a nyilhegyek utani ivszog
        double[] value = new double[1];
        double[] headRatio = new double[2];
        // Unlike the base class, the heads are computed whatever the arrow option says. An end
        // with zero head length gets width 0 and is skipped below.
        DPoint3[] arrowHead = calcArrowHeads(object, startLine, endLine, scale, degree, pointsOnLine1, pointsOnLine2, headWidth, value, headRatio);
        degree = value[0];
        point1 = arrowHead[0];
        point2 = arrowHead[1];

		double[][] handlePoints1 = new double[2][];
		double[][] handlePoints2 = new double[2][];
		Stroke oldGStroke = g2d.getStroke();
		// The heads are drawn with the stroke from before the outline was set. oldGStroke, the
		// outline stroke, is restored at the end.
		g2d.setStroke(old);
		for (int x = 0; x < 2; x++) {
			handlePoints1[x] =  new double[4];
			handlePoints2[x] =  new double[4];
			//nyilhegy helye a vonalon
			DPoint3 h1 = (pointsOnLine1 != null) ? pointsOnLine1[x] : null;
			DPoint3 h2 = (pointsOnLine2 != null) ? pointsOnLine2[x] : null;
			
			if (skip != null) {
				// The shortened ends and the head points are shifted together by the skip of this
				// end, and the arc angle shrinks by the returned amount.
				degree -= shiftEndPoint(object, skip[x], startLine, endLine, point1, point2, x, h2, h1, sign);
			}
			
			if (headWidth[x] != 0.0) {
				int arrowFlags;
				if ((object.getArrowFlags(x) & MPolyline.ARROW_BACK_FLAG) != 0) {
					DPoint3 tmp = h2;
					h2 = h1;
					h1 = tmp;
					arrowFlags = getMirroredArrowFlags(object, x);
				} else {
					arrowFlags = object.getArrowFlags(x);
				}
				
				// For types 2 and 3 the heads are not drawn. Only their corner coordinates are
				// filled in for the double lines. The first arrays hold x values and the second y
				// values.
				if ((object.getType() == 3) || (object.getType() == 2)) {
					LinePainter.calculateArrowHead(h1, h2, headRatio[x], handlePoints1[x], handlePoints2[x], arrowFlags);
				} else {
					LinePainter.drawArrowHead(g2d, h1, h2, headRatio[x], handlePoints1[x], handlePoints2[x], arrowFlags);
				}
			}
		}
		
		// Butt caps keep the body from reaching past the shortened ends.
		g2d.setStroke(new BasicStroke((float) baseThickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
		
		if (degree == 0.0) {
			//objektum tipusa szerint rajzolunk
			switch (object.getType()) {
				case 0 :
				case 1 :
					//1 vonal rajzolodik ki a 2 vegpont kozott
					GraphicsUtil.drawLine(g2d, point1.x, point1.y, point2.x, point2.y);
					break;
				case 2 :
					//ket vonal a nyilhegyek szelso pontjai kozott
					GraphicsUtil.drawLine(g2d, handlePoints1[0][1], handlePoints2[0][1], handlePoints1[1][2], handlePoints2[1][2]);
					GraphicsUtil.drawLine(g2d, handlePoints1[0][2], handlePoints2[0][2], handlePoints1[1][1], handlePoints2[1][1]);
					// Each stroke ends at point 3 of the second head and starts at corner +
					// 3·(corner − point 3). This makes it four times the corner offset long,
					// running through that corner.
					GraphicsUtil.drawLine(g2d, handlePoints1[1][2] + 3 * (handlePoints1[1][2] - handlePoints1[1][3]),
												handlePoints2[1][2] + 3 * (handlePoints2[1][2] - handlePoints2[1][3]),
												handlePoints1[1][3], handlePoints2[1][3]);
					GraphicsUtil.drawLine(g2d, handlePoints1[1][1] + 3 * (handlePoints1[1][1] - handlePoints1[1][3]),
											   handlePoints2[1][1] + 3 * (handlePoints2[1][1] - handlePoints2[1][3]),
											   handlePoints1[1][3], handlePoints2[1][3]);
					break;
				case 3 :
					//ket vonal a nyilhegyek szelso pontjai kozott
					GraphicsUtil.drawLine(g2d, handlePoints1[0][1], handlePoints2[0][1], handlePoints1[1][2], handlePoints2[1][2]);
					GraphicsUtil.drawLine(g2d, handlePoints1[0][2], handlePoints2[0][2], handlePoints1[1][1], handlePoints2[1][1]);
            		// The stroke starts at corner + 4·(corner − point 3) and ends at the corner,
            		// so it extends outward from the corner. Example: point 3 at (0,0) and corner
            		// (1,1) give a stroke from (5,5) to (1,1).
            		GraphicsUtil.drawLine(g2d, handlePoints1[1][1] + 4 * (handlePoints1[1][1] - handlePoints1[1][3]),
                                            handlePoints2[1][1] + 4 * (handlePoints2[1][1] - handlePoints2[1][3]),
                                            handlePoints1[1][1], handlePoints2[1][1]);
            		GraphicsUtil.drawLine(g2d, handlePoints1[0][1] + 4 * (handlePoints1[0][1] - handlePoints1[0][3]),
                                            handlePoints2[0][1] + 4 * (handlePoints2[0][1] - handlePoints2[0][3]),
                                            handlePoints1[0][1], handlePoints2[0][1]);
					break;
				default:
					break;
			}
		} else {
			// On an arc, every type draws just the arc between the shortened ends, and the
			// computed corners are not used.
			GraphicsUtil.drawArc(g2d, point1, point2, degree);
		}
		g2d.setStroke(oldGStroke);
	}
	// connect()
	
}
