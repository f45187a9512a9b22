package beldetia.reaction;

import beldetia.formats.MolImporter;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modules.AutoMapper;
import beldetia.marvin.modules.AutoMapperException;
import org.nfunk.jep.ParseException;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.ConfigTools;
import beldetia.util.SearchAttributes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of the chemical reaction multiplier.
 * <p>
 * <strong>How to use:</strong>
 * <ul>
 * <li>Create a Reactor instance <code>r = new Reactor();</code>
 * <li>Set the search attributes <code>r.setSearchAttributes(SearchAttributes attributes);</code>
 * <li>Set the transform mode <code>r.setTransform(boolean transform);</code>
 * <li>Set the reaction <code>r.setReaction(...);</code>
 * <li>Set the reactants <code>r.setReactant(...);</code>
 * <li>Repeat invocation of the <code>r.react();</code> method
 *     as long as no more products can be generated.
 * <li>Reset the reactants <code>r.setReactant(...)</code> and repeat
 *     the previous step.
 * </ul>
 * @see ReactionPerformer
 */
public class Reactor implements Licensable, Serializable {

    /**
     * Passed to the licence checks and to every standardizer and evaluator this reactor creates.
     */
    private String licenseEnvironment = "ReactorLicenseEnvironmentForProfessionalUse";

    private static Logger logger = Logger.getLogger(Reactor.class.getName());

    /**
     * a member instance, which can be a ReactionPerformer,
     * ReactantRatioHandlerEnumerator or FusedReactionEnumerator
     * (depending on the options)
     */
    private ReactionResultEnumerator rre = null;

    /**
     * The Reaction the Reactor is currently set to.
     */
    private Reaction reaction = null;

    /**
     * The ReactionPerformer to use to perform the reaction.
     */
    private ReactionPerformer performer = null;

    /**
     * Reactant standardizer objects
     */
    private Standardizer standardizer = null;
    /**
     * Read from the reaction's STANDARDIZATION property. It is used only when no explicit
     * standardizer is set and ignoreReactionDefinedStandardizer is false.
     */
    private Standardizer reactionDefinedStandardizer = null;
    private boolean ignoreReactionDefinedStandardizer = false;
    private Standardizer productStandardizer = null;

    /**
     * Flag indicating the reaction mapping style
     */
    private int outputReactionMappingStyle = MAPPING_STYLE_NONE;

    /**
     * Temporarily stores what kind of output is currently requested.
     */
    private int fakeResultType = PRODUCT_OUTPUT; // anything (not FUSED)

    /**
     * Flag indicating whether reaction mapping should be forced for reactant
     * templates
     */
    private boolean skipReactionMappingCheck = false;

    /**
     * The reactants to react (a clone of the input).
     */
    private Molecule[] reactants = null;

    /**
     * cleared by react(), set again by setReactants()
     */
    private boolean first = true;

    /**
     * Upper bound on react() calls per input. Integer.MAX_VALUE stands for no limit.
     */
    private int pieces = Integer.MAX_VALUE;
    /**
     * Counts react() calls since the last reset, including calls that returned null.
     */
    private int currentPieces = 0;

    /** Encapsulates some options. */
    private ReactorOptions options = new ReactorOptions(0, 1, 0, null, null, false, false, false, false, false, false,
            false, null, null, null, null, null);

    // static final fields

    /**
     * Result type constants
     * <dl>
     *   <dt>PRODUCT_OUTPUT</dt>
     *   <dd> Requests product molecules without preserving information
     *        on the applied reaction.
     *
     *   <dt>REACTION_OUTPUT</dt>
     *   <dd> Requests product molecules together with information on the
     *        applied reaction. The reaction information is stored in reaction
     *        and component related molecule properties.
     *
     *   <dt>SEQUENCE_OUTPUT</dt>
     *   <dd> Requests product molecules together with complete information
     *        on the reaction history, so that the set of reactants can be
     *        recreated starting from any of the products.
     * </dl>
     * @see #setResultType
     */
    public static final int PRODUCT_OUTPUT = 0;

    /**
     * @see #setResultType
     *
     */
    public static final int REACTION_OUTPUT = 1;

    /**
     * @see #setResultType
     *
     */
    public static final int SEQUENCE_OUTPUT = 2;

    /**
     * @see #setDuplicateFiltering
     */
    public static final int NO_DUPLICATE_FILTERING = 0;

    /**
     * @see #setDuplicateFiltering
     */
    public static final int ORDER_SENSITIVE_DUPLICATE_FILTERING = 1;

    /**
     * @see #setDuplicateFiltering
     */
    public static final int ORDER_INSENSITIVE_DUPLICATE_FILTERING = 2;

    /**
     * No reaction mapping is required
     * @see #setOutputReactionMappingStyle
     */
    public static final int MAPPING_STYLE_NONE = 0;

    /**
     * Reactants reacting centers are mapped according to their corresponding
     * products atoms
     * @see #setOutputReactionMappingStyle
     */
    public static final int MAPPING_STYLE_CHANGING = 1;

    /**
     * Complete reaction mapping is required
     * @see #setOutputReactionMappingStyle
     */
    public static final int MAPPING_STYLE_COMPLETE = 2;

    /**
     * Atoms corresponding to templates are mapped only
     * @see #setOutputReactionMappingStyle
     */
    public static final int MAPPING_STYLE_MATCHING = 3;

    /**
     * Option to ignore reactivity conditions
     */
    public static final int IGNORE_REACTIVITY = 1;

    /**
     * Option to ignore selectivity conditions
     */
    public static final int IGNORE_SELECTIVITY = 2;

    /**
     * Option to ignore tolerance value given in selectivity rules
     */
    public static final int IGNORE_TOLERANCE = 4;

    // ======================================================
    /** default value of tolerance */
    public static final double DEF_TOLERANCE = 0.0001;

    /**
     * Default value of maximum transform count in transform mode.
     */
    public static final int DEF_MAX_TRANSFORM_COUNT = 100;

    /**
     * Constructs a Reactor object.
     */
    public Reactor() {
    }

    /**
     * Creates a clone of this Reactor instance.
     * Clones will not share any mutable internal data.
     */
    Reactor newInstance() {
        // Deep-copies this reactor by serializing and deserializing it, so every field reachable
        // from it must be serializable. The static logger is not part of the copy. Both checked
        // exceptions are rethrown unchecked, so callers declare nothing.
        try {
            return (Reactor)SerializationUtils.clone(this);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets the license environment for this instance.
     * @param env The new license environment.
     */
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    /**
     * Switches transform mode on or off.
     * @param transform <code>true</code> switches transform mode on.
     */
    public void setTransform(boolean transform) {
        // The transform flag is read when a reaction object is built, so set it before
        // setReaction(...) for it to affect the parsed reaction.
        options.setTransform(transform);
        // XXX exclusion should not be tied to transform mode
        options.setExcludeOverlappingHits(transform);
    }

    /**
     * Returns the ID of the Reaction that this Reactor can
     * perform.
     */
    public String getReactionID() {
        if (reaction != null) {
            return reaction.getID();
        }
        return null;
    }

    protected void setJEP(ChemJEP jep) {
    }

    private void setOptions(ReactorOptions op) {
        this.options = op;
    }

    /**
     * Sets the rules that are to be skipped. This method can be used to switch off
     * selectivity or reactivity rules without modifying the reaction.
     * Multiple rules can be switched off by ORing the rule names together.
     * Valid values are:
     * <ul>
     * <li>IGNORE_SELECTIVITY
     * <li>IGNORE_TOLERANCE
     * <li>IGNORE_REACTIVITY
     * </ul>
     */
    public void setIgnoreRules(int type) {
        // The value is a bit mask; for example IGNORE_REACTIVITY | IGNORE_TOLERANCE gives 1 + 4 =
        // 5.
        options.setIgnoreRules(type);
    }

    /**
     * Sets if the presence of atom mapping indices in the reactant
     * part of the reaction should be checked.
     * @param skip if <code>true</code>, the check is skipped
     */
    public void setSkipReactionMappingCheck(boolean skip) {
        skipReactionMappingCheck = skip;
    }

    /**
     * Sets single result mode. Default is <code>false</code>.
     * @param single if <code>true</code>, react() returns only the first
     * product set.
     * @see #isSingle
     */
    public void setSingle(boolean single) {
        options.setSingle(single);
    }

    /**
     * Returns <code>true</code> if single option is set.
     * @see #setSingle
     */
    public boolean isSingle() {
        return options.isSingle();
    }

    /**
     * Requests that only unique product sets be returned.
     * This method is equivalent to call setDuplicateFiltering(...) with
     * param - ORDER_SENSITIVE_DUPLICATE_FILTERING
     * @see #setDuplicateFiltering
     */
    public void setUnique(boolean unique) {
        if (unique) {
            setDuplicateFiltering(ORDER_SENSITIVE_DUPLICATE_FILTERING);
        } else {
            setDuplicateFiltering(NO_DUPLICATE_FILTERING);
        }
    }

    /**
     * Returns <code>true</code> if some duplicate filtering method
     * is set. Return value of <code>false</code> means that
     * <code>setDuplicateFiltering(NO_DUPLICATE_FILTERING)</code> has been
     * called. <strong>Warning: this method returns true for order sensitive
     * duplicate filtering as well!</strong>
     * @see #setUnique
     * @see #setDuplicateFiltering
     */
    public boolean isUnique() {
        return options.getDuplicateFilteringMethod() != NO_DUPLICATE_FILTERING;
    }

    /**
     * Sets to true if you want the reactor to always return a
     * ProductSet consisting of the reactant molecules for cases when
     * there is no product for a certain combination of reactants.
     */
    public void setShowUnsuccessfulReactions(final boolean showUnsuccessfulReactions) {
        options.setShowUnsuccessfulReactions(showUnsuccessfulReactions);
    }

    boolean isShowUnsuccessfulReactions() {
        return options.isShowUnsuccessfulReactions();
    }

    /**
     * Sets the required duplicate filtering method to one of
     * <ul>
     *  <li> NO_DUPLICATE_FILTERING
     *  <li> ORDER_SENSITIVE_DUPLICATE_FILTERING
     *  <li> ORDER_INSENSITIVE_DUPLICATE_FILTERING
     * </ul>
     * ORDER_SENSITIVE_DUPLICATE_FILTERING has the same
     * effect as <code>setUnique(true)</code>.
     *
     * @see #setUnique
     */
    public void setDuplicateFiltering(int duplicateFilteringMethod) {
        options.setDuplicateFilteringMethod(duplicateFilteringMethod);
    }

    /**
     * Sets the maximal number of set of products the reactor returns.
     * -1 means no limit.
     */
    public void setMaxNumberOfProductSets(int pieces) {
        // Only -1 means unlimited. Zero or any other negative value makes react() return null
        // straight away, because the counter starts at 0 and must be below the limit.
        if (pieces == -1) {
            pieces = Integer.MAX_VALUE;
        }
        this.pieces = pieces;
        // A new limit also restarts the count for the current input.
        resetNumberOfReturnedProductSets();
    }

    /**
     * Resets the internal counter that keeps track of how many times the
     * <code>react()</code> method was called for the current input.
     */
    private void resetNumberOfReturnedProductSets() {
        currentPieces = 0;
    }

    /**
     * Sets an array of product indexes of the products that are to be kept.
     * <strong>Product indexes start at 1, not 0!</strong>
     * The given array is converted to 0-based indexes in place.
     *@param inds The indexes of the products that are to be kept.
     */
    public void setProductIndexes(int[] inds) {
        // The caller's array is changed in place. Passing the same array twice shifts it twice,
        // e.g. {1, 3} becomes {0, 2}, then {-1, 1}.
        if (inds != null) {
            for (int i = 0; i < inds.length; i++) {
                inds[i]--;
            }
            options.setProductIndexes(inds);
        } else {
            options.setProductIndexes(null);
        }
    }

    /**
     * Sets the type of results to return after react() was called.
     * Possible values: PRODUCT_OUTPUT, REACTION_OUTPUT, SEQUENCE_OUTPUT
     * or FUSED_REACTION_OUTPUT.
     * <p>   Calling this method restarts the reactor.
     */
    public void setResultType(int type) {
        // Fused output is not a type the performer knows. It is kept only in fakeResultType, while
        // the options ask for plain products. react() then wraps the enumerator in a
        // FusedReactionEnumerator.
        if (type == FUSED_REACTION_OUTPUT) {
            fakeResultType = FUSED_REACTION_OUTPUT;
            options.setResultType(PRODUCT_OUTPUT);
            restart();
        } else {
            fakeResultType = PRODUCT_OUTPUT;
            options.setResultType(type);
            restart();
        }
    }

    /**
     * Flag indicating that fused reaction(s) should be returned in next
     * result.
     */
    public static final int FUSED_REACTION_OUTPUT = 4;


    /**
     * Specifies the required mapping style for output reactions.
     * @see #MAPPING_STYLE_NONE
     * @see #MAPPING_STYLE_CHANGING
     * @see #MAPPING_STYLE_COMPLETE
     * @see #MAPPING_STYLE_MATCHING
     */
    public void setOutputReactionMappingStyle(int style) {
        // Keeps options.isMapResult() true exactly when the style is not MAPPING_STYLE_NONE. The
        // flag is flipped only when it disagrees with the new style.
        outputReactionMappingStyle = style;
        // keep the result mapping flag in sync with the mapping style
        if ((style == MAPPING_STYLE_NONE && options.isMapResult()) ||
            (style != MAPPING_STYLE_NONE && !options.isMapResult()) ) {
            options.setMapResult(!options.isMapResult());
        }
    }

    /**
     * Sets the standardizer to be applied on each reactant molecule
     * single time, before the first reaction performed on them.
     * If set, it takes precedence over the standardizer defined
     * inside the reaction.
     *
     * @param standardizer standardizer to be applied on the reactants.
     */
    public void setStandardizer(Standardizer standardizer) {
        this.standardizer = standardizer;
    }

    /**
     * Returns the reactant standardizer.
     *
     * @return the standardizer object set with setStandardizer(...) call
     */
    public Standardizer getStandardizer() {
        return standardizer;
    }

    /**
     * Use standardizer defined inside the reaction.
     */
    private void setReactionDefinedStandardizer(Standardizer standardizer) {
        this.reactionDefinedStandardizer = standardizer;
    }
    private static Standardizer readReactionDefinedStandardizer(Molecule rxmol) throws ReactionException {
        // Anything that is not a reaction molecule is rejected here, before any reaction object is
        // built.
        if (rxmol != null && rxmol.isReaction()) {
            try {
                final String standardization =
                        rxmol.getProperty("STANDARDIZATION");
                // A reaction without a STANDARDIZATION property yields null, so setting such a
                // reaction clears the standardizer of the previous one.
                return (standardization != null)
                        ? new Standardizer(standardization)
                        : null;
            } catch (StandardizerException e) {
                throw new ReactionException(e);
            }
        } else
            throw new ReactionException("reaction is not in rxn format");
    }

    public void setIgnoreReactionDefinedStandardizer(boolean ignore) {
        this.ignoreReactionDefinedStandardizer = ignore;
    }

    /**
     * Prefix of reactant standardizer task group. Used when running
     * standardizers with Standardizer.setActiveGroup method.
     */
    private static final String REACTANT_STANDARDIZER_TASK_GROUP_PREFIX =
            "reactant";

    private void standardizeReactant(Molecule reactant, int reactantIndex) throws ReactionException {
        // Precedence: an explicitly set standardizer always wins. The reaction-defined one is used
        // only if none was set and it is not ignored.
        final Standardizer reactantStandardizer =
                (standardizer != null)
                ? standardizer
                : (ignoreReactionDefinedStandardizer
                   ? null
                   : reactionDefinedStandardizer);
        if ((reactantStandardizer != null) && (reactant != null)) {
            reactantStandardizer.setLicenseEnvironment(licenseEnvironment);
            // Task groups are 1-based, so reactant index 0 activates group "reactant1".
            reactantStandardizer.setActiveGroup(
                REACTANT_STANDARDIZER_TASK_GROUP_PREFIX +
                Integer.toString(reactantIndex + 1)
                );
            try {
                reactantStandardizer.standardize(reactant);
            } catch (SearchException e) {
                throw new ReactionException(e);
            }
        }
    }

    public void setProductStandardizer(final Standardizer productStandardizer) {
        this.productStandardizer = productStandardizer;
    }

    public Standardizer getProductStandardizer() {
        return productStandardizer;
    }

    private void standardizeProduct(Molecule product, int productIndex)
            throws ReactionException {
        if ((productStandardizer != null) && (product != null)) {
            productStandardizer.setLicenseEnvironment(licenseEnvironment);
            // Same 1-based naming as for reactants: product index 0 activates group "product1".
            productStandardizer.setActiveGroup(
                    "product" + Integer.toString(productIndex + 1));
            try {
                productStandardizer.standardize(product);
            } catch (SearchException ex) {
                throw new ReactionException(ex);
            }
        }
    }

    private void standardizeProducts(Molecule[] mols) throws ReactionException {
        if (mols == null) {
            return;
        }
        // A result holding one reaction molecule has its product side standardized. Otherwise
        // every element is standardized as a product, indexed by its position in the array.
        Molecule[] products = mols;
        // a single reaction result: standardize its products
        if ((mols.length == 1) && (mols[0].isReaction())) {
            products = ((RxnMolecule) mols[0]).getProducts();
        }
        for (int i = 0; i < products.length; i++) {
            standardizeProduct(products[i], i);
        }
    }

    /**
     * Tells if the reactor should carry out the reaction forward
     * (from the reactants to the products) or reverse (from the
     * products to the reactants).
     * <br>Default: <code>false</code>.
     */
    public void setReverse(boolean reverse) {
        options.setReverse(reverse);
    }

    /**
     * Returns <code>true</code> if the reaction is reversed.
     * @see #setReverse
     */
    public boolean isReverse() {
        return options.isReverse();
    }

    /**
     * Sets search attributes for reactant matching.
     * <p>
     * Note that SearchAttribute objects are simply stored as object reference,
     * so changes made to the object later affect the reactor as well.
     */
    public void setSearchAttributes(SearchAttributes attributes) {
        options.setSearchAttributes(attributes);
    }

    /**
     * Returns current SearchAttributes object.
     * @see #setSearchAttributes
     */
    public SearchAttributes getSearchAttributes() {
        return options.getSearchAttributes();
    }
    /**
     * String to alter searchopts for substructure search inside reactor
     * (like chirality, tautomerism, ring match atoms/bonds, disjoint atom
     * environments, element matching type of unmapped atoms).
     * @param searchOptions String representing substructure search options.
     */
    public void setSearchOptions(String searchOptions) {
        options.setSearchOptionsString(searchOptions);
    }

    /**
     * Tells if caching remains effective through subsequent calls to
     * setReactants or not.
     * If <code>true</code>, caching remains effective even when reactants
     * are changed.
     * @param cached tells whether to turn caching on.
     * @see #isCached
     */
    public void setCached(boolean cached) {
        options.setCached(cached);
    }

    /**
     * Returns <code>true</code> if caching is on.
     * @see #setCached
     */
    public boolean isCached() {
        return options.isCached();
    }

    /**
     * Has no effect.
     */
    public void setFragmentTag(String ftag) {
    }

    /**
     * Sets the name of the property used for reaction ID tracking.
     */
    public void setReactionIDPropertyName(String reactionIDProp) {
        options.setReactionIDProp(reactionIDProp);
    }

    /**
     * Sets a single reactant and product ID property name to be used by
     * reaction tracking.
     */
    public void setComponentIDPropertyNames(String reactantIDProp, String productIDProp) {
        setComponentIDPropertyNames(new String[] {reactantIDProp}, new String[] {productIDProp});
    }

    /**
     * Set component related property name strings to be used by reaction tracking.
     */
    public void setComponentIDPropertyNames(String[] reactantIDProps, String[] productIDProps) {
        options.setReactantIDProps(reactantIDProps);
        options.setProductIDProps(productIDProps);
    }

    /**
     * Sets the tracking ratio between reactant and product indices
     */
    public void setRatio(int[] ratio) {
        options.setRatio(ratio);
        this.restart();
    }

    // ==============================================================
    // Reaction setter methods
    // ==============================================================

    /**
     * Sets one or more reactions to perform.
     * Reaction setter calls restart, need to re-set reactants.
     */
    public void setReactions(Molecule[] rxmols) throws ReactionException {
        setReactions(rxmols, null);
    }

    void setReactions(Molecule[] rxmols, String id)
            throws ReactionException {
        // Every reaction is parsed, so a bad structure anywhere in the array throws, but only the
        // first one is used.
        final Reaction[] reactions = new Reaction[rxmols.length];
        for (int i = 0; i < reactions.length; i++) {
            reactions[i] = createReactionObject(rxmols[i]);
        }
        setReactions(reactions, id);
    }

    public void setReactions(Reaction[] reactions) {
        // The ID is taken from the first reaction. This overload needs a non-null, non-empty
        // array.
        setReactions(reactions, reactions[0].getID());
    }

    public void setReactions(Reaction[] reactions, String id) {
        if (reactions != null) {
            // A null array is silently ignored here, leaving the current reaction in place.
            setReaction(reactions[0], id); // only 1 reaction for now
        }
    }

    public void setReaction(Reaction reaction) {
        setReaction(reaction, reaction.getID());
    }

    private void setReaction(Reaction reaction, String id) {
        this.reaction = reaction;
        // Overwrites the ID of the given Reaction object itself, so a null id clears an existing
        // one.
        reaction.setID(id);
        // The performer shares this reactor's options object, so later option setters reach it
        // without rebuilding. Stored reactants are kept but are fed to the new performer only on
        // the next react().
        performer = new ReactionPerformer(reaction, options);
        rre = null;
        first = true;
        resetNumberOfReturnedProductSets();
    }

    /**
     * Sets a reaction to perform. The reaction rules are read from
     * the properties of the reaction molecule.
     * Reaction setter calls restart, need to re-set reactants.
     */
    public void setReaction(Molecule rxmol) throws ReactionException {
        setReaction(rxmol, null);
    }

    public void setReaction(Molecule rxmol, String rid) throws ReactionException {
        // The reaction-defined standardizer is read from the molecule's properties before the
        // reaction object is built from the same molecule.
        setReactionDefinedStandardizer(readReactionDefinedStandardizer(rxmol));

        final Reaction r = createReactionObject(rxmol, rid);

        setReaction(r);
    }

    /**
     * Sets one or more reactivity/selectivity rules and creates reaction.
     *
     * @param rxmol reaction structure
     * @param rid reactionID
     * @param reactivity reactivity expression. Tag separated reactions are also allowed
     * @param selectivity simple (first in list) selectivity rule as String
     * @param tolerances [] type tolerance
     */
    public void setReaction(Molecule rxmol, String rid, String reactivity,
                            String selectivity, String tolerances)
            throws ReactionException {
        setReaction(rxmol, rid, reactivity, selectivity,
                Reaction.getTolerances(tolerances));
    }

    /**
     * Creates reaction with rules and sets it to perform.
     *
     * @param rxmol reaction structure
     * @param rid reactionID
     * @param reactivity reactivity expression. Tag separated reactions are also allowed
     * @param selectivity simple (first in list) selectivity rule as String
     * @param tolerances [] type tolerance
     */
    public void setReaction(Molecule rxmol, String rid, String reactivity, String selectivity, double[] tolerances)
            throws ReactionException {
        setReactionDefinedStandardizer(readReactionDefinedStandardizer(rxmol));

        final Reaction r = createReactionObject(rxmol, rid, reactivity, selectivity, tolerances);

        setReaction(r);
    }

    /**
     * Creates a reaction object using the rules stored in the
     * properties of the reaction molecule.
     */
    private Reaction createReactionObject(Molecule rxmol)
            throws ReactionException {
        return createReactionObject(rxmol, null);
    }

    /**
     * Creates a reaction object using the rules stored in the
     * properties of the reaction molecule; empty values count as missing.
     */
    private Reaction createReactionObject(Molecule rxmol, String rid)
            throws ReactionException {
        // Empty property values are turned into null so they count as "no rule" rather than as an
        // empty expression.
        String reactivity = rxmol.getProperty("REACTIVITY");
        reactivity = ((reactivity != null) && (!reactivity.equals("")))
                     ? reactivity : null;

        String exclude = rxmol.getProperty("EXCLUDE");
        exclude = ((exclude != null) && (!exclude.equals("")))
                  ? exclude : null;

        String selectivity = rxmol.getProperty("SELECTIVITY");
        selectivity = ((selectivity != null) && (!selectivity.equals("")))
                      ? selectivity : null;

        String tolerance = rxmol.getProperty("TOLERANCE");
        tolerance = ((tolerance != null) && (!tolerance.equals("")))
                    ? tolerance : null;

        // REACTIVITY and EXCLUDE are merged into one reactivity expression before the reaction is
        // built.
        return createReactionObject(rxmol, rid,
                Reaction.getReactivity(reactivity, exclude),
                selectivity, tolerance);
    }

    /**
     * Creates reaction by setting reactivity and selectivity rules and
     * their tolerance separately.
     *
     * @param rxmol reaction structure
     * @param rid reactionID
     * @param reactivity reactivity expression. Tag separated reactions are also allowed
     * @param selectivity simple (first in list) selectivity rule as String
     * @param tolerances [] type tolerance
     */
    public Reaction createReactionObject(Molecule rxmol, String rid,
                               String reactivity,
                               String selectivity, String tolerances)
            throws ReactionException {
        return createReactionObject(rxmol, rid,
                reactivity, selectivity, Reaction.getTolerances(tolerances));
    }

    /**
     * Creates reaction by setting reactivity and selectivity rules and
     * their tolerance separately.
     *
     * @param rxmol reaction structure
     * @param rid reactionID
     * @param reactivity reactivity expression. Tag separated reactions are also allowed
     * @param selectivity simple (first in list) selectivity rule as String
     * @param tolerances [] type tolerance
     */
    public Reaction createReactionObject(Molecule rxmol, String rid,
                               String reactivity,
                               String selectivity, double[] tolerances)
            throws ReactionException {
        Evaluator evaluator = null;
        Reaction r = new Reaction(rid);

        if (logger.isLoggable(Level.CONFIG)) {
            logger.config("Reaction: " + ReactionUtil.toFormat(rxmol, new String[] {"smarts", "cxsmarts", "mrv"}));
        }
        // The current transform flag and mapping-check flag take effect here, at build time;
        // changing them later does not alter this Reaction.
        r.setReaction(rxmol,
                options.isTransform(),
                skipReactionMappingCheck);
        if (reactivity != null) {
            if (logger.isLoggable(Level.CONFIG)) {
                logger.config("Reactivity rule: " + reactivity.replaceAll("\n", " "));
            }
            try {
                // One evaluator is created lazily and shared by the reactivity and selectivity
                // rules. No evaluator is created when neither rule is given.
                evaluator = new Evaluator();
                evaluator.setLicenseEnvironment(licenseEnvironment);
            } catch (ParseException e) {
                throw new ReactionException(e);
            }
            r.setReactivityRule(reactivity, evaluator);
        }

        if (selectivity != null) {
            if (logger.isLoggable(Level.CONFIG)) {
                logger.config("Selectivity rule: " + selectivity.replaceAll("\n", " "));
            }
            if (evaluator == null) {
                try {
                    evaluator = new Evaluator();
                    evaluator.setLicenseEnvironment(licenseEnvironment);
                } catch (ParseException e) {
                    throw new ReactionException(e);
                }
            }
            r.setSelectivityRule(selectivity, tolerances, evaluator);
        }
        return r;
    }

    /**
     * Sets a reaction to perform. The reaction is defined by a string:
     * "reactionmolecule;r:reactivity;s:selectivity;t:tolerance"
     * Reaction setter calls restart, need to re-set reactants.
     */
    public void setReactionString(String str)
            throws ReactionException {
        setReactionString(str, null);
    }

    /**
     * @param str the reaction string
     * @param rid the reaction ID
     * @throws ReactionException
     *	If the structure cannot be read or a rule item is invalid
     */
    public void setReactionString(String str, String rid)
            throws ReactionException {
        String[] items = ConfigTools.getItems(str);
        // Item 0 is always the structure; the rest are rule items.
        String structure = items[0];
        Molecule mol = null;
        String reactivity;
        String selectivity;
        String tolerances;
        int i;

        try {
            mol = ConfigTools.getQueryMolecule(structure, "string", null);
            reactivity = null;
            selectivity = null;
            tolerances = null;
            for (i = 1; i < items.length; i++) {
                String item = items[i];
                // Each rule item must be "<code>:<value>" with a non-empty value. For example
                // "t:0.1" gives code 't' and value "0.1". A later item with the same code replaces
                // an earlier one.
                if (item.length() < 3 || item.charAt(1) != ':') {
                    throw new ReactionException("Invalid rule string: " + item);
                }
                char code = item.charAt(0);
                item = item.substring(2);
                switch (code) {
                    case 'r':
                        reactivity = item;
                        break;
                    case 's':
                        selectivity = item;
                        break;
                    case 't':
                        tolerances = item;
                        break;
                    default:
                        throw new ReactionException("Invalid rule code: " + code);
                }
            }
        } catch (IOException exc) {
            throw new ReactionException(exc);
        }
        setReaction(mol, rid, reactivity, selectivity,
                Reaction.getTolerances(tolerances));
    }

    /**
     * Returns the number of reactants of the reaction.
     */
    public int getReactantCount() {
        // In reverse mode the sides swap, so the reaction's products are the inputs. This and the
        // three accessors below need a reaction to be set.
        return options.isReverse() ? reaction.getProductCount() : reaction.getReactantCount();
    }

    /**
     * Returns the number of products of the reaction.
     */
    public int getProductCount() {
        return options.isReverse() ? reaction.getReactantCount() : reaction.getProductCount();
    }

    public Molecule getReactionReactant(int i) {
        return options.isReverse() ? reaction.getProducts()[i] : reaction.getReactants()[i];
    }

    public Molecule getReactionProduct(int i) {
        return options.isReverse() ? reaction.getReactants()[i] : reaction.getProducts()[i];
    }

    /**
     * Forces restart on next react() call.
     */
    public void restart() {
        // Drops the enumerator chain and marks the next react() as a first call, so reactants are
        // standardized and passed in again. The stored reactants themselves are kept.
        if (performer != null) {
            performer.restart();
        }
        rre = null;
        first = true;
        resetNumberOfReturnedProductSets();
    }

    ReactantFilter[] getReactantFilters() {
        MolSearch[] searchers =
            (performer != null) ? performer.getReactantSearchers() : null;
        // Returns null until a reaction is set; otherwise one filter per reactant searcher, in the
        // same order.
        if (searchers != null) {
            ReactantFilter[] reactantFilters = new ReactantFilter[searchers.length];
            for (int i = 0; i < reactantFilters.length; i++) {
                reactantFilters[i] = new ReactantFilter();
                reactantFilters[i].setMolSearch(searchers[i]);
            }
            return reactantFilters;
        }
        return null;
    }

    /**
     * Sets one reactant to the reactor.
     */
    public void setReactant(Molecule mol) throws ReactionException {
        setReactants(new Molecule[] {mol});
    }


    /**
     * Set reactants to the reactor from one molstring
     * (components separated by '.').
     */
    public void setReactants(String molstr) throws ReactionException {
        // StringTokenizer skips empty tokens, so "A..B" yields two molecules. Each token is
        // imported separately, and the count must still match the reaction.
        StringTokenizer st = new StringTokenizer(molstr, ".");
        Molecule[] mols = new Molecule[st.countTokens()];

        try {
            for (int i = 0; st.hasMoreTokens(); ) {
                MolImporter importer =
                        new MolImporter(new ByteArrayInputStream(st.nextToken().getBytes()));
                mols[i++] = importer.read();
                importer.close();
            }
        } catch (IOException e) {
            throw new ReactionException(e);
        }
        setReactants(mols);
    }

    /**
     * Sets reactants for the reactor. Reactants are checked here and cloned.
     */
    public void setReactants(Molecule[] mols) throws ReactionException {
        // Checks run in this order: reaction set, array present, count matching (reverse-aware),
        // no null element.
        if (reaction == null) {
            throw new ReactionException("Reaction is not set.");
        }

        if (mols == null) {
            throw new ReactionException("Reactant array should not be null.");

        } else if (mols.length != getReactantCount()) {
            throw new ReactionException("Number of reactants should be " + getReactantCount() +
                    " instead of " + mols.length + ".");

        } else if (Arrays.asList(mols).contains(null)) {
            throw new ReactionException("None of the reactants can be null.");
        }

        // Clones are stored so later changes to the caller's molecules do not affect the reactor,
        // and the dimension reset below leaves the caller's molecules unchanged.
        reactants = ReactionUtil.cloneMoleculeArray(mols);

        if (logger.isLoggable(Level.CONFIG)) {
            logger.config("Reactants: " + ReactionUtil.toFormat(reactants, new String[] {"smiles", "cxsmiles", "mrv"}));
        }

        for (Molecule reactant : reactants) {
            if (reactant.getDim() != 0) {
                reactant.setDim(0);
            }
        }

        // The enumerator is not rebuilt here. The next react() hands the new reactants to the
        // existing one and restarts the product-set count.
        first = true;
        resetNumberOfReturnedProductSets();
    }

    /**
     * Performs the reaction on the current reactants. Subsequent calls
     * return the remaining product sets; returns null when there are no more.
     */
    public Molecule[] react() throws ReactionException {
        // Licence is checked on every call, not only the first, and throws LicenseException if it
        // is missing.
        this.checkLicense();

        // In transform mode only the first call after setting reactants produces a result; later
        // calls return null until reactants or the reaction are set again.
        if (!first && this.options.isTransform()) {
            return null;

        } else if (this.currentPieces < this.pieces) {
            // The counter grows before the enumerator runs, so a call that returns null also uses
            // up one of the allowed product sets.
            ++this.currentPieces;
            if (this.rre == null) {
                if (this.reaction == null) {
                    throw new ReactionException("Reaction is not set.");
                }
                // Wrapping order matters: the ratio handler wraps the performer, and the fused
                // enumerator is outermost. Options are set on the outermost wrapper only.
                this.rre = this.performer;
                if (this.options.getRatio() != null) {
                    this.rre = new ReactantRatioHandlerEnumerator(this.rre);
                }
                if (this.fakeResultType == FUSED_REACTION_OUTPUT) {
                    this.rre = new FusedReactionEnumerator(this.rre);
                }

                this.rre.setOptions(this.options);
            }

            if (first) {
                first = false;
                // The stored reactants are cloned again before standardization, so each restart
                // standardizes a fresh, unstandardized copy.
                Molecule[] reactants =
                        ReactionUtil.cloneMoleculeArray(this.reactants);
                for (int i = 0; i < reactants.length; i++)
                    standardizeReactant(reactants[i], i);
                rre.setReactants(reactants);
            }

            Molecule[] result = this.rre.react();

            if (result != null) {
                // standardize the output array:
                standardizeProducts(result);
                ReactionUtil.clearCachedInfo(result);

                // With duplicate filtering outside transform mode, the caller receives copies
                // rather than the molecule objects produced by the enumerator.
                if (!this.options.isTransform()
                      && this.options.getDuplicateFilteringMethod() !=
                                NO_DUPLICATE_FILTERING) {
                    result =
                            ReactionUtil.cloneMoleculeArray(result);
                }
                // Output mapping applies only to reaction output; plain, sequence and fused
                // results are returned unmapped.
                if ((this.options.getResultType() == REACTION_OUTPUT)
                       && (this.outputReactionMappingStyle
                                            != MAPPING_STYLE_NONE)) {
                    this.mapOutputReactions(result);
                }
                return result;

            } else {
                // The reactant-only product set is returned only when the very first call for this
                // input found nothing, and only for reaction or fused output. Later empty calls
                // return null.
                if (this.options.isShowUnsuccessfulReactions() &&
                    (this.currentPieces == 1) &&
                    ((this.options.getResultType() == REACTION_OUTPUT)
                     || (this.fakeResultType == FUSED_REACTION_OUTPUT)
                     )
                   ) {
                    return ProductSet.createProductSet(
                        ReactionUtil.cloneMoleculeArray(this.reactants),
                        (Molecule[])null, 0).getResultAsMoleculeArray();
                }
            }
        }
        return null;
    }


    /**
     * Executes atom mapping on the output reactions
     * according to the current mapping style
     * @param rxns reaction array to be mapped
     *
     * @throws ReactionException
     */
    private void mapOutputReactions(Molecule[] rxns) throws ReactionException {
        for (Molecule mol : rxns) {
            RxnMolecule rxn = RxnMolecule.getReaction(mol);
            if (rxn != null) {
                try {
                    final AutoMapper mapper = new AutoMapper();
                    // Only complete and matching styles map here. MAPPING_STYLE_CHANGING maps
                    // nothing in react() output, unlike createReaction(). Mapping changes the
                    // reactions in place.
                    switch (this.outputReactionMappingStyle) {
                        case MAPPING_STYLE_COMPLETE: {
                            mapper.setMappingStyle(2);
                            mapper.map(rxn);
                            break;
                        }
                        case MAPPING_STYLE_MATCHING: {
                            mapper.setMappingStyle(3);
                            mapper.map(rxn);
                            break;
                        }
                        default:
                            break;
                    }
                } catch (AutoMapperException e) {
                    // The message shows the reaction template rather than the output reaction that
                    // failed.
                    throw new ReactionException(
                            "Mapping of output reaction failed. Reaction: " +
                                    ReactionUtil.toFormat(reaction.rxn,
                                            new String[]{"smarts", "cxsmarts", "mrv"})
                            , e);
                }
            }
        }
    }

    /**
     * Sets option to remove duplicate product references that can appear if more
     * than one mapping of the varying reactants map on the same site.
     */
    public void setRemoveDuplicateProductReferences(boolean rmduprefs) {
        options.setRemoveDuplicateProductReferences(rmduprefs);
    }

    /**
     * Removes only duplicate product references without
     * cloning the result molecules.
     *
     * @param products the product array
     * @return the array with duplicate references removed
     */
    public static Molecule[] removeDuplicateProductReferences(Molecule[] products) {
        if (products != null) {
            ArrayList<Molecule> v = new ArrayList<>(products.length);
            int j = 0;
            // Compares by reference, not by equals(), keeping the first occurrence in order: [a,
            // b, a] gives [a, b]. The check is quadratic in the array length.
            for (int i = 0; i < products.length; i++) {
                for (j = 0; j < i; j++) {
                    if (products[j] == products[i]) {
                        break;
                    }
                }
                if (j == i) {
                    v.add(products[i]);
                }
            }
            // Without duplicates the same array instance is returned; null input returns null.
            if (v.size() < products.length) {
                products = new Molecule[v.size()];
                v.toArray(products);
            }
        }
        return products;
    }

    /**
     * Creates a single reaction object containing all the products
     * coming out of the current reactants.
     *
     * @param products A molecule array containing products
     *  (the return value of <code>react()</code> most of the times).
     */
    public RxnMolecule createReaction(Molecule[] products)
            throws ReactionException {
        // Transform mode has no separate product sets to combine, so it is refused before anything
        // is built.
        if (this.options.isTransform()) {
            throw new ReactionException("Cannot create reaction output in transform mode.");
        }

        RxnMolecule rxn = new RxnMolecule();
        rxn.setDim(0);

        Molecule[] reactants = this.performer.getCurrentReactants();

        // component types: 0 reactant, 1 product, 2 agent
        for (int i = 0; i < reactants.length; i++) {
            // Reactants and agents are cloned, but products are added as they are, so the given
            // product molecules become components of the returned reaction.
            rxn.addComponent((Molecule) reactants[i].clone(), 0);
        }

        for (int i = 0; i < products.length; i++) {
            rxn.addComponent(products[i], 1);
        }

        final Reaction reaction = this.performer.getReaction();
        int n = reaction.rxn.getAgentCount();
        for (int i = 0; i < n; i++) {
            rxn.addComponent((Molecule) reaction.rxn.getAgent(i).clone(),
                    2);
        }

        // Unlike mapOutputReactions(), all three non-NONE styles trigger mapping here.
        if (this.outputReactionMappingStyle != MAPPING_STYLE_NONE) {
            try {
                final AutoMapper mapper = new AutoMapper();
                switch (this.outputReactionMappingStyle) {
                    case MAPPING_STYLE_CHANGING: {
                        mapper.setMappingStyle(4);
                        mapper.map(rxn);
                        break;
                    }
                    case MAPPING_STYLE_COMPLETE: {
                        mapper.setMappingStyle(2);
                        mapper.map(rxn);
                        break;
                    }
                    case MAPPING_STYLE_MATCHING: {
                        mapper.setMappingStyle(3);
                        mapper.map(rxn);
                        break;
                    }
                    default:
                        break;
                }
            } catch (AutoMapperException e) {
                throw new ReactionException(e);
            }
        }
        return rxn;
    }

    /**
     * Currently returns null.
     */
    public RxnMolecule[] createReactions(Molecule[] products) {
        return null;
    }

    /**
     * Checks whether the Reactor is licensed or not.
     * @see #checkLicense
     */
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(
                "Reactor", licenseEnvironment);
    }

    /**
     * Checks if this Reactor is licensed.
     *
     * @exception  LicenseException  if no license is found.
     */
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense(
                "Reactor", licenseEnvironment);
    }

    /**
     * Runs the reactor from the command line.
     */
    public static void main(String[] args) throws Exception {
        // Command-line use is handled entirely by ConcurrentReactorProcessor.
        ConcurrentReactorProcessor.main(args);
    }
}
