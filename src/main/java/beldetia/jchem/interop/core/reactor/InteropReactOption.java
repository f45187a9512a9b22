/*
 * Registers a fixed set of named option keys and reads their values from a CxOptions by key. Each
 * constant's private constructor appends its key to names and itself to all. After class
 * initialization, the two arrays therefore list every constant in declaration order, with names[i]
 * equal to all[i].getName(). The getters only forward the stored key to CxOptions. So the string
 * passed to the constructor, not the field name, is what must appear in an option string.
 */
package beldetia.jchem.interop.core.reactor;

import beldetia.util.CxOptions;

public class InteropReactOption
{
    public static final InteropReactOption METHOD =
        new InteropReactOption("method");
    
    public static final InteropReactOption MAPPING_STYLE =
        new InteropReactOption("mappingStyle");

    public static final InteropReactOption PERMUTE_REACTANTS =
        new InteropReactOption("permuteReactants");

    public static final InteropReactOption REACTANT_MATCHING =
        new InteropReactOption("reactantMatching");

    public static final InteropReactOption EXTRACT =
        new InteropReactOption("extract");

    public static final InteropReactOption OUTFORMAT =
        new InteropReactOption("outFormat");

    public static final InteropReactOption REACTION_ID =
        new InteropReactOption("reactionId");

    public static final InteropReactOption REACTION_ID_TAG =
        new InteropReactOption("reactionIdTag");

    public static final InteropReactOption REACTANT_IDS =
        new InteropReactOption("reactantIds");

    public static final InteropReactOption REACTANT_ID_TAGS =
        new InteropReactOption("reactantIdTags");

    public static final InteropReactOption PRODUCT_ID_TAG =
        new InteropReactOption("productIdTag");

    public static final InteropReactOption PRODUCT_TABLE =
        new InteropReactOption("productTable");

    public static final InteropReactOption PRODUCT_TABLE_JCPT =
        new InteropReactOption("productTableJcpt");

    public static final InteropReactOption PRODUCT_COLNAME =
			new InteropReactOption("productColName");

    public static final InteropReactOption PRODUCT_ID_COLNAME =
			new InteropReactOption("productIdColName");
    
    public static final InteropReactOption STANDARDIZER =
        new InteropReactOption("standardizer");

    public static final InteropReactOption PRODUCT_STANDARDIZER =
        new InteropReactOption("productStandardizer");

    public static final InteropReactOption REVERSE =
        new InteropReactOption("reverse");

    /**
     * The key is unambiguousReactionsOnly, not the field name; option strings must use the key.
     */
    public static final InteropReactOption UNAMBIGUOUS_REACTIONS = 
        new InteropReactOption("unambiguousReactionsOnly");

    public static final InteropReactOption IGNORE_RULES =
        new InteropReactOption("ignoreRules");

    public static final InteropReactOption IGNORE_ERRORS =
        new InteropReactOption("ignoreErrors");

    /**
     * The key is allowDuplProdLists, which differs from the field name; option strings must use
     * the key.
     */
    public static final InteropReactOption ALLOW_DUPL_PRODUCTS =
        new InteropReactOption("allowDuplProdLists");

    public static final InteropReactOption REMOVE_DUPL_PROD_REFS 
        = new InteropReactOption("removeDuplProdRefs");

    public static final InteropReactOption OUTPUT_TYPE =
        new InteropReactOption("outputType");

    /**
     * The type of atom mapping in the output reactions.
     */
    public static final InteropReactOption OUT_REACTION_MAPSTYLE =
        new InteropReactOption("outputReactionMappingStyle");
    
    public static final InteropReactOption RATIO = new InteropReactOption("ratio");
    
    /**
     * Declared after the constants, yet filled by their constructors during static initialization.
     * Giving this field or all an initializer, even = null, would run after the constants were
     * built and wipe the registered entries.
     */
    private static String[] names;
    private static InteropReactOption[] all;
    private String name;

    private InteropReactOption(final String name)
    {
        this.name = name;
        addOptionName(name);
        addOption(this);
    }

    /**
     * Returns whatever CxOptions holds under this key; react treats a null OUTFORMAT result as
     * absent and substitutes smiles.
     */
    public String getStringValue(final CxOptions jcOptions)
    {
        return jcOptions.getStringValue(name);
    }

    public boolean getBooleanValue(final CxOptions jcOptions, 
        final boolean defaultValue)
    {
        return jcOptions.getBoolValue(name, defaultValue);
    }

    public char[] getValue(final CxOptions jcOptions) 
    {
        return jcOptions.getValue(name);
    }
    
    public String getName()
    {
        return name;
    }

    /**
     * Grows names by exactly one slot per call, copying the old entries first: once METHOD and
     * MAPPING_STYLE are built, the array is {method, mappingStyle}. It is synchronized on the
     * class, as addOption is.
     */
    private static synchronized void
    addOptionName(final String name)
    {
        if (names == null) {
            names = new String[1];
            names[0] = name;
        }
        else {
            int len = names.length;
            String[] tmp = new String[len + 1];
            System.arraycopy(names, 0, tmp, 0, len);
            tmp[len] = name;
            names = tmp;
        }
    }

    private static synchronized void
    addOption(final InteropReactOption option)
    {
        if (all == null) {
            all = new InteropReactOption[1];
            all[0] = option;
        }
        else {
            int len = all.length;
            InteropReactOption[] tmp =
                new InteropReactOption[len + 1];
                
            System.arraycopy(all, 0, tmp, 0, len);
            tmp[len] = option;
            all = tmp;
        }
    }

    /**
     * Returns the registry array itself rather than a copy, so a caller that writes into it
     * changes what every later caller sees.
     */
    public static String[] getNames()
    {
        return names;
    }

    public static InteropReactOption[] getAll()
    {
        return all;
    }
}
