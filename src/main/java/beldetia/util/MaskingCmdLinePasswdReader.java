package beldetia.util;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a password on the command line without echoing it.
 */
public class MaskingCmdLinePasswdReader {

    private MaskingCmdLinePasswdReader() {
    }

    /**
     * Prints the prompt and reads a line; on a terminal the typed characters are not shown.
     * @return the password, or null at the end of the input
     */
    public static char[] getPassword(InputStream in, String prompt) throws IOException {
        Console console = System.console();
        if (console != null && in == System.in) {
            return console.readPassword("%s", prompt);
        }
        System.out.print(prompt);
        System.out.flush();
        String line = new BufferedReader(new InputStreamReader(in)).readLine();
        return line != null ? line.toCharArray() : null;
    }
}
