package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.util.ArrayTools;
import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 * Class which stores the options for molecule search.
 */
public class MolSearchOptions extends SearchOptions implements SearchConstants, Cloneable {
    /**
     * Names added to the superclass option names by getOptionNames and used by fillOptionList in
     * toList; "markushHitSupergraph" is accepted by setOption but is not in this list.
     */
    private static final String[] optionNames = new String[]{"queryAbsoluteStereo", "targetAbsoluteStereo",
            "markush", "hitIndexType", "distinctFirstAtomMatching"};

    /** Atoms for which chirality is ignored. */
    IntVector ignoreChiralityForAtoms = null;
    private boolean hitIncludesRNodes = true;
    private boolean queryAbsoluteStereo = true;
    private boolean targetAbsoluteStereo = true;
	/**
	 * Holds 0 (molecule is the hit, string "m") or 1 (query is the hit, string "i"); getOption
	 * throws on any other value.
	 */
	private int hitIndexType = 0;
    // whether Markush search is enabled
    private boolean markushEnabled = false;
    // backs the distinctFirstAtomMatching option
    private boolean recursiveSMARTSMode = false;
    // Markush aromaticity mode: 0, 1 or 2
    private int markushArom = 0;

    public MolSearchOptions() {
        super();
    }

    /**
     * Determines if the query atoms with known chirality use absolute stereochemistry.
     * Default is <code>true</code>.
     */
    public boolean isQueryAbsoluteStereo() {
        return queryAbsoluteStereo;
    }

    /**
     * Determines if the query atoms with known chirality use absolute stereochemistry.
     * Default is <code>true</code>.
     * 
     * @param value 
     */
    public void setQueryAbsoluteStereo(boolean value) {
        if (queryAbsoluteStereo != value) {
            queryAbsoluteStereo = value;
            // Setters mark the options dirty only when the value really changes, so setting the
            // same value again does not invalidate anything.
            dirty = true;
        }
    }

    /**
     * Determines if the target atoms with known chirality use absolute stereochemistry.
     * Default is <code>true</code>.
     */
    public boolean isTargetAbsoluteStereo() {
        return targetAbsoluteStereo;
    }

    /**
     * Determines if the target atoms with known chirality use absolute stereochemistry.
     * Default is <code>true</code>.
     * 
     * @param value 
     */
    public void setTargetAbsoluteStereo(boolean value) {
        if (targetAbsoluteStereo != value) {
            targetAbsoluteStereo = value;
            dirty = true;
        }
    }

    public boolean isHitIncludesRNodes() {
        return hitIncludesRNodes;
    }

    public void setHitIncludesRNodes(boolean value) {
        if (hitIncludesRNodes != value) {
            hitIncludesRNodes = value;
            dirty = true;
        }
    }

    /**
     * Returns with whether this searchoptions instance is performing a
     * subgraph search or not and returns true if it is and false if it is an exact match.
     * 
     * @return Returns true in case of subgraph search, and false for an exact search.
     */
    @Override
    public boolean isSubgraphSearch() {
        return super.isSubgraphSearch();
    }

    /**
     * Sets whether a subgraph search is performed.
     * 
     * @param value If set as true, a subgraph search is performed.
     */
    @Override
    public void setSubgraphSearch(boolean value) {
        super.setSubgraphSearch(value);
    }

    /**
     * Returns <code>true</code> if the hit index type is 1.
     */
    public boolean isMarkushHitSupergraph() {
        return getHitIndexType() == 1;
    }

    /**
     * Determines whether the molecule or the query will be used as the hit
     * for Markush substructure searches.
     *  
     * @return 0 or 1.
     */
    public int getHitIndexType() {
        return hitIndexType;
    }

    /**
     * Sets the hit index type to 1 if <code>value</code> is true, to 0 otherwise.
     */
    public void setMarkushHitSupergraph(boolean value) {
        setHitIndexType(value ? 1 : 0);
    }

    /**
     * Sets the hit index type for Markush substructure searching.
     * 
     * @param value 0 or 1.
     */
    public void setHitIndexType(int value) {
        // No range check here, so values other than 0 and 1 can be stored through this method;
        // getOption("hitIndexType") then throws.
        if (hitIndexType != value) {
            hitIndexType = value;
            setDirty(true);
        }
    }

    public boolean isMarkushEnabled() {
        return markushEnabled;
    }

    /**
     * Enables or disables Markush search.
     *
     * @param value 
     */
    public void setMarkushEnabled(boolean value) {
        if (markushEnabled != value) {
            markushEnabled = value;
            setDirty(true);
        }
    }

    public int getMarkushArom() {
        return markushArom;
    }

    public void setMarkushArom(int value) {
        // Only 0, 1 and 2 are accepted; anything else throws before the stored value or the dirty
        // flag is touched.
        switch (value) {
            case 0:
            case 1:
            case 2:
                break;

            default:
                throw new IllegalArgumentException("Invalid option for setMarkushArom(): " + value);
        }

        if (markushArom != value) {
            markushArom = value;
            setDirty(true);
        }
    }

    /**
     * Enables or disables distinct first atom matching. Enabling it also
     * keeps the query order.
     *
     * @param b
     */
    public void setDistinctFirstAtomMatching(boolean b) {
        // Unlike the other setters, this one does not set dirty. Turning it on also forces
        // keepQueryOrder to true, but turning it off leaves keepQueryOrder as it was.
        if (this.recursiveSMARTSMode != b) {
            this.recursiveSMARTSMode = b;
            if (b) {
                setKeepQueryOrder(true);
            }
        }
    }

    public boolean isDistinctFirstAtomMatching() {
        return recursiveSMARTSMode;
    }

    /**
     * Sets an option by its integer ID. Options not handled here are
     * passed to the superclass.
     * 
     * @param option Option ID.
     * @param value Option value.
     * @throws IllegalArgumentException When invalid value is set for an option.
     */
    @Override
    public void setOption(int option, int value) {
        // Integer option IDs 2, 8 and 10 are handled here and every other ID goes to the
        // superclass; values outside 0 and 1, or 0 to 2 for ID 10, throw IllegalArgumentException.
        switch (option) {
            case 2: // OPTION_MARKUSH_HIT
                switch (value) {
                    case 0:
                        setMarkushHitSupergraph(false);
                        break;
                    case 1:
                        setMarkushHitSupergraph(true);
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid value for OPTION_MARKUSH_HIT: " + value);
                }
                break;
            case 8: // OPTION_MARKUSH_ENABLED
                switch (value) {
                    case 0:
                        setMarkushEnabled(false);
                        break;
                    case 1:
                        setMarkushEnabled(true);
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid value for OPTION_MARKUSH_ENABLED: " + value);
                }
                break;
            case 10: // OPTION_MARKUSH_AROM
                switch (value) {
                    case 0:
                    case 1:
                    case 2:
                        setMarkushArom(value);
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid value for OPTION_MARKUSH_AROM: " + value);
                }
                break;
            default:
                super.setOption(option, value);
        }
    }

    /**
     * Sets one of the possible option of this object to a value.
     * 
     *<ul>
     * <li>"queryAbsoluteStereo": whether query atoms with known chirality
     * has absolute or relative stereo geometry
     * <li>"targetAbsoluteStereo": whether target atoms with known chirality
     * has absolute or relative stereo geometry
     * <li>"markush": whether Markush search is enabled
     * <li>"markushHitSupergraph": whether Markush search enables hits as the molecule or the query
     * </ul>
     * 
     * @param name Name of the search property.
     * @param value Value of the search property.
     */
    @Override
    public void setOption(String name, String value) {
        if ("queryAbsoluteStereo".equalsIgnoreCase(name)) {
            setQueryAbsoluteStereo(getBoolean(value));
        } else if ("targetAbsoluteStereo".equalsIgnoreCase(name)) {
            setTargetAbsoluteStereo(getBoolean(value));
        } else if ("markush".equalsIgnoreCase(name)) {
            setMarkushEnabled(getBoolean(value));
        } else if ("markushHitSupergraph".equalsIgnoreCase(name)) {
            setMarkushHitSupergraph(getBoolean(value));
        } else if ("hitIndexType".equalsIgnoreCase(name)) {
            // Values other than "m" or "i" are ignored without an error, and the current hit index
            // type stays.
            if ("m".equalsIgnoreCase(value)) {
                setHitIndexType(0);
            } else if ("i".equalsIgnoreCase(value)) {
                setHitIndexType(1);
            }
        } else if ("distinctFirstAtomMatching".equalsIgnoreCase(name)) {
            setDistinctFirstAtomMatching(getBoolean(value));
        } else {
            super.setOption(name, value);
        }
    }

    /**
     * Returns the value of an option by its name.
     * 
     * @param name Search option name.
     * @return Search option value.
     */
    @Override
    public String getOption(String name) {
        if ("queryAbsoluteStereo".equalsIgnoreCase(name)) {
            return returnOptionString(isQueryAbsoluteStereo());
        } else if ("targetAbsoluteStereo".equalsIgnoreCase(name)) {
            return returnOptionString(isTargetAbsoluteStereo());
        } else if ("markush".equalsIgnoreCase(name)) {
            return returnOptionString(isMarkushEnabled());
        } else if ("markushHitSupergraph".equalsIgnoreCase(name)) {
            return returnOptionString(isMarkushHitSupergraph());
        } else if ("hitIndexType".equalsIgnoreCase(name)) {
            switch (hitIndexType) {
                case 0:
                    return "m";
                case 1:
                    return "i";
                default:
                    throw new IllegalArgumentException("Illegal value for option " + name);
            }
        } else if ("distinctFirstAtomMatching".equalsIgnoreCase(name)) {
            return returnOptionString(isDistinctFirstAtomMatching());
        }
        return super.getOption(name);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone gives a shallow copy, so clonecopy is run next to give the clone its own
        // copy of ignoreChiralityForAtoms.
        MolSearchOptions so = (MolSearchOptions) super.clone();
        clonecopy(so);
        return so;
    }

    @Override
    public void clonecopy(SearchOptions other) {
        super.clonecopy(other);
        if (other instanceof MolSearchOptions) {
            MolSearchOptions mso = (MolSearchOptions) other;

            mso.hitIncludesRNodes = hitIncludesRNodes;
            mso.queryAbsoluteStereo = queryAbsoluteStereo;
            mso.targetAbsoluteStereo = targetAbsoluteStereo;
            mso.markushArom = markushArom;
            mso.markushEnabled = markushEnabled;
            mso.hitIndexType = hitIndexType;
            mso.recursiveSMARTSMode = recursiveSMARTSMode;
            // The chirality list is copied so that later changes to one object's list do not show
            // in the other; null stays null.
            if (ignoreChiralityForAtoms == null) {
                mso.ignoreChiralityForAtoms = null;
            } else {
                mso.ignoreChiralityForAtoms = (IntVector) ignoreChiralityForAtoms.clone();
            }
        }
    }

    /**
     * Makes a deep copy of this instance into the "other" SearchOptions.
     *
     * @param other The instance which this instance is copied to.
     */
    @Override
    public void deepCopy(SearchOptions other) {
        super.deepCopy(other);
        if (other instanceof MolSearchOptions) {
            MolSearchOptions mso = (MolSearchOptions) other;
            // Unlike clonecopy, a null list here leaves the other object's list as it was, and the
            // scalar fields are not copied.
            if (ignoreChiralityForAtoms != null) {
                mso.ignoreChiralityForAtoms = (IntVector) ignoreChiralityForAtoms.clone();
            }
        }
    }

    /**
     * Constructs a list of the actually set options in the format which
     * can be passed to the setOptions function as an array of strings.
     * 
     * @return A list of the non-default options.
     */
    @Override
    public ArrayList toList() {
        final ArrayList ret = new ArrayList();
        // an empty MolSearchOptions object holds the defaults to compare against
        final MolSearchOptions mso = new MolSearchOptions();
        // adds the search type to the list if it is not the default type
        final String searchType = getOption("t");
        // If the search type differs from the default it is written first and also set on the
        // reference object, so the type-dependent defaults compared in fillOptionList match this
        // object's type; for example "t:substructure" would be emitted once and not also flagged
        // by the other options.
        if (!searchType.equalsIgnoreCase(mso.getOption("t"))) {
            ret.add("t:" + searchType);
            mso.setOption("t", searchType); // sets the default to mso!
        }

        fillOptionList(ret, mso);

        return ret;
    }

    @Override
    protected String[] getOptionNames() {
        return (String[]) ArrayTools.concatArrays(super.getOptionNames(), optionNames);
    }

}
