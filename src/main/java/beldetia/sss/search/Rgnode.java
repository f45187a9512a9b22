/*
 * Holds one R-group node: the group number from the constructor, two connection slots each storing
 * an atom map and bond type, per-slot lists, and lists of valid hits.
 */
package beldetia.sss.search;

import beldetia.util.IntVector;

import java.util.ArrayList;

public class Rgnode {
    public int group, idx, map;
    public int connections = 0;

    // primary (0) and secondary (1) connection points
    public int[] atomMap = new int[2];
    public int[] bondType = new int[2];

    public ArrayList[] rootCT = new ArrayList[2];
    public ArrayList[] rNodeCT = new ArrayList[2];

    public ArrayList<int[]> validHits =
            new ArrayList<int[]>();

    public ArrayList validHitAtt = new ArrayList();

    ArrayList<RMember> validHitMember =
            new ArrayList<RMember>();

    IntVector validHitIdxInMember = new IntVector();

    /**
     * Fills both slots of rootCT and rNodeCT with empty lists so either can be added to without
     * null checks.
     */
    public Rgnode(int rnum) {
        group = rnum;

        for (int x = 0; x < 2; x++) {
            rootCT[x] = new ArrayList<>();
            rNodeCT[x] = new ArrayList<>();
        }
    }

    public void setPrimaryConnection(int atomMap, int bondType) {
        setConnection(0, atomMap, bondType);
    }

    public void setSecondaryConnection(int atomMap, int bondType) {
        setConnection(1, atomMap, bondType);
    }

    /**
     * n is the slot, 0 primary or 1 secondary; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setConnection(int n, int atomMap, int bondType) {
        this.atomMap[n] = atomMap;
        this.bondType[n] = bondType;
    }
} // end class Rgnode
