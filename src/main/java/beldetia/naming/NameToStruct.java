/*
 * Command-line converter that reads one name per line, imports each as a molecule in the "name"
 * format and writes it back in the requested structure format.
 */
package beldetia.naming;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class NameToStruct {

    final static String newline = System.getProperty("line.separator");


    public static void main(String args[]) throws IOException {

        // Exactly three arguments are required: format, input file and output file.
        if (args.length != 3) {
            System.err.println("java beldetia.naming.NameToStruct -smiles input.txt output.txt");
            System.exit(1);
        }

        String outputFormat = args[0];
        // A leading dash is dropped, so "-smiles" becomes the format name "smiles".
        if (outputFormat.startsWith("-")) {
            outputFormat = outputFormat.substring(1);
        }

        String inFilename = args[1];
        String outFilename = args[2];

        BufferedReader br = new BufferedReader(new FileReader(inFilename));
        BufferedWriter bw = new BufferedWriter(new FileWriter(outFilename));
        String line;
        // Each output line holds the input name, a tab, then the structure or the caught exception
        // text, so output lines stay aligned with input lines.
        while ((line = br.readLine()) != null) {
            try {
                Molecule m = MolImporter.importMol(line, "name");
                String structureRepresentation = m.toFormat(outputFormat);
                bw.append(line + "\t" + structureRepresentation + newline);
            } catch (Exception e) {
                bw.append(line + "\t" + e + newline);
            }
        }

        br.close();
        bw.close();
    }

}
