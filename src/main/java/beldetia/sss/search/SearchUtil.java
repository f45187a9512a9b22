package beldetia.sss.search;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerUtil;
import beldetia.sss.SearchConstants;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

/**
 * Static utility class for search related methods.
 */
public class SearchUtil implements SearchConstants {
    /**
     * Default enumeration option used when enumerating the supergraph during information gathering.
     */
    public static final int DEFAULT_ENUMERATION = getEnumerationOption(false, false, false, 0);
    /**
     * Size of the search hit cache.
     */
    public static final int SEARCHHIT_CACHE_SIZE = 100;

    /**
     * Returns the set of construction options to build a <tt>Supergraph</tt> with,
     * without query optimizing.
     */
    public static int getEnumerationOption(boolean exactQueryAtomMatching, boolean exactBondMatching, boolean tautomerSearch, int vagueBondLevel) {
      return getEnumerationOption(exactQueryAtomMatching, exactBondMatching, tautomerSearch, vagueBondLevel, false);
    }

    /**
     * Returns the set of construction options to build a <tt>Supergraph</tt> with.
     * The vague bond level and query optimizing are only considered if bond matching is not exact.
     */
    public static int getEnumerationOption(boolean exactQueryAtomMatching, boolean exactBondMatching, boolean tautomerSearch, int vagueBondLevel, boolean queryOptimizing) {
        // Bit 1 is on by default and is cleared for exact query atom matching. Bit 2 marks
        // tautomer search.
        int enOptions = 1;
        if (exactQueryAtomMatching) {
            enOptions &= ~1;
        }
        if (tautomerSearch) {
            enOptions |= 2;
        }
        // Vague bond levels and query optimizing add bits only when bond matching is not exact.
        // Level 1, like any other unlisted level, adds only 0x800. For example, level 2 with
        // nothing else set gives 1|4|0x4000|0x40 = 0x4045, then 0x4845 after the 0x800 bit.
        if (!exactBondMatching) {
            if (vagueBondLevel == 5) {
                enOptions |= 4;
            } else if (vagueBondLevel == 0) {
                enOptions |= 4;
                enOptions |= 0x4000;
            } else if (vagueBondLevel == 2) {
                enOptions |= 4;
                enOptions |= 0x4000;
                enOptions |= 0x40;
            } else if (vagueBondLevel == 3) {
                enOptions |= 0xc0;
            } else if (vagueBondLevel == 4) {
                enOptions |= 0x140;
            }
            // Query optimizing is added only when neither exact query atom matching nor tautomer
            // search is on.
            if (queryOptimizing && !exactQueryAtomMatching && !tautomerSearch) {
                enOptions |= 0x200;
            }
            enOptions |= 0x800;
        }
        return enOptions;
    }

    public static boolean hasUndefinedRAtom(Molecule mol) {
        RgMolecule rgmol = (mol instanceof RgMolecule) ? (RgMolecule) mol : null;

        // An R atom is undefined when the molecule is not an RgMolecule, or when no R-group
        // definition exists for its R-group number.
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            if (isUndefinedRAtom(mol.getAtom(i), rgmol)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isUndefinedRAtom(MolAtom atom, RgMolecule rgmol) {
        return (
                atom.getAtno() == 134 &&
                (rgmol == null || rgmol.findRgroupIndex(atom.getRgroup()) == -1)
                );
    }

    /**
     * Converts the group hit array to a single hit array.<br>
     * Note: The position of an index represents the index of a query or rgroup atom,
     * while the value at that position represents a target atom.
     * Empty groups are marked as -2147483643.
     * @return hit array, each element represents an atom
     */
    public static int[] convertToSingleHit(int[][] groupHit) {
        int[] hit = new int[groupHit.length];

        for (int i = 0; i < groupHit.length; i++) {
            // The first atom of each group stands for the whole group. An empty group gets the
            // marker -2147483643.
            hit[i] = groupHit[i].length > 0 ? groupHit[i][0] : -2147483643;
        }
        return hit;
    }

    /**
     * Converts the single hit to a group hit.
     * In a group hit each group is contained in each row of the matrix.<br>
     * Hit values of -2147483643 become empty groups.
     * @return group hit matrix (groups are in rows)
     */
    public static int[][] convertToGroupHit(int[] hit) {
        int[][] groupHit = new int[hit.length][];

        for (int i = 0; i < hit.length; i++) {
            // This reverses convertToSingleHit only for groups of at most one atom; larger groups
            // were already cut to their first atom.
            groupHit[i] = (hit[i] != -2147483643) ? new int[]{hit[i]} : new int[0];
        }
        return groupHit;
    }

    public static String getHitReportHeader(int matchCount) {
        return getHitReportHeader(matchCount, -1);
    }

    public static String getHitReportHeader(int matchCount, int queryIndex) {
        // queryIndex -1 leaves out the query number. Other indices are shown 1-based.
        return "    Query " + (queryIndex != -1 ? queryIndex + 1 + " " : "") + "has " + matchCount + (matchCount == 1 ? " match:" : " matches:");
    }

    public static void sprintHit(int hit[], int index, StringBuffer sb) {
        sb.append("        Match " + (index + 1) + ":");
        sb.append("[ ");
        sprint(hit, sb);
        sb.append("]");
    }

    public static void sprintGroupHit(int[][] groupHit, int index, StringBuffer sb) {
        // The single-hit line shows only the first atom of each group; the lines below list in
        // full only groups with more than one atom.
        sprintHit(convertToSingleHit(groupHit), index, sb);

        boolean g = false;
        for(int[] group : groupHit) {
            if(group.length > 1) {
                if(!g) {
                    g=true;
                    sb.append("\n         Groups:{ ");
                } else {
                    sb.append("\n                { ");
                }
                sprint(group, sb);
                sb.append("}");
            }
        }
    }

    private static void sprint(int[] a , StringBuffer sb) {
        for (int k = 0; k < a.length; k++) {
            String si = getHitSymbol(a[k]);

            // Left-pads each entry to a width of 4 characters so the columns line up.
            if (si.length() < 4) {
                for (int l = 0; l < 4 - si.length(); l++) {
                    sb.append(" ");
                }
            }
            sb.append(si);
            sb.append(",");
        }
        // Replaces the final comma with a space. With an empty array this overwrites whatever
        // character was last in sb, or throws if sb is empty.
        sb.setCharAt(sb.length() - 1, ' ');
        
    }

    public static String getHitSymbol(int value) {
        switch (value) {
            case -2147483648:
                return "-1";
            case -2147483647:
                return "R";
            case -2147483646:
                return "M";
            case -2147483645:
                return "U";
            case -2147483644:
                return "LP";
            case -2147483643:
                return "E";
            case -2147483641:
                return "EXCL";
            default:
                // Ordinary values are shown 1-based. Negative values that are not special markers
                // move one further from zero, so -3 prints as -4.
                return Integer.toString(value >= 0 ? value + 1 : value - 1);
        }
    }

    /**
     * Creates a generic tautomer of the specified molecule <code>mol</code>.
     * If <code>ignoreIsotopeMatching</code> is set, the isotope information
     * is removed from the generic tautomer.
     */
    public static Molecule createGenericTautomer(TautomerizationPlugin tautomerizationPlugin, Molecule mol, boolean protectChirality, boolean ignoreIsotopeMatching) throws PluginException {
        tautomerizationPlugin.setProtectAllTetrahedralStereoCenters(protectChirality);
        tautomerizationPlugin.setMolecule(mol);
        tautomerizationPlugin.run();
        // Only the first result structure of the plugin is used.
        Molecule genericTautomer = tautomerizationPlugin.getStructure(0);
        if (ignoreIsotopeMatching) {
            removeIsotopeInfoFromGenericTautomer(genericTautomer);
        }
        return genericTautomer;
    }

    /**
     * Removes the isotope value from the stored BEC sgroup data of the specified generic tautomer <code>mol</code>.
     */
    public static void removeIsotopeInfoFromGenericTautomer(Molecule mol) {
        int sgc = mol.getSgroupCount();
        for (int i = 0; i < sgc; i++) {
            Sgroup sg = mol.getSgroup(i);
            // Keeps only the part of the BEC data before the first "e". That part is treated as
            // the isotope-free value.
            if (sg.getType() == 10 && ((DataSgroup) sg).getFieldName().equals("BEC")) {
                String[] value = ((DataSgroup) sg).getData().split( "e" );
                ((DataSgroup) sg).setData(value[0]);
            }
        }
    }

    /**
     * Stores the aromatization method used by standardizer in the
     * PropertyContainer under the property term AROMATIZATION_METHOD
     */
    public static void cacheAromatizationMethod(
            Molecule mol, SearchOptions searchOptions, Standardizer standardizer)
            throws SearchException {
        if (mol == null || searchOptions == null || standardizer == null) {
            return;
        }

        // Runs only once per molecule: a molecule that already has the property is skipped.
        // Markush molecules and tautomer search are skipped too.
        if (mol.getPropertyObject("AROMATIZATION_METHOD") == null
                && !Supergraph.containsMarkushFeatures(mol)
                && !searchOptions.isTautomerSearch()) {
            Integer aromMeth = null;
            if (standardizer != null) {
                String[] actionStrV = new String[]{
                    "aromatize:b", "aromatize:g", "aromatize:l"
                };
                int[] aromConstV = {1, 2, 3};
                // The first matching aromatize action in the order b, g, l decides the value. If
                // none is found, the stored value is null.
                for (int i = 0; i < actionStrV.length; i++) {

                    if (StandardizerUtil
                            .getLastIndexOfTask(standardizer, actionStrV[i]) != -1) {
                        aromMeth = Integer.valueOf(aromConstV[i]);
                        break;
                    }
                }
            }
            mol.setPropertyObject("AROMATIZATION_METHOD", aromMeth);
        }
    }

    /**
     * If the molecule is RgMolecule then the root fragment is returned,
     * otherwise the molecule itself.
     */
    public static Molecule getMustFragment(Molecule mol) {
        return (mol instanceof RgMolecule) ? ((RgMolecule) mol).getRoot() : mol;
    }
}
