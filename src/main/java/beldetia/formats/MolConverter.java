/*
 * Converts molecules read from one or more inputs into one output format, using MolImporter to
 * read and MolExporter to write. Inputs can be streams, files, file names or command-line strings.
 * A Builder collects the inputs, the output and the cleaning settings. A constructor copies that
 * Builder, opens an output file it then owns when needed, and creates the exporter in init. Each
 * call to convert() advances through the input list: it opens the next importer when the current
 * one runs out, and passes one document through convert0 and write to the exporter. Once every
 * input is used up, it closes the exporter. createMolConverter turns command-line arguments into
 * these settings, and main runs the convert loop with progress output and process exit codes.
 */
package beldetia.formats;

import beldetia.formats.recognizer.NucleicAcidRecognizer;
import beldetia.formats.recognizer.PeptideRecognizer;
import beldetia.marvin.io.Encoding;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolFragLoader;
import beldetia.marvin.version.VersionInfo;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.util.ErrorProcessor;
import beldetia.util.IntRange;
import beldetia.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * MolConverter is a class for converting molecules and writing them out
 * in different formats.
 *
 * @see MolImporter
 * @see MolExporter
 */

public class MolConverter {
    /**
     * Static, so it is shared by every instance and thread. While true, exit ends the JVM; once
     * mainWithoutExit clears it, exit throws a RuntimeException instead, and no shown code sets it
     * back to true.
     */
    private static boolean isExitAllowed;

    static {
        isExitAllowed = true;
    }

    /**
     * Platform line separator used when writing help text and wrapping long format lists.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * A single exception object created during class initialisation and thrown by every deprecated
     * constructor and Options method. Its stack trace therefore shows where it was created, not
     * the call that threw it.
     */
    private static RuntimeException OptionsNotSupported = new UnsupportedOperationException("Use MolConverter.Builder instead of Molconverter.Options! Options is not supported anymore.");

    /**
     * Passed as both the target document and the target molecule to every readDoc call on the
     * current importer. Anything taken from it may be overwritten by the next read.
     */
    private RgMolecule molBuf;
    /**
     * Stream of the current input. convert0 reads its file pointer before and after each document
     * to add the bytes consumed to inBytesRead.
     */
    private MolInputStream molInputStream;
    /**
     * Importer for the current input. It is null before the first input is opened, and also when
     * creating it failed while errors are being ignored; convert0 then treats that input as empty.
     */
    private MolImporter molimp;
    private MolExporter exporter;
    /**
     * Non-null only when this class opened the output file itself. otell reports its position and
     * close closes it after the exporter is closed.
     */
    private RandomAccessFile oraf;
    /**
     * True when this class opened the output file. close then always passes 1 to the exporter,
     * whatever argument the caller gave.
     */
    private boolean ownsTheOutputStream;
    /**
     * Every constructor sets this to 2 and no shown code changes it. It is read only in convert0,
     * where it must be positive for automatic cleaning of line-notation input.
     */
    private int cleanDim;
    /**
     * Zero-based atom indexes kept fixed by partialClean. When it is non-null, init also keeps
     * cleaning out of the exporter, so the partial clean in convert0 is the one that runs.
     */
    private int[] cleanFixedAtoms;
    /**
     * The working copy of the settings, returned by interpretOptions or built by the stream
     * constructors. init may clear its cleaning fields after passing cleaning to the exporter.
     */
    private Builder theOptions;
    /**
     * Position in theOptions.inFiles of the input being read. It is -1 before the first convert
     * call and ends at the last index.
     */
    private int inFileIndex;
    /**
     * Zero-based index of the record being read from the current input. It is -1 between inputs,
     * so the first increment makes it 0.
     */
    private int inMolIndex;
    /**
     * Bytes consumed across all inputs, summed from file-pointer differences. main divides it by
     * the total file length to show percent progress.
     */
    private long inBytesRead;
    /**
     * 0 prints nothing, 1 prints a summary per input, and 2 or more also prints a message when
     * each input starts. printError prints the root cause's stack trace at exactly 2 and the outer
     * trace above 2.
     */
    private int verbose;
    private boolean ignoreError;
    private boolean removeSmallFrags;
    private boolean removeH;
    private boolean molFieldsToRecords;
    private boolean hasMoreMols;
    /**
     * Field names from -c. condNames, condOPs and condValues are parallel arrays of the same
     * length, one entry per condition joined by '&'.
     */
    private String[] condNames;
    /**
     * Operator codes kept in condOPs. parseSDFConditions and the numeric branch of checkCond use
     * the same literal values -2 to 2.
     */
    private static final int LESS = -2;
    private static final int LESS_OR_EQUAL = -1;
    private static final int EQUAL = 0;
    private static final int GREATER_OR_EQUAL = 1;
    private static final int GREATER = 2;
    private int[] condOPs;
    private String[] condValues;
    private Properties fuseFragsTable;
    /**
     * One-based record range from -I. nextMolIndex holds the zero-based index of the next record
     * to keep, or -1 once the range is used up.
     */
    private IntRange molIndexRange;
    private int nextMolIndex;
    /**
     * Non-null only with -U. write then stores copies here instead of exporting them, and
     * writeUnion fuses and exports them when an input ends.
     */
    private ArrayList<Molecule> unionList;
    /**
     * -1 leaves the thread settings of the importer and exporter unchanged; any other value is
     * passed to the exporter and to each importer created later.
     */
    private int threadCount;
    /**
     * The %{...} macros are replaced by writeHelpTo with format lists produced from the format
     * registry.
     */
    private static final String HELP_BASIC = "Molecule File Converter, version " + VersionInfo.MARVIN_VERSION + ", (C) 1999-2011 BeldeTia Ltd.\n"
            + "Usage: molconvert [options] outformat[:export-opts] [files...]\n"
            + "Converts the specified files to another format.\n"
            + "  Output molecule formats: %{MOLECULE_FORMATS}.\n"
            + "  Graphics formats: %{GRAPHICS_FORMATS}.\n"
            + "  Archiving formats: %{ARCHIVE_FORMATS}.\n"
            + "Options:\n"
            + "-h  this help  -Ho output formats help  -Hg  graphics help  -Hi  import options\n"
            + "               -H3D   3D coordinate calculation options help\n"
            + "-v  verbose    -vv  very verbose, stack trace on error\n"
            + "-o < file>      write output to file     -m     produce multiple output files\n"
            + "-s <string>    read SMILES, SMARTS, peptide or IUPAC name (recognize format)\n"
            + "-s <string>{format:[options]}  read the string in specified format\n"
            + "--smiles <string>   read SMILES        --smarts <string>   read SMARTS\n"
            + "--peptide <string>  read a 1- or 3-letter-abbreviated peptide sequence name\n"
            + "-e INCHARSET  or -e [INCHARSET]..[OUTCHARSET]  Set the input and/or output\n"
            + "       character sets. Examples: UTF-8, ASCII, Cp1250 (Windows Eastern\n"
            + "       European), Cp1252 (Windows Latin 1), ms932 (Windows Japanese).\n"
            + "   To query the recognized encoding, use molconvert query-encoding [files...]\n"
            + "-g  continue with next molecule on error\n"
            + "-Y  remove explicit H's                -F  remove small fragments, keep largest\n"
            + "-I  <range>                process input molecules with molecule index\n"
            + "                           (1-based) falling into the specified range\n"
            + "                           (e.g. 5-8,15 refers to molecules 5,6,7,8,15)\n"
            + "-U                         fuse input molecules and output the union\n"
            + "-R  < file>[:<range>]       fuse fragments to input molecule(s) from file\n"
            + "                           with specified mol index range\n"
            + "                           range syntax: \"-5,10-20,25,26,38-\"\n"
            + "                           (e.g. -R frags.mrv:20-) \n"
            + "-R<i>  < file>[:<range>]    fuse R<i> definition members\n"
            + "                           to input molecule(s) from file\n"
            + "                           in specified index range\n"
            + "                           (e.g. -R1 rdef1.mrv:5-8,19) \n"
            + "-R<i>:<n>  < file>[:<range>]   fuse R<i> definition members\n"
            + "                           to input molecule(s) from file\n"
            + "                           in specified index range, filter molecules\n"
            + "                           having <n> (e.g. 1 or 2) attachment points\n"
            + "                           (e.g. -R1:2 rdef1.mrv:-3,8-10) \n"
            + "-T <f1>:<f2>... print SDfile fields (use \"*\" for all fields) in SMILES export\n"
            + "-c \"<f1><OP><value>&<f2><OP><value>&...\"  filtering by the values of fields\n"
            + "   in the case of SDfile import. <OP> may be: =,<,>,<=,>=\n"
            + "--mol-fields-to-records  convert molecule type fields to separate records\n"
            + "-0  skip coordinate calculation for SMILES input\n"
            + "-2[:opts][:F<i1>,<i2>,...,<iN>]  2D coordinate calculation\n"
            + "                                 (useful if the input is SMILES)\n"
            + " 2D opts:  e  make cis/trans either bonds\n"
            + " F<i1>,<i2>,...,<iN>  partial clean with atoms i1, i2, ... iN are fixed\n"
            + "                      where i1, i2, ..., iN are 1-based atom indexes\n"
            + "-3[:opts]  3D coordinate calculation\n"
            + " 3D opts:  S{fine}     Find low energy conformer Leave failed fragments intact\n"
            + "           S{fast}     Fast clean, if failed, perform fine clean,\n"
            + "                       accept any generated structure (default)\n"
            + "           S{nofaulty} Same as S{fast}, but leave failed fragments intact.\n"
            + "Examples:\n"
            + "  molconvert -2:e mol foo.smiles -o foo.mol   (SMILES to Molfile)\n"
            + "  molconvert smiles:a bar.mol -o bar.smiles   (Molfile to aromatized SMILES)\n"
            + "  molconvert cml:A foo.mol -o foo.cml         (Molfile to CML with arrays)\n"
            + "  molconvert sdf *.mol - -o molecules.sdf     (Molfiles + STDIN to SDfile)\n"
            + "  molconvert query-encoding *.sdf             (queries detected encodings)\n"
            + "  molconvert sdf -U -I -4,9,11 fragments.sdf  (fuse input mols in index range)\n"
            + "  molconvert mrv in.mrv -R2:1 rdef.mrv        (fuse R2 definition from file)\n"
            + "  molconvert \"jpeg:w100,Q95,#ffff00\" nice.mol -o nice.jpg  (creates 100x100\n"
            + "                          JPEG image on yellow background, with 95% quality)\n";
    private static final String HELP_MOL_FORMATS = "Output molecule file formats:\n  cml    CML                     mrv         BeldeTia Marvin Document\n  mol    MDL Mol, RG or Rxnfile  csmol       BeldeTia Compressed Molfile\n  rgf    MDL RGfile (.mol)       csrgf       BeldeTia Compressed RGfile (.csmol)\n  rxn    MDL Rxnfile             csrxn       BeldeTia Compressed Rxnfile\n  sdf    MDL SDfile              cssdf       BeldeTia Compressed SDfile\n  rdf    MDL RDfile              csrdf       BeldeTia Compressed RDfile\n  smiles SMILES                  cxsmiles    BeldeTia Extended SMILES\n  smarts SMARTS                  cxsmarts    BeldeTia Extended SMARTS\n                                 abbrevgroup BeldeTia SMILES Abbreviated Groups\n  inchi  IUPAC InChI             inchikey    IUPAC InChIKey\n  name   IUPAC Name              peptide:1   1-letter Peptide Sequence\n  cube   Gaussian Cube           peptide:3   3-letter Peptide Sequence\n  gjf    Gaussian Output         mol2        Tripos Mol2\n  pdb    Protein Data Bank       sybyl       Tripos SYBYL molfile (.mol)\n  xyz    MSC XYZ\nMiscellaneous formats:\n  gzip  GZIP compressed file  base64      Base64 encoding\nExport options for various formats:\n  XXX:a or XXX:+a or XXX:a_gen  general aromatization,\n  XXX:a_bas  basic aromatization, XXX:a_loose  loose aromatization\n  XXX:-a or XXX:-a_gen  general dearomatization\n  XXX:-a_huckel huckel dearomatization\n  XXX:-a_huckel_ex huckel dearomatization with exception on failure\n  XXX:+numbering  assign atom numberings corresponding to the (IUPAC) name\n  XXX:H   add explicit H atoms, XXX:-H  remove them    (XXX=any format)\n  MDL:V3  use Extended Molfile Format (MDL=mol,rxn,sdf,rdf)\n  MDL:b#  scale molecule in such a way that C-C bond lengths will be\n          # instead of the default 0.825 (MDL=mol,rgf,sdf,csmol,csrgf,cssdf)\n  pdb:-c     do not store connections\n  cml:A      use arrays in CML\n  smiles:0   do not write stereo information in SMILES\n  smiles:q   check atom equivalences using graph invariants at double bonds\n               Note: Use this option if you want unique SMILES export\n  smiles:s   write query smarts (don't write explicit H in bracket) \n  gzip:X:Y   convert to format X with options Y, then GZIP it\n  base64:X:Y convert to format X with options Y, then base64-encode it";
    private static final String HELP_GRAPHICS = "Image file formats: jpeg, msbmp, png, ppm. Options are separated by commas.\n  Common options:\n    a, +a, -a, a_day, H, -H etc.            (see molconvert -Ho)\n    w<WIDTH>, h<HEIGHT>, scale<VALUE>,      (size in pixels, magnification)\n    atsiz<VALUE>, bondw<VALUE>              (atom size, bond width)\n    #<[aa]rrggbb>,                          (background color)\n    H_off, H_hetero, H_heteroterm, H_all,   (implicit Hydrogen drawing)\n    mono, cpk, shapely, group, atomset,     (color scheme)\n    wireframe, wireknobs, ballstick, spacefill   (rendering style)\n    noantialias                             (antialiasing off)\n  Defaults: w200,h200,atsiz0.4,bondw0.18,cpk\n        2D: #ffffffff,wireframe      3D: #ff000000,ballstick\n2D vector graphics formats:                 3D graphics formats:\n  svg    Scalable Vector Graphics             pov    POV-Ray input file\n         (needs the Apache Batik library)\nExport options for various formats:\n  jpeg:Q... JPEG quality (0-100),  default: 90\n  png:b...  Bits/pixel (24 or 32), default: 24\n  png:Z...  PNG compression (0-9), default: 9";
    private static final String HELP_IMPORT = "Import options can be specified between braces, in one of the following forms:\n  filename{options}, filename{MULTISET,options},\n  filename{format:}                 - to skip automatic format recognition\n  filename{format:options}, filename{format:MULTISET,options}\nMULTISET is a global option to merge many imported molecules into one that\n  contains sets.\nImport options for MDL formats (mol, sdf, rdf, rxn, rgf, csmol, ...):\n    Xsg    expands all S-groups          Usg  ungroups all S-groups\n    nomolp reads molecule type data fields ($DTYPE $MFMT and $RFMT) as text\nImport options for XYZ and PDB (without CONECT records):\n    f#   set bond length cut-off (default: #=1.12)\n    b    try to guess bond orders\n    C#   maximum number of connections for element C is #\nImport options for SMILES :\n    f<field>  import field after smiles string\nExamples:\n  molconvert smiles \"foo.xyz{f1.4,C4,Cl1}\"\n     - imports the XYZ file with bond-length cut-off = 1.4, max. number\n       of Carbon connections = 4 and max. Chlorine connections = 1\n  molconvert smiles \"foo.xyz{xyz:}\"\n     - imports file as XYZ, do not try to recognize the file format\n  molconvert smiles \"foo.xyz.gz{gzip:xyz:f1.4C4}\"\n     - imports file as Gzipped XYZ, with the specified options\n  molconvert mol \"foo.xyz.gz{gzip:xyz:MULTISET,f1.4C4}\"\n     - merge molecules into one multi-set molecule and export in mol format\n  molconvert sdf \"foo.smi{fname,fID}\"\n     - imports smiles file with name and ID";
    /**
     * The same text is printed inline by createMolConverter and main when a NoClassDefFoundError
     * names a class under org/apache/batik/.
     */
    private static final String ERROR_BATIK_MISSING = "No SVG export: Apache Batik library is missing from CLASSPATH\nIt can be downloaded from http://xml.apache.org/batik/";


    /**
     * Public entry point used by Builder.build. interpretOptions works on a clone, so the caller's
     * Builder is never changed, although streams stored in it are shared. The clone may open and
     * truncate the output file before init creates the exporter.
     */
    public MolConverter(final Builder theOpts) throws MolFormatException,
            MolExportException, IOException, IllegalArgumentException {
        // Each constructor first sets every field to the same defaults because init reads several
        // of them.
        this.oraf = null;
        this.molBuf = new RgMolecule();
        this.molInputStream = null;
        this.molimp = null;
        this.exporter = null;
        this.ownsTheOutputStream = false;
        this.cleanDim = 2;
        this.cleanFixedAtoms = null;
        this.verbose = 0;
        this.ignoreError = false;
        this.removeSmallFrags = false;
        this.removeH = false;
        this.molFieldsToRecords = false;
        this.condNames = null;
        this.condOPs = null;
        this.condValues = null;
        this.fuseFragsTable = null;
        this.molIndexRange = null;
        this.nextMolIndex = -1;
        this.unionList = null;
        this.threadCount = -1;
        this.init(this.interpretOptions(theOpts));
    }

    /**
     * Reads one input stream with automatic format detection (empty options) and writes to a
     * stream the caller still owns. The constructor does not close the output, and close(n) passes
     * n through to the exporter.
     */
    public MolConverter(final InputStream input, final OutputStream output, final String formatAndOptions, final boolean createImage) throws MolFormatException,
            MolExportException, IOException, IllegalArgumentException {
        this.oraf = null;
        this.molBuf = new RgMolecule();
        this.molInputStream = null;
        this.molimp = null;
        this.exporter = null;
        this.ownsTheOutputStream = false;
        this.cleanDim = 2;
        this.cleanFixedAtoms = null;
        this.verbose = 0;
        this.ignoreError = false;
        this.removeSmallFrags = false;
        this.removeH = false;
        this.molFieldsToRecords = false;
        this.condNames = null;
        this.condOPs = null;
        this.condValues = null;
        this.fuseFragsTable = null;
        this.molIndexRange = null;
        this.nextMolIndex = -1;
        this.unionList = null;
        this.threadCount = -1;
        final Builder options = new Builder();
        options.addInput(input, "");
        options.setOutput(output, formatAndOptions);
        options.setOutputFlags(createImage ? 1 : 0);
        this.init(options);
    }

    /**
     * Opens the named output through RandomAccessFile so otell can report the write position. It
     * marks the output as owned, so close finishes the exporter with 1 and then closes the file.
     */
    public MolConverter(final InputStream input, final String output, final String formatAndOptions, final boolean createImage) throws MolFormatException,
            MolExportException, IOException, IllegalArgumentException {
        this.oraf = null;
        this.molBuf = new RgMolecule();
        this.molInputStream = null;
        this.molimp = null;
        this.exporter = null;
        this.ownsTheOutputStream = false;
        this.cleanDim = 2;
        this.cleanFixedAtoms = null;
        this.verbose = 0;
        this.ignoreError = false;
        this.removeSmallFrags = false;
        this.removeH = false;
        this.molFieldsToRecords = false;
        this.condNames = null;
        this.condOPs = null;
        this.condValues = null;
        this.fuseFragsTable = null;
        this.molIndexRange = null;
        this.nextMolIndex = -1;
        this.unionList = null;
        this.threadCount = -1;
        this.ownsTheOutputStream = true;
        this.oraf = new RandomAccessFile(output, "rw");
        final OutputStream outputStream = new FileOutputStream(this.oraf.getFD());
        final Builder options = new Builder();
        options.addInput(input, "");
        options.setOutput(outputStream, formatAndOptions);
        options.setOutputFlags(createImage ? 1 : 0);
        this.init(options);
    }

    /**
     * Used only by createMolConverter. The command-line settings must be in the fields before init
     * runs, because init reads condNames, cleanFixedAtoms, fuseFragsTable, molFieldsToRecords,
     * molIndexRange, threadCount and ignoreError.
     */
    private MolConverter(final Builder theOpts, final boolean removeSmallFrags, final boolean removeH, final boolean molFieldToRecs, final Properties fuseFragsTable, final IntRange molIndexRange, final boolean union, final String[] condNames, final int[] condOPs, final String[] condValues, final int[] fixedAtoms, final int threadCount, final boolean ignoreError, final int verbose) throws MolFormatException, MolExportException, IOException, IllegalArgumentException {
        this.oraf = null;
        this.molBuf = new RgMolecule();
        this.molInputStream = null;
        this.molimp = null;
        this.exporter = null;
        this.ownsTheOutputStream = false;
        this.cleanDim = 2;
        this.cleanFixedAtoms = null;
        this.verbose = 0;
        this.ignoreError = false;
        this.removeSmallFrags = false;
        this.removeH = false;
        this.molFieldsToRecords = false;
        this.condNames = null;
        this.condOPs = null;
        this.condValues = null;
        this.fuseFragsTable = null;
        this.molIndexRange = null;
        this.nextMolIndex = -1;
        this.unionList = null;
        this.threadCount = -1;
        this.removeSmallFrags = removeSmallFrags;
        this.removeH = removeH;
        this.molFieldsToRecords = molFieldToRecs;
        this.fuseFragsTable = fuseFragsTable;
        this.molIndexRange = molIndexRange;
        this.unionList = (union ? new ArrayList<Molecule>() : null);
        this.condNames = condNames;
        this.condOPs = condOPs;
        this.condValues = condValues;
        this.cleanFixedAtoms = fixedAtoms;
        this.threadCount = threadCount;
        this.ignoreError = ignoreError;
        this.verbose = verbose;
        this.init(this.interpretOptions(theOpts));
    }

    /**
     * Resets the read counters, sets up the first wanted record index, creates the exporter from
     * the settings, and decides whether the exporter or convert0 does the cleaning.
     */
    private void init(final Builder theOptions) throws MolFormatException, MolExportException, IOException, IllegalArgumentException {
        this.inFileIndex = -1;
        this.inMolIndex = -1;
        this.inBytesRead = 0L;
        this.hasMoreMols = false;
        if (this.molIndexRange != null) {
            // -I numbers are one-based and nextMolIndex is zero-based: for the range "5-8,15" the
            // first next() returns 5, so nextMolIndex becomes 4.
            this.nextMolIndex = (this.molIndexRange.hasNext() ? (this.molIndexRange.next() - 1) : -1);
        }
        int clean = 0;
        String cleanOpts = null;
        // Cleaning moves to the exporter only when no per-molecule step depends on it: no -c
        // conditions, no fixed atoms, no fragment fusing and no field-to-record split. Otherwise
        // convert0 cleans each molecule itself.
        if (theOptions.forceCleaning && this.condNames == null && this.cleanFixedAtoms == null && this.fuseFragsTable == null && !this.molFieldsToRecords) {
            clean = theOptions.cleanDim;
            cleanOpts = theOptions.cleanOpts;
        }
        this.theOptions = theOptions;
        // A file name is still set here only when interpretOptions did not open the file, which
        // happens when flag 0x2 (-m, multiple outputs) is set. The exporter then receives the name
        // and all the flags.
        if (theOptions.outputFilename != null) {
            this.exporter = new MolExporter(theOptions.outputFilename, theOptions.formatAndOptions, theOptions.outputFlags, theOptions.incFields, theOptions.outputEncoding);
        } else {
            // For stream output, only bit 0x1 of the flags is passed on, as a boolean.
            this.exporter = new MolExporter(theOptions.outputStream, theOptions.formatAndOptions, (theOptions.outputFlags & 0x1) != 0x0, theOptions.incFields, theOptions.outputEncoding);
        }
        if (this.threadCount != -1) {
            this.exporter.setThreadCount(this.threadCount);
        }
        this.exporter.setClean(clean, cleanOpts);
        if (this.ignoreError) {
            this.exporter.setErrorProcessor(new ConverterErrorProcessor());
        }
        // Once cleaning has been given to the exporter, the forced-cleaning settings are cleared
        // so convert0 does not clean the same molecules a second time.
        if (clean != 0) {
            theOptions.cleanDim = 0;
            theOptions.cleanOpts = null;
            theOptions.forceCleaning = false;
        }
    }

    /**
     * Replaces the exporter's error processor at once. The new value also controls whether a
     * failure to create the importer for a later input is thrown or skipped.
     */
    public void setIgnoreError(final boolean ignoreError) {
        this.ignoreError = ignoreError;
        this.exporter.setErrorProcessor(ignoreError ? new ConverterErrorProcessor() : null);
    }

    /**
     * Takes effect on the exporter at once and on importers created for later inputs. An importer
     * that is already open keeps its earlier setting.
     */
    public void setThreadCount(final int threadCount) throws IllegalStateException {
        this.threadCount = threadCount;
        this.exporter.setThreadCount(threadCount);
    }

    /**
     * Label for the current input in verbose messages: the path for String or File entries, "file
     * N" (one-based) for streams, and an empty string when no input is open.
     */
    private String currentFileName() {
        if (this.inFileIndex >= 0 && this.inFileIndex < this.theOptions.inFiles.size()) {
            final Object o = this.theOptions.inFiles.get(this.inFileIndex);
            if (o instanceof String) {
                return (String) o;
            }
            if (o instanceof File) {
                return ((File) o).getPath();
            }
            return "file " + (this.inFileIndex + 1);
        } else {
            return "";
        }
    }

    /**
     * Pre-reads every File or String input to gather property names for the -T "*" option. Names
     * are merged without regard to case, keeping the first spelling in order of first appearance:
     * "ID" in one file and "id" in another give only "ID". Stream entries are skipped. Each listed
     * file is opened again later by convert, so it is read twice.
     */
    private static String[] collectFieldInfo(final List<Object> inFiles, final List<String> inOptions, final String defaultEncoding, final int verbose) throws IOException {
        final RgMolecule tmp = new RgMolecule();
        final List<String> allFields = new ArrayList<String>();
        final Set<String> lcFields = new TreeSet<String>();
        for (int i = 0; i < inFiles.size(); ++i) {
            final Object obj = inFiles.get(i);
            final String fileOptions = inOptions.get(i);
            // Index 0 of the split holds the explicit format, or null when the braces named none.
            // In that case a format that cannot be sniffed is taken from the file name.
            final String[] formatAndOpts = MFileFormatUtil.splitFormatAndOptions(fileOptions);
            InputStream inStream;
            String inputName;
            if (obj instanceof File) {
                final File inFile = (File) obj;
                if (formatAndOpts[0] == null) {
                    formatAndOpts[0] = MFileFormatUtil.getUnguessableFormat(inFile.getName());
                }
                inStream = new FileInputStream(inFile);
                inputName = inFile.getPath();
            } else {
                if (!(obj instanceof String)) {
                    continue;
                }
                final String inFile2 = (String) obj;
                if (formatAndOpts[0] == null) {
                    formatAndOpts[0] = MFileFormatUtil.getUnguessableFormat(inFile2);
                }
                inStream = new FileInputStream(inFile2);
                inputName = inFile2;
            }
            // Index 0 is the encoding named in the options and index 1 is passed to MolImporter as
            // its format or option string. When no encoding is named, the converter-wide input
            // encoding is used.
            final String[] opts = MFileFormatUtil.getEncodingFromOptions(fileOptions);
            String encoding = opts[0];
            if (encoding == null) {
                encoding = defaultEncoding;
            }
            final String format = opts[1];
            MolInputStream in;
            if (inStream instanceof MolInputStream) {
                in = (MolInputStream) inStream;
            } else {
                in = new MolInputStream(inStream, formatAndOpts[0], encoding, inputName);
            }
            if (verbose > 1) {
                String fileComment = "";
                if (inputName != null && inputName.length() != 0) {
                    fileComment = ": " + inputName;
                }
                System.err.println("Reading file " + (i + 1) + fileComment + " (" + in.getFormat() + " format) ... ");
            }
            final MolImporter importer = new MolImporter(in, format, encoding);
            MDocument doc;
            // readDoc returns null at the end of the input. Only the main molecule's property keys
            // are collected.
            while ((doc = importer.readDoc(tmp.getDocument(), tmp)) != null) {
                final String[] fields = doc.getMainMoleculeGraph().properties().getKeys();
                for (int j = 0; j < fields.length; ++j) {
                    final String lcField = fields[j].toLowerCase();
                    if (!lcFields.contains(lcField)) {
                        lcFields.add(lcField);
                        allFields.add(fields[j]);
                    }
                }
            }
            in.close();
        }
        final String[] ret = new String[allFields.size()];
        allFields.toArray(ret);
        return ret;
    }

    /**
     * Returns true while more records may follow, so callers loop until it returns false. A call
     * first continues the open input; when that input ends, it writes the union, reports, closes
     * the importer and flushes. It then opens further inputs until one yields a record or none are
     * left. The exporter is closed only on the final call that returns false.
     */
    public boolean convert() throws IOException {
        if (this.hasMoreMols) {
            ++this.inMolIndex;
            this.hasMoreMols = this.convert0();
            if (!this.hasMoreMols) {
                this.writeUnion();
                if (this.verbose > 0 && this.inFileIndex >= 0) {
                    if (this.verbose > 1) {
                        System.err.print("... ");
                    }
                    System.err.println("Converted " + this.inMolIndex + " molecule(s)" + " from " + this.currentFileName() + "{" + this.molInputStream.getFormat() + "}");
                }
                this.inMolIndex = -1;
                this.molimp.close();
                this.exporter.flush();
            }
        }
        // Empty inputs are passed over within a single call, because convert0 returns false at
        // once for them and the loop moves to the next entry.
        while (!this.hasMoreMols && this.inFileIndex < this.theOptions.inFiles.size() - 1) {
            ++this.inFileIndex;
            final Object obj = this.theOptions.inFiles.get(this.inFileIndex);
            final String fileOptions = this.theOptions.inOptions.get(this.inFileIndex);
            final String[] formatAndOpts = MFileFormatUtil.splitFormatAndOptions(fileOptions);
            InputStream inStream = null;
            String inputName = null;
            // Stream entries are used as given, with their declared format. File and String
            // entries are opened here, and their format is guessed from the name when the braces
            // named none.
            if (obj instanceof InputStream) {
                inStream = (InputStream) obj;
            } else if (obj instanceof File) {
                final File inFile = (File) obj;
                if (formatAndOpts[0] == null) {
                    formatAndOpts[0] = MFileFormatUtil.getUnguessableFormat(inFile.getName());
                }
                inStream = new FileInputStream(inFile);
                inputName = inFile.getPath();
            } else {
                if (!(obj instanceof String)) {
                    // Builder.addInput only accepts streams, files and names, so any other type
                    // means the list was filled some other way.
                    throw new IOException("internal error:bad object type in files vector: " + obj.getClass().getName());
                }
                final String inFile2 = (String) obj;
                if (formatAndOpts[0] == null) {
                    formatAndOpts[0] = MFileFormatUtil.getUnguessableFormat(inFile2);
                }
                inStream = new FileInputStream(inFile2);
                inputName = inFile2;
            }
            final String[] opts = MFileFormatUtil.getEncodingFromOptions(fileOptions);
            String encoding = opts[0];
            if (encoding == null) {
                encoding = this.theOptions.inputEncoding;
            }
            final String format = opts[1];
            if (inStream instanceof MolInputStream) {
                this.molInputStream = (MolInputStream) inStream;
            } else {
                this.molInputStream = new MolInputStream(inStream, formatAndOpts[0], encoding, inputName);
            }
            if (this.verbose > 1) {
                String fileComment = "";
                if (inputName != null && inputName.length() != 0) {
                    fileComment = ": " + inputName;
                }
                System.err.println("Reading file " + (this.inFileIndex + 1) + fileComment + " (" + this.molInputStream.getFormat() + " format) ... ");
            }
            this.molimp = null;
            try {
                this.molimp = new MolImporter(this.molInputStream, format, encoding);
            } catch (IOException e) {
                // With -g, an input whose importer cannot be created is still counted and
                // reported, but convert0 treats it as empty.
                if (!this.ignoreError) {
                    throw e;
                }
            }
            // molimp stays null if the importer could not be created and errors are ignored
            if (this.threadCount != -1 && this.molimp != null) {
                this.molimp.setThreadCount(this.threadCount);
            }
            // Moves inMolIndex from -1 to 0 so the first record of the new input is index 0 for
            // range matching and error messages.
            ++this.inMolIndex;
            this.hasMoreMols = this.convert0();
            if (!this.hasMoreMols) {
                this.writeUnion();
                if (this.verbose > 0) {
                    if (this.verbose > 1) {
                        System.err.print("... ");
                    }
                    System.err.println("Converted " + this.inMolIndex + " molecule(s)" + " from " + this.currentFileName());
                }
                this.inMolIndex = -1;
                if (this.molimp != null) {
                    this.molimp.close();
                }
                this.exporter.flush();
            }
        }
        // Close argument 2 is used once everything is consumed. Stream output opened by the caller
        // is not closed here.
        if (!this.hasMoreMols) {
            this.exporter.close(2);
        }
        return this.hasMoreMols;
    }

    /**
     * Fuses every molecule collected under -U into one new molecule of the first one's class and
     * writes it. unionList is set to null before write is called, so write exports the result
     * instead of collecting it again. This also means only the first input's molecules are
     * gathered. The molecules are laid out side by side first only when they have coordinates and
     * the exporter can clean.
     */
    private void writeUnion() throws MolExportException, IOException {
        if (this.unionList == null || this.unionList.isEmpty()) {
            return;
        }
        final Molecule[] mols = new Molecule[this.unionList.size()];
        this.unionList.toArray(mols);
        this.unionList = null;
        final Molecule fused = (Molecule) mols[0].newInstance();
        if (mols[0].getDim() != 0 && this.exporter.isCleanable()) {
            CleanUtil.arrangeMolecules(mols, 2, -1);
        }
        for (final Molecule mol : mols) {
            fused.fuse(mol);
        }
        this.write(fused);
    }

    /**
     * Returns the fragment with the most atoms; on a tie the earlier fragment is kept. The
     * original's properties, name and comment are copied onto it. A molecule with no fragments is
     * returned unchanged.
     */
    private Molecule findLargestFragment(final Molecule orig) {
        final MoleculeGraph[] frags = orig.findFrags(orig.getClass());
        int maxAC = -1;
        if (frags.length == 0) {
            return orig;
        }
        Molecule maxFrag = null;
        for (int i = 0; i < frags.length; ++i) {
            final int ac = frags[i].getAtomCount();
            if (ac > maxAC) {
                maxAC = ac;
                maxFrag = (Molecule) frags[i];
            }
        }
        final MPropertyContainer pc = orig.properties();
        final String[] keys = pc.getKeys();
        if (maxFrag != null) {
            for (int i = 0; i < keys.length; ++i) {
                maxFrag.properties().set(keys[i], pc.get(keys[i]));
            }
            maxFrag.setName(orig.getName());
            maxFrag.setComment(orig.getComment());
        }
        return maxFrag;
    }

    /**
     * Reads one document from the current importer, applies the range, filtering, trimming,
     * cleaning and fusing steps, and writes the result. It returns true to keep reading and false
     * at the end of the input or when the exporter refuses more.
     */
    private boolean convert0() throws MolExportException, IOException {
        if (this.molimp != null) {
            // Once the -I range is used up, reading stops without consuming the rest of the input.
            if (this.molIndexRange != null && this.nextMolIndex == -1) {
                return false;
            }
            final long getPos = this.molInputStream.getFilePointer();
            final MDocument doc = this.readDoc();
            final long putPos = this.molInputStream.getFilePointer();
            this.inBytesRead += putPos - getPos;
            // Records before the next wanted index are read and dropped. For the range "2,4",
            // nextMolIndex starts at 1: record 0 is read and skipped, record 1 matches and
            // nextMolIndex moves to 3.
            if (this.molIndexRange != null) {
                assert this.inMolIndex <= this.nextMolIndex;
                if (this.inMolIndex < this.nextMolIndex) {
                    return true;
                }
                if (this.inMolIndex == this.nextMolIndex) {
                    this.nextMolIndex = (this.molIndexRange.hasNext() ? (this.molIndexRange.next() - 1) : -1);
                }
            }
            // The range is checked before the null test, so the end of input in the middle of a
            // range still moves nextMolIndex forward before returning false.
            if (doc == null) {
                return false;
            }
            Molecule outMol = null;
            // Every structure in the document gets the same treatment, but only the one that was
            // the document's main graph becomes the output molecule.
            for (int i = 0; i < doc.getObjectCount(); ++i) {
                final MObject o = doc.getObject(i);
                if (o instanceof MChemicalStruct) {
                    Molecule mol = (Molecule) ((MChemicalStruct) o).getMoleculeGraph();
                    final Molecule origMol = mol;
                    String inputFormat = mol.getInputFormat();
                    // strip the options after ':'
                    final int k = (inputFormat != null) ? inputFormat.indexOf(58) : -1;
                    if (inputFormat != null && k >= 0) {
                        inputFormat = inputFormat.substring(0, k);
                    }
                    final String format = this.exporter.getFormat();
                    // Automatic cleaning applies only to coordinate-free molecules read from
                    // SMILES, SMARTS, their extended forms or names. It also needs a cleanable
                    // exporter and an output format other than mrv or cml. Example: a 0D molecule
                    // read as "smiles:a" is trimmed to "smiles" by the step above and qualifies
                    // when writing sdf.
                    final boolean cleanable = mol.getDim() == 0 && this.cleanDim > 0 && inputFormat != null && (inputFormat.equals("smiles") || inputFormat.equals("smarts") || inputFormat.equals("cxsmiles") || inputFormat.equals("cxsmarts") || inputFormat.equals("name")) && this.exporter.isCleanable() && !format.equals("mrv") && !format.equals("cml");
                    // A structure that fails a -c condition is skipped. If it was the main one,
                    // outMol stays null and the record is dropped, but reading continues.
                    if (this.condNames != null && !this.condOK(mol)) {
                        continue;
                    }
                    if (this.removeSmallFrags) {
                        mol = this.findLargestFragment(mol);
                    }
                    if (this.removeH) {
                        mol.implicitizeHydrogens(33);
                    }
                    // Forced cleaning is still set only when init kept it from the exporter. Fixed
                    // atoms from -2:F switch to a partial clean with the same dimension and
                    // options.
                    if (this.theOptions.forceCleaning || cleanable) {
                        if (this.cleanFixedAtoms == null) {
                            mol.clean(this.theOptions.cleanDim, this.theOptions.cleanOpts);
                        } else {
                            mol.partialClean(this.theOptions.cleanDim, this.cleanFixedAtoms, this.theOptions.cleanOpts);
                        }
                    }
                    // Compares against the original reference, because findLargestFragment may
                    // have replaced mol with one of its fragments.
                    if (origMol == doc.getMainMoleculeGraph()) {
                        outMol = mol;
                    }
                }
            }
            if (outMol != null) {
                // Fusing works on R-group molecules, so a plain molecule becomes the root of a new
                // RgMolecule with the same dimension.
                if (this.fuseFragsTable != null) {
                    Molecule mol2 = null;
                    if (outMol instanceof RgMolecule) {
                        final RgMolecule rgmol = (RgMolecule) outMol;
                        fuseFragments(rgmol, this.fuseFragsTable);
                        mol2 = rgmol;
                    } else {
                        final RgMolecule rgmol = new RgMolecule();
                        rgmol.setDim(outMol.getDim());
                        rgmol.setRoot(outMol);
                        fuseFragments(rgmol, this.fuseFragsTable);
                        mol2 = rgmol;
                    }
                    outMol = mol2;
                }
                if (this.molFieldsToRecords) {
                    this.hasMoreMols = this.writeMolWithFieldsAsRecords(outMol);
                } else {
                    this.hasMoreMols = this.write(outMol);
                }
            }
            // a document whose structure was filtered out does not end the input
            return outMol == null || this.hasMoreMols;
        }
        return false;
    }

    /**
     * Applies each -R entry to the molecule. Example: key "R1:2" with value "rdef1.mrv:5-8,19"
     * splits the value at its last colon. "5-8,19" is a valid range, so the path is "rdef1.mrv";
     * the key gives attachment filter 2 and R-group 1. When the text after the last colon is not a
     * valid range, the whole value is taken as the path. The order of entries follows Properties
     * enumeration, and the files are opened again for every molecule.
     */
    private static void fuseFragments(final RgMolecule molecule, final Properties properties) throws IOException {
        final Enumeration<?> rItr = properties.propertyNames();
        while (rItr.hasMoreElements()) {
            // key is "R", "R<i>" or "R<i>:<attachment count>", value is "<file>[:<range>]"
            String key = (String) rItr.nextElement();
            final String value = properties.getProperty(key);
            String szFragsPath = value;
            IntRange molIndexRange = null;
            final int j = value.lastIndexOf(58);
            if (j != -1) {
                final String rangeStr = value.substring(j + 1);
                if (IntRange.isValidRangeString(rangeStr)) {
                    szFragsPath = value.substring(0, j);
                    molIndexRange = new IntRange(rangeStr);
                }
            }
            if (key.equals("R")) {
                loadFragments(molecule, szFragsPath, molIndexRange);
            } else {
                int filter = -1;
                final int k = key.indexOf(58);
                if (k != -1) {
                    filter = Integer.parseInt(key.substring(k + 1));
                    key = key.substring(0, k);
                }
                // The number after "R" is parsed as an int, so a key such as "Rx" throws
                // NumberFormatException.
                loadRgroupMembers(molecule, szFragsPath, molIndexRange, Integer.parseInt(key.substring(1)), filter);
            }
        }
    }

    /**
     * Appends fragments from the file, limited to the given record range (null when none was
     * given), to the R-group molecule through MolFragLoader.
     */
    private static void loadFragments(final RgMolecule rgMolecule, final String fileName, final IntRange range) throws IOException {
        final MolImporter importer = new MolImporter(fileName);
        final MolFragLoader fragLoader = new MolFragLoader(importer);
        fragLoader.setRange(range);
        fragLoader.loadFrags(rgMolecule, true);
        importer.close();
    }

    /**
     * Loads members of R-group nRGroup from the file within the range, then arranges them. A
     * filter of -1 means no attachment-count filter was given.
     */
    private static void loadRgroupMembers(final RgMolecule rgMolecule, final String fileName, final IntRange range, final int nRGroup, final int filter) throws IOException {
        final MolImporter importer = new MolImporter(fileName);
        final MolFragLoader fragLoader = new MolFragLoader(importer);
        fragLoader.setRange(range);
        if (filter != -1) {
            fragLoader.setFilter(new MolFragLoader.RgroupAttachmentCountFilter(filter));
        }
        fragLoader.loadRgroupMembers(rgMolecule, nRGroup);
        fragLoader.arrangeRgroupMembers(rgMolecule);
        importer.close();
    }

    /**
     * Moves each molecule-valued property of mol, except those pointing back to mol itself, out of
     * its properties. It writes mol first and then each moved molecule as a separate record. It
     * returns false as soon as any write returns false.
     */
    private boolean writeMolWithFieldsAsRecords(final Molecule mol) throws MolExportException, IOException {
        List<Molecule> records = null;
        final MPropertyContainer pc = mol.properties();
        for (final MProp prop : pc.getPropList()) {
            if (prop instanceof MMoleculeProp && !mol.isSelfReference(prop)) {
                final MMoleculeProp mprop = (MMoleculeProp) prop;
                if (records == null) {
                    records = new ArrayList<Molecule>();
                }
                records.add(mprop.getMolecule());
                pc.remove(mprop);
            }
        }
        if (!this.write(mol)) {
            return false;
        }
        if (records != null) {
            for (final Molecule record : records) {
                if (!this.write(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * With -g, any read failure is reported and replaced by a document wrapping an empty molecule,
     * so the record still counts and reading goes on. Without -g, IOExceptions and runtime
     * exceptions are rethrown. Any other exception returns null, which ends the current input as
     * if it were exhausted.
     */
    private MDocument readDoc() throws IOException {
        try {
            return this.molimp.readDoc(this.molBuf.getDocument(), this.molBuf);
        } catch (Exception e) {
            if (this.ignoreError) {
                this.printError(e, this.verbose);
                return new MDocument(new Molecule());
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            return null;
        }
    }

    /**
     * Exports mol directly, or stores a copy when -U is collecting a union. With -g, an export
     * failure (thrown directly or wrapped in an IllegalArgumentException) is reported and an empty
     * molecule is written in its place, and reading goes on.
     */
    private boolean write(final Molecule mol) throws MolExportException, IOException {
        if (this.unionList == null) {
            try {
                if (this.exporter.write(mol)) {
                    return true;
                }
                return false;
            } catch (IllegalArgumentException e2) {
                if (this.ignoreError && e2.getCause() instanceof MolExportException) {
                    this.printError(e2.getCause(), this.verbose);
                    this.exporter.write(new Molecule());
                    return true;
                }
                throw e2;
            } catch (MolExportException e) {
                if (this.ignoreError) {
                    this.printError(e, this.verbose);
                    this.exporter.write(new Molecule());
                    return true;
                }
                throw e;
            }
        }
        // Stores a copy rather than the molecule read into the buffer that is reused for every
        // read.
        this.unionList.add(mol.cloneMolecule());
        return true;
    }

    /**
     * Works only when this class opened the output file, that is, output given by name without the
     * multiple-file flag.
     */
    public long otell() throws IOException {
        if (this.oraf == null) {
            throw new IOException("MolConverter cannot determine output file position");
        }
        return this.oraf.getFilePointer();
    }

    public void close() throws IOException {
        this.close(1);
    }

    /**
     * An owned output file always uses argument 1, regardless of nTryToFinishFile. The
     * RandomAccessFile is closed after the exporter.
     */
    public void close(final int nTryToFinishFile) throws IOException {
        this.exporter.close(this.ownsTheOutputStream ? 1 : nTryToFinishFile);
        if (this.oraf != null) {
            this.oraf.close();
        }
    }

    private void printError(final Throwable e, final int verbose) {
        final Object o = this.theOptions.inFiles.get(this.inFileIndex);
        String errorMessage = "";
        if (o instanceof String) {
            errorMessage = errorMessage + (String) o + ":";
        } else if (o instanceof File) {
            errorMessage = errorMessage + ((File) o).getPath() + ":";
        }
        int fileLineNumber = 0;
        if (e instanceof MolFormatException) {
            final int l = ((MolFormatException) e).getLineNumberInFile();
            if (l != 0) {
                fileLineNumber = l;
            }
        }
        if (fileLineNumber != 0) {
            errorMessage = errorMessage + fileLineNumber + ":";
        }
        // Export failures name the record from the exception, or the current one when the
        // exception gives -1, shown one-based, together with the target format.
        if (e instanceof MolExportException) {
            errorMessage += " cannot convert molecule";
            int idx = ((MolExportException) e).getMolIndex();
            if (idx == -1) {
                idx = this.inMolIndex;
            }
            if (idx != -1) {
                errorMessage = errorMessage + " " + (idx + 1);
            }
            errorMessage = errorMessage + " to " + this.exporter.getFormat();
        } else if (this.inMolIndex > 0 && (this.inMolIndex + 1 < fileLineNumber || fileLineNumber == 0)) {
            errorMessage = errorMessage + " error in molecule " + (this.inMolIndex + 1);
        } else {
            errorMessage += " error";
        }
        // At verbosity 2 the innermost cause's stack trace is printed; above 2 the full outer
        // trace. Both follow the message line.
        if (verbose > 1) {
            System.err.println(errorMessage);
            Throwable t = e;
            if (verbose == 2) {
                while (t.getCause() != null) {
                    t = t.getCause();
                }
            }
            t.printStackTrace();
        } else {
            if (errorMessage.length() != 0) {
                errorMessage += ": ";
            }
            Throwable t = e;
            while (t.getCause() != null) {
                t = t.getCause();
            }
            System.err.println(errorMessage + t.getMessage());
        }
    }

    /**
     * All conditions must hold. The property is looked up by the lowercased field name, and a
     * missing property fails the condition.
     */
    private boolean condOK(final Molecule mol) {
        for (int i = 0; i < this.condNames.length; ++i) {
            final String fieldName = this.condNames[i].toLowerCase();
            final String fieldValue = mol.getProperty(fieldName);
            if (fieldValue == null) {
                return false;
            }
            if (!this.checkCond(fieldValue, this.condOPs[i], this.condValues[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares numerically when both strings parse as floats, so "10" > "9" is true and "1.0" =
     * "1" matches. Otherwise it falls back to String.compareTo, under which "10" < "9". An unknown
     * operator code returns false.
     */
    private boolean checkCond(final String fieldValue, final int OP, final String value) {
        numericCheck:
        {
            try {
                final float fieldNumValue = Float.parseFloat(fieldValue);
                final float valueNumValue = Float.parseFloat(value);
                switch (OP) {
                    case -2: {
                        return fieldNumValue < valueNumValue;
                    }
                    case -1: {
                        return fieldNumValue <= valueNumValue;
                    }
                    case 0: {
                        return fieldNumValue == valueNumValue;
                    }
                    case 1: {
                        return fieldNumValue >= valueNumValue;
                    }
                    case 2: {
                        return fieldNumValue > valueNumValue;
                    }
                    default: {
                        break numericCheck;
                    }
                }
            } catch (Throwable e) {
                // not numbers: compare as strings
                final int compare = fieldValue.compareTo(value);
                switch (OP) {
                    case EQUAL: {
                        return compare == 0;
                    }
                    case LESS_OR_EQUAL: {
                        return compare <= 0;
                    }
                    case GREATER_OR_EQUAL: {
                        return compare >= 0;
                    }
                    case GREATER: {
                        return compare > 0;
                    }
                    case LESS: {
                        return compare < 0;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Wraps a command-line string in a byte stream input and works out its import format. With no
     * braces and no forced format, the one-line recognizer picks the format, falling back to
     * "cxsmiles:". A forced format such as "peptide:1" becomes "peptide:1:", because a colon is
     * appended only when the format already contains one. Braces are parsed only when no format is
     * forced or for peptides and nucleic acids. A format named inside the braces is used as
     * written.
     */
    private static void readInputStringFromCommandLine(final String str, final Builder options, final String format) {
        String[] strAndOption;
        if (format == null || format.equals("--peptide") || format.equals("--na")) {
            strAndOption = MFileFormatUtil.splitFileAndOptions(str);
        } else {
            strAndOption = new String[]{str, null};
        }
        // getBytes without an argument uses the platform default charset.
        final byte[] bytes = strAndOption[0].getBytes();
        final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        final String strOptions = strAndOption[1];
        String execution_format = strOptions;
        if (strOptions == null) {
            if (format == null) {
                final String recognizedFormat = MFileFormatUtil.recognizeOneLineFormat(strAndOption[0]);
                execution_format = ((recognizedFormat != null) ? (recognizedFormat + ":") : "cxsmiles:");
            } else {
                execution_format = format + ((format.indexOf(":") < 0) ? "" : ":");
            }
        } else {
            final String[] frm_and_opt = MFileFormatUtil.splitFormatAndOptions(strOptions);
            if (frm_and_opt[0] == null) {
                if (format == null) {
                    final String recognizedFormat2 = MFileFormatUtil.recognizeOneLineFormat(strAndOption[0]);
                    execution_format = ((recognizedFormat2 != null) ? (recognizedFormat2 + ":" + frm_and_opt[1]) : ("cxsmiles:" + frm_and_opt[1]));
                } else {
                    execution_format = format + ((format.indexOf(":") < 0) ? "" : ":") + frm_and_opt[1];
                }
            }
        }
        options.addInput(in, execution_format);
    }

    /**
     * Writes the help text line by line, splitting at newline (char 10) and replacing format-list
     * macros. ppos carries the current column into and out of the list builder. When the column
     * after the list plus the rest of the line exceeds 80, a line break and four spaces are added
     * before the rest. The next search for the macro starts after the inserted list.
     */
    private static void writeHelpTo(final OutputStream out, final String help) throws IOException {
        final String[] macros = {"%{MOLECULE_FORMATS}", "%{GRAPHICS_FORMATS}", "%{ARCHIVE_FORMATS}"};
        int iEnd = 0;
        String line = null;
        for (int iBegin = 0; iBegin >= 0 && iBegin < help.length(); iBegin = iEnd + 1) {
            iEnd = help.indexOf(10, iBegin);
            if (iEnd < 0) {
                iEnd = help.length();
            }
            line = help.substring(iBegin, iEnd);
            for (int imac = 0; imac < macros.length; ++imac) {
                int i = line.indexOf(macros[imac]);
                while (i >= 0) {
                    final int[] ppos = {i};
                    final String ret = processMacro(macros[imac], ppos);
                    if (ret == null) {
                        throw new RuntimeException(macros[imac] + ": unknown macro");
                    }
                    final StringBuilder sbuf = new StringBuilder();
                    sbuf.append(line.substring(0, i));
                    sbuf.append(ret);
                    final int len = line.length() - i - macros[imac].length();
                    if (ppos[0] + len > 80) {
                        sbuf.append(MolConverter.NL + "    ");
                    }
                    sbuf.append(line.substring(i + macros[imac].length()));
                    i = line.indexOf(macros[imac], i + ret.length());
                    line = sbuf.toString();
                }
            }
            out.write(line.getBytes());
            out.write(MolConverter.NL.getBytes());
        }
        out.flush();
    }

    private static final String processMacro(final String macro, final int[] ppos) {
        return getFormatList(macro, ppos);
    }

    /**
     * Each macro selects a fixed pair of included and excluded flag masks for
     * MFileFormatUtil.findFormats. Any other macro returns null, which writeHelpTo reports as an
     * unknown macro.
     */
    private static final String getFormatList(final String macro, final int[] ppos) {
        long included;
        long notIncluded;
        if (macro.equals("%{MOLECULE_FORMATS}")) {
            included = 1L;
            notIncluded = 385L;
        } else if (macro.equals("%{GRAPHICS_FORMATS}")) {
            included = 256L;
            notIncluded = 272L;
        } else {
            if (!macro.equals("%{ARCHIVE_FORMATS}")) {
                return null;
            }
            included = 128L;
            notIncluded = 128L;
        }
        return getFormatList(included, notIncluded, ppos, 80, MolConverter.NL, 4);
    }

    /**
     * Joins the distinct names of the matching formats, in first-seen order and separated by ", ".
     * ppos[0] is the running column. A line is broken before a name when column plus name length
     * plus 1 reaches maxLineLength. Example: at column 76, "smiles," (7 chars) gives 84 >= 80, so
     * a new line is started and the column becomes 4 + 7 = 11.
     */
    private static final String getFormatList(final long included, final long notIncluded, final int[] ppos, final int maxLineLength, final String NL, final int indentLength) {
        final MFileFormat[] formats = MFileFormatUtil.findFormats(null, included, notIncluded);
        final StringBuilder buf = new StringBuilder();
        final List<String> allNames = new ArrayList<String>();
        for (int i = 0; i < formats.length; ++i) {
            final String[] names = formats[i].getNames();
            for (int j = 0; j < names.length; ++j) {
                if (!allNames.contains(names[j])) {
                    allNames.add(names[j]);
                }
            }
        }
        for (int i = 0; i < allNames.size(); ++i) {
            String name = allNames.get(i);
            if (i < allNames.size() - 1) {
                name += ",";
            }
            if (ppos[0] + name.length() + 1 >= maxLineLength) {
                buf.append(NL);
                for (int k = 0; k < indentLength; ++k) {
                    buf.append(' ');
                }
                ppos[0] = indentLength;
            } else if (i != 0) {
                buf.append(' ');
                ++ppos[0];
            }
            buf.append(name);
            ppos[0] += name.length();
        }
        return buf.toString();
    }

    /**
     * Only String entries are sized; any File or stream entry makes the result -1, which main
     * treats as unknown and reports counts only. File.length gives 0 for a missing file.
     */
    private long sumInputFileLengths() {
        long sum = 0L;
        for (int i = 0; i < this.theOptions.inFiles.size(); ++i) {
            final Object obj = this.theOptions.inFiles.get(i);
            File file = null;
            if (obj instanceof String) {
                file = new File((String) obj);
            }
            if (file == null) {
                return -1L;
            }
            sum += file.length();
        }
        return sum;
    }

    /**
     * Pads the name with spaces to 21 characters, the length of "default[]" plus 12, so file names
     * line up. Longer names are printed unpadded.
     */
    private static void printEncoding(final String name, final String fileName) {
        final int nameMinLength = "default[]".length() + 12;
        String nameAdj = name;
        if (nameAdj.length() < nameMinLength) {
            nameAdj = (name + "                    ").substring(0, nameMinLength);
        }
        System.out.println(nameAdj + " " + fileName);
    }

    /**
     * Implements the "query-encoding" pseudo-format: prints the detected encoding for each stream
     * or file-name input. If none is detected it prints "default[<name>]", and on an IOException
     * it prints "ERROR". File objects are skipped.
     */
    private static void queryEncoding(final List<Object> inputs, final String defaultEncoding) {
        for (final Object input : inputs) {
            MolInputStream mis = null;
            String fileName = "-";
            try {
                if (input instanceof InputStream) {
                    mis = new MolInputStream((InputStream) input, null, defaultEncoding);
                } else if (input instanceof String) {
                    fileName = (String) input;
                    mis = new MolInputStream(new FileInputStream(fileName), null, defaultEncoding);
                }
                if (mis == null) {
                    continue;
                }
                final Encoding encoding = mis.getEncoding();
                printEncoding((encoding != null) ? encoding.name() : ("default[" + Encoding.DEFAULT.name() + "]"), fileName);
            } catch (IOException e) {
                printEncoding("ERROR", fileName);
            }
        }
    }

    /**
     * Parses molconvert arguments into a converter. It returns null after printing help or
     * encodings. Non-null in or out means embedded use: standard input, -o, -s and file arguments
     * are refused, and errors are thrown instead of ending the process. out, when given, also
     * receives error help. verbosity[0] receives the verbose level on success.
     */
    public static MolConverter createMolConverter(final InputStream in, final OutputStream out, final String[] args, final int[] verbosity) throws IOException {
        InputStream ins = System.in;
        OutputStream outs = System.out;
        OutputStream errs = System.err;
        if (in != null) {
            ins = in;
        }
        if (out != null) {
            outs = out;
            errs = out;
        }
        int verbose = 0;
        boolean removeSmallFrags = false;
        boolean removeH = false;
        boolean molFieldsToRecords = false;
        boolean union = false;
        boolean ignoreError = false;
        String outFileName = null;
        String formatAndOptions = null;
        int guiClean = 0;
        int cleanDim = 2;
        String cleanOpts = "";
        int[] fixedAtoms = null;
        final Builder options = new Builder();
        String[] condNames = null;
        int[] condOPs = null;
        String[] condValues = null;
        String[] incFields = null;
        Properties fuseFragsTable = null;
        IntRange molIndexRange = null;
        int threadCount = -1;
        // With no arguments at all, only the basic help is printed.
        if (args.length > 0) {
            for (int i = 0; i < args.length; ++i) {
                final String optStr = args[i];
                // "-" adds standard input, with its format detected, as an input.
                if (optStr.equals("-")) {
                    if (in != null) {
                        throw new IllegalArgumentException("Invalid option: '-' (standard input) is allowed only in case of command line usage");
                    }
                    options.addInput(System.in, "");
                } else if ((optStr.startsWith("-{") && optStr.endsWith("}")) || (optStr.startsWith("-(") && optStr.endsWith(")"))) {
                    if (in != null) {
                        throw new IllegalArgumentException("Invalid option: '-' (standard input) is allowed only in case of command line usage");
                    }
                    final String format = optStr.substring(2, optStr.length() - 1);
                    options.addInput(System.in, format);
                } else if (optStr.equals("--mol-fields-to-records")) {
                    molFieldsToRecords = true;
                } else if (optStr.equals("--smiles") || optStr.equals("--smarts")) {
                    if (in != null) {
                        throw new IllegalArgumentException("Invalid option: " + optStr + " is allowed only " + "in case of command line usage");
                    }
                    String format2 = null;
                    if (optStr.equals("--smiles")) {
                        format2 = "cxsmiles";
                    } else if (optStr.equals("--smarts")) {
                        format2 = "cxsmarts";
                    }
                    // The next argument is consumed as the string. A trailing option with nothing
                    // after it throws ArrayIndexOutOfBoundsException.
                    readInputStringFromCommandLine(args[++i], options, format2);
                } else if (optStr.equals("--peptide")) {
                    if (in != null) {
                        throw new IllegalArgumentException("Invalid option: " + optStr + " is allowed only " + "in case of command line usage");
                    }
                    String format2;
                    // The sequence is read as 1-letter peptide notation when the recognizer
                    // accepts it, otherwise as 3-letter notation.
                    if (PeptideRecognizer.canBe1LetterPeptide(args[i + 1])) {
                        format2 = "peptide:1";
                    } else {
                        format2 = "peptide:3";
                    }
                    readInputStringFromCommandLine(args[++i], options, format2);
                } else if (optStr.equals("--concurrent")) {
                    threadCount = Integer.parseInt(args[++i]);
                } else if (optStr.indexOf("--na") == 0) {
                    if (in != null) {
                        throw new IllegalArgumentException("Invalid option: " + optStr + " is allowed only " + "in case of command line usage");
                    }
                    String format3;
                    if (formatAndOptions == null) {
                        formatAndOptions = "mrv";
                    }
                    if (NucleicAcidRecognizer.canBeDNASequence(args[i + 1])) {
                        format3 = "dna";
                    } else {
                        if (!NucleicAcidRecognizer.canBeRNASequence(args[i + 1])) {
                            throw new MolFormatException("Sequence " + args[i + 1] + " was not recognised either DNA or RNA");
                        }
                        format3 = "rna";
                    }
                    readInputStringFromCommandLine(args[++i], options, format3);
                } else if (optStr.charAt(0) == '-') {
                    for (int j = 1; j < optStr.length(); ++j) {
                        final char ch = optStr.charAt(j);
                        switch (ch) {
                            case 'h': {
                                // Printing help stops parsing and returns null, so no conversion
                                // runs.
                                writeHelpTo(outs, MolConverter.HELP_BASIC);
                                return null;
                            }
                            case 'F': {
                                removeSmallFrags = true;
                                break;
                            }
                            case 'Y': {
                                removeH = true;
                                break;
                            }
                            case 'U': {
                                union = true;
                                break;
                            }
                            case 'm': {
                                options.setOutputFlags(2);
                                break;
                            }
                            case 'g': {
                                ignoreError = true;
                                break;
                            }
                            case 'o': {
                                if (out != null) {
                                    throw new IllegalArgumentException("Invalid option: '-o'");
                                }
                                outFileName = parseOutFile(args, i + 1, outFileName);
                                ++i;
                                break;
                            }
                            case 's': {
                                if (in != null) {
                                    throw new IllegalArgumentException("Invalid option: '-s'");
                                }
                                readInputStringFromCommandLine(args[++i], options, null);
                                break;
                            }
                            case 'e': {
                                options.setEncodings(args[++i]);
                                break;
                            }
                            case 'I': {
                                molIndexRange = new IntRange(args[++i]);
                                break;
                            }
                            case 'T': {
                                incFields = parseFields(args[++i]);
                                break;
                            }
                            case 'c': {
                                final StringTokenizer condST = new StringTokenizer(args[++i], "&");
                                final int condNum = condST.countTokens();
                                condNames = new String[condNum];
                                condOPs = new int[condNum];
                                condValues = new String[condNum];
                                parseSDFConditions(condST, condNames, condOPs, condValues);
                                break;
                            }
                            // The rest of the cluster becomes the key: "-R1:2" stores "R1:2". j
                            // then jumps to the end so "1:2" is not read as option letters. A
                            // repeated key replaces the earlier file.
                            case 'R': {
                                if (fuseFragsTable == null) {
                                    fuseFragsTable = new Properties();
                                }
                                final String str = args[i].substring(j);
                                fuseFragsTable.put(str, args[++i]);
                                j = optStr.length() - 1;
                                break;
                            }
                            case 'v': {
                                ++verbose;
                                break;
                            }
                            // Only the letter after H selects the topic. Every branch prints help
                            // or an error and returns null.
                            case 'H': {
                                ++j;
                                final char ch2 = (j < optStr.length()) ? optStr.charAt(j) : '\0';
                                if (ch2 == 'o') {
                                    writeHelpTo(outs, MolConverter.HELP_MOL_FORMATS);
                                } else if (ch2 == 'g') {
                                    writeHelpTo(outs, MolConverter.HELP_GRAPHICS);
                                } else if (ch2 == 'i') {
                                    writeHelpTo(outs, MolConverter.HELP_IMPORT);
                                } else if (ch2 == '3' && optStr.length() > j + 1 && optStr.charAt(j + 1) == 'D') {
                                    ++j;
                                    CallbackIface cliface = null;
                                    try {
                                        cliface = (CallbackIface) MarvinModule.load("Clean3D", null);
                                    } catch (SecurityException e) {
                                        throw e;
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    if (cliface != null) {
                                        writeHelpTo(errs, cliface.callback("gethelpstring", null).toString());
                                    }
                                } else {
                                    writeHelpTo(errs, "No such help topic");
                                    if (out == null) {
                                        exit(1);
                                    }
                                }
                                return null;
                            }
                            // -0 still counts as a clean request with dimension 0. This later
                            // appends ",omitClean0D" to MDL-family output formats and passes
                            // clean(0, opts) to the builder.
                            case '0': {
                                cleanDim = 0;
                                guiClean = 1;
                                break;
                            }
                            // Example "-2:eF1,3": the character after '2' is ':', and "F" is found
                            // at index 4. fixedAtoms is parsed from "F1,3" and made zero-based,
                            // and the character before F is 'e', not ':'. cleanOpts becomes the
                            // text between "-2:" and F, here "e". A bare "-2" or "-2:" is too
                            // short for options.
                            case '2': {
                                guiClean = 1;
                                cleanDim = 2;
                                if (j < optStr.length() - 2) {
                                    final char ch3 = optStr.charAt(j + 1);
                                    if (ch3 != ':' && ch3 != '=') {
                                        break;
                                    }
                                    int fIndex = optStr.indexOf("F");
                                    if (fIndex == -1) {
                                        fIndex = optStr.length();
                                    } else {
                                        fixedAtoms = StringUtil.parseInts(optStr.substring(fIndex));
                                        // convert 1-based atom indexes to 0-based
                                        for (int n = 0; n < fixedAtoms.length; ++n) {
                                            --fixedAtoms[n];
                                        }
                                        if (optStr.charAt(fIndex - 1) == ':') {
                                            --fIndex;
                                        }
                                    }
                                    if (fIndex != j + 1) {
                                        cleanOpts = optStr.substring(j + 2, fIndex);
                                    }
                                    j = optStr.length() - 1;
                                    break;
                                } else {
                                    break;
                                }
                            }
                            // Example "-3:S{fine}" sets cleanOpts to "S{fine}" and skips the rest
                            // of the cluster. A bare "-3" keeps the empty options.
                            case '3': {
                                cleanOpts = "";
                                cleanDim = 3;
                                guiClean = 1;
                                if (j < optStr.length() - 2) {
                                    final char ch3 = optStr.charAt(j + 1);
                                    if (ch3 != ':' && ch3 != '=') {
                                        break;
                                    }
                                    cleanOpts = optStr.substring(j + 2);
                                    j = optStr.length() - 1;
                                    break;
                                } else {
                                    break;
                                }
                            }
                            // Unknown letters are reported. In embedded use there is no exit, so
                            // parsing continues with the next letter.
                            default: {
                                writeHelpTo(errs, "Unknown option: -" + ch);
                                writeHelpTo(errs, "Use -h for help.");
                                if (out == null) {
                                    exit(1);
                                }
                                break;
                            }
                        }
                    }
                } else if (formatAndOptions == null) {
                    // The first positional argument is the output format with its options; every
                    // later one is an input file.
                    formatAndOptions = optStr;
                } else {
                    if (out != null) {
                        throw new IllegalArgumentException("Not allowed: " + optStr);
                    }
                    // Braces after the name carry import options. Opening and closing the file at
                    // once catches a missing or unreadable file before conversion starts.
                    final String[] fileAndOptions = MFileFormatUtil.splitFileAndOptions(optStr);
                    options.addInput(fileAndOptions[0], (fileAndOptions[1] == null) ? "" : fileAndOptions[1]);
                    try {
                        new FileInputStream(fileAndOptions[0]).close();
                    } catch (FileNotFoundException e2) {
                        System.err.println(fileAndOptions[0].concat(": not found"));
                        exit(1);
                    } catch (IOException e3) {
                        System.err.println(fileAndOptions[0].concat(": cannot open"));
                        exit(1);
                    }
                }
            }
            if (formatAndOptions == null) {
                System.err.println("Output format is not specified. Use the \"-h\" option to consult with the help.");
                exit(1);
                return null;
            }
            // Without explicit inputs, the given stream, or standard input, is read.
            if (options.getInputCount() == 0) {
                options.addInput(ins, "");
            }
            if (formatAndOptions.equals("query-encoding")) {
                queryEncoding(options.inFiles, options.inputEncoding);
                return null;
            }
            Exception ex = null;
            try {
                // -T "*", quoted or not, is replaced by every field name found by pre-reading the
                // inputs.
                if (incFields != null && incFields.length == 1 && (incFields[0].equals("*") || incFields[0].equals("\"*\""))) {
                    incFields = collectFieldInfo(options.inFiles, options.inOptions, options.inputEncoding, verbose);
                }
                // MDL-family output formats get ",omitClean0D" appended when -0 asked for no
                // coordinate calculation.
                if ((formatAndOptions.startsWith("mol") || formatAndOptions.startsWith("rxn") || formatAndOptions.startsWith("sdf") || formatAndOptions.startsWith("rdf") || formatAndOptions.startsWith("rgf") || formatAndOptions.startsWith("csmol") || formatAndOptions.startsWith("csrxn") || formatAndOptions.startsWith("cssdf") || formatAndOptions.startsWith("csrdf") || formatAndOptions.startsWith("csrgf")) && guiClean != 0 && cleanDim == 0) {
                    formatAndOptions = formatAndOptions + ",omitClean0D";
                }
                if (outFileName != null) {
                    options.setOutput(outFileName, formatAndOptions);
                } else {
                    options.setOutput(outs, formatAndOptions);
                }
                // Flags are ORed, so together with -m's 2 the value becomes 3.
                options.setOutputFlags(1);
                options.setFields(incFields);
                if (guiClean != 0) {
                    options.clean(cleanDim, cleanOpts);
                }
                final MolConverter converter = new MolConverter(options, removeSmallFrags, removeH, molFieldsToRecords, fuseFragsTable, molIndexRange, union, condNames, condOPs, condValues, fixedAtoms, threadCount, ignoreError, verbose);
                if (verbosity != null) {
                    verbosity[0] = verbose;
                }
                return converter;
            } catch (NoClassDefFoundError e4) {
                // A missing class under org/apache/batik/ is reported with a short message;
                // anything else prints a stack trace. Embedded callers get the error rethrown.
                if (e4.getMessage().startsWith("org/apache/batik/")) {
                    System.err.println("No SVG export: Apache Batik library is missing from CLASSPATH\nIt can be downloaded from http://xml.apache.org/batik/");
                } else {
                    e4.printStackTrace();
                }
                if (out != null) {
                    throw e4;
                }
                exit(1);
            } catch (Exception err) {
                // The message, or the stack trace at verbosity above 1, is printed before the
                // exception is rethrown for embedded use or the process exits with status 1.
                ex = err;
                if (verbose > 1) {
                    ex.printStackTrace();
                } else {
                    System.err.println(err.getMessage());
                }
            }
            if (out != null) {
                throw JavaLangUtil.newRuntimeException(ex);
            }
            exit(1);
            return null;
        }
        writeHelpTo(outs, MolConverter.HELP_BASIC);
        return null;
    }

    /**
     * Runs the converter from the command line. It repeats convert() until false, counting
     * molecules, then closes the converter and exits with status 0. Any failure is reported
     * through printError and exits with status 1.
     */
    public static void main(final String[] args) throws IOException {
        final int[] verbosity = new int[1];
        MolConverter converter = null;
        try {
            converter = createMolConverter(null, null, args, verbosity);
        } catch (IllegalCharsetNameException e0) {
            System.err.println("Illegal input or output encoding name \"" + e0.getCharsetName() + "\"");
            exit(1);
        } catch (UnsupportedCharsetException e2) {
            System.err.println("Unsupported input or output encoding \"" + e2.getCharsetName() + "\"");
            exit(1);
        }
        if (converter == null) {
            return;
        }
        final long inputStreamLength = converter.sumInputFileLengths();
        int nMolecules = 0;
        long t0 = System.currentTimeMillis();
        try {
            // The count rises for every true return, which includes records skipped by -I,
            // filtered by -c or read as placeholders under -g.
            while (converter.convert()) {
                ++nMolecules;
                if (verbosity[0] > 0) {
                    final long t2 = System.currentTimeMillis();
                    // Progress is printed at most once per second of wall time, on the same
                    // console line by means of a carriage return.
                    if (t2 - t0 < 1000L) {
                        continue;
                    }
                    if (inputStreamLength > 0L) {
                        // Example: 2,500,000 of 10,000,000 bytes read gives 25. The padding below
                        // keeps the figure three characters wide for values up to 99: "  5" and "
                        // 25".
                        final int percentCompleted = (int) (100L * converter.inBytesRead / inputStreamLength);
                        String digits = "" + percentCompleted;
                        if (percentCompleted < 10) {
                            digits = "  " + digits;
                        } else {
                            digits = " " + digits;
                        }
                        System.err.print(digits + "% " + nMolecules + "\r");
                    } else {
                        System.err.print("" + nMolecules + "\r");
                    }
                    // t0 advances by whole seconds only, so the once-per-second rhythm does not
                    // drift: t0 = 0 and t2 = 2500 give t0 = 2000.
                    t0 += 1000L * ((t2 - t0) / 1000L);
                }
            }
            // The close argument depends on whether the output is System.out.
            converter.close((converter.theOptions.outputStream == System.out) ? 2 : 1);
        } catch (NoClassDefFoundError err) {
            if (err.getMessage().startsWith("org/apache/batik/")) {
                System.err.println("No SVG export: Apache Batik library is missing from CLASSPATH\nIt can be downloaded from http://xml.apache.org/batik/");
            } else {
                err.printStackTrace();
            }
            exit(1);
        } catch (IllegalCharsetNameException e0) {
            // These handlers run only after createMolConverter returned a converter, since a null
            // result returns earlier, so printError can use it.
            System.err.println("Illegal encoding name \"" + e0.getCharsetName() + "\"");
            converter.printError(e0, verbosity[0]);
            exit(1);
        } catch (UnsupportedCharsetException e2) {
            System.err.println("Unsupported encoding \"" + e2.getCharsetName() + "\"");
            converter.printError(e2, verbosity[0]);
            exit(1);
        } catch (IOException e) {
            converter.printError(e, verbosity[0]);
            exit(1);
        } catch (Throwable e3) {
            converter.printError(e3, verbosity[0]);
            e3.printStackTrace();
            exit(1);
        }
        if (verbosity[0] > 0) {
            if (nMolecules == 0) {
                System.err.println("no structures found");
            } else {
                System.err.print(nMolecules + " molecule");
                if (nMolecules > 1) {
                    System.err.print("s");
                }
                System.err.println(" converted");
            }
        }
        exit(0);
    }

    /**
     * Ends the JVM with the status, or throws RuntimeException("molconvert exit:<status>") after
     * mainWithoutExit, letting a host process catch it.
     */
    private static void exit(final int status) {
        if (MolConverter.isExitAllowed) {
            System.exit(status);
        } else {
            throw new RuntimeException("molconvert exit:" + status);
        }
    }

    /**
     * Clears the static flag for good and runs main. Even a successful run ends in exit(0), which
     * now throws, so callers must catch the RuntimeException.
     */
    public static void mainWithoutExit(final String[] args) throws IOException {
        MolConverter.isExitAllowed = false;
        main(args);
    }

    /**
     * Returns the argument after -o. A second -o is an error; exit then ends the process or throws
     * before the null is returned.
     */
    private static String parseOutFile(final String[] args, final int i, final String outFile) {
        if (outFile != null) {
            System.err.println("error: more than one output file specified");
            exit(1);
            return null;
        }
        return args[i];
    }

    /**
     * Fills slot i of each array from each "&"-separated condition. Two-character operators are
     * tried first, so "MW>=300" is read as >= with value "300", not as "=". The operator must come
     * after at least one character of field name. Example: "LOGP<=5" gives name "LOGP", code -1
     * and value "5".
     */
    private static void parseSDFConditions(final StringTokenizer condST, final String[] condNames, final int[] condOPs, final String[] condValues) {
        int i = 0;
        while (condST.hasMoreTokens()) {
            final String st = condST.nextToken();
            String opStr = "";
            if (st.indexOf(">=") > 0) {
                condOPs[i] = 1;
                opStr = ">=";
            } else if (st.indexOf("<=") > 0) {
                condOPs[i] = -1;
                opStr = "<=";
            } else if (st.indexOf("=") > 0) {
                condOPs[i] = 0;
                opStr = "=";
            } else if (st.indexOf(">") > 0) {
                condOPs[i] = 2;
                opStr = ">";
            } else if (st.indexOf("<") > 0) {
                condOPs[i] = -2;
                opStr = "<";
            } else {
                System.err.println("Unknown operator in " + st);
                exit(1);
            }
            try {
                final int p = st.indexOf(opStr);
                condNames[i] = st.substring(0, p);
                condValues[i] = st.substring(p + opStr.length());
            } catch (Throwable err) {
                System.err.println("Error in condition: " + st);
            }
            ++i;
        }
    }

    /**
     * Splits the -T list at colons, with a backslash escaping the next character. Example:
     * "ID:a\:b" gives "ID" and "a:b". A trailing backslash is kept as itself, and an empty string
     * gives one empty field.
     */
    private static String[] parseFields(final String fieldsString) {
        final List<String> v = new ArrayList<String>();
        final StringBuffer buf = new StringBuffer();
        for (int i = 0; i < fieldsString.length(); ++i) {
            char ch = fieldsString.charAt(i);
            if (ch == '\\') {
                ++i;
                if (i < fieldsString.length()) {
                    ch = fieldsString.charAt(i);
                }
                buf.append(ch);
            } else if (ch == ':') {
                v.add(buf.toString());
                buf.setLength(0);
            } else {
                buf.append(ch);
            }
        }
        v.add(buf.toString());
        final String[] ret = new String[v.size()];
        v.toArray(ret);
        return ret;
    }

    /**
     * Copies the settings so the caller's Builder stays unchanged. A named output without flag 0x2
     * is opened here, truncated to zero length and swapped for a stream on the same descriptor,
     * which makes this converter its owner. With 0x2 the name is left for the exporter.
     */
    private Builder interpretOptions(final Builder orig) throws IOException {
        final Builder theOption = orig.cloneBuilder();
        if (theOption.outputFilename != null && (theOption.outputFlags & 0x2) == 0x0) {
            this.ownsTheOutputStream = true;
            (this.oraf = new RandomAccessFile(theOption.outputFilename, "rw")).setLength(0L);
            final OutputStream outputStream = new FileOutputStream(this.oraf.getFD());
            theOption.setOutput(outputStream, theOption.formatAndOptions);
        }
        return theOption;
    }


    /**
     * Every deprecated constructor below throws the shared UnsupportedOperationException; only the
     * Builder path works.
     */
    @Deprecated
    public MolConverter(final Options options) throws MolFormatException, MolExportException, IOException, IllegalArgumentException {
        throw MolConverter.OptionsNotSupported;
    }

    @Deprecated
    public MolConverter(final List<Object> inFiles, final List<String> inOptions, final OutputStream out, final String formatAndOptions, final boolean createImage) throws MolFormatException, MolExportException, IOException {
        throw MolConverter.OptionsNotSupported;
    }

    @Deprecated
    public MolConverter(final List<Object> inFiles, final List<String> inOptions, final OutputStream out, final String formatAndOptions, final boolean createImage, final String[] incFields) throws MolFormatException, MolExportException, IOException {
        throw MolConverter.OptionsNotSupported;
    }

    @Deprecated
    public MolConverter(final List<Object> inFiles, final List<String> inOptions, final OutputStream out, final String formatAndOptions, final boolean createImage, final String[] incFields, final String encoding) throws MolFormatException, MolExportException, IOException {
        throw MolConverter.OptionsNotSupported;
    }

    @Deprecated
    public MolConverter(final List<Object> inFiles, final List<String> inOptions, final String output, final String formatAndOptions, final boolean createImage) throws MolFormatException, MolExportException, IOException, IllegalArgumentException {
        throw MolConverter.OptionsNotSupported;
    }

    @Deprecated
    public MolConverter(final List<Object> inFiles, final OutputStream out, final String formatAndOptions, final boolean createImage) throws MolFormatException, MolExportException, IOException {
        throw MolConverter.OptionsNotSupported;
    }

    @Deprecated
    public MolConverter(final List<Object> inFiles, final String output, final String formatAndOptions, final boolean createImage) throws MolFormatException, MolExportException, IOException {
        throw MolConverter.OptionsNotSupported;
    }

    /**
     * Installed on the exporter when errors are ignored. It prints each reported error with the
     * current input's context and returns true.
     */
    private class ConverterErrorProcessor implements ErrorProcessor {
        @Override
        public boolean processError(final Throwable e) {
            MolConverter.this.printError(e, MolConverter.this.verbose);
            return true;
        }
    }

    /**
     * Mutable settings object. inFiles and inOptions are parallel lists that every addInput
     * extends together, and MolConverter reads the private fields directly through its copy.
     */
    public static class Builder {
        private List<Object> inFiles;
        private List<String> inOptions;
        private OutputStream outputStream;
        private String outputFilename;
        private String formatAndOptions;
        /**
         * Bit 0x1 is handed to the stream exporter as a boolean, and bit 0x2, set by -m, keeps
         * output given by name for the exporter instead of an opened file.
         */
        private int outputFlags;
        private String inputEncoding;
        private String outputEncoding;
        private String[] incFields;
        /**
         * Set by either clean overload. init moves the request to the exporter or leaves it for
         * convert0.
         */
        private boolean forceCleaning;
        private int cleanDim;
        private String cleanOpts;

        public Builder() {
            this.clear();
        }

        /**
         * Each build gets its own copy of these settings; a named output file is opened and
         * truncated by every call.
         */
        public MolConverter build() throws MolFormatException, MolExportException, IOException, IllegalArgumentException {
            return new MolConverter(this);
        }

        /**
         * Resets everything, including ORed output flags and the cleaning request, which cannot
         * otherwise be undone.
         */
        public void clear() {
            this.inFiles = new ArrayList<Object>();
            this.inOptions = new ArrayList<String>();
            this.outputStream = null;
            this.outputFilename = null;
            this.formatAndOptions = null;
            this.outputFlags = 0;
            this.inputEncoding = null;
            this.outputEncoding = null;
            this.incFields = null;
            this.forceCleaning = false;
            this.cleanDim = 2;
            this.cleanOpts = null;
        }

        /**
         * The three addInput overloads keep the input's own type, which decides later whether
         * convert opens a file or reads a stream. Null options are stored as "".
         */
        public void addInput(final InputStream inputStream, final String fileOptions) {
            this.inFiles.add(inputStream);
            this.inOptions.add((fileOptions != null) ? fileOptions : "");
        }

        public void addInput(final File inputFile, final String fileOptions) {
            this.inFiles.add(inputFile);
            this.inOptions.add((fileOptions != null) ? fileOptions : "");
        }

        public void addInput(final String inputFilename, final String fileOptions) {
            this.inFiles.add(inputFilename);
            this.inOptions.add((fileOptions != null) ? fileOptions : "");
        }

        public int getInputCount() {
            return this.inFiles.size();
        }

        /**
         * The setOutput overloads exclude each other: setting a stream clears the file name and
         * the reverse.
         */
        public void setOutput(final OutputStream outputStream, final String formatAndOptions) {
            this.outputStream = outputStream;
            this.outputFilename = null;
            this.formatAndOptions = formatAndOptions;
        }

        public void setOutput(final File outputFile, final String formatAndOptions) {
            this.outputStream = null;
            this.outputFilename = outputFile.getPath();
            this.formatAndOptions = formatAndOptions;
        }

        public void setOutput(final String outputFilename, final String formatAndOptions) {
            this.outputStream = null;
            this.outputFilename = outputFilename;
            this.formatAndOptions = formatAndOptions;
        }

        /**
         * ORs the bits into the current flags, so a flag once set stays until clear.
         */
        public void setOutputFlags(final int flags) {
            this.outputFlags |= flags;
        }

        /**
         * "IN..OUT" sets both encodings, and a value without ".." sets only the input encoding.
         * Both are reset first, so null clears them.
         */
        public void setEncodings(final String encodings) {
            this.inputEncoding = null;
            this.outputEncoding = null;
            if (encodings == null) {
                return;
            }
            final int iPlus = encodings.indexOf("..");
            if (iPlus >= 0) {
                this.inputEncoding = Encoding.canonicalName(encodings.substring(0, iPlus));
                this.outputEncoding = Encoding.canonicalName(encodings.substring(iPlus + 2));
            } else {
                this.inputEncoding = Encoding.canonicalName(encodings);
            }
        }

        public void setFields(final String[] fields) {
            this.incFields = fields;
        }

        /**
         * Keeps any options set earlier; only the two-argument form replaces them.
         */
        public Builder clean(final int dim) {
            this.forceCleaning = true;
            this.cleanDim = dim;
            return this;
        }

        public Builder clean(final int dim, final String options) {
            this.forceCleaning = true;
            this.cleanDim = dim;
            this.cleanOpts = options;
            return this;
        }

        @Override
        protected Object clone() {
            return this.cloneBuilder();
        }

        /**
         * Makes new input lists holding the same element objects and a new copy of the field
         * array. Output streams and input streams are shared with the original.
         */
        private Builder cloneBuilder() {
            final Builder ret = new Builder();
            for (int i = 0; i < this.inFiles.size(); ++i) {
                ret.inFiles.add(this.inFiles.get(i));
                ret.inOptions.add(this.inOptions.get(i));
            }
            ret.outputStream = this.outputStream;
            ret.outputFilename = this.outputFilename;
            ret.formatAndOptions = this.formatAndOptions;
            ret.outputFlags = this.outputFlags;
            ret.inputEncoding = this.inputEncoding;
            ret.outputEncoding = this.outputEncoding;
            if (this.incFields != null) {
                ret.incFields = new String[this.incFields.length];
                System.arraycopy(this.incFields, 0, ret.incFields, 0, this.incFields.length);
            }
            ret.forceCleaning = this.forceCleaning;
            ret.cleanDim = this.cleanDim;
            ret.cleanOpts = this.cleanOpts;
            return ret;
        }
    }

    /**
     * Kept only for old signatures. Its constructor throws, so no instance can exist, and every
     * override throws the same shared exception.
     */
    @Deprecated
    public static class Options extends Builder {
        @Deprecated
        public Options() {
            throw MolConverter.OptionsNotSupported;
        }

        @Override
        @Deprecated
        public MolConverter build() throws MolFormatException, MolExportException, IOException, IllegalArgumentException {
            throw MolConverter.OptionsNotSupported;
        }

        @Override
        @Deprecated
        public void clear() {
            throw MolConverter.OptionsNotSupported;
        }

        @Override
        @Deprecated
        public void addInput(final InputStream inputStream, final String fileOptions) {
            throw MolConverter.OptionsNotSupported;
        }

        @Override
        @Deprecated
        public void addInput(final File inputFile, final String fileOptions) {
            throw MolConverter.OptionsNotSupported;
        }

        @Override
        @Deprecated
        public void addInput(final String inputFilename, final String fileOptions) {
            throw MolConverter.OptionsNotSupported;
        }

        @Override
        @Deprecated
        public int getInputCount() {
            throw MolConverter.OptionsNotSupported;
        }

        @Override
        @Deprecated
        public void setOutput(final OutputStream outputStream, final String formatAndOptions) {
            throw MolConverter.OptionsNotSupported;
        }

        @Override
        @Deprecated
        public void setOutput(final File outputFile, final String formatAndOptions) {
            throw MolConverter.OptionsNotSupported;
        }

        @Override
        @Deprecated
        public void setOutput(final String outputFilename, final String formatAndOptions) {
            throw MolConverter.OptionsNotSupported;
        }

        @Override
        @Deprecated
        public void setOutputFlags(final int flags) {
            throw MolConverter.OptionsNotSupported;
        }

        @Override
        @Deprecated
        public void setFields(final String[] fields) {
            throw MolConverter.OptionsNotSupported;
        }

        @Override
        @Deprecated
        public void setEncodings(final String encodings) {
            throw MolConverter.OptionsNotSupported;
        }

        @Override
        @Deprecated
        public Builder clean(final int dim) {
            throw MolConverter.OptionsNotSupported;
        }

        @Override
        @Deprecated
        public Builder clean(final int dim, final String options) {
            throw MolConverter.OptionsNotSupported;
        }

        @Override
        @Deprecated
        protected Object clone() {
            throw MolConverter.OptionsNotSupported;
        }
    }
}
