/*
 * Reads one evaluator XML document into a table of JEP function objects keyed by ID, a table of
 * variable values, and per-function descriptions and parameter lists for display. Every
 * constructor ends in init, which handles Function, Plugin, Matching, Dissimilarity and Variable
 * elements in that order, builds each function by reflection through createFunction and records it
 * through addFunction. workingDir has to be set before init runs, because match and dissimilarity
 * functions copy it when they are built. After construction, setFingerprintGenerator and
 * setLicenseEnvironment pass shared settings to the function objects already stored in funtab.
 */
package beldetia.jep;

import beldetia.util.SearchAttributes;
import beldetia.util.XPathUtil;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommandI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One layer of the evaluator configuration (evaluator.xml): the Chemical Terms functions and
 * variables it defines.
 * <pre>
 * &lt;Evaluator&gt;
 *   &lt;Functions&gt;
 *     &lt;Function ID="mass" Class="beldetia.jep.function.ElementalAnalysis" Args="mass"&gt;
 *       &lt;Description&gt;molecular mass&lt;/Description&gt;
 *       &lt;Param Name="molecule" Type="Molecule" Mandatory="false"/&gt;
 *     &lt;/Function&gt;
 *   &lt;/Functions&gt;
 *   &lt;Plugins&gt;
 *     &lt;Plugin ID="charge" Class="..." JAR="..." Type="charge"&gt;
 *       &lt;Param Name="precision" Value="2"/&gt;
 *     &lt;/Plugin&gt;
 *   &lt;/Plugins&gt;
 *   &lt;Matching ID="match" Type="0" StereoSearch="true" .../&gt;
 *   &lt;Dissimilarity ID="dissimilarity" Descriptors="ChemicalFingerprint"/&gt;
 *   &lt;Variables&gt;&lt;Variable ID="x" Value="CC(=O)O"/&gt;&lt;/Variables&gt;
 * &lt;/Evaluator&gt;
 * </pre>
 * Function classes are Chemical Terms functions (JEP functions); a function with Args gets them
 * as one String[] constructor argument, or as String arguments one by one.
 */
public class EvaluatorConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_MATCH_CLASS = "beldetia.jep.function.Match";
    private static final String DEFAULT_DISSIMILARITY_CLASS = "beldetia.jep.function.Dissimilarity";
    private static final String PLUGIN_FUNCTION_CLASS = "beldetia.jep.function.PluginFunction";

    /**
     * funtab, functionData and functionParameterData are all filled under the same ID in
     * addFunction, so a later element with a repeated ID replaces the earlier one in all three
     * tables.
     */
    private final Hashtable<String, PostfixMathCommandI> funtab =
        new Hashtable<String, PostfixMathCommandI>();
    /**
     * Holds the raw Value attribute strings keyed by ID; nothing here parses them, and a repeated
     * ID keeps the last value.
     */
    private final Hashtable vartab = new Hashtable();
    private final Hashtable<String, CTFunctionData> functionData =
        new Hashtable<String, CTFunctionData>();
    private final Hashtable<String, UserParam[]> functionParameterData =
        new Hashtable<String, UserParam[]>();
    private final HashSet<String> pluginIDs = new HashSet<String>();
    private String workingDir;

    public EvaluatorConfiguration(File configFile, Standardizer standardizer)
    throws ParseException {
        this(configFile.getPath(), null, standardizer);
    }

    /**
     * @param configFilePath the configuration file
     * @param workingDir directory of relative file names in the configuration, <code>null</code>:
     * the directory of the configuration file
     */
    public EvaluatorConfiguration(String configFilePath, String workingDir,
            Standardizer standardizer) throws ParseException {
        File file = new File(configFilePath);
        // With no workingDir given, relative names resolve against the configuration file's
        // directory; for a bare name such as "evaluator.xml", File.getParent gives null, so the
        // functions get a null directory.
        this.workingDir = workingDir != null ? workingDir : file.getParent();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Parsing and init both run inside the try, so the stream is closed in finally even
            // when init throws a ParseException.
            init(parse(in), standardizer);
        } catch (IOException ex) {
            throw exception("Can not read configuration " + configFilePath, ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    throw exception("Can not close configuration " + configFilePath, ex);
                }
            }
        }
    }

    /**
     * workingDir stays null on this path, so match and dissimilarity functions get a null
     * directory.
     */
    public EvaluatorConfiguration(InputStream in, Standardizer standardizer)
    throws ParseException {
        init(parse(in), standardizer);
    }

    /**
     * The element is used as the root as given; the Evaluator lookup in parse is skipped.
     */
    public EvaluatorConfiguration(Element root, String workingDir, Standardizer standardizer)
    throws ParseException {
        this.workingDir = workingDir;
        init(root, standardizer);
    }

    /**
     * Appends the cause's message when it has one, e.g. "Can not read configuration a.xml" plus ":
     * " and the IOException message, and keeps the cause for the stack trace.
     */
    private static ParseException exception(String msg, Throwable cause) {
        ParseException ex = new ParseException(msg + (cause != null && cause.getMessage() != null
                                               ? ": " + cause.getMessage() : ""));
        ex.initCause(cause);
        return ex;
    }

    /**
     * Any failure here, from parser setup, malformed XML or the cast of the found node to Element,
     * is turned into one ParseException.
     */
    private static Element parse(InputStream in) throws ParseException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getDocumentElement();
            NodeList nl = XPathUtil.getFirstNodeListFromPath("Evaluator", root);
            if (nl != null && nl.getLength() > 0) {
                // When XPathUtil yields a non-empty node list for the path Evaluator, its first
                // node becomes the root; otherwise the document element is used as it is.
                return (Element) nl.item(0);
            }
            return root;
        } catch (Exception ex) {
            throw exception("Invalid evaluator configuration", ex);
        }
    }

    private void init(Element root, Standardizer standardizer) throws ParseException {
        List<Element> list = elements(root, "Functions", "Function");
        for (int i = 0; i < list.size(); i++) {
            Element e = list.get(i);
            String cl = e.getAttribute("Class");
            String args = e.getAttribute("Args");
            // An empty or missing Args attribute gives null, which selects the no-argument
            // constructor; "mass, ," gives {"mass"}, which is passed as one String[] or as single
            // Strings.
            String[] a = args.length() > 0 ? split(args) : null;
            addFunction(e, cl, createFunction(cl, a));
        }
        list = elements(root, "Plugins", "Plugin");
        for (int i = 0; i < list.size(); i++) {
            Element e = list.get(i);
            Properties params = new Properties();
            // getElementsByTagName searches all descendants, and only Params that carry a Value
            // attribute become plugin properties.
            NodeList pl = e.getElementsByTagName("Param");
            for (int j = 0; j < pl.getLength(); j++) {
                Element p = (Element) pl.item(j);
                if (p.hasAttribute("Value")) {
                    params.setProperty(p.getAttribute("Name"), p.getAttribute("Value"));
                }
            }
            String jar = e.getAttribute("JAR");
            String type = e.getAttribute("Type");
            // Each plugin is wrapped in the PluginFunction class, built from the plugin class
            // name, the JAR (null when empty), the type (the ID when Type is empty) and the
            // properties; its metadata records the plugin's own Class attribute, not the wrapper.
            PostfixMathCommandI f = createFunction(PLUGIN_FUNCTION_CLASS, null,
                new Class[] {String.class, String.class, String.class, Properties.class},
                new Object[] {e.getAttribute("Class"), jar.length() > 0 ? jar : null,
                              type.length() > 0 ? type : e.getAttribute("ID"), params});
            addFunction(e, e.getAttribute("Class"), f);
            pluginIDs.add(e.getAttribute("ID"));
        }
        // Matching elements are found at any depth, not only under a group element. Only
        // attributes that are present change the SearchAttributes, so absent ones keep that
        // class's defaults.
        NodeList nl = root.getElementsByTagName("Matching");
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            String cl = e.hasAttribute("Class") ? e.getAttribute("Class") : DEFAULT_MATCH_CLASS;
            SearchAttributes sa = new SearchAttributes();
            if (e.hasAttribute("StereoSearch")) {
                sa.setStereoSearch(bool(e, "StereoSearch"));
            }
            if (e.hasAttribute("SubgraphSearch")) {
                sa.setSubgraphSearch(bool(e, "SubgraphSearch"));
            }
            if (e.hasAttribute("ExactAtomMatching")) {
                sa.setExactAtomMatching(bool(e, "ExactAtomMatching"));
            }
            if (e.hasAttribute("ExactStereoMatching")) {
                sa.setExactStereoMatching(bool(e, "ExactStereoMatching"));
            }
            if (e.hasAttribute("OrderSensitiveSearch")) {
                sa.setOrderSensitiveSearch(bool(e, "OrderSensitiveSearch"));
            }
            if (e.hasAttribute("DoubleBondStereoMatchingMode")) {
                sa.setDoubleBondStereoMatchingMode(
                    Integer.parseInt(e.getAttribute("DoubleBondStereoMatchingMode").trim()));
            }
            // Type defaults to 0; a non-numeric Type throws NumberFormatException from parseInt,
            // which is not caught and wrapped like the other failures.
            int type = e.hasAttribute("Type") ? Integer.parseInt(e.getAttribute("Type").trim()) : 0;
            PostfixMathCommandI f = createFunction(cl, null,
                new Class[] {int.class, SearchAttributes.class},
                new Object[] {Integer.valueOf(type), sa});
            // A class that is not a MatchFunction is still registered, but gets no directory,
            // cache flag or standardizer.
            if (f instanceof MatchFunction) {
                MatchFunction mf = (MatchFunction) f;
                mf.setDir(workingDir);
                // A missing Cache attribute reads as "" in DOM, so caching is off unless it is set
                // to true.
                mf.setCached(bool(e, "Cache"));
                if (standardizer != null) {
                    mf.setStandardizer(standardizer);
                }
            }
            addFunction(e, cl, f);
        }
        nl = root.getElementsByTagName("Dissimilarity");
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            String cl = e.hasAttribute("Class") ? e.getAttribute("Class")
                : DEFAULT_DISSIMILARITY_CLASS;
            // Dissimilarity functions are always built with the no-argument constructor; a missing
            // Descriptors attribute yields an empty descriptor array.
            PostfixMathCommandI f = createFunction(cl, null);
            if (f instanceof DissimilarityFunction) {
                DissimilarityFunction df = (DissimilarityFunction) f;
                df.setDir(workingDir);
                df.setDescriptors(split(e.getAttribute("Descriptors")));
            }
            addFunction(e, cl, f);
        }
        list = elements(root, "Variables", "Variable");
        for (int i = 0; i < list.size(); i++) {
            Element e = list.get(i);
            vartab.put(e.getAttribute("ID"), e.getAttribute("Value"));
        }
    }

    private static boolean bool(Element e, String attr) {
        // Absent attributes give "" and so false; the check ignores case and surrounding blanks,
        // so " TRUE " counts as true.
        return "true".equalsIgnoreCase(e.getAttribute(attr).trim());
    }

    /**
     * Splits on commas, trims each piece and drops empty ones: " a, ,b " gives {"a", "b"}, and ""
     * gives an empty array.
     */
    private static String[] split(String s) {
        List<String> list = new ArrayList<String>();
        String[] a = s.split(",");
        for (int i = 0; i < a.length; i++) {
            if (a[i].trim().length() > 0) {
                list.add(a[i].trim());
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Group elements may sit at any depth, but only their direct child elements with the given tag
     * are collected, in document order, group after group.
     */
    private static List<Element> elements(Element root, String group, String name) {
        List<Element> list = new ArrayList<Element>();
        NodeList groups = root.getElementsByTagName(group);
        for (int g = 0; g < groups.getLength(); g++) {
            NodeList nl = groups.item(g).getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                if (n instanceof Element && name.equals(((Element) n).getTagName())) {
                    list.add((Element) n);
                }
            }
        }
        return list;
    }

    private void addFunction(Element e, String cl, PostfixMathCommandI f) {
        String id = e.getAttribute("ID");
        funtab.put(id, f);
        List<UserParam> params = new ArrayList<UserParam>();
        // Params without a Type attribute are left out, so plugin Params that carry only Name and
        // Value do not show up as user parameters.
        NodeList pl = e.getElementsByTagName("Param");
        for (int j = 0; j < pl.getLength(); j++) {
            Element p = (Element) pl.item(j);
            if (p.hasAttribute("Type")) {
                params.add(new UserParam(p.getAttribute("Name"), p.getAttribute("Type"),
                                         bool(p, "Mandatory"), bool(p, "Multiple"),
                                         p.getAttribute("Default")));
            }
        }
        UserParam[] up = params.toArray(new UserParam[params.size()]);
        String description = "";
        NodeList dl = e.getElementsByTagName("Description");
        if (dl.getLength() > 0) {
            // Only the first Description found at any depth under the element is used; without one
            // the description stays empty.
            description = dl.item(0).getTextContent().trim();
        }
        functionParameterData.put(id, up);
        functionData.put(id, new CTFunctionData(id, cl, description, up));
    }

    private static PostfixMathCommandI createFunction(String cl, String[] args)
    throws ParseException {
        if (args == null) {
            // No arguments means the public no-argument constructor is used.
            return createFunction(cl, null, new Class[0], new Object[0]);
        }
        return createFunction(cl, args, new Class[] {String[].class}, new Object[] {args});
    }

    /**
     * Creates a function by the constructor of the given parameter types; for String arguments
     * given one by one, by the constructor of as many String parameters.
     */
    private static PostfixMathCommandI createFunction(String cl, String[] args, Class[] types,
            Object[] values) throws ParseException {
        // The declared parameter types are tried first. If none match and there are String
        // arguments, a constructor with that many String parameters is tried instead, e.g. Args
        // "mass" with no String[] constructor leads to a (String) constructor. With null args a
        // missing constructor is rethrown, and every failure becomes a ParseException.
        try {
            Class c = Class.forName(cl.trim());
            Constructor ctor = null;
            try {
                ctor = c.getConstructor(types);
            } catch (NoSuchMethodException ex) {
                if (args == null) {
                    throw ex;
                }
                Class[] st = new Class[args.length];
                for (int i = 0; i < st.length; i++) {
                    st[i] = String.class;
                }
                ctor = c.getConstructor(st);
                values = args;
            }
            return (PostfixMathCommandI) ctor.newInstance(values);
        } catch (Exception ex) {
            throw exception("Can not create function " + cl, ex);
        }
    }

    /**
     * The vartab and funtab getters hand out the live tables, so changes by callers show up here;
     * the next three getters give shallow copies.
     */
    public Hashtable getVartab() {
        return vartab;
    }

    public Hashtable<String, PostfixMathCommandI> getFuntab() {
        return funtab;
    }

    public Hashtable getFunctionParameterData() {
        return new Hashtable(functionParameterData);
    }

    public Hashtable<String, CTFunctionData> getFunctionData() {
        return new Hashtable<String, CTFunctionData>(functionData);
    }

    public HashSet getPluginIDs() {
        return new HashSet(pluginIDs);
    }

    /**
     * Affects only MatchFunction entries present in funtab, so it has to be called after
     * construction.
     */
    public void setFingerprintGenerator(FingerprintGenerator fpGen) {
        for (Enumeration<PostfixMathCommandI> e = funtab.elements(); e.hasMoreElements();) {
            PostfixMathCommandI f = e.nextElement();
            if (f instanceof MatchFunction) {
                ((MatchFunction) f).setFingerprintGenerator(fpGen);
            }
        }
    }

    /**
     * Sets the environment on each ChemFunction in funtab; other PostfixMathCommandI entries are
     * skipped.
     */
    public void setLicenseEnvironment(String env) {
        for (Enumeration<PostfixMathCommandI> e = funtab.elements(); e.hasMoreElements();) {
            PostfixMathCommandI f = e.nextElement();
            if (f instanceof ChemFunction) {
                ((ChemFunction) f).setLicenseEnvironment(env);
            }
        }
    }
}
