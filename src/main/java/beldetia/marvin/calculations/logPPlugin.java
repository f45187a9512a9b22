package beldetia.marvin.calculations;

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

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.qsar.DescriptorValue;
import org.openscience.cdk.qsar.descriptors.molecular.XLogPDescriptor;
import org.openscience.cdk.qsar.result.DoubleResult;

/**
 * Octanol/water partition coefficient (logP) by the atom-additive XLogP method (Wang et al.,
 * J. Chem. Inf. Comput. Sci. 37 (1997) 615), computed by the CDK's XLogPDescriptor.
 * <p>
 * With the parameter "trainingid" the prediction of a training made by the trainer
 * (cxtrain logp) is used: the linear correction "slope" and "intercept" that the training
 * fitted to the experimental values is applied to the XLogP value.
 * <p>
 * The logP prediction trainings made by the trainer (cxtrain) of the user, each under its training ID.
 * They are kept in the user's dot folder under
 * &lt;Trainer.BASE_PARAMETER_FOLDER_NAME&gt;logp/, one or more files per training whose names
 * start with the training ID followed by a '.'.
 * <p>
 * Result type: "logP" (molecule domain).
 */
public class logPPlugin extends CalculatorPlugin {

    /** Name of the folder of the trainings under the base parameter folder. */
    static final String TRAINING_CATEGORY = "logp";

    /** File name extension of a logP training. */
    static final String TRAINING_EXTENSION = ".logp";

    /** The result type. */
    public static final String LOGP = "logP";

    private static final Object[] TYPES = {LOGP};

    private double logp = Double.NaN;

    public logPPlugin() {
    }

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

    public boolean canRepeat() {
        return true;
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        logp = Double.NaN;
    }

    /**
     * Returns the XLogP value of the molecule (in the container of the molecule).
     */
    static double calculateXLogP(IAtomContainer ac) throws PluginException {
        XLogPDescriptor xlogp = new XLogPDescriptor();
        try {
            xlogp.setParameters(new Object[] {Boolean.TRUE, Boolean.TRUE});
        } catch (Exception e) {
            throw new PluginException(e);
        }
        DescriptorValue v;
        try {
            v = xlogp.calculate(ac);
        } catch (RuntimeException e) {
            throw new PluginException("XLogP calculation failed: " + e, e);
        }
        if (v.getException() != null) {
            throw new PluginException(v.getException().getMessage(), v.getException());
        }
        return ((DoubleResult) v.getValue()).doubleValue();
    }

    public boolean run() throws PluginException {
        if (mol == null) {
            throw new PluginException("No input molecule.");
        }
        double x = calculateXLogP(CDKConverter.toContainer(mol));
        String id = params.getProperty("trainingid");
        if (id != null && id.trim().length() > 0) {
            Properties t = readTraining(id.trim());
            try {
                x = Double.parseDouble(t.getProperty("slope")) * x
                    + Double.parseDouble(t.getProperty("intercept"));
            } catch (RuntimeException e) {
                throw new PluginException("Wrong logP training: " + id);
            }
        }
        logp = x;
        if (Double.isNaN(logp)) {
            resultMessage = "logP could not be calculated.";
            return false;
        }
        return true;
    }

    private static Properties readTraining(String id) throws PluginException {
        File f = DotfileUtil.getDotFile(Trainer.BASE_PARAMETER_FOLDER_NAME + TRAINING_CATEGORY
            + "/" + id + TRAINING_EXTENSION);
        Properties p = new Properties();
        try {
            InputStream in = new FileInputStream(f);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new PluginException("No logP training with ID: " + id);
        }
        return p;
    }

    public Object[] getResultTypes() {
        return TYPES;
    }

    public int getResultDomain(Object type) {
        return MOLECULE;
    }

    public Object getResult(Object type, int index) throws PluginException {
        if (!LOGP.equalsIgnoreCase(type.toString())) {
            throw new PluginException("Unknown result type: " + type);
        }
        return new Double(logp);
    }
}
