/*
 * Derives fragment connection types from a fragmenter configuration's reactions. Each mapped atom
 * at either end of a bond that reactant 0 has and no product keeps becomes a type, named by
 * reaction ID and map number. Types live in one list in creation order, and their list positions
 * are the integer indexes that the accessors take. Each such broken bond makes its two end types
 * compatible with each other, stored with the reactant bond's type as the bond order. The by-index
 * getters, searchTypeIndex and toString read this list after construction.
 */
package beldetia.drugdesign.fragment;

import beldetia.fragmenter.FragmenterConfig;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.IntVector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

public class FragmentConnectionTypes {

    /**
     * One connection type; compatibleConnectionTypes and bondOrder are parallel lists, so position
     * k of each describes the same partner, and index is the record's position in the outer types
     * list.
     */
    public static class FCTRecord {
        private String name = null;
        private int reactionNo = 0;
        private int map = 0;
        private Vector compatibleConnectionTypes = new Vector();
        private IntVector bondOrder = new IntVector();
        private int index = -1;
        
        public FCTRecord(String name, int reactionNo, int map, int index) {
            this.name = name;
            this.reactionNo = reactionNo;
            this.map = map;
            this.index = index;
        }
        public String getName() {
            return name;
        }
        public int getReactionNo() {
            return reactionNo;
        }
        public int getMap() {
            return map;
        }
        /**
         * Appends to both parallel lists together to keep their positions aligned; the partner
         * record is not updated here.
         */
        public void addCompatibleConnection(FCTRecord c, int bondOrder) {
            compatibleConnectionTypes.addElement(c);
            this.bondOrder.addElement(bondOrder);
        }
        public Vector getCompatibleConnectionTypes() {
            return compatibleConnectionTypes;
        }
        public IntVector getCompatibleBondOrders() {
            return bondOrder;
        }
        public int getIndex() {
            return index;
        }
        public String toString() {
            return "FCTRecord{" +
                "name='" + name + "'"
                + "}";
        }
    }
    
    /**
     * Bounds the atom map numbers the constructor can index into map2type; map numbers must be
     * below this value.
     */
    private static int MAXMAPS = 1024;    
    private Vector types = new Vector();

    public FragmentConnectionTypes(File file) throws IOException {
        this(new FragmenterConfig(file));
    }
    /**
     * Example: a reaction with ID R1 whose reactant 0 has a single bond between maps 1 and 2 that
     * no product contains yields types R1:1 and R1:2, each listing the other with that bond's
     * type.
     */
    public FragmentConnectionTypes(FragmenterConfig config) throws IOException {
        RxnMolecule[] reactions = config.getReactions();
        String[] rids = config.getReactionIDs();
                
        int map1, map2, btype;
        ArrayList blist = new ArrayList();
        int[] t;
        Molecule mol;
        MolBond bond;
        int map2type[] = new int[MAXMAPS];
        boolean flag;
        
        // Types get reactionNo i, the position in the configuration arrays, so the numbers of
        // skipped duplicate IDs never appear.
        for (int i = 0; i < reactions.length; i++) {
            // check whether this reaction ID occurred earlier
            flag = false;
            for (int j = i - 1; j >= 0; j--) {
                if (rids[i].equals(rids[j])) {
                    flag = true;
                    break;
                }
            }
            if (flag) {
                // duplicates of an earlier reaction ID are skipped
                continue;
            }
            // initialize reaction record
            blist.clear();
            // map2type[i] = j -->  mapped atom #i is from the j-th FCTRecord
            Arrays.fill(map2type, -1);
            // parse reactant #0
            mol = reactions[i].getReactant(0);
            // Only reactant 0 is scanned; blist collects {map1, map2, bondType} for bonds whose
            // two atoms are both mapped, an unmapped atom having map 0.
            for (int j = mol.getBondCount() - 1; j >= 0; j--) {
                bond = mol.getBond(j);
                map1 = bond.getAtom1().getAtomMap();
                map2 = bond.getAtom2().getAtomMap();
                // check if both atoms are mapped
                if (map1 == 0 || map2 == 0) {
                    continue;
                }
                // check if this bond is stored
                // i.e. skip (eventual) symmetric duplicates
                flag = false;
                // Pairs are compared unordered, so 1-2 and 2-1 count as the same bond and only the
                // first one seen keeps its bond type.
                for (int j1 = blist.size() - 1; j1 >= 0; j1--) {
                    t = (int[]) blist.get(j1);
                    if ((t[0] == map1 && t[1] == map2)
                            || (t[0] == map2 && t[1] == map1)) {
                        flag = true;
                        break;
                    }                    
                }                               
                if (flag) {
                    continue;
                }
                blist.add(new int[] {map1, map2, bond.getType()});
            }
            // parse products
            for (int k = reactions[i].getProductCount() - 1; k >= 0; k--) {
                mol = reactions[i].getProduct(k);
                for (int j = mol.getBondCount() - 1; j >= 0; j--) {
                    bond = mol.getBond(j);
                    map1 = bond.getAtom1().getAtomMap();
                    map2 = bond.getAtom2().getAtomMap();
                    // check if both atoms are mapped
                    if (map1 == 0 || map2 == 0) {
                        continue;
                    }
                    // bonds kept in a product are not broken by the reaction
                    for (int j1 = blist.size() - 1; j1 >= 0; j1--) {
                        t = (int[]) blist.get(j1);
                        if ((t[0] == map1 && t[1] == map2)
                                || (t[0] == map2 && t[1] == map1)) {                        
                            // remove from candidate list
                            blist.remove(j1);
                            // Stopping at the first match suffices because blist holds each pair
                            // once.
                            break;
                        }                        
                    }                               
                }                
            }
            // create FCTRecords and compatible connection types
            for (int j = blist.size() - 1; j >= 0; j--) {
                t = (int[]) blist.get(j);
                map1 = t[0];
                map2 = t[1];
                btype = t[2];
                
                // map2type was reset for this reaction, so a map number used in another reaction
                // still gets its own type; within one reaction a map shared by several broken
                // bonds gets one type with several partners.
                if (map2type[map1] == -1) {
                    // this fragment CONNECTION has not been added yet
                    map2type[map1] = addType(rids[i] + ":" + map1, i, map1);
                }
                if (map2type[map2] == -1) {
                    // this fragment CONNECTION has not been added yet
                    map2type[map2] = addType(rids[i] + ":" + map2, i, map2);
                }
                // add compatibility each other
                addCompatibleConnection(map2type[map1], map2type[map2], btype);
            }
        }
    }
    
    
    /**
     * Returns the new record's index, equal to the list size before the append, which is also
     * stored in the record.
     */
    public int addType(String name, int reactionNo, int map) {
        FCTRecord fctr = new FCTRecord(name, reactionNo, map, types.size());
        types.addElement(fctr);
        return types.size() - 1;
    }
    
    
    /**
     * Links both records to each other with the same bond type, adding only once when both indexes
     * name the same record; returns the position of the new entry in the first record's lists.
     */
    public int addCompatibleConnection(int type1, int type2, int bondType) {
        FCTRecord fct1 = (FCTRecord) types.elementAt(type1);
        FCTRecord fct2 = (FCTRecord) types.elementAt(type2);
        
        fct1.addCompatibleConnection(fct2, bondType);
        if (fct2 != fct1) {
            fct2.addCompatibleConnection(fct1, bondType);
        }

        return fct1.compatibleConnectionTypes.size() - 1;
    }
    
    
    public String getName(int i) {
        FCTRecord fctr = (FCTRecord) types.elementAt(i);
        return fctr.getName();
    }
    
    
    public int getReactionNo(int i) {
        FCTRecord fctr = (FCTRecord) types.elementAt(i);
        return fctr.getReactionNo();
    }
    
    
    public int getMap(int i) {
        FCTRecord fctr = (FCTRecord) types.elementAt(i);
        return fctr.getMap();
    }
    
    
    public Vector getCompatibleConnectionTypes(int i) {
        FCTRecord fctr = (FCTRecord) types.elementAt(i);
        return fctr.getCompatibleConnectionTypes();
    }
    
    
    /**
     * Returns the record's own list, aligned position by position with
     * getCompatibleConnectionTypes(i).
     */
    public IntVector getBondOrders(int i) {
        FCTRecord fctr = (FCTRecord) types.elementAt(i);
        return fctr.bondOrder;
    }

    
    
    public int getCount() {
        return types.size();
    }
    
        
    /**
     * Returns the first type whose map matches and whose name is reactionName followed directly by
     * ':', or -1; the ':' check makes R1 match R1:3 but not R12:3, and startsWith runs first so
     * charAt is reached only for names beginning with reactionName.
     */
    public int searchTypeIndex(String reactionName, int reactionMap) {
        int j = reactionName.length();
        for (int i = 0;  i < types.size();  i++) {
            FCTRecord fctr = (FCTRecord) types.elementAt(i);
            String s = fctr.getName();
            if (reactionMap == fctr.getMap() 
                    && s.startsWith(reactionName) 
                    && s.charAt(j) == ':') {
                return i;
            }
        }
        return -1;
    }
    

    /**
     * Returns null where searchTypeIndex gives -1.
     */
    public FCTRecord searchType(String reactionName, int reactionMap) {
        int index = searchTypeIndex(reactionName, reactionMap);
        return (FCTRecord) (index == -1 ? null : types.elementAt(index));
    }
    
    
    /**
     * Builds a tab-separated table with a header and one row per type: reaction number, name, map,
     * then partners written as name(bondOrder) joined by ';', each row ending in a tab.
     */
    public String toString() {
        FCTRecord fctr;
        StringBuffer s = new StringBuffer();
        
        s.append("Rno\tRname        \tRmap\tCtypes\tBtypes");
        for (int i = 0;  i < types.size();  i++) {
            fctr = (FCTRecord) types.elementAt(i);
            s.append("\n");            
            s.append(fctr.getReactionNo() + "\t" 
                    + fctr.getName() + " \t" 
                    + fctr.getMap() + "\t");
            
            if (fctr.getCompatibleConnectionTypes().size() != 0) {
                for (int j = 0; 
                        j < getCompatibleConnectionTypes(i).size(); 
                        j++) {
                    if (j > 0) {
                        s.append(";");
                    }
                    FCTRecord compF = (FCTRecord) getCompatibleConnectionTypes(i).elementAt(j);

                    s.append(compF.getName());
                    s.append("(" + getBondOrders(i).elementAt(j) + ")");
                }
            }
            s.append("\t");
        }
        return new String(s);
    }


}
