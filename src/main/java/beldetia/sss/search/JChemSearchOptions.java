package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.util.ArrayTools;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * This class extends {@link SearchOptions} with options specific to the
 * BeldeTia sub-structure search.
 */
public class JChemSearchOptions extends SearchOptions implements Serializable, SearchConstants, Cloneable {

    /**
     * Option names this class adds to the ones the superclass reports; getOptionNames appends
     * them, and toList walks that list to emit values that differ from a fresh default instance.
     */
    private static final String[] optionNames = new String[] {"absoluteStereo", "maxTime", "maxResults", "optimizeQueries", "dissimilarityMetric", "dissimilarityMetricParameters", "returnNonHits", "filterQuery", "descriptorConfig", "descriptorName", "matchCountOptions"};

    /** The option for stereo matching: 0 (T), 1 (C) or 2 (A) */
    private int absoluteStereo = 0;

    /** Specifies a filter used to preprocess the target database */
    private String filterQuery;

    /** Impreciseness threshold for similarity and dissimilarity search. */
    private float dissimilarityThreshold = 0.3f;

    /** When true dissimilarity threshold is exclusive */
     private  boolean dissimilarityThresholdExcluded = false;

    /** Specifies the maximum time that can be used for the evaluation of a query */
    private long maxTime;

    /**
     * Maximum number of molecules in the output (optional).
     * 0 means unlimited, higher positive number is maximum size.
     */
    private int maxResultCount;

    /** Are non-hit molecules contained in the results? */
    private boolean returnsNonHits = false;

    /** Name of the dissimilarity metric */
    private String dissimilarityMetric = null;

    /** Parameters of the dissimilarity metric */
    private String dissimilarityMetricParameters = null;

    /** Descriptor configuration */
    private String descriptorConfig = null;

    /** Name of the descriptor */
    private String descriptorName = null;

    /** Options for the match count */
     private MatchCountOptions matchCountOptions;

    /** If set, then queries undergo optimization for search */
    private boolean optimizeQueries = true;

    /** If set, then the molecular query will be registered in the search manager instance. */
    private boolean cacheRegistrationNeeded = true;


    /**
     * Sets the absolute stereo option.
     *
     * @param absoluteStereo      0 (option value T), 1 (option value C)
     * or 2 (option value A)
     */
    public void setAbsoluteStereo(int absoluteStereo) {
        if (absoluteStereo != this.absoluteStereo) {
            this.absoluteStereo = absoluteStereo;
            setDirty(true);
        }
    }

    public int getAbsoluteStereo() {
        return absoluteStereo;
    }

    /**
     * @return the filter query
     */
    public String getFilterQuery() {
        return filterQuery;
    }

    public void setFilterQuery(String filterQuery) {
        // A null on either side always counts as a change, so setting null twice still marks the
        // options dirty; only two equal non-null strings skip the update.
        if (this.filterQuery == null || filterQuery == null || ! this.filterQuery.equals(filterQuery)) {
            this.filterQuery = filterQuery;
            setDirty(true);
        }
    }

    /**
     * Sets the threshold of dissimilarity. To set the dissimilarity threshold
     * exclusive use the {@link #setDissimilarityThresholdExcluded(boolean)} method.
     *
     * @param dissimilarityThreshold the dissimilarity threshold
     */
    public void setDissimilarityThreshold(float dissimilarityThreshold) {
        // Floats are compared exactly, so any nonzero difference in the threshold marks the
        // options dirty.
        if (this.dissimilarityThreshold!=dissimilarityThreshold) {
            this.dissimilarityThreshold = dissimilarityThreshold;
            setDirty(true);
        }
    }

    /**
     * @return the dissimilarity threshold value
     */
    public float getDissimilarityThreshold() {
        return dissimilarityThreshold;
    }

    /**
     * @param isExcluded sets the exclusive attribute of the dissimilarity
     *  threshold
     */
    public void setDissimilarityThresholdExcluded(boolean isExcluded) {
        if (this.dissimilarityThresholdExcluded!=isExcluded) {
            this.dissimilarityThresholdExcluded = isExcluded;
            setDirty(true);
        }
    }

    /**
     * @return the boolean value that stands for the dissimilarity threshold exclusiveness
     */
    public boolean isDissimilarityThresholdExcluded() {
        return dissimilarityThresholdExcluded;
    }

    /**
     * Sets the maximum duration that can be spent on the evaluation
     * of the current query.
     *
     * @param maxTime  the maximum evaluation time
     */
    public void setMaxTime(long maxTime) {
        if (this.maxTime!=maxTime) {
            this.maxTime = maxTime;
            setDirty(true);
        }
    }

    public long getMaxTime() {
        return maxTime;
    }

    /**
     * @return the maxResultCount
     */
    public int getMaxResultCount() {
        return maxResultCount;
    }

    /**
     * Set maximum number of hits in the result.
     * Setting 0 means unlimited.
     *
     * @param maxResultCount the maxResultCount to set
     * @throws IllegalArgumentException if maxResultCount is negative
     */
    public void setMaxResultCount(int maxResultCount) {
        // Negative counts are rejected before the comparison, so a failed call leaves the stored
        // value and the dirty flag untouched.
        if (maxResultCount<0) {
            throw new IllegalArgumentException("The maxResultCount cannot be negative number");
        }
        if (this.maxResultCount!=maxResultCount) {
            this.maxResultCount = maxResultCount;
            setDirty(true);
        }
    }

    /**
     * Sets whether to return the molecules that are not matched during the search
     * @param returnsNonHits whether to return the molecules that are not matched
     */
    public void setReturnsNonHits(boolean returnsNonHits) {
        if (returnsNonHits!=this.returnsNonHits) {
            this.returnsNonHits = returnsNonHits;
            setDirty(true);
        }
    }

    /**
     * Returns whether to return the molecules that are not matched during the search
     * @return whether to return the molecules that are not matched
     */
    public boolean isReturnsNonHits() {
        return returnsNonHits;
    }


    public void setDissimilarityMetric(String dissimilarityMetric) {
        // Matching is case-insensitive, so "Tanimoto" after "tanimoto" keeps the old spelling and
        // sets no dirty flag; a null argument always replaces the value and marks dirty.
        if (dissimilarityMetric!=null && dissimilarityMetric.equalsIgnoreCase(this.dissimilarityMetric)) {
            return;
        }
        this.dissimilarityMetric = dissimilarityMetric;
        setDirty(true);
    }

    /**
     * @return the name of the dissimilarity metric
     */
    public String getDissimilarityMetric() {
        return dissimilarityMetric;
    }

    public void setDissimilarityMetricParameters(String dissimilarityMetricParam) {
        // The same rule as for the metric name: a case-only difference is ignored, and null always
        // overwrites.
        if (dissimilarityMetricParam!=null && dissimilarityMetricParam.equalsIgnoreCase(dissimilarityMetricParameters)) {
            return;
        }
        dissimilarityMetricParameters = dissimilarityMetricParam;
        setDirty(true);
    }

    public String getDissimilarityMetricParameters() {
        return dissimilarityMetricParameters;
    }

    public void setDescriptorConfig(String descriptorConfig) {
        // Unlike the metric setters, a null argument throws a NullPointerException here because
        // equalsIgnoreCase is called on the argument.
        if (descriptorConfig.equalsIgnoreCase(this.descriptorConfig)) {
            return;
        }
        this.descriptorConfig = descriptorConfig;
        setDirty(true);
    }

    /**
     * Returns the descriptor configuration.
     * @return the descriptor configuration
     */
    public String getDescriptorConfig() {
        return descriptorConfig;
    }

    public void setDescriptorName(String descriptorName) {
        // A null argument throws a NullPointerException; a name that differs only in case is not
        // stored.
        if (descriptorName.equalsIgnoreCase(this.descriptorName)) {
            return;
        }
        this.descriptorName = descriptorName;
        setDirty(true);
    }

    /**
     * Returns the name of the descriptor.
     * @return the name of the descriptor
     */
    public String getDescriptorName() {
        return descriptorName;
    }


    /**
     * Sets options for the number of hits in the output of the search algorithm.
     * These options can limit the lower and / or upper domain
     * @param options the options instance referenced in the search options.
     */
    public void setMatchCountOptions(MatchCountOptions options) {
        // The match count setters never call setDirty, so changing them alone does not mark the
        // options dirty; the given instance is stored as-is, not copied.
        this.matchCountOptions = options;
    }

    /**
     * Sets the limitations on the acceptable range of the query hit count.
     * @param hitLimitLow The lower limit of the accepted hit count.
     * @param lowerConditionIncluded Sets if the lower limit is included in the acceptable interval.
     * @param hitLimitHigh The upper limit of the accepted hit count.
     * @param higherConditionIncluded Sets if the upper limit is included in the acceptable interval.
     */
    public void setMatchCountOptions(int hitLimitLow, boolean lowerConditionIncluded, int hitLimitHigh, boolean higherConditionIncluded) {
        this.matchCountOptions = new MatchCountOptions(hitLimitLow, lowerConditionIncluded, hitLimitHigh, higherConditionIncluded);
    }

    /**
     * Sets the limitation on the acceptable range of the query hit count by one condition type.
     * @param condType Sets the type of condition.
     * @param hitLimit Sets the hit limit of the processed query.
     */
    public void setMatchCountOptions(String condType, int hitLimit) {
        this.matchCountOptions = new MatchCountOptions(condType, hitLimit);
    }

    /**
     * @return the match count options, or null if none were set
     */
    public MatchCountOptions getMatchCountOptions() {
        return matchCountOptions;
    }

    /**
     * Returns true if query optimization is enabled.
     * @see #setOptimizeQueries(boolean)
     */
    public boolean isOptimizeQueries() {
        return optimizeQueries;
    }

    /**
     * Query optimization is enabled by default.
     *
     * @param value If set, then MolSearch will perform structural
     * optimizations on the queries.
     */
    public void setOptimizeQueries(boolean value) {
        if (optimizeQueries != value) {
            optimizeQueries = value;
            setDirty(true);
        }
    }

    /**
     * @param value If set, then the molecular query will be registered in the search manager instance.
     */
     public void setCacheRegistrationNeeded(boolean value) {
        // This flag is not marked dirty and is not reachable through setOption or getOption;
        // clonecopy is the only other place that carries it over.
        cacheRegistrationNeeded = value;
    }

     /**
      *
      * @return True if a cache registration needed for the searched query
      */
     public boolean isCacheRegistrationNeeded() {
        return cacheRegistrationNeeded;
    }

    /**
     * Sets the given value for the given option
     *
     * @param name the name of the option (case-insensitive)
     * @param value the value of the option
     * @see #getOption(String)
     *
     */
    public void setOption(String name, String value) {
        // "DBAbsoluteStereo" is accepted as an alias. The letters T, C and A are matched
        // case-insensitively and map to 0, 1 and 2, the same codes getOption turns back into
        // letters.
        if ("absoluteStereo".equalsIgnoreCase(name) || "DBAbsoluteStereo".equalsIgnoreCase(name)) {
            if (value.equalsIgnoreCase("T")) {
                setAbsoluteStereo(0);
            } else if (value.equalsIgnoreCase("C")) {
                setAbsoluteStereo(1);
            } else if (value.equalsIgnoreCase("A")) {
                setAbsoluteStereo(2);
            } else {
                throw new IllegalArgumentException("Illegal value for option " + name + ": " + value);
            }
        } else if ("maxTime".equalsIgnoreCase(name)) {
            // A non-numeric value makes the parse throw NumberFormatException before any state
            // changes.
            setMaxTime(Long.parseLong(value));
        } else if ("maxResults".equalsIgnoreCase(name) || "maxHitCount".equalsIgnoreCase(name)) {
            // "maxHitCount" is an alias; a negative number passes parsing and is then rejected by
            // setMaxResultCount.
            setMaxResultCount(Integer.parseInt(value));
        } else if ("optimizeQueries".equalsIgnoreCase(name)) {
            setOptimizeQueries(getBoolean(value));
        } else if ("dissimilarityThreshold".equalsIgnoreCase(name) || "simThreshold".equalsIgnoreCase(name)) {
            //the simThreshold is the old version of the dissimilarityThreshold
            setDissimilarityThreshold(Float.parseFloat(value));
        } else if ("dissimilarityThresholdExcluded".equalsIgnoreCase(name)) {
            setDissimilarityThresholdExcluded(getBoolean(value));
        } else if ("dissimilarityMetric".equalsIgnoreCase(name)) {
            setDissimilarityMetric(value);
        } else if ("dissimilarityMetricParameters".equalsIgnoreCase(name)) {
            setDissimilarityMetricParameters(value);
        } else if ("returnNonHits".equalsIgnoreCase(name)) {
            setReturnsNonHits(getBoolean(value));
        } else if ("filterQuery".equalsIgnoreCase(name)) {
            setFilterQuery(value);
        } else if ("descriptorConfig".equalsIgnoreCase(name)) {
            setDescriptorConfig(value);
        } else if ("descriptorName".equalsIgnoreCase(name)) {
            setDescriptorName(value);
        } else if ("matchCountOptions".equalsIgnoreCase(name)) {
            // The value is split on MatchCountOptions.optionSeparator. Two parts give a condition
            // type plus a limit; four give low limit, low-included, high limit and high-included,
            // in that order. Boolean.parseBoolean reads anything other than "true" as false.
            String[] values = value.split(MatchCountOptions.optionSeparator);
            switch (values.length) {
                case 2:
                    setMatchCountOptions(new MatchCountOptions(values[0], Integer.parseInt(values[1])));
                    break;
                case 4:
                    setMatchCountOptions(new MatchCountOptions(Integer.parseInt(values[0]), Boolean.parseBoolean(values[1]), Integer.parseInt(values[2]),Boolean.parseBoolean(values[3])));
                    break;
                default:
                    // Any other part count, including a single part with no separator, is rejected
                    // here.
                    throw new InvalidParameterException("Invalid number of parameters!");
            }
        } else {
            // Unknown names are handed to SearchOptions, so the options of this class take
            // precedence over the superclass ones.
            super.setOption(name, value);
        }
    }



    /**
     * Returns the value of the given option
     *
     * @param name the name of the option
     * @return the value of the option
     * @see #setOption(String,String)
     */

    public String getOption(String name) {
        // This accepts the same aliases as setOption so values round-trip. A stored code outside 0
        // to 2, which setAbsoluteStereo does not prevent, makes this throw.
        if ("absoluteStereo".equalsIgnoreCase(name) || "DBAbsoluteStereo".equalsIgnoreCase(name)) {
            int iValue = getAbsoluteStereo();

            if (iValue == 0) {
                return "T";
            } else if (iValue == 1) {
                return "C";
            } else if (iValue == 2) {
                return "A";
            } else {
                throw new IllegalArgumentException("Illegal value for option " + name);
            }
        } else if ("maxTime".equalsIgnoreCase(name)) {
            return String.valueOf(getMaxTime());
        } else if ("maxResults".equalsIgnoreCase(name) || "maxHitCount".equalsIgnoreCase(name)) {
            return String.valueOf(getMaxResultCount());
        } else if ("optimizeQueries".equalsIgnoreCase(name)) {
            return returnOptionString(isOptimizeQueries());
        } else if ("dissimilarityMetric".equalsIgnoreCase(name)) {
            return getDissimilarityMetric();
        } else if ("dissimilarityMetricParameters".equalsIgnoreCase(name)) {
            return getDissimilarityMetricParameters();
        } else if ("dissimilarityThreshold".equalsIgnoreCase(name) || "simThreshold".equalsIgnoreCase(name)) {
            //the simThreshold is the old version of the dissimilarityThreshold
            return String.valueOf(getDissimilarityThreshold());
        } else if ("dissimilarityThresholdExcluded".equalsIgnoreCase(name)) {
            return String.valueOf(isDissimilarityThresholdExcluded());
        } else if ("returnNonHits".equalsIgnoreCase(name)) {
            return returnOptionString(isReturnsNonHits());
        } else if ("filterQuery".equalsIgnoreCase(name)) {
            return getFilterQuery();
        } else if ("descriptorConfig".equalsIgnoreCase(name)) {
            return getDescriptorConfig();
        } else if ("descriptorName".equalsIgnoreCase(name)) {
            return getDescriptorName();
        } else if ("matchCountOptions".equalsIgnoreCase(name)) {
            // Returns null when no match count options were ever set, rather than an empty string.
            if (null == this.matchCountOptions) {
                return null;
            } else {
                return this.matchCountOptions.toString();
            }
        } else {
            return super.getOption(name);
        }
    }

     /**
     * Returns a clone of this instance.
     *
     * @return a clone of this instance
     */
    public Object clone() throws CloneNotSupportedException {
        // super.clone makes a shallow copy; clonecopy then copies the fields again. String fields
        // and matchCountOptions are shared by reference with the original.
        JChemSearchOptions newOptions = (JChemSearchOptions) super.clone();
        clonecopy(newOptions);
        return newOptions;
    }

    /**
     * copy attributes from this instance to the given one
     */
    public void clonecopy(SearchOptions options) {
        super.clonecopy(options);
        // For a plain SearchOptions target only the superclass fields are copied.
        if (options instanceof JChemSearchOptions) {
            final JChemSearchOptions jso = (JChemSearchOptions) options;
            jso.absoluteStereo = absoluteStereo;
            jso.filterQuery = filterQuery;
            jso.dissimilarityThreshold = dissimilarityThreshold;
            jso.dissimilarityThresholdExcluded = dissimilarityThresholdExcluded;
            jso.maxTime = maxTime;
            jso.maxResultCount = maxResultCount;
            jso.returnsNonHits = returnsNonHits;
            jso.dissimilarityMetric = dissimilarityMetric;
            jso.dissimilarityMetricParameters = dissimilarityMetricParameters;
            jso.descriptorConfig = descriptorConfig;
            jso.descriptorName = descriptorName;
            jso.matchCountOptions = matchCountOptions;
            jso.optimizeQueries = optimizeQueries;
            jso.cacheRegistrationNeeded = cacheRegistrationNeeded;
        }
    }

    /**
     * @see SearchOptions#toList()
     * @return the options fingerprint
     */
    public ArrayList toList() {
        ArrayList ret = new ArrayList();
        // A fresh instance serves as the default baseline; only options whose values differ from
        // it go into the fingerprint.
        JChemSearchOptions jso = new JChemSearchOptions();
        String searchType = this.getOption("t");
        if (!searchType.equalsIgnoreCase(jso.getOption("t"))) {
            ret.add("t:" + searchType);
            // The baseline takes the search type first so that fillOptionList compares the
            // remaining defaults that apply under that type.
            jso.setOption("t", searchType);
        }
        String dissimT = this.getOption("dissimilarityThreshold");
        // For search type "i" the threshold is always listed, even at its default, while other
        // types list it only when it differs from the default.
        if (searchType.equalsIgnoreCase("i") || !dissimT.equalsIgnoreCase(jso.getOption("dissimilarityThreshold"))) {
            ret.add("dissimilarityThreshold:" + dissimT);
        }
        fillOptionList(ret, jso);
        return ret;
    }

    /**
     * The superclass names come first, followed by this class's names.
     */
    protected String[] getOptionNames() {
        return (String[])ArrayTools.concatArrays(super.getOptionNames(), optionNames);
    }


}
