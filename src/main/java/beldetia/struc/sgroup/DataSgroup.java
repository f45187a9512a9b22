package beldetia.struc.sgroup;

import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Data S-group: a named data field (with value, units and query) attached to a set of atoms,
 * or to the parent S-group when it has no atoms.
 */
public class DataSgroup extends Sgroup {
    private static final long serialVersionUID = 5170214402914917523L;

    /** Field type: formatted (F). */
    public static final int FT_FORMATTED = 1;
    /** Field type: numeric (N). */
    public static final int FT_NUMERIC = 2;
    /** Field type: text (T). */
    public static final int FT_TEXT = 3;
    /** Field type: URL (U). */
    public static final int FT_URL = 4;

    private static final String FIELD_TYPE_CODES = " FNTU";

    private transient String fieldName = null;
    private transient int fieldType = 0;
    private transient String units = null;
    private transient List<String> dataLines = new ArrayList<String>();
    private transient String queryCode = null;
    private transient String queryOp = null;
    private transient String context = null;
    private transient double x = 0;
    private transient double y = 0;
    private transient boolean positionSet = false;
    private transient boolean dataDetached = true;
    private transient boolean absolutePlacement = true;
    private transient boolean unitDisplayed = false;
    private transient int displayedChars = 0;
    private transient int displayedLines = 0;
    private transient char tag = ' ';
    private transient int pos = 0;

    public DataSgroup(Molecule mol) {
        super(mol, ST_DATA);
    }

    protected DataSgroup(DataSgroup src, Molecule mol, Sgroup parent, int[] atomTraflo) {
        super(src, mol, parent, atomTraflo);
        fieldName = src.fieldName;
        fieldType = src.fieldType;
        units = src.units;
        dataLines = new ArrayList<String>(src.dataLines);
        queryCode = src.queryCode;
        queryOp = src.queryOp;
        context = src.context;
        x = src.x;
        y = src.y;
        positionSet = src.positionSet;
        dataDetached = src.dataDetached;
        absolutePlacement = src.absolutePlacement;
        unitDisplayed = src.unitDisplayed;
        displayedChars = src.displayedChars;
        displayedLines = src.displayedLines;
        tag = src.tag;
        pos = src.pos;
    }

    protected Sgroup cloneSgroup(Molecule mol, Sgroup parent, int[] atomTraflo) {
        return new DataSgroup(this, mol, parent, atomTraflo);
    }

    public boolean hasBrackets() {
        return false;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String s) {
        fieldName = s;
    }

    /**
     * Returns the field type: 1 formatted, 2 numeric, 3 text, 4 URL, 0 not set.
     */
    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int t) {
        fieldType = t;
    }

    /**
     * Sets the field type from its code F, N, T or U; <tt>null</tt> keeps the current type.
     */
    public void setFieldType(String s) {
        if (s == null || s.length() == 0) {
            return;
        }
        int t = FIELD_TYPE_CODES.indexOf(Character.toUpperCase(s.charAt(0)));
        fieldType = t > 0 ? t : 0;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String s) {
        units = s;
    }

    /**
     * Returns the data: the data lines joined by newlines, or <tt>null</tt> if there is none.
     */
    public String getData() {
        if (dataLines.isEmpty()) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < dataLines.size(); ++i) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(dataLines.get(i));
        }
        return sb.toString();
    }

    /**
     * Sets the data; newlines separate the data lines.
     */
    public void setData(String s) {
        dataLines.clear();
        if (s == null) {
            return;
        }
        int start = 0;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', start)) {
            dataLines.add(s.substring(start, i));
            start = i + 1;
        }
        dataLines.add(s.substring(start));
    }

    public void addDataLine(String s) {
        dataLines.add(s);
    }

    public int getDataLineCount() {
        return dataLines.size();
    }

    public String getDataLine(int i) {
        return dataLines.get(i);
    }

    public String getQueryCode() {
        return queryCode;
    }

    public void setQueryCode(String s) {
        queryCode = s;
    }

    public String getQueryOp() {
        return queryOp;
    }

    public void setQueryOp(String s) {
        queryOp = s;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String s) {
        context = s;
    }

    /**
     * Returns the stored x coordinate: absolute, or relative to the middle of the objects.
     */
    public double getX() {
        return x;
    }

    public void setX(double d) {
        x = d;
        positionSet = true;
    }

    public double getY() {
        return y;
    }

    public void setY(double d) {
        y = d;
        positionSet = true;
    }

    public boolean isDataDetached() {
        return dataDetached;
    }

    public void setDataDetached(boolean b) {
        dataDetached = b;
    }

    public boolean isAbsolutePlacement() {
        return absolutePlacement;
    }

    /**
     * Switches between absolute and relative placement, keeping the label where it is.
     */
    public void setAbsolutePlacement(boolean b) {
        if (b == absolutePlacement) {
            return;
        }
        DPoint3 p = getAbsoluteXY();
        absolutePlacement = b;
        if (p != null) {
            setAbsoluteXY(p);
        }
    }

    public boolean isUnitDisplayed() {
        return unitDisplayed;
    }

    public void setUnitDisplayed(boolean b) {
        unitDisplayed = b;
    }

    /**
     * Returns the number of characters displayed per line, 0 for all.
     */
    public int getDisplayedChars() {
        return displayedChars;
    }

    public void setDisplayedChars(int n) {
        displayedChars = n;
    }

    /**
     * Returns the number of lines displayed, 0 for all.
     */
    public int getDisplayedLines() {
        return displayedLines;
    }

    public void setDisplayedLines(int n) {
        displayedLines = n;
    }

    /**
     * Returns the tag character, a space if none.
     */
    public char getTag() {
        return tag;
    }

    public void setTag(char c) {
        tag = c;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int p) {
        pos = p;
    }

    /**
     * Puts the middle of the objects the data belongs to into <tt>p</tt>: the center of the
     * atoms, or of the parent S-group's atoms if this group has none.
     */
    public void getObjectsMiddle(DPoint3 p) {
        Sgroup sg = this;
        while (sg != null && sg.getAtomCount() == 0) {
            sg = sg.getParentSgroup();
        }
        if (sg == null) {
            p.x = 0;
            p.y = 0;
            p.z = 0;
        } else {
            sg.getSgroupGraph().calcCenter(p);
        }
    }

    /**
     * Returns the absolute position of the label, or <tt>null</tt> if it was never set.
     */
    public DPoint3 getAbsoluteXY() {
        if (!positionSet) {
            return null;
        }
        if (absolutePlacement) {
            return new DPoint3(x, y, 0);
        }
        DPoint3 p = new DPoint3();
        getObjectsMiddle(p);
        p.x += x;
        p.y += y;
        p.z = 0;
        return p;
    }

    /**
     * Sets the absolute position of the label.
     */
    public void setAbsoluteXY(DPoint3 p) {
        setAbsoluteXY(p.x, p.y);
    }

    public void setAbsoluteXY(double ax, double ay) {
        if (absolutePlacement) {
            x = ax;
            y = ay;
        } else {
            DPoint3 m = new DPoint3();
            getObjectsMiddle(m);
            x = ax - m.x;
            y = ay - m.y;
        }
        positionSet = true;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0); // version
        out.writeObject(fieldName);
        out.writeInt(fieldType);
        out.writeObject(units);
        out.writeInt(dataLines.size());
        for (int i = 0; i < dataLines.size(); ++i) {
            out.writeObject(dataLines.get(i));
        }
        out.writeObject(queryCode);
        out.writeObject(queryOp);
        out.writeObject(context);
        out.writeDouble(x);
        out.writeDouble(y);
        out.writeBoolean(positionSet);
        out.writeBoolean(dataDetached);
        out.writeBoolean(absolutePlacement);
        out.writeBoolean(unitDisplayed);
        out.writeInt(displayedChars);
        out.writeInt(displayedLines);
        out.writeChar(tag);
        out.writeInt(pos);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        byte version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize data Sgroup with future version ("
                                  + version + ")");
        }
        fieldName = (String) in.readObject();
        fieldType = in.readInt();
        units = (String) in.readObject();
        int n = in.readInt();
        dataLines = new ArrayList<String>(n);
        for (int i = 0; i < n; ++i) {
            dataLines.add((String) in.readObject());
        }
        queryCode = (String) in.readObject();
        queryOp = (String) in.readObject();
        context = (String) in.readObject();
        x = in.readDouble();
        y = in.readDouble();
        positionSet = in.readBoolean();
        dataDetached = in.readBoolean();
        absolutePlacement = in.readBoolean();
        unitDisplayed = in.readBoolean();
        displayedChars = in.readInt();
        displayedLines = in.readInt();
        tag = in.readChar();
        pos = in.readInt();
    }
}
