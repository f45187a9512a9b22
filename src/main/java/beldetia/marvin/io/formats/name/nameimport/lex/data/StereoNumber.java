/*
 * Pairs a locant with a stereo descriptor code stored in the inherited value field: R, S, r, s, E
 * and Z are bit codes, while endo, exo, L, D and DL are small integers. Constructors map letters
 * or the words cis, trans, endo and exo to codes and throw NameImportException.Failure for
 * anything else. getValue and setValue reach through to the locant's number, while getStereoData
 * and setStereoData work on the code. toString joins the locant text with the descriptor.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;

/**
 * Locant class with stereo info
 */
public class StereoNumber extends Locant {

    /**
     * Shared instances at locant 1; because the STEREO_ codes are compile-time constants, building
     * these before the codes are declared still stores the right values.
     */
    public static final StereoNumber cis = new StereoNumber(1, "cis");
    public static final StereoNumber trans = new StereoNumber(1, "trans");
    public static final StereoNumber endo = new StereoNumber(1, "endo");
    public static final StereoNumber exo = new StereoNumber(1, "exo");

    public static final int STEREO_NOT_SET = -1;
    public static final int STEREO_R = 1<<3;
    public static final int STEREO_S = 1<<4;
    public static final int STEREO_r = 1<<5;
    public static final int STEREO_s = 1<<6;
    /**
     * STEREO_E uses the same bit as STEREO_s, so only the bondstereo flag tells E apart from s.
     */
    public static final int STEREO_E = 1<<6;
    public static final int STEREO_Z = 1<<7;

    public static final int ENDO = 1;
    public static final int EXO = 2;
    public static final int STEREO_L = 3;
    public static final int STEREO_D = 4;
    public static final int STEREO_DL = 5;
    
    /**
     * Tests the stereo code, not the locant number, for L, D or DL.
     */
    public boolean isDLconfiguration() {
        switch (getStereoData()) {
        case STEREO_L:
        case STEREO_D:
        case STEREO_DL:
            return true;
        }
        return false;
    }

    private Locant locant;
    /**
     * Set for E, Z, cis and trans; it decides how the shared E/s code prints and makes
     * getStereoType return 1.
     */
    private boolean bondstereo = false;
    /**
     * Set only when built from the words cis or trans, so toString prints those words instead of Z
     * or E, and isCis and isTrans can answer true.
     */
    private boolean cisTrans = false;

    public final boolean relative;
    public final boolean empty;
    

    public boolean isEmpty() {
        return empty;
    }

    /**
     * The argument is a raw stereo code, not a locant number; the locant is fixed at 1.
     */
    public StereoNumber(int value) {
        locant = new SimpleLocant(1);
        this.value = value;
        relative = false;
        empty = false;
    }

    public StereoNumber(Locant locant, int value) {
        this.locant = locant;
        this.value = value;
        relative = false;
        empty = false;
    }

    public StereoNumber(int value, char c, boolean relative, boolean empty) {
        this(new SimpleLocant(value), c, relative, empty);
    }

    public StereoNumber(Locant locant, char c, boolean relative) {
        this(locant, c, relative, false);
    }

    public StereoNumber(Locant locant, char c, boolean relative, boolean empty) {
        this.locant = locant;
        this.relative = relative;
        this.empty = empty;
        switch (c) {
        default:
            throw new NameImportException.Failure("Unknown stereo: "+c);
        case 'R':
            value = STEREO_R;
            break;
        case 'S':
            value = STEREO_S;
            break;
        case 'r':
            value = STEREO_r;
            break;
        case 's':
            value = STEREO_s;
            break;
        case 'E':
            value = STEREO_E;
            bondstereo = true;
            break;
        case 'Z':
            value = STEREO_Z;
            bondstereo = true;
            break;
        }
    }

    public StereoNumber(int value, String specialValue) {
        locant = new SimpleLocant(value);

        relative = false;
        empty = false;
        // cis maps to Z and trans to E, both as bond stereo with cisTrans set; endo and exo get
        // their small codes.
        if (specialValue == "cis") {
            this.value = STEREO_Z;
            bondstereo = true;
            cisTrans = true;
        } else if (specialValue == "trans") {
            this.value = STEREO_E;
            bondstereo = true;
            cisTrans = true;
        } else if (specialValue == "endo") {
            this.value = ENDO;
        } else if (specialValue == "exo") {
            this.value = EXO;
        } else {
            throw new NameImportException.Failure("Unknown stereo qualifier: " + specialValue);
        }
    }

    public Locant getLocant() {
        return locant;
    }

    public void setLocant(SimpleLocant l) {
        locant = l;
    }

    public void setParent(int i) {
        locant.setParent(i);
    }

    public int getStereoData() {
        return value;
    }

    public void setStereoData(int value) {
        // Only codes 0 to 3 are kept; any other value, including bit codes such as STEREO_R, is
        // stored as STEREO_NOT_SET.
        if (value < 0 || value > 3) {
            value = STEREO_NOT_SET;
        }
        this.value = value;
    }

    /**
     * Returns the locant's number rather than the stereo code, or STEREO_NOT_SET when there is no
     * locant.
     */
    public int getValue() {
        return locant == null ? STEREO_NOT_SET : locant.getValue();
    }

    public void setValue(int value) {
        if (locant == null)
            locant = new SimpleLocant(value, 0);
        else
            locant.setValue(value);
    }

    /**
     * Example: locant 2 with R gives "2R", and the shared cis instance gives "1cis"; when the
     * locant text is exactly "0", only the descriptor is returned.
     */
    public String toString() {
        String s = null;
        switch (value) {
        case STEREO_R:
            s = "R";
            break;
        case STEREO_S:
            s = "S";
            break;
        case STEREO_r:
            s = "r";
            break;
        case STEREO_s:
            // The s code is shared with E, so bond stereo prints E, or trans when it came from
            // that word.
            if (bondstereo)
                s = cisTrans ? "trans" : "E";
            else
                s = "s";
            break;
        case STEREO_Z:
            s = cisTrans ? "cis" : "Z";
            break;
        case STEREO_L:
            s = "L";
            break;
        case STEREO_D:
            s = "D";
            break;
        case STEREO_DL:
            s = "DL";
            break;
        case 1:
            s = "endo";
            break;
        case 2:
            s = "exo";
            break;
        }

        String s0 = (locant == null) ? "" : locant.toString();

        return s0.equals("0") ? s : s0 + s;
    }

    public boolean isBondStereo() {
        return bondstereo;
    }

    /**
     * Since STEREO_s equals STEREO_E, an E descriptor also passes this test; isBondStereo tells
     * the two apart.
     */
    public boolean isChiral() {
        return value == STEREO_R || value == STEREO_S || value == STEREO_r || value == STEREO_s;
    }

    public int getStereoType() {
        if (bondstereo) {
            return 1;
        }

        if (value == STEREO_NOT_SET) {
            return -1;
        }

        return 0;
    }

    public boolean equals(Object o) {
        if (!(o instanceof StereoNumber)) {
            return false;
        }

        StereoNumber sn = (StereoNumber) o;

        // relative, empty and cisTrans are not compared, so cis equals a Z descriptor on the same
        // locant.
        return locant.equals(sn.locant) && bondstereo == sn.bondstereo && value == sn.value;
    }

    /**
     * The word must be non-null and non-empty, because the bracket check in isVonBaeyerDescriptor
     * runs first and reads its last character.
     */
    protected static boolean isStereoDescriptor(String word) {
        return (isVonBaeyerDescriptor(word) || isLDconfigDescriptor(word) || word.endsWith("cis") || word.endsWith("trans"))
                ? true
                : false;
    }

    protected static boolean isVonBaeyerDescriptor(String word) {

        // One trailing closing bracket is dropped first, so "2-endo)" is still recognized; an
        // empty word makes charAt throw.
        if (")]}".indexOf(word.charAt(word.length() - 1)) > -1) {
            word = word.substring(0, word.length() - 1);
        }

        if (word.endsWith("exo") || word.endsWith("endo")) {
            return true;
        }
        return false;
    }

    protected static boolean isLDconfigDescriptor(String word) {
        if (word == null || word.length() != 1) {
            return false;
        }
        return (word.equals("L") || word.equals("D"));
    }

    @Override
    boolean isCis() {
        // True only for Z built from the word cis, not for a plain Z letter.
        return cisTrans && value == STEREO_Z;
    }

    @Override
    boolean isTrans() {
        return cisTrans && value == STEREO_s;
    }
}
