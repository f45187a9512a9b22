/*
 * Opens a file as a character Reader and decompresses it with GZIP when the name ends in ".gz".
 */
package beldetia.marvin.io.formats.name.tools;

import java.io.FileReader;
import java.io.IOException;

public class FileTools {

    public static java.io.Reader reader( String f ) throws IOException {
        if( f.endsWith(".gz") )
            return new java.io.InputStreamReader( new java.util.zip.GZIPInputStream( new java.io.FileInputStream(f) ) );
        else
            return new FileReader(f);
    }

}
