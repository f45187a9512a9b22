/*
 * Decides whether a parsed structure names an ester and rewrites it as an Ester. isEster accepts
 * two shapes. One is an "ester" SimpleStructure whose last substituent, or a space-separated
 * descendant, is an acid. The other is an acid where the structure or one of its direct
 * substituents is the "ester" node. createEster tries template 1 first; template 2 regroups the
 * substituents under the ester node and then reuses createEster1. checkImplicitPolyAcid then
 * switches qualifying esters to the multi-ester form.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;

import java.util.ArrayList;

public class EsterGenerator {

    /**
     * @param st
     * @return true, if it fits one of the ester rules.
     */
    public static boolean isEster(Structure st){
        boolean pattern = canBeEster(st) && fitsForTemplate1(st);
        boolean pattern2 = Util.isAcid(st) && fitsForTemplate2(st);
        return pattern || pattern2;
    }

    /**
     * For example   [*]ester2,
     * where the previous structure must be a representing alcohol
     * last structure must be an acid
     * other structures can be acid or alcohol: they will be a substituent. (mainly repetitive structures)
     */
    private static boolean fitsForTemplate1(Structure st){
        // With two substituents the second must be an acid, with one the tree is searched, and
        // with more the last must be an acid; for example, alcohol, alcohol, acid fits.
        if (st.substituentCount() == 2){
            if (Util.isAcid(st.getSubstituent(1)) )
                return true;
        } else if(st.substituentCount() == 1){
            if (findAcidGroup(st) != null)
                return true;

        } else if (st.substituentCount() > 0){
            if (Util.isAcid(st.getSubstituent(st.substituentCount()-1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * is the current structure represents en ester or
     * at least one of its substituents
     *
     * For example: ester1ldr-2-acid
     */
    private static boolean fitsForTemplate2(Structure st){
        // True if the structure or any direct substituent is the ester node; the loop stops at the
        // first hit.
        boolean pat = canBeEster(st);
        for (int ii = 0; !(pat) && (ii < st.substituentCount()); ii++) {
            pat |= canBeEster(st.getSubstituent(ii));
        }
        return pat;
    }

    /**
     * Depth-first search that returns the first space-separated acid; a substituent that is not
     * one has its own subtree searched before its later siblings.
     */
    private static Structure findAcidGroup(Structure st) {
        for (int ii=0; ii<st.substituentCount(); ii++) {
            Structure sub = st.getSubstituent(ii);
            if (sub.isSpaceSeparated() && Util.isAcid(sub)) {
                return sub;
            } else {
                Structure acid = findAcidGroup(sub);
                if (acid != null) {
                    return acid;
                }
            }
        }
        return null;
    }



    public static Ester createEster(Structure st) {
        Ester ret = null;
        if (fitsForTemplate1(st)) {
            ret = createEster1(st);
        } else if (fitsForTemplate2(st)) {
            ret = createEster2(st);
        }
        checkImplicitPolyAcid(ret);
        return ret;
    }

    private static void checkImplicitPolyAcid(Ester ester) {
        if (ester != null) {
            // For an implicit poly acid whose basic part is not explicitly single, a clone is
            // added to basics, which already holds the original. Setting basic to null then makes
            // Ester.getMol attach both parts.
            if (Util.isImplicitPolyAcid(ester.acid) && ester.basic != null && !ester.basic.isExplicitSingle()) {

                ester.basics.add(ester.basic.cloneStructure());
                ester.basic = null;
            }
        }
    }

    /**
     * see createEster
     * ester: butanoic acid
     * butyl butanoate: no locant
     */
    private static Ester createEster1(Structure st) {
        int sc = st.substituentCount();
        // With more than two substituents, the last is the acid and all earlier ones become basic
        // parts, and no radical locants are moved.
        if (sc > 2) {
            Structure acid = st.getSubstituent(sc - 1);
            ArrayList<Structure> basics = new ArrayList<>();
            for (int ii = 0; ii < sc - 1; ii++) {
                basics.add(st.getSubstituent(ii));
            }
            Ester ret = new Ester(acid, basics);
            ret.addSuffix(st.getSuffixList());
            return ret;
        }

        if (st.substituentCount() == 1) {
            // The acid found in the tree is detached from its parent and appended to st. Then st
            // holds either the acid alone, and an R-group placeholder serves as the basic part, or
            // a basic part followed by the acid.
            Structure acidGroup = findAcidGroup(st);
            Structure parent = acidGroup.parent;
            parent.removeSubstituent(acidGroup);
            st.addSubstituent(acidGroup);
        }

        Structure basicStuc = null, acid = null;
        if (st.substituentCount() == 1) {
            basicStuc = new SimpleStructure("[*] |$_R1$|", "RGroup");
            acid = st.getSubstituent(0);
        } else {
            basicStuc = st.getSubstituent(0);
            acid = st.getSubstituent(1);
        }

        // If the basic part carries a radical suffix, its first locant is moved onto the acid and
        // the suffix is removed, so the basic part is built without it.
        Suffix s = getRadical(basicStuc);
        if (s != null) {
            if (s.getLocant() != null) {
                Locant l = s.getLocant().getLocant(0);
                if (l != null) {
                    acid.addLocant(l);
                    s.setLocant((LocantList) null);
                }
            }
            basicStuc.removeSuffix(s);
        }
        Ester ret = new Ester(acid, basicStuc);
        ret.addSuffix(st.getSuffixList());
        return ret;

    }

    private static Ester createEster2(Structure st) {
        if (st.substituentCount() == 0) {
            return null;
        }
        Structure t = null;
        if (canBeEster(st)) {
            t = st;
            // Each type-0 suffix of the ester node is removed and turned into a new
            // SimpleStructure that replaces st as the part to attach.
            for (int ii = 0; ii < t.suffixCount(); ii++) {
                if (t.getSuffix(ii).getType() == 0) {
                    String value = t.getSuffix(ii).getValue();
                    String n = t.getSuffix(ii).getName();
                    t.removeSuffix(ii);
                    st = new SimpleStructure(value, n);
                }   /* NOT GOOD, if the suffix is after the double bond before the ester. */
            }
        } else {
            // Otherwise the first ester substituent becomes t, and each later substituent is moved
            // under it; ii-- keeps the index right after a removal, and substituents before the
            // ester stay on st.
            for (int ii = 0; ii < st.substituentCount(); ii++) {
                if (t == null && canBeEster(st.getSubstituent(ii))) {
                    t = st.getSubstituent(ii);
                    st.removeSubstituent(ii);
                    ii--;
                } else if (t != null) {
                    t.addSubstituent(st.getSubstituent(ii));
                    st.removeSubstituent(ii);
                    ii--;
                }
            }
        }
        // What remains of st is appended last under the ester node, so createEster1 finds the acid
        // in the last position.
        t.addSubstituent(st);
        return createEster1(t);
    }


    private static boolean canBeEster(Structure st) {
        return st instanceof SimpleStructure && ((SimpleStructure) st).getName().equals("ester");
    }

    private static Suffix getRadical(Structure stuc) {
        for (int ii = 0; ii < stuc.suffixCount(); ii++) {
            Suffix sf = stuc.getSuffix(ii);
            if (sf.type == 2) {
                // A TertChain radical also gets locant 2 added to its suffix before it is
                // returned.
                if (stuc instanceof TertChain) {
                    sf.addLocant(new SimpleLocant(2, 0));
                }
                return sf;
            }
        }
        return null;
    }

}
