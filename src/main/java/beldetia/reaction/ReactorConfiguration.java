/*
 * Loads a reactor XML configuration and builds from it reactions, multi-step sequences and
 * reaction libraries, each with its reactivity and selectivity rules attached. The constructors
 * parse the XML with a reader that skips external entities, keep the root element and a base
 * directory, and then run setParams, which reads the Params flags and resolves both standardizers.
 * The standardizers and the evaluator are created lazily once and then reused, and each one gets
 * the license environment again every time it is handed out. A reaction is found by ID through an
 * XPath query with the ID bound as a variable, loaded through ConfigTools and turned into a
 * Reaction. Rules come from the element's child elements or, failing that, from properties stored
 * on the molecule; the property route goes through a temporary configuration from createConfig
 * that shares this configuration's standardizers and evaluator.
 */
package beldetia.reaction;

import beldetia.jep.Evaluator;
import org.nfunk.jep.ParseException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.ConfigTools;
import beldetia.util.SearchAttributes;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.jaxen.SimpleVariableContext;
import org.xml.sax.SAXException;

public class ReactorConfiguration implements Serializable {

    /**
     * Passed to setLicenseEnvironment on every standardizer and evaluator this class returns,
     * including ones injected through the protected setters.
     */
    private static final String REACTOR_LICENSE_ENVIRONMENT_FOR_PROFESSIONAL_USE = "ReactorLicenseEnvironmentForProfessionalUse";

    /**
     * Property keys looked up on reaction molecules when rules are embedded in the structure file
     * rather than given as XML child elements; RULES holds a whole XML rules document.
     */
    public static final String RULES_TAG = "RULES";
    public static final String REACTIVITY_TAG = "REACTIVITY";
    public static final String EXCLUDE_TAG = "EXCLUDE";
    public static final String SELECTIVITY_TAG = "SELECTIVITY";
    public static final String TOLERANCE_TAG = "TOLERANCE";
    public static final String STANDARDIZATION_TAG = "STANDARDIZATION";

    /**
     * Base directory against which Structure paths and standardizer files are resolved; it stays
     * null when a constructor is given no directory.
     */
    protected String dir = null;
    /**
     * Root element of the configuration; it stays null for the directory-only and no-argument
     * constructors, so standardizer lookups then return null.
     */
    protected Element root = null;
    private Evaluator evaluator = null;
    private Standardizer standardizer = null;
    private Standardizer productStandardizer = null;
    private boolean unique = true;
    /**
     * Together with stset and pstset, this records that a standardizer lookup has been done, so a
     * missing element is not searched for again and a value set through a setter is kept.
     */
    private boolean cached = false;
    private boolean stset = false;
    private boolean pstset = false;
    /**
     * When false, getReaction and getReactionLibrary return reactions without any reactivity or
     * selectivity rules.
     */
    protected boolean addRules = true;
    /**
     * Prefix of every Reaction, Sequence and Library XPath query, so all lookups assume the
     * reactions sit under a child of root with this name.
     */
    protected String rootElementName = "Reactions";

    public ReactorConfiguration() {
    }

    /**
     * The parent directory of the file becomes the base directory, so relative structure paths
     * resolve next to the configuration file. Parse and I/O errors are wrapped in
     * ReactionException.
     */
    public ReactorConfiguration(File file) throws ReactionException {
    	try {
            SAXReader reader = createReader();
            Document doc = reader.read(file);
            this.root = doc.getRootElement();
            this.dir = file.getParent();
        }
    	catch (DocumentException e) {
            throw new ReactionException(e);
        }
        catch (Exception e) {
            throw new ReactionException(e);
        }
        // Runs after root and dir are set because the standardizer lookup needs both of them.
        setParams();
    }

    public ReactorConfiguration(InputStream is) throws ReactionException {
    	this(is, null);
    }

    /**
     * The stream is closed in the finally block whether or not parsing succeeds. If closing fails,
     * that error is thrown as a ReactionException in place of any earlier one.
     */
    public ReactorConfiguration(InputStream is, String dir) throws ReactionException {
    	try {
	        try {
		        SAXReader reader = createReader();
		        Document doc = reader.read(is);
		        this.root = doc.getRootElement();
		        this.dir = dir;
		        setParams();
	        } catch (DocumentException e) {
	            throw new ReactionException(e);
	        }
    	}
    	finally {
    		try {
    			is.close();
    		} catch (IOException e) {
    			throw new ReactionException(e);
    		}
    	}
    }

    /**
     * Uses an already parsed element as root without reading any XML, but it still applies the
     * Params settings.
     */
    public ReactorConfiguration(Element root, String dir) throws ReactionException {
        this.root = root;
        this.dir = dir;
        setParams();
    }

    public ReactorConfiguration(Element root) throws ReactionException {
    	this(root, null);
    }

    /**
     * Creates a configuration with a directory and no root, and setParams is not called.
     * createConfig uses this when a reaction carries rule strings but no RULES document.
     */
    public ReactorConfiguration(String dir) {
        this.dir = dir;
    }

    /**
     * Creates a reader that does not resolve external entities.
     */
    private static SAXReader createReader() throws ReactionException {
        SAXReader reader = new SAXReader();
        try {
            // Turning off both external-entity features keeps parsing from fetching entity content
            // referenced from outside the document.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            throw new ReactionException(e);
        }
        return reader;
    }

    /**
     * Creates an XPath where the ID is bound to the variable $id.
     */
    private static XPath createIdXPath(String expression, String id) {
        // Because the ID is bound as an XPath variable rather than pasted into the expression, an
        // ID that contains quotes or brackets cannot change the query.
        SimpleVariableContext context = new SimpleVariableContext();
        context.setVariableValue("id", id);
        return DocumentHelper.createXPath(expression, context);
    }

    public void setAddRules(boolean addRules) {
        this.addRules = addRules;
    }

    /**
     * Reads the Params child of root. Unique is true unless the attribute says "false" in any
     * case, and Cached is true only for "true". For example, Unique="FALSE" gives false, and a
     * missing Unique gives true. Without a Params element both defaults stay as they are and the
     * standardizers are resolved later, on first use.
     */
    private void setParams() throws ReactionException {
        XPath path = DocumentHelper.createXPath("Params");
        Element element = (Element)path.selectSingleNode(root);
        if (element != null) {
            this.unique = !"false".equalsIgnoreCase(element.attributeValue("Unique"));
            this.cached = "true".equalsIgnoreCase(element.attributeValue("Cached"));
            try {
                // Calling the getters here makes a broken standardizer definition fail at
                // construction and not at first use. It also sets stset and pstset.
                getStandardizer();
                getProductStandardizer();
            } catch (StandardizerException e) {
                throw new ReactionException(e);
            }
        }
    }

    public boolean isUnique() {
        return unique;
    }

    public boolean isCached() {
        return cached;
    }

    protected final Element getRoot() {
        return root;
    }

    public String[] getReactionIDs() {
        // The union selects both single Reaction entries and Sequence entries. Library elements
        // are not listed, and an element without an ID attribute gives a null entry.
        XPath path = DocumentHelper.createXPath(rootElementName + "/Reaction | " + rootElementName + "/Sequence");
        List list = path.selectNodes(this.root);
        int size = list.size();
        String[] ids = new String[size];
        for (int i = 0; i < size; i++) {
            ids[i] = ((Element)list.get(i)).attributeValue("ID");
        }
        return ids;
    }

    /**
     * Builds the evaluator on first call from the standardizer, which may be null. A standardizer
     * failure is turned into a ParseException that carries only its string form.
     */
    public Evaluator getEvaluator() throws ParseException {
        if (evaluator == null) {
            try {
                evaluator = new Evaluator(getStandardizer());
            } catch (StandardizerException e) {
                throw new ParseException(String.valueOf(e));
            }
        }

        evaluator.setLicenseEnvironment(REACTOR_LICENSE_ENVIRONMENT_FOR_PROFESSIONAL_USE);
        return evaluator;
    }

    protected void setEvaluator(Evaluator evaluator) {
        this.evaluator = evaluator;
    }

    /**
     * The first call looks for a Standardizer child of root, resolving its files against dir. It
     * records the lookup in stset even if no element is found, so later calls return the stored
     * value, possibly null, without searching again.
     */
    public Standardizer getStandardizer() throws StandardizerException {
        if (stset) {
            if (standardizer!=null) {
                standardizer.setLicenseEnvironment(REACTOR_LICENSE_ENVIRONMENT_FOR_PROFESSIONAL_USE);
            }
            return standardizer;
        }
        stset = true;
        if (root != null) {
            Element stnode = (Element)root.selectSingleNode("Standardizer");
            if (stnode != null) {
                standardizer = new Standardizer(stnode, dir);
                standardizer.setLicenseEnvironment(REACTOR_LICENSE_ENVIRONMENT_FOR_PROFESSIONAL_USE);
                return standardizer;
            }
        }
        return null;
    }

    /**
     * Marks the standardizer as set, so getStandardizer never consults the XML afterwards, even
     * when the value given is null.
     */
    protected void setStandardizer(Standardizer standardizer) {
        this.standardizer = standardizer;
        stset = true;
    }

    /**
     * Works like getStandardizer but reads the ProductStandardizer element and keeps its own
     * pstset flag.
     */
    public Standardizer getProductStandardizer() throws StandardizerException {
        if (pstset) {
            if (productStandardizer!=null) {
                productStandardizer.setLicenseEnvironment(REACTOR_LICENSE_ENVIRONMENT_FOR_PROFESSIONAL_USE);
            }
            return productStandardizer;
        }
        pstset = true;
        if (root != null) {
            Element prodstnode = (Element)root.selectSingleNode("ProductStandardizer");
            if (prodstnode != null) {
                productStandardizer = new Standardizer(prodstnode, dir);
                productStandardizer.setLicenseEnvironment(REACTOR_LICENSE_ENVIRONMENT_FOR_PROFESSIONAL_USE);
                return productStandardizer;
            }
        }
        return null;
    }

    /**
     * Marks the product standardizer as set, so the ProductStandardizer element is not looked up
     * afterwards, even when the value given is null.
     */
    protected void setProductStandardizer(Standardizer productStandardizer) {
        this.productStandardizer = productStandardizer;
        pstset = true;
    }

    /**
     * Returns null when root has no Search child, which leaves the choice of search settings to
     * the caller.
     */
    public SearchAttributes getReactionSearchAttributes() {
        return getSearchAttributes(root, "Search");
    }

    /**
     * Each attribute changes the SearchAttributes only when it holds one of its recognised words
     * in any case; a missing attribute or any other value keeps whatever default the new
     * SearchAttributes has. DoubleBondStereoMatchingMode maps none to 2, marked to 1 and all to 0.
     */
    private SearchAttributes getSearchAttributes(Element element, String xmlpath) {
        XPath path = DocumentHelper.createXPath(xmlpath);
        Element elem = (Element)path.selectSingleNode(element);
        if (elem != null) {
            SearchAttributes sa = new SearchAttributes();
            String v = elem.attributeValue("StereoSearch");
            if ("true".equalsIgnoreCase(v)) {
                sa.setStereoSearch(true);
            } else if ("false".equalsIgnoreCase(v)) {
                sa.setStereoSearch(false);
            }
            v = elem.attributeValue("DoubleBondStereoMatchingMode");
            if ("none".equalsIgnoreCase(v)) {
                sa.setDoubleBondStereoMatchingMode(2);
            } else if ("marked".equalsIgnoreCase(v)) {
                sa.setDoubleBondStereoMatchingMode(1);
            } else if ("all".equalsIgnoreCase(v)) {
                sa.setDoubleBondStereoMatchingMode(0);
            }
            v = elem.attributeValue("SubgraphSearch");
            if ("true".equalsIgnoreCase(v)) {
                sa.setSubgraphSearch(true);
            } else if ("false".equalsIgnoreCase(v)) {
                sa.setSubgraphSearch(false);
            }
            v = elem.attributeValue("ExactAtomMatching");
            if ("true".equalsIgnoreCase(v)) {
                sa.setExactAtomMatching(true);
            } else if ("false".equalsIgnoreCase(v)) {
                sa.setExactAtomMatching(false);
            }
            v = elem.attributeValue("ExactStereoMatching");
            if ("true".equalsIgnoreCase(v)) {
                sa.setExactStereoMatching(true);
            } else if ("false".equalsIgnoreCase(v)) {
                sa.setExactStereoMatching(false);
            }
            v = elem.attributeValue("OrderSensitiveSearch");
            if ("true".equalsIgnoreCase(v)) {
                sa.setOrderSensitiveSearch(true);
            } else if ("false".equalsIgnoreCase(v)) {
                sa.setOrderSensitiveSearch(false);
            }
            return sa;
        } else {
            return null;
        }
    }

    /**
     * Throws when no Reaction has the ID; a Sequence with that ID is not found by this lookup.
     */
    private Element getReactionElement(String id) throws ReactionException {
        XPath path = createIdXPath(rootElementName + "/Reaction[@ID=$id]", id);
        Element element = (Element)path.selectSingleNode(root);
        if (element == null) {
            throw new ReactionException("No reaction is defined with ID: "+id);
        }
        return element;
    }

    /**
     * Returns null instead of throwing, so getReactionMolecule(String) can fall back to a plain
     * reaction or sequence lookup when the text before " : " is not a library ID.
     */
    private Element getLibraryElement(String id) throws ReactionException {
        XPath path = createIdXPath(rootElementName + "/Library[@ID=$id]", id);
        Element element = (Element)path.selectSingleNode(root);
        return element;
    }

    /**
     * Matches either a Sequence or a single Reaction with the ID, so callers can treat a lone
     * reaction as a one-step sequence.
     */
    private Element getSequenceElement(String id) throws ReactionException {
        XPath path = createIdXPath(rootElementName + "/Sequence[@ID=$id] | " + rootElementName + "/Reaction[@ID=$id]", id);
        Element element = (Element)path.selectSingleNode(root);
        if (element == null) {
            throw new ReactionException("No sequence is defined with ID: "+id);
        }
        return element;
    }

    /**
     * Gives the directory of the reaction's structure file, which becomes the base directory of
     * the temporary configuration built from embedded rules.
     */
    private String getReactionDir(Element element) throws ReactionException {
        String structure = element.attributeValue("Structure");
        if (structure == null) {
            throw new ReactionException("Structure attributes is mandatory for Reaction elements");
        }
        String type = element.attributeValue("Type");
        return ConfigTools.getMolDir(structure, type, dir);
    }

    /**
     * Loads one molecule from the Structure attribute, with Type as its format hint, and requires
     * it to be a reaction.
     */
    private RxnMolecule getReactionMolecule(Element element) throws ReactionException {
        String structure = element.attributeValue("Structure");
        if (structure == null) {
            throw new ReactionException("Structure attributes is mandatory for Reaction elements");
        }
        String type = element.attributeValue("Type");
        Molecule mol = null;
        try {
        	mol = ConfigTools.getQueryMolecule(structure, type, dir);
        } catch (IOException e) {
        	throw new ReactionException("Could not read reaction: " + structure, e);
        }
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if (rxn == null) {
            throw new ReactionException("reaction is not in rxn format");
        }
        return rxn;
    }

    /**
     * Reads every molecule in the library file. A single entry that is not a reaction fails the
     * whole library.
     */
    private RxnMolecule[] getReactionMolecules(Element element) throws ReactionException {
        String structure = element.attributeValue("Structure");
        if (structure == null) {
            throw new ReactionException("Structure attributes is mandatory for Reaction elements");
        }
        String type = element.attributeValue("Type");
        Molecule[] mols = null;
        try {
        	mols = ConfigTools.getQueryMolecules(structure, type, dir);
        } catch (IOException e) {
        	throw new ReactionException("Could not read reaction library: " + structure, e);
        }
        RxnMolecule[] rxns = new RxnMolecule[mols.length];
        for (int i = 0; i < mols.length; i++) {
            RxnMolecule rxn = RxnMolecule.getReaction(mols[i]);
            if (rxn == null) {
                throw new ReactionException("reaction is not in rxn format");
            }
            rxns[i] = rxn;
        }
        return rxns;
    }

    /**
     * Resolves three kinds of ID: "library : name", "library : (n)", and a plain Reaction or
     * Sequence ID. When the part before " : " names no library, the whole string is used as an
     * ordinary ID.
     */
    public RxnMolecule getReactionMolecule(String id) throws ReactionException {
    	
		/*
		 * A reaction in a library can be referenced by its name,
		 * with an id of the format "rxn-library-id : r-2".
		 */
        int k = id.indexOf(" : ");
        if (k != -1) {
        	String lid = id.substring(0, k);
        	Element element = getLibraryElement(lid);
	        if (element != null) {
        		RxnMolecule[] rxns = getReactionMolecules(element);
        		String rid = id.substring(k + 3);

        		/*
				 * Referencing a reaction in a reaction library by a numeric id 
				 * (as opposed to the reaction name/label) is also allowed, in
				 * which case the library reaction order is used (starting from 1). 
				 * The id must be provided in braces: "(2)".
				 */
        		if (rid.charAt(0) == '(' && rid.charAt(rid.length() - 1) == ')') {
        			// The number in braces is 1-based. For example, "lib : (2)" gives index 1,
        			// which is the second reaction in the file.
        			int index = Integer.parseInt(rid.substring(1, rid.length() - 1)) - 1;
        			
        			return rxns[index];
        		}

        		// Matches the NAME property, and the first reaction in file order with that name
        		// is returned.
        		for (int i = 0; i < rxns.length; i++) {
        			if (rid.equals(rxns[i].getProperty("NAME"))) {
        				return rxns[i];
        			}
        		}
        		
        		throw new ReactionException("No reaction " + rid + " in library " + lid);
	        }
        }
    	
    	// For a sequence, builds one overall reaction from the steps. It takes the reactants of
    	// the first step, the agents of every step and the products of the last step, so the
    	// intermediate products and reactants are left out. With three steps, for example, this
    	// gives step 1's reactants, the agents of steps 1 to 3 and step 3's products.
    	Element element = getSequenceElement(id);
        if (element.getName().equals("Reaction")) {
            return getReactionMolecule(element);
        } else {
            XPath path = DocumentHelper.createXPath("Reaction");
            List list = path.selectNodes(element);
            int n = list.size();
            if (n == 0) {
                throw new ReactionException("Empty reaction sequence, id = "+id);
            }
            RxnMolecule rxn = new RxnMolecule();
            for (int i = 0; i < n; i++) {
                RxnMolecule rxmol = getReactionMolecule((Element)list.get(i));
                if (i == 0) {
                    int r = rxmol.getReactantCount();
                    for (int j = 0; j < r; j++) {
                        rxn.addComponent(rxmol.getReactant(j), 0);
                    }
                }
                int a = rxmol.getAgentCount();
                for (int j = 0; j < a; j++) {
                    rxn.addComponent(rxmol.getAgent(j), 2);
                }
                if (i == n-1) {
                    int p = rxmol.getProductCount();
                    for (int j = 0; j < p; j++) {
                        rxn.addComponent(rxmol.getProduct(j), 1);
                    }
                }
            }
            return rxn;
        }
    }

    /**
     * A lone reaction comes back as a one-element array under the requested ID, while the steps of
     * a sequence use their own ID attributes. A sequence with no Reaction children gives an empty
     * array here, whereas getReactionMolecule(String) throws for it.
     */
    public Reaction[] getReactionSequence(String id) throws ReactionException {
        Element element = getSequenceElement(id);
        if (element.getName().equals("Reaction")) {
            return new Reaction[] {getReaction(element, id)};
        } else {
            XPath path = DocumentHelper.createXPath("Reaction");
            List list = path.selectNodes(element);
            Reaction[] reactions = new Reaction[list.size()];
            for (int i = 0; i < reactions.length; i++) {
                reactions[i] = getReaction((Element)list.get(i));
            }
            return reactions;
        }
    }

    /**
     * Finds only Reaction elements, so a Sequence ID makes this throw.
     */
    public Reaction getReaction(String id) throws ReactionException {
        return getReaction(getReactionElement(id));
    }

    public Reaction getReaction(Element element) throws ReactionException {
        return getReaction(element, element.attributeValue("ID"));
    }

    public Reaction getReaction(String id, boolean fuse) throws ReactionException {
        return getReaction(getReactionElement(id), fuse);
    }

    public Reaction getReaction(Element element, boolean fuse) throws ReactionException {
        return getReaction(element, element.attributeValue("ID"), fuse);
    }

    private Reaction getReaction(Element element, String id) throws ReactionException {
        return getReaction(element, id, false);
    }

    /**
     * Rules from the element's Reactivity, Exclude and Selectivity children take precedence. Rules
     * stored as molecule properties are used only when setRules finds neither a reactivity nor a
     * selectivity rule. Empty property values count as missing, and a tolerance on its own does
     * not cause any rule to be set.
     */
    private Reaction getReaction(Element element, String id, boolean fuse) throws ReactionException {
    	RxnMolecule rxn = getReactionMolecule(element);
    	
    	if (fuse) {
    		rxn = ReactionUtil.fuseReactionMolecule(rxn);
    	}
        
        Reaction reaction = null;
        reaction = new Reaction(id);
        reaction.setReaction(rxn);
        if (addRules && !setRules(reaction, element)) {
            String rules = rxn.getProperty(RULES_TAG);
            String reactivity = rxn.getProperty(REACTIVITY_TAG);
            reactivity = (reactivity != null && !reactivity.equals("")) ? reactivity : null;
            String exclude = rxn.getProperty(EXCLUDE_TAG);
            exclude = (exclude != null && !exclude.equals("")) ? exclude : null;
            String selectivity = rxn.getProperty(SELECTIVITY_TAG);
            selectivity = (selectivity != null && !selectivity.equals("")) ? selectivity : null;
            String tolerance = rxn.getProperty(TOLERANCE_TAG);
            tolerance = (tolerance != null && !tolerance.equals("")) ? tolerance : null;
            if (rules != null || reactivity != null || exclude != null || selectivity != null) {
                // The temporary configuration parses the RULES text, if any, as its root, so its
                // own Reactivity, Exclude and Selectivity elements fill in values the properties
                // did not give. It resolves paths from the reaction's directory and shares this
                // configuration's standardizers and evaluator.
                ReactorConfiguration rctemp = ReactorConfiguration.createConfig(this, rules, getReactionDir(element));
                rctemp.setRules(reaction, reactivity, exclude, selectivity, tolerance);
            }
        }
        return reaction;
    }

    public Reaction[] getReactionLibrary(String id) throws ReactionException {
        return getReactionLibrary(getLibraryElement(id));
    }

    public Reaction[] getReactionLibrary(Element element) throws ReactionException {
        return getReactionLibrary(element, element.attributeValue("ID"));
    }

    public Reaction[] getReactionLibrary(String id, boolean fuse) throws ReactionException {
        return getReactionLibrary(getLibraryElement(id), fuse);
    }

    public Reaction[] getReactionLibrary(Element element, boolean fuse) throws ReactionException {
        return getReactionLibrary(element, element.attributeValue("ID"), fuse);
    }

    private Reaction[] getReactionLibrary(Element element, String id) throws ReactionException {
        return getReactionLibrary(element, id, false);
    }

    /**
     * Names each reaction "libraryId : NAME", or "libraryId : (n)" with a 1-based position when
     * NAME is missing, matching the forms that getReactionMolecule(String) accepts. Unlike
     * getReaction, the rules here come only from the molecule properties and never from child
     * elements of the Library element.
     */
    private Reaction[] getReactionLibrary(Element element, String id, boolean fuse) throws ReactionException {
    	RxnMolecule[] rxns = getReactionMolecules(element);
    	
    	if (fuse) {
    		for (int i = 0; i < rxns.length; i++) {
    			rxns[i] = ReactionUtil.fuseReactionMolecule(rxns[i]);
    		}
    	}
    	
        Reaction[] reactions = new Reaction[rxns.length];
        for (int i = 0; i < rxns.length; i++) {
            String name = rxns[i].getProperty("NAME");
            if (name == null) {
                name = "("+(i+1)+")";
            }
            String rid = ""+id+" : "+name;
            reactions[i] = new Reaction(rid);
            reactions[i].setReaction(rxns[i]);
            if (addRules) {
                String rules = rxns[i].getProperty(RULES_TAG);
                String reactivity = rxns[i].getProperty(REACTIVITY_TAG);
                reactivity = (reactivity != null && !reactivity.equals("")) ? reactivity : null;
                String exclude = rxns[i].getProperty(EXCLUDE_TAG);
                exclude = (exclude != null && !exclude.equals("")) ? exclude : null;
                String selectivity = rxns[i].getProperty(SELECTIVITY_TAG);
                selectivity = (selectivity != null && !selectivity.equals("")) ? selectivity : null;
                String tolerance = rxns[i].getProperty(TOLERANCE_TAG);
                tolerance = (tolerance != null && !tolerance.equals("")) ? tolerance : null;
                if (rules != null || reactivity != null || exclude != null || selectivity != null) {
                    ReactorConfiguration rctemp = ReactorConfiguration.createConfig(this, rules, getReactionDir(element));
                    rctemp.setRules(reactions[i], reactivity, exclude, selectivity, tolerance);
                }
            }

        }
        return reactions;
    }

    /**
     * When rules is non-null, the RULES XML becomes the new root and is parsed at once. Otherwise
     * the result has only a directory, and setRules on it then finds no child elements.
     */
    protected static ReactorConfiguration createConfig(ReactorConfiguration rc, String rules, String cdir) throws ReactionException {
        ReactorConfiguration rcnew = null;
        if (rules != null) {
            InputStream is = new BufferedInputStream(new ByteArrayInputStream(rules.getBytes()));
            rcnew = new ReactorConfiguration(is, cdir);
        } else {
            rcnew = new ReactorConfiguration(cdir);
        }
        try {
            if (rc != null) {
                // Copying through the setters sets stset and pstset, so the temporary
                // configuration never looks up Standardizer elements of its own and uses the
                // parent's objects instead.
                rcnew.setStandardizer(rc.getStandardizer());
                rcnew.setProductStandardizer(rc.getProductStandardizer());
                rcnew.setEvaluator(rc.getEvaluator());
            }
        } catch (StandardizerException e) {
            throw new ReactionException(e);
        } catch (ParseException e) {
            throw new ReactionException(e);
        }
        return rcnew;
    }

    protected boolean setRules(Reaction reaction, Element element) throws ReactionException {
        return setRules(reaction, element, null, null, null, null);
    }

    /**
     * Arguments that are not null take precedence, and a child element is read only for a rule
     * whose argument is null. Reactivity and exclude are merged by Reaction.getReactivity before
     * use. When selectivity is taken from XML, tolerance is replaced by that element's Tolerance
     * attribute, which may be null. Returns true when a reactivity or selectivity rule was found.
     */
    protected boolean setRules(Reaction reaction, Element element,
                               String reactivity, String exclude, String selectivity, String tolerance) throws ReactionException {
        try {
            if (reactivity == null) {
                XPath rpath = DocumentHelper.createXPath("Reactivity");
                Element relem = (Element)rpath.selectSingleNode(element);
                if (relem != null) {
                    reactivity = relem.getText();
                }
            }
            if (exclude == null) {
                XPath epath = DocumentHelper.createXPath("Exclude");
                Element eelem = (Element)epath.selectSingleNode(element);
                if (eelem != null) {
                    exclude = eelem.getText();
                }
            }
            reactivity = Reaction.getReactivity(reactivity, exclude);
            if (reactivity != null) {
                reaction.setReactivityRule(reactivity, getEvaluator());
            }
            if (selectivity == null) {
                XPath spath = DocumentHelper.createXPath("Selectivity");
                Element selem = (Element)spath.selectSingleNode(element);
                if (selem != null) {
                    selectivity = selem.getText();
                    tolerance = selem.attributeValue("Tolerance");
                }
            }
            if (selectivity != null) {
                if (tolerance != null) {
                    reaction.setSelectivityRule(selectivity, tolerance, getEvaluator());
                } else {
                    // The cast picks the overload that takes a numeric tolerance array, with no
                    // tolerance.
                    reaction.setSelectivityRule(selectivity, (double[])null, getEvaluator());
                }
            }
        } catch (ParseException e) {
            throw new ReactionException(e);
        }
        return (reactivity != null || selectivity != null);
    }

    /**
     * Looks up the rule elements under this configuration's own root. It is called on the
     * temporary configuration built from a reaction's RULES property.
     */
    protected void setRules(Reaction reaction,
                            String reactivity, String exclude, String selectivity, String tolerance) throws ReactionException {
        setRules(reaction, root, reactivity, exclude, selectivity, tolerance);
    }

}
