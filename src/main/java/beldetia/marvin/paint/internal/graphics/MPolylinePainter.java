/*
 * Paints a polyline in layers: an optional filled polygon, then the outline drawn segment by
 * segment, then marker painters on its referenced points when it is selected or highlighted. Each
 * segment goes through connect, which turns two vertices into device coordinates. connect shortens
 * the segment for arrowheads through calcArrowHeads, pulls its ends inward by the skip distances
 * through shiftEndPoint, draws the heads with the caller's stroke, and then draws a straight line
 * or an arc. paint owns the two scratch DPoint3 buffers, and connect overwrites them on every
 * call. Colour, stroke and antialiasing changes are undone before paint returns.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.GraphicsPainter;
import beldetia.marvin.paint.internal.GraphicsPresentationChooser;
import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class MPolylinePainter implements GraphicsPainter {
	
	public MPolylinePainter() {}
	
	/**
	* Rayzolja a polyline-t
	*/
	public void paint(MObject GOobject, Graphics2D g2d, 
					  CTransform3D transform, int renderingFlags, 
					  Color objectColor, Color selectColor, 
					  Color hilightColor) {
		MPolyline object = (MPolyline) GOobject;
		int pointCount = GOobject.getPointCount();
		DPoint3 point1 = new DPoint3(0.0, 0.0, 0.0);
		DPoint3 point2 = new DPoint3(0.0, 0.0, 0.0);
		// The fill needs both a background colour and the face option. A null background skips the
		// fill even when a face is requested.
		Color background = GOobject.getBackground();
	
		//a pen szinenek elmentese
		Color foreground = g2d.getColor();
		//ha nincs kitoltes, nem rajzoljuk le
		if ((background != null) && (object.hasFace())) {
			//rajzoljuk
			double[] xPoints = new double[pointCount];
            double[] yPoints = new double[pointCount];
            DPoint3 location = new DPoint3(0.0, 0.0, 0.0);
			
            // Every vertex is transformed into the one reused location buffer, and only its x and
            // y are copied into the polygon arrays.
            for (int i = 0; i < pointCount; i++) {
                GOobject.getPoint(i).getLocation(location, transform);
                xPoints[i] = location.x;
                yPoints[i] = location.y;
            }

			g2d.setColor(background);
			GraphicsUtil.fillPolygon(g2d, xPoints, yPoints);
		}

		if (object.hasOutline()) {
			//elsimitas (1-es bit)
			if ((renderingFlags & 1) != 0) {
				GraphicsUtil.setAntialias(g2d, true);
			}

			//a szin beallitasa
			Color c = GOobject.isSelected() ? selectColor : GOobject.getLineColor();
			// A selected polyline uses selectColor, otherwise its own line colour. If the chosen
			// colour is null, objectColor is used instead.
			g2d.setColor((c != null) ? c : objectColor);

			//lekerdezzuk a vonal vastagsagat
			double baseThickness = object.getThickness() * Math.abs(transform.getScale());
			//ehhez allitjuk be
			BasicStroke stroke = new BasicStroke((float) baseThickness, 
												 BasicStroke.CAP_SQUARE, 
												 BasicStroke.JOIN_MITER);
			//mentsuk el
			Stroke old = g2d.getStroke();
			//ezt allitjuk be
			g2d.setStroke(stroke);

			// The segments join vertices i-1 and i, so n points give n-1 segments. A polyline with
			// 0 or 1 points draws no outline.
			for (int i = 1; i < pointCount; i++) {
				connect(object, g2d, transform, i - 1, i, point1, point2, old, baseThickness);
			}

            //ha zart poligon, utolso-elso pont
            if ((object.getFlags() & MPolyline.CLOSED_FLAG) != 0) {
                // The closed flag adds the segment from the last vertex back to the first one.
                connect(object, g2d, transform, pointCount - 1, 0, point1, point2, old, baseThickness);
            }
            //elsimitas vege
            if ((renderingFlags & 1) != 0) {
				GraphicsUtil.setAntialias(g2d, false);
            }
			//elmentett stroke visszaallitasa
			g2d.setStroke(old);
		}
		//end polilyne body rajzolasa
		paintHilight(object, g2d, transform, renderingFlags, objectColor, selectColor, hilightColor);
		//a pen szinenek visszaallitasa
		g2d.setColor(foreground);
	}
	// paint()
	
	public void paintHilight(MPolyline object, Graphics2D g2d, 
			CTransform3D transform, int renderingFlags, 
			Color objectColor, Color selectColor, Color hilightColor) {
		// Only the antialias bit is passed on. The marker colour is handed over as the painter's
		// objectColor, so it becomes the outline colour of an unselected marker.
		if ((hilightColor != null) || object.isSelected()) {//kijeloles
			Color color = object.isSelected() ? selectColor : hilightColor;

			for (int i = 0; i < object.getPointRefCount(); i++) {
				MPoint ref = object.getPointRef(i, transform);
				// A painter is looked up for each reference by its runtime class, so different
				// point kinds can draw their own markers.
				new GraphicsPresentationChooser().getGraphicsPainter(ref.getClass()).paint(
						ref, g2d, transform, 
						(renderingFlags & 1),
						color, selectColor, hilightColor);
			}
		}
	}

	public void paintEndPointHilights(MPolyline object, Graphics2D g2d, 
			CTransform3D transform, int renderingFlags, 
			Color objectColor, Color selectColor, Color hilightColor) {
		if ((hilightColor != null) || object.isSelected()) {//kijeloles
			Color color = object.isSelected() ? selectColor : hilightColor;
			// Only the first two entries of the point array are painted, so the polyline must have
			// at least two points.
			MPoint[] points = object.getPoints(); 
			MPointPainter pp  = new MPointPainter();

			pp.paint(points[0], g2d, transform, (renderingFlags & 1),
					color, selectColor, hilightColor);
			pp.paint(points[1], g2d, transform, (renderingFlags & 1),
					color, selectColor, hilightColor);
		}
	}

	/**
	* Kirajzolja point(i1) es point(i2) kozotti vonalat
	*/
	protected void connect(MPolyline object, Graphics2D g2d, CTransform3D transform, 
				int i1, int i2, DPoint3 point1, DPoint3 point2, Stroke old, double baseThickness) {
		// The two buffers now hold the device positions of the segment's ends. startLine and
		// endLine keep referring to them even after point1 and point2 are replaced by the
		// shortened ends.
		object.getPoint(i1).getLocation(point1, transform);
		object.getPoint(i2).getLocation(point2, transform);
		double[] headWidth = null;
        if (object.isArrow()) {
			headWidth = new double[2];
        }
        // Skip distances and arrow sizes are model lengths, so they are multiplied by the absolute
        // scale to get device lengths.
        double scale = Math.abs(transform.getScale());
		double[] skip = null;

        if ((object.getSkip(0) != 0.0) || (object.getSkip(1) != 0.0)) {
        	skip = new double[2];
        	
        	for(int i = 0; i < 2; i++) {
                skip[i] = object.getSkip(i) * scale;
        	}
		} 
        
        double[] headRatio = null;
        DPoint3[] pointOnLine1 = null;
        DPoint3[] pointOnLine2 = null;
        DPoint3 startLine = point1;
        DPoint3 endLine = point2;
        double determinant = transform.determinant2D();
        // A positive 2D determinant negates the stored arc angle, so the arc bends consistently in
        // device space.
        double sign = (determinant > 0.0) ? -1.0 : 1.0;
        
        double degree = sign * object.getArcAngle();
        
        if (object.isArrow()) {
        	pointOnLine1 = new DPoint3[2];
        	pointOnLine2 = new DPoint3[2];
            double[] dummy = new double[1];
            headRatio = new double[2];
            
            // calcArrowHeads returns the segment ends without the heads and writes the reduced arc
            // angle into dummy[0]. At an end without a head, the returned point is the original
            // buffer itself.
            DPoint3[] arrowHead = calcArrowHeads(object, startLine, endLine, scale, degree, pointOnLine1, pointOnLine2, headWidth, dummy, headRatio);
            degree = dummy[0];
            point1 = arrowHead[0];
            point2 = arrowHead[1];
        }
        
        Stroke old2 = null;
        if (object.isArrow() || (skip != null)) {
        	double[] points1 = new double[4];
        	double[] points2 = new double[4];
        	
            if (object.isArrow()) {
                // The heads are drawn with the stroke the caller had before paint, not with the
                // thick outline stroke. old2 keeps the outline stroke so it can be put back after
                // the segment.
                old2 = g2d.getStroke();
                g2d.setStroke(old);
            }
            
            for (int i = 0; i < 2; i++) {
                DPoint3 PoL1 = (pointOnLine1 != null) ? pointOnLine1[i] : null,
                		PoL2 = (pointOnLine2 != null) ? pointOnLine2[i] : null;
				if (skip != null) {
					// shiftEndPoint moves this end and its head points along the line or arc. For
					// an arc, it returns the angle in degrees removed from that end, so
					// subtracting it keeps the arc running between the moved ends.
					degree -= shiftEndPoint(object, skip[i], startLine, endLine, point1, point2, i, PoL2, PoL1, sign);
				}
				if (object.isArrow()) {
					if (headWidth[i] != 0.0) {
						DPoint3 h1 = PoL1, h2 = PoL2;
						int arrowFlags;
						// A backward head swaps its two points so it points the other way. Because
						// the direction is reversed, the left and right half flags are swapped as
						// well.
						if ((object.getArrowFlags(i) & MPolyline.ARROW_BACK_FLAG) != 0) {
							h1 = PoL2;
							h2 = PoL1;
							
							arrowFlags = getMirroredArrowFlags(object, i);
						} else {
							arrowFlags = object.getArrowFlags(i);
						}
						LinePainter.drawArrowHead(g2d, h1, h2, headRatio[i], points1, points2, arrowFlags);
					}
				}
            }
            if (object.isArrow()) {
        		// Butt caps end the line exactly at the shortened ends. Square caps would reach
        		// half the line width further, into the arrowhead.
        		g2d.setStroke(new BasicStroke((float) baseThickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
            }
	    }
	    
	    // After arrowheads and skips, degree is the arc angle that is left. Zero means a straight
	    // line.
	    if (degree == 0.0) {
			GraphicsUtil.drawLine(g2d, point1.x, point1.y, point2.x, point2.y);
	    } else {
			GraphicsUtil.drawArc(g2d, point1, point2, degree);
	    }
	    if (object.isArrow()) {
			g2d.setStroke(old2);
	    }
	    
	}
	// connect()

	/**
	* Kiszamitja a vonalvegi nyilhegyeket.
	* headWidth[] a nyilhegyek szelessege, 0 ha az adott vegen nincs nyilhegy.
	* headRatio[] a nyilhegy fel-szelessegenek es hosszanak aranya.
	* out_degrete[0] a nyilhegyek nelkuli vonal ivszoge fokban.
	* Visszaadja a nyilhegyekkel rovidebb vonal ket vegpontjat.
	*/
	protected DPoint3[] calcArrowHeads(MPolyline object, DPoint3 startLine, DPoint3 endLine, double scale, double degrete, 
			DPoint3[] endpoint1, DPoint3[] endpoint2, 
			double[] headWidth, double[] out_degrete, double[] headRatio) {

		// The angle arrives in degrees and is worked on in radians. It is converted back to
		// degrees only for out_degrete.
		double degree = degrete * Math.PI / 180.0;
		boolean isArc = (degree != 0.0);
		
		for (int i = 0; i < 2; i++) {
			headWidth[i] = object.getArrowWidth(i) * scale;
		}

		/* x, y es z irany */
		double xDir = endLine.x - startLine.x;
		double yDir = endLine.y - startLine.y;
		double zDir = endLine.z - startLine.z;
		// distance is the chord length from start to end. If it is zero, neither end can have a
		// head.
		double distance = Math.sqrt(xDir * xDir + yDir * yDir + zDir * zDir);
		DPoint3 shortPoint4 = startLine, shortPoint5 = endLine;
		
		// The radius is only computed for arcs. For a straight line it stays 0, and theta is then
		// never used.
		double arcRadius = isArc ? MPolyline.getArcRadius(startLine, endLine, degree * 180.0 / Math.PI) : 0.0;
		//a nyilhegyek miatti ivszog-valtozas
		double degreeChange = 0.0;
		
		for (int j = 0; j < 2; j++) {
			double length = object.getArrowLength(j) * scale;
			if ((distance != 0.0) && (length != 0.0)) {
				double disRemain = length / distance;
				// headRatio is half the head width divided by the head length. Example: width 1
				// and length 2 give 0.25.
				headRatio[j] = 0.5 * headWidth[j] / length;
				double theta = 0.0;
				
				// length / (2R) is the sine of half the central angle of a chord of that length.
				// Clamping it to [-1, 1] keeps asin defined when a head is longer than the
				// diameter.
				double value = length / (2.0 * arcRadius);
				if (length / (2.0 * arcRadius) > 1.0) {
					value = 1.0;
				}
				if (length / (2.0 * arcRadius) < -1.0) {
					value = -1.0;
				}
				
				if (isArc) {
					theta = Math.asin(value);
					if (degree < 0.0) {
						theta = -theta;
					}
				}
				// The HEAD end takes the tip at endLine and the base at length/distance of the
				// chord back from it. Example: (0,0) to (10,0) with length 2 gives a base at
				// (8,0), which also becomes the shortened end.
				if (j == MPolyline.HEAD) {
					endpoint1[j] = new DPoint3(endLine.x - disRemain * xDir, 
											endLine.y - disRemain * yDir,
											endLine.z - disRemain * zDir);
					endpoint2[j] = new DPoint3(endLine);
				} else {
					endpoint1[j] = new DPoint3(startLine);
					endpoint2[j] = new DPoint3(startLine.x + disRemain * xDir, 
											startLine.y + disRemain * yDir,
											startLine.z + disRemain * zDir);
				}
				if (j == MPolyline.HEAD) {
					shortPoint5 = endpoint1[j];
				} else {
					shortPoint4 = endpoint2[j];
				}
				if (isArc) {
					// The full chord meets the tangent at its end at half the arc angle, and the
					// head's chord meets it at theta. Rotating the base about the tip by that
					// difference moves the base onto the arc, at the same distance from the tip.
					double phi = degree / 2.0 - theta;
					if (j == MPolyline.HEAD) {
						rotate(endpoint2[j], phi, endpoint1[j]);
					} else {
						rotate(endpoint1[j], -phi, endpoint2[j]);
					}
				}
				// Each head takes away a central angle of 2·theta from the arc that is left.
				degreeChange -= 2.0 * theta;
			} else {
				//nincs nyilhegye
				headWidth[j] = 0.0;
			}
		}
		// The returned ends are the bases of the heads where a head exists, otherwise the original
		// startLine and endLine objects.
		out_degrete[0] = (degree + degreeChange) * 180.0 / Math.PI;
		return new DPoint3[] {shortPoint4, shortPoint5};
	}
	// calcArrowHeads()

	/**
	* Visszafele mutato nyilhegyhez a fel-nyilhegy oldalat megcserelo flag-ek.
	*/
	protected int getMirroredArrowFlags(MPolyline object, int end) {
		// Only the bits under the half mask are changed. Left becomes right and right becomes
		// left, other half values come back unchanged, and all bits outside the mask are kept.
		int arrowFlags = object.getArrowFlags(end);
		int half = arrowFlags & MPolyline.ARROW_HALF_MASK;
		int rest = arrowFlags & ~MPolyline.ARROW_HALF_MASK;
		if (half == MPolyline.ARROW_HALF_LEFT) {
			return rest | MPolyline.ARROW_HALF_RIGHT;
		}
		if (half == MPolyline.ARROW_HALF_RIGHT) {
			return rest | MPolyline.ARROW_HALF_LEFT;
		}
		return arrowFlags;
	}

	/**
	* A handle pontot a pivot korul angle (radian) szoggel elforgatja a sikban.
	*/
	static void rotate(DPoint3 pivot, double angle, DPoint3 handle) {
		// Works only in the XY plane and leaves z unchanged. Example: pivot (0,0), handle (1,0)
		// and angle π/2 put the handle at about (0,1). The handle is changed in place.
		double atan2 = Math.atan2(handle.y - pivot.y, handle.x - pivot.x);
		double radius = pivot.distance2D(handle);
		double newAngle = atan2 + angle;
		handle.x = pivot.x + radius * Math.cos(newAngle);
		handle.y = pivot.y + radius * Math.sin(newAngle);
	}

	/**
	* A vonal adott veget skip tavolsaggal eltolja a vonal menten (ivnel az iven),
	* a nyilhegy pontjaival egyutt. Ivnel a szogvaltozast adja vissza fokban, egyebkent 0-t.
	*/
	static double shiftEndPoint(MPolyline object, double skip, DPoint3 startLine, DPoint3 endLine,
			DPoint3 point1, DPoint3 point2, int end, DPoint3 arrowPoint1, DPoint3 arrowPoint2, double sign) {
		double degree = sign * object.getArcAngle();
		if (degree != 0.0) {
			double radian = degree * Math.PI / 180.0;
			// For an arc, the end slides along the circle. The angle is the skip length divided by
			// the radius, signed like the arc. Example: skip 5 and radius 10 give 0.5 rad, which
			// returns about 28.65 degrees.
			DPoint3 arcCenter = MPolyline.getArcCenter(startLine, endLine, degree);
			double radius = arcCenter.distance(startLine);
			double shift = radian < 0.0 ? -skip / radius : skip / radius;
			double angle = shift;
			if (end == MPolyline.HEAD) {
				// The HEAD end turns the other way so both ends move toward the middle of the arc.
				// angle is flipped as well, so the head points follow their own end.
				MPolyline.rotate(arcCenter, -angle, point2);
				angle = -angle;
			} else {
				MPolyline.rotate(arcCenter, angle, point1);
			}
			// A head point can be the same object as a shortened end. The identity checks keep
			// such a point from being moved twice.
			if (arrowPoint1 != null && arrowPoint1 != point1 && arrowPoint1 != point2) {
				MPolyline.rotate(arcCenter, angle, arrowPoint1);
			}
			if (arrowPoint2 != null && arrowPoint2 != point1 && arrowPoint2 != point2) {
				MPolyline.rotate(arcCenter, angle, arrowPoint2);
			}
			return shift * 180.0 / Math.PI;
		}
		// For a straight segment, startLine and endLine must differ, because the unit direction
		// divides by their distance.
		double distance = startLine.distance(endLine);
		double xDir = (endLine.x - startLine.x) / distance;
		double yDir = (endLine.y - startLine.y) / distance;
		double zDir = (endLine.z - startLine.z) / distance;
		double dx = xDir * skip;
		double dy = yDir * skip;
		double dz = zDir * skip;
		// The HEAD end moves back toward the start and the other end moves toward the end.
		// Example: (0,0,0) to (10,0,0) with skip 2 moves the HEAD end to (8,0,0).
		if (end == MPolyline.HEAD) {
			point2.x -= dx;
			point2.y -= dy;
			point2.z -= dz;
			dx = -dx;
			dy = -dy;
			dz = -dz;
		} else {
			point1.x += dx;
			point1.y += dy;
			point1.z += dz;
		}
		if (arrowPoint1 != null && arrowPoint1 != point1 && arrowPoint1 != point2) {
			arrowPoint1.x += dx;
			arrowPoint1.y += dy;
			arrowPoint1.z += dz;
		}
		if (arrowPoint2 != null && arrowPoint2 != point1 && arrowPoint2 != point2) {
			arrowPoint2.x += dx;
			arrowPoint2.y += dy;
			arrowPoint2.z += dz;
		}
		return 0.0;
	}
	// shiftEndPoint()

}
