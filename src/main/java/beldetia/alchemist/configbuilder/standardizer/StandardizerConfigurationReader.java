/*
 * Turns a Standardizer XML configuration into an ordered array of ConfigElement objects.
 * readConfiguration parses the stream held by the base class, with external entities and external
 * DTD loading switched off. It then passes the root element to getConfigElements, which walks the
 * element children of Actions in document order. Actions are kept only if the optional group
 * filter accepts them (hasGroup); each kept action name is turned into an element built by the
 * shared factory, and the action's attributes are copied onto it. Structure data for templates and
 * transformations comes either from a file path (inlineMolecules) or from inline text
 * (decodeMolecules).
 */
package beldetia.alchemist.configbuilder.standardizer;

import beldetia.alchemist.configbuilder.AbstractConfigurationReader;
import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.ConfigElementFactory;
import beldetia.alchemist.configbuilder.standardizer.configelements.AbstractSgroupsElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.AromatizeElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.Clean2DElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.Clean3DElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.ClearStereoElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.ContractGroupsElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.ConvertDoubleBondsElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.ConvertToEnhancedStereoElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.ExpandElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.ExpandGroupsElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.RemoveAbsoluteStereoElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.RemoveExplicitHElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.RemoveFragmentElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.RemoveRGroupsElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.SetAbsoluteStereoElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.TransformElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.UngroupElement;
import beldetia.formats.MolImporter;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An extension of AbstractConfigurationReader to parse Standardizer xml configuration files.
 */
public class StandardizerConfigurationReader extends AbstractConfigurationReader {

    /**
     * Supplies every ConfigElement, either by class or by action name; it is set once by the
     * constructor and used for each recognized action.
     */
    private ConfigElementFactory factory = null;
    
    /**
     * The stream is handed to the base class and is read only when readConfiguration runs; the
     * factory must be usable by then, because every recognized action calls it.
     */
    public StandardizerConfigurationReader(ConfigElementFactory factory, InputStream inputStream) {
        super(inputStream);
        this.factory = factory;
    }

    /**
     * Returns an empty list when the root is not named StandardizerConfiguration (compared
     * ignoring case) or has no Actions child. A null groupFilter keeps every action. Unknown
     * action names are printed to standard error and skipped, so the list holds only recognized
     * actions, in document order.
     */
    protected List<ConfigElement> getConfigElements(Element rootElement, String[] groupFilter) {
        
        // Always returned, never null, even when nothing matches.
        List<ConfigElement> elementList = new ArrayList<ConfigElement>();// this list is gonna be filled up with configuration elements

        if (rootElement.getName().equalsIgnoreCase("StandardizerConfiguration")) {

            // Only the first Actions child is read; selectSingleNode gives null when there is
            // none, and the method then returns the empty list.
            Element actionsNode = (Element) rootElement.selectSingleNode("Actions"); 
                
            if (actionsNode != null) {
                // nodeCount counts every child node, including whitespace text and comments
                // between tags, so the loop below keeps only Element nodes.
                int size = actionsNode.nodeCount();

                for (int i = 0; i < size; i++) {

                    if (actionsNode.node(i) instanceof org.dom4j.Element) {

                        // Stays null unless one of the branches below recognizes the action, which
                        // decides whether it reaches the list.
                        ConfigElement configElement = null;

                        Element actionNode = (Element) actionsNode.node(i);
                        // Held in a variable because the alias renaming below may replace it
                        // before dispatch; the group filter is checked on the XML element itself,
                        // so renaming never affects filtering.
                        String actionName = actionNode.getName();

                        if (groupFilter == null || hasGroup(actionNode, groupFilter)) { // if there is no group filter or there is a group of the ConfigElement which is in the filter list
                        
                            // fix some names
                            if (actionName.equalsIgnoreCase("Reaction"))
                                actionName = "Transformation";
                            else if (actionName.equalsIgnoreCase("ImplH"))
                                actionName = "RemoveExplicitH";
                            else if (actionName.equalsIgnoreCase("Hydrogenize"))
                                actionName = "AddExplicitH";
                            else if (actionName.equalsIgnoreCase("UnmapReaction"))
                                actionName = "Unmap";

                            

                            // create ConfigElements by their configuration actionName
                            
                            if (actionName.equalsIgnoreCase("AbsoluteStereo")) {

                                // A missing Act reads as the empty string and takes the Set
                                // branch; only Clear, in any letter case, selects removal.
                                String act = actionNode.attributeValue("Act", "");
                                if (act.equalsIgnoreCase("Clear")) // if set absolute stereo shall be removed use the special action rather than SetAbsoluteStereoElement
							        configElement = factory.create(RemoveAbsoluteStereoElement.class);
                                else
                                    configElement = factory.create(SetAbsoluteStereoElement.class);

                            } else if (actionName.equalsIgnoreCase("AliasToAtom")) // some ConfigElements are created simply by their actionName                             
                                configElement = factory.create(actionName);

                            else if (actionName.equalsIgnoreCase("AliasToGroup"))
                                configElement = factory.create(actionName);

                            else if (actionName.equalsIgnoreCase("Aromatize")) {

                                configElement = factory.create(AromatizeElement.class);

                                String type = actionNode.attributeValue("Type", "");

                                // "beldetia", "basic" and "1" all mean basic aromatization. Any
                                // other value leaves the element's own default type untouched.
                                if (type.equalsIgnoreCase("beldetia") || type.equalsIgnoreCase("basic") || type.equals("1"))
                                    ((AromatizeElement)configElement).setType("basic");
                                else if (type.equalsIgnoreCase("loose"))
                                    ((AromatizeElement)configElement).setType("loose");

                            } else if (actionName.equalsIgnoreCase("ClearIsotopes"))                             
                                configElement = factory.create(actionName);

                            else if (actionName.equalsIgnoreCase("ClearStereo")) {

                                // All three flags are cleared first and then switched on per
                                // listed option, so only the named kinds are cleared; a Type with
                                // no known names leaves all three off.
                                configElement = factory.create(ClearStereoElement.class);

                                ((ClearStereoElement)configElement).setTetrahedral(false);
                                ((ClearStereoElement)configElement).setDoubleBond(false); 
                                ((ClearStereoElement)configElement).setSingleUpOrDownBond(false);

                                // Type is a comma-separated list, default All. Example:
                                // Type="Chirality, DoubleBond" splits into "Chirality" and "
                                // DoubleBond"; after trimming, the tetrahedral and double-bond
                                // flags are set and the single up-or-down flag stays false.
                                String type = actionNode.attributeValue("Type", "All");
                                String[] options = type.split(",");
                                for (int j = 0; j < options.length; j++) {

                                    if (options[j].trim().equalsIgnoreCase("all") || options[j].trim().equalsIgnoreCase("Chirality"))
                                        ((ClearStereoElement)configElement).setTetrahedral(true);

                                    if (options[j].trim().equalsIgnoreCase("all") || options[j].trim().equalsIgnoreCase("DoubleBond"))
                                        ((ClearStereoElement)configElement).setDoubleBond(true); 

                                    if (options[j].trim().equalsIgnoreCase("all") || options[j].trim().equalsIgnoreCase("SingleUpOrDownBond"))
                                        ((ClearStereoElement)configElement).setSingleUpOrDownBond(true);
                                }

                            } else if (actionName.equalsIgnoreCase("Clean")) {

                                // Only Dim equal to 3 selects the 3D clean; a missing Dim or any
                                // other value, such as 2, builds the 2D element.
                                if (actionNode.attributeValue("Dim", "").equalsIgnoreCase("3"))
                                    configElement = factory.create(Clean3DElement.class);
                                else {
                                    configElement = factory.create(Clean2DElement.class);
                                    // setType rejects unknown types with IllegalArgumentException;
                                    // the message is printed and Partial is stored instead, so a
                                    // bad Type never drops the action.
                                    try {
                                        String type = actionNode.attributeValue("Type", "Partial");
                                        ((Clean2DElement)configElement).setType(type);                                        
                                    } catch (IllegalArgumentException iae) {
                                        System.err.println(iae.getMessage());
                                        ((Clean2DElement)configElement).setType("Partial");
                                    }

                                    // Checked on the raw attribute, ignoring case, rather than on
                                    // the type stored in the element, so TemplateBased in any
                                    // letter case loads templates.
                                    if (actionNode.attributeValue("Type", "Partial").equalsIgnoreCase("TemplateBased")) {
                                        // read in templates

                                        List<Molecule> moleculeList = null;
                                        // A non-empty TemplateFile path takes precedence over
                                        // inline Templates data; both helpers return structures in
                                        // the order they were read.
                                        if (!actionNode.attributeValue("TemplateFile", "").isEmpty())
                                            moleculeList = inlineMolecules(actionNode.attributeValue("TemplateFile", ""));
                                        else
                                            moleculeList = decodeMolecules(actionNode.attributeValue("Templates", ""), true);

                                        // Null comes back when the importer could not be created,
                                        // and then no templates are added.
                                        if (moleculeList != null) {
                                            for (int j = 0; j < moleculeList.size(); j++)
                                                ((Clean2DElement)configElement).addTemplateMolecule((Molecule)moleculeList.get(j));
                                        }
                                    }
                                }

                            } else if (actionName.equalsIgnoreCase("ConvertDoubleBonds")) {

                                configElement = factory.create(ConvertDoubleBondsElement.class);

                                // Default Wiggly; a type the setter rejects is printed and
                                // replaced by Wiggly, keeping the action in the list.
                                String type = actionNode.attributeValue("Type", "Wiggly");
                                try {                                            
                                    ((ConvertDoubleBondsElement)configElement).setType(type);
                                } catch (IllegalArgumentException iae) {
                                    System.err.println(iae.getMessage());
                                    ((ConvertDoubleBondsElement)configElement).setType("Wiggly");
                                }

                            } else if (actionName.equalsIgnoreCase("ConvertToEnhancedStereo")) {

                                configElement = factory.create(ConvertToEnhancedStereoElement.class);

                                String absoluteStereo = actionNode.attributeValue("AbsStereo", "false");
                                // parseBoolean gives true only for "true" in any letter case;
                                // values such as "yes" or "1" give false.
                                if (Boolean.parseBoolean(absoluteStereo))
                                    ((ConvertToEnhancedStereoElement)configElement).setAbsoluteStereo(true);
                                else
                                    ((ConvertToEnhancedStereoElement)configElement).setAbsoluteStereo(false);

                                // Defaults to "and"; a value the setter rejects is printed and
                                // replaced by "and".
                                String defaultNonAbsStereoGroup = actionNode.attributeValue("DefaultNonAbsStereoGroup", "and");
                                try {                                            
                                    ((ConvertToEnhancedStereoElement)configElement).setDefaultNonAbsoluteStereoGroup(defaultNonAbsStereoGroup);
                                } catch (IllegalArgumentException iae) {
                                    System.err.println(iae.getMessage());
                                    ((ConvertToEnhancedStereoElement)configElement).setDefaultNonAbsoluteStereoGroup("and");
                                }                                            
                            } else if (actionName.equalsIgnoreCase("ConvertWedgeInterpretation"))
                                configElement = factory.create(actionName);

                            else if (actionName.equalsIgnoreCase("Dearomatize"))
                                configElement = factory.create(actionName);

                            else if (actionName.equalsIgnoreCase("Tautomerize"))
                                configElement = factory.create(actionName);

                            else if (actionName.equalsIgnoreCase("Map"))
                                configElement = factory.create(actionName);

                            else if (actionName.equalsIgnoreCase("MapReaction"))
                                configElement = factory.create(actionName);

                            else if (actionName.equalsIgnoreCase("Unmap"))
                                configElement = factory.create(actionName);

                            else if (actionName.equalsIgnoreCase("Mesomerize"))
                                configElement = factory.create(actionName);

                            else if (actionName.equalsIgnoreCase("Neutralize"))
                                configElement = factory.create(actionName);

                            else if (actionName.equalsIgnoreCase("Dehydrogenize"))
                                configElement = factory.create(RemoveExplicitHElement.class);

                            else if (actionName.equalsIgnoreCase("RemoveAtomValues"))
                                configElement = factory.create(actionName);

                            else if (actionName.equalsIgnoreCase("RemoveAttachedData"))
                                configElement = factory.create(actionName);

                            else if (actionName.equalsIgnoreCase("RemoveExplicitH")) {

                                // Each flag reads its attribute with Boolean.valueOf, so a missing
                                // attribute or any text other than true (ignoring case) gives
                                // false. ImplH actions also arrive here through the renaming
                                // above. Dehydrogenize builds the same class without setting any
                                // flags.
                                configElement = factory.create(RemoveExplicitHElement.class);

                                ((RemoveExplicitHElement)configElement).setCharged(Boolean.valueOf(actionNode.attributeValue("Charged", "false")));
                                ((RemoveExplicitHElement)configElement).setIsotopic(Boolean.valueOf(actionNode.attributeValue("Isotopic", "false")));
                                ((RemoveExplicitHElement)configElement).setLonely(Boolean.valueOf(actionNode.attributeValue("Lonely", "false")));
                                ((RemoveExplicitHElement)configElement).setMapped(Boolean.valueOf(actionNode.attributeValue("Mapped", "false")));
                                ((RemoveExplicitHElement)configElement).setRadical(Boolean.valueOf(actionNode.attributeValue("Radical", "false")));                                        
                                ((RemoveExplicitHElement)configElement).setWedged(Boolean.valueOf(actionNode.attributeValue("Wedged", "false")));

                            } else if (actionName.equalsIgnoreCase("Expand")) {

                                configElement = factory.create(ExpandElement.class);

                                // Any value other than Stoichiometry (ignoring case) is treated as
                                // custom data and stored as written.
                                String data = actionNode.attributeValue("Data", "Stoichiometry"); // 'Stoichiometry' is the default
                                if (data.equalsIgnoreCase("Stoichiometry"))
                                    ((ExpandElement)configElement).setCustom(false);
                                else {
                                    ((ExpandElement)configElement).setCustom(true);
                                    ((ExpandElement)configElement).setCustomData(data);                                    
                                }

                            } else if (actionName.equalsIgnoreCase("Sgroups")) {

                                // Act chooses the subclass: Expand, Ungroup, or anything else (a
                                // missing Act included) gives Contract. All three share
                                // AbstractSgroupsElement, so Exclude is set through that one cast.
                                String act = actionNode.attributeValue("Act", "Contract");
                                String exclude = actionNode.attributeValue("Exclude", "");

                                if (act.equalsIgnoreCase("Expand"))
                                    configElement = factory.create(ExpandGroupsElement.class);
                                else if (act.equalsIgnoreCase("Ungroup"))
                                    configElement = factory.create(UngroupElement.class);
                                else
                                    configElement = factory.create(ContractGroupsElement.class);

                                ((AbstractSgroupsElement)configElement).setExclude(exclude);

                            } else if (actionName.equalsIgnoreCase("AddExplicitH"))
                                configElement = factory.create(actionName);

                            else if (actionName.equalsIgnoreCase("Transformation")) {

                                // The element's name comes from the ID attribute, default
                                // Transform.
                                configElement = factory.create(TransformElement.class);

                                // Null when absent, so setOptions runs only for an explicit value.
                                String strOpts = actionNode.attributeValue("SearchOptions", null);

                                MolSearchOptions searchOptions = new MolSearchOptions();

                                // "Exact" attribute selects search type 7
                                if (Boolean.valueOf(actionNode.attributeValue("Exact", "false")).booleanValue())
                                    searchOptions.setSearchType(7);

                                // The options text is applied to the same object after the Exact
                                // setting above.
                                if (strOpts != null) 
                                    searchOptions.setOptions(strOpts);
                                
                                ((TransformElement)configElement).setSearchOptions(searchOptions);

                                ((TransformElement)configElement).setName(actionNode.attributeValue("ID", "Transform"));

                                List<Molecule> moleculeList = null;

                                // Type=Path treats Structure as a file path; any other Type treats
                                // it as inline text with escaped line breaks, read in query mode.
                                // The first molecule found is stored in cxsmarts:+c format; if
                                // none is read, no structure is set.
                                if (actionNode.attributeValue("Type", "").equalsIgnoreCase("Path"))
                                    moleculeList = inlineMolecules(actionNode.attributeValue("Structure", ""));
                                else
                                    moleculeList = decodeMolecules(actionNode.attributeValue("Structure", ""), true);
                                
                                // only the first structure read is used
                                if (moleculeList != null && moleculeList.size() > 0) 
                                    ((TransformElement)configElement).setStructure(((Molecule)moleculeList.get(0)).toFormat("cxsmarts:+c"));


                            } else if (actionName.equalsIgnoreCase("Removal")) {

                                // Method rgroups (ignoring case) selects R-group removal; any
                                // other value, default keepLargest, becomes a fragment removal
                                // whose method and measure are checked by their setters.
                                if (actionNode.attributeValue("Method", "keepLargest").equalsIgnoreCase("rgroups"))
                                    configElement = factory.create(RemoveRGroupsElement.class);
                                else {
                                    configElement = factory.create(RemoveFragmentElement.class);

                                    String method = actionNode.attributeValue("Method", "keepLargest");
                                    // A method the setter rejects is printed and replaced by
                                    // keepLargest.
                                    try {                                            
                                        ((RemoveFragmentElement)configElement).setMethod(method);
                                    } catch (IllegalArgumentException iae) {
                                        System.err.println(iae.getMessage());
                                        ((RemoveFragmentElement)configElement).setMethod("keepLargest");
                                    }

                                    String measure = actionNode.attributeValue("Measure", "atomCount");
                                    // A measure the setter rejects is printed and replaced by
                                    // atomCount.
                                    try {                                            
                                        ((RemoveFragmentElement)configElement).setMeasure(measure);
                                    } catch (IllegalArgumentException iae) {
                                        System.err.println(iae.getMessage());
                                        ((RemoveFragmentElement)configElement).setMeasure("atomCount");
                                    }
                                }

                            } else if (actionName.equalsIgnoreCase("WedgeClean")) 
                                configElement = factory.create(actionName);

                            else 
                                System.err.println("Unknown element: " + actionName);


                            // configElement is still null only for unknown names, so those are
                            // left out of the list.
                            if (configElement != null) {

                                // add ConfigElement to the list
                            
                                String[] g = (actionNode.attributeValue("Groups", "")).split(",");
                                // Splitting an empty or missing Groups attribute gives one empty
                                // string, which this check skips. Names are added as written,
                                // without trimming: Groups="a, b" adds "a" and " b". A value such
                                // as ",a" also has an empty first part, so no group is added for
                                // it.
                                if (g[0].length() > 0) {
                                    for (int j = 0; j < g.length; j++) 
                                        configElement.addGroup(g[j]);
                                }
                                elementList.add(configElement);
                            }
                        }
                    }
                }
            }
        }
        
        return elementList;
    }

    /**
     * Test if the element is in one of the groups specified in the filter.
     * @param element The element to be checked if it belongs to certain groups.
     * @param groupFilter An array of group names.
     * @return True if the element is in at least one of the groups, otherwise false.
     */
    private boolean hasGroup(Element element, String[] groupFilter) {
        // Example: filter {"b","a"} is sorted in place to {"a","b"}, which also reorders the
        // caller's array; Groups="x,b" then finds "b" and returns true. Names are compared
        // exactly, with no trimming or case folding, and an element without Groups tests only the
        // empty string.
        String[] g = (element.attributeValue("Groups", "")).split(",");
        // Sort group filter list to be able to use binary search.
        Arrays.sort(groupFilter);
        for (int i = 0; i < g.length; i++)
            if (Arrays.binarySearch(groupFilter, g[i]) >= 0) // array has to be sorted before
                return true;
        return false;
    }

    /**
     * Takes a path of a structure file and returns a List of the file's contents in beldetia.struc.Molecule format.
     * @param path Path of the file.
     * @return A beldetia.struc.Molecule list.
     */
    private List<Molecule> inlineMolecules(String path) {
        // Any exception while opening or reading is swallowed. If the importer cannot be created,
        // the result is null. If reading fails partway, the molecules read so far are returned.
        List<Molecule> list = null;
        MolImporter importer = null;
        try {
            importer = new MolImporter(path);

            list = new ArrayList<Molecule>();

            Molecule mol = null;
            // read gives null at the end of input, which ends the loop.
            while ((mol = importer.read()) != null) 
                list.add(mol);

        } catch (Exception e) {                    
        } finally {
            // The importer is closed whether or not reading failed; an error on close is ignored,
            // so the list is still returned.
            try { 
                if (importer != null)
                    importer.close(); 
            } 
            catch (IOException e) {}
        }
        return list;
    }

    /**
     * Takes a String of structure data (with escaped "\n" line breaks) and returns a List of its content in beldetia.struc.Molecule format.
     * @param data The structure data String.
     * @param queryMode True or false for the MolImporter's queryMode.
     * @return A beldetia.struc.Molecule list.
     */
    private List<Molecule> decodeMolecules(String data, boolean queryMode) {
        // Handles errors the same way as inlineMolecules: null if the importer cannot be set up,
        // otherwise the molecules decoded before any failure.
        List<Molecule> list = null;
        MolImporter importer = null;
        try {
            // The pattern matches a backslash followed by n, so each such pair in the attribute
            // text becomes a real newline before the importer sees it. The bytes use the platform
            // default charset.
            importer = new MolImporter(new ByteArrayInputStream(data.replaceAll("\\\\n", "\n").getBytes()));
            // Set before the first read, so every document in the data is parsed with the same
            // mode.
            importer.setQueryMode(queryMode);

            list = new ArrayList<Molecule>();

            MDocument doc = null;
            Molecule mol = null;
            while ((doc = importer.nextDoc()) != null) {
                // Each document contributes only its primary molecule; any other molecules in that
                // document are not kept.
                mol = doc.getPrimaryMolecule();
                list.add(mol);
            }
        } catch (Exception e) {
        } finally {
            try { 
                if (importer != null)
                    importer.close(); 
            } catch (IOException e) {}
        }
        return list;
    }
    
    @Override
    public ConfigElement[] readConfiguration(String[] groupFilter) {
        // Starts empty, so a parse failure yields an empty array rather than null.
        List<ConfigElement> elementList = new ArrayList<ConfigElement>();	
        SAXReader reader= new SAXReader();
        try {
            // A feature the parser does not accept raises SAXException, which is ignored, and
            // parsing goes ahead with the reader's other settings.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
        }
        // Any entity the parser still asks to resolve is given empty content instead of the
        // referenced resource.
        reader.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        Document document= null;
        try {
            // A malformed document raises DocumentException, which is caught, so the caller
            // receives an empty array.
            document= reader.read(inputStream);							 
            Element rootElement= document.getRootElement();
            elementList = getConfigElements(rootElement, groupFilter);
        } catch (DocumentException e) {
        }		
        return elementList.toArray(new ConfigElement[elementList.size()]);
    }

    @Override
    public ConfigElement[] readConfiguration() {
        // A null filter makes getConfigElements keep every action, whatever its Groups attribute
        // says.
        return readConfiguration(null); 
    }
}
