/*
 * Command-line tool that prints N molecules sampled at random from the structure files of one
 * directory, in the output format given. main repeatedly picks a random file, samples a small
 * batch of records from it and prints them until N are printed. Files whose import throws
 * IOException are dropped from the list, and the program exits with status 2 once none remain. Too
 * few arguments or a bad directory exit with status 1.
 */
package beldetia.util;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class SelectRandomMolecules {
    static boolean verbose = false;
    static String dirName;

    static Random rnd = new Random();
    
    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.out.println("Usage: java beldetia.util.SelectRandomMolecules [-v] N format source-directory");
            System.exit(1);
        }

        int i = 0;
        if (args[i].equals("-v")) {
            verbose = true;
            i++;
        }
        int n = Integer.parseInt(args[i++]);
        String fmt = args[i++];
        dirName = args[i++];
        
        List files = new ArrayList(Arrays.asList(findFiles(dirName)));
        if (files.isEmpty()) {
            System.err.println("No structure file found in " + dirName);
            System.exit(2);
        }
        // Spreads N over about twice as many draws as there are files, at least 1 per draw; e.g. N
        // = 100 with 10 files gives 5, and N = 3 with 10 files gives 1.
        int nPerFile = n / files.size() / 2;
        if (nPerFile < 1)
            nPerFile = 1;

        ArrayList selected = new ArrayList();
        // A file may be drawn again, so one file can supply several batches; n counts down across
        // batches, and printing stops mid-batch at zero.
        while (n > 0) {
            selected.clear();
            select(files, selected, nPerFile);
            for (Iterator it = selected.iterator(); it.hasNext(); ) {
                Molecule m = (Molecule)it.next();
                String st = m.toFormat(fmt);
                System.out.print(st);
                // Ensures each record ends on its own line.
                if (!st.endsWith("\n"))
                    System.out.println();
                if (--n == 0)
                    break;
            }
        }
    }


    static File[] findFiles(String dir) {
        File f = new File(dir);
        if (!f.exists() || !f.isDirectory()) {
            System.err.println(dir + " is not a valid directory");
            System.exit(1);
        }
        return f.listFiles();
    }

    static void select(List<File> files, List<Molecule> selected, int n) throws IOException {
        File f = null;
        MolImporter mi = null;

        // An IOException drops the chosen file and keeps whatever was already added; the importer
        // is closed either way.
        int i = rnd.nextInt(files.size());
        f = (File)files.get(i);
        try {
            mi = new MolImporter(f, null); // allow any format
            select(mi, selected, n);
        } catch (IOException e) {
            remove(i, files);
        } finally {
            if (mi != null)
                mi.close();
        }
        if (verbose)
            System.err.println("Read " + selected.size() + " structures from "
                + f.getPath());
    }

    static void select(MolImporter mi, List<Molecule> selected, int n) throws IOException {
        // One record is skipped before sampling; if that fails and verbose is set, the file is
        // reported as empty.
        if (!mi.skipRecord() && verbose)
            System.err.println("File " + mi.getFileName() + 
                " contains no molecules");
        for (int i = 0; i < n; i++) {
            // Each record is taken with probability n divided by the estimated record count and
            // skipped otherwise; e.g. n = 5 with about 1000 records accepts roughly one in 200.
            // When the estimate is at most n the ratio is at least 1, so every record is taken.
            // Running out of records ends the batch early.
            while (rnd.nextFloat() > (float)n / mi.estimateNumRecords()) {
                if (!mi.skipRecord())
                    return;
            }
            Molecule m = mi.read();
            if (m == null)
                return;
            if (verbose)
                System.err.println("Selecting molecule " + mi.getRecordCount() + 
                    "/~" + mi.estimateNumRecords() + " from file " + 
                    mi.getFileName() + " (" + (i + 1) + "/" + n + ")");
            selected.add(m);
        }
    }

    static void remove(int i, List<File> files) {
        if (verbose) {
            File f = (File)files.get(i);
            System.err.println("File " + f.getPath() + 
                " does not contain structures, ignoring");
        }
        files.remove(i);
        if (files.isEmpty()) {
            System.err.println("No structure file found in " + dirName);
            System.exit(2);
        }
    }
}
