/*
 * Command-line driver that splits target molecules into a scaffold and its ligands (R-group
 * decomposition) or builds one Markush structure per query. setParameters must run before run().
 * It reads the options into fields and creates exactly one engine: rgd for decomposition or mg
 * when -M/--Markush is present. run() then reads all queries and all targets into arrays,
 * standardizing and optionally adding R-atoms to the queries. It sends them to runDecomp or
 * runGenerate, and finally closes the exporter or flushes the output stream. decomp() writes one
 * result, either as a tab-separated SMILES table on the print stream or as a molecule series
 * through the exporter.
 */
package beldetia.jchem;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.version.VersionInfo;
import beldetia.sss.search.MarkushGenerator;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.RGroupDecomposition;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.CLQ;
import beldetia.util.ConfigTools;
import beldetia.util.MolHandler;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

/**
 * RGDecomp is a command line helper class for R-group decomposition search.
 */

public class RGDecomp extends SearchBase {

  /**
   * Help text printed by main; searchOptionsHelp, absoluteStereoHelp and lineSep are inherited
   * from the base class and spliced between the local sections.
   */
  private static final String strhelp = 
"R-group decomposition "+VersionInfo.JCHEM_VERSION+", (C) 1999-2011 Example Molecular Software."+lineSep+ 
"Usage:"+lineSep+
"  rgdecomp [options] -q <query file/string> [target file(s)/string(s)]"+lineSep+
lineSep+
"Options:"+lineSep+
"  -h, --help                             this help message"+lineSep+
"  --undefinedRAtom:g/gh/ghe              Describes the matching of an undefined "+lineSep+
"                                         R-atom in query. Effective only when"+lineSep+
"                                         --exactQueryAtomMatching is not set."+lineSep+
"      Values:"+lineSep+
"        g   Undefined R-atom matches a group of"+lineSep+
"            one or more connected atoms in target,"+lineSep+
"            including at least one heavy atom."+lineSep+
"        gh  Undefined R-atom matches a group of "+lineSep+
"            one or more connected atoms in target,"+lineSep+
"            which can also be a single H atom."+lineSep+
"            Default when query originally contains R-atoms."+lineSep+
"        ghe Undefined R-atom matches a group of "+lineSep+
"            one or more connected atoms in target,"+lineSep+
"            which can also be a single H atom or the empty set"+lineSep+
"            (empty set match is allowed for isolated or"+lineSep+
"            one-attachment R-atoms only)."+lineSep+
"            Default when query does not contain R-atoms and"+lineSep+
"            R-atoms added automatically in place of implicit H-s."+lineSep+
"  --bridgingRAllowed:n/y        Forbid/allow different R-atoms matching"+lineSep+
"                                the same group. Default is n."+lineSep+
"  --RLigandEqualityCheck:y/n    Switch on/off the requirement that R-atoms"+lineSep+
"                                with the same R-group ID should match ligands"+lineSep+
"                                with the same structure. Default is y."+lineSep+
lineSep+
"Input options:"+lineSep+
"  -q, --query <query>                    Query SMARTS string or file."+lineSep+
"  -m, --query-modification <Ra|Rs>       Query modification options:"+lineSep+
"                                         Ra, Rs: attach unique rgroup nodes"+lineSep+
"                                                 in place of missing bonds"+lineSep+
"                                                 Ra: with any-bonds"+lineSep+
"                                                 Rs: with single-bonds"+lineSep+
"  -S, --standardize < file/string>        Standardize query and target"+lineSep+
"                                         according to config file/string."+lineSep+
"                                         Default: -S 'aromatize'."+lineSep+
"                                         Set -S '' to skip standardization."+lineSep+
"  -g, --ignore-error                     Continue with next molecule on error."+lineSep+
lineSep+
"Output options:"+lineSep+
"  -a, --attachment-symbol <N|P|A|M|L|R>  attachment symbol on ligands:"+lineSep+
"                                         N: none"+lineSep+
"                                         P: R-group attachment"+lineSep+
"                                         A: any-atom (default)"+lineSep+
"                                         M: atom map"+lineSep+
"                                         L: atom label"+lineSep+
"                                         R: atom label with 'R' prefix"+lineSep+
"  -s, --style <HTS>                      output style (multiple choice):"+lineSep+
"                                         H: include header (default)"+lineSep+
"                                         T: include target (default)"+lineSep+
"                                         S: include scaffold"+lineSep+
"  -i, --id <ID field>                    ID field in target,"+lineSep+
"                                         to be displayed in SMILES table output"+lineSep+
"                                         set '=' to display target index as ID"+lineSep+
"  -k, --keep-coordinates                 keep coordinates of structures"+lineSep+
"                                         (otherwise align for 2D output)"+lineSep+
"  -M, --Markush                          generate Markush output"+lineSep+
"                                         (if set, then the above four"+lineSep+
"                                         output options are ignored)"+lineSep+
"  -f, --format <format>                  output file format"+lineSep+
"                                         (default: SMILES table"+lineSep+
"                                         for decomposition,"+lineSep+
"                                         MOL for Markush output),"+lineSep+
"                                         molecule (series) output otherwise"+lineSep+
"  -o, --output <filepath>                output file (default: standard output)"+lineSep+
lineSep+
"Search options:"+lineSep+
"  -A, --allHits                          process all hits"+lineSep+
searchOptionsHelp+lineSep+
absoluteStereoHelp+lineSep+
lineSep+
"Examples:"+lineSep+
"  SMILES table output, automatical R-group addition:"+lineSep+
"    rgdecomp -q \"c1ccccc1Cl\" \"Brc1c(I)cccc1Cl\""+lineSep+
"  SMILES table output, SDF input with standardization:"+lineSep+
"    rgdecomp -S \"[O-][N+]=O>>O=N=O..aromatize\" -q scaffold.mol target.sdf"+lineSep+
"  SMILES molecule series output:"+lineSep+
"    rgdecomp -f smiles -q scaffold.mol \"Brc1c(I)cccc1Cl\""+lineSep+
"  MRV molecule series output with R-group addition,"+lineSep+
"  attachment point symbols and including scaffold in output:"+lineSep+
"    rgdecomp -f mrv -m Ra -a P -s HTS -q scaffold.mrv target.mrv"+lineSep+
"  Markush generation with specified scaffold and targets:"+lineSep+
"    rgdecomp -M -q scaffold.mol targets.sdf"; 
  
  /**
   * Written in place of a null ligand cell in molecule-series output, so each row still emits one
   * record per column.
   */
  private static final Molecule EMPTY_MOL = new Molecule();

  /**
   * Codes chosen by -m; getQueries acts only on the two R-atom variants, so QMOD_NONE and
   * QMOD_ADDH leave the query unchanged there.
   */
  private static final int QMOD_NONE = 0;
  private static final int QMOD_ADDH = 1;
  private static final int QMOD_ADDR_ANYBOND = 2;
  private static final int QMOD_ADDR_SINGLEBOND = 3;
  /**
   * Bit flags combined in outputStyle; e.g. style "HTS" gives 1|2|4 = 7.
   */
  private static final int INCLUDE_HEADER = 1;
  private static final int INCLUDE_TARGET = 2;
  private static final int INCLUDE_SCAFFOLD = 4;
  private static final String PROP_COLORMAP = "DMAP";

  /**
   * -1 when no --undefinedRAtom option is given, otherwise 2, 3 or 4 for g, gh or ghe; passed
   * unchanged to rgd.setQuery.
   */
  private int undefinedRAtom = -1;
  private boolean allHits = false;
  private MolImporter queryMolImporter = null;
  private MolImporter[] targetMolImporters = null;
  private int queryModification = 0;
  /**
   * Default 4 is the code setParameters assigns to the "A" (any-atom) attachment symbol.
   */
  private int attachmentType = 4;
  private int outputStyle = INCLUDE_HEADER | INCLUDE_TARGET;
  private String colorTag = null;
  private String idField = null;
  private String outputFormat = null;
  /**
   * True when no format is given (SMILES table) or the format is a Daylight one; it controls 2D
   * cleaning and alignment.
   */
  private boolean daylightFormat = true;
  private boolean align = false;
  private PrintStream outputStream = null;
  private MolExporter outputMolExporter = null;

  /**
   * After setParameters exactly one of these two is non-null, and that one decides the mode in
   * run(); run() sets both back to null when it finishes.
   */
  private RGroupDecomposition rgd = null;
  private MarkushGenerator mg = null;

  /**
   * Returns the search options.
   */
  @Override
  protected MolSearchOptions getSearchOptions() {
    // Falls through to mg whenever rgd is null, so calling this before setParameters has created
    // an engine fails.
    return rgd != null ? rgd.getSearchOptions() : mg.getSearchOptions();
  }

  /**
   * Reads and processes the command line parameters.
   */
  @Override
  public void setParameters(String[] args) throws Exception {

    // This pre-scan runs before the base class parses the arguments, because the engine that
    // getSearchOptions reads from has to exist first.
    boolean markush = false;
    undefinedRAtom = -1;

    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      if (arg.startsWith("--undefinedRAtom:")) {
        // The suffix tests still work in this order: "gh" ends in h and "ghe" in e, so only a
        // plain "g" value matches the first test.
        if (arg.endsWith("g"))
          undefinedRAtom = 2;
        else if (arg.endsWith("gh"))
          undefinedRAtom = 3;
        else if (arg.endsWith("ghe"))
          undefinedRAtom = 4;
        else 
          throw new IllegalArgumentException("Invalid --undefinedRAtom option: " + arg);
      } else if (arg.equals("-M") || arg.equals("--Markush")) 
        markush = true;
    }

    if (markush) 
      mg = new MarkushGenerator();
    else 
      rgd = new RGroupDecomposition();

    // The clq lookups below run after the base class has processed the same arguments.
    super.setParameters(args);

    String querystr = (clq.lookup("-q", "--query", "", 2, true, false)).getString();
    queryMolImporter = ConfigTools.getQueryMolImporter(querystr);

    CLQ.Parameter param = clq.lookup("-m", "--query-modification", "", 2, false, false);
    // Options are lowercased before matching, so "Ra" and "ra" are equal. The substring tests run
    // in order, so a value holding both "h" and "ra" selects QMOD_ADDH.
    String queryModificationStr = param == null ? null : param.getString().toLowerCase();
    queryModification = QMOD_NONE;
    if (queryModificationStr != null) {
      if (queryModificationStr.indexOf("h") != -1)
        queryModification = QMOD_ADDH;
      else if (queryModificationStr.indexOf("ra") != -1)
        queryModification = QMOD_ADDR_ANYBOND;
      else if (queryModificationStr.indexOf("rs") != -1)
        queryModification = QMOD_ADDR_SINGLEBOND;
      else 
        throw new IllegalArgumentException("Invalid --query-modification option: " + queryModificationStr);
    }

    // A flag option: its presence alone turns on processing of every hit instead of one table row
    // per target.
    allHits = (clq.lookup("-A", "--allHits", "", 1, false, false) != null);

    param = clq.lookup("-a", "--attachment-symbol", "", 2, false, false);
    String attachmentStr = param == null ? null : param.getString().toLowerCase();
    attachmentType = 4;
    if (attachmentStr != null) {
      // The first letter found wins, in the order n, a, p, m, l, r. For example "P" becomes "p"
      // and maps to 1, while "pa" maps to 4 because "a" is tested before "p".
      if (attachmentStr.indexOf("n") != -1)
        attachmentType = 0;
      else if (attachmentStr.indexOf("a") != -1)
        attachmentType = 4;
      else if (attachmentStr.indexOf("p") != -1)
        attachmentType = 1;
      else if (attachmentStr.indexOf("m") != -1)
        attachmentType = 2;
      else if (attachmentStr.indexOf("l") != -1)
        attachmentType = 3;
      else if (attachmentStr.indexOf("r") != -1)
        attachmentType = 5;
      else 
        throw new IllegalArgumentException("Invalid --attachment-symbol option: " + attachmentStr);
    }

    param = clq.lookup("-s", "--style", "", 2, false, false);
    String styleStr = param == null ? null : param.getString().toLowerCase();
    outputStyle = INCLUDE_HEADER | INCLUDE_TARGET;
    if (styleStr != null) {
      // An explicit style replaces the default entirely. For example "-s S" gives 4, with no
      // header and no target column.
      outputStyle = 0;
      if (styleStr.indexOf("h") != -1)
        outputStyle |= INCLUDE_HEADER;
      if (styleStr.indexOf("t") != -1)
        outputStyle |= INCLUDE_TARGET;
      if (styleStr.indexOf("s") != -1)
        outputStyle |= INCLUDE_SCAFFOLD;
    }

    param = clq.lookup("-i", "--id", "", 2, false, false);
    idField = param == null ? null : param.getString();

    // Recomputed from the parsed arguments so that the Markush default format "mol" below follows
    // the same flag that chose mg.
    markush = (clq.lookup("-M", "--Markush", "", 1, false, false) != null);
    param = clq.lookup("-f", "--format", "", 2, false, false);
    outputFormat = param == null ? (markush ? "mol" : null) : param.getString();
    // A null format means SMILES table output. Alignment is on only for non-Daylight formats
    // without -k.
    daylightFormat = outputFormat == null || MolHandler.isDaylightFormat(outputFormat);
    align = !daylightFormat &&
      clq.lookup("-k", "--keep-coordinates", "", 1, false, false) == null;
    colorTag = null;
    // IDs are written only into the SMILES table, so -i combined with any format fails here,
    // including the implicit "mol" of Markush mode.
    if (idField != null && outputFormat != null)
      throw new IllegalArgumentException("ID output column is only available in SMILES table form.");
    param = clq.lookup("-o", "--output", "", 2, false, false);
    // Output is buffered, so run() must flush or close it before the program exits.
    outputStream = param == null ?
                   new PrintStream(new BufferedOutputStream(System.out)) :
                   new PrintStream(new BufferedOutputStream(new FileOutputStream(param.getString())));
    if (outputFormat != null) {
      outputMolExporter = new MolExporter(outputStream, outputFormat);
      // For formats starting with SDF, colorTag names the property passed to the ligand-table
      // calls in decomp; it stays null for every other format.
      if (outputFormat.toUpperCase().startsWith("SDF"))
        colorTag = PROP_COLORMAP;
    }

    targetMolImporters = ConfigTools.getTargetMolImporters(clq);
  }



  /**
   * Queries are read in full before targets. The finally block releases the output even when the
   * search throws.
   */
  private void run() throws SearchException, IOException {
    try {
      if (rgd != null)
        runDecomp(getQueries(), getTargets());
      else 
        runGenerate(getQueries(), getTargets());
    } finally {
      if (outputMolExporter != null)
        outputMolExporter.close(2);
      else if (outputStream != null)
        outputStream.flush();
      rgd = null;
      mg = null;
    }
  }


  private Molecule[] getQueries() throws SearchException, IOException {
    Molecule query = null;
    ArrayList<Molecule> qlist = new ArrayList<Molecule>();
    // Each query is standardized before R-atoms are added, so the added atoms are not altered by
    // the standardizer. Here 0 selects any-bonds and 1 single-bonds.
    while ((query = queryMolImporter.read()) != null) {
      if (queryStandardizer != null)
        queryStandardizer.standardize(query);
      switch (queryModification) {
        case QMOD_ADDR_ANYBOND:
          RGroupDecomposition.addRGroups(query, 0);
          break;
        case QMOD_ADDR_SINGLEBOND:
          RGroupDecomposition.addRGroups(query, 1);
          break;
        default:
          break;
      }
      qlist.add(query);
    }
    queryMolImporter.close();
    Molecule[] queries = new Molecule[qlist.size()];
    qlist.toArray(queries);
    return queries;
  }


  private Molecule[] getTargets() throws SearchException, IOException {
    Molecule target = null;
    ArrayList<Molecule> tlist = new ArrayList<Molecule>();
    for (int i = 0; i < targetMolImporters.length; i++) {
      // Targets from all importers are merged into one list in order. Read errors are skipped and
      // reported with a number one more than the count of molecules kept so far, so it ignores
      // earlier failed records.
      while ((target = ConfigTools.readMol(targetMolImporters[i], ignoreError)) != null) {
        if (ConfigTools.isReadErrorMol(target)) {
          System.err.println("Import error when reading molecule " + (tlist.size()+1) + 
            ": " + ConfigTools.getReadErrorMessage(target));
          continue;
        }
        if (targetStandardizer != null)
          targetStandardizer.standardize(target);
        tlist.add(target);
      }
      targetMolImporters[i].close();
    }
    Molecule[] targets = new Molecule[tlist.size()];
    tlist.toArray(targets);
    return targets;
  }



  private void runGenerate(Molecule[] queries, Molecule[] targets) 
  throws SearchException, IOException {

    // Queries were already standardized in getQueries. The same standardizer is also handed to the
    // engine.
    if (queryStandardizer != null) 
      mg.setStandardizer(queryStandardizer, true, true);
    mg.setTargets(targets);

    // Every query is matched against the whole target set, and each produces one Markush molecule
    // written to the exporter.
    for (Molecule query : queries) {
      mg.setQuery(query);
      RgMolecule rgmol = mg.generate();
      outputMolExporter.write(rgmol);
    }
  }



  private void runDecomp(Molecule[] queries, Molecule[] targets)
  throws SearchException, IOException {

    if (queryStandardizer != null)
      rgd.setStandardizer(queryStandardizer, true, true);
    rgd.setAttachmentType(attachmentType);
    rgd.setAlign(align);

    // With "-i =" the ID is the 1-based target position, e.g. "3" for the third target. Otherwise
    // it is the named property, or null.
    boolean idIndex = "=".equals(idField);
    for (int i = 0; i < queries.length; i++) {
      Molecule query = queries[i];
      rgd.setQuery(query, undefinedRAtom);
      // The header is written with the first target of each query that yields a result; targets
      // with no hit leave it pending.
      boolean headerRequired = true;
      for (int j = 0; j < targets.length; j++) {
        Molecule target = targets[j];
        // With exactly one target it is set only on the first query and reused for later ones. For
        // example, 3 queries and 1 target call setTarget once.
        if (i == 0 || targets.length > 1) 
          rgd.setTarget(target);
        String id = idIndex ? "" + (j+1) : (idField != null ? target.getProperty(idField) : null);
        if (decomp(query, target, id, headerRequired)) 
          headerRequired = false;
      }
    }

  }



  /**
   * Writes one target's decomposition and returns false when there is no hit, so runDecomp keeps
   * the header pending. addCols packs the extra columns: bit 1 for the target and bit 2 for the
   * scaffold.
   */
  private boolean decomp(Molecule query, Molecule target, String id, boolean headerRequired)
  throws SearchException, IOException {


    int addCols = 0;
    if ((outputStyle & INCLUDE_TARGET) != 0)
      addCols |= 1;
    if ((outputStyle & INCLUDE_SCAFFOLD) != 0)
      addCols |= 2;

    Molecule[] header = null;
    int headerType = 0;
    if (headerRequired && (outputStyle & INCLUDE_HEADER) != 0) {
      // Type 2 is requested for Daylight or SMILES-table output and 1 otherwise. For SMILES-table
      // output the header is fetched with type 2, but findLigandTable then gets 0.
      headerType = daylightFormat ? 2 : 1;
      header = rgd.getLigandTableHeader(headerType, addCols, colorTag);
    }
    if (outputFormat == null)
      headerType = 0;

    if (allHits) {
      // headerType is forwarded here, and this branch writes no separate header molecules in
      // series output.
      Molecule[][] ligandTable = rgd.findLigandTable(headerType, addCols, colorTag);
      if (ligandTable == null)
        return false;
      if (outputFormat == null) {
        // SMILES table output
        StringBuffer sb = new StringBuffer();
        // The header line is printed only if at least one row came back. Each row is prefixed by
        // the ID when one is present.
        if (header != null && ligandTable.length > 0)
          sb.append(getHeaderString(header) + "\n");
        for (int i = 0; i < ligandTable.length; i++) {
          if (i > 0)
            sb.append("\n");
          if (id != null)
            sb.append(id + "\t");
          for (int j = 0; j < ligandTable[i].length; j++) {
            if (j > 0)
              sb.append("\t");
            // Both a null cell and an empty ligand appear as "-", which keeps the tab-separated
            // columns aligned.
            if (ligandTable[i][j] != null)
              if (!ligandTable[i][j].isEmpty())
                sb.append(ligandTable[i][j].toFormat("smiles"));
              else
                sb.append("-");
            else
              sb.append("-");
          }
        }
        outputStream.println(new String(sb));
      } else {
        // Molecule series output
        for (int i = 0; i < ligandTable.length; i++) {
          for (int j = 0; j < ligandTable[i].length; j++) {
            if (ligandTable[i][j] != null) {
              // Molecules without coordinates (dimension 0) get 2D cleaning before being written
              // to a coordinate-based format.
              if (!daylightFormat && ligandTable[i][j].getDim() == 0)
                 ligandTable[i][j].clean(2, null);
              ConfigTools.writeMol(ligandTable[i][j], outputMolExporter, ignoreError);
            } else 
              outputMolExporter.write(EMPTY_MOL);
          }
        }
      }

    } else {

      // Only one row per target. Unlike the all-hits branch, the ID prefix here depends on idField
      // being set, not on id being non-null.
      Molecule[] row = rgd.findLigandTableRow(addCols, colorTag);
      if (row == null)
        return false;
      if (outputFormat == null) {
        // SMILES table output
        StringBuffer sb = new StringBuffer();
        if (header != null)
          sb.append(getHeaderString(header) + "\n");
        if (idField != null)
          sb.append(id + "\t");
        for (int i = 0; i < row.length; i++) {
          if (i > 0)
            sb.append("\t");
          if (row[i] != null)
            if (!row[i].isEmpty())
              sb.append(row[i].toFormat("smiles"));
            else
              sb.append("-");
          else
            sb.append("-");
        }
        outputStream.println(new String(sb));
      } else {
        // Molecule series output
        if (header != null) {
          // Header molecules are written as separate records ahead of the row, cleaned in 2D when
          // needed, just like the ligands.
          for (int i = 0; i < header.length; i++) {
            if (!daylightFormat && header[i].getDim() == 0)
              header[i].clean(2, null);
            ConfigTools.writeMol(header[i], outputMolExporter, ignoreError);
          }
        }
        for (int i = 0; i < row.length; i++) {
          if (row[i] != null) {
            if (!daylightFormat && row[i].getDim() == 0)
              row[i].clean(2, null);
            ConfigTools.writeMol(row[i], outputMolExporter, ignoreError);
          } else 
            outputMolExporter.write(EMPTY_MOL);
        }
      }
    }

    return true;
  }


  /**
   * Builds the SMILES-table header line with tab-separated SMARTS cells, preceded by an "ID"
   * column when -i is used.
   */
  private String getHeaderString(Molecule[] header) {
    StringBuffer sb = new StringBuffer();
    if (idField != null)
      sb.append("ID\t");
    for (int i = 0; i < header.length; i++) {
      if (i > 0)
        sb.append("\t");
      sb.append(header[i].toFormat("smarts"));
    }
    return new String(sb);
  }


  /**
   * Scans atoms from last to first and returns at the first R-group atom. A molecule with no atoms
   * gives false.
   */
  private static boolean hasRGroup(Molecule mol) {
    for (int i = mol.getAtomCount()-1; i >= 0; i--) {
      // 134 is the atomic number used for R-group atoms
      if (mol.getAtom(i).getAtno() == 134) 
        return true;
    }
    return false;
  }



  /**
   * R-group decomposition search.
   */

  public static void main(String[] args) throws Exception {

    // Help is shown only when there are no arguments or the first one is -h or --help; these flags
    // elsewhere go to setParameters.
    if (args.length == 0 || "-h".equals(args[0]) || "--help".equals(args[0])) {
      System.out.println(strhelp);
      return;
    }

    RGDecomp rgdecomp = new RGDecomp();
    rgdecomp.setParameters(args);
    rgdecomp.run();
  }

}
