/*
 * Draws one floating text label in the 3D scene. The label shows either an explicit text or the
 * description of its single selected component element, at a position copied from that element or
 * set directly. Rendering goes through a GLText renderer created on the first draw, and draw2D
 * decides whether the label goes through the 2D pass or the blended transparent pass. Color
 * setters only update byte arrays and raise change flags, and setColor pushes the flagged values
 * to the renderer at the start of each draw. The 2D pass records the drawn text size, which
 * locateObject uses for picking and shift uses to keep user drags inside the cell.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.ComponentElement;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.space.util.GLText;
import beldetia.marvin.util.GeomCalc;

import java.awt.Color;

/**
* A molecular component monitor, that creates a floating label on a component 
* for a component element or for a text.
*/

public class Label extends Monitor {
    /**
     * Font sizes passed to GLText.setFont; setLabelSize pairs them with scales 0.25, 0.5 and 1.
     */
    public static final int LARGE_FONT_SIZE = 8;
    public static final int MEDIUM_FONT_SIZE = 7;
    public static final int SMALL_FONT_SIZE = 6;
    /**
     * NONE removes the border and OWN_COLOR uses borderColor as set, while the two FOREGROUND
     * modes derive borderColor from foregroundColor in setBorderColor().
     */
    public static final int BORDER_MODE_NONE = 0;
    public static final int BORDER_MODE_OWN_COLOR = 1;
    public static final int BORDER_MODE_FOREGROUND_COLOR = 2;
    public static final int BORDER_MODE_BRIGHTER_FOREGROUND = 3;
    public static final int BACKGROUND_MODE_NONE = 0;
    public static final int BACKGROUND_MODE_OWN_COLOR = 1;
    protected int borderColorMode = BORDER_MODE_OWN_COLOR;
    protected int backgroundColorMode = BACKGROUND_MODE_OWN_COLOR;
    protected static final int ITEM_COUNT = 1;
    /**
     * Anchor in scene coordinates; when positionInPlane is set, the 2D pass reads its first two
     * entries as integer window coordinates instead.
     */
    protected float[] position = {0, 0, 0};
    protected int sizeX = 10; //width of the text in pixes
    protected int sizeY = 10; //height of the text in pixes
    protected double textPositionX;
    protected double textPositionY;
    protected double relativeX = 0;
    protected double relativeY = 0;
    protected boolean draw2D = true;
    protected boolean drawRelation = false;
    protected boolean positionInPlane;
    protected boolean ignoreDrawProperties = false;
    protected int shiftx = 0;   //shift based on user interaction
    protected int shifty = 0;
    protected String text; // labeltext
    protected int labelSize = LARGE_FONT_SIZE;
    protected float labelScale = .5f;
    /**
     * RGBA bytes; the setters store each component halved from 0-255, which keeps it within 0-127.
     */
    protected byte[] foregroundColor = new byte[4];
    protected byte[] backgroundColor = new byte[4];
    protected byte[] borderColor = new byte[4];
    /**
     * Dirty flags that setColor consumes and clears, so only changed properties are resent to the
     * renderer.
     */
    protected boolean backgroundColorChanged = false;
    protected boolean foregroundColorChanged = false;
    protected boolean borderColorChanged = false;
    
    protected GLText gltext = null; //text renderer created by just and only this component

    public Label() {
        // Medium font matches the initial labelScale of 0.5, the pair that setLabelSize("Medium")
        // also sets.
        labelSize = MEDIUM_FONT_SIZE;
        foregroundColor[0] = Colors.green[0];
        foregroundColor[1] = Colors.green[1];
        foregroundColor[2] = Colors.green[2];
        foregroundColor[3] = 100;
        backgroundColor[0] = 0;
        backgroundColor[1] = 0;
        backgroundColor[2] = 0;
        backgroundColor[3] = 100;
        borderColor[0] = Colors.reslightgreenB[0];
        borderColor[1] = Colors.reslightgreenB[1];
        borderColor[2] = Colors.reslightgreenB[2];
        borderColor[3] = 100;
    }

    /**
     * Creates the renderer once, on the first draw that has a GL context, seeding it with the
     * current font, scale and colors; later changes reach it through setColor and setLabelSize.
     * Without a context it only prints a message and leaves gltext unset.
     */
    protected void presetTextDraw() {
        if (gl == null) {
            System.out.println("no gl!!");
            return;
        }
        if (gltext == null) {
            gltext = new GLText(gl, glu);
            gltext.setFont(labelSize);
            gltext.setScale(labelScale);
            gltext.setForegroundColor(foregroundColor);
            gltext.setBorderColor(borderColor);
            gltext.setBackgroundColor(backgroundColor);
        }
    }

    /** returns the labelled component element, or null if the label
    * only shows a text
    */
    public ComponentElement getSelectedItem() {
        return selectedItems[0];
    }

    public int maximumItemCount() {
        return ITEM_COUNT;
    }

    /**
     * Copies the element's current coordinates as the anchor and turns on drawRelation, which is
     * passed to the 2D text drawing.
     */
    public void selectItem(ComponentElement newItem) {
        super.selectItem(newItem);
        newItem.getCoordinates(position);
        drawRelation = true;
    }

    public void selectItem(GraphicComponent item) {
        selectItem(item.getComponentElement());
    }

    /** if the selected component element is a bond or an atom
    * the this returns that parent component graphic component
    */
    public GraphicComponent getComponent() {
        return (selectedItems[0] == null) ? null : selectedItems[0].getComponent();
    }

    /**
     * Re-reads the anchor from the selected element; an item must be selected.
     */
    public void refresh() {
        selectedItems[0].getCoordinates(position);
    }

    /** returns the position of the label.
    */
    public void getCoordinates(float[] coordinates) {
        coordinates[0] = position[0];
        coordinates[1] = position[1];
        coordinates[2] = position[2];
    }

    /** returns the vector of the componentelement. it is used only in case
    * when one component element has more coordinates (like molecule surface
    * etc.). in this case all coordinates belongs to the componentelement
    * have to listen. it makes sense in case of measurements. in other case
    * this function equivalent to the getCoordinates(float[]) function
    */
    public void getCoordinates(ComponentElement item, float[] coordinates) {
        // The item is ignored; every element of this monitor reports the label position.
        coordinates[0] = position[0];
        coordinates[1] = position[1];
        coordinates[2] = position[2];
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void select() {
        // The early returns keep the flag from being raised when the state does not change; the
        // flag makes setColor switch between Colors.selected and the own foreground on the next
        // draw.
        if (active) {
            return;
        }
        active = true;
        foregroundColorChanged = true;
    }

    public void unSelect() {
        if (!active) {
            return;
        }
        active = false;
        foregroundColorChanged = true;
    }

    /**
     * Behaves as unSelect(); the item is not consulted.
     */
    public void unSelect(ComponentElement item) {
        if (!active) {
            return;
        }
        active = false;
        foregroundColorChanged = true;
    }

    /**
    * sets the position of the label. this position is the starting
    * position, the label can be relatively shifted later.
    * the value of this paramter states the position of the label in
    * the 3D space. the parameter of this method _MUST_BE_A_VECTOR created by our
    * geometric calculator; the vector is deleted afterwards.
    */
    void setPosition(int newPosition) {
        // newPosition is a GeomCalc vector handle and is freed here, so the caller must not use it
        // afterwards.
        position[0] = GeomCalc.getX(newPosition);
        position[1] = GeomCalc.getY(newPosition);
        position[2] = GeomCalc.getZ(newPosition);
        GeomCalc.deleteVector(newPosition);
    }

    public void setPosition(float x, float y, float z) {
        position[0] = x;
        position[1] = y;
        position[2] = z;
    }

    public void setPosition(float[] position) {
        this.position[0] = position[0];
        this.position[1] = position[1];
        this.position[2] = position[2];
    }

    /**
     * Leaves z unchanged and sets positionInPlane, which makes draw2DPart place explicit text at
     * these x and y as window pixels; the other setPosition overloads do not clear it.
     */
    public void setPosition(float x, float y) {
        position[0] = x;
        position[1] = y;
        positionInPlane = true;
    }

    /**
     * Adds a drag to the user offset only while the text, at the position last stored by
     * locateObject, stays inside the graphic cell, using the size from the last 2D draw. With a
     * cell right edge of 500, sizeX 40 and textPositionX 470, a rightward drag is dropped because
     * 470 is not below 460.
     */
    public void shift(int mdx, int mdy) {
        if (mdx > 0 && textPositionX < (graphicCell.getRight() - sizeX)) {
            shiftx += mdx;
        } else if (mdx < 0 && textPositionX > graphicCell.getLeft()) {
            shiftx += mdx;
        }
        if (mdy > 0 && (textPositionY + shifty) < (graphicCell.getTop() - sizeY)) {
            shifty += mdy;
        } else if (mdy < 0 && textPositionY > graphicCell.getButtom()) {
            shifty += mdy;
        }
    }

    /**
     * Keeps the anchor on the selected element when its component moves.
     */
    public void receiveNotificationOnCoordinateChange(GraphicComponent gc) {
        super.receiveNotificationOnCoordinateChange(gc);
        if (selectedItems.length > 0) {
            selectedItems[0].getCoordinates(position);
        }
    }

    /**
     * The opaque pass draws nothing; the label appears only in the transparent or the 2D pass.
     */
    public void draw() {
    }

    public void drawTransparentPart() {
        if (!visible || hasInvisibleItem()) {
            return;
        }
        presetTextDraw();
        gl.glEnable(gl.GL_BLEND);
        // Temporary GeomCalc vector handle for the renderer, freed at the end of the method.
        int pos = GeomCalc.newVector(position);
        setColor();
        // An explicit text takes precedence over the element's description.
        if (text != null) {
            gltext.drawLabel3D(pos, text, irm);
        } else if (selectedItems[0] != null) {
            gltext.drawLabel3D(pos, selectedItems[0].getDescription(), irm);
        }
        gl.glDisable(gl.GL_BLEND);
        GeomCalc.deleteVector(pos);
    }

    /**
     * Exactly one of the two passes is reported, as chosen by draw2D.
     */
    public boolean hasTransparentPart() {
        return !draw2D;
    }

    public boolean has2DPart() {
        return draw2D;
    }

    public float getZCoordinateTo2DPart() {
        return position[2];
    }

    public void draw2DPart() {
        if (!visible || hasInvisibleItem()) {
            return;
        }
        presetTextDraw();
        // Lighting is off while the text is drawn and is turned back on at the end.
        gl.glDisable(gl.GL_LIGHTING);
        int pos = GeomCalc.newVector(position);
        setColor();
        if (text != null) {
            if (positionInPlane) {
                // Coordinates are truncated to int pixels, so 12.7 becomes 12.
                gltext.drawLabelRelatively(gl.GL_RENDER, 0, 0, (int) position[0], (int) position[1], text, shiftx, shifty, drawRelation);
            } else {
                gltext.drawLabelRelatively(gl.GL_RENDER, 0, 0, pos, text, shiftx, shifty, drawRelation);
            }
        } else if (selectedItems[0] != null) {
            gltext.drawLabelRelatively(gl.GL_RENDER, 0, 0, pos, selectedItems[0].getDescription(), shiftx, shifty, drawRelation);
        }
        // The drawn width and height feed picking in locateObject and the bounds checks in shift.
        sizeX = gltext.getLastWidth();
        sizeY = gltext.getLastHeight();
        GeomCalc.deleteVector(pos);
        gl.glEnable(gl.GL_LIGHTING);
    }

    /**
     * With no element, the label is hidden only when it has no text; with an element, that
     * element's visibility decides even when a text is set.
     */
    public boolean hasInvisibleItem() {
        if (selectedItems[0] == null) {
            return (text == null);
        }
        return !selectedItems[0].isVisible();
    }

    /**
     * Sends only flagged properties to the renderer and clears their flags; a null background or
     * border removes it. Needs gltext, so it runs after presetTextDraw.
     */
    private void setColor() {
        if (foregroundColorChanged) {
            if (active) {
                gltext.setForegroundColor(Colors.selected);
            } else {
                gltext.setForegroundColor(foregroundColor);
            }
            foregroundColorChanged = false;
        }
        if (backgroundColorChanged) {
            if (backgroundColorMode == BACKGROUND_MODE_NONE) {
                gltext.setBackgroundColor(null);
            } else {
                gltext.setBackgroundColor(backgroundColor);
            }
            backgroundColorChanged = false;
        }
        if (borderColorChanged) {
            if (borderColorMode == BORDER_MODE_NONE) {
                gltext.setBorderColor(null);
            } else {
                gltext.setBorderColor(borderColor);
            }
            borderColorChanged = false;
        }
    }

    /** returns -1 if the given coordinates do not fall on the monitor
    * because objects are not visible during the picking a picking map
    * of this monitor has to be created
    */
    public double locateObject(int ex, int ey) {
        // Picking needs the 2D pass and an existing renderer, so nothing can be picked before the
        // first 2D draw.
        if (!draw2D || gltext == null) {
            return -1;
        }
        // Converts the renderer's cell-relative text position to window coordinates and keeps it
        // for shift.
        textPositionX = gltext.getTextPositionX() + graphicCell.getLeft();
        textPositionY = gltext.getTextPositionY() + graphicCell.getButtom();
        // The bounds are strict. With a cell left of 100 and a text position of 20, the text
        // starts at 120; with sizeX 40, an ex of 130 hits horizontally, while 160 misses because
        // 160 - 120 is not below 40.
        boolean picked = ex > textPositionX && ((ex - textPositionX) < sizeX)
                && (ey > textPositionY) && ((ey - textPositionY) < sizeY);
        if (picked) {
            // Records this label as the picked element before returning pickedIndicator().
            pickedItem = new ComponentElement(this, ITEM_COUNT, 0);
        }
        return picked ? pickedIndicator() : -1;
    }

    /**
     * Named sizes set both font and scale, ignoring case. Any other string is parsed as a scale
     * alone and keeps the font, so "0.75" gives a scale of 0.75; an unparseable string prints its
     * stack trace and changes nothing. An existing renderer gets the values at once, otherwise
     * presetTextDraw applies them.
     */
    protected void setLabelSize(String size) {
        if (size.equalsIgnoreCase("Small")) {
            labelSize = SMALL_FONT_SIZE;
            labelScale = .25f;
        } else if (size.equalsIgnoreCase("Medium")) {
            labelSize = MEDIUM_FONT_SIZE;
            labelScale = .5f;
        } else if (size.equalsIgnoreCase("Large")) {
            labelSize = LARGE_FONT_SIZE;
            labelScale = 1f;
        } else {
            try {
                labelScale = Float.parseFloat(size);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (gltext != null) {
            gltext.setFont(labelSize);
            gltext.setScale(labelScale);
        }
    }

    public void setRelativeXCoordinate(float relPosition) {
        relativeX = relPosition;
    }

    public void setRelativeYCoordinate(float relPosition) {
        relativeY = relPosition;
    }

    /**
     * Returns the live array, not a copy; MeasurementMonitor uses it as its drawing color.
     */
    public byte[] getForegroundColor() {
        return foregroundColor;
    }

    public void setForegroundColor(Color c) {
        // Halving maps 0-255 into 0-127, so a red of 255 is stored as 127.
        foregroundColor[0] = (byte) (c.getRed() / 2);
        foregroundColor[1] = (byte) (c.getGreen() / 2);
        foregroundColor[2] = (byte) (c.getBlue() / 2);
        Colors.checkRange(foregroundColor);
        foregroundColorChanged = true;
        // Rederives the border when a foreground-based border mode is active.
        setBorderColor();
    }

    public byte[] getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color c) {
        // A null color switches the background off but keeps the stored color; a non-null color
        // does not switch it back on.
        if (c == null) {
            setBackgroundColorMode(BACKGROUND_MODE_NONE);
            return;
        }
        backgroundColor[0] = (byte) (c.getRed() / 2);
        backgroundColor[1] = (byte) (c.getGreen() / 2);
        backgroundColor[2] = (byte) (c.getBlue() / 2);
        Colors.checkRange(backgroundColor);
        backgroundColorChanged = true;
        setBorderColor();
    }

    public void setBackgroundColorMode(int mode) {
        // Setting the same mode is a no-op, so no redundant resend is flagged.
        if (backgroundColorMode == mode) {
            return;
        }
        backgroundColorMode = mode;
        backgroundColorChanged = true;
    }

    public byte[] getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(Color c) {
        // Setting a border color always selects the own-color mode.
        if (borderColorMode != BORDER_MODE_OWN_COLOR) {
            borderColorMode = BORDER_MODE_OWN_COLOR;
        }
        borderColor[0] = (byte) (c.getRed() / 2);
        borderColor[1] = (byte) (c.getGreen() / 2);
        borderColor[2] = (byte) (c.getBlue() / 2);
        borderColorChanged = true;
    }

    public void setBorderColorMode(int mode) {
        if (borderColorMode == mode) {
            return;
        }
        borderColorMode = mode;
        // For NONE, setBorderColor() falls through both branches and flags the change, so setColor
        // removes the border. For OWN_COLOR it returns without flagging, so setDrawProperty raises
        // the flag itself when Label.Border is true.
        setBorderColor();
    }

    private void setBorderColor() {
        if (borderColorMode == BORDER_MODE_OWN_COLOR) {
            return;
        }
        if (borderColorMode == BORDER_MODE_FOREGROUND_COLOR) {
            // Copies all four bytes, alpha included.
            System.arraycopy(foregroundColor, 0, borderColor, 0, 4);
        } else if (borderColorMode == BORDER_MODE_BRIGHTER_FOREGROUND) {
            Colors.brighter(borderColor, foregroundColor);
        }
        borderColorChanged = true;
    }

    public void setLabel2DDrawing(boolean mode) {
        draw2D = mode;
    }

    /** if set, the draw properties passed to setDrawProperty are ignored
    */
    public void ignoreDrawProperties(boolean mode) {
        ignoreDrawProperties = mode;
    }

    public void setDrawProperty(String key,
            String propertyValue) throws Exception {
        // When ignoring, every key is dropped, Label.Size included.
        if (ignoreDrawProperties) {
            return;
        }
        // Only the size is also recorded through storeDrawProperty, and unknown keys are ignored.
        // Color.decode throws NumberFormatException on a malformed value, and that exception
        // reaches the caller.
        if (key.equals("Label.Size")) {
            setLabelSize(propertyValue);
            this.storeDrawProperty(key, propertyValue);
        } else if (key.equals("Label.ForegroundColor")) {
            setForegroundColor(Color.decode(propertyValue));
        } else if (key.equals("Label.BackgroundColor")) {
            setBackgroundColor(Color.decode(propertyValue));
        } else if (key.equals("Label.Background")) {
            // Boolean.valueOf is true only for "true" in any case, so any other value turns the
            // background off.
            if (Boolean.valueOf(propertyValue)) { //default setting
                setBackgroundColorMode(BACKGROUND_MODE_OWN_COLOR);
            } else {
                setBackgroundColorMode(BACKGROUND_MODE_NONE);
            }
        } else if (key.equals("Label.BorderColor")) {
            setBorderColor(Color.decode(propertyValue));
        } else if (key.equals("Label.Border")) {
            if (Boolean.valueOf(propertyValue)) {//default setting
                setBorderColorMode(BORDER_MODE_OWN_COLOR);
                borderColorChanged = true;
            } else {
                setBorderColorMode(BORDER_MODE_NONE);
            }
        } else if (key.equals("Label.Draw2D")) {
            setLabel2DDrawing(Boolean.valueOf(propertyValue));
        } else if (key.equals("Label.DrawRelation")) {
            drawRelation = (Boolean.valueOf(propertyValue));
        }
    }
}
