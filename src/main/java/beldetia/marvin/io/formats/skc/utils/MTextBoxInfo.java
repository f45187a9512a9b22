/*
 * Builds Marvin text attributes for a text box from a stored color and TextStyleMark. setColor and
 * setStyleAndStateInfo store the inputs. handleTextBox then turns the mark's bold, italic, font,
 * size and sub/superscript state into a type-flag sum, a java.awt.Font and offset values.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.marvin.io.formats.skc.utils.text.TextStyleMark;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;

import java.awt.Color;
import java.awt.Font;

/**
 *
 * MTextBox Info
 *
 */
public class MTextBoxInfo
{
    private Color color = null;
    private TextStyleMark textStyleMark = null;
    /**
     * set Color
     * @param color
     */
    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * set style and state info
     * @param textStyleMark
     */
    public void setStyleAndStateInfo(TextStyleMark textStyleMark) {
        this.textStyleMark = textStyleMark;
    }
    /**
     * 根据文本样式信息创建 MTextAttributes
     * @param mtextBox
     * @return 文本属性，无样式信息时为 null
     */

    public MTextAttributes handleTextBox(MTextBox mtextBox) {
        MTextAttributes mtextAttr = null;
        // Sum of feature bits: bold sets 32, sub/superscript adds 641, a font adds 4, a size adds
        // 16 and italic adds 64. For example, bold italic text with a font and a size gives 116.
        int typeFlag = 0;
        TextStyleMark textStyleMark = this.textStyleMark;
        double size = 1.0;
        double height = 0.0;
        int fontStyle =Font.PLAIN;
        // Without a style mark the method returns before building any font and yields null.
        if(textStyleMark==null)
            return null;
        if(textStyleMark.isBold()){
            typeFlag = 32;
            fontStyle = Font.BOLD;
        }
        if(textStyleMark.isUnderLine()){
        }
        if(textStyleMark.isSublevelScale() || textStyleMark.isSublevelAdy() ){
            typeFlag++;
            typeFlag += 128;
            typeFlag += 512;
        }
        if(textStyleMark.getTextFont()!=null){
            typeFlag += 4;
        }
        if(textStyleMark.getFontSizeValue() != -1){
            typeFlag += 16;
        }

        if(textStyleMark.isItalic()){
            typeFlag += 64;
            fontStyle = fontStyle|Font.ITALIC;
        }
        int superscript=  0;
        if(textStyleMark.isSublevelScale()){
            superscript = -1;
            size = 0.7;
            height = -0.4;
        }
        // If both sublevel flags are set this branch runs last, so the result is superscript 1 at
        // height 0.6 rather than -0.4.
        if(textStyleMark.isSublevelAdy()){
            superscript = 1;
            size = 0.7;
            height = 0.6f;
        }

        String fontName = textStyleMark.getTextFont().getFontName();

        // Strips every trailing semicolon. Each pass cuts the original name to one character
        // shorter than the current one, so "Arial;;" becomes "Arial".
        while(fontName.endsWith(";")){
            fontName = textStyleMark.getTextFont().getFontName().substring(0, fontName.length()-1);
        }

        // The point size passed to Font is half of the mark's font size value.
        Font font =  new Font(fontName,fontStyle,textStyleMark.getFontSizeValue()/2);
        MFont mFont = new MFont(font);

        mtextAttr =  new MTextAttributes(typeFlag,superscript,this.color,mFont,size,0,height);

        return mtextAttr;
    }
}
