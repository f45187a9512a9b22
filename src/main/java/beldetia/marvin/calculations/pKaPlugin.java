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

import pka.FunctionalGroupPKa;

/**
 * pKa of the ionizable atoms of a molecule. No served package predicts pKa: the values are
 * the estimates of the functional group table of the stand-in pka.FunctionalGroupPKa.
 * <p>
 * The pKa correction libraries made by the trainer (cxtrain) of the user, each under its training ID.
 * They are kept in the user's dot folder under
 * &lt;Trainer.BASE_PARAMETER_FOLDER_NAME&gt;pka/, one or more files per training whose names
 * start with the training ID followed by a '.'.
 * <p>
 * With the parameter "correctionlibrary" the increments of a correction library made by the
 * trainer (cxtrain pka) are added: a library holds for each group type ("acidic." or
 * "basic." followed by the group name, blanks as '_') the mean deviation of the experimental
 * values from the estimates.
 * <p>
 * Result types: "acidic" and "basic" (atom domain), the acidic pKa and the pKa of the
 * conjugate acid of each atom, NaN for the atoms of no such group.
 */
public class pKaPlugin extends CalculatorPlugin {

    /** Name of the folder of the trainings under the base parameter folder. */
    static final String TRAINING_CATEGORY = "pka";

    /** File name extension of a correction library. */
    public static final String TRAINING_EXTENSION = ".pka";

    /**
     * Returns the IDs of the available trainings, sorted.
     */
    public static String[] getCorrectionLibraryIds() {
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

    /** The result types. */
    public static final String ACIDIC = "acidic";
    public static final String BASIC = "basic";

    private static final Object[] TYPES = {ACIDIC, BASIC};

    private double[] acidic = null;
    private double[] basic = null;
    private String[] acidicGroups = null;
    private String[] basicGroups = null;

    public pKaPlugin() {
    }

    public boolean canRepeat() {
        return true;
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        acidic = null;
        basic = null;
        acidicGroups = null;
        basicGroups = null;
    }

    public boolean run() throws PluginException {
        if (mol == null) {
            throw new PluginException("No input molecule.");
        }
        IAtomContainer ac = CDKConverter.toContainer(mol);
        acidic = FunctionalGroupPKa.acidic(ac);
        basic = FunctionalGroupPKa.basic(ac);
        acidicGroups = FunctionalGroupPKa.acidicGroups(ac);
        basicGroups = FunctionalGroupPKa.basicGroups(ac);
        String id = params.getProperty("correctionlibrary");
        if (id != null && id.trim().length() > 0) {
            Properties lib = readCorrectionLibrary(id.trim());
            correct(acidic, acidicGroups, ACIDIC, lib);
            correct(basic, basicGroups, BASIC, lib);
        }
        return true;
    }

    private static void correct(double[] values, String[] groups, String type, Properties lib)
            throws PluginException {
        for (int i = 0; i < values.length; i++) {
            if (groups[i] == null) {
                continue;
            }
            String inc = lib.getProperty(getCorrectionKey(type, groups[i]));
            if (inc != null) {
                try {
                    values[i] += Double.parseDouble(inc.trim());
                } catch (NumberFormatException e) {
                    throw new PluginException("Wrong pKa correction: " + inc);
                }
            }
        }
    }

    /**
     * Returns the key of the increment of a group type in a correction library.
     * @param type ACIDIC or BASIC
     * @param group the group name
     */
    public static String getCorrectionKey(String type, String group) {
        return type + "." + group.replace(' ', '_');
    }

    private static Properties readCorrectionLibrary(String id) throws PluginException {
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
            throw new PluginException("No pKa correction library with ID: " + id);
        }
        return p;
    }

    /**
     * Returns the name of the group of an atom that gives the pKa of a result type, or null.
     * @param type ACIDIC or BASIC
     * @param atom the atom index
     */
    public String getGroup(Object type, int atom) throws PluginException {
        String[] groups = ACIDIC.equalsIgnoreCase(type.toString()) ? acidicGroups
            : BASIC.equalsIgnoreCase(type.toString()) ? basicGroups : null;
        if (groups == null) {
            throw new PluginException("No result of type: " + type);
        }
        return groups[atom];
    }

    public Object[] getResultTypes() {
        return TYPES;
    }

    public int getResultDomain(Object type) {
        return ATOM;
    }

    public Object getResult(Object type, int index) throws PluginException {
        double[] values;
        if (ACIDIC.equalsIgnoreCase(type.toString())) {
            values = acidic;
        } else if (BASIC.equalsIgnoreCase(type.toString())) {
            values = basic;
        } else {
            throw new PluginException("Unknown result type: " + type);
        }
        if (values == null) {
            throw new PluginException("No result: the calculation has not run.");
        }
        return new Double(values[index]);
    }
}
