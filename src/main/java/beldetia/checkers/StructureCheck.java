/*
 * Reads molecules from files, literal strings or standard input, runs the configured checks or
 * fixes on each one, and writes every molecule that is kept to a single exporter. run scans the
 * arguments twice: the first pass only validates switches and may print help and stop, and the
 * second opens streams, picks the configuration reader and sets the logging fields. The logging
 * fields (isLogging, logWriter, logFieldName, discardScanErrors) are set during parsing and read
 * later by processInput. The exporter and checker runner are created once and shared by every
 * input. The isDone, isHelpPrinted and isErrorOccured flags let a caller inspect the outcome after
 * run returns.
 */
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.checkers.runner.CheckerRunnerImpl;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.version.VersionInfo;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple console program to check molecules.
 * It supports various input and output formats.
 */
public final class StructureCheck {

    /**
     * Platform line separator, appended after every help line so the printed text uses the host's
     * native line endings.
     */
    private static final String lineSep = System.getProperty("line.separator");
    /**
     * Built once when the class loads and printed verbatim by prinbtHelp. The only dynamic part is
     * the major version from VersionInfo. Everything else is fixed text describing switches and
     * action names for the user; the parser does not read it.
     */
    private static final String HELP_STRING = new StringBuilder()
        .append("StructureCheck ").append(VersionInfo.MARVIN_MAJOR_VERSION)
        .append(", (C) 1999-2011 Example Ltd.").append(lineSep)
        .append("Molecule checker.").append(lineSep)
        .append("Usage:").append(lineSep)
        .append("  structurecheck [input file(s)/string(s)] -c <config file/string> [options]").append(lineSep)
        .append(lineSep)
        .append("General options:").append(lineSep)
        .append("  -x                                  enable fix mode").append(lineSep)
        .append("Input options:").append(lineSep)
        .append("  -c, --config <filepath|string>      action string configuration").append(lineSep)
        .append("                                      actions separated by \"..\",").append(lineSep)
        .append("                                      valid checker actions are:").append(lineSep)
        .append("                                      - 3d").append(lineSep)
        .append("                                        (check for atoms have 3d coordinates)").append(lineSep)
        .append("                                      - abbrevgroup").append(lineSep)
        .append("                                        (check the molecule for").append(lineSep)
        .append("                                        abbreviated groups)").append(lineSep)
        .append("                                      - abbrevgroup:expanded=true").append(lineSep)
        .append("                                        (check the molecule for expanded").append(lineSep)
        .append("                                        abbreviated groups)").append(lineSep)
        .append("                                      - abbrevgroup:contracted=true").append(lineSep)
        .append("                                        (check the molecule for contracted").append(lineSep)
        .append("                                        abbreviated groups)").append(lineSep)
        .append("                                      - alias").append(lineSep)
        .append("                                        (check the molecule for atoms").append(lineSep)
        .append("                                        with alias string)").append(lineSep)
        .append("                                      - aromaticity").append(lineSep)
        .append("                                        (check the molecule for").append(lineSep)
        .append("                                        aromatization problems)").append(lineSep)
        .append("                                      - aromaticity:type=[basic,loose,general]").append(lineSep)
        .append("                                        (check the molecule for aromatization").append(lineSep)
        .append("                                        problems with the given type)").append(lineSep)
        .append("                                      - atommap").append(lineSep)
        .append("                                        (check the molecule for").append(lineSep)
        .append("                                        atoms has atom map)").append(lineSep)
        .append("                                      - atomvalue").append(lineSep)
        .append("                                        (check the molecule for").append(lineSep)
        .append("                                        atoms has atom value)").append(lineSep)
        .append("                                      - attachedaata").append(lineSep)
        .append("                                        (check the molecule for ").append(lineSep)
        .append("                                        atoms has attached data)").append(lineSep)
        .append("                                      - bondangle").append(lineSep)
        .append("                                        (check the molecule for bonds").append(lineSep)
        .append("                                        have incorrect angle in 2d)").append(lineSep)
        .append("                                      - bondlength").append(lineSep)
        .append("                                        (check the molecule for bonds").append(lineSep)
        .append("                                        have too long or too short bonds)").append(lineSep)
        .append("                                      - chiralflag").append(lineSep)
        .append("                                        (check for molecule has stereo center").append(lineSep)
        .append("                                        but enhanced stereo property)").append(lineSep)
        .append("                                      - coordsystem").append(lineSep)
        .append("                                        (check the molecule for invalid").append(lineSep)
        .append("                                        coordination systems)").append(lineSep)
        .append("                                      - covalentcounterion").append(lineSep)
        .append("                                        (check the molecule for invalid covalent").append(lineSep)
        .append("                                        counterion representation)").append(lineSep)
        .append("                                      - crosseddoublenond").append(lineSep)
        .append("                                        (check the molecule for crossed").append(lineSep)
        .append("                                        double bonds)").append(lineSep)
        .append("                                      - empty").append(lineSep)
        .append("                                        (check the molecule is empty or not)").append(lineSep)
        .append("                                      - explicith").append(lineSep)
        .append("                                        (check the molecule for").append(lineSep)
        .append("                                        explicit hydrogens)").append(lineSep)
        .append("                                      - explicith:lonely=[true,false]:").append(lineSep)
        .append("                                        mapped[true,false]:").append(lineSep)
        .append("                                        charged=[true,false]:").append(lineSep)
        .append("                                        isotopic=[true,false]:").append(lineSep)
        .append("                                        radical=[true,false]:").append(lineSep)
        .append("                                        wedged=[true,false]").append(lineSep)
        .append("                                        (check the molecule for loose/charged/").append(lineSep)
        .append("                                        mapped/isotopic/radical/").append(lineSep)
        .append("                                        wedged explicit hydrogens)").append(lineSep)
        .append("                                      - explicitlp").append(lineSep)
        .append("                                        (check the molecule is explicit lone pairs)").append(lineSep)
        .append("                                      - isotope").append(lineSep)
        .append("                                        (check for invalid wedgges)").append(lineSep)
        .append("                                      - metallocene").append(lineSep)
        .append("                                        (check for incorrectly drawn metallocenes)").append(lineSep)
        .append("                                      - missingatommap").append(lineSep)
        .append("                                        (check for missing atom maps)").append(lineSep)
        .append("                                      - multicenter").append(lineSep)
        .append("                                        (check for multi center groups)").append(lineSep)
        .append("                                      - multicomponent").append(lineSep)
        .append("                                        (check for multi components)").append(lineSep)
        .append("                                      - moleculecharge").append(lineSep)
        .append("                                        (check for molecules with charge)").append(lineSep)
        .append("                                      - ocr").append(lineSep)
        .append("                                        (check for ocr scanning, drawing issues)").append(lineSep)
        .append("                                      - overlappingAtoms").append(lineSep)
        .append("                                        (check for atoms having too small distance").append(lineSep)
        .append("                                        from other atoms)").append(lineSep)
        .append("                                      - overlappingbonds").append(lineSep)
        .append("                                        (check for bonds having too small distance").append(lineSep)
        .append("                                        from other bonds)").append(lineSep)
        .append("                                      - pseudoatom").append(lineSep)
        .append("                                        (check for atoms have pseudo data)").append(lineSep)
        .append("                                      - queryatom").append(lineSep)
        .append("                                        (check for atoms have query property)").append(lineSep)
        .append("                                      - querybond").append(lineSep)
        .append("                                        (check for bonds have query property)").append(lineSep)
        .append("                                      - radical").append(lineSep)
        .append("                                        (check for atoms have radicals)").append(lineSep)
        .append("                                      - rare").append(lineSep)
        .append("                                        (check for rare elements)").append(lineSep)
        .append("                                      - reactionmap").append(lineSep)
        .append("                                        (check for reactions with invalid mapping)").append(lineSep)
        .append("                                      - ringstrainerror").append(lineSep)
        .append("                                        (check for bridged ring system").append(lineSep)
        .append("                                        containing trans bond,").append(lineSep)
        .append("                                        or small rings withc cumulative double").append(lineSep)
        .append("                                        bond or triple bond)").append(lineSep)
        .append("                                      - smallringerror").append(lineSep)
        .append("                                        (check for small ring errors)").append(lineSep)
        .append("                                      - solvent").append(lineSep)
        .append("                                        (check for solvents)").append(lineSep)
        .append("                                      - staratom").append(lineSep)
        .append("                                        (check for star atoms)").append(lineSep)
        .append("                                      - valence").append(lineSep)
        .append("                                        (check for atoms have valenece error)").append(lineSep)
        .append("                                      - wedge").append(lineSep)
        .append("                                        (check for invalid wedgges)").append(lineSep)
        .append("                                      - wigglydoublebond").append(lineSep)
        .append("                                        (check for bonds with wiggly representation").append(lineSep)
        .append("                                        connected to a double bond)").append(lineSep)
        .append(lineSep)
        .append("                                        valid fixer actions are:").append(lineSep)
        .append("                                      - aliastoatom").append(lineSep)
        .append("                                        (remove alias values from atoms)").append(lineSep)
        .append("                                      - aliastogroup").append(lineSep)
        .append("                                        (converts atoms with alias to abbreviations").append(lineSep)
        .append("                                        if alias is recognized)").append(lineSep)
        .append("                                      - aliastocarbon").append(lineSep)
        .append("                                        (remove alias values from atoms and ").append(lineSep)
        .append("                                        converts the atom to a carbon atom)").append(lineSep)
        .append("                                      - clearabsstereo").append(lineSep)
        .append("                                        (delete the absolute stereo flag").append(lineSep)
        .append("                                        from the molecule)").append(lineSep)
        .append("                                      - clean").append(lineSep)
        .append("                                        (calculates coordinates of atoms for").append(lineSep)
        .append("                                        2d representation)").append(lineSep)
        .append("                                      - contractgroup").append(lineSep)
        .append("                                        (contracts all abbreviated groups)").append(lineSep)
        .append("                                      - converttoelementalform").append(lineSep)
        .append("                                        (converts isotopes into elemental form)").append(lineSep)
        .append("                                      - converttoionicform").append(lineSep)
        .append("                                        (converts covalent ion-like structures ").append(lineSep)
        .append("                                        to ionic form)").append(lineSep)
        .append("                                      - converttometalloceneform").append(lineSep)
        .append("                                        (converts non standard metallocene ").append(lineSep)
        .append("                                        representations into multicenter ").append(lineSep)
        .append("                                        based representation)").append(lineSep)
        .append("                                      - crosseddoublebond").append(lineSep)
        .append("                                        (convert wiggly bond with double neighbor").append(lineSep)
        .append("                                        to crossed double bond representation)").append(lineSep)
        .append("                                      - crossedtowiggly").append(lineSep)
        .append("                                        (converts crossed double bond into ").append(lineSep)
        .append("                                        wiggly based representation)").append(lineSep)
        .append("                                      - dearomatize").append(lineSep)
        .append("                                        (converts aromatic rings into kekulee ").append(lineSep)
        .append("                                      - expandgroup").append(lineSep)
        .append("                                        (expands all abbreviated groups)").append(lineSep)
        .append("                                        representation if it is possible)").append(lineSep)
        .append("                                      - fixvalence").append(lineSep)
        .append("                                        (correct valence problem by removing").append(lineSep)
        .append("                                        hydrogens and adding charges)").append(lineSep)
        .append("                                      - mapmolecule").append(lineSep)
        .append("                                        (add atom maps for each atom ").append(lineSep)
        .append("                                        in the molecule)").append(lineSep)
        .append("                                      - mapreaction").append(lineSep)
        .append("                                        (add atom maps to the reaction)").append(lineSep)
        .append("                                      - neutralize").append(lineSep)
        .append("                                        (removes charge from the molecule)").append(lineSep)
        .append("                                      - pseudotogroup").append(lineSep)
        .append("                                        (converts atoms with pseudo data to ").append(lineSep)
        .append("                                        abbreviations if pseudo data").append(lineSep)
        .append("                                        is recognized)").append(lineSep)
        .append("                                      - removeexplicithh").append(lineSep)
        .append("                                        (removes explicit hydrogens ").append(lineSep)
        .append("                                        from the molecule)").append(lineSep)
        .append("                                      - rearomatize").append(lineSep)
        .append("                                        (dearomatize the molecule and").append(lineSep)
        .append("                                        after aromatize it)").append(lineSep)
        .append("                                      - removealias").append(lineSep)
        .append("                                        (remove alias values from atoms)").append(lineSep)
        .append("                                      - removeatom").append(lineSep)
        .append("                                        (remove problematic atoms").append(lineSep)
        .append("                                        from the molecule object)").append(lineSep)
        .append("                                      - removeatommap").append(lineSep)
        .append("                                        (remove atom maps)").append(lineSep)
        .append("                                      - removeatomvalue").append(lineSep)
        .append("                                        (remove atom values)").append(lineSep)
        .append("                                      - removeattacheddata").append(lineSep)
        .append("                                        (remove data attached to atoms)").append(lineSep)
        .append("                                      - removebond").append(lineSep)
        .append("                                        (remove problematic bonds ").append(lineSep)
        .append("                                        from the molecule)").append(lineSep)
        .append("                                      - removeradical").append(lineSep)
        .append("                                        (remove radicals from atoms)").append(lineSep)
        .append("                                      - ungroup").append(lineSep)
        .append("                                        (ungroup all abbreviated groups").append(lineSep)
        .append("                                        in the molecule)").append(lineSep)
        .append("                                      - wedgeclean").append(lineSep)
        .append("                                        (recalculate wedges in the molecule)").append(lineSep)
        .append(lineSep)
        .append("Output options:").append(lineSep)
        .append("  -f, --format <format>               output file format (default: smiles)").append(lineSep)
        .append("  -o, --output <filepath>             output file (default: standard output)").append(lineSep)
        .append("  -l, --log <filepath>                write log messages to file").append(lineSep)
        .append("  -n, --log-property-name <propname>  write log messages to property").append(lineSep)
        .append("  -ocr, --discard-scan-erros          discard incorrectly scanned molecules").append(lineSep)
        .append(lineSep)
        .append("Examples:").append(lineSep)
        .append("  structurecheck -c \"metallocene\"").append(lineSep)
        .append("  structurecheck in.sdf -c \"bondLength\"").append(lineSep)
        .append("  structurecheck in.sdf -c \"isotope->converttoelementalform\"").append(lineSep)
        .append("  structurecheck in.sdf -c \"aromaticity..valence\" -x -f sdf -o out.sdf").append(lineSep)
        .append("  structurecheck in.sdf -c \"aromaticity->dearomatize..valence->fixvalence\" -x -f sdf -o out.sdf")
        .toString();

    /**
     * Set only as the last step of run. It stays false when help was printed or when an
     * IllegalArgumentException left run early.
     */
    private boolean isDone = false;
    /**
     * Set by prinbtHelp. This lets callers tell a help-only run apart from real processing.
     */
    private boolean isHelpPrinted = false;
    /**
     * Becomes true when at least one checker reports a problem in check mode. Fix mode never sets
     * it, and it is never reset, so it covers all inputs of a run.
     */
    private boolean isErrorOccured = false;
    /**
     * Turned on by either -n or -l. Together with logWriter it chooses between file logging
     * (logWriter set) and property logging (logWriter null).
     */
    private boolean isLogging = false;
    /**
     * Name of the molecule property that receives the joined checker names when logging without a
     * log file. -n may replace it.
     */
    private String logFieldName = "CheckerResult";
    
    /**
     * Target of tab-separated log lines. It is null unless -l names a file that could be opened;
     * run closes it after all inputs.
     */
    private PrintWriter logWriter = null;
    /**
     * When true, molecules flagged by OCRErrorChecker are dropped before checking and are not
     * written to the output.
     */
    private boolean discardScanErrors = false;

    /** Constructs the instance. */
    public StructureCheck() {
    }

    /**
     * Validates switches first so that a bad switch shows help before any file is opened or
     * created. Then it builds the components, processes each input in argument order, and closes
     * the exporter and log writer.
     */
    public void run(String[] args) {
        for (String arg : args) {
            if (arg.startsWith("-")) {
                // Only dash-prefixed arguments are tested, using an exact, case-sensitive match.
                // Switch values such as a format name pass unchecked. An input string that itself
                // starts with "-" is treated as an unknown switch and prints help.
                if (arg.equals("-h") || arg.equals("--help") || !isSwtichCorrect(arg)) {
                    prinbtHelp();
                    return;
                }
            }
        }

        // These defaults apply when no switches override them: standard input, standard output,
        // smiles format, check mode and an empty action string.
        InputStream in = System.in;
        OutputStream out = System.out;
        PrintStream err = System.err;
        String outputFormat = "smiles";
        boolean fix = false;
        // Default reader built from an empty action string, used when -c is absent.
        ConfigurationReader confReader = new ActionStringBasedConfigurationReader("");
        // Collects the input arguments in order; each one is reopened later by createInputStream.
        List<String> fileOrStrings = new ArrayList<String>();
        
        //process the arguments and initalize the necessary components
        for (int i = 0; i < args.length; i++) {
            // The output file is created as soon as -o is parsed, replacing standard output. If it
            // cannot be opened, the stack trace goes to stderr and an IllegalArgumentException
            // ends run with isDone still false.
            if (args[i].equals("-o") || args[i].equals("--output")) {
                try {
                    out = new FileOutputStream(args[++i]);
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace(err);
                    throw new IllegalArgumentException(ex);
                }
            } else if (args[i].equals("-f") || args[i].equals("--format")) {
                // The format name is consumed as the next argument and passed to the MolExporter
                // constructor unvalidated. If -f is the last argument, args[++i] throws
                // ArrayIndexOutOfBoundsException.
                outputFormat = args[++i];
            } else if (args[i].equals("-c")) {
                // The value of -c is tried as a path first. If a file by that name exists it is
                // parsed as XML configuration. Otherwise the value itself is the action string, so
                // -c "aromaticity..valence" never touches the file system unless such a file
                // happens to exist.
                File configFile = new File(args[++i]);
                if (configFile.exists()) {
                    try {
                        confReader = new XMLBasedConfigurationReader(new FileInputStream(configFile));
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace(err);
                        throw new IllegalArgumentException(ex);
                    }
                } else {
                    confReader = new ActionStringBasedConfigurationReader(args[i]);
                }
            } else if (args[i].equals("-x")) {
                // Switches the whole run to fix mode: checkerRunner.fix() is called and no results
                // are inspected or logged.
                fix = true;
            } else if (args[i].equals("-n") || args[i].equals("--log-property-name")) {
                // The following argument is taken as the property name only when it does not start
                // with "-". So "-n -x" keeps "CheckerResult" and -x is still parsed on the next
                // iteration. With -n as the last argument, args[i + 1] throws
                // ArrayIndexOutOfBoundsException.
                isLogging = true;
                if (!(args[i + 1].startsWith("-"))) {
                    logFieldName = args[++i];
                }
            } else if (args[i].equals("-l") || args[i].equals("--log")) {
            	// Enables logging and, like -n, consumes the next argument only if it is not
            	// another switch.
            	isLogging = true;
                if (!(args[i + 1].startsWith("-"))) {
                	// If the log file cannot be created, logWriter stays null while isLogging is
                	// true. processInput then falls back to writing checker names into the
                	// molecule property instead of a file.
                	try {
						logWriter = new PrintWriter(args[++i]);
					} catch (FileNotFoundException e) {
						logWriter = null;
					}
                }
                
            } else if (args[i].equals("-ocr") || args[i].equals("--discard-scan-errors")) {
                // Only sets the flag; the OCR test itself runs per molecule in processInput.
                discardScanErrors = true;
                
            } else {
                // Any argument that is neither a known switch nor a switch value is an input. An
                // existing path is opened as a file; anything else is read as the molecule text
                // itself, for example a SMILES string.
                File config = new File(args[i]);
                if (config.exists()) {
                    try {
                        in = new FileInputStream(config);
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace(err);
                        throw new IllegalArgumentException(ex);
                    }
                } else {
                    in = new ByteArrayInputStream(args[i].getBytes());
                }
                // Recording the raw argument lets each input be reopened in order and named in
                // error and log messages.
                fileOrStrings.add(args[i]);
            }
        }

        // A single exporter and runner serve all inputs, so molecules from every input go to one
        // output in argument order and share one configuration.
        try {
            MolExporter molExporter = new MolExporter(out, outputFormat);
            CheckerRunnerImpl checkerRunner = new CheckerRunnerImpl(confReader);
            
            // With inputs named, each gets its own stream and importer. Without any, standard
            // input is read once and its name in logs is null.
            if (!fileOrStrings.isEmpty()) {
                for (String fileOrString : fileOrStrings) {
                    in = createInputStream(in, err, fileOrString);
                    processInput(in, fix, molExporter, checkerRunner, logWriter, discardScanErrors, fileOrString);
                }
            } else {
                processInput(in, fix, molExporter, checkerRunner, logWriter, discardScanErrors, null);
            }
            // Closing the exporter ends the output after all inputs. The log writer is closed
            // here, not in processInput, because one writer spans every input.
            molExporter.close();
            if (logWriter != null) {
                logWriter.close();
            }
        } catch (MolFormatException ex) {
            ex.printStackTrace(err);
            throw new IllegalArgumentException(ex);
        } catch (IOException ex) {
            ex.printStackTrace(err);
        }

        // Reached only when no exception escaped, including after a printed IOException.
        isDone = true;
    }

    /**
     * Reads every molecule from one stream and either fixes or checks it through the shared
     * runner, then writes it. Any molecule dropped as a scan error is skipped before checking and
     * is never written. Check results are logged either to the log file or to a molecule property.
     */
    private void processInput(
        InputStream in, boolean fix, MolExporter molExporter,
        CheckerRunner checkerRunner,
    	PrintWriter logWriter,
    	boolean discardScanErrors,
    	String fileName
    ) throws IOException, MolFormatException, MolExportException {

        // If the importer cannot be created, the stream is closed and this input is skipped with a
        // message. The method returns normally, so the next input in run still gets processed.
        MolImporter mi = null;
        try {
            mi = new MolImporter(in);
        } catch (IOException ex) {
            if (in != null) {
                in.close();
            }
            System.err.println("Can't process input: " + fileName + " skipping.");
            ex.printStackTrace(System.err);
            return;
        }
        
        // A per-input header is written only when a log file exists. Property logging has no
        // header.
        if (isLogging && logWriter != null) {
       		logWriter.println("Input file: " + fileName);
       		logWriter.println("Structure\tProblem\tApplied fix\tFixed");
        }
        

        Molecule mol = null;
        // A 1-based counter that increases for every molecule read, including discarded ones. Log
        // numbers therefore match the molecule's position in the input: if the second molecule is
        // discarded, the third is still logged as 3.
        long structureIndex = 0;
        // One OCR checker per input, used only when discardScanErrors is set.
        OCRErrorChecker ocrChecker = new OCRErrorChecker();
        while ((mol = mi.read()) != null) {
        	structureIndex++;
        	if (discardScanErrors) {
        		StructureCheckerResult result = ocrChecker.check(mol);
        		// A non-null result means the OCR checker found a scanning problem. The molecule
        		// is dropped before the runner sees it and before it reaches the exporter.
        		if (result != null) {
        			continue;
        		}
        	}
            // The runner is reused across molecules, so each molecule must be set before fix or
            // check is called on it.
            checkerRunner.setMolecule(mol);
            if (fix) {
                // In fix mode the runner changes the molecule in place; nothing is logged and
                // isErrorOccured is left untouched.
                checkerRunner.fix();
            } else {
                // checkAndWait blocks until the configured checkers finish. An empty list means no
                // problem was found and nothing is logged for this molecule.
                List<StructureCheckerResult> checkerResults = checkerRunner.checkAndWait();
                if (checkerResults.size() > 0) {
                    isErrorOccured = true;
                    if (isLogging) {
                    	if (logWriter != null) {
                    		// One line is written per reported problem: structure index, checker
                    		// name, "-" for applied fix and "false" for fixed. For example, the
                    		// third molecule failing valence produces "3\tvalence\t-\tfalse".
                    		for (int i = 0; i < checkerResults.size(); i++) {
                                logWriter.println(
                                	structureIndex + "\t" + 
                                    checkerResults.get(i).getName() +
                                    "\t-\tfalse"
                                );
                            }
                    	} else {
                    		// Without a log file, the checker names are joined with "..", the same
                    		// separator the action strings use. Results from aromaticity and
                    		// valence become "aromaticity..valence", with no trailing separator
                    		// after the last name.
                    		StringBuilder sb = new StringBuilder();
                    		for (int i = 0; i < checkerResults.size(); i++) {
                                sb.append(checkerResults.get(i).getName());
                                if (i < checkerResults.size() - 1) {
                                	sb.append("..");
                                }
                            }
                            // The property is set before the export below, so it goes out together
                            // with the molecule.
                            mol.setProperty(logFieldName, sb.toString());
                    	}
                    }
                }
            }
            // Written whether or not problems were found, and after any fix or property change, so
            // the output reflects the processed molecule.
            molExporter.write(mol);
        }
        // Closes this input's importer. The blank log line separates the blocks of consecutive
        // inputs in a shared log file.
        mi.close();
        if (logWriter != null) {
            logWriter.println();
        }
    }

    /**
     * Reopens an input argument at processing time. A path that exists becomes a FileInputStream;
     * any other text becomes a byte stream of the string in the platform default charset. The
     * passed-in stream is replaced, not read or closed, and a failure to open an existing file is
     * rethrown as IllegalArgumentException.
     */
    private InputStream createInputStream(InputStream in, PrintStream err, String fileOrString) {
        File config = new File(fileOrString);
        if (config.exists()) {
            try {
                in = new FileInputStream(config);
            } catch (FileNotFoundException ex) {
                ex.printStackTrace(err);
                throw new IllegalArgumentException(ex);
            }
        } else {
            in = new ByteArrayInputStream(fileOrString.getBytes());
        }
        return in;
    }

    /**
     * Main steering function. 
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // A fresh instance is used because run fills instance fields during parsing.
        StructureCheck migTool = new StructureCheck();
        migTool.run(args);
    }

    /**
     * Help goes to standard output. The flag lets callers see that no processing happened.
     */
    private void prinbtHelp() {
        System.out.println(HELP_STRING);
        isHelpPrinted = true;
    }

    /**
     * Exact, case-sensitive list of the accepted switches, except -h and --help, which run tests
     * separately before calling this. Any other dash-prefixed argument makes run print help and
     * return.
     */
    private static boolean isSwtichCorrect(String swtichStr) {
        return swtichStr.equals("-o") ||
                swtichStr.equals("--output") ||
                swtichStr.equals("-f") ||
                swtichStr.equals("--format") ||
                swtichStr.equals("--log") ||
                swtichStr.equals("-ocr") ||
                swtichStr.equals("-c") ||
                swtichStr.equals("-x") ||
                swtichStr.equals("-n") ||
                swtichStr.equals("--log-property-name") ||
                swtichStr.equals("-l") ||
                swtichStr.equals("--discard-scan-errors");
    }

    //------------------------------------------------------------------------//
    //----------------------------Protected methods---------------------------//
    //------------------------------------------------------------------------//
    protected boolean isHelpPrinted() {
        // True only after help was printed in this instance's run.
        return isHelpPrinted;
    }

    protected boolean isDone() {
        // False until run finishes without an exception escaping from it.
        return isDone;
    }

    /**
     * @return the isErrorOccured
     */
    public boolean isErrorOccured() {
        // Reflects every input processed so far: true if any molecule got at least one checker
        // result in check mode.
        return isErrorOccured;
    }
}
