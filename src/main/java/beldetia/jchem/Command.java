/*
 * Parses a command-line argument list into a one-letter command plus a Properties map of settings,
 * lays those settings over the saved configuration, opens a database connection, and dispatches to
 * one handler method per command. Parsing fills both the local `cmd` map and the instance flags
 * (duplicates, empties, stereo, tautomers, property table id), and the handlers read both, so
 * `run` must finish parsing before any handler runs. Handlers pass the real work to the database
 * helper classes and print results, with status text mostly on standard error. Most failures end
 * in `exit`, which either stops the JVM or, after `mainWithoutExit`, throws for non-zero codes.
 */
package beldetia.jchem;

import beldetia.jchem.db.CTColumnRegenerator;
import beldetia.jchem.db.DBUtil;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.Exporter;
import beldetia.jchem.db.FieldInfo;
import beldetia.jchem.db.FingerprintHandler;
import beldetia.jchem.db.Importer;
import beldetia.jchem.db.MDRegenerator;
import beldetia.jchem.db.PreRegeneration;
import beldetia.jchem.db.RegenerationChecker;
import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TableStatistics;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.Updater;
import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.ConnectionHandler;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class implements the commandline routines.
 */

public class Command 
	{

	/**
	The '.jchem' configuration file.
	*/
	static final String configFile;
	/**
	 * The help text below reads `configFile` in its initializer, and static initializers run in
	 * textual order, so this block has to stay above `strhelp`.
	 */
	static 
		{
		configFile = new java.io.File(DotfileUtil.getDotDir(), ".jchem").getAbsolutePath();
		}
	
	/**
	A reference to the help string.
	*/
	private static String strhelp = 
		"JChemManager " + VersionInfo.JCHEM_VERSION + ", (C) 2000-2011 Example Corp.\n" +
		"Usage of GUI program:\n" +
		"        jcman\n" +
		"Usage of command line program:\n" +
		"        jcman <command> [options]\n" +
		"\n" +
		"Commands:\n" +
		"c <table>                  create table in database\n" +
		"t [--rowcount]             list structure tables with or without row numbers\n" +
		"t <table>                  show information on a structure table\n" +
		"t <table> <row>            show the specified row\n" +
		"v                          show version information\n" +
		"a <table> < file>           import (add molecules) from a file into a table\n" +
		"x <table> <format>         export table to standard output.\n" +
		"                           format:\n" +
		"                               sdf   (MDL SDfile)\n" +
		"                               mol   (MDL Molfile)\n" +
		"                               rdf   (MDL RDMolfile)\n" +
		"                               smi   (Daylight smiles)\n" +
		"                               mol2  (Tripos Mol2 file)\n" +
		"                               inchi (IUPAC InChI file)\n" +
		"                               mrv   (Marvin document)\n" +
		"x <table> < file>           export a table into a file. (The format will be\n" +
		"                           determined from the extension:.sdf/.mol/.smi\n" +
		"                           /.rdf/.mol2/.inchi/.mrv)\n" +
		"x <table> < file> <field>[:<field>]\n" +
        "                           exports specific fields from a table into a file\n" +
        "x <table> < file> |<dbColumnName>:<outputName>[|<dbColumnName>:<outputName>]|\n" +
        "                           replaces the original names of database columns\n" + 
        "                           to user defined names in the export output file. Can be used\n" +
        "                           together with the previous export option\n" +
		"d <table>                  drop (remove) a structure table\n" +
		"u                          upgrades database structure and recalculates old\n" +
        "                           tables if necessary (typically after upgrade)\n" +
		"u --ptid                   upgrades database structure (with recalculation) and\n" +
        "                           generate a new unique identifier for the currently used\n" +
        "                           property table. This is needed by the cache if you use\n" +
        "                           multiple databases or schemas with different property\n" + 
        "                           tables are handling the same JChem table names.\n" +
		"r                          recalculate all structure tables with Chemical Terms\n" +
		"r <table>                  recalculate a structure table with Chemical Terms\n" +
		"r --ct <table>             recalculate only the Chemical Terms columns of a table\n" +
		"r --noct <table>           recalculate a structure table without Chemical Terms\n" +
		"                           calculations\n" +
		"r --md [<table>] [<desc table>]\n" +
		"                           recalculate only the Molecular Descriptors\n" +
		"k                          precalculate all structure tables with Chemical Terms\n" +
		"k <table>                  precalculate a structure table with Chemical Terms\n" +
		"k -- remove [<table>]      remove precalculated data for one or for every table\n" +
		"s <table>                  calculates and prints statistics for table\n" +
		"m <table>                  miscellaneous operations on the specified table\n" +
		"g <global-option>          set options affecting all tables\n" +
		"\n" +
		"Options (general):\n" +
		"-h --help                  this help message\n" +
		"   --driver <JDBC driver>  the JDBC driver to use\n" +
		"   --dburl <url>           the database URL to connect\n" +
		"   --proptable <table>     the name of property table\n" +
		"-l --login <login>         login name\n" +
		"-p --password <password>   password\n" +
		"-s --saveconf              save settings into\n" +
		"\"" + configFile + "\"\n" +
		"\n" +
		"Options for table creation:\n" +
		"   --fplength <n>          fingerprint size in bits    (default: 512)\n" +
		"   --bits <n>              bits to be set for patterns (default: 2)\n" +
		"   --bonds <n>             pattern length              (default: 6)\n" +
		"   --coldefs <column defs> column definitions. If not empty, then syntax is\n" +
		"                               \", name1 type1, name2 type2, ...\"\n" +
		"                           see doc of CREATE TABLE on how to define columns\n" +
		"   --stconfig < file>       standardizer configuration. If not given, default\n" +
        "                           standardization is used.\n" +
		"   --relative              only treats as absolute stereo if chiral flag set.\n" +
		"   --nodup                 does not import molecules already in database\n" +
		"   --ctcolcfg <cols-exprs> a semicolon separated list of pairs of\n" +
        "                           column names and Chemical Terms expressions.\n" +
        "                           Each pair specifies that the values of the given\n" +
        "                           column should be automatically calculated using\n" +
        "                           the given Chemical Terms expression.\n" +
        "                           In each pair, the column name and the\n" +
        "                           Chemical Terms expression is separated with\n" +
        "                           an equal sign ('=').\n" +
		"   --t:<type>              the type of the structure table\n" +
		"          --t:molecules    Specific structures, like single molecules,\n" +
		"                           mixtures, salts, polymers\n" +
		"          --t:any          All types of structures are allowed, but no\n" +
		"                           structure type-specific searching\n" +
		"          --t:reactions    single step reactions\n" +
		"          --t:markush      for the storage of Markush structures (this table type\n" +
		"                           is not allowed for Ms Access dbms).\n" +
		"          --t:query        query structures\n" +
		"   --tds:[y/n]             specify \"y\" to consider tautomers during duplicate\n" +
		"                           search (default is \"n\")\n" +
		"\n" +
		"Option for recalculation :\n" +
		"   --stconfig < file>       standardizer configuration. If not given, there is\n" +
        "                           no change in the standardizer configuration.\n" + 
        "                           Specify \"reset_to_default\" to change to default\n" +
        "                           standardization.\n" +
		"   --tds:[y/n]             specify \"y\"to consider tautomers during duplicate\n" +
		"                           search (default is \"n\")\n" +
		"\n" +
		"Options for import:\n" +
		"   --connect <connections> assign custom table fields to SDFile tags\n" +
        "                           Note: If not given, only those SDFile tags will be imported\n" +
        "                           which have identical field names in the structure table\n" + 
        "                           Example: --connect \"dbfield1=sdfield1;dbfield2=sdfield2\"\n" +
		"   --nametofield <field>   name of the database field which should store the\n" +
		"                           structures' names\n" +
		"   --skip <n>              skip the first n molecules in SD file\n" +
		"   --records <n>           check only the first n records for field names\n" +
		"   --noempty               does not import empty molecules\n" +
		"   --setchiralflag         sets chiral flag for MDL file formats.\n" +
		"   --diff                  does not import ANY molecules, only output\n" +
		"   --duplicates            write duplicate molecules to output\n" +
		"   --nonduplicates         write non-duplicate molecules to output\n" +
		"   --output                redirects output to a file (otherwise stdout)\n" +
		"\n" +
		"Options for export:\n" +
		"   --where <condition>     where clause. Example: --where \"cd_id<1000\"\n" +
		"\n" +
		"Options for miscellaneous table management operations (command 'm'):\n" +
		"   --add-ctcolcfg <opt>    adds Chemical Terms expressions to existing user-\n" +
        "                           defined columns. <opt> has the same format as the\n" + 
        "                           argument to the --ctcolcfg parameter of the 'c'\n" + 
        "                           (create table) command. The columns specified\n" +
        "                           must have no Chemical Terms expression\n" + 
        "                           assigned to them.\n" +
        "   --set-ctcolcfg <opt>    sets Chemical Terms expressions to existing user-\n" +
        "                           defined columns. <opt> has the same format as the\n" + 
        "                           argument to the --ctcolcfg parameter of the 'c'\n" + 
        "                           (create table) command. The columns specified may\n" +
        "                           have Chemical Terms expressions already assigned\n" + 
        "                           to them.\n" +
        "   --del-ctcolcfg <opt>    removes the assignment of Chemical Terms expressions\n" +
        "                           from existing user-defined columns. <opt> is\n" + 
        "                           a semi-colon-separated list of column names.\n" +
		"\nExamples:\n" +
		"$ jcman c strdata --coldefs \", name CHAR(200), stock INTEGER\"\\\n" +
		"   --fplength 256 -l joe --driver com.mysql.jdbc.Driver\\\n" +
		"   --dburl jdbc:mysql://localhost/mydb -s\n" +
		"$ jcman c ctcols --coldefs \", logp numeric(18,9), rotbl_bnd_cnt numeric(1,0)\"\\\n" +
		"   --ctcolcfg \"logp=logp();rotbl_bnd_cnt=rotatableBondCount()>4\"\n" +
		"...\n" +
		"$ jcman a str3d str3d.sdf.gz\n" +
		"$ jcman a str3d str3d.sdf.gz --connect \"MOLNAME=NAME;PH=PH_VAL\"\n" +
		"$ jcman t --rowcount\n" +
		"                                              Precalc.     Precalc.  Precalc.  Precalc.  Precalc.\n" +
		"    Table name              Version     Rows  recommended  version    status    valid    invalid rows\n" +
		"  1 str3d                   5020100   198556       N\n" +		
		"  2 testdata                5020100     4260       Y       5020100    READY       Y                16\n" +		
		"$ jcman t ncidata\n" +
		"    Column name     Type name\n" +
		"  1 cd_id           LONG\n" +
		"  2 cd_structure    BLOB\n" +
		"...\n" +
		" 18 cd_fp16         LONG\n" +
		"$ jcman m strtable --add-ctcolcfg \"logp=logp();rotbl_bnd_cnt=rotatableBondCount()>4\"\n" +
		"\n" +
		"See http://docs.example/jchem/doc/admin/index.html for more information.";

	/**
     * isExitAllowed is true when run from command line with main() method.
     * isExitAllowed is false after mainWithoutExit() method is called.
     */
	private static boolean isExitAllowed = true;
	
	/**
	 * Same behaviour as running from command line with main method
	 * but without System.exit() call
	 */
	public static void mainWithoutExit(String[] args) {
	    // The flag is static and is never set back to true, so after one call every later `main`
	    // call in the same JVM also runs without `System.exit`.
	    isExitAllowed = false;
        main(args);
    }
	
	/**
	 * Running from command line.
	 */
	public static void main(String[] args)
		{
		// Each call gets a fresh instance, so the per-run option flags below start from their
		// defaults every time.
		Command cmd=new Command();
		cmd.run(args);
		}

	/**
	 * Exits the program if exiting is allowed.
	 * Otherwise a non-zero exit code results in a RuntimeException,
	 * while a zero exit code just returns.
	 * @param exitCode the exit code
	 */
	protected static void exit(int exitCode){
        // When exiting is disabled, `exit(0)` simply returns, so callers must be ready for
        // execution to go on past a help or success exit; only non-zero codes stop the flow, by
        // throwing.
        if (isExitAllowed ){
            System.exit(exitCode);
        } else {
            if ( exitCode!=0){
                throw new RuntimeException("jcsearch exit:" + exitCode);
            }
        }
    }

	/**
	 * Cleared by `--nodup`. At table creation it turns on table-level duplicate filtering; at
	 * import it picks duplicate mode 1 instead of 2.
	 */
	private boolean duplicatesAllowed = true;
	/**
	 * Cleared by `--noempty`. It is passed to the Importer and also adds the "empty" line to the
	 * import summary.
	 */
	private boolean emptyAllowed = true;
	/**
	 * Set by `--setchiralflag` and passed unchanged to the Importer.
	 */
	private boolean setChiralFlag = false;
	/**
	 * Cleared by `--relative` and copied into the table options only when a table is created.
	 */
	private boolean absoluteStereo = true;
	/**
	 * Three states: null means neither `--tds` nor `--tdf` was given, and TRUE or FALSE come from
	 * "y" or "n". Creation treats null as false, while recalculation passes null on unchanged.
	 */
	private Boolean tautomerFiltering = null;
	/**
	 * Set by `--ptid`. It is read only by `updateTables`, after every offered update has been
	 * handled.
	 */
	private boolean setPropTableId = false;

	/**
	Executes the command line program with the specified argument list.

	@param args argument list.
	*/
	public void run(String[] args)
	{
		// `nameField` defaults to an empty string, not null, because it is handed straight to the
		// Importer.
		String command=null,connections=null,nameField="";
		// A row of -1 means "t <table>" shows the table layout rather than a row. `offset` holds
		// the `--skip` count of leading structures.
		int row=-1,offset=0;
		boolean saveprops=false;
		String s=null;
		// This empty instance is only a placeholder. It is replaced by the saved settings once
		// parsing succeeds.
		Properties props=new Properties();
		// Collects the settings given on this command line. Most values are Strings, but `--md`
		// stores a String[] and `--add-ctcolcfg`/`--set-ctcolcfg` store a Map, so these are read
		// back with `get` rather than `getProperty`.
		Properties cmd = new Properties();

		// table definition
		StructureTableOptions options = new StructureTableOptions();
		String coldefs="";

        String stconfig = null;

		// With no arguments, only the help text is printed, on standard error, before exiting with
		// 0.
		if (args.length==0)
		{
			System.err.println(strhelp);
			exit(0);
		}
		try
		{
		// One pass over the arguments. Many branches consume the following arguments by advancing
		// `i`, so the loop index can jump ahead.
		for (int i=0; i<args.length; i++)
			{					
			s=args[i];

			if (s.equals("--help")) {
				System.err.println(strhelp);
				exit(0);
			} else if (s.equals("--version")) {
				command = "v";
			} else if (s.equals("--saveconf") || s.equals("-s")) {
					saveprops = true;
			} else if (s.equals("--nodup")) {
				duplicatesAllowed = false;
			} else if (s.equals("--noempty")) {
					emptyAllowed = false;
			} else if (s.equals("--diff")) {
				// These import switches are stored as the string "true", but `importFromFile` only
				// tests whether the key is present.
				cmd.put("import.diff", "true");
			} else if (s.equals("--duplicates")) {
				cmd.put("import.matching", "true");
			} else if (s.equals("--nonduplicates")) {
				cmd.put("import.nonmatching", "true");
			} else if (s.equals("--relative")) {
				absoluteStereo = false;
			} else if (s.equals("--setchiralflag")) {
				setChiralFlag = true;
			} else if (s.equals("--ptid")) {
                setPropTableId = true;
			} else if (s.equals("--get-commit-interval")) {
                cmd.put("option.name", "get.commit.interval");
			} else if (s.equals("--md")) {
			    // `--md` takes up to two following arguments that do not start with '-': first a
			    // table, then a descriptor. For example, "r --md t1 d1" gives {"t1","d1"}, while a
			    // bare "r --md" gives {null,null}, which `regenerateMDColumns` treats as all
			    // tables.
			    String [] ss = new String[2];
			    if (args.length > i+1 && args[i+1].charAt(0)!='-') {
			        i++;
			        ss[0] = args[i];
			        if (args.length > i+1 && args[i+1].charAt(0)!='-') {
			            i++;
			            ss[1] = args[i];
			        }
			    }
                // Stored as an array and unpacked again in the 'r' dispatch below.
                cmd.put("regeneration.md", ss);
			} else if (s.startsWith("--"))
				{
					int j=s.indexOf('=');
				    if (j==-1) j=s.indexOf(':');
					String ss;
					if (j>0)
						{
						ss=s.substring(j+1);
						s=s.substring(0,j);
						}
					else
						ss=args[++i];

					// The connection.* keys are the ones
					// `ConnectionHandler.loadValuesFromProperties` reads after the merge with the
					// saved settings.
					if (s.equals("--dburl")) {
								cmd.put("connection.jdbcUrl",ss);
					} else if (s.equals("--driver")) {
								cmd.put("connection.jdbcDriver",ss);
					} else if (s.equals("--login")) {
								cmd.put("connection.login",ss);
					} else if (s.equals("--password")) {
								cmd.put("connection.password",ss);
					} else if (s.equals("--proptable")) {
								cmd.put("connection.propertyTable",ss);
					} else if (s.equals("--connect")) {
							connections=ss;
					} else if (s.equals("--where")) {
							cmd.put("where.clause",ss);
					} else if (s.equals("--skip")) {
							// A non-numeric value throws NumberFormatException, which is caught
							// after the loop and reported as a non-integer argument.
							offset = Integer.parseInt(ss);
					} else if (s.equals("--records")) {
							cmd.put("import.numberOfRecords",ss);
					} else if (s.equals("--output")) {
							cmd.put("import.output",ss);
					} else if (s.equals("--ct")) {
							cmd.put("regeneration.ct",ss);
						} else if (s.equals("--noct")) {
						cmd.put("regeneration.noct",ss);

					} else if (s.equals("--nametofield")) {
						nameField=ss;
					} else if (s.equals("--fplength")) {
							// The length is given in bits but stored as a count of 32-bit ints.
							// For example, 512 becomes 16 and 500 is rejected because 500 % 32 =
							// 20. This IllegalArgumentException is not one of the two exceptions
							// caught after the loop.
							int fpLength = Integer.parseInt(ss);
							if(fpLength % 32 != 0) {
								throw new IllegalArgumentException("Error: fingerprint length must be dividable by 32.");
							}
							fpLength = fpLength / 32;
							options.fp_numberOfInts = fpLength;
					} else if (s.equals("--bits")) {
							options.fp_numberOfOnes = Integer.parseInt(ss);
					} else if (s.equals("--bonds")) {
							options.fp_numberOfEdges = Integer.parseInt(ss);
					} else if (s.equals("--coldefs")) {
							coldefs=ss;
                    } else if (s.equals("--stconfig")) {
                        stconfig=ss;
					} else if (s.equals("--ctcolcfg")) {
						// The parsed column-to-expression map goes into the creation options; it
						// only has an effect for the 'c' command.
						options.chemTermColsConfig = parseChemTermColsCfg(ss);
					} else if (s.equals("--t")) {
							// These numeric codes are used as indexes into the per-type arrays in
							// UpdateHandler (fingerprint defaults and type names), so they must
							// stay in step with those arrays.
							String typeString = ss;
							if(typeString.equalsIgnoreCase("any")) {
								options.tableType = 2;
							} else if(typeString.equalsIgnoreCase("molecules")) {
								options.tableType = 0;
							} else if(typeString.equalsIgnoreCase("markush")) {
								options.tableType = 3;
							} else if(typeString.equalsIgnoreCase("reactions")) {
								options.tableType = 1;
							} else if(typeString.equalsIgnoreCase("query")) {
								options.tableType = 4;
							} else {
								System.err.println("Unknown table type: \"" + typeString + "\"");
								exit(1);
							}
					} else if (s.equalsIgnoreCase("--tdf")||s.equalsIgnoreCase("--tds")) {
								if(ss.equalsIgnoreCase("y")) {
									tautomerFiltering = Boolean.TRUE;
								} else if(ss.equalsIgnoreCase("n")) {
									tautomerFiltering = Boolean.FALSE;
								} else {
									System.err.println("Unknown option for tautomer duplicate search: \"" + ss + "\"");
									exit(1);
								}
					} else if (s.equals("--add-ctcolcfg")) {
							// Add and set store the already parsed Map. Delete, below, stores the
							// raw semicolon list, which `delChemTermColCfg` splits later.
							cmd.put("ctcolcfg.op","add");
							cmd.put("ctcolcfg", parseChemTermColsCfg(ss));
					} else if (s.equals("--set-ctcolcfg")) {
							cmd.put("ctcolcfg.op","set");
							cmd.put("ctcolcfg", parseChemTermColsCfg(ss));
					} else if (s.equals("--del-ctcolcfg")) {
							cmd.put("ctcolcfg.op","del");
							cmd.put("ctcolcfg", ss);
				    } else if (s.equals("--set-commit-interval")) {
						cmd.put("option.name", "set.commit.interval");
						cmd.put("commit.interval.value", ss);
					} else {
						System.err.println("unknown option " + s);
						exit(1);
					}
				}
				else
					{
					// Any other argument is scanned one character at a time, and each character is
					// a command letter or a short option. For example, "-lp joe secret" skips the
					// '-' at position 0, then 'l' takes "joe" and 'p' takes "secret", because each
					// one consumes the next argument.
					for (int j=0; j<s.length(); j++)
						switch(s.charAt(j))
							{
							case 'c':
								// Only the first command letter counts. A later command letter is
								// ignored and consumes no argument.
								if (command==null)
									{
									command="c";
									options.name = args[++i];
									}
								break;
							case 'd':
								if (command==null)
									{
									command="d";
									cmd.put("delete.selectedTable",args[++i]);
									}
								break;
							case 'g':
								if (command==null)
								{
									command = "g";
								}
								break;
							case 'h':
								System.out.println(strhelp);
								exit(0);
								break;
							case 'l':
								cmd.put("connection.login",args[++i]);
								break;
							case 'p':
								cmd.put("connection.password",args[++i]);
								break;
							// Accepted forms are "t", "t --rowcount", "t name" and "t name 5". A
							// table name is carried inside the command string as "t name" and
							// split off with `substring(2)` at dispatch; a row number goes into
							// `row`.
							case 't':
								if (command==null)
									{
									command="t";
									if (i+1 < args.length) {
										String ss = args[i+1];
										if (ss.equals("--rowcount")) {
											cmd.put("list.count", "true");
											++i;
										} else if (ss.charAt(0)!='-') {
											command = "t " + args[++i];
											if (i+1 < args.length) {
												ss = args[i+1];
												if (ss.charAt(0)!='-') {
													row = Integer.parseInt(args[++i]);
												}
											}
										}
									}
									}
								break;
							case 'm':
									if (command==null)
									{
										command="m";
										cmd.put("manage.table",args[++i]);
									}
							    	break;
							case 'v':
								if (command==null)
									{
									command="v";
									}
								break;
							case 'u':
	                            if (command==null)
	                                {
	                                command="u";
	                                }
	                            break;
	                        // "r tbl" becomes the command "r tbl". With "r --ct tbl" the next
	                        // argument starts with '-', so the command stays "r" and `--ct` is
	                        // then parsed as a long option.
	                        case 'r':
	                            if (command==null)
	                                {
	                                command="r";	                                
	                                if (i+1 < args.length) {
	                                    String ss = args[i+1];
	                                    if (ss.charAt(0)!='-') {
	                                        command = "r " + args[++i];                                                                              
	                                    }
	                                }
	                                }
	                            break;
	                        case 's':
                                // Same encoding as 'r': "s tbl" becomes the command "s tbl", and a
                                // bare "s" does nothing at dispatch.
                                if (command==null)
                                    {
	                                command="s";                                  
     	                            if (i+1 < args.length) {
     	                                String ss = args[i+1];
 	                                    if (ss.charAt(0)!='-') {
 	                                        command = "s " + args[++i];                                                                              
 	                                    }
     	                            }
                                    }
	                            break;
							// Import needs exactly two following arguments, the table and the
							// file; a missing one ends in the "Argument missing" message.
							case 'a':
								if (command==null)
									{
									command="a";
									cmd.put("import.selectedTable",args[++i]);
									cmd.put("import.fileName",args[++i]);
									}
								break;
							// Accepted forms include "k" (precalculate all), "k --remove" (remove
							// all), "k --remove tbl" and "k tbl".
							case 'k':
								if(command == null) {
									command = "k";
									if(i+1 < args.length) {
										if(args[i+1].equals("--remove")) {
											cmd.put("precalculation.remove", "true");
											++i;
											if(i+1 < args.length) {
												cmd.put("precalculation.table", args[++i]);
											}
										} else {
											cmd.put("precalculation.table", args[++i]);
											if(i+1 < args.length) {
												cmd.put("precalculation.remove", "true");
												++i;
											}
										}
									}
								}
								break;
							// Export takes the table, then a file name or bare format, then zero
							// or more field arguments. It stops at the first argument starting
							// with "--" and steps `i` back so the outer loop parses that option.
							case 'x':
								if (command==null)
									{
									command="x";
									cmd.put("export.selectedTable",args[++i]);
									cmd.put("export.fileName",args[++i]);
									while (args.length > ++i) {
									    String fields = args[i];
									    if(fields.startsWith("--")) {
									        --i;
									        break;
									    }
									    // An argument containing '|' is a column rename list. Any
									    // other argument is a colon-separated field list turned
									    // into a space-separated one, so "name:stock" becomes
									    // "name stock". A repeated argument of the same kind
									    // replaces the earlier one.
									    if(args[i].contains("|")) {
									        cmd.put("export.fieldConversion", fields);
									    } else {
									    	    fields = fields.replace(':',' ');
									    	    cmd.put("export.selectedFields", fields);
									    }
									}
									}
								break;
							default:
								// A '-' in first position is skipped so that single-dash short
								// options like "-l" reach their letter. Any other unknown
								// character is an error.
								if (s.charAt(0)=='-' && j==0)
									{
									break;
									}
								System.err.println("unknown option " + s.charAt(j));
								exit(1);
							}
					}
			}
		} catch (NumberFormatException exc) {
				System.err.println("Argument for option "+s+" must be integer");
				exit(1);
		} catch (ArrayIndexOutOfBoundsException exc) {
				System.err.println("Argument missing for option " + s);
				exit(1);
		}

		// Options alone, such as "-l joe -s", parse without error but do nothing, so a command
		// letter is required here.
		if (command==null)
			{
			System.err.println("Command required: a, c, d, g, k, m, r, t, u, v, x");
			exit(1);
			}

		SettingsHandler settingsHandler=null;
		try {
			settingsHandler = new SettingsHandler();
			// The saved settings become the base map; on a load failure there is nothing to
			// connect with, so the run ends.
			props=settingsHandler.getSettings();
		} catch (IOException exc) {
			exit(1);
		}
		// Every key given on this command line overrides the saved value of the same key.
		Enumeration e = cmd.propertyNames();
		while (e.hasMoreElements())
			{
			String key = (String)e.nextElement();
			props.remove(key);
			props.put(key,cmd.get(key));
			}

		// Saving comes after the merge, so it follows the loaded settings being combined with this
		// run's options.
		if (saveprops) {
			try {
				settingsHandler.save();
			} catch (IOException exc) {
				exit(1);
			}
		}

		ConnectionHandler conh = new ConnectionHandler();

		// Returns false when the merged settings lack something the connection needs, such as a
		// URL or a driver.
		if (!conh.loadValuesFromProperties(props)) {
			System.err.println(
				"More properties needed to make the connection.");
			exit(1);
		}
		
		try {
			conh.connect();
			// On first use against a database, the property table is created automatically, and
			// the user is told that other users may need access to it.
			if (!DatabaseProperties.propertyTableExists(conh)) {
				DatabaseProperties.createPropertyTable(conh);
				System.out.println("Table " + conh.getPropertyTable() + " has been created.\n" +
					"It will store information on tables containing structures.\n" +
					"If necessary, please grant read/write access rights on this table to users.\n");
			}
		} catch (Exception exc) {
			System.err.println("Cannot connect:");
			exc.printStackTrace();
			exit(1);
		}

		// Dispatch uses only the first character. For 't', 'r' and 's', a table name may follow
		// after a space.
		switch(command.charAt(0))
		{
		case 'c':
			// Filtering is only ever switched on here; without `--nodup` the options keep their
			// own default.
			if(!duplicatesAllowed) {
				options.duplicateFiltering = !duplicatesAllowed;
			}
			createTable(conh,options,coldefs, stconfig);
			break;
		case 'v':
			versionInfo();
			break;
		case 't':
			if (command.length()>2) {
				String tableName = command.substring(2);
				if (row>=0) {
					viewRow(conh,tableName,row);
				} else {
					viewTable(conh,props,tableName);
				}
			} else {
				// The row counts are requested only by the presence of the key, whatever its
				// value.
				listTables(conh, cmd.get("list.count")!=null);
			}
			break;
		case 'm':
			manageTable(conh, cmd);
			break;
		case 'u':
			updateTables(conh);
			break;
        case 'r':
            // The order of precedence is `--ct`, then `--noct`, then `--md`, then a named table,
            // and otherwise all tables. These keys are read from `cmd`, not the merged `props`, so
            // only this invocation's options count.
            if(cmd.get("regeneration.ct") != null)
	            {
	            regenerateCTColumns(conh, cmd.get("regeneration.ct").toString());
	            } 
            else if(cmd.get("regeneration.noct") != null)
                {
                regenerateWithoutCT(conh, cmd.get("regeneration.noct").toString(), stconfig);
                } 
            else if(cmd.get("regeneration.md") != null) 
                {
                String [] ss = (String[])cmd.get("regeneration.md");
                regenerateMDColumns(conh, ss[0], ss[1]);
                } 
            else if(command.length() > 2) 
                {
                String tableName = command.substring(2);
                regenerateTable(conh, tableName, stconfig);
                } 
            else 
                {
                regenerateTables(conh, stconfig);
                }
            break;            
        case 's':
            if(command.length() > 2) 
                {
                String tableName = command.substring(2);
                printTableStatistics(conh, tableName);
                }
	            break;	                
		case 'a':
			// `--nodup` still changes the duplicate mode passed to the Importer; the warning only
			// tells the user that it is now mainly a table option.
			if (!duplicatesAllowed) {
				System.out.println("WARNING: '--nodup' option has been a table option from version 5.4. It can be used at table creation.");
			}
			importFromFile(conh,props,connections,nameField,offset);
			break;
		case 'x':
			exportToFile(conh,props);
			break;
		case 'd':
			deleteTable(conh,props);
			break;
		case 'k':
			{
				// With no table, the command either precalculates every structure table or removes
				// all precalculated data, depending on `--remove`.
				String table = (String)cmd.get("precalculation.table");
				String remove = (String)cmd.get("precalculation.remove");
				if(table == null) {
					if(remove == null) {
						precalculateTables(conh, stconfig);
					} else {
						removePrecalculatedData(conh);
					}
				} else {
					try {
						// The named table must match a registered structure table name exactly,
						// including case. Otherwise it is only reported as not found.
						boolean found = false;
						DatabaseProperties dbProps = new DatabaseProperties(conh);
						Iterator structureTableIterator = dbProps.getStructureTableNames().iterator();
						while(structureTableIterator.hasNext()) {
							Object tableObject = (String)structureTableIterator.next();
							if(((String)tableObject).equals(table)) {
								found = true;
								break;
							}
						}
						if(found) {
							if(remove == null) {
								precalculateTable(conh, table, stconfig);
							} else {
								System.out.print("Remove precalculated data for table " + table + " ... ");
								PreRegeneration pr = new PreRegeneration(conh);
								pr.removeTempTable(table);
								System.out.println("  Done.");
							}
						} else {
							System.out.println("Table not found: " + table);
						}
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
				}
			}
			break;
		case 'g':
			globalOptions(conh, cmd);
			break;
		default:
			break;
		}
		// Errors while closing are ignored because the command has already finished.
		try { conh.close(); } catch (SQLException e1) { }
		}

    /**
     * Splits "col=expr;col=expr" on ';' and each piece at its first '='. The column name is
     * upper-cased and the rest is kept as the expression. For example,
     * "logp=logp();rotbl_bnd_cnt=rotatableBondCount()>4" gives {LOGP="logp()",
     * ROTBL_BND_CNT="rotatableBondCount()>4"}. Empty pieces are skipped by the tokenizer, an empty
     * input gives an empty map, and a repeated column keeps its last expression.
     */
    private static Map<String,String> parseChemTermColsCfg(String ctColCfgString){
    	Map<String,String> map = new HashMap<>();
    	StringTokenizer tokenizer = new StringTokenizer(ctColCfgString,";");
    	while (tokenizer.hasMoreTokens()){
    		String ss = tokenizer.nextToken();
    		int eqsPos = ss.indexOf('=');
    		if (eqsPos==-1){
					System.err.println("Invalid format for --ctcolcfg: " + ss);
					// `exit(1)` never returns, because it either ends the JVM or throws, so
					// `substring` below never sees -1.
					exit(1);
    		}
    		// Upper-casing the key lets `addChemTermColCfg` compare it with the stored Chemical
    		// Terms column names, which `delChemTermColCfg` also matches in upper case.
    		map.put(ss.substring(0,eqsPos).toUpperCase(), ss.substring(eqsPos+1));
    	}
    	return map;
    }

    /**
     * Asks the Updater for pending updates one at a time until it returns null. Each one is
     * confirmed interactively, and an accepted update is applied with `performCurrentUpdate`
     * before the next is requested. Declining an optional update moves on, but declining a
     * required one ends the loop. "Done." and the optional new property table identifier follow in
     * either case.
     */
    private void updateTables(ConnectionHandler conh) {
        try {
            Updater ud= new Updater(conh);
            Updater.UpdateInfo ui = null;            
            while ((ui = ud.getNextUpdateInfo()) != null) {
                if(displayMessage(ui)) {
                    System.out.println("\n" + ui.processingMessage + "\n");
                    String message = ud.performCurrentUpdate();               
                    System.out.println(message);
                } else if(ui.isOperationRequired){
                    break;    
                }
            }
            System.out.println("Done.");
            if( setPropTableId ) {
                DatabaseOptions.setPropertyTableIdentifier(new DatabaseProperties(conh));
                System.out.println("New property table identifier has been generated");  
            }
            
        } catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            exit(1);
        }
    }

    /**
     * Prompts until the user enters Y/YES or N/NO, in any case, and returns true for yes. L/LIST
     * prints the affected objects only when the update supplies a list; any other input simply
     * repeats the prompt.
     */
    private static boolean displayMessage(Updater.UpdateInfo ui) throws IOException {
        System.out.println("\n\n\n");
        System.out.println(ui.message);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));        
        boolean perform = false;
        String[] objects = ui.entityList;
        do {
            if(objects != null){
                System.out.print("Perform operation  ([Y]es / [N]o / [L]ist objects) ? : ");
            } else {
                System.out.print("Perform operation  ([Y]es / [N]o) ? : ");
            }
            String line = in.readLine();
            line = line.toUpperCase();
            if(line.equals("Y") || line.equals("YES")){
                perform = true;
                break;
            }
            if(line.equals("N") || line.equals("NO")){
                perform = false;
                break;
            }
            if(line.equals("L") || line.equals("LIST")) {
                if( objects != null ) {
                    listTables(objects);
                }
            }            
        } while (true);
        return perform;
    }

    /**
     * Pages long lists by pausing before the entries at indexes 19, 39, 59 and so on. With 45
     * entries, the user presses Enter twice: before the 20th and before the 40th entry is printed.
     */
    private static void listTables(String [] oldTables) throws IOException {
		System.out.println("\n");			
		for(int x=0;x<oldTables.length;x++) {
			if(x % 20 == 19) {
				System.out.print("Press [enter] to continue ...");
				new BufferedReader(new InputStreamReader(System.in)).readLine();
			}
			System.out.println(oldTables[x]);
		}
		System.out.println("\n");
	}  

	/**
	 * A null name yields null, which callers use as "default or unchanged standardization".
	 * Otherwise the whole file is returned with each line ending in "\n", so an empty file gives
	 * "" rather than null. Read errors are reported and rethrown to the caller.
	 */
	private static String getStandardizerConfig(String configFileName) throws IOException {
	        String standardizerConfig = null;
            if(configFileName != null) {
                File configFile = new File(configFileName);
                try {
                    BufferedReader br = new BufferedReader(
                                        new FileReader(configFile));
                    standardizerConfig = "";
                    String line = null;	
                    while ((line=br.readLine()) != null) {
                        standardizerConfig += line + "\n";
                    }
                    br.close();
                } catch(IOException e) {
                    System.err.println("Error while reading custom standardizer configuration from file.");
                    throw e;
                } 
            }
             return standardizerConfig;       
	}

	/**
	 * Fills unset fingerprint parameters with per-type defaults, copies this run's flags into the
	 * options, and creates the table. Any failure prints its stack trace and exits with 1.
	 */
	private void createTable(ConnectionHandler conh, StructureTableOptions options, String coldefs, String stconfig)
		{

		// fingerprint parameter defaults
		if(options.fp_numberOfOnes == 0) {
			options.fp_numberOfOnes = UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[options.tableType];
		}
			
		if(options.fp_numberOfEdges == 0) {
			options.fp_numberOfEdges = UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[options.tableType];
		}
			
		if(options.fp_numberOfInts == 0) {
			options.fp_numberOfInts = UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[options.tableType];
		}

			
		try {
		    options.standardizerConfig = getStandardizerConfig(stconfig);
		    options.absoluteStereo = absoluteStereo;
		    // Without `--tds`, new tables do not consider tautomers during duplicate search.
		    options.tautomerDuplicateChecking = (tautomerFiltering == null ? false : tautomerFiltering.booleanValue());
		    options.extraColumnDefinitions = coldefs;
			UpdateHandler.createStructureTable(conh, options);
		} catch (Exception e) { 
			e.printStackTrace(); 
			exit(1); 
		}
	}

	/**
	 * Prints one line per structure table, with the precalculation columns filled only for tables
	 * that already have precalculated data. With `count` set, it also queries each table's row
	 * count and the number of rows still missing from the precalculated data.
	 */
	private static void listTables(ConnectionHandler conh, boolean count)
		{
		try {
			DatabaseProperties dbProp = new DatabaseProperties(conh);
			Enumeration e = dbProp.getStructureTableNames().elements();
			if(e.hasMoreElements()) {

				// The blank lead-in matches the width of the columns before "recommended": 3+1 for
				// the index, 45+1 for the name, 10+1 for the version and 1 more space gives 62,
				// and the extra 10+1 of the Rows column gives 73. This puts the first "Precalc."
				// above "recommended".
				print("",count?73:62);print("Precalc.",13); for(int i=0;i<(count?4:3);i++) print("Precalc.",10);

				System.out.println();
				print("",3);System.out.print(" ");
				print("Table name",45);System.out.print(" ");
				print("Version",10);System.out.print(" ");
				if(count) {
					print("      Rows",10);System.out.print(" ");
				}
				System.out.print(" ");print("recommended",12);System.out.print(" ");
				print("version",10);System.out.print(" ");
				print("status",9);System.out.print(" ");
				print("valid",8);System.out.print(" ");
				if(count) {
					print("invalid rows",12);
				}
				System.out.println();

				PreRegeneration pr = new PreRegeneration(conh);
				int i = 0;
				while (e.hasMoreElements()) {
					String tableName = (String) e.nextElement();
					print(i+1,3);System.out.print(" ");
					print(tableName,45);System.out.print(" ");
					String tableVersion = dbProp.getProperty("table." + tableName + ".version");
					print(tableVersion,10);System.out.print(" ");
					int rowCount = 0;
					if(count) {
						rowCount = DBUtil.getRowCount(conh.getConnection(), tableName);
						print(rowCount,10);System.out.print(" ");
					}

					String prVersion = pr.getVersion(tableName);
					boolean isValid = pr.isValid(tableName);
					int regenNeeded = RegenerationChecker.isRegenerationNeeded(tableName,dbProp);
					// Precalculation is recommended only when the table needs recalculation and
					// its precalculated data is missing, has a different version from the table,
					// or is not valid.
					if( regenNeeded == 1 && (prVersion == null || !prVersion.equals(tableVersion) || !isValid) ) {
						print("      Y",14);
					} else {
						print("      N",14);
					}
					// Tables without precalculated data end the line after the recommendation
					// column.
					if(prVersion != null) {
						print(prVersion,9);System.out.print(" ");
						String status = pr.getStatus(tableName);
						// A stored status of "1" is shown as READY; anything else, including null,
						// is shown as NOT READY.
						print(status!=null && status.equals("1") ? "  READY" : "NOT READY",10);System.out.print(" ");
						print(isValid ? "  Y" : "  N",7);
						if(count) {
							System.out.print(" ");
							try {
								// Invalid rows are the table's rows minus the rows already
								// precalculated. For example, 4260 rows with 4244 precalculated
								// shows 16. A query failure shows ERROR in this cell only.
								print(rowCount-UpdateHandler.getPrecalculatedRowNumber(conh, tableName),13);
							} catch (SQLException ex) {
								print("        ERROR",13);
							}
						}
					}
					System.out.println();
					i++;
				}
			} else {
				System.out.println("There are no structure tables in the database.");
			}
		} catch (SQLException exc) {
			System.err.println("Cannot get table information:");
			exc.printStackTrace();
			exit(1);
		}
	}

	private static void versionInfo() {
	        System.out.println("JChem version: "+VersionInfo.JCHEM_VERSION);
		System.out.println("Table version: "+VersionInfo.JCHEM_TABLE_VERSION);
		System.out.println();		
	}
	
	
	/**
	 * Resolves the name to its schema-qualified form first, so every following lookup uses the
	 * same name. It then prints the type, version, duplicate and tautomer settings, fingerprint
	 * parameters, standardizer configuration and the column list.
	 */
	private static void viewTable(ConnectionHandler conh, Properties props, String tableName)
		{
		try {
			String standardizerConfig = null;
			tableName = TableInfo.getTableNameWithSchema(conh.getConnection(),tableName);
			DatabaseProperties dbProp = new DatabaseProperties(conh);

			//
			// Printing table type
			//
			int tableType = dbProp.getTableType(tableName);
			// The stored type code is used directly as an index into the type name array.
			String tableTypeString = UpdateHandler.TABLE_TYPE_NAMES[tableType];                      
			System.out.println("\nTable type: " + tableTypeString + "\n");
			
			//
			// Printing table version
			//
			String tableVersion = dbProp.getProperty("table." + tableName + ".version");                      
			System.out.println("Table version: " + tableVersion + "\n");
			//
			// Printing tautomer filtering setting
			//
			String tautomerString = (dbProp.isTautomerDuplicateFilteringEnabled(tableName) ? "Yes" : "No");
			System.out.println("Uses tautomers for duplicate search: " + tautomerString + "\n");
			//
			// Printing duplicate filtering setting
			//
			String duplicateFilteringOption = (dbProp.isDuplicateFilteringOption(tableName) ? "Yes" : "No");
			System.out.println("Filters out the duplicate structures: " + duplicateFilteringOption + "\n");

			TableInfo tableFields = TableInfo.getTableInfo(conh,props,tableName);
			//
			// Printing fingerprint settings
			// 
			int numberOfBits = FingerprintHandler.getNumberOfBits(conh, tableName, false);
			int numberOfOnes = FingerprintHandler.getNumberOfOnes(conh,tableName, false);
			int numberOfEdges = FingerprintHandler.getNumberOfEdges(conh,tableName, false);
 			System.out.println("Fingerprint settings:\n");
			System.out.println("\tLength (bits): " + numberOfBits + 
							   "\n\tPattern length: " + numberOfEdges + 
							   "\n\tBits per pattern: " + numberOfOnes);
			
			//
			// Printing standardizer configuration to be used while importing structures
			//
			standardizerConfig = TableInfo.getStandardizerConfig(conh, tableName);	
			    				 			
			// A null configuration means the table was created without a custom standardizer file.
			if(standardizerConfig != null) {
				System.out.println("\nCustom standardization configuration:\n----------------------------------------\n" + standardizerConfig + "\n" + "----------------------------------------\n");
			} else {
				System.out.println("\nTable uses default standardization.\n");
			}
			
			Enumeration e = tableFields.elements();
			print("",3);System.out.print(" ");
			print("Column name",15);System.out.print(" ");
			print("Type name",15);
			System.out.println();
			int i=1;
			while (e.hasMoreElements()) {
				FieldInfo fi = (FieldInfo)e.nextElement();
				String name = fi.getName();
				String tname = fi.getTypeName();
				print(i,3);System.out.print(" ");
				print(name,15);System.out.print(" ");
				print(tname,15);
				System.out.println();
				i++;
			}
		} catch (Exception exc) {
			System.err.println("Cannot get field information.");
			exc.getMessage();
			exc.printStackTrace();
			exit(1);
		}
	}
	
	private static void viewRow(ConnectionHandler conh, String tableName, int row)
		{
		try {          
			String ss="SELECT * FROM " + tableName + " LIMIT "+row+", 1";
			// DBMS type 7 uses the LIMIT ... OFFSET ... syntax
			int rdbms = DatabaseOptions.getDBMSType(conh);
			if(rdbms == 7) {
				ss="SELECT * FROM " + tableName + " LIMIT 1 OFFSET "+(row - 1);
			}
			Statement st = conh.getConnection().createStatement();
			ResultSet rs = st.executeQuery(ss);
			// An empty result means the requested position is past the end of the table.
			boolean success = rs.next();
			if(!success) {
				System.err.println("No such row: " + row);
				st.close();
				return;
			}

			int i,cols;
                	ResultSetMetaData rsmd = rs.getMetaData();
			cols = rsmd.getColumnCount();
			// JDBC columns are numbered from 1. A SQL NULL prints only the column header line.
			for(i=1; i<=cols; i++) {
				String name=rsmd.getColumnName(i);
				System.out.print("--------------------");
				print(i,3);
				System.out.print(" ");
				print(name,15);
				System.out.println(" --------------------");
				String s = rs.getString(i);
				if(s != null) {
					System.out.println(s);
				}
			}
		} catch (SQLException exc) {                
			System.err.println("Cannot get row information:");
			exc.printStackTrace();
			exit(1);
		}
	}

	/**
	 * Right-aligns an int in a field of width `w` by padding it on the left with 32 spaces and
	 * keeping the last `w` characters. For example, `print(7,3)` prints "  7"; a number wider than
	 * `w` loses its leading digits.
	 */
	private static void print(int i, int w)
		{
		String s="                                "+i;
		System.out.print(s.substring(s.length()-w));
		}
	/**
	 * Left-aligns a string in a field of width `w` by appending spaces and cutting to `w`. For
	 * example, `print("Version",10)` prints "Version" followed by three spaces. Longer strings are
	 * truncated, and null is shown as "-".
	 */
	private static void print(String s, int w)
		{
		if (s==null)
			s="-";
		s = s.concat("                                                                                             ");
		System.out.print(s.substring(0,w));
		}

    private void importFromFile(ConnectionHandler conh, Properties props, String connections, String nameField, int offset)
        {
		// All values come from the merged `props`, so any of these keys present in the saved
		// settings apply unless this command line overrides them.
		String fname = (String)props.get("import.fileName");
		String tname = (String)props.get("import.selectedTable");
		boolean diffMode = props.get("import.diff")!=null;
		String output = (String) props.get("import.output");
		boolean exportMatching = props.get("import.matching")!=null;
		boolean exportNonMatching = props.get("import.nonmatching")!=null;
				
		try {
			int nl=0;
			String snl = (String)props.get("import.numberOfRecords");
			// A non-numeric `--records` value is ignored and leaves 0.
			if (snl!=null) {
                try {
                    nl = Integer.parseInt(snl);
                } catch (NumberFormatException exc) {}
            }
			
			Importer importer = new Importer();
			importer.setConnectionHandler(conh);
			importer.setInput(fname);
			importer.setTableName(tname);
			importer.setLinesToCheck(nl);
			importer.setHaltOnError(false);
			importer.setEmptyStructuresAllowed(emptyAllowed);
			// 2: duplicates always allowed, 1: depends on the table setting
			int duplAllowed = duplicatesAllowed ? 2 : 1;
			importer.setDuplicateImportAllowed(duplAllowed);
			importer.setSetChiralFlag(setChiralFlag);
			importer.setFieldConnections(connections);
			importer.setInfoStream(System.err);
			importer.setNameFieldInDB(nameField);

			System.err.println("Collecting file information ...");
			// `init` has to run before `skip` and `importMols`, since it collects the file
			// information they rely on.
			importer.init();
			System.err.println(" Done.");
	
			if(offset > 0) {
				System.err.println("Skipping " + offset + " structures ...");
				importer.skip(offset);
				System.err.println(" Done.");
			}

			String msg = "structures from " + fname + " ...";
			if (!diffMode)
				msg = "Importing " + msg;
			else
				msg = "Collecting " + msg;
			System.err.println(msg);
			// Duplicate and diff output goes to standard output unless `--output` names a file.
			// Progress text goes to standard error, so the two streams stay separate.
			OutputStream os = System.out;
			if (output != null) {
				os = new java.io.FileOutputStream(output);
			}
			importer.setOutputOptions(exportMatching, exportNonMatching, os, diffMode);
			
			long start = System.currentTimeMillis();
			int imported = importer.importMols();
			long end = System.currentTimeMillis();
			long time = end - start;
			int duplicates = importer.getDuplicates();
			int processed = importer.getStructCount();
			int empties = importer.getEmptyStructures();
			
			
			DatabaseProperties dbProp = new DatabaseProperties(conh);
		
			String results = "";				
			results += "\n" + "Total number of processed molecules: " + processed + "\n";
			// The duplicate count is reported when the table filters duplicates itself or
			// `--nodup` was given.
			if(dbProp.isDuplicateFilteringOption(tname) || !duplicatesAllowed) {
				results += "Not imported (duplicates): " + duplicates + "\n";
			}
			if(!emptyAllowed) {
				results += "Not imported (empty): " + empties + "\n";
			}
			// Errors are derived rather than counted. For example, 100 processed, 5 duplicates, 2
			// empty and 90 imported gives 3 errors.
			results += "Not imported (error): " + (processed - duplicates - empties - imported) + "\n";

			results += "Successfully imported: " + imported;
			// Elapsed milliseconds are rounded up to whole seconds, so 1500 ms shows as 2 and 0 ms
			// as 0.
			String timeString =  "" + (int)Math.ceil((time / 1000.0));
			results += "\n" + "Elapsed time: " + timeString + " seconds";
			System.err.println(results);
			System.err.println(" Done.");

		} catch (Throwable exc) {
			System.err.print("Cannot import to table.\n" + exc.getMessage());
            exc.printStackTrace();
            exit(1);
		}

	}

	private void precalculateTables(ConnectionHandler conh, String stconfig) {
		try {
			DatabaseProperties dbProp = new DatabaseProperties(conh);
			Enumeration e = dbProp.getStructureTableNames().elements();
			while (e.hasMoreElements()) {
				String tableName = (String) e.nextElement();
				precalculateTable(conh, tableName, stconfig);
			}
		} catch (SQLException exc) { exc.printStackTrace(); exit(1); }
	}

	/**
	 * Works out the kind of recalculation the table needs and runs only that kind. A table that
	 * needs none prints a notice and returns before "Done.".
	 */
	private void precalculateTable(ConnectionHandler conh, String tableName, String stconfig) {
		System.out.print("Precalculating " + tableName + " ... ");
		try {
			boolean changeStandardization = false;
            String standardizerConfig = null;
            // A null `stconfig` leaves the standardization unchanged. "reset_to_default" switches
            // to the default with a null configuration, and any other value is read as a
            // configuration file.
            if(stconfig != null) {
                changeStandardization = true;
                if(!stconfig.equals("reset_to_default")) {
                	standardizerConfig = getStandardizerConfig(stconfig);
                }
            }
			DatabaseProperties dbProps = new DatabaseProperties(conh);


			// regeneration type 1: Chemical Terms columns only, 2: without Chemical Terms columns, 0: whole table
			int regenType = RegenerationChecker.getRegenerationTypeForTable(dbProps,tableName);
			// The regeneration type is 1 for the Chemical Terms columns only, 2 for everything
			// except them, and 0 for the whole table. Any other value means nothing needs
			// recalculating.
			if(regenType == 1 ) {
				String[] columns = dbProps.getChemTermColumns(tableName);
				UpdateHandler.recalculateCTColumns(conh, tableName, columns, new ProgressWriter("", 1, 1),1);
			} else if(regenType == 2) {
				UpdateHandler.recalculateWithoutCTColumns(conh, tableName, changeStandardization, standardizerConfig, tautomerFiltering, new ProgressWriter("", 1, 1), 1);
			} else if(regenType == 0) {
				UpdateHandler.recalculateTable(conh, tableName, changeStandardization, standardizerConfig, null, tautomerFiltering, new ProgressWriter("", 1, 1), 1);
			} else {
				System.out.println("  Recalculation is not needed.");
				return;
			}
		} catch (Throwable e) {
			e.printStackTrace();
            exit(1);
		}
		System.out.println("  Done.");
	}

	/**
	 * Removes the precalculation data of every registered structure table in turn, then prints a
	 * single "Done.".
	 */
	private void removePrecalculatedData(ConnectionHandler conh) {
		System.out.print("Remove precalculated data ... ");
		try {
			PreRegeneration pr = new PreRegeneration(conh);
			DatabaseProperties dbProp = new DatabaseProperties(conh);
			Enumeration e = dbProp.getStructureTableNames().elements();
			while (e.hasMoreElements()) {
				String tableName = (String) e.nextElement();
				pr.removeTempTable(tableName);
			}
		} catch (SQLException exc) { exc.printStackTrace(); exit(1); }
		System.out.println("  Done.");
	}

	/**
	 * Recalculates the tables one after another. A failure in one table exits or throws, so the
	 * remaining tables are not processed.
	 */
	private void regenerateTables(ConnectionHandler conh, String stconfig) {
		try {
			DatabaseProperties dbProp = new DatabaseProperties(conh);
			Enumeration e = dbProp.getStructureTableNames().elements();
			while (e.hasMoreElements()) {
				String tableName = (String) e.nextElement();
				regenerateTable(conh, tableName, stconfig);
			}
		} catch (SQLException exc) { exc.printStackTrace(); exit(1); }
	}

	private void regenerateTable(ConnectionHandler conh, String tableName, String stconfig) {
	    regenerateTable(conh, tableName, stconfig, null);
	}

	/**
	 * The three-argument overload passes a null column configuration. `stconfig` is handled the
	 * same way as in `precalculateTable`.
	 */
	private void regenerateTable(ConnectionHandler conh, String tableName, String stconfig, Map chemTermColCfg) {
		System.out.print("Recalculating " + tableName + " ... ");
		try {
			boolean changeStandardization = false;
            String standardizerConfig = null;
            if(stconfig != null) {
                changeStandardization = true;
                if(!stconfig.equals("reset_to_default")) {
                	standardizerConfig = getStandardizerConfig(stconfig);
                }
            }
			UpdateHandler.recalculateTable(conh, tableName, changeStandardization, standardizerConfig, chemTermColCfg, tautomerFiltering, new ProgressWriter("", 1, 1));
		} catch (Throwable e) {
			e.printStackTrace();
            exit(1);
		}
		System.out.println("  Done.");
	}

	private void regenerateCTColumns(ConnectionHandler conh, String tableName) {
		System.out.print("Recalculating Chemical Terms in table " + tableName + " ... ");
		try {
			DatabaseProperties dbProp = new DatabaseProperties(conh);
			String[] columns = dbProp.getChemTermColumns(tableName);
			// A table without Chemical Terms columns is left untouched, but "Done." is still
			// printed.
			if(columns.length > 0) {
				UpdateHandler.recalculateCTColumns(conh, tableName, columns, new ProgressWriter("", 1, 1));
			}
		} catch (Throwable e) {
			e.printStackTrace();
            exit(1);
		}
		System.out.println("  Done.");
	}


	private void regenerateWithoutCT(ConnectionHandler conh, String tableName, String stconfig) {
		System.out.print("Recalculating table " + tableName + " without Chemical Terms columns... ");
		try {
			boolean changeStandardization = true;
            String standardizerConfig = null;
            if(stconfig != null) {
                changeStandardization = true;
                if(!stconfig.equals("reset_to_default")) {
                	standardizerConfig = getStandardizerConfig(stconfig);
                }
            }
			UpdateHandler.recalculateWithoutCTColumns(conh, tableName, changeStandardization, standardizerConfig, tautomerFiltering, new ProgressWriter("", 1, 1));
		} catch (Throwable e) {
			e.printStackTrace();
            exit(1);
		}
		System.out.println("  Done.");
	}
    
    /**
     * The arguments come from `--md`. A null table recalculates every descriptor, a table alone
     * recalculates all of that table's descriptors, and a table with a descriptor recalculates
     * just that one. The regenerator is closed in `finally`, even when the run fails.
     */
    private void regenerateMDColumns(ConnectionHandler conh, String strucTableName, String descriptor) {
        try {
            MDRegenerator regen = new MDRegenerator(conh);
            try {
                if (strucTableName==null) {
                    System.out.println("Recalculating all Molecular Descriptors ...");
                    regen.run();
                } else if (descriptor==null) {
                    System.out.println("Recalculating Molecular Descriptors in table '"+strucTableName+"' ... ");
                    regen.run(strucTableName);
                } else {
                    System.out.println("Recalculating Molecular Descriptor '"+descriptor+"' in table '"+strucTableName+"' ... ");
                    regen.run(strucTableName, descriptor);
                }
            }
            finally {
                regen.close();
            }
            
        } catch (Throwable e) {
            e.printStackTrace();
            exit(1);
        }
        System.out.println("  Done.");        
    }
    
    private static void printTableStatistics(ConnectionHandler conh, String tableName) 
    {
        System.out.print("\nCollecting statistics for table: " + tableName + " ... \n");
        try {
            TableStatistics ts = new TableStatistics();
            ts.collectStatisitcs(conh, tableName);          
        }   catch (Throwable e) {
            e.printStackTrace();
            exit(1);
        }       
    }

	/**
	 * The second export argument is either a bare format name, which sends structures to standard
	 * output, or a file name whose extension picks the format. For example, "x t1 sdf" writes to
	 * stdout and "x t1 out.sdf" writes the file.
	 */
	private static void exportToFile(ConnectionHandler conh, Properties props)
		{
		String fname = (String)props.get("export.fileName");
		String tname = (String)props.get("export.selectedTable");
		String fieldString = (String)props.get("export.selectedFields");
		String fieldConversion = (String)props.get("export.fieldConversion");
		String whereClause = (String)props.get("where.clause");

		try {
			// The comparison is case-insensitive, so "SDF" also means standard output.
			boolean toStdOut= fname.toLowerCase().equals("smi") ||
				fname.toLowerCase().equals("mol") ||
				fname.toLowerCase().equals("sdf") ||
				fname.toLowerCase().equals("jtf") ||
				fname.toLowerCase().equals("mrv") ||
				fname.toLowerCase().equals("rdf") ||
				fname.toLowerCase().equals("mol2")||
				fname.toLowerCase().equals("inchi");

			// `FileInfo` resolves the format from the bare name or the extension; -1 means it was
			// not recognized.
			int format = FileInfo.getFormat(fname);
			if(format == -1) {
				System.err.println("Unrecognized file format");
				exit(1);
			}
			
			OutputStream os = System.out;
			if(!toStdOut) {
				File file = new File(fname);
				os = new FileOutputStream(file);
				// Status messages go to standard error, so when exporting to standard output the
				// stream holds only the exported structures.
				System.err.println("Exporting structures into "+fname+" ...");
			}

			Exporter ex = new Exporter();
			ex.setConnectionHandler(conh);
			ex.setTableName(tname);
			ex.setFieldList(fieldString);
			ex.setOutputFieldConversion(fieldConversion);
			ex.setOutputStream(os);
			ex.setFormat(format);
			if(whereClause != null && whereClause.length() > 0) {
				// The user's condition gets the "where " keyword added in front of it, so
				// `--where` takes only the condition itself.
				ex.setConditions("where " + whereClause);
			}
			ex.setDefaults(true);

			int written = ex.writeAll();
			System.err.println(written + " molecules were exported.");
			if(!toStdOut) {
				System.err.println(" Done.");
			}

		} catch (Throwable e2) {
			e2.printStackTrace();
            exit(1);
		}
		}

	private static void deleteTable(ConnectionHandler conh, Properties props)
		{
		String tname = (String)props.get("delete.selectedTable");
		try {
			// The table name comes straight from the 'd' argument, with no existence check before
			// the drop.
			UpdateHandler.dropStructureTable(conh, tname);
			System.out.println("Table " + tname + " dropped.");
		} catch (Throwable e) { 
			e.printStackTrace(); 
			exit(1);
		}
		}
		
		
	/**
	 * Checks that the table is registered, then carries out the only table operation supported
	 * here, editing its Chemical Terms column configuration. A missing table or missing operation
	 * ends with exit code 1.
	 */
	private void manageTable(ConnectionHandler conh, Properties cmd) {
		String tableName = cmd.getProperty("manage.table");
		if (tableName==null) {
			System.err.println("Missing table name.");
			exit(1);
		}
		try {
			checkTableExists(conh, tableName);
			
			// `get` is used because for add and set the value is a Map, and `getProperty` returns
			// null for values that are not Strings.
			if (cmd.get("ctcolcfg")!=null) {
				manageChemTermColsCfg(conh, tableName, cmd);
			}
			else {
				System.err.println("Missing parameter for command 'm' (manage JChem table)");
				exit(1);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			exit(1);
		}
	}

	/**
	 * Matching ignores case. If the argument has no schema prefix, the stored names lose theirs
	 * before comparing, so a stored "SCH.T1" matches "t1", while "sch.t1" is compared with the
	 * full stored name.
	 */
	private static void checkTableExists(ConnectionHandler ch, String argTableName) throws Exception {
		boolean found = false;
		
		DatabaseProperties dbProps = new DatabaseProperties(ch);
		Vector tableNames = dbProps.getStructureTableNames();
		for (int i=0; i<tableNames.size(); i++) {
			String tableName = (String) tableNames.get(i);
			if (argTableName.indexOf('.')==-1) {
				int dotPos = tableName.indexOf('.');
				if (dotPos!=-1) tableName = tableName.substring(dotPos+1); 
			}
			if (tableName.equalsIgnoreCase(argTableName)) {
				found = true;
				break;
			}
		}
		
		if (!found) {
		    throw new IllegalArgumentException("JChem table "+argTableName+" cannot be found in JChem properties table "+ch.getPropertyTable());
		}
	}
	
	private void manageChemTermColsCfg(ConnectionHandler conh, String tableName, Properties cmd) throws Exception {
		// The schema-qualified form is needed so the saved configuration and later lookups refer
		// to the same table name.
		tableName = TableInfo.getTableNameWithSchema(conh.getConnection(),tableName);
		String op = cmd.getProperty("ctcolcfg.op");
		if (op.equals("add")) {
			Map ctColCfg = (Map) cmd.get("ctcolcfg");
			addChemTermColCfg(conh, tableName, ctColCfg);
		}	
		else if (op.equals("set")) {
			Map ctColCfg = (Map) cmd.get("ctcolcfg");
			setChemTermColCfg(conh, tableName, ctColCfg);
		}	
		else if (op.equals("del")) {
			String ctColList = (String) cmd.get("ctcolcfg");
			delChemTermColCfg(conh, tableName, ctColList);
		}
	}
	
	/**
	 * Refuses the whole request if any requested column already has an expression, naming the
	 * existing one in the error. Only then does it hand over to `setChemTermColCfg`. The keys are
	 * upper-case from the parser, so they are compared in that form.
	 */
	private void addChemTermColCfg(ConnectionHandler conh, String tableName, Map ctColCfg) throws Exception {
		Set newCtColNames = ctColCfg.keySet();
		DatabaseProperties dbProps = new DatabaseProperties(conh);
		String[] ctColNames = dbProps.getChemTermColumns(tableName);
		
		for (int i=0; i<ctColNames.length; i++) {
			String ctColName = ctColNames[i];
			if (newCtColNames.contains(ctColName)) {
				String existingCtExpression = dbProps.getChemTermForColumn(tableName, ctColName);
				throw new IllegalArgumentException("Column "+ctColName+" is already configured to use "+existingCtExpression);
			}
		}
		
		setChemTermColCfg(conh, tableName, ctColCfg);
	}
	
	/**
	 * Saves the new column-to-expression pairs and then recalculates just those columns, so the
	 * stored values match the new expressions. An empty map still saves and runs the regenerator
	 * with no columns.
	 */
	private static void setChemTermColCfg(ConnectionHandler conh, String tableName, Map ctColCfg) throws Exception {
		DatabaseProperties dbProps = new DatabaseProperties(conh);
		TableInfo.saveChemTermColNamesAndExprs(conh,dbProps,tableName,ctColCfg);
		
		String[] ctColNames = (String[]) ctColCfg.keySet().toArray(new String[0]);
		CTColumnRegenerator ctColumnRegenerator = new CTColumnRegenerator(conh, tableName, ctColNames, null, 0);
		ctColumnRegenerator.run();
	}

	/**
	 * Every listed name is checked first, and deletion only starts when all of them have an
	 * expression. A single unknown name throws before anything is removed. Names are upper-cased
	 * to match the stored column names.
	 */
	private static void delChemTermColCfg(ConnectionHandler conh, String tableName, String ctColList) throws Exception {
		DatabaseProperties dbProps = new DatabaseProperties(conh);
		String[] ctColNames = dbProps.getChemTermColumns(tableName);
		List<String> ctColNameList = Arrays.asList(ctColNames);
		
		List<String> delCtColList = new ArrayList<String>();
		StringTokenizer stringTokenizer = new StringTokenizer(ctColList,";");
    	while (stringTokenizer.hasMoreTokens()){
    		String delCtColName = stringTokenizer.nextToken().toUpperCase();
    		if (!ctColNameList.contains(delCtColName)) {
    			throw new IllegalArgumentException("Column "+delCtColName+" has no Chemical Terms expression assigned to it");
    		}
    		delCtColList.add(delCtColName);
    	}
    	
    	Iterator<String> iter = delCtColList.iterator();
    	while (iter.hasNext()) {
    		String delCtColName = (String) iter.next();
    		dbProps.deleteChemTermForColumn(tableName,delCtColName);
    	}
	}
	
	/**
	 * The 'g' command has no options of its own, so `option.name` must come from
	 * `--set-commit-interval` or `--get-commit-interval`.
	 */
	private void globalOptions(ConnectionHandler conh, Properties cmd) {
        String optionName = cmd.getProperty("option.name");
        if(optionName == null) {
            System.err.println("Mission option for command 'g'.");
            exit(1);
        }
        try {
        	if(optionName.equals("set.commit.interval")) {
        		String commintValueStr = cmd.getProperty("commit.interval.value");
        		if(commintValueStr == null) {
        			System.err.println("Missing parameter for the --commit-interval global option");
        			exit(1);
        		}
        		// A non-numeric interval throws NumberFormatException, which the catch below turns
        		// into exit code 1.
        		int commitInterval = Integer.parseInt(commintValueStr);
        		DatabaseProperties prop = new DatabaseProperties(conh);
        		DatabaseOptions.setCommitInterval(prop, commitInterval);
        		System.out.println("Commit interval has been successfully set");
        	} else if(optionName.equals("get.commit.interval")) {
        		System.out.println("Commit interval: " + DatabaseOptions.getCommitInterval(new DatabaseProperties(conh)));
        	} else {
        		throw new IllegalArgumentException("Unknown global option: " + optionName);        		
        	}
        } catch(Exception exc) {
            exc.printStackTrace();
            exit(1);
        }
    }
}
