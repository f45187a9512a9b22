package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * <p>
 * A non-editable text box showing a name.
 * </p>
 * <p>
 * Superscripts can be marked in the text given to <code>setText</code>
 * with the pattern <code>^{...}</code>.
 * </p>
 */
public class MNameTextBox extends MTextBox {

    private static final long serialVersionUID = 6302424343157644471L;

    /** total inventory number of the text box */
    private transient long grinv = -1;

    /** whether the box still follows automatic resizing */
    private transient boolean autoResize = true;

    /** whether the box still follows automatic alignment */
    private transient boolean autoAlign = true;

    private transient double preferredWidth = 10d;

    /**
     * Creates a new instance of <code>MNameTextBox</code> as a copy of another <code>MNameTextBox</code>.
     * <i>Used by subclass to implement the cloning method.</i>
     * @param other a <code>MNameTextBox</code> to copy all properties from it
     */
    protected MNameTextBox(MNameTextBox other) {
        super(other);
        this.grinv = other.grinv;
        this.autoResize = other.autoResize;
        this.autoAlign = other.autoAlign;
        this.preferredWidth = other.preferredWidth;
    }

    /**
     * Only minimal initialization. <code>MTextBox</code> constructor is used for graphics essentials,
     * and plus inventory number is set to be undefined.
     */
    public MNameTextBox() {
        grinv = -1;
    }

    // for documentation see MObject
    public Object clone() {
        return new MNameTextBox(this);
    }

    /**
     * Name text boxes are not editable at run-time at all.
     * @return <code>false</code>
     */
    public boolean isEditable() {
        return false;
    }

    /**
     * Calculates its graphical width from the strings of its document's sections,
     * limited by the preferred width.
     * Returns the preferred width when the parameter <code>Graphics2D</code> object is <code>null</code>.
     * @param graphics2D a <code>Graphics2D</code> instance used to calculate the graphical width
     * @param fontScale tha fontScale <code>double</code> of the object
     * @return the graphical width
     */
    public double calcWidth(Graphics2D graphics2D, double fontScale) {
        if (graphics2D == null) {
            return preferredWidth;
        }

        // empty box take some room probably
        double w = 0.4;
        MTextDocument doc = getTextDocument();
        for (int i = 0; i < doc.getSectionCount(); i++) {
            MTextDocument.Section s = doc.getSection(i);
            Rectangle2D bounds = s.getFontMetrics(graphics2D,
                    doc.getDefaultFont()).getStringBounds(s.getString(),
                    graphics2D);
            // The width is scaled by 1.54 times the font scale, then capped at the preferred
            // width.
            w += bounds.getWidth() / (getFontScale() * 1.54);
        }

        return (w < preferredWidth ? w : preferredWidth);
    }

    /**
     * Sets new current width of the text box, scaled by 1.05.
     * @param w the new width
     */
    public void setCurrentWidth(double w) {
        // The 1.05 factor here adds a 5% margin to the width that is stored.
        currentWidth = w * 1.05;
    }

    /**
     * Sets the method of auto height.
     * @param autoHeight <code>true</code> to set it, otherwise <code>false</code>
     */
    public void setAutoHeight(boolean autoHeight) {
        this.autoHeight = autoHeight;
    }

    /**
     * Sets the text to the given string. String is parsed in order to find
     * the parts to be shown as superscripts.
     * They are indicated by patterns "^{" and "}" around the string:
     * "string^{superscript}string".
     * @param newText the new string
     */
    public void setText(String newText) {
        MTextDocument doc = getTextDocument();
        // setting the formatting, ^{superscript}

        MTextAttributes plainAttrs = MTextAttributes.DEFAULT;
        // Superscripts get their own attributes at 0.7 of the base size and 0.6 vertical shift.
        MTextAttributes attr = new MTextAttributes(plainAttrs.getSet(),
                1, plainAttrs.getForeground(),
                plainAttrs.getBaseFont(),
                0.7, plainAttrs.getDx(), 0.6);

        // Clears the whole document first, so the new text replaces the old one rather than being
        // appended.
        doc.remove(0, doc.length());

        // the start index of the not yet processed part of the string
        int pos = 0;

        // index of the next occurrence of "^{"
        int index1 = 0;

        // index of first "}" after "^{", initialised to a non -1 value
        int index2 = 0;

        // Loops until the input ends or a marker goes unmatched; an index of -1 ends the loop.
        while (pos < newText.length() && index1 != -1 && index2 != -1) {
            index1 = newText.indexOf("^{", pos);

            if (index1 != -1) {
                index2 = newText.indexOf("}", index1);

                // append the part before the ^{ as plain text
                doc.append(newText.substring(pos, index1), plainAttrs);

                //mark the part from after the ^{ before the }
                if (index2 != -1 && index1 < index2) {
                    doc.append(newText.substring(index1 + 2, index2), attr);
                }

                //place pos after the }, to look the rest
                if (index2 != -1) {
                    pos = index2 + 1;
                }
            }
        }

        // no more ^{ occurence, append the remaining part
        if (index1 == -1) {
            doc.append(newText.substring(pos, newText.length()), plainAttrs);
        }
    }

    /**
     * Returns the total inventory number of the text.
     * @return it <b>grinv</b>
     */
    public long getGrinv() {
        return grinv;
    }

    /**
     * Sets the total inventory number.
     * @param grinv new total inventory number
     */
    public void setGrinv(long grinv) {
        this.grinv = grinv;
    }

    /**
     * Returns whether the auto resize mode is on. It is switched off
     * when the points of the box are changed.
     * @return it <b>autoResize</b>
     */
    public boolean isAutoResize() {
        return autoResize;
    }

    /**
     * Sets the auto resize mode of the text box.
     * @param autoResize <code>true</code> when auto resize should be used.
     */
    public void setAutoResize(boolean autoResize) {
        this.autoResize = autoResize;
    }

    /**
     * Returns whether the auto align mode is on. It is switched off
     * when a transformation moves the first point of the box.
     * @return it is <b>autoAlign</b>
     */
    public boolean isAutoAlign() {
        return autoAlign;
    }

    /**
     * Sets the auto align mode of the text box.
     * @param autoAlign <code>true</code> when auto align should be used.
     */
    public void setAutoAlign(boolean autoAlign) {
        this.autoAlign = autoAlign;
    }

    /**
     * Returns the preferred width of the object.
     * @return the preferred width
     */
    public double getPreferredWidth() {
        return preferredWidth;
    }

    /**
     * Sets the prefered width of the object, scaled by 1.05.
     *
     * @param preferredWidth the new preferred width
     */
    public void setPreferredWidth(double preferredWidth) {
        // The factor is applied on every call, so reading the value back and setting it again
        // grows it by 5%.
        this.preferredWidth = preferredWidth * 1.05;
    }

    public void transform(CTransform3D trf, int polylinePointCount, CTransform3D ctf1) {

        DPoint3 loc0 = null;

        // The first point is saved before the transform so a move of the box can be detected
        // afterwards.
        if (autoAlign && getPointCount() > 0) {
            loc0 = getPoint(0).getLocation();
        }

        super.transform(trf, polylinePointCount, ctf1);

        // Any change of the first point turns auto alignment off permanently until it is set
        // again.
        if (autoAlign && getPointCount() > 0 && !loc0.equals(getPoint(0).getLocation())) {
            autoAlign = false;
        }

    }

    public void setPoints(MPoint[] pc) {

        MPoint[] oldLoc = null;
        // The old points are captured only when they are needed for the comparison.
        if (autoResize == true) {
            oldLoc = this.getPoints();
        }
        super.setPoints(pc);
        if (autoResize == true) {
            for (int i = this.getPointCount() - 1; i >= 0; i--) {
                // This assumes the new point count is no larger than the old one; any changed
                // point turns auto resize off.
                if (!oldLoc[i].getLocation().equals(this.getPoint(i).getLocation())) {
                    autoResize = false;
                }
            }
        }
    }

    // Attribute keys
    /**
     * Adds the following class specific attribute types to the given list.
     * The newly added keys are:
     * <ul>
     * <li>"autoResize" - "true" or "false"
     * <li>"autoAlign" - "true" or "false"
     * <li>"preferredWidth" - a <code>double</code> number
     * </ul>
     * @param keys a list which will be filled with the attribute types
     */
    public void addAttributeKeys(List<String> keys) {
        super.addAttributeKeys(keys);
        keys.add("autoResize");
        keys.add("autoAlign");
        keys.add("preferredWidth");
    }

    /**
     * Returns the string representing the value of the attribute given by the parameter.
     * @param name attribute name
     * @return the value
     */
    public String getAttribute(String name) {
        String value = super.getAttribute(name);
        if (value != null) {
            return value;
        } else if (name.equalsIgnoreCase("autoResize")) {
            return autoResize ? "true" : "false";
        } else if (name.equalsIgnoreCase("autoAlign")) {
            return autoAlign ? "true" : "false";
        } else if (name.equalsIgnoreCase("preferredWidth")) {
            return String.valueOf(preferredWidth);
        } else {
            return null;
        }
    }

    /**
     * Sets the given attribute with the given value.
     * @param name attribute name
     * @param value attribute value
     */
    public void setAttribute(String name, String value) {
        // Names are matched ignoring case; only "true" or "false" are accepted, and others throw.
        if (name.equalsIgnoreCase("autoResize")) {
            if (value.equalsIgnoreCase("true")) {
                autoResize = true;
            } else if (value.equalsIgnoreCase("false")) {
                autoResize = false;
            } else {
                throw new IllegalArgumentException("invalid autoResize attribute " + value);
            }
        } else if (name.equalsIgnoreCase("autoAlign")) {
            if (value.equalsIgnoreCase("true")) {
                autoAlign = true;
            } else if (value.equalsIgnoreCase("false")) {
                autoAlign = false;
            } else {
                throw new IllegalArgumentException("invalid autoAlign attribute " + value);
            }
        } else if (name.equalsIgnoreCase("preferredWidth")) {
            // Stored as given here, without the 1.05 factor that setPreferredWidth applies.
            preferredWidth = Double.valueOf(value);
        } else {
            super.setAttribute(name, value);
        }
    }

    public String getPreBreakingChars() {
        return "[{(";
    }

    public String getBreakingChars() {
        return " \t-]}),";
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        // Versioned like the other graphics objects, and only version 0 is accepted on reading.
        s.writeByte(0); // version
        s.writeLong(grinv);
        s.writeBoolean(autoResize);
        s.writeBoolean(autoAlign);
        s.writeDouble(preferredWidth);
    }

    private void readObject(ObjectInputStream s)
                        throws ClassNotFoundException, IOException {
        // version
        byte ver = s.readByte();
        if (ver > 0) {
            throw new IOException("Cannot deserialize text object with "
                                + "future version (" + ver + ")");
        }

        grinv = s.readLong();
        autoResize = s.readBoolean();
        autoAlign = s.readBoolean();
        preferredWidth = s.readDouble();
    }
}
