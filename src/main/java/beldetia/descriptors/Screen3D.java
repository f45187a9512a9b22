/*
 * A command-line tool whose first argument picks one of three modes. "g" turns a structure file
 * into a binary data file: one serialized byte array per molecule, then an end marker. "s" reads
 * such files and rebuilds each array as an AlignmentMolecule for a shared PairwiseComparison, then
 * either scores one query against every target or scores every pair within one file. "e" passes
 * two screen text outputs to EnrichmentGraph. The comparison object holds state between calls:
 * setQuery must come before similarity, and getShapeTanimoto and getAlignedMoleculesAsFragments
 * report on the most recent similarity call.
 */
package beldetia.descriptors;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.alignment.AlignmentAccuracyMode;
import beldetia.marvin.alignment.AlignmentException;
import beldetia.marvin.alignment.AlignmentMolecule;
import beldetia.marvin.alignment.AlignmentMoleculeFactory;
import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.alignment.PairwiseAlignment;
import beldetia.marvin.alignment.PairwiseComparison;
import beldetia.marvin.alignment.PairwiseSimilarity3D;
import beldetia.struc.Molecule;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * Command line tool for batch 3D similarity screening.
 * 
 * Used for:
 * - method runtime measurements of the 3D similarity algorithm
 * - generate enrichment curve from two screen output files
 * 
 */
public class Screen3D {


    /**
     * Screens target compounds for a query compound using a 3D
     * similarity/alignment method.
     * 
     * @param serFileTarget
     *            target (library) molecule file;
     * @param serFileQuery
     *            query molecule file;
     * @param pairwise
     *            objects specifying an alignment/similarity algorithm.
     * @param comment
     *            user comment of the screen run.
     */
    public static void screen(final String serFileTarget, final String serFileQuery,
                              final PairwiseComparison pairwise, final String comment) {
        // The streams and exporter are declared outside the try so the finally block can close
        // whichever ones were opened. Checked failures are stored in thr and printed only after
        // cleanup.
        ObjectInputStream in = null;
        OutputStream outMol = null;
        MolExporter me = null;
        BufferedWriter out = null;
        Throwable thr = null;
        try {
            String baseName = "";
            // The base name is the target file name split on literal dots, with the last part
            // dropped and the rest joined without dots. For example, "lib.v1.ser" gives "libv1",
            // and a name with no dot gives "", so the outputs become "_aligned.mrv" and
            // "_screenOut.txt".
            final String[] tmp = serFileTarget.split("[.]");
            for (int i = 0; i < tmp.length-1; i++) baseName += tmp[i];

            in = openDataFile(serFileQuery);
            // Only the first object of the query file is read, and it must be a byte array; the
            // stream is closed right after.
            byte[] b = (byte[]) in.readObject();
            final AlignmentMolecule q = AlignmentMolecule.create(b);
            // The query must be set on the comparison before the first similarity call in the loop
            // below.
            pairwise.setQuery(q);
            in.close();

            // j is the zero-based position of each target in its file. It goes up after every
            // record, whether the comparison succeeded or failed, so the seq values stay equal to
            // file positions.
            int j = 0;
            in = openDataFile(serFileTarget);

            final String strucFN = baseName + "_aligned.mrv";
            outMol = new FileOutputStream(strucFN);
            me = new MolExporter(outMol, "mrv");
            out = new BufferedWriter(new FileWriter(baseName+"_screenOut.txt"));
            System.err.println("write aligned structures to: " + baseName+"_aligned.mrv");

            final DecimalFormat form = new DecimalFormat("0.0");
            System.gc();
            // Prints the JVM's maximum heap in megabytes; for example, 1073741824 bytes divided by
            // 1024 twice prints "1024.0".
            System.err.println("Mem: " + form.format(Runtime.getRuntime().maxMemory()/1024.0/1024) + " MB");
            System.err.println("similarity: "+pairwise.getClass().getName());

            // Each later row holds the target position, the similarity with two decimals, the raw
            // shape Tanimoto, then "t:" and the elapsed milliseconds.
            final String head = "seq. 3sim. 3DTanimoto t(ms)\n";
            out.write(head);
            System.err.print(head);
            final DecimalFormat df = new DecimalFormat("0.00");
            Molecule m = null;
            Object o = null;
            // Records are read until the end marker written by generateOnFile. If a file has no
            // marker, ObjectInputStream throws an EOFException, an IOException that the outer
            // catch records.
            while ((o = in.readObject()) instanceof EOF == false) {
                b = (byte[]) o;
                final AlignmentMolecule t = AlignmentMolecule.create(b);
                try {
                    // Target setup runs before the clock starts, so its cost is not part of the
                    // reported time.
                    t.initVariables(true);
                    // The time covers only the similarity call; deserialization, formatting and
                    // writing are left out.
                    final long tNow = System.currentTimeMillis();
                    final double similarity = pairwise.similarity(t);
                    final long dt = System.currentTimeMillis()-tNow;
                    final String s = j+" "+df.format(similarity)+" "+pairwise.getShapeTanimoto()+" t: "+dt+"\n";
                    out.write(s);
                    System.err.print(s);

                    // The aligned pair is taken from the comparison's last result. Its properties
                    // repeat the text row, except that here the shape Tanimoto is formatted to two
                    // decimals.
                    final Molecule res = pairwise.getAlignedMoleculesAsFragments();
                    res.setProperty("seq", ""+j);
                    res.setProperty("similarity", ""+df.format(similarity));
                    res.setProperty("shapeTanimoto", ""+df.format(pairwise.getShapeTanimoto()));
                    res.setProperty("time", ""+dt);
                    me.write(res);
                } catch (final AlignmentException a) {
                    a.printStackTrace();
                    m.setProperty("seq", ""+j);
                    m.setProperty("exception", a.getStackTrace().toString());
                    me.write(m);
                    System.err.println(j+" Similarity: "+(-1)+" "+(-1)+" "+baseName);
                }
                j++;
            }
        } catch (final AlignmentException al) {
            thr = al;
        } catch (final ClassNotFoundException cl) {
            thr = cl;
        } catch (final IOException io) {
            thr = io;
        } finally {
            // The closes also run when the loop ended with an exception, so the text rows already
            // written are flushed to disk.
            try {
                if (in!=null) in.close();
                if (me!=null) me.close();
                if (out!=null) out.close();
            } catch (final IOException io) {io.printStackTrace();}
        }
        if (thr!=null) {
            thr.printStackTrace();
        }
    }

    
    /**
     * Calculates the alignment melocules for all pairs in a library of
     * compounds. Generates A<SUB>ij</SUB> alignment matrix.
     */
    public static void similarityMatrix(final String serFileTarget, final PairwiseComparison pairwise) {
        // Same resource and error pattern as screen: the handles live outside the try for the
        // finally block, and thr defers printing.
        ObjectInputStream in = null;
        OutputStream outMol = null;
        MolExporter me = null;
        BufferedWriter out = null;
        Throwable thr = null;
        try {
            String baseName = "";
            final String[] tmp = serFileTarget.split("[.]");
            for (int i = 0; i < tmp.length-1; i++) baseName += tmp[i];
            // The "Mx" suffix keeps matrix outputs apart from screen outputs that share the same
            // base name.
            outMol = new FileOutputStream(baseName+"_alignedMx.mrv");
            me = new MolExporter(outMol, "mrv");
            out = new BufferedWriter(new FileWriter(baseName+"_screenOutMx.txt"));
            final DecimalFormat df = new DecimalFormat("0.00");
            Molecule m = null;
            Object o = null;
            // queryPos is the file position of the record used as query in the current pass.
            int queryPos = 0;
            final String head = "seq. 3sim. 3DTanimoto t(ms)\n";
            out.write(head);
            System.err.print(head);
            boolean eof = false;
            // Each pass reopens the file, skips queryPos records, takes the next one as query and
            // compares it with everything after it. With 3 records, the passes give pairs 0-1 and
            // 0-2, then 1-2, then record 2 with no targets; the fourth pass reads the marker and
            // stops, so only the upper triangle is computed.
            while (!eof) {
                in = openDataFile(serFileTarget);
                int i = 0;
                while (i < queryPos) {
                    o = in.readObject();
                    if (o instanceof EOF) {eof = true; break;}
                    else i++;
                }
                // When a skip or the query read hits the marker, the outer loop is left without
                // reaching the close below; the finally block closes that last stream.
                if (eof) break;
                o = in.readObject();
                if (o instanceof EOF) {eof = true; break;}
                pairwise.setQuery(AlignmentMolecule.create((byte[]) o));
                // Targets start one past the query, so self-comparisons are skipped and each
                // unordered pair is scored once.
                int targetPos = queryPos+1;
                while ((o = in.readObject()) instanceof EOF == false) {
                    final AlignmentMolecule t = AlignmentMolecule.create((byte[]) o);
                    try {
                        final long tNow = System.currentTimeMillis();
                        final double similarity = pairwise.similarity(t);
                        final long dt = System.currentTimeMillis()-tNow;
                        // Matrix rows hold the query position, the target position, the
                        // two-decimal similarity, the raw shape Tanimoto and the elapsed
                        // milliseconds.
                        final String s = queryPos+" "+targetPos+" "+df.format(similarity)+" "+pairwise.getShapeTanimoto()+" t: "+dt+"\n";
                        out.write(s);
                        System.err.print(s);
                        final Molecule res = pairwise.getAlignedMoleculesAsFragments();
                        res.setProperty("query", ""+queryPos);
                        res.setProperty("target", ""+targetPos);
                        res.setProperty("similarity", ""+df.format(similarity));
                        res.setProperty("shapeTanimoto", ""+df.format(pairwise.getShapeTanimoto()));
                        res.setProperty("time", ""+dt);
                        me.write(res);
                    } catch (final AlignmentException a) {
                        m.setProperty("seq", ""+targetPos);
                        m.setProperty("exception", a.getStackTrace().toString());
                        me.write(m);
                        System.err.println(targetPos+" Similarity: "+(-1)+" "+(-1)+" "+baseName);
                    }
                    targetPos++;
                }
                // Each pass closes its own stream before the next pass reopens the file.
                in.close();
                queryPos++;
            }
        } catch (final AlignmentException al) {
            thr = al;
        } catch (final ClassNotFoundException cl) {
            thr = cl;
        } catch (final IOException io) {
            thr = io;
        } finally {
            try {
                if (in!=null) in.close();
                if (me!=null) me.close();
                if (out!=null) out.close();
            } catch (final IOException io) {io.printStackTrace();}
        }
        if (thr!=null) {
            thr.printStackTrace();
        }
    }

    /**
     * End-of-data marker: an empty serializable type. generateOnFile writes one instance after the
     * last byte array, and the readers stop when instanceof matches it.
     */
    private static class EOF implements Serializable {
    }

    /**
     * Opens a binary molecule data file written by generateOnFile, which
     * contains only byte arrays and the end marker.
     */
    private static ObjectInputStream openDataFile(final String fn) throws IOException {
        // resolveClass accepts only "[B", the JVM name for byte[], and the marker class. Any other
        // class in the stream throws InvalidClassException before an object is built, and callers
        // see it as an IOException.
        return new ObjectInputStream(new FileInputStream(fn)) {
            @Override
            protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                final String name = desc.getName();
                if (!"[B".equals(name) && !EOF.class.getName().equals(name)) {
                    throw new InvalidClassException(name, "unexpected class in molecule data file");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Generates input data for the alignment algorithm. Generates full
     * parameterization of molecules in the file.
     * 
     * @param flexible
     *            treat molecules flexible if true. If false treat molecules
     *            conformationally rigid.
     * @param extendedATT
     *            use extended atomtypes. Else use pharmacophore atomtypes.
     * @param generateDistanceRanges
     *            true to generate distance ranges for matching atoms.
     */
    static void generateOnFile(final String fn, final boolean flexible, final boolean generateDistanceRanges, final boolean extendedATT) {
        // Any exception during generation is caught once at the end and printed; molecules already
        // processed stay written in the output streams up to that point.
        try {
            System.err.println("Calculate distance ranges : "+fn);
            final AlignmentMoleculeFactory amf = new AlignmentMoleculeFactory();
            // The coloring is pharmacophore by default and extended atom types when extendedATT is
            // set; main passes true unless -pharm is given.
            AlignmentProperties.ColoringScheme c = AlignmentProperties.ColoringScheme.PHARMACOPHORE;
            if (extendedATT) c = AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES;
            amf.setColor(c);
            // Every molecule is dehydrogenized and aromatized by the factory before its data is
            // generated.
            amf.setDehidrogenize(true);
            amf.setAromatize(true);
            amf.setGenerateDistanceRanges(generateDistanceRanges);
            String baseName = "";
            final String[] tmp = fn.split("[.]");
            for (int i = 0; i < tmp.length-1; i++) baseName += tmp[i];
            // The "F" suffix marks flexible data: "ada_ligands.mol2" with -F becomes
            // "ada_ligandsF.ser", the name the sample screen arguments use.
            if (flexible) baseName+="F";
            // The ".ser" file holds one byte array per input molecule, in input order, and the end
            // marker comes last; screen and similarityMatrix read this layout.
            final ObjectOutput out = new ObjectOutputStream(new FileOutputStream(baseName+".ser"));
            final MolImporter mr = new MolImporter(fn);
            Molecule m = null;
            final OutputStream outMol = new FileOutputStream(baseName+"_res.mrv");
            final MolExporter me = new MolExporter(outMol, "mrv");
            int molCount = 0;
            while ((m = mr.read())!=null) {
                molCount++;
                final long t = System.currentTimeMillis();
                // 2D inputs are cleaned to 3D before parameterization; other dimensions are passed
                // on unchanged.
                if (m.getDim()==2) m.clean(3,"");
                final AlignmentMolecule am = amf.generate(0, m, false, flexible);
                final byte[] b = am.toData();
                out.writeObject(b);
                final long dt = System.currentTimeMillis()-t;
                // The result molecule is read from the factory right after generate, so it belongs
                // to the molecule just processed.
                final Molecule res = amf.getResultMolecule();
                res.setProperty("t", ""+dt);
                res.setProperty("library", baseName);
                // An unnamed molecule gets the base name plus its 1-based count; for example, the
                // third molecule of "ada_ligands" becomes "ada_ligands3".
                if (res.getName().equals("")) res.setName(baseName+molCount);
                me.write(res);
                System.err.println((molCount+1)+". t: "+dt+" ms");
            }
            mr.close();
            // The marker has to follow the last molecule, because readers stop only when they see
            // it.
            out.writeObject(new EOF());
            out.close();
            me.close();
        } catch (final Exception a) {
            a.printStackTrace();
        }
    }

    /**
     * Sample argument vectors for the "g" mode, matching the examples in the help text.
     */
    private static String[] testG() {
        return new String[] {
            "g", "ada_ligands.mol2", "-F", "-match"
        };
    }

    /**
     * Sample arguments for a single-query screen that uses the matching algorithm.
     */
    private static String[] test() {
        return new String[] {
            "s",
            "-t", "ada_ligandsF.ser",
            "-q", "1ndw_lig.ser",
            "-match"
        };
    }
    /**
     * Sample arguments for the enrichment mode: the actives' screen output first, then the
     * decoys'.
     */
    private static String[] teste() {
        return new String[] {
            "e", "ada_ligandsF_screenOut.txt", "ada_decoysF_screenOut.txt"
        };
    }
    /**
     * Sample arguments that give no query, which sends the "s" mode into the similarity matrix.
     */
    private static String[] testMX() {
        return new String[] {
            "s",
            "-t", "ada_ligandsF.ser"
        };
    }

    
    /**
     * Main method of binary.
     */
    public static void main(final String args[]) {
        // With no arguments, the help text is printed and the method returns before the license
        // check.
        if (args.length==0) {
            System.err.println(help());
            return;
        }
        // The license check runs before the mode is examined, so it applies to every mode,
        // including unrecognized ones.
        LicenseHandler.getInstance().checkLicense("3D Screen", "");
        if (args[0].equalsIgnoreCase("g")) {
            boolean flexible = false;
            boolean match = false;
            boolean extATT = true;
            // Flags are matched case-insensitively from index 1 onward, in any order, so the file
            // name in args[1] is also tested against them.
            for (int i = 1; i < args.length; i++) {
                if (args[i].equalsIgnoreCase("-f")) flexible = true;
                if (args[i].equalsIgnoreCase("-match")) match = true;
                if (args[i].equalsIgnoreCase("-pharm")) {
                    extATT = false;
                }
            }
            // The length is checked after scanning; a lone "g" skips the loop and reaches this
            // throw with the help text as message.
            if (args.length<2) throw new IllegalArgumentException(help());
            generateOnFile(args[1], flexible, match, extATT);
        } else if (args[0].equalsIgnoreCase("s")) {
            // null means the default shape alignment, created after the accuracy mode is known
            PairwiseComparison o = null;
            String t = null;
            String q = null;
            String comment = "";
            int conf = -1;
            boolean forceQueryRigid = false;
            AlignmentAccuracyMode acc = AlignmentAccuracyMode.NORMAL;
            // Options that take a value advance i to read it, and throw with the help text when no
            // argument follows.
            for (int i = 1; i < args.length; i++) {
                if (args[i].equalsIgnoreCase("-c")) comment = args[++i];
                if (args[i].equalsIgnoreCase("-frq")) forceQueryRigid = true;
                // -match picks PairwiseSimilarity3D; the accuracy mode is applied only to the
                // default PairwiseAlignment.
                if (args[i].equalsIgnoreCase("-match")) o = new PairwiseSimilarity3D();
                if (args[i].equalsIgnoreCase("-t")) {
                    i++;
                    if (args.length==i) throw new IllegalArgumentException(help());
                    t = args[i];
                }
                if (args[i].equalsIgnoreCase("-q")) {
                    i++;
                    if (args.length==i) throw new IllegalArgumentException(help());
                    q = args[i];
                }
                if (args[i].equalsIgnoreCase("-conf")) {
                    i++;
                    if (args.length==i) throw new IllegalArgumentException(help());
                    // A non-numeric value throws NumberFormatException, which propagates out of
                    // main.
                    conf = Integer.parseInt(args[i]);
                }
                // If both -accurate and -fast appear, whichever comes later wins.
                if (args[i].equalsIgnoreCase("-accurate")) {
                    acc = AlignmentAccuracyMode.ACCURATE;
                }
                if (args[i].equalsIgnoreCase("-fast")) {
                    acc = AlignmentAccuracyMode.FAST;
                }
            }
            // The default is built after the loop so that the final accuracy mode is known.
            if (o == null) {
                final PairwiseAlignment pa = new PairwiseAlignment();
                pa.setMode(acc);
                o = pa;
            }
            // The rigid-query flag and the conformer count go to whichever comparison was chosen;
            // -1 means no -conf, so the count keeps its default.
            o.setQueryRigidForced(forceQueryRigid);
            if (conf!=-1) o.setCount(conf);
            if (t==null) throw new IllegalArgumentException(help());
            // Giving -q selects a one-query screen; without it, every pair in the target file is
            // compared.
            if (q!=null) screen(t, q, o, comment);
            else similarityMatrix(t, o);
        } else  if (args[0].equalsIgnoreCase("e")) {
            // Exactly two files are required: the first is read as actives (true), the second as
            // inactives (false).
            if (args.length!=3) throw new IllegalArgumentException(help());
            final EnrichmentGraph m = new EnrichmentGraph();
            m.readFile(args[1], true);
            m.readFile(args[2], false);
            m.graph(0);
            m.writeGeneralInfo();
        } else {
            System.err.println(help());
        }
    }
    
    
    /**
     * Builds the usage text shown for no arguments, unknown modes and invalid options.
     */
    private static String help() {
        String s = "3D Screen - (C) 2008-2011 Example Labs\n";
        s+= "3D similarity comparison between pairs of molecules in batch mode.\n";
        s+= "\nGENERAL INFO\n";
        s+= "============\n";
        s+= " Input structures need not to be in 3D. If other found 3D structure is generated automatically.\n";
        s+= " Both the query and the target can be treated rigid or conformationally flexible.\n";
        s+= " The calculation results in a similarity score and an orientation and conformation of the best alignment.\n";
        s+= " The similarity calculation requires an input data generation step at the first time for each molecule.\n";
        s+= " \nTwo types of 3D similarity algorithms are available:\n";
        s+= " #1 SHAPE: uses molecular shape Tanimoto. The shape itself is colored by different atomic types: ";
        s+= "  extended atomtypes (ForceField types) or pharmacophore types.\n";
        s+= " #2 MATCH: Systematic matching of atoms to align\n";
        s+= " The generation step is faster for #1 but the similarity calculation itself is faster for #2.\n";
        s+= "\nINPUT DATA GENERATION:\n=====================";
        s+= " screen3d g [molecule file name] [-F] [-match] [-pharm] \n";
        s+= " Generates two files: a binary file for later use a molecule file to view 3D structures\n";
        s+= " -F     : Optional. Treat molecule flexible if possible. Default is treat molecule rigid.\n";
        s+= " -match : Optional. Generate input data for #2 algorithm. From this data #1 can also be started\n";
        s+= " -pharm : Optional. Atom coloring by pharmacophoric properties. Default is extended atomtypes.\n";
        s+= "\nSCREEN:\n=======\n";
        s+= " screen3d s -t [target molecules binary file] -q [query molecule binary file] [-a shape or match] [-c comment]\n";
        s+= " -match : Similarity algorithm to use. Optional. The default is shape. If -match exists systematic atomic pairing is used\n";
        s+= " -c comment : Optional. User comment of a single screen run.\n";
        s+= " -conf      : Optional. Number of initial conformers to generate for #1. (default is 2). Or numeber of conformers to remember for #2.\n";
        s+= "#1 specific options:\n";
        s+= " -accurate  : Optional. Alignment accuracy default is normal.\n";
        s+= " -fast      : Optional. Alignment accuracy default is normal. Use only accurate OR fast at the same time.\n";
        s+= " -frq       : Optional. Force query molecule rigid.\n";
        s+= "\nPROCESSING SCREEN OUTPUT:\n=========================\n";
        s+= " enrichment graph: screen3d e [text output of screen for actives] [text output of screen for inactives] \n";
        s+= "\nALIGNMENT MATRIX:\n=================\n";
        s+= " screen3d s -t [molecules binary file] -a [shape or match]\n";
        s+= "\nEXAMPLES:\n==========\n";
        s+= " screen3d g ada_ligands.mol2 -F -match\n";
        s+= " screen3d g 1ndw_lig.mrv -match\n";
        s+= " screen3d s -t ada_ligandsF.ser -q 1ndw_lig.ser -match\n";
        s+= " screen3d e ada_ligandsF_screenOut.txt ada_decoysF_screenOut.txt\n";
        return s;
    }

}
