/*
 * Turns standardizer action configurations into an ordered list of StandardizerData records, which
 * getData hands out as an array. A configuration comes either as XML or as a plain list of action
 * strings. read(String) tests the text with ConfigTools.isXML and then goes either through readXML
 * to read(Element) or splits the text into items for read(String[]). read(File) and
 * read(InputStream) load the whole content and pass it to read(String). Both parsers append to the
 * same data list in the order the actions appear, so repeated read calls add to earlier records
 * instead of replacing them. Each record holds an integer action code, an ID, action parameters
 * and an optional set of activation groups, and the inherited dir field is handed to ConfigTools
 * when template files and reaction strings are loaded.
 */
package beldetia.reaction;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.ConfigTools;
import beldetia.util.SearchAttributes;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * A <tt>StandardizerConfiguration</tt> is a standardizer actions fetched from a
 * configuration file, or string. Each standardizer action stored as
 * <tt>StandardizerData</tt> objects. The <tt>read()</tt> methods reads the
 * standardizer configuration. The stardizer data of configured actions
 * returned by the <tt>getData()</tt> method. This data are used
 * by the <tt>Standardizer</tt>.
 * @see Standardizer
 */

public class StandardizerConfiguration extends ReactorConfiguration {

    //  In the configuration strings the following actions are allowed
    //  (action strings are case insensitive):
    //
    //  Aromatize:
    //    - action string: "Aromatize" | "aromatize"
    //  Dearomatize:
    //    - action string: "Dearomatize" | "dearomatize"
    //  Hydrogenize
    //    - action string: "hydrogenize" | "addExplicitH"
    //  Dehydrogenize:
    //    - action string:
    //        - "implH*" | "removeExplicitH*" | "dehydrogenize*"
    //                           : removes explicit hydrogens
    //      Optional flagset: ":lonely,:isotope,:charged,:radical,:mapped,:wedged"
    //  Remove Fragments:
    //    - action string:
    //        - "keepOne"        : keeps the largest fragment
    //      Optional ":mass" (compares fragments by molar mass)
    //  Clean:
    //    - action string:
    //        - "clean"          : partial 2D clean
    //        - "clean:full"     : full 2D clean
    //        - "clean:3"        : full 3D clean
    //        - "clean:tb"       : template based 2D clean
    //        - "clean:templatefile"
    //                           : template based 2D clean with templates
    //                             read from templatefile
    //  Take rgroup defitions out of the reaction:
    //    - action string "RemoveRGroupDefinitions"
    //  Convert sgroups:
    //    - action string "Sgroups"
    //      with ":contract" | ":ungroup" | ":expand"
    //  Tautomerize:
    //    - action string "tautomerize"
    //  Mesomerize"
    //    - action string "mesomerize"
    //  Expand:
    //    - action string "expand"
    //    - optional: ":data" (default is Stoichiometry)
    //  Map reaction:
    //    - action string "mapReaction"
    //    - "mapping" is ignored
    //  Map:
    //    - action string "Map" | "map"
    //  Unmap reaction:
    //    - action string "unmapReaction" | "unmapRe"
    //  Unmap:
    //    - action string "Unmap" | "unmap"
    //  Convert Double Bonds:
    //    - action string: "ConvertDoubleBonds" | "convertdoublebonds"
    //      with ":Wiggly" | ":Crossed"
    //  Wedge clean:
    //    - action string: "WedgeClean" | "wedgeclean"
    //  Clear Stereo:
    //    - action string: "ClearStereo" | "clearstereo"
    //    - optional: ":Chirality" | ":DoubleBond" | ":SingleUpOrDownBond"
    //  Absolute Stereo:
    //    - action string "AbsoluteStereo" | "absolutestereo
    //      with ":clear" | ":set"
    //  Convert to enhanced stereo:
    //    - action string "ConvertToEnhancedStereo"
    //    - optional: ":abs", ":or"
    //  Convert wedge interpretation:
    //    - action string "convertWedgeInterpretation"
    //  Neutralize: 
    //    - action string "neutralize"
    //  ClearIsotopes:
    //    - action string "clearIsotopes"
    //  RemoveAttachedData
    //    - action string "RemoveAttachedData" | "removeAttachedData"
    //  RemoveAtomValues
    //    - action string "RemoveAtomValues" | "removeAtomValues"
    //  AliasToGroup
    //    - action string "AliasToGroup" | "aliasToGroup"
    //  AliasToAtom
    //    - action string "AliasToAtom" | "aliasToAtom"
    //  Any other action string is read as a reaction.

    private ArrayList data;


    /**
     * Constructor.
     */
    public StandardizerConfiguration() {
        // Sets the inherited root element name; the record list starts empty and only grows
        // through the read methods, since nothing in this class removes records.
        rootElementName = "Actions";
        data = new ArrayList();
    }


    /**
     * returns the standardizer data of configured actions.
     * @return the standardizer data
     */

    public StandardizerData[] getData() {
        // The array is sized to the current record count, so toArray fills it in place; an empty
        // configuration yields a zero-length array, and each call builds a new array over the same
        // record objects.
        StandardizerData[] res = new StandardizerData[data.size()];
        data.toArray(res);
        return res;
    }


    /**
     * reads a standardizer configuration on the fly
     * @param str an XML is identified by the "Standardizer" string there.
     * Otherwise the string is split into action items.
     * @exception StandardizerException if an error occurred during the process
     */

    public void read(String str) throws StandardizerException {
        // ConfigTools.isXML decides the format from the text and the "Standardizer" marker; for
        // XML the text is turned into bytes with the platform default charset. Plain text without
        // a newline after trimming is split by getItems' default separators, otherwise by CR/LF so
        // that each line becomes one item.
        if (ConfigTools.isXML(str, "Standardizer")) {
            // XML format
            readXML(new BufferedInputStream(new ByteArrayInputStream(str.getBytes())));
        } else {
            // item format, one line or one item per line
            String[] items = (str.trim().indexOf("\n") == -1) ? ConfigTools.getItems(str) : ConfigTools.getItems(str, "\r\n");
            // Items are parsed in order by read(String[]), which skips blank ones, so blank lines
            // in a multi-line configuration add nothing.
            read(items);
        }
    }


    /**
     * reads a standardizer configuration file.
     * @param file a standardizer configuration file.
     * @exception StandardizerException if an error occured during the process
     */

    public void read(File file) throws StandardizerException {
        // dir is set before the content is read so that template file paths and reaction
        // references are resolved against the configuration file's folder; File.getParent returns
        // null for a bare file name without a directory part.
        dir = file.getParent();
        try {
            // FileReader decodes with the platform default charset; any IOException while opening
            // or reading is wrapped in a StandardizerException.
            BufferedReader br = new BufferedReader(new FileReader(file));
            read(ConfigTools.getContent(br));
        } catch (IOException e) {
            throw new StandardizerException(e);
        }
    }


    /**
     * reads a standardizer configuration from an input stream.
     * @param is the input stream.
     * @exception StandardizerException if an error occured during the process
     */

    public void read(InputStream is) throws StandardizerException {
        try {
            // Unlike read(File), this leaves dir unchanged, so relative references use whatever
            // directory an earlier read(File) or read(Element, String) call stored.
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            read(ConfigTools.getContent(br));
        } catch (IOException e) {
            throw new StandardizerException(e);
        }
    }


    /**
     * Parses the XML with dom4j's SAXReader and hands the root element to read(Element); dom4j
     * DocumentException and SAXException from setFeature both become StandardizerException.
     */
    private void readXML(InputStream is) throws StandardizerException {
        try {
            SAXReader reader = new SAXReader();
            // external entities are not resolved
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Parsing happens only after both entity features are set, because setFeature affects
            // only later reads.
            Document doc = reader.read(is);
            Element root = doc.getRootElement();
            read(root);
        } catch (DocumentException e) {
            throw new StandardizerException("Error occured during XML parsing.", e);
        } catch (SAXException e) {
            throw new StandardizerException("Error occured during XML parsing.", e);
        } finally {
            // The stream is closed whether parsing succeeded or failed; by Java's finally rules,
            // an IOException thrown here replaces any exception already leaving the try block.
            try {
                is.close();
            } catch (IOException e) {
                throw new StandardizerException("Error occured during XML parsing.", e);
            }
        }
    }


    /**
     * reads a standardizer configuration from an XML root element.
     * @param root the root element of XML data
     * @param dir the directory where optional secondary files are located.
     * @exception StandardizerException if an error occured during the process
     */

    public void read(Element root, String dir) throws StandardizerException {
        // Stores the directory for secondary files first, because read(Element) may load template
        // files that depend on dir.
        this.dir = dir;
        read(root);
    }


    /**
     * reads a standardizer configuration from an XML root element.
     * @param root the root element of XML data
     * @exception StandardizerException if an error occured during the process
     */

    public void read(Element root) throws StandardizerException {

        //// ACTIONS
        Element element = (Element)root.selectSingleNode("Actions");
        // Actions must be a direct child of the given root; without it nothing is appended and the
        // whole read fails.
        if (element == null)
            throw new StandardizerException("No standardizer actions defined.");
        // "*" selects every child element in document order, so records are appended in the order
        // the actions are written.
        List actions = element.selectNodes("*");
        int size = actions.size();

        StandardizerData record;
        Element actionNode;
        String id, param;
        String act, str;
        int rmethod, rmeasure, type, dim, flags;
        HashSet groups, sgroupsToExclude;
        boolean optional;

        for (int i = 0; i < size; i++) {

            // Reset on each pass; every branch below either assigns a record or throws, so
            // data.add never receives a stale record.
            record = null;
            actionNode = (Element)actions.get(i);
            // ID is null when the attribute is absent and is stored as is.
            id = actionNode.attributeValue("ID");

            String name = actionNode.getName();

            // getGroups returns null for a missing or blank Groups attribute, otherwise a set of
            // lowercase group names.
            groups = getGroups(actionNode.attributeValue("Groups"));
            // Optional="true" (any case) overrides any Groups attribute with
            // Standardizer.SET_TARGET.
            optional = "true".equalsIgnoreCase(actionNode.attributeValue("Optional"));
            if (optional)
                groups = Standardizer.SET_TARGET;

            //============= REACTION ==========================================

            if (name.equalsIgnoreCase("Reaction") || name.equalsIgnoreCase("Transformation")) {
                // Reaction and Transformation elements are read by the inherited getReaction; a
                // reaction carrying an rjep or sjep rule is rejected, and ReactionException is
                // wrapped.
                Reaction reaction = null;
                try {
                     reaction = getReaction(actionNode, true);
                     if (reaction.rjep != null || reaction.sjep != null) {
                         throw new StandardizerException("Reaction rules are not supported by Standardizer.\n" + "Use Reactor to process reactions with rules.");
                     }
                } catch (ReactionException e) {
                    throw new StandardizerException(e);
                }
                // Exact defaults to false; createReactionRecord turns subgraph search off only
                // when it is "true". A missing SearchOptions stays null.
                boolean exact = actionNode.attributeValue("Exact", "").equalsIgnoreCase("true");
                String searchOptions = actionNode.attributeValue("SearchOptions");
                record = createReactionRecord(id, reaction, searchOptions, exact, groups);
            } else {

            //============= ACTION ============================================

                if (name.equalsIgnoreCase("Action")) {
                    // A generic Action element names its action in Act. "dehydrogenize" gives code
                    // 4 with no flags; every other Act value, even empty or unrecognised, becomes
                    // a code-1 record carrying the Act string in its original case.
                    act = actionNode.attributeValue("Act", "");
                    if (act.equalsIgnoreCase("dehydrogenize")) {
                        record = new StandardizerData(4, id, 0, groups);
                    } else {
                        if (act.equalsIgnoreCase("aromatize")) {
                            param = actionNode.attributeValue("Type", "");
                            // "basic", "beldetia" or "1" select the ":b" variant and "loose" the
                            // ":l" variant; any other Type keeps the plain action.
                            if (param.equalsIgnoreCase("basic") || param.equalsIgnoreCase("beldetia") || param.equals("1"))
                                act = "aromatize:b";
                            if (param.equalsIgnoreCase("loose"))
                                act = "aromatize:l";
                        }
                        // Example: Act="Aromatize" with Type="loose" stores "aromatize:l", while
                        // Act="Dearomatize" stores "Dearomatize" unchanged.
                        record = new StandardizerData(1, id, act, groups);
                    }

            //============= AROMATIZE =========================================

                } else if (name.equalsIgnoreCase("Aromatize")) {
                    // Uses the same Type mapping as the Action branch, starting from lowercase
                    // "aromatize"; an unknown Type keeps the plain action.
                    act = "aromatize";
                    param = actionNode.attributeValue("Type", "");
                    if (param.equalsIgnoreCase("basic") || param.equalsIgnoreCase("beldetia") || param.equals("1"))
                        act = "aromatize:b";
                    if (param.equalsIgnoreCase("loose"))
                        act = "aromatize:l";
                    record = new StandardizerData(1, id, act, groups);

            //============= DEAROMATIZE, HYDROGENIZE ==========================

                } else if (name.equalsIgnoreCase("Dearomatize") ||
                           name.equalsIgnoreCase("Hydrogenize") || name.equalsIgnoreCase("AddExplicitH")) {
                    // The element name itself, in its original case, becomes the action string,
                    // e.g. "AddExplicitH".
                    record = new StandardizerData(1, id, name, groups);

            //============= REMOVAL ===========================================

                } else if (name.equalsIgnoreCase("Removal")) {
                    // keep largest by default
                    rmethod = 2;
                    // Method values other than the four recognised ones, including a missing
                    // attribute, leave rmethod at 2.
                    if ((str = actionNode.attributeValue("Method", "")).equalsIgnoreCase("removeSmallest"))
                        rmethod = 1;
                    else if (str.equalsIgnoreCase("removeLargest"))
                        rmethod = 3;
                    else if (str.equalsIgnoreCase("keepSmallest"))
                        rmethod = 4;
                    else if (str.equalsIgnoreCase("rgroups")) {
                        rmethod = 5;
                    }
                    // 2: molar mass, 1: atom count
                    rmeasure = actionNode.attributeValue("Measure", "").equalsIgnoreCase("molMass") ? 2 : 1;
                    // Example: Method="keepSmallest" with Measure="molMass" gives code 2 with
                    // method 4 and measure 2; no attributes gives method 2 and measure 1.
                    record = new StandardizerData(2, id, rmethod, rmeasure, groups);


            //============= REMOVE R GROUP DEFINITIONS ========================

                } else if (name.equalsIgnoreCase("RemoveRGroupDefinitions")) {
                    // Parameterless actions pass only code, ID and groups; each code matches the
                    // one read(String[]) uses for the same action string, e.g. 21 here and for
                    // "removergroupdefinitions".
                    record = new StandardizerData(21, id, groups);

            //============= TAUTOMERIZE =======================================

                } else if (name.equalsIgnoreCase("Tautomerize")) {
                    record = new StandardizerData(9, id, groups);

            //============= MESOMERIZE ========================================

                } else if (name.equalsIgnoreCase("Mesomerize")) {
                    record = new StandardizerData(10, id, groups);

            //============= CLEAN =============================================

                } else if (name.equalsIgnoreCase("Clean")) {
                    // A missing Dim becomes -1; a non-numeric Dim makes Integer.parseInt throw
                    // NumberFormatException rather than StandardizerException.
                    dim = Integer.parseInt(actionNode.attributeValue("Dim", "-1"));
                    // Only 2, 3 and the -1 default pass.
                    if (dim != 2 && dim != 3 && dim != -1)
                        throw new StandardizerException("Invalid clean dimension: " + dim);
                    // 1: partial, 2: full, 3: template based
                    type = 1;
                    str = actionNode.attributeValue("Type", "partial");
                    Molecule[] cleanTemplates = null;
                    // Any Type other than "full" or "templatebased" falls to the else branch and
                    // is handled as a partial clean.
                    if (str.equalsIgnoreCase("full"))
                        type = 2;
                    else if (str.equalsIgnoreCase("templatebased")) {
                        // Template-based clean is 2D only: Dim="3" is rejected and -1 becomes 2.
                        type = 3;
                        String templates = actionNode.attributeValue("Templates");
                        String file = actionNode.attributeValue("TemplateFile");
                        if (dim == 3) {
                            throw new StandardizerException("Template based clean is not available in 3D");
                        }
                        dim = 2;
                        // Inline Templates take precedence over TemplateFile; with neither
                        // attribute cleanTemplates stays null.
                        if (templates != null) {
                            cleanTemplates = readCleanTemplatesFromString(templates);
                        } else if (file != null) {
                            cleanTemplates = readCleanTemplatesFromFile(file);
                        }
                    } else {
                        // Partial clean is also 2D only, so -1 becomes 2 and 3 is rejected.
                        if (dim == 3) {
                            throw new StandardizerException("Partial clean is not available in 3D");
                        }
                        dim = 2;
                    }
                    // The full branch never normalises dim: Type="full" without Dim stores -1,
                    // while Dim="3" stores 3.
                    record = new StandardizerData(3, id, dim, type, cleanTemplates, groups);

            //============= DEHYDROGENIZE =====================================

                } else if (name.equalsIgnoreCase("ImplH") || name.equalsIgnoreCase("Dehydrogenize") || name.equalsIgnoreCase("RemoveExplicitH")) {
                    // Each attribute equal to "true" (any case) sets one bit: Lonely 1, Isotope 2,
                    // Charged 4, Radical 8, Mapped 0x10, Wedged 0x20; e.g. Lonely and Mapped give
                    // 0x11 = 17.
                    flags = 0;
                    if ("true".equalsIgnoreCase(actionNode.attributeValue("Lonely")))
                        flags |= 1;
                    if ("true".equalsIgnoreCase(actionNode.attributeValue("Isotope")))
                        flags |= 2;
                    if ("true".equalsIgnoreCase(actionNode.attributeValue("Charged")))
                        flags |= 4;
                    if ("true".equalsIgnoreCase(actionNode.attributeValue("Radical")))
                        flags |= 8;
                    if ("true".equalsIgnoreCase(actionNode.attributeValue("Mapped")))
                        flags |= 0x10;
                    if ("true".equalsIgnoreCase(actionNode.attributeValue("Wedged")))
                        flags |= 0x20;
                    record = new StandardizerData(4, id, flags, groups);

            //============= CONVERT SGROUPS ===================================

                } else if (name.equalsIgnoreCase("Sgroups")) {
                    // Act is required; a missing attribute is null, matches none of the tests and
                    // fails with "Invalid sgroups action: null".
                    flags = 0;
                    str = actionNode.attributeValue("Act");
                    if ("Contract".equalsIgnoreCase(str)) {
                        flags = 1;
                    } else if ("Expand".equalsIgnoreCase(str)) {
                        flags = 2;
                    } else if ("Ungroup".equalsIgnoreCase(str)) {
                        flags = 3;
                    } else {
                        throw new StandardizerException("Invalid sgroups action: " + str);
                    }
                    // Exclude is a comma-separated list of names, each trimmed but kept in its
                    // original case; a missing or blank attribute gives null.
                    str = actionNode.attributeValue("Exclude");
                    if (str == null || str.trim().length()==0) {
                        sgroupsToExclude = null;
                    } else {
                        sgroupsToExclude = new HashSet();
                        String[] sgroupNames = str.split(",");
                        for (int j = 0;j<sgroupNames.length;j++) {
                            sgroupsToExclude.add(sgroupNames[j].trim());
                        }
                    }
                    // Only the XML form passes an exclusion set; the string form uses the
                    // constructor without one.
                    record = new StandardizerData(
                        5, 
                        id, 
                        flags, 
                        sgroupsToExclude, 
                        groups
                    );

            //============= CLEAR STEREO ======================================

                } else if (name.equalsIgnoreCase("ClearStereo")) {
                    // A missing or empty Type, or "All", gives 3 (chirality and double bond).
                    // Otherwise the comma list is combined with OR, e.g. "Chirality,
                    // SingleUpOrDownBond" gives 1|4 = 5.
                    flags = 0;
                    str = actionNode.attributeValue("Type");
                    if (str == null || ("All".equalsIgnoreCase(str) ||
                    "".equalsIgnoreCase(str))) {
                        // chirality and double bond
                        flags = 3;
                    } else {
                        String[] types = str.split(",");
                        for (int j = 0;j<types.length;j++) {
                            String stereoType = types[j].trim();
                            if ("Chirality".equalsIgnoreCase(stereoType)) {
                                flags |= 1;
                            } else if ("DoubleBond".equalsIgnoreCase(stereoType)) {
                                flags |= 2;
                            } else if ("SingleUpOrDownBond".equalsIgnoreCase(stereoType)) {
                                flags |= 4;
                            } else {
                                // One unknown token fails the whole action, and the message shows
                                // the full Type string; "All" inside a list counts as unknown.
                                throw new StandardizerException("Invalid ClearStereo action: " + str);
                            }
                        }
                    }
                    record = new StandardizerData(6, id, flags, groups);

            //============= ABSOLUTE STEREO ===================================

                } else if (name.equalsIgnoreCase("AbsoluteStereo")) {
                    // Act defaults to "", so a missing attribute fails; Clear gives 1 and Set
                    // gives 2.
                    str = actionNode.attributeValue("Act", "");
                    flags = 0;
                    if ("Clear".equalsIgnoreCase(str)) {
                        flags = 1;
                    } else if ("Set".equalsIgnoreCase(str)) {
                        flags = 2;
                    } else {
                        throw new StandardizerException("Invalid AbsoluteStereo action: " + str);
                    }
                    record = new StandardizerData(7, id, flags, groups);

            //============= ENHANCED STEREO CONVERT ===========================

                } else if (name.equalsIgnoreCase("ConvertToEnhancedStereo")) {
                    // AbsStereo="true" sets bit 1. DefaultNonAbsStereoGroup defaults to "and",
                    // which sets 2, while "or" sets 4; any other value sets neither, e.g.
                    // AbsStereo="true" with "or" gives 5.
                    flags = 0;
                    if ("true".equalsIgnoreCase(actionNode.attributeValue("AbsStereo"))) {
                        flags |= 1;
                    }
                    if ("and".equalsIgnoreCase(actionNode.attributeValue("DefaultNonAbsStereoGroup", "and"))) {
                        flags |= 2;
                    }
                    if ("or".equalsIgnoreCase(actionNode.attributeValue("DefaultNonAbsStereoGroup", "and"))) {
                        flags |= 4;
                    }
                    record = new StandardizerData(22, id, flags, groups);

            //============= EXPAND ============================================

                } else if (name.equalsIgnoreCase("Expand")) {
                    // Data defaults to "Stoichiometry" and is stored as written.
                    str = actionNode.attributeValue("Data", "Stoichiometry");
                    record = new StandardizerData(8, id, str, groups);

            //============= MAP REACTION ======================================

                } else if (name.equalsIgnoreCase("MapReaction")) {
                    // Codes 11, 12 and 13 cover MapReaction, Map and unmapping; Unmap and
                    // UnmapReaction both give 13.
                    record = new StandardizerData(11, id, groups);

            //============= MAP ===============================================

                } else if (name.equalsIgnoreCase("Map")) {
                    record = new StandardizerData(12, id, groups);

            //============= UNMAP REACTION ====================================

                } else if (name.equalsIgnoreCase("Unmap") || name.equalsIgnoreCase("UnmapReaction")) {
                    record = new StandardizerData(13, id, groups);

            //============= CONVERT DOUBLE BONDS ==============================

                } else if (name.equalsIgnoreCase("ConvertDoubleBonds")) {
                    // Type is required: Wiggly gives 1, Crossed gives 2, and anything else,
                    // including a missing attribute, fails.
                    str = actionNode.attributeValue("Type", "");
                    flags = 0;
                    if ("Wiggly".equalsIgnoreCase(str)) {
                        flags = 1;
                    } else if ("Crossed".equalsIgnoreCase(str)) {
                        flags = 2;
                    } else {
                        throw new StandardizerException("Invalid ConvertDoubleBonds action: " + str);
                    }
                    record = new StandardizerData(14, id, flags,  groups);

            //============= WEDGE CLEAN =======================================

                } else if (name.equalsIgnoreCase("WedgeClean")) {
                    record = new StandardizerData(15, id, groups);

            //============= WEDGE INTERPRETATION  =======================================

                } else if (name.equalsIgnoreCase("ConvertWedgeInterpretation")) {
                    record = new StandardizerData(16, id, groups);

            //============= NEUTRALIZE  =======================================

                } else if (name.equalsIgnoreCase("Neutralize")) {
                record = new StandardizerData(17, id, groups);

            //============= CLEAR ISOTOPES ====================================

                } else if (name.equalsIgnoreCase("ClearIsotopes")) {
                    record = new StandardizerData(18, id, groups);

            //============= ALIAS TO GROUP ====================================

                } else if (name.equalsIgnoreCase("AliasToGroup")) {
                    record = new StandardizerData(19, id, groups);

            //============= ALIAS TO ATOM ====================================

                } else if (name.equalsIgnoreCase("AliasToAtom")) {
                    record = new StandardizerData(20, id, groups);

            //============= REMOVE ATTACHEDD DATA ====================================

                } else if (name.equalsIgnoreCase("RemoveAttachedData")) {
                    // RemoveAttachedData uses code 24 and RemoveAtomValues uses 23, the same codes
                    // as in the string form.
                    record = new StandardizerData(24, id, groups);

            //============= REMOVE ATOM VALUES ====================================

                } else if (name.equalsIgnoreCase("RemoveAtomValues")) {
                    record = new StandardizerData(23, id, groups);

            //============= UNKNOWN ELEMENT ===================================

                } else {
                    // An unknown element aborts the read, but records from earlier elements stay
                    // in data.
                    throw new StandardizerException("Invalid action element: " + name);
                }
            }
            // Appended in element order; the Standardizer receives them in the same order through
            // getData.
            data.add(record);
        }
    }


    /**
     * reads a standardizer configuration separated into an array of strings.
     * @param items an array of strings
     * @exception StandardizerException If an error occurred during the process
     */

    public void read(String[] items) throws StandardizerException {

        StandardizerData record;
        String item, origItem;
        int flags, groupsEnd;
        HashSet groups;
        boolean optional;

        // Each item is trimmed, and empty items are skipped without a record.
        for (int i = 0; i < items.length; i++) {
            item = items[i].trim();
            if (item.length() == 0) continue;
            groups = null;

            // read activation groups
            
            groupsEnd = item.indexOf("}");
            // A leading "{...}" prefix gives the activation groups, cut at the first "}". For
            // example "{a, B}clean:full" gives groups {a, b} and item "clean:full"; "{}" gives
            // null groups.
            if (item.startsWith("{") && groupsEnd != -1) {
                groups = getGroups(item.substring(1, groupsEnd));
                item = item.substring(groupsEnd + 1);
            }
            // read the optional filed
            optional = false;
            // The ":optional" suffix is matched case-sensitively, before lowercasing; its 9
            // characters are removed and any prefix groups are replaced by SET_TARGET.
            if (item.endsWith(":optional")) {
                groups = Standardizer.SET_TARGET;
                item = item.substring(0, item.length() - 9);
            }

            // origItem keeps the original case for file paths, Expand data and reaction text,
            // while matching below uses the lowercased copy.
            origItem = item;
            item = item.toLowerCase();
            record = null;

            // aromatize [:b | :l], dearomatize, hydrogenize, addExplicitH

            if (item.startsWith("aromatize") ||
                item.equals("dearomatize") || item.equals("hydrogenize") || item.equals("addexplicith")) {
                // The lowercased item serves as both ID and action string; startsWith lets
                // "aromatize:b", "aromatize:l" and any other text beginning with aromatize through
                // unchanged.
                record = new StandardizerData(1, item, item, groups);

            } else if (item.startsWith("implh") ||item.startsWith("removeexplicith") || item.startsWith("dehydrogenize")) {
            // dehydrogenize : ImplH | RemoveExplicitH | Dehydrogenize
                flags = 0;
                // Flags come from substring searches anywhere in the item, so
                // "implH:lonely,mapped" gives 1|0x10 = 17 and the keywords need no fixed order.
                if (item.indexOf("lonely") != -1)
                    flags |= 1;
                if (item.indexOf("isotope") != -1)
                    flags |= 2;
                if (item.indexOf("charged") != -1)
                    flags |= 4;
                if (item.indexOf("radical") != -1)
                    flags |= 8;
                if (item.indexOf("mapped") != -1)
                    flags |= 0x10;
                if (item.indexOf("wedged") != -1)
                    flags |= 0x20;
                record = new StandardizerData(4, item, flags, groups);

            // tautomerize

            } else if (item.equals("tautomerize")) {
                record = new StandardizerData(9, item, groups);

            // mesomerize

            } else if (item.equals("mesomerize")) {
                record = new StandardizerData(10, item, groups);

            // clean [:full | :3 | :tb | :path]

            } else if (item.equals("clean")) {
                // Arguments after the ID are dim and clean type, as in the XML branch: "clean"
                // gives 2D partial, ":full" 2D full, ":3" 3D full and ":tb" 2D template-based with
                // no templates.
                record = new StandardizerData(3, item, 2, 1, null, groups);
            } else if (item.equals("clean:full")) {
                record = new StandardizerData(3, item, 2, 2, null, groups);
            } else if (item.equals("clean:3")) {
                record = new StandardizerData(3, item, 3, 2, null, groups);
            } else if (item.equals("clean:tb")) {
                record = new StandardizerData(3, item, 2, 3, null, groups);
            } else if (item.startsWith("clean:")) {
                // Any other "clean:" suffix is read as a template file path, taken from origItem
                // after the first colon so its case is kept and resolved through dir; e.g.
                // "clean:tpl.mrv" loads "tpl.mrv".
                int k = origItem.indexOf(":");
                String file = origItem.substring(k + 1);
                Molecule[] cleanTemplates = readCleanTemplatesFromFile(file);
                record = new StandardizerData(3, item, 2, 3, cleanTemplates, groups);
                
            // removal of fragments (keep largest)

            } else if (item.equals("keepone")) {
                // keepone keeps the largest fragment (method 2), measured by atom count (1) or,
                // with ":mass", by molar mass (2), matching the XML Removal codes.
                record = new StandardizerData(2, item, 2, 1, groups);
            } else if (item.equals("keepone:mass")) {
                record = new StandardizerData(2, item, 2, 2, groups);

            // removeRGroupDefinitions

            } else if (item.equals("removergroupdefinitions")) {
                record = new StandardizerData(21, item, groups);

            // sgroups convertions

            } else if (item.startsWith("sgroups")) {
                // Keywords are tried in the order contract, expand, ungroup, so an item holding
                // several gets the first match; no exclusion set exists in this form.
                flags = 0;
                if (item.indexOf("contract") != -1) {
                    flags = 1;
                } else if (item.indexOf("expand") != -1) {
                    flags = 2;
                } else if (item.indexOf("ungroup") != -1) {
                    flags = 3;
                } else {
                    throw new StandardizerException("Invalid Sgroup action: " + item);
                }
                record = new StandardizerData(
                    5, 
                    item, 
                    flags, 
                    groups
                );

            // ClearStereo

            } else if (item.startsWith("clearstereo")) {
                // chirality and double bond by default
                flags = 3;
                // Unlike the XML form, only one option counts, tried in the order chirality,
                // doublebond, singleupordownbond, so "clearstereo:chirality,doublebond" gives 1,
                // not 3. No option keeps the default 3.
                if (item.indexOf("chirality") != -1) {
                    flags = 1;
                } else if (item.indexOf("doublebond") != -1) {
                    flags = 2;
                } else if (item.indexOf("singleupordownbond") != -1) {
                    flags = 4;
                }
                record = new StandardizerData(6, item, flags, groups);

            // absolute stereo

            } else if (item.startsWith("absolutestereo")) {
                // "clear" is tested before "set"; an item with neither keyword fails.
                flags = 0;
                if (item.indexOf("clear") != -1) {
                    flags = 1;
                } else if (item.indexOf("set") != -1) {
                    flags = 2;
                } else {
                    throw new StandardizerException("Invalid AbsoluteStereo action: " + item);
                }
                record = new StandardizerData(7, item, flags, groups);

            // convert to enhanced stereo

            } else if (item.startsWith("converttoenhancedstereo")) {
                // Bit 1 comes from "abs" anywhere in the item; "or" anywhere selects 4, otherwise
                // 2 is set, so ":abs,or" gives 5 and a bare action gives 2.
                flags = 0;
                if (item.indexOf("abs") != -1) {
                    flags |= 1;
                }
                if (item.indexOf("or") != -1) {
                    flags |= 4;
                } else {
                    flags |= 2;
                }
                record = new StandardizerData(22, item, flags, groups);

            // expand

            } else if (item.startsWith("expand")) {
                // Data is the original-case text after the first colon, or "Stoichiometry" without
                // a colon.
                int k = origItem.indexOf(":");
                String data = k != -1 ? origItem.substring(k + 1) : "Stoichiometry";
                record = new StandardizerData(8, item, data, groups);

            // map reactin

            } else if (item.startsWith("mapreaction")) {
                // mapreaction is tested before the exact "map" match and the "mapping" prefix;
                // "mapping" items produce no record.
                record = new StandardizerData(11, item, groups);

            // map product

            } else if (item.equals("map")) {
                record = new StandardizerData(12, item, groups);

            // unmapping

            } else if (item.startsWith("unmap")) {
                // The prefix covers "unmap", "unmapreaction" and "unmapre".
                record = new StandardizerData(13, item, groups);

            // ignore mapping

            } else if (item.startsWith("mapping")) {
                // empty operation

            //  Convert Double Bonds:

            } else if (item.startsWith("convertdoublebonds")) {
                // Either wiggly or crossed must appear; wiggly wins if both do.
                flags = 0;
                if (item.indexOf("wiggly") != -1) {
                    flags = 1;
                } else if (item.indexOf("crossed") != -1) {
                    flags = 2;
                } else {
                    throw new StandardizerException("Invalid ConverDoubleBonds action: " + item);
                }
                record = new StandardizerData(14, item, flags, groups);

            // actions without options

            } else if (item.equals("wedgeclean")){
                // Parameterless actions get the same codes 15 to 24 as their XML counterparts.
                record = new StandardizerData(15, item, groups);
            } else if (item.equals("convertwedgeinterpretation")){
                record = new StandardizerData(16, item, groups);
            } else if (item.equals("neutralize")){
                record = new StandardizerData(17, item, groups);
            } else if (item.equals("clearisotopes")){
                record = new StandardizerData(18, item, groups);
            } else if (item.equals("aliastogroup")){
                record = new StandardizerData(19, item, groups);
            } else if (item.equals("aliastoatom")){
                record = new StandardizerData(20, item, groups);
            } else if (item.equals("removeatomvalues")){
                record = new StandardizerData(23, item, groups);
            } else if (item.equals("removeattacheddata")){
                record = new StandardizerData(24, item, groups);

            // reaction

            } else {
                // Any text not matched above is read as a reaction in its original case, loaded as
                // a query molecule through ConfigTools with dir; a result that is not a reaction
                // is rejected.
                item = origItem;

                Molecule mol;
                
                try {
                    mol = ConfigTools.getQueryMolecule(item, "string", dir);
                } catch (IOException e) {
                    throw new StandardizerException("Could not read reaction: " + item, e);
                }
                RxnMolecule rxn = RxnMolecule.getReaction(mol);
                if (rxn == null) 
                    throw new StandardizerException("reaction is not in rxn format");
                // The reaction is named by its full text, and that text also becomes the record
                // ID. No search options are given and exact is false, so subgraph search is used.
                Reaction r = new Reaction(item);
                try {
                    r.setReaction(rxn, true);
                } catch (ReactionException e) {
                    throw new StandardizerException(e);
                }
                record = createReactionRecord(item, r, null, false, groups);
            }
            // Only the "mapping" branch leaves record null, so those items add nothing.
            if (record != null)
                data.add(record);
        }
    }


    /**
     * Splits on commas, spaces and tabs and lowercases each name, so "A, b\tC" gives {a, b, c} and
     * duplicates collapse. Null input or input with no tokens, such as " , ", gives null.
     */
    private static HashSet getGroups(String str) {

        HashSet groups = null;

        if (str != null) {
            StringTokenizer st = new StringTokenizer(str, ", \t");
            int count = st.countTokens();
            if (count > 0) {
                groups = new HashSet(count);
                while (st.hasMoreTokens())
                    groups.add(st.nextToken().toLowerCase());
            }
        }
        return groups;
    }


    private Molecule[] readCleanTemplatesFromFile(String file) throws StandardizerException {
        Molecule[] templates = null;
        try {
            // The template reference is treated as a path, resolved by ConfigTools with dir; read
            // failures become a StandardizerException.
            templates = ConfigTools.getQueryMolecules(file, "path", dir);
        } catch (IOException e) {
            throw new StandardizerException("Could not read template file", e);
        }

        return templates;
    }


    private Molecule[] readCleanTemplatesFromString(String mols) throws StandardizerException {
         Molecule[] templates = null;
        try {
            // Inline template text is parsed as a string with no directory, so it cannot depend on
            // dir.
            templates = ConfigTools.getQueryMolecules(mols, "string", null);
        } catch (IOException e) {
            throw new StandardizerException("Could not read templates", e);
        }

        return templates;
    }


    /**
     * Wraps a reaction in a ReactionPerformer in transform mode with duplicate filtering off, and
     * stores it as a code-0 record.
     */
    private StandardizerData createReactionRecord(String id, Reaction reaction, String searchOptions, boolean exact, HashSet groups) throws StandardizerException {

            ReactionPerformer performer = new ReactionPerformer(reaction);
            performer.setTransform(true);
            // no duplicate filtering
            performer.setDuplicateFiltering(0);
            
            // Uses the inherited reaction search attributes when present, else defaults; the only
            // setting changed is subgraph search, on unless exact is true.
            SearchAttributes sa = getReactionSearchAttributes();
            if (sa == null)
                sa = new SearchAttributes();
            sa.setSubgraphSearch(!exact);

            performer.setSearchAttributes(sa);
            
            // searchOptions is passed through as given, null included.
            performer.setSearchOptions(searchOptions);

            return new StandardizerData(0, id, performer, groups);
    }
}
