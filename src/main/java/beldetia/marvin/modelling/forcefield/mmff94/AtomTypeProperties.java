/*
 * Holds per-atom-type properties read from the "MMFF-atom-type-properties" XML parameter list in
 * parallel arrays indexed by the numeric type, plus static element tables for covalent radii and
 * empirical torsion parameters. The constructor fills the arrays once from an XMLParser. After
 * that the getters are plain array reads with no range checks. The static methods take an atomic
 * number instead of a type and need no instance.
 */
package beldetia.marvin.modelling.forcefield.mmff94;

import beldetia.marvin.modelling.forcefield.XMLParser;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AtomTypeProperties {
    /**
     * Parallel arrays, each sized 100 and indexed directly by atom type; a type that never appears
     * in the XML keeps a null label and zero for every integer property.
     */
    private String[] label;
    private int[] aspec;
    private int[] crd;
    private int[] val;
    private int[] pilp;
    private int[] mltb;
    private int[] arom;
    private int[] lin;
    private int[] sbmb;

    public String getLabel(int type) {
        return label[type];
    }

    public int getAspec(int type) {
        return aspec[type];
    }

    public int getCrd(int type) {
        return crd[type];
    }

    public int getVal(int type) {
        return val[type];
    }

    public int getPilp(int type) {
        return pilp[type];
    }

    public int getMltb(int type) {
        return mltb[type];
    }

    public int getArom(int type) {
        return arom[type];
    }

    public int getLin(int type) {
        return lin[type];
    }
    
    public int getSbmb(int type) {
        return sbmb[type];
    }

    /**
     * Two values per supported element, stored one after the other; getEmpTorsPar picks the pair
     * for an atomic number.
     */
    private static final double[] EMP_RULE_TORSION = {2.0, 2.12, 2.0, 1.5, 2.0, 0.2, 1.25, 1.22, 1.25, 2.4, 1.25, 0.49};
    
    /**
     * Indexed by atomic number minus one, so hydrogen is entry 0; entries of -1.000 are returned
     * as they are, with no check.
     */
    private static final double[] MMFF_COVALENT_RADIUS = {0.330, -1.000, 1.340, 0.900, 0.810, 0.770, 0.730, 0.720, 0.740, -1.000,
                                                          1.540, 1.300, 1.220, 1.150, 1.090, 1.030, 1.010, -1.000, 1.960, 1.740,
                                                          1.440, 1.360, -1.000, -1.000, -1.000, -1.000, -1.000, -1.000, 1.380,
                                                          1.310, 1.190, 1.200, 1.200, 1.160, 1.150, -1.000, 2.110, 1.920,
                                                          1.620, 1.480, -1.000, -1.000, -1.000, -1.000, -1.000, -1.000, 1.530,
                                                          1.480, 1.460, 1.400, 1.410, 1.350, 1.330, -1.000};

    /**
     * Atomic number 6 reads index 5 and gives 0.770; numbers below 1 or beyond the table length
     * throw ArrayIndexOutOfBoundsException.
     */
    public static double getCovalentRadius(int atomicNumber) {
        return MMFF_COVALENT_RADIUS[atomicNumber - 1];
    }

    /**
     * Returns a fresh two-element array on each call, so callers may modify it; for example 7
     * yields {2.0, 1.5}. Any element other than 6, 7, 8, 14, 15 or 16 gives null, which callers
     * must handle.
     */
    public static double[] getEmpTorsPar(int atomicNumber) {
        switch (atomicNumber) {
          case 6:
              return new double[]{EMP_RULE_TORSION[0], EMP_RULE_TORSION[1]};
          case 7:
              return new double[]{EMP_RULE_TORSION[2], EMP_RULE_TORSION[3]};
          case 8:
              return new double[]{EMP_RULE_TORSION[4], EMP_RULE_TORSION[5]};
          case 14:
              return new double[]{EMP_RULE_TORSION[6], EMP_RULE_TORSION[7]};
          case 15:
              return new double[]{EMP_RULE_TORSION[8], EMP_RULE_TORSION[9]};
          case 16:
              return new double[]{EMP_RULE_TORSION[10], EMP_RULE_TORSION[11]};
          default:
              return null;
        }
    }

    public AtomTypeProperties(XMLParser xp) {
        NodeList paramList = xp.readParameters("MMFF-atom-type-properties");
        
        label = new String[100];
        aspec = new int[100];
        crd = new int[100];
        val = new int[100];
        pilp = new int[100];
        mltb = new int[100];
        arom = new int[100];
        lin = new int[100];
        sbmb = new int[100];

        // Each element's "type" attribute selects the slot. A type of 100 or more throws
        // ArrayIndexOutOfBoundsException, a non-integer attribute throws NumberFormatException,
        // and a repeated type overwrites the earlier entry.
        for(int i = 0; i < paramList.getLength(); ++i) {
            int type = Integer.parseInt(((Element)paramList.item(i)).getAttribute("type"));
            label[type] = ((Element)paramList.item(i)).getAttribute("label");
            aspec[type] = Integer.parseInt(((Element)paramList.item(i)).getAttribute("aspec"));
            crd[type] = Integer.parseInt(((Element)paramList.item(i)).getAttribute("crd"));
            val[type] = Integer.parseInt(((Element)paramList.item(i)).getAttribute("val"));
            pilp[type] = Integer.parseInt(((Element)paramList.item(i)).getAttribute("pilp"));
            mltb[type] = Integer.parseInt(((Element)paramList.item(i)).getAttribute("mltb"));
            arom[type] = Integer.parseInt(((Element)paramList.item(i)).getAttribute("arom"));
            lin[type] = Integer.parseInt(((Element)paramList.item(i)).getAttribute("lin"));
            sbmb[type] = Integer.parseInt(((Element)paramList.item(i)).getAttribute("sbmb"));
        }
    }
}
