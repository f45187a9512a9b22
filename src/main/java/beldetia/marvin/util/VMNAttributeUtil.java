/*
 * Turns query properties stored on atoms under "VMN_"-prefixed keys into atom properties and
 * repeating-unit sgroups, and clears each raw key once it is consumed. The molecule-level entry
 * walks every atom of the graph union and hands each one to the per-atom method. That method sends
 * three packed integer values and one text value to their setters. The setters split the packed
 * integers into fields with getAttributeValue, which masks the value and then shifts it right by
 * the position of the mask's lowest set bit.
 */
package beldetia.marvin.util;

import beldetia.enumeration.homology.HomologyPropertyTypes;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;

public class VMNAttributeUtil {
    
    public static final String ATTRIBUTE_PREFIX = "VMN_";
    
    private static final String MULTIPLIER = ATTRIBUTE_PREFIX + "MU";
    
    private static final String DEUTERIUM_TRITIUM = ATTRIBUTE_PREFIX + "DT";
    
    private static final String CARBON_RING = ATTRIBUTE_PREFIX + "CR";
    
    public static final String AMN = "AMN";
           
    public static void convertAtomAttributes(Molecule mol) {
        MoleculeGraph gr = mol.getGraphUnion();
        for (int i = gr.getAtomCount() - 1;  i >= 0; --i) {
            final MolAtom a = gr.getAtom(i);
            convertAtomAttributes(a);
        }
    }
    
    public static void convertAtomAttributes(MolAtom a) {
        // A value of -1 means the key is absent. Each key is set to null after conversion, so the
        // raw value does not stay on the atom next to its converted form.
        int val = a.getQPropAsInt(MULTIPLIER);
        if (val != -1) {
            setMultiplier(a, val);
            a.setQProp(MULTIPLIER, null);
        }
        val = a.getQPropAsInt(DEUTERIUM_TRITIUM);
        if (val != -1) {
            setDeuteriumTritium(a, val);
            a.setQProp(DEUTERIUM_TRITIUM, null);
        }
        val = a.getQPropAsInt(CARBON_RING);
        if (val != -1) {
            setCarbonRing(a, val);
            a.setQProp(CARBON_RING, null);
        }
        final String amnText = (String) a.getQProp(ATTRIBUTE_PREFIX + AMN);
        if (amnText != null) {
            setTextNotes(a, amnText);
            a.setQProp(ATTRIBUTE_PREFIX + AMN, null);
        }
    }
    
    public static void setMultiplier(MolAtom a, int val) {
        // The upper twelve bits and the low four bits are read separately. For example, 0x0123
        // gives nth 18 and molecules 3, so the subscript becomes "18-3".
        String nth       = "" + getAttributeValue(val, 0xFFF0);
        String molecules = "" + getAttributeValue(val, 0x000F);
        
        final Molecule mol = (Molecule) a.getParent();
        // type 2: repeating unit (SRU) sgroup
        final RepeatingUnitSgroup rs = new RepeatingUnitSgroup(mol, 2);
        mol.setSgroupParent(a, rs, true);
        // try to assign the new sgroup to the same parent sgroup other sgroup atom of a
        if (a instanceof SgroupAtom) {
            // The sgroup that the atom already belongs to is detached from its old parent and made
            // a child of the new repeating unit.
            setParentSgroup(((SgroupAtom) a).getSgroup(), rs);
        }
        
        CleanUtil.generateBracketCoords(rs, 1);
        
        rs.setSubscript(nth + "-" + molecules);
    }
    
    // looks only down into relevant 2 bytes
    public static void setDeuteriumTritium(MolAtom a, int val) {
        // The high byte is the deuterium count and the low byte is the tritium count. For example,
        // 0x1203 gives "18" and "3".
        String nDeuterium = "" + getAttributeValue(val, 0xFF00);
        String nTritium = "" + getAttributeValue(val, 0x00FF);
        
        a.putProperty("DTCOUNT", HomologyPropertyTypes.DeuteriumTritium.getPropertyString(nDeuterium, nTritium));
    }
    
    public static void setCarbonRing(MolAtom a, int val) {
        // Bit 1 is branch and bit 0 is straight. BRANCHING is written only when exactly one of
        // them is set. Both set or neither set leaves the property untouched.
        boolean isBranch = getAttributeValue(val, 2) != 0;
        boolean isStraight = getAttributeValue(val, 1) != 0;
        
        if (!isBranch || !isStraight) {
            if (isBranch) {
                a.putProperty("BRANCHING", "BRA");
            } else if (isStraight) {
                a.putProperty("BRANCHING", "STR");
            }
        }
        
        // Bits 10, 9 and 8 are passed in as three flags. If the result is null, no SIZE property
        // is written.
        final String sizeValue =
            HomologyPropertyTypes.Size.getPropertyString(/*Large=*/getAttributeValue(val, 1 << 10) != 0,/*Medium=*/getAttributeValue(val, 1 << 9) != 0, /*Small=*/getAttributeValue(val, 1 << 8) != 0);
        if (sizeValue != null) {
            a.putProperty("SIZE", sizeValue);
        }
        
        boolean isSaturated = getAttributeValue(val, 1 << 4) != 0;
        boolean isUnsatSubstituent = getAttributeValue(val, 1 << 5) != 0;
        
        if (!isSaturated || !isUnsatSubstituent) {
            if (isSaturated) {
                a.putProperty("SATURATION", "SAT");
            } else if (isUnsatSubstituent) {
                a.putProperty("SATURATION", "UNS");
            } // just leave Default marvin property in every other case
        }
        
        boolean isMonocyclic = getAttributeValue(val, 1 << 13) != 0;
        boolean isFused = getAttributeValue(val, 1 << 12) != 0;
        if (!isMonocyclic || !isFused) {
            if (isMonocyclic) {
                a.putProperty("RINGTYPE", "MON");
            } else if (isFused) {
                a.putProperty("RINGTYPE", "FU");
            } // just leave Default marvin property in every other case
        }
    }
    
    public static void setTextNotes(MolAtom a, String val) {
        a.putProperty("TEXTNOTES", val);
    }
    
    public static int getAttributeValue(int pattern, int mask) {
        // A pattern of -1 returns -1 whatever the mask is, so an absent value stays
        // distinguishable from a zero field.
        return pattern == -1 ? -1 : (pattern & mask) >> getOffset(mask);
    }
    
    private static int getOffset(int mask) {
        int shiftVal = 0;
        // The mask must have at least one set bit. For example, 0xFF00 yields a shift of 8.
        while ((mask & 1) == 0) {
            mask >>= 1;
            shiftVal++;
        }
        return shiftVal;
    }
    
    private static void setParentSgroup(Sgroup v, Sgroup pv) {
        Sgroup ov = v.getParentSgroup();
        // Detaching from the old parent first keeps v listed as a child of only one sgroup.
        if (ov != null) ov.removeChildSgroup(v);
        pv.addChildSgroup(v);
    }
    
}
