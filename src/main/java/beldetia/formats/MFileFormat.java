package beldetia.formats;

import beldetia.formats.recognizer.Recognizer;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.util.text.LocaleUtil;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * A class that provides information about a chemical file format.
 * Choosing an importer, exporter, record reader or recognizer module
 * for a format is to be done via this class.
 */
public class MFileFormat {
    
    public static final MFileFormat MRV;
    public static final MFileFormat CML;
    public static final MFileFormat MOL;
    public static final MFileFormat MOL_V3_OUT;
    public static final MFileFormat RXN;
    public static final MFileFormat RXN_V3_OUT;
    public static final MFileFormat SDF;
    public static final MFileFormat RDF;
    public static final MFileFormat CHIME;
    public static final MFileFormat JTF;
    public static final MFileFormat CSMDL_IN;
    public static final MFileFormat CSMOL_OUT;
    public static final MFileFormat CSRXN_OUT;
    public static final MFileFormat CSSDF_OUT;
    public static final MFileFormat CSRDF;
    public static final MFileFormat SMILES;
    public static final MFileFormat SMARTS;
    public static final MFileFormat CXSMILES;
    public static final MFileFormat CXSMARTS;
    public static final MFileFormat ABBREVGROUP;
    public static final MFileFormat INCHI;
    public static final MFileFormat INCHIKEY;
    public static final MFileFormat NAME;
    public static final MFileFormat PEPTIDE_IN;
    public static final MFileFormat PEPTIDE1_OUT;
    public static final MFileFormat PEPTIDE3_OUT;
    public static final MFileFormat RNA;
    public static final MFileFormat DNA;
    public static final MFileFormat XYZ;
    public static final MFileFormat GAUSSIAN_CUBE;
    public static final MFileFormat GAUSSIAN_INPUT;
    public static final MFileFormat GAUSSIAN_INPUTZ;
    public static final MFileFormat GAUSSIAN_OUTPUT;
    public static final MFileFormat SYBYLMOL;
    public static final MFileFormat MOL2;
    public static final MFileFormat PDB;
    public static final MFileFormat GZIP;
    public static final MFileFormat BASE64;
    public static final MFileFormat AWT_IMAGE;
    public static final MFileFormat JPEG;
    public static final MFileFormat PNG;
    public static final MFileFormat PPM;
    public static final MFileFormat MSBMP;
    public static final MFileFormat PDF;
    public static final MFileFormat SVG;
    public static final MFileFormat EMF;
    public static final MFileFormat POVRAY;
    public static final MFileFormat CDX;
    public static final MFileFormat CDXML;
    public static final MFileFormat VMN;
    
    
    /** The format supports texts that can be exported. Applies only to export modules. */
    public static final long F_EXPORT = 1;
    /** The format supports texts that can be imported. Applies only to import modules. */
    public static final long F_IMPORT = 2;
    /** An automatic recognizer is available for the files. */
    public static final long F_RECOGNIZER = 4;
    /** The file format is binary. */
    public static final long F_BINARY = 8;
    /** The object this format describes is something like a Molecule or a Reaction. */
    public static final long F_OBJECT = 16;
    /** The object this format describes is a Molecule. */
    public static final long F_MOLECULE = 32;
    /** The object this format describes is a Reaction. */
    public static final long F_REACTION = 64;
    /** The file is an archive, i.e. a single file containing more
     * individual entries (like a zip file).. */
    public static final long F_ARCHIVE = 128;
    /** The graphical representation of the object. */
    public static final long F_GRAPHICS = 256;
    /** A bitmap export from an original chemical structure-oriented document. */
    public static final long F_IMAGE = 512;
    /** Atomic and/or bond coordinates are retained. */
    public static final long F_COORDS = 1024;
    /**
     * Several individual texts in the format do not produce an error but result in a single object.
     * The exported form belongs to this format.
     */

    public static final long F_MULTIPLE_RECORDS_LEGAL = 2048;
    /** Several individual texts in the format result in a single object. */
    public static final long F_MULTIPLE_RECORDS_POSSIBLE = 4096;
    /** Can contain any object term (e.g. Molecule or Reaction). */
    public static final long F_MIXED = 8192;
    /** The textual format is XML-based. */
    public static final long F_XML = 16384;
    /** The format is defined by advanced users. */
    public static final long F_USER_DEFINED = 32768;

    public static final long F_SINGLE_LINE = 65536;

    private static final long DEFAULT_0D_FLAGS = F_EXPORT | F_IMPORT | F_MOLECULE | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE;
    private static final long DEFAULT_MOL_FLAGS = DEFAULT_0D_FLAGS | F_COORDS;
    private static final long DEFAULT_RXN_FLAGS = F_EXPORT | F_IMPORT | F_REACTION | F_COORDS | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE;
    private static final long DEFAULT_IMAGE_FLAGS = F_EXPORT | F_BINARY | F_MOLECULE | F_REACTION | F_GRAPHICS | F_IMAGE | F_COORDS;

    /** An array containing legal names for the file format.
     *  The first name is the standard one. This array also gives the possibility
     *  to define subformat speciffications. Each entry can contain spaces separating
     *  the legal subformat speciffications.*/
    private String[] formats;

    /** A (preferably localized) descriptive text for the format. */
    private String description;

    /** An array containing possible extensions for the format. */
    private String[] extensions;

    /** The MIME type of the format, or null is it is not known. */
    private String mimeType;

    /** Name of a {@link beldetia.marvin.io.MRecordReader}
     *  class to be used to read in the formated text. */
    private String recordReaderName;

    /** Name of a {@link beldetia.marvin.io.MolImportModule}
     *  class to be used to import the formated text. */
    private String importModuleName;

    /** Name of a {@link beldetia.marvin.io.MolExportModule}
     *  class to be used to export the object as a formated text. */
    private String exportModuleName;

    /** Name of a {@link beldetia.formats.recognizer.Recognizer}
     *  class to be used to recognize formated texts.
     *  null means the format has no automatic recognizer. */
    private String recognizerModuleName;

    private MFileFormat queryFormat;
    private MFileFormat nonQueryFormat;

    /** The priority factor of subformats of the MFileFormat.
     *  The subformat names listed in the {@link formats} array must be
     *  keys of this map.
     */
    private Map<String, Integer> subformatPriorities;

    /** Various flags describing properties of the format (eg if the exported text is
     * binary or not, if no problem arises when importing a single-record file
     * as multiple-record etc.) */
    long flags;

    static {
        // The bundle is loaded once, and every built-in format below reads its localized name from
        // it, so a missing bundle or key stops MFileFormat from loading at all.
        ResourceBundle bundle = LocaleUtil.getResourceBundle(MFileFormat.class.getName(), (ClassLoader) null);
        
        // Each recognizer spec is a class name followed by priorities, either bare (for the
        // standard name) or as subformat=priority. Subformat names must appear in the format list
        // given just before it.
        MRV = new MFileFormat(bundle, "mrv", null, "mrv",
                "beldetia.marvin.io.formats.cml.CMLRecordReader",
                "beldetia.marvin.io.formats.cml.MrvImport",
                "beldetia.marvin.io.formats.cml.MrvExport",
                "beldetia.formats.recognizer.CMLRecognizer 10",
                F_EXPORT | F_IMPORT | F_MOLECULE | F_REACTION | F_COORDS |
                F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_XML);

        CML = new MFileFormat(bundle, "cml", "chemical/x-cml", "cml",
                "beldetia.marvin.io.formats.cml.CMLRecordReader",
                "beldetia.marvin.io.formats.cml.CMLImport",
                "beldetia.marvin.io.formats.cml.CMLExport",
                "beldetia.formats.recognizer.CMLRecognizer 10",
                F_EXPORT | F_IMPORT | F_MOLECULE | F_REACTION | F_COORDS |
                F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_XML);

        // The "mol:V3" subformat gets priority 14 against 10 for plain mol and rgf, so that
        // subformat wins when weights are compared.
        MOL = new MFileFormat(bundle, "mol rgf mol:V3", "chemical/x-mdl-molfile", "mol",
                "beldetia.marvin.io.formats.mdl.MolRecordReader",
                "beldetia.marvin.io.formats.mdl.MolImport",
                "beldetia.marvin.io.formats.mdl.MolExport",
                "beldetia.formats.recognizer.MDLRecognizer mol=10 rgf=10 mol:V3=14",
                F_EXPORT | F_IMPORT | F_MOLECULE |
                F_COORDS | F_MULTIPLE_RECORDS_POSSIBLE);

        // There is no recognizer, so detection never yields this instance, and without F_IMPORT a
        // search with mask F_IMPORT skips it. MOL handles reading instead.
        MOL_V3_OUT = new MFileFormat(bundle, "mol:V3", "chemical/x-mdl-molfile", "mol",
                "beldetia.marvin.io.formats.mdl.MolRecordReader",
                "beldetia.marvin.io.formats.mdl.MolImport",
                "beldetia.marvin.io.formats.mdl.MolExport",
                null,
                F_EXPORT | F_MOLECULE |
                F_COORDS | F_MULTIPLE_RECORDS_POSSIBLE);

        RXN = new MFileFormat(bundle, "rxn rxn:V3", "chemical/x-mdl-rxnfile", "rxn",
                "beldetia.marvin.io.formats.mdl.MolRecordReader",
                "beldetia.marvin.io.formats.mdl.MolImport",
                "beldetia.marvin.io.formats.mdl.MolExport",
                "beldetia.formats.recognizer.MDLRecognizer rxn=10 rxn:V3=14",
                F_EXPORT | F_IMPORT | F_REACTION |
                F_COORDS | F_MULTIPLE_RECORDS_POSSIBLE);

        RXN_V3_OUT = new MFileFormat(bundle, "rxn:V3", "chemical/x-mdl-rxnfile", "rxn",
                "beldetia.marvin.io.formats.mdl.MolRecordReader",
                "beldetia.marvin.io.formats.mdl.MolImport",
                "beldetia.marvin.io.formats.mdl.MolExport",
                null,
                F_EXPORT | F_REACTION |
                F_COORDS | F_MULTIPLE_RECORDS_POSSIBLE);

        SDF = new MFileFormat(bundle, "sdf", "chemical/x-mdl-sdfile", "sdf sd",
                "beldetia.marvin.io.formats.mdl.MolRecordReader",
                "beldetia.marvin.io.formats.mdl.MolImport",
                "beldetia.marvin.io.formats.mdl.MolExport",
                "beldetia.formats.recognizer.MDLRecognizer sdf=11",
                F_EXPORT | F_IMPORT | F_MOLECULE | F_MULTIPLE_RECORDS_LEGAL |
                F_MULTIPLE_RECORDS_POSSIBLE | F_MIXED | F_COORDS);

        RDF = new MFileFormat(bundle, "rdf", "chemical/x-mdl-rdfile", "rdf rd",
                "beldetia.marvin.io.formats.mdl.RDfileRecordReader",
                "beldetia.marvin.io.formats.mdl.MolImport",
                "beldetia.marvin.io.formats.mdl.MolExport",
                "beldetia.formats.recognizer.RDfileRecognizer 10",
                F_EXPORT | F_IMPORT | F_MOLECULE | F_REACTION | F_MULTIPLE_RECORDS_LEGAL |
                F_MULTIPLE_RECORDS_POSSIBLE | F_MIXED | F_COORDS);

        CHIME = new MFileFormat(bundle, "chime", null, "chime", null, null, null,
                "beldetia.formats.recognizer.ChimeRecognizer 40",
                F_MOLECULE | F_COORDS);

        // import only, for molecules and reactions
        JTF = new MFileFormat(bundle, "jtf", null, "jtf",
                "beldetia.marvin.io.formats.jtf.JTFRecordReader",
                "beldetia.marvin.io.formats.jtf.JTFImport",
                null,
                "beldetia.formats.recognizer.JTFRecognizer 10",
                F_IMPORT | F_MOLECULE | F_REACTION | F_COORDS | F_MULTIPLE_RECORDS_LEGAL |
                F_MULTIPLE_RECORDS_POSSIBLE | F_MIXED | F_SINGLE_LINE);

        // The csmol=12, csrxn=12, cssdf=13 and csmdl=14 priorities are set above the plain MDL
        // ones (10 and 11) for the same recognizer class.
        CSMDL_IN = new MFileFormat(bundle, "csmdl csmol csrxn cssdf", null, "csmol csrxn cssdf t",
                "beldetia.marvin.io.formats.mdl.MolRecordReader",
                "beldetia.marvin.io.formats.mdl.MolImport",
                "beldetia.marvin.io.formats.mdl.MolExport",
                "beldetia.formats.recognizer.MDLRecognizer csmol=12 csrxn=12 cssdf=13 csmdl=14",
                F_IMPORT | F_MOLECULE | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE |
                F_COORDS);

        CSMOL_OUT = new MFileFormat(bundle, "csmol", null, "csmol",
                "beldetia.marvin.io.formats.mdl.MolRecordReader",
                "beldetia.marvin.io.formats.mdl.MolImport",
                "beldetia.marvin.io.formats.mdl.MolExport",
                null,
                F_EXPORT | F_MOLECULE | F_COORDS | F_MULTIPLE_RECORDS_POSSIBLE);

        CSRXN_OUT = new MFileFormat(bundle, "csrxn", null, "csrxn",
                "beldetia.marvin.io.formats.mdl.MolRecordReader",
                "beldetia.marvin.io.formats.mdl.MolImport",
                "beldetia.marvin.io.formats.mdl.MolExport",
                null,
                F_EXPORT | F_REACTION | F_COORDS | F_MULTIPLE_RECORDS_POSSIBLE);

        CSSDF_OUT = new MFileFormat(bundle, "cssdf", null, "cssdf t",
                "beldetia.marvin.io.formats.mdl.MolRecordReader",
                "beldetia.marvin.io.formats.mdl.MolImport",
                "beldetia.marvin.io.formats.mdl.MolExport",
                null,
                F_EXPORT | F_MOLECULE | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_MIXED | F_COORDS);

        CSRDF = new MFileFormat(bundle, "csrdf", null, "csrdf",
                "beldetia.marvin.io.formats.mdl.RDfileRecordReader",
                "beldetia.marvin.io.formats.mdl.MolImport",
                "beldetia.marvin.io.formats.mdl.MolExport",
                "beldetia.formats.recognizer.RDfileRecognizer 11",
                F_EXPORT | F_IMPORT | F_MOLECULE | F_REACTION | F_MULTIPLE_RECORDS_LEGAL |
                F_MULTIPLE_RECORDS_POSSIBLE | F_MIXED | F_COORDS);

        // SMILES, SMARTS, CXSMILES and CXSMARTS share one recognizer class with priorities 0 to 3,
        // so each can be told apart by its priority.
        SMILES = new MFileFormat(bundle, "smiles", "chemical/x-daylight-smiles", "smiles smi",
                "beldetia.marvin.io.formats.smiles.SMILESRecordReader",
                "beldetia.marvin.io.formats.smiles.SmilesImport",
                "beldetia.marvin.io.formats.smiles.SmilesExport",
                "beldetia.formats.recognizer.SMILESRecognizer 0",
                F_EXPORT | F_IMPORT | F_MOLECULE | F_REACTION | F_MULTIPLE_RECORDS_LEGAL |
                F_MULTIPLE_RECORDS_POSSIBLE | F_SINGLE_LINE);

        SMARTS = new MFileFormat(bundle, "smarts", null, "smarts sma",
                "beldetia.marvin.io.formats.smiles.SMILESRecordReader",
                "beldetia.marvin.io.formats.smiles.SmilesImport",
                "beldetia.marvin.io.formats.smiles.SmilesExport",
                "beldetia.formats.recognizer.SMILESRecognizer 1",
                F_EXPORT | F_IMPORT | F_MOLECULE | F_REACTION | F_MULTIPLE_RECORDS_LEGAL |
                F_MULTIPLE_RECORDS_POSSIBLE | F_SINGLE_LINE);
        // The query and non-query links can only be set after both objects exist, which is why
        // they follow the SMARTS and CXSMARTS constructors.
        SMILES.queryFormat = SMARTS;
        SMARTS.nonQueryFormat = SMILES;
        
        CXSMILES = new MFileFormat(bundle, "cxsmiles", null, "cxsmiles cxsmi",
                "beldetia.marvin.io.formats.smiles.SMILESRecordReader",
                "beldetia.marvin.io.formats.smiles.CxsmilesImport",
                "beldetia.marvin.io.formats.smiles.CxsmilesExport",
                "beldetia.formats.recognizer.SMILESRecognizer 2",
                F_EXPORT | F_IMPORT | F_MOLECULE | F_REACTION | F_MULTIPLE_RECORDS_LEGAL |
                F_MULTIPLE_RECORDS_POSSIBLE | F_SINGLE_LINE);

        CXSMARTS = new MFileFormat(bundle, "cxsmarts", null, "cxsmarts cxsma",
                "beldetia.marvin.io.formats.smiles.SMILESRecordReader",
                "beldetia.marvin.io.formats.smiles.CxsmilesImport",
                "beldetia.marvin.io.formats.smiles.CxsmilesExport",
                "beldetia.formats.recognizer.SMILESRecognizer 3",
                F_EXPORT | F_IMPORT | F_MOLECULE | F_REACTION | F_MULTIPLE_RECORDS_LEGAL |
                F_MULTIPLE_RECORDS_POSSIBLE | F_SINGLE_LINE);
        CXSMILES.queryFormat = CXSMARTS;
        CXSMARTS.nonQueryFormat = CXSMILES;

        ABBREVGROUP = new MFileFormat(bundle, "abbrevgroup", null, "abbrevgroup",
                "beldetia.marvin.io.formats.SingleLineRecordReader",
                "beldetia.marvin.io.formats.abbrevgroup.AbbrevGroupImport",
                "beldetia.marvin.io.formats.abbrevgroup.AbbrevGroupExport",
                "beldetia.formats.recognizer.AbbrevGroupRecognizer 10",
                F_EXPORT | F_IMPORT | F_MOLECULE | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE |
                F_SINGLE_LINE);

        INCHI = new MFileFormat(bundle, "inchi", "chemical/x-inchi", "inchi",
                "beldetia.marvin.io.formats.inchi.InchiRecordReader",
                "beldetia.marvin.io.formats.inchi.InchiImport",
                "beldetia.marvin.io.formats.inchi.InchiExport",
                "beldetia.formats.recognizer.InchiRecognizer 10",
                F_EXPORT | F_IMPORT | F_MOLECULE | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE |
                F_SINGLE_LINE);

        INCHIKEY = new MFileFormat(bundle, "inchikey", null, "inchikey",
                null,
                null,
                "beldetia.marvin.io.formats.inchi.InchikeyExport",
                null,
                F_EXPORT | F_MOLECULE | F_COORDS | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE);

        NAME = new MFileFormat(bundle, "name", null, "name",
                "beldetia.marvin.io.formats.SingleLineRecordReader",
                "beldetia.marvin.io.formats.name.NameImport",
                "beldetia.marvin.io.formats.name.NameExport",
                "beldetia.formats.recognizer.NameRecognizer 30",
                F_EXPORT | F_IMPORT | F_MOLECULE | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE |
                F_SINGLE_LINE);

        PEPTIDE_IN = new MFileFormat(bundle, "peptide peptide:1 peptide:3", null, "seq",
                "beldetia.marvin.io.formats.SingleLineRecordReader",
                "beldetia.marvin.io.formats.peptide.PeptideImport",
                "beldetia.marvin.io.formats.peptide.PeptideExport",
                "beldetia.formats.recognizer.PeptideRecognizer peptide:1=10 peptide:3=10 peptide=11",
                F_IMPORT | F_MOLECULE | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_SINGLE_LINE);

        PEPTIDE1_OUT = new MFileFormat(bundle, "peptide:1", null, "seq",
                "beldetia.marvin.io.formats.SingleLineRecordReader",
                "beldetia.marvin.io.formats.peptide.PeptideImport",
                "beldetia.marvin.io.formats.peptide.PeptideExport",
                null,
                F_EXPORT | F_MOLECULE | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_SINGLE_LINE);

        PEPTIDE3_OUT = new MFileFormat(bundle, "peptide:3", null, "seq",
                "beldetia.marvin.io.formats.SingleLineRecordReader",
                "beldetia.marvin.io.formats.peptide.PeptideImport",
                "beldetia.marvin.io.formats.peptide.PeptideExport",
                null,
                F_EXPORT | F_MOLECULE | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_SINGLE_LINE);

        RNA = new MFileFormat(bundle, "rna", null, "rna",
                "beldetia.marvin.io.formats.SingleLineRecordReader",
                "beldetia.marvin.io.formats.NucleicAcidImport",
                null,
                "beldetia.formats.recognizer.NucleicAcidRecognizer 10",
                F_IMPORT | F_MOLECULE | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_SINGLE_LINE);

        DNA = new MFileFormat(bundle, "dna", null, "dna",
                "beldetia.marvin.io.formats.SingleLineRecordReader",
                "beldetia.marvin.io.formats.NucleicAcidImport",
                null,
                "beldetia.formats.recognizer.NucleicAcidRecognizer 10",
                F_IMPORT | F_MOLECULE | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_SINGLE_LINE);

        /////////////////////////////////////////// 3D chemical/graphical formats
        XYZ = new MFileFormat(bundle, "xyz", "chemical/x-xyz", "xyz",
                "beldetia.marvin.io.formats.xyz.XYZRecordReader",
                "beldetia.marvin.io.formats.xyz.XYZImport",
                "beldetia.marvin.io.formats.xyz.XYZExport",
                "beldetia.formats.recognizer.XYZRecognizer 10",
                DEFAULT_MOL_FLAGS);

        GAUSSIAN_CUBE = new MFileFormat(bundle, "cube", "chemical/x-gaussian-cube", "cube cub",
                "beldetia.marvin.io.formats.gaussian.CubeRecordReader",
                "beldetia.marvin.io.formats.gaussian.CubeImport",
                "beldetia.marvin.io.formats.gaussian.CubeExport",
                "beldetia.formats.recognizer.CubeRecognizer 10",
                F_EXPORT | F_IMPORT | F_MOLECULE |
                F_COORDS | F_MULTIPLE_RECORDS_POSSIBLE);

        GAUSSIAN_INPUT = new MFileFormat(bundle, "gjf", "chemical/x-gaussian-input", "gjf com",
                null,
                null,
                "beldetia.marvin.io.formats.gaussian.GjfExport",
                null,
                F_EXPORT | F_MOLECULE | F_COORDS | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE);

        GAUSSIAN_INPUTZ = new MFileFormat(bundle, "gjfz", "chemical/x-gaussian-input", "gjfz",
                null,
                null,
                "beldetia.marvin.io.formats.gaussian.GjfZExport",
                null,
                F_EXPORT | F_MOLECULE | F_COORDS | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE);

        GAUSSIAN_OUTPUT = new MFileFormat(bundle, "gout", "chemical/x-gaussian-output", "log out gout",
                "beldetia.marvin.io.formats.gaussian.GoutRecordReader",
                "beldetia.marvin.io.formats.gaussian.GoutImport",
                null,
                "beldetia.formats.recognizer.GoutRecognizer 20",
                F_IMPORT | F_MOLECULE | F_COORDS | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE);

        SYBYLMOL = new MFileFormat(bundle, "sybyl", null, "mol sybyl syb",
                "beldetia.marvin.io.formats.tripos.SybylRecordReader",
                "beldetia.marvin.io.formats.tripos.SybylImport",
                "beldetia.marvin.io.formats.tripos.SybylExport",
                "beldetia.formats.recognizer.SybylRecognizer 10",
                DEFAULT_MOL_FLAGS);

        MOL2 = new MFileFormat(bundle, "mol2", "chemical/x-mol2", "mol2",
                "beldetia.marvin.io.formats.tripos.Mol2RecordReader",
                "beldetia.marvin.io.formats.tripos.Mol2Import",
                "beldetia.marvin.io.formats.tripos.Mol2Export",
                "beldetia.formats.recognizer.Mol2Recognizer 10",
                DEFAULT_MOL_FLAGS);

        PDB = new MFileFormat(bundle, "pdb", "chemical/x-pdb", "pdb",
                "beldetia.marvin.io.formats.pdb.PDBRecordReader",
                "beldetia.marvin.io.formats.pdb.PDBImport",
                "beldetia.marvin.io.formats.pdb.PDBExport",
                "beldetia.formats.recognizer.PDBRecognizer 10",
                DEFAULT_MOL_FLAGS);

        ///////////////////////////////// extension formats
        GZIP = new MFileFormat(bundle, "gzip", "application/x-gzip", "gz",
                "beldetia.marvin.io.formats.GzipRecordReader",
                "beldetia.marvin.io.formats.GzipImport",
                "beldetia.marvin.io.formats.GzipExport",
                null,
                F_EXPORT | F_IMPORT | F_BINARY | F_ARCHIVE);

        BASE64 = new MFileFormat(bundle, "base64", null, "b64 base64",
                "beldetia.marvin.io.formats.base64.Base64RecordReader",
                "beldetia.marvin.io.formats.base64.Base64Import",
                "beldetia.marvin.io.formats.base64.Base64Export",
                "beldetia.formats.recognizer.Base64Recognizer 40",
                F_EXPORT | F_IMPORT | F_ARCHIVE);

        // Java's & binds tighter than |, so this reads (DEFAULT_IMAGE_FLAGS & ~F_BINARY) |
        // F_OBJECT, giving a non-binary image format with F_OBJECT set.
        AWT_IMAGE = new MFileFormat(bundle, "image", null, null,
                null,
                null,
                "beldetia.marvin.io.formats.image.ImageExport",
                null,
                DEFAULT_IMAGE_FLAGS & ~F_BINARY | F_OBJECT);

        // DEFAULT_IMAGE_FLAGS already contains F_EXPORT, so adding it again here changes nothing.
        JPEG = new MFileFormat(bundle, "jpeg", "image/jpeg", "jpg jpeg",
                null,
                null,
                "beldetia.marvin.io.formats.image.JpegExport",
                null,
                DEFAULT_IMAGE_FLAGS | F_EXPORT);

        PNG = new MFileFormat(bundle, "png", "image/png", "png",
                null,
                null,
                "beldetia.marvin.io.formats.image.PngExport",
                null,
                DEFAULT_IMAGE_FLAGS | F_EXPORT);

        PPM = new MFileFormat(bundle, "ppm", "image/x-portable-pixmap", "ppm",
                null,
                null,
                "beldetia.marvin.io.formats.image.PpmExport",
                null,
                DEFAULT_IMAGE_FLAGS | F_EXPORT);

        MSBMP = new MFileFormat(bundle, "msbmp", "image/x-ms-bmp", "bmp",
                null,
                null,
                "beldetia.marvin.io.formats.image.MsbmpExport",
                null,
                DEFAULT_IMAGE_FLAGS | F_EXPORT);

        // SVG is the text form of the image flags, with F_BINARY cleared by the same precedence
        // rule described for AWT_IMAGE.
        SVG = new MFileFormat(bundle, "svg", "image/svg+xml", "svg svgz",
                null,
                null,
                "beldetia.marvin.io.formats.vectgraphics.SvgExport",
                null,
                DEFAULT_IMAGE_FLAGS & ~F_BINARY | F_EXPORT);

        PDF = new MFileFormat(bundle, "pdf", "application/pdf", "pdf",
                null,
                null,
                "beldetia.marvin.io.formats.vectgraphics.PdfExport",
                null,
                DEFAULT_IMAGE_FLAGS | F_EXPORT);

        EMF = new MFileFormat(bundle, "emf", "image/emf", "emf",
                null,
                null,
                "beldetia.marvin.io.formats.vectgraphics.EmfExport",
                null,
                DEFAULT_IMAGE_FLAGS | F_EXPORT);

        // POV-Ray keeps the graphics flags but drops F_IMAGE.
        POVRAY = new MFileFormat(bundle, "pov", null, "pov",
                null,
                null,
                "beldetia.marvin.io.formats.PovExport",
                null,
                DEFAULT_IMAGE_FLAGS & ~F_IMAGE);

        // CDX reads binary records with its own reader but imports them through MrvImport.
        CDX = new MFileFormat(bundle, "cdx", "chemical/chemdraw", "cdx",
                "beldetia.marvin.io.formats.cdx.CDXRecordReader",
                "beldetia.marvin.io.formats.cml.MrvImport",
                "beldetia.marvin.io.formats.cdx.CDXExport",
                "beldetia.formats.recognizer.CDXRecognizer 10",
                F_EXPORT | F_IMPORT | F_RECOGNIZER | F_BINARY | F_MOLECULE |
                F_REACTION | F_COORDS);

        CDXML = new MFileFormat(bundle, "cdxml", "chemical/x-cdxml", "cdxml",
                "beldetia.marvin.io.formats.cdxml.CDXMLRecordReader",
                "beldetia.marvin.io.formats.cdxml.CDXMLImport",
                null,
                "beldetia.formats.recognizer.CDXMLRecognizer 10",
                F_IMPORT | F_MOLECULE | F_REACTION | F_COORDS | F_MULTIPLE_RECORDS_LEGAL |
                F_MULTIPLE_RECORDS_POSSIBLE | F_XML);

        // VMN has neither an exporter nor a recognizer, so it is found only by name or flags,
        // never through automatic detection.
        VMN = new MFileFormat(bundle, "vmn", "chemical/x-vmn", "vmn",
                "beldetia.marvin.io.formats.vmn.VMNRecordReader",
                "beldetia.marvin.io.formats.vmn.VMNImport",
                null,
                null,
                F_IMPORT | F_BINARY);

    } // static

    public MFileFormat(String description, String formatList, String mimeType,
            String extensionList, String recordReaderName, String importModuleName,
            String exportModuleName, String recognizerSpec, long flags) {
        this.description = description;

        // init formats
        StringTokenizer st = new StringTokenizer(formatList);
        formats = new String[st.countTokens()];
        // The counter n only bounds the loop and always equals i; the array holds every
        // whitespace-separated name in order, with the standard one first.
        for (int i = 0, n = 0; n < formats.length; i++, n++) {
            String format = st.nextToken();
            formats[i] = format;
        }

        // init extensions
        if (extensionList != null) {
            // Extensions are split on spaces only, unlike the format names, which are split on any
            // whitespace. A null list gives an empty array, as with AWT_IMAGE.
            st = new StringTokenizer(extensionList, " ");
            extensions = new String[st.countTokens()];
            for (int i = 0; i < extensions.length; i++) {
                String extension = st.nextToken();
                extensions[i] = extension;
            }
        } else {
            extensions = new String[0];
        }

        this.mimeType = mimeType;
        this.recordReaderName = recordReaderName;
        this.importModuleName = importModuleName;
        this.exportModuleName = exportModuleName;

        subformatPriorities = new HashMap<String, Integer>();
        if (recognizerSpec != null) {
            st = new StringTokenizer(recognizerSpec, " ");
            // The first token is the recognizer class name; an empty or blank spec makes nextToken
            // throw NoSuchElementException.
            recognizerModuleName = st.nextToken();
            while (st.hasMoreTokens()) {
                // we use the first subformat as default
                String token = st.nextToken();
                // A token with no '=' sets the priority of the first (standard) format name. For
                // example, "10" in the CML spec stores cml=10.
                String format = formats[0];
                int priority;
                // lastIndexOf is used so that a subformat name containing '=' would keep
                // everything before the final '=' as the name.
                int eqPos = token.lastIndexOf('=');
                if (eqPos >= 0) {
                    format = token.substring(0, eqPos);
                    // A named subformat must be one of the names in formatList, compared
                    // case-insensitively; flags and mask of 0 make matches() check the name only.
                    // For example, "mol:V3=14" is accepted for MOL because "mol:V3" is in its
                    // list, while a misspelled name throws.
                    if (!matches(format, 0, 0)) {
                        throw new IllegalArgumentException(
                                "Unknown subformat \"" + format + "\"");
                    }
                    // The value after '=' must be an integer; otherwise NumberFormatException
                    // escapes from the constructor and, for built-in formats, from class
                    // initialization.
                    priority = Integer.parseInt(token.substring(eqPos + 1));
                } else {
                    priority = Integer.parseInt(token);
                }
                subformatPriorities.put(format, new Integer(priority));
            }
        } else {
            recognizerModuleName = null;
            // With no recognizer, the whole formatList string becomes the only priority key, not
            // its first name. For a one-name list such as "vmn", getPriority(null) finds it; for a
            // multi-name list with no recognizer it would not.
            subformatPriorities.put(formatList, new Integer(10));
        }
        // a recognizer specification always sets F_RECOGNIZER
        if (recognizerSpec != null) {
            flags |= F_RECOGNIZER;
        }
        this.flags = flags;

    }

    private MFileFormat(ResourceBundle bundle, String formatList, String mimeType,
            String extensionList, String recordReaderName, String importModuleName,
            String exportModuleName, String recognizerSpec, long flags) {
        // The description comes from the bundle key built from the first format name, so every
        // built-in format needs a "<name>.name" entry, for example "mol_V3.name" for MOL_V3_OUT. A
        // missing key throws MissingResourceException during class initialization.
        this(bundle.getString(formatKey(formatList) + ".name"),
                formatList, mimeType, extensionList, recordReaderName, importModuleName,
                exportModuleName, recognizerSpec, flags);
    } // private

    /** Reurns the standard name of the format. */
    public String getName() {
        // The constructor does not reject an empty formatList; such a list leaves formats empty
        // and makes this throw ArrayIndexOutOfBoundsException.
        return formats[0];
    }

    /** Reurns all possible names of the format. The first name
     *  is the standard one.
     */
    public String[] getNames() {
        // A copy is returned so callers cannot change the format's names.
        String[] ret = new String[formats.length];
        System.arraycopy(formats, 0, ret, 0, ret.length);
        return ret;
    }

    /** Reurns a displayable (eventually localized) 
     * description of the format. */
    public String getDescription() {
        return description;
    }

    /** Returns the possible extensions of the format.
     *  The first is the standard one.
     */
    public String[] getExtensions() {
        String[] ret = new String[extensions.length];
        System.arraycopy(extensions, 0, ret, 0, ret.length);
        return ret;
    }

    /** Retunes the MIME type of the format or <code>null</code>
     *  if it is not known. */
    public String getMIMEType() {
        return mimeType;
    }

    /** Various bits describing the format. */
    public long getFlags() {
        return flags;
    }

    /**
     * Associated (structural) query format. Mainly used in conjunction with non-query formats.
     * @return non-null format if query mode makes sense in context (e.g. SMILES - SMARTS)
     */
    public MFileFormat getAssociatedQueryFormat() {
        return queryFormat;
    }

    /**
     * Associated (structural) non-query format. Mainly used in conjunction with query formats.
     * @return non-null format if non-query mode makes sense in context (e.g. SMARTS - SMILES)
     */
    public MFileFormat getAssociatedNonQueryFormat() {
        return nonQueryFormat;
    }

    /**
     * Get the priority factor of the supplied subformat of the MFileFormat.
     * Might be null to get the primary format.
     * @param subformat may be null to get the primary format
     * @throws IllegalArgumentException If the supplied subformat is unknown
     * @return the priority factor of the format as set in the constructor
     */
    public int getPriority(String subformat) {
        if (subformat == null) {
            subformat = getName();
        }
        // Keys are compared case-sensitively, unlike matches(), so the subformat must be spelled
        // exactly as in the recognizer spec.
        Integer i = (Integer) subformatPriorities.get(subformat);
        if (i == null) {
            throw new IllegalArgumentException("Priority of subformat \"" +
                    subformat + "\" not defined in " + toString());
        }
        return i.intValue();
    }

    /** Determines if the format matches the given string and flag pattern.
     *  When issuing export or import, a format can be specified by any of its
     *  possible names and the required property flags. If the name and the flags match,
     *  the export should be done using this format.
     *  @param format the name of the format to be matched (may be <code>null</code>
     *  and can be any display string of the format)
     *  @param flags required values of the flags according to which the format
     *               must match
     *  @param mask adjusts which flags are considered. For instance, if 
     *         <code>mask == F_EXPORT</code>, then only the F_EXPORT flag is
     *         tested.
     *  @return <code>true</code> if the format matches
     */
    public boolean matches(String format, long flags, long mask) {
        // Only the bits in mask are compared, so a mask of 0 accepts any flags. For example, with
        // mask F_EXPORT|F_IMPORT and flags F_EXPORT, a format must export and must not import.
        if ((this.flags & mask) != (flags & mask)) {
            return false;
        }
        // A null name matches any format that passed the flag test.
        if (format == null) {
            return true;
        }
        assert format != null;
        for (String f : formats) {
            // Any listed name matches, ignoring case, including subformat names such as "MOL:v3".
            if (format.equalsIgnoreCase(f)) {
                return true;
            }
        }

        return false;
    }

    /** Tests if the given flag is set for the format. */
    public boolean isFlagSet(long flag) {
        // Every bit of flag must be set, so a combined argument such as F_EXPORT|F_IMPORT returns
        // true only if both bits are present.
        return (flags & flag) == flag;
    }

    /** Returns the record reader pertaining to the format.
     * @param in the InputStream containing the formated text.
     * @param encoding the string representation of an encoding supported by 
     * java.nio.Charset
     * @return a newly allocated reader object suitable for the format, or <code>null</code>
     * if the format does not have a record reader
     * @throws MolFormatException if the record reader of the format cannot be created
     * @throws UnsupportedCharsetException if the encoding is not supported
     * @throws IllegalCharsetNameException if the encoding name is not a legal java name
     */
    public MRecordReader createRecordReader(MolInputStream in, 
            String encoding) throws MolFormatException {
        Class cl = null;
        try {
            // A null class name means the format has no record reader, and the method returns null
            // rather than throwing.
            cl = recordReaderName != null ? Class.forName(recordReaderName) :
                null;
        } catch (ClassNotFoundException e) {
            throw new MolFormatException("Cannot create record reader for " +
                    description + ": class " + recordReaderName + " not found",
                    e);
        }

        if (cl == null) {
            return null;
        }

        Constructor c = null;
        try {
            // Reader classes must have a public (InputStream, String) constructor. The
            // MolInputStream is passed as the InputStream.
            c = cl.getConstructor(new Class[]{InputStream.class, String.class});
        } catch (NoSuchMethodException e) {
            throw new MolFormatException("Cannot create record reader for " +
                    description + ": class " + cl.getName() +
                    " has no valid constructor", e);
        }

        try {
            return (MRecordReader) c.newInstance(new Object[]{in, encoding});
        } catch (InstantiationException e) {
            throw new MolFormatException("Cannot create record reader for " +
                    description + ": class " + cl.getName() +
                    " cannot be instantiated", e);
        } catch (IllegalAccessException e) {
            throw new MolFormatException("Cannot create record reader for " +
                    description + ": access to the constructor of " +
                    "class " + cl.getName() + " is illegal", e);
        } catch (InvocationTargetException e) {
            // Charset errors raised by the reader's constructor are rethrown unwrapped, as
            // documented above; every other failure is wrapped in MolFormatException with the
            // original cause.
            Throwable te = e.getTargetException();
            if (te instanceof IllegalCharsetNameException) {
                throw (IllegalCharsetNameException) te;
            } else if (te instanceof UnsupportedCharsetException) {
                throw (UnsupportedCharsetException) te;
            } else {
                throw new MolFormatException("Cannot create record reader for " +
                        description, e.getTargetException());
            }
        }
    }

    /** Returns an import module pertaining to the format. */
    public MolImportModule createImportModule() throws MolFormatException {
        Class cl = null;
        try {
            cl = importModuleName != null ? Class.forName(importModuleName) : null;
        } catch (ClassNotFoundException e) {
            throw new MolFormatException("Cannot import " + description +
                    ": class " + importModuleName + " not found", e);
        }

        if (cl == null) {
            return null;
        }

        try {
            // Import modules need a public no-argument constructor. An exception thrown from that
            // constructor passes through newInstance unwrapped and is not converted to
            // MolFormatException.
            return (MolImportModule) cl.newInstance();
        } catch (InstantiationException e) {
            throw new MolFormatException("Cannot import " + description +
                    ": class " + cl.getName() +
                    " cannot be instantiated", e);
        } catch (IllegalAccessException e) {
            throw new MolFormatException("Cannot import " + description +
                    ": access to the constructor of " +
                    "class " + cl.getName() + " is illegal", e);
        }
    }

    /** Returns an export module pertaining to the format. */
    public MolExportModule createExportModule()
            throws MolExportException {
        Class cl = null;
        try {
            cl = exportModuleName != null ? Class.forName(exportModuleName) :
                null;
        } catch (ClassNotFoundException e) {
            throw new MolExportException("Cannot export " + description + ": " +
                    "class " + exportModuleName + " not found", e);
        }

        if (cl == null) {
            return null;
        }

        try {
            // Export modules need a public no-argument constructor. Exceptions thrown from the
            // constructor are not wrapped here.
            return (MolExportModule) cl.newInstance();
        } catch (InstantiationException e) {
            throw new MolExportException("Cannot export " + description +
                    ": class " + cl.getName() +
                    " cannot be instantiated", e);
        } catch (IllegalAccessException e) {
            throw new MolExportException("Cannot export " + description +
                    ": access to the constructor of " +
                    "class " + cl.getName() + " is illegal", e);
        }
    }

    /** Returns a recognizer pertaining to the format. */
    public Recognizer createRecognizer(String rawRecognizerArguments) throws MolFormatException {
        if (recognizerModuleName == null) {
            return null;
        }

        // The stored name is already only the first token of the spec, so this cut has no effect
        // on names from the constructor.
        int pos = recognizerModuleName.indexOf(' ');
        String moduleName = (pos < 0) ? recognizerModuleName : recognizerModuleName.substring(0, pos);

        Class cl = null;
        try {
            cl = Class.forName(moduleName);
        } catch (ClassNotFoundException e) {
            throw new MolFormatException("Cannot create recognizer for " +
                    description + ": class " + recognizerModuleName +
                    " not found", e);
        }

        try {
            // Recognizers need a public constructor taking a single String. The raw arguments are
            // passed through unchanged and may be null.
            Constructor c = cl.getConstructor(new Class[]{String.class});
            return (Recognizer) c.newInstance(new Object[]{rawRecognizerArguments});
        } catch (NoSuchMethodException e) {
            throw new MolFormatException("Cannot create recognizer for " +
                    description + ": class " + cl.getName() +
                    " has no valid constructor", e);
        } catch (InstantiationException e) {
            throw new MolFormatException("Cannot create recognizer for " +
                    description + ": class " + cl.getName() +
                    " cannot be instantiated", e);
        } catch (IllegalAccessException e) {
            throw new MolFormatException("Cannot create recognizer for " +
                    description + ": access to the constructor of " +
                    "class " + cl.getName() + " is illegal", e);
        } catch (InvocationTargetException e) {
            throw new MolFormatException("Cannot create recognizer for " +
                    description, e.getTargetException());
        }
    }

    @Override
    public String toString() {
        // This drops the package from Object.toString(), leaving the simple class name and hash,
        // followed by the bracketed names. For example: MFileFormat@1a2b[mol,rgf,mol:V3].
        String s = super.toString();
        int dotPos = s.lastIndexOf('.');
        StringBuffer sb = new StringBuffer(dotPos >= 0 ? s.substring(dotPos + 1) : s);
        sb.append('[');
        for (int i = 0; i < formats.length; i++) {
            if (i != 0) {
                sb.append(',');
            }
            sb.append(formats[i]);
        }
        sb.append(']');
        return sb.toString();
    }


    // PRIVATE STATIC

    private static String formatKey(String s) {
        // Only the first name is kept, and ':' becomes '_', since the result is used as a resource
        // key. For example, "peptide:1" becomes "peptide_1" and "mol rgf mol:V3" becomes "mol".
        // The check i > 0 also leaves a string that starts with a space unchanged.
        int i = s.indexOf(' ');
        if (i > 0) {
            s = s.substring(0, i);
        }
        return s.replaceAll(":", "_");
    }

}
