/*
 * When the point refers to exactly two atoms, outlines a thin rectangle along the screen line
 * joining them: a 2-pixel white pass under a 1-pixel coloured pass, after which g's colour and
 * stroke are restored. Any other atom count is painted by the plain point painter.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

public class MAtomSetPointPainter extends MPointPainter {
    @Override
    public void paint(MObject obj, Graphics2D g, CTransform3D transform, int options,
                       Color perspectiveColor, Color selectionColor, Color hilightColor) {
        MAtomSetPoint mpoint = (MAtomSetPoint) obj;
        MolAtom[] atoms = mpoint.getAtoms();

        if (atoms.length == 2) {

            // Half the rectangle's thickness: 0.2 model units times the transform scale.
            double halfHeight = 0.2 * transform.getScale();

            // bit 0 of the options enables antialiasing
            boolean antialias = (options & 1) != 0;
            if (antialias)
                GraphicsUtil.setAntialias(g, true);

            DPoint3 atom1l = atoms[0].getLocation();
            DPoint3 atom2l = atoms[1].getLocation();

            transform.transform(atom1l);
            transform.transform(atom2l);

            double lx = atom2l.x - atom1l.x;
            double ly = atom2l.y - atom1l.y;
            double d = Math.sqrt(lx * lx + ly * ly);
            lx /= d;
            ly /= d;
            // (px, py) is the unit perpendicular: atoms along +x give l = (1, 0) and p = (0, −1),
            // so the corners lie halfHeight to either side of each atom.
            double px = ly;
            double py = -lx;

            GeneralPath polge = new GeneralPath();

            polge.moveTo((float) (atom1l.x - px * halfHeight), (float) (atom1l.y - py * halfHeight));
            polge.lineTo((float) (atom2l.x - px * halfHeight), (float) (atom2l.y - py * halfHeight));
            polge.lineTo((float) (atom2l.x + px * halfHeight), (float) (atom2l.y + py * halfHeight));
            polge.lineTo((float) (atom1l.x + px * halfHeight), (float) (atom1l.y + py * halfHeight));
            // Returns to the first corner instead of closing the path.
            polge.lineTo((float) (atom1l.x - px * halfHeight), (float) (atom1l.y - py * halfHeight));

            Color saveColor = g.getColor();
            Stroke saveStroke = g.getStroke();

            g.setColor(Color.WHITE);
            g.setStroke(new BasicStroke(2f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
            g.draw(polge);

            // Selection colour wins; otherwise the perspective colour, or the colour already on g
            // when that is null.
            g.setColor(obj.isSelected() ? selectionColor : perspectiveColor == null ? saveColor : perspectiveColor);
            g.setStroke(new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
            g.draw(polge);

            g.setColor(saveColor);
            g.setStroke(saveStroke);

            // Antialiasing is switched off here, not returned to its earlier state.
            if (antialias)
                GraphicsUtil.setAntialias(g, false);
        } else
            super.paint(obj, g, transform, options, perspectiveColor, selectionColor, hilightColor);
    }
}
