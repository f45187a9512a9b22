/*
 * Parses compounds from text, one per non-empty line, into a ChemicalSpace, or reads a
 * nearest-neighbour list whose compounds are linked to one another. Both read methods consume the
 * same reader to its end, so one instance serves a single load. Tokens are split on DELIMITERS,
 * and fingerprint values go through parseInt, which also takes hexadecimal.
 */
package beldetia.clustering;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Reads the compounds from text: one compound a line, the values separated by white space,
 * commas or semicolons; fingerprint integers are decimal (signed or unsigned 32-bit) or
 * hexadecimal with a "0x" prefix. Empty lines are skipped.
 */
public class SpaceInputStream extends SpaceLoader {

    private static final String DELIMITERS = " \t,;";

    private final BufferedReader reader;

    public SpaceInputStream(InputStream is) {
        reader = new BufferedReader(new InputStreamReader(is));
    }

    public ChemicalSpace loadSpace(int fpSize, int dimensions, float[] weights, boolean readId)
            throws IOException, ClusteringException {
        ChemicalSpace space = new ChemicalSpace(weights, fpSize, dimensions);
        int ints = fpSize / 32;
        String line;
        int lineNo = 0;
        while ((line = reader.readLine()) != null) {
            lineNo++;
            StringTokenizer st = new StringTokenizer(line, DELIMITERS);
            if (!st.hasMoreTokens()) {
                continue;
            }
            // The token count is checked before anything is consumed, since countTokens does not
            // advance the tokenizer; tokens beyond needed are ignored.
            int needed = (readId ? 1 : 0) + ints + dimensions;
            if (st.countTokens() < needed) {
                throw new ClusteringException("Line " + lineNo + ": " + needed
                        + " values expected, " + st.countTokens() + " found");
            }
            try {
                // Index counts only compounds added so far, so empty lines do not advance it and a
                // generated id is the number of the non-empty line, starting at 1.
                int index = space.size();
                int id = readId ? Integer.parseInt(st.nextToken()) : index + 1;
                int[] fp = ints > 0 ? new int[ints] : null;
                for (int i = 0; i < ints; i++) {
                    fp[i] = parseInt(st.nextToken());
                }
                float[] desc = new float[dimensions];
                for (int i = 0; i < dimensions; i++) {
                    desc[i] = Float.parseFloat(st.nextToken());
                }
                space.add(new ACompoundInTheSpace(index, id, fp, fpSize, desc));
            } catch (NumberFormatException e) {
                throw new ClusteringException("Line " + lineNo + ": " + e.getMessage());
            }
        }
        return space;
    }

    /**
     * Parsing through long lets unsigned 32-bit values fit: 4294967295 and 0xFFFFFFFF both cast to
     * -1, while -1 parses directly; text beyond the long range still throws NumberFormatException.
     */
    private static int parseInt(String s) {
        if (s.startsWith("0x") || s.startsWith("0X")) {
            return (int) Long.parseLong(s.substring(2), 16);
        }
        return (int) Long.parseLong(s);
    }

    /**
     * Reads a nearest neighbour list (written by the nearest neighbours program): one compound
     * a line, its id and the positions (from 1) of its neighbours.
     */
    public ChemicalSpace loadSpaceFromNNeibFile() throws IOException, ClusteringException {
        ChemicalSpace space = new ChemicalSpace(null, 0, 0);
        List<int[]> lists = new ArrayList<int[]>();
        String line;
        int lineNo = 0;
        while ((line = reader.readLine()) != null) {
            lineNo++;
            StringTokenizer st = new StringTokenizer(line, DELIMITERS);
            if (!st.hasMoreTokens()) {
                continue;
            }
            try {
                int id = Integer.parseInt(st.nextToken());
                // Positions are 1-based in the file and kept 0-based: the line "7 3 1" gives id 7
                // and neighbours at indexes 2 and 0.
                int[] neighbours = new int[st.countTokens()];
                for (int i = 0; i < neighbours.length; i++) {
                    neighbours[i] = Integer.parseInt(st.nextToken()) - 1;
                }
                // Here compounds have no fingerprint or descriptors; their index equals their
                // position among the non-empty lines, which is what the neighbour positions refer
                // to.
                space.add(new ACompoundInTheSpace(space.size(), id, null, 0, null));
                lists.add(neighbours);
            } catch (NumberFormatException e) {
                throw new ClusteringException("Line " + lineNo + ": " + e.getMessage());
            }
        }
        // Neighbours are resolved only after every line is read, because a line may name compounds
        // that come later; a position outside the loaded count fails.
        for (int i = 0; i < lists.size(); i++) {
            ACompoundInTheSpace c = (ACompoundInTheSpace) space.elementAt(i);
            for (int n : lists.get(i)) {
                if (n < 0 || n >= space.size()) {
                    throw new ClusteringException("Compound " + c.getId()
                            + ": neighbour position " + (n + 1) + " out of range");
                }
                c.neighbours().add(space.elementAt(n));
            }
            Collections.sort(c.neighbours());
        }
        return space;
    }
}
