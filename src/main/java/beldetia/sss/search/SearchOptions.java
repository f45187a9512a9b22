package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.util.CxOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 
 * The search algorithm is very complex, and it has a lot of options available
 * to describe how a query structure is searched in the target.
 * The options have been grouped together to provide all the necessary 
 * search budles of this class.
 * The settings of this class can used to choose from the fast default
 * search options up to the more complex options.
 *
 */
public class SearchOptions implements SearchConstants, Cloneable, Serializable {

	// names of the string options, in the order they are listed
	private static final String[] optionNames = {
	    "t",
		"orderSensitive",
		"exactStereoSearch",
		"stereoSearchType",
		"ignoreTetrahedralStereo",
		"ignoreDoubleBondStereo",
		"keepQueryOrder",
		"exactBondMatching",
		"exactQueryAtomMatching",
		"checkSpHyb",
		"doubleBondStereo",
		"HCountMatching",
		"implicitHMatching",
		"reactionUnpairedMap",
		"vagueBond",
		"completeHG",
		"charge",
		"isotope",
		"radical",
		"valence",
		"mix",
		"polymer",
		"homologyHandling",
		"endGroupMatching",
		"transformMonomer",
		"phaseShift",
		"copolymerMatching",
		"stereoModel",
		"undefinedRAtom",
		"hitOrdering",
		"chemTermsFilter",
		"chemTermsFilterConfig",
        "attachedDataMatch",
        "attachedDataPrefixes",
        "exactSpecialAtomMatching",
        "bridgingRAllowed",
        "RLigandEqualityCheck",
        "ignoreCTExceptions",
        "exhaustiveModeLimit",
        "timeoutLimit",
        "tdf",
        "tautomerSearch"
        
	};
	protected boolean dirty = false;

	/*
	 * options vars
	 */

	private boolean exactQueryAtomMatching = false;
	private int doubleBondStereoMatchingMode = 1; //alapertelmezett
	private int HCountMatching = 0;
	
	public boolean verbose = false;
	private boolean superstructureSearch = false;

	private boolean checkSpHyb = false;
	
	/**
	 * Raw option array, copied by {@link #deepCopy(SearchOptions)}.
	 */
	protected int[] options = new int[13];

	private int searchType = 2;

	private int vagueBondLevel = 0;

	private boolean completeHG = true;

	private boolean exactTopologyMatching = false;

	/**
	 * Setable with <code>setExactBondMatching(boolean value)</code>
	 * Default: <code>false</code>
	 */
	private boolean exactBondMatching = false;

	private boolean orderSensitiveSearch = false;

	private boolean keepQueryOrder = false;

	private boolean exactFragment = false;

    
	//TAUTOMER SEARCH
	private boolean tautomerSearch = false;
	private int tautomerSearchOption = 2;
	
	private boolean tautomerSearchOptionLeftDefault = true;

	//KEMIA SPECIFIKUS OPCIOK

	private int isotopeMatching = 0;

	private int chargeMatching = 0;

	private boolean valenceMatching = true;

	private int radicalMatching = 0;

	private boolean mixSgroupMatching = true;

	//S-GROUP OPCIOK
	private boolean polymerMatching = true;
	/** Endgroup matching
	 * Default: <code>true</code>
	 */
	private boolean endGroupMatching = true;

	/**
	 * Option for monomer transformation in the query.
	 *
	 *<p>Setable with setter methods.<br>
	 *Getable with getter methods or with the result of <code>toString()</code>.</p>
	 *<p>Possible values: <code>y</code>, <code>n</code>
	 *<p>default: <code>y</code>
	 */
	private boolean transformMonomer = true;

	/**
	 * Option for saying whether our search should be phaseshifted or not. 
	 *<p>Setable with setter methods.<br>
	 *Getable with getter methods or with the result of <code>toString()</code>.</p>
	 *<p>Possible values:
	 * <li><code>y</code>: 
	 * <li><code>n</code>: 
	 *<p>default: <code>y</code>
	 */
	private boolean phaseShift = true;

	/**
	 * Option for saying whether our search should handle polymers
	 * in copolymer mode.
	 *
	 *<p>Setable with setter methods.<br>
	 *Getable with getter methods or with the result of <code>toString()</code>.</p>
	 *<p>Possible values: <code>y</code>, <code>n</code>
	 *<p>default: <code>n</code>
	 */
	private boolean copolymerMatching = false;

	/**
	 * Option for saying whether our search should handle query polymers
	 * as homology groups or should use them in a copolymer manner.
	 *
	 *<p>Setable with setter methods.<br>
	 *Getable with getter methods or with the result of <code>toString()</code>.</p>
	 *<p>Possible values: <code>y</code>, <code>n</code>
	 *<p>default: <code>y</code>
	 */
	private boolean qhomologyHandling = true;

	/**
	 * Option for deciding which model should be used for matching Stereo properties.
	 *
	 *<p>Setable with setter methods.<br>
	 *Getable with getter methods or with the result of <code>toString()</code>.</p>
	 *<p>Possible values: 0 (<code>l</code>), 1 (<code>c</code>), 2 (<code>g</code>), 3 (<code>d</code>)
	 *<p>default: 3
	 */
	private int stereoModel = 3;

	/**
	 * Sets in which mode should the stereo at the query be matched.
	 *
	 * valid values: 0 (<code>s</code>), 1 (<code>i</code>), 2 (<code>e</code>),
	 * 3 (<code>d</code>), 4 (<code>a</code>)
	 * default: 0
	 */
	private int stereoSearchType = 0;

	private boolean ignoreTetrahedralStereo = false;

	private boolean ignoreDoubleBondStereo = false;

	/**
	 * <code>true</code>: all maps are matched (<code>all</code>),
	 * <code>false</code>: only unpaired maps (<code>unpairedOnly</code>).
	 * Default: <code>true</code>
	 */
	private boolean reactionUnpairedMapMatching = true;

	/**
	 * Chemical Terms filter expression, <code>null</code> by default.
	 */
	private String chemTermsFilter;
	
	/**
	 * Configuration for the Chemical Terms filter, may be <code>null</code>.
	 */
	private String chemTermsFilterConfig;

	/**
	 *<p>Setable with setter methods.<br>
	 *Getable with getter methods or with the result of <code>toString()</code>.</p>
	 *<p>Possible values: 0 (<code>D</code>), 1 (<code>Y</code>), 2 (<code>N</code>), 3 (<code>I</code>)
	 *<p>default: 0
	 */
	private int implicitHMatching = 0;

	private int undefinedRAtom = 2;
	
	private boolean bridgingRAllowed = false;
	private boolean RLigandEqualityCheck = true;
	
	/**
	 * hit ordering method: 0 (<code>n</code>) or 1 (<code>g</code>)
	 */
	private int hitOrdering = 0;
	
	/**
	 * attached data matching: 0 (<code>i</code>), 1 (<code>g</code>) or 2 (<code>e</code>)
	 */
	private int attachedDataMatch = 0;
	
    /**
     * Attached data prefixes, <code>null</code> by default.
     */
    private String attachedDataPrefixes = null;
    
    /**
     * Types of special atoms that are matched exactly, stored in upper case.
     * Empty by default.
     */
    private String exactSpecialAtomMatching = "";
    
    /**
     * Whether Chemical Terms exceptions are ignored during matching.
     */
    private boolean ignoreCTExceptions = false;

	private boolean changedUserComparator = false;

	private ArrayList<MolComparator> userComparators = null;
	
	/**
	 * Setable with <code>setExhaustiveModeLimit(int value)</code>
	 */
	private int exhaustiveModeLimit = -1;

    /**
     * Setable with <code>setTimeoutLimit(int value)</code>
     */
    private int timeoutLimit = 10000000;

    /**
     * Whether duplicate results of tautomer search are filtered.
     */
    private boolean tautomerDuplicateFiltering = false;

	public final boolean isExactQueryAtomMatching() {
		return exactQueryAtomMatching;
	}


	/**
	 * @param isExact
	 *       the isExact to set
	 */
	public void setExactQueryAtomMatching(boolean isExact) {
		if (this.exactQueryAtomMatching == isExact) {
			return;
		}

		this.exactQueryAtomMatching = isExact;
		setDirty(true);
	}

	/**
	 * Sets the double bond stereo matching mode.
	 * 
	 * @param value
	 *            Valid values: <b>1</b> (default, M),
	 *            <b>2</b> (N)
	 *            <b>0</b> (A)
	 * @see #getDoubleBondStereoMatchingMode
	 */
	public void setDoubleBondStereoMatchingMode(int value) {
		if(value != 2
				&& value != 1
				&& value != 0)
			throw new IllegalArgumentException("Illegal value for setDoubleBondStereoMatchingMode " + value);
		if (this.doubleBondStereoMatchingMode != value) {
			this.doubleBondStereoMatchingMode = value;
			setDirty(true);
		}
	}

	/**
	 * 
	 * @see #setDoubleBondStereoMatchingMode
	 * 
	 * @return the double bond stereo matching mode
	 */
	public final int getDoubleBondStereoMatchingMode() {
		return doubleBondStereoMatchingMode;
	}
	
	

	/**
	 * Sets the type of search to be done, together with the
	 * options depending on it.
     * @param searchType
     *
	 */
	public void setSearchType(int searchType) {
		// Every search type resets the dependent options below, so any option that should differ
		// from these must be set after this call, not before.
		this.searchType = searchType;
				
		// the perfect type (5) switches on the exact settings
		final boolean isP = (searchType == 5);
		
		// Types 4 and 5 switch off subgraph search and types 4, 5 and 7 set full fragment;
		// superstructure is true only for type 6. For example, type 7 stays a subgraph search but
		// with full fragment.
		setSubgraphSearch (searchType != 4
				&& searchType != 5);
		this.superstructureSearch = (searchType == 6);
		setFullFragment(searchType == 7
				|| searchType == 4
				|| searchType == 5);
		setStereoSearchType(isP ? 2 : 0);
		setChargeMatching(isP ? 1 : 0);
		setIsotopeMatching(isP ? 1 : 0);

		setExactQueryAtomMatching(
				searchType == 5);

		setRadicalMatching(isP ? 1 : 0);
		setValenceMatching(true);
		setCheckSpHyb(false);
		setMonomerTransform(!isP);

		setExactBondMatching(isP);
	}

	/**
	 * Returns the type of search.
	 *
	 * @return the searchType
	 */
	public final int getSearchType() {
		return searchType;
	}
	
	/**
	 * @return <code>true</code> if the search is a perfect search.
	 */
	public final boolean isPerfectSearchType() {
		return searchType == 5;
	}

	/**
	 * @return <code>true</code> unless exact topology matching is set
	 */
	protected boolean isSubgraphSearch() {
		return !exactTopologyMatching;
	}


	/**
	 * @param value
	 *            whether subgraph search is done
	 */
	protected void setSubgraphSearch(boolean value) {
		// The stored field is the inverse, exactTopologyMatching, so equality here means the value
		// actually changes.
		if (this.exactTopologyMatching == value) {
			this.exactTopologyMatching = !value;
			setDirty(true);
		}
	}

	public final int getHCountMatching() {
		return HCountMatching;
	}

	public void setHCountMatching(int value) {
		if(0 != value
				&& 1 != value
				&& 2 != value)
			throw new IllegalArgumentException("Illegal value for setHCountMatching " + value);

		if (HCountMatching != value) {
			HCountMatching = value;
			setDirty(true);
		}
	}

	public final boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verboseP) {
		this.verbose = verboseP;
	}

	public void setOption(int option, int value) {
		switch (option) {
			case 0:
				switch (value) {
					case 0:
						setKeepQueryOrder(false);
						break;
					case 1:
						setKeepQueryOrder(true);
						break;
					default:
						throw new IllegalArgumentException("Invalid value for OPTION_KEEP_QUERY_ORDER: " + value);
				}
				break;
			case 1:
				switch (value) {
					case 0:
						setFullFragment(false);
						break;
					case 1:
						setFullFragment(true);
						break;
					default:
						throw new IllegalArgumentException("Invalid value for OPTION_EXACT_FRAGMENT: " + value);
				}
				break;
			case 4:
				switch (value) {
					case 0:
					case 1:
					case 2:
						setIsotopeMatching(value);
						break;
					default:
						throw new IllegalArgumentException("Invalid value for OPTION_ISOTOPE_MATCHING: " + value);
				}
				break;
			case 5:
				switch (value) {
					case 0:
					case 1:
					case 2:
						setChargeMatching(value);
						break;
				default:
						throw new IllegalArgumentException("Invalid value for OPTION_CHARGE_MATCHING: " + value);
				}
				break;
			case 6:
				switch (value) {
					case 0:
						setValenceMatching(true);
						break;
					case 1:
						setValenceMatching(false);
						break;
					default:
						throw new IllegalArgumentException("Invalid value for OPTION_VALENCE_MATCHING: " + value);
				}
				break;
			case 7:
				switch (value) {
				case 0:
				case 1:
				case 2:
					setRadicalMatching(value);
					break;
				default:
					throw new IllegalArgumentException("Invalid value for OPTION_RADICAL_MATCHING: " + value);
				}
				break;
			case 9:
				switch (value) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
						setVagueBondLevel(value);
						break;
					default:
						throw new IllegalArgumentException("Invalid value for OPTION_VAGUE_BOND: " + value);
				}
				break;
			case 11:
				switch (value) {
					case 0:
						setMixSgroupMatching(true);
						break;
					case 1:
						setMixSgroupMatching(false);
						break;
					default:
						throw new IllegalArgumentException("Invalid value for OPTION_MIX_SGROUP_MATCHING: " + value);
				}
				break;
			case 12:
					switch (value) {
					case 0:
					case 1:
					case 2:
						// Only stereo models 0 to 2 are allowed through this path, although
						// setStereoModel also accepts 3, the default.
						setStereoModel(value);
						break;
					default:
						throw new IllegalArgumentException(
							"Invalid value for OPTION_STEREO_MODEL: " + value);
					}
					break;
			default:
				throw new IllegalArgumentException("Option not allowed for "
						+ getClass().getName() + ": " + option);
		}
	}

	public final int getOption(int option) {
		switch (option) {
		case 0:
			return this.isKeepQueryOrder() ? 1 : 0;
		case 1:
			return this.isFullFragment() ? 1 : 0;
		case 4:
			return this.getIsotopeMatching();
		case 5:
			return this.getChargeMatching();
		case 6:
			// Valence and mix are stored inverted: true reads as 0 and false as 1.
			return this.isValenceMatching() ? 0 : 1;
		case 7:
			return this.getRadicalMatching();
		case 9:
			return this.getVagueBondLevel();
		case 11:
			return this.isMixSgroupMatching() ? 0 : 1;
		case 12:
			return this.getStereoModel();
		default:
			throw new IllegalArgumentException("Invalid search option for "
					+ getClass().getName() + ": " + option);
		}
	}

	 /**
     * Sets the options from an array indexed by option number.
     * @see SearchConstants
     */
    public void setOptions( int[] optionarray ) {
    	// Exactly 13 entries are required, but only indices 0, 1, 4, 5, 6, 7, 9, 11 and 12 are
    	// accepted by setOption; any other index throws.
    	if(optionarray.length != 13)
    		throw new IllegalArgumentException("Length of option-array does not match number of options (13)");
    	for(int i = 0 ; i < 13 ; ++i)
    		setOption(i, optionarray[i]);
    }
    
    /**
     * Returns the search options as an array.
     * @return the search options, in the same order as given in <code>setOptions(int[])</code>.
     * @see SearchConstants
     */
    public int[] getOptions() {
    	int[] ret = new int[13];
    	// getOption(int) accepts the same nine indices as setOption(int, int); any other index
    	// throws.
    	for(int i = 0 ; i < 13 ; ++i)
    		ret[i] = getOption(i);
    	return ret;
    }
    
    /**
	 * Sets options and keeps compatibility with earlier format.
	 * Therefore, adds "sep=\n" to the string if it contains line breaks
	 * and does not start with a separator definition.
	 * The search type is set before the other options.
     * @param optionString options in "name1:value1 name2:value2..." format
     */
    public void setOptions(String optionString) {
    	// Line breaks without a leading "sep=" mean the older newline-separated format, so a
    	// newline separator is declared before parsing. A null string skips this and goes to
    	// CxOptions unchanged.
    	if (optionString != null
    			&& optionString.indexOf("\n") != -1
    			&& !optionString.startsWith("sep="))
    		optionString = "sep=\n " + optionString;
    	CxOptions jco = new CxOptions(optionString);
    	String searchTypeValue = jco.getStringValue(optionNames[0]);

    	// The search type goes first and is then removed from the parsed set, because
    	// setSearchType overwrites several other options; applied later it would discard explicit
    	// values given in the same string.
    	if (searchTypeValue != null) {
    		setOption(optionNames[0], searchTypeValue);
    		jco.removeOption(optionNames[0]);
    	}

    	Iterator it = jco.optionNames();
    	while(it.hasNext()) {
    		String name = (String)it.next();
    		String value = jco.getStringValue(name);
    		setOption(name, value);
    	}
    }
    
    public final boolean isSuperstructureSearch() {
    	return superstructureSearch;
    }

    public void setSuperstructureSearch(boolean value) {
    	this.superstructureSearch = value;
    }

	public final boolean isExactStereoMatching() {
		return getStereoSearchType() == 2;
	}

	/**
	 * Turning off only leaves exact mode when it is the current type; any other stereo type is
	 * kept.
	 */
	public void setExactStereoMatching(boolean value) {
		if(value)
			setStereoSearchType(2);
		else if(getStereoSearchType() == 2)
			setStereoSearchType(0);
	}

	public final boolean isDiastereomerMatching() {
		return getStereoSearchType() == 3;
	}

	/**
	 * Turning off resets to 0 only when diastereomer mode is active.
	 */
	public void setDiastereomerMatching(boolean value) {
		if(value)
			setStereoSearchType(3);
		else if(getStereoSearchType() == 3)
			setStereoSearchType(0);
	}

    /**
	 * @param value
	 *
	 * @see #isOrderSensitiveSearch
	 */
	public void setOrderSensitiveSearch(boolean value) {
		if (orderSensitiveSearch != value) {
			orderSensitiveSearch = value;
			setDirty(true);
		}
	}

    /**
     * @return {@code true} if the search is order sensitive
     */
    public final boolean isOrderSensitiveSearch() {
    	return orderSensitiveSearch;
    }

    public final boolean isStereoSearch() {
    	return getStereoSearchType() != 1;
    }
    
    /**
     * Type 1 is the only one that disables stereo search, so turning it on from any other type
     * keeps that type.
     */
    public void setStereoSearch(boolean value) {
    	if(value) {
    		if(getStereoSearchType() == 1)
    			setStereoSearchType(0);
    	}
    	else
    		setStereoSearchType(1);
    }

	/**
	 * <p>Setable with <code>setExactBondMatching(boolean value)</code>
	 * <p>Default: <code>false</code></p>
	 *
	 * @return the exactBondMatching
	 */
	public final boolean isExactBondMatching() {
		return exactBondMatching;
	}

	/**
	 * @param value
	 */
	public void setExactBondMatching(boolean value) {
		if (this.exactBondMatching != value) {
			this.exactBondMatching = value;
			setDirty(true);
		}
	}


	/**
	 * Sets the level of vague bond handling.
	 *
	 * <p>Setable with setter methods.<br>
	 * Getable with getter methods or with the result of <code>toString()</code>.</p>
	 * <p>Default value: 0</p>
	 * @param value
	 *        Possible values are 0 to 5.
	 */
	public void setVagueBondLevel(int value) {
		if(0 != value
				&& 2 != value
				&& 3 != value
				&& 4 != value
				&& 5 != value
				&& 1 != value)
			throw new IllegalArgumentException("Illegal value for setVagueBondLevel " + value);
		if (this.vagueBondLevel != value) {
			this.vagueBondLevel = value;
			setDirty(true);
		}
	}

	/**
	 * Gets the level of vague bond handling in the search.
	 *
	 *@return the vague bond level
	 */
	public final int getVagueBondLevel() {
		return vagueBondLevel;
	}

	/**
	 * <p>Default: <code>true</code></p>
	 *
	 * @param completeStr
	 */
	public void setCompleteHG(boolean completeStr) {
		if (this.completeHG != completeStr) {
			this.completeHG = completeStr;
			setDirty(true);
		}
	}

	public final boolean getCompleteHG() {
		return this.completeHG;
	}


	/**
	 * Has been any user comparator added in/deleted the last time?
	 * 
	 * @return the changedUserComparator
	 */
	public final boolean hasChangesInUserComparators() {
		return changedUserComparator;
	}



	/**
	 * Resets the changed flag of the user comparators.
	 */
	public final void clearChangesInUserComparators() {
		changedUserComparator = false;
	}
	
	public final boolean hasUserComparators() {
		return userComparators != null;
	}

	/**
	 * Adds a user comparator.
	 *
	 * @param mc
	 */
	public void addUserComparator(MolComparator mc) {
		// The list is created lazily; null and empty mean the same here.
		if(!hasUserComparators())
			userComparators = new ArrayList<MolComparator>(1);
		userComparators.add(mc);
		this.setDirty(true);
		this.changedUserComparator = true;
	}

	/**
	 * Removes a MolComparator from the comparator list.
	 * Does nothing if it is not on the list.
	 */
	public void deleteUserComparator(MolComparator mc) {
		// A null comparator, an absent list or an element not in the list changes nothing and
		// leaves the flags untouched.
		if (mc != null && hasUserComparators() && userComparators.remove(mc)) {
			this.setDirty(true);
			this.changedUserComparator = true;
			// An emptied list is dropped to null so hasUserComparators stays false when no
			// comparator remains.
			if(userComparators.isEmpty())
				userComparators = null;
		}
	}

	/**
	 * Clears the comparator list
	 */
	public void deleteAllUserComparators() {
		if(hasUserComparators()) {
			userComparators = null;
			this.setDirty(true);
			this.changedUserComparator = true;
		}
	}

    /**
     * @return the list of {@code MolComparator}s as an array or {@code null} if no
     * MolComparators were set
     */
    public MolComparator[] getUserComparators() {
        if (userComparators == null) {
            return null;
        }
        // Returns a new array each time, so callers cannot alter the internal list through it.
        return userComparators.toArray(new MolComparator[userComparators.size()]);
    }
	
	public final boolean isDirty() {
		return dirty;
	}

	public final void setDirty(boolean v) {
		dirty = v;
	}

	public Object clone() throws CloneNotSupportedException {
		SearchOptions so = (SearchOptions) super.clone();
		clonecopy(so);
		return so;
	}

	public void clonecopy(SearchOptions other) {
		other.searchType = this.searchType;
		other.exactTopologyMatching = this.exactTopologyMatching;
		other.exactQueryAtomMatching = this.exactQueryAtomMatching;
		other.doubleBondStereoMatchingMode = this.doubleBondStereoMatchingMode;
		other.HCountMatching = this.HCountMatching;
		other.verbose = this.verbose; 
		other.superstructureSearch = this.superstructureSearch;
		other.exactBondMatching = this.exactBondMatching;
		other.checkSpHyb = checkSpHyb;
		other.orderSensitiveSearch = this.orderSensitiveSearch;
		other.userComparators = userComparators;
		other.changedUserComparator = this.changedUserComparator; 
		other.vagueBondLevel = this.vagueBondLevel;
		other.completeHG = this.completeHG;
		other.keepQueryOrder = this.keepQueryOrder;
		other.exactFragment = this.exactFragment;
		other.tautomerSearch = this.tautomerSearch;
		other.tautomerSearchOption = this.tautomerSearchOption;
		other.tautomerSearchOptionLeftDefault = this.tautomerSearchOptionLeftDefault;
		other.isotopeMatching = this.isotopeMatching;
		other.chargeMatching = this.chargeMatching;
		other.valenceMatching = this.valenceMatching;
		other.radicalMatching = this.radicalMatching;
		other.mixSgroupMatching = this.mixSgroupMatching;
		other.polymerMatching = this.polymerMatching;
		other.endGroupMatching = this.endGroupMatching;
		other.transformMonomer = this.transformMonomer;
		other.phaseShift = this.phaseShift;
		other.copolymerMatching = this.copolymerMatching;
		other.qhomologyHandling = this.qhomologyHandling;
		other.stereoModel = this.stereoModel;
		other.stereoSearchType = stereoSearchType;
		other.ignoreTetrahedralStereo = ignoreTetrahedralStereo;
		other.ignoreDoubleBondStereo = ignoreDoubleBondStereo;
		other.implicitHMatching = this.implicitHMatching;
		other.reactionUnpairedMapMatching = this.reactionUnpairedMapMatching;
	      other.attachedDataMatch = attachedDataMatch;
	      other.attachedDataPrefixes = attachedDataPrefixes;
	      other.exactSpecialAtomMatching = exactSpecialAtomMatching;
		other.chemTermsFilter = this.chemTermsFilter;
		other.chemTermsFilterConfig = this.chemTermsFilterConfig;
		other.undefinedRAtom = this.undefinedRAtom;
		other.bridgingRAllowed = this.bridgingRAllowed;
		other.RLigandEqualityCheck = this.RLigandEqualityCheck;
		other.hitOrdering = this.hitOrdering;
		other.exhaustiveModeLimit = this.exhaustiveModeLimit;
		other.timeoutLimit = this.timeoutLimit;
		other.tautomerDuplicateFiltering = this.tautomerDuplicateFiltering;
		// A copy is always marked dirty, even when the target already held the same values.
		other.setDirty(true);
	}

	protected void deepCopy(SearchOptions toOther){
		// Only the raw options array is copied here; clonecopy leaves it shared between the copies
		// from super.clone.
		toOther.options = options.clone();
	}



    /**
     * Setable with <code>setTautomerSearch(int value)</code>
     * Getable with <code>getTautomerSearch()</code> or with the result of <code>toString()</code>.
     * @param value
     *        possible values: <ul>
     *            <li>2 = default (<code>d</code>)
     *            <li>1 = on (<code>y</code>)
     *            <li>0 = off (<code>n</code>)
     *            </ul>
     *
     * @see #setTautomerSearch(boolean)
     * @see #getTautomerSearch()
     */
	public void setTautomerSearch(int value) {
	    if(2 != value
	 		   && 0 != value
	 		   && 1 != value)
	 	   throw new IllegalArgumentException("Illegal value for setTautomerSearch(int): " + value);
	    if (this.tautomerSearchOption != value) {
		    this.tautomerSearchOption = value;
		    setDirty(true);
	    }
    }
	
    
    /**
     * Setable with <code>setTautomerSearch(int value)</code>
     * Getable with <code>getTautomerSearch()</code> or with the result of <code>toString()</code>.
     * @return tautomer search option, possible values:
     *            <li>2 = default
     *            <li>1 = on
     *            <li>0 = off
     * @see #setTautomerSearch(int)
     * @see #setTautomerSearch(boolean)
     */
    public final int getTautomerSearch() {
		return tautomerSearchOption;
	}

    public void setTautomerSearch(boolean value) {
        if (value) {
            setTautomerSearch(1);
        } else {
            setTautomerSearch(0);
        }
    }

    public final boolean isTautomerSearch() {

       // Only the explicit on value 1 counts; the default 2 reads as false.
       if ( getTautomerSearch() == 1) {
           return true;
       }

        return false;
    }
	
	/*
	 * Egyenkent beallito setterek
	 */
	public void setOption(String name, String value) {
		if ("orderSensitive".equalsIgnoreCase(name)) {
			setOrderSensitiveSearch(getBoolean(value));
		}
		else if("tautomer".equalsIgnoreCase(name)) {
			setTautomerSearch(getBoolean(value));
		}
		else if ("tautomerSearch".equalsIgnoreCase(name)) {
			if("d".equalsIgnoreCase(value))
			    setTautomerSearch(2);
			else if("y".equalsIgnoreCase(value) )
			    setTautomerSearch(1);
			else if("n".equalsIgnoreCase(value))
			    setTautomerSearch(0);
			else
				throw new IllegalArgumentException("error: unknown flag: " +
					name + ":" + value + "\nUse -h for help.");
		}
	    //STEREO
		else if("exactStereoSearch".equalsIgnoreCase(name)
				|| "exactStereoMatching".equalsIgnoreCase(name)) {
			setExactStereoMatching(getBoolean(value));
		}
		else if ("stereoSearch".equalsIgnoreCase(name)) {
			setStereoSearch(getBoolean(value));
		}
		else if("stereoSearchType".equalsIgnoreCase(name)) {
			// An unrecognised value is ignored silently here, unlike the other enumerated options,
			// which throw.
			if("I".equalsIgnoreCase(value))
				setStereoSearchType(1);
			else if("S".equalsIgnoreCase(value))
				setStereoSearchType(0);
			else if("E".equalsIgnoreCase(value))
				setStereoSearchType(2);
			else if("D".equalsIgnoreCase(value))
				setStereoSearchType(3);	
			else if("A".equalsIgnoreCase(value))
				setStereoSearchType(4);	
		  }
		else if ("ignoreTetrahedralStereo".equalsIgnoreCase(name)) {
			setIgnoreTetrahedralStereo(getBoolean(value));
		}
		else if ("ignoreDoubleBondStereo".equalsIgnoreCase(name)) {
			setIgnoreDoubleBondStereo(getBoolean(value));
		}
		else if ("keepQueryOrder".equalsIgnoreCase(name)) {
			setKeepQueryOrder(getBoolean(value));
		}
		else if ("exactAtomMatching".equalsIgnoreCase(name)) {
			// Switching exact atom matching off resets radical, isotope and charge only where they
			// are at the exact level 1; an ignore level of 2 is kept.
			if (getBoolean(value)) {
				setRadicalMatching(1);
				setIsotopeMatching(1);
				setChargeMatching(1);
				setExactQueryAtomMatching(true);
			} else {
				//radical, isotope, charge
				if(getRadicalMatching() == 1)
					setRadicalMatching(0);
				if(getIsotopeMatching() == 1)
					setIsotopeMatching(0);
				if(getChargeMatching() == 1)
					setChargeMatching(0);
				setExactQueryAtomMatching(false);
			}
		}
		else if ("exactBondMatching".equalsIgnoreCase(name)) {
			setExactBondMatching(getBoolean(value));
		}
		else if ("exactQueryAtomMatching".equalsIgnoreCase(name)) {
			setExactQueryAtomMatching(getBoolean(value));
		}
		else if("exactRadicalMatching".equalsIgnoreCase(name)) {
			// Turning off resets only the exact level 1 back to 0, so level 2 survives.
			if(getBoolean(value)) {
				setRadicalMatching(1);
			} else if(getRadicalMatching() == 1) {
				setRadicalMatching(0);
			}
		}
		else if("exactIsotopeMatching".equalsIgnoreCase(name)) {
			if(getBoolean(value)) {
				setIsotopeMatching(1);
			} else if(getIsotopeMatching() == 1) {
				setIsotopeMatching(0);
			}
		}
		else if("exactChargeMatching".equalsIgnoreCase(name)) {
			if(getBoolean(value)) {
				setChargeMatching(1);
			} else if(getChargeMatching() == 1) {
				setChargeMatching(0);
			}
		}
		else if ("checkSpHyb".equalsIgnoreCase(name)) {
			setCheckSpHyb(getBoolean(value));
		}
		else if ("doubleBondStereo".equalsIgnoreCase(name)) {
			final int iValue;
			if ("M".equalsIgnoreCase(value))
				iValue = 1;
			else if ("N".equalsIgnoreCase(value))
				iValue = 2;
			else if ("A".equalsIgnoreCase(value))
				iValue = 0;
			else
				throw new IllegalArgumentException("error: unknown flag: " +
					name + "\nUse -h for help.");
			setDoubleBondStereoMatchingMode(iValue);
		}
		else if ("HCountMatching".equalsIgnoreCase(name)) {
			if ("G".equalsIgnoreCase(value))
				setHCountMatching(2);
			else if ("E".equalsIgnoreCase(value))
				setHCountMatching(1);
			else if ("A".equalsIgnoreCase(value))
				setHCountMatching(0);
			else
				throw new IllegalArgumentException("error: unknown flag: " +
					name + "\nUse -h for help.");
		}
		else if ("t".equalsIgnoreCase(name)) {
			// Several letters share a type: "d" and "p" both give 5, "f" and "e" give 4, "ff" and
			// "ef" give 7. getOption returns only "d", "f" and "ff", so those aliases do not
			// round-trip.
			if("s".equalsIgnoreCase(value))
				setSearchType(2);
			else if("d".equalsIgnoreCase(value))
				setSearchType(5);
			else if("f".equalsIgnoreCase(value))
				setSearchType(4);
			else if("ff".equalsIgnoreCase(value))
				setSearchType(7);
			else if("u".equalsIgnoreCase(value))
				setSearchType(6);
			else if("i".equalsIgnoreCase(value))
				setSearchType(3);
			else if("na".equalsIgnoreCase(value))
				setSearchType(1);
			else if("ns".equalsIgnoreCase(value))
				setSearchType(0);
			else if("e".equalsIgnoreCase(value))
				setSearchType(4);
			else if("ef".equalsIgnoreCase(value))
				setSearchType(7);
			else if("p".equalsIgnoreCase(value))
				setSearchType(5);
			else if("mcs".equalsIgnoreCase(value))
				setSearchType(8);
			else
				throw new IllegalArgumentException("error: search type: " +
					name + ":" + value + "\nUse -h for help.");
		  }			
		else if("implicitHMatching".equalsIgnoreCase(name)) {
			if("D".equalsIgnoreCase(value))
				setImplicitHMatching(0);
			else if("Y".equalsIgnoreCase(value))
				setImplicitHMatching(1);
			else if("N".equalsIgnoreCase(value))
				setImplicitHMatching(2);
			else if("I".equalsIgnoreCase(value))
				setImplicitHMatching(3);
			else
					throw new IllegalArgumentException("error: unknown flag: " +
						name + ":" + value + "\nUse -h for help.");
		}
		else if("reactionUnpairedMap".equalsIgnoreCase(name)){
			if("all".equalsIgnoreCase(value))
				setReactionUnpairedMapMatching(true);
			else if("unpairedOnly".equalsIgnoreCase(value))
				setReactionUnpairedMapMatching(false);
			else 
				throw new IllegalArgumentException("error: unknown flag: " +
						name + ":" + value + "\nUse -h for help.");
		}		 
		else if ("vagueBond".equalsIgnoreCase(name)) {
			// The string "1" maps to level 0 and "n" to level 1; getOption reverses the same
			// mapping. Level 5 passes setVagueBondLevel but has no string form here, so getOption
			// throws for it.
			if ("1".equalsIgnoreCase(value))
				setVagueBondLevel(0);
			else if ("n".equalsIgnoreCase(value))
				setVagueBondLevel(1);
			else if ("2".equalsIgnoreCase(value))
				setVagueBondLevel(2);
			else if ("3".equalsIgnoreCase(value))
				setVagueBondLevel(3);
			else if ("4".equalsIgnoreCase(value))
				setVagueBondLevel(4);
			else
				throw new IllegalArgumentException("error: unknown flag: " +
					name + "\nUse -h for help.");
		}
		else if ("completeHG".equalsIgnoreCase(name)) {
			setCompleteHG(getBoolean(value));
		}
		else if ("charge".equalsIgnoreCase(name)) {
            if ("d".equalsIgnoreCase(value))
                setChargeMatching(0);
            else if ("e".equalsIgnoreCase(value))
         		setChargeMatching(1);
            else if ("i".equalsIgnoreCase(value))
         		setChargeMatching(2);
            else
                throw new IllegalArgumentException("error: unknown flag: " +
                    name + ":" + value + "\nUse -h for help.");
		}
		else if ("isotope".equalsIgnoreCase(name)) {
            if ("d".equalsIgnoreCase(value))
                setIsotopeMatching(0);
            else if ("e".equalsIgnoreCase(value))
         		setIsotopeMatching(1);
            else if ("i".equalsIgnoreCase(value))
         		setIsotopeMatching(2);
            else
                throw new IllegalArgumentException("error: unknown flag: " +
                    name + ":" + value + "\nUse -h for help.");
		}
		else if ("radical".equalsIgnoreCase(name)) {
            if ("d".equalsIgnoreCase(value))
                setRadicalMatching(0);
            else if ("e".equalsIgnoreCase(value))
         		setRadicalMatching(1);
            else if ("i".equalsIgnoreCase(value))
         		setRadicalMatching(2);
            else
                throw new IllegalArgumentException("error: unknown flag: " +
                    name + ":" + value + "\nUse -h for help.");
		}
		else if ("valence".equalsIgnoreCase(name)) {
            if ("d".equalsIgnoreCase(value))
                setValenceMatching(true);
            else if ("i".equalsIgnoreCase(value))
            	setValenceMatching(false);
            else
                throw new IllegalArgumentException("error: unknown flag: " +
                    name + ":" + value + "\nUse -h for help.");
		}
		else if ("mix".equalsIgnoreCase(name)) {
			if ("d".equalsIgnoreCase(value))
				setMixSgroupMatching(true);
			else if ("i".equalsIgnoreCase(value))
				setMixSgroupMatching(false);
			else
				throw new IllegalArgumentException("error: unknown flag: " +
						name + ":" + value + "\nUse -h for help.");
		}
		//sgroupok
		else if ("polymer".equalsIgnoreCase(name)) {
			if ("d".equalsIgnoreCase(value))
				setPolymerMatching(true);
			else if ("i".equalsIgnoreCase(value))
				setPolymerMatching(false);
			else
				throw new IllegalArgumentException("error: unknown flag: " +
						name + ":" + value + "\nUse -h for help.");
		}
		else if("endGroupMatching".equalsIgnoreCase(name)) {
			if("y".equalsIgnoreCase(value))
				setEndgroupMatching(true);
			else if ("n".equalsIgnoreCase(value))
				setEndgroupMatching(false);
			else
				throw new IllegalArgumentException("error: unknown flag: " +
						name + ":" + value + "\nUse -h for help.");
		}
		else if("transformMonomer".equalsIgnoreCase(name)) {
			if("y".equalsIgnoreCase(value))
				setMonomerTransform(true);
			else if ("n".equalsIgnoreCase(value))
				setMonomerTransform(false);
			else 
				throw new IllegalArgumentException("error: unknown flag: " +
						name + ":" + value + "\nUse -h for help.");
		}                
		else if("phaseShift".equalsIgnoreCase(name)) {
			if("y".equalsIgnoreCase(value))
				setPhaseShiftedMatching(true);
			else if("n".equalsIgnoreCase(value))
				setPhaseShiftedMatching(false);
			else
				throw new IllegalArgumentException("error: unknown flag: " +
						name +  ":" + value + "\nUse -h for help.");
		}
		else if ("copolymerMatching".equalsIgnoreCase(name)) {
			if ("y".equalsIgnoreCase(value))
				setCopolymerMatching(true);
			else if ("n".equalsIgnoreCase(value))
				setCopolymerMatching(false);
			else
				throw new IllegalArgumentException("error: unknown flag: " +
						name + ":" + value + "\nUse -h for help.");
		}
		else if ("homologyHandling".equalsIgnoreCase(name)) {
			if ("y".equalsIgnoreCase(value))
				setQHomologyHandling(true);
			else if ("n".equalsIgnoreCase(value))
				setQHomologyHandling(false);
			else
				throw new IllegalArgumentException("error: unknown flag: " +
						name + ":" + value + "\nUse -h for help.");
		}
		else if ("stereoModel".equalsIgnoreCase(name)) {
			if ("l".equalsIgnoreCase(value))
				setStereoModel(0);
			else if ("c".equalsIgnoreCase(value))
				setStereoModel(1);
			else if ("g".equalsIgnoreCase(value))
				setStereoModel(2);
			else if ("d".equalsIgnoreCase(value))
				setStereoModel(3);
			else
				throw new IllegalArgumentException("error: unknown flag: " +
						name + ":" + value + "\nUse -h for help.");
		}
		else if ("undefinedRAtom".equalsIgnoreCase(name)) {
			if ("a".equalsIgnoreCase(value))
				setUndefinedRAtom(0);
			else if ("u".equalsIgnoreCase(value))
				setUndefinedRAtom(1);
			else if ("g".equalsIgnoreCase(value))
				setUndefinedRAtom(2);
            else if ("gh".equalsIgnoreCase(value))
                setUndefinedRAtom(3);
            else if ("ghe".equalsIgnoreCase(value))
                setUndefinedRAtom(4);
			else
				throw new IllegalArgumentException("error: unknown flag: " +
						name + ":" + value + "\nUse -h for help.");
		}
		else if ("bridgingRAllowed".equalsIgnoreCase(name)) {
			setBridgingRAllowed(getBoolean(value));
		}
		else if ("RLigandEqualityCheck".equalsIgnoreCase(name)) {
			setRLigandEqualityCheck(getBoolean(value));
		}		
		else if ("hitOrdering".equalsIgnoreCase(name)) {
			if ("n".equalsIgnoreCase(value))
				setHitOrdering(0);
			else if ("g".equalsIgnoreCase(value))
				setHitOrdering(1);
			else
				throw new IllegalArgumentException("error: unknown flag: " +
						name + ":" + value + "\nUse -h for help.");
		}
		else if ("attachedDataMatch".equalsIgnoreCase(name)) {
			if ("i".equalsIgnoreCase(value))
				setAttachedDataMatch(0);
			else if ("g".equalsIgnoreCase(value))
				setAttachedDataMatch(1);
			else if ("e".equalsIgnoreCase(value))
                setAttachedDataMatch(2);
			else
				throw new IllegalArgumentException("error: unknown flag: " +
						name + ":" + value + "\nUse -h for help.");			
		}
		else if ("attachedDataPrefixes".equalsIgnoreCase(name)) {
		  setAttachedDataPrefixes(value);
		}
        else if ("exactSpecialAtomMatching".equalsIgnoreCase(name)) {
          setExactSpecialAtomMatching(value);
        }
		else if ("chemTermsFilter".equalsIgnoreCase(name)) {
		  setChemTermsFilter(value);
		}
		else if("chemTermsFilterConfig".equalsIgnoreCase(name)) {
		  setChemTermsFilterConfig(value);
		}
        else if ("ignoreCTExceptions".equalsIgnoreCase(name)) {
            setIgnoreCTExceptions(getBoolean(value));
        }
        else if ("exhaustiveModeLimit".equalsIgnoreCase(name)) {
            // A non-numeric value throws NumberFormatException; the number itself is not range
            // checked.
            setExhaustiveModeLimit(Integer.parseInt(value));
        }
        else if ("timeoutLimit".equalsIgnoreCase(name)) {
            setTimeoutLimit(Integer.parseInt(value));
        }
        else if("tdf".equalsIgnoreCase(name)) {
                setTautomerDuplicateFiltering(getBoolean(value));
        }
		else
			throw new IllegalArgumentException(
                "error: unknown option name: " + name + "\nUse -h for help.");

	}

	/**
	 * @param name Option NAME
	 * @return the appropriate option VALUE
	 */
	public String getOption(String name) {
		if("orderSensitive".equalsIgnoreCase(name)) {
			return returnOptionString(isOrderSensitiveSearch());
		}
		else if("tautomer".equalsIgnoreCase(name)) {
			return returnOptionString(isTautomerSearch());
		}
		else if ("tautomerSearch".equalsIgnoreCase(name)) {
			int iValue =  getTautomerSearch();
			if(iValue == 2)
				return "d";
			else if(iValue == 1)
				return "y";
			else if(iValue == 0)
				return "n";
			else
				throw new IllegalArgumentException("Illegal value for option " + name);
		}
		//STEREO
		else if("exactStereoSearch".equalsIgnoreCase(name)
				|| "exactStereoMatching".equalsIgnoreCase(name)) {
			return returnOptionString(isExactStereoMatching());
		}
		else if ("stereoSearch".equalsIgnoreCase(name)) {
			return returnOptionString(isStereoSearch());
		}
		else if("stereoSearchType".equalsIgnoreCase(name)) {
			int i = getStereoSearchType();
			if(i == 1)
				return "i";
			else if(i == 0)
				return "s";
			else if(i == 2)
				return "e";
			else if(i == 3)
				return "d";
			else if(i == 4)
				return "a";
			else
				throw new IllegalArgumentException("Illegal value for option " + name);
		}
		else if ("ignoreTetrahedralStereo".equalsIgnoreCase(name)) {
			return returnOptionString(isIgnoreTetrahedralStereo());
		}
		else if ("ignoreDoubleBondStereo".equalsIgnoreCase(name)) {
			return returnOptionString(isIgnoreDoubleBondStereo());
		}
		else if ("keepQueryOrder".equalsIgnoreCase(name)) {
			return returnOptionString(isKeepQueryOrder());
		}
		else if ("exactBondMatching".equalsIgnoreCase(name)) {
			return returnOptionString(isExactBondMatching());
		}
		else if ("exactQueryAtomMatching".equalsIgnoreCase(name)) {
			return returnOptionString(isExactQueryAtomMatching());
		}
		else if ("doubleBondStereo".equalsIgnoreCase(name)) {
			int iValue = getDoubleBondStereoMatchingMode();
			if (iValue == 1)
				return "M";
			if (iValue == 2)
				return  "N";
			if (iValue == 0)
				return "A";
			else
				throw new IllegalArgumentException("Illegal value for option " + name);
		}
		else if ("checkSpHyb".equalsIgnoreCase(name)) {
			return returnOptionString(getCheckSpHyb());
		}
		else if ("HCountMatching".equalsIgnoreCase(name)) {
			if(HCountMatching == 2)
				return "G";
			else if(HCountMatching == 1)
				return  "E";
			else if(HCountMatching == 0)
				return "A";
			else
				throw new IllegalArgumentException("Illegal value for option " + name);
		}
		else if ("t".equalsIgnoreCase(name)) {
			// Type 0, which "ns" sets, has no case here, so getOption("t") throws for it, and
			// toString with it.
			int iValue = getSearchType();
			if(iValue == 2)
				return "s";
			else if(iValue == 4)
				return "f";
			else if(iValue == 7)
				return "ff";
			else if(iValue == 6)
				return "u";
			else if(iValue == 5)
				return "d";
			else if(iValue == 3)
				return "i";
			else if(iValue == 1)
				return "na";
			else if(iValue == 8)
				return "mcs";
			else
				throw new IllegalArgumentException("Illegal value for option " + name);
		}			
		else if("implicitHMatching".equalsIgnoreCase(name)) {
			int iValue =  getImplicitHMatching();
			if(iValue == 0)
				return "D";
			else if(iValue == 1)
				return "Y";
			else if(iValue == 2)
				return "N";
			else if(iValue == 3)
				return "I";
			else
				throw new IllegalArgumentException("Illegal value for option " + name);
		}
		else if("reactionUnpairedMap".equalsIgnoreCase(name)){
			return (isReactionUnpairedMapMatching() ?  "all" : "unpairedOnly");		
		}				
		else if ("vagueBond".equalsIgnoreCase(name)) {
			switch(getVagueBondLevel()){
				case 0:
					return "1";
                case 1:
					return "n";
                case 2:
					return "2";
				case 3:
					return "3";
                case 4:
                    return "4";
				default:
					throw new IllegalArgumentException("Illegal value for option " + name);
			}
		}
		else if ("completeHG".equalsIgnoreCase(name)) {
			return returnOptionString(getCompleteHG());
		}
		else if ("charge".equalsIgnoreCase(name)) {
            switch (getChargeMatching()) {
            case 0: return "d";
            case 1: return "e";
            case 2: return "i";
            default:
				throw new IllegalArgumentException("Illegal value for option " + name);
            }
		}
		else if ("isotope".equalsIgnoreCase(name)) {
            switch (getIsotopeMatching()) {
            case 0: return "d";
            case 1: return "e";
            case 2: return "i";
            default:
				throw new IllegalArgumentException("Illegal value for option " + name);
            }
		}
		else if ("radical".equalsIgnoreCase(name)) {
            switch (getRadicalMatching()) {
            case 0: return "d";
            case 1: return "e";
            case 2: return "i";
            default:
				throw new IllegalArgumentException("Illegal value for option " + name);
            }
		}
		else if ("valence".equalsIgnoreCase(name)) {
            return isValenceMatching() ? "d" : "i";
		}
		else if ("mix".equalsIgnoreCase(name)) {
            return isMixSgroupMatching() ? "d" : "i";
		}
		else if ("polymer".equalsIgnoreCase(name)) {
			return isPolymerMatching() ? "d" : "i";
		}
		else if ("endGroupMatching".equalsIgnoreCase(name)) {
			return isEndgroupMatching() ? "y" : "n";
		}
		else if ("transformMonomer".equalsIgnoreCase(name)) {
			return areMonomersTransformed() ? "y" : "n";
		}
		else if ("phaseShift".equalsIgnoreCase(name)) {
			return isPhaseShiftedMatching() ? "y" : "n";
		}
		else if ("copolymerMatching".equalsIgnoreCase(name)) {
			return isCopolymerMatching() ? "y" : "n";
		}
		else if ("homologyHandling".equalsIgnoreCase(name)) {
			return isQHomologyHandling() ? "y" : "n";
		}
		else if ("stereoModel".equalsIgnoreCase(name)) {
			switch (getStereoModel()) {
				case 0: return "l";
	            case 1: return "c";
	            case 2: return "g";
	            case 3: return "d";
	            default:
					throw new IllegalArgumentException("Illegal value for option " + name);
			}
		}
		else if ("undefinedRAtom".equalsIgnoreCase(name)) {
			switch (getUndefinedRAtom()) {
				case 0: return "a";
				case 1: return "u";
                case 2: return "g";
                case 3: return "gh";
                case 4: return "ghe";
			default:
					throw new IllegalArgumentException("Illegal value for option " + name);
		}
		}
		else if ("bridgingRAllowed".equalsIgnoreCase(name)) {
			return isBridgingRAllowed() ? "y" : "n"; 
		}
		else if ("RLigandEqualityCheck".equalsIgnoreCase(name)) {
			return getRLigandEqualityCheck() ? "y" : "n";
		}
		else if("hitOrdering".equalsIgnoreCase(name)) {
			switch(getHitOrdering()) {
				case 0: return "n";
				case 1: return "g";
				default:
					throw new IllegalArgumentException("Illegal value for option " + name);
		}
		}
		else if("attachedDataMatch".equalsIgnoreCase(name)) {
            switch (getAttachedDataMatch()) {
	            case 0: return "i";
	            case 1: return "g";
	            case 2: return "e";
	            default:
	                    throw new IllegalArgumentException("Illegal value for option " + name);
  }
		}
        else if ("attachedDataPrefixes".equalsIgnoreCase(name)) {
          return getAttachedDataPrefixes();
        }
        else if("exactSpecialAtomMatching".equalsIgnoreCase(name)){
          return getExactSpecialAtomMatching();
        }
		else if ("chemTermsFilter".equalsIgnoreCase(name)) {
		  return this.getChemTermsFilter();
		}
		else if ("chemTermsFilterConfig".equalsIgnoreCase(name)) {
		  return this.getChemTermsFilterConfig();
		}
        else if("ignoreCTExceptions".equalsIgnoreCase(name)) {
            return returnOptionString(isIgnoreCTExceptions());
        }
        else if("exhaustiveModeLimit".equalsIgnoreCase(name)) {
            return String.valueOf(getExhaustiveModeLimit());
        }
        else if("timeoutLimit".equalsIgnoreCase(name)) {
            return String.valueOf(getTimeoutLimit());
        }
        else if("tdf".equalsIgnoreCase(name)) {
                return returnOptionString(isTautomerDuplicateFiltering());
        } else
			throw new IllegalArgumentException(
				"Unknown option " + name + "\nUse -h for help.");
	}

	protected static boolean getBoolean(String value) {
		// Null or an empty string count as true, so a bare flag with no value switches the option
		// on. Anything other than y, n, true or false throws.
		if(value == null || "".equals(value)
				|| "y".equalsIgnoreCase(value)
				|| "true".equalsIgnoreCase(value))
			return true;
		if("n".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value))
			return false;
		throw new IllegalArgumentException("No boolean value: " +  value);
	}

	protected String returnOptionString(boolean b) {
		return b ? "y" : "n";
	}

    public final boolean isKeepQueryOrder() {
    	return keepQueryOrder;
    }

    public void setKeepQueryOrder(boolean value) {
    	if (keepQueryOrder != value) {
    		keepQueryOrder = value;
    		setDirty(true);
    	}
    }

    /**
     * Same as {@link #isFullFragment()}.
     *
     * @return
     *        <code>true</code> if exact fragment
     */
    public final boolean isExactFragment() {
        return isFullFragment();
    }

	/**
	 * Same as {@link #setFullFragment(boolean)}.
	 *
	 * @param value
	 *            It is also set by {@link #setSearchType(int)}.
	 *
	 */
	public void setExactFragment(boolean value) {
		setFullFragment(value);
	}

    public final boolean isFullFragment() {
    	return exactFragment;
    }

    public void setFullFragment(boolean value) {
   		if (exactFragment != value) {
   			exactFragment = value;
   			setDirty(true);
   		}
    }

    public final int getIsotopeMatching() {
    	return isotopeMatching;
    }

    /**
     * default: 0 (d)
     * exact: 1 (e)
     * 2 (i).
     */
    public void setIsotopeMatching(int value) {
		if(0 != value
				&& 1 != value
				&& 2 != value)
			throw new IllegalArgumentException("Illegal value for setIsotopeMatching " + value);
		if (isotopeMatching != value) {
			isotopeMatching = value;
			setDirty(true);
		}
	}

    public final int getChargeMatching() {
    	return chargeMatching;
    }

    /** default: 0 (d);
     * 	exact: 1 (e);
     * 	2 (i).
     */
    public void setChargeMatching(int value) {
		if(0 != value
				&& 1 != value
				&& 2 != value)
			throw new IllegalArgumentException("Illegal value for setChargeMatching " + value);
		if (chargeMatching != value) {
			chargeMatching = value;
			setDirty(true);
		}
	}

    public final boolean isValenceMatching() {
    	return valenceMatching;
    }

    public void setValenceMatching(boolean value) {
    	if (valenceMatching != value) {
    		valenceMatching = value;
    		setDirty(true);
    	}
    }

    public final int getRadicalMatching() {
    	return radicalMatching;
    }

    /** default: 0 (d);
     * exact: 1 (e)
     * 2 (i)
     */
    public void setRadicalMatching(int value) {
		if(0 != value
				&& 1 != value
				&& 2 != value)
			throw new IllegalArgumentException("Illegal value for setRadicalMatching " + value);

		if (radicalMatching != value) {
			radicalMatching = value;
			setDirty(true);
		}
	}

    public final boolean isMixSgroupMatching() {
    	return mixSgroupMatching;
    }

    /**
     * Sets mixed S-group matching.
     *
     * @param value
     *        <code>true</code> by default (<code>d</code>),
     *        <code>false</code> for <code>i</code>
     */
    public void setMixSgroupMatching(boolean value) {
    	if (mixSgroupMatching != value) {
    		mixSgroupMatching = value;
    		setDirty(true);
    	}
    }

	public final boolean isPolymerMatching() {
		return polymerMatching;
	}

	/**
	 * Sets polymer matching, <code>true</code> by default.
	 *
	 * @param value
	 */
	public void setPolymerMatching(boolean value) {
		if (polymerMatching != value) {
			polymerMatching = value;
			setDirty(true);
		}
	}

	/** Endgroup matching
	 * <p>Getable with <code>getOption(String name)</code> or <code>toString()</code>
	 * @return the endGroupMatching
	 */
	public final boolean isEndgroupMatching() {
		return endGroupMatching;
	}

	/** Endgroup matching
	 * <p>Setable with <code>setOption(String name, String value)</code>
	 * <p>Default value: <code>true</code>
	 *
	 * @param value
	 *        the endGroupMatching to set
	 */
	public void setEndgroupMatching(boolean value) {
		if (this.endGroupMatching != value) {
			this.endGroupMatching = value;
			setDirty(true);
		}
	}

	/**
	 * Option for monomer transformation in the query
	 *  <p>Setable with <code>setOption(String name, String value)</code>
	 *  <p>Default value: <code>true</code>
	 *
	 * @return The option whether or not to transform the monomers.
	 */
	public final boolean areMonomersTransformed() {
		return transformMonomer;
	}

	/**
	 * Option for monomer transformation in the query.
	 *
	 *  <p>Setable with <code>setOption(String name, String value)</code>
	 *  <p>Default value: <code>true</code>
	 *
	 * @param value
	 *        The option whether or not to transform the monomers in the query.
	 */
	public void setMonomerTransform(boolean value) {
		if (transformMonomer != value) {
			transformMonomer = value;
			setDirty(true);
		}
	}

	/**
	 * Option for saying whether our search should be phaseshifted or not.
	 *
	 * <p>Setable with <code>setOption(String name, String value)</code>
	 *  <p>Default value: <code>true</code>
	 */
    public final boolean isPhaseShiftedMatching() {
    	return phaseShift;
    }
    
    /**
     * Option for saying whether our search should be phaseshifted or not.
     *
     *  <p>Setable with <code>setOption(String name, String value)</code>
     *  <p>Default value: <code>true</code>
     *
     * @see #isPhaseShiftedMatching()
     */
    public void setPhaseShiftedMatching(boolean value) {
		if (phaseShift != value) {
			phaseShift = value;
			setDirty(true);
		}
	}

	/**
	 * Option for saying whether our search should handle polymers in copolymer mode.
	 *
	 * <p>Setable with <code>setOption(String name, String value)</code>
	 * <p>Getable with <code>getOption(String name)</code> or <code>toString()</code>
	 * @return the copolymerMatching
	 */
	public final boolean isCopolymerMatching() {
		return copolymerMatching;
	}

	/**
	 * Option for saying whether our search should handle polymers in copolymer mode.
	 *
	 * <p>Setable with <code>setOption(String name, String value)</code>
	 * <p>Default value: <code>false</code>
	 *
	 * @param value
	 *        the copolymerMatching to set
	 */
	public void setCopolymerMatching(boolean value) {
		if (this.copolymerMatching != value) {
			this.copolymerMatching = value;
			setDirty(true);
		}
	}

	/**
	 * Option for saying whether our search should handle query polymers as homology groups or should use them in a copolymer manner.
	 *
	 * <p>Setable with <code>setOption(String name, String value)</code>
	 * <p>Getable with <code>getOption(String name)</code> or <code>toString()</code>
	 * @return the qhomologyHandling
	 */
	public final boolean isQHomologyHandling() {
		return qhomologyHandling;
	}

	/**
	 * Option for saying whether our search should handle query polymers as homology groups or should use them in a copolymer manner.
	 *
	 * <p>Setable with <code>setOption(String name, String value)</code>
	 * <p>Default value: <code>true</code>
	 *
	 * @param value
	 *        the qhomologyHandling to set
	 */
	public void setQHomologyHandling(boolean value) {
		if (this.qhomologyHandling != value) {
			this.qhomologyHandling = value;
			setDirty(true);
		}
	}

	public final int getStereoModel() {
		return stereoModel;
	}

	/**
	 * Option for deciding which model should be used 
	 * for matching Stereo properties.
	 * @param value
	 *        the stereo model to set: 0, 1, 2 or 3
	 */
	public void setStereoModel(int value) {
		if(0 != value
				&& 1 != value
				&& 2 != value
				&& 3 != value)
			throw new IllegalArgumentException("Illegal value for setStereoModel " + value);

		if (this.stereoModel != value) {
			this.stereoModel = value;
			setDirty(true);
		}
	}

	/**
	 * Sets in which mode should the stereo at the matching be matched.
	 *
	 * Valid values: 0, 1, 2, 3 or 4.
	 */
	public final void setStereoSearchType(int value) {
		if(0 != value
				&& 1 != value
				&& 2 != value
				&& 3 != value
				&& 4 != value)
			throw new IllegalArgumentException("Illegal value for setStereoSearchType " + value);

		if (stereoSearchType != value) {
			stereoSearchType = value;
			setDirty(true);
		}
	}

	public final int getStereoSearchType() {
		return stereoSearchType;
	}

	public final void setIgnoreTetrahedralStereo(boolean value) {
		if (ignoreTetrahedralStereo != value) {
			ignoreTetrahedralStereo = value;
			setDirty(true);
		}
	}

	public final boolean isIgnoreTetrahedralStereo() {
		return ignoreTetrahedralStereo;
	}

	public final void setIgnoreDoubleBondStereo(boolean value) {
		if (ignoreDoubleBondStereo != value) {
			ignoreDoubleBondStereo = value;
			setDirty(true);
		}
	}

	public final boolean isIgnoreDoubleBondStereo() {
		return ignoreDoubleBondStereo;
	}

	/**
	 * Options: <code>y</code> , <code>n</code>.
	 *
	 * @return the checkSpHyb option
	 * @see #setCheckSpHyb(boolean)
	 */
	public final boolean getCheckSpHyb() {
		return checkSpHyb;
	}

	public void setCheckSpHyb(boolean checkSp) {
		if (this.checkSpHyb != checkSp) {
			this.checkSpHyb = checkSp;
			setDirty(true);
		}
	}

	/**
	 * Setable with <code>setOption(String name, String value)</code>.<br>
	 * Getable with <code>getOption(String name)</code> or <code>toString()</code>.
	 *
	 * <p>Default value: 0
	 *
	 * @return 0 (D), 1 (Y), 2 (N) or 3 (I)
	 */
	public final int getImplicitHMatching() {
		return implicitHMatching;
	}

	/**
	 * Setable with <code>setOption(String name, String value)</code>.<br>
	 * Getable with <code>getOption(String name)</code> or <code>toString()</code>.
	 *
	 * <p>Default value: 0
	 *
	 * @param value
	 *        Possible values: <ul>
	 *            <li>0 (D)
	 *            <li>1 (Y)
	 *            <li>2 (N)
	 *            <li>3 (I)
	 *            </ul>
	 */
	public void setImplicitHMatching(int value) {
		if(0 != value
				&& 2 != value
				&&  1 != value
				&& 3 != value)
			throw new IllegalArgumentException("Illegal value for setImplicitHMatching " + value);

		if (this.implicitHMatching != value) {
			this.implicitHMatching = value;
			setDirty(true);
		}
	}


	/**
	 * 
	 * @return whether all maps are matched
	 * @see #setReactionUnpairedMapMatching
	 */
	
	public final boolean isReactionUnpairedMapMatching() {
		return this.reactionUnpairedMapMatching;
	}
	
	/**
	 * <code>true</code>: all maps are matched (<code>all</code>),
	 * <code>false</code>: only unpaired maps (<code>unpairedOnly</code>).
	 * Default: <code>true</code>
	 * @see #isReactionUnpairedMapMatching
	 */
	public void setReactionUnpairedMapMatching(boolean value){
		if (this.reactionUnpairedMapMatching != value) {
			this.reactionUnpairedMapMatching = value;
			setDirty(true);
		}
	}

	public void setChemTermsFilter(String chemTermsFilter) {
    // Two nulls count as equal; otherwise a change from or to null, or a different string, marks
    // the options dirty.
    if (this.chemTermsFilter == null && chemTermsFilter == null) {
      return;
    }
    if (this.chemTermsFilter == null || 
        chemTermsFilter == null || 
        !this.chemTermsFilter.equals(chemTermsFilter)) {
      this.chemTermsFilter = chemTermsFilter;
      setDirty(true);
    }
	}
	
	public final String getChemTermsFilter() {
	  return chemTermsFilter;
	}
	
	public void setChemTermsFilterConfig(String chemTermsFilterConfig) {
    if (this.chemTermsFilterConfig == null && chemTermsFilterConfig == null) {
      return;
    }
    if (this.chemTermsFilterConfig == null || 
        chemTermsFilterConfig == null || 
        !this.chemTermsFilterConfig.equals(chemTermsFilterConfig)) {
      this.chemTermsFilterConfig = chemTermsFilterConfig;
      setDirty(true);
    }
	}
	
	public final String getChemTermsFilterConfig() {
	  return chemTermsFilterConfig;
	}
	
	public void setUndefinedRAtom(int value) {
		if (0 != value &&
				1 != value &&
                2 != value &&
                3 != value &&
                4 != value) {
			throw new IllegalArgumentException("Illegal value for setUndefinedRAtom: " + value);
		}
		if (undefinedRAtom != value) {
			undefinedRAtom = value;
			setDirty(true);
		}
	}
	
	public final int getUndefinedRAtom() {
		return undefinedRAtom;
	}
	
	public final boolean isUndefinedRAtomMatchingGroup() {
        // Values 2, 3 and 4 all count as group matching.
        return undefinedRAtom == 2 ||
               undefinedRAtom == 3 ||
               undefinedRAtom == 4;
	}

	public void setBridgingRAllowed(boolean value) {
		if (this.bridgingRAllowed != value) {
			this.bridgingRAllowed = value;
			setDirty(true);
	}
	}

	public final boolean isBridgingRAllowed() {
		return this.bridgingRAllowed;
	}
	
	/**
	 * @param ligandEquality
	 */
	public void setRLigandEqualityCheck(boolean ligandEquality) {
		if (this.RLigandEqualityCheck != ligandEquality) {
			this.RLigandEqualityCheck = ligandEquality;
			setDirty(true);
	}
	}
	
	public final boolean getRLigandEqualityCheck() {
		return RLigandEqualityCheck; 
		}
	
	/**
	 * specify the method used for hit ordering
	 * 0 (n) or 1 (g)
	 * @param value
	 */
	public void setHitOrdering(int value) {
		if (0 != value && 1 != value) {
			throw new IllegalArgumentException("Illegal value for setHitOrdering: " + value);
		}
		if (hitOrdering != value) {
			hitOrdering = value;
			setDirty(true);
	}
	}
	
	public int getHitOrdering() {
		return hitOrdering;
	}
	
	/**
	 * sets the way of attached data matching to be used
	 * 0 (i), 1 (g) or 2 (e)
	 * 
	 * @param value
	 */
	public void setAttachedDataMatch(int value) {
		// No range check is done here, though getOption accepts only 0, 1 and 2 and throws for
		// anything else.
		if (attachedDataMatch != value) {
			attachedDataMatch = value;
			setDirty(true);
		}
	}
	
	public final int getAttachedDataMatch() {
		return attachedDataMatch;
	}

	public void setAttachedDataPrefixes(String value) {
		// Compared by reference, so an equal but distinct string still marks the options dirty.
		if (attachedDataPrefixes != value) {
			attachedDataPrefixes = value;
			setDirty(true);
		}
	}
	
	public final String getAttachedDataPrefixes() {
		return attachedDataPrefixes;
	}
	
	/**
     * Types of special atoms whose labels should be matched exactly;
     * the value is stored in upper case.
	 * @param value
	 */
	public void setExactSpecialAtomMatching(String value) {
      // An equal value in another case changes nothing. A null value throws, because toUpperCase
      // is called on it.
      if (!this.exactSpecialAtomMatching.equalsIgnoreCase(value)) {
        exactSpecialAtomMatching = value.toUpperCase();
        setDirty(true);
      }
    }
  
    public final String getExactSpecialAtomMatching() {
      return exactSpecialAtomMatching;
    }
  
    
    
    /**
     * Whether Chemical Terms exceptions are ignored during matching.
     * 
     * By default this setting is false.
     */
    public final boolean isIgnoreCTExceptions() {
        return ignoreCTExceptions;
    }
    
    
    /**
     * Sets whether Chemical Terms exceptions are ignored during matching.
     * 
     * @param value
     */
    public void setIgnoreCTExceptions(boolean value) {
        // This setter and the two limit setters below never mark the options dirty.
        this.ignoreCTExceptions = value;
    }

    /**
     * Exhaustive mode limit, -1 by default.
     */
    public final int getExhaustiveModeLimit() {
        return exhaustiveModeLimit;
    }

    public void setExhaustiveModeLimit(int value) {
        this.exhaustiveModeLimit = value;
    }

    /** 
     * Timeout limit, 10000000 by default.
     */
    public final int getTimeoutLimit() {
        return timeoutLimit;
    }

    public void setTimeoutLimit(int value) {
        this.timeoutLimit = value;
    }
    
    /**
     * Sets the filtering of duplicate results of tautomer search.
     * 
     * @param value
     */
    public void setTautomerDuplicateFiltering(boolean value) {
        if(tautomerDuplicateFiltering != value) {
            this.tautomerDuplicateFiltering = value;
            setDirty(true);
        }
    }
    
    public final boolean isTautomerDuplicateFiltering() {
        return tautomerDuplicateFiltering;
    }
    
	@Override
	public String toString() {
		return toString(null);
	}

    public String toString(String sep) {
		ArrayList al = toList();
		// An empty list yields an empty string before any separator search, so an all-default
		// object never reaches the exception in findAppropriateSeparator.
		if (al.size() == 0)
			return "";
		if (sep == null) {
			sep = findAppropriateSeparator(al);
		}
		StringBuffer b = new StringBuffer();
		// A newline separator is left implicit, which matches setOptions(String) treating line
		// breaks without "sep=" as newline separated.
		if (!sep.equals("\n")) {
			b.append("sep=" + sep + " ");
		}
		b.append((String) al.get(0));
		for (int i = 1; i < al.size(); ++i) b.append(sep + (String)al.get(i));
		return new String(b);
    }
    /**
     * Tries every substring of the candidate characters of length 1, then 2, then 3, returning the
     * first that appears in no entry, so a value can never be mistaken for a separator. If every
     * entry contains "," the next try is ";", and so on.
     */
    private String findAppropriateSeparator(ArrayList al) {
		String seps = ",;><*-!#*^*%@~`_/?$&";
		String sep = "";
		for ( int l = 1 ; l < 4 ; ++l ) {
			for ( int i = 0 ; i < seps.length() - l + 1 ; ++i ) {
				sep = seps.substring(i, i+l);
				boolean found = false;
				for ( int j = 0 ; j < al.size() ; ++j ) {
				    if (((String)al.get(j)).indexOf(sep) >= 0) { 
				    	found = true; 
				    	break; 
				    }
				}
				if (!found) return sep;
			}
		}
		throw new IllegalArgumentException("Unable to find a valid separator.");
    }

	public String getAllOptionsAsString() {
		StringBuilder sb = new StringBuilder();

		for(String optionName : getOptionNames()) {
			sb.append(optionName + ":" + getOption(optionName) + " ");
		}


		// Trims the single trailing space left after the last name:value pair.
		String optionsString = sb.toString().trim();

		return optionsString;

	}

	public String getAllOptionsAsString(String sep) {
		return addSeparator(getAllOptionsAsString(), sep);
	}

	private static String addSeparator(String optionsString, String sep) {
		if (sep != null) {
			// Every space is replaced, including any inside option values such as a Chemical Terms
			// filter, so values containing spaces come out split by the separator.
			optionsString = optionsString.replace(" ", sep);
			optionsString = "sep=" + sep + " " + optionsString;
		}
		return optionsString;
	}

	public ArrayList toList() {
		ArrayList ret = new ArrayList();
        // options equal to the defaults of a fresh instance are left out
        SearchOptions so = new SearchOptions();
        String searchType = getOption("t");
        // The search type is compared and emitted first so that setOptions(String), which applies
        // "t" before the rest, restores the same state from the output.
        if (!searchType.equalsIgnoreCase(so.getOption("t"))) {
        	ret.add("t:" + searchType);
        	// The baseline gets the same search type before comparing, because setSearchType also
        	// switches stereo, charge, isotope, radical, exact atom, exact bond and monomer
        	// options; without this every option the type implied would be listed again.
        	so.setOption("t", searchType);
        }

        fillOptionList(ret, so);

		return ret;
	}
    
    protected String[] getOptionNames() {
    	return optionNames;
    }

	/**
	 * Adds the options that differ from the given defaults to the list.
	 *
	 * @param list
	 */
	void fillOptionList(ArrayList list, SearchOptions defaultSO) {
		fillOptionList(list, defaultSO, getOptionNames());
	}
	
	/**
	 * Names are processed in array order, so the output keeps the order of optionNames.
	 */
	private void fillOptionList(ArrayList list, SearchOptions defaultSO, String[] aoptionName) {
		for(int i = 0 ; i < aoptionName.length ; ++i) {
			String defaultValue = defaultSO.getOption(aoptionName[i]);
			String thisValue = getOption(aoptionName[i]);
			// A null value, such as an unset filter, is never listed; a null default with a
			// non-null value always is.
			if(thisValue != null &&
				(defaultValue == null || !defaultValue.equalsIgnoreCase(thisValue))) {
				list.add(aoptionName[i] + ":" + thisValue);
			}
		}
	}

}
