package beldetia.enumeration.homology;

import beldetia.struc.MolAtom;

/**
 * The reserved atom properties that refine a homology group (a generic group such as alkyl or
 * aryl), with the value strings they take.
 */
public class HomologyPropertyTypes {

    /** Deuterium and tritium counts: "D-T", for example "2-1". */
    public static final class DeuteriumTritium {
        private DeuteriumTritium() {
        }

        public static String getPropertyString(String nDeuterium, String nTritium) {
            return nDeuterium + "-" + nTritium;
        }

        /** The empty string, which clears the property, or two counts joined by "-". */
        public static boolean isValidPropertyString(String s) {
            return s.length() == 0 || s.matches("\\d+-\\d+");
        }
    }

    /** Free text notes on the group. */
    public static final class Textnotes {
        private Textnotes() {
        }

        /** Any single-line text. */
        public static boolean isValidPropertyString(String s) {
            return s.indexOf('\n') < 0 && s.indexOf('\r') < 0;
        }
    }

    /** Carbon count ranges: a space-separated list of LO (C1-6), MID (C7-10) and HI (C11-). */
    public static final class Size {
        private Size() {
        }

        /** The codes of the given ranges in the order LO MID HI, or null for none. */
        public static String getPropertyString(boolean large, boolean medium, boolean small) {
            StringBuffer buf = new StringBuffer();
            if (small) {
                buf.append("LO");
            }
            if (medium) {
                buf.append(buf.length() > 0 ? " " : "").append("MID");
            }
            if (large) {
                buf.append(buf.length() > 0 ? " " : "").append("HI");
            }
            return buf.length() == 0 ? null : buf.toString();
        }
    }

    private static final String[] RESERVED = {"BRANCHING", "RINGTYPE", "SATURATION", "SIZE",
            "DTCOUNT", "TEXTNOTES"};

    private HomologyPropertyTypes() {
    }

    /** The names of all reserved homology properties. */
    public static String[] getAllReservedPropertyNames() {
        return RESERVED.clone();
    }

    /**
     * The reserved property names that can refine the given atom: all of them for a homology
     * R-atom, none for another atom.
     */
    public static String[] getApplicableReservedPropertyNames(MolAtom atom) {
        return HomologyConstants.isHomologyRAtom(atom) ? getAllReservedPropertyNames() : new String[0];
    }
}
