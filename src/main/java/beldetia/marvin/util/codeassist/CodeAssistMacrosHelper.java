package beldetia.marvin.util.codeassist;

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

/**
 * Keeps the user's macros in memory and loads and saves them in a dot file, one macro a line:
 * "name&lt;TAB&gt;macro&lt;TAB&gt;description", line breaks and tabs written as \n and \t.
 */
public class CodeAssistMacrosHelper {

    /**
     *  Location of macros file
     */
    private static final String MACROS_PATH = DotfileUtil
            .getDotFile("/alchemist/.chemterm_macros").getAbsolutePath();

    /**
     *  <Completable>list of macros
     */
    private List<Completable> macros = new LinkedList<Completable>();

    public CodeAssistMacrosHelper() {
        readMacros();
    }

    /**
     * @return a read-only snapshot of the macros
     */
    public List<Completable> getMacros() {
        return Collections.unmodifiableList(new ArrayList<Completable>(macros));
    }

    /**
     * Adds a macro; a macro of the same name is replaced.
     */
    public void addToMacros(Completable macro) {
        macros.remove(macro);
        macros.add(macro);
    }

    public void removeFromMacros(Completable macro) {
        macros.remove(macro);
    }

    /**
     * Writes the macros to the macros file.
     */
    public void writeMacros() {
        FileWriter writer = null;
        try {
            File macrosFile = new File(MACROS_PATH);
            if (macrosFile.getParentFile() != null) {
                macrosFile.getParentFile().mkdirs();
            }
            writer = new FileWriter(macrosFile);
            for (Completable c : macros) {
                String macro = c instanceof UserDefinedCompletable
                        ? ((UserDefinedCompletable) c).getMacro() : c.getName();
                String desc = c.getDescription() != null ? c.getDescription() : "";
                // A single space keeps an empty description a field of its own.
                writer.write(CompletableFactory.escape(c.getName()) + "\t"
                        + CompletableFactory.escape(macro) + "\t"
                        + (desc.length() > 0 ? CompletableFactory.escape(desc) : " ") + "\n");
            }
        } catch (IOException ex) {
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
     * Reads the macros file, replacing the macros in memory. A missing file gives no macros.
     */
    public void readMacros() {
        macros.clear();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(MACROS_PATH));
            String line = br.readLine();
            while (line != null) {
                Completable c = CompletableFactory.parseAsMacro(line);
                if (c != null && !macros.contains(c)) {
                    macros.add(c);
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
