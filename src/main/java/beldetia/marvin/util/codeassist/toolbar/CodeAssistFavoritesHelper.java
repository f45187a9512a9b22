/*
 * Holds the user's favourite completables in memory and saves them as a tab-separated text file in
 * a dot-file location. The constructor loads the file; addToFavorites and removeFromFavorites
 * change only memory, so writeFavorites must be called to keep changes. Each saved line is the
 * completable's text, a tab and a type tag (plugin, userdefined or function), and for user-defined
 * entries a further tab and the macro text. Line breaks and tabs inside a field are written as a
 * backslash followed by n or t, so each entry stays on one line and splitting on tabs only finds
 * separators.
 */
package beldetia.marvin.util.codeassist.toolbar;

import beldetia.marvin.util.codeassist.Completable;
import beldetia.marvin.util.codeassist.CompletableFactory;
import beldetia.marvin.util.codeassist.UserDefinedCompletable;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CodeAssistFavoritesHelper {

    /**
     *  Location of favorites file
     */
    private static final String FAVORITES_PATH = DotfileUtil
            .getDotFile("/alchemist/.chemterm_favorites").getAbsolutePath();

    /**
     *  <Completable>list of favorites
     */
    private List<Completable> favorites = new LinkedList<Completable>();

    /**
     * Loads at once, so a new helper already holds the saved favourites; a missing file leaves the
     * list empty.
     */
    public CodeAssistFavoritesHelper() {
        readFavorites();
    }

    /**
     * 
     * @return <Completable>list of Favorites
     */
    public List<Completable> getFavorites() {
        // Copies into a new list and wraps it read-only, so callers cannot change the helper's
        // list through it.
        List list = new ArrayList();
        for (Completable c : favorites) {
            list.add(c);
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Adds a Completable to the List of Favorites
     * 
     * @param comp Completable to be added
     */
    public void addToFavorites(Completable comp) {
        // No duplicate check is made, so the same completable can be added twice.
        favorites.add(comp);
    }

    /**
     * Removes a Completable instance from the List of Favorites
     * 
     * @param comp Completable to be removed
     */
    public void removeFromFavorites(Completable comp) {
        // Removes only the first element equal to comp.
        favorites.remove(comp);
    }

    /**
     * Writes the favorites to the favorite file.
     */
    public void writeFavorites() {
        FileWriter writer = null;
        try {
            // Parent folders are created first so the first save does not fail on a missing
            // directory; FileWriter then replaces the whole file.
            File favoritesFile = new File(FAVORITES_PATH);
            if (favoritesFile.getParentFile() != null) {
                favoritesFile.getParentFile().mkdirs();
            }
            writer = new FileWriter(favoritesFile);
            for (Completable c : favorites) {
                // The replacement string becomes a literal backslash-n; CRLF is tried before a
                // lone CR, so it turns into a single escape rather than two.
                String line = c.toString().replaceAll("(\r\n|\r|\n|\n\r)",
                        "\\\\n").replaceAll("\t", "\\\\t");
                StringBuffer buffer = new StringBuffer(line);
                // Any type other than plug-in or user-defined, constants included, is tagged as
                // function.
                if (c.getType() == Completable.CompletableType.PLUG_IN) {
                    buffer.append("\tplugin");
                } else if (c.getType() == Completable.CompletableType.USER_DEFINED) {
                    buffer.append("\tuserdefined");
                    buffer.append("\t");
                    // The third field is the macro for a UserDefinedCompletable, otherwise the
                    // description.
                    String umb = c instanceof UserDefinedCompletable ? ((UserDefinedCompletable) c)
                            .getMacro()
                            : c.getDescription();
                    umb = umb.replaceAll("(\r\n|\r|\n|\n\r)", "\\\\n");
                    umb = umb.replaceAll("\t", "\\\\t");
                    buffer.append(umb);
                } else {
                    buffer.append("\tfunction");
                }
                buffer.append("\n");
                writer.write(buffer.toString());
            }
        } catch (IOException ex) {
            // Errors are only printed; lines already written stay in the file, which is closed in
            // the finally block.
            ex.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads the favorite file.
     */
    public void readFavorites() {
        // Clears first so a reload replaces the list instead of appending to it.
        favorites.clear();
        BufferedReader br = null;
        try {
            // A missing file or read error ends loading quietly, keeping the entries read so far;
            // the escape sequences are passed to CompletableFactory unchanged.
            br = new BufferedReader(new FileReader(FAVORITES_PATH));
            String line = br.readLine();
            while (line != null) {
                Completable c = null;
                // For example "sum<TAB>function" splits to ["sum", "function"] and is parsed with
                // parseAsFunction("sum").
                String[] spl = line.split("\t");
                if (spl.length > 1) {
                    if (spl[1].equalsIgnoreCase("plugin")) {
                        c = CompletableFactory.parseAsPlugIn(spl[0]);
                    } else if (spl[1].equalsIgnoreCase("function")) {
                        c = CompletableFactory.parseAsFunction(spl[0]);
                    } else if (spl[1].equalsIgnoreCase("userdefined")
                            && spl.length > 2) {
                        // Rejoins name and macro with a tab and appends a tab and a space before
                        // parsing.
                        c = CompletableFactory.parseAsMacro(spl[0] + "\t"
                                + spl[2] + "\t ");
                    }
                } else {
                    // A line with no tab at all is read as a plug-in.
                    c = CompletableFactory.parseAsPlugIn(spl[0]);
                }
                // Lines with an unknown tag, or that the factory could not parse, are dropped.
                if (c != null) {
                    favorites.add(c);
                }
                line = br.readLine();
            }
        } catch (IOException ex) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                }
            }
        }
    }
}
