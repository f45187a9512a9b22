package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MProp;
import beldetia.struc.MTransformable;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Standard mid level representation of an atomwise collection of 3D coordinates.
 */
public class MHCoords3DProp extends MProp implements MTransformable {

    private static final long serialVersionUID = 6646271128663088908L;

    /**
     * Keys are atom indices as Integer, values are DPoint3 arrays; the map is rebuilt in
     * readObject because it is transient.
     */
    private transient HashMap coordMap = new HashMap();


    /**
     * Creates an <tt>MHCoords3DProp</tt> object with a given <tt>Map</tt>.
     * @param map a map of the coordinates
     * @param mol the molecule
     */
    public MHCoords3DProp(Map map, MoleculeGraph mol) {
        Iterator it = map.keySet().iterator();
        MolAtom atom;
        while (it.hasNext()) {
            atom = (MolAtom)it.next();
            DPoint3[] dp = (DPoint3[])map.get(atom);
            // Atoms are stored by their index in mol, so the map depends on the atom order at
            // construction time.
            coordMap.put(new Integer(mol.indexOf(atom)), dp);
        }
        // Records the molecule's grinv change count, tying the property to its current
        // coordinates.
        setCoordDependent(mol.getGrinvCC());
    }

    MHCoords3DProp(Map map, long grinvCC) {
        Iterator it = map.keySet().iterator();
        Integer atomIndexInteger;
        while (it.hasNext()) {
            atomIndexInteger = (Integer)it.next();
            DPoint3[] dp = (DPoint3[])map.get(atomIndexInteger);
            // The point arrays are shared, not copied, so a clone and its source refer to the same
            // DPoint3 arrays.
            coordMap.put(atomIndexInteger, dp);
        }

        setCoordDependent(grinvCC);
    }

    /**
     * Creates an <tt>MHCoords3DProp</tt> object with the given <tt>String</tt>.
     * @param s a <tt>String</tt> containing the coordinates
     * @exception MolFormatException if a number cannot be parsed
     */
    public MHCoords3DProp(String s) throws MolFormatException {

        /*
         * Whitespace separated entries of the form:
         * [atom index] [number of points] [x] [y] [z] ...
         */

        StringTokenizer st = new StringTokenizer(s, " \t\r\n");

        try {
            while (st.hasMoreTokens()) {
                // Each entry reads index, count, then count x y z triples; a short input makes
                // nextToken throw NoSuchElementException, which is not turned into
                // MolFormatException.
                int atomIndex = Integer.parseInt(st.nextToken());
                int noCoords = Integer.parseInt(st.nextToken());
                DPoint3[] dp = new DPoint3[noCoords];
                for (int i = 0; i < noCoords; i++) {
                    double x = Double.parseDouble(st.nextToken());
                    double y = Double.parseDouble(st.nextToken());
                    double z = Double.parseDouble(st.nextToken());
                    dp[i] = new DPoint3(x, y, z);
                }
                coordMap.put(new Integer(atomIndex), dp);
            }
        } catch (NumberFormatException e) {
            throw new MolFormatException(e);
        }
        // Parsed text has no molecule, so the dependency count is set to 0.
        setCoordDependent((long) 0);
    }


    /**
     * @return the string represenatation of the <tt>MHCoords3DProp</tt>
     */
    public String convertToString(String lineSeparator, int valueOffset) {
        // Entries come in HashMap order, each after a newline, so the result starts with '\n' when
        // the map is not empty.
        StringBuffer result = new StringBuffer();
        Iterator it = coordMap.keySet().iterator();
        Integer atomIndexInteger;
        while (it.hasNext()) {
            atomIndexInteger = (Integer)it.next();
            DPoint3[] dp = (DPoint3[])coordMap.get(atomIndexInteger);
            // every entry starts on a new line
            result.append('\n');

            result.append(atomIndexInteger);
            result.append(' ');
            result.append(dp.length);
            for (int i = 0; i < dp.length; i++) {
                result.append(' ');
                result.append(dp[i].x);
                result.append(' ');
                result.append(dp[i].y);
                result.append(' ');
                result.append(dp[i].z);
            }
        }
        return result.toString();
    }

    /**
     * Returns a clone of the internal <tt>Map</tt> representation of the property.
     * @return the map of atoms and coordinates
     */
    public Object getPropValue() {
        // A shallow clone: callers can change the map itself but share the point arrays.
        return coordMap.clone();
    }

    /**
     * Returns a <tt>Map</tt> representation of the property.
     * Keys: <tt>MolAtom</tt> - atoms of the molecule
     * Values: <tt>DPoint3</tt> arrays
     *
     * @return the map of atoms and coordinates
     */
    public final Map getMap(MoleculeGraph mol) {
        Iterator keys = coordMap.keySet().iterator();
        HashMap tmp = new HashMap();

        while (keys.hasNext()) {
            Integer key = (Integer)keys.next();
            // Indices are turned back into atoms of the given molecule, which must have the same
            // atom order.
            tmp.put(mol.getAtom(key), coordMap.get(key));
        }

        return tmp;
    }

    /**
     * Returns an array of DPoints representing atom coordinates.
     * @return an array of DPoints
     */

    public final DPoint3[] getPoints(int ai) {
        // Returns null for an atom index with no entry.
        return (DPoint3[])coordMap.get(new Integer(ai));
    }

    /**
     * @return the string "MHCoords3D"
     */
    public String getPropType() {
        return "MHCoords3D";
    }

    public String getPropXSDType() {
        return "ENTITY";
    }

    /**
     * Clones this property. The cloned property holds the same coordinates as this property
     *
     * @return the cloned <tt>MHCoords3DProp</tt>
     */
    public MProp cloneProp() {
        return new MHCoords3DProp(coordMap, getGrinvCC());
    }

    public Object clone() {
        return this.cloneProp();
    }

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
    {

        coordMap = new HashMap();

        // Stream layout is entry count, then index, point count and x y z doubles per entry,
        // matching writeObject.
        int size = in.readInt();
        int atomIndex,noCoords;
        double x,y,z;
        for(int i = 0; i < size;i++) {
            atomIndex = in.readInt();
            noCoords = in.readInt();
            DPoint3[] dp = new DPoint3[noCoords];
            for( int j = 0; j < noCoords; j++) {
                x = in.readDouble();
                y = in.readDouble();
                z = in.readDouble();
                dp[j] = new DPoint3(x,y,z);
            }
            coordMap.put(new Integer(atomIndex),dp);
        }

    }

    private void writeObject( ObjectOutputStream out ) throws IOException
    {

        Set set = coordMap.keySet();
        Iterator it = set.iterator();
        int size = set.size();
        int i=0;
        Integer atomIndexInteger;

        out.writeInt(size);
        while(it.hasNext())
        {
            atomIndexInteger = (Integer)it.next();
            DPoint3[] dp = (DPoint3[])coordMap.get(atomIndexInteger);
            out.writeInt(atomIndexInteger.intValue());
            out.writeInt(dp.length);
            for( i = 0; i < dp.length; i++ )
            {
                out.writeDouble(dp[i].x);
                out.writeDouble(dp[i].y);
                out.writeDouble(dp[i].z);
            }
        }

    }

    /**
     * Points are changed in place, so clones that share these arrays see the change too.
     */
    public void transform(CTransform3D trans) {
        for (Iterator it = coordMap.values().iterator(); it.hasNext(); ) {
            DPoint3[] dp = (DPoint3[])it.next();
            for (int i = 0; i < dp.length; i++) {
                trans.transform(dp[i]);
            }
        }
    }

}
