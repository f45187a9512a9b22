package beldetia.enumeration;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.BondClassifier;

/** A Molecule Enumerator 
 * which converts bond types into vague bond type. The set of bonds which are converted
 * can be defined with the <code>mode</code> parameter of the constructor.
 *
 */
public class VagueBondEnumerator extends MolEnumerator {

    Molecule mol = null;
    Molecule outMol = null;
    boolean first = true;
    /**
     * The default 320 converts every bond to type 0; modes 64 and 192 instead add the aromatic
     * alternative.
     */
    int mode = 320;
    /** bitmask of the mode bits */
    private static final int MASK = 448;

    /**
     * Creates a new <code>VagueBondEnumerator</code> 
     */
    public VagueBondEnumerator() {
    }

    /**
     * Creates a new <code>VagueBondEnumerator</code> 
     *
     * @param modeP the enumeration mode
     */
    public VagueBondEnumerator(int modeP) {
        mode = modeP;
    }

    /**
     * Creates a new <code>VagueBondEnumerator</code> 
     *
     * @param molP a molecule
     */
    public VagueBondEnumerator(Molecule molP) {
        setMol(molP);
    }

    /**
     *  Sets a new molecule.
     *
     * @param molP  the new molecule
     */
    public void setMol(Molecule molP) {
        mol = molP;
        init();
    }

    public Object clone() {
        VagueBondEnumerator vbe = (VagueBondEnumerator) super.clone();
        vbe.mol = mol;
        vbe.mode = mode;
        vbe.init();
        return vbe;
    }

    private void init() {
        first = true;

        if (mol == null) {
            return;
        }

        // The input molecule is never altered; all conversion is done on a clone that becomes the
        // single output.
        outMol = (Molecule) mol.clone();

        BondClassifier bc = null;
        // Ring classification is done before aromatization so ring bonds are found on the
        // unchanged bond types.
        if (mode == 64) {
            bc = new BondClassifier();
            bc.classify(outMol);
        }

        // aromatize if necessary
        if ((mode == 64) ||
            (mode == 192)) {
            outMol.aromatize(4);
        }

        for (int i = 0; i < outMol.getBondCount(); i++) {
            MolBond b = outMol.getBond(i);
            switch (mode) {
            case 64:
                if (b.getType() != 4) {
                    int a1 = outMol.indexOf(b.getAtom1());
                    int a2 = outMol.indexOf(b.getAtom2());

                    if (bc.isRingBond(a1, a2)) {
                        toOrAromatic(b);
                    }
                }
                break;
            case 192:
                if (b.getType() != 4) {
                    toOrAromatic(b);
                }
                break;
            case 320:
                toAny(b);
                break;
            // Any other mode leaves the clone unchanged but still returns it once.
            default:
                //undefined mode:
                break;
            } // switch
        } // for()
    }

    protected boolean hasMoreElements0() {
        // The enumerator yields exactly one molecule, the converted clone, and then stops.
        return first;
    }

    protected Molecule nextElement0() {
        Molecule next = hasMoreElements0() ? outMol : null;

        first = false;

        return next;
    }

    protected Molecule nextElement0(boolean random) {
        // TODO: create real random mode
        return nextElement0();
    }

    /**
     * Converts the bond type to its "or aromatic" form
     * @param b bond
     */
    private void toOrAromatic(MolBond b) {
        int flags = b.getFlags();
        // The low four bits of the flags hold the bond type; the other bits are kept unchanged.
        int newType = addArom(flags & 0xf);
        int otherFlags = flags & (~0xf);

        b.setFlags(otherFlags | newType);
    }

    /**
     * Sets the bond type to 0
     * @param b bond
     */
    private void toAny(MolBond b) {
        int flags = b.getFlags();

        int newType = 0;
        int otherFlags = flags & (~0xf);

        b.setFlags(otherFlags | newType);
    }

    /**
    * Extends a bond type with the aromatic alternative.
    *
    * @param bondType the bond type
    * @return the extended bond type, or bondType if it is
    *         not converted.
    */
    private int addArom(int bondType) {
        int newBt = bondType;
        switch (bondType) {
        case 1:
            newBt = 6;
            break;
        case 2:
            newBt = 7;
            break;
        case 3:
        // Types 3 and 5 have no combined aromatic form here, so they become type 0.
        case 5:
            newBt = 0;
            break;
        default:
            break;
        }
        return newBt;
    }
    
    /**
     * Sets the enumeration mode.
     */
    public void setFeatures(int f) {
        mode = f & MASK;
    }

}
