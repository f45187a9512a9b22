package beldetia.struc;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Extra (rare) atom properties.
 */
public class ExtraAtomProperties implements Serializable {
    private static final long serialVersionUID = -1980229820290558380L;
    
    /** queryProperty: no query feature */
    public static final int Q_NONE = -1;
    /** queryProperty: degree (Marvin specific) */
    public static final int Q_MAX = 254;
    /** queryProperty: degree - 1 (Marvin specific) */
    public static final int Q_DEC = 255;
    /** queryProperty: "value is true", i.e. represents some known fact (Marvin specific) */
    public static final int Q_TRUE = 256;
    /** queryProperty: degree + 1 (Marvin specific) */
    public static final int Q_INC = 257;

    /*static semantics for atno in query atoms*/
    /** lowest special atno for query atoms */
    public static final int ATNO_MIN = 200;
    public static final int SMARTS_H = 200;
    public static final int SMARTS_VAL = 201;
    public static final int SMARTS_CONN = 202;
    public static final int SMARTS_RINGS = 203;
    public static final int SMARTS_SRS = 204;
    public static final int SMARTS_ALIPHATIC = 205;
    public static final int SMARTS_AROMATIC = 206;
    public static final int SMARTS_STRING = 207;
    public static final int ATNO_ALIAS = 208;
    public static final int ATNO_VALUE = 209;
    public static final int ATNO_AAMAP = 209;
    public static final int ATNO_AIMAP = 210;
    public static final int MDL_SUBST = 211;
    public static final int MDL_RBCNT = 212;
    public static final int MDL_UNSAT = 213;
    public static final int SMARTS_IMP_HYDR = 214;
    public static final int SMARTS_EXP_CONN = 215;
    public static final int ATNO_MAX = 215;

    /**
     * Masks off the sign bit of the short rgroupId. setRgroup(32768) stores (short)-32768, which
     * reads back as 0.
     */
    static final int RGROUP_MASK = 0x7FFF;
    
    /**
     * Layout of flags: bits 0-1 attach, bits 2-3 reaction stereo, bits 10-11 stereo group type,
     * bit 12 the isotope-symbol flag.
     */
    static final int ATTACH_OFF = 0;
    static final int ATTACH_MASK = 0x0003 << ATTACH_OFF;

    static final int RXNSTEREO_OFF = 2;
    static final int RXNSTEREO_MASK = 0x0003 << RXNSTEREO_OFF;

    static final int STGRP_TYPE_OFF = 10;
    static final int STGRP_TYPE_MASK = 0x0003 << STGRP_TYPE_OFF;

    static final int ISOTOPE_SPEC_SYM_FLAG = 1 << 12;

    /**
     * Layout of countFlags: bits 0-7 charge, bits 8-15 implicit H count, bits 16-31 stereo group
     * number minus 1.
     */
    static final int CHARGE_OFF = 0;
    static final int CHARGE_MASK = 0xFF << CHARGE_OFF;
    /**
     * The charge is stored as ch + 128 in 8 bits, giving a range of -128..127. Charge -1 is stored
     * as 127 and +1 as 129. setCharge(128) stores 0, which reads back as -128.
     */
    private static final int CHARGE0 = 128; // charges coded as 128, 127, 129, ... 
    
    static final int HCOUNT_OFF = 8;
    static final int HCOUNT_MASK = 0xFF << HCOUNT_OFF;

    static final int STGRP_NUMBER_OFF = 16;
    static final int STGRP_NUMBER_MASK = 0xFFFF << STGRP_NUMBER_OFF;
    
    /**
     * repetitionBits holds min-1 in the low 16 bits and max-1 in the high 16 bits. Zero bits
     * therefore mean min = max = 1.
     */
    static final int LINKNODE_MINREP_MASK = 0xFFFF << 0;
    static final int LINKNODE_MAXREP_OFF = 16;
    static final int LINKNODE_MAXREP_MASK = 0xFFFF << LINKNODE_MAXREP_OFF;
    
    /**
     * Each half of linkNodeOuterBonds holds an atom index + 1, so 0 means -1 (unset).
     */
    static final int LINKNODE_OUTERBOND_1_MASK = 0xFFFF << 0;
    static final int LINKNODE_OUTERBOND_2_OFF = 16;
    static final int LINKNODE_OUTERBOND_2_MASK = 0xFFFF << LINKNODE_OUTERBOND_2_OFF;

    static final int EXTRARGB_MASK = 0xFFFFFFFF;
    static final int EXTRARGB_OFF = 32;

    Sgroup attachParentSgroup = null; //for marking the attachment atoms

    short valence1 = 0; //bits 15..14 are reserved for explicit/implicit flags.
    int order = 0;
    Map<String, Object> qprops = null;
    String querystr = null;
    String aliasstr = null;
    String extrastr = null;
    long extrargbs = 0;
        
    private int[] list = null;
    private int flags = 0;
    private short rgroupId = 0;
    /**
     * Starting at CHARGE0 makes all zero-filled fields decode to charge 0, H count 0 and stereo
     * group number 1.
     */
    private int countFlags = CHARGE0; // some charge defaults
    private int repetitionBits = 0;
    private int linkNodeOuterBonds = 0;

    /** Electron property: it can show the state of an unpaired electron */
    public static final int LP_NOT_SET = -1;
    /** Electron property: radical marked as doublet */
    public static final int RD_NOT_SET = -2;
    /** Electron property: undefined state of the electrons, or an unknown state */
    public static final int UNDEFINED = -3;
    /** Maximum count of lone pairs */
    public static final int MAX_LP_COUNT = 4;

    /** Electron property. Initialized with {@link #UNDEFINED} value.
     * 
     */
    private int electronProp = UNDEFINED;

    /**
     * Temporary objects take no part in equals, clone or merge.
     */
    private Map<String, Object> temporaryObjects = null;

    Object getQProp(String sym) {
        Map qprops = this.qprops;
        return qprops != null ? qprops.get(sym) : null;
    }
    
    int getQPropAsInt(String sym) {
        Map qprops = this.qprops;
        // Values must be Integer, otherwise the cast throws ClassCastException. A missing map or
        // key yields Q_NONE.
        Integer val = qprops != null ? (Integer) qprops.get(sym) : null;
        return val != null ? val.intValue() : Q_NONE;
    }

    int [] getList() {
        // An empty stored array is reported as null. Otherwise a copy is returned, so callers
        // cannot alter the internal array.
        if (list == null || list.length == 0) {
            return null;
        } else {
            int [] tmp = new int[list.length];
            for (int i = 0; i < list.length; i++) {
                tmp[i] = list[i];
            }
            return tmp;
        }
    }

    void setList(int [] list, int len) {
        // len <= 0 clears the list. len larger than list.length throws
        // ArrayIndexOutOfBoundsException. Only the first len entries are copied.
        if (list == null || len <= 0) {
            this.list = null;
        } else {
            this.list = new int[len];
            for (int i = 0; i < len; i++) {
                this.list[i] = list[i];
            }
        }
    }

    void setList(int [] list) {
        if (list != null) {
            setList(list, list.length);
        } else {
            this.list = null;
        }
    }
    
    void setQProp(String sym, Object prop) {
        Map<String, Object> qprops = this.qprops;
        // A null prop removes the key. The map is dropped when empty, so a null qprops means no
        // query properties.
        if (prop == null) {
            if (qprops != null) {
                qprops.remove(sym);
                if (qprops.isEmpty()) {
                    this.qprops = null;
                }
            }
        } else {
            if (qprops == null) {
                // LinkedHashMap keeps insertion order for iteration.
                qprops = this.qprops = new LinkedHashMap<String, Object>();
            }
            qprops.put(sym, prop);
        }
    }
    
    boolean isQuery() {
        return hasKnownQueryProps() || querystr != null;
    }

    boolean hasKnownQueryProps() {
        Map qprops = this.qprops;
        if (qprops == null) {
            return false;
        }
        for (Iterator it = qprops.keySet().iterator(); it.hasNext();) {
            String sym = (String) it.next();
            // Only these one-character keys and "rb" count as query features. Other keys alone do
            // not make the atom a query.
            if (sym.length() == 1) {
                if ("HXRrasuhDc".indexOf(sym.charAt(0)) >= 0) {
                    return true;
                }
            } else {
                if ("rb".equals(sym)) {
                    return true;
                }
            }
        }
        return false;
    }

    int getRgroup() {
        return rgroupId & RGROUP_MASK;
    }

    void setRgroup(int rgroup) {
        // The cast keeps only the low 16 bits of rgroup.
        rgroupId = (short)rgroup;
    }

    int getAttach() {
        return (flags & ATTACH_MASK) >> ATTACH_OFF;
    }
    
    void setAttach(int attach) {
        // Values wider than 2 bits are truncated by the mask: setAttach(5) stores 1. The same
        // applies to the other 2-bit fields.
        flags = (flags & ~ATTACH_MASK) | ((attach << ATTACH_OFF) & ATTACH_MASK);
    }
    
    int getReactionStereo() {
        return (flags & RXNSTEREO_MASK) >> RXNSTEREO_OFF;
    }
    
    void setReactionStereo(int stereo) {
        flags = (flags & ~RXNSTEREO_MASK) | ((stereo << RXNSTEREO_OFF) & RXNSTEREO_MASK);
    }

    /**
     * Returns the stereochemical group type at the atom, which can be one of
     * Sgroup.STGRP_AND, Sgroup.STGRP_OR, or Sgroup.STGRP_ABS.
     * 
     * @see Sgroup#STGRP_AND
     * @see Sgroup#STGRP_OR
     * @see Sgroup#STGRP_ABS
     */
    public int getStereoGroupType() {
        return (flags & STGRP_TYPE_MASK) >> STGRP_TYPE_OFF;
    }
    
    /**
     * Sets the stereochemical group type at the atom (Sgroup.STGRP_AND, Sgroup.STGRP_OR or
     * Sgroup.STGRP_ABS).
     */
    public void setStereoGroupType(int stgroupType) {
        flags = (flags & ~STGRP_TYPE_MASK)
                | ((stgroupType << STGRP_TYPE_OFF) & STGRP_TYPE_MASK);
    }
    
    /**
     * Returns the stereochemical group number that the atom belongs to
     * (1 = first, 2 = second, etc.).
     */
    public int getStereoGroupNumber() {
        // The stored value is number - 1, so zero bits mean group 1.
        return ((countFlags & STGRP_NUMBER_MASK) >> STGRP_NUMBER_OFF) + 1;
    }

    /**
     * Sets the stereochemical group number that the atom belongs to.
     * @param stgroupNumber >= 1
     */
    public void setStereoGroupNumber(int stgroupNumber) {
        if (stgroupNumber < 1) {
            throw new IllegalArgumentException("Invalid stereochemical group number " + stgroupNumber);
        }
        // Only numbers 1..65536 round-trip. 65537 shifts past bit 31 and reads back as 1.
        countFlags =
                (countFlags & ~STGRP_NUMBER_MASK) | (((stgroupNumber - 1) << STGRP_NUMBER_OFF) & STGRP_NUMBER_MASK);
    }

    boolean isSpecIsotopeSymbolPreferred() {
        return (flags & ISOTOPE_SPEC_SYM_FLAG) != 0;
    }

    void setSpecIsotopeSymbolPreferred(boolean yesno) {
        if (yesno) {
            flags |= ISOTOPE_SPEC_SYM_FLAG;
        } else {
            flags &= ~ISOTOPE_SPEC_SYM_FLAG;
        }
    }

    int getCharge() {
        return ((countFlags & CHARGE_MASK) >> CHARGE_OFF) - CHARGE0;
    }
    
    void setCharge(int ch) {
        countFlags = (countFlags & ~CHARGE_MASK)
                | (((ch + CHARGE0) << CHARGE_OFF) & CHARGE_MASK);
    }
    
    int getImplicitHcount() {
        return (countFlags & HCOUNT_MASK) >> HCOUNT_OFF;
    }
    
    void setImplicitHcount(int h) {
        // Unlike setNonQueryImplicitHcount, this also drops any "H" query property. The count is
        // masked to 0..255.
        setNonQueryImplicitHcount(h);
        if (qprops != null) {
            qprops.remove("H");
        }
    }
    
    void setNonQueryImplicitHcount(int h) {
        countFlags =
                (countFlags & ~HCOUNT_MASK) | ((h << HCOUNT_OFF) & HCOUNT_MASK);
    }

    /**
     * Returns the minimum repetition value of the currently visited LinkNode atom's
     * or query bond's repetition count property.
     */
    int getMinRepetitions() {
        return (repetitionBits & LINKNODE_MINREP_MASK) + 1;
    }

    void setMinRepetitions(int min) throws IllegalArgumentException {
        if (min < 1 || min > 65536) {
            throw new IllegalArgumentException("illegal link node minimum repetition value " + min);
        }
        // The range check guarantees min - 1 fits in the 16-bit low field.
        repetitionBits = (repetitionBits & ~LINKNODE_MINREP_MASK) | (min - 1);
        // ensure that the two bounds are sorted
        if (getMaxRepetitions() < min) {
            setMaxRepetitions(min);
        }

    }

    /**
     * Returns the maximum repetition value of the currently visited LinkNode atom's
     * or query bond's repetition count property.
     */
    int getMaxRepetitions() {
        // The unsigned shift is needed because max-1 up to 65535 sets bit 31. For max = 65536, >>
        // would sign-extend and return 0.
        return (((repetitionBits & LINKNODE_MAXREP_MASK) >>> LINKNODE_MAXREP_OFF)) + 1;
    }

    void setMaxRepetitions(int max) throws IllegalArgumentException {
        if (max < 1 || max > 65536) {
            throw new IllegalArgumentException("illegal link node maximum repetition value " + max);
        }
        // Only the min bits are kept, then the new max replaces the high half.
        repetitionBits = (repetitionBits & LINKNODE_MINREP_MASK)
                | ((max - 1) << LINKNODE_MAXREP_OFF);
        // ensure that the two bounds are sorted
        if (getMinRepetitions() > max) {
            setMinRepetitions(max);
        }
    }

    /**
     * Returns the front or back atom index of the currently visited LinkNode
     * atom's outer bond.
     * 
     * @param i
     *            indicates front (0) or back (1)
     */
    int getLinkNodeOuterBondIdx(int i) {
        int b;
        if (i == 0) {
            b = linkNodeOuterBonds & LINKNODE_OUTERBOND_1_MASK;
        } else if (i == 1) {
            // The unsigned shift avoids sign extension when the stored value is 32768 or more.
            b = (linkNodeOuterBonds & LINKNODE_OUTERBOND_2_MASK) >>> LINKNODE_OUTERBOND_2_OFF;
        } else {
            throw new IllegalArgumentException("illegal link node outer bond index " + i);
        }
        // Stored values are index + 1, so an unset field (0) returns -1.
        return b - 1;
    }
    
    /**
     * Sets the front or back atom index of the currently visited LinkNode atom's
     * outer bond.
     * 
     * @param i
     *            indicates front (0) or back (1)
     * @param idx
     *            the atom index
     */
    void setLinkNodeOuterBondIdx(int i, int idx) {
        // The range -1..65534 guarantees that idx + 1 fits in 16 bits.
        if (idx < -1 || idx > 65534) {
            throw new IllegalArgumentException("illegal link node outer bond " + idx);
        }
        idx++; // fileidx -1 is valid and represented by 0
        int b;
        if (i == 0) {
            b = (linkNodeOuterBonds & ~LINKNODE_OUTERBOND_1_MASK) | idx;
        } else if (i == 1) {
            b = (linkNodeOuterBonds & ~LINKNODE_OUTERBOND_2_MASK)
                    | (idx << LINKNODE_OUTERBOND_2_OFF);
        } else {
            throw new IllegalArgumentException("illegal link node outer bond index " + i);
        }
        linkNodeOuterBonds = b;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ExtraAtomProperties)) {
            return false;
        }
        
        ExtraAtomProperties eap = (ExtraAtomProperties)obj;
        // valence1, attachParentSgroup and the temporary objects do not take part in equality.
        return compareObjects(qprops, eap.qprops) &&
            compareObjects(querystr, eap.querystr) &&
            compareObjects(aliasstr, eap.aliasstr) &&
            compareObjects(extrastr, eap.extrastr) &&
            compareObjects(list, eap.list) &&
            extrargbs == eap.extrargbs &&
            flags == eap.flags &&
            rgroupId == eap.rgroupId &&
            countFlags == eap.countFlags &&
            repetitionBits == eap.repetitionBits &&
            linkNodeOuterBonds == eap.linkNodeOuterBonds &&
            electronProp == eap.electronProp &&
            order == eap.order;
    }
    
    private static boolean compareObjects(Object o1, Object o2) {
        if (o1 == null && o2 == null) {
            return true;
        } else if (o1 == null || o2 == null) {
            return false;
        }
        
        if (o1 instanceof Map) {
            if (!(o2 instanceof Map)) {
                return false;
            }
            Map m1 = (Map)o1;
            Map m2 = (Map)o2;
            if (m1.size() != m2.size()) {
                return false;
            }
            for (Iterator i = m1.keySet().iterator(); i.hasNext(); ) {
                Object key = i.next();
                // Key-by-key lookup makes map comparison independent of insertion order.
                if (!m1.get(key).equals(m2.get(key))) {
                    return false;
                }
            }
            return true;
        } else if (o1 instanceof int []) {
            if (!(o2 instanceof int [])) {
                return false;
            }
            int [] a1 = (int [])o1;
            int [] a2 = (int [])o2;
            if (a1.length != a2.length) {
                return false;
            }
            for (int i = 0; i < a1.length; i++) {
                if (a1[i] != a2[i]) {
                    return false;
                }
            }
            return true;
        }
        return o1.equals(o2);
    }

    public Object clone() {
        ExtraAtomProperties eap = new ExtraAtomProperties();
        eap.valence1 = valence1;
        // The map is copied, but its values are shared with the original.
        eap.qprops = qprops != null ? new LinkedHashMap<String, Object>(qprops) : null;
        // getList copies the array and turns an empty list into null.
        eap.list = getList();
        eap.querystr = querystr;
        eap.aliasstr = aliasstr;
        eap.extrastr = extrastr;
        eap.extrargbs = extrargbs;
        eap.countFlags = countFlags; 
        eap.flags = flags;
        eap.rgroupId = rgroupId;
        eap.repetitionBits = repetitionBits;
        eap.linkNodeOuterBonds = linkNodeOuterBonds;
        eap.electronProp = electronProp;
        eap.order = order;
        //attachParentSgroup must be set explicitly
        return eap;
    }

    /**
     * Merges this ExtraAtomProperties with the specified one.
     * Values already set in this ExtraAtomProperties are kept; unset
     * values are taken from the specified one.
     * 
     * @param eap ExtraAtomProperties to be merged
     */
    public void merge(ExtraAtomProperties eap) {
        if (eap == null) {
            return;
        }
        // Throughout merge, 0, null or UNDEFINED counts as unset. An explicit zero here is
        // therefore overwritten by eap's value.
        if (valence1 == 0) {
            valence1 = eap.valence1;
        }
        if (list == null) {
            list = eap.getList();
        }
        if (querystr == null) {
            querystr = eap.querystr;
        }
        if (aliasstr == null) {
            aliasstr = eap.aliasstr;
        }
        if (extrastr == null) {
            extrastr = eap.extrastr;
        }
        if (extrargbs == 0L) {
            extrargbs = eap.extrargbs;
        }
        if (getCharge() == 0) {
            setCharge(eap.getCharge());
        }
        // The H count is taken only if this object also has no "H" query property.
        // setImplicitHcount then clears any "H" key.
        if (getImplicitHcount() == 0 && (qprops == null || !qprops.containsKey("H"))) {
            setImplicitHcount(eap.getImplicitHcount());
        }
        // This tests this object's original type, because the type merge below runs later. eap's
        // number is always >= 1, so the setter never throws.
        if (getStereoGroupType() <= 1) {
            setStereoGroupNumber(eap.getStereoGroupNumber()); //keep number but not type to allow
        }                                                     //chiral merge when one atom is AND
                                                              //and the other is ABS
        if (getRgroup() == 0) {
            setRgroup(eap.getRgroup());
        }
        if (getAttach() == 0) {
            setAttach(eap.getAttach());
        }
        if (getReactionStereo() == 0) {
            setReactionStereo(eap.getReactionStereo());
        }
        if (getStereoGroupType() == 0) {
            setStereoGroupType(eap.getStereoGroupType());
        }
        // Repetition bounds and outer bonds are copied together as one unit, keyed only on
        // repetitionBits being 0 (min = max = 1).
        if (repetitionBits == 0) {
            repetitionBits = eap.repetitionBits;
            linkNodeOuterBonds = eap.linkNodeOuterBonds;
        }
        if (electronProp == UNDEFINED) {
            electronProp = eap.electronProp;
        }
        if (order == 0) {
            order = eap.order;
        }
        // Keys already present here win. Only keys missing here are added from eap.
        if (eap.qprops != null) {
            if (qprops == null) {
                qprops = new LinkedHashMap<String, Object>(eap.qprops);
            } else {
                Object o;
                for (Iterator i = eap.qprops.keySet().iterator(); i.hasNext();) {
                    o = i.next();
                    if (!qprops.containsKey(o)) {
                        setQProp((String)o, eap.getQProp((String)o));
                    }
                }
            }
        }
        // Always installs a fresh map, so this object never shares its qprops map with eap or with
        // an earlier holder of the previous map.
        qprops = qprops == null ? null : new LinkedHashMap<String, Object>(qprops);
    }


    /**
     * Returns the state of electrons on the atom.  One of:
     * <ul>
     * <li>{@link #LP_NOT_SET}, it can show the state of an unpaired electron.</li>
     * <li>{@link #RD_NOT_SET}, radical marked as doublet.</li>
     * <li>{@link #UNDEFINED}, undefined state of the electrons, or an unknown state.</li>
     * <li>lone pair count between 0..{@link #MAX_LP_COUNT}</li>
     * </ul>
     * 
     * @return state of electrons on the atom 
     */
    public int getElectronProp() {
        return electronProp;
    }

    /**
     * Sets the state of electrons on the atom.
     * 
     * @param electrons
     *            the state of electrons on the atom. One of:
     *            <ul>
     *            <li>{@link #LP_NOT_SET}, it can show the state of an unpaired electron.</li>
     *            <li>{@link #RD_NOT_SET}, radical marked as doublet.</li>
     *            <li>{@link #UNDEFINED}, undefined state of the electrons, or an unknown state.</li>
     *            <li>lone pair count between 0..{@link #MAX_LP_COUNT}</li>
     *            </ul>
     */
    public void setElectronProp(int electrons) {
        // The value is stored without any range check.
        this.electronProp = electrons;
    }

    /** 
     * Stores temporary objects or values or removes them.
     * @param key key to the object
     * @param obj object to be stored, or null to remove the stored one
     */
    public void storeTemporaryObject(String key, Object obj) {
        Map temporaryObjects = this.temporaryObjects;
        if (obj == null) {
            // A null obj removes the key, and the map is dropped when it becomes empty, mirroring
            // setQProp.
            if (temporaryObjects != null) {
                temporaryObjects.remove(key);
                if (temporaryObjects.isEmpty()) {
                    this.temporaryObjects = null;
                }
            }
        } else {
            if (temporaryObjects == null) {
                this.temporaryObjects = temporaryObjects = new LinkedHashMap<String, Object>();
            }
           temporaryObjects.put(key, obj);
        }
    }

    /** 
     * Returns stored temporary object or value.
     * @param key key to the object
     * @return null if not stored, else the object itself 
     */
    public Object getTemporaryObject(String key) {
        Map temporaryObjects = this.temporaryObjects;
        return (temporaryObjects != null) ? temporaryObjects.get(key) : null;
    }
}
