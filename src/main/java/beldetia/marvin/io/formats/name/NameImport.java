/*
 * Reads one chemical name per line from a molecule stream and turns each into a structure through
 * IUPACNameReader. setOptions fills the fields that control reading. initMolImport then pushes the
 * dictionary path and data-mining mode into IUPACNameReader, so options must be set before the
 * stream is opened for those two to apply. Each readMol call takes a line, stores tab-separated
 * data columns as properties, converts the leading name and copies the result, with its name and
 * diagnostic properties, into the caller's molecule. Conversion failures either propagate or, with
 * ignoreErrors, become an atomless molecule carrying the error text.
 */
package beldetia.marvin.io.formats.name;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.name.nameimport.IUPACNameReader;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;

public class NameImport extends MolImportModule implements Licensable {
    // Data Members
    private MolInputStream istream;
    private String licenseEnvironment = "";
    /**
     * Property names for the tab-separated columns after the name, filled from f options; null
     * means every column gets a generated field_ name.
     */
    private ArrayList<String> fieldNames = null;
    private String userDictPath = null;
    private boolean dataMining = false;
    private boolean ignoreErrors = false;
    private boolean ocrCorrection = false;
    private boolean systematic = false;

    /**
     * Property keys copied from the converted molecule onto the caller's molecule on every read.
     */
    public static final String CORRECTED_NAME = "CorrectedName";
    public static final String APPROXIMATE = "Approximate";
    public static final String EXCEPTION = "Exception";
	

	///////////////////////
	// Override Base Class
	///////////////////////

    /**
     * Opens a molecule stream so that molecules can be imported from it.
     *
     * @param mis molecule input stream
     */
    public void initMolImport(MolInputStream mis) throws IOException {
	    istream= mis;

        if (userDictPath != null) {
            // Applied through static calls on IUPACNameReader rather than per instance, using the
            // values setOptions left at the time the stream is opened.
            IUPACNameReader.setUserDefineDictionary(userDictPath);
        }
        IUPACNameReader.setDataMiningMode(dataMining);
    }

    /**
     * Reads the next name line from the stream and converts it into the given molecule.
     *
     * @return false if the end of the stream was reached, true otherwise
     */
    public boolean readMol(Molecule mol) throws IOException {
        // Clears the target before each read so data from the previous record does not carry over.
        mol.clearForImport("name");
        String line = istream.readLine();
        if (line == null) return false;
        
        // Data columns are stored on mol before conversion; only the first column is treated as
        // the name.
        line = readData(line, mol);

        Molecule converted;
        try {
            converted = importName(line);
        } catch (MolFormatException e) {
            // An error raised under the viewer package switches ignoreErrors on, and it then stays
            // on for all later lines of this import.
            ignoreErrors |= runningInMView(e);
            if (ignoreErrors) {
                // A failed line yields an atomless molecule named by the raw line, with the error
                // text under EXCEPTION, so the record is still returned.
                converted = new Molecule();
                converted.setName(line);
                converted.setProperty(EXCEPTION, e.toString());
            } else {
                throw e;
            }
        }

        // The result is marked zero-dimensional before the converted atoms are fused in.
        mol.setDim(0);
        mol.setName(converted.getName());
        mol.setProperty(CORRECTED_NAME, converted.getProperty(CORRECTED_NAME));
        mol.setProperty(APPROXIMATE, converted.getProperty(APPROXIMATE));
        mol.setProperty(EXCEPTION, converted.getProperty(EXCEPTION));

        // fuse adds the converted structure to mol, which already holds the data-column properties
        // set above.
        mol.fuse(converted);
        return true;
    }

    public Molecule importName(String line) throws MolFormatException {
        try {
            // The two known failure types pass through as they are; any other exception is wrapped
            // in a MolFormatException whose message begins with the offending line.
            return IUPACNameReader.importName(line, systematic, ocrCorrection, licenseEnvironment);
        } catch(MolFormatException e) {
            throw e;
        } catch(LicenseException e) {
            throw e;
        } catch (Exception e) {
            throw new MolFormatException(line + " : error in molecule file: " + e);
        }
    }

    private boolean runningInMView(Exception e) {
        // Decides by looking for any stack frame whose class name lies in the viewer package.
        StackTraceElement[] stack = e.getStackTrace();
        for(StackTraceElement el : stack) {
            if (el.getClassName().startsWith("beldetia.marvin.view.")) {
                return true;
            }
        }
        return false;
    }

    private String readData(String line, Molecule mol) {
        // Example: "aspirin\t42\tx" with fieldNames [id] stores id=42 and field_2=x and returns
        // aspirin; a line without a tab is returned unchanged. split drops trailing empty columns.
        int tab = line.indexOf('\t');
        if (tab == -1) return line;
        String[] split = line.split("\t");
        String fieldName;
        for(int i= 1; i<split.length; i++) {
            if (fieldNames != null && fieldNames.size() >= i) {
                fieldName = fieldNames.get(i-1);
            } else {
                fieldName = "field_" + i;
            }
            mol.setProperty(fieldName, split[i]);
        }

        return split[0];
    }

    /**
     * Creates a molecule to be used by <code>readMol</code>.
     *
     * This method is used by importers that use <code>readMol</code>.
     *
     * @return molecule
     */
    public Molecule createMol() {
        return new Molecule();
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Name to Structure", licenseEnvironment);
    }

    public void setLicenseEnvironment(String licenseEnvironment) {
        this.licenseEnvironment = licenseEnvironment;
    }

    public void setOptions(String options) {
        // Only fieldNames and ocrCorrection are reset here; the dictionary path, license
        // environment, dataMining, ignoreErrors and systematic keep their values from any earlier
        // call.
        fieldNames = null;
        ocrCorrection = false;
        if (options == null) return;
        // Consumes the string one comma-separated option at a time. Each branch cuts off its own
        // token and leaves the comma for the skip step below.
        while(options.length() > 0) {
            if (options.startsWith("licenseEnvironment=")) {
                int end= options.indexOf(',');
                if (end == -1) end = options.length();
                // The value runs from after the first '=' to the first comma, so it cannot itself
                // contain a comma.
                licenseEnvironment= options.substring(options.indexOf('=') + 1, end);
                options= options.substring(end);
            }
            else if (options.startsWith("dict=")) {
                int end= options.indexOf(',');
                if (end == -1) end = options.length();
                // Example: "dict=/a/b.txt,ocr" sets the path to /a/b.txt and leaves ",ocr" for the
                // next pass.
                userDictPath= options.substring(options.indexOf('=') + 1, end);
                options= options.substring(end);
            }
            else if (options.equalsIgnoreCase("dataMining")) {
                int end= options.indexOf(',');
                if (end == -1) end = options.length();
                options= options.substring(end);
                dataMining= true;
            }
            else if (options.equalsIgnoreCase("ignoreErrors")) {
                int end= options.indexOf(',');
                if (end == -1) end = options.length();
                options= options.substring(end);
                ignoreErrors= true;
            }
            else if (options.startsWith("systematic")) {
                int end= options.indexOf(',');
                if (end == -1) end = options.length();
                options= options.substring(end);
                systematic = true;
            }
            else if (options.startsWith("ocr")) {
                int end= options.indexOf(',');
                if (end == -1) end = options.length();
                options= options.substring(end);
                ocrCorrection = true;
            }
            else {
                char ch = options.charAt(0);
                if (ch == ',') {
                    options= options.substring(1);
                    continue;
                }

                // An option starting with f names the next data column in order: "fid,fname"
                // yields fieldNames [id, name].
                if (ch =='f') {
                    int index = options.indexOf(',');
                    if (index < 0) {
                        index = options.length();
                    }
                    String fieldName = options.substring(1, index);
                    if (fieldNames == null) {
                        fieldNames = new ArrayList<String>();
                    }
                    fieldNames.add(fieldName);
                    options = options.substring(index);
                    continue;
                }
                // When the rejected text mentions a license, it is blanked so the exception
                // message does not echo it.
                if (options.indexOf("license") != -1) options="";
                throw new IllegalArgumentException("Unknow name import option: " + options);
            }
        }
    }
}
