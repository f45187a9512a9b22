package beldetia.marvin.io.formats.name.nameexport;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 *  Generates a structural IUPAC preferred name from a structure.
 */
public class IUPACNamer {


        /**
         * Calculates the IUPAC preferred name for the given molecule.
         *
         * @throws IUPACNamer.Error in case the given structure could not be named
         *         for some reason
         */
        public static String generateName(Molecule m) throws Error {
            return generateName(m, "");
        }
        
        /**
         * Calculates the IUPAC preferred name for the given molecule with explicitly specifying valid BeldeTia license.
         *
         * @param licenseStr BeldeTia license
         * @return the generated IUPAC name
         * @throws Error in case the given structure could not be named
         *		for some reason
         */
    public static String generateName(Molecule m, String licenseStr) throws Error {
       return generateName(m, -1, true, licenseStr);
    }

        /**
         * Calculates the IUPAC preferred name for the given molecule.
         *
         * @param timeoutSeconds maximum number of seconds allowed for the algorithm
         * @throws IUPACNamer.Error in case the given structure could not be named
         *         for some reason
         */
        public static String generateName(Molecule m, int timeoutSeconds, boolean throwErrors) throws Error {
            return generateName(m, timeoutSeconds, throwErrors, "");
        }
        
        /**
         * Calculates the IUPAC preferred name for the given molecule.
         *
         * @param timeoutSeconds maximum number of seconds allowed for the algorithm
         * @param throwErrors whether the method should throw errors or return invalid names (e.g. NO NAME: [smiles])
         * @return the generated IUPAC name
         * @throws IUPACNamer.Error in case the given structure could not be named
         *         for some reason
         */
        public static String generateName(Molecule m, int timeoutSeconds, boolean throwErrors, String license) throws Error {
            checkLicense(license);
            // -1 means use the default limit of 20 seconds.
            if(timeoutSeconds == -1) {
                timeoutSeconds = 20;
            }
            // A timeout of 0 makes the naming run in the calling thread with no limit.
            return IUPACNamerThread.generateName(m, timeoutSeconds, throwErrors);
        }
        
        private static void checkLicense(String license) throws LicenseException {
            LicenseHandler.getInstance().checkLicense("Structure to Name Plugin",license);
        }

        /**
         * Name the molecule defined by the SMILES string.
         */
        public static String generateNameFromSmiles(String smiles) throws Error {
                Molecule m = Util.moleculeFromSmiles(smiles);
                if(m == null)
                        throw new java.lang.Error("Invalid SMILES string");
                return generateName(m);
        }

        /**
         * Standard input to standard output tool to name SMILES strings.
         *
         * Command line options:
         * -smiles
         */
        public static void main(String[] args) {
                int i = 0;
                boolean verbose = false;
                boolean quoted = false;

                // Arguments that start with '-' are options; an empty argument throws here because
                // charAt(0) fails on it.
                while (i < args.length && args[i].charAt(0) == '-') {
                        String arg = args[i];
                        if (arg.equals("-smiles"))
                                quoted = true;
                        else
                                System.out.println("Unknown option: " + arg);
                        i++;
                }
                if(verbose)
                    System.out.println("IUPAC Preferred Name calculator\n");
                BufferedReader b = new BufferedReader(new InputStreamReader(System.in));
                try {
                         String line;
                        while ((line = b.readLine()) != null) {
                            handleInputLine(line, quoted, verbose);
                        }
                } catch (IOException e) {
                        e.printStackTrace();
                }
        }

    private static void handleInputLine(String line, boolean quoted,
            boolean timing) {
        Molecule m;
        try {
            m = Util.moleculeFromSmiles(line);
            if (m == null) {
                System.out.println("Invalid SMILES string");
                return;
            }
            
            long     t = System.currentTimeMillis();
            // With -smiles, errors give a "NO NAME" result instead of an exception, so the input
            // line is still echoed.
            String name = generateName(m, 0, !quoted);
            if (quoted)
                System.out.println(line + " \"" + name + "\"");
            else
                System.out.println(name);
            
            long dt = System.currentTimeMillis() - t;
            if(timing)
                System.out.println("Generation time: " + dt + "ms");
            
        } catch (Error e ) {
            System.out.println("Could not generate name:");
            e.printStackTrace(System.out);
        } 
    }


        /**
         * Indicates that naming the structure was not supported for some reason.
         */
        public static class UnsupportedError extends RuntimeException {
                UnsupportedError(String s) {
                        super("Naming is not supported on this structure: " + s);
                }
        }

        /**
         * Indicates that naming the structure failed for some unknown reason, probably due to an
         * implementation error.
         */
        public static class Failure extends RuntimeException {
                Failure(String s) {
                        super("Name generation failed for an unexpected reason: " + s);
                }

                Failure(Throwable cause) {
                        super("Name generation failed for an unexpected reason", cause);
                }

        }

        /**
         * Indicates that there is no known common name for this structure.
         */
        public static class NoCommonName extends Error {
                NoCommonName() {
                        super("No common name is known for this structure");
                }
        }

        /**
         * Indicates that the time budget has been exceeded before the name could
         * be generated.
         *
         * @see Error
         */
        public static class TimeoutError extends Error {

                /**
                 * The maximum time limit in seconds.
                 */
                public final int timeout;

                TimeoutError(int timeoutSeconds, String thread) {
                        super("Timeout after " + timeoutSeconds + "s while computing name. Stack trace at the time of the timeout:\n" + thread);
                        this.timeout = timeoutSeconds;
                }
        }


        public static class Error extends MolExportException {

                Error(String reason, Throwable cause) {
                        super(reason + ": " + cause, cause);
                }

                Error(String reason) {
                        super(reason);
                }
        }

}
