/*
 * Holds the settings for defining a structure table as public mutable fields with defaults,
 * covering the name, fingerprint sizing, standardization, stereo handling, structural keys,
 * chemical term columns and table-type flags.
 */
package beldetia.jchem.db;

import beldetia.sss.screen.StrucFPConfig;

import java.util.HashMap;
import java.util.Map;

public class StructureTableOptions implements TableTypeConstants {
    public String name = null;
    /**
     * The three fingerprint defaults each take element 0 of the arrays inherited from
     * TableTypeConstants.
     */
    public int fp_numberOfInts = FP_DEFAULT_LENGTH_IN_INTS[0];
    public int fp_numberOfOnes = FP_DEFAULT_BITS_PER_PATTERN[0];
    public int fp_numberOfEdges = FP_DEFAULT_PATTERN_LENGTH[0];
    public String standardizerConfig = null;
    public boolean absoluteStereo = true;
    public StrucFPConfig structuralKeyConfig = null;
    public Map chemTermColsConfig = new HashMap();
    public int tableType = 0;
    public boolean tautomerDuplicateChecking = false;
    public String extraColumnDefinitions = null;
    public int structureColumnType = 0;
    public boolean cartridgeIndexTable=false;
    public int mysqlTableType=0;
    public boolean duplicateFiltering=false;
}
