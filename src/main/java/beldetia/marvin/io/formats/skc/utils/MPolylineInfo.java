/*
 * Turns stored arrow, color and thickness settings into calls on a Marvin MPolyline. The reader
 * first fills the fields through the setters, then calls handleGraphicsGenericLines once per
 * polyline. That method scales the arrow size, picks arrow ends and flags from the direction and
 * style codes, and applies pen or fill colors depending on whether the shape is an MRectangle. It
 * sets a thickness only when the converted value is above Marvin's base line width.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;

import java.awt.Color;

/**
 *
 * MPolyline Info
 *
 */
public class MPolylineInfo
{
    /**
     * Raw arrow length; handleGraphicsGenericLines divides it by 12.5 before use, so 25.0 becomes
     * 2.0.
     */
    private double arrowLength = 0.0;
    /**
     * Raw arrow width; divided by 10.0 before use, so 15.0 becomes 1.5.
     */
    private double arrowWidth = 0.0;
    /**
     * Direction code: 0 touches only the head flags, 1 the head, 2 the tail, and 3, 4 and 5 both
     * ends. Any other value leaves the arrows untouched.
     */
    private int arrowDir = 0;
    /**
     * Style code; only the ranges 1–5, 10–14 and 15–17 lead to arrow settings, and styles 15–17
     * are ignored for directions 4 and 5.
     */
    private int arrowStyle = 0;
    /**
     * Both colors start as null; setColor at the end receives the pen color even if it is still
     * null.
     */
    private Color penColor = null;
    private Color fillColor = null;
    // genericLines
    private double thickness = 0.0d;

    public  void setArrowLength(double arrowLength) {
        this.arrowLength = arrowLength;
    }
    public  void setArrowWidth(double arrowWidth) {
        this.arrowWidth = arrowWidth;
    }
    public  void setArrowDir(int arrowDir) {
        this.arrowDir = arrowDir;
    }
    public  void setArrowStyle(int arrowStyle) {
        this.arrowStyle = arrowStyle;
    }
    public  void setPenColor(Color penColor) {
        this.penColor = penColor;
    }
    public  void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }
    public  void setThickness(double thickness) {
        this.thickness = thickness;
    }

    /**
     * box矩形是在polyline的基础上增加线颜色属性或者增加区域颜色属性
     * @param polyline MPolyline 对象
     */
    public void handleGraphicsGenericLines(MPolyline polyline) {
        // Locals copy the fields, so a call never changes the stored values and can be repeated on
        // another polyline with the same result.
        double arrowLength = this.arrowLength / 12.5;
        double arrowWidth = this.arrowWidth / 10.0;
        int arrowDir = this.arrowDir;
        int arrowStyle = this.arrowStyle;
        // Direction 0 only sets the head's half-mask flag and leaves the arrow width and length as
        // the polyline already had them.
        if(arrowDir == 0) {
            polyline.setArrowFlags(MPolyline.HEAD, MPolyline.ARROW_HALF_MASK );
        }else if(arrowDir == 1) {
            // For direction 1, styles 1–5 and 15–17 size the head arrow but keep its existing
            // flags, while styles 10–14 also mark it half-left.
            if((arrowStyle >= 1&&arrowStyle <= 5) || (arrowStyle >= 15&&arrowStyle <= 17)){
                polyline.setArrowWidth(MPolyline.HEAD, arrowWidth);
                polyline.setArrowLength(MPolyline.HEAD, arrowLength);
            }
            if((arrowStyle >= 10 && arrowStyle <= 14)) {
                polyline.setArrowWidth(MPolyline.HEAD, arrowWidth);
                polyline.setArrowLength(MPolyline.HEAD, arrowLength);
                polyline.setArrowFlags(MPolyline.HEAD, MPolyline.ARROW_HALF_LEFT);
            }
        }else if(arrowDir == 2){
            // Direction 2 mirrors direction 1 on the tail, and here the plain styles also get the
            // back flag.
            if((arrowStyle >= 1&&arrowStyle <= 5) || (arrowStyle >= 15&& arrowStyle <= 17)){
                polyline.setArrowWidth(MPolyline.TAIL, arrowWidth);
                polyline.setArrowLength(MPolyline.TAIL, arrowLength);
                polyline.setArrowFlags(MPolyline.TAIL, MPolyline.ARROW_BACK_FLAG);
            }
            if((arrowStyle >= 10 && arrowStyle <= 14)) {
                polyline.setArrowWidth(MPolyline.TAIL, arrowWidth);
                polyline.setArrowLength(MPolyline.TAIL, arrowLength);
                polyline.setArrowFlags(MPolyline.TAIL, 5);
            }
        }else if(arrowDir == 3){
            if(((arrowStyle >= 1&&arrowStyle <= 5) || (arrowStyle >= 15&& arrowStyle <= 17))){
                polyline.setArrowWidth(MPolyline.HEAD, arrowWidth);
                polyline.setArrowLength(MPolyline.HEAD, arrowLength);
                polyline.setArrowWidth(MPolyline.TAIL, arrowWidth);
                polyline.setArrowLength(MPolyline.TAIL, arrowLength);
                polyline.setArrowFlags(MPolyline.TAIL, MPolyline.ARROW_BACK_FLAG);
            }

            if((arrowStyle >= 10 && arrowStyle <= 14)){
                polyline.setArrowWidth(MPolyline.HEAD, arrowWidth);
                polyline.setArrowLength(MPolyline.HEAD, arrowLength);
                polyline.setArrowWidth(MPolyline.TAIL, arrowWidth);
                polyline.setArrowLength(MPolyline.TAIL, arrowLength);
                polyline.setArrowFlags(MPolyline.HEAD, MPolyline.ARROW_HALF_LEFT);
                polyline.setArrowFlags(MPolyline.TAIL, 5);
            }
        }else if((arrowDir == 4 || arrowDir == 5)){
            // Unlike directions 1–3, this branch has no case for styles 15–17, so those styles add
            // no arrows here.
            if((arrowStyle >= 1&&arrowStyle <= 5)){
                polyline.setArrowWidth(MPolyline.HEAD, arrowWidth);
                polyline.setArrowLength(MPolyline.HEAD, arrowLength);
                polyline.setArrowWidth(MPolyline.TAIL, arrowWidth);
                polyline.setArrowLength(MPolyline.TAIL, arrowLength);
                polyline.setArrowFlags(MPolyline.TAIL, MPolyline.ARROW_BACK_FLAG);
            }else if((arrowStyle >= 10 && arrowStyle <= 14)){
                polyline.setArrowWidth(MPolyline.HEAD, arrowWidth);
                polyline.setArrowLength(MPolyline.HEAD, arrowLength);
                polyline.setArrowWidth(MPolyline.TAIL, arrowWidth);
                polyline.setArrowLength(MPolyline.TAIL, arrowLength);
                polyline.setArrowFlags(MPolyline.HEAD, MPolyline.ARROW_HALF_LEFT);
                polyline.setArrowFlags(MPolyline.TAIL, 5);
            }
        }
        /*
         *  矩形 box needs to filled the color of the inside
         */
        if(fillColor != null && polyline instanceof MRectangle) {
            ((MRectangle)polyline).setLineColor(this.penColor);
            ((MRectangle)polyline).setBackground(this.fillColor);
        }else {
            polyline.setColor(this.penColor);
        }

        // 线宽换算后保留两位小数
        double  roundedThickness = MolBondInfo.round(thickness * 0.0035277777777777777, 2);
        if(roundedThickness > MolBondInfo.MRV_BASE_THICKNESS){
            polyline.setThickness(roundedThickness);
        }
    }
}
