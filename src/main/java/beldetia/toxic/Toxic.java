/*
 * Computes a toxicity risk score for input molecules from the command line. The molecules come
 * from a file, inline text or standard input, and are scored against the toxicophore library named
 * by -t. The scored molecules are written as mrv to standard output or to the -o file. main checks
 * every switch and requires -t, then turns the arguments into streams and flags and passes them to
 * calculate. calculate either scores the input directly or, when -M is given, first runs it
 * through a Metabolizer built from the reactions in that library. In that case it scores the
 * resulting metabolites instead, with their parent molecules placed before them when -p is set.
 */
package beldetia.toxic;

import beldetia.formats.MolExporter;
import beldetia.metabolizer.Metabolizer;
import beldetia.metabolizer.MetabolizerException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.BeldetiaException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Toxic {

    private static final String lineSeparator = System.getProperty("line.separator");

    /**
     * Each help line is joined with the platform line separator, so the text prints as separate
     * lines on any OS.
     */
    private static final String HELP_TEXT = "Toxicity file generator:"+lineSeparator+
                                "Usage:"+lineSeparator+
                                "toxic [imput molecules <smiles/file>] -t <toxicophore path> [-M <libraryPath>] [-n <levelCount>] [-o <outputFile>] [-p]"+lineSeparator+
                                "-t toxicophore path"+lineSeparator+
                                "-M biotransformation library path (metabolism will be used for substrates)"+lineSeparator+
                                "-n metabolic level count"+lineSeparator+
                                "-o output file path"+lineSeparator+
                                "-p use metabolic parents too";

    /**
     * Input arguments: toxicophores, metabolic libraries, input file
     */
    public static void main(String[] args) {
        // Standard input is the default source; it is replaced only when a non-switch argument is
        // found in the second pass.
        InputStream inputStream = System.in;
        InputStream toxicStream = null;

        boolean useMetabolizer = false;
        boolean useMetabolicParents = false;
        String biotransformationPath = null;
        // Stays 0 unless -n is given; the value goes straight to the Metabolizer constructor as
        // its level count.
        int levelCount = 0;

        OutputStream logStream = System.err;
        PrintWriter logWriter = new PrintWriter(logStream);
        OutputStream outputStream = System.out;

        if (args.length == 0) {
            printHelp();
            return;
        }

        // The first pass only checks switches; a switch value such as a file path does not start
        // with "-" and is skipped here. Using a set means a repeated switch is counted once.
        Set<String> set = new HashSet<String>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-")) {
                boolean correct = isSwitchCorrect(args[i]);
                if (!correct) {
                    printHelp();
                    return;
                } else {
                    set.add(args[i]);
                }
            }
        }
        // Only -t is required; the length test always holds here because an empty argument array
        // has already returned.
        if (args.length > 0 && !containsAllNeededSwitch(set)) {
            printHelp();
            return;
        }

        // In the second pass each switch that takes a value reads the next argument with ++i, so
        // that value is not also taken as molecule input. When several non-switch arguments
        // appear, the last one wins.
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("-")) {
                File inputFile = new File(args[i]);
                // An argument naming an existing file is opened as a file; anything else, for
                // example "CCO", is read as molecule text itself.
                if (inputFile.exists()) {
                    try {
                        inputStream = new FileInputStream(args[i]);
                    } catch (IOException e) {
                        System.err.println("Can't open input file, exiting.");
                        return;
                    }
                } else {
                    // The text is encoded with the platform default charset.
                    inputStream = new ByteArrayInputStream(args[i].getBytes());
                }
            } else if (args[i].equals("-t")) {
                try {
                    toxicStream = new FileInputStream(args[++i]);
                } catch (IOException e) {
                    System.err.println("Can't open toxic library file, exiting.");
                    return;
                }
            } else if (args[i].equals("-o")) {
                try {
                    outputStream = new FileOutputStream(args[++i]);
                } catch (IOException e) {
                    System.err.println("Can't open output file, exiting.");
                    return;
                }
            } else if (args[i].equals("-M")) {
                useMetabolizer = true;
                biotransformationPath = args[++i];
            } else if (args[i].equals("-n")) {
                // Parsed as a decimal integer, so "-n 2" gives a level count of 2.
                levelCount = Integer.valueOf(args[++i]);
            } else if (args[i].equals("-p")) {
                useMetabolicParents = true;
            }
        }

        // Each checked exception type gets its own message, written with its stack trace to the
        // writer over standard error.
        try {
            calculate(inputStream, toxicStream, useMetabolizer, useMetabolicParents, biotransformationPath, levelCount, outputStream);
        } catch (MetabolizerException m) {
            logWriter.write("Some error has occured while trying to metabolize input molecule(s).\n");
            m.printStackTrace(logWriter);
        } catch (IOException m) {
            logWriter.write("Some error has occured while trying to read input molecule(s).\n");
            m.printStackTrace(logWriter);
        } catch (BeldetiaException c) {
            logWriter.write("Some error has occured while trying to calculate toxicity risk, exiting\n");
            c.printStackTrace(logWriter);
        } finally {
            try {
                logStream.flush();
                logStream.close();
                outputStream.flush();
                outputStream.close();
                inputStream.close();
                toxicStream.close();
            } catch (IOException ioex) {
            }
        }
    }

    /**
     * Branches on whether -M was given; both branches end in calculateToxicity with the same
     * toxicophore and output streams.
     */
    private static void calculate(InputStream inputStream, 
                                  InputStream toxicStream, 
                                  boolean useMetabolizer, 
                                  boolean useMetabolicParents, 
                                  String biotransformationPath, 
                                  int levelCount, 
                                  OutputStream outputStream) throws MetabolizerException, IOException, BeldetiaException{
        if (!useMetabolizer) {
            calculateToxicity(inputStream, toxicStream, outputStream, biotransformationPath, useMetabolicParents, levelCount);
        } else {
            // The same tolerance value is given both to the Metabolizer and to the metabolite file
            // generation.
            float tolerance = 0.1F;

            // Only entries of the library file that are reactions are kept.
            RxnMolecule[] rxns = ToxicityUtilities.readReactions(biotransformationPath);
            Metabolizer metabolizer = new Metabolizer(levelCount, rxns, true);
            metabolizer.setMetabolicPathwayTolerance(tolerance);
            // Metabolites are first written to a temporary mrv file; the next line reopens that
            // file as the input to score, with parents interleaved when -p is set.
            File metabolizedInputFile = ToxicityUtilities.createMetabolizedInputFile(inputStream, tolerance, metabolizer);
            inputStream = ToxicityUtilities.createMetabolizedToxicStream(useMetabolicParents, metabolizedInputFile);
            calculateToxicity(inputStream, toxicStream, outputStream, biotransformationPath, useMetabolicParents, levelCount);
        }
    }

    /**
     * Uses a ToxicRiskCalculator in its default hydrogen mode, which keeps toxicophores as read.
     * Each scored molecule is exported as mrv in list order, then the input and output streams are
     * closed.
     */
    private static void calculateToxicity(InputStream inputStream, 
                                          InputStream toxicStream, 
                                          OutputStream outputStream, 
                                          String biotransformationPath, 
                                          boolean useMetabolicParents, 
                                          int levelCount) throws IOException, BeldetiaException {
        ToxicRiskCalculator calculator = new ToxicRiskCalculator();
        List toxicMolecules = calculator.calculateToxicRiskList(toxicStream, inputStream);

        MolExporter exporter = new MolExporter(outputStream, "mrv");
        Iterator iterator = toxicMolecules.iterator();
        while (iterator.hasNext()) {
            Molecule molecule = (Molecule) iterator.next();
            exporter.write(molecule);
        }
        exporter.close();
        inputStream.close();
        outputStream.flush();
        outputStream.close();
    }

    /**
     * The set holds only switches already accepted by isSwitchCorrect.
     */
    private static boolean containsAllNeededSwitch(Set set) {
        return set.contains("-t");
    }

    /**
     * -p is accepted here although it takes no value; the others each consume the next argument.
     */
    private static boolean isSwitchCorrect(String switchString) {
        return switchString.equals("-t") || switchString.equals("-o") || switchString.equals("-M") ||
               switchString.equals("-n") || switchString.equals("-p");
    }

    private static void printHelp() {
        System.out.println(HELP_TEXT);
    }
}
