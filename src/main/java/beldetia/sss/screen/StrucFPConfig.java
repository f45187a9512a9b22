package beldetia.sss.screen;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * The structural keys of a structure fingerprint: one structure (SMARTS pattern or SMILES) a
 * line, optionally followed by white space and a name. Empty lines and lines starting with '#'
 * are skipped. Each key sets one bit of the fingerprint when the molecule contains it.
 */
public class StrucFPConfig {

    private final ArrayList<Molecule> molecules = new ArrayList<Molecule>();
    private final ArrayList<String> molStrings = new ArrayList<String>();
    private boolean smartsMode = true;

    /**
     * Reads the keys from a configuration text of SMARTS patterns.
     */
    public void parseConfig(String config) throws IOException {
        read(new StringReader(config != null ? config : ""), true);
    }

    /**
     * Reads the keys from a stream.
     * @param smartsMode whether the structures are SMARTS patterns (queries) or molecules
     */
    public void readMolecules(InputStream in, boolean smartsMode) throws IOException {
        read(new InputStreamReader(in, "UTF-8"), smartsMode);
    }

    private void read(Reader r, boolean smarts) throws IOException {
        smartsMode = smarts;
        molecules.clear();
        molStrings.clear();
        BufferedReader br = new BufferedReader(r);
        String line;
        while ((line = br.readLine()) != null) {
            String s = line.trim();
            if (s.length() == 0 || s.startsWith("#")) {
                continue;
            }
            int k = 0;
            while (k < s.length() && !Character.isWhitespace(s.charAt(k))) {
                k++;
            }
            String structure = s.substring(0, k);
            Molecule mol = smarts ? MolImporter.importMol(structure, "smarts")
                : MolImporter.importMol(structure);
            molecules.add(mol);
            molStrings.add(structure);
        }
    }

    public ArrayList<Molecule> getMolecules() {
        return molecules;
    }

    public ArrayList<String> getMolStrings() {
        return molStrings;
    }

    public boolean getSmartsMode() {
        return smartsMode;
    }

    /**
     * @return the keys as configuration text, one structure a line, as read back by
     * {@link #parseConfig(String)}
     */
    public String getConfig() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < molStrings.size(); i++) {
            sb.append(molStrings.get(i)).append('\n');
        }
        return sb.toString();
    }

    public int getNumberOfKeys() {
        return molecules.size();
    }

    /**
     * @return the number of 32-bit integers that hold one bit for each key
     */
    public int getNumberOfIntegersNeeded() {
        return (molecules.size() + 31) / 32;
    }
}
