/*
 * Prints each SD record, meaning the lines up to and including "$$$$", in which at least one line
 * fully matches the regex given as the first argument. The second argument is the file, which may
 * be gzipped.
 */
package beldetia.marvin.io.formats.name.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.regex.Pattern;

public class GrepSDF {
    public static void main( String[] args ) throws IOException {
        new GrepSDF( args );
    }

    GrepSDF( String[] args ) throws IOException {
        String pattern = args[0];
        String filestr = args[1];

        Pattern re = Pattern.compile(pattern);
        BufferedReader r = new BufferedReader( FileTools.reader( filestr ) );
        StringBuilder b = new StringBuilder();
        boolean match = false;
        // The "$$$$" seed makes the first pass go through the reset branch, which clears the
        // buffer without printing.
        String line = "$$$$";
        while( true ) {
            if( line != null )
                b.append(line).append('\n');

            // A last record that has no closing "$$$$" is still printed at end of input if it
            // matched.
            if( line == null || line.equals("$$$$") ) {
                if( match )
                    System.out.print(b);
                if( line == null ) return;
                b.setLength(0);
                match = false;
            } else {
                // matches() needs the whole line to match, not just part of it.
                if( re.matcher(line).matches() )
                    match = true;
            }

            line = r.readLine();
        }
    }
}
