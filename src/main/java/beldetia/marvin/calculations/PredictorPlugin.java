package beldetia.marvin.calculations;

import beldetia.calculations.training.AtomicContributionBasedTrainer;
import beldetia.marvin.Trainer;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The custom property prediction trainings made by the trainer (cxtrain) of the user, each under its training ID.
 * They are kept in the user's dot folder under
 * &lt;Trainer.BASE_PARAMETER_FOLDER_NAME&gt;general/, one or more files per training whose names
 * start with the training ID followed by a '.'.
 * <p>
 * The plugin predicts the property of a training, given by the parameter "trainingid", as
 * the sum of the atomic contributions the training fitted (see
 * AtomicContributionBasedTrainer). Result type: "prediction" (molecule domain), NaN if the
 * molecule has an atom type the training has not seen.
 */
public class PredictorPlugin extends CalculatorPlugin {

    /** Name of the folder of the trainings under the base parameter folder. */
    static final String TRAINING_CATEGORY = "general";

    /**
     * Returns the IDs of the available trainings, sorted.
     */
    public static String[] getTrainingIds() {
        File dir = DotfileUtil.getDotFile(Trainer.BASE_PARAMETER_FOLDER_NAME + TRAINING_CATEGORY);
        TreeSet ids = new TreeSet();
        File[] files = dir != null ? dir.listFiles() : null;
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                int dot = name.indexOf('.');
                ids.add(dot > 0 ? name.substring(0, dot) : name);
            }
        }
        return (String[]) ids.toArray(new String[ids.size()]);
    }

    /** The result type. */
    public static final String PREDICTION = "prediction";

    private static final Object[] TYPES = {PREDICTION};

    private double prediction = Double.NaN;

    public PredictorPlugin() {
    }

    public boolean canRepeat() {
        return true;
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        prediction = Double.NaN;
    }

    public boolean run() throws PluginException {
        if (mol == null) {
            throw new PluginException("No input molecule.");
        }
        String id = params.getProperty("trainingid");
        if (id == null || id.trim().length() == 0) {
            throw new PluginException("No training ID given.");
        }
        File f = DotfileUtil.getDotFile(Trainer.BASE_PARAMETER_FOLDER_NAME + TRAINING_CATEGORY
            + "/" + id.trim() + AtomicContributionBasedTrainer.EXTENSION);
        Properties training = new Properties();
        try {
            InputStream in = new FileInputStream(f);
            try {
                training.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new PluginException("No training with ID: " + id);
        }
        prediction = AtomicContributionBasedTrainer.predict(mol, training);
        if (Double.isNaN(prediction)) {
            resultMessage = "The molecule has atom types the training " + id + " has not seen.";
            return false;
        }
        return true;
    }

    public Object[] getResultTypes() {
        return TYPES;
    }

    public int getResultDomain(Object type) {
        return MOLECULE;
    }

    public Object getResult(Object type, int index) throws PluginException {
        if (!PREDICTION.equalsIgnoreCase(type.toString())) {
            throw new PluginException("Unknown result type: " + type);
        }
        return new Double(prediction);
    }
}
