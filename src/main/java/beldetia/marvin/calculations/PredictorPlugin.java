package beldetia.marvin.calculations;

import beldetia.marvin.Trainer;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.util.TreeSet;

/**
 * The custom property prediction trainings made by the trainer (cxtrain) of the user, each under its training ID.
 * They are kept in the user's dot folder under
 * &lt;Trainer.BASE_PARAMETER_FOLDER_NAME&gt;general/, one or more files per training whose names
 * start with the training ID followed by a '.'.
 */
public class PredictorPlugin {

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
}
