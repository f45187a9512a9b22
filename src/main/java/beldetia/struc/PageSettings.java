package beldetia.struc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * holds multipage settings of the molecule
 */
public class PageSettings implements Externalizable {
    /** For serialization */
    static final long serialVersionUID = -7674028514396457694L;
    
    /**
     * Multipage layout of the molecule drawing. The field order must match the order used in
     * readExternal and writeExternal.
     */
    private boolean enabled;
    private int selectedPage;
    private int columnCount;
    private int rowCount;
    private double width;
    private double height;

    private DPoint3 upperLeftPoint;

    private double leftMargin;
    private double topMargin;
    private double rightMargin;
    private double bottomMargin;

    /**
     * The default height and the top and bottom margins are negative, while the width and the left
     * and right margins are positive. reset() repeats these values.
     */
    public PageSettings() {
        enabled = false;
        selectedPage = 0;
        columnCount = 1;
        rowCount = 1;
        width = 26.308333333333334;
        height = -40.65833333333334;
        leftMargin = 4.2;
        rightMargin = 4.2;
        topMargin = -4.2;
        bottomMargin = -4.2;
        upperLeftPoint = new DPoint3(-12.425, 10.091666666666667, 0.0);
    }
    
    public Object clone() {
        PageSettings clone = new PageSettings();
        clone.enabled = enabled;
        clone.selectedPage = selectedPage;
        clone.columnCount = columnCount;
        clone.rowCount = rowCount;
        clone.width = width;
        clone.height = height;
        clone.leftMargin = leftMargin;
        clone.rightMargin = rightMargin;
        clone.topMargin = topMargin;
        clone.bottomMargin = bottomMargin;
        // The point is copied so the clone does not share it with this object.
        clone.upperLeftPoint = new DPoint3(upperLeftPoint.x, upperLeftPoint.y, upperLeftPoint.z);
        return clone;
    }

    /**
     * returns the selected page
     */
    public int getSelectedPage() {
        return selectedPage;
    }

    /**
     * sets the selected page
     */
    public void setSelectedPage(int page) {
        this.selectedPage = page;
    }

    /**
     * returns the column count
     * 
     * @return column count
     */
    public int getColumnCount() {
        return columnCount;
    }

    /**
     * sets the column count
     * 
     * @param columnCount
     *            column count
     */
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    /**
     * returns the row count
     * 
     * @return row count
     */
    public int getRowCount() {
        return rowCount;
    }

    /**
     * sets the row count
     * 
     * @param rowCount
     *            row count
     */
    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    /**
     * returns the height
     * 
     * @return height
     */
    public double getHeight() {
        return height;
    }

    /**
     * sets the height
     * 
     * @param height
     *            height
     */
    public void setHeight(double height) {
        this.height = height;
    }

    /**
     * returns the upper left point as DPoint3
     * 
     * @return upper left point
     */
    public DPoint3 getUpperLeftPoint() {
        // Returns the stored instance, so changes made by the caller affect these settings.
        return upperLeftPoint;
    }

    /**
     * sets the upper left point as DPoint3
     * 
     * @param upperLeftPoint
     *            upper left point
     */
    public void setUpperLeftPoint(DPoint3 upperLeftPoint) {
        this.upperLeftPoint= upperLeftPoint;
    }

    /**
     * returns the width
     * 
     * @return width
     */
    public double getWidth() {
        return width;
    }

    /**
     * sets the width
     * 
     * @param width
     *            width
     */
    public void setWidth(double width) {
        this.width = width;
    }

    /**
     * returns true if multipage is enabled
     * 
     * @return true if multipage is enabled
     */
    public boolean isMultiPageEnabled() {
        // Multipage needs both the enabled flag and positive row and column counts. For example,
        // enabled with 0 rows gives false.
        return getColumnCount() > 0 && getRowCount() > 0 && enabled;
    }

    /**
     * return the enabled flag
     * 
     * @return the enabled flag
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * set the enabled flag
     * 
     * @param enabled
     *            the enabled flag
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * returns the bottom margin
     * 
     * @return the bottom margin
     */
    public double getBottomMargin() {
        return bottomMargin;
    }

    /**
     * sets the bottom margin
     * 
     * @param bottomMargin
     *            the bottom margin
     */
    public void setBottomMargin(double bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    /**
     * returns the left margin
     * 
     * @return the left margin
     */
    public double getLeftMargin() {
        return leftMargin;
    }

    /**
     * sets the left margin
     * 
     * @param leftMargin
     *            the left margin
     */
    public void setLeftMargin(double leftMargin) {
        this.leftMargin = leftMargin;
    }

    /**
     * returns the right margin
     * 
     * @return the right margin
     */
    public double getRightMargin() {
        return rightMargin;
    }

    /**
     * sets the right margin
     * 
     * @param rightMargin
     *            the right margin
     */
    public void setRightMargin(double rightMargin) {
        this.rightMargin = rightMargin;
    }

    /**
     * returns the top margin
     * 
     * @return the top margin
     */
    public double getTopMargin() {
        return topMargin;
    }

    /**
     * sets the top margin
     * 
     * @param topMargin
     *            the top margin
     */
    public void setTopMargin(double topMargin) {
        this.topMargin = topMargin;
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads fields in the same order writeExternal writes them. Changing either method alone
        // corrupts the stream.
        enabled = in.readBoolean();
        selectedPage = in.readInt();
        columnCount = in.readInt();
        rowCount = in.readInt();
        width = in.readDouble();
        height = in.readDouble();
        leftMargin = in.readDouble();
        rightMargin = in.readDouble();
        topMargin = in.readDouble();
        bottomMargin = in.readDouble();
        // Reads into the existing point, which relies on upperLeftPoint being non-null, as the
        // no-argument constructor used by Externalizable ensures.
        upperLeftPoint.readExternal(in);
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeBoolean(enabled);
        out.writeInt(selectedPage);
        out.writeInt(columnCount);
        out.writeInt(rowCount);
        out.writeDouble(width);
        out.writeDouble(height);
        out.writeDouble(leftMargin);
        out.writeDouble(rightMargin);
        out.writeDouble(topMargin);
        out.writeDouble(bottomMargin);
        upperLeftPoint.writeExternal(out);
    }

    /**
     * Restores the constructor defaults except upperLeftPoint, which keeps its current value.
     */
    public void reset() {
        enabled= false;
        selectedPage= 0;
        columnCount= 1;
        rowCount= 1;
        width = 26.308333333333334;
        height = -40.65833333333334;
        leftMargin = 4.2;
        rightMargin = 4.2;
        topMargin = -4.2;
        bottomMargin = -4.2;
    }
}
