/*
 * Holds an ordered list of locants whose kind is fixed by the first locant accepted and whose
 * print separator depends on that kind. Locants go in through addLocant, which first reshapes the
 * input (wrapping simple locants as bond numbers, promoting a simple list to bond numbering, or
 * merging a single position with a following stereo marker). It then defers to tryAddLocant, which
 * rejects a locant of any other kind. An ortho/meta/para flag, taken from the first simple locant,
 * can later be expanded into an explicit pair of positions.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;

import java.util.ArrayList;

/**
 * this is a wrapper class for locant list to deal with different kind of locant lists.
 * These types are:
 * RING_NUMBERING,
 * BOND_NUMBERING,
 * SIMPLE_LOCANTS,
 * COMPLEX_LOCANTS - todo: come up a better name
 * ION_NUMBERING,
 * FUSED_LOCANTS.
 *
 *
 */
public class LocantList extends Token {
    public static final int NOT_SET = -1;
    public static final int RING_NUMBERING = 0; // for 1,2,4,5-[10]annulene type locants
    public static final int BOND_NUMBERING = 1; // for 1,3-propadienyl etc.
    public static final int SIMPLE_LOCANTS = 2;
    public static final int COMPLEX_LOCANTS = 3;
    public static final int ION_NUMBERING = 4;
    public static final int FUSED_LOCANTS = 5;
    public static final int ATOM_LOCANT = 6;
    /**
     * Kind of every locant in the list; NOT_SET until the first accepted locant, and again after
     * the last one is removed.
     */
    private int type = NOT_SET;
    private ArrayList<Locant> locantList;
    /**
     * Set only while the list is empty, from the first simple locant added.
     */
    boolean isOrthoMetaPara = false;


    public boolean isStereo() {
        return getLocant(0) instanceof StereoNumber;
    }

    public boolean isOrthoMetaPara() {
        return isOrthoMetaPara;
    }

    /**
     * Acts only for SIMPLE_LOCANTS requests on a single ortho/meta/para locant. It returns a copy
     * with locant 1 put in front, so a lone such locant x becomes 1,x, while this list stays
     * unchanged.
     */
    public LocantList expandOMP(int type) {
        if (type != SIMPLE_LOCANTS) return this;
        if (isOrthoMetaPara() && size() == 1) {
            LocantList locl = clone();
            locl.locantList.add(0, new SimpleLocant(1));
            return locl;
        } else return this;
    }

    public LocantList() {
        name = "";
        type = NOT_SET;
        locantList = new ArrayList<>();
    }


    /**
     * Shallow copy: the new list shares the locant objects but has its own backing list, and takes
     * over type and the ortho/meta/para flag through tryAddLocant.
     */
    public LocantList clone() {
        LocantList clo = new LocantList();
        clo.tryAddLocant(this);
        return clo;
    }


    public boolean hasLocant() {
        return locantList.size() > 0;
    }


    public int getType() {
        return type;
    }


    public ArrayList<Locant> getLocantsList() {
        return locantList;
    }


    public Locant getLocant(int index) {
        return locantList.size() > index ? locantList.get(index) : null;
    }


    /**
     * An out-of-range index gives null; removing the only locant resets the type so the list can
     * take a locant of any kind.
     */
    public Locant removeLocant(int index) {
        if (locantList.size() > index) {
            if (locantList.size() == 1)
                type = NOT_SET;
            return locantList.remove(index);
        }
        return null;
    }

    public void addLocant(Locant newLoc) {
        setOrthoMetaPara(newLoc);
        // A bond-numbering list holds BondNumber entries, so a plain simple locant is wrapped.
        if (getType() == BOND_NUMBERING && newLoc instanceof SimpleLocant)
            newLoc = new BondNumber((SimpleLocant) newLoc);

        // A bond number arriving in a simple list turns the whole list into bond numbering by
        // wrapping each existing locant, so the type check below passes.
        if (getType() == SIMPLE_LOCANTS && newLoc instanceof BondNumber) {
            type = BOND_NUMBERING;
            ArrayList<Locant> old = locantList;
            locantList = new ArrayList<>();
            for (Locant loc : old) {
                locantList.add(new BondNumber((SimpleLocant)loc));
            }
        }

        // format 2(S)-2-alany
        if (locantList.size() == 1 && newLoc instanceof StereoNumber && locantList.get(0) instanceof SimpleLocant) {
            StereoNumber sterLocant = (StereoNumber) newLoc;
            SimpleLocant slocant1 = (SimpleLocant) locantList.get(0);
            ComplexLocant complocant = new ComplexLocant(slocant1,(SimpleLocant)sterLocant.getLocant());
            locantList.clear();
            newLoc = new StereoNumber(complocant, sterLocant.getStereoData());
        }

        // A kind mismatch left after the conversions is an error here, unlike tryAddLocant, which
        // only returns false.
        if (!tryAddLocant(newLoc)) {
            throw new NameImportException("Invalid locant: " + newLoc);
        }
    }

    public boolean tryAddLocant(Locant newLoc) {
        int newLocType = getLocantType(newLoc);
        setOrthoMetaPara(newLoc);
        // An empty list adopts the new locant's kind, so a locant whose kind is NOT_SET is never
        // added.
        if (type == NOT_SET)
            type = newLocType;

        if (type == NOT_SET || type != newLocType) {
            return false;
        } else {
            locantList.add(newLoc);
            return true;
        }
    }

    /**
     * Appends all of another list's locants when the kinds match. Null counts as success with
     * nothing added, and an untyped source list is refused by a typed target.
     */
    public boolean tryAddLocant(LocantList newLocList) {
        if (newLocList == null)
            return true;
        if (locantList.isEmpty())
            isOrthoMetaPara = newLocList.isOrthoMetaPara;
        if (type == NOT_SET)
            type = newLocList.type;

        if (type != newLocList.type)
            return false;
        else {
            locantList.addAll(newLocList.locantList);
            return true;
        }
    }


    /**
     * Inserts at the front without any kind check or update of the ortho/meta/para flag.
     */
    public void addFirstLocant(Locant newLoc) {
        locantList.add(0, newLoc);
    }

    private void setOrthoMetaPara(Locant newLoc) {
        if (locantList.isEmpty() && newLoc instanceof SimpleLocant) {
           isOrthoMetaPara = ((SimpleLocant)newLoc).isOrthoMetaPara();
        }
    }


    /**
     * Largest getMaxParent over all locants, 0 for an empty list.
     */
    public int getMaxParentIndex() {
        int ret = 0;
        for (int i = 0; i < locantList.size(); i++){
            ret = Math.max(ret, locantList.get(i).getMaxParent());
        }
        return ret;
    }

    public void setParentIndex(int index) {
       for (int i = 0; i < locantList.size(); i++){
           locantList.get(i).setParent(index);
       }
    }


    /**
     * Exact-class tests run before the instanceof tests, so those classes are decided by their own
     * branches. AzaLocant is an AtomLocant but is caught by the SIMPLE_LOCANTS branch before the
     * ATOM_LOCANT one.
     */
    private static int getLocantType(Locant locant) {
        if (locant.getClass() == FusedLocant.class) {
            return FUSED_LOCANTS;

        } else if (locant.getClass() == RingNumber.class) {
            return RING_NUMBERING;
        } else if (locant.getClass() == BondNumber.class) {
            return BOND_NUMBERING;
        } else if (locant instanceof SimpleLocant || locant instanceof AzaLocant || locant instanceof StereoNumber) { //todo: do we need a strcut that checks whether the locant is either simple locant or azalocant
            return SIMPLE_LOCANTS;
        } else if (locant.getClass() == ComplexLocant.class) {
            return COMPLEX_LOCANTS;

        } else if (locant.getClass() == IonNumber.class) {
            return ION_NUMBERING;

        }  else if ( locant instanceof AtomLocant){
            return ATOM_LOCANT;

        }

        return NOT_SET;// todo: throw exception??
    }


    public int size() {
        return locantList == null ? 0 : locantList.size();
    }

    public String toString() {
        String ret = "";
        int sep;

        switch (type) {
            case RING_NUMBERING:
                // Ring numbering uses dots and is bracketed below, so locants 1, 2, 4 print as
                // [1.2.4].
                sep = '.';
                break;
            case SIMPLE_LOCANTS:
                sep = ',';
                break;
            case BOND_NUMBERING:
                sep = ',';
                break;
            case COMPLEX_LOCANTS:
                sep = ':';
                break;
            case NOT_SET:
                return "";
            default:
                sep = ',';
        }
        for (int i = 0; i < locantList.size(); i++) {
            if (i > 0)
                ret += (char) sep;
            ret += locantList.get(i).toString();
        }

        if (sep == '.')
            ret = "[" + ret + "]";

        // A list starting with a stereo marker is wrapped in parentheses.
        if (size() > 0 && getLocant(0) instanceof StereoNumber) {
            ret = "(" + ret + ")";
        }

        return ret;
    }

    public String getValue() {
        return toString();
    }

    public String getName() {
        return toString();
    }

    public String getTypeInString() {
        switch (type) {
            case NOT_SET:
                return "NOT_SET";
            case RING_NUMBERING:
                return "RING_NUMBERING";

            case BOND_NUMBERING:
                return "BOND_NUMBERING";

            case COMPLEX_LOCANTS:
                return "COMPLEX_LOCANTS";
            case SIMPLE_LOCANTS:
                return "SIMPLE_LOCANTS";

            case ION_NUMBERING:
                return "ION_NUMBERING";

            case FUSED_LOCANTS:
                return "FUSED_LOCANTS";

            case ATOM_LOCANT:
                return "ATOM_LOCANT";
            default:
                return "ERROR " + type;
        }
    }


    public boolean contains(Locant locant) {
        return locantList.contains(locant);
    }

    public boolean containsAll(LocantList locantList) {
        return this.locantList.containsAll(locantList.locantList);
    }


    public boolean isCis() {
        return type == SIMPLE_LOCANTS && size() == 1 && getLocant(0).isCis();
    }

    public boolean isTrans() {
        return type == SIMPLE_LOCANTS && size() == 1 && getLocant(0).isTrans();
    }


    public boolean isSingleLocant() {
        // An ortho/meta/para locant stands for two positions, as expandOMP shows, so it does not
        // count as single.
        return locantList.size() == 1 && !isOrthoMetaPara;
    }


    public SimpleLocant getSimpleLocant() {
        if (locantList.size() != 1) {
            return null;
        }
       Locant locant = locantList.get(0);
        return (locant instanceof SimpleLocant) ? (SimpleLocant) locant : null;
    }

    /**
     * Every entry is a SimpleLocant, so each add succeeds; no values give an empty list with type
     * NOT_SET.
     */
    public static LocantList simpleList(int... values) {
        LocantList loclist = new LocantList();
        for (int i : values) {
            loclist.tryAddLocant(new SimpleLocant(i));
        }
        return loclist;
    }

    public static LocantList simpleList(Locant loc) {
        LocantList loclist = new LocantList();
        loclist.tryAddLocant(loc);
        return loclist;
    }


    /**
     * An empty list returns true.
     */
    public boolean isAllNumGreek() {
        for (Locant locant : locantList) {
            if (!locant.isNumGreekLocant())
                return false;
        }
        return true;
    }
}
