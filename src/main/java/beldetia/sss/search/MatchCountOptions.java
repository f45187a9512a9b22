package beldetia.sss.search;

import java.io.Serializable;

/**
 * A condition on the number of hits of a query in a target: either an interval (mode 0: low
 * limit and high limit, each included or not) or a relation to one limit (mode 1: "=", "&lt;",
 * "&lt;=", "&gt;", "&gt;=").
 */
public class MatchCountOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Separates the values in the text form (see {@link #toString()}). */
    public static final String optionSeparator = ":";

    /** Relation name of the interval condition. */
    public static final String BETWEEN = "between";

    private final int mode;
    private final String relation;
    private final int hitLimit;
    private final int lowLimit;
    private final boolean lowLimitInclusive;
    private final int highLimit;
    private final boolean highLimitInclusive;

    /**
     * An interval condition.
     */
    public MatchCountOptions(int hitLimitLow, boolean lowerConditionIncluded, int hitLimitHigh,
            boolean higherConditionIncluded) {
        mode = 0;
        relation = BETWEEN;
        hitLimit = -1;
        lowLimit = hitLimitLow;
        lowLimitInclusive = lowerConditionIncluded;
        highLimit = hitLimitHigh;
        highLimitInclusive = higherConditionIncluded;
    }

    /**
     * A relation condition.
     * @param condType the relation: "=", "&lt;", "&lt;=", "&gt;" or "&gt;="
     * @param hitLimit the number the hit count is compared to
     */
    public MatchCountOptions(String condType, int hitLimit) {
        if (!("=".equals(condType) || "<".equals(condType) || "<=".equals(condType)
              || ">".equals(condType) || ">=".equals(condType))) {
            throw new IllegalArgumentException("Illegal match count relation: " + condType);
        }
        mode = 1;
        relation = condType;
        this.hitLimit = hitLimit;
        lowLimit = -1;
        lowLimitInclusive = false;
        highLimit = -1;
        highLimitInclusive = false;
    }

    /**
     * @return 0 for an interval condition, 1 for a relation condition
     */
    public int getMode() {
        return mode;
    }

    public String getMatchCountRelation() {
        return relation;
    }

    public int getMatchCounthitLimit() {
        return hitLimit;
    }

    public int getMatchCountLowLimit() {
        return lowLimit;
    }

    public boolean isMatchCountLowLimitInclusive() {
        return lowLimitInclusive;
    }

    public int getMatchCountHighLimit() {
        return highLimit;
    }

    public boolean isMatchCountHighLimitInclusive() {
        return highLimitInclusive;
    }

    /**
     * @return true if a target without hits satisfies the condition
     */
    public boolean isMatchCountIncludesZero() {
        if (mode == 0) {
            boolean aboveLow = lowLimitInclusive ? 0 >= lowLimit : 0 > lowLimit;
            boolean belowHigh = highLimitInclusive ? 0 <= highLimit : 0 < highLimit;
            return aboveLow && belowHigh;
        }
        if ("=".equals(relation)) {
            return hitLimit == 0;
        }
        if ("<".equals(relation)) {
            return 0 < hitLimit;
        }
        if ("<=".equals(relation)) {
            return 0 <= hitLimit;
        }
        if (">".equals(relation)) {
            return 0 > hitLimit;
        }
        return 0 >= hitLimit;
    }

    /**
     * The text form read back by the "matchCountOptions" search option: relation and limit, or
     * low limit, low included, high limit and high included, separated by
     * {@link #optionSeparator}.
     */
    public String toString() {
        if (mode == 1) {
            return relation + optionSeparator + hitLimit;
        }
        return lowLimit + optionSeparator + lowLimitInclusive + optionSeparator + highLimit
            + optionSeparator + highLimitInclusive;
    }
}
