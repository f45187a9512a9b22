/*
 * Turns a trimmed CAS registry number into a molecule after three checks: the text must match the
 * number pattern, its check digit must agree, and the number must be a key of a table read from a
 * bundled resource. The SMILES found is imported, and the molecule is named after the number. Text
 * not shaped like a number yields null. A bad check digit, an unknown number or unparsable SMILES
 * throws NameFormatException. The table is shared static state, built under a lock on the first
 * lookup and reused afterwards.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Converts CAS registry numbers (like 64-17-5) to structures. A number must have the form
 * digits-two digits-check digit, with a valid check digit; it is then looked up in the CAS table
 * shipped as a resource ("number TAB SMILES" lines).
 */
public class CASNumberConverter implements NameConverter {

    static final String RESOURCE = "/beldetia/marvin/io/formats/name/nameimport/cas.dict";

    private static HashMap<String, String> table;

    public Molecule convert(String name) throws NameFormatException {
        String number = name.trim();
        // Two to seven digits, two digits, then one check digit; anything else, including an empty
        // string, returns null instead of throwing.
        if (!number.matches("\\d{2,7}-\\d{2}-\\d")) {
            return null;
        }
        if (!checkDigitValid(number)) {
            throw new NameFormatException("Invalid CAS number (check digit): " + number);
        }
        String smiles = getTable().get(number);
        if (smiles == null) {
            throw new NameFormatException("Unknown CAS number: " + number);
        }
        try {
            Molecule mol = MolImporter.importMol(smiles, "smiles");
            mol.setName(number);
            return mol;
        } catch (MolFormatException e) {
            throw new NameFormatException(e);
        }
    }

    /**
     * The check digit is the sum of the other digits, each multiplied by its position counted from
     * the right, modulo 10.
     */
    static boolean checkDigitValid(String number) {
        String digits = number.replace("-", "");
        int check = digits.charAt(digits.length() - 1) - '0';
        int sum = 0;
        // Weights start at 1 on the digit just left of the check digit and rise leftward; for
        // 64-17-5 the sum is 7*1 + 1*2 + 4*3 + 6*4 = 45, and 45 % 10 = 5 matches.
        for (int i = digits.length() - 2, w = 1; i >= 0; i--, w++) {
            sum += (digits.charAt(i) - '0') * w;
        }
        return sum % 10 == check;
    }

    private static synchronized HashMap<String, String> getTable() {
        // A missing resource leaves an empty table, so every well-formed number is then reported
        // as unknown.
        if (table == null) {
            HashMap<String, String> map = new HashMap<String, String>();
            InputStream in = CASNumberConverter.class.getResourceAsStream(RESOURCE);
            if (in != null) {
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    String line;
                    while ((line = r.readLine()) != null) {
                        line = line.trim();
                        int tab = line.indexOf('\t');
                        // Comment lines, lines without a tab and lines starting with a tab (empty
                        // key) are skipped; a repeated number keeps the SMILES of its last line.
                        if (line.startsWith("#") || tab <= 0) {
                            continue;
                        }
                        map.put(line.substring(0, tab).trim(), line.substring(tab + 1).trim());
                    }
                } catch (IOException e) {
                    throw new NameImportException("Cannot read the CAS table: " + e.getMessage());
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // already read
                    }
                }
            }
            // Assigned only after a complete read, so a read failure leaves the table null and the
            // next call reads again.
            table = map;
        }
        return table;
    }

    public boolean setPrefixMode(boolean prefix) {
        return true;
    }
}
