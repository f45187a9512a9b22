/*
 * Holds the settings of a reaction run as plain mutable fields, with one getter and setter per
 * field and no checks or derived values. The long constructor sets every field except
 * excludeOverlappingHits, which only its setter changes. ReactionSearcher reads the transform and
 * reverse flags, the search attributes, the option string and excludeOverlappingHits when it
 * builds or steps its searches; the other fields are only stored and returned here.
 */
package beldetia.reaction;

import beldetia.util.SearchAttributes;
import java.io.Serializable;

/**
 * The options of a reaction run, shared by the <code>Reactor</code> and the enumerators it
 * builds: result type, duplicate filtering, ignored rules, product selection, reactant ratio,
 * modes (transform, single, reverse), result mapping, caching, reactant search settings and the
 * ID property names of reaction tracking.
 */
class ReactorOptions implements Serializable {
    private int resultType;
    private int duplicateFilteringMethod;
    private int ignoreRules;
    /**
     * Stored as given, not copied, so a caller that later changes the array also changes these
     * options; the same holds for ratio and the two ID property arrays.
     */
    private int[] productIndexes;
    private int[] ratio;
    private boolean transform;
    private boolean single;
    private boolean reverse;
    private boolean mapResult;
    private boolean cached;
    private boolean showUnsuccessfulReactions;
    private boolean removeDuplicateProductReferences;
    /**
     * When this is null, ReactionSearcher skips every attribute-based setting, and the search
     * keeps its defaults apart from the option strings.
     */
    private SearchAttributes searchAttributes;
    /**
     * ReactionSearcher applies this after the search attributes, so it overrides them. The
     * searcher's own option string and stereo matching mode come later and override it in turn.
     */
    private String searchOptionsString;
    private String reactionIDProp;
    private String[] reactantIDProps;
    private String[] productIDProps;
    /**
     * ReactionSearcher reads this only in transform mode: when true, the atoms of each hit are
     * left out of the later searches of the same target, so steps cannot reuse matched atoms.
     */
    private boolean excludeOverlappingHits;

    ReactorOptions(int resultType, int duplicateFilteringMethod, int ignoreRules, int[] productIndexes, int[] ratio, boolean transform, boolean single, boolean reverse, boolean mapResult, boolean cached, boolean showUnsuccessfulReactions, boolean removeDuplicateProductReferences, SearchAttributes searchAttributes, String searchOptionsString, String reactionIDProp, String[] reactantIDProps, String[] productIDProps) {
        this.resultType = resultType;
        this.duplicateFilteringMethod = duplicateFilteringMethod;
        this.ignoreRules = ignoreRules;
        this.productIndexes = productIndexes;
        this.ratio = ratio;
        this.transform = transform;
        this.single = single;
        this.reverse = reverse;
        this.mapResult = mapResult;
        this.cached = cached;
        this.showUnsuccessfulReactions = showUnsuccessfulReactions;
        this.removeDuplicateProductReferences = removeDuplicateProductReferences;
        this.searchAttributes = searchAttributes;
        this.searchOptionsString = searchOptionsString;
        this.reactionIDProp = reactionIDProp;
        this.reactantIDProps = reactantIDProps;
        this.productIDProps = productIDProps;
    }

    /**
     * In this shorter form, ratio, reverse, cached, showUnsuccessfulReactions,
     * removeDuplicateProductReferences, searchAttributes and searchOptionsString keep their
     * default null or false, as does excludeOverlappingHits.
     */
    ReactorOptions(int resultType, int duplicateFilteringMethod, int ignoreRules, int[] productIndexes, boolean transform, boolean single, boolean mapResult, String reactionIDProp, String[] reactantIDProps, String[] productIDProps) {
        this.resultType = resultType;
        this.duplicateFilteringMethod = duplicateFilteringMethod;
        this.ignoreRules = ignoreRules;
        this.productIndexes = productIndexes;
        this.transform = transform;
        this.single = single;
        this.mapResult = mapResult;
        this.reactionIDProp = reactionIDProp;
        this.reactantIDProps = reactantIDProps;
        this.productIDProps = productIDProps;
    }

    int getResultType() {
        return resultType;
    }

    void setResultType(int resultType) {
        this.resultType = resultType;
    }

    int getDuplicateFilteringMethod() {
        return duplicateFilteringMethod;
    }

    void setDuplicateFilteringMethod(int duplicateFilteringMethod) {
        this.duplicateFilteringMethod = duplicateFilteringMethod;
    }

    int getIgnoreRules() {
        return ignoreRules;
    }

    void setIgnoreRules(int ignoreRules) {
        this.ignoreRules = ignoreRules;
    }

    int[] getProductIndexes() {
        return productIndexes;
    }

    void setProductIndexes(int[] productIndexes) {
        this.productIndexes = productIndexes;
    }

    int[] getRatio() {
        return ratio;
    }

    void setRatio(int[] ratio) {
        this.ratio = ratio;
    }

    /**
     * When this is true, ReactionSearcher takes one hit per step and searches the changed targets
     * again each time, for at most Reactor.DEF_MAX_TRANSFORM_COUNT steps.
     */
    boolean isTransform() {
        return transform;
    }

    void setTransform(boolean transform) {
        this.transform = transform;
    }

    boolean isSingle() {
        return single;
    }

    void setSingle(boolean single) {
        this.single = single;
    }

    /**
     * When this is true, ReactionSearcher uses the reaction's products as queries and converts
     * hits as product-side hits.
     */
    boolean isReverse() {
        return reverse;
    }

    void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    boolean isMapResult() {
        return mapResult;
    }

    void setMapResult(boolean mapResult) {
        this.mapResult = mapResult;
    }

    boolean isCached() {
        return cached;
    }

    void setCached(boolean cached) {
        this.cached = cached;
    }

    boolean isShowUnsuccessfulReactions() {
        return showUnsuccessfulReactions;
    }

    void setShowUnsuccessfulReactions(boolean showUnsuccessfulReactions) {
        this.showUnsuccessfulReactions = showUnsuccessfulReactions;
    }

    boolean isRemoveDuplicateProductReferences() {
        return removeDuplicateProductReferences;
    }

    void setRemoveDuplicateProductReferences(boolean removeDuplicateProductReferences) {
        this.removeDuplicateProductReferences = removeDuplicateProductReferences;
    }

    SearchAttributes getSearchAttributes() {
        return searchAttributes;
    }

    /**
     * ReactionSearcher builds its search options and searchers only once. A new value here, or in
     * setSearchOptionsString, reaches it only after its setOptions drops those cached objects.
     */
    void setSearchAttributes(SearchAttributes searchAttributes) {
        this.searchAttributes = searchAttributes;
    }

    String getSearchOptionsString() {
        return searchOptionsString;
    }

    void setSearchOptionsString(String searchOptionsString) {
        this.searchOptionsString = searchOptionsString;
    }

    String getReactionIDProp() {
        return reactionIDProp;
    }

    void setReactionIDProp(String reactionIDProp) {
        this.reactionIDProp = reactionIDProp;
    }

    String[] getReactantIDProps() {
        return reactantIDProps;
    }

    void setReactantIDProps(String[] reactantIDProps) {
        this.reactantIDProps = reactantIDProps;
    }

    String[] getProductIDProps() {
        return productIDProps;
    }

    void setProductIDProps(String[] productIDProps) {
        this.productIDProps = productIDProps;
    }

    boolean isExcludeOverlappingHits() {
        return excludeOverlappingHits;
    }

    void setExcludeOverlappingHits(boolean excludeOverlappingHits) {
        this.excludeOverlappingHits = excludeOverlappingHits;
    }
}
