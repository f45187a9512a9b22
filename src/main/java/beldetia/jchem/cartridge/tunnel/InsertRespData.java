/*
 * Collects server-computed results for one inserted structure in public fields. The constructor
 * and reset start from the same placeholder, an empty Molfile-style structure and a single-space
 * SMILES with every other field null or zero, so an unfilled response still carries a structure.
 * setFpsEmpty sizes an all-zero fingerprint from the request's fingerprint properties.
 */
package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.tunnel.codec.ValueObject;
import beldetia.jchem.interop.core.InteropUtil;

/**
 * Container for data that is generated on the server side for an inserted structure:
 * the processed structure data either as SMILES or as Molfile,
 * fingerprint data and misc. meta data.
 */
public class InsertRespData implements ValueObject {
    public String structure;
    public String smilesOrSmarts;
    public String formula;
    public Double mass;
    public int hashCode;
    public String flags;
    public int[] fps;
    public String[][] xColNamesAndValues;
    public String[][] ctColNamesAndValues;

    public byte[] markushData;

    public byte[][] mdFps;

    public String genericTautomer;

    public  InsertRespData() {
        // The same literal is repeated in reset; both must change together for a reset object to
        // match a new one.
        this.structure = "\n" +
                "  Empty structure\n" +
                "\n" +
                "  0  0  0  0  0  0            999 V2000\n" +
                "M  END";
        // A single space, neither null nor empty.
        this.smilesOrSmarts = " ";
    }


    public void reset() {
        this.structure =
            "\n" +
            "  Empty structure\n" +
            "\n" +
            "  0  0  0  0  0  0            999 V2000\n" +
            "M  END";
        this.smilesOrSmarts = " ";

        this.formula = null;
        this.mass = null;
        this.hashCode = 0;
        this.flags = null;
        this.fps = null;
        this.xColNamesAndValues = null;
        this.ctColNamesAndValues = null;
        this.markushData = null;
        this.mdFps = null;
        this.genericTautomer = null;
    }


    /**
     * Requires insertReqData.fingerPrintProps to hold at least one element, read as the bit count;
     * a null array throws NullPointerException. The length is the int count for those bits plus
     * one slot per structural fingerprint column, so if the bit count converts to 16 ints and
     * structuralFpColCount is 2, fps gets 18 zeros.
     */
    public void setFpsEmpty(InsertReqData insertReqData) {
        final int numBits = insertReqData.fingerPrintProps[0];
        final int intCount = JFunctions.translateBitCountToIntCount(numBits);
        this.fps = new int[intCount + insertReqData.structuralFpColCount];
        for (int ix = 0; ix < this.fps.length; ix++) {
            fps[ix] = 0;
        }
    }


    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("structure=").append(this.structure);
        b.append(", smilesOrSmarts=").append(this.smilesOrSmarts);
        b.append(", formula=").append(this.formula);
        b.append(", mass=").append(this.mass);
        b.append(", hashCode=").append(this.hashCode);
        b.append(", flags=").append(this.flags);
        // fps and mdFps are arrays, so they print as type and identity hash rather than contents,
        // while markushData prints only its length.
        b.append(", fps=").append(this.fps);
        b.append(", xColNamesAndValues=").append(InteropUtil.flattenStringArrays(this.xColNamesAndValues));
        b.append(", ctColNamesAndValues=").append(InteropUtil.flattenStringArrays(this.ctColNamesAndValues));
        b.append(", markushData(.length)=").append(this.markushData == null ? "null" : String.valueOf(this.markushData.length));
        b.append(", mdFps=").append(this.mdFps);
        b.append(", genericTautomer=").append(this.genericTautomer);
        return b.toString();
    }
}
