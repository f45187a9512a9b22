/*
 * Turns a chemical name into a Molecule. The four-argument importName first runs a license check,
 * then replaces the static options and state and decodes HTML escapes. It then either imports the
 * name directly or goes through staged OCR correction. The name is split on semicolons, and each
 * part is standardized and handed to the registered NameConverter objects until one returns a
 * molecule. The parts are fused into one target, which is marked "Approximate" when
 * state.approximate is set after conversion. The static initializer creates the systematic
 * converter and registers four converters with NameConverters under the priorities shown.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.formats.name.nameimport.document.Extractor;
import beldetia.naming.Bridge;
import beldetia.naming.NameConverter;
import beldetia.naming.NameConverters;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.struc.Molecule;

import java.util.Iterator;

public class IUPACNameReader {
    public static final boolean fixSpelling = true;
    /**
     * Replaced with a fresh instance on every four-argument importName call, so option values
     * never carry over from an earlier call.
     */
    public static Options options = new IUPACNameReader.Options();
    /**
     * Also replaced on every call; only its approximate flag is read here, after all parts have
     * been converted.
     */
    public static State state = new State();
    public static boolean structureMatches = false;
    /**
     * Read by SystematicNameConverter to turn parser failures into NamePrefixException, and
     * written only through setDataMiningMode.
     */
    static boolean dataMining = false;
    /**
     * The same instance is registered in the static block and also called directly when done is
     * true, bypassing every other converter.
     */
    private static SystematicNameConverter systematicNameConverter;

    /**
     * licenseError is passed to the license handler as is. When done is true, only the systematic
     * converter is used for each part. With OCR correction, a result whose name differs from the
     * decoded input gets the accepted name in "CorrectedName" and the decoded input as its name.
     */
    public static Molecule importName(String name, boolean done, boolean ocrCorrection, String licenseError) throws NameFormatException,
            LicenseException {
        checkLicense(licenseError);
        options = new Options();
        options.ocrCorrection = ocrCorrection;
        state = new State();
        // Decoding happens before the branch, so the comparison further down is against the
        // decoded text, not the raw argument.
        name = Standardize.decodeHTML(name);
        if (!options.ocrCorrection) {
            return importName(name, done);
        } else {
            Molecule mol = importWithOcrCorrection(name, done);
            if (!name.equals(mol.getName())) {
                mol.setProperty("CorrectedName", mol.getName());
                mol.setName(name);
            }

            return mol;
        }
    }

    // Applies successively stronger OCR corrections until the name can be imported.
    private static Molecule importWithOcrCorrection(String name, boolean done) throws NameFormatException {
        // Stage 2 gets its own attempt only if it changes the stage-1 text. Stage 3 then runs on
        // the latest text, and a failure there propagates its own exception. If stage 3 changes
        // nothing, the last saved failure is rethrown.
        String name2 = Extractor.correctOCRerrors(name);

        try {
            return importName(name2, done);
        } catch (NameFormatException e) {
            NameFormatException saveException = e;
            String name3 = Extractor.correctOCRerrorsStage2(name2);
            if (!name3.equals(name2)) {
                name2 = name3;

                try {
                    return importName(name2, done);
                } catch (NameFormatException e2) {
                    saveException = e2;
                }
            }

            name3 = Extractor.correctOCRerrorsStage3(name2);
            if (!name3.equals(name2)) {
                return importName(name3, done);
            } else {
                throw saveException;
            }
        }
    }

    private static Molecule importName(String name, boolean done) throws NameFormatException {
        // For example, "a;;b" gives three pieces. The empty middle one is skipped, so two
        // molecules are fused. An empty name yields an empty molecule rather than an error.
        String[] names = name.split(";");
        Molecule target = new Molecule();
        target.setDim(0);
        target.setName(name);

        for (int i = 0; i < names.length; ++i) {
            try {
                String thisName = names[i].trim();
                if (!thisName.equals("")) {
                    target.fuse(importSingleName(thisName, done));
                }
            } catch (RuntimeException e) {
                throw new NameFormatException(e);
            }
        }

        if (state.approximate) {
            target.setProperty("Approximate", "true");
        }

        return target;
    }

    public static Molecule importName(String name) throws NameFormatException {
        return importName(name, false, false, (String) null);
    }

    static Molecule importSingleName(String name, boolean done) throws NameFormatException {
        // HTML decoding is turned off because the public entry point has already decoded the name,
        // and decoding twice could turn its output into further characters.
        name = Standardize.get(name, false);
        if (done) {
            return systematicNameConverter.convert(name);
        } else {
            NameFormatException saveException = null;
            // A converter that returns null is treated as not applicable and the search moves on.
            // The first non-null molecule wins, and its failures up to that point are discarded.
            Iterator it = Bridge.getNameConverters().iterator();

            while (it.hasNext()) {
                NameConverter converter = (NameConverter) it.next();

                try {
                    Molecule mol = converter.convert(name);
                    if (mol != null) {
                        return mol;
                    }
                } catch (NameFormatException e) {
                    // Keeps one exception across all failing converters, chosen by
                    // mostInformativeFailure, so the reported error does not simply come from
                    // whichever converter ran last.
                    saveException = mostInformativeFailure(saveException, e);
                }
            }

            if (saveException != null) {
                throw saveException;
            } else {
                throw new NameFormatException("Name could not be converted to structure: " + name);
            }
        }
    }

    /**
     * Prefers a NamePrefixException over any other kind. Between two of them, the one with the
     * longer parsed prefix wins: a parsed "meth" versus "methyl" keeps the second. On a tie, or
     * when e2 is not a prefix exception, the earlier e1 is kept.
     */
    private static NameFormatException mostInformativeFailure(NameFormatException e1, NameFormatException e2) {
        if (e1 == null) {
            return e2;
        } else if (e2 instanceof NamePrefixException) {
            if (!(e1 instanceof NamePrefixException)) {
                return e2;
            } else {
                NamePrefixException pe1 = (NamePrefixException) e1;
                NamePrefixException pe2 = (NamePrefixException) e2;
                return pe2.getParsed().length() > pe1.getParsed().length() ? pe2 : pe1;
            }
        } else {
            return e1;
        }
    }

    /**
     * These three methods only delegate to Dictionary's user dictionary: select a path, go back to
     * USER_PATH, or reload the current one.
     */
    public static void setUserDefineDictionary(String dictionaryPath) {
        Dictionary.getUserDict(dictionaryPath);
    }

    public static void resetUserDefineDictionaryPath() {
        Dictionary.getUserDict(Dictionary.USER_PATH);
    }

    public static void reloadUserDefineDictionary() {
        Dictionary.getUserDict().reloadDict();
    }

    private static void checkLicense(String licenseError) throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Name to Structure", licenseError);
    }

    /**
     * The loop's update clause calls setPrefixMode on each converter just after it is fetched.
     * Because &= does not short-circuit, every converter is switched even after one returns false.
     * The result is true only if all of them accepted.
     */
    public static boolean setDataMiningMode(boolean dataMining) {
        IUPACNameReader.dataMining = dataMining;
        boolean result = true;

        NameConverter converter;
        for (Iterator it = Bridge.getNameConverters().iterator(); it.hasNext(); result &= converter.setPrefixMode(dataMining)) {
            converter = (NameConverter) it.next();
        }

        return result;
    }

    static {
        // The same user dictionary instance returned by getUserDict() is registered here, so the
        // reload and path methods above act on a converter that is already in the list.
        systematicNameConverter = new SystematicNameConverter();
        NameConverters.add(Dictionary.getUserDict(), -100);
        NameConverters.add(new CASNumberConverter(), -150);
        NameConverters.add(Dictionary.getTraditionalDict(), -200);
        NameConverters.add(systematicNameConverter, -300);
    }

    public static class Options {
        public boolean rel = false;
        public boolean ocrCorrection;

        public Options() {
        }
    }

    public static class State {
        public boolean approximate = false;

        public State() {
        }
    }
}
