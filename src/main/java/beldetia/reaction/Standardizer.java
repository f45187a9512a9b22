/*
 * Runs a configured, ordered list of standardization tasks over a molecule, a reaction or an
 * R-group structure, editing the given object in place and returning it. A constructor reads the
 * task list and init validates it; standardize then chooses a path by structure kind: R-group
 * level tasks, then the root and the members; reaction-level expansion, then each product and
 * reactant, then mapping; or the plain task loop of standardizeComponent. A task is marked applied
 * when the structure's getGrinvCC value changes across it, and an optional final clean runs after
 * the task loop. A changed-atom set, kept only while partial cleaning is on, is filled by several
 * editing steps, read by performClean and dropped at the end of every standardize call. The
 * optional old-to-new and new-to-old atom index arrays describe the last call only.
 */
package beldetia.reaction;

import beldetia.calculations.ElementalAnalyser;
import beldetia.checkers.AttachedDataChecker;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.RemoveAttachedDataFixer;
import beldetia.fixers.StructureFixer;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.calculations.ResonancePlugin;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.modules.AutoMapper;
import beldetia.marvin.modules.AutoMapperException;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.Environment;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.TemplateBasedClean;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.util.BondTable;
import beldetia.util.EnhStereoConverter;
import beldetia.util.NumberUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.Element;

/**
 * Performs structure standardization tasks (re-formatting, structure cleaning,
 * tautomerization/mesomerization etc.) on molecules, reactions and R-group
 * structures. The tasks are read from an XML configuration and are applied
 * sequentially in the order of the configuration.
 * <p>
 * If atom index query is switched on, the standardizer stores the atom index
 * correspondence of the last standardized structure: in the old2new array the
 * index is the original atom index and the value is the new index of the atom
 * or -1 if the atom does not exist anymore. In the new2old array the index is
 * the new atom index and the value is the original atom index or -1 if there
 * was no such atom.
 */

public class Standardizer implements Licensable, Serializable, beldetia.jep.Standardizer {
    /**
     * Group name symbolizing the query groups of a transformation.
     */
    public static final String GROUP_QUERY = "query";
    /**
     * Group name symbolizing the target groups of a transformation (the
     * products of query->target).
     */
    public static final String GROUP_TARGET = "target";

    /** set for clean on target arrays. */
    public static HashSet SET_TARGET = null;
    static {
        // Holds only GROUP_TARGET; the three-argument setFinalClean receives it as its default
        // groups argument.
        SET_TARGET = new HashSet();
        SET_TARGET.add(GROUP_TARGET);
    }

    /** Default abbreviation group file for abbreviation group substitution. */
    private static final String DEFAULT_ABBREVGROUP_FILE = "/beldetia/marvin/templates/default.abbrevgroup";

    /** Substitution map.*/
    private transient Hashtable<String, Molecule> abbrevGroups = null;

    /**
     * Passed with the product name to LicenseHandler by isLicensed and checkLicense;
     * setLicenseEnvironment replaces it.
     */
    private String licenseEnvironment = "";

    private static final String lineSep = System.getProperty("line.separator");
    /**
     * Appended after two line separators to the message of the LicenseException raised by
     * checkLicense(int), so the caller learns which tasks still run without a key; the exemption
     * itself is decided by the type numbers in checkLicense(int).
     */
    private static final String LICENSE_MSG = 
        "Action tasks:" + lineSep + 
        "Aromatize, Dearomatize, AddExplicitH, RemoveExplicitH, WedgeClean, "+ lineSep +
        "ConvertWedgeInterpretation do not require a license key." + lineSep +
        "Remove non-Action elements from Standardizer XML configuration and run again."; 

    /**
     * the final clean action id in the result attachment after cleaning.
     */
    public static final String  FINAL_CLEAN_ID = "FINAL_CLEAN";

    private static final Logger logger = Logger.getLogger(Standardizer.class.getName());
    
    /**
     * Read only by the constructors and init to obtain the task list; it is transient, so a copy
     * made by newInstance has it null, and init never runs again on that copy.
     */
    private transient StandardizerConfiguration   config         = null;
    /**
     * Task list in configuration order, fixed by init; its indexes are the ones reported by
     * getAppliedTaskIndexes.
     */
    private StandardizerData[] stdata         = null;
    /**
     * One flag per task plus a last slot for the final clean; reset at the start of each
     * standardize call and set when a task changes the structure's getGrinvCC value, with flags
     * accumulating over all components handled in that call.
     */
    private boolean[]           appliedTask    = null;
    /**
     * Final clean task built by setFinalClean, or null when none is set; it runs after the task
     * loop of every standardizeComponent call and owns the last slot of appliedTask.
     */
    private StandardizerData   cldata         = null;

    /**
     * Instance-wide template cleaner that performClean uses when the task carries none, ahead of
     * building one from cleanTemplates; being transient, it is null in a serialized copy.
     */
    private transient TemplateBasedClean         tbCleaner    = null;
    /**
     * Templates for template based cleaning when neither the task nor tbCleaner supplies a
     * cleaner; with all three absent a template clean throws.
     */
    private Molecule[]          cleanTemplates = null;

    /**
     * Helpers created lazily on the first task that needs them and reused afterwards; being
     * transient, a copy from newInstance creates them again on first use.
     */
    private transient TautomerizationPlugin tautomerizationPlugin = null;
    private transient ResonancePlugin       resonancePlugin       = null;
    private transient NumberUtil            numberUtil            = null;

    /**
     * When true, standardize creates changedAtomSet so editing steps can record touched atoms for
     * performClean; init sets it for a type 3 task with cleantype 1, and setFinalClean overwrites
     * it.
     */
    private boolean               partialClean =     false;
    /**
     * Atoms added or changed during the current standardize call; null while partial cleaning is
     * off and after every call, so each writer checks for null first.
     */
    private transient HashSet<MolAtom>      changedAtomSet     = null;  


    /**
     * Null makes every task active regardless of its groups; otherwise a task is active when its
     * groups contain any of these names, as decided in isActiveTask.
     */
    private String[] activeGroups = null;
    /**
     * Tasks that never run even if their group is active; membership is decided by
     * StandardizerData's equals and hashCode, and the entries come from separately read
     * configuration files.
     */
    private HashSet<StandardizerData> inactiveTasks = null;

    /**
     * When true, standardize fills old2new and new2old at the end of each call, so the arrays
     * always describe the most recently standardized structure.
     */
    private boolean atomIndexQuery = false;
    private int[] old2new = null;
    private int[] new2old = null;

    private transient AutoMapper autoMapper = null;

    /**
     * Set by each standardize call from RxnMolecule.getReaction; while true, neutralization tasks
     * are skipped for reaction components.
     */
    private boolean isReaction = false;

    /**
     * Checker and fixer are created on first use by performRemoveAttachedData and kept; both are
     * transient.
     */
    private transient StructureChecker attachedDataChecker = null;
    private transient StructureFixer attachedDataFixer = null;


    /**
     * creates a Standardizer instance by using the given configuration file.
     * 
     * @param configPath
     *            path of the configuration file.
     * @throws StandardizerException
     *             in case of parsing errors.
     */
    public Standardizer(final String configPath) throws StandardizerException {
        // init must follow read because it takes the task list from config and validates every
        // task type; a read error aborts construction before init runs.
        config = new StandardizerConfiguration();
        config.read(configPath);
        init();
    }

    /**
     * creates a Standardizer instance by using the given configuration file.
     * 
     * @param file
     *            the configuration file (XML).
     * @throws StandardizerException
     *             in case of parsing errors.
     */
    public Standardizer(final File file) throws StandardizerException {
        config = new StandardizerConfiguration();
        config.read(file);
        init();
    }

    /**
     * creates a Standardizer instance by using the given inputstream which
     * points to a configuration file.
     * 
     * @param inputStream
     *            the stream to read the configuration from.
     * @throws StandardizerException
     *             in case of parsing errors.
     */
    public Standardizer(final InputStream inputStream) throws StandardizerException {
        config = new StandardizerConfiguration();
        config.read(inputStream);
        init();
    }

    /**
     * creates a Standardizer instance by using the given Element.
     * 
     * @param configElement
     *            the XML element defining the structure cleaning task
     * @param dir
     *            the base directory of the inner datafiles, template files. This
     *            parameter defines a base directory from where these data files
     *            will be read from. Use 'null' if this parameter is of no
     *            practical use and the file names are canonical.
     * @throws StandardizerException
     *             in case of parsing errors.
     */
    public Standardizer(final Element configElement, final String dir) throws StandardizerException {
        config = new StandardizerConfiguration();
        config.read(configElement, dir);
        init();
    }

    /**
     * creates a Standardizer instance by using the given Element.
     * 
     * @param configElement
     *            the XML element defining the structure cleaning task
     * @throws StandardizerException
     *             in case of parsing errors.
     */
    public Standardizer(final Element configElement) throws StandardizerException {
        this(configElement, null);
    }
    
    /**
     * Makes a deep copy through a serialization round trip, copying the non-transient state such
     * as the task list, applied flags, final clean, templates, groups and index arrays. The
     * transient helpers start as null in the copy and, where the code creates them lazily, are
     * built again on first use. Both checked exceptions are rethrown unchecked.
     */
    static Standardizer newInstance(final Standardizer original) {
        try {
            return (Standardizer) SerializationUtils.clone(original);
        } catch (final IOException ex) {
            throw new RuntimeException(ex);
        } catch (final ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        }
    }

    public boolean isLicensed() {
        // Asks LicenseHandler for the Standardizer license in the current environment and answers
        // with a boolean, whereas checkLicense throws.
        return LicenseHandler.getInstance().isLicensed("Standardizer", licenseEnvironment);
    }

    /**
     * Checks the Standardizer license in the current license environment.
     */
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Standardizer", licenseEnvironment);
    }

    public void setLicenseEnvironment(final String env) {
        licenseEnvironment = env;
    }

    /**
     * Both index arrays are cleared, so the getters return null until the next standardize call
     * fills them instead of a mapping made under the previous setting.
     */
    public void setAtomIndexQuery(final boolean atomIndexQuery){
        this.atomIndexQuery = atomIndexQuery;
        this.new2old = null;
        this.old2new = null;
    }

    /**
     * Returns the field itself, not a copy; it is null until a standardize call ran with index
     * query on, and a later call replaces the array.
     */
    public int[] getOldToNew() {
        return this.old2new;
    }

    public int[] getNewToOld(){
        return this.new2old;
    }

    /**
     * oldAtoms is the atom array captured before any task ran, so m.indexOf yields each surviving
     * atom's new index or -1 once it was removed. Example: atoms a0, a1, a2 become a0, a2, h;
     * old2new is {0, -1, 1} and new2old is {0, 2, -1}, the added h keeping the -1 fill.
     */
    private void setAtomIndexData(final Molecule m, final MolAtom[] oldAtoms){
        this.old2new = new int[oldAtoms.length];
        this.new2old = new int[m.getGraphUnion().getAtomCount()];
        Arrays.fill(this.new2old, -1);
        for (int i = 0; i < oldAtoms.length; i++){
            final int j = m.indexOf(oldAtoms[i]);
            old2new[i] = j;
            if (j != -1) {
                this.new2old[j] = i;
            }
        }
    }

    /**
     * Sets the template set used by template based cleaning when the cleaning
     * task has no template based cleaner of its own.
     * 
     * @param templates
     *            the template set for cleaning.
     */
    public void setCleanTemplates(final Molecule[] templates) {
        cleanTemplates = templates;
    }

    public void setActiveGroup(final String group){
        // A null group clears the selection, which makes every task active again.
        setActiveGroups(group != null ? new String[]{group} : null);
    }

    public void setActiveGroups(final String[] groups){
        activeGroups = groups;
    }

    public String[] getActiveGroups(){
        return activeGroups;
    }

    private boolean isActiveTask(final StandardizerData task){
        // Precedence: an inactive task never runs; otherwise a null active-group list or a task
        // without groups makes it active; otherwise at least one active name must be among the
        // task's groups. Example: active groups {"query"} against task groups {"target"} gives
        // false.
        if (this.isInactiveTask(task)) {
            return false;
        } else if(this.activeGroups == null || task.groups == null){
            return true;
        } else {
            for (int i = 0; i < this.activeGroups.length; i++){
                if (task.groups.contains(this.activeGroups[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets the tasks to be inactive. Inactive tasks will not be taken.
     * 
     * @param configPath
     *            XML file containing the task definitions. The tasks are
     *            selected by their IDs.
     * @throws StandardizerException
     */
    public void setInactiveTasks(final String configPath) throws StandardizerException{
        // Adds to the current inactive set rather than replacing it; clearInactiveTasks must be
        // called first to start from an empty set.
        this.addInactiveTasks(configPath);
    }

    /**
     * Adds the given tasks to the inactive task list (to be used together with
     * setInactiveTasks).
     * 
     * @param configPath
     *            XML file containing the task definitions. The tasks are
     *            selected by their IDs.
     * @return true if the list changed as the result of the call.
     * @throws StandardizerException
     */
    public boolean addInactiveTasks(final String configPath) throws StandardizerException {
        // The file is read into a local configuration of its own, whose tasks serve only as set
        // keys matched against this instance's tasks by equality. added turns true once any add
        // succeeds, so tasks already present leave the result false.
        boolean added = false;
        StandardizerConfiguration config = new StandardizerConfiguration();
        config.read(configPath);
        StandardizerData[] tasks = config.getData();
        if (this.inactiveTasks == null){
            this.inactiveTasks = new HashSet<StandardizerData>();
        }
        for (int i = 0; i < tasks.length; i++){
            added |= this.inactiveTasks.add(tasks[i]);
        }
        return added;
    }

    /**
     * Removes the given tasks from the inactive task list (to be used together
     * with setInactiveTasks).
     * 
     * @param configPath
     *            XML file containing the task definitions. The tasks are
     *            selected by their IDs.
     * @return true if the list changed as the result of the call.
     * @throws StandardizerException
     */
    public boolean removeInactiveTasks(final String configPath) throws StandardizerException{
        boolean removed = false;
        StandardizerConfiguration config = new StandardizerConfiguration();
        config.read(configPath);
        StandardizerData[] tasks = config.getData();
        // Nothing can have been made inactive while the set is null, so the result stays false in
        // that case.
        if (this.inactiveTasks != null){
            for (int i = 0; i < tasks.length; i++){
                removed |= this.inactiveTasks.remove(tasks[i]);
            }
        }
        return removed;
    }

    /**
     * Clears the list of inactive tasks. Does nothing if the list is empty.
     */
    public void clearInactiveTasks(){
        if (this.inactiveTasks != null) {
            this.inactiveTasks.clear();
        }
    }

    private boolean isInactiveTask(final StandardizerData task){
        if (this.inactiveTasks != null && this.inactiveTasks.contains(task)){
            return true;
        } else {
            return false;
        }
    }

    private void init() throws StandardizerException {
        // Type codes 0 to 24 are accepted and any other code stops construction with the record
        // position in the message; the validated records are copied into stdata in configuration
        // order.
        final StandardizerData[] sdata = config.getData();
        final ArrayList list = new ArrayList(sdata.length);

        for (int i = 0; i < sdata.length; i++) {
            switch (sdata[i].type) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                break;
            case 3:
                // clean task: cleaning type 1 needs the changed atom tracking
                if (sdata[i].cleantype == 1) {
                    this.partialClean = true;
                }
                break;
            default:
                // Example: a record with type 25 at position 4 fails with "record 4: Unknown
                // standardization type: 25".
                throw new StandardizerException("record " + i + ": Unknown standardization type: " + sdata[i].type);
            }
            list.add(sdata[i]);
        }
        
        stdata = new StandardizerData[list.size()];
        list.toArray(stdata);
        // The extra slot at index stdata.length belongs to the final clean set by setFinalClean.
        appliedTask = new boolean[stdata.length + 1];
    }

    public void setFinalClean() throws StandardizerException {
        // Chain of defaults: dim -1, which performClean resolves to the molecule's own dimension
        // or to 2 for a 0D molecule, partial true, and SET_TARGET as the groups.
        setFinalClean(-1);
    }

    public void setFinalClean(final int dim) throws StandardizerException {
        setFinalClean(dim, true);
    }

    public void setFinalClean(final int dim, final boolean partial) throws StandardizerException {
        setFinalClean(dim, partial, SET_TARGET);
    }

    public void setFinalClean(final int dim, final boolean partial, final HashSet groups) throws StandardizerException {
        // The final clean is a type 3 task with the fixed id FINAL_CLEAN_ID; partial maps to
        // cleantype 1, which cleans only when atoms changed or the dimension must change, and
        // false maps to cleantype 2, which always cleans fully.
        cldata = new StandardizerData(3, FINAL_CLEAN_ID, dim, partial ? 1 : 2, null);
        // Overwrites the flag derived by init, so the last setter decides whether changedAtomSet
        // is tracked.
        partialClean = partial;
    }

    private void initPartialClean() {
        // Created once per call; standardize sets it back to null at its end, so every call starts
        // with an empty set.
        if (changedAtomSet == null){
            changedAtomSet = new HashSet<MolAtom>();
        }
    }

    private void performAction(final Molecule m, final int action) throws StandardizerException {
        // Codes 1 to 3 are passed on as the argument of Molecule.aromatize, 4 dearomatizes and 5
        // adds explicit hydrogens; any other code leaves the molecule unchanged.
        switch (action) {
        case 1:
            m.aromatize(1);
            break;
        case 2:
            m.aromatize(2);
            break;
        case 3:
            m.aromatize(3);
            break;
        case 4:
            m.dearomatize();
            break;
        case 5:
            {
                // add explicit hydrogens and track the new atoms
                final int ac = m.getAtomCount();
                m.hydrogenize(true);
                if(changedAtomSet != null){
                    for(int i=m.getAtomCount()-1; i>=ac; i--){
                        changedAtomSet.add(m.getAtom(i));
                    }
                }
            }
            break;
        }

    }

    private void performRemoval(final Molecule m, final int rmethod, final int rmeasure) {
        // rmethod decides which fragment is chosen and what happens to it: 1 removes the smallest,
        // 2 keeps only the largest, 3 removes the largest, 4 keeps only the smallest, and 5 keeps
        // the R-group root instead. For codes 1 to 4 a molecule with at most one fragment is left
        // as is.
        if (rmethod == 5) {
            performKeepRoot(m);
            return;
        }

        if (m.getFragCount() <= 1) {
            return;
        }

        final MoleculeGraph[] frags = m.findFrags(SelectionMolecule.class);
        int t = 0;
        double mi;
        // The search starts from fragment 0 and the comparison is strict, so the earliest fragment
        // wins a tie. Example: measures {5, 3, 3} with selectSmallest give t = 1.
        double m1 = getMolMeasure(frags[0], rmeasure);

        final boolean selectSmallest = (rmethod == 1 || rmethod == 4);

        for (int i = 1; i < frags.length; i++) {
            mi = getMolMeasure(frags[i], rmeasure);
            if ((selectSmallest && mi < m1) || (!selectSmallest && mi > m1)) {
                m1 = mi;
                t = i;
            }

        }
        final boolean removeFragment = (rmethod == 1 || rmethod == 3);

        if (removeFragment) {
            for (int i = frags[t].getAtomCount() - 1; i >= 0; i--) {
                m.removeAtom(frags[t].getAtom(i));
            }
        } else { // keep fragment(s)
            // Keeping removes every atom whose fragment id differs from that of the chosen
            // fragment's first atom; the loop runs from the highest index down, so each removal
            // shifts only atoms already visited while fragids still matches the atoms left to
            // check.
            final int[] fragids = m.getFragIds();
            final MolAtom node = frags[t].getAtom(0);
            final int fragid = fragids[m.indexOf(node)];

            for (int i = fragids.length - 1; i >= 0; i--) {
                if (fragids[i] != fragid) {
                    m.removeAtom(i);
                }
            }
        }
    }

    private double getMolMeasure(final MoleculeGraph m, final int rmeasure) {
        // Measure 1 is the analyser's atom count and 2 the fragment mass; any other code yields 0
        // for every fragment, so fragment 0 is then always the one chosen.
        switch (rmeasure) {
        case 1:
            return getAllAtomCount(m);
        case 2:
            return m.getMass();
        }
        return 0;
    }

    private static int getAllAtomCount(final MoleculeGraph m) {
        final ElementalAnalyser elemanal = new ElementalAnalyser();
        elemanal.setMolecule(m);
        return elemanal.atomCount();
    }

    private void performRemoveAtomValues(final Molecule m) {
        for(MolAtom atom: m.getAtomArray()) {
            atom.setExtraLabel(null);
        }
    }

    private void performRemoveAttachedData(final Molecule m) {
        // The fixer runs only when check returns a non-null result; otherwise the molecule is not
        // touched.
        if(attachedDataChecker == null) {
            attachedDataChecker = new AttachedDataChecker();
        }
        if(attachedDataFixer == null) {
            attachedDataFixer = new RemoveAttachedDataFixer();
        }
        final StructureCheckerResult result = attachedDataChecker.check(m);
        if(result != null) {
            attachedDataFixer.fix(result);
        }
    }

    /**
     * Replaces a RgMolecule with its root structure.
     * 
     * @param m The molecule to process.
     */
    private void performKeepRoot(final Molecule m){
        // Plain molecules and R-group structures without R-groups are left unchanged. The root is
        // copied into a separate graph before removeAll, so the content fused back does not depend
        // on what rgmol holds after being cleared.
        if (!(m instanceof RgMolecule)) {
            return;
        }
        final RgMolecule rgmol = (RgMolecule)m;
        if (rgmol.getRgroupCount() == 0) {
            return;
        }
        final Molecule root = rgmol.getRoot();
        final MoleculeGraph tmp = root.newInstance();
        tmp.fuse(root);
        rgmol.removeAll();
        rgmol.fuse(tmp);
    }

    private void performClean(final Molecule m, final int dim, final int type, TemplateBasedClean tbCleaner) throws StandardizerException {
        // template based clean
        if (type == 3) {
            // Cleaner lookup order: the task's own cleaner, then the instance cleaner, then a new
            // one built from cleanTemplates; without any of these the clean fails with a
            // StandardizerException.
            if (tbCleaner == null) {
                if (this.tbCleaner != null) {
                    tbCleaner = this.tbCleaner;
                } else if (cleanTemplates == null) {
                    throw new StandardizerException("No templates for template based clean.");
                } else {
                    tbCleaner = new TemplateBasedClean(cleanTemplates);
                }
            }

            try {
                // When the template clean returns null on a molecule that is not 2D, a plain 2D
                // clean runs instead; a null result on a 2D molecule leaves its coordinates as
                // they were.
                if((tbCleaner.clean(m) == null) && (m.getDim() != 2)){
                    m.clean(2, null);
                }
            } catch (SearchException e) {
                throw new StandardizerException(e);
            }
            return;
        } 

        int clnDim = dim;

        // Example: dim -1 on a 0D molecule resolves to 2, and on a 3D molecule to 3.
        if (clnDim == -1) {
            clnDim = m.getDim();
            if(clnDim == 0) {
                clnDim = 2;
            }
        }
        if (type == 2) {
            m.clean(clnDim, null);
        } else if(changedAtomSet != null && !changedAtomSet.isEmpty() || clnDim != m.getDim()){
            // Only a 2D-to-2D clean is partial, passing the indexes from getFixedComponent; any
            // dimension change gets a full clean.
            if ((clnDim == 2) && (clnDim == m.getDim())){
                // clean only the modified components
                int[] atomIds= getFixedComponent(m);
                m.partialClean(clnDim, atomIds, null);
            } else {
                m.clean(clnDim, null);
            }
        }
    }

    // fixedIds: The fixed component identified by it's atom indexes.
    private int[] getFixedComponent(final Molecule m){

        // getting fixed atoms
        ArrayList<MolAtom> fixedAtomList = new ArrayList<MolAtom>();
        // Fixed atoms are those missing from changedAtomSet, collected from the highest index
        // down. If they all lie in one component their indexes are returned; otherwise only those
        // of the component holding the most fixed atoms, the first such component met winning a
        // tie. With no fixed atoms, or with tracking off, the result is empty.
        for(int i=m.getAtomCount()-1; i>=0; i--){
            MolAtom atom = m.getAtom(i);
            if(changedAtomSet != null && !changedAtomSet.contains(atom)){
                fixedAtomList.add(atom);
            }
        }
        int[] fixed = new int[fixedAtomList.size()];
        for(int i=0; i<fixed.length; i++){
            MolAtom atom = fixedAtomList.get(i);
            fixed[i] = m.indexOf(atom);
        }
        fixedAtomList.clear();

        // identify the structure component of each fixed atom;
        // if they all lie in one component, all of them are returned
        int[] ids = m.findComponentIds(fixed);
        boolean onecomp = true;
        for(int i=1; i<ids.length; i++){
            if(ids[i-1] != ids[i]){
                onecomp = false;
                break;
            }
        }
        if(onecomp){
            return fixed;
        } else {
            // keep the fixed atoms of the component having the most fixed atoms
            int[] counts = new int[m.getAtomCount()];
            // counts is indexed by component id. Example: ids {0, 0, 1} give counts of 2 and 1, so
            // component 0 wins and its two fixed atom indexes are returned.
            for(int i=0; i<ids.length; i++){
                counts[ids[i]]++;
            }
            int m1 = -1;
            int id = -1;
            for(int i=0; i<ids.length; i++){
                if(counts[ids[i]] > m1){
                    m1 = counts[ids[i]];
                    id = ids[i];
                }
            }
            int j = 0;
            int[] compfixed = new int[m1];
            for(int i=0; i<fixed.length; i++){
                if(ids[i] == id){
                    compfixed[j++] = fixed[i];
                }
            }
            return compfixed;
        }
    }

    private void performImplH(final Molecule m, final int flags) {
        m.implicitizeHydrogens(flags);
    }

    /**
     * Neutralizes a molecule by a special set of rules.
     * Atoms having a neighbour with opposite charge are not neutralized.
     * <ul>
     * <li>Charged free hydrogen atoms are removed if the molecule has more than one fragment.</li>
     * <li>A positive charge is decreased by the number of implicit hydrogens, then
     * explicit hydrogens are removed while the atom is still charged.</li>
     * <li>A negative charge is cleared; nitrogen atoms get the missing implicit hydrogens.</li>
     * </ul>
     * If the result is still charged while the original was a neutral multi-fragment
     * structure, the original structure is restored.
     * 
     * @param m  The molecule to neutralize.
     */
    private void performNeutralize(final Molecule m){

        // deep clone of the original to be able to restore it
        Molecule clone = m.cloneMoleculeWithDocument();

        // removing charged free hydrogens
        if(m.getFragCount() > 1){
            // Charged free hydrogens are dropped only when there is more than one fragment; the
            // downward loop keeps the indexes still to be checked valid after each removal.
            for(int count=m.getAtomCount()-1; count >= 0; count--){
                MolAtom atom = m.getAtom(count);
                if (atom.getAtno() == 1 && atom.getCharge() != 0 && atom.getBondCount() == 0) {
                    m.removeAtom(count);
                }
            }
        }
        // The bound is read on every pass because explicit hydrogens removed further down shrink
        // the molecule.
        for(int i = 0; i < m.getAtomCount(); i++){
            final MolAtom atom = m.getAtom(i);
            int charge = atom.getCharge();
            boolean hasNeighbourAtomWithOppositeCharge  = false;

            for (int j=0; j < atom.getBondCount(); j++) {
                final int ligandCharge = atom.getLigand(j).getCharge();
                // A negative product means opposite signs; a neutral neighbour never blocks. An
                // atom with such a neighbour keeps its charge.
                if (charge * ligandCharge < 0) {
                    hasNeighbourAtomWithOppositeCharge  = true;
                    break;
                }
            }

            if (charge > 0 && !hasNeighbourAtomWithOppositeCharge ) {


                int implicitHcount = atom.getImplicitHcount();
                if (implicitHcount > 0) {
                    // Implicit hydrogens only lower the charge number, never below zero, and the
                    // implicit count itself stays. Example: +2 with one implicit H becomes +1, and
                    // +1 with three becomes 0.
                    atom.setCharge(Math.max(0, charge-implicitHcount));
                }
                int j = atom.getBondCount()-1;
                boolean isExplicitHRemoved = false;

                // Bonded hydrogens accepted by isImplicitizableH are then removed one per unit of
                // charge, scanning bonds from the last, until the charge is zero or the bonds run
                // out. Example: +1 on an atom with two such hydrogens removes one of them.
                while ((charge = atom.getCharge()) > 0 && j >= 0) {
                    final MolBond bond = atom.getBond(j);
                    final MolAtom h = bond.getOtherAtom(atom);
                    if(h.isImplicitizableH(511)){
                        charge--;
                        atom.setCharge(charge);
                        m.removeBond(bond);
                        m.removeAtom(h);
                        //changed atom set handling, because the H atom (index) is removed!!!
                        isExplicitHRemoved = true;
                    }
                    j--;
                }
                // Removing a hydrogen shifts atom indexes, so the charged atom and all its
                // remaining neighbours are recorded as changed and a later partial clean does not
                // hold them fixed.
                if(changedAtomSet != null && isExplicitHRemoved){
                    changedAtomSet.add(atom);

                    // add all neighbours
                    for(int k = 0; k <= atom.getBondCount() -1; k++){
                        changedAtomSet.add(atom.getLigand(k));
                    }
                }
            } else if (charge < 0 && !hasNeighbourAtomWithOppositeCharge ) {
                // Negative charges are cleared outright and only nitrogen gains hydrogens.
                // Example: nitrogen with charge -1 and one implicit H ends neutral with two, since
                // subtracting the negative charge adds its size.
                atom.setCharge(0);
                if(atom.getAtno() == 7){
                    atom.setImplicitHcount(atom.getImplicitHcount() - charge );
                }
            } //else no action.
        }

        // if the new result is still charged while the original multi-fragment
        // structure was neutral, the original is restored
        if(m.getTotalCharge() != 0 && clone.getFragCount() > 1 && clone.getTotalCharge() == 0){
            m.removeAll();
            m.fuse(clone);
        }
        m.valenceCheck(); 
    }

    /**
     * Removes isotope labels from the molecule.
     * @param m The molecule
     */
    private void performClearIsotopes(final Molecule m){
      // Mass number 0 is written for every atom, which drops any isotope label.
      for(int i = 0; i < m.getAtomCount(); i++){
          final MolAtom atom = m.getAtom(i);
          atom.setMassno(0);
      }
    }

    private void performSgroups(final Molecule m, final int sgact, final HashSet sgroupsToExclude) {
        // 1 contracts, 2 expands and 3 ungroups S-groups, and other codes do nothing. With a null
        // exclusion set the molecule's own bulk operation is used; otherwise each top-level group
        // is walked recursively and groups whose subscript is in the set keep their state.
        switch (sgact) {
        case 1:
            contractSgroups(m, sgroupsToExclude);
            break;
        case 2:
            expandSgroups(m, sgroupsToExclude);
            break;
        case 3:
            ungroupSgroups(m, sgroupsToExclude);
            break;
        }

    }

    private static void contractSgroups(final Molecule m, final HashSet sgroupsToExclude) {
        if(sgroupsToExclude == null){
            // perform the simple Sgroup contraction
            m.contractSgroups();
        } else {
            // The molecule's GUI-contracted flag is saved, forced to true for the walk and
            // restored afterwards; top-level groups are visited from the last index down, and
            // nested ones through the recursion.
            boolean isGUIContracted = m.isGUIContracted();
            m.setGUIContracted(true);
            for (int i=m.getSgroupCount()-1; i>=0; i--) {
                Sgroup sgroup = m.getSgroup(i);
                if (sgroup.getParentSgroup() == null) {
                    // perform Sgroup contraction recursively
                    contractSgroupsRecursively(sgroup, sgroupsToExclude);
                }
            }
            m.setGUIContracted(isGUIContracted);
        }
    }

    private static void contractSgroupsRecursively(final Sgroup sgroup, final HashSet sgroupsToExclude){
        if (!(sgroup instanceof Expandable)){
            return;
        }
        if (sgroup.getChildSgroupCount() != 0){
            // an excluded Sgroup keeps its expanded state, the others get contracted
            final boolean expanded = ((Expandable) sgroup).isExpanded();
            if(!expanded){
                ((Expandable) sgroup).expand(4);
            }
            for (int i = 0; i < sgroup.getChildSgroupCount(); i++) {
                final Sgroup child = sgroup.getChildSgroup(i);
                contractSgroupsRecursively(child, sgroupsToExclude);
            }
            // The parent is contracted unless it is excluded and was expanded at entry, so an
            // excluded parent that started contracted is returned to that state. Example: an
            // excluded, initially expanded parent stays expanded.
            if(!sgroupsToExclude.contains(sgroup.getSubscript()) || sgroupsToExclude.contains(sgroup.getSubscript()) && !expanded){
                ((Expandable)sgroup).
                contract(4);
            }
        } else {
            // A leaf is contracted only when it is not excluded and currently expanded;
            // non-expandable groups are skipped at the top of the method.
            if(!sgroupsToExclude.contains(sgroup.getSubscript()) && ((Expandable) sgroup).isExpanded()){
                ((Expandable)sgroup).contract(4);
            }
        }
    }

    private static void expandSgroups(final Molecule m, final HashSet sgroupsToExclude) {
        if(sgroupsToExclude == null){
            // perform the simple Sgroup expansion
            m.expandSgroups();
        } else {
            // Same save, force and restore of the GUI-contracted flag as in contractSgroups.
            boolean isGUIContracted = m.isGUIContracted();
            m.setGUIContracted(true);
            for (int i=m.getSgroupCount()-1; i>=0; i--) {
                Sgroup sgroup = m.getSgroup(i);
                if (sgroup.getParentSgroup() == null) {
                    // perform Sgroup expansion recursively
                    expandSgroupsRecursively(sgroup, sgroupsToExclude);
                }
            }
            m.setGUIContracted(isGUIContracted);
        }

    }

    private static void expandSgroupsRecursively(final Sgroup sgroup, final HashSet sgroupsToExclude){

        if (!(sgroup instanceof Expandable)){
            return;
        }
        if (sgroup.getChildSgroupCount() != 0){

            // an expanded one stays expanded, a contracted excluded one is contracted back
            final boolean expanded = ((Expandable) sgroup).isExpanded();
            if(!expanded){
                ((Expandable) sgroup).expand(4);
            }
            for (int i = 0; i < sgroup.getChildSgroupCount(); i++) {
                final Sgroup child = sgroup.getChildSgroup(i);
                expandSgroupsRecursively(child, sgroupsToExclude);
            }
            if(!expanded && sgroupsToExclude.contains(sgroup.getSubscript())){
                ((Expandable)sgroup).contract(4);
            }
        } else {
            // A leaf is expanded only when it is not excluded and currently contracted.
            if(!sgroupsToExclude.contains(sgroup.getSubscript()) && !((Expandable) sgroup).isExpanded()){
                ((Expandable)sgroup).expand(4);
            }
        }
    }


    private static void ungroupSgroups(final Molecule m, final HashSet sgroupsToExclude) {
        if(sgroupsToExclude == null){
            // perform the simple Sgroup ungrouping
            m.ungroupSgroups(0);
            m.ungroupSgroups(1);
        } else {
            boolean isGUIContracted = m.isGUIContracted();
            m.setGUIContracted(true);
            // Walks an array of the S-groups taken before any ungrouping, skipping null slots and
            // nested groups, which the recursion reaches.
            Sgroup[] sgroups = m.getSgroupArray();
            for (int i = 0; i < sgroups.length; i++) {
                Sgroup sgroup = sgroups[i];
                if (sgroup != null && sgroup.getParentSgroup() == null) {
                    // perform Sgroup ungrouping recursively
                    ungroupSgroupsRecursively(m, sgroup, sgroupsToExclude);
                }
            }
            m.setGUIContracted(isGUIContracted);
        }
    }

    private static void ungroupSgroupsRecursively(final Molecule m, final Sgroup sgroup, final HashSet sgroupsToExclude){
        // An expandable parent is opened, its children handled, and then it is ungrouped or, if
        // excluded, contracted again when it started contracted. A non-expandable parent has its
        // children copied first, is ungrouped unless excluded, and then the copied children are
        // processed. A leaf is ungrouped unless excluded.
        if (sgroup.getChildSgroupCount() != 0){                                                       
            if (sgroup instanceof Expandable){                                            
                final boolean expanded = ((Expandable) sgroup).isExpanded();                             
                if(!expanded){
                    ((Expandable) sgroup).expand(4);
                }
                for (int i = 0; i < sgroup.getChildSgroupCount(); i++) {               
                    final Sgroup child = sgroup.getChildSgroup(i);                       
                    ungroupSgroupsRecursively(m, child, sgroupsToExclude);                    
                }                                                                            
                if(sgroupsToExclude.contains(sgroup.getSubscript())){               
                    if(!expanded) ((Expandable)sgroup).
                    contract(4);                                          
                } else {                                                                  
                    m.ungroupSgroup(sgroup, 0);
                }                                                                            
            } else {                                                                         
                final Sgroup[] sgroups = new Sgroup[sgroup.getChildSgroupCount()];                      
                for (int i = 0; i < sgroup.getChildSgroupCount(); i++) {               
                    sgroups[i] = sgroup.getChildSgroup(i);                                  
                }                                                                            
                if(!sgroupsToExclude.contains(sgroup.getSubscript())){       
                    m.ungroupSgroup(sgroup, 0);
                }                                                                            
                for (int i = 0; i < sgroups.length; i++) {
                    ungroupSgroupsRecursively(m, sgroups[i], sgroupsToExclude);
                } 
            }                                                                            
        } else {                                                                         
            if(!sgroupsToExclude.contains(sgroup.getSubscript())){             
                m.ungroupSgroup(sgroup, 0);
            }                                                                            
        }                                                                                
    }

    private void performAliasToAtom(final Molecule m) throws StandardizerException {
        int count = m.getAtomCount();
        for(int i = count - 1; i >= 0; i--){

            MolAtom atom = (MolAtom)m.getAtom(i);
            int atno;
            // An alias counts only when PeriodicSystem returns a positive atomic number for it;
            // such an atom is replaced by a plain atom of that element placed at the same
            // location.
            if(atom.getAliasstr() != null && (atno = PeriodicSystem.getAtomicNumber(atom.getAliasstr())) > 0){
                MolAtom newAtom = new MolAtom(atno);
                m.add(newAtom);
                // Bonds are walked from the last, each copied with its flags to the new atom
                // before it is removed from the alias atom.
                for(int j = atom.getBondCount() - 1; j >= 0; j--){
                    m.add(new MolBond(newAtom, atom.getLigand(j), atom.getBond(j).getFlags()));
                    m.removeBond(atom.getBond(j));   
                }
                newAtom.setLocation(atom.getLocation());
                m.removeAtom(atom);
            }
        }
    }

    private void performAliasToGroup(final Molecule m) throws StandardizerException {
        // The default abbreviation table is loaded once per instance on first use; a failed load
        // is rethrown as a StandardizerException.
        if(abbrevGroups == null) {
            try {
                abbrevGroups = getDefaultAbbrevgroups();
            } catch (IOException e) {
                throw new StandardizerException(e);
            }
        }
        final int count = m.getAtomCount();
        for(int i = count - 1; i >= 0; i--){

            final MolAtom atom = m.getAtom(i);
            // Only terminal alias atoms, with exactly one bond, whose alias is a key of the table
            // are replaced.
            if(atom.getBondCount() == 1 && atom.getAliasstr() != null && abbrevGroups.containsKey(atom.getAliasstr())) {
                final Molecule abbrevGroupMol = abbrevGroups.get(atom.getAliasstr()).cloneMolecule();
                // The template is cloned before use; if the target has a dimension other than 0
                // and the clone's differs, the clone is cleaned to match and stored back under the
                // alias, so later replacements reuse the adjusted geometry.
                if(m.getDim() != 0 && abbrevGroupMol.getDim() != m.getDim()) {
                    abbrevGroupMol.clean(m.getDim(), null);
                    abbrevGroups.put(atom.getAliasstr(), abbrevGroupMol);
                }
                // The template's first atom, cast to SgroupAtom, becomes the new atom: it is
                // bonded to the alias atom's single neighbour with the old bond's flags and placed
                // at its location before the old bond and atom are removed.
                SgroupAtom sgroupAtom = (SgroupAtom) abbrevGroupMol.getAtom(0);
                m.add(sgroupAtom);
                m.add(new MolBond(sgroupAtom, atom.getLigand(0), atom.getBond(0).getFlags()));
                sgroupAtom.setLocation(atom.getLocation());
                m.removeBond(atom.getBond(0));   
                m.removeAtom(atom);
            }
        }
    }

    private Hashtable<String, Molecule> getDefaultAbbrevgroups() throws MolFormatException, IOException {
        // Each molecule read from the bundled resource has its S-groups contracted and is keyed by
        // its name and also by the left and right names of its first atom where these differ from
        // the name. A later entry with the same key replaces an earlier one, and importer and
        // stream are closed in the finally block.
        final Hashtable<String, Molecule> abbrevGroups = new Hashtable<String, Molecule>();
        InputStream is = null;
        MolImporter importer = null;
        try {
            is = Environment.getResourceAsStream(Standardizer.class, DEFAULT_ABBREVGROUP_FILE);
            importer = new MolImporter(is);
            Molecule mol = null;
            while((mol = importer.read()) != null){
                mol.contractSgroups();
                mol.setGUIContracted(true);
                abbrevGroups.put(mol.getName(), mol);
                SgroupAtom sgroupAtom = (SgroupAtom)mol.getAtom(0);
                if(sgroupAtom.getLeftName() != null && !mol.getName().equals(sgroupAtom.getLeftName())) {
                    abbrevGroups.put(sgroupAtom.getLeftName(), mol);
                }
                if(sgroupAtom.getRightName() != null && !mol.getName().equals(sgroupAtom.getRightName())) {
                    abbrevGroups.put(sgroupAtom.getRightName(), mol);
                }
            }
        } finally {
            importer.close();
            is.close();
        }
        return abbrevGroups;
    }

    private void performClearStereo(final Molecule m, final int csact) {
        // a 3D molecule loses its dimension before the stereo is cleared
        if(m.getDim() == 3) {
            m.setDim(0);
        }

        if ((csact & 1) != 0){
            clearTetrahedralStereo(m);
        }

        if ((csact & 2) != 0){
            clearDoubleBondStereo(m);
        }

        if ((csact & 4) != 0){
            clearSingleUpOrDownBonds(m);
        }
    }
    	     
    private static void clearTetrahedralStereo(final Molecule m) {
        // Writes a zero parity for every atom, then resets each atom's stereo group type to 0.
        m.setParity(new int[m.getAtomCount()], false);

        for (int i=0; i < m.getAtomCount(); i++) {
            m.getAtom(i).setStereoGroupType(0);
        }
    }
    
    // returns true iff the specified atom is connected to at least one
    // double bond
    private static boolean hasConnectedDoubleBond(final MolAtom atom) {
        for (int i=0; i < atom.getBondCount(); i++) {
            if (atom.getBond(i).getType() == 2) {
                return true;
            }
        }
        return false;
    }

    // clears the up or down stereo flags of each single bond whose first
    // atom is not connected to a double bond
    private static void clearSingleUpOrDownBonds(final Molecule m) {
        for (int i=0; i < m.getBondCount(); i++) {
            MolBond bond = m.getBond(i);
            // (flags & 0x30) == 48 requires both bits of the 0x30 mask to be set, and setFlags(0,
            // 48) clears those same bits; a bond whose first atom carries a type-2 bond keeps its
            // flags.
            if (bond.getType() == 1 && (bond.getFlags() & 0x30) == 48 &&
                    !hasConnectedDoubleBond(bond.getAtom1())) {
                bond.setFlags(0, 48);
            }
        }
    }

    private static void clearDoubleBondStereo(final Molecule m)
    {
        // Type-2 bonds are scanned from the last. One whose ends both lie outside rings is skipped
        // when canBeCT rejects it, and one lacking either reference atom is skipped. Stereo is
        // cleared when getStereo2 reports a nonzero value or when an end lying in a ring has a
        // partner accepted by canBeCTAtom.
        boolean cleared = false;
        final BitSet ringAtomSet = generateRingAtomSet(m);
        final int[][] ctab = m.getCtab();
        final BondTable btab = m.getBondTable();

        for (int j = m.getBondCount() - 1; j >= 0; j--) {
            final MolBond bond = m.getBond(j);
            if (bond.getType() != 2) {
                continue;
            }
            final MolAtom atom1 = bond.getAtom1();
            final MolAtom atom2 = bond.getAtom2();
            final int index1 = m.indexOf(atom1);
            final int index2 = m.indexOf(atom2);

            if (!ringAtomSet.get(index1) && !ringAtomSet.get(index2) && !m.canBeCT(index1, index2)) {
                continue;
            }

            final MolAtom ctAtom1 = bond.getCTAtom1();
            final MolAtom ctAtom4 = bond.getCTAtom4();

            if (ctAtom1 == null || ctAtom4 == null) {
                continue;
            }
            
            final int stereo = m.getStereo2(bond, ctAtom1, ctAtom4, true);
            if (stereo != 0
                    || ringAtomSet.get(index1) &&
                        canBeCTAtom(atom2, ctab[index2], btab.getBondIndexesToAtom(index2), index1, m)
                    || ringAtomSet.get(index2) &&
                        canBeCTAtom(atom1, ctab[index1], btab.getBondIndexesToAtom(index1), index2, m)) {
                // clear stereo flags of ctAtom1 and ctAtom4
                bond.setStereo2Flags(ctAtom1, ctAtom4, 192);
                cleared = true;
            }
        }

        // Wiggly bonds are drawn only when something was cleared and the molecule's dimension is
        // not 0.
        if(cleared  && m.getDim() != 0) {
            CleanUtil.setCTWigglyBond(m);
        }
    }


    /**
     * Returns a bit set which identifies the atoms lying on some ring.
     *
     * @return the atom set which identifies ring atoms
     */
    private static BitSet generateRingAtomSet(final Molecule m) {

        // Marks every atom that appears in any ring of the SSSR, with the bit set indexed by atom
        // index.
        final int[][] sssr = m.getSSSR();
        final BitSet s = new BitSet(m.getAtomCount());
        for (int i = sssr.length - 1; i >= 0; i--) {
            final int[] ring = sssr[i];
            for (int j = ring.length - 1; j >= 0; j--) {
                s.set(ring[j]);
            }
        }
        return s;
    }


    /**
     * Checks whether the given endpoint of a double bond can carry cis/trans
     * stereo: apart from the excluded atom, all of its bonds must be of an
     * allowed type and its neighbours must have different graph invariants.
     *
     * @param atom2 The inspected endpoint of the double bond.
     * @param neighbours the neighbour atom indexes
     * @param bondIndexes the bond indexes
     * @param excludedIndex the atom which is ignored during the inspection
     * @param m The molecule.
     * @return true iff the atom can be a cis/trans atom
     */
    private static boolean canBeCTAtom(final MolAtom atom2, final int[] neighbours, final int[] bondIndexes, final int excludedIndex, final MoleculeGraph m) {
        // Every neighbour except excludedIndex must be joined by a bond of type 0, 1, 4 or 6, or
        // the atom is rejected at once. One such neighbour is accepted, being counted as two with
        // no pair left to compare; two are accepted only when their graph invariants differ; zero,
        // three or more are rejected. Example: two neighbours with invariants 7 and 7 give false.
        int nSingles = 0;
        for (int i = 0; i < neighbours.length; i++) {
            final int index = neighbours[i];
            if (index != excludedIndex) {
                final int t = m.getBond(bondIndexes[index]).getType();
                if(t == 0 || t == 1 || t == 4 || t == 6) {
                    nSingles++;
                } else {
                    return false;
                }
            }
        }
        if (nSingles == 1) {
            nSingles = 2;
        }
        if (nSingles == 2) {
            final int[] grinv = new int[m.getAtomCount()];
            m.getGrinv(grinv);
            for (int i = 1; i < neighbours.length; i++) {
                final int index = neighbours[i];
                if (index != excludedIndex) {
                    for (int j = 0; j < i; j++) {
                        final int other = neighbours[j];
                        if (other != excludedIndex) {
                            if (grinv[neighbours[i]] == grinv[neighbours[j]]){
                                return false;
                            }
                        }
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets or unsets the absolute stereo flag of the molecule.
     */
    private void performAbsoluteStereo(final Molecule m, final int act) {
        // 1 clears the absolute stereo flag; 2 sets it only when
        // ReactionUtil.isAbsoluteStereoRelevant accepts the molecule and clears it otherwise;
        // other codes leave it.
        switch (act) {
        case 1:
            m.setAbsStereo(false);
            break;
        case 2:
            if(ReactionUtil.isAbsoluteStereoRelevant(m)){
                m.setAbsStereo(true);
            } else {
                m.setAbsStereo(false);
            }
            break;
        }
    }
    
    private void performConvertToEnhancedStereo(final Molecule mol, final int flags) {
        // Bit 1 or an already absolute molecule leads to the convert(mol, true) path. Otherwise
        // bit 2 is tried before bit 4, choosing 3 or 2 as the last convert argument; with neither
        // bit set nothing is converted.
        if (!mol.isAbsStereo() && (flags & 1) == 0) {
            if ((flags & 2) != 0) {
                EnhStereoConverter.convert(mol, false, 3);
            } else if ((flags & 4) != 0) {
                EnhStereoConverter.convert(mol, false, 2);
            }
        } else {
            EnhStereoConverter.convert(mol, true);
        }
    }

    private void performWedgeClean(final Molecule mol) {
        mol.stereoClean();
    }

    private void performConvertWedgeInterpretation(final Molecule mol) {
        // Parities are read with the first-atom-only rule off, then the rule is switched on and
        // the same parities are written back, so the values read under the earlier setting are
        // applied under the new one.
        mol.useOnlyFirstAtomInStereoCalculation(false);
        final int[] parities = new int[mol.getAtomCount()];
        for (int i = 0; i < parities.length; i++) {
            parities[i] = mol.getParity(i);
        }
        mol.useOnlyFirstAtomInStereoCalculation(true);
        mol.setParity(parities, false);
    }


    /**
     * Changes the representation of cis/trans double bonds to wiggly or
     * crossed bonds.
     * 
     * @param mol
     */
    private void performConvertDoubleBonds(final Molecule mol, final int act) {
        // A 0D molecule gets 2D coordinates first; then 1 draws cis/trans double bonds wiggly and
        // 2 crossed, while other codes leave only that possible 2D clean.
        if(mol.getDim() == 0){
            mol.clean(2, null);
        }
        switch (act) {
        case 1:
            CleanUtil.setCTWigglyBond(mol);
            break;
        case 2:
            CleanUtil.setCTCrossedBond(mol);
            break;
        }
    }

    /**
     * Expands the reaction Molecule
     * @param rxmol the reaction
     * @param field the matching data sgroup field
     */
    private void performReactionExpand(final RxnMolecule rxmol, final String field) throws StandardizerException {
        // Works on two levels: a data group spanning a whole component supplies that component's
        // outer coefficient, and performExpand multiplies the data-grouped parts inside each
        // component, returning a factor that is folded into the coefficient. calcMultiplicities
        // then turns the combined coefficients into integer component counts.
        final Molecule parent = (Molecule)rxmol.getParent();

        DataSgroup[] dgroups = getDataSgroups(rxmol, field);
        if (dgroups.length == 0) {
            return;
        }
        if (this.numberUtil == null) {
            this.numberUtil = new NumberUtil();
        }

        final int[][] coeffs = new int[rxmol.getReactantCount()+rxmol.getProductCount()+rxmol.getAgentCount()][];
        int k = 0;
        // Components are visited by type index 0 to 2, each type from its last component down; the
        // apply loop below uses the same order, so k points at the same component in both loops.
        for (int i = 0; i < 3; i++) {
            for (int j = rxmol.getComponentCount(i) - 1; j >= 0; j--) {
                final Molecule structure = rxmol.getComponent(i, j);

                for(int t = 0; t < dgroups.length; t++){
                    // Only the first data group covering exactly this component's atoms is used;
                    // its fraction is read before the group is ungrouped from the parent molecule.
                    if(outerDataSgroup(dgroups[t], structure)){
                        coeffs[k] = findFraction(dgroups[t].getData());
                        parent.ungroupSgroup(dgroups[t]);
                        break;
                    }
                }

                final int[] factor = performExpand(structure, field);
                // factor is {denominator, gcd} from performExpand, so an outer fraction n/d
                // becomes (n*gcd)/(d*denominator), and without an outer group the coefficient is
                // gcd/denominator. With no inner groups factor is {1, 1}, leaving the fraction
                // unchanged.
                if (coeffs[k] != null) {
                    coeffs[k][0] *= factor[1];
                    coeffs[k][1] *= factor[0];
                } else {
                    coeffs[k] = new int[]{factor[1], factor[0]};
                }
                k++;
            }
        }
        final int[] multiplicities = new int[coeffs.length];
        // Example: "2/1" on one component and nothing on another give coefficients {2, 1} and {1,
        // 1}, hence multiplicities {2, 1}, and one clone of the first component is added. When
        // every multiplicity is 1 the reaction is left as is.
        calcMultiplicities(multiplicities, coeffs);

        // check if all multiplicities equals to 1, do not modify
        boolean allOnes = true;
        for (int i=0; i<multiplicities.length; i++) {
            if (multiplicities[i] != 1) {
                allOnes = false;
                break;
            }
        }
        if (allOnes) {
            return;
        }

        // apply multiplicities
        k = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = rxmol.getComponentCount(i) - 1; j >= 0; j--) {
                final Molecule structure = rxmol.getComponent(i, j);
                int multiplicity = multiplicities[k++];
                // A multiplicity of n adds n - 1 clones of the component under the same type
                // index.
                while (--multiplicity > 0) {
                    rxmol.addComponent((Molecule)structure.clone(), i);
                }
            }
        }
        // After cloning, the structures are rebuilt and every atom of the reaction is recorded as
        // changed, so a later partial clean holds none of them fixed.
        rxmol.rebuildStructures();
        if(changedAtomSet != null){
            changedAtomSet.addAll(Arrays.asList(rxmol.getAtomArray()));
        }
    }

    /**
     * It performs an auto mapping on the given reaction.
     * 
     * @param rxnmol
     * @throws StandardizerException 
     */
    private void performMapReaction(final RxnMolecule rxnmol) throws StandardizerException{
        // The mapper is created once and reused, with mapping style 2 set before every call; a
        // failure is rethrown with the reaction's SMILES in the message.
        if (this.autoMapper == null){
            this.autoMapper = new AutoMapper();
        }
        this.autoMapper.setMappingStyle(2);
        try {
            this.autoMapper.map(rxnmol);
        } catch (AutoMapperException e) {
            throw new StandardizerException("Unable to map reaction: " + rxnmol.toFormat("smiles"), e);
        }
    }

    private void performMap(final Molecule m){
        // Atom i gets map number i + 1, so numbers run from 1 in index order; for a reaction this
        // happens per component, each starting again at 1.
        for(int i = 0; i < m.getAtomCount(); i++){
            final MolAtom atom = m.getAtom(i);
            atom.setAtomMap(i + 1);
        }
    }

    private void performUnmapAtoms(final Molecule m){
        // Map number 0 is written for every atom.
        for(int i = 0; i < m.getAtomCount(); i++){
            final MolAtom atom = m.getAtom(i);
            atom.setAtomMap(0);
        }
    }

    private static boolean outerDataSgroup(final DataSgroup dgroup, final Molecule p){
        // True only when the group's atom count equals the component's and every group atom
        // belongs to the component, so the group covers the whole component.
        if(dgroup.getAtomCount() != p.getAtomCount()){
            return false;
        }
        for(int i = dgroup.getAtomCount() - 1; i >= 0; i--){
            if(dgroup.getAtom(i).getParent() != p){
                return false;
            }
        }
        return true;
    }

    /**
     * Expands the given Molecule from one coeffient. 
     * @param m the Molecule containing the data sgroup offsprings
     * @param field data field containing the coefficient
     * @return an integer tuple: denominator, gcd
     */
    private int[] performExpand(final Molecule m, final String field) throws StandardizerException {
        // Splits the molecule into one part per matching data group plus a rest part of fragments
        // no group touches, the rest getting 1/1 when it is not empty. Each part is cloned
        // (multiplicity - 1) times into newpart, the data groups are ungrouped and newpart is
        // fused into m. With no matching group, {1, 1} is returned and m is untouched.
        final DataSgroup[] dgroups = getDataSgroups(m, field);
        if (dgroups.length == 0) {
            return new int[]{1, 1};
        }

        if (numberUtil == null) {
            numberUtil = new NumberUtil();
        }

        final SelectionMolecule[] parts = findParts(m, dgroups);
        // Example: two groups with a non-empty rest give three coefficient slots; with an empty
        // rest, two.
        final int mcount = parts[dgroups.length].isEmpty() ? dgroups.length : dgroups.length + 1;
        final int[][] coeffs = new int[mcount][];
        for (int i = 0; i < dgroups.length; i++) {
            coeffs[i] = findFraction(dgroups[i].getData());
        }
        if (mcount == dgroups.length + 1) {
            coeffs[dgroups.length] = new int[]{1, 1};
        }

        final int[] multiplicities = new int[mcount];
        final int[] factor = calcMultiplicities(multiplicities, coeffs);

        final MoleculeGraph newpart = m.newInstance();
        for (int i = 0; i < multiplicities.length; i++) {
            int multiplicity = multiplicities[i];
            while (--multiplicity > 0) {
                newpart.fuse((MoleculeGraph)parts[i].clone());
            }
        }
        for (int i = 0; i < dgroups.length; i++) {
            m.ungroupSgroup(dgroups[i]);
        }

        m.fuse(newpart);

        // Only the added copies are recorded as changed, so the original atoms can stay fixed in a
        // partial clean.
        if(changedAtomSet != null){
            changedAtomSet.addAll(Arrays.asList(newpart.getAtomArray()));
        }
        return factor;
    }

    private static DataSgroup[] getDataSgroups(final Molecule m, final String field) {
        // Collects S-groups of type 10, cast to DataSgroup, whose field name equals field; a null
        // field accepts every type-10 group.
        final int count = m.getSgroupCount();
        final ArrayList dgroupList = new ArrayList(count);

        for (int i = 0; i < count; i++) {
            final Sgroup sgroup = m.getSgroup(i);

            if (sgroup.getType() == 10  &&
                (field == null  ||  field.equals(((DataSgroup)sgroup).getFieldName()))) {

                dgroupList.add(sgroup);
            }
        }

        final DataSgroup[] dgroups = new DataSgroup[dgroupList.size()];
        dgroupList.toArray(dgroups);
        return dgroups;
    }

    private static SelectionMolecule[] findParts(final Molecule m, final DataSgroup[] dgroups) {
        final int dcount = dgroups.length;
        // fragid2dgroup starts at dcount, meaning no group, for every fragment id; each group
        // pulls in every whole fragment its atoms touch, the marker sparing a repeated findFrag
        // for the same group and fragment. Fragments still marked dcount afterwards make up the
        // rest part.
        final int[] fragids = m.getFragIds();
        final int[] fragid2dgroup = new int[fragids.length];
        Arrays.fill(fragid2dgroup, dcount); // initializes the fragment index correspondence

        final SelectionMolecule[] parts = new SelectionMolecule[dcount + 1];
        for (int i = 0; i < dcount; i++) {
            parts[i] = new SelectionMolecule();
            final DataSgroup dgroup = dgroups[i];

            for (int j = dgroup.getAtomCount() - 1; j >= 0; j--) {
                final MolAtom atom = dgroup.getAtom(j);
                final int index = m.indexOf(atom);
                final int fragid = fragids[index];
                if (fragid2dgroup[fragid] != i) { // avoids duplicated finds within the same group
                    m.findFrag(index, parts[i]);
                    fragid2dgroup[fragid] = i;
                }
            }
        }
        parts[dcount] = new SelectionMolecule(); // data group #(N+1)
        for (int fragid = 0; fragid < fragid2dgroup.length; fragid++) {
            if (fragid2dgroup[fragid] == dcount) {
                m.findFragById(fragid, parts[dcount]);
            }
        }
        return parts;
    }

    private int[] findFraction(final String data) throws StandardizerException {
        // "a/b" yields {a, b} with both sides trimmed and a zero denominator rejected; a plain
        // number goes through numberUtil.findFraction, so numberUtil must exist before this call,
        // as both callers ensure. Null data counts as 1/1, and unparsable text becomes a
        // StandardizerException. Example: " 3 / 2 " gives {3, 2}.
        if (data == null) {
            return new int[]{1, 1};
        }
        try {
            final int k = data.indexOf("/");
            if (k != -1) {
                final int numerator = Integer.parseInt(data.substring(0, k).trim());
                final int denominator = Integer.parseInt(data.substring(k + 1).trim());
                if (denominator == 0) {
                    throw new StandardizerException("Expand: attached data format error: " + data);
                }
                return new int[]{numerator, denominator};
            } else {
                final double m = Double.parseDouble(data.trim());
                return numberUtil.findFraction(m);
            }
        } catch (NumberFormatException e) {
            throw new StandardizerException("Expand: attached data format error: " + data, e);
        }
    }

    /**
     * Calculates the multiplicities for the individual parts of an expansion task.
     * @param coeffs numerator-denominator tuples
     * @return the denominator, gcd
     */
    private int[] calcMultiplicities(final int[] multiplicities, final int[][] coeffs) {
        // The common denominator is the product of all denominators; each numerator is scaled to
        // it and the results are divided by their gcd. Example: 1/2 and 1/1 give denominator 2,
        // values {1, 2} and gcd 1, so multiplicities {1, 2} and the return {2, 1}; 2/1 and 4/1
        // give {2, 4} and gcd 2, so {1, 2} and the return {1, 2}.
        int denominator = 1;
        for (int i = 0; i < coeffs.length; i++) {
            denominator *= coeffs[i][1];
        }
        for (int i = 0; i < coeffs.length; i++) {
            multiplicities[i] = coeffs[i][0] * denominator / coeffs[i][1];
        }
        final int gcd = NumberUtil.findGreatestCommonDivisor(multiplicities);
        for (int i = 0; i < coeffs.length; i++) {
            multiplicities[i] /= gcd;
        }
        return new int[]{denominator, gcd};
    }

    /**
     * Tautomerize a molecule in a canonical way.
     * @param mol 
     * @throws StandardizerException
     */
    private void performTautomerize(final Molecule mol) throws StandardizerException {
        // The plugin is configured once, for the canonical tautomer and cleaned result structures.
        // A molecule rejected by checkMolecule is left as is without an error; otherwise a
        // successful run replaces the molecule's content with the first result structure. The
        // molecule is dearomatized in every case.
        if (tautomerizationPlugin == null) {        
            tautomerizationPlugin = new TautomerizationPlugin();
            tautomerizationPlugin.setTakeCanonicalForm(true);
            tautomerizationPlugin.setCleanResultStructures(true);
        }
        boolean inputMoleculeRefused = false;
        try {
            tautomerizationPlugin.checkMolecule(mol);
        } catch (PluginException e) {
            inputMoleculeRefused = true;
        }
        if (!inputMoleculeRefused) {
            try {
                tautomerizationPlugin.setMolecule(mol);
                if (tautomerizationPlugin.run()) {
                    mol.removeAll();
                    mol.fuse(tautomerizationPlugin.getStructure(0));
                }
            } catch (PluginException e) {
                throw new StandardizerException(e);
            }
        }
        mol.dearomatize();
    }


    /**
     * Mesomerize a molecule in a canonical way.
     * @param mol 
     * @throws StandardizerException
     */
    private void performMesomerize(final Molecule mol) throws StandardizerException {
        // Same flow as performTautomerize with the resonance plugin, which is asked only for the
        // canonical form.
        if (resonancePlugin == null) {        
            resonancePlugin = new ResonancePlugin();
            resonancePlugin.setTakeCanonicalForm(true);
        }
        boolean inputMoleculeRefused = false;
        try {
            resonancePlugin.checkMolecule(mol);
        } catch (PluginException e) {
            inputMoleculeRefused = true;
        }
        if (!inputMoleculeRefused) {
            try {
                resonancePlugin.setMolecule(mol);
                if (resonancePlugin.run()) {
                    mol.removeAll();
                    mol.fuse(resonancePlugin.getStructure(0));
                }
            } catch (PluginException e) {
                throw new StandardizerException(e);
            }
        }
        mol.dearomatize();
    }

    private void performReaction(final Molecule mol, final ReactionPerformer performer) throws StandardizerException {
        // The performer receives the changed-atom set, which may be null, before any reacting.
        performer.setChangedAtomSet(changedAtomSet);
        // Subgraph searches of any search type but 7 react on the whole molecule at once;
        // otherwise the molecule is split into fragments, each fragment reacts on its own and the
        // fragments are fused back. An empty molecule is left alone on the fragment path.
        if (performer.getSearchOptions().isSubgraphSearch() && performer.getSearchOptions().getSearchType() != 7){
            processReaction(mol, performer);
        } else {
            if(!mol.isEmpty()){
                // A clone is kept only when the reaction has no products; if every fragment then
                // comes out empty, the molecule is rebuilt from the clone's fragment holding atom
                // 0 instead of being left empty, and all its atoms are recorded as changed. With
                // products, emptyFragCount stays 0 and the fragments are always fused back.
                Molecule cmol = performer.getProductCount() == 0 ? (Molecule)mol.clone() : null;
                final Molecule[] frags = mol.convertToFrags();
                int emptyFragCount = 0;
                for (int i = 0; i < frags.length; i++) {
                    processReaction(frags[i], performer);
                    if (cmol != null && frags[i].isEmpty()) {
                        emptyFragCount++;
                    }
                }

                if(emptyFragCount < frags.length){
                    mol.removeAll();
                    for (int i = 0; i < frags.length; i++) {
                        mol.fuse(frags[i]);
                    }
                } else {
                    cmol.findFrag(0, frags[0]);
                    mol.removeAll();
                    mol.fuse(frags[0]);
                    if(changedAtomSet != null) {
                        changedAtomSet.clear();
                        changedAtomSet.addAll(Arrays.asList(mol.getAtomArray()));
                    }
                }
            }
        }
    }

    /**
     * Applies the reaction of the performer on the given molecule.
     * 
     * @param mol
     * @param performer
     * @throws StandardizerException
     */
    private void processReaction(final Molecule mol, final ReactionPerformer performer) throws StandardizerException{
        try{
            // Any ReactionException raised while setting the reactant or reacting is rethrown as a
            // StandardizerException.
            performer.setReactant(mol);
            performer.react();
        } catch(ReactionException e){
            throw new StandardizerException(e);
        }
    }

    private void standardizeReaction(final RxnMolecule rxmol, final int type) throws SearchException, LicenseException{
        // Runs only the active tasks of one type at reaction level: 11 and 12 map the reaction and
        // 8 expands it, while other types do nothing here. A task counts as applied when
        // getGrinvCC differs before and after it.
        for(int i = 0; i < stdata.length; i++){
            if(stdata[i].type != type || !isActiveTask(stdata[i])){
                continue;
            }
            final long grinvCC = rxmol.getGrinvCC();

            if(stdata[i].type == 11 || stdata[i].type == 12){
                checkLicense(stdata[i].type);
                performMapReaction(rxmol);
            }else if(stdata[i].type == 8){
                checkLicense(stdata[i].type);
                performReactionExpand(rxmol, stdata[i].datafield);    
            }
            if(grinvCC != rxmol.getGrinvCC()){
                appliedTask[i] = true;
            }
        }
    }

    private void standardizeRgMolecule(final RgMolecule rgmol, final int type) throws SearchException, LicenseException{
        // Runs the active tasks of one type on the R-group structure as a whole; type 21, or type
        // 2 with rmethod 5, replaces the structure with its root.
        for(int i = 0; i < stdata.length; i++){
            if(stdata[i].type != type || !isActiveTask(stdata[i])){
                continue;
            }
            final long grinvCC = rgmol.getGrinvCC();
            if(stdata[i].type == 21 ||
               stdata[i].type == 2 && stdata[i].rmethod == 5){
                checkLicense(stdata[i].type);
                performKeepRoot(rgmol);
            }            
            if(grinvCC != rgmol.getGrinvCC()){
                appliedTask[i] = true;
            } 
        }
    }
    
    private void standardizeComponent(final Molecule mol) throws SearchException, LicenseException{
        // Runs every active task in configuration order without a type filter, so reaction-level
        // types reach a component too: 8 expands its data groups and 12 numbers its atoms, while
        // 11 and 21 match no branch and only pass the license check. A task with a performer
        // always goes to performReaction, whatever its type.
        for(int i = 0; i < stdata.length; i++){
            
            if(isActiveTask(stdata[i])){
                
                final long grinvCC = mol.getGrinvCC();
                // The license is checked before each task, so a non-exempt task without a license
                // stops the whole call with a LicenseException.
                checkLicense(stdata[i].type);                    

                if(stdata[i].performer == null){
                    if(stdata[i].type == 1){
                        performAction(mol, stdata[i].data);
                    }else if(stdata[i].type == 2){
                        performRemoval(mol, stdata[i].rmethod, stdata[i].rmeasure);
                    }else if(stdata[i].type == 3){
                        performClean(mol, stdata[i].dim,  stdata[i].cleantype, stdata[i].getTBCleaner());
                    }else if(stdata[i].type == 4){
                        performImplH(mol, stdata[i].flags);
                    }else if(stdata[i].type == 5){
                        performSgroups(mol, stdata[i].flags, stdata[i].sgroups);
                    }else if(stdata[i].type == 6){
                        performClearStereo(mol, stdata[i].flags);
                    }else if(stdata[i].type == 7){
                        performAbsoluteStereo(mol, stdata[i].flags);
                    }else if(stdata[i].type == 8){
                        performExpand(mol, stdata[i].datafield);
                    }else if(stdata[i].type == 9){
                        performTautomerize(mol);
                    }else if(stdata[i].type == 10){
                        performMesomerize(mol);
                    }else if(stdata[i].type == 12){
                        performMap(mol);
                    }else if(stdata[i].type == 13){
                        performUnmapAtoms(mol);
                    }else if(stdata[i].type == 14){
                        performConvertDoubleBonds(mol, stdata[i].flags);
                    }else if(stdata[i].type == 15){
                        performWedgeClean(mol);
                    }else if(stdata[i].type == 16){
                        performConvertWedgeInterpretation(mol);
                    }else if(stdata[i].type == 17){
                        // Neutralization is skipped for the components of a reaction.
                        if (!isReaction) {
                            performNeutralize(mol);
                        }
                    }else if(stdata[i].type == 18){
                        performClearIsotopes(mol);
                    }else if(stdata[i].type == 19){
                        performAliasToGroup(mol);
                    }else if(stdata[i].type == 20){
                        performAliasToAtom(mol);
                    }else if(stdata[i].type == 22){
                        performConvertToEnhancedStereo(mol, stdata[i].flags);
                    }else if (stdata[i].type == 23) {
                        performRemoveAtomValues(mol);
                    }else if (stdata[i].type == 24) {
                        performRemoveAttachedData(mol);
                    }
                } else {
                    performReaction(mol, stdata[i].performer);
                }
                // A task that changed nothing leaves its flag as it was, and a flag set while
                // handling an earlier component stays set.
                if(grinvCC != mol.getGrinvCC()){
                    appliedTask[i] = true;
                }
            }
        }
            
        // final clean-up
        if(cldata != null){
            // The final clean runs after the task loop on every component handled here; its result
            // is recorded in the last slot of appliedTask.
            final long grinvCC = mol.getGrinvCC();
            performClean(mol, cldata.dim,  cldata.cleantype, cldata.getTBCleaner());
            if(grinvCC != mol.getGrinvCC()){
                appliedTask[stdata.length] = true;
            }
            
        }
    }

    private void checkLicense(final int type) {
        // Types 1, 4, 15 and 16 skip the license check; for any other type a failure is rethrown
        // with LICENSE_MSG appended after two line separators.
        if ((type == 1) || 
                (type == 4) ||
                (type == 15) ||
                (type == 16)){
                return; // these tasks don't need license 
            }
        try {
            checkLicense();
        } 
        catch (LicenseException le) {
            throw new LicenseException(le.getMessage() + lineSep + lineSep + LICENSE_MSG);
        }
    }

    public Molecule standardize(final Molecule mol) throws SearchException, LicenseException {
        // The formatted structure text is built only when the CONFIG level is enabled.
        if(logger.isLoggable(Level.CONFIG)) {
            logger.config("Molecule: " + ReactionUtil.toFormat(mol, new String[]{"smiles", "cxsmiles", "mrv"})); 
        }
        // Atoms are captured before any task runs so setAtomIndexData can locate them afterwards;
        // without index query nothing is captured.
        final MolAtom[] oldAtoms = this.atomIndexQuery? mol.getAtomArray(): null;
        // Flags are cleared on each call, so getAppliedTaskIndexes and getAppliedTaskIDs describe
        // the last call only.
        Arrays.fill(appliedTask, false);
        if(partialClean){
            initPartialClean();
        }

        final RxnMolecule rxmol = RxnMolecule.getReaction(mol);
        isReaction = rxmol != null;

        final RgMolecule rgmol = mol instanceof RgMolecule && ((RgMolecule)mol).getRgroupCount() > 0 ? (RgMolecule)mol : null;
        
        // R-group path: removal (type 2) and keep-root (type 21) at R-group level, then the root
        // through a full recursive standardize, then each R-group member through the task loop,
        // last group and last member first.
        if(rgmol != null) {
            standardizeRgMolecule(rgmol, 2);
            standardizeRgMolecule(rgmol, 21);
            // standardize the root, then the R-group members
            standardize(rgmol.getRoot());

            for(int i = rgmol.getRgroupCount()-1; i >= 0; i--) {
                for(int j = rgmol.getRgroupMemberCount(i)-1; j >= 0; j--) {
                    standardizeComponent(rgmol.getRgroupMember(i, j));
                }
            }
        } else if(rxmol != null) {
            // Reaction path: expansion runs first so that cloned components also pass through the
            // task loop; then products and reactants, each from the last one, and finally the
            // mapping types 11 and 12 on the finished reaction.
            standardizeReaction(rxmol, 8);
            for(int i = rxmol.getProductCount()-1; i >=0; i--){
                standardizeComponent(rxmol.getProduct(i));
            }
            for(int i = rxmol.getReactantCount()-1; i >=0; i--){
                standardizeComponent(rxmol.getReactant(i));
            }
            standardizeReaction(rxmol, 11);
            standardizeReaction(rxmol, 12);
        } else {
            standardizeComponent(mol);
        }
        boolean modified = false;

        for(int i = 0; i < appliedTask.length; i++){
            modified |= appliedTask[i];
        }

        // Components are rearranged only when some task changed the structure, the structure is a
        // reaction or an R-group structure, and a clean is either set as final or last in the task
        // list.
        if(modified && (rxmol != null || rgmol != null) && (cldata != null || isLastTaskClean())) {
            // rearrange the components of the modified reaction or R-group structure
            CleanUtil.arrangeComponents(mol);
        }

        // Dropping the set ends change tracking for this call; the next call with partialClean on
        // creates a fresh set.
        changedAtomSet = null;
        if(atomIndexQuery) setAtomIndexData(mol, oldAtoms);

        return(mol);
    }

    /**
     * Standardizes the given molecules one by one.
     * <b>Synchronized:</b> no <br>
     * @param mols     the molecules to standardize
     * @throws SearchException 
     */
    public void standardize(final Molecule[] mols) throws SearchException, LicenseException{
        // The index arrays describe a single structure, so index query is refused for more than
        // one molecule; otherwise the molecules are standardized in array order.
        if(atomIndexQuery && mols.length > 1) {
            throw new StandardizerException("Atom index query is only available for a single molecule at a time.");
        }
        for(int i = 0; i < mols.length; i++) {
            standardize(mols[i]);
        }
    }


    public int[] getAppliedTaskIndexes() {
        // Two passes: the set flags are counted, then an array of that size is filled with their
        // indexes in ascending order; index stdata.length stands for the final clean.
        int count = 0;
        for(int i = 0; i < appliedTask.length; i++) {
            if(appliedTask[i]) {count++;}
        }
        final int[] indexes = new int[count];
        count = 0;
        for(int i = 0; i < appliedTask.length; i++) {
            if(appliedTask[i]){
                indexes[count++] = i;
            }
        }
        return indexes;
    }


    public String[] getAppliedTaskIDs() {
        final int[] indexes = getAppliedTaskIndexes();
        final String[] ids = new String[indexes.length];
        for(int i = 0; i < indexes.length; i++) {
            // The extra index maps to the final clean's id, FINAL_CLEAN_ID; that slot is only ever
            // set while cldata exists.
            ids[i] = (indexes[i] < stdata.length) ? stdata[indexes[i]].id : cldata.id;
        }
        return ids;
    }


    /**
     * @return true if there is no task or the last standardizer task in the
     *         configuration is a CLEAN task, otherwise false;
     */
    public boolean isLastTaskClean() {
        // An empty task list counts as ending with a clean, which is type 3.
        return stdata.length == 0 ||
            stdata[stdata.length - 1].type == 3;
    }


    /**
     * Returns the task list.
     */
    StandardizerData[] getTaskList(){
        // Returns the internal array itself, not a copy.
        return stdata;
    }


    public static void main(final String[] args) throws Exception {
        // Command-line runs are handed over entirely to ConcurrentStandardizerProcessor.
        ConcurrentStandardizerProcessor.main(args);
    }


}
