/*
 * Runs a batch structure check over one or more input files. initializeTask reads the settings
 * from the shared AlchemistState, counts the records in each input file and opens the exporters.
 * calculate then reads each molecule, runs the configured checkers on it, applies automatic fixers
 * where the configuration asks for them, and writes the molecule to either the output file or the
 * problem file. When problems remain and asking is on, the worker thread fires a property change
 * and waits on the task's own monitor; it then acts on the values that setUserStructure and
 * setUserOperation stored. Counters kept during the run feed the optional StructureCheckerLog and
 * the summary that finished builds.
 */
package beldetia.alchemist.structurechecker;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.AlchemistTask;
import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.ConfigurationReaderFactory;
import beldetia.alchemist.configbuilder.structurechecker.StructureCheckerConfigurationReader;
import beldetia.alchemist.configbuilder.structurechecker.configelements.CheckerConfigurationItemWrapperElement;
import beldetia.alchemist.structurechecker.log.StructureCheckerLog;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.checkers.OCRErrorChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.checkers.runner.CheckerRunnerImpl;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.fixers.StructureFixer;
import beldetia.fixers.StructureFixerFactory;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.modules.checker.items.DefaultCheckerItem;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * calculate uses importers, resultExporter and configuration as initializeTask leaves them, so
 * initializeTask must run first. The inherited canceled, done, current and lengthOfTask fields
 * drive the loops and the progress report.
 */
public class StructureCheckerTask extends AlchemistTask {

    /*****************************************************************************
     * T Y P E S *
     *****************************************************************************/

    public static final String PROPERTY_KEY_WAITING_FOR_MANUAL_FIX = "StructureCheckerTask_WaitingForManualFix";

    /**
     * Types of user operations
     */
    public enum UserOperation {
        /** Save the user's structure to the output */
        ACCEPT,
        /** Save the problematic structure to the problem file, if there is one */
        DISCARD
    }

    /*****************************************************************************
     * F I E L D S *
     *****************************************************************************/

    /** the state of the module specific parameters */
    private final AlchemistState state;
    /** array of molecule importers to read the input files */
    private MolImporter[] importers = null;
    /** molecule exporter to save structures without errors */
    private MolExporter resultExporter = null;
    /** molecule exporter to save structures with errors or unfixed structures */
    private MolExporter errorExporter = null;
    /** switch for ignoring structure fixers */
    private boolean ignoreFixers = false;
    /** switch for asking for intervention on an unfixed structure */
    private boolean askOnProblem = false;
    /** the configuration in xml format */
    private String configuration = null;
    /** the field name to store the checker flags */
    private String logFieldName = null;
    /** the path to save the generated log */
    private String logFilePath = null;
    /** switch to acquire if errors during the checking process should be ignored */
    private boolean ignoreErrors;

    /**
     * whether to put an OCRErrorChecker as first checker into the list of checkers.
     */
    private Boolean ignoreOCRErrors = false;

    /** the number of checked molecules */
    private int checkedMoleculeCount = 0;
    /** the number of automatically fixed molecules */
    private int automaticallyFixedStructureCount = 0;
    /** the number of manually fixed molecules */
    private int userFixedStructureCount = 0;
    /** the number of molecules that were saved with errors */
    private int savedWithErrorsCount = 0;
    /** the number of molecules that were saved to output */
    private int savedToOutputCount = 0;
    /** the number of molecules that were saved to the problem file */
    private int savedToProblemCount = 0;
    /** the number of molecules that WERE NOT saved */
    private int notSavedCount = 0;
    /** the number of molecules with problems */
    private int structureWithDetectedProblemsCount = 0;

    /**
     * Null means the user is asked about each problem molecule. Any other value is applied to
     * every problem molecule without firing the waiting property change.
     */
    private UserOperation defaultUserOperation = null;

    /********************************
     * fields for status information *
     ********************************/

    /** property change support */
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    /** the manually fixed molecule */
    private Molecule usersFix = null;
    /** the type of the user operation */
    private UserOperation userOperation = UserOperation.ACCEPT;
    /** the index of the file being processed */
    private int currentFileIndex = 0;
    /** the number of molecules in each file */
    private long numberOfMolecules[] = null;
    /** the index of the molecule currently processed */
    private int currentMoleculeIndex = 0;

    /** the generated processing log */
    private StructureCheckerLog log = null;

    /** the structure fixer factory */
    private static final StructureFixerFactory fixerFactory = new StructureFixerFactory();

    /*****************************************************************************
     * C O N S T R U C T O R S *
     *****************************************************************************/

    /**
     * Constructor.
     *
     * @param i_oState    The state of the module specific parameters.
     */
    public StructureCheckerTask(final AlchemistState i_oState) {
        // Only stores the state; its properties are read in initializeTask, so changes made to the
        // state before a run are picked up by that run.
        state = i_oState;
    }

    /**
     * Run task.
     */
    @Override
    protected void calculate() {
        // Filled only when ignoreErrors is on; the collected exceptions are reported together once
        // all files are done.
        List<Exception> errorList = new ArrayList<Exception>();

        // A log is needed even when only the field name is set, because the field text for
        // auto-fixed and clean molecules is written only while a log exists.
        if (logFieldName != null || logFilePath != null) {
            log = StructureCheckerLog.createLog();
        } else {
            log = null;
        }

        // If initializeTask failed and set canceled, no molecule is processed, but the log
        // counters below are still filled in.
        if (!canceled) {
            // The same XML string is parsed twice. The ConfigElement array carries each checker's
            // fix mode and fixer class, which getFixer uses. The XMLBasedConfigurationReader
            // supplies the checker list that the runner executes.
            StructureCheckerConfigurationReader reader = ConfigurationReaderFactory
                    .createStructureCheckerConfigurationReader(configuration);
            ConfigElement[] oElements = reader.readConfiguration();

            XMLBasedConfigurationReader configurationReader
                    = new XMLBasedConfigurationReader(
                    new ByteArrayInputStream(configuration.getBytes()));

            /**
             * putting OCRErrorChecker as first checker into the list of Checkers.
             */
            if (ignoreOCRErrors) {
                // Inserted at index 0 of the reader's checker list before the runner is built from
                // that reader, so the OCR checker comes before all configured checkers.
                configurationReader.getCheckerList().add(0, new OCRErrorChecker());
            }

            CheckerRunner runner = new CheckerRunnerImpl(configurationReader);

            // Besides cancellation, the loop also stops once current reaches lengthOfTask, the
            // record total counted in initializeTask.
            for (int i = 0; i < importers.length && !canceled && current < lengthOfTask; i++) {
                currentFileIndex = i;
                // Reset for each file, so getStatusText reports the position within the current
                // file rather than across all files.
                currentMoleculeIndex = 0;
                // Here done marks the end of one file. After all files it is set true again for
                // the whole task.
                done = false;

                while (!(canceled || done) && current < lengthOfTask) {
                    try {
                        // Counts every read attempt. The increment is undone when the read returns
                        // null, so current ends up equal to the number of molecules actually read.
                        current++;

                        // A null molecule means the file is exhausted; this is handled in the else
                        // branch at the bottom of the loop.
                        Molecule mol = importers[i].read();

                        if (mol != null) {
                            currentMoleculeIndex++;
                            checkedMoleculeCount++;

                            runner.setMolecule(mol);
                            // An empty list means the molecule has no detected problem and goes
                            // straight to the output.
                            List<StructureCheckerResult> originalResultList = runner.checkAndWait();
                            // resultList follows the latest check after each fix.
                            // originalResultList keeps the first findings, which are used for log
                            // entries and the problem-file field text.
                            List<StructureCheckerResult> resultList = originalResultList;

                            if (originalResultList.size() > 0) {

                                structureWithDetectedProblemsCount++;

                                // Cloned before any fixer runs, so the structure offered to the
                                // user and written to the problem file is the unfixed one.
                                Molecule original = mol.cloneMolecule();

                                // Holds {result, fixer} pairs. It is filled only when a log
                                // exists, because only the logging branch reads it.
                                List<Object[]> appliedFixers = new ArrayList<>();

                                if (!ignoreFixers) {
                                    List<StructureFixer> fixerList = new ArrayList<>();

                                    // Looks up at most one fixer per original result, in result
                                    // order. Results whose checker is not in FIX mode, or whose
                                    // fixer class is not found, add nothing.
                                    for (StructureCheckerResult result : originalResultList) {
                                        StructureFixer fixer = getFixer(result, oElements);

                                        if (fixer != null) {
                                            fixerList.add(fixer);
                                        }
                                    }
                                    // Fixers are applied one at a time, with a recheck after each.
                                    // Each later fixer is therefore matched against the problems
                                    // of the already modified molecule, not against the first
                                    // findings.
                                    while (!fixerList.isEmpty() && !canceled) {
                                        StructureFixer fixer = fixerList.remove(0);

                                        // Can be null when an earlier fix already removed the
                                        // problem that this fixer handles. The fixer is then
                                        // skipped, but the recheck below still runs.
                                        StructureCheckerResult result
                                                = getResultForFixer(fixer, runner);

                                        if (result != null) {
                                            fixer.fix(result);

                                            if (log != null) {
                                                appliedFixers.add(new Object[]{result, fixer});
                                            }
                                        }

                                        if (result != null) {
                                            // Points the runner at the fixed result's molecule, so
                                            // the following checkAndWait checks the structure as
                                            // it is after this fix.
                                            runner.setMolecule(result.getMolecule());
                                        }

                                        // The list from the last iteration decides whether the
                                        // molecule counts as fixed. If no fixer was found,
                                        // resultList is still originalResultList.
                                        resultList = runner.checkAndWait();
                                    }
                                }

                                // Problems remain after the fixers, or no fixing was attempted.
                                if (resultList.size() > 0) {
                                    if (askOnProblem) {
                                        // With no default operation, every such molecule needs an
                                        // answer before processing can go on.
                                        if (defaultUserOperation == null) {
                                            //ask user what to do with this and wait for the answer
                                            getPropertyChangeSupport().firePropertyChange
                                                    (PROPERTY_KEY_WAITING_FOR_MANUAL_FIX, null,
                                                            original);

                                            // wait() must hold this object's monitor. An
                                            // InterruptedException from it is handled by the
                                            // generic catch below like any other molecule error.
                                            synchronized (this) {
                                                wait();
                                            }
                                        } else {
                                            // With a default operation, usersFix is the unfixed
                                            // clone. ACCEPT therefore rechecks and writes the
                                            // original structure, while DISCARD does not use
                                            // usersFix.
                                            userOperation = defaultUserOperation;
                                            usersFix = original;
                                        }

                                        // If the task was canceled while waiting, neither branch
                                        // runs, and the molecule is neither written nor counted as
                                        // saved.
                                        if (!canceled) {
                                            switch (userOperation) {
                                                case ACCEPT:
                                                /*
                                                 * recheck given structure run the checkers on the
                                                 * structure with user fix.
                                                 */
                                                    runner.setMolecule(usersFix);
                                                    // The user's structure is checked again, and it
                                                    // counts as manually fixed only when this check
                                                    // finds nothing.
                                                    List<StructureCheckerResult> usersResultList
                                                            = runner.checkAndWait();

                                                    if (usersResultList.size() > 0) {
                                                        savedWithErrorsCount++;

                                                        if (log != null) {
                                                            // The log entry records the original findings, not
                                                            // the problems still left in the user's structure.
                                                            log.addEntry(
                                                                    importers[currentFileIndex].getFile(),
                                                                    currentMoleculeIndex,
                                                                    originalResultList.toArray(new StructureCheckerResult[originalResultList.size()]));
                                                        }

                                                        // The field holds the names of the user's remaining
                                                        // problems. For example, results named A and B give
                                                        // "A..B".
                                                        if (logFieldName != null) {
                                                            StringBuffer buffer
                                                                    = new StringBuffer();
                                                            for (int j = 0;
                                                                 j < usersResultList
                                                                         .size(); j++) {
                                                                StructureCheckerResult result
                                                                        = usersResultList.get(j);
                                                                buffer.append(result.getName());

                                                                // The ".." separator goes only between names, never
                                                                // after the last one.
                                                                if (j + 1 < usersResultList
                                                                        .size()) {
                                                                    buffer.append("..");
                                                                }
                                                            }
                                                            usersFix.setProperty(logFieldName,
                                                                    buffer.toString());
                                                        }
                                                    } else {
                                                        // A clean recheck means the user's edit removed
                                                        // every problem.
                                                        userFixedStructureCount++;

                                                        if (log != null) {
                                                            log.addEntry(
                                                                    importers[currentFileIndex].getFile(),
                                                                    currentMoleculeIndex,
                                                                    originalResultList.toArray(new StructureCheckerResult[originalResultList.size()]),
                                                                    true);
                                                        }
                                                    }

                                                    // An accepted structure is written to the output
                                                    // whether or not it still has errors.
                                                    resultExporter.write(usersFix);

                                                    savedToOutputCount++;

                                                    break;
                                                // A discarded molecule goes to the problem file only
                                                // when one is configured; otherwise it is only
                                                // counted as not saved.
                                                case DISCARD:

                                                    if (errorExporter != null) {
                                                        if (logFieldName != null) {
                                                            StringBuffer buffer
                                                                    = new StringBuffer();
                                                            for (int j = 0;
                                                                 j < originalResultList
                                                                         .size(); j++) {
                                                                StructureCheckerResult result
                                                                        = originalResultList.get(j);
                                                                buffer.append(result.getName());

                                                                if (j + 1 < originalResultList
                                                                        .size()) {
                                                                    buffer.append("..");
                                                                }
                                                            }
                                                            // The property is set on the unfixed clone and lists
                                                            // the original findings, since that clone is what
                                                            // the problem file receives.
                                                            original.setProperty(logFieldName,
                                                                    buffer.toString());
                                                        }

                                                        errorExporter.write(original);
                                                        savedToProblemCount++;
                                                    } else {
                                                        notSavedCount++;
                                                    }

                                                    if (log != null) {
                                                        log.addEntry(
                                                                importers[currentFileIndex].getFile(),
                                                                currentMoleculeIndex,
                                                                originalResultList.toArray(new StructureCheckerResult[originalResultList.size()]));
                                                    }

                                                    break;
                                                default:
                                            }
                                        }
                                    } else {
                                        // Without asking, a problem molecule goes to the problem
                                        // file when one is configured, and otherwise to the output
                                        // file flagged as saved with errors.
                                        if (errorExporter != null) {
                                            if (log != null) {
                                                log.addEntry(
                                                        importers[currentFileIndex].getFile(),
                                                        currentMoleculeIndex,
                                                        originalResultList.toArray(new StructureCheckerResult[originalResultList.size()]));
                                            }

                                            // The field text lists the original findings joined by
                                            // "..", the same format as in the asking branches.
                                            if (logFieldName != null) {
                                                StringBuffer buffer
                                                        = new StringBuffer();
                                                for (int j = 0;
                                                     j < originalResultList.size(); j++) {
                                                    StructureCheckerResult result
                                                            = originalResultList.get(j);
                                                    buffer.append(result.getName());

                                                    if (j + 1 < originalResultList.size()) {
                                                        buffer.append("..");
                                                    }
                                                }
                                                original.setProperty(logFieldName,
                                                        buffer.toString());
                                            }

                                            // The unfixed clone is written, not the molecule the
                                            // fixers worked on.
                                            errorExporter.write(original);
                                            savedToProblemCount++;
                                        } else {
                                            if (log != null) {
                                                log.addEntry(
                                                        importers[currentFileIndex].getFile(),
                                                        currentMoleculeIndex,
                                                        originalResultList.toArray(new StructureCheckerResult[originalResultList.size()]));
                                            }

                                            if (logFieldName != null) {
                                                StringBuffer buffer
                                                        = new StringBuffer();
                                                for (int j = 0;
                                                     j < originalResultList.size(); j++) {
                                                    StructureCheckerResult result
                                                            = originalResultList.get(j);
                                                    buffer.append(result.getName());

                                                    if (j + 1 < originalResultList.size()) {
                                                        buffer.append("..");
                                                    }
                                                }
                                                original.setProperty(logFieldName,
                                                        buffer.toString());
                                            }

                                            // Without a problem file, the unfixed original goes to
                                            // the output and is counted both as saved with errors
                                            // and as saved to output.
                                            savedWithErrorsCount++;
                                            resultExporter.write(original);
                                            savedToOutputCount++;
                                        }
                                    }
                                } else {
                                    // The fixers cleared every problem, so the molecule counts as
                                    // automatically fixed.
                                    if (log != null) {
                                        StringBuffer buffer
                                                = new StringBuffer();
                                        for (int j = 0;
                                             j < appliedFixers.size(); j++) {
                                            StructureCheckerResult result
                                                    = (StructureCheckerResult) appliedFixers.get(j)[0];
                                            StructureFixer fixer
                                                    = (StructureFixer) appliedFixers.get(j)[1];
                                            // Each pair is written as result name, arrow, fixer
                                            // name. For example, pairs R1/F1 and R2/F2 give
                                            // "R1->F1..R2->F2".
                                            buffer.append(result.getName() + "->"
                                                    + fixer.getName());

                                            if (j + 1 < appliedFixers.size()) {
                                                buffer.append("..");
                                            }

                                            // Adds one log entry per applied fixer, each with its
                                            // own result and fixer.
                                            log.addEntry(
                                                    importers[currentFileIndex].getFile(),
                                                    currentMoleculeIndex,
                                                    result,
                                                    fixer);
                                        }

                                        // The field is set only when at least one fixer was
                                        // recorded; otherwise it is left untouched.
                                        if (logFieldName != null && buffer.length() > 0) {
                                            mol.setProperty(logFieldName,
                                                    buffer.toString());
                                        }
                                    }

                                    automaticallyFixedStructureCount++;

                                    // Written to the normal output after the automatic fixes.
                                    resultExporter.write(mol);
                                    savedToOutputCount++;
                                }
                            } else {
                                // A clean molecule gets an empty field value, but only when a log
                                // exists, which it always does when logFieldName is set.
                                if (log != null) {
                                    if (logFieldName != null) {
                                        mol.setProperty(logFieldName, "");
                                    }
                                }

                                savedToOutputCount++;

                                resultExporter.write(mol);
                            }
                        } else {
                            // Undoes the increment made for this empty read and ends the inner
                            // loop for this file.
                            current--;
                            done = true;
                        }
                    } catch (Exception e) {
                        // Without ignoreErrors, the first exception cancels the whole run and is
                        // shown at once. With it, the exception is wrapped and collected, and
                        // reading continues with the next record.
                        if (!ignoreErrors) {
                            canceled = true;
                            AlchemistError.showError("Structure Checker failed", e);
                        } else {
                            // The original exception is kept as the cause, because the final
                            // summary reads the cause's message.
                            Exception ex = new Exception("Error at molecule No. " + (current + 1) + " ", e);
                            errorList.add(ex);
                        }
                    }
                }

                // Closing failures are ignored so that the remaining files are still processed.
                try {
                    importers[i].close();
                } catch (Exception e) {
                }

                if (errorExporter != null) {
                    try {
                        importers[i].close();
                    } catch (Exception e) {
                    }
                }
            }

            // The exporters are closed after all files, including after a cancel, so that
            // everything written so far is flushed.
            try {
                resultExporter.close();
            } catch (Exception e) {
            }

            if (errorExporter != null) {
                try {
                    errorExporter.close();
                } catch (Exception e) {
                }
            }

            // Marks the whole task as finished.
            done = true;

            if (ignoreErrors && (errorList.size() > 0)) {
                StringBuffer buffer = new StringBuffer();
                for (int j = 0; j < errorList.size(); j++) {
                    Exception exception = errorList.get(j);
                    buffer.append("#" + (j + 1) + " ");

                    buffer.append(exception.getMessage());
                    // Each entry reads as "#n ", then the wrapper message, then the cause message,
                    // followed by a blank line.
                    buffer.append(exception.getCause().getMessage());
                    buffer.append("\n\n");
                }
                AlchemistError.showError("There were problems during the process", new Exception(buffer.toString()));
            }
        }

        // The counters are copied even on a canceled run, and setCanceled records that the run was
        // canceled.
        if (log != null) {
            log.setCanceled(canceled);
            log.setAutomaticallyFixedStructureCount(automaticallyFixedStructureCount);
            log.setCheckedStructureCount(checkedMoleculeCount);
            log.setNotSavedCount(notSavedCount);
            log.setSavedToOutputCount(savedToOutputCount);
            log.setSavedToProblemCount(savedToProblemCount);
            log.setSavedWithErrorsCount(savedWithErrorsCount);
            log.setStructureWithDetectedProblemsCount(structureWithDetectedProblemsCount);
            log.setUserFixedStructureCount(userFixedStructureCount);

            if (logFilePath != null) {
                try {
                    // A failure to save the log is only printed and does not affect the task's
                    // result.
                    StructureCheckerLog.saveLog(new File(logFilePath), log);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Clone method overriden from AlchemistTask.
     *
     * @return a new task with the same state and default user operation
     */
    @Override
    public Object clone() {
        // The clone gets fresh counters, fields and its own PropertyChangeSupport. Only the state
        // and the default operation carry over, so listeners must be registered again.
        StructureCheckerTask taskClone = new StructureCheckerTask(state);
        taskClone.setDefaultUserOperation(getDefaultOperation());

        return taskClone;
    }

    /**
     * To display the finished statement
     */
    @Override
    protected void finished() {
        // Percent is rounded up. For example, 7 of 9 molecules gives 77.8, which becomes 78. A
        // task length of zero gives 0 instead of dividing by zero.
        float f_current = (float) (current);
        float f_overall = (float) (getLengthOfTask());
        int iPercent = (f_overall != 0.0f) ? (int) (Math.ceil(f_current / f_overall * 100f)) : 0;

        StringBuffer buffer = new StringBuffer(
                (canceled) ? "Process has been canceled.\n\n" : "Process completed.\n\n");

        buffer.append("Structures checked: \t" + checkedMoleculeCount + "\n");
        buffer.append("Structures with problems: \t" + structureWithDetectedProblemsCount + "\n");
        buffer.append("\n");
        buffer.append("Structures fixed automatically:\t" + automaticallyFixedStructureCount + "\n");
        buffer.append("Structures fixed manually:     \t" + userFixedStructureCount + "\n");
        buffer.append("Structures saved with errors:  \t" + savedWithErrorsCount + "\n");
        buffer.append("\n");
        buffer.append("Accepted structures: \t" + savedToOutputCount + "\n");
        // With a problem file, discarded molecules are the ones written to it; otherwise they are
        // the ones not saved at all.
        buffer.append("Discarded structures: \t" + ((errorExporter != null) ? savedToProblemCount : notSavedCount) + "\n");
        buffer.append("\n");
        buffer.append("Overall progress: \t" + iPercent + "%\n");
        buffer.append("Time elapsed: \t" + calcTime() + "\n");

        statMessage = buffer.toString();
    }

    /**
     * Initialize task variables.
     *
     * @return task length
     */
    @Override
    protected long initializeTask() {
        // Everything is reset, so a task object can be run again without counts from the previous
        // run carrying over.
        canceled = false;
        done = false;
        current = 0;

        checkedMoleculeCount = 0;
        automaticallyFixedStructureCount = 0;
        userFixedStructureCount = 0;
        savedWithErrorsCount = 0;
        savedToOutputCount = 0;
        savedToProblemCount = 0;
        notSavedCount = 0;
        structureWithDetectedProblemsCount = 0;

        Object[] inputFiles = (Object[]) state.getProperty(
                "FileListHandlerPanel_InputFileList");

        String configString = (String) state.getProperty(
                "StructureChecker_ConfigBuilderConfiguration");

        String outputPath
                = (String) state.getProperty("OutputFilePath");
        String errorPath
                = (String) state.getProperty("ProblemFilePath");
        String outputFormat
                = (String) state.getProperty("OutputFormat");
        String errorFormat
                = (String) state.getProperty("ProblemFormat");

        // Both settings may be missing from the state. In that case fixers are used and the user
        // is asked about each problem.
        Boolean ignore = (Boolean) state.getProperty("IgnoreFixers");

        Boolean ask = (Boolean) state.getProperty("AskOnProblem");

        logFilePath = (String) state.getProperty("LogFilePath");
        logFieldName = (String) state.getProperty("LogFieldName");

        ignoreErrors = (Boolean) state.getProperty("IgnoreErrors");
        ignoreOCRErrors = (Boolean) state.getProperty("IgnoreOCRErrors");

        if (ignore != null) {
            ignoreFixers = ignore;
        } else {
            ignoreFixers = false;
        }

        if (ask != null) {
            askOnProblem = ask;
        } else {
            // A missing AskOnProblem setting means the user is asked.
            askOnProblem = true;
        }

        if (configString != null) {
            configuration = configString;
        } else {
            configuration = null;
        }

        // The sum of record counts over all input files; it becomes the task length that calculate
        // compares current against.
        long taskLength = 0;

        if (inputFiles != null) {
            numberOfMolecules = new long[inputFiles.length];
            importers = new MolImporter[inputFiles.length];

            // Each file is read twice. A counting importer is skipped through to the end, and a
            // fresh importer is then opened for the actual processing.
            for (int i = 0; i < inputFiles.length && !canceled; i++) {
                try {
                    MolImporter counter = new MolImporter(inputFiles[i].toString());

                    boolean canReadMore = true;

                    while (canReadMore && !canceled) {
                        try {
                            // The assignment ends the loop when skipRecord reports no further
                            // record. Only records that were skipped successfully are counted.
                            if ((canReadMore = counter.skipRecord())) {
                                taskLength++;
                                numberOfMolecules[i]++;
                            }
                        } catch (MolFormatException mfe) {
                        } catch (IOException ioe) {
                        }
                    }

                    counter.close();

                    // A new importer is needed because the counting importer was consumed to the
                    // end of the file.
                    importers[i] = new MolImporter(inputFiles[i].toString());
                } catch (Exception e) {
                    // Any failure while opening or counting a file cancels the run, which also
                    // stops the counting of the remaining files.
                    canceled = true;
                    AlchemistError.showError(e);
                }
            }
        }

        // Only a non-blank path opens the output exporter; the writes use the configured output
        // format name.
        if (outputPath != null && outputPath.trim().length() > 0) {
            try {
                resultExporter
                        = new MolExporter(new FileOutputStream(outputPath), outputFormat);
            } catch (IOException ioe) {
                canceled = true;
                AlchemistError.showError(ioe);
            }
        }

        // The problem file is optional. When it is absent, errorExporter stays null, which tells
        // calculate and finished to send problem molecules elsewhere.
        if (errorPath != null && errorPath.trim().length() > 0) {
            try {
                errorExporter
                        = new MolExporter(new FileOutputStream(errorPath), errorFormat);
            } catch (Exception ioe) {
                canceled = true;
                AlchemistError.showError(ioe);
            }
        } else {
            errorExporter = null;
        }

        // A canceled initialization reports a length of zero.
        return (canceled) ? 0 : taskLength;
    }

    /**
     * Get a StructureCheckerResult for the given structure fixer.
     *
     * @param   oFixer  The given structure fixer.
     * @param   oRunner the check runner
     * @return  The result belonging to the given structure fixer.
     */
    private static StructureCheckerResult getResultForFixer(StructureFixer oFixer, CheckerRunner oRunner) {
        // Scans the runner's results from its latest check and returns the first result that
        // offers a fixer with the same name. Names are compared ignoring case.
        for (StructureCheckerResult oResult : oRunner.getResultList()) {
            List<StructureFixer> fixers = oRunner.getFixers(oResult);

            for (StructureFixer oOneOfTheFixers : fixers) {
                if ((oOneOfTheFixers.getName().equalsIgnoreCase(oFixer.getName()))) {
                    return oResult;
                }
            }
        }
        // Null when no current result offers a fixer with that name.
        return null;
    }

    /**
     * Get the structure fixer for the given result.
     *
     * @param   oResult    The given result.
     * @param   oElements  The configItems as ConfigElement array.
     * @return  The structure fixer belonging to the given result
     *     null    If no fixer found.
     */
    private static StructureFixer getFixer(StructureCheckerResult oResult, ConfigElement[] oElements) {
        // getConfigItem returns only wrappers of this type or null, so this cast holds.
        CheckerConfigurationItemWrapperElement item
                = (CheckerConfigurationItemWrapperElement) getConfigItem(oResult, oElements);

        if (item != null) {
            // Only checkers configured in FIX mode get a fixer; any other mode returns null.
            if (item.getFixMode().equals(CheckerConfigurationItemWrapperElement.FixMode.FIX)) {
                List<StructureFixer> fixerList = fixerFactory.getFixers();

                for (StructureFixer oFixer : fixerList) {
                    // Compares the fully qualified class name with the class name in the
                    // configuration, and the first fixer in the factory's list that matches wins.
                    if (oFixer.getClass().getName().equals(item.getFixerClassName())) {
                        return oFixer;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get the configuration item belonging to the given result.
     *
     * @param   oResult    The given result.
     * @param   oElements  The array configItems.
     * @return  The configuration item belonging to the given result.
     *     null             If no item found.
     */
    private static CheckerConfigurationItem getConfigItem(StructureCheckerResult oResult, ConfigElement[] oElements) {
        // Walks the elements in configuration order, so when several items match the same result,
        // the first one is returned.
        for (int i = 0; i < oElements.length; i++) {
            if (oElements[i] instanceof CheckerConfigurationItemWrapperElement) {
                CheckerConfigurationItemWrapperElement wrapper = (CheckerConfigurationItemWrapperElement) oElements[i];

                // Only wrappers holding a DefaultCheckerItem are considered, because isMatching
                // comes from that type.
                if (wrapper.getItem() instanceof DefaultCheckerItem) {
                    DefaultCheckerItem item = (DefaultCheckerItem) wrapper.getItem();

                    if (item.isMatching(oResult.getSource())) {
                        return wrapper;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Get the property change support of StructureChecker.
     *
     * @return  The property change support.
     */
    public PropertyChangeSupport getPropertyChangeSupport() {
        // Listeners registered here receive the manual-fix request and the "canceled" event fired
        // by stop.
        return propertyChangeSupport;
    }

    /**
     * Set the manually fixed molecule.
     *
     * @param i_oMol The manually fixed molecule.
     */
    public void setUserStructure(Molecule i_oMol) {
        // In asking mode, this must be set before the waiting worker resumes, because the ACCEPT
        // branch rechecks and writes this molecule.
        usersFix = i_oMol;
    }

    /**
     * Set the user operation on problematic molecule.
     *
     * @param i_oOperation The user operation.
     */
    public void setUserOperation(UserOperation i_oOperation) {
        // The worker reads this value once it resumes from waiting. It is not reset between
        // molecules, so an unchanged value repeats the previous answer.
        userOperation = i_oOperation;
    }

    /**
     * Set the user operation on problematic molecule that will be used for all
     * problematic molecules.
     *
     * @param i_oOperation The user operation.
     */
    public void setDefaultUserOperation(UserOperation i_oOperation) {
        // A non-null value stops all further prompting for this run and for clones made from this
        // task.
        defaultUserOperation = i_oOperation;
    }

    /**
     * Get the user operation for all problematic molecules.
     *
     * @return The user opertion to use for all problematic molecules, or null,
     *         To ask for every molecule separately.
     */
    public UserOperation getDefaultOperation() {
        return defaultUserOperation;
    }

    /**
     * Stop task
     */
    @Override
    public void stop() {
        // Listeners get "canceled" changing from false to true before the base class stops the
        // task.
        getPropertyChangeSupport().firePropertyChange
                ("canceled", false, true);

        super.stop();
    }

    /**
     * Gets the status text of the structure checker task
     *
     * @return The status text of the structure checker task
     */
    public String getStatusText() {
        // Before initializeTask has created the arrays, there is no position to report.
        if (numberOfMolecules == null || importers == null) {
            return "Initializing...";
        }

        // Guards against a file index with no counted record total or no open importer.
        if (numberOfMolecules.length <= currentFileIndex
                || importers.length <= currentFileIndex
                || importers[currentFileIndex] == null) {
            return "Unexpected error.";
        }

        // For example, the third molecule of a ten-record file gives "Processing: 3/10 of "
        // followed by the importer's file name.
        return "Processing: " + currentMoleculeIndex + "/" + numberOfMolecules[currentFileIndex]
                + " of " + importers[currentFileIndex].getFileName();
    }

    /**
     * Returns the current state of the log.
     *
     * @return the log, or null
     */
    public StructureCheckerLog getLog() {
        // Null when neither a log field name nor a log file path is set. Entries are added during
        // calculate, and the counters only at its end.
        return log;
    }
}
