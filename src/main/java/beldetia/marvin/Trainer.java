/*
 * Trains a molecular property prediction (pKa, logP or a custom property) from a molecule file or
 * standard input, and saves the result under a training ID. main reads the arguments with CLQ in
 * two passes. The first pass covers the whole array, handles help and reads the prediction type
 * from the first position. The second covers the remaining arguments for the options and the input
 * file. The type then picks one of three branches: pKa hands everything to pKaTeaching, while logP
 * and custom feed each imported molecule and its tag value into a trainer and save the results,
 * with -g turning per-molecule failures into logged warnings.
 */
package beldetia.marvin;

import beldetia.calculations.pKaTeaching;
import beldetia.calculations.training.AtomicContributionBasedTrainer;
import beldetia.calculations.training.TrainerFactory;
import beldetia.calculations.training.logp.LogPTrainer;
import beldetia.calculations.training.logp.LogPTrainerFactory;
import beldetia.formats.MolFileHandler;
import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.PredictorPlugin;
import beldetia.marvin.calculations.logPPlugin;
import beldetia.marvin.calculations.pKaPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.util.CLQ;
import beldetia.util.logging.CustomFormatter;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Trainer {


    /**
     * The name of the parameter folder of Marvin Beans
     */
    public static final String BASE_PARAMETER_FOLDER_NAME = "calculations/training/";

    /**
     * The platform line separator keeps the multi-line help and example texts in the console's own
     * newline convention.
     */
    private static final String lineSep = System.getProperty("line.separator");

    /**
     * Help text that is printed to STDOUT
     */
    private static final String helptext = lineSep
            + "Molecular Property Prediction Trainer, (C) 1998-2011 Example Software Co." + lineSep
            + "version " + beldetia.marvin.version.VersionInfo.MARVIN_VERSION + lineSep
            + "Trains molecular property predictions: pKa, logP, etc." + lineSep
            + lineSep + "Usage:" + lineSep
            + "  cxtrain <prediction> [options] [input file (training set)]" + lineSep
            + "" + lineSep
            + "Prediction: " + lineSep
            + "  pka                              train pKa prediction" + lineSep
            + "  logp                             train logP prediction" + lineSep
            + "  prediction                       train custom prediction" + lineSep
            + "" + lineSep
            + "General options: " + lineSep
            + "  cxtrain -h, --help               this help message" + lineSep
            + "  -i, --training-id <training ID>  sets the training ID" + lineSep
            + "  -l, --list                       list available training ID's" + lineSep
            + "  -g, --ignore-error               continue with next molecule on error" + lineSep
            + "" + lineSep
            + "pKa options: " + lineSep
            + "  -V, --validation <filepath>      validation results file path" + lineSep
            + "" + lineSep
            + "logP options: " + lineSep
            + "  -t, --tag <tag name>             name of the SDFile tag that stores the" + lineSep
            + "                                   experimental logP values" + lineSep
            + "  -a, --add-built-in-training-set  add built-in logP training set" + lineSep
            + "" + lineSep
            + "Custom prediction options: " + lineSep
            + "  -t, --tag <tag name>             name of the SDFile tag that stores the" + lineSep
            + "                                   experimental property values" + lineSep
            ;

    /**
     * Further examples that are printed to STDOUT
     */
    private static final String examplestext = ""
            + lineSep + "Examples:" + lineSep
            + "  cxtrain pka -i mypka pKa_trainingset.sdf" + lineSep
            + "  cxtrain logp -t LOGP -i mylogp -a logP_trainingset.sdf" + lineSep
            + "  cxtrain logp --list" + lineSep
            + "  cxtrain prediction -t PAMPA -i mypampa pampa_trainingset.sdf" + lineSep
            ;

    /**
     * This logger gets its console handler from initLogger only once main has parsed every option,
     * just before training starts. The per-molecule warnings below therefore print through
     * CustomFormatter.
     */
    private static final Logger logger = Logger.getLogger(Trainer.class.getName());
    /**
     * List of supported prediction types
     */
    private static final String[] PREDICTIONS = new String[]{"pka", "logp", "prediction"};

    /**
     * Initialize the Logger configuration: log to the console
     * with a custom formatter, without the parent handlers.
     *
     * @param logger the logger to configure
     */
    private static final void initLogger(Logger logger) {
        // Each call attaches one more ConsoleHandler, so a second call on the same logger would
        // print every record twice; main calls this once.
        Handler handler = new ConsoleHandler();
        handler.setFormatter(new CustomFormatter());
        logger.addHandler(handler);
        // Without this, records would also go to the parent loggers' handlers and show up a second
        // time in the default format.
        logger.setUseParentHandlers(false);
    }

    /**
     * Prints one ID per line to STDOUT; used only by the --list option.
     */
    private static void printIds(String[] ids) {
        for (String each : ids) {
            System.out.println(each);
        }
    }

    public static void main(String[] args) throws Exception {
        CLQ clq = new CLQ(args, null);
        // help command, returns the help message
        if (args.length == 0 || clq.lookup("-h", "--help", "", 1, false, false) != null) {
            // An empty argument array also lands here. That return is what keeps the args.length-1
            // array below from getting a negative size.
            System.out.println(helptext + examplestext);
            return;
        }

        // get the prediction type
        CLQ.Parameter param = clq.lookup(0, 1, "", true, false);
        // Lowercasing makes the type case-insensitive, so "LogP" becomes "logp". If no positional
        // parameter is found, prediction stays null and the contains check below rejects it,
        // because the list holds no null.
        String prediction = param != null ? param.name().toLowerCase() : null;
        // check the prediction parameter
        if (!Arrays.asList(PREDICTIONS).contains(prediction)) {
            System.err.println("Prediction has to be one of the following: pka, logp, prediction.");
            return;
        }
        // create a new array of arguments, where the first element is deleted
        // that is the prediction type
        String[] moreArgs = new String[args.length-1];
        // The type is assumed to be args[0]. For example, ["logp","-t","LOGP","x.sdf"] becomes
        // ["-t","LOGP","x.sdf"], and the second CLQ sees only the options and the input file.
        System.arraycopy(args, 1, moreArgs, 0, (args.length-1));
        // create a new clq object
        clq = new CLQ(moreArgs, null);

        // list function, prints available trainings
        if (clq.lookup("-l", "--list", "", 1, false, false) != null) {
            // Listing returns before the training ID check, so --list works without -i.
            if (prediction.equalsIgnoreCase("pka")) {
                printIds(pKaPlugin.getCorrectionLibraryIds());
            } else if (prediction.equalsIgnoreCase("logp")) {
                printIds(logPPlugin.getTrainingIds());
            } else {
                printIds(PredictorPlugin.getTrainingIds());
            }
            return;
        }

        // Only the logP and custom branches read this flag; the pKa call below does not receive
        // it.
        boolean ignoreError = clq.lookup("-g", "--ignore-error", "", 1, false, false) != null;

        // get the training id
        param = clq.lookup("-i", "--training-id", "", 2, false, false);
        if (param == null) {
            // The alternative spelling is consulted only when -i/--training-id is absent, so the
            // primary option wins if both are given.
            param = clq.lookup("-I", "--trainingid", "", 2, false, false);
        }
        String trainingId = param != null ? param.getString() : null;
        // The run stops here before any input is opened or read.
        if (trainingId == null) {
            System.err.println("Training ID is missing. Use the --training-id option to specify the training ID.");
            return;
        }
        // get the validation results file path
        param = clq.lookup("-V", "--validation", "", 2, false, false);
        // Only the pKa branch uses the validation path; it stays null when -V is not given.
        String valpath = param != null ? param.getString() : null;
        // get the tag of the experimentally determined property values
        param = clq.lookup("-t", "--tag", "", 2, false, false);
        // The tag names the SDFile field that holds each molecule's measured value. It is read by
        // the logP and custom branches only.
        String tag = param != null ? param.getString() : null;
        // specify, whether to concat builtin training sets to the training
        boolean addBuiltInset = (clq.lookup("-a", "--add-built-in-training-set", "", 1, false, false) != null);

        // the importer object
        MolImporter importer = null;
        // get the input file
        String file = clq.notUsed();
        // Whatever argument CLQ has not consumed is taken as the training set file. Without one,
        // molecules are read from standard input.
        if (file != null) {
            importer = new MolImporter(file);
        } else {
            importer = new MolImporter(System.in);
        }
        // initialize logger
        initLogger(logger);

        // train pKa prediction
        if(prediction.equalsIgnoreCase("pka")) {
            if (importer != null) {
                // The pKa branch passes only the importer, training ID and validation path, so -t,
                // -a and -g have no effect here.
                pKaTeaching.calculatepKaIncrements(importer, trainingId, valpath);
            }
            // train logP prediction
        } else if(prediction.equalsIgnoreCase("logp")) {
            if (importer != null) {
                if (tag == null) {
                    // Tag auto-detection works only through a file name. If getFileName returns
                    // null, fields stays empty, no tag is found, and the error below ends the run.
                    String fileName = importer.getFileName();
                    Vector fields = new Vector();
                    if (fileName != null) {
                        // collect the field names of the input file
                        MolFileHandler.collectFileInfo(new FileInputStream(fileName), 1, fields);
                    }
                    // "LOGP" is preferred over "FIELD_0" when the file has both fields.
                    if (fields.contains("LOGP")) {
                        tag = "LOGP";
                    } else if (fields.contains("FIELD_0")) {
                        tag = "FIELD_0";
                    }
                    if (tag == null) {
                        System.err.println("Error: no SDFile tag specified. Use the --tag option to specify the name of the field which contains the logP values.");
                        return;
                    } else {
                        // inform the user which field is used
                        System.err.println("No SDFile tag specified, reading logP values from field: " + tag);
                    }
                }

                LogPTrainer trainer = LogPTrainerFactory.createLogPTrainer();
                // addPrimerData runs only with -a. If it returns false, the exception aborts the
                // run before any molecule is read.
                if (addBuiltInset && !trainer.addPrimerData()) {
                    throw new PluginException("Failed to add built-in logP training set.");
                }
                Molecule mol = null;
                int idx = 0;
                // idx counts from 1, so the first molecule in the input is reported as molecule 1
                // in the warnings.
                while ((mol = importer.read()) != null){
                    idx++;
                    try {
                        // Any Exception from add is caught here, whereas the custom branch below
                        // catches only IllegalArgumentException.
                        trainer.add(mol, tag);
                    } catch (Exception ex) {
                        if (!ignoreError) {
                            logger.log(Level.WARNING, "Invalid property at molecule " + idx + ": \"" + mol.getProperty(tag) + "\".");
                            // Rethrowing ends main before saveResults, so a failed run saves
                            // nothing for this training ID.
                            throw ex;
                        } else {
                            // With -g the failing molecule is left out and reading continues with
                            // the next one.
                            logger.log(Level.WARNING, "Ignored invalid property at molecule " + idx + ": \"" + mol.getProperty(tag) + "\".");
                        }
                    }
                }
                // Results are saved only after the importer returns null, that is, after every
                // molecule has been offered to the trainer.
                trainer.saveResults(trainingId);
            }
        // train custom prediction
        } else {
            AtomicContributionBasedTrainer trainer =  TrainerFactory.createAtomicContributionBasedTrainer();
            // The custom branch has no tag auto-detection. Without -t it prints the error below
            // and trains and saves nothing.
            if (importer != null && tag != null) {
                Molecule mol = null;
                int idx = 0;
                while ((mol = importer.read()) != null){
                    idx++;
                    try {
                        trainer.add(mol, tag);
                    } catch (IllegalArgumentException ex) {
                        // Exceptions other than IllegalArgumentException propagate from add
                        // regardless of -g.
                        if (!ignoreError) {
                            logger.log(Level.WARNING, "Invalid property at molecule " + idx + ": \"" + mol.getProperty(tag) + "\".");
                            throw ex;
                        } else {
                            logger.log(Level.WARNING, "Ignored invalid property at molecule " + idx + ": \"" + mol.getProperty(tag) + "\".");
                        }
                    }
                }
                // Custom trainings are saved under the fixed category "general" together with the
                // training ID.
                trainer.saveResults("general", trainingId);
            } else if (tag == null) {
                System.err.println("Error: no SDFile tag specified. Use the --tag option to specify the name of the field which contains the measured molecular property values.");
            }
        }
    }
}
