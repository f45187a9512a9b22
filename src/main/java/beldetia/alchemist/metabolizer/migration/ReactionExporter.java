/*
 * Command-line tool that pairs parent and metabolite molecules listed in a tab-separated mapping
 * file, finds which library reaction explains each pair, and writes the annotated reactions as mrv
 * plus one tab-separated summary line per pair. main validates the switch/value pairs, opens the
 * streams, hands them to export and closes each one afterwards. export loads the library into a
 * numbered reaction list, indexes the molecules by their ID_MOL property, then reads the mapping
 * file line by line, building, atom-mapping and searching one reaction per run of consecutive
 * lines with the same parent/metabolite pair. Counts of exported, uniquely matched and ambiguous
 * pairs are printed to standard output.
 */
package beldetia.alchemist.metabolizer.migration;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.modules.AutoMapper;
import beldetia.marvin.modules.AutoMapperException;
import beldetia.sss.search.ReactionSearch;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Matches the parent/metabolite pairs of a tab delimited mapping file against a reaction
 * library and exports the resulting reactions into an mrv file and a tab delimited file.
 */
public class ReactionExporter {

    /**
     * Property keys on reactions: NAME holds a library reaction's name, and REACTION_NAME receives
     * the matched name on each exported reaction.
     */
    public static final String NAME = "NAME";
    public static final String REACTION_NAME = "REACTION NAME";
    /**
     * Marker values written in place of an id and name when no library reaction matches a pair, or
     * when its matches disagree on their id.
     */
    public static final String NOT_FOUND = "NOT FOUND";
    public static final String AMBIGOUS = "AMBIGOUS";

    /**
     * Property read from every molecule in the molecules file; its value is the id that the
     * mapping file's parent and metabolite columns refer to.
     */
    public static final String ID_MOL = "ID_MOL";

    /**
     * Sequence number given to each library reaction while loading; the reactions split from one
     * multi-product record share it, and a uniquely matched pair copies it.
     */
    private static final String REACTION_ID = "REACTION_ID";


    /**
     * Arguments are switch/value pairs; the switches at even positions are checked first, so any
     * unknown switch prints usage before the other checks run.
     */
    public static void main(String[] args) {
        Set<String> s = new HashSet<String>();

        for (int i = 0; i < args.length; i += 2) {
            if (isSwitchCorrect(args[i])) {
                s.add(args[i]);
            } else {
                printHelp();
                return;
            }
        }

        // The five required switches with their values make ten arguments, and the optional -l
        // makes twelve. An odd count, a missing required switch or a leading --help also prints
        // usage.
        if (args.length < 10 ||
                args[0].equals("--help") ||
                (args.length % 2) == 1 ||
                !containsAllNeededSwitch(s)) {
            printHelp();
            return;
        }

        OutputStream logStream = null;
        OutputStream outputStream = null;
        OutputStream tabbedOutput = null;
        InputStream molecules = null;
        InputStream mapping = null;
        InputStream library = null;

        // Only a length of exactly twelve opens a log file, in append mode; every other accepted
        // length logs to standard error.
        if (args.length == 12) {
            try {
                for (int i = 0; i < args.length; i += 2) {

                    if (args[i].equals("-l")) {
                        logStream = new FileOutputStream(args[i + 1], true);
                    }
                }

            } catch (FileNotFoundException ex) {
                System.out.println("Error: Can't open logfile, exiting.");
                return;
            }
        } else {
            logStream = System.err;
        }

        // Files are opened in argument order; the first one that fails to open ends the run before
        // any export happens.
        try {
            for (int i = 0; i < args.length; i += 2) {
                if (args[i].equals("-o")) {
                    outputStream = new FileOutputStream(args[i + 1]);
                } else if (args[i].equals("-m")) {
                    molecules = new FileInputStream(args[i + 1]);
                } else if (args[i].equals("-M")) {
                    mapping = new FileInputStream(args[i + 1]);
                } else if (args[i].equals("-r")) {
                    library = new FileInputStream(args[i + 1]);
                } else if (args[i].equals("-O")) {
                    tabbedOutput = new FileOutputStream(args[i + 1]);
                }
            }

        } catch (IOException ex) {
            System.out.println("Error: Can't open input/output files, exiting.");
            return;
        }


        export(
                molecules,
                mapping,
                library,
                outputStream,
                tabbedOutput, logStream);

        // Each stream is closed in its own try block, so a failure closing one does not stop the
        // others from being closed.
        try {
            if (tabbedOutput != null) {
                tabbedOutput.close();
            }
        } catch (IOException e) {
            System.err.println("Error: Can't close tabbedOutput");
        }

        try {
            if (library != null) {
                library.close();
            }
        } catch (IOException e) {
            System.err.println("Error: Can't close library");
        }

        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {
            System.err.println("Error: Can't close output");
        }

        try {
            if (logStream != null) {
                logStream.close();
            }
        } catch (IOException e) {
            System.err.println("Error: Can't close logStream");
        }

        try {
            if (molecules != null) {
                molecules.close();
            }
        } catch (IOException e) {
            System.err.println("Error: Can't close molecules input");

        }

        try {
            if (mapping != null) {
                mapping.close();
            }
        } catch (IOException e) {
            System.err.println("Error: Can't close mapping input");
        }

    }

    /**
     * Exports the data in the given streams in mrv file format.
     *
     * @param molecules       an input stream for the molecules file
     * @param mapping         an input stream for the mapping file (in tabular format)
     * @param library         an input stream for the reaction library
     * @param outputStream    the stream for the mrv output
     * @param tabbedOutput    a stream to export the data into
     * @param logStream       the stream used for logging
     */
    private static void export(InputStream molecules, InputStream mapping,
                               InputStream library, OutputStream outputStream,
                               OutputStream tabbedOutput, OutputStream logStream) {
        PrintWriter logWriter = new PrintWriter(logStream);
        PrintWriter writer = new PrintWriter(tabbedOutput);

        List<RxnMolecule> reactions = new ArrayList<RxnMolecule>();
        MolImporter importer = null;
        try {
            importer = new MolImporter(library);
            RxnMolecule tempReaction;

            // Library records are read until read() returns null; each record is cast to
            // RxnMolecule, so the library must hold reactions.
            while ((tempReaction = (RxnMolecule) importer.read()) != null) {

                if (tempReaction.getProductCount() == 1) {
                    // Ids come from the last list entry plus one, so they advance by one per
                    // library record. Example: records A (one product), B (three products) and C
                    // (one product) give A id 1, B/0, B/1 and B/2 all id 2, and C id 3.
                    tempReaction.setProperty(REACTION_ID,
                            (reactions.size() == 0) ? "1" : "" +
                                    (Integer.valueOf((reactions.get(reactions.size() - 1)).getProperty(REACTION_ID)) + 1));
                    reactions.add(tempReaction);
                } else {
                    // reactions with several products are split into one reaction per product sharing one id
                    int reactionId = (reactions.size() == 0) ? 1 : 1 + Integer.parseInt(reactions.
                            get(reactions.size() - 1).getProperty(REACTION_ID));
                    // Each split reaction keeps only the record's first reactant; a record with no
                    // products adds nothing and uses up no id.
                    for (int i = 0; i < tempReaction.getProductCount(); i++) {
                        RxnMolecule reaction = new RxnMolecule();
                        reaction.addComponent(tempReaction.getReactant(0), 0);
                        reaction.addComponent(tempReaction.getProduct(i), 1);
                        reaction.setProperty(NAME, tempReaction.getProperty(NAME) + "/" + i);
                        reaction.setProperty(REACTION_ID, "" + reactionId);
                        // Only split reactions are aromatized here; single-product records are
                        // added exactly as read.
                        reaction.aromatize();
                        reactions.add(reaction);
                    }
                }
            }
        } catch (IOException e) {
            logWriter.println("Error: Could not load library, exiting");
            e.printStackTrace(logWriter);
            logWriter.flush();
            return;
        } finally {
            // The importer is closed both on success and on the error return above; close failures
            // are ignored.
            try {
                if (importer != null) {
                    importer.close();
                }
            } catch (IOException e) {
            }
        }

        try {
            importer = new MolImporter(molecules);
        } catch (IOException e) {
            logWriter.println("Error: Can't open molecules input, exiting");
            e.printStackTrace(logWriter);
            logWriter.flush();
            return;
        }

        MolExporter exporter = null;
        try {
            exporter = new MolExporter(outputStream, "mrv");
        } catch (Exception e) {
            logWriter.println("Error: Can't open output file, exiting");
            e.printStackTrace(logWriter);
            logWriter.flush();
            return;
        }

        // Molecules are indexed by their ID_MOL value; a later molecule with the same id replaces
        // the earlier one in the map.
        Map<String, Molecule> moleculeMap = new HashMap<String, Molecule>();
        try {
            Molecule tempMol;
            while ((tempMol = importer.read()) != null) {
                moleculeMap.put(tempMol.getProperty(ID_MOL), tempMol);
            }
        } catch (IOException e) {
            logWriter.println("Error while reading molecules input, exiting");
            e.printStackTrace(logWriter);
            logWriter.flush();
            return;
        } finally {
            try {
                importer.close();
            } catch (IOException e) {
            }
        }

        // Each mapping line needs at least six tab-separated fields: column 0 is the parent id and
        // column 5 the metabolite id. A shorter line throws, which ends processing through the
        // outer catch with partial output.
        BufferedReader reader = new BufferedReader(new InputStreamReader(mapping));
        AutoMapper autoMapper;
        ReactionSearch molSearch;
        int count = 0;
        int hitCount = 0;
        int ambigousCount = 0;
        String line = null;
        String[] fields = null;
        RxnMolecule reaction = null;
        try {
            line = reader.readLine();
            while (line != null) {
                molSearch = new ReactionSearch();
                autoMapper = new AutoMapper();
                autoMapper.setStepCountLimit(10000);
                fields = line.split("\t");
                reaction = new RxnMolecule();
                // A pair whose parent or metabolite id is absent from the molecule index produces
                // no output and is not counted. Otherwise the parent becomes the reactant and the
                // metabolite the product.
                if (moleculeMap.containsKey(fields[0]) && moleculeMap.containsKey(fields[5])) {
                    reaction.addComponent(moleculeMap.get(fields[0]).cloneMolecule(), 0);
                    reaction.addComponent(moleculeMap.get(fields[5]).cloneMolecule(), 1);
                    reaction.clean(2, null);
                    reaction.setProperty("PARENT", fields[0]);
                    reaction.setProperty("CHILD", fields[5]);
                    try {
                        // An AutoMapperException from mapping jumps to the empty catch below, so
                        // the pair is neither written nor counted.
                        autoMapper.map(reaction);
                        reaction.aromatize();
                        molSearch.setTarget(reaction);
                        molSearch.getSearchOptions().setReactionUnpairedMapMatching(false);
                        Molecule query;
                        int[] hits;
                        boolean found = false;
                        boolean ambigous = false;
                        String reactionId = "";
                        String reactionName = "";
                        // Every library reaction is searched, even after a hit. The first hit
                        // fixes the id and name, and a later hit with a different id, compared
                        // case-insensitively, marks the pair ambiguous. Hits on split reactions
                        // sharing an id, such as B/0 and B/2 with id 2, stay unambiguous, while
                        // hits on A (1) and C (3) give AMBIGOUS.
                        for (int i = 0; i < reactions.size(); i++) {
                            query = reactions.get(i);
                            molSearch.setQuery(query);
                            hits = molSearch.findFirst();
                            if (hits != null && !found) {
                                found = true;
                                reactionId = query.getProperty(REACTION_ID);
                                reactionName = query.getProperty(NAME);
                                reaction.setProperty(REACTION_ID, reactionId);
                            } else if (hits != null && found) {
                                if (reaction.getProperty(REACTION_ID) != null) {
                                    if (!reaction.getProperty(REACTION_ID).equalsIgnoreCase(query.getProperty(REACTION_ID))) {
                                        ambigous = true;
                                    }
                                }
                            }
                        }

                        // Only unique matches raise hitCount; not-found pairs are still written
                        // and exported but have no counter of their own.
                        if (!ambigous && found) {
                            reaction.setProperty(REACTION_ID, reactionId);
                            reaction.setProperty(REACTION_NAME, reactionName);
                            hitCount++;
                        } else if (ambigous) {
                            reaction.setProperty(REACTION_ID, AMBIGOUS);
                            reaction.setProperty(REACTION_NAME, AMBIGOUS);
                            ambigousCount++;
                        } else if (!found) {
                            reaction.setProperty(REACTION_ID, NOT_FOUND);
                            reaction.setProperty(REACTION_NAME, NOT_FOUND);
                        }

                        // Summary line: id, name, then the original mapping line, tab-separated.
                        // For an ambiguous pair the id column reads AMBIGOUS while the name column
                        // reads NOT FOUND.
                        writer.write(reaction.getProperty(REACTION_ID) + "\t" + (
                                (
                                        !reaction.getProperty(REACTION_ID).equalsIgnoreCase(NOT_FOUND)
                                                && !reaction.getProperty(REACTION_ID).equalsIgnoreCase(AMBIGOUS))
                                        ? reaction.getProperty(REACTION_NAME) : NOT_FOUND)
                                + "\t" + line + "\n");
                        // count covers every pair written, whether it matched, was ambiguous or
                        // was not found.
                        count++;
                        exporter.write(reaction);
                    } catch (AutoMapperException ex) {
                    }
                }

                // The current line always matches its own ids, so the loop below reads at least
                // one line and the outer loop always advances. Only adjacent repeats are skipped;
                // the same pair appearing again further down is processed again.
                String metabolitId = fields[5];
                String parentId = fields[0];

                // skip the further lines of the same parent/metabolite pair
                while (line != null && line.split("\t")[5].equals(metabolitId) && line.split("\t")[0].equals(parentId)) {
                    line = reader.readLine();
                }
            }

            // Outputs are closed only after every line is processed; the counts go to standard
            // output, not to the log.
            exporter.close();
            writer.flush();
            writer.close();

            System.out.println("Reactions exported: " + count);
            System.out.println("Hit count: " + hitCount);
            System.out.println("Ambigous count: " + ambigousCount);

        } catch (Exception e) {
            // On any failure the summary written so far is kept, the reaction being processed is
            // printed as SMILES, and the mrv output is closed, leaving partial results.
            writer.flush();
            writer.close();
            System.out.println(reaction.toFormat("smiles"));

            try {
                exporter.close();
                outputStream.close();
            } catch (IOException ex) {
            }

            e.printStackTrace();
            logWriter.println("Error while reading mapping file, exiting. Only partial results computed.");
            e.printStackTrace(logWriter);
            logWriter.flush();
        }

    }

    /**
     * Usage goes to standard output; -l is the only optional switch.
     */
    private static void printHelp() {
        System.out.println("Reaction exporter");
        System.out.println("Usage:");
        System.out.println("ReactionExporter -m <moleculefile> -M <mappingfile> -o <outputfile> -O <tabbedOutput> -r <reactionLibrary> [-l <logfile>]");
    }

    /**
     * Accepts exactly the six known switches; their values are not checked here.
     */
    private static boolean isSwitchCorrect(String switchString) {
        return switchString.equals("-o") ||
                switchString.equals("-O") ||
                switchString.equals("-m") ||
                switchString.equals("-M") ||
                switchString.equals("-r") ||
                switchString.equals("-l");
    }

    /**
     * The five switches that must all appear; -l is the only one left out.
     */
    private static boolean containsAllNeededSwitch(Set<String> args) {
        return args.contains("-o") &&
                args.contains("-O") &&
                args.contains("-m") &&
                args.contains("-M") &&
                args.contains("-r");
    }
}
