package beldetia.metabolizer;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.util.ProgressMonitor;
import org.nfunk.jep.ParseException;
import beldetia.reaction.ReactionException;
import beldetia.reaction.Reactor;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Metabolizer implements Licensable{
    
    private static final String LICENSE_ENVIRONMENT_FOR_INTERNAL_REACTOR_USE = "MetabolizerLicenseEnvironmentForInternalUsages";
    
    /**
     * The levels of reactions.
     */
    private int levelCount;
    /**
     * The reactors of reactions.
     */
    private Reactor reactors[];
    /**
     * The array of the reactions.
     */
    private RxnMolecule reactions[];
    /**
     * The beldeTia term condition for the reactions.
     */
    private String termCondition = "";
    /**
     * The level iterator counter. This value is counting the current active level.
     */
    private int levelIterator;
    /**
     * The substrate iterator counter. This value is counting the current active substrate.
     */
    private int substrateIterator;
    /**
     * The temporary storage for substrates and metabolites.
     */
    private MetabolizerTemporaryStorage temporaryStorage;
    /**
     * The exporter for the storage.
     */
    private MetabolizerExporter metabolitExporter;
    /**
     * The importer for the storage.
     */
    private MetabolizerImporter substrateImporter;
    /**
     * If the run in memory is true, the temporary storage will be a MetabolizerTemporaryMemoryStorage.
     */
    private boolean runInMemory;
    /**
     * The compiled term condition.
     */
    private ChemJEP chemJEP;
    /**
     * The evaluation context of the compiled term condition.
     */
    private MolContext molContext;
    /**
     * If the metabolizer generate the original substrates from the storage or not.
     */
    private boolean generatingSubstrates = true;
    /**
     * Temporary store the actual substrate.
     */
    private Molecule substrate;
    /**
     * Temporary store the actual input RXN molecule.
     */
    private Molecule substrateReaction;
    /**
     * A progress monitor.
     */
    private ProgressMonitor progressMonitor;
    /**
     * If this flag is false the metabolizer will initialize the progress monitor for the calculation.
     */
    private boolean isProgressMonitorSetForCalculation = false;
    /**
     * The progress milestone maximum.
     */
    private static final int progressLength = 100;
    /**
     * Level related length from the main progress length.
     */
    private int progressLevelLength;
    /**
     * If this metabolizer calculate the major metabolites then true.
     */
    private boolean calculateDominance = true;
    /**
     * Tolerance of the cut off of the metabolizer. If cut off is greater zero the metabolites with low production
     * are marked as ignored and not metabolized further.
     */
    private float metabolicPathwayTolerance = 0.0f;
    /**
     * Set of the excluded metabolites.
     */
    private Set<String> excludedMetaboliteSmiles = new LinkedHashSet<String>();
    
    private Set<String> neededMetaboliteSmiles = new LinkedHashSet<String>();
    
    private boolean isExcludeNeeded = false;
    /**
     * Flag for the validation.
     */
    private boolean isValidating = false;
    /**
     * Reaction counter.
     */
    private int reactionCount = 0;
    
    
    private String licenseEnviroment = "";
    
    private static final String lineSeparator = System.getProperty("line.separator");
    private static final String columnSeparator = "\t\t\t\t";
    private static final String HELP_TEXT =
            "Metabolizer"+ lineSeparator
            +"Usage:"+lineSeparator
            +"metabolize [<substratefile>/<smiles>] -r <reactionlibrary> "+lineSeparator
            +"[-x <terminationCondition>]"+lineSeparator
            +"[-m <tolerance>] [-M <true/false runInMemory>] [-o <outputFile>] "+lineSeparator
            + "[-t <reaction/product>] [-f <smiles/sdf/rdf/mrv>] [-n <levelcount>] [-g] "+lineSeparator
            + "[-G <tolerance>] [-l <logfile>]"+lineSeparator
            + lineSeparator 
            + "General Options:"+lineSeparator
            + "-h, --help" + "\t\t\t" + "this help message" + lineSeparator
            + "-r" + columnSeparator + "reaction library file" + lineSeparator
            + "-x" + columnSeparator + "chemical terms expression (termination condition)" + lineSeparator
            + "-X" + columnSeparator + "only generate metabolites/reaction (no tree dependent " + lineSeparator
            + columnSeparator+"data generated). for large input files" + lineSeparator
            + "-m" + columnSeparator + "major metabolite tolerance" + lineSeparator
            + "-M" + columnSeparator + "run in memory true or false. default is true (in case " + lineSeparator
            + columnSeparator + "of false temporary files will be used)" + lineSeparator
            + "-o" + columnSeparator + "output file path (if not set, standard " + lineSeparator
            + columnSeparator + "output will be used)" + lineSeparator
            + "-t" + columnSeparator + "output type. reaction or product" + lineSeparator
            + "-f" + columnSeparator + "output format (default is smiles)" + lineSeparator
            + "-n" + columnSeparator + "levelcount, default is 1" + lineSeparator
            + "-g" + columnSeparator + "don't generate substrates" + lineSeparator
            + "-G" + columnSeparator + "metabolic pathway generation with the given tolerance" + lineSeparator
            + "-l" + columnSeparator + "log file path" + lineSeparator
            + lineSeparator 
            + "Examples: "+lineSeparator
            + "metabolize Cc1ccccc1 -r reactionLibrary.mrv -n 3" + lineSeparator
            + "metabolize Cc1ccccc1 -r reactionLibrary.mrv -n 3 "+lineSeparator
            +"\t\t-x \"(logD(7.4) < 1.5) || (atomCount < 6)\""+lineSeparator
            + "metabolize Cc1ccccc1 -r reactionLibrary.mrv -n 3 -m 0.1"+lineSeparator
            + "metabolize Cc1ccccc1 -r reactionLibrary.mrv -n 3 -G 0.1"+lineSeparator;
    
    /**
     * Constructor for Metabolizer.
     * @param levelCount The levelcount parameter.
     * @param reactions The applied reactions.
     * @param termCondition If the generation is depends on a term condition then termConditon string is not null.
     * @param temporaryStorage Temporary file or memory storage for the substrates and metabolites.
     * @throws MetabolizerException
     */
    public Metabolizer(int levelCount, RxnMolecule[] reactions, String termCondition,
            MetabolizerTemporaryStorage temporaryStorage, boolean generatingSubstrates) throws MetabolizerException{
        this.levelCount = levelCount;
        this.termCondition = termCondition;
        this.temporaryStorage = temporaryStorage;
        this.generatingSubstrates = generatingSubstrates;
        setReactions(reactions);
        initialize();
    }

    /**
     * Constructor for Metabolizer.
     * @param levelCount The levelcount parameter.
     * @param reactions The applied reactions.
     * @param termCondition If the generation is depends on a term condition then termConditon string is not null.
     * @param temporaryStorage Temporary file or memory storage for the substrates and metabolites.
     * @throws MetabolizerException
     */
    public Metabolizer(int levelCount, RxnMolecule[] reactions, String termCondition,
    MetabolizerTemporaryStorage temporaryStorage, boolean generatingSubstrates, ProgressMonitor progressMonitor)
    throws MetabolizerException{
        this.levelCount = levelCount;
        this.termCondition = termCondition;
        this.temporaryStorage = temporaryStorage;
        this.generatingSubstrates = generatingSubstrates;
        this.progressMonitor = progressMonitor;
        setReactions(reactions);
        initialize();
    }

    /**
     * Constructor for Metabolizer. If runInMemory is true, a memory storage is used for the substrates and
     * metabolites.
     * @param levelCount
     * @param reactions
     */
    public Metabolizer(int levelCount, RxnMolecule[] reactions, boolean runInMemory, boolean generatingSubstrates)
            throws MetabolizerException {
        this.levelCount = levelCount;
        this.generatingSubstrates = generatingSubstrates;
        setRunInMemory(runInMemory);
        setReactions(reactions);
        initialize();
    }

    /**
     * Constructor for Metabolizer. If runInMemory is true, a memory storage is used for the substrates and
     * metabolites.
     * @param levelCount
     * @param reactions
     */
    public Metabolizer(int levelCount, RxnMolecule[] reactions, boolean runInMemory, boolean generatingSubstrates,
    ProgressMonitor progressMonitor) throws MetabolizerException {
        this.levelCount = levelCount;
        this.generatingSubstrates = generatingSubstrates;
        this.progressMonitor = progressMonitor;
        setRunInMemory(runInMemory);
        setReactions(reactions);
        initialize();
    }

    /**
     * Constructor for Metabolizer.
     * @param levelCount The levelcount parameter.
     * @param reactions The applied reactions.
     * @param termCondition If the generation is depends on a term condition then termConditon string is not null.
     * @param temporaryStorage Temporary file or memory storage for the substrates and metabolites.
     * @throws MetabolizerException
     */
    public Metabolizer(int levelCount, RxnMolecule[] reactions, String termCondition,
            MetabolizerTemporaryStorage temporaryStorage) throws MetabolizerException {
        this.levelCount = levelCount;
        this.termCondition = termCondition;
        this.temporaryStorage = temporaryStorage;
        setReactions(reactions);
        initialize();
    }

    /**
     * Constructor for Metabolizer.
     * @param levelCount The levelcount parameter.
     * @param reactions The applied reactions.
     * @param termCondition If the generation is depends on a term condition then termConditon string is not null.
     * @param temporaryStorage Temporary file or memory storage for the substrates and metabolites.
     * @throws MetabolizerException
     */
    public Metabolizer(int levelCount, RxnMolecule[] reactions, String termCondition,
    MetabolizerTemporaryStorage temporaryStorage, ProgressMonitor progressMonitor) throws MetabolizerException {
        this.levelCount = levelCount;
        this.termCondition = termCondition;
        this.temporaryStorage = temporaryStorage;
        this.progressMonitor = progressMonitor;
        setReactions(reactions);
        initialize();
    }

    /**
     * Constructor for Metabolizer with the given temporary storage for the substrates and metabolites.
     * @param levelCount The levelcount parameter.
     * @param reactions The applied reactions.
     * @param temporaryStorage Temporary file or memory storage for the substrates and metabolites.
     * @throws MetabolizerException
     */
    public Metabolizer(int levelCount, RxnMolecule[] reactions, MetabolizerTemporaryStorage temporaryStorage)
            throws MetabolizerException {
        this.levelCount = levelCount;
        this.temporaryStorage = temporaryStorage;
        setReactions(reactions);
        initialize();
    }

    /**
     * Constructor for Metabolizer with the given temporary storage for the substrates and metabolites.
     * @param levelCount The levelcount parameter.
     * @param reactions The applied reactions.
     * @param temporaryStorage Temporary file or memory storage for the substrates and metabolites.
     * @throws MetabolizerException
     */
    public Metabolizer(int levelCount, RxnMolecule[] reactions, MetabolizerTemporaryStorage temporaryStorage,
    ProgressMonitor progressMonitor) throws MetabolizerException {
        this.levelCount = levelCount;
        this.temporaryStorage = temporaryStorage;
        this.progressMonitor = progressMonitor;
        setReactions(reactions);
        initialize();
    }

    /**
     * Constructor for Metabolizer. If runInMemory is true, a memory storage is used, otherwise you must set a
     * temporary storage for the substrates and metabolites.
     * @param levelCount The levelcount parameter.
     * @param reactions The applied reactions.
     * @param termCondition If the generation is depends on a term condition then termConditon string is not null.
     * @param runInMemory If true, the substrates and metabolites are stored in memory.
     * @throws MetabolizerException
     */
    public Metabolizer(int levelCount, RxnMolecule[] reactions, String termCondition, boolean runInMemory)
            throws MetabolizerException {
        this.levelCount = levelCount;
        this.termCondition = termCondition;
        setRunInMemory(runInMemory);
        setReactions(reactions);
        initialize();
    }

    /**
     * Constructor for Metabolizer. If runInMemory is true, a memory storage is used, otherwise you must set a
     * temporary storage for the substrates and metabolites.
     * @param levelCount The levelcount parameter.
     * @param reactions The applied reactions.
     * @param termCondition If the generation is depends on a term condition then termConditon string is not null.
     * @param runInMemory If true, the substrates and metabolites are stored in memory.
     * @throws MetabolizerException
     */
    public Metabolizer(int levelCount, RxnMolecule[] reactions, String termCondition, boolean runInMemory,
    ProgressMonitor progressMonitor) throws MetabolizerException {
        this.levelCount = levelCount;
        this.termCondition = termCondition;
        this.progressMonitor = progressMonitor;
        setReactions(reactions);
        setRunInMemory(runInMemory);
        initialize();
    }

    /**
     * Constructor for Metabolizer. If runInMemory is true, a memory storage is used for the substrates and
     * metabolites.
     * @param levelCount
     * @param reactions
     */
    public Metabolizer(int levelCount, RxnMolecule[] reactions, boolean runInMemory) throws MetabolizerException {
        this.levelCount = levelCount;
        setRunInMemory(runInMemory);
        setReactions(reactions);
        initialize();
    }

    /**
     * Constructor for Metabolizer. If runInMemory is true, a memory storage is used for the substrates and
     * metabolites.
     * @param levelCount
     * @param reactions
     */
    public Metabolizer(int levelCount, RxnMolecule[] reactions, boolean runInMemory, ProgressMonitor progressMonitor)
            throws MetabolizerException {
        this.levelCount = levelCount;
        this.progressMonitor = progressMonitor;
        setRunInMemory(runInMemory);
        setReactions(reactions);
        initialize();
    }

    /**
     * Constructor for Metabolizer. If runInMemory is true, a memory storage is used for the substrates and
     * metabolites. In this case you have a task to set the array of reactions.
     * @param levelCount
     */
    public Metabolizer(int levelCount, boolean runInMemory) {
        this.levelCount = levelCount;
        setRunInMemory(runInMemory);
    }

    /**
     * Constructor for Metabolizer. If runInMemory is true, a memory storage is used for the substrates and
     * metabolites. In this case you have a task to set the array of reactions.
     * @param levelCount
     */
    public Metabolizer(int levelCount, boolean runInMemory, ProgressMonitor progressMonitor) {
        this.levelCount = levelCount;
        this.progressMonitor = progressMonitor;
        setRunInMemory(runInMemory);
    }

    /**
     * Constructor for Metabolizer. If runInMemory is true, a memory storage is used for the substrates and
     * metabolites. In this case you have a task to set the array of reactions.
     */
    public Metabolizer(boolean runInMemory, ProgressMonitor progressMonitor){
        this.progressMonitor = progressMonitor;
        setRunInMemory(runInMemory);
    }

    /**
     * Constructor for Metabolizer. If runInMemory is true, a memory storage is used for the substrates and
     * metabolites. In this case you have a task to set the array of reactions.
     */
    public Metabolizer(boolean runInMemory){
        setRunInMemory(runInMemory);
    }

    /**
     * Initialize a metabolizer.
     */
    private void initialize() throws MetabolizerException{
        if (temporaryStorage != null){
            initializeTemporaryStorage();
        }
        if (termCondition != null && !termCondition.equalsIgnoreCase("")){
            try{
                Evaluator evaluator = new Evaluator(); 
                evaluator.setLicenseEnvironment(LICENSE_ENVIRONMENT_FOR_INTERNAL_REACTOR_USE);
                this.chemJEP = evaluator.compile(termCondition, MolContext.class);
            }
            catch (ParseException pe){
                throw new MetabolizerException(pe);
            }
            this.molContext = new MolContext();
        }
    }

    private void initializeTemporaryStorage() throws MetabolizerException{
        try{
            substrateImporter = temporaryStorage.getImporter();
            metabolitExporter = temporaryStorage.getExporter();
        } catch (MetabolizerIOException mie){
            throw new MetabolizerException(mie);
        }
    }

    /**
     * Sets a new progress monitor.
     * @param progressMonitor
     */
    public void setProgressMonitor(ProgressMonitor progressMonitor){
        isProgressMonitorSetForCalculation = false;
        this.progressMonitor = progressMonitor;
    }

    /**
     * If true the metabolizer has more levels.
     * @return
     */
    public boolean hasMoreLevel(){
        // The iteration runs levels 0 through levelCount, so it finishes only when the counter
        // reaches levelCount + 1. A counter set beyond that by hand never stops.
        return levelIterator != levelCount + 1;
    }

    /**
     * If true the current level ended.
     * @return
     */
    public boolean isCurrentLevelEnded(){
        // In validation mode the level ends once every needed SMILES has been seen, or after more
        // than 10000 reactions, which puts a limit on unbounded searches.
        if( isValidating && (neededMetaboliteSmiles.isEmpty() || reactionCount > 10000) ){
            return true;
        }
        boolean currentLevelEnded;
        try{
            currentLevelEnded = !substrateImporter.hasNext();
        } catch (MetabolizerIOException mie){
            // An importer error is treated as the end of the level instead of being passed on.
            currentLevelEnded = true;
        }
        return currentLevelEnded; 
    }

    /**
     * You can use this function to get the generated molecules one by one. The metabolites of the returned
     * substrate are written to the MetabolizerExporter.
     * @return
     */
    public Molecule[] next() throws MetabolizerException{
        verifyTemporaryStorage();
        return calculate();
    }

    private void verifyTemporaryStorage() throws MetabolizerException{
        if (substrateImporter == null || metabolitExporter == null || temporaryStorage == null){
            throw new MetabolizerException(
                    "No MetabolizerTemporaryStorage has been set, or storage is incorrect");
        }
    }

    /**
     * Calculate the metabolites.
     * @throws MetabolizerException
     */
    private Molecule[] calculate() throws MetabolizerException {
        try {
            checkLicense();
        } catch (LicenseException e) {
            throw new MetabolizerException(e);
        }
        if (progressMonitor != null && !isProgressMonitorSetForCalculation){
            isProgressMonitorSetForCalculation = true;
            progressMonitor.init(progressLength);
            // Each level gets an equal share of the 100 progress steps. When substrates are
            // generated there are levelCount + 1 levels, otherwise levelCount. Example: levelCount
            // 3 with substrates gives 100 / 4 = 25 per level; without substrates, 100 / 3 = 33.
            progressLevelLength = (int) (progressLength / (generatingSubstrates ? (float) (levelCount + 1) : levelCount));
        }
        Molecule[] results = null;
        ArrayList<Molecule> resultList = new ArrayList();
        try{
            // With -g the first level only generates metabolites. skipLevel reacts all original
            // substrates and moves to level 1, so they are never returned.
            if (levelIterator == 0 && !generatingSubstrates){
                skipLevel();
            }
            // The loop exits after one substrate, because results becomes non-null. Each next()
            // call therefore handles exactly one stored molecule.
            while (results == null && !isCurrentLevelEnded() ){
                substrateReaction = readSubstrate();
                if(isValidating){
                    // A stored reaction covers both its reactants and products, so all of them
                    // count as found metabolites.
                    if(substrateReaction instanceof RxnMolecule){
                        for (int i = 0; i < ((RxnMolecule) substrateReaction).getProductCount(); i++) {
                            neededMetaboliteSmiles.remove (((RxnMolecule) substrateReaction).getProduct(i).toFormat("smiles:u"));
                        }
                        for (int i = 0; i < ((RxnMolecule) substrateReaction).getReactantCount(); i++) {
                            neededMetaboliteSmiles.remove (((RxnMolecule) substrateReaction).getReactant(i).toFormat("smiles:u"));
                        }
                    }
                    else{
                        neededMetaboliteSmiles.remove (substrateReaction.toFormat("smiles:u"));
                    }
                }
                if(levelIterator == levelCount){
                    // Last level: the substrate is returned without running the reactions, so
                    // metabolites from this level are never exported and the tree stops at
                    // levelCount.
                    results = new Molecule[] { substrateReaction };
                }
                else{
                    // Reactions run only below the last level. Metabolites go to the exporter for
                    // the next level, and the caller still gets back just the substrate or its
                    // input reaction.
                    calculateMetabolites(resultList);
                    results = new Molecule[] { substrateReaction };
                }
                if (progressMonitor != null)
                    setProgressValue();
            }
            // The monitor is closed only after the last substrate of the last level has been
            // handled.
            if (!(hasMoreLevel()) && isCurrentLevelEnded()){
                if (progressMonitor != null)
                    progressMonitor.close();
            }
            return results;
        } catch (MetabolizerIOException mie){
            results = null;
            throw new MetabolizerException(mie);
        }
    }

    /**
     * When the stored item is a reaction, its first product is the substrate, and the reaction's
     * properties are copied onto it so codes, levels and parents carry over.
     */
    private Molecule readSubstrate() throws MetabolizerIOException{
        substrateReaction = substrateImporter.next();
        if (substrateReaction instanceof RxnMolecule){
            substrate = ((RxnMolecule) substrateReaction).getProduct(0);
            String[] keys = substrateReaction.properties().getKeys();
            for (int i = 0; i < keys.length; i++){
                substrate.setProperty(keys[i], substrateReaction.getProperty(keys[i]));
            }
        }
        else{
            substrate = (Molecule) substrateReaction;
        }
        // Computes the ring set before the reactors match against the substrate.
        substrate.getSSSR();
        substrateIterator++;
        return substrateReaction;
    }

    private void skipLevel() throws MetabolizerException, MetabolizerIOException{
        List<Molecule> resultList = new ArrayList();
        while (substrateImporter.hasNext()){
            readSubstrate();
            calculateMetabolites(resultList);
        }
        nextLevel();
    }

    private void calculateMetabolites(List<Molecule> resultList) throws MetabolizerException, MetabolizerIOException{
        boolean excluded = false;
        // Molecules marked IGNORED by the pathway cutoff are not reacted further, but only while a
        // tolerance is set. With tolerance 0 the flag is disregarded.
        if (metabolicPathwayTolerance == 0.0f || substrate.getProperty("IGNORED") == null){
            String parents = substrate.getProperty("PARENTS");
            String substrateSmiles = substrate.toFormat("smiles:u");
            // PARENTS is a "|"-separated list of ancestor SMILES. Products that equal an ancestor
            // are dropped, which stops the search from cycling back to an earlier molecule.
            List<String> parentList = parents == null ? new ArrayList() : Arrays.asList(parents.split("\\|"));
            for (int reactorIterator = 0; reactorIterator < reactors.length; reactorIterator++){
                try{
                    reactors[reactorIterator].setReactant(substrate);
                    int izomerCount = 1;
                    Molecule[] products;
                    // react() is called until it returns null, giving one product set per matching
                    // site. izomerCount numbers only the sets that gave at least one product that
                    // was kept.
                    while ((products = reactors[reactorIterator].react()) != null){
                        reactionCount++;
                        boolean newIzomer = false;
                        for (int i = 0; i < products.length; i++){
                            excluded = false;
                            if (molContext != null){
                                molContext.setMolecule(products[i]);
                                try{
                                    // The termination condition being true removes the product, so
                                    // it is neither recorded nor reacted further.
                                    excluded = chemJEP.evaluate_boolean(molContext);
                                } catch (ParseException pe){
                                    throw new MetabolizerException(pe);
                                }
                            }
                            // Hydrogens are made implicit before SMILES generation so the
                            // comparison against the exclusion list and the ancestors uses the
                            // same form.
                            products[i].implicitizeHydrogens(511);
                            String productSmiles = products[i].toFormat("smiles:u");
                            if (isExcludeNeeded)
                                excluded = excluded ||  excludedMetaboliteSmiles.contains(productSmiles);
                            
                            if (!excluded && !(parentList.contains(productSmiles))){
                                newIzomer = true;
                                RxnMolecule reaction = new RxnMolecule();
                                reaction.addComponent(substrate, 0);
                                reaction.addComponent(products[i], 1);
                                String parentCode = substrate.getProperty("Synthesis Code");
                                String reactionCode = reactions[reactorIterator].getProperty("Synthesis Code");
                                // Code format is reaction(parentCode):isomer/productIndex.
                                // Example: the 3rd reaction without its own code, second kept set,
                                // first product: "rxn3(substrate1):2/1".
                                if (reactionCode == null || reactionCode.equalsIgnoreCase(""))
                                    reaction.setProperty("Synthesis Code", "rxn" + (reactorIterator + 1) + "("
                                            + parentCode + ")" + ":" + izomerCount + "/" + (i + 1));
                                else
                                    reaction.setProperty("Synthesis Code", reactionCode + "(" + parentCode
                                        + ")" + ":" + izomerCount + "/" + (i + 1));
                                reaction.setProperty("METABOLIZER_PARENTSYNTHESISCODE", parentCode);
                                // The level is one more than the substrate's stored level. Without
                                // a stored level the current level counter is used.
                                reaction.setProperty("METABOLIZER_SYNTHESISLEVEL",
                                        substrate.getProperty("METABOLIZER_SYNTHESISLEVEL") == null ? String
                                                .valueOf(levelIterator) : String.valueOf(Integer.valueOf(substrate
                                                .getProperty("METABOLIZER_SYNTHESISLEVEL")).intValue() + 1));
                                reaction.setProperty("SPEED_CATEGORY", reactions[reactorIterator]
                                        .getProperty("SPEED_CATEGORY") == null ? "0" : reactions[reactorIterator]
                                        .getProperty("SPEED_CATEGORY"));
                                reaction.setProperty("METABOLIC_TREE_COUNT", substrate.getProperty("METABOLIC_TREE_COUNT"));
                                String reactionParents;
                                // The substrate's SMILES is added to the end of the ancestor chain
                                // with a trailing "|", which matches the split used above.
                                if (parents == null)
                                    reactionParents = substrateSmiles + "|";
                                else
                                    reactionParents = parents.concat(substrateSmiles + "|");
                                reaction.setProperty("PARENTS", reactionParents);
                                reaction.clean(2, null);
                                resultList.add(reaction);
                            }
                        }
                        if (newIzomer)
                            ++izomerCount;
                    }
                } catch (ReactionException re){
                    throw new MetabolizerException(
                            "Error while executing reaction #" 
                            + reactorIterator
                            + (reactions[reactorIterator].getProperty("NAME")==null?"":(
                                    " name: "+ reactions[reactorIterator].getProperty("NAME"))),
                            re);
                } catch (LicenseException le){
                    throw new MetabolizerException(
                            "Error while executing reaction #" 
                            + reactorIterator
                            + (reactions[reactorIterator].getProperty("NAME")==null?"":(
                                    " name: "+ reactions[reactorIterator].getProperty("NAME"))),
                            le);
                }
            }

            // Dominance is skipped in validation mode, when nothing was produced, or when the
            // library test reported that it can't be calculated.
            if (!isValidating && resultList.size() > 0 && calculateDominance){
                MetabolizerCalculator.getInstance().calculateDominance(
                        substrateReaction, resultList.toArray(new Molecule[resultList.size()]));
                if (metabolicPathwayTolerance > 0.0f){
                    float maxProduction = 0.0f;
                    float currentProduction;
                    String prod;
                    Iterator<Molecule> iterator = resultList.iterator();
                    Molecule molecule;
                    while (iterator.hasNext()){
                        molecule = iterator.next();
                        prod = molecule.getProperty("PRODUCTION");
                        currentProduction = prod == null ? 0 : Float.parseFloat(prod);
                        if (maxProduction < currentProduction){
                            maxProduction = currentProduction;
                        }
                    }
                    // Cutoff relative to the best product. Example: max 0.8 and tolerance 0.25
                    // give 0.2, so a product at 0.5 (gap 0.3) is marked IGNORED and one at 0.7 is
                    // kept. Dominance is then recalculated with the marks in place.
                    float tolerance = maxProduction * metabolicPathwayTolerance;
                    iterator = resultList.iterator();
                    while (iterator.hasNext()){
                        molecule = iterator.next();
                        prod = molecule.getProperty("PRODUCTION");
                        currentProduction = prod == null ? 0 : Float.parseFloat(prod);
                        if (maxProduction - currentProduction > tolerance){
                            molecule.setProperty("IGNORED", "TRUE");
                        }
                    }
                    MetabolizerCalculator.getInstance().calculateDominance(
                            substrateReaction, resultList.toArray(new Molecule[resultList.size()]));
                }
            }

            // resultList is shared across calls in skipLevel, so earlier substrates' metabolites
            // are exported again there.
            Iterator<Molecule> iterator = resultList.iterator();
            while (iterator.hasNext()){
                metabolitExporter.export(iterator.next());
            }

        }
    }

    private void setProgressValue() throws MetabolizerException{
        try{
            // Level offset plus the fraction of this level's substrates already read. The
            // reactions.length factors cancel, so the fraction is substrateIterator /
            // moleculeCount. Example: level 2 of 25-step levels with 5 of 10 substrates read gives
            // 50 + 12 = 62. Without generated substrates the offset counts from level 1, because
            // level 0 is skipped.
            progressMonitor.set(progressLevelLength * (generatingSubstrates ? levelIterator : levelIterator - 1)
            		+ (int) ((float) substrateIterator * reactions.length / ((float) substrateImporter
                    .getMoleculeCount() * reactions.length) * progressLevelLength));
        } catch (MetabolizerIOException mie){
            throw new MetabolizerException(mie);
        }
    }
    /**
     * Go to the next level. The Temporary storage do not store the substrates of the actually generated metabolites,
     * after nextLevel the metabolites will the substrates and 
     * new metabolites will be generated.
     * @throws MetabolizerException
     */
    public void nextLevel() throws MetabolizerException{
        reset();
        levelIterator++;
    }

    /**
     * The storage swaps roles: what the exporter wrote becomes the importer's input for the next
     * iteration. Both must be closed before newIteration.
     */
    private void reset() throws MetabolizerException{
        verifyTemporaryStorage();
        try{
            substrateImporter.close();
            metabolitExporter.close();

            temporaryStorage.newIteration();

            substrateImporter = temporaryStorage.getImporter();
            metabolitExporter = temporaryStorage.getExporter();

            substrate = null;
            substrateIterator = 0;
        } catch (MetabolizerIOException mie){
            throw new MetabolizerException(mie);
        }
    }

    /**
     * Setting a new array of reactions. This function resets the reactors of the Metabolizer for a new calculation,
     * but not cleans the temporary storage.
     * @param reactions
     * @throws MetabolizerException
     */
    public void setReactions(RxnMolecule[] reactions) throws MetabolizerException{
        // Reinitializing the monitor forces calculate() to set it up again with the level-based
        // length.
        if (progressMonitor != null){
            isProgressMonitorSetForCalculation = false;
            progressMonitor.init(reactions.length);
        }
        this.reactors = new Reactor[reactions.length];
        this.reactions = new RxnMolecule[reactions.length];
        for (int i = 0; i < reactions.length; i++){
            // Reactions are cloned, so the caller's array and molecules are not tied to the
            // reactors.
            this.reactions[i] = (RxnMolecule) reactions[i].cloneMolecule();
            this.reactions[i].getSSSR();
            this.reactors[i] = new Reactor();
            reactors[i].setLicenseEnvironment(LICENSE_ENVIRONMENT_FOR_INTERNAL_REACTOR_USE);
            try{
                reactors[i].setReaction(this.reactions[i]);
            } catch (ReactionException e){
                // On failure the reactors are set to null, and any later calculation fails until
                // valid reactions are set.
                this.reactors = null; 
                throw new MetabolizerException(
                        "Error while initilaize reaction #" 
                        + i
                        + (reactions[i].getProperty("NAME")==null?"":(
                                " name: "+ reactions[i].getProperty("NAME"))),
                        e);
            }
            if (progressMonitor != null){
                progressMonitor.set(i);
            }
        }
        if (progressMonitor != null){
            progressMonitor.close();
        }
        LibraryTester libraryTester = new LibraryTester();
        int status = libraryTester.testLibrary(reactions);
        // 2: faulty library, 1: dominance can't be calculated, 0: ok
        if (status == 2){
            this.reactors = null;
            throw new MetabolizerException(
                    "Error while initialize reactions.\n"
                    + libraryTester.getMessage());
        }
        else if (status == 1){
            calculateDominance = false;
        }
        else if (status == 0){
            calculateDominance = true;
        }
    }

    /**
     * Set a new array of substrates. This is basically a new level for the calculation.
     * @param substrates
     * @throws MetabolizerException
     */
    public void setSubstrates(Molecule[] substrates) throws MetabolizerException{
        // Substrates are written to the exporter between two resets. The first reset clears the
        // old run; the second makes them the importer's input for level 0.
        if (progressMonitor != null){
            isProgressMonitorSetForCalculation = false;
            progressMonitor.init(substrates.length);
        }
        reactionCount = 0;
        levelIterator = 0;
        reset();
        int i = 0;
        try{
            for (; i < substrates.length; i++){
                // Missing tracking properties are filled with defaults: a sequential substrate
                // code, level 0, and a tree id equal to the synthesis code.
                if (substrates[i].getProperty("Synthesis Code") == null)
                    substrates[i].setProperty("Synthesis Code", "substrate"
                            + SynthesisIdSequencer.getInstance().getNextIndex(1));
                if (substrates[i].getProperty("METABOLIZER_SYNTHESISLEVEL") == null)
                    substrates[i].setProperty("METABOLIZER_SYNTHESISLEVEL", String.valueOf(0));
                if (substrates[i].getProperty("METABOLIC_TREE_COUNT") == null)
                    substrates[i].setProperty("METABOLIC_TREE_COUNT", substrates[i].getProperty("Synthesis Code"));
                // The substrates are changed in place: hydrogens are made implicit and coordinates
                // cleaned before export.
                substrates[i].implicitizeHydrogens(511);
                substrates[i].clean(2, null);
                metabolitExporter.export(substrates[i]);
                if (progressMonitor != null)
                    progressMonitor.set(i);
            }
            if (progressMonitor != null)
                progressMonitor.close();
        } catch (MetabolizerIOException mie){
            throw new MetabolizerException("Error while setting substrates.", mie);
        }
        reset();
    }

    /**
     * Return with the levelcount parameters of Metabolizer.
     * @return
     */
    public int getLevelCount(){
        return levelCount;
    }
    /**
     * Get the level iterator value.
     * @return
     */
    public int getLevelCounter(){
        return levelIterator;
    }
    /**
     * Get the subtsrate iterator value.
     * @return
     */
    public int getSubstrateCounter(){
        return substrateIterator;
    }

    /**
     * Set a new level count and reset the level iterator.
     * @param levelCount
     */
    public void setLevelCount(int levelCount){
        this.levelCount = levelCount;
        levelIterator = 0;
    }

    /**
     * Return with the term condition of this Metabolizer.
     * @return
     */
    public String getTermCondition(){
        return termCondition;
    }

    /**
     * Set a new termCondition.
     * @param termCondition
     */
    public void setTermCondition(String termCondition) throws MetabolizerException{
        // An empty or null condition turns evaluation off. molContext being null is what
        // calculateMetabolites checks.
        if (termCondition == null || termCondition.equals("")){
            this.molContext = null;
            this.chemJEP = null;
        }
        else{
            try{
                Evaluator evaluator = new Evaluator();
                evaluator.setLicenseEnvironment(LICENSE_ENVIRONMENT_FOR_INTERNAL_REACTOR_USE);
                this.chemJEP = evaluator.compile(termCondition, MolContext.class);
            } catch (ParseException pe){
                throw new MetabolizerException(pe);
            }
            this.molContext = new MolContext();
        }
        this.termCondition = termCondition;
    }

    /**
     * Set the temporary storage to run in memory or not. If runInMemory is switched on, a new memory storage is
     * created and its importer and exporter are opened.
     * @param runInMemory
     */
    public void setRunInMemory(boolean runInMemory){
        // The call only acts on a change of value. Turning memory storage off keeps the existing
        // storage and streams.
        if (this.runInMemory != runInMemory){
            this.runInMemory = runInMemory;
            if (runInMemory){
                try{
                    this.temporaryStorage = new MetabolizerTemporaryMemoryStorage();
                    substrateImporter = temporaryStorage.getImporter();
                    metabolitExporter = temporaryStorage.getExporter();
                } catch (MetabolizerIOException e){
                    substrateImporter = null;
                    metabolitExporter = null;
                }
            }
        }
    }

    /**
     * Get the generatingSubstrates value.
     * @return
     */
    public boolean isGeneratingSubstrates(){
        return generatingSubstrates;
    }

    /**
     * Sets the generatingSubstrates value.
     * @param generatingSubstrates
     */
    public void setGeneratingSubstrates(boolean generatingSubstrates){
        this.generatingSubstrates = generatingSubstrates;
    }

    /**
     * Set a new temporary storage for the substrates and metabolites.
     * @param temporaryStorage
     */
    public void setTemporaryStorage(MetabolizerTemporaryStorage temporaryStorage) throws MetabolizerException{
        this.temporaryStorage = temporaryStorage;
        initializeTemporaryStorage();
    }

    /**
     * Closing the temporary storage.
     * @throws MetabolizerException 
     */
    public void closeTemporaryStorage() throws MetabolizerException{
        if (temporaryStorage != null){
            try{
                temporaryStorage.close();
            } catch (MetabolizerIOException mie){
                throw new MetabolizerException(mie);
            }
        }
    }

    /**
     * Get the stored substrates for the current level.
     * @return
     */
    public long getCurrentLevelLength() throws MetabolizerException{
        verifyTemporaryStorage();
        try{
            return substrateImporter.getMoleculeCount();
        } catch (MetabolizerIOException mie){
            throw new MetabolizerException(mie);
        }
    }

    /**
     * Retrun the metabolicPathwayTolerance parameter.
     * @return
     */
    public float getMetabolicPathwayTolerance(){
        return metabolicPathwayTolerance;
    }

    /**
     * Set a new metabolic pathway tolerance. If the new metabolicPathwayTolerance value greater than zero the
     * metabolizer calculate metabolic cut off.
     * @param metabolicPathwayTolerance
     */
    public void setMetabolicPathwayTolerance(float metabolicPathwayTolerance){
        this.metabolicPathwayTolerance = metabolicPathwayTolerance;
    }

    public void setExcludedMetabolites(Molecule[] molecules){
        excludedMetaboliteSmiles.clear();
        // Setting null or empty clears the list and turns the exclusion check off.
        if (molecules == null || molecules.length == 0){
            isExcludeNeeded = false;
            return;
        }
        isExcludeNeeded = true;
        for (int i = 0; i < molecules.length; i++) {
            excludedMetaboliteSmiles.add(molecules[i].toFormat("smiles:u"));
        }
    }

    public void setNeededMetabolites(Molecule[] molecules){
        
        neededMetaboliteSmiles.clear();
        if(molecules != null){
            // Any non-null array, even an empty one, starts validation. An empty set ends each
            // level at once.
            isValidating = true;
            for (int i = 0; i < molecules.length; i++) {
                if(molecules[i] instanceof RxnMolecule){
                    RxnMolecule reaction = (RxnMolecule) molecules[i];
                    for (int j = 0; j < reaction.getReactantCount(); j++) {
                        neededMetaboliteSmiles.add(reaction.getReactant(j).toFormat("smiles:u"));
                    }
                    for (int j = 0; j < reaction.getProductCount(); j++) {
                        neededMetaboliteSmiles.add(reaction.getProduct(j).toFormat("smiles:u"));
                    }
                }
                else{
                    try {
                        neededMetaboliteSmiles.add(molecules[i].toFormat("smiles:u"));
                    } catch (Exception e) {
                        isValidating = false;
                        return;
                    }
                }
            }
            // Validation sets the reactors to ignore rules (setIgnoreRules(2)).
            ignoreSelectivity();
        }
        else{
            isValidating = false;
        }
    }

    public void ignoreSelectivity() {
        // Needs reactions to be set first, or it fails with a null array.
        for (int i = 0; i < reactors.length; i++) {
            reactors[i].setIgnoreRules(2);
        }
    }
    
    public Set<String> getNeededMetaboliteSmiles(){
        return neededMetaboliteSmiles;
    }

    /**
     * Simply start the Metabolizer from the command line.
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception{

        // print help
        if (args.length == 0){
            printHelp();
            return;
        }

        // check switches
        Set<String> set = new HashSet<String>();
        for (int i = 0; i < args.length; i++){
            if (args[i].startsWith("-")){
                if (isSwitchCorrect(args[i]))
                    set.add(args[i]);
                else{
                    printHelp();
                    return;
                }
            }
        }
        // -r is the only required switch. Without it reactions would stay null.
        if (args.length > 0 && !containsAllNeededSwitch(set)){
            printHelp();
            return;
        }

        // create defaults
        int levelCount = 1;
        RxnMolecule[] reactions = null;
        OutputStream outputStream = System.out;
        InputStream inputStream = System.in;
        String outputType = "reaction";
        String outputFormat = "smiles:q"
            + "TSynthesis Code"
            +":METABOLIZER_SYNTHESISLEVEL"
            +":METABOLIZER_PARENTSYNTHESISCODE"
            +":SPEED_CATEGORY"
            +":CHILDDEPTH"
            +":PRODUCTION"
            +":ACCUMULATION"
            +":TRANSMISSIVITY"
            +":STABILITY"
            +":PARENTS"
            +":METABOLIC_TREE_COUNT";
        OutputStream logStream = System.err;
        boolean generatingSubstrates = true;
        boolean runInMemory = true;
        boolean generateMajorMetabolites = false;
        boolean generateChildDepth = true;
        float metabolicPathTolerance = 0.0f;
        float tolerance = 0.0f;
        String terminationCondition = null;
        String excludedMoleculesFilePath = null;
        String neededMoleculesFilePath = null;
        String reactionFile = null;
        // set PARAMETERS
        for (int i = 0; i < args.length; i++){
            // Arguments that take a value read args[i + 1] and skip it. A trailing switch with no
            // value throws an index exception.
            if (args[i].equals("-r")){
                File library = new File(args[i + 1]);
                if (!library.exists()){
                    System.err.println("Error: reaction library file does not exists");
                    return;
                }
                try{
                    List<Molecule> list = readMoleculesToList(new FileInputStream(library));
                    reactions = list.toArray(new RxnMolecule[list.size()]);
                } catch (IOException ioe){
                    System.err.println("Error: can't read reaction library file");
                    ioe.printStackTrace(System.err);
                    return;
                }
                i++;
            } else if (args[i].equals("-n")){
                levelCount = Integer.parseInt(args[i + 1]);
                i++;
            } else if (args[i].equals("-o")){
                try{
                    outputStream = new FileOutputStream(args[i + 1]);
                } catch (FileNotFoundException e){
                    System.err.println("Error: can't open output file");
                    System.exit(0);
                }
                i++;
            } else if (args[i].equals("-t")){
                outputType = args[i + 1].equals("product") ? "product" : "reaction";
                i++;
            } else if (args[i].equals("-f")){
                if (args[i + 1].equals("smiles")){
                    outputFormat = "smiles:q"
                        + "TSynthesis Code"
                        +":METABOLIZER_SYNTHESISLEVEL"
                        +":METABOLIZER_PARENTSYNTHESISCODE"
                        +":SPEED_CATEGORY"
                        +":CHILDDEPTH"
                        +":PRODUCTION"
                        +":ACCUMULATION"
                        +":TRANSMISSIVITY"
                        +":STABILITY"
                        +":PARENTS"
                        +":METABOLIC_TREE_COUNT";
                }
                else{
                    outputFormat = args[i + 1];
                }
                i++;
            } else if (args[i].equals("-l")){
                try{
                    logStream = new FileOutputStream(args[i + 1]);
                } catch (FileNotFoundException fnfe){
                    System.err.println("Warning: Could not write log file.");
                    logStream = System.err;
                }
                i++;
            } else if (args[i].equals("-g")){
                generatingSubstrates = false;
            } else if (args[i].equals("-G")){
                metabolicPathTolerance = Float.parseFloat(args[i + 1]);
                i++;
            } else if (args[i].equals("-M")){
                runInMemory = Boolean.valueOf(args[i + 1]).booleanValue();
                i++;
            } else if (args[i].equals("-m")){
                generateMajorMetabolites = true;
                tolerance = Float.parseFloat(args[i + 1]);
                i++;
            } else if (args[i].equals("-x")){
                terminationCondition = args[i + 1];
                i++;
            } else if (args[i].equals("-X")){
                generateChildDepth = false;
            } else if (args[i].equals("-E")){ i+=1;
                excludedMoleculesFilePath = args[i];
            } else if (args[i].equals("-N")){ i+=1;
                neededMoleculesFilePath = args[i];
            } else if (args[i].equals("-R")){ i+=1;
                reactionFile = args[i];
            } else{
                // Anything that is not a switch is read as a substrate file if one exists,
                // otherwise as literal molecule text, usually SMILES. A later argument replaces an
                // earlier one.
                File substrateFile = new File(args[i]);
                if (substrateFile.exists()){
                    try{
                        inputStream = new FileInputStream(substrateFile);
                    } catch (FileNotFoundException fnfe){
                        System.err.println("Error: can't read input file");
                        fnfe.printStackTrace(System.err);
                        return;
                    }
                }
                else{
                    inputStream = new ByteArrayInputStream(args[i].getBytes());
                }
            }
        }

        // run the metabolizer
        PrintWriter logWriter = new PrintWriter(logStream);
        MolImporter importer = null;
        MolExporter exporter = null;
        try{
            for (int j = 0; j < reactions.length; j++){
                // Clearing SELECTIVITY before construction means the library test runs on the
                // reactions without it.
                reactions[j].setProperty("SELECTIVITY", null);
            }
            Metabolizer metabolizer = runInMemory ? new Metabolizer(levelCount, reactions, runInMemory)
                    : new Metabolizer(levelCount, reactions, new MetabolizerTemporaryFileStorage());

            metabolizer.setGeneratingSubstrates(generatingSubstrates);
            metabolizer.setMetabolicPathwayTolerance(metabolicPathTolerance);
            if (terminationCondition != null)
            metabolizer.setTermCondition(terminationCondition);
            MetabolizerUtilities metabolizerUtilities = new MetabolizerUtilities();
            
            if (excludedMoleculesFilePath != null) {
                metabolizer.setExcludedMetabolites(readMoleculesToArray(new FileInputStream(excludedMoleculesFilePath)));
            }
            if (reactionFile != null){
                metabolizer.ignoreSelectivity();
                
                OutputStream outStream = new FileOutputStream(reactionFile + ".missing.metabolites.smiles");
                PrintWriter writer = new PrintWriter(outStream);
                // Reaction-check mode runs one level per recorded reaction and writes the
                // reactions whose product was not generated.
                metabolizer.setLevelCount(1);
                Molecule[] rxnList = readMoleculesToArray(new FileInputStream(reactionFile));
                for (int i = 0; i < rxnList.length; i++) {
                    RxnMolecule reaction = RxnMolecule.getReaction(rxnList[i]);
                    if(reaction != null){
                        Molecule substrate = reaction.getReactant(0);
                        String metbolite = reaction.getProduct(0).toFormat("smiles:u");
                        metabolizer.setSubstrates(new Molecule[]{substrate});
                        MetabolizerCalculator.getInstance().clear();
                        boolean found = false;
                        while (metabolizer.hasMoreLevel()) {
                            while (!metabolizer.isCurrentLevelEnded()){
                                Molecule[] metabolites = metabolizer.next();
                                for ( int j = 0; j < metabolites.length; j++) {
                                    // Substring matching, so a generated SMILES that contains the
                                    // expected one counts as found.
                                    if (metabolites[j].toFormat("smiles:u").contains(metbolite))
                                        found = true;
                                }
                            }
                            metabolizer.nextLevel();
                        }
                        if(!found){
                            writer.println(reaction.toFormat("smiles:u"));
                        }
                    }
                }
                writer.flush();
                writer.close();
                outStream.flush();
                outStream.close();
            }
            else if (neededMoleculesFilePath != null){

                File input = new File(neededMoleculesFilePath);
                File[] inputFiles;
                if(input.isDirectory()){
                    inputFiles = input.listFiles();
                }
                else{
                    inputFiles = new File[]{input};
                }
                for (int i = 0; i < inputFiles.length; i++) {
                    Molecule[] rxnList = readMoleculesToArray(new FileInputStream(inputFiles[i]));

                    metabolizer.setNeededMetabolites(rxnList);
                    // Validation starts from the first molecule read from each file. A file that
                    // failed validation only gets an empty ".error" marker.
                    if (metabolizer.isValidating){
                        metabolizer.setSubstrates(new Molecule[]{rxnList[0]});
                        metabolizerUtilities.generateMetabolites(metabolizer,
                            new File(inputFiles[i].getAbsoluteFile()+".tree.smiles"), outputFormat, outputType);
                        OutputStream tempOutputStream = new FileOutputStream(inputFiles[i].getAbsoluteFile()+"missing.metabolites.output.smiles");
                        PrintWriter writer = new PrintWriter(tempOutputStream);
                        for (String remainingMetaboliteSmiles: metabolizer.getNeededMetaboliteSmiles()) {
                            writer.write(remainingMetaboliteSmiles+"\n");
                        }
                        writer.flush();
                        tempOutputStream.close();
                    }
                    else{
                        new FileOutputStream(inputFiles[i].getAbsoluteFile()+".error").close();
                    }
                }
            }
            else{
                Molecule substrate = null;
                Molecule tempMol = null;
                boolean hasNext = true;
                try{
                    importer = new MolImporter(inputStream);
                } catch (IOException e){
                    System.err.println("Error: can't read input molecules");
                    e.printStackTrace(logWriter);
                    return;
                }
                try{
                    // The MolExporter is created only for the modes that use it. The plain mode
                    // writes directly to outputStream.
                    if (generateMajorMetabolites || generateChildDepth)
                        exporter = new MolExporter(outputStream, outputFormat);
                } catch (IOException e){
                    System.err.println("Error: can't write output");
                    e.printStackTrace(logWriter);
                    return;
                }
                // Skips leading molecules that fail to read, until one is read or the input ends.
                while (substrate == null && hasNext){
                    try{
                        tempMol = importer.read();
                        hasNext = tempMol != null;
                    } catch (IOException e1){
                        e1.printStackTrace(logWriter);
                        substrate = null;
                    }
                    substrate = tempMol;
                }
                while (substrate != null){
                    metabolizer.setSubstrates(new Molecule[] { substrate });
                    MetabolizerCalculator.getInstance().clear();
                    if (!(generateMajorMetabolites))
                        if (generateChildDepth)
                            metabolizerUtilities.generateMetabolitesWithChildDepth(
                                    metabolizer, exporter, outputFormat, outputType);
                        else
                            metabolizerUtilities.generateMetabolites(metabolizer, outputStream,
                                    outputFormat, outputType);
                    else
                        metabolizerUtilities.generateMajorMetabolites(metabolizer, exporter,
                                outputFormat, outputType, tolerance);
                    try{
                        substrate = importer.read();
                    } catch (IOException e){
                        e.printStackTrace(logWriter);
                        substrate = null;
                    }
                }
            }
            metabolizer.closeTemporaryStorage();
        } catch (MetabolizerException me){
            me.printStackTrace(logWriter);
        }
        logWriter.close();
        try{
            if (importer != null){
                importer.close();
            }
            if (exporter != null){
                exporter.close();
            }
            outputStream.flush();

            outputStream.close();
            inputStream.close();
        } catch (IOException ioe){
            // ignoring close exception;
        }
    }
    
    /**
     * Read the molecules of 'inputStream' into an array
     * @param inputStream The stream to read molecules from
     * @return The molecules stored in stream
     * @throws IOException
     */
    private static Molecule[] readMoleculesToArray(InputStream inputStream) throws IOException {
        List<Molecule> list = readMoleculesToList(inputStream);
        Molecule[] array = list.toArray(new Molecule[list.size()]);
        return array;
    }
    
    /**
     * Read the molecules of 'inputStream' into a List
     * @param inputStream The stream to read molecules from
     * @return The molecules stored in stream
     * @throws IOException
     */
    private static List<Molecule> readMoleculesToList(InputStream inputStream) throws IOException, MolFormatException {
        List<Molecule> list = new ArrayList<Molecule>();
        MolImporter importer = new MolImporter(inputStream);
        Molecule tempMol;
        while ((tempMol = importer.read()) != null){
            list.add(tempMol);
        }
        return list;
    }

    private static void printHelp(){
        System.out.println(HELP_TEXT);
    }

    private static boolean isSwitchCorrect(String switchString){

        return switchString.equals("-r") || switchString.equals("-n") || switchString.equals("-o")
                || switchString.equals("-t") || switchString.equals("-f") || switchString.equals("-l")
                || switchString.equals("-g") || switchString.equals("-G") || switchString.equals("-M")
                || switchString.equals("-m") || switchString.equals("-x") || switchString.equals("-X")
                || switchString.equals("-E") || switchString.equals("-N") || switchString.equals("-F")
                || switchString.equals("-R");
    }

    private static boolean containsAllNeededSwitch(Set<String> set){
        return set.contains("-r");
    }

    public boolean isLicensed(){
        return LicenseHandler.getInstance().isLicensed("Metabolizer", licenseEnviroment);
    }
    public void setLicenseEnvironment(String env){
        licenseEnviroment = env;
    }
    /**
     * Throws a LicenseException if Metabolizer is not licensed in the set environment. calculate()
     * wraps it, so each next() call fails.
     */
    private void checkLicense() throws LicenseException{
        LicenseHandler.getInstance().checkLicense("Metabolizer", licenseEnviroment);
    }
}
