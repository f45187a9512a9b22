/*
 * Reads peptide sequences one line at a time, in one-letter or three-letter notation, and builds
 * each one as a molecule through PeptideReader. The notation comes from the option string or the
 * stream format, or else is decided from the first line read. Each molecule is tagged "peptide:1"
 * or "peptide:3", which PeptideExport checks before writing names from residue groups.
 */
package beldetia.marvin.io.formats.peptide;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.formats.recognizer.PeptideRecognizer;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.Molecule;

import java.io.IOException;

public class PeptideImport extends MolImportModule {
    private MolInputStream istream;
    private String options = null;
    /**
     * Holds 1 or 3 for the notation, or -1 while it is undecided.
     */
    private int abbrev;
    public static final String ONE_LETTER_NAME = "1";
    public static final String THREE_LETTER_NAME = "3";

    public PeptideImport() {
    }

    public void setOptions(String options) {
        this.options = options;
    }

    @Override
    public void initMolImport(MolInputStream istream) throws IOException {
        this.istream = istream;
        if (this.options != null && this.options.length() != 0) {
            // The stream format is consulted only when options are non-empty.
            if (!"1".equals(this.options.substring(0, 1)) && !this.istream.getFormat().equals("peptide:1")) {
                if (!"3".equals(this.options.substring(0, 1)) && !this.istream.getFormat().equals("peptide:3")) {
                    this.abbrev = -1;
                } else {
                    this.abbrev = 3;
                }
            } else {
                this.abbrev = 1;
            }
        } else {
            this.abbrev = -1;
        }

    }

    @Override
    public boolean readMol(Molecule mol) throws IOException {
        String line = this.istream.readLine();
        if (this.abbrev < 0) {
            // The notation is decided once, from the first line, and is kept for later lines.
            this.abbrev = PeptideRecognizer.canBe3LetterPeptide(line) ? 3 : 1;
        }

        String format = "peptide:" + this.abbrev;
        mol.clearForImport(format);
        boolean valid = line != null;
        // A blank line yields an empty molecule and true, so reading continues.
        if (valid && line.trim().equals("")) {
            return true;
        } else {
            // Only one-letter lines are checked here.
            if (valid && this.abbrev == 1) {
                valid = PeptideRecognizer.canBe1LetterPeptide(line);
            }

            if (!valid && line != null) {
                if (line.length() > 50) {
                    line = line.substring(0, 50) + "...";
                }

                throw new MolFormatException("Incorrect peptide format: " + line + "\n Use " + "all uppercase for one letter peptides and \"AlaTyrGly\"" + " format for three-letter notation.");
            } else {
                if (valid) {
                    try {
                        // Text from the first '{' onward is dropped before conversion.
                        int braceIndex = line.indexOf('{');
                        if (braceIndex > -1) {
                            line = line.substring(0, braceIndex);
                        }

                        (new PeptideReader()).convert(mol, line, this.abbrev == 1);
                        mol.setInputFormat(format);
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new MolFormatException(line + " : error in molecule file");
                    }
                }

                // The result is false only at end of input, when readLine returned null.
                return valid;
            }
        }
    }

    public Molecule createMol() {
        return new Molecule();
    }
}
