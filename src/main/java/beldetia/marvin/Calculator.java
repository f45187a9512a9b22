/*
 * Runs molecule calculations from the command line. At class load it reads plugin definitions from
 * property files. It then splits the argument list into general options and one option group per
 * plugin, builds plugin instances with their output formatters, and streams molecules from files,
 * literal strings or standard input through them. Each molecule reaches consume as an Object array
 * of per-plugin results with the molecule in the last slot, whether it comes from the concurrent
 * processor or the sequential single test loop. consume then writes a table row, SDF tags or MRV
 * molecules. run(CLQ, ...) sets the shared instance state before any molecule is processed. The
 * header is written on the first consumed molecule, and closeOutput runs once after the input is
 * exhausted.
 */
package beldetia.marvin;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginCachedResults;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.CalculatorResultAccess;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginManager;
import beldetia.marvin.plugin.concurrent.DefaultPluginWorkUnit;
import beldetia.marvin.plugin.concurrent.PluginExecutionException;
import beldetia.marvin.plugin.concurrent.ReusablePluginWorkUnit;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.ExternalFileLoader;
import beldetia.struc.Molecule;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;
import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.marvin.CompositeInputProducer;
import beldetia.util.concurrent.marvin.CompositeWorkUnit;
import beldetia.util.concurrent.marvin.MolInputProducer;
import beldetia.util.concurrent.marvin.ReusableInputProducer;
import beldetia.util.concurrent.processors.ConcurrentProcessors;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

/**
 * This class implements the main functionality of the cxcalc command line application.
 * It looks up the plugin classes and configurations, parses the program options
 * and provides I/O; the calculations themselves are implemented in the plugins.
 */
public class Calculator {
	
    /**
     * closeOutput receives mode 1 when this is true and mode 2 otherwise. Only mode 1 closes a
     * table-mode file stream opened with -o, and the mode is also passed to each plugin output's
     * and the exporter's close.
     */
    public static boolean DIRECT_RUN = true;
	/**
	 * Reserved property key for storing the molecule number in multiple
	 * molecule calculations.
	 */
	private static final String MOLCOUNT_PROP = "_MOLCOUNT";
	/**
	 * Number of processors in the system.
	 */
	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	/**
	 * Line separator for console output.
	 */
	private static final String lineSep = System.getProperty("line.separator");
	/**
	 * Help text for Calculator.
	 */
	private static final String helptext =
		lineSep +
		"Calculator, (C) 1998-2011 Example Corp." + lineSep +
		"version " + beldetia.marvin.version.VersionInfo.MARVIN_VERSION + lineSep +
		"Runs various molecule calculations: charge, pKa, logP, etc." + lineSep +
		lineSep +
		"Usage:" + lineSep +
		"  cxcalc [general options] [input files/strings]" + lineSep +
		"       <plugin> [plugin options] [input files/strings]" + lineSep +
		"  cxcalc [general options] [input files]" + lineSep +
		"       <plugin1> [plugin1 options] [input files/strings]" + lineSep +
		"       <plugin2> [plugin2 options] [input files/strings]" + lineSep +
		"       ..." + lineSep +
		"" + lineSep +
		"" + lineSep +
		"General options: " + lineSep +
		"  cxcalc -h, --help              this help message," + lineSep +
		"                                 list of available calculations" + lineSep +
		"  cxcalc <plugin> -h, --help     plugin specific help message" + lineSep +
		"  -o, --output <filepath>        output file path (default: stdout)" + lineSep +
		"  -t, --tag <tag name>           name of the SDFile tag to store the" + lineSep +
		"                                 calculation results, tag name prefix" + lineSep +
		"                                 to default tag names in case of multiple" + lineSep +
		"                                 plugins (default: see plugin help)" + lineSep +
		"  -i, --id <tag name|format>     SDFile tag that stores the molecule ID" + lineSep +
		"                                 if no such tag exists in the input molecule" + lineSep +
		"                                 then molecule ID is the molecule itself" + lineSep +
		"                                 converted to the specified format" + lineSep +
		"                                 (default: ID = molecule index)" + lineSep +
		"  -N, --do-not-display <i|h|ih>  do not display molecule ID and/or" + lineSep +
		"                                 table header (in table output form):" + lineSep +
		"                                 i  - no molecule ID" + lineSep +
		"                                 h  - no table header" + lineSep +
		"                                 ih - neither molecule ID nor table header" + lineSep +
		"  -S, --sdf-output               SDF output with results in SDF tags" + lineSep +
		"  -M, --mrv-output               result molecule output in MRV format" + lineSep +
		"                                 (if neither -S nor -M is specified then" + lineSep +
		"                                 plugin results are written in table form)" + lineSep +
		"  -g, --ignore-error             continue with next molecule on error" + lineSep +
		"  -v, --verbose                  print calculation warnings to the console" + lineSep +
		"" + lineSep;
	/**
	 * Example text for Calculator.
	 */
	private static final String examplestext =
		lineSep +
		"Examples:" + lineSep +
		"  cxcalc mols.sdf charge" + lineSep +
		"  cxcalc -i smiles mols.sdf logP pKa" + lineSep +
		"  cxcalc -S -t myLOGP mols.sdf logp -t increments,logP -p 3" + lineSep +
		"  cxcalc -t my mols.sdf logd -l 3 -u 7 -s 0.5 logp -t increments,logP -p 3" + lineSep;
	/** 
	 * Default help text.
	 */
	private static final String DEFAULT_HELP_TEXT =
		"-h, --help             this help message" + lineSep;
	/** Configuration file of Calculator plugins. */
	private static final String CONFIG_FILE = "calc.properties";
	
	/**
	 * Key whose comma-separated value names further config resources to load. It is removed from
	 * the properties before parsing so it is never taken for a plugin definition.
	 */
	private static final String RCFILES_PROPKEY = "rcfiles";

	/**
	 * Plugin configurations.
	 */
	private static Hashtable plugins = null;
	
    static {

    	try {
    		// On a configuration error the class still loads, with an empty plugin table, so every
    		// later lookup finds no plugin.
    		plugins = readPluginConfig();
    	} catch (PluginException e) {
    		System.err.println("Could not plugin configuration" +
    				" for Calculator: " + e);
    		plugins = new Hashtable();
    	}
    }

    /**
	 * Reads the configuration of recognized Calculator plugins from the config files.
	 * The first character of a plugin definition is the field delimiter, the fields are:
	 * <pre>
	 * [Class name] [Jar file name] [Group] [Parameters] [Tag] [Description] [Help text] [Example text]
	 * </pre>
	 * A "-" stands for a missing class name, jar file name, group or parameter list.
	 * Groups with name starting with <i>&gt;</i> are listed last in the list of
	 * available plugins, with the <i>&gt;</i> removed from the name.
	 */
    private static Hashtable readPluginConfig() throws PluginException {

        // All sources load into one Properties object in this order: the bundled file, the files
        // listed under the rcfiles key, then the external file. A later definition with the same
        // plugin name replaces an earlier one.
        Properties props = new Properties();

        // read standard config
        readConfig(props, "/xjars/" + CONFIG_FILE);

        // read additional config files
        String rcfiles = (String)props.remove(RCFILES_PROPKEY);

        if (rcfiles != null) {
        	StringTokenizer tok = new StringTokenizer(rcfiles, ",");
			while (tok.hasMoreTokens()) {
		        String res = tok.nextToken();
		        // Resource names are made absolute with a leading slash, so "extra.properties" is
		        // looked up as "/extra.properties".
		        if (!res.startsWith("/")) {
		        	res = '/' + res;
		        }
				readConfig(props, res);
			}
        }

        ExternalFileLoader efl = new ExternalFileLoader("plugins/" + CONFIG_FILE);
        // A missing external file gives a null stream and is skipped without a message, unlike
        // bundled resources, whose absence readConfig reports.
        InputStream stream = efl.openFileOutJar();
    	// read external config file
        if (stream != null) {
            readConfig(props, stream, efl.getFilename());
        }

        return readPluginConfig(props);
    }

    /**
     * Reads the plugin information from the properties.
     */
    private static Hashtable readPluginConfig(Properties props) throws PluginException {

        // Fields are optional from the right, and each level supplies its own defaults. For
        // "#Cls#-#-#-" the tokens are Cls, -, -, -, giving class Cls, jar null, group "", param
        // "", and the tag becomes the upper-cased property name. Because StringTokenizer skips
        // empty tokens, two delimiters in a row do not create an empty field.
        Hashtable plugins = new Hashtable();

        for (Enumeration enu = props.propertyNames(); enu.hasMoreElements(); ) {
	        final String name = (String) enu.nextElement();
	        final String value = props.getProperty(name);

	        String class_ = null;
	        String jar = null;
	        String group = null;
	        String param = null;
	        String tag = null;
	        String description = null;
	        String helptext = null;
	        String exampletext = null;

	        // The delimiter is the value's first character, so any character can separate fields
	        // as long as it appears in no field text.
	        String delim = String.valueOf(value.charAt(0));
        	StringTokenizer st = new StringTokenizer(value, delim);
        	if (st.hasMoreTokens()) {
        		class_ = st.nextToken();
        		if (class_.equals("-")) {
        			class_ = null;
        		}
        		if (st.hasMoreTokens()) {
        			jar = st.nextToken();
        			if (jar.equals("-")) {
        				jar = null;
        			}
        			if (st.hasMoreTokens()) {
        				group = st.nextToken();
        				if (group.equals("-")) {
        					group = "";
        				}
        			}
        			if (st.hasMoreTokens()) {
        				param = st.nextToken();
        				if (param.equals("-")) {
        					param = "";
        				}
        				if (st.hasMoreTokens()) {
        					tag = st.nextToken();
        					if (st.hasMoreTokens()) {
        						description = st.nextToken();
        						if (st.hasMoreTokens()) {
        							helptext = st.nextToken();
        							// A blank or "-" help field falls back to the default help
        							// text. getPluginHelpText compares against that exact string
        							// to choose the short form.
        							if (helptext.trim().length() == 0 ||
        								helptext.equals("-")) {
        								helptext = DEFAULT_HELP_TEXT;
        							}
        							if (st.hasMoreTokens()) {
        								exampletext = st.nextToken();
        							}
        						} else {
        							helptext = DEFAULT_HELP_TEXT;
        						}
        					} else {
        						// When the tag is present but the description is not, the
        						// description becomes, for example, "logp calculation" for a
        						// plugin named logp.
        						description = name + " calculation";
        					}
        				} else {
        					tag = name.toUpperCase();
        				}
        			} else {
        				param = "";
        			}
        		}
        	}

        	// A definition must name either a class or a jar. Otherwise the whole configuration
        	// load fails, and the static initializer falls back to no plugins.
        	if (class_ == null && jar == null) {
        		throw new PluginException("No class for plugin: " + name);
        	}
        	PluginConfig p = new PluginConfig(name, class_, jar, group, param, tag, description, helptext, exampletext);
        	// Keys are lower-cased so plugin lookups from the command line, which are also
        	// lower-cased, ignore case.
        	plugins.put(name.toLowerCase(), p);
        }
        return plugins;
    }

    private static void readConfig(Properties props, String filename) throws PluginException {
    	// The resource is resolved relative to PluginManager's class. A missing resource gives a
    	// null stream, and readConfig only warns about it.
    	InputStream stream = Environment.getResourceAsStream(PluginManager.class, filename);
    	readConfig(props, stream, filename);
    }

    /**
     * Loads properties from an input stream.
     */
    private static void readConfig(Properties props, InputStream stream, String filename) throws PluginException {
    	// A missing stream is only a warning. A read failure becomes a PluginException that
    	// carries just the file name.
    	if (stream != null) {
	        try {
	            props.load(new BufferedInputStream(stream));
	        } catch (IOException ex) {
	            throw new PluginException("Could not load config file: " + filename);
	        }
    	} else {
    		System.err.println("Config file not found: " + filename);
    	}
    }

    /**
     * Returns the plugin level help text.
     */
    private static String getPluginHelpText(PluginConfig p) {

    	// The help field holds "name=description" entries separated by ";", and a "\n" inside a
    	// description starts a continuation line. Option names are padded to a common column so
    	// the descriptions line up.
    	StringBuffer buf = new StringBuffer();

        buf.append(lineSep);
        buf.append("Calculator plugin: " + p.name + "." + lineSep + lineSep);

        buf.append(p.description + lineSep + lineSep);
        buf.append("Usage:" + lineSep);
    	buf.append("  cxcalc [general options] [input files/strings] "+p.name+lineSep+
			"[" + p.name + " options]" + " [input files/strings]" + lineSep);

    	buf.append(lineSep);
    	buf.append(p.name + " options: " + lineSep);

    	// The default help text is printed verbatim. Only a custom help field is split into
    	// aligned option rows.
    	if (!p.helptext.equals(DEFAULT_HELP_TEXT)) {
    		StringTokenizer st = new StringTokenizer(p.helptext, ";");
    		int n = st.countTokens() + 1;
    		String[] optionname = new String[n];
    		String[] optiondesc = new String[n];

    		optionname[0] = "-h, --help";
    		optiondesc[0] = "this help message";
    		int i = 1;
    		int m = 0;
	        StringTokenizer stline = null;

	        while (st.hasMoreTokens()) {
	        	String token = st.nextToken();
	        	int eq = token.indexOf('=');
	        	// Every option entry must contain "=". Without one, eq is -1 and substring(0, -1)
	        	// throws.
	        	optionname[i] = token.substring(0, eq);
	        	optiondesc[i] = token.substring(eq + 1);
	        	m = Math.max(eq, m);
	            i++;
	        }

	    	// m is the longest option name plus two. For entries "-a=x" and "-bb=y" the eqs are 2
	    	// and 3, so m = 5. Each row is "  " plus the name padded to m characters. A name of m
	    	// or more characters, such as the fixed "-h, --help" row when m is small, gets no
	    	// padding.
	    	m += 2;
	    	StringBuffer blanks = new StringBuffer("  ");
	        for (i = 0; i < m; i++) {
	        	blanks.append(' ');
	        }
	        // Continuation lines start with 2 + m blanks, the same column where the first
	        // description line begins after "  " and the padded name.
	        String indentstr = new String(blanks);

	        for (i = 0; i < n; i++) {
	        	buf.append("  " + optionname[i]);
	        	for (int k = (m - optionname[i].length()); k > 0; k--) {
	        		buf.append(" ");
	        	}

	        	int j = 0;
	            stline = new StringTokenizer(optiondesc[i], "\n");
	        	while (stline.hasMoreTokens()) {
	        		if (j++ > 0) {
	        			buf.append(indentstr);
	        		}
	        		buf.append(stline.nextToken() + lineSep);
	        	}
	        }

	        buf.append(lineSep +
	        	"Multiple values for the same parameter should be" + lineSep +
	        	"quoted and separated by commas without space" + lineSep +
	        	"(e.g.: -t \"v1,v2,v3\" where v1, v2, v3" + lineSep +
	        	"are the specified values of parameter t)." + lineSep);
    	} else {
    		buf.append("  " + p.helptext);
    	}

    	if (p.exampletext != null) {
    		buf.append(lineSep + "Example:" + lineSep);
    		buf.append("  " + p.exampletext + lineSep);
    	}

        return new String(buf);
    }

    /**
     * Returns the help text of the available plugins.
     */
    private static String getAvailablePluginsHelpText(Hashtable plugins)
    	throws PluginException {

    	// Lists plugin names sorted within groups. The ungrouped names come first under an empty
    	// heading, and the other groups follow in sorted order.
    	StringBuffer buf = new StringBuffer();
        buf.append(lineSep + "Available calculations:");

        int n = plugins.size();

        ArrayList plugin = new ArrayList(n);
    	plugin.addAll(plugins.keySet());
    	Collections.sort(plugin);

    	ArrayList group = new ArrayList();
    	HashMap groupdata = new HashMap();

    	group.add("");
    	groupdata.put("", new ArrayList());

    	for (int i = 0; i < n; i++) {
    		String name = ((String)plugin.get(i)).toLowerCase();
    		PluginConfig pd = (PluginConfig)plugins.get(name);
    		String g = pd.group;
    		if (g.equals("")) {
    			((ArrayList)groupdata.get("")).add(name);
    			continue;
    		}
    		if (groupdata.containsKey(g)) {
    			((ArrayList)groupdata.get(g)).add(name);
    		} else {
    			group.add(g);
    			groupdata.put(g, new ArrayList());
    			((ArrayList)groupdata.get(g)).add(name);
    		}
    	}

    	// The ungrouped entry "" sorts first. The first group in sorted order whose name starts
    	// with ">" is then moved to the end.
    	Collections.sort(group);
    	String specialgroup = null;

    	ListIterator groupit = group.listIterator();
    	// This search requires at least one group name starting with ">". Otherwise groupit.next()
    	// throws NoSuchElementException.
    	while (specialgroup == null ||
    		!specialgroup.startsWith(">")) {
    		specialgroup = (String) groupit.next();
    	}
    	groupit.remove();
    	group.add(specialgroup);

    	groupit = group.listIterator();
    	while (groupit.hasNext()) {
    		String g = (String)groupit.next();
    		if (g.startsWith(">")) {
    			buf.append(lineSep + g.substring(1) + lineSep + "  ");
    		} else {
    			buf.append(lineSep + g + lineSep + "  ");
    		}
    		boolean first = true;
    		int length = 0;
    		ArrayList groupplugin = (ArrayList)groupdata.get(g);
            for (int i = 0; i < groupplugin.size(); i++) {
            	String name = (String)groupplugin.get(i);
            	if (first) {
            		first = false;
            	} else {
            		length += 2;
            		buf.append(", ");
            	}
            	length += name.length();
            	// length counts the characters on the current output line, including the two-blank
            	// indent after a wrap. For length 70 and a next name "logp", 70 + 2 + 4 = 76 > 72,
            	// so the name starts a new line and length becomes 6. The ", " already written
            	// stays at the end of the previous line.
            	if (length > 72) {
            		buf.append(lineSep + "  ");
            		length = 2 + name.length();
            	}
            	buf.append(name);
            }
            buf.append(lineSep);
    	}

    	return new String(buf);
    }

    /**
     * Locates the plugin names in the command line.
     * @return the array of indices of the matching plugin names
     */
    private static int[] getPluginNameIndices(String[] cmdarray, Hashtable plugins) {
    	// An argument counts as a plugin name only if it matches a configured name and the
    	// argument before it is not taking it as a value. Before the first plugin, the previous
    	// argument, lower-cased, must not be a general option with a value. After that, the
    	// previous argument must not start with "-" at all, because plugin option arities are not
    	// known here. In "-t logp mols.sdf logp" only the second "logp" is a plugin.
    	int[] index = new int[cmdarray.length];
    	int i = 0;
		String prevparam = "";
		for (int j = 0; j < cmdarray.length; j++) {
			String name = cmdarray[j].toLowerCase();
			if (plugins.containsKey(name) &&
				(i == 0 && !isCxcalcParamWithArg(prevparam) ||
				i > 0 && !prevparam.startsWith("-"))) {
				index[i++] = j;
			}
			prevparam = name;
		}
		// Trims the index array to the count of plugin names found, so its length is the plugin
		// count.
		int[] i0 = new int[i];
    	System.arraycopy(index, 0, i0, 0, i);
    	return i0;
    }

    /**
     * Returns true if the specified parameter is a cxcalc argument
     * taking one value, otherwise it returns false.
     * @param param a cxcalc parameter
     * @return true if the specified parameter is a cxcalc argument
     * taking one value, otherwise it returns false
     */
    private static boolean isCxcalcParamWithArg(String param) {
    	return
    		param.equals("-o") || 		param.equals("--output") ||
    		param.equals("-t") ||		param.equals("--tag") ||
    		param.equals("-i") ||		param.equals("--id") ||
    		param.equals("-N") ||		param.equals("--do-not-display") ||
    		param.equals("-T") ||		param.equals("--generate-training-data");
    }

    /**
     * Retrieves the plugin specific parameters of a plugin and stores them in
     * a property set. The plugin parameters are described by the plugin configuration.
     * @param pparam the parameter data of the plugin configuration
     * @param clq command line queue with command line arguments
     * @return the plugin specific evaluation parameters
     */
    private static Properties getPluginParams(String[][] pparam, CLQ clq)
    	throws PluginException {

    	// Each row of pparam is {short name, long name, default}. The result is keyed by the long
    	// name. A bare flag yields "true", an absent option yields the default, and a null default
    	// leaves the key out. For {"p","precision","2"}, "-p 3" gives precision=3 and no -p gives
    	// precision=2.
    	Properties props = new Properties();

    	if (pparam == null) {
    		return props;
    	}

    	for (int i = 0; i < pparam.length; i++) {
    		String shortname = pparam[i][0];
    		String longname = pparam[i][1];
    		String defaultValue = pparam[i][2];

			String allowed = null;
			// A "true" or "false" default restricts the accepted values to true|false.
			if ("false".equalsIgnoreCase(defaultValue) ||
				"true".equalsIgnoreCase(defaultValue)) {
				allowed = "true|false";
			}

			try {
				CLQ.Parameter clparam = clq.lookup("-" + shortname,
					"--" + longname, "", 2, false, false, allowed);
				String value = clparam != null ?
					(clparam.size() > 0 ? clparam.getString() : "true") :
					defaultValue;
				if (value != null) {
					props.put(longname, value);
				}
			} catch (ArgumentException e) {
				// Argument errors from CLQ are rethrown as PluginException so callers handle one
				// exception type.
				throw new PluginException(e);
			}
    	}
		return props;
    }

    /**
     * Returns the CalculatorPlugin object from the 
     * calculation plugin configuration.
     */
    private static CalculatorPlugin getPlugin(String cl, String jar)
    	throws PluginException {

    	return CalculatorPlugin.create(cl, jar);
    }

    /**
     * Returns the plugin output object from the calculation
     * plugin configuration.
     */
    public static CalculatorPluginOutput getPluginOutput(String pluginName,
    	String commandLine, boolean custom)	throws PluginException {

    	// Public entry that builds a configured output without running the whole command line. The
    	// plugin options are given as one string and split on whitespace only, so quotes are not
    	// honored. The separator is fixed to a tab, and no output stream is set.
    	pluginName = pluginName.toLowerCase();
    	PluginConfig pd = (PluginConfig)plugins.get(pluginName);
    	if (pd == null) {
    		throw new PluginException("No plugin found with name: " + pluginName);
    	}

    	if (commandLine == null) {
    		commandLine = "";
    	}
    	StringTokenizer st = new StringTokenizer(commandLine, " \t\r\n");
		String[] cmd = new String[st.countTokens()];
		int j = 0;
		while (st.hasMoreTokens()) {
			cmd[j++] = st.nextToken();
		}

		CLQ clq = new CLQ(cmd, null);
    	Properties pluginparams = getPluginParams(pd.getParameterData(), clq);

    	CalculatorPlugin p = getPlugin(pd.cl, pd.jar);
    	CalculatorPluginOutput po = getPluginOutput(p, custom);
    	po.setPlugin(p);
    	po.setSeparator("\t");
		po.setParameters(pluginparams);

		return po;
    }

    /**
	 * Returns the plugin output object. If custom == true then an instance of
	 * the PluginClassOutput class is returned, if such class is available,
	 * otherwise an instance of <code>CalculatorPluginOutput</code>.
	 */
    private static CalculatorPluginOutput getPluginOutput(CalculatorPlugin p,
    	boolean custom) throws PluginException {

		// With custom set, the output class is looked up as the plugin's class name plus "Output"
		// through the plugin's loadClass. When no such class is returned, the generic
		// CalculatorPluginOutput is used.
		Class pluginoutputclass = null;
    	if (custom) {
    		pluginoutputclass = p.loadClass(p.getClass().getName() + "Output");
		}

		if (pluginoutputclass == null) {
			pluginoutputclass = CalculatorPluginOutput.class;
		}

		try {
			// The cast sits inside the try, so a found class that is not a CalculatorPluginOutput
			// also surfaces as a PluginException.
			return (CalculatorPluginOutput)pluginoutputclass.newInstance();
		} catch (InstantiationException ex) {
			throw new PluginException(ex);
		} catch (IllegalAccessException ex) {
			throw new PluginException(ex);
		} catch (SecurityException ex) {
			throw new PluginException(ex);
		} catch (ClassCastException ex) {
			throw new PluginException(ex);
		}
    }

    /**
     * Gets the specific result of a calculation plugin.
     * @param pluginName the plugin name
     * @param m the molecule for which the plugin is called
     * @param property an optional value of a Calculator plugin parameter (when possible)
     * @return the specific result value
     */
    public static double getPluginSpecResult(String pluginName,
    	Molecule m, String property) throws PluginException {

    	// Uses the custom output class when one exists, and sets no plugin parameters before
    	// asking for the specific result.
    	pluginName = pluginName.toLowerCase();
    	PluginConfig pd = (PluginConfig)plugins.get(pluginName);
    	if (pd == null) {
    		throw new PluginException("No plugin found with name: " + pluginName);
    	}

    	CalculatorPlugin p = getPlugin(pd.cl, pd.jar);
    	CalculatorPluginOutput po = getPluginOutput(p, true);
    	po.setPlugin(p);
		return po.getSpecResult(m, property);
    }

	private void write(Molecule m, String molid)
		throws MolExportException, IOException {
		// Export errors are fatal unless -g was given. In that case they are logged with the
		// molecule ID and writing continues. An IOException always propagates.
		try {
			exporter.write(m);
		} catch (MolExportException ex) {
			if (!ignoreError) {
				throw ex;
			}
			System.err.println("Error writing molecule: " + molid);
			System.err.println(ex);
		}
	}

    public static void runPlugin(CalculatorPlugin plugin, Molecule mol)
    	throws PluginException {

		// The molecule is checked before it is set and run. A run that returns false becomes a
		// PluginException carrying the plugin's result message.
		plugin.checkMolecule(mol);
    	plugin.setMolecule(mol);
		if (!plugin.run()) {
			throw new PluginException(plugin.getResultMessage());
		}
	}

    /**
     * Arrays indexed by the plugin's position on the command line. In concurrent mode, outputs[i]
     * stays null for plugins whose canRepeat is true, and their results reach consume as
     * CalculatorResultAccess objects instead.
     */
    private PluginConfig[] pd = null;
    private Properties[] pluginparams = null;
    private CalculatorPluginOutput[] outputs = null;
    private boolean onlyPluginOutput = true;
    private boolean sdfOutput = false;
    private boolean mrvOutput = false;
    private boolean displayid = true;
    private boolean displayheader = true;
    private PrintStream os = null;
    private MolExporter exporter = null;
    /**
     * Molecular output format taken from a plugin's "format" parameter. At most one plugin may set
     * it, and CalculatorInputProducer clears it again for pooled plugins.
     */
    private String format = null;
    /**
     * Collects warnings and per-molecule errors. They reach the console only when -v is given, at
     * closeOutput.
     */
    private StringBuffer errors = new StringBuffer();
    private CLQ.Parameter pOut = null;
    private boolean ignoreError = false;
    private boolean verbose = false;
    private String[] tags = null;
    private String separator = null;
    private String idTagOrFormat = null;
    private String[] pluginName = null;
    /**
     * The header and exporter are set up lazily on the first consumed molecule, because headers of
     * repeatable plugins come from their first results.
     */
    private boolean outputInited = false;
    private boolean singleTestMode = false;

	/**
	 * Parses the general options in a fixed order: display flags, output mode, tags, ID,
	 * separator, output stream, plugin parameters, and then the input sources. This order matters
	 * because the separator depends on the output mode, and the plugin outputs built later need
	 * both the separator and the stream.
	 */
	private void run(CLQ clq, CLQ[] clqPlugin, String[] pluginName)
		throws Exception {

    	this.pluginName = pluginName;
    	int plugincount = clqPlugin.length;
    	os = null;

		CLQ.Parameter pDisplay = clq.lookup("-N",
			"--do-not-display", "", 2, false, false);

		displayid = true;
		displayheader = true;
		if (pDisplay != null) {
			// Any "i" in the value hides the ID column and any "h" hides the header, so "ih" hides
			// both.
			String pv = pDisplay.getString().toLowerCase();
			if (pv.indexOf("i") != -1) {
				displayid = false;
			}
			if (pv.indexOf("h") != -1) {
				displayheader = false;
			}
		}

		singleTestMode = clq.lookup("-s", "--single-test-mode", "", 1, false, false) != null;
    	sdfOutput = clq.lookup("-S", "--sdf-output", "", 1, false, false) != null;
    	mrvOutput = clq.lookup("-M", "--mrv-output", "", 1, false, false) != null;

    	if (sdfOutput && mrvOutput) {
    		System.err.println("Options --sdf-output and --mrv-output are mutually exclusive.");
    		// Returns before the output stream is opened, so nothing is written or needs closing.
    		return;
    	}
    	onlyPluginOutput = !sdfOutput && !mrvOutput;

    	verbose = clq.lookup("-v", "--verbose", "", 1, false, false) != null;
    	ignoreError = clq.lookup("-g", "--ignore-error", "", 1, false, false) != null;

		CLQ.Parameter pTag = clq.lookup("-t", "--tag", "", 2, false, false);
		tags = new String[plugincount];
		if (pTag != null) {
			String prefix = pTag.getString();
			// With one plugin, -t is the full tag name. With several, it is a prefix to each
			// default tag, so "-t my" with default tags A and B gives "myA" and "myB".
			if (plugincount == 1) {
				tags[0] = prefix;
			} else {
				for (int j = 0; j < plugincount; j++) {
					PluginConfig ppd = (PluginConfig)this.plugins.get(pluginName[j]);
					tags[j] = prefix + ppd.tag;
				}
			}
		} else {
			for (int j = 0; j < plugincount; j++) {
				PluginConfig ppd = (PluginConfig)this.plugins.get(pluginName[j]);
				tags[j] = ppd.tag;
			}
		}

		CLQ.Parameter pIdTagOrFormat = clq.lookup("-i", "--id", "", 2, false, false);
		if (pIdTagOrFormat != null) {
			idTagOrFormat = pIdTagOrFormat.getString();
		}

		// Table mode separates columns with tabs. SDF and MRV modes separate multiple values with
		// line breaks, so they become multi-line tag values.
		separator = onlyPluginOutput ? "\t" : lineSep;

    	pOut = clq.lookup("-o", "--output", "", 2, false, false);
		if (pOut != null) {
	    	// FileOutputStream replaces any existing file. The stream is opened before the inputs
	    	// are read, so a bad input still leaves an empty file.
	    	os = new PrintStream(new BufferedOutputStream(
	    		new FileOutputStream(pOut.getString())));
		} else {
	    	os = new PrintStream(new BufferedOutputStream(System.out));
		}

		Vector vAllInput = new Vector();

		pd = new PluginConfig[plugincount];
		pluginparams = new Properties[plugincount];

		for (int i = 0; i < plugincount; i++) {
			pd[i] = (PluginConfig)plugins.get(pluginName[i]);
	    	pluginparams[i] = getPluginParams(pd[i].getParameterData(), clqPlugin[i]);
			String f = pluginparams[i].getProperty("format");
			// The first plugin with a non-null format sets it. A second one aborts the run before
			// any molecule is read.
			if (format == null) {
				format = f;
			} else if (f != null) {
				throw new PluginException("More than one calculations with molecular output is not allowed.");
			}
		}

		// reading list of input molecules
		int next = 0;
		// Unused arguments of the general group are taken as inputs first, then those of each
		// plugin group in order, so input files may appear anywhere on the command line.
		CLQ clqInput = clq;
		do {
			String inputfile = null;
			while ((inputfile = clqInput.notUsed()) != null) {
				MolImporter mi;
				// Arguments that look like a file name or URL are opened as such. Any other
				// argument's text is parsed as molecule data itself.
				if (MFileFormatUtil.isURLOrFileName(inputfile)) {
					mi = new MolImporter(inputfile);
				} else {
					mi = new MolImporter(new 
						ByteArrayInputStream(inputfile.getBytes()));
				}
				vAllInput.addElement(mi);
			}
			clqInput = next < plugincount ? clqPlugin[next++] : null;
		} while (clqInput != null);

		MolImporter[] allmoliterator;
		// With no input arguments, molecules are read from standard input.
		if (vAllInput.isEmpty()) {
			allmoliterator = new MolImporter[] {
				new MolImporter(System.in)
			};
		} else {
			allmoliterator = new MolImporter[vAllInput.size()];
			for (int i = 0; i < allmoliterator.length; i++) {
				allmoliterator[i] = (MolImporter)vAllInput.elementAt(i);
			}
		}

		run(allmoliterator);
	}

    /**
     * Runs the calculation with a concurrent processor.
     */
	private void run(MolImporter[] inmol) throws Exception {

		if (singleTestMode) {
			runSingle(inmol);
			return;
		}

		// The pool size is three plugin instances per CPU, so 12 on four CPUs. This constructor
		// also fills outputs and may clear format and the display flags, so it must run before any
		// molecule is consumed.
		CalculatorInputProducer cip = new CalculatorInputProducer(3 * CPU_COUNT, inmol);

		CalculatorWorkUnitFactory cwuf = new CalculatorWorkUnitFactory(pd.length);

		// type 2 is used with a single CPU or when a plugin disables multi-threaded run
		int type = CPU_COUNT == 1 || !cip.isMultiThreadedRunEnabled() ? 2 : 1;
		ConcurrentProcessor cp = ConcurrentProcessors.create(type, cip, cwuf);

		cp.start();

		try {
			// Each processed item is the per-molecule Object array. consume returns the plugin
			// instances it used, and reuse puts them back into their pools for later molecules.
			while (cp.hasNext()) {
				Object processed = cp.getNext();
				CalculatorPlugin[] cpld = consume(processed);
				cip.reuse(cpld);
			}
		} finally {

			// Cleanup, importer closing and output closing run even when a plugin error aborts the
			// loop.
			cp.cleanup();

			for (int j = 0; j < inmol.length; j++) {
				inmol[j].close();
			}

			closeOutput(DIRECT_RUN ? 1 : 2);
		}
	}

    private void runSingle(MolImporter[] inmol) throws Exception {

		// Sequential mode: one plugin instance per plugin, built with its output by
		// getPluginOutput(i), so every outputs entry is non-null here.
		CalculatorPlugin[] cpl = new CalculatorPlugin[pd.length];
		outputs = new CalculatorPluginOutput[pd.length];
		for (int i = 0; i < pd.length; i++) {
	    	outputs[i] = getPluginOutput(i);
    		cpl[i] = outputs[i].getPlugin();
		}

		// One array is reused for every molecule. Slot i holds the plugin or its error record, and
		// the last slot holds the molecule, the layout consume expects.
		Object[] processed = new Object[cpl.length + 1];

		CalculatorMolInputProducer cmip = new CalculatorMolInputProducer(inmol);
		try {
			while (cmip.hasNext()) {
				Molecule m = (Molecule)cmip.getNext();
				for (int i = 0; i < cpl.length; i++) {
					try {
						runPlugin(cpl[i], m);
						processed[i] = cpl[i];
					} catch (Exception ex) {
						// A failure is packed as a result record carrying the output header, the
						// plugin's message and remark, and a PluginExecutionException that keeps
						// the plugin, so consume and checkResult treat it like a concurrent
						// failure.
						processed[i] = new CalculatorPluginCachedResults(
							outputs[i].getHeader(),
							null, null, null, cpl[i].getResultMessage(),
							cpl[i].getRemark(),
							new PluginExecutionException(cpl[i], ex), false);
					}
				}
				processed[cpl.length] = m;
				consume(processed);
			}
		} finally {
			for (int i = 0; i < inmol.length; i++) {
				inmol[i].close();
			}
			closeOutput(DIRECT_RUN ? 1 : 2);
		}
	}

	private CalculatorPluginOutput getPluginOutput(int i)
		throws PluginException, IOException {

    	// The output parameters are set first. The plugin then gets its parameters from the
    	// output's translation of them, and the output learns the plugin's result types. A custom
    	// output class is used except in SDF mode.
    	CalculatorPlugin p = CalculatorPlugin.create(this.pd[i].cl, this.pd[i].jar);
    	CalculatorPluginOutput po = getPluginOutput(p, !sdfOutput);
    	po.setPlugin(p);
		po.setParameters(pluginparams[i]);
		po.setSeparator(separator);
		po.setOutputStream(os);
    	p.setParameters(po.getPluginParameters());
		po.setOutputParameters(p.getResultTypes());
		// Molecular or streaming outputs write their own content, so the ID column and the table
		// header are turned off for the whole run.
		if (po.isMolecular() ||
			po.isStreamOutput()) {
			displayid = false;
			displayheader = false;
		}
		return po;
    }

	private void initOutput(CalculatorResultAccess[] cra) throws Exception {

		// Table mode exports only if a plugin declared a format, and a null format leaves the
		// exporter null. SDF mode uses "sdf", and any other mode uses "mrv".
		String format =
			onlyPluginOutput ? this.format :
			sdfOutput ? "sdf" : "mrv";

		this.exporter = format != null ? new MolExporter(os, format) : null;

    	if (onlyPluginOutput &&
			displayheader) {

    		StringBuffer buf = new StringBuffer();

			// Without -i the header reads, for example, "id\tH1\tH2" for two plugins with headers
			// H1 and H2. With "-i smiles" the first column is "smiles".
			if (displayid) {
				buf.append(idTagOrFormat != null ?
					idTagOrFormat :
			   		"id");
				buf.append(separator);
			}

			for (int i = 0; i < outputs.length; i++) {
				if (i > 0) {
					buf.append(separator);
				}
				if (outputs[i] != null) {
					buf.append(outputs[i].getHeader());
				} else {
					// Plugins without a shared output take their header from the result record of
					// the first molecule.
					buf.append(cra[i].getHeader());
				}
			}
			os.println(new String(buf));
    	}
    	outputInited = true;
    }

    private void closeOutput(int mode) throws Exception {
    	if (verbose) {
			if (errors.length() > 0) {
				System.err.println();
				System.err.println("Calculation warnings:");
				System.err.println(new String(errors));
			}
		}

		// Entries for repeatable plugins are null in concurrent mode and are skipped.
		for (int i = 0; i < outputs.length; i++) {
			if (outputs[i] != null) {
				outputs[i].close(mode);
			}
		}

		if (exporter != null) {
			exporter.close(mode);
		} else {
			// Without an exporter, table output is flushed, and a file given with -o is closed
			// only in mode 1. Standard output is never closed here.
			if (onlyPluginOutput) {
				os.flush();
				if (pOut != null &&
					mode == 1) {
					os.close();
				}
			}
		}
    }

    private String getMolID(Molecule m) {
    	String molid = null;
    	// With -i, a molecule property of that name is the ID when present. Otherwise the molecule
    	// is exported in the format of that name, after its read counter property is set to null.
    	// Without -i, the ID is the 1-based read counter.
    	if (idTagOrFormat != null) {
    		String value = m.getProperty(idTagOrFormat);
			if (value != null) {
				molid = value;
			} else {
				try {
					m.setProperty(MOLCOUNT_PROP, null);
					molid = m.exportToFormat(idTagOrFormat);
				} catch (MolExportException ex) {
					molid = m.getProperty(MOLCOUNT_PROP);
					// A failed ID export becomes a warning, and the row is still written.
					errors.append(lineSep + molid +
						":\tCould not determine molecule ID - " + ex);
				}
			}
    	} else {
    		molid = m.getProperty(MOLCOUNT_PROP);
    	}
    	return molid;
    }

	/**
	 * Slot i is either the plugin that ran, whose results are read through the shared outputs[i],
	 * or a result record. For a record wrapping PluginExecutionException, the plugin is recovered
	 * so it can return to its pool. The returned array has null in every other slot.
	 */
	private CalculatorPlugin[] consume(Object processed)	throws Exception {

		Object[] oo = (Object[])processed;
		int length = oo.length - 1;
		Molecule m = (Molecule)oo[length];
		CalculatorPlugin[] cpl = new CalculatorPlugin[length];
		CalculatorResultAccess[] cr = new CalculatorResultAccess[length];
		for (int i = 0; i < length; i++) {
			if (oo[i] instanceof CalculatorPlugin) {
				cpl[i] = (CalculatorPlugin)oo[i];
				// outputs[i] is shared by all molecules, so the plugin that computed this molecule
				// is attached to it just before the result is read.
				outputs[i].setPlugin(cpl[i]);
				cr[i] = outputs[i];
			} else {
				cr[i] = (CalculatorResultAccess)oo[i];
				if (cr[i].getThrowable() instanceof PluginExecutionException) {
					cpl[i] = ((PluginExecutionException)cr[i].getThrowable()).getPlugin();
				}
			}
		}

		try {
			if (!outputInited) {
	     		initOutput(cr);
			}

			if (onlyPluginOutput) {
				outputOnlyPlugin(cr, m);
			} else {
				if (sdfOutput) {
		 			outputSDF(cr, m);
				} else {
		 			outputMRV(cr, m);
				}
			}

		} finally {
			for (int i = 0; i < length; i++) {
				if (outputs[i] != null) {
					// In single test mode the same plugin instance serves every molecule, so it
					// stays attached. The stored throwable is always cleared so one molecule's
					// error does not appear on the next.
					if (!singleTestMode) {
						outputs[i].setPlugin(null);
					}
					outputs[i].setThrowable(null);
				}
			}
		}
		return cpl;
	}

	/**
	 * Builds one row per molecule: the optional ID, then one cell per plugin, separated by the
	 * separator. If a plugin declared a molecular format, its result molecules are exported as
	 * well.
	 */
	private void outputOnlyPlugin(CalculatorResultAccess[] cpl, Molecule m)
		throws Exception {

		String s = null;
		StringBuffer buf = new StringBuffer();

		if (displayid) {
			buf.append(getMolID(m));
			buf.append(separator);
		}

		try {
			for (int i = 0; i < outputs.length; i++) {
				if (i > 0) {
					buf.append(separator);
				}
				try {

					// A stored error is rethrown here so it goes through the same catch branches
					// as errors raised while reading the result.
					checkResult(cpl[i]);

					if (exporter != null) {
						boolean doClean = exporter.isCleanable();
						Molecule[] products = cpl[i].getResultMolecules(m);
						if (products != null) {
							for (Molecule mi: products) {
								// Molecules with dimension 0 get 2D coordinates before export, but
								// only when the exporter reports itself cleanable.
								if (doClean && mi.getDim() == 0) {
									mi.clean(2, null);
								}
								try {
									exporter.write(mi);
								} catch (IOException ex) {
									throw new PluginException(ex);
								}
							}
						}
					}

					s = cpl[i].getResult(m);
					outputRemarks(m, pluginName[i], cpl[i]);
				} catch (PluginException ex) {
					outputPluginError(m, pluginName[i], ex);
					// The separator was already appended, so a plugin error leaves an empty cell
					// and the later columns stay aligned.
					continue;
				} catch (Throwable ex) {
					outputError(m, pluginName[i], ex);
					if (!ignoreError) {
						throw new ExecutionException(ex);
					}
					// Any other failure aborts the run unless -g was given. With -g the cell
					// reads, for example, "logp:FAILED".
					s = pluginName[i] + ":FAILED";
				}
				buf.append(s);
			}
		} finally {
			// The finally block writes a partial row even when a failure aborts. Console output is
			// flushed per row, while file output is flushed at close.
			if (buf.length() > 0) {
				os.println(new String(buf));
			}
			if (pOut == null) {
				os.flush();
			}
		}
	}

	/**
	 * Each plugin's result is stored in its tag. If the molecule already has that tag, from input
	 * or from an earlier plugin with the same tag, the new value is appended on a new line, so
	 * "1.2" then "3.4" becomes "1.2\n3.4".
	 */
	private void outputSDF(CalculatorResultAccess[] cpl, Molecule m)
		throws Exception {

		String s = null;
		for (int i = 0; i < outputs.length; i++) {
			try {
				checkResult(cpl[i]);
				s = cpl[i].getResult(m);
				outputRemarks(m, pluginName[i], cpl[i]);
			} catch (PluginException ex) {
				outputPluginError(m, pluginName[i], ex);
				// After a plugin error its tag is not set at all, while other failures under -g
				// store "FAILED".
				continue;
			} catch (Throwable ex) {
				outputError(m, pluginName[i], ex);
				if (!ignoreError) {
					throw new ExecutionException(ex);
				}
				s = "FAILED";
			}
			String ps = m.getProperty(tags[i]);
			if (ps == null) {
				ps = s;
			} else {
				ps += "\n" + s;
			}
			m.setProperty(tags[i], ps);
		}

		if (m.getDim() == 0) {
			m.clean(2, null);
		}

		// The read counter is kept for error messages and then set to null, so it is not written
		// as a tag.
		String molid = m.getProperty(MOLCOUNT_PROP);
		m.setProperty(MOLCOUNT_PROP, null);
		write(m, molid);
	}

	/**
	 * Writes each plugin's result molecule as a separate record. A plugin without a result
	 * molecule only adds a warning.
	 */
	private void outputMRV(CalculatorResultAccess[] cpl, Molecule m)
		throws Exception {

		for (int i = 0; i < outputs.length; i++) {
			try {
				checkResult(cpl[i]);

				Molecule mout = cpl[i].getResultMolecule(m);
				if (mout != null) {
					if (mout.getDim() == 0) {
						mout.clean(2, null);
					}
					mout.setProperty(MOLCOUNT_PROP, null);
					exporter.write(mout);
				} else {
					errors.append(lineSep + getMolID(m) + "\t" + pluginName[i] +
						": no result molecule available");
				}
	    		outputRemarks(m, pluginName[i], cpl[i]);
			} catch (PluginException ex) {
				outputPluginError(m, pluginName[i], ex);
				continue;
			} catch (Throwable ex) {
				outputError(m, pluginName[i], ex);
				if (!ignoreError) {
					throw new ExecutionException(ex);
				}
			}
		}
	}

	private static void checkResult(CalculatorResultAccess cr)
		throws Throwable {
		Throwable e = cr.getThrowable();
		if (e != null) {
			// A PluginExecutionException is unwrapped to its cause. For example, a run failure in
			// single test mode reaches the caller as the original PluginException and is only
			// logged, not fatal.
			throw (e instanceof PluginExecutionException) ?
				e.getCause() : e;
		}
	}

	/**
	 * Always printed to stderr. The message also goes to the warnings shown with -v.
	 */
	private void outputPluginError(Molecule m, String pluginName, PluginException ex) {
		System.err.println(lineSep + getMolID(m) + "\t" + pluginName + ": "
			+ ex.getException());
		errors.append(lineSep + getMolID(m) + "\t" + pluginName + ": " + ex.getMessage());
	}

	private void outputError(Molecule m, String pluginName, Throwable ex)
		throws Exception{
		String molid = getMolID(m);
		System.err.println("Error at molecule: " +
			m.getProperty(MOLCOUNT_PROP) + " ID = " + molid);
		System.err.println(ex);
		// The stack trace is always printed. The error is added to the warnings only under -g,
		// since otherwise the run stops right after.
		ex.printStackTrace();
		if (ignoreError) {
			errors.append(lineSep + molid +
				"\t" + pluginName + ": " + ex.getMessage());
		}
	}

	private void outputRemarks(Molecule m, String pluginName, CalculatorResultAccess cr) {
		String molid = getMolID(m);

	    // Result messages and remarks are warnings only. They never change the written output.
	    if (!cr.isOK()) {
			errors.append(lineSep + molid + ":\t" + pluginName +
				": " + cr.getResultMessage());
		}
		String remark = cr.getRemark();
		if (remark != null) {
			errors.append(lineSep + molid + ":\t" + pluginName +
				": " + remark);
		}
	}

	/**
	 * The main method.
	 */
	public static void main(String[] argv) throws Exception {

		// no arguments
		if (argv.length == 0) {
			// With no arguments the program prints the full help and the list of available
			// plugins.
			System.out.println(helptext +
				getAvailablePluginsHelpText(plugins) + examplestext);
			return;
		}

		CLQ clq = new CLQ(argv, null);
		// The plugin name positions split argv into the general options before the first name and
		// one group per plugin.
		int[] pluginIndex = getPluginNameIndices(argv, plugins);
		int plugincount = pluginIndex.length;

		// no plugin
		if (plugincount == 0) {
			// Without a plugin name the program prints help for -h, a pointer for -T, and
			// otherwise an error followed by the plugin list.
			if (clq.lookup("-h", "--help", "", 1, false, false) != null) {
				System.out.println(helptext +
					getAvailablePluginsHelpText(plugins) + examplestext);
			} else {
				if (clq.lookup("-T", "--generate-training-data",
					"", 1, false, false) != null) {
					System.err.println("Use \"cxtrain\" command line application " +
						"or Instant JChem for prediction training.");
					return;
				}
				System.err.println("Calculation name is not found.");
				System.err.println(getAvailablePluginsHelpText(plugins));
			}
			return;
		}

		// Calculator

		String[] argvPre = new String[pluginIndex[0]];
		System.arraycopy(argv, 0, argvPre, 0, pluginIndex[0]);

		// plugin

		String[] pluginName = new String[plugincount];
		String[][] argvPlugin = new String[plugincount][];

		for (int i = 0; i < plugincount; i++) {
			pluginName[i] = argv[pluginIndex[i]].toLowerCase();

			// A plugin's arguments run up to the next plugin name or to the end. For
			// ["-S","mols.sdf","logp","-p","3","pka"] the indices are [2,5], logp gets ["-p","3"]
			// and pka gets none (6 - 5 - 1 = 0).
			int argcount = i < (plugincount - 1) ?
				pluginIndex[i + 1] - pluginIndex[i] - 1 :
				argv.length - pluginIndex[i] - 1;

			argvPlugin[i] = new String[argcount];

			System.arraycopy(argv, pluginIndex[i] + 1,
				argvPlugin[i], 0, argcount);
		}

		CLQ clqPre = new CLQ(argvPre, null);

		CLQ[] clqPlugin = new CLQ[plugincount];
		for (int i = 0; i < plugincount; i++) {
			clqPlugin[i] = new CLQ(argvPlugin[i], null);
			// The first plugin group with -h prints that plugin's help, and no calculation runs.
			if (clqPlugin[i].lookup("-h", "--help", "", 1, false, false) != null) {
				PluginConfig pd = (PluginConfig) plugins.get(pluginName[i]);
				System.out.println(getPluginHelpText(pd));
				return;
			}
		}

		Calculator calculator = new Calculator();
		try {
			calculator.run(clqPre, clqPlugin, pluginName);
		} catch (PluginException e) {
			// A PluginException prints only its message, so a bad option does not produce a stack
			// trace.
			System.err.println(e);
		} catch (ExecutionException e) {
			// a plugin option rejected while the work units are made (e.g. an unknown -t type)
			if (!(e.getCause() instanceof PluginException)) {
				throw e;
			}
			System.err.println(e.getCause());
		}
	}

	/**
	 * Builds one composite work unit per worker. Pooled plugins, those with a shared output, get a
	 * ReusablePluginWorkUnit that receives a plugin from the pool. Repeatable plugins get a
	 * DefaultPluginWorkUnit owning a plugin and output built by getPluginOutput(i). The last slot
	 * passes the molecule through.
	 */
	class CalculatorWorkUnitFactory implements WorkUnitFactory {

		private int count = 0;

		public CalculatorWorkUnitFactory(int count) {
			this.count = count;
		}

		public WorkUnit createWorkUnit() throws Exception {
			WorkUnit[] wu = new WorkUnit[count + 1];
			for (int i = 0; i < count; i++) {
				if (outputs[i] == null) {
					wu[i] = new DefaultPluginWorkUnit(getPluginOutput(i),
						onlyPluginOutput || sdfOutput);
				} else {
					wu[i] = new ReusablePluginWorkUnit();
				}
			}
			wu[count] = new SimpleWorkUnit();
			return new CalculatorWorkUnit(wu);
		}
	}

	/**
	 * Its result is its input, the molecule itself, so the molecule travels with the plugin
	 * results.
	 */
	static class SimpleWorkUnit implements WorkUnit {
		private Object input = null;
		public void setInput(Object input) throws ExecutionException {
			this.input = input;
		}
		public Object call() throws Exception {
			return input;
		}
	}

	static class CalculatorWorkUnit extends CompositeWorkUnit {
		public CalculatorWorkUnit(WorkUnit[] workUnits) {
			super(workUnits);
		}
		/**
		 * Slot i of the input is a pooled plugin or null from NullInputProducer, and the last slot
		 * is the molecule. A plugin is handed over with the molecule as [plugin, molecule]. A null
		 * slot gets the molecule alone, matching the DefaultPluginWorkUnit that the factory made
		 * for that slot.
		 */
		public void setInput(Object input) throws ExecutionException {
			Object[] input2 = (Object[])input;
			int n = workUnits.length - 1;
			Object molecule = input2[n];
			for (int i = 0; i < n; i++) {
				if (input2[i] != null) {
					workUnits[i].setInput(new Object[] {
						input2[i], molecule
					});
				} else {
					workUnits[i].setInput(molecule);
				}
			}
			workUnits[n].setInput(molecule);
		}
	}

	class PluginInputProducer extends ReusableInputProducer {
    	private String cl = null;
    	private String jar = null;
    	private Properties params = null;
    	public PluginInputProducer(Object[] cpl, String cl, String jar,
    		Properties params) {
        	super(cpl);
	    	this.cl = cl;
	    	this.jar = jar;
			this.params = params;
		}
    	/**
    	 * Builds an extra instance configured like the pooled ones. A creation failure yields null
    	 * instead of an exception.
    	 */
    	protected Object createInput() {
    		try {
				CalculatorPlugin cpl = CalculatorPlugin.create(cl, jar);
				cpl.setParameters(params);
				return cpl;
    		} catch (PluginException ex) {
    			return null;
    		}
    	}
    }

	/**
	 * Used for repeatable plugins. It never reports exhaustion and always supplies null, which
	 * CalculatorWorkUnit reads as "no pooled plugin".
	 */
	class NullInputProducer implements InputProducer {
		public boolean hasNext() throws InterruptedException, ExecutionException {
			return true;
		}
		public Object getNext() throws InterruptedException, ExecutionException {
			return null;
		}
	}

	class CalculatorInputProducer extends CompositeInputProducer {
		private boolean multiThreadedRunEnabled = true;
		CalculatorInputProducer(int bufferSize, MolImporter[] mi)
			throws PluginException, IOException {

			// For each plugin, a probe instance decides the mode. A repeatable plugin gets no
			// shared output and a NullInputProducer. Any other plugin gets a pool of bufferSize
			// instances, with the probe as its first entry, plus one shared output built from the
			// probe.
			outputs = new CalculatorPluginOutput[pd.length];
			InputProducer[] ip = new InputProducer[pd.length + 1];
			for (int i = 0; i < pd.length; i++) {
				CalculatorPlugin p = CalculatorPlugin.create(pd[i].cl, pd[i].jar);
		    	if (p.canRepeat()) {
		    		ip[i] = new NullInputProducer();
		    		outputs[i] = null;
		    	} else {
					CalculatorPlugin[] values = new CalculatorPlugin[bufferSize];
					values[0] = p;
		    		for (int j = 1; j < values.length; j++) {
		    			values[j] = CalculatorPlugin.create(pd[i].cl, pd[i].jar);
		    		}
			    	outputs[i] = getPluginOutput(p, !sdfOutput);
					outputs[i].setParameters(pluginparams[i]);

					Properties props = outputs[i].getPluginParameters();

					outputs[i].setSeparator(separator);
					outputs[i].setOutputStream(os);

			    	// Every pooled instance gets the same translated parameters, so any of them
			    	// can compute any molecule.
			    	for (int j = 0; j < values.length; j++) {
			    		values[j].setParameters(props);
					}
			    	outputs[i].setOutputParameters(p.getResultTypes());
					if (outputs[i].isMolecular() ||
						outputs[i].isStreamOutput()) {
						displayid = false;
						displayheader = false;
					}
					ip[i] = new PluginInputProducer(values, pd[i].cl, pd[i].jar, props);
		    		// Once any plugin is pooled, format is cleared, so initOutput then creates no
		    		// exporter in table mode.
		    		format = null;
		    	}
		    	// Multi-threaded running stays enabled only if every plugin allows it.
		    	multiThreadedRunEnabled = multiThreadedRunEnabled &&
		    		p.isMultiThreadedRunEnabled();
		    }

			// The molecule producer takes the last slot, matching the molecule position that
			// CalculatorWorkUnit and consume read.
			ip[pd.length] = new CalculatorMolInputProducer(mi);

			setInputProducers(ip);
	    }

		public void reuse(CalculatorPlugin[] cpld) {
	    	for (int i = 0; i < cpld.length; i++) {
	    		// Only pool producers take instances back. The slots of repeatable plugins are
	    		// skipped.
	    		if (inputProducers[i] instanceof PluginInputProducer) {
					((PluginInputProducer)inputProducers[i]).reuse(cpld[i]);
				}
			}
	   	}

	   	boolean isMultiThreadedRunEnabled() {
	   		return multiThreadedRunEnabled;
	   	}
    }

	class CalculatorMolInputProducer extends MolInputProducer {
		private int inmolcount = 0;
		public CalculatorMolInputProducer(MolImporter[] mi) {
			super(mi);
		}
		protected Molecule read(MolImporter m) throws IOException {
			// Under -g a failed read is retried with another readMol call until one succeeds. Each
			// failure has already been reported and counted.
			if (ignoreError) {
				while (true) {
					try {
						return readMol(m);
					} catch (IOException ex) {
					}
				}
			} else {
				return readMol(m);
			}
		}
		private Molecule readMol(MolImporter m) throws IOException {
			Molecule mol = null;
			try {
				mol = m.read();
			} catch (IOException ex) {
				// Failed reads are counted too, so counters follow input positions. If record 2
				// cannot be read, the next good molecule is numbered 3.
				++inmolcount;
				System.err.println("Error reading molecule: " + inmolcount);
				System.err.println(ex);
				throw ex;
			}
			if (mol != null) {
				++inmolcount;
				mol.setProperty(MOLCOUNT_PROP, String.valueOf(inmolcount));
			}
			return mol;
		}
	}

	/**
	 * One parsed plugin definition. The fields keep the defaults that readPluginConfig applied to
	 * missing config fields.
	 */
	private static class PluginConfig {

		String name = null;
		String cl = null;
		String jar = null;
		String group = null;
		String parameters = null;
		String tag = null;
		String description = null;
		String helptext = null;
		String exampletext = null;

        public PluginConfig(String name, String cl, String jar, String group, String parameters,
        	String tag, String description, String helptext, String exampletext) {
        	this.name = name;
	        this.cl = cl;
	        this.jar = jar;
	        this.group = group;
	        this.parameters = parameters;
	        this.tag = tag;
	        this.description = description;
	        this.helptext = helptext;
	        this.exampletext = exampletext;
        }

        /**
         * Parses "short=long:default" entries separated by ";" into {short, long, default} rows.
         * "p=precision:2;m=major" gives {"p","precision","2"} and {"m","major",null}. A blank or
         * missing parameter field gives null, which getPluginParams treats as no options.
         */
        public String[][] getParameterData() {

        	if (parameters == null ||
        		parameters.trim().length() == 0) {
        		return null;
        	}

        	StringTokenizer st = new StringTokenizer(parameters, ";");
        	String[][] data = new String[st.countTokens()][3];

        	int i = 0;
        	while (st.hasMoreTokens()) {
        		String token = st.nextToken();
        		int eq = token.indexOf('=');
        		// The colon is searched only from the "=" onward, so a colon inside the short name
        		// is not taken as the default separator.
        		int colon = token.indexOf(':', eq);
        		data[i][0] = token.substring(0, eq);
        		if (colon != -1) {
	        		data[i][1] = token.substring(eq + 1, colon);
	        		data[i][2] = token.substring(colon + 1);
        		} else {
	        		data[i][1] = token.substring(eq + 1);
	        		data[i][2] = null;
        		}
        		i++;
        	}
        	return data;
        }

        @Override
        public String toString() {
        	return name + ", " + cl + "," +
        		description + ", " + tag + ", " + helptext;
        }
	}
}
