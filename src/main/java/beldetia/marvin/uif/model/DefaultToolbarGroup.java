/*
 * Tool bar model that adds a button style and a place (anchor, row and index within the row) to an
 * item group. Each setter fires a property change carrying the old and the new value. The four
 * values follow the group's own data in the external form.
 */
package beldetia.marvin.uif.model;

import beldetia.marvin.uif.util.SerialUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Default tool bar model. The placement starts unset: no anchor, row and index -1.
 */
public class DefaultToolbarGroup extends DefaultItemGroup implements ToolBarGroup {

    private static final long serialVersionUID = 0L;

    private int buttonStyle;
    private String anchor;
    /**
     * Row and index stay -1 until a position is assigned.
     */
    private int row = -1;
    private int index = -1;

    public DefaultToolbarGroup() {
        this(null);
    }

    public DefaultToolbarGroup(String id) {
        super(id);
    }

    public int getButtonStyle() {
        return buttonStyle;
    }

    public void setButtonStyle(int style) {
        int old = buttonStyle;
        buttonStyle = style;
        firePropertyChange("style", old, style);
    }

    public String getAnchor() {
        return anchor;
    }

    public void setAnchor(String anchor) {
        String old = this.anchor;
        this.anchor = anchor;
        firePropertyChange("anchor", old, anchor);
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        int old = this.row;
        this.row = row;
        firePropertyChange("row", old, row);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        int old = this.index;
        this.index = index;
        firePropertyChange("index", old, index);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        buttonStyle = in.readInt();
        anchor = SerialUtils.readString(in);
        row = in.readInt();
        index = in.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(buttonStyle);
        SerialUtils.writeString(out, anchor);
        out.writeInt(row);
        out.writeInt(index);
    }
}
