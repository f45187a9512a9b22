/*
 * Turns each molecule into one output line holding its generated name: convert asks IUPACNamer for
 * the name and appends nameSeparator. Naming settings live in static fields of Options, so every
 * instance shares them. open resets them and ignoreErrors to defaults before the base class opens
 * the export. parseOption consumes one option token per call and returns the position just after
 * it, setting an Options field, the timeout or ignoreErrors. The license environment set here is
 * passed on to every naming call.
 */
package beldetia.marvin.io.formats.name;

import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.name.nameexport.IUPACNamer;
import beldetia.marvin.io.formats.name.nameexport.Options;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * Exports molecules as names.
 */
public class NameExport extends MolExportModule implements Licensable {

    //////////////
    // Constants
    //////////////

    public static final char nameSeparator = '\n';

    //////////////////
    // Data Members
    //////////////////

    private String licenseEnvironment = "";
    /**
     * Passed unchanged to the namer; stays -1 unless a timeout= option is parsed.
     */
    private int timeout = -1;
    private boolean ignoreErrors = false;

    //////////////////
    // Constructors
    //////////////////

    /**
     * Constructor.
     */
    public NameExport() {}

	///////////////////////
	// Override Base Class
	///////////////////////

    protected void getOptionDescriptors(String moleculeFormat, String url,
                                        List optionDescriptors) {
    } 

	//////////////////
	// Public Methods
	//////////////////

    /**
     * Converts a molecule to its name followed by the name separator.
     *
     * @param mol molecule
     * @return the name of the molecule as a string
     */
    public Object convert(Molecule mol) throws MolExportException {
        // An atomless molecule yields just the separator, a lone newline, without calling the
        // namer.
        if (mol.getAtomCount() == 0) return "" + nameSeparator;
        
        Object out = null;

        String name;
        try {
            name = IUPACNamer.generateName(mol, timeout, true, licenseEnvironment);
        } catch(IUPACNamer.Error e) {
            // With ignoreErrors the failed molecule still produces a line, an empty name plus the
            // separator, so output lines stay aligned with input molecules.
            if (ignoreErrors) {
                name = "";
            } else {
                throw e;
            }
        }
        
        out = name + nameSeparator;
        return out;
    }
    

    public Object open(String structure, MPropertyContainer properties) throws MolExportException {
        // Options is static, so resetting it on each open keeps settings from an earlier export
        // out of this one.
        Options.resetToDefault();
        ignoreErrors = false;
        return super.open(structure, properties);
    }

   
    
    /**
     * Parse a name export option.
     *
     * @param options option String
     * @param i current location in the option String
     * @return new location in the option String
     */
    protected int parseOption(String options, int i) throws IllegalArgumentException
    {
        // Multi-letter keywords are tested before the base class and the single letters, so that,
        // for example, "all" is not taken as the 'a' flag.
        final String remainingString = options.substring(i);
        if (remainingString.startsWith("+dict"))
        {
            Options.traditionalFullNames = true;
            return i + "+dict".length();
        }
        if (remainingString.startsWith("-dict"))
        {
            Options.traditionalFullNames = false;
            return i + "-dict".length();
        }
        if (remainingString.startsWith("common"))
        {
            Options.common = true;
            return i + "common".length();
        }
        if (remainingString.startsWith("all"))
        {
            Options.all = true;
            return i + "all".length();
        }
        if (remainingString.startsWith("ignoreErrors"))
        {
            this.ignoreErrors = true;
            return i + "ignoreErrors".length();
        }
        // When the base class consumes a token, its new position is returned; when it returns i
        // unchanged, the single-letter options below are tried.
        final int ij = super.parseOption(options, i);
        if(ij != i) return ij;
        switch (options.charAt(i))
        {
            case 'i':
                Options.IUPAC();
                ++i; 
                break;
            case 't':
                // Example: "timeout=500,u" at i=0 finds the comma at 11, sets timeout to 500 and
                // returns 11. A value that does not parse returns i unchanged, so no text is
                // consumed.
                if (options.substring(i).startsWith("timeout="))
                {
                    try {
                        int end = options.indexOf(',', i);
                        if(end == -1) end = options.length();
                        this.timeout = Integer.parseInt(options.substring(i + "timeout=".length(), end));
                        i = end;
                        break;
                    } catch (Throwable ex) {
                        return i;
                    }
                }
                else {
                    // A 't' that does not start timeout= selects traditional naming and consumes
                    // one character.
                    Options.traditional();
                    ++i;
                }
                break;
            case 'u':
                Options.unicode = true;
                ++i;
                break;
            case 'a':
                Options.unicode = false;
                ++i;
                break;
        }
        // An unrecognised character matches no case and returns i unchanged.
        return i;
    }


    @Override
    public boolean isCleanable()
    {
        return false;
    }

    @Override
    public boolean isLicensed()
    {
        // Checked against the shared license handler by feature name alone; the stored
        // licenseEnvironment is not passed here.
        return LicenseHandler.getInstance().isLicensed("Structure to Name Plugin");
    }

    @Override
    public void setLicenseEnvironment(String environment)
    {
        this.licenseEnvironment = environment;
    }

}
