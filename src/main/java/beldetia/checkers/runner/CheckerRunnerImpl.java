/*
 * Runs a configured list of structure checkers against a private clone of a molecule and rewrites
 * every reported atom, bond and sgroup so that it points at the caller's original molecule.
 * setMolecule must be called before check, checkAndWait or fix, because it builds the clone and
 * three identity maps that pair clone and original objects by index. The check strategy walks the
 * checker list, advancing a shared index that the progress getters read. It collects converted
 * results, stops early on cancel or on a DOODLE result, and then fires a "checking" property
 * change. Fixing uses the configured default fixer for an error type and otherwise the first fixer
 * from the registry.
 */
package beldetia.checkers.runner;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.registry.CheckerFixerRegistry;
import beldetia.checkers.registry.configuration.reader.DefaultConfigurationReader;
import beldetia.checkers.result.ExternalStructureCheckerResult;
import beldetia.checkers.result.MetalloceneCheckerResult;
import beldetia.checkers.result.SgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.fixers.StructureFixer;
import beldetia.license.LicenseThread;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class CheckerRunnerImpl implements CheckerRunner {

    /**
     * Checkers only ever receive this clone; their results are then rewritten to refer to
     * sketchMolecule.
     */
    private Molecule molecule;


    /**
     * The molecule passed to setMolecule; converted results refer to its atoms, bonds and sgroups.
     */
    private Molecule sketchMolecule;

    /**
     * Keyed by object identity, so each clone object finds exactly its own counterpart whatever
     * equals does.
     */
    private Map<MolAtom, MolAtom> molAtomSketchMolAtomMap =
            new IdentityHashMap<MolAtom, MolAtom>();
    private Map<MolBond, MolBond> molBondSketchMolBondMap =
            new IdentityHashMap<MolBond, MolBond>();
    private Map<Sgroup, Sgroup> sgroupSkethSgroupMap =
            new IdentityHashMap<Sgroup, Sgroup>();

    /**
     * Replaced by a fresh list at the start of each run and null until the first run.
     */
    private List<StructureCheckerResult> resultList;

    private List<StructureChecker> checkerList;
    /**
     * The registered checker/fixer couples
     */
    private CheckerFixerRegistry registry = new CheckerFixerRegistry(new DefaultConfigurationReader());

    /**
     * Indicated that the check is stopped
     */
    private boolean canceled = true;
    /**
     * Set when a checker returns a DOODLE result. Both this flag and canceled start true, so
     * isChecking is false until a run begins.
     */
    private boolean isDoodle = true;

    /**
     * Position in checkerList of the checker being run, shared with getCurrent and
     * getCurrentCheckerName; it reaches the list size once every checker has run.
     */
    private int index = 0;

    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    /**
     * Last thread started by check(); the next check waits for it to end first.
     */
    private Thread backgroundThread = null;

    /**
     * Per-error-type fixer overrides taken from the configuration reader; fix consults this map
     * before the registry.
     */
    private Map<StructureCheckerErrorType, StructureFixer> errorTypeDefaultFixerMap;

    public CheckerRunnerImpl(ConfigurationReader configurationReader) {
        setConfigurationReader(configurationReader);
    }

    /**
     * Replaces each clone object in the result with its sketchMolecule counterpart through the
     * identity maps, keeping list order; for example, if clone atom 3 is reported, the result ends
     * up holding atom 3 of the original.
     */
    private void convertResult(StructureCheckerResult result) {

        List<MolAtom> atomList = new ArrayList<MolAtom>();
        List<MolBond> bondList = new ArrayList<MolBond>();
        List<Sgroup> sgroupList = new ArrayList<Sgroup>();

        for (MolAtom ma : result.getAtoms()) {
            atomList.add(molAtomSketchMolAtomMap.get(ma));
        }
        for (MolBond mb : result.getBonds()) {
            bondList.add(molBondSketchMolBondMap.get(mb));
        }

        result.setAtoms(atomList);
        result.setBonds(bondList);


        // Only these two result kinds carry extra structure references that also need mapping.
        if (result instanceof SgroupCheckerResult) {
            SgroupCheckerResult sgroupCheckerResult = (SgroupCheckerResult)result;
            for (Sgroup sgroup : sgroupCheckerResult.getSgroups()) {
                sgroupList.add(sgroupSkethSgroupMap.get(sgroup));
            }
            sgroupCheckerResult.setSrgoups(sgroupList);
        } else if (result instanceof MetalloceneCheckerResult) {
            List<List<MolAtom>> val = new ArrayList<List<MolAtom>>();
            MetalloceneCheckerResult metalloceneCheckerResult = (MetalloceneCheckerResult)result;
            for (List<MolAtom> ringAtomList : metalloceneCheckerResult.getFiveLongRings()) {
                List<MolAtom> list = new ArrayList<MolAtom>();
                for (MolAtom ma : ringAtomList) {
                    list.add(molAtomSketchMolAtomMap.get(ma));
                }
                val.add(list);
            }
            metalloceneCheckerResult.setFiveLongRings(val);
            
            List<MolAtom> list = new ArrayList<MolAtom>();
            for (MolAtom ma : metalloceneCheckerResult.getMetalAtoms()) {
                list.add(molAtomSketchMolAtomMap.get(ma));
            }
            metalloceneCheckerResult.setMetalAtoms(list);
        }
        result.setMolecule(sketchMolecule);
    }

    @Override
    public void setConfigurationReader(ConfigurationReader configurationReader) {
        // Both values are read once; a later call replaces both.
        this.checkerList = configurationReader.getCheckerList();
        this.errorTypeDefaultFixerMap = configurationReader.getErrorTypeDefaultFixerMap();
    }

    /*
     * Runs all checkers and fixes every reported error; stops at the first failed fix.
     */
    @Override
    public boolean fix() {
        for (StructureChecker checker : checkerList) {
            StructureCheckerResult checkerResult = checker.check(molecule);
            if (checkerResult != null) {
                // Converting before fixing hands the fixer a result tied to the caller's molecule
                // rather than the clone.
                convertResult(checkerResult);
                if (!fix(checkerResult)) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public boolean fix(StructureCheckerResult checkerResult) {
        // The configured default wins, then the first registry fixer, and false when neither
        // exists; for example, with ActionStringBasedConfigurationReader an ALIAS result goes to
        // ConvertAliasToGroupFixer.
        if (errorTypeDefaultFixerMap.containsKey(checkerResult.getErrorType())) {
            return errorTypeDefaultFixerMap.get(checkerResult.getErrorType()).fix(checkerResult);
            
        } else {
            if (getFixers(checkerResult).size() > 0) {
                return getFixers(checkerResult).get(0).fix(checkerResult);
            }
        }

        return false;
    }

    @Override
    public List<StructureFixer> getFixers(StructureCheckerResult result) {
        // External results are looked up by their own error code, since the EXTERNAL type alone
        // does not pick a fixer; the instanceof test guards the cast.
        if (result.getErrorType() == StructureCheckerErrorType.EXTERNAL &&
                result instanceof ExternalStructureCheckerResult) {
            return registry.getExtarnalFixer(((ExternalStructureCheckerResult)result).getErrorCode());
        }
        
        return registry.getFixer(result.getErrorType());
    }

    @Override
    public void setMolecule(Molecule molecule) {
        // The pairing below relies on the clone listing atoms, bonds and sgroups in the same order
        // as the original.
        this.sketchMolecule = molecule;
        this.molecule = molecule.cloneMolecule();

        // Clearing drops the pairs of any previous molecule so they cannot be matched again.
        molAtomSketchMolAtomMap.clear();
        molBondSketchMolBondMap.clear();
        sgroupSkethSgroupMap.clear();

        for (int i = 0; i < this.molecule.getAtomCount(); ++i) {
            molAtomSketchMolAtomMap.put(this.molecule.getAtom(i),
                    sketchMolecule.getAtom(i));
        }

        for (int i = 0; i < this.molecule.getBondCount(); ++i) {
            molBondSketchMolBondMap.put(this.molecule.getBond(i),
                    sketchMolecule.getBond(i));
        }

        for (int i = 0; i < this.molecule.getSgroupCount(); ++i) {
            sgroupSkethSgroupMap.put(this.molecule.getSgroup(i),
                    sketchMolecule.getSgroup(i));
        }
    }

    @Override
    public void check() {
        // Waiting here keeps two runs from sharing index, resultList and the flags at once; if
        // interrupted, the new run still starts.
        if (backgroundThread != null) {
            try {
                backgroundThread.join();
            } catch (InterruptedException ignore) {
            }
        }
        // check() returns at once; listeners learn that the run ended through the "checking"
        // property change.
        backgroundThread = new LicenseThread(checkStrategy);
        backgroundThread.start();
    }

    @Override
    public void cancel() {
        // Only sets the flag; the loop sees it at its next isChecking test, so the current checker
        // still finishes.
        canceled = true;
    }

    @Override
    public int getCurrent() {
        return index;
    }

    @Override
    public String getCurrentCheckerName() {
        return checkerList.get(index).getName();
    }

    @Override
    public int getProgessLength() {
        return checkerList.size();
    }

    @Override
    public List<StructureCheckerResult> getResultList() {
        return resultList;
    }

    @Override
    public boolean isChecking() {
        // True only while a run is under way that has not hit a doodle, has not been canceled and
        // still has checkers left.
        return !isDoodle && !canceled && index < checkerList.size();
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    @Override
    public List<StructureCheckerResult> checkAndWait() {
        // Runs the same loop on the calling thread and returns after it stops.
        checkStrategy.run();
        return resultList;
    }

    /**
     * The default check strategy; runs the checkers one by one, in a
     * background thread when started from {@link #check()}.
     */
    private Runnable checkStrategy = new Runnable() {

        @Override
        public void run() {
            // Resetting here keeps a previous cancel or doodle from stopping this run and restarts
            // progress at zero.
            canceled = false;
            isDoodle = false;
            index = 0;

            resultList = new ArrayList<StructureCheckerResult>();

            // stops on cancel, on a doodle result or after the last checker
            while (isChecking()) {
                StructureCheckerResult result = checkerList.get(index).check(molecule);
                if (result != null) {
                    convertResult(result);
                    resultList.add(result);
                    // The DOODLE result is still kept in the list; the loop then ends before the
                    // next checker.
                    if (result.getErrorType().equals(StructureCheckerErrorType.DOODLE)) {
                        isDoodle = true;
                    }
                }

                ++index;
            }

            // Old value true and new value false differ, so PropertyChangeSupport delivers the
            // event to listeners.
            changeSupport.firePropertyChange("checking", true, false);
        }
    };
}
