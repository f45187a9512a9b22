/*
 * Scores molecules for toxic risk by substructure-searching each one against a set of toxicophore
 * query molecules. Toxicophores are loaded from a stream or a list into a map keyed by their query
 * SMILES, after an optional hydrogen adjustment chosen by hydrogenMode. Each input molecule is
 * then searched for every map entry. It receives two properties: the mrv text of all matching
 * toxicophores, and the highest TOXIC_PERCENTAGE among them. The public entry points differ only
 * in where toxicophores come from and whether a list or array is returned. main wraps them for the
 * command line and writes the results in a chosen format.
 */
package beldetia.toxic;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.BeldetiaException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ToxicRiskCalculator {
    
    /**
     * Hydrogen modes for setHydrogenMode. ALL keeps toxicophores as read, NONE makes their
     * hydrogens implicit, and HETERO removes only hydrogens bonded to carbon.
     */
    public static final int ALL_HYDROGENS = 0;
    public static final int NONE_HYDROGENS = 1;
    public static final int HETERO_HYDROGENS = 2;
    
    public static final String PROPERTY_KEY_TOXICOPHORES = "TOXICOPHORES";
    /**
     * The default export format for main names the TOXIC_PERCENTAGE and TOXICOPHORES properties
     * after the SMILES options, so output includes the values set during scoring.
     */
    public static final String SMILES_OUTPUT_FORMAT = "smiles:qTTOXIC_PERCENTAGE:"+PROPERTY_KEY_TOXICOPHORES;
    
    /**
     * Read each time a toxicophore is put into the map, so a change affects only toxicophores
     * loaded by later calls. Any value other than NONE_HYDROGENS or HETERO_HYDROGENS behaves like
     * ALL_HYDROGENS.
     */
    private int hydrogenMode = ALL_HYDROGENS; //default is 0, all hs..
    
    /** Creates a new instance of ToxicRiskCalculator */
    public ToxicRiskCalculator() {
    }
    
    /**
     * Vratja a list of Molecule object, which contains the given input molecules, and every molecule in it has the attached toxichore smiles, and the toxic level percentage.
     * @param toxicophoreInput inputStream containing the toxicophore library
     * @param metabolicInput inputStream containing the input molecules
     * @throws java.io.IOException
     * @throws beldetia.util.BeldetiaException
     * @return List
     */
    public List <Molecule> calculateToxicRiskList(InputStream toxicophoreInput, InputStream metabolicInput) throws IOException, BeldetiaException {
        // A fresh list and map are built on every call, so no toxicophores or results carry over
        // between calls.
        List <Molecule> toxicRiskList = new ArrayList<Molecule>();
        Map <String,Molecule> toxicophores = new HashMap<String,Molecule>();
        createToxicophoreMap(toxicophoreInput, toxicophores);
        calculateToxicRiskList(metabolicInput, toxicRiskList, toxicophores);
        return toxicRiskList;
    }
    
    /**
     * toxicophoreList is list of Molecule objects.
     * @param toxicophoreList List
     * @param metabolicInput InputStream
     * @throws java.io.IOException
     * @throws beldetia.util.BeldetiaException
     * @return List
     */
    public List calculateToxicRiskList(List toxicophoreList, InputStream metabolicInput) throws IOException, BeldetiaException {
        // Same flow as the stream variant, but the toxicophores come from Molecule objects already
        // in memory.
        List <Molecule> toxicRiskList = new ArrayList<Molecule>();
        Map <String,Molecule> toxicophores = new HashMap<String,Molecule>();
        createToxicophoreMap(toxicophoreList, toxicophores);
        calculateToxicRiskList(metabolicInput, toxicRiskList, toxicophores);
        return toxicRiskList;
    }
    
    /**
     * Reads input molecules until the importer returns null. Each one gets its own exporter,
     * buffer and search, so fragments never mix between molecules.
     */
    private void calculateToxicRiskList(InputStream metabolicInput, List <Molecule> toxicRiskList, Map toxicophores) throws IOException, MolFormatException, SearchException{
        MolImporter importer = new MolImporter(metabolicInput);
        Molecule tempMol;
        while ((tempMol = importer.read()) != null) {
            
            ByteArrayOutputStream toxicFragments = new ByteArrayOutputStream();
            MolExporter exporter = new MolExporter(toxicFragments, "mrv");
            MolSearch search = new MolSearch();
            search.setTarget(tempMol);
            
            //loop is on toxicophore list
            float toxicRisk = 0;
            // The order of the matched fragments in the TOXICOPHORES text follows HashMap key
            // order, not the order of the library; the maximum risk does not depend on this order.
            for (Iterator iterator = toxicophores.keySet().iterator(); iterator.hasNext();) {
                String key = (String) iterator.next();
                Molecule query = (Molecule) toxicophores.get(key);
                search.setQuery(query);
                // One hit is enough to count a toxicophore as present, so only the first match is
                // requested.
                if (search.findFirst() != null) {
                    // Every toxicophore that can match must carry a numeric TOXIC_PERCENTAGE
                    // property for parseFloat.
                    String risk = query.getProperty("TOXIC_PERCENTAGE");
                    float newRisk = Float.parseFloat(risk);
                    // Keeps the running maximum: matches with 20 and 65 give 65. A molecule with
                    // no match keeps 0 and is stored as "0.0".
                    toxicRisk = toxicRisk < newRisk ? newRisk : toxicRisk;
                    exporter.write(query);
                }
            }
            // The exporter is closed before the buffer is read, so all written fragments are in
            // the text taken by toString.
            exporter.close();
            tempMol.setProperty(PROPERTY_KEY_TOXICOPHORES, toxicFragments.toString());
            tempMol.setProperty("TOXIC_PERCENTAGE", String.valueOf(toxicRisk));
            toxicRiskList.add(tempMol);
        }
    }
    
    /**
     * The list's Molecule objects are put into the map themselves, so the hydrogen changes modify
     * the caller's molecules in place.
     */
    private void createToxicophoreMap(List toxicophoreList, Map <String,Molecule> toxicophores){
        //make a toxicophore map from the list...
        for (Iterator iter = toxicophoreList.iterator(); iter.hasNext();) {
            Molecule tempMol = (Molecule) iter.next();
            putMoleculeIntoToxicophoreMap(toxicophores, tempMol);
        }
    }
    
    /**
     * Reads toxicophores until the importer returns null, then closes the importer.
     */
    private void createToxicophoreMap(InputStream toxicophoreInput, Map <String,Molecule> toxicophores) throws IOException, MolFormatException{
        MolImporter importer = new MolImporter(toxicophoreInput);
        Molecule tempMol;
        while ((tempMol = importer.read()) != null) {
            putMoleculeIntoToxicophoreMap(toxicophores, tempMol);
        }
        importer.close();
    }
    /**
     * The key is the query SMILES computed after the hydrogen change. Two toxicophores with the
     * same SMILES keep only the later one, whose TOXIC_PERCENTAGE then applies.
     */
    private void putMoleculeIntoToxicophoreMap(Map <String,Molecule> toxicophores, Molecule tempMol){
        if (hydrogenMode == NONE_HYDROGENS) {
            tempMol.implicitizeHydrogens(511);
        } else if (hydrogenMode == HETERO_HYDROGENS) {
            //remove hydrogens bonded to carbon, keep the ones on hetero atoms
            MolBond[] bonds = tempMol.getBondArray();
            for (int i = 0; i < bonds.length; i++) {
                // Atomic number 6 is carbon and 1 is hydrogen; both atom orders are checked, and
                // the hydrogen end of the bond is the atom removed.
                if (bonds[i].getAtom1().getAtno() == 6 && bonds[i].getAtom2().getAtno() == 1) {
                    tempMol.removeBond(bonds[i]);
                    tempMol.removeAtom(bonds[i].getAtom2());
                } else if (bonds[i].getAtom1().getAtno() == 1 && bonds[i].getAtom2().getAtno() == 6) {
                    tempMol.removeBond(bonds[i]);
                    tempMol.removeAtom(bonds[i].getAtom1());
                }
            }
        }
        toxicophores.put(tempMol.toFormat("smiles:q"), tempMol);
    }
    
    /**
     * Returns list of molecules with attached toxicophores and toxic risk percentages.
     * @param toxicophoreInput toxicophore library
     * @param metabolicInput input moelcules
     * @throws java.io.IOException
     * @throws beldetia.util.BeldetiaException
     * @return Molecule[]
     */
    public Molecule[] calculateToxicRisk(InputStream toxicophoreInput, InputStream metabolicInput) throws IOException, BeldetiaException {
        // Same result as calculateToxicRiskList with the stream inputs, copied into an array of
        // exactly its size.
        List <Molecule> fragments = calculateToxicRiskList(toxicophoreInput, metabolicInput);
        return (Molecule[]) fragments.toArray(new Molecule[fragments.size()]);        
    }

    public int getHydrogenMode() {
        return this.hydrogenMode;
    }
    
    /**
     * Any int is accepted; see hydrogenMode for how values are treated.
     */
    public void setHydrogenMode(int mode) {
        this.hydrogenMode = mode;
    }
    
    /**
     * Checks switches first, then parses them, as Toxic does. Here the switches are -t, -i, -f, -o
     * and -l, and only -t is required.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            printHelp();
            return;
        }
        Set<String> set = new HashSet<String>();
        for (int i=0; i<args.length; i++){
            if (args[i].startsWith("-")){
                boolean correct = isSwitchCorrect(args[i]);
                if (!correct){
                    printHelp();
                    return;
                }else{
                    set.add(args[i]);
                }
            }
        }
        if (args.length > 0 && !containsAllNeededSwitch(set)){
            printHelp();
            return;
        }
        
        InputStream metabolicInput = System.in;
        InputStream toxicophoreInput = null;
        OutputStream output = System.out;
        OutputStream logStream = System.err;
        
        // Defaults used when -i or -f are absent: toxicophores kept as read, and SMILES output
        // carrying both scoring properties.
        int hydrogenMode = ALL_HYDROGENS;
        String outputFormat = SMILES_OUTPUT_FORMAT;
        
        for (int i = 0; i < args.length; i++){
            if (args[i].equals("-t")){
                File inputFile = new File(args[i+1]);
                // When the file is missing an error is printed but parsing continues, and
                // toxicophoreInput is left unset.
                if (!inputFile.exists()){
                    System.err.println("Error: toxicophore library file does not exists");
                }else{
                    try{
                        toxicophoreInput = new FileInputStream(inputFile);
                    }catch (IOException io){
                        System.err.println("Error: can't read toxicophore library");
                        io.printStackTrace(System.err);
                        return;
                    }
                }
                // Skips the file path just consumed so it is not taken as a substrate.
                i++;
            }
            else if (args[i].equals("-i")){
                // A value other than all, none or hetero leaves the previous mode in place.
                if (args[i + 1].equals("all")) {
                    hydrogenMode = ALL_HYDROGENS;
                } else if (args[i + 1].equals("none")) {
                    hydrogenMode = NONE_HYDROGENS;
                } else if (args[i + 1].equals("hetero")) {
                    hydrogenMode = HETERO_HYDROGENS;
                }
                i++;
            }
            else if (args[i].equals("-f")){
                // "smiles" selects the property-carrying SMILES format; any other text, such as
                // "mrv", is passed unchanged to MolExporter as the format.
                outputFormat = args[i+1].equals("smiles") ? SMILES_OUTPUT_FORMAT : args[i+1];
                i++;
            }else if (args[i].equals("-o")){
                File outputFile = new File(args[i+1]);
                try{
                    // If the output file cannot be opened, a warning is printed and standard
                    // output is used instead.
                    output = new FileOutputStream(outputFile);
                }catch (FileNotFoundException f){
                    System.err.println("Warning: can't open output file");
                    f.printStackTrace(System.err);
                    output = System.out;
                }
                i++;
            }else if (args[i].equals("-l")){
                File logFile = new File(args[i+1]);
                try{
                    // Appends when the log file already exists and creates it otherwise; on
                    // failure logging falls back to standard error.
                    logStream = new FileOutputStream(logFile, logFile.exists());
                }catch (FileNotFoundException f){
                    System.err.println("Warning: can't open log file");
                    f.printStackTrace(System.err);
                    logStream = System.err;
                }
                i++;
            }else {
                //this is substrate!
                File inputFile = new File(args[i]);
                // Unlike Toxic, a non-switch argument that is not an existing file is ignored, so
                // input stays on standard input.
                if (inputFile.exists()){
                    //seems a file
                    try{
                        metabolicInput = new FileInputStream(inputFile);
                    }catch (FileNotFoundException f){
                        System.err.println("Warning: can't open input file");
                        f.printStackTrace(System.err);
                        metabolicInput = System.in;
                    }
                }
            }
        }
        PrintWriter logWriter = new PrintWriter(logStream);
        PrintWriter outputWriter = new PrintWriter(output);
        ToxicRiskCalculator riskCalculator = new ToxicRiskCalculator();
        riskCalculator.setHydrogenMode(hydrogenMode);
        
        try{
            
            //creating output
            Molecule[] molecules = riskCalculator.calculateToxicRisk(toxicophoreInput, metabolicInput);
            // Exports molecules in the order the calculator returned them, using the format chosen
            // by -f.
            MolExporter exporter = new MolExporter(output, outputFormat);
            for (int i = 0; i < molecules.length; i++){
                exporter.write(molecules[i]);
            }
            exporter.close();
        }catch (IOException io){
            // Stack traces for read and calculation failures go to the log writer, and main
            // returns without the closing steps below.
            io.printStackTrace(logWriter);
            return;
        }catch (BeldetiaException c){
            c.printStackTrace(logWriter);
            return;
        }
        // The writers are flushed and closed first; the streams beneath them are then closed in
        // one try that ignores IOException.
        outputWriter.flush();
        outputWriter.close();
        logWriter.flush();
        logWriter.close();
        try{
            toxicophoreInput.close();
            metabolicInput.close();
            output.close();
            logStream.close();
        }catch(IOException i){
        }
        
    }
    
    private static boolean isSwitchCorrect(String switchString){
        // Only these five switches are accepted; any other argument starting with "-" makes main
        // print help and stop.
        return (switchString.equals("-t") || 
                switchString.equals("-o") || 
                switchString.equals("-l")||
                switchString.equals("-f")||
                switchString.equals("-i"));
    }
    
    private static boolean containsAllNeededSwitch(Set set){
        return set.contains("-t");
    }
    
    /**
     * Help text goes to standard output.
     */
    private static void printHelp(){
        System.out.println("ToxicRiskCalculator");
        System.out.println("Usage:");
        System.out.println("[substrate <smiles/file>] -t <toxicophores> [-i <all/none/hetero>] [-f format] [-o outputfile] [-l logfile]");
    }
}
