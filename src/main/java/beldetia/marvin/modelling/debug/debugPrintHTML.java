package beldetia.marvin.modelling.debug;

/**
 * A debug printer writing at once into its own HTML file, such as the popup pages made by
 * {@link CleanDebug.MolAppletRecorder}.
 */
public class debugPrintHTML extends debugPrintout {

    public debugPrintHTML(String fileName) {
        super(fileName);
    }
}
