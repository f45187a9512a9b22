/*
 * Builds a Chemical Terms expression evaluator by stacking configuration layers into one shared
 * variable table and several function tables, then compiles expressions against them. Each
 * constructor loads, in this order, the built-in resource, the config directory, the user dotfile
 * and an optional explicit file or XML element. It then loads functional-group queries, optional
 * named molecules and scripts, so later sources overwrite variables of the same name. compile
 * creates a fresh ChemJEP, seeds it with those variables, merges the layers' functions in
 * increasing priority and binds each function back to that ChemJEP and this Evaluator. main is a
 * command-line front end that compiles one expression and evaluates it once, or for each input
 * molecule, writing text, tagged molecules, result molecules or only the matching molecules.
 */
package beldetia.jep;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jep.context.MolContext;
import beldetia.marvin.util.ExternalFileLoader;
import beldetia.marvin.version.VersionInfo;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.SymbolTable;
import org.nfunk.jep.function.PostfixMathCommandI;
import beldetia.struc.Molecule;
import beldetia.util.CLQ;
import beldetia.util.ConfigUtils;
import beldetia.util.DotfileUtil;
import beldetia.util.StringUtil;
import beldetia.util.XPathUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represents an extensible Java-based math parser especially in CTs.<br>
 * Use this to evaluate mathematical expressions at runtime. The parser can be
 * extended by adding new functions and variables on the fly.
 */
public class Evaluator implements Serializable {

    /**
     * Platform line separator used to build every help text, so printed help uses native line
     * endings.
     */
    private static final String lineSep = System.getProperty("line.separator");
    /**
     * Printed by main when there are no arguments or -h is given; built once when the class loads.
     */
    private static final String helptext =
        lineSep+
        "Evaluator, (C) 1999-2011 Example Ltd."+lineSep+
        "version "+VersionInfo.MARVIN_VERSION+lineSep+
        "Evaluates Chemical Terms expressions."+lineSep+
        lineSep+
        "Usage:"+lineSep+
        "  evaluate [options] [input file(s)]"+lineSep+
        lineSep+
        "Options:"+lineSep+
        "  -h, --help                          this help message"+lineSep+
        "  -l, --list-functions                list Chemical Terms functions"+lineSep+
        lineSep+
        "Input Options:"+lineSep+
        "  -c, --config <filepath>             configuration XML file"+lineSep+
        "                                      (if omitted then default"+lineSep+
        "                                      configuration is applied)"+lineSep+
        "  -n, --no-input-mol                  expression should be evaluated"+lineSep+
        "                                      without input molecule"+lineSep+
        "  -e, --expr-string <str|filepath>    expression string or file"+lineSep+
        lineSep+
        "Output Options:"+lineSep+
        "  -o, --output <filepath>             output file path (default: stdout)"+lineSep+
        "  -g, --ignore-error                  continue with next molecule on error"+lineSep+
        "  -v, --verbose                       verbose output"+lineSep+
        "  -C, --clean <dim[:opts]>            clean output molecules (dim: 2 or 3)"+lineSep+
        "                                      with options"+lineSep+
        "                                      (default: t2000 - time limit: 2 sec)"+lineSep+
        "           (see http://www.vendor.example/marvin/help/sci/cleanoptions.html)"+lineSep+
        "  -f, --format <format>               output format if result is molecule"+lineSep+
        "                                      (default: smiles or smarts)"+lineSep+
        "                                      (ignores the output options below)"+lineSep+
        "  -x, --extract <format>              extract mode: write exactly those"+lineSep+
        "                                      molecules in the specified format that"+lineSep+
        "                                      satisfy the input boolean expression"+lineSep+
        "                                      (ignores the output options below)"+lineSep+
        "  -p, --precision <precision>         max. number of fractional digits"+lineSep+
        "                                      in the output (default: 2)"+lineSep+
        "  -S, --sdf-output                    SDF output (otherwise text output)"+lineSep+
        "  -t, --tag                           name of the SDFile tag to store the"+lineSep+
        "                                      evaluation result (default: CALC)"+lineSep+
        "  -i, --include-expr                  output expression string"+lineSep+
        lineSep+
        "Examples:"+lineSep+
        "  evaluate -e \"charge(2)\" m.mol"+lineSep+
        "  evaluate -e \"mass() > 200\" -x sdf -o o.sdf m.sdf"+lineSep+
        "  evaluate -e \"markushEnumerations()\" -f mrv -C 2:t5000 m.mrv"+lineSep+
        "  evaluate -e chemterm.txt -c Evaluator.xml -S -t TERM -o o.sdf m.sdf"+lineSep;

    /**
     * Reference appended after the function list in the -l output.
     */
    private static final String EVALUATOR_TABLES_URL = "http://www.vendor.example/marvin/help/chemicalterms/EvaluatorTables.html";
    /**
     * Prepended by getChemicalTermsFunctionListHelp before the wrapped list of function names.
     */
    private static final String CHEMICAL_TERMS_FUNCTION_LIST_HELP_HEADER = lineSep+
        "Evaluator, (C) 1999-2011 Example Ltd."+lineSep+
        "version "+VersionInfo.MARVIN_VERSION+lineSep+lineSep+
        "List of Chemical Terms functions: "+lineSep+lineSep;
    private static final String CHEMICAL_TERMS_FUNCTION_LIST_HELP_FOOTER =
        lineSep+lineSep+
        "See: "+EVALUATOR_TABLES_URL+lineSep;
    /**
     * Column width given to StringUtil.convertToMultiLine, which wraps the comma-separated
     * function list at spaces.
     */
    private static final int MAX_LINE_LENGTH = 79;
    
    /**
     * Looked up in three places by loadDefaultConfigurations: next to this class on the classpath,
     * under CONFIG_DIR, and in the user dotfile folder for the major version.
     */
    public static final String EVALUATOR_DEFAULTS_FILE = "evaluator.xml";

    public static final String EVALUATOR_NAMED_MOLS_FILE = "mols.smarts";

    /**
     * Directory prefix handed to ExternalFileLoader for the external configuration file.
     */
    public static final String CONFIG_DIR = "config";

    /**
     * script file that stores predefined VARIABLES and FUNCTIONS
     */
    public static final String EVALUATOR_SCRIPT_FILE = "jep.script";

    /**
     * SDF tag, which is used to store the result of the evaluation during the
     * execution of the <code>evaluate</code> program on SDF file.
     */ 
    public static final String DEFAULT_TAG_NAME = "CALC";
    /**
     * The three functional-group sources read in turn by loadFunctionalGroups; entries from a
     * later source replace same-named entries from an earlier one.
     */
    private static final String FUNCTIONAL_GROUPS_RESOURCE_PATH =
        "/beldetia/marvin/templates/functionalgroups.cxsmi";
    private static final String FUNCTIONAL_GROUPS_CONFIG_DIR_PATH =
        "config" + "/" + "marvin/templates/functionalgroups.cxsmi";
    private static final String FUNCTIONAL_GROUPS_USER_HOME_DIR_PATH =
        "marvin" + "/" + "templates/functionalgroups.cxsmi";

    /**
     * Accepts names that start with "mols" and do not end with "~", e.g. "mols.smarts" passes,
     * "mols.smarts~" and "named.smarts" do not.
     */
    private static FilenameFilter molsFilenameFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith("mols") && (!name.endsWith("~"));
            }
        };
    
    /**
     * Configuration layers in increasing priority; any of them is null when its source was absent.
     * compile and the get* methods merge them in this order, so a function in config replaces one
     * with the same name in userConfig, which replaces externalConfig, which replaces
     * builtInConfig.
     */
    private EvaluatorConfiguration builtInConfig;
    private EvaluatorConfiguration externalConfig;
    private EvaluatorConfiguration userConfig;
    private EvaluatorConfiguration config;
    /**
     * Shared variable table filled by each layer's vartab, the functional groups, named molecules
     * and script results; a later put replaces an earlier value under the same name.
     */
    private SymbolTable symtab;
    /**
     * Maps a normalized functional-group name to its R-group representation; only names with a
     * non-empty representation get an entry.
     */
    private Hashtable<String,String> functionalGroupDisplayMolTable;
    private boolean verbose;
    /**
     * Pushed into every present layer at each compile call; starts empty.
     */
    private String licenseEnvironment;

    /**
     * Creates an <code>Evaluator</code>.
     * @throws ParseException if error occurs during reading the content of
     * the default Evaluator configuration files.
     */
    public Evaluator() throws ParseException {
        // The casts pick the (File, Standardizer) overload, since a bare null would also match the
        // String overload.
        this((File)null, (Standardizer)null);
    }

    /**
     * Creates an <code>Evaluator</code>.
     * @throws ParseException if error occurs during reading the content of
     * the default Evaluator configuration files.
     */
    public Evaluator(Standardizer standardizer) throws ParseException {
        this((File)null, standardizer);
    }

    /**
     * Creates an <code>Evaluator</code>.
     * @throws ParseException if error occurs during reading the content of
     * the default configuration files or <code>configFile</code>.
     */
    public Evaluator(File configFile) throws ParseException {
        // Resolves to the (File, Standardizer) constructor because configFile is typed File.
        this(configFile, null);
    }

    /**
     * Creates an <code>Evaluator</code>.
     * @throws ParseException if error occurs during reading the content of
     * the default configuration files or <code>configFilePath</code>.
     */
    public Evaluator(String configFilePath) throws ParseException {
        this(configFilePath, null);
    }

    /**
     * Creates an <code>Evaluator</code>.
     * @throws ParseException if error occurs during reading the content of
     * the default configuration files or <code>configFile</code>.
     */
    public Evaluator(File configFile, Standardizer standardizer)
    throws ParseException {
        this(configFile, standardizer, null, null);
    }

    /**
     * Creates an <code>Evaluator</code>.
     * @throws ParseException if error occurs during reading the content of
     * the default configuration files or <code>configFile</code>.
     */
    public Evaluator(File configFile, Standardizer standardizer,
            MolImporter namedMols, String script) throws ParseException {
        // Fields are set first because loadDefaultConfigurations and the loaders below write into
        // symtab and functionalGroupDisplayMolTable.
        symtab = new ChemSymbolTable();
        functionalGroupDisplayMolTable = new Hashtable<String,String>();
        verbose = false;
        licenseEnvironment = "";
        // Default layers come before the explicit file so its variables overwrite same-named
        // defaults in symtab.
        loadDefaultConfigurations(standardizer);
        if (configFile != null)
        {
            config = new EvaluatorConfiguration(configFile, standardizer);
            symtab.putAll(config.getVartab());
        }

        // The IOException is turned into a ParseException so the constructor throws one checked
        // type; the message is the exception's toString.
        try {
            loadFunctionalGroups();
        } catch (IOException ex) {
            throw new ParseException(String.valueOf(ex));
        }
        
        // Named molecules go in after the functional groups, so a named group replaces a
        // functional-group query with the same name.
        if (namedMols != null)
        {
            loadNamedMols(namedMols, standardizer);
        }
        
        // A given script replaces the default scripts entirely: e.g. passing "" runs nothing,
        // since runScript returns on an empty string, and neither jep.script is read.
        if (script == null) {
        	runDefaultScripts();
        }
        else {
        	runScript(script);
        }
    }

    /**
     * Creates an <code>Evaluator</code>.
     * @throws ParseException if error occurs during reading the content of
     * the default configuration files or <code>expert</code>.
     */
    Evaluator(Element expert, String serverWorkingDir, Standardizer standardizer)
    throws ParseException {
        // Used by main: the layer comes from an XML element plus the directory passed as
        // serverWorkingDir; there are no named molecules and the default scripts always run.
        symtab = new ChemSymbolTable();
        functionalGroupDisplayMolTable = new Hashtable<String,String>();
        verbose = false;
        licenseEnvironment = "";
        loadDefaultConfigurations(standardizer);

        if (expert != null)
        {
            config = new EvaluatorConfiguration(expert, serverWorkingDir, standardizer);
            symtab.putAll(config.getVartab());
        }

        try {
            loadFunctionalGroups();
        } catch (IOException ex) {
            throw new ParseException(String.valueOf(ex));
        }
        
        runDefaultScripts();
    }

    /**
     * Creates an <code>Evaluator</code>.
     * @throws ParseException if error occurs during reading the content of
     * the default configuration files or <code>configFilePath</code>.
     */
    public Evaluator(String configFilePath, Standardizer standardizer)
    throws ParseException {
        this(configFilePath, standardizer, null, null);
    }

    /**
     * Creates an <code>Evaluator</code>.
     * @throws ParseException if error occurs during reading the content of
     * the default configuration files or <code>configFilePath</code>.
     */
    public Evaluator(String configFilePath, Standardizer standardizer,
            MolImporter namedMols, String script) throws ParseException {
        symtab = new ChemSymbolTable();
        functionalGroupDisplayMolTable = new Hashtable<String,String>();
        verbose = false;
        licenseEnvironment = "";
        loadDefaultConfigurations(standardizer);

        if (configFilePath != null)
        {
            // The path variant passes null as the middle argument of EvaluatorConfiguration.
            config = new EvaluatorConfiguration(configFilePath, null, standardizer);
            symtab.putAll(config.getVartab());
        }

        try {
            loadFunctionalGroups();
        } catch (IOException ex) {
            throw new ParseException(String.valueOf(ex));
        }
        
        if (namedMols != null)
        {
            loadNamedMols(namedMols, standardizer);
        }
        
        if (script == null) {
        	runDefaultScripts();
        }
        else {
        	runScript(script);
        }
    }

    /**
     * Takes effect at the next compile, which copies it into each present configuration layer.
     */
    public void setLicenseEnvironment(String le) {
        licenseEnvironment = le;
    }

    /**
     * Each of the three sources is optional; every one that loads adds its vartab to symtab, so
     * the user dotfile's variables win over the external ones, which win over the built-in ones.
     */
    private void loadDefaultConfigurations(Standardizer standardizer)
    throws ParseException {
        InputStream stream = null;

        // built-in configuration resource
        try {
            // Resolved relative to this class's package; a null stream leaves builtInConfig null.
            stream = Evaluator.class.getResourceAsStream(EVALUATOR_DEFAULTS_FILE);

            if (stream != null) {
                builtInConfig = new EvaluatorConfiguration(stream, standardizer);
                symtab.putAll(builtInConfig.getVartab());
            }

        } finally {
            // An IOException on close is rethrown as ParseException; thrown from finally, it
            // replaces any exception already leaving the try block.
            try {
                if (stream != null) {
                    stream.close();
                }
            }
            catch (IOException ex) {
                throw new ParseException(String.valueOf(ex));
            }
        }

        // config directory outside the jar
        try {
            // A null stream from the loader leaves externalConfig unset.
            stream = (new ExternalFileLoader(
                            CONFIG_DIR + "/" + Evaluator.EVALUATOR_DEFAULTS_FILE)
                        .openFileOutJar());

            if (stream != null) {
                externalConfig = new EvaluatorConfiguration(stream, standardizer);
                symtab.putAll(externalConfig.getVartab());
            }
        } catch (SecurityException ex) {
            // Access errors are only reported; construction goes on without this layer.
            System.err.println("Can not load file: " + CONFIG_DIR + "/" + Evaluator.EVALUATOR_DEFAULTS_FILE + ". Access denied.");
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            }
            catch (IOException ex) {
                throw new ParseException(String.valueOf(ex));
            }
        }

        // System property user.home
        try {
            // The user file lives in a folder named after the major version inside the dotfile
            // directory.
            File dotFile = DotfileUtil.getDotFile(VersionInfo.MARVIN_MAJOR_VERSION + File.separator + EVALUATOR_DEFAULTS_FILE);
            stream = new BufferedInputStream(new FileInputStream(dotFile));

            if (stream != null) {
                userConfig = new EvaluatorConfiguration(stream, standardizer);
                symtab.putAll(userConfig.getVartab());
            }
        }
        catch (FileNotFoundException ex) {
            // the user configuration is optional
        }
        catch (SecurityException ex) {
            System.err.println("Access denied: read user.home property");
        }
        finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            }
            catch (IOException ex) {
                throw new ParseException(String.valueOf(ex));
            }
        }
    }

    /**
     * Reads the classpath, config-directory and user-home copies in that order; a missing source
     * yields a null stream, which loadFunctionalGroupsFromStream skips.
     */
    private void loadFunctionalGroups() throws IOException {
        loadFunctionalGroupsFromStream(ConfigurationReader.getResourceAsStream(
            Evaluator.class,
            FUNCTIONAL_GROUPS_RESOURCE_PATH));
        loadFunctionalGroupsFromStream(ConfigurationReader.getConfigAsStream(
            FUNCTIONAL_GROUPS_CONFIG_DIR_PATH));
        loadFunctionalGroupsFromStream(ConfigurationReader.getUserConfigAsStream(
            FUNCTIONAL_GROUPS_USER_HOME_DIR_PATH));
    }

    /**
     * Consumes the stream to its end and always closes it, also when parsing fails.
     */
    private void loadFunctionalGroupsFromStream(InputStream in) throws IOException {
        if (in == null) {
            return;
        }
        try {
            FunctionalGroupIterator fgIt = new FunctionalGroupIterator(in);
            while (fgIt.hasNext()) {
                FunctionalGroup fg = fgIt.next();
                // Trims, then replaces each space with "_", e.g. " acyl halide " becomes
                // "acyl_halide", so a multi-word name is stored as one token.
                String fgName = fg.getName().trim().
                    replaceAll(" ", "_");
                // The group's query is the variable value under the normalized name.
                symtab.put(fgName, fg.getQuery());
                // A null or empty representation leaves any entry from an earlier source in place.
                if (fg.getRgroupRepresentation()!=null &&
                        fg.getRgroupRepresentation().length()>0) {
                    functionalGroupDisplayMolTable.put(fgName, fg.getRgroupRepresentation());
                }
            }
        } finally {
            if (in!=null) {
                in.close();
            }
        }
    }

    /**
     * Reads every molecule from the importer; an unnamed molecule joins the group of the last
     * named one, and the importer is closed afterwards whatever happens.
     */
    private void loadNamedMols(MolImporter namedMols, Standardizer standardizer)
    throws ParseException {
        if (namedMols == null) {
            return;
        }
        
        Hashtable vartab = new Hashtable();
        try {
            Molecule mol = null;
            String name = null;

            namedMols.setQueryMode(true);
            while ((mol = namedMols.read()) != null) {
                String currentName = mol.getName();
                // Name carry-over, e.g. molecules named "acid", "", "base" put the first two under
                // "acid" and the third under "base".
                if (currentName.length() > 0)
                {
                    name = currentName;
                }

                // Can only happen when the first molecule read has an empty name.
                if (name == null)
                {
                	throw new ParseException("Molecule without group name\n" + mol.toFormat(namedMols.getFormat()));
                }

                // Standardizing before export makes the stored SMARTS reflect the standardized
                // form.
                if (standardizer != null)
                {
                	standardizer.standardize(mol);
                }
                // Each molecule is kept as a SMARTS string written with the "u" option.
                String value = mol.toFormat("smarts:u");

                // One molecule per name stays a plain String; a second turns it into a HashSet
                // holding both, and further ones join the set. E.g. acid:A, acid:B gives {A, B};
                // acid:A, acid:A gives a set holding only A.
                Object var = vartab.get(name);
                if (var == null)
                {
                    vartab.put(name, value);
                }
                else
                {
                    if (var instanceof HashSet)
                    {
                        ((HashSet)var).add(value);
                    }
                    else
                    {
                        HashSet set = new HashSet();
                        set.add(var);
                        set.add(value);
                        vartab.put(name, set);
                    }
                }
            }
            // The table is merged only after every read succeeds, so a failure leaves symtab
            // untouched by this call.
            symtab.putAll(vartab);
        }
        catch (IOException ex) {
            throw new ParseException(String.valueOf(ex));
        }
        catch (RuntimeException ex) {
            // Runtime exceptions pass through unchanged rather than being wrapped by the generic
            // branch below.
            throw ex;
        }
        catch (Exception ex) {
            throw new ParseException(String.valueOf(ex));
        }
        finally {
            if (namedMols != null) {
                try {
                    namedMols.close();
                }
                catch (IOException ex) {
                    throw new ParseException(String.valueOf(ex));
                }
            }
        }
    }

    /**
     * Runs the built-in script and then the user script; each merges its results into symtab, so
     * the user script sees what the built-in one defined.
     */
    private void runDefaultScripts() throws ParseException {
        InputStream stream = null;

        // built-in script resource
        try {
            stream = Evaluator.class.getResourceAsStream(EVALUATOR_SCRIPT_FILE);

            if (stream != null) {
                // The whole resource is read into one string before running.
                runScript(ConfigUtils.getContent(new BufferedReader(new InputStreamReader(stream))));
            }
        }
        catch (IOException ex) {
            throw new ParseException(String.valueOf(ex));
        }
        finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            }
            catch (IOException ex) {
                throw new ParseException(String.valueOf(ex));
            }
        }

        // System property user.home
        BufferedReader reader = null;
        try {
            // The user script sits in the major-version folder of the dotfile directory; a missing
            // file is silently skipped.
            File dotFile = DotfileUtil.getDotFile(VersionInfo.MARVIN_MAJOR_VERSION + File.separator + EVALUATOR_SCRIPT_FILE);
            reader = new BufferedReader(new FileReader(dotFile));
            runScript(ConfigUtils.getContent(reader));
        }
        catch (FileNotFoundException ex) {
            // the user script is optional
        }
        catch (IOException ex) {
            throw new ParseException(String.valueOf(ex));
        }
        catch (SecurityException ex) {
            System.err.println("Access denied: read user.home property");
        }
        finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            }
            catch (IOException ex) {
                throw new ParseException(String.valueOf(ex));
            }
        }
    }

    /**
     * Newlines become ';', so "a=1\nb=a+1" compiles as "a=1;b=a+1". It is evaluated with no
     * context, then the ChemJEP's symbol table is copied into symtab so assignments persist for
     * later compiles. An empty script returns at once; a null one throws NullPointerException.
     */
    public void runScript(String motifScript) throws ParseException {
        if (motifScript.equals("")) {
            return;
        }
        ChemJEP chemJEP = compile(motifScript.replace('\n', ';'));
        chemJEP.evaluate(null);
        // Copies every symbol, including those seeded from symtab by compile, so values changed by
        // the script overwrite the old ones.
        symtab.putAll(chemJEP.getSymbolTable());
    }

    /**
     * Starts from the built-in layer's table and lets each later layer override same keys; with no
     * layers it returns an empty table.
     */
    public Hashtable getFunctionParameterData() throws ParseException {
        Hashtable ht = new Hashtable();

        if (builtInConfig != null) {
         ht = builtInConfig.getFunctionParameterData();
        }        
        if (externalConfig != null) {
         ht.putAll(externalConfig.getFunctionParameterData());
        }
        if (userConfig != null) {
         ht.putAll(userConfig.getFunctionParameterData());
        }
        if (config != null) {
            ht.putAll(config.getFunctionParameterData());
        }
        return ht;
    }

    public String[] getPluginIDs() throws ParseException {
        // Union of every layer's plugin IDs; duplicates collapse, and the array order follows
        // HashSet iteration, not layer order.
        HashSet pluginIDs = builtInConfig != null ? builtInConfig.getPluginIDs() : new HashSet();
        HashSet extPluginIDs = externalConfig != null ? externalConfig.getPluginIDs() : new HashSet();
        HashSet userPluginIDs = userConfig != null ? userConfig.getPluginIDs() : new HashSet();
        HashSet configPluginIDs = config != null ? config.getPluginIDs() : new HashSet();

        pluginIDs.addAll(extPluginIDs);
        pluginIDs.addAll(userPluginIDs);
        pluginIDs.addAll(configPluginIDs);
        
        String[] retval = new String[pluginIDs.size()];
        return (String[])pluginIDs.toArray(retval); 
    }

    /**
     * Same layering as getFunctionParameterData: later layers override function data of the same
     * name.
     */
    public Hashtable<String, CTFunctionData> getFunctionData() throws ParseException {
        Hashtable<String, CTFunctionData> ht = new Hashtable<String, CTFunctionData>();
        if (builtInConfig != null) {
         ht = builtInConfig.getFunctionData();
        }        
        if (externalConfig != null) {
         ht.putAll(externalConfig.getFunctionData());
        }
        if (userConfig != null) {
         ht.putAll(userConfig.getFunctionData());
        }
        if (config != null) {
            ht.putAll(config.getFunctionData());
        }
        return ht;
    }

    public SymbolTable getSymbolTable() {
        // Returns the live table, so changes a caller makes are seen by later compile calls.
        return symtab;
    }

    public Hashtable<String,String> getFunctionalGroupDisplayMolTable() {
        return functionalGroupDisplayMolTable;
    }

   /**
    * Sets the FingerprintGenerator instance to use for creating fingerprints.
    * @param fpGen Fingerprint generator instance.
    */
    public void setFingerprintGenerator(FingerprintGenerator fpGen) {
        // The generator is handed to every layer that is present.
        if (builtInConfig != null) {
         builtInConfig.setFingerprintGenerator(fpGen);
        }        
        if (externalConfig != null) {
         externalConfig.setFingerprintGenerator(fpGen);
        }
        if (userConfig != null) {
         userConfig.setFingerprintGenerator(fpGen);
        }
        if (config != null) {
            config.setFingerprintGenerator(fpGen);
        }
    }

    /**
     * Sets the verbose state of this <code>Evaluator</code>.
     * @param verbose Set TRUE to run in verbose state.
     */
    public void setVerbose(boolean verbose) {
        // Read by compile, which then turns traversal on for each new ChemJEP.
        this.verbose = verbose;
    }

    /**
     * Creates a <code>ChemJEP</code> from an expression. It is used like the
     * following: </p>
     * <pre>
     * ChemJEP jep = evaluator.compile("charge(2)");
     * </pre>
     *
     * @param expression the expression, which must be compiled
     * @return a <code>ChemJEP</code> compiled from the input expression
     * @throws ParseException if an error occurs during the creation of the
     * <code>ChemJEP</code>
     */
    public ChemJEP compile(String expression) throws ParseException {
        return compile(expression, null);
    }

    /**
     * Creates a <code>ChemJEP</code> from an expression and sets the context
     * class of the returned <code>ChemJEP</code> to <code>context</code>. It
     * is used like the following:</p>
     * <pre>
     * ChemJEP jep = evaluator.compile("charge(2)", MolContext.class);
     * </pre>
     * @see MolContext
     *
     * @param expression the expression, which must be compiled
     * @return a <code>ChemJEP</code> compiled from the input expression
     * @throws ParseException if an error occurs during the creation of the
     * <code>ChemJEP</code>
     */
    public ChemJEP compile(String expression, Class context)
    throws ParseException {
        return compile(expression, context, null);
    }

    /**
     * Creates a <code>ChemJEP</code> from an expression and sets its context
     * class to <code>context</code> and its symbol table to <code>symtab</code>.
     * Both input parameters can be <code>null</code>, and can be used like
     * described for <code>compile(String, Class)</code> and
     * <code>setSymbolTable()</code> method of <code>ChemJEP</code>..
     * @see ChemJEP
     * @see ChemJEP#setSymbolTable(SymbolTable)
     *
     * @param expression the expression, which must be compiled
     * @param context the <code>Class</code> of the context instance
     * @param symtab the symbol table, which must be set in the <code>ChemJEP</code>
     * @return a <code>ChemJEP</code> compiled from the input expression
     * @throws ParseException if an error occurs during the creation of the
     * <code>ChemJEP</code>
     * @see ChemJEP
     */
    public ChemJEP compile(String expression, Class context, SymbolTable symtab)
    throws ParseException {
        // Each call builds a new ChemJEP, so separately compiled expressions share only the
        // variables and function objects given to them here.
        ChemJEP chemJEP = new ChemJEP(context);
        if (verbose) {
         chemJEP.setTraverse(true);
        }
        // With no table given, every entry of this Evaluator's symtab is added as a variable
        // object; a given table is installed as is and these variables are not added.
        if (symtab == null) {
            addVariables(chemJEP, this.symtab);
        }
        else {
            chemJEP.setSymbolTable(symtab);
        }

        Hashtable functions = null;
        // The function table is built only if at least one layer exists; putAll in layer order
        // lets the higher-priority layer win on a name clash.
        if( builtInConfig != null || externalConfig != null || userConfig != null ||  config != null){
        	functions = new Hashtable();
            if( builtInConfig != null ) {
                // The license environment is set on a layer before its function table is read.
                builtInConfig.setLicenseEnvironment(licenseEnvironment);
            	functions.putAll(builtInConfig.getFuntab());
            }
            if( externalConfig != null ) {
                externalConfig.setLicenseEnvironment(licenseEnvironment);
            	functions.putAll(externalConfig.getFuntab());
            }
            if( userConfig != null ) {
                userConfig.setLicenseEnvironment(licenseEnvironment);
            	functions.putAll(userConfig.getFuntab());
            }
            if( config != null ) {
                config.setLicenseEnvironment(licenseEnvironment);
            	functions.putAll(config.getFuntab());
            }

        }

        // Before registration, each ChemFunction is pointed at this new ChemJEP and each
        // EvaluatorFunction at this Evaluator.
        if( functions != null ) {
        	Enumeration keys = functions.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                PostfixMathCommandI pf = (PostfixMathCommandI)functions.get(key);
                if( pf instanceof ChemFunction )
                 ((ChemFunction)pf).setJEP(chemJEP);
                if( pf instanceof EvaluatorFunction ) {
                 ((EvaluatorFunction)pf).setEvaluator(this);
                }

                chemJEP.addFunction(key, pf);
            }
        }
        // Compiled last, after all variables and functions are registered, so names in the
        // expression can resolve.
        chemJEP.compile(expression);
        return chemJEP;
    }

    /**
     * Keys are cast to String; each value is added as an object variable without conversion.
     */
    private static void addVariables(ChemJEP jep, Hashtable vartab) {
        Enumeration vars = vartab.keys();
        while (vars.hasMoreElements()) {
            String key = (String)vars.nextElement();
            jep.addVariableAsObject(key, vartab.get(key));
        }
    }

    /**
     * Opens up to three config sources, collects function IDs from them, wraps the list at
     * MAX_LINE_LENGTH and frames it with header and footer; every non-null stream in the array is
     * closed in finally.
     */
    private static String getChemicalTermsFunctionListHelp() throws Exception {
        StringBuffer strBuff = new StringBuffer(CHEMICAL_TERMS_FUNCTION_LIST_HELP_HEADER);
        InputStream[] inputStreamArray = null;
        try {
            InputStream userDotMarvinInputStream = Evaluator.class.getResourceAsStream(EVALUATOR_DEFAULTS_FILE);
            InputStream userDirInputStream = (new ExternalFileLoader(
                            CONFIG_DIR + "/" + Evaluator.EVALUATOR_DEFAULTS_FILE)
                        .openFileOutJar());
            InputStream userHomeInputStream = null;
            // Here the dotfile is looked up by file name alone and opened only if it exists,
            // leaving a null slot otherwise.
            File dotFile = DotfileUtil.getDotFile(EVALUATOR_DEFAULTS_FILE);
            if (dotFile.exists()) {
                    userHomeInputStream = new BufferedInputStream(new FileInputStream(dotFile));
            }
            inputStreamArray = new InputStream[] {userDotMarvinInputStream, userDirInputStream, userHomeInputStream};
            String functionList = getChemicalTermsFunctionList(inputStreamArray);
            String helpList = StringUtil.convertToMultiLine(functionList, " ", MAX_LINE_LENGTH);
            strBuff.append(helpList);
        } finally {
            if (inputStreamArray!=null) {
                for (int i=0; i<inputStreamArray.length; i++) {
                    InputStream inputStream = inputStreamArray[i];
                    if (inputStream!=null) {
                        inputStream.close();
                    }
                }
            }
        }
        strBuff.append(CHEMICAL_TERMS_FUNCTION_LIST_HELP_FOOTER);
        return strBuff.toString();
    }

    /**
     * Parses each non-null stream as XML and gathers ID attributes from the first
     * Functions/Function and Plugins/Plugin node lists and from every Matching and Dissimilarity
     * element. The set sorts case-insensitively and keeps the first spelling added, e.g. "mass",
     * "Charge", "charge" gives "Charge(), mass()".
     */
    private static String getChemicalTermsFunctionList(InputStream[] evaluatorXMLInputStreamArray)
    throws Exception {
        StringBuffer strBuff = new StringBuffer();
        TreeSet sortedFunctionIDSet = new TreeSet(String.CASE_INSENSITIVE_ORDER);
        Element rootElement = null;
        NodeList functionNodeList = null;
        for (int i=0; i<evaluatorXMLInputStreamArray.length; i++) {
            InputStream evaluatorXMLInputStream = evaluatorXMLInputStreamArray[i];
            if (evaluatorXMLInputStream!=null) {
                rootElement =
                    DocumentBuilderFactory.newInstance().newDocumentBuilder().
                        parse(evaluatorXMLInputStream).
                            getDocumentElement();
                functionNodeList = XPathUtil.getFirstNodeListFromPath("Functions/Function", rootElement);
                addIDsFromNodesListToTreeSet(functionNodeList, sortedFunctionIDSet);
                functionNodeList = XPathUtil.getFirstNodeListFromPath("Plugins/Plugin", rootElement);
                addIDsFromNodesListToTreeSet(functionNodeList, sortedFunctionIDSet);
                functionNodeList = rootElement.getElementsByTagName("Matching");
                addIDsFromNodesListToTreeSet(functionNodeList, sortedFunctionIDSet);
                functionNodeList = rootElement.getElementsByTagName("Dissimilarity");
                addIDsFromNodesListToTreeSet(functionNodeList, sortedFunctionIDSet);
            }
        }
        String currFunctionID;
        for (Iterator it = sortedFunctionIDSet.iterator(); it.hasNext();) {
            currFunctionID = (String)it.next();
            strBuff.append(currFunctionID+"()");
            // The separator goes only between entries, so an empty set yields an empty string.
            if (it.hasNext()) {
                strBuff.append(", ");
            }
        }
        return strBuff.toString();
    }

    private static void addIDsFromNodesListToTreeSet(NodeList nodeList, TreeSet set) {
        // A null list or set adds nothing.
        if (nodeList!=null && set!=null) {
            for (int i=0; i<nodeList.getLength(); i++) {
                set.add(((Element)nodeList.item(i)).getAttribute("ID"));
            }
        }
    }

    /**
     * Converts the input object to <code>String</code>.
     * @see EvaluatorUtils#toString(Object)
     */
    public static String toString(Object obj) {
        // Delegates to EvaluatorUtils; the overloads below do the same with a digit count or a
        // DecimalFormat.
        return EvaluatorUtils.toString(obj);
    }

    /**
     * Converts the input object to <code>String</code>.
     * @see EvaluatorUtils#toString(Object, int)
     */
    public static String toString(Object obj, int digits) {
        return EvaluatorUtils.toString(obj, digits);
    }

    /**
     * Converts the input object to <code>String</code>.
     * @see EvaluatorUtils#toString(Object, DecimalFormat)
     */
    public static String toString(Object obj, DecimalFormat format) {
        return EvaluatorUtils.toString(obj, format);
    }

    /**
     * Parses options, builds an Evaluator from the optional config, compiles the expression with
     * MolContext as context, then evaluates once or for each input molecule.
     */
    public static void main(String[] args) throws Exception {
        CLQ clq = new CLQ(args, null);
        
        
        // Help is checked before any other option, so -h ends the run even when other options are
        // present.
        if (args.length == 0 || clq.lookup("-h", "--help", "", 1, false, false) != null) {
            System.out.println(helptext);
            return;
        }
        
        // Lists functions straight from the config XML files without building an Evaluator.
        if (clq.lookup("-l", "--list-functions", "", 1, false, false) != null) {
            System.out.println(getChemicalTermsFunctionListHelp());
            return;
        }

        CLQ.Parameter param = null;
        param = clq.lookup("-c", "--config", "", 2, false, false);
        File configFile = param != null ? new File(param.getString()) : null;

        boolean useMolecule = !(clq.lookup("-n", "--no-input-mol", "", 1, false, false) != null);
        boolean verbose = clq.lookup("-v", "--verbose", "", 1, false, false) != null;

        param = clq.lookup("-e", "--expr-string", "", 2, false, false);
        String expression = null;
        if (param != null) {
            String exprStrOrFile = param.getString();
            // The -e value is read as a file when such a file exists, otherwise used as the
            // expression text, e.g. a missing "chemterm.txt" would be evaluated as that literal
            // string.
            boolean expressionIsFile = (new File(exprStrOrFile)).exists();
            expression = expressionIsFile ? ConfigUtils.getContent(new BufferedReader(new FileReader(exprStrOrFile))) : exprStrOrFile;
        } else {
            System.out.println("no expression specified");
            return;
        }

        param = clq.lookup("-x", "--extract", "", 2, false, false);
        CLQ.Parameter param2 = clq.lookup("-f", "--format", "", 2, false, false);
        boolean extractMode = param != null;
        // -x wins over -f: when both are given, the extract format is used and -f is ignored.
        String outputFormat = extractMode ? param.getString() : param2 != null ? param2.getString() : null;
        param = clq.lookup("-C", "--clean", "", 2, false, false);
        int cleanDim = 0;
        String cleanOptions = "t2000";
        // First character is the dimension; "2" keeps the default "t2000", "2:" (length 2) sets
        // options to null, "2:t5000" gives "t5000" since substring(2) skips the separator. A
        // non-digit first character makes parseInt throw NumberFormatException.
        if (param != null) {
            String cleanTerm = param.getString();
            int len = cleanTerm.length();
            if (len > 0) {
                cleanDim = Integer.parseInt(cleanTerm.substring(0,1));
                if (len > 2) {
                    cleanOptions = cleanTerm.substring(2);
                } else if (len == 2) {
                    cleanOptions = null;
                }
            }
        }
        
        // true unless -S is given, i.e. plain text output
        boolean sdfOutput = !(clq.lookup("-S", "--sdf-output", "", 1, false, false) != null);
        param      = clq.lookup("-t", "--tag", "", 2, false, false);
        // Defaults to "CALC" when -t is absent.
        String tagName     = param != null ? param.getString() : DEFAULT_TAG_NAME;
        boolean includeExpressionInOutput = clq.lookup("-i", "--include-expr", "", 1, false, false) != null;
        boolean ignoreError = clq.lookup("-g", "--ignore-error", "", 1, false, false) != null;
        param = clq.lookup("-p", "--precision", "", 2, false, false);
        // Maximum fraction digits for results, default 2, e.g. 3.14159 prints as "3.14".
        int precision      = param != null ? param.getInt() : 2;
        // From here on param holds the -o lookup and is not reassigned, so later checks of param
        // != null mean an output file was given and only that file stream gets closed, never
        // stdout.
        param = clq.lookup("-o", "--output", "", 2, false, false);
        PrintStream out = null;
        if (param != null) {
            out = new PrintStream(new BufferedOutputStream(
                                     new FileOutputStream(param.getString())));
        } else {
            out = new PrintStream(new BufferedOutputStream(System.out));
        }

        Element configNode = null;
        String configParent = null;
        // The first "Evaluator" node under the root is used as the configuration element.
        if (configFile != null) {
            Element rootElement =
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configFile).
                getDocumentElement();
            NodeList firstEvaluatorNodeList = XPathUtil.getFirstNodeListFromPath("Evaluator", rootElement);
            configNode = firstEvaluatorNodeList != null ? (Element)firstEvaluatorNodeList.item(0) : null;
            
            // Fall back to the root element if there is no "Evaluator" child.
            configNode = configNode != null ? configNode : rootElement;
            // The file's parent directory is passed as serverWorkingDir to the Evaluator
            // constructor.
            configParent = configFile.getParent();
        }

        // Molecules that may be cleaned or tagged before writing are cloned, so the context keeps
        // evaluating the unchanged input.
        boolean copyMolecule = extractMode || !sdfOutput;
        MolExporter exporter = null;
        // A -x or -f format gets its own exporter; without one, the exporter is null when
        // sdfOutput is true and writes SDF when it is false.
        if (outputFormat != null) {
            exporter = new MolExporter(out, outputFormat);
        } else {
            exporter = sdfOutput ? null : new MolExporter(out, "sdf");
        }
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(precision);
        
        // No standardizer is used by the command-line tool.
        Evaluator evaluator = new Evaluator(configNode, configParent, null);
        evaluator.setVerbose(verbose);
        ChemJEP chemJEP = evaluator.compile(expression, beldetia.jep.context.MolContext.class);
        // Extract and tag output need molecules, so those combinations stop with a message;
        // otherwise the expression is evaluated once with no context.
        if (useMolecule == false) {
            if (extractMode) {
                System.out.println("Extract mode requires input molecules.");
                return;
            } else if (!sdfOutput) {
                System.out.println("SDF output requires input molecules.");
                return;
            }
            try {
                Object result = chemJEP.evaluate(null);
                out.println(includeExpressionInOutput ? 
                                expression + "\n" + EvaluatorUtils.toString(result, df) : 
                                EvaluatorUtils.toString(result, df));
            } finally {
                out.flush();
                // Only a file given by -o is closed; stdout is flushed but left open.
                if (param != null) {
                    out.close();
                }
            }
            return;
        }

        Object result;
        int totalMolCount = 0;
        MolContext molContext = new MolContext();
        // ConfigUtils builds the input importers from the parsed command line.
        MolImporter[] importers = ConfigUtils.getTargetMolImporters(clq);
        try {
            for (int k = 0; k < importers.length; k++) {
                MolImporter importer = importers[k];
                Molecule input;
                // Molecules that failed to read still count, and are reported by their 1-based
                // position across all input files.
                while ((input = ConfigUtils.readMol(importer, ignoreError)) != null) {
                    totalMolCount++;
                    if (ConfigUtils.isReadErrorMol(input)) {
                        System.err.println("Import error when reading molecule " + totalMolCount + ": " +
                                           ConfigUtils.getReadErrorMessage(input));
                    }
                    Molecule mol = copyMolecule ? (Molecule)input.clone() : input;
                    // The context sees the original input, while mol, a clone when copyMolecule
                    // holds, is what gets cleaned and written.
                    molContext.setMolecule(input);
                    if (extractMode) {
                        // Only molecules whose boolean result is true are written. An explicit -C
                        // dimension always cleans; otherwise a 0-dimensional molecule gets 2D
                        // cleaning only if the exporter supports it.
                        if (chemJEP.evaluate_boolean(molContext)) {
                            if (cleanDim != 0) {
                                mol.clean(cleanDim, cleanOptions);
                            } else if (exporter.isCleanable() && mol.getDim() == 0) {
                                mol.clean(2, cleanOptions);
                            }
                            ConfigUtils.writeMol(mol, exporter, ignoreError);
                        }
                    } else {
                        try {
                            result = chemJEP.evaluate(molContext);
                            // Molecule and Molecule[] results go through the exporter, arrays
                            // element by element, each with the same cleaning rule as extract
                            // mode.
                            if (exporter != null && (result instanceof Molecule || result instanceof Molecule[])) {
                                if (result instanceof Molecule) {
                                    Molecule m = (Molecule)result;
                                    if (cleanDim != 0) {
                                        m.clean(cleanDim, cleanOptions);
                                    } else if (exporter.isCleanable() && m.getDim() == 0) {
                                        m.clean(2, cleanOptions);
                                    }
                                    ConfigUtils.writeMol(m, exporter, ignoreError);
                                } else {
                                    Molecule[] mols = (Molecule[])result;
                                    for (int i = 0; i < mols.length; i++) {
                                        if (cleanDim != 0) {
                                            mols[i].clean(cleanDim, cleanOptions);
                                        } else if (exporter.isCleanable() && mols[i].getDim() == 0) {
                                            mols[i].clean(2, cleanOptions);
                                        }
                                        ConfigUtils.writeMol(mols[i], exporter, ignoreError);
                                    }
                                }
                            } else {
                                // Any other result, or any result when there is no exporter,
                                // becomes text formatted with df, optionally preceded by the
                                // expression.
                                String resultStr = includeExpressionInOutput ? 
                                        expression + "\n" + EvaluatorUtils.toString(result, df) : 
                                        EvaluatorUtils.toString(result, df);
                                // When sdfOutput is true, byte[] results are written raw and
                                // others printed as a line. Otherwise the text is stored in the
                                // tag and the molecule is written, with 0-dimensional molecules
                                // cleaned to 2D without checking isCleanable.
                                if (sdfOutput) {
                                    if (result instanceof byte[]) {
                                        out.write((byte[])result, 0, ((byte[])result).length);
                                    } else {
                                        out.println(resultStr);
                                    }
                                } else {
                                    if (result instanceof byte[]) {
                                        System.err.println("Binary result can not be stored in SDF tag.");
                                    } else {
                                        mol.setProperty(tagName, resultStr);
                                        if (cleanDim != 0) {
                                            mol.clean(cleanDim, cleanOptions);
                                        } else if (mol.getDim() == 0) {
                                            mol.clean(2, cleanOptions);
                                        }
                                        ConfigUtils.writeMol(mol, exporter, ignoreError);
                                    }
                                }
                            }
                        } catch (ParseException ex) {
                            // Without -g the exception ends the run, and finally still closes the
                            // output.
                            if (!ignoreError) {
                                throw ex;
                            }
                            // With -g the failed molecule still gets output: an empty line (or the
                            // expression) in text mode, or a tag holding "\n" in tag mode, so
                            // there is one entry per input. The stack trace is then printed.
                            if (sdfOutput) {
                                String resultString = "";
                                if (includeExpressionInOutput) {
                                    resultString = expression + "\n" + resultString; 
                                }
                                out.println(resultString);
                            } else {
                                String molString = "\n";
                                if (includeExpressionInOutput) {
                                    molString = expression + "\n" + molString;
                                }
                                mol.setProperty(tagName, molString);
                                if (cleanDim != 0) {
                                    mol.clean(cleanDim, cleanOptions);
                                } else if (mol.getDim() == 0) {
                                    mol.clean(2, cleanOptions);
                                }
                                ConfigUtils.writeMol(mol, exporter, ignoreError);
                            }
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } finally {
            // When there is an exporter, closing it finishes the run; otherwise the stream is
            // flushed and closed only if it came from -o.
            if (exporter != null) {
                exporter.close();
            } else {
                out.flush();
                if (param != null) {
                    out.close();
                }
            }
        }
    }
}
