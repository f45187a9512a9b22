/*
 * Command-line tool that either writes the enumerated structures of each input molecule or prints
 * how many expansions each one has. main reads every option through CLQ, turns the -a list into
 * 0-based atom indexes and opens one buffered output stream. A non-null -e value selects the
 * enumerate path; otherwise the count path runs. enumerate folds the code letters into a feature
 * bit mask, configures one EnumeratorFactory and streams each molecule from every importer through
 * an enumerator into a MolExporter. count gives each molecule to one reused ExpansionCounter and
 * prints one line per molecule; both paths close each importer after its last molecule.
 */
package beldetia.enumeration;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.CLQ;
import beldetia.util.ConfigTools;
import beldetia.util.MolFilter;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class Enumerator {
    private static final String NL = System.getProperty("line.separator");
    
    /**
     * Printed by main when there are no arguments or -h/--help is present; it is plain text, so it
     * must be edited by hand whenever an option lookup in main changes.
     */
    private static final String HELPTEXT = "MolEnumerator , (C) 1999-2011 Acme Molecular Co."+NL+
                                           "Molecule enumerator."+NL+
                                           "Usage:"+NL+
                                           "  enumerate [input file(s)] -e <enumeration-code> [options]"+NL+
                                           "  count     [input file(s)] [options]"+NL+NL+
                                           "Options: "+NL+
                                           "  -h, --help                           this help message"+NL+
                                           "  -a, --atom-indexes <list>            enumerate atom list specified by"+NL+
                                           "                                       a comma separated list of 1-based"+NL+
                                           "                                       union atom indexes"+NL+NL+
                                           "Enumeration options:"+NL+
                                           "  -e, --enumerate [lrabmtA]            enumerate a combination of:"+NL+
                                           "                                       l - link nodes and repeating units"+NL+
                                           "                                       r - R-groups"+NL+
                                           "                                       a - atom lists"+NL+
                                           "                                       b - bond lists"+NL+
                                           "                                       m - multiple position bonds"+NL+
                                           "                                       t - tautomers"+NL+
                                           "                                       A - ambiguous aromaticity"+NL+
                                           "                                       (default: count lrabm)"+NL+
                                           "  -r, --random                         random enumeration"+NL+
                                           "  -o, --code                           generate enumeration code"+NL+
                                           "  -i, --structureid <ID or tag name>   Markush structure ID"+NL+
                                           "                                       or SDF/MRV tag name storing the ID"+NL+
                                           "                                       to be used in the enumeration code"+NL+
                                           "                                       (default: no structure ID)"+NL+
                                           "  -m, --max <count>                    max number of structures"+NL+
                                           "                                       (default: 1 for random enumeration,"+NL+
                                           "                                       otherwise returns all enumerations)"+NL+
                                           "  -f, --format <format>                output file format (default: smiles)"+NL+
                                           "  -C, --clean <dim[:opts]>             clean output molecules (dim: 2 or 3)"+NL+
                                           "                                       with options"+NL+
                                           "                                       (default: t2000 - time limit: 2 sec)"+NL+ 
                                           "            (see http://www.acme.example/marvin/help/sci/cleanoptions.html)"+NL+
                                           "  -n, --no-valence-check               no valence check, all enumerations,"+NL+
                                           "                                       including molecules with valence errors"+NL+
                                           "                                       ('count' always counts all enumerations)"+NL+
                                           NL+
                                           "Count options:"+NL+
                                           "  -m, --mode [small|large|magnitude]   count mode:"+NL+
                                           "                                       small - counts if less than 2^63"+NL+
                                           "                                       large - counts always"+NL+
                                           "                                       magnitude - number of digits"+NL+
                                           "                                       (default: large)"+NL+
                                           NL+
                                           "Output options:"+NL+
                                           "  -o, --output <filepath>              output file (default: standard output)"+NL+
                                           NL+
                                           "Examples:"+NL+
                                           "  enumerate mols.sdf -e lrabm -f sdf -C 2 -o out.sdf"+NL+
                                           "  enumerate mols.sdf -e rab -a 2,5,10"+NL+
                                           "  count mols.sdf"+NL;
    
    /**
     * Help is tested before any other lookup, so it wins over every other option and nothing is
     * opened or read when it is shown.
     */
    public static void main(String[] args) throws Exception{
        CLQ clq = new CLQ(args, null);
        if(args.length==0 || clq.lookup("-h", "--help", "", 1, false, false)!=null){
            System.out.println(HELPTEXT);
            return;
        }

        // general parameters
        CLQ.Parameter pAtoms = clq.lookup("-a", "--atom-indexes", "", 2, false, false);
        // A missing -a leaves atoms null, which getAtomIndexes returns as a null index array,
        // passed on unchanged to both paths.
        String atoms = pAtoms==null ? null : pAtoms.getString();
        int[] indexes = getAtomIndexes(atoms);
        CLQ.Parameter pCode = clq.lookup("-e", "--enumerate", "", 2, false, false);
        String commands = pCode==null ? null : pCode.getString();
        CLQ.Parameter pOutput = clq.lookup("-o", "--output", "", 2, false, false);
        // Output is buffered in both cases; in enumerate mode it is released by exporter.close,
        // and in count mode by the flush and close at the end of count.
        PrintStream out = (pOutput==null ? new PrintStream(new BufferedOutputStream(System.out)) :
                           new PrintStream(new BufferedOutputStream(new FileOutputStream(pOutput.getString()))));
        // A non-null -e value selects enumeration; otherwise the counting path runs, and the short
        // option -m is then read as --mode instead of --max.
        if(commands!=null){
            // enumeration parameters
            boolean random = clq.lookup("-r", "--random", "", 1, false, false)!=null;
            boolean enumCodeNeeded = clq.lookup("-o", "--code", "", 1, false, false)!=null;
            CLQ.Parameter pStructureID = clq.lookup("-i", "--structureid", "", 2, false, false);
            String structureID = pStructureID==null ? null : pStructureID.getString();            
            CLQ.Parameter pMax = clq.lookup("-m", "--max", "", 2, false, false);
            // -1 is the no-limit sentinel tested in enumerate; without -m, random mode writes one
            // structure and sequential mode has no limit.
            int max = (pMax==null ? (random ? 1 : -1) : pMax.getInt());
            CLQ.Parameter pFormat = clq.lookup("-f", "--format", "", 2, false, false);
            String format = (pFormat==null ? "smiles" : pFormat.getString());
            CLQ.Parameter pClean = clq.lookup("-C", "--clean", "", 2, false, false);
            int cleanDim = 0;
            String cleanOpts = "t2000";
            if(pClean!=null){
                // The first character is the dimension, the character after it is skipped as the
                // separator and the rest are the options: "2:t500" gives cleanDim 2 and cleanOpts
                // "t500", "2" keeps "t2000", and "2:" sets cleanOpts to null. A non-digit first
                // character throws NumberFormatException.
                String cleanStr = pClean.getString();
                int len = cleanStr.length();
                if(len>0){
                    cleanDim = Integer.parseInt(cleanStr.substring(0, 1));
                    if(len>2){
                        cleanOpts = cleanStr.substring(2);
                    } else if(len==2){
                        cleanOpts = null;
                    }
                }
            }
            // Valence filtering is on unless -n is given; otherwise a null filter is passed to the
            // factory.
            boolean checkValence = clq.lookup("-n", "--no-valence-check", "", 1, false, false)==null;
            MolFilter filter = checkValence ? EnumeratorFactory.FILTER_VALENCE : null;
            MolImporter[] importers = ConfigTools.getTargetMolImporters(clq);
            MolExporter exporter = new MolExporter(out, format);
            enumerate(commands, importers, random, max, indexes, exporter, cleanDim, cleanOpts, filter, 
                      enumCodeNeeded, structureID);
        } else{
            // count parameters
            CLQ.Parameter pMode = clq.lookup("-m", "--mode", "", 2, false, false);
            // count uses only the first letter of the mode, so any word not starting with m or s
            // means large.
            String mode = (pMode==null ? "large" : pMode.getString());
            MolImporter[] importers = ConfigTools.getTargetMolImporters(clq);
            count(mode, importers, indexes, out);
        }
    }
    
    /**
     * Splits the list on commas and spaces and turns each 1-based index into a 0-based one:
     * "2,5,10" gives {1,4,9}. Empty tokens are skipped, so "2,,5" gives {1,4}; null input gives
     * null, and a non-numeric token throws NumberFormatException. Values are not range-checked, so
     * "0" yields -1.
     */
    private static int[] getAtomIndexes(String list) throws NumberFormatException{
        if(list==null) return null;
        StringTokenizer st = new StringTokenizer(list, ", ");
        int[] inds = new int[st.countTokens()];
        int i = 0;
        while(st.hasMoreTokens()){
            inds[i++] = Integer.parseInt(st.nextToken())-1;
        }
        return inds;
    }
    
    private static void enumerate(String commands, MolImporter[] importers, boolean random, int max, int[] indexes,
                                  MolExporter exporter, int cleanDim, String cleanOpts, MolFilter filter, boolean enumCodeNeeded,
                                  String structureID) throws Exception{
        // Maps each code of the -e string to its feature bits; the two-character keys v1, v2 and
        // v3 are accepted besides the letters listed in the help text.
        Hashtable enumCommands = new Hashtable();
        enumCommands.put("l", new Integer(4097));
        enumCommands.put("r", new Integer(8));
        enumCommands.put("a", new Integer(16));
        enumCommands.put("b", new Integer(32));
        enumCommands.put("m", new Integer(2048));
        enumCommands.put("t", new Integer(2));
        enumCommands.put("A", new Integer(4));
        enumCommands.put("v1", new Integer(64));
        enumCommands.put("v2", new Integer(192));
        enumCommands.put("v3", new Integer(320));
        
        // Codes are matched greedily, two characters before one, and their bits are ORed together.
        // For "rav1": "ra" is not a key, so "r" adds 8; "av" fails, so "a" adds 16; then "v1" adds
        // 64, giving 88. A repeated code changes nothing, because OR is idempotent.
        int features = 0;
        for(int i=0; i<commands.length(); i++){
            Integer code = null;
            String c = null;
            for(int cl=2; cl>=1; cl--){
                if(i+cl<=commands.length()){
                    c = commands.substring(i, i+cl);
                    code = (Integer)enumCommands.get(c);
                    if(code!=null){
                        features |= code.intValue();
                        // Skips the second character of a two-character code, since the outer loop
                        // adds one more.
                        i += cl - 1;
                        break;
                    }
                }
            }
            // c holds the last substring tried, the one-character one, so "lx" fails with "Invalid
            // command: x". An empty code string throws nothing and leaves features at 0.
            if(code==null){
                throw new IllegalArgumentException("Invalid command: "+c);
            }
        } // for
        
        EnumeratorFactory factory = new EnumeratorFactory(features);
        factory.setFilter(filter);
        factory.setRandom(random);
        factory.setEnumCodeNeeded(enumCodeNeeded);
        factory.setStructureID(structureID);
        
        Molecule mol = null;
        for(int i=0; i<importers.length; i++){
            // Each importer is read until it returns null and is then closed before the loop moves
            // to the next one.
            while((mol=importers[i].read())!=null){
                MolEnumerator e = factory.createEnumerator(mol, indexes);
                while(e.hasMoreElements()){
                    // -1 disables the check; otherwise max is tested and then decremented each
                    // time an element is available. With max 2, the value goes from 2 to 1 and
                    // from 1 to 0, letting two structures through, and the third test at 0 stops
                    // the loop.
                    if(max!=-1 && max--<=0) break;
                    Molecule eMol = (Molecule)e.nextElement();
                    // A cleanDim of 0, from no -C or from "-C 0", skips cleaning.
                    if(cleanDim!=0){
                        eMol.clean(cleanDim, cleanOpts);
                    }
                    exporter.write(eMol);
                }
            } // while
            importers[i].close();
        }
        // Called once after every importer is drained, so all structures go to a single output.
        exporter.close(2);
    }
    
    /**
     * The mode is chosen by its first letter, upper-cased: M gives the digit count, S gives the
     * count as a long, and anything else gives the count as a string. An empty mode string throws
     * StringIndexOutOfBoundsException at charAt(0).
     */
    private static void count(String mode, MolImporter[] importers, int[] indexes,
                              PrintStream out) throws Exception{
        ExpansionCounter counter = new ExpansionCounter();
        char m = mode.toUpperCase().charAt(0);
        String result = null;
        Molecule mol = null;
        for(int i=0; i<importers.length; i++){
            while((mol=importers[i].read())!=null){
                // The same counter is given each molecule in turn, together with the shared atom
                // indexes.
                counter.setMolecule(mol, indexes);
                switch(m){
                    case 'M' :{
                        result = String.valueOf(counter.countExpansionsMagnitude());
                        break;
                    }
                    case 'S' :{
                        result = String.valueOf(counter.countExpansions());
                        break;
                    }
                    default :{
                        result = counter.countExpansionsString();
                    }
                }
                out.println(result);
            } // while
            importers[i].close();
        }
        // Flushing is needed because out is buffered; close is skipped only for the exact
        // System.out object.
        out.flush();
        if(out!=System.out){
            out.close();
        }
    }
}
