/*
 * Represents one Markush feature as an integer type code plus an integer array, with equality and
 * hashing defined over both. Both constructors build the same cached hash from the type followed
 * by the data, so a feature built either way is equal to and hashes like the other. toString
 * renders the type as a two-letter code and the data as 1-based indices.
 */
package beldetia.sss.search;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This class holds information of a feature in a Markush structure.
 */
public class MarkushFeature implements Serializable {

    static final long serialVersionUID = 8770437891053649928L;

    public static final int RGROUP = 6;
    public static final int LINKNODE = 3;
    public static final int REPUNIT = 5;
    public static final int ATOMLIST = 1;
    public static final int BONDLIST = 2;
    public static final int MULTIBOND = 4;

    /**
     * The data array is kept by reference and the hash is computed only once, so callers must not
     * change the array after construction or equals and hashCode will disagree.
     */
    private int type;
    private int[] data;
    private int hashCode;
    
    public MarkushFeature(int type, int[] data) {
        this.type = type;
        this.data = data;
        // Builds {type, data...} so this hash equals the one the varargs constructor takes
        // directly from its arguments.
        int[] hash = new int[data.length+1];
        hash[0] = type;
        System.arraycopy(data, 0, hash, 1, data.length);
        
        hashCode = Arrays.hashCode(hash);
    }
    
    /**
     * The first argument is the type and the rest are the data. For example, (1, 4, 7) gives
     * ATOMLIST with data {4, 7}. It needs at least one argument, since args[0] is read
     * unconditionally.
     */
    public MarkushFeature(int ... args) {
        this.type = args[0];
        this.data = new int[args.length - 1];
        System.arraycopy(args, 1, data, 0, data.length);
        hashCode = Arrays.hashCode(args);
    }
    
    public boolean equals(Object o) {
        // A null argument fails instanceof, so no separate null check is needed.
        if (! (o instanceof MarkushFeature) ) {
            return false;
        }
        MarkushFeature mf = (MarkushFeature) o;
        if (type != mf.type) {
            return false;
        }
        if (data.length != mf.data.length) {
            return false;
        }
        for (int i=0; i<data.length; ++i) {
            if (data[i] != mf.data[i]) {
                return false;
            }
        }
        return true;
    }
    
    public int hashCode() {
        return hashCode;
    }
    
    public int getType() {
        return type;
    }
    
    public int[] getData() {
        return data;
    }
    
    private static String getTypeString(int type) {
        switch (type) {
        case ATOMLIST:
            return "AL";
        case BONDLIST:
            return "BL";
        case MULTIBOND:
            return "MB";
        case LINKNODE:
            return "LN";
        case REPUNIT:
            return "RU";
        case RGROUP:
            return "RG";
        }
        return null;
    }
    
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // An unknown type maps to null, which StringBuffer appends as the text "null".
        buffer.append(getTypeString(type));
        buffer.append(":");
        for (int i=0; i<data.length; ++i) {
            // Data is stored 0-based but printed 1-based. For example, ATOMLIST with {4, 7} prints
            // "AL:5;8;".
            buffer.append(""+(data[i]+1));
            buffer.append(";");
        }
        return buffer.toString();
    }

}
