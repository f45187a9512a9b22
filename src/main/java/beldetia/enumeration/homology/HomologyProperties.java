package beldetia.enumeration.homology;

import beldetia.struc.MolAtom;
import beldetia.util.IntRange;

/**
 * The properties refining a homology group, read from the reserved atom properties of a
 * homology atom (see {@link HomologyPropertyTypes}). A property not set is null and sets no
 * condition.
 */
public class HomologyProperties {

    /** Branching of a carbon chain: "BRA" or "STR". */
    public enum BranchingType { BRANCHED, STRAIGHT }

    /** Ring type of a cyclic group: "MON" (one ring) or "FU" (fused rings). */
    public enum RingType { MONOCYCLIC, FUSED }

    /** Saturation of a group: "SAT" or "UNS". */
    public enum Saturation { SATURATED, UNSATURATED }

    private BranchingType branching = null;
    private RingType ringType = null;
    private Saturation saturation = null;
    private IntRange carbonAtoms = null;
    private Integer deuteriums = null;
    private Integer tritiums = null;
    private String textNotes = null;

    /**
     * Creates a set of properties with no condition.
     */
    public HomologyProperties() {
    }

    /**
     * Reads the properties of a homology atom.
     *
     * @param atom the homology atom
     */
    public HomologyProperties(MolAtom atom) {
        String s = getString(atom, "BRANCHING");
        if ("BRA".equals(s)) {
            branching = BranchingType.BRANCHED;
        } else if ("STR".equals(s)) {
            branching = BranchingType.STRAIGHT;
        }
        s = getString(atom, "RINGTYPE");
        if ("MON".equals(s)) {
            ringType = RingType.MONOCYCLIC;
        } else if ("FU".equals(s)) {
            ringType = RingType.FUSED;
        }
        s = getString(atom, "SATURATION");
        if ("SAT".equals(s)) {
            saturation = Saturation.SATURATED;
        } else if ("UNS".equals(s)) {
            saturation = Saturation.UNSATURATED;
        }
        s = getString(atom, "SIZE");
        if (s != null) {
            // LO: C1-6, MID: C7-10, HI: C11 and more
            StringBuffer range = new StringBuffer();
            if (s.indexOf("LO") >= 0) {
                range.append("1-6");
            }
            if (s.indexOf("MID") >= 0) {
                range.append(range.length() > 0 ? "," : "").append("7-10");
            }
            if (s.indexOf("HI") >= 0) {
                range.append(range.length() > 0 ? "," : "").append("11-");
            }
            if (range.length() > 0) {
                carbonAtoms = new IntRange(range.toString());
            }
        }
        s = getString(atom, "DTCOUNT");
        if (s != null && s.length() > 0 && HomologyPropertyTypes.DeuteriumTritium.isValidPropertyString(s)) {
            int sep = s.indexOf('-');
            deuteriums = Integer.valueOf(s.substring(0, sep));
            tritiums = Integer.valueOf(s.substring(sep + 1));
        }
        s = getString(atom, "TEXTNOTES");
        if (s != null && s.length() > 0) {
            textNotes = s;
        }
    }

    private static String getString(MolAtom atom, String key) {
        Object o = atom.getProperty(key);
        if (o == null) {
            return null;
        }
        String s = o.toString().trim();
        return s.length() == 0 ? null : s;
    }

    /** The required branching, or null. */
    public BranchingType getBranching() {
        return branching;
    }

    /** The required ring type, or null. */
    public RingType getRingType() {
        return ringType;
    }

    /** The required saturation, or null. */
    public Saturation getSaturation() {
        return saturation;
    }

    /** The allowed numbers of carbon atoms, or null. */
    public IntRange getNumberOfCarbonAtoms() {
        return carbonAtoms;
    }

    /** The required number of deuterium atoms, or null. */
    public Integer getNumberOfDeuteriums() {
        return deuteriums;
    }

    /** The required number of tritium atoms, or null. */
    public Integer getNumberOfTritiums() {
        return tritiums;
    }

    /** The text notes, or null. */
    public String getTextNotes() {
        return textNotes;
    }
}
